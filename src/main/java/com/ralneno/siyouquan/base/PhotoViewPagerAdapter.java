/*
 * Builds the pager's pages on demand: instantiateItem makes a full-size ImageView for one URL,
 * starts its Glide load and hands the view itself back as the page key, and destroyItem removes
 * that view again. Taps and long presses on any page go to one optional listener that the activity
 * sets.
 */
package com.ralneno.siyouquan.base;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per picture URL, from a copy of the list: the activity shrinks its list first and sets a
 * new adapter only in a later message. A tap asks the listener to share, a long press to save that
 * page's picture.
 */
public class PhotoViewPagerAdapter extends PagerAdapter {
    private Context context;
    private List<String> imageList;
    private onImageLayoutListener listener;

    public PhotoViewPagerAdapter(Context context, List<String> imageList) {
        this.context = context;
        this.imageList = new ArrayList<String>(imageList);
    }

    public void setOnClickListener(onImageLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return imageList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the key, so a page and its key match by
        // identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Captured per page, so a long press reports the URL this page was built with.
        final String url = imageList.get(position);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(context).load(url).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Until setOnClickListener has been called, taps and long presses do nothing.
                if (listener != null) {
                    listener.setOnImageOnClik();
                }
            }
        });
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.setLongClick(url);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * setLongClick receives the pressed page's URL; setOnImageOnClik gets no page, so the listener
     * must know the current one itself.
     */
    public interface onImageLayoutListener {
        void setLongClick(String adapterModelList);

        void setOnImageOnClik();
    }
}
