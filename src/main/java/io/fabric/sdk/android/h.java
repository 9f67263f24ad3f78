package io.fabric.sdk.android;

import android.content.Context;

import io.fabric.sdk.android.m.b.s;
import io.fabric.sdk.android.services.concurrency.m;

import java.io.File;
import java.util.Collection;

public abstract class h<Result> implements Comparable<h> {
    Context d;
    s f_3;
    c_2 b;
    f<Result> e;
    g<Result> c = new g<>(this);
    /**
     * Read once per instance. It is null when the subclass lacks the annotation, which t()
     * reports.
     */
    final io.fabric.sdk.android.services.concurrency.e g = getClass().getAnnotation(io.fabric.sdk.android.services.concurrency.e.class);

    void a(Context context, c_2 fabric, f<Result> callback, s idManager) {
        this.b = fabric;
        this.d = new d(context, q(), r());
        this.e = callback;
        this.f_3 = idManager;
    }

    /**
     * True when this kit is annotated and the other kit is a subtype of one of the listed classes,
     * meaning this kit depends on it.
     */
    boolean b(h dependentKit) {
        if (t()) {
            for (Class<?> dependency : this.g.value()) {
                if (dependency.isAssignableFrom(dependentKit.getClass())) {
                    return true;
                }
            }
        }
        return false;
    }

    public Context f() {
        return this.d;
    }

    protected Collection<m> g() {
        return this.c.c();
    }

    public c_2 o() {
        return this.b;
    }

    protected s p() {
        return this.f_3;
    }

    /**
     * With "/" as the separator, a q() of "x" gives ".Fabric/x".
     */
    public String r() {
        return ".Fabric" + File.separator + q();
    }

    protected boolean v() {
        return true;
    }

    boolean t() {
        return this.g != null;
    }

    final void u() {
        this.c.a(this.b.b(), new Void[]{null});
    }

    // An instance that depends on the other sorts after it
    public int compareTo(h kit) {
        if (b(kit)) {
            return 1;
        }
        if (kit.b(this)) {
            return -1;
        }
        // Without a dependency either way, annotated kits sort after unannotated ones. Two
        // annotated or two unannotated kits compare equal.
        if (t() && !kit.t()) {
            return 1;
        }
        if (t() || !kit.t()) {
            return 0;
        }
        return -1;
    }

    protected void a(Result result) {
    }

    protected void b(Result result) {
    }

    protected abstract Result e();

    public abstract String q();

    public abstract String s();

}
