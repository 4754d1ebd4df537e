/*
 * Exercises the background side of the app: MyService's timed cycle, the phone-state receiver from
 * the manifest, the notification listener and the boot and restore receivers. Each test feeds them
 * broadcasts or calls and then moves Robolectric's paused main looper forward, so timers and
 * posted work run only when a test advances the clock. setUp restores every static flag of
 * ActivityMain, MyService and MyPhoneCallReceiver that the tests rely on, so no test depends on
 * what an earlier one left. RecordingTelecom counts the calls the app ends or accepts, and the
 * tests assert on those counters.
 */
package com.telbevio.bigcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * RecordingTelecom is installed as a shadow; its ended and accepted counters are zeroed in setUp
 * and read by the auto-close and auto-answer tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingTelecom.class)
public class BackgroundTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Anna with 3331234567 is the one saved contact, the known caller that the ringing tests
        // match against.
        TestData.saveContacts(TestData.contact("Anna", "3331234567", "A", false, true));
        ActivityMain.context = app; // set by the main screen, which as home screen is always there
        ActivityMain.isenabled = true;
        ActivityMain.isvoce = true;
        ActivityMain.issilenced = false;
        ActivityMain.issuoneria100 = false;
        ActivityMain.isELDERmode = false;
        ActivityMain.bAutoCloseCalls = false;
        ActivityMain.bAutoReplyToCall = false;
        // One ring is the baseline; only autoAnswerWaitsForTheRings raises it.
        ActivityMain.numsquilli = 1;
        ActivityMain.isClosedDuringCall = false;
        ActivityMain.isCheckPhonePhase = false;
        ActivityMain.notifyingAppname = "";
        ActivityMain.callingnumber = "";
        ActivityMain.status = ActivityMain.Status.MAIN_PAGE;
        ActivityMain.callstatus = ActivityMain.callStatus.IDLE;
        // Starting from IDLE means the first RINGING broadcast in a test is a fresh transition for
        // the receiver.
        MyPhoneCallReceiver.phonestate = TelephonyManager.EXTRA_STATE_IDLE;
        MyService.callList.clear();
        // The chained assignment zeroes both counters in one step.
        RecordingTelecom.ended = RecordingTelecom.accepted = 0;
    }

    @After
    public void noCallLeftRinging() {
        MyPhoneCallReceiver.phonestate = TelephonyManager.EXTRA_STATE_IDLE;
        ActivityMain.callstatus = ActivityMain.callStatus.IDLE;
    }

    /** Battery, signal and ringer reach the status bar; speech on the alarm stream; every 7.5 s
     *  a stuck call is reset with the bleep, then the main screen minimised during it comes back.
     *  While the first-run wizard runs the cycle skips its work but goes on. */
    @Test
    public void serviceCycleKeepsStatusBarAndCallStateCurrent() throws Exception {
        // 50 percent is later checked as 50 * max / 100 with integer division; with a maximum of
        // 7, for example, 350 / 100 gives volume 3 on the alarm stream.
        ActivityMain.volume = 50;
        // Every media source reports a 300 ms duration and no preparation delay, so the bleep
        // player can be prepared and started without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // A sticky broadcast stays available, so the service reads level 60 on USB power whenever
        // it asks for ACTION_BATTERY_CHANGED.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 60)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // Starts MyService with flags 0 and start id 1; its cycle is then scheduled on the main
        // looper.
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        // A single LTE cell at RSRP -90 is the signal reading that the cycle turns into the icon
        // checked below.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSignalStrength(
                SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                        CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build())).build());
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ActivityMain.callstatus = ActivityMain.callStatus.CALLING; // the call ended unnoticed
        ActivityMain.isClosedDuringCall = true;

        // These two checks run before any cycle has passed, so the speech stream and the alarm
        // volume come from the service's start.
        assertEquals(String.valueOf(AudioManager.STREAM_ALARM), MyService.myHashStream.get(TextToSpeech.Engine.KEY_PARAM_STREAM));
        assertEquals(50 * audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 100, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // With initial_phase 0 one full CYCLETIME passes and the stuck CALLING status is left
        // alone.
        MyService.initial_phase = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyService.CYCLETIME));
        assertEquals(ActivityMain.callStatus.CALLING, ActivityMain.callstatus);
        // With initial_phase 1 the next cycle does its work: the status goes back to IDLE, the
        // bleep plays and the three status-bar icons are refreshed.
        MyService.initial_phase = 1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyService.CYCLETIME));
        assertEquals(ActivityMain.callStatus.IDLE, ActivityMain.callstatus);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(bleepPlayer()).getState());
        assertEquals(R.drawable.icon_batterybar5, resId(main, R.id.barBattery));
        assertEquals(R.drawable.icon_signal2, resId(main, R.id.imageSignal));
        assertEquals(R.drawable.silent_on, resId(main, R.id.imageVolumeStatus));

        // Earlier starts, such as the one from ActivityMain's own setup, are popped first, so the
        // intent read after the third cycle is the one that restores the main screen.
        drainStartedActivities();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyService.CYCLETIME));
        Intent restore = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), restore.getComponent().getClassName());
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing ActivityMain in the task to the front
        // rather than creating another instance.
        assertTrue((restore.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    /** A known caller's name is spoken; ringing that ends unanswered is saved as a missed call. */
    @Test
    public void incomingCallIsAnnouncedAndRecordedWhenMissed() {
        startService();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "3331234567");
        // The incoming number equals the saved contact's, so the announcement uses the name.
        assertEquals("Ti chiama Anna", shadowOf(MyService.ttobj).getLastSpokenText());

        // IDLE right after RINGING, with no OFFHOOK between them, records the call in callList
        // with type "1" and stores it under jsonCALLS in the VEDOPOCO preferences.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        SMSData missed = MyService.callList.get(0);
        assertEquals("Anna", missed.getPerson());
        assertEquals("1", missed.getType());
        assertTrue(app.getSharedPreferences("VEDOPOCO", 0).getString("jsonCALLS", "").contains("3331234567"));
    }

    /** An unknown number is read digit by digit; an answered call is no missed call. */
    @Test
    public void unknownCallerIsSpelledAndAnsweredCallIsNotMissed() {
        startService();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0612");
        // 0612 matches no contact, so the spoken text is "?" followed by each digit and a space.
        assertEquals("Ti chiama ?0 6 1 2 ", shadowOf(MyService.ttobj).getLastSpokenText());
        // OFFHOOK between RINGING and IDLE marks the call as answered, so nothing is added to
        // callList.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(MyService.callList.isEmpty());
    }

    /** With auto-answer the ringing call is answered after numsquilli x 4 s, not before. */
    @Test
    public void autoAnswerWaitsForTheRings() {
        ActivityMain.bAutoReplyToCall = true;
        ActivityMain.numsquilli = 3;
        // Answering needs ANSWER_PHONE_CALLS; this test relies on the phone receiver alone and
        // does not start the service.
        shadowOf(app).grantPermissions(android.Manifest.permission.ANSWER_PHONE_CALLS);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "3331234567");
        // With numsquilli 3 the answer is due at 3 x 4 000 = 12 000 ms, so after 11 000 ms nothing
        // has been accepted yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11_000));
        assertEquals(0, RecordingTelecom.accepted);
        // One more second reaches 12 000 ms and exactly one accept is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000));
        assertEquals(1, RecordingTelecom.accepted);
    }

    /** Auto-close ends a caller not in the list; a known one rings and is announced. */
    @Test
    public void autoCloseEndsOnlyUnknownCallers() {
        ActivityMain.bAutoCloseCalls = true;
        startService();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "3331234567");
        // The known caller is not ended, even with auto-close on, and its name is still spoken.
        assertEquals(0, RecordingTelecom.ended);
        assertEquals("Ti chiama Anna", shadowOf(MyService.ttobj).getLastSpokenText());
        // 0612345678 is not in the list, so the ringing call is ended and ended becomes 1.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0612345678");
        assertEquals(1, RecordingTelecom.ended);
    }

    /** While ringing, the chosen phone app's notification names the caller from the list. */
    @Test
    public void phoneAppNotificationAnnouncesTheCaller() {
        // Only notifications posted by this package are read as the incoming-call screen.
        ActivityMain.notifyingAppname = "com.android.dialer";
        startService();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null); // Android gives no number
        // The listener is created directly and onNotificationPosted is called by hand, with no
        // binding by the system.
        MiniNotificationService listener = Robolectric.buildService(MiniNotificationService.class).create().get();

        // The title "+39 333 123 4567" still resolves to Anna, so spaces and the +39 prefix do not
        // stop the match with the stored 3331234567.
        listener.onNotificationPosted(notification("com.android.dialer", "+39 333 123 4567"));
        assertEquals("Ti chiama Anna", shadowOf(MyService.ttobj).getLastSpokenText());
        // The name is queued with QUEUE_ADD, after whatever speech is already playing, rather than
        // flushing it.
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(MyService.ttobj).getQueueMode());
    }

    /** A title with a name is spoken as it is; other apps' notifications are ignored. */
    @Test
    public void namedTitleIsSpokenAndOtherAppsAreIgnored() {
        ActivityMain.notifyingAppname = "com.android.dialer";
        startService();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        MiniNotificationService listener = Robolectric.buildService(MiniNotificationService.class).create().get();

        // A title that is not a number is spoken as it stands.
        listener.onNotificationPosted(notification("com.android.dialer", "Mario Rossi"));
        assertEquals("Ti chiama Mario Rossi", shadowOf(MyService.ttobj).getLastSpokenText());
        // com.whatsapp differs from notifyingAppname, so the last spoken text does not change.
        listener.onNotificationPosted(notification("com.whatsapp", "Luca"));
        assertEquals("Ti chiama Mario Rossi", shadowOf(MyService.ttobj).getLastSpokenText());
    }

    /** After boot, with the app enabled and in elder mode, the main screen starts. */
    @Test
    public void bootStartsTheMainScreen() {
        // commit writes the preferences synchronously, so the receiver reads them when it handles
        // the broadcast.
        TestData.prefs().putBoolean("isenabled", true).putBoolean("isELDERmode", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // idle runs the queued broadcast on the main looper, and with it the receiver's start of
        // the activity.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), started.getComponent().getClassName());
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** The restore action starts it too; without elder mode saved nothing starts. */
    @Test
    public void restoreActionStartsAndNoElderModeDoesNot() {
        TestData.prefs().putBoolean("isenabled", true).putBoolean("isELDERmode", true).commit();
        // MyService.restoreIntent is the custom action that the same receiver handles like boot.
        app.sendBroadcast(new Intent(MyService.restoreIntent));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Earlier starts were already popped above, so a null here means this boot started
        // nothing.
        TestData.prefs().putBoolean("isELDERmode", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void startService() {
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
    }

    /** Delivers PHONE_STATE as Android does, to the receiver declared in the manifest. */
    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
        // The number extra is left out when null, like a state change that carries no caller
        // number.
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idle makes the manifest receiver run before the
        // caller's asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StatusBarNotification notification(String pkg, String title) {
        // The notification has only a content title, the field the listener reads the caller from,
        // on channel "calls".
        Notification n = new Notification.Builder(app, "calls").setContentTitle(title).build();
        // Posted with id 1, no tag, pid 0, no override group key and the current time, as if it
        // came from pkg.
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    private static MediaPlayer bleepPlayer() throws Exception {
        // mpSound is a private static field of ActivityMain, so it is read by reflection and
        // get(null) needs no instance.
        Field f = ActivityMain.class.getDeclaredField("mpSound");
        f.setAccessible(true);
        return (MediaPlayer) f.get(null);
    }

    private static int resId(ActivityMain main, int viewId) {
        // The shadow of the drawable keeps the resource id it was inflated from, so icons are
        // compared by id rather than by pixels.
        return shadowOf(((ImageView) main.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    private void drainStartedActivities() {
        // Pops queued start intents until none is left.
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }
}
