/*
 * Feeds a list of AntiTheftVC entries, one row_anti_theft row per device, with name, address,
 * relative last-online time and a device icon. getView reuses row views through a ViewHolder kept
 * in the view tag. The holder is also stored in a field, so setDeviceIcon, called right after,
 * writes into the row being bound. The adapter holds the given list by reference, so getCount and
 * getItem follow later changes to that list.
 */
package com.log.me.once.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.models.AntiTheftVC;

import java.util.ArrayList;

public class AntiTheftAdapter extends BaseAdapter {

    ArrayList<AntiTheftVC> arrayList;
    /**
     * Shared slot that every getView call overwrites. It is only valid for the row being bound
     * during that call.
     */
    ViewHolder viewHolder;
    private final String TAG = "AntiTheftAdapter";
    Context mContext;

    public AntiTheftAdapter(Context mContext, ArrayList<AntiTheftVC> vcArrayList) {
        this.mContext = mContext;
        arrayList = vcArrayList;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public AntiTheftVC getItem(int i) {
        return arrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        if (view == null) {
            // Inflated only when no recycled view is offered. The holder caches the four child
            // lookups so recycled rows skip findViewById.
            view = LayoutInflater.from(mContext).inflate(R.layout.row_anti_theft, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = view.findViewById(R.id.img_anti_theft);
            viewHolder.tvDevice = view.findViewById(R.id.tv_device_anti_theft);
            viewHolder.tvLocation = view.findViewById(R.id.tv_location_anti_theft);
            viewHolder.tvLastOnline = view.findViewById(R.id.tv_last_online_anti_theft);
            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();

        AntiTheftVC antiTheftVC = arrayList.get(i);
        // Any exception while filling the row is printed, and the row is returned partly filled.
        // For example, a null OS name throws on toLowerCase before the icon is set.
        try {
            viewHolder.tvDevice.setText(antiTheftVC.getName());
            viewHolder.tvLocation.setText(antiTheftVC.getAddress());
            // The updated value is read as epoch milliseconds. A minimum resolution below one
            // second lets recent times show in seconds, e.g. "30 seconds ago".
            viewHolder.tvLastOnline.setText("Last online: " + DateUtils.getRelativeTimeSpanString(antiTheftVC.getUpdated(), System.currentTimeMillis(), -1));
            setDeviceIcon(antiTheftVC.getType(),antiTheftVC.getOsName().toLowerCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Picks the icon from type, and for types 2 and 4 also from the lowercased OS name, so "iOS"
     * matches "ios". Unmatched names fall back to the iPhone icon for type 2 and the Windows icon
     * for type 4; e.g. type 4 with "ubuntu" shows Windows. Type 0 shows the unknown icon. Any type
     * other than 0, 1, 2, 3, 4 and 255 sets nothing, so a recycled row keeps its previous icon.
     */
    private void setDeviceIcon(int type,String OS) {

        if (type != 0) {

        switch (type) {
            case 1:
                viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_usb));
                break;
            case 2:

                switch (OS) {

                    case "android":

                        viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_android));

                        break;
                    case "ios":

                        viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_iphone));

                        break;
                    case "windows":

                        viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_windows));

                        break;
                    case "blackberry":

                        viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.blackberry));

                        break;
                    default:

                        viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_iphone));

                        break;
                }
                break;
            case 4:

                switch (OS) {

                    case "mac":

                        viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_mac));

                        break;
                    case "ios":

                        viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_mac));

                        break;
                    case "gnu/linux":

                        viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_linux));

                        break;
                    default:

                        viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_windows));

                        break;
                }
                break;


            case 3:
                viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_tablet));
                break;

            case 255:
                viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.dm_other));
                break;
            }
        } else
            viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.at_unknown_icon));
    }

    private class ViewHolder {

        ImageView imageView;
        TextView tvDevice,tvLocation,tvLastOnline;
    }
}
