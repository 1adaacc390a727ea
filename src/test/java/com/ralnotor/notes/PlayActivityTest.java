package com.ralnotor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

public class PlayActivityTest extends AppTestBase {

    static File session(String name) {
        File folder = new File(filesDir(), name);
        folder.mkdirs();
        return folder;
    }

    /** A track file as the listening screen writes it, with samples 0, 1, 2 ... big-endian. */
    static File track(File folder, String name, int samples) throws IOException {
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
        FileHelper.saveStateIntoFile(RuntimeEnvironment.getApplication(),
                new com.rm.freedrawview.FreeDrawView(RuntimeEnvironment.getApplication(), null).getCurrentViewStateAsSerializable(),
                null, name, folder.getPath());
        return new File(folder, name + ".ser");
    }

    /** Starts the tracks screen with the Intent the app sends. */
    static PlayActivity open(File folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class)
                .putExtra("path", folder.getPath()).putExtra("sessionName", folder.getName());
        return Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
    }

    static Button row(PlayActivity activity, int row) {
        return (Button) ((LinearLayout) activity.dynamiclayout.getChildAt(row)).getChildAt(0);
    }

    @Test
    public void listsTracksAndNotesNewestFirst() throws Exception {
        File folder = session("TALK");
        track(folder, "1700000000000_45400_INTRO_11025", 1000);
        note(folder, "1700000100000_BOARD");
        new File(folder, RecordActivity.mFileName + "9.pcm").createNewFile();

        PlayActivity activity = open(folder);

        assertEquals(2, activity.dynamiclayout.getChildCount());
        assertTrue(row(activity, 0).getText().toString().startsWith("BOARD\n"));
        String track = row(activity, 1).getText().toString();
        assertTrue(track, track.startsWith("INTRO\n") && track.contains(" - 45 seconds - 2 kB"));
    }
}
