// Stands in for the device's list of storage volumes as an app sees it: Robolectric's
// Context.getExternalFilesDirs() gives only the shared storage's folder, while a phone with a
// removable SD card gives one folder per volume. Enable it with
// @Config(shadows = ShadowStorageVolumes.class); Phone.installSdCard puts in the card.
package host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.util.Arrays;

/**
 * Robolectric's context, whose getExternalFilesDirs() also gives the app's folder on the SD card
 * ({@link Phone#installSdCard(File)}), as the second entry, as on a phone.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowStorageVolumes extends ShadowContextImpl {

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File[] dirs = super.getExternalFilesDirs(type);
        File card = Phone.sdCard();
        if (card == null) {
            return dirs;
        }
        File dir = new File(card, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName()
                + "/files" + (type == null ? "" : "/" + type));
        dir.mkdirs();
        File[] all = Arrays.copyOf(dirs, dirs.length + 1);
        all[dirs.length] = dir;
        return all;
    }
}
