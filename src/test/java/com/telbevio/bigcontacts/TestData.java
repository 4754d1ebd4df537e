/*
 * Helpers shared by the tests: they reach the Robolectric application, its "VEDOPOCO" preferences,
 * JSON strings for contacts and calls built by hand, and fake installed packages in the shadow
 * package manager. saveContacts also sets initial_phase, in both the preferences and MyService's
 * static, so the screens skip the first-run wizard.
 */
package com.telbevio.bigcontacts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Saves the app's preferences ("VEDOPOCO") the way the app saves them, for the tests. */
final class TestData {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences saved() {
        // Mode 0 is Context.MODE_PRIVATE.
        return context().getSharedPreferences("VEDOPOCO", 0);
    }

    static SharedPreferences.Editor prefs() {
        return saved().edit();
    }

    /** One jsonContatti entry, as ActivityContactsList.saveContattiInList writes it. */
    static String contact(String name, String number, String letter, boolean sos, boolean pref) {
        // Values are pasted in without escaping, so names and numbers must not contain quotes or
        // backslashes; the colour, background and file fields are fixed.
        return "{\"name\":\"" + name + "\",\"number\":\"" + number + "\",\"letter\":\"" + letter
                + "\",\"color\":\"1791\",\"bckcolor\":\"0\",\"filename\":\"\",\"urifilename\":\"\",\"SOS\":"
                + sos + ",\"ispref\":" + pref + ",\"contactId\":\"\"}";
    }

    /** One jsonCALLS entry, as ActivityMain.saveJsonCALLS writes it. */
    static String call(String number, String person, String body, String date, String type, int counter) {
        // counter is written as a bare JSON number, the other fields as strings.
        return "{\"number\":\"" + number + "\",\"person\":\"" + person + "\",\"body\":\"" + body
                + "\",\"date\":\"" + date + "\",\"type\":\"" + type + "\",\"counter\":" + counter + "}";
    }

    /** An installed package, with its label. */
    static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel gives the package a label without any resource.
        info.applicationInfo.nonLocalizedLabel = label;
        // Only the shadow package manager knows the package; nothing is installed on a real
        // device.
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    static String text(Activity a, int id) {
        // Returns the text of a view the caller knows to be a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Past the first-run wizard, with these contacts saved. */
    static void saveContacts(String... contacts) {
        // Contacts are joined into one "Contatti" array, and commit writes them synchronously
        // before a screen is built.
        prefs().putInt("initial_phase", 1)
                .putString("jsonContatti", "{\"Contatti\":[" + String.join(",", contacts) + "]}")
                .commit();
        // The static is set too, since a test may not reload it from the preferences.
        MyService.initial_phase = 1;
    }
}
