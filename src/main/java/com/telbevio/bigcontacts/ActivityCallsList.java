/*
 * Lists entries of one type from MyService.callList: type "2" on the outgoing history page and "1"
 * otherwise. A tap or long press calls the entry's number. onCreate sets the static context,
 * itemList and adapter, then calls restoreCallsInList. Because the shown list is filtered,
 * callListIndex maps each row back to its callList entry using the same type rule. The delete
 * button empties the shared callList, saves it with ActivityMain.saveJsonCALLS and rebuilds the
 * list. actionCall sends the same local phoneCall broadcast as the contacts list.
 */
package com.telbevio.bigcontacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

//*************************************************************************************************************
// ActivityCallsList
//*************************************************************************************************************
public class ActivityCallsList extends Activity
{
	static String TAG = "VEDOPOCO";
	
	/**
	 * Read by the static restoreCallsInList and by the delete handler, so it must be set before
	 * either runs.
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
        // The last argument selects this list's setting of the shared adapter (1 here).
        adapter = new CustomCallsAdapter(getApplicationContext(),itemList,1);
		list = (ListView)findViewById(R.id.list);
        list.setAdapter(adapter);
        
		//*******************************************************
		// ListView - setOnItemClickListener
		//*******************************************************
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(final AdapterView<?> parent,final View view, final int position, final long id) 
			{
				// With long-click mode on, a plain tap only shows the warning.
				if (!ActivityMain.islongclick)
				{
					// Row positions differ from callList indices because of the type filter; -1
					// means no match and places no call.
					int index = callListIndex(position);
					if (index >= 0) actionCall(MyService.callList.get(index).getNumber());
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
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) 
			{
				int index = callListIndex(position);
				// No islongclick check, so a long press calls in both modes; returning true stops
				// the tap handler from also firing.
				if (index >= 0) actionCall(MyService.callList.get(index).getNumber());
				return true;
			}
		});
        
        ImageButton buttonBack=(ImageButton)findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(final View v) 
			{
                onBackPressed();
            }
        });

        ImageButton buttonDelete=(ImageButton)findViewById(R.id.buttonDelete);
        // Visibility is only set on the read-calls page; on other pages the button keeps its
        // layout default.
        if (ActivityMain.status==ActivityMain.Status.READCALLS_PAGE) buttonDelete.setVisibility(View.VISIBLE);
        buttonDelete.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(final View v) 
			{
            	// Removes from the front until the shared list is empty, so entries of both types
            	// are deleted, not only the rows shown.
            	while (MyService.callList.size()>0)
            	{
            		MyService.callList.remove(0);
            	}
            	// Saving after emptying means the stored copy is emptied too, and the rebuild then
            	// shows an empty list.
            	ActivityMain.saveJsonCALLS(context);
            	restoreCallsInList();
            }
        });
        
		restoreCallsInList();
	}

	//*************************************************************************************************************
	// callListIndex
	//*************************************************************************************************************
	/**
	 * Maps a row of the shown list to its MyService.callList index, or -1. Type "2" on the
	 * outgoing-history page, "1" otherwise; the shown list holds only entries of that type, so
	 * the matches are counted. For example, with types [1,2,1] on the incoming page, position 1
	 * is callList index 2. It must match the filter in restoreCallsInList.
	 */
	static int callListIndex(int position)
	{
		String type=(ActivityMain.status==ActivityMain.Status.OUTCALLSHISTORY_PAGE?"2":"1");
		int ilist=0;
		for (int index = 0; index < MyService.callList.size(); index++)
			if (MyService.callList.get(index).getType().equals(type) && ilist++==position)
				return index;
		return -1;
	}

	//*************************************************************************************************************
	// restoreCallsInList
	//*************************************************************************************************************
	public static void restoreCallsInList()
	{
		Log.d(TAG,"CallsListActivity::restoreCallsInList()"); 
		
		// Preferences are reloaded before the list is rebuilt.
		ActivityMain.getPreferences(context);

		itemList.clear();
		
		// This filter must stay the same as in callListIndex, or taps would call the wrong entry.
		String type=(ActivityMain.status==ActivityMain.Status.OUTCALLSHISTORY_PAGE?"2":"1");
		for (int index = 0; index < MyService.callList.size(); index++) 
		{
			SMSData item = MyService.callList.get(index);
			if (item.getType().equals(type))
			{
				ModelBig model = new ModelBig();
		    	model.setOption(item.getPerson());
		    	model.setDescr(item.getNumber());
		    	model.setBody("");
		    	// Unlike the other lists, the date and counter are copied from the call entry
		    	// instead of being left empty or 0.
		    	model.setDate(item.getDate());
		    	model.setCounter(item.getCounter());
				itemList.add(model);
			
				Log.d(TAG,"CallsListActivity::restoreCallsInList("+index+", "+model.getOption()+", "+model.getDescr()+", "+model.getBody()+", "+model.getCounter()+")");
			}
		}

        adapter.notifyDataSetChanged();
        adapter.notifyDataSetInvalidated();
	}
	
    //*************************************************************************************************************
	// actionCall
	//*************************************************************************************************************
	private void actionCall(String callingnumber)
	{
    	Log.d(TAG,"ActivityCallsList::actionCall:INVOKE.phoneCall()");
    	// Delivered only through LocalBroadcastManager in this process, with the action "Msg" and
    	// the number in the "numero" extra.
    	Intent intent = new Intent("Msg");
    	intent.putExtra("command","phoneCall");
    	intent.putExtra("typeparam","numero");
    	intent.putExtra("numero",callingnumber);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		
		// Marks an outgoing call and its number as soon as the request is sent, before any result
		// is known.
		ActivityMain.callstatus=ActivityMain.callStatus.OUTGOINGCALLING;
		ActivityMain.callingnumber=callingnumber;
		
		Log.d(TAG,"ActivityCallList::actionCall("+ActivityMain.callingnumber+")");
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
        Log.d(TAG,"CallsListActivity::onDestroy()"); 
        super.onDestroy(); 
    }
    
}
