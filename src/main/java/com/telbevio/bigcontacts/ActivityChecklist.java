/*
 * Runs a step-by-step setup checklist whose position is the shared counter ActivityMain.nHelpStep,
 * counting from 1 to past 8. Each button press or lifecycle callback changes that counter or the
 * call-test results and then calls refresh. In one pass, refresh redraws three check lines, shows
 * the current step's hint and image, opens system screens for permissions, notification access or
 * overlays, and may move the counter ahead. Past step 8 it opens ActivityHelpScreen and finishes.
 * Every refresh saves state through ActivityMain.setPreferences.
 */
package com.telbevio.bigcontacts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ActivityChecklist extends Activity {
    /**
     * Request code that links requestAllPermissions to onRequestPermissionsResult; results with
     * any other code are ignored there.
     */
    public static final int MY_PERMISSION_REQUEST_ALL = 1234;
    static String TAG = "VEDOPOCO";
    /**
     * Static, so it is shared by every instance; it is replaced by a new adapter each time step
     * 5's delayed list load runs.
     */
    static CustomListAdapter adapter;
    static ArrayList<Model> modelList;
    /**
     * Posts step 5's app-list load 500 ms after refresh returns, so the spinner dialog is already
     * on screen while packages are scanned.
     */
    private Handler mhandle = new Handler();
    /**
     * Call-test results: 0 means not tried (shown as "?"), 1 passed, -1 failed. They are instance
     * fields, so a new activity starts at 0, and only the back button resets them. Step 7's gate
     * needs both at 1.
     */
    int tested_call_reply = 0;
    int tested_call_close = 0;
    Context context = null;

    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "ActivityChecklist::onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist);
        context = this;
        // Marks that the checklist is running; onDestroy and the past-step-8 branch of refresh
        // clear it.
        ActivityMain.isCheckListPhase = true;

        TextView textHint = findViewById(R.id.textHint);
        Button buttonHint = findViewById(R.id.buttonHint);
        Button buttonBack = findViewById(R.id.buttonBack);
        ImageView iconhelp1 = findViewById(R.id.iconhelp1);
        ImageView iconhelp2 = findViewById(R.id.iconhelp2);
        ImageView iconhelp3 = findViewById(R.id.iconhelp3);


        buttonHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hint button advances one step, except where a step is still unmet. Steps 4
                // and 5 block with a toast and a bleep. Step 7, until both call tests pass, allows
                // a skip through the dialog.
                if (ActivityMain.nHelpStep == 4 && !ActivityMain.hasNotificationAccess(context)) {
                    Toast.makeText(context, getResources().getString(R.string.checklist_warn_noaccess), Toast.LENGTH_SHORT).show();
                    ActivityMain.playBleep();
                } else if (ActivityMain.nHelpStep == 5 && ActivityMain.notifyingAppname.equals("")) {
                    Toast.makeText(context, getResources().getString(R.string.checklist_warn_nophoneapp), Toast.LENGTH_SHORT).show();
                    ActivityMain.playBleep();
                } else if (ActivityMain.nHelpStep == 7 && (tested_call_reply != 1 || tested_call_close != 1)) {
                    // Choosing OK leaves the step unchanged; only the skip button moves on to step
                    // 8 without passing the call tests.
                    new AlertDialog.Builder(context)
                            .setTitle(getResources().getString(R.string.checklist_skip_title))
                            .setMessage(getResources().getString(R.string.checklist_warn_nocalltest))
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.checklist_skip),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Skip advances exactly one step, from 7 to 8, and
                                            // redraws.
                                            ActivityMain.nHelpStep++;
                                            refresh();
                                        }
                                    })
                            .show();
                } else {
                    ActivityMain.nHelpStep++;
                    refresh();
                }
            }
        });

        // Restarts the checklist from step 1. It clears the chosen phone app, the shown number and
        // both call-test results, and hides the later sections so that refresh shows only the
        // first check again.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textCheck1 = findViewById(R.id.textCheck1);
                TextView textCheck2 = findViewById(R.id.textCheck2);
                TextView textCheck3 = findViewById(R.id.textCheck3);
                ListView list = findViewById(R.id.list);
                LinearLayout CALLTEST = findViewById(R.id.CALLTEST);
                textCheck1.setText(getResources().getString(R.string.checklist_text1));
                textCheck2.setVisibility(View.GONE);
                textCheck3.setVisibility(View.GONE);
                list.setVisibility(View.GONE);
                CALLTEST.setVisibility(View.GONE);
                ActivityMain.nHelpStep = 1;
                ActivityMain.notifyingAppname = "";
                ActivityMain.callingnumber = "";
                // Saves the reset values at once, so step 1 and the empty app name are what get
                // restored later.
                ActivityMain.setPreferences(context);
                tested_call_reply = 0;
                tested_call_close = 0;
                refresh();
            }
        });

        ImageView buttonREPLY = findViewById(R.id.buttonREPLY);
        buttonREPLY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply test only runs while ActivityMain reports an incoming call; taps at
                // any other time do nothing.
                if (ActivityMain.callstatus == ActivityMain.callStatus.INGOINGCALLING) {
                    ActivityMain.acceptCall(context);
                    refresh();
                    // Waits 2000 ms after acceptCall before checking whether the status reached
                    // CALLING. The state read here is the value at that moment, not a callback
                    // result.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ActivityMain.callstatus == ActivityMain.callStatus.CALLING) {
                                Toast.makeText(context, "REPLY OK!", Toast.LENGTH_SHORT).show();
                                tested_call_reply = 1;
                                // A passed reply test turns isCallingDialog on and a failed one
                                // turns it off; both are saved at once.
                                ActivityMain.isCallingDialog = true;
                                ActivityMain.setPreferences(context);
                            } else {
                                tested_call_reply = -1;
                                ActivityMain.isCallingDialog = false;
                                ActivityMain.setPreferences(context);
                            }
                            refresh();
                        }
                    }, 2000);
                }
            }
        });

        ImageView buttonCLOSE = findViewById(R.id.buttonCLOSE);
        buttonCLOSE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close test needs an active call (CALLING), so in practice the reply test
                // comes first. endCall counts as passed only if the status is IDLE 2000 ms later.
                if (ActivityMain.callstatus == ActivityMain.callStatus.CALLING) {
                    ActivityMain.endCall(context);
                    refresh();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ActivityMain.callstatus == ActivityMain.callStatus.IDLE) {
                                Toast.makeText(context, "CLOSE CALL OK!", Toast.LENGTH_SHORT).show();
                                tested_call_close = 1;
                            } else tested_call_close = -1;
                            refresh();
                        }
                    }, 2000);
                }
            }
        });

        // Looks up the position of this help topic's title resource in ActivityHelpTool.items and
        // opens that help entry. If the id is absent, i ends equal to the length and nothing
        // opens. The other two icons do the same with their own titles.
        iconhelp1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = 0;
                for (; i < ActivityHelpTool.items.length; i++) {
                    if (ActivityHelpTool.items[i] == R.string.help_permessi_title) {
                        break;
                    }
                }
                if (i < ActivityHelpTool.items.length) {
                    ActivityHelpTool.help_item_index = i;
                    // Sets the previous index to 0 before checkHelpDialogue reads these statics;
                    // the caller has to set both first.
                    ActivityHelpTool.prev_help_item_index = 0;
                    ActivityHelpTool.checkHelpDialogue(context);
                }
            }
        });

        iconhelp2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = 0;
                for (; i < ActivityHelpTool.items.length; i++) {
                    if (ActivityHelpTool.items[i] == R.string.help_avvisochiamata_title) {
                        break;
                    }
                }
                if (i < ActivityHelpTool.items.length) {
                    ActivityHelpTool.help_item_index = i;
                    ActivityHelpTool.prev_help_item_index = 0;
                    ActivityHelpTool.checkHelpDialogue(context);
                }
            }
        });

        iconhelp3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = 0;
                for (; i < ActivityHelpTool.items.length; i++) {
                    if (ActivityHelpTool.items[i] == R.string.help_trycall_title) {
                        break;
                    }
                }
                if (i < ActivityHelpTool.items.length) {
                    ActivityHelpTool.help_item_index = i;
                    ActivityHelpTool.prev_help_item_index = 0;
                    ActivityHelpTool.checkHelpDialogue(context);
                }
            }
        });

        // A stored step of 0 or below starts at step 1. Larger values resume where the checklist
        // stopped.
        if (ActivityMain.nHelpStep < 1) ActivityMain.nHelpStep = 1;
        refresh();
    }

    protected void onResume() {
        super.onResume();
        // Refreshing on resume checks again after the user comes back from the permission,
        // notification-access or overlay settings screens, which can move the step on by itself.
        refresh();
    }

    protected void onDestroy() {
        ActivityMain.isCheckListPhase = false;
        super.onDestroy();
    }


    protected void refresh() {
        // Created on every pass, but shown and dismissed only in the step 5 branch.
        ProgressDialog pd = new ProgressDialog(context);
        TextView textCheck1 = findViewById(R.id.textCheck1);
        TextView textCheck2 = findViewById(R.id.textCheck2);
        ImageView iconhelp2 = findViewById(R.id.iconhelp2);
        final ListView list = findViewById(R.id.list);

        TextView textCheck3 = findViewById(R.id.textCheck3);
        ImageView iconhelp3 = findViewById(R.id.iconhelp3);
        LinearLayout CALLTEST = findViewById(R.id.CALLTEST);

        TextView textinfo = findViewById(R.id.textinfo);
        TextView textHint = findViewById(R.id.textHint);
        Button buttonHint = findViewById(R.id.buttonHint);
        Button buttonBack = findViewById(R.id.buttonBack);
        ImageView image = findViewById(R.id.image);


        textHint.setTextColor(Color.BLACK);
        textinfo.setText(ActivityMain.callingnumber);
        Log.d(TAG, "ActivityChecklist::refresh:textinfo:" + ActivityMain.callingnumber);

        textCheck1.setTextColor(0xff008000);
        // Each of the three permissions adds an OK or NO line. The text starts green and turns red
        // below if any one of them is missing.
        textCheck1.setText(getResources().getString(R.string.checklist_text1)
                + (ActivityMain.hasPermission(context, Manifest.permission.READ_PHONE_STATE) ? "\n     (PHONE OK)" : "\n     (NO PHONE)")
                + (ActivityMain.hasPermission(context, Manifest.permission.READ_CONTACTS) ? "\n     (CONTACTS OK)" : "\n     (NO CONTACTS)")
                + (ActivityMain.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ? "\n     (ARCHIVE OK)" : "\n     (NO ARCHIVE)")
        );
        if (!ActivityMain.hasPermission(context, Manifest.permission.READ_PHONE_STATE)
                || !ActivityMain.hasPermission(context, Manifest.permission.READ_CONTACTS)
                || !ActivityMain.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
        ) textCheck1.setTextColor(Color.RED);

        textCheck2.setTextColor(0xff008000);
        String message2 = getResources().getString(R.string.checklist_text2) + " (N.A.)";
        // Below Android P this line gets only the base text with " (N.A.)". The red check below
        // still runs on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            message2 = getResources().getString(R.string.checklist_text2)
                    + (ActivityMain.hasNotificationAccess(context) ? "\n     (ACCESS OK)" : "\n     (ACCESS KO)")
                    + (!ActivityMain.notifyingAppname.equals("") ? "\n     (" + ActivityMain.notifyingAppname + " OK)" : "\n     (NO DIALER)");
        }
        textCheck2.setText(message2);
        // Red when access is missing or no phone app has been chosen. For example, access granted
        // with an empty notifyingAppname still shows red.
        if (!ActivityMain.hasNotificationAccess(context) || ActivityMain.notifyingAppname.equals("")) {
            textCheck2.setTextColor(Color.RED);
        }

        textCheck3.setTextColor(0xff008000);
        textCheck3.setText(
                getResources().getString(R.string.checklist_text3)
                        + (tested_call_reply == 1 ? "\n     CALL_REPLY (OK)" : (tested_call_reply == -1 ? "\n     CALL_REPLY (KO)" : "\n     CALL_REPLY (?)"))
                        + (tested_call_close == 1 ? "\n     CALL_CLOSE (OK)" : (tested_call_close == -1 ? "\n     CALL_CLOSE (KO)" : "\n     CALL_CLOSE (?)"))
        );
        // Red unless both tests are 1. A reply test that passed with an untried close test (1, 0)
        // is still red.
        if (tested_call_reply != 1 || tested_call_close != 1)
            textCheck3.setTextColor(Color.RED);


        // The step blocks are separate ifs in rising order, not else-ifs. A jump made in an
        // earlier block is handled by the later block in the same pass. For example, step 3 with
        // access and no app name sets 5, and the step 5 block then runs right away.
        if (ActivityMain.nHelpStep == 1) {
            textHint.setText(getResources().getString(R.string.help_permessi_text));
            image.setImageResource(R.drawable.image_21_permessi);
        }

        if (ActivityMain.nHelpStep == 2) {
            textHint.setText(getResources().getString(R.string.help_permessi_text));
            // Every refresh while at step 2 sends the request again, such as on resume. Below
            // Android M nothing is requested, so the step waits for the hint button.
            requestAllPermissions();
        }

        if (ActivityMain.nHelpStep == 3) {
            textCheck2.setVisibility(View.VISIBLE);
            iconhelp2.setVisibility(View.VISIBLE);
            image.setImageResource(R.drawable.image_10_access);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                textHint.setText(getResources().getString(R.string.checklist_hint2_access));
                if (ActivityMain.hasNotificationAccess(context)) {
                    // With access already granted, step 4 is skipped. The checklist goes to 5 to
                    // choose a phone app, or to 6 if one is already stored.
                    if (ActivityMain.notifyingAppname.equals("")) ActivityMain.nHelpStep = 5;
                    else ActivityMain.nHelpStep = 6;
                }
            } else {
                // Below Android P the notification-access and phone-app steps are skipped
                // entirely.
                ActivityMain.nHelpStep = 6;
            }
        }

        if (ActivityMain.nHelpStep == 4) {
            textCheck2.setVisibility(View.VISIBLE);
            iconhelp2.setVisibility(View.VISIBLE);
            image.setImageResource(R.drawable.image_10_access);
            if (!ActivityMain.hasNotificationAccess(context)) {
                // Opens the system notification listener settings screen only while access is
                // missing. Returning triggers onResume, but reaching step 5 still needs the hint
                // button.
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                startActivity(intent);
            }
        }

        if (ActivityMain.nHelpStep == 5) {
            textCheck2.setVisibility(View.VISIBLE);
            iconhelp2.setVisibility(View.VISIBLE);
            textHint.setText(getResources().getString(R.string.checklist_hint2_phoneapp));
            image.setImageResource(R.drawable.image_22_phoneapp);
            // Tells ActivityMain that the phone-app selection page is showing, before the list is
            // filled.
            ActivityMain.status = ActivityMain.Status.SET_NOTIFYAPP_PAGE;
            // Errors from showing the dialog are only logged, so the list load below is still
            // posted.
            try {
                Log.d(TAG, "ActivityChecklist::refresh:pd:" + pd);
                pd.setMessage(getResources().getString(R.string.wait_message));
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setCancelable(false);
                pd.show();
            } catch (Exception ex) {
                Log.d(TAG, "ActivityChecklist::refresh:pd:ERROR:" + ex.getMessage());
            }
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    list.setVisibility(View.VISIBLE);
                    // Fill the adapter's list with the installed dialer/phone apps
                    modelList = new ArrayList<Model>();
                    modelList.clear();
                    adapter = new CustomListAdapter(context, modelList, 2);
                    list.setAdapter(adapter);
                    List<PackageInfo> packageList = getPackageManager().getInstalledPackages(0);
                    for (int i = 0; i < packageList.size(); i++) {
                        try {
                            PackageInfo packageInfo = packageList.get(i);
                            String packagename = packageInfo.packageName;
                            // Apps whose label or info cannot be read are logged and skipped
                            // inside this per-package try, so one bad package does not end the
                            // scan.
                            String name = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                            Model model = new Model();
                            model.setName(name);
                            model.setPkgName(packagename);
                            // Keeps a package only if its name contains "dialer", "phone" or
                            // "incallui" (case-sensitive). For example, a name containing
                            // "phonebook" also matches, while one containing "Phone" does not.
                            if (packagename.contains("dialer") || packagename.contains("phone") || packagename.contains("incallui"))
                                modelList.add(model);
                            Log.d(TAG, "ActivityChecklist::refresh:list(" + i + "):" + packagename);
                        } catch (Exception ex) {
                            Log.d(TAG, "ActivityChecklist::refresh:list(app):ERROR:" + ex.getMessage());
                        }
                    }
                    // Closes the spinner and then redraws the list with the filtered entries; a
                    // failure here is only logged.
                    try {
                        pd.cancel();
                        pd.dismiss();
                        adapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        Log.d(TAG, "ActivityChecklist::refresh:list(app):ERROR:" + ex.getMessage());
                    }
                }
            };
            // Runs on this activity's handler after 500 ms, after the current refresh has finished
            // and the dialog has appeared.
            mhandle.postDelayed(r, 500);
        }

        if (ActivityMain.nHelpStep == 6) {
            textCheck2.setVisibility(View.VISIBLE);
            textCheck3.setVisibility(View.VISIBLE);
            iconhelp2.setVisibility(View.VISIBLE);
            iconhelp3.setVisibility(View.VISIBLE);
            textHint.setText(getResources().getString(R.string.checklist_hint3_overlay));
            list.setVisibility(View.GONE);
            image.setImageResource(R.drawable.image_23_overlay);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Moves straight to step 7 once overlay permission is granted, or always below
                // Android M. Otherwise it stays on 6 until the hint button is pressed.
                if (Settings.canDrawOverlays(context)) ActivityMain.nHelpStep = 7;
            } else ActivityMain.nHelpStep = 7;
        }

        if (ActivityMain.nHelpStep == 7) {
            textCheck2.setVisibility(View.VISIBLE);
            textCheck3.setVisibility(View.VISIBLE);
            CALLTEST.setVisibility(View.VISIBLE);
            textHint.setText(getResources().getString(R.string.checklist_hint3_testcall));
            image.setImageResource(R.drawable.image_24_calltest);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // At step 7 without overlay permission, each refresh opens the overlay settings
                // screen for this package.
                if (!Settings.canDrawOverlays(context)) openOverlaySettings();
            }
        }

        if (ActivityMain.nHelpStep == 8) {
            textHint.setText(getResources().getString(R.string.checklist_hint4_final));
            textHint.setTextColor(Color.BLUE);
            CALLTEST.setVisibility(View.GONE);
            image.setImageResource(R.drawable.image_4_rubrica2);
        }

        // Going past step 8 ends the checklist. It clears the phase flag, sets the options page,
        // brings ActivityHelpScreen forward and finishes this activity.
        if (ActivityMain.nHelpStep > 8) {
            ActivityMain.isCheckListPhase = false;
            ActivityMain.status = ActivityMain.Status.SET_OPTIONS_PAGE;
            Intent intent = new Intent(context, ActivityHelpScreen.class);
            // CLEAR_TOP with SINGLE_TOP reuses an ActivityHelpScreen already in the task instead
            // of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            finish();
        }
        Log.d(TAG, "ActivityChecklist::refresh:nHelpStep:" + ActivityMain.nHelpStep);
        // Saves the step on every pass, including jumps made above, so the checklist resumes at
        // the same point after a restart.
        ActivityMain.setPreferences(context);
    }


    public void requestAllPermissions() {
        // Runtime requests exist only from Android M. Below that, no result callback comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.ANSWER_PHONE_CALLS,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_ALL);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSION_REQUEST_ALL) {
            Log.d(TAG, "ActivityChecklist::onRequestPermissionsResult:len:" + grantResults.length);
            // Moves to step 3 whatever was granted, since grantResults is only logged. Missing
            // permissions show in red in the first check line instead.
            ActivityMain.nHelpStep = 3;
            refresh();
        }
    }

    public void openOverlaySettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        try {
            // The overlay settings screen is opened with request code 5469. If no activity handles
            // the action, the error is only logged and the step stays 7.
            startActivityForResult(intent, 5469);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "ActicityChecklist::openOverlaySettings:ERROR:" + e.getMessage());
        }
    }

    /**
     * The system back key is ignored, so the checklist is left by going past step 8. The on-screen
     * back button restarts it instead.
     */
    @Override
    public void onBackPressed() {
    }
}
