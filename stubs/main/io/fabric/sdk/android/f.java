// Stand-in for the Fabric SDK's kit initialization callback (scrambled name f, held by the kit
// base class h).
package io.fabric.sdk.android;

public interface f<Result> {
}
