/*
 * Stand-in for Fabric's kit type (io.fabric.sdk.android.Kit): what Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
