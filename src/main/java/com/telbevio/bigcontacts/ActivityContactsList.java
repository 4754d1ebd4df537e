/*
 * Shows the contacts held in MyService.contattiList as rows of a ListView and lets the user open,
 * add, delete, move, sort and import contacts, set the volume and step through option pages. Every
 * edit changes contattiList first, then saveContattiInList writes the whole list as JSON to
 * SharedPreferences and rebuilds the favourites list, and restoreContattiInList rebuilds the row
 * objects behind the adapter. The static context, itemList and adapter are set in onCreate, and
 * the static methods need them set before they run. Navigation sets ActivityMain.status before
 * starting another screen, because onPause finishes this activity unless the status is
 * SET_CONTACTS_PAGE.
 */
package com.telbevio.bigcontacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityContactsList extends Activity
{
	/**
	 * Used both as the log tag and as the name of the SharedPreferences file that holds "volume"
	 * and "jsonContatti".
	 */
	static String TAG ="VEDOPOCO";
	
	private SeekBar volumeControl;
	/**
	 * Created during construction on the main thread, so the delayed list fill posted in onCreate
	 * also runs on the main thread.
	 */
	final Handler handler = new Handler();
	/**
	 * Set to this activity in onCreate; the static save and restore methods and every dialog and
	 * intent here depend on it.
	 */
	static Context context;
	/**
	 * Row objects built by restoreContattiInList, one per contact and in the same order, so a row
	 * position equals the contact's index in MyService.contattiList.
	 */
	public static  ArrayList<Object> itemList;
	static CustomContactsAdapter adapter;
	static ListView list;
	/**
	 * The value -1 means no row is selected. A long click on the selected row clears the
	 * selection, and so does deleting that row.
	 */
	static int pos_selected=-1;
	
	/**
	 * Set to true when the delayed list fill starts; no other code in this file reads it.
	 */
	boolean looping=false;
	/**
	 * Spinner shown while the activity opens and dismissed by the delayed runnable once the rows
	 * are built.
	 */
	ProgressDialog pd=null;
	
    /**
     * Wires every button and list listener, shows a wait spinner, and fills the list 500 ms later
     * instead of during creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	Log.d(TAG,"ActivityContactsList::onCreate()");
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        // Must be assigned before anything below uses context, including the static methods called
        // from listeners.
        context = this;
        
        // Each onCreate replaces the static list and adapter, so the static methods always work on
        // the rows of the newest instance.
        itemList = new ArrayList<Object>();
    	adapter = new CustomContactsAdapter(getApplicationContext(), itemList);
    	list = (ListView) findViewById(R.id.list);
    	list.setAdapter(adapter);

    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
        {
            Log.d(TAG,"ActivityContactsList::OnItemClickListener:position:"+position);

            //Selezionato un contatto
            Intent intent = new Intent(context, ActivitySingleContact.class);
            // The row position is sent as a string; it is valid as a contattiList index only
            // because rows are built in list order.
            intent.putExtra("position",""+position);
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity on the
            // stack instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
        });

    	// Returning true consumes the long click, so the normal click that would open the contact
    	// does not fire as well.
    	list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    		@Override
    		public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) 
    		{
                //Toggle the selection of the long-clicked row
                if(position==pos_selected) pos_selected=-1;
                else pos_selected = position;

                // Forces the rows to be redrawn so the views pick up the new pos_selected.
                adapter.notifyDataSetChanged();
                adapter.notifyDataSetInvalidated();
    		    return true;
    		}
    		});
    	
        //Seekbar volume
        volumeControl = (SeekBar)findViewById(R.id.volumebar);
        // Set before the listener is attached, so this initial value does not run
        // onProgressChanged.
        volumeControl.setProgress(ActivityMain.volume);

		//Set seekbar text
		TextView seekbartext = (TextView) findViewById(R.id.volumeperc);
		seekbartext.setText(""+ActivityMain.volume+"%");

		//Set seekbar listener
        volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            //Save the volume and apply it to the alarm stream
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // ActivityMain.volume already holds the final value from onProgressChanged; saving
                // only here writes preferences once per drag, not on every step.
                Log.d(TAG, "ActivityContactsList::onStopTrackingTouch:volume:" + ActivityMain.volume);

                SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putInt("volume", ActivityMain.volume);
                // commit writes synchronously, so the value is on disk before the service call
                // below.
                edit.commit();

                // setNotificationVolume takes the percentage and scales it to the alarm stream.
                MyService.setNotificationVolume(context, ActivityMain.volume, true);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar){}


			//Set volume here
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
				//Set seek bar at the current value
				ActivityMain.volume = progress;
				TextView seekbartext = (TextView) findViewById(R.id.volumeperc);
                seekbartext.setText(""+ActivityMain.volume+"%");

                Log.d(TAG, "ActivityContactsList::onProgressChanged:volume:" + ActivityMain.volume);
			}
        });

        //Aiuto giallo
        final ImageButton imageHelp = (ImageButton) findViewById(R.id.imageHelp);
        // Darkens the button with a black filter at alpha 0x40 (about 25%) while pressed and
        // clears it on release or cancel.
        imageHelp.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        imageHelp.setColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP); // Dark Gray, #40000000
                        break;
                    case MotionEvent.ACTION_MOVE:

                        break;
                    case MotionEvent.ACTION_UP:
                        imageHelp.clearColorFilter();

                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        imageHelp.clearColorFilter();
                        break;

                    }
                }

                // Returning false leaves the event unconsumed, so the click listener below still
                // receives the click.
                return false;
            }
        }); //End Aiuto giallo

        imageHelp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ActivityHelpTool.openHelpChoiceDialog(context);
            }
        });


        //Aiuto rosso
        final ImageButton imageHelp2 = (ImageButton) findViewById(R.id.imageHelp2);

        // Same press feedback as the yellow help button.
        imageHelp2.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        imageHelp2.setColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP); // Dark Gray, #40000000
                        break;
                    case MotionEvent.ACTION_MOVE:

                        break;
                    case MotionEvent.ACTION_UP:
                        imageHelp2.clearColorFilter();

                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        imageHelp2.clearColorFilter();
                        break;

                    }
                }

                return false;
            }
        });

        imageHelp2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tutorial key includes the current option page, e.g. page 3 gives
                // "videoOPZIONI3".
                String youtube_tutorial="videoOPZIONI"+ActivityMain.optionPage;
                ActivityMain.goToYouTubePage(context,youtube_tutorial);
            }
        }); //End Aiuto rosso

        ((ImageButton)findViewById(R.id.buttonaggiungi)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //Aggiungi contatto
                Contatto nuovocontatto = new Contatto("", "", "", 0,0,"", "", false,true,"",context);
                nuovocontatto.setSOS(false);

                MyService.contattiList.add(nuovocontatto);

                //Vai alla pagina del nuovo contatto
                Intent intent = new Intent(context, ActivitySingleContact.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                // size()-1 is the new contact's index: with 4 contacts before the add, the size
                // becomes 5 and index 4 is sent.
                intent.putExtra("position",""+(MyService.contattiList.size()-1));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
        ((ImageButton)findViewById(R.id.imageButtonImport)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The dialog cannot be dismissed by back or outside touch; only the yes button
                // starts the import screen.
                final String title = getResources().getString(R.string.import_confirmation);
                final String yes = getResources().getString(R.string.yes);
                final String no = getResources().getString(R.string.no);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(title)
                        .setCancelable(false)
                        .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                //Vai alla pagina di importazione
                                Intent intent = new Intent(context, ActivityImportContacts.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                               overridePendingTransition(0, 0);
                            }
                        })
                        .setNegativeButton(no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {

                            }
                        }).show();
            }
        });
        ((ImageButton)findViewById(R.id.imageButtonDelete)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Nothing happens without a selection or when the selected index is past the end
                // of the list.
                if(pos_selected<0) return;

                if(pos_selected>=MyService.contattiList.size()) return;

                final String title = getResources().getString(R.string.askclearcontact);
                final String yes = getResources().getString(R.string.yes);
                final String no = getResources().getString(R.string.no);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(title)
                        .setCancelable(false)
                        .setPositiveButton(yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Removes by index, then clears the selection so it cannot point
                                // at the contact that moved into this slot.
                                MyService.contattiList.remove(pos_selected);
                                pos_selected = -1;
                                saveContattiInList();
                                // Passing true makes the rebuild read preferences through
                                // ActivityMain.getPreferences before building rows.
                                restoreContattiInList(true);
                            }
                        })
                        .setNegativeButton(no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {

                            }
                        }).show();
            }
        });

        //Sposta il contatto selezionato su di una posizione
        ((ImageButton)findViewById(R.id.imageButtonUp)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The up and down buttons need a selection; otherwise they show a hint toast.
                if(pos_selected<0)
                {
                    Toast.makeText(context, getResources().getString(R.string.firstselectcontact), Toast.LENGTH_SHORT).show();
                    return;
                }

                // At index 0 nothing moves. Example: selected 3 swaps contacts 2 and 3, and the
                // selection becomes 2 so it follows the same contact.
                if(pos_selected>0){
                    swapcontatti(pos_selected-1,pos_selected);
                    pos_selected--;

                    adapter.notifyDataSetChanged();
                    adapter.notifyDataSetInvalidated();
                }
            }
        });
        //Sposta il contatto selezionato giù di una posizione
        ((ImageButton)findViewById(R.id.imageButtonDown)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(pos_selected<0)
                {
                    Toast.makeText(context, getResources().getString(R.string.firstselectcontact), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The last index cannot move down. Example: with 5 contacts, selected 4 does
                // nothing; selected 1 swaps 1 and 2 and the selection becomes 2.
                if((pos_selected>=0) && (pos_selected<(MyService.contattiList.size()-1))){
                    swapcontatti(pos_selected,pos_selected+1);
                    pos_selected++;

                    adapter.notifyDataSetChanged();
                    adapter.notifyDataSetInvalidated();
                }
            }
        });
        //Ordina i contatti per nome
        ((ImageButton)findViewById(R.id.imageButtonReorder)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                // Sorting replaces the user's manual order, so it asks for confirmation first.
                final String title = getResources().getString(R.string.reorder_confirmation);
                final String yes = getResources().getString(R.string.yes);
                final String no = getResources().getString(R.string.no);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(title)
                        .setCancelable(false)
                        .setPositiveButton(yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                try {
                                    // Names are compared in upper case, so "anna" and "Anna" are
                                    // ordered as equal; pos_selected is not changed and keeps its
                                    // index, not its contact.
                                    Collections.sort(MyService.contattiList,
                                            new Comparator<Contatto>() {
                                                @Override
                                                public int compare(Contatto lhs, Contatto rhs) {
                                                    return (lhs.getNome().toUpperCase()).compareTo(rhs.getNome().toUpperCase());
                                                }
                                            });

                                    //Save contact list into preferences
                                    saveContattiInList();
                                    //Show the reordered phone numbers
                                    restoreContattiInList(false);
                                } catch (Exception e) {
                                    // Any exception from sorting, saving or rebuilding ends here
                                    // and is only logged.
                                    Log.d(TAG, "SettingApps::updatePackages:Collections.sort:" + e.getMessage());
                                }
                            }
                        })
                        .setNegativeButton(no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {

                            }
                        }).show();

            }
        });

        TextView textError = (TextView) findViewById(R.id.textError);
        textError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Element 1 of the warnings array is parsed as a help item id; a non-numeric value
                // throws NumberFormatException.
                int index=0;
                String warn = ActivityMain.getSpecialWarnings(context)[1];
                int id = Integer.parseInt(warn);

                // Linear search for the id in ActivityHelpTool.items; when nothing matches, index
                // ends equal to the array length and no dialog opens.
                for( index=0;index<ActivityHelpTool.items.length;index++)
                {
                    if (ActivityHelpTool.items[index] == id)
                        break;
                }
                if(index<ActivityHelpTool.items.length)
                {
                    ActivityHelpTool.help_item_index=index;
                    // Sets which help item to show before asking ActivityHelpTool to open its
                    // dialog.
                    ActivityHelpTool.prev_help_item_index=0;

                    ActivityHelpTool.checkHelpDialogue(context);
                }
            }
        });


        ((ImageButton)findViewById(R.id.imageGoLeft)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The status is changed away from SET_CONTACTS_PAGE before leaving, so onPause
                // finishes this activity.
                ActivityMain.optionPage = 0;
                ActivityMain.status = ActivityMain.Status.SET_HELP_PAGE;

                Intent setlaunchapp = new Intent(context, ActivityHelpScreen.class);
                setlaunchapp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(setlaunchapp);
                overridePendingTransition(0, 0);
            }
        });
        //Pagina precedente
        ((ImageButton)findViewById(R.id.imageLeft)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Steps back one option page; no lower bound is checked here.
                ActivityMain.optionPage--;
                ActivityMain.status = ActivityMain.Status.SET_OPTIONS_PAGE;

                Intent setlaunchapp = new Intent(context, ActivityOptions.class);
                setlaunchapp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(setlaunchapp);
                overridePendingTransition(0, 0);
            }
        });
        //Pagina successiva
        ((ImageButton)findViewById(R.id.imageRight)).setOnClickListener(new View.OnClickListener()
                                                                        {
                                                                            public void onClick(View v)
                                                                            {
                                                                                // Steps forward one option page; no upper bound is
                                                                                // checked here.
                                                                                ActivityMain.optionPage++;
                                                                                ActivityMain.status = ActivityMain.Status.SET_OPTIONS_PAGE;

                                                                                Intent setlaunchapp = new Intent(context, ActivityOptions.class);
                                                                                setlaunchapp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                                                context.startActivity(setlaunchapp);
                                                                                overridePendingTransition(0, 0);
                                                                            }
                                                                        }
        );
        //Vai all'ultima pagina
        ((ImageButton)findViewById(R.id.imageGoRight)).setOnClickListener(new View.OnClickListener()
                                                                    {
                                                                        public void onClick(View v)
                                                                        {
                                                                            // Jumps straight to option page 6.
                                                                            ActivityMain.optionPage = 6;
                                                                            ActivityMain.status = ActivityMain.Status.SET_OPTIONS_PAGE;

                                                                            Intent setlaunchapp = new Intent(context, ActivityOptions.class);
                                                                            setlaunchapp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                                            context.startActivity(setlaunchapp);
                                                                            overridePendingTransition(0, 0);
                                                                        }
                                                                    }
        );

        //Show wait dialog box
        try
        {
            // Non-cancelable so the user cannot interact before the rows exist; a failure here is
            // swallowed and leaves the list to load without a spinner.
            pd = new ProgressDialog(context);
            pd.setMessage(context.getResources().getString(R.string.wait_message));
            //Set the progress style SPINNER
            pd.setProgressStyle(pd.STYLE_SPINNER);
            pd.setCancelable(false);

            pd.show();
        }catch (Exception e){}

        //Make the list visible after 500 millisecs to make the opening of the
        //activity more fluid.
        Runnable r1 = new Runnable()
        {
            public void run()
            {
                try
                {
                    // Runs on the main thread; if pd is null, the catch below absorbs the failure
                    // after the rows are already built.
                    looping=true;

                    restoreContattiInList(true);

                    pd.cancel();
                    pd.dismiss();

                } catch (Exception e) {
                    Log.d(TAG, "ActivityContactsList::onCreate:r1:ERROR:" + e.getMessage());
                }
            }
        };
        // Delays building the rows, whose bitmaps are drawn on the main thread, until 500 ms after
        // creation.
        handler.postDelayed(r1, 500);


    }//End onCreate()


    /***************************************************************************************
     * onPause
     ***************************************************************************************/
    @Override
    protected void onPause()
    {
        Log.d(TAG, "ActivityContactsList::onPause("+ActivityMain.status+")");
        // Finishes this screen whenever it is left for a screen that changed the status; opening a
        // contact keeps it alive only while the status is SET_CONTACTS_PAGE.
        if (ActivityMain.status != ActivityMain.Status.SET_CONTACTS_PAGE) finish();

        super.onPause();
    }


    @Override
    protected void onResume()
    {

        // Recomputed on every resume so the warning reflects changes made on other screens; an
        // empty first element hides the banner.
        TextView textError = (TextView) findViewById(R.id.textError);
        String[] warnings = ActivityMain.getSpecialWarnings(context);
        if(!warnings[0].equals("")){
            textError.setVisibility(View.VISIBLE);
            textError.setText(getResources().getString(R.string.warning)+warnings[0]);
        }else{
            textError.setVisibility(View.GONE);
        }

        super.onResume();
    }

    /**
     * Swaps two contacts by index, then saves and rebuilds rows without rereading preferences;
     * both indexes must be valid.
     */
    private void swapcontatti(int pos1,int pos2)
    {
        // Both contacts are read before either set, so neither is overwritten before it is stored
        // in its new slot.
        final Contatto contatto1 = MyService.contattiList.get(pos1);
        final Contatto contatto2 = MyService.contattiList.get(pos2);;

        MyService.contattiList.set(pos1,contatto2);
        MyService.contattiList.set(pos2,contatto1);

        //Save contact list into preferences
        saveContattiInList();
        //Show the reordered phone numbers
        restoreContattiInList(false);
    }


    //*************************************[[CONTATTI]]********************************************************************
    //*********************************************************************************************************************
    public static void restoreContattiInList(boolean read)
    {
        Log.d(TAG, "ActivityContactsList::restoreContattiInList()");

        //Read preferences
        if(read)  ActivityMain.getPreferences(context);

        // Cleared and refilled in place, because the adapter holds this same list object.
        itemList.clear();

        for(int i=0;i<MyService.contattiList.size();i++)
        {
            final Contatto contatto = MyService.contattiList.get(i);

            //Create a new row element
            final ContactList row = new ContactList();
            row.setName(contatto.getNome());
            row.setNumber(contatto.getNumero());
            row.setLetter(contatto.getLettera());

            row.setColorProgress(contatto.getcolorProgress());
            row.setBckColorProgress(contatto.getbckcolorProgress());

            row.setSOS(contatto.getSOS());
            row.setPref(contatto.getPref());

            //Create background image with color and letter
            final Bitmap ImageLogo= Bitmap.createBitmap(MyService.imgsize,MyService.imgsize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(ImageLogo);
            Paint paint = new Paint();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ColorPickerSeekBar.getColorFromProgress(contatto.getbckcolorProgress()));

            canvas.drawRect(new Rect(0, 0, MyService.imgsize,MyService.imgsize), paint);

            paint.setColor(ColorPickerSeekBar.getColorFromProgress(contatto.getcolorProgress()));
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Text size is imgsize-8 and the baseline is imgsize-11. Example: imgsize 48 gives
            // size 40 and baseline 37; a letter 20 px wide starts at x = 24-10 = 14 to be centred.
            paint.setTextSize(MyService.imgsize-8);
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.LEFT);

            float textWidth = paint.measureText(contatto.getLettera());

            canvas.drawText(contatto.getLettera(), canvas.getWidth()/2-textWidth/2.f, MyService.imgsize-11, paint);

            row.setImageLogo(ImageLogo);
            row.setImageFotoIcon(contatto.getBitmapIcon() );

            // Every row is built with its check set to true.
            row.setCheck(true);
            itemList.add(row);

            Log.d(TAG,"ActivityContactsList::restoreContattiInList()("+i+", "+row.getName()+", "+row.getNumber()+", "+row.getPref()+")");
        }
        // Both notifications make the ListView drop and redraw its rows for the new content.
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Writes contattiList to preferences as {"Contatti":[...]} under "jsonContatti" and rebuilds
     * contattiListPreferiti from the contacts marked as favourites, in list order.
     */
    public static void saveContattiInList()
    {

        Log.d(TAG, "ActivityContactsList::saveContattiInList()");

        JSONArray jsonContattiArray = new JSONArray();
        // Cleared first so favourites mirror the list exactly after this loop, with no duplicates
        // from earlier saves.
        MyService.contattiListPreferiti.clear();
        try {
            for(int i=0;i<MyService.contattiList.size();i++){

                Contatto contatto = MyService.contattiList.get(i);
                JSONObject jsonContatto=null;

                // Each group of fields has its own try, so a failure in one group is logged and
                // the contact is still saved with the other fields.
                try {
                    jsonContatto = new JSONObject();

                    jsonContatto.put("name", contatto.getNome());
                    jsonContatto.put("number",contatto.getNumero());
                    jsonContatto.put("letter",contatto.getLettera());
                    jsonContatto.put("color",contatto.getcolorProgress());
                    jsonContatto.put("bckcolor",contatto.getbckcolorProgress());
                    jsonContatto.put("SOS",contatto.getSOS());
                    jsonContatto.put("ispref",contatto.getPref());
                    jsonContatto.put("contactId",contatto.getcontactId());
                } catch (Exception ees) {
                    Log.d(TAG, "ActivityContactsList::saveContattiInList:" + ees.getMessage());
                }


                try
                {
                    String filename = contatto.getfilename();
                    // org.json removes a key when put is given null, so a null filename is written
                    // as "" to keep the key present.
                    if(filename!=null) jsonContatto.put("filename", contatto.getfilename());
                    else jsonContatto.put("filename", "");
                } catch (Exception e) {
                    Log.d(TAG, "ActivityContactsList::saveContattiInList(foto):" + e.getMessage());
                }

                try
                {
                    String uri = contatto.geturifilename();
                    if(uri!=null) jsonContatto.put("urifilename", contatto.geturifilename());
                    else jsonContatto.put("urifilename", "");
                } catch (Exception e) {
                    Log.d(TAG, "ActivityContactsList::saveContattiInList(urifoto):" + e.getMessage());
                }

                try
                {
                    // Rewrites "contactId" from above with "" when the id is null, since the
                    // earlier put would have left the key out.
                    String contactId = contatto.getcontactId();
                    if(contactId!=null) jsonContatto.put("contactId", contatto.getcontactId());
                    else jsonContatto.put("contactId", "");
                } catch (Exception e) {
                    Log.d(TAG, "ActivityContactsList::saveContattiInList(contactId):" + e.getMessage());
                }


                //Add contatto,number to json array
                jsonContattiArray.put(jsonContatto);

                //Se è preferito aggiungi a array dei preferiti
                if(contatto.getPref()) MyService.contattiListPreferiti.add(contatto);
            }

            // A failure anywhere before commit skips the write, so preferences keep the previous
            // JSON while the favourites list may already be partly rebuilt.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Contatti", jsonContattiArray);

            //Save name and number into shared preferences
            SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("jsonContatti", jsonObj.toString());
            // commit writes synchronously, so a restore that rereads preferences right after sees
            // this data.
            edit.commit();

            Log.d(TAG, "ActivityContactsList::saveContattiInList:"+jsonObj.toString());
        } catch (Exception e) { Log.d(TAG, "ActivityContactsList::saveContattiInList:" + e.getMessage()); }
    }

    @Override
    protected void onDestroy() {

        // Only logs; no state is saved on destroy, since every edit is saved when it happens.
        Log.d(TAG, "ActivityContactsList::onDestroy()");

        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // super finishes this activity; the status is then reset to the main page and the main
        // view restored with the same reuse flags as elsewhere.
        super.onBackPressed();

        ActivityMain.status = ActivityMain.Status.MAIN_PAGE;
        ActivityMain.optionPage=0;

        ActivityMain.restoreMainPageView(context,
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    }

}
