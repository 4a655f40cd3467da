/*
 * Supplies one row per WalletColor, painting a swatch with the entry's color string and showing a
 * selection marker only for entries flagged as selected. Rows are recycled through a ViewHolder
 * stored as the row's tag, so the id lookups run only when a row is first inflated.
 */
package com.log.me.once.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import com.log.me.once.R;

import com.log.me.once.models.WalletColor;

public class WalletColorAdapter extends BaseAdapter {
    Context mContext;
    ArrayList<WalletColor> arrayList;
    ViewHolder viewHolder;
    private final String TAG = "WalletColorAdapter";

    public WalletColorAdapter(Context mContext, ArrayList<WalletColor> walletColors) {
        this.mContext = mContext;
        this.arrayList = walletColors;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public WalletColor getItem(int i) {
        return arrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id follows the slot rather than the color if the
        // list is reordered.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_wallet_color, null);
            viewHolder = new ViewHolder();

            viewHolder.viewColor = convertView.findViewById(R.id.view_color);
            viewHolder.viewBorder = convertView.findViewById(R.id.view_color_select);

            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries its holder, so only the data below is rebound.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB or a color name and throws
        // IllegalArgumentException otherwise, so every stored color string must be in one of those
        // forms. The field viewBorder holds the view with id view_color_select.
        viewHolder.viewBorder.setBackgroundColor(Color.parseColor(arrayList.get(i).getColor()));

        // GONE removes the marker from layout for unselected entries; both branches run on each
        // bind so a recycled row never keeps an old state.
        if (arrayList.get(i).isSelected()) {
            viewHolder.viewColor.setVisibility(View.VISIBLE);
        } else {
            viewHolder.viewColor.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {
        View viewBorder, viewColor;
    }
}
