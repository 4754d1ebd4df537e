/*
 * Feeds a list view with ModelBig rows and wires each row's buttons to actions. The int type fixed
 * at construction picks the row layout and behaviour. Type 4 rows launch the installed app whose
 * package name is stored in the row's description and show that app's icon. Type 3 rows hide the
 * delete and speak buttons, and every row other than type 4 calls the contact whose number is in
 * the description. A tap only acts when the static ActivityMain.islongclick flag is false, and
 * otherwise shows a warning toast, while a long press always acts.
 */
package com.telbevio.bigcontacts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class CustomCallsAdapter extends BaseAdapter {
    static String TAG = "VEDOPOCO";
    Context context;
    /**
     * The caller's list is kept by reference, and getCount and getItem read it directly.
     */
    ArrayList<ModelBig> modelList;
    /**
     * Only the values 3 and 4 are tested. Every other value gets the calls layout with all four
     * buttons, and the SMS button is still subject to ActivityMain.ismessaggi.
     */
    int type;

    /**
     * Last contact looked up by actionCall or actionSMS from a row's number. It supplies the
     * number and name sent onward.
     */
    Contatto contattoOutgoingCalling=null;

    public CustomCallsAdapter(Context context, ArrayList<ModelBig> modelList, int type) {
        this.context = context;
        this.modelList = modelList;
        this.type=type;
    }


    @Override
    public int getCount() {
        return modelList.size();
    }

    @Override
    public Object getItem(int position) {
        return modelList.get(position);
    }

    /**
     * Row ids are simply positions, so they shift when rows are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Recycles convertView through the ViewHolder stored in its tag. Hiding buttons for type 3
     * happens only when a row is first inflated. Text, icons, background and click listeners are
     * reset on every call, because a recycled row may now show a different position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder = null;
        if(convertView == null) {
            if (type==4)
                convertView =  inflater.inflate(R.layout.itemapps, null);
            else
                convertView =  inflater.inflate(R.layout.itemcalls, null);
            holder = new ViewHolder();
            holder.txtTitle = (TextView) convertView.findViewById(R.id.Itemtitle);
            holder.txtDescr = (TextView) convertView.findViewById(R.id.Itemdescr);
            holder.txtDate = (TextView) convertView.findViewById(R.id.Itemdate);
            holder.butCall= (ImageButton)convertView.findViewById(R.id.buttonCall);
            holder.butMessage= (ImageButton)convertView.findViewById(R.id.buttonSMS);
            holder.butTTS= (ImageButton)convertView.findViewById(R.id.buttonTTS);
            holder.butDelete= (ImageButton)convertView.findViewById(R.id.buttonDelete);
            convertView.setTag(holder);
            // The SMS button is hidden at inflation when ActivityMain.ismessaggi is false, and the
            // same check runs again below on every bind.
            try {
                if (!ActivityMain.ismessaggi)
                    holder.butMessage.setVisibility(View.GONE);
            }catch (Exception e) {
                ;
            }
            if (type==3) {
                holder.butDelete.setVisibility(View.GONE);
                holder.butTTS.setVisibility(View.GONE);
            }
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        try {
            ModelBig itemmodel=modelList.get(position);
            // A counter above 1 is appended in parentheses, so an option with counter 3 shows its
            // text followed by " (3)". A counter of 1 or less shows the text alone.
            holder.txtTitle.setText(itemmodel.getOption()+ (itemmodel.getCounter()>1?" ("+itemmodel.getCounter()+")":""));
            holder.txtDescr.setText(itemmodel.getDescr());
            holder.txtDate.setText(itemmodel.getDate());

            // Two built-in entries of the apps list show a state icon instead of an app icon. This
            // one mirrors ActivityMain.toggleflash as a flashlight on or off icon. For a match,
            // both the row's option and the title text just set must equal the entry name.
            if (type==4 && itemmodel.getOption().equals(context.getResources().getString(R.string.int_app_1_name)) &&
                    holder.txtTitle.getText().equals(  context.getResources().getString(R.string.int_app_1_name))) {
            if (ActivityMain.toggleflash)
                holder.butCall.setImageResource(R.drawable.flashlight_on);
            else
                holder.butCall.setImageResource(R.drawable.flashlight_off);
            }
            else if (type==4 && itemmodel.getOption().equals(context.getResources().getString(R.string.int_app_0_name)) &&
                    holder.txtTitle.getText().equals( context.getResources().getString(R.string.int_app_0_name))) {
                // The second built-in entry shows the silent-on icon whenever the ringer is in any
                // mode other than normal.
                AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                if(am.getRingerMode()!=AudioManager.RINGER_MODE_NORMAL)
                    holder.butCall.setImageResource(R.drawable.silent_on);
                else
                    holder.butCall.setImageResource(R.drawable.silent_off);
            }
        else if (type==4){
            // Any other app row shows the icon of the installed package named in its description.
            // A null result from getAppIcon leaves the button without an image.
            Drawable largeIcon =null;
            largeIcon = getAppIcon(itemmodel.getDescr());
            holder.butCall.setImageDrawable(largeIcon);
        }

            // Odd and even positions get different backgrounds so adjacent rows stand apart.
            if ((position % 2)==1)
                convertView.setBackgroundColor(0xff000060);
            else
                convertView.setBackgroundColor(0xff000030);

        // Each listener captures the final position of this bind, which is why listeners are
        // replaced on every call instead of only at inflation.
        holder.butCall.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                if (ActivityMain.islongclick==false)
                {
                    if (type!=4)
                        actionCall(position);
                    else
                        actionLaunchApp(position);
                }
                else{
                    String mTitle = context.getResources().getString(R.string.longclick_warning);
                    Toast toast = Toast.makeText(context, mTitle, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        // Returning true consumes the long press, so the plain click listener does not also fire
        // for it.
        holder.butCall.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (type!=4)
                    actionCall(position);
                else
                    actionLaunchApp(position);
                return true;
            }
        });

            if (!ActivityMain.ismessaggi)
                holder.butMessage.setVisibility(View.GONE);

        try {
            holder.butMessage.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    if (ActivityMain.islongclick == false) {
                        actionSMS(position);
                    } else {
                        String mTitle = context.getResources().getString(R.string.longclick_warning);
                        Toast toast = Toast.makeText(context, mTitle, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            });

            holder.butMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                        actionSMS(position);
                    return true;
                }
            });
        }
        catch (Exception e)
        {
            Log.d(TAG,"CustomCallsAdapter::butMessage.setOnClickListener()");
        }

        // The speak button follows the same pattern: a tap acts only when islongclick is false,
        // and a long press always acts.
        holder.butTTS.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (ActivityMain.islongclick==false)
                    actionTTS(position);
                else{
                    String mTitle = context.getResources().getString(R.string.longclick_warning);
                    Toast toast = Toast.makeText(context, mTitle, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        holder.butTTS.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                actionTTS(position);
                return true;
            }
        });

            holder.butDelete.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    if (ActivityMain.islongclick==false)
                        actionDelete(position);
                    else{
                        String mTitle = context.getResources().getString(R.string.longclick_warning);
                        Toast toast = Toast.makeText(context, mTitle, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            });

            // Delete also acts on a long press whatever the islongclick setting is.
            holder.butDelete.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                actionDelete(position);
                    return true;
                }
            });


        }
        catch (Exception ex)
        {
            Log.d(TAG,"CustomCallsAdapter::getView(pos:"+position+")");
        }

        return convertView;
    }

    /**
     * Caches the row's child views after the first findViewById calls, so recycled rows skip those
     * lookups.
     */
    private class ViewHolder {
        TextView txtTitle;
        TextView txtBody;
        TextView txtDescr;
        TextView txtDate;
        ImageButton butCall;
        ImageButton butMessage;
        ImageButton butTTS;
        ImageButton butDelete;
        
    }

    /**
     * Looks up the contact by the number in the row's description and asks the app to place the
     * call through a local broadcast on action "Msg". The call status is set here, immediately
     * after sending.
     */
    private void actionCall(int position){
        Log.d(TAG,"CustomCallsAdapter::actionCall:INVOKE.phoneCall()");
        ModelBig modelbig=modelList.get(position);
        contattoOutgoingCalling = ActivityMain.findNumberInContattiList(modelbig.getDescr());

        Intent intentCall = new Intent("Msg");
        intentCall.putExtra("command", "phoneCall");
        intentCall.putExtra("typeparam", "numero");
        intentCall.putExtra("numero", contattoOutgoingCalling.getNumero());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentCall);

        ActivityMain.callstatus= ActivityMain.callStatus.OUTGOINGCALLING;
        Log.d(TAG,"CustomCallsAdapter::callstatus:"+ActivityMain.callstatus);
    }

    private void actionSMS(int position){
        ModelBig modelbig=modelList.get(position);

        contattoOutgoingCalling = ActivityMain.findNumberInContattiList(modelbig.getDescr());

        String packagename="com.telbevio.bigsms";

        // A non-null launch intent means the SMS app's package is installed. Its flags are
        // cleared, and it is retargeted to a named list activity with a SEND command plus the
        // contact's name and number.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packagename); //package name of the SMS app
        if (intent != null) {
            intent.setFlags(0);
            intent.setClassName(packagename, "com.telbevio.bigsms.ActivitySMSList");
            intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("comando", "SEND");
            intent.putExtra("nome", contattoOutgoingCalling.getNome());
            intent.putExtra("numero", contattoOutgoingCalling.getNumero());
            context.startActivity(intent);
        }
        else {

            // Without that app, a help screen explains SMS use and offers a download button.
            // ActivityHelpTool.prev_help_item_index is reset to -1 before the screen is opened.
            int helpIndex=ActivityMain.getHelpIndex(R.string.help_trysmsrec_title);
            ActivityHelpTool.prev_help_item_index=-1;
            ActivityMain.openHelpScreen(context,helpIndex, context.getResources().getString(R.string.help_trysmsrec_title).toUpperCase() + "\n\n" +
                            context.getResources().getString(R.string.help_trysmsrec),
                    0,0,
                    "",
                    "OK",
                    "","DOWNLOAD 'BIG SMS'",">LOADSMS","","", Integer.MAX_VALUE,
                    R.drawable.image_11_bigsms,">LOADSMS"
            );
        }
    }

    /**
     * Passes the raw list position straight to ActivityMain.playCallMsg.
     */
    private void actionTTS(int position){
        ActivityMain.playCallMsg(position);
    }

    /**
     * position counts only the rows of the shown type; ActivityCallsList.callListIndex maps it
     * back to MyService.callList. Any failure is silently ignored.
     */
    private void actionDelete(int position){
        try {
            int index = ActivityCallsList.callListIndex(position);
            // A negative index skips the removal, yet the calls are still saved and the list
            // rebuilt.
            if (index >= 0) MyService.callList.remove(index);
            ActivityMain.saveJsonCALLS(context);
            ActivityCallsList.restoreCallsInList();
        }catch (Exception  e)
        {
            ;
        }
    }

    /**
     * Launches an app only if the row's description exactly matches an installed package name.
     * When the scan ends without a match, i equals packages.size() and the method returns. A
     * package without a launch activity gives a null intent and nothing happens, and exceptions
     * are ignored.
     */
    private void actionLaunchApp(int position)
    {
        ModelBig modelbig=modelList.get(position);

        int i;
        String foundPackage="";
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);


        for(i=0;i<packages.size();i++) {
            PackageInfo p = packages.get(i);
            if(modelbig.getDescr().equals(p.packageName)) {
                foundPackage=p.packageName;
                break;
            }
        }
        if (i>=packages.size())
            return;

        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(foundPackage);
            if (intent != null) {
                context.startActivity(intent);
            }
        }catch (Exception  e)
        {
            ;
        }
    }

    /**
     * Scans all installed packages for an exact name match and returns that package's icon. It
     * returns null when nothing matches or loading fails. OutOfMemoryError is caught as well, so
     * one oversized icon does not stop the list from drawing.
     */
    private Drawable getAppIcon(String myfoundapp){
        Drawable img=null;
        try {

            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> packages = packageManager.getInstalledPackages(0);

            for(int i=0;i<packages.size();i++) {
                PackageInfo p = packages.get(i);
                if (p.packageName.equals(myfoundapp)) {
                    img = p.applicationInfo.loadIcon(context.getPackageManager());
                    break;
                }
            }

        }
        catch (Exception err)
        {
            Log.d(TAG, "CustomCallsAdapter::getAppIcon:ERROR:("+myfoundapp+"):"+err.getMessage());
        }
        catch (OutOfMemoryError oome) {
            Log.d(TAG, "CustomCallsAdapter::getAppIcon:MEMORYERROR:(" + myfoundapp + "):" + oome.getMessage());
        }



        return img;
    }
}
