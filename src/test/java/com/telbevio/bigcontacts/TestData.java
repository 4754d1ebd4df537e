package com.telbevio.bigcontacts;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

/** Saves the app's preferences ("VEDOPOCO") the way the app saves them, for the tests. */
final class TestData {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences.Editor prefs() {
        return context().getSharedPreferences("VEDOPOCO", 0).edit();
    }

    /** One jsonContatti entry, as ActivityContactsList.saveContattiInList writes it. */
    static String contact(String name, String number, String letter, boolean sos, boolean pref) {
        return "{\"name\":\"" + name + "\",\"number\":\"" + number + "\",\"letter\":\"" + letter
                + "\",\"color\":\"1791\",\"bckcolor\":\"0\",\"filename\":\"\",\"urifilename\":\"\",\"SOS\":"
                + sos + ",\"ispref\":" + pref + ",\"contactId\":\"\"}";
    }

    /** Past the first-run wizard, with these contacts saved. */
    static void saveContacts(String... contacts) {
        prefs().putInt("initial_phase", 1)
                .putString("jsonContatti", "{\"Contatti\":[" + String.join(",", contacts) + "]}")
                .commit();
        MyService.initial_phase = 1;
    }
}
