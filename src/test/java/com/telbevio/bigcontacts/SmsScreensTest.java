/*
 * Robolectric tests for the message screens: the list of saved messages, sending a preset text,
 * and editing the presets. Each test stores its input in the app's preferences through TestData,
 * builds the screen with its intent extras, clicks views and reads back the list rows, the shadow
 * SMS manager, the spoken text or the reopened screen.
 */
package com.telbevio.bigcontacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SmsScreensTest {

    private Application app;

    @Before
    public void setUp() {
        // The application is used both as the intent context and, through TestData, as the
        // preference store.
        app = RuntimeEnvironment.getApplication();
        TestData.saveContacts(TestData.contact("Anna", "3331234567", "A", false, true));
        // The screens read this static, so every test starts from the main-page state.
        ActivityMain.status = ActivityMain.Status.MAIN_PAGE;
    }

    /** The saved entries are listed newest first (jsonCALLS holds them newest first). */
    @Test
    public void messagesListShowsSavedEntriesNewestFirst() {
        // Bruno's entry is stored first, so the order on screen must follow the saved order.
        TestData.prefs().putString("jsonCALLS", "{\"CALL\":["
                + TestData.call("3339998888", "Bruno", "Arrivo alle 5", "02-gen-2025 10:00:00", "1", 1) + ","
                + TestData.call("3331234567", "Anna", "Tutto bene?", "01-gen-2025 09:00:00", "1", 1) + "]}").commit();

        ActivitySMSList screen = Robolectric.buildActivity(ActivitySMSList.class,
                new Intent(app, ActivitySMSList.class)).setup().get();

        ListView list = screen.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Rows are read by building each row's view from the adapter.
        assertEquals("Bruno", row(list, 0, R.id.Itemtitle));
        assertEquals("02-gen-2025 10:00:00", row(list, 0, R.id.Itemdate));
        assertEquals("Anna", row(list, 1, R.id.Itemtitle));
    }

    /** A template is picked and sent to the number given; "message sent" is spoken. */
    @Test
    public void presetMessageIsSentAndAnnounced() {
        // The service is created so that MyService.ttobj exists to speak the confirmation.
        Robolectric.buildService(MyService.class).create();
        ActivitySendMessages screen = Robolectric.buildActivity(ActivitySendMessages.class,
                new Intent(app, ActivitySendMessages.class).putExtra("numero", "3331234567").putExtra("nome", "Anna"))
                .setup().get();

        Button second = screen.findViewById(R.id.ButtonMessage2);
        // The second preset button starts with "Sto bene".
        assertEquals("Sto bene", second.getText().toString());
        second.performClick();
        screen.findViewById(R.id.buttonSend).performClick();

        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("3331234567", sent.getDestinationAddress());
        // The text is sent in capitals, "STO BENE", to the number passed as "numero".
        assertEquals("STO BENE", sent.getText());
        // The confirmation is spoken with the contact name from the "nome" extra.
        assertEquals("Messaggio inviato a Anna", shadowOf(MyService.ttobj).getLastSpokenText());
    }

    /** With numero "---" the templates are edited: OK saves the edited one, shown on the next opening. */
    @Test
    public void templatesAreEditedAndSaved() {
        // A "numero" of "---" puts the screen into editing mode, with no send button.
        Intent edit = new Intent(app, ActivitySendMessages.class).putExtra("numero", "---");
        ActivitySendMessages screen = Robolectric.buildActivity(ActivitySendMessages.class, edit).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.buttonSend).getVisibility());

        // Choosing preset 3 loads it into the text field for editing.
        screen.findViewById(R.id.buttonMessage3).performClick();
        EditText text = screen.findViewById(R.id.textView);
        text.setText("VIENI A PRANZO?");
        screen.findViewById(R.id.buttonOK).performClick();

        // A second screen built from the same intent shows the saved text on button 3.
        ActivitySendMessages again = Robolectric.buildActivity(ActivitySendMessages.class, edit).setup().get();
        assertEquals("VIENI A PRANZO?", ((Button) again.findViewById(R.id.buttonMessage3)).getText().toString());
    }

    /**
     * Builds the row view with a null convertView and returns the text of one of its TextViews.
     */
    private static String row(ListView list, int position, int id) {
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
