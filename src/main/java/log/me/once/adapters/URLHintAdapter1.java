/*
 * Supplies address suggestions for RegularBrowserActivity's popup: a title line and a URL line per
 * history entry, with the first case-insensitive occurrence of
 * RegularBrowserActivity.current_match in the URL shown in bold. URL segments are HTML-escaped
 * before being wrapped in bold markup, so characters such as < or & in a URL display as text. A
 * tap on either line fills RegularBrowserActivity.browserURL, clears openLink, runs ExexuteEnter
 * with the URL line and closes the popup, all through static members of that activity.
 */
package log.me.once.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import log.me.once.R;
import log.me.once.activities.RegularBrowserActivity;

public class URLHintAdapter1 extends ArrayAdapter<String> {

    Context mContext;
    ArrayList<String> history_title;
    ArrayList<String> history_url;

    public URLHintAdapter1(Context context, int rowlayout, ArrayList<String> history_url, ArrayList<String> history_title) {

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
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A row inflated here is handed back as convertView for later positions, so every
            // property and listener below is reset on each call.
            v = vi.inflate(android.R.layout.simple_list_item_2, null);

        }

        final TextView text1 = (TextView) v.findViewById(android.R.id.text1);

        text1.setMaxLines(1);
        text1.setEllipsize(TextUtils.TruncateAt.END);

        // COMPLEX_UNIT_PX makes the pixel value from getDimension apply unchanged; the
        // one-argument setTextSize would read it as sp.
        text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.url_suggestion_title));
        text1.setFocusable(false);

        final TextView text2 = (TextView) v.findViewById(android.R.id.text2);

        text2.setMaxLines(1);
        text2.setEllipsize(TextUtils.TruncateAt.END);
        text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.url_suggestion_url));
        text2.setFocusable(false);
        text2.setTextColor(mContext.getResources().getColor(R.color.history_blue_color));

        text1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                text1.setBackgroundColor(Color.parseColor("#ff33b5e5"));
                text2.setBackgroundColor(Color.parseColor("#ff33b5e5"));
                // The tapped line's text goes into the address field, which for the title line is
                // the title rather than the URL.
                RegularBrowserActivity.browserURL.setText(((TextView) v).getText().toString());

                // Cleared before ExexuteEnter runs, so that call sees it false.
                RegularBrowserActivity.openLink = false;
                // Navigation uses the URL line in both listeners; toString drops any bold spans
                // from it.
                RegularBrowserActivity.ExexuteEnter(text2.getText().toString(), mContext);

                RegularBrowserActivity.popupWindow.dismiss();
                RegularBrowserActivity.layout_mainWebView.setForeground(null);

            }
        });

        text2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                text1.setBackgroundColor(Color.parseColor("#ff33b5e5"));
                text2.setBackgroundColor(Color.parseColor("#ff33b5e5"));

                RegularBrowserActivity.browserURL.setText(((TextView) v).getText().toString());

                RegularBrowserActivity.openLink = false;
                RegularBrowserActivity.ExexuteEnter(text2.getText().toString(), mContext);

                RegularBrowserActivity.popupWindow.dismiss();
                RegularBrowserActivity.layout_mainWebView.setForeground(null);

            }
        });

        text1.setText(history_title.get(position));
        String url = history_url.get(position);
        String dummy_url = history_url.get(position);

        if (url != null) {
            try {
                // When current_match is null, text2 is left as it was.
                if (RegularBrowserActivity.current_match != null) {
                    if (RegularBrowserActivity.current_match.equals("")) {
                        text2.setText(history_url.get(position));
                    } else {
                        // Highlight the typed part of the URL in bold
                        int i = dummy_url.toLowerCase().toString().indexOf(RegularBrowserActivity.current_match.toLowerCase());
                        // The index is found on lowercase copies but substrings come from the
                        // original url, keeping its case. Example: url "a.com/?x=1&y=2" (14 chars)
                        // and match "y=2" give i = 11 = 14 - 3, so the end branch shows
                        // "a.com/?x=1&" with the & escaped as &amp; and then bold "y=2".
                        if (i == -1) {
                            text2.setText(url);
                        } else if (i == 0) {
                            // Match at the start: the first current_match.length() characters are
                            // bold and the rest follows plain.
                            String matched_text = url.substring(i, RegularBrowserActivity.current_match.length());
                            String remaining_text = url.substring(RegularBrowserActivity.current_match.length(), url.length());

                            text2.setText(Html.fromHtml("<html><b>" + TextUtils.htmlEncode(matched_text) + "</b></html>" + TextUtils.htmlEncode(remaining_text)));

                        } else if (i == url.length() - RegularBrowserActivity.current_match.length()) {

                            // Match ending exactly at the URL's end: the text before i stays plain
                            // and the tail is bold.
                            String remaining_text = url.substring(0, i);
                            String matched_text = url.substring(i, i + RegularBrowserActivity.current_match.length());

                            text2.setText(Html.fromHtml(TextUtils.htmlEncode(remaining_text) + "<html><b>" + TextUtils.htmlEncode(matched_text) + "</b></html>"));

                        } else {
                            // Match in the middle: plain text before i, bold match, plain
                            // remainder after it.
                            String matched_text = url.substring(i, i + RegularBrowserActivity.current_match.length());
                            String remaining_text1 = url.substring(0, i);
                            String remaining_text2 = url.substring(i + RegularBrowserActivity.current_match.length(), url.length());

                            text2.setText(Html.fromHtml(TextUtils.htmlEncode(remaining_text1) + "<html><b>" + TextUtils.htmlEncode(matched_text) + "</b></html>" + TextUtils.htmlEncode(remaining_text2)));
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On any exception the plain URL is shown, so a failed highlight still displays
                // this row's address.
                text2.setText(url);
            }
        }

        return v;
    }

}
