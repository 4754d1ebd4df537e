/*
 * Builds the options list from ModelBig entries, mixing option rows (itemopzione: photo, title,
 * description, check box) with separator rows (list_separator). An entry whose option text is
 * "---" becomes a separator. Declaring two view types keeps ListView from handing a separator row
 * to an option position or the other way round. A check box click updates the entry's check
 * status. When a settingapps context is given, the click also switches the matching option through
 * ActivityMain.setOption. Each check box's visibility and enabled state, and the text colors, come
 * from the entry itself.
 */
package com.telbevio.bigcontacts;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomOptionsAdapter extends BaseAdapter {

    String TAG = "VEDOPOCO";

    /**
     * A non-null settingapps marks this adapter as the options list: check changes go to
     * ActivityMain.setOption and no default photo is loaded.
     */
    Context context,settingapps;
    ArrayList<ModelBig> modelList;
    Boolean isCheck;

    public CustomOptionsAdapter(Context context, ArrayList<ModelBig> modelList,  Boolean isCheck,Context settingapps) {
        this.context = context;
        this.settingapps = settingapps;
        this.modelList = modelList;
        this.isCheck = isCheck;
    }

    /**
     * Types must run from 0 to TYPE_MAX_COUNT - 1, because ListView uses them as indexes into its
     * recycle bins.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_MAX_COUNT = 2;

    @Override
    public int getItemViewType(int position) {
        // Every entry needs a non-null option text, since equals is called on it for each
        // position.
        if (modelList.get(position).getOption().equals("---"))
            return TYPE_SEPARATOR;
        return TYPE_ITEM;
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
        int type = getItemViewType(position);
        final ViewHolder holder;

        // Because getViewTypeCount is overridden, a recycled view passed in always has the same
        // type as position, so the holder from its tag has the fields that type filled. A
        // separator holder has only txtDescr.
        if (view == null) {

            holder = new ViewHolder();

            switch (type) {
                case TYPE_ITEM:
                    view = inflater.inflate(R.layout.itemopzione, null);

                    holder.imgViewFoto = view.findViewById(R.id.icon);
                    holder.txtTitle = view.findViewById(R.id.Itemname);
                    holder.txtDescr = view.findViewById(R.id.Itemdescr);
                    holder.checkBox = view.findViewById(R.id.checkNotify);

                    break;
                case TYPE_SEPARATOR:
                    view = inflater.inflate(R.layout.list_separator, null);
                    holder.txtDescr = view.findViewById(R.id.Itemseparator);
                    break;
            }

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        ModelBig mod = modelList.get(position);

        switch (type) {
            case TYPE_ITEM: {
                if (mod.getImageFotoIcon() != null) {
                    try {
                        holder.imgViewFoto.setImageBitmap(mod.getImageFotoIcon());
                    } catch (Exception ex) {
                        Log.d(TAG, "CustomOptionsAdapter::getView:imgViewFoto:ERROR1(pos=" + position + "):" + ex.getMessage());
                    }
                } else
                    try {
                        // Without a photo, only the list with no settingapps loads the default
                        // foto drawable. Otherwise the image view keeps whatever it showed before.
                        if(settingapps==null)
                          holder.imgViewFoto.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.foto));
                    } catch (Exception ex) {
                        Log.d(TAG, "CustomOptionsAdapter::getView:imgViewFoto:ERROR2(pos=" + position + "):" + ex.getMessage());
                    }

                holder.txtTitle.setText(mod.getOption());
                holder.txtDescr.setText(mod.getDescr());
                holder.checkBox.setChecked(mod.getCheckStatus());

                // The else clauses pair by nesting. For SCEGLIAPPCHIAMATA, API 28 (P) and up shows
                // normal colors, while older versions gray both texts. Every other option uses
                // getImportance as the title color with a black description.
                if(mod.getID()== ActivityMain.OPTIONS.SCEGLIAPPCHIAMATA.ID)
                  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    holder.txtTitle.setTextColor(mod.getImportance());
                    holder.txtDescr.setTextColor(Color.BLACK);
                  }
                 else {
                    holder.txtTitle.setTextColor(Color.GRAY);
                    holder.txtDescr.setTextColor(Color.GRAY);
                }  else  {
                    holder.txtTitle.setTextColor(mod.getImportance());
                    holder.txtDescr.setTextColor(Color.BLACK);
                }

                //riga attiva/disattiva
                try {
                    // Both check box flags are set on every bind, so a recycled row never keeps
                    // the visibility or enabled state of the row it showed before.
                    holder.isCheckVisible = mod.getCheckVisibility();
                    if(!holder.isCheckVisible) holder.checkBox.setVisibility(CheckBox.INVISIBLE);
                    else holder.checkBox.setVisibility(CheckBox.VISIBLE);
                } catch (Exception ee) { Log.d(TAG,"CustomOptionsAdapter::getView:isCheckVisible:ERROR(pos="+position+"):"+ee.getMessage()); }

                try {
                    holder.isCheckEnabled = mod.getCheckEnabled();
                    holder.checkBox.setEnabled(holder.isCheckEnabled);
                } catch (Exception ee) { Log.d(TAG,"CustomOptionsAdapter::isCheckEnabled:ERROR(pos="+position+"):"+ee.getMessage()); }

                // Only option rows get alternating shades, e.g. position 5 gets 0xfff0f0f0 and
                // position 4 gets 0xffe0e0e0. Separators keep their layout background.
                if ((position % 2) == 1)
                   view.setBackgroundColor(0xfff0f0f0);
                else
                   view.setBackgroundColor(0xffe0e0e0);
                // The model is updated before setOption runs. The position passed is the adapter
                // position, with separators counted.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox checkBox = (CheckBox) v;
                        boolean check = checkBox.isChecked();
                        modelList.get(position).setCheckStatus(check);
                        // se valorizzata è la lista delle opzioni e quindi va attivata/disattivata relativa opzione
                        if(settingapps!=null) {
                            if (holder.checkBox.isChecked())
                                ActivityMain.setOption(context,position, true);
                            else
                                ActivityMain.setOption(context,position, false);
                        }
                    }
                });
            }
            break;
            case TYPE_SEPARATOR: {
                holder.txtDescr.setText(mod.getDescr());
            }
            break;
        }

        return view;
    }

    private class ViewHolder {
        ImageView imgViewFoto;
        TextView txtTitle, txtDescr;
        CheckBox checkBox;
        boolean isCheckVisible;
        boolean isCheckEnabled;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public boolean isEnabled(int position) {
       // Separator rows count as enabled too, so they can be clicked and selected like options.
       return true;
    }
}
