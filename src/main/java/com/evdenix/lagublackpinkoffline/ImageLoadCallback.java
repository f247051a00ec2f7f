/*
 * Delivers a decoded image to the view only if the view's tag still names the path this callback
 * was made for.
 */
package com.evdenix.lagublackpinkoffline;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/** Puts a loaded image into its view, unless the view has been bound to another image since. */
final class ImageLoadCallback {
    private final ImageView imageView;
    private final String path;

    ImageLoadCallback(ImageView imageView, String path) {
        this.imageView = imageView;
        this.path = path;
    }

    /** Called on the main thread once the image at the path is loaded. */
    void onImageLoaded(BitmapDrawable drawable) {
        if (path.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            // Clearing the tag marks the view as showing its image, so no later callback for this
            // path matches.
            imageView.setTag(null);
        }
    }
}
