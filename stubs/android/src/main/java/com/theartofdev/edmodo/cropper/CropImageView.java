// Stand-in for android-image-cropper (com.theartofdev.edmodo:android-image-cropper), which no
// registry here serves: only what the app calls. There is no crop view, only its Guidelines.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    /** When the crop screen would draw guidelines; it draws none, so this is only passed along. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
