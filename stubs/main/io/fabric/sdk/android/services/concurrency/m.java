// Stand-in for the Fabric SDK's task type (scrambled name m): the type of a kit's init-task
// dependencies.
package io.fabric.sdk.android.services.concurrency;

public interface m {
}
