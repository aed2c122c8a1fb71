/*
 * Wraps the shared Universal-Image-Loader singleton: initImageLoader sets it up once with the
 * default configuration, and the instance methods show an image using one placeholder resource for
 * loading, an empty URI and failure, or cancel a pending load for a view.
 */
package com.talretra.wifishare.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Thumbnails through Universal-Image-Loader.
 */
public class UtilImageLoader {

    public static void initImageLoader(Context context) {
        // The singleton may be initialised only once, so a later call is skipped.
        if (!ImageLoader.getInstance().isInited()) {
            // The application context keeps the singleton from holding on to an activity.
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    /** Also initialises the loader, so a page opened without the splash still works. */
    public UtilImageLoader(Context context) {
        initImageLoader(context);
    }

    public void displayImage(String uri, ImageView imageView, int defaultRes) {
        // Options are rebuilt on each call; cacheInMemory reuses decoded bitmaps, and
        // considerExifParams rotates photos by their EXIF orientation.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultRes)
                .showImageForEmptyUri(defaultRes)
                .showImageOnFail(defaultRes)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().displayImage(uri, imageView, options);
    }

    public void cancelDisplayTask(ImageView imageView) {
        ImageLoader.getInstance().cancelDisplayTask(imageView);
    }
}
