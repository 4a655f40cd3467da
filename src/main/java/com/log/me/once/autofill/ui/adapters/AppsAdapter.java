/*
 * RecyclerView adapter that lists installed apps from AppInfo items. Each row shows the label, the
 * icon loaded through PackageManager, and a button that reports the row position to the listener.
 * The list is kept by reference, and a null list shows no rows.
 */
package com.log.me.once.autofill.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import com.log.me.once.R;
import com.log.me.once.autofill.interfaces.RecyclerItemClickListner;
import com.log.me.once.autofill.models.AppInfo;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.MyViewHolder> {
    private List<AppInfo> apps;
    RecyclerItemClickListner recyclerItemClickListner;
    protected final LayoutInflater inflater;
    private PackageManager mPackageManager;
    Context context;

    public AppsAdapter(
            Context context, List<AppInfo> appInfos, RecyclerItemClickListner recyclerItemClickListner) {

        // Casting to Activity means the adapter must be built with an Activity context, or a
        // ClassCastException is thrown.
        this.inflater = (((Activity) context).getLayoutInflater());
        this.apps = appInfos;
        this.recyclerItemClickListner = recyclerItemClickListner;
        mPackageManager = context.getPackageManager();
        this.context = context;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_recyclerapps, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        setupView(holder, position);
    }

    @Override
    public int getItemCount() {
        // Returns zero rows for a null list.
        return apps != null ? apps.size() : 0;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView appname;
        private ImageView appicon;
        private Button addapp;

        public MyViewHolder(View itemView) {
            super(itemView);
            appicon = itemView.findViewById(R.id.appicon);
            appname = itemView.findViewById(R.id.apptitle);
            addapp = itemView.findViewById(R.id.btnapp);
        }
    }

    /**
     * The icon is loaded again from PackageManager on every bind and set as the view background.
     * The position is fixed when the row is bound. A failure, such as a null info, is caught and
     * logged, which can leave the row without its icon or click handler.
     */
    private void setupView(MyViewHolder holder, final int position) {
        try {

            holder.appname.setText(apps.get(position).label);
            Drawable background = apps.get(position).info.loadIcon(mPackageManager);

            holder.appicon.setBackground(background);

            holder.addapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gives the button view and the bound position to the listener, which decides
                    // what adding means.
                    recyclerItemClickListner.OnItemClick(v, position);

                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
