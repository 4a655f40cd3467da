/*
 * Binds a list of AntiTheftVC records to RecyclerView rows inflated from row_anti_theft, each
 * showing a name, an address, a relative last-online time and an icon. onCreateViewHolder inflates
 * a row, and MyViewHolder looks up its views once. onBindViewHolder fills those views for one
 * position and wires the card's click to the supplied ItemOnClickListener with that position.
 * setDeviceIcon picks the drawable from the record's integer type and, for types 2 and 4, also
 * from its lowercased OS name. The adapter keeps the caller's list object itself, so the caller
 * must notify the adapter after changing that list.
 */
package com.log.me.once.activities;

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

import com.log.me.once.R;
import com.log.me.once.models.AntiTheftVC;

import java.util.ArrayList;

public class AntiTheftRVAdapter extends RecyclerView.Adapter<AntiTheftRVAdapter.MyViewHolder> {

    /**
     * Used only to load drawables in setDeviceIcon; the row layout is inflated from the parent's
     * context instead.
     */
    Context mContext;
    /**
     * Read by position in onBindViewHolder and sized by getItemCount; this is the list passed to
     * the constructor, not a copy.
     */
    ArrayList<AntiTheftVC> arrayList;
    ItemOnClickListener itemOnClickListener;

    public AntiTheftRVAdapter(Context mContext, ArrayList<AntiTheftVC> arrayList, ItemOnClickListener itemOnClickListener) {
        this.mContext = mContext;
        this.arrayList = arrayList;
        this.itemOnClickListener = itemOnClickListener;
    }


    @NonNull
    @Override
    public AntiTheftRVAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; passing
        // the parent still lets the layout's root parameters apply.
        View itemview = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_anti_theft, parent, false);
        return new AntiTheftRVAdapter.MyViewHolder(itemview);
    }

    @Override
    public void onBindViewHolder(@NonNull AntiTheftRVAdapter.MyViewHolder holder, int position) {
        final AntiTheftVC antiTheftVC = arrayList.get(position);
        // Any exception in the steps below is caught and printed, and the fields after the failing
        // step are not set in this pass.
        try {

            holder.llyoutAntiTheft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured when this row was bound, not a position looked
                    // up at click time.
                    itemOnClickListener.onItemClick(v, position);
                }
            });
            holder.tvDevice.setText(antiTheftVC.getName());
            holder.tvLocation.setText(antiTheftVC.getAddress());
            // The updated value is compared with the current epoch milliseconds, so it is read as
            // milliseconds; a value two hours before now renders as "Last online: 2 hours ago".
            holder.tvLastOnline.setText("Last online: " + DateUtils.getRelativeTimeSpanString(antiTheftVC.getUpdated(), System.currentTimeMillis(), -1L));
            // The OS name is lowercased so that the string cases in setDeviceIcon match regardless
            // of case; for example, "Windows" with type 2 selects the windows icon.
            setDeviceIcon(holder, antiTheftVC.getType(), antiTheftVC.getOsName().toLowerCase());


        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Caches the row's views once per inflated row so that binding doesn't repeat the findViewById
     * lookups; the card is the view that takes the click.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvDevice, tvLocation, tvLastOnline;
        CardView llyoutAntiTheft;
        ImageView imageView;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.img_anti_theft);
            tvDevice = (TextView) itemView.findViewById(R.id.tv_device_anti_theft);
            tvLocation = (TextView) itemView.findViewById(R.id.tv_location_anti_theft);
            tvLastOnline = (TextView) itemView.findViewById(R.id.tv_last_online_anti_theft);
            llyoutAntiTheft = (CardView) itemView.findViewById(R.id.llyoutAntiTheft);

        }
    }

    /**
     * Chooses the icon from type first, and only types 2 and 4 look at the OS string. A type other
     * than 0 to 4 or 255 sets nothing, so a recycled row keeps the icon from its previous item.
     */
    private void setDeviceIcon(MyViewHolder holder, int type, String OS) {
        switch (type) {
            case 0: {
                holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.at_unknown_icon));
                break;
            }

            case 1: {
                holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_usb));
                break;
            }

            case 2: {
                // Under type 2, "android", "windows", "ios" and "blackberry" each have their own
                // icon, and any other name falls through to the iPhone icon.
                switch (OS) {

                    case "android": {
                        holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_android));
                        break;
                    }

                    case "windows": {
                        holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_windows));
                        break;
                    }

                    case "ios": {
                        holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_iphone));
                        break;
                    }

                    case "blackberry": {
                        holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.blackberry));
                        break;
                    }

                    default: {
                        holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_iphone));
                    }
                }
                break;
            }

            case 3: {
                holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_tablet));
                break;
            }

            case 4: {
                // Under type 4, both "mac" and "ios" give the mac icon, "gnu/linux" gives the
                // linux icon, and any other name gives the windows icon.
                switch (OS) {

                    case "mac": {
                        holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_mac));
                        break;
                    }

                    case "gnu/linux": {
                        holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_linux));
                        break;
                    }

                    case "ios": {
                        holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_mac));
                        break;
                    }
                    default: {
                        holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_windows));
                        break;
                    }
                }
                break;
            }

            case 255: {
                holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.dm_other));
                break;
            }

            default:
                break;
        }
    }
}
