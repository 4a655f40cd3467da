package com.log.me.once.helpers;

import android.content.Context;
import android.util.Patterns;

import com.log.me.once.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * Address-bar helpers of the in-app browsers: whether typed text is an address, the address to
 * load for it, and the search address (search_url setting) for anything else.
 */
public class UrlUtils {
    /** Addresses that name their scheme, e.g. "https://…", "about:blank", "javascript:…". */
    private static final Pattern WITH_SCHEME = Pattern.compile(
            "^(?:[a-zA-Z][a-zA-Z0-9+.-]*://|about:|javascript:|data:|mailto:).*", Pattern.DOTALL);
    /** A bare local host, with an optional port and path, e.g. "localhost:8443/page". */
    private static final Pattern LOCALHOST = Pattern.compile("^localhost(?::\\d+)?(?:/.*)?$", Pattern.CASE_INSENSITIVE);

    /**
     * True when the text, without surrounding spaces, is an address: one with a scheme, a host
     * name with a domain or an IP address (with optional port and path), or localhost. Words
     * separated by spaces are not.
     */
    public static boolean isUrl(String url) {
        if (url == null)
            return false;
        String text = url.trim();
        if (text.length() == 0)
            return false;
        return WITH_SCHEME.matcher(text).matches()
                || LOCALHOST.matcher(text).matches()
                || Patterns.WEB_URL.matcher(text).matches();
    }

    /**
     * The address to load: the text without surrounding spaces, with "http://" put in front when
     * it names no scheme.
     */
    public static String checkUrl(String url) {
        String text = url.trim();
        if (WITH_SCHEME.matcher(text).matches())
            return text;
        return "http://" + text;
    }

    /**
     * The search address for the text: the search_url setting with the encoded text in place of
     * its %s.
     */
    public static String getSearchUrl(Context context, String searchTerms) {
        String query;
        try {
            query = URLEncoder.encode(searchTerms.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            query = searchTerms.trim();
        }
        return String.format(context.getString(R.string.search_url), query);
    }
}
