// Stand-in for the Fabric SDK's entry point: Fabric.with starts the kits it is given through the
// kit base class h and keeps them, so that a kit's static methods can find their started instance.
package io.fabric.sdk.android;

import android.content.Context;

import io.fabric.sdk.android.m.b.s;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Fabric extends c_2 {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Fabric");
        thread.setDaemon(true);
        return thread;
    });

    private static volatile Fabric singleton;

    private final h<?>[] kits;

    private Fabric(h<?>[] kits) {
        super(EXECUTOR);
        this.kits = kits;
    }

    public static Fabric with(Context context, h<?>... kits) {
        h<?>[] sorted = kits.clone();
        Arrays.sort(sorted);
        Fabric fabric = new Fabric(sorted);
        s idManager = new s();
        for (h<?> kit : sorted) {
            kit.a(context, fabric, null, idManager);
        }
        singleton = fabric;
        for (h<?> kit : sorted) {
            kit.u();
        }
        return fabric;
    }

    public static <T extends h<?>> T getKit(Class<T> type) {
        Fabric fabric = singleton;
        if (fabric != null) {
            for (h<?> kit : fabric.kits) {
                if (type.isInstance(kit)) {
                    return type.cast(kit);
                }
            }
        }
        return null;
    }
}
