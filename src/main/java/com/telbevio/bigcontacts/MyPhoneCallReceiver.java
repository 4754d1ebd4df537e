/*
 * Reacts to phone-state broadcasts by publishing the state in the static phonestate that
 * MiniNotificationService reads, and by moving ActivityMain.callstatus between IDLE,
 * INGOINGCALLING and CALLING. Preferences are reloaded on every broadcast before anything else.
 * Ringing can end an unknown call, schedule an auto-answer and announce the caller through
 * MyService.ttobj; going off-hook marks the call as answered; idle records an unanswered incoming
 * call and can restore the main page. Unless an early return cuts it short, each broadcast ends
 * with a local "Msg"/"refresh" broadcast.
 */
package com.telbevio.bigcontacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MyPhoneCallReceiver extends BroadcastReceiver {

    /**
     * Set on OFFHOOK and cleared on RINGING, so an IDLE that follows a ring without an answer is
     * counted as missed; as an instance field it carries over only between broadcasts delivered to
     * the same receiver object.
     */
    boolean offhooked = false;
    static Context cnt;
    /**
     * Last state received; it becomes "" when the intent carries no extras.
     */
    static String phonestate  = TelephonyManager.EXTRA_STATE_IDLE;
    /**
     * Written at the end of onReceive and read only by the log line of the next broadcast.
     */
    static String prevstate  = TelephonyManager.EXTRA_STATE_IDLE;
    static String TAG = "VEDOPOCO";

    /**
     * Stops a repeated RINGING broadcast from scheduling a second auto-answer; it is reset on
     * IDLE.
     */
    private boolean bReplying=false;


    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String sState="";
        String incomingNumber="";
        // Stored for isInteractive, which needs a context outside onReceive.
        cnt=context;
        ActivityMain.getPreferences(context);

        Bundle bundle = intent.getExtras();
        if (bundle!=null) {
            sState = bundle.getString(TelephonyManager.EXTRA_STATE);
            incomingNumber = bundle.getString("incoming_number");
            Log.d(TAG, "MyPhoneCallReceiver::statebundle=" + sState+", prevstate="+prevstate+", incomingNumberbundle=" + incomingNumber);
        }
        // Published before the enabled check, so MiniNotificationService sees the phone state even
        // while the system is disabled.
        phonestate=sState;

        if (!ActivityMain.isenabled) return; //sistema disabilitato

        // Auto-close needs a non-empty number that is not in the list. It ends such a call, shows
        // the toast and returns, skipping state tracking, prevstate and the refresh broadcast.
        // Calls from the list go on as without auto-close.
        if (ActivityMain.bAutoCloseCalls && sState.equals(TelephonyManager.EXTRA_STATE_RINGING) && incomingNumber !=null && !incomingNumber.equals("")
                && ActivityMain.findNumberInContattiList(incomingNumber).getNome().equals("?")) { //CHIUDI LE CHIAMATE A NUMERI SCONOSCIUTI (NON IN RUBRICA)
            ActivityMain.endCall(context);
            Toast.makeText(context, "AUTO-CLOSE...", Toast.LENGTH_LONG).show();
            return;

        } else { //options
            // Resetting on IDLE, before the auto-answer check, lets the next call schedule its own
            // answer.
            if (sState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) //quando chiude la connessione
                bReplying=false;

            if (ActivityMain.bAutoReplyToCall && sState.equals(TelephonyManager.EXTRA_STATE_RINGING) && !bReplying)
            {
                bReplying = true;
                Handler h=new Handler();
                // The answer is delayed by numsquilli times 4000 ms: a setting of 3 waits 12000 ms
                // before ActivityMain.acceptCall runs.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityMain.acceptCall(context);
                    }
                }, ActivityMain.numsquilli*4000);
            }
        }

        if (sState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
            Log.d(TAG, "MyPhoneCallReceiver::TelephonyManager.EXTRA_STATE_IDLE:status="+ActivityMain.status);

            if (ActivityMain.isClosedDuringCall || ActivityMain.isCheckPhonePhase) {
                ActivityMain.isClosedDuringCall=false;
                ActivityMain.restoreMainPageView(context,Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }

            // A call counts as missed only when it was incoming and no OFFHOOK came between
            // RINGING and IDLE; it is added with "1", and an empty QUEUE_FLUSH cuts off any
            // announcement still playing.
            if ((ActivityMain.callstatus == ActivityMain.callStatus.OUTGOINGCALLING) || (ActivityMain.callstatus == ActivityMain.callStatus.INGOINGCALLING) || (ActivityMain.callstatus == ActivityMain.callStatus.CALLING)) {
                if (!offhooked && ActivityMain.callstatus == ActivityMain.callStatus.INGOINGCALLING) {
                    try {
                        if (!(ActivityMain.callingnumber.equals("")))
                            ActivityMain.addCallToList(ActivityMain.callingnumber,"1");
                    } catch(Exception ex) {
                        Log.d(TAG, "MyPhoneCallReceiver::onReceive(CALL_STATE_IDLE):ERROR:"+ex.getMessage());
                    }
                    if (ActivityMain.isvoce) {
                        try {
                            if (MyService.ttobj != null) MyService.ttobj.speak("", TextToSpeech.QUEUE_FLUSH, MyService.myHashStream);  //Chiude la parlata di eventuali messaggi in arrivo
                        } catch(Exception ex) {}
                    }
                }
            }

            // Every IDLE returns the status to IDLE, whatever the call was.
            ActivityMain.callstatus = ActivityMain.callStatus.IDLE;
            Log.d(TAG, "MyPhoneCallReceiver::callstatus:"+ActivityMain.callstatus);
        }
        else if(sState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
            Log.d(TAG, "MyPhoneCallReceiver::TelephonyManager.EXTRA_STATE_RINGING:"+TelephonyManager.EXTRA_STATE_RINGING);
            //
            offhooked = false;
            //
            if (ActivityMain.callstatus != ActivityMain.callStatus.INGOINGCALLING) { //call from outside to here

                ActivityMain.callstatus = ActivityMain.callStatus.INGOINGCALLING;
                Log.d(TAG, "MyPhoneCallReceiver::callstatus:"+ActivityMain.callstatus);
                ActivityMain.activateLiveVoice(context,500);
                //
                if (incomingNumber==null)
                    ActivityMain.callingnumber = "";
                else
                    ActivityMain.callingnumber = incomingNumber;
                // Without a number the method returns here, skipping the delayed page restore,
                // prevstate and the refresh broadcast.
                if  (ActivityMain.callingnumber.equals(""))
                    return;

                try {
                    String cttnome=ActivityMain.findNumberInContattiList(ActivityMain.callingnumber).getNome();
                    // An unknown number is spelled digit by digit, so "123" becomes "?1 2 3 ", as
                    // in MiniNotificationService.
                    if (cttnome.equals("?")) {
                        for (int i=0;i<ActivityMain.callingnumber.length();i++) {
                            cttnome = cttnome + ActivityMain.callingnumber.substring(i, i + 1) + " ";
                        }
                    }

                    String callingFrom = context.getResources().getString(R.string.callingfrom);

                    //SPEAK CALLING NUMBER
                    try {
                        if (ActivityMain.isvoce && !ActivityMain.issilenced) { //SPEAK
                            if (MyService.ttobj != null)
                                MyService.ttobj.speak(callingFrom + " " + cttnome, TextToSpeech.QUEUE_FLUSH, MyService.myHashStream);
                        }
                    } catch (Exception ex) {
                    } //ignore
                }
                catch (Exception ex){
                    Log.d(TAG, "MyPhoneCallReceiver::onReceive(CALL_STATE_RINGING):ERROR:"+ex.getMessage());
                }
                //
            }

            //REFRESH SCREEN on RINGING
            if (ActivityMain.isCallingDialog|| ActivityMain.isCheckPhonePhase) { //SE ARRIVA UNA CHIAMATA DURANTE L'ATTESA DEL RECUPERO VISUALIZZAZIONE PRINCIPALE
                Handler h = new Handler ();
                h.postDelayed(new Runnable () {
                    @Override
                    public void run () {
                        ActivityMain.restoreMainPageView(context,Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                }, 2500);
            }
        }

        else if(sState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            Log.d(TAG, "MyPhoneCallReceiver::TelephonyManager.EXTRA_STATE_OFFHOOK:"+TelephonyManager.EXTRA_STATE_OFFHOOK);
            // Marks the call as answered, so the next IDLE is not added as a missed call.
            offhooked = true;
            ActivityMain.activateLiveVoice(context,1000);

            try {
                ActivityMain.callstatus = ActivityMain.callStatus.CALLING;
                Log.d(TAG, "MyPhoneCallReceiver::callstatus:" + ActivityMain.callstatus);
                // Pending speech is flushed only when notifyingAppname is "", that is, when no
                // watched app supplies its own caller announcements.
                if (ActivityMain.isvoce) if (MyService.ttobj != null)
                    if (ActivityMain.notifyingAppname.equals(""))
                        MyService.ttobj.speak("", TextToSpeech.QUEUE_FLUSH, MyService.myHashStream);  //Chiude la parlata di eventuali messaggi in arrivo
            } catch(Exception ex) {
                Log.d(TAG, "MyPhoneCallReceiver::onReceive("+sState+"):ERROR:"+ex.getMessage());
            }
        }
        prevstate = sState;

        //REFRESH SCREEN ALWAYS
        Intent refreshIntent = new Intent("Msg");
        refreshIntent.putExtra("command", "refresh");
        LocalBroadcastManager.getInstance(context).sendBroadcast(refreshIntent);
    }


    /**
     * Looks the number up through PhoneLookup and returns the display name of the first match.
     * With no match moveToFirst fails, getString throws, and the catch returns "".
     */
    public static String getContactFromNumber(String destination, Context c) {
        Uri contacturi = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(destination));
        Cursor cursor = c.getContentResolver().query(contacturi, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
        catch (Exception e) {
            return "";
        } finally {
            cursor.close();
        }
    }

    /**
     * Uses the context from the last onReceive, so it needs a broadcast to have arrived first. API
     * 20 and later use isInteractive; older versions fall back to the deprecated isScreenOn, which
     * is why the warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    public boolean isInteractive() {
        PowerManager powerManager = (PowerManager) cnt.getSystemService(Context.POWER_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
    }
}
