/*
 * Empty app-wide Glide module, used by Glide's annotation processor to generate the app API.
 */
package com.solrilix.visualmemo.util;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class DefaultGlideModule extends AppGlideModule {
}
