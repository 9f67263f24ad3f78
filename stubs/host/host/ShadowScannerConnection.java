// Stands in for the device's media scanner behind MediaScannerConnection.scanFile(Context, ...):
// Robolectric's shadow of that static method only records the paths and never calls back. This
// one records them too, then runs the framework's own code, which asks the media provider
// (host.Phone's, authority "media") to scan each path and calls the listener on a background
// thread, as a device does. Enable it with @Config(shadows = ShadowScannerConnection.class).
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(MediaScannerConnection.class)
public class ShadowScannerConnection extends ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, null);
        reflector(ScannerReflector.class).scanFile(context, paths, mimeTypes, callback);
    }

    @ForType(MediaScannerConnection.class)
    interface ScannerReflector {
        @Static
        @Direct
        void scanFile(Context context, String[] paths, String[] mimeTypes,
                      MediaScannerConnection.OnScanCompletedListener callback);
    }
}
