/*
 * Preference category whose title text takes the current theme's accent color; the four
 * constructors only pass through to PreferenceCategory.
 */
package com.solrilix.visualmemo.preference;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.solrilix.visualmemo.R;

public class CategoryPreference extends PreferenceCategory {

    public CategoryPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CategoryPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CategoryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryPreference(Context context) {
        super(context);
    }

    // tints the category title with the theme's accent color
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, the attribute is followed through references, so data
        // holds the final color value that setTextColor expects. This must run after
        // super.onBindView has bound the title view.
        getContext().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        TextView title = view.findViewById(android.R.id.title);
        title.setTextColor(typedValue.data);
    }
}
