// Stands in for the device's image decoder where it opens an image file by its descriptor, as
// ImageDecoder.createSource(ContentResolver, uri) does for file:// and content:// Uris (e.g.
// ImageView.setImageURI): Robolectric's shadow has no decoder for a descriptor and hands back
// null. This one reads the file from the descriptor's place and decodes it as the shadow decodes
// a stream. Enable it with @Config(shadows = ShadowImageDecoderFromFile.class).
package host;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(ImageDecoder.class)
public class ShadowImageDecoderFromFile extends ShadowImageDecoder {

    /** @param length the bytes to read from the descriptor's offset, or -1 for all up to the end */
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                          ImageDecoder.Source source) throws IOException {
        // The descriptor stays open: its owner, the Source, closes it.
        FileInputStream in = new FileInputStream(fd);
        byte[] data = length < 0 ? in.readAllBytes() : in.readNBytes((int) length);
        return nCreate(new ByteArrayInputStream(data), new byte[8192], preferAnimation, source);
    }
}
