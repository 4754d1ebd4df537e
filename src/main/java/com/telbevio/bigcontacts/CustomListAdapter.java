/*
 * Binds Model entries (app name, package, icon and a notify state text) to list_item rows, each
 * with a switch that turns notification on or off for that app. The Integer isCheck picks the
 * mode: 0 hides the switch and uses 20sp text, any other value uses 12sp text and
 * SettingApps.appiconsize icons, and 2 also broadcasts a reload after each toggle. The switch's
 * meaning is set by ActivityMain.status. Normally it stores a per-app notify preference through
 * ActivityMain.addPreference. On SET_NOTIFYAPP_PAGE it picks the app named in
 * ActivityMain.notifyingAppname and saves that name to shared preferences.
 */
package com.telbevio.bigcontacts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class CustomListAdapter extends BaseAdapter {
    static String TAG = "VEDOPOCO";
    Context context;
    ArrayList<Model> modelList;
    /**
     * Must be non-null, because it is unboxed in each comparison and null would throw.
     */
    Integer isCheck;

    public CustomListAdapter(Context context, ArrayList<Model> modelList,  Integer isCheck) {
        this.context = context;
        this.modelList = modelList;
        this.isCheck = isCheck;
    }

    @Override
    public int getCount() {
        return modelList.size();
    }

    @Override
    public Object getItem(int i) {
        return modelList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.list_item, null);

            holder = new ViewHolder();
            holder.txtTitle = view.findViewById(R.id.Itemname);
            holder.txtDescr = view.findViewById(R.id.Itemdescr);
            holder.imageView = view.findViewById(R.id.icon);
            holder.switchBox = view.findViewById(R.id.checkNotify);
            holder.cancellaNotifica = view.findViewById(R.id.CancellaNotifica);
            // Sizes are applied only when a row is inflated, and recycled rows keep them. This
            // matches because isCheck is fixed for one adapter.
            if(isCheck!=0) {
                holder.cancellaNotifica.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                holder.imageView.getLayoutParams().width = SettingApps.appiconsize;
                holder.imageView.getLayoutParams().height = SettingApps.appiconsize;
            } else holder.cancellaNotifica.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        Model mod = modelList.get(position);
        // A null entry returns the row untouched, so a recycled row keeps the contents of the row
        // it showed before.
        if(mod==null) return view;

        holder.txtTitle.setText(mod.getName());
        holder.txtDescr.setText(mod.getPkgName());
        holder.cancellaNotifica.setText(mod.getCNState());
        if(mod!=null)
            if(mod.getImage()!=null)
                holder.imageView.setImageBitmap(mod.getImage());
            else
                holder.imageView.setImageDrawable(null);
        if(isCheck==0) holder.switchBox.setVisibility(View.INVISIBLE);

        //utilizzato nella lista App da notificare x la chiamata
        // A recycled row still holds the listener of the row it showed before; it is removed
        // first, so setting the switch here changes no app's preference.
        holder.switchBox.setOnCheckedChangeListener(null);
        // On SET_NOTIFYAPP_PAGE a row is checked only when its package equals notifyingAppname, so
        // notifyingAppname must be non-null here. On other pages the switch mirrors the model's
        // own notify status.
        if (ActivityMain.status!= ActivityMain.Status.SET_NOTIFYAPP_PAGE)
            holder.switchBox.setChecked(mod.getNotifyStatus());
        else
            holder.switchBox.setChecked((ActivityMain.notifyingAppname.equals(mod.getPkgName())));


        // position is captured as final, so the listener acts on the entry this bind showed. Any
        // exception inside is logged and swallowed, leaving the switch in its new state.
        holder.switchBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                try {
                    Model md = modelList.get(position);

                    if (holder.switchBox.isChecked()) {
                        if(ActivityMain.status!= ActivityMain.Status.SET_NOTIFYAPP_PAGE) {
                            md.setNotifyStatus(true);
                            ActivityMain.addPreference(context, "", modelList, position, true);
                        } else {
                            ActivityMain.notifyingAppname = md.getPkgName();
                            md.setNotifyStatus(true);
                            // The preference file is named by TAG, and commit writes
                            // synchronously. Picking a new app overwrites the stored name, so one
                            // app name is kept at a time.
                            SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("notifyingAppname", ActivityMain.notifyingAppname);
                            editor.commit();
                        }

                    }
                    else {
                        if(ActivityMain.status!= ActivityMain.Status.SET_NOTIFYAPP_PAGE) {
                            md.setNotifyStatus(false);
                            ActivityMain.addPreference(context, "", modelList, position, false);
                        }
                        else
                        if(modelList == SettingApps.modelListEnabled) {
                            ActivityMain.notifyingAppname = "";
                            md.setNotifyStatus(false);
                            SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("notifyingAppname", ActivityMain.notifyingAppname);
                            editor.commit();
                        }
                    }
                    // Mode 2 serves the disabled/enabled app lists. The local broadcast with
                    // command reloadapps lets a receiver in this process rebuild them after a
                    // change.
                    if(isCheck==2) { //disabled or enabled apps
                        Intent intent = new Intent("Msg");
                        intent.putExtra("command", "reloadapps");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                } catch (Exception ex) { Log.d(TAG, "CustomListAdapter::getView:ERROR:"+ex.getMessage()); }
            }
        });
        return view;
    }

    private class ViewHolder {
        ImageView imageView;
        TextView txtTitle, txtDescr,cancellaNotifica;
        Switch switchBox;
    }


}
