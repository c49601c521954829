// Stand-in for the image picker library com.lcw.library.imagepicker, which no registry serves.
package com.lcw.library.imagepicker;

import android.widget.ImageView;

/** Shows a picked file's thumbnail; the app hands in its own. */
public interface ImageLoader {
    void loadImage(ImageView imageView, String imagePath);
}
