// Stand-in for the Fabric SDK's Kit: the base type of the kits handed to Fabric.with.
package io.fabric.sdk.android;

/**
 * A kit that Fabric.with records.
 */
public abstract class Kit {
}
