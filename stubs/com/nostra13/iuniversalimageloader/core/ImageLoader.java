// Stand-in for the image loader: decodes (and decrypts) pictures off the UI thread into ImageViews.
package com.nostra13.iuniversalimageloader.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import encryption.PictureEncryption;
import library.PictureUtils;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoader {
    private static ImageLoader instance;

    private final Context context;
    private final ThreadPoolExecutor pool =
            new ThreadPoolExecutor(3, 3, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap b) {
                    return b.getRowBytes() * b.getHeight();
                }
            };

    private ImageLoader(Context context) {
        this.context = context;
        pool.allowCoreThreadTimeOut(true);
    }

    /** One loader per application. */
    public static synchronized ImageLoader getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new ImageLoader(app);
        return instance;
    }

    public void displayImage(String uri, ImageView view, DisplayImageOptions options) {
        displayImage(uri, view, options, null);
    }

    public void displayImage(String uri, final ImageView view, DisplayImageOptions options,
                             final ImageLoadingListener listener) {
        if (listener != null) listener.onLoadingStarted();
        if (uri == null || uri.length() == 0) {
            views.remove(view);
            if (options.emptyUrlImage != 0) view.setImageResource(options.emptyUrlImage);
            else if (options.stubImage != 0) view.setImageResource(options.stubImage);
            if (listener != null) listener.onLoadingComplete();
            return;
        }
        views.put(view, uri);
        Bitmap cached = options.cacheInMemory ? cache.get(uri) : null;
        if (cached != null) {
            view.setImageBitmap(cached);
            if (listener != null) listener.onLoadingComplete();
            return;
        }
        if (options.stubImage != 0) view.setImageResource(options.stubImage);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int div = options.decodingType == DecodingType.FAST ? 3 : 1;
        int targetWidth = view.getWidth() > 0 ? view.getWidth() : dm.widthPixels / div;
        int targetHeight = view.getHeight() > 0 ? view.getHeight() : dm.heightPixels / div;
        pool.execute(new Task(uri, view, options, listener, targetWidth, targetHeight));
    }

    /** Drops the loads still waiting for views whose screen is closing. */
    public void stop() {
        for (Runnable r : pool.getQueue().toArray(new Runnable[0])) {
            ImageView v = ((Task) r).view;
            if (closing(v.getContext()) && pool.remove(r)) views.remove(v);
        }
    }

    /** Drops the cached bitmaps of every uri whose last segment is fileName. */
    public void clearMemoryCache(String fileName) {
        for (String key : cache.snapshot().keySet()) {
            if (fileName.equals(name(key))) cache.remove(key);
        }
    }

    private static String name(String uri) {
        return Uri.decode(uri.substring(uri.lastIndexOf('/') + 1));
    }

    private static boolean closing(Context c) {
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        if (!(c instanceof Activity)) return true;
        Activity a = (Activity) c;
        return a.isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && a.isDestroyed();
    }

    private class Task implements Runnable {
        final String uri;
        final ImageView view;
        final DisplayImageOptions displayOptions;
        final ImageLoadingListener listener;
        final int targetWidth, targetHeight;

        Task(String uri, ImageView view, DisplayImageOptions displayOptions, ImageLoadingListener listener, int targetWidth, int targetHeight) {
            this.uri = uri;
            this.view = view;
            this.displayOptions = displayOptions;
            this.listener = listener;
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
        }

        @Override
        public void run() {
            if (!uri.equals(views.get(view))) return;
            final Bitmap bitmap = load();
            if (bitmap != null && displayOptions.cacheInMemory) cache.put(uri, bitmap);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!uri.equals(views.get(view))) return;
                    if (bitmap != null) view.setImageBitmap(bitmap);
                    if (listener == null) return;
                    if (bitmap != null) listener.onLoadingComplete();
                    else listener.onLoadingFailed();
                }
            });
        }

        private Bitmap load() {
            try {
                String path = Uri.parse(uri).getPath();
                if (displayOptions.fromThumbnails) {
                    Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media.DATA}, MediaStore.Images.Media._ID + " = ?",
                            new String[]{name(uri)}, null);
                    if (c == null) return null;
                    try {
                        if (!c.moveToFirst()) return null;
                        path = c.getString(0);
                    } finally {
                        c.close();
                    }
                }
                byte[] bytes = displayOptions.encrypted && !displayOptions.fromThumbnails
                        ? new PictureEncryption(context).getDecryptedBitmapBytes(path)
                        : PictureUtils.getBytesFromFile(new File(path));
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
                int sampleSize = 1;
                if (displayOptions.decodingType == DecodingType.SMALLEST) {
                    while (opts.outWidth / sampleSize > targetWidth || opts.outHeight / sampleSize > targetHeight) sampleSize *= 2;
                } else {
                    while (opts.outWidth / (sampleSize * 2) >= targetWidth && opts.outHeight / (sampleSize * 2) >= targetHeight) sampleSize *= 2;
                }
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = sampleSize;
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
