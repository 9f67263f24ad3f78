// Stand-in for the Fabric SDK's per-kit context wrapper (used by the kit base class Kit).
package io.fabric.sdk.android;

import android.content.Context;
import android.content.ContextWrapper;

class FabricContext extends ContextWrapper {
    FabricContext(Context base, String componentName, String componentPath) {
        super(base);
    }
}
