/*
 * Supplies rows for the Browser's address-suggestion popup, each with a history title on the first
 * line and its URL on the second in the blue history color. Where Browser.current_match occurs in
 * the URL, ignoring case, its first occurrence is drawn in bold. Tapping either line highlights
 * the row, writes the tapped line's text into Browser.browserURL, runs Browser.ExexuteEnter with
 * the URL line, then closes the popup and clears the page overlay, all through static members of
 * Browser.
 */
package log.me.once.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import log.me.once.R;
import log.me.once.activities.Browser;

public class URLHintAdapter extends ArrayAdapter<String> {

    Context mContext;
    ArrayList<String> history_title;
    ArrayList<String> history_url;

    /**
     * rowlayout only reaches the superclass; rows are built from simple_list_item_2 in getView,
     * and both lists are held here rather than in the superclass.
     */
    public URLHintAdapter(Context context, int rowlayout, ArrayList<String> history_url, ArrayList<String> history_title) {

        super(context, rowlayout);

        mContext = context;
        this.history_title = history_title;
        this.history_url = history_url;

    }

    public int getCount() {
        // The count follows the titles, so history_url must be at least as long.
        return history_title.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A row inflated here comes back later as convertView for other positions, so sizes,
            // listeners and texts are all set again below on each call.
            v = vi.inflate(android.R.layout.simple_list_item_2, null);

        }

        final TextView text1 = (TextView) v.findViewById(android.R.id.text1);

        text1.setMaxLines(1);
        text1.setEllipsize(TextUtils.TruncateAt.END);

        text1.setTextSize(mContext.getResources().getDimension(
                R.dimen.url_suggestion_title));
        text1.setFocusable(false);

        final TextView text2 = (TextView) v.findViewById(android.R.id.text2);

        text2.setMaxLines(1);
        text2.setEllipsize(TextUtils.TruncateAt.END);
        text2.setTextSize(mContext.getResources().getDimension(
                R.dimen.url_suggestion_url));
        text2.setFocusable(false);
        text2.setTextColor(mContext.getResources().getColor(
                R.color.history_blue_color));

        // Tapping the title puts the title text in the address field, while navigation still uses
        // the URL from text2; toString drops any bold spans from it.
        text1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                text1.setBackgroundColor(Color.parseColor("#ff33b5e5"));
                text2.setBackgroundColor(Color.parseColor("#ff33b5e5"));
                Browser.browserURL.setText(((TextView) v).getText().toString());
                Browser.ExexuteEnter(text2.getText().toString(), mContext);

                Browser.popupWindow.dismiss();
                Browser.layout_mainWebView.setForeground(null);

            }
        });

        text2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                text1.setBackgroundColor(Color.parseColor("#ff33b5e5"));
                text2.setBackgroundColor(Color.parseColor("#ff33b5e5"));
                Browser.browserURL.setText(((TextView) v).getText().toString());
                Browser.ExexuteEnter(text2.getText().toString(), mContext);

                Browser.popupWindow.dismiss();
                Browser.layout_mainWebView.setForeground(null);

            }
        });

        text1.setText(history_title.get(position));
        String url = history_url.get(position);
        String dummy_url = history_url.get(position);

        // When current_match is null, text2 is left as it was.
        if (url != null) {
            try {
                if (Browser.current_match != null) {
                    if (Browser.current_match.equals("")) {
                        text2.setText(history_url.get(position));
                    } else {
                        // Highlight the typed part of the URL in bold
                        int i = dummy_url.toLowerCase().toString()
                                .indexOf(Browser.current_match.toLowerCase());
                        if (i == -1) {
                            text2.setText(url);
                        } else if (i == 0) {
                            String matched_text = url.substring(i,
                                    Browser.current_match.length());
                            String remaining_text = url.substring(
                                    Browser.current_match.length(),
                                    url.length());

                            text2.setText(Html.fromHtml("<html><b>"
                                    + matched_text + "</b></html>"
                                    + remaining_text));

                        } else if (i == url.length()
                                - Browser.current_match.length()) {

                            String remaining_text = url.substring(0, i);
                            String matched_text = url.substring(i, i
                                    + Browser.current_match.length());

                            text2.setText(Html.fromHtml(remaining_text
                                    + "<html><b>" + matched_text
                                    + "</b></html>"));

                        } else {
                            String matched_text = url.substring(i, i
                                    + Browser.current_match.length());
                            String remaining_text1 = url.substring(0, i);
                            String remaining_text2 = url.substring(
                                    i + Browser.current_match.length(),
                                    url.length());

                            text2.setText(Html.fromHtml(remaining_text1
                                    + "<html><b>" + matched_text + "</b></html>"
                                    + remaining_text2));
                        }

                    }
                }
            } catch (Exception e) {
                // A failure here leaves text2 as it was.
                e.printStackTrace();
            }
        }

        return v;
    }

}
