// Stand-in for the Fabric SDK's entry point and Fabric object: Fabric.with starts the kits it is
// given through the kit base class Kit and keeps them, so that a kit's static methods can find their
// started instance; it holds the executor the kits are started on.
package io.fabric.sdk.android;

import android.content.Context;

import io.fabric.sdk.android.services.common.IdManager;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Fabric {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Fabric");
        thread.setDaemon(true);
        return thread;
    });

    private static volatile Fabric singleton;

    private final Kit<?>[] kits;

    private Fabric(Kit<?>[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit<?>... kits) {
        Kit<?>[] sorted = kits.clone();
        Arrays.sort(sorted);
        Fabric fabric = new Fabric(sorted);
        IdManager idManager = new IdManager();
        for (Kit<?> kit : sorted) {
            kit.injectParameters(context, fabric, null, idManager);
        }
        singleton = fabric;
        for (Kit<?> kit : sorted) {
            kit.initialize();
        }
        return fabric;
    }

    public static <T extends Kit<?>> T getKit(Class<T> type) {
        Fabric fabric = singleton;
        if (fabric != null) {
            for (Kit<?> kit : fabric.kits) {
                if (type.isInstance(kit)) {
                    return type.cast(kit);
                }
            }
        }
        return null;
    }

    public ExecutorService getExecutorService() {
        return EXECUTOR;
    }
}
