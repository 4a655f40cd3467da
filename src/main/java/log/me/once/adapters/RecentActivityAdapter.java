/*
 * Binds a list of RecentActivityVC records to rows that show an icon, a title and a relative time.
 * getView sets up or reuses a ViewHolder and stores it in the shared viewHolder field. It then
 * calls getActivityName, which parses the record's JSON data string, picks the title and writes
 * the icon into that holder's image view. Because the icon is set through the field rather than a
 * parameter, getActivityName and setTypeIcon act on whichever row getView handled last, so they
 * must run only during that call. FormattedChatDate and getImage are static helpers that touch no
 * row state.
 */
package log.me.once.adapters;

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

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import log.me.once.R;

import models.RecentActivityVC;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentActivityAdapter extends BaseAdapter {
    Context mContext;
    /**
     * Holds the holder of the row currently being bound and is overwritten on every getView call.
     */
    private ViewHolder viewHolder;
    private ArrayList<RecentActivityVC> arrayList;

    private final String TAG = "RecentActivityAdapter";


    /**
     * @param mContext, ArrayList<RecentActivityVC>:: arrayList
     */
    public RecentActivityAdapter(Context mContext, ArrayList<RecentActivityVC> arrayList) {
        this.mContext = mContext;
        this.arrayList = arrayList;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public RecentActivityVC getItem(int pos) {
        return arrayList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Ids are just positions, so an id follows the index, not the record.
        return pos;
    }

    /**
     * Change date stamp as per the requirements
     *
     * @param long timeStamp
     * @return timeString
     */
    public static String FormattedChatDate(long timeStamp) {
        // Both calendars start at the current time. A timeStamp of 0 or below leaves cal at now,
        // so it formats as today's clock time.
        Calendar cal = Calendar.getInstance(), CalCurr = Calendar.getInstance();

        if (timeStamp > 0) {
            cal.setTimeInMillis(timeStamp);
        }

        SimpleDateFormat simDateFormat = new SimpleDateFormat("EEE, MMM d"); // Setting Default Format

        String timeString = simDateFormat.format(cal.getTime());

        // The comparison goes year, then month, then day of month. With today the 10th, the 10th
        // gives a time such as "3:05 PM", the 9th gives "Yesterday", the 4th gives its weekday
        // name and the 1st keeps the default "EEE, MMM d" form.
        if (CalCurr.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) { // If same year

            if (CalCurr.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) { // Is Same Month

                if (CalCurr.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)) { // If Same Day
                    simDateFormat = new SimpleDateFormat("h:mm a"); // Setting Format
                    timeString = simDateFormat.format(cal.getTime()); // Get Time stamop in Format
                } else if (CalCurr.get(Calendar.DAY_OF_MONTH) - cal.get(Calendar.DAY_OF_MONTH) == 1) { // Not Today
                    timeString = "Yesterday"; // Formatting message of passed Time Stamp as Yesterday
                } else if ((CalCurr.get(Calendar.DAY_OF_MONTH) - cal.get(Calendar.DAY_OF_MONTH)) <= 7) { // If it was last week but not Today
                    simDateFormat = new SimpleDateFormat("EEEE"); // Setting Format in day of week
                    timeString = simDateFormat.format(cal.getTime()); // Getting Time stamp in the format
                }

            } else { // Not in Same month
                // Across a month boundary, the day-of-year difference is used instead. For
                // example, day 61 now and day 59 for the stamp gives 2, so the weekday name is
                // shown; a gap above 7 keeps the default format.
                int dayDiff = CalCurr.get(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR);
                if (dayDiff == 1) { // If it Was Yesterday
                    timeString = "Yesterday"; // Formatting message of passed Time Stamp as Yesterday
                } else if (dayDiff > 0 && dayDiff <= 7) { // Was there in last week
                    simDateFormat = new SimpleDateFormat("EEEE"); // Setting Format in day of week
                    timeString = simDateFormat.format(cal.getTime()); // Getting Time stamp in the format
                }
            }
        } else {
            simDateFormat = new SimpleDateFormat("EEE d, yyyy"); // Setting Format for prev years
            timeString = simDateFormat.format(cal.getTime()); // Getting Time stamp in the format
        }

        return timeString;
    }

    /**
     * @param byte[] image
     * @return Bitmap
     */
    public static Bitmap getImage(byte[] image) {
        // Decodes the whole array. BitmapFactory returns null for bytes it cannot decode.
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are inflated and looked up only for a new row; a recycled row brings its holder
        // back through its tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.row_recent_activity, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.img_recent_Activity);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_recent_act_title);
            viewHolder.tvBody = (TextView) convertView.findViewById(R.id.tv_recent_act_body);
            viewHolder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try {
            Log.e(TAG, "getView: activity type : " + arrayList.get(position).getActivityType());
            viewHolder.tvTitle.setText(getActivityName(arrayList.get(position).getActivityType(), arrayList.get(position).getData()));
            // A minimum resolution of 0 lets the text go down to seconds. For example, a stamp 90
            // seconds old reads as "1 minute ago".
            viewHolder.txtTime.setText(DateUtils.getRelativeTimeSpanString(arrayList.get(position).getTimeStamp(), System.currentTimeMillis(), 0));
        } catch (Exception e) {
            e.printStackTrace();
        }


        return convertView;
    }


    /**
     * Display recent activities as per the requirements
     *
     * @param nType, jData
     * @return String
     */
    private String getActivityName(int nType, String jData) {
        // Stays null when jData is null or not valid JSON, which sends each case below to its
        // fixed fallback label.
        JSONObject jObj = null;

        if (jData != null) {
            try {
                jObj = new JSONObject(jData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Types 0 to 9 each pick an icon and a title. Any other type, or an exception inside a
        // case, falls through to the final null, which leaves the title empty.
        switch (nType) {
            case 0: // secure note added
                try {
                    if (jObj != null) {
                        viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_note));
                        // The leading space is part of the returned title.
                        return " " + jObj.getString("title");
                    } else {
                        // Cancels any Picasso load still pending for this recycled image view, so
                        // an app icon requested for an earlier row cannot replace the note icon
                        // when it arrives.
                        Picasso.with(mContext).cancelRequest(viewHolder.imageView);
                        viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_note));
                        return "Secure Note";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1: // secure wallet
                try {
                    if (jObj != null) {
                        // Here "image" holds Base64 text of an encoded picture, and the decoded
                        // bytes go through getImage. A missing key throws before the title is
                        // built, so the case returns null.
                        viewHolder.imageView.setImageBitmap(getImage(Base64.decode(jObj.getString("image"), Base64.DEFAULT)));
                        return jObj.getString("type") + " - " + jObj.getString("name");
                    } else {
                        // Without data, types 1 and 2 only return a label and set no icon.
                        return "Secure Wallet";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2: // Apps
                try {
                    if (jObj != null) {
                        // Here "image" is a location that Picasso loads asynchronously, unlike the
                        // Base64 bytes of type 1.
                        Picasso.with(mContext).load(jObj.getString("image")).into(viewHolder.imageView);
                        return jObj.getString("name");
                    } else {
                        return "Apps";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:  // Mug Shot
                try {
                    viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_mugshot_lite));
                    return "MugShot";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4: // PassWord Generator
                try {
                    viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_password));
                    return "Password Generator";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5: // Browser
                try {
                    viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_secure_browser_new));
                    return "Secure Browsing";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 6: // AntiTheft
                try {
                    viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_spy));
                    return "Anti-Theft";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 7: // Invite friend
                try {
                    viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_invite_friend));
                    return "Invite Friend";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8: // Secure Note List
                try {
                    viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_note));
                    return "Secure Note List";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 9: // Secure Wallet List
                try {
                    viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_wallet));
                    return "Secure Wallet List";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return null;

    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row.
     */
    private class ViewHolder {
        ImageView imageView;
        TextView tvTitle;
        TextView tvBody;
        TextView txtTime;
    }

    /**
     * Sets the left drawable of tvBody for types 0 (viewed), 1 (added) and 2 (edited); other
     * values change nothing. It works through the viewHolder field, so it applies to the row
     * getView bound last.
     */
    private void setTypeIcon(int type) {
        switch (type) {
            case 0: {//Viewed
                viewHolder.tvBody.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.recent_view), null, null, null);
            }
            break;
            case 1: {//Added
                viewHolder.tvBody.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.recent_add), null, null, null);

            }
            break;
            case 2: {//Edited
                viewHolder.tvBody.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.recent_edit), null, null, null);

            }
            break;
        }
    }

}
