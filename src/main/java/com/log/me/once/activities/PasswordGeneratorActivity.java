/*
 * Generates random passwords on a screen where a rotatable dial, a length seek bar and four
 * character-class switches all feed GeneratePassword. GeneratePassword writes the result to
 * txtPassword and, after a short delay, passes it to a hidden WebView page that estimates crack
 * time. Dial drags flow through MyOnTouchListener, getAngle and generatePasswordFromRotatingAngle.
 * Those methods keep a running angle, rotate the image and move the seek bar, whose listener then
 * regenerates at the new length. The estimate returns through the JavaScript interface registered
 * as "Android" and is shown in txtCrackTime on the UI thread.
 */
package com.log.me.once.activities;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.log.me.once.R;
import com.log.me.once.ads.AdBannerControl;
import com.log.me.once.database.SQLiteHelper;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.utils.FirebaseEvents;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.hypot;

public class PasswordGeneratorActivity extends FanBaseActivity2 {

	private LinearLayout imgHome;
	/**
	 * Static, so it is shared by every instance; onBackAction only returns the password as a
	 * result when this holds an AddApplication2.
	 */
	static Activity activity = null;
	TextView txtPasswordLength;
	private ImageView imgBack, imgCopyPass, imgHideShowPwd;
	LinearLayout llMainPassGen;
	ScrollView scroll_pass_gen;

	@Override
	protected void onBackAction() {
		// Only an AddApplication2 caller gets RESULT_OK with the current password text under the
		// "password" extra; any other caller just sees the activity finish.
		if (activity instanceof AddApplication2) {
			Intent returnIntent=new Intent();
			returnIntent.putExtra("password", txtPassword.getText().toString());
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		} else{
			finish();
		} 
	}

	AdBannerControl adBanner;

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Installs a VmPolicy built with no detections enabled, replacing whatever policy was set
		// before.
		StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
		StrictMode.setVmPolicy(vmPolicy);
		FirebaseEvents.addFirebaseEvent(this,"PASSWORD_GENERATOR", new Bundle());
		initBasecontrols(R.layout.password_generator_new,R.layout.fan);
		GlobalApplication.addToRecent(new SQLiteHelper(this), SQLiteHelper.PASSWORD_GENERATOR_ACTIVITY);

		adBanner = new AdBannerControl(this);
		adBanner.loadBanner((LinearLayout)findViewById(R.id.layad));

		scroll_pass_gen = findViewById(R.id.scroll_pass_gen);
		scroll_pass_gen.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The dial listener stops parents from intercepting touches; touching the scroll
				// view re-enables interception so normal scrolling works again. Returning false
				// lets the scroll view handle the event as usual.
				dialer.getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});  

		llMainPassGen=findViewById(R.id.llMainPassGen);
		// Loaded before any dial touch, because generatePasswordFromRotatingAngle searches this
		// list to pick a seek bar position.
		array_angle_strength=Arrays.asList(getResources().getStringArray(R.array.angles));
		try {
			// Must run after llMainPassGen is found, since the hidden WebView is added to that
			// layout; a failure is only logged, and crack-time lookups are then skipped.
			SetUserNameWebView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		txtCrackTime=findViewById(R.id.txtCrackTime);
		imgHome = findViewById(R.id.img_home);
		imgHome.setOnClickListener(this);
		imgBack = findViewById(R.id.imgBack);
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { onBackAction(); }
		});
		imgCopyPass = findViewById(R.id.imgCopyPass);
		imgCopyPass.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { 
				if (!txtPassword.getText().toString().equals("")) {
					GlobalApplication.copyToClipboard(txtPassword.getText().toString(), PasswordGeneratorActivity.this);
				} else {
					Toast.makeText(PasswordGeneratorActivity.this, getResources().getString(R.string.nothing_to_copy), Toast.LENGTH_LONG).show();
				}
			}
		});
		imgHideShowPwd = findViewById(R.id.imgHideShowPwd);
		imgHideShowPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				if (!txtPassword.getText().toString().equals("")) {
					// Shows or hides the text by toggling the password variation bit on the input
					// type; the eye icon is swapped to match. Nothing happens while the field is
					// empty.
					if (txtPassword.getInputType() == (InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
						imgHideShowPwd.setImageResource(R.drawable.eye_show);
						txtPassword.setInputType(InputType.TYPE_CLASS_TEXT);
					}
					else {
						imgHideShowPwd.setImageResource(R.drawable.eye_hide);
						txtPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
				}
			}
		});
		LinearLayout llFanMenu = findViewById(R.id.fanmenu);
		llFanMenu.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(drawerView);
			}
		});    
		final LinearLayout llMenuBtn = findViewById(R.id.llBtnMenu_dashboard);
		llMenuBtn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				try {
					new Browser().initiatePopupMenu(PasswordGeneratorActivity.this,llMenuBtn);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		txtPassword=findViewById(R.id.txtPassword);


		switchDigits= findViewById(R.id.switchDigits);
		switchDigits.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each of the four switches sets its class flag and regenerates at the current
				// passwordLength, so the shown password always reflects the newest policy.
				if(isChecked){
					numberValid=true;
				}else {
					numberValid=false;
				}

				GeneratePassword(passwordLength);
			}
		});
		switchLower= findViewById(R.id.switchLower);
		switchLower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					lowerValid=true;
				}else {
					lowerValid=false;
				}
				GeneratePassword(passwordLength);
			}
		});
		switchSymbols= findViewById(R.id.switchSymbols);
		switchSymbols.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					SymbolValid=true;
				}else {
					SymbolValid=false;
				}

				GeneratePassword(passwordLength);
			}
		});
		switchUpper= findViewById(R.id.switchUpper);
		switchUpper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if(isChecked){
					upperValid=true;
				}else {
					upperValid=false;
				}

				GeneratePassword(passwordLength);
			}
		});
		seekBarPassWordLength= findViewById(R.id.seekBarPassWordLength);
		seekBarPassWordLength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Clamps the length to at least 8, so dragging to 3 shows and generates a length-8
				// password; writing 8 back moves the thumb to that minimum.
				if(progress<8){
					progress=8;
				}
				seekBarPassWordLength.setProgress(progress);
				txtPasswordLength.setText(getResources().getString(R.string.pwd_len)+progress);
				passwordLength=progress;
				GeneratePassword(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		txtPasswordLength=findViewById(R.id.txtPasswordLength);
		txtPasswordLength.setText(getResources().getString(R.string.pwd_len)+seekBarPassWordLength.getProgress());

		// The bitmap and matrix are static and outlive this instance, so the bitmap is decoded
		// only once and a reused matrix is reset so earlier translations do not pile up.
		if (imageOriginal == null) {
			imageOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.circle_password_generator);
		}
		if (matrix == null) {
			matrix = new Matrix();
		} else {
			matrix.reset();
		} 
		dialer = findViewById(R.id.imageView_ring);
		dialer.setOnTouchListener(new MyOnTouchListener());
		dialer.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Layout callbacks can repeat, but the scaled bitmap is built only on the
						// first pass that records a size, while both dimensions are still zero.
						if (dialerHeight != 0 && dialerWidth != 0) {
							return;
						}
						dialerHeight = dialer.getHeight();
						dialerWidth = dialer.getWidth();

						Matrix resize = new Matrix();
						if (imageOriginal != null) {
							// Scales the square source to the smaller view side; with an 800x800
							// image in a 600x400 view, the factor is 400/800 = 0.5, giving a
							// 400x400 bitmap.
							resize.postScale((float) Math.min(dialerWidth,dialerHeight) / (float) imageOriginal.getWidth(),
									(float) Math.min(dialerWidth,dialerHeight) / (float) imageOriginal.getHeight());
							imageScaled = Bitmap.createBitmap(imageOriginal, 0, 0, imageOriginal.getWidth(), imageOriginal.getHeight(), resize, false);
						}
						// Center the image
						float translateX = dialerWidth / 2 - imageScaled.getWidth() / 2;
						// Continuing that example, translateX = 300 - 200 = 100 and translateY =
						// 200 - 200 = 0, which centers the bitmap horizontally.
						float translateY = dialerHeight / 2 - imageScaled.getHeight() / 2;
						matrix.postTranslate(translateX, translateY);

						Log.e("bitmap", imageScaled.getByteCount() + "");
						dialer.setImageBitmap(imageScaled);
						dialer.setImageMatrix(matrix);
					}
				});


		// Waits 800 ms before the intro spin, giving the dial time to be laid out.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startRotateAnimation();
			}
		},800);
	}

	private void startRotateAnimation() {
		// Spins the dial from 0 to rotateTill (93) degrees over 800 ms. Every frame also
		// regenerates the password, so its length sweeps from 8 up to (int)(8 + 93 * 0.17) = 23.
		final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, rotateTill);
		valueAnimator.setDuration(800);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				final float progress = (float) animation.getAnimatedValue();
				Log.e(TAG, "onAnimationUpdate: " + progress );
				dialer.setRotation(progress);

				GeneratePassword((int) (8 + (progress * 0.17)));
			}
		});
		valueAnimator.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Calls WebView.onPause on the hidden view by reflection, pausing its JavaScript along
			// with the activity; any exception is only logged. onResume mirrors this.
			Class.forName("android.webkit.WebView")
			.getMethod("onPause", (Class[]) null)
			.invoke(webviewPassStrength,  (Object[]) null);

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			Class.forName("android.webkit.WebView")
			.getMethod("onResume", (Class[]) null)
			.invoke(webviewPassStrength,  (Object[]) null);

		} catch(Exception e) {
			e.printStackTrace();
		}
		// Clears the password shown whenever the screen comes back to the foreground.
		txtPassword.setText("");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		case R.id.img_home:
			// Before leaving for the dashboard, sets static flags on other screens and pauses
			// their web views; Starting is launched and then this screen closes through
			// onBackAction.
			Browser.PauseAllWebviews();
			Dashboard.isMobileDashboard=true;
			Dashboard.doGrid=false;
			Starting.goToDashBoard = true;
			startActivity(new Intent(PasswordGeneratorActivity.this,Starting.class));
			onBackAction();
			break;
		default:
			break;
		}
	}

	// ======================== Fan ==================== //

	static Bitmap imageOriginal, imageScaled;
	static Matrix matrix;
	/**
	 * Static, so the last created instance's text view is the one every generation writes to.
	 */
	static TextView txtPassword;
	SeekBar seekBarPassWordLength ; 
	private ImageView dialer;
	private int dialerHeight, dialerWidth;
	int _fingerGenerateHeight, _fingerGenerateWidth;
	private double startAngle; 
	TextView txtCrackTime;

	/**
	 * Handles dial drags. ACTION_DOWN records the starting angle, and each ACTION_MOVE turns the
	 * angle change into rotation and a new password.
	 */
	private class MyOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Keeps the scroll view from taking over the drag; the scroll view's own listener
			// undoes this on its next touch.
			v.getParent().requestDisallowInterceptTouchEvent(true);
			int action = event.getAction();
			// The y value is flipped, dialerHeight minus the touch y, so it grows upward, matching
			// getAngle.
			current_quadrant= getQuadrant(event.getX()-dialerWidth / 2, dialerHeight- event.getY()-dialerHeight / 2);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				startAngle = getAngle(event.getX(), event.getY());

				// With all four classes off, a drag cannot produce characters, so a notice is
				// shown; its OK button only dismisses it.
				if(numberValid==false && lowerValid==false &&upperValid==false && SymbolValid==false){
					AlertDialog.Builder builder = new AlertDialog.Builder(PasswordGeneratorActivity.this);
					builder.setMessage(getResources().getString(R.string.plz_enable_one_policy)).setCancelable(false)
							.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
								}
							});
					final AlertDialog alert = builder.create();
					alert.show();	
				}
				break;
			case MotionEvent.ACTION_MOVE:   
				double rotation  = getAngle(event.getX(), event.getY());
				generatePasswordFromRotatingAngle(rotation, true);
				break;
			}
			// Consuming every event is what keeps ACTION_MOVE events arriving after ACTION_DOWN.
			return true;
		};
	}

	/**
	 * Returns the counter-clockwise angle of a touch around the dial center in degrees, from 0 to
	 * 360. Touch coordinates are shifted so the center is the origin and y points up. Per
	 * quadrant, asin's -90..90 range is unfolded: directly above gives 90, directly left gives 180
	 * - 0 = 180, and directly below gives -90 + 360 = 270.
	 */
	private double getAngle(double xTouch, double yTouch) {
		double x = xTouch - (dialerWidth / 2d);
		double y = dialerHeight - yTouch - (dialerHeight / 2d);

		int quadrant = getQuadrant(x, y);
		switch (quadrant) {
		case 1:
			return asin(y / hypot(x, y)) * 180 / PI + 0;
		case 2:
			return 180 - (asin(y / hypot(x, y)) * 180 / PI);
		case 3:
			return 180 - (asin(y / hypot(x, y)) * 180 / PI);
		case 4:
			return asin(y / hypot(x, y)) * 180 / PI + 360;
		default:
			return 0;
		}
	}

	/**
	 * Points on an axis are assigned by the >= tests: x = 0 falls in quadrant 1 or 4, and y = 0 in
	 * quadrant 1 or 2.
	 */
	private static int getQuadrant(double x, double y) {
		if (x >= 0) {
			return y >= 0 ? 1 : 4;
		} else {
			return y >= 0 ? 2 : 3;
		}
	}

	// ========================== Fan Animation x angle ========================= //
	int current_angle = 0, rotate_angle = 0,last_angle = 0,current_quadrant,rotateTill=93;
	/**
	 * Rotates the dial about its center; fill-after keeps it at toDegrees once the animation ends,
	 * so the next call starts from the pose last reached.
	 */
	private void animate(double fromDegrees, double toDegrees, long duration) {
		RotateAnimation animate = new RotateAnimation((float) fromDegrees,(float) toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		animate.setDuration(duration);
		animate.setFillEnabled(true);
		animate.setFillAfter(true);
		dialer.startAnimation(animate);
	}
	/**
	 * The four class flags mirror the switches and start true; GeneratePassword and the dial both
	 * read them.
	 */
	boolean upperValid=true, lowerValid=true, numberValid=true, SymbolValid=true,allowRatating=true,isMovingLeft=false;
	int passwordLength=25;
	Switch switchLower, switchSymbols, switchDigits, switchUpper;
	WebView webviewPassStrength;
	String  strCrackTime="";
	/**
	 * 70 characters: 26 upper, 26 lower, 10 digits and 8 symbols. None are a quote or backslash,
	 * which keeps the JavaScript string built in GetPassTrackTime intact.
	 */
	final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*"; 

	/**
	 * Builds a password of iLength characters by drawing uniformly from alphabet with SecureRandom
	 * and filtering by the class flags. If all flags are off, the loop is skipped and an empty
	 * string is shown. A length of 0 also gives an empty password.
	 */
	public void GeneratePassword(int iLength) {
		int phaSize=alphabet.length();
		SecureRandom random = new SecureRandom();
		StringBuilder generatedPassword = new StringBuilder(iLength);
		if (upperValid||lowerValid||numberValid||SymbolValid) {
			// a rejected character is drawn again, so the length only advances on append
			for(int i=0;i<iLength;) { 
				Character ranchar= alphabet.charAt(random.nextInt(phaSize));
				boolean isLetter = Character.isLetter(ranchar);
				if (isLetter){
					// A letter whose case is disabled is switched to the other case when that case
					// is allowed. With upper off and lower on, each letter draw yields lowercase,
					// so 52 of 70 draws become lowercase letters.
					if (Character.isUpperCase(ranchar)) {
						if (upperValid) {
							generatedPassword.append(ranchar);
						} else if (lowerValid) {
							generatedPassword.append(Character.toLowerCase(ranchar));
						} else {
							continue;
						}
					} else if (Character.isLowerCase(ranchar)) {
						if (lowerValid) {
							generatedPassword.append(ranchar);
						} else if (upperValid) {
							generatedPassword.append(Character.toUpperCase(ranchar));
						} else {
							continue;
						}
					} else {
						continue;
					}
				} else {
					boolean isNumber = Character.isDigit(ranchar);
					if (isNumber){
						if (numberValid) {
							generatedPassword.append(ranchar);
						} else {
							continue;
						}
					} else {
						if (SymbolValid) {
							generatedPassword.append(ranchar);
						} else {
							continue;
						}
					}
				}
				i++;
			}
		}   
		// The text is set at once, but the strength estimate is requested 200 ms later. Rapid
		// calls, as during a drag or animation, each queue their own request.
		txtPassword.setText(generatedPassword.toString());
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				GetPassTrackTime(generatedPassword.toString());
			}
		},200);

	}
	private void GetPassTrackTime(String pwd){

		// Runs myFunction from the loaded page with the password as a single-quoted argument.
		// strCrackTime is cleared until the page calls back through androidCall.
		String strscript="javascript:myFunction('"+pwd+"')";
		strCrackTime=null;
		if(webviewPassStrength!=null){
			webviewPassStrength.loadUrl(strscript);
		}

	}
	private void SetUserNameWebView() {

		// The view is 1x1 and GONE: it exists only to run the strength script, never to be seen.
		webviewPassStrength = new WebView(this);
		webviewPassStrength.setLayoutParams(new ViewGroup.LayoutParams(1,1));
		webviewPassStrength.setVisibility(View.GONE);
		llMainPassGen.addView(webviewPassStrength);

		webviewPassStrength.getSettings().setJavaScriptEnabled(true);

		// The page reports its result by calling Android.androidCall.
		webviewPassStrength.addJavascriptInterface(new IJavascriptHandlerUserName(), "Android");

		// Links clicked in the page load inside this same WebView instead of leaving the app.
		webviewPassStrength.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
			}
		});
		webviewPassStrength.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				return super.onConsoleMessage(consoleMessage);
			}
		});
		// Loads the page that defines myFunction; GetPassTrackTime calls made before the page has
		// loaded have no function to run.
		webviewPassStrength.loadUrl("file:///android_asset/password.html");
	}
	/**
	 * Receives callbacks from the page's JavaScript on a thread other than the UI thread, which is
	 * why the text view is updated through runOnUiThread.
	 */
	final class IJavascriptHandlerUserName {
		@JavascriptInterface
		public void androidCall(String pass) {

			String result = pass;
			// Expects at least two comma-separated fields and uses the second as the crack-time
			// text; a string without a comma throws here.
			String[] resultSplit=result.split(",");

			final String crackTime=resultSplit[1];
			strCrackTime=crackTime;

			runOnUiThread(new Runnable()  
			{
				public void run()  
				{

					txtCrackTime.setText(getResources().getString(R.string.approx_time_to_crack)+": "+crackTime);

				}    
			});

		}
	}

	/**
	 * Angle strings from the angles resource; the index of a matching entry becomes the seek bar
	 * progress, and so the password length.
	 */
	List<String> array_angle_strength;
	private static final String TAG = "PasswordGenerator";
	/**
	 * Paired with y by index: generatePasswordFromRotatingAngle replaces a current_angle equal to
	 * x[i] with y[i], using the first match.
	 */
	int[] x = { -280, -279, -278, -277, -276, -275, -274, -273, -272, -541, -269, -268,
			-267, -266, -265, -264, -263, -262, -261, -260, -259, -258, -257, -256, -255, -254, -253, -252,
			-251, -250, -249, -248, -247, -246, -245, -244, -243, -242, -241, -240, -239, -238, -237, -236,
			-235, -234, -233, -232, -231, -230, -229, -228, -227, -226, -225, -224, -223, -222, -221, -220,
			-219, -218, -217, -216, -215, -214, -213, -212, -211, -210,
			};
	int [] y={80, 81, 82, 83, 84, 85, 86, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104,
			105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124,
			125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144,
			145, 146, 147, 148, 149, 150
			};

	/**
	 * Turns the change since the last touch angle into a running dial angle. It keeps that angle
	 * inside a band, or snaps the dial back to 0, then moves the seek bar, whose listener
	 * regenerates at the new length. Any exception is logged and the drag continues.
	 */
	private void generatePasswordFromRotatingAngle(double rotation,Boolean isRotationRequired){

		try{
			Log.e(TAG, "onTouch: " + rotation );
			// startAngle minus the new angle makes clockwise drags positive. The wrap step handles
			// the 0/360 seam: from 350 to 10 gives 340, which becomes -20.
			rotate_angle=(int) (startAngle-rotation);
			if (rotate_angle > 180) {
				rotate_angle -= 360;
			} else if (rotate_angle < -180) {
				rotate_angle += 360;
			}
			// Accumulates, so the dial's position is the sum of all steps since the last reset.
			current_angle = current_angle+rotate_angle;
			Log.d("current_angle of pointer",""+current_angle);
			Log.d("rotate_angle of pointer",""+rotate_angle);
			// Bounded by the shorter array, so unequal lengths cannot index past either one.
			for(int i=0;i<x.length && i<y.length;i++){
				if(current_angle==x[i]){    

					current_angle=y[i];
					break;
				}
			}

			// With rotateTill = 93, the band is -224 < angle < 36. Inside it, the dial animates
			// from its last pose and a password is generated at the current length.
			if(current_angle<(129-rotateTill) && current_angle>(-131-rotateTill)){
				if(passwordLength>0 && (numberValid || lowerValid|| upperValid|| SymbolValid)){
					if (isRotationRequired)
						animate(last_angle,current_angle,2000);
					last_angle = current_angle ;

					GeneratePassword(passwordLength);


				}
			}else if(current_angle<=(-131-rotateTill) || current_angle>=(129-rotateTill)){
				Log.e("TAG", "else");
				if (isRotationRequired)
					animate(current_angle,0,2000);
				current_angle=0;
				last_angle=0;
			}





			// Looks for the angle in array_angle_strength, then for angle-3, angle-4 and angle-5,
			// so nearby angles still snap to an entry. For example, 13 matches an entry "10"
			// through angle-3.
			if(numberValid || lowerValid|| upperValid|| SymbolValid){
				if(array_angle_strength.contains(String.valueOf(current_angle))){

					seekBarPassWordLength.setProgress(array_angle_strength.indexOf(String.valueOf(current_angle)));
				}
				else  if(array_angle_strength.contains(String.valueOf(current_angle-3))){
					seekBarPassWordLength.setProgress(array_angle_strength.indexOf(String.valueOf(current_angle-3)));
				}
				else  if(array_angle_strength.contains(String.valueOf(current_angle-4))){
					seekBarPassWordLength.setProgress(array_angle_strength.indexOf(String.valueOf(current_angle-4)));
				}
				else  if(array_angle_strength.contains(String.valueOf(current_angle-5))){
					seekBarPassWordLength.setProgress(array_angle_strength.indexOf(String.valueOf(current_angle-5)));
				}
			}








			// Moves the reference point, so the next ACTION_MOVE measures only its own step and
			// not the whole drag again.
			startAngle = rotation;

		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
