/*
 * Shows eight message template buttons whose texts come from SharedPreferences. It either sends
 * the chosen text by SMS to the number in the intent extras or, when that number is "---", lets
 * the user edit and save the templates. Tapping a template records it in buttonSelected and copies
 * its text, upper-cased, into the text field; resetButtonColors then highlights it. The OK button
 * writes the edited text back to the selected button and stores all eight texts under keys sms1 to
 * sms8, which populatefields reads on the next start. onCreate must fill smsbutton before
 * resetButtonColors and populatefields run, since both index every slot.
 */
package com.telbevio.bigcontacts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;

/*
 * Activity Class that manages pre-set messages and sends them
 * to the number passed in the intent extras.
 */
public class ActivitySendMessages extends Activity {

	/**
	 * Used both as the log tag and as the SharedPreferences file name that holds the templates and
	 * the isSMSedited flag.
	 */
	static String TAG = "VEDOPOCO";

	/**
	 * The template most recently tapped, null until one is tapped; pressing OK while it is null
	 * saves nothing, because setText throws and ends the try block.
	 */
	Button buttonSelected = null;

	/**
	 * Both arrays are sized from this value and every loop is bounded by it, while onCreate fills
	 * exactly eight slots, so a larger value would leave null slots that resetButtonColors and the
	 * OK handler would dereference.
	 */
	int MAXBUTTONS=8;
	String smsbuttontext[] = new String[MAXBUTTONS];
	Button smsbutton[] = new Button[MAXBUTTONS];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"ActivitySendMessages::onCreate()");
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
				);

		setContentView(R.layout.activity_send_messages);

		// The field starts disabled so it only displays the selected text; resetButtonColors
		// enables it in edit mode once a template is chosen.
		final EditText text = (EditText) findViewById(R.id.textView);
		text.setEnabled(false);

		final Button button1 = (Button) findViewById(R.id.buttonMessage1);
		smsbutton[0] = button1;
		// Each of the eight listeners follows the same order: mark the button selected, recolour
		// (which in edit mode also enables the field and saves isSMSedited), then show its text
		// upper-cased with the cursor at the end; e.g. "Call me" becomes "CALL ME".
		button1.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonSelected = button1;
				resetButtonColors();
				text.setText( button1.getText().toString().toUpperCase(Locale.getDefault()));
				text.setSelection(text.getText().length());
			}
		});
		final Button button2 = (Button) findViewById(R.id.ButtonMessage2);
		smsbutton[1] = button2;
		button2.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonSelected = button2;
				resetButtonColors();
				text.setText( button2.getText().toString().toUpperCase(Locale.getDefault()));
				text.setSelection(text.getText().length());
			}
		});
		final Button button3 = (Button) findViewById(R.id.buttonMessage3);
		smsbutton[2] = button3;
		button3.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonSelected = button3;
				resetButtonColors();
				text.setText( button3.getText().toString().toUpperCase(Locale.getDefault()));
				text.setSelection(text.getText().length());
			}
		});
		final Button button4 = (Button) findViewById(R.id.ButtonMessage4);
		smsbutton[3] = button4;
		button4.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonSelected = button4;
				resetButtonColors();
				text.setText( button4.getText().toString().toUpperCase(Locale.getDefault()));
				text.setSelection(text.getText().length());
			}
		});
		final Button button5 = (Button) findViewById(R.id.buttonMessage5);
		smsbutton[4] = button5;
		button5.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonSelected = button5;
				resetButtonColors();
				text.setText( button5.getText().toString().toUpperCase(Locale.getDefault()));
				text.setSelection(text.getText().length());
			}
		});
		final Button button6 = (Button) findViewById(R.id.ButtonMessage6);
		smsbutton[5] = button6;
		button6.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonSelected = button6;
				resetButtonColors();
				text.setText( button6.getText().toString().toUpperCase(Locale.getDefault()));
				text.setSelection(text.getText().length());
			}
		});
		final Button button7 = (Button) findViewById(R.id.buttonMessage7);
		smsbutton[6] = button7;
		button7.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonSelected = button7;
				resetButtonColors();
				text.setText( button7.getText().toString().toUpperCase(Locale.getDefault()));
				text.setSelection(text.getText().length());
			}
		});
		final Button button8 = (Button) findViewById(R.id.ButtonMessage8);
		smsbutton[7] = button8;
		button8.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonSelected = button8;
				resetButtonColors();
				text.setText( button8.getText().toString().toUpperCase(Locale.getDefault()));
				text.setSelection(text.getText().length());
			}
		});


		ImageButton buttonSend = (ImageButton)findViewById(R.id.buttonSend);
		buttonSend.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean ret;
				// The recipient comes from the "numero" and "nome" extras, and with no extras
				// nothing is sent; sendSMS's result decides whether the confirmation is spoken,
				// queued behind any pending speech by QUEUE_ADD.
				Bundle extras = getIntent().getExtras(); 
				if (extras!=null) {
					String number = extras.getString("numero");
					String nome = extras.getString("nome");
					ret = ActivityMain.sendSMS(number, text.getText().toString()); 
					// If SMS was sent, announce it by TTS.
					if ( ret ) 
						MyService.ttobj.speak(getResources().getString(R.string.messagesent)+" "+nome, TextToSpeech.QUEUE_ADD, MyService.myHashStream);
				}
			}
		});

		ImageButton buttonOK = (ImageButton)findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Copying the field text to the selected button first makes the loop below
					// save the new text along with the seven unchanged ones, indices 0 to 7 going
					// to keys sms1 to sms8.
					buttonSelected.setText(text.getText());
					// Save SMS entries in SharedPreferences to be restored when restarting the app.
					SharedPreferences pref = getSharedPreferences(TAG,Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					for (int i=0; i<MAXBUTTONS; i++) {
						edit.putString("sms"+(i+1),  smsbutton[i].getText().toString());		
					}
					// commit writes to storage synchronously before the handler returns.
					edit.commit();
				} catch(Exception e) {}
			}
		});
		ImageButton buttonBack = (ImageButton)findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// "---" means the templates are being edited rather than sent
		Bundle extras = getIntent().getExtras(); 
		// Precondition: the launching intent must carry a "numero" extra, since it is read here
		// without a null check; "---" hides Send and keeps OK, any other number hides OK.
		String number = extras.getString("numero");
		if ( number.equals("---") )
			buttonSend.setVisibility(View.GONE);
		else 
			buttonOK.setVisibility(View.GONE);
		// With no selection, resetButtonColors only paints every template white here, and
		// populatefields then replaces the layout texts with saved or default ones.
		buttonSelected = null;
		resetButtonColors();
		populatefields();		
	}


	/**
	 * Paints every template white, then the selected one yellow; in edit mode it also enables the
	 * field and stores isSMSedited as true, so merely selecting a template while editing sets the
	 * flag even if OK is never pressed.
	 */
	protected void resetButtonColors () {
		for (int i=0; i<MAXBUTTONS;i++) {
			smsbutton[i].setTextColor(Color.WHITE);
		}
		if ( buttonSelected != null ) {
			Bundle extras = getIntent().getExtras(); 
			String number = extras.getString("numero");        	
			buttonSelected.setTextColor(Color.YELLOW);
			if ( number.equals("---") ) {
				TextView text = (TextView) findViewById(R.id.textView);
				text.setEnabled(true);
				ActivityMain.isSMSedited = true;
				SharedPreferences prefs = getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("isSMSedited", ActivityMain.isSMSedited);
				editor.commit();
			}
		}
	}

	/**
	 * Clears the field and loads each button's text from key smsN, falling back to the string
	 * resource of the same name when the key was never saved; e.g. before any OK press, the third
	 * button shows R.string.sms3.
	 */
	protected void populatefields() {
		TextView text = (TextView) findViewById(R.id.textView);
		text.setText("");
		SharedPreferences pref=getSharedPreferences(TAG, Context.MODE_PRIVATE);
		smsbuttontext[0] = pref.getString("sms1", getResources().getString(R.string.sms1));
		smsbutton[0].setText(smsbuttontext[0]);
		smsbuttontext[1] = pref.getString("sms2", getResources().getString(R.string.sms2));
		smsbutton[1].setText(smsbuttontext[1]);
		smsbuttontext[2] = pref.getString("sms3", getResources().getString(R.string.sms3));
		smsbutton[2].setText(smsbuttontext[2]);
		smsbuttontext[3] = pref.getString("sms4", getResources().getString(R.string.sms4));
		smsbutton[3].setText(smsbuttontext[3]);
		smsbuttontext[4] = pref.getString("sms5", getResources().getString(R.string.sms5));
		smsbutton[4].setText(smsbuttontext[4]);
		smsbuttontext[5] = pref.getString("sms6", getResources().getString(R.string.sms6));
		smsbutton[5].setText(smsbuttontext[5]);
		smsbuttontext[6] = pref.getString("sms7", getResources().getString(R.string.sms7));
		smsbutton[6].setText(smsbuttontext[6]);
		smsbuttontext[7] = pref.getString("sms8", getResources().getString(R.string.sms8));
		smsbutton[7].setText(smsbuttontext[7]);
	}
}
