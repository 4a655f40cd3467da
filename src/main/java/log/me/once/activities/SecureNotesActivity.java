/*
 * Shows the user's secure notes in an expandable list grouped by category, loading them page by
 * page from the server, decrypting titles and bodies, and letting the user search, add, edit and
 * swipe-delete notes. Each fetch runs in AsynSecureNote, and parseResponse fills notesList, the
 * category-to-notes map, the ordered category ids and the group list. bindAdapter then pushes
 * these into SecureNoteExpandableAdapter. Add and edit go through AddSecureNotesActivity and come
 * back through onActivityResult, which patches the same structures with addNoteLocally and
 * deleteNoteLocally. Deletes change the local structures first and then send a DELETE request, and
 * a failed request triggers a full reload from page 1.
 */
package log.me.once.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import customview.swipeDelete.SwipeMenu;
import customview.swipeDelete.SwipeMenuExpandableCreator;
import customview.swipeDelete.SwipeMenuExpandableListView;
import customview.swipeDelete.SwipeMenuItem;

import database.SQLiteHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.BadPaddingException;

import log.me.once.R;
import log.me.once.adapters.SecureNoteExpandableAdapter;
import log.me.once.extension.Config;
import log.me.once.extension.Tools;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;
import log.me.once.utils.ApplicationUtils;
import log.me.once.utils.EndlessScrollListener;
import log.me.once.utils.FirebaseEvents;

import models.SecureNoteVC;
import models.SecureNotesCategoryVC;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureNotesActivity extends FanBaseActivity2 implements
		View.OnClickListener, TextWatcher,
		ExpandableListView.OnChildClickListener {
	private static final String TAG = "SecureNotesActivity";
	private EditText etSearch;
	private LinearLayout llMain;
	private LinearLayout llGoAdFree, llyout_search;
	private LinearLayout llEmptyCardInfo;
	SecureNoteExpandableAdapter secureNoteExpandableAdapter;
	SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Request codes that tell onActivityResult whether the editor was opened for an existing note
	 * or a new one.
	 */
	private final int EDIT_REQ = 123;
	private final int ADD_REQ = 321;
	/**
	 * Paging counters. pageNum is the last page requested and is incremented just before each
	 * request, so it is 1 after the first fetch. limit is the page size and totalNotes is the
	 * server's "total". creditNotes counts received notes left out of the list, and dataArrived
	 * counts every note received, listed or not.
	 */
	int pageNum = 0, limit = 10, totalNotes = 0, creditNotes = 0,
			dataArrived = 0;
	private AsynDeleteSecureNote asynDeleteSecureNote;
	LinearLayout fanmenu;
	Button imgAddNote;
	LinearLayout imgHome;
	/**
	 * Groups shown by the list, one per category, sorted by category name in bindAdapter.
	 */
	ArrayList<SecureNotesCategoryVC> notesCategoryVCArrayList = new ArrayList<>();

	private JSONObject jsonCategory;
	private SQLiteHelper sqLiteHelper;
	private ImageView tvCancel;
	SwipeMenuExpandableListView lvSecureNote;

	/**
	 * Every note currently listed, across all categories. Whether it is empty decides if the
	 * loading dialog appears and if bindAdapter fetches another page on its own.
	 */
	ArrayList<SecureNoteVC> notesList = new ArrayList<>();
	/**
	 * Category id to the notes listed under it, filled while parsing and patched by the local add
	 * and delete methods.
	 */
	private HashMap<Integer, ArrayList<SecureNoteVC>> hashCategoryVC = new HashMap<>();
	/**
	 * Category id to the title read from the bundled category asset, used for group names.
	 */
	private HashMap<Integer, String> hashCategoryName = new HashMap<>();
	/**
	 * Category ids in the order they were first seen; when no groups exist yet, it gives the order
	 * in which parseResponse builds them.
	 */
	private ArrayList<Integer> listAvailableCategory = new ArrayList<>();
	private SharedPreferences pref;
	SharedPreferences deviceSharedPreferences;

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void addBanner() {
		LinearLayout layAdView = (LinearLayout) findViewById(R.id.layad);
		GlobalApplication.showAds(layAdView);
	}


	/**
	 * initControls must run before getSecureNotes, because parseResponse uses the views and the
	 * category names it sets up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle params = new Bundle();
		FirebaseEvents.addFirebaseEvent(this,"LIST_SECURE_NOTES",params);
		initBasecontrols(R.layout.secure_notes_new, R.layout.fan);
		addBanner();
		sqLiteHelper = new SQLiteHelper(this);
		GlobalApplication.addToRecent(sqLiteHelper, 8);
		pref = getSharedPreferences(GlobalApplication.PREFS_NAME,
				Context.MODE_PRIVATE);
		deviceSharedPreferences = getSharedPreferences(
				GlobalApplication.PREFS_NAME, Context.MODE_PRIVATE);

		swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
		llyout_search = findViewById(R.id.llyout_search);
		initControls();
		getSecureNotes();
		// The spinner is stopped at once; the reload finishes later on its own task, and the
		// first-page dialog shows instead because notesList is now empty.
		swipeRefreshLayout.setOnRefreshListener(() -> {
			reloadNotes();
			swipeRefreshLayout.setRefreshing(false);
		});
	}

	/**
	 * Resets every list and counter, so the next fetch asks for page 1 again and bindAdapter,
	 * seeing pageNum == 1, builds a fresh adapter instead of appending.
	 */
	private void reloadNotes() {
		notesCategoryVCArrayList.clear();
		hashCategoryVC = new HashMap<>();
		listAvailableCategory.clear();
		notesList.clear();
		pageNum = 0;
		dataArrived = 0;
		creditNotes = 0;
		getSecureNotes();
	}

	private void initControls() {
		try {
			// Builds the id-to-title map from the bundled category file; if parsing fails the map
			// stays empty and group names come out null.
			jsonCategory = new JSONObject(loadJSONFromAsset());
			JSONArray jsonArray = jsonCategory.getJSONArray("category");
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				hashCategoryName.put(object.getInt("id"),
						object.getString("title"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		imgAddNote = findViewById(R.id.img_add_secure_note);
		imgAddNote.setOnClickListener(this);
		imgHome = findViewById(R.id.img_home);
		imgHome.setOnClickListener(this);
		tvCancel = findViewById(R.id.tv_cancel_secure_note);
		tvCancel.setOnClickListener(this);
		etSearch = findViewById(R.id.et_search_secure);
		etSearch.addTextChangedListener(this);
		fanmenu = findViewById(R.id.fanmenu);
		fanmenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(drawerView);

			}
		});
		lvSecureNote = findViewById(R.id.lv_secure_note);
		// Loads the next page only while listed plus skipped notes are fewer than the server
		// total. For example, a total of 25 with 8 listed and 2 skipped after page 1 gives 10 <
		// 25, so page 2 is fetched.
		lvSecureNote.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public boolean onLoadMore(int page, int totalItemsCount) {
				if (notesList.size() + creditNotes < totalNotes)
					getSecureNotes();

				return true;
			}
		});

		llGoAdFree = findViewById(R.id.ll_ad_free_note);
		try {
			// A license value above 2 hides the ad-free prompt; if reading it throws, the prompt
			// keeps the visibility set in the layout.
			if (Config.user.getLicense() > 2) {
				llGoAdFree.setVisibility(View.GONE);
			} else {
				llGoAdFree.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (listAvailableCategory.size() > 0)
			lvSecureNote.setVisibility(View.VISIBLE);
		secureNoteExpandableAdapter = new SecureNoteExpandableAdapter(
				SecureNotesActivity.this, hashCategoryVC,
				notesCategoryVCArrayList, listAvailableCategory,
				hashCategoryName);
		lvSecureNote.setAdapter(secureNoteExpandableAdapter);
		// Consuming group clicks stops groups from collapsing; they are expanded in bindAdapter
		// and after each search.
		lvSecureNote.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
										int groupPosition, long id) {
				return true;
			}
		});
		lvSecureNote.setOnChildClickListener(this);
		// The swipe delete removes the note locally and, because requestFromList is false, also
		// asks the server to delete it.
		lvSecureNote.setOnMenuItemClickListener(new SwipeMenuExpandableListView.OnMenuItemClickListenerForExpandable() {

			@Override
			public boolean onMenuItemClick(final int groupPosition,
										   final int childPosition, SwipeMenu menu, int index) {
				deleteNoteLocally(groupPosition, childPosition, false);
				return false;
			}
		});

		llEmptyCardInfo = findViewById(R.id.ll_empty_card_info);
		llMain = findViewById(R.id.ll_main);

		SwipeMenuExpandableCreator creator = new SwipeMenuExpandableCreator() {

			@Override
			public void createGroup(SwipeMenu menu) {

			}

			@Override
			public void createChild(SwipeMenu menu) {
				// Only children of view type 0 get the delete action; groups and other rows get no
				// swipe menu.
				if (menu.getViewType() == 0) {
					createMenu1(menu);
				}
			}

		};
		lvSecureNote.setMenuCreator(creator);

	}

	/**
	 * Removes the note at a group and child position from hashCategoryVC. When it was the
	 * category's last note, the group and its id in listAvailableCategory are dropped too and the
	 * adapter is rebound. The positions index notesCategoryVCArrayList and the map's list
	 * directly, so they must match the current order. Any exception, such as a stale position, is
	 * logged and ends the call before the server request. With requestFromList true only local
	 * data changes, which the edit flow uses before re-adding the updated note.
	 */
	private void deleteNoteLocally(int groupPosition, int childPosition,
								   boolean requestFromList) {
		try {
			int cId = notesCategoryVCArrayList.get(groupPosition)
					.getCategoryId();
			ArrayList<SecureNoteVC> listSecureNoteVCs = hashCategoryVC.get(cId);
			int cSize = listSecureNoteVCs.size();
			int noteId = listSecureNoteVCs.get(childPosition).getNoteId();
			int categoryId = listSecureNoteVCs.get(childPosition)
					.getCategoryId();
			// With one note left the whole category goes. For example, deleting the only note of
			// category 3 removes key 3, its group, and 3 from listAvailableCategory.
			if (cSize == 1) {
				hashCategoryVC.remove(categoryId);
				notesCategoryVCArrayList.remove(groupPosition);
				try {
					for (int p = 0; p < listAvailableCategory.size(); p++) {
						if (listAvailableCategory.get(p).intValue() == categoryId) {
							listAvailableCategory.remove(p);
							bindAdapter();
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				hashCategoryVC
						.get(notesCategoryVCArrayList.get(groupPosition)
								.getCategoryId()).remove(childPosition);
			}
			if (!requestFromList) {
				deleteSecureNotes(noteId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void deleteNoteLocally(SecureNoteVC secureNoteVC, int cId,
								   int childIndex) {
		try {
			ArrayList<SecureNoteVC> listSecureNoteVCs = hashCategoryVC.get(cId);
			int cSize = listSecureNoteVCs.size();
			if (cSize == 1) {
				hashCategoryVC.remove(cId);
				for (int p = 0; p < listAvailableCategory.size(); p++) {
					if (listAvailableCategory.get(p).intValue() == cId) {
						listAvailableCategory.remove(p);
						break;
					}
				}
			} else {
				for (int i = 0; i < cSize; i++) {
					if (listSecureNoteVCs.get(i).getNoteId() == childIndex) {
						hashCategoryVC.get(cId).remove(i);
						break;
					}
				}
			}
			int catSize = notesCategoryVCArrayList.size();
			for (int i = 0; i < catSize; i++) {
				if (notesCategoryVCArrayList.get(i).getCategoryId() == cId) {
					ArrayList<SecureNoteVC> listSecureNoteVCs1 = notesCategoryVCArrayList
							.get(i).getCategoryItemList();
					if (listSecureNoteVCs1.size() == 1) {
						notesCategoryVCArrayList.remove(i);
						break;
					}
					for (int j = 0; j < listSecureNoteVCs1.size(); j++) {
						if (listSecureNoteVCs1.get(j).getNoteId() == childIndex) {
							notesCategoryVCArrayList.get(i)
									.getCategoryItemList().remove(j);
							i = catSize + 1;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		addNoteLocally(secureNoteVC);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.img_add_secure_note:

			Intent intent = new Intent(SecureNotesActivity.this,
					AddSecureNotesActivity.class);
			intent.putExtra("isUpdateRequest", false);
			startActivityForResult(intent, ADD_REQ);
			break;
		// Home sets static flags on Dashboard and Starting, starts Starting, then calls
		// onBackPressed, which here switches tabs rather than finishing.
		case R.id.img_home:
			Browser.PauseAllWebviews();
			Dashboard.isMobileDashboard = true;
			Dashboard.doGrid = false;
			Starting.goToDashBoard = true;
			startActivity(new Intent(SecureNotesActivity.this, Starting.class));
			onBackPressed();
			break;
		// Clearing the text goes through afterTextChanged, which resets the filter. The case then
		// falls into default.
		case R.id.tv_cancel_secure_note:
			etSearch.clearFocus();
			etSearch.setText("");
		default:
			break;
		}
	}

	/**
	 * Back is overridden without calling super, so the activity is not finished here; Starting is
	 * asked to show tab 0 instead.
	 */
	@Override
	public void onBackPressed() {
		Starting.switchTab(0);
	}

	/**
	 * Each call starts a new fetch task, which requests the page after pageNum.
	 */
	private void getSecureNotes() {
		new AsynSecureNote().execute();
	}

	private void deleteSecureNotes(int id) {
		asynDeleteSecureNote = new AsynDeleteSecureNote(id);
		asynDeleteSecureNote.execute();
	}

	/**
	 * Null or empty counts as an error, and so does a JSON object with an "exception" key. A body
	 * that is not a JSON object counts as success. For example, {"exception":{}} is an error while
	 * a plain ok is not.
	 */
	private boolean isErrorResponse(String result) {
		if (result == null || result.equals(""))
			return true;
		try {
			return new JSONObject(result).has("exception");
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Turns one page into notes, merges them into the shared structures and calls bindAdapter. An
	 * "exception" of type "session" closes the dialog and logs the user out, and other exception
	 * types are ignored. A JSON error anywhere ends the page before bindAdapter runs.
	 */
	private void parseResponse(String respnse,
            ProgressDialog loadingProgressDialog) {
		try {
			ArrayList<SecureNoteVC> tNotes = new ArrayList<>();
			JSONObject jsonObject = new JSONObject(respnse);
			if (jsonObject.has("exception")) {
				try {
					if (jsonObject.getJSONObject("exception").getString("type")
							.equals("session")) {
						if (loadingProgressDialog != null) {
							loadingProgressDialog.dismiss();
						}
						GlobalApplication.logout(this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// A total of zero or less hides the search bar and raises the empty-state view.
				totalNotes = jsonObject.getInt("total");
				if (totalNotes <= 0) {
					llyout_search.setVisibility(View.GONE);
					llEmptyCardInfo.bringToFront();
				} else {
					llyout_search.setVisibility(View.VISIBLE);
				}
				JSONArray jsonArray = jsonObject.getJSONArray("notes");
				int len = jsonArray.length();
				// Counts every note received, skipped ones included, so bindAdapter can tell
				// whether the server still holds more.
				dataArrived += jsonArray.length();
				for (int i = 0; i < len; i++) {
					SecureNoteVC secureNoteVC = new SecureNoteVC();
					JSONObject job = jsonArray.getJSONObject(i);
					JSONObject attributeObj = job.optJSONObject("attributes");
					// Notes without a "category" keep -1 and form their own group.
					int category = -1;
					// Notes tied to a site or in category 5 are counted as
					// credit notes and left out of this list.
					if (job.has("site")) {
						creditNotes++;
					} else {
						if (job.has("category")) {
							category = job.getInt("category");
						}
						if (category == 5) {
							creditNotes++;
						} else {
							secureNoteVC.setSiteId(job.optInt("site"));
							secureNoteVC.setCategoryId(category);
							secureNoteVC.setNoteId(job.optInt("id"));
							secureNoteVC.setTitle(job.optString("title"));
							secureNoteVC.setBody(job.optString("body"));
							secureNoteVC.setColor(job.optString("color"));
							secureNoteVC.setFlag(job.optInt("flags"));
							// Title and body start as received and are decrypted only when
							// GlobalApplication.key is set. The user's key is tried first, and the
							// shared key is used on BadPaddingException. Any other failure keeps
							// the received text. Attributes are stored only inside this same
							// branch.
							try {
								if (GlobalApplication.key != null) {
									try {
										secureNoteVC.setBody(Tools.decrypt(
												job.optString("body"), Tools.key(Config.user)));
									} catch (BadPaddingException e) {
										// Fall back to the shared key when the user key fails
										e.printStackTrace();
										String decrypt=Tools.decrypt(
														job.optString("body"), GlobalApplication.key);
										secureNoteVC.setBody(decrypt);
									} catch (Exception e) {
										e.printStackTrace();
									}
									try {
									secureNoteVC.setTitle(Tools.decrypt(
											job.optString("title"), Tools.key(Config.user)));
									} catch (BadPaddingException e) {
										// Fall back to the shared key when the user key fails
										e.printStackTrace();
										secureNoteVC.setTitle(Tools.decrypt(
												job.optString("title"), GlobalApplication.key));
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (attributeObj != null) {
										secureNoteVC.setAttributeJSON(attributeObj.toString());
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							tNotes.add(secureNoteVC);
							// Appends to the category's list, or starts a list and records the id
							// in listAvailableCategory so first-seen order is kept.
							if (hashCategoryVC.containsKey(category)) {
								ArrayList<SecureNoteVC> secureNoteVCs = hashCategoryVC
										.get(category);
								secureNoteVCs.add(secureNoteVC);
								hashCategoryVC
										.put(category, secureNoteVCs);
							} else {
								ArrayList<SecureNoteVC> secureNoteVCs = new ArrayList<>();
								listAvailableCategory
										.add(category);
								secureNoteVCs.add(secureNoteVC);
								hashCategoryVC
										.put(category, secureNoteVCs);
							}
						}
					}
				}
				notesList.addAll(tNotes);
				// m is read again for each note, so groups added for earlier notes are scanned. A
				// new group is created only when the scan reaches the last group with no match.
				int m = notesCategoryVCArrayList.size();
				if (m > 0) {
					boolean added = false;
					for (int i = 0; i < tNotes.size(); i++) {
						SecureNoteVC secureNoteVC = tNotes.get(i);
						added = false;
						m = notesCategoryVCArrayList.size();
						for (int j = 0; j < m; j++) {
							if (notesCategoryVCArrayList.get(j).getCategoryId() == secureNoteVC
									.getCategoryId()) {
								// The group's list is rebuilt as a new list holding its old
								// entries plus this note, then set back on the group.
								ArrayList<SecureNoteVC> secureNoteVCs = new ArrayList<>();
								secureNoteVCs
										.addAll(notesCategoryVCArrayList.get(j)
												.getCategoryItemList());
								secureNoteVCs.add(secureNoteVC);
								notesCategoryVCArrayList.get(j)
										.setCategoryItemList(secureNoteVCs);
								added = true;
							} else if (j == m - 1 && !added) {
								SecureNotesCategoryVC secureNotesCategoryVC = new SecureNotesCategoryVC();
								secureNotesCategoryVC
										.setCategoryId(secureNoteVC
												.getCategoryId());
								secureNotesCategoryVC.setCategoryName(hashCategoryName
										.get(secureNoteVC.getCategoryId()));
								ArrayList<SecureNoteVC> secureNoteVCs = new ArrayList<>();
								secureNoteVCs.add(secureNoteVC);
								secureNotesCategoryVC
										.setCategoryItemList(secureNoteVCs);
								notesCategoryVCArrayList
										.add(secureNotesCategoryVC);

							}
						}
					}
				} else {
					// With no groups yet (first page or after a reload), one group is made per map
					// entry. Ids are taken from listAvailableCategory by index, so it must hold
					// exactly the map's keys.
					int len1 = hashCategoryVC.size();
					for (int i = 0; i < len1; i++) {
						SecureNotesCategoryVC secureNotesCategoryVC = new SecureNotesCategoryVC();
						secureNotesCategoryVC
								.setCategoryId(listAvailableCategory
										.get(i));
						secureNotesCategoryVC.setCategoryName(hashCategoryName
								.get(secureNotesCategoryVC.getCategoryId()));
						secureNotesCategoryVC.setCategoryItemList(hashCategoryVC
								.get(listAvailableCategory
										.get(i)));
						notesCategoryVCArrayList
								.add(secureNotesCategoryVC);
					}
				}
				Log.e(TAG, "parseResponse: hash len : " + hashCategoryVC.size());

				bindAdapter();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole asset with one read sized by available() and decodes it as UTF-8. Returns
	 * null if opening or reading fails.
	 */
	public String loadJSONFromAsset() {
		String json;
		try {
			InputStream is = getAssets().open("note_category.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Filters with the query lowercased in the default locale, then expands every group so that
	 * matches show; any exception is logged.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		try {
			String text = etSearch.getText().toString()
					.toLowerCase(Locale.getDefault());
			if (secureNoteExpandableAdapter != null) {
				secureNoteExpandableAdapter.applyFilter(text);
			}
			int len = secureNoteExpandableAdapter.getGroupCount();
			for (int i = 0; i < len; i++) {
				lvSecureNote.expandGroup(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Orders groups by category name, ignoring case. A null name throws inside, and the exception
	 * is caught, so that group compares as equal to any other.
	 */
	class titleComparator implements Comparator<SecureNotesCategoryVC> {

		@Override
		public int compare(SecureNotesCategoryVC obj1,
                SecureNotesCategoryVC obj2) {
			try {
				return obj1.getCategoryName().compareToIgnoreCase(
						obj2.getCategoryName());
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}

		}
	}

	/**
	 * Fetches one page of notes; the result string goes to parseResponse on the UI thread.
	 */
	class AsynSecureNote extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A blocking dialog appears only when nothing is listed yet, so later pages load
			// silently.
			if (notesList.isEmpty()) {
				progressDialog = new ProgressDialog(SecureNotesActivity.this);
				progressDialog.setMessage("Loading Notes...");
				progressDialog.setCancelable(false);
				if (progressDialog != null && !progressDialog.isShowing())
					progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// pageNum is pre-incremented here, so the first request after a reset asks for page 1
			// with a page size of limit.
			String response = RequestManager.excuteRequest(
					GlobalApplication.SERVER_URL + "/rest/notes/?category=-5"
							+ "&page=" + ++pageNum + "&limit=" + limit
							+ "&site=null", GlobalApplication
							.getAndroidDetail(getApplicationContext()), "",
					"application/json", "GET",
					GlobalApplication.getDeviceHeader(SecureNotesActivity.this));
			Log.e(TAG, "doInBackground: notes response received");
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog is passed so that a session error can dismiss it before logout; the
			// isShowing check after it skips a dialog that is already closed.
			parseResponse(result, progressDialog);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// An empty body also shows a generic error toast.
			if (result.equals("")) {
				Toast.makeText(SecureNotesActivity.this,
						getResources().getString(R.string.error_ocurred),
						Toast.LENGTH_LONG).show();
			}

		}
	}

	/**
	 * Sends a DELETE for one note id while a blocking dialog shows.
	 */
	class AsynDeleteSecureNote extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		int idToDelete;

		AsynDeleteSecureNote(int id) {
			idToDelete = id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(SecureNotesActivity.this);
			progressDialog.setMessage("Deleting note...");
			progressDialog.setCancelable(false);
			if (progressDialog != null && !progressDialog.isShowing())
				progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String response = RequestManager.excuteRequest(
					GlobalApplication.SERVER_URL + "/rest/notes/" + idToDelete,
					GlobalApplication.getAndroidDetail(getApplicationContext()),
					"", "application/json",
					"DELETE", GlobalApplication.getDeviceHeader(SecureNotesActivity.this));
			Log.e(TAG, "doInBackground: Deleting Note response received");
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The local removal has already happened, so on failure everything is fetched again
			// from page 1.
			if (isErrorResponse(result)) {
				Toast.makeText(SecureNotesActivity.this,
						getResources().getString(R.string.error_ocurred),
						Toast.LENGTH_LONG).show();
				reloadNotes();
				return;
			}
			// The adapter is refreshed after a successful request, because the note was
			// already removed from the local structures before this task started.
			secureNoteExpandableAdapter.appendList(hashCategoryVC,
					notesCategoryVCArrayList, listAvailableCategory, etSearch
							.getText().toString()
							.toLowerCase(Locale.getDefault()));

			// deleteActivity runs for this note id only after the server accepts the delete.
			sqLiteHelper.deleteActivity(0, idToDelete,GlobalApplication.user_id);
			// An empty map means no notes are left, so the search bar is hidden and the
			// empty-state view is raised.
			if (hashCategoryVC.isEmpty()) {
				llyout_search.setVisibility(View.GONE);
				llEmptyCardInfo.bringToFront();
			} else {
				llyout_search.setVisibility(View.VISIBLE);

			}
		}
	}

	/**
	 * Builds the single delete item of a child's swipe menu, 90 dp wide, with a fixed background
	 * colour.
	 */
	private void createMenu1(SwipeMenu menu) {
		SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
		deleteItem.setBackground(new ColorDrawable(Color.rgb(0xE5, 0x18, 0x5E)));
		deleteItem.setWidth(dp2px(90));
		deleteItem.setIcon(R.drawable.ic_close);
		deleteItem.setTitle(getString(R.string.delete));
		deleteItem.setTitleColor(Color.WHITE);
		menu.addMenuItem(deleteItem);
	}

	/**
	 * Converts dp to pixels with the screen density; for example, 90 dp at density 2.0 gives 180
	 * px, and the cast drops any fraction.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	/**
	 * Opens the editor with the note and its group and child positions. These come back in the
	 * result, so the old copy can be removed from the same place.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
								int groupPosition, int childPosition, long id) {
		Intent intent = new Intent(SecureNotesActivity.this,
				AddSecureNotesActivity.class);
		SecureNoteVC secureNoteVC = (SecureNoteVC) secureNoteExpandableAdapter
				.getChild(groupPosition, childPosition);
		intent.putExtra("groupPosition", groupPosition);
		intent.putExtra("childPosition", childPosition);
		intent.putExtra("isUpdateRequest", true);
		intent.putExtra("SecureNoteVC", secureNoteVC);
		startActivityForResult(intent, EDIT_REQ);
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null result Intent is ignored, even with RESULT_OK.
		if (data != null) {
			switch (requestCode) {
			case EDIT_REQ:
				try {
					// A delete chosen in the editor removes the note locally and on the server.
					if (data.hasExtra("isDeleteRequest")) {
						if (data.getBooleanExtra("isDeleteRequest", false)) {
							deleteNoteLocally(
									data.getIntExtra("groupPosition", -1),
									data.getIntExtra("childPosition", -1),
									false);
						}
					} else {
						if (resultCode == Activity.RESULT_OK) {
							SecureNoteVC secureNoteVC = data
									.getParcelableExtra("SecureNoteVC");
							// The old copy is removed locally only. It is then dropped from
							// notesList by id and the returned note is added again, so an edit can
							// move it to another category.
							deleteNoteLocally(
									data.getIntExtra("groupPosition", -1),
									data.getIntExtra("childPosition", -1), true);
							for (int i = 0; i < notesList.size(); i++) {
								if (notesList.get(i).getNoteId() == secureNoteVC.getNoteId()) {
									notesList.remove(i);
									break;
								}
							}
							addNoteLocally(secureNoteVC);
							// Scrolls toward the end of the list after the updated note is
							// re-added.
							lvSecureNote.setSelection(notesList.size());
						} else if (resultCode == Activity.RESULT_CANCELED) {
							if (data.getBooleanExtra("isServerIssue", false)) {
								Toast.makeText(
										this,
										getResources().getString(
												R.string.error_ocurred),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case ADD_REQ:
				try {
					// Only the local structures are updated with the new note here.
					if (resultCode == Activity.RESULT_OK) {
						SecureNoteVC secureNoteVC = data
								.getParcelableExtra("SecureNoteVC");
						addNoteLocally(secureNoteVC);
					} else if (resultCode == Activity.RESULT_CANCELED) {
						// A server issue shows the returned message in a dialog when one is
						// present, and otherwise shows a generic toast.
						if (data.getBooleanExtra("isServerIssue", false)) {
							if (data.hasExtra("message"))
								ApplicationUtils.showInfoDialog(this, data.getStringExtra("message"));
							else
								Toast.makeText(
										this,
										getResources().getString(
												R.string.error_ocurred),
										Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Appends a note to notesList and to its category's list. An unseen category also gets a new
	 * id entry and a new one-note group. The main layout is raised over the empty-state view and
	 * the adapter is rebound.
	 */
	private void addNoteLocally(SecureNoteVC secureNoteVC) {
		llMain.bringToFront();
		int category = -1;
		category = secureNoteVC.getCategoryId();
		notesList.add(secureNoteVC);
		if (hashCategoryVC.containsKey(category)) {
			ArrayList<SecureNoteVC> secureNoteVCs = hashCategoryVC
					.get(category);
			secureNoteVCs.add(secureNoteVC);
			hashCategoryVC.put(category, secureNoteVCs);
		} else {
			ArrayList<SecureNoteVC> secureNoteVCs = new ArrayList<>();
			listAvailableCategory.add(category);
			secureNoteVCs.add(secureNoteVC);
			hashCategoryVC.put(category, secureNoteVCs);
			SecureNotesCategoryVC secureNotesCategoryVC = new SecureNotesCategoryVC();
			secureNotesCategoryVC.setCategoryId(secureNoteVC.getCategoryId());
			secureNotesCategoryVC.setCategoryName(hashCategoryName
					.get(secureNoteVC.getCategoryId()));
			ArrayList<SecureNoteVC> secureNoteVCs1 = new ArrayList<>();
			secureNoteVCs1.add(secureNoteVC);
			secureNotesCategoryVC.setCategoryItemList(secureNoteVCs1);
			notesCategoryVCArrayList.add(secureNotesCategoryVC);

		}
		Log.e(TAG, "parseResponse: hash len : " + hashCategoryVC.size());
		bindAdapter();

	}

	/**
	 * On page 1 it builds a new adapter. If nothing is listable yet, it shows the empty state and
	 * fetches the next page while dataArrived < totalNotes; for example, a first page of 10
	 * skipped notes out of 25 leads straight to page 2. On later pages it sorts and calls
	 * appendList with the current search text, so the filter survives. All groups are expanded
	 * either way.
	 */
	private void bindAdapter() {
		if (pageNum == 1) {
			if (notesList.isEmpty()) {
				llyout_search.setVisibility(View.GONE);
				llEmptyCardInfo.setVisibility(View.VISIBLE);
				if (dataArrived < totalNotes) {
					getSecureNotes();
				}
			} else {
				llyout_search.setVisibility(View.VISIBLE);
				llMain.setVisibility(View.VISIBLE);
				Collections.sort(notesCategoryVCArrayList,
						new titleComparator());
				secureNoteExpandableAdapter = new SecureNoteExpandableAdapter(
						SecureNotesActivity.this, hashCategoryVC,
						notesCategoryVCArrayList, listAvailableCategory,
						hashCategoryName);
				lvSecureNote.setAdapter(secureNoteExpandableAdapter);
			}
		} else {
			// On later pages the same automatic fetch happens while nothing is listed yet.
			if (notesList.isEmpty() && dataArrived < totalNotes)
				getSecureNotes();
			else
				llMain.setVisibility(View.VISIBLE);
			Collections.sort(notesCategoryVCArrayList, new titleComparator());
			secureNoteExpandableAdapter.appendList(hashCategoryVC,
					notesCategoryVCArrayList, listAvailableCategory, etSearch
							.getText().toString()
							.toLowerCase(Locale.getDefault()));
		}
		int len = secureNoteExpandableAdapter.getGroupCount();
		for (int i = 0; i < len; i++) {
			lvSecureNote.expandGroup(i);
		}
	}
}
