/*
 * Fills a grid with the sites of one section and shows each site's name and a rounded-corner icon.
 * On a tap, the section index main_position is copied into GlobalApplication along with the site
 * and its position, and then the activity's context menu opens. Icons whose value contains ".php"
 * are cached as JPEGs named after the site in the app-private "lmoDir" directory. On a cache miss,
 * getBitmapFromURLTask downloads the image in the background, writes the cache file and then loads
 * that file into the cell. Holder bundles what the task needs, and SitesAdapter fills it too.
 */
package com.log.me.once.adapters;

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

import com.log.me.once.R;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Site;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.roundimage.RoundedTransformationBuilder;
import com.log.me.once.utils.ApplicationUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

public class SitesGridAdapter extends ArrayAdapter<Site> {

	private final Activity context;
	int main_position;
	ArrayList<Site> myObjects;

	/**
	 * position is the index of the section this grid shows, kept for the click handler.
	 */
	public SitesGridAdapter(Activity context, ArrayList<Site> rows, int position) {
		super(context, R.layout.row_pwd_manager, rows);
		this.context = context;
		main_position = position;
		myObjects = rows;
	}

	@Override
	public int getCount() {
		return myObjects.size();
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A new cell is inflated on every call; the recycled view passed in is not used.
		view = inflater.inflate(R.layout.row_of_grid_of_sites, parent, false);
		TextView textView = (TextView) view.findViewById(R.id.text_name);
		ImageView imageView = (ImageView) view.findViewById(R.id.icon_site);

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					GlobalApplication.selectedsite = getItem(position);
					GlobalApplication.position = position;
					GlobalApplication.main_position = main_position;
					context.registerForContextMenu(v);
					context.openContextMenu(v);

				} catch (Exception e) {
					Toast toast = Toast.makeText(context,context.getResources().getString(R.string.error_ocurred),Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					e.printStackTrace();
				}
			}
		});

		String item = getItem(position).getName();
		textView.setText(item);

		try {
			// The corner radius comes from ApplicationUtils for this context; oval(false) keeps a
			// rectangle with rounded corners rather than a circle.
			com.squareup.picasso.Transformation transformation = new RoundedTransformationBuilder()
					.cornerRadiusDp(ApplicationUtils.getCornerSizeForTransformation(context))
					.oval(false)
					.build();

			if (getItem(position).getImage().equals("null")) {

				// site_image is shown while loading and if loading fails.
				Picasso.get().load(Config.user.getDefaultImage()).transform(transformation).error(R.drawable.site_image)
						.placeholder(R.drawable.site_image).into(imageView);

			} else if (getItem(position).getImage().contains(".php")) {
				// check if file exists
				ContextWrapper cw = new ContextWrapper(
						context);

				File directory = cw.getDir(
						"lmoDir",
						Context.MODE_PRIVATE);
				// Same naming as SitesAdapter, so a file saved by either adapter is reused by
				// both, and the next bind for this site skips the download.
				File tempFile = new File(directory, item + ".jpg");
				if (tempFile.exists()) {

					Picasso.get().load(tempFile).transform(transformation).into(imageView);

				} else {

					Holder holder = new Holder();
					holder.tempFile = tempFile;
					holder.imageIcon = imageView;
					holder.url = getItem(position).getImage();
					holder.context = context;
					holder.transformation = transformation;
					new getBitmapFromURLTask().execute(holder);
				}
			} else {
				Picasso.get().load(getItem(position).getImage()).transform(transformation)
						.placeholder(R.drawable.site_image).error(R.drawable.site_image).into(imageView);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;

	}

	/**
	 * The download runs off the UI thread; writing the cache and filling the view happen in
	 * onPostExecute.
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
			// The holder is kept in a field because onPostExecute receives only the bitmap.
			this.holder = params[0];

			try {
				// The request carries the stored authentication result and the device header along
				// with the URL.
				Bitmap bitmap = RequestManager.getBitmapFromURL(
						holder.url, GlobalApplication.resultOfAuthenticating, "application/json",
						GlobalApplication.getDeviceHeader(this.holder.context));

				return bitmap;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A protocol or IO failure returns null, and onPostExecute then leaves the icon view
			// as it was.
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			Log.e("getBitmapFromURLTask", "onPostExecute");
			
			if (bitmap!=null) {
				Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0,
						0, bitmap.getWidth(), bitmap
								.getHeight(), new Matrix(), true);

				ByteArrayOutputStream bStream = new ByteArrayOutputStream();
				// Re-encoded as JPEG at quality 30 out of 100 before being written to the cache
				// file.
				newBitmap.compress(Bitmap.CompressFormat.JPEG,
						30, bStream);
				byte[] byteArray = bStream.toByteArray();

				// save to local cache
				try (FileOutputStream fos = new FileOutputStream(holder.tempFile)) {
					fos.write(byteArray);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Both bitmaps are released once the bytes are written; the view is then filled by
				// reloading the cached file.
				bitmap.recycle();
				newBitmap.recycle();

				// Holders built by SitesAdapter carry no transformation, so those icons are drawn
				// unrounded.
				if(holder.transformation==null)
					Picasso.get().load(holder.tempFile).into(holder.imageIcon);
				else
					Picasso.get().load(holder.tempFile).transform(holder.transformation).into(holder.imageIcon);
			}
		}
	}

	/**
	 * Inputs for one download; context is only used to build the device header.
	 */
	static class Holder {
		Context context;
		Transformation transformation;
		File tempFile;
		ImageView imageIcon;
		String url;
	}
}
