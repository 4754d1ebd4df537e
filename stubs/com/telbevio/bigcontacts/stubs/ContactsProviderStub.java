// Stand-in for the device's contacts provider (ContactsContract.AUTHORITY), used by tests and
// runs only: Robolectric has no contacts provider. Not part of the app.
package com.telbevio.bigcontacts.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the contacts, numbers and photos that a test or run inserts in an in-memory SQLite
 * database and answers the ContactsContract requests the app makes from them, with the
 * selection, its arguments and the sort order applied by SQLite:
 * <ul>
 * <li>query Contacts.CONTENT_URI (and contacts/#): _id, display_name, has_phone_number;</li>
 * <li>query Phone.CONTENT_URI: _id, contact_id, display_name, data1 (NUMBER), data2 (TYPE);</li>
 * <li>query contacts/#/photo: data15 (Contacts.Photo.PHOTO), the thumbnail that
 * Contacts.openContactPhotoInputStream reads; open contacts/#/display_photo: the same bytes
 * (no row when the contact has no photo, as on a device).</li>
 * </ul>
 * Rows are added with insert on Contacts.CONTENT_URI (display_name, optional data15 photo bytes)
 * and on Phone.CONTENT_URI (contact_id, data1, data2).
 */
public class ContactsProviderStub extends ContentProvider {

    private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACT_PHOTO = 3, CONTACT_DISPLAY_PHOTO = 4,
            PHONES = 5, PHONE_ID = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT_ID);
        MATCHER.addURI(a, "contacts/#/" + Contacts.Photo.CONTENT_DIRECTORY, CONTACT_PHOTO);
        MATCHER.addURI(a, "contacts/#/" + Contacts.Photo.DISPLAY_PHOTO, CONTACT_DISPLAY_PHOTO);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/phones/#", PHONE_ID);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo BLOB)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL, data1 TEXT, data2 INTEGER)");
        db.execSQL("CREATE VIEW v_contacts AS SELECT _id, display_name,"
                + " EXISTS (SELECT 1 FROM phones p WHERE p.contact_id = c._id) AS has_phone_number FROM contacts c");
        db.execSQL("CREATE VIEW v_phones AS SELECT p._id AS _id, p.contact_id AS contact_id, c.display_name AS display_name,"
                + " p.data1 AS data1, p.data2 AS data2, '" + Phone.CONTENT_ITEM_TYPE + "' AS mimetype"
                + " FROM phones p JOIN contacts c ON c._id = p.contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("v_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACT_ID:
                return db.query("v_contacts", projection, withId(selection),
                        withArg(uri, 1, selectionArgs), null, null, sortOrder);
            case CONTACT_PHOTO:
                // data15 is NULL for a contact without a photo: the caller then gets no stream.
                return db.query("contacts", projection == null ? new String[] { "photo AS " + Contacts.Photo.PHOTO }
                        : aliasPhoto(projection), withId(selection), withArg(uri, 1, selectionArgs),
                        null, null, sortOrder);
            case PHONES:
                return db.query("v_phones", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONE_ID:
                return db.query("v_phones", projection, withId(selection),
                        withArg(uri, 2, selectionArgs), null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unsupported uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                v.put("display_name", values.getAsString(Contacts.DISPLAY_NAME));
                if (values.containsKey(Contacts.Photo.PHOTO)) v.put("photo", values.getAsByteArray(Contacts.Photo.PHOTO));
                return ContentUris.withAppendedId(Contacts.CONTENT_URI, db.insertOrThrow("contacts", null, v));
            case PHONES:
                v.put("contact_id", values.getAsLong(Phone.CONTACT_ID));
                v.put("data1", values.getAsString(Phone.NUMBER));
                v.put("data2", values.getAsInteger(Phone.TYPE));
                return ContentUris.withAppendedId(Phone.CONTENT_URI, db.insertOrThrow("phones", null, v));
            default:
                throw new IllegalArgumentException("Unsupported uri: " + uri);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CONTACT_DISPLAY_PHOTO) throw new FileNotFoundException("Unsupported uri: " + uri);
        String id = uri.getPathSegments().get(1);
        byte[] photo = null;
        try (Cursor c = db.query("contacts", new String[] { "photo" }, "_id = ?", new String[] { id }, null, null, null)) {
            if (c.moveToFirst()) photo = c.getBlob(0);
        }
        if (photo == null) throw new FileNotFoundException("No photo for contact " + id);
        File file = new File(getContext().getCacheDir(), "contact_display_photo_" + id);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS: return Contacts.CONTENT_TYPE;
            case CONTACT_ID: return Contacts.CONTENT_ITEM_TYPE;
            case PHONES: return Phone.CONTENT_TYPE;
            case PHONE_ID: return Phone.CONTENT_ITEM_TYPE;
            case CONTACT_DISPLAY_PHOTO: return "image/jpeg";
            default: return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app never updates contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app never deletes contacts");
    }

    /** "_id = ? AND (selection)": the uri's id comes first among the arguments (withArg). */
    private static String withId(String selection) {
        return "_id = ?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
    }

    private static String[] withArg(Uri uri, int segment, String[] selectionArgs) {
        String id = uri.getPathSegments().get(segment);
        if (selectionArgs == null) return new String[] { id };
        String[] args = new String[selectionArgs.length + 1];
        args[0] = id;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }

    private static String[] aliasPhoto(String[] projection) {
        String[] p = new String[projection.length];
        for (int i = 0; i < projection.length; i++)
            p[i] = Contacts.Photo.PHOTO.equals(projection[i]) ? "photo AS " + Contacts.Photo.PHOTO : projection[i];
        return p;
    }
}
