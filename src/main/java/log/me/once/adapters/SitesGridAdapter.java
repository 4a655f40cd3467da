/*
 * Fills a grid with one cell per Site, showing its name and an icon with rounded corners, and
 * turns a tap into a context menu for that site. The tap writes the site, its position, its group
 * and the section index into static fields of GlobalApplication before opening the menu, so the
 * activity's menu handling reads the selection from there. An icon comes from a default image when
 * the stored image is the text "null", from a file cached in private storage for addresses
 * containing ".php", or else from the image address itself. A missing cached file is fetched by
 * getBitmapFromURLTask, written to disk and then displayed.
 */
package log.me.once.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import log.me.once.R;
import log.me.once.extension.Config;
import log.me.once.extension.Site;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;
import log.me.once.roundimage.RoundedTransformationBuilder;
import log.me.once.utils.ApplicationUtils;

import org.apache.http.client.ClientProtocolException;

public class SitesGridAdapter extends ArrayAdapter<Site> {
    private final Activity context;
    /**
     * Index of the section this grid belongs to; copied into GlobalApplication.main_position on
     * tap so the selection can be found within the outer list.
     */
    int main_position;
    ArrayList<Site> myObjects;

    public SitesGridAdapter(Activity context, ArrayList<Site> myObjects, int position) {
        super(context, R.layout.row_pwd_manager, myObjects);
        this.context = context;
        this.main_position = position;
        this.myObjects = myObjects;
    }

    public int getCount() {
        return myObjects.size();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new cell is inflated on every call and the passed-in view is not reused, so each cell
        // gets its own listener and image request.
        View rowView = inflater.inflate(R.layout.row_of_grid_of_sites, parent, false);
        TextView textName = (TextView) rowView.findViewById(R.id.text_name);
        ImageView imageIcon = (ImageView) rowView.findViewById(R.id.icon_site);

        rowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // These four assignments must come before openContextMenu, since the menu is
                    // built and handled after this point and reads the selection from these
                    // statics.
                    GlobalApplication.selectedsite = getItem(position);
                    GlobalApplication.position = position;
                    GlobalApplication.selectedCloud = GlobalApplication.selectedsite.getGroup();
                    GlobalApplication.main_position = SitesGridAdapter.this.main_position;
                    // Registering the view on each tap lets the activity build a context menu for
                    // it; openContextMenu then shows it on a plain tap rather than a long press.
                    context.registerForContextMenu(v);
                    context.openContextMenu(v);

                } catch (Exception e) {
                    // Any exception while storing the selection or opening the menu is reported
                    // with a centered long toast instead of propagating.
                    Toast toast = Toast.makeText(context,
                            context.getResources().getString(R.string.error_ocurred),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    e.printStackTrace();
                }
            }
        });

        Site item = getItem(position);
        textName.setText(item.getName());
        try {
            Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(ApplicationUtils.getCornerSizeForTransformation(context)).oval(false).build();
            // The literal text "null" marks a site without its own image; a real null from
            // getImage throws here and is caught below, leaving the icon unset.
            if (item.getImage().equals("null")) {
                Picasso.with(context).load(Config.user.getDefaultImage()).transform(transformation)
                        .placeholder(R.drawable.site_image).error(R.drawable.site_image).into(imageIcon);
            } else if (item.getImage().contains(".php")) {
                // Addresses containing ".php" are fetched through RequestManager with the
                // authentication result and a device header rather than by Picasso, and the result
                // is cached as the site name plus ".jpg" in the private "lmoDir" directory; two
                // sites with the same name share one file.
                ContextWrapper cw = new ContextWrapper(context);
                File directory = cw.getDir("lmoDir", Context.MODE_PRIVATE);
                File temp_file = new File(directory, item.getName() + ".jpg");
                // Once the file exists it is shown as is, so a changed image at the address is not
                // fetched again while the file remains.
                if (temp_file.exists()) {
                    Picasso.with(context).load(temp_file).transform(transformation).into(imageIcon);
                } else {
                    Holder holder = new Holder();
                    holder.tempFile = temp_file;
                    holder.imageIcon = imageIcon;
                    holder.url = item.getImage();
                    holder.context = context;
                    holder.transformation = transformation;

                    new getBitmapFromURLTask().execute(holder);
                }
            } else {
                Picasso.with(context).load(item.getImage()).transform(transformation)
                        .placeholder(R.drawable.site_image).error(R.drawable.site_image).into(imageIcon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowView;
    }

    /**
     * Downloads on a background thread, then stores and shows the image on the main thread;
     * onPostExecute relies on the holder that doInBackground saved in the same task instance.
     */
    static class getBitmapFromURLTask extends AsyncTask<Holder, Bitmap, Bitmap> {
        Holder holder;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("getBitmapFromURLTask", "onPreExecute");
        }

        @Override
        protected Bitmap doInBackground(Holder... params) {
            holder = params[0];
            Bitmap bitmap = null;
            try {
                bitmap = RequestManager.getBitmapFromURL(holder.url, GlobalApplication.resultOfAuthenticating, "application/json", GlobalApplication.getDeviceHeader(holder.context));
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // On ClientProtocolException or IOException the result stays null, so onPostExecute
            // writes no file and the next getView for this site tries the download again.
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            Log.e("getBitmapFromURLTask", "onPostExecute");
            if (bitmap != null) {
                // An identity matrix over the full bounds gives a copy with the source's width and
                // height; no scaling happens.
                Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), new Matrix(), true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // JPEG quality 30 of 100 keeps cached files small at the cost of visible
                // compression.
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 30, bytes);
                FileOutputStream fo = null;
                try {
                    fo = new FileOutputStream(holder.tempFile);
                    fo.write(bytes.toByteArray());
                    fo.close();
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } finally {
                    if (fo != null) {
                        try {
                            fo.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
                // Both bitmaps are released once their bytes are on disk; the displayed image is
                // decoded again by Picasso from the saved file.
                bitmap.recycle();
                resizedBitmap.recycle();

                if (holder.transformation == null) {
                    Picasso.with(holder.context).load(holder.tempFile).into(holder.imageIcon);
                } else {
                    Picasso.with(holder.context).load(holder.tempFile).transform(holder.transformation).into(holder.imageIcon);
                }
            }
        }
    }

    /**
     * Bundles everything one download needs, since AsyncTask passes a single parameter type; the
     * ImageView and Context are held until the task finishes.
     */
    static class Holder {
        ImageView imageIcon;
        Context context;
        File tempFile;
        Transformation transformation;
        String url;
    }
}
