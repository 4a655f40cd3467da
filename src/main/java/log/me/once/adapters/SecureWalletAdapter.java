/*
 * Lists wallet cards with name, issuer, expiry, a masked number, a color swatch and a card-type
 * badge, filtered by name. filterListWallet is what the list shows and is the very list object the
 * caller passed in. listWallet is a private copy that applyFilter reads back from. appendList and
 * applyFilter both rebuild the shown list and then notify the view.
 */
package log.me.once.adapters;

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

import java.util.ArrayList;
import java.util.Locale;

import log.me.once.R;

import models.SecureWalletVC;

public class SecureWalletAdapter extends BaseAdapter {
    private static final String TAG = "SecureWalletAdapter";
    private Context mContext;
    private ViewHolder viewHolder;
    /**
     * This is the same object as the list handed to the constructor or appendList, so when
     * applyFilter clears and refills it, the caller's list changes too.
     */
    private ArrayList<SecureWalletVC> filterListWallet;
    /**
     * The full set the filter reads from; it is a copy, so clearing filterListWallet does not
     * empty it.
     */
    private ArrayList<SecureWalletVC> listWallet = new ArrayList<>();

    public SecureWalletAdapter(Context context, ArrayList<SecureWalletVC> listWallet) {
        this.mContext = context;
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
        if (view == null) {
            // Inflates against the parent with attachToRoot false so the row gets the list's
            // layout params; a recycled view gets its holder back from the tag.
            view = LayoutInflater.from(mContext).inflate(R.layout.row_secure_wallet, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.imgCreditCard = (ImageView) view.findViewById(R.id.img_wallter_credit_card);
            viewHolder.imgCardType = (ImageView) view.findViewById(R.id.img_wallet_card_type);
            viewHolder.tvName = (TextView) view.findViewById(R.id.tv_wallet_name);
            viewHolder.tvIssuer = (TextView) view.findViewById(R.id.tv_wallet_issuer);
            viewHolder.tvMonth = (TextView) view.findViewById(R.id.tv_wallet_month);
            viewHolder.tvYear = (TextView) view.findViewById(R.id.tv_wallet_year);
            viewHolder.tvNumber = (TextView) view.findViewById(R.id.tv_wallet_number);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.tvName.setText(filterListWallet.get(i).getName());
        viewHolder.tvIssuer.setText(filterListWallet.get(i).getIssuer());
        viewHolder.tvMonth.setText(filterListWallet.get(i).getMonth());
        viewHolder.tvYear.setText(filterListWallet.get(i).getYear());

        try {
            // Mask all but the last four digits of the card number
            if (filterListWallet.get(i).getNumber().length() > 4){
                int len = filterListWallet.get(i).getNumber().length();
                String number = filterListWallet.get(i).getNumber();
                String formattedNumber = "";
                int visibleNum = 1;
                // Walks from the last character back, keeping the first four it meets and
                // prefixing a star for every other one, so the length is preserved: "1234567890"
                // becomes "******7890".
                for (int k = len - 1; k >= 0; k--){

                    if (visibleNum <= 4){
                        formattedNumber = number.charAt(k) + formattedNumber;
                    } else {
                        formattedNumber = "*" + formattedNumber;
                    }

                    visibleNum ++;

                }

                viewHolder.tvNumber.setText(formattedNumber);
            } else {
                // Numbers of four characters or fewer are shown unmasked.
                viewHolder.tvNumber.setText(filterListWallet.get(i).getNumber());
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        viewHolder.imgCreditCard.setBackgroundColor(Color.parseColor(filterListWallet.get(i).getColor()));

        // Has to run after viewHolder is set above, since setCardTypeImage writes through that
        // field.
        setCardTypeImage(filterListWallet.get(i).getType());

        return view;
    }

    private class ViewHolder {
        RelativeLayout rlMain;
        ImageView imgCreditCard;
        ImageView imgCardType;
        TextView tvName;
        TextView tvIssuer;
        TextView tvMonth;
        TextView tvYear;
        TextView tvNumber;
    }

    public void appendList(ArrayList<SecureWalletVC> listWallet, String query){
        // The passed list becomes the visible list and is cleared, then refilled from a copy of it.
        this.listWallet = new ArrayList<>(listWallet);
        this.filterListWallet = listWallet;
        applyFilter(query);
    }

    /**
     * Keeps wallets whose name contains the query, with both lower-cased under the default locale;
     * an empty query shows all of listWallet. Example: the query "Vi" becomes "vi" and matches the
     * names "Visa Gold" and "david".
     */
    public void applyFilter(String charText) {
        Log.e(TAG, "applyFilter: " + charText);
        charText = charText.toLowerCase(Locale.getDefault());
        filterListWallet.clear();
        if (charText.length() == 0) {
            filterListWallet.addAll(listWallet);
        } else {
            for (SecureWalletVC wp : listWallet) {
                if (wp.getName().toLowerCase(Locale.getDefault())
                        .contains(charText)) {
                    filterListWallet.add(wp);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Lower-cased type names pick the badge. Types with no drawable here, and unknown types, leave
     * imgCardType empty.
     */
    private void setCardTypeImage(String cardType){
        // Cleared first because a recycled row still shows the badge of the card it held before.
        viewHolder.imgCardType.setImageDrawable(null);
        switch (cardType.toLowerCase(Locale.getDefault())){
            case "visa":
                viewHolder.imgCardType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.wc_visa));
                break;
            case "mastercard":
                viewHolder.imgCardType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.wc_mastercard));
                break;
            case "unionpay":
                break;
            case "american express":
                viewHolder.imgCardType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.wc_american_express));
                break;
            case "dankort":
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
            case "forbrugsforeningen":
                break;
        }
    }
}
