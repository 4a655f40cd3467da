/*
 * Backs an expandable list of wallet entries grouped by category. Each category gets one header
 * row, and each entry gets one card row. The caller's category list and its map from category id
 * to entries are kept as the full data set. Copies of both become the filtered set, which every
 * getter and view method reads. applyFilter rebuilds the filtered set from the full one by a
 * case-insensitive name match, then asks the list to redraw. appendList swaps in new full data and
 * reapplies a query. The id list passed in by the caller is cleared and refilled by each filter
 * pass, so the caller shares changing state with the adapter.
 */
package log.me.once.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import log.me.once.R;

import models.SecureWalletTypeVC;
import models.SecureWalletVC;

public class SecureWalletExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Full data: entries keyed by category type id. Only applyFilter reads it, and appendList
     * replaces it.
     */
    private HashMap<Integer, ArrayList<SecureWalletVC>> hashListSecureNote;
    /**
     * Type ids of categories with at least one match, in order of first match. This is the
     * caller's own list object, cleared on every applyFilter call.
     */
    private ArrayList<Integer> listAvailableCategory;
    /**
     * Filtered entries that every adapter getter and view method reads. It starts as a copy of all
     * entries.
     */
    private HashMap<Integer, ArrayList<SecureWalletVC>> filteredhashListSecureNote = new HashMap<>();
    private ArrayList<SecureWalletTypeVC> listCategory;
    /**
     * Filtered categories in display order. A group position indexes this list, and each element's
     * type id is the key into the filtered map.
     */
    private ArrayList<SecureWalletTypeVC> filteredlistCategory = new ArrayList<>();
    private ViewHolderParent viewHolderParent;
    /**
     * Holder of the child row bound most recently. setCardTypeImage reads this field, so it must
     * be set for the current row before that call.
     */
    private ViewHolderChild viewHolderChildd;
    /**
     * Maps a type id to a display name. It is used only to name the categories that applyFilter
     * rebuilds.
     */
    private HashMap<Integer, String> hashCategoryName;
    private static final String TAG = "SecureWalletAdapter";

    public SecureWalletExpandableAdapter(Context context,
                                         HashMap<Integer, ArrayList<SecureWalletVC>> listSecureNote,
                                         ArrayList<SecureWalletTypeVC> listCategory, ArrayList<Integer> listAvailableCategory,
                                         HashMap<Integer, String> hashCategoryName) {
        this.context = context;
        this.hashListSecureNote = listSecureNote;
        this.listCategory = listCategory;
        this.hashCategoryName = hashCategoryName;
        this.listAvailableCategory = listAvailableCategory;

        // Starts unfiltered, with the same categories and the same entry list objects as the full
        // data; putAll copies map entries, not the lists.
        filteredlistCategory.addAll(this.listCategory);
        filteredhashListSecureNote.putAll(hashListSecureNote);

    }

    public Object getChild(int groupPosition, int childPosititon) {
        try {
            // Finds the group's category, takes its type id, then picks the entry at this position
            // from the list under that id. A missing group, list or position is caught and yields
            // null.
            return filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).get(childPosititon);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }

    public long getChildId(int groupPosition, int childPosition) {
        int id = 0;
        try {
            // Returns the entry's own id widened to long, or 0 when any lookup fails.
            id = filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getId();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return id;
    }

    public int getChildrenCount(int groupPosition) {
        int size = 0;
        try {
            // A category whose id has no list in the filtered map throws inside the try, so it
            // counts as zero children.
            size = filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).size();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return size;
    }

    public Object getGroup(int groupPosition) {
        try {
            return filteredlistCategory.get(groupPosition);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }

    public int getGroupCount() {
        int count = 0;
        try {
            count = filteredlistCategory.size();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return count;
    }

    public long getGroupId(int groupPosition) {
        int id = 0;
        try {
            // The group id is the category type id. hasStableIds returns false, so the list does
            // not rely on these ids across data changes.
            id = filteredlistCategory.get(groupPosition).getTypeId();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return id;
    }

    public boolean hasStableIds() {
        return false;
    }

    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup viewGroup) {
        // Reuses a recycled header through its tag holder, so findViewById runs only when a row is
        // first inflated.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.row_secure_wallet_parent, null);
            viewHolderParent = new ViewHolderParent();
            viewHolderParent.tvCategory = (TextView) convertView.findViewById(R.id.tv_secure_note_category);
            convertView.setTag(viewHolderParent);
        } else {
            viewHolderParent = (ViewHolderParent) convertView.getTag();
        }
        viewHolderParent.tvCategory.setText(filteredlistCategory.get(groupPosition).getTypeName());
        return convertView;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {

        if (convertView == null) {
            // Inflates against the parent with attachToRoot false, so the list's layout params
            // apply while the list still attaches the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.row_secure_wallet, viewGroup, false);
            viewHolderChildd = new ViewHolderChild();
            viewHolderChildd.imgCreditCard = (ImageView) convertView.findViewById(R.id.img_wallter_credit_card);
            viewHolderChildd.imgCardType = (ImageView) convertView.findViewById(R.id.img_wallet_card_type);
            viewHolderChildd.tvName = (TextView) convertView.findViewById(R.id.tv_wallet_name);
            viewHolderChildd.tvIssuer = (TextView) convertView.findViewById(R.id.tv_wallet_issuer);
            viewHolderChildd.tvMonth = (TextView) convertView.findViewById(R.id.tv_wallet_month);
            viewHolderChildd.tvYear = (TextView) convertView.findViewById(R.id.tv_wallet_year);
            viewHolderChildd.tvNumber = (TextView) convertView.findViewById(R.id.tv_wallet_number);
            viewHolderChildd.tvNameHeader = (TextView) convertView.findViewById(R.id.tvNameHeader);
            convertView.setTag(viewHolderChildd);
        } else {
            viewHolderChildd = (ViewHolderChild) convertView.getTag();
        }

        // The three try blocks are independent, so a failure while binding text still lets the
        // number, color and logo be bound.
        try {
            viewHolderChildd.tvName.setText(filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getName());
            // The header shows the name with its words capitalised by setFirstCapital, so
            // one-letter words vanish there while tvName keeps the full name.
            viewHolderChildd.tvNameHeader.setText(setFirstCapital(filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getName()));
            viewHolderChildd.tvIssuer.setText(setFirstCapital(filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getIssuer()));
            viewHolderChildd.tvMonth.setText(filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getMonth());
            viewHolderChildd.tvYear.setText(filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getYear());
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        try {
            // Numbers longer than four characters are masked to their last four. For "1234567890",
            // len is 10 and k runs from 9 down to 0. While visibleNum is 1 to 4, the characters
            // '0', '9', '8' and '7' are prepended. The other six positions become "*", giving
            // "******7890". Numbers of four or fewer characters are shown as stored.
            if (filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getNumber().length() > 4) {
                String generatedNo = "";
                int len = filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getNumber().length();
                String number = filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getNumber();
                int visibleNum = 1;
                for (int k = len - 1; k >= 0; k--) {
                    if (visibleNum <= 4) {
                        generatedNo = number.charAt(k) + generatedNo;
                    } else {
                        generatedNo = "*" + generatedNo;
                    }
                    visibleNum++;
                }
                viewHolderChildd.tvNumber.setText(generatedNo);
            } else {
                viewHolderChildd.tvNumber.setText(filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getNumber());
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        try {
            // Color.parseColor throws IllegalArgumentException for an unrecognised color string.
            // The exception is caught here, and setCardTypeImage is then skipped for that row.
            if (filteredlistCategory != null && filteredlistCategory.size() > 0) {
                viewHolderChildd.imgCreditCard.setBackgroundColor(Color.parseColor(filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getColor()));
                // setCardTypeImage writes to viewHolderChildd, which was set above to this row's
                // holder.
                setCardTypeImage(filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getType());
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return convertView;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Matches a case-insensitive substring of each entry name, lowered with the default locale. An
     * empty query restores all categories and entries.
     */
    public void applyFilter(String charText) {
        Log.e(TAG, "applyFilter: " + charText);
        charText = charText.toLowerCase(Locale.getDefault());
        filteredhashListSecureNote.clear();
        filteredlistCategory.clear();
        // The caller's id list is cleared in both branches; after an empty query it stays empty.
        listAvailableCategory.clear();
        if (charText.length() == 0) {
            filteredlistCategory.addAll(listCategory);
            filteredhashListSecureNote.putAll(hashListSecureNote);
        } else {

            // The loop runs over every category of listCategory. One whose type id has no list in
            // the map is skipped.
            int len = listCategory.size();
            for (int i = 0; i < len; i++) {
                int catId = listCategory.get(i).getTypeId();
                ArrayList<SecureWalletVC> SecureWalletVCs = hashListSecureNote.get(listCategory.get(i).getTypeId());
                if (SecureWalletVCs == null)
                    continue;
                for (int j = 0; j < SecureWalletVCs.size(); j++) {

                    SecureWalletVC wp = SecureWalletVCs.get(j);
                    if (wp.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                        // The first match in a category records its id in listAvailableCategory
                        // and starts a new list. Later matches append to that same list, so the
                        // put stores the same object again.
                        if (filteredhashListSecureNote.containsKey(catId)) {
                            ArrayList<SecureWalletVC> catList = filteredhashListSecureNote.get(catId);
                            catList.add(wp);
                            filteredhashListSecureNote.put(catId, catList);
                        } else {
                            ArrayList<SecureWalletVC> catList = new ArrayList<>();
                            listAvailableCategory.add(catId);
                            catList.add(wp);
                            filteredhashListSecureNote.put(catId, catList);
                        }
                    }
                }
            }
            // Each map key was added to listAvailableCategory exactly once, when its list was
            // created, so the sizes match and index i gives the i-th category. Groups therefore
            // follow listCategory order. For example, with categories 1, 2 and 3, matches in 3
            // then 1 in data order still yield groups 1, 3, because the outer loop visits 1 first.
            int hashLen = filteredhashListSecureNote.size();
            for (int i = 0; i < hashLen; i++) {
                SecureWalletTypeVC SecureWalletTypeVC = new SecureWalletTypeVC();
                SecureWalletTypeVC.setTypeId(listAvailableCategory.get(i));
                // The name comes from hashCategoryName; an id missing there gives a null name.
                SecureWalletTypeVC.setTypeName(hashCategoryName.get(SecureWalletTypeVC.getTypeId()));
                // The rebuilt category carries only its matching entries, not its full list.
                SecureWalletTypeVC.setTypeItemList(filteredhashListSecureNote.get(listAvailableCategory.get(i)));
                filteredlistCategory.add(SecureWalletTypeVC);
            }
        }
        // Notifies only after both filtered structures are rebuilt, so the list never reads a
        // half-built state.
        notifyDataSetChanged();
    }

    public void appendList(HashMap<Integer, ArrayList<SecureWalletVC>> hash,
                           ArrayList<SecureWalletTypeVC> SecureWalletVCArrayList,
                           ArrayList<Integer> listCat, String query) {
        // Replaces the references without copying. applyFilter then rebuilds the filtered data,
        // and an empty query shows everything.
        this.hashListSecureNote = hash;
        this.listCategory = SecureWalletVCArrayList;
        this.listAvailableCategory = listCat;
        applyFilter(query);
    }

    private class ViewHolderParent {

        TextView tvCategory;

    }

    private class ViewHolderChild {

        TextView tvName;
        TextView tvIssuer;
        TextView tvMonth;
        TextView tvYear;
        TextView tvNumber;
        TextView tvNameHeader;
        ImageView imgCreditCard;
        ImageView imgCardType;
        RelativeLayout rlMain;
    }

    /**
     * Maps a card type to a logo, case-insensitively. Listed brands without a drawable, and
     * unknown types, clear the image so a recycled row does not keep an earlier logo. A null type
     * throws NullPointerException, which getChildView catches.
     */
    private void setCardTypeImage(String cardType) {
        switch (cardType.toLowerCase(Locale.getDefault())) {
            case "visa":
                viewHolderChildd.imgCardType.setImageDrawable(context.getResources().getDrawable(R.drawable.wc_visa));
                break;
            case "mastercard":
                viewHolderChildd.imgCardType.setImageDrawable(context.getResources().getDrawable(R.drawable.wc_mastercard));
                break;
            case "american express":
                viewHolderChildd.imgCardType.setImageDrawable(context.getResources().getDrawable(R.drawable.wc_american_express));
                break;
            case "diners club":
                viewHolderChildd.imgCardType.setImageDrawable(context.getResources().getDrawable(R.drawable.wc_diners_club));
                break;
            case "discover":
                viewHolderChildd.imgCardType.setImageDrawable(context.getResources().getDrawable(R.drawable.wc_discover));
                break;
            case "jcb":
                viewHolderChildd.imgCardType.setImageDrawable(context.getResources().getDrawable(R.drawable.wc_jcb));
                break;
            case "unionpay":
                viewHolderChildd.imgCardType.setImageDrawable(null);
                break;
            case "maestro":
                viewHolderChildd.imgCardType.setImageDrawable(null);
                break;
            case "forbrugsforeningen":
                viewHolderChildd.imgCardType.setImageDrawable(null);
                break;
            case "dankort":
                viewHolderChildd.imgCardType.setImageDrawable(null);
                break;
            default :
                viewHolderChildd.imgCardType.setImageDrawable(null);
                break;
        }
    }

    /**
     * Upper-cases the first letter of each space-separated word and adds a trailing space. Words
     * shorter than two characters are dropped, so "ab c de" becomes "Ab De ". An empty or null
     * string is returned as is.
     */
    private String setFirstCapital(String mPhrase) {
        String[] strArray;
        StringBuilder builder = new StringBuilder();

        if (mPhrase != null && mPhrase.length() > 0) {
            strArray = mPhrase.split(" ");
            if (strArray != null) {
                for (String s : strArray) {
                    if (s != null) {
                        if (!s.isEmpty()) {
                            if (s.length() >= 2) {
                                s = s.substring(0, 1).toUpperCase() + s.substring(1);
                                builder.append(s + " ");
                            }
                        }
                    }
                }
            }
        } else {
            return mPhrase;
        }
        return builder.toString();
    }
}
