// Stand-in for Firebase App Indexing's Actions builders (app indexing is a Google service not rebuilt here): builds a view action.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public class Actions {
    public static Action newView(String name, String url) {
        return new Action("ViewAction", name, url);
    }
}
