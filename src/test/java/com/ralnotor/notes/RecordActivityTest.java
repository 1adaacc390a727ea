/*
 * Robolectric tests that drive the listening screen (RecordActivity) through its buttons, dialogs
 * and touch events, then check the .pcm tracks and .ser notes it leaves in a session folder. Each
 * sample fed to the app is one higher than the one before, wrapping as a short, so a track's first
 * value shows where it starts in the feed and its length shows its span. track() sets these
 * against clock(), the sample count the app reckons from RecordActivity.date_start. Most tests run
 * listen(), some taps, then Stop or Back and a keep answer, wait for the screen to finish, and
 * only then read the files and the started Intent. microphone() swaps the shadow audio source to
 * model a device that starts late or fails.
 */
package com.ralnotor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class RecordActivityTest extends AppTestBase {

    /**
     * RATE is the quality most tests store, read as samples per second; TOL = 11025 / 10 = 1102
     * samples, a tenth of a second, is the timing slack track() allows.
     */
    static final int RATE = 11025, TOL = RATE / 10;
    static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;
    /**
     * Set when the test object is built, before any screen starts, so any file time the app writes
     * during a test must be later than this.
     */
    final long t0 = System.currentTimeMillis();

    /** Starts the listening screen with the Intent that the sessions screen sends. */
    static RecordActivity listen(File folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class)
                .putExtra("path", folder.getPath()).putExtra("sessionName", folder.getName());
        // setup() carries the activity through create, start and resume, so the tutorial dialog
        // and the notification already exist when this returns.
        return Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
    }

    /** Stop, No: only the snips are kept, and the tracks screen opens. */
    static Intent stopKeepingSnips(RecordActivity activity) {
        tap(activity.findViewById(R.id.stop_button));
        // After Stop the app asks whether to keep the whole recording; No keeps only the snips
        // already taken.
        tap(dialog(), R.id.dialogButtonNo);
        // The screen finishes some time after the answer, so the started Intent is read only after
        // polling for isFinishing.
        waitFor(() -> activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listeningRecordsTheMicrophoneWhileTheNotificationShows() throws Exception {
        // 11025 is the same value as RATE, so one second of feed is 11025 samples.
        prefs().edit().putInt("quality", 11025).commit();
        File folder = session("TALK");
        RecordActivity activity = listen(folder);

        Dialog tutorial = dialog();
        assertTrue(tutorial.isShowing());
        // The first listen shows the tutorial at its first page.
        assertEquals(0, ((ViewFlipper) tutorial.findViewById(R.id.viewFlipper1)).getDisplayedChild());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // FLAG_ONGOING_EVENT marks a notification the user cannot swipe away while listening runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Waits for more than one second of samples so the recording file has real content to
        // compare.
        waitFor(() -> fed > 11025);
        File recording = RecordActivity.recordingFile;
        // recordingFile is the temporary whole recording; its name starts with mFileName, the same
        // prefix SessionActivityTest plants as a leftover to be dropped.
        assertTrue(recording.getName().startsWith(RecordActivity.mFileName));
        waitFor(() -> recording.length() > 8000);
        short[] samples = samples(recording);
        // Sample i must equal (short) i, so the file holds the feed from its very first sample
        // with no gap or repeat; the 32768th sample reads as -32768.
        for (int i = 0; i < samples.length; i++) {
            assertEquals((short) i, samples[i]);
        }

        Intent tracks = stopKeepingSnips(activity);
        assertEquals(PlayActivity.class.getName(), tracks.getComponent().getClassName());
        // After Stop and No the temporary recording is deleted and the listening notification is
        // cancelled.
        assertFalse(recording.exists());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    /** The sample the app reckons is being fed now: it counts from onCreate, a little before the microphone starts. */
    static long clock() {
        // Multiplying before dividing keeps the milliseconds exact: 2500 ms since date_start gives
        // 2500 * 11025 / 1000 = 27562 samples, in long arithmetic.
        return (System.currentTimeMillis() - RecordActivity.date_start.getTime()) * RATE / 1000;
    }

    /** The one track so titled: a time of this test, consecutive samples from about first to about last,
     *  as many as its duration, less lag samples the microphone started late. */
    void track(File folder, String title, long first, long last, long lag) throws IOException {
        // Track names end with _title_rate.pcm; the filter needs exactly one match, so two tracks
        // with the same title fail here.
        File[] found = folder.listFiles((dir, name) -> name.endsWith("_" + title + "_" + RATE + ".pcm"));
        assertEquals(1, found.length);
        // Splitting on underscores gives the creation time in ms as field 0 and the duration in ms
        // as field 1, e.g. 1_2000_A_11025.pcm gives 1 and 2000.
        String[] field = found[0].getName().split("_");
        long ms = Long.parseLong(field[0]);
        assertTrue(ms > t0 && ms <= System.currentTimeMillis());
        short[] s = samples(found[0]);
        // A 1000 ms duration gives 1000 * 11025 / 1000 = 11025 samples, less lag, which must match
        // the length within 1102.
        assertEquals(Long.parseLong(field[1]) * RATE / 1000 - lag, s.length, TOL);
        assertEquals(last - first, s.length, TOL);
        // The difference is cast to short because samples wrap: for first = 40000 the file holds
        // -25536, and (short) (-25536 - 40000) = (short) -65536 = 0.
        assertEquals(0, (short) (s[0] - first), TOL);
        for (int i = 0; i < s.length; i++) {
            // Every later sample is one above its neighbour, wrapping the same way, so a skipped
            // or doubled block fails here.
            assertEquals((short) (s[0] + i), s[i]);
        }
    }

    /** Taps a length button and names the snip in the popup; returns the app's clock at the tap. */
    static long snip(RecordActivity activity, int button, String title) {
        // The clock is read before the tap, so the value returned is at or just before the moment
        // the app cuts the snip, which should end there.
        long at = clock();
        Dialog before = dialog();
        tap(activity.findViewById(button));
        // The naming popup replaces the current dialog, such as the tutorial; typing before it
        // appears would hit the old dialog.
        waitFor(() -> dialog() != before);
        type(dialog(), R.id.track_name, title);
        tap(dialog(), R.id.dialogButtonOK);
        return at;
    }

    /** Answers the keep question Yes, names the whole recording WHOLE, taking a while, and checks it
     *  holds every sample fed once the screen has finished. */
    void keepWhole(RecordActivity activity, File folder) throws IOException {
        tap(dialog(), R.id.dialogButtonYes);
        // Waits half a second between Yes and naming, while the feed goes on, so the kept whole
        // recording must include the samples fed during the popup.
        pass(500);
        type(dialog(), R.id.track_name, "WHOLE");
        tap(dialog(), R.id.dialogButtonOK);
        // fed at OK is the last sample the whole recording should hold.
        long end = fed;
        // lag is how far the app's clock runs ahead of the samples actually fed; with clock 33075
        // and fed 30000 it is 3075, which track() removes from the duration.
        long lag = clock() - end;
        waitFor(activity::isFinishing);
        track(folder, "WHOLE", 0, end, lag);
    }

    /**
     * The tracks screen must get the same path and sessionName extras that listen() gave the
     * listening screen.
     */
    static void opensTracks(Intent intent, File folder) {
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(folder.getPath(), intent.getStringExtra("path"));
        assertEquals(folder.getName(), intent.getStringExtra("sessionName"));
    }

    static String text(RecordActivity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    static int background(View view) {
        // Only valid where the background is a ColorDrawable; any other background throws
        // ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Fails if a shown view under view has a colour background other than black. */
    static void allShownBlack(View view) {
        // Hidden views and backgrounds that are not plain colours are skipped; the view's own text
        // is the failure message, naming the culprit.
        if (view.isShown() && view.getBackground() instanceof ColorDrawable) {
            assertEquals(view.toString(), Color.BLACK, background(view));
        }
        // The instanceof test sits in the loop condition, so a leaf view runs the loop zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            allShownBlack(((ViewGroup) view).getChildAt(i));
        }
    }

    static ViewFlipper flipper(Dialog tutorial) {
        return tutorial.findViewById(R.id.viewFlipper1);
    }

    @Test
    public void snipsKeepTheirLastSecondsAtTheStoredQualityAndLengths() throws Exception {
        // Lengths are stored in seconds; 300 seconds shows as 5 minutes on its button.
        prefs().edit().putInt("quality", RATE).putInt("length1", 1).putInt("length2", 30).putInt("length3", 300).commit();
        File folder = session("TALK");
        RecordActivity activity = listen(folder);
        assertEquals("1\nseconds", text(activity, R.id.lenght1_button));
        assertEquals("30\nseconds", text(activity, R.id.lenght2_button));
        assertEquals("5\nminutes", text(activity, R.id.lenght3_button));

        // Waits 1.5 s so a full second is fed before the one-second snip.
        pass(1500);
        // A one-second snip taken at clock intro should hold samples from intro - RATE to intro.
        long intro = snip(activity, R.id.lenght1_button, "INTRO");
        // A five-minute snip after about two seconds reaches back past the start, so its track
        // runs from sample 0; the empty title is saved as the untitled string.
        long all = snip(activity, R.id.lenght3_button, "");
        opensTracks(stopKeepingSnips(activity), folder);
        track(folder, "INTRO", intro - RATE, intro, 0);
        track(folder, activity.getString(R.string.untitled), 0, all, 0);
        // Only the two snips are kept, so the whole recording is not written when Stop is answered
        // No.
        assertEquals(2, files(folder, "_" + RATE + ".pcm").length);
        assertFalse(RecordActivity.recordingFile.exists());
    }

    @Test
    public void manualRecordingAndStopYesKeepTheirSpans() throws Exception {
        prefs().edit().putInt("quality", RATE).commit();
        File folder = session("TALK");
        RecordActivity activity = listen(folder);
        pass(500);
        // fed just before the first rec tap marks where the manual track should start; fed before
        // the second tap marks its end.
        long from = fed;
        tap(activity.findViewById(R.id.rec_button));
        pass(1000);
        long to = fed;
        // The second rec tap ends the manual track and opens its naming popup.
        tap(activity.findViewById(R.id.rec_button));
        type(dialog(), R.id.track_name, "MANUAL");
        tap(dialog(), R.id.dialogButtonOK);

        tap(activity.findViewById(R.id.stop_button));
        // Stop answered Yes keeps a WHOLE track as well as the manual one.
        keepWhole(activity, folder);
        opensTracks(shadowOf(activity).getNextStartedActivity(), folder);
        track(folder, "MANUAL", from, to, 0);
    }

    @Test
    public void backAsksTheSameAndClosesTheScreen() throws Exception {
        prefs().edit().putInt("quality", RATE).putInt("length1", 1).commit();
        File folder = session("TALK");
        RecordActivity activity = listen(folder);
        pass(1500);
        long intro = snip(activity, R.id.lenght1_button, "INTRO");

        // Back asks the same keep question as Stop.
        activity.onBackPressed();
        keepWhole(activity, folder);
        // After Back the screen finishes without opening the tracks screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        track(folder, "INTRO", intro - RATE, intro, 0);
    }

    @Test
    public void tutorialsAndNightModeTapsAndLongPress() throws Exception {
        prefs().edit().putInt("quality", RATE).putInt("length2", 1).commit();
        File folder = session("TALK");
        RecordActivity activity = listen(folder);
        Dialog tutorial = dialog();
        View close = tutorial.findViewById(R.id.close_button);
        // Each swipe from x 300 to x 0 turns one page; the close button stays hidden on pages 0 to
        // 2.
        for (int page = 0; page < 3; page++) {
            assertEquals(View.GONE, close.getVisibility());
            touch(flipper(tutorial), DOWN, 300, 50);
            touch(flipper(tutorial), MOVE, 0, 50);
        }
        assertEquals(3, flipper(tutorial).getDisplayedChild());
        assertEquals(View.VISIBLE, close.getVisibility());
        tap(close);
        assertFalse(tutorial.isShowing());
        // The info header opens a fresh tutorial from its first page.
        tap(activity.findViewById(R.id.header_info));
        assertTrue(dialog() != tutorial && dialog().isShowing());
        assertEquals(0, flipper(dialog()).getDisplayedChild());
        dialog().dismiss();

        View screen = activity.findViewById(R.id.fullView);
        // Night mode paints the whole screen and every shown colour background black, and opens
        // the tutorial at page 4.
        tap(activity.findViewById(R.id.night_button));
        assertEquals(Color.BLACK, background(screen));
        allShownBlack(screen);
        assertEquals(4, flipper(dialog()).getDisplayedChild());
        pass(1500);
        // Two quick taps in night mode take a snip of length2 seconds, 1 here; nameList filling
        // shows it was taken.
        for (int i = 0; i < 2; i++) {
            touch(screen, DOWN, 100, 100);
            touch(screen, UP, 100, 100);
        }
        waitFor(() -> !activity.nameList.isEmpty());
        long at = clock() - RATE;  // a second after the taps the app counts them
        // A press held with no UP turns the screen white again, leaving night mode.
        touch(screen, DOWN, 100, 100);
        waitFor(() -> background(screen) == Color.WHITE);
        stopKeepingSnips(activity);
        // The night snip is named with the night_mode string and covers the second before the app
        // counted the taps.
        track(folder, activity.getString(R.string.night_mode), at - RATE, at, 0);
    }

    /** A microphone as a device may have one: it gives nothing for its first warmUp ms and fails
     *  once it has given failAt samples. */
    static void microphone(long warmUp, long failAt) {
        // The provider is asked for a source by each AudioRecord the app reads from.
        ShadowAudioRecord.setSourceProvider(record -> {
            // The Microphone held in the shared field is reused for the same AudioRecord, so the
            // warm-up sleep happens once per record and its count carries on between reads.
            if (microphone == null || microphone.record != record) {
                // Sleeping here delays the first data by warmUp ms after date_start, which is the
                // lag a late device shows.
                sleep(warmUp);
                microphone = new Microphone(record) {
                    @Override
                    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                        // Once count reaches failAt every later read throws, so the device stays
                        // lost rather than recovering.
                        if (count >= failAt) {
                            throw new IllegalStateException("microphone lost");
                        }
                        return super.readInShortArray(data, offset, size, blocking);
                    }
                };
            }
            return microphone;
        });
    }

    @Test
    public void aSnipPastTheEndOfALateMicrophoneEndsAtItsLastSample() throws Exception {
        // At 44100 with a 2 s warm-up and 3 s of waiting only about one second is fed, so the
        // five-second snip reaches before the first sample.
        prefs().edit().putInt("quality", 44100).putInt("length1", 5).commit();
        microphone(2000, Long.MAX_VALUE);
        File folder = session("TALK");
        RecordActivity activity = listen(folder);
        pass(3000);
        snip(activity, R.id.lenght1_button, "LATE");
        opensTracks(stopKeepingSnips(activity), folder);
        File[] late = folder.listFiles((dir, name) -> name.contains("_LATE_"));
        short[] s = samples(late[0]);
        // The snip must hold exactly the fed samples, from sample 0, with nothing padded for the
        // time before the microphone started.
        assertEquals(fed, s.length);
        for (int i = 0; i < s.length; i++) {
            assertEquals((short) i, s[i]);
        }
    }

    @Test
    public void aFailingMicrophoneIsToldAndEndsListeningKeepingTheSnips() throws Exception {
        prefs().edit().putInt("quality", RATE).putInt("length1", 1).commit();
        // The microphone fails after 2 * 11025 samples, two seconds of feed.
        microphone(0, 2 * RATE);
        File folder = session("TALK");
        RecordActivity activity = listen(folder);
        pass(1000);
        long intro = snip(activity, R.id.lenght1_button, "INTRO");
        // The app shows the recording_failed toast once the microphone throws.
        waitFor(() -> activity.getString(R.string.recording_failed).equals(ShadowToast.getTextOfLatestToast()));
        // A failure still asks the keep question; No ends listening and keeps the snip taken
        // before it.
        tap(dialog(), R.id.dialogButtonNo);
        waitFor(activity::isFinishing);
        opensTracks(shadowOf(activity).getNextStartedActivity(), folder);
        track(folder, "INTRO", intro - RATE, intro, 0);
    }

    /** Opens a note, draws strokes (undoing the last one if asked), types the title and taps OK. */
    static void note(RecordActivity activity, String title, int strokes, boolean undo) {
        tap(activity.findViewById(R.id.note));
        View drawing = dialog().findViewById(R.id.drawview);
        for (int i = 0; i < strokes; i++) {
            // Stroke i records the points (i, 10), (i, 20) and (i, 30), so its saved array is [i,
            // 10, i, 20, i, 30].
            touch(drawing, DOWN, i, 10);
            touch(drawing, MOVE, i, 20);
            touch(drawing, UP, i, 30);
        }
        if (undo) {
            tap(dialog(), R.id.undo);
        }
        type(dialog(), R.id.title, title);
        tap(dialog(), R.id.dialogButtonOK);
    }

    @Test
    public void notesWhileListeningAreSavedWithTheirStrokes() throws Exception {
        File folder = session("TALK");
        RecordActivity activity = listen(folder);
        note(activity, "BOARD", 1, false);
        note(activity, "LIST", 3, true);
        // A note with no title and no strokes is not saved, hence two .ser files below.
        note(activity, "", 0, false);
        String[] notes = folder.list((dir, name) -> name.endsWith(".ser"));
        // Names start with a 13-digit time, so sorting orders by save time and, on a tie, BOARD
        // before LIST.
        Arrays.sort(notes);
        assertEquals(2, notes.length);
        assertTrue(notes[0].matches("\\d{13}_BOARD\\.ser") && notes[1].matches("\\d{13}_LIST\\.ser"));
        assertTrue(Long.parseLong(notes[0].substring(0, 13)) > t0);

        // The Intent sent by stopKeepingSnips builds the tracks screen, which lists one row per
        // saved note.
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, stopKeepingSnips(activity)).setup().get();
        assertEquals(2, play.dynamiclayout.getChildCount());
        for (int row = 0; row < 2; row++) {
            Button button = PlayActivityTest.row(play, row);
            tap(button);
            String first = "[0.0, 10.0, 0.0, 20.0, 0.0, 30.0]";
            // BOARD keeps its single stroke; LIST drew three, undid the third, and keeps strokes 0
            // and 1.
            String strokes = button.getText().toString().startsWith("BOARD\n") ? first : first + ", [1.0, 10.0, 1.0, 20.0, 1.0, 30.0]";
            assertEquals("[" + strokes + "]", PlayActivityListTest.strokes(dialog().findViewById(R.id.drawview)));
            dialog().dismiss();
        }
    }
}
