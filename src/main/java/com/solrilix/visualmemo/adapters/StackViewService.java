package com.solrilix.visualmemo.adapters;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Provides access to {@link StackViewFactory}
 */

public class StackViewService extends RemoteViewsService {

    /**
     * Returns the RemoteViewsFactory object to send it to the AppWidgetHostView
     * @return deliver the {@link StackViewFactory} instance as remote views factory
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A new factory is created per bind. The intent carries the widget id, and the application
        // context is kept rather than the service.
        return new StackViewFactory(getApplicationContext(), intent);
    }
}
