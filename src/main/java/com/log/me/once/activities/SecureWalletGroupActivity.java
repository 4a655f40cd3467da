/*
 * Shows the user's wallet cards grouped by category in an expandable list, loaded page by page
 * from the server's notes endpoint or, in offline mode, from a JSON copy kept in the user's
 * preferences under "offline_secure_wallet_group_list". Category ids and titles come from the
 * bundled wallet_type.json asset, which links each card's type text to a group. parseResponse and
 * addNoteLocally both feed three shared structures (hashCategoryVC, listAvailableCategory and
 * notesCategoryVCArrayList) and then call bindAdapter to show them. Add, edit and delete results
 * come back from AddSecureWalletGroupActivity through onActivityResult, which patches those
 * structures and the cached JSON instead of reloading. initControls must run before the first
 * load, because parsing needs the category maps and the views it sets up.
 */
package com.log.me.once.activities;

import android.app.ProgressDialog;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.log.me.once.R;
import com.log.me.once.adapters.SecureWalletExpandableAdapter;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.customview.swipeDelete.SwipeMenu;
import com.log.me.once.customview.swipeDelete.SwipeMenuItem;
import com.log.me.once.database.SQLiteHelper;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.models.SecureWalletTypeVC;
import com.log.me.once.models.SecureWalletVC;
import com.log.me.once.utils.EndlessScrollListener;
import com.log.me.once.utils.FirebaseEvents;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the buttons, text watcher for the search box and
 * child-click listener for the card list.
 */
public class SecureWalletGroupActivity extends FanBaseActivity2 implements
        View.OnClickListener, TextWatcher, ExpandableListView.OnChildClickListener {
	private static final String TAG = "SecureWalletGroup";
	/**
	 * Stays null until the first page with at least one card reaches bindAdapter; later pages and
	 * deletes call appendList on this same instance.
	 */
	SecureWalletExpandableAdapter secureNoteExpandableAdapter;
	private LinearLayout imgAddNote;
	private LinearLayout llMain;
	private LinearLayout llyout_search;
	private Button btnAddCard;
	private LinearLayout llGoAdFree;
	private EditText etSearch;
	private LinearLayout llEmptyCardInfo;
	LinearLayout imgHome;
	LinearLayout fanmenu;
	ExpandableListView lvSecureNote;
	private AsynDeleteSecureNote asynDeleteSecureNote;
	private SQLiteHelper sqLiteHelper;

	/**
	 * Request codes that onActivityResult uses to tell an edit result from an add result.
	 */
	private final int EDIT_REQ = 123;
	private final int ADD_REQ = 321;

	/**
	 * pageNum counts pages requested and is 0 before the first request; bindAdapter treats pageNum
	 * 1 as the first page. limit is the page size sent to the server, totalNotes is the server's
	 * "total" and dataArrived sums the notes received; the last two decide whether scrolling
	 * fetches more.
	 */
	int pageNum = 0, limit = 10, totalNotes = 0, dataArrived = 0;

	/**
	 * The groups the adapter shows, each holding a type id, a title and its card list.
	 */
	ArrayList<SecureWalletTypeVC> notesCategoryVCArrayList = new ArrayList<>();
	ArrayList<SecureWalletVC> notesList = new ArrayList<>();
	/**
	 * Cards keyed by category type id; a key exists only while that category has at least one
	 * card.
	 */
	private HashMap<Integer, ArrayList<SecureWalletVC>> hashCategoryVC = new HashMap<>();

	/**
	 * Both maps are filled once from the asset: id to title for group headings, and title to id
	 * for turning a card's type text into its group id.
	 */
	private HashMap<Integer, String> hashCategoryName = new HashMap<>();
	private HashMap<String, Integer> hashCategoryId = new HashMap<>();
	private JSONObject jsonCategory;

	/**
	 * Type ids in the order their first card arrived; on the first page this order fixes the order
	 * of the groups.
	 */
	private ArrayList<Integer> listAvailableCategory = new ArrayList<>();

	/**
	 * Sent as the category query parameter of every page request.
	 */
	private String catIdForCredit = "5";
	AdBannerControl adBanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FirebaseEvents.addFirebaseEvent(this,"LIST_SECURE_WALLETS",new Bundle());
		initBasecontrols(R.layout.secure_wallet_group_new, R.layout.fan);

		adBanner = new AdBannerControl(this);
		LinearLayout layad = (LinearLayout) findViewById(R.id.layad);
		adBanner.loadBanner(layad);

		// The helper is registered with GlobalApplication.addToRecent under this screen's constant
		// before the controls are set up.
		sqLiteHelper = new SQLiteHelper(this);
		GlobalApplication.addToRecent(sqLiteHelper, SQLiteHelper.SECURE_WALLET_ACTIVITY);
		initControls();
		// Needs initControls done first, since parseResponse reads hashCategoryId and the search
		// and empty-state views.
		getSecureNotes();
	}

	private void initControls() {
		// If the asset can't be read or parsed, the exception is printed and both category maps
		// stay empty, so every later type lookup fails.
		try {
			jsonCategory = new JSONObject(loadJSONFromAsset());
			JSONArray jsonArray = jsonCategory.getJSONArray("category");
			int i,count = jsonArray.length();
			for (i = 0; i < count; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				hashCategoryName.put(jsonObject.getInt("id"),jsonObject.getString("title"));
				hashCategoryId.put(jsonObject.getString("title"),jsonObject.getInt("id"));
			}
		}catch (Exception exx2){
			exx2.printStackTrace();
		}

		imgAddNote = (LinearLayout) findViewById(R.id.llBtnMenu_dashboard);
		imgAddNote.setOnClickListener(this);
		etSearch = (EditText) findViewById(R.id.et_search_secure);
		etSearch.addTextChangedListener(this);

		imgHome = (LinearLayout) findViewById(R.id.img_home);
		imgHome.setOnClickListener(this);
		fanmenu = (LinearLayout) findViewById(R.id.fanmenu);
		fanmenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drawerLayout.openDrawer(drawerView);
			}
		});
		lvSecureNote = (ExpandableListView) findViewById(R.id.lv_secure_wallet);
		// Returning true consumes group clicks, so tapping can't collapse a group; bindAdapter and
		// the search keep every group expanded.
		lvSecureNote.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
				return true;
			}
		});
		lvSecureNote.setOnChildClickListener(this);
		// Example: with total 25 and limit 10, pages bring dataArrived to 10, 20 and then 25,
		// after which scrolling requests nothing. Offline mode never pages here because
		// getSecureNotes parses the whole cached list at once.
		lvSecureNote.setOnScrollListener(new EndlessScrollListener() {

			@Override
			public boolean onLoadMore(int page, int totalItemsCount) {
				if (dataArrived < totalNotes && !GlobalApplication.getIsOfflineMode(SecureWalletGroupActivity.this)) {
					getSecureNotes();
					return true;
				}
				return true;
			}
		});

		llGoAdFree = (LinearLayout) findViewById(R.id.ll_ad_free_note);

		// The ad-free prompt is hidden only when a user is present with a license value above 2;
		// with no user, or any lower value, it shows.
		try {
			if (Config.user != null) {
				if (Config.user.getLicense() > 2) {
					llGoAdFree.setVisibility(LinearLayout.GONE);
				} else {
					llGoAdFree.setVisibility(LinearLayout.VISIBLE);
				}
			}else{
				llGoAdFree.setVisibility(LinearLayout.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		llEmptyCardInfo = (LinearLayout) findViewById(R.id.ll_empty_card_info);
		llyout_search = (LinearLayout) findViewById(R.id.llyout_search);
		llMain = (LinearLayout) findViewById(R.id.ll_main);
		btnAddCard = (Button) findViewById(R.id.btn_add_credit_card);
		btnAddCard.setOnClickListener(this);
	}

	/**
	 * The positions are the group and child indexes that onChildClick sent to the edit screen and
	 * that came back with its result; the child index is applied to the hashCategoryVC list of
	 * that group's type. When it is the category's last card, the whole category is dropped from
	 * the map, the group list and listAvailableCategory; otherwise only that card is removed.
	 * isOnlyLocal true is used for edits, where the card is re-added right after; false also
	 * starts the server delete, whose task refreshes the adapter when it finishes.
	 */
	private void deleteNoteLocally(int groupPostion, int childPostion, boolean isOnlyLocal) {
		ArrayList<SecureWalletVC> noteTempList = hashCategoryVC.get(notesCategoryVCArrayList.get(groupPostion).getTypeId());
		int size = noteTempList.size();
		int noteIdDeleted = noteTempList.get(childPostion).getId();
		int typeIdDeleted = noteTempList.get(childPostion).getTypeId();
		if (size == 1) {
			hashCategoryVC.remove(typeIdDeleted);
			notesCategoryVCArrayList.remove(groupPostion);
			for (int i = 0; i < listAvailableCategory.size(); i++) {
				// The element is unboxed here, so ids are compared by value, and remove(i) then
				// removes by index rather than by value.
				if (listAvailableCategory.get(i) == typeIdDeleted) {
					listAvailableCategory.remove(i);
					break;
				}
			}
		} else {
			hashCategoryVC.get(notesCategoryVCArrayList.get(groupPostion).getTypeId()).remove(childPostion);
		}
		if (!isOnlyLocal) {
			deleteSecureNotes(noteIdDeleted);
		}
	}

	private void deleteNoteLocally(SecureWalletVC note, int oldCatId, int oldNoteId) {
		try {
			ArrayList<SecureWalletVC> noteTempList = hashCategoryVC.get(oldCatId);
			int i, size = noteTempList.size();
			if (size == 1) {
				hashCategoryVC.get(oldCatId).remove(0);
				hashCategoryVC.remove(oldCatId);
				for (i = 0; i < listAvailableCategory.size(); i++) {
					if (listAvailableCategory.get(i) == oldCatId) {
						listAvailableCategory.remove(i);
						break;
					}
				}
			} else {
				for (i = 0; i < size; i++) {
					if (noteTempList.get(i).getId() == oldNoteId) {
						hashCategoryVC.get(oldCatId).remove(i);
						break;
					}
				}
			}
			i = 0;
			size = notesCategoryVCArrayList.size();
			for (i = 0; i < size;i++) {
				if(notesCategoryVCArrayList.get(i).getTypeId() == oldCatId) {
					ArrayList<SecureWalletVC> noteTempList2 = notesCategoryVCArrayList.get(i).getTypeItemList();
					int size2 = noteTempList2.size();
					if(size2 == 0){
						notesCategoryVCArrayList.remove(i);
						break;
					}else {
						int j = 0;
						for (j = 0; j < size2; j++) {
							if (noteTempList2.get(j).getId() == oldNoteId) {
								notesCategoryVCArrayList.get(i).getTypeItemList().remove(j);
								i = size + 1;
								break;
							}
						}
					}
				}
			}
		}catch (Exception eex){
			eex.printStackTrace();
		}
		addNoteLocally(note);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
			case R.id.iv_back_secure_wallet:
				this.finish();
				break;
			case R.id.btn_add_credit_card:
				// Reuses the add button's handler, so both buttons open the add screen with
				// ADD_REQ.
				imgAddNote.performClick();
				break;
			case R.id.tv_cancel_secure_wallet:
				// Clearing the text fires afterTextChanged, which reapplies an empty filter.
				etSearch.clearFocus();
				etSearch.setText("");
				break;
			case R.id.llBtnMenu_dashboard:
				Intent intentAddNote = new Intent(this, AddSecureWalletGroupActivity.class);
				// The same screen is opened with false here and with true from onChildClick, once
				// for adding and once for editing.
				intentAddNote.putExtra("isUpdateRequest", false);
				startActivityForResult(intentAddNote, ADD_REQ);
				break;
			case R.id.img_home/* Home button */:
				Browser.PauseAllWebviews();
				Dashboard.isMobileDashboard = true;
				Dashboard.doGrid = false;
				Starting.goToDashBoard = true;
				startActivity(new Intent(this, Starting.class));
				onBackAction();
				break;
		}
	}

	@Override
	protected void onBackAction() {
		Starting.switchTab(0);
	}

	/**
	 * Online, a task fetches the next page; offline, the whole cached list is parsed at once with
	 * pageNum forced to 1, so bindAdapter builds a fresh adapter.
	 */
	private void getSecureNotes() {
		SharedPreferences _sPref = getUserPreferences(Config.user);
		if(!GlobalApplication.getIsOfflineMode(this)) {
			new AsynSecureNote(_sPref).execute();
		}else {
			pageNum = 1;
			parseResponse(_sPref.getString("offline_secure_wallet_group_list", ""), null);
		}
	}

	private void deleteSecureNotes(int noteId) {
		asynDeleteSecureNote = new AsynDeleteSecureNote(noteId);
		asynDeleteSecureNote.execute();
	}

	/**
	 * Server errors arrive as an "exception" object; only type "session" leads to logout, and
	 * other types leave the screen as it is. A normal response carries a "notes" array and a
	 * "total" count. Each note becomes a card, is grouped into hashCategoryVC and is collected in
	 * tempList; the cards are then merged into the group list and bound.
	 */
	private void parseResponse(String result, ProgressDialog progressDialog) {
		try {
			int i, size;
			ArrayList<SecureWalletVC> tempList = new ArrayList<>();
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.has("exception")) {
				try {
					String type = jsonObject.getJSONObject("exception").getString("type");
					if (type.equals("session")) {
						GlobalApplication.logout(this);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				SecureWalletVC secureNoteVC;
				JSONArray jsonArray = jsonObject.getJSONArray("notes");
				size = jsonArray.length();
				totalNotes = jsonObject.getInt("total");
				// When total is 0 or less, the search bar is hidden and the empty-card panel is
				// raised over the list.
				if (totalNotes <= 0) {
					llyout_search.setVisibility(LinearLayout.GONE);
					llEmptyCardInfo.bringToFront();
				} else {
					llyout_search.setVisibility(LinearLayout.VISIBLE);
				}
				// Counts every entry in the array, including entries that fail to parse below.
				dataArrived += jsonArray.length();
				for (i = 0; i < size; i++) {
					try {
						jsonObject = jsonArray.getJSONObject(i);
						JSONObject jsonObjectAtt = null;
						// A missing "attributes" object leaves jsonObjectAtt null, so each
						// attribute decrypt below throws and is caught, and the plain top-level
						// value read just before is kept.
						try {
							jsonObjectAtt = jsonObject.getJSONObject("attributes");
						} catch (Exception e) {
							e.printStackTrace();
						}
						secureNoteVC = new SecureWalletVC();
						secureNoteVC.setId(jsonObject.getInt("id"));
						secureNoteVC.setColor(jsonObject.optString("color"));
						// Plain values are read first as fallbacks; each field's decrypted value
						// then replaces its fallback in a try of its own, so one failing field
						// doesn't stop the others.
						try {
							secureNoteVC.setNote(jsonObject.optString("body"));
							secureNoteVC.setMonth(jsonObject.optString("month"));
							secureNoteVC.setYear(jsonObject.optString("year"));
							secureNoteVC.setNumber(jsonObject.optString("number"));
							secureNoteVC.setType(jsonObject.optString("type"));
							secureNoteVC.setCode(jsonObject.optString("code"));
							secureNoteVC.setIssuer(jsonObject.optString("issuer"));
							secureNoteVC.setName(jsonObject.optString("name"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							// body is taken from the top level of the note; the remaining fields
							// come from attributes.
							secureNoteVC.setNote(Tools.decrypt(jsonObject.optString("body"), Config.key));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							secureNoteVC.setMonth(Tools.decrypt(jsonObjectAtt.optString("month"), Config.key));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							secureNoteVC.setYear(Tools.decrypt(jsonObjectAtt.optString("year"), Config.key));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							secureNoteVC.setNumber(Tools.decrypt(jsonObjectAtt.optString("number"), Config.key));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							secureNoteVC.setType(Tools.decrypt(jsonObjectAtt.optString("type"), Config.key));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							secureNoteVC.setCode(Tools.decrypt(jsonObjectAtt.optString("code"), Config.key));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							secureNoteVC.setIssuer(Tools.decrypt(jsonObjectAtt.optString("issuer"), Config.key));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							secureNoteVC.setName(Tools.decrypt(jsonObjectAtt.optString("name"), Config.key));
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The type text is matched against the asset titles to get the group id;
						// typeId starts at -1 and keeps that value only if getTypeId throws.
						int typeId = -1;
						try {
							secureNoteVC.setTypeId(hashCategoryId.get(secureNoteVC.getType()));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							typeId = secureNoteVC.getTypeId();
						} catch (Exception e) {
							e.printStackTrace();
						}
						tempList.add(secureNoteVC);
						// Cards of a type already seen join its list; a new type also records its
						// id in listAvailableCategory, so group order follows arrival order.
						if (hashCategoryVC.containsKey(typeId)) {
							ArrayList<SecureWalletVC> noteTempList = hashCategoryVC.get(typeId);
							noteTempList.add(secureNoteVC);
							hashCategoryVC.put(typeId, noteTempList);
						} else {
							ArrayList<SecureWalletVC> noteTempList = new ArrayList<>();
							listAvailableCategory.add(typeId);
							noteTempList.add(secureNoteVC);
							hashCategoryVC.put(typeId, noteTempList);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// append the received notes to the full list
				notesList.addAll(tempList);
				int j;
				size = notesCategoryVCArrayList.size();
				int noteGroupCount;
				// After the first page, each new card is merged into the existing groups. A
				// matching group gets a copied list with the card appended; a card whose type
				// matches no group gets a new group once the scan reaches the last group without a
				// match. Example: groups for types 1 and 2 and a card of type 3: neither j=0 nor
				// j=1 matches, so at j=1 (size-1) with flag false a type-3 group is added, size
				// becomes 3 and the scan stops.
				if (size > 0) {
					boolean flag = false;
					for (i = 0; i < tempList.size(); i++) {
						secureNoteVC = tempList.get(i);
						for (j = 0; j < size; j++) {
							if (notesCategoryVCArrayList.get(j).getTypeId() == secureNoteVC.getTypeId()) {
								ArrayList<SecureWalletVC> tmpArrayListVC = new ArrayList<>();
								tmpArrayListVC.addAll(notesCategoryVCArrayList.get(j).getTypeItemList());
								tmpArrayListVC.add(secureNoteVC);
								notesCategoryVCArrayList.get(j).setTypeItemList(tmpArrayListVC);
								flag = true;
							} else if (j == size - 1 && !flag) {
								SecureWalletTypeVC noteTmpVC = new SecureWalletTypeVC();
								noteTmpVC.setTypeId(secureNoteVC.getTypeId());
								noteTmpVC.setTypeName(hashCategoryName.get(secureNoteVC.getTypeId()));
								ArrayList<SecureWalletVC> tmpArrayListVC = new ArrayList<>();
								tmpArrayListVC.add(secureNoteVC);
								noteTmpVC.setTypeItemList(tmpArrayListVC);
								notesCategoryVCArrayList.add(noteTmpVC);
								size = notesCategoryVCArrayList.size();
								break;
							}
						}
						// Reset so the next card's scan starts with no match found.
						flag = false;
					}
				} else {
					// With no groups yet, one group per category is built in listAvailableCategory
					// order, each taking its card list directly from hashCategoryVC.
					noteGroupCount = hashCategoryVC.size();
					for (i = 0; i < noteGroupCount; i++) {
						SecureWalletTypeVC noteTmpVC = new SecureWalletTypeVC();
						noteTmpVC.setTypeId(listAvailableCategory.get(i));
						noteTmpVC.setTypeName(hashCategoryName.get(noteTmpVC.getTypeId()));
						noteTmpVC.setTypeItemList(this.hashCategoryVC.get(listAvailableCategory.get(i)));
						notesCategoryVCArrayList.add(noteTmpVC);
					}
				}

				Log.e(TAG, "parseResponse: hash len : " + hashCategoryVC.size());
				bindAdapter();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8. Any
	 * failure returns an empty string, which the JSON parse in initControls rejects.
	 */
	public String loadJSONFromAsset() {
		String json;
		try {
			InputStream is = getAssets().open("wallet_type.json");

			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			json = new String(buffer, "UTF-8");


		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
		return json;

	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
	}

	/**
	 * The lowercased search text goes to the adapter as a filter, and every group is then expanded
	 * again so matches stay visible.
	 */
	@Override
	public void afterTextChanged(Editable editable) {
		try {
			if (secureNoteExpandableAdapter != null) {
				secureNoteExpandableAdapter.applyFilter(etSearch.getText().toString().toLowerCase(Locale.getDefault()));
			}
			for (int i = 0; i < secureNoteExpandableAdapter.getGroupCount(); i++) {
				lvSecureNote.expandGroup(i);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fetches one page of cards; prefUser holds the per-user preferences where the pages are
	 * cached.
	 */
	class AsynSecureNote extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		SharedPreferences prefUser;

		public AsynSecureNote(SharedPreferences _sPref) {
			prefUser = _sPref;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The blocking dialog shows only for the very first page; later pages load while the
			// list stays usable.
			if (pageNum == 0) {
				progressDialog = new ProgressDialog(SecureWalletGroupActivity.this);
				progressDialog.setMessage("Loading wallet...");
				progressDialog.setCancelable(false);
				if (progressDialog != null) {
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
				}
			}
		}

		@Override
		protected String doInBackground(String... strings) {
			// pageNum is incremented here, before the URL is built, so the first request asks for
			// page 1 and pageNum is already 1 when onPostExecute runs.
			String url = GlobalApplication.SERVER_URL + "/rest/notes/" + "?category=" + catIdForCredit + "&page=" + ++pageNum + "&limit=" + limit;
			String result = RequestManager.excuteRequest(url, GlobalApplication.getAndroidDetail(getApplicationContext()), "", "application/json", "GET", GlobalApplication.getDeviceHeader(SecureWalletGroupActivity.this));
			Log.e(TAG, "url: " + url);
			Log.e(TAG, "doInBackground: result : " + result);
			return result;
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			try {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error error) {
				error.printStackTrace();
			}


			// Page 1 replaces the cached list; later pages append their notes to the cached
			// "notes" array, so the cache holds every page loaded so far for offline use. A failed
			// merge leaves the cache as it was.
			if (result != null && !result.equals("")) {
				if (pageNum == 1) {
					prefUser.edit().putString("offline_secure_wallet_group_list", result).commit();
				} else {
					try {
						JSONObject cached = new JSONObject(prefUser.getString("offline_secure_wallet_group_list", ""));
						JSONArray cachedNotes = cached.getJSONArray("notes");
						JSONArray newNotes = new JSONObject(result).getJSONArray("notes");
						for (int k = 0; k < newNotes.length(); k++) {
							cachedNotes.put(newNotes.get(k));
						}
						cached.put("notes", cachedNotes);
						prefUser.edit().putString("offline_secure_wallet_group_list", cached.toString()).commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			parseResponse(result, progressDialog);

			if (result.equals("")) {
				Toast.makeText(SecureWalletGroupActivity.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
				return;
			}
		}
	}

	/**
	 * Deletes one card by id on the server, or in offline mode hands the delete request to
	 * GlobalApplication. Both paths remove the card from the cached JSON.
	 */
	class AsynDeleteSecureNote extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		int idToDelete;
		boolean deleteFailed;

		AsynDeleteSecureNote(int id) {
			idToDelete = id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(SecureWalletGroupActivity.this);
			progressDialog.setMessage("Deleting wallet...");
			progressDialog.setCancelable(false);
			if (progressDialog != null) {
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
		}

		@Override
		protected String doInBackground(String... strings) {
			JSONArray jsonArray;
			String result = "";
			if (!GlobalApplication.getIsOfflineMode(SecureWalletGroupActivity.this)) {
				result = RequestManager.excuteRequest(GlobalApplication.SERVER_URL + "/rest/notes/" + idToDelete, GlobalApplication.getAndroidDetail(getApplicationContext()), "", "application/json", "DELETE", GlobalApplication.getDeviceHeader(SecureWalletGroupActivity.this));
				Log.e(TAG, "doInBackground: result : " + result);
				// A null or empty reply, or one that has an "exception" key, counts as failure;
				// the parse is wrapped, so a reply that isn't JSON is not by itself a failure. On
				// failure the cache is left untouched and onPostExecute shows the error toast.
				boolean failed = result == null || result.equals("");
				try {
					failed = failed || new JSONObject(result).has("exception");
				} catch (Exception ignored) {
				}
				if (failed) {
					deleteFailed = true;
					return result;
				}
				try {
					SharedPreferences _prefUser = getUserPreferences(Config.user);
					String offlineList = _prefUser.getString("offline_secure_wallet_group_list", "");
					JSONObject jsonResult = new JSONObject(offlineList);
					jsonResult = new JSONObject(offlineList);
					jsonArray = jsonResult.getJSONArray("notes");
					int size = jsonArray.length();
					int posToDelete = -1;
					// The scan keeps the last entry whose id matches, and only that entry is
					// removed.
					for (int i = 0; i < size; i++) {
						JSONObject tmpObj = jsonArray.getJSONObject(i);
						if (tmpObj.optInt("id") == idToDelete) {
							posToDelete = i;
						}
					}
					if (posToDelete != -1)
						jsonArray.remove(posToDelete);

					jsonResult.put("notes", jsonArray);
					_prefUser.edit().putString("offline_secure_wallet_group_list", jsonResult.toString()).commit();
				} catch (Exception exx) {
					exx.printStackTrace();
				}
			} else {
				try {
					SharedPreferences _prefUser = getUserPreferences(Config.user);
					String offlineList = _prefUser.getString("offline_secure_wallet_group_list", "");
					JSONObject jsonResult = new JSONObject(offlineList);
					jsonResult = new JSONObject(offlineList);
					jsonArray = jsonResult.getJSONArray("notes");
					int size = jsonArray.length();
					int posToDelete = -1;
					for (int i = 0; i < size; i++) {
						JSONObject tmpObj = jsonArray.getJSONObject(i);
						if (tmpObj.optInt("id") == idToDelete) {
							posToDelete = i;
						}
					}
					if (posToDelete != -1)
						jsonArray.remove(posToDelete);

					jsonResult.put("notes", jsonArray);
					_prefUser.edit().putString("offline_secure_wallet_group_list", jsonResult.toString()).commit();
					// The same DELETE URL is passed to GlobalApplication.addRequest together with
					// its method and the request function's name.
					String url = GlobalApplication.SERVER_URL + "/rest/notes/" + idToDelete;
					GlobalApplication.addRequest(SecureWalletGroupActivity.this, url, "DELETE", "", "excuteRequest");
				} catch (Exception exx) {
					exx.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String jObj) {
			super.onPostExecute(jObj);

			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			if (deleteFailed) {
				Toast.makeText(SecureWalletGroupActivity.this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
			}
			// The local lists were already changed by deleteNoteLocally before this task started;
			// this pushes them into the adapter with the current search text and switches to the
			// empty panel when no category is left.
			secureNoteExpandableAdapter.appendList(hashCategoryVC, notesCategoryVCArrayList, listAvailableCategory, etSearch.getText().toString().toLowerCase(Locale.getDefault()));
			if (hashCategoryVC.isEmpty()) {
				llEmptyCardInfo.bringToFront();
				llyout_search.setVisibility(LinearLayout.GONE);
			} else {
				llyout_search.setVisibility(LinearLayout.VISIBLE);
			}
		}
	}

	private void createMenu1(SwipeMenu menu) {
		SwipeMenuItem item1 = new SwipeMenuItem(getApplicationContext());
		item1.setBackground(new ColorDrawable(Color.rgb(229, 24, 94)));
		item1.setWidth(dp2px(90));
		item1.setIcon(R.drawable.ic_close);
		item1.setTitle(getString(R.string.delete));
		item1.setTitleColor(Color.WHITE);
		menu.addMenuItem(item1);
	}

	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getResources().getDisplayMetrics());
	}


	/**
	 * The group and child positions travel with the card to the edit screen and come back in its
	 * result, where deleteNoteLocally uses them to find the old entry.
	 */
	@Override
	public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
		Intent intentEditNote = new Intent(SecureWalletGroupActivity.this, AddSecureWalletGroupActivity.class);
		SecureWalletVC secureNoteVC = (SecureWalletVC) secureNoteExpandableAdapter.getChild(i,i1);
		intentEditNote.putExtra("isUpdateRequest", true);
		intentEditNote.putExtra("groupPosition", i);
		intentEditNote.putExtra("childPosition", i1);
		intentEditNote.putExtra("SecureWalletVC", secureNoteVC);
		startActivityForResult(intentEditNote, EDIT_REQ);
		return false;
	}

	/**
	 * Activity Result Handler
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that carry no intent are ignored entirely, whatever their code.
		if (data != null) {
			switch (requestCode) {
				case EDIT_REQ:
					// A true delete flag means the card was deleted from the edit screen, so it is
					// removed both locally and on the server.
					if (data.hasExtra("isDeleteRequest")) {
						if (data.getBooleanExtra("isDeleteRequest", false)) {
							deleteNoteLocally(data.getIntExtra("groupPosition", -1), data.getIntExtra("childPosition", -1), false);
						}
					} else {
						if (resultCode == RESULT_OK) {
							SecureWalletVC secureNoteVC;
							secureNoteVC = data.getParcelableExtra("SecureWalletVC");
							// The type id is recomputed from the type text, because the edit may
							// have moved the card to another category.
							secureNoteVC.setTypeId(hashCategoryId.get(secureNoteVC.getType()));

							// The old entry is removed locally only, with no server call, and the
							// edited card is added back, which also updates the cache and the
							// adapter.
							deleteNoteLocally(data.getIntExtra("groupPosition", -1), data.getIntExtra("childPosition", -1), true);
							addNoteLocally(secureNoteVC);
							lvSecureNote.setSelection(notesList.size());
						} else if (resultCode == RESULT_CANCELED) {
							if (data.getBooleanExtra("isServerIssue", false)) {
								Toast.makeText(this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case ADD_REQ:
					if (resultCode == RESULT_OK) {
						SecureWalletVC secureNoteVC;
						secureNoteVC = data.getParcelableExtra("SecureWalletVC");
						// New cards get their group id from the type text before being added to
						// the structures.
						secureNoteVC.setTypeId(hashCategoryId.get(secureNoteVC.getType()));
						addNoteLocally(secureNoteVC);

					} else if (resultCode == RESULT_CANCELED) {
						// On cancel, a toast appears only when the add screen flags a server
						// issue; it uses the screen's own message if one was sent.
						if (data.getBooleanExtra("isServerIssue", false)) {
							if (data.hasExtra("message")) {
								Toast.makeText(this, data.getStringExtra("message"), Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(this, getResources().getString(R.string.error_ocurred), Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
			}
		}
	}

	/**
	 * Builds an entry in the shape parseResponse reads, with id, color and body at the top level,
	 * and passes each text field through Tools.encrypt with Config.key. Each put has its own try,
	 * so one failing field doesn't drop the others.
	 */
	public void addDataForOffline(SecureWalletVC secureNoteVC) {
		JSONObject jsonObject = new JSONObject();
		// The card's fields are kept encrypted, as the server sends them, under "attributes".
		JSONObject attributes = new JSONObject();
		try {
			jsonObject.put("attributes", attributes);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			jsonObject.put("id", secureNoteVC.getId());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			jsonObject.put("color", secureNoteVC.getColor());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			jsonObject.put("body", Tools.encrypt(secureNoteVC.getNote(), Config.key));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			attributes.put("month", Tools.encrypt(secureNoteVC.getMonth(), Config.key));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			attributes.put("year", Tools.encrypt(secureNoteVC.getYear(), Config.key));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			attributes.put("number", Tools.encrypt(secureNoteVC.getNumber(), Config.key));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			attributes.put("type", Tools.encrypt(secureNoteVC.getType(), Config.key));
		} catch (Exception ex) {
			ex.printStackTrace();
		}


		try {
			attributes.put("code", Tools.encrypt(secureNoteVC.getCode(), Config.key));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			attributes.put("issuer", Tools.encrypt(secureNoteVC.getIssuer(), Config.key));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			attributes.put("name", Tools.encrypt(secureNoteVC.getName(), Config.key));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Any cached entry with the same id is removed and the new one is appended at the end, so
		// an edited card moves to the end of the cache. If nothing is cached yet, or the cache
		// lacks "notes", parsing throws and nothing is stored.
		try {
			SharedPreferences _prefUser = getUserPreferences(Config.user);
			String offlineList = _prefUser.getString("offline_secure_wallet_group_list", "");
			JSONObject jsonResult = new JSONObject(offlineList);
			jsonResult = new JSONObject(offlineList);
			JSONArray jsonArray = jsonResult.getJSONArray("notes");
			int size = jsonArray.length();
			int i = 0, posToDelete = -1;
			for (i = 0; i < size; i++) {
				JSONObject tmpObj = jsonArray.getJSONObject(i);
				if (tmpObj.optInt("id") == secureNoteVC.getId()) {
					posToDelete = i;
				}
			}
			if (posToDelete != -1) {
				jsonArray.remove(posToDelete);
			}
			jsonArray.put(jsonObject);
			jsonResult.put("notes", jsonArray);
			// commit writes synchronously, so the cache is updated before the method returns.
			_prefUser.edit().putString("offline_secure_wallet_group_list", jsonResult.toString()).commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Adds one card to notesList and hashCategoryVC; a new type also gets its own group at the end
	 * of the group list. The card is then written to the offline cache and the list is rebound.
	 */
	private void addNoteLocally(SecureWalletVC secureNoteVC) {
		// Raises the list panel over the empty-card panel, since the list now has at least one
		// card.
		llMain.bringToFront();
		int typeId = secureNoteVC.getTypeId();
		notesList.add(secureNoteVC);
		if (hashCategoryVC.containsKey(typeId)) {
			ArrayList<SecureWalletVC> noteTempList = hashCategoryVC.get(typeId);
			noteTempList.add(secureNoteVC);
			hashCategoryVC.put(typeId, noteTempList);
		} else {
			ArrayList<SecureWalletVC> noteTempList = new ArrayList<>();
			listAvailableCategory.add(typeId);
			noteTempList.add(secureNoteVC);
			hashCategoryVC.put(typeId, noteTempList);
			SecureWalletTypeVC secureWalletTypeVC = new SecureWalletTypeVC();
			secureWalletTypeVC.setTypeId(secureNoteVC.getTypeId());
			secureWalletTypeVC.setTypeName(hashCategoryName.get(secureNoteVC.getTypeId()));
			ArrayList<SecureWalletVC> listTemp = new ArrayList<>();
			listTemp.add(secureNoteVC);
			secureWalletTypeVC.setTypeItemList(listTemp);
			notesCategoryVCArrayList.add(secureWalletTypeVC);
		}
		addDataForOffline(secureNoteVC);
		Log.e(TAG, "parseResponse: hash len : " + hashCategoryVC.size());
		bindAdapter();
	}

	/**
	 * On the first page, a new adapter is created over the shared structures, or the empty panel
	 * is shown when no card arrived. On later pages the existing adapter receives the structures
	 * again with the current search text, so the filter is kept. All groups are then expanded,
	 * since group clicks cannot expand them.
	 */
	private void bindAdapter() {
		if (pageNum == 1) {
			if (notesList.isEmpty()) {
				llyout_search.setVisibility(LinearLayout.GONE);
				llEmptyCardInfo.bringToFront();
			} else {
				llMain.bringToFront();
				llyout_search.setVisibility(LinearLayout.VISIBLE);
				secureNoteExpandableAdapter = new SecureWalletExpandableAdapter(this, hashCategoryVC, notesCategoryVCArrayList, listAvailableCategory, hashCategoryName);
				lvSecureNote.setAdapter(secureNoteExpandableAdapter);
			}
		} else {
			secureNoteExpandableAdapter.appendList(hashCategoryVC, notesCategoryVCArrayList, listAvailableCategory, etSearch.getText().toString().toLowerCase(Locale.getDefault()));
		}
		if (secureNoteExpandableAdapter != null) {
			for (int i = 0; i < secureNoteExpandableAdapter.getGroupCount(); i++) {
				lvSecureNote.expandGroup(i);
			}
		}
	}
}
