/*
 * Turns a JSONArray of detection records into rows of a sticky-header list, with one row for each
 * array element. getView reads each element's optional "images", "ip", "browser", "device" and
 * "time" keys. A key that is present fills its text in black and hides its blurred overlay; a
 * missing key leaves only the label, in light grey, with the overlay shown. When element 2 has no
 * "ip", a license-purchase footer replaces that row. Tapping a row's thumbnail opens a dialog with
 * the larger image, read from the array at tap time, and all rows share one header layout.
 */
package com.log.me.once.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Calendar;

import com.log.me.once.R;
import com.log.me.once.helpers.GlobalApplication;

import org.json.JSONArray;
import org.json.JSONException;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MugshotAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    Context mContext;
    private LayoutInflater inflater;
    /**
     * Source of every row: getCount and getView both index into it, so each position below
     * length() must hold a JSONObject.
     */
    JSONArray jsonArray;

    public MugshotAdapter(Context applicationContext, JSONArray jsonArray)
    {
        this.mContext = applicationContext;
        this.inflater = LayoutInflater.from(applicationContext);
        this.jsonArray = jsonArray;
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item object, so a position's record is only reachable through jsonArray.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View holder;
        // A recycled header is reused as it is, because the header layout holds no per-position
        // content.
        if (convertView == null) {
            holder = inflater.inflate(R.layout.header, parent, false);
        }
        else
            holder = convertView;
        return holder;
    }

    @Override
    public long getHeaderId(int position) {
        // Every position returns the same id 0, so the sticky list treats all rows as one section
        // under a single header.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored, so nothing from an
        // earlier position carries over. The inflater comes from the system service, not from the
        // field.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If the first JSON read below throws, no row is built and this null is what getView
        // returns.
        View rowView = null;
        try {
            // Only index 2 can become the footer, and only when its record lacks "ip". For
            // example, in a 5-element array whose element 2 has no ip, the footer shows in place
            // of that record, while rows 0, 1, 3 and 4 stay normal.
            if(position == 2 && !jsonArray.getJSONObject(position).has("ip")){
                rowView = inflater.inflate(R.layout.mugshot_footer, null);

                Button btnPurchaseLicense = (Button) rowView.findViewById(R.id.btnPurchaseLicense);
                btnPurchaseLicense.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            // Both dialog buttons have empty handlers, so either one just closes
                            // the dialog. setCancelable(false) means back or an outside tap cannot
                            // dismiss it.
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle(mContext.getResources().getString(R.string.get_the_data))
                                    .setMessage(mContext.getResources().getString(R.string.purchase_mugshot_license_text))
                                    .setCancelable(false)
                                    .setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    })
                                    .setNegativeButton(mContext.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                    }
                });
            }
           else
            {   rowView = inflater.inflate(R.layout.mugshot_list_item, null);

                final ImageView imgIntruder = (ImageView) rowView.findViewById(R.id.imgIntruder);
            imgIntruder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("","onclick of image");
                    // A new dialog is built on each tap. Its width is set to WRAP_CONTENT before
                    // setContentView so the window shrinks to fit the image.
                    final Dialog dialog = new Dialog(mContext);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;

                    dialog.setContentView(R.layout.intruder_big_image);
                    final ImageView imgIntruderBig = (ImageView) dialog.findViewById(R.id.imgIntruderBig);
                    // Replaces the layout's own parameters so the big image also sizes to its
                    // content inside its parent.
                    imgIntruderBig.setLayoutParams(new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    try
                    {
                        // Uses the full-size "url" of the first entry in "images", whereas the row
                        // shows that entry's "thumbnail". An empty images array throws
                        // JSONException, which is printed, and the dialog still opens with no
                        // image set.
                        if (jsonArray.getJSONObject(position).has("images")) {
                            JSONArray jsonArrayImages = jsonArray.getJSONObject(position).getJSONArray("images");
                            Picasso.get()
                                    .load(jsonArrayImages.getJSONObject(0).getString("url"))
                                    .into(imgIntruderBig);
                        } else {
                            imgIntruderBig.setImageResource(R.drawable.default_image_for_mugshot);
                        }
                    }
                    catch(JSONException ex){
                        ex.printStackTrace();
                    }
                    dialog.show();
                }
            });

            TextView txtTime = (TextView) rowView.findViewById(R.id.txtTime);
            TextView txtIP = (TextView) rowView.findViewById(R.id.txtIP);
            TextView txtTarget = (TextView) rowView.findViewById(R.id.txtTarget);
            TextView txtdetected = (TextView) rowView.findViewById(R.id.txtdetected);
            TextView txtDate = (TextView) rowView.findViewById(R.id.txtDate);

            ImageView imgType = (ImageView) rowView.findViewById(R.id.imgType);
            final ImageView imgTimeBlurred = (ImageView) rowView.findViewById(R.id.imgTimeBlurred);
            final ImageView imgIpBlurred = (ImageView) rowView.findViewById(R.id.imgIpBlurred);
            final ImageView imgTargetBlurred = (ImageView) rowView.findViewById(R.id.imgTargetBlurred);
            final ImageView imgDetectBlurred = (ImageView) rowView.findViewById(R.id.imgDetectBlurred);
            final ImageView imgDateBlurred = (ImageView) rowView.findViewById(R.id.imgDateBlurred);

            // Picasso loads the thumbnail asynchronously, while records without "images" get the
            // bundled default picture at once.
            if (jsonArray.getJSONObject(position).has("images")) {
                    JSONArray jsonArrayImages = jsonArray.getJSONObject(position).getJSONArray("images");
                    Picasso.get()
                            .load(jsonArrayImages.getJSONObject(0).getString("thumbnail"))
                            .into(imgIntruder);
            } else {
                imgIntruder.setImageResource(R.drawable.default_image_for_mugshot);
            }

            // The IP label is shown in both branches; only when "ip" is present is the address
            // appended and the blur overlay removed.
            if (jsonArray.getJSONObject(position).has("ip")) {
                txtIP.setText(mContext.getResources().getString(R.string.ip_address) + jsonArray.getJSONObject(position).getString("ip"));
                imgIpBlurred.setVisibility(View.GONE);
                txtIP.setTextColor(mContext.getResources().getColor(R.color.Black));
            }
            else
            {
                txtIP.setText(mContext.getResources().getString(R.string.ip_address));
                imgIpBlurred.setVisibility(View.VISIBLE);
                txtIP.setTextColor(mContext.getResources().getColor(R.color.LightGrey));
            }

            // The branches are checked in order, so a record with both "browser" and "device" is
            // shown as a failed login. The browser's integer "type" is turned into a display name
            // by GlobalApplication.GetPlatformName.
            if(jsonArray.getJSONObject(position).has("browser")) {
                imgType.setImageResource(R.drawable.software);
                txtdetected.setText(mContext.getResources().getString(R.string.detected_failed_login));
                txtTarget.setText(mContext.getResources().getString(R.string.from) + GlobalApplication.GetPlatformName(jsonArray.getJSONObject(position).getJSONObject("browser").getInt("type")));
                imgDetectBlurred.setVisibility(View.GONE);
                txtdetected.setTextColor(mContext.getResources().getColor(R.color.Black));
                imgTargetBlurred.setVisibility(View.GONE);
                txtTarget.setTextColor(mContext.getResources().getColor(R.color.Black));
            }
            else if(jsonArray.getJSONObject(position).has("device")){
                imgType.setImageResource(R.drawable.software);
                txtdetected.setText(mContext.getResources().getString(R.string.detected_failed_access));
                txtTarget.setText(mContext.getResources().getString(R.string.device) + jsonArray.getJSONObject(position).getJSONObject("device").getString("name"));
                imgDetectBlurred.setVisibility(View.GONE);
                txtdetected.setTextColor(mContext.getResources().getColor(R.color.Black));
                imgTargetBlurred.setVisibility(View.GONE);
                txtTarget.setTextColor(mContext.getResources().getColor(R.color.Black));
            }
            else
            {
                // With neither key present, the target and detection texts stay generic and both
                // are greyed, with their overlays shown.
                imgType.setImageResource(R.drawable.mobile);
                txtdetected.setText(mContext.getResources().getString(R.string.detected));
                txtTarget.setText(mContext.getResources().getString(R.string.device));
                imgDetectBlurred.setVisibility(View.VISIBLE);
                txtdetected.setTextColor(mContext.getResources().getColor(R.color.LightGrey));
                imgTargetBlurred.setVisibility(View.VISIBLE);
                txtTarget.setTextColor(mContext.getResources().getColor(R.color.LightGrey));
            }

            // "time" must be a decimal string of epoch milliseconds. A non-numeric value throws
            // NumberFormatException, which the outer catch prints, leaving the fields already set
            // in place.
            if (jsonArray.getJSONObject(position).has("time")) {
                Calendar mydate = Calendar.getInstance();
                mydate.setTimeInMillis(Long.parseLong(jsonArray.getJSONObject(position).getString("time")));

                // Calendar.MONTH counts from 0, hence the +1. For example, month index 2 and day 5
                // print as 03/05, followed by the four-digit year.
                txtDate.setText(mContext.getResources().getString(R.string.date) + String.format("%02d", mydate.get(Calendar.MONTH) + 1) + "/"
                        + String.format("%02d", mydate.get(Calendar.DAY_OF_MONTH)) + "/" + mydate.get(Calendar.YEAR));

                // Calendar.HOUR runs from 0 to 11, so 0 is shown as 12. For example, 00:07:03
                // gives 12:07:03 AM and 13:07:03 gives 01:07:03 PM.
                txtTime.setText(mContext.getResources().getString(R.string.time) + String.format("%02d", (mydate.get(Calendar.HOUR) == 0) ? 12 :
                        mydate.get(Calendar.HOUR)) + ":" + String.format("%02d", mydate.get(Calendar.MINUTE)) + ":"
                        + String.format("%02d", mydate.get(Calendar.SECOND)) + " " + ((mydate.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM"));

                imgTimeBlurred.setVisibility(View.GONE);
                txtTime.setTextColor(mContext.getResources().getColor(R.color.Black));
                imgDateBlurred.setVisibility(View.GONE);
                txtDate.setTextColor(mContext.getResources().getColor(R.color.Black));
            }
            else
                {
                    txtDate.setText(mContext.getResources().getString(R.string.date));
                    txtTime.setText(mContext.getResources().getString(R.string.time));
                    imgTimeBlurred.setVisibility(View.VISIBLE);
                    txtTime.setTextColor(mContext.getResources().getColor(R.color.LightGrey));
                    imgDateBlurred.setVisibility(View.VISIBLE);
                    txtDate.setTextColor(mContext.getResources().getColor(R.color.LightGrey));
                }
            }
            } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rowView;
    }
}
