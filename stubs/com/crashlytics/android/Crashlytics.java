/* Stand-in for the Crashlytics crash reporter's kit (see io.fabric.sdk.android.Fabric in stubs/): it reports nothing. */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
