/*
 * Runs the app's start-up screen. onCreate installs a crash handler, makes sure a random device id
 * is stored in preferences, loads a banner ad, records the WebView user agent once, and shows any
 * stored branding logo. It then chains two animations on startup_circle: a bouncing drop, then a
 * resource animation that reveals the greeting and logo. After a further 3500 ms it opens
 * LogMeOnceActivity with the stored username and finishes. onActivityResult separately handles a
 * QR scan by passing its text to SignUp and opening Change_Passcode to set a login PIN.
 */
package log.me.once.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.security.SecureRandom;

import log.me.once.R;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.TopExceptionHandler;
import log.me.once.utils.Storage;

import models.Branding;

public class WelcomeScreenActivity extends Activity implements android.view.View.OnClickListener{

	View startup_circle;
	TextView txtHello;
	TextView txtScanQR;
	ImageView imgLogo;
	LinearLayout llMain;
	RelativeLayout llStartUpCircle;
	/**
	 * Both this and pref are opened on the same preferences file in onCreate, so they read and
	 * write the same data.
	 */
	SharedPreferences deviceSharedPreferences;
	SharedPreferences pref;

	
	ProgressDialog progressDialog;

	public static int statusCode;
	private final int CAMERA_PERMISSION = 11;
	private final int LOCATION_PERMISSION = 22;
	String username;

	Button btnAlreadyHaveAcct;
	RadioButton radioPersonal;
	RadioButton radioBusiness;
	EditText editDomain;
	EditText editEmail;
	LinearLayout llLoginDomain;
	
	WebView webView1;
	ImageView imgSelfie;
	private View viewTransparent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Setup handler for uncaught exceptions.
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(WelcomeScreenActivity.this));
		
		GlobalApplication.deviceHeader = GlobalApplication.getDeviceHeader(this);
		MobileAds.initialize(this);

		deviceSharedPreferences = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
		pref = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);

		// creating device id if does not exists
		if (!deviceSharedPreferences.contains("id")) {
			// Only runs on the first launch; once "id" exists, every later launch keeps the same
			// value. 32 bytes come from SecureRandom and are stored as the string
			// LogMeOnceActivity.bytesToHexString returns.
			byte[] b = new byte[32];
			SecureRandom r = new SecureRandom();
			r.nextBytes(b);

			String bsk = LogMeOnceActivity.bytesToHexString(b);
			// commit() writes synchronously, so the id is on disk before the layout is built.
			deviceSharedPreferences.edit().putString("id", bsk).commit();
		}

		setContentView(R.layout.welcome_screen);
		
		hideKeyboard(WelcomeScreenActivity.this);
		
		AdView mAdView = (AdView) findViewById(R.id.adViewGoogle);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		webView1 = (WebView) findViewById(R.id.webView1);
		// Only filled when the global is null or empty, so the first activity to run sets it for
		// the rest of the process.
		if(GlobalApplication.userAgent==null || GlobalApplication.userAgent.equals("")){
			GlobalApplication.userAgent = webView1.getSettings().getUserAgentString();
		}
		
		editEmail = (EditText)findViewById(R.id.editEmail);
		editDomain = (EditText)findViewById(R.id.editDomain);
		llLoginDomain = (LinearLayout)findViewById(R.id.llLoginDomain);
		btnAlreadyHaveAcct = (Button)findViewById(R.id.btnAlreadyHaveAcct);
		btnAlreadyHaveAcct.setOnClickListener(this);
		
		radioPersonal = (RadioButton)findViewById(R.id.radioPersonal);
		// The two radio listeners switch the form: Personal hides the domain row and focuses
		// email, Business shows it and focuses the domain field.
		radioPersonal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					llLoginDomain.setVisibility(View.GONE);
					editEmail.requestFocus();
				}	
			}
		});
		radioBusiness = (RadioButton)findViewById(R.id.radioBusiness);
		radioBusiness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					llLoginDomain.setVisibility(View.VISIBLE);
					editDomain.requestFocus();
				}	
			}
		});

		// If the button was not already checked, this fires the listener above, so the screen
		// starts with the domain row hidden.
		radioPersonal.setChecked(true);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.plz_wait));
		progressDialog.setCancelable(true);

		llMain = (LinearLayout)findViewById(R.id.llMain);
		llMain.setVisibility(View.GONE);
		
		txtHello = (TextView) findViewById(R.id.txtHello);
		llStartUpCircle = (RelativeLayout) findViewById(R.id.llStartUpCircle);
		startup_circle = (View) findViewById(R.id.startup_circle);

		imgLogo = (ImageView)findViewById(R.id.imgLogo);
		imgSelfie = (ImageView)findViewById(R.id.img_selfie);
		viewTransparent = findViewById(R.id.view_transparant);
		
		imgSelfie.setVisibility(View.GONE);
		viewTransparent.setVisibility(View.GONE);
		
		// The empty default skips JSON parsing when no branding was saved; the logo is only loaded
		// when the parsed object has a non-empty logo string.
		if (!pref.getString("BrandingInfo", "").isEmpty()) {
			Gson gson = new Gson();
			Branding brandingFromPreference = gson.fromJson(pref.getString("BrandingInfo", ""), Branding.class);

			if(brandingFromPreference!=null && brandingFromPreference.getLogo()!=null && !brandingFromPreference.getLogo().isEmpty()){
				Picasso picassoImage = Picasso.with(this);
				picassoImage.load(brandingFromPreference.getLogo()).into(imgLogo);
			}
		}
		
		// This second animation starts only when the drop animation below ends. Its start makes
		// the greeting and logo visible again, and its end schedules the hand-off to the main
		// screen.
		final Animation anim = AnimationUtils.loadAnimation(this, R.anim.start_up);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				txtHello.setVisibility(View.VISIBLE);
				imgLogo.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// This waits another 3500 ms after the second animation before moving on, while
				// the UI thread goes on.
				startup_circle.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent mainIntent = new Intent(WelcomeScreenActivity.this, LogMeOnceActivity.class);
						String uname = Storage.getString("username", deviceSharedPreferences, deviceSharedPreferences);
						// The username is read when the delayed runnable runs, not when onCreate
						// runs.
						mainIntent.putExtra("email", uname);

						mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainIntent);

						// Finishing here means Back from the main screen does not return to this
						// splash.
						finish();
					}
				}, 3500);
			}
		});

		// The view drops from half a screen above its place. For example, with a 1920 px display
		// it starts 960 px higher, waits 500 ms, then bounces into position over 3000 ms.
		// setFillAfter keeps it at the end point until it is cleared.
		TranslateAnimation animation = new TranslateAnimation(0, 0, -(getDisplayHeight() / 2), 0);
		animation.setStartOffset(500);
		animation.setDuration(3000);
		animation.setFillAfter(true);
		animation.setInterpolator(new BounceInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation currentAnimation) {
				// The greeting and logo stay hidden while the circle falls and reappear when the
				// second animation starts.
				txtHello.setVisibility(View.GONE);
				imgLogo.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation currentAnimation) {

			}

			@Override
			public void onAnimationEnd(Animation currentAnimation) {
				// The finished drop is removed, and the view is re-laid out at its current bounds
				// so the second animation starts from its own layout position.
				startup_circle.clearAnimation();
				int left = startup_circle.getLeft();
				int top = startup_circle.getTop();
				int right = startup_circle.getRight();
				int bottom = startup_circle.getBottom();
				startup_circle.layout(left, top, right, bottom);
				startup_circle.startAnimation(anim);
			}
		});

		startup_circle.startAnimation(animation);
	}

	public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
	
	
	@Override
	public void onClick(View view) {
	}

	/**
	 * Full display height in pixels, which sets how far the start-up circle falls.
	 */
	private int getDisplayHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == SignUp.ZBAR_SCANNER_REQUEST) {
			if (resultCode == RESULT_OK) {
				// The scanned text is processed before AES_KEY is read, and the key is then passed
				// to Change_Passcode together with the recovery flags.
				SignUp.processScanResult(data.getStringExtra("SCAN_RESULT"),WelcomeScreenActivity.this);
				String key = SignUp.AES_KEY;
				// MODE is a static field set before the activity starts, so Change_Passcode opens
				// in "set" mode.
				Change_Passcode.MODE = "set";
				final Intent change = new Intent(WelcomeScreenActivity.this, Change_Passcode.class);
				change.putExtra("setLoginPin", true);
				change.putExtra("email", username);
				change.putExtra("key", key);
				change.putExtra("account_recovery", true);
				startActivity(change);
				// This static flag is set after the passcode screen is launched, and this activity
				// then finishes.
				SignUp.makeUserLogin = true;
				finish();

			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.invalid_code, Toast.LENGTH_LONG).show();
			}
		}
	}
}
