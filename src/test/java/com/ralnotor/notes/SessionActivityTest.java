/*
 * Robolectric tests of the sessions screen (SessionActivity), each started with the package's
 * launch intent, checking session folders under filesDir(), stored preferences and the Intents the
 * screen starts. In dynamiclayout child 0 is the new-session button and each session row follows
 * it, so row(n) reads child n + 1. Popups on a row start listening, open tracks, rename or delete,
 * and the started Intents must carry the folder's path and name as assertStarted checks. Tests
 * that start listening first grant both permissions through the shadow application.
 */
package com.ralnotor.notes;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SessionActivityTest extends AppTestBase {

    /** Starts the sessions screen as the launcher does. */
    static SessionActivity open() {
        // The launch intent gives the screen what a launcher would send rather than an empty
        // Intent.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(SessionActivity.class, intent).setup().get();
    }

    static String row(SessionActivity activity, int row) {
        // Child 0 is the new-session button, so session rows start at child 1.
        return ((Button) activity.dynamiclayout.getChildAt(row + 1)).getText().toString();
    }

    @Test
    public void firstStartCreatesAndListsTheDefaultSession() throws Exception {
        SessionActivity activity = open();

        // On a first start the default session folder is made, named with the untitled string in
        // upper case.
        File untitled = new File(filesDir(), activity.getString(R.string.untitled).toUpperCase());
        assertTrue(untitled.isDirectory());
        assertEquals(2, activity.dynamiclayout.getChildCount());
        Button row = (Button) activity.dynamiclayout.getChildAt(1);
        // A row reads name, newline, file count and size in kB.
        assertTrue(row.getText().toString().startsWith(untitled.getName() + "\n0 files - 0 kB"));
        assertEquals(activity.getColor(R.color.app_colorA1), row.getCurrentTextColor());
        // Rows take the same typeface as the new-session button.
        assertEquals(((Button) activity.dynamiclayout.getChildAt(0)).getTypeface(), row.getTypeface());
        assertTrue(((TextView) activity.findViewById(R.id.start_listening_text)).getText().toString().contains(untitled.getName()));
    }

    @Test
    public void rowsCountFilesAndSizeAndDropLeftoverRecordings() throws Exception {
        // With create_default_buttons false no default folder is made, so only the folders planted
        // below appear.
        prefs().edit().putBoolean("create_default_buttons", false).commit();
        File talk = new File(filesDir(), "TALK");
        talk.mkdirs();
        // 2048 bytes is shown as 2 kB, and one file as "1 file".
        java.nio.file.Files.write(new File(talk, "1_2000_A_11025.pcm").toPath(), new byte[2048]);
        // A file named with the recording prefix is a leftover and is deleted when the screen
        // opens.
        File leftover = new File(talk, RecordActivity.mFileName + "123.pcm");
        leftover.createNewFile();
        new File(filesDir(), "MEETING").mkdirs();
        new File(filesDir(), "COM.RECORDER").mkdirs();

        SessionActivity activity = open();

        assertFalse(leftover.exists());
        // The button plus MEETING and TALK; the COM.RECORDER folder gets no row.
        assertEquals(3, activity.dynamiclayout.getChildCount());
        // The start text names the session of the first row, MEETING.
        assertTrue(((TextView) activity.findViewById(R.id.start_listening_text)).getText().toString().endsWith("(MEETING)"));
        assertTrue(row(activity, 0).startsWith("MEETING\n0 files"));
        assertTrue(row(activity, 1).startsWith("TALK\n1 file - 2 kB"));
    }

    static void grant() {
        // Both permissions are granted together, since the listening screen is started only when
        // both are held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
    }

    static void assertStarted(Activity activity, Class<?> screen, File folder) {
        // Reads and removes the next started Intent, so each call checks one start in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(folder.getPath(), intent.getStringExtra("path"));
        assertEquals(folder.getName(), intent.getStringExtra("sessionName"));
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void popup(SessionActivity activity, int row, int button) {
        // A tap on a session row opens its popup; row is counted from 0 as in row().
        tap(activity.dynamiclayout.getChildAt(row + 1));
        tap(dialog(), button);
    }

    @Test
    public void newSessionMakesItsFolderAndStartsListening() {
        grant();
        SessionActivity activity = open();
        tap(activity.dynamiclayout.getChildAt(0));
        // A name of only spaces is refused: no folder is made beside the default one and nothing
        // starts, and the dialog stays open for another name.
        type(dialog(), R.id.track_name, "   ");
        tap(dialog(), R.id.dialogButtonOK);
        assertEquals(1, filesDir().list().length);
        assertNull(shadowOf(activity).getNextStartedActivity());

        type(dialog(), R.id.track_name, "TALK");
        tap(dialog(), R.id.dialogButtonOK);
        assertTrue(new File(filesDir(), "TALK").isDirectory());
        assertStarted(activity, RecordActivity.class, new File(filesDir(), "TALK"));
    }

    @Test
    public void sessionPopupListensShowsRenamesAndDeletes() throws Exception {
        grant();
        prefs().edit().putBoolean("create_default_buttons", false).commit();
        File a = new File(filesDir(), "A");
        File b = new File(filesDir(), "B");
        a.mkdirs();
        b.mkdirs();
        File track = new File(a, "1_2000_T_11025.pcm");
        track.createNewFile();
        SessionActivity activity = open();

        // Row 0 is session A; its listening and tracks buttons start the two screens for A's
        // folder.
        popup(activity, 0, R.id.listening_button);
        assertStarted(activity, RecordActivity.class, a);
        popup(activity, 0, R.id.traks_button);
        assertStarted(activity, PlayActivity.class, a);

        popup(activity, 1, R.id.edit_button);
        // Accepting the edit with the name unchanged leaves B in place.
        tap(dialog(), R.id.dialogButtonOK);
        assertTrue(b.isDirectory());
        popup(activity, 1, R.id.edit_button);
        type(dialog(), R.id.track_name, "C");
        // Renaming moves folder B to C and the row shows the new name.
        tap(dialog(), R.id.dialogButtonOK);
        assertFalse(b.exists());
        assertTrue(new File(filesDir(), "C").isDirectory());
        assertTrue(row(activity, 1).startsWith("C\n"));

        popup(activity, 0, R.id.delete_button);
        // Delete asks first; No leaves the folder and its files.
        tap(dialog(), R.id.dialogButtonNo);
        assertTrue(track.exists());
        popup(activity, 0, R.id.delete_button);
        tap(dialog(), R.id.dialogButtonYes);
        assertFalse(track.exists());
        assertFalse(a.exists());
        // After deletion only the button and the C row are left.
        assertEquals(2, activity.dynamiclayout.getChildCount());
        assertTrue(row(activity, 0).startsWith("C\n"));
    }

    @Test
    public void optionsShowCycleResetAndStoreQualityAndLengths() {
        // 11025 shows as low quality; 60 seconds and more show in minutes, so 60 gives "1 minutes"
        // and 1800 gives "30 minutes".
        prefs().edit().putInt("quality", 11025).putInt("length1", 5).putInt("length2", 60).putInt("length3", 1800).commit();
        SessionActivity activity = open();
        tap(activity.findViewById(R.id.options_button));
        Dialog options = dialog();
        assertEquals(activity.getString(R.string.low_quality), text(options, R.id.quality_button));
        assertEquals("5 seconds", text(options, R.id.time_button1));
        assertEquals("1 minutes", text(options, R.id.time_button2));
        assertEquals("30 minutes", text(options, R.id.time_button3));
        // Each tap moves quality on: low, good, high, then back to low.
        for (int id : new int[] {R.string.good_quality, R.string.high_quality, R.string.low_quality}) {
            tap(options, R.id.quality_button);
            assertEquals(activity.getString(id), text(options, R.id.quality_button));
        }
        ((SeekBar) options.findViewById(R.id.seekBar1)).setProgress(2);
        assertEquals("15 seconds", text(options, R.id.time_button1));

        // Default resets the shown values to good quality and 10 s, 30 s and 5 minutes.
        tap(options, R.id.dialogButtonDefault);
        assertEquals(activity.getString(R.string.good_quality), text(options, R.id.quality_button));
        assertEquals("10 seconds", text(options, R.id.time_button1));
        assertEquals("30 seconds", text(options, R.id.time_button2));
        assertEquals("5 minutes", text(options, R.id.time_button3));

        // One tap from good gives high, stored as 44100; OK stores the lengths in seconds, so 2
        // minutes is 120.
        tap(options, R.id.quality_button);
        ((SeekBar) options.findViewById(R.id.seekBar3)).setProgress(6);
        assertEquals("2 minutes", text(options, R.id.time_button3));
        tap(options, R.id.dialogButtonOk);
        assertEquals(44100, prefs().getInt("quality", 0));
        assertEquals(10, prefs().getInt("length1", 0));
        assertEquals(30, prefs().getInt("length2", 0));
        assertEquals(120, prefs().getInt("length3", 0));
    }

    @Test
    public void startListeningAsksPermissionsOrANewSession() {
        SessionActivity activity = open();
        File untitled = new File(filesDir(), activity.getString(R.string.untitled).toUpperCase());
        View start = activity.findViewById(R.id.start_listening_button);
        // Start without permissions asks for both at once.
        tap(start);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE}, asked);
        // Robolectric records the request as a started ACTION_REQUEST_PERMISSIONS Intent; taking
        // it here leaves later checks seeing only later starts.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onRequestPermissionsResult(0, asked, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        // Denied answers give a toast and start nothing.
        assertEquals("Missing Permissions!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        grant();
        // Granted answers go straight on to listening in the untitled session.
        activity.onRequestPermissionsResult(0, asked, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertStarted(activity, RecordActivity.class, untitled);
        tap(start);
        assertStarted(activity, RecordActivity.class, untitled);

        // With the untitled folder gone, Start asks for a new session name instead of listening.
        untitled.delete();
        activity = open();
        tap(activity.findViewById(R.id.start_listening_button));
        assertEquals(activity.getString(R.string.insert_name), text(dialog(), R.id.text_button));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backAsksForRateOnceTheCounterReachesTheThreshold() {
        SessionActivity activity = open();
        // With the counters at their first-start values Back finishes without asking for a rating.
        activity.onBackPressed();
        assertNull(dialog());
        assertTrue(activity.isFinishing());

        // A session count of 4 reaching the threshold of 4 makes Back ask.
        prefs().edit().putInt("record_sessions_count", 4).putInt("next_ask_for_rate", 4).commit();
        activity = open();
        activity.onBackPressed();
        tap(dialog(), R.id.dialogButtonNo);
        // No moves the threshold three sessions on, from 4 to 7, and still finishes.
        assertEquals(7, prefs().getInt("next_ask_for_rate", 0));
        assertTrue(activity.isFinishing());

        prefs().edit().putInt("record_sessions_count", 7).commit();
        activity = open();
        activity.onBackPressed();
        // Yes opens the app's store page, stores rated and leaves the screen running.
        tap(dialog(), R.id.dialogButtonYes);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ralnotor.notes", store.getDataString());
        assertTrue(prefs().getBoolean("rated", false));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void seeOtherAppsOpensTheDeveloperPage() {
        SessionActivity activity = open();
        // See other opens a store developer page in a VIEW Intent.
        tap(activity.findViewById(R.id.see_other));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("https://play.google.com/store/apps/dev?id="));
    }
}
