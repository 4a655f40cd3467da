/*
 * RemoteViewsFactory that builds the rows of a collection shown through RemoteViews. It loads one
 * stored entry's credential list once, in the constructor, and builds one row per credential using
 * the same layout as SavedCredentialsAdapter. The entry index comes from the EXTRA_APPWIDGET_ID
 * extra of the intent. onDataSetChanged does nothing, so storage changes made after construction
 * are not picked up by this instance.
 */
package com.log.me.once.autofill.ui.adapters;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

import com.log.me.once.R;
import com.log.me.once.autofill.models.AppsCredentialsModel;

public class SavedCredentialsRemoteAdapter implements RemoteViewsService.RemoteViewsFactory {
    private List<AppsCredentialsModel.Credentials> credentialsList;
    Context context;
    int key = -1;

    public SavedCredentialsRemoteAdapter(Context context, Intent intent) {
        this.context = context;
        // When the extra is missing, -1 gives an empty list. An index past the end of the stored
        // list throws in the constructor.
        key = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if (key != -1) {
            List<AppsCredentialsModel> applist = Paper.book().read("alldata", new ArrayList<AppsCredentialsModel>());
            credentialsList = applist.get(key).getCredentialsList();
        } else {
            credentialsList = new ArrayList<>();
        }
    }

    @Override
    public void onCreate() {
        Log.d("TAG", "onCreate: ");
    }


    @Override
    public void onDataSetChanged() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // The list is never null here, because the constructor always assigns either the loaded
        // list or an empty one.
        return credentialsList.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {

        RemoteViews row = new RemoteViews(context.getPackageName(),
                R.layout.item_recycler_savedcredentials);
        row.setTextViewText(R.id.username, credentialsList.get(position).getUsername());
        row.setTextViewText(R.id.pass, credentialsList.get(position).getPassword());

        // Each row's fill-in intent carries its position and is merged with the collection's click
        // template when the row is tapped, so the receiver can tell which credential was chosen.
        Intent i = new Intent();
        i.putExtra("position", position);
        row.setOnClickFillInIntent(R.id.layoutcreds, i);
        return (row);

    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the system show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return (1);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id. That keeps ids stable only while the list is not
        // reloaded, which this factory never does.
        return (position);
    }

    @Override
    public boolean hasStableIds() {
        return (true);
    }

}
