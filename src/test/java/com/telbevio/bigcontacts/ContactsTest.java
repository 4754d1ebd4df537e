/*
 * Drives the contacts screens through their real views: options page 3 leads to
 * ActivityContactsList, whose rows open ActivitySingleContact and whose import button opens
 * ActivityImportContacts. Each test clicks, taps, types and answers the confirm dialogs, then
 * checks two things: the rows the list shows through itemList, and what
 * ActivityMain.getPreferences reads back from storage into MyService.contattiList and
 * contattiListPreferiti. Device contacts are rows inserted into the registered contacts provider,
 * with photos made as small single-colour PNGs. The fixed w360dp-h780dp screen gives the seek bars
 * a known width, so a touch at a fraction of it sets a matching progress. Static fields the
 * screens share are set in setUp and restored in tearDown.
 */
package com.telbevio.bigcontacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telbevio.bigcontacts.stubs.ContactsProviderStub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The contacts list of options page 3, the single-contact editor and the import. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {

    @Before
    public void setUp() {
        // The screens reach storage and services through ActivityMain.context, so it must be set
        // before any of them is built.
        ActivityMain.context = TestData.context();
        ActivityMain.ismessaggi = false;
        ActivityMain.volume = 100;
        // -1 means no row is selected, the state that makes Up and Delete show "Seleziona prima un
        // contatto".
        ActivityContactsList.pos_selected = -1;
        // Clearing pd makes the check in openImport see the progress dialog created in this test.
        ActivityImportContacts.pd = null;
        // ContactsProviderStub answers the contacts authority, so the import and the photo lookup
        // query only the rows added by addDeviceContact.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Statics the screens set are put back, so a later test does not start on the contacts
        // page or in SMS mode.
        ActivityMain.context = null;
        ActivityMain.ismessaggi = false;
        ActivityMain.volume = 100;
        ActivityMain.status = ActivityMain.Status.MAIN_PAGE;
        ActivityMain.optionPage = 0;
    }

    /** Move up/down, delete and sort (each after its confirm) and the volume bar, all saved. */
    @Test
    public void contactsListMovesDeletesSortsAndSetsTheVolume() {
        // The fourth argument is the SOS flag and the fifth the favourite flag, so the favourites
        // here are Carlo and Bruno.
        TestData.saveContacts(TestData.contact("Carlo", "333", "C", false, true),
                TestData.contact("Anna", "444", "A", true, false),
                TestData.contact("Bruno", "555", "B", false, true));
        ActivityContactsList list = openContactsList();
        assertEquals("Carlo,Anna,Bruno", rows());

        // A long click on row 1 selects Anna; Up then moves her to index 0, and the favourites
        // keep their own order because Anna is not among them.
        longClick(list, 1);
        list.findViewById(R.id.imageButtonUp).performClick();
        assertEquals("Anna,Carlo,Bruno|Carlo,Bruno", saved());
        // Two Downs move Anna from index 0 past Carlo and Bruno to the end.
        list.findViewById(R.id.imageButtonDown).performClick();
        list.findViewById(R.id.imageButtonDown).performClick();
        assertEquals("Carlo,Bruno,Anna|Carlo,Bruno", saved());

        // Reorder sorts by name only after "yes", in both the list and the favourites.
        list.findViewById(R.id.imageButtonReorder).performClick();
        answer(true);
        assertEquals("Anna,Bruno,Carlo|Bruno,Carlo", saved());

        // Row 1 is now Bruno; confirming the delete removes him from both lists.
        longClick(list, 1);
        list.findViewById(R.id.imageButtonDelete).performClick();
        answer(true);
        assertEquals("Anna,Carlo|Carlo", saved());
        assertEquals("Anna,Carlo", rows());
        list.findViewById(R.id.imageButtonUp).performClick();   // the deleted row was the selection
        assertEquals("Seleziona prima un contatto", ShadowToast.getTextOfLatestToast());
        assertEquals("Anna,Carlo|Carlo", saved());

        SeekBar bar = list.findViewById(R.id.volumebar);
        // The touch lands in the middle of the track, inside the paddings, so the bar sets half
        // its range and the label shows 50%.
        touch(bar, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2);
        assertEquals("50%", ((TextView) list.findViewById(R.id.volumeperc)).getText().toString());
        // The same value is saved as "volume" in the VEDOPOCO preferences and applied to the alarm
        // stream as 50 * max / 100.
        assertEquals(50, TestData.context().getSharedPreferences("VEDOPOCO", 0).getInt("volume", -1));
        AudioManager audio = (AudioManager) TestData.context().getSystemService(AudioManager.class);
        assertEquals(50 * audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 100, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    /** Without a selection or a "yes" nothing changes. */
    @Test
    public void contactsListChangesNothingWithoutSelectionOrConfirm() {
        TestData.saveContacts(TestData.contact("Carlo", "333", "C", false, true),
                TestData.contact("Anna", "444", "A", false, true));
        ActivityContactsList list = openContactsList();

        // Without a selection Up only shows the toast.
        list.findViewById(R.id.imageButtonUp).performClick();
        assertEquals("Seleziona prima un contatto", ShadowToast.getTextOfLatestToast());
        // Delete without a selection must open no dialog, so the count of shown dialogs stays the
        // same.
        int dialogs = ShadowDialog.getShownDialogs().size();
        list.findViewById(R.id.imageButtonDelete).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // "No" on the sort confirm and on the delete confirm leaves both the saved order and the
        // rows unchanged.
        list.findViewById(R.id.imageButtonReorder).performClick();
        answer(false);
        longClick(list, 0);
        list.findViewById(R.id.imageButtonDelete).performClick();
        answer(false);
        assertEquals("Carlo,Anna|Carlo,Anna", saved());
        assertEquals("Carlo,Anna", rows());
    }

    /** The warning line names what is missing; a tap opens the matching help page. */
    @Test
    public void warningLineOpensItsHelpPage() {
        // With both permissions granted and no contacts saved, the warning line is expected to be
        // about the empty list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_CONTACTS);
        TestData.saveContacts();
        // Resets the help screen's statics, so opening it starts from the first item and is not
        // blocked as already showing.
        ActivityHelpTool.showing = false;
        ActivityHelpTool.prev_help_item_index = 0;
        ActivityContactsList list = openContactsList();

        TextView warning = list.findViewById(R.id.textError);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertTrue(warning.getText().toString().contains("non ci sono ancora contatti"));
        warning.performClick();
        Intent help = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityHelpTool.class.getName(), help.getComponent().getClassName());
        // The helpid extra is an index into ActivityHelpTool.items, and it must point at the
        // insert-contacts help title.
        assertEquals(R.string.help_insertcontacts_settings_title, ActivityHelpTool.items[help.getIntExtra("helpid", 0)]);
    }

    /** The add button opens a blank editor; saving it appends the new contact. */
    @Test
    public void addButtonOpensABlankEditorThatAppendsTheContact() {
        TestData.saveContacts(TestData.contact("Anna", "444", "A", false, true));
        ActivityContactsList list = openContactsList();

        list.findViewById(R.id.buttonaggiungi).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        // With one saved contact, the new one gets position "1", the index just past the end of
        // the list.
        assertEquals("1", next.getStringExtra("position"));
        ActivitySingleContact editor = Robolectric.buildActivity(ActivitySingleContact.class, next).setup().get();
        // A blank editor starts with the favourite box ticked, which is why Bruno also appears
        // among the favourites after saving.
        assertTrue(((CheckBox) editor.findViewById(R.id.checkPreferiti)).isChecked());
        type(editor, R.id.editName, "Bruno");
        type(editor, R.id.editPhone, "555");
        type(editor, R.id.editLetter, "B");
        editor.findViewById(R.id.buttonSalva).performClick();

        assertTrue(editor.isFinishing());
        assertEquals("Anna,Bruno", rows());
        assertEquals("Anna,Bruno|Anna,Bruno", saved());
        // The new contact is appended at index 1, after Anna.
        assertEquals("555", MyService.contattiList.get(1).getNumero());
    }

    /** A row opens its editor; name, number, letter, colours, SOS and favourite are saved. */
    @Test
    public void editorSavesTheEditedContact() {
        // Anna starts as SOS and favourite, Bruno as neither.
        TestData.saveContacts(TestData.contact("Anna", "444", "A", true, true),
                TestData.contact("Bruno", "555", "B", false, false));
        ActivityContactsList list = openContactsList();
        ActivitySingleContact editor = openEditor(list, 1);
        assertEquals("Bruno", ((EditText) editor.findViewById(R.id.editName)).getText().toString());

        type(editor, R.id.editName, "Bruno Rossi");
        type(editor, R.id.editPhone, "3471234567");
        type(editor, R.id.editLetter, "R");
        ColorPickerSeekBar fore = editor.findViewById(R.id.colorpickerForeground);
        ColorPickerSeekBar back = editor.findViewById(R.id.colorpickerBackground);
        // The exact progress from these touches is not asserted; it is read back from the bars and
        // compared after saving.
        touch(fore, fore.getWidth() * 3 / 4);
        touch(back, back.getWidth() / 4);
        int foreColor = ColorPickerSeekBar.getColorFromProgress(fore.getProgress());
        int backColor = ColorPickerSeekBar.getColorFromProgress(back.getProgress());
        Bitmap logo = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.ImageLogo)).getDrawable()).getBitmap();
        // The letter logo preview fills its background with the background colour, checked at
        // pixel (1,1), and draws the letter in the foreground colour somewhere in the bitmap.
        assertEquals(backColor, logo.getPixel(1, 1));
        assertTrue(hasPixel(logo, foreColor));
        // Each click toggles its box, so Bruno becomes SOS and favourite.
        editor.findViewById(R.id.checkSOS).performClick();
        editor.findViewById(R.id.checkPreferiti).performClick();
        editor.findViewById(R.id.buttonSalva).performClick();

        assertTrue(editor.isFinishing());
        assertEquals("Anna,Bruno Rossi", rows());
        assertEquals("Anna,Bruno Rossi|Anna,Bruno Rossi", saved());
        Contatto bruno = MyService.contattiList.get(1);
        assertEquals("3471234567", bruno.getNumero());
        assertEquals("R", bruno.getLettera());
        assertEquals(fore.getProgress(), bruno.getcolorProgress());
        assertEquals(back.getProgress(), bruno.getbckcolorProgress());
        assertTrue(bruno.getSOS());
        // Outside SMS mode only one contact can be SOS, so Anna loses the flag when Bruno gains
        // it.
        assertFalse(MyService.contattiList.get(0).getSOS());
    }

    /** In SMS mode (ismessaggi) several contacts may be SOS. */
    @Test
    public void smsModeKeepsTheOtherSosContacts() {
        ActivityMain.ismessaggi = true;
        TestData.saveContacts(TestData.contact("Anna", "444", "A", true, true),
                TestData.contact("Bruno", "555", "B", false, true));
        ActivitySingleContact editor = openEditor(openContactsList(), 1);
        editor.findViewById(R.id.checkSOS).performClick();
        editor.findViewById(R.id.buttonSalva).performClick();

        saved();
        // With ismessaggi on, Anna keeps SOS after Bruno is marked too.
        assertTrue(MyService.contattiList.get(0).getSOS());
        assertTrue(MyService.contattiList.get(1).getSOS());
    }

    /** Esci leaves the saved contact as it was; Elimina removes it only after "yes". */
    @Test
    public void editorExitKeepsAndDeleteAsksFirst() {
        TestData.saveContacts(TestData.contact("Anna", "444", "A", false, true),
                TestData.contact("Bruno", "555", "B", false, true));
        ActivityContactsList list = openContactsList();
        ActivitySingleContact editor = openEditor(list, 0);
        type(editor, R.id.editName, "Anna Bianchi");
        // Esci discards the typed name; the storage still holds "Anna".
        editor.findViewById(R.id.buttonEsci).performClick();
        assertTrue(editor.isFinishing());
        assertEquals("Anna,Bruno|Anna,Bruno", saved());

        editor = openEditor(list, 1);
        editor.findViewById(R.id.buttonElimina).performClick();
        // "No" on the delete confirm keeps the editor open; only "yes" finishes it and removes
        // Bruno.
        answer(false);
        assertFalse(editor.isFinishing());
        editor.findViewById(R.id.buttonElimina).performClick();
        answer(true);
        assertTrue(editor.isFinishing());
        assertEquals("Anna", rows());
        assertEquals("Anna|Anna", saved());
    }

    /**
     * An imported contact shows its address-book photo; a photo picked with
     * ACTION_OPEN_DOCUMENT replaces it and "Elimina foto" removes it.
     */
    @Test
    public void editorPicksAndRemovesThePhoto() {
        long carla = addDeviceContact("Carla", png(Color.RED), "333 1112222");
        // The JSON's empty contactId is replaced by the provider id, so the editor loads Carla's
        // address-book photo.
        String withPhoto = TestData.contact("Carla", "3331112222", "C", false, true)
                .replace("\"contactId\":\"\"", "\"contactId\":\"" + carla + "\"");
        TestData.saveContacts(withPhoto);
        ActivityContactsList list = openContactsList();
        ActivitySingleContact editor = openEditor(list, 0);
        assertEquals(Color.RED, imageColor(editor));

        editor.findViewById(R.id.imageContact).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        byte[] blue = png(Color.BLUE);
        // Opening the picked URI through the resolver returns the blue PNG, and receiveResult then
        // delivers it as the chosen image.
        shadowOf(editor.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(blue));
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(Color.BLUE, imageColor(editor));
        editor.findViewById(R.id.buttonSalva).performClick();

        saved();
        // After saving, the picked URI is stored, the address-book contactId is cleared and the
        // list row has a photo icon.
        assertEquals(photo.toString(), MyService.contattiList.get(0).geturifilename());
        assertEquals("", MyService.contattiList.get(0).getcontactId());
        assertNotNull(((ContactList) ActivityContactsList.itemList.get(0)).getImageFotoIcon());

        editor = openEditor(list, 0);
        // "Elimina foto" clears the stored URI and the row's icon, and the editor no longer shows
        // blue.
        editor.findViewById(R.id.buttonDeleteImage).performClick();
        assertNotEquals(Color.BLUE, imageColor(editor));
        saved();
        assertEquals("", MyService.contattiList.get(0).geturifilename());
        assertNull(((ContactList) ActivityContactsList.itemList.get(0)).getImageFotoIcon());

        TestData.saveContacts(withPhoto);   // the address-book photo removed stays removed
        openEditor(openContactsList(), 0).findViewById(R.id.buttonDeleteImage).performClick();
        assertNotEquals(Color.RED, imageColor(openEditor(openContactsList(), 0)));
    }

    /**
     * The import lists the device's contacts that have numbers, one row per number, sorted by
     * name; the ticked rows are appended to the list and saved.
     */
    @Test
    public void importAppendsTheTickedDeviceNumbers() {
        // Zeno and Bianca have two formatted numbers each, Aldo has none and Carla has a red
        // photo.
        addDeviceContact("Zeno", null, "(333) 111-2222", "0444 555");
        addDeviceContact("Bianca", null, "340 1234567", "340-7654321");
        addDeviceContact("Aldo", null);
        addDeviceContact("Carla", png(Color.RED), "3289876543");
        TestData.saveContacts(TestData.contact("Anna", "444", "A", false, true));
        ImportScreen screen = openImport();

        // Aldo, with no number, is missing; rows are ordered by name, and the numbers keep only
        // their digits, so "(333) 111-2222" becomes 3331112222.
        assertEquals("Bianca 3401234567,Bianca 3407654321,Carla 3289876543,Zeno 3331112222,Zeno 0444555",
                screen.rows());
        // Row 2 is Carla, the one contact inserted with a photo.
        assertNotNull(ActivityImportContacts.modelList.get(2).getImageFotoIcon());
        assertNull(ActivityImportContacts.modelList.get(0).getImageFotoIcon());
        // Rows 2 and 4 are Carla and Zeno's 0444555, so the save button counts 2 of 5.
        tap(screen.list, 2);
        tap(screen.list, 4);
        assertEquals("Salva selezionati\n(2/5)", screen.save.getText().toString());
        screen.save.performClick();

        assertTrue(screen.activity.isFinishing());
        assertEquals("Anna,Carla,Zeno|Anna,Carla,Zeno", saved());
        Contatto zeno = MyService.contattiList.get(2);
        assertEquals("0444555", zeno.getNumero());
        assertEquals("Z", zeno.getLettera());
        // 1791 is MAXPROGRESS, (8 - 1) * 256 - 1; getColorFromProgress gives index 6 and f = 255 /
        // 255 = 1 there, so the imported contact's colour is white.
        assertEquals(1791, zeno.getcolorProgress());
        assertEquals("Anna,Carla,Zeno", rows());
    }

    /** The filter keeps the names that contain it (any case); "select all" toggles every row. */
    @Test
    public void importFiltersByNameAndSelectsAll() {
        addDeviceContact("Zeno", null, "3331112222", "0444555");
        addDeviceContact("Bianca", null, "3401234567");
        TestData.saveContacts();
        ImportScreen screen = openImport();

        // "zE" keeps only Zeno, which shows that the match ignores case.
        type(screen.activity, R.id.textFilter, "zE");
        screen.activity.findViewById(R.id.butFilter).performClick();
        // The 250 ms idle lets the filter's posted work run before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("Zeno 3331112222,Zeno 0444555", screen.rows());
        assertEquals("Salva selezionati\n(0/2)", screen.save.getText().toString());
        Button all = screen.activity.findViewById(R.id.butSeleziona);
        // The first click ticks both rows, the second clears them, and the third ticks them again
        // before saving.
        all.performClick();
        assertEquals(2, screen.ticked());
        all.performClick();
        assertEquals(0, screen.ticked());
        all.performClick();
        screen.save.performClick();

        // Both of Zeno's numbers become contacts with the same name, and both are favourites.
        assertEquals("Zeno,Zeno|Zeno,Zeno", saved());
    }

    private ActivityContactsList openContactsList() {
        // Puts the options screen on its third page, zero-based index 2, with an empty option
        // stack, so imageRight opens the contacts list.
        ActivityMain.status = ActivityMain.Status.SET_OPTIONS_PAGE;
        ActivityMain.optionPage = 2;
        ActivityMain.nOptionStack = 0;
        // getPreferences loads the saved contacts into MyService's lists before the screens read
        // them.
        ActivityMain.getPreferences(TestData.context());
        ActivityOptions options = Robolectric.buildActivity(ActivityOptions.class).setup().get();
        options.findViewById(R.id.imageRight).performClick();
        Intent next = shadowOf(options).getNextStartedActivity();
        assertEquals(ActivityContactsList.class.getName(), next.getComponent().getClassName());
        ActivityContactsList list = Robolectric.buildActivity(ActivityContactsList.class, next).setup().get();
        // 600 ms lets the list's delayed posts run, such as filling the rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return list;
    }

    private static ActivitySingleContact openEditor(ActivityContactsList list, int row) {
        // A tap on the row opens the editor for that contact; the started intent carries which
        // one.
        tap(list.findViewById(R.id.list), row);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivitySingleContact.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ActivitySingleContact.class, next).setup().get();
    }

    private static final class ImportScreen {
        ActivityImportContacts activity;
        ListView list;
        Button save;

        String rows() {
            List<String> rows = new ArrayList<>();
            // getOption holds the name and getDescr the number, giving rows such as "Zeno
            // 3331112222".
            for (ModelBig m : ActivityImportContacts.modelList) rows.add(m.getOption() + " " + m.getDescr());
            return String.join(",", rows);
        }

        int ticked() {
            int n = 0;
            for (ModelBig m : ActivityImportContacts.modelList) if (m.getCheckStatus()) n++;
            return n;
        }
    }

    /** From the contacts list's import button, past its confirm, with the device's contacts read. */
    private ImportScreen openImport() {
        ActivityContactsList list = openContactsList();
        list.findViewById(R.id.imageButtonImport).performClick();
        // The import button asks first; "yes" starts ActivityImportContacts.
        answer(true);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityImportContacts.class.getName(), next.getComponent().getClassName());
        // Runnable::run makes AsyncTask work run at once on the calling thread, so the device
        // contacts are read while the activity is built.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ImportScreen screen = new ImportScreen();
        screen.activity = Robolectric.buildActivity(ActivityImportContacts.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        screen.list = screen.activity.findViewById(R.id.list);
        screen.save = screen.activity.findViewById(R.id.butSalva);
        assertEquals(View.VISIBLE, screen.save.getVisibility());
        // The progress dialog must be closed once the contacts have been read.
        assertFalse(ActivityImportContacts.pd.isShowing());
        return screen;
    }

    /** A contact in the device's address book (the provider stand-in), with its numbers. */
    private static long addDeviceContact(String name, byte[] photo, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        if (photo != null) contact.put(ContactsContract.Contacts.Photo.PHOTO, photo);
        // parseId takes the numeric id at the end of the URI that insert returned.
        long id = ContentUris.parseId(TestData.context().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact));
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            // Each number is a separate Phone row tied to the contact by CONTACT_ID, all of mobile
            // type.
            phone.put(Phone.CONTACT_ID, id);
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
            TestData.context().getContentResolver().insert(Phone.CONTENT_URI, phone);
        }
        return id;
    }

    private static byte[] png(int color) {
        // An 8x8 bitmap in one colour, stored as PNG, which is lossless, so any pixel read back
        // equals the colour.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static int imageColor(Activity editor) {
        // Pixel (1,1) stands for the colour of the whole single-colour image.
        return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.imageContact)).getDrawable()).getBitmap().getPixel(1, 1);
    }

    private static boolean hasPixel(Bitmap bitmap, int color) {
        // Scans every pixel and returns on the first exact ARGB match.
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == color) return true;
        return false;
    }

    /**
     * setText fills the field directly, with no key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void tap(ListView list, int row) {
        // getChildAt counts only the views on screen, so row matches the adapter position only
        // while the list is scrolled to the top.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
    }

    private static void longClick(Activity list, int row) {
        ((ListView) list.findViewById(R.id.list)).getChildAt(row).performLongClick();
    }

    private static void answer(boolean yes) {
        // Always answers the most recently shown alert dialog, then idles so the work posted by
        // its button runs.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, float x) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // DOWN then UP 50 ms later at the same x and the vertical middle; the seek bar moves to
        // the touched position.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The names on the list's rows. */
    private static String rows() {
        List<String> names = new ArrayList<>();
        for (Object row : ActivityContactsList.itemList) names.add(((ContactList) row).getName());
        return String.join(",", names);
    }

    /** The contacts and favourites ActivityMain.getPreferences reads back from jsonContatti. */
    private static String saved() {
        // Reading back from storage makes the result show what was saved, not what is only in
        // memory; the form is "all names|favourite names".
        ActivityMain.getPreferences(TestData.context());
        return names(MyService.contattiList) + "|" + names(MyService.contattiListPreferiti);
    }

    private static String names(List<Contatto> contacts) {
        List<String> names = new ArrayList<>();
        for (Contatto c : contacts) names.add(c.getNome());
        return String.join(",", names);
    }
}
