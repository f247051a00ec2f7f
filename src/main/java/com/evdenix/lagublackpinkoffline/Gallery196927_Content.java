/*
 * Shows the photo that the grid passes by position: onCreate maps the position to a file name in
 * the photo array, builds its asset path and asks the shared ImageCache for it. A cached image is
 * shown at once; on a miss the cache decodes in the background and the ImageLoadCallback fills the
 * view later.
 */
package com.evdenix.lagublackpinkoffline;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/** Detail screen of the photo grid: shows the full-size photo at the "index_position" extra. */
public class Gallery196927_Content extends AndromoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery196927_activity_title);

        // The grid sends -1 for a tap on an entry no longer bound; nothing is shown then.
        String[] photoFiles = getResources().getStringArray(R.array.Gallery196927_photo_files);
        int position = getIntent().getIntExtra("index_position", -1);
        if (position < 0 || position >= photoFiles.length)
            return;

        String path = "Gallery196927/gallery_944119_810505_196927/" + photoFiles[position];
        ImageView photo = (ImageView) findViewById(R.id.photo);
        // The tag must be set before loadDrawable, because the callback sets the image only while
        // the tag still equals this path.
        photo.setTag(path);
        BitmapDrawable drawable = ImageCache.getInstance(this).loadDrawable(path, new ImageLoadCallback(photo, path));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            photo.setTag(null);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content);
    }
}
