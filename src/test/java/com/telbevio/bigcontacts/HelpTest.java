/*
 * Robolectric tests that drive the first-run setup wizard and the help screens by clicks, then
 * check the page index, image, caption, started intents, permission requests and saved
 * preferences. The screens share static fields of ActivityMain, MyService, ActivityHelpTool and
 * MyPhoneCallReceiver, which resetState sets before each test and leaveState after it. Tests enter
 * through firstRun, which follows the intent ActivityMain starts on empty preferences into
 * ActivityHelpScreen, or through openHub, which takes the gear instead; openTopic goes on into an
 * ActivityHelpTool page.
 */
package com.telbevio.bigcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * Action of the notification listener settings screen, expected from wizard page 9 and from
     * help topics 5 and 14.
     */
    private static final String LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    /**
     * Puts the wizard on page 0 with no warning app chosen, the call dialog on and the line idle,
     * so each test starts from one known first-run state whatever an earlier test left.
     */
    @Before
    public void resetState() {
        ActivityMain.current_page = 0;
        MyService.initial_page = 0;
        ActivityMain.isELDERmode = false;
        ActivityMain.nomorewarnings = false;
        ActivityMain.notifyingAppname = "";
        ActivityMain.isCallingDialog = true;
        ActivityHelpTool.showing = false;
        ActivityHelpTool.help_item_index = 0;
        MyPhoneCallReceiver.phonestate = TelephonyManager.EXTRA_STATE_IDLE;
    }

    /**
     * Besides the reset, marks the wizard as done (phase 1, the value the wizard saves at its end)
     * and clears the page-10 test hooks.
     */
    @After
    public void leaveState() {
        resetState();
        MyService.initial_phase = 1;
        MyService.bTestingPhoneCallWarning = false;
        MyService.reportTestingPhoneCallWarning = "";
    }

    /** First run opens the wizard; its pages, requests and choices; at the end the main screen opens next time. */
    @Test
    public void firstRunWizardWalksItsPagesAndIsNotShownAgain() {
        ActivityHelpScreen w = firstRun();
        // For pages 0 to 13, the expected image and a caption fragment; pages 3 and 4, 5 and 6,
        // and 8 and 9 share both, and the second page of each pair is the one that issues the
        // request or settings screen checked below.
        int[] images = {R.drawable.image_intro1, R.drawable.image_expert, R.drawable.image_wizard,
                R.drawable.image_20a_permessiphone, R.drawable.image_20a_permessiphone, R.drawable.image_6a_doze,
                R.drawable.image_6a_doze, R.drawable.phonecall, R.drawable.image_29a_enableaccess,
                R.drawable.image_29a_enableaccess, R.drawable.option_icon_warncall_baloon,
                R.drawable.smsmessageicon, R.drawable.page_contacts, R.drawable.image_5stars};
        String[] texts = {"Questa app rende", "La configurazione va fatta", "Ti guido passo", "permessi Telefono",
                "permessi Telefono", "cerca BigContacts e", "cerca BigContacts e", "rispondere: ---",
                "Da Android 9", "Da Android 9", "tocca l'immagine in alto", "Big SMS", "Configurazione completata",
                "Per ogni dubbio"};
        // Nothing is granted at the start, so no section is skipped and current_page equals the
        // loop index on every pass.
        for (int page = 0; page < images.length; page++) {
            assertEquals(page, ActivityMain.current_page);
            assertEquals(images[page], image(w, R.id.imageView2));
            assertTrue(page + ": " + TestData.text(w, R.id.didascalia), TestData.text(w, R.id.didascalia).contains(texts[page]));
            // Page 4 gets no Proceed click: after the grants and 2 s of simulated time the wizard
            // has moved to page 5 by itself, and continue skips the click at the loop's end.
            if (page == 4) {
                assertTrue(Arrays.asList(shadowOf(w).getLastRequestedPermission().requestedPermissions)
                        .contains(Manifest.permission.READ_PHONE_STATE));
                shadowOf(w.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_CONTACTS);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // back from the request: the poll moves on
                continue;
            } else if (page == 6) {
                assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, lastStarted(w).getAction());
            } else if (page == 7) {
                // The line going off-hook after the reply step and idle after the close step makes
                // both checks pass: each counter is 1, both results read OK and the dialog is
                // saved as on.
                callTest(w, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE);
                assertEquals(1, ActivityMain.testedCallReply);
                assertEquals(1, ActivityMain.testedCallClose);
                assertTrue(TestData.text(w, R.id.didascalia).contains("rispondere: OK"));
                assertTrue(TestData.text(w, R.id.didascalia).contains("chiudere: OK"));
                assertTrue(TestData.saved().getBoolean("isCallingDialog", false));
                // Gives the listener settings action a handler before Proceed leads to page 9,
                // which without one shows a warning page instead.
                resolve(LISTENER_SETTINGS);
            } else if (page == 9) {
                assertEquals(LISTENER_SETTINGS, lastStarted(w).getAction());
            } else if (page == 10) {
                // Tapping the image reads the report, whose first line names the installed
                // package; OK in the dialog that opens saves it as notifyingAppname.
                TestData.install("com.android.dialer", null);
                MyService.reportTestingPhoneCallWarning = "com.android.dialer\nMario;";
                w.findViewById(R.id.imageView2).performClick();
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                ok(d);
                assertEquals("com.android.dialer", TestData.saved().getString("notifyingAppname", ""));
            }
            w.findViewById(R.id.buttonProcedi).performClick();
        }
        // Proceed on page 13 ends the wizard: phase 1 both in the field and in the preferences,
        // the flipper back on its first child and Proceed hidden.
        assertEquals(1, MyService.initial_phase);
        assertEquals(1, TestData.saved().getInt("initial_phase", 0));
        assertEquals(0, ((ViewFlipper) w.findViewById(R.id.view_flipper)).getDisplayedChild());
        assertEquals(View.GONE, w.findViewById(R.id.buttonProcedi).getVisibility());

        // Clearing the static copies before building ActivityMain again proves it reloads phase,
        // app name and dialog flag from the preferences and starts no wizard.
        MyService.initial_phase = 0;
        ActivityMain.notifyingAppname = "";
        ActivityMain.isCallingDialog = false;
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            assertFalse(ActivityHelpScreen.class.getName().equals(className(i)));
        assertEquals(1, MyService.initial_phase);
        assertEquals("com.android.dialer", ActivityMain.notifyingAppname);
        assertTrue(ActivityMain.isCallingDialog);
    }

    /** Skip rules: Proceed passes over satisfied sections, Back too (battery always). */
    @Test
    public void wizardSkipsSatisfiedSectionsBothWays() {
        ActivityHelpScreen w = firstRun();
        // The phone permission, the battery exemption and an enabled MiniNotificationService
        // listener leave the permission, battery and listener sections satisfied.
        shadowOf(w.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PowerManager pm = (PowerManager) w.getSystemService(Activity.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations(w.getPackageName(), true);
        Settings.Secure.putString(w.getContentResolver(), "enabled_notification_listeners",
                w.getPackageName() + "/" + MiniNotificationService.class.getName());
        // Proceed from page 0 visits 1 and 2, skips 3 to 6 to reach the call test on 7, then skips
        // 8 and 9 to reach 10; Back then retraces 10 to 7 to 2.
        int[] proceed = {1, 2, 7, 10};
        for (int p : proceed) {
            w.findViewById(R.id.buttonProcedi).performClick();
            assertEquals(p, ActivityMain.current_page);
        }
        int[] back = {7, 2};
        for (int p : back) {
            w.findViewById(R.id.buttonBack).performClick();
            assertEquals(p, ActivityMain.current_page);
        }
        assertNull(shadowOf(w).getLastRequestedPermission());
    }

    /** The section menu jumps to one section and ends the wizard after it; its first entry, shown when it opens, exits; uninstall. */
    @Test
    public void sectionMenuRunsOneSectionOrExitsAndRemoveAsksToUninstall() {
        ActivityHelpScreen w = firstRun();
        // Remove asks the system to uninstall this package through ACTION_DELETE.
        w.findViewById(R.id.buttonRemoveApp).performClick();
        Intent delete = lastStarted(w);
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.telbevio.bigcontacts", delete.getDataString());

        AlertDialog menu = openSectionMenu(w);
        assertEquals(ActivityHelpScreen.WIZARDSECTIONS.values().length, menu.getListView().getCount());
        // Entry 4 jumps to the call test on page 7; in this one-section run Back is hidden and a
        // single Proceed ends the wizard with phase 1 saved.
        shadowOf(menu).clickOnItem(4);
        ok(menu);
        assertEquals(7, ActivityMain.current_page);
        assertEquals(R.drawable.phonecall, image(w, R.id.imageView2));
        assertEquals(View.GONE, w.findViewById(R.id.buttonBack).getVisibility());
        w.findViewById(R.id.buttonProcedi).performClick();
        assertEquals(1, MyService.initial_phase);
        assertEquals(1, TestData.saved().getInt("initial_phase", 0));

        // From a fresh wizard, entry 4 is picked but the menu is closed with the neutral button,
        // so nothing jumps; confirming the reopened menu and then the dialog it opens ends the
        // wizard.
        resetState();
        w = firstRun();
        menu = openSectionMenu(w);
        shadowOf(menu).clickOnItem(4);
        menu.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        menu = openSectionMenu(w);   // reopened with its first entry selected
        ok(menu);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, MyService.initial_phase);
        assertEquals(1, TestData.saved().getInt("initial_phase", 0));
    }

    /** Error paths: a call test that fails records KO and switches the dialog off; no listener settings screen. */
    @Test
    public void failedCallTestAndMissingListenerSettingsShowTheirWarning() {
        // firstRun only sets up first-run preferences here; a new wizard is built after
        // current_page is set, and it opens on that page.
        firstRun();
        ActivityMain.current_page = 7;   // the wizard resumed on the call-test page
        ActivityHelpScreen w = Robolectric.buildActivity(ActivityHelpScreen.class).setup().get();
        // The line is still ringing after both steps, so the reply check fails (-1), the close
        // check stays 0, and the dialog is switched off in the field and in the preferences.
        callTest(w, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(-1, ActivityMain.testedCallReply);
        assertEquals(0, ActivityMain.testedCallClose);
        assertFalse(ActivityMain.isCallingDialog);
        assertFalse(TestData.saved().getBoolean("isCallingDialog", true));
        assertTrue(TestData.text(w, R.id.didascalia).contains("rispondere: KO"));

        // No handler is registered for the listener action in this test, so Proceed reaches page 9
        // without starting anything and shows the no-access warning.
        ActivityMain.current_page = 8;
        w = Robolectric.buildActivity(ActivityHelpScreen.class).setup().get();
        w.findViewById(R.id.buttonProcedi).performClick();
        assertEquals(9, ActivityMain.current_page);
        assertNull(shadowOf(w).getNextStartedActivity());
        assertEquals(R.drawable.image_40a_nonotificationaccess, image(w, R.id.imageView2));
        assertTrue(TestData.text(w, R.id.didascalia).startsWith("Questo telefono non permette"));
    }

    /** The gear opens the help hub; its pages and arrows. */
    @Test
    public void gearOpensHelpHubWithPagesAndArrows() {
        ActivityHelpScreen hub = openHub();
        ViewFlipper flipper = hub.findViewById(R.id.view_flipper);
        // The hub opens on its first child with a version label, no Proceed and the right arrow
        // shown.
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(TestData.text(hub, R.id.textVer).contains("Ver."));
        assertEquals(View.GONE, hub.findViewById(R.id.buttonProcedi).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.imageRight).getVisibility());

        hub.findViewById(R.id.imageHeader1).performClick();
        assertTrue(lastStarted(hub).getDataString().endsWith("videoINSTALLA2.html"));
        // Footers 2 and 3 flip to children 1 and 2; the caption on child 1 must carry no raw
        // "$$$", and buttonbacktitle3 returns to child 0.
        hub.findViewById(R.id.imageFooter2).performClick();
        assertEquals(1, flipper.getDisplayedChild());
        assertFalse(TestData.text(hub, R.id.didascalia).contains("$$$"));
        hub.findViewById(R.id.buttonbacktitle2).performClick();
        hub.findViewById(R.id.imageFooter3).performClick();
        assertEquals(2, flipper.getDisplayedChild());
        // On child 2 a finger lifted at x 10, three quarters of screenheight down, opens this
        // package's store listing.
        hub.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, ActivityHelpScreen.screenheight * 3 / 4, 0));
        assertEquals("market://details?id=com.telbevio.bigcontacts", lastStarted(hub).getDataString());
        hub.findViewById(R.id.buttonbacktitle3).performClick();
        assertEquals(0, flipper.getDisplayedChild());

        // The right arrows open ActivityOptions on option page 1 or 6; the left arrow returns to
        // ActivityMain on its main page.
        hub.findViewById(R.id.imageRight).performClick();
        assertEquals(ActivityOptions.class.getName(), className(lastStarted(hub)));
        assertEquals(1, ActivityMain.optionPage);
        hub.findViewById(R.id.imageGoRight).performClick();
        assertEquals(ActivityOptions.class.getName(), className(lastStarted(hub)));
        assertEquals(6, ActivityMain.optionPage);
        hub.findViewById(R.id.imageLeft).performClick();
        assertEquals(ActivityMain.class.getName(), className(lastStarted(hub)));
        assertEquals(ActivityMain.Status.MAIN_PAGE, ActivityMain.status);
    }

    /** The topic chooser opens a help page; its text, figure and buttons; no-more-warnings; "No" switches the call dialog off. */
    @Test
    public void topicChooserOpensHelpPageWhoseButtonsWork() {
        ActivityHelpScreen hub = openHub();
        // Topic 13 is the call-test help page; its figure must be laid out with a positive height.
        ActivityController<ActivityHelpTool> c = openTopic(hub, 13);
        ActivityHelpTool page = c.get();
        assertTrue(TestData.text(page, R.id.textCentral).startsWith("PROVA DELLA CHIAMATA\n\nDurante la prova"));
        assertEquals(R.drawable.image_6_replytocall, image(page, R.id.imageFIG));
        assertTrue(page.findViewById(R.id.imageFIG).getLayoutParams().height > 0);
        assertEquals("Sì", TestData.text(page, R.id.buttonQuit));
        assertEquals(View.VISIBLE, page.findViewById(R.id.but2).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.imageArrow).getVisibility());

        // The box saves nomorewarnings at once; but1 then saves the call dialog as off and closes
        // the page.
        page.findViewById(R.id.checknowarnings).performClick();
        assertTrue(TestData.saved().getBoolean("nomorewarnings", false));
        page.findViewById(R.id.but1).performClick();
        assertFalse(ActivityMain.isCallingDialog);
        assertFalse(TestData.saved().getBoolean("isCallingDialog", true));
        assertTrue(page.isFinishing());

        ActivityMain.nomorewarnings = false;
        ActivityMain.getPreferences(page);
        assertTrue(ActivityMain.nomorewarnings);

        // ticked, help that opens by itself stays shut; help asked for still opens
        ActivityHelpTool.showing = false;
        ActivityHelpTool.prev_help_item_index = 0;
        assertNull(shadowOf(Robolectric.buildActivity(SettingApps.class).setup().get()).getNextStartedActivity());
        openTopic(hub, 13);
    }

    /** Each help-page command starts its screen, requests or saves its setting. */
    @Test
    public void helpPageCommandsDoTheirWork() {
        ActivityHelpScreen hub = openHub();
        // Each row holds the topic position, the clicked view, the expected class name or action,
        // and the expected optionPage, where null leaves it unchecked.
        Object[][] cases = {   // topic, view, started class or action, optionPage
                {10, R.id.imageFIG, ActivityOptions.class.getName(), 2},
                {15, R.id.imageFIG, ActivityOptions.class.getName(), 6},
                {8, R.id.but1, ActivityContactsList.class.getName(), 3},
                {5, R.id.but1, LISTENER_SETTINGS, null},
                {14, R.id.but1, LISTENER_SETTINGS, null},
                {6, R.id.but1, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, null},
                {7, R.id.but1, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, null},
                {1, R.id.but1, Intent.ACTION_VIEW, null}};   // @YPvideoPRELUDE
        for (Object[] k : cases) {
            ActivityController<ActivityHelpTool> c = openTopic(hub, (Integer) k[0]);
            c.get().findViewById((Integer) k[1]).performClick();
            Intent i = lastStarted(c.get());
            // Explicit intents are compared by class name, implicit ones (topics 5, 14, 6, 7 and
            // 1) by action.
            assertEquals("topic " + k[0], k[2], i.getComponent() != null ? className(i) : i.getAction());
            if (k[3] != null) assertEquals(k[3], ActivityMain.optionPage);
            c.destroy();
        }
        // Quit on topic 6 requests permissions, READ_CONTACTS among them, and leaves the page
        // open; the all-granted result under the page's request code sets canDoPhone and then
        // finishes it.
        ActivityController<ActivityHelpTool> c = openTopic(hub, 6);
        c.get().findViewById(R.id.buttonQuit).performClick();
        String[] asked = shadowOf(c.get()).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.READ_CONTACTS));
        assertFalse(c.get().isFinishing());   // still there to take the result
        ActivityMain.canDoPhone = false;
        int[] granted = new int[asked.length];   // PERMISSION_GRANTED is 0
        c.get().onRequestPermissionsResult(ActivityHelpTool.MY_PERMISSION_REQUEST_PHONE_CONTACTS, asked, granted);
        assertTrue(ActivityMain.canDoPhone);
        assertTrue(c.get().isFinishing());
        c.destroy();

        // Quit on topic 12 saves the call dialog as on and starts the overlay permission screen
        // for a result from the activity returned by getCustomAppContext, so that activity's
        // shadow holds the intent.
        ActivityMain.isCallingDialog = false;
        c = openTopic(hub, 12);
        c.get().findViewById(R.id.buttonQuit).performClick();
        assertTrue(TestData.saved().getBoolean("isCallingDialog", false));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf((Activity) ActivityMain.getCustomAppContext()).getNextStartedActivityForResult().intent.getAction());
        c.destroy();
    }

    // ---------------------------------------------------------------------------------------

    /** ActivityMain with no saved preferences, followed into the wizard it starts. */
    private ActivityHelpScreen firstRun() {
        // Empty preferences and phase 0 make ActivityMain start the wizard; building it from that
        // exact intent passes on any extras ActivityMain put in it.
        TestData.context().getSharedPreferences("VEDOPOCO", 0).edit().clear().commit();
        MyService.initial_phase = 0;
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityHelpScreen.class.getName(), className(next));
        return Robolectric.buildActivity(ActivityHelpScreen.class, next).setup().get();
    }

    /** The main screen past the wizard, and its gear. */
    private ActivityHelpScreen openHub() {
        // Unlike firstRun, keeps the saved preferences; intents the main screen started while
        // opening are cleared so the next one read comes from the gear.
        TestData.saveContacts(TestData.contact("Anna", "3331234567", "A", false, true));
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.imageMenu).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityHelpScreen.class.getName(), className(next));
        return Robolectric.buildActivity(ActivityHelpScreen.class, next).setup().get();
    }

    /** The hub's help icon: the topic chooser, pick one, OK, and the help page it starts. */
    private ActivityController<ActivityHelpTool> openTopic(ActivityHelpScreen hub, int topic) {
        // Header 5 shows the chooser, which must list every ActivityHelpTool.items entry; topic is
        // the list position picked.
        hub.findViewById(R.id.imageHeader5).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ActivityHelpTool.items.length, chooser.getListView().getCount());
        shadowOf(chooser).clickOnItem(topic);
        ok(chooser);
        Intent page = shadowOf(hub).getNextStartedActivity();
        assertEquals(ActivityHelpTool.class.getName(), className(page));
        return Robolectric.buildActivity(ActivityHelpTool.class, page).setup();
    }

    /** Dialog buttons answer through a message on the main looper. */
    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog openSectionMenu(ActivityHelpScreen w) {
        w.findViewById(R.id.buttonhelpwizard).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Page 7: accept while ringing, then the line is in state1; close, then it is in state2. */
    private void callTest(ActivityHelpScreen w, String state1, String state2) {
        // Ringing before the first button makes the reply step start on an incoming call; after
        // each button the line state changes and 1 s of simulated time lets the step see it.
        MyPhoneCallReceiver.phonestate = TelephonyManager.EXTRA_STATE_RINGING;
        w.findViewById(R.id.buttonspecial1).performClick();
        MyPhoneCallReceiver.phonestate = state1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        w.findViewById(R.id.buttonspecial2).performClick();
        MyPhoneCallReceiver.phonestate = state2;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void resolve(String action) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = "com.android.settings.Listeners";
        shadowOf(TestData.context().getPackageManager()).addResolveInfoForIntent(new Intent(action), ri);
    }

    private static Intent lastStarted(Activity a) {
        // Takes the most recently started intent, then clears the queue so later reads see only
        // newer starts.
        Intent last = shadowOf(a).getNextStartedActivity();
        shadowOf(a).clearNextStartedActivities();
        return last;
    }

    private static String className(Intent i) {
        return i.getComponent().getClassName();
    }

    private static int image(Activity a, int id) {
        // The resource id the view's drawable was created from, as Robolectric records it.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
