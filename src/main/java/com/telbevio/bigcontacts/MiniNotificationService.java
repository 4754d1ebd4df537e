/*
 * Listens to posted notifications and turns those from one watched app into caller announcements,
 * reading shared static state that MyPhoneCallReceiver, ActivityMain and MyService keep. onCreate
 * must run first: it stores the application context and the running instance that the static
 * checks and onNotificationPosted rely on. While the phone rings, every posted notification is
 * first appended to MyService.reportTestingPhoneCallWarning. Then, if the system is enabled and
 * the package matches ActivityMain.notifyingAppname, the notification title is either a number to
 * look up, auto-close or speak digit by digit, or a name spoken as is. A number title also
 * triggers a local "Msg"/"refresh" broadcast.
 */
package com.telbevio.bigcontacts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MiniNotificationService extends NotificationListenerService {
    private static String TAG = "VEDOPOCO";
    /**
     * Application context stored by onCreate; onNotificationPosted uses it for string resources
     * and LocalBroadcastManager, so it is null until the service has been created.
     */
    private static Context contextNS;
    /**
     * Set in onCreate and cleared in onDestroy, so isNotificationServiceRunning reports whether a
     * created instance exists.
     */
    private static MiniNotificationService instance = null;
    private static Handler handler = new Handler();

    public static boolean isNotificationServiceRunning() {
        return instance != null;
    }

    @Override
    public void onCreate() {

        Log.d(TAG, "NotificationService::onCreate");
        super.onCreate();
        contextNS=getApplicationContext();
        instance = this;

    }

    /**
     * Reads the secure setting that lists the enabled notification listener components and returns
     * true when this app's package name occurs anywhere in that text; a missing setting or any
     * exception gives false.
     */
    public static boolean hasNotificationAccess(Context context) {
        try {
            String CMPNAME = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            String CHECK = context.getApplicationContext().getPackageName();

            if (CMPNAME == null ) {
                return false;
            } else if(CMPNAME.indexOf(CHECK) != -1) {
                return true;
            }
        } catch(Exception e) {
            Log.d(TAG, "OptionsActivity::hasNotificationAccess:ERROR:"+e.getMessage());
        }
        return false;
    }

    /**
     * Same substring check as hasNotificationAccess, callable only inside this class and logging
     * under its own prefix.
     */
    private static boolean isNotificationListenerEnabled(Context context) {
        try {
            String CMPNAME = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            String CHECK = context.getApplicationContext().getPackageName();

            if (CMPNAME == null ) {
                return false;
            } else if(CMPNAME.indexOf(CHECK) != -1) {
                return true;
            }
        } catch(Exception e) {
            Log.d(TAG, "NotificationService::isNotificationListenerEnabled:ERROR:"+e.getMessage());
        }
        return false;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "NotificationService::onDestroy()");
        // Clearing the instance makes isNotificationServiceRunning return false from here on.
        instance = null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "NotificationService::onStart");
    }

    public void onStop(Intent intent, int startId) {
        Log.d(TAG, "NotificationService::onStop");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStart(intent, startId);
        Log.d(TAG, "NotificationService::onStartCommand(intent:"+intent+")");
        // START_STICKY asks the system to recreate the service if it is killed; such a restart can
        // pass a null intent, which the log above then prints as "null".
        return Service.START_STICKY;
    }

    @Override
    public void onNotificationRankingUpdate(NotificationListenerService.RankingMap rankingMap) {
        Log.d(TAG, "NotificationService::onNotificationRankingUpdate()");
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // A null notification is ignored; any error while reading its fields is only logged.
        if (sbn==null)
            return;
        try {
            Log.d(TAG, "NotificationService::onNotificationRemoved()::ID:" + sbn.getId() + ",tickertext:" + sbn.getNotification().tickerText +",package:" + sbn.getPackageName());
        }
        catch(Exception e) {
            Log.d(TAG, "NotificationService::onNotificationRemoved():ERROR:"+e.getMessage());
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        String notificationText;

        // Checked before the enabled flag, so the report of notifications seen during ringing is
        // collected even while the system is disabled.
        if (MyPhoneCallReceiver.phonestate.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
            checkPhoneCallNotification(sbn);
        }

        if (!ActivityMain.isenabled) return; //sistema disabilitato



        String packagename="";
        try{
            packagename = sbn.getPackageName();
        } catch(Exception ex){
            Log.d(TAG, "onNotificationPosted::getNotification(PACKAGE):ERROR:"+ex.getMessage());
        }
        String myPackagename=ActivityMain.notifyingAppname;
        // Only the package stored in ActivityMain.notifyingAppname gets past here; if
        // getPackageName threw, packagename stays "" and passes only when that setting is "" as
        // well.
        if (!myPackagename.equals(packagename))
            return;

        String callingTitle="";
        try {
            // A missing title leaves callingTitle as "", which later falls into the short-title
            // branch and speaks only the prefix.
            String title = sbn.getNotification().extras.getString("android.title");
            Log.d(TAG, "- onNotificationPosted::Title:'" + title+"'");
            if (title!=null)
                callingTitle=title;
        } catch(Exception ex){
            Log.d(TAG, "onNotificationPosted::getNotification(title):ERROR:"+ex.getMessage());
        }
        try {
            // The text is read only for the log line; nothing below uses notificationText.
            CharSequence text = sbn.getNotification().extras.getCharSequence("android.text");
            if (text!=null) notificationText=text.toString(); else notificationText="";
            Log.d(TAG, "- onNotificationPosted::Object:'" + notificationText+"'");
        } catch(Exception ex){
            Log.d(TAG, "onNotificationPosted::getNotification(object):ERROR:"+ex.getMessage());
        }

        // Every non-digit is stripped from the title: "+1 555 0100 200" becomes "15550100200" (11
        // digits) and counts as a number, while a name such as "Anna" becomes "" and goes to the
        // else branch.
        String callingnumber = callingTitle.replaceAll("[\\D]", "");
        if (callingnumber.length()>=8) { //Consideriamo numero se lungo almeno 8 cifre
            ActivityMain.callingnumber=callingnumber;
            // A contact whose name is "?" marks a number not found in the list; the same marker is
            // checked below.
            Contatto ctt=ActivityMain.findNumberInContattiList(ActivityMain.callingnumber);

            // With auto-close on, an unknown number ends the call, and in both cases the method
            // returns, so nothing is spoken and no refresh is broadcast.
            if (ActivityMain.bAutoCloseCalls) { //CHIUDI LE CHIAMATE A NUMERI SCONOSCIUTI
                if (ctt.getNome().equals("?")) { //Numero sconosciuto
                    ActivityMain.endCall(getApplicationContext());
                }
                return;
            } else { //Parla Chiamante

                String callingFrom = contextNS.getResources().getString(R.string.callingfrom);
                if (ActivityMain.isvoce && !ActivityMain.issilenced) {
                    try {
                        // Speech needs the engine in MyService.ttobj and a phone still ringing;
                        // QUEUE_ADD places the announcement after speech already queued, unlike
                        // the receiver's QUEUE_FLUSH.
                        if (MyService.ttobj != null && MyPhoneCallReceiver.phonestate.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                            String cttnome = ctt.getNome();
                            if (cttnome.equals("?")) {
                                // An unknown number is read digit by digit: "123" turns cttnome into
                                // "?1 2 3 ".
                                for (int i = 0; i < ActivityMain.callingnumber.length(); i++) {
                                    cttnome = cttnome + ActivityMain.callingnumber.substring(i, i + 1) + " ";
                                }
                            }
                            if (MyService.ttobj != null) {
                                MyService.ttobj.speak(callingFrom + " " + cttnome, TextToSpeech.QUEUE_ADD, MyService.myHashStream);
                                Log.d(TAG, "onNotificationPosted::SPEAK.NUMBER(" + callingFrom + " " + cttnome + ")");
                            }
                        }
                    } catch (Exception ex) {
                        Log.d(TAG, "onNotificationPosted::SPEAK.NUMBER:ERROR:" + ex.getMessage());
                    }
                }

            }
            // The refresh is sent after any number title when auto-close is off, whether or not
            // anything was spoken.
            Intent intent = new Intent("Msg");
            intent.putExtra("command", "refresh");
            LocalBroadcastManager.getInstance(contextNS).sendBroadcast(intent);
        } else {
            //Legge il titolo della chiamata deciso dall'app
            String callingFrom = contextNS.getResources().getString(R.string.callingfrom);
            // Titles with fewer than 8 digits are spoken exactly as the watched app shows them,
            // under the same voice, silence, engine and ringing conditions, and send no refresh.
            if (ActivityMain.isvoce && !ActivityMain.issilenced) {
                try {
                    if (MyService.ttobj != null && MyPhoneCallReceiver.phonestate.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                        if (MyService.ttobj != null) {
                            MyService.ttobj.speak(callingFrom + " " + callingTitle, TextToSpeech.QUEUE_ADD, MyService.myHashStream);
                            Log.d(TAG, "onNotificationPosted::SPEAK.NAME(" + callingFrom + " " + callingTitle + ")");
                        }
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "onNotificationPosted::SPEAK.NAME:ERROR:" + ex.getMessage());
                }
            }
        }

    }


    /**
     * Appends "package\ntitle;" for each notification from any package posted while ringing; the
     * string in MyService only grows here, and errors skip the entry.
     */
    private void checkPhoneCallNotification(StatusBarNotification sbn) {
        try {
            String pname=sbn.getPackageName();
            String title = sbn.getNotification().extras.getString("android.title");

            MyService.reportTestingPhoneCallWarning+=pname+"\n"+title+";";

            Log.d(TAG, "MiniNotificationService::checkPhoneCallNotification::reportTestingPhoneCallWarning:\n" + MyService.reportTestingPhoneCallWarning);
        }
        catch(Exception e) {
            Log.d(TAG, "SKIPPED:MiniNotificationService::checkPhoneCallNotification:ERROR:"+e.getMessage());
        }
    }

}
