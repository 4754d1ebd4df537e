/*
 * Shows a full-screen help card and runs the action commands bound to its buttons and figure. The
 * card is built from intent extras: a central text, an optional figure, an optional pointing hand
 * placed by screen-fraction ratios, and up to three buttons, each paired with a command string.
 * openHelpChoiceDialog stores the user's pick in help_item_index. checkHelpDialogue maps the
 * resource id at that index to a fixed set of texts, buttons, commands, retry limit and figure,
 * and hands them to openHelpScreen. openHelpScreen throttles repeats through prev_help_item_index
 * and nHelpRetries, refuses while an instance is showing, and otherwise starts this activity.
 * onCreate reads the extras, wires the listeners and calls setHelp to lay out the views; clicks go
 * through execute_command, which reads ">" codes and "@" links and usually closes the card.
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
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

public class ActivityHelpTool extends Activity {

    /**
     * Request code passed by requestPhoneContactsPermissions and matched in
     * onRequestPermissionsResult; a result carrying any other code is ignored there.
     */
    public static final int MY_PERMISSION_REQUEST_PHONE_CONTACTS = 1234;

    public static int help_progress_item_index = 0;
    /**
     * Updated only after openHelpScreen actually starts the activity. openHelpChoiceDialog resets
     * it to 0, and checkHelpDialogue never opens index 0, so an item picked from the list never
     * counts as a repeat.
     */
    public static int prev_help_item_index = 0;                 // index of the previously opened help screen, used to avoid repeating it
    /**
     * Counts consecutive requests for the same index as prev_help_item_index, and is reset to 0 on
     * each launch. With maxretry 12, the 1st to 12th repeated requests are refused, and the 13th
     * passes if no screen is showing.
     */
    public static int nHelpRetries = 0;                         // current help attempts number

    /**
     * Resource ids in the order of the choice list. Both help_item_index and the helpid extra hold
     * a position in this array, and checkHelpDialogue branches on the id found at that position.
     * The array holds 16 entries, so valid positions run from 0 to 15, and position 0 is never
     * opened.
     */
    public static int[] items = {   // help options
            R.string.set_help_item_none,                    // index 0
            R.string.help_item_header,                      // index 1
            R.string.help_item_YOUTUBE,                     // index 2
            R.string.help_item_INTRO,                       // index 3
            R.string.help_trysmsrec_title,                  // index 4
            R.string.help_avvisochiamata_title,             // index 5
            R.string.help_permessi_title,                   // index 6
            R.string.help_DOZE_title,                       // index 7
            R.string.help_insertcontacts_settings_title,    // index 8
            R.string.help_trymissedcalls_title,             // index 9
            R.string.help_vivavoce_title,                   // index 10
            R.string.help_managecall_title,                 // index 11
            R.string.help_trycall_title,                    // index 12
            R.string.help_checkcall_title,                  // index 13
            R.string.help_ANDROID9_callwarning,             // index 14
            R.string.help_finalize_title                    // last index
    };
    /**
     * Labels passed to setSingleChoiceItems. The position the user taps is used directly as an
     * index into items, so the two arrays must stay in the same order.
     */
    public static String[] items_name;
    /**
     * Written by the choice list's click listener and read by checkHelpDialogue. A value at or
     * past items.length is shown as position 0 in the list and is ignored by checkHelpDialogue.
     */
    public static int help_item_index = 0;                                      // help current option index

    /**
     * Builder for the choice dialog; it is dropped again when OK is pressed.
     */
    public static AlertDialog.Builder adbc = null;
    public static AlertDialog.Builder adb = null;
    public static String message = "";

    /**
     * Serves both as the log tag and as the SharedPreferences file name used for nomorewarnings
     * and isCallingDialog.
     */
    private static String TAG = "VEDOPOCO";

    /**
     * Help position from the extras. Values above 10000 switch the top image to a danger icon.
     */
    private int helpid = 0;
    private String arrow_text = "";                                             // text shown beside the arrow image
    private String but0_name = "";
    private String but1_name = "";
    private String but2_name = "";
    private String but0_cmd = "";
    private String but1_cmd = "";
    private String but2_cmd = "";
    /**
     * Fraction of the screen width used for the hand's left margin, and also for choosing which
     * hand image points left or right. For example, 0.25 on a 480-pixel width gives 120 pixels.
     */
    private double dxarrow = 0.0;                                               // x location ratio for arrow
    /**
     * Fraction of the screen height used for the hand's top margin, and also for choosing which
     * hand image points up or down.
     */
    private double dyarrow = 0.0;                                               // y location ratio for arrow
    private String arrowtext = "";
    private String helptext = "";                                               // central help text
    private int helpimage = 0;                                                  // drawable id of the help figure
    /**
     * Command run when the figure is tapped. When it is non-empty, a press-figure hint is also
     * appended to the central text.
     */
    private String cmdfig = "";

    /**
     * Placeholder sizes in pixels that onCreate replaces with the real display size before setHelp
     * scales anything.
     */
    private double screenwidth = 480;
    private double screenheight = 800;

    /**
     * Last instance created. The button listeners use it to run commands and to open the
     * preferences file.
     */
    static Context localcontext;
    /**
     * True from onCreate until onDestroy; while it is set, openHelpScreen refuses to start another
     * help screen.
     */
    static boolean showing = false;

    /** Called when the activity is first created */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "ActivityHelpTool::onCreate()");
        super.onCreate(savedInstanceState);
        // Set before any layout work so that a launch request arriving during creation is already
        // refused.
        showing = true;

        //To remove the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //To remove the Status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Load the Layout which we created earlier
        setContentView(R.layout.activity_helptool);

        localcontext = this;

        //Determine loaded layout width and height
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Raw pixel size of the default display; it later drives the scroll height, the arrow
        // margins and the figure height.
        screenwidth = display.getWidth();
        screenheight = display.getHeight();
        ScrollView sv = (ScrollView) findViewById(R.id.scrollhelp);
        ViewGroup.LayoutParams svlp = sv.getLayoutParams();
        // The scroll area gets 60% of the screen height, for example 480 pixels of 800.
        svlp.height = (int) (0.6 * screenheight);
        sv.setLayoutParams(svlp);

        final CheckBox nmw = (CheckBox) findViewById(R.id.checknowarnings);
        // The box starts from the shared flag. Each click flips the flag and then copies it back
        // into the box, so the box and the flag stay equal. commit writes the value to storage
        // synchronously.
        nmw.setChecked(ActivityMain.nomorewarnings);
        nmw.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityMain.nomorewarnings = !ActivityMain.nomorewarnings;
                nmw.setChecked(ActivityMain.nomorewarnings);
                // The file is named after TAG, the same file execute_command writes
                // isCallingDialog to.
                SharedPreferences storage = localcontext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = storage.edit();
                editor.putBoolean("nomorewarnings", ActivityMain.nomorewarnings);
                editor.commit();
            }});

        Button button0 = (Button) findViewById(R.id.buttonQuit);
        button0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every button runs its command and then closes the help screen, even when the
                // command is empty. After >ASKPERM it closes when the permission result arrives.
                execute_command(localcontext, but0_cmd);
                if (!but0_cmd.equals(">ASKPERM")) finish();
            }});

        Button button1 = (Button) findViewById(R.id.but1);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Buttons 1 and 2 always close the card after their command, with no exception for
                // any command.
                execute_command(localcontext, but1_cmd);
                finish();
            }});

        Button button2 = (Button) findViewById(R.id.but2);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                execute_command(localcontext, but2_cmd);
                finish();
            }});

        // Copies every extra into a field, which is why setHelp must run after this block. The int
        // and double extras fall back to 0 when missing.
        helpid = getIntent().getIntExtra("helpid", 0);
        arrow_text = getIntent().getStringExtra("arrow_text");
        but0_name = getIntent().getStringExtra("but0_name");
        but1_name = getIntent().getStringExtra("but1_name");
        but2_name = getIntent().getStringExtra("but2_name");
        but0_cmd = getIntent().getStringExtra("but0_cmd");
        but1_cmd = getIntent().getStringExtra("but1_cmd");
        but2_cmd = getIntent().getStringExtra("but2_cmd");
        dxarrow = getIntent().getDoubleExtra("dxarrow", 0.0);
        dyarrow = getIntent().getDoubleExtra("dyarrow", 0.0);
        arrowtext = getIntent().getStringExtra("arrowtext");
        helptext = getIntent().getStringExtra("helptext");
        helpimage = getIntent().getIntExtra("helpimage", 0);
        cmdfig = getIntent().getStringExtra("cmdfig");

        // checkHelpDialogue only passes positions below 16, so its screens keep the layout's
        // default top image.
        if (helpid > 10000) {
            ImageView iv = (ImageView) findViewById(R.id.imageTC);
            iv.setImageResource(R.drawable.ic_danger);
        }

        ImageView helpfiguraclick = (ImageView) findViewById(R.id.imageFIG);
        // The listener is attached only when a figure command exists; otherwise taps on the figure
        // do nothing.
        if (!cmdfig.equals("")) {
            helpfiguraclick.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    execute_command(localcontext, cmdfig);
                    finish();
                }
            });
        }

        // Must run last, because it reads every field filled above.
        setHelp();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "ActivityHelpTool::onDestroy()");
        // Clearing the flag lets openHelpScreen start a help screen again.
        showing = false;
        super.onDestroy();
    }

    /**************************************************************************************************************/
    private void setHelp() {
        Log.d(TAG, "ActivityHelpTool::setHelp(" + helpid + ")");

        Button button0 = (Button) findViewById(R.id.buttonQuit);
        button0.setText(but0_name);

        Button button1 = (Button) findViewById(R.id.but1);
        if (but1_name.equals("")) {
            button1.setVisibility(View.GONE);
        } else {
            button1.setVisibility(View.VISIBLE);
            button1.setText(but1_name);
        }

        Button button2 = (Button) findViewById(R.id.but2);
        if (but2_name.equals("")) {
            button2.setVisibility(View.GONE);
        } else {
            button2.setVisibility(View.VISIBLE);
            button2.setText(but2_name);
        }
        // Any command containing "@", not only one starting with it, gets the video button shape;
        // for example, "@YPvideoCALLS" gets it and ">R" does not.
        if (but1_cmd.contains("@")) {
            button1.setBackgroundResource(R.drawable.shapevideobutton);
        } else {
            button1.setBackgroundResource(R.drawable.shapebutton);
        }
        if (but2_cmd.contains("@")) {
            button2.setBackgroundResource(R.drawable.shapevideobutton);
        } else {
            button2.setBackgroundResource(R.drawable.shapebutton);
        }

        if (arrow_text.equals("") ) {
            ImageView iv = (ImageView) findViewById(R.id.imageArrow);
            TextView tv = (TextView) findViewById(R.id.textArrow);
            iv.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        } else {
            ImageView iv = (ImageView) findViewById(R.id.imageArrow);
            TextView tv = (TextView) findViewById(R.id.textArrow);
            // Picks the hand by quadrant, with the split at 0.5. If dyarrow is exactly 0.5, no
            // branch matches and the view keeps the image it already had.
            if (dxarrow < 0.5 && dyarrow < 0.5) {
                iv.setImageResource(R.drawable.imagehandupl);
            } else if (dxarrow >= 0.5 && dyarrow < 0.5) {
                iv.setImageResource(R.drawable.imagehandupr);
            } else if (dxarrow < 0.5 && dyarrow > 0.5) {
                iv.setImageResource(R.drawable.imagehanddnl);
            } else if (dxarrow >= 0.5 && dyarrow > 0.5) {
                iv.setImageResource(R.drawable.imagehanddnr);
            }
            iv.setVisibility(View.VISIBLE);
            tv.setVisibility(View.VISIBLE);
            // This cast relies on the parent layout giving the arrow margin-type layout params.
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) iv.getLayoutParams();
            // Margins come from the ratios times the screen size, truncated to int. For example,
            // dx 0.25 and dy 0.75 on a 480x800 screen give margins of 120 and 600, shown with the
            // down-left hand.
            marginParams.setMargins((int) (dxarrow * screenwidth), (int) (dyarrow * screenheight), 0, 0);
            iv.setLayoutParams(marginParams);
            tv.setText(arrow_text);
        }

        if (helptext.equals("")) {
            TextView tv = (TextView) findViewById(R.id.textCentral);
            tv.setVisibility(View.GONE);
        } else {
            TextView tv = (TextView) findViewById(R.id.textCentral);
            tv.setVisibility(View.VISIBLE);
            String pressFigureHint = "";
            // The hint is added only when a tap on the figure will do something.
            if (!cmdfig.equals(""))
                pressFigureHint = "\n\n" + getResources().getString(R.string.press_figure);
            tv.setText(helptext + pressFigureHint);
        }

        ImageView helpfigura = (ImageView) findViewById(R.id.imageFIG);
        ViewGroup.LayoutParams lp = helpfigura.getLayoutParams();
        helpfigura.setImageResource(helpimage);
        // A positive id sizes the figure to 80% of the screen height, for example 640 of 800. An
        // id of 0 sets height 0, so the figure takes no space.
        if (helpimage > 0) {
            lp.height = (int) (0.8 * screenheight);
            helpfigura.setLayoutParams(lp);
        } else {
            lp.height = 0;
            helpfigura.setLayoutParams(lp);
        }
    }

    /**
     * Takes no index argument and reads the static help_item_index instead. Indices of 0 or below,
     * or of items.length or above, return at once. An id that matches no branch does nothing, and
     * any exception is logged and swallowed, so callers never see a failure. Every branch builds
     * its text as the uppercased title, a blank line, then the body.
     */
    public static void checkHelpDialogue(Context context) {
        Log.d(TAG, "ActivityHelpTool::checkHelpDialogue(Idx:" + ActivityHelpTool.help_item_index + ", R:" + nHelpRetries + ")");
        try {
            int chosen_item_index = ActivityHelpTool.help_item_index;
            if (chosen_item_index <= 0 || chosen_item_index >= items.length) return;                        //ignore out-of-range index
            if (ActivityHelpTool.items[chosen_item_index] == R.string.help_item_header) {

                // Because ++nHelpRetries can never exceed Integer.MAX_VALUE, any repeated request
                // for this item is always refused. It opens only when another item was shown last
                // or the choice dialog has reset the previous index.
                int maxretry = Integer.MAX_VALUE;

                // Arguments in order: text, then arrow x, arrow y and arrow text, then button 0
                // name and command, button 1 name and command, button 2 name and command, then the
                // retry limit, figure id and figure command. The empty arrow text hides the hand.
                openHelpScreen(context, chosen_item_index, context.getResources().getString(R.string.help_item_header).toUpperCase()
                                + "\n\n" + context.getResources().getString(R.string.help_item_header_text),
                        0, 0, "",
                        "OK", "",
                        context.getResources().getString(R.string.suggestions), "@YPvideoPRELUDE",
                        "YOUTUBE", "@YOUTUBE",
                        maxretry, 0, "");

            } else if (ActivityHelpTool.items[chosen_item_index] == R.string.help_item_YOUTUBE) {

                int maxretry = Integer.MAX_VALUE;                                                           //no maximum

                openHelpScreen(context, chosen_item_index, context.getResources().getString(R.string.help_item_YOUTUBE).toUpperCase()
                                + "\n\n" + context.getResources().getString(R.string.help_item_YOUTUBE_text),
                        0, 0, "",
                        "OK", "",
                        context.getResources().getString(R.string.suggestions), "@YPvideoPRELUDE",
                        "YOUTUBE", "@YOUTUBE",
                        maxretry, 0, "");

            } else if (ActivityHelpTool.items[chosen_item_index] == R.string.help_item_INTRO) {

                int maxretry = Integer.MAX_VALUE;                                                           //no maximum

                openHelpScreen(context, chosen_item_index, context.getResources().getString(R.string.help_item_INTRO).toUpperCase()
                                + "\n\n" + context.getResources().getString(R.string.help_item_INTRO_text),
                        0, 0, "",
                        "OK", "",
                        context.getResources().getString(R.string.suggestions), "@YPvideoPRELUDE",
                        "YOUTUBE", "@YOUTUBE",
                        maxretry, 0, "");

            } else if (ActivityHelpTool.items[chosen_item_index] == R.string.help_askforsmsapp_title) {

                int maxretry = Integer.MAX_VALUE;

                // No second-button label is given here, so setHelp hides that button.
                openHelpScreen(context, chosen_item_index, context.getResources().getString(R.string.help_askforsmsapp_title).toUpperCase()
                                + "\n\n" + context.getResources().getString(R.string.help_askforsmsapp),
                        0, 0, "",
                        "OK", "",
                        "", "",
                        "YOUTUBE", "@YOUTUBE",
                        maxretry, R.drawable.image_12_bigsms, ">LOADSMS");

            } else if (ActivityHelpTool.items[chosen_item_index] == R.string.help_compilecontacts_title) {

                // A limit of 12 lets this screen come back on the 13th consecutive request for it.
                int maxretry = 12;

                openHelpScreen(context, chosen_item_index, context.getResources().getString(R.string.help_compilecontacts_title).toUpperCase()
                                + "\n\n" + context.getResources().getString(R.string.help_compilecontacts),
                        0, 0, "",
                        "OK", "",
                        "PAGE 3", ">R",
                        "VIDEO CONTACTS", "@YPvideoOPZIONI3",
                        maxretry, R.drawable.image_3_rubrica1, ">R");

            } else if (ActivityHelpTool.items[chosen_item_index] == R.string.help_trymissedcalls_title) {
                int maxretry = 12;

                openHelpScreen(context, chosen_item_index, context.getResources().getString(R.string.help_trymissedcalls_title).toUpperCase()
                                + "\n\n" + context.getResources().getString(R.string.help_trymissedcalls),
                        0, 0, "",
                        "OK", "",
                        "VIDEO CALLS", "@YPvideoCALLS",
                        "VIDEO OPTS", "@YPvideoOPZIONI2",
                        maxretry, R.drawable.image_5_lostcalls, "");

            } else if (ActivityHelpTool.items[chosen_item_index] == R.string.help_trysmsrec_title) {

                int maxretry = Integer.MAX_VALUE;

                openHelpScreen(context, chosen_item_index, context.getResources().getString(R.string.help_trysmsrec_title).toUpperCase()
                                + "\n\n" + context.getResources().getString(R.string.help_trysmsrec),
                        0, 0, "",
                        "OK", "",
                        "BIG SMS", ">LOADSMS",
                        "VIDEO SMS", "@YPvideoSMS",
                        maxretry, R.drawable.image_12_bigsms, ">LOADSMS");

            } else if (ActivityHelpTool.items[chosen_item_index] == R.string.help_avvisochiamata_title) {
                int maxretry = 12;

                openHelpScreen(context, chosen_item_index, context.getResources().getString(R.string.help_avvisochiamata_title).toUpperCase()
                                + "\n\n" + context.getResources().getString(R.string.help_avvisochiamata_text),
                        0, 0, "",
                        "OK", "",
                        "NOTIF", ">NOTIF",
                        "VIDEO A1", "@YPvideoA1",
                        maxretry, R.drawable.image_10_access, ">NOTIF");

            } else if (ActivityHelpTool.items[chosen_item_index] == R.string.help_compilecontacts_settings_title) {

                // The retry limit is passed as the literal 12, with the same effect as a maxretry
                // variable of 12.
                openHelpScreen(context, chosen_item_index, context.getResources().getString(R.string.help_compilecontacts_settings_title).toUpperCase()
                                + "\n\n" + context.getResources().getString(R.string.help_compilecontacts_settings),
                        0, 0, "",
                        "OK", "",
                        "PAGE 3",
                        ">R",
                        "VIDEO CONTACTS", "@YPvideoOPZIONI3",
                        12, R.drawable.image_3_rubrica1, ">R");

            } else if (ActivityHelpTool.items[chosen_item_index] == R.string.help_insertcontacts_settings_title) {

                openHelpScreen(context, chosen_item_index, context.getResources().getString(R.string.help_insertcontacts_settings_title).toUpperCase()
                                + "\n\n" + context.getResources().getString(R.string.help_insertcontacts_settings),
                        0, 0, "",
                        "OK", "",
                        "PAGE 3", ">R",
                        "VIDEO CONTACTS", "@YPvideoOPZIONI3",
                        12, R.drawable.image_4_rubrica2, ">R");

            } else if (ActivityHelpTool.items[chosen_item_index] == R.string.help_trysmsout_title) {

                int maxretry = Integer.MAX_VALUE;

                openHelpScreen(context, chosen_item_index, context.getResources().getString(R.string.help_trysmsout_title).toUpperCase()
                                + "\n\n" + context.getResources().getString(R.string.help_trysmsout),
                        0, 0, "",
                        "OK", "",
                        "", "",
                        "YOUTUBE", "@YOUTUBE",
                        maxretry, 0, "");

            } else if (ActivityHelpTool.items[chosen_item_index] == R.string.help_finalize_title) {

                int maxretry = Integer.MAX_VALUE;

                openHelpScreen(context, chosen_item_index, context.getResources().getString(R.string.help_finalize_title).toUpperCase()
                                + "\n\n" + context.getResources().getString(R.string.help_finalize),
                        0, 0, "",
                        "OK", "",
                        "", "",
                        "VIDEO FINALS", "@YPvideoOPZIONI6",
                        maxretry, R.drawable.image_7_finalize, ">OFIN");

            } else if (ActivityHelpTool.items[chosen_item_index] == R.string.help_vivavoce_title) {

                int maxretry = Integer.MAX_VALUE;

                openHelpScreen(context, chosen_item_index, context.getResources().getString(R.string.help_vivavoce_title).toUpperCase()
                                + "\n\n" + context.getResources().getString(R.string.help_vivavoce),
                        0, 0, "",
                        "OK", "",
                        "VIDEO CALLS", "@YPvideoCALLS",
                        "VIDEO OPTS", "@YPvideoOPZIONI2",
                        maxretry, R.drawable.image_8_vivavoce, ">OVV");

            } else if (ActivityHelpTool.items[chosen_item_index] == R.string.help_managecall_title) {

                int maxretry = Integer.MAX_VALUE;

                openHelpScreen(context, chosen_item_index, context.getResources().getString(R.string.help_managecall_title).toUpperCase()
                                + "\n\n" + context.getResources().getString(R.string.help_managecall),
                        0, 0, "",
                        "OK", "",
                        "VIDEO CALLS", "@YPvideoCALLS",
                        "VIDEO OPTS", "@YPvideoOPZIONI2",
                        maxretry, R.drawable.image_6_replytocall, "");

            } else if (ActivityHelpTool.items[chosen_item_index] == R.string.help_trycall_title) {

                int maxretry = 12;

                // OK runs ">CD", which checks the overlay permission and persists isCallingDialog
                // as true before the card closes.
                openHelpScreen(context, chosen_item_index, context.getResources().getString(R.string.help_trycall_title).toUpperCase()
                                + "\n\n" + context.getResources().getString(R.string.help_trycalldialog),
                        0, 0, "",
                        "OK", ">CD",
                        "VIDEO CALLS", "@YPvideoCALLS",
                        "VIDEO OPTS", "@YPvideoOPZIONI2",
                        maxretry, R.drawable.image_6_replytocall, "");

            } else if (ActivityHelpTool.items[chosen_item_index] == R.string.help_checkcall_title) {
                int maxretry = 12;

                // Yes and No run ">CDY" and ">CDN" to store the user's answer in isCallingDialog.
                // The spaces around the No label widen that button.
                openHelpScreen(context, chosen_item_index, context.getResources().getString(R.string.help_checkcall_title).toUpperCase()
                                + "\n\n" + context.getResources().getString(R.string.help_howwascalldialog),
                        0, 0, "",
                        context.getResources().getString(R.string.yes), ">CDY",
                        "        " + context.getResources().getString(R.string.no) + "        ", ">CDN",
                        "VIDEO INST", "@YPvideoINSTALLA",
                        maxretry, R.drawable.image_6_replytocall, "");

            } else if (ActivityHelpTool.items[chosen_item_index] == R.string.help_permessi_title) {

                int maxretry = Integer.MAX_VALUE;

                // OK runs ">ASKPERM", which leaves the card open until the permission callback
                // finishes it. The second button opens this app's details page in the system
                // settings.
                openHelpScreen(context, chosen_item_index, context.getResources().getString(R.string.help_permessi_title).toUpperCase()
                                + "\n\n" + context.getResources().getString(R.string.help_permessi_text),
                        0, 0, "",
                        "OK", ">ASKPERM",
                        context.getResources().getString(R.string.help_permessi_title).toUpperCase(),
                        ">PERM",
                        context.getResources().getString(R.string.suggestions) + " @10",
                        "@YPvideoPRELUDE",
                        maxretry, R.drawable.image_2_permessi, "");

            } else if (ActivityHelpTool.items[chosen_item_index] == R.string.help_DOZE_title) {

                int maxretry = Integer.MAX_VALUE;

                //disable battery doze optimization
                openHelpScreen(context, chosen_item_index, context.getResources().getString(R.string.help_DOZE_title).toUpperCase()
                                + "\n\n" + context.getResources().getString(R.string.help_DOZE_text),
                        0, 0, "",
                        "OK", "",
                        context.getResources().getString(R.string.remove_DOZE).toUpperCase(),
                        ">BO",
                        "VIDEO 1A", "@YPvideo1A",
                        maxretry, R.drawable.image_9_doze, ">BO");

            } else if (ActivityHelpTool.items[chosen_item_index] == R.string.help_ANDROID9_callwarning) {

                // A limit of 6 lets this warning come back after six refused repeats in a row.
                int maxretry = 6;
                openHelpScreen(context, chosen_item_index, context.getResources().getString(R.string.help_ANDROID9_callwarning).toUpperCase()
                                + "\n\n" + context.getResources().getString(R.string.help_ANDROID9_callwarning_text),
                        0, 0, "",
                        "OK", "",
                        "ENABLE",
                        ">LISTEN",
                        "VIDEO A1", "@YPvideoA1",
                        maxretry, R.drawable.image_20_notifications, ">LISTEN");

            }
        } catch(Exception e) {
            Log.d(TAG, "ActivityHelpTool::checkHelpDialogue:ERROR:" + e.getMessage());
        }
    }

    /**************************************************************************************************************/
    //return true if opened help
    public static boolean openHelpScreen(Context context, int help_item_index, String text,
                                         double dxarrow, double dyarrow, String arrowtext,
                                         String but0name, String but0cmd, String but1name,
                                         String but1cmd, String but2name, String but2cmd,
                                         int maxretry,
                                         int imageFIG, String cmdfig) {

        // Returns false without launching in three cases: the context is null, the request is a
        // repeat still within maxretry, or a help screen is already showing. Returns true after
        // the activity has been started.
        Log.d(TAG, "ActivityHelpTool::openHelpDialog:index:" + help_item_index + ",prev_help_item_index:" + prev_help_item_index + ",adb:" + adb);
        if (context == null) {
            return false;
        }

        //anti-repetition check
        if (help_item_index == prev_help_item_index) {
            // The repeat check runs before the showing check. A repeat that passes the limit while
            // a screen is showing still returns false, and the counter is not reset, so the next
            // repeat also passes the limit.
            if (++nHelpRetries <= maxretry)
                return false;
        }

        if (showing)
            return false;

        // The counter is reset only once both checks have passed, meaning a launch will really
        // happen.
        nHelpRetries = 0;

        Intent i = new Intent(context, ActivityHelpTool.class);
        i.putExtra("helpid", help_item_index);
        i.putExtra("dxarrow", dxarrow);
        i.putExtra("dyarrow", dyarrow);
        i.putExtra("arrow_text", arrowtext);
        i.putExtra("but0_name", but0name);
        i.putExtra("but1_name", but1name);
        i.putExtra("but2_name", but2name);
        i.putExtra("but0_cmd", but0cmd);
        i.putExtra("but1_cmd", but1cmd);
        i.putExtra("but2_cmd", but2cmd);
        i.putExtra("helptext", text);
        i.putExtra("helpimage", imageFIG);
        i.putExtra("cmdfig", cmdfig);
        // CLEAR_TOP with SINGLE_TOP reuses an existing help activity at the top of the task
        // instead of stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
        // Recorded after starting the activity, so refused requests never change which item counts
        // as the previous one.
        prev_help_item_index = help_item_index;

        return true;
    }

    /**************************************************************************************************************/
    public static void openHelpChoiceDialog(final Context context) {
        try {
            adbc = new AlertDialog.Builder(context);
            adbc.setSingleChoiceItems(items_name,
                    help_item_index >= items.length ? 0 : help_item_index,     //prevent bad index
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The index is stored as soon as an entry is tapped, before OK is
                            // pressed.
                            help_item_index = which;
                            Log.d(TAG, "ActivityHelpTool::checkHelpDialogue:which:" + which);
                        }
                    });
            adbc.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Clears the repeat state so the picked item opens even if it was the last one
                    // shown. It also drops the builder before checkHelpDialogue reads
                    // help_item_index.
                    prev_help_item_index = 0;   //reset to bypass repetition check
                    adbc = null;
                    Log.d(TAG, "ActivityHelpTool::checkHelpDialogue:setPositiveButton(which:" + which + ")");
                    checkHelpDialogue(context);
                }
            });
            // With cancel disabled, OK is the only way to close the list, and it always goes on to
            // checkHelpDialogue.
            adbc.setCancelable(false);                                                      // prevents dialogue from being cancelled
            adbc.setTitle(context.getResources().getString(R.string.set_help_item));
            adbc.create().show();
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "ActivityHelpTool::openHelpChoiceDialog:ERROR:" + e.getMessage());
        }
    }

    /**************************************************************************************************************/
    private void execute_command(Context context, String cmd) {

            if (cmd.equals("")) {
                return;
            } else if (cmd.equals(">OVV")) {
                // optionPage and status are set before the options activity starts, so it can read
                // which page to show. overridePendingTransition(0, 0) turns off this activity's
                // transition animation.
                ActivityMain.optionPage = 2;
                ActivityMain.status = ActivityMain.Status.SET_OPTIONS_PAGE;
                Intent iOP = new Intent(context, ActivityOptions.class);
                iOP.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(iOP);
                overridePendingTransition(0, 0);
            } else if (cmd.equals(">OFIN")) {
                ActivityMain.optionPage = 6;
                ActivityMain.status = ActivityMain.Status.SET_OPTIONS_PAGE;
                Intent iOP = new Intent(context, ActivityOptions.class);
                iOP.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(iOP);
                overridePendingTransition(0, 0);
            } else if (cmd.equals(">R")) {
                // Opens the contacts list, with page 3 and the contacts-page status set on
                // ActivityMain before it starts.
                ActivityMain.optionPage = 3;
                ActivityMain.status = ActivityMain.Status.SET_CONTACTS_PAGE;
                Intent iOP = new Intent(context, ActivityContactsList.class);
                iOP.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(iOP);
                overridePendingTransition(0, 0);
            } else if (cmd.equals(">A")) {
                ActivityMain.optionPage = 5;
                ActivityMain.status = ActivityMain.Status.SET_APPS_PAGE;
                Intent iOP = new Intent(context, SettingApps.class);
                iOP.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(iOP);
                overridePendingTransition(0, 0);
            } else if (cmd.equals(">MKNT")) {
                // Hands a package name to ActivityMain.goToMyApp, with true as the second
                // argument, for the app to open.
                ActivityMain.goToMyApp(context, true, "com.telbevio.notify");
            } else if (cmd.equals(">MKBT")) {
                ActivityMain.goToMyApp(context, true, "com.telbevio.loopvideorecorder");
            } else if (cmd.equals(">NOTIF")) {
                // ">NOTIF", ">ACCESS" and ">LISTEN" all open the notification-listener settings.
                // Only ">LISTEN" starts it through this activity instead of through the passed
                // context.
                context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            } else if (cmd.equals(">TTS")) {
                Intent ttsIntent = new Intent();
                ttsIntent.setAction("com.android.settings.TTS_SETTINGS");
                // The cast to Activity ties this code to being called with an Activity context,
                // which the button listeners provide through localcontext.
                ttsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ((Activity) context).startActivity(ttsIntent);
            } else if (cmd.equals(">P")) {
                // ">P" and ">PERM" both open this package's app details screen in the system
                // settings.
                Intent appSettingsIntent = new Intent();
                appSettingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                appSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                appSettingsIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
                appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(appSettingsIntent);
            } else if (cmd.equals(">BO")) {
                try {
                    // If the settings screen cannot be opened, the failure is only logged, and the
                    // card still closes.
                    Intent optimizationIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    context.startActivity(optimizationIntent);
                } catch (Exception e) {
                    Log.d(TAG, "ActivityHelpTool::execute_command(>BO):ERROR:" + e.getMessage());
                }
            } else if (cmd.equals(">PERM")) {
                Intent permintent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
                permintent.addCategory(Intent.CATEGORY_DEFAULT);
                permintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(permintent);
            } else if (cmd.equals(">ASKPERM")) {
                try {
                    // Any exception is swallowed. The card stays open for this command, because
                    // button 0 skips finish for it.
                    requestPhoneContactsPermissions();
                } catch (Exception e) {
                }
            } else if (cmd.equals(">BTPAGE")) {
                startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));

            } else if (cmd.length() > 1 && cmd.substring(0, 1).equals("@")) {   //youtube page or link
                try {
                    if (cmd.substring(0, 8).equals("@YOUTUBE")) {
                        ActivityMain.goToYouTubeSite(context);
                    } else if (cmd.substring(0, 3).equals("@YP")) {
                        ActivityMain.goToYouTubePage(context, cmd.substring(3));
                    } else {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cmd.substring(1))));
                    }
                } catch (ActivityNotFoundException e) {
                    Log.d(TAG, "ActivityHelpTool::executeHelpCommand:ERROR:" + e.getMessage());
                }

            } else if (cmd.equals(">ACCESS")) {
                context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));

            } else if (cmd.equals(">CD")) {
                // From API 23, a missing overlay permission sends the user to the overlay settings
                // through ActivityMain. The flag is then set true and persisted either way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                    ActivityMain activitymain = (ActivityMain) ActivityMain.getCustomAppContext();
                    activitymain.openOverlaySettings();
                }
                ActivityMain.isCallingDialog = true;
                SharedPreferences storage = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = storage.edit();
                editor.putBoolean("isCallingDialog", ActivityMain.isCallingDialog);
                editor.commit();

            } else if (cmd.equals(">CDY")) {
                // Same outcome as ">CD", but the flag is stored first and the overlay check comes
                // after.
                ActivityMain.isCallingDialog = true;
                SharedPreferences storage = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = storage.edit();
                editor.putBoolean("isCallingDialog", ActivityMain.isCallingDialog);
                editor.commit();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                    ActivityMain activitymain = (ActivityMain) ActivityMain.getCustomAppContext();
                    activitymain.openOverlaySettings();
                }

            } else if (cmd.equals(">CDN")) {
                // Stores false. When the overlay permission is currently granted, it also opens
                // the overlay settings through ActivityMain.
                ActivityMain.isCallingDialog = false;
                SharedPreferences storage = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = storage.edit();
                editor.putBoolean("isCallingDialog", ActivityMain.isCallingDialog);
                editor.commit();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context)) {
                    ActivityMain activitymain = (ActivityMain) ActivityMain.getCustomAppContext();
                    activitymain.openOverlaySettings();
                }

            } else if (cmd.equals(">LOADSMS")) {
                // Passes the "bigsms" package name to goToMyApp.
                ActivityMain.goToMyApp(context, true, "com.telbevio.bigsms");
            } else if (cmd.equals(">LISTEN")) {
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));

            }
    }

    /**************************************************************************************************************/
    public void requestPhoneContactsPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                            Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_CONTACTS},
                    MY_PERMISSION_REQUEST_PHONE_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results come back in request order, so position 0 is phone state and position 3 is
        // contacts. canDoPhone becomes true only when all four are granted.
        if (requestCode == MY_PERMISSION_REQUEST_PHONE_CONTACTS) {
            Log.d(TAG, "ActivityMain::onRequestPermissionsALLResult:len=" + grantResults.length);
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED
                    && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                ActivityMain.canDoPhone = true;
            } else {
                ActivityMain.canDoPhone = false;
            }
            // Closes the card that ">ASKPERM" left open, whether or not the permissions were
            // granted.
            finish();
        }
    }

}
