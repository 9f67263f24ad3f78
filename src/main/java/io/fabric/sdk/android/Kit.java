/*
 * Base for a unit of work that Fabric runs in the background. Subclasses supply doInBackground, an
 * identifier and a version, and initialize hands the instance's InitializationTask to the Fabric
 * executor service. injectParameters has to come before initialize, since that is where fabric,
 * the context and the callback are set. compareTo orders instances by their DependsOn annotation,
 * so a dependent sorts after the instances it names.
 */
package io.fabric.sdk.android;

import android.content.Context;

import io.fabric.sdk.android.services.common.IdManager;
import io.fabric.sdk.android.services.concurrency.DependsOn;
import io.fabric.sdk.android.services.concurrency.Task;

import java.io.File;
import java.util.Collection;

public abstract class Kit<Result> implements Comparable<Kit> {
    Context context;
    IdManager idManager;
    Fabric fabric;
    InitializationCallback<Result> initializationCallback;
    InitializationTask<Result> initializationTask = new InitializationTask<>(this);
    /**
     * Read once per instance. It is null when the subclass lacks the annotation, which
     * hasAnnotatedDependency() reports.
     */
    final DependsOn dependsOnAnnotation = getClass().getAnnotation(DependsOn.class);

    void injectParameters(Context context, Fabric fabric, InitializationCallback<Result> callback, IdManager idManager) {
        this.fabric = fabric;
        // Calls the subclass's getIdentifier and getPath here, so both must already work at
        // injection time; the wrapped context is what getContext later returns.
        this.context = new FabricContext(context, getIdentifier(), getPath());
        this.initializationCallback = callback;
        this.idManager = idManager;
    }

    /**
     * isAssignableFrom also accepts subclasses, so naming a base class in DependsOn matches any
     * kit that extends it.
     */
    boolean containsAnnotatedDependency(Kit dependentKit) {
        if (hasAnnotatedDependency()) {
            for (Class<?> dependency : this.dependsOnAnnotation.value()) {
                if (dependency.isAssignableFrom(dependentKit.getClass())) {
                    return true;
                }
            }
        }
        return false;
    }

    public Context getContext() {
        return this.context;
    }

    protected Collection<Task> getDependencies() {
        return this.initializationTask.getDependencies();
    }

    public Fabric getFabric() {
        return this.fabric;
    }

    protected IdManager getIdManager() {
        return this.idManager;
    }

    /**
     * With "/" as the separator, a getIdentifier() of "x" gives ".Fabric/x".
     */
    public String getPath() {
        return ".Fabric" + File.separator + getIdentifier();
    }

    protected boolean onPreExecute() {
        return true;
    }

    boolean hasAnnotatedDependency() {
        return this.dependsOnAnnotation != null;
    }

    final void initialize() {
        // fabric is null until injectParameters has run, so calling this earlier throws a
        // NullPointerException.
        this.initializationTask.executeOnExecutor(this.fabric.getExecutorService(), new Void[]{null});
    }

    // An instance that depends on the other sorts after it
    public int compareTo(Kit kit) {
        if (containsAnnotatedDependency(kit)) {
            return 1;
        }
        if (kit.containsAnnotatedDependency(this)) {
            return -1;
        }
        // With no direct link, an annotated kit sorts after a plain one (1), a plain one sorts
        // before an annotated one (-1), and two of the same kind compare equal (0).
        if (hasAnnotatedDependency() && !kit.hasAnnotatedDependency()) {
            return 1;
        }
        if (hasAnnotatedDependency() || !kit.hasAnnotatedDependency()) {
            return 0;
        }
        return -1;
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
    }

    protected abstract Result doInBackground();

    public abstract String getIdentifier();

    public abstract String getVersion();

}
