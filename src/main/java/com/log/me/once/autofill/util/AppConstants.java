/*
 * Holds process-wide static values and a table that maps browser package names to the resource id
 * of each browser's address-bar view. getbrowsersnodes builds a fresh map on every call and picks
 * one of two ids for two packages by the running Android version. viewNode and Go are plain
 * mutable globals, so a write from any caller changes what every other reader sees.
 */
package com.log.me.once.autofill.util;

import android.app.assist.AssistStructure;
import android.os.Build;

import java.util.HashMap;

public class AppConstants {

    /**
     * Holds at most one assist-structure node at a time; it stays null until some code assigns it,
     * and each new assignment replaces the node for all readers.
     */
    public static AssistStructure.ViewNode viewNode;

    /**
     * Starts false and is not final, so its value is whatever code last set it.
     */
    public static boolean Go = false;
    public static final String KEY = "key";
    public static final String FROMBROWSER = "frombrowser";
    public static final String ISCREDEXISTS = "isCredsExists";
    public static final String USERNAME = "username";
    public static final String PASS = "password";
    public static final String keyalldata = "alldata";
    public static final String LASTURL = "lasturl";
    public static final String PACKAGENAME = "PACKAGENAME";


/**
 * Builds a new map of forty-one entries on each call, so a caller may change its copy without
 * affecting later calls. A package that is not listed gives null from get, and callers must handle
 * that case.
 */
public static final HashMap<String, String> getbrowsersnodes() {
    HashMap<String, String> hashMap = new HashMap<String, String>();

    // Each value has the resource-name form package:id/entry, and its package part always equals
    // the key, e.g. com.android.chrome maps to com.android.chrome:id/url_bar.
    hashMap.put("com.android.chrome", "com.android.chrome:id/url_bar");
    hashMap.put("com.chrome.beta", "com.chrome.beta:id/url_bar");
    hashMap.put("com.google.android.apps.chrome", "com.google.android.apps.chrome:id/url_bar");
    hashMap.put("com.google.android.apps.chrome_dev", "com.google.android.apps.chrome_dev:id/url_bar");
    hashMap.put( "com.chrome.dev", "com.chrome.dev:id/url_bar");
    hashMap.put( "com.chrome.canary", "com.chrome.canary:id/url_bar");
    hashMap.put( "com.brave.browser", "com.brave.browser:id/url_bar");
    hashMap.put( "org.iron.srware", "org.iron.srware:id/url_bar");
    // Entry names are not uniform: this and several later values use url, url_field, title or
    // other names, so each id must be written out rather than built from the key.
    hashMap.put( "com.android.browser", "com.android.browser:id/url");


    /**chrome-based browsers**/

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        /**checks for android version greater than or equal to Nougat**/
        hashMap.put("com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser:id/location_bar_edit_text");/**samsung stock**/
        hashMap.put("com.sec.android.app.sbrowser.beta", "com.sec.android.app.sbrowser.beta:id/location_bar_edit_text" );/**samsung internet beta**/
    }
    else {
        // Below Nougat (API 24) the same two keys get sbrowser_url_bar instead of
        // location_bar_edit_text, so each key ends up with exactly one value whichever branch
        // runs.
        hashMap.put("com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser:id/sbrowser_url_bar"); /**samsung stock**/
        hashMap.put("com.sec.android.app.sbrowser.beta", "com.sec.android.app.sbrowser.beta:id/sbrowser_url_bar" ); /**samsung internet beta**/
    }

    // No key repeats in the table; because put replaces an existing value, a duplicate key added
    // later would override the earlier id.
    hashMap.put("com.kiwibrowser.browser", "com.kiwibrowser.browser:id/url_bar"); /*kiwi browser **/
    hashMap.put("com.duckduckgo.mobile.android", "com.duckduckgo.mobile.android:id/omnibarTextInput"); /**duckduckgo **/
    hashMap.put("com.microsoft.emmx", "com.microsoft.emmx:id/url_bar"); /**microsoft edge**/
    hashMap.put("com.microsoft.emmx.selfhost", "com.microsoft.emmx.selfhost:id/url_bar"); /**microsoft edge**/
    hashMap.put("com.microsoft.emmx.daily", "com.microsoft.emmx.daily:id/url_bar"); /** microsoft edge**/
    hashMap.put("com.microsoft.emmx.development", "com.microsoft.emmx.development:id/url_bar"); /**microsoft edge**/
    hashMap.put( "com.opera.browser","com.opera.browser:id/url_field"); /**opera browser (stable)**/
    hashMap.put( "com.opera.browser.beta","com.opera.browser.beta:id/url_field"); /**opera browser (beta)**/
    hashMap.put( "com.opera.mini.native","com.opera.mini.native:id/url_field"); /**opera mini**/

    /**firefox based browsers**/

    hashMap.put("org.mozilla.firefox","org.mozilla.firefox:id/mozac_browser_toolbar_url_view"); /**firefox (stable)**/
    // Entry names differ even within one family: the focus and klar packages use display_url,
    // while the others here use mozac_browser_toolbar_url_view.
    hashMap.put( "org.mozilla.firefox_beta","org.mozilla.firefox_beta:id/mozac_browser_toolbar_url_view"); /**firefox (beta)**/
    hashMap.put("org.mozilla.fennec_aurora","org.mozilla.fennec_aurora:id/mozac_browser_toolbar_url_view"); /**firefox (nightly)**/
    hashMap.put( "org.mozilla.klar","org.mozilla.klar:id/display_url"); /**firefox klar**/
    hashMap.put("org.mozilla.focus","org.mozilla.focus:id/display_url"); /**firefox focus**/
    hashMap.put("org.mozilla.fenix","org.mozilla.fenix:id/mozac_browser_toolbar_url_view"); /**firefox preview**/
    hashMap.put("org.mozilla.focus.debug","org.mozilla.focus.debug:id/display_url"); /**firefox focus (dev)**/
    hashMap.put( "org.mozilla.focus.beta","org.mozilla.focus.beta:id/display_url"); /**firefox focus(beta )**/

    /**other browsers**/

    hashMap.put("com.amazon.cloud9", "com.amazon.cloud9:id/url"); /**amazon silk browser **/
    hashMap.put( "mobi.mgeek.TunnyBrowser","mobi.mgeek.TunnyBrowser:id/title"); /**dolphin browser**/
    hashMap.put("com.nubelacorp.javelin" ,"com.nubelacorp.javelin:id/enterUrl"); /**javelin browser**/
    hashMap.put( "com.jerky.browser2","com.jerky.browser2:id/enterUrl"); /**jerky browser **/
    hashMap.put("com.boatbrowser.free","com.boatbrowser.free:id/address_bar"); /**boat browser**/
    hashMap.put( "com.boatbrowser.tablet","com.boatbrowser.tablet:id/address_bar"); /**boat browser (tablet)**/
    hashMap.put("com.linkbubble.playstore","com.linkbubble.playstore:id/url_text");
    hashMap.put("com.htc.sense.browser","com.htc.sense.browser:id/title");
    hashMap.put( "org.adblockplus.browser","org.adblockplus.browser:id/url_bar_title"); /**adblock browser**/
    hashMap.put("com.ghostery.android.ghostery" ,"com.ghostery.android.ghostery:id/search_field"); /**ghostery browser **/
    hashMap.put("com.mx.browser", "com.mx.browser:id/address_editor_with_progress"); /**maxthon browser**/
    hashMap.put( "com.mx.browser.tablet","com.mx.browser.tablet:id/address_editor_with_progress"); /**maxthon browser (tablet)**/
    hashMap.put( "com.UCMobile.intl","com.UCMobile.intl:id/url_field");

    return hashMap;
}

 }
