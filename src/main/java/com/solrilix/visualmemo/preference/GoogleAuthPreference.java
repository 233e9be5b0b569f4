/*
 * Preference row that shows the Google account state: name, email and a round profile photo when
 * signed in, a login prompt when not. The hosting activity must implement
 * OnAuthChangedEventListener. Clicks on the row or its button are forwarded to it, and the
 * activity decides whether to sign in, sync or log out. Each time the view is created, the row
 * reads the last signed-in account from AuthClient and fills its views from it.
 */
package com.solrilix.visualmemo.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.solrilix.visualmemo.R;
import com.solrilix.visualmemo.sync.AuthClient;
import com.solrilix.visualmemo.util.Constants;

public class GoogleAuthPreference extends Preference {
    private OnAuthChangedEventListener onAuthChangedEventListener;

    private TextView loginTitle;
    private TextView userName;
    private TextView userEmail;
    private ImageView profileImage;
    private ImageButton loginButton;

    public GoogleAuthPreference(Context context) {
        super(context);
    }

    public GoogleAuthPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoogleAuthPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        try {
            // The context is taken to be the host activity; a host that does not implement the
            // listener fails here with a clearer message.
            onAuthChangedEventListener = (OnAuthChangedEventListener) getContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(getContext().toString() + " must implement OnAuthChangedEventListener");
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The super result is discarded. The row uses its own inflated layout, and the fields
        // below keep its views for setLoggedIn and setLoggedOut.
        super.onCreateView(parent);

        View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.google_auth_layout, parent, false);

        loginTitle = view.findViewById(R.id.login_title);

        userName = view.findViewById(R.id.user_name);
        userEmail = view.findViewById(R.id.user_email);
        profileImage = view.findViewById(R.id.profile_image);

        loginButton = view.findViewById(R.id.button_login);

        ConstraintLayout container = view.findViewById(R.id.google_auth_layout);
        container.setOnClickListener(view1 -> {
            if (onAuthChangedEventListener != null) {
                onAuthChangedEventListener.onPreferenceClick();
            }
        });

        invalidateGoogleAuthPreference();

        // A preference change only refreshes the row from the current account; returning false
        // keeps the new value from being stored.
        setOnPreferenceChangeListener((preference, newValue) -> {
            invalidateGoogleAuthPreference();
            return false;
        });
        return view;
    }

    /**
     * Picks the signed-in or signed-out look from the account AuthClient reports, where null means
     * nobody is signed in.
     */
    private void invalidateGoogleAuthPreference() {
        GoogleSignInAccount account = AuthClient.getInstance(getContext()).getLastSignedInAccount(getContext());
        if (account != null) {
            setLoggedIn(account);
        } else {
            setLoggedOut();
        }
    }

    /**
     * Needs onCreateView to have run first, since it writes into the bound views; the button is
     * switched to log out the current account.
     */
    public void setLoggedIn(GoogleSignInAccount account) {
        loginTitle.setText("");
        userEmail.setText(account.getEmail());
        userName.setText(account.getDisplayName());
        loginButton.setImageResource(R.drawable.ic_logout);
        loginButton.setOnClickListener(v -> onAuthChangedEventListener.onLogOut());
        // Without a photo URL, the Google logo stands in for the avatar.
        if (account.getPhotoUrl() != null) {
            Glide.with(getContext()).load(account.getPhotoUrl())
                    .apply(RequestOptions.circleCropTransform())
                    .into(profileImage);
        } else {
            profileImage.setImageResource(R.drawable.ic_google_logo);
        }
    }

    /**
     * Clears the account fields and turns the button into a sign-in trigger through
     * onPreferenceClick.
     */
    public void setLoggedOut() {
        Log.w(Constants.LOG_TAG, "setLoggedOut");
        loginTitle.setText(getContext().getString(R.string.login));
        userEmail.setText("");
        userName.setText("");
        loginButton.setImageResource(R.drawable.ic_login);
        loginButton.setOnClickListener(v -> onAuthChangedEventListener.onPreferenceClick());
        profileImage.setImageResource(R.drawable.ic_google_logo);
    }

    public interface OnAuthChangedEventListener {
        void onLogOut();
        void onPreferenceClick();
    }
}
