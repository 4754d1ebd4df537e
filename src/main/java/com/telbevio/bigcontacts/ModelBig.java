/*
 * Holds one display row: a description, body, option, date, counter, favourite flag, check flags,
 * a contact id with its photo, and a colour exposed as "importance". Most members just store a
 * value, but setContactId also loads the contact's photo through
 * ActivityMain.getCustomAppContext(), so that context must be available when it is called. The
 * constructor makes black the default colour.
 */
package com.telbevio.bigcontacts;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;

public  class ModelBig {

    String TAG="VEDOPOCO";
    String description;
    boolean ispref;
    String body;
    String option;
    int colorOption;
    int counter;
    String date;


    Bitmap imageFotoIcon;

    Boolean bcheck;
    String contactId;
    Boolean bCheckEnabled;
    Boolean bCheckVisibility;

    int id;

    /**
     * Until setImportance is called, getImportance returns Color.BLACK.
     */
    public ModelBig()  {
        super();
        colorOption=Color.BLACK;
    }



    public int getID() {
        return id;
    }

    public void setID(int i) {
        id = i;
    }

    public Bitmap getImageFotoIcon() {
        return imageFotoIcon;
    }

    public void setImageFotoIcon(Bitmap imageFotoIcon) {
        this.imageFotoIcon=imageFotoIcon;
    }

    public String getOption() {
        return option;
    }
    public void setOption(String option) {
        this.option = option;
    }

    public String getDescr() {
        return description;
    }
    public void setDescr(String description) {
        this.description = description;
    }

    public String getBody() {
        return body;
    }
    public void setBody(String body) {
        this.body = body;
    }
    public boolean getPref() {
        return ispref;
    }
    public void setPref(boolean ispref) {
        this.ispref = ispref;
    }

    public String getDate() { return date; }
    public void setDate(String date) {
        this.date = date;
    }

    public int getCounter() { return counter; }
    public void setCounter(int counter) {
        this.counter = counter;
    }

    public Boolean getCheckStatus() {
        return bcheck;
    }
    public void setCheckStatus(Boolean bcheck) {
        this.bcheck=bcheck;
    }

    public Boolean getCheckVisibility() {
        return bCheckVisibility;
    }
    public void setCheckVisibility(Boolean bCheckVisibility) {
        this.bCheckVisibility=bCheckVisibility;
    }

    public Boolean getCheckEnabled() {
        return bCheckEnabled;
    }
    public void setCheckEnabled(Boolean bCheckEnabled) {
        this.bCheckEnabled=bCheckEnabled;
    }

    public String getContactId() {
        return contactId;
    }
    /**
     * The photo is cleared first, so a failed load leaves null rather than the previous contact's
     * picture. The id must parse as an int: "42" builds the contact URI for 42, while a
     * non-numeric or null id throws NumberFormatException, which is caught and only logged. With
     * preferHighres false the provider returns the thumbnail photo, and a contact without one
     * yields a null stream, so imageFotoIcon stays null.
     */
    public void setContactId(String ittemid) {
        contactId=ittemid;
        imageFotoIcon=null;
        Log.d(TAG, "ModelBig::setContactId:"+contactId);
        try {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Integer.parseInt(contactId));
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(ActivityMain.getCustomAppContext().getContentResolver(), uri, false);
            if (input != null) {
                imageFotoIcon = BitmapFactory.decodeStream(new BufferedInputStream(input));
                Log.d(TAG, "ModelBig::setContactId:imageFotoIcon="+imageFotoIcon);
            }
        }
        catch(Exception ex){
            Log.d(TAG, "Contatto::Contatto:setfilename:"+ex.getMessage());
        }
    }

    /**
     * The importance value is the colour int stored in colorOption, not a separate rank.
     */
    public int getImportance() { return colorOption; }
    public void setImportance(int colorOption) {
        this.colorOption = colorOption;
    }

}
