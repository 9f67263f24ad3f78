// Stands in for the device's MediaMetadataRetriever reading a file's tags and embedded cover:
// Robolectric's retriever answers only what it was told, and its getEmbeddedPicture() is always
// null. Enable it with @Config(shadows = ShadowRetrieverWithArt.class) (or the shadows= line of
// robolectric.properties).
package host;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/**
 * Robolectric's retriever, which on setDataSource reads the file's current tags (through
 * {@link Phone}) and whose getEmbeddedPicture() gives the file's real embedded picture.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowRetrieverWithArt extends ShadowMediaMetadataRetriever {

    private File file;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        open(new File(path));
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            open(new File(uri.getPath()));
        }
        super.setDataSource(context, uri);
    }

    private void open(File f) {
        file = f;
        Phone.describe(f);
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        return file == null ? null : Phone.picture(file);
    }
}
