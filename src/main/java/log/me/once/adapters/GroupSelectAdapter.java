/*
 * Lists the current user's virtual groups from Config.user for picking one, and marks with a check
 * icon the group whose name matches GlobalApplication.selectedCloud. It reads that shared static
 * state on every call instead of keeping its own copy. After the state changes, the caller must
 * call notifyDataSetChanged to redraw.
 */
package log.me.once.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import log.me.once.R;
import log.me.once.extension.Config;
import log.me.once.extension.Group;
import log.me.once.helpers.GlobalApplication;

public class GroupSelectAdapter extends BaseAdapter {

    Activity activity;

    public GroupSelectAdapter(Activity activity) {
        this.activity = activity;

    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() { // display how many virtuals there are
        return Config.user.groups.virtuals().size();
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item object and a fixed id of 0; a row is tied to its group only by its
        // position in virtuals().
        return null;
    }
    public long getItemId(int position){
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View retval = convertView;
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.nested_folder_list_item, null);
        }
        retval = convertView;
        ImageView imgCheckCloud = (ImageView) retval.findViewById(R.id.imgCheckCloud);
        TextView tvname = (TextView) retval.findViewById(R.id.txtGroupName);
        // The bottom padding of 35 is in pixels, since setPadding takes pixels, and it is set
        // again on every bind.
        tvname.setPadding(0,0,0,35);

        tvname.setText(((Group) Config.user.groups.virtuals().get(position)).getName());
        // The comparison ignores case, so a group "Work" matches a selected cloud "WORK";
        // visibility is set both ways so a recycled row loses a stale check.
        if(((Group) Config.user.groups.virtuals().get(position)).getName().equalsIgnoreCase(GlobalApplication.selectedCloud.getName()))
            imgCheckCloud.setVisibility(View.VISIBLE);
        else
            imgCheckCloud.setVisibility(View.GONE);


        return retval;
    }
}
