// Stand-in for the Android Image Cropper library's CropImageView: only the option enums that
// the app names.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines {
        ON
    }

    public enum RequestSizeOptions {
        RESIZE_EXACT
    }
}
