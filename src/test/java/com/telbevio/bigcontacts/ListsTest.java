/*
 * Robolectric tests of the list screens reached from the main screen: missed calls, the keypad
 * with its history, the contacts and the apps list. Tests save contacts and preferences through
 * TestData, often create MyService so it loads the saved calls into MyService.callList, build
 * ActivityMain and go through open, which clicks a view, waits past a delay and builds the
 * activity started. Checks read ListView rows, started intents, text spoken by MyService.ttobj,
 * toasts and callList, and tearDown clears the static state the screens share.
 */
package com.telbevio.bigcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * The two contacts differ in their last flag; only the first one stays under the favourites
     * filter.
     */
    private static final String ANNA = TestData.contact("Anna", "3331234567", "A", false, true);
    private static final String BRUNO = TestData.contact("Bruno", "3479876543", "B", false, false);

    @Before
    public void setUp() {
        // Idle call, main page, an empty keypad number and the base switches are committed before
        // ActivityMain is built; CALL_PHONE is granted so taps can be expected to start call
        // intents.
        ActivityMain.callstatus = ActivityMain.callStatus.IDLE;
        ActivityMain.status = ActivityMain.Status.MAIN_PAGE;
        ActivityKeyboard.OutgoingNumber = "";
        TestData.prefs().putBoolean("isenabled", true).putBoolean("islostcalls", true)
                .putBoolean("islongclick", false).putBoolean("ismessaggi1", false)
                .putBoolean("isELDERmode", false).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    @After
    public void tearDown() {
        // Also empties callList and drops the speech object so nothing recorded or spoken carries
        // over.
        ActivityMain.callstatus = ActivityMain.callStatus.IDLE;
        ActivityMain.status = ActivityMain.Status.MAIN_PAGE;
        ActivityMain.callingnumber = "";
        ActivityMain.islongclick = false;
        ActivityMain.iscontactlist = false;
        ActivityMain.contactlistpref = false;
        ActivityMain.toggleflash = false;
        ActivityMain.notify_apps = "";
        ActivityKeyboard.OutgoingNumber = "";
        MyService.callList.clear();
        MyService.ttobj = null;
    }

    /** The missed-calls tile lists the missed calls; a row calls back, speaks, deletes; delete all empties. */
    @Test
    public void missedCallsListCallsBackSpeaksAndDeletes() {
        TestData.saveContacts(ANNA, BRUNO);
        // Type "1" marks a missed call and "2" an outgoing one (a keypad call is recorded as "2"),
        // and the last number is a count, so the list shows two rows and the first reads "(2)" and
        // speaks "2 chiamate".
        TestData.prefs().putString("jsonCALLS", "{\"CALL\":[" + TestData.call("3331234567", "Anna", "", "01-gen-2026 10:00:00", "1", 2)
                + "," + TestData.call("3479876543", "Bruno", "", "02-gen-2026 11:00:00", "2", 1)
                + "," + TestData.call("021234567", "?", "", "03-gen-2026 12:00:00", "1", 1) + "]}").commit();
        Robolectric.buildService(MyService.class).create();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();

        ActivityCallsList calls = open(main, R.id.LOSTCALLS, ActivityCallsList.class);
        ListView list = calls.findViewById(R.id.list);
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Anna (2)", text(row, R.id.Itemtitle));
        assertEquals("3331234567", text(row, R.id.Itemdescr));
        assertEquals("01-gen-2026 10:00:00", text(row, R.id.Itemdate));

        // Row 1 is the unknown number; idle(0) runs the posted dial.
        list.getChildAt(1).findViewById(R.id.buttonCall).performClick();
        idle(0);
        assertEquals("tel:021234567", nextStarted().getDataString());

        list.getChildAt(0).findViewById(R.id.buttonTTS).performClick();
        assertEquals("2 chiamate da Anna. 01-gen-2026 10:00:00", shadowOf(MyService.ttobj).getLastSpokenText());

        // Rows map to missed entries only: deleting row 1 removes callList entry 2, leaving two
        // entries with the outgoing one at index 1.
        list.getChildAt(1).findViewById(R.id.buttonDelete).performClick();
        assertEquals(2, MyService.callList.size());
        assertEquals("Bruno", MyService.callList.get(1).getPerson());

        // The screen's delete empties callList, outgoing entries included; the rows go once the
        // looper runs.
        calls.findViewById(R.id.buttonDelete).performClick();
        assertEquals(0, MyService.callList.size());
        idle(0);
        assertEquals(0, list.getChildCount());
    }

    /** The keypad speaks digits, DEL and short numbers; CALL places one call and records it; PAST, BACK. */
    @Test
    public void keypadCallsTheNumberOnceAndRecordsIt() {
        TestData.saveContacts(ANNA);
        TestData.prefs().putBoolean("istastiera", true).putBoolean("isspeakingtastiera", true).commit();
        Robolectric.buildService(MyService.class).create();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ActivityKeyboard keypad = open(main, R.id.imageKeyboard, ActivityKeyboard.class);

        // Each key is spoken; DEL removes the 9 and says "Annulla", and CALL on the lone "3" is
        // refused aloud.
        type(keypad, "39");
        assertEquals("9", shadowOf(MyService.ttobj).getLastSpokenText());
        keypad.findViewById(R.id.KeyDEL).performClick();
        assertEquals("Annulla", shadowOf(MyService.ttobj).getLastSpokenText());
        keypad.findViewById(R.id.KeyCALL).performClick();
        assertEquals("Numero non valido", shadowOf(MyService.ttobj).getLastSpokenText());

        // The remaining "3" plus these nine digits make the ten-digit number shown.
        type(keypad, "331234567");
        assertEquals("3331234567", ((TextView) keypad.findViewById(R.id.editNUMBER)).getText().toString());
        // Exactly one ACTION_CALL is started; the call is recorded as outgoing under the contact
        // matched by number, and the reopened keypad shows that number.
        keypad.findViewById(R.id.KeyCALL).performClick();
        idle(0);
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:3331234567", call.getDataString());
        assertNull(nextStarted());
        assertEquals("2", MyService.callList.get(0).getType());
        assertEquals("Anna", MyService.callList.get(0).getPerson());
        ActivityMain.callstatus = ActivityMain.callStatus.IDLE; // the call is over
        ActivityKeyboard again = open(main, R.id.imageKeyboard, ActivityKeyboard.class);
        assertEquals("3331234567", TestData.text(again, R.id.editNUMBER));

        // PAST opens the history with the contact on top; BACK finishes the keypad.
        ActivityCallsList past = open(keypad, R.id.KeyPAST, ActivityCallsList.class);
        assertEquals("Anna", text(((ListView) past.findViewById(R.id.list)).getChildAt(0), R.id.Itemtitle));
        keypad.findViewById(R.id.KeyBACK).performClick();
        assertTrue(keypad.isFinishing());
    }

    /** The contacts tile lists all contacts or the favourites only; a tap or a long press calls. */
    @Test
    public void phoneBookShowsAllOrFavouritesAndCalls() {
        TestData.saveContacts(ANNA, BRUNO);
        // The whole phone book is shown first, with the favourites switch off.
        TestData.prefs().putBoolean("iscontactlist1", true).putBoolean("contactlistpref", false).commit();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ActivityCONTATTIList book = open(main, R.id.ADDRESSBOOK, ActivityCONTATTIList.class);
        ListView list = book.findViewById(R.id.list);
        assertEquals(2, list.getChildCount());
        assertEquals("Bruno", text(list.getChildAt(1), R.id.Itemtitle));

        list.performItemClick(list.getChildAt(1), 1, 1);
        idle(0);
        assertEquals("tel:3479876543", nextStarted().getDataString());

        // The favourites button filters down to one row and saves the switch; a long press on that
        // row's call button dials too.
        book.findViewById(R.id.buttonPreferiti).performClick();
        idle(0);
        assertEquals(1, list.getChildCount());
        assertTrue(TestData.context().getSharedPreferences("VEDOPOCO", 0).getBoolean("contactlistpref", false));
        list.getChildAt(0).findViewById(R.id.buttonCall).performLongClick();
        idle(0);
        assertEquals("tel:3331234567", nextStarted().getDataString());
    }

    /** The apps icon lists silent mode, torch, maps, alarm clock and the enabled apps; taps act. */
    @Test
    @Config(qualifiers = "h800dp")
    public void appsListTogglesSilenceAndTorchAndLaunchesApps() {
        TestData.saveContacts(ANNA);
        // notify_apps adds the radio package after the four built-in entries; both apps get
        // launcher activities, and a back camera with flash plus a normal ringer give the torch
        // and silent rows something to switch.
        TestData.prefs().putBoolean("isapplaunch", true).putBoolean("isSILENTapp", true).putBoolean("isTORCHapp", true)
                .putBoolean("isWHEREapp", true).putBoolean("isALARMCLOCKapp", true)
                .putString("notify_apps", "com.example.radio:;").commit();
        ActivityMain.toggleflash = false;
        install("com.android.deskclock", "Orologio");
        install("com.example.radio", "Radio");
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        CameraManager cameras = (CameraManager) TestData.context().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", back);
        AudioManager audio = (AudioManager) TestData.context().getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();

        ActivityAPPList apps = open(main, R.id.imageApps, ActivityAPPList.class);
        ListView list = apps.findViewById(R.id.list);
        String[] titles = {"Silenzioso", "Torcia", "Dove sono", "Sveglia", "Radio"};
        // The screen is made 800dp tall so all five rows are laid out, since getChildCount counts
        // only the rows the ListView has created views for.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], text(list.getChildAt(i), R.id.Itemtitle));

        // Silent turns the normal ringer to vibrate, torch lights camera "0", and the radio row
        // launches that package and closes the list.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        list.performItemClick(list.getChildAt(4), 4, 4);
        assertEquals("com.example.radio", nextStarted().getComponent().getPackageName());
        assertTrue(apps.isFinishing());
    }

    /** Outgoing history: a repeated keypad call merges into one counted row that moves to the top, the
     *  other entries keeping their order; row actions act on outgoing entries only. */
    @Test
    public void outgoingHistoryRowsMapToOutgoingEntries() {
        TestData.saveContacts(ANNA, BRUNO);
        // Two missed and two outgoing calls, the last outgoing one to 0551234, which the keypad
        // then dials again.
        TestData.prefs().putBoolean("istastiera", true).putString("jsonCALLS", "{\"CALL\":["
                + TestData.call("3331234567", "Anna", "", "01-gen-2026 10:00:00", "1", 1) + ","
                + TestData.call("3479876543", "Bruno", "", "02-gen-2026 11:00:00", "2", 1) + ","
                + TestData.call("021234567", "?", "", "03-gen-2026 12:00:00", "1", 1) + ","
                + TestData.call("0551234", "?", "", "04-gen-2026 13:00:00", "2", 1) + "]}").commit();
        Robolectric.buildService(MyService.class).create();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ActivityKeyboard keypad = open(main, R.id.imageKeyboard, ActivityKeyboard.class);
        type(keypad, "0551234");
        keypad.findViewById(R.id.KeyCALL).performClick();
        idle(0);
        // The repeated call leaves the other entries in place: index 1 still holds the first
        // contact's call.
        assertEquals("Anna", MyService.callList.get(1).getPerson());

        ActivityCallsList past = open(keypad, R.id.KeyPAST, ActivityCallsList.class);
        ListView list = past.findViewById(R.id.list);
        // The history shows only outgoing rows: the merged number counted "(2)" on top, then the
        // second contact; delete-all is hidden here.
        assertEquals(2, list.getChildCount());
        assertEquals("? (2)", text(list.getChildAt(0), R.id.Itemtitle));
        assertEquals(View.GONE, past.findViewById(R.id.buttonDelete).getVisibility());

        list.getChildAt(1).findViewById(R.id.buttonTTS).performClick();
        assertEquals("Chiamata da Bruno. 02-gen-2026 11:00:00", shadowOf(MyService.ttobj).getLastSpokenText());
        // Deleting that row drops callList from 4 to 3; getNumCalls adds the entry counts, so
        // missed gives 1 + 1 and outgoing gives the merged entry's 2.
        list.getChildAt(1).findViewById(R.id.buttonDelete).performClick();
        assertEquals(3, MyService.callList.size());
        assertEquals(2, ActivityMain.getNumCalls("1"));
        assertEquals(2, ActivityMain.getNumCalls("2"));
    }

    /** Long-click mode: taps on the tile and the rows only warn; long presses open and call. */
    @Test
    public void longClickModeActsOnLongPressOnly() {
        TestData.saveContacts(ANNA);
        TestData.prefs().putBoolean("islongclick", true).putString("jsonCALLS", "{\"CALL\":["
                + TestData.call("3331234567", "Anna", "", "01-gen-2026 10:00:00", "1", 1) + "]}").commit();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Drops starts made while the main screen opened.
        clearStarted();
        // A plain tap starts nothing even past the delay and only shows a toast; the long press
        // then opens the list.
        main.findViewById(R.id.LOSTCALLS).performClick();
        idle(300);
        assertNull(nextStarted());
        assertEquals("Tieni premuto più a lungo", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.LOSTCALLS).performLongClick();
        idle(300);
        ActivityCallsList calls = Robolectric.buildActivity(ActivityCallsList.class, nextStarted()).setup().get();
        idle(0);
        ListView list = calls.findViewById(R.id.list);
        // Toasts are reset so the count covers only the three row actions, none of which dials or
        // deletes; a long press on the call button then dials.
        ShadowToast.reset();
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.getChildAt(0).findViewById(R.id.buttonCall).performClick();
        list.getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        idle(0);
        assertNull(nextStarted());
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(1, MyService.callList.size());

        list.getChildAt(0).findViewById(R.id.buttonCall).performLongClick();
        idle(0);
        assertEquals("tel:3331234567", nextStarted().getDataString());
    }

    // ---- helpers

    /** Clicks a view of the main screen and builds the activity it starts (after the 250 ms delay). */
    private static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        // idle(300) outlasts the click delay; the final idle(0) runs work posted during setup
        // before the caller reads any view.
        clearStarted();
        from.findViewById(id).performClick();
        idle(300);
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(0);
        return activity;
    }

    /**
     * Each character maps to the view named "Key" plus that character; getIdentifier gives 0 when
     * no such view exists, so only keypad characters can be typed.
     */
    private static void type(ActivityKeyboard keypad, String digits) {
        for (char c : digits.toCharArray())
            keypad.findViewById(keypad.getResources().getIdentifier("Key" + c, "id", keypad.getPackageName())).performClick();
    }

    /** An installed app with a launcher activity. */
    private static void install(String pkg, String label) {
        // Registers pkg.Main with a MAIN/LAUNCHER filter so the app can be resolved and launched.
        TestData.install(pkg, label);
        ShadowPackageManager pm = shadowOf(TestData.context().getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    private static Intent nextStarted() {
        // The application's queue collects starts from every activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void clearStarted() {
        while (nextStarted() != null) { }
    }

    private static void idle(long ms) {
        // Runs tasks due within ms of simulated time; 0 runs only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
