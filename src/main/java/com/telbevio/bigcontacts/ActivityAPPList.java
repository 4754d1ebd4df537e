/*
 * Shows a full-screen list of shortcuts, chosen by flags in ActivityMain: a silent-mode toggle, a
 * torch toggle, a maps launcher, a clock app if one is installed, and each package listed in
 * ActivityMain.notify_apps. onCreate sets the static context, itemList and adapter before calling
 * restoreAppsInList, which needs all three and refills the list in place. A tap compares the row's
 * option text with string resources to choose between toggling the ringer, toggling the flash, or
 * launching the package stored in the row's description and closing. All state is held in static
 * fields, so the static methods use whichever instance was created last.
 */
package com.telbevio.bigcontacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

//*************************************************************************************************************
// ActivityAPPList
//*************************************************************************************************************
public class ActivityAPPList extends Activity
{
	/**
	 * Log tag shared with the other list activities.
	 */
	static String TAG = "VEDOPOCO";
	
	/**
	 * Set in onCreate and read by the static restoreAppsInList and getAppName, so neither may run
	 * before an instance has been created.
	 */
	static Context context;

	static CustomCallsAdapter adapter;
	static ListView list;
	/**
	 * The same list object is handed to the adapter and is later cleared and refilled rather than
	 * reassigned, so the adapter keeps the list it was given.
	 */
	public static ArrayList<ModelBig> itemList;
	
	//*************************************************************************************************************
	// onCreate
	//*************************************************************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{ 
		Log.d(TAG,"CallsListActivity::onCreate()"); 
		super.onCreate(savedInstanceState);
	    // Must come before setContentView, because Android rejects window feature requests once
	    // content has been added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_calls);

		// Assigned before restoreAppsInList runs at the end of onCreate, which reads it through
		// the static field.
		context = this;

		itemList = new ArrayList<ModelBig>();
        // The same adapter class backs the contacts and calls lists, each with its own last
        // argument.
        adapter = new CustomCallsAdapter(getApplicationContext(),itemList,4);
		list = (ListView)findViewById(R.id.list);
        list.setAdapter(adapter);
        
        TextView textHeader=(TextView)findViewById(R.id.textHeader);
        textHeader.setText(getResources().getString(R.string.header_apps));

        ImageButton buttonBack=(ImageButton)findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(final View v) 
			{
                onBackPressed();
            }
        });
		
		//**********************************************************
		// listener ListView Click
		//**********************************************************
		list.setLongClickable(true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(final AdapterView<?> parent,final View view, final int position, final long id) 
			{
				// Position indexes itemList directly, because this list shows every entry without
				// filtering.
				ModelBig model = itemList.get(position);
				try
				{
					// Rows are told apart by their display label, so only the two built-in entries
					// match these branches and every other row falls through to the launch branch.
					if (model.getOption().equals(context.getResources().getString(R.string.int_app_0_name)))
			    	{
			    		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			    		// In normal ringer mode silence is requested; in any other mode, such as
			    		// vibrate or silent, silence is turned off.
			    		if (audioManager.getRingerMode()==AudioManager.RINGER_MODE_NORMAL) ActivityMain.setSilenceMode(true);
			    		else ActivityMain.setSilenceMode(false);
			    		// The rows are redrawn so they can show the changed state.
			    		adapter.notifyDataSetChanged();
		            	adapter.notifyDataSetInvalidated();
			    	}
					else if (model.getOption().equals(context.getResources().getString(R.string.int_app_1_name)))
			    	{
			    		// The flag is flipped before the call, so it always holds the state that
			    		// was just requested.
			    		ActivityMain.toggleflash=!ActivityMain.toggleflash;
			    		ActivityMain.setFlashLight(ActivityMain.toggleflash);
			    		adapter.notifyDataSetChanged();
		            	adapter.notifyDataSetInvalidated();
			    	}
					else
					{
						// For launch rows the description holds a package name; the lookup returns
						// null when that package has no launchable activity.
						Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(model.getDescr());
						if(launchIntent != null) 
						{
						    context.startActivity(launchIntent);//null pointer check in case package name was not found
						    // Passing 0 for both animations makes the switch to the launched app
						    // instant.
						    overridePendingTransition(0, 0); 
						}
			        	// The list closes even when no launch intent was found.
			        	finish();
					}
				}
                catch(Exception e) 
		      	{
		      		// Any failure in the lookup or the launch is only logged; if it happens before
		      		// finish, the list stays open.
		      		Log.d(TAG,"ActivityAppList::launchApp:ERROR:"+e.getMessage());
		      	}
			}
		}) ;
		
		restoreAppsInList();
	}
	
	//*************************************************************************************************************
	// restoreAppsInList
	//*************************************************************************************************************
	public static void restoreAppsInList()
	{
		Log.d(TAG,"ContattiListActivity::restoreCallsInList()"); 
		
		// Preferences are reloaded first so the isXXXapp flags and notify_apps match what is
		// stored.
		ActivityMain.getPreferences(context);
		
		// Clearing first stops repeated calls from adding duplicate rows.
		itemList.clear();
		
		ModelBig model;
		// The order of these blocks sets the row order: silent, torch, maps, clock, then the
		// notify_apps entries.
		if (ActivityMain.isSILENTapp)
		{
			model = new ModelBig();
			model.setOption(context.getResources().getString(R.string.int_app_0_name));
			model.setDescr(context.getResources().getString(R.string.int_app_0_descr));
			model.setBody("");
			model.setDate("");
			model.setCounter(0);
			itemList.add(model);
		}
		if (ActivityMain.isTORCHapp)
		{
			model = new ModelBig();
			model.setOption(context.getResources().getString(R.string.int_app_1_name));
			model.setDescr(context.getResources().getString(R.string.int_app_1_descr));
			model.setBody("");
			model.setDate("");
			model.setCounter(0);
			itemList.add(model);
		}
		if (ActivityMain.isWHEREapp)
		{
			model = new ModelBig();
			model.setOption(context.getResources().getString(R.string.int_app_2_name));
			// Unlike the two toggles, this row stores a package name, so a tap on it goes to the
			// launch branch.
			model.setDescr("com.google.android.apps.maps");
			model.setBody("");
			model.setDate("");
			model.setCounter(0);
			itemList.add(model);
		}
		if (ActivityMain.isALARMCLOCKapp)
		{
			// Stays empty when neither clock package is found, and then no clock row is added.
			String myapp="";
			PackageManager pm = context.getPackageManager();
			if(isPackageInstalled("com.android.deskclock",pm)) myapp="com.android.deskclock";
			else if(isPackageInstalled("com.google.android.deskclock",pm)) myapp="com.google.android.deskclock";
			if (!myapp.equals(""))
			{
				model = new ModelBig();
				model.setOption(context.getResources().getString(R.string.int_app_3_name));
				model.setDescr(myapp);
				model.setBody("");
				model.setDate("");
				model.setCounter(0);
				itemList.add(model);
			}
		}
		
		// Each pass takes the text that starts at prev_index and ends before the next ';', then
		// moves past that separator. For "a;b;" the separators are at 1 and 3, so there are two
		// passes and prev_index becomes 2, then 4. Text after the last ';' is never read, and an
		// empty string gives no rows.
		int prev_index=0;
		int index;
		String app;
		for (index = ActivityMain.notify_apps.indexOf(";",prev_index); index >=0; index = ActivityMain.notify_apps.indexOf(";",prev_index))
		{
			app = ActivityMain.notify_apps.substring(prev_index,index-1);
			
			model = new ModelBig();
			// getAppName returns an empty label when the package is not installed or the lookup
			// fails.
			model.setOption(getAppName(app));
			model.setDescr(app);
			model.setBody("");
			model.setDate("");
			model.setCounter(0);
			itemList.add(model);
			
			Log.d(TAG,"ContattiListActivity::restoreAppsInList("+model.getOption()+", "+model.getDescr()+", "+model.getBody()+", "+model.getCounter()+")");
			
			prev_index=index+1;
		}

        // Called once after the rebuild, so the ListView redraws from the refilled list.
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetInvalidated();
	}
	
	
    //*************************************************************************************************************
	// isPackageInstalled
	//*************************************************************************************************************
    private static boolean isPackageInstalled(String packagename, PackageManager packageManager) 
    {
        // Starts as true, and only NameNotFoundException clears it, so any other outcome of the
        // lookup counts as installed.
        boolean found = true;
        try 
        {
            packageManager.getPackageInfo(packagename, 0);
        } 
        catch (PackageManager.NameNotFoundException e)
        {
            found = false;
        }
        return found;
    }
    
	//*************************************************************************************************************
	// getAppName
	//*************************************************************************************************************
	private static String getAppName(String packageName)
	{
		// Returned unchanged when no installed package matches or an error is caught.
		String appname="";
		try 
    	{
    		final PackageManager pm;
  	      	List<PackageInfo> packList;
  	      	pm=context.getPackageManager();
  	      	// Walks the full installed-package list on each call and returns the label of the
  	      	// first name that matches. restoreAppsInList calls this once per notify_apps entry, so
  	      	// the cost grows with both counts.
  	      	packList=pm.getInstalledPackages(0);
  	      
  	      	for(int i=0; i<packList.size(); i++) 
  	      	{
  	      		PackageInfo packInfo=packList.get(i);
  	      		if (packInfo.packageName.equals(packageName)) return packInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
  	      		
  	      	}
        }
        catch(Exception e) 
      	{
      		Log.d(TAG,"ActivityAppList::getAppName:ERROR:("+packageName+"):"+e.getMessage());
      	}
        catch(OutOfMemoryError e) 
		{
			Log.d(TAG,"ActivityAppList::getAppNameEMORYERROR:("+packageName+"):"+e.getMessage());
		}
        return appname;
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
    
}
