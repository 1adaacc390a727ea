package com.ralnotor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class RecordActivityTest extends AppTestBase {

    static File session(String name) {
        File folder = new File(filesDir(), name);
        folder.mkdirs();
        return folder;
    }

    /** Starts the listening screen with the Intent that the sessions screen sends. */
    static RecordActivity listen(File folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class)
                .putExtra("path", folder.getPath()).putExtra("sessionName", folder.getName());
        return Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
    }

    /** Stop, No: only the snips are kept, and the tracks screen opens. */
    static Intent stopKeepingSnips(RecordActivity activity) {
        tap(activity.findViewById(R.id.stop_button));
        tap(dialog(), R.id.dialogButtonNo);
        waitFor(() -> activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listeningRecordsTheMicrophoneWhileTheNotificationShows() throws Exception {
        prefs().edit().putInt("quality", 11025).commit();
        File folder = session("TALK");
        RecordActivity activity = listen(folder);

        Dialog tutorial = dialog();
        assertTrue(tutorial.isShowing());
        assertEquals(0, ((ViewFlipper) tutorial.findViewById(R.id.viewFlipper1)).getDisplayedChild());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        waitFor(() -> fed > 11025);
        File recording = RecordActivity.recordingFile;
        assertTrue(recording.getName().startsWith(RecordActivity.mFileName));
        waitFor(() -> recording.length() > 8000);
        short[] samples = samples(recording);
        for (int i = 0; i < samples.length; i++) {
            assertEquals((short) i, samples[i]);
        }

        Intent tracks = stopKeepingSnips(activity);
        assertEquals(PlayActivity.class.getName(), tracks.getComponent().getClassName());
        assertFalse(recording.exists());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
