// Stand-in for the Fabric SDK's kit initialization task (scrambled name g, used by the kit base
// class h): runs the kit's e() on the given executor, then hands the result to the kit's a(result).
package io.fabric.sdk.android;

import io.fabric.sdk.android.services.concurrency.m;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Executor;

class g<Result> {
    final h<Result> a;

    g(h<Result> kit) {
        this.a = kit;
    }

    Collection<m> c() {
        return Collections.emptyList();
    }

    final void a(Executor executor, Void... params) {
        executor.execute(() -> {
            Result result = this.a.e();
            this.a.a(result);
        });
    }
}
