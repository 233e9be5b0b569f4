/*
 * Stand-in for the Fabric SDK, a crash-reporting service that no package registry serves: with()
 * starts nothing and nothing is reported anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
