/*
 * A background service that holds app-wide state in public static fields and keeps it current
 * while the app runs. onCreate sets the alarm volume, starts a text-to-speech engine routed to the
 * alarm stream, and registers battery, signal-strength and screen receivers that write into those
 * fields. Each onStart cancels and reschedules mRestartTask, which then reposts itself every
 * CYCLETIME milliseconds. Each cycle it syncs ringer state, clears a stale call status and sends a
 * local "refresh" broadcast. onDestroy cancels the task before releasing the receivers, the
 * listener and the speech engine.
 */
package com.telbevio.bigcontacts;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MyService extends Service {
    private static final String TAG = "VEDOPOCO";
    /**
     * Delay in milliseconds between runs of mRestartTask, also used for the first run after
     * onStart, so 7500 means one cycle every 7.5 seconds.
     */
    public static int CYCLETIME = 7500;
    /**
     * Application context stored in onCreate; it stays null until then, and both mRestartTask and
     * the screen receiver depend on it.
     */
    static Context context;
    public static List<Contatto> contattiList = new ArrayList<Contatto>();
    public static List<Contatto> contattiListPreferiti = new ArrayList<Contatto>();
    public static int imgsize = 56;

    public static TextToSpeech ttobj = null;
    /**
     * Speech parameters naming the alarm stream, filled in onCreate and setNotificationVolume so
     * spoken text follows the alarm volume.
     */
    public static HashMap<String, String> myHashStream = new HashMap<String, String>();

    public static List<SMSData> callList = new ArrayList<SMSData>();
    public static int MAXHISTCALLS = 100;
    public static String restoreIntent = "com.android.pelixrestore";

    /**
     * Raw EXTRA_LEVEL value from the last battery broadcast, not divided by the scale; it is -1 if
     * the extra is absent.
     */
    public static int batteryLevel=0;
    public static boolean isBatteryPlugged=false;

    public static int mSignalStrength = 0; // 0:no signal, 4:full signal

    TelephonyManager mTelephonyManager;
    MyPhoneStateListener mPhoneStatelistener;

    /**
     * While this is 0, mRestartTask skips its work and only reposts itself.
     */
    public static int initial_phase = 0;
    public static int initial_page = 0;

    public static boolean bTestingPhoneCallWarning = false;
    public static String reportTestingPhoneCallWarning = "";

    /**
     * Converts signal reports into the 0..4 bar count kept in mSignalStrength; on Android M and
     * later the platform level is used as is.
     */
    class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            int signalLevel = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                signalLevel = signalStrength.getLevel();
                mSignalStrength = signalLevel;
                Log.d(TAG, "MyService::getLevel:mSignalStrength:"+mSignalStrength);
            } else {

                // GSM strength comes in ASU and becomes dBm as asu*2-113, so ASU 15 gives -83 dBm;
                // 99 means unknown and is treated as -100 dBm.
                if (signalStrength.isGsm()) {
                    if (signalStrength.getGsmSignalStrength() != 99)
                        signalLevel = signalStrength.getGsmSignalStrength() * 2 - 113;
                    else
                        signalLevel = -100;
                } else {

                    // CDMA strength is already reported in dBm.
                    signalLevel = signalStrength.getCdmaDbm();
                }

                // Buckets are 10 dBm wide, so -83 gives 3 bars and -100 gives 1; a value above -50
                // or below -120 matches no bucket and leaves the previous bar count unchanged.
                if (signalLevel >= -79 && signalLevel <= -50)
                    mSignalStrength = 4;
                if (signalLevel >= -89 && signalLevel <= -80)
                    mSignalStrength = 3;
                if (signalLevel >= -99 && signalLevel <= -90)
                    mSignalStrength = 2;
                if (signalLevel >= -109 && signalLevel <= -100)
                    mSignalStrength = 1;
                if (signalLevel >= -120 && signalLevel <= -110)
                    mSignalStrength = 0;
                Log.d(TAG, "MyService::mSignalStrength("+signalLevel+"):"+mSignalStrength);
            }

        }
    }

    /**
     * Created with no looper argument during service construction, so it posts to the main thread
     * and mRestartTask runs there.
     */
    private Handler mRestart = new Handler();
    private BroadcastReceiver mScreenReceiver;
    private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // Only AC and USB count as plugged here; wireless charging is added below only on
                // versions above Jelly Bean.
                isBatteryPlugged = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    isBatteryPlugged = isBatteryPlugged || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
                }
            }catch (Exception e) {
                Log.d(TAG, "MainActivity::mBatInfoReceiver:ERROR:"+e.getMessage());
            }

        }
    };
    private Runnable mRestartTask = new Runnable() {
        @Override
        public void run() {
            // Counts cycles for the log line only.
            counter++;
            Log.d(TAG, "MyService::>>>mRestartTask(S:"+ActivityMain.status+",C:"+ActivityMain.callstatus+",T:"+CYCLETIME+",CDC:"+ActivityMain.isClosedDuringCall+",count="+counter+")");
            // While the first-run wizard runs the cycle's work is skipped, but the task is posted
            // again so the cycle goes on once the wizard ends.
            if(MyService.initial_phase==0) {
                mRestart.postDelayed(this, CYCLETIME);
                return;
            }
            try {
                // The signal listener is registered again on every cycle, not just in onCreate.
                mTelephonyManager.listen(mPhoneStatelistener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                // If the main screen was closed during a call that has now ended, it is brought
                // back once and the flag cleared so later cycles do not repeat it.
                if( ActivityMain.isClosedDuringCall && ActivityMain.callstatus == ActivityMain.callStatus.IDLE) {
                    ActivityMain.isClosedDuringCall = false;
                    ActivityMain.restoreMainPageView(context, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
            }
            catch (Exception e) { ; }

            try {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Silent and vibrate modes both count as silenced; only the normal mode clears the
                // flag.
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL ) {
                    ActivityMain.issilenced = true;
                }
                else
                    ActivityMain.issilenced = false;

                // With issuoneria100 set and the ringer not silenced, the ring volume is forced to
                // its maximum each cycle; flag 0 shows no volume UI.
                if(!ActivityMain.issilenced && ActivityMain.issuoneria100 )
                    audioManager.setStreamVolume(AudioManager.STREAM_RING,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
            }
            catch (Exception e) { ;}
            // If the app still shows an outgoing or active call while the last phone state is
            // idle, the status is reset to IDLE and a bleep played, so a missed end-of-call event
            // is fixed within one cycle.
            if((ActivityMain.callstatus == ActivityMain.callStatus.OUTGOINGCALLING || ActivityMain.callstatus == ActivityMain.callStatus.CALLING) && MyPhoneCallReceiver.phonestate.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)  ) {
                ActivityMain.callstatus = ActivityMain.callStatus.IDLE;
                Log.d(TAG,"MyService::callstatus:" + ActivityMain.callstatus);
                ActivityMain.playBleep();
            }
            //****************************************
            //  refresh the UI of MainActivity
            //****************************************
            Intent i = new Intent("Msg");
            // Sent through LocalBroadcastManager, so only receivers in this process registered for
            // "Msg" get the refresh command.
            i.putExtra("command", "refresh");
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);

            // Repeat the task again
            mRestart.postDelayed(this, CYCLETIME);
        }
    };

    private int counter=0;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "MyService:onBind()");
        // Returning null means clients cannot bind; the service works only when started.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "MyService:onCreate()");
        // Must be set first, since setNotificationVolume and the later callbacks use it.
        context = getApplicationContext();
        // Applies the saved volume percentage to the alarm stream without writing preferences
        // back.
        setNotificationVolume(context, ActivityMain.volume, false);
        // Engine setup is asynchronous; the device locale is applied in onInit, and on ERROR the
        // language is left unset.
        ttobj = new TextToSpeech(getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status != TextToSpeech.ERROR) {
                            try {
                                ttobj.setLanguage(Locale.getDefault());
                                Log.d(TAG, "MyService::TTS Engine:initialized with language:"+Locale.getDefault());
                            }
                            catch (Exception e) {
                                Log.d(TAG, "MyService::TTS Engine:initialized with language:ERROR:"+e.getMessage());
                            }
                        }
                    }
                });
        myHashStream.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                String.valueOf(AudioManager.STREAM_ALARM) );

        // ACTION_BATTERY_CHANGED is sticky, so the receiver also gets the current battery state
        // right after registration.
        registerReceiver(mBatInfoReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        mPhoneStatelistener = new MyPhoneStateListener();
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mTelephonyManager.listen(mPhoneStatelistener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);


        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Only screen-on is acted on: if an incoming call is ringing, the main page is brought to
        // the front; screen-off events are ignored.
        registerReceiver(mScreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                    Log.d(TAG, "MyService::onCreate:ACTION_SCREEN_ON()");
                    if(ActivityMain.callstatus == ActivityMain.callStatus.INGOINGCALLING)
                    ActivityMain.restoreMainPageView(MyService.context , Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT );

                }
            }
        }, screenStateFilter);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "MyService:onDestroy()");
        // The periodic task is stopped before the receivers, listener and speech engine are released.
        mRestart.removeCallbacks(mRestartTask);
        unregisterReceiver(mBatInfoReceiver);
        unregisterReceiver(mScreenReceiver);
        ttobj.shutdown();
        mTelephonyManager.listen(mPhoneStatelistener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "MyService:onStart()");
        //MUST call removeCallbacks to kill the old task routing, or the old one will remain
        mRestart.removeCallbacks(mRestartTask);
        // The first cycle runs after one CYCLETIME delay, not at once.
        mRestart.postDelayed(mRestartTask, CYCLETIME);
    }

    /**
     * Treats vol as a percentage of the alarm stream's maximum and sets that stream; it also
     * resets the speech stream parameter to the alarm stream.
     */
    public static void setNotificationVolume(Context context , int vol , Boolean savePrefs  ) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        myHashStream.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                String.valueOf(AudioManager.STREAM_ALARM) );

        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // Integer math rounds down: vol 50 with max 7 gives 350/100 = 3.
        int vol_val = vol*max/100;
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                vol_val, 0);
        Log.d(TAG, "MainActivity::setNotificationVolume("+vol_val+"/"+max+")");

        // Only when asked are the settings saved through ActivityMain.setPreferences.
        if(savePrefs)
            ActivityMain.setPreferences(context);
    }
}
