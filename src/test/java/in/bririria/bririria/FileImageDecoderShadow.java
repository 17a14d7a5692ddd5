// Stand-in for a part of the phone that Robolectric lacks: its legacy ImageDecoder shadow has no
// decoder for a file descriptor on SDK 34+ (the path of ImageView.setImageURI for a file Uri), so
// this one reads that descriptor as a stream, as the legacy shadow already decodes streams.
package in.bririria.bririria;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class FileImageDecoderShadow extends ShadowImageDecoder {

    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[0], source);
    }
}
