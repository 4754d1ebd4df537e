/*
 * Runs the app's help screen in one of two modes, chosen by the shared MyService.initial_phase
 * flag: a first-run setup wizard while the flag is 0, and a plain help and navigation page once it
 * is above 0. The wizard is a chain of numbered pages kept in ActivityMain.current_page, and
 * WIZARDSECTIONS groups those numbers into named sections. refreshWizardPage draws whichever page
 * is current and, when moving forward or back, jumps over sections whose setting is already in
 * place. Buttons change the page number and then call refreshWizardPage, while mWizardTask polls
 * every two seconds and pushes the wizard past pages that hand the user to a system screen.
 * Reaching a page above 13 ends the wizard, sets initial_phase to 1, saves preferences and stops
 * the poller.
 */
package com.telbevio.bigcontacts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ActivityHelpScreen extends Activity {

    /**
     * Prefix shown before the package version name in the version label; the leading spaces are
     * part of the displayed text.
     */
    private static String versionHeader = "     Ver. ";
    /**
     * Filled from the package info in onCreate; it stays empty if that lookup throws, so the label
     * then shows only the prefix.
     */
    private static String versionName="";

    /**
     * Display size in pixels captured in onCreate; onTouchEvent uses screenheight to find the
     * bottom third of the rating panel.
     */
    public static int screenwidth, screenheight;

    /**
     * Set to this activity in onCreate and used by the listeners and the poller for system
     * services, dialogs, toasts and preferences.
     */
    Context context;
    /**
     * Used both as the log tag and as the name of the SharedPreferences file that the call test
     * and the app picker write to.
     */
    String TAG = "VEDOPOCO";

    /**
     * Holds the panels: onResume shows child 1 while the wizard runs and child 0 afterwards, and
     * the footer icons switch directly to children 1, 2 and 3.
     */
    private ViewFlipper viewFlipper;
    /**
     * Caption resource text whose parts are separated by the marker $$$; refreshWizardPage splits
     * on it, while help mode shows it with the markers removed.
     */
    String didascalia="";

    boolean bcheckcoords = false;

    /**
     * Wizard sections in display order, each with a title resource and an inclusive page range
     * start..end. The ranges do not overlap and cover pages 0 to 14 without gaps, with EXIT_WIZARD
     * alone at page 100 as the close value. Declaration order matters: the section menu lists
     * titles in this order, and getStartingPageFromPos maps a menu row back through the same
     * order.
     */
    public enum WIZARDSECTIONS {
        EXIT_WIZARD(R.string.checklist_skip,100,100),
        INTRO(R.string.app_name,0,2),
        PERMESSI_TELEFONO(R.string.help_permessi_title,3,4),
        CHECK_BATTERYOPT(R.string.help_DOZE_title,5,6),
        CALL_DIALOG(R.string.opt_callingdialog,7,7),
        NOTIFICATION_ACCESS(R.string.opt_warningcall_notification,8,9),
        CHECK_CALLWARN(R.string.opt_warningcall,10,10),
        CHECK_SMS(R.string.help_trysmsrec_title,11,11),
        LASTINFO(R.string.suggestions,12,14);

        public int start;
        public int end;
        public int titleID;

        /**
         * Stores the title string resource and the first and last page numbers of the section,
         * both inclusive.
         */
        WIZARDSECTIONS(int title,int s, int e) {
            this.titleID = title;
            this.start = s;
            this.end = e;
        }
        /**
         * Returns the constant names in declaration order, as a new list on each call.
         */
        public static List<String> getNames() {
            List<String> values = new ArrayList<String>();
            for (WIZARDSECTIONS value : WIZARDSECTIONS.values()) {
                values.add(value.name());
            }
            return values;
        }
        /**
         * Returns every section in declaration order; the wizard menu builds its rows from this
         * list, so row i is the i-th constant.
         */
        public static List<WIZARDSECTIONS> getSections() {
            List<WIZARDSECTIONS> values = new ArrayList<WIZARDSECTIONS>();
            for (WIZARDSECTIONS value : WIZARDSECTIONS.values()) {
                values.add(value);
            }
            return values;
        }

        /**
         * Maps a menu row index to the first page of the section at that position, counting in
         * declaration order. Row 0 is EXIT_WIZARD and gives 100, which the menu treats as a
         * request to close; row 3 is CHECK_BATTERYOPT and gives 5. An index outside 0..8 falls
         * through the loop and gives -1.
         */
        public static int getStartingPageFromPos(int pos) {
            int i = 0;
            for (WIZARDSECTIONS value : WIZARDSECTIONS.values()) {
                if (i++ == pos) {
                    return (value.start);
                }
            }
            return (-1);
        }
        /**
         * Finds the section whose inclusive range holds the given page, checking constants in
         * declaration order. For example, page 9 falls in NOTIFICATION_ACCESS (8..9), page 14 in
         * LASTINFO and page 100 in EXIT_WIZARD; a page outside every range, such as 15 or -1,
         * yields null.
         */
        public static WIZARDSECTIONS getSection(int page)
        {
            for (WIZARDSECTIONS value : WIZARDSECTIONS.values()) {
                if ((value.start<=page) && (value.end>=page)) {
                    return(value);
                }
            }
            return(null);
        }
        /**
         * Compares by constant name, which for enum constants gives the same answer as an identity
         * check; sect must not be null.
         */
        public boolean isSection(WIZARDSECTIONS sect)
        {   if (this.name().equals(sect.name())) {
                return (true);
            }
            return(false);
        }
    };

    /**
     * Request code passed with the phone and contacts permission request.
     */
    public static final int MY_PERMISSION_REQUEST_PHONE_CONTACTS=1234;

    /**
     * Handler bound to the main thread's looper, so mWizardTask and the refreshes it triggers run
     * on the UI thread; removeCallbacksAndMessages(null) on it cancels every pending tick.
     */
    private Handler mHandlerTask = new Handler();
    /**
     * Row picked in the section menu, read when OK is pressed.
     */
    int menu_choice = 0;
    /**
     * Row last tapped in the app list dialog on page 10, used as an index into the report entries.
     */
    int whichapp = 0;

    /**
     * Poller for the wizard. Each section checked here ends on a page that opens a system prompt
     * or settings screen: the permission request on 4, battery settings on 6 and notification
     * access settings on 9. When the current page is that last page, the task moves one page on
     * and refreshes with direction 1, so sections already satisfied are jumped over. Because
     * onPause does not remove it, it keeps ticking while the system screen is in front.
     */
    private Runnable mWizardTask = new Runnable() {
        @Override
        public void run() {
            try {
                Log.d(TAG, "ActivityHelpScreen::mWizardTask(page=" + ActivityMain.current_page + ")");
                PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);

                if ((pm != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                    pm.isIgnoringBatteryOptimizations(context.getPackageName());
                }
                // Pages outside every section give null, and nothing is advanced on that tick.
                WIZARDSECTIONS wizsect = WIZARDSECTIONS.getSection(ActivityMain.current_page);
                if (wizsect!=null) {
                    if (wizsect.isSection(WIZARDSECTIONS.PERMESSI_TELEFONO)) {
                        // Example: on page 6 the task sets page 7 and refreshes forward, landing
                        // on the call dialog test; on page 5 it does nothing, leaving the
                        // explanation on screen until Proceed is pressed.
                        if ((wizsect.end == ActivityMain.current_page)) {
                            ActivityMain.current_page++;
                            refreshWizardPage(1);
                        }
                    } else if (wizsect.isSection(WIZARDSECTIONS.CHECK_BATTERYOPT)) {
                        if (wizsect.end == ActivityMain.current_page) {
                            ActivityMain.current_page++;
                            refreshWizardPage(1);
                        }
                    } else if (wizsect.isSection(WIZARDSECTIONS.NOTIFICATION_ACCESS)) {
                        if (wizsect.end == ActivityMain.current_page) {
                            ActivityMain.current_page++;
                            refreshWizardPage(1);
                        }
                    }
                }
            } catch (Exception e1) {
                Log.d(TAG, "ActivityHelpScreen::mWizardTask:ERROR:" + e1.getMessage());
            }

            // Reschedules itself every 2000 ms while the wizard is active; once initial_phase is
            // non-zero it clears the whole handler queue, which ends the chain.
            if (MyService.initial_phase==0) {
                mHandlerTask.postDelayed(this, 2000);
            }else  {
                mHandlerTask.removeCallbacksAndMessages(null);
            }
        }
    };

    /**
     * Builds the screen once: it reads the display size and version, restores the wizard start
     * page, then wires every button. The listeners only change shared page or status fields and
     * hand drawing to refreshWizardPage or to another activity; which of the wizard or help
     * controls are visible is set again in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "ActivityHelpScreen::onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_flipper_main);
        viewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);

        context = this;

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Display.getWidth and getHeight give the size in pixels; the values are kept in the
        // static fields for onTouchEvent.
        screenwidth = display.getWidth();
        screenheight = display.getHeight();

        // The exception is swallowed, so a lookup failure only leaves the version label as the
        // bare prefix.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e1) {
        }

        TextView verText = (TextView) findViewById(R.id.textVer);
        verText.setText(versionHeader + versionName);

        final TextView T_didascalia;
        ImageView headerImage;
        LinearLayout lineartext;
        LinearLayout layoutPresentation;
        TextView titolo;
        Button buttonBack;
        ImageButton imageGoLeft,imageLeft;
        ImageButton imageRight,imageGoRight;
        ImageButton buttonbacktitle2,buttonbacktitle3,buttonbacktitle4;
        Button buttonRemoveApp;
        Button buttonProcedi;

        T_didascalia = (TextView) findViewById(R.id.didascalia);
        headerImage = (ImageView) findViewById(R.id.imageView2);
        lineartext = (LinearLayout) findViewById(R.id.lineartext);
        layoutPresentation = (LinearLayout) findViewById(R.id.layoutPresentation);
        titolo = (TextView) findViewById(R.id.titolo);
        didascalia = getResources().getString(R.string.didascalia);
        buttonRemoveApp = (Button) findViewById(R.id.buttonRemoveApp);
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonProcedi = (Button) findViewById(R.id.buttonProcedi);
        imageGoLeft = (ImageButton) findViewById(R.id.imageGoLeft);
        imageLeft = (ImageButton) findViewById(R.id.imageLeft);
        imageRight = (ImageButton) findViewById(R.id.imageRight);
        imageGoRight = (ImageButton) findViewById(R.id.imageGoRight);
        buttonbacktitle2 = (ImageButton) findViewById(R.id.buttonbacktitle2);
        buttonbacktitle3 = (ImageButton) findViewById(R.id.buttonbacktitle3);
        buttonbacktitle4 = (ImageButton) findViewById(R.id.buttonbacktitle4);

        // When the wizard starts fresh at page 0 but a section was picked earlier (initial_page
        // above 0), it resumes from that section's first page instead.
        if ((MyService.initial_phase==0) && (ActivityMain.current_page==0) && (MyService.initial_page>0)) {
            ActivityMain.current_page=MyService.initial_page;
        }

        // In wizard mode the current page is drawn now, with no skipping.
        if (MyService.initial_phase==0) {
            refreshWizardPage(0);
        } else {
            // Help mode shows all caption parts joined, with the $$$ markers removed, at a fixed
            // 14sp beside the rating image.
            T_didascalia.setText(didascalia.replace("$$$", ""));
            T_didascalia.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            headerImage.setImageResource(R.drawable.image_5stars);
        }

        final ImageView imageHeader1 = (ImageView) findViewById(R.id.imageHeader1);
        imageHeader1.setOnClickListener(new View.OnClickListener() { //GOTO MY VIDEO
            @Override
            public void onClick(View v) {
                // Opens the help-site redirect page for the named video; the name becomes part of
                // the page address.
                goToYouTubePage("videoINSTALLA2");
            }
        });

        final ImageView imageHeader2 = (ImageView) findViewById(R.id.imageHeader2);
        imageHeader2.setOnClickListener(new View.OnClickListener() { //GOTO MY VIDEO
            @Override
            public void onClick(View v) {
                goToYouTubePage("videoPRELUDE");
            }
        });

        final ImageView imageHeader3 = (ImageView) findViewById(R.id.imageHeader3);
        imageHeader3.setOnClickListener(new View.OnClickListener() { //GOTO MY VIDEO PLAYLIST
            @Override
            public void onClick(View v) {
                goToYouTubeSite();
            }
        });

        final ImageView imageHeader5 = (ImageView) findViewById(R.id.imageHeader5);
        imageHeader5.setOnClickListener(new View.OnClickListener() { //HELP CHOICE DIALOG
            @Override
            public void onClick(View v) {
                // Hands off to ActivityHelpTool, which builds its own dialog from this context.
                ActivityHelpTool.openHelpChoiceDialog(context);
            }
        });

        final ImageView imageFooter1 = (ImageView) findViewById(R.id.imageFooter1);
        imageFooter1.setOnClickListener(new View.OnClickListener() { //GOTO OPTIONS PAGE 1
            @Override
            public void onClick(View v) {
                // Sets the shared status and option page number before starting the options
                // screen. CLEAR_TOP with SINGLE_TOP brings an existing instance in the task
                // forward instead of stacking another, and overridePendingTransition(0, 0) removes
                // the switch animation.
                ActivityMain.status = ActivityMain.Status.SET_OPTIONS_PAGE;
                ActivityMain.optionPage=1;
                Intent intent = new Intent(context, ActivityOptions.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        final ImageView imageFooter2 = (ImageView) findViewById(R.id.imageFooter2);
        imageFooter2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the in and out animations makes the panel switch happen at once.
                viewFlipper.setInAnimation(null);
                viewFlipper.setOutAnimation(null);
                viewFlipper.setDisplayedChild(1);
            }
        });

        final ImageView imageFooter3 = (ImageView) findViewById(R.id.imageFooter3);
        imageFooter3.setOnClickListener(new View.OnClickListener() { //RATE
            @Override
            public void onClick(View v) {
                // Child 2 is the rating panel; onTouchEvent watches its bottom third.
                viewFlipper.setInAnimation(null);
                viewFlipper.setOutAnimation(null);
                viewFlipper.setDisplayedChild(2);
            }
        });

        final ImageView imageFooter4 = (ImageView) findViewById(R.id.imageFooter4);
        imageFooter4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFlipper.setInAnimation(null);
                viewFlipper.setOutAnimation(null);
                viewFlipper.setDisplayedChild(3);
            }
        });

// WIZARD HELP
        final ImageButton buttonhelpwizard = (ImageButton) findViewById(R.id.buttonhelpwizard);

        // The wizard menu button is only shown while the wizard is running.
        if (MyService.initial_phase==0) {
            buttonhelpwizard.setVisibility(View.VISIBLE);
        } else {
            buttonhelpwizard.setVisibility(View.GONE);
        }
        // Lists every section title, with EXIT_WIZARD first. OK on row 0 asks to close the wizard;
        // any other row jumps to that section's first page and records it in
        // MyService.initial_page, which also makes the later forward step from the section's last
        // page close the wizard. Cancel just redraws the current page, and setCancelable(false)
        // forces one of the two buttons.
        buttonhelpwizard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    List<WIZARDSECTIONS> sectionlist = WIZARDSECTIONS.getSections();
                    String[] arrwizardsections = new String[sectionlist.size()];

                    for (int i=0; i < sectionlist.size(); i++) {
                        WIZARDSECTIONS wizsect = sectionlist.get(i);
                        // Titles come from each section's titleID, so row i here matches position
                        // i in getStartingPageFromPos.
                        arrwizardsections[i]=getResources().getString(wizsect.titleID);
                    }

                    // The menu opens on its first entry, so the choice starts there too.
                    menu_choice = 0;
                    new AlertDialog.Builder(context)
                        .setSingleChoiceItems(arrwizardsections,0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                menu_choice = which;
                            }
                        })
                        .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // 100 is EXIT_WIZARD's start page, so only row 0 reaches the
                                    // close prompt.
                                    if (WIZARDSECTIONS.getStartingPageFromPos(menu_choice) == 100) {
                                        wizard_askclose();
                                    } else {
                                        // Example: row 2 (PERMESSI_TELEFONO) sets both fields to
                                        // 3, and direction 0 draws page 3 without skipping, even
                                        // if the permission is already granted.
                                        MyService.initial_page = WIZARDSECTIONS.getStartingPageFromPos(menu_choice);
                                        ActivityMain.current_page = MyService.initial_page;
                                        refreshWizardPage(0);
                                    }
                                }
                            })
                        .setNeutralButton(ActivityHelpScreen.this.getResources().getString(R.string.key_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    refreshWizardPage(0);
                                }
                            })
                        .setCancelable(false)
                        .setTitle(context.getResources().getString(R.string.set_help_item)).create().show();
                } catch (Exception e1) {
                    Log.d(TAG, "ActivityHelpScreen::onNotice(setlanguage):ERROR:" + e1.getMessage());
                }
            }
        });

        // Opens the system uninstall prompt; the shared status is set to the help page before
        // leaving, and a failure to start the prompt is only logged.
        buttonRemoveApp.setOnClickListener(new View.OnClickListener() {  //START UNINSTALL REQUEST
            @Override
            public void onClick(View v) {
                ActivityMain.status = ActivityMain.Status.SET_HELP_PAGE;
                try {
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    // The package URI names this app's own package, so the prompt offers to remove
                    // this app.
                    intent.setData(Uri.parse("package:com.telbevio.bigcontacts"));
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                } catch (Exception e) {
                    Log.d(TAG, "ActivityHelpScreen::onCreate:buttonremoveapp:" + e.getMessage());
                }
            }
        });

        // Forward step. In a normal run it just increments the page and lets refreshWizardPage(1)
        // skip ahead. After a section was picked from the menu, pressing it on or past that
        // section's last page sets page 100 instead, so the wizard ends rather than continuing
        // into the next section. Example: with CHECK_SMS picked (11..11), Proceed on page 11 gives
        // 100.
        buttonProcedi.setOnClickListener(new View.OnClickListener() {  //WIZARD PROCEED
            @Override
            public void onClick(View v) {
                // The current page must fall inside a section here, since wizsect.end is read
                // directly.
                WIZARDSECTIONS wizsect = WIZARDSECTIONS.getSection(ActivityMain.current_page);
                if ((MyService.initial_page > 0) && (ActivityMain.current_page>=wizsect.end)) { //EXCEPTIONAL CASE
                    ActivityMain.current_page = 100;
                } else {
                        ActivityMain.current_page++;
                    }
                refreshWizardPage(1);
            }
        });

        // Back step: it decrements the page, then refreshWizardPage(2) keeps walking back over
        // sections with nothing to do. The button is hidden on page 0 and while a section picked
        // from the menu is running.
        buttonBack.setOnClickListener(new View.OnClickListener() {  //WIZARD BACK
            @Override
            public void onClick(View v) {
                ActivityMain.status = ActivityMain.Status.SET_HELP_PAGE;
                ActivityMain.current_page--;
                refreshWizardPage(2);
            }
        });

        // Reopens this help screen with option page 0; with CLEAR_TOP and SINGLE_TOP an instance
        // already on top is reused rather than stacked again. This arrow and the three beside it
        // are only shown in help mode.
        imageGoLeft.setOnClickListener(new View.OnClickListener() {  //RELOAD HELP PAGE
            @Override
            public void onClick(View v) {
                ActivityMain.optionPage = 0;
                ActivityMain.status = ActivityMain.Status.SET_HELP_PAGE;
                Intent intent = new Intent(context, ActivityHelpScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        imageLeft.setOnClickListener(new View.OnClickListener() {  //GOTO MAIN PAGE
            @Override
            public void onClick(View v) {
                // Returns to the main page through ActivityMain's helper, with the same reuse
                // flags.
                ActivityMain.status = ActivityMain.Status.MAIN_PAGE;
                ActivityMain.optionPage = 0;
                ActivityMain.restoreMainPageView(context,Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        });

        imageRight.setOnClickListener(new View.OnClickListener() {  //GOTO OPTIONS PAGE 1
            @Override
            public void onClick(View v) {
                ActivityMain.status = ActivityMain.Status.SET_OPTIONS_PAGE;
                ActivityMain.optionPage = 1;
                Intent intent = new Intent(context, ActivityOptions.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        imageGoRight.setOnClickListener(new View.OnClickListener() {  //GOTO OPTIONS PAGE 6
            @Override
            public void onClick(View v) {
                // Same as the options arrow above, but it opens options page 6.
                ActivityMain.optionPage = 6;
                ActivityMain.status = ActivityMain.Status.SET_OPTIONS_PAGE;
                Intent intent = new Intent(context, ActivityOptions.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        // The three title back buttons all return the flipper to child 0 without animation.
        buttonbacktitle2.setOnClickListener(new View.OnClickListener() {  //GOTO MAIN FLIPPER
            @Override
            public void onClick(View v) {
                viewFlipper.setInAnimation(null);
                viewFlipper.setOutAnimation(null);
                viewFlipper.setDisplayedChild(0);
            }
        });

        buttonbacktitle3.setOnClickListener(new View.OnClickListener() {  //GOTO MAIN FLIPPER
            @Override
            public void onClick(View v) {
                viewFlipper.setInAnimation(null);
                viewFlipper.setOutAnimation(null);
                viewFlipper.setDisplayedChild(0);

            }
        });

        buttonbacktitle4.setOnClickListener(new View.OnClickListener() {  //GOTO MAIN FLIPPER
            @Override
            public void onClick(View v) {
                viewFlipper.setInAnimation(null);
                viewFlipper.setOutAnimation(null);
                viewFlipper.setDisplayedChild(0);
            }
        });

    }

    /**
     * Asks before ending the wizard. OK sets page 100, which refreshWizardPage(0) treats as past
     * the last page and so finishes the wizard; Cancel leaves the page as it was. The poller is
     * posted as soon as the dialog is shown, not after the answer, as long as the wizard is still
     * active.
     */
    public  void wizard_askclose()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(getResources().getString(R.string.wizard_askclose));
        alertDialogBuilder.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {

                    // Any page above 13 ends the wizard; 100 is the EXIT_WIZARD page.
                    ActivityMain.current_page=100;

                    refreshWizardPage(0);
                    arg0.dismiss();
                }
            });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

        alertDialogBuilder.create().show();

        if (MyService.initial_phase==0) {
            mHandlerTask.postDelayed(mWizardTask, 0);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "ActivityHelpScreen::onDestroy()");
        // Removes every pending poller tick and delayed message from this handler before the
        // activity is destroyed.
        mHandlerTask.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Only logs; the poller is left running while another screen is in front.
        Log.d(TAG, "ActivityHelpScreen::onPause(" + ActivityMain.status + ")");
        super.onPause();
    }

    /**
     * Sets control visibility for the current mode each time the activity comes to the front.
     * Wizard mode redraws the current page with direction 0, so a page that opens a system screen
     * (4, 6 or 9) opens it again if the poller has not already moved on. A poll tick is then
     * posted with no delay.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "ActivityHelpScreen::onResume()");

        Button buttonRemoveApp;
        Button buttonBack;
        Button buttonProcedi;
        ImageButton imageGoLeft,imageLeft;
        ImageButton imageRight,imageGoRight;

        buttonRemoveApp = (Button) findViewById(R.id.buttonRemoveApp);
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonProcedi = (Button) findViewById(R.id.buttonProcedi);
        imageGoLeft = (ImageButton) findViewById(R.id.imageGoLeft);
        imageLeft = (ImageButton) findViewById(R.id.imageLeft);
        imageRight = (ImageButton) findViewById(R.id.imageRight);
        imageGoRight = (ImageButton) findViewById(R.id.imageGoRight);
        final ImageButton buttonhelpwizard = (ImageButton) findViewById(R.id.buttonhelpwizard);

        // Help mode: the flipper goes back to child 0, the wizard controls are hidden and the four
        // navigation arrows are shown.
        if (MyService.initial_phase>0) {
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(null);
            viewFlipper.setDisplayedChild(0);
            buttonRemoveApp.setVisibility(View.GONE);
            buttonBack.setVisibility(View.GONE);
            buttonProcedi.setVisibility(View.GONE);
            imageGoLeft.setVisibility(View.VISIBLE);
            imageLeft.setVisibility(View.VISIBLE);
            imageRight.setVisibility(View.VISIBLE);
            imageGoRight.setVisibility(View.VISIBLE);
            buttonhelpwizard.setVisibility(View.GONE);
        } else {
            // Wizard mode: child 1 holds the wizard page, and the navigation arrows give way to
            // Proceed, uninstall and the section menu; Back visibility is left to
            // refreshWizardPage.
            viewFlipper.setDisplayedChild(1);
            buttonRemoveApp.setVisibility(View.VISIBLE);
            buttonProcedi.setVisibility(View.VISIBLE);
            imageGoLeft.setVisibility(View.GONE);
            imageLeft.setVisibility(View.GONE);
            imageRight.setVisibility(View.GONE);
            imageGoRight.setVisibility(View.GONE);
            buttonhelpwizard.setVisibility(View.VISIBLE);

            refreshWizardPage(0);
        }

        if (MyService.initial_phase==0) {
            // A tick is posted on every resume while the wizard runs.
            mHandlerTask.postDelayed(mWizardTask, 0);
        }

        super.onResume();
    }

    /**
     * Receives touches that no child view consumed. A finger lifted in the bottom third of the
     * rating panel opens the store page; for example, with screenheight 1920 the threshold is
     * 1920*2/3 = 1280 pixels. It always returns true, consuming every touch that reaches it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        event.getX();
        int y = (int) event.getY();

        if ((action == MotionEvent.ACTION_UP)
            && (viewFlipper.getDisplayedChild() == 2)
            && (y >= screenheight * 2 / 3)) { //GOTO MY GOOGLE PAGE
            goToMyApp(true);
        }
        return true;
    }

    /**
     * Opens this app's store listing, with google choosing between two store schemes and the
     * package name from getPackageName appended. If no app handles the store URI, it retries with
     * the matching web address; if that also has no handler, it shows a short toast.
     */
    public void goToMyApp(boolean google) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((google ? "market://details?id=" : "amzn://apps/android?p=") + getPackageName())));
            overridePendingTransition(0, 0);
        } catch (ActivityNotFoundException anfe) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((google ? "http://play.google.com/store/apps/details?id=" : "http://www.amazon.com/gp/mas/dl/android?p=") + getPackageName())));
                overridePendingTransition(0, 0);
            } catch (ActivityNotFoundException anfe1) {
                Toast.makeText(this, "Oops, Can't reach market !", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the help site in a browser and does nothing if no activity can handle the link.
     */
    public void goToMySite() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://helpsite.example/Big/")));
            overridePendingTransition(0, 0);
        } catch (ActivityNotFoundException anfe) {
        }
    }

    /**
     * Opens the video playlist page; a missing handler is ignored silently.
     */
    public void goToYouTubeSite() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/playlist?list=YOUR_PLAYLIST_ID")));
            overridePendingTransition(0, 0);
        } catch (ActivityNotFoundException anfe) {
        }
    }

    /**
     * Opens a help-site redirect page named after videoname plus ".html"; a missing handler shows
     * a toast.
     */
    public void goToYouTubePage(String videoname) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://helpsite.example/GOOGLEREDIRECTBIG8/"+videoname+".html")));
            overridePendingTransition(0, 0);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(context, "Oops, Can't reach Site !", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * direction 0 draws the current page as is, 1 moves forward over sections already satisfied,
     * and 2 moves back over them; the adjusted number is written back to ActivityMain.current_page
     * before drawing. Views are looked up again on each call, and colors, Back and the middle
     * buttons are reset to defaults before one page branch fills in the image, title and caption.
     * Some branches also act: page 4 requests permissions, 6 and 9 open system settings, 10 starts
     * the call-warning test, and any page above 13 ends the wizard.
     */
    public void refreshWizardPage(int direction) {
        Log.d(TAG, "ActivityHelpScreen::refreshWizardPage(page:"+ActivityMain.current_page+")");
        final TextView T_didascalia;
        ImageView headerImage;
        LinearLayout lineartext;
        LinearLayout layoutPresentation;
        TextView titolo;
        RelativeLayout layoutmidbuttons;
        ImageButton buttonspecial1;
        ImageButton buttonspecial2;
        ImageButton buttonspecial3;
        Button buttonRemoveApp;
        Button buttonBack;
        Button buttonProcedi;
        ImageButton imageGoLeft,imageLeft;
        ImageButton imageRight,imageGoRight;
        ImageButton buttonbacktitle2;

        T_didascalia = (TextView) findViewById(R.id.didascalia);
        headerImage = (ImageView) findViewById(R.id.imageView2);
        lineartext = (LinearLayout) findViewById(R.id.lineartext);
        layoutPresentation = (LinearLayout) findViewById(R.id.layoutPresentation);
        titolo = (TextView) findViewById(R.id.titolo);
        didascalia = getResources().getString(R.string.didascalia);
        layoutmidbuttons = (RelativeLayout) findViewById(R.id.layoutmidbuttons);
        buttonspecial1 = (ImageButton) findViewById(R.id.buttonspecial1);
        buttonspecial2 = (ImageButton) findViewById(R.id.buttonspecial2);
        buttonspecial3 = (ImageButton) findViewById(R.id.buttonspecial3);
        buttonRemoveApp = (Button) findViewById(R.id.buttonRemoveApp);
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonProcedi = (Button) findViewById(R.id.buttonProcedi);
        imageGoLeft = (ImageButton) findViewById(R.id.imageGoLeft);
        imageLeft = (ImageButton) findViewById(R.id.imageLeft);
        imageRight = (ImageButton) findViewById(R.id.imageRight);
        imageGoRight = (ImageButton) findViewById(R.id.imageGoRight);
        buttonbacktitle2 = (ImageButton) findViewById(R.id.buttonbacktitle2);
        // Splits the caption at each $$$; pages 0 and 1 use parts 0 and 1 and page 13 uses part 2,
        // so the resource needs at least two markers.
        String[] didascalie = didascalia.split(Pattern.quote("$$$"));

        T_didascalia.setTextColor(Color.WHITE);
        titolo.setTextColor(Color.WHITE);
        buttonbacktitle2.setVisibility(View.GONE);
        buttonBack.setVisibility(View.VISIBLE);
        // Back is hidden while a section picked from the menu is running, which keeps that run
        // inside its section.
        if ((MyService.initial_phase==0) && (MyService.initial_page>0)) {
            buttonBack.setVisibility(View.GONE);
        }

        // Stays false below API 23, where isIgnoringBatteryOptimizations does not exist.
        Boolean isbatteryoptignored = false;
        PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
        if ((pm != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            isbatteryoptignored = pm.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        Log.d(TAG, "ActivityHelpScreen::refreshWizardPage:isignoringbatteryoptimization:" + isbatteryoptignored);

        // Caption size in pixels comes from the display height, height*8/20/18 with integer
        // division: for example, 1920 gives 15360/20 = 768, then 768/18 = 42 px.
        T_didascalia.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getWindowManager().getDefaultDisplay().getHeight() * 8 / 20 / 18);
        // The middle block and the call-test buttons start hidden, and only page 7 shows them
        // again.
        layoutmidbuttons.setVisibility(View.GONE);buttonspecial1.setVisibility(View.GONE);buttonspecial2.setVisibility(View.GONE);buttonspecial3.setVisibility(View.GONE);

        // Forward skipping only happens in a normal run (initial_page 0). The checks run in
        // section order and each tests the page left by the one before, so skips cascade. Example
        // on API 28 with the phone permission granted, battery optimization already ignored and no
        // notification access: Proceed from 2 gives 3, the permission skip gives 5, the battery
        // skip gives 7, and page 7 is shown.
        if (direction==1) {  //Wizard Skip
            if (MyService.initial_page==0) {//NOT EXCEPTIONAL CASE
                // Stays on the page when the phone state permission is still missing on API 23+;
                // otherwise it jumps to 5 (end 4 + 1). Below API 23 permissions are granted at
                // install, so the section is always skipped there.
                if (WIZARDSECTIONS.getSection(ActivityMain.current_page).isSection(WIZARDSECTIONS.PERMESSI_TELEFONO)) {
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!ActivityMain.hasPermission(context, Manifest.permission.READ_PHONE_STATE))) {
                    } else {
                        ActivityMain.current_page = WIZARDSECTIONS.getSection(ActivityMain.current_page).end+1;
                    }
                }
                // Stays when battery optimization still applies on API 23+; otherwise it goes to
                // 7. Below API 23 the flag is false but the version test fails, so the section is
                // skipped.
                if (WIZARDSECTIONS.getSection(ActivityMain.current_page).isSection(WIZARDSECTIONS.CHECK_BATTERYOPT)) {
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!isbatteryoptignored)) {
                    } else {
                        ActivityMain.current_page = WIZARDSECTIONS.getSection(ActivityMain.current_page).end+1;
                    }
                }
                // Notification access is only asked for on API 28+; if it is already granted, or
                // the device is older, the page goes to 10.
                if (WIZARDSECTIONS.getSection(ActivityMain.current_page).isSection(WIZARDSECTIONS.NOTIFICATION_ACCESS)) {
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && (!ActivityMain.hasNotificationAccess(context))) {
                    } else {
                        ActivityMain.current_page = WIZARDSECTIONS.getSection(ActivityMain.current_page).end+1;
                    }
                }
                // The call-warning page is only kept on API 28+, and older devices go on to 11.
                // Trace below API 28: Proceed from 7 gives 8, the notification skip gives 10, and
                // the call-warning skip gives 11.
                if (WIZARDSECTIONS.getSection(ActivityMain.current_page).isSection(WIZARDSECTIONS.CHECK_CALLWARN)) {
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) {
                    } else {
                        ActivityMain.current_page = WIZARDSECTIONS.getSection(ActivityMain.current_page).end+1;
                    }
                }
            }
        } else if (direction==2) { //Wizard Back
            // Back skipping applies the forward rules in reverse order and lands on the page
            // before a skipped section (start - 1). Example: Back from 10 gives 9; on API 28+
            // without notification access it stays on 9 and reopens the settings, otherwise it
            // goes to 7.
            if (WIZARDSECTIONS.getSection(ActivityMain.current_page).isSection(WIZARDSECTIONS.NOTIFICATION_ACCESS)) {
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) {
                    ActivityMain.current_page=WIZARDSECTIONS.getSection(ActivityMain.current_page).start-1;
                }
            }
            if (WIZARDSECTIONS.getSection(ActivityMain.current_page).isSection(WIZARDSECTIONS.NOTIFICATION_ACCESS)) {
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P) || (ActivityMain.hasNotificationAccess(context))) {
                    ActivityMain.current_page=WIZARDSECTIONS.getSection(ActivityMain.current_page).start-1;
                }
            }
            if (WIZARDSECTIONS.getSection(ActivityMain.current_page).isSection(WIZARDSECTIONS.CHECK_BATTERYOPT)) {
                if (isbatteryoptignored) {
                    ActivityMain.current_page=WIZARDSECTIONS.getSection(ActivityMain.current_page).start-1;
                }
            }
            // Whatever the optimization state, stepping back into the battery section lands on
            // page 4, so its pages are only reached going forward. Trace: Back from 7 gives 6,
            // then 4, then 2 if the phone permission is granted or the device is below API 23.
            if (WIZARDSECTIONS.getSection(ActivityMain.current_page).isSection(WIZARDSECTIONS.CHECK_BATTERYOPT)) {
                ActivityMain.current_page=WIZARDSECTIONS.getSection(ActivityMain.current_page).start-1;
            }
            if (WIZARDSECTIONS.getSection(ActivityMain.current_page).isSection(WIZARDSECTIONS.PERMESSI_TELEFONO)) {
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ActivityMain.hasPermission(context, Manifest.permission.READ_PHONE_STATE))) {
                    ActivityMain.current_page=WIZARDSECTIONS.getSection(ActivityMain.current_page).start-1;
                }
            }
        }

        Log.d(TAG, "ActivityHelpScreen::refreshWizardPage:page:"+ActivityMain.current_page);

        // Page 0 is the first page, so Back is hidden there; caption parts 0 and 1 are shown
        // without their last two characters.
        if (ActivityMain.current_page==0) {
            layoutPresentation.setBackgroundColor(0xFF202080);T_didascalia.setBackgroundColor(0xFF202080);
            buttonBack.setVisibility(View.GONE);
            headerImage.setImageResource(R.drawable.image_intro1);
            titolo.setText(R.string.app_name);
            T_didascalia.setText(didascalie[0].substring(0, didascalie[0].length() - 2));
        }
        if (ActivityMain.current_page==1) {
            layoutPresentation.setBackgroundColor(0xFF202080);T_didascalia.setBackgroundColor(0xFF202080);
            headerImage.setImageResource(R.drawable.image_expert);
            titolo.setText(R.string.app_name);
            T_didascalia.setText(didascalie[1].substring(0, didascalie[1].length() - 2));
        } else if (ActivityMain.current_page==2) {
            layoutPresentation.setBackgroundColor(0xFF003800);T_didascalia.setBackgroundColor(0xFF003800);
            headerImage.setImageResource(R.drawable.image_wizard);
            titolo.setText(R.string.wizard_name);
            T_didascalia.setText(R.string.wizard_intro);
        } else if (ActivityMain.current_page==3) {
            layoutPresentation.setBackgroundColor(0xFF003800);T_didascalia.setBackgroundColor(0xFF003800);
            headerImage.setImageResource(R.drawable.image_20a_permessiphone);
            titolo.setText(R.string.help_permessi_title);
            T_didascalia.setText(R.string.checklist_permessi);
        } else if (ActivityMain.current_page==4) {
            layoutPresentation.setBackgroundColor(0xFF003800);
            T_didascalia.setBackgroundColor(0xFF003800);
            headerImage.setImageResource(R.drawable.image_20a_permessiphone);
            titolo.setText(R.string.help_permessi_title);
            T_didascalia.setText(R.string.checklist_permessi);
            // The system permission dialog appears over this page; the outcome is read later
            // through ActivityMain.hasPermission when the wizard moves on.
            requestPhoneContactsPermissions();
        } else if (ActivityMain.current_page==5) {
            layoutPresentation.setBackgroundColor(0xFF003800);T_didascalia.setBackgroundColor(0xFF003800);
            T_didascalia.setBackgroundColor(0xFF003800);
            headerImage.setImageResource(R.drawable.image_6a_doze);
            headerImage.setOnClickListener(null);
            String appname = getResources().getString(R.string.app_name);
            // replaceAll treats "xxx" as a regular expression, and since it holds no special
            // characters, every literal xxx becomes the app name.
            String didascaliasub=getResources().getString(R.string.wizard_doze).replaceAll("xxx", appname);
            titolo.setText(getResources().getString(R.string.help_DOZE_title).toUpperCase());
            T_didascalia.setText(didascaliasub);
        } else if (ActivityMain.current_page==6) {
            layoutPresentation.setBackgroundColor(0xFF003800);
            T_didascalia.setBackgroundColor(0xFF003800);
            // Page 6 sets no image or title and keeps those of the page drawn before; it opens the
            // battery optimization list and only logs if no screen handles it.
            headerImage.setOnClickListener(null);
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                context.startActivity(intent);
            } catch (Exception e2) {
                Log.d(TAG, "ActivityHelpScreen::onCreate(ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS):ERROR:" + e2.getMessage());
            }
        } else if (ActivityMain.current_page==7) {
            layoutPresentation.setBackgroundColor(0xFF003800);
            T_didascalia.setBackgroundColor(0xFF003800);
            layoutmidbuttons.setVisibility(View.VISIBLE);
            buttonspecial1.setVisibility(View.VISIBLE);
            buttonspecial2.setVisibility(View.VISIBLE);
            headerImage.setImageResource(R.drawable.phonecall);
            String didascaliasub=getResources().getString(R.string.wizard_testcallbuttons).replaceAll("RRR", "---").replaceAll("CCC", "---");
            titolo.setText(R.string.opt_callingdialog);
            T_didascalia.setText(didascaliasub);
            headerImage.setOnClickListener(null);
            // Both results start as untested (0); 1 means OK and -1 means KO, shown as OK, KO or
            // --- in place of RRR and CCC.
            ActivityMain.testedCallReply=0;
            ActivityMain.testedCallClose=0;
            // Answer test: it only runs while MyPhoneCallReceiver reports ringing, and otherwise
            // just bleeps. After asking ActivityMain to accept the call it waits one second and
            // reads the phone state again; off-hook counts as success and sets isCallingDialog,
            // while anything else marks KO, turns the page red and clears isCallingDialog.
            buttonspecial1.setOnClickListener(new View.OnClickListener() { //BUTTON ACCEPT
                @Override
                public void onClick(View view) {
                    try {
                        if (MyPhoneCallReceiver.phonestate.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                            ActivityMain.acceptCall(context);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String didascaliasub;
                                    if (MyPhoneCallReceiver.phonestate.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                                        ActivityMain.testedCallReply = 1;
                                        ActivityMain.isCallingDialog = true;
                                        // The caption resource is chosen by isCallingDialog, then
                                        // both placeholders are filled from the current results,
                                        // so a hang-up result from an earlier tap stays visible.
                                        didascaliasub=getResources().getString(ActivityMain.isCallingDialog==true?R.string.wizard_testcallbuttons:R.string.wizard_testcallbuttons_NO).replaceAll("RRR",ActivityMain.testedCallReply==1?"OK":(ActivityMain.testedCallReply==-1?"KO":"---"));
                                        didascaliasub=didascaliasub.replaceAll("CCC",ActivityMain.testedCallClose==1?"OK":(ActivityMain.testedCallClose==-1?"KO":"---"));
                                        T_didascalia.setText(didascaliasub);
                                    } else {
                                        ActivityMain.testedCallReply = -1;
                                        ActivityMain.isCallingDialog = false;
                                        layoutPresentation.setBackgroundColor(0xFF400000);
                                        T_didascalia.setBackgroundColor(0xFF400000);
                                        didascaliasub=getResources().getString(ActivityMain.isCallingDialog==true?R.string.wizard_testcallbuttons:R.string.wizard_testcallbuttons_NO).replaceAll("RRR",ActivityMain.testedCallReply==1?"OK":(ActivityMain.testedCallReply==-1?"KO":"---"));
                                        didascaliasub=didascaliasub.replaceAll("CCC",ActivityMain.testedCallClose==1?"OK":(ActivityMain.testedCallClose==-1?"KO":"---"));
                                        T_didascalia.setText(didascaliasub);
                                    }
                                    // Saved to the preferences file named by TAG with apply, so
                                    // the write happens in the background whichever way the test
                                    // went.
                                    SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                                    prefs.edit()
                                        .putBoolean("isCallingDialog", ActivityMain.isCallingDialog)
                                        .apply();
                                }
                            }, 1000);
                        } else {
                            ActivityMain.playBleep();
                        }
                    } catch (Exception e1) {
                        Log.d(TAG, "ActivityHelpScreen::acceptcall:ERROR:" + e1.getMessage());
                    }
                }
            });
            // Hang-up test: it only runs while the phone is off-hook. After ending the call it
            // waits one second; idle counts as success, and isCallingDialog becomes true only if
            // the answer test also passed, otherwise it keeps its value. A failure marks KO, turns
            // the page red and clears the flag.
            buttonspecial2.setOnClickListener(new View.OnClickListener() { //BUTTON CLOSE
                @Override
                public void onClick(View view) {
                    try {
                        if (MyPhoneCallReceiver.phonestate.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                            ActivityMain.endCall(context);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String didascaliasub;
                                    if (MyPhoneCallReceiver.phonestate.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                                        ActivityMain.testedCallClose=1;
                                        if (ActivityMain.testedCallReply==1) ActivityMain.isCallingDialog=true;
                                        didascaliasub=getResources().getString(ActivityMain.isCallingDialog==true?R.string.wizard_testcallbuttons:R.string.wizard_testcallbuttons_NO).replaceAll("CCC",ActivityMain.testedCallClose==1?"OK":(ActivityMain.testedCallClose==-1?"KO":"---"));
                                        didascaliasub=didascaliasub.replaceAll("RRR",ActivityMain.testedCallReply==1?"OK":(ActivityMain.testedCallReply==-1?"KO":"---"));
                                        T_didascalia.setText(didascaliasub);
                                    } else {
                                        ActivityMain.testedCallClose=-1;
                                        ActivityMain.isCallingDialog = false;
                                        layoutPresentation.setBackgroundColor(0xFF400000);
                                        T_didascalia.setBackgroundColor(0xFF400000);
                                        didascaliasub=getResources().getString(ActivityMain.isCallingDialog==true?R.string.wizard_testcallbuttons:R.string.wizard_testcallbuttons_NO).replaceAll("CCC",ActivityMain.testedCallClose==1?"OK":(ActivityMain.testedCallClose==-1?"KO":"---"));
                                        didascaliasub=didascaliasub.replaceAll("RRR",ActivityMain.testedCallReply==1?"OK":(ActivityMain.testedCallReply==-1?"KO":"---"));
                                        T_didascalia.setText(didascaliasub);
                                    }
                                    SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                                    prefs.edit()
                                        .putBoolean("isCallingDialog", ActivityMain.isCallingDialog)
                                        .apply();
                                }
                            }, 1000);
                        } else {
                            ActivityMain.playBleep();
                        }
                    } catch (Exception e1) {
                        Log.d(TAG, "ActivityHelpScreen::endcall:ERROR:" + e1.getMessage());
                    }
                }
            });
        } else if (ActivityMain.current_page==8) {
            layoutPresentation.setBackgroundColor(0xFF003800);
            T_didascalia.setBackgroundColor(0xFF003800);
            headerImage.setImageResource(R.drawable.image_29a_enableaccess);
            String didascaliasub = getResources().getString(R.string.no_call_warning_if_android9);
            titolo.setText(R.string.opt_warningcall_notification);
            T_didascalia.setText(didascaliasub);
            headerImage.setOnClickListener(null);
        } else if (ActivityMain.current_page == 9) {
            layoutPresentation.setBackgroundColor(0xFF003800);
             T_didascalia.setBackgroundColor(0xFF003800);
            headerImage.setOnClickListener(null);
            try {
                // Checks that some activity handles the notification listener settings action
                // before starting it. If none does, the page turns red with a warning image and
                // shows only the part of the help text after the first ### marker.
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
                if ((list != null) && (list.size() > 0)) {
                    context.startActivity(intent);
                } else {
                    ActivityMain.playBleep();
                    layoutPresentation.setBackgroundColor(0xFF400000);
                    T_didascalia.setBackgroundColor(0xFF400000);
                    headerImage.setImageResource(R.drawable.image_40a_nonotificationaccess);
                    String didascaliasub=getResources().getString(R.string.help_item_NOTIF_ACCESS_MISSING_text);
                    int ix=didascaliasub.indexOf("###");
                    didascaliasub=didascaliasub.substring(ix+3);
                    T_didascalia.setText(didascaliasub);
                }
            } catch (Exception e2) {
                Log.d(TAG, "ActivityHelpScreen::onCreate(ACTION_NOTIFICATION_LISTENER_SETTINGS):ERROR:" + e2.getMessage());
            }
        } else if (ActivityMain.current_page==10) {
            layoutPresentation.setBackgroundColor(0xFF003800);
            T_didascalia.setBackgroundColor(0xFF003800);
            headerImage.setImageResource(R.drawable.option_icon_warncall_baloon);
            titolo.setText(R.string.opt_warningcall);
            headerImage.setOnClickListener(null);
            // On API 28+ this page starts a test in MyService: the flag is raised and the report
            // string is cleared first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                MyService.bTestingPhoneCallWarning = true;
                MyService.reportTestingPhoneCallWarning = "";

                // Tapping the image lists the report's entries, separated by ";". An empty report
                // splits into a single empty string, which is caught here and answered with a
                // bleep.
                headerImage.setOnClickListener(new View.OnClickListener() { //LIST APPS
                    public void onClick(View view) {
                        String[] arrapps = MyService.reportTestingPhoneCallWarning.split(";");
                        if ((arrapps.length > 0) && (!arrapps[0].equals(""))) {
                            new AlertDialog.Builder(context)
                                .setSingleChoiceItems(arrapps,0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        whichapp = which;
                                    }
                                })
                                .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        // Each entry must contain a newline; the text before it is
                                        // taken as a package name and saved as notifyingAppname
                                        // only if an installed package has exactly that name.
                                        String packagename = arrapps[whichapp];
                                        packagename = packagename.substring(0, packagename.indexOf("\n"));
                                        List<PackageInfo> pmlist = context.getPackageManager().getInstalledPackages(0);
                                        for (int i = 0; i < pmlist.size(); i++) {
                                            if (pmlist.get(i).packageName.equals(packagename)) {
                                                ActivityMain.notifyingAppname = packagename;
                                                SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                                                prefs.edit()
                                                    .putString("notifyingAppname", ActivityMain.notifyingAppname)
                                                    .apply();
                                            }
                                        }
                                    }
                                })
                                .setNegativeButton(ActivityHelpScreen.this.getResources().getString(R.string.key_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .setCancelable(false)
                                .setTitle(ActivityHelpScreen.this.getResources().getString(R.string.help_avvisochiamata_title)).create().show();
                        } else {
                            ActivityMain.playBleep();
                        }
                    }
                    });
            }
            String didascaliasub;
            // The caption differs on API 28+, where the call-warning test above is active.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
                didascaliasub=getResources().getString(R.string.wizard_callwarning_ANDROID9);
            } else {
                didascaliasub=getResources().getString(R.string.wizard_callwarning);
            }
            T_didascalia.setText(didascaliasub);
        } else if (ActivityMain.current_page==11) {
            layoutPresentation.setBackgroundColor(0xFF003800);
             T_didascalia.setBackgroundColor(0xFF003800);
            headerImage.setOnClickListener(null);
            String didascaliasub;
            headerImage.setImageResource(R.drawable.smsmessageicon);
            titolo.setText(R.string.help_trysmsrec_title);
            didascaliasub=getResources().getString(R.string.wizard_SMS);
            T_didascalia.setText(didascaliasub);
        } else if (ActivityMain.current_page==12) {
            layoutPresentation.setBackgroundColor(0xFF003800);
            T_didascalia.setBackgroundColor(0xFF003800);
            headerImage.setOnClickListener(null);
            String didascaliasub;
            headerImage.setImageResource(R.drawable.page_contacts);
            titolo.setText(R.string.app_name);
            didascaliasub=getResources().getString(R.string.wizard_close);
            T_didascalia.setText(didascaliasub);
        } else if (ActivityMain.current_page==13) {
            layoutPresentation.setBackgroundColor(0xFF202080);T_didascalia.setBackgroundColor(0xFF202080);
            headerImage.setImageResource(R.drawable.image_5stars);
            titolo.setText(R.string.app_name);
            // Part 2 is used whole, unlike parts 0 and 1.
            T_didascalia.setText(didascalie[2].substring(0, didascalie[2].length() - 0));
        } else if (ActivityMain.current_page>13) {
            // Past page 13 (page 14, or the close value 100) ends the wizard. initial_phase is set
            // to 1, the view switches to the light help layout with the navigation arrows,
            // preferences are saved through ActivityMain, and the poller queue is cleared.
            viewFlipper.setDisplayedChild(0);
            MyService.initial_phase=1;
            layoutPresentation.setBackgroundColor(0xFFFFFFFF);
            T_didascalia.setBackgroundColor(0xFFF0F0F0);
            T_didascalia.setTextColor(Color.BLACK);
            titolo.setTextColor(Color.BLACK);
            buttonbacktitle2.setVisibility(View.VISIBLE);
            buttonbacktitle2.setImageResource(R.drawable.iconback);
            T_didascalia.setText(didascalia.replace("$$$", ""));
            T_didascalia.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            imageLeft.setVisibility(View.VISIBLE);
            imageRight.setVisibility(View.VISIBLE);
            imageGoLeft.setVisibility(View.VISIBLE);
            imageGoRight.setVisibility(View.VISIBLE);
            buttonBack.setVisibility(View.GONE);
            buttonProcedi.setVisibility(View.GONE);
            buttonRemoveApp.setVisibility(View.GONE);
            headerImage.setImageResource(R.drawable.icon);
            headerImage.setOnClickListener(null);
            ActivityMain.setPreferences(context);
            mHandlerTask.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Asks for phone state, calling, answering calls and contacts in one system dialog on API 23+,
     * tagged with MY_PERMISSION_REQUEST_PHONE_CONTACTS; below API 23 nothing is requested.
     */
    public void requestPhoneContactsPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            requestPermissions(new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.READ_CONTACTS}, MY_PERMISSION_REQUEST_PHONE_CONTACTS);
        }
    }

    /**
     * While the wizard runs, the back key does nothing, so the user leaves through Proceed, the
     * section menu or the close prompt; in help mode it behaves normally.
     */
    @Override
    public void onBackPressed () {
        if (MyService.initial_phase>0) {
            super.onBackPressed();
        }
     }
}
