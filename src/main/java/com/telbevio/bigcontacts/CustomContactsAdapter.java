/*
 * Binds ContactList items to rows of the itemcontatto layout for a ListView, showing logo, photo,
 * name, number and a check box per row. Each row's views are looked up once and kept in a
 * ViewHolder on the row tag, so recycled rows skip the lookups. A click on a row's check box
 * writes the new state back into the item at that row's position. The row at
 * ActivityContactsList.pos_selected is painted cyan.
 */
package com.telbevio.bigcontacts;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomContactsAdapter extends BaseAdapter {

    String TAG = "VEDOPOCO";

    Context context;
    /**
     * Every element must be a ContactList; getView casts each one and throws on any other type.
     */
    ArrayList<Object> itemList;

    public CustomContactsAdapter(Context context, ArrayList<Object> itemList) {
        this.context = context;
        this.itemList = itemList;
    }
    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int i) {
        return itemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it changes when items are added or removed.
        return i;
    }

    @Override
    public View getView(final int posView, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final CustomContactsAdapter.ViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.itemcontatto, null);

            holder = new CustomContactsAdapter.ViewHolder();
            holder.imgViewLogo = view.findViewById(R.id.icon);
            holder.imgViewFoto = view.findViewById(R.id.ImgViewFoto);
            holder.txtTitle = view.findViewById(R.id.Itemname);
            holder.txtDescr = view.findViewById(R.id.Itemdescr);
            holder.checkBox = view.findViewById(R.id.checkNotify);

            view.setTag(holder);

        } else {
            holder = (CustomContactsAdapter.ViewHolder) view.getTag();
        }

        ContactList mod = (ContactList) itemList.get(posView);

        holder.imgViewLogo.setImageBitmap(mod.getImageLogo());
        holder.imgViewFoto.setImageBitmap(mod.getImageFotoIcon());

        holder.txtTitle.setText(mod.getName());

        int txtColor = Color.BLACK;
        // Preferred contacts (getPref true) get a blue name, all others black.
        if(mod.getPref()) txtColor = Color.BLUE;

        holder.txtTitle.setTextColor(txtColor);

        holder.txtDescr.setText(mod.getNumber());
        holder.checkBox.setChecked(mod.getCheck());

        if (posView == ActivityContactsList.pos_selected) {
            view.setBackgroundColor(Color.CYAN);
        } else {
            // Unselected rows alternate shades: odd positions such as 3 get 0xfff0f0f0, even ones
            // such as 4 get 0xffe0e0e0.
            if ((posView % 2) == 1)
                view.setBackgroundColor(0xfff0f0f0);
            else
                view.setBackgroundColor(0xffe0e0e0);
        }

        // The listener is replaced on every bind, so a recycled row writes to the item at its
        // current posView and not the one it showed before. By the time onClick runs the box has
        // already toggled, so isChecked gives the new state.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                boolean check = checkBox.isChecked();
                Log.d(TAG, "CheckSelection["+posView+"]:onClick("+check+")");
                ((ContactList) itemList.get(posView)).setCheck(check);
            }
        });

        return view;
    }

    private class ViewHolder {
        ImageView imgViewLogo,imgViewFoto;
        TextView txtTitle, txtDescr;
        CheckBox checkBox;
    }


}
