/*
 * Tests of the tracks screen that concern notes, participants, the header buttons and the rate
 * prompt, run against session folders built on disk. Notes are written with FileHelper from a real
 * drawing view, and their strokes are read back by reflection on the serialized state. Participant
 * data comes from a "_users_list.txt" file. Row visibility is compared as strings of ones and
 * zeros. Shared helpers come from AppTestBase and PlayActivityTest.
 */
package com.ralnotor.notes;

import static com.ralnotor.notes.PlayActivityTest.note;
import static com.ralnotor.notes.PlayActivityTest.open;
import static com.ralnotor.notes.PlayActivityTest.row;
import static com.ralnotor.notes.PlayActivityTest.track;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rm.freedrawview.FreeDrawSerializableState;
import com.rm.freedrawview.FreeDrawView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class PlayActivityListTest extends AppTestBase {

    /**
     * Coordinates come as x, y pairs: the first pair is a down event, middle pairs are moves and
     * the last pair is an up. For 10, 10, 50, 60, 90, 20 the loop sees i = 2 (4 < 6, move) and i =
     * 4 (6 < 6 is false, up). A single pair sends only the down.
     */
    static void stroke(View view, float... xy) {
        touch(view, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(view, i + 2 < xy.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, xy[i], xy[i + 1]);
        }
    }

    /** The strokes of a drawing view or of a saved note file. */
    @SuppressWarnings("unchecked")
    static String strokes(Object of) throws Exception {
        // Anything that is neither a drawing view nor a file leaves state null.
        Object state = of instanceof FreeDrawView ? ((FreeDrawView) of).getCurrentViewStateAsSerializable() : null;
        if (of instanceof File) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream((File) of))) {
                state = in.readObject();
            }
        }
        // The paths field is read by reflection with access forced on. Each entry is one stroke's
        // points as a flat x, y array, so one three-point stroke prints as [[10.0, 10.0, 50.0,
        // 60.0, 90.0, 20.0]].
        Field paths = FreeDrawSerializableState.class.getDeclaredField("paths");
        paths.setAccessible(true);
        return Arrays.deepToString(((List<float[]>) paths.get(state)).toArray());
    }

    static void users(File folder) throws Exception {
        // A count line is followed by one "id_NAME" entry per participant, each ending in a
        // carriage return. The ids 1 to 3 become the ids of the filter buttons.
        Files.write(new File(folder, "_users_list.txt").toPath(), "3\r1_ANNA\r2_MARCO\r3_LUCIA\r".getBytes());
    }

    /** The filter bar's first line: the notes toggle, then one button per participant. */
    static LinearLayout filterBar(PlayActivity activity) {
        return (LinearLayout) ((LinearLayout) ((LinearLayout) activity.findViewById(R.id.usersList)).getChildAt(0)).getChildAt(0);
    }

    /** "1" for each shown row, "0" for each hidden one, in list order. */
    static String shown(PlayActivity activity) {
        StringBuilder s = new StringBuilder();
        // For four rows with only the second and fourth visible, the result is "0101".
        for (int i = 0; i < activity.dynamiclayout.getChildCount(); i++) {
            s.append(activity.dynamiclayout.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0);
        }
        return s.toString();
    }

    @Test
    public void noteShowsItsDrawingSavesChangesAndSharesAPng() throws Exception {
        File folder = session("TALK");
        FreeDrawView pad = new FreeDrawView(RuntimeEnvironment.getApplication(), null);
        stroke(pad, 10, 10, 50, 60, 90, 20);
        // Saving a stroked pad gives a note whose title, after the underscore, is BOARD. Its bytes
        // are kept to prove that an unchanged note is not rewritten.
        FileHelper.saveStateIntoFile(RuntimeEnvironment.getApplication(), pad.getCurrentViewStateAsSerializable(), null, "1700000000000_BOARD", folder.getPath());
        File board = new File(folder, "1700000000000_BOARD.ser");
        byte[] saved = Files.readAllBytes(board.toPath());
        String drawn = "[[10.0, 10.0, 50.0, 60.0, 90.0, 20.0]]";
        PlayActivity activity = open(folder);

        tap(row(activity, 0));
        Dialog dialog = dialog();
        assertEquals("BOARD", ((EditText) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(drawn, strokes(dialog.findViewById(R.id.drawview)));
        // Cancelling without edits must leave the file byte for byte as saved and add no second
        // note.
        dialog.cancel();
        idle();
        assertArrayEquals(saved, Files.readAllBytes(board.toPath()));
        assertEquals(1, files(folder, ".ser").length);

        tap(row(activity, 0));
        // Changing only the title renames the file on cancel. The prefix stays, the old file goes
        // away, the strokes move over unchanged, and the row shows the new title first.
        type(dialog(), R.id.title, "LESSON");
        dialog().cancel();
        idle();
        File lesson = new File(folder, "1700000000000_LESSON.ser");
        assertFalse(board.exists());
        assertEquals(drawn, strokes(lesson));
        assertTrue(row(activity, 0).getText().toString().startsWith("LESSON\n"));

        tap(row(activity, 0));
        // A stroke added in the dialog is appended to the saved paths on dismiss, and the note
        // stays in a single file.
        stroke(dialog().findViewById(R.id.drawview), 5, 5, 20, 20);
        dialog().dismiss();
        idle();
        assertEquals("[[10.0, 10.0, 50.0, 60.0, 90.0, 20.0], [5.0, 5.0, 20.0, 20.0]]", strokes(lesson));
        assertEquals(1, files(folder, ".ser").length);

        tap(row(activity, 0));
        // Sharing writes a PNG into the activity's cache directory and starts a send intent
        // pointing at it; the first four bytes are the PNG signature.
        tap(dialog(), R.id.dialogButtonSHARE);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        File png = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(activity.getCacheDir(), png.getParentFile());
        byte[] bytes = Files.readAllBytes(png.toPath());
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(bytes, 4));
    }

    @Test
    public void aNoteFileThatHoldsNoDrawingOpensEmpty() throws Exception {
        File folder = session("TALK");
        // Plain text sits in place of a serialized state, yet the row still appears. Its dialog
        // shows the title taken from the file name, with an empty drawing.
        Files.write(new File(folder, "1700000000000_BROKEN.ser").toPath(), "no drawing".getBytes());
        tap(row(open(folder), 0));
        assertEquals("BROKEN", ((EditText) dialog().findViewById(R.id.title)).getText().toString());
        assertEquals("[]", strokes(dialog().findViewById(R.id.drawview)));
    }

    @Test
    public void participantsFilterShowsTheirTracksAndTheNotesToggleTheNotes() throws Exception {
        File folder = session("TALK");
        users(folder);
        // Each name ends with the ids of the participants in that track: a single id, or "1-2" for
        // both.
        track(folder, "1700000000000_1000_ANNAS_11025_1", 100);
        track(folder, "1700000001000_1000_MARCOS_11025_2", 100);
        track(folder, "1700000002000_1000_BOTH_11025_1-2", 100);
        note(folder, "1700000003000_BOARD");
        // Rows are ordered newest first: the note, then the shared track, the second participant's
        // track and the first participant's track.
        PlayActivity activity = open(folder);

        // The second child of each row holds its marks: one for the note and for each
        // single-participant track, and two for the shared track, giving 1, 2, 1, 1.
        int[] marks = new int[4];
        for (int i = 0; i < 4; i++) {
            marks[i] = ((ViewGroup) ((LinearLayout) activity.dynamiclayout.getChildAt(i)).getChildAt(1)).getChildCount();
        }
        assertArrayEquals(new int[] {1, 2, 1, 1}, marks);
        LinearLayout bar = filterBar(activity);
        View notes = bar.getChildAt(0);
        assertEquals("1111", shown(activity));

        // Button 1 shows only tracks that include participant 1, giving "0101". The notes toggle
        // then adds the note row ("1101") and a second tap removes it again.
        tap(bar.findViewById(1));
        assertEquals("0101", shown(activity));
        tap(notes);
        assertEquals("1101", shown(activity));
        tap(notes);
        assertEquals("0101", shown(activity));
        // Switching to participant 2 shows the shared track and the second participant's track,
        // "0110". With no participant selected, every row is back, "1111".
        tap(bar.findViewById(1));
        tap(bar.findViewById(2));
        assertEquals("0110", shown(activity));
        tap(bar.findViewById(2));
        assertEquals("1111", shown(activity));
        // The notes toggle alone, with no participant picked, shows only notes: "1000".
        tap(notes);
        assertEquals("1000", shown(activity));

        // This session has no users file and a track that names no participant. Both rows show,
        // and the notes toggle narrows the list to the note.
        File alone = session("ALONE");
        track(alone, "1700000000000_1000_SOLO_11025", 100);
        note(alone, "1700000001000_BOARD");
        activity = open(alone);
        assertEquals("11", shown(activity));
        tap(filterBar(activity).getChildAt(0));
        assertEquals("10", shown(activity));
    }

    @Test
    public void participantsButtonListsAndDeletesParticipants() throws Exception {
        File folder = session("TALK");
        users(folder);
        PlayActivity activity = open(folder);

        tap(activity.findViewById(R.id.users_button));
        ViewGroup list = dialog().findViewById(R.id.dynamicUsers);
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            // Positive heights show the rows were laid out, not just added.
            assertTrue(list.getChildAt(i).getHeight() > 0);
        }
        assertEquals("ANNA", ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(2)).getText().toString());
        assertEquals("MARCO", ((TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(2)).getText().toString());

        // A row's second child deletes its participant: that entry's line leaves the file while
        // the count line stays 3.
        tap(((ViewGroup) list.getChildAt(0)).getChildAt(1));
        assertEquals("3\r2_MARCO\r3_LUCIA\r", new String(Files.readAllBytes(new File(folder, "_users_list.txt").toPath())));
        tap(dialog(), R.id.dialogButtonOk);
        // After OK the bar holds the notes toggle and two buttons. The first remaining button
        // keeps id 2 and is labelled with the first letter of its name.
        LinearLayout bar = filterBar(activity);
        assertEquals(3, bar.getChildCount());
        assertEquals(2, bar.getChildAt(1).getId());
        assertEquals("M", ((Button) bar.getChildAt(1)).getText().toString());
    }

    @Test
    public void headerButtonsGoBackToListeningAndToSessions() {
        File folder = session("TALK");
        PlayActivity activity = open(folder);
        // Back returns to the listening screen with the same path and sessionName extras, and
        // finishes this screen.
        tap(activity.findViewById(R.id.back_button));
        Intent listen = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), listen.getComponent().getClassName());
        assertEquals(folder.getPath(), listen.getStringExtra("path"));
        assertEquals("TALK", listen.getStringExtra("sessionName"));
        assertTrue(activity.isFinishing());

        activity = open(folder);
        // The session button opens the sessions screen and also finishes this one.
        tap(activity.findViewById(R.id.session_button));
        assertEquals(SessionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    static boolean rateShown() {
        // Looking for the Yes button tells the rate prompt apart from any other dialog that may be
        // the latest.
        return dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.dialogButtonYes) != null;
    }

    @Test
    public void rateDialogOnTheFifthOpeningUntilRated() {
        File folder = session("TALK");
        // Openings are counted in the default preferences, which persist through the test, so the
        // fifth opening is the first to show the prompt.
        for (int i = 1; i <= 4; i++) {
            open(folder);
            assertFalse(rateShown());
        }
        open(folder);
        assertTrue(rateShown());
        tap(dialog(), R.id.dialogButtonNo);
        // No postpones the prompt to the tenth opening, stored as next_ask_for_rate = 10.
        assertEquals(10, prefs().getInt("next_ask_for_rate", 0));

        for (int i = 6; i <= 9; i++) {
            open(folder);
            assertFalse(rateShown());
        }
        PlayActivity activity = open(folder);
        assertTrue(rateShown());
        // Yes opens the package's details link with a view intent and sets rated, after which no
        // opening asks again.
        tap(dialog(), R.id.dialogButtonYes);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertTrue(prefs().getBoolean("rated", false));
        open(folder);
        assertFalse(rateShown());
    }
}
