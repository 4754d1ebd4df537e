package com.telbevio.bigcontacts;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/*
 * Activity class that lists the SMS messages collected by the service.
 */
public class ActivitySMSList extends Activity {

	static String TAG = "VEDOPOCO";
	static public ArrayList<ModelBig> itemList;
	static CustomCallsAdapter adapter;
	static ListView list;
	static Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"CallsListActivity::onCreate()");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
				);
		setContentView(R.layout.activity_calls);
		context = this;

		TextView t = (TextView) findViewById(R.id.textHeader);
		t.setText(context.getResources().getString(R.string.header_SMS)); 
		
		itemList = new ArrayList<ModelBig>();
		adapter = new CustomCallsAdapter(getApplicationContext(), itemList, 2 );
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);		

		ImageButton buttonBack = (ImageButton)findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		restoreSMSInList();
	}

	/**
	 * Rebuilds the list from MyService.callList. It is static and uses the static context, itemList
	 * and adapter set in onCreate, so it only works after an instance has been created.
	 */
	public static void restoreSMSInList() {
		Log.d(TAG,"CallsListActivity::restoreCallsInList()");
		ActivityMain.getPreferences(context);
		// Clearing first keeps repeated calls from duplicating entries.
		itemList.clear();
		for (int i = 0; i < MyService.callList.size(); i++ ) {
			SMSData c = MyService.callList.get(i);
			ModelBig cm = new ModelBig();
			cm.setOption(c.getPerson());
			cm.setDescr(c.getNumber());
			cm.setBody(c.getBody());
			cm.setDate(c.getDate());
			// Newest entries first, in callList's order
			itemList.add(cm);
			Log.d(TAG,"CallsListActivity::restoreSMSInList("+i+", "+cm.getOption() +", "+ cm.getDescr() + ", " + cm.getBody() +")");
		}
		adapter.notifyDataSetChanged();
		adapter.notifyDataSetInvalidated();
	}

	@Override
	protected void onPause() {
		// Leaving this screen puts ActivityMain back in MAIN_PAGE status.
		ActivityMain.status=ActivityMain.Status.MAIN_PAGE;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "CallsListActivity::onDestroy()");
		ActivityMain.status = ActivityMain.Status.MAIN_PAGE;
		super.onDestroy();
	}

}
