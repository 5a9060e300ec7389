// Stand-in for Fabric's kit type (Fabric is not served): a plain base class.
package io.fabric.sdk.android;

/**
 * Declares none of Kit's abstract methods, such as getVersion and getIdentifier.
 */
public abstract class Kit {
}
