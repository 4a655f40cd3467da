/*
 * RecyclerView adapter that lists stored AppsCredentialsModel entries by title. Each row has an
 * add button and a delete icon. Both controls call the same listener with the tapped view and the
 * row position, so the listener must tell them apart by the view it receives. The list is kept by
 * reference, so callers that change it must notify the adapter themselves.
 */
package com.log.me.once.autofill.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import com.log.me.once.R;
import com.log.me.once.autofill.interfaces.RecyclerItemClickListner;
import com.log.me.once.autofill.models.AppsCredentialsModel;

public class AlldataAdapter extends RecyclerView.Adapter<AlldataAdapter.MyViewHolder> {
    private List<AppsCredentialsModel> apps;
    RecyclerItemClickListner recyclerItemClickListner;
    protected final LayoutInflater inflater;
    private PackageManager mPackageManager;
    Context context;

    public AlldataAdapter(
            Context context, List<AppsCredentialsModel> appInfos, RecyclerItemClickListner recyclerItemClickListner) {

        // The context is cast to Activity to get its inflater, so passing any other Context throws
        // ClassCastException.
        this.inflater = (((Activity) context).getLayoutInflater());
        this.apps = appInfos;
        mPackageManager = context.getPackageManager();
        this.context = context;
        this.recyclerItemClickListner = recyclerItemClickListner;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_recyclerallapps, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        setupView(holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of failing.
        return apps != null ? apps.size() : 0;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView appname;
        private ImageView appdelete, addapp;


        public MyViewHolder(View itemView) {
            super(itemView);
            appdelete = itemView.findViewById(R.id.appdelete);
            appname = itemView.findViewById(R.id.apptitle);
            addapp = itemView.findViewById(R.id.btnaddurl);
        }
    }

    /**
     * The position is captured when the row is bound. If the list changes without a rebind, a
     * click reports the old index. Any exception while binding is caught and logged, which can
     * leave the row partly filled.
     */
    private void setupView(MyViewHolder holder, final int position) {
        try {

            holder.appname.setText(apps.get(position).getApptitle());

            holder.addapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the add button view and this row's position.
                    recyclerItemClickListner.OnItemClick(v, position);

                }
            });

            holder.appdelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same callback as the add button. The listener tells the two apart by the
                    // view passed in.
                    recyclerItemClickListner.OnItemClick(v, position);

                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
