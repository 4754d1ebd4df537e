/*
 * Robolectric tests drive the settings screens (help hub, options pages, app picker, checklist
 * wizard and tab host) by clicking their views, then check the static fields of ActivityMain and
 * the "VEDOPOCO" preferences the app writes. Every screen is opened through open(), which records
 * its controller so tearDown can destroy it. defaults() resets the many statics before and after
 * each test, because the screens read and write them directly. The helpers idle the main looper
 * after each action so posted work has run before an assertion, and page() must set optionPage
 * before the list is rebuilt.
 */
package com.telbevio.bigcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Controllers in the order open() built them; tearDown walks this list, and the checklist test
     * reaches its first screen as element 0.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // Statics are reset first, because a test that failed earlier may have left them changed.
        defaults();
        // Hands MyService's static context the application; tearDown sets it back to null.
        MyService.context = TestData.context();
        // One favourite contact, saved past the first-run wizard, because saveContacts also stores
        // initial_phase 1.
        TestData.saveContacts(TestData.contact("Anna", "3331234567", "A", false, true));
    }

    /** Destroys the screens of the test (their receivers go with them) and puts the statics back. */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        // Resets the statics again, so the next test class does not start from values left by this
        // one.
        defaults();
        MyService.context = null;
        // Only the checklist test turns overlay drawing on, so it is turned off here for the tests
        // that follow.
        ShadowSettings.setCanDrawOverlays(false);
    }

    /**
     * Fixed starting values the assertions rely on; for example, the password dialog test expects
     * "12340" to become "22341".
     */
    private static void defaults() {
        ActivityMain.isenabled = true; ActivityMain.issimplified = false; ActivityMain.isvoce = true;
        ActivityMain.ismessaggi = false; ActivityMain.iscontactlist = false; ActivityMain.isapplaunch = true;
        ActivityMain.islostcalls = true; ActivityMain.istastiera = true; ActivityMain.isspeakingtastiera = true;
        ActivityMain.isSOS = true; ActivityMain.isELDERmode = false; ActivityMain.islongclick = false;
        ActivityMain.isVivaVoce = true; ActivityMain.isCallingDialog = true; ActivityMain.isCallingDialogSMS = false;
        ActivityMain.bMinimizeAppWhenCalling = false; ActivityMain.isBigKeys = false; ActivityMain.issuoneria100 = false;
        ActivityMain.isSILENTapp = true; ActivityMain.isTORCHapp = true; ActivityMain.isWHEREapp = true;
        ActivityMain.isALARMCLOCKapp = true; ActivityMain.nContattiPerRiga = 1; ActivityMain.bAutoReplyToCall = false;
        ActivityMain.bAutoCloseCalls = false; ActivityMain.numsquilli = 1; ActivityMain.volume = 100;
        ActivityMain.textSOSMessage = "BIG ALERT"; ActivityMain.password = "12340";
        ActivityMain.size_char_date = 22; ActivityMain.size_char_time = 28;
        ActivityMain.size_char_nums = 48; ActivityMain.size_char_name = 48;
        ActivityMain.notifyingAppname = ""; ActivityMain.notify_apps = "";
        // Options tests start from page 0 and checklist tests from step 1, unless they set another
        // page or step themselves.
        ActivityMain.optionPage = 0; ActivityMain.nOptionStack = 0; ActivityMain.nHelpStep = 1;
        ActivityMain.status = ActivityMain.Status.MAIN_PAGE;
        ActivityMain.callstatus = ActivityMain.callStatus.IDLE;
        ActivityMain.isCheckListPhase = false;
        // installedApps is static, so without this clear, apps installed by one test would still
        // be listed in the next.
        SettingApps.installedApps.clear();
    }

    /** Rows set on pages 1, 2 and 6 are saved, read back by a restart and honoured. */
    @Test
    public void optionRowsAreSavedAndHonouredAfterARestart() {
        // Reaches the options screen as a user does: the menu button opens the help hub, and its
        // right arrow opens options page 1.
        ActivityMain main = open(ActivityMain.class, new Intent(TestData.context(), ActivityMain.class));
        main.findViewById(R.id.imageMenu).performClick();
        ActivityHelpScreen help = open(ActivityHelpScreen.class, next(main));
        help.findViewById(R.id.imageRight).performClick();
        ActivityOptions options = open(ActivityOptions.class, next(help));
        assertEquals(1, ActivityMain.optionPage);

        // Each tap flips a default: lost calls go from true to false, and the grid goes from 1 to
        // 2 contacts per row.
        tap(options, ActivityMain.OPTIONS.LOSTCALLS);
        tap(options, ActivityMain.OPTIONS.GRIGLIA2x2);
        options.findViewById(R.id.imageRight).performClick();
        tap(options, ActivityMain.OPTIONS.AUTOREPLYTOCALL);
        // imageGoRight jumps from page 2 straight to page 6, where the elder-mode row is.
        options.findViewById(R.id.imageGoRight).performClick();
        tap(options, ActivityMain.OPTIONS.ANZIANO);

        // Wiping the statics means every value asserted below can only come from what the
        // restarted main screen reads back from the preferences.
        defaults();
        ActivityMain restarted = open(ActivityMain.class, new Intent(TestData.context(), ActivityMain.class));
        assertFalse(ActivityMain.islostcalls);
        assertEquals(2, ActivityMain.nContattiPerRiga);
        assertTrue(ActivityMain.bAutoReplyToCall);
        assertTrue(ActivityMain.isELDERmode);
        // With two contacts per row, the 2x2 section is shown and SECOND is hidden.
        assertEquals(View.GONE, restarted.findViewById(R.id.SECOND).getVisibility());
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.IMAGESECTION2x2).getVisibility());
        // Drops intents the restart itself queued, so the null check below sees only what the menu
        // click starts.
        shadowOf(restarted).clearNextStartedActivities();
        restarted.findViewById(R.id.imageMenu).performClick();
        // In elder mode, a single menu click opens nothing and only shows the press-more-times
        // toast.
        assertNull(shadowOf(restarted).getNextStartedActivity());
        assertEquals(restarted.getString(R.string.pressmoretimes), ShadowToast.getTextOfLatestToast());
    }

    /** Every tick box of pages 1, 2, 4 and 6 is saved under the key that getPreferences reads. */
    @Test
    public void everyTickBoxIsReadBackUnderItsSavedKey() {
        ActivityOptions options = optionsAt(1);
        int[] pages = {1, 2, 4, 6};
        List<String> flipped = new ArrayList<>();
        // First pass: every tick box of each page is tapped once, and the resulting rows are kept
        // as text.
        for (int page : pages) flipped.add(rows(options, page, true));
        // Snapshot of the preferences as saved after the first pass.
        Map<String, ?> saved = TestData.saved().getAll();
        // Second pass: tapping every box again flips both the statics and the saved values back.
        for (int page : pages) rows(options, page, true);

        // Writes the snapshot back by type, so a box saved under one key but read under another
        // would not come back; any value that is neither boolean nor int is cast to String.
        SharedPreferences.Editor e = TestData.saved().edit();
        for (Map.Entry<String, ?> entry : saved.entrySet()) {
            Object v = entry.getValue();
            if (v instanceof Boolean) e.putBoolean(entry.getKey(), (Boolean) v);
            else if (v instanceof Integer) e.putInt(entry.getKey(), (Integer) v);
            else e.putString(entry.getKey(), (String) v);
        }
        // commit writes synchronously, so getPreferences reads the restored snapshot.
        e.commit();
        ActivityMain.getPreferences(options);
        // Each page rebuilt from the reloaded statics must read exactly as it did after the first
        // pass.
        for (int i = 0; i < pages.length; i++) assertEquals(flipped.get(i), rows(options, pages[i], false));
    }

    /** Character sizes, SOS text, rings and password/unlock mode dialogs save what a restart reads. */
    @Test
    public void optionDialogsSaveWhatTheRestartReads() {
        ActivityOptions options = optionsAt(1);
        // The character-size dialog gets "30" in one field and the non-numeric "6a" in another;
        // after the reload the name size is expected to be back at 48.
        tap(options, ActivityMain.OPTIONS.DIMENSIONASCRITTE);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.editValue1)).setText("30");
        ((EditText) d.findViewById(R.id.editValue4)).setText("6a");
        press(d, AlertDialog.BUTTON_POSITIVE);
        tap(options, ActivityMain.OPTIONS.MSGSOS);
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("AIUTO");
        press(d, AlertDialog.BUTTON_POSITIVE);

        page(options, 2);
        tap(options, ActivityMain.OPTIONS.NUMSQUILLI);
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) d.findViewById(R.id.spinnerText)).setSelection(3);
        press(d, AlertDialog.BUTTON_POSITIVE);

        page(options, 6);
        tap(options, ActivityMain.OPTIONS.PASSWORD);
        d = ShadowAlertDialog.getLatestAlertDialog();
        // The password dialog has no OK press: these two clicks alone are expected to store
        // "22341".
        d.findViewById(R.id.radioshake1).performClick();
        d.findViewById(R.id.image1).performClick();

        // Zeroing the statics means the asserted values can only come from the saved preferences.
        ActivityMain.size_char_date = 0; ActivityMain.size_char_name = 0; ActivityMain.textSOSMessage = "";
        ActivityMain.numsquilli = 0; ActivityMain.password = "";
        ActivityMain.getPreferences(options);
        assertEquals(30, ActivityMain.size_char_date);
        assertEquals(48, ActivityMain.size_char_name);
        assertEquals("AIUTO", ActivityMain.textSOSMessage);
        assertEquals(3, ActivityMain.numsquilli);
        assertEquals("22341", ActivityMain.password);
    }

    /** The arrows walk pages 0 to 7; home-app, store and wizard-restart rows open their screens. */
    @Test
    public void arrowsAndButtonRowsOpenTheirScreens() {
        ActivityOptions options = optionsAt(1);
        // Left on page 1 goes back to the help hub.
        options.findViewById(R.id.imageLeft).performClick();
        assertEquals(ActivityHelpScreen.class.getName(), next(options).getComponent().getClassName());
        page(options, 2);
        options.findViewById(R.id.imageRight).performClick();
        // Right on page 2 leaves to the contacts list.
        assertEquals(ActivityContactsList.class.getName(), next(options).getComponent().getClassName());
        page(options, 4);
        options.findViewById(R.id.imageRight).performClick();
        // Right on page 4 leaves to the apps settings screen.
        assertEquals(SettingApps.class.getName(), next(options).getComponent().getClassName());
        options.findViewById(R.id.imageGoRight).performClick();
        assertEquals(6, ActivityMain.optionPage);
        // imageGoRight sets page 6 and reopens the options screen for it.
        assertEquals(ActivityOptions.class.getName(), next(options).getComponent().getClassName());
        options.findViewById(R.id.imageRight).performClick();
        // Right on page 6 leaves to the main screen and sets optionPage back to 0.
        assertEquals(ActivityMain.class.getName(), next(options).getComponent().getClassName());
        assertEquals(0, ActivityMain.optionPage);

        page(options, 6);
        // The three home-app rows open, in turn, the system home settings, the general settings
        // and the app's own store page.
        tap(options, ActivityMain.OPTIONS.HOMEAPP1);
        assertEquals(Settings.ACTION_HOME_SETTINGS, next(options).getAction());
        tap(options, ActivityMain.OPTIONS.HOMEAPP2);
        assertEquals(Settings.ACTION_SETTINGS, next(options).getAction());
        tap(options, ActivityMain.OPTIONS.HOMEAPP3);
        assertEquals("market://details?id=com.telbevio.bigcontacts", next(options).getDataString());
        page(options, 1);
        // Restarting the wizard saves initial_phase 0, opens the help hub and finishes the options
        // screen.
        tap(options, ActivityMain.OPTIONS.CHECKLIST);
        assertEquals(ActivityHelpScreen.class.getName(), next(options).getComponent().getClassName());
        assertEquals(0, TestData.saved().getInt("initial_phase", -1));
        assertTrue(options.isFinishing());
    }

    /** The volume bars of the options and app-list pages save the percentage and scale the alarm stream. */
    @Test
    public void volumeBarsSaveThePercentageAndScaleTheAlarmStream() {
        AudioManager audio = (AudioManager) TestData.context().getSystemService(Context.AUDIO_SERVICE);
        // The expected volume uses integer division: with a maximum of 7, for example, 50 percent
        // gives 350 / 100 = 3.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        drag(optionsAt(1).findViewById(R.id.volumebar), 50);
        assertEquals(50, TestData.saved().getInt("volume", -1));
        assertEquals(50 * max / 100, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The apps screen's bar saves under the same "volume" key, and at 100 percent the stream
        // is set to the full maximum.
        drag(open(SettingApps.class, new Intent(TestData.context(), SettingApps.class)).findViewById(R.id.volumebar), 100);
        assertEquals(100, TestData.saved().getInt("volume", -1));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    /** Page 5 enables an app found by refresh, and the apps screen then shows it. */
    @Test
    public void anEnabledAppShowsOnTheAppsScreen() {
        ActivityOptions options = optionsAt(4);
        // Right on page 4 opens the apps screen that page 5 refers to.
        options.findViewById(R.id.imageRight).performClick();
        SettingApps apps = open(SettingApps.class, next(options));
        // The packages are installed after the screen opened, so only the refresh can list them.
        TestData.install("com.example.notes", "Notes");
        TestData.install("com.example.radio", "Radio");
        apps.findViewById(R.id.butrefresh).performClick();
        // Moves the looper clock on 600 ms so the delayed refresh work has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        ListView list = apps.findViewById(R.id.list);
        // A fresh row view for Notes; ticking its switch enables Notes.
        View row = list.getAdapter().getView(position(list, "com.example.notes"), null, list);
        ((Switch) row.findViewById(R.id.checkNotify)).setChecked(true);
        // Reusing the same view for Radio, as a scrolling ListView does, must not pass the switch
        // state on to Radio: only Notes is expected to be saved.
        list.getAdapter().getView(position(list, "com.example.radio"), row, list);   // scrolled: the row now shows Radio
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.notes:;", TestData.saved().getString("notify_apps", ""));
        assertEquals("com.example.notes", ((Model) ((ListView) apps.findViewById(R.id.listenabled)).getAdapter().getItem(0)).getPkgName());

        // Cleared so that the apps screen can find Notes only through the saved preference.
        ActivityMain.notify_apps = "";
        ActivityAPPList appList = open(ActivityAPPList.class, new Intent(TestData.context(), ActivityAPPList.class));
        ListView shown = appList.findViewById(R.id.list);
        // The enabled app is the last row, with its label as option and its package as
        // description.
        ModelBig last = (ModelBig) shown.getAdapter().getItem(shown.getAdapter().getCount() - 1);
        assertEquals("Notes", last.getOption());
        assertEquals("com.example.notes", last.getDescr());
    }

    /** The phone-app switch keeps one notifying app: a second choice replaces it, unticking clears it. */
    @Test
    public void thePhoneAppSwitchKeepsOneNotifyingApp() {
        TestData.install("com.example.dialer", "Dialer");
        TestData.install("com.example.phone", "Phone");
        ActivityOptions options = optionsAt(2);
        // The choose-phone-app row on page 2 opens the apps screen.
        tap(options, ActivityMain.OPTIONS.SCEGLIAPPCHIAMATA);
        SettingApps apps = open(SettingApps.class, next(options));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ListView list = apps.findViewById(R.id.list), enabled = apps.findViewById(R.id.listenabled);

        // Ticking a second app replaces the first, so only Phone is saved and only one row is
        // enabled.
        flip(list, "com.example.dialer", true);
        flip(list, "com.example.phone", true);
        assertEquals("com.example.phone", TestData.saved().getString("notifyingAppname", ""));
        assertEquals(1, enabled.getAdapter().getCount());
        flip(enabled, "com.example.phone", false);
        // The default of null makes the check require the key to be present and set to "", not
        // removed.
        assertEquals("", TestData.saved().getString("notifyingAppname", null));
        assertEquals(0, enabled.getAdapter().getCount());
    }

    /** The checklist walks steps 1 to 8, then opens the help screen. */
    @Test
    public void checklistWalksItsStepsThenOpensHelp() {
        TestData.install("com.example.dialer", "Dialer");
        // With overlay drawing allowed, the permission result moves the wizard from step 1
        // straight to step 3.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityChecklist checklist = open(ActivityChecklist.class, new Intent(TestData.context(), ActivityChecklist.class));
        assertTrue(ActivityMain.isCheckListPhase);
        View hint = checklist.findViewById(R.id.buttonHint);
        hint.performClick();
        assertEquals(ActivityChecklist.MY_PERMISSION_REQUEST_ALL, shadowOf(checklist).getLastRequestedPermission().requestCode);
        // Empty permission and result arrays are enough to move the wizard on.
        checklist.onRequestPermissionsResult(ActivityChecklist.MY_PERMISSION_REQUEST_ALL, new String[0], new int[0]);
        assertEquals(3, ActivityMain.nHelpStep);
        hint.performClick();
        // Step 3 sends the user to the notification-listener settings.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", next(checklist).getAction());
        grantNotificationAccess();
        // Pausing and resuming the checklist screen, as a return from settings would, lets it see
        // the newly granted access.
        screens.get(0).pause().resume();
        hint.performClick();
        assertEquals(5, ActivityMain.nHelpStep);
        // Moves the clock on so the app list shown at step 5 is filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        flip(checklist.findViewById(R.id.list), "com.example.dialer", true);
        // Choosing an app at step 5 sets it as the notifying phone app.
        assertEquals("com.example.dialer", ActivityMain.notifyingAppname);
        hint.performClick();
        assertEquals(7, ActivityMain.nHelpStep);
        hint.performClick();
        // At step 7 the hint raises a dialog, and its negative button still moves the wizard to
        // step 8.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(8, ActivityMain.nHelpStep);
        hint.performClick();
        // The last step opens the help hub, ends the checklist phase and finishes the screen.
        assertEquals(ActivityHelpScreen.class.getName(), next(checklist).getComponent().getClassName());
        assertFalse(ActivityMain.isCheckListPhase);
        assertTrue(checklist.isFinishing());
    }

    /** Steps 4 and 5 hold until access and a phone app are there, step 7 warns while a call test
     *  has failed; back restarts at step 1. */
    @Test
    public void checklistStepsWaitForAccessAndAPhoneApp() {
        // Starts the wizard directly at step 4 through the static step counter.
        ActivityMain.nHelpStep = 4;
        ActivityChecklist checklist = open(ActivityChecklist.class, new Intent(TestData.context(), ActivityChecklist.class));
        checklist.findViewById(R.id.buttonHint).performClick();
        assertEquals(4, ActivityMain.nHelpStep);
        // Without notification access, step 4 stays put and warns.
        assertEquals(checklist.getString(R.string.checklist_warn_noaccess), ShadowToast.getTextOfLatestToast());
        grantNotificationAccess();
        checklist.findViewById(R.id.buttonHint).performClick();
        // The first click passes step 4; the second is refused at step 5 because no phone app is
        // chosen.
        checklist.findViewById(R.id.buttonHint).performClick();
        assertEquals(5, ActivityMain.nHelpStep);
        assertEquals(checklist.getString(R.string.checklist_warn_nophoneapp), ShadowToast.getTextOfLatestToast());
        ActivityMain.nHelpStep = 7;
        ActivityMain.context = checklist; // set by the main screen, which as home screen is always there
        ActivityMain.callstatus = ActivityMain.callStatus.INGOINGCALLING;
        checklist.findViewById(R.id.buttonREPLY).performClick();
        ActivityMain.callstatus = ActivityMain.callStatus.CALLING; // answered: the reply test passes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        checklist.findViewById(R.id.buttonCLOSE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000)); // still CALLING: the close test fails
        // With the close test failed, the hint keeps step 7 and shows the no-call-test warning.
        checklist.findViewById(R.id.buttonHint).performClick();
        assertEquals(7, ActivityMain.nHelpStep);
        assertEquals(checklist.getString(R.string.checklist_warn_nocalltest), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Back restarts at step 1 and saves the phone app as empty, even though the static names
        // one.
        ActivityMain.notifyingAppname = "com.example.dialer";
        checklist.findViewById(R.id.buttonBack).performClick();
        assertEquals(1, ActivityMain.nHelpStep);
        assertEquals("", TestData.saved().getString("notifyingAppname", null));
    }

    /** The four tabs open the help, options, apps and contacts settings screens. */
    @Test
    public void tabsOpenTheFourSettingsScreens() {
        open(ActivityTabHost.class, new Intent(TestData.context(), ActivityTabHost.class));
        // ActivityTabHost keeps its TabHost in a static field, which the shadow reads.
        ShadowTabHost tabs = shadowOf(ActivityTabHost.tabHost);
        // Parallel arrays: the tag and screen class expected for each tab index.
        String[] tags = {"home", "options", "apps", "app"};
        Class<?>[] kinds = {ActivityHelpScreen.class, ActivityOptions.class, SettingApps.class, ActivityContactsList.class};
        for (int i = 0; i < tags.length; i++) {
            ActivityTabHost.switchTab(i);
            assertEquals(tags[i], ActivityTabHost.tabHost.getCurrentTabTag());
            Intent content = shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent();
            assertEquals(kinds[i].getName(), content.getComponent().getClassName());
            // Each tab's screen, built from the tab's own intent, must not finish itself during
            // setup.
            assertFalse(open(kinds[i].asSubclass(Activity.class), content).isFinishing());
        }
    }

    // ---------------------------------------------------------------------------------------

    private static Intent next(Activity activity) {
        // Idles first so a startActivity posted by the click has run; getNextStartedActivity
        // removes the intent it returns, so each one is read once, and gives null when none is
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the screen the intent names, as the app's startActivity does. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails at once if a screen started a different activity from the one the test means to
        // open.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the screen through create, start and resume, so it is ready for clicks.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The options screen as the help hub's arrows open it, on the given page. */
    private ActivityOptions optionsAt(int page) {
        // Both statics must be set before creation so the screen opens on that page.
        ActivityMain.status = ActivityMain.Status.SET_OPTIONS_PAGE;
        ActivityMain.optionPage = page;
        return open(ActivityOptions.class, new Intent(TestData.context(), ActivityOptions.class));
    }

    /**
     * Switches page without the arrows: optionPage is set first, because populateOptions rebuilds
     * the list from it.
     */
    private static void page(ActivityOptions options, int page) {
        ActivityMain.optionPage = page;
        options.populateOptions();
    }

    private static void tap(ActivityOptions options, ActivityMain.OPTIONS option) {
        ListView list = options.findViewById(R.id.list);
        // Uses the enum's ID as the row position, so it holds only while the current page lists
        // that option at that position.
        list.performItemClick(list.getAdapter().getView(option.ID, null, list), option.ID, option.ID);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows a page (ticking every tick box first when asked) and returns its rows as text. */
    private static String rows(ActivityOptions options, int page, boolean tickAll) {
        page(options, page);
        // Each tick box of the page is tapped once, which flips it.
        if (tickAll)
            for (ActivityMain.OPTIONS opt : ActivityMain.OPTIONS.values())
                if (opt.option_page == page && opt.type == ActivityMain.OPTIONTYPE.CHECKBOX) tap(options, opt);
        StringBuilder text = new StringBuilder();
        ListView list = options.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ModelBig row = (ModelBig) list.getAdapter().getItem(i);
            // One "option=checkStatus" line per row, so two passes can be compared as strings.
            text.append(row.getOption()).append('=').append(row.getCheckStatus()).append('\n');
        }
        return text.toString();
    }

    private static void press(AlertDialog dialog, int button) {
        // Idles after the click so the dialog's saves and follow-up posts have run.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress alone does not reach onStopTrackingTouch, so the test calls it on the bar's
        // listener by hand.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Flips the switch of the row showing the package, as the user does. */
    private static void flip(ListView list, String pkg, boolean on) {
        // A fresh view (null convertView) binds the switch to this package's row only.
        View row = list.getAdapter().getView(position(list, pkg), null, list);
        ((Switch) row.findViewById(R.id.checkNotify)).setChecked(on);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int position(ListView list, String pkg) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items must be Model instances; the first row matching the package wins.
            if (((Model) list.getAdapter().getItem(i)).getPkgName().equals(pkg)) return i;
        }
        // A missing package fails the test here instead of later with a wrong row.
        throw new AssertionError(pkg + " not listed");
    }

    private static void grantNotificationAccess() {
        // Lists the app's MiniNotificationService as an enabled notification listener, which is
        // the access the checklist steps check for.
        Settings.Secure.putString(TestData.context().getContentResolver(), "enabled_notification_listeners",
                "com.telbevio.bigcontacts/com.telbevio.bigcontacts.MiniNotificationService");
    }
}
