// Stand-in for the Fabric SDK's kit dependency annotation (read by the kit base class Kit): lists
// the kit classes the annotated kit depends on.
package io.fabric.sdk.android.services.concurrency;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DependsOn {
    Class<?>[] value();
}
