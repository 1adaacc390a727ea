/*
 * Robolectric runs each test with shadows that stand in for the device: AudioTrack writes land in
 * the shared played list, each SurfaceView gets a valid holder with a bitmap canvas, and
 * AudioRecord reads come from a Microphone paced to real time. Before each test, feedMicrophone
 * clears played and fed and installs the microphone provider. The helpers drive the paused main
 * looper while app threads keep running in real time, so waitFor and pass move both clocks
 * together. A test that holds the played lock stalls the app's audio writes until it lets go.
 */
package com.ralnotor.notes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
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
import java.time.Duration;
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

    /** How many samples the microphone has given since the latest recording started. */
    static volatile long fed;

    // Only the short-array native write is replaced, so every sample the app writes as shorts ends
    // up in played.
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Appending under the played lock means a test holding that lock blocks the app's
            // writing thread right inside this method, where a stack-trace check can find it.
            synchronized (played) {
                for (int i = offset; i < offset + size; i++) {
                    played.add(data[i]);
                }
            }
            // Returning size reports every sample as written, so the app never sees a short write.
            return size;
        }
    }

    /** The wave's surface: valid, with a canvas to draw on, as once the window shows. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        /**
         * One holder per shadowed view, so repeated getHolder calls return the same object.
         */
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface();
            }

            @Override
            public Canvas lockCanvas() {
                // Each lock hands out a new 400 by 160 bitmap, so nothing drawn carries over
                // between frames.
                return new Canvas(Bitmap.createBitmap(400, 160, Bitmap.Config.ARGB_8888));
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** A microphone that gives sample n the value (short) n, as fast as real time goes. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        final AudioRecord record;
        final long start = System.currentTimeMillis();
        long count;

        Microphone(AudioRecord record) {
            this.record = record;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            // Gives at most 20 ms of audio per read: at 11025 Hz that is 11025 / 50 = 220 samples,
            // fewer if the caller asked for less.
            int n = Math.min(size, record.getSampleRate() / 50);
            for (int i = 0; i < n; i++) {
                // Values keep counting across reads and wrap in the short cast after 32767.
                data[offset + i] = (short) (count + i);
            }
            count += n;
            // Published before the pacing sleep, so other threads see how much was captured as
            // soon as the chunk is filled.
            fed = count;
            // The time by which count samples would really have been captured; 220 samples at
            // 11025 Hz give 220000 / 11025, truncated to 19 ms after start, and the loop sleeps
            // until then.
            long due = start + count * 1000 / record.getSampleRate();
            while (System.currentTimeMillis() < due) {
                sleep(2);
            }
            return n;
        }
    }

    // Kept static so a later source request for the same AudioRecord continues its count instead
    // of restarting.
    static Microphone microphone;

    @Before
    public void feedMicrophone() {
        // Both are static and would otherwise carry values over from the previous test.
        fed = 0;
        played.clear();
        // A new AudioRecord gets a fresh Microphone with start and count reset; the same record
        // asking again keeps its current one.
        ShadowAudioRecord.setSourceProvider(record -> {
            if (microphone == null || microphone.record != record) {
                microphone = new Microphone(record);
            }
            return microphone;
        });
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    // Runs every task already due on the main looper without moving its clock.
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Real time passes, and the main thread's clock with it. */
    static void tick() {
        // The real sleep lets app background threads progress. idleFor then moves the paused main
        // looper ahead by the same 10 ms, so its delayed posts come due in step.
        sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main thread until the condition holds, as the app's background work goes on. */
    static void waitFor(BooleanSupplier condition) {
        // Thirty seconds of real time, after which fail throws an AssertionError.
        long end = System.currentTimeMillis() + 30000;
        // Due work runs once first, so a condition already met after that costs no tick.
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            tick();
        }
    }

    // Keeps ticking for ms of real time, whatever happens meanwhile.
    static void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            tick();
        }
    }

    /** A session folder, as the sessions screen makes it. */
    static File session(String name) {
        // mkdirs does nothing for an existing folder, so two calls with one name return the same
        // folder.
        File folder = new File(filesDir(), name);
        folder.mkdirs();
        return folder;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void tap(View view) {
        view.performClick();
        // The click handler runs at once; idle then runs whatever it posted to the main looper.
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
        // Down time and event time are both now, with no meta state; the event goes through the
        // view's normal dispatch.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static short[] samples(File file) throws IOException {
        // Two bytes per sample, high byte first: 6 bytes give 3 samples, and an odd trailing byte
        // is dropped by the integer division.
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.BIG_ENDIAN);
        short[] out = new short[bytes.remaining() / 2];
        bytes.asShortBuffer().get(out);
        return out;
    }

    static File[] files(File folder, String suffix) {
        // listFiles returns null when folder is not a directory.
        return folder.listFiles((dir, name) -> name.endsWith(suffix));
    }
}
