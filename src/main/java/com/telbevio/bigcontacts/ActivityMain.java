/*
 * Runs the main screen of a simplified phone launcher and keeps the app-wide state that the other
 * screens share. On creation it loads settings, contacts and logged calls from the
 * SharedPreferences file named by TAG into static fields and the MyService lists. It then draws a
 * status bar, a paged area of favourite contacts and a row of feature buttons, and turns taps,
 * long presses and swipes into calls, hand-offs to the companion SMS app, an SOS countdown and
 * launches of other screens. Taps that place a call and the SOS timer both send a local "Msg"
 * broadcast, which onNotice passes to phoneCall, so every outgoing call goes through one routine.
 * Redrawing happens only through refreshMainView, which reads status, callstatus, nCurrentPage and
 * nSlotWanttocall, so code that changes them must trigger a refresh. The static helpers read the
 * context field that onCreate sets, so onCreate must have run before they are called.
 */
package com.telbevio.bigcontacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the most recently started instance is tracked: onStart stores it in inst, and instance()
 * returns it to callers elsewhere; this class never clears inst afterwards.
 */
public class ActivityMain extends Activity {

    /**
     * Which screen the app treats as current. refreshMainView redraws only on MAIN_PAGE and
     * SENDSOS_PAGE, onResume resets it to MAIN_PAGE, and mSOSTask cancels the countdown as soon as
     * it is anything other than SENDSOS_PAGE.
     */
    public enum Status { MAIN_PAGE, SENDMESSAGE_PAGE, RECEIVEMESSAGE_PAGE, READCALLS_PAGE, READCONTACTS_PAGE,
                         LAUNCHAPPS_PAGE, KEYBOARD_PAGE, SENDSOS_PAGE, OUTCALLSHISTORY_PAGE,
                         SET_HELP_PAGE, SET_OPTIONS_PAGE, SET_CONTACTS_PAGE, SET_APPS_PAGE, SET_NOTIFYAPP_PAGE };
    /**
     * Call phase, drawn as the gear icon by refreshMainView. Most button handlers act only in
     * IDLE. In the other three states a touch inside the call dialog rectangle answers or hangs up
     * instead of selecting a contact.
     */
    public enum callStatus { IDLE, OUTGOINGCALLING, INGOINGCALLING, CALLING };

    /**
     * Request code for the ACTION_CALL activity started by phoneCall; onActivityResult only logs
     * the result for it.
     */
    static final int LAUNCH_CALL = 1;

    /**
     * Also used as the SharedPreferences file name by every read and write in this class, so
     * renaming it would leave all stored settings, contacts, calls and the SMS count behind in the
     * old file.
     */
    static String TAG = "VEDOPOCO";

    /**
     * True from onStart or onResume until onStop or onDestroy, so it reports whether the main
     * screen is in the started part of its lifecycle.
     */
    public static boolean active = false;

    /**
     * Assigned in onStart and never reset here, so instance() keeps returning the last started
     * activity even after it has stopped.
     */
    private static ActivityMain inst;
    public static Menu menu;
    /**
     * Starts true; set false in onCreate and onResume and true in onPause and onStop.
     * readTheNumberOfSMS does nothing while it is true, so the companion SMS app is never launched
     * for a count while this screen is hidden.
     */
    public static boolean isPaused = true;
    /**
     * Set once, at the end of onCreate after the first refreshMainView.
     */
    public static boolean isStarted = false;
    /**
     * Filled by turnOffScreen. A new wake lock replaces the field on each call, so the field only
     * refers to the latest one.
     */
    private static PowerManager mPowerManager;
    private static PowerManager.WakeLock mWakeLock;
    /**
     * Used only on the pre-M torch path of setFlashLight: it stays open while the torch is on and
     * is released and nulled when the torch is switched off.
     */
    private static Camera camera;

    /**
     * One shared player for playBleep, which resets it before each use, so a bleep in progress is
     * cut off by the next one.
     */
    private static MediaPlayer mpSound = new MediaPlayer();
    /**
     * Opened from the raw bleep resource in onCreate. Before that it is null, and playBleep then
     * fails inside its catch-all without sound.
     */
    private static AssetFileDescriptor bleepsound = null;

    /**
     * The activity itself, assigned at the start of onCreate. getCustomAppContext returns it, and
     * the static helpers here read it, so they depend on onCreate having run first.
     */
    public static Context context = null;

    /**
     * Set true when the task is sent to the background, either by the drop icon or one second
     * after an answered call when minimizing is enabled.
     */
    static boolean isClosedDuringCall = false;

    /**
     * Written by checkPhonePermissions: true only when all four phone and contacts permissions it
     * checks are granted.
     */
    static boolean canDoPhone = false;

    /**
     * Together with optionPage, selects which OPTIONS entries refreshID numbers; every other entry
     * gets ID -1 and can't be matched by setOption.
     */
    public static int nOptionStack = 0;
    public static int optionPage = 0;

    /**
     * Master switch. When false, every button handler returns at once, onCreate and onResume stop
     * MyService, and refreshMainView shows grey or disabled images and forces callstatus back to
     * IDLE.
     */
    public static Boolean isenabled = true; // abil/disabilitato

    /**
     * When true, the contact area is hidden, the reply image is shown as one big phone target,
     * swipes no longer change page, and a tap on that target starts voice recognition.
     */
    public static Boolean issimplified = false; // se true Modalita' Semplice

    public static Boolean isvoce = true; // Avviso vocale delle chiamate

    /**
     * When true, the address-book button and its counter switch to the companion SMS app and its
     * received-message count, and the SOS timer sends an SMS alert through that app instead of
     * dialing.
     */
    public static Boolean ismessaggi = false; // SMS "Big SMS"

    public static Boolean iscontactlist = false; // Big Contacts.ActivityCONTATTIList attivata
    public static Boolean contactlistpref = false; // Big Contacts.ActivityCONTATTIList usa lista Preferiti

    public static Boolean isapplaunch = true; // icona Launch Apps.ActivityAPPList attivata

    public static Boolean islostcalls = true; // lista chiamate perse

    public static Boolean istastiera = true; // icona tastiera attivata
    public static Boolean isspeakingtastiera = true; // digitazione in voce attivata

    public static Boolean isSOS = true; // SOS attivata

    public static Boolean isELDERmode = false; // interfaccia semplificata

    public static Boolean nomorewarnings = false; // richiesta di non mostrare piu' avvisi

    public static Boolean isSMSedited = false; // coordinamento con Big SMS

    /**
     * When true, short taps on the main buttons only show a warning toast, and the action runs
     * from the long-click listener instead.
     */
    public static Boolean islongclick = false; // solo azioni long click

    public static Boolean isVivaVoce = true; // impostazione viva voce

    public static int testedCallReply = 0; // not tested
    public static int testedCallClose = 0; // not tested
    /**
     * Shows the in-app answer or hang-up image during calls. onResume also uses it to decide
     * whether the window may turn the screen on and show above the lock screen.
     */
    public static Boolean isCallingDialog = true; // attiva dialogo per le chiamate
    /**
     * Splits the phone image into two halves: left of centre dials the selected contact, right of
     * centre opens an SMS to it in the companion app. It also makes the touch rectangle as wide as
     * the phone image.
     */
    public static Boolean isCallingDialogSMS = false; // attiva dialogo per SMS
    /**
     * With isCallingDialog, sends the task to the background one second after a call is answered,
     * and onNotice then skips bringing the main screen back after dialing.
     */
    public static Boolean bMinimizeAppWhenCalling = false; // minimizza quando permette accettazione di chiamata
    public static Boolean isTestedCallingDialog = false; // gia' usato il dialogo di chiamata
    /**
     * Percentage kept in preferences and logged here; nothing in this class applies it to an audio
     * stream.
     */
    public static int volume = 100; // volume in percentuale

    public static Boolean isSILENTapp = true; // icona silenziatore attivata
    public static Boolean isTORCHapp = true; // icona torcia abilitata
    public static Boolean isWHEREapp = true; // icona assistenza attivata
    public static Boolean isALARMCLOCKapp = true; // icona sveglia attivata

    /**
     * Enlarges the dialog images and changes the divisors that size the touch rectangle around
     * them in onTouchEvent.
     */
    public static Boolean isBigKeys = false; // bottoni tastiera di chiamata grandi

    public static boolean toggleflash = false; // flag flash attivata {true, false}
    /**
     * Set only by setSilenceMode; refreshMainView shows the volume text in yellow and the
     * silent-on icon while it is true.
     */
    public static boolean issilenced = false; // flag modo silenzioso abilitato {true, false}

    public static boolean issuoneria100 = false;

    /**
     * Sent as the "testo" extra to the companion SMS app when the SOS countdown reaches zero with
     * messages enabled.
     */
    public static String textSOSMessage = "BIG ALERT"; // testo messaggio SMS

    /**
     * Contacts per row: 1, 2 or 3. The slots on a page are its square (1, 4 or 9), and setOption
     * cycles it 1, 2, 3, back to 1.
     */
    public static int nContattiPerRiga = 1; // numero icone nella selezione contatto

    /**
     * Slot selected by the first tap, counted within the current page (0 to slots minus 1), or -1
     * for none. A second tap on the phone image dials that slot, and a page change or a tap
     * elsewhere resets it to -1.
     */
    public static int nSlotWanttocall = -1; // indice dello slot richiamato
    /**
     * Zero-based page of favourites. The first favourite shown is nCurrentPage times the slots per
     * page; drawContatto resets the page to 0 when that index runs past the favourites list.
     */
    private static int nCurrentPage = 0; // pagina corrente a partire da 0

	/**
	 * Read and written in preferences. getSpecialWarnings adds a warning on API 28 and later while
	 * it is empty.
	 */
	static String notifyingAppname = ""; // applicazione delle notifiche {telefono, Google telefono}

    /**
     * Minimum number of repeat requests before openHelpScreen shows the same help item again.
     * nHelpRetries starts at this value, and openHelpScreen sets it to 0 each time it opens a help
     * screen.
     */
    public static int MAXHELPREPLYSTD = 24; // ogni quanto si ripresenta l'aiuto
    public static int nHelpRetries = MAXHELPREPLYSTD;

	/**
	 * Packages entered as "pkg:;" one after another, e.g. "a.b:;c.d:;". It is built by
	 * addNotifyingApp, cut by removeNotifyingApp and stored by addPreference.
	 */
	static String notify_apps = "";

    /**
     * Text sizes applied with TextView.setTextSize, whose default unit is scaled pixels.
     * getPreferences reads them, but setPreferences does not write them.
     */
    public static int size_char_date = 22;
    public static int size_char_time = 28;
    public static int size_char_nums = 48;
    public static int size_char_name = 48;

    /**
     * checkPassword compares only the first four characters. The fifth character controls, in
     * elder mode, whether a tap on the gear icon shows one of two toasts instead of opening the
     * help screen.
     */
    static String password = "12340";
    /**
     * Digits added by taps on the status-bar items. It is cleared on a match and on any gear-icon
     * tap, and only its last four characters are ever compared.
     */
    static String input_password = "";

    /**
     * Set by getPreferences to the package name plus "2". The backup methods build their directory
     * from it, so getPreferences must run before a backup or restore.
     */
    static String backupDirName = "";

    /**
     * Mode passed to reload and kept in a static field so that the restarted instance can still
     * read it.
     */
    static int reloadMode = 0;

    // Pagina corrente dell'applicazione
    public static Status status = Status.MAIN_PAGE;

    //
    // CHIAMATE
    //

    // Stato servizio CALL
    public static callStatus callstatus = callStatus.IDLE;

    // Numero di telefono delle chiamate entranti/uscenti
    public static String callingnumber = "";

	public static String prevmessageText = "";

    // Speech recognition
    public static boolean speechRecogInProgress = false;

    /*
     *  Variabili dialogo di chiamata
     */
    static PopupWindow mPopupWindow = null;

    /*
     *  Numero di SMS ricevuti
     */
    public static int numSMSMessages = 0;

    /*
     *  Variabili di chiamata automatica
     */
    public static boolean bAutoReplyToCall = false;
    /**
     * Stored and read with the other auto-answer settings; this class only persists it.
     */
    public static int numsquilli = 1;
    public static boolean bAutoCloseCalls = false;

    public static boolean isCheckPhonePhase = false;

    // Passo corrente della checklist (ActivityChecklist)
    public static int nHelpStep = 1;
    public static boolean isCheckListPhase = false;

    // Tiene conto della pagina dei contatti corrente
    public static int current_page = 0;

    /**
     * Touch-down point of the current gesture. ACTION_MOVE compares against xtouchdown, and
     * btouchmove allows one page change per gesture until the next ACTION_DOWN.
     */
    int xtouchdown = 0;
    int ytouchdown = 0;
    /**
     * Horizontal travel in pixels that counts as a swipe. For example, going from down x=300 to
     * x=360 moves 60, which is more than 50, so the previous page is shown.
     */
    int DELTAX = 50;
    boolean btouchmove = false;

    /**
     * Seconds left in the SOS countdown. A tap on SOS sets it to max_countdown_SOS, mSOSTask
     * lowers it by one each second, and drawContatto shows the SOS contact while it is above zero.
     */
    public int countdown_SOS = 0;
    public int max_countdown_SOS = 10;
    /**
     * Main-thread handler that runs mSOSTask once a second. Callers remove any pending run before
     * posting, so two SOS taps never start two timers.
     */
    private Handler mhandle = new Handler();

    final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;
    /**
     * Request code for the count request sent by readTheNumberOfSMS; onActivityResult stores the
     * count it gets back.
     */
    final int GET_NUMBER_OF_MESSAGES_REQUEST_CODE = 1001;

	/**
	 * Returns the activity stored by onCreate, or null if no instance has been created yet.
	 */
	public static Context getCustomAppContext() { return context; }

    public static ActivityMain instance() {
        return inst;
    }

    /**
     * Loads state, wires every view listener and draws the first frame. Most listeners change
     * status and open another screen 250 ms later from a posted Runnable, and the whole wiring
     * block is inside one try, so a missing view id stops the wiring of every listener after it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // context must be assigned right after super.onCreate because getPreferences, the service
        // check and every static helper used below read that static field.
        super.onCreate(savedInstanceState);

        // Get the application context
        context = this;

        Log.d(TAG, "MainActivity::onCreate()");

        // Get the local preferences
        getPreferences(context);

        // Enables/Disables the Service
        try {
            // Starts MyService only when the app is enabled and the service is not already
            // running, and stops it when the app is disabled. onResume repeats this check because
            // the settings screens can change isenabled.
            if (isenabled && !isMyServiceRunning(context, MyService.class))
                startService(new Intent(this, MyService.class));
            else if (!isenabled)
                stopService(new Intent(this, MyService.class));
        } catch(Exception e) { Log.d(TAG, "ActivityMain::onCreate(checkservice):ERROR:" + e.getMessage()); }

        //
        // Gestisce i comandi provenienti da Big SMS
        //
        Intent i = getIntent();
        // Extra sent by the companion SMS app. A non-empty value means the activity was started
        // only to hand over data, so it finishes instead of staying on screen.
        String comando = null;
        if (i.hasExtra("comando"))
            comando = i.getStringExtra("comando");
        Log.d(TAG, "ActivitySMSList::OnCreate:comando:" + comando);

        if (comando != null && !comando.equals("")) {

            if (comando.equals("sendNumberOfReceivedMessages")) {
                getPreferences(context);

                SharedPreferences settings1;
                SharedPreferences.Editor editor1;

                // Received-message count pushed by the companion app, 0 if the extra is missing.
                // It is stored under numSMSMessages, where refreshMainView reads it when messages
                // are enabled.
                numSMSMessages = i.getIntExtra("numeroSMS", 0);
                Log.d(TAG, "ActivitySMSList::OnCreate:sendNumberOfReceivedMessages(" + numSMSMessages + ")");

                settings1 = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                editor1 = settings1.edit();
                editor1.putInt("numSMSMessages", numSMSMessages);
                editor1.commit();
            }

            finish();
        }

        // requestWindowFeature has to come before setContentView, because the framework refuses
        // new window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Picks the layout by orientation. Both layouts must define every view id used below,
        // because a null view throws inside the wiring try and stops the remaining listeners from
        // being attached.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setContentView(R.layout.activity_appmainpage);
        else
            setContentView(R.layout.activity_appmainpagelandscape);

        isPaused = false;

        // Opened once and kept for playBleep, which reads its descriptor, offset and length on
        // every bleep.
        bleepsound = getResources().openRawResourceFd(R.raw.bleepsound);

        getPreferences(context);

        // Resolves each help string resource once, so items_name has the same length and order as
        // ActivityHelpTool.items, and getHelpIndex positions also index into it.
        ActivityHelpTool.items_name = new String[ActivityHelpTool.items.length];
        for (int j = 0; j < ActivityHelpTool.items.length; j++)
            ActivityHelpTool.items_name[j] = getResources().getString(ActivityHelpTool.items[j]);

        // Registra il listener dei broadcast locali
        try {
            Log.d(TAG, "MainActivity::OnCreate:registerReceiver()");
            // Receives "Msg" broadcasts from this process, the source of phoneCall, refresh and
            // speakerphone commands. onDestroy unregisters the same receiver object.
            LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, new IntentFilter("Msg"));
        } catch (Exception e) {
        }

        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = "V. " + pInfo.versionName;
        }
        catch (Exception e) {
        }
        TextView version_view = (TextView) findViewById(R.id.versiontext);
        version_view.setText(version);

        //
        // Le icone della barra superiore servono a digitare la password
        //
        ImageView icon = (ImageView) findViewById(R.id.imageBattery);
        // Status-bar items double as a keypad: battery adds 1, signal adds 2, volume adds 3, and
        // date and hour both add 4. After each digit checkPassword compares the last four digits
        // entered with the first four characters of password and opens the help screen on a match.
        icon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "ActivityMain::OnTouch:batteryicon");
                input_password += "1";
                checkPassword();
            }
        });
        icon = (ImageView) findViewById(R.id.imageSignal);
        icon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "ActivityMain::OnTouch:signalicon");
                input_password += "2";
                checkPassword();
            }
        });
        icon = (ImageView) findViewById(R.id.imageVolumeStatus);
        icon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "ActivityMain::OnTouch:speakericon");
                input_password += "3";
                checkPassword();
            }
        });

        TextView t = (TextView) findViewById(R.id.TextDate);
        t.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "ActivityMain::OnTouch:textdate");
                input_password += "4";
                checkPassword();
            }
        });

        t = (TextView) findViewById(R.id.TextHour);
        t.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "ActivityMain::OnTouch:texthour");
                // When the password starts with 4, a tap on the hour first clears earlier digits,
                // so that tap always begins a fresh entry.
                if (password.substring(0, 1).equals("4"))
                    input_password = "";
                input_password += "4";
                checkPassword();
            }
        });

        try {
            icon = (ImageView) findViewById(R.id.imageMenu);
            icon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    input_password = "";

                    // In elder mode the fifth password character gates the gear icon: "0" shows a
                    // toast asking for more presses, and "1" asks for the password to be typed.
                    // Any other value, or elder mode off, opens the help screen.
                    if (isELDERmode && password.substring(4, 5).equals("0")) {
                        String text = getResources().getString(R.string.pressmoretimes);
                        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    } else if (isELDERmode && password.substring(4, 5).equals("1")) {
                        String text = getResources().getString(R.string.digitpassword);
                        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    } else {
                        status = Status.SET_HELP_PAGE;

                        // Get the help menu
                        try {
                            Intent newint = new Intent(context, ActivityHelpScreen.class);
                            // CLEAR_TOP with SINGLE_TOP reuses an existing help screen and removes
                            // anything above it, instead of stacking another copy.
                            newint.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(newint);
                            overridePendingTransition(0, 0);
                        } catch (Exception e) {
                            Log.d(TAG, "ActivityMain::onCreate(menu::onClick):ERROR:" + e.getMessage());
                        }
                    }
                }
            });

            icon.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {

                    input_password = "";

                    // The long press is blocked only when the fifth character is "1", so with "0"
                    // a long press on the gear still opens the help screen.
                    if (isELDERmode && password.substring(4, 5).equals("1")) {
                        String text = getResources().getString(R.string.digitpassword);
                        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    } else {
                        status = Status.SET_HELP_PAGE;
                        // Get the help menu
                        Intent newint = new Intent(context, ActivityHelpScreen.class);
                        newint.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(newint);
                        overridePendingTransition(0, 0);
                    }
                    return false;
                }
            });

            // Calli persi
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.LOSTCALLS);
            // The lost-calls tile opens the calls list only when the feature is on, no call is
            // active and at least one call is logged. With islongclick set, a short tap only shows
            // the warning toast.
            layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Controlla attivazione
                    if (!isenabled)
                        return;

                    // Solo se e' attivata la lettura delle chiamate
                    if (islostcalls) {
                        // Se il telefono e' IDLE
                        if (callstatus == callStatus.IDLE) {
                            // Se sono attivate solo azioni Long Click
                            if (!islongclick) {
                                // Se c'e' almeno una chiamata persa
                                if (MyService.callList.size() > 0) {
                                    // The list opens 250 ms later, and status becomes
                                    // READCALLS_PAGE only when the Runnable runs, so a refresh in
                                    // between still draws the main page.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Passa a leggere i calli persi
                                                                status = Status.READCALLS_PAGE;
                                                                Log.d(TAG, "MainActivity::onCreate:READCALLS_PAGE");

                                                                Intent newint = new Intent(context, ActivityCallsList.class);
                                                                newint.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                context.startActivity(newint);
                                                                overridePendingTransition(0, 0);
                                                            }
                                                        },
                                            250); // delay in milliseconds
                                }
                            }
                            else {
                                // Mostra messaggio di attenzione se vengono eseguite
                                // azioni senza click lungo
                                String text = getResources().getString(R.string.longclick_warning);
                                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
            // Same checks as the short tap except islongclick. Returning true consumes the long
            // press, so the short-tap listener does not also fire.
            layout.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // Controlla attivazione
                    if (!isenabled)
                        return true;

                    // Solo se e' attivata la lettura delle chiamate
                    if (islostcalls) {
                        // Se il telefono e' IDLE
                        if (callstatus == callStatus.IDLE) {
                            // Se c'e' almeno una chiamata persa
                            if (MyService.callList.size() > 0) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Passa a leggere i calli persi
                                                            status = Status.READCALLS_PAGE;
                                                            Log.d(TAG, "MainActivity::onCreate:READCALLS_PAGE");

                                                            Intent newint = new Intent(context, ActivityCallsList.class);
                                                            newint.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            context.startActivity(newint);
                                                            overridePendingTransition(0, 0);
                                                        }
                                                    },
                                        250); // delay in milliseconds
                            }
                        }
                    }
                    return true;
                }
            });

            // Tasto Rubrica telefonica/sms:  e' attivo sia in click corto sia in lungo
            layout = (RelativeLayout) findViewById(R.id.ADDRESSBOOK);
            // The address-book tile opens either the in-app contacts list or the companion SMS
            // app, depending on ismessaggi. Both start 250 ms after the tap, and only while the
            // phone is idle.
            layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Controlla attivazione
                    if (!isenabled)
                        return;

                    if (callstatus == callStatus.IDLE) {
                        if (!islongclick) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!ismessaggi) {
                                        status = Status.READCONTACTS_PAGE;
                                        Intent newint = new Intent(context, ActivityCONTATTIList.class);
                                        newint.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(newint);
                                        overridePendingTransition(0, 0);
                                    }
                                    // Se attivati gli SMS allora passa all'app Big SMS
                                    else {
                                        status = Status.RECEIVEMESSAGE_PAGE;

                                        // Coordinamento con Big SMS (se non c'e' ==> aiuto per scaricarla)
                                        Intent myApp1 = getPackageManager().getLaunchIntentForPackage("com.telbevio.bigsms");
                                        if (myApp1 != null) {
                                            // Clears the launcher flags from
                                            // getLaunchIntentForPackage before the class and the
                                            // flags this call needs are set.
                                            myApp1.setFlags(0);
                                            myApp1.setClassName("com.telbevio.bigsms", "com.telbevio.bigsms.ActivitySMSList");
                                            myApp1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            // An empty comando asks the companion app to just show
                                            // its list, unlike "getNumberOfReceivedMessages" or
                                            // "SEND" used elsewhere in this class.
                                            myApp1.putExtra("comando", "");
                                            startActivity(myApp1);
                                            overridePendingTransition(0, 0);
                                        } else {
                                            int index = getHelpIndex(R.string.help_trysmsrec_title);

                                            // Setting the previous help index to -1 makes
                                            // openHelpScreen treat this as a new item, so its
                                            // repeat filter can't suppress the screen even though
                                            // maxRetries is Integer.MAX_VALUE.
                                            ActivityHelpTool.prev_help_item_index = -1;
                                            openHelpScreen(context, index, context.getResources().getString(R.string.help_trysmsrec_title).toUpperCase() +
                                                            "\n\n" + context.getResources().getString(R.string.help_trysmsrec),
                                                    0.0, 0.0, "",
                                                    "OK", "",
                                                    "DOWNLOAD 'BIG SMS'", ">LOADSMS",
                                                    "", "",
                                                    Integer.MAX_VALUE,
                                                    R.drawable.image_11_bigsms, ">LOADSMS");
                                        }
                                    }
                                }
                            },
                                    250);
                        }
                        else {
                            // Mostra messaggio di attenzione se vengono eseguite
                            // azioni senza click lungo
                            String text = getResources().getString(R.string.longclick_warning);
                            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // The long-press version ignores islongclick and starts the companion app with only
            // SINGLE_TOP and REORDER_TO_FRONT, unlike the short tap.
            layout.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // Controlla attivazione
                    if (!isenabled)
                        return true;

                    if (callstatus == callStatus.IDLE) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!ismessaggi) {
                                            status = Status.READCONTACTS_PAGE;
                                            Intent newint = new Intent(context, ActivityCONTATTIList.class);
                                            newint.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(newint);
                                            overridePendingTransition(0, 0);
                                        }
                                        // Se attivati gli SMS allora passa all'app Big SMS
                                        else {
                                            status = Status.RECEIVEMESSAGE_PAGE;

                                            // Coordinamento con Big SMS (se non c'e' ==> aiuto per scaricarla)
                                            Intent myApp1 = getPackageManager().getLaunchIntentForPackage("com.telbevio.bigsms");
                                            if (myApp1 != null) {
                                                myApp1.setFlags(0);
                                                myApp1.setClassName("com.telbevio.bigsms", "com.telbevio.bigsms.ActivitySMSList");
                                                myApp1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                myApp1.putExtra("comando", "");
                                                startActivity(myApp1);
                                                overridePendingTransition(0, 0);
                                            } else {
                                                int index = getHelpIndex(R.string.help_trysmsrec_title);

                                                ActivityHelpTool.prev_help_item_index = -1;
                                                openHelpScreen(context, index, context.getResources().getString(R.string.help_trysmsrec_title).toUpperCase() +
                                                                "\n\n" + context.getResources().getString(R.string.help_trysmsrec),
                                                        0.0, 0.0, "",
                                                        "OK", "",
                                                        "DOWNLOAD 'BIG SMS'", ">LOADSMS",
                                                        "", "",
                                                        Integer.MAX_VALUE,
                                                        R.drawable.image_11_bigsms, ">LOADSMS");
                                            }
                                        }
                                    }
                                },
                                250);
                    }
                    return true;
                }
            });

            // Chiudi (minimizza) l'applicazione
            icon = (ImageView) findViewById(R.id.imageDROP);
            // moveTaskToBack keeps the activity alive in the background; isClosedDuringCall
            // records that the user sent it away.
            icon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    moveTaskToBack(true);

                    isClosedDuringCall = true;
                }
            });

            // Tastiera
            icon = (ImageView) findViewById(R.id.imageKeyboard);
            // The keyboard button opens the dial pad 250 ms later, only when istastiera is on and
            // no call is active. With islongclick set, a short tap only warns.
            icon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Controlla attivazione
                    if (!isenabled)
                        return;

                    // Solo se e' attivata la tastiera
                    if (istastiera) {
                        // Se il telefono e' IDLE
                        if (callstatus == callStatus.IDLE) {
                            // Se sono attivate solo azioni Long Click
                            if (!islongclick) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        status = Status.KEYBOARD_PAGE; // KEYBOARD PRESSED
                                        Intent newint = new Intent(context, ActivityKeyboard.class);
                                        newint.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(newint);
                                        overridePendingTransition(0, 0);
                                    }
                                },
                                        250);
                            }
                            else {
                                // Mostra messaggio di attenzione se vengono eseguite
                                // azioni senza click lungo
                                String text = getResources().getString(R.string.longclick_warning);
                                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
            icon.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {

                    // Controlla attivazione
                    if (!isenabled)
                        return true;

                    // Solo se e' attivata la tastiera
                    if (istastiera) {
                        // Se il telefono e' IDLE
                        if (callstatus == callStatus.IDLE) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        status = Status.KEYBOARD_PAGE; // KEYBOARD PRESSED
                                                        Intent newint = new Intent(context, ActivityKeyboard.class);
                                                        newint.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(newint);
                                                        overridePendingTransition(0, 0);
                                                    }
                                                },
                                    250);
                        }
                    }
                    return true;
                }
            });

            // Rubrica telefonica
            icon = (ImageView) findViewById(R.id.buttonAddressBook);
            // Unlike the other tiles, the contacts button opens its list at once, without the 250
            // ms delay.
            icon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Controlla attivazione
                    if (!isenabled)
                        return;

                    // Solo se e' attivata
                    if (iscontactlist) {
                        // Se il telefono e' IDLE
                        if (callstatus == callStatus.IDLE) {
                            // Se sono attivate solo azioni Long Click
                            if (!islongclick) {
                                // Passa a leggere le chiamate della rubrica
                                status = Status.READCONTACTS_PAGE;

                                Intent newint = new Intent(context, ActivityCONTATTIList.class);
                                newint.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(newint);
                                overridePendingTransition(0, 0);
                            }
                            else {
                                // Mostra messaggio di attenzione se vengono eseguite
                                // azioni senza click lungo
                                String text = getResources().getString(R.string.longclick_warning);
                                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
            // The long press checks only isenabled, so it opens the contacts list even during a
            // call or when iscontactlist is off.
            icon.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {

                    // Controlla attivazione
                    if (!isenabled)
                        return true;

                    {
                        // Passa a leggere le chiamate della rubrica
                        status = Status.READCONTACTS_PAGE;

                        Intent newint = new Intent(context, ActivityCONTATTIList.class);
                        newint.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(newint);
                        overridePendingTransition(0, 0);
                    }
                    return true;
                }
            });

            // Launch APPS
            icon = (ImageView) findViewById(R.id.imageApps);
            // The apps button opens the app list 250 ms later, under the same enable, idle and
            // long-click rules as the keyboard button.
            icon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Controlla attivazione
                    if (!isenabled)
                        return;

                    // Solo se e' attivata
                    if (isapplaunch) {
                        // Se il telefono e' IDLE
                        if (callstatus == callStatus.IDLE) {
                            // Se sono attivate solo azioni Long Click
                            if (!islongclick) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        status = Status.LAUNCHAPPS_PAGE;
                                        Intent newint = new Intent(context, ActivityAPPList.class);
                                        newint.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(newint);
                                        overridePendingTransition(0, 0);
                                    }
                                },
                                        250);
                            }
                            else {
                                // Mostra messaggio di attenzione se vengono eseguite
                                // azioni senza click lungo
                                String text = getResources().getString(R.string.longclick_warning);
                                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
            icon.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // Controlla attivazione
                    if (!isenabled)
                        return true;

                    // Solo se e' attivata
                    if (isapplaunch) {
                        // Se il telefono e' IDLE
                        if (callstatus == callStatus.IDLE) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        status = Status.LAUNCHAPPS_PAGE;
                                                        Intent newint = new Intent(context, ActivityAPPList.class);
                                                        newint.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(newint);
                                                        overridePendingTransition(0, 0);
                                                    }
                                                },
                                    250);
                        }
                    }
                    return true;
                }
            });

            // SOS
            icon = (ImageView) findViewById(R.id.imageSOS);
            // An SOS tap picks the first contact marked SOS and stores its number in
            // callingnumber, so drawContatto shows that contact. It then announces the alert and
            // starts mSOSTask, which ticks once a second. If no contact is marked, only the
            // no-recipients message is spoken.
            icon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Controlla attivazione
                    if (!isenabled)
                        return;

                    // Solo se e' attivata
                    if (isSOS) {
                        if (callstatus == callStatus.IDLE) {
                            status = Status.SENDSOS_PAGE;

                            int i;
                            for (i = 0; i < MyService.contattiList.size(); i++) {
                                if (MyService.contattiList.get(i).getSOS()) {
                                    callingnumber = MyService.contattiList.get(i).getNumero();
                                    refreshMainView();
                                    break;
                                }
                            }

                            // Esiste almeno un contatto in lista
                            if (i < MyService.contattiList.size()) {
                                TextToSpeech ttobj;
                                if (MyService.ttobj != null) {
                                    ttobj = MyService.ttobj;
                                    // QUEUE_FLUSH interrupts any speech in progress.
                                    // MyService.ttobj is null until the service has created it,
                                    // and the alert is then silent but the countdown still starts.
                                    ttobj.speak(ismessaggi ? getResources().getString(R.string.send_sos_sms_in) : getResources().getString(R.string.send_sos_in), TextToSpeech.QUEUE_FLUSH, MyService.myHashStream);
                                }

                                // Restarting from the maximum and removing any queued tick before
                                // posting means a second tap restarts the countdown instead of
                                // running two timers.
                                countdown_SOS = max_countdown_SOS;

                                mhandle.removeCallbacks(mSOSTask);
                                mhandle.postDelayed(mSOSTask, 1000);
                            } else {
                                TextToSpeech ttobj;
                                if (MyService.ttobj != null) {
                                    ttobj = MyService.ttobj;
                                    ttobj.speak(getResources().getString(R.string.send_sos_no_destinatari), TextToSpeech.QUEUE_FLUSH, MyService.myHashStream);
                                }
                            }
                        }
                    }
                }
            });
            icon.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // Controlla attivazione
                    if (!isenabled)
                        return true;

                    // Solo se e' attivata
                    if (isSOS) {
                        if (callstatus == callStatus.IDLE) {
                            status = Status.SENDSOS_PAGE;
                            int i;

                            // The long press clears callingnumber first, so an old number can't
                            // stay on screen when no SOS contact is found.
                            callingnumber = "";

                            for (i = 0; i < MyService.contattiList.size(); i++) {
                                if (MyService.contattiList.get(i).getSOS()) {
                                    callingnumber = MyService.contattiList.get(i).getNumero();
                                    refreshMainView();
                                    break;
                                }
                            }

                            // Esiste almeno un contatto in lista
                            if (i < MyService.contattiList.size()) {
                                TextToSpeech ttobj;
                                if (MyService.ttobj != null) {
                                    ttobj = MyService.ttobj;
                                    ttobj.speak(ismessaggi ? getResources().getString(R.string.send_sos_sms_in) : getResources().getString(R.string.send_sos_in),
                                            TextToSpeech.QUEUE_FLUSH, MyService.myHashStream);
                                }

                                countdown_SOS = max_countdown_SOS;

                                mhandle.removeCallbacks(mSOSTask);
                                mhandle.postDelayed(mSOSTask, 1000);

                                // Returning true here and below consumes the long press in every
                                // branch, so the short-tap SOS handler never runs a second
                                // countdown.
                                return true;
                            } else {
                                TextToSpeech ttobj;
                                if (MyService.ttobj != null) {
                                    ttobj = MyService.ttobj;
                                    ttobj.speak(getResources().getString(R.string.send_sos_no_destinatari),
                                            TextToSpeech.QUEUE_FLUSH, MyService.myHashStream);
                                }
                            }
                        }
                    }
                    return true;
                }
            });

            TextView text = (TextView) findViewById(R.id.textSOS);
            text.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Leaving SENDSOS_PAGE is how the countdown is cancelled: on its next tick
                    // mSOSTask sees the new status, speaks the cancel message and stops.
                    status = Status.MAIN_PAGE;
                }
            });

            ImageView iconleft = (ImageView) findViewById(R.id.imageLeftArrow);
            iconleft.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The arrows act only when isVisibleImageLeftArrow or isVisibleImageRightArrow
                    // allows it, which also blocks paging during a call.
                    if (isVisibleImageLeftArrow()) {
                        decrementContactsPage();
                        refreshMainView();
                    }
                }
            });
            ImageView iconright = (ImageView) findViewById(R.id.imageRighttArrow);
            iconright.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isVisibleImageRightArrow()) {
                        incrementContactsPage();
                        refreshMainView();
                    }
                }
            });
        } catch (Exception e) {
        }

        // Read the number of received messages
        Log.d(TAG, "MainActivity::readTheNumberOfSMS()");
        // isPaused was cleared above, so with messages enabled and status on MAIN_PAGE this asks
        // the companion app for a fresh count straight away.
        readTheNumberOfSMS();

        // Update the UI first time
        Log.d(TAG, "MainActivity::refreshMainView()");
        refreshMainView();

        // isStarted becomes true only after the first full draw.
        isStarted = true;

        //
        // Manda l'utente direttamente ai fondamenti
        //
        if (MyService.initial_phase == 0) {
            // While MyService.initial_phase is 0, the help screen opens on top of the main page as
            // soon as it is created.
            status = Status.SET_HELP_PAGE;

            // Get the help menu
            Intent myIntent = new Intent(context, ActivityHelpScreen.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(myIntent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Controlla se il servizio e' in esecuzione
     * @param serviceClass
     * @return is service running
     */
    public static boolean isMyServiceRunning(Context c, Class<?> serviceClass) {
        // Compares class names against the running-service list. On newer Android versions that
        // list holds only the caller's own services, which is all this check needs.
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Controlla la password digitata
    private boolean checkPassword() {

        // Compares the last four characters typed with the first four of password. For example, if
        // the first four are 3124, the taps volume, battery, signal, date give "3124" and match.
        // Typing "13124" also matches because only the tail counts, and fewer than four digits
        // never match.
        int n = input_password.length() - 4;
        if ( n >= 0 && input_password.substring(n, n + 4).equals(password.substring(0, 4)) ) {
            input_password = "";

            status = Status.SET_HELP_PAGE;

            // Get the help menu
            Intent myNewIntent = new Intent(context, ActivityHelpScreen.class);
            myNewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(myNewIntent);
            overridePendingTransition(0, 0);

            return true;
        }

        return false;
    }

    // Gestisce i comandi provenienti da Big SMS
    @Override
    protected void onNewIntent(Intent i) {
        // Same companion-app commands as onCreate for when the activity is already running. An
        // intent without a command instead refreshes the SMS count and the screen.
        super.onNewIntent(i);

        String comando = null;
        if (i.hasExtra("comando"))
            comando = i.getStringExtra("comando");
        Log.d(TAG, "ActivitySMSList::NewIntent:comando:" + comando);

        if (comando != null && !comando.equals("")) {

            if (comando.equals("sendNumberOfReceivedMessages")) {
                getPreferences(context);

                SharedPreferences settings1;
                SharedPreferences.Editor editor1;

                numSMSMessages = i.getIntExtra("numeroSMS", 0);
                Log.d(TAG, "ActivitySMSList::NewIntent:sendNumberOfReceivedMessages(" + numSMSMessages + ")");

                settings1 = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                editor1 = settings1.edit();
                editor1.putInt("numSMSMessages", numSMSMessages);
                editor1.commit();
            }

            finish();
        } else {
            // Read the number of received messages
            readTheNumberOfSMS();
            refreshMainView();
        }
    }

    // Read the number of the received messages
    public void readTheNumberOfSMS() {

        // Asks the companion app for its received-message count, only when messages are enabled,
        // the screen is visible and status is MAIN_PAGE. The answer comes back through
        // onActivityResult, which saves it under numSMSMessages for refreshMainView.
        if (!ismessaggi)
            return;

        if (isPaused)
            return;

        if (status != Status.MAIN_PAGE)
            return;

        try {
            // Coordinamento con Big SMS
            Intent myApp1 = getPackageManager().getLaunchIntentForPackage("com.telbevio.bigsms");
            if (myApp1 != null) {
                myApp1.setFlags(0);
                myApp1.setClassName("com.telbevio.bigsms", "com.telbevio.bigsms.ActivitySMSList");
                myApp1.putExtra("comando", "getNumberOfReceivedMessages");
                startActivityForResult(myApp1, GET_NUMBER_OF_MESSAGES_REQUEST_CODE);
            }
        }
        catch (Exception e) {
            Log.d(TAG, "ActivityMain::readnumberSMS:ERROR:" + e.getMessage());
        }
    }

    /**
     * Receives only touches that no child view handled. ACTION_MOVE flips pages by swipe.
     * ACTION_UP either answers or ends a call, starts voice input in simplified mode, selects a
     * slot with the first tap, or dials the selected slot with a tap on the phone image.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float touchX = event.getX();
        float touchY = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "ActivityMain::onTouchEvent.ACTION_DOWN[" + (int)touchX + ","+ (int)touchY + "]");
                // Memorizza il punto dove e' iniziato
                xtouchdown = (int) touchX;
                ytouchdown = (int) touchY;
                btouchmove = false;
                break;

            case MotionEvent.ACTION_MOVE:

                // Modalita' semplificata il touch non funziona
                if (!issimplified) {
                    // Movement is measured from the last touch-down. A swipe right goes to the
                    // previous page and a swipe left to the next; resetting xtouchdown and setting
                    // btouchmove keeps the rest of the same gesture from flipping again.
                    int x = (int) touchX - xtouchdown;
                    if (!btouchmove) {
                        if (x > DELTAX) {
                            decrementContactsPage();
                            xtouchdown = (int) touchX;
                            btouchmove = true;
                            nSlotWanttocall = -1;
                            refreshMainView();
                        } else if (x < -DELTAX) {
                            incrementContactsPage();
                            xtouchdown = (int) touchX;
                            btouchmove = true;
                            nSlotWanttocall = -1;
                            refreshMainView();
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                Log.d(TAG, "ActivityMain::onTouchEvent.ACTION_UP[" + (int)touchX + ","+ (int)touchY + "]");

                ImageView button1 = (ImageView) findViewById(R.id.imageCALL);
                ImageView button2 = (ImageView) findViewById(R.id.imageREPLY);

                // Defaults used when neither dialog image is visible. The sensitive centre then
                // stays at the middle of the screen.
                int dime = 200;
                int dcy = 200;

                // Controlla attivazione
                if (!isenabled)
                    return true;

                Display display = getWindowManager().getDefaultDisplay();
                int width = display.getWidth();
                int height = display.getHeight();

                // Centro dell'area sensibile
                int minx = width / 2;
                int miny = height / 2;

                int divV = 6;
                int divH = 5;
                int divH2 = 2;

                // The divisors set the size of the touch rectangle. Example with a 600 by 400 call
                // image: by default dime=600/5=120 and dcy=400/6=66, giving a 240 by 132 box; with
                // big keys dime=600 and dcy=100, giving a 1200 by 200 box.
                if (isBigKeys) {
                    divH = 1;
                    divV = 4;
                    divH2 = 1;
                }

                if (button1.getVisibility() == View.VISIBLE) {
                    dime = button1.getWidth() / divH;
                    dcy = button1.getHeight() / divV;

                    int xb = button1.getLeft();
                    minx = xb + (button1.getWidth() / 2);
                    int yb = button1.getTop();
                    miny = yb + (button1.getHeight() / 2);

                    // With the SMS split, the half-width equals half the image width, so the
                    // rectangle spans the whole phone image and the side of the touch picks call
                    // or SMS.
                    if (isCallingDialogSMS)
                        dime = button1.getWidth() / 2;
                }
                else if (button2.getVisibility() == View.VISIBLE) {

                    // The reply image uses half its width by default, so the rectangle is as wide
                    // as the image, and twice as wide with big keys.
                    dime = button2.getWidth() / divH2;
                    dcy = button2.getHeight() / divV;

                    int xb = button2.getLeft();
                    minx = xb + (button2.getWidth() / 2);
                    int yb = button2.getTop();
                    miny = yb + (button2.getHeight() / 2);
                }

                Rect rectf = new Rect(minx - dime, miny - dcy, minx + dime, miny + dcy);

                Log.d(TAG, "ActivityMain::onTouchEvent:rect:" + rectf + " [x,y]" + touchX+","+touchY);

                // Chiamata in attesa
                if (callstatus == callStatus.INGOINGCALLING || callstatus == callStatus.OUTGOINGCALLING || callstatus == callStatus.CALLING) {
                    if (rectf.contains((int)touchX, (int)touchY)) {
                        // For a ringing call, a touch right of centre answers and anything else
                        // inside the rectangle hangs up. After answering, the task is sent to the
                        // background one second later when both the calling dialog and minimizing
                        // are on.
                        if (callstatus == callStatus.INGOINGCALLING && (int)touchX - minx > 0) {
                            acceptCall(context);

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Minimizza dopo che la chiamata viene accettata e sono attivate
                                                        if (isCallingDialog && bMinimizeAppWhenCalling) {
                                                            moveTaskToBack(true);
                                                            isClosedDuringCall = true;
                                                        }
                                                    }
                                                },
                                    1000);
                        }
                        else
                            endCall(context);

                        // Stato di chiamata rispetto allo stato del telefono
                        if ((callstatus == callStatus.OUTGOINGCALLING || callstatus == callStatus.CALLING) && MyPhoneCallReceiver.phonestate.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                            // After hanging up an outgoing or active call, the state returns to
                            // IDLE only if MyPhoneCallReceiver already reports the idle phone
                            // state, and the bleep confirms it.
                            callstatus = callStatus.IDLE;
                            Log.d(TAG, "ActivityMain::callstatus:" + callstatus);
                            playBleep();
                        }
                    }
                } else {
                    // Modalita' semplificata
                    if (issimplified) {
                        // Simplified mode has a single target: a touch inside the reply image
                        // rectangle starts speech recognition.
                        if (rectf.contains((int)touchX, (int)touchY))
                            startVoiceRecognitionActivity();
                    } else {
                        // Selezionato uno slot
                        if (!btouchmove) {
                            // With no slot selected, imageCALL is hidden by refreshMainView, so
                            // minx and miny are usually the screen centre. On a 1080 by 1920
                            // screen the single-contact tap must fall within 432 px of x=540 and
                            // 640 px of y=960.
                            if (nSlotWanttocall < 0) {
                                // Modalita' ottimale
                                if (nContattiPerRiga == 1) {
                                    if (Math.abs(touchX - minx) < (minx * 4) / 5) {
                                        if (Math.abs(touchY - miny) < (miny * 2) / 3) {
                                            nSlotWanttocall = 0;
                                        }
                                    }
                                }
                                // Modalita' 'Griglia 2x2 - 3x3'
                                else if (nContattiPerRiga >= 2) {
                                    // Trova lo slot corrispondente
                                    LinearLayout mainlayout = (LinearLayout) findViewById(R.id.CENTER);
                                    // The touchable width is the middle 6/8 of the layout, starting
                                    // width/8 from its left. Example: with two per row, a layout 800
                                    // wide and 1000 high at left 0 and top 200 gives left=100 and
                                    // boxw=600. A touch at (400,700) then gives riga=500/500=1 and
                                    // col=300/300=1, so slot 1*2+1=3.
                                    int boxh = mainlayout.getHeight();
                                    int boxw = mainlayout.getWidth();
                                    int left = mainlayout.getLeft() + boxw / 8;
                                    int top = mainlayout.getTop();
                                    boxw = (boxw * 6) / 8;

                                    // Estrai la riga e colonna dalla posizione
                                    int riga = (int) ((touchY - top) / (boxh / nContattiPerRiga));
                                    int col = (int) ((touchX - left) / (boxw / nContattiPerRiga));

                                    // Slot within the page, row-major. nslot below adds the page
                                    // offset to give the index in the favourites list.
                                    nSlotWanttocall = riga * nContattiPerRiga + col;

                                    // Instanza contatto e testo del numero da telefonare
                                    int nslot = (nCurrentPage * (nContattiPerRiga * nContattiPerRiga)) + nSlotWanttocall;
                                    Log.d(TAG, "x:" + touchX + " xc:" + minx + " y:" + touchY+" yc:"+miny);
                                    // Rifiuta tocchi fuori dal contatto o su slot vuoti
                                    if (nslot >= MyService.contattiListPreferiti.size()
                                            || !(Math.abs(touchX - minx) < (minx * 4) / 5) || !(Math.abs(touchY - miny) < (miny * 2) / 3)) {
                                        nSlotWanttocall = -1;
                                    }
                                }
                                // Redrawing shows the call image and the lock overlays on the
                                // other cells, which gives the second tap its target.
                                refreshMainView();
                            } else {
                                // Premuto il telefono
                                if (rectf.contains((int) touchX, (int) touchY)) {
                                    // Chiama il numero associato allo slot
                                    if (!isCallingDialogSMS || (isCallingDialogSMS && touchX - minx < 0)) {
                                        // callstatus is set before the broadcast, so the next
                                        // redraw already shows the outgoing-call state; phoneCall
                                        // sets it again after starting the call.
                                        callstatus = callStatus.OUTGOINGCALLING;
                                        Log.d(TAG, "ActivityMain::callstatus:" + callstatus);

                                        try {
                                            //
                                            // INVOKE.phoneCall
                                            //
                                            Log.d(TAG, "ActivityMain::onTouch:INVOKE.phoneCall()");

                                            // Math.max keeps the index at or above the page start
                                            // in case the selection has already been reset to -1.
                                            int nslot = (nCurrentPage * (nContattiPerRiga * nContattiPerRiga)) + Math.max(nSlotWanttocall, 0);

                                            String num = MyService.contattiListPreferiti.get(nslot).getNumero();

                                            // Manda il broadcast con il comando ed il numero da chiamare
                                            Intent localIntent = new Intent("Msg");
                                            localIntent.putExtra("command", "phoneCall");
                                            localIntent.putExtra("typeparam", "numero");
                                            localIntent.putExtra("numero", num);
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
                                        } catch (Exception e) {
                                            Log.e(TAG, e.getMessage());
                                        }
                                    } else if (isCallingDialogSMS && touchX - minx > 0) {

                                        // Coordinamento con Big SMS (se non c'e' ==> aiuto per scaricarla)
                                        Intent myApp1 = getPackageManager().getLaunchIntentForPackage("com.telbevio.bigsms");
                                        if (myApp1 != null) {

                                            int nslot = (nCurrentPage * (nContattiPerRiga * nContattiPerRiga)) + Math.max(nSlotWanttocall, 0);
                                            String num = MyService.contattiListPreferiti.get(nslot).getNumero();
                                            String name = MyService.contattiListPreferiti.get(nslot).getNome();

                                            myApp1.setFlags(0);
                                            myApp1.setClassName("com.telbevio.bigsms", "com.telbevio.bigsms.ActivitySMSList");
                                            // The SEND command passes the selected contact's name
                                            // and number so the companion app can open a message
                                            // to that contact.
                                            myApp1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            myApp1.putExtra("comando", "SEND");
                                            myApp1.putExtra("nome", name);
                                            myApp1.putExtra("numero", num);
                                            startActivity(myApp1);
                                            overridePendingTransition(0, 0);
                                        } else {
                                            int index = getHelpIndex(R.string.help_trysmsrec_title);

                                            ActivityHelpTool.prev_help_item_index = -1;
                                            openHelpScreen(context, index, context.getResources().getString(R.string.help_trysmsrec_title).toUpperCase() +
                                                            "\n\n" + context.getResources().getString(R.string.help_trysmsrec),
                                                    0.0, 0.0, "",
                                                    "OK", "",
                                                    "DOWNLOAD 'BIG SMS'", ">LOADSMS",
                                                    "", "",
                                                    Integer.MAX_VALUE,
                                                    R.drawable.image_11_bigsms, ">LOADSMS");
                                        }
                                    }
                                    // The selection is cleared after either action, so the next
                                    // tap starts again with choosing a slot.
                                    nSlotWanttocall = -1; // negate the touch point
                                    refreshMainView();
                                }
                                else {
                                    nSlotWanttocall = -1;
                                    refreshMainView();
                                }
                            }
                        }
                    }
                }
                break;
        }
        // Returning true tells the framework this activity handles the whole gesture, so the move
        // and up events keep arriving after the down.
        super.onTouchEvent(event);

        return true;
    }

    /**
     * inst is set here rather than in onCreate, so instance() reflects the instance that most
     * recently became visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        active = true;
        inst = this;
    }
    @Override
    public void onStop() {
        super.onStop();
        active = false;

        isPaused = true;
    }
    @Override
    public void onPause() {
        super.onPause();

        isPaused = true;
    }
    /**
     * Every return to this screen resets status to MAIN_PAGE, refreshes the icons that depend on
     * settings, rechecks the service and redraws. Settings changed on other screens therefore take
     * effect here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        active = true;

        status = Status.MAIN_PAGE;

        // Update the image button with the status
        ImageView button = (ImageView) findViewById(R.id.imageAddressBook);
        // The address-book tile shows an envelope when SMS mode is on and a phone book otherwise,
        // each with a disabled variant.
        if (ismessaggi) {
            if (isenabled)
                button.setImageResource(R.drawable.icon_busta);
            else
                button.setImageResource(R.drawable.icon_busta_disabled);
        }
        else {
            if (isenabled)
                button.setImageResource(R.drawable.iconphonebook);
            else
                button.setImageResource(R.drawable.iconphonebook_disabled);
        }

        // Selezione Icona contatti
        button = (ImageView) findViewById(R.id.buttonAddressBook);
        LinearLayout last_layout = (LinearLayout) findViewById(R.id.LAST);
        // The bottom row has three equal cells, or four when the contacts button is shown, so the
        // weight sum follows the number of visible buttons.
        if (iscontactlist) {
            last_layout.setWeightSum(4);
            button.setVisibility(View.VISIBLE);
        } else {
            last_layout.setWeightSum(3);
            button.setVisibility(View.GONE);
        }
        if (isenabled)
            button.setImageResource(R.drawable.iconphonebook);
        else
            button.setImageResource(R.drawable.iconphonebook_disabled);
        last_layout.invalidate();

        // Puo' cambiare in seguito alle attivita' nelle schermate settings
        try {
            // Enables/Disables the Service
            if (isenabled && !isMyServiceRunning(context, MyService.class))
                startService(new Intent(this, MyService.class));
            else if (!isenabled)
                stopService(new Intent(this, MyService.class));
        } catch(Exception e) { Log.d(TAG, "ActivityMain::onResume(checkservice):ERROR:" + e.getMessage()); }

        // With the calling dialog on, the window may turn the screen on, show over the lock screen
        // and dismiss a non-secure keyguard, so a call can be handled without unlocking; otherwise
        // those flags are cleared.
        try {
            // Accensione su allarme
            if (isCallingDialog)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
            else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        } catch(Exception e) { };

        refreshMainView();
    }

    /**
     * Opens the system page for the draw-over-other-apps permission for this package; the result
     * arrives in onActivityResult under ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE.
     */
    public void openOverlaySettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        try {
            startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The service is stopped on destroy unless elder mode is on. The receiver is unregistered
     * before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        active = false;

        if (!isELDERmode) {
            // Termina il servizio
            stopService(new Intent(this, MyService.class));
        }

        Log.d(TAG, "- MainActivity::unregisterReceiver()");

        // Stacca il receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);

        super.onDestroy();
    }

    // Definisce il broadcast receiver
    private BroadcastReceiver onNotice = new BroadcastReceiver() {
        // Handles four commands: "refresh" redraws, "refreshSMS" asks the companion app for a
        // count, "phoneCall" dials a contact index or a raw number, and "vivavoce" turns on the
        // speaker. A missing command makes equals throw, and the catch logs it.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String command = intent.getStringExtra("command");

                // Messaggio refresh
                if (command.equals("refresh")) {
                    refreshMainView();
                }
                else if (command.equals("refreshSMS")) {
                    // Read the number of received messages
                    readTheNumberOfSMS();
                }
                else if (command.equals("phoneCall")) {
                    Log.d(TAG, "MainActivity::onNotice(PhoneCall)");
                    String typeparam = intent.getStringExtra("typeparam");
                    if (typeparam.equals("contatto")) {
                        // The "contatto" index refers to the full contacts list, not the
                        // favourites list; the SOS timer sends its index that way.
                        int nslot = intent.getIntExtra("value", 0);
                        String num = MyService.contattiList.get(nslot).getNumero();
                        phoneCall(num);
                    } else if (typeparam.equals("numero")) {
                        String num = intent.getStringExtra("numero");
                        phoneCall(num);
                    }
                    // Unless the app is set to minimize during calls, the main page is brought
                    // back to the front 3.5 s after dialing, on top of the dialer.
                    if (!isCallingDialog || !bMinimizeAppWhenCalling) {
                        final Handler handler3 = new Handler();
                        handler3.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                                status = Status.MAIN_PAGE;
                                                                restoreMainPageView(context, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                        }
                                                },
                                3500);
                    }
                }
                else if (command.equals("vivavoce")) {
                    // Call Live Voice if it is needed
                    activateLiveVoice(context, 750);
                }

            } catch (Exception e) {
                Log.d(TAG, "MainActivity::onTReceive:" + e.getMessage());
            }
        }
    };

    /**
     * Redraws the whole main screen from the static state, and only while status is MAIN_PAGE or
     * SENDSOS_PAGE. Each part reads live values, such as MyService battery and signal, the ring
     * volume and the call and contact lists. Any exception is logged and the rest of that redraw
     * is skipped.
     */
    private void refreshMainView() {
        // Ritorna se NON occorre ridisegnare lo schermo
        if (status != Status.MAIN_PAGE && status != Status.SENDSOS_PAGE)
            return;

        // Disattiva lo stato finche' non e' piu' in azione
        if (!isenabled)
            callstatus = callStatus.IDLE;

        Log.d(TAG, "MainActivity::refreshMainView(callstatus:" + callstatus + ")");

        // Operazioni protette da crash
        try {
            // Read messages when they are arrived
            if (ismessaggi) {
                // The stored count is preferred over the field, so a value saved by onCreate,
                // onNewIntent or onActivityResult shows up here.
                SharedPreferences deviceinfo = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                numSMSMessages = deviceinfo.getInt("numSMSMessages", numSMSMessages);
            }

            // Disegna gli ingranaggi secondo lo stato di chiamata
            ImageView menu = (ImageView) findViewById(R.id.imageMenu);
            if (callstatus == callStatus.IDLE)
                menu.setImageResource(R.drawable.gear);
            else if (callstatus == callStatus.INGOINGCALLING)
                menu.setImageResource(R.drawable.gear_ingoingcall);
            else if (callstatus == callStatus.OUTGOINGCALLING)
                menu.setImageResource(R.drawable.gear_outgoingcall);
            else if (callstatus == callStatus.CALLING)
                menu.setImageResource(R.drawable.gear_calling);

            ImageView battery = (ImageView) findViewById(R.id.batteryCharge);
            ImageView battery2 = (ImageView) findViewById(R.id.barBattery);

            // Battery is charging
            if (MyService.isBatteryPlugged) {
                battery.setVisibility(View.VISIBLE);
            } else {
                battery.setVisibility(View.GONE);
            }
            // Battery level maps to nine bars. For example, 30 falls in "<= 38" and shows bar 3,
            // 94 shows bar 7 and 95 or more shows bar 8.
            if (!isenabled)
                battery2.setImageResource(R.drawable.icon_batterybar0);
            else if (MyService.batteryLevel <= 12)
                battery2.setImageResource(R.drawable.icon_batterybar1);
            else if (MyService.batteryLevel <= 25)
                battery2.setImageResource(R.drawable.icon_batterybar2);
            else if (MyService.batteryLevel <= 38)
                battery2.setImageResource(R.drawable.icon_batterybar3);
            else if (MyService.batteryLevel <= 50)
                battery2.setImageResource(R.drawable.icon_batterybar4);
            else if (MyService.batteryLevel <= 63)
                battery2.setImageResource(R.drawable.icon_batterybar5);
            else if (MyService.batteryLevel <= 75)
                battery2.setImageResource(R.drawable.icon_batterybar6);
            else if (MyService.batteryLevel < 95)
                battery2.setImageResource(R.drawable.icon_batterybar7);
            else if (MyService.batteryLevel >= 95)
                battery2.setImageResource(R.drawable.icon_batterybar8);

            // Signal
            ImageView signal = (ImageView) findViewById(R.id.imageSignal);
            // Signal strength 0 shows the empty-signal icon, 1 to 3 show increasing bars, and any
            // higher value shows the full icon.
            if (!isenabled || MyService.mSignalStrength == 0)
                signal.setImageResource(R.drawable.icon_signal);
            else if (MyService.mSignalStrength == 1)
                signal.setImageResource(R.drawable.icon_signal0);
            else if (MyService.mSignalStrength == 2)
                signal.setImageResource(R.drawable.icon_signal1);
            else if (MyService.mSignalStrength == 3)
                signal.setImageResource(R.drawable.icon_signal2);
            else
                signal.setImageResource(R.drawable.icon_signal3);

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            ImageView volume = (ImageView) findViewById(R.id.imageVolumeStatus);
            TextView volumep = (TextView) findViewById(R.id.TextVolume);

            // Calcolo Volume
            int v = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            int maxv = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

            if (!isenabled)
                volumep.setTextColor(0xFFa0a0a0);
            else if (issilenced || (v <= maxv / 2))
                volumep.setTextColor(0xFFFFFF00);
            else
                volumep.setTextColor(0xFF00FF00);
            volumep.setText(String.valueOf(v) + "/" + String.valueOf(maxv));

            if (!isenabled)
                volume.setImageResource(R.drawable.silent_disabled);
            else if (issilenced)
                volume.setImageResource(R.drawable.silent_on);
            else if (v > maxv / 2)
                volume.setImageResource(R.drawable.silent_off);
            else
                volume.setImageResource(R.drawable.silent_mid);

            SimpleDateFormat sdDate = new SimpleDateFormat("dd MMM", Locale.getDefault());
            // Time always uses the Italian locale, so it is 24-hour "HH:mm" on every device, while
            // the date month name follows the device locale.
            SimpleDateFormat sdTime = new SimpleDateFormat("HH:mm", Locale.ITALIAN);
            String sdDateString = sdDate.format(new Date());
            String sdTimeString = sdTime.format(new Date());

            TextView datetext = (TextView) findViewById(R.id.TextDate);
            TextView timetext = (TextView) findViewById(R.id.TextHour);
            if (!isenabled) {
                datetext.setTextColor(0xFFa0a0a0);
                timetext.setTextColor(0xFFa0a0a0);
            }
            datetext.setText(!isenabled ? "-- ---" : sdDateString);
            datetext.setTextSize(size_char_date);
            timetext.setText(!isenabled ? "--:--" : sdTimeString);
            timetext.setTextSize(size_char_time);

            LinearLayout second_layout = (LinearLayout) findViewById(R.id.SECOND);
            if (!islostcalls)
                second_layout.setVisibility(View.GONE);
            else {
                second_layout.setVisibility(View.VISIBLE);

                // Tasto chiamate perse
                RelativeLayout rel_lost = (RelativeLayout) findViewById(R.id.LOSTCALLS);
                TextView text_lost = (TextView) findViewById(R.id.TextLostCalls);
                ImageView lost_calls = (ImageView) findViewById(R.id.imageLostCalls);
                if (!isenabled) {
                    lost_calls.setImageResource(R.drawable.icon_phone2_disabled);
                    rel_lost.setBackgroundColor(0xFF808080);
                    text_lost.setTextColor(0xFFc0c0c0);
                } else if (MyService.callList.size() > 0) {
                    lost_calls.setImageResource(R.drawable.icon_phone2);
                    rel_lost.setBackgroundColor(0xFFff0000);
                    text_lost.setTextColor(0xFFffff00);
                } else {
                    lost_calls.setImageResource(R.drawable.icon_phone2);
                    rel_lost.setBackgroundColor(0xFF404040);
                    text_lost.setTextColor(0xFF808080);
                }

                // The number is the sum of the counters of type "1" entries, not the list length.
                // Two logged numbers that called 3 times and once show "4".
                text_lost.setText(MyService.callList.size() > 0 ? "" + getNumCalls("1") : "0");
                text_lost.setTextSize(size_char_nums);

                // Tasto contatti SMS
                RelativeLayout rel_name = (RelativeLayout) findViewById(R.id.ADDRESSBOOK);
                TextView text_name = (TextView) findViewById(R.id.TextNumberContacts);
                text_name.setTextSize(size_char_nums);

                // In contacts mode the tile shows the contacts count and turns blue when there is
                // at least one; in SMS mode it shows numSMSMessages instead.
                if (!ismessaggi) {
                    if (!isenabled) {
                        rel_name.setBackgroundColor(0xFF606060);
                        text_name.setTextColor(0xFFc0c0c0);
                    } else if (MyService.contattiList.size() > 0) {
                        rel_name.setBackgroundColor(0xFF0000c0);
                        text_name.setTextColor(0xFF00ffff);
                    } else {
                        rel_name.setBackgroundColor(0xFF404040);
                        text_name.setTextColor(0xFF808080);
                    }

                    text_name.setText("" + MyService.contattiList.size());
                } else {
                    if (!isenabled) {
                        rel_name.setBackgroundColor(0xFF606060);
                        text_name.setTextColor(0xFFc0c0c0);
                    } else if (numSMSMessages > 0) {
                        rel_name.setBackgroundColor(0xFF0000c0);
                        text_name.setTextColor(0xFF00ffff);
                    } else {
                        rel_name.setBackgroundColor(0xFF404040);
                        text_name.setTextColor(0xFF808080);
                    }

                    text_name.setText("" + numSMSMessages);
                }
            }

            LinearLayout last_layout = (LinearLayout) findViewById(R.id.LAST);
            ImageView keyboard = (ImageView) findViewById(R.id.imageKeyboard);
            ImageView apps = (ImageView) findViewById(R.id.imageApps);
            ImageView sos = (ImageView) findViewById(R.id.imageSOS);

            // The bottom row is hidden only when the keyboard, apps and SOS buttons are all turned
            // off; otherwise each shows its enabled or disabled image.
            if (!istastiera && !isapplaunch && !isSOS)
                last_layout.setVisibility(View.GONE);
            else {
                last_layout.setVisibility(View.VISIBLE);

                // Bottone Keyboard
                if (istastiera && isenabled)
                    keyboard.setImageResource(R.drawable.icon_keypad);
                else if (!isenabled)
                    keyboard.setImageResource(R.drawable.icon_keypad_disabled);
                else
                    keyboard.setImageResource(R.drawable.icon_keypad_disabled);

                // Bottone Apps
                if (isapplaunch && isenabled)
                    apps.setImageResource(R.drawable.icon_butapps);
                else if (!isenabled)
                    apps.setImageResource(R.drawable.icon_butapps_disabled);
                else
                    apps.setImageResource(R.drawable.icon_butapps_disabled);

                // Bottone SOS
                if (isSOS && isenabled)
                    sos.setImageResource(R.drawable.icon_sos);
                else if (!isenabled)
                    sos.setImageResource(R.drawable.icon_sos_disabled);
                else
                    sos.setImageResource(R.drawable.icon_sos_disabled);
            }

            // Modalita' semplificata interfaccia con una sola immagine
            if (!issimplified) {
                // The arrows stay visible as views and only swap between an arrow and a blank
                // image, so the layout does not shift when paging reaches either end.
                ImageView iconleft = (ImageView) findViewById(R.id.imageLeftArrow);
                if (isVisibleImageLeftArrow())
                    iconleft.setImageResource(R.drawable.icon_left);
                else
                    iconleft.setImageResource(R.drawable.icon_void);

                ImageView iconright = (ImageView) findViewById(R.id.imageRighttArrow);
                if (isVisibleImageRightArrow())
                    iconright.setImageResource(R.drawable.icon_right);
                else
                    iconright.setImageResource(R.drawable.icon_void);

                iconleft.setVisibility(View.VISIBLE);
                iconright.setVisibility(View.VISIBLE);

                drawContatto();
            } else {
                // Simplified mode always shows the phone image as the one tap target. The arrow
                // views are hidden except while a call is ringing.
                ImageView icon = (ImageView) findViewById(R.id.imageREPLY);
                icon.setImageResource(R.drawable.phonecall);
                icon.setVisibility(View.VISIBLE);

                ImageView iconleft = (ImageView) findViewById(R.id.imageLeftArrow);
                ImageView iconright = (ImageView) findViewById(R.id.imageRighttArrow);

                // Default
                iconleft.setVisibility(View.GONE);
                iconright.setVisibility(View.GONE);
                if (callstatus == callStatus.INGOINGCALLING) {

                    iconleft.setVisibility(View.VISIBLE);
                    iconright.setVisibility(View.VISIBLE);
                }
                drawContatto();
            }

            // Visualizza emoticons di chiamata
            if (isenabled) {
                // The dialog images depend on the call phase. In an outgoing or active call only
                // hang-up is offered, and a ringing call shows the answer or reject image. The
                // lock overlay covers the screen in both cases, and any slot selection is cleared.
                ImageView iconReply = (ImageView) findViewById(R.id.imageREPLY);
                ImageView iconDrop = (ImageView) findViewById(R.id.imageCALL);
                ImageView iconMinimize = (ImageView) findViewById(R.id.imageDROP);
                ImageView iconLockIn = (ImageView) findViewById(R.id.screenlock);
                if (callstatus == callStatus.OUTGOINGCALLING || callstatus == callStatus.CALLING) {
                    nSlotWanttocall = -1;
                    if (isCallingDialog) {
                        if (isBigKeys)
                            iconReply.setImageResource(R.drawable.dialog_call_onlydroptel_big);
                        else
                            iconReply.setImageResource(R.drawable.dialog_call_onlydroptel);

                        iconReply.setVisibility(View.VISIBLE);
                    }
                    iconLockIn.setVisibility(View.VISIBLE);
                    if (bMinimizeAppWhenCalling)
                        iconMinimize.setVisibility(View.VISIBLE);
                }
                else if (callstatus == callStatus.INGOINGCALLING){
                    nSlotWanttocall = -1;
                    if (isCallingDialog) {
                        iconReply.setImageResource(R.drawable.dialog_reply);
                        iconReply.setVisibility(View.VISIBLE);
                    }
                    iconLockIn.setVisibility(View.VISIBLE);
                    if (bMinimizeAppWhenCalling)
                        iconMinimize.setVisibility(View.VISIBLE);
                } else {
                    // Back to idle: the minimize and lock overlays are removed, and the reply
                    // image is hidden except in simplified mode, where it is the main target.
                    iconMinimize.setVisibility(View.GONE);
                    iconLockIn.setVisibility(View.GONE);
                    if (!issimplified)
                        iconReply.setVisibility(View.GONE);
                }
                // Disegna la cornetta telefonica nella posizione non selezionata
                iconDrop.setVisibility(nSlotWanttocall >= 0 ? View.VISIBLE : View.GONE);
                // The call image is shown only while a slot is selected. Its picture is the split
                // call-or-SMS image or the call-only one, large with big keys.
                if (isCallingDialogSMS)
                    iconDrop.setImageResource(R.drawable.dialog_call);
                else {
                    if (isBigKeys)
                        iconDrop.setImageResource(R.drawable.dialog_call_onlytel_big);
                    else
                        iconDrop.setImageResource(R.drawable.dialog_call_onlytel);
                }
                // During the SOS countdown the lock overlay and the number are shown. The text is
                // blank at the starting value and shows 9 down to 1 afterwards; at 0 both are
                // hidden.
                if (status == Status.SENDSOS_PAGE) {
                    TextView textsos = (TextView) findViewById(R.id.textSOS);
                    iconLockIn.setVisibility(View.VISIBLE);
                    textsos.setVisibility(View.VISIBLE);

                    textsos.setText("" + (countdown_SOS < max_countdown_SOS ? countdown_SOS : ""));
                    if (countdown_SOS <= 0) {
                        textsos.setVisibility(View.GONE);
                        iconLockIn.setVisibility(View.GONE);
                    }
                } else {
                    TextView textsos = (TextView) findViewById(R.id.textSOS);
                    textsos.setVisibility(View.GONE);
                }
            }
        }
        catch(Exception e) {
            Log.d(TAG, "MainActivity::refreshMainView():ERROR:" + e.getMessage());
        }
    }

    /**
     * Draws the contact area in one of three forms: nothing in simplified mode, one large contact,
     * or a 2x2 or 3x3 grid of favourites. Photos come from the contact when available; otherwise a
     * coloured tile with the contact's letter is painted.
     */
    private void drawContatto() {
        // Index of the first favourite on the current page. If it is past the end, the page snaps
        // back to 0, so deleting favourites never leaves an empty page showing.
        int nslot = (nCurrentPage * (nContattiPerRiga * nContattiPerRiga));

        // Aggiorna la pagina se va oltre i preferiti
        if (nslot >= MyService.contattiListPreferiti.size())
            nCurrentPage = nslot = 0;

        // With no contacts at all, nothing is drawn. The no-favourites message below appears only
        // when contacts exist but none is marked as a favourite.
        if (MyService.contattiList == null || (nslot >= MyService.contattiList.size())) {
            return;
        }

        // Sicurezza durante i test
        if (MyService.contattiListPreferiti.size() == 0) {
            nCurrentPage = 0;
            TextView text = (TextView) findViewById(R.id.TextIndexContact);
            text.setText(context.getResources().getString(R.string.errorContactsNOPREF));
            return;
        }

        try {
            // Modalita' Simple Mode
            if (issimplified) {
                RelativeLayout mainlayout1 = (RelativeLayout) findViewById(R.id.IMAGESECTION1x1);
                LinearLayout mainlayout2 = (LinearLayout) findViewById(R.id.IMAGESECTION2x2);
                LinearLayout mainlayout3 = (LinearLayout) findViewById(R.id.IMAGESECTION3x3);
                mainlayout1.setVisibility(View.GONE);
                mainlayout2.setVisibility(View.GONE);
                mainlayout3.setVisibility(View.GONE);
            }
            // Modalita' ottimale
            else if (nContattiPerRiga == 1 || callstatus != callStatus.IDLE || countdown_SOS > 0) {
                // The single-contact view is also forced during any call or SOS countdown, even
                // when the grid is configured, so the caller or SOS contact is shown large.
                RelativeLayout mainlayout1 = (RelativeLayout) findViewById(R.id.IMAGESECTION1x1);
                LinearLayout mainlayout2 = (LinearLayout) findViewById(R.id.IMAGESECTION2x2);
                LinearLayout mainlayout3 = (LinearLayout) findViewById(R.id.IMAGESECTION3x3);
                mainlayout1.setVisibility(View.VISIBLE);
                mainlayout2.setVisibility(View.GONE);
                mainlayout3.setVisibility(View.GONE);

                // Instanza contatto e testo del numero da telefonare
                Contatto contatto;
                if (callstatus == callStatus.IDLE && countdown_SOS <= 0) {
                    contatto = MyService.contattiListPreferiti.get(nslot);
                } else {
                    // Shows the contact whose number is contained in callingnumber. For an unknown
                    // number findNumberInContattiList builds a "?" placeholder, so this never has
                    // to handle a missing contact.
                    contatto = findNumberInContattiList(callingnumber);
                    Log.d(TAG, "ActivityMain::drawContatto(CN:" + contatto.getNome() + "): " + contatto.getNome() + ", " + contatto.getNumero() + ")");
                }

                // Carica il contatto corrente
                ImageView img = (ImageView) findViewById(R.id.imageCONTATTO);
                boolean fromGallery = false;

                // Se proviene dalla rubrica, recupera la bitmap
                if ((contatto.geturifilename() != null && !contatto.geturifilename().equals(""))
                        || (contatto.getcontactId() != null && !contatto.getcontactId().equals("")))
                    fromGallery = true;

                // A contact with a file URI or a contact id is expected to have a photo. If
                // getBitmap returns null anyway, the letter tile below is drawn instead.
                if (fromGallery) {
                    Bitmap bitmap = contatto.getBitmap();
                    if (bitmap != null)
                        img.setImageBitmap(bitmap);
                    else
                        fromGallery = false;
                }
                // se la foto non e' disponibile o la pagina non contiene foto
                if (!fromGallery) {
                    try {
                        // The letter tile is 512 by 512 with the letter sized 409 px, about 4/5 of
                        // the side. Its x is centred from the measured width, and its baseline
                        // sits at 256+136=392, so the glyph looks vertically centred.
                        Bitmap bitmap = Bitmap.createBitmap(512, 512, Config.ARGB_8888);
                        Canvas c = new Canvas(bitmap);
                        Paint pBck = new Paint();
                        pBck.setStyle(Style.FILL);

                        // Background color
                        pBck.setColor(ColorPickerSeekBar.getColorFromProgress(contatto.getbckcolorProgress()));

                        // Area di disegno
                        Rect rectBck = new Rect(0, 0, 512, 512);
                        c.drawRect(rectBck, pBck);

                        Paint p = new Paint();

                        // Colore del testo
                        p.setColor(ColorPickerSeekBar.getColorFromProgress(contatto.getcolorProgress()));
                        p.setStyle(Style.FILL_AND_STROKE);

                        // Imposta la dimensioni in pixels della grandezza del carattere per la lettera
                        // Puo' essere abbastanza grande
                        int sizeb = (int) ((512 * 4.0) / 5.0);
                        p.setTextSize(sizeb);
                        p.setAntiAlias(true);
                        p.setTextAlign(Align.LEFT);

                        float witdhtext = p.measureText(contatto.getLettera());
                        c.drawText(contatto.getLettera(), (c.getWidth() / 2) - witdhtext / 2, (c.getHeight() / 2) + sizeb / 3, p);
                        img.setImageBitmap(bitmap);
                        Log.d(TAG, "ActivityMain::drawContatto(LOGO:" + contatto.getLettera() + ")");
                    } catch (Exception e) {
                        Log.d(TAG, "ActivityMain::drawContatto:ERROR:" + e.getMessage());
                    }
                }

                TextView contatti = (TextView) findViewById(R.id.TextIndexContact);

                // Contatti
                if (callstatus == callStatus.IDLE && countdown_SOS <= 0) {
                    // The indicator shows the position in the favourites list, e.g. "3/7", and is
                    // blank during calls and the SOS countdown.
                    contatti.setText((nCurrentPage + 1) + "/" + MyService.contattiListPreferiti.size());
                } else {
                    contatti.setText("");
                }

                // Seleziona il numero corrente
                TextView name = (TextView) findViewById(R.id.TextNameContact);
                // Unknown callers, named "?", are shown by number in yellow; otherwise the name
                // uses the contact's text colour.
                name.setTextColor(contatto.getNome().equals("?") ? 0xFFFFFF00 : ColorPickerSeekBar.getColorFromProgress(contatto.getcolorProgress()));
                String default_nome = contatto.getNome().equals("?") ? contatto.getNumero() : contatto.getNome();
                name.setTextSize(size_char_name);

                // Se la stringa del numero comincia con '+' riduci la dimensione
                if (default_nome.substring(0, 1).equals("+"))
                    name.setTextSize(size_char_name - 16);

                // Size is reduced by 16 for text starting with "+", so international numbers fit
                // on one line.
                name.setText(default_nome);
            }
            // Modalita' Griglia
            else if (nContattiPerRiga >= 2) {
                RelativeLayout mainlayout1 = (RelativeLayout) findViewById(R.id.IMAGESECTION1x1);
                LinearLayout mainlayout2 = (LinearLayout) findViewById(R.id.IMAGESECTION2x2);
                LinearLayout mainlayout3 = (LinearLayout) findViewById(R.id.IMAGESECTION3x3);
                mainlayout1.setVisibility(View.GONE);
                mainlayout2.setVisibility(View.VISIBLE);
                // Of these two lines, the second decides the 2x2 section, so a two-per-row setting
                // shows only the 2x2 grid and a three-per-row setting shows only the 3x3 grid.
                mainlayout3.setVisibility(nContattiPerRiga == 2 ? View.GONE : View.VISIBLE);
                mainlayout2.setVisibility(nContattiPerRiga == 2 ? View.VISIBLE : View.GONE);

                // Instanza gli slot
                int nSlotsPerPage = nContattiPerRiga * nContattiPerRiga;
                int nSlot = nCurrentPage * nSlotsPerPage;

                // Runs over one page of favourite indices, for example 4 to 7 on page 1 of a 2x2
                // grid. Indices past the end of the list clear their cell.
                for (int i = nSlot; i < nSlot + nSlotsPerPage; i++) {
                    // Abbina il giusto slot in base al numero di slot nella riga
                    ImageView img;
                    TextView name;
                    ImageView lock;
                    if (nContattiPerRiga == 2) {
                        // On-screen cells are picked by i % nSlotsPerPage, so the same views are
                        // reused on every page. Example: in a 2x2 grid, index 6 on page 1 uses cell 2.
                        img = (ImageView) findViewById(i % nSlotsPerPage == 0 ? R.id.imageCONTATTO0 : i % nSlotsPerPage == 1 ? R.id.imageCONTATTO1 : i % nSlotsPerPage == 2 ? R.id.imageCONTATTO2 : R.id.imageCONTATTO3);
                        name = (TextView) findViewById(i % nSlotsPerPage == 0 ? R.id.TextNameContact0 : i % nSlotsPerPage == 1 ? R.id.TextNameContact1 : i % nSlotsPerPage == 2 ? R.id.TextNameContact2 : R.id.TextNameContact3);
                        lock = (ImageView) findViewById(i % nSlotsPerPage == 0 ? R.id.screenlock0 : i % nSlotsPerPage == 1 ? R.id.screenlock1 : i % nSlotsPerPage == 2 ? R.id.screenlock2 : R.id.screenlock3);
                    } else {
                        img = (ImageView) findViewById(i % nSlotsPerPage == 0 ? R.id.image3CONTATTO0 : i % nSlotsPerPage == 1 ? R.id.image3CONTATTO1 : i % nSlotsPerPage == 2 ? R.id.image3CONTATTO2 : i % nSlotsPerPage == 3 ? R.id.image3CONTATTO3 : i % nSlotsPerPage == 4 ? R.id.image3CONTATTO4 : i % nSlotsPerPage == 5 ? R.id.image3CONTATTO5 : i % nSlotsPerPage == 6 ? R.id.image3CONTATTO6 : i % nSlotsPerPage == 7 ? R.id.image3CONTATTO7 : R.id.image3CONTATTO8);
                        name = (TextView) findViewById(i % nSlotsPerPage == 0 ? R.id.TextName3Contact0 : i % nSlotsPerPage == 1 ? R.id.TextName3Contact1 : i % nSlotsPerPage == 2 ? R.id.TextName3Contact2 : i % nSlotsPerPage == 3 ? R.id.TextName3Contact3 : i % nSlotsPerPage == 4 ? R.id.TextName3Contact4 : i % nSlotsPerPage == 5 ? R.id.TextName3Contact5 : i % nSlotsPerPage == 6 ? R.id.TextName3Contact6 : i % nSlotsPerPage == 7 ? R.id.TextName3Contact7 : R.id.TextName3Contact8);
                        lock = (ImageView) findViewById(i % nSlotsPerPage == 0 ? R.id.screen3lock0 : i % nSlotsPerPage == 1 ? R.id.screen3lock1 : i % nSlotsPerPage == 2 ? R.id.screen3lock2 : i % nSlotsPerPage == 3 ? R.id.screen3lock3 : i % nSlotsPerPage == 4 ? R.id.screen3lock4 : i % nSlotsPerPage == 5 ? R.id.screen3lock5 : i % nSlotsPerPage == 6 ? R.id.screen3lock6 : i % nSlotsPerPage == 7 ? R.id.screen3lock7 : R.id.screen3lock8);
                    }
                    // Azzera il contatto alla fine dell'elenco
                    if (i >= MyService.contattiListPreferiti.size()) {
                        // Cells past the last favourite get no image, a transparent background and
                        // an empty name, so a partly filled last page shows gaps instead of stale
                        // contacts.
                        Log.d(TAG, "ActivityMain::drawContatto:CONTATTO(" + i + ", page:" + nCurrentPage + ")");
                        // Image Black
                        img.setImageBitmap(null);
                        img.setBackgroundColor(0x000000);
                        // Name Empty
                        name.setText("");
                    } else {
                        Contatto contatto = MyService.contattiListPreferiti.get(i);
                        Log.d(TAG, "ActivityMain::drawContatto:CONTATTO(" + i + ", page:" + nCurrentPage + "): NOME:" + contatto.getNome() +
                                " NUM:" + contatto.getNumero() + " URI:" + contatto.geturifilename() + " CID:" + contatto.getcontactId() + " PREF:" + contatto.getPref());

                        // Carica il contatto corrente
                        boolean fromGallery = false;

                        // Se proviene dalla rubrica, recupera la bitmap
                        if ((contatto.geturifilename() != null && !contatto.geturifilename().equals(""))
                                || (contatto.getcontactId() != null && !contatto.getcontactId().equals("")))
                            fromGallery = true;

                        // Unlike the single view, grid cells also get the contact's background
                        // colour behind the photo, which fills any part the photo does not cover.
                        if (fromGallery) {
                            Bitmap bitmap = contatto.getBitmap();
                            if (bitmap != null) {
                                img.setImageBitmap(bitmap);
                                img.setBackgroundColor(ColorPickerSeekBar.getColorFromProgress(contatto.getbckcolorProgress()));
                            } else
                                fromGallery = false;
                        }
                        // se la foto non e' disponibile o la pagina non contiene foto
                        if (!fromGallery) {
                            Bitmap bitmap = Bitmap.createBitmap(512, 512, Config.ARGB_8888);
                            Canvas c = new Canvas(bitmap);
                            Paint pBck = new Paint();
                            pBck.setStyle(Style.FILL);

                            // Background color
                            pBck.setColor(ColorPickerSeekBar.getColorFromProgress(contatto.getbckcolorProgress()));

                            // Area di disegno
                            Rect rectBck = new Rect(0, 0, 512, 512);
                            c.drawRect(rectBck, pBck);

                            Paint p = new Paint();

                            // First letter as default image
                            // Colore del testo
                            p.setColor(ColorPickerSeekBar.getColorFromProgress(contatto.getcolorProgress()));
                            p.setStyle(Style.FILL_AND_STROKE);

                            // Imposta la dimensioni in pixels della grandezza del carattere per la lettera
                            // Puo' essere abbastanza grande
                            int sizeb = (int) ((512 * 4.0) / 5.0);
                            p.setTextSize(sizeb);
                            p.setAntiAlias(true);
                            p.setTextAlign(Align.LEFT);

                            float witdhtext = p.measureText(contatto.getLettera());
                            c.drawText(contatto.getLettera(), (c.getWidth() / 2) - witdhtext / 2, (c.getHeight() / 2) + sizeb / 3, p);
                            img.setImageBitmap(bitmap);
                            img.setBackgroundColor(ColorPickerSeekBar.getColorFromProgress(contatto.getbckcolorProgress()));
                        }

                        name.setTextColor(contatto.getNome().equals("?") ? 0xFFFFFF00 : ColorPickerSeekBar.getColorFromProgress(contatto.getcolorProgress()));
                        String name_str = contatto.getNome().equals("?") ? contatto.getNumero() : contatto.getNome();

                        // After the name is set, the lock overlay is shown on every cell except
                        // the selected one while a slot is selected, and on none when nothing is
                        // selected.
                        name.setText(name_str);

                        // Se c'e' un contatto selezionato per la telefonata -1 = nessuno
                        lock.setVisibility(nSlotWanttocall < 0 ? View.GONE : ((i % nSlotsPerPage) == nSlotWanttocall ? View.GONE : View.VISIBLE));
                    }
                }

                TextView contatti = (nContattiPerRiga == 2) ? (TextView) findViewById(R.id.TextIndexContact2) : (TextView) findViewById(R.id.TextIndexContact3);
                // Page count, rounded up. For example, 9 favourites in a 3x3 grid make (8/9)+1=1
                // page and 10 make 2.
                int num = (MyService.contattiListPreferiti.size() - 1) / nSlotsPerPage + 1;
                String strnum = MyService.contattiListPreferiti != null ? (nCurrentPage + 1) + "/" + num : "";
                contatti.setText(strnum);
            }
        }
        catch(Exception e) {
            Log.d(TAG,"ActivityMain::drawContatto:ERROR:" + e.getMessage());
        }
    }

    /**
     * Caps the width at max_size and keeps the aspect ratio; it never enlarges. A 1000 by 500
     * bitmap with max 400 becomes 400 by 200, while a 300 by 600 one stays 300 by 600.
     */
    static Bitmap resizeBitmap(Bitmap bitmap, int max_size) {
        int sourcex = bitmap.getWidth();
        int sourcey = bitmap.getHeight();
        double ratio = (double) sourcey / (double) sourcex;

        int sizex = Math.min(sourcex, max_size);
        int sizey = (int) ((double) sizex * ratio);

        return Bitmap.createScaledBitmap(bitmap, sizex, sizey, true);
    }

    /**
     * Decodes the file as RGB_565, which uses half the memory of ARGB_8888, and scales its height
     * to the screen's shorter side with the aspect ratio kept. On a 1080 by 1920 screen, a 2000 by
     * 1000 photo becomes 2160 by 1080. Any failure returns null.
     */
    static Bitmap importPhotoFromFile(File destination) {
        Bitmap bitmap = null;

        try {
            // Carica la foto
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int sizex = display.getWidth();
            int sizey = display.getHeight();
            int sourcex = sizex;
            int sourcey = sizey;

            String imagePath = destination.getAbsolutePath();
            Bitmap myImage = BitmapFactory.decodeFile(imagePath, options);

            if (sourcex > sourcey)
                sourcex = sourcey;

            double ratio = (double) myImage.getWidth() / (double) myImage.getHeight();
            sizex = (int) (sourcex * ratio);
            sizey = sourcex;

            bitmap = Bitmap.createScaledBitmap(myImage, sizex, sizey, true);

            Log.d(TAG, "MainActivity::importPhotoFromFile:sizex:" + sizex + ",sizey:" + sizey);
        }
        catch (Exception e) {
            // Errore da scrivere nel log
            Log.d(TAG, "MainActivity::importPhotoFromFile:ERROR:" + e.getMessage());
        }
        return bitmap;
    }

    //
    // Preferenze (notificaapp=Applicazione che riceve le notifiche {telefono, Google telefono}
    //
    public static boolean getPreferences(Context context) {
        // Loads every setting, then the contacts and calls, from the TAG preferences file. Each
        // getter's default is the current static value, so a missing key keeps what is already in
        // memory.
        SharedPreferences settings;
        settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        MyService.initial_phase = settings.getInt("initial_phase", MyService.initial_phase);
        isenabled = settings.getBoolean("isenabled", isenabled);
        issimplified = settings.getBoolean("issimplified", issimplified);
        isvoce = settings.getBoolean("isvoce", isvoce);
        // Keys for contacts-list and SMS mode carry a "1" suffix; setPreferences writes the same
        // names, so both sides must change together.
        iscontactlist = settings.getBoolean("iscontactlist1", iscontactlist);
        contactlistpref = settings.getBoolean("contactlistpref", contactlistpref);
        ismessaggi = settings.getBoolean("ismessaggi1", ismessaggi);
        istastiera = settings.getBoolean("istastiera", istastiera);
        islostcalls = settings.getBoolean("islostcalls", islostcalls);
        nContattiPerRiga = settings.getInt("nContattiPerRiga", nContattiPerRiga);
        isspeakingtastiera = settings.getBoolean("isspeakingtastiera", isspeakingtastiera);
        isapplaunch = settings.getBoolean("isapplaunch", isapplaunch);
        isSOS = settings.getBoolean("isSOS", isSOS);
        isTORCHapp = settings.getBoolean("isTORCHapp", isTORCHapp);
        isSILENTapp = settings.getBoolean("isSILENTapp", isSILENTapp);
        isWHEREapp = settings.getBoolean("isWHEREapp", isWHEREapp);
        isALARMCLOCKapp = settings.getBoolean("isALARMCLOCKapp", isALARMCLOCKapp);
        isELDERmode = settings.getBoolean("isELDERmode", isELDERmode);
        nomorewarnings = settings.getBoolean("nomorewarnings", nomorewarnings);
        volume = settings.getInt("volume", volume);
        isSMSedited = settings.getBoolean("isSMSedited", isSMSedited);
        islongclick = settings.getBoolean("islongclick", islongclick);
        isVivaVoce = settings.getBoolean("isVivaVoce", isVivaVoce);
        issuoneria100 = settings.getBoolean("issuoneria100", issuoneria100);
        isTestedCallingDialog = settings.getBoolean("isTestedCallingDialog", isTestedCallingDialog);
        textSOSMessage = settings.getString("textSOSMessage", textSOSMessage);

        Log.d(TAG, "MainActivity::getPreferences():isvoce:"+isvoce+",ismessaggi:"+ismessaggi+",istastiera:"+istastiera+",isELDERmode:"+isELDERmode+",volume:"+volume);

        isCallingDialog = settings.getBoolean("isCallingDialog", isCallingDialog);
        isBigKeys = settings.getBoolean("isBigKeys", isBigKeys);
        isCallingDialogSMS = settings.getBoolean("isCallingDialogSMS", isCallingDialogSMS);
        bMinimizeAppWhenCalling = settings.getBoolean("bMinimizeAppWhenCalling", bMinimizeAppWhenCalling);

        notify_apps = settings.getString("notify_apps", notify_apps);
        notifyingAppname = settings.getString("notifyingAppname", notifyingAppname);
        size_char_date = settings.getInt("size_char_date", size_char_date);
        size_char_time = settings.getInt("size_char_time", size_char_time);
        size_char_nums = settings.getInt("size_char_nums", size_char_nums);
        size_char_name = settings.getInt("size_char_name", size_char_name);

        // password, notify_apps, textSOSMessage and the text sizes are read here, but
        // setPreferences does not write them.
        password = settings.getString("password", password);

        bAutoReplyToCall = settings.getBoolean("bAutoReplyToCall", bAutoReplyToCall);
        numsquilli = settings.getInt("numsquilli", numsquilli);
        bAutoCloseCalls = settings.getBoolean("bAutoCloseCalls", bAutoCloseCalls);

        // Assigned here and needed by saveSharedPreferencesToFile and
        // loadSharedPreferencesFromFile, so those require a prior getPreferences call.
        backupDirName = context.getApplicationContext().getPackageName()+"2";

	    //
        // Contatti ( legge le preferenze 'jsoncontatti' )
        //
        MyService.contattiList.clear();
        // The favourites list is a subset of the same Contatto objects, filled in the same order,
        // so both lists refer to the same instances.
        MyService.contattiListPreferiti.clear();
        String strJsonContatti = settings.getString("jsonContatti", "");
        Log.d(TAG,"ActivityMain::GetContactActivity::getContatti():jsonContatti:"+(strJsonContatti.equals("") ? "''" : "\n" + strJsonContatti));
        // Returning false when no contacts are stored also skips the call-list load below, so
        // MyService.callList keeps whatever it held before.
        if (strJsonContatti.equals("")) {
            return false;
        } else {
            try {
                // Expected shape: an object whose "Contatti" array holds one object per contact. A
                // malformed top level skips all contacts, but the call list below still loads.
                JSONObject jsonObj = new JSONObject(strJsonContatti);

                // Getting JSON Array node
                JSONArray jsonArray = jsonObj.getJSONArray("Contatti");

                for (int i = 0; i < jsonArray.length(); i++) {

                    Contatto contatto = null;
                    JSONObject c = null;

                    try {
                        c = (JSONObject) jsonArray.get(i);
                    } catch (Exception e) {
                        c = null;
                    }

                    // Parametro ID opzionale
                    String temp_contactId = "";
                    // contactId and ispref are optional: a missing contactId becomes an empty
                    // string, and a missing ispref makes the contact a favourite.
                    try {
                        temp_contactId = c.getString("contactId");
                    } catch (Exception e) {
                        temp_contactId = "";
                    }

                    // Parametro PREF opzionale
                    boolean pref = true;
                    try {
                        pref = c.getBoolean("ispref");
                    } catch (Exception e) {
                        pref = true;
                    }

                    // The remaining fields are required, and the colours are stored as decimal
                    // strings parsed to int, e.g. "-16776961". An entry missing any of them, or
                    // one that is not an object, is logged and skipped without stopping the loop.
                    try {
                        // Storing each json item in variable
                        String nome = c.getString("name");
                        String numero = c.getString("number");
                        String lettera = c.getString("letter");
                        int color = Integer.parseInt(c.getString("color"));
                        int bckcolor = Integer.parseInt(c.getString("bckcolor"));
                        String filename = c.getString("filename");
                        String urifilename = c.getString("urifilename");
                        Boolean sos = c.getBoolean("SOS");
                        contatto = new Contatto(nome, numero, lettera, color, bckcolor,
                                filename, urifilename, sos, pref, temp_contactId, context);
                    } catch (Exception e) {
                        Log.d(TAG, "ActivityMain::GetContactActivity::getContatti():jsonContatti<ERROR>\n" + e.getMessage());
                        contatto = null;
                    }

                    if (c != null && contatto != null) {
                        // Aggiunge il contatto trovato in lista
                        MyService.contattiList.add(contatto);
                        // Aggiunge il contatto alla lista dei contatti Preferiti
                        if (contatto.getPref()) {
                            MyService.contattiListPreferiti.add(contatto);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.d(TAG, "ActivityMain::GetContactActivity::getContatti:jsonContatti<ERROR>\n" + e.getMessage());
            }
        }

        //
        // Legge le chiamate nella ArrayList
        //
        MyService.callList.clear();
        // Expected shape: an object whose "CALL" array holds number, person, body, date, type and
        // counter for each entry, as written by saveJsonCALLS. The first bad entry ends the loop,
        // and entries before it are kept.
        String strJsonCalls = settings.getString("jsonCALLS", "");
        Log.d(TAG,"MainActivity::getPreferences():strJsonCALLS:" + (strJsonCalls.equals("") ? "''" : "\n" + strJsonCalls));
        if (!strJsonCalls.equals("")) {
            try {
                JSONObject jsonObj = new JSONObject(strJsonCalls);

                // Getting JSON Array node
                JSONArray jsonArray = jsonObj.getJSONArray("CALL");

                // Looping throught All calls
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject c = (JSONObject) jsonArray.get(i);

                    // Storing each json item in variable
                    String number = c.getString("number");
                    String person = c.getString("person");
                    String body = c.getString("body");
                    String date = c.getString("date");
                    String type = c.getString("type");
                    int counter = c.getInt("counter");

                    // Instanza la chiamata e la inserisce nella lista
                    SMSData smsdata = new SMSData(number, person, body, date, type, counter);
                    MyService.callList.add(smsdata);
                }
            } catch (JSONException e) {
                Log.d(TAG, "MainActivity::getPreferences():jsonCALLS<ERROR>\n" + e.getMessage());
            }
        }

        return true;
    }
    /**
     * Writes the option flags, grid size, volume and auto-answer settings with a synchronous
     * commit, so the values are on disk when this returns. The keys must match the ones
     * getPreferences reads.
     */
    public static boolean setPreferences(Context c) {

        // Salva lo stato del launcher
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = c.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        editor = settings.edit();

        editor.putInt("initial_phase", MyService.initial_phase);
        editor.putBoolean("isenabled", isenabled);
        editor.putBoolean("issimplified", issimplified);
        editor.putBoolean("isvoce", isvoce);
        editor.putBoolean("ismessaggi1", ismessaggi);
        editor.putBoolean("iscontactlist1", iscontactlist);
        editor.putBoolean("contactlistpref", contactlistpref);
        editor.putBoolean("istastiera", istastiera);
        editor.putBoolean("islostcalls", islostcalls);
        editor.putBoolean("isspeakingtastiera", isspeakingtastiera);
        editor.putBoolean("isapplaunch", isapplaunch);
        editor.putBoolean("isSOS", isSOS);
        editor.putBoolean("isSILENTapp", isSILENTapp);
        editor.putBoolean("isTORCHapp", isTORCHapp);
        editor.putBoolean("isWHEREapp", isWHEREapp);
        editor.putBoolean("isALARMCLOCKapp", isALARMCLOCKapp);
        editor.putBoolean("isELDERmode", isELDERmode);
        editor.putBoolean("nomorewarnings", nomorewarnings);
        editor.putBoolean("islongclick", islongclick);
        editor.putBoolean("isVivaVoce", isVivaVoce);
        editor.putBoolean("issuoneria100", issuoneria100);
        editor.putBoolean("isCallingDialog", isCallingDialog);

        editor.putString("notifyingAppname", notifyingAppname);
        editor.putBoolean("bMinimizeAppWhenCalling", bMinimizeAppWhenCalling);
        editor.putBoolean("isBigKeys", isBigKeys);
        editor.putBoolean("isCallingDialogSMS", isCallingDialogSMS);
        editor.putBoolean("isTestedCallingDialog", isTestedCallingDialog);
        editor.putInt("nContattiPerRiga", nContattiPerRiga);
        editor.putInt("volume", volume);

        editor.putBoolean("bAutoReplyToCall", bAutoReplyToCall);
        editor.putInt("numsquilli", numsquilli);
        editor.putBoolean("bAutoCloseCalls", bAutoCloseCalls);

        editor.commit();

        Log.d(TAG, "MainActivity::setPreferences():issimplified:"+issimplified+",isvoce:"+isvoce+",ismessaggi:"+ismessaggi+",istastiera:"+istastiera+",isELDERmode:"+isELDERmode+", volume:"+volume+", bMinimizeAppWhenCalling:"+bMinimizeAppWhenCalling);

        return true;
    }
    /**
     * Serialises MyService.callList into {"CALL":[...]} in list order and saves it as jsonCALLS,
     * the format getPreferences reads back. Errors are logged and leave the stored value
     * unchanged.
     */
    public static void saveJsonCALLS(Context c) {
        // Crea la lista in formato JSON
        JSONArray jsonArray = new JSONArray();
        JSONObject call = null;
        try {
            for (int i = 0; i < MyService.callList.size(); i++) {
                SMSData smsdata = MyService.callList.get(i);
                // Instanza l'oggetto JSON
                call = new JSONObject();
                call.put("number", smsdata.getNumber());
                call.put("person", smsdata.getPerson());
                call.put("date", smsdata.getDate());
                call.put("type", smsdata.getType());
                call.put("body", smsdata.getBody());
                call.put("counter", smsdata.getCounter());
                // Aggiunge l'oggetto
                jsonArray.put(call);
            }

            JSONObject json = new JSONObject();
            json.put("CALL", jsonArray);

            // Salva le chiamate in formato json
            SharedPreferences settings;
            SharedPreferences.Editor editor;
            settings = c.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            editor = settings.edit();
            editor.putString("jsonCALLS", json.toString());
            editor.commit();

            Log.d(TAG, "MainActivity::saveJsonCALLS():jsonCALLS:"+json.toString());
        }
        catch(Exception e) {
            Log.d(TAG, "MainActivity::saveJsonCALLS():ERROR:"+e.getMessage());
        }
    }

    // Imposta un'opzione e salva le preferenze
    public static boolean setOption(Context c, int position, boolean value) {

        // position is an option's on-page number from OPTIONS.refreshID; options not on the
        // current page have ID -1 and never match. The grid option ignores value and cycles 1, 2,
        // 3, back to 1. Every call saves all preferences.
        if (position == OPTIONS.ENABLE.ID) isenabled = value;
        else if (position == OPTIONS.SEMPLICE.ID) issimplified = value;
        else if (position == OPTIONS.AVVISOCHIAMATA.ID) isvoce = value;
        else if (position == OPTIONS.AUTOREPLYTOCALL.ID) bAutoReplyToCall = value;
        else if (position == OPTIONS.AUTOCLOSECALL.ID) bAutoCloseCalls = value;
        else if (position == OPTIONS.SUONERIA100.ID) issuoneria100 = value;
        else if (position == OPTIONS.VIVAVOCE.ID) isVivaVoce = value;
        else if (position == OPTIONS.CALLINGDIALOG.ID) isCallingDialog = value;
        else if (position == OPTIONS.MINIMIZEWHENCALLING.ID) bMinimizeAppWhenCalling = value;
        else if (position == OPTIONS.BIGKEYS.ID) isBigKeys = value;
        else if (position == OPTIONS.CALLINGSMS.ID) isCallingDialogSMS = value;
        else if (position == OPTIONS.SMSENABLE.ID) ismessaggi = value;
        else if (position == OPTIONS.CONTATTI.ID) iscontactlist = value;
        else if (position == OPTIONS.GRIGLIA2x2.ID)
            nContattiPerRiga = (nContattiPerRiga == 1 ? 2 : (nContattiPerRiga == 2 ? 3 : 1));
        else if (position == OPTIONS.LOSTCALLS.ID) islostcalls = value;
        else if (position == OPTIONS.TASTIERA.ID) istastiera = value;
        else if (position == OPTIONS.TASTIERAPARLANTE.ID) isspeakingtastiera = value;
        else if (position == OPTIONS.APPS.ID) isapplaunch = value;
        else if (position == OPTIONS.SOS.ID) isSOS = value;
        else if (position == OPTIONS.SILENTMODE.ID) isSILENTapp = value;
        else if (position == OPTIONS.TORCHMODE.ID) isTORCHapp = value;
        else if (position == OPTIONS.WHEREMODE.ID) isWHEREapp = value;
        else if (position == OPTIONS.ALARMCLOCK.ID) isALARMCLOCKapp = value;
        else if (position == OPTIONS.LONGCLICK.ID) islongclick = value;
        else if (position == OPTIONS.ANZIANO.ID) isELDERmode = value;

        // Salva lo stato del launcher
        setPreferences(c);

        Log.d(TAG, "ActivityMain::setOption(pos:" + position + ",value:" + value + ")");
        return true;
    }

    // Chiama un numero di telefono
    @SuppressLint("MissingPermission")
    public void phoneCall(String num) {

        // A number that is only digits after removing *, # and + is dialed directly. Anything else
        // is treated as a contact display name and goes to whatsappCall. In both cases the
        // speakerphone is then turned on if enabled.
        Log.d(TAG, "MainActivity::phoneCall(" + num + ")");

        try {
            String url;

            // Se Permessi non attivi non chiama il numero
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without the CALL_PHONE permission on Android 6 and later, the method returns
                // before changing callstatus or starting anything.
                if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "MainActivity::phoneCall:ERROR:NO_PERMISSION");
                    return;
                }
            }

            // Verifica se il numero e' numerico
            if (StringUtils.isNumeric(num.replace("*", "").replace("#", "").replace("+", ""))) {
                // Chiamata normale
                Intent intent = new Intent(Intent.ACTION_CALL);
                // The flags start the call in a new task and bring an existing task forward
                // instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Se il numero contiene '*' o '#' usa codifica particolare
                if (num.contains("*") || num.contains("#")) {
                    // Uri.encode turns '#' into "%23", which is needed because a raw '#' in a tel
                    // URI would start a fragment and cut the number. For example "*21#" becomes
                    // "tel:*21%23".
                    url = String.format("tel:%s", Uri.encode(num));
                } else {
                    // A leading + is replaced by the 00 international prefix, so "+391234" becomes
                    // "tel:00391234".
                    url = String.format("tel:%s", num.replace("+", "00"));
                }

                intent.setData(Uri.parse(url));

                startActivityForResult(intent, LAUNCH_CALL);

                // callstatus and callingnumber are set only after the dialer starts, so redraws
                // show the outgoing state with this number's contact.
                callstatus = callStatus.OUTGOINGCALLING;
                callingnumber = num;

                Log.d(TAG, "MainActivity::phoneCall.NUMERIC(" + num + "):" + url);
            } else {
                // Altrimenti considera un nome di WhatsApp
                whatsappCall(num);
                Log.d(TAG, "MainActivity::phoneCall.WHATSAPP(" + num + ")");
            }

            // Call Live Voice if it is needed
            activateLiveVoice(context, 250);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "MainActivity::phoneCall:FAILED");
        }
    }

    //
    // Telefona da WhatsApp
    //
    void whatsappCall(String waName) {
        // Scans every contacts data row, sorted by display name, for a row whose name equals
        // waName exactly (case-sensitive) and whose MIME type is the messaging app's video-call
        // type, then opens that row in that app. If no row matches, nothing happens.
        Context mContext = getApplicationContext();

        Cursor c = mContext.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, null, null, null,
                ContactsContract.Contacts.DISPLAY_NAME);

        while (c.moveToNext())
        {
            Long id = c.getLong(c.getColumnIndex(ContactsContract.Data._ID));
            String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String mimetype = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.MIMETYPE));

            if(name != null && name.equals(waName)) {
                if(mimetype.equals("vnd.android.cursor.item/vnd.com.whatsapp.video.call")) {
                    // The intent points at that single data row by its _ID, which is the row the
                    // messaging app's video-call handler expects.
                    String uri = "content://com.android.contacts/data/" + id;
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_VIEW);
                    sendIntent.setDataAndType(Uri.parse(uri), "vnd.android.cursor.item/vnd.com.whatsapp.video.call");
                    sendIntent.setPackage("com.whatsapp");
                    startActivity(sendIntent);

                    Log.d(TAG, "MainActivity::whatsappCall(waName:" + waName + ")");
                    overridePendingTransition(0, 0);
                    break;
                }
            }
        }
        c.close();
    }

    // Termina la chiamata
    public static void endCall(Context c) {
        // Hangs up by API level: reflection into ITelephony below 21, reflection on
        // TelephonyManager.endCall below 28, and TelecomManager.endCall from 28 on. Failures are
        // only logged, and the attempt is recorded in preferences either way.
        Log.d(TAG,"ActivityMain::endCall()");

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                killCall19(context);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm == null) {
                    throw new NullPointerException("tm == null");
                }
                // TelephonyManager.endCall is not public API, so it is looked up and invoked by
                // name.
                tm.getClass().getMethod("endCall").invoke(tm);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                TelecomManager tm = (TelecomManager) c.getSystemService(Context.TELECOM_SERVICE);
                if (tm == null) {
                    throw new NullPointerException("tm == null");
                }
                boolean b = tm.endCall();
                Log.d(TAG, "ActivityMain::tm.endCall() = " + b);
            }
        }
        catch(Exception e) {
            Log.d(TAG,"ActivityMain::endcall:ERROR:"+e.getMessage());
        }

        // Mi segno che ho usato il dialogo di chiamata
        isTestedCallingDialog = true;
        // isTestedCallingDialog is set and committed even if hanging up failed; it records that
        // the dialog was used, not that it worked.
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = ActivityMain.context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putBoolean("isTestedCallingDialog", isTestedCallingDialog);
        editor.commit();
    }

    // Function for SDK < 21
    public static boolean killCall19(Context c) {
        // Gets the ITelephony binder from TelephonyManager's private getITelephony and invokes
        // endCall on it by reflection. It returns true only when every step succeeds.
        try {
            // Get the boring old TelephonyManager
            TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

            // Get the getITelephony() method
            Class classTelephony = Class.forName(telephonyManager.getClass().getName());
            Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

            // Ignore that the method is supposed to be private
            methodGetITelephony.setAccessible(true);

            // Invoke getITelephony() to get the ITelephony interface
            Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);

            // Get the endCall method from ITelephony
            Class telephonyInterfaceClass = Class.forName(telephonyInterface.getClass().getName());
            Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");

            // Invoke endCall()
            methodEndCall.invoke(telephonyInterface);

            return true;
        } catch (Exception ex) {
            // Many things can go wrong with reflection calls, attempting to
            // catch each one is not helpful since we can't do anything about
            // it here anyway
            Log.d(TAG, "ActivityMain::endcall:ERROR:" + ex.toString());
            return false;
        }
    }

    // Accetta la chiamata
    @SuppressLint("MissingPermission")
    public static void acceptCall(Context c) {
        // On Android 8 and later, answers with TelecomManager.acceptRingingCall. Earlier versions,
        // or any failure, fall back to sending a headset-hook key press as media-button
        // broadcasts. The attempt is recorded in preferences afterwards.
        Log.d(TAG,"ActivityMain::acceptCall()");

        AudioManager audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        boolean isLollipopAndHTCOneMAndNoHeadPhonePlugged = false;
        // The flag is set for any HTC device without a wired headset. Such devices get a
        // headset-plug broadcast before the answer attempt and again in the finally block.
        if (MANUFACTURER_HTC.equalsIgnoreCase(Build.MANUFACTURER) && !audioManager.isWiredHeadsetOn()) {
            isLollipopAndHTCOneMAndNoHeadPhonePlugged = true;
        }

        if (isLollipopAndHTCOneMAndNoHeadPhonePlugged) {
            broadcastHeadsetConnected(c, false);
        }

        try {
            // Start with API level 26
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Throwing here is how versions below 8.0 get to the media-button fallback in the
                // catch.
                throw new NullPointerException("Build.VERSION.SDK_INT < Build.VERSION_CODES.O");
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                TelecomManager tm = (TelecomManager) c.getSystemService(Context.TELECOM_SERVICE);
                if (tm == null) {
                    throw new NullPointerException("tm == null");
                }

                // Without ANSWER_PHONE_CALLS nothing is answered and no exception occurs, so the
                // fallback below does not run in that case.
                if (ActivityCompat.checkSelfPermission(c, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                    tm.acceptRingingCall();
                }
                Log.d(TAG,"ActivityMain::acceptcall:tm.acceptRingingCall()");
            }
        }
        catch(Exception e) {
            Log.d(TAG,"ActivityMain::acceptcall:ERROR:"+e.getMessage());
            try {
                // Simula il premere il bottone Chiama
                Intent meidaButtonIntentDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                        Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                Intent meidaButtonIntentUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                        Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));

                // A down event followed by an up event forms one full headset-hook press. Sending
                // them as ordered broadcasts limited to CALL_PRIVILEGED holders restricts which
                // receivers get them.
                c.sendOrderedBroadcast(meidaButtonIntentDown, "android.permission.CALL_PRIVILEGED");
                c.sendOrderedBroadcast(meidaButtonIntentUp, "android.permission.CALL_PRIVILEGED");
                Log.d(TAG, "ActivityMain::acceptcall:ACTION_MEDIA_BUTTON");
            } catch (Exception e1) {
                Log.d(TAG, "ActivityMain::acceptcall:ERROR1:" + e1.getMessage());
            }
        } finally {
            if (isLollipopAndHTCOneMAndNoHeadPhonePlugged) {
                broadcastHeadsetConnected(c, false);
            }
        }

        // Mi segno che ho usato il dialogo di chiamata
        isTestedCallingDialog = true;
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = c.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putBoolean("isTestedCallingDialog", isTestedCallingDialog);
        editor.commit();
    }

    private static final String MANUFACTURER_HTC = "HTC";
    /**
     * Sends a headset-plug broadcast with state 1 or 0 only to dynamically registered receivers.
     * Any exception is ignored, so a failure does not affect the answer attempt.
     */
    private static void broadcastHeadsetConnected(Context c, boolean connected) {
        Intent i = new Intent(Intent.ACTION_HEADSET_PLUG);
        i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        i.putExtra("state", connected ? 1 : 0);
        i.putExtra("name", "mysms");
        try {
            c.sendOrderedBroadcast(i, null);
        } catch (Exception e) { }
    }

    // Call Live Voice if it is needed
    public static void activateLiveVoice(Context c, int ms) {
        // When the speakerphone option is on, puts audio into in-call mode and turns the speaker
        // on 500 ms later, after the call has had time to start. The ms argument appears only in
        // the log line.
        final AudioManager audioManager = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);

        Log.d(TAG,"ActivityMain::activateLiveVoice(" + ms + ", " + audioManager.isSpeakerphoneOn() + ")");

        if (isVivaVoce) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                                        audioManager.setSpeakerphoneOn(true);
                                        Log.d(TAG,"ActivityMain::activateLiveVoice(" + audioManager.isSpeakerphoneOn() + ")");
                                    }
                                },
                    500);
        }
    }

    // Call the Contact
    private boolean callContactFromSimplifiedInterface(String matches) {

        // Instance la lista dei contatti
        for (int item = 0; item < MyService.contattiList.size(); item++) {
            // Matches when the recognised phrase contains a contact name, compared in lower case.
            // The first contact in list order wins, so "call mom" picks "Mom" even if "Mo" comes
            // later, but a short name earlier in the list can shadow a longer one.
            if (matches.contains(MyService.contattiList.get(item).getNome().toLowerCase(Locale.getDefault()))) {
                Log.d(TAG,"MainActivity::callContactFromSimplifiedInterface(PhoneCall)");
                phoneCall(MyService.contattiList.get(item).getNumero());
                return true;
            }
        }
        return false;
    }

    //
    //  SPEECH RECOGNITION ACTIVITY
    //
    public void startVoiceRecognitionActivity() {

        // Uses the free-form language model with a localised prompt; the matches come back to
        // onActivityResult under VOICE_RECOGNITION_REQUEST_CODE. If no recogniser is installed,
        // only a toast appears.
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, context.getResources().getString(R.string.command_speech));
            startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
        } catch (Exception e) {
            Toast.makeText(context, "VoiceRecognitionActivity not found!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles four request codes: the call launch (logged only), speech results, the overlay
     * permission screen and the count returned by the companion SMS app.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check for request
        if (requestCode == LAUNCH_CALL) {
            Log.d(TAG, "MainActivity::resultCode(LAUNCH_CALL):" + resultCode);
        }
        // Riconoscimento vocale
        else if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
            //Get the list of words detected by the recognizer
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // Only phrases that contain the localised command keyword are tried. The loop stops at
            // the first phrase that leads to a call, so later and usually less likely phrases are
            // ignored.
            for (int i = 0; i < matches.size(); i++) {
                if (matches.get(i).toLowerCase(Locale.getDefault()).contains(context.getResources().getString(R.string.command_keyword))) {

                    Log.d(TAG,"ActivityMain::onActivityResult:matches:" + matches.get(i).toLowerCase(Locale.getDefault()));

                    // Premi contatto
                    if (callContactFromSimplifiedInterface(matches.get(i).toString().toLowerCase(Locale.getDefault())))
                    {
                        Log.d(TAG,"ActivityMain::onActivityResult:matches==" + matches.get(i).toLowerCase(Locale.getDefault()));
                        break;
                    }
                }
            }
            speechRecogInProgress = false;
        } else if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE ) {
            if(Settings.canDrawOverlays(this)) {
                // ALLOWED
                Settings.canDrawOverlays(this);
            }
        } else if (requestCode == GET_NUMBER_OF_MESSAGES_REQUEST_CODE) {
            // get SMS number
            try {
                // Any result, including a cancelled one, is read; missing data or extras throw,
                // and the catch logs that without changing the stored count.
                Log.d(TAG, "MainActivity::resultCode(GET_NUMBER_OF_MESSAGES_REQUEST_CODE):" + resultCode + " (-1)");

                numSMSMessages = data.getExtras().getInt( "numberOfReceivedMessages", 0 );
                Log.d(TAG,"MainActivity::resultCode(GET_NUMBER_OF_MESSAGES_REQUEST_CODE):numMessageReturned:" + numSMSMessages);

                SharedPreferences settings1;
                SharedPreferences.Editor editor1;
                settings1 = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                editor1 = settings1.edit();

                editor1.putInt("numSMSMessages", numSMSMessages);
                editor1.commit();
            }
            catch(Exception e) {
                Log.d(TAG, "MainActivity::resultCode(GET_NUMBER_OF_MESSAGES_REQUEST_CODE):ERROR:" + e.getMessage());
            }
        }
    }

    //
    // Invia un SMS al numero
    //
    public static boolean sendSMS(String number, String text) {
        // Sends one plain text message with no delivery or sent callbacks. Text longer than one
        // SMS is not split here, and any exception returns false.
        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(number, null, text, null, null);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "ActivityMain::sendSMS:ERROR:" + e.getMessage());
            return false;
        }
    }

    //
    // Add Call to List
    //
    public static void addCallToList(String number, String status) {
        // Prendi la data corrente
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.getDefault());
        // Logs a call at the head of MyService.callList and saves the list. Repeat calls from a
        // number of the same type are merged into one entry, whose date list and counter grow.
        Date date = new Date();
        String strdate = formatter.format(date);

        // Controlla se il numero e' gia' in lista
        int numbergiusto = 0;
        // An entry matches when its type equals status and the incoming number contains the stored
        // number. For example, stored "3331234" matches "+393331234".
        for(numbergiusto = 0; numbergiusto < MyService.callList.size(); numbergiusto++) {
            SMSData smsdata = MyService.callList.get(numbergiusto);

            if (smsdata.getType().equals(status)) {
                if (number.contains(smsdata.getNumber()))
                    break;
            }
        }
        // For a repeat, the new timestamp goes in front of the older ones on its own line, the
        // counter goes up, and the entry moves to index 0, so the list stays newest first.
        if (numbergiusto < MyService.callList.size()) {
            // Aggiorna la chiamata esistente e la porta in cima
            SMSData smsdata = MyService.callList.get(numbergiusto);
            // Assegna la data
            smsdata.setDate(strdate + "\n" + smsdata.getDate());
            smsdata.incCounter();
            MyService.callList.add(0, MyService.callList.remove(numbergiusto));
        }
        else {
            // Trova la persona che ti ha chiamato
            Contatto contatto = findNumberInContattiList(number);

            // Instanza la nuova chiamata
            SMSData smsdata = new SMSData( number, contatto.getNome(), "", strdate, status, 1);
            // New entries take the person name from the contacts lookup, which gives "?" for
            // unknown numbers; playCallMsg later reads "?" as an unknown caller.
            Log.d(TAG, "ActicityMain::addCallToList("+smsdata.getDate()+" #:"+smsdata.getNumber()+" P:"+smsdata.getPerson()+" T:"+smsdata.getType()+")");
            // Aggiungi la chiamata alla lista
            MyService.callList.add(0, smsdata);
        }
        // Salva le chiamate
        ActivityMain.saveJsonCALLS(context);
    }

    //
    // Cerca il numero in lista contatti
    //
    public static Contatto findNumberInContattiList(String numero) {

        // Returns the first contact whose stored number is contained in numero, so "+39 prefix"
        // forms still match. A contact with an empty stored number matches any input. With no
        // match it returns a new "?" contact that is not added to any list.
        Log.d(TAG, "ActicityMain::findNumberInContattiList:numero:" + numero);

        try {
            // Cerca in lista se lo trovi
            for (int j = 0; j < MyService.contattiList.size(); j++) {
                Contatto contatto = MyService.contattiList.get(j);
                String num = contatto.getNumero();

                // La stringa del numero contiene la stringa contenuta nel contatto
                if (numero.contains(num)) {
                    // Trovato contatto in rubrica
                    return contatto;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "ActicityMain::findNumberInContattiList:ERROR:" + e.getMessage());
        }

        // Instanza un nuovo contatto non presente in rubrica
        return (new Contatto("?", numero, "?", -1, 0xFF000000, "", "", false, true, "", context));
    }

    //
    // Cerca la posizione del numero in lista contatti
    //
    public static int findPositionInContattiList(String numero) {

        // Same containment rule as findNumberInContattiList, but it returns the list index, or -1
        // when nothing matches or the scan fails.
        try {
            // Cerca in lista se lo trovi
            for (int j = 0; j < MyService.contattiList.size(); j++) {
                Contatto contatto = MyService.contattiList.get(j);
                String num = contatto.getNumero();

                // La stringa del numero contiene la stringa contenuta nel contatto
                if (numero.contains(num)) {
                    // Trovato contatto in rubrica
                    return j;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "ActicityMain::findNumberInContattiList:ERROR:" + e.getMessage());
        }

        return -1;
    }

    // Get the numbers of calls received
    public static int getNumCalls(String value) {
        // Sums the counters of entries of the given type, so merged repeat calls count as many
        // times as they occurred.
        int num = 0;
        for (int i = 0; i < MyService.callList.size(); i++) {
            SMSData smsdata = MyService.callList.get(i);
            if (smsdata.getType().equals(value))
               num += smsdata.getCounter();
        }
        return num;
    }

    // Plays the call at given position (based on the type of call [received/lost])
    public static void playCallMsg(int position) {
        // position counts only entries of the current type: "2" on the outgoing-history page and
        // "1" otherwise. For example, position 1 is the second matching entry, however many
        // other-type entries come between.
        try {
            // Get the right call identification
            String type = "1";
            if (status == Status.OUTCALLSHISTORY_PAGE)
                type = "2";

            SMSData smsdata = null;
            int pos = -1;

            // Get the right calls
            for (int i = 0; i < MyService.callList.size(); i++) {
                smsdata = MyService.callList.get(i);

                if (smsdata.getType().equals(type)) {
                    pos++;
                    if (pos == position) break;
                }
            }

            // Speak the date/time of the message.
            String msg = context.getResources().getString(R.string.call_received);
            // Several merged calls are announced with their count. The date string can hold
            // several timestamps on separate lines, all of which are spoken.
            if (smsdata.getCounter() > 1)
                msg = smsdata.getCounter() + " " + context.getResources().getString(R.string.calls_received);
            String none = context.getResources().getString(R.string.caller_unknown);
            msg = msg + " " + (smsdata.getPerson().equals("?") ? none : smsdata.getPerson()) + ". " + smsdata.getDate();

            MyService.ttobj.speak(msg, TextToSpeech.QUEUE_FLUSH, MyService.myHashStream);
        } catch (Exception e) {
            Log.d(TAG, "MainActivity::playCallMsg:ERROR:" + e.getMessage());
        }
    }

    public static void checkPhonePermissions(Context context) {
        // Checks phone state, calling, answering and contacts permissions and stores in canDoPhone
        // whether all four are granted.
        boolean granted = true;
        if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) granted = false;
        if (!hasPermission(context, Manifest.permission.CALL_PHONE)) granted = false;
        if (!hasPermission(context, Manifest.permission.ANSWER_PHONE_CALLS)) granted = false;
        if (!hasPermission(context, Manifest.permission.READ_CONTACTS)) granted = false;

        canDoPhone = granted;
    }

    // True if the app has the specified permission.
    public static boolean hasPermission(Context context, String permission) {
        // Below Android 6 permissions are granted at install time, so this returns true without
        // asking.
        boolean hasPermission = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasPermission = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Exception e) {
            Log.d(TAG, "ActivityMain::hasPermission:ERROR:" + e.getMessage());
        }
        Log.d(TAG, "ActivityMain::hasPermission(" + Build.VERSION.SDK_INT + "," + permission + "):"+hasPermission);
        return hasPermission;
    }

    /**
     * Opens the overlay permission settings only when this app cannot yet draw over other apps.
     */
    public void testOverlayPermission() {

        if (!Settings.canDrawOverlays(this)) {
            // shows dialogue and sends the user to the Android Permission settings screen.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
        }
    }

    public void askForOverlayPermission() {

        if (!Settings.canDrawOverlays(this)) {
            // shows dialogue and sends the user to the Android Permission settings screen.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Does nothing below API 21. Otherwise it holds a proximity wake lock, which turns the screen
     * off while the proximity sensor is covered.
     */
    public static void turnOffScreen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        Log.d(TAG, "ActivityMain::turnOnScreen:SCREEN-OFF");
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        mWakeLock.acquire();
    }

    //
    //  TORCIA
    //
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setFlashLight(boolean enabled) {
        // From Android 6 it turns on the torch of the first back camera that has a flash. Earlier
        // versions drive the flash through the old Camera API and keep the camera open in the
        // static field while the torch is on.
        try {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                CameraManager camManager = (CameraManager)context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
                String[] cameraIdList = camManager.getCameraIdList();
                for (String rearCamId : cameraIdList) {
                    // Both characteristics are read per camera id; the first id that is
                    // back-facing and has a flash is used and the loop stops.
                    if (camManager.getCameraCharacteristics(rearCamId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) &&
                            camManager.getCameraCharacteristics(rearCamId).get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK ) {
                        // Trovata torcia retrocamera
                        camManager.setTorchMode(rearCamId, enabled);
                        break;
                    }
                }
            } else {
                Camera.CameraInfo info = new Camera.CameraInfo();
                int numberOfCameras = Camera.getNumberOfCameras();
                for (int i = 0; i < numberOfCameras; i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        // The camera opened to switch the torch on is kept until it is switched off.
                        if (camera == null) camera = Camera.open();
                        Camera.Parameters parameters = camera.getParameters();
                        String mode = enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
                        parameters.setFlashMode(mode);
                        camera.setParameters(parameters);
                        if (enabled) {
                            camera.startPreview();
                        }
                        else {
                            camera.stopPreview();
                            camera.release();
                            camera = null;
                        }
                        break;
                    }
                }
            }
        }
        catch(Exception e) {
            Log.d(TAG, "ActivityMain::toggleFlashLight:ERROR1:" + e.getMessage());
        }
    }

    //
    // SILENT MODE
    //
    public static void setSilenceMode(boolean value) {
        // Switches the ringer between vibrate and normal and keeps issilenced in step, so
        // refreshMainView can show the silent icon without querying the ringer mode.
        issilenced = value;
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (value) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        }
        else {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
    }

    /**
     *  Wakes up the device screen
     */
    public static void wakeupScreen() {
        // Holds a bright wake lock that wakes the device for one second on a background thread, so
        // the main thread is not blocked by the sleep.
        AsyncTask task = new AsyncTask<Void, Void, Exception>() {
            @Override protected Exception doInBackground(Void... params) {
                try {
                    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        int wakeUpConfig = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
                        final PowerManager.WakeLock wl = pm.newWakeLock(wakeUpConfig, "Loneworker - FULL WAKE LOCK");
                        wl.acquire();
                        try { Thread.sleep(1000); } catch (Exception e) { Log.d(TAG,"TabHostActivity::wakeupScreen(sleep):ERROR:" + e.getMessage()); }
                        wl.release();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "TabHostActivity::wakeupScreen:ERROR:" + e.getMessage()); }
                return null;
            } };

        task.execute();
    }

    //
    // GESTIONE GRIGLIA
    //
    void incrementContactsPage() {
        // The last page index is (favourites - 1) / slots. With 5 favourites in a 2x2 grid that is
        // 1, so the page can only go from 0 to 1. Each change clears the slot selection.
        int nSlotsPerPage = nContattiPerRiga * nContattiPerRiga;

        if (nCurrentPage < (MyService.contattiListPreferiti.size() - 1) / nSlotsPerPage)
            nCurrentPage++;

        Log.d(TAG,"ActivityMain::incrementContactsPage:nCurrentPage:" + nCurrentPage);

        nSlotWanttocall = -1;
        refreshMainView();
    }

    /**
     * Stops at page 0 and clears any slot selection, since the selected index belongs to the page
     * just left.
     */
    void decrementContactsPage() {
        if (nCurrentPage > 0)
            nCurrentPage--;

        Log.d(TAG,"ActivityMain::decrementContactsPage:nCurrentPage:" + nCurrentPage);

        nSlotWanttocall = -1;
        refreshMainView();
    }

    /**
     * The left arrow works only while idle and not on the first page, so paging is locked during
     * calls.
     */
    boolean isVisibleImageLeftArrow() {

        if (nCurrentPage > 0 && callstatus == callStatus.IDLE)
            return true;
        return false;
    }

    /**
     * Uses the same last-page bound as incrementContactsPage. With exactly 4 favourites in a 2x2
     * grid the bound is 0, so no right arrow appears.
     */
    boolean isVisibleImageRightArrow() {

        int nSlotsPerPage = nContattiPerRiga * nContattiPerRiga;

        if (nCurrentPage < (MyService.contattiListPreferiti.size() - 1) / nSlotsPerPage && callstatus == callStatus.IDLE)
            return true;
        return false;
    }

    // Suona il bip
    public static void playBleep() {
        // reset returns the shared player to its idle state, which setDataSource requires, before
        // reading the sound from the asset descriptor. Any failure is ignored so a bleep can never
        // crash a call action.
        try {
            mpSound.reset();
            mpSound.setDataSource(bleepsound.getFileDescriptor(), bleepsound.getStartOffset(), bleepsound.getLength());
            mpSound.setLooping(false);
            mpSound.prepare();
            mpSound.start();
        } catch (Throwable e) { }
    }

    //
    // APPLICAZIONI CHE NOTIFICANO
    //
    public static boolean addPreference(Context context, String pkgName, ArrayList<Model> list, int position, Boolean add) {
        // An empty pkgName means the package is taken from the list entry at position. The updated
        // notify_apps string is then committed.
        if (pkgName.equals(""))
            pkgName = list.get(position).getPkgName();

        SharedPreferences.Editor editor = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        if (add)
            addNotifyingApp(pkgName);
        else
            removeNotifyingApp(pkgName);

        editor.putString("notify_apps", notify_apps);
        editor.commit();

        Log.d(TAG, "NotificationService::setPreferences:notify_apps:" + notify_apps);
        return true;
    }

    // Posizione del pacchetto nella lista "pkg:;pkg:;..." (-1 se assente)
    private static int getPkgPositionInList(String pkgName) {
        // Finds "pkg:" in notify_apps. A match anywhere but the start is looked up again with a
        // leading ";", so a name that is only the tail of another entry doesn't count. In
        // "a.b:;c.d:;", "c.d" gives 4 (its ";"), while "b" gives -1.
        String entry = pkgName + ":";
        int pos = notify_apps.indexOf(entry);
        if (pos > 0) {
            String fullEntry = ";" + pkgName + ":";
            pos = notify_apps.indexOf(fullEntry);
        }
        return pos;
    }

    public static boolean isNotifyingApp(String pkgName) {
        return getPkgPositionInList(pkgName) >= 0;
    }

    /**
     * Appends "pkg:;" unless the package is already present, so repeated adds leave one entry.
     */
    public static void addNotifyingApp(String pkgName) {
        if (getPkgPositionInList(pkgName) >= 0)
            return;

        String entry = pkgName + ":";
        notify_apps = notify_apps + entry + ";";
        Log.d(TAG, "ActivityMain::addNotifyingApp('" + pkgName + "'):" + notify_apps);
    }

    /**
     * Cuts the entry using the position from getPkgPositionInList. At the start it removes
     * "pkg:;"; elsewhere it removes ";pkg:" from the separator on. Removing "c.d" from
     * "a.b:;c.d:;" leaves "a.b:;".
     */
    public static void removeNotifyingApp(String pkgName) {
        try {
            int pos = getPkgPositionInList(pkgName);
            if (pos < 0)
                return;

            String entry = pkgName + ":";
            notify_apps = notify_apps.substring(0, pos) + notify_apps.substring(pos + entry.length() + 1);
            Log.d(TAG, "ActivityMain::removeNotifyingApp('" + pkgName + "'):" + notify_apps);
        } catch (Exception e) {
            Log.d(TAG, "ActivityMain::removeNotifyingApp:ERROR:" + e.getMessage());
        }
    }

    /**
     * A BitmapDrawable's own bitmap is returned directly. Any other drawable is drawn into a new
     * ARGB bitmap of its intrinsic size, with 1 by 1 used when it reports no size, as colour
     * drawables do.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        try {
            if (drawable instanceof BitmapDrawable)
                return ((BitmapDrawable) drawable).getBitmap();

            if (drawable == null)
                return null;

            int width = drawable.getIntrinsicWidth();
            width = width > 0 ? width : 1;
            int height = drawable.getIntrinsicHeight();
            height = height > 0 ? height : 1;

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (Exception e) {
            Log.d(TAG, "TabHostActivity::drawableToBitmap:ERROR:" + e.getMessage());
        }
        return bitmap;
    }

    //
    // AIUTI
    //
    public static int getHelpIndex(int resId) {
        // Returns the position of resId in ActivityHelpTool.items, or -1 when it is not listed.
        for (int i = 0; i < ActivityHelpTool.items.length; i++) {
            if (ActivityHelpTool.items[i] == resId)
                return i;
        }
        return -1;
    }

    public static boolean openHelpScreen(Context context, int index, String helptext, double dxarrow, double dyarrow,
            String arrowText, String but0Name, String but0Cmd, String but1Name, String but1Cmd, String but2Name,
            String but2Cmd, int maxRetries, int helpImage, String cmdFig) {
        // A request for the same item as last time is skipped until more than maxRetries repeats
        // have been counted. With 24, the 25th repeat shows it again, and Integer.MAX_VALUE blocks
        // repeats unless the caller first sets the previous index to -1. Nothing opens while a
        // help screen is showing.
        Log.d(TAG, "ActivityMain::openHelpDialog:index:" + index + ",prev_help_item_index:"
                + ActivityHelpTool.prev_help_item_index + " nHelpRetries:" + nHelpRetries + " MAXHELPRETRIES:" + maxRetries);

        if (context == null)
            return false;

        // Lo stesso aiuto si ripresenta solo dopo un certo numero di tentativi
        if (index == ActivityHelpTool.prev_help_item_index && ++nHelpRetries <= maxRetries)
            return false;

        if (ActivityHelpTool.showing)
            return false;

        // The counter restarts at each shown screen, so the repeat count is measured from the last
        // time help actually appeared.
        nHelpRetries = 0;

        Intent intent = new Intent(context, ActivityHelpTool.class);
        intent.putExtra("helpid", index);
        intent.putExtra("dxarrow", dxarrow);
        intent.putExtra("dyarrow", dyarrow);
        intent.putExtra("arrow_text", arrowText);
        intent.putExtra("but0_name", but0Name);
        intent.putExtra("but1_name", but1Name);
        intent.putExtra("but2_name", but2Name);
        intent.putExtra("but0_cmd", but0Cmd);
        intent.putExtra("but1_cmd", but1Cmd);
        intent.putExtra("but2_cmd", but2Cmd);
        intent.putExtra("helptext", helptext);
        intent.putExtra("helpimage", helpImage);
        intent.putExtra("cmdfig", cmdFig);
        // CLEAR_TOP with SINGLE_TOP reuses a help screen that is already open instead of stacking
        // another, and NEW_TASK allows starting from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

        // Recording the index after the start lets the next call for the same item fall under the
        // repeat filter above.
        ActivityHelpTool.prev_help_item_index = index;
        return true;
    }

    public static void goToMyApp(Context context, boolean googlePlay, String pkgName) {
        // Tries the store app's own link scheme first, then the store's web address. A toast
        // appears only when neither can be opened.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse((googlePlay ? "market://details?id=" : "amzn://apps/android?p=") + pkgName)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse((googlePlay ? "http://play.google.com/store/apps/details?id=" : "http://www.amazon.com/gp/mas/dl/android?p=") + pkgName)));
            } catch (ActivityNotFoundException e1) {
                Toast.makeText(context, "Oops, Can't reach market !", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void goToYouTubeSite(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/playlist?list=PLACEHOLDER_PLAYLIST_ID")));
        } catch (ActivityNotFoundException e) { }
    }

    public static void goToYouTubePage(Context context, String page) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://bigapps.example/GOOGLEREDIRECTBIG8/" + page + ".html")));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ActivityMain.context, "Oops, Can't reach Site !", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        // Checks whether this package appears in the secure setting that lists the enabled
        // notification listeners.
        try {
            String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            String packageName = context.getApplicationContext().getPackageName();
            if (listeners == null)
                return false;
            if (listeners.indexOf(packageName) != -1)
                return true;
        } catch (Exception e) { }
        return false;
    }

    //
    // BACKUP DELLE PREFERENZE
    //
    public static boolean saveSharedPreferencesToFile(Context context, String name) {
        // Writes the whole preferences map as one serialised object to
        // Android/data/<backupDirName>/<name>.txt on external storage, replacing any earlier file.
        // It returns true once the write call succeeds, and an empty or null name returns false.
        Log.d(TAG, "NotificationService::saveSharedPreferencesToFile(" + name + ")");

        boolean res = false;
        if (name == null || name.equals(""))
            return false;

        ObjectOutputStream output = null;
        try {
            String root = Environment.getExternalStorageDirectory().toString();
            File myDir = new File(root + "/Android/data/" + backupDirName);
            boolean mkdirs = myDir.mkdirs();
            Log.d(TAG, "NotificationService::saveSharedPreferencesToFile:myDir:" + myDir + "(" + mkdirs + ")");

            File file = new File(myDir, name + ".txt");
            Log.d(TAG, "NotificationService::saveSharedPreferencesToFile:file:" + file);
            if (file.exists())
                file.delete();

            output = new ObjectOutputStream(new FileOutputStream(file));
            // getAll returns a map of the stored keys to their boxed values, which
            // loadSharedPreferencesFromFile reads back entry by entry.
            output.writeObject(context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getAll());
            res = true;
        } catch (Exception e) {
            Log.d(TAG, "NotificationService::saveSharedPreferencesToFile:ERROR0:" + e.getMessage());
        } finally {
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    Log.d(TAG, "NotificationService::saveSharedPreferencesToFile:ERROR:" + e.getMessage());
                }
            }
        }
        return res;
    }

    /**
     * Restores preferences from the file written by saveSharedPreferencesToFile. It returns false
     * for an empty name or a missing file, and true only when the map is read and committed.
     */
    public static boolean loadSharedPreferencesFromFile(Context context, String name) {
        boolean res = false;
        if (name == null || name.equals(""))
            return false;

        ObjectInputStream input = null;
        try {
            String root = Environment.getExternalStorageDirectory().toString();
            File myDir = new File(root + "/Android/data/" + backupDirName);
            myDir.mkdirs();

            File file = new File(myDir, name + ".txt");
            if (!file.exists())
                return false;

            // resolveClass is checked for every class in the stream, so any class outside
            // isPreferenceBackupClass stops the read with InvalidClassException before that class
            // is loaded.
            input = new ObjectInputStream(new FileInputStream(file)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isPreferenceBackupClass(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "Unexpected class in preferences backup");
                    return super.resolveClass(desc);
                }
            };
            SharedPreferences.Editor editor = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
            // The clear and the puts take effect only at commit. If reading fails, the exception
            // skips the commit and the current preferences stay as they are.
            editor.clear();

            Map<?, ?> entries = (Map<?, ?>) input.readObject();
            for (Map.Entry<?, ?> entry : entries.entrySet()) {
                try {
                    Object value = entry.getValue();
                    String key = (String) entry.getKey();

                    // Each value is copied with the put method for its type. Values of other
                    // types, such as string sets, are skipped, and a non-String key only skips
                    // that entry.
                    if (value instanceof Boolean)
                        editor.putBoolean(key, (Boolean) value);
                    else if (value instanceof Float)
                        editor.putFloat(key, (Float) value);
                    else if (value instanceof Integer)
                        editor.putInt(key, (Integer) value);
                    else if (value instanceof Long)
                        editor.putLong(key, (Long) value);
                    else if (value instanceof String)
                        editor.putString(key, (String) value);
                } catch (Exception e) {
                    Log.d(TAG, "NotificationService::loadSharedPreferencesFromFile:ERROR00:" + e.getMessage());
                }
            }
            editor.commit();
            res = true;
        } catch (FileNotFoundException e) {
            Log.d(TAG, "NotificationService::loadSharedPreferencesFromFile:ERROR0:" + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "NotificationService::loadSharedPreferencesFromFile:ERROR1:" + e.getMessage());
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "NotificationService::loadSharedPreferencesFromFile:ERROR2:" + e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.d(TAG, "NotificationService::loadSharedPreferencesFromFile:ERROR3:" + e.getMessage());
                }
            }
        }
        return res;
    }

    // Classi ammesse nel file di backup delle preferenze
    private static boolean isPreferenceBackupClass(String name) {
        // HashMap is the map that getAll returns, and the boxed types and String are its values.
        // Number is needed because deserialising Integer, Long or Float also resolves their
        // superclass.
        return name.equals("java.util.HashMap")
                || name.equals("java.util.HashSet")
                || name.equals("java.lang.String")
                || name.equals("java.lang.Boolean")
                || name.equals("java.lang.Integer")
                || name.equals("java.lang.Long")
                || name.equals("java.lang.Float")
                || name.equals("java.lang.Number");
    }

    /**
     * Restarts this activity with its own intent and no animation. reloadMode is stored in a
     * static field first so the new instance can read it.
     */
    public void reload(int mode) {
        reloadMode = mode;
        Log.d(TAG, "ActivityMain::reload(" + reloadMode + ")");

        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    // Restituisce {testo degli avvisi, id della risorsa di aiuto da mostrare}
    public static String[] getSpecialWarnings(Context context) {
        // Builds a list of problems and a help id. Element 0 is the text, one line per problem;
        // element 1 is the help id of the first problem found, as a string. The finishing-up
        // message is added only when there are no problems and elder mode is off or this app is
        // not the one ActivityOptions.findLauncherPackageName returns.
        String[] warnings = {"", "0"};
        boolean found = false;

        if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            warnings[0] = warnings[0] + "\n- " + context.getResources().getString(R.string.warning_app_not_has_perm_phone);
            warnings[1] = "2131558538";
            found = true;
        }
        if (!hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            warnings[0] = warnings[0] + "\n- " + context.getResources().getString(R.string.warning_app_not_has_perm_contatti);
            if (!found)
                warnings[1] = "2131558538";
            found = true;
        }
        // Storage permissions matter only below Android 10; from then on this check is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (!hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                || !hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            warnings[0] = warnings[0] + "\n- " + context.getResources().getString(R.string.warning_app_not_has_perm_archive);
            if (!found)
                warnings[1] = "2131558538";
            found = true;
        }
        if (MyService.contattiList.size() == 0) {
            warnings[0] = warnings[0] + "\n- " + context.getResources().getString(R.string.warning_app_not_has_contacts);
            if (!found)
                warnings[1] = "2131558525";
            found = true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !hasNotificationAccess(context)) {
            warnings[0] = warnings[0] + "\n- " + context.getResources().getString(R.string.warning_app_not_has_notification_access);
            if (!found)
                warnings[1] = "2131558508";
            found = true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && notifyingAppname.equals("")) {
            warnings[0] = warnings[0] + "\n- " + context.getResources().getString(R.string.warning_app_not_has_phone_app);
            if (!found)
                warnings[1] = "2131558515";
            found = true;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // On Android 6 and later, an app still under battery optimisation gets a warning, since
        // the system may then restrict it in the background.
        if (pm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
            warnings[0] = warnings[0] + "\n- " + context.getResources().getString(R.string.warning_app_has_battery_optimization);
            if (!found)
                warnings[1] = "2131558511";
            found = true;
        }
        if ((!isELDERmode || !ActivityOptions.findLauncherPackageName(context).equals(context.getPackageName()))
                && warnings[0].equals("")) {
            warnings[0] = warnings[0] + "\n- " + context.getResources().getString(R.string.warning_app__finalize);
            if (!found)
                warnings[1] = "2131558522";
        }
        return warnings;
    }

    /**
     * Same listener-setting check as isNotificationListenerEnabled, using contains, and it logs
     * any exception.
     */
    public static boolean hasNotificationAccess(Context context) {
        try {
            String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            String packageName = context.getApplicationContext().getPackageName();
            if (listeners == null)
                return false;
            if (listeners.contains(packageName))
                return true;
        } catch (Exception e) {
            Log.d(TAG, "ActivityMain::hasNotificationAccess:ERROR:" + e.getMessage());
        }
        return false;
    }

    /**
     * Starts this activity with the given flags. onNotice passes flags that bring the existing
     * instance forward instead of creating another. Failures are only logged.
     */
    public static void restoreMainPageView(Context context, int flags) {
        Log.d(TAG, "ActivityMain::restoreMainPageView()");
        try {
            Intent intent = new Intent(context, ActivityMain.class);
            intent.addFlags(flags);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "ActivityMain::restoreMainPageView:ERROR:" + e.getMessage());
        }
    }

    /**
     * Back is ignored while the app is enabled and in elder mode, so the launcher screen cannot be
     * left that way.
     */
    @Override
    public void onBackPressed() {
        if (!isenabled || !isELDERmode)
            super.onBackPressed();
    }

    //
    //  SOS TIMER
    //
    private Runnable mSOSTask = new Runnable() {
        // Runs once a second during an SOS. While the count is above zero it speaks the number and
        // posts itself again. At zero it dials the first SOS contact, or sends the alert through
        // the companion SMS app, then returns to the main page. If status has left SENDSOS_PAGE it
        // announces the cancel and stops.
        public void run() {
            try {
                countdown_SOS--;

                if (countdown_SOS > 0 && status == Status.SENDSOS_PAGE) {
                    TextToSpeech ttobj;
                    if (MyService.ttobj != null) {
                        ttobj = MyService.ttobj;
                        ttobj.speak("" + countdown_SOS, TextToSpeech.QUEUE_ADD, MyService.myHashStream);
                    }
                    // Set the timer task
                    mhandle.postDelayed(this, 1000);
                    refreshMainView();
                } else if (countdown_SOS <= 0 && status == Status.SENDSOS_PAGE) {
                    // Chiama il contatto SOS
                    if (!ismessaggi) {
                        // Only the first contact marked SOS is called, through the same "Msg"
                        // broadcast as a tapped call, with its index in the full contacts list.
                        for (int j = 0; j < MyService.contattiList.size(); j++) {
                            if (MyService.contattiList.get(j).getSOS()) {

                                Log.d(TAG, "ActivityMain::mSOSTask:INVOKE.phoneCall()");
                                // Manda il broadcast con il comando ed indice all'interno della lista
                                Intent localIntent = new Intent("Msg");
                                localIntent.putExtra("command", "phoneCall");
                                localIntent.putExtra("typeparam", "contatto");
                                localIntent.putExtra("value", j);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
                                break;
                            }
                        }
                    }
                    // Manda un SMS a nome di Big SMS
                    else {

                        // Coordinamento con Big SMS
                        Intent myApp1 = getPackageManager().getLaunchIntentForPackage("com.telbevio.bigsms");
                        if (myApp1 != null) {
                            int numerosos = 0;

                            myApp1.setFlags(0);
                            myApp1.setClassName("com.telbevio.bigsms", "com.telbevio.bigsms.ActivitySMSList");
                            myApp1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            myApp1.putExtra("comando", "sendSMSAlert");
                            for (int j = 0; j < MyService.contattiList.size(); j++) {
                                if (MyService.contattiList.get(j).getSOS()) {
                                    Log.d(TAG, "ViewMain::mSOSTask:sendSMSAlert(" + numerosos + ", " + MyService.contattiList.get(j).getNumero() + ")");
                                    // Each SOS contact gets numeroN as "number, name" and nomeN as
                                    // the name, with N counting from 0.
                                    myApp1.putExtra("numero" + numerosos, MyService.contattiList.get(j).getNumero() + ", " + MyService.contattiList.get(j).getNome());
                                    myApp1.putExtra("nome" + numerosos, MyService.contattiList.get(j).getNome());
                                    numerosos++;
                                }
                            }
                            // A final "-" entry after the last real number tells the receiver
                            // where the list ends. With two SOS contacts the extras are numero0,
                            // numero1 and numero2="-".
                            myApp1.putExtra("numero" + numerosos, "-");
                            myApp1.putExtra("testo", textSOSMessage);
                            startActivity(myApp1);
                            overridePendingTransition(0, 0);
                        }
                    }

                    // The redraw runs while status is still SENDSOS_PAGE with the count at 0,
                    // which hides the countdown and lock overlay; only afterwards does status go
                    // back to MAIN_PAGE.
                    mhandle.removeCallbacks(mSOSTask);
                    refreshMainView();
                    status = Status.MAIN_PAGE; // Return to the Main Page
                }
                // Cancellato - l'utente ha premuto il widget X
                else if (status != Status.SENDSOS_PAGE) {
                    // Cancel path: a tap on the countdown text changed status, so the remaining
                    // ticks are removed and the count is zeroed, which also takes drawContatto out
                    // of the single SOS view.
                    TextToSpeech ttobj;
                    if (MyService.ttobj != null) {
                        ttobj = MyService.ttobj;
                        ttobj.speak(getResources().getString(R.string.sos_cancelled), TextToSpeech.QUEUE_ADD, MyService.myHashStream);
                    }
                    countdown_SOS = 0;
                    mhandle.removeCallbacks(mSOSTask);
                    refreshMainView();
                }
            } catch(Exception e) {
                Log.d(TAG, "ViewMain::mSOSTask(ERROR):" + e.getMessage());
            }
        }
    };

    //
    // COSTANTI
    //
    enum OPTIONTYPE { HEADER, BUTTON, BUTTONWCHK, SELECTION, CHECKBOX }

    /**
     * Every row of the settings screens. Each entry holds a stack and a page, its type (header,
     * checkbox, selection and so on), title and message string resources and a text colour. ID is
     * not fixed: refreshID assigns it from the current page, and setOption matches on it.
     */
    public enum OPTIONS {
        SEP0(0, OPTIONTYPE.HEADER, 0, 1, 0, R.string.SEP_enable, 0xFF000000),
        ENABLE(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_enable, R.string.opt_enable_message, 0xFF0000FF),
        CHECKLIST(0, OPTIONTYPE.SELECTION, 0, 1, R.string.opt_checklist, R.string.opt_checklist_message, 0xFF008000),
        SEP2(0, OPTIONTYPE.HEADER, 0, 1, 0, R.string.SEP_interface, 0xFF000000),
        GRIGLIA2x2(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_griglia, R.string.opt_griglia_message, 0xFF0000FF),
        DIMENSIONASCRITTE(0, OPTIONTYPE.SELECTION, 0, 1, R.string.opt_chooseappforcharsize, R.string.opt_chooseappforcharsize_message, 0xFF000000),
        LOSTCALLS(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_lostcalls, R.string.opt_lostcalls_message, 0xFF0000FF),
        SMSENABLE(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_SMS, R.string.opt_SMS_message, 0xFFFF0000),
        CONTATTI(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_contatti, R.string.opt_contatti_message, 0xFF000000),
        TASTIERA(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_tastiera, R.string.opt_tastiera_message, 0xFF0000FF),
        TASTIERAPARLANTE(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_speakingtastiera, R.string.opt_speakingtastiera_message, 0xFF000000),
        APPS(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_apps, R.string.opt_apps_message, 0xFF0000FF),
        SOS(0, OPTIONTYPE.CHECKBOX, 0, 1, R.string.opt_sos, R.string.opt_sos_message, 0xFF0000FF),
        MSGSOS(0, OPTIONTYPE.SELECTION, 0, 1, R.string.opt_customize_sos, R.string.opt_customize_sos_message, 0xFF000000),
        SEP1(0, OPTIONTYPE.HEADER, 0, 2, 0, R.string.SEP_calls, 0xFF000000),
        CALLINGDIALOG(0, OPTIONTYPE.CHECKBOX, 0, 2, R.string.opt_callingdialog, R.string.opt_callingdialog_message, 0xFFFF0000),
        BIGKEYS(0, OPTIONTYPE.CHECKBOX, 0, 2, R.string.opt_bigkeys, R.string.opt_bigkeys_message, 0xFF000000),
        CALLINGSMS(0, OPTIONTYPE.CHECKBOX, 0, 2, R.string.opt_callingsms, R.string.opt_callingsms_message, 0xFFFF0000),
        SUONERIA100(0, OPTIONTYPE.CHECKBOX, 0, 2, R.string.opt_suoneria100, R.string.opt_suoneria100_message, 0xFF000000),
        VIVAVOCE(0, OPTIONTYPE.CHECKBOX, 0, 2, R.string.opt_vivavoce, R.string.opt_vivavoce_message, 0xFF000000),
        MINIMIZEWHENCALLING(0, OPTIONTYPE.CHECKBOX, 0, 2, R.string.opt_minimizewhencalling, R.string.opt_minimizewhencalling_message, 0xFF000000),
        SEP98(0, OPTIONTYPE.HEADER, 0, 2, 0, R.string.opt_warningcall, 0xFF000000),
        AVVISOCHIAMATA(0, OPTIONTYPE.CHECKBOX, 0, 2, R.string.opt_warningcall, R.string.opt_warningcall_message, 0xFFFF0000),
        SCEGLIAPPCHIAMATA(0, OPTIONTYPE.SELECTION, 0, 2, R.string.opt_chooseappforcalling, R.string.opt_chooseappforcalling_message, 0xFFFF0000),
        SEP97(0, OPTIONTYPE.HEADER, 0, 2, 0, R.string.SEP_calls2, 0xFF000000),
        AUTOREPLYTOCALL(0, OPTIONTYPE.CHECKBOX, 0, 2, R.string.opt_autoreplytocall, R.string.opt_autoreplytocall_message, 0xFF000000),
        NUMSQUILLI(0, OPTIONTYPE.SELECTION, 0, 2, R.string.opt_numsquilli, R.string.opt_numsquilli_message, 0xFF000000),
        AUTOCLOSECALL(0, OPTIONTYPE.CHECKBOX, 0, 2, R.string.opt_autoclosecall, R.string.opt_autoclosecall_message, 0xFF000000),
        SEP5(0, OPTIONTYPE.HEADER, 0, 3, 0, R.string.SEP_opmodes, 0xFF000000),
        SEP4(0, OPTIONTYPE.HEADER, 0, 4, 0, R.string.SEP_apps_predef, 0xFF000000),
        SILENTMODE(0, OPTIONTYPE.CHECKBOX, 0, 4, R.string.opt_silentmode, R.string.opt_silentmode_message, 0xFF000000),
        TORCHMODE(0, OPTIONTYPE.CHECKBOX, 0, 4, R.string.opt_torchmode, R.string.opt_torchmode_message, 0xFF000000),
        WHEREMODE(0, OPTIONTYPE.CHECKBOX, 0, 4, R.string.opt_wheremode, R.string.opt_wheremode_message, 0xFF000000),
        ALARMCLOCK(0, OPTIONTYPE.CHECKBOX, 0, 4, R.string.opt_alarmclock, R.string.opt_alarmclock_message, 0xFF000000),
        SEP3(0, OPTIONTYPE.HEADER, 0, 6, 0, R.string.SEP_finalsettings, 0xFF000000),
        ANZIANO(0, OPTIONTYPE.CHECKBOX, 0, 6, R.string.opt_anziano, R.string.opt_anziano_message, 0xFF0000FF),
        SEP20(0, OPTIONTYPE.HEADER, 0, 6, 0, R.string.opt_homeapp, 0xFF000000),
        HOMEAPP1(0, OPTIONTYPE.SELECTION, 0, 6, R.string.opt_homeapp1, R.string.opt_homeapp_message, 0xFF0000FF),
        HOMEAPP2(0, OPTIONTYPE.SELECTION, 0, 6, R.string.opt_homeapp2, R.string.opt_homeapp_message2, 0xFF0000FF),
        HOMEAPP3(0, OPTIONTYPE.SELECTION, 0, 6, R.string.opt_homeapp3, R.string.opt_homeapp_message3, 0xFF0000FF),
        SEP99(0, OPTIONTYPE.HEADER, 0, 6, 0, R.string.SEP_specials, 0xFF000000),
        PASSWORD(0, OPTIONTYPE.SELECTION, 0, 6, R.string.opt_anzianopassword, R.string.opt_anzianopassword_message, 0xFF000000),
        SEMPLICE(0, OPTIONTYPE.CHECKBOX, 0, 6, R.string.opt_simple, R.string.opt_simple_message, 0xFF000000),
        LONGCLICK(0, OPTIONTYPE.CHECKBOX, 0, 6, R.string.opt_longclick, R.string.opt_longclick_message, 0xFF000000);

        public int ID;
        public int option_stack;
        public int option_page;
        public OPTIONTYPE type;
        public int next_stack;
        public int option_text;
        public int option_message;
        public int colorOption;

        /**
         * The parameters are in the order stack, type, next stack, page, text, message, colour, so
         * the fourth number in each entry is its page.
         */
        OPTIONS(int os, OPTIONTYPE t, int ns, int p, int ot, int om, int co) { option_stack = os; next_stack = ns; type = t; option_page = p; option_text = ot; option_message = om; colorOption = co; }

        /**
         * Numbers the entries on the current stack and page from 0 in declaration order, headers
         * included. On page 1 of stack 0 that makes SEP0 0, ENABLE 1 and MSGSOS 13, and every
         * entry on other pages gets -1.
         */
        public static void refreshID() {
            int page = 0;
            // Numera le opzioni visibili nella pagina corrente
            for (OPTIONS option : values()) {
                if (option.option_stack == nOptionStack) {
                    if (option.option_page == optionPage) {
                        option.ID = page++;
                    } else {
                        option.ID = -1; // unrecognized -- unclickable
                    }
                } else {
                    option.ID = -1; // unrecognized -- unclickable
                }
            }
        }
    }

    /**
     * Holds an app's icon, label, package name and version for lists of apps; all fields are
     * public and start empty or zero.
     */
    public static class PInfo {
        public Drawable icon;
        public String appname = "";
        public String pname = "";
        public String versionName = "";
        public int versionCode = 0;
    }
}
