/*
 * Hosts the app's four tabs (help, options, apps and contacts) and a static toolkit that the tab
 * activities share. onCreate stores this activity in parentContext and builds tabHost. The static
 * helpers run through these two fields, so none of them works before onCreate. A numbered help
 * walkthrough moves through items via help_item_index and help_progress_item_index, shows one
 * dialog at a time and saves its progress in shared preferences. The same preferences file also
 * stores notify_apps, a ';'-separated list of package names.
 */
package com.telbevio.bigcontacts;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ActivityTabHost extends TabActivity
{
	/**
	 * Set to this activity in onCreate and read by every static helper below, so it stays null
	 * until the first onCreate.
	 */
	public static Context parentContext = null;
	public static TabHost tabHost = null;
	static Handler handlerTabSwitch = new Handler( Looper.getMainLooper() );
	/**
	 * Also used as the shared-preferences file name for help progress and notify_apps, so changing
	 * it leaves stored values in the old file.
	 */
	private static final String TAG = "VEDOPOCO";

    /**
     * Returns the hosting activity itself, not the application context.
     */
    public static Context getCustomAppContext() {
        return parentContext;
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView, so these steps keep this
		// order.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_tab_host);
	    // Assigned before the loop below, which reads resources through parentContext.
	    parentContext = this;
		// Localized titles for items, in the same order, used as the choices in
		// openHelpChoiceDialog.
		items_name = new String[ items.length ];
    	for(int i = 0; i < items.length; i++)
    		items_name[ i ] = (parentContext.getResources()).getString( items[ i ] );
		// tabHost must be set before initializeTabs, which fills it.
		tabHost = this.getTabHost();
		initializeTabs();
		// Repaints the tab backgrounds on every tab change, whether a user tap or switchTab caused
		// it.
		tabHost.setOnTabChangedListener( new OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) 
            {
            	setSelectedTab();
            }
        } );
	}
	
	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "tabHostActivity::onDestroy()");
		// onPause resets the same shared status, so leaving this screen by any path marks the main
		// page as current.
		ActivityMain.status = ActivityMain.Status.MAIN_PAGE;
		// A help dialog open on this screen goes with it.
		adb = null;
		adbc = null;
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{    	
		Log.d(TAG, "tabHostActivity::onPause()");
		ActivityMain.status = ActivityMain.Status.MAIN_PAGE;
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		Log.d(TAG, "tabHostActivity::onResume()");		
		super.onResume();
	}
	
	/**
	 * Tab order sets the indexes used elsewhere: 0 help, 1 options, 2 apps and 3 contacts.
	 * executeHelpCommand's ">O", ">A" and ">L" depend on it, so reordering tabs changes where
	 * those commands land.
	 */
	public static void initializeTabs()
	{
		String home = parentContext.getResources().getString(R.string.tab_help);
		String opzioni = parentContext.getResources().getString(R.string.tab_settings);
		String rubrica = parentContext.getResources().getString(R.string.tab_contacts);
		String app = parentContext.getResources().getString(R.string.tab_app);
		// Clearing first keeps a repeated call from appending a second set of tabs.
		try {
			tabHost.clearAllTabs();
		} catch (Exception e) {
			Log.d(TAG, "tabHostActivity::initializeTabs(clearAllTabs):ERROR:"+e.getMessage());
		}
		
		// Each tab is added in its own try, so a failure in one tab is logged and the remaining
		// tabs are still added.
		try {
			Intent to = new Intent().setClass(parentContext, ActivityHelpScreen.class);
		    TextView tv0 = new TextView(parentContext);
		    tv0.setTextColor(Color.BLACK);
		    tv0.setText(home);
		    tv0.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_tab_home, 0, 0);
		    tv0.setTextSize( 9 );
		    tv0.setPadding( 0, 6, 0, 6 );
		    tv0.setGravity( Gravity.CENTER );
		    TabSpec ts0 = tabHost.newTabSpec("home").setIndicator(tv0).setContent(to);
		    tabHost.addTab(ts0);
		} catch (Exception e) {
			Log.d(TAG, "tabHostActivity::initializeTabs(addTab0):ERROR:"+e.getMessage());
		}
		Log.d(TAG, "tabHostActivity::initializeTabs(0)");		
		
		try {
			Intent to = new Intent().setClass(parentContext, ActivityOptions.class);
		    TextView tv1 = new TextView(parentContext);
		    tv1.setTextColor(Color.BLACK);
		    tv1.setText(opzioni);
		    tv1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_tab_settings, 0, 0);
		    tv1.setTextSize( 9 );
		    tv1.setPadding( 0, 6, 0, 6 );
		    tv1.setGravity( Gravity.CENTER );
		    TabSpec ts1 = tabHost.newTabSpec("options").setIndicator(tv1).setContent(to);
		    tabHost.addTab(ts1);
		} catch (Exception e) {
			Log.d(TAG, "tabHostActivity::initializeTabs(addTab1):ERROR:"+e.getMessage());
		}
		Log.d(TAG, "tabHostActivity::initializeTabs(1)");		

		try {
			Intent to = new Intent().setClass(parentContext, SettingApps.class);
		    TextView tv1 = new TextView(parentContext);
		    tv1.setTextColor(Color.BLACK);
		    tv1.setText(app);
		    tv1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_tab_apps, 0, 0);
		    tv1.setTextSize( 9 );
		    tv1.setPadding( 0, 6, 0, 6 );
		    tv1.setGravity( Gravity.CENTER );
		    TabSpec ts1 = tabHost.newTabSpec("apps").setIndicator(tv1).setContent(to);
		    tabHost.addTab(ts1);
		} catch (Exception e) {
			Log.d(TAG, "tabHostActivity::initializeTabs(addTab1):ERROR:"+e.getMessage());
		}
		Log.d(TAG, "tabHostActivity::initializeTabs(1)");		

		try {
			Intent to = new Intent().setClass(parentContext, ActivityContactsList.class);
		    TextView tv1 = new TextView(parentContext);
		    tv1.setTextColor(Color.BLACK);
		    tv1.setText(rubrica);
		    tv1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_tab_list, 0, 0);
		    tv1.setTextSize( 9 );
		    tv1.setPadding( 0, 6, 0, 6 );
		    tv1.setGravity( Gravity.CENTER );
		    // The tag string differs from the tab's content; only the position matters to
		    // switchTab.
		    TabSpec ts1 = tabHost.newTabSpec("app").setIndicator(tv1).setContent(to);
		    tabHost.addTab(ts1);
		} catch (Exception e) {
			Log.d(TAG, "tabHostActivity::initializeTabs(addTab2):ERROR:"+e.getMessage());
		}
		Log.d(TAG, "tabHostActivity::initializeTabs(2)");
		
		try {
			tabHost.setCurrentTab(0);
			setSelectedTab();
		} catch (Exception e) {
			Log.d(TAG, "tabHostActivity::initializeTabs(setCurrentTab):ERROR:"+e.getMessage());
		}
	}
	
	/**
	 * Called from the tab-change listener, from switchTab and after initializeTabs. Any failure is
	 * logged, not thrown.
	 */
	public static void setSelectedTab()
	{	
		try {
            int c1 = Color.rgb(208, 240, 240);
            int c2 = Color.rgb(240, 240, 240);
			// The current tab gets c1, a light cyan. Every other tab gets the light grey c2. With
			// three tabs and tab 1 current, the children get c2, c1 and c2.
			for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
				if(i == tabHost.getCurrentTab())
					tabHost.getTabWidget().getChildAt(i).setBackgroundColor(c1);
				else
					tabHost.getTabWidget().getChildAt(i).setBackgroundColor(c2);
		} catch (Exception e) {
			Log.d(TAG, "tabHostActivity::setSelectedTab:ERROR:"+e.getMessage());
		}				
	}
	
	/**
	 * setSelectedTab runs even when setCurrentTab throws, so the colours still match whatever tab
	 * is current.
	 */
	public static void switchTab(int tabno) {
		try
		{
			Log.d(TAG, "TabHostActivity::switchTab("+tabno+")");
			tabHost.setCurrentTab(tabno);
		} catch (Exception e) {
			Log.d(TAG, "TabHostActivity::initializeTabs(switchTab["+tabno+"]:ERROR:"+e.getMessage());
		}
		setSelectedTab();
	}
	
	/**
	 * prev_help_item_index and nHelpRetries let openHelpDialog hold back a repeat of the same
	 * item. help_progress_item_index is the saved step reached. help_item_index is the item to
	 * show next.
	 */
	public static int prev_help_item_index = 0;
	public static int nHelpRetries = 0;
	public static int help_progress_item_index = 0;
	public static int help_item_index = 0;
	static long lasttime_warning_orario = 0;
	static long lasttime_warning_update = 0;
	/**
	 * Help item titles as string resource ids. Index 0 means no help, and indexes 1 to 7 are the
	 * walkthrough steps in order.
	 */
	public static int items[] = {R.string.help_none_title, R.string.help_compilecontacts_title, R.string.help_trymissedcalls_title, R.string.help_trysmsrec_title, R.string.help_compilecontacts_settings_title, R.string.help_insertcontacts_settings_title, R.string.help_trysmsout_title, R.string.help_finalize_title };
	private static String items_name[];
	
	/**
	 * Shows the help text that matches items[help_item_index]. Index 0 and any index outside items
	 * show nothing. Passing Integer.MAX_VALUE as the retry limit means an item just shown is not
	 * shown again until the index changes or prev_help_item_index is reset.
	 */
	public static void checkHelpDialogue()
	{
		Log.d(TAG, "TabHostActivity::checkHelpDialogue(Idx:"+help_item_index+", R:"+nHelpRetries+")");
		try
		{
			if(help_item_index > 0 && help_item_index < items.length)
			{
				if(items[help_item_index] == R.string.help_compilecontacts_title) {
					openHelpDialog(parentContext, help_item_index, (parentContext.getResources()).getString(R.string.help_compilecontacts), "OK", "", "", "", "", "", Integer.MAX_VALUE);
				} else if(items[help_item_index] == R.string.help_trymissedcalls_title) {
					openHelpDialog(parentContext, help_item_index, (parentContext.getResources()).getString(R.string.help_trymissedcalls), "OK", "", "", "", "", "", Integer.MAX_VALUE);
				} else if(items[help_item_index] == R.string.help_trysmsrec_title) {
					openHelpDialog(parentContext, help_item_index, (parentContext.getResources()).getString(R.string.help_trysmsrec), "OK", "", "", "", "", "", Integer.MAX_VALUE);
				} else if(items[help_item_index] == R.string.help_compilecontacts_settings_title) {
					openHelpDialog(parentContext, help_item_index, (parentContext.getResources()).getString(R.string.help_compilecontacts_settings), "OK", "", "", "", "", "", Integer.MAX_VALUE);
				} else if(items[help_item_index] == R.string.help_insertcontacts_settings_title) {
					openHelpDialog(parentContext, help_item_index, (parentContext.getResources()).getString(R.string.help_insertcontacts_settings), "OK", "", "", "", "", "", Integer.MAX_VALUE);
				} else if(items[help_item_index] == R.string.help_trysmsout_title) {
					openHelpDialog(parentContext, help_item_index, (parentContext.getResources()).getString(R.string.help_trysmsout), "OK", "", "", "", "", "", Integer.MAX_VALUE);
				} else if(items[help_item_index] == R.string.help_finalize_title) {
					openHelpDialog(parentContext, help_item_index, (parentContext.getResources()).getString(R.string.help_finalize), "OK", "", "", "", "", "", Integer.MAX_VALUE);
				}
			}
		} catch(Exception e) {
			Log.d(TAG, "TabHostActivity::checkHelpDialogue:ERROR:"+e.getMessage());
		}
	}
	/**
	 * adb is the builder of the help step dialog being shown, and adbc that of the item choice
	 * dialog; a non-null value blocks any new help dialog.
	 */
	public static AlertDialog.Builder adb = null;
    public static AlertDialog.Builder adbc = null;
	/**
	 * Returns true when a dialog was attempted, even if showing it failed, and false when blocked
	 * or held back as a repeat. An index of 10000 or more drops the "n/7" counter from the title
	 * and does not advance saved progress.
	 */
	public static boolean openHelpDialog(Context context,final int index,String helpmessage,String message_yes,final String cmd1,String message_no,final String cmd2,String message_3,final String cmd3,int MAXHELPRETRIES)
	{
		Log.d(TAG, "TabHostActivity::openMemoDialog:index:"+index+",prev_help_item_index:"+ prev_help_item_index +",adb:"+adb+",adbc:"+adbc);
		// Only one dialog at a time. Neither dialog is cancelable: adb and adbc are cleared by their
		// button handlers, when showing adb fails and when this screen is destroyed.
		if(adb == null && adbc == null && context != null)
		{
			// The retry counter grows only when the same index comes back, thanks to short-circuit
			// evaluation. With MAXHELPRETRIES 2 and index equal to prev, calls one and two raise
			// nHelpRetries to 1 and 2 and return false. Call three reaches 3, shows the dialog and
			// resets the counter to 0.
			if(index != prev_help_item_index || ++nHelpRetries > MAXHELPRETRIES)
			{
				try
				{
					prev_help_item_index = index;
					nHelpRetries = 0;
					adb = new AlertDialog.Builder(context)
					.setTitle(context.getResources().getString(R.string.app_name)+(index<10000?(" "+index+"/"+(items.length - 1)):""))
					.setIcon(R.drawable.icon)
					.setMessage(helpmessage)
					.setCancelable(false)
			 		.setPositiveButton(message_yes, new DialogInterface.OnClickListener() {
			 			public void onClick(DialogInterface dialog, int id) {
			 				executeHelpCommand(cmd1);
			 				setNextHelpIndex(index);
			 				adb = null;
			 			}
			 		});
					// An empty label leaves that button out, so a call with only message_yes gives
					// a single OK button.
					if(!message_no.equals(""))
						adb.setNegativeButton(message_no, new DialogInterface.OnClickListener() {
			 			public void onClick(DialogInterface dialog, int id) {
			 				executeHelpCommand(cmd2); 
			 				setNextHelpIndex(index);
			 				adb = null;
			 			}
			        });
					if(!message_3.equals(""))
						adb.setNeutralButton(message_3, new DialogInterface.OnClickListener() {
				 			public void onClick(DialogInterface dialog, int id) {
				 				executeHelpCommand(cmd3);
				 				setNextHelpIndex(index);
				 				adb = null;
				 			}
						});
		 			adb.show();
				} catch(Exception e) {
					Log.d(TAG, "TabHostActivity::openMemoDialog:ERROR:"+e.getMessage());
					adb = null;
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An empty command, as checkHelpDialogue passes, matches no branch and does nothing.
	 */
	private static void executeHelpCommand(String cmd)
	{
		// Jumping progress to items.length ends the walkthrough, since setNextHelpIndex stops
		// advancing at that value.
		if(cmd.equals(">SH")) {
			help_progress_item_index = items.length;
			SharedPreferences mPrefs = (parentContext.getSharedPreferences(TAG, Context.MODE_PRIVATE));
	        SharedPreferences.Editor prefsEditor = mPrefs.edit();
	        prefsEditor.putInt("help_progress_item_index", help_progress_item_index );
	        prefsEditor.commit();
		} else if(cmd.equals(">O")) {
			ActivityTabHost.switchTab(1);
		} else if(cmd.equals(">A")) {
			ActivityTabHost.switchTab(2);
		} else if(cmd.equals(">L")) {
			ActivityTabHost.switchTab(3);
		} else if(cmd.equals(">MKNT")) {
			ActivityTabHost.goToMyApp(true, parentContext.getPackageName() );
		} else if(cmd.equals(">MKBT")) {
			ActivityTabHost.goToMyApp(true, "com.telbevio.bigcontacts" );
		} else if(cmd.equals(">P")) {
		    Intent intent = new Intent();
		    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    Uri uri = Uri.fromParts("package", parentContext.getPackageName(), null);
		    intent.setData(uri);
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    parentContext.startActivity(intent);
		} else if(cmd.length() > 1 && cmd.substring(0,1).equals("@")) {
			try {
				parentContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cmd.substring(1))));
			} catch(ActivityNotFoundException anfe) {
				Log.d(TAG, "tabHostActivity::executeHelpCommand:ERROR:"+anfe.getMessage());
			}
		}			
	}
	
	/**
	 * Progress advances by one from the saved step, not from index. With progress 3, any step
	 * button sets both progress and help_item_index to 4 and saves 4. At items.length (8) it
	 * stops.
	 */
	private static void setNextHelpIndex(int index)
	{
		if(index < 10000 && help_progress_item_index < items.length)
		{
			help_item_index = (++help_progress_item_index);
			Log.d(TAG, "TabHostActivity::setNextHelpIndex:index:"+help_progress_item_index);
			try
			{		
				SharedPreferences mPrefs = (parentContext.getSharedPreferences(TAG, Context.MODE_PRIVATE));
		        SharedPreferences.Editor prefsEditor = mPrefs.edit();
		        prefsEditor.putInt("help_progress_item_index", help_progress_item_index );
		        prefsEditor.commit();
			} catch(Exception e) {
				Log.d(TAG, "TabHostActivity::setNextHelpIndex:ERROR:"+e.getMessage());				
			}
		}
	}
	
	/**
	 * Opens a cancel-free list of items with the current item preselected. An index past the end
	 * falls back to 0. Tapping only records the choice, and OK then shows that item's help.
	 */
	public static void openHelpChoiceDialog(Context context)
	{
		try
		{
			adbc = new AlertDialog.Builder(context);
			adbc.setSingleChoiceItems(items_name, help_item_index<items.length?help_item_index:0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					help_item_index = which;
				}
			})
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Clearing the previous index lets the chosen item show even if it was the
					// last one displayed.
					prev_help_item_index = 0;
					adbc = null;
					checkHelpDialogue();
				}
			})
			.setCancelable(false)
			.setTitle((context.getResources()).getString(R.string.set_help_item))
			.create()
			.show();
		} catch( ActivityNotFoundException anfe ) {
			Log.d(TAG, "tabHostActivity::openHelpChoiceDialog:ERROR:"+anfe.getMessage());
		}
	}
	
	public static String message = "";
	static String notify_apps = "";
	
	/**
	 * Adds or removes a package in notify_apps and saves the whole list. An empty pkgName is
	 * replaced by the package of list[position]. Always returns true.
	 */
	public static boolean addPreference( Context ctx, String pkgName, ArrayList<Model> list, int position, Boolean isChecked )
	{
		if(pkgName.equals(""))
			pkgName = list.get(position).getPkgName();
		SharedPreferences mPrefs = (ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE));
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		if(isChecked)
			addNotifyingApp(pkgName);
		else
			removeNotifyingApp(pkgName);
		// The entire list string is written each time, so the stored value mirrors notify_apps
		// after the change.
		prefsEditor.putString("notify_apps", notify_apps);
		prefsEditor.commit();
		Log.d(TAG, "NotificationService::setPreferences:notify_apps:"+notify_apps);
		return true;
	}
	
	// notify_apps holds entries of the form "pkg:;"; past the start, match on the preceding ';'
	private static int getPkgPositionInList(String pkgname)
	{
		String capp = pkgname+":";
		int p = notify_apps.indexOf(capp);
		if(p > 0)
		{
			capp = ";"+pkgname+":";
			p = notify_apps.indexOf(capp);
		}
		return p;
	}
	public static boolean isNotifyingApp(String pkgname)
	{
		return getPkgPositionInList(pkgname) >= 0;
	}
	
	public static void addNotifyingApp(String pkgname)
	{
		// Duplicates are ignored. Adding "b" to "a:;" gives "a:;b:;".
		if(getPkgPositionInList(pkgname) < 0)
		{
			String capp = pkgname+":";
			notify_apps += capp+";";
			Log.d(TAG, "ActivityTabHost::addNotifyingApp('"+pkgname+"'):"+notify_apps);
		}
	}
	
	public static void removeNotifyingApp(String pkgname)
	{
		try
		{
			int n = getPkgPositionInList(pkgname);
			if(n >= 0)
			{
				String capp = pkgname+":";
				// Removes len(pkgname)+2 characters from n. In "a:;b:;", removing "b" gives n=2
				// and keeps "a:" plus ";", which is "a:;". Removing "a" gives n=0 and keeps "b:;".
				notify_apps = notify_apps.substring(0,n) + notify_apps.substring(n + capp.length() + 1);
				Log.d(TAG, "ActivityTabHost::removeNotifyingApp('"+pkgname+"'):"+notify_apps);
			}
		} catch(Exception e) {
			Log.d(TAG, "ActivityTabHost::removeNotifyingApp:ERROR:"+e.getMessage());
		}
	}
	
	/**
	 * Plain holder for one installed app's label, package name, version and icon.
	 */
	public static class PInfo
	{
		public String appname = "";
		public String pname = "";
		public String versionName = "";
		public int versionCode = 0;
		public Drawable icon;
	}
	
	/**
	 * Returns null for a null drawable. For other exceptions it logs the error and returns
	 * whatever bitmap was created so far, or null.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable)
	{ 
		Bitmap bitmap = null;
		try 
		{
			// A BitmapDrawable hands back its own bitmap with no copy or redraw.
			if (drawable instanceof BitmapDrawable)
				bitmap = ((BitmapDrawable)drawable).getBitmap();
			else if(drawable == null)
				bitmap = null;
			else
			{
				// Drawables with no intrinsic size report -1. Clamping to 1 gives them a 1x1
				// bitmap instead of an invalid size for createBitmap. Drawing also resets the
				// drawable's bounds to the bitmap size.
				int width = drawable.getIntrinsicWidth();
				width = width > 0 ? width : 1;
				int height = drawable.getIntrinsicHeight();
				height = height > 0 ? height : 1;
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
			    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			    drawable.draw(canvas);
			}
		} catch(Exception e) {
			Log.d(TAG, "TabHostActivity::drawableToBitmap:ERROR:"+e.getMessage());
		}
		return bitmap;
    }
	
	/**
	 * fromgoogle picks between two stores. The store-app link is tried first, then the same page
	 * as a web URL, and a toast appears when neither can be opened.
	 */
	public static void goToMyApp(boolean fromgoogle,String name)
	{  
		try
		{
			(parentContext).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((fromgoogle?"market://details?id=":"amzn://apps/android?p=")+name)));				
		} catch( ActivityNotFoundException anfe ) {
			try
			{
				(parentContext).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((fromgoogle?"http://play.google.com/store/apps/details?id=":"http://www.amazon.com/gp/mas/dl/android?p=")+name)));
			} catch( ActivityNotFoundException anfe2 ) {
				Toast.makeText(parentContext, "Oops, Can't reach market !", Toast.LENGTH_SHORT).show();
			}
		}

	}	

	/**
	 * Opens the app's web page in a browser, or shows a toast when no app can view it.
	 */
	public static void goToMySite()
	{
		try
		{
			(parentContext).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://site.example/Notifier/")));
		} catch( ActivityNotFoundException anfe ) {
			Toast.makeText(parentContext, "Oops, Can't reach Site !", Toast.LENGTH_SHORT).show();
		}
	}
}
