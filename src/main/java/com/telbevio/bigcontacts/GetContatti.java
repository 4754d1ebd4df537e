/*
 * Loads each device contact that has a phone number into ActivityImportContacts on a background
 * thread, reading the Contacts table and then each contact's phone rows. Numbers are stripped of
 * parentheses, dashes and spaces before ActivityImportContacts.AddObjectToList is called with
 * name, number and id. Progress is shown in the static dialog pd. When the task ends, the adapter
 * is refreshed and the save and select buttons appear. The static looping flag is true for the run
 * and checked before each contact, so clearing it elsewhere stops the import early; the task
 * clears it when it ends.
 */
package com.telbevio.bigcontacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

public class GetContatti extends AsyncTask {

    static String TAG = "VEDOPOCO";
    /**
     * The weak reference means the running task does not keep the context alive; get returns null
     * once the context is collected.
     */
    private WeakReference<Context> contextRef;

    public GetContatti(Context context){
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected Object doInBackground(Object[] objects) {

        Log.d(TAG,"GetContatti::doInBackground()");

        Context context = contextRef.get();

        // Set before the list is cleared so the flag reads true for the whole import.
        ActivityImportContacts.looping = true;
        try {
            ActivityImportContacts.ClearList();
            try {
                ContentResolver cr = context.getContentResolver();
                Cursor cur = cr.query(
                        ContactsContract.Contacts.CONTENT_URI,
                        null, null, null, null);
                // With a null cursor the task returns at once with looping cleared.
                if (cur == null) {
                    ActivityImportContacts.looping = false;
                    return null;
                }
                Log.d(TAG, "GetContatti:getCount:" + cur.getCount());
                if (cur.getCount() > 0) {
                    // looping is checked before each contact, so setting it false elsewhere ends
                    // the loop after the current contact.
                    while (cur.moveToNext() && ActivityImportContacts.looping) {
                        try {
                            String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                            String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            String has_phone = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                            Log.d(TAG, "GetContatti(CONTATTO[" + ActivityImportContacts.ncontatti + "]: " + name + ", has_phone:" + has_phone);
                            // has_phone is parsed as an integer. A null or non-numeric value
                            // throws, is logged as ERROR2, and the contact is skipped.
                            if (Integer.parseInt(has_phone) > 0) {
                                try {
                                    // Phone rows are filtered by the contact's _ID, so a contact
                                    // with several numbers calls AddObjectToList once per
                                    // non-empty number.
                                    Cursor pCur = cr.query(
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                            new String[]{id},
                                            null);
                                    while (pCur.moveToNext()) {
                                        try {
                                            String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.Data.DATA1));
                                            int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                            if ((phoneNo != null) && (!phoneNo.equals(""))) {       //rimozione parentesi, trattini e spazi
                                                // Example: "(02) 123-45 67" becomes "021234567".
                                                // Other characters such as "+" or "." are kept.
                                                phoneNo = phoneNo.replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
                                                 Log.d(TAG, "GetContatti(CONTATTO[" + ActivityImportContacts.ncontatti + "]: " + name + ", " + phoneNo + ", T:" + type);
                                                if (name != null && phoneNo != null && id != null) {
                                                    if (ActivityImportContacts.AddObjectToList(name, phoneNo, id))
                                                        if (ActivityImportContacts.ncontatti % 5 == 0) {
                                                            publishProgress(cur.getCount());
                                                        }
                                                }
                                          }
                                        } catch (Exception ex) {
                                            Log.d(TAG, "GetContatti:ERROR0:" + ex.getMessage());
                                        }
                                    }
                                    pCur.close();
                                } catch (Exception ex) {
                                    Log.d(TAG, "GetContatti:ERROR1:" + ex.getMessage());
                                }
                            }
                        } catch (Exception ex) {
                            Log.d(TAG, "GetContatti:ERROR2:" + ex.getMessage());
                            // A failure on one contact, including running out of memory, is
                            // logged. A collection is requested and the loop goes on with the next
                            // contact.
                            System.gc();
                        } catch (OutOfMemoryError er) {
                            Log.d(TAG, "GetContatti:ERROR3:" + er.getMessage());
                            System.gc();
                        }
                    }
                }
                cur.close();
            } catch (Exception ex) {
               Log.d(TAG, "GetContatti:ERROR:" + ex.getMessage());
            }
            ActivityImportContacts.looping = false;
            Log.d(TAG, "GetContatti(terminated)");
            // The dialog is closed here in doInBackground, before onPostExecute refreshes the
            // list.
            if(ActivityImportContacts.pd!=null) {
               ActivityImportContacts.pd.cancel();
               ActivityImportContacts.pd.dismiss();
            }
        } catch (Exception ex) {
            Log.d(TAG, "GetContatti::doInBackground:packages:ERROR:"+ex.getMessage());
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object[] values) {

        // The message shows the action_import text and "(ncontatti/total)", e.g. "(25/140)" when
        // ncontatti is 25 and the cursor holds 140 contacts.
        String sprogresso = contextRef.get().getResources().getString(R.string.action_import) + "\n(" +
                ActivityImportContacts.ncontatti + "/" + values[0] + ")";
        ActivityImportContacts.pd.setMessage(sprogresso);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Object result){
        ActivityImportContacts.adapter.notifyDataSetChanged();
        ActivityImportContacts.adapter.notifyDataSetInvalidated();

        ActivityImportContacts.butSalva.setVisibility(View.VISIBLE);
        ActivityImportContacts.butSeleziona.setVisibility(View.VISIBLE);

        Context context = contextRef.get();
        // The save button starts at 0 of the loaded count, e.g. "(0/25)" when ncontatti is 25.
        ActivityImportContacts.butSalva.setText(context.getResources().getString(R.string.contact_saveall) +
                "\n(0/" + ActivityImportContacts.ncontatti + ")");

    }
}
