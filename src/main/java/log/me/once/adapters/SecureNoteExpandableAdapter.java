/*
 * Shows secure notes grouped under category headers in a swipeable expandable list, with a search
 * on note titles. The adapter keeps two pairs of collections: the full category list with its
 * category-id-to-notes map, and filtered copies of both. Every getter and view builder reads only
 * the filtered copies. applyFilter rebuilds the filtered pair from the full pair and also rewrites
 * the caller-supplied listAvailableCategory. appendList swaps in new full data and then reruns
 * applyFilter. Group rows show a category name, and child rows show a note's title, body and
 * color.
 */
package log.me.once.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import customview.swipeDelete.BaseSwipeMenuExpandableListAdapter;
import customview.swipeDelete.ContentViewWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import log.me.once.R;

import models.SecureNoteVC;
import models.SecureNotesCategoryVC;

public class SecureNoteExpandableAdapter extends BaseSwipeMenuExpandableListAdapter {
    private static final String TAG = "SecureWalletAdapter";
    private Context context;
    /**
     * Full data keyed by category id; the filtered map below is rebuilt from it on every
     * applyFilter call.
     */
    private HashMap<Integer,ArrayList<SecureNoteVC>> hashListSecureNote;
    private ArrayList<SecureNotesCategoryVC> listCategory;
    private HashMap<Integer, String> hashCategoryName;
    private HashMap<Integer,ArrayList<SecureNoteVC>> filteredhashListSecureNote = new HashMap<>();
    private ArrayList<SecureNotesCategoryVC> filteredlistCategory = new ArrayList<>();
    /**
     * This list is owned by the caller. applyFilter clears it and refills it with the ids of
     * categories that have a matching note, in first-match order, and the header rebuild depends
     * on that order.
     */
    private ArrayList<Integer> listAvailableCategory;
    /**
     * The holders sit in fields but are reassigned at the start of each view call, so each one
     * only refers to the row being bound.
     */
    private ViewHolderParent viewHolderParent;
    private ViewHolderChild viewHolderChild;


    public SecureNoteExpandableAdapter(Context context, HashMap<Integer,ArrayList<SecureNoteVC>> listSecureNote,ArrayList<SecureNotesCategoryVC> listCategory,ArrayList<Integer> listAvailableCategory, HashMap<Integer, String> hashCategoryName) {
        this.context = context;
        this.hashListSecureNote = listSecureNote;
        this.listCategory = listCategory;
        this.hashCategoryName = hashCategoryName;
        this.listAvailableCategory = listAvailableCategory;
        filteredlistCategory.addAll(listCategory);
        // putAll copies the entries, so until the first non-empty filter the filtered map points
        // at the same note lists as the full map.
        filteredhashListSecureNote.putAll(listSecureNote);
    }


    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // A missing category id or an out-of-range position throws, and the exception is caught
        // here, so callers get null instead.
        try {
            return filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getCategoryId())
                    .get(childPosititon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Returns the note's own id, or 0 when the lookup fails.
        try {
            return filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getCategoryId())
                    .get(childPosition).getNoteId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public ContentViewWrapper getChildViewAndReUsable(int groupPosition, int childPosition,
                                                      boolean isLastChild, View convertView, ViewGroup parent) {
        // Stays true when a recycled view is rebound and turns false when a new row is inflated;
        // the flag is handed to the base class with the view.
        boolean reUseable = true;
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(
                    R.layout.row_secure_note_item_new, null);
            viewHolderChild = new ViewHolderChild();
            viewHolderChild.tvTitle = (TextView) convertView.findViewById(R.id.tv_secure_note_title);
            viewHolderChild.tvBody = (TextView) convertView.findViewById(R.id.tv_secure_note_body);
            viewHolderChild.llChildSecureNote = (LinearLayout) convertView.findViewById(R.id.ll_secure_note_child_item);
            viewHolderChild.imgIcon = (ImageView) convertView.findViewById(R.id.img_secure_note);
            convertView.setTag(viewHolderChild);
            reUseable = false;
        } else {
            viewHolderChild = (ViewHolderChild) convertView.getTag();
        }

        // Unlike the getters, these lookups are unguarded, so the group and child positions must
        // exist in the filtered data.
        viewHolderChild.tvTitle.setText(filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getCategoryId())
                .get(childPosition).getTitle());
        viewHolderChild.tvBody.setText(filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getCategoryId())
                .get(childPosition).getBody());

        try {
            // Color.parseColor throws on an unparsable string; the catch absorbs it and leaves the
            // backgrounds as they were before this call.
            viewHolderChild.llChildSecureNote.setBackgroundColor(Color.parseColor(filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getCategoryId())
                    .get(childPosition).getColor()));
            viewHolderChild.llChildSecureNote.getBackground().setAlpha(255);

            viewHolderChild.tvBody.setBackgroundColor(context.getResources().getColor(R.color.white));
            // An alpha of 145 out of 255 makes the body a translucent white laid over the note
            // color, while the row behind it stays fully opaque.
            viewHolderChild.tvBody.getBackground().setAlpha(145);


        } catch (Exception e){
            e.printStackTrace();
        }

        return new ContentViewWrapper(convertView, reUseable);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        try {
            // A category with no note list yields a null map value; the resulting exception is
            // caught and 0 is returned.
            return filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getCategoryId())
                    .size();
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
        try {
            return filteredlistCategory.get(groupPosition).getCategoryId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public ContentViewWrapper getGroupViewAndReUsable(int groupPosition,
                                                      boolean isExpanded, View convertView, ViewGroup parent) {
        boolean reUseable = true;
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.row_header, null);
            viewHolderParent = new ViewHolderParent();
            viewHolderParent.tvCategory = (TextView) convertView.findViewById(R.id.tv_secure_note_category);
            convertView.setTag(viewHolderParent);
            reUseable = false;
        } else {
            viewHolderParent = (ViewHolderParent) convertView.getTag();
        }

        viewHolderParent.tvCategory.setText(filteredlistCategory.get(groupPosition).getCategoryName());
        return new ContentViewWrapper(convertView, reUseable);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean isChildSwipable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean isGroupSwipable(int groupPosition) {
        // Only note rows open a swipe menu; category headers never do.
        return false;
    }

    /**
     * Matches the query as a substring of each note title, with both lower-cased under the default
     * locale. An empty query restores the full list and map. Example: category 1 holds "Bank" and
     * "Mail", category 2 holds "Banana", and the query "BAN" becomes "ban". The result is the map
     * {1:[Bank], 2:[Banana]}, listAvailableCategory [1, 2], and two rebuilt headers.
     */
    public void applyFilter(String charText) {
        Log.e(TAG, "applyFilter: " + charText);
        charText = charText.toLowerCase(Locale.getDefault());

        filteredhashListSecureNote.clear();
        filteredlistCategory.clear();
        // Cleared in both branches, so after an empty query the list stays empty.
        listAvailableCategory.clear();
        if (charText.length() == 0) {
            filteredlistCategory.addAll(listCategory);
            filteredhashListSecureNote.putAll(hashListSecureNote);
        } else {
            ArrayList<SecureNoteVC> catList;
            int catId;
            // Every category of listCategory is walked. One that has no list in the map is
            // skipped.
            int len = listCategory.size();
            for (int i = 0; i <len; i++) {
                catId = listCategory.get(i).getCategoryId();
                ArrayList<SecureNoteVC> secureNoteVCs = hashListSecureNote.get(listCategory.get(i).getCategoryId());
                if (secureNoteVCs == null)
                    continue;

                for (int j = 0; j < secureNoteVCs.size(); j++) {
                    SecureNoteVC wp = secureNoteVCs.get(j);

                    if (wp.getTitle()
                            .toLowerCase(Locale.getDefault())
                            .contains(charText)) {
                        // A category's first match creates its list and records its id in
                        // listAvailableCategory. The two therefore grow together and keep the
                        // order of listCategory.
                        if (filteredhashListSecureNote.containsKey(catId)){
                            catList = filteredhashListSecureNote.get(catId);
                            catList.add(wp);
                            filteredhashListSecureNote.put(catId, catList);
                        } else {
                            catList = new ArrayList<>();
                            listAvailableCategory.add(catId);
                            catList.add(wp);
                            filteredhashListSecureNote.put(catId, catList);
                        }
                    }
                }
            }

            // Rebuild the visible categories from those that still have matching notes
            int hashLen = filteredhashListSecureNote.size();
            // hashLen equals the size of listAvailableCategory because each key was added together
            // with its id, so index i is the i-th matching category. Header names come from
            // hashCategoryName, not from the original category objects.
            for (int i = 0; i < hashLen; i++){
                SecureNotesCategoryVC secureNotesCategoryVC = new SecureNotesCategoryVC();
                secureNotesCategoryVC.setCategoryId(listAvailableCategory.get(i));
                secureNotesCategoryVC.setCategoryName(hashCategoryName.get(secureNotesCategoryVC.getCategoryId()));
                secureNotesCategoryVC.setCategoryItemList(filteredhashListSecureNote.get(listAvailableCategory.get(i)));
                filteredlistCategory.add(secureNotesCategoryVC);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the full data and the available-id list, then reapplies the query so the current
     * search stays in effect. hashCategoryName is kept from the constructor and still supplies the
     * header names.
     */
    public void appendList(HashMap<Integer,ArrayList<SecureNoteVC>> hash, ArrayList<SecureNotesCategoryVC> secureNoteVCArrayList, ArrayList<Integer> listCat, String query){
        this.hashListSecureNote = hash;
        this.listCategory = secureNoteVCArrayList;
        this.listAvailableCategory = listCat;
        applyFilter(query);
    }


    private class ViewHolderParent {
        TextView tvCategory;
    }

    private class ViewHolderChild {
        LinearLayout llChildSecureNote;
        TextView tvTitle;
        TextView tvBody;
        ImageView imgIcon;
    }
}
