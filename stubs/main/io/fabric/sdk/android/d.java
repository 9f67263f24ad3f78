// Stand-in for the Fabric SDK's per-kit context wrapper (scrambled name d, used by the kit base
// class h).
package io.fabric.sdk.android;

import android.content.Context;
import android.content.ContextWrapper;

class d extends ContextWrapper {
    d(Context base, String componentName, String componentPath) {
        super(base);
    }
}
