// Stand-in for the Fabric SDK's task type: the type of a kit's init-task dependencies.
package io.fabric.sdk.android.services.concurrency;

public interface Task {
}
