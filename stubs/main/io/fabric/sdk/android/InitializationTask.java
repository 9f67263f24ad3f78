// Stand-in for the Fabric SDK's kit initialization task (used by the kit base class Kit): runs the
// kit's doInBackground() on the given executor, then hands the result to its onPostExecute(result).
package io.fabric.sdk.android;

import io.fabric.sdk.android.services.concurrency.Task;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Executor;

class InitializationTask<Result> {
    final Kit<Result> kit;

    InitializationTask(Kit<Result> kit) {
        this.kit = kit;
    }

    Collection<Task> getDependencies() {
        return Collections.emptyList();
    }

    final void executeOnExecutor(Executor executor, Void... params) {
        executor.execute(() -> {
            Result result = this.kit.doInBackground();
            this.kit.onPostExecute(result);
        });
    }
}
