/*
 * Binds each Breach in the given list to a breach_detail_row_adapter row in a RecyclerView,
 * showing name, domain, logo, date and the leaked data kinds. onCreateViewHolder inflates a row
 * and MyViewHolder looks up its views once; onBindViewHolder fills them for one position. The list
 * is held by reference, and its size drives getItemCount.
 */
package com.log.me.once.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.log.me.once.R;
import com.log.me.once.models.Breach;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BreachDetailsAdapter extends RecyclerView.Adapter<BreachDetailsAdapter.MyViewHolder> {

    private List<Breach> lstBreaches;
    Context context;

    public BreachDetailsAdapter(List<Breach> breachList, Context context) {
        lstBreaches = breachList;
        this.context=context;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView txtEmails, txtDate,txtLeakedData,textView8;
        AppCompatImageView imgLogo;

        public MyViewHolder(View view) {
            super(view);
            txtEmails = view.findViewById(R.id.txtEmails);
            txtDate = view.findViewById(R.id.txtDate);
            txtLeakedData = view.findViewById(R.id.txtLeakedData);
            imgLogo = view.findViewById(R.id.imageView3);
            textView8 = view.findViewById(R.id.textView8);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.breach_detail_row_adapter, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Breach model = lstBreaches.get(position);
        holder.textView8.setText(model.getName());
        holder.txtEmails.setText(model.getDomain());
        // The else branch sets the placeholder, so a recycled row does not keep the logo of an
        // earlier breach.
        if (model.getLogo() != null && !model.getLogo().equalsIgnoreCase(""))
            Picasso.get().load(model.getLogo()).into(holder.imgLogo);
        else
            holder.imgLogo.setImageResource(R.drawable.site_image);

        holder.txtDate.setText(model.getDate());
        // Joins the data kinds with commas; e.g. ["Emails", "Passwords"] becomes "Emails,
        // Passwords", and an empty list gives an empty string.
        String leakedData = TextUtils.join(", ", model.getData());
        holder.txtLeakedData.setText(leakedData);
    }

    @Override
    public int getItemCount() {
        return lstBreaches.size();
    }
}
