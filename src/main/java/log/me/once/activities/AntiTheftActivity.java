/*
 * Shows the user's anti-theft devices as a list that is fetched from the server page by page, with
 * a looked-up street address for each device. getDevices sets isLoading and starts an AsyncDevices
 * task, which takes the next page number, downloads that page, and hands the raw body to a
 * ParserTask. The ParserTask builds the devices on a background thread, making one geocoding
 * request per device, then on the UI thread appends them to antiTheftVCs and builds or refreshes
 * the adapter. pageNum, isLoading, totalDevices and antiTheftVCs are shared by the scroll
 * listener, the lifecycle callbacks and both tasks. Tapping a device opens a details screen for a
 * result, and an OK result removes that device from the list.
 */
package log.me.once.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import database.SQLiteHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import log.me.once.R;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;
import log.me.once.utils.FirebaseEvents;

import models.AntiTheftVC;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Click handling for views registered with this activity goes through onClick, which passes every
 * click on to the base class after its own handling.
 */
public class AntiTheftActivity extends FanBaseActivity2 {


    /**
     * Both fields are opened from the same preferences name with mode 0, so they refer to the same
     * private preferences file.
     */
    SharedPreferences pref, deviceSharedPreferences;

    /**
     * pageNum counts the pages requested so far. It goes up when an AsyncDevices task is created
     * and down when one is cancelled. limit is the page size sent to the server and used in the
     * scroll check.
     */
    int pageNum = 0, limit = 10;
    private RecyclerView listView;
    private AntiTheftRVAdapter antiTheftAdapter;
    private static final String TAG = "AntiTheftActivity";
    /**
     * This holds the server's "total" from the latest parsed page. With total 23 and limit 10,
     * pageNum 3 gives 30, which is not below 23, so scrolling stops asking for pages.
     */
    private int totalDevices;
    private ProgressBar progressBar;
    Handler handler;
    /**
     * Devices from every loaded page accumulate here. After page 1 the adapter holds this same
     * list, so appends and removals show up after a notify call.
     */
    private ArrayList<AntiTheftVC> antiTheftVCs = new ArrayList<>();
    /**
     * This code links startActivityForResult in the item click handler to the check in
     * onActivityResult.
     */
    private int REQ_CODE = 754;
    /**
     * This holds the most recent fetch task, which onStop and the home button cancel.
     */
    private AsyncDevices asyncDevices;
    /**
     * The flag is true from getDevices until the parser finishes or the fetch is cancelled. It
     * keeps onResume and the scroll listener from starting a second fetch at the same time.
     */
    private boolean isLoading;
    private LinearLayout imgHome, llGoAdFree;
    LinearLayout fanmenu;
    private View viewGridHeader;


    /**
     * The method sends a blocking HTTP GET to the geocoding endpoint, so it must run off the UI
     * thread. It reads the whole body as UTF-8 and parses it as JSON. It throws on network or JSON
     * failures and returns "Not Available" when the status is not OK.
     */
    public static String getStringFromLocation(double lat, double lng) throws ClientProtocolException, IOException, JSONException {

        // Locale.ENGLISH keeps a dot as the decimal separator, so 12.5 is formatted as "12.500000"
        // and not "12,500000". The language parameter is the default locale's language code.
        String address = String.format(Locale.ENGLISH, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=" + Locale.getDefault().getLanguage(), lat, lng);
        HttpGet httpGet = new HttpGet(address);
        HttpClient client = new DefaultHttpClient();
        StringBuilder stringBuilder = new StringBuilder();
        int b;
        try {
            HttpResponse response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            Reader reader = new InputStreamReader(stream, "UTF-8");
            try {
                while ((b = reader.read()) != -1) {
                    stringBuilder.append((char) b);
                }
            } finally {
                reader.close();
            }
        } finally {
            // Shutting down the connection manager in a finally block releases the connection even
            // when reading the body throws.
            client.getConnectionManager().shutdown();
        }

        JSONObject jsonObject = new JSONObject(stringBuilder.toString());
        List<String> retList = new ArrayList<>();


        if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
            JSONArray results = jsonObject.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                String indiStr = result.getString("formatted_address");
                Address addr = new Address(Locale.getDefault());
                addr.setAddressLine(0, indiStr);
                retList.add(indiStr);
            }
            // The chain returns the sixth formatted address, or the last one when there are fewer
            // than six. For example, 3 results return index 2, and 8 results return index 5.
            if (retList.size() >= 6) {
                return retList.get(5);
            } else if (retList.size() >= 5) {
                return retList.get(4);
            } else if (retList.size() >= 4) {
                return retList.get(3);
            } else if (retList.size() >= 3) {
                return retList.get(2);
            } else if (retList.size() >= 2) {
                return retList.get(1);
            } else if (retList.size() >= 1) {
                return retList.get(0);
            }
        }

        return "Not Available";
    }


    /**
     * Ads are placed into the layad container. This needs the layout that initBasecontrols has
     * already inflated.
     */
    private void addBanner() {
        LinearLayout layad = findViewById(R.id.layad);
        GlobalApplication.showAds(layad);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseEvents.addFirebaseEvent(AntiTheftActivity.this, "ANTI_THEFT_DEVICE_LIST", new Bundle());
        // The layouts must be inflated before addBanner and initControls look up their views.
        initBasecontrols(R.layout.anti_theft, R.layout.fan);
        addBanner();
        GlobalApplication.addToRecent(new SQLiteHelper(this), 6);
        pref = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
        deviceSharedPreferences = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
        handler = new Handler();
        // The views have to exist before the first fetch, because ParserTask.onPostExecute uses
        // listView and progressBar.
        initControls();
        getDevices();
    }


    /**
     * onResume also runs right after onCreate. At that point getDevices has already set isLoading
     * and made pageNum 1, so no second first-page request starts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A first page cancelled in onStop is requested again here.
        if (!isLoading && pageNum == 0)
            getDevices();

    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back action does not finish this activity. The tab
        // switch takes its place.
        Starting.switchTab(0);
    }

    private void initControls() {
        listView = findViewById(R.id.lv_anti_theft);

        // This is kept final so the scroll listener can read the item count and the first visible
        // position.
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        listView.setLayoutManager(mLayoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());
        imgHome = findViewById(R.id.img_home);
        imgHome.setOnClickListener(this);
        fanmenu = findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(drawerView);
            }
        });
        progressBar = findViewById(R.id.pb_anti_theft);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Upward scrolls and dy of 0 never trigger paging.
                if (dy > 0) //check for scroll down
                {

                    int visibleItemCount = recyclerView.getChildCount();
                    int totalItemCount = mLayoutManager.getItemCount();
                    int pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    // This fires on a downward scroll event while the last item is in view, no
                    // page is loading and the server has more devices.
                    // For example, 7 visible children starting at position 3 in a 10-item list
                    // gives 3 + 7 >= 10, so another page is requested.
                    if (!isLoading && pageNum * limit < totalDevices && (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        Log.v("...", "Last Item Wow !");
                        //Do pagination.. i.e. fetch new data
                        getDevices();

                    }
                }


            }


        });

        LinearLayout llMenuBtn = findViewById(R.id.llBtnMenu_dashboard);
        // Any exception from building the popup menu is only printed, so a failing menu leaves the
        // screen usable.
        llMenuBtn.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             try {

                                                 Browser browser = new Browser();
                                                 browser.initiatePopupMenu(AntiTheftActivity.this, llMenuBtn);
                                             } catch (Exception e) {
                                                 e.printStackTrace();
                                             }

                                         }
                                     }
        );
    }

    /**
     * isLoading is set before the task is built. The task's field initializer then increments
     * pageNum on the UI thread. The thread-pool executor lets this download run alongside other
     * AsyncTasks instead of waiting behind them on the serial executor.
     */
    private void getDevices() {
        Log.e("Antiii", "getDevices: 1");
        isLoading = true;
        asyncDevices = new AsyncDevices();
        if (asyncDevices != null)
            asyncDevices.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The home button pauses web views, sets the static dashboard flags, and opens Starting. It
     * then cancels any running fetch and switches tabs through onBackPressed. super.onClick runs
     * for every view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_home: {

                Log.e(TAG, "onStop: 1");
                Browser.PauseAllWebviews();
                Dashboard.isMobileDashboard = true;
                Dashboard.doGrid = false;
                Starting.goToDashBoard = true;
                Intent i = new Intent(AntiTheftActivity.this, Starting.class);
                startActivity(i);
                if (asyncDevices != null)
                    asyncDevices.cancel(true);
                onBackPressed();
            }
        }
        super.onClick(v);
    }

    /**
     * This uses strict getters, so a missing id, type, name or os throws JSONException and ends
     * the loop. Devices already appended stay in antiTheftVCs. An "exception" object of type
     * "session" logs the user out instead.
     */
    private void parseResult(String result) {
        Log.e("Antiii", "getDevices: 5");
        try {
            final JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.has("exception")) {
                if (jsonObject.getJSONObject("exception").getString("type").equals("session")) {
                    GlobalApplication.logout(AntiTheftActivity.this);
                }
            } else {
                Log.e("Antiii", "getDevices: 6");
                totalDevices = jsonObject.getInt("total");
                JSONArray jsonArray = jsonObject.getJSONArray("devices");
                int count = jsonArray.length();
                JSONObject jsonObject1;
                Log.e("Antiii", "getDevices: 7");
                for (int i = 0; i < count; i++) {
                    Log.e("Antiii", "getDevices: 8");
                    jsonObject1 = jsonArray.getJSONObject(i);
                    AntiTheftVC antiTheftVC = new AntiTheftVC();
                    antiTheftVC.setId(jsonObject1.getInt("id"));
                    antiTheftVC.setType(jsonObject1.getInt("type"));
                    // optDouble yields NaN when "lat" or "lng" is missing or not numeric, and that
                    // value is then sent to the geocoder.
                    antiTheftVC.setLatitude(jsonObject1.optDouble("lat"));
                    antiTheftVC.setLongitude(jsonObject1.optDouble("lng"));
                    try {
                        Log.e("Antiii", "getDevices: 9");
                        antiTheftVC.setAddress(getStringFromLocation(antiTheftVC.getLatitude(), antiTheftVC.getLongitude()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    antiTheftVC.setName(jsonObject1.getString("name"));
                    antiTheftVC.setCreated(jsonObject1.optLong("created"));
                    antiTheftVC.setUpdated(jsonObject1.optLong("updated"));
                    antiTheftVC.setFlag(jsonObject1.optInt("flags"));
                    if (jsonObject1.has("modelName"))
                        antiTheftVC.setModelName(jsonObject1.getString("modelName"));
                    if (jsonObject1.has("serialNumber"))
                        antiTheftVC.setSerialNumber(jsonObject1.getString("serialNumber"));
                    JSONObject osJson = jsonObject1.getJSONObject("os");
                    antiTheftVC.setOsName(osJson.getString("name"));
                    antiTheftVC.setOsVersion(osJson.getString("version"));
                    Log.e("Antiii", "getDevices: 10");

                    antiTheftVCs.add(antiTheftVC);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The removed index is the position extra that the item click handler put on the details
     * intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK && requestCode == REQ_CODE) {
            int position = data.getIntExtra("position", -1);
            antiTheftVCs.remove(position);
            antiTheftAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If the fetch is still running, cancel(true) interrupts it and onCancelled rolls pageNum
     * back. That lets onResume request the first page again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop: ");
        asyncDevices.cancel(true);
    }

    /**
     * This returns "" when the key is missing, is JSON null, or holds "null", "&nbsp" or an empty
     * value. It also returns "" when jObj is null, because the outer catch absorbs that exception.
     */
    public static String GetJSONValue(JSONObject jObj, String Key) {
        String response = "";
        try {
            if (!jObj.isNull(Key)) {
                try {
                    response = jObj.getString(Key);
                    if (response.equals("&nbsp") || response.isEmpty() || response.equals("null"))
                        response = "";
                } catch (JSONException e) {
                    e.printStackTrace();
                    response = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * The method returns 0 when jObj is null or the key is missing, null, or not convertible.
     * getInt also converts numeric strings, so "12" gives 12 and "abc" gives 0.
     */
    public static int GetIntValue(JSONObject jObj, String Key) {
        int response = 0;
        try {
            if (!jObj.isNull(Key))
                try {
                    response = jObj.getInt(Key);
                } catch (JSONException e) {
                    e.printStackTrace();
                    response = 0;
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * A missing or null key gives 0. A present but non-numeric value such as "abc" gives NaN,
     * because optDouble returns NaN instead of throwing.
     */
    public static double GetDoubleValue(JSONObject jObj, String Key) {
        double response = 0;
        try {
            if (!jObj.isNull(Key))
                try {
                    response = jObj.optDouble(Key);
                } catch (Exception e) {
                    e.printStackTrace();
                    response = 0;
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * optLong converts numbers and numeric strings and returns 0 for anything else. A double such
     * as 12.9 becomes 12.
     */
    public static long GetLongValue(JSONObject jObj, String Key) {
        long response = 0;
        try {
            if (!jObj.isNull(Key))
                try {
                    response = jObj.optLong(Key);
                } catch (Exception e) {
                    e.printStackTrace();
                    response = 0;
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * The task parses one page response, which is passed in the constructor. The execute varargs
     * are ignored.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<AntiTheftVC>> {

        String s;

        public ParserTask(String s) {
            this.s = s;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Each field has its own try, so a bad value leaves that field at its default while the
         * rest are still filled. Geocoding runs one device after another, so a page of 10 devices
         * waits on 10 blocking requests before it appears. A "session" exception logs out from
         * this background thread, and totalDevices is written here too.
         */
        @Override
        protected List<AntiTheftVC> doInBackground(String... strings) {
            List<AntiTheftVC> pageVCs = new ArrayList<>();

            try {
                final JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.has("exception")) {
                    if (jsonObject.getJSONObject("exception").getString("type").equals("session")) {
                        GlobalApplication.logout(AntiTheftActivity.this);
                    }
                } else {
                    Log.e("Antiii", "getDevices: 6");
                    totalDevices = jsonObject.getInt("total");
                    JSONArray jsonArray = jsonObject.getJSONArray("devices");
                    int count = jsonArray.length();
                    JSONObject jsonObject1;
                    Log.e("Antiii", "getDevices: 7");
                    for (int i = 0; i < count; i++) {
                        Log.e("Antiii", "getDevices: 8");
                        try {
                            jsonObject1 = jsonArray.getJSONObject(i);
                            AntiTheftVC antiTheftVC = new AntiTheftVC();
                            try {
                                antiTheftVC.setId(GetIntValue(jsonObject1, "id"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                antiTheftVC.setType(GetIntValue(jsonObject1, "type"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                antiTheftVC.setLatitude(GetDoubleValue(jsonObject1, "lat"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                antiTheftVC.setLongitude(GetDoubleValue(jsonObject1, "lng"));
                            } catch (
                                    Exception
                                            e) {
                                e.printStackTrace();
                            }
                            try {
                                Log.e("Antiii", "getDevices: 9");
                                antiTheftVC.setAddress(getStringFromLocation(antiTheftVC.getLatitude(), antiTheftVC.getLongitude()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                antiTheftVC.setName(GetJSONValue(jsonObject1, "name"));
                            } catch (
                                    Exception
                                            e) {
                                e.printStackTrace();
                            }
                            try {
                                antiTheftVC.setCreated(GetLongValue(jsonObject1, "created"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                antiTheftVC.setUpdated(GetLongValue(jsonObject1, "updated"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                antiTheftVC.setFlag(GetIntValue(jsonObject1, "flags"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                antiTheftVC.setModelName(GetJSONValue(jsonObject1, "modelName"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                antiTheftVC.setSerialNumber(GetJSONValue(jsonObject1, "serialNumber"));
                            } catch (
                                    Exception
                                            e) {
                                e.printStackTrace();
                            }
                            // When "os" is missing, osJson stays null. GetJSONValue then returns
                            // "" for both name and version, and the device is still added.
                            JSONObject osJson = null;
                            try {

                                try {
                                    osJson = jsonObject1.getJSONObject("os");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    antiTheftVC.setOsName(GetJSONValue(osJson, "name"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    antiTheftVC.setOsVersion(GetJSONValue(osJson, "version"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.e("Antiii", "getDevices: 10");

                                pageVCs.add(antiTheftVC);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (
                                Exception
                                        e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This returns only this page's devices. onPostExecute appends them to the shared list
            // on the UI thread, so they appear after notifyDataSetChanged.
            return pageVCs;
        }

        /**
         * The page is added to the shared list on the UI thread. The adapter is built only when
         * pageNum is 1, and later pages just notify it.
         */
        @Override
        protected void onPostExecute(List<AntiTheftVC> antiTheftVCS) {
            super.onPostExecute(antiTheftVCS);
            antiTheftVCs.addAll(antiTheftVCS);

            if (pageNum == 1) {
                antiTheftAdapter = new AntiTheftRVAdapter(AntiTheftActivity.this, antiTheftVCs, new ItemOnClickListener() {
                    @Override
                    public void onItemClick(View view, int pos) {
                        try {
                            Intent intent = new Intent(AntiTheftActivity.this, AntiTheftDetailsOnMap.class);
                            // A position above 0 sends the device at pos - 1, so position 3 opens
                            // index 2. Position 0 opens index 0, so positions 0 and 1 both open
                            // the first device.
                            if (antiTheftVCs != null && pos > 0 && antiTheftVCs.size() > 0) {
                                intent.putExtra("AntiTheftVC", (Parcelable) antiTheftVCs.get(pos - 1));
                                intent.putExtra("position", pos - 1);
                                startActivityForResult(intent, REQ_CODE);
                            } else if (pos == 0) {
                                intent.putExtra("AntiTheftVC", (Parcelable) antiTheftVCs.get(pos));
                                intent.putExtra("position", pos);
                                startActivityForResult(intent, REQ_CODE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                listView.setAdapter(antiTheftAdapter);

            } else {
                Log.e("Antiii", "getDevices: 12");
                antiTheftAdapter.notifyDataSetChanged();

            }
            listView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // Clearing the flag only here means a new scroll fetch can start only after the page
            // is on screen.
            isLoading = false;
        }
    }

    /**
     * The task downloads one page. Its page field is set on the UI thread when the task is
     * created, so the background thread never reads pageNum itself.
     */
    class AsyncDevices extends AsyncTask<String, String, String> {
        // The page is taken on the UI thread when the task is created.
        private final int page = ++pageNum;

        /**
         * After cancel, this runs on the UI thread in place of onPostExecute.
         */
        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            // The page was not shown, so it is requested again by the next fetch.
            pageNum--;
            isLoading = false;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("Antiii", "getDevices: 2");
        }

        @Override
        protected String doInBackground(String... strings) {
            Log.e("Antiii", "getDevices: 3");
            // pageNum is incremented when the task is created, so the first page sent is 1.
            // ParserTask.onPostExecute reads pageNum == 1 to decide whether to build the adapter.
            String url = GlobalApplication.SERVER_URL + "/rest/devices?page=" + page + "&limit=" + limit;
            // The request is a GET with the app's device headers. Its raw response string goes to
            // onPostExecute unchanged.
            String result = RequestManager.excuteRequest(url, GlobalApplication.getAndroidDetail(getApplicationContext()), "", "application/json",
                    "GET", GlobalApplication.getDeviceHeader(AntiTheftActivity.this));
            Log.e(TAG, "doInBackground: " + result);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                ParserTask parserTask = new ParserTask(s);
                // The parser runs on the default serial executor. isLoading stays true until that
                // parser's onPostExecute.
                parserTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("Antiii", "getDevices: 12");
        }
    }
}
