/*
 * Dial pad: digit keys append to the static OutgoingNumber and copy it into the number field, and
 * DEL removes the last character. When ActivityMain.isspeakingtastiera is set and MyService.ttobj
 * exists, each key or message is spoken. CALL needs at least three characters; it sends a local
 * "Msg" broadcast asking for a phoneCall and records the number and call state in ActivityMain.
 * PAST opens the calls list after a short delay.
 */
package com.telbevio.bigcontacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Dial pad that builds OutgoingNumber and optionally speaks each key. The number is static and
 * onCreate does not reset it but shows it, so it survives recreation. Only the PAST and BACK keys clear it.
 */
public class ActivityKeyboard extends Activity {

    static String TAG = "VEDOPOCO";
    /**
     * Set in onCreate; the delayed PAST runnable and the broadcast in actionCall both use it.
     */
    public static Context context;

    static String OutgoingNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout depends on orientation, and both layouts must define the ids looked up below.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setContentView(R.layout.activity_keyboard);
        else
            setContentView(R.layout.activity_keyboardlandscape);

        context = this;
        ((EditText)findViewById(R.id.editNUMBER)).setText(OutgoingNumber);

        // Each digit key 0 to 9 only calls insertKey with its own digit.
        TextView key0 = (TextView)findViewById(R.id.Key0);
        key0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                insertKey("0");
            }
        });
        TextView key1 = (TextView)findViewById(R.id.Key1);
        key1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                insertKey("1");
            }
        });
        TextView key2 = (TextView)findViewById(R.id.Key2);
        key2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                insertKey("2");
            }
        });
        TextView key3 = (TextView)findViewById(R.id.Key3);
        key3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                insertKey("3");
            }
        });
        TextView key4 = (TextView)findViewById(R.id.Key4);
        key4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                insertKey("4");
            }
        });
        TextView key5 = (TextView)findViewById(R.id.Key5);
        key5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                insertKey("5");
            }
        });
        TextView key6 = (TextView)findViewById(R.id.Key6);
        key6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                insertKey("6");
            }
        });
        TextView key7 = (TextView)findViewById(R.id.Key7);
        key7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                insertKey("7");
            }
        });
        TextView key8 = (TextView)findViewById(R.id.Key8);
        key8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                insertKey("8");
            }
        });
        TextView key9 = (TextView)findViewById(R.id.Key9);
        key9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertKey("9");
            }
        });
        ImageView keydel = (ImageView)findViewById(R.id.KeyDEL);
        keydel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty number is left alone; otherwise the last character is dropped, e.g.
                // "0612" becomes "061".
                if (OutgoingNumber.length() <= 0) return;
                OutgoingNumber = OutgoingNumber.substring(0, OutgoingNumber.length() - 1);
                String msg = getResources().getString(R.string.key_cancel);
                if (ActivityMain.isspeakingtastiera && MyService.ttobj != null)
                    MyService.ttobj.speak(msg, TextToSpeech.QUEUE_FLUSH, MyService.myHashStream);
                EditText et = (EditText)findViewById(R.id.editNUMBER);
                et.setText(OutgoingNumber);
            }
        });
        ImageView callkey = (ImageView)findViewById(R.id.KeyCALL);
        callkey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Numbers shorter than three characters are refused with a spoken message: "11" is
                // rejected and "112" is dialed. The number is not cleared after dialing.
                if (OutgoingNumber.length() >= 3) {
                    Log.d(TAG, "ActivityKeyboard::onClick:INVOKE.phoneCall()");
                    actionCall(OutgoingNumber);
                    ActivityMain.addCallToList(OutgoingNumber, "2");
                } else {
                    String msg = getResources().getString(R.string.invalid_number);
                    if (ActivityMain.isspeakingtastiera && MyService.ttobj != null)
                        MyService.ttobj.speak(msg, TextToSpeech.QUEUE_FLUSH, MyService.myHashStream);
                }
            }
        });
        ImageView pastkey = (ImageView)findViewById(R.id.KeyPAST);
        pastkey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is cleared at once, and the calls list opens 250 ms later as a new
                // task; this activity is not finished.
                OutgoingNumber = "";
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent intent= new Intent(context, ActivityCallsList.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        ActivityMain.status = ActivityMain.Status.OUTCALLSHISTORY_PAGE;
                    }
                }, 250);

            }
        });
        ImageView exitkey = (ImageView)findViewById(R.id.KeyBACK);
        exitkey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OutgoingNumber = "";
                finish();
            }
        });

    }

    /**
     * QUEUE_FLUSH drops any speech still playing, so quick presses speak only the newest key.
     * Errors are logged and the key press is otherwise ignored.
     */
    private void insertKey(String key) {
        try {
            OutgoingNumber = OutgoingNumber+key;
            EditText et = (EditText)findViewById(R.id.editNUMBER);
            et.setText(OutgoingNumber);
            if (ActivityMain.isspeakingtastiera && MyService.ttobj != null)
                MyService.ttobj.speak(""+key, TextToSpeech.QUEUE_FLUSH, MyService.myHashStream);
        } catch (Exception e) {
            Log.d(TAG, "ActivityKeyboard::insertKey:ERROR:" + e.getMessage());
        }
    }

    private void actionCall(String callingnumber) {
        Log.d(TAG, "ActivityKeyboard::actionCall:INVOKE.phoneCall()");
        // LocalBroadcastManager delivers only to receivers in this app registered for the "Msg"
        // action, which read the command, typeparam and numero extras.
        Intent intent = new Intent("Msg");
        intent.putExtra("command", "phoneCall");
        intent.putExtra("typeparam", "numero");
        intent.putExtra("numero", callingnumber);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // Set right after sending; sendBroadcast returns before receivers run, since they are
        // called later on the main thread.
        ActivityMain.callstatus = ActivityMain.callStatus.OUTGOINGCALLING;
        ActivityMain.callingnumber = callingnumber;

        Log.d(TAG, "ActivityKeyboard::actionCall(" + ActivityMain.callingnumber + ")");
    }
}
