/*
 * Sets up process-wide services once at start: AppSession first, then the shared image loader. The
 * loader's defaults show one placeholder while loading, for an empty address and on failure, and
 * cache pictures in memory and on disk. The loader must be set up before any screen or adapter
 * displays an image.
 */
package com.jallavan.cycares;

import android.app.Application;

import com.jallavan.cycares.common.AppSession;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

public class CycaresApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppSession.init(this);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_image_loading)
                .showImageForEmptyUri(R.drawable.ic_image_loading)
                .showImageOnFail(R.drawable.ic_image_loading)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());

        // Fragments are tracked as pages (BaseFragment), so activities are not tracked on their own.
        MobclickAgent.openActivityDurationTrack(false);
    }
}
