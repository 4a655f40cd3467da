/*
 * Lets the user drag a circular dial to set a password length, then fills a text view with a
 * random password built from the enabled character classes. Dial touches become angles through
 * getAngle and getQuadrant and add up in current_angle. That total is animated with a
 * RotateAnimation and matched against the angles array to set seek-bar progress; the seek-bar
 * callback clamps the length, stores it and calls GeneratePassword. Each password goes to a hidden
 * WebView page whose JavaScript returns a crack-time estimate through the "Android" bridge.
 */
package com.log.me.once.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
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
import android.webkit.WebSettings;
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
import com.log.me.once.customview.AutoResizeTextView;
import com.log.me.once.helpers.GlobalApplication;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

/**
 * Uses initBasecontrols, drawerLayout and drawerView, which come from the FanBaseActivity
 * superclass, for the layout and the side drawer.
 */
public class PasswordGeneratorActivityForExternal extends FanBaseActivity {


    private ImageView dialer, imgBack, imgCopyPass, imgHideShowPwd;
    private int dialerHeight, dialerWidth;
    /**
     * Angle in degrees of the last handled touch point, reset on each move so every move measures
     * only the change since the previous event.
     */
    private double startAngle;
    /**
     * Static, so every instance shares them: imageOriginal is decoded once per process, and matrix
     * is reset in onCreate so an earlier instance's translation does not add up.
     */
    private static Bitmap imageOriginal, imageScaled;
    private static Matrix matrix;
    /**
     * 26 upper-case letters, 26 lower-case letters, 10 digits and 8 symbols, 70 characters in all,
     * drawn from uniformly by GeneratePassword.
     */
    final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*";
    Switch switchLower, switchUpper, switchDigits, switchSymbols;
    /**
     * Each flag mirrors one switch and starts true; the dial, the alert on touch-down and
     * GeneratePassword all read them.
     */
    boolean upperValid = true, lowerValid = true, numberValid = true, SymbolValid = true;
    /**
     * Length used when a switch or the dial regenerates; only the seek-bar callback changes it,
     * and never below 8.
     */
    int passwordLength = 25;
    /**
     * Null while a crack-time request is pending, then the text returned by the JavaScript
     * callback.
     */
    String strCrackTime = "";
    TextView txtPasswordLength;
    SeekBar seekBarPassWordLength;
    LinearLayout llMainPassGen;
    WebView webviewPassStrength;
    /**
     * Static, so onDestroy clears it only when it still belongs to that instance and does not drop
     * a newer instance's view.
     */
    static AutoResizeTextView txtPassword;
    AutoResizeTextView txtCrackTime;
    ScrollView scroll_pass_gen;
    /**
     * Strings from R.array.angles; the position of a matching entry becomes the seek-bar progress.
     */
    List<String> array_angle_strength;
    static Activity activity;

    @Override
    protected void onBackAction() {
        finish();
    }

    /**
     * Pauses the hidden WebView through reflection by method name. If the WebView was never
     * created, invoke throws, and the exception is printed and ignored.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webviewPassStrength, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes the hidden WebView in the same reflective way as onPause, with the same handling of
     * a missing WebView.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webviewPassStrength, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The context check keeps a late onDestroy of an old instance from clearing the view that
        // a newer instance has already stored in the static field.
        if (txtPassword != null && txtPassword.getContext() == this)
            txtPassword = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The view lookups below expect this screen's layout to be set, so this call comes first.
        initBasecontrols(R.layout.password_generator, R.layout.fan);

        scroll_pass_gen = (ScrollView) findViewById(R.id.scroll_pass_gen);
        // Touching the scroll view lets the parent intercept touches again, undoing the block set
        // by the dial listener. Returning false leaves normal scrolling in place.
        scroll_pass_gen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialer.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        llMainPassGen = (LinearLayout) findViewById(R.id.llMainPassGen);
        array_angle_strength = Arrays.asList(getResources().getStringArray(R.array.angles));
        // Must follow the llMainPassGen lookup, because the WebView is added to that layout. A
        // failure is only printed, and GetPassTrackTime then checks the WebView for null.
        try {
            SetUserNameWebView();
        } catch (Exception e) {
            e.printStackTrace();
        }
        txtCrackTime = (AutoResizeTextView) findViewById(R.id.txtCrackTime);

        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imgCopyPass = (ImageView) findViewById(R.id.imgCopyPass);
        imgCopyPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only non-empty text is copied; an empty password shows a toast instead.
                if (!txtPassword.getText().toString().equals(""))
                    GlobalApplication.copyToClipboard(txtPassword.getText().toString(), PasswordGeneratorActivityForExternal.this);
                else
                    Toast.makeText(PasswordGeneratorActivityForExternal.this, getResources().getString(R.string.nothing_to_copy), Toast.LENGTH_LONG).show();

            }
        });
        imgHideShowPwd = (ImageView) findViewById(R.id.imgHideShowPwd);
        imgHideShowPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!txtPassword.getText().toString().equals("")) {
                    // Only the exact masked-text type counts as hidden; any other input type is
                    // treated as shown and is switched to masked on the next tap.
                    if (txtPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                        imgHideShowPwd.setImageResource(R.drawable.eye_show);
                        txtPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        imgHideShowPwd.setImageResource(R.drawable.eye_hide);
                        txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                    }
                }
            }
        });
        ImageView fanmenu = (ImageView) findViewById(R.id.fanmenu);
        fanmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                drawerLayout.openDrawer(drawerView);

            }

        });

        LinearLayout llBtnMenu = (LinearLayout) findViewById(R.id.llBtnMenu_dashboard);
        // The dashboard menu button keeps its space in the layout but is not shown on this screen.
        llBtnMenu.setVisibility(View.INVISIBLE);
        // Must be assigned before any switch or seek-bar callback runs, since GeneratePassword
        // writes straight into it.
        txtPassword = (AutoResizeTextView) findViewById(R.id.txtPassword);
        switchDigits = (Switch) findViewById(R.id.switchDigits);
        // Each switch listener sets its flag and regenerates at once at the current length,
        // without waiting for a dial move.
        switchDigits.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    numberValid = true;
                } else {
                    numberValid = false;
                }
                GeneratePassword(passwordLength);
            }
        });
        switchLower = (Switch) findViewById(R.id.switchLower);
        switchLower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    lowerValid = true;
                } else {
                    lowerValid = false;
                }
                GeneratePassword(passwordLength);
            }
        });
        switchSymbols = (Switch) findViewById(R.id.switchSymbols);
        switchSymbols.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    SymbolValid = true;
                } else {
                    SymbolValid = false;
                }
                GeneratePassword(passwordLength);
            }
        });
        switchUpper = (Switch) findViewById(R.id.switchUpper);
        switchUpper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    upperValid = true;
                } else {
                    upperValid = false;
                }
                GeneratePassword(passwordLength);
            }
        });
        seekBarPassWordLength = (SeekBar) findViewById(R.id.seekBarPassWordLength);
        // Disabled so the user cannot drag it; the dial sets its progress from code and the change
        // listener still fires.
        seekBarPassWordLength.setEnabled(false);
        seekBarPassWordLength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Clamping to 8 calls setProgress again, which fires this callback a second time.
                // For example, progress 3 becomes 8, the nested call generates with 8, and then
                // the outer call also generates with 8.
                if (i < 8)
                    i = 8;

                seekBarPassWordLength.setProgress(i);
                txtPasswordLength.setText(getResources().getString(R.string.pwd_len) + i);
                passwordLength = i;
                GeneratePassword(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        txtPasswordLength = (TextView) findViewById(R.id.txtPasswordLength);

        // The first label shows the raw progress, without the clamp to 8 applied in the listener.
        txtPasswordLength.setText(getResources().getString(R.string.pwd_len) + seekBarPassWordLength.getProgress());
        if (imageOriginal == null)
            imageOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.circle_gr1);
        if (matrix == null) matrix = new Matrix();
        else matrix.reset();
        dialer = (ImageView) findViewById(R.id.imageView_ring);
        dialer.setOnTouchListener(new MyOnTouchListener());
        ViewTreeObserver vto = dialer.getViewTreeObserver();
        // Fires on every layout pass, but the zero-size guard means scaling and centring happen
        // only on the first pass where the dial has a size.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (dialerHeight == 0 || dialerWidth == 0) {
                    dialerHeight = dialer.getHeight();
                    dialerWidth = dialer.getWidth();
                    Matrix scaleMatrix = new Matrix();
                    // Both axes are scaled to the dial's shorter side. For example, a 600x800 dial
                    // and a 300x300 image give a factor of 2 and a 600x600 bitmap; a non-square
                    // image would become square.
                    scaleMatrix.postScale((float) Math.min(dialerWidth, dialerHeight) / (float) imageOriginal.getWidth(), (float) Math.min(dialerWidth, dialerHeight) / (float) imageOriginal.getHeight());
                    imageScaled = Bitmap.createBitmap(imageOriginal, 0, 0, imageOriginal.getWidth(), imageOriginal.getHeight(), scaleMatrix, false);

                    // Integer division runs before the float conversion. With the 600x800 example
                    // above, x is 0 and y is 100, which centres the bitmap vertically.
                    float x = (dialerWidth / 2) - (imageScaled.getWidth() / 2);
                    float y = (dialerHeight / 2) - (imageScaled.getHeight() / 2);

                    matrix.postTranslate(x, y);
                    Log.e("bitmap", imageScaled.getByteCount() + "");
                    dialer.setImageBitmap(imageScaled);
                    dialer.setImageMatrix(matrix);
                }

            }
        });
    }


    /**
     * Moves the touch point into coordinates centred on the dial with y pointing up, then returns
     * the counter-clockwise angle from the positive x axis in [0, 360). Right of centre gives 0,
     * top gives 90, left gives 180 and bottom gives 360 - 90 = 270. At the exact centre, hypot is
     * 0 and the division gives NaN.
     */
    private double getAngle(double xTouch, double yTouch) {
        double x = xTouch - (dialerWidth / 2d);
        double y = dialerHeight - yTouch - (dialerHeight / 2d);
        int current_quadrant = getQuadrant(x, y);
        switch (current_quadrant) {
            case 1:
                return Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
            case 2:
            case 3:
                return 180 - (Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
            case 4:
                return 360 + Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
            default:
                return 0;
        }
    }

    int current_quadrant;
    /**
     * current_angle is the dial rotation added up in whole degrees, rotate_angle is the last
     * change, and last_angle is where the last animation ended.
     */
    int current_angle = 0, rotate_angle = 0, last_angle = 0;
    // Accumulated angles in x are remapped to the matching entry in y
    int[] x = {-280, -279, -278, -277, -276, -275, -274, -273, -272, -271, -270, -269, -268, -267, -266, -265, -264, -263, -262, -261, -260, -259, -258, -257, -256, -255, -254, -253, -252, -251, -250, -249, -248, -247, -246, -245, -244, -243, -242, -241, -240, -239, -238, -237, -236, -235, -234, -233, -232, -231, -230, -229, -228, -227, -226, -225, -224, -223, -222, -221, -220, -219, -218, -217, -216, -215, -214, -213, -212, -211, -210};
    /**
     * Each y entry is its x entry plus 360, so an added-up -250 becomes 110. Only totals from -280
     * to -210 are remapped.
     */
    int[] y = {80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150};

    private class MyOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Stops the parent scroll view from taking the gesture, so vertical drags turn the
            // dial; the scroll view's own touch listener undoes this.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            current_quadrant =
                    getQuadrant(event.getX() - (dialerWidth / 2),
                            dialerHeight - event.getY() - (dialerHeight / 2));
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // With all four classes off, a dialog that cannot be cancelled appears and its
                    // OK button only closes it. The drag goes on, but the checks below block
                    // regeneration.
                    startAngle = getAngle(event.getX(), event.getY());
                    if (!numberValid && !lowerValid && !upperValid && !SymbolValid) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PasswordGeneratorActivityForExternal.this);
                        builder.setMessage(getResources().getString(R.string.plz_enable_one_policy)).setCancelable(
                                false).setPositiveButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                    }
                                });

                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    double currentAngle = getAngle(event.getX(), event.getY());
                    // A clockwise drag lowers the angle, so the change comes out positive.
                    // Wrapping keeps it in ±180: going from 350 to 10 gives 340, which becomes
                    // -20. The int cast truncates, so a change of 0.7 degrees adds 0.
                    rotate_angle = (int) (startAngle - currentAngle);
                    if (rotate_angle > 180) {
                        rotate_angle -= 360;
                    } else if (rotate_angle < -180) {
                        rotate_angle += 360;
                    }
                    current_angle = current_angle + rotate_angle;
                    Log.d("current_angle of pointer", "" + current_angle);
                    Log.d("rotate_angle of pointer", "" + rotate_angle);
                    for (int i = 0; i < x.length; i++) {
                        if (current_angle == x[i]) {
                            current_angle = y[i];
                            break;
                        }
                    }

                    // Inside -130..128 the dial animates from its last angle and regenerates at
                    // the old passwordLength. The seek-bar update below can then regenerate again
                    // at the new length.
                    if (current_angle < 129 && current_angle > -131) {
                        if (passwordLength > 0 && (numberValid || lowerValid || upperValid || SymbolValid)) {
                            animate(last_angle, current_angle, 2000);
                            last_angle = current_angle;
                            GeneratePassword(passwordLength);
                        }
                    } else {

                        // Outside the range, the dial animates back from the out-of-range angle to
                        // 0, and both stored angles reset to 0.
                        if (current_angle <= -131 || current_angle >= 129) {
                            Log.e("TAG", "else");
                            animate(current_angle, 0, 2000);
                            current_angle = 0;
                            last_angle = 0;
                        }
                    }
                    // Tries the exact angle, then the angle minus 3, 4 and 5, and takes the first
                    // one found in the list. indexOf returns the first position if a value
                    // repeats. With no match, progress stays the same, and setProgress fires the
                    // listener only when the value changes.
                    if (numberValid || lowerValid || upperValid || SymbolValid) {
                        if (array_angle_strength.contains(String.valueOf(current_angle))) {
                            seekBarPassWordLength.setProgress(array_angle_strength.indexOf(String.valueOf(current_angle)));
                        }
                        else
                        {
                            if (array_angle_strength.contains(String.valueOf(current_angle-3))) {
                                seekBarPassWordLength.setProgress(array_angle_strength.indexOf(String.valueOf(current_angle-3)));
                            }
                            else
                            {
                                if (array_angle_strength.contains(String.valueOf(current_angle-4))) {
                                    seekBarPassWordLength.setProgress(array_angle_strength.indexOf(String.valueOf(current_angle-4)));

                                }
                                else {
                                    if (array_angle_strength.contains(String.valueOf(current_angle-5))) {
                                        seekBarPassWordLength.setProgress(array_angle_strength.indexOf(String.valueOf(current_angle-5)));

                                    }
                                }
                            }
                        }
                    }

                    // Becomes the reference point for the next move event.
                    startAngle = currentAngle;
                    break;
            }
            // Returning true after ACTION_DOWN keeps the move events coming to this listener.
            return true;
        }
    }

    /**
     * Points on an axis go to the lower-numbered side: x = 0 with y below centre gives 4, and the
     * centre itself gives 1.
     */
    private static int getQuadrant(double x, double y) {
        if (x >= 0) {
            return y >= 0 ? 1 : 4;
        } else {
            return y >= 0 ? 2 : 3;
        }
    }

    /**
     * Rotates around the view's centre. Fill-after keeps the end angle on screen, and a new call
     * replaces any running animation, starting from fromDegrees rather than the angle currently
     * shown.
     */
    private void animate(double fromDegrees, double toDegrees, long durationMillis) {
        RotateAnimation rotate = new RotateAnimation((float) fromDegrees, (float) toDegrees, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        rotate.setDuration(durationMillis);
        rotate.setFillEnabled(true);
        rotate.setFillAfter(true);
        dialer.startAnimation(rotate);
    }

    /**
     * With every class off, the loop is skipped and an empty password is shown and sent for
     * estimation. A disabled letter case is folded into the enabled one: with only lower case and
     * digits on, 52 of the 62 accepted draws are letters.
     */
    public void GeneratePassword(int iLength) {
        int N = alphabet.length();
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(iLength);
        if (upperValid || lowerValid || numberValid || SymbolValid) {
            // Rejected characters do not count towards the length
            int i = 0;
            while (i < iLength) {
                // A fresh SecureRandom is created on each call, and nextInt(N) picks an index from
                // 0 to 69.
                Character value = alphabet.charAt(rnd.nextInt(N));
                if (Character.isLetter(value)) {
                    if (Character.isUpperCase(value)) {
                        if (upperValid) {
                            sb.append(value);
                        } else if (lowerValid) {
                            sb.append(Character.toLowerCase(value));
                        } else {
                            continue;
                        }
                    } else if (Character.isLowerCase(value)) {
                        if (lowerValid) {
                            sb.append(value);
                        } else if (upperValid) {
                            sb.append(Character.toUpperCase(value));
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                } else if (Character.isDigit(value)) {
                    if (!numberValid) {
                        continue;
                    } else {
                        sb.append(value);
                    }
                } else {
                    if (!SymbolValid) {
                        continue;
                    } else {
                        sb.append(value);
                    }
                }
                i++;
            }
        }
        // The password is shown before the asynchronous crack-time request, so txtCrackTime shows
        // the previous estimate until the callback arrives.
        txtPassword.setText(sb.toString());
        GetPassTrackTime(sb.toString());
    }

    private void GetPassTrackTime(String password) {
        // The password goes inside a single-quoted JavaScript literal. The alphabet has no quote
        // or backslash, so the literal stays whole.
        final String loadUrl = "javascript: myFunction('" + password + "')";
        strCrackTime = null;
        if (webviewPassStrength != null) {
            webviewPassStrength.loadUrl(loadUrl);

        }
    }

    /**
     * Builds a 1x1 WebView that is not shown, with JavaScript on and an "Android" bridge object,
     * then loads the bundled password.html page. Link loads are sent back into the same view.
     */
    private void SetUserNameWebView() {
        webviewPassStrength = new WebView(this);
        ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(1,
                1);
        webviewPassStrength.setLayoutParams(params1);
        webviewPassStrength.setVisibility(View.GONE);
        llMainPassGen.addView(webviewPassStrength);
        WebSettings settings = webviewPassStrength.getSettings();
        settings.setJavaScriptEnabled(true);
        webviewPassStrength.addJavascriptInterface(
                new IJavascriptHandlerUserName(), "Android");

        webviewPassStrength.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {

            }
        });
        webviewPassStrength.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                return super.onConsoleMessage(cmsg);
            }
        });
        webviewPassStrength.loadUrl("file:///android_asset/password.html");
    }

    /**
     * The WebView calls androidCall off the UI thread, so the label is set through runOnUiThread.
     */
    final class IJavascriptHandlerUserName {

        @JavascriptInterface
        public void androidCall(final String result) {

            // Expects comma-separated fields and keeps the second: "a,b" gives "b". A result with
            // no comma throws ArrayIndexOutOfBoundsException, and text after a second comma is
            // dropped.
            String[] data = result.split(",");
            final String crackTime = data[1];
            strCrackTime = crackTime;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtCrackTime.setText(getResources().getString(R.string.approx_time_to_crack) + ": " + crackTime);
                }
            });
        }
    }
}
