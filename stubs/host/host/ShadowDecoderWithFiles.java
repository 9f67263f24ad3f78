// Stands in for the device's decoding of images from files and content Uris (ImageView.setImageURI,
// ImageDecoder.createSource(ContentResolver, Uri)) under Robolectric's legacy graphics: on Android
// 14 and later its ImageDecoder leaves the file-descriptor decoder unset, so such a decode gets no
// decoder at all. This one reads the descriptor as a stream, which Robolectric's decoder reads.
// Enable it with @Config(shadows = ShadowDecoderWithFiles.class), in legacy graphics only (native
// graphics decode files themselves).
package host;

import android.graphics.ImageDecoder;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(value = ImageDecoder.class, minSdk = Build.VERSION_CODES.P, isInAndroidSdk = false)
public class ShadowDecoderWithFiles extends ShadowImageDecoder {

    @Implementation(minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                          ImageDecoder.Source source) throws IOException {
        return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, source);
    }
}
