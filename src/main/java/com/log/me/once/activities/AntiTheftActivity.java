/*
 * Shows the user's anti-theft devices in a paged list. Online, getDevices starts AsyncDevices,
 * which fetches the next page, merges it into a per-user preference cache and hands the raw answer
 * to ParserTask. ParserTask turns each device into an AntiTheftVC, looks up a street address for
 * its coordinates, and adds it to antiTheftVCs behind the RecyclerView adapter. Offline,
 * getDevices parses the whole cache as a single page. pageNum, loadingDevices and totalDevices are
 * shared by these tasks and the scroll listener, which asks for another page only after the
 * previous one has finished.
 */
package com.log.me.once.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.log.me.once.R;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.database.SQLiteHelper;
import com.log.me.once.extension.Config;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.models.AntiTheftVC;
import com.log.me.once.utils.FirebaseEvents;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
 * Layout inflation, the drawer fields and the shared click handler come from FanBaseActivity2.
 * This class handles only the home button itself before passing each click on.
 */
public class AntiTheftActivity extends FanBaseActivity2 {

    /**
     * Holds the running page request. onPostExecute sets it to null, but a cancel leaves it set,
     * which is how onResume detects a fetch that was cut off.
     */
    private AsyncDevices asyncDevices;
    private RecyclerView listView;
    private AntiTheftRVAdapter antiTheftAdapter;
    private View viewGridHeader;
    /**
     * The server's total field from the latest page, compared with pageNum * limit to decide
     * whether more pages remain.
     */
    private int totalDevices;
    private LinearLayout llGoAdFree;
    private ProgressBar progressBar;
    private static final String TAG = "AntiTheftActivity";
    AdBannerControl adBanner;
    private LinearLayout imgHome;
    LinearLayout fanmenu;
    Handler handler;

    /**
     * Reverse-geocodes a coordinate pair with a blocking HTTP request, so it runs here only inside
     * ParserTask.doInBackground. Network, reading and JSON errors are thrown to the caller, and a
     * status other than OK or an empty result list gives "Not Available".
     */
    public static String getStringFromLocation(double lat, double lng) throws ClientProtocolException, IOException,
            JSONException {

        // Locale.ENGLISH keeps the decimal point a dot on every device. For example, 12.5 is
        // formatted as "12.500000", never "12,500000". The language parameter takes the language
        // code of the default locale.
        String address = String.format(Locale.ENGLISH, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language="
                + Locale.getDefault().getLanguage(), lat, lng);
        HttpGet httpGet = new HttpGet(address);
        HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            InputStream urlInputStream = entity.getContent();
            InputStreamReader reader = new InputStreamReader(urlInputStream, "UTF-8");
            try {
                int intchar;
                // Reads the body as UTF-8 text one char at a time.
                while ((intchar = reader.read()) != -1) {
                    stringBuilder.append((char) intchar);
                }
            } finally {
                reader.close();
            }
        } finally {
            // Shutting down the connection manager in finally releases the connection even when
            // execute or reading throws.
            client.getConnectionManager().shutdown();
        }
        // A body that is not JSON throws JSONException here, before the status is checked.
        JSONObject jsonObject = new JSONObject(stringBuilder.toString());
        String stringAddress="Not Available";
        List<String> addresses  = new ArrayList<>();
        if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
            JSONArray results = jsonObject.getJSONArray("results");

            // Collects the formatted_address of every result in order; a result without that key
            // throws and abandons the whole lookup.
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                String indiStr = result.getString("formatted_address");

                Address indiAddress = new Address(Locale.getDefault());
                indiAddress.setAddressLine(0, indiStr);

                addresses.add(indiStr);

            }
            // Prefer the sixth result, falling back to the last available one
            if( addresses.size()>=6){
                // The chain returns index min(size, 6) - 1. With three results it reaches the size
                // >= 3 branch and returns addresses.get(2); with nine it returns addresses.get(5).
                return addresses.get(5);
            }
            else if( addresses.size()>=5){
                return addresses.get(4);
            }
            else if( addresses.size()>=4){
                return addresses.get(3);
            }
            else if( addresses.size()>=3){
                return addresses.get(2);
            }
            else if( addresses.size()>=2){
                return addresses.get(1);
            }
            else if( addresses.size()>=1){
                return addresses.get(0);
            }
        }



        // Reached when the status is not OK or the results array is empty.
        return stringAddress;
    }
    /**
     * Fetches one page of devices off the main thread, then on the main thread caches it and
     * passes it to ParserTask. It is started on THREAD_POOL_EXECUTOR, so it does not queue behind
     * AsyncTasks on the serial executor.
     */
    class AsyncDevices extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("Antiii", "getDevices: 2");
        }

        @Override
        protected String doInBackground(String... strings) {

            Log.e("Antiii", "getDevices: 3");
            // ++pageNum advances the shared page counter before the request. With pageNum 0 and
            // limit 10 the query is page=1&limit=10, and the counter stays advanced whatever the
            // answer is.
            String result = RequestManager.excuteRequest(GlobalApplication.SERVER_URL + "/rest/devices?page=" + (++pageNum) + "&limit=" + limit,
                    GlobalApplication.getAndroidDetail(getApplicationContext()), "", "application/json", "GET",
                    GlobalApplication.getDeviceHeader(AntiTheftActivity.this));

            Log.e(TAG, "doInBackground: " + result);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Clearing the reference marks the fetch as finished, so onResume will not restart it.
            asyncDevices = null;

            try {
                // The cache is written before parsing, so offline mode later sees every page
                // fetched so far: a later page is added to the cached devices, and an error answer
                // is not cached. In online mode the return value is just the input, so it is not
                // used here.
                String cached = result;
                try {
                    JSONObject page = new JSONObject(result);
                    if (page.has("exception")) {
                        // Answers carrying an exception are not cached, because saveAntitheftData
                        // skips the empty string.
                        cached = "";
                    } else if (pageNum > 1) {
                        // If nothing is cached yet, parsing the empty string throws, and the catch
                        // below keeps cached as the raw page. For example, page 2 with 10 devices
                        // over a cached page 1 of 10 devices stores a list of 20.
                        JSONObject all = new JSONObject(SecurePreferences.createByUser(Config.user, AntiTheftActivity.this).getString("offline_antitheft_list", ""));
                        JSONArray devices = page.getJSONArray("devices");
                        for (int i = 0; i < devices.length(); i++)
                            all.getJSONArray("devices").put(devices.get(i));
                        cached = all.toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                saveAntitheftData(cached,AntiTheftActivity.this);
                // ParserTask gets the raw page, not the merged cache, so only this page's devices
                // are appended to the list. It runs on the default serial executor.
                new ParserTask(result).execute();

            } catch (Exception e) {
                // Reopens paging for the scroll listener; otherwise loadingDevices would stay true
                // and no further page would be requested.
                loadingDevices = false;
                e.printStackTrace();
            }

            Log.e("Antiii", "getDevices: 12");

        }


    }
    /**
     * Parses the string passed to the constructor and ignores the execute() arguments. The parsed
     * devices are returned and appended to the activity's antiTheftVCs on the main thread, so pages
     * accumulate in one list. The first page replaces the list.
     */
    private class ParserTask extends AsyncTask<String,Integer,List<AntiTheftVC>>{
        /**
         * The JSON text to parse, fixed at construction.
         */
        String s;

        public ParserTask(String s) {
            this.s = s;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<AntiTheftVC> doInBackground(String... strings) {
            List<AntiTheftVC> parsed = new ArrayList<>();
            try {
                JSONObject jsonObject = new JSONObject(s);
                // Error answers yield an empty list. A session error also logs the user out.
                if (jsonObject.has("exception")) {
                    String exception = jsonObject.getJSONObject("exception").getString("type");
                    if (exception.equals("session")) {
                        GlobalApplication.logout(AntiTheftActivity.this);
                    }
                } else {


                    Log.e("Antiii", "getDevices: 6");
                    // Written on the worker thread and read by the scroll listener, which stops
                    // paging once pageNum * limit reaches it.
                    totalDevices = jsonObject.getInt("total");
                    JSONArray array = jsonObject.getJSONArray("devices");
                    int length = array.length();
                    Log.e("Antiii", "getDevices: 7");
                    for (int i = 0; i < length; i++) {
                        try {
                            Log.e("Antiii", "getDevices: 8");

                            JSONObject obj = array.getJSONObject(i);
                            AntiTheftVC antiTheftVC= new AntiTheftVC();

                            // Each field is read in its own try, so one bad field leaves that
                            // property at its default instead of dropping the device. The
                            // Get*Value helpers already catch their own errors and return 0 or "".
                            try {

                                antiTheftVC.setId(GetIntValue(obj, "id"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                antiTheftVC.setType(GetIntValue(obj, "type"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                antiTheftVC.setLatitude(GetDoubleValue(obj, "lat"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                antiTheftVC.setLongitude(GetDoubleValue(obj, "lng"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                Log.e("Antiii", "getDevices: 9");
                                // Uses the coordinates just set. A missing lat or lng arrives as 0
                                // and a non-numeric one as NaN, and a failing lookup leaves
                                // setAddress uncalled.
                                antiTheftVC.setAddress(getStringFromLocation(antiTheftVC.getLatitude(), antiTheftVC.getLongitude()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                antiTheftVC.setName(GetJSONValue(obj, "name"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                antiTheftVC.setCreated(GetLongValue(obj, "created"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                antiTheftVC.setUpdated(GetLongValue(obj, "updated"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                antiTheftVC.setFlag(GetIntValue(obj, "flags"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                antiTheftVC.setModelName(GetJSONValue(obj, "modelName"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                antiTheftVC.setSerialNumber(GetJSONValue(obj, "serialNumber"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            // When the os object is missing, os stays null; GetJSONValue then
                            // catches the resulting error and both the OS name and the OS version
                            // become "".
                            JSONObject os = null;
                            try {
                               os=obj.getJSONObject("os");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                antiTheftVC.setOsName(GetJSONValue(os, "name"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                antiTheftVC.setOsVersion(GetJSONValue(os, "version"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                                Log.e("Antiii", "getDevices: 10");
                                parsed.add(antiTheftVC);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                }
            }catch (Exception e){
                e.printStackTrace();
            }

            return parsed;
        }

        @Override
        protected void onPostExecute(List<AntiTheftVC> parsed) {
            super.onPostExecute(parsed);
            // pageNum is read now, not when the task started. Page 1 also covers offline mode,
            // where getDevices sets it to 1 so the cache replaces the list.
            if (pageNum == 1)
                antiTheftVCs.clear();
            antiTheftVCs.addAll(parsed);
            // Lets the scroll listener request the next page.
            loadingDevices = false;
            if (pageNum == 1) {
                // For page 1 a new adapter is built over the same antiTheftVCs list. Later pages
                // only notify it, since the list object it holds has grown in place.
                antiTheftAdapter = new AntiTheftRVAdapter(AntiTheftActivity.this, antiTheftVCs, new ItemOnClickListener() {
                    @Override
                    public void onItemClick(View view, int pos) {
                        Intent i;
                        try {
                            // The detail screen receives the device and its row position, and
                            // REQ_CODE routes its result back to onActivityResult.
                            i = new Intent(AntiTheftActivity.this,
                                    AntiTheftDetailsOnMap.class);
                            if(antiTheftVCs!=null&&pos>0&&antiTheftVCs.size()>0) {

                                    i.putExtra("AntiTheftVC",
                                            antiTheftVCs.get(pos));
                                i.putExtra("position", pos);
                                    startActivityForResult(i, REQ_CODE);

                            }
                            else {
                                if(pos==0)
                                {  i.putExtra("AntiTheftVC",
                                        antiTheftVCs.get(pos));
                                    i.putExtra("position", pos);
                                    startActivityForResult(i, REQ_CODE);}
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                });
                listView.setAdapter(antiTheftAdapter);
            } else {
                Log.e("Antiii", "getDevices: 12");
                try {
                    antiTheftAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Shows the list and hides the spinner after every page, including an empty or failed
            // one.
            listView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }
    /**
     * Stores result under offline_antitheft_list in the per-user preferences unless it is empty.
     * It then returns the cache in offline mode, or result unchanged online. getDevices passes ""
     * offline just to read the cache, and commit() writes synchronously before returning.
     */
    public static String saveAntitheftData(String result, Context appctx) {
        SharedPreferences sharedPreferences = SecurePreferences.createByUser(Config.user, appctx);
        if(!result.equalsIgnoreCase(""))
        sharedPreferences.edit().putString("offline_antitheft_list", result).commit();

        if(GlobalApplication.getIsOfflineMode(appctx)){

            return sharedPreferences.getString("offline_antitheft_list","");

        }else
            return result;
    }
    /**
     * Last page requested. AsyncDevices pre-increments it, so a request made at 0 asks for page 1,
     * and page 1 makes ParserTask replace the list instead of appending.
     */
    int pageNum = 0;
    /**
     * Page size sent with each request and used in the scroll listener's remaining-pages test.
     */
    int limit = 10;
    /**
     * True from the start of an online fetch until its ParserTask finishes or onPostExecute fails.
     * It stops the scroll listener from firing duplicate page requests.
     */
    boolean loadingDevices;
    /**
     * Backing list of the adapter. ParserTask replaces or extends it and onActivityResult removes
     * from it, all on the main thread.
     */
    private ArrayList<AntiTheftVC> antiTheftVCs = new ArrayList<>();


    @Override
    public void onClick(View v) {


        // Home button: sets the Dashboard and Starting flags, then starts Starting. It also
        // cancels any page fetch and switches to tab 0 through onBackAction.
        if(v.getId()== R.id.img_home){
            Log.e(TAG, "onStop: 1");
            Browser.PauseAllWebviews();
            Dashboard.isMobileDashboard = true;
            Dashboard.doGrid = false;
            Starting.goToDashBoard = true;
            Intent intent = new Intent(AntiTheftActivity.this, Starting.class);
            startActivity(intent);
            if(asyncDevices!=null)
                asyncDevices.cancel(true);
            onBackAction();
        }
        // Every click, the home button included, also reaches the base class handler.
        super.onClick(v);
    }

    /**
     * Order matters here. initBasecontrols must inflate the layout before the ad banner and
     * initControls look up views, and initControls must set listView and progressBar before
     * getDevices, whose ParserTask uses both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle params = new Bundle();
        FirebaseEvents.addFirebaseEvent(this, "ANTI_THEFT_DEVICE_LIST", params);

        initBasecontrols(R.layout.anti_theft,R.layout.fan);
        adBanner = new AdBannerControl(this);
        adBanner.loadBanner((LinearLayout) findViewById(R.id.layad));

        SQLiteHelper db = new SQLiteHelper(this);

        GlobalApplication.addToRecent(db, SQLiteHelper.ANTI_THEFT_ACTIVITY);

        handler = new Handler();
        initControls();
        getDevices();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fetch cancelled by onStop never reaches onPostExecute, so asyncDevices stays set and
        // loadingDevices stays true. Resetting pageNum to 0 reloads page 1, which replaces the
        // list and clears loadingDevices.
        if (asyncDevices != null && asyncDevices.isCancelled()) {
            pageNum = 0;
            getDevices();
        }
    }

    @Override
    protected void onBackAction() {
        // Switches Starting to tab 0 instead of the default back behaviour.
        Starting.switchTab(0);
    }

    private void initControls() {

        listView = (RecyclerView) findViewById(R.id.lv_anti_theft);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        listView.setLayoutManager(mLayoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());
        imgHome = findViewById(R.id.img_home);

        imgHome.setOnClickListener(this);
        fanmenu=findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(drawerView);

            }
        });

        progressBar = (ProgressBar) findViewById(R.id.pb_anti_theft);


        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(dy>0) //check for scroll down
                {
                    int visibleItemCount = recyclerView.getChildCount();
                    int totalItemCount = mLayoutManager.getItemCount();
                    int pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
                    // Fires when the last item is on screen. With limit 10, pageNum 2 and
                    // totalDevices 25, 20 < 25 so page 3 is fetched; after it, 30 >= 25 stops
                    // paging. Offline mode never pages, since the whole cache is already shown.
                    if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount && !loadingDevices
                            && pageNum * limit < totalDevices
                            && !GlobalApplication.getIsOfflineMode(AntiTheftActivity.this))
                    {
                        Log.v("...", "Last Item Wow !");
                        //Do pagination.. i.e. fetch new data
                        getDevices();
                    }
                }
            }
        });

        final LinearLayout llMenuBtn = (LinearLayout) findViewById(R.id.llBtnMenu_dashboard);


        // Opens the shared popup menu from Browser, anchored to this button; any error is only
        // logged.
        llMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Browser browser = new Browser();
                    browser.initiatePopupMenu(AntiTheftActivity.this,llMenuBtn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Online, starts one page fetch and sets loadingDevices so the scroll listener waits. Offline,
     * it sets pageNum to 1 so ParserTask replaces the list, and parses the whole cached list as
     * that single page.
     */
    private void getDevices() {
        Log.e("Antiii", "getDevices: 1");
        if (!GlobalApplication.getIsOfflineMode(this)) {
            asyncDevices = new AsyncDevices();
            loadingDevices = true;
            asyncDevices.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            pageNum = 1;

            String result = saveAntitheftData("",this);


            new ParserTask(result).execute();
        }

    }


    /**
     * Parses like ParserTask.doInBackground but strictly and on the calling thread. getInt,
     * getString and getJSONObject throw on a missing id, type, name or os, and that JSONException
     * ends the loop, keeping only the devices added before it. It appends straight to antiTheftVCs
     * without notifying the adapter.
     */
    private void parseResult(String result) {
        Log.e("Antiii", "getDevices: 5");
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.has("exception")) {
                String exception = jsonObject.getJSONObject("exception").getString("type");
                if (exception.equals("session")) {
                    GlobalApplication.logout(AntiTheftActivity.this);
                }
            } else {
                Log.e("Antiii", "getDevices: 6");
                totalDevices = jsonObject.getInt("total");
                JSONArray array = jsonObject.getJSONArray("devices");
                int length = array.length();
                Log.e("Antiii", "getDevices: 7");
                for (int i = 0; i < length; i++) {
                    Log.e("Antiii", "getDevices: 8");
                    JSONObject obj = array.getJSONObject(i);
                    AntiTheftVC antiTheftVC= new AntiTheftVC();

                    antiTheftVC.setId(obj.getInt("id"));

                    antiTheftVC.setType(obj.getInt("type"));
                    // optDouble gives NaN for a missing or non-numeric lat, where GetDoubleValue
                    // would give 0 for a missing or null key.
                    antiTheftVC.setLatitude(obj.optDouble("lat"));
                    antiTheftVC.setLongitude(obj.optDouble("lng"));
                    try {
                        Log.e("Antiii", "getDevices: 9");

                        antiTheftVC.setAddress(getStringFromLocation(antiTheftVC.getLatitude(), antiTheftVC.getLongitude()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    antiTheftVC.setName(obj.getString("name"));
                    antiTheftVC.setCreated(obj.optLong("created"));
                    antiTheftVC.setUpdated(obj.optLong("updated"));
                    antiTheftVC.setFlag(obj.optInt("flags"));
                    if (obj.has("modelName")) {
                        antiTheftVC.setModelName(obj.getString("modelName"));
                    }

                    if (obj.has("serialNumber")) {
                        antiTheftVC.setSerialNumber(obj.getString("serialNumber"));
                    }
                    JSONObject os = obj.getJSONObject("os");
                    antiTheftVC.setOsName(os.getString("name"));
                    antiTheftVC.setOsVersion(os.getString("version"));

                    Log.e("Antiii", "getDevices: 10");
                    antiTheftVCs.add(antiTheftVC);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private int REQ_CODE = 754;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQ_CODE) {
            // remove(int) removes by index, using the position the detail screen reports back.
            antiTheftVCs.remove(intent.getIntExtra("position", -1));
            antiTheftAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop: ");
        // cancel(true) interrupts the worker. onPostExecute then never runs, so the page is
        // neither cached nor parsed, and onResume restarts from page 1.
        if(asyncDevices!=null)
            asyncDevices.cancel(true);
    }
    /**
     * Returns "" when jObj is null, the key is missing, the value is JSON null, or the text is
     * empty, "&nbsp" or the literal "null". A null jObj makes isNull throw, and that is caught.
     * Numbers and booleans are returned as their text.
     */
    public static String GetJSONValue(JSONObject jObj, String Key) {

        String result = "";

        try {
            if (jObj.isNull(Key)) {
                return  result;
            }
        }catch (Exception ex){
            ex.printStackTrace();
            return result;

        }

        try {
            // getString turns numbers and booleans into text. The JSONException branch keeps ""
            // and falls through to the checks below.
            result = jObj.getString(Key);
        }
        catch (JSONException ex) {

            ex.printStackTrace();
        }

        catch (Exception ex)
        {

            ex.printStackTrace();
            return result;
        }
        try {
            if (result.equals("&nbsp") || result.isEmpty())
                result = "";
            if (result.equals("null"))
                result = "";
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return result;
        }
        return result;
    }
    /**
     * Returns 0 when jObj is null, the key is missing or JSON null, or the value cannot be read as
     * an int. getInt accepts numeric strings and truncates doubles, so "7" and 7.9 both give 7.
     */
    public  static int GetIntValue(JSONObject jObj, String Key) {
        int result = 0;

        try {
            if (!jObj.isNull(Key)) {

                try {
                    result = jObj.getInt(Key);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
    /**
     * Returns 0 for a null jObj or a missing or JSON-null key. A present value that is not a
     * number, such as "abc", gives NaN from optDouble.
     */
    public static double GetDoubleValue(JSONObject jObj, String Key) {
        double result = 0;

        try {
            if (!jObj.isNull(Key)) {

                try {
                    result = jObj.optDouble(Key);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }
    /**
     * Returns 0 for a null jObj or a missing or null key. It also returns 0 for a value optLong
     * cannot convert, since optLong falls back to 0.
     */
    public static long GetLongValue(JSONObject jObj, String Key) {
        long result = 0;

        try {
            if (!jObj.isNull(Key)) {

                try {
                    result = jObj.optLong(Key);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }
}
