package com.solrilix.visualmemo.adapters;

import android.widget.RemoteViewsService;

/**
 * The base class for the {@link GridViewFactory} & {@link StackViewFactory}
 * Methods of this class are invoked by an external hosting process
 */

abstract class VisualMemoRemoteViewsBaseFactory implements RemoteViewsService.RemoteViewsFactory {}
