/*
 * Feeds an expandable list where each group is a card category and each child a wallet card, and
 * filters the cards by name. The full data is listCategory, the ordered categories, plus
 * hashListSecureNote, which maps a type id to that category's cards; every getter and view method
 * reads only the filtered pair, filteredlistCategory and filteredhashListSecureNote. A group
 * position picks a category, its type id picks the card list in the filtered map, and the child
 * position picks the card. applyFilter rebuilds the filtered pair from the full data, and
 * appendList swaps in new full data and reapplies the current query.
 */
package com.log.me.once.adapters;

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

import com.log.me.once.R;
import com.log.me.once.models.SecureWalletTypeVC;
import com.log.me.once.models.SecureWalletVC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SecureWalletExpandableAdapter extends BaseExpandableListAdapter {

    private static final String TAG = "SecureWalletExpandableAdapter";

    /**
     * Full category list in display order; applyFilter walks it so filtered groups keep this
     * order.
     */
    private ArrayList<SecureWalletTypeVC> listCategory;

    /**
     * Full cards keyed by category type id; only read here, and replaced in appendList.
     */
    private HashMap<Integer, ArrayList<SecureWalletVC>> hashListSecureNote;
    private ArrayList<SecureWalletTypeVC> filteredlistCategory = new ArrayList<SecureWalletTypeVC>();
    /**
     * The constructor and an empty query copy the full map's entries, so each category's card list
     * object is shared with hashListSecureNote; a non-empty query builds new lists instead.
     */
    private HashMap<Integer, ArrayList<SecureWalletVC>> filteredhashListSecureNote = new HashMap<Integer, ArrayList<SecureWalletVC>>();
    /**
     * Maps a type id to the category title used when applyFilter builds new groups; an id missing
     * here gives a null title.
     */
    private HashMap<Integer, String> hashCategoryName;
    private Context context;
    private ViewHolderParent viewHolderParent;
    private ViewHolderChild viewHolderChildd;
    /**
     * The caller's list, kept by reference. applyFilter clears it and, for a non-empty query,
     * fills it with each type id that still has a match, once, in listCategory order.
     */
    private ArrayList<Integer> listAvailableCategory;

    public SecureWalletExpandableAdapter(Context context,
                                         HashMap<Integer, ArrayList<SecureWalletVC>> listSecureNote,
                                         ArrayList<SecureWalletTypeVC> listCategory,
                                         ArrayList<Integer> listAvailableCategory,
                                         HashMap<Integer, String> hashCategoryName) {
        this.context = context;
        hashListSecureNote = listSecureNote;
        this.listCategory = listCategory;
        this.hashCategoryName = hashCategoryName;
        this.listAvailableCategory = listAvailableCategory;
        filteredlistCategory.addAll(listCategory);
        filteredhashListSecureNote.putAll(listSecureNote);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // A bad position or a type id with no list makes the lookup chain throw; the trace is
        // printed and null is returned.
        try {
            return filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).get(childPosititon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        long id = 0;

        try {
            id = filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // When the filtered map has no list for the group's type id, get returns null and size
        // throws; the catch turns that into zero children.
        try {
            return filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        try {
            return filteredlistCategory.get(groupPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        try {
            return filteredlistCategory.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        long typeId = 0;
        try {
            // The group id is the category's type id, not its position; 0 is returned if the
            // lookup fails.
            typeId = filteredlistCategory.get(groupPosition).getTypeId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return typeId;
    }

    @Override
    public View getGroupView(int groupPosition, boolean b, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null root, so the row's top-level layout attributes have no parent
            // to apply to, unlike child rows, which pass viewGroup with attachToRoot false.
            view = layoutInflater.inflate(R.layout.row_secure_wallet_parent, null);
            viewHolderParent = new ViewHolderParent();
            viewHolderParent.tvCategory = view.findViewById(R.id.tv_secure_note_category);
            view.setTag(viewHolderParent);
        } else {
            viewHolderParent = (ViewHolderParent) view.getTag();
        }

        viewHolderParent.tvCategory.setText(filteredlistCategory.get(groupPosition).getTypeName());

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean b, View view, ViewGroup viewGroup) {
        // Same recycling as the group rows: inflate and cache child views in a holder on first
        // use, otherwise reuse the holder from the tag.
        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.row_secure_wallet, viewGroup, false);
            viewHolderChildd = new ViewHolderChild();
            viewHolderChildd.imgCreditCard = view.findViewById(R.id.img_wallter_credit_card);
            viewHolderChildd.imgCardType = view.findViewById(R.id.img_wallet_card_type);
            viewHolderChildd.tvName = view.findViewById(R.id.tv_wallet_name);
            viewHolderChildd.tvIssuer = view.findViewById(R.id.tv_wallet_issuer);
            viewHolderChildd.tvMonth = view.findViewById(R.id.tv_wallet_month);
            viewHolderChildd.tvYear = view.findViewById(R.id.tv_wallet_year);
            viewHolderChildd.tvNumber = view.findViewById(R.id.tv_wallet_number);
            viewHolderChildd.tvNameHeader = view.findViewById(R.id.tvNameHeader);
            view.setTag(viewHolderChildd);
        } else {
            viewHolderChildd = (ViewHolderChild) view.getTag();
        }

        // The name goes into tvName as stored and into tvNameHeader title-cased; the issuer is
        // title-cased too. An exception skips the rest of this block, so later fields keep the
        // recycled row's text.
        try {
            viewHolderChildd.tvName.setText(filteredhashListSecureNote.get(
                    filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getName());

            viewHolderChildd.tvNameHeader.setText(setFirstCapital(filteredhashListSecureNote.get(
                    filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getName()));

            viewHolderChildd.tvIssuer.setText(setFirstCapital(filteredhashListSecureNote.get(
                    filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getIssuer()));

            viewHolderChildd.tvMonth.setText(filteredhashListSecureNote.get(
                    filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getMonth());

            viewHolderChildd.tvYear.setText(filteredhashListSecureNote.get(
                    filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getYear());

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Same masking as the flat adapter: only the last four characters stay visible, e.g.
            // "4111111111111111" shows as "************1111", and numbers of four or fewer
            // characters are shown as they are.
            if (filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getNumber().length() > 4) {
                int length = filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getNumber().length();
                String text = filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getNumber();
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
                viewHolderChildd.tvNumber.setText(newText);
            } else {
                viewHolderChildd.tvNumber.setText(filteredhashListSecureNote.get(
                        filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getNumber());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Color and card logo are set only when at least one filtered group exists. If
            // parseColor or the lookup throws, setCardTypeImage is skipped and the row keeps its
            // recycled color and logo.
            if (filteredlistCategory != null && filteredlistCategory.size() > 0) {
                viewHolderChildd.imgCreditCard.setBackgroundColor(Color.parseColor(filteredhashListSecureNote.get(
                        filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getColor()));
                setCardTypeImage(filteredhashListSecureNote.get(
                        filteredlistCategory.get(groupPosition).getTypeId()).get(childPosition).getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    private class ViewHolderParent {
        TextView tvCategory;
    }

    private class ViewHolderChild {
        ImageView imgCreditCard, imgCardType;
        TextView tvName, tvIssuer, tvMonth, tvYear, tvNumber, tvNameHeader;
        RelativeLayout rlMain;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosititon) {
        return true;
    }

    public void applyFilter(String charText) {
        Log.e(TAG, "applyFilter: " + charText);
        charText = charText.toLowerCase(Locale.getDefault());
        // Each call starts from empty filtered data and an empty listAvailableCategory; an empty
        // query then restores all categories and the full map's entries, leaving
        // listAvailableCategory empty.
        filteredhashListSecureNote.clear();
        filteredlistCategory.clear();
        listAvailableCategory.clear();
        if (charText.length() == 0) {
            filteredlistCategory.addAll(listCategory);
            filteredhashListSecureNote.putAll(hashListSecureNote);
        } else {
            // Walks every category of listCategory. One whose type id has no entries in
            // hashListSecureNote is skipped.
            for (int i = 0; i < listCategory.size(); i++) {
                int typeId = listCategory.get(i).getTypeId();
                ArrayList<SecureWalletVC> listSecureWallet = hashListSecureNote.get(listCategory.get(i).getTypeId());
                if (listSecureWallet == null)
                    continue;
                for (int j = 0; j < listSecureWallet.size(); j++) {
                    SecureWalletVC note = listSecureWallet.get(j);
                    if (note.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                        // The first match for a type id creates its list and records the id in
                        // listAvailableCategory, so each id is recorded once, in listCategory
                        // order; later matches append to that list.
                        if (filteredhashListSecureNote.containsKey(typeId)) {
                            ArrayList<SecureWalletVC> listS = filteredhashListSecureNote.get(typeId);
                            listS.add(note);
                            filteredhashListSecureNote.put(typeId, listS);
                        } else {
                            ArrayList<SecureWalletVC> listS = new ArrayList<>();
                            listAvailableCategory.add(typeId);
                            listS.add(note);
                            filteredhashListSecureNote.put(typeId, listS);
                        }
                    }
                }
            }
            // Each key in the filtered map was added together with one entry in
            // listAvailableCategory, so both have the same size and index i walks the ids in
            // order. Example: categories 1 and 2 holding [Visa Gold, Amex] and [Bank Visa], query
            // "visa": the map becomes {1: [Visa Gold], 2: [Bank Visa]}, the ids are [1, 2], and
            // two groups are built with titles from hashCategoryName. Query "amex" gives one
            // group, for id 1.
            for (int i = 0; i < filteredhashListSecureNote.size(); i++) {
                SecureWalletTypeVC secureNoteTypeVC = new SecureWalletTypeVC();
                secureNoteTypeVC.setTypeId(listAvailableCategory.get(i));
                secureNoteTypeVC.setTypeName(hashCategoryName.get(secureNoteTypeVC.getTypeId()));
                secureNoteTypeVC.setTypeItemList(filteredhashListSecureNote.get(listAvailableCategory.get(i)));
                filteredlistCategory.add(secureNoteTypeVC);
            }
        }
        notifyDataSetChanged();
    }

    public void appendList(HashMap<Integer, ArrayList<SecureWalletVC>> hashList,
                           ArrayList<SecureWalletTypeVC> SecureWalletVCArrayList, ArrayList<Integer> listCat, String filterText) {
        // The new data is stored by reference, not copied; the filtered pair is then rebuilt from
        // it with the given query.
        this.hashListSecureNote = hashList;
        this.listCategory = SecureWalletVCArrayList;
        this.listAvailableCategory = listCat;
        applyFilter(filterText);
    }

    /**
     * Each case without a drawable, and the default, sets the image to null, so whatever type is
     * passed, the recycled row's previous logo is replaced. It draws into viewHolderChildd, so it
     * must run after getChildView has set that field.
     */
    private void setCardTypeImage(String type) {
        type = type.toLowerCase(Locale.getDefault());
        switch (type) {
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
            case "maestro":
                viewHolderChildd.imgCardType.setImageDrawable(null);
                break;
            case "dankort":
                viewHolderChildd.imgCardType.setImageDrawable(null);
                break;
            case "unionpay":
                viewHolderChildd.imgCardType.setImageDrawable(null);
                break;
            case "forbrugsforeningen":
                viewHolderChildd.imgCardType.setImageDrawable(null);
                break;
            default:
                viewHolderChildd.imgCardType.setImageDrawable(null);
        }
    }

    /**
     * Splits on single spaces, upper-cases the first letter of each word of two or more characters
     * with the default locale, and appends each word followed by a space. One-character words and
     * the empty tokens left by repeated spaces are dropped: "my  x visa card" becomes "My Visa
     * Card ". An empty string is returned as is.
     */
    private String setFirstCapital(String str) {
        if (str.length() > 0) {
            String[] strArray = str.split(" ");
            StringBuilder sb = new StringBuilder();
            if (strArray != null) {
                for (String s : strArray) {
                    if (s != null && !s.isEmpty() && s.length() >= 2) {
                        sb.append(s.substring(0, 1).toUpperCase() + s.substring(1) + " ");
                    }
                }
            }
            return sb.toString();
        }
        return str;
    }


}
