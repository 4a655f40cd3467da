/*
 * Fills a list of recent activity rows, each with an icon, a title and a relative time. getView
 * reuses a recycled row's ViewHolder and stores it in a shared field. It then calls
 * getActivityName, which parses the item's JSON data, sets the row icon through that shared field
 * and returns the title text. FormattedChatDate and getImage are static helpers. getActivityName
 * uses getImage for Base64 pictures.
 */
package com.log.me.once.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.models.RecentActivityVC;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentActivityAdapter extends BaseAdapter {

    private final String TAG = "RecentActivityAdapter";
    Context mContext;
    private ArrayList<RecentActivityVC> arrayList;
    /**
     * Holds the holder of the row most recently bound by getView. getActivityName and setTypeIcon
     * write into this field, so getView must assign it for the current row before calling either
     * of them.
     */
    private ViewHolder viewHolder;


    /**
     * Keeps the caller's list itself rather than a copy, so getCount and getView read whatever the
     * list holds at the time they are called.
     */
    public RecentActivityAdapter(Context context, ArrayList<RecentActivityVC> recentActivityArrayList)
    {
        this.mContext=context;
        this.arrayList=recentActivityArrayList;

    }

    /**
     * Formats a time in milliseconds for display, and a value of zero or below keeps the current
     * time. The same day gives "h:mm a" (e.g. "3:05 PM"). In the same year, one day earlier gives
     * "Yesterday" and two to seven days earlier gives the full weekday name. Otherwise the result
     * is "EEE, MMM d", and another year gives "EEE d, yyyy".
     */
    public static String FormattedChatDate(long yourChatTime) {

        // cal1 starts at the current time. Because a value of zero or below leaves it unchanged,
        // such input always lands in the same-day branch and formats the current clock time.
        Calendar cal1 = Calendar.getInstance();
        if (yourChatTime > 0) {
            cal1.setTimeInMillis(yourChatTime);
        }
        Calendar cal2 = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d");

        String dateDisplay = dateFormat.format(cal1.getTime());
        // The branches go from coarse to fine: year, then month, then day. The first mismatch
        // picks the format, and "EEE, MMM d" stays the result when no later branch overrides it.
        if (cal2.get(Calendar.YEAR) == cal1.get(Calendar.YEAR)) {
            if (cal2.get(Calendar.MONTH) == cal1.get(Calendar.MONTH)) {
                if (cal2.get(Calendar.DAY_OF_MONTH) == cal1.get(Calendar.DAY_OF_MONTH)) {
                    SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
                    dateDisplay = timeFormat.format(cal1.getTime());
                } else {
                    // Within the same month the gap is the difference in day of month. For
                    // example, today the 12th and cal1 the 10th gives 2, so the weekday name is
                    // shown. A later time in the same month gives a negative gap, which also
                    // passes the <= 7 test.
                    if (cal2.get(Calendar.DAY_OF_MONTH) - cal1.get(Calendar.DAY_OF_MONTH) == 1) {
                        dateDisplay = "Yesterday";

                    } else if (cal2.get(Calendar.DAY_OF_MONTH) - cal1.get(Calendar.DAY_OF_MONTH) <= 7) {
                        SimpleDateFormat dateFormat2 = new SimpleDateFormat("EEEE");

                        dateDisplay = dateFormat2.format(cal1.getTime());

                    }
                }
            } else {
                // Across months the day-of-year difference is used instead. For example, 1 March
                // (day 60 in a non-leap year) against 28 February (day 59) gives 1, so
                // "Yesterday".
                if (cal2.get(Calendar.DAY_OF_YEAR) - cal1.get(Calendar.DAY_OF_YEAR) == 1) {
                    dateDisplay = "Yesterday";

                } else if (cal2.get(Calendar.DAY_OF_YEAR) - cal1.get(Calendar.DAY_OF_YEAR) <= 7) {
                    SimpleDateFormat dateFormat2 = new SimpleDateFormat("EEEE");

                    dateDisplay = dateFormat2.format(cal1.getTime());

                }
            }
        } else {
            // Any change of year takes this branch, so 31 December seen on 1 January gets the full
            // date with year, not "Yesterday".
            SimpleDateFormat dateFormat3 = new SimpleDateFormat("EEE d, yyyy");

            dateDisplay = dateFormat3.format(cal1.getTime());
        }
        return dateDisplay;

    }

    /**
     * Decodes the whole array as an image. BitmapFactory returns null when the bytes are not a
     * decodable image, and a null array throws.
     */
    public static Bitmap getImage(byte[] image) {
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /**
     * The row count follows the list size at each call.
     */
    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public RecentActivityVC getItem(int position) {
        return arrayList.get(position);
    }

    /**
     * The position doubles as the row id, so ids are not tied to the items.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A new row is inflated and its views are looked up once, and the holder rides on the view's
     * tag. A recycled row only fetches the holder back from the tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_recent_activity,null);
            viewHolder=new ViewHolder();
            viewHolder.imageView=(ImageView)convertView.findViewById(R.id.img_recent_Activity);
            viewHolder.tvTitle=(TextView)convertView.findViewById(R.id.tv_recent_act_title);
            viewHolder.tvBody=(TextView)convertView.findViewById(R.id.tv_recent_act_body);
            viewHolder.txtTime=(TextView)convertView.findViewById(R.id.txtTime);

            convertView.setTag(viewHolder);

        }else
            viewHolder=(ViewHolder)convertView.getTag();
        // If building the title or time throws, the exception is printed and the row keeps
        // whatever text it showed before recycling.
        try {
            Log.e(TAG, "getView: position : " + position);
            viewHolder.tvTitle.setText(getActivityName(arrayList.get(position).getActivityType(), arrayList.get(position).getData()));
            // The time span is relative to now, with a minimum resolution of 0 ms, giving text
            // such as "5 minutes ago".
            viewHolder.txtTime.setText(DateUtils.getRelativeTimeSpanString(arrayList.get(position).getTimeStamp(), System.currentTimeMillis(), 0));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return convertView;

    }

    /**
     * Caches the row's child views so recycled rows skip repeated findViewById calls.
     */
    private class ViewHolder {
        ImageView imageView;
        TextView tvTitle,tvBody,txtTime;
    }

    /**
     * Returns the row title for an activity type and sets viewHolder.imageView as a side effect.
     * Only types 0 to 2 read the JSON data. The other listed types use a fixed icon and label, and
     * an unlisted type returns null and leaves the icon as it was.
     */
    private String getActivityName(int activityId,String data)
    {
        JSONObject object=null;
        String value = null;
        // A null string or malformed JSON leaves object null, which sends types 0 to 2 to their
        // fixed fallback label.
        if (data != null)
            try {
                object= new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        try{
            switch (activityId)
            {
                // A parsed note shows its "title" with a leading space. A missing key throws
                // JSONException, which the outer catch turns into a null title.
                case 0:{
                    // Secure Note
                    if (object != null) {
                        viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_note));
                        return " " + object.getString("title");

                    } else {
                        viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_note));
                        value = "Secure Note";
                    }
                    break;
            }

                // The wallet icon is a Base64 picture decoded to a bitmap. The title joins "type"
                // and "name" with " - ", e.g. "Card - Travel".
                case 1:{
                    // Secure Wallet
                    if (object != null) {
                        viewHolder.imageView.setImageBitmap(getImage(Base64.decode(object.getString("image"), Base64.DEFAULT)));
                        return object.getString("type") + " - " + object.getString("name");

                    } else {
                        viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_wallet));
                        value = "Secure Wallet";
                    }
                    break;
            }

                // An app row loads its icon from the "image" value through Picasso into the row's
                // ImageView.
                case 2:{
                    // Apps
                    if (object != null) {
                        Picasso.get().load(object.getString("image")).into(viewHolder.imageView);
                        return object.getString("name");
                    } else {
                        // Cancelling first stops a pending load started for this recycled view
                        // from arriving later and overwriting the cleared icon.
                        Picasso.get().cancelRequest(viewHolder.imageView);
                        viewHolder.imageView.setImageDrawable(null);
                        value = "Apps";
                    }
                    break;
            }

                // Types 3 to 9 ignore the data string and always use the same icon and label.
                case 3:{
                    // MugShot
                    viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_mugshot_lite));
                    value = "MugShot";
                    break;
            }

                case 4:{
                    // Password Generator
                    viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_password));
                    value = "Password Generator";
                    break;
            }

                case 5:{
                    // Secure Browser
                    viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_secure_browser_new));
                    value = "Secure Browsing";
                    break;
            }

                case 6:{
                    // Anti Theft
                    viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_spy));
                    value = "Anti-Theft";
                    break;
            }

                case 7:{
                    // Invite Friend
                    viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_invite_friend));
                    value = "Invite Friend";
                    break;
            }

                case 8:{
                    // Secure Note List
                    viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_note));
                    value = "Secure Note List";
                    break;
            }

                case 9:{
                    // Secure Wallet List
                    viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_wallet));
                    value = "Secure Wallet List";
                    break;
            }
        }
        }
        catch (Exception e)
        {
            // Failures inside a case fall through to here. Types 0 to 2 then return null, because
            // the fallback label was not assigned when the JSON branch was taken.
            e.printStackTrace();
        }


        // This is reached by types 3 to 9, by the fallback branches of 0 to 2, by unknown ids and
        // by failures.
        return value;
    }

    /**
     * Puts an icon left of tvBody for action types 0, 1 and 2. Any other value leaves the current
     * drawable. It reads the shared viewHolder field, so it applies to the row last bound.
     */
    private void setTypeIcon(int nActionType)
    {
        switch (nActionType)
        {
            case 0:
                viewHolder.tvBody.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.recent_view),null,null,null);
                break;
            case 1:
                viewHolder.tvBody.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.recent_add),null,null,null);
                break;
            case 2:
                viewHolder.tvBody.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.recent_edit),null,null,null);
                break;
        }
    }
}
