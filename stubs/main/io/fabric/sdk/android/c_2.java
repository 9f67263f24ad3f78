// Stand-in for the Fabric SDK's Fabric object (scrambled name c_2, used by the kit base class h):
// it holds the executor the kits are started on.
package io.fabric.sdk.android;

import java.util.concurrent.ExecutorService;

public class c_2 {
    private final ExecutorService a;

    c_2(ExecutorService executorService) {
        this.a = executorService;
    }

    public ExecutorService b() {
        return this.a;
    }
}
