// Stands in for the device's check in Context.unbindService: a device throws
// IllegalArgumentException ("Service not registered") for a connection that is not bound, while
// Robolectric's unbindService accepts any. Enable it with @Config(shadows = ShadowStrictUnbind.class).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowStrictUnbind extends ShadowContextImpl {

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        if (!shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(connection)) {
            throw new IllegalArgumentException("Service not registered: " + connection);
        }
        super.unbindService(connection);
    }
}
