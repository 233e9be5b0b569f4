/* Stand-in for the Fabric SDK's Kit, which no package registry serves: a kit that Fabric.with takes. */
package io.fabric.sdk.android;

public abstract class Kit {
}
