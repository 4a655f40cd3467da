/*
 * Runs the main screen shown after sign-in, which switches between four views: a tile dashboard
 * with the profile header and risk chart, a detail list of sites, a medium-icon grid of sites
 * grouped by first letter, and a folder view of groups. The static flags doGrid, isMobileDashboard
 * and isFolderVisible record which view is active, and the context-menu handlers read them to pick
 * the adapter that GlobalApplication.position indexes into. Site data flows from Config.user.sites
 * into arraySort, which sortSites orders and fillListView turns into section and item rows for
 * both list adapters and the side index. onCreate and onResume also drive ad consent, the
 * biometric and credential welcome dialogs, the review prompt schedule, replay of queued offline
 * requests, and profile-picture updates that the updateProfile task uploads.
 */
package com.log.me.once.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.builders.Actions;
import com.log.me.once.R;
import com.log.me.once.adapters.GroupsAdapter;
import com.log.me.once.adapters.GroupsListAdapter;
import com.log.me.once.adapters.MobileDashboardAdapter;
import com.log.me.once.adapters.SitesAdapter;
import com.log.me.once.adapters.SitesListViewAdapter;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.ads.AdInterstitialControl;
import com.log.me.once.ads.AdsLoader;
import com.log.me.once.autofill.ui.CredentialDialog;
import com.log.me.once.biometric.BiometricPairing;
import com.log.me.once.biometric.BiometricPrompt;
import com.log.me.once.biometric.PairingDialog;
import com.log.me.once.biometric.RestoreDialog;
import com.log.me.once.database.SQLiteHelper;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Group;
import com.log.me.once.extension.GroupList;
import com.log.me.once.extension.HOTP;
import com.log.me.once.extension.ParentGroup;
import com.log.me.once.extension.Site;
import com.log.me.once.extension.LoginType;
import com.log.me.once.extension.Permissions;
import com.log.me.once.extension.SiteList;
import com.log.me.once.fragments.CloudDialogFragment;
import com.log.me.once.fragments.RiskyChartDialog;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.LockoutHandler;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.http.tasks.DeviceVerificationUpdate;
import com.log.me.once.http.tasks.ExtensionLoad;
import com.log.me.once.http.tasks.SiteDelete;
import com.log.me.once.models.Branding;
import com.log.me.once.utils.ApplicationUtils;
import com.log.me.once.utils.Attribute;
import com.log.me.once.utils.Constants;
import com.log.me.once.utils.FirebaseEvents;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so the custom swipe layout calls onRefresh. Most view references
 * are static, so any code that reads them depends on onCreate having assigned them first.
 */
public class Dashboard extends FanBaseActivity2 implements SwipeRefreshLayout.OnRefreshListener {
    private final static String TAG = "Dashboard";

    /**
     * Item id of the copy-TOTP context-menu entry; case 10 in onContextItemSelected matches the
     * same value.
     */
    static final int CONTEXT_COPY_TOTP = 10;

    public static DarkWebMonitoringActivity darkWebMonitoringActivity;

    /**
     * Detail-view list (list_main). Its header is the second grid_header inflation, and onCreate
     * gives it a parallax scroll listener.
     */
    private static ListView listView;
    /**
     * Request code for the camera capture that onActivityResult matches; the picture itself lands
     * in CamFile.
     */
    private static final int CAMERA_REQUEST = 1888;
    /**
     * Request code for the gallery pick; onActivityResult reads the picked file path back through
     * MediaStore.
     */
    private static final int SELECT_PICTURE = 1;
    /**
     * Last touch position on the side index. displayListItem divides sideIndexY by the pixel
     * height of one index entry to find the letter.
     */
    private static float sideIndexX;
    private static float sideIndexY;
    public static int section_top;
    static ImageView imgWheather;
    static TextView txtCity;
    static TextView txtTemp;
    static CardView cvGridMainLayout;
    /**
     * True while the medium-icon grid (llGrid) is the active view. showMediumIconView sets it;
     * showDetailIconView and showMobileDashBoardView clear it. The context menu uses it to choose
     * between sites_grid_adapter and adapter.
     */
    public static boolean doGrid = false;
    /**
     * Profile picture in the grid header. The llGrid scroll listener moves and fades it, and the
     * picture-update paths reload it.
     */
    static ImageView image;
    /**
     * Profile picture in the detail-list header; setClicks finds it, so it stays null until
     * setClicks has run.
     */
    static ImageView image1;
    /**
     * A picture chosen among the app's own (GallerySlideShowActivity); the next resume uploads it as
     * the profile picture. 0 when none is waiting.
     */
    static int chosenPicture;
    /**
     * Profile pictures in the mobile dashboard header, assigned by setUpMobileDashboard.
     * onActivityResult, updateProfile and showMobileDashBoardView load new images into both.
     */
    static ImageView image2;
    static ImageView image3;

    /**
     * True while the folder (groups) view is shown. In that mode the context menu reads sites from
     * groupsListAdapter, and deleteSite updates the group lists instead of the flat list.
     */
    public static boolean isFolderVisible;
    /**
     * Working copy of the user's sites, possibly filtered by the search text. sortSites orders it
     * in place and fillListView turns it into rows.
     */
    public static SiteList arraySort;
    /**
     * Medium-icon view: a ListView whose rows are letter sections, each drawn by
     * SitesListViewAdapter with its own list of sites.
     */
    static ListView llGrid;
    private TextView txtTempF;
    private TextView txtTempC;

    static ScrollView scroll_index;
    private static View viewGridHeader;
    private View viewGridHeader1;
    private View viewHeaderMobileDashboard;

    TextView txtHeaderDashBoard;
    static LinearLayout llSitesDetails_dashboard;
    private static LinearLayout llMobileDashboard;
    private GridView gridMobileDashboard;
    LinearLayout llGridMain;
    LinearLayout sideIndex;
    com.log.me.once.layout.SwipeRefreshLayout swipeRefreshLayout;
    TextView txtLoginTime;
    TextView txtLogoutTime;
    LinearLayout lyoutGridMainLayout;
    FrameLayout lyoutGridSecondLayout;
    private ProgressDialog progressDialog;

    /**
     * Side-index entries built by fillListView, each as {letter, first row index, last row index}
     * in rows. updateList and displayListItem read them by position.
     */
    private List<Object[]> alphabet = new ArrayList<>();
    /**
     * Maps a section letter to the row index of its Section header in rows. fillListView writes it
     * and displayListItem reads it to scroll the detail list.
     */
    private HashMap<String, Integer> sections = new HashMap<>();
    /**
     * getAndSet(true) in initializeMobileAds lets only the first caller start the SDK, even though
     * onCreate and the consent-form callback can both call it.
     */
    AtomicBoolean adsInitialized = new AtomicBoolean(false);
    AdBannerControl adBanner;
    AdInterstitialControl adInterstitial;
    int _pos = 0;

    LinearLayout btndetailview;
    private LinearLayout btnDetailView;
    ImageView backNavigation;

    int height;
    /**
     * Request code for the system biometric enrollment screen that setFingerPrint starts;
     * onActivityResult then calls setFingerPrint(true) to finish pairing.
     */
    final int BIOMETRIC_ENROLL_REQUEST = 110;
    LinearLayout llNestedFolderGroups;
    LinearLayout llNestedFolderGroupsList;
    GridView grid_nested_folders;
    GridView grid_nested_Group_sites;
    /**
     * Top-level groups (parent id 0) shown in grid_nested_folders. Positions in that grid index
     * into this list, and so does pos.
     */
    GroupList mainGroups;
    static ImageView imgDashboardMain;

    int GALLERY_KITKAT_INTENT_CALLED = 789;
    private String selfieImgPath = "";

    public Hashtable<String, String> HASH_SHARED_KEYS;
    /**
     * Starts true, so the first onResume goes through decideGridOrList to the tile dashboard. The
     * show*View methods switch it.
     */
    public static boolean isMobileDashboard = true;
    /**
     * When no rows exist and both isAppDetection and isNotCancelled are true, opening the list or
     * grid starts DetectedAppCatalogActivity instead. The show methods set isNotCancelled back to
     * true once the view is shown.
     */
    public static boolean isAppDetection = true;
    public static boolean isNotCancelled = true;

    private ImageView gridLayout;
    private ImageView listLayout;
    private ImageView folderLayout;
    private LinearLayout llyoutFolder;
    GroupsListAdapter groupsListAdapter;
    GroupsAdapter groupsAdapter;
    /**
     * Position of the last opened group within the list it was tapped in. deleteSite reads
     * mainGroups.get(pos) to rewrite the header.
     */
    public int pos;
    private MobileDashboardAdapter mobileDashboardAdapter;
    TextView tvTotalApps;
    /**
     * Contents of the opened top-level group: its child groups first, then its sites.
     * grid_nested_Group_sites shows them through groupsListAdapter.
     */
    ArrayList<ParentGroup> parentlist;
    /**
     * Same layout as parentlist, for a group opened from inside another group.
     */
    ArrayList<ParentGroup> childlist;
    /**
     * Unit of the number currently in txtTemp, "C" or "F". The two toggle handlers convert the
     * value only when the tapped unit differs from this one.
     */
    String temperatureUnit;

    private Integer resultOfWorkGlobal;
    /**
     * Password and target file path read by downloadX509. Both must be set before that runnable
     * runs.
     */
    private String x509Password;
    private String certificateName;

    // Rows shown in the site list
    static SiteList rows = new SiteList();

    // Set when a site has been deleted
    static boolean SiteDeleted = false;
    /**
     * Set elsewhere after a site is added or edited. onResume consumes it by clearing it and
     * rebuilding the rows.
     */
    public static boolean isSiteAddUpdate = false;
    /**
     * Set when the camera permission is requested from the picture dialog. onResume checks the
     * permission again, opens the camera or shows a toast, then clears the flag.
     */
    private boolean openedPremissionDialogForCamera;

    TextView tvRewardsPoints;
    Button imgAdd;
    ImageView imgNavigation;
    private EditText searchText;
    private LinearLayout searchPanel;
    private LinearLayout logoPanel;
    private TextView tvTitle;

    private ImageView imgTitleBarLogo;
    private String picturePath = "";
    /**
     * Selfie file under files/LMO set by createSelfieImageFile. The camera writes into it through
     * imageUri, onActivityResult re-encodes it, and updateProfile uploads it when called with no
     * arguments.
     */
    File CamFile;
    /**
     * Content URI for CamFile from the FileProvider; it goes to the camera as EXTRA_OUTPUT and is
     * read back when the result carries no data.
     */
    private Uri imageUri;
    /**
     * Deleted in onActivityResult when a result arrives for request code 100.
     */
    File extra_file;
    LinearLayout llWheather;
    private LinearLayout llTemp;
    LinearLayout llMenuBtn;
    /**
     * Position of the last tapped dashboard tile, recorded before performAction runs.
     */
    private int itemClicked = -1;
    Button addSite;

    /**
     * Downloads a PKCS#12 certificate with the session cookies and device header, then writes the
     * bytes to certificateName. It does blocking network and file I/O, so it has to run off the
     * main thread. Any failure, including a missing response, is only printed.
     */
    private Runnable downloadX509 = new Runnable() {
	    @Override
        public void run() {
            try {
                Log.i("file", "thread start");
                // The query asks the server for p12 format encrypted with x509Password.
                byte[] binary = RequestManager.requestWithCookies_Unicode(GlobalApplication.SERVER_URL
                        + "/x509/download/?format=p12&password=" + x509Password,
                        GlobalApplication.resultOfAuthenticating, GlobalApplication.getDeviceHeader(Dashboard.this));

                // Write downloaded bytes into file
                FileOutputStream fos = new FileOutputStream(certificateName);
                Log.i("file", "create");
                fos.write(binary);
                Log.i("file", "write");
                fos.flush();
                Log.i("file", "flush");
                fos.close();
                Log.i("file", "close");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Dismisses the pairing and review dialogs so their windows do not outlive the activity, then
     * removes the sync receiver before the base teardown.
     */
    @Override
    protected void onDestroy() {
        try{
            if(dialog_secret!=null&&dialog_secret.isShowing()) {
                dialog_secret.dismiss();
            }
            if (reviewDialog != null && reviewDialog.isShowing()) {
                reviewDialog.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // The null check covers a destroy that happens before onCreate assigned and registered the
        // receiver.
        if (syncReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        }
        super.onDestroy();
    }

    /**
     * Builds the long-press menu, using item ids that onContextItemSelected switches on. In folder
     * mode the add button gets an apps/groups/cancel menu. Every other view gets the actions for
     * GlobalApplication.selectedsite: the copy and show items need Permissions.Read, password
     * items need a Password login, and copy-TOTP needs a TOTP input. Both branches build the same
     * site menu, so a change to one has to be made in the other.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
        if (isFolderVisible) {
            if (v == imgAdd) {
                menu.setHeaderTitle(getResources().getString(R.string.wht_wud_u_like_to_add));
                menu.add(Menu.NONE, 8, Menu.NONE, getResources().getString(R.string.apps));
                menu.add(Menu.NONE, 9, Menu.NONE, getResources().getString(R.string.groups));
                menu.add(Menu.NONE, 7, Menu.NONE, getResources().getString(R.string.cancel));
            } else {
                Site site = GlobalApplication.selectedsite;
                boolean mayUserReveal = site.allowed(Permissions.Read);
                menu.setHeaderTitle("" + site.getName());
                menu.add(Menu.NONE, 0, Menu.NONE, getResources().getString(R.string.sso) + " " + site.getName());
                if (mayUserReveal) {
                    menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.copy_uname));
                }
                // Copy-password (2) and show-password (4) need both read permission and a password
                // login, so passkey sites never get them.
                if (mayUserReveal && site.login.getType() == LoginType.Password) {
                    menu.add(Menu.NONE, 2, Menu.NONE, getResources().getString(R.string.copy_pwd));
                }
                if (site.login.inputs.getTotp() != null) {
                    menu.add(Menu.NONE, CONTEXT_COPY_TOTP, Menu.NONE, getResources().getString(R.string.copy_totp));
                }
                menu.add(Menu.NONE, 3, Menu.NONE, getResources().getString(R.string.copy_url));
                if (mayUserReveal && site.login.getType() == LoginType.Password) {
                    menu.add(Menu.NONE, 4, Menu.NONE, getResources().getString(R.string.show_pwd));
                }
                menu.add(Menu.NONE, 5, Menu.NONE, getResources().getString(R.string.edit));
                // Item 6 reads "remove share" for non-business users on a site that has a user and
                // "delete" otherwise; both labels start the same deleteSite task.
                menu.add(Menu.NONE, 6, Menu.NONE, getResources().getString(!Config.user.isBusiness() && site.hasUser() ?
                        R.string.remove_share : R.string.delete));
                menu.add(Menu.NONE, 7, Menu.NONE, getResources().getString(R.string.cancel));
            }
        } else {
            Site site = GlobalApplication.selectedsite;
            boolean mayUserReveal = site.allowed(Permissions.Read);
            menu.setHeaderTitle("" + site.getName());
            menu.add(Menu.NONE, 0, Menu.NONE, getResources().getString(R.string.sso) + " " + site.getName());
            if (mayUserReveal) {
                menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.copy_uname));
            }
            if (mayUserReveal && site.login.getType() == LoginType.Password) {
                menu.add(Menu.NONE, 2, Menu.NONE, getResources().getString(R.string.copy_pwd));
            }
            if (site.login.inputs.getTotp() != null) {
                menu.add(Menu.NONE, CONTEXT_COPY_TOTP, Menu.NONE, getResources().getString(R.string.copy_totp));
            }
            menu.add(Menu.NONE, 3, Menu.NONE, getResources().getString(R.string.copy_url));
            if (mayUserReveal && site.login.getType() == LoginType.Password) {
                menu.add(Menu.NONE, 4, Menu.NONE, getResources().getString(R.string.show_pwd));
            }
            menu.add(Menu.NONE, 5, Menu.NONE, getResources().getString(R.string.edit));
            menu.add(Menu.NONE, 6, Menu.NONE, getResources().getString(!Config.user.isBusiness() && site.hasUser() ?
                    R.string.remove_share : R.string.delete));
            menu.add(Menu.NONE, 7, Menu.NONE, getResources().getString(R.string.cancel));
        }
    }

    /**
     * Carries out the chosen menu item. Copy and show items fetch the site again from the adapter
     * of the active view at GlobalApplication.position: groupsListAdapter in folder mode,
     * sites_grid_adapter when doGrid is set, otherwise adapter. Sign-on, edit and delete use
     * GlobalApplication.selectedsite instead. Cancel (7) has no case and falls through to the base
     * call.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
	    CloudDialogFragment cloudDialog;
	    FragmentTransaction fragmentTransaction ;
	    Fragment prev;
        switch (itemId) {
            // Single sign-on. If it throws, the user sees a toast and the log prompt, and the app
            // switches to tab 1.
            case 0:
                // Single tap signon code
                try {
                    GlobalApplication.selectedsite.sso();
                } catch (Exception e) {
                    Toast.makeText(Dashboard.this, R.string.no_url_available, Toast.LENGTH_LONG).show();
                    GlobalApplication.openAlertForTakingLogs(Dashboard.this);
                    Starting.switchTab(1);
                    e.printStackTrace();
                }
                break;
            // Copies the decrypted username: from the inputs for password logins, from the
            // decrypted passkey for passkey logins. Other login types copy nothing, and any
            // exception is only printed.
            case 1:
                try {
                    Site site;
                    if (isFolderVisible)
                        site = (Site) groupsListAdapter.getItem(GlobalApplication.position);
                    else {
                        if (doGrid) {
                            site = sites_grid_adapter.getItem(GlobalApplication.position);
                        } else {
                            site = adapter.getItem(GlobalApplication.position);
                        }
                    }
                    if (site.login.getType() == LoginType.Password){
                        GlobalApplication.copyToClipboard(site.decrypt(site.login.inputs.getUsername()), Dashboard.this);
                    } else if (site.login.getType() == LoginType.Passkey) {
                        GlobalApplication.copyToClipboard(site.decrypt().getPasskey().getUserName(), Dashboard.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                if (isFolderVisible) {
                    try {
                        Site site = (Site) groupsListAdapter.getItem(GlobalApplication.position);
                        String password = site.decrypt(site.login.inputs.getPassword());
                        GlobalApplication.copyToClipboard(password, Dashboard.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (doGrid) {
                        try {
                            Site site = sites_grid_adapter.getItem(GlobalApplication.position);
                            String password = site.decrypt(site.login.inputs.getPassword());
                            GlobalApplication.copyToClipboard(password, Dashboard.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            Site site = adapter.getItem(GlobalApplication.position);
                            String password = site.decrypt(site.login.inputs.getPassword());
                            GlobalApplication.copyToClipboard(password, Dashboard.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 3:
                if (isFolderVisible) {
                    try {
                        Site site = (Site) groupsListAdapter.getItem(GlobalApplication.position);
                        String url = site.login.getUrl();
                        GlobalApplication.copyToClipboard(url, Dashboard.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (doGrid) {
                        try {
                            Site site = sites_grid_adapter.getItem(GlobalApplication.position);
                            String url = site.login.getUrl();
                            GlobalApplication.copyToClipboard(url, Dashboard.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            Site site = adapter.getItem(GlobalApplication.position);
                            String url = site.login.getUrl();
                            GlobalApplication.copyToClipboard(url, Dashboard.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            // password starts as "", so if the lookup or decryption throws, the dialog still opens
            // with an empty message. The dialog is not cancelable, so OK is the way out.
            case 4:
                AlertDialog.Builder builder;
                String password = "";
                // Show Password code
                if (isFolderVisible) {
                    try {
                        Site site = (Site) groupsListAdapter.getItem(GlobalApplication.position);
                        password = site.decrypt(site.login.inputs.getPassword());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    builder = new AlertDialog.Builder(Dashboard.this);
                    builder.setTitle(getResources().getString(R.string.your_pwd));
                    builder.setMessage(password).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    if (doGrid) {
                        try {
                            Site site = sites_grid_adapter.getItem(GlobalApplication.position);
                            password = site.decrypt(site.login.inputs.getPassword());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            Site site = adapter.getItem(GlobalApplication.position);
                            password = site.decrypt(site.login.inputs.getPassword());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    builder = new AlertDialog.Builder(Dashboard.this);
                    builder.setTitle(getResources().getString(R.string.your_pwd));
                    builder.setMessage(password).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            case 5:
                // Edit button code
                Intent intent = new Intent(Dashboard.this, AddApplication2.class);
                // The selected Site object goes to the editor as the "site" extra.
                intent.putExtra("site", GlobalApplication.selectedsite);
                startActivity(intent);
                break;
            case 6:
                // Deletion starts only when a connection exists; offline, the item does nothing.
                // The task gets the site id and the list position as strings.
                boolean isNetworkConnected = com.log.me.once.helpers.GlobalApplication.checkNetworkConnection(Dashboard.this);
                if (isNetworkConnected)
                    new deleteSite().execute(String.valueOf(GlobalApplication.selectedsite.getId()), String.valueOf(GlobalApplication.position));

                break;

            case 8:
                // Add new Site for AddApplication.java
                startActivity(new Intent(Dashboard.this, AddApplication2.class));
                break;

            case 9:
                // Add new Group
                cloudDialog = new CloudDialogFragment(this, new CloudDialogFragment.DialogListener() {
                    @Override
                    public void onFinishEditDialog(String inputText) {
                        if (inputText.equalsIgnoreCase("Done")) {
                            mainGroups = new GroupList();
                            try {
                                for (Group group : Config.user.groups.virtuals()) {
                                    if (group.getParentId() == 0) {
                                        mainGroups.add(group);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            groupsAdapter.refresh(mainGroups);
                        }
                    }
                });
                // Removing any fragment already tagged "dialog" keeps a single instance. Adding
                // the transaction to the back stack lets Back close the dialog.
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                prev = getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    fragmentTransaction.remove(prev);
                }
                fragmentTransaction.addToBackStack(null);
                cloudDialog.show(fragmentTransaction, "dialog");
                break;

            case 10:
                // Copy the TOTP code
                Site site = isFolderVisible ? (Site) groupsListAdapter.getItem(GlobalApplication.position)
                        : doGrid ? sites_grid_adapter.getItem(GlobalApplication.position) : adapter.getItem(GlobalApplication.position);
                GlobalApplication.copyToClipboard(HOTP.gen(site), Dashboard.this);
                break;
        }
        return super.onContextItemSelected(item);
    }


    @Override
    protected void onPause() {
        try {
            if (dialog_secret != null && dialog_secret.isShowing()) {
                dialog_secret.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
        //Hide Keyboard onpause
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

    }

    private void setDynamicHeight(GridView gridView) {
        ListAdapter gridViewAdapter = gridView.getAdapter();
        if (gridViewAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int items, rows;
        int count = gridViewAdapter.getCount();
        View listItem = gridViewAdapter.getView(0, null, gridView);
        listItem.measure(0, 0);
        totalHeight = listItem.getMeasuredHeight();

        float x = 1;
        if (count > 5) {
            items = count;
            rows = (int) (items / 5 + x);
            if(rows == 2)
            {
                totalHeight *= rows;
            }
            else if(rows == 3)
            {
                totalHeight *= (rows);
            }
            else if(rows >= 4)
            {
                totalHeight *= (rows);
            }
        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;
        gridView.setLayoutParams(params);
    }

    /**
     * Returns the MD5 of the string's default-charset bytes as lowercase hex, padding each byte to
     * two digits. For example, byte 0x0A becomes "a" from toHexString and is padded to "0a". Any
     * exception yields "".
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
        }
        return "";
    }

    private SQLiteHelper sqLiteHelper;
    private BroadcastReceiver syncReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sqLiteHelper = new SQLiteHelper(this);
        initBasecontrols(R.layout.dashboard_large_new, R.layout.fan);
        Log.e(TAG, "onCreate:Entered dashboard ");

        // When a consent tracker exists, ads wait for the consent flow. Otherwise the welcome
        // dialogs are shown now, unless a lockout is in progress.
        if (consentInformation != null) {
            ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
            consentInformation.requestConsentInfoUpdate(
                    this,
                    params,
                    new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                        @Override
                        public void onConsentInfoUpdateSuccess() {
                            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                    Dashboard.this,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            // Consent has been gathered or gathering failed.
                                            if (formError != null) {
                                                Log.w(TAG, String.format("%s: %s",
                                                        formError.getErrorCode(),
                                                        formError.getMessage()));
                                            }

                                            // Consent is now set, safe to initialize the mobile ads SDK
                                            if (consentInformation.canRequestAds()) {
                                                initializeMobileAds(false);
                                            }
                                            onPrivacyOptionsChanged();
                                        }
                                    }
                            );
                        }
                    },
                    new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                        @Override
                        public void onConsentInfoUpdateFailure(FormError formError) {
                            Log.w(TAG, String.format("%s: %s",
                                    formError.getErrorCode(),
                                    formError.getMessage()));
                        }
                    }
            );

            // Consent saved in an earlier session can already allow ads, so initialization starts
            // at once with the interstitial enabled. adsInitialized makes the later call from the
            // form callback a no-op.
            if (consentInformation.canRequestAds()) {
                initializeMobileAds(true);
            }
        } else if (!LockoutHandler.LockInProgress) {
            showWelcomeDialogs();
        }

	    // A local "SyncNotification" broadcast rebuilds the list through onSyncRefresh; onDestroy
	    // unregisters the receiver.
	    LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSyncRefresh();
            }
        }, new IntentFilter("SyncNotification"));
        imgTitleBarLogo = (ImageView) findViewById(R.id.img_titlebar_logo);
        tvTitle = (TextView) findViewById(R.id.tv_titlebar_title);
        Branding branding=Branding.getInstance();
        // A branding logo replaces the title-bar image only when its URL is non-empty.
        if(branding!= null) {
            if (branding.getLogo() != null && (!branding.getLogo().isEmpty()))
                Picasso.get().load(branding.getLogo()).into(imgTitleBarLogo);
        }

        swipeRefreshLayout = (com.log.me.once.layout.SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh stays off until the list or grid view is shown; the show methods turn it
        // on and off.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setCanRefreshCallback(new com.log.me.once.layout.SwipeRefreshLayout.CanRefreshCallback() {
            @Override
            public boolean canSwipeRefresh() {
                if(doGrid) {
                    return llGrid.getChildCount() == 0 || llGrid.getChildAt(0).getTop() == 0;
                } else {
                    return listView.getChildCount() == 0 || listView.getChildAt(0).getTop() == 0;
                }
            }
        });

        llSitesDetails_dashboard = (LinearLayout) findViewById(R.id.llSitesDetails_dashboard);
        llMobileDashboard = (LinearLayout) findViewById(R.id.llMobileDashboard);
        gridMobileDashboard = (GridView) findViewById(R.id.grid_mobile_dashboard);
        txtLoginTime = (TextView) findViewById(R.id.txtLoginTime);
        txtLogoutTime = (TextView) findViewById(R.id.txtLogoutTime);
        // A last login or logout value of 0 means none is recorded, and the label is hidden.
        // Otherwise "hh:mm a" gives twelve-hour time in the default locale, so 14:05 becomes
        // "02:05 PM".
        long loginTime = 0, logoutTime = 0;
        if (Config.user != null) {
            loginTime = Config.user.getLastLogin();
        }
        if (loginTime != 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
        	String date = dateFormat.format(loginTime);
            txtLoginTime.setText(date);
        } else {
            txtLoginTime.setVisibility(View.GONE);
        }

        if (Config.user != null) {
            logoutTime = Config.user.getLastLogout();
        }
        if (logoutTime != 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
        	String date = dateFormat.format(logoutTime);
            txtLogoutTime.setText(date);
        } else {
            txtLogoutTime.setVisibility(View.GONE);
        }

        txtHeaderDashBoard = (TextView) findViewById(R.id.txtHeaderDashBoard);
        txtHeaderDashBoard.setText(Config.user != null ? Config.user.getDisplayName() + getString(R.string.tap_on_icon_to_launch_a_feature) : "");
        String[] snTitles = getResources().getStringArray(R.array.mobile_dashboard_title);
        ArrayList<String> titlesList = new ArrayList<String>();
        ArrayList<Integer> imageList = new ArrayList<Integer>();
        // Icons and titles are paired by index over the icon array's length, so the title array
        // needs at least as many entries. Tile positions passed to performAction follow this
        // order.
        TypedArray typedArray = getResources().obtainTypedArray(R.array.mobile_dashboard_icons);
        for (int i = 0; i < typedArray.length(); i++) {
            imageList.add(typedArray.getResourceId(i, -1));
            titlesList.add(snTitles[i]);
        }
        mobileDashboardAdapter = new MobileDashboardAdapter(this, titlesList, imageList, gridMobileDashboard.getWidth(),gridMobileDashboard.getHeight(), new DashboardAdapterCallBack() {
            @Override
            public void callback(View v, int position) {
                // Records the tapped tile, then runs its action.
                itemClicked = position;
                performAction(position);
            }
        });
        gridMobileDashboard.setAdapter(mobileDashboardAdapter);

        addSite = (Button) findViewById(R.id.addSite);
        llGridMain = (LinearLayout) findViewById(R.id.llGridMain);
        scroll_index = (ScrollView) findViewById(R.id.scroll_index);
        sideIndex = (LinearLayout) findViewById(R.id.sideIndex);

        tvTotalApps = (TextView) findViewById(R.id.tvTotalApps);
        tvRewardsPoints = (TextView) findViewById(R.id.tvRewardsPoints);
        tvRewardsPoints.setText(Config.user != null ? getResources().getString(R.string.reward_points) + Config.user.getRewards() : "");

        llMenuBtn = (LinearLayout) findViewById(R.id.llBtnMenu_dashboard);
        // Opens the shared popup menu from Browser anchored at this button; any failure is only
        // printed.
        llMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Browser browserTab = new Browser();
                    browserTab.initiatePopupMenu(Dashboard.this, llMenuBtn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        LinearLayout fanmenu = (LinearLayout) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(drawerView);
            }
        });

        // Hides the keyboard when the drawer opens so it does not cover the drawer.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
            public void onDrawerOpened(View v) {
                //Hide Keyboard when the drawer opens
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            }

            @Override
            public void onDrawerClosed(View drawerView) {}

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        llGrid = (ListView) findViewById(R.id.llGrid);

        addSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Dashboard.this, AppCatalogActivity.class));
            }
        });

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the AbsListView layout params are set before it is added as
        // the llGrid header.
        viewGridHeader = inflater.inflate(R.layout.grid_header, null, false);

        //**************************GridHeader Buttons ************************//

        // Replace profile picture with our picture by touching
        LinearLayout linearLayout = (LinearLayout) viewGridHeader.findViewById(R.id.llEditProfilePic);
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenAlertForSelectingPicture();
            }
        });

        // Facebook button on gridview header
        ImageView imgDashFace = (ImageView) viewGridHeader.findViewById(R.id.imgDashFace);
        imgDashFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Browser.isAnimation = true;
                Browser.isPrivate = false;
                Browser.LoadUrl("http://www.facebook.com", Dashboard.this);
            }
        });

        // Email button on gridview header
        ImageView imgDashEmail = (ImageView) viewGridHeader.findViewById(R.id.imgDashEmail);
        imgDashEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(Dashboard.this, R.string.err_no_email_client, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Private browsing button on gridview header
        ImageView imgDashPrivate = (ImageView) viewGridHeader.findViewById(R.id.imgDashPrivate);
        imgDashPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Browser.isAnimation = true;
                Browser.isPrivate = true;
                Browser.LoadUrl("about:blank", Dashboard.this);
            }
        });

        // Wires the folder view and the add button. It has to run before the btndetailview
        // listener further down, which replaces the one menuFolder sets on the same view.
        menuFolder();

        // This button for click on mediun image to see medium list
        // In gridview header
        ImageView imgMediumPic = (ImageView) viewGridHeader.findViewById(R.id.imgMediumPic);
        imgMediumPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMediumIconView();
            }
        });

        // This button for click on details image to see details list
        // In gridview header
        ImageView imgDetailPic = (ImageView) viewGridHeader.findViewById(R.id.imgDetailPic);
        imgDetailPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDetailIconView();
            }
        });

        // This button for click on group image to show groups view
        // In gridview header
        ImageView imgGroupPic = (ImageView) viewGridHeader.findViewById(R.id.imgGroupPic1);
        imgGroupPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGruopIconView();
            }
        });

        // Twitter button on gridview header
        ImageView imgDashTwit = (ImageView) viewGridHeader.findViewById(R.id.imgDashTwit);
        imgDashTwit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Browser.LoadUrl("http://www.twitter.com", Dashboard.this);
            }
        });

        // Social buttons
        LinearLayout llDashSocial = (LinearLayout) viewGridHeader.findViewById(R.id.llDashSocial);
        llDashSocial.setVisibility(View.VISIBLE);
        //**************************GridHeader Buttons ************************//

        image = (ImageView) viewGridHeader.findViewById(R.id.imgDashboardProf);
        imgDashboardMain = (ImageView) findViewById(R.id.imgDashboardMain);


        // Uses the local selfie file when the user took one, otherwise the account picture URL,
        // which is also saved to the user's preferences as "imageUrl". A missing user makes this
        // throw, and the exception is only printed.
        try {
            if (GlobalApplication.isSelfieTakenByUser) {
                Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(Dashboard.this)))).into(image);
                Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(Dashboard.this)))).into(imgDashboardMain);
            } else {
                Picasso.get().load(Config.user.getPictureUrl()).into(image);
                Picasso.get().load(Config.user.getPictureUrl()).into(imgDashboardMain);
                getUserPreferences(Config.user).edit().putString("imageUrl", Config.user.getPictureUrl()).commit();
            }
            // Opens Starting with the settings flags set, so it lands on profile settings, and
            // slides in from the right.
            imgDashboardMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Dashboard.this, Starting.class);
                    Starting.goToSettings = true;
                    Setting.doProfileSetting = true;
                    GlobalApplication.Settings_cur_tab = "doProfileSetting";
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Saturation 0 turns the grid header picture gray; the list-header copy gets no filter.
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0); //0 means grayscale
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(colorMatrix);
        image.setColorFilter(cf);

        //Scale the header image to the screen height
        DisplayMetrics matrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(matrics);

        height = matrics.heightPixels;

        // The header image height scales with screen height against a 1280 px base, multiplied
        // before dividing so integer math keeps the ratio. A 1920 px screen gives 350 * 1920 /
        // 1280 = 525 px.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 350 * height / 1280);
        image.setLayoutParams(layoutParams);

        imgWheather = (ImageView) viewGridHeader.findViewById(R.id.imgWeather);
        txtTemp = (TextView) viewGridHeader.findViewById(R.id.txtTemp);
        txtCity = (TextView) viewGridHeader.findViewById(R.id.txtCity);
        llWheather = (LinearLayout) viewGridHeader.findViewById(R.id.llWeather);
        // The weather panel starts hidden. Tapping it switches to tab 12.
        llWheather.setVisibility(View.GONE);
	    llWheather.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Starting.switchTab(12);
            }
        });
        viewGridHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        llGrid.addHeaderView(viewGridHeader);

        llGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastTop = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //Hide Keyboard onscroll
                hideKeyboard(Dashboard.this);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With nothing laid out, there is no first child to measure.
                if (visibleItemCount == 0)
                    return;

                if (firstVisibleItem == 0) {
                    if ((image != null) && (llGrid != null) && (llGrid.getChildAt(0) != null)) {
                        int moved = llGrid.getChildAt(0).getTop() / 2;
                        image.setTranslationY(-moved);

                        int top = llGrid.getChildAt(0).getTop();

                        Log.e(lastTop + "", top + "");


                        if (lastTop > top) {
                            double opacity = image.getAlpha() - ((lastTop - top) * 0.0025);
                            image.setAlpha((float) opacity);
                        } else {
                            double opacity = image.getAlpha() + ((top - lastTop) * 0.0025);
                            image.setAlpha((float) opacity);
                        }

                        if(llGrid.getChildAt(0).getTop() == 0) {
                            image.setAlpha((float) 1);
                        }
                        lastTop = llGrid.getChildAt(0).getTop();
                    }
                }
            }
        });

        arraySort = new SiteList();

        //************************************listLayout*************************************

        listView = (ListView) findViewById(R.id.list_main);
        // A second inflation of the same layout, because a view can be the header of only one
        // ListView.
        viewGridHeader1 = inflater.inflate(R.layout.grid_header, null, false);

        // The dashboard header is already in the activity layout, so it is looked up rather than
        // inflated.
        viewHeaderMobileDashboard = findViewById(R.id.ll_grid_header);

        setUpMobileDashboard(viewHeaderMobileDashboard);

        // setClicks assigns image1, which the next line resizes; reversing the order would hit a
        // null reference.
        setClicks(viewGridHeader1);

        // Gives the list-header picture the same computed height as the grid-header picture.
        image1.setLayoutParams(layoutParams);

        listView.addHeaderView(viewGridHeader1);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (visibleItemCount == 0)
                    return;

                if (firstVisibleItem == 0) {
                    if ((image1 != null) && (listView != null) && (listView.getChildAt(0) != null)) {
                        int moved = listView.getChildAt(0).getTop() / 2;
                        image1.setTranslationY(-moved);
                    }
                }
            }
        });

        searchText = (EditText) findViewById(R.id.search_text);

        gridLayout = (ImageView) findViewById(R.id.gridLayout);
        listLayout = (ImageView) findViewById(R.id.listLayout);
        folderLayout = (ImageView) findViewById(R.id.folderLayout);
        llyoutFolder = (LinearLayout) findViewById(R.id.llyoutFolder);
        searchPanel = (LinearLayout) findViewById(R.id.search_layout);
        logoPanel = (LinearLayout) findViewById(R.id.logo_panel);
        btnDetailView = (LinearLayout) findViewById(R.id.btndetailview);

        // A view keeps one click listener, so this replaces the one menuFolder set on
        // btndetailview. From here on, tapping it only hides the keyboard and shows the tile
        // dashboard.
        btnDetailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(Dashboard.this);
                showMobileDashBoardView();
            }
        });

        gridLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMediumIconView();
            }
        });

        listLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDetailIconView();
            }
        });

        folderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isFolderVisible = true;
                llyoutFolder.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                gridLayout.setVisibility(View.VISIBLE);
                folderLayout.setVisibility(View.GONE);
                addSite.setVisibility(View.GONE);
                tvTitle.setText(getResources().getString(R.string.my_cloud));
                swipeRefreshLayout.setEnabled(false);
            }
        });

        SharedPreferences sharedPreferences = getGlobalPreferences();

		// On first launch the review prompt is scheduled seven days ahead as dd/MM/yyyy text.
		// Later launches parse that date, which lands at the start of its day, so the dialog
		// appears on the first launch of that day or any day after.
		if (!sharedPreferences.contains("reviewDisplayDate")){
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_YEAR, 7);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
			String date = simpleDateFormat.format(new Date(calendar.getTimeInMillis()));
			sharedPreferences.edit().putString("reviewDisplayDate", date).commit();
		} else {
			Date currentDate = new Date();
			Date storedDate = new Date();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
			try {
				// If parsing fails, storedDate stays a Date made just after currentDate, so the
				// after test is false and no dialog appears.
				storedDate = simpleDateFormat.parse(sharedPreferences.getString("reviewDisplayDate", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}

			if ((currentDate).after(storedDate)){
				showUserReviewDialogDialog();
			}
		}

        // Replays requests queued while offline.
        saveOfllineData();
    }

    /**
     * Starts the ads SDK once per activity; completion loads the banner and interstitial.
     */
    void initializeMobileAds(boolean showInterstitial) {
        if (adsInitialized.getAndSet(true)) {
            return;
        }
        AdsLoader.initialize(this, new AdsLoader.OnInitializationCompleteListener() {
            @Override
            public void onInitializationCompleteListener() {
                loadMobileAds(showInterstitial);
            }
        });
    }

    /**
     * Puts the banner in adViewGoogle and takes the shared interstitial. The welcome dialogs run
     * after the interstitial completes, or at once if no interstitial is shown. During a lockout
     * neither the interstitial nor the dialogs appear.
     */
    void loadMobileAds(boolean showInterstitial) {
        adBanner = new AdBannerControl(this);
        adBanner.loadBanner((AdView) findViewById(R.id.adViewGoogle));
        adInterstitial = AdInterstitialControl.getInstance(this);
        adInterstitial.setOnCompleteListener(new AdInterstitialControl.OnCompleteListener() {
            @Override
            public void onComplete() {
                showWelcomeDialogs();
            }
        });
        if (showInterstitial && !LockoutHandler.LockInProgress) {
            adInterstitial.show();
        } else if (!LockoutHandler.LockInProgress) {
            showWelcomeDialogs();
        }
    }

    /**
     * Replays the JSON array stored under "offline_requests" in the user's preferences when a user
     * is signed in and the app is not in offline mode. Each entry carries requestUrl, method,
     * params and requestType. The type picks the task: "excuteRequestJson" goes to AddOrUpdate,
     * "excuteRequest" to AsynDeleteSecure, "deleterequestWithCookies" to deleteSiteOnline, and the
     * tasks run in parallel on the thread pool. A missing key reads as "", which JSONArray
     * rejects, so the catch runs and nothing is sent or removed.
     */
    public void saveOfllineData() {
        if (Config.user != null) {
            if (!GlobalApplication.getIsOfflineMode(Dashboard.this)) {
                SharedPreferences prefUser = getUserPreferences(Config.user);
                try {
                    JSONArray json = new JSONArray(prefUser.getString("offline_requests", ""));
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject objJson = json.getJSONObject(i);
                        String url = objJson.getString("requestUrl");
                        String method = objJson.getString("method");
                        String params = objJson.getString("params");
                        String formdata = objJson.getString("requestType");
                        if (formdata.equalsIgnoreCase("excuteRequestJson")) {
                            new AddOrUpdate(url, params, method).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else if (formdata.equalsIgnoreCase("excuteRequest")) {
                            new AsynDeleteSecure(url, method, params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else if (formdata.equalsIgnoreCase("deleterequestWithCookies")) {
                            new deleteSiteOnline(url, params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                    // A request that could not be sent is queued again when its task ends.
                    getUserPreferences(Config.user).edit().remove("offline_requests").commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Resends a queued request through RequestManager.excuteRequest with a JSON content type. An
     * empty result counts as not sent, and the request is queued again under the same type name,
     * so a later replay routes it back here.
     */
    class AsynDeleteSecure extends AsyncTask<String, Void, String> {
        String url;
        String method;
        String paramsDta;
        ProgressDialog progressDialog;

        AsynDeleteSecure(String Url, String Method, String Params) {
            url = Url;
            method = Method;
            paramsDta = Params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = RequestManager.excuteRequest(url, GlobalApplication.getAndroidDetail(getApplicationContext()), paramsDta, "application/json", method, GlobalApplication.getDeviceHeader(Dashboard.this));
            Log.e(TAG, "doInBackground: Deleting Note result : " + result);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s.isEmpty())
                GlobalApplication.addRequest(Dashboard.this, url, method, paramsDta, "excuteRequest");
        }
    }

    /**
     * Resends a queued JSON add or update through excuteRequestJson. It shows the activity's
     * progress dialog while running when one exists, and queues the request again under
     * "excuteRequestJson" when the result is empty.
     */
    class AddOrUpdate extends AsyncTask<String, String, String> {
        String url;
        String urlParameter;
        String urlMethod;

        AddOrUpdate(String url, String urlPara, String urlMethod) {
            this.url = url;
            this.urlParameter = urlPara;
            this.urlMethod = urlMethod;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            Log.e(TAG, "doInBackground: url : " + url);
            Log.e(TAG, "doInBackground: urlParameter >> " + urlParameter);
            String result = RequestManager.excuteRequestJson(url, GlobalApplication.getAndroidDetail(getApplicationContext()), urlParameter, "application/json", urlMethod, GlobalApplication.getDeviceHeader(Dashboard.this));
            Log.e(TAG, "doInBackground: result : " + result);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s.isEmpty())
                GlobalApplication.addRequest(Dashboard.this, url, urlMethod, urlParameter, "excuteRequestJson");
        }
    }

    @Override
    public void onRefresh() {
        ExtensionLoad extensionLoad = new ExtensionLoad(this, new ExtensionLoad.TaskListener() {
            @Override
            public void onComplete() {
                swipeRefreshLayout.setRefreshing(false);
                onSyncRefresh();
            }
        });
        extensionLoad.execute();
    }


    /**
     * Groups GlobalApplication.attributes by category into "name/value" strings. Each category
     * becomes "DeviceAttr/category (values)", the categories are joined with "; ", and the whole
     * string follows the device header. One attribute os/a/1 gives "<header>; DeviceAttr/os
     * (a/1)". Categories come out in HashMap order, which is not fixed. getDeviceInformation is
     * called before the list is read.
     */
    public String deviceAttributes() {
        String attributesList = "";
        GlobalApplication.getDeviceInformation(Dashboard.this);

        HashMap<String, ArrayList<String>> attribute = new HashMap<String, ArrayList<String>>();

        for (int i = 0; i < GlobalApplication.attributes.size(); i++) {
            Attribute singleAttarbute = GlobalApplication.attributes.get(i);
            try {
                if (attribute.containsKey(singleAttarbute.category)) {
                    ArrayList<String> attributeValues = attribute.get(singleAttarbute.category);
                    attributeValues.add(singleAttarbute.name + "/" + singleAttarbute.value);
                    attribute.put(singleAttarbute.category, attributeValues);
                } else {
                    ArrayList<String> attributeValues = new ArrayList<String>();
                    attributeValues.add(singleAttarbute.name + "/" + singleAttarbute.value);
                    attribute.put(singleAttarbute.category, attributeValues);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (Map.Entry<String, ArrayList<String>> entry : attribute.entrySet()) {
            String category = entry.getKey();
            ArrayList<String> value = entry.getValue();

            String subList = "";

            for (int i = 0; i < value.size(); i++) {
                if (subList.equalsIgnoreCase("")) {
                    subList = subList + value.get(i);
                } else {
                    try {
                        if (i == value.size() - 1) {
                            subList = subList + value.get(i);
                        } else {
                            subList = subList + value.get(i) + "; ";
                        }
                    } catch (Exception e) {
                        subList = subList + value.get(i);
                    }
                }
            }

            // The first category is added without a leading separator; later ones get "; " in
            // front.
            if (attributesList.equalsIgnoreCase(""))
                attributesList = attributesList + "DeviceAttr/" + category + " (" + subList + ")";
            else
                attributesList = attributesList + "; DeviceAttr/" + category + " (" + subList + ")";
        }

        Log.d("dataparama", GlobalApplication.getDeviceHeader(getApplicationContext()) + ";" + attributesList);

        return GlobalApplication.getDeviceHeader(getApplicationContext()) + "; " + attributesList;
    }


    /**
     * Wires the folder view. The add button opens its context menu, and the folder grid lists the
     * virtual groups whose parent id is 0. Taps on a group or nested entry open its contents, the
     * back arrow returns to the top level, and the detail button restarts Starting on the
     * dashboard. The adapters and listeners are set only when Config.user.groups is non-null; if
     * there is no user, the exception is printed and nothing is wired.
     */
    private void menuFolder() {
        imgNavigation = (ImageView) findViewById(R.id.imgNavigation);
        imgAdd = (Button) findViewById(R.id.imgAdd);
        // registerForContextMenu is needed before openContextMenu can show a menu for this view;
        // in folder mode onCreateContextMenu gives it the apps/groups menu.
        registerForContextMenu(imgAdd);
        imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContextMenu(v);
            }
        });
        tvTotalApps = (TextView) findViewById(R.id.tvTotalApps);
        btndetailview = (LinearLayout) findViewById(R.id.btndetailview);
        llNestedFolderGroups = (LinearLayout) findViewById(R.id.llNestedFolderGroups);
        llNestedFolderGroupsList = (LinearLayout) findViewById(R.id.llNestedFolderGroupsList);
        grid_nested_folders = (GridView) findViewById(R.id.grid_nested_folders);
        backNavigation = (ImageView) findViewById(R.id.backNavigation);
        grid_nested_Group_sites = (GridView) findViewById(R.id.grid_nested_Group_sites);
        mainGroups = new GroupList();
        try {
            if (Config.user.groups != null) {
                try {
                    for (Group group : Config.user.groups.virtuals()) {
                        if (group.getParentId() == 0) {
                            mainGroups.add(group);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                groupsAdapter = new GroupsAdapter(Dashboard.this, mainGroups);
                grid_nested_folders.setAdapter(groupsAdapter);

                btndetailview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Browser.PauseAllWebviews();
                        isMobileDashboard = true;
                        doGrid = false;
                        Starting.goToDashBoard = true;
                        Intent intent = new Intent(Dashboard.this, Starting.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        swipeRefreshLayout.setEnabled(false);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });

                backNavigation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        backNavigation.setVisibility(View.GONE);
                        llNestedFolderGroups.setVisibility(View.VISIBLE);
                        llNestedFolderGroupsList.setVisibility(View.GONE);
                        tvTitle.setText(getResources().getString(R.string.my_cloud));
                    }
                });

                grid_nested_folders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Log.e(TAG, "onItemClick: " + position );

                        backNavigation.setVisibility(View.VISIBLE);
                        btndetailview.setVisibility(View.VISIBLE);
                        pos = position;
                        tvTotalApps.setText(Html.fromHtml("Total Apps in <b>" + mainGroups.get(position).getName() + " : " + (mainGroups.get(position).getSitesCount() + mainGroups.get(position).getChildGroupCount()) + "</b>"));
                        tvTitle.setText(mainGroups.get(position).getName());
                        parentlist = new ArrayList<>();
                        if (mainGroups.get(position).getChildGroup() != null && mainGroups.get(position).getChildGroup().size() > 0) {
                            parentlist.addAll(mainGroups.get(position).getChildGroup());
                        }
                        if (mainGroups.get(position).getChildGroup().size() > 0) {
                            parentlist.addAll(mainGroups.get(position).getChildGroupCount(), mainGroups.get(position).getSites());
                        } else {
                            parentlist.addAll(0, mainGroups.get(position).getSites());
                        }
                        llNestedFolderGroups.setVisibility(View.GONE);
                        llNestedFolderGroupsList.setVisibility(View.VISIBLE);
                        groupsListAdapter = new GroupsListAdapter(Dashboard.this, position, parentlist);
                        grid_nested_Group_sites.setAdapter(groupsListAdapter);
                    }
                });

                grid_nested_Group_sites.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            final Site site = (Site) groupsListAdapter.getItem(position);
                            GlobalApplication.position = position;
                            GlobalApplication.selectedsite = site;
                            // Registering the tapped cell each time lets openContextMenu build the
                            // site menu for it.
                            registerForContextMenu(view);
                            openContextMenu(view);
                        } catch (ClassCastException cce) {
                            Group group = ((Group) groupsListAdapter.getItem(position));
                            imgNavigation.setVisibility(View.GONE);
                            imgNavigation.setImageResource(R.drawable.arrow_back);
                            btndetailview.setVisibility(View.GONE);
                            // pos now holds the index within the current nested list, not within
                            // mainGroups.
                            pos = position;
                            tvTotalApps.setText(Html.fromHtml("Total Apps in <b>" + group.getName() + " : " + (group.getSitesCount() + group.getChildGroupCount()) + "</b>"));
                            tvTitle.setText(group.getName());
                            childlist = new ArrayList<>();
                            if (group.getChildGroup() != null && group.getChildGroup().size() > 0) {
                                childlist.addAll(group.getChildGroup());
                            }

                            if (group.getChildGroup().size() > 0) {
                                childlist.addAll(group.getChildGroupCount(), group.getSites());
                            } else {
                                childlist.addAll(0, group.getSites());
                            }
                            llNestedFolderGroups.setVisibility(View.GONE);
                            llNestedFolderGroupsList.setVisibility(View.VISIBLE);
                            groupsListAdapter = new GroupsListAdapter(Dashboard.this, position, childlist);
                            grid_nested_Group_sites.setAdapter(groupsListAdapter);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard using the focused view's window token, or a new detached view's when
     * nothing has focus.
     */
    public void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Maps tile positions to actions, so the order has to match the dashboard title and icon
     * arrays. 0 opens the medium grid, 1 and 2 start activities, and 3 to 6 switch Starting tabs.
     * 7 opens a private blank page, closing the drawer when tab 1 is current and animating
     * otherwise. 8 opens the invite settings.
     */
    private void performAction(int position) {
        Log.e(TAG, "performAction: Index : " + position);
        switch (position) {
            case 0:
                showMediumIconView();
                break;
            case 1:
                startActivity(new Intent(Dashboard.this, DarkWebMonitoringActivity.class));
                break;
            case 2:
                startActivity(new Intent(Dashboard.this, PasswordGeneratorActivity.class));
                break;
            case 3:
                Starting.switchTab(24);
                break;
            case 4:
                Starting.switchTab(25);
                break;
            case 5:
                Starting.switchTab(28);
                break;
            case 6:
                Starting.switchTab(26);
                break;
            case 7:
                Browser.isPrivate = true;
                Browser.LoadUrl("about:blank", Dashboard.this);
                if (Starting.tabHost.getCurrentTab() == 1)
                    drawerLayout.closeDrawer(drawerView);
                else {
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
                break;
            case 8:
                Intent inviteIntent = new Intent(Dashboard.this, Starting.class);
                Starting.goToSettings = true;
                Setting.doInvite = true;
                GlobalApplication.Settings_cur_tab = "doInvite";
                startActivity(inviteIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
        }
    }

    private void setUpMobileDashboardOri(View viewGridHeader) {
        // Replace profile picture with our picture by touching
        LinearLayout linearLayout = (LinearLayout) viewGridHeader.findViewById(R.id.llEditProfilePic);
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenAlertForSelectingPicture();
            }
        });

        // Facebook button on gridview header
        ImageView imgDashFace = (ImageView) viewGridHeader.findViewById(R.id.imgDashFace);
        imgDashFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Browser.isAnimation = true;
                Browser.isPrivate = false;
                Browser.LoadUrl("http://www.facebook.com", Dashboard.this);
            }
        });

        // Email button on gridview header
        ImageView imgDashEmail = (ImageView) viewGridHeader.findViewById(R.id.imgDashEmail);
        imgDashEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(Dashboard.this, R.string.err_no_email_client, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Private browsing button on gridview header
        ImageView imgDashPrivate = (ImageView) viewGridHeader.findViewById(R.id.imgDashPrivate);
        imgDashPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Browser.isAnimation = true;
                Browser.isPrivate = true;
                Browser.LoadUrl("about:blank", Dashboard.this);
            }
        });

        // Hide the detail and group buttons
        ImageView imgDashTwit = (ImageView) viewGridHeader.findViewById(R.id.imgDetailPic);
        imgDashTwit.setVisibility(View.INVISIBLE);

        imgDashTwit = (ImageView) viewGridHeader.findViewById(R.id.imgGroupPic1);
        imgDashTwit.setVisibility(View.INVISIBLE);
        // **************************GridHeader Buttons ************************//
        TextView tvUserName = (TextView) viewGridHeader.findViewById(R.id.tv_user_name);
        tvUserName.setVisibility(View.VISIBLE);
        tvUserName.setText(Config.user != null && Config.user.getFirstName() != null ? "Hi " + Config.user.getFirstName() : "");

        // Twitter button on gridview mob dashboard header
        imgDashTwit = (ImageView) viewGridHeader.findViewById(R.id.imgDashTwit);
        imgDashTwit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Browser.LoadUrl("http://www.twitter.com", Dashboard.this);
            }
        });

        // Social buttons
        LinearLayout llDashSocial = (LinearLayout) viewGridHeader.findViewById(R.id.llDashSocial);
        llDashSocial.setVisibility(View.VISIBLE);
        //**************************GridHeader Buttons ************************//

        image2 = (ImageView) viewGridHeader.findViewById(R.id.imgDashboardProf);
        image3 = (ImageView) viewGridHeader.findViewById(R.id.imgDashboardProf1);
        cvGridMainLayout = (CardView) viewGridHeader.findViewById(R.id.cvGridMainLayout);
        lyoutGridMainLayout = (LinearLayout) viewGridHeader.findViewById(R.id.lyoutGridMainLayout);
        lyoutGridSecondLayout = (FrameLayout) viewGridHeader.findViewById(R.id.lyoutGridSecondLayout);

        try {
            if (GlobalApplication.isSelfieTakenByUser) {
                Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(Dashboard.this)))).into(image2);
                Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(Dashboard.this)))).into(image3);

            } else {
                Picasso.get().load(Config.user.getPictureUrl()).into(image2);
                Picasso.get().load(Config.user.getPictureUrl()).into(image3);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0); //0 means grayscale
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(colorMatrix);
        image2.setColorFilter(cf);
        image3.setColorFilter(cf);

        try {
            if (GlobalApplication.isSelfieTakenByUser) {
                Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(Dashboard.this)))).into(image2);
                Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(Dashboard.this)))).into(image3);
            } else {
                Picasso.get().load(Config.user.getPictureUrl()).into(image2);
                Picasso.get().load(Config.user.getPictureUrl()).into(image3);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        //Scale the header image to the screen height
        DisplayMetrics matrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(matrics);
        height = matrics.heightPixels;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 350 * height / 1280);
        image2.setLayoutParams(layoutParams);

        imgWheather = (ImageView) viewGridHeader.findViewById(R.id.imgWeather);
        txtTemp = (TextView) viewGridHeader.findViewById(R.id.txtTemp);
        txtCity = (TextView) viewGridHeader.findViewById(R.id.txtCity);
        llTemp = (LinearLayout) viewGridHeader.findViewById(R.id.llTemp);

        llTemp.setVisibility(View.GONE);

        txtTempC = (TextView) viewGridHeader.findViewById(R.id.txtTempC);
        txtTempF = (TextView) viewGridHeader.findViewById(R.id.txtTempF);

        llWheather = (LinearLayout) viewGridHeader.findViewById(R.id.llWeather);
        llWheather.setVisibility(View.GONE);

        txtTempF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (temperatureUnit.equals("C")) {
                        double temperature = Double.parseDouble(txtTemp.getText().toString());
                        double f = (temperature * 9 / 5) + 32;
                        txtTemp.setText(String.valueOf(f));
                    }
                    temperatureUnit = "F";
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
            }
        });


        txtTempC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (temperatureUnit.equals("F")) {
                        double temperature = Double.parseDouble(txtTemp.getText().toString());
                        double c = ((temperature - 32) * 5) / 9;
                        txtTemp.setText(String.valueOf(c));
                    }
                    temperatureUnit = "C";
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
            }
        });
    }

    /**
     * Wires the tile dashboard's header. It sets up the social and mail buttons, the greeting,
     * both profile pictures, the upload card, the risk chart and the temperature toggles, and
     * hides the detail and group buttons and the weather panels. It assigns image2, image3,
     * cvGridMainLayout and the two grid layouts that showMobileDashBoardView later uses, so it has
     * to run before any view is shown.
     */
    private void setUpMobileDashboard(View mobileDbHeaderView) {
        // Replace profile picture with our picture by touching
        LinearLayout linearLayout = (LinearLayout) mobileDbHeaderView.findViewById(R.id.llEditProfilePic);
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenAlertForSelectingPicture();
            }
        });

        // Facebook button on gridview header
        ImageView imgDashFace = (ImageView) mobileDbHeaderView.findViewById(R.id.imgDashFace);
        imgDashFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Browser.isAnimation = true;
                Browser.isPrivate = false;
                Browser.LoadUrl("http://www.facebook.com", Dashboard.this);
            }
        });

        // Email button on gridview header
        ImageView imgDashEmail = (ImageView) mobileDbHeaderView.findViewById(R.id.imgDashEmail);
        imgDashEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(Dashboard.this, R.string.err_no_email_client, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Private browsing button on gridview header
        ImageView imgDashPrivate = (ImageView) mobileDbHeaderView.findViewById(R.id.imgDashPrivate);
        imgDashPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Browser.isAnimation = true;
                Browser.isPrivate = true;
                Browser.LoadUrl("about:blank", Dashboard.this);
            }
        });

        // Hide the detail and group buttons
        ImageView imgDashTwit = (ImageView) mobileDbHeaderView.findViewById(R.id.imgDetailPic);
        imgDashTwit.setVisibility(View.INVISIBLE);

        imgDashTwit = (ImageView) mobileDbHeaderView.findViewById(R.id.imgGroupPic1);
        imgDashTwit.setVisibility(View.INVISIBLE);

        // **************************GridHeader Buttons ************************//
        TextView tvUserName = (TextView) mobileDbHeaderView.findViewById(R.id.tv_user_name);
        tvUserName.setVisibility(View.VISIBLE);
        // Greets by first name, or shows nothing when there is no user or no first name.
        tvUserName.setText(Config.user != null && Config.user.getFirstName() != null ? "Hi " + Config.user.getFirstName() : "");

        // Twitter button on gridview mob dashboard header
        imgDashTwit = (ImageView) mobileDbHeaderView.findViewById(R.id.imgDashTwit);
        imgDashTwit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Browser.LoadUrl("http://www.twitter.com", Dashboard.this);
            }
        });

        // Social buttons
        LinearLayout llDashSocial = (LinearLayout) mobileDbHeaderView.findViewById(R.id.llDashSocial);
        llDashSocial.setVisibility(View.VISIBLE);
        //**************************GridHeader Buttons ************************//

        image2 = (ImageView) mobileDbHeaderView.findViewById(R.id.imgDashboardProf);
        image3 = (ImageView) mobileDbHeaderView.findViewById(R.id.imgDashboardProf1);
        cvGridMainLayout = (CardView) mobileDbHeaderView.findViewById(R.id.cvGridMainLayout);
        lyoutGridMainLayout = (LinearLayout) mobileDbHeaderView.findViewById(R.id.lyoutGridMainLayout);
        lyoutGridSecondLayout = (FrameLayout) mobileDbHeaderView.findViewById(R.id.lyoutGridSecondLayout);

        // Loads the local selfie or the account picture into both header pictures; errors are only
        // printed.
        try {
            if (GlobalApplication.isSelfieTakenByUser) {
                Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(Dashboard.this)))).into(image2);
                Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(Dashboard.this)))).into(image3);

            } else {
                Picasso.get().load(Config.user.getPictureUrl()).into(image2);
                Picasso.get().load(Config.user.getPictureUrl()).into(image3);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0); //0 means grayscale
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(colorMatrix);
        // Only image2 is turned gray; image3 keeps its colors.
        image2.setColorFilter(cf);

        try {
            if (GlobalApplication.isSelfieTakenByUser) {
                Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(Dashboard.this)))).into(image2);
                Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(Dashboard.this)))).into(image3);
            } else {
                Picasso.get().load(Config.user.getPictureUrl()).into(image2);
                Picasso.get().load(Config.user.getPictureUrl()).into(image3);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        //Scale the header image to the screen height
        DisplayMetrics matrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(matrics);
        height = matrics.heightPixels;
        // Same height rule as the grid header: 350 px per 1280 px of screen height.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 350 * height / 1280);
        image2.setLayoutParams(layoutParams);

        imgWheather = (ImageView) mobileDbHeaderView.findViewById(R.id.imgWeather);
        txtTemp = (TextView) mobileDbHeaderView.findViewById(R.id.txtTemp);
        txtCity = (TextView) mobileDbHeaderView.findViewById(R.id.txtCity);
        llTemp = (LinearLayout) mobileDbHeaderView.findViewById(R.id.llTemp);

        llTemp.setVisibility(View.GONE);

        txtTempC = (TextView) mobileDbHeaderView.findViewById(R.id.txtTempC);
        txtTempF = (TextView) mobileDbHeaderView.findViewById(R.id.txtTempF);

        llWheather = (LinearLayout) mobileDbHeaderView.findViewById(R.id.llWeather);
        llWheather.setVisibility(View.GONE);

        CardView uploadCVImg = (CardView) mobileDbHeaderView.findViewById(R.id.uploadCVImg);
        uploadCVImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenAlertForSelectingPicture();
            }
        });

        try {


            // The chart is a WebView made in code and added to chartWebLayout. JavaScript and DOM
            // storage are on, file access is off, and it renders on a software layer. It cannot
            // take focus, so it never pulls focus from the search field. Its cache is cleared each
            // time the header is set up.
            WebView riskyChartWebView = new WebView(this);
            riskyChartWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            riskyChartWebView.setFocusable(false);
            riskyChartWebView.setFocusableInTouchMode(false);
            riskyChartWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            WebSettings riskyWebSettings = riskyChartWebView.getSettings();
            riskyWebSettings.setJavaScriptEnabled(true);
            riskyWebSettings.setDomStorageEnabled(true);
            riskyWebSettings.setAllowUniversalAccessFromFileURLs(false);
            riskyWebSettings.setAllowFileAccessFromFileURLs(false);
            riskyChartWebView.getSettings().setLoadWithOverviewMode(true);
            riskyChartWebView.getSettings().setUseWideViewPort(true);
            riskyChartWebView.clearCache(true);
            riskyChartWebView.getSettings().setAllowFileAccess(false);

            // In offline mode the chart loads cache-first and stays invisible. Online it is
            // visible, loads with the default cache mode, and reloads. Both URLs pass the session
            // token as stoken.
            if (GlobalApplication.getIsOfflineMode(Dashboard.this)) {
                riskyChartWebView.setVisibility(View.INVISIBLE);
                riskyChartWebView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);
                riskyChartWebView.loadUrl(GlobalApplication.SERVER_URL + "/charts/home?labels=0&stoken=" + GlobalApplication.AUTHTOKEN);
            } else {
                riskyChartWebView.setVisibility(View.VISIBLE);
                riskyChartWebView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
                riskyChartWebView.loadUrl(GlobalApplication.SERVER_URL + "/charts/home?labels=0&stoken=" + GlobalApplication.AUTHTOKEN);
                riskyChartWebView.reload();
            }
            Log.e("Dashboard", "url chart: " + GlobalApplication.SERVER_URL + "/charts/home?labels=0&scale=0.35");
            // A plain WebViewClient keeps link navigation inside this WebView rather than handing
            // it to another app.
            riskyChartWebView.setWebViewClient(new WebViewClient());

            riskyChartWebView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Consuming move events stops drags from scrolling the chart. Lifting the
                    // finger opens the full RiskyChartDialog. Other events return false so the
                    // WebView still gets them.
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        new RiskyChartDialog().show(getSupportFragmentManager(), "");
                    }
                    return false;
                }
            });
            LinearLayout riskyChartWebLayout = (LinearLayout) mobileDbHeaderView.findViewById(R.id.chartWebLayout);
            riskyChartWebLayout.addView(riskyChartWebView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        txtTempF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (temperatureUnit.equals("C")) {
                        double temperature = Double.parseDouble(txtTemp.getText().toString());
                        double f = (temperature * 9 / 5) + 32;
                        txtTemp.setText(String.valueOf(f));
                    }
                    temperatureUnit = "F";
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
            }
        });

        txtTempC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (temperatureUnit.equals("F")) {
                        double temperature = Double.parseDouble(txtTemp.getText().toString());
                        double c = ((temperature - 32) * 5) / 9;
                        txtTemp.setText(String.valueOf(c));
                    }
                    temperatureUnit = "C";
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
            }
        });
    }

    /**
     * Wires the detail-list header. It shows the caption and share rows, and its buttons open the
     * picture dialog, the score card tab (14) with help turned off, the medium grid and the group
     * view. It stores its profile picture as image1.
     */
    private void setClicks(View gHeader) {
        LinearLayout llDetailPhotoShare = (LinearLayout) gHeader.findViewById(R.id.llCaption);
        llDetailPhotoShare.setVisibility(View.VISIBLE);

        LinearLayout llDetailShare = (LinearLayout) gHeader.findViewById(R.id.llDetailPhotoShare);
        llDetailShare.setVisibility(View.VISIBLE);

        // This button for upload photo
        ImageView imgSelectPic = (ImageView) gHeader.findViewById(R.id.imgSelectPic);
        imgSelectPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenAlertForSelectingPicture();
            }
        });

        // This button for check score card
        ImageView imgScoreCard = (ImageView) gHeader.findViewById(R.id.imgScoreCard);
        imgScoreCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScoreCardWebView.help = false;
                Starting.switchTab(14);
            }
        });

        ImageView imgMediumPic = (ImageView) gHeader.findViewById(R.id.imgMediumPic);
        imgMediumPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMediumIconView();
            }
        });

        // This button for click on group image in Details section
        ImageView imgGroupPic = (ImageView) gHeader.findViewById(R.id.imgGroupPic2);
        imgGroupPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGruopIconView();
            }
        });

        image1 = (ImageView) gHeader.findViewById(R.id.imgDashboardProf);
    }

    /**
     * Shows a dialog for a WebView certificate error, with the message chosen by primary error
     * type: SSL_EXPIRED gives "The certificate has expired. Do you want to continue anyway?". OK
     * tells the handler to proceed and Cancel tells it to cancel.
     */
    public static void checkSSLError(Context context, final SslErrorHandler handler, SslError error) {

        final AlertDialog alert = new AlertDialog.Builder(context).create();

        String message;

        switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID:
                message = "The certificate is not yet valid.";
                break;
            case SslError.SSL_EXPIRED:
                message = "The certificate has expired.";
                break;
            case SslError.SSL_IDMISMATCH:
                message = "The certificate Hostname mismatch.";
                break;
            case SslError.SSL_UNTRUSTED:
                message = "The certificate authority is not trusted.";
                break;
            default:
                message = "SSL Certificate error.";
                break;
        }
        message += " Do you want to continue anyway?";

        alert.setTitle("SSL Certificate Error");
        alert.setMessage(message);

        alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
        alert.show();
    }

    /**
     * Collects image files from every directory that holds a MediaStore image. Each row's path is
     * cut at its last slash, so ".../DCIM/Camera/a.jpg" yields ".../DCIM/Camera". The TreeSet
     * removes duplicates and sorts the directories. Each directory's files are then listed. Names
     * are tested with contains, so "a.jpg.bak" also counts.
     */
    public ArrayList<String> getFilePaths() {

        Uri u = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor c = null;
        SortedSet<String> dirList = new TreeSet<String>();
        ArrayList<String> imagePaths = new ArrayList<String>();

        String[] directories = null;
        if (u != null) {
            c = managedQuery(u, projection, null, null, null);
        }

        if ((c != null) && (c.moveToFirst())) {
            do {
                String tempDir = c.getString(0);
                tempDir = tempDir.substring(0, tempDir.lastIndexOf("/"));
                try {
                    dirList.add(tempDir);
                } catch (Exception e) {
                }
            }
            while (c.moveToNext());
            directories = new String[dirList.size()];
            dirList.toArray(directories);
        }

        // With no cursor rows dirList is empty, so this loop never touches the null directories
        // array.
        for (int i = 0; i < dirList.size(); i++) {
            File imagePath = new File(directories[i]);
            File[] imageList = imagePath.listFiles();

            if (imageList != null) {
                for (File imageFile : imageList) {
                    try {

                        if (imageFile.isDirectory()) {
                            File[] imageList1 = imageFile.listFiles();
                        }

                        if (imageFile.getName().contains(".jpg") || imageFile.getName().contains(".JPG")
                                || imageFile.getName().contains(".jpeg") || imageFile.getName().contains(".JPEG")
                                || imageFile.getName().contains(".png") || imageFile.getName().contains(".PNG")
                                || imageFile.getName().contains(".gif") || imageFile.getName().contains(".GIF")
                                || imageFile.getName().contains(".bmp") || imageFile.getName().contains(".BMP")
                        ) {
                            String path = imageFile.getAbsolutePath();
                            imagePaths.add(path);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

        return imagePaths;
    }

    /**
     * Offers camera and gallery, plus the "AppVault" item outside grid mode. Camera opens at once
     * when permission is granted. Otherwise it requests permission through the parent activity and
     * leaves onResume to open the camera afterwards. Gallery returns through onActivityResult, and
     * the third item switches to tab 16, whose choice comes back through chosenPicture.
     */
    protected void OpenAlertForSelectingPicture() {

        CharSequence[] opsChars;
        AlertDialog.Builder builder = new AlertDialog.Builder(Dashboard.this);

        if (doGrid) {
            opsChars = new CharSequence[2];
            builder.setTitle(this.getResources().getString(R.string.update_prof_photo));
            opsChars[0] = getResources().getString(R.string.camera);
            opsChars[1] = getResources().getString(R.string.gallery);
        } else {
            opsChars = new CharSequence[3];
            builder.setTitle("Load image from:");
            opsChars[0] = getResources().getString(R.string.camera);
            opsChars[1] = getResources().getString(R.string.gallery);
            opsChars[2] = "AppVault";
        }

        builder.setItems(opsChars, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) { //camera
                    if (ActivityCompat.checkSelfPermission(Dashboard.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        openCameraIntent();
                    } else {
                        openedPremissionDialogForCamera = true;
                        ActivityCompat.requestPermissions(getParent(), new String[]{Manifest.permission.CAMERA}, 1);
                    }
                } else if (which == 1) { //gallery: the picked image comes back as SELECT_PICTURE
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), SELECT_PICTURE);
                } else if (which != 1) {
                    int length = opsChars.length;
                    Starting.switchTab(16); // AppVault: the app's own pictures; the chosen one comes back as chosenPicture
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }


    /**
     * Points the camera at CamFile through a FileProvider URI and grants the camera write access
     * to it. The authority string has to match the provider the app declares.
     * createSelfieImageFile assigns CamFile here, whatever it returns.
     */
    private void openCameraIntent() {
        createSelfieImageFile();

        Intent intent;

        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        imageUri = Uri.fromFile(CamFile);
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");

        imageUri = FileProvider.getUriForFile(Dashboard.this, "log.me.once.provider", CamFile);
        // The camera writes the full picture into CamFile, which the result reads back.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, CAMERA_REQUEST);

    }

    /**
     * Sets CamFile to files/LMO/SELFIE_IMAGE.jpeg, creating the LMO folder if needed. It returns
     * true and records picturePath only when that file already exists. It returns false when the
     * folder cannot be created (leaving CamFile as it was) or when the file is absent (CamFile
     * still set).
     */
    private boolean createSelfieImageFile() {
        File mediaStorageDir = new File(getFilesDir(), "LMO");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return false;
            } else {
                CamFile = new File(mediaStorageDir.getPath() + File.separator + "SELFIE_IMAGE.jpeg");
                if (!CamFile.exists()) {
                    return false;
                } else {
                    picturePath = CamFile.getAbsolutePath();
                    return true;
                }
            }
        } else {
            CamFile = new File(mediaStorageDir.getPath() + File.separator + "SELFIE_IMAGE.jpeg");
            if (!CamFile.exists()) {
                return false;
            } else {
                picturePath = CamFile.getAbsolutePath();
                return true;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {

            if ((resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) && requestCode == BIOMETRIC_ENROLL_REQUEST) {
                setFingerPrint(true);
                return;
            }

            if (resultCode == RESULT_OK) {

                Uri uri;
                // Without result data the picture is taken to be the camera's file.
                if (data != null) {
                    uri = data.getData();
                } else {
                    uri = Uri.fromFile(CamFile);
                }
                // Turns the picked content URI into a file path through MediaStore's DATA column.
                if (requestCode == SELECT_PICTURE) {
                    String[] projection = {MediaStore.MediaColumns.DATA};

                    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(projection[0]);
                    String filePath = cursor.getString(columnIndex);
                    cursor.close();


                    Bitmap bitmap;
                    File file = new File(filePath);
                    Log.i("file length", file.length() + "");
                    // Size in whole kilobytes, so 3,000,000 bytes gives 2929. Above 2048 KB the
                    // decode keeps a quarter of each side, above 1024 KB half. A 1500 KB file
                    // decodes at inSampleSize 2, half the width and height.
                    int imgBytes = Integer.parseInt(String.valueOf(file.length() / 1024));
                    Log.i("image size", imgBytes + "");

                    if (imgBytes > 2048) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        bitmap = BitmapFactory.decodeFile(filePath, options);
                    } else if (imgBytes > 1024) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 2;
                        bitmap = BitmapFactory.decodeFile(filePath, options);
                    } else {
                        bitmap = BitmapFactory.decodeFile(filePath);
                    }
                    Log.i("picture", "path : " + filePath);


                    if (image2 != null)
                        image2.setImageBitmap(bitmap);
                    if (image3 != null)
                        image3.setImageBitmap(bitmap);
                    if (image != null)
                        image.setImageBitmap(bitmap);

                    if (doGrid || isMobileDashboard) {
                        boolean isNetworkConnected = com.log.me.once.helpers.GlobalApplication.checkNetworkConnection(Dashboard.this);
                        if (isNetworkConnected)
                            new updateProfile().execute(filePath);
                    }

                } else if (requestCode == CAMERA_REQUEST) {

                    Bitmap cameraImageBitmap = null;
                    // With result data the camera may return only a thumbnail under "data".
                    // Without it, the full picture is read back from imageUri.
                    if (data != null) {
                        try {
                            Uri selectedImageUri = data.getData();
                            cameraImageBitmap = (Bitmap) data.getExtras().get("data");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            getContentResolver().notifyChange(imageUri, null);
                            cameraImageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (cameraImageBitmap != null) {
                        try {
                            // The EXIF orientation is read before CamFile is overwritten, because
                            // Bitmap.compress writes no EXIF tags.
                            ExifInterface exif = new ExifInterface(CamFile.getPath());
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            FileOutputStream outputStream = new FileOutputStream(CamFile);
                            // Writes the bitmap to CamFile as JPEG at quality 40, then reads it
                            // back to apply the orientation.
                            cameraImageBitmap.compress(Bitmap.CompressFormat.JPEG, 40, outputStream);

                            try {

                                Matrix matrix = new Matrix();
                                // Maps the EXIF orientation to a transform: ROTATE_90 rotates 90
                                // degrees, ROTATE_270 rotates -90, and the flip and transpose
                                // cases add a mirror. Any other value leaves the identity matrix.
                                switch (orientation) {
                                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                                        matrix.setScale(-1, 1);
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_180:
                                        matrix.setRotate(180);
                                        break;
                                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                                        matrix.setRotate(180);
                                        matrix.postScale(-1, 1);
                                        break;
                                    case ExifInterface.ORIENTATION_TRANSPOSE:
                                        matrix.setRotate(90);
                                        matrix.postScale(-1, 1);
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                        matrix.setRotate(90);
                                        break;
                                    case ExifInterface.ORIENTATION_TRANSVERSE:
                                        matrix.setRotate(-90);
                                        matrix.postScale(-1, 1);
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                        matrix.setRotate(-90);
                                        break;
                                }

                                Matrix matrix1 = new Matrix();
                                matrix1.postRotate(0);

                                Bitmap bitmap;
                                try (FileInputStream inputStream = new FileInputStream(CamFile)) {
                                    bitmap = BitmapFactory.decodeStream(inputStream, null, null);
                                }
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix1, true);
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                                // The camera bitmap is no longer needed once the file is decoded.
                                // The first stream is closed before CamFile is written again with
                                // the corrected picture.
                                cameraImageBitmap.recycle();
                                outputStream.close();
                                outputStream = new FileOutputStream(CamFile);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 40, outputStream);

                            } catch (IOException e) {
                                Log.w("TAG", "-- Error in setting image");
                            } catch (OutOfMemoryError e) {
                                Log.w("TAG", "-- OOM Error in setting image");
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    // Closes whichever stream is current, so a failure before the
                                    // second write still closes the first one.
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            Log.e("Camera", e.toString());
                        }
                    }
                    Log.i("file length", CamFile.length() + "");

                    Bitmap bitmap;
                    int imgSIze = Integer.parseInt(String.valueOf(CamFile.length() / 1024));
                    Log.i("image size", imgSIze + "");
                    if (imgSIze > 2048) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 8;
                        bitmap = BitmapFactory.decodeFile(CamFile.getAbsolutePath(), options);
                    } else if (imgSIze > 1024) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        bitmap = BitmapFactory.decodeFile(CamFile.getAbsolutePath(), options);
                    } else {
                        bitmap = BitmapFactory.decodeFile(CamFile.getAbsolutePath());
                    }
                    Log.i("picture", "path : " + CamFile.getAbsolutePath());

                    // Shows the selfie file in all three profile pictures.
                    Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(Dashboard.this)))).into(image);
                    Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(Dashboard.this)))).into(image2);
                    Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(Dashboard.this)))).into(image3);

                    if (doGrid || isMobileDashboard) {
                        boolean isNetworkConnected = com.log.me.once.helpers.GlobalApplication.checkNetworkConnection(Dashboard.this);
                        // With no argument, updateProfile uploads CamFile.
                        if (isNetworkConnected)
                            new updateProfile().execute();
                    }
                }


            } else if ((resultCode == Activity.RESULT_CANCELED || resultCode == Activity.RESULT_OK) && requestCode == 100) {
                if (extra_file.exists())
                    extra_file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new bitmap rotated by angle degrees with filtering on. Rotating a 400x300 bitmap
     * by 90 gives 300x400.
     */
    public Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Returns the path to upload for f. Files up to 1024 KB go as they are. Larger ones are
     * decoded at a quarter of each side and saved in the app's files folder under the original
     * name with ".jpg" or ".png" added. For example, a 1.5 MB image/jpeg "photo.jpeg" is saved as
     * photo.jpeg.jpg at quality 85. Any other non-null MIME type matches contains("") and is saved
     * as PNG.
     */
    public String CheckFileSize(File f) {

        String saveImagePath = "";


        Bitmap bitmap;
        int imgBytes = Integer.parseInt(String.valueOf(f.length() / 1024));
        Log.i("image size", imgBytes + "");
        if ((imgBytes > 1024)) {
            Log.i("image size", "too long");
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inSampleSize = 4;
            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), option);


            String filesDirPath = getFilesDir().getAbsolutePath() + "/";
            File mediaStorageDir = new File(filesDirPath);

            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }


            String mimeType = Setting.getMimeType(f.getAbsolutePath());
            if (mimeType.contains("jpeg")) {
				File bitmapFile = new File(mediaStorageDir, f.getName() + ".jpg");
				saveImagePath = bitmapFile.getAbsolutePath();

				try {
					FileOutputStream fos = new FileOutputStream(bitmapFile);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);

					fos.flush();
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return saveImagePath;
			} else if (mimeType.contains("png")) {
				File bitmapFile = new File(mediaStorageDir, f.getName() + ".png");
				saveImagePath = bitmapFile.getAbsolutePath();

				try {
					FileOutputStream fos = new FileOutputStream(bitmapFile);
					bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);

					fos.flush();
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return saveImagePath;
			} else if (mimeType.contains("")) {
				File bitmapFile = new File(mediaStorageDir, f.getName() + ".png");
				saveImagePath = bitmapFile.getAbsolutePath();

				try {
					FileOutputStream fos = new FileOutputStream(bitmapFile);
					bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);

					fos.flush();
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return saveImagePath;
			}
            bitmap.recycle();
        } else {
            return f.getAbsolutePath();
        }
        return f.getAbsolutePath();
    }

    private String getRealPathFromURI(Uri source) {
        try {
            String[] imageColumns = {MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION};
            String imageOrderBy = MediaStore.Images.ImageColumns.DATE_ADDED + " ASC";
            Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns,
                    "date_added", null, imageOrderBy);

			if (imageCursor!=null) {
				if (imageCursor.moveToLast()) {

					String fullPath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
					fullPath = Uri.parse(fullPath).toString();
					imageCursor.close();
					return fullPath;
				} else {
					return source.toString();
				}
			}
        } catch (Exception ee) {
            return source.getPath();
        }
		return source.toString();
    }


    /**
     * Returns the DATA column of the first row that MediaStore gives for uri.
     * getColumnIndexOrThrow throws when that column is absent.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }


    /**
     * Shows the total site count. With no sites, the screen falls back to the tile dashboard. The
     * two steps have separate try blocks, so a failure in the first does not skip the second.
     */
    private void setTotalSites() {
        try {
            tvTotalApps.setText(getResources().getString(R.string.total_apps) + Config.user.sites.size());

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (Config.user.sites.size() <= 0) {
                showMobileDashBoardView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the list after a sync. With search text showing, arraySort keeps sites whose names
     * start with the trimmed query, ignoring case, so "ma" keeps "Mail" but not "Gmail". Otherwise
     * it holds every site, and the total is updated as well.
     */
    protected void onSyncRefresh() {
        if (searchPanel.getVisibility() == View.VISIBLE && !searchText.getText().toString().isEmpty()) {

                int textlength = searchText.getText().toString().trim().length();
                arraySort.clear();
                SiteList sites = Config.user != null ? Config.user.sites : new SiteList();
                if (textlength > 0) {
                    for (int i = 0; i < sites.size(); i++) {
                        if (textlength <= sites.get(i).getName().length()) {
                            if (searchText.getText().toString().trim().equalsIgnoreCase((String) sites.get(i).getName().subSequence(0, textlength))) {
                                arraySort.add(sites.get(i));
                            }
                        }
                    }
                    sortSites();
                    fillListView();
                }
            } else {
			arraySort.clear();
			arraySort.addAll(Config.user.sites);
			sortSites();
			fillListView();
			setTotalSites();
		}
    }

    @Override
    protected void onResume() {
        if (openedPremissionDialogForCamera) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openCameraIntent();
            } else {
                Toast.makeText(this, R.string.permission_camera_n_storage, Toast.LENGTH_LONG).show();
            }
            openedPremissionDialogForCamera = false;
        }
        if (GlobalApplication.synced) {
            GlobalApplication.synced = false;
            onSyncRefresh();
        }
        Starting.hideTab();

        decideGridOrList();

        if (Config.user != null) {
            DrawDashboard();
            setTotalSites();
        } else {
            GlobalApplication.logout(this);
        }

        llGrid.scrollTo(0, 0);
        listView.scrollTo(0, 0);

        if (searchPanel.getVisibility() == View.VISIBLE) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!searchText.getText().toString().isEmpty()) {
                        searchText.requestFocus();
                        InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imgr != null)
                            imgr.showSoftInput(searchText, 0);
                    }
                }
            }, 500);
        }


        // "M" and "D" come from a view choice made in the browser. The value is not cleared here,
        // so it applies again on every resume.
        if (!GlobalApplication.selectedViewFromBrowser.equals("")) {
            if (GlobalApplication.selectedViewFromBrowser.equals("M")) {  //Medium
                listView.setVisibility(View.GONE);
                addSite.setVisibility(View.VISIBLE);
                llSitesDetails_dashboard.setVisibility(View.GONE);
                searchText.setVisibility(View.VISIBLE);
                llGrid.setVisibility(View.VISIBLE);
                doGrid = false;
            } else if (GlobalApplication.selectedViewFromBrowser.equals("D")) { //Detail
                llGrid.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                addSite.setVisibility(View.VISIBLE);
			    Log.e("addsites", "add site visible gone GlobalApplication.selectedViewFromBrowser: ");
                searchText.setVisibility(View.GONE);
                llSitesDetails_dashboard.setVisibility(View.VISIBLE);
                doGrid = true;
            }
        }

        if (isSiteAddUpdate) {
            isSiteAddUpdate = false;
            fillListView();
        }
        // Encodes the chosen drawable as a JPEG at quality 85 into files/LMO/APP_PICTURE.jpeg and
        // uploads that file. chosenPicture returns to 0 even when writing fails, so a failed
        // choice is not retried.
        if (chosenPicture != 0) {
            File chosen = new File(getFilesDir(), "LMO/APP_PICTURE.jpeg");
            chosen.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(chosen)) {
                BitmapFactory.decodeResource(getResources(), chosenPicture).compress(Bitmap.CompressFormat.JPEG, 85, out);
                new updateProfile().execute(chosen.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            chosenPicture = 0;
        }
        super.onResume();
    }

    /**
     * Shows the tile dashboard when isMobileDashboard is set. Otherwise doGrid picks the medium
     * grid or the detail list, and the index scroll view is sized to full width or to its content.
     */
    private void decideGridOrList() {
        LinearLayout.LayoutParams params;
        if (isMobileDashboard) {
            showMobileDashBoardView();
        } else {
            if (!doGrid) {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                showDetailIconView();
            } else {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                showMediumIconView();
            }
            scroll_index.setLayoutParams(params);
        }


    }


    /**
     * Sorts arraySort by name. The comparator first rewrites both Site names with an upper-case
     * first letter, so sorting changes the Site objects themselves: "amazon" becomes "Amazon" and
     * sorts before "Bank". The compare is case-sensitive past the first letter, and digits sort
     * before letters. A failure while capitalizing or comparing, such as an empty name, is printed
     * and that pair counts as equal.
     */
    public static void sortSites() {
        try {
            Collections.sort(arraySort, new Comparator<ParentGroup>() {
                @Override
                public int compare(ParentGroup lhs, ParentGroup rhs) {
                    try {
                        ((Site) lhs).setName(((Site) lhs).getName().substring(0, 1).toUpperCase() + ((Site) lhs).getName().substring(1));
                        ((Site) rhs).setName(((Site) rhs).getName().substring(0, 1).toUpperCase() + ((Site) rhs).getName().substring(1));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int i = 0;
                    try {
                        i = ((Site) lhs).getName().compareTo(((Site) rhs).getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return i;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds rows from arraySort by inserting a Section before each run of sites that share a
     * first character, with digits collapsed to "#". Sorted "9gag", "Apple", "Avis", "Bank" give
     * rows [#, 9gag, A, Apple, Avis, B, Bank]. It also fills sections {#:0, A:2, B:5} and alphabet
     * {#,0,1}, {A,2,4}, {B,5,6}. Both adapters are then rebuilt from these rows.
     */
    public void fillListView() {
        try {
            // Remembers the site count this build saw so DrawDashboard can tell later whether the
            // user's list has grown.
            last_site_count = Config.user.sites.size();
            rows.clear();
            int end = 0;
            alphabet.clear();
            Pattern pattern = Pattern.compile("[0-9]");

            String prev = null;
            for (ParentGroup site : arraySort) {
                String cur = ((Site) site).getName().substring(0, 1);
                if (pattern.matcher(cur).matches()) {
                    cur = "#";
                }
                if (prev != null) {
                    // A change of letter closes the previous run: its entry spans from the last
                    // section start to the row before the new section.
                    if (!cur.equals(prev)) {
                        int start = end;
                        end = rows.size();
                        Object[] temp = new Object[3];
                        temp[0] = prev.toUpperCase(Locale.UK);
                        temp[1] = start;
                        temp[2] = end - 1;
                        alphabet.add(temp);

                    }
                }
                if (!cur.equals(prev)) {
                    try {
                        rows.add(new SitesAdapter.Section(cur));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sections.put(cur.toUpperCase(Locale.UK), end);
                }
                try {
                    rows.add(new SitesAdapter.Item((Site) site));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                prev = cur;
            }
            // The loop never closes the last run, so it is closed here; an empty arraySort adds
            // nothing.
            if (prev != null) {
                Object[] temp = new Object[3];
                temp[0] = prev.toUpperCase(Locale.UK);
                temp[1] = end;
                temp[2] = rows.size() - 1;
                alphabet.add(temp);
            }

            if (adapter == null) {
                ArrayList<Site> sites = new ArrayList<Site>();
                for (ParentGroup adapterRow : rows) {
                    // Every row, section headers included, is cast to Site for SitesAdapter, so
                    // both row types have to be Site instances, or the cast throws and the rebuild
                    // stops in the outer catch.
                    sites.add((Site) adapterRow);
                }
                adapter = new SitesAdapter(this, sites);

                listView.setAdapter(adapter);
            } else {
                adapter = null;
                ArrayList<Site> sites = new ArrayList<Site>();
                for (ParentGroup adapterRow : rows) {
                    sites.add((Site) adapterRow);
                }
                adapter = new SitesAdapter(this, sites);
                listView.setAdapter(adapter);
            }
            AddCustomGridToLayout(rows);

            // The side index is rebuilt only when it is empty or a site was added or deleted;
            // otherwise the existing letters are kept.
            if (sideIndex.getChildCount() == 0 || SiteDeleted || AddApplication2.addedSite) {
                updateList();
                sites_grid_adapter.refresh(sections_list, siteLists);
                SiteDeleted = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parallel lists for the grid: sections_list[i] is a section's letter and siteLists[i] holds
     * that section's sites.
     */
    ArrayList<SiteList> siteLists = new ArrayList<SiteList>();
    ArrayList<String> sections_list = new ArrayList<String>();
    int last_site_count = 0;

    /**
     * Splits rows at each Section into sections_list and siteLists. The rows above give ["#", "A",
     * "B"] and [[9gag], [Apple, Avis], [Bank]]. The last group is added even when empty, so no
     * rows leaves one empty list and no letters. A new adapter is then set on llGrid.
     */
    private void AddCustomGridToLayout(SiteList rows2) {
        siteLists.clear();
        sections_list.clear();
        SiteList site_list = new SiteList();
        for (int i = 0; i < rows2.size(); i++) {
            if (rows2.get(i) instanceof SitesAdapter.Section) {
                SitesAdapter.Section section = (SitesAdapter.Section) rows2.get(i);
                sections_list.add(section.returnLocalText());
                if (site_list.size() > 0) {
                    siteLists.add(site_list);
                    site_list = new SiteList();
                }
            } else {
                site_list.add((Site) rows2.get(i));
            }
        }
        siteLists.add(site_list);
        sites_grid_adapter = new SitesListViewAdapter(Dashboard.this, sections_list, siteLists);
        llGrid.setAdapter(sites_grid_adapter);
    }

    private SitesAdapter adapter = null;
    SitesListViewAdapter sites_grid_adapter;

    /**
     * Resets arraySort to every site, sorted. The existing adapter is reused only when no site was
     * added or deleted and the count has not grown since the last build; otherwise the rows are
     * rebuilt and the added flag is cleared. The search field listeners are then attached.
     */
    private void DrawDashboard() {
        arraySort.clear();
        arraySort.addAll(Config.user.sites);
        sortSites();
        int site_count = Config.user.sites.size();
        Log.e("last_site_count", last_site_count + "");
        Log.e("Config.user.sites.size", Config.user.sites.size() + "");
        if (adapter != null && !AddApplication2.addedSite && !SiteDeleted && last_site_count >= site_count)
            listView.setAdapter(adapter);
        else {
            fillListView();
            AddApplication2.addedSite = false;
        }

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(Dashboard.this);
                    return true;
                }
                return false;
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {

            private int textlength = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {



                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
						if (searchText != null) {
							textlength = searchText.getText().toString().trim().length();
							arraySort.clear();
							SiteList sites = Config.user.sites;
							if (textlength > 0) {
								for (int i = 0; i < sites.size(); i++) {
									if (textlength <= sites.get(i).getName().length()) {


										Log.e("SearchText","run: "+searchText.getText().toString().trim());
										Log.e("SearchText","run---: "+sites.get(i).getName());

										if(sites.get(i).getName().toLowerCase().contains(searchText.getText().toString().toLowerCase())) {
											arraySort.add(sites.get(i));
										}
									}
								}
								sortSites();
								fillListView();
							} else {
								arraySort.clear();
								arraySort.addAll(Config.user.sites);
								sortSites();
								fillListView();
							}
						}
                    }
                });
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.e(TAG, "beforeTextChanged: CharSequence : " + s + ", start : " + start + ", count : " + count + ", after : " + after);
                if (searchText.getText().equals("") && count == 1 && after == 0) {
                    arraySort.clear();
                    arraySort.addAll(Config.user.sites);
                    sortSites();
                    fillListView();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Turns a touch on the side index into a scroll. Each entry gets height / entry-count pixels,
     * so with 600 px and 6 letters a touch at y 250 picks entry 2. The grid scrolls to that
     * section's position plus one, and the list to its header row plus one, because each list's
     * own header takes position 0. With no letters, the size check stops the lookup.
     */
    public void displayListItem() {
        sideIndexHeight = sideIndex.getHeight();
        double pixelsPerIndexItem = (double) sideIndexHeight / indexListSize;

        // compute number of pixels for every side index item
        int itemPosition = (int) (sideIndexY / pixelsPerIndexItem);


        if (itemPosition < alphabet.size()) {
            Object[] section = alphabet.get(itemPosition);
            int index = sections.get(section[0]);
            if (doGrid) {
                llGrid.setSelection(sections_list.indexOf(section[0]) + 1);
            } else {
                listView.setSelection(index + 1);
            }
        }
    }

    private int indexListSize;
    private int sideIndexHeight;

    /**
     * Rebuilds the side index labels from alphabet. The count is halved until it fits height / 20
     * slots, and the step is the letter count divided by that in integers. For example, a 400 px
     * index has 20 slots, so 26 letters halve to 13, the step is 2, and every other letter gets a
     * label. The touch listener sends each touch to displayListItem.
     */
    public void updateList() {
        Log.e("addsites", "add site visible gone updateList: ");
        sideIndex.removeAllViews();
        indexListSize = alphabet.size();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // With no letters the index is hidden and the content loses its right margin.
        if (indexListSize < 1) {
            sideIndex.setVisibility(View.GONE);
            params.rightMargin = 0;
            llGridMain.setLayoutParams(params);
            return;
        }

        // create a TextView for every item of the list
        int pixels = (int) Math.floor(sideIndex.getHeight() / 20);
        int total = indexListSize;
        while (total > pixels) {
            total = total / 2;
        }
        double iterate = 1;
        if (total > 0) {
            iterate = indexListSize / total;
        }
        sideIndex.setVisibility(View.GONE);
        // Leaves 60 px on the right of the content for the index column.
        params.rightMargin = 60;
        llGridMain.setLayoutParams(params);
        double i = 1;
        for (; i <= indexListSize; i += iterate) {

            String tmpIndexItem = alphabet.get((int) i - 1)[0].toString();

            // create textview
            TextView tmpTV = new TextView(this);
            tmpTV.setText(tmpIndexItem);
            tmpTV.setGravity(Gravity.CENTER);
            tmpTV.setTextSize(getResources().getDimension(R.dimen.url_suggestion_url));
            tmpTV.setTextColor(getResources().getColor(R.color.White));

            // set layout to fill the View
            tmpTV.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

            // add TextView to LinearLayout
            sideIndex.addView(tmpTV);
        }
        sideIndexHeight = sideIndex.getHeight();

        sideIndex.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // now you know coordinates of touch
                sideIndexX = event.getX();
                sideIndexY = event.getY();
                displayListItem();
                return false;
            }
        });
    }

    @Override
    protected void onBackAction() {
        if (isMobileDashboard) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Dashboard.this);
            builder.setTitle(getResources().getString(R.string.log_out)).setMessage(getResources().getString(R.string.are_u_sure_want_to_logout))
                    .setCancelable(false).setPositiveButton(getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            GlobalApplication.logout(Dashboard.this);
                        }
                    }).setNegativeButton(getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            showMobileDashBoardView();
        }

    }



    //**************************************************Grid View functions ****************************************

    private void showMediumIconView() {
        // Switches to the medium-icon grid: the grid button hides and the list button shows,
        // search appears, and the title becomes the password manager. With no rows and app
        // detection still allowed, it opens DetectedAppCatalogActivity and returns early, with the
        // flags already changed but the views left as they were. Otherwise it reloads the header
        // picture, shows the grid and turns pull-to-refresh on.
        menuVisibility(View.GONE, View.VISIBLE);
        searchPanel.setVisibility(View.VISIBLE);
        changeTitlebarUI(false, getResources().getString(R.string.pwd_mngr));
        FirebaseEvents.addFirebaseEvent(Dashboard.this, "DASHBOARD_MEDIUM_ICON_VIEW", new Bundle());
        doGrid = true;
        isMobileDashboard = false;
        cvGridMainLayout.setVisibility(View.GONE);
        if (rows.isEmpty() && isAppDetection && isNotCancelled) {
            startActivity(new Intent(Dashboard.this, DetectedAppCatalogActivity.class));
            return;
        }


        try {
            if (GlobalApplication.isSelfieTakenByUser) {
                Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(Dashboard.this)))).into(image);
            } else {
                Picasso.get().load(Config.user.getPictureUrl()).into(image);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isNotCancelled = true;
        listView.setVisibility(View.GONE);
        llSitesDetails_dashboard.setVisibility(View.GONE);
        llGrid.setVisibility(View.VISIBLE);
        searchText.setVisibility(View.VISIBLE);
        llGridMain.setVisibility(View.VISIBLE);
        addSite.setVisibility(View.VISIBLE);
        llMobileDashboard.setVisibility(View.GONE);
        scroll_index.setVisibility(View.GONE);
        scroll_index.fullScroll(ScrollView.FOCUS_UP);
        swipeRefreshLayout.setEnabled(true);

    }

    /**
     * Updates the toolbar view buttons and leaves folder mode. A GONE first argument means grid
     * mode: the list button shows and the folder button hides. A GONE second argument means list
     * mode: the folder button shows and the grid and list buttons hide. If neither is GONE,
     * nothing changes.
     */
    private void menuVisibility(int gridVisibility, int listvisibility) {
        if (gridVisibility == View.GONE) {
            gridLayout.setVisibility(gridVisibility);
            listLayout.setVisibility(View.VISIBLE);
            folderLayout.setVisibility(View.GONE);
            isFolderVisible = false;
            llyoutFolder.setVisibility(View.GONE);
        } else if (listvisibility == View.GONE) {
            listLayout.setVisibility(listvisibility);
            listLayout.setVisibility(View.GONE);
            gridLayout.setVisibility(View.GONE);
            folderLayout.setVisibility(View.VISIBLE);
            isFolderVisible = false;
            llyoutFolder.setVisibility(View.GONE);
        }
    }

    /**
     * Switches to the detail list. It follows the same early return to app detection as the medium
     * view when no rows exist, and otherwise shows the list and turns pull-to-refresh on.
     */
    private void showDetailIconView() {
        cvGridMainLayout.setVisibility(View.GONE);
        menuVisibility(View.VISIBLE, View.GONE);
        searchPanel.setVisibility(View.VISIBLE);
        changeTitlebarUI(false, getResources().getString(R.string.pwd_mngr));
        FirebaseEvents.addFirebaseEvent(Dashboard.this, "DASHBOARD_DETAIL_VIEW", new Bundle());
        doGrid = false;
        isMobileDashboard = false;
        if (rows.isEmpty() && isAppDetection && isNotCancelled) {
            startActivity(new Intent(Dashboard.this, DetectedAppCatalogActivity.class));
            return;
        }
        isNotCancelled = true;
        llGrid.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        addSite.setVisibility(View.VISIBLE);
        searchText.setVisibility(View.VISIBLE);
        llSitesDetails_dashboard.setVisibility(View.VISIBLE);
        llMobileDashboard.setVisibility(View.GONE);
        scroll_index.setVisibility(View.GONE);
        swipeRefreshLayout.setEnabled(true);

    }

    private void showGruopIconView() {
        // The group view lives in another Starting tab (13), so the browser's web views are paused
        // before switching.
        FirebaseEvents.addFirebaseEvent(Dashboard.this, "DASHBOARD_GROUP_VIEW", new Bundle());
        Browser.PauseAllWebviews();
        Starting.switchTab(13);
    }


    /**
     * Shows the tile dashboard with the logo in the title bar. It hides the search panel, both
     * site views, the folder view and the add button, and reloads both header pictures.
     * Pull-to-refresh is turned off and any running spinner stops. It reads views that
     * setUpMobileDashboard assigned.
     */
    private void showMobileDashBoardView() {
        llyoutFolder.setVisibility(View.GONE);
        searchPanel.setVisibility(View.GONE);
        changeTitlebarUI(true, null);
        FirebaseEvents.addFirebaseEvent(Dashboard.this, "MOBILE_DASHBOARD", new Bundle());
        cvGridMainLayout.setVisibility(View.VISIBLE);

        try {
            if (GlobalApplication.isSelfieTakenByUser) {
                Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(Dashboard.this)))).into(image2);
                Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(Dashboard.this)))).into(image3);
            } else {
                Picasso.get().load(Config.user.getPictureUrl()).into(image2);
                Picasso.get().load(Config.user.getPictureUrl()).into(image3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        isMobileDashboard = true;
        doGrid = false;

        llGrid.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        llSitesDetails_dashboard.setVisibility(View.GONE);
        searchText.setVisibility(View.VISIBLE);
        llMobileDashboard.setVisibility(View.VISIBLE);
        addSite.setVisibility(View.GONE);
        Log.e("addsites", "add site visible gone show mobile dashboardview: ");
        scroll_index.setVisibility(View.GONE);
        cvGridMainLayout.setVisibility(View.VISIBLE);

        lyoutGridMainLayout.setVisibility(View.GONE);
        lyoutGridSecondLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setRefreshing(false);
    }


    //**************************************************Grid View functions ended ****************************************

    class updateProfile extends AsyncTask<String, Void, String> {
        int position;
        /**
         * Builds a multipart "pictureFile" upload to the user's REST resource. With no argument it
         * sends CamFile if that file exists; otherwise it sends the given path. The file may first
         * be shrunk by CheckFileSize, and the shrunk copy goes in the body while the entity
         * records the original file. Calling it with no argument when CamFile is missing throws on
         * params[0]. That is caught, and the null result makes onPostExecute do nothing.
         */
        private MultipartEntityBuilder multipartEntity;

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String responseString = null;
            String url = GlobalApplication.SERVER_URL + "/rest/user/" + Config.user.getId();
            ArrayList<RequestManager.CustomeEntity> nameValuePairs = new ArrayList<RequestManager.CustomeEntity>();

            RequestManager.CustomeEntity nameValueFile = new RequestManager.CustomeEntity();
            try {

                multipartEntity = MultipartEntityBuilder.create();
                multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                // We use FileBody to transfer an image: the camera's picture unless a picked file is given
                if (params.length == 0 && CamFile != null && CamFile.exists()) {
                    FileBody bin = new FileBody(new File(CheckFileSize(CamFile)));
                    multipartEntity.addPart("pictureFile", bin);
                    nameValueFile.setFile(true);
                    nameValueFile.setFile(CamFile);
                    nameValueFile.setKey("pictureFile");
                    nameValuePairs.add(nameValueFile);
                } else if (params[0] != null) {
                    FileBody bin = new FileBody(new File(CheckFileSize(new File(params[0]))));
                    multipartEntity.addPart("pictureFile", bin);
                    nameValueFile.setFile(true);
                    nameValueFile.setFile(new File(params[0]));
                    nameValueFile.setKey("pictureFile");
                    nameValuePairs.add(nameValueFile);
                }

                responseString = RequestManager.postrequestWithCookies(url, multipartEntity.build(), nameValuePairs, Dashboard.this);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (Exception e) {

                e.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                return;
            }
            if (result.contains("exception")) {
                String errorMessage;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject jsonObject1 = jsonObject.getJSONObject("exception");
                    errorMessage = jsonObject1.getString("message");
                    ApplicationUtils.showDialog(Dashboard.this, getResources().getString(R.string.error), errorMessage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (result.contains("User is not logged in")) {
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String newImageUrl = jsonObject.getString("pictureUrl");
                    Config.user.setPictureUrl(newImageUrl);
                    if (GlobalApplication.isSelfieTakenByUser) {
                        Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(Dashboard.this)))).into(Dashboard.image);
                        Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(Dashboard.this)))).into(Dashboard.image2);
                        Picasso.get().load(Uri.fromFile(new File(Constants.getSelfieImagePath(Dashboard.this)))).into(Dashboard.image3);
                    } else {
                        Picasso.get().load(newImageUrl).into(Dashboard.image);
                        Picasso.get().load(newImageUrl).into(Dashboard.image2);
                        Picasso.get().load(newImageUrl).into(Dashboard.image3);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void rateApp() {
        try {
            Intent rateIntent = rateIntentForUrl("market://details");
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Intent rateIntent = rateIntentForUrl("https://play.google.com/store/apps/details");
            startActivity(rateIntent);
        }
    }

    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        // No-history, new-document and multiple-task flags open the store in its own task and keep
        // it out of this app's back stack.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        intent.addFlags(flags);
        return intent;
    }

    /**
     * Holds the biometric restore or pairing dialog from setFingerPrint; onPause, onStop and
     * onDestroy dismiss it.
     */
    private Dialog dialog_secret;
    private Dialog reviewDialog;

    /**
     * Posts a star rating to /rest/reviews, sending an empty comment for 4 stars or more. When
     * NewDeviceSetupScreen.statusCode reads 200, the next prompt is pushed out: 180 days for 5
     * stars, 90 for 4, and 30 otherwise. Any other status leaves the date alone, so the prompt
     * returns on the next launch.
     */
    public class reviewTask extends AsyncTask<Void, Void, String> {

        Activity activity;
        int rating = 0;
        String comment = "";

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            String url = GlobalApplication.SERVER_URL + "/rest/reviews";
            String result = "";
            String method = "POST";

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject();
                try {
                    jsonObject.put("stars", rating + "");
					if (rating >= 4) {
						jsonObject.put("comment", "");
					} else {
						jsonObject.put("comment", comment);
					}
                } catch (Exception e) {
                    e.printStackTrace();
                }
                result = RequestManager.excuteRequestJson(url, GlobalApplication.userAgent, jsonObject.toString(), "application/json", method, GlobalApplication.getDeviceHeader(activity));

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (NewDeviceSetupScreen.statusCode == 200) {

                Calendar calendar = Calendar.getInstance();
				if (rating == 5) {
					calendar.add(Calendar.DAY_OF_YEAR, 180);  // 6 months.
				} else if (rating == 4) {
					calendar.add(Calendar.DAY_OF_YEAR, 90);  // 3 months.
				} else {
					calendar.add(Calendar.DAY_OF_YEAR, 30);  // 1 month.
				}

				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
				String date = simpleDateFormat.format(new Date(calendar.getTimeInMillis()));
				getGlobalPreferences().edit().putString("reviewDisplayDate", date).commit();
			}
			Log.d("review_result", s);
		}
	}

    public void showUserReviewDialogDialog() {

        // This local shadows the field of the same name, so the review dialog is tracked through
        // reviewDialog and only onDestroy dismisses it.
        final Dialog dialog_secret = new Dialog(this);
        reviewDialog = dialog_secret;
        dialog_secret.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_secret.setContentView(R.layout.dialog_user_review);

        final Button cancelButton = (Button) dialog_secret.findViewById(R.id.btnCancel);
        final Button submitButton = (Button) dialog_secret.findViewById(R.id.btnSubmit);
        final EditText editComment = (EditText) dialog_secret.findViewById(R.id.editComment);
        final RatingBar ratingbar = (RatingBar) dialog_secret.findViewById(R.id.ratingbar);

        ratingbar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                if (v <= 3) {
                    editComment.setVisibility(View.VISIBLE);
                } else {
                    editComment.setVisibility(View.GONE);
                }

                if (v <= 0) {
                    ratingbar.setRating(1);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Cancelling postpones the prompt by 20 days.
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DAY_OF_YEAR, 20);

				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
				String date = simpleDateFormat.format(new Date(calendar.getTimeInMillis()));
				getGlobalPreferences().edit().putString("reviewDisplayDate", date).commit();
				dialog_secret.dismiss();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Four stars or more opens the store page and posts the rating. Lower ratings need
				// a non-blank comment before they are posted. The dialog closes on either post,
				// while a missing comment only shows a toast.
				if (ratingbar.getRating() >= 4) {
					rateApp();
					reviewTask reviewTask = new reviewTask();
					reviewTask.rating = (int) ratingbar.getRating();
					reviewTask.comment = editComment.getText().toString();
					reviewTask.activity = Dashboard.this;
					reviewTask.execute();
					dialog_secret.dismiss();
				} else if ((ratingbar.getRating() < 4) && (editComment.getText().toString().trim().equalsIgnoreCase(""))) {
					Toast.makeText(Dashboard.this, "Please enter comment for improvement.", Toast.LENGTH_SHORT).show();
				} else {
					reviewTask reviewTask = new reviewTask();
					reviewTask.rating = (int) ratingbar.getRating();
					reviewTask.comment = editComment.getText().toString();
					reviewTask.activity = Dashboard.this;
					reviewTask.execute();
					dialog_secret.dismiss();
				}
			}
        });

        Window window = dialog_secret.getWindow();
        // The dialog takes 90% of the screen width, which getScreenWidth returns in pixels.
        window.setLayout((int) (getScreenWidth() * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);

        dialog_secret.show();
    }

    public int getScreenWidth() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;

    }

    /**
     * Offers biometric pairing first. On Android 14 and later, if no pairing dialog or enrollment
     * was started and a user is signed in, it shows the credential dialog once per user, recorded
     * by "credentialsDialogShowed".
     */
    protected void showWelcomeDialogs() {
        boolean enrolling = setFingerPrint(false);
        if (!enrolling && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && Config.user != null) {
            SharedPreferences prefUser = getUserPreferences(Config.user);
            if (!prefUser.getBoolean("credentialsDialogShowed", false)) {
                (new CredentialDialog(this)).show();
                prefUser.edit().putBoolean("credentialsDialogShowed",true).commit();
            }
        }
    }

    /**
     * Returns true when it has shown a restore or pairing dialog. It offers restore when
     * RestoreDialog.Restore is set. Otherwise it offers pairing when the device has strong
     * biometrics, the user has not paired (no "biometrics" entry and no "fingerprint" flag), and
     * the dialog has not been skipped. Called after enrollment (fromActivity), it pairs directly
     * and returns false.
     */
    protected boolean setFingerPrint(boolean fromActivity) {
        if (Config.user != null) {
            final SharedPreferences prefUser = getUserPreferences(Config.user);
            final String uid = prefUser.getString("key", "");
            boolean isDeviceHasBiometrics = BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
            boolean pair = prefUser.contains("biometrics") || prefUser.getBoolean("fingerprint", false);
            BiometricPrompt.KeyPairingCallback callback = new BiometricPrompt.KeyPairingCallback(uid) {
                @Override
                public void onPairingSucceeded(byte[] encryptedKey) {
                    // A successful pairing stores the encrypted key as Base64 under "biometrics",
                    // which also marks the user as paired, and sends the device verification
                    // update.
                    String s = Base64.encodeToString(encryptedKey, Base64.DEFAULT);
                    prefUser.edit().putString("biometrics", s).commit();
                    new DeviceVerificationUpdate(Dashboard.this, prefUser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void onEnrollIntent(Intent intent) {
                    // Enrollment is started only from the dialog path. After returning from
                    // enrollment, the pairing does not start it again, so there is no enroll loop.
                    if (!fromActivity) {
                        startActivityForResult(intent, BIOMETRIC_ENROLL_REQUEST);
                    }
                }
            };

            if (fromActivity) {
                BiometricPairing.pair(this, callback);
            } else if (RestoreDialog.Restore) {
                dialog_secret = new RestoreDialog(this, callback);
                dialog_secret.show();
                return true;
            } else if (isDeviceHasBiometrics && !pair && !PairingDialog.SkipDialog) {
                dialog_secret = new PairingDialog(this, callback);
                dialog_secret.show();
                return true;
            }
        }
        return false;
    }

    /**
     * Shows either the logo or the text title in the title bar. A null title keeps the current
     * text.
     */
    private void changeTitlebarUI(boolean isLogo, String title) {
        if (isLogo) {
            imgTitleBarLogo.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.GONE);
            return;
        }
        imgTitleBarLogo.setVisibility(View.GONE);
        tvTitle.setVisibility(View.VISIBLE);
        if (title != null) {
            tvTitle.setText(title);
        }
    }

    public Action getIndexApiAction() {
        // Builds an app-indexing view action named "Dashboard" for the given URL.
        return Actions.newView("Dashboard", "http://www.app.example");
    }

    @Override
    public void onStop() {
        try {
            if (dialog_secret != null && dialog_secret.isShowing()) {
                dialog_secret.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            sideIndexX -= distanceX;
            sideIndexY -= distanceY;

            if (sideIndexX >= 0 && sideIndexY >= 0) {
                displayListItem();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Removes the first Site with the given id from list. Groups in the same list are skipped, and
     * a null list is ignored.
     */
    private static void removeSiteFromList(ArrayList<ParentGroup> list, int siteId) {
        if (list == null) return;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof Site && ((Site) list.get(i)).getId() == siteId) {
                list.remove(i);
                return;
            }
        }
    }

    /**
     * Deletes the selected site through SiteDelete behind a non-cancelable progress dialog. An
     * error shows the server message. In folder mode the site leaves the user's sites and both
     * group lists, and the header count comes from the adapter. Elsewhere it leaves the user's
     * sites, arraySort and rows, and the list and totals are rebuilt. Either way SiteDeleted makes
     * the next build refresh the side index.
     */
    class deleteSite extends SiteDelete {
        private ProgressDialog progressDialog;

        public deleteSite() {
            super(Dashboard.this);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Dashboard.this);
            progressDialog.setMessage(getResources().getString(R.string.plz_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(SiteDelete.Result result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result.error != null) {
                ApplicationUtils.showDialog(Dashboard.this, getResources().getString(R.string.failure), result.error.getMessage());
            } else {
                if (isFolderVisible) {
                    int siteId = GlobalApplication.selectedsite.getId();
                    Config.user.sites.removeById(siteId);
                    removeSiteFromList(parentlist, siteId);
                    removeSiteFromList(childlist, siteId);
                    tvTotalApps.setText(Html.fromHtml("Total Apps in <b>" + mainGroups.get(pos).getName() + " : " + groupsListAdapter.getCount() + "</b>"));
                    ApplicationUtils.showDialog(Dashboard.this, getResources().getString(R.string.success), getResources().getString(R.string.site_deleted_successfully));
                    groupsListAdapter.notifyDataSetChanged();
                    SiteDeleted = true;
                } else {
                    FirebaseEvents.addFirebaseEvent(Dashboard.this, "DELETE_SITE", new Bundle());
                    SiteList sites = Config.user.sites;
                    int siteId = GlobalApplication.selectedsite.getId();
                    for (int i = 0; i < sites.size(); i++) {
                        if (sites.get(i).getId() == siteId) {
                            // Config.user.sites.remove(i) returns the removed site, whose id is
                            // then used to drop the same site from arraySort.
                            arraySort.remove(arraySort.getById(Config.user.sites.remove(i).getId()));
                            break;
                        }
                    }
                    for (int i = 0; i < rows.size(); i++) {
                        if (rows.get(i).getId() == siteId) {
                            rows.remove(rows.get(i));
                            break;
                        }
                    }
                    ApplicationUtils.showDialog(Dashboard.this, getResources().getString(R.string.success), getResources().getString(R.string.site_deleted_successfully));
                    SiteDeleted = true;
                    fillListView();
                    setTotalSites();
                }
            }
        }
    }

    /**
     * Replays a queued site delete. An empty result queues it again. A server "exception" shows
     * its message. "{}", with or without a trailing newline, counts as success: the id is taken
     * from after the URL's last slash, so ".../42" gives 42, the site is removed from the lists,
     * and the app switches to tab 0. Any other result is ignored.
     */
    class deleteSiteOnline extends AsyncTask<String, Void, String> {

        String url;
        String header;
        private String errorMessage;

        deleteSiteOnline(String url, String header) {
            this.url = url;
            this.header = header;
        }

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String responseString = "";
            try {
                responseString = RequestManager.deleterequestWithCookies(url, header, GlobalApplication.getDeviceHeader(Dashboard.this));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result.contains("exception")) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject jsonObject1 = jsonObject.getJSONObject("exception");
                        errorMessage = jsonObject1.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ApplicationUtils.showDialog(Dashboard.this, getResources().getString(R.string.failure), errorMessage);
                } else if (result.isEmpty()) {
                    GlobalApplication.addRequest(Dashboard.this, url, "DELETE", header, "deleterequestWithCookies");
                } else if (result.equals("{}\n") || result.equals("{}")) {
                    SiteList sites = Config.user.sites;
                    int siteId = Integer.parseInt(url.substring(url.lastIndexOf('/') + 1));
                    for (int i = 0; i < sites.size(); i++) {
                        if (sites.get(i).getId() == siteId) {
                            arraySort.remove(arraySort.getById(Config.user.sites.remove(i).getId()));
                            break;
                        }
                    }
                    for (int i = 0; i < rows.size(); i++) {
                        if (rows.get(i).getId() == siteId) {
                            rows.remove(rows.get(i));
                            break;
                        }
                    }
                    SiteDeleted = true;
                    Starting.switchTab(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
