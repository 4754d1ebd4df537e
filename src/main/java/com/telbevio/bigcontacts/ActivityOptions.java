/*
 * Shows a paged, filtered list of the app's settings and lets the user change them in place. The
 * chosen values live in static fields of ActivityMain and in a SharedPreferences file named by
 * TAG. populateOptions builds the rows from the ActivityMain.OPTIONS constants whose option_stack
 * and option_page match ActivityMain.nOptionStack and ActivityMain.optionPage. The item click
 * handler walks the same constants with the same filter, so each list position maps back to its
 * option. A row click toggles a flag, opens a sub-stack, or calls optiondialog, which shows an
 * editing dialog or starts another screen. The arrow buttons change optionPage and managearrow
 * routes to that page's screen, setting ActivityMain.status first because onPause finishes this
 * activity once status is no longer SET_OPTIONS_PAGE.
 */
package com.telbevio.bigcontacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityOptions extends Activity {
    /**
     * Used both as the log tag and as the name of the SharedPreferences file that every read and
     * write here goes to, so changing it points the screen at a different preferences file.
     */
    String TAG = "VEDOPOCO";
    /**
     * Set to this activity in onCreate and used by the listeners, managearrow and optiondialog;
     * being static, it holds the most recently created instance.
     */
    private static Context context;
    /**
     * Static and bound to the main looper, so the delayed list rebuild posted from a row click
     * runs on the UI thread.
     */
    static Handler handlerDelayButton = new Handler(Looper.getMainLooper());
    CustomOptionsAdapter adapter;
    ArrayList<ModelBig> modelList;
    ListView list;
    /**
     * Page and scroll position of the parent stack, captured when a sub-stack opens and read by
     * onBackPressed to return there; they start at 0 and are overwritten each time a sub-stack
     * opens.
     */
    private int listOriginalIndex = 0, listOriginalTop = 0, listOriginalPage = 0;

    ProgressDialog pd = null;
    final Handler handler = new Handler();
    private boolean spinnermodeText = false;
    private SeekBar volumeControl;
    public String defaultconffilename="default";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "OptionsActivity::onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        // Must be assigned before the adapter and the listeners below use it.
        context = this;

        // Instantiate data
        modelList = new ArrayList<ModelBig>();
        // Bind data to adapter
        adapter = new CustomOptionsAdapter(getApplicationContext(), modelList, true, context);
        // Link listview to its adapter
        list = (ListView) findViewById(R.id.list);
        // The model list starts empty; populateOptions at the end of onCreate fills it and
        // notifies the adapter.
        list.setAdapter(adapter);

        // legge la versione del programma
        String text = "";
        // If the package lookup throws, the version label is left empty.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            text = "Ver. " + pInfo.versionName;
        } catch (Exception e) {
        }
        TextView txt = findViewById(R.id.versiontext);
        txt.setText(text);

        //------------------------------------------------

        list.setLongClickable(true);
        // Maps the tapped row back to its option by walking OPTIONS in declaration order with the
        // same stack and page filter that populateOptions uses, counting matches in index. For
        // example, if the page holds the 3rd, 7th and 9th constants, position 1 stops at the 7th.
        // The rows and this walk must keep the same order, or a click acts on the wrong option.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                Log.d(TAG, "onItemSelected(" + position + ")");
                ActivityMain.OPTIONS[] optlist = ActivityMain.OPTIONS.values();
                for (int index = 0, n = 0; n < optlist.length; n++) {
                    ActivityMain.OPTIONS opt = optlist[n];
                    if (opt.option_stack == ActivityMain.nOptionStack && opt.option_page == ActivityMain.optionPage) {
                        if (position == index) {
                            if (opt.type == ActivityMain.OPTIONTYPE.CHECKBOX) {
                                // The new state is the opposite of what the row shows;
                                // populateOptions then reloads every row from ActivityMain's
                                // flags, so the row ends up showing whatever setOption stored.
                                boolean checkstatus = !modelList.get(position).getCheckStatus();
                                ActivityMain.setOption(context, position, checkstatus);
                                populateOptions();
                            } else if (opt.type == ActivityMain.OPTIONTYPE.BUTTON || opt.type == ActivityMain.OPTIONTYPE.BUTTONWCHK) {
                                // The next_stack values 1000, 1001 and 1002 only reset optionPage
                                // to 0; they neither change the stack nor rebuild the list here.
                                if (opt.next_stack == 1000) {
                                    ActivityMain.optionPage = 0;
                                } else if (opt.next_stack == 1001) {
                                    ActivityMain.optionPage = 0;
                                } else if (opt.next_stack == 1002) {
                                    ActivityMain.optionPage = 0;
                                } else {
                                    // Any other next_stack becomes both the new page and the new
                                    // stack, so a sub-stack's options must be declared with
                                    // option_stack and option_page equal to that value to appear.
                                    listOriginalPage = ActivityMain.optionPage;
                                    ActivityMain.optionPage = opt.next_stack;
                                    ActivityMain.nOptionStack = opt.next_stack;
                                    // The page and scroll position of the parent stack are saved
                                    // before switching. onBackPressed restores them, the scroll
                                    // with setSelectionFromTop, after returning to stack 0.
                                    listOriginalIndex = list.getFirstVisiblePosition();
                                    View v = list.getChildAt(0);
                                    // The offset is measured from the list's top padding; for
                                    // example, a first child at top 40 with 16 px of padding gives
                                    // 24. With no child visible the offset is 0.
                                    listOriginalTop = (v == null) ? 0 : (v.getTop() - list.getPaddingTop());
                                    // The rebuild is posted 250 ms later on the main looper
                                    // instead of running inline; an exception thrown while
                                    // rebuilding is logged rather than propagated.
                                    handlerDelayButton.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                populateOptions();
                                            } catch (Exception ex) {
                                                Log.d(TAG, "OptionsActivity::handlerDelayButton:ERROR:" + ex.getMessage());
                                            }
                                            return;
                                        }
                                    }, 250);
                                }
                            } else if (opt.type == ActivityMain.OPTIONTYPE.SELECTION) {
                                // optiondialog receives the list position and compares it with the
                                // options' ID fields, which populateOptions refreshes before each
                                // rebuild.
                                optiondialog(position);
                            }
                            // Only the first matching row is handled; the walk stops here.
                            break;
                        }
                        index++;
                    }
                }
            }
        });
        // The bar and its percentage label are synced from ActivityMain.volume here and again in
        // every populateOptions call.
        volumeControl = (SeekBar) findViewById(R.id.volumebar);
        volumeControl.setProgress(ActivityMain.volume);
        { // Ripete sull'etichetta del progrssbar
            TextView volume = (TextView) findViewById(R.id.volumeperc);
            volume.setText("" + ActivityMain.volume + "%");
        }
        volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every move updates the static value and the label, but nothing is saved until
                // the touch ends.
                ActivityMain.volume = progress;
                TextView volume = (TextView) findViewById(R.id.volumeperc);
                volume.setText("" + ActivityMain.volume + "%");
                Log.d(TAG, "OptionsActivity::onProgressChanged:volume:" + ActivityMain.volume);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "OptionsActivity::onStopTrackingTouch:volume:" + ActivityMain.volume);
                // Saving only when dragging stops means one drag writes the preference once
                // instead of once per step.
                SharedPreferences.Editor sp = (MyService.context.getSharedPreferences(TAG, Context.MODE_PRIVATE)).edit();
                sp.putInt("volume", ActivityMain.volume);
                sp.commit();
                // setNotificationVolume takes the percentage and scales it to the alarm stream.
                MyService.setNotificationVolume(context, ActivityMain.volume, true);
            }
        });

        final ImageButton imageHelp = (ImageButton) findViewById(R.id.imageHelp);
        // The touch listener only tints the button while it is pressed and clears the tint on up
        // or cancel; returning false lets the click listener below still receive the tap.
        imageHelp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int color = 0x40000000;
                        imageHelp.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        imageHelp.clearColorFilter();
                        break;
                    }
                }
                return false;
            }
        });
        imageHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelpTool.openHelpChoiceDialog(context);
            }
        });

        final ImageButton imageHelp2 = (ImageButton) findViewById(R.id.imageHelp2);
        // Same pressed-state tint as imageHelp, again returning false so the click still fires.
        imageHelp2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int color = 0x40000000;
                        imageHelp2.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        imageHelp2.clearColorFilter();
                        break;
                    }
                }
                return false;
            }
        });
        imageHelp2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The video key is built from the current page; for example, page 2 gives
                // videoOPZIONI2.
                String videonum = "videoOPZIONI" + ActivityMain.optionPage;
                ActivityMain.goToYouTubePage(context, videonum);
            }
        });

        //--------------------------------------------
        // gestione pulsanti pagine

        ImageButton imageLeftLeft = (ImageButton) findViewById(R.id.imageGoLeft);
        imageLeftLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps straight to page 0, which managearrow routes to the help screen.
                ActivityMain.optionPage = 0;
                managearrow();
            }
        });

        TextView textError = (TextView) findViewById(R.id.textError);
        textError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 1 of the warning tuple is parsed as an error number, so a non-numeric
                // value there makes parseInt throw NumberFormatException out of this handler. The
                // number is searched in ActivityHelpTool.items; when found, that help item opens
                // with prev_help_item_index reset, and when absent the tap does nothing.
                String[] errors = ActivityMain.getSpecialWarnings(context);
                int errnum = Integer.parseInt(errors[1]);
                int index_for_errnum = 0;
                for (index_for_errnum = 0; index_for_errnum < ActivityHelpTool.items.length; index_for_errnum++) {
                    if (ActivityHelpTool.items[index_for_errnum] == errnum) break;
                }
                if (index_for_errnum < ActivityHelpTool.items.length) { // solo se era tra i tasti significativi
                    ActivityHelpTool.help_item_index = index_for_errnum;
                    ActivityHelpTool.prev_help_item_index = 0; // non ha visto niente
                    ActivityHelpTool.checkHelpDialogue(context);
                }
            }
        });

        ImageButton imageLeft = (ImageButton) findViewById(R.id.imageLeft);
        imageLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page is not clamped here; managearrow ignores values outside 0 to 7, but
                // optionPage keeps the changed value.
                ActivityMain.optionPage--;
                managearrow();
            }
        });

        ImageButton imageRight = (ImageButton) findViewById(R.id.imageRight);
        imageRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the left arrow: no upper bound is checked before managearrow runs.
                ActivityMain.optionPage++;
                managearrow();
            }
        });

        ImageButton imageRightRight = (ImageButton) findViewById(R.id.imageGoRight);
        imageRightRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps straight to page 6.
                ActivityMain.optionPage = 6;
                managearrow();
            }
        });

        // First fill of the list for the current stack and page; onResume rebuilds it again.
        populateOptions();
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void managearrow() {
        Handler handlerDelayButton = new Handler();
        Log.d(TAG, "OptionsActivity::managearrow:page:" + ActivityMain.optionPage);
        // Routes by page number: 0 goes to help, 3 to contacts, 5 to apps, 7 back to the main
        // view, while 1, 2, 4 and 6 stay on this options screen. Each case sets
        // ActivityMain.status before starting its target, and this matters because onPause
        // finishes this activity unless status is SET_OPTIONS_PAGE.
        switch (ActivityMain.optionPage) {
            case 0: // help page
                ActivityMain.status = ActivityMain.Status.SET_HELP_PAGE;
                Intent itH = new Intent(context, ActivityHelpScreen.class);
                itH.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(itH);
                overridePendingTransition(0, 0);
                break;
            case 1: // opzioni generali
            case 2: // opzioni con telefono
            case 4: // opzioni con apps predefinite
            case 6: // opzioni avanzate (di riserva)
                ActivityMain.status = ActivityMain.Status.SET_OPTIONS_PAGE;
                // Restarts this same activity with SINGLE_TOP and CLEAR_TOP, so an instance
                // already on top is reused rather than duplicated. populateOptions is then called
                // directly to show the new page.
                Intent itO = new Intent(context, ActivityOptions.class);
                itO.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(itO);
                overridePendingTransition(0, 0);
                populateOptions();
                break;
            case 3: // contatti
                ActivityMain.status = ActivityMain.Status.SET_CONTACTS_PAGE;
                Intent itC = new Intent(context, ActivityContactsList.class);
                itC.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(itC);
                overridePendingTransition(0, 0);
                break;
            case 5: // apps
                ActivityMain.status = ActivityMain.Status.SET_APPS_PAGE;
                Intent itA = new Intent(context, SettingApps.class);
                itA.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(itA);
                overridePendingTransition(0, 0);
                break;
            case 7:
                ActivityMain.status = ActivityMain.Status.MAIN_PAGE;
                // Page 7 resets optionPage to 0 before restoring the main view.
                ActivityMain.optionPage = 0;
                ActivityMain.restoreMainPageView(context, Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            // Any other value, for example -1 or 8, starts nothing.
            default:
                break;
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    protected void populateOptions() {
        Log.d(TAG, "OptionsActivity::populateOptions:page:" + ActivityMain.optionPage);
        // --------------------------------------------------
        //Controllo di errore
        TextView textError = (TextView) findViewById(R.id.textError);
        // Element 0 of the tuple is the warning text: an empty string hides the banner, and
        // anything else is shown after the localized warning prefix.
        String[] errortuple = ActivityMain.getSpecialWarnings(context);
        if (!errortuple[0].equals("")) {
            textError.setVisibility(View.VISIBLE);
            textError.setText(getResources().getString(R.string.warning) + errortuple[0]);
        } else {
            textError.setVisibility(View.GONE);
        }

        volumeControl = (SeekBar) findViewById(R.id.volumebar);
        volumeControl.setProgress(ActivityMain.volume);
        {
            TextView volume = (TextView) findViewById(R.id.volumeperc);
            volume.setText("" + ActivityMain.volume + "%");
        }
        TextView txthelp = findViewById(R.id.textHelp);
        String txthelpvalue = "";
        // Pages with no help string listed here get an empty text.
        if (ActivityMain.optionPage == 1) txthelpvalue = getResources().getString(R.string.aspecthelp);
        if (ActivityMain.optionPage == 2) txthelpvalue = getResources().getString(R.string.phonehelp);
        if (ActivityMain.optionPage == 4) txthelpvalue = getResources().getString(R.string.predefappshelp);
        if (ActivityMain.optionPage == 6) txthelpvalue = getResources().getString(R.string.finalhelp);
        txthelp.setText(txthelpvalue);

        // IDs are refreshed before the rows are rebuilt, so optiondialog's ID comparisons see
        // current values.
        ActivityMain.OPTIONS.refreshID();
        // The list is rebuilt from scratch on each call; the filter below is the one onItemClick
        // relies on to map positions back to options.
        modelList.clear();

        // Instantiate data
        ActivityMain.OPTIONS[] optlist = ActivityMain.OPTIONS.values();
        for (int n = 0; n < optlist.length; n++) {
            ActivityMain.OPTIONS opt = optlist[n];
            if (opt.option_stack == ActivityMain.nOptionStack && opt.option_page == ActivityMain.optionPage) {
                ModelBig model = new ModelBig();
                model.setID(opt.ID);
                // An option_text of 0 is shown as three dashes instead of a resource string.
                String text_option = opt.option_text != 0 ? context.getResources().getString(opt.option_text) : "---";
                model.setOption(text_option);
                model.setDescr(context.getResources().getString(opt.option_message));
                // Each row starts unchecked, and the branches below override the check state or
                // the label for specific options.
                model.setCheckStatus(false);
                model.setImportance(opt.colorOption);

                // Building the ENABLE row also brings MyService in line with the flag: the service
                // is started if enabled and not running, and stopped if disabled. Failures are
                // logged and the row is still added.
                if (opt == ActivityMain.OPTIONS.ENABLE) {
                    model.setCheckStatus(ActivityMain.isenabled);
                    Log.d(TAG, "ActivityOptions::onCreate::populateOptions()");
                    try {
                        if (ActivityMain.isenabled && !ActivityMain.isMyServiceRunning(context, MyService.class)) {
                            startService(new Intent(ActivityOptions.this, MyService.class));
                        } else if (!ActivityMain.isenabled) {
                            stopService(new Intent(ActivityOptions.this, MyService.class));
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "ActivityOptions::onCreate::populateOptions(checkservice):ERROR:" + e.getMessage());
                    }
                } else if (opt == ActivityMain.OPTIONS.SEMPLICE) {
                    model.setCheckStatus(ActivityMain.issimplified);
                } else if (opt == ActivityMain.OPTIONS.AVVISOCHIAMATA) {
                    model.setCheckStatus(ActivityMain.isvoce);
                } else if (opt == ActivityMain.OPTIONS.AUTOREPLYTOCALL) {
                    model.setCheckStatus(ActivityMain.bAutoReplyToCall);
                } else if (opt == ActivityMain.OPTIONS.NUMSQUILLI) {
                    // The ring count is appended to the label, for example [3].
                    model.setOption(context.getResources().getString(opt.option_text) + "  [" + ActivityMain.numsquilli + "]");
                } else if (opt == ActivityMain.OPTIONS.AUTOCLOSECALL) {
                    model.setCheckStatus(ActivityMain.bAutoCloseCalls);
                } else if (opt == ActivityMain.OPTIONS.SUONERIA100) {
                    model.setCheckStatus(ActivityMain.issuoneria100);
                } else if (opt == ActivityMain.OPTIONS.VIVAVOCE) {
                    model.setCheckStatus(ActivityMain.isVivaVoce);
                } else if (opt == ActivityMain.OPTIONS.CALLINGDIALOG) {
                    model.setCheckStatus(ActivityMain.isCallingDialog);
                } else if (opt == ActivityMain.OPTIONS.MINIMIZEWHENCALLING) {
                    model.setCheckStatus(ActivityMain.bMinimizeAppWhenCalling);
                } else if (opt == ActivityMain.OPTIONS.BIGKEYS) {
                    model.setCheckStatus(ActivityMain.isBigKeys);
                } else if (opt == ActivityMain.OPTIONS.CALLINGSMS) {
                    model.setCheckStatus(ActivityMain.isCallingDialogSMS);
                } else if (opt == ActivityMain.OPTIONS.SMSENABLE) {
                    model.setCheckStatus(ActivityMain.ismessaggi);
                } else if (opt == ActivityMain.OPTIONS.CONTATTI) {
                    model.setCheckStatus(ActivityMain.iscontactlist);
                } else if (opt == ActivityMain.OPTIONS.GRIGLIA2x2) {
                    // Checked when two or more contacts fit per row; the label shows the grid, for
                    // example [3x3] when the count is 3.
                    model.setCheckStatus(ActivityMain.nContattiPerRiga >= 2);
                    model.setOption(context.getResources().getString(opt.option_text) + "  [" + ActivityMain.nContattiPerRiga + "x" + ActivityMain.nContattiPerRiga + "]");
                } else if (opt == ActivityMain.OPTIONS.LOSTCALLS) {
                    model.setCheckStatus(ActivityMain.islostcalls);
                } else if (opt == ActivityMain.OPTIONS.TASTIERA) {
                    model.setCheckStatus(ActivityMain.istastiera);
                } else if (opt == ActivityMain.OPTIONS.TASTIERAPARLANTE) {
                    model.setCheckStatus(ActivityMain.isspeakingtastiera);
                } else if (opt == ActivityMain.OPTIONS.APPS) {
                    model.setCheckStatus(ActivityMain.isapplaunch);
                } else if (opt == ActivityMain.OPTIONS.SOS) {
                    model.setCheckStatus(ActivityMain.isSOS);
                } else if (opt == ActivityMain.OPTIONS.SILENTMODE) {
                    model.setCheckStatus(ActivityMain.isSILENTapp);
                } else if (opt == ActivityMain.OPTIONS.TORCHMODE) {
                    model.setCheckStatus(ActivityMain.isTORCHapp);
                } else if (opt == ActivityMain.OPTIONS.WHEREMODE) {
                    model.setCheckStatus(ActivityMain.isWHEREapp);
                } else if (opt == ActivityMain.OPTIONS.ALARMCLOCK) {
                    model.setCheckStatus(ActivityMain.isALARMCLOCKapp);
                } else if (opt == ActivityMain.OPTIONS.LONGCLICK) {
                    model.setCheckStatus(ActivityMain.islongclick);
                } else if (opt == ActivityMain.OPTIONS.SCEGLIAPPCHIAMATA) {
                    // The chosen app's name is added on a second line only when one is set.
                    String postfisso = ActivityMain.notifyingAppname.equals("") ? "" : "\n[" + ActivityMain.notifyingAppname + "]";
                    model.setOption(context.getResources().getString(opt.option_text) + postfisso);
                } else if (opt == ActivityMain.OPTIONS.HOMEAPP1) {
                    model.setCheckStatus(false);
                    // Both HOMEAPP1 and HOMEAPP2 show the current home app's package on a second
                    // line.
                    String defhlapp = findLauncherPackageName(context);
                    String postfisso = "\n[" + defhlapp + "]";
                    model.setOption(context.getResources().getString(opt.option_text) + postfisso);
                } else if (opt == ActivityMain.OPTIONS.HOMEAPP2) {
                    model.setCheckStatus(false);
                    String defhlapp = findLauncherPackageName(context);
                    String postfisso = "\n[" + defhlapp + "]";
                    model.setOption(context.getResources().getString(opt.option_text) + postfisso);
                } else if (opt == ActivityMain.OPTIONS.HOMEAPP3) {
                    model.setCheckStatus(false);
                } else if (opt == ActivityMain.OPTIONS.ANZIANO) {
                    model.setCheckStatus(ActivityMain.isELDERmode);
                } else if (opt == ActivityMain.OPTIONS.PASSWORD) {
                    // The fifth character of ActivityMain.password selects the label: 0 shows LONG
                    // PRESS, and any other character shows SEQUENCE. The password must be at least
                    // five characters long for substring(4, 5).
                    String postfisso = ActivityMain.password.substring(4, 5).equals("0") ? "\n[LONG PRESS]" : "\n[SEQUENCE]";
                    model.setOption(context.getResources().getString(opt.option_text) + postfisso);
                }

                // The box is shown for CHECKBOX and BUTTONWCHK but enabled only for CHECKBOX, so
                // BUTTONWCHK rows display a box that cannot be ticked directly.
                model.setCheckVisibility(opt.type == ActivityMain.OPTIONTYPE.CHECKBOX || opt.type == ActivityMain.OPTIONTYPE.BUTTONWCHK);
                model.setCheckEnabled(opt.type == ActivityMain.OPTIONTYPE.CHECKBOX);

                modelList.add(model);
            }
        }
        // A single notification after the full rebuild refreshes the list.
        adapter.notifyDataSetChanged();
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    protected void optiondialog(int option) {
        // Char sizes, ring count and password are edited in the builder's dialog and fall through
        // to the OK and Cancel buttons at the end. The other known options start a screen or their
        // own dialog and return early. Any other value returns without showing anything.
        Log.d(TAG, "OptionsActivity::optiondialog(option="+option+")");

        PackageManager pm = context.getPackageManager();
        pm.getInstalledPackages(0);

        //---------------------------------------------------------
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityOptions.this, R.style.UpdateDialogStyle);
        LayoutInflater inflater = ActivityOptions.this.getLayoutInflater();
        // The layouts are inflated before the branch is chosen, so the OK handler can read the
        // views captured here.
        View viewCharSizes = inflater.inflate(R.layout.option_char_sizes, null);
        View viewPassword = inflater.inflate(R.layout.option_password, null);
        inflater.inflate(R.layout.option_choosefile, null);
        View viewSingleInputSpinner = inflater.inflate(R.layout.option_single_input_spinner, null);

        // option is a list position compared with each option's ID, so which branch runs depends
        // on the IDs set by refreshID.
        if (option==ActivityMain.OPTIONS.DIMENSIONASCRITTE.ID ) {
            Log.d(TAG, "OptionsActivity::optiondialog(option=OPTIONS.DIMENSIONASCRITTE.ID)");
            builder.setView(viewCharSizes);
            TextView textTitle = (TextView) viewCharSizes.findViewById(R.id.textTitle);
            textTitle.setText(getResources().getString(R.string.opt_chooseappforcharsize));

            EditText editValue1 = (EditText) viewCharSizes.findViewById(R.id.editValue1);
            // The four fields start from the current sizes; OK parses and saves them.
            editValue1.setText("" + ActivityMain.size_char_date);
            EditText editValue2 = (EditText) viewCharSizes.findViewById(R.id.editValue2);
            editValue2.setText("" + ActivityMain.size_char_time);
            EditText editValue3 = (EditText) viewCharSizes.findViewById(R.id.editValue3);
            editValue3.setText("" + ActivityMain.size_char_nums);
            EditText editValue4 = (EditText) viewCharSizes.findViewById(R.id.editValue4);
            editValue4.setText("" + ActivityMain.size_char_name);
        }
        else if (option == ActivityMain.OPTIONS.NUMSQUILLI.ID) {
            Log.d(TAG, "OptionsActivity::optiondialog(option=OPTIONS.NUMSQUILLI.ID)");
            builder.setView(viewSingleInputSpinner);
            TextView textTitle = (TextView) viewSingleInputSpinner.findViewById(R.id.textTitle);
            textTitle.setText(getResources().getString(R.string.opt_numsquilli));
            TextView textValue1 = (TextView) viewSingleInputSpinner.findViewById(R.id.textValue);
            textValue1.setText("");

            // The spinner entries run from 0 to 10 and each entry's position equals its value, so
            // the current count is selected by position and OK reads the position back as the
            // count.
            String[] numspinvalues = new String[11];
            for (int n = 0; n < 11; n++) {
                numspinvalues[n] = "" + n;
            }

            Spinner spinnertext = (Spinner) viewSingleInputSpinner.findViewById(R.id.spinnerText);
            ArrayAdapter<String> adapterspin = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, numspinvalues);
            adapterspin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnertext.setAdapter(adapterspin);
            spinnertext.setSelection(ActivityMain.numsquilli);
        } else if (option == ActivityMain.OPTIONS.PASSWORD.ID) {
            Log.d(TAG, "OptionsActivity::optiondialog(option=OPTIONS.PASSWORD.ID)");
            builder.setView(viewPassword);
            RadioButton radioshake0 = (RadioButton) viewPassword.findViewById(R.id.radioshake0);
            RadioButton radioshake1 = (RadioButton) viewPassword.findViewById(R.id.radioshake1);

            // Only the fifth password character decides the radio state; if it is neither 0 nor 1,
            // both radios start unchecked.
            radioshake0.setChecked(ActivityMain.password.substring(4, 5).equals("0"));
            radioshake1.setChecked(ActivityMain.password.substring(4, 5).equals("1"));

            radioshake0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Keeps the first four characters, replaces the fifth, saves immediately and
                    // refreshes the label; the dialog's OK does nothing more for this option.
                    ActivityMain.password = ActivityMain.password.substring(0, 4) + "0";
                    SharedPreferences.Editor sp = (MyService.context.getSharedPreferences(TAG, Context.MODE_PRIVATE)).edit();
                    sp.putString("password", ActivityMain.password);
                    sp.commit();
                    populateOptions();
                }
            });

            radioshake1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same as the first radio, with 1 as the fifth character.
                    ActivityMain.password = ActivityMain.password.substring(0, 4) + "1";
                    SharedPreferences.Editor sp = (MyService.context.getSharedPreferences(TAG, Context.MODE_PRIVATE)).edit();
                    sp.putString("password", ActivityMain.password);
                    sp.commit();
                    populateOptions();
                }
            });

            final ImageView image1 = viewPassword.findViewById(R.id.image1);
            final ImageView image2 = viewPassword.findViewById(R.id.image2);
            final ImageView image3 = viewPassword.findViewById(R.id.image3);
            final ImageView image4 = viewPassword.findViewById(R.id.image4);

            // Each tap advances that position's digit and saves at once through
            // getNextImageSequence.
            image1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    image1.setImageResource(getNextImageSequence(0));
                }
            });

            image2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    image2.setImageResource(getNextImageSequence(1));
                }
            });

            image3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    image3.setImageResource(getNextImageSequence(2));
                }
            });

            image4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    image4.setImageResource(getNextImageSequence(3));
                }
            });

            // The initial icons come from the first four password characters.
            image1.setImageResource(getImageSequence(0));
            image2.setImageResource(getImageSequence(1));
            image3.setImageResource(getImageSequence(2));
            image4.setImageResource(getImageSequence(3));

        } else if (option == ActivityMain.OPTIONS.SCEGLIAPPCHIAMATA.ID && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Da inserire solo in Pie 9 API 28 Android 9.0
            // Below API 28 this branch is skipped and the checks continue. Setting status before
            // starting the screen lets onPause finish this activity.
            ActivityMain.status = ActivityMain.Status.SET_NOTIFYAPP_PAGE;
            Intent itN = new Intent(context, SettingApps.class);
            itN.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(itN);
            overridePendingTransition(0, 0);
            return;
        } else if (option == ActivityMain.OPTIONS.HOMEAPP1.ID) {
            try {
                // From Lollipop on, the preferred-settings action is used when an activity
                // resolves it, and otherwise the system home settings open; older versions open
                // the general settings. Any launch failure is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent("com.android.settings.PREFERRED_SETTINGS");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (getPackageManager().resolveActivity(intent, 0) != null) {
                        startActivity(intent);
                    } else{
                        startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
                    }
                } else {
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
            } catch (Exception e) {
            }
            return;
        } else if (option == ActivityMain.OPTIONS.HOMEAPP2.ID) {
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (Exception e) {
            }
            return;
        } else if (option == ActivityMain.OPTIONS.HOMEAPP3.ID) {
            ActivityMain.goToMyApp(context, true, "com.telbevio.bigcontacts");
            return;
        } else if (option == ActivityMain.OPTIONS.CHECKLIST.ID) {
            // Resets the initial phase and page counters and the current page, saves the
            // preferences, opens the help screen and finishes this activity.
            ActivityMain.status = ActivityMain.Status.SET_HELP_PAGE;
            MyService.initial_phase = 0;
            MyService.initial_page = 0;
            ActivityMain.current_page = 0;
            ActivityMain.setPreferences(context);
            Intent itH = new Intent(context, ActivityHelpScreen.class);
            itH.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(itH);
            overridePendingTransition(0, 0);
            finish();
            return;
        } else if (option == ActivityMain.OPTIONS.MSGSOS.ID) { // personalizzazione messaggio SOS

            // The SOS text uses its own plain dialog prefilled with the current message, and only
            // OK stores the edited text.
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle(getResources().getString(R.string.opt_customize_sos));

            // Set up the input
            final EditText input = new EditText(this);
            // Specify the type of input expected
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(ActivityMain.textSOSMessage);
            builder1.setView(input);

            // Set up the buttons
            builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityMain.textSOSMessage = input.getText().toString();
                    SharedPreferences.Editor sp = (MyService.context.getSharedPreferences(TAG, Context.MODE_PRIVATE)).edit();
                    sp.putString("textSOSMessage", ActivityMain.textSOSMessage);
                    sp.commit();
                }
            });
            builder1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder1.show();
            return;
        } else {
            // Unrecognised options show nothing.
            return;
        }

        // The OK handler branches on option again; for the password dialog it does nothing because
        // the radios and images already saved on tap.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (option == ActivityMain.OPTIONS.DIMENSIONASCRITTE.ID ) {
                    SharedPreferences.Editor sp = (context.getSharedPreferences(TAG, Context.MODE_PRIVATE)).edit();

                    EditText editValue1 = (EditText) viewCharSizes.findViewById(R.id.editValue1);
                    // If parsing fails, for example on an empty field, the previous size is kept
                    // and written back. All four values go into one editor and are committed
                    // together.
                    int value_char_date = ActivityMain.size_char_date;
                    try {
                        value_char_date = Integer.parseInt(editValue1.getText().toString());
                    } catch (Exception ex) {
                    }
                    sp.putInt("size_char_date", value_char_date);
                    ActivityMain.size_char_date = value_char_date;

                    //------------------------
                    EditText editValue2 = (EditText) viewCharSizes.findViewById(R.id.editValue2);
                    int value_char_time = ActivityMain.size_char_time;
                    try {
                        value_char_time = Integer.parseInt(editValue2.getText().toString());
                    } catch (Exception ex) {
                    }
                    sp.putInt("size_char_time", value_char_time);
                    ActivityMain.size_char_time = value_char_time;

                    //------------------------
                    EditText editValue3 = (EditText) viewCharSizes.findViewById(R.id.editValue3);
                    int value_char_nums = ActivityMain.size_char_nums;
                    try {
                        value_char_nums = Integer.parseInt(editValue3.getText().toString());
                    } catch (Exception ex) {
                    }
                    sp.putInt("size_char_nums", value_char_nums);
                    ActivityMain.size_char_nums = value_char_nums;

                    //------------------------
                    EditText editValue4 = (EditText) viewCharSizes.findViewById(R.id.editValue4);
                    int value_char_name = ActivityMain.size_char_name;
                    try {
                        value_char_name = Integer.parseInt(editValue4.getText().toString());
                    } catch (Exception ex) {
                    }
                    sp.putInt("size_char_name", value_char_name);
                    ActivityMain.size_char_name = value_char_name;

                    sp.commit();

                } else if (option == ActivityMain.OPTIONS.NUMSQUILLI.ID) {
                    Spinner spinnertext = (Spinner) viewSingleInputSpinner.findViewById(R.id.spinnerText);
                    // The selected position is the ring count itself because the entries run from
                    // 0 to 10 in order.
                    ActivityMain.numsquilli = spinnertext.getSelectedItemPosition();
                    Log.d(TAG, "OptionsActivity::optiondialog:numsquilli:" + ActivityMain.numsquilli);
                    SharedPreferences.Editor sp = (context.getSharedPreferences(TAG, Context.MODE_PRIVATE)).edit();
                    sp.putInt("numsquilli", ActivityMain.numsquilli);
                    sp.commit();
                    populateOptions();
                }
            }
        });

        // Cancel only closes the dialog; values already saved by the password controls stay saved.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * Maps the password digit at position n to its icon: the digits 1 to 4 each have a drawable,
     * and any other character gives 0.
     */
    private int getImageSequence(int n) {
        int imageseq=0;
        String val=ActivityMain.password.substring(n,n+1);
        if (val.equals("1")) imageseq=R.drawable.icon_batterybn;
        if (val.equals("2")) imageseq=R.drawable.icon_signal3;
        if (val.equals("3")) imageseq=R.drawable.silent_off;
        if (val.equals("4")) imageseq=R.drawable.datetime;
        return imageseq;
    }

    /**
     * Cycles the digit at position n through 1, 2, 3, 4 and back to 1, rewrites the password,
     * saves it and returns the new icon. For example, with 12341 and n = 1, head is 1, tail is 341
     * and the digit 2 becomes 3, giving 13341 and silent_off. A digit outside 1 to 4 leaves the
     * password unchanged and returns 0. Callers pass 0 to 3.
     */
    private int getNextImageSequence(int n) {
        int imageseq=0;
        String head = n > 0 ? ActivityMain.password.substring(0, n) : "";
        String tail=ActivityMain.password.substring(n+1, 5);
        String val=ActivityMain.password.substring(n, n+1);
        if (val.equals("1")) { ActivityMain.password=head+"2"+tail; imageseq=R.drawable.icon_signal3;}
        else if (val.equals("2")) { ActivityMain.password=head+"3"+tail; imageseq=R.drawable.silent_off;}
        else if (val.equals("3")) { ActivityMain.password=head+"4"+tail; imageseq=R.drawable.datetime;}
        else if (val.equals("4")) { ActivityMain.password=head+"1"+tail; imageseq=R.drawable.icon_batterybn;}
        // The password is saved even when no digit changed.
        SharedPreferences.Editor sp = (MyService.context.getSharedPreferences(TAG, Context.MODE_PRIVATE)).edit();
        sp.putString("password", ActivityMain.password);
        sp.commit();
        return imageseq;
    }

    //-------------------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        Log.d(TAG, "OptionsActivity::onDestroy()");
        MyService.setNotificationVolume(this, ActivityMain.volume, false);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "OptionsActivity::onPause("+ActivityMain.status+")");
        // Leaving for a screen that set a different status ends this instance; while status is
        // still SET_OPTIONS_PAGE, the instance is kept.
        if (ActivityMain.status != ActivityMain.Status.SET_OPTIONS_PAGE)
            finish();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "OptionsActivity::onResume()");
        // Rebuilding on every resume picks up changes made on other screens and re-syncs the
        // volume bar and the warning banner.
        populateOptions();
        super.onResume();
    }

    //-----------------------------------------------------------------
    public static String findLauncherPackageName(Context context) {
        // Returns the package of the activity that resolveActivity picks for the HOME intent.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        PackageManager pm = context.getPackageManager();
        ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
        return resolveInfo.activityInfo.packageName;
    }

    @Override
    public void onBackPressed() {
        // Back from a sub-stack returns to stack 0 and restores the page and scroll position saved
        // when the sub-stack was opened. Back from stack 0 returns to the main view.
        if(ActivityMain.nOptionStack>0) {
            ActivityMain.nOptionStack = 0;
            ActivityMain.optionPage = listOriginalPage;
            populateOptions();
            // The scroll is restored after populateOptions has refilled the list with the parent
            // stack's rows, so the saved index refers to those rows.
            list.setSelectionFromTop(listOriginalIndex, listOriginalTop);
        } else {
            ActivityMain.status = ActivityMain.Status.MAIN_PAGE;
            ActivityMain.optionPage = 0;
            ActivityMain.restoreMainPageView(context, Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // super.onBackPressed then finishes this activity.
            super.onBackPressed();
        }
    }

}
