/*
 * Shows note categories as rows, each a category name with a right arrow. Row order comes from
 * listCategory, whose integers are keys into hashCategory; getItem and getView both look up the
 * name through that key.
 */
package log.me.once.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import log.me.once.R;

public class SecureNoteCategoryAdapter extends BaseAdapter {
    Context mContext;
    ViewHolder viewHolder;
    HashMap<Integer, String> hashCategory;
    ArrayList<Integer> listCategory;

    private final String TAG = "NoteCategoryAdapter";

    public SecureNoteCategoryAdapter(Context mContext, HashMap<Integer, String> hashCategory, ArrayList<Integer> listCategory) {
        this.mContext = mContext;
        this.hashCategory = hashCategory;
        this.listCategory = listCategory;
    }

    @Override
    public int getCount() {
        // The count comes from the map, so listCategory needs at least as many entries as the map,
        // or getView throws IndexOutOfBoundsException. A key missing from the map yields null
        // text.
        return hashCategory.size();
    }

    @Override
    public String getItem(int pos) {
            return hashCategory.get(listCategory.get(pos));
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.row_secure_note_category, null);
            viewHolder = new ViewHolder();
            viewHolder.tvSiteName = (TextView) convertView.findViewById(R.id.tv_secure_note_category);
            viewHolder.llCategory = (LinearLayout) convertView.findViewById(R.id.ll_category);
            // Background and padding are the same for every row, so they are set only when a row
            // is inflated; setPadding takes pixels.
            viewHolder.llCategory.setBackgroundColor(mContext.getResources().getColor(R.color.White));
            viewHolder.llCategory.setPadding(5, 5, 5, 5);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Text and arrow are set on every call, because a recycled row still shows the name from
        // its earlier position.
        viewHolder.tvSiteName.setText(hashCategory.get(listCategory.get(position)));
        viewHolder.tvSiteName.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.ic_keyboard_arrow_right), null);

        return convertView;
    }

    private class ViewHolder {
        TextView tvSiteName;
        LinearLayout llCategory;
    }

}
