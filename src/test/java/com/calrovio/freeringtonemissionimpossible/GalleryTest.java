/*
 * Tests the photo gallery screen through the shared Device, with native graphics so decoded photos
 * keep real pixels and `sameAs` compares actual images. Each test opens the gallery through the
 * launcher, after mounting external storage and registering LegacyMediaStore under the MediaStore
 * authority. Then it drives the grid by clicks and long-presses and checks the result: loaded
 * thumbnails, the detail screen, the wallpaper manager, started intents, or bytes read back
 * through the content resolver. Permission prompts are answered by calling the activity's result
 * callback. The controller kept in a field is torn down after each test.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The photo gallery, opened from the launcher: grid, detail, set as wallpaper, share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * Asset folder the gallery photos are read from. Cells 0, 1 and 2 are expected to hold
     * photo_red.jpg, photo_green.jpg and photo_blue.jpg.
     */
    private static final String DIR = "Gallery165077/gallery_841288_731979_165077/";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * A fresh Device for each test instance. It sets up the player stubs and the immediate
     * AsyncTask executor before any screen is built.
     */
    private final Device device = new Device();
    private ActivityController<Gallery165077> controller;

    /**
     * The device's MediaStore as an app targeting API 28 sees it (legacy storage): a row names its
     * file by _data. Robolectric's FakeMediaProvider refuses _data, as it is for scoped storage.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Each inserted `_data` path, where the row id is its index plus one.
         */
        private final List<String> files = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids count from 1. The first insert gets 1 and the second gets 2, which is what the
            // query loop walks.
            files.add(values.getAsString(MediaStore.MediaColumns.DATA));
            return ContentUris.withAppendedId(uri, files.size());
        }

        /** Rows whose _data is the one argument, or the row the uri names. */
        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
            for (int id = 1; id <= files.size(); id++) {
                String file = files.get(id - 1);
                if (args != null ? file.equals(args[0]) : uri.getLastPathSegment().equals("" + id)) {
                    rows.addRow(new Object[] {id, file});
                }
            }
            // No match gives an empty cursor, not null, so callers see `moveToFirst()` return
            // false.
            return rows;
        }
    }

    @After
    public void close() {
        // Every test here calls `openGallery`, so `controller` is set by now.
        controller.pause().stop().destroy();
    }

    private Gallery165077 openGallery() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This must be registered before the screen opens, so that the gallery's MediaStore calls
        // reach this provider.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        controller = device.open(R.id.open_gallery, Gallery165077.class);
        // Runs work the screen posted to the main looper during setup.
        device.idle();
        return controller.get();
    }

    /** Long-presses the cell and picks the menu item (0 wallpaper, 1 share). */
    private void choose(Gallery165077 gallery, int cell, int item) {
        ((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(cell).performLongClick();
        // Picks the item by its index in the long-press dialog, then idles so the gallery's
        // reaction runs.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        device.idle();
    }

    /** The system's permission prompt, answered as the user would. */
    private void answerPermissionRequest(Gallery165077 gallery, int answer) {
        // Robolectric records a permission request as a started activity with this action. Taking
        // it here also removes it from the queue, so the next started activity a test reads is
        // whatever follows the answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gallery).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // The grant is made before the callback runs, so permission checks made in the result
            // handler see the same answer.
            shadowOf(device.app).grantPermissions(STORAGE);
        }
        // Robolectric does not call back on its own. The callback is invoked directly with the
        // single answer.
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
    }

    private void await(BooleanSupplier done) {
        // Polls in real time with a 20 second limit. This fails the test instead of hanging if the
        // images never arrive.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            device.idle();
            // Idles the main looper and yields each round, so other threads can post their
            // results.
            Thread.yield();
        }
    }

    private static Bitmap bitmapOf(ImageView view) {
        // Gives null while the view has no drawable or holds a non-bitmap placeholder, which
        // `await` treats as not loaded yet.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private static byte[] bytes(InputStream in) throws IOException {
        // Closes the given stream even if reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private Bitmap asset(String name) throws IOException {
        // Decodes the same asset the app shows, so `sameAs` compares dimensions and pixels.
        return BitmapFactory.decodeStream(device.app.getAssets().open(DIR + name));
    }

    @Test
    public void gridShowsEachThumbnailOnceLoaded() throws IOException {
        RecyclerView grid = openGallery().findViewById(R.id.recycler);
        // The grid is expected to have one cell per entry, in array order, so cell `i` shows
        // `thumbs[i]`.
        String[] thumbs = device.app.getResources().getStringArray(R.array.Gallery165077_photo_index_files);
        assertEquals(thumbs.length, grid.getChildCount());
        await(() -> {
            for (int i = 0; i < thumbs.length; i++) {
                if (bitmapOf(grid.getChildAt(i).findViewById(R.id.thumbnail)) == null) return false;
            }
            return true;
        });
        for (int i = 0; i < thumbs.length; i++) {
            // Uses the file name as the message, so a failure says which thumbnail differs.
            assertTrue(thumbs[i], bitmapOf(grid.getChildAt(i).findViewById(R.id.thumbnail)).sameAs(asset(thumbs[i])));
        }
    }

    @Test
    public void tapOpensTheDetailOfThatPhoto() throws IOException {
        Gallery165077 gallery = openGallery();
        ((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(2).performClick();
        // Cell 2 is tapped, so the detail screen must show photo_blue.jpg.
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery165077_Content.class.getName(), intent.getComponent().getClassName());
        Gallery165077_Content detail = Robolectric.buildActivity(Gallery165077_Content.class, intent).setup().get();
        assertTrue(bitmapOf(detail.findViewById(R.id.photo)).sameAs(asset("photo_blue.jpg")));
    }

    @Test
    public void wallpaperWithNoChooserIsSetDirectlyAndToasted() throws IOException {
        shadowOf(device.app).grantPermissions(STORAGE);
        // With activity checking on, starting an intent nothing resolves throws. This is what
        // sends the gallery down the path with no set-as chooser.
        shadowOf(device.app).checkActivities(true);
        Gallery165077 gallery = openGallery();
        // Cell 1 with item 0, so the wallpaper must be photo_green.jpg.
        choose(gallery, 1, 0);
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(device.app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertTrue(wallpaper.sameAs(asset("photo_green.jpg")));
        // The toast follows the change broadcast, which the test sends itself. It then idles so
        // the receiver runs.
        device.app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        device.idle();
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wallpaperAfterRationaleAndGrantGoesToSetAsChooser() throws IOException {
        Gallery165077 gallery = openGallery();
        // Rationale on means the gallery first shows its explanation dialog. Pressing the positive
        // button leads to the real permission request.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(gallery, 0, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.idle();
        answerPermissionRequest(gallery, PackageManager.PERMISSION_GRANTED);
        // The started activity is a chooser wrapping the attach-data intent.
        Intent setAs = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals(MediaStore.AUTHORITY, setAs.getData().getAuthority());
        // This query goes to LegacyMediaStore with no selection args, so the uri's trailing id
        // picks the row. The file it names must hold photo_red.jpg's bytes, since cell 0 was
        // chosen.
        try (Cursor row = device.app.getContentResolver().query(setAs.getData(),
                new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertArrayEquals(bytes(device.app.getAssets().open(DIR + "photo_red.jpg")),
                    bytes(new FileInputStream(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)))));
        }
    }

    @Test
    public void deniedPermissionLeavesTheWallpaperAlone() {
        Gallery165077 gallery = openGallery();
        choose(gallery, 0, 0);
        // On denial, the gallery starts nothing after the prompt and leaves the system wallpaper
        // unset.
        answerPermissionRequest(gallery, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertNull(shadowOf(WallpaperManager.getInstance(device.app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void shareSendsAProviderUriThatServesThePhoto() throws IOException {
        Gallery165077 gallery = openGallery();
        // Cell 2 with item 1 (share), so the stream must serve photo_blue.jpg.
        choose(gallery, 2, 1);
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri photo = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared uri is resolved through the app's own provider, which must report the JPEG
        // type and give back the asset's exact bytes.
        assertEquals("image/jpeg", device.app.getContentResolver().getType(photo));
        assertArrayEquals(bytes(device.app.getAssets().open(DIR + "photo_blue.jpg")),
                bytes(device.app.getContentResolver().openInputStream(photo)));
    }
}
