// Stand-in for the Fabric SDK's kit dependency annotation (scrambled name e, read by the kit base
// class h): lists the kit classes the annotated kit depends on.
package io.fabric.sdk.android.services.concurrency;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface e {
    Class<?>[] value();
}
