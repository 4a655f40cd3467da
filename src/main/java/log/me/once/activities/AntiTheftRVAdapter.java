/*
 * Shows a list of AntiTheftVC device records in a RecyclerView, one card per record, inflated from
 * row_anti_theft. The constructor keeps the context, the list and a click callback.
 * onBindViewHolder fills in each card's name, address and relative last-online time, then passes
 * the device type and lowercased OS name to setDeviceIcon, which picks the icon. A tap on a card
 * is reported through ItemOnClickListener with the adapter position, so the caller looks up the
 * record in its own list.
 */
package log.me.once.activities;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import log.me.once.R;

import models.AntiTheftVC;

public class AntiTheftRVAdapter extends RecyclerView.Adapter<AntiTheftRVAdapter.MyViewHolder> {
    Context mContext;
    ArrayList<AntiTheftVC> arrayList;
    ItemOnClickListener itemOnClickListener;

    /**
     * Keeps the given list itself rather than a copy; getItemCount and binding both read it
     * directly, so it must not be null.
     */
    public AntiTheftRVAdapter(Context context, ArrayList<AntiTheftVC> recents, ItemOnClickListener _itemOnClickListener) {
        mContext = context;
        arrayList = recents;
        itemOnClickListener = _itemOnClickListener;
    }

    @NonNull
    @Override
    public AntiTheftRVAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the layout's root parameters are applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_anti_theft, parent, false);
        return (new AntiTheftRVAdapter.MyViewHolder(view));
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final AntiTheftVC antiTheftObject = arrayList.get(position);
        try {
            // The callback receives the position captured at bind time, not the record, so the
            // caller must index into the same list it gave the adapter.
            holder.llyoutAntiTheft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemOnClickListener.onItemClick(view, position);
                }
            });
            holder.tvDevice.setText(antiTheftObject.getName());
            holder.tvLocation.setText(antiTheftObject.getAddress());
            // getUpdated() is read as epoch milliseconds and compared with the current time, so a
            // value five minutes old reads as "Last online: 5 minutes ago".
            holder.tvLastOnline.setText("Last online: " + DateUtils.getRelativeTimeSpanString(antiTheftObject.getUpdated(), System.currentTimeMillis(), -1L));
            // If getOsName() returns null, toLowerCase throws and the catch below swallows it; the
            // texts set above stay, but no icon is set for this row.
            setDeviceIcon(holder, antiTheftObject.getType(), antiTheftObject.getOsName().toLowerCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Maps the device type i to an icon, and for types 2 and 4 the OS name refines the choice.
     * Type values other than 0 to 4 and 255 set no drawable.
     */
    private void setDeviceIcon(MyViewHolder deviceViewHolder, int i, String os) {
        String str = os;
        switch (i) {
            case 0:
                deviceViewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.at_unknown_icon));
                return;
            case 1:
                deviceViewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_usb));
                return;
            case 2:
                // 65535 matches none of the case labels below, so any OS name not listed falls to
                // default; for example "symbian" gets ic_iphone.
                char c = 65535;
                switch (str) {
                    case "blackberry":
                        c = 3;
                        break;
                    case "android":
                        c = 0;
                        break;
                    case "windows":
                        c = 2;
                        break;
                    case "ios":
                        c = 1;
                        break;
                }
                switch (c) {
                    case 0:
                        deviceViewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_android));
                        return;
                    case 1:
                        deviceViewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_iphone));
                        return;//phone
                    case 2:
                        deviceViewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_windows));
                        return;
                    case 3:
                        deviceViewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.blackberry));
                        return;
                    default:
                        deviceViewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_iphone));
                        return;
                }
            case 3:
                deviceViewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_tablet));
                return;
            case 4:
                // Each hash case still checks the full string with equals, so c2 is set only for
                // exactly "gnu/linux", "ios" or "mac"; any other name leaves c2 at 65535.
                int hashCode2 = os.hashCode();
                char c2 = 65535;
                switch (hashCode2) {
                    case -841343981:
                        if (str.equals("gnu/linux")) {
                            c2 = 2;
                            break;
                        }
                        break;
                    case 104461:
                        if (str.equals("ios")) {
                            c2 = 0;
                            break;
                        }
                        break;
                    case 107855:
                        if (str.equals("mac")) {
                            c2 = 1;
                            break;
                        }
                        break;
                }
                // Both "ios" and "mac" show the Mac icon and "gnu/linux" shows the Linux icon; any
                // other name, for example "windows", shows the Windows icon.
                switch (c2) {
                    case 0:
                        deviceViewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_mac));
                        return;
                    case 1:
                        deviceViewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_mac));
                        return;
                    case 2:
                        deviceViewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_linux));
                        return;
                    default:
                        deviceViewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_windows));
                        return;
                }
            case 255:
                deviceViewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.dm_other));
                return;
            default:
                return;
        }
    }


    /**
     * Inner holder that looks up the row's image, its three text views and the clickable card once
     * per inflated row, so binding can reuse them without calling findViewById again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView tvDevice, tvLocation, tvLastOnline;
        CardView llyoutAntiTheft;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.img_anti_theft);
            tvDevice = (TextView) itemView.findViewById(R.id.tv_device_anti_theft);
            tvLocation = (TextView) itemView.findViewById(R.id.tv_location_anti_theft);
            tvLastOnline = (TextView) itemView.findViewById(R.id.tv_last_online_anti_theft);
            llyoutAntiTheft = (CardView) itemView.findViewById(R.id.llyoutAntiTheft);
        }
    }
}
