/*
 * Edits one saved contact entry, chosen by the integer string in the "position" extra, of the
 * shared list MyService.contattiList. onCreate wires every listener, parses the position and calls
 * populateValues, which fills the form and draws both the letter logo and the picture. Edits to
 * the letter or to either color picker redraw the logo through drawLogo using the static letter,
 * color and bckcolor. The picture is described by three static fields (urifilename, filename,
 * contactId), which the picker, the delete-image button and populateValues change and which
 * salvaContatto writes back before the list is saved and reloaded through ActivityContactsList.
 */
package com.telbevio.bigcontacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ActivitySingleContact extends Activity
{
    Context context;
    String TAG="VEDOPOCO";
    /**
     * Logo text and background colors from ColorPickerSeekBar.getColorFromProgress; static, so
     * each listener and populateValues update one shared pair read by drawLogo.
     */
    private static int color;
    private static int bckcolor;
    /**
     * Address book contact id as a string; drawImagesFromUri treats null and "" alike as no
     * contact photo, and a non-empty id takes priority over urifilename.
     */
    private static String contactId;
    /**
     * String form of the picked image uri; null or "" means none.
     */
    private static String urifilename;
    /**
     * Stored file name of the picture; salvaContatto drops it whenever urifilename is non-empty.
     */
    private static String filename;
    private static String letter="";
    /**
     * Index into MyService.contattiList, set once in onCreate; a value at or past the list end
     * means a blank entry that is shown but never saved.
     */
    private static int curposition;
    private static ColorPickerSeekBar colorpickerForeground;
    private static ColorPickerSeekBar colorpickerBackground;
    /**
     * Request code that onActivityResult matches to recognise the image picker's result.
     */
    static final int PICK_IMAGE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState)    {
        Log.d(TAG,"ActivitySingleContact::onCreate()");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_contact);
        context=this;



        ((EditText) findViewById(R.id.editName)).requestFocus();
        ((EditText) findViewById(R.id.editLetter)).addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The letter is stored before redrawing so that later color changes draw the
                // current text.
                letter=s.toString();
                drawLogo(letter,color,bckcolor);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}

        });

        ((ImageView) findViewById(R.id.imageContact)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                pickImage();
            }
        });

        colorpickerForeground= (ColorPickerSeekBar) findViewById(R.id.colorpickerForeground);
        colorpickerForeground.setOnColorSeekbarChangeListener(new ColorPickerSeekBar.OnColorSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar){}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar){}
            @Override
            public void onColorChanged(SeekBar seekBar, int color_index, int color_value,
                                       boolean is_auto) {
                // Stored statically so the next letter edit or background change redraws with this
                // text color.
                color = ColorPickerSeekBar.getColorFromProgress(color_value);
                drawLogo(letter,color,bckcolor);
            }
        });

        colorpickerBackground= (ColorPickerSeekBar) findViewById(R.id.colorpickerBackground);
        colorpickerBackground.setOnColorSeekbarChangeListener(new ColorPickerSeekBar.OnColorSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar){}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar){}
            @Override
            public void onColorChanged(SeekBar seekBar, int color_index, int color_value,
                                       boolean is_auto) {
                bckcolor = ColorPickerSeekBar.getColorFromProgress(color_value);
                drawLogo(letter,color,bckcolor);
            }
        });


        ((Button) findViewById(R.id.buttonSalva)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)    {
                // Finishes even when salvaContatto returns early for an out-of-range position, so
                // leaving a blank entry stores nothing.
                salvaContatto();
                finish();
            }
        });
        ((Button) findViewById(R.id.buttonElimina)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)    {
                deletaContatto();
            }
        });
        ((Button) findViewById(R.id.buttonDeleteImage)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Clear the image references, the address book photo's too, before saving, so the
                // stored entry has no picture.
                urifilename=null;
                filename=null;
                // "" and null both count as no contact id in drawImagesFromUri, so the address
                // book photo is no longer preferred.
                contactId="";
                salvaContatto();
                // With a null uri and an empty id, the third branch shows the default drawable
                // R.drawable.foto.
                drawImagesFromUri(urifilename,"");
            }
        });
        ((Button) findViewById(R.id.buttonEsci)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        final Intent intent = getIntent();
        // A missing extra gives getStringExtra null, and Integer.parseInt then throws
        // NumberFormatException, as it does for any non-numeric text.
        curposition = Integer.parseInt(intent.getStringExtra("position"));
        Log.d(TAG,"ActivitySingleContact::position:"+curposition);

        // Must run after curposition is parsed and after both picker fields are assigned, since
        // populateValues reads them.
        populateValues();

        // Keeps the soft keyboard hidden when the screen opens, even though the name field holds
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG,"ActivitySingleContact::onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(TAG,"ActivitySingleContact::onPause("+ActivityMain.status+")");
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG,"ActivitySingleContact::onResume()");
        super.onResume();
    }

    public void pickImage()
    {
        Log.d(TAG,"ActivitySingleContact::pickImage()");
        Intent gallery=new Intent();
        // Below KitKat ACTION_GET_CONTENT is used; from KitKat ACTION_OPEN_DOCUMENT, whose
        // document uris can be granted the persistable permission taken in onActivityResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            gallery.setAction(Intent.ACTION_GET_CONTENT);
        }
        else
        {
            gallery.setAction(Intent.ACTION_OPEN_DOCUMENT);
        }
        gallery.setType("image/*");
        startActivityForResult(gallery, PICK_IMAGE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==PICK_IMAGE)
        {
            Log.d(TAG,"ActivitySingleContact::onActivityResult(PICK_IMAGE)");
            if (resultCode == Activity.RESULT_OK)
            {
                // A result with no intent clears urifilename and returns early, so contactId and
                // the shown picture stay as they were.
                if (data == null) {
                    urifilename=null;
                    Toast.makeText(context, "ERROR: DATA IMAGE TYPE NOT SUPPORTED!", Toast.LENGTH_SHORT).show();
                    return;
                }
                Uri uri = data.getData();
                urifilename = (uri != null) ? uri.toString() : null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    // With this flag, we tell to Android that we want to persist permissions (read/write)
                    // of the URI even after a reboot
                    final int takeFlags = data.getFlags() & (
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // A failure here is only logged, so the image is still shown and kept for this
                    // session even without a lasting grant.
                    try { getContentResolver().takePersistableUriPermission(uri, takeFlags); }
                    catch( Exception e ) { Log.w(TAG, "Exception: " +e.getMessage() ); }
                }

                if(urifilename==null)
                {
                    Toast.makeText(context, "ERROR: IMAGE TYPE NOT SUPPORTED!", Toast.LENGTH_SHORT).show();
                }

                // An empty contact id is passed so the picked uri is drawn instead of any address
                // book photo.
                try{ drawImagesFromUri(urifilename,""); }
                catch (Exception e) { Log.d(TAG,"ActivitySingleContact::onActivityResult:"+e.getMessage()); }
                // Clearing the id makes the next save store the picked image rather than the
                // contact photo.
                contactId="";
            }
        }
    }

    /**
     * Returns a power of two for BitmapFactory subsampling; e.g. 4000x3000 with a 500x500 request
     * gives halves 2000x1500, the loop doubles 1 to 2 to 4 and stops because 1500/4 = 375 < 500,
     * so 4 is returned and about 1000x750 pixels are decoded.
     */
    private static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than the request in either dimension keeps a factor of 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height/2;
            final int halfWidth = width/2;

            // Largest power of two that keeps both halved dimensions at least
            // as large as the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight
                    && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes in two passes. The first reads only the size, the second decodes subsampled pixels.
     * The result is null if the stream is not a decodable image. Throws FileNotFoundException if
     * the uri cannot be opened. Each stream is closed after its pass.
     */
    public static Bitmap decodeSampledBitmapFromUri(Context context,Uri uri, int reqWidth, int reqHeight) throws IOException
    {
        // Decode bitmap with inSampleSize set
        final BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream input =    context.getContentResolver().openInputStream(uri);
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this pass fills outWidth and outHeight and produces no
        // pixels.
        BitmapFactory.decodeStream(input, null, options);
        if (input != null) input.close();
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // The bounds pass consumed the stream, so open it again
        input = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap=BitmapFactory.decodeStream(input, null, options);
        if (input != null) input.close();
        return bitmap;
    }

    /**
     * Queries the MediaStore DATA column for the uri and returns the first row's value;
     * loadInBackground runs synchronously on the calling thread, and any exception, such as an
     * empty cursor making getString throw, yields "".
     */
    public String getRealPathFromURI(Uri contentUri) {
        try
        {
            String[] proj = { MediaStore.Images.Media.DATA };
            CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
            Cursor cursor = loader.loadInBackground();
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        }
        catch (Exception e) { Log.d(TAG,"ActivitySingleContact::getRealPathFromURI:ERROR:"+e.getMessage()); }
        return "";
    }

    /**
     * Shows one picture by priority: the contact's address book photo when contactId is non-empty,
     * else the image at urifilename, else the default drawable; the parameters shadow the static
     * fields of the same names, and it returns false only when an exception is caught.
     */
    public boolean drawImagesFromUri(String urifilename,String contactId)
    {
        ImageView img=(ImageView)findViewById(R.id.imageContact);

        try
        {
            if(contactId!=null && !contactId.equals(""))
            {
                Uri contactPhotoUri =   ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, Integer.parseInt(contactId));
                InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(
                        ActivityMain.getCustomAppContext().getContentResolver(),
                        contactPhotoUri, true);
                Bitmap bitmap = null;
                // A contact without a photo gives a null stream, so the ImageView gets a null
                // bitmap and the method still returns true.
                if (photoDataStream != null) {
                    bitmap = BitmapFactory.decodeStream(new BufferedInputStream(photoDataStream));
                    photoDataStream.close();
                }
                img.setImageBitmap(bitmap);
                Log.d(TAG,"ActivitySingleContact::drawImagesFromUri(CONTACTID)");
            }
            else if(urifilename!=null && !urifilename.equals(""))
            {
                img.setImageURI(Uri.parse(urifilename));
                Log.d(TAG,"ActivitySingleContact::drawImagesFromUri(URI)");
            }
            else
            {
                Bitmap bitmap;
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.foto);
                img.setImageBitmap(bitmap);
                Log.d(TAG,"ActivitySingleContact::drawImagesFromUri(BITMAP)");
            }
        }
        catch (Exception e)
        {
            Log.d(TAG,"ActivitySingleContact::drawImagesFromUri:ERROR:"+e.getMessage());
            return false;
        }
        return true;
    }

    protected void populateValues()
    {
        // A position at or past the end of ActivityContactsList.itemList means a blank entry:
        // foreground at MAXPROGRESS, background at 0, letter "?", no picture and favourites
        // checked.
        if(curposition>=ActivityContactsList.itemList.size())
        {
            colorpickerForeground.setProgressValue(ColorPickerSeekBar.MAXPROGRESS);
            colorpickerBackground.setProgressValue(0);
            color = ColorPickerSeekBar.getColorFromProgress(colorpickerForeground.getProgress());
            bckcolor = ColorPickerSeekBar.getColorFromProgress(colorpickerBackground.getProgress());
            letter="?";
            drawLogo(letter,color,bckcolor);

            urifilename=null;
            filename=null;
            contactId=null;
            try{ drawImagesFromUri(urifilename,contactId); }
            catch (Exception e) { Log.d(TAG,"ActivitySingleContact::populateValues:ERROR:"+e.getMessage()); }

            ((CheckBox) findViewById(R.id.checkPreferiti)).setChecked(true);

            Log.d(TAG,"ActivitySingleContact::populateValues(EMPTY):urifilename:"+urifilename);
            return;
        }

        // The bounds check above uses itemList, while the entry is read from contattiList at the
        // same index.
        Contatto contatto = MyService.contattiList.get(curposition);
        ((EditText) findViewById(R.id.editName)).setText(contatto.getNome());
        ((EditText) findViewById(R.id.editPhone)).setText(contatto.getNumero());
        ((EditText) findViewById(R.id.editLetter)).setText(contatto.getLettera());
        colorpickerForeground.setProgressValue(contatto.getcolorProgress());
        colorpickerBackground.setProgressValue(contatto.getbckcolorProgress());
        ((CheckBox) findViewById(R.id.checkSOS)).setChecked(contatto.getSOS());
        ((CheckBox) findViewById(R.id.checkPreferiti)).setChecked(contatto.getPref());
        color = ColorPickerSeekBar.getColorFromProgress(contatto.getcolorProgress());
        bckcolor = ColorPickerSeekBar.getColorFromProgress(contatto.getbckcolorProgress());
        letter=contatto.getLettera();
        drawLogo(letter, color, bckcolor);
        // Copying the stored picture references into the statics lets salvaContatto write them
        // back unchanged unless the user picks or deletes an image.
        filename=contatto.getfilename();
        urifilename=contatto.geturifilename();
        contactId=contatto.getcontactId();

        // If the stored picture cannot be drawn, for example a non-numeric contact id, all three
        // references are dropped and the default is shown, so a later save stores the entry
        // without a picture.
        if(!drawImagesFromUri(contatto.geturifilename(),contatto.getcontactId())) {
            urifilename=null;
            filename=null;
            contactId=null;
            try{ drawImagesFromUri(urifilename,contactId); }
            catch (Exception e)
            { Log.d(TAG,"ActivitySingleContact::populateValues:ERROR:"+e.getMessage()); }
        }

        Log.d(TAG,"ActivitySingleContact::populateValues:Nome:"+contatto.getNome()+",image:"+contatto.geturifilename());
    }

    /**
     * Draws a square of side MyService.imgsize*4 filled with bcolor and the letter in color,
     * centred horizontally with text size side-32 and baseline at side-40; e.g. imgsize 64 gives a
     * 256 px square, text size 224 and baseline y 216.
     */
    protected void drawLogo(String letter,int color, int bcolor)
    {
        ImageView img=(ImageView)findViewById(R.id.ImageLogo);
        Bitmap bitmap;
        int mysize=MyService.imgsize*4;
        bitmap = Bitmap.createBitmap(mysize, mysize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(bcolor);
        Rect r = new Rect(0, 0, mysize, mysize);
        canvas.drawRect(r, p);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setTextSize(mysize-32);
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.LEFT);
        float width = p.measureText(letter);
        // Half the measured text width is subtracted from the canvas centre so the letter is
        // centred horizontally under LEFT alignment.
        canvas.drawText(letter, (canvas.getWidth() / 2)-(width / 2), mysize-40, p);
        img.setImageBitmap(bitmap);
    }

    protected void salvaContatto()
    {
        // Returns without saving for a position past the end of contattiList, so new blank entries
        // are never added here.
        if(curposition>=MyService.contattiList.size()) return;

        EditText editName = (EditText) findViewById(R.id.editName);
        EditText editPhone = (EditText) findViewById(R.id.editPhone);
        EditText editLetter = (EditText) findViewById(R.id.editLetter);
        CheckBox checkSOS = (CheckBox) findViewById(R.id.checkSOS);
        CheckBox checkPreferiti = (CheckBox) findViewById(R.id.checkPreferiti);

        Log.d(TAG,"ActivitySingleContact::salvaContatto0:Nome:"+editName.getText().toString()+",image:"+urifilename);

        Contatto cpos=MyService.contattiList.get(curposition);
        cpos.setNome(editName.getText().toString());
        cpos.setNumero(editPhone.getText().toString());
        cpos.setLettera(editLetter.getText().toString());
        cpos.setcolorProgress(colorpickerForeground.getProgress());
        cpos.setbckcolorProgress(colorpickerBackground.getProgress());
        cpos.setSOS(checkSOS.isChecked());
        cpos.setPref(checkPreferiti.isChecked());
        // A non-empty picked uri takes priority over the stored file name, which is cleared so the
        // entry keeps only the uri.
        if(urifilename!=null && !urifilename.equals("")) filename=null;
        cpos.setfilename(filename);
        cpos.seturifilename(urifilename);
        cpos.setcontactId(contactId);

        // Only one contact may be the SOS contact
        if( checkSOS.isChecked() && !ActivityMain.ismessaggi )
        {
            for (int j = 0; j < MyService.contattiList.size(); j++)
            {
                if(curposition!=j ){
                    Contatto temp = MyService.contattiList.get(j);
                    temp.setSOS(false);
                }
            }
        }

        // The edited list is saved first and then reloaded through ActivityContactsList, so the
        // in-memory list reflects what was stored.
        ActivityContactsList.saveContattiInList();
        ActivityContactsList.restoreContattiInList(false);

        Log.d(TAG,"ActivitySingleContact::salvaContatto1:Nome:"+editName.getText().toString()+",image:"+urifilename);
    }

    protected void deletaContatto()
    {
        // Asks for confirmation in a dialog that cannot be dismissed by cancelling; only the
        // positive button removes the entry at curposition, saves and reloads the list and closes
        // the screen, while the negative button does nothing.
        if(curposition>=ActivityContactsList.itemList.size()) return;
        String askclearcontact = getResources().getString(R.string.askclearcontact);
        String yyes = getResources().getString(R.string.yyes);
        String nno = getResources().getString(R.string.nno);

        new AlertDialog.Builder(context).setMessage( askclearcontact )
                .setCancelable(false)
                .setPositiveButton(yyes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Removes by index, shifting every later entry down by one.
                        MyService.contattiList.remove(curposition);
                        ActivityContactsList.saveContattiInList();
                        ActivityContactsList.restoreContattiInList(false);
                        finish();
                    }
                })
                .setNegativeButton(nno, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                })
                .show();
    }


}
