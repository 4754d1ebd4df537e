/*
 * Holds one contact entry: name, number, a letter, two progress colors, the SOS and preferred
 * flags, and where its picture comes from. Each picture loader checks its sources in a fixed
 * order: a system contact id first, then a content URI string, then a file path, with the bundled
 * drawable as a last fallback when a non-empty path is missing or fails to import. getBitmap and
 * getBitmapIcon load lazily and cache their results in bitmap and bitmapIcon. The setters for
 * contactId, filename and urifilename clear both caches, so the next get call reloads from the new
 * source. Most load failures are logged rather than thrown.
 */
package com.telbevio.bigcontacts;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Contatto {
    private String nome;
    private String numero;
    private String lettera;
    private String filename;
    /**
     * Full-size picture cache filled by getBitmap. Null means not loaded yet or the last load
     * produced nothing, so the next call tries again.
     */
    private Bitmap bitmap ;
    /**
     * 48x48 icon cache filled by getBitmapIcon, with the same rule that null means reload.
     */
    private Bitmap bitmapIcon ;
    /**
     * Id of a row in the system contacts provider, kept as a string. The loaders parse it with
     * Integer.parseInt, so a non-numeric value ends in the outer catch and the loader returns
     * null.
     */
    private String contactId;
    /**
     * Used by the URI branch for the permission call, the display size and the content resolver.
     * The contact-id and drawable branches use ActivityMain.getCustomAppContext() instead.
     */
    Context context;
    /**
     * Content URI string of a picture. It is only consulted when contactId is null or empty.
     */
    private String urifilename;
    private int  colorProgress;
    private int  bckcolorProgress;
    private Boolean bSOS;
    private Boolean ispref;
    private int bitmapSize = 256;

    private static final String TAG = "VEDOPOCO";

    /**
     * Both picture caches start empty, so nothing is decoded until getBitmap or getBitmapIcon is
     * first called.
     */
    public Contatto(String nome, String numero, String lettera, int  colorProgress, int  bckcolorProgress,
                    String filename,
                    String urifilename,
                    Boolean bSOS, Boolean ispref,
                    String contactId,
                    Context context) {
        this.context=context;
        this.nome = nome;
        this.numero = numero;
        this.lettera = lettera;
        this.colorProgress=colorProgress;
        this.bckcolorProgress=bckcolorProgress;
        this.filename=filename;
        this.urifilename=urifilename;
        this.bSOS=bSOS;
        this.ispref=ispref;
        this.contactId=contactId;
        bitmap=null;
        bitmapIcon=null;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getLettera() {
        return lettera;
    }

    public void setLettera(String lettera) {
        this.lettera = lettera;
    }

    public int getcolorProgress() {
        return colorProgress;
    }
    public void setcolorProgress(int color) {
        this.colorProgress = color;
    }

    public int getbckcolorProgress() {
        return bckcolorProgress;
    }
    public void setbckcolorProgress(int color) {
        this.bckcolorProgress = color;
    }


    public boolean getSOS() {
        return bSOS;
    }
    public void setSOS(Boolean bSOS) {
        this.bSOS=bSOS;
    }

    public String getcontactId() {
        return contactId;
    }
    /**
     * Clearing both caches forces the next getBitmap or getBitmapIcon to read the new contact's
     * photo instead of returning the old one.
     */
    public void setcontactId(String contactId) {
        this.contactId=contactId;
        bitmap=null;
        bitmapIcon=null;
    }

    public String getfilename() { return filename; }
    /**
     * A new path also invalidates both cached pictures, even though the path is only used when
     * contactId and urifilename are both empty.
     */
    public void setfilename(String filename) {
        this.filename = filename;
        bitmap=null;
        bitmapIcon=null;
    }

    public String geturifilename() { return urifilename; }
    public void seturifilename(String urifilename) {
        this.urifilename = urifilename;
        bitmap=null;
        bitmapIcon=null;
    }

    /**
     * Returns the cached picture if present; otherwise it decodes one from the first non-empty
     * source and stores it in bitmap. An exception anywhere in the chain is logged by the outer
     * catch and the current cache value, normally null, is returned.
     */
    public Bitmap getBitmap() {
        Log.d(TAG,"Contatto::getBitmap:nome:"+nome+", contactID:"+contactId+", filename:"+filename+", urifilename:"+urifilename+", bitmap:"+bitmap);
        if (bitmap!=null)
            return bitmap;

        try {
            if (contactId != null && !contactId.equals("")) {
                // Builds the contact's URI from the numeric id. The true passed below asks the
                // provider for the high-resolution photo when one exists.
                Uri uri = ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, Integer.parseInt(contactId));

                InputStream photoInputStream =ContactsContract.Contacts.openContactPhotoInputStream(
                        ActivityMain.getCustomAppContext().getContentResolver(), uri, true);

                // A contact without a photo gives a null stream, which leaves bitmap null.
                if (photoInputStream!=null)
                {
                    bitmap = BitmapFactory.decodeStream(new BufferedInputStream(photoInputStream));
                    photoInputStream.close();
                }
            } else {
                String uriStr = urifilename;
                if (uriStr!=null && !uriStr.equals("")) {
                    Uri uri = Uri.parse(urifilename);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            // Asks to keep read and write access to the URI across restarts. A URI
                            // not granted as persistable throws SecurityException, which is only
                            // logged, and the decode below is still attempted.
                            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        catch (SecurityException e)
                        {
                            Log.d(TAG, "Contatto::getBitmap:ERROR0:"+e.getMessage());
                        }
                    }

                    try {

                        // The screen's pixel size becomes the subsampling target, so a large image
                        // is decoded near screen size rather than at full resolution.
                        WindowManager wm = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
                        Display dis = wm.getDefaultDisplay();
                        DisplayMetrics dm = new DisplayMetrics();
                        dis.getMetrics(dm);
                        int mWidthPixels = dm.widthPixels;
                        int mHeightPixels = dm.heightPixels;

                        bitmap = decodeSampledBitmapFromUri(context, uri, mWidthPixels, mHeightPixels);

                    }
                    catch (SecurityException e)
                    {
                        Log.d(TAG, "Contatto::getBitmap:ERROR1:"+e.getMessage());
                    }
                    catch (OutOfMemoryError e) {
                        Log.d(TAG, "Contatto::getBitmap:OutOfMemory:ERROR:" + e.getMessage());
                    }

                }
                else {
                    String filName = filename;
                    if (filName!=null && !filName.equals("")) {
                        File imageFile = new File(filename);
                        if (imageFile.exists()) {
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                // On success the file branch returns at once. An exception from
                                // the import falls through to the bundled default picture below.
                                bitmap=ActivityMain.importPhotoFromFile(imageFile);
                                return bitmap;
                            } catch (Exception e) {
                                Log.d(TAG, "Contatto::Contatto:getbitmap:ERROR1" + e.getMessage());
                            }
                        }
                        // Reached when the file is missing or failed to import. An empty filename
                        // skips this whole branch and leaves bitmap null.
                        try {
                            bitmap = BitmapFactory.decodeResource(ActivityMain.getCustomAppContext().getResources(), R.drawable.foto);

                        } catch (Exception e) {
                            Log.d(TAG, "Contatto::Contatto:getbitmap:ERROR0:" + e.getMessage());
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.d(TAG, "Contatto::Contatto:getbitmap:ERROR-1:"+ex.getMessage());
        }
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap){
        this.bitmap=bitmap;
    }


    /**
     * Decodes in two passes. The first pass, with inJustDecodeBounds set, only fills
     * options.outWidth and outHeight without allocating pixels. The stream is then reopened,
     * because the first pass consumed it, and decoded with the computed inSampleSize. Open or read
     * failures print a stack trace and return null.
     */
    public Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) throws FileNotFoundException {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            InputStream input = context.getContentResolver().openInputStream(uri);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            if (input!= null) {
                input.close();
            }

            input = context.getContentResolver().openInputStream(uri);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(input, null, options);
            if (input!= null) {
                input.close();
            }
        }
        catch ( FileNotFoundException fnfe )
        {
            fnfe.printStackTrace();
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request,
     * or 1 when the image already fits. Example: a 3000-wide, 4000-high image for a 1080x1920
     * screen gives half sizes 1500 and 2000. Because 2000>=1920 and 1500>=1080, the factor becomes
     * 2. Then 1000<1920 stops the loop, so it returns 2 and the image decodes at 1500x2000.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if ( height > reqHeight || width > reqWidth )
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ( (halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth )
            {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * Uses the same source order as getBitmap, but caches into bitmapIcon and scales every result
     * to 48x48 pixels. The contact branch passes false, so the provider returns its
     * thumbnail-sized photo.
     */
    public Bitmap getBitmapIcon() {
        Log.d(TAG,"Contatto::getBitmapIcon:contactID:"+contactId+", filename:"+filename+", urifilename:"+urifilename);
        if (bitmapIcon!=null)
            return bitmapIcon;

        try {
            if (contactId!=null && !contactId.equals(""))
            {
                Uri uri = ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, Integer.parseInt(contactId));

                InputStream photoInputStream =ContactsContract.Contacts.openContactPhotoInputStream(
                        ActivityMain.getCustomAppContext().getContentResolver(), uri, false);

                if (photoInputStream!=null)
                {
                    bitmapIcon = BitmapFactory.decodeStream(new BufferedInputStream(photoInputStream));
                    photoInputStream.close();
                }
            }
            else {
                String uriStr = urifilename;
                if (uriStr!=null && !uriStr.equals("")) {
                    Uri uri = Uri.parse(urifilename);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        catch (SecurityException e)
                        {
                            Log.d(TAG, "Contatto::getBitmap:ERROR0:"+e.getMessage());
                        }
                    }

                    try {
                        // The URI branch decodes the full image without subsampling, then scales
                        // it down to the icon size below.
                        bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                    }
                    catch (SecurityException e)
                    {
                        Log.d(TAG, "Contatto::getBitmap:ERROR1:"+e.getMessage());
                    }
                    bitmapIcon = Bitmap.createScaledBitmap(bitmap, 48, 48, true);
                }
                else {
                    String filName = filename;
                    if (filName!=null && !filName.equals("")) {
                        File imageFile = new File(filename);
                        if (imageFile.exists()) {
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inPreferredConfig = Bitmap.Config.RGB_565;

                                Bitmap myicon = ActivityMain.importPhotoFromFile(imageFile);
                                bitmapIcon = Bitmap.createScaledBitmap(myicon, 48, 48, true);
                                return bitmapIcon;
                            } catch (Exception e) {
                                Log.d(TAG, "Contatto::Contatto:getbitmapIcon:ERROR1" + e.getMessage());
                            }
                        }
                        // Falls back to the bundled default picture, scaled to icon size, for a
                        // missing or unreadable file.
                        try {
                            Bitmap myicon = BitmapFactory.decodeResource(ActivityMain.getCustomAppContext().getResources(), R.drawable.foto);
                            bitmapIcon = Bitmap.createScaledBitmap(myicon, 48, 48, true);
                        } catch (Exception e) {
                            Log.d(TAG, "Contatto::Contatto:getbitmapIcon:ERROR0:" + e.getMessage());
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.d(TAG, "Contatto::Contatto:getBitmapIcon:ERROR-1:"+ex.getMessage());
        }

        return bitmapIcon;
    }


    public void setBitmapIcon(Bitmap bitmap_icon){
        this.bitmapIcon=bitmap_icon;
    }

    public boolean getPref() {
        return this.ispref;
    }

    public void setPref(boolean ispref) {
        this.ispref=ispref;
    }
}
