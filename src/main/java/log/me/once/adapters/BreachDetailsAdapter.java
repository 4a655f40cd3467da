/*
 * Binds a list of Breach records to RecyclerView rows, each showing the breach name, domain, logo,
 * date and the kinds of leaked data. The list given to the constructor is kept and indexed
 * directly by position.
 */
package log.me.once.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import log.me.once.R;

import models.Breach;

public class BreachDetailsAdapter extends RecyclerView.Adapter<BreachDetailsAdapter.MyViewHolder> {

    private List<Breach> lstEmails;
    Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtEmails, txtDate, txtLeakedData;
        AppCompatImageView imgLogo;
        public TextView textView8;

        public MyViewHolder(View view) {
            super(view);
            txtEmails = (TextView) view.findViewById(R.id.txtEmails);
            txtDate = (TextView) view.findViewById(R.id.txtDate);
            txtLeakedData = (TextView) view.findViewById(R.id.txtLeakedData);
            imgLogo = (AppCompatImageView) view.findViewById(R.id.imageView3);
            textView8 = (TextView) view.findViewById(R.id.textView8);


        }
    }


    public BreachDetailsAdapter(List<Breach> moviesList, Context context) {
        this.lstEmails = moviesList;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating against the parent with attachToRoot false gives the row the parent's layout
        // params while leaving attachment to RecyclerView.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.breach_detail_row_adapter, parent, false);

        return new MyViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Breach breachTemp = lstEmails.get(position);
        holder.textView8.setText(breachTemp.getName());
        holder.txtEmails.setText(breachTemp.getDomain());

        // A null or empty logo shows the placeholder, which also replaces any logo left on a
        // recycled holder.
        if (breachTemp.getLogo() != null && !breachTemp.getLogo().equalsIgnoreCase("")) {
            Picasso.with(context).load(breachTemp.getLogo()).into(holder.imgLogo);
        } else {
            holder.imgLogo.setImageResource(R.drawable.site_image);
        }
        holder.txtDate.setText(breachTemp.getDate());
        // Joins the leaked data kinds with a comma and a space, e.g. ["Emails", "Passwords"]
        // becomes "Emails, Passwords". getData must not be null.
        String joined = TextUtils.join(", ", breachTemp.getData());
        holder.txtLeakedData.setText(joined);


    }

    @Override
    public int getItemCount() {
        return lstEmails.size();
    }
}
