/*
 * Tests Gallery196927 and its detail screen Gallery196927_Content under Robolectric: the grid's
 * thumbnails, tapping an entry, and the long-press menu's wallpaper and share entries. openGallery
 * registers LegacyMediaStore under the MediaStore authority so inserts are recorded, nulls
 * ImageCache's static instance, makes AsyncTask work run inline, then sets up the activity and
 * drains the main looper. A shown photo is checked by comparing its pixel at (1,1) with the same
 * pixel decoded from the asset, and copied or shared files by their full bytes. ShadowWallpapers
 * replaces WallpaperManager only in the test that names it in @Config.
 */
package com.evdenix.lagublackpinkoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Gallery196927Test {
    /**
     * The asset folder of the photos, with a trailing slash so photo() can append a file name.
     */
    private static final String DIR = "Gallery196927/gallery_944119_810505_196927/";
    private Gallery196927 gallery;
    private RecyclerView grid;
    private LegacyMediaStore media;

    /** The MediaStore a device gives an app of target 28 (legacy storage): a row may name its file; its type is the row's MIME type. */
    public static final class LegacyMediaStore extends ContentProvider {
        /**
         * files and rows grow together, one entry per insert in order; the row at list index n has
         * id n + 1.
         */
        final List<String> files = new ArrayList<>();
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            files.add(values.getAsString(MediaStore.Images.Media.DATA));
            rows.add(values);
            // Ids start at 1, so the first insert returns .../1 and the second .../2.
            return ContentUris.withAppendedId(uri, files.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Nothing can be queried; this store only records inserts and answers getType.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // A uri ending in /2 maps to rows.get(1), and its MIME_TYPE value is returned as the
            // type.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The wallpaper service. Robolectric's own ShadowWallpaperManager names a class of SDK 36 and
     * fails to load on SDK 35, so this one stands in for it.
     */
    @Implements(WallpaperManager.class)
    public static final class ShadowWallpapers {
        /**
         * Static, so the test can read it after the activity's call returns; it holds the bytes of
         * the last stream set.
         */
        static byte[] wallpaper;

        @Implementation
        protected int setStream(InputStream data, Rect cropHint, boolean allowBackup, int which) throws IOException {
            // read drains the stream and closes it; 1 is returned as the wallpaper id.
            wallpaper = read(data);
            return 1;
        }
    }

    @Before
    public void openGallery() {
        media = Robolectric.buildContentProvider(LegacyMediaStore.class).create(MediaStore.AUTHORITY).get();
        ReflectionHelpers.setStaticField(ImageCache.class, "instance", null);
        // Runs AsyncTask work at once on the calling thread, so image loads finish before idle()
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        gallery = Robolectric.buildActivity(Gallery196927.class).setup().get();
        grid = gallery.findViewById(R.id.recycler);
        // Runs posted main-looper work so the grid's child views exist before a test inspects
        // them.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws IOException {
        // try-with-resources closes the stream even if reading fails.
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    /** Long-presses the grid entry and picks the row menu's entry (0 wallpaper, 1 share). */
    private void pick(int position, int entry) {
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        // Fills the menu that the row's view builds on a long press; the entry index then picks
        // wallpaper or share.
        grid.getChildAt(position).createContextMenu(menu);
        gallery.onContextItemSelected(menu.getItem(entry));
    }

    private int colourOf(ImageView view) {
        // Fails with ClassCastException if the view holds anything other than a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
    }

    private String photo(int position) {
        return DIR + gallery.getResources().getStringArray(R.array.Gallery196927_photo_files)[position];
    }

    private int colourOf(int position) throws IOException {
        return BitmapFactory.decodeStream(gallery.getAssets().open(photo(position))).getPixel(1, 1);
    }

    @Test
    public void gridShowsOneThumbnailPerEntry() throws IOException {
        // Four entries, one child view each.
        assertEquals(4, grid.getChildCount());
        for (int i = 0; i < 4; i++)
            assertEquals(colourOf(i), colourOf((ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail)));
    }

    @Test
    public void tapOpensThatPhotoAndOutOfRangeShowsNone() throws IOException {
        grid.getChildAt(2).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery196927_Content.class.getName(), intent.getComponent().getClassName());
        Gallery196927_Content content = Robolectric.buildActivity(Gallery196927_Content.class, intent).setup().get();
        idle();
        assertEquals(colourOf(2), colourOf((ImageView) content.findViewById(R.id.photo)));

        // An index of -1 is out of range, so the detail screen sets no drawable.
        intent.putExtra("index_position", -1);
        content = Robolectric.buildActivity(Gallery196927_Content.class, intent).setup().get();
        idle();
        assertNull(((ImageView) content.findViewById(R.id.photo)).getDrawable());
    }

    private void assertCopiedAndOffered(String name, int row) throws IOException {
        // Copies land in a Blackpink folder under the public Pictures directory.
        File copy = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Blackpink"), name);
        assertArrayEquals(read(gallery.getAssets().open(photo(0))), read(new FileInputStream(copy)));
        // The row index is the order of insertion, so the first copy is row 0.
        assertEquals(copy.getPath(), media.files.get(row));
        // The started activity wraps the ATTACH_DATA intent in EXTRA_INTENT; its data is the
        // inserted row's uri, whose id is row + 1.
        Intent setAs = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals(row + 1, ContentUris.parseId(setAs.getData()));
    }

    @Test
    public void wallpaperAsksForStorageThenCopiesUnderUniqueNamesAndOpensSetAs() throws IOException {
        pick(0, 0);
        // Without the storage permission, the menu entry requests it with code 2 instead of
        // copying.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        // Cleared so that the next started activity checked is the one started after the grant.
        shadowOf(gallery).clearNextStartedActivities();
        gallery.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertCopiedAndOffered("wallpaper.jpg", 0);

        shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(0, 0);
        // wallpaper.jpg already exists, so the second copy is named wallpaper1.jpg and becomes row
        // 1 with id 2.
        assertCopiedAndOffered("wallpaper1.jpg", 1);
    }

    @Test
    @Config(shadows = ShadowWallpapers.class)
    public void withoutSetAsAppsSetsWallpaperDirectlyAndToastsOnce() throws IOException {
        shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // checkActivities(true) makes startActivity throw when no activity matches. ATTACH_DATA
        // then has no handler, so the activity sets the wallpaper through WallpaperManager.
        shadowOf(gallery.getApplication()).checkActivities(true);
        pick(1, 0);
        assertArrayEquals(read(gallery.getAssets().open(photo(1))), ShadowWallpapers.wallpaper);

        // Two WALLPAPER_CHANGED broadcasts are sent, and the count below shows only one toast
        // results.
        for (int i = 0; i < 2; i++) {
            gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
            idle();
        }
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareStreamsThePhotoThroughTheProvider() throws IOException {
        pick(3, 1);
        // The share entry starts an activity wrapping a SEND intent whose EXTRA_STREAM uri points
        // into the app's provider.
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(read(gallery.getAssets().open(photo(3))), read(gallery.getContentResolver().openInputStream(stream)));

        // A path that names no photo under the same uri fails with FileNotFoundException.
        assertThrows(FileNotFoundException.class,
                () -> gallery.getContentResolver().openInputStream(Uri.withAppendedPath(stream, "missing")));
    }
}
