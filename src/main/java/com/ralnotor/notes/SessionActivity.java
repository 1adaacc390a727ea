/*
 * Lists recording sessions, each a folder directly under the app's internal files directory, as
 * buttons. From them the user records in a session, browses its recordings, renames it or deletes
 * it. onCreate measures the screen, loads fonts and animations, then calls fillWithButtons. That
 * method scans the folders and builds one button per session, showing its file count and total
 * size. It also marks the folder saved under "listening_path" in the default shared preferences as
 * the default session. Dialogs create sessions, edit quality and length preferences, start an
 * in-app purchase that clears the ads flag, and ask for a rating before the activity finishes.
 */
package com.ralnotor.notes;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralnotor.notes.util.IabHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class SessionActivity extends Activity {

    /**
     * nameList, fileList and indexList run in parallel and are rebuilt by each fillWithButtons
     * call. Position k holds the session whose button has id k, and indexList.get(k) is that
     * session's index in the sorted list array.
     */
    public ArrayList<String> nameList = new ArrayList<String>();
    public ArrayList<File> fileList = new ArrayList<File>();
    public ArrayList<Integer> indexList = new ArrayList<Integer>();
    public ArrayList<Long> durationList = new ArrayList<Long>();
    /**
     * Recording length choices in seconds, filled by initializeLengths. The options dialog's seek
     * bar positions index into this list.
     */
    public ArrayList<Integer> lengthList = new ArrayList<Integer>();
    public ArrayList<Integer> qualityList = new ArrayList<Integer>();

    private View mDecorView;

    /**
     * Id of the session button last tapped, which is also its position in nameList; the session
     * popup and the rename and delete dialogs read it.
     */
    protected int current_session;
    protected int current_file_index;
    /**
     * Set just before a dialog is dismissed so that the next window focus gain skips the entry
     * animations once; onWindowFocusChanged clears it.
     */
    private boolean dont_animate = false;
    protected File folderFile;
    protected File newNameFile;
    /**
     * Absolute path of the internal files directory, set in onCreate; every session folder is
     * created directly inside it.
     */
    static public String mainPathString;

    /**
     * Pixel equivalents of 40, 30, 20, 10 and 5 dp, rounded to the nearest pixel in onCreate.
     */
    private int padding_40dp;
    private int padding_30dp;
    private int padding_20dp;
    private int padding_10dp;
    private int padding_5dp;

    private Button header;
    private Button options;
    private Button addButton;
    private ImageButton adsButton;

    private ImageButton start_listening_button;
    private LinearLayout start_listening_layout;
    private TextView start_listening_text;

    /**
     * Status bar height in pixels, or 0 when the system dimension cannot be found.
     */
    public  static int titleBarHeight;
    private WindowManager.LayoutParams params;
    private float scale;
    private Animation slide_down;
    private Animation slide_up;
    private Animation slide_up_up;
    private LayoutAnimationController controller;

    private Typeface font_header;
    private Typeface font_bold;
    private Typeface font;
    private Dialog dialog;
    private Dialog dialogRename;
    private Dialog dialogDelete;
    private EditText input;
    private ScrollView scrollView;
    public LinearLayout dynamiclayout;

    private File mfile;
    private File[] list;
    private File[] childfile;
    private int i;
    private DisplayMetrics displaymetrics;
    private Handler handler;
    private Runnable r;
    /**
     * Loop index into list, kept as a field because getSessionText reads list[ind_k] and
     * childfile; that method only gives a correct label while the fillWithButtons loop is on that
     * entry.
     */
    private int ind_k;
    /**
     * Sum in bytes of the current session's files, excluding the temporary files deleted during
     * the scan.
     */
    private int total_size;

    /**
     * Set by setDefButton; when it is still false after the scan, fillWithButtons makes the first
     * session the default and rebuilds.
     */
    private boolean found_listening_path;
    private boolean rated;
    private int ask_for_pay_count;

    private SeekBar seekBar1 ,seekBar2, seekBar3,seekBar0;
    private Button timeButton1, timeButton2, timeButton3,timeButton0, dollar_button_1,dollar_button_2,dollar_button_3,dollar_button_4,dollar_button_5;
    private Button reason1,reason2,reason3;
    private Button qualityButton;
    private Button titleButton;
    private Button okButton;
    private Button defaultButton;
    /**
     * Path of the default session folder, persisted under "listening_path" and passed to
     * RecordActivity by startListeningDefault.
     */
    private String listening_path;
    /**
     * Path remembered by ToListening so that onRequestPermissionsResult can retry the same start
     * after the user answers the permission request.
     */
    private String listening_path_before_permissions;
    protected String sessionName;
    /**
     * True only until the first fillWithButtons call on first run, when an empty files directory
     * gets an untitled session folder.
     */
    private boolean create_default_buttons;

    private Runnable ADSrunnable;

    protected int quality;

    /**
     * While true, the options dialog's OK button opens the purchase prompt instead of saving;
     * removeAds clears it and the onResume ad step depends on it.
     */
    public static boolean show_ads;
    private int THRESH_ASK_FOR_MONEY = 4;
    /**
     * Number added to next_ask_for_rate each time the user declines the rating prompt.
     */
    private static final int THRESH_ASK_FOR_RATE = 3;
    public static final int last_day = 900;
    /**
     * Default lengths in seconds; all three appear in lengthList, at positions 1, 4 and 7, so
     * getProgressIndex finds them.
     */
    public static final int DEFAULT_LENGTH1 = 10;
    public static final int DEFAULT_LENGTH2 = 30;
    public static final int DEFAULT_LENGTH3 = 300;
    /**
     * Default quality, one of the three values 11025, 22050 and 44100 that the options quality
     * button cycles through.
     */
    public static final int DEFAULT_QUALITY = 22050;
    /**
     * Set in onPause, and by every fillWithButtons call, so that onResume rebuilds the list after
     * the user returns from recording or playback.
     */
    private boolean redraw_buttons;
    protected boolean nameSet;
    private String pay_amount;
    private boolean payed;
    private boolean free_app_version;
    private int next_ask_for_money;
    private int next_ask_for_rate;
    private InputFilter inputFilter;
    private int record_sessions_count;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView; Android throws if it is
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_session);

        // The real display metrics set the start button and ads button sizes as fractions of the
        // screen height.
        displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        //get padding in different screen densities (depending of dp)
        scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding; with density 1.5, 10 dp gives (int)(15 + 0.5) = 15
        // px, and with density 2.0, 5 dp gives (int)10.5 = 10 px.
        padding_5dp = (int) (5* scale+0.5f);
        padding_10dp = (int) (10* scale+0.5f);
        padding_20dp = (int) (20* scale+0.5f);
        padding_30dp = (int) (30* scale+0.5f);
        padding_40dp = (int) (40* scale+0.5f);
        titleBarHeight = getStatusBarHeight();

        free_app_version = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("free_app_version", false);

        mainPathString = getApplicationContext().getFilesDir().getAbsolutePath();

        // The fallback joins the files path and the uppercased untitled string with no separator.
        // It therefore equals no folder path, and fillWithButtons falls back to the first session
        // until setDefButton stores a real path.
        listening_path = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("listening_path", mainPathString+getString(R.string.untitled).toUpperCase());

        handler = new Handler();

        //prepare fonts
        font_bold = Typeface.createFromAsset(getAssets(), "Comfortaa-Bold.ttf");
        font = Typeface.createFromAsset(getAssets(), "Comfortaa-Regular.ttf");
        font_header = Typeface.createFromAsset(getAssets(), "Cinzel-Regular.otf");

        //prepare animations
        slide_down = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_down);
        slide_up = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_up);
        slide_up_up = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_up_up);

        dynamiclayout = (LinearLayout) findViewById(R.id.dynamic);

        // Must be read before fillWithButtons, which creates the untitled default folder only
        // while this flag is true.
        create_default_buttons = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("create_default_buttons", true);

        //fill screen with buttons
        fillWithButtons();

        // Fills lengthList, which the options dialog needs for its seek bar ranges and labels.
        initializeLengths();

        // Clears and persists the first-run flag, so that the default folder is never recreated on
        // later launches, even after every session has been deleted.
        create_default_buttons = false;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        editor.putBoolean("create_default_buttons", false);
        editor.commit();

        // Builds inputFilter before any name dialog can attach it to its text field.
        setCharFilter();

        // Stored in a static field so that static logEventFirebase can reach it; that method
        // swallows any failure, including calls made before this assignment.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Asks the billing service for a purchase intent for the SKU formed by noAdsSKU followed by
     * pay_amount. It launches the intent with request code 1001, which onActivityResult handles.
     * Any exception, such as a missing service or intent, is only printed, and no purchase starts.
     */
    public void buyClick(View view) {
        String input = noAdsSKU+pay_amount;

        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), input, "inapp", devPayload);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            logEventFirebase("click_remove_ads");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClickAdsButton(View view) {
    }

    /**
     * Purchase prompt shown by the options OK button while ads are on. "Yes" starts the purchase
     * of the plain noAdsSKU under request code 1001. "No" sets dont_animate, so closing the dialog
     * does not replay the screen animations.
     */
    private void thanksDialog() {
        dialogThanks = new Dialog(this);
        dialogThanks.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogThanks.setContentView(R.layout.custom_thanks);

        TextView message = (TextView) dialogThanks.findViewById(R.id.myTextView);
        message.setText(R.string.thanks);
        message.setTypeface(font);

        Button dialogButtonYes = (Button) dialogThanks.findViewById(R.id.dialogButtonYes);
        dialogButtonYes.setTypeface(font);

        dialogButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), noAdsSKU, "inapp", devPayload);
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                    logEventFirebase("click_remove_ads");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialogThanks.dismiss();
            }
        });

        Button dialogButtonNo = (Button) dialogThanks.findViewById(R.id.dialogButtonNo);
        dialogButtonNo.setTypeface(font);

        dialogButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dont_animate = true;
                dialogThanks.dismiss();
            }
        });

        // Window animations must be set before show to apply to this dialog's appearance.
        dialogThanks.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        dialogThanks.show();
    }

    ///////////////////////////////////////////////////////////////
    ///// METHODS FOR IN_APP PURCHASE PROCESS /////////////////////
    ///////////////////////////////////////////////////////////////

    public static boolean timeToShowADS;
    /**
     * With the counter starting at 2 and a threshold of 3, the first goForADS call reaches 3 and
     * sets timeToShowADS. After that the counter restarts at 0, so every third call sets it again.
     */
    private static int ADScounter = 2;
    private static int timesBeforeAds = 3;

    private Bundle ownedItems;

    public IInAppBillingService mService;

    public ServiceConnection mServiceConn;
    private Dialog dialogThanks;
    static final String ITEM_SKU = "ads_off";

    IabHelper mHelper;
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    public static String noAdsSKU = "ads_off";
    /**
     * Developer payload sent with each purchase request, formed by ITEM_SKU followed by
     * "_purchase".
     */
    public static String devPayload = ITEM_SKU+"_purchase";
    public static FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Logs an event with an empty parameter bundle. Any exception, including a null analytics
     * instance, is ignored so that analytics can never interrupt the UI.
     */
    public static void logEventFirebase(String eventName)
    {
        try
        {
            Bundle itemBundle = new Bundle();
            mFirebaseAnalytics.logEvent(eventName, itemBundle);

        } catch (Exception e)
        {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only purchase flows started with request code 1001 are handled; other request codes fall
        // through with no effect.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Any purchase result that parses as JSON and carries a productId removes ads. A
            // missing productId throws JSONException, leaves ads on and logs the failure event.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku =  jo.getString("productId");

                    removeAds();

                    Toast.makeText(this, "Thank you! :)", Toast.LENGTH_LONG).show();
                    logEventFirebase("buy_remove_ads");

                }
                catch (JSONException e) {
                    Toast.makeText(getApplicationContext(),"Purchase Failed", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    logEventFirebase("fail_remove_ads");
                }
            }
        }
    }

    /**
     * Persists "ads" as false and clears the static show_ads, so the change holds for the running
     * process and is stored for later reads.
     */
    private void removeAds() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        editor.putBoolean("ads",false);
        editor.commit();

        show_ads = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disposes the purchase helper and drops the reference; the service is unbound only when a
        // binding exists.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;

        if (mService != null) {
            unbindService(mServiceConn);
        }

    }

    /**
     * Looks up the platform's status_bar_height dimension by name; a lookup that returns id 0
     * means it was not found, and 0 px is returned.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    /**
     * Builds the filter used by both name dialogs. It keeps only letters, digits and space
     * characters, so path separators and underscores never reach a folder name. fillWithButtons
     * hides any folder whose name contains an underscore, so this filtering keeps user-made
     * sessions visible.
     */
    private void setCharFilter() {
        inputFilter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                StringBuilder builder = new StringBuilder(end - start);

                boolean allAllowed = true;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (isCharAllowed(c))
                        builder.append(c);
                    else
                        allAllowed = false;
                }

                // Returning null tells the text framework to accept the typed text unchanged;
                // otherwise the stripped text replaces it. For example, typing "A/B" inserts "AB".
                if (allAllowed) {
                    return null;
                }

                // When the source carries spans, a SpannableString is returned so that styling on
                // the kept characters is carried over.
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(builder);
                    TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, sp, 0);
                    return sp;
                }
                else {
                    return builder;
                }
            }

            private boolean isCharAllowed(char c) {
                return Character.isLetterOrDigit(c) || Character.isSpaceChar(c);
            }
        };

    }


    @Override
    public void onResume() {
        super.onResume();

        // The ad runnable is posted 200 ms after resume, and only when ads are on and goForADS has
        // marked a showing as due.
        if(show_ads && timeToShowADS) handler.postDelayed(ADSrunnable,200);


        // Because fillWithButtons sets redraw_buttons itself, the first resume after onCreate
        // rebuilds the list once more, and each return from another screen also rebuilds it.
        if(redraw_buttons)
        {
            fillWithButtons();
            redraw_buttons = false;
        }


    }

    /**
     * Asks the billing service for owned in-app items. A response code of 0 is success, and the
     * returned lists are walked in parallel by index. An owned noAdsSKU removes ads and shows a
     * welcome-back toast only while show_ads is still true, so a restore is reported once.
     */
    private void getPurchasedItems() {
        try {
            ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int response = ownedItems.getInt("RESPONSE_CODE");
        if (response == 0) {
            ArrayList<String> ownedSkus =
                    ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList =
                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList =
                    ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            String continuationToken =
                    ownedItems.getString("INAPP_CONTINUATION_TOKEN");

            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                String sku = ownedSkus.get(i);
                if(sku.equals(noAdsSKU))
                {
                    if(show_ads)
                    {
                        removeAds();
                        Toast.makeText(this, "Welcome back! Pro version detected :)", Toast.LENGTH_LONG).show();
                        logEventFirebase("restore_remove_ads");
                    }
                }

            }
        }
    }

    /**
     * Counts calls and sets timeToShowADS each time the counter reaches timesBeforeAds; see the
     * counter fields for the worked sequence.
     */
    public static void goForADS() {

        ADScounter++;

        if(ADScounter>=timesBeforeAds) {
            timeToShowADS = true;
            ADScounter=0;
        }

    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // Marks the list for rebuilding so that onResume refreshes counts, sizes and names after
        // another screen has changed the folders.
        redraw_buttons = true;
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Each focus gain replays the header, button and list entry animations unless dont_animate
        // is set. The flag is then cleared whatever the focus state, so it suppresses exactly one
        // replay.
        if(hasFocus&&!dont_animate) {

            findViewById(R.id.header_text).startAnimation(slide_down);
            findViewById(R.id.options_button).startAnimation(slide_up_up);
            findViewById(R.id.see_other).startAnimation(slide_up);
            findViewById(R.id.ads).startAnimation(slide_up);
            findViewById(R.id.start_listening_layout).startAnimation(slide_down);

            controller = AnimationUtils.loadLayoutAnimation(this, R.anim.list_layout_controller);
            dynamiclayout.setLayoutAnimation(controller);
            dynamiclayout.startLayoutAnimation();
        }

        if(dont_animate) dont_animate = false;


    }

    /**
     * Rebuilds the whole session list from disk. Besides the parallel lists and the button views,
     * it sets the default session and can call itself once more when no folder matches
     * listening_path. The deprecation suppression covers Html.fromHtml and getDrawable.
     */
    @SuppressWarnings("deprecation")
    private void fillWithButtons(){


        header = (Button) findViewById(R.id.header_text);
        options = (Button) findViewById(R.id.options_button);

        start_listening_button = (ImageButton) findViewById(R.id.start_listening_button);
        // The start button is a square one fifth of the screen height, for example 384 px on a
        // 1920 px tall screen.
        start_listening_button.getLayoutParams().height = displaymetrics.heightPixels/5;
        start_listening_button.getLayoutParams().width = displaymetrics.heightPixels/5;
        start_listening_button.requestLayout();

        start_listening_layout = (LinearLayout) findViewById(R.id.start_listening_layout);
        start_listening_text = (TextView) findViewById(R.id.start_listening_text);
        start_listening_text.setTypeface(font);


        nameList.clear();
        fileList.clear();
        indexList.clear();

        // All rows are removed and the "add new" button is added first, so a child count of 1
        // later means no sessions were listed.
        dynamiclayout.removeAllViews();

        scrollView = (ScrollView) findViewById(R.id.scrollview);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.setBackgroundColor(Color.parseColor("#ecf0f1"));


        //	FILL BUTTONS WITH TRACK NAMES	//

        adsButton = (ImageButton) findViewById(R.id.ads);
        BitmapDrawable ads = (BitmapDrawable) getResources().getDrawable(R.drawable.ads);
        adsButton.getLayoutParams().width = (int) (displaymetrics.heightPixels/4.5f);
        // Width is the screen height divided by 4.5 and height keeps the bitmap's aspect ratio.
        // For example, an 1800 px screen and a 200x100 bitmap give 400x200 px.
        adsButton.getLayoutParams().height = (int) (displaymetrics.heightPixels/4.5f*ads.getBitmap().getHeight()/ads.getBitmap().getWidth());


        mfile = new File(mainPathString);
        // This first listing only decides whether the first-run folder is needed; the directory is
        // listed again below so that a folder just created is included.
        list=mfile.listFiles();

        redraw_buttons = true;

        // The default folder is created only on first run and when the listing is null or empty.
        // Failures are printed and the list simply stays empty.
        if(create_default_buttons){
            try {
                if(list==null) createDefaultSessions();
                else{
                    if(list.length==0) createDefaultSessions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        addButton = new Button(this);
        addButton.setText(R.string.add_new);
        addButton.setTypeface(font_bold);
        addButton.setPadding(0,padding_30dp,0,padding_30dp);
        addButton.setBackgroundColor(Color.TRANSPARENT);
        addButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                displayNewSessionPopup();
                logEventFirebase("create_new_session");
            }
        });
        dynamiclayout.addView(addButton);

        // Re-listed and sorted by name so that button order, ids and indexList all follow
        // alphabetical order.
        list = mfile.listFiles();
        sortByName();

        found_listening_path = false;

        // ARE THERE ANY RECORDINGS?

        if (list!=null){

            //Create a Button for each existing file
            int k;
            // ind_k walks every entry while k counts only the buttons made. Skipped entries
            // advance ind_k but not k, so button id k matches nameList position k, and
            // indexList.get(k) gives ind_k.
            for (ind_k = 0, k = 0; ind_k < list.length; ind_k++){

                // Entries whose names contain either recorder marker or any underscore are not
                // treated as sessions and get no button.
                if (list[ind_k].getName().contains("COM.RECORDER")||list[ind_k].getName().contains("com.recorder")||list[ind_k].getName().contains("_")) continue;
                nameList.add(list[ind_k].getName());
                fileList.add(list[ind_k]);
                indexList.add(ind_k);
                addButton = new Button(this);
                total_size =0;

                childfile = list[ind_k].listFiles();

                if (childfile != null && childfile.length>0) {
                    // drop leftover temporary recordings, count the rest and sum their size
                    for (File file_i : childfile)
                    {
                        // Files whose names contain RecordActivity.mFileName are deleted during
                        // the scan, and the others add their length to total_size. The folder is
                        // then listed again, so the file count excludes the deleted ones.
                        if(file_i.getName().contains(RecordActivity.mFileName)) file_i.delete();
                        else total_size += file_i.length();
                    }
                    childfile = list[ind_k].listFiles();
                }


                // Must run after childfile and total_size are set for this entry, because
                // getSessionText reads them together with list[ind_k].
                String length_title = getSessionText();

                addButton.setAllCaps(false);
                addButton.setLineSpacing(0, 1.0f);

                addButton.setText(Html.fromHtml(length_title), TextView.BufferType.SPANNABLE);
                addButton.setTypeface(font);
                addButton.setBackgroundColor(Color.TRANSPARENT);
                addButton.setId(k);

                addButton.setMinimumHeight(0);
                addButton.setPadding(0, 0, 0, 0);

                addButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);


                //SETTING EVENT LISTENER FOR THE BUTTON

                addButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v){
                        // The button id is the k given above, so the popup can index nameList with
                        // it.
                        current_session = v.getId();
                        displaySessionPopup();
                    }
                });

                // The entry whose path equals the saved listening_path becomes the default through
                // setDefButton and is drawn bold in the accent color.
                if (list[ind_k].getPath().equals(listening_path)){

                    setDefButton(ind_k);

                    addButton.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.app_colorA1));
                    addButton.setTypeface(font_bold);


                }
                dynamiclayout.addView(addButton);
                k++;

            }
        }

        for (int i = 0;i<dynamiclayout.getChildCount();i++)
        {
            Log.d("audio",Integer.toString(dynamiclayout.getChildAt(i).getId()));
        }

        // Only the "add new" button exists, so the start label asks the user to add a session.
        if (dynamiclayout.getChildCount() == 1) start_listening_text.setText(getString(R.string.start_listening2)+"\n("+getString(R.string.add_new)+")");
        // Sessions exist but none matched listening_path, so the first listed session becomes the
        // default. The rebuild then finds that path, so this recursion runs at most one extra
        // pass.
        if (dynamiclayout.getChildCount()>1&&!found_listening_path)
        {
            setDefButton(indexList.get(0));
            fillWithButtons();
        }
    }


    private void unfocusButtons() {

        dollar_button_1.setBackgroundColor(Color.TRANSPARENT);
        dollar_button_2.setBackgroundColor(Color.TRANSPARENT);
        dollar_button_3.setBackgroundColor(Color.TRANSPARENT);
        dollar_button_4.setBackgroundColor(Color.TRANSPARENT);
        dollar_button_5.setBackgroundColor(Color.TRANSPARENT);
    }

    private void unfocusButtons2() {

        reason1.setBackgroundColor(Color.TRANSPARENT);
        reason2.setBackgroundColor(Color.TRANSPARENT);
        reason3.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Builds the HTML label for list[ind_k]: the name on one line, then a small grey "count files
     * - size" line. A null listing shows 0 and "0 kB". Exactly one file uses the singular word.
     * Any other count, including an empty folder, uses the plural. For example, 3 files totaling
     * 2048 bytes show 3 and "2" with the kilo unit.
     */
    private String getSessionText() {
        return (childfile == null) ? list[ind_k].getName()+"<br> <small> <font color='"+str(R.string.app_color_grey)+"'>"+0+" "+getString(R.string.files)+" - </font>" + "<font color='"+str(R.string.app_color_grey)+"'>"+readableFileSize(0)+"</font></small> <br>" : ((childfile.length==1) ? list[ind_k].getName()+"<br> <small> <font color='"+str(R.string.app_color_grey)+"'>"+(childfile.length)+" "+getString(R.string.file)+" - </font>" + "<font color='"+str(R.string.app_color_grey)+"'>"+readableFileSize(total_size)+"</font></small> <br>" : list[ind_k].getName()+"<br> <small> <font color='"+str(R.string.app_color_grey)+"'>"+(childfile.length)+" "+getString(R.string.files)+" - </font>" + "<font color='"+str(R.string.app_color_grey)+"'>"+readableFileSize(total_size)+"</font></small> <br>");
    }

    /**
     * Sorts list in place by String.compareTo on names, which is case-sensitive; a null list or
     * one with a single entry is left as is.
     */
    public void sortByName() {

        if (list != null && list.length > 1) {

            Arrays.sort(list,new Comparator<File>() {
                @Override
                public int compare(File f1, File f2)
                {
                    return f1.getName().compareTo(f2.getName());
                }
            });

        }
    }

    /**
     * ind_l is an index into list, not a button id. It sets sessionName, the start label and
     * listening_path, and commits the path, so later launches open the same default.
     */
    private void setDefButton(int ind_l) {

        if (list.length>0){

            found_listening_path  = true;
            sessionName = list[ind_l].getName();
            start_listening_text.setText(getString(R.string.start_listening2)+"\n("+sessionName+")");
            listening_path = list[ind_l].getPath();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
            editor.putString("listening_path",listening_path);
            editor.commit();

        }
    }

    public void openOptions(View v) {
        //		DIALOG PROMPT WITH TIME LENGTHS;
        displayOptionsDialog();
        logEventFirebase("click_options");
    }

    public void seeOtherApps(View v)
    {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=4953443365699999896"));
        startActivity(i);
    }

    /**
     * Opens the new-session dialog when only the "add new" button exists or no default path is
     * known; otherwise it starts recording in the default session.
     */
    public void startListeningDefault(View v)
    {
        if(dynamiclayout.getChildCount()==1||listening_path==null) displayNewSessionPopup();
        else ToListening(listening_path);

    }

    /**
     * Creates the uppercased untitled folder and makes it the default, both in memory and in the
     * saved preferences.
     */
    private void createDefaultSessions() {

        sessionName = getString(R.string.untitled).toUpperCase();

        folderFile = new File(mainPathString, sessionName);
        folderFile.mkdirs();

        listening_path = folderFile.getPath();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        editor.putString("listening_path",listening_path);
        editor.commit();

    }

    public void ToListening(String fullPath)
    {
        // The path is saved before the permission check so that onRequestPermissionsResult can
        // call back with the same path once access is granted.
        this.listening_path_before_permissions = fullPath;

        // When a permission is missing, a request is made and this call returns without starting.
        // A null path is rejected only after the permission check passes.
        if (checkAndRequestPermissions()) {

            if (fullPath == null) return;

            listening_path = fullPath;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
            editor.putString("listening_path", listening_path);
            editor.commit();

            // RecordActivity receives the folder path and the current sessionName, so callers must
            // set sessionName before calling.
            Intent intent = new Intent(getApplicationContext(), RecordActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("path", fullPath);
            intent.putExtra("sessionName", sessionName);
            startActivity(intent);

        }
    }

    /**
     * Collects whichever of audio recording and external storage write access are not yet granted
     * and requests them together under request code 0. It returns true only when nothing is
     * missing.
     */
    private boolean checkAndRequestPermissions() {
        int permissionSDCard = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        int permissionRecordAudio = ContextCompat.checkSelfPermission(this, RECORD_AUDIO);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (permissionSDCard != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 0);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0:
                // Only the first result is checked. It belongs to audio recording when that was
                // missing, otherwise to storage. If a later permission was denied, the retry
                // through ToListening just requests it again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    ToListening(listening_path_before_permissions);
                else {
                    Toast.makeText(this, "Missing Permissions!", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Displays the dialog prompt for getting the new session name...
     */
    public void displayNewSessionPopup()
    {
        // Replaces the shared dialog field with a fresh name dialog each time it opens.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_insert_text);

        Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonOK);

        input = (EditText) dialog.findViewById(R.id.track_name);
        // AllCaps runs first and inputFilter second, so the typed name is uppercased and then
        // stripped to letters, digits and spaces.
        input.setFilters(new InputFilter[] {new InputFilter.AllCaps(), inputFilter });

        input.setHint(" ");

        dialogButton1.setText(R.string.start_listening);
        dialogButton1.setTypeface(font);

        Button textView = (Button) dialog.findViewById(R.id.text_button);
        textView.setText(R.string.insert_name);
        textView.setTypeface(font);

        dialogButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rejects empty and all-space input; "   " does nothing, and the dialog stays
                // open.
                if (!input.getText().toString().isEmpty() && !(input.getText().toString().trim().length() <= 0)) {

                    sessionName = input.getText().toString();
                    // mkdirs leaves an existing folder in place, so entering the name of an
                    // existing session just starts recording in it.
                    folderFile = new File(mainPathString, input.getText().toString());
                    folderFile.mkdirs();
                    dialog.dismiss();
                    ToListening(folderFile.getPath());
                }
            }
        });

        // show keyboard only when notification dialog appears...
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();

    }

    /**
     * Displays the dialog prompt for starting a recording, see folder containing recordings, editing or deleting the session...
     */
    public void displaySessionPopup() {

        // A new popup is built only when none is showing, so a second tap during display does not
        // stack another dialog.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_session);

            Button textView = (Button) dialog.findViewById(R.id.text_button);
            textView.setText(nameList.get(current_session));
            textView.setEnabled(false); //If I want it not to be clickable
            textView.setTypeface(font);

            Button dialogButton_loop = (Button) dialog.findViewById(R.id.listening_button);
            input = (EditText) dialog.findViewById(R.id.track_name);
            dialogButton_loop.setText(R.string.start_listening);
            dialogButton_loop.setTypeface(font);
            // mkdirs recreates the folder if it vanished, so recording can still start; the dialog
            // is dismissed before the activity starts.
            dialogButton_loop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sessionName = nameList.get(current_session);
                    folderFile = new File(mainPathString, nameList.get(current_session));
                    folderFile.mkdirs();
                    dialog.dismiss();
                    ToListening(folderFile.getPath());
                }
            });

            Button dialogButtonsee = (Button) dialog.findViewById(R.id.traks_button);
            input = (EditText) dialog.findViewById(R.id.track_name);
            dialogButtonsee.setText(R.string.your_recs);
            dialogButtonsee.setTypeface(font);
            // PlayActivity receives the session folder path and name; the popup closes after the
            // activity starts.
            dialogButtonsee.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    folderFile = new File(mainPathString, nameList.get(current_session));
                    sessionName = nameList.get(current_session);

                    Intent intent = new Intent(getApplicationContext(), PlayActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("path", folderFile.getPath());
                    intent.putExtra("sessionName",sessionName);

                    startActivity(intent);

                    dialog.dismiss();
                }
            });

            Button dialogButtonRename = (Button) dialog.findViewById(R.id.edit_button);
            dialogButtonRename.setText(R.string.rename_session);
            dialogButtonRename.setTypeface(font);
            dialogButtonRename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Suppresses the entry animations that focus regain would replay before the
                    // rename dialog opens.
                    dont_animate = true;
                    dialog.dismiss();
                    renameDialog();
                }
            });

            Button dialogButtonDelete = (Button) dialog.findViewById(R.id.delete_button);

            input = (EditText) dialog.findViewById(R.id.track_name);
            dialogButtonDelete.setText(R.string.delete_session);
            dialogButtonDelete.setTypeface(font);
            dialogButtonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dont_animate = true;
                    dialog.dismiss();
                    deleteDialog();
                }
            });

            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

            dialog.show();
        }
    }

    /**
     * Confirmation dialog for deleting the session at current_session. "No" only dismisses it and
     * suppresses the next entry animation.
     */
    protected void deleteDialog() {

        dialogDelete = new Dialog(this);
        dialogDelete.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDelete.setContentView(R.layout.custom_confirm);

        Button textView = (Button) dialogDelete.findViewById(R.id.text_button);
        textView.setText(str(R.string.delete) + " " + nameList.get(current_session) + "?");
        textView.setTypeface(font);

        Button yesButton = (Button) dialogDelete.findViewById(R.id.dialogButtonYes);
        yesButton.setTypeface(font);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                folderFile = new File(mainPathString, nameList.get(current_session));
                // Each direct child is deleted first, because File.delete removes a directory only
                // when it is empty.
                File[] list = folderFile.listFiles();

                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        list[i].getAbsoluteFile().delete();
                    }
                }

                folderFile.delete();
                // Index 0 of the old listing may be the deleted folder or a skipped entry; in that
                // case no button matches, and fillWithButtons falls back to the first remaining
                // session.
                setDefButton(0);
                fillWithButtons();

                dialogDelete.dismiss();
            }
        });

        Button noButton = (Button) dialogDelete.findViewById(R.id.dialogButtonNo);

        noButton.setTypeface(font);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dont_animate = true;
                dialogDelete.dismiss();
            }
        });

        dialogDelete.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;


        dialogDelete.show();
    }

    /**
     * Rename dialog, which reuses the name layout with the same uppercase and character filters as
     * the new-session dialog.
     */
    protected void renameDialog() {

        dialogRename = new Dialog(this);
        dialogRename.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogRename.setContentView(R.layout.custom_insert_text);

        Button textView = (Button) dialogRename.findViewById(R.id.text_button);
        textView.setText(R.string.insert_new_name);
        textView.setTypeface(font);

        Button dialogButton = (Button) dialogRename.findViewById(R.id.dialogButtonOK);
        dialogButton.setTypeface(font);

        input = (EditText) dialogRename.findViewById(R.id.track_name);
        input.setFilters(new InputFilter[] {new InputFilter.AllCaps(), inputFilter });
        input.setHint("");
        input.setTypeface(font);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty input just closes the dialog without renaming.
                if (!input.getText().toString().isEmpty()) {

                    //RENAME FILE NAME
                    folderFile = new File(mainPathString, nameList.get(current_session));
                    newNameFile = new File(mainPathString, input.getText().toString());
                    folderFile.renameTo(newNameFile);
                    // The renamed file replaces its entry in the current listing, so setDefButton
                    // reads the new path and makes the renamed session the default before the list
                    // is rebuilt and sorted again.
                    list[indexList.get(current_session)] = newNameFile;

                    setDefButton(indexList.get(current_session));
                    fillWithButtons();

                }
                dialogRename.dismiss();
            }
        });

        dialogRename.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        // show keyboard only when notification dialog appears...
        dialogRename.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


        dialogRename.show();

    }

    /**
     * Displays the options dialog for recording quality and durations...
     */
    public void displayOptionsDialog()
    {

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_options);

        titleButton = (Button) dialog.findViewById(R.id.title_button);
        titleButton.setText(R.string.set_quality_duration);
        titleButton.setTypeface(font);
        titleButton.setEnabled(false);

        qualityButton = (Button) dialog.findViewById(R.id.quality_button);
        timeButton1 = (Button) dialog.findViewById(R.id.time_button1);
        timeButton1.setTypeface(font);
        timeButton2 = (Button) dialog.findViewById(R.id.time_button2);
        timeButton2.setTypeface(font);
        timeButton3 = (Button) dialog.findViewById(R.id.time_button3);
        timeButton3.setTypeface(font);

        // The saved quality picks the label; a stored value other than the three known ones leaves
        // the label as it is.
        quality = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("quality", DEFAULT_QUALITY);

        if(quality==11025)
        {
            qualityButton.setText(R.string.low_quality);

        } else
        {
            if(quality==22050)
            {
                qualityButton.setText(R.string.good_quality);
            } else
            {
                if(quality==44100)
                {
                    qualityButton.setText(R.string.high_quality);
                }
            }
        }

        qualityButton.setTypeface(font);
        qualityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap moves quality through the cycle 11025, 22050, 44100 and back to 11025,
                // updating the label. Nothing is saved until OK.
                if(quality==11025)
                {
                    quality = DEFAULT_QUALITY;
                    qualityButton.setText(R.string.good_quality);

                } else
                {
                    if(quality==22050)
                    {
                        quality = 44100;
                        qualityButton.setText(R.string.high_quality);
                    } else
                    {
                        if(quality==44100)
                        {
                            quality = 11025;
                            qualityButton.setText(R.string.low_quality);
                        }
                    }
                }

            }
        });

        seekBar1 = (SeekBar) dialog.findViewById(R.id.seekBar1);
        // Each bar spans every lengthList position, 0 to 10 for the eleven values. Its listener
        // shows the matching length as text.
        seekBar1.setMax(lengthList.size()-1);
        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                timeButton1.setText(convertLength(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        seekBar2 = (SeekBar) dialog.findViewById(R.id.seekBar2);
        seekBar2.setMax(lengthList.size()-1);
        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                timeButton2.setText(convertLength(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        seekBar3 = (SeekBar) dialog.findViewById(R.id.seekBar3);
        seekBar3.setMax(lengthList.size()-1);
        seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                timeButton3.setText(convertLength(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });


        // Saved lengths in seconds are turned back into bar positions; for example, a stored 300
        // sets position 7.
        seekBar1.setProgress(getProgressIndex(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("length1", DEFAULT_LENGTH1)));
        seekBar2.setProgress(getProgressIndex(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("length2", DEFAULT_LENGTH2)));
        seekBar3.setProgress(getProgressIndex(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("length3", DEFAULT_LENGTH3)));

        // Labels are set explicitly because setProgress does not call onProgressChanged when the
        // position does not change, for example when it stays at 0.
        timeButton1.setText(convertLength(seekBar1.getProgress()));
        timeButton2.setText(convertLength(seekBar2.getProgress()));
        timeButton3.setText(convertLength(seekBar3.getProgress()));


        defaultButton = (Button) dialog.findViewById(R.id.dialogButtonDefault);
        defaultButton.setTypeface(font);
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resets only the dialog's controls to the defaults; OK still has to be pressed to
                // store them.
                quality = DEFAULT_QUALITY;
                qualityButton.setText(R.string.good_quality);

                seekBar1.setProgress(getProgressIndex(DEFAULT_LENGTH1));
                seekBar2.setProgress(getProgressIndex(DEFAULT_LENGTH2));
                seekBar3.setProgress(getProgressIndex(DEFAULT_LENGTH3));

            }
        });


        okButton = (Button) dialog.findViewById(R.id.dialogButtonOk);
        okButton.setTypeface(font);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();

                // While ads are on, OK opens the purchase prompt and saves nothing. Otherwise it
                // stores the three lengths in seconds and the quality. The dialog closes in both
                // cases.
                if(show_ads) thanksDialog();

                else{

                    editor.putInt("length1",lengthList.get(seekBar1.getProgress()));
                    editor.putInt("length2",lengthList.get(seekBar2.getProgress()));
                    editor.putInt("length3",lengthList.get(seekBar3.getProgress()));

                    editor.putInt("quality", quality);

                    editor.commit();
                }

                dialog.dismiss();


            }
        });

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        dialog.show();

    }



    /**
     * Returns the position of length in lengthList, starting the search at 1. Position 0 also
     * serves as the fallback, so 5 returns 0, 300 returns 7, and 45, which is not listed, returns
     * 0.
     */
    protected int getProgressIndex(int length) {
        for(int i=1;i<lengthList.size();i++){
            if (length==lengthList.get(i)) return i;
        }
        return 0;
    }


    /**
     * Fixed ascending choices in seconds, from 5 seconds to 30 minutes; the options seek bars
     * depend on this order and on the count of 11.
     */
    private void initializeLengths() {

        lengthList.clear();

        lengthList.add(5);
        lengthList.add(10);
        lengthList.add(15);
        lengthList.add(20);
        lengthList.add(30);
        lengthList.add(60);
        lengthList.add(120);
        lengthList.add(300);
        lengthList.add(600);
        lengthList.add(900);
        lengthList.add(1800);



    }

    /**
     * Values under 60 show as seconds and the rest as whole minutes; for example, 30 shows "30"
     * with the seconds word and 1800 shows "30" with the minutes word.
     */
    public String convertLength(int position)
    {

        if (lengthList.get(position)<60) return Integer.toString(lengthList.get(position)) +" "+str(R.string.seconds);
        else return  Integer.toString(lengthList.get(position)/60)+" "+str(R.string.minutes);

    }

    public String str(int id) {
        return getResources().getString(id);
    }

    @Override
    public void onBackPressed() {
        // Back always goes through askForRate, which calls finish itself in every path except
        // choosing to rate.
        askForRate();
    }

    /**
     * Shows the rating prompt once record_sessions_count reaches next_ask_for_rate and the user
     * has not rated yet. The defaults of 0 and 1 mean the first prompt needs a count of at least
     * 1. Otherwise the activity finishes.
     */
    private void askForRate() {

        record_sessions_count = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("record_sessions_count",0);
        next_ask_for_rate = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("next_ask_for_rate",1);
        rated = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("rated",false);

        if (record_sessions_count>=next_ask_for_rate&&!rated)
        {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_rate);

            // The prompt cannot be dismissed by back or an outside touch, so the user must pick
            // yes or no.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            Button dialogButtonYes = (Button) dialog.findViewById(R.id.dialogButtonYes);
            dialogButtonYes.setTypeface(font);
            dialogButtonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String appName = getPackageName();
                    try {
                        // The market URI is tried first; when no app handles it, the same details
                        // page opens over https.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                    }
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                    editor.putBoolean("rated",true);
                    editor.commit();
                    dialog.dismiss();
                }
            });

            Button dialogButtonNo = (Button) dialog.findViewById(R.id.dialogButtonNo);
            dialogButtonNo.setTypeface(font);
            dialogButtonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                    // Declining pushes the next prompt back by THRESH_ASK_FOR_RATE and then
                    // finishes. For example, with next at 1 and count 1, the next prompt waits
                    // until the count reaches 4.
                    editor.putInt("next_ask_for_rate", next_ask_for_rate + THRESH_ASK_FOR_RATE);
                    editor.commit();
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.show();
        }

        else
        {
            finish();
        }

    }

    /**
     * Formats a byte count with 1024 steps, at most one decimal place and digit grouping; any size
     * of 0 or less returns "0 kB".
     */
    public String readableFileSize(long size) {
        if(size <= 0) return "0 kB";
        final String[] units = new String[] { str(R.string.byte_final), "k"+str(R.string.byte_final), "M"+str(R.string.byte_final), "G"+str(R.string.byte_final), "T"+str(R.string.byte_final) };
        // digitGroups is the whole part of the base-1024 logarithm. For example, 1536 gives 1, so
        // 1536 / 1024 = 1.5 and the text is "1.5" with the kilo unit, while 500 gives 0 and plain
        // bytes.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    private void timebomb() {
    }

}
