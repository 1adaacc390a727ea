package com.ralnotor.notes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the device's parts that a user plays through (a microphone that paces
 * itself, a speaker that keeps what it was given, a screen surface) and small steps of the user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestBase.Speaker.class, AppTestBase.Screen.class})
public abstract class AppTestBase {

    /** Every sample the app wrote to an AudioTrack, in order. */
    static final List<Short> played = new ArrayList<>();

    /** How many samples the microphone has given since the recording started. */
    static volatile long fed;

    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            synchronized (played) {
                for (int i = offset; i < offset + size; i++) {
                    played.add(data[i]);
                }
            }
            return size;
        }
    }

    /** A surface that is never valid, as before the window has one: the wave loop skips drawing. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface();
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Before
    public void feedMicrophone() {
        fed = 0;
        played.clear();
        // Sample n of the recording has the value (short) n, so a file shows which span it holds.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private final long start = SystemClock.elapsedRealtime();

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int n = Math.min(size, record.getSampleRate() / 50);
                for (int i = 0; i < n; i++) {
                    data[offset + i] = (short) (fed + i);
                }
                fed += n;
                long due = start + fed * 1000 / record.getSampleRate();
                while (SystemClock.elapsedRealtime() < due) {
                    SystemClock.sleep(2);
                }
                return n;
            }
        });
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, as the app's background work goes on. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            SystemClock.sleep(10);
        }
    }

    /** Lets real time pass while the main thread keeps running. */
    static void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            SystemClock.sleep(10);
        }
        idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void tap(View view) {
        view.performClick();
        idle();
    }

    static void tap(Dialog dialog, int id) {
        tap(dialog.findViewById(id));
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static short[] samples(File file) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.BIG_ENDIAN);
        short[] out = new short[bytes.remaining() / 2];
        bytes.asShortBuffer().get(out);
        return out;
    }

    static File[] files(File folder, String suffix) {
        return folder.listFiles((dir, name) -> name.endsWith(suffix));
    }
}
