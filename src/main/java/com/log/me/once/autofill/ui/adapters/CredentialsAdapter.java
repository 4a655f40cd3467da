/*
 * RecyclerView adapter that lists the credentials of one stored entry. Each row shows the username
 * and the password as plain text, plus a delete icon that reports the row position to the
 * listener. Views are inflated from the parent's context, so unlike the app adapters any Context
 * works here. The list is kept by reference, so removing an item requires the caller to notify the
 * adapter.
 */
package com.log.me.once.autofill.ui.adapters;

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

public class CredentialsAdapter extends RecyclerView.Adapter<CredentialsAdapter.MyViewHolder> {
    private List<AppsCredentialsModel.Credentials> credentialsList;
    RecyclerItemClickListner recyclerItemClickListner;
    private PackageManager mPackageManager;
    Context context;

    public CredentialsAdapter(
            Context context, List<AppsCredentialsModel.Credentials> credentialsList, RecyclerItemClickListner recyclerItemClickListner) {

        this.credentialsList = credentialsList;
        this.recyclerItemClickListner = recyclerItemClickListner;
        mPackageManager = context.getPackageManager();
        this.context = context;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_credentials, parent, false);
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
        return credentialsList != null ? credentialsList.size() : 0;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView username, pass;
        private ImageView btnremovecred;

        public MyViewHolder(View itemView) {
            super(itemView);
            username = itemView.findViewById(R.id.username);
            pass = itemView.findViewById(R.id.pass);
            btnremovecred = itemView.findViewById(R.id.deletecreds);
        }
    }

    /**
     * Fills both text fields directly from the credential. The password is shown unmasked.
     * Exceptions are caught and logged, which can leave the row partly bound.
     */
    private void setupView(MyViewHolder holder, final int position) {
        try {

            holder.username.setText(credentialsList.get(position).getUsername());
            holder.pass.setText(credentialsList.get(position).getPassword());

            holder.btnremovecred.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is the one captured when the row was bound. After a removal,
                    // rows must be rebound, or later clicks report stale indices.
                    recyclerItemClickListner.OnItemClick(v, position);

                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
