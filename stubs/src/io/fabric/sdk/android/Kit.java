/*
 * Stand-in for io.fabric's kit type, which is not served here: what Fabric.with takes.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
