/*
 * Shows a popup at the bottom of the screen that asks whether to remember a new password or change
 * an existing one. It is built from a JSON object and reports the user's choice as JSON. The
 * constructor inflates the layout, init looks up the views and wires the buttons, and load fills
 * the label, the username spinner and the buttons from the data. load can be called again to reuse
 * the window. The save, never and not-now handlers pass a command to onComplete, which forwards a
 * response to the registered CompleteListener; then the window dismisses.
 */
package log.me.once.windows;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import log.me.once.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RememberPassword extends PopupWindow {
    
    private static final String TAG = "RememberPassword";
    Button save;
    Button never;
    
    Spinner spinner;
    
    final Context context;
    
    /**
     * Username picked in remember mode. It is null in change mode or when no username list was
     * given, and onComplete then leaves it out.
     */
    String user;
    
    /**
     * Form Button Handler.
     */
    private View.OnClickListener saveClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onComplete("save");
            dismiss();
        }
    };
    
    /**
     * Form Button Handler.
     */
    private View.OnClickListener neverClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onComplete("never");
            dismiss();
        }
    };
    
    /**
     * Form Button Handler.
     */
    private View.OnClickListener notNowClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onComplete("skip");
            dismiss();
        }
    };
    
    /**
     * Form Button Handler.
     * Used to close this window
     */
    private View.OnClickListener closeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    
    
    /**
     * The last object passed to load, returned as is by getData.
     */
    JSONObject data;
    
    TextView label;
    Handler handler;
    
    /**
     * Constructor for PopupWindow
     */
    public RememberPassword(Context context, JSONObject data) throws JSONException {
        super();
        this.context = context;
        
        
        // The no-argument Handler binds to the calling thread's Looper, so the window must be
        // built on a thread that has one, normally the UI thread. Messages are then handled there.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                dismiss();
                super.handleMessage(msg);
            }
        };
        
        // Full width, with height fitted to the content, for the bottom placement used in show.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        
        // Asks for interaction with the input method, so the soft keyboard can show with the
        // popup.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setContentView(LayoutInflater.from(context).inflate(R.layout.remember_password,null));
        
        setAnimationStyle(R.style.SlideAnimation);
        
        // init must run before load, because load writes to the label, spinner and button fields
        // that init sets; in the other order they would still be null.
        init(getContentView());
        load(data);
    }
    
    
    /**
     * Sets up the references to the UI elements and assigns the button handlers.
     *
     * @param view the content view of the window
     */
    private void init(View view) {
        
        view.findViewById(R.id.closeText).setOnClickListener(closeClicked);
        view.findViewById(R.id.notNowButton).setOnClickListener(notNowClicked);
        view.findViewById(R.id.neverButton).setOnClickListener(neverClicked);
        view.findViewById(R.id.saveButton).setOnClickListener(saveClicked);
    
        label = (TextView)view.findViewById(R.id.rememberText);
        never = (Button)view.findViewById(R.id.neverButton);
        save = (Button)view.findViewById(R.id.saveButton);
        spinner = (Spinner)view.findViewById(R.id.rememberSpinner);

        
    }
    
    /**
     * Site picked in change mode; its id is returned on save.
     */
    Site site;
    
    /**
     * Load from data object.
     */
    public void load(JSONObject data) throws JSONException {
        this.data = data;
        
        // Both picks are reset so a reload cannot carry an earlier site or user into onComplete.
        // Below, at most one of them is set again, depending on the mode.
        site = null;
        
        user = null;
        
        // A missing or JSON-null url stays "", so the prompt ends with "on ?".
        Object url = "";
        Object username = null;
        
        if(data.has("url") && !data.isNull("url")) {
            url = data.get("url");
        }
        
        if(data.has("username") && !data.isNull("username")) {
            username = data.get("username");
        }
        
        // An "id" key selects change mode, where each username entry is a JSON object with id and
        // username. Without it the window offers to remember the password, and usernames are plain
        // strings.
        if (data.has("id")) {
            
            // A JSON array becomes a sorted spinner. Any other non-null value is shown quoted in
            // the label.
            if(username instanceof JSONArray) {
    
                final ArrayList<Site> usernames = toSiteList((JSONArray)username);
    
                // Preselects the first sorted entry so that saving without touching the spinner
                // still returns an id. An empty array makes get(0) throw
                // IndexOutOfBoundsException, which load does not catch.
                site = usernames.get(0);
    
                ArrayAdapter<Site> adapter = new ArrayAdapter<Site>(context, android.R.layout.simple_spinner_item, usernames);
    
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
    
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // pos indexes the same sorted list the adapter shows, so it maps straight
                        // to its Site.
                        site = usernames.get(pos);
                    }
        
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                
                    }
                });
    
                spinner.setVisibility(View.VISIBLE);
    
                // The spinner shows the usernames, so the label leaves them out
                username = null;
    
            } else {
                spinner.setVisibility(View.GONE);
            }
            
            if(username != null) {
                try {
                    // With username bob and url X, the slots read: for "bob" on X. The url object
                    // is formatted through its toString.
                    label.setText(String.format("Would you like LogMeOnce to change password for %s on %s?", "\"" + username + "\"", url));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    label.setText(String.format("Would you like LogMeOnce to change password on %s?", url
                    ));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            // Only the button text changes; onComplete still receives "save".
            save.setText("Change");
            never.setVisibility(View.INVISIBLE); // Always hide 'never' when changing
        } else {

            
            if(username instanceof JSONArray) {
                
                final ArrayList<String> usernames = toUserList((JSONArray)username);
                
                // Defaults to the first name ignoring case; for example bob and Alice give Alice.
                // An empty array throws IndexOutOfBoundsException here.
                user = usernames.get(0);
                
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, usernames);
                
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        user = usernames.get(pos);
                    }
                    
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        
                    }
                });
                
                spinner.setVisibility(View.VISIBLE);
                
                // The spinner shows the usernames, so the label leaves them out
                username = null;
                
            } else {
                spinner.setVisibility(View.GONE);
            }
    
            if(username != null) {
                try {
                    label.setText(String.format("Would you like LogMeOnce to remember password for %s on %s?", "\"" + username + "\"", url));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    label.setText(String.format("Would you like LogMeOnce to remember password on %s?", url
                    ));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            try {
                // true shows the never button, false hides it, and a missing key shows it. A value
                // that getBoolean cannot read throws, is caught, and leaves the button's current
                // visibility unchanged.
                never.setVisibility(data.has("never")
                        ? (data.getBoolean("never") ? View.VISIBLE : View.INVISIBLE)
                        : View.VISIBLE); // Show by default
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Copies the array's strings and sorts them by lowercase form, so Bob and alice come out as
     * alice, Bob. Any JSONException from getString goes up to load's caller.
     */
    private ArrayList<String> toUserList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<String>();
        
        int count = array.length();
        
        for(int index = 0; index < count; index++) {
            list.add(array.getString(index));
        }
        
        Collections.sort(list, new Comparator<String> () {
            @Override
            public int compare(String a, String b) {
                return a.toLowerCase().compareTo(b.toLowerCase());
            }
        });
        
        return list;
    }
    
    /**
     * Wraps each element in a Site and sorts by lowercase username. An element that is not a JSON
     * object makes getJSONObject throw to load's caller. Entries with no username sort as "" and
     * come first.
     */
    private ArrayList<Site> toSiteList(JSONArray array) throws JSONException {
        ArrayList<Site> list = new ArrayList<Site>();
        
        int count = array.length();
        
        for (int index = 0; index < count; index++) {
            list.add(new Site(array.getJSONObject(index)));
        }
        
        Collections.sort(list, new Comparator<Site>() {
            public int compare(Site a, Site b) {
                return a.getUsername().toLowerCase().compareTo(b.getUsername().toLowerCase());
            }
        });
        
        return list;
    }
    
    
    public JSONObject getData() {
        return data;
    }
    
    
    /**
     * Dismisses the window through the handler, so it can be called from any thread.
     */
    public void dismissOnUiThread() {
        // Sends a message instead of calling dismiss directly, so any thread can close the window;
        // dismiss runs on the handler's own Looper thread.
        Message msg = handler.obtainMessage();
        handler.sendMessage(msg);
    }
    
    
    /**
     * Builds {"ui": command}. For "save" it also adds id in change mode or username in remember
     * mode, whichever load left non-null. Example: in remember mode with bob and Alice and no
     * spinner change, save gives {"ui":"save","username":"Alice"}. With no listener set, nothing
     * is built.
     */
    protected void onComplete(String command) {
        if (completeListener != null) {
            try {
                JSONObject response = new JSONObject();
                response.put("ui", command);
                
                if(command.equals("save") && site != null) {
                    // Is -1 if the site entry has no readable integer id.
                    response.put("id", site.getId());
                }
                
                if(command.equals("save") && user != null) {
                    response.put("username", user);
                }
                
                completeListener.onComplete(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    CompleteListener completeListener;
    
    /**
     * Only one listener is kept; a later call replaces it, and null stops all responses.
     */
    public void setComplete(CompleteListener completeListener) {
        this.completeListener = completeListener;
    }
    
    /**
     * Places the popup at the bottom of the window that holds view, with no offset.
     */
    public void show(View view) {
        this.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }
    
    /**
     * Receives the response that onComplete builds for save, never and not-now.
     */
    public interface CompleteListener {
        public void onComplete(JSONObject response);
    }
    
    
    
    
}
