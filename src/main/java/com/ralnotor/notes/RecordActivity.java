/*
 * Runs a live microphone listening session. A background task writes every 16-bit mono sample to a
 * temporary PCM file and feeds a 100-bar peak history, which a 27 ms handler loop draws as a
 * scrolling waveform. The length buttons, or one to three taps on the black night screen, record a
 * clip end time and length in the parallel pin, pin_length and nameList arrays, and mark bar
 * ranges to highlight; the record button also copies samples into a second temporary file. When
 * the session ends, TrimAudio copies each marked byte range out of the full recording into its own
 * named file, then keeps or deletes the full file. The dont_animate flag stops the entry
 * animations from replaying when a dialog hands focus back.
 */
package com.ralnotor.notes;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.vending.billing.IInAppBillingService;
import com.rm.freedrawview.FreeDrawSerializableState;
import com.rm.freedrawview.FreeDrawView;
import com.rm.freedrawview.PathDrawnListener;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordActivity extends Activity {
    private int length1;
    private int length2;
    private int length3;
    private Button button1;
    private Button button2;
    private Button button3;
    private LinearLayout buttonList;
    private RelativeLayout buttonList2;
    private ImageButton buttonRec;
    private View mDecorView;
    private Button buttonNote;
    private Button buttonUsers;
    private Bundle ownedItems;
    public IInAppBillingService mService;
    public ServiceConnection mServiceConn;
    private TextView tv;
    private TextView timer;
    /**
     * Clip end times in ms since time_start, one per cut. pin_length holds the matching clip
     * lengths in ms and nameList the matching names, so TrimAudio reads all three with the same
     * index.
     */
    private long[] pin = new long[0];
    private long[] pin_length = new long[0];
    /**
     * Bar indices into wave where each clip's highlight starts and stops. The _temp arrays only
     * hold the grown copy while an entry is appended. The recording thread lowers every entry by
     * one each time the wave scrolls, so values go negative once a clip leaves the screen.
     */
    private int[] ind_start_temp = new int[0];
    private int[] ind_start = new int[0];
    private int[] ind_stop_temp = new int[0];
    private int[] ind_stop = new int[0];
    /**
     * Bar ranges for the record button's own recordings. A start index is appended when recording
     * is switched on and a stop index when it is switched off, so while it runs ind_start_std has
     * one more entry than ind_stop_std.
     */
    private int[] ind_start_std_temp = new int[0];
    private int[] ind_start_std = new int[0];
    private int[] ind_stop_std_temp = new int[0];
    private int[] ind_stop_std = new int[0];
    private long[] pin_temp;
    private ViewGroup.LayoutParams params;
    private ViewGroup.LayoutParams params2;
    /**
     * Whole session as raw 16-bit samples, two bytes each, high byte first as
     * DataOutputStream.writeShort writes them. TrimAudio cuts clips out of it and then renames it
     * or deletes it.
     */
    public static File recordingFile;
    private File recordingFileStd;
    public static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Sample rate in Hz, read from the "quality" preference. It sets the AudioRecord rate, the
     * bytes-per-second factor (rate times 2) in TrimAudio and the size estimate, and the last
     * field of every saved file name.
     */
    public static int frequency;
    public static int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
    public static boolean mono = true;
    public static String filePathString;
    private String sessionName;
    public static String mFileName = "SnipBackRawAudio";
    public static String mFileNameStd = "SnipBackRawAudioStd";
    boolean isRecording = false;
    RecordAudio recordTask;
    public ArrayList<String> nameList = new ArrayList<String>();
    private LayoutAnimationController controller;
    private File path;
    public static Date date_start;
    public Date data;
    private long time_start;
    private long time_stop;
    private long start_time_std;
    private long stop_time_std;
    private boolean first_time;
    private boolean first_time_night;
    private Dialog dialog;
    private Dialog dialogConfirm;
    private Dialog dialogThanks;
    private EditText input;
    private EditText inputText;
    private EditText inputTitle;
    private Button headerButton;
    private Button headerButtonEmpty;
    private ImageButton headerButtonInfo;
    private Button nightButton;
    private Button nightButtonEmpty;
    private ImageButton nightButtonInfo;
    public AudioRecord audioRecord;
    private ViewFlipper flip;
    private ViewFlipper flip_bullets;
    private Button closeButton;

    private Button instructionsButton;
    private Typeface font;
    private Typeface font_bold;
    public int max_value;
    private Button fakeStatusBar;
    private DataOutputStream dosStd;
    /**
     * Chunk size in bytes for copying a clip out of the full recording. The remainder below this
     * size goes through bufferShort.
     */
    public int maxSize = 50000;
    private boolean saveDrawing;
    /**
     * Set by the Yes button of the keep-entire dialog. It decides whether the full recording is
     * renamed into the session folder or deleted after the clips are cut, and whether closing the
     * naming popup starts conversion.
     */
    protected boolean keep_full_track = false;
    private int record_sessions_count;
    private RelativeLayout fullView;
    private Button stopButton;
    private boolean night_mode;
    public int start_point;
    public int end_point;
    private int time_text;
    public File newPath;
    private String sectionFileName;
    public static File sectionFile;
    public DataOutputStream dos;
    public RandomAccessFile raf;
    public byte[] buffer;
    public byte[] bufferBig;
    public byte[] bufferShort;
    public int bufferSize;
    public File pathFile;
    private String notetitle;
    public SimpleDateFormat inputFormat;
    private SimpleDateFormat inputFormatTimer;
    public String duration;
    public int giri;
    public float media;
    private long now;

    private int canvas_x;
    private int canvas_y;
    private float waveAnimation;
    private boolean stop_listening_pressed;
    /**
     * Clip end and start in ms since time_start, recomputed for each pin inside TrimAudio.
     */
    private long stop_value;
    private long seek_value;
    protected boolean nameSet;
    private String nameStd;
    /**
     * wave_time is the span in seconds that the 100 bars cover. wave_speed is how many pixels per
     * ms the bars drift left between two scroll steps of the recording thread.
     */
    private float wave_time;
    private float wave_speed;
    private float first_wave_point_time;
    /**
     * Peak history drawn as bars, oldest at index 0. The recording thread writes it and scrolls it
     * left; the draw loop only reads it.
     */
    private float[] wave;
    private float waveAnimationDecreaseRate;
    private int wave_time_desired;
    private int wave_points;
    private float bar_width;
    private float bar_width_perc;
    private float max_y;
    private float min_y;
    /**
     * wave_point is the newest filtered peak and wave_old the previous one. Each new scroll step
     * interpolates from the old value to the new one.
     */
    public float wave_point = 0.0f;
    public float wave_old = 0.0f;
    private float shift;
    /**
     * Elapsed ms since time_start. It is refreshed by every draw frame and shown by updateTimer.
     */
    private long time_from_beginning;
    /**
     * Duration in seconds of one minimum AudioRecord buffer at the current rate; wave_time is
     * rounded to a whole number of these.
     */
    private float buffer_time_unit;
    private boolean isRecordingStd = false;
    public static MySurfaceView surfaceView;
    private Canvas c;
    private Paint textPaint = new Paint();
    private Paint wavePaint = new Paint();
    private Paint waveHighlightPaint = new Paint();
    private Paint backgroundHighlightPaint = new Paint();
    private Paint screenPaint = new Paint();
    private Paint gridPaint = new Paint();
    private Paint gridPaint2 = new Paint();
    public Handler handler;
    private Runnable runnable;
    /**
     * Fraction of half the canvas height that a bar at max_y fills. The rest is left as margin
     * above and below.
     */
    private float canvas_y_drawable;
    private Point displaySize = new Point();
    /**
     * Canvas height as a fraction of its width.
     */
    private float canvas_ratio = 0.4f;
    private int width_max = 1000;
    protected boolean oook;
    public float intervalTime;
    public static boolean conversione_finita;
    private boolean exiting = false;
    public boolean back_pressed = false;
    public static boolean risposto_popup;
    /**
     * Coefficient pairs for the filter wave_point = b * peak + a * previous value. Each pair sums
     * to about one, so a steady peak comes out at its own level. The "no" pair passes the peak
     * through unchanged. The recording loop uses the 30 pair, which takes 0.7769 of the new peak
     * and 0.2231 of the old value.
     */
    public static float a_no;
    public static float b_no = 1;
    public static float a_1 = 0.9512f;
    public static float b_1 = 0.04877f;
    public static float a_3 = 0.8607f;
    public static float b_3 = 0.1393f;
    public static float a_5 = 0.7788f;
    public static float b_5 = 0.2212f;
    public static float a_10 = 0.6065f;
    public static float b_10 = 0.3935f;
    public static float a_30 = 0.2231f;
    public static float b_30 = 0.7769f;
    private boolean dont_animate = false;
    protected boolean night_tutorial = false;
    protected boolean day_tutorial = false;
    private float x_start;
    private float x_stop;
    private int wave_index_start;
    private int wave_index_stop;
    /**
     * Index in wave of the newest bar. The recording task starts it at the last slot, so cuts and
     * record marks are counted back from the right edge.
     */
    public int ind_wave_current;
    protected long time_down;
    protected int touch_counter = 0;
    protected Runnable touch_runnable;
    protected Runnable long_touch_runnable;
    protected boolean isDown;
    protected long time_up;
    /**
     * In night mode, a press held this long returns to day mode. Taps that each come within
     * DOUBLE_TOUCH_MAX_TIME of the previous one form a single cut.
     */
    protected long LONG_TOUCH_DURATION = 1000;
    protected long DOUBLE_TOUCH_MAX_TIME = 1000;
    /**
     * Delay between draw frames in ms, about 37 frames a second. It also scales how far the bars
     * shift on each frame.
     */
    protected long desired_loop_time = 27;
    protected boolean stop_registration;
    private int snipback_color;
    private int wave_color_light;
    private int wave_color_dark;
    private int snipback_color_dark;
    private FreeDrawView mDrawView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // colors
        snipback_color = ContextCompat.getColor(getApplicationContext(), R.color.app_colorA1);
        wave_color_light = ContextCompat.getColor(getApplicationContext(), R.color.app_colorW1);
        wave_color_dark = ContextCompat.getColor(getApplicationContext(), R.color.app_colorW2);
        snipback_color_dark = ContextCompat.getColor(getApplicationContext(), R.color.app_colorA2);

        // Clip lengths in seconds for the three buttons and the night tap counts, then the sample
        // rate. frequency must be read before setUpWave, which derives the wave span from the
        // minimum buffer at this rate.
        length1 = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("length1", SessionActivity.DEFAULT_LENGTH1);
        length2 = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("length2", SessionActivity.DEFAULT_LENGTH2);
        length3 = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("length3", SessionActivity.DEFAULT_LENGTH3);
        frequency = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("quality", SessionActivity.DEFAULT_QUALITY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler = new Handler();
        font_bold = Typeface.createFromAsset(getAssets(), "Comfortaa-Bold.ttf");
        font = Typeface.createFromAsset(getAssets(), "Comfortaa-Regular.ttf");
        // The touch runnables must exist before the fullView listener below can post them.
        setRunnables();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_down);
        slide_up = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_up);
        slide_up_up = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_up_up);

        buttonList = (LinearLayout) findViewById(R.id.button_list);

        // Get extra data included in the Intent (path, session name)
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            filePathString = extras.getString("path");
            sessionName = extras.getString("sessionName");
        }
        mDecorView = getWindow().getDecorView();
        // With these layout flags the content is drawn under the status bar, which is why
        // createFakeStatusBar adds a spacer of that height.
        mDecorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_rec);
        // Order matters here: defineCanvasSize fills canvas_x and canvas_y, and setUpWave derives
        // bar width, scroll speed and the highlight gradient from them.
        createFakeStatusBar();
        defineCanvasSize();
        setUpWave();
        button1 = (Button) findViewById(R.id.lenght1_button);
        button1.setTypeface(font);
        button2 = (Button) findViewById(R.id.lenght2_button);
        button2.setTypeface(font);
        button3 = (Button) findViewById(R.id.lenght3_button);
        button3.setTypeface(font);
        buttonRec = (ImageButton) findViewById(R.id.rec_button);
        buttonRec.setBackgroundResource(R.drawable.mic_off);
        buttonNote = (Button) findViewById(R.id.note);
        buttonNote.setBackgroundResource(R.drawable.note_button);
        buttonUsers = (Button) findViewById(R.id.users);
        buttonUsers.setBackgroundResource(R.drawable.users_button);
        timer = (TextView) findViewById(R.id.timer);
        timer.setTypeface(font);
        timer.setTextSize(35f);
        timer.setTextColor(wave_color_light);
        headerButton = (Button) findViewById(R.id.header_text);
        headerButtonEmpty = (Button) findViewById(R.id.header_empty);
        headerButtonInfo = (ImageButton) findViewById(R.id.header_info);
        headerButtonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                day_tutorial = true;
                showFlipper();
                // Log custom
                SessionActivity.logEventFirebase("require_std_tutorial");
            }
        });
        headerButton.setEnabled(false);
        headerButtonEmpty.setEnabled(false);
        stopButton = (Button) findViewById(R.id.stop_button);
        nightButton = (Button) findViewById(R.id.night_button);
        nightButtonInfo = (ImageButton) findViewById(R.id.night_info);
        nightButtonEmpty = (Button) findViewById(R.id.night_empty);

        nightButtonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                night_tutorial = true;
                showFlipper();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                editor.putBoolean("first_time_night", false);
                editor.commit();
                // Log custom
                SessionActivity.logEventFirebase("require_night_tutorial");
            }
        });

        fullView = (RelativeLayout) findViewById(R.id.fullView);
        // Night-mode gestures. A press schedules long_touch_runnable, which returns to day mode if
        // the finger is still down after LONG_TOUCH_DURATION. Each shorter tap raises
        // touch_counter, up to 3, and restarts a DOUBLE_TOUCH_MAX_TIME wait. Example: two quick
        // taps followed by a one-second pause cut a clip of length2. Returning false leaves the
        // event to other handlers.
        fullView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (night_mode && event.getAction() == MotionEvent.ACTION_DOWN) {
                    time_down = Calendar.getInstance().getTimeInMillis();
                    isDown = true;
                    // The long-press runnable is not removed on release; when it fires it checks
                    // isDown instead.
                    handler.postDelayed(long_touch_runnable, LONG_TOUCH_DURATION);
                }
                if (night_mode && event.getAction() == MotionEvent.ACTION_UP) {
                    isDown = false;
                    time_up = Calendar.getInstance().getTimeInMillis();
                    if (time_up - time_down < LONG_TOUCH_DURATION) {
                        if (touch_counter < 3) {
                            touch_counter ++;
                        }
                        // Removing the pending runnable before posting it again restarts the wait,
                        // so only the last tap of a burst triggers the cut.
                        handler.removeCallbacks(touch_runnable);
                        handler.postDelayed(touch_runnable, DOUBLE_TOUCH_MAX_TIME);
                    }
                }
                return false;
            }
        });
        setButtonText();
        // The temp files must exist before the recording task opens recordingFile. If they cannot
        // be created, createRecFile returns to SessionActivity and finishes this activity.
        createRecFile();
        startRecording();
        // Pins, the timer and the size estimate all measure from this moment, taken just after the
        // recording task is started.
        time_start = Calendar.getInstance().getTimeInMillis();
        date_start = Calendar.getInstance().getTime();
        // Formatting elapsed milliseconds in UTC shows a duration with no time-zone offset.
        inputFormatTimer = new SimpleDateFormat("HH:mm:ss");
        inputFormatTimer.setTimeZone(TimeZone.getTimeZone("UTC"));

        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float screen_width = displayMetrics.widthPixels;
        // Minimum horizontal drag for a tutorial swipe, one twentieth of the screen width: 54 px
        // on a 1080 px screen.
        MOVE_THRESH = (int)(screen_width/20f);

        showFlipper();
        setCharFilter();

        // Set buttons height
        params = buttonRec.getLayoutParams();
        // Square side for the round buttons, screen width / 4.8: 225 px on a 1080 px screen. The
        // note button gets the same size through its own params.
        int reference_height = (int) (screen_width / 4.8f);
        params.height = reference_height;
        params.width = params.height;
        buttonRec.setLayoutParams(params);
        button1.setLayoutParams(params);
        button2.setLayoutParams(params);
        button3.setLayoutParams(params);
        params2 = buttonNote.getLayoutParams();
        params2.height = reference_height;
        params2.width = params2.height;
        buttonNote.setLayoutParams(params2);



        // mService is set when the billing service connects and cleared on disconnect.
        // thanksDialog calls it inside a try block, so a null mService ends in the catch block and
        // the dialog just closes.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code thanksDialog passes to startIntentSenderForResult. On RESULT_OK
        // the purchase data must parse as JSON with a productId; if it does not, JSONException
        // leads to the failure toast. On success the ads flag is stored as off.
        if (requestCode == 1001) {
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    jo.getString("productId");
                    removeAds();
                    Toast.makeText(this,"Thank you! :)",Toast.LENGTH_LONG).show();
                    // Log custom
                    SessionActivity.logEventFirebase("buy_remove_ads");
                }
                catch (JSONException e) {
                    Toast.makeText(getApplicationContext(),"Purchase Failed",Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    // Log custom
                    SessionActivity.logEventFirebase("fail_remove_ads");
                }
            }
        }
    }

    /**
     * Stores ads=false in the default preferences and clears SessionActivity.show_ads, so openNote
     * goes straight to the note dialog from now on.
     */
    private void removeAds() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        editor.putBoolean("ads", false);
        editor.commit();
        SessionActivity.show_ads = false;
    }

    /**
     * Sizes a spacer to SessionActivity.titleBarHeight so the layout, drawn under the status bar,
     * does not put content beneath it.
     */
    private void createFakeStatusBar() {
        // Fake status bar
        fakeStatusBar = (Button) findViewById(R.id.status_bar_empty);
        params = fakeStatusBar.getLayoutParams();
        params.height = SessionActivity.titleBarHeight;
        fakeStatusBar.setLayoutParams(params);
    }

    /**
     * Fixes the surface buffer at display width by 0.4 of it, for example 1080 by 432 px. The same
     * size is kept in canvas_x and canvas_y for the drawing math. isItOk lets the draw loop run.
     */
    private void defineCanvasSize() {
        surfaceView = (MySurfaceView) findViewById(R.id.sv);
        MySurfaceView.isItOk = true;
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        surfaceView.getHolder().setFixedSize(displaySize.x, (int) (displaySize.x*canvas_ratio));
        canvas_x = displaySize.x;
        canvas_y = (int) (displaySize.x*canvas_ratio);
    }

    private void setUpWave() {
        wave_points = 100;
        wave_time_desired = 60; //s
        bar_width_perc = 0.5f;
        // Per-frame drop of the cut highlight animation: 1080 px gives 0.108, so the animation
        // ends after 10 frames, about 270 ms.
        waveAnimationDecreaseRate = (float) canvas_x/1000/10;
        // Minimum buffer size divided by the rate. Example: at 44100 Hz with a minimum buffer of
        // 3584, this gives about 0.0813.
        buffer_time_unit = (float) 1/frequency * AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
        // Rounds 60 s down to whole buffer units. With 0.0813 per unit that is 738 units, about
        // 59.98 s.
        wave_time = (float) (Math.floor(wave_time_desired/buffer_time_unit)*buffer_time_unit);
        // Each bar gets a slot of canvas_x / 100 px and fills half of it: 10.8 px slots and 5.4 px
        // bars at 1080 px.
        bar_width = ((float) canvas_x/ (float) wave_points) * bar_width_perc;
        // Pixels per ms needed to cross the canvas in wave_time, about 0.018 at 1080 px. It drives
        // the smooth leftward drift between scroll steps.
        wave_speed = ((float) canvas_x/ wave_time) / 1000;
        wave = new float[wave_points];
        // Floor for the vertical scale. Because max_y never goes below 1000, quiet input draws
        // short bars instead of being stretched to full height.
        min_y = 1000;
        canvas_y_drawable = 0.85f;
        shift = 0;

        // The handler is created again here, replacing the one from onCreate. All later posts,
        // including the touch runnables, go through this one.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if (MySurfaceView.isItOk && !night_mode) {
                    // The next frame is posted before drawing to keep the 27 ms rhythm. Once
                    // isItOk is false or night mode is on, the loop stops posting itself, and
                    // onResume or startAnimation must post it again.
                    handler.postDelayed(this, desired_loop_time);
                    // A canvas can only be locked on a valid surface. unlockCanvasAndPost puts the
                    // finished frame on screen.
                    if (surfaceView.holder.getSurface().isValid()) {
                        c = surfaceView.holder.lockCanvas();
                        drawStuffOnCanvas();
                        updateTimer();
                        surfaceView.holder.unlockCanvasAndPost(c);
                    }
                }
            }
        };

        wavePaint.setColor(wave_color_light);
        wavePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        //
        waveHighlightPaint.setColor(snipback_color);
        // Vertical gradient over the drawable band of the canvas, so highlighted bars shade from
        // the light to the dark accent color.
        waveHighlightPaint.setShader(new LinearGradient(0, canvas_y/2 - canvas_y/2*canvas_y_drawable, 0, canvas_y/2 + canvas_y/2*canvas_y_drawable, snipback_color, snipback_color_dark, Shader.TileMode.MIRROR));
        waveHighlightPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(wave_color_light);
        gridPaint.setStrokeWidth(1);
        gridPaint2.setColor(wave_color_light);
        gridPaint2.setStrokeWidth(3);
        backgroundHighlightPaint.setStrokeWidth(20);
        //
        textPaint.setTypeface(font);
        textPaint.setColor(wave_color_light);
        textPaint.setTextSize(canvas_y/20f);
        screenPaint.setColor(Color.WHITE);
        screenPaint.setAlpha(30);
    }

    /**
     * Shows elapsed time as HH:mm:ss. Example: 3,725,000 ms shows 01:02:05. The hour field
     * restarts after 24 hours.
     */
    private void updateTimer() {
        timer.setText(inputFormatTimer.format(time_from_beginning));
    }

    /**
     * Draws one frame: background, labeled grid, the bars scaled to the current peak, the recorded
     * highlight ranges and the animated tail of the newest cut. It runs on the UI thread while the
     * recording thread changes wave and the index arrays.
     */
    protected void drawStuffOnCanvas() {
        c.drawColor(Color.parseColor("#3e3e3e"));
        // max_y is the largest bar but never less than min_y, so every bar height is
        // wave[i]/max_y, at most 1.
        max_y = min_y;
        for (int i=0; i<wave.length; i++) {
            if (wave[i] > max_y) {
                max_y = wave[i];
            }
        }
        // Time labels count back from 60 at the left edge, one vertical line every 10 s. With a
        // 59.98 s span, lines fall about 180 px apart on a 1080 px canvas, labeled 50, 40, 30, 20
        // and 10.
        time_text = wave_time_desired;
        c.drawText(Integer.toString(time_text), 0 + canvas_x/100f, (float) canvas_y*31/32, textPaint);
        for (int i=1; i<wave_time/10; i++) {
            time_text = time_text - 10;
            c.drawLine((float) canvas_x / wave_time * 10 * i, 0, (float) canvas_x / wave_time * 10 * i, canvas_y, gridPaint);
            c.drawText(Integer.toString(time_text), (float) canvas_x / wave_time * 10 * i + canvas_x/100f, (float) canvas_y*31/32, textPaint);
        }
        for (int i=1; i<(float) canvas_y/8; i++) {
            c.drawLine(0, (float) canvas_y/8*i, canvas_x, (float) canvas_y/8*i, gridPaint);
        }
        c.drawLine(0, (float) canvas_y/2, canvas_x, (float) canvas_y/2, gridPaint2);
        // The bars drift left by desired_loop_time * wave_speed px each frame, about 0.49 px at
        // 1080 px. The recording thread sets shift back to 0 when it scrolls the array by one bar.
        shift = shift - ((float) desired_loop_time *wave_speed);
        for (int i=0; i<wave.length; i++) {
            // Bar i spans x from slot*i + bar_width/2 to slot*i + 1.5*bar_width, plus shift,
            // centered vertically. With a 432 px canvas, a bar equal to max_y runs from y 32.4 to
            // 399.6.
            c.drawRect(((float) canvas_x/ (float) wave_points) * i + bar_width/2 + shift,
                    canvas_y/2 - canvas_y/2*canvas_y_drawable*wave[i]/max_y,
                    ((float) canvas_x/ (float) wave_points) * i + bar_width*3/2 + shift,
                    canvas_y/2 + canvas_y/2*canvas_y_drawable*wave[i]/max_y, wavePaint);
        }
        // first_wave_point_time is the elapsed ms at the left edge of the wave, zero until the
        // first wave_time seconds have passed.
        time_from_beginning = Calendar.getInstance().getTimeInMillis() - time_start;
        first_wave_point_time = Math.max(0, time_from_beginning - wave_time*1000);
        // draw recognized std
        for (int i = 0; i < ind_stop_std.length; i++) {
            if (ind_stop_std[i] > 0) {
                for (int j = Math.max(ind_start_std[i], 0); j <= ind_stop_std[i]; j++) {
                    c.drawRect(((float) canvas_x / (float) wave_points) * j + bar_width / 2 + shift,
                            canvas_y / 2 - canvas_y / 2 * canvas_y_drawable * wave[j] / max_y,
                            ((float) canvas_x / (float) wave_points) * j + bar_width * 3 / 2 + shift,
                            canvas_y / 2 + canvas_y / 2 * canvas_y_drawable * wave[j] / max_y, waveHighlightPaint);
                }
            }
        }
        // The record button's current recording is shaded from its last start index up to the
        // newest bar, so it grows as the wave scrolls.
        if (isRecordingStd) {
            for (int i = Math.max(ind_start_std[ind_start_std.length - 1], 0); i <= ind_wave_current; i++) {
                c.drawRect(((float) canvas_x / (float) wave_points) * i + bar_width / 2 + shift,
                        canvas_y / 2 - canvas_y / 2 * canvas_y_drawable * wave[i] / max_y,
                        ((float) canvas_x / (float) wave_points) * i + bar_width * 3 / 2 + shift,
                        canvas_y / 2 + canvas_y / 2 * canvas_y_drawable * wave[i] / max_y, waveHighlightPaint);
            }
        }

        // draw recognized rec
        for (int i = 0; i < ind_start.length; i++) {
            // The newest cut is skipped here while its animation runs; the block below draws it
            // instead.
            if (ind_stop[i] > 0 && (i != ind_start.length-1 || waveAnimation <= 0)) {
                for (int j = Math.max(ind_start[i], 0); j <= ind_stop[i]; j++) {
                    c.drawRect(((float) canvas_x / (float) wave_points) * j + bar_width / 2 + shift,
                            canvas_y / 2 - canvas_y / 2 * canvas_y_drawable * wave[j] / max_y,
                            ((float) canvas_x / (float) wave_points) * j + bar_width * 3 / 2 + shift,
                            canvas_y / 2 + canvas_y / 2 * canvas_y_drawable * wave[j] / max_y, waveHighlightPaint);
                }
            }
            if (waveAnimation > 0 && i == ind_start.length-1) {
                // The newest cut's highlight grows backward from its stop index. Example: a 50-bar
                // clip with waveAnimation 0.5 starts 25 bars before ind_stop, and at waveAnimation
                // 1 only the stop bar is drawn.
                for (int j = (int) Math.max(ind_stop[i] - Math.min(wave_points, ind_stop[i] - ind_start[i]) * (1 - waveAnimation), 0); j <= ind_stop[i]; j++) {
                    c.drawRect(((float) canvas_x / (float) wave_points) * j + bar_width / 2 + shift,
                            canvas_y / 2 - canvas_y / 2 * canvas_y_drawable * wave[j] / max_y,
                            ((float) canvas_x / (float) wave_points) * j + bar_width * 3 / 2 + shift,
                            canvas_y / 2 + canvas_y / 2 * canvas_y_drawable * wave[j] / max_y, waveHighlightPaint);
                }
                waveAnimation = waveAnimation - waveAnimationDecreaseRate;
            }
        }

    }



    /**
     * Shows the swipe tutorial when the first_time or first_time_night flag for the current mode
     * is still set, or when an info button asked for it. Pages 0 to 3 are the day tutorial and 4
     * to 6 the night one. The dialog can only be closed once the last page of its set is reached,
     * and closing it clears the matching first-time flag.
     */
    private void showFlipper() {
        first_time = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("first_time", true);
        first_time_night = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("first_time_night", true);
        if (((!night_mode && first_time) || (night_mode && first_time_night)) || day_tutorial || night_tutorial) {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_tutorial);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // pick the tutorial matching the current mode
            if (!day_tutorial && !night_tutorial) {
                if (night_mode) {
                    night_tutorial = true;
                } else {
                    day_tutorial = true;
                }
            }
            instructionsButton = (Button) dialog.findViewById(R.id.instructions_button);
            Button text = (Button) dialog.findViewById(R.id.text_button);
            text.setText(R.string.tutorial);
            text.setTypeface(font);
            flip_bullets = (ViewFlipper) dialog.findViewById(R.id.viewFlipper2);
            flip = (ViewFlipper) dialog.findViewById(R.id.viewFlipper1);
            flip.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                            lastX = event.getX();
                            // swipe_ended limits each touch to one page turn until the next
                            // ACTION_DOWN.
                            swipe_ended = false;
                            return true;
                        case MotionEvent.ACTION_MOVE:

                            if (!swipe_ended) {
                                float currentX = event.getX();
                                if (lastX > currentX + MOVE_THRESH) {
                                    flip.setInAnimation(getApplicationContext(), R.anim.slide_in_left);
                                    flip.setOutAnimation(getApplicationContext(), R.anim.slide_out_left);
                                    // The forward limit is page 3 for day and 6 for night. Going
                                    // back stops at page 0 for day and at page 4 for night.
                                    if (day_tutorial && flip.getDisplayedChild() < 3
                                            || night_tutorial && flip.getDisplayedChild() < 6) {
                                        flip.showNext();
                                        flip_bullets.showNext();
                                        swipe_ended = true;
                                    }
                                }

                                if (lastX < currentX - MOVE_THRESH) {
                                    flip.setInAnimation(getApplicationContext(), R.anim.slide_in_right);
                                    flip.setOutAnimation(getApplicationContext(), R.anim.slide_out_right);
                                    if ((day_tutorial && flip.getDisplayedChild() > 0)
                                            || (night_tutorial && flip.getDisplayedChild() > 4)) {
                                        flip.showPrevious();
                                        flip_bullets.showPrevious();
                                        swipe_ended = true;
                                    }
                                }

                                if (flip.getDisplayedChild() == 0) {
                                    instructionsButton.setText(R.string.instr_0);
                                }
                                else if (flip.getDisplayedChild() == 1) {
                                    instructionsButton.setText(R.string.instr_1);
                                }
                                else if (flip.getDisplayedChild() == 2) {
                                    instructionsButton.setText(R.string.instr_2);
                                }
                                else if (flip.getDisplayedChild() == 3) {
                                    // Reaching the last page of either set makes the dialog
                                    // cancelable and shows the close button.
                                    instructionsButton.setText(R.string.instr_3);
                                    dialog.setCancelable(true);
                                    dialog.setCanceledOnTouchOutside(true);
                                    closeButton.setVisibility(View.VISIBLE);
                                }
                                else if (flip.getDisplayedChild() == 4) {
                                    instructionsButton.setText(R.string.instr_4);
                                }
                                else if (flip.getDisplayedChild() == 5) {
                                    instructionsButton.setText(R.string.instr_5);
                                }
                                else if (flip.getDisplayedChild() == 6) {
                                    instructionsButton.setText(R.string.instr_6);
                                    dialog.setCancelable(true);
                                    dialog.setCanceledOnTouchOutside(true);
                                    closeButton.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                    }
                    return false;
                }
            });
            // The swipe listener above uses closeButton. It is assigned here, before show(), so it
            // exists by the time any swipe can reach the last page.
            closeButton = (Button) dialog.findViewById(R.id.close_button);
            closeButton.setTypeface(font);
            closeButton.setText(getString(R.string.ok));
            closeButton.setVisibility(View.GONE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // first_time is cleared only for a day session, and first_time_night only when
                    // night mode or the night tutorial was involved.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                    if (first_time && !night_mode) {
                        editor.putBoolean("first_time", false);
                    }
                    if (first_time_night && (night_mode || night_tutorial)) {
                        editor.putBoolean("first_time_night", false);
                    }
                    editor.commit();
                    day_tutorial = false;
                    night_tutorial = false;
                    // dont_animate keeps the focus change that follows the dialog from re-running
                    // goNightMode or the entry animations.
                    if (night_mode) {
                        dont_animate = true;
                    }
                }
            });
            // Sets the starting page. In night mode, or for the night tutorial, the second check
            // overrides the first and starts at page 4.
            if (!night_mode || day_tutorial) {
                instructionsButton.setText(R.string.instr_0);
                flip.setDisplayedChild(0);
                flip_bullets.setDisplayedChild(0);
            }
            if (night_mode || night_tutorial) {
                instructionsButton.setText(R.string.instr_4);
                flip.setDisplayedChild(4);
                flip_bullets.setDisplayedChild(4);
            }
            instructionsButton.setTypeface(font);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.show();
        }
    }

    private int MOVE_THRESH;
    protected boolean swipe_ended;
    private float lastX;



    private void setRunnables() {
        touch_runnable = new Runnable() {
            @Override
            public void run() {
                // Cuts a clip chosen by the tap count (1, 2 or 3), then resets the counter for the
                // next burst.
                cutDelayed(touch_counter);
                touch_counter = 0;
            }
        };

        long_touch_runnable = new Runnable() {
            @Override
            public void run() {
                // Switches to day mode only if the finger has stayed down since the press that
                // scheduled this runnable.
                if (isDown) {
                    goDayMode();
                }
            }
        };
    }

    @Override
    public void onResume() {
        // Reloads the rate and resets the popup and conversion flags each time the activity comes
        // to the front. A night session always returns to day mode here.
        frequency = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("quality", SessionActivity.DEFAULT_QUALITY);
        risposto_popup = false;
        conversione_finita = false;
        if (night_mode) {
            goDayMode();
        }
        super.onResume();
        MySurfaceView.isItOk = true;
        // Removing the pending frame before posting keeps a single draw loop running, even if one
        // was already scheduled.
        handler.removeCallbacks(runnable);
            handler.post(runnable);
        // Log custom
        SessionActivity.logEventFirebase("start_listening");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On a focus gain that is not marked by dont_animate: in day mode the controls slide in
        // and the draw loop starts; in night mode the night layout is applied again.
        if (hasFocus && !night_mode && !dont_animate) {
            findViewById(R.id.stop_button).startAnimation(slide_up);
            findViewById(R.id.night_layout).startAnimation(slide_up_up);
            controller = AnimationUtils.loadLayoutAnimation(this, R.anim.list_layout_controller);
            buttonList = (LinearLayout) findViewById(R.id.button_list);
            buttonList.setLayoutAnimation(controller);
            buttonList.startLayoutAnimation();
            buttonList2 = (RelativeLayout) findViewById(R.id.button_list_2);
            buttonList2.setLayoutAnimation(controller);
            buttonList2.startLayoutAnimation();
            startAnimation();
        }
        else if (hasFocus && night_mode && !dont_animate) {
            goNightMode(getCurrentFocus());
        }
        // dont_animate covers only the one focus change that follows a dialog.
        if (dont_animate) {
            dont_animate = false;
        }
    }

    private void createRecFile() {
        try {
            // new File with a null string throws, so a missing "path" extra falls back to a folder
            // under SessionActivity.mainPathString.
            path = new File(filePathString);
        }
        catch (Exception e) {
            try {
                path = new File(SessionActivity.mainPathString, getString(R.string.untitled).toUpperCase());
            }
            catch (Exception ee) {
                path = new File(SessionActivity.mainPathString, "TRACKS");
            }
        }
        path.mkdirs();

        try {
            // createTempFile adds a generated part between the prefix and ".pcm", so every session
            // starts with fresh files in the session folder.
            recordingFile = File.createTempFile(mFileName,".pcm",path);
            recordingFileStd = File.createTempFile(mFileNameStd,".pcm",path);
        }
        catch(Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_create_rec_file), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(getApplicationContext(), SessionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }



    public void setButtonText() {
        if (length1 < 60) {
            // Lengths under 60 s are shown in seconds, others as rounded minutes. Example: 45
            // shows "45 seconds", 90 shows 2 minutes and 150 shows 3.
            button1.setText(length1+ "\n"+ str(R.string.seconds));
        }
        else {
            button1.setText(Math.round(length1 / 60f) + "\n" + str(R.string.minutes));
        }
        if (length2 < 60) {
            button2.setText(length2+ "\n"+ str(R.string.seconds));
        }
        else {
            button2.setText(Math.round(length2 / 60f) + "\n" + str(R.string.minutes));
        }
        if (length3 < 60) {
            button3.setText(length3+ "\n"+ str(R.string.seconds));
        }
        else {
            button3.setText(Math.round(length3 / 60f) + "\n" + str(R.string.minutes));
        }
        headerButton.setText(sessionName);
    }

    private void startRecording() {
        // The notification is shown first, then the AsyncTask starts reading from the microphone
        // on its own thread.
        iconOn();
        recordTask = new RecordAudio();
        recordTask.execute();
    }

    /**
     * Toggles the record button's own recording. Its samples are written next to the full
     * recording into recordingFileStd. On stop, the user is asked for a name and the file is
     * renamed into the session folder.
     */
    public void standardRec(View view) {
        if (isRecordingStd) {
            ind_stop_std_temp = Arrays.copyOf(ind_stop_std, ind_stop_std.length+1);
            ind_stop_std_temp[ind_stop_std_temp.length-1] = ind_wave_current;
            ind_stop_std = ind_stop_std_temp;
            stop_time_std = Calendar.getInstance().getTimeInMillis();
            buttonRec.setBackgroundResource(R.drawable.mic_off);
            // isRecordingStd is cleared before dosStd is closed, so the recording loop stops
            // writing to the stream before it closes.
            isRecordingStd = false;
            try {
                dosStd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            stopRecordingStd();
        }
        else {
            ind_start_std_temp = Arrays.copyOf(ind_start_std, ind_start_std.length+1);
            ind_start_std_temp[ind_start_std_temp.length-1] = ind_wave_current;
            ind_start_std = ind_start_std_temp;
            start_time_std = Calendar.getInstance().getTimeInMillis();
            try {
                // The stream is opened before isRecordingStd is set, so the recording loop never
                // sees the flag set without an open stream. FileOutputStream starts the file over
                // if it already exists.
                dosStd = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(recordingFileStd)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            buttonRec.setBackgroundResource(R.drawable.mic_on);
            isRecordingStd = true;
        }
    }
    private int estimated_size_b;
    private long BIG_FILE_SIZE = 1024*1024*100;
    private Animation slide_up_up;
    private NotificationManager notificationManager;

    /**
     * Asks whether to keep the whole recording, then ends the session. Yes asks for a name for the
     * full track, and closing that popup starts conversion; No converts at once and the full file
     * is deleted. Recordings estimated at 100 MiB or more show their size in the question.
     */
    private void askForKeepEntire() {
        dialogConfirm = new Dialog(this);
        dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogConfirm.setContentView(R.layout.custom_confirm);
        Button text = (Button) dialogConfirm.findViewById(R.id.text_button);
        text.setTypeface(font);
        // Estimated bytes = seconds * rate * 2. Example: 20 minutes at 44100 Hz gives 105,840,000
        // bytes, above the 104,857,600-byte limit, so the text shows "100.9 MB".
        estimated_size_b = (int) ((float) (Calendar.getInstance().getTimeInMillis() - time_start)/1000 * (float) frequency * (float) 2);
        if (estimated_size_b < BIG_FILE_SIZE) {
            text.setText(R.string.keep_rec);
        }
        else {
            text.setText(str(R.string.keep_rec_big) + " (" + readableFileSize(estimated_size_b) + ")");
        }
        text.setEnabled(false);
        Button yes = (Button) dialogConfirm.findViewById(R.id.dialogButtonYes);
        yes.setTypeface(font);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keep_full_track = true;
                dialogConfirm.dismiss();
                // The full track goes through the same naming popup as a clip. Its name is
                // appended last to nameList, where TrimAudio.onPostExecute reads it.
                displayPopup((int) ((Calendar.getInstance().getTimeInMillis() - time_start)/1000));
                dont_animate = true;
            }
        });
        Button no = (Button) dialogConfirm.findViewById(R.id.dialogButtonNo);
        no.setTypeface(font);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keep_full_track = false;
                dialogConfirm.dismiss();
                dont_animate = true;
                convertTracks();
            }
        });

        dialogConfirm.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialogConfirm.show();
    }

    /**
     * Opens PlayActivity for the same session folder and name, clearing the activities above it,
     * and finishes this one.
     */
    public void goToTracks() {
        SessionActivity.goForADS();
        Intent intent = new Intent(getApplicationContext(), PlayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("path", filePathString);
        intent.putExtra("sessionName", sessionName);

        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // In night mode, Back only returns to day mode. Otherwise it marks the exit so onDestroy
        // does not convert a second time, then asks about the full recording.
        if (night_mode) {
            goDayMode();
        }
        else {
            back_pressed = true;
            askForKeepEntire();
        }
    }

    /**
     * A stop confirmation whose Yes button converts the clips without the full track and closes at
     * once.
     */
    private void askForBack() {
        dialogConfirm = new Dialog(this);
        dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogConfirm.setContentView(R.layout.custom_confirm);
        Button text = (Button) dialogConfirm.findViewById(R.id.text_button);
        text.setTypeface(font);
        text.setText(R.string.stop_rec);
        text.setEnabled(false);
        Button yes = (Button) dialogConfirm.findViewById(R.id.dialogButtonYes);
        yes.setTypeface(font);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keep_full_track = false;
                exiting = true;
                convertTracks();
                dialogConfirm.dismiss();
                back_pressed = true;
                closeActivity();

            }
        });
        Button no = (Button) dialogConfirm.findViewById(R.id.dialogButtonNo);
        no.setTypeface(font);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogConfirm.dismiss();
                dont_animate = true;
            }
        });

        dialogConfirm.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialogConfirm.show();
    }

    protected void closeActivity() {
        iconOff();
        // Clearing isRecording ends the recording loop; that task's onPostExecute then stops and
        // releases the AudioRecord.
        isRecording = false;
        try {
            dos.close();
        }
        catch(Exception e) {
        }

        SessionActivity.goForADS();
        finish();
    }

    /**
     * Marks a clip of val seconds that ends now. Example: val 30, pressed 90,000 ms into the
     * session with intervalTime 0.6 s, stores pin 90,000 and length 30,000, and highlights bars 49
     * to 99 (99 minus floor(50.02)). The name is added later by displayPopup.
     */
    public void cut(int val) {
        pin_temp = Arrays.copyOf(pin, pin.length+1);
        pin_temp[pin_temp.length-1] = Calendar.getInstance().getTimeInMillis() - time_start;
        pin = pin_temp;
        pin_temp = Arrays.copyOf(pin_length, pin_length.length+1);
        pin_temp[pin_temp.length-1] = val * 1000;
        pin_length = pin_temp;
        ind_start_temp = Arrays.copyOf(ind_start, ind_start.length + 1);
        ind_start_temp[ind_start_temp.length - 1] = ind_wave_current - (int) Math.floor(val/intervalTime);
        ind_start = ind_start_temp;
        ind_stop_temp = Arrays.copyOf(ind_stop, ind_stop.length + 1);
        ind_stop_temp[ind_stop_temp.length - 1] = ind_wave_current;
        ind_stop = ind_stop_temp;
        // Starts the highlight animation that drawStuffOnCanvas plays down to zero.
        waveAnimation = 1;
    }

    /**
     * Night-mode cut, made after the tap burst has settled. The clip is dated
     * DOUBLE_TOUCH_MAX_TIME earlier, at the last tap rather than when the wait ended. Example: two
     * taps with length2 = 10 and intervalTime 0.6 s give stop index 99 - 1 = 98 and start index 98
     * - 16 = 82.
     */
    public void cutDelayed(int val) {
        int val_length = 0;
        if (val == 1) {
            val_length = length1;
        }
        if (val == 2) {
            val_length = length2;
        }
        if (val == 3) {
            val_length = length3;
        }
        pin_temp = Arrays.copyOf(pin, pin.length+1);
        pin_temp[pin_temp.length-1] = Calendar.getInstance().getTimeInMillis() - time_start - DOUBLE_TOUCH_MAX_TIME;
        pin = pin_temp;
        pin_temp = Arrays.copyOf(pin_length, pin_length.length+1);
        pin_temp[pin_temp.length-1] = val_length * 1000;
        pin_length = pin_temp;
        ind_start_temp = Arrays.copyOf(ind_start, ind_start.length + 1);
        ind_start_temp[ind_start_temp.length - 1] = ind_wave_current - (int) Math.floor(DOUBLE_TOUCH_MAX_TIME/1000f/intervalTime) - (int) Math.floor(val_length/intervalTime);
        ind_start = ind_start_temp;
        ind_stop_temp = Arrays.copyOf(ind_stop, ind_stop.length + 1);
        ind_stop_temp[ind_stop_temp.length - 1] = ind_wave_current - (int) Math.floor(DOUBLE_TOUCH_MAX_TIME/1000f/intervalTime);
        ind_stop = ind_stop_temp;
        // No popup is shown in night mode, so the name is added right away to keep nameList
        // aligned with pin.
        nameList.add(str(R.string.night_mode));
    }

    /**
     * Delay in ms between marking a cut and opening its naming popup.
     */
    private long popUpDelay = 500;

    public void cutLenght1(View view) {
        cut(length1);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                displayPopup(length1);
            }
        }, popUpDelay);
    }



    public void cutLenght2(View view) {
        cut(length2);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                displayPopup(length2);
            }
        }, popUpDelay);
    }

    public void cutLenght3(View view) {
        cut(length3);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                displayPopup(length3);
            }
        }, popUpDelay);
    }

    /**
     * Records the stop time and marks the stop so onDestroy does not convert again and TrimAudio
     * ends by opening the track list.
     */
    public void stopListening(View view) {
        time_stop = Calendar.getInstance().getTimeInMillis();
        stop_listening_pressed = true;
        askForKeepEntire();
    }

    private void convertTracks() {
        // Clearing isRecording ends the recording loop; TrimAudio then cuts the clips from
        // recordingFile on a background thread.
        isRecording = false;
        time_stop = Calendar.getInstance().getTimeInMillis();
        iconOff();
        trimTask = new TrimAudio();
        trimTask.execute();
    }

    @Override
    public void onDestroy() {
        // An unplanned destroy, without Back or Stop, still cuts the marked clips but never keeps
        // the full recording.
        keep_full_track = false;
        if (!back_pressed && !stop_listening_pressed) {
            convertTracks();
        }
        super.onDestroy();
        // Log custom
        SessionActivity.logEventFirebase("stop_listening");
    }


    public void openNote(View view) {
        // While ads are on, the note button offers the purchase dialog instead of the note editor.
        if (SessionActivity.show_ads) {
            thanksDialog();
        }
        else {
            insertNewNote();
        }

    }

    private void thanksDialog() {
        dialogThanks = new Dialog(this);
        dialogThanks.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogThanks.setContentView(R.layout.custom_thanks);
        TextView textt = (TextView) dialogThanks.findViewById(R.id.myTextView);
        textt.setText(R.string.thanks);
        textt.setTypeface(font);
        Button yes = (Button) dialogThanks.findViewById(R.id.dialogButtonYes);
        yes.setTypeface(font);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Requests a buy intent for the no-ads item from billing API version 3. The
                    // result comes back to onActivityResult under request code 1001.
                    Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),SessionActivity.noAdsSKU, "inapp", SessionActivity.devPayload);
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));
                    // Log custom
                    SessionActivity.logEventFirebase("click_remove_ads");
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                dialogThanks.dismiss();
            }
        });
        Button no = (Button) dialogThanks.findViewById(R.id.dialogButtonNo);
        no.setTypeface(font);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dont_animate = true;
                dialogThanks.dismiss();
            }
        });
        dialogThanks.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialogThanks.show();
    }

    private InputFilter inputFilter;


    /**
     * Opens a hand-drawing note dialog. A note is saved on dismissal only if a stroke was started,
     * named with the current ms and the title, or the untitled string when the title is empty.
     */
    public void insertNewNote() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_insert_note);
        saveDrawing = false;
        Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        okButton.setTypeface(font);
        Button share_button = (Button) dialog.findViewById(R.id.dialogButtonSHARE);
        share_button.setTypeface(font);
        share_button.setVisibility(View.GONE);
        inputTitle = (EditText) dialog.findViewById(R.id.title);
        // Titles are upper-cased and stripped to letters, digits and spaces, which keeps '_' and
        // '/' out of names later joined with '_' into file names.
        inputTitle.setFilters(new InputFilter[] {new InputFilter.AllCaps(), inputFilter});
        inputTitle.setTypeface(font);
        mDrawView = (FreeDrawView) dialog.findViewById(R.id.drawview);
        mDrawView.setOnPathDrawnListener(new PathDrawnListener() {

            @Override
            public void onPathStart() {
                saveDrawing = true;
            }

            @Override
            public void onNewPathDrawn() {

            }
        });
        ImageButton undo = (ImageButton) dialog.findViewById(R.id.undo);
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawView.undoLast();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dont_animate = true;
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (saveDrawing) {
                    if (inputTitle.getText().toString().isEmpty()) {
                        notetitle = getString(R.string.untitled);
                    } else {
                        notetitle = inputTitle.getText().toString();
                    }
                    // The file name is "<current ms>_<TITLE>"; the current ms keeps two notes with
                    // the same title apart.
                    String name = Long.toString(Calendar.getInstance().getTimeInMillis()) + '_' + notetitle;
                    saveNote(mDrawView.getCurrentViewStateAsSerializable(), name, filePathString);
                }
                dont_animate = true;
            }
        });

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();

    }

    /**
     * Hands the drawing state to FileHelper under the given name, in the session folder.
     */
    private void saveNote(FreeDrawSerializableState state, String title, String filePathString) {
        FileHelper.saveStateIntoFile(this, state, null, title, filePathString);
    }

    /**
     * Writes the string's bytes in the platform default charset, replacing any existing content.
     * If the file cannot be opened it returns without writing, and the stream is closed even when
     * the write fails.
     */
    public void writeText(File file, String text) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        try {
            try {
                fos.write(text.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Recording loop run on a background thread. Each pass reads one buffer, keeps the highest
     * sample seen since the last bar, adds filtered bars to wave for each elapsed interval, and
     * writes the samples to the full file and, while the record button is on, to the second file.
     */
    private class RecordAudio extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            isRecording=true;
            try {
                dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(recordingFile)));
                int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
                int chunk = frequency;
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, bufferSize);
                short[] buffer = new short[bufferSize];
                audioRecord.startRecording();
                ind_wave_current = wave_points-1;
                // Seconds per bar: about 59.98 / 100 = 0.6 s.
                intervalTime = wave_time/wave_points;
                long time_old = Calendar.getInstance().getTimeInMillis();
                float wave_point_old = 0;
                float time_count = 0;
                float time_hold = 0;
                int write_count = 0;

                while(isRecording) {
                    int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
                    // Get maximum
                    max_value = 0;
                    for (int i1 = 0; i1 < bufferSize; i1++) {
                        if (buffer[i1] > max_value) {
                            max_value = buffer[i1];
                        }
                    }
                    // The peak is held across reads until a bar is produced, then reset to zero.
                    if (max_value > wave_point_old) {
                        wave_point_old = max_value;
                    }
                    long time_new = Calendar.getInstance().getTimeInMillis();
                    time_count = time_count + (float) (time_new - time_old)/1000;

                    // A bar is due once a full interval has passed since the last one. time_hold
                    // is the time_count at which the previous bar was added.
                    if (time_count >= intervalTime + time_hold) {
                        // smooth the peak with a first-order filter
                        wave_point = b_30 * wave_point_old + a_30 * wave_old;
                        // Number of whole intervals since the last bar. Example: time_hold 3.0 and
                        // time_count 4.3 with 0.6 s intervals give 2 steps.
                        int time_diff = (int) Math.floor((time_count - time_hold)/intervalTime);
                        // shift indexes
                        for (int k = 0; k < time_diff; k++) {
                            if (ind_wave_current < wave_points-1) {
                                ind_wave_current = ind_wave_current + 1;
                            }
                            else {
                                // Scrolls the history left by one bar and moves every clip and
                                // record mark with it, so highlights stay on the audio they
                                // marked.
                                System.arraycopy(wave, 1, wave, 0, wave_points - 1);
                                for (int j = 0; j < Math.min(ind_start.length, ind_stop.length); j++) {
                                    ind_stop[j] = ind_stop[j] - 1;
                                    ind_start[j] = ind_start[j] - 1;
                                }
                                for (int j = 0; j < ind_start_std.length; j++) {
                                    ind_start_std[j] = ind_start_std[j] - 1;
                                }
                                for (int j = 0; j < ind_stop_std.length; j++) {
                                    ind_stop_std[j] = ind_stop_std[j] - 1;
                                }
                            }
                            // Fills the steps linearly from the old value to the new one. Example:
                            // 100 to 300 over 2 steps writes 200, then 300.
                            wave[ind_wave_current] = wave_old + (k+1f)/time_diff * (wave_point - wave_old);
                        }
                        wave_old = wave_point;
                        // The draw loop's drift is cancelled once the array itself has moved.
                        shift = 0;
                        time_hold = time_count;
                        wave_point_old = 0;
                    }

                    // Only the samples actually read are written. Each short becomes two bytes,
                    // which is why TrimAudio converts time to bytes as rate * 2.
                    for (int j = 0; j < bufferReadResult; j++) {
                        dos.writeShort(buffer[j]);
                        if (isRecordingStd) {
                            dosStd.writeShort(buffer[j]);
                        }
                    }
                    publishProgress(write_count);
                    write_count = write_count + 1;
                    time_old = time_new;
                }
                dos.close();
            }
            catch (Throwable t) {
                Log.e("AudioRecord","Recording Failed");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the loop ends, stopping and releasing the microphone and
            // removing the notification.
            closeAudioFiles();
            // The loop ends with isRecording still set only when recording failed: the user is
            // told, and listening ends as Stop ends it.
            if (isRecording && !back_pressed && !stop_listening_pressed) {
                Toast.makeText(getApplicationContext(), getString(R.string.recording_failed), Toast.LENGTH_LONG).show();
                stopListening(null);
            }
        }
        protected void OnCancelled() {
            closeAudioFiles();
        }
    }

    /**
     * Stops and releases the AudioRecord; any exception is caught and printed. The listening
     * notification is removed in every case.
     */
    public void closeAudioFiles() {
        try {
            audioRecord.stop();
            audioRecord.release();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        iconOff();
    }

    private TrimAudio trimTask;
    private Animation slide_up;



    /**
     * Asks for a name for the record button's recording just finished, stating its length. OK and
     * closing the dialog both end in renameFile; the dismiss path takes whatever text is in the
     * box.
     */
    public void stopRecordingStd() {
        nameSet = false;
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_insert_text);
        Button text = (Button) dialog.findViewById(R.id.text_button);
        text.setTypeface(font);
        // Duration in whole seconds, shown as minutes from 60 up. Example: 125,000 ms gives 125 s,
        // shown as 2 minutes.
        int duration = (int) ((stop_time_std - start_time_std)/1000);
        if (duration < 60) {
            text.setText(str(R.string.you_saved_the_last) + " " + duration + " " + str(R.string.seconds) + "\n" + str(R.string.insert_title));
        }
        else {
            text.setText(str(R.string.you_saved_the_last) + " " + Math.round(duration/60f) + " " + str(R.string.minutes) + "\n" + str(R.string.insert_title));
        }
        Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        okButton.setTypeface(font);
        input = (EditText) dialog.findViewById(R.id.track_name);
        input.setFilters(new InputFilter[]{new InputFilter.AllCaps(), inputFilter});
        input.setTypeface(font);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (input.getText().toString().isEmpty()) {
                    nameStd = str(R.string.untitled);
                }
                else {
                    nameStd = input.getText().toString();
                }
                nameSet = true;
                dialog.dismiss();
                dont_animate = true;
                renameFile();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!nameSet) {
                    if (input.getText().toString().isEmpty()) {
                        nameStd = str(R.string.untitled);
                    } else {
                        nameStd = input.getText().toString();
                    }
                }
                dont_animate = true;
                renameFile();
            }
        });
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    private void renameFile() {
        // The file name is "<stop ms>_<length ms>_<NAME>_<rate>.pcm". Example: a 125 s recording
        // named INTRO at 44100 Hz ends in _125000_INTRO_44100.pcm.
        sectionFileName = Long.toString(stop_time_std) + "_" + Long.toString((stop_time_std - start_time_std)) + "_" + nameStd + "_" + Integer.toString(frequency);
        newPath = new File(filePathString, sectionFileName + ".pcm");
        // The File object keeps its temporary path, so the next recording with the record button
        // writes a fresh file at that path.
        recordingFileStd.renameTo(newPath);
    }

    public String str(int n) {
        return getResources().getString(n);
    }

    /**
     * Asks for a name for a clip of val seconds and appends it to nameList, where its index
     * matches the clip's pin. OK adds the typed name; a dismissal without OK adds the current text
     * or the untitled string.
     */
    public void displayPopup(int val) {
        nameSet = false;
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_insert_text);
        Button text = (Button) dialog.findViewById(R.id.text_button);
        text.setTypeface(font);
        if (val < 60) {
            text.setText(str(R.string.you_saved_the_last) + " " + val + " " + str(R.string.seconds) + "\n" + str(R.string.insert_title));
        }
        else {
            text.setText(str(R.string.you_saved_the_last) + " " + Math.round(val/60f) + " " + str(R.string.minutes) + "\n" + str(R.string.insert_title));
        }
        Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        okButton.setTypeface(font);
        input = (EditText) dialog.findViewById(R.id.track_name);
        input.setFilters(new InputFilter[] {new InputFilter.AllCaps(), inputFilter});
        input.setTypeface(font);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (input.getText().toString().isEmpty()) {
                    nameList.add(str(R.string.untitled));
                }
                else {
                    nameList.add(input.getText().toString());
                }
                nameSet = true;
                dialog.dismiss();
                dont_animate = true;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!nameSet) {
                    if (input.getText().toString().isEmpty()) {
                        nameList.add(str(R.string.untitled));
                    }
                    else {
                        nameList.add(input.getText().toString());
                    }
                }
                // When the dialog named the full track, closing it starts the conversion that ends
                // the session.
                if (keep_full_track) {
                    convertTracks();
                }
            }
        });
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Cuts each marked clip out of recordingFile into its own file in the session folder.
     * Afterwards it renames or deletes the full recording and leaves the screen.
     */
    private class TrimAudio extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                raf = new RandomAccessFile(recordingFile, "r");
                inputFormat = new SimpleDateFormat("MMM dd - HH:mm");
            }
            catch (Exception e) {
                Log.e("audio",e.toString());
            }
            for (int i=0; i<pin.length; i++) {
                seek_value = pin[i] - pin_length[i];
                stop_value = pin[i];
                // A clip longer than the time recorded so far starts at the beginning of the file.
                // Example: pin 10,000 with length 30,000 becomes 0 to 10,000 ms, and the file name
                // records 10,000.
                if (seek_value < 0) {
                    seek_value = 0;
                }
                // The cast to int comes before the multiplication by 2, so both offsets are even
                // and fall on sample boundaries. Example: 60,000 to 90,000 ms at 44100 Hz gives
                // bytes 5,292,000 to 7,938,000.
                start_point = (int) ((float) seek_value / 1000 * frequency) * 2;
                end_point = (int) ((float) stop_value / 1000 * frequency) * 2;
                try {
                    // a clip that runs past the end of the recording ends there
                    start_point = (int) Math.min(start_point, raf.length());
                    end_point = (int) Math.min(end_point, raf.length());
                    // Returns to the start of the file before skipping to the clip, since the
                    // previous clip left the pointer elsewhere.
                    raf.seek(0);
                    raf.skipBytes(start_point);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The name is "<clip end as wall-clock ms>_<length ms>_<name>_<rate>"; date_start
                // plus the pin gives the wall-clock end time.
                sectionFileName = Long.toString(date_start.getTime() + pin[i]) + "_" + Long.toString((stop_value - seek_value)) + "_" + nameList.get(i) + "_" + Integer.toString(frequency);
                sectionFile = new File(filePathString, sectionFileName + ".pcm");
                try {
                    dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(sectionFile)));
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                bufferBig = new byte[maxSize];
                // Full 50,000-byte chunks are copied while more than that is left, then the
                // remainder. Example: 2,646,000 bytes is 52 chunks plus 46,000.
                bufferShort = new byte[(end_point - start_point) % maxSize];
                try {
                    while(end_point - raf.getFilePointer() > maxSize) {
                        raf.read(bufferBig);
                        dos.write(bufferBig);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    raf.read(bufferShort);
                    dos.write(bufferShort);
                    dos.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                raf.close();
            }
            catch (Exception e) {
                Log.e("audio",e.toString());
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Void result) {
            if (keep_full_track) {
                // The full track takes the last name in nameList, the one added by the naming
                // popup opened from the keep-entire dialog.
                sectionFileName = Long.toString(time_stop) + "_" + Long.toString((time_stop - time_start)) + "_" + nameList.get(nameList.size()-1) + "_" + Integer.toString(frequency);
                newPath = new File(filePathString, sectionFileName + ".pcm");
                recordingFile.renameTo(newPath);
            }
            else {
                recordingFile.delete();
            }
            // Stop opens the track list; Back and other exits just close.
            if (stop_listening_pressed) {
                goToTracks();
            }
            else {
                closeActivity();
            }
        }
    }

    public void startAnimation() {
        // Marks the surface usable and restarts the draw loop as a single running copy, as
        // onResume does.
        MySurfaceView.isItOk = true;
        handler.removeCallbacks(runnable);
        handler.post(runnable);
        Animation pulse = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.pulse);
        pulse.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!night_mode) {
                    Animation pulse = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.pulse);
                    pulse.setAnimationListener(this);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Switches to a black screen with hidden system bars: it disables and hides every control,
     * including the waveform, so the draw loop stops posting on its next frame. The first time it
     * is used, it shows the night tutorial.
     */
    public void goNightMode(View view) {
        mDecorView = getWindow().getDecorView();
        mDecorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        fullView.setBackgroundColor(Color.BLACK);
        button1.setEnabled(false);
        button2.setEnabled(false);
        button3.setEnabled(false);
        stopButton.setEnabled(false);
        headerButton.setEnabled(false);
        headerButtonEmpty.setEnabled(false);
        nightButtonEmpty.setEnabled(false);
        nightButton.setEnabled(false);
        fakeStatusBar.setEnabled(false);
        surfaceView.setVisibility(View.INVISIBLE);
        button1.setVisibility(View.INVISIBLE);
        button2.setVisibility(View.INVISIBLE);
        button3.setVisibility(View.INVISIBLE);
        buttonRec.setVisibility(View.INVISIBLE);
        stopButton.setVisibility(View.INVISIBLE);
        headerButton.setVisibility(View.INVISIBLE);
        headerButtonEmpty.setVisibility(View.INVISIBLE);
        headerButtonInfo.setVisibility(View.INVISIBLE);
        nightButtonEmpty.setVisibility(View.INVISIBLE);
        nightButtonInfo.setVisibility(View.INVISIBLE);
        nightButton.setVisibility(View.INVISIBLE);
        fakeStatusBar.setVisibility(View.INVISIBLE);
        buttonNote.setVisibility(View.INVISIBLE);
        buttonUsers.setVisibility(View.INVISIBLE);
        timer.setVisibility(View.INVISIBLE);

        if (!night_mode && PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("first_time_night", true)) {
            night_tutorial = true;
            showFlipper();
        }
        // night_mode is set after the tutorial check, which still sees the day state when it
        // decides whether this is the first night use.
        night_mode = true;
        // Log custom
        SessionActivity.logEventFirebase("go_night_mode");
    }

    /**
     * Restores the day layout and system bars, enables and shows the controls again, and restarts
     * the draw loop, which had stopped while night_mode was set.
     */
    protected void goDayMode() {
        mDecorView = getWindow().getDecorView();
        mDecorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        night_mode = false;
        button1.setEnabled(true);
        button2.setEnabled(true);
        button3.setEnabled(true);
        buttonRec.setEnabled(true);
        stopButton.setEnabled(true);
        nightButton.setEnabled(true);
        surfaceView.setVisibility(View.VISIBLE);
        button1.setVisibility(View.VISIBLE);
        button2.setVisibility(View.VISIBLE);
        button3.setVisibility(View.VISIBLE);
        buttonRec.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.VISIBLE);
        stopButton.requestLayout();
        headerButton.setVisibility(View.VISIBLE);
        headerButtonEmpty.setVisibility(View.VISIBLE);
        headerButtonInfo.setVisibility(View.VISIBLE);
        nightButtonEmpty.setVisibility(View.VISIBLE);
        nightButtonInfo.setVisibility(View.VISIBLE);
        nightButton.setVisibility(View.VISIBLE);
        fakeStatusBar.setVisibility(View.VISIBLE);
        buttonNote.setVisibility(View.VISIBLE);
        timer.setVisibility(View.VISIBLE);
        fullView.setBackgroundColor(Color.WHITE);
        startAnimation();
    }



    /**
     * Shows ongoing notification 0 while listening. Tapping it opens RecordActivity, and it stays
     * until iconOff cancels it.
     */
    private void iconOn () {
        Intent notificationIntent = new Intent(getApplicationContext(), RecordActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        builder.setContentTitle("Lecture Notes");
        builder.setContentText("Lecture Notes " + str(R.string.is_listening));
        builder.setNumber(101);
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(R.drawable.mic);
        builder.setAutoCancel(false);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setOngoing(true);
        Notification notification = builder.build();

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);
    }

    private void iconOff() {
        notificationManager.cancel(0);
    }



    /**
     * Formats a byte count with 1024-based units. Example: 105,840,000 gives digitGroups 2 and
     * 100.94, shown as "100.9 MB"; 1023 gives "1,023 B"; zero or less gives "0".
     */
    public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // digitGroups is floor(log base 1024 of size), the index of the largest unit that keeps
        // the value at 1 or more.
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Builds the filter used by every name and title box: only letters, digits and space
     * characters pass. Example: typing "A/B_1" leaves "AB1".
     */
    private void setCharFilter() {
        inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder filtered = new StringBuilder(end - start);
                boolean allCharactersAllowed = true;
                for (int i = start; i < end; i++) {
                    char character = source.charAt(i);
                    if (isCharAllowed(character))
                        filtered.append(character);
                    else
                        allCharactersAllowed = false;
                }
                if (allCharactersAllowed) {
                    // null tells the EditText to accept the input unchanged.
                    return null;
                } else {
                    // Spans from the source are copied onto the filtered text so styling is not
                    // lost.
                    if (source instanceof Spanned) {
                        SpannableString result = new SpannableString(filtered);
                        TextUtils.copySpansFrom((Spanned) source, start, filtered.length(), null, result, 0);
                        return result;
                    } else {
                        return filtered;
                    }
                }
            }
            private boolean isCharAllowed(char c) {
                return Character.isLetterOrDigit(c) || Character.isSpaceChar(c);
            }
        };
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing isItOk stops the draw loop from posting itself while the activity is hidden;
        // onResume sets it again.
        MySurfaceView.isItOk = false;
    }
}
