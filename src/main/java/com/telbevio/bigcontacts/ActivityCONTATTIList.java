/*
 * Lists contacts from MyService.contattiList, either all of them or only favourites, and starts a
 * call to the row's number on tap or long press. onCreate sets the static context, itemList and
 * adapter, then calls restoreContattiInList, which refills the list from the service's contacts.
 * The favourites button flips ActivityMain.contactlistpref, saves it, swaps its icon and rebuilds
 * the list. When ActivityMain.islongclick is set, a plain tap only shows a warning and calls need
 * a long press. actionCall sends a local "Msg" broadcast with a phoneCall command and records the
 * outgoing call in ActivityMain.
 */
package com.telbevio.bigcontacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

//*************************************************************************************************************
// ActivityCONTATTIList
//*************************************************************************************************************
public class ActivityCONTATTIList extends Activity
{
	/**
	 * Besides tagging logs, this value names the shared preferences file that stores
	 * contactlistpref, so changing it changes where that setting is saved.
	 */
	static String TAG = "VEDOPOCO";
	
	/**
	 * Read by the static restoreContattiInList, so onCreate must assign it before the first
	 * rebuild.
	 */
	static Context context;

	static CustomCallsAdapter adapter;
	static ListView list;
	public static ArrayList<ModelBig> itemList;
	
	//*************************************************************************************************************
	// onCreate
	//*************************************************************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{ 
		Log.d(TAG,"CallsListActivity::onCreate()"); 
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_calls);

		context = this;

		itemList = new ArrayList<ModelBig>();
        // Same adapter class as the other lists, with 3 as its last argument.
        adapter = new CustomCallsAdapter(getApplicationContext(),itemList,3);
		list = (ListView)findViewById(R.id.list);
        list.setAdapter(adapter);
        
		//*******************************************************
		// ListView - setOnItemClickListener
		//*******************************************************
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(final AdapterView<?> parent,final View view, final int position, final long id) 
			{
				// With long-click mode on, a tap never places a call; only the long-press handler
				// below does.
				if (!ActivityMain.islongclick)
				{
					// the shown list may be filtered to favourites, so the number comes from the shown item
					for (int index = 0; index < itemList.size(); index++) 
					{
						// Matches only when position is within itemList, so a position outside the
						// list places no call.
						if (position==index)
						{
							// The description holds the contact's number, copied from getNumero in
							// restoreContattiInList.
							actionCall(itemList.get(index).getDescr());
							break;
						}
					}
				}
				else
				{
					String warning = context.getResources().getString(R.string.longclick_warning);
					Toast.makeText(context, warning, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		//*******************************************************
		// ListView - setOnItemLongClickListener
		//*******************************************************
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			// Calls without checking islongclick, so a long press places a call in either mode.
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) 
			{
				for (int index = 0; index < itemList.size(); index++) 
				{
					if (position==index)
					{
						actionCall(itemList.get(index).getDescr());
						break;
					}
				}
				
				// Returning true consumes the long press, so the item click listener does not also
				// fire for it.
				return true;
			}
		});
        
        TextView textHeader=(TextView)findViewById(R.id.textHeader);
        textHeader.setText(getResources().getString(R.string.header_contacts));

        ImageButton buttonBack=(ImageButton)findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(final View v) 
			{
                onBackPressed();
            }
        });
        
        ImageButton buttonPreferiti=(ImageButton)findViewById(R.id.buttonPreferiti);
        // This screen shares the calls layout, so the favourites button is made visible here.
        buttonPreferiti.setVisibility(View.VISIBLE);
        buttonPreferiti.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v) 
			{
            	// The order matters: flip the flag, save it, update the icon, then rebuild the
            	// list with the new filter.
            	ActivityMain.contactlistpref = !ActivityMain.contactlistpref;
            	
				SharedPreferences sharedPref = context.getSharedPreferences(TAG,Context.MODE_PRIVATE); 
				SharedPreferences.Editor ed=sharedPref.edit();
				ed.putBoolean("contactlistpref",ActivityMain.contactlistpref);
				// commit writes synchronously, so the new value is already stored before
				// restoreContattiInList calls ActivityMain.getPreferences.
				ed.commit();
				
				if (ActivityMain.contactlistpref) buttonPreferiti.setImageResource(R.drawable.iconphonebook_pref);
				else buttonPreferiti.setImageResource(R.drawable.iconphonebook);
				
				restoreContattiInList();
            }
        });
        
        // Sets the icon to match the flag as loaded, before the first rebuild.
        if (ActivityMain.contactlistpref) buttonPreferiti.setImageResource(R.drawable.iconphonebook_pref);
		else buttonPreferiti.setImageResource(R.drawable.iconphonebook);
        
		restoreContattiInList();
	}
	
	//*************************************************************************************************************
	// restoreContattiInList
	//*************************************************************************************************************
	public static void restoreContattiInList()
	{
		Log.d(TAG,"ContattiListActivity::restoreCallsInList(ncontatti:"+MyService.contattiList.size()+")"); 
		
		// Reloads preferences so the favourites filter below uses the stored setting.
		ActivityMain.getPreferences(context);

		// Cleared and refilled in place, so the adapter's list stays the same object.
		itemList.clear();
		
		ModelBig model;
		
		for (int index = 0; index < MyService.contattiList.size(); index++) 
		{
			Contatto contatto = MyService.contattiList.get(index);
			// With the filter off, every contact is shown; with it on, only contacts whose getPref
			// is true. For example, three contacts with only the second marked gives one row.
			if ((!ActivityMain.contactlistpref)||(contatto.getPref()))
			{
				model = new ModelBig();
				model.setOption(contatto.getNome());
				model.setDescr(contatto.getNumero());
				model.setPref(contatto.getPref());
				model.setBody("");
				model.setDate("");
				model.setCounter(0);
				itemList.add(model);
				
				Log.d(TAG,"ContattiListActivity::restoreContattiInList("+index+", "+model.getOption()+", "+model.getDescr()+", "+model.getBody()+", "+model.getCounter()+")");
			}
		}

        adapter.notifyDataSetChanged();
        adapter.notifyDataSetInvalidated();
	}
	
	//*************************************************************************************************************
	// onPause
	//*************************************************************************************************************
	@Override
	protected void onPause() 
	{ 
		super.onPause();
	}
	
	//*************************************************************************************************************
	// onDestroy
	//*************************************************************************************************************
    @Override
    protected void onDestroy() 
    {  
        Log.d(TAG,"ContattiListActivity::onDestroy()"); 
        super.onDestroy(); 
    }
    
    //*************************************************************************************************************
	// actionCall
	//*************************************************************************************************************
	private void actionCall(String callingnumber)
	{
    	Log.d(TAG,"ActivityCONTSATTIList::actionCall:INVOKE.phoneCall()");
    	// LocalBroadcastManager delivers only to receivers registered with it in this process,
    	// matched on the action "Msg".
    	Intent intent = new Intent("Msg");
    	intent.putExtra("command","phoneCall");
    	intent.putExtra("typeparam","numero");
    	intent.putExtra("numero",callingnumber);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		
		// The outgoing state is set as soon as the broadcast is sent, without waiting for
		// confirmation that the call started.
		ActivityMain.callstatus=ActivityMain.callStatus.OUTGOINGCALLING;
		ActivityMain.callingnumber=callingnumber;
		
		Log.d(TAG,"ActivityCONTATTIList::actionCall("+ActivityMain.callingnumber+")");
	}
	
}
