/*
 * Drives ActivityMain through its real startup path (SplashActivity's launch intent) and checks
 * what users see and start by dispatching real MotionEvents at view centres or fractions of them.
 * Contacts and preferences are written through TestData before each start. Results are read from
 * view texts, visibility, spoken text, toasts and the next started activity. Many ActivityMain
 * fields are static and outlive an activity instance, so resetStatics runs before and after every
 * test. Between gestures the main looper is drained, or advanced by a fixed time for delayed work
 * such as the SOS countdown.
 */
package com.telbevio.bigcontacts;

import static com.telbevio.bigcontacts.TestData.contact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The main screen (ActivityMain as SplashActivity opens it), driven by real touches. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Going by these tests, the last flag marks a favourite (Bruno, with false, is skipped by the
     * arrows) and the one before it marks an SOS contact; Anna is a favourite without it.
     */
    private static final String ANNA = contact("Anna", "111", "A", false, true);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs the same reset as the @After method, so even the first test starts from the
        // defaults listed there.
        resetStatics();
        // Tests that expect an ACTION_CALL intent, or telecom answer and end calls, run with these
        // two permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS);
    }

    /** The arrows and a horizontal swipe move through the favourites (non-favourites skipped). */
    @Test
    public void arrowsAndSwipeBrowseTheFavourites() {
        // Only Anna and Carla are favourites, so the index counts two of them and Bruno never
        // appears.
        TestData.saveContacts(ANNA, contact("Bruno", "222", "B", false, false),
                contact("Carla", "333", "C", false, true));
        ActivityMain main = startMain();
        TextView name = main.findViewById(R.id.TextNameContact);
        assertEquals("Anna", name.getText().toString());

        // From Anna the next favourite is Carla, which is 2 of 2.
        tap(main, main.findViewById(R.id.imageRighttArrow));
        assertEquals("Carla", name.getText().toString());
        assertEquals("2/2", TestData.text(main, R.id.TextIndexContact));

        // A swipe of +100 px (to the right) goes back one favourite and -100 px goes forward. From
        // Carla, +100 gives Anna, and -100 then gives Carla again.
        swipe(main, main.findViewById(R.id.imageCONTATTO), 100);
        assertEquals("Anna", name.getText().toString());
        swipe(main, main.findViewById(R.id.imageCONTATTO), -100);
        assertEquals("Carla", name.getText().toString());
        tap(main, main.findViewById(R.id.imageLeftArrow));
        assertEquals("Anna", name.getText().toString());
    }

    /** The 2x2 and 3x3 grids show the favourites of the current page. */
    @Test
    public void gridsShowTheFavouritesOfThePage() throws Exception {
        // Ten favourites with two per row make four per page: pages hold A0-A3, A4-A7 and A8-A9,
        // so ceil(10/4) = 3 pages and the second shows "2/3".
        favourites(10);
        TestData.prefs().putInt("nContattiPerRiga", 2).commit();
        ActivityMain main = startMain();
        assertEquals("A0 A1 A2 A3", cells(main, "TextNameContact", 4));
        swipe(main, main.findViewById(R.id.imageCONTATTO0), -100);
        assertEquals("A4 A5 A6 A7", cells(main, "TextNameContact", 4));
        assertEquals("2/3", TestData.text(main, R.id.TextIndexContact2));

        // The page number is static and outlives the activity, so it goes back to 0 before the 3x3
        // start.
        setPage(0);
        TestData.prefs().putInt("nContattiPerRiga", 3).commit();
        main = startMain();
        tap(main, main.findViewById(R.id.imageRighttArrow));
        // Nine per page leaves only A9 on page 2. The two empty cells join as "A9" + " " + "" + "
        // " + "", which is "A9  ".
        assertEquals("A9  ", cells(main, "TextName3Contact", 3));
        assertEquals("2/2", TestData.text(main, R.id.TextIndexContact3));
    }

    /** A tap on the contact selects it and shows the call area; a tap there calls the number. */
    @Test
    public void tapContactThenCallAreaCallsTheFavourite() {
        TestData.saveContacts(contact("Anna", "3331234567", "A", false, true));
        ActivityMain main = startMain();
        View callArea = main.findViewById(R.id.imageCALL);
        // The call area stays hidden until a contact has been selected.
        assertEquals(View.GONE, callArea.getVisibility());

        tap(main, main.findViewById(R.id.imageCONTATTO));
        assertEquals(View.VISIBLE, callArea.getVisibility());
        tap(main, callArea);

        assertCall(main, "tel:3331234567");
    }

    /** In a grid: the touched cell picks its favourite, the call area calls that one. */
    @Test
    public void gridCellTouchedIsTheOneCalled() {
        // Five favourites in a 2x2 grid: page 1 holds A0-A3 with numbers 100-103, so cell 3 is A3
        // and dials 103.
        favourites(5);
        TestData.prefs().putInt("nContattiPerRiga", 2).commit();
        ActivityMain main = startMain();
        tap(main, main.findViewById(R.id.imageCONTATTO3));
        assertEquals(3, ActivityMain.nSlotWanttocall);
        assertEquals(View.VISIBLE, main.findViewById(R.id.screenlock0).getVisibility());
        tap(main, main.findViewById(R.id.imageCALL));
        assertCall(main, "tel:103");

        // an empty cell of the last page selects nothing
        ActivityMain.callstatus = ActivityMain.callStatus.IDLE;
        // Page 2 holds only A4, in cell 0. Cell 1 is empty, so the slot stays -1 and the call area
        // stays hidden.
        tap(main, main.findViewById(R.id.imageRighttArrow));
        tap(main, main.findViewById(R.id.imageCONTATTO1));
        assertEquals(-1, ActivityMain.nSlotWanttocall);
        assertEquals(View.GONE, main.findViewById(R.id.imageCALL).getVisibility());
    }

    /** The page left beyond the favourites (contacts removed meanwhile) falls back to the first one. */
    @Test
    public void pageBeyondTheFavouritesFallsBackToTheFirst() {
        // Two right taps move to the third page, index 2, showing A2. That page index is what
        // survives into the next start.
        favourites(3);
        ActivityMain main = startMain();
        tap(main, main.findViewById(R.id.imageRighttArrow));
        tap(main, main.findViewById(R.id.imageRighttArrow));
        assertEquals("A2", TestData.text(main, R.id.TextNameContact));

        // With only one favourite left, page 2 no longer exists, and the next start shows A0 as
        // 1/1 and calls its number 100.
        favourites(1);
        main = startMain();
        assertEquals("A0", TestData.text(main, R.id.TextNameContact));
        assertEquals("1/1", TestData.text(main, R.id.TextIndexContact));
        tap(main, main.findViewById(R.id.imageCONTATTO));
        tap(main, main.findViewById(R.id.imageCALL));
        assertCall(main, "tel:100");
    }

    /** phoneCall's number rules: '+' dials as "00", '*' and '#' go encoded. */
    @Test
    public void phoneCallRewritesPlusAndEncodesCodes() {
        TestData.saveContacts(ANNA);
        ActivityMain main = startMain();
        // The leading '+' becomes "00", so "+393331234567" dials "00393331234567".
        sendPhoneCall("+393331234567");
        assertCall(main, "tel:00393331234567");
        // In the data string '#' is percent-encoded as %23. The decoded scheme-specific part still
        // gives back "*21#" unchanged.
        sendPhoneCall("*21#");
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals("tel:*21%23", call.getDataString());
        assertEquals("*21#", call.getData().getSchemeSpecificPart());
    }

    /** While ringing, the right half of the dialog answers, the left half ends; minimise hides the app. */
    @Test
    @Config(shadows = RecordingTelecom.class)
    public void ringingCallIsAnsweredOrEndedFromTheDialog() {
        TestData.saveContacts(contact("Anna", "3331234567", "A", false, true));
        TestData.prefs().putBoolean("bMinimizeAppWhenCalling", true).commit();
        ActivityMain main = startMain();
        // The shadow's counters are static, so they are zeroed before this test counts on them.
        RecordingTelecom.accepted = 0;
        RecordingTelecom.ended = 0;
        // Ringing state is set directly, and the "refresh" broadcast makes the activity redraw
        // from it and show the reply dialog.
        ActivityMain.callingnumber = "3331234567";
        ActivityMain.callstatus = ActivityMain.callStatus.INGOINGCALLING;
        broadcast(new Intent("Msg").putExtra("command", "refresh"));
        View dialog = main.findViewById(R.id.imageREPLY);
        assertEquals(View.VISIBLE, dialog.getVisibility());

        // x at 30% of the dialog's width is in the left half (end call); 70% is in the right half
        // (answer).
        touch(main, at(dialog, 0.3f, 0.5f), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(1, RecordingTelecom.ended);
        touch(main, at(dialog, 0.7f, 0.5f), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(1, RecordingTelecom.accepted);

        // imageDROP is the minimise control that bMinimizeAppWhenCalling enables; the flag it sets
        // is checked before and after.
        assertFalse(ActivityMain.isClosedDuringCall);
        tap(main, main.findViewById(R.id.imageDROP));
        assertTrue(ActivityMain.isClosedDuringCall);
    }

    /** The SOS icon speaks a countdown shown in textSOS, then calls the SOS contact. */
    @Test
    public void sosCountsDownAloudThenCallsTheSosContact() {
        // Bruno is the only SOS contact, so the countdown ends by dialling 222.
        TestData.saveContacts(ANNA, contact("Bruno", "222", "B", true, true));
        ActivityMain main = startMain();
        // Started after the activity so the tap below speaks through this service's text-to-speech
        // object.
        ShadowTextToSpeech tts = startSpeech();

        tap(main, main.findViewById(R.id.imageSOS));
        assertEquals(app.getString(R.string.send_sos_in), tts.getLastSpokenText());
        TextView countdown = main.findViewById(R.id.textSOS);

        // One second in, the countdown shows and speaks "9". Nine more seconds take it down to
        // "1", after which the text hides and the call starts.
        idleFor(1000);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("9", tts.getLastSpokenText());
        assertEquals("9", countdown.getText().toString());
        idleFor(9000);
        assertEquals("1", tts.getSpokenTextList().get(tts.getSpokenTextList().size() - 1));
        assertEquals(View.GONE, countdown.getVisibility());
        assertCall(main, "tel:222");
    }

    /** A tap on the countdown cancels it; without an SOS contact a warning is spoken. */
    @Test
    public void sosCancelledByTapAndWarnedWithoutSosContact() {
        // Bruno is the SOS contact, so the countdown starts; Anna is used later as a contact
        // without the SOS flag.
        TestData.saveContacts(contact("Bruno", "222", "B", true, true));
        ActivityMain main = startMain();
        ShadowTextToSpeech tts = startSpeech();
        tap(main, main.findViewById(R.id.imageSOS));
        idleFor(1000);
        // A tap on the visible countdown text cancels it. Ten more seconds then start no call.
        tap(main, main.findViewById(R.id.textSOS));
        idleFor(1000);
        assertEquals(app.getString(R.string.sos_cancelled), tts.getLastSpokenText());
        assertEquals(View.GONE, main.findViewById(R.id.textSOS).getVisibility());
        idleFor(10000);
        assertNull(shadowOf(main).getNextStartedActivity());

        // With only Anna saved there is no SOS contact, and the SOS tap only speaks a warning.
        TestData.saveContacts(ANNA);
        main = startMain();
        tap(main, main.findViewById(R.id.imageSOS));
        assertEquals(app.getString(R.string.send_sos_no_destinatari), tts.getLastSpokenText());
    }

    /** With Big SMS: at 0 the alert goes to com.telbevio.bigsms with the SOS numbers. */
    @Test
    public void sosWithMessagesSendsTheBigSmsAlert() {
        // Registers the messaging app's list activity, so the alert path is taken rather than a
        // phone call.
        installBigSms();
        TestData.saveContacts(contact("Anna", "111", "A", true, true), contact("Bruno", "222", "B", true, true));
        TestData.prefs().putBoolean("ismessaggi1", true).putString("textSOSMessage", "AIUTO").commit();
        ActivityMain main = startMain();
        // Starting with messages on first sends a count request; it is taken off the queue so the
        // next started activity is the alert.
        shadowOf(main).getNextStartedActivity(); // the count request of readTheNumberOfSMS
        ShadowTextToSpeech tts = startSpeech();
        tap(main, main.findViewById(R.id.imageSOS));
        assertEquals(app.getString(R.string.send_sos_sms_in), tts.getLastSpokenText());
        idleFor(10000);

        Intent alert = shadowOf(main).getNextStartedActivity();
        assertEquals("com.telbevio.bigsms", alert.getComponent().getPackageName());
        assertEquals("sendSMSAlert", alert.getStringExtra("comando"));
        // Each recipient extra is "number, name", in save order. A slot with no SOS contact holds
        // "-", as numero2 shows with two contacts.
        assertEquals("111, Anna", alert.getStringExtra("numero0"));
        assertEquals("222, Bruno", alert.getStringExtra("numero1"));
        assertEquals("-", alert.getStringExtra("numero2"));
        assertEquals("AIUTO", alert.getStringExtra("testo"));
    }

    /** In simplified mode the call area asks for speech; "chiama <name>" calls that contact. */
    @Test
    public void voiceDiallingCallsTheNamedContact() {
        // Maria is not a favourite; voice dialling still finds her by name.
        TestData.saveContacts(ANNA, contact("Maria", "444", "M", false, false));
        TestData.prefs().putBoolean("issimplified", true).commit();
        ActivityMain main = startMain();
        tap(main, main.findViewById(R.id.imageREPLY));
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());

        // The first result lacks the keyword and is passed over. The second, keyword plus "Maria",
        // selects the contact.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("buongiorno", app.getString(R.string.command_keyword) + " Maria")));
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, heard);
        assertCall(main, "tel:444");
    }

    /** The gear opens ActivityHelpScreen. */
    @Test
    public void gearOpensTheHelpScreen() {
        TestData.saveContacts(ANNA);
        ActivityMain main = startMain();
        tap(main, main.findViewById(R.id.imageMenu));
        assertOpened(main, ActivityHelpScreen.class);
    }

    /** Elder mode: password ending "0" wants a long press; ending "1" wants the status-bar tap code. */
    @Test
    public void elderModeNeedsLongPressOrTapCode() {
        TestData.saveContacts(ANNA);
        // Password "12340" ends in 0, which asks for a long press.
        TestData.prefs().putBoolean("isELDERmode", true).putString("password", "12340").commit();
        ActivityMain main = startMain();
        View gear = main.findViewById(R.id.imageMenu);
        // A short tap opens nothing and only shows the "press more times" toast.
        tap(main, gear);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.pressmoretimes), ShadowToast.getTextOfLatestToast());
        float[] p = at(gear, 0.5f, 0.5f);
        touch(main, p, MotionEvent.ACTION_DOWN);
        // Holds the press 100 ms past the long-press timeout so the view's long-click fires before
        // the UP event.
        idleFor(ViewConfiguration.getLongPressTimeout() + 100);
        touch(main, p, MotionEvent.ACTION_UP);
        assertOpened(main, ActivityHelpScreen.class);

        // Password "31241" ends in 1, which asks for the status-bar tap sequence.
        TestData.prefs().putString("password", "31241").commit();
        main = startMain();
        tap(main, main.findViewById(R.id.imageMenu));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.digitpassword), ShadowToast.getTextOfLatestToast());
        int[] keys = {R.id.imageSignal, R.id.imageVolumeStatus, R.id.imageBattery, R.id.imageSignal};
        // Four status-bar taps alone open nothing; the tap on the hour text completes the code and
        // opens the help screen.
        for (int key : keys) tap(main, main.findViewById(key));
        assertNull(shadowOf(main).getNextStartedActivity());
        tap(main, main.findViewById(R.id.TextHour));
        assertOpened(main, ActivityHelpScreen.class);
    }

    /** With messages on, the contacts tile offers Big SMS when missing and opens it once installed. */
    @Test
    public void contactsTileOpensBigSmsOrOffersIt() {
        TestData.saveContacts(ANNA);
        // With messages on and the messaging app missing, the contacts tile opens ActivityHelpTool
        // with the ">LOADSMS" command.
        TestData.prefs().putBoolean("ismessaggi1", true).commit();
        ActivityMain main = startMain();
        tap(main, main.findViewById(R.id.ADDRESSBOOK));
        // Advances the clock 250 ms before the started activity is read. The same wait is used
        // after the second tap.
        idleFor(250);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityHelpTool.class.getName(), help.getComponent().getClassName());
        assertEquals(">LOADSMS", help.getStringExtra("but1_cmd"));

        // Once the launcher activity is registered, the same tile opens it directly.
        installBigSms();
        tap(main, main.findViewById(R.id.ADDRESSBOOK));
        idleFor(250);
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName("com.telbevio.bigsms", "com.telbevio.bigsms.ActivitySMSList"), sms.getComponent());
    }

    /** Big SMS reports its message count (comando=sendNumberOfReceivedMessages); the tile shows it. */
    @Test
    public void reportedMessageCountIsShownOnTheTile() {
        TestData.saveContacts(ANNA);
        TestData.prefs().putBoolean("ismessaggi1", true).commit();
        // An ActivityMain started with this "comando" stores the count and finishes at once; it
        // shows no screen.
        Intent report = new Intent(app, ActivityMain.class).putExtra("comando", "sendNumberOfReceivedMessages").putExtra("numeroSMS", 7);
        ActivityMain reported = Robolectric.buildActivity(ActivityMain.class, report).setup().get();
        assertTrue(reported.isFinishing());
        assertEquals(7, app.getSharedPreferences("VEDOPOCO", 0).getInt("numSMSMessages", 0));

        // The static copy is cleared first, so the "7" on the tile must come from the stored
        // preference.
        ActivityMain.numSMSMessages = 0;
        ActivityMain main = startMain();
        assertEquals("7", TestData.text(main, R.id.TextNumberContacts));
    }

    /** The static state these jobs read, back to the app's defaults (main page, idle, page 0). */
    @After
    public void resetStatics() throws Exception {
        // Every assignment below restores a static field that some test changes, directly or
        // through the activity.
        ActivityMain.status = ActivityMain.Status.MAIN_PAGE;
        ActivityMain.callstatus = ActivityMain.callStatus.IDLE;
        ActivityMain.callingnumber = "";
        ActivityMain.nSlotWanttocall = -1;
        ActivityMain.nContattiPerRiga = 1;
        ActivityMain.isenabled = true;
        ActivityMain.issimplified = false;
        ActivityMain.ismessaggi = false;
        ActivityMain.isELDERmode = false;
        ActivityMain.isSOS = true;
        ActivityMain.islostcalls = true;
        ActivityMain.islongclick = false;
        ActivityMain.isCallingDialog = true;
        ActivityMain.isCallingDialogSMS = false;
        ActivityMain.isBigKeys = false;
        ActivityMain.bMinimizeAppWhenCalling = false;
        ActivityMain.isClosedDuringCall = false;
        ActivityMain.isTestedCallingDialog = false;
        ActivityMain.password = "12340";
        ActivityMain.input_password = "";
        ActivityMain.textSOSMessage = "BIG ALERT";
        ActivityMain.numSMSMessages = 0;
        ActivityHelpTool.showing = false;
        // Cleared so startSpeech creates a fresh service and reads the text-to-speech object that
        // service made.
        MyService.ttobj = null;
        // nCurrentPage is private, so it is set by reflection.
        setPage(0);
    }

    private ActivityMain startMain() {
        // The splash screen decides what to open; its next started intent, extras included, is the
        // one ActivityMain is built from.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        // Drains work the activity posted during setup, so the first assertions see the finished
        // screen.
        idle();
        return main;
    }

    /** n favourites A0, A1... with numbers 100, 101... */
    private static void favourites(int n) {
        String[] contacts = new String[n];
        // Numbers are "10" + i, giving 100-109 for n up to 10; the ten-favourite test's last is
        // 109.
        for (int i = 0; i < n; i++) contacts[i] = contact("A" + i, "10" + i, "A", false, true);
        TestData.saveContacts(contacts);
    }

    private ShadowTextToSpeech startSpeech() {
        // Creating the service sets MyService.ttobj, which the shadow wraps; spoken texts are read
        // from that shadow.
        Robolectric.buildService(MyService.class).create();
        return shadowOf(MyService.ttobj);
    }

    private void installBigSms() {
        ComponentName list = new ComponentName("com.telbevio.bigsms", "com.telbevio.bigsms.ActivitySMSList");
        // The activity alone is not enough: the MAIN/LAUNCHER filter makes the package resolve a
        // launch intent.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(list);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(list, launcher);
    }

    private void sendPhoneCall(String number) {
        // Same "Msg" local broadcast the app listens on, asking phoneCall to dial a raw number.
        broadcast(new Intent("Msg").putExtra("command", "phoneCall").putExtra("typeparam", "numero").putExtra("numero", number));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // Local broadcasts are delivered through the main looper, so it is drained before results
        // are checked.
        idle();
    }

    private static void assertCall(Activity main, String uri) {
        // Pops one started intent; a test that expects no call would find null here, and the next
        // line would fail.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(uri, call.getDataString());
    }

    private static void assertOpened(Activity main, Class<?> screen) {
        // Compares only the class name of the component, not its package.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    /** The texts of the first n grid cells (idPrefix0, idPrefix1...), space separated. */
    private String cells(Activity a, String idPrefix, int n) {
        String[] s = new String[n];
        // Cell ids are looked up by name, e.g. "TextNameContact" + 2 gives the id
        // TextNameContact2.
        for (int i = 0; i < n; i++) s[i] = TestData.text(a, app.getResources().getIdentifier(idPrefix + i, "id", app.getPackageName()));
        return String.join(" ", s);
    }

    private static float[] at(View v, float fx, float fy) {
        int[] loc = new int[2];
        // Window coordinates, matching what dispatchTouchEvent on the activity expects. With loc
        // (10, 40), a width of 200 and fx 0.3, x is 10 + 60 = 70.
        v.getLocationInWindow(loc);
        return new float[] {loc[0] + v.getWidth() * fx, loc[1] + v.getHeight() * fy};
    }

    /** Real touches on the activity window at p, one event per action, then the looper runs. */
    private static void touch(Activity a, float[] p, int... actions) {
        // Every event of one call shares this down time, so DOWN and UP form a single gesture;
        // metaState is 0.
        long down = SystemClock.uptimeMillis();
        for (int action : actions) {
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p[0], p[1], 0);
            // Each event is recycled right after dispatch and not reused.
            a.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    private static void tap(Activity a, View v) {
        touch(a, at(v, 0.5f, 0.5f), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    private static void swipe(Activity a, View v, float dx) {
        float[] p = at(v, 0.5f, 0.5f);
        float[] q = {p[0] + dx, p[1]};
        // Two calls, so the looper runs between DOWN and MOVE, as for a press followed by a drag.
        touch(a, p, MotionEvent.ACTION_DOWN);
        touch(a, q, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Unlike idle, this also moves the clock forward, so delayed posts within ms run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void setPage(int page) throws Exception {
        Field f = ActivityMain.class.getDeclaredField("nCurrentPage");
        f.setAccessible(true);
        // The field is static, so no instance is passed.
        f.setInt(null, page);
    }
}
