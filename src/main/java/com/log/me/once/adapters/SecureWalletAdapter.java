/*
 * Shows a flat list of wallet cards and filters them by name. It keeps two lists: listWallet, a
 * full copy, and filterListWallet, the caller's own list object, which getCount, getItem and
 * getView read. applyFilter empties filterListWallet, refills it from the full copy and asks the
 * view to redraw. getView fills a recycled row's holder and then calls setCardTypeImage, which
 * draws into that same holder field, so the two must run in that order.
 */
package com.log.me.once.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.models.SecureWalletVC;

import java.util.ArrayList;
import java.util.Locale;

public class SecureWalletAdapter extends BaseAdapter {

    private static final String TAG = "SecureWalletAdapter";
    /**
     * Holds the same list object the caller passed in, so applyFilter's clear and add also change
     * the caller's list; row positions index into this list.
     */
    private ArrayList<SecureWalletVC> filterListWallet;
    /**
     * Filled in the constructor and replaced in appendList. applyFilter reads only from here, so later changes to the
     * shown list do not reach it.
     */
    private ArrayList<SecureWalletVC> listWallet = new ArrayList<SecureWalletVC>();
    private Context mContext;
    /**
     * Set by each getView call to the holder of the row being bound; setCardTypeImage reads it, so
     * it is only meaningful during that call.
     */
    private ViewHolder viewHolder;

    public SecureWalletAdapter(Context context, ArrayList<SecureWalletVC> listWallet) {
        mContext = context;
        // The caller's list is kept by reference for display but copied into listWallet, so
        // filtering can always rebuild from the full set.
        this.filterListWallet = listWallet;
        this.listWallet.addAll(listWallet);
    }

    @Override
    public int getCount() {
        return filterListWallet.size();
    }

    @Override
    public SecureWalletVC getItem(int i) {
        return filterListWallet.get(i);
    }

    @Override
    public long getItemId(int i) {
        return filterListWallet.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A null view means there is no row to recycle: inflate one and cache its child views in a
        // holder stored as the tag. A recycled row gets its holder back from the tag instead.
        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            view = layoutInflater.inflate(R.layout.row_secure_wallet, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.imgCreditCard = view.findViewById(R.id.img_wallter_credit_card);
            viewHolder.imgCardType = view.findViewById(R.id.img_wallet_card_type);
            viewHolder.tvName = view.findViewById(R.id.tv_wallet_name);
            viewHolder.tvIssuer = view.findViewById(R.id.tv_wallet_issuer);
            viewHolder.tvMonth = view.findViewById(R.id.tv_wallet_month);
            viewHolder.tvYear = view.findViewById(R.id.tv_wallet_year);
            viewHolder.tvNumber = view.findViewById(R.id.tv_wallet_number);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.tvName.setText(filterListWallet.get(i).getName());
        viewHolder.tvIssuer.setText(filterListWallet.get(i).getIssuer());
        viewHolder.tvMonth.setText(filterListWallet.get(i).getMonth());
        viewHolder.tvYear.setText(filterListWallet.get(i).getYear());

        try {
            // Numbers longer than four characters are masked from the end: the last four
            // characters are kept and each earlier one becomes '*', so "1234567812345678" shows as
            // "************5678". Four or fewer characters are shown unchanged. If reading the
            // number throws, the trace is printed and tvNumber keeps whatever text the recycled
            // row had.
            if (filterListWallet.get(i).getNumber().length() > 4) {
                int length = filterListWallet.get(i).getNumber().length();
                String text = filterListWallet.get(i).getNumber();
                String newText = "";
                int counter = 1;
                for (int j = length - 1; j >= 0; j--) {
                    if (counter <= 4) {
                        newText = text.charAt(j) + newText;
                    } else {
                        newText = "*" + newText;
                    }
                    counter++;
                }
                viewHolder.tvNumber.setText(newText);
            } else {
                viewHolder.tvNumber.setText(filterListWallet.get(i).getNumber());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Color.parseColor expects a string such as "#RRGGBB" or "#AARRGGBB".
        viewHolder.imgCreditCard.setBackgroundColor(Color.parseColor(filterListWallet.get(i).getColor()));
        setCardTypeImage(filterListWallet.get(i).getType());

        return view;
    }

    private class ViewHolder {
        ImageView imgCreditCard, imgCardType;
        TextView tvName, tvIssuer, tvMonth, tvYear, tvNumber;
        RelativeLayout rlMain;
    }

    public void appendList(ArrayList<SecureWalletVC> secureWalletVCArrayList, String filterText) {
        // The copy is taken before applyFilter runs because applyFilter clears filterListWallet,
        // which is the same object as the argument; without it the full set would be emptied too.
        this.listWallet = new ArrayList<SecureWalletVC>(secureWalletVCArrayList);
        this.filterListWallet = secureWalletVCArrayList;
        applyFilter(filterText);
    }

    public void applyFilter(String charText) {
        Log.e(TAG, "applyFilter: " + charText);
        // The query and each name are lowercased with the default locale, so the match ignores
        // case: "gold" finds "Visa Gold". An empty query restores every card.
        charText = charText.toLowerCase(Locale.getDefault());
        filterListWallet.clear();
        if (charText.length() == 0) {
            filterListWallet.addAll(listWallet);
        } else {
            for (SecureWalletVC note : listWallet) {
                if (note.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    filterListWallet.add(note);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Matched after lowercasing, so "VISA" and "Visa" both pick the Visa drawable. The last four
     * types and any unlisted type leave imgCardType empty.
     */
    private void setCardTypeImage(String type) {
        type = type.toLowerCase(Locale.getDefault());
        viewHolder.imgCardType.setImageDrawable(null);
        switch (type) {
            case "visa":
                viewHolder.imgCardType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.wc_visa));
                break;
            case "mastercard":
                viewHolder.imgCardType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.wc_mastercard));
                break;
            case "american express":
                viewHolder.imgCardType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.wc_american_express));
                break;
            case "diners club":
                viewHolder.imgCardType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.wc_diners_club));
                break;
            case "discover":
                viewHolder.imgCardType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.wc_discover));
                break;
            case "jcb":
                viewHolder.imgCardType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.wc_jcb));
                break;
            case "maestro":
                break;
            case "dankort":
                break;
            case "unionpay":
                break;
            case "forbrugsforeningen":
                break;
        }
    }

}
