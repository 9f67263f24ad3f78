// Stand-in for the Fabric SDK's id manager (scrambled name s, held by the kit base class h).
package io.fabric.sdk.android.m.b;

public class s {
}
