/*
 * Checks the start-up path: SplashActivity is expected to start ActivityMain, which, given saved
 * contacts and isenabled, shows the favourite's name and starts MyService.
 */
package com.telbevio.bigcontacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The launcher's SplashActivity opens ActivityMain, which shows the saved favourite. */
    @Test
    public void splashOpensTheMainScreenWithTheFavourite() {
        TestData.saveContacts(TestData.contact("Anna", "3331234567", "A", false, true));
        // The main screen reads this flag from the preferences on start.
        TestData.prefs().putBoolean("isenabled", true).commit();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The intent the splash screen started is used to build the main screen, as the system
        // would.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        assertEquals("Anna", ((TextView) main.findViewById(R.id.TextNameContact)).getText().toString());
        assertEquals(MyService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }
}
