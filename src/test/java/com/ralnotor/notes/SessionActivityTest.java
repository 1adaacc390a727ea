package com.ralnotor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class SessionActivityTest extends AppTestBase {

    /** Starts the sessions screen as the launcher does. */
    static SessionActivity open() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(SessionActivity.class, intent).setup().get();
    }

    static String row(SessionActivity activity, int row) {
        return ((Button) activity.dynamiclayout.getChildAt(row + 1)).getText().toString();
    }

    @Test
    public void firstStartCreatesAndListsTheDefaultSession() throws Exception {
        SessionActivity activity = open();

        File untitled = new File(filesDir(), activity.getString(R.string.untitled).toUpperCase());
        assertTrue(untitled.isDirectory());
        assertEquals(2, activity.dynamiclayout.getChildCount());
        Button row = (Button) activity.dynamiclayout.getChildAt(1);
        assertTrue(row.getText().toString().startsWith(untitled.getName() + "\n0 files - 0 kB"));
        assertEquals(activity.getColor(R.color.app_colorA1), row.getCurrentTextColor());
        assertEquals(((Button) activity.dynamiclayout.getChildAt(0)).getTypeface(), row.getTypeface());
        assertTrue(((TextView) activity.findViewById(R.id.start_listening_text)).getText().toString().contains(untitled.getName()));
    }

    @Test
    public void rowsCountFilesAndSizeAndDropLeftoverRecordings() throws Exception {
        prefs().edit().putBoolean("create_default_buttons", false).commit();
        File talk = new File(filesDir(), "TALK");
        talk.mkdirs();
        java.nio.file.Files.write(new File(talk, "1_2000_A_11025.pcm").toPath(), new byte[2048]);
        File leftover = new File(talk, RecordActivity.mFileName + "123.pcm");
        leftover.createNewFile();
        new File(filesDir(), "MEETING").mkdirs();

        SessionActivity activity = open();

        assertFalse(leftover.exists());
        assertEquals(3, activity.dynamiclayout.getChildCount());
        assertTrue(row(activity, 0).startsWith("MEETING\n0 files"));
        assertTrue(row(activity, 1).startsWith("TALK\n1 file - 2 kB"));
    }
}
