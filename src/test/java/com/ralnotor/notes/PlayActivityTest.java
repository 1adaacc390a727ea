/*
 * Tests of the tracks screen that concern tracks: listing, playback through the shadowed speaker,
 * renaming, deleting, exporting to wave and sharing. Helpers build a session folder of big-endian
 * ".pcm" tracks and ".ser" notes whose names carry the fields the screen parses. They then start
 * the screen with the same extras the app sends. Playback tests hold the played lock to freeze the
 * player thread inside a write, then compare every sample the speaker received with the expected
 * sequence.
 */
package com.ralnotor.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayActivityTest extends AppTestBase {

    /** A track file as the listening screen writes it, with samples 0, 1, 2 ... big-endian. */
    static File track(File folder, String name, int samples) throws IOException {
        // Two bytes per sample, so 1000 samples make a 2000-byte file; values past 32767 wrap in
        // the short cast.
        ByteBuffer bytes = ByteBuffer.allocate(samples * 2);
        for (int i = 0; i < samples; i++) {
            bytes.putShort((short) i);
        }
        File file = new File(folder, name + ".pcm");
        Files.write(file.toPath(), bytes.array());
        return file;
    }

    /** A note as the listening screen saves it: an empty drawing. */
    static File note(File folder, String name) {
        // The state of a new, untouched drawing view serializes as a note with no strokes.
        FileHelper.saveStateIntoFile(RuntimeEnvironment.getApplication(),
                new com.rm.freedrawview.FreeDrawView(RuntimeEnvironment.getApplication(), null).getCurrentViewStateAsSerializable(),
                null, name, folder.getPath());
        return new File(folder, name + ".ser");
    }

    /** Starts the tracks screen with the Intent the app sends. */
    static PlayActivity open(File folder) {
        // setup takes the activity through create, start and resume, so its list is built by the
        // time this returns.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class)
                .putExtra("path", folder.getPath()).putExtra("sessionName", folder.getName());
        return Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
    }

    static Button row(PlayActivity activity, int row) {
        // The first child of each row layout is the button that shows the title and opens the row.
        return (Button) ((LinearLayout) activity.dynamiclayout.getChildAt(row)).getChildAt(0);
    }

    @Test
    public void listsTracksAndNotesNewestFirst() throws Exception {
        File folder = session("TALK");
        track(folder, "1700000000000_45400_INTRO_11025", 1000);
        note(folder, "1700000100000_BOARD");
        // A file named after RecordActivity.mFileName must not become a row, so only two rows are
        // expected.
        new File(folder, RecordActivity.mFileName + "9.pcm").createNewFile();

        PlayActivity activity = open(folder);

        assertEquals(2, activity.dynamiclayout.getChildCount());
        assertTrue(row(activity, 0).getText().toString().startsWith("BOARD\n"));
        String track = row(activity, 1).getText().toString();
        // Duration and size come from the name and the file: 45400 ms shows as 45 seconds, and
        // 1000 samples (2000 bytes) as 2 kB.
        assertTrue(track, track.startsWith("INTRO\n") && track.contains(" - 45 seconds - 2 kB"));
    }

    /** Long-presses a row and picks an item of its popup menu. */
    static void menu(PlayActivity activity, int row, int item) {
        row(activity, row).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the item, as a tap on that entry would; idle then
        // runs what it posted.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    static List<String> names(File folder) {
        String[] names = folder.list();
        // Sorting makes the assertions independent of the file system's order; list returns null
        // if folder is not a directory.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    static int icon(Dialog player) {
        // Reads which drawable resource the play button's background was made from, so the play
        // and pause states can be told apart.
        return shadowOf(player.findViewById(R.id.play_button).getBackground()).getCreatedFromResId();
    }

    /** Waits until the player's task is at the speaker, which the test holds. */
    static void writing() {
        // A thread whose stack includes the shadow's write method is blocked there on the played
        // lock the test holds. So the player is caught in the middle of writing a chunk.
        waitFor(() -> Thread.getAllStackTraces().values().stream()
                .anyMatch(trace -> Arrays.toString(trace).contains("Speaker.native_write_short")));
    }

    static File wav(String title) {
        return new File(Environment.getExternalStorageDirectory(), "Lecture_Notes_Files/" + title + ".wav");
    }

    @Test
    public void playsPausesSeeksAndFiltersTheTrack() throws Exception {
        // The tests expect the player to write chunks of n samples, the minimum buffer size for
        // mono 16-bit at 11025 Hz.
        int n = AudioTrack.getMinBufferSize(11025, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // 44100 samples at 11025 Hz; the name's 4000 ms gives the title's 4 seconds.
        track(session("PLAY"), "1700000000000_4000_LECTURE_11025", 44100);
        PlayActivity activity = open(session("PLAY"));
        Dialog player;
        // Holding the lock keeps the player stuck in its first write, so the pause tap lands while
        // that chunk is in flight.
        synchronized (played) {
            tap(row(activity, 0));
            player = dialog();
            String title = ((Button) player.findViewById(R.id.title_button)).getText().toString();
            assertTrue(title, title.startsWith("LECTURE") && title.endsWith("4 " + activity.getString(R.string.seconds)));
            writing();
            tap(player, R.id.play_button);
        }
        // Once the lock is released, the blocked chunk goes through and playback stays paused, so
        // exactly n samples arrive.
        waitFor(() -> played.size() == n);
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        synchronized (played) {
            // This is the track in use while paused; resuming must release it and switch the icon
            // to pause.
            AudioTrack paused = activity.audioTrack;
            tap(player, R.id.play_button);
            assertEquals(AudioTrack.STATE_UNINITIALIZED, paused.getState());
            assertEquals(R.drawable.pause, icon(player));
            writing();
            // Noise reduction and a seek to 50 percent are set while the resumed player is again
            // held in a write.
            tap(player, R.id.noise_red_button);
            assertEquals(activity.getString(R.string.noise_reduction_on), ((Button) player.findViewById(R.id.noise_red_button)).getText());
            seekBar.setProgress(50);
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        }
        List<Short> want = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            want.add((short) i);
        }
        waitFor(() -> played.size() > n);
        int resumed = played.get(n);
        // The resumed chunk may start up to 12 samples before the paused position n, but not after
        // it.
        assertTrue("resumed at " + resumed, resumed <= n && resumed >= n - 12);
        for (int i = 0; i < n; i++) {
            want.add((short) (resumed + i));
        }
        short y = 0;
        // After the seek, playback goes on from sample 22050, half of 44100, in whole filtered
        // chunks of n while p + n stays within 44100.
        for (int p = 22050; p + n <= 44100; p += n) {
            for (int i = 0; i < n; i++) {
                // A one-pole filter: each output is coeff_den times the previous output plus
                // coeff_num times the input, cast to short. y starts at 0 and carries across
                // chunks.
                want.add(y = (short) (activity.coeff_den * y + activity.coeff_num * (short) (p + i)));
            }
        }
        // Also waiting for the play icon means playback has ended, so the exact comparison below
        // sees the full output.
        waitFor(() -> played.size() >= want.size() && icon(player) == R.drawable.play);
        assertEquals(want, played);
        // A second tap turns noise reduction off again.
        tap(player, R.id.noise_red_button);
        assertEquals(activity.getString(R.string.noise_reduction_off), ((Button) player.findViewById(R.id.noise_red_button)).getText());
    }

    @Test
    public void playsATrackOfWholeChunksToItsLastSample() throws Exception {
        int n = AudioTrack.getMinBufferSize(11025, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // A track of exactly three chunks must play every sample from 0 to 3n - 1.
        track(session("PLAY"), "1700000000000_1000_CHUNKS_11025", 3 * n);
        tap(row(open(session("PLAY")), 0));
        Dialog player = dialog();
        waitFor(() -> icon(player) == R.drawable.play);
        List<Short> want = new ArrayList<>();
        for (int i = 0; i < 3 * n; i++) {
            want.add((short) i);
        }
        assertEquals(want, played);
    }

    @Test
    public void renamesTitleKeepingTheOtherFields() throws Exception {
        File folder = session("RENAME");
        // The track name has rate 22050 and participants "1-2", and a newer note takes row 0.
        track(folder, "1700000000000_5000_OLD_22050_1-2", 100);
        note(folder, "1700000100000_BOARD");
        PlayActivity activity = open(folder);

        menu(activity, 1, R.id.actionRename);
        type(dialog(), R.id.track_name, "NEW");
        // Renaming swaps only the title field; a second rename that keeps the text leaves the name
        // unchanged.
        tap(dialog(), R.id.dialogButtonOK);
        menu(activity, 1, R.id.actionRename);
        tap(dialog(), R.id.dialogButtonOK);
        assertEquals(Arrays.asList("1700000000000_5000_NEW_22050_1-2.pcm", "1700000100000_BOARD.ser"), names(folder));

        tap(row(activity, 1));
        // The player dialog's rename button leads to the same name dialog. The note is renamed
        // through the menu and keeps its prefix.
        tap(dialog(), R.id.dialogButtonRename);
        type(dialog(), R.id.track_name, "LAST");
        tap(dialog(), R.id.dialogButtonOK);
        menu(activity, 0, R.id.actionRename);
        type(dialog(), R.id.track_name, "IDEA");
        tap(dialog(), R.id.dialogButtonOK);
        assertEquals(Arrays.asList("1700000000000_5000_LAST_22050_1-2.pcm", "1700000100000_IDEA.ser"), names(folder));
    }

    @Test
    public void deletesOneOrManyAfterAsking() throws Exception {
        File folder = session("DELETE");
        // The track timestamps end in 1 to 4 and the note's in 9, so the rows run note, T4, T3,
        // T2, T1.
        for (int i = 1; i <= 4; i++) {
            track(folder, "170000000000" + i + "_1000_T" + i + "_11025", 100);
        }
        note(folder, "1700000000009_NOTE");
        PlayActivity activity = open(folder);

        // Row 4 is T1: No keeps all five files and Yes deletes it. Row 3 is then T2, which is
        // deleted through its player.
        menu(activity, 4, R.id.actionDelete);
        tap(dialog(), R.id.dialogButtonNo);
        assertEquals(5, folder.list().length);
        menu(activity, 4, R.id.actionDelete);
        tap(dialog(), R.id.dialogButtonYes);
        tap(row(activity, 3));
        tap(dialog(), R.id.dialogButtonDelete);
        tap(dialog(), R.id.dialogButtonYes);
        assertEquals(Arrays.asList("1700000000003_1000_T3_11025.pcm", "1700000000004_1000_T4_11025.pcm", "1700000000009_NOTE.ser"), names(folder));

        // The back button and the system back each leave multi-delete mode without deleting, and
        // the system back does not finish the screen.
        menu(activity, 0, R.id.actionDeleteMulti);
        tap(row(activity, 1));
        tap(activity.findViewById(R.id.back_button));
        assertFalse(activity.edit_mode);
        menu(activity, 0, R.id.actionDeleteMulti);
        tap(row(activity, 1));
        activity.onBackPressed();
        assertFalse(activity.edit_mode || activity.isFinishing());
        assertEquals(3, folder.list().length);

        menu(activity, 0, R.id.actionDeleteMulti);
        tap(row(activity, 0));
        tap(row(activity, 2));
        // In multi-delete mode the session button asks to delete the selection. It counts the two
        // tapped rows: the note at row 0 and T3 at row 2.
        tap(activity.findViewById(R.id.session_button));
        assertEquals(activity.getString(R.string.delete) + " 2 ?", ((Button) dialog().findViewById(R.id.text_button)).getText().toString());
        tap(dialog(), R.id.dialogButtonYes);
        assertEquals(Arrays.asList("1700000000004_1000_T4_11025.pcm"), names(folder));
        assertFalse(activity.edit_mode);
    }

    @Test
    public void exportsAndSharesTheTrackAsWave() throws Exception {
        File folder = session("EXPORT");
        track(folder, "1700000000000_1000_TALK_8000", 3000);
        PlayActivity activity = open(folder);

        menu(activity, 0, R.id.actionExport);
        // The expected wave starts with a 44-byte little-endian RIFF header: size 36 + 6000, then
        // a 16-byte PCM format chunk. It declares one channel, 8000 Hz, a byte rate of 8000 × 2 =
        // 16000, block align 2 and 16 bits, and a data chunk of 6000 bytes.
        ByteBuffer want = ByteBuffer.allocate(44 + 6000).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes())
                .putInt(36 + 6000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(6000);
        // The samples follow in little-endian order, swapped from the big-endian track.
        for (int i = 0; i < 3000; i++) {
            want.putShort((short) i);
        }
        assertArrayEquals(want.array(), Files.readAllBytes(wav("TALK").toPath()));
        // The toast names the export folder.
        assertEquals(wav("TALK").getParent(), ShadowToast.getTextOfLatestToast());

        wav("TALK").delete();
        tap(row(activity, 0));
        // Sharing from the player exports the wave again and wraps a send intent carrying the
        // file's URI in a chooser.
        tap(dialog(), R.id.dialogButtonShare);
        assertEquals(44 + 6000, wav("TALK").length());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(wav("TALK")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void playerAndMenuActOnTheTrackBelowANewerNote() throws Exception {
        File folder = session("MIXED");
        File song = track(folder, "1700000000000_1000_SONG_11025", 100);
        File memo = note(folder, "1700000100000_MEMO");
        PlayActivity activity = open(folder);
        // With a newer note in row 0, the track sits in row 1. Deleting from its player removes
        // the track file and leaves the note.
        tap(row(activity, 1));
        tap(dialog(), R.id.dialogButtonDelete);
        tap(dialog(), R.id.dialogButtonYes);
        assertFalse(song.exists());
        assertTrue(memo.exists());

        folder = session("MIXED2");
        track(folder, "1700000000000_1000_TUNE_8000", 100);
        note(folder, "1700000100000_MEMO");
        // Exporting from row 1's menu writes the track's wave: 44 header bytes plus 100 samples of
        // 2 bytes each.
        menu(open(folder), 1, R.id.actionExport);
        assertEquals(44 + 200, wav("TUNE").length());
    }
}
