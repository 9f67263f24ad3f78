// Stand-in for the Fabric SDK's kit initialization callback (held by the kit base class Kit).
package io.fabric.sdk.android;

public interface InitializationCallback<Result> {
}
