/*
 * On boot completion or on MyService.restoreIntent, reloads preferences into ActivityMain's static
 * fields and, only if both isenabled and isELDERmode are set, starts ActivityMain with a "REBOOT"
 * extra set to "RESTART". Any other action is only logged.
 */
package com.telbevio.bigcontacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyBootReceiver extends BroadcastReceiver {

    public static String TAG = "VEDOPOCO";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || MyService.restoreIntent.equals(intent.getAction())) {

            Log.d(TAG, "MyBootReceiver.BOOT_COMPLETED: restart application");

            //Recover Status
            ActivityMain.getPreferences(context);
            if (ActivityMain.isenabled && ActivityMain.isELDERmode) {
                //OK, run application
                Intent dialogIntent = new Intent(context, ActivityMain.class);
                // A receiver's context is not an activity, so NEW_TASK is needed to start one from
                // here.
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogIntent.putExtra("com.telbevio.vedomoltopoco.REBOOT", "RESTART");

                context.startActivity(dialogIntent);
            }

        } else {
            Log.d(TAG, "MyBootReceiver.BOOT_NOT_COMPLETED");
        }
    }


}
