/*
 * Keeps one process-wide memory cache of drawables decoded from asset files. loadDrawable answers
 * from the cache or starts a LoadTask, which decodes on a background thread, stores the result and
 * hands it to the ImageLoadCallback on the main thread.
 */
package com.evdenix.lagublackpinkoffline;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/** Images decoded from the app's assets, kept by asset path while memory allows. */
final class ImageCache {
    private static ImageCache instance;
    private final Context context;
    /**
     * The limit is an eighth of the heap the VM may use, counted in bytes; with a 256 MB limit
     * about 32 MB of bitmaps stay before the least recently used are dropped.
     */
    private final LruCache<String, BitmapDrawable> drawables =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String path, BitmapDrawable drawable) {
                    // Sizes entries in bytes so they match the byte limit, instead of counting one
                    // per image.
                    return drawable.getBitmap().getByteCount();
                }
            };

    private ImageCache(Context context) {
        this.context = context;
    }

    static synchronized ImageCache getInstance(Context context) {
        if (instance == null)
            instance = new ImageCache(context.getApplicationContext());
        return instance;
    }

    /**
     * The cached image of an asset, or null: the asset is then decoded off the main thread and
     * handed to the callback on the main thread.
     */
    BitmapDrawable loadDrawable(String path, ImageLoadCallback callback) {
        BitmapDrawable drawable = drawables.get(path);
        if (drawable == null)
            new LoadTask(path, callback).execute();
        return drawable;
    }

    private final class LoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
        private final String path;
        private final ImageLoadCallback callback;

        LoadTask(String path, ImageLoadCallback callback) {
            this.path = path;
            this.callback = callback;
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            try (InputStream in = context.getAssets().open(path)) {
                return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                e.printStackTrace();
                // A null result makes onPostExecute do nothing: nothing is cached and the callback
                // is never called.
                return null;
            }
        }

        @Override
        protected void onPostExecute(BitmapDrawable drawable) {
            if (drawable != null) {
                drawables.put(path, drawable);
                callback.onImageLoaded(drawable);
            }
        }
    }
}
