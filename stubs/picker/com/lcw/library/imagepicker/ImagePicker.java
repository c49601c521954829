// Stand-in for the image picker library com.lcw.library.imagepicker, which no registry serves.
package com.lcw.library.imagepicker;

import android.app.Activity;
import android.content.Intent;

/**
 * Picker settings, then start() opens ImagePickerActivity for a result: RESULT_OK with the
 * picked paths in the string-list extra "selectItems". The camera is the device's and is not
 * rebuilt: showCamera is only kept.
 */
public class ImagePicker {
    private static final ImagePicker instance = new ImagePicker();
    String title;
    boolean showCamera;
    boolean showImage = true;
    boolean showVideo = true;
    int maxCount = 1;
    ImageLoader imageLoader;

    public static ImagePicker getInstance() {
        return instance;
    }

    public ImagePicker setTitle(String title) {
        this.title = title;
        return this;
    }

    public ImagePicker showCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    public ImagePicker showImage(boolean showImage) {
        this.showImage = showImage;
        return this;
    }

    public ImagePicker showVideo(boolean showVideo) {
        this.showVideo = showVideo;
        return this;
    }

    public ImagePicker setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public ImagePicker setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ImagePickerActivity.class), requestCode);
    }
}
