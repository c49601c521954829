/*
 * Plugs Glide into the image picker library: each thumbnail path is loaded asynchronously into its
 * ImageView, tied to that view's context.
 */
package com.ralneno.siyouquan;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lcw.library.imagepicker.ImageLoader;

/**
 * Shows the picker's thumbnails with Glide.
 */
public class GlideLoader implements ImageLoader {
    @Override
    public void loadImage(ImageView imageView, String imagePath) {
        Glide.with(imageView.getContext()).load(imagePath).into(imageView);
    }
}
