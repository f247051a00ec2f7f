/*
 * Shows a collection of bundled photo assets as thumbnails in a RecyclerView grid (or a list) and
 * lets the user open, share or set each one as the wallpaper. A tap opens a detail activity with
 * the position. A long press builds a context menu whose item id is the position, and
 * onContextItemSelected routes it by group id. The wallpaper route goes from the storage
 * permission check to setAsWallpaper. That method copies the asset to public storage
 * (exportPhotoUri, uniqueFileUrl, copyStream), finds or creates its MediaStore entry, then opens a
 * chooser, or writes the asset directly through WallpaperManager. selectedPosition and
 * permissionRequestCode carry the request across the permission callback, and wallpaperPending
 * links setWallpaperFromAsset to WallpaperReceiver.
 */
package com.evdenix.lagublackpinkoffline;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Photo index activity class: shows photo thumbnails in a grid or list layout.
 * This class also handles setting an image as a wallpaper.
 */
@SuppressWarnings("WeakerAccess")
public class Gallery196927 extends AndromoActivity implements ItemClickListener{
    /**
     * Static so the nested static view holder can read it when deciding which context menu entries
     * to add.
     */
    private static boolean shareEnabled = true;
    /**
     * Evaluated once when the class loads; it gates the wallpaper menu entry and both wallpaper
     * paths.
     */
    private static boolean wallpaperEnabled = !DeviceUtils.isWallpaperUnsupported();
    /**
     * -1 marks "not yet resolved"; onCreate fills it from AppNames only while it still holds -1.
     */
    int adPlacement = -1;
    private int lastPosition = -1;
    /**
     * True only between a direct WallpaperManager write and the next wallpaper-changed broadcast;
     * the receiver shows the success toast only while it is set.
     */
    private boolean wallpaperPending = false;
    /**
     * Held in a final field so the same receiver object registered in onCreate is the one
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Remembers the long-pressed position while a permission request is pending, so
     * onRequestPermissionsResult can apply it afterwards.
     */
    private int selectedPosition;
    /**
     * Both are derived from the display size in onCreate; itemSize becomes the square thumbnail
     * edge passed to the adapter.
     */
    private int itemSize = 0, spanCount = 0;
    // 0 = linear list, 1 = grid
    private int layoutMode = 1;
    /**
     * Set to 2 before requesting storage permission; onRequestPermissionsResult only acts on case
     * 2.
     */
    int permissionRequestCode;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Copies a photo asset into the public Pictures folder and returns a URI to the copy.
     *
     * @param position the photo index position
     * @param forWallpaper whether the copy is named for use as a wallpaper
     */
    private Uri exportPhotoUri(int position, boolean forWallpaper) {
        // An empty path means this position has no asset, so nothing is copied.
        String assetPath = photoAssetPath(position);
        if (assetPath == "")
            return null;

        Uri assetUri = Uri.parse(assetPath);
        if (assetUri == null)
            return null;

        // The extension is taken from the last dot onward, e.g. "photo_07.png" gives ".png".
        String photoFileName = assetUri.getLastPathSegment();
        String photoFileExt = photoFileName.substring(photoFileName.lastIndexOf("."));

        // Wallpaper copies are renamed "wallpaper" but keep the original extension, e.g.
        // "photo_07.png" becomes "wallpaper.png"; other copies keep their asset name.
        if (forWallpaper) {
            if (photoFileName == null || "".equals(photoFileName)) {
                photoFileName = "wallpaper";
                photoFileExt = ".jpg";
            }
            else {
                photoFileExt = photoFileName.substring(photoFileName.lastIndexOf("."));
                photoFileName = "wallpaper";
            }
        }
        else {
            if (photoFileName == null || "".equals(photoFileName)) {
                photoFileName = "image";
                photoFileExt = ".jpg";
            }
        }

        File targetDir;

        // From FROYO on, the public Pictures directory comes from the platform; older builds build
        // the same path from the storage root, so both end in the same subfolder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            targetDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), File.separator + "Blackpink");
        }
        else {
            targetDir = new File(Environment.getExternalStorageDirectory() + File.separator
                    + "Pictures" + File.separator + "Blackpink");
        }

        // Creates the folder and any missing parents before a free file name is chosen inside it.
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        String targetUrl = targetDir.getAbsolutePath();
        if (targetUrl != null)
            targetUrl = uniqueFileUrl(targetUrl, photoFileName, photoFileExt);

        Uri targetUri = null;
        File targetFile = null;

        if (targetUrl != null) {
            targetUri = Uri.parse(targetUrl);
            if (targetUri != null) {
                targetFile = new File(targetUri.getPath());
            }
        }

        if (targetFile != null) {
            // An IOException during the copy is logged and gives no URI. The scan broadcast is sent
            // only after a completed copy.
            try {
                // openFd only works for assets stored uncompressed in the package; otherwise it
                // throws an IOException, which the catch turns into a null result.
                copyStream(getResources().getAssets().openFd(assetPath), targetFile);
                // Asks the media scanner to index the new copy so it can show up in the MediaStore
                // that setAsWallpaper queries.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri));
            }
            catch (IOException e) {
                e.printStackTrace();
                targetUri = null;
            }
        }

        return targetUri;
    }

    private static String uniqueFileUrl(String directory, String filename, String extension) {
        File targetFile;
        int filenameNum = 0;
        targetFile = new File(directory, filename + extension);

        while (targetFile.exists()) {
            filenameNum++;
            targetFile = new File(directory, filename + filenameNum + extension);
        }

        return "file://" + directory + File.separator + targetFile.getName();
    }

    /**
     * Streams the asset into the destination in 8 KB chunks until read returns -1; streams are
     * closed in finally, and any IOException is logged and rethrown so exportPhotoUri returns
     * null.
     */
    private static void copyStream(AssetFileDescriptor srcFileDescriptor, File dstFile) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try
        {
            final int BUFFER_SIZE = 8 * 1024;
            byte[] buffer = new byte[BUFFER_SIZE];
            in = new BufferedInputStream(srcFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dstFile));
            for (int len; (len = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Uses the full-size photo array, while the adapter uses the index (thumbnail) array; both are
     * read by the same position, so the two arrays must stay parallel. The array is read on every
     * call.
     */
    private String photoAssetPath(int position) {
        String[] photoAssetFiles = getResources().getStringArray(R.array.Gallery196927_photo_files);

        if (photoAssetFiles[position] == "")
            return "";

        return "Gallery196927/gallery_944119_810505_196927/"+photoAssetFiles[position];
    }

    /**
     * Before GINGERBREAD, unless WallpaperUtils prefers a chooser, the asset is written directly;
     * otherwise it is exported and handed to a "set as" chooser.
     */
    private void setAsWallpaper(int position) {
        if (!wallpaperEnabled)
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperUtils.prefersChooser()) {
            String assetPath = photoAssetPath(position);
            if (assetPath != "")
                setWallpaperFromAsset(assetPath);
            return;
        }

        if (!wallpaperEnabled)
            return;

        String assetPath = photoAssetPath(position);
        if (assetPath == "")
            return;

        Uri photoUri = exportPhotoUri(position, wallpaperEnabled);
        if (photoUri == null) {
            // A failed copy is reported to the user instead of opening an empty chooser.
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            return;
        }
        File photoFile = new File(photoUri.getPath());
        String photoFilePath = photoFile.getAbsolutePath();
        Uri wallpaperUri = null;
        // determine the proper wallpaper URI to use
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                new String[] { photoFilePath }, null);

        if (cursor != null && cursor.moveToFirst()) {
            int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            wallpaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
        }
        else if (photoFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, photoFilePath);
            wallpaperUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null)
            cursor.close();

        // If neither lookup nor insert produced a URI, the method ends without any message.
        if (wallpaperUri != null) {
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(wallpaperUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            // The grant flags let whichever app the user picks open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                // No app can take ACTION_ATTACH_DATA, so the wallpaper is set without a chooser.
                fallbackSetAsWallpaper(position);
            }
        }
    }

    /**
     * Prefers a handler registered with WallpaperUtils; otherwise writes the asset directly, and a
     * NullPointerException on that path is swallowed.
     */
    private void fallbackSetAsWallpaper(int position) {
        if (WallpaperUtils.hasCustomHandler())
            WallpaperUtils.openCustomHandler(this);
        else {
            try {
                String assetPath = photoAssetPath(position);
                if (assetPath == "")
                    return;

                setWallpaperFromAsset(assetPath);
            }
            catch (NullPointerException e) {
            }
        }
    }

    private void setWallpaperFromAsset(String assetPath) {
        try {
            // Set before setStream so the wallpaper-changed broadcast it causes finds the flag
            // already true.
            wallpaperPending = true;

            // try-with-resources closes the asset stream whether or not setStream succeeds.
            try (InputStream is = getResources().getAssets().open(assetPath)) {
                WallpaperManager.getInstance(this).setStream(is);
            }
        }
        catch (IOException e) {
            wallpaperPending = false;
            // The flag is cleared here, so a later broadcast from another source does not show a
            // success toast.
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container that onCreate fills.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdTypes.Placement.CONTENT);
    }

    @Override
    public void onItemClick(int position) {
        Class<?> cls;

        try {
            // The detail activity is looked up by name; if the class is missing, the tap does
            // nothing.
            cls = Class.forName("com.evdenix.lagublackpinkoffline.Gallery196927_Content");

            Intent i = new Intent(this, cls);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The detail screen reads "index_position" to know which photo to show.
            i.putExtra("index_position", position);
            Navigator.navigate(this, i);
        }
        catch (ClassNotFoundException e) {}
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery196927_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" style key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the adapter position set in onCreateContextMenu; -1 (no position) is
        // left to the superclass.
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share; 2 is
        // consumed with no action.
        switch (item.getGroupId()) {
            case 1: // wallpaper
                if (wallpaperEnabled) {
                    permissionRequestCode = 2;
                    selectedPosition = index;

                    // Storage permission is needed because the wallpaper path copies the photo
                    // into public Pictures before handing it on.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String rationale = getString(R.string.file_save_permission_request);

                            // Both dialog buttons share this listener; only the positive one
                            // starts the request, so cancel drops the action.
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ActivityCompat.requestPermissions(Gallery196927.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                    }
                                }
                            };

                            new AlertDialog.Builder(this)
                                    .setMessage(rationale)
                                    .setPositiveButton(android.R.string.ok, listener)
                                    .setNegativeButton(android.R.string.cancel, listener)
                                    .create()
                                    .show();
                        } else {
                            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                        }
                    } else {
                        // Already granted, so the wallpaper is set at once without going through
                        // onRequestPermissionsResult.
                        setAsWallpaper(selectedPosition);
                    }
                }
                return true;
            case 2:
                return true;
            case 3: // share
                Intent shareIntent = null;

                if (shareEnabled) {
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");

                    String assetPath = photoAssetPath(index);
                    if (assetPath != "") {
                        // Shares a content URI built from the provider authority plus the asset
                        // path, so nothing is copied to storage for sharing.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.evdenix.lagublackpinkoffline.provider.FileAssetProvider/" + assetPath));
                        shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                    } else {
                        // No asset for this position means no share intent, so nothing starts.
                        shareIntent = null;
                    }
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the activity's whole life so the success toast appears even after a
        // chooser returns; onDestroy unregisters it.
        registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

        if (adPlacement == -1)
            adPlacement = AppNames.getAdPlacement(this);

        setToolbarTitle(R.string.Gallery196927_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Thumbnails start at a third of the shorter screen side, e.g. 1920x1080 gives 360.
            itemSize = Math.min(display.getWidth()/3, display.getHeight()/3);
            spanCount = display.getWidth()/itemSize;

            // Rounds the column count up so columns fill the width, then shrinks items to fit:
            // 1920/360 is 5.33, so spanCount becomes 6 and itemSize 1920/6 = 320; 1080x1920 stays
            // at 3 columns of 360.
            if (spanCount < (double) display.getWidth()/itemSize)
                ++spanCount;
            itemSize = display.getWidth()/spanCount;

            recyclerView.setHasFixedSize(true);
            // layoutMode is fixed at 1, so a grid is used; any other value falls back to a linear
            // list.
            switch (layoutMode) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);
            adapter = new GalleryAdapter(this, itemSize, this);

            // Spacing between cells is added only in grid mode.
            if (layoutMode == 1)
                recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0F));

            recyclerView.setAdapter(adapter);
        }

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdTypes.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Matches permissionRequestCode; a grant replays the wallpaper action for the stored
            // position.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsWallpaper(selectedPosition);
                }
                return;
            }
            default:
                // Other request codes are left to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // onCreate later looks up R.id.recycler and R.id.contentAdLayout in this layout.
        setContentView(R.layout.photo_index_main);
    }

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    GalleryAdapter adapter;

    /**
     * Custom recycler view adapter
     */
    public static final class GalleryAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private ImageCache imageCache = null;
        private int itemSize;
        private ItemClickListener clickListener;
        Resources resources;
        /**
         * Loaded once from the thumbnail array in the constructor; its length is the item count.
         */
        String[] photoFiles;
        int photoArrayResId = R.array.Gallery196927_photo_index_files;

        /**
         * View holder for the custom recycler view.
         */
        public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener,
                View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener listener;

            /**
             * The click listener is always attached; the context menu listener only when wallpaper
             * or sharing is enabled, and the thumbnail is forced to a square of thumbnailSize.
             */
            public ThumbnailViewHolder(View itemView, int thumbnailSize, ItemClickListener clickListener) {
                super(itemView);

                listener = clickListener;
                itemView.setOnClickListener(this);

                if (wallpaperEnabled || shareEnabled)
                    itemView.setOnCreateContextMenuListener(this);

                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public void onClick(View view) {
                if (listener != null) {
                    final int position = getAdapterPosition();
                    listener.onItemClick(position);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes the item id of each entry, which onContextItemSelected uses
                // to pick the photo.
                int position = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperEnabled) {
                    menu.add(1, position, Menu.NONE, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.photo_context_menu_share);
                }
            }
        }

        /**
         * Constructs a new instance.
         * @param context The current context.
         */
        public GalleryAdapter(Context context, int thumbnailSize, ItemClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoArrayResId);
            itemSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ThumbnailViewHolder viewHolder = (ThumbnailViewHolder) holder;

            if (viewHolder != null && viewHolder.thumbnail != null) {
                // Uses the same asset folder as photoAssetPath, but with the thumbnail file name
                // for this position.
                String resourcePath = "Gallery196927/gallery_944119_810505_196927/"+photoFiles[position];

                ImageView imageView = viewHolder.thumbnail;
                ImageLoadCallback imageLoadCallback = new ImageLoadCallback(imageView, resourcePath);

                imageView.setTag(resourcePath); // for reference when image load callback happens, to avoid applying a drawable to a recycled view
                // A non-null result is applied at once; on null the tag stays so the load callback
                // can check that the view still shows this path.
                BitmapDrawable cachedDrawable = imageCache.loadDrawable(resourcePath, imageLoadCallback);
                if (cachedDrawable != null) {
                    imageView.setImageDrawable(cachedDrawable);
                    imageView.setTag(null); // this view is not expected to load a new image now, so we null out the tag
                }
            }
        }

        /**
         * Creates a new view holder when the custom recycler view needs a new one.
         * The view holder is created from a predefined layout.
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);

            return new ThumbnailViewHolder(itemView, itemSize, clickListener);
        }
    }

    /**
     * Listens for wallpaper-changed broadcasts; it shows a toast only after a direct write marked
     * one pending, so chooser-based changes show no toast from here.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
