/*
 * Lists the tracks and drawn notes stored in one session folder, plays a track on a background
 * task, and lets the user filter rows by participant, rename, delete, export as WAV and share.
 * File names carry each item's metadata; fillWithButtons parses them with extractFields into
 * parallel lists that row ids index through tracksIdList and notesIdList, and every action finds
 * its file through currentId. The participant file must be read before the list is built, because
 * rows draw tag marks from it. Playback is stopped by clearing isPlaying, which the task checks
 * between buffers, and offset_ms carries the resume point from one task to the next.
 */
package com.ralnotor.notes;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.rm.freedrawview.FreeDrawSerializableState;
import com.rm.freedrawview.FreeDrawView;
import com.rm.freedrawview.PathDrawnListener;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class PlayActivity extends Activity {

    /**
     * Raw track file the playback task reads from; each new task closes the previous one before
     * opening its own.
     */
    public RandomAccessFile raf;
    /**
     * Track the playback task streams samples into; it is released before each new task starts.
     */
    public AudioTrack audioTrack;
    private long durata;
    /**
     * Playback start position in milliseconds. A row tap resets it to 0, goPause sets it from the
     * file position and a seek sets it from the seek bar; the next task skips that many samples.
     */
    protected int offset_ms;
    private int stop_value;
    private long duration_long_ms;
    private Date duration_data;
    /**
     * Byte count skipped at the start of playback, two bytes per sample: 1500 ms at 44100 Hz is
     * 66150 samples, so 132300 bytes.
     */
    public int bufferBigSize;
    public Integer progresso_play;
    public int ind_play;
    private Runnable stop_runnable;
    /**
     * Percentage of the raw file already read, 0 to 100, from which elapsed time and the seek bar
     * position are derived.
     */
    public float progresso_perc;
    private ImageButton playButton;
    private Button timeButton;
    private Button titleButton;
    private Button dialogButton;
    private Date data;
    private Date durata_i;
    private String text;
    private int quality;
    private String name;
    private String name2;
    private String prefix;
    private String track_title;
    private String track_title_plus_freq;
    private SimpleDateFormat inputFormat;
    private SimpleDateFormat durationFormat;
    public LinearLayout dynamiclayout;
    private String duration;
    private int record_sessions_count;
    private int index;
    private int index2;
    private int index3;
    private File mfile;
    private File[] list;
    private String mFileName;
    private String usersCut;
    /**
     * Remainder left by the last extractFields call; callers read it right after each call,
     * because any call in between overwrites it.
     */
    private String restOfTheString;
    private String filePathString;
    private int frequency;
    /**
     * Last filtered sample, kept across buffers and tasks so the filter continues from where it
     * stopped.
     */
    public short audio_old;
    private long start_time;
    private Button backButton;
    private Button sessionButton;
    private String sessionName;
    private Animation slide_up;
    private Animation slide_down;
    private Animation slide_up_up;
    private int width;
    private EditText inputText;
    private boolean playing = false;
    private Handler handler = new Handler();
    public boolean first_value;
    private boolean isPlaying = false;
    public ArrayList<String> nameList = new ArrayList<String>(); //used list of tracks title/session
    public ArrayList<String> prefixList = new ArrayList<String>();
    /**
     * Parallel track lists: entry k of nameList, prefixList, durationList, frequencyList,
     * usersCutList and tracksPathList describes the track whose row id is tracksIdList.get(k).
     */
    public ArrayList<Long> durationList = new ArrayList<Long>();
    public ArrayList<Integer> frequencyList = new ArrayList<Integer>();
    public ArrayList<File> list_playable = new ArrayList<File>();
    private int current_playing;
    private Button newButton;
    private boolean isNote = false;
    /**
     * Row ids of note rows; entry k pairs with entry k of notesPathList and notesTitleList.
     */
    public ArrayList<Integer> notesIdList = new ArrayList<Integer>(); 
    /**
     * Row ids of track rows in list order; indexOf on this list turns a row id into an index into
     * the track lists, and -1 marks a note.
     */
    public ArrayList<Integer> tracksIdList = new ArrayList<Integer>(); 
    private ArrayList<String> notesTitleList = new ArrayList<String>(); 
    private ArrayList<File> notesPathList = new ArrayList<File>(); 
    public ArrayList<File> tracksPathList = new ArrayList<File>(); 
    private Button addButton;

    protected Date progress_data = new Date(0);
    private Dialog dialog;
    private Dialog dialogRename;
    private Dialog dialogDelete;
    private ImageButton deleteUserButton;
    private Dialog dialogShare;
    private Button headerButton;

    private int next_ask_for_rate;
    private boolean rated;
    protected File pathFile;
    protected File currentFile;
    private Button deleteButton;
    private EditText inputTitle;
    private Button exportButton;
    private int delete_count;
    private Button shareButton;
    protected File newNameFile;
    private EditText input;
    private FreeDrawView mDrawView;
    private File noteFile;
    private Long duration_ms_i;
    public boolean set_button_dimension;
    private boolean saveDrawing;
    protected int seek_progress;
    private String notetitle;
    public int giri;
    private long seek_value;
    private SeekBar seekBar;
    private Button renameButton;
    protected PopupMenu popupMenu;
    private int currentId;
    private boolean waitForPlayerStop;
    private View currentView;
    private Button okButton;
    private LayoutAnimationController controller;
    protected File convertedFile;
    protected String sharePathString;
    private Button noiseButton;
    /**
     * Smoothing switch read by the playback task on every buffer; each new player dialog turns it
     * off.
     */
    protected boolean noise_reduction = true;
    /**
     * Filter weights for y = coeff_den * previous y + coeff_num * x; they add up to 1 within float
     * rounding, so a constant signal settles at its own level.
     */
    public float coeff_num = 0.13293174f;
    public float coeff_den = 0.86706823f;
    private String noteTitle;
    /**
     * While true, row taps toggle selection through alpha instead of playing a track or opening a
     * note.
     */
    protected boolean edit_mode = false;
    /**
     * Alpha of an unselected row in edit mode; any row above it counts as selected.
     */
    protected static final float TRANSPARENT_COLOR = 0.2f;
    protected static final float VISIBLE_COLOR = 1.0f;
    private Boolean visible;
    /**
     * True while the seek bar is being dragged, so the task holds back progress updates that would
     * move the thumb under the finger.
     */
    private Boolean is_sliding = false;
    public ArrayList<String> usersList = new ArrayList<String>(); 
    public ArrayList<String> usersCutList = new ArrayList<String>(); 
    /**
     * Tags of participants toggled on in the filter bar; emptied on every fillWithUsers.
     */
    public ArrayList<Integer> activeUsersList = new ArrayList<Integer>(); 
    /**
     * Tag of each participant, parallel to usersList; tags, not positions, are what track names
     * store.
     */
    public ArrayList<Integer> usersTagList = new ArrayList<Integer>(); 
    private Button userButton;
    private Button markButton;
    private LinearLayout usersLayout;
    private LinearLayout line;
    private LinearLayout lineContainer;
    private LinearLayout dynamiclayoutUsers;
    /**
     * First value of the participant file, read and written back unchanged by this activity.
     */
    private int last_user = 0;
    /**
     * Whether note rows are shown by manageTracksVisibility.
     */
    private Boolean visibleNotes = true;
    private boolean notesButtonPressed = false;
    /**
     * Timestamp part of every row's name, indexed directly by row id for tracks and notes alike.
     */
    private ArrayList<String> dataStringList = new ArrayList<String>();
    private Runnable ADSrunnable;
    /**
     * Sessions between rating prompts, and the session count of the first prompt.
     */
    private static final int THRESH_ASK_FOR_RATE = 5;
    private long[] pin = new long[0];
    private long[] pin_length = new long[0];
    private Typeface font_bold;
    private Typeface font;

    /**
     * Counts this opening in preferences before askForRate reads the count, so with default values
     * the prompt appears on the fifth opening, when the stored count goes from 4 to 5. The
     * participant file is read before fillWithButtons because rows draw tag marks from
     * usersTagList, and setCharFilter runs before any rename or note dialog uses inputFilter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_play);

        // increment the stored session counter
        record_sessions_count = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("record_sessions_count", 0);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        editor.putInt("record_sessions_count", record_sessions_count+1);
        editor.commit();

//**************************** ANIMATIONS ******************************

        slide_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        slide_up_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_up);

        font_bold = Typeface.createFromAsset(getAssets(),  "Comfortaa-Bold.ttf");
        font = Typeface.createFromAsset(getAssets(),  "Comfortaa-Regular.ttf"); 

            dynamiclayout = (LinearLayout)findViewById(R.id.dynamic);
            usersLayout = (LinearLayout)findViewById(R.id.usersList);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;

        // The session folder path and name come from the starting intent; every file operation
        // below works inside that folder.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            filePathString = extras.getString("path");
            sessionName = extras.getString("sessionName");
        }

        backButton = (Button)findViewById(R.id.back_button);
        sessionButton = (Button)findViewById(R.id.session_button);

            fillUsersList(new File(filePathString,"_users_list.txt"));

        setCharFilter();
        fillWithButtons();
        
        setAds();
        askForRate();
    }

    /**
     * Shows the rating dialog once the session count reaches next_ask_for_rate and no rating was
     * recorded. Yes opens the store page, falling back to a web page when no app handles the
     * market scheme, and records the rating; No moves the threshold 5 sessions further, so a
     * prompt at 5 next appears at 10. The dialog cannot be cancelled, so one of the two buttons
     * must be pressed.
     */
    private void askForRate() {

        record_sessions_count = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("record_sessions_count", 0);
        next_ask_for_rate = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("next_ask_for_rate", THRESH_ASK_FOR_RATE);
        rated = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("rated", false);

        if (record_sessions_count >= next_ask_for_rate && !rated) {

            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_rate);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
            dialogButton.setTypeface(font);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String appPackageName = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                    editor.putBoolean("rated", true);
                    editor.commit();

                    dialog.dismiss();
                }
            });

            Button dialogButton2 = (Button) dialog.findViewById(R.id.dialogButtonNo);
            dialogButton2.setTypeface(font);
            dialogButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                    editor.putInt("next_ask_for_rate", next_ask_for_rate+THRESH_ASK_FOR_RATE);
                    editor.commit();
                    dialog.dismiss();
                }
            });
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.show();
        }
    }

    /**
     * Replays the header, button and list entrance animations on each resume, and posts
     * ADSrunnable after 200 ms when both SessionActivity flags allow it.
     */
    public void onResume() {
        super.onResume();

        if (SessionActivity.show_ads && SessionActivity.timeToShowADS) {
            handler.postDelayed(ADSrunnable, 200);
        }

        findViewById(R.id.header_line).startAnimation(slide_down);
        findViewById(R.id.back_button).startAnimation(slide_up_up);
        findViewById(R.id.session_button).startAnimation(slide_up);

        controller = AnimationUtils.loadLayoutAnimation(this, R.anim.list_layout_controller);
        dynamiclayout.setLayoutAnimation(controller);
        dynamiclayout.startLayoutAnimation();

            usersLayout.setLayoutAnimation(controller);
            usersLayout.startLayoutAnimation();
    }

    /**
     * Builds one row per participant in a modal: a round button with the name's initials in its
     * tag color, a delete icon and the full name. The delete icon carries the list position as
     * tag, which deleteUserListener uses to remove the entry. Dismissing the dialog rebuilds the
     * whole list so the filter bar and marks match the edited participants.
     */
    public void displayUsersDialog() {

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_users);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                fillWithButtons();
            }
        });

        titleButton = (Button) dialog.findViewById(R.id.title_button);
        titleButton.setText(R.string.participants);
        titleButton.setTypeface(font);
        titleButton.setEnabled(false);

        okButton = (Button) dialog.findViewById(R.id.dialogButtonOk);
        okButton.setTypeface(font);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        newButton = (Button) dialog.findViewById(R.id.dialogButtonDefault);
        newButton.setVisibility(View.GONE);

        dynamiclayoutUsers = (LinearLayout) dialog.findViewById(R.id.dynamicUsers); // modal layout
        dynamiclayoutUsers.removeAllViews();

        for (int i = 0; i < usersList.size(); i++) {

            //create layout and button
            RelativeLayout lineContainer = new RelativeLayout(this);
            RelativeLayout.LayoutParams lineLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lineContainer.setLayoutParams(lineLayoutParams);
            lineContainer.setGravity(Gravity.CENTER_HORIZONTAL);

            userButton = new Button(this);
            userButton.setBackgroundResource(selectBackground(usersTagList.get(i), true));

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_LEFT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                userButton.setLayoutParams(params);

            userButton.setTag(i);
            userButton.setId(i);
            userButton.setTypeface(font);
            userButton.setText(findCaps(usersList.get(i)));
            userButton.setTextColor(Color.WHITE);

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) userButton.getLayoutParams();
            // Circle size is a seventh of the screen width, 154 px square on a 1080 px screen.
            lp.height = (int) (width / 7.0f);
            lp.width = lp.height;
            lp.leftMargin = 20;
            lp.topMargin = 20;
            userButton.setLayoutParams(lp);

            lineContainer.addView(userButton);

            deleteUserButton = new ImageButton(this);
            deleteUserButton.setImageResource(R.drawable.delete_grey);

                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params2.addRule(RelativeLayout.CENTER_VERTICAL);
                deleteUserButton.setLayoutParams(params2);

            deleteUserButton.setOnClickListener(deleteUserListener);
            deleteUserButton.setBackgroundColor(Color.TRANSPARENT);
            deleteUserButton.setTag(i);
            deleteUserButton.setId(i);

            ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) deleteUserButton.getLayoutParams();
            // The delete icon is a ninth of the screen width, 120 px on a 1080 px screen.
            lp2.height = (int) (width / 9.0f);
            lp2.width = lp2.height;
            deleteUserButton.setLayoutParams(lp2);

            deleteUserButton.setScaleType(ImageView.ScaleType.FIT_XY);
            lineContainer.addView(deleteUserButton);

            TextView nameText = new TextView(this);
            nameText.setText(usersList.get(i));

                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params3.addRule(RelativeLayout.CENTER_VERTICAL);
                params3.addRule(RelativeLayout.ALIGN_LEFT);
                nameText.setLayoutParams(params3);

            nameText.setTypeface(font);

            ViewGroup.MarginLayoutParams lp3 = (ViewGroup.MarginLayoutParams) nameText.getLayoutParams();
            // The left margin clears the circle plus a 30 px gap and the right margin clears the
            // delete icon, so the name sits between them.
            lp3.leftMargin = lp.width + lp.leftMargin + 30;
            lp3.rightMargin = lp2.width + lp2.rightMargin;

            lineContainer.addView(nameText);

            dynamiclayoutUsers.addView(lineContainer); // adding the line
        }

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    /**
     * Removes the participant at the tapped row's position from both parallel lists, saves the
     * file and reopens the dialog so positions are renumbered. Dismissing first also rebuilds the
     * main list through the dismiss listener. Tracks still carrying the removed tag keep it in
     * their names but no longer get a mark for it, since marks are drawn only for tags in
     * usersTagList.
     */
    private Button.OnClickListener deleteUserListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            int current_user = ((Integer) v.getTag()).intValue();
            usersList.remove(current_user);
            usersTagList.remove(current_user);
            writeUsersList();
            dialog.dismiss();
            displayUsersDialog();
        }
    };
    /**
     * Saves last_user and then one tag_name entry per participant, each ended by a carriage
     * return, replacing the file; for example 3\r1_RED\r2_BLUE\r4_GREEN\r. fillUsersList reads
     * this same format back.
     */
    public void writeUsersList() {
        File file = new File(filePathString,"_users_list.txt");
        StringBuilder sb = new StringBuilder();
        sb.append(last_user + "\r");
        for (int i = 0; i < usersList.size(); i++) {
            sb.append(usersTagList.get(i)+"_"+usersList.get(i)+"\r");
        }
        writeText(file, sb.toString());
    }
    /**
     * Reads the file that writeUsersList writes into last_user, usersTagList and usersList. A
     * session without the file has no participants.
     */
    public void fillUsersList(File file) {
        usersList.clear();
        usersTagList.clear();
        if (!file.exists()) {
            return;
        }
        try {
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(data);
            in.close();
            // split drops the trailing empty piece left by the final carriage return, so no empty
            // entry is parsed.
            String[] lines = new String(data).split("\r");
            last_user = Integer.parseInt(lines[0].trim());
            for (int i = 1; i < lines.length; i++) {
                // Only the first underscore separates tag from name, so the name keeps everything
                // after it.
                usersTagList.add(Integer.parseInt(extractFields(lines[i], "_")));
                usersList.add(restOfTheString);
            }
        } catch (IOException e) {
            Log.e("users", "Cannot read users list: " + e);
        }
    }

    /**
     * Returns the text before the first occurrence of separator and leaves everything after it in
     * the field restOfTheString. Repeated calls on restOfTheString therefore walk through the fields
     * one by one. For "a_b_c" with "_" this returns "a" and leaves "b_c". Without a separator the
     * whole string is returned and the rest becomes "". A null, "null" or empty input returns null
     * and also sets the rest to null, which ends loops that call this until null.
     */
    public String extractFields (String original, String separator) {

        String cut;
        int cut_point;

        if (original != null && !original.equals("null")) {

            cut_point = original.indexOf(separator);

            if (cut_point != -1) {
                cut = original.substring(0, cut_point);
                // The +1 skips only the first character of separator, so the method is only exact
                // for one-character separators, as every caller here uses.
                restOfTheString = original.substring(cut_point + 1);
            } else {
                if(original.length() > 0) {
                    cut = original;
                    restOfTheString = "";
                } else {
                    cut = null;
                    restOfTheString = null;
                }
            }
        } else{
            cut = null;
            restOfTheString = null;
        }

        return cut;
    }

    /**
     * Rebuilds the filter bar: the first row starts with the notes toggle followed by up to six
     * participant buttons, and each further row holds six more. Every button is a seventh of the
     * width less 20 px and margins, 141 px on a 1080 px screen, so a row of seven fits.
     * Participant buttons use their tag as view id, and a tap adds or removes that tag in
     * activeUsersList before visibility is recomputed.
     */
    private void fillWithUsers() {
        usersLayout.removeAllViews();
        lineContainer = new LinearLayout(this);
        LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lineLayoutParams.setMargins(0, 50, 0, 50);
        lineContainer.setLayoutParams(lineLayoutParams);
        lineContainer.setGravity(Gravity.CENTER);
        lineContainer.setOrientation(LinearLayout.VERTICAL);

        int maxIcon = 6;
        float buttonSizeX = (width - 20) / (1.0f + maxIcon) - 5 * 2;

        activeUsersList.clear();

        line = new LinearLayout(this);
        LinearLayout.LayoutParams lineLayoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        line.setLayoutParams(lineLayoutParams2);
        line.setGravity(Gravity.CENTER);
        line.setOrientation(LinearLayout.HORIZONTAL);
        userButton = new Button(this);

        if (notesButtonPressed)  {
            userButton.setBackgroundResource(R.drawable.note_full);
        } else {
            userButton.setBackgroundResource(R.drawable.note_empty);
        }

            userButton.setTypeface(font);
            userButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The notes toggle flips both notes flags together and swaps its icon, then
                // reapplies the filter.
                if(notesButtonPressed) {
                    notesButtonPressed = false;
                    visibleNotes = false;
                    v.setBackgroundResource(R.drawable.note_empty);
                }  else {
                    visibleNotes = true;
                    notesButtonPressed = true;
                    v.setBackgroundResource(R.drawable.note_full);
                }
                manageTracksVisibility();
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 5, 5, 5);
        params.height = (int) buttonSizeX;
        params.width = params.height;
        userButton.setLayoutParams(params);

        line.addView(userButton);

        // Row count is ceil(users / 6) but at least 1, so the notes toggle still gets a row with
        // no participants; 7 participants give 2 rows.
        for (int i = 0; i < Math.max(1, Math.ceil((usersList.size())/(float)maxIcon)); i++) {
            if (i > 0) {
                line = new LinearLayout(this);
                LinearLayout.LayoutParams lineLayoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                line.setLayoutParams(lineLayoutParams3);
                line.setGravity(Gravity.CENTER);
                line.setOrientation(LinearLayout.HORIZONTAL);
            }
            int user = 0;
            for (int j = 0; j < maxIcon; j++) {
                if (i * maxIcon + j >= usersList.size()) {
                    break;
                }
                user = i * maxIcon + j;
                userButton = new Button(this);
                userButton.setBackgroundResource(selectBackground(usersTagList.get(user), false));
                userButton.setId(usersTagList.get(user));
                userButton.setTypeface(font);
                userButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v)  {
                        if (activeUsersList.contains(v.getId())) {
                            activeUsersList.remove(activeUsersList.indexOf(v.getId()));
                            v.setBackgroundResource(selectBackground(v.getId(), false));
                        } else {
                            activeUsersList.add(v.getId()); // getting the id associated with each button
                            v.setBackgroundResource(selectBackground(v.getId(), true));
                        }

                        manageTracksVisibility();
                    }
                });
                userButton.setText(findCaps(usersList.get(user)));

                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params3.setMargins(5, 5, 5, 5);
                params3.height = (int) buttonSizeX;
                params3.width = params3.height;
                userButton.setLayoutParams(params3);

                line.addView(userButton);
            }
            lineContainer.addView(line);
        }
        usersLayout.addView(lineContainer);
    }

    /**
     * Picks one of six color drawables from the tag, on or off. (tag + 5) % 6 shifts tag 1 to the
     * first color, so tags 1 to 6 use colors 0 to 5 and tag 7 starts over at 0, while tag 0 gets
     * color 5. A tag below -5 gives a negative remainder, matches no case and returns 0.
     */
    int selectBackground(int tag, boolean is_on) {

        int bg = 0;

        switch ((tag + 5) % 6) {
            case 0:
                if (is_on) { bg = R.drawable.user_on_0; } else { bg = R.drawable.user_off_0; }
                break;
            case 1:
                if (is_on) {  bg = R.drawable.user_on_1; } else { bg = R.drawable.user_off_1; }
                break;
            case 2:
                if (is_on) {  bg = R.drawable.user_on_2; } else { bg = R.drawable.user_off_2; }
                break;
            case 3:
                if (is_on) {  bg = R.drawable.user_on_3; } else { bg = R.drawable.user_off_3; }
                break;
            case 4:
                if (is_on) {  bg = R.drawable.user_on_4; } else { bg = R.drawable.user_off_4; }
                break;
            case 5:
                if (is_on) {  bg = R.drawable.user_on_5; } else { bg = R.drawable.user_off_5; }
                break;
        }

        return bg;
    }

    /**
     * Rebuilds the main list from the session folder. It clears every parallel list, redraws the
     * filter bar, sorts the files newest first and adds one row per accepted track or note. Row
     * ids count accepted files from 0, so a row's id equals its position in dynamiclayout, which
     * the edit-mode delete loop relies on.
     */
    private void fillWithButtons() {

        dynamiclayout.removeAllViews();
        frequencyList.clear();
        durationList.clear();
        nameList.clear();
        prefixList.clear();
        tracksPathList.clear();
        dataStringList.clear();
        usersCutList.clear();

        notesIdList.clear();
        notesPathList.clear();
        notesTitleList.clear();
        tracksIdList.clear();

                fillWithUsers();

        headerButton = (Button) findViewById(R.id.header_text);
        headerButton.setText(str(R.string.your_tracks_in) + " " + sessionName);

        inputFormat = new SimpleDateFormat("MMM dd - HH:mm");
        mfile = new File(filePathString);
        list = mfile.listFiles();

        Arrays.sort(list, new Comparator<File>() {

            @Override
            public int compare(File object1, File object2) {

                String itemday1 = extractFields(object1.getName(), "_");
                String itemday2 = extractFields(object2.getName(), "_");

                // Descending order of the text before the first underscore, compared as strings,
                // so timestamps of equal length come out newest first.
                return -(itemday1.compareTo(itemday2));
            }
        });

                int l = 0;

                for (index = 0; index < list.length; index++) {


                     // Counts underscores by comparing lengths with and without them; a track name
                     // needs at least three to hold its fields.
                     int numberPresent = list[index].getName().length() - list[index].getName().replace("_", "").length();

                    // Accepts raw .pcm tracks not starting with RecordActivity.mFileName and .ser
                    // notes whose names do not start with _users_list; any other file in the
                    // folder gets no row and no id.
                    if ((list[index].getName().endsWith(".pcm") && !list[index].getName().startsWith(RecordActivity.mFileName) && numberPresent >= 3) || (list[index].getName().endsWith(".ser") && !list[index].getName().startsWith("_users_list"))) {

                        if (list[index].getName().endsWith(".ser")) {
                            isNote = true;
                        } else {
                            isNote = false;
                        }

                        // Drops the four-character extension. Track names read
                        // timestamp_duration_title_frequency_users and note names timestamp_title,
                        // so for 123_45000_LAB_44100_1-3 the steps below give timestamp 123,
                        // duration 45000 ms, title LAB, frequency 44100 and users 1-3.
                        name = list[index].getName().substring(0, list[index].getName().length() - 4);
                        String track = extractFields(name, "_");
                        dataStringList.add(track);
                        // The first field must be a decimal millisecond count, or parseLong
                        // throws.
                        data = new Date(Long.parseLong(track));

                        if (!isNote) {
                            tracksPathList.add(list[index]);
                            duration = extractFields(restOfTheString, "_");
                            duration_long_ms = Long.parseLong(duration);
                            durationList.add(duration_long_ms);
                            prefix = track + "_" + duration;
                            prefixList.add(prefix);
                            track_title = extractFields(restOfTheString, "_");
                            nameList.add(track_title);
                            quality = Integer.parseInt(extractFields(restOfTheString, "_"));
                            frequencyList.add(quality);
                            // With no users field this is null, which checkTag and checkUsers
                            // treat as carrying no tags.
                            usersCut = extractFields(restOfTheString, "_");
                            usersCutList.add(usersCut);
                        } else {
                            // Titles typed here cannot contain a dot, so the whole rest of the
                            // stripped name is normally taken as the note title.
                            noteTitle = extractFields(restOfTheString, ".");
                        }

                        LinearLayout dynamicbutton = new LinearLayout(this);
                        LinearLayout.LayoutParams dynamicbuttonparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        dynamicbutton.setLayoutParams(dynamicbuttonparams);
                        dynamicbutton.setGravity(Gravity.CENTER);
                        // The row, its text button and its mark layout all get id l, so the id of
                        // a tapped view identifies the row.
                        dynamicbutton.setId(l);

                        addButton = new Button(this);

                        String text;
                        if (!isNote) {

                            // Short recordings show rounded seconds and longer ones rounded
                            // minutes: 45400 ms shows 45 seconds and 95000 ms shows 2 minutes.
                            if (duration_long_ms < 60 * 1000)
                                duration = Math.round(duration_long_ms / 1000f) + " " + str(R.string.seconds);
                            else {
                                duration = Math.round(duration_long_ms / (60 * 1000f)) + " " + str(R.string.minutes);
                            }
                            // HTML with the title on the first line and date, duration and size in
                            // small colored text below; colors are inserted as integer color
                            // values.
                            text = track_title + "<br> <small> <font color='" + Integer.toString(ContextCompat.getColor(getApplicationContext(), R.color.app_colorA1)) + "'>" + inputFormat.format(data).toUpperCase() + "</font><font color='" + Integer.toString(ContextCompat.getColor(getApplicationContext(), R.color.app_colorG2)) + "'> - " + duration + " - </font><font color='" + Integer.toString(ContextCompat.getColor(getApplicationContext(), R.color.app_colorG2)) + "'>" + readableFileSize(list[index].length()) + "</font></small> <br>";
                        } else {
                            text = noteTitle + "<br> <small> <font color='" + Integer.toString(ContextCompat.getColor(getApplicationContext(), R.color.app_colorA1)) + "'>" + inputFormat.format(data).toUpperCase() + "</font><font color='" + Integer.toString(ContextCompat.getColor(getApplicationContext(), R.color.app_colorG2)) + "'> - " + readableFileSize(list[index].length()) + "</font></small> <br>";
                        }

                        addButton.setAllCaps(false);
                        addButton.setLineSpacing(0, 1.2f);

                        addButton.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

                        addButton.setGravity(Gravity.CENTER);
                        addButton.setPadding(5, 0, 5, 0);
                        addButton.setBackgroundColor(Color.TRANSPARENT);
                        addButton.setId(l);
                        addButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        addButton.setTypeface(font);

                        addButton.setLongClickable(true);

                        if (isNote) {
                            notesIdList.add(l);
                            notesPathList.add(list[index]);
                            notesTitleList.add(noteTitle);
                        } else {
                            tracksIdList.add(l);
                        }

                        if (!isNote) {
                            addButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v)  {
                                    // In edit mode a tap toggles the row between dim and full
                                    // alpha, the selection state read by backToSessions and
                                    // deleteDialog; otherwise playback starts from the beginning.
                                    if (edit_mode) {
                                        if (v.getAlpha() < VISIBLE_COLOR) {
                                            v.setAlpha(VISIBLE_COLOR);
                                        } else {
                                            v.setAlpha(TRANSPARENT_COLOR);
                                        }
                                    } else {
                                        offset_ms = 0;
                                        isPlaying = false;
                                        playAudio(v);
                                    }
                                }
                            });
                        } else {
                            addButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v)  {

                                    if (edit_mode) {
                                        if (v.getAlpha() < VISIBLE_COLOR) {
                                            v.setAlpha(VISIBLE_COLOR);
                                        } else {
                                            v.setAlpha(TRANSPARENT_COLOR);
                                        }
                                    } else {
                                        openNote(v);
                                    }

                                }
                            });
                        }

                        // A long press remembers the row id and view, then offers rename, share,
                        // export, delete and multi-select for that row. Share on a note opens the
                        // note, whose own dialog holds its share button, and export on a note only
                        // shows a message.
                        addButton.setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {

                                currentId = v.getId();

                                currentView = v;

                                popupMenu = new PopupMenu(getApplicationContext(), v, Gravity.RIGHT);
                                popupMenu.getMenuInflater().inflate(R.menu.popup, popupMenu.getMenu());
                                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {

                                        switch (item.getItemId()) {

                                            case R.id.actionRename:
                                                renameDialog();
                                                break;

                                            case R.id.actionShare:

                                                if (!isItNote(currentId)) {
                                                    exportFile();
                                                    shareFile();
                                                } else {
                                                    openNote(currentView);
                                                }
                                                break;

                                            case R.id.actionExport:

                                                if (!isItNote(currentId)) {
                                                    exportFile();
                                                    Toast.makeText(getBaseContext(), sharePathString, Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(getBaseContext(), "Cannot Export Image", Toast.LENGTH_LONG).show();
                                                }
                                                break;

                                            case R.id.actionDelete:
                                                deleteDialog();
                                                break;

                                            case R.id.actionDeleteMulti:
                                                setEditMode(true);
                                                break;
                                        }
                                        return true;
                                    }
                                });

                                popupMenu.show();
                                return true; //returning false, it will propagate -> single click
                            }

                        });

                        RelativeLayout.LayoutParams paramsRelative4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        paramsRelative4.addRule(RelativeLayout.CENTER_IN_PARENT);
                        addButton.setLayoutParams(paramsRelative4);
                        dynamicbutton.addView(addButton);

                        RelativeLayout marksLayout = new RelativeLayout(this);
                        RelativeLayout.LayoutParams marksLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        marksLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        marksLayout.setLayoutParams(marksLayoutParams);
                        marksLayout.setGravity(Gravity.TOP);
                        marksLayout.setId(l);

                        if (!isNote) {
                            // Each tag in the track's users field that is still a known
                            // participant adds a small colored dot, shifted 30 px right per
                            // earlier dot.
                            int next_to_user_icon = 0;
                            for (int tags = 0; tags < usersTagList.size(); tags++) {
                                if (checkTag(usersCut, usersTagList.get(tags))) {
                                    markButton = new Button(this);
                                    RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    params5.addRule(RelativeLayout.ALIGN_LEFT);
                                    markButton.setLayoutParams(params5);
                                    markButton.setBackgroundResource(selectBackground(usersTagList.get(tags), true));

                                    ViewGroup.MarginLayoutParams lp5 = (ViewGroup.MarginLayoutParams) markButton.getLayoutParams();
                                    // Dots are a twentieth of the screen width, 54 px on a 1080 px
                                    // screen.
                                    lp5.height = (int) (width / 20.0f);
                                    lp5.width = lp5.height;
                                    lp5.bottomMargin = 20;
                                    lp5.leftMargin = 20 + next_to_user_icon * 30;
                                    markButton.setLayoutParams(lp5);
                                    marksLayout.addView(markButton);
                                    next_to_user_icon++;
                                }
                            }
                        } else {
                            markButton = new Button(this);
                            RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            params5.addRule(RelativeLayout.ALIGN_LEFT);
                            markButton.setLayoutParams(params5);
                            markButton.setBackgroundResource(R.drawable.note_full);

                            ViewGroup.MarginLayoutParams lp5 = (ViewGroup.MarginLayoutParams) markButton.getLayoutParams();
                            lp5.height = (int) (width / 20.0f);
                            lp5.width = lp5.height;
                            lp5.leftMargin = 20;
                            lp5.bottomMargin = 20;
                            markButton.setLayoutParams(lp5);
                            marksLayout.addView(markButton);
                        }

                        dynamicbutton.addView(marksLayout);
                        dynamiclayout.addView(dynamicbutton);
                        l++;

                        }
                }
    }

    /**
     * Opens a note in a drawing dialog with its title and stored drawing. saveDrawing turns true
     * on any title edit or new stroke, and only then does dismissing replace the file: the old one
     * is deleted and the state is saved under the row's original timestamp plus the title, so the
     * note keeps its place in the list. The list is rebuilt on every dismissal.
     */
    public void openNote(View v) {

        currentId = v.getId();
        saveDrawing = false;
   
        noteFile = notesPathList.get(notesIdList.indexOf(v.getId()));
        noteTitle = notesTitleList.get(notesIdList.indexOf(v.getId()));

        currentView = v;
   
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_insert_note);
   
        Button titleButton = (Button) dialog.findViewById(R.id.text_button);
        titleButton.setTypeface(font);
   
        Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        okButton.setTypeface(font);
   
        okButton.setVisibility(View.GONE);
   
        inputTitle = (EditText) dialog.findViewById(R.id.title);
            inputTitle.setFilters(new InputFilter[]{new InputFilter.AllCaps(), inputFilter});
            inputTitle.setTypeface(font);
   
        inputTitle.setText(noteTitle);
        // The watcher is added after setText so that filling in the stored title does not count as
        // an edit.
        inputTitle.addTextChangedListener(new TextWatcher() {
   
               @Override
               public void beforeTextChanged(CharSequence s, int start, int count, int after) {
               }
   
               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) {
               }
   
               @Override
               public void afterTextChanged(Editable s) {
                   saveDrawing = true;
               }
           });
   
        mDrawView = (FreeDrawView) dialog.findViewById(R.id.drawview);
        mDrawView.setOnPathDrawnListener(new PathDrawnListener() {
                @Override
                public void onNewPathDrawn() {
                }

                @Override
                public void onPathStart() {
                    saveDrawing = true;
                }
            });
   
        ImageButton undo = (ImageButton)dialog.findViewById(R.id.undo);
        undo.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       mDrawView.undoLast();
                   }
                    
               });
   
        Button shareButton = (Button) dialog.findViewById(R.id.dialogButtonSHARE);
        shareButton.setTypeface(font);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
   
                        // Renders the canvas to a PNG in the app cache named after the stored
                        // title, sends it with ACTION_SEND, then dismisses the dialog, which saves
                        // any pending changes.
                        mDrawView.getDrawScreenshot(new FreeDrawView.DrawCreatorListener() {

                            @Override
                            public void onDrawCreated(Bitmap draw) {

                                try {

                                        File savePath = getApplicationContext().getCacheDir();

                                        File file = new File(savePath, noteTitle + ".png");
   
                                        FileOutputStream ostream = new FileOutputStream(file);
   
                                        draw.compress(Bitmap.CompressFormat.PNG, 100, ostream);
   
                                        ostream.flush();
                                        ostream.close();

                                        // Made readable by everyone so the receiving app can open
                                        // the file URI.
                                        file.setReadable(true, false);
                                        Intent share = new Intent(Intent.ACTION_SEND);
                                        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                        share.putExtra(Intent.EXTRA_TEXT, str(R.string.recorded_with) + " " + getString(R.string.app_name) + " Lecture Notes - https://play.google.com/store/apps/details?id=" + getPackageName());

   
                                        share.setType("image/png");
                                        startActivity(share);
   
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                dialog.dismiss();
                            }
   
                            @Override
                            public void onDrawCreationError() {
   
                            }
                        });
                    }
                });
   
        //restore canvas
        FileHelper.getSavedStoreFromFile(this, new FileHelper.StateExtractorInterface() {
		                @Override
		                public void onStateExtracted(FreeDrawSerializableState state) {
		                    // A null state leaves the canvas empty.
		                    if (state != null) {
   
		                        mDrawView.restoreStateFromSerializable(state);
		                    }
		                }
   
		                @Override
		                public void onStateExtractionError() {
   
		                }
		            }, noteFile);
   
       okButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
               dialog.dismiss();
         }
        });
   
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
   
               @Override
               public void onDismiss(DialogInterface dialog) {
                   if (saveDrawing) {
   
                       // An empty title falls back to the untitled string.
                       if (inputTitle.getText().toString().isEmpty()) {
                           notetitle = getString(R.string.untitled);
                       } else {
                           notetitle = inputTitle.getText().toString();
                       }
                       pathFile = notesPathList.get(notesIdList.indexOf(currentId));
                       pathFile.delete();
   
                       // dataStringList is indexed by row id, so this reuses the note's timestamp.
                       String newTitle = dataStringList.get(currentView.getId()) + "_" + notetitle;
                       saveNote(mDrawView.getCurrentViewStateAsSerializable(), newTitle, filePathString);
   
                   }
   
                   fillWithButtons();
   
               }
           });
   
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    /**
     * Reads the file line by line into the text field, dropping the line breaks, and returns it;
     * on a read error it logs and returns whatever text held before.
     */
    public String getNoteText(File file) {
        //Read text from file

        try {
            FileInputStream fIn = new FileInputStream (file );
            InputStreamReader isr = new InputStreamReader ( fIn ) ;
            BufferedReader buffreader = new BufferedReader ( isr ) ;

            String readString = buffreader.readLine ( ) ;
            StringBuilder sb_first = new StringBuilder();
            while ( readString != null ) {
                sb_first.append(readString);
                readString = buffreader.readLine () ;
            }

            isr.close () ;
            text = sb_first.toString();

        } catch ( FileNotFoundException e ) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch ( IOException e ) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return text;
    }

    /**
     * Hands the drawing state, the new base name and the session folder to
     * FileHelper.saveStateIntoFile.
     */
    private void saveNote(FreeDrawSerializableState serializable, String text, String filePathString) {

        FileHelper.saveStateIntoFile(this, serializable, null, text, filePathString);
    }

    /**
     * Overwrites the file with the text in the platform's default charset; failures are only
     * printed, and the stream is closed whenever it was opened.
     */
    public void writeText(File file, String text) {

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            fos.write(text.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows or hides each row from the filter state. Track rows show when checkUsers finds one of
     * their tags active. Note rows follow visibleNotes, which is false here unless the notes
     * toggle is on and turns true again when no participant is active either, so with no filter at
     * all every row shows. With only the notes toggle on, checkUsers finds no active tag, so only
     * notes show.
     */
    public void manageTracksVisibility() {

        if (notesButtonPressed) {
        } else {
            if (visibleNotes) {
                visibleNotes = false;
            }
        }

        for (int j = 0; j < dynamiclayout.getChildCount(); j++) {

            // Child ids are row ids; a row not found in tracksIdList is a note.
            int dynamiclayout_id = dynamiclayout.getChildAt(j).getId();
            int current_index = tracksIdList.indexOf(dynamiclayout_id);
            if (current_index == -1) {
                if (activeUsersList.size() == 0) {
                    if(!notesButtonPressed) {
                        visibleNotes = true;
                    }
                }
                visible = visibleNotes;
            } else {
                isNote = false;
                usersCut = usersCutList.get(current_index);
                visible = checkUsers(usersCut);
            }
                if (visible) {
                        dynamiclayout.getChildAt(j).setVisibility(View.VISIBLE);
                } else {
                        dynamiclayout.getChildAt(j).setVisibility(View.GONE);
                }
            }
    }

    /**
     * Walks the dash-separated tags of a users field and returns true at the first one equal to
     * tag; for 1-3 and tag 3 it checks 1, then 3. A null or empty field holds no tags and returns
     * false.
     */
    private Boolean checkTag(String usersCut, int tag) {
   
           String extracted_tag;
   
           extracted_tag = extractFields(usersCut, "-");
   
           while (extracted_tag != null) {
               if (Integer.decode(extracted_tag) == tag) {
                   return true;
            }
            extracted_tag = extractFields(restOfTheString, "-");
           }
           return false;

       }

    /**
     * Returns true for every track when no participant is active and the notes toggle is off,
     * setting visibleNotes on the way. Otherwise it walks the track's dash-separated tags until
     * one is in activeUsersList: for 1-3 with active [3], tag 1 misses and 3 hits. A track with no
     * tags returns false.
     */
    private Boolean checkUsers(String usersCut) {

        Boolean found = false;

        if (activeUsersList.size() == 0 && !notesButtonPressed) {
            found = true;
            visibleNotes = true;
            return found;
        }

            String extracted_tag = extractFields(usersCut, "-");

            if (extracted_tag != null) {

            int present = Integer.decode(extracted_tag);
            int index = activeUsersList.indexOf(present);
            extracted_tag = extractFields(restOfTheString, "-");

            while (extracted_tag != null && index == -1) {
                present = Integer.decode(extracted_tag);
                index = activeUsersList.indexOf(present);
                extracted_tag = extractFields(restOfTheString, "-");
            }

            if (index != -1) {
                found = true;
            }
            return found;
        }
        return false;
    }

    /**
     * Builds initials from the first character and the first letter or digit after a space, at
     * most two: RED TEAM gives RT and RED gives R. The loop stops one short of the end so charAt(i
     * + 1) stays in range; the name must not be empty.
     */
    private String findCaps(String sourceString) {

        StringBuilder allCaps = new StringBuilder();

        allCaps.append(sourceString.charAt(0));

        for (int i = 1; i < sourceString.length() - 1; i++) {
            if (sourceString.charAt(i) == ' ') {
                if (Character.isLetterOrDigit(sourceString.charAt(i + 1))) {
                    allCaps.append(sourceString.charAt(i+1));
                }
            }

            if (allCaps.length() == 2) {
                break;
            }
        }
        return allCaps.toString();
    }

    /**
     * Entering dims every row's text button to TRANSPARENT_COLOR and relabels the two header
     * buttons as cancel and delete, which backToListening and backToSessions then act on; leaving
     * restores full alpha and the normal labels.
     */
    protected void setEditMode(boolean start) {

        if (start) {
            edit_mode = true;
            backButton.setText(getString(android.R.string.cancel).toUpperCase());
            sessionButton.setText(R.string.delete);
            for (int i = 0; i < dynamiclayout.getChildCount(); i++) {
                // Child 0 of each row is its text button, whose alpha carries the selection.
                LinearLayout child = (LinearLayout) dynamiclayout.getChildAt(i);
                child.getChildAt(0).setAlpha(TRANSPARENT_COLOR);
            }
        }
   
        if (!start) {
            edit_mode = false;
            backButton.setText(R.string.restart_listening);
            sessionButton.setText(R.string.back_to_sessions);
            for (int i = 0; i < dynamiclayout.getChildCount(); i++) {
                LinearLayout child = (LinearLayout) dynamiclayout.getChildAt(i);
                child.getChildAt(0).setAlpha(VISIBLE_COLOR);
            }
        }
    }

    /**
     * Plays the tapped track from offset_ms. The player dialog is shown before the task starts,
     * since the task's progress updates write into its views.
     */
    public void playAudio(View v) {

        // currentId is the row id; the track lists are indexed by its position in tracksIdList.
        currentId = v.getId();

        displaySeekbarDialog(tracksIdList.indexOf(currentId));

        // Any earlier playback is stopped, its track released and its task cancelled before a new
        // one starts, so two tasks never write to audio at the same time.
        if (audioTrack != null) {
            audioTrack.release();
        }

        if (playTask != null) {
            playTask.cancel(true);
        }

        playTask = new PlayAudio();
        playTask.execute(tracksIdList.indexOf(currentId));

        SessionActivity.logEventFirebase("play_track");
    }

    /**
     * The playback task last started, if any; cancelled and replaced whenever playback restarts.
     */
    PlayAudio playTask;

    /**
     * Streams one raw track, given as its index in the track lists, into a new AudioTrack buffer
     * by buffer, optionally smoothed, and reports the percentage read. It runs while isPlaying
     * stays true, so clearing that flag stops it after the current buffer.
     */
    private class PlayAudio extends AsyncTask<Integer, Integer, Void> {


        @Override
        protected Void doInBackground(Integer... params) {

            // Set by the task itself; callers clear it to stop the previous task before starting
            // this one.
            isPlaying=true;

            frequency = frequencyList.get(params[0]);
            int channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;

            int audioEncoding = RecordActivity.audioEncoding;

            short[] audiodata;
            short[] audiodata_nr;
            byte[] byteData;
            // Twice the minimum size, in bytes; each read fills byteData with that many bytes,
            // which become half as many 16-bit samples, and the track itself gets twice this size.
            int buffersize =  AudioTrack.getMinBufferSize(frequency, channelConfiguration, audioEncoding)*2;

            audiodata = new short [buffersize/2];
            audiodata_nr = new short [buffersize/2];
            byteData = new byte[buffersize];
            // Lets the first progress update of this task size the play button once.
            set_button_dimension = true;

            //create an audiotrack object
            try {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        frequency,
                        channelConfiguration,
                        audioEncoding,
                        buffersize*2,
                        AudioTrack.MODE_STREAM);

                audioTrack.play();

                if (isPlaying) {
                    // Closes the file left open by an earlier task before opening this track.
                    if (raf != null) {
                        raf.close();
                    }
                    raf = new RandomAccessFile(tracksPathList.get(params[0]), "r");
                    // Converts the offset to a byte position at two bytes per mono sample: 2000 ms
                    // at 16000 Hz skips 64000 bytes.
                    float offset_seconds = offset_ms/1000f;
                    bufferBigSize = 2*(int)(offset_seconds*frequency);
                    raf.skipBytes(bufferBigSize);
                }

                // Reads only while a whole buffer remains, so a final part shorter than one buffer
                // is not played.
                while (isPlaying && (raf.getFilePointer() <= raf.length() - 2*(audiodata.length))) {
                        ind_play = 0;
                        raf.readFully(byteData);
                        // Raw files hold big-endian samples, so bytes are paired in that order.
                        ByteBuffer.wrap(byteData)
                                .order(ByteOrder.BIG_ENDIAN)
                                .asShortBuffer() // create a ShortBuffer view
                                .get(audiodata);

                    // A one-pole low-pass: each output is mostly the previous output plus about 13
                    // percent of the new sample, which damps rapid changes. Starting from 0, a
                    // steady input of 1000 gives about 133, then 248, approaching 1000.
                    if (noise_reduction) {
                        audiodata_nr[0] = audiodata[0];
                        for (int i = 0; i < audiodata.length; i++) {
                            audiodata_nr[i] = (short) (coeff_den * (audio_old) + coeff_num * (audiodata[i]));
                            audio_old = audiodata_nr[i];
                        }
                        // From here audiodata and audiodata_nr are one array, so later buffers are
                        // read into it and filtered in place; each output needs only its own input
                        // and the previous output, so this gives the same result.
                        audiodata = audiodata_nr;
                    }

                    // write the read data in
                    if (isPlaying) {

                        // Percentage of the file read, for example 25 once 250000 of 1000000 bytes
                        // are consumed.
                        progresso_perc = 100.0f * raf.getFilePointer() / raf.length();
                        if (!is_sliding) {
                            publishProgress((int) (progresso_perc));
                        }

                        if (isPlaying) {
                            audioTrack.write(audiodata, 0, audiodata.length);
                        }
                    }
                }

                // After a full run the end is reported as 100 so the dialog shows the full
                // duration and resets.
                if (isPlaying && (raf.getFilePointer() >= raf.length() - 2*(audiodata.length))) {

                    progresso_perc = 100.0f;
                    publishProgress((int) (progresso_perc));
                }

            } catch (Exception e) {
                // Any failure ends the task with only a log entry.
                Log.e("AudioTrack", "Playback Failed: "+e);
            }
            return null;
        }


        /**
         * Runs on the UI thread. Elapsed time is duration times the read percentage, so 25 percent
         * of 120000 ms shows 00:30 through the UTC mm:ss format. At 100 percent it shows the full
         * duration, stops, restores the play icon and the screen timeout, and resets offset_ms so
         * the next play starts over.
         */
        @Override
        protected void onProgressUpdate(Integer... progresso_play) {

            // The parameter shadows the field of the same name, so the activity field is named
            // explicitly.
            PlayActivity.this.progresso_play = progresso_play[0];

            if (isPlaying) {
                durata_i = new Date((int)(duration_ms_i * progresso_perc / 100));
                timeButton.setText(durationFormat.format(durata_i));

                if (set_button_dimension) {
                    playButton.setLayoutParams(new LinearLayout.LayoutParams(timeButton.getHeight()*2, timeButton.getHeight()*2));
                    set_button_dimension = false;
                }
                seekBar.setProgress(progresso_play[0]);
            }

            if (((int)progresso_perc) == 100) {
                durata_i = new Date(duration_ms_i);
                timeButton.setText(durationFormat.format(durata_i));
                isPlaying = false;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    playButton.setBackgroundResource(R.drawable.play);
                offset_ms = 0;
            }
        }
    }

    /**
     * Stops the running task after its current buffer without saving the position, unlike goPause.
     */
    public void stopPlaying() {

        isPlaying = false;
    }

    /**
     * In edit mode this button reads cancel and only leaves edit mode. Otherwise it stops playback
     * and returns to RecordActivity for the same session, clearing activities above it.
     */
    public void backToListening(View v) {

        if (!edit_mode) {
            isPlaying = false;
            Intent intent = new Intent(getApplicationContext(), RecordActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("path", filePathString);
            intent.putExtra("sessionName", sessionName);
            startActivity(intent);
            finish();
        } else {
            setEditMode(false);
        }
    }

    /**
     * Outside edit mode it stops playback, calls SessionActivity.goForADS and returns to the
     * session list. In edit mode this button reads delete: it counts rows above TRANSPARENT_COLOR
     * alpha and asks for confirmation only when at least one is selected.
     */
    public void backToSessions(View v) {

        if (!edit_mode) {
            isPlaying = false;
            SessionActivity.goForADS();
            Intent intent = new Intent(getApplicationContext(), SessionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            delete_count = 0;
            if (edit_mode) {
                for (int i = 0; i < dynamiclayout.getChildCount(); i++) {
                    LinearLayout child = (LinearLayout)dynamiclayout.getChildAt(i);
                    if(child.getChildAt(0).getAlpha() > TRANSPARENT_COLOR) {
                        delete_count++;
                    }
                }
            }

            if (delete_count > 0) {
                deleteDialog();
            }
        }
    }

    /**
     * Builds the player dialog for the track at list index current_selected, unless a dialog is
     * already showing, in which case that one stays. It keeps the screen on, resets smoothing to
     * off and wires the seek bar, play and pause, rename, delete, share and export. Dismissing it
     * in any way stops playback.
     */
    public void displaySeekbarDialog(int current_selected) {

        if (dialog==null || !dialog.isShowing()) {

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_play);

                durationFormat = new SimpleDateFormat("mm:ss");
                // UTC so that a Date built from elapsed milliseconds formats as elapsed time
                // rather than a clock time shifted by the local zone.
                durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                duration_ms_i = durationList.get(current_selected);

                String durationDialog;
                if (duration_ms_i < 60 * 1000)
                    durationDialog = Math.round(duration_ms_i / 1000f) + " " + str(R.string.seconds);
                else {
                    durationDialog = Math.round(duration_ms_i / (60 * 1000f)) + " " + str(R.string.minutes);
                }

                titleButton = (Button) dialog.findViewById(R.id.title_button);
                titleButton.setTypeface(font);
                String tit = "<p>" + nameList.get(current_selected) + "</p><small>" + durationDialog + "</small>";
                titleButton.setText(Html.fromHtml(tit), TextView.BufferType.SPANNABLE);
                titleButton.setEnabled(false);
                titleButton.setLineSpacing(0, 0.75f);
                timeButton = (Button) dialog.findViewById(R.id.time_button);
                timeButton.setTypeface(font);

                playButton = (ImageButton) dialog.findViewById(R.id.play_button);
                // Zero size until the first progress update, when timeButton has a measured height
                // to size it from.
                playButton.setLayoutParams(new LinearLayout.LayoutParams(0,0));
                playButton.setBackgroundResource(R.drawable.pause);

                    noise_reduction = false;
                    noiseButton = (Button) dialog.findViewById(R.id.noise_red_button);
                    noiseButton.setTypeface(font);
                    noiseButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            noise_reduction = !noise_reduction;
                            if (noise_reduction) {
                                noiseButton.setText(R.string.noise_reduction_on);
                            } else {
                                noiseButton.setText(R.string.noise_reduction_off);
                            }
                        };
                    });


                seekBar = (SeekBar) dialog.findViewById(R.id.seekBar);
                seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.app_colorA2), PorterDuff.Mode.SRC_IN);
                seekBar.getThumb().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.app_colorA2), PorterDuff.Mode.SRC_IN);
                seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // when tracking is stopped.
                        is_sliding = false;
                        // Turns the released position into milliseconds, so 40 percent of 120000
                        // ms is 48000. While playing, the task is restarted from there; when
                        // paused, the value waits for the next play press.
                        offset_ms = (int)(duration_ms_i*seek_progress/100);
                        if (isPlaying) {
                            isPlaying=false;
                            if (audioTrack != null) {
                                audioTrack.release();
                            }
                            if (playTask != null) {
                                playTask.cancel(true);
                            }
                            playTask = new PlayAudio();
                            playTask.execute(tracksIdList.indexOf(currentId));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // when touch detected.
                        is_sliding = true;
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The position follows playback, but only a user drag shows the dragged
                        // time, so 50 percent of 120000 ms shows 01:00.
                        progress_data = new Date((int)(duration_ms_i*progresso_perc/100));
                        seek_progress = progress;
                        // show the dragged position
                        if (fromUser) {

                            progress_data = new Date((int)((float)duration_ms_i*progress/100));
                            timeButton.setText(durationFormat.format(progress_data));
                        }
                    }
                });

                playButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Pause saves the position through goPause; play starts a new task from
                        // offset_ms after releasing the old track and task.
                        if (isPlaying) {
                            goPause();
                        } else {
                            if (audioTrack != null) {
                                audioTrack.release();
                            }
                            if (playTask != null) {
                                playTask.cancel(true);
                            }
                            playTask = new PlayAudio();
                            playTask.execute(tracksIdList.indexOf(currentId));
                            playButton.setBackgroundResource(R.drawable.pause);
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }

                    }
                });

                renameButton = (Button) dialog.findViewById(R.id.dialogButtonRename);
                renameButton.setTypeface(font);
                renameButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        renameDialog();
                        dialog.dismiss();
                    }
                });

                deleteButton = (Button) dialog.findViewById(R.id.dialogButtonDelete);
                deleteButton.setTypeface(font);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        deleteDialog();
                    }
                });

                shareButton = (Button) dialog.findViewById(R.id.dialogButtonShare);
                shareButton.setTypeface(font);
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exportFile();
                        shareFile();
                        dialog.dismiss();
                    }
                });

                exportButton = (Button) dialog.findViewById(R.id.dialogButtonExport);
                exportButton.setTypeface(font);
                exportButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exportFile();
                        Toast.makeText(getBaseContext(), sharePathString, Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Clearing isPlaying here stops the task whichever button or gesture
                            // closed the dialog.
                            isPlaying = false;
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });

                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    dialog.show();
                }
        }

    /**
     * Writes the current track as a WAV named after its title into Lecture_Notes_Files on external
     * storage, leaving the folder in sharePathString and the file in convertedFile, which
     * shareFile sends. frequency is set first because rawToWave writes it into the header. Notes
     * are skipped.
     */
    protected void exportFile() {

        if (!isItNote(currentId)) {
            // currentId is a row id: its position in tracksIdList indexes the track lists.
            int track = tracksIdList.indexOf(currentId);
            frequency = frequencyList.get(track);
            sharePathString = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Lecture_Notes_Files";
            File directory = new File(sharePathString);
            directory.mkdirs();
            convertedFile = new File(sharePathString, nameList.get(track) + ".wav");

            // Stops any playback before the raw file is read.
            isPlaying = false;

            try {
                rawToWave(tracksPathList.get(track), convertedFile);
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends convertedFile, so exportFile must have run for the same row first; notes send nothing.
     */
    public void shareFile() {

        Intent intent = new Intent(Intent.ACTION_SEND);

        if (!isItNote(currentId)) {

            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Lecture Notes - " + nameList.get(tracksIdList.indexOf(currentId)));
            intent.putExtra(Intent.EXTRA_TEXT, str(R.string.recorded_with) + " " + getString(R.string.app_name) + " Lecture Notes - https://play.google.com/store/apps/details?id=" + getPackageName());
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(convertedFile));

            startActivity(Intent.createChooser(intent, str(R.string.share_track)));

            SessionActivity.logEventFirebase("share_track");
        }
    }

    /**
     * Stops the task, lets the screen time out, shows the play icon and stores the resume point
     * from the file position: 132300 bytes at 44100 Hz gives 1000 * 132300 / 44100 / 2 = 1500 ms,
     * two bytes per sample.
     */
    protected void goPause() {
        isPlaying = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (playButton != null) {
            playButton.setBackgroundResource(R.drawable.play);
        }
        try {
            if (raf != null) {
                offset_ms = (int)(1000f * raf.getFilePointer()/frequency)/2;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a new title and renames the current row's file, keeping every other field: a track
     * keeps timestamp, duration, frequency and users around the new title, and a note keeps its
     * timestamp. The input filter keeps underscores and dots out of the title, so the new name
     * still parses. An empty title changes nothing.
     */
    protected void renameDialog() {

        dialogRename = new Dialog(PlayActivity.this);
        dialogRename.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogRename.setContentView(R.layout.custom_insert_text);
        Button titleButton = (Button) dialogRename.findViewById(R.id.text_button);
        titleButton.setText(R.string.insert_new_name);
        titleButton.setTypeface(font);
        titleButton.setEnabled(false);

        Button dialogButton = (Button) dialogRename.findViewById(R.id.dialogButtonOK);
        dialogButton.setTypeface(font);

        input = (EditText) dialogRename.findViewById(R.id.track_name);
        input.setFilters(new InputFilter[]{new InputFilter.AllCaps(), inputFilter});
        input.setTypeface(font);

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!input.getText().toString().isEmpty()) {
                    //rename
                    currentFile = getFile(currentId);
                    if (!isItNote(currentId)) {
                        newNameFile = new File(filePathString, prefixList.get(tracksIdList.indexOf(currentId)) + "_" + input.getText().toString() + "_" + frequencyList.get(tracksIdList.indexOf(currentId)) + "_" + usersCutList.get(tracksIdList.indexOf(currentId)) + ".pcm");
                    } else {
                        newNameFile = new File(filePathString, dataStringList.get(currentId) + "_" + input.getText().toString() + ".ser");
                    }
                    // The list is rebuilt afterwards so ids and parallel lists match the new
                    // names.
                    currentFile.renameTo(newNameFile);

                    fillWithButtons();
                    SessionActivity.logEventFirebase("rename_track");
                }
                dialogRename.dismiss();
            }
        });

        dialogRename.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        dialogRename.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialogRename.show();
    }

    /**
     * Returns the file behind a row id from the track or note lists.
     */
    public File getFile(int currentId) {

        File file;

        if (!isItNote(currentId)) {
            file = tracksPathList.get(tracksIdList.indexOf(currentId));
        } else {
            file = notesPathList.get(notesIdList.indexOf(currentId));
        }

        return file;
    }

    /**
     * Confirms and deletes either the current row's file or, in edit mode, every selected row,
     * then rebuilds the list and leaves edit mode. The title shows the item's name, or in edit
     * mode the count set by backToSessions. No also leaves edit mode.
     */
    protected void deleteDialog() {

        dialogDelete = new Dialog(PlayActivity.this);

        dialogDelete.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDelete.setContentView(R.layout.custom_confirm);

        Button titleButton = (Button) dialogDelete.findViewById(R.id.text_button);

        if (edit_mode) {
            titleButton.setText(str(R.string.delete) + " " + Integer.toString(delete_count) + " " + "?");
        } else {
            if (!isItNote(currentId)) {
                titleButton.setText(str(R.string.delete) + " " + nameList.get(tracksIdList.indexOf(currentId)) + " " + "?");
            } else {
                titleButton.setText(str(R.string.delete) + " " + notesTitleList.get(notesIdList.indexOf(currentId)) + " " + "?");
            }
        }
        titleButton.setEnabled(false);
        titleButton.setTypeface(font);

        Button dialogButton = (Button) dialogDelete.findViewById(R.id.dialogButtonYes);
        dialogButton.setTypeface(font);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!edit_mode) {

                    if (!isItNote(currentId)) {
                        pathFile = tracksPathList.get(tracksIdList.indexOf(currentId));
                    } else {
                        pathFile = notesPathList.get(notesIdList.indexOf(currentId));
                    }
                    pathFile.delete();

                } else {
                    // Child position j equals the row id because fillWithButtons numbers rows in
                    // the order it adds them, so j can index the id lists.
                    for (int j = 0; j < dynamiclayout.getChildCount(); j++) {
                        LinearLayout inlayout = (LinearLayout)dynamiclayout.getChildAt(j);
                        if(inlayout.getChildAt(0).getAlpha() > TRANSPARENT_COLOR) {
                            if (!isItNote(j)) {
                                pathFile = tracksPathList.get(tracksIdList.indexOf(j));
                            } else {
                                pathFile = notesPathList.get(notesIdList.indexOf(j));
                            }
                            pathFile.delete();
                        }
                    }
                }
                fillWithButtons();
                dialogDelete.dismiss();
                if (edit_mode) {
                    setEditMode(false);
                }
            }
        });

        Button dialogButton2 = (Button) dialogDelete.findViewById(R.id.dialogButtonNo);
        dialogButton2.setTypeface(font);
   
        dialogButton2.setOnClickListener(new View.OnClickListener() {
   
           @Override
           public void onClick(View v) {
               dialogDelete.dismiss();
               setEditMode(false);
           }
        });
   
        dialogDelete.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialogDelete.show();
    }

    /**
     * Any id absent from tracksIdList, including an unknown one, counts as a note.
     */
    public boolean isItNote(int currentId) {

        return tracksIdList.indexOf(currentId) < 0;
    }


    /**
     * Writes a 44-byte RIFF header for 16-bit mono PCM at frequency, then copies the raw samples
     * with each byte pair swapped, turning big-endian samples into the little-endian order WAV
     * uses. Copying goes in whole chunks of at most 1024000 bytes and then one remainder chunk: a
     * 2500000-byte file gives two chunks of 1024000 and a remainder of 452000.
     */
    private void rawToWave(final File rawFile, final File waveFile) throws IOException {

        output = null;

        try {

            output = new DataOutputStream(new FileOutputStream(waveFile));

            // WAVE header
            writeString(output, "RIFF"); // chunk id
            // The RIFF size counts everything after this field: the remaining 36 header bytes plus
            // the data.
            writeInt(output, 36 + (int) rawFile.length()); // chunk size
            writeString(output, "WAVE"); // format
            writeString(output, "fmt "); // subchunk 1 id
            writeInt(output, 16); // subchunk 1 size
            writeShort(output, (short) 1); // audio format (1 = PCM)
            writeShort(output, (short) 1); // number of channels
            writeInt(output, frequency); // sample rate
            // Two bytes per mono sample, so 44100 Hz gives 88200 bytes per second.
            writeInt(output, frequency * 2); // byte rate
            writeShort(output, (short) 2); // block align
            writeShort(output, (short) 16); // bits per sample
            writeString(output, "data"); // subchunk 2 id
            writeInt(output, (int) rawFile.length()); // subchunk 2 size
            // Audio data (conversion big endian -> little endian)
            int bufferSize = Math.min(1000*1024, (int) rawFile.length());
            short[] audiodata = new short[bufferSize/2];
            ByteBuffer byteData = ByteBuffer.allocate(audiodata.length * 2);
            byte[] byteDataWave = new byte[bufferSize];


            double raf_steps = Math.floor(rawFile.length()/((double)bufferSize));
            inputStream = null;
            inputStream = new DataInputStream(new FileInputStream(rawFile));

            for (int i = 0; i < raf_steps; i++) {

                byteData.clear();
                inputStream.read(byteDataWave);

                // Reading each pair as little-endian and writing it back through a big-endian
                // ByteBuffer reverses the pair's bytes.
                ByteBuffer.wrap(Arrays.copyOf(byteDataWave, bufferSize))
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer() // create a ShortBuffer view
                        .get(audiodata); // get the shorts from buffer

                for (int j = 0; j < audiodata.length; j++) {
                    byteData.putShort(audiodata[j]); // fill the bytes in the bytebuffer again with right-endian
                }
                output.write(byteData.array());
            }
            // Whatever the whole chunks did not cover; zero when the file fits in one chunk.
            ByteBuffer byteData_process = ByteBuffer.allocate((int)(rawFile.length() - (raf_steps*bufferSize)));
            short[] audiototalprocess = new short[byteData_process.limit()/2];
            byte[] byteDataprocess = new byte[byteData_process.limit()];
            inputStream.read(byteDataprocess);
            ByteBuffer.wrap(Arrays.copyOf(byteDataprocess, byteDataprocess.length))
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer() // create a ShortBuffer view
                    .get(audiototalprocess);

            for (int k = 0; k < audiototalprocess.length; k++) {
                byteData_process.putShort(audiototalprocess[k]); // fill the bytes in the bytebuffer again with right-endian
            }

            output.write(byteData_process.array());

        } finally {
            if (output != null) {
                output.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
   
    /**
     * Writes the four bytes low first, since write keeps only the low 8 bits of its argument:
     * 88200 becomes 0x88, 0x58, 0x01, 0x00.
     */
    private void writeInt(final DataOutputStream output, final int value) throws IOException {
   
            output.write(value >> 0);
            output.write(value >> 8);
            output.write(value >> 16);
            output.write(value >> 24);
    }
   
    /**
     * Same low-byte-first order in two bytes.
     */
    private void writeShort(final DataOutputStream output, final short value) throws IOException {
   
            output.write(value >> 0);
            output.write(value >> 8);
    }
   
    /**
     * Writes the low byte of each character, which is exact for the ASCII chunk ids.
     */
    private void writeString(final DataOutputStream output, final String value) throws IOException {
   
            for (int i = 0; i < value.length(); i++) {
                output.write(value.charAt(i));
            }
    }

    /**
     * Streams used by rawToWave, held in fields so its finally block can close whichever was
     * opened.
     */
    private DataInputStream inputStream;
    private DataOutputStream output;

    /**
     * Pauses when the activity is no longer visible, keeping the position in offset_ms.
     */
    public void onStop() {

        goPause();
        super.onStop();
    }

    public String str(int id) {

        return getResources().getString(id);
    }
    
    /**
     * Picks the unit from the base-1024 logarithm and prints at most one decimal: 1536000 bytes
     * give digit group 2 and 1536000 / 1048576, shown as 1.5 in the third unit. Sizes of zero or
     * less print 0; the unit array covers up to the fifth unit.
     */
    public String readableFileSize(long size) {

            if (size <= 0) {
                return "0";
            }

            final String[] units = new String[] {str(R.string.byte_final), "k"+str(R.string.byte_final), "M"+str(R.string.byte_final), "G"+str(R.string.byte_final), "T"+str(R.string.byte_final)};
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    
    /**
     * Formats a millisecond time with the given pattern in the default time zone.
     */
    public static String getDate(long milliSeconds, String dateFormat)
    {
            // Create a DateFormatter object for displaying date in specified format.
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
   
            // Create a calendar object that will convert the date and time value in milliseconds to date.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(milliSeconds);
            return formatter.format(calendar.getTime());
    }

    private InputFilter inputFilter;
    /**
     * Creates the filter used by the title inputs, passing letters, digits and space characters
     * and dropping everything else, so typing A_B.C yields ABC. Keeping underscores and dots out
     * matters because file names are split on them. Returning null accepts the input unchanged;
     * otherwise the filtered text keeps the source's spans.
     */
    private void setCharFilter () {

        inputFilter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {

                StringBuilder builder = new StringBuilder(end - start);
                boolean allCharAllowed = true;

                for (int i = start; i < end; i++) {

                    char c = src.charAt(i);
                    if (isCharAllowed(c)) {
                        builder.append(c);
                    } else {
                        allCharAllowed = false;
                    }
                }

                if (allCharAllowed) {
                    return null;
                }

                if (src instanceof Spanned) {

                    SpannableString spannableString = new SpannableString(builder);
                    TextUtils.copySpansFrom((Spanned) src, start, builder.length(), null, spannableString, 0);
                    return spannableString;

                } else {
                    return builder;
                }
            }

            private boolean isCharAllowed(char c) {

                return Character.isLetterOrDigit(c) || Character.isSpaceChar(c);
            }
        };
    }

    /**
     * Back leaves edit mode first and only then leaves the activity.
     */
    @Override
    public void onBackPressed () {
        if (edit_mode) {
            setEditMode(false);
        } else {
            super.onBackPressed();
        }
    }

    private void setAds () {
    }

    private void shareBitmap (Bitmap draw, String fileNameToSave) {
    }

    public void openUsers (View view) {
        displayUsersDialog();
    }
}
