/*
 * Shows a list of image URLs full screen in a ViewPager. create builds the dialog and attaches a
 * PagerAdapter whose pages are new ImageViews loaded by URL. It then jumps to the start page and
 * sets the pager as content. Every page dismisses the same dialog on click, which is why the
 * dialog is made before the adapter.
 */
package com.jallavan.cycares.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The pictures full screen, one page each, from the one given; a tap closes it.
 */
public class ImagePreviewDialog extends Dialog {

    private ImagePreviewDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    public static ImagePreviewDialog create(Context context, final List<String> urls, int startIndex) {
        final ImagePreviewDialog dialog = new ImagePreviewDialog(context);
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are keyed by their own view, as instantiateItem returns the ImageView it
                // added.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                ImageLoader.getInstance().displayImage(urls.get(position), imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Nothing is reused, so revisiting a page builds and loads a new view.
                container.removeView((View) object);
            }
        });
        // ViewPager clamps the index to the pages there, so a start past either end shows the
        // first or last picture.
        pager.setCurrentItem(startIndex);
        dialog.setContentView(pager);
        return dialog;
    }
}
