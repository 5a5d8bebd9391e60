/*
 * Tests the soundboard's long-press menu, from picking a title through the permission dialogs to
 * the service run and its effects. The effects checked are the system default sound setting, its
 * MediaStore row and file, or a share intent. Each test gets a new Device, mounted storage with
 * the public folders at the storage root, and a local receiver that records the service's result
 * actions in order. `open` shows the screen through the launcher and clears pending activity
 * starts. `device.run()` then carries out the service starts that a menu pick requests.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Long-press a track on the soundboard: set it as ringtone, notification or alarm sound (through the
 * write-settings and storage permission steps, and SetRingtoneService), or share it.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * `pick` compares these with the menu items' text, so they must match the shown titles
     * exactly.
     */
    private static final String RINGTONE = "Set as Ringtone", NOTIFICATION = "Set as Notification Sound",
            ALARM = "Set as Alarm Sound";
    /**
     * The receiver is registered for two actions with this prefix: RINGTONE_SET and ERROR.
     */
    private static final String PFX = "com.calrovio.freeringtonemissionimpossible.SetRingtoneService.";
    private Device device;
    private ActivityController<Audio373083> screen;
    /**
     * Filled on the main thread by the receiver, one action per broadcast. Tests compare its size
     * and order.
     */
    private final List<String> results = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            results.add(intent.getAction());
        }
    };

    @Before
    public void setUp() {
        // A new Device for each test, so service instances and the binding do not carry over
        // between tests.
        device = new Device();
        // As on a phone, the public folders lie in the external storage root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // `assertDefault` relies on this to expect each type's file in its public folder under
        // storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        IntentFilter filter = new IntentFilter(PFX + "RINGTONE_SET");
        filter.addAction(PFX + "ERROR");
        // An intent filter may list categories that a broadcast lacks. Listing the default one
        // also lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering keeps the receiver from collecting broadcasts after its test ends.
        LocalBroadcastManager.getInstance(device.app).unregisterReceiver(receiver);
        // Stays null if setup fails before `open` runs.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    private Audio373083 open() {
        screen = device.open(R.id.open_soundboard, Audio373083.class);
        // Delivers any service starts the screen made while opening, before the test touches the
        // list.
        device.run();
        // After draining, the next start-for-result a test reads can only be one it caused, such
        // as the write-settings screen.
        while (shadowOf(screen.get()).getNextStartedActivityForResult() != null) {
            // drops the launcher's start of this screen
        }
        return screen.get();
    }

    private void grantStorage() {
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void setCanWriteSettings(boolean allowed) {
        // The write-settings right is held as this app op for the app's own uid and package.
        // ERRORED denies it and ALLOWED grants it.
        shadowOf((AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses a row; the titles the context menu offers. */
    private ListView longPress(int row) {
        // Row numbers are child positions in the list as laid out.
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        list.getChildAt(row).performLongClick();
        // Returns the list inside the newest dialog, which is the one the long-press opened.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static void pick(ListView menu, String title) {
        // Searches by title, not position, because the menu drops Ringtone when there is no phone.
        // If the title is missing, the test fails.
        for (int i = 0; i < menu.getCount(); ++i) {
            if (menu.getItemAtPosition(i).toString().equals(title)) {
                // A null view is enough here. The position and id are both the index.
                menu.performItemClick(null, i, i);
                return;
            }
        }
        fail("no " + title);
    }

    private void press(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles so work posted in reaction to the button runs before the next check.
        device.idle();
    }

    /** The default sound of the type is the new MediaStore row, flagged, with the track's file in the folder. */
    private void assertDefault(int type, String setting, String flag, String folder, String asset) throws Exception {
        // Null means no default of this type was set.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(device.app, type);
        assertNotNull(setting, uri);
        // The system setting must hold the same uri string that RingtoneManager reports.
        assertEquals(uri.toString(), Settings.System.getString(device.app.getContentResolver(), setting));
        try (Cursor row = device.app.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The flag must be set to 1 on the new row.
            assertEquals(1, row.getInt(1));
            File file = new File(row.getString(0));
            // The file must sit directly in the public folder for the type, such as Ringtones or
            // Alarms.
            assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
            try (InputStream in = device.app.getAssets().open(asset)) {
                // Compares the saved file byte for byte with the bundled track.
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
            }
        }
    }

    @Test
    public void eachTypeBecomesTheDefaultSound() throws Exception {
        grantStorage();
        open();
        // Rows 0, 1 and 2 are low_tone, middle_tone and high_tone. Each pick is followed by `run`
        // so the service start is delivered.
        pick(longPress(0), RINGTONE);
        device.run();
        pick(longPress(1), NOTIFICATION);
        device.run();
        pick(longPress(2), ALARM);
        device.run();
        String dir = "Audio373083/playlist_841288_731979_373083/";
        assertDefault(RingtoneManager.TYPE_RINGTONE, Settings.System.RINGTONE, MediaStore.Audio.Media.IS_RINGTONE,
                Environment.DIRECTORY_RINGTONES, dir + "low_tone.ogg");
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Settings.System.NOTIFICATION_SOUND,
                MediaStore.Audio.Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, dir + "middle_tone.ogg");
        assertDefault(RingtoneManager.TYPE_ALARM, Settings.System.ALARM_ALERT, MediaStore.Audio.Media.IS_ALARM,
                Environment.DIRECTORY_ALARMS, dir + "high_tone.ogg");
        // Three picks give exactly three broadcasts, all success and none ERROR.
        assertEquals(3, results.size());
        assertTrue(results.stream().allMatch((PFX + "RINGTONE_SET")::equals));
    }

    @Test
    public void asksForWriteSettingsThenStorageThenSets() throws Exception {
        // With write-settings denied and a storage rationale due, the steps are: explain
        // write-settings, open the settings screen, return, explain storage, request storage, then
        // set.
        setCanWriteSettings(false);
        shadowOf(device.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Audio373083 activity = open();
        pick(longPress(1), NOTIFICATION);
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The same request code comes back through `receiveResult` below, which is how the screen
        // knows the settings trip ended.
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The right is switched on before the result returns, as if the user granted it in the
        // settings screen.
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.file_save_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // The grant comes before the callback, so checks in the handler agree with it.
        grantStorage();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Delivers the service start the granted request led to.
        device.run();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Settings.System.NOTIFICATION_SOUND,
                MediaStore.Audio.Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                "Audio373083/playlist_841288_731979_373083/middle_tone.ogg");
    }

    @Test
    public void declinedWriteSettingsSetsNothing() {
        setCanWriteSettings(false);
        grantStorage();
        Audio373083 activity = open();
        pick(longPress(0), ALARM);
        // Declining the write-settings explanation must not open the settings screen.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Even if the right arrives later, the declined request is gone.
        setCanWriteSettings(true);
        // A result with the settings request code arrives with the right now granted. It must
        // still start no service and set no alarm.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(device.app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void noWritableStorageIsRefused() {
        grantStorage();
        // Storage is mounted read-only, so even with the permission granted there is nowhere to
        // write the file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        open();
        pick(longPress(0), ALARM);
        assertEquals("Unable to set alarm sound: no writable external storage.", ShadowToast.getTextOfLatestToast());
        // The refusal happens in the screen, before any service is started.
        assertNull(shadowOf(device.app).getNextStartedService());
    }

    @Test
    public void ringtoneNeedsAPhone() {
        grantStorage();
        open();
        TelephonyManager phone = (TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE);
        ListView menu = longPress(0);       // built while the phone was there
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menu, RINGTONE);
        // The phone check happens when the item is picked, not only when the menu is built.
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(device.app).getNextStartedService());
        menu = longPress(0);
        assertEquals(3, menu.getCount());   // a menu built without a phone offers no Ringtone
        assertEquals(NOTIFICATION, menu.getItemAtPosition(0).toString());
    }

    @Test
    public void streamIsRefusedAndAWebFileEndsInError() throws Exception {
        // Builds a two-row playlist: a live stream and a downloadable file. Both point at a local
        // address the test expects to fail.
        Playlist playlist = new Playlist.Expander(Audio373083.class.getName(), "Radio").expand(
                new String[] {"http://127.0.0.1:1/live", "http://127.0.0.1:1/song.ogg"},
                new String[] {"Live", "Song"}, new String[] {"", ""}, new String[] {"STREAM", "AUDIO"}).build();
        // Saved under the app's private file name before `open`, so the screen lists these two
        // rows.
        try (DataOutputStream out = new DataOutputStream(
                device.app.openFileOutput("Audio373083_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.Serializer(playlist).write(out);
        }
        grantStorage();
        open();
        // Row 0 is the stream. It is refused in the screen with a toast, and no service starts.
        pick(longPress(0), NOTIFICATION);
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(device.app).getNextStartedService());
        // Row 1 reaches the service. The failed download must produce exactly one ERROR broadcast
        // and leave no default notification sound.
        pick(longPress(1), NOTIFICATION);
        device.run();
        assertEquals(List.of(PFX + "ERROR"), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        // No storage permission is granted here, and sharing works without it.
        Audio373083 activity = open();
        pick(longPress(1), "Share");
        // The send intent is started directly, not wrapped in a chooser.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Row 1 is Middle Tone, and the shared text names that track.
        assertEquals("Listening to Middle Tone", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
