/*
 * Feeds a ListView with one row per AntiTheftVC device, showing its name, address, a relative
 * last-online time and an icon chosen from its device type and OS. getView inflates or recycles a
 * row, stores that row's holder in the shared viewHolder field, fills the text views and then
 * calls setDeviceIcon, which draws into whatever holder that field points at.
 */
package log.me.once.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import log.me.once.R;

import models.AntiTheftVC;

public class AntiTheftAdapter extends BaseAdapter {

    private final String TAG = "RecentActivityAdapter";

    Context mContext;
    /**
     * Holder of the row being bound. getView assigns it first and setDeviceIcon reads it, so
     * setDeviceIcon is only correct when called from getView after that assignment.
     */
    ViewHolder viewHolder;
    ArrayList<AntiTheftVC> arrayList;


    public AntiTheftAdapter(Context mContext, ArrayList<AntiTheftVC> recents) {
        this.mContext = mContext;
        this.arrayList = recents;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public AntiTheftVC getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // There is no view to recycle, so a row is inflated and its views are looked up once. The
        // holder is saved as the tag so later recycled rows skip findViewById.
        if (convertView == null) {

            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_anti_theft, null);

            viewHolder = new ViewHolder();

            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.img_anti_theft);
            viewHolder.tvDevice = (TextView) convertView.findViewById(R.id.tv_device_anti_theft);
            viewHolder.tvLocation = (TextView) convertView.findViewById(R.id.tv_location_anti_theft);
            viewHolder.tvLastOnline = (TextView) convertView.findViewById(R.id.tv_last_online_anti_theft);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        AntiTheftVC antiTheftVC = arrayList.get(position);

        // Any exception while binding is printed and swallowed, so the row is still returned with
        // the fields set before the failure.
        try {

            viewHolder.tvDevice.setText(antiTheftVC.getName());
            viewHolder.tvLocation.setText(antiTheftVC.getAddress());

            // A minimum resolution of -1 ms is below one minute, so recent times read in seconds.
            // For example, an update 30 000 ms ago shows a text like "Last online: 30 seconds
            // ago". getUpdated is read as epoch milliseconds because it is compared with
            // System.currentTimeMillis.
            viewHolder.tvLastOnline.setText("Last online: " +
                DateUtils.getRelativeTimeSpanString(antiTheftVC.getUpdated(), System.currentTimeMillis(), -1L));

            // A null OS name becomes "" because switching on a null String throws
            // NullPointerException, and "" then takes the default OS branch. Lowercasing lets
            // "Android" match "android".
            setDeviceIcon(antiTheftVC.getType(), antiTheftVC.getOsName() == null ? "" : antiTheftVC.getOsName().toLowerCase());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Expects a non-null, lowercase OS. A type value not handled below sets no drawable, so the
     * ImageView keeps the one it already shows.
     */
    private void setDeviceIcon(int type, String OS) {

//                    0 - Unknown
//                    1 - USB
//                    2 - Mobile - check OS
//                    3 - Tablet
//                    4 - Computer - check OS
//                    255 - Other

        switch (type) {

            case 0:

                viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.at_unknown_icon));

                break;

            case 1:

                viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_usb));

                break;

            case 2:

                // Mobile devices with an unmatched OS, including "", get the iPhone icon.
                switch (OS) {

                    case "ios":

                        viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_iphone));

                        break;

                    case "android":

                        viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_android));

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

            case 3:

                viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_tablet));

                break;

            case 4:

                // Computers reporting "ios" get the Mac icon, and any unmatched OS, including "",
                // gets the Windows icon.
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

            case 255:

                viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.dm_other));

                break;
        }
    }

    private class ViewHolder {
        ImageView imageView;
        TextView tvDevice;
        TextView tvLocation;
        TextView tvLastOnline;
    }
}
