// Stand-in for the Fabric SDK's id manager (held by the kit base class Kit).
package io.fabric.sdk.android.services.common;

public class IdManager {
}
