/*
 * Shows secure notes in an expandable list grouped by category, with a swipe menu on notes but not
 * on category headers. The full data lives in hashListSecureNote and listCategory. Every getter
 * reads only the filtered copies, filteredhashListSecureNote and filteredlistCategory. applyFilter
 * rebuilds those copies from a title search and refreshes the list. appendList swaps in new source
 * data and reapplies a filter. listAvailableCategory belongs to the caller and is cleared and
 * refilled during filtering.
 */
package com.log.me.once.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.customview.swipeDelete.BaseSwipeMenuExpandableListAdapter;
import com.log.me.once.customview.swipeDelete.ContentViewWrapper;
import com.log.me.once.customview.swipeDelete.SwipeMenuExpandableListView;
import com.log.me.once.models.SecureNoteVC;
import com.log.me.once.models.SecureNotesCategoryVC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SecureNoteExpandableAdapter extends BaseSwipeMenuExpandableListAdapter {

    private final static String TAG = "SecureNoteExpandableAdapter";
    private ViewHolderParent viewHolderParent;
    private ViewHolderChild viewHolderChild;
    /**
     * Maps a category id to the notes visible under it. It must hold a key for every category in
     * filteredlistCategory, or child lookups fail.
     */
    private HashMap<Integer, ArrayList<SecureNoteVC>> filteredhashListSecureNote = new HashMap<>();
    /**
     * Sets the visible groups and their order. Each group position resolves through its category
     * id into filteredhashListSecureNote.
     */
    private ArrayList<SecureNotesCategoryVC> filteredlistCategory = new ArrayList<>();
    private Context context;
    private HashMap<Integer, ArrayList<SecureNoteVC>> hashListSecureNote;
    private ArrayList<SecureNotesCategoryVC> listCategory;
    private HashMap<Integer, String> hashCategoryName;
    private ArrayList<Integer> listAvailableCategory;

    public SecureNoteExpandableAdapter(Context context, HashMap<Integer, ArrayList<SecureNoteVC>> hashListSecureNote,
                                       ArrayList<SecureNotesCategoryVC> listCategory, ArrayList<Integer> listAvailableCategory,
                                       HashMap<Integer, String> hashCategoryname) {
        this.context = context;
        this.hashListSecureNote = hashListSecureNote;
        this.listCategory = listCategory;
        this.hashCategoryName = hashCategoryname;
        this.listAvailableCategory = listAvailableCategory;
        // Filtering starts unapplied. putAll copies the map entries, but the note lists inside are
        // the caller's own ArrayList objects.
        filteredlistCategory.addAll(listCategory);
        filteredhashListSecureNote.putAll(hashListSecureNote);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        try {
            // A group position out of range, or a category with no entry in the map, throws inside
            // the try and yields null.
            return this.filteredhashListSecureNote.get(this.filteredlistCategory.get(groupPosition).getCategoryId()).get(childPosititon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        try {
            // The child id is the note's own id. On any lookup failure it falls back to 0.
            return this.filteredhashListSecureNote.get(this.filteredlistCategory.get(groupPosition).getCategoryId()).get(childPosition).getNoteId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public ContentViewWrapper getChildViewAndReUsable(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        boolean isReusable = false;
        // isReusable tells the swipe list whether convertView came back recycled, so it can decide
        // how to treat the wrapper.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.row_secure_note_item_new, null);
            viewHolderChild = new ViewHolderChild();
            viewHolderChild.tvTitle = (TextView) convertView.findViewById(R.id.tv_secure_note_title);
            viewHolderChild.tvBody = (TextView) convertView.findViewById(R.id.tv_secure_note_body);
            viewHolderChild.llChildSecureNote = (LinearLayout) convertView.findViewById(R.id.ll_secure_note_child_item);
            viewHolderChild.imgIcon = (ImageView) convertView.findViewById(R.id.img_secure_note);
            convertView.setTag(viewHolderChild);
            isReusable = false;
        } else {
            isReusable = true;
            viewHolderChild = (ViewHolderChild) convertView.getTag();
        }
        // Title and body are set outside the try, so a missing category entry here throws to the
        // caller.
        viewHolderChild.tvTitle.setText(filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getCategoryId()).get(childPosition).getTitle());
        viewHolderChild.tvBody.setText(filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getCategoryId()).get(childPosition).getBody());
        try {
            // Color.parseColor throws for a string it does not recognise. The catch then leaves
            // the row with its previous background.
            viewHolderChild.llChildSecureNote.setBackgroundColor(Color.parseColor(filteredhashListSecureNote.get(filteredlistCategory.get(groupPosition).getCategoryId()).get(childPosition).getColor()));
            // The note colour is fully opaque. The body's white at alpha 145 of 255, about 57%,
            // lets that colour show through behind the text.
            viewHolderChild.llChildSecureNote.getBackground().setAlpha(255);
            viewHolderChild.tvBody.setBackgroundColor(context.getResources().getColor(R.color.white));
            viewHolderChild.tvBody.getBackground().setAlpha(145);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ContentViewWrapper(convertView, isReusable);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        try {
            // A category with no entry in the map throws inside the try and counts as 0 children.
            return this.filteredhashListSecureNote.get(this.filteredlistCategory.get(groupPosition).getCategoryId()).size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        try {
            return this.filteredlistCategory.get(groupPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        try {
            return this.filteredlistCategory.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        try {
            return this.filteredlistCategory.get(groupPosition).getCategoryId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not stable because filtering rebuilds the group list and positions shift.
        return false;
    }

    @Override
    public ContentViewWrapper getGroupViewAndReUsable(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        boolean isReusable = false;
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.row_header, null);
            viewHolderParent = new ViewHolderParent();
            viewHolderParent.tvCategory = (TextView) convertView.findViewById(R.id.tv_secure_note_category);
            convertView.setTag(viewHolderParent);
            isReusable = false;
        } else {
            isReusable = true;
            viewHolderParent = (SecureNoteExpandableAdapter.ViewHolderParent) convertView.getTag();
        }

        viewHolderParent.tvCategory.setText(filteredlistCategory.get(groupPosition).getCategoryName());
        return new ContentViewWrapper(convertView, isReusable);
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
        // Only notes open the swipe menu. Category headers never do.
        return false;
    }

    //Search Functionality
    public void applyFilter(String charText, TextView tvSearchError, SwipeMenuExpandableListView expandableListView) {
        // charText must not be null. It is lowercased with the default locale, and each title is
        // lowercased the same way so the substring test ignores case.
        Log.e(TAG, "applyFilter: " + charText);
        charText = charText.toLowerCase(Locale.getDefault());
        filteredhashListSecureNote.clear();
        filteredlistCategory.clear();
        listAvailableCategory.clear();
        // An empty query restores every category and note and leaves listAvailableCategory empty.
        // It does not change the visibility of the search-error view.
        if (charText.length() == 0) {
            filteredlistCategory.addAll(listCategory);
            filteredhashListSecureNote.putAll(hashListSecureNote);
        } else {
            // Iterates over every category of listCategory. One whose id has no note list in the
            // map is skipped.
            for (int i = 0, len = listCategory.size(); i < len; i++) {
                ArrayList<SecureNoteVC> secureNoteVCArrayList;
                int categoryId = listCategory.get(i).getCategoryId();
                ArrayList<SecureNoteVC> secureNoteList = hashListSecureNote.get(listCategory.get(i).getCategoryId());
                if (secureNoteList == null)
                    continue;

                for (int j = 0; j < secureNoteList.size(); j++) {
                    SecureNoteVC secureNoteVC = secureNoteList.get(j);
                    if (secureNoteVC.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) {
                        // The first match in a category creates its list and records its id in
                        // listAvailableCategory. Later matches append to that list, so ids appear
                        // in listCategory order and each appears once.
                        if (filteredhashListSecureNote.containsKey(categoryId)) {
                            secureNoteVCArrayList = filteredhashListSecureNote.get(categoryId);
                            secureNoteVCArrayList.add(secureNoteVC);
                            filteredhashListSecureNote.put(categoryId, secureNoteVCArrayList);
                        } else {
                            secureNoteVCArrayList = new ArrayList<>();
                            listAvailableCategory.add(categoryId);
                            secureNoteVCArrayList.add(secureNoteVC);
                            filteredhashListSecureNote.put(categoryId, secureNoteVCArrayList);
                        }
                    }
                }
            }

            // The map size equals the number of ids in listAvailableCategory, because each new key
            // added one id. That is why the loop below can index that list by the same count.
            int size = filteredhashListSecureNote.size();
            // Visibility changes only when both views are given. appendList passes null for both,
            // so re-filtering there never touches them.
            if (tvSearchError != null && expandableListView != null) {
                if (size == 0) {
                    tvSearchError.setVisibility(View.VISIBLE);
                    expandableListView.setVisibility(View.GONE);
                } else {
                    tvSearchError.setVisibility(View.GONE);
                    expandableListView.setVisibility(View.VISIBLE);
                }
            }

            // Each matching category becomes a new group object with its name from
            // hashCategoryName and only its matching notes. For example, searching "bank" where
            // only category 2 has "Bank login" leaves a single group for category 2.
            for (int i = 0; i < size; i++) {
                SecureNotesCategoryVC secureNotesCategoryVC = new SecureNotesCategoryVC();
                secureNotesCategoryVC.setCategoryId(listAvailableCategory.get(i));
                secureNotesCategoryVC.setCategoryName(hashCategoryName.get(secureNotesCategoryVC.getCategoryId()));
                secureNotesCategoryVC.setCategoryItemList(filteredhashListSecureNote.get(listAvailableCategory.get(i)));
                filteredlistCategory.add(secureNotesCategoryVC);
            }
        }
        notifyDataSetChanged();
    }

    public void appendList(HashMap<Integer, ArrayList<SecureNoteVC>> hashListSecureNote,
                           ArrayList<SecureNotesCategoryVC> listCategory, ArrayList<Integer> listAvailableCategory,
                           String filterKey) {
        // The new maps and lists are stored by reference. The caller's listAvailableCategory is
        // then cleared and refilled by applyFilter.
        this.hashListSecureNote = hashListSecureNote;
        this.listCategory = listCategory;
        this.listAvailableCategory = listAvailableCategory;
        applyFilter(filterKey, null, null);
    }

    private class ViewHolderParent {
        TextView tvCategory;
    }

    private class ViewHolderChild {
        ImageView imgIcon;
        LinearLayout llChildSecureNote;
        TextView tvTitle, tvBody;
    }

}
