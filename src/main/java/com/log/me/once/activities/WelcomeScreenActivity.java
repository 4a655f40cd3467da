/*
 * Runs a startup splash that ends by opening LogMeOnceActivity. onCreate stores a device header in
 * GlobalApplication, wires the personal/business radio pair and hides the main layout, then chains
 * two animations on startup_circle. A bouncing slide drops the circle from half the screen height.
 * The slide's end listener pins the circle and starts the start_up animation, and that animation's
 * end schedules the hand-off 3.5 s later. Just before the hand-off it sets GlobalApplication's
 * isFirstTime and isFirstTimeHeader flags, then calls finish() so this screen is removed.
 */
package com.log.me.once.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.models.Branding;
import com.squareup.picasso.Picasso;

public class WelcomeScreenActivity extends Activity implements View.OnClickListener {

    ImageView imgLogo,imgSelfie;
    TextView txtHello ,txtScanQR;
    Button btnAlreadyHaveAcct;
    View startup_circle;
    private View viewTransparent;
    RadioButton radioPersonal,radioBusiness;
    String username;
    EditText editEmail, editDomain;
    LinearLayout llMain,llLoginDomain;
    RelativeLayout llStartUpCircle;

    private final int CAMERA_PERMISSION = 11;
    private final int LOCATION_PERMISSION = 22;

    ProgressDialog progressDialog;
    public static int statusCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recomputed each time this screen is created and kept on GlobalApplication, where code
        // outside this activity can read it.
        GlobalApplication.deviceHeader=GlobalApplication.getDeviceHeader(WelcomeScreenActivity.this);
        setContentView(R.layout.welcome_screen);
        hideKeyboard(WelcomeScreenActivity.this);

        editEmail = findViewById(R.id.editEmail);
        editDomain = findViewById(R.id.editDomain);
        llLoginDomain = findViewById(R.id.llLoginDomain);
        btnAlreadyHaveAcct = findViewById(R.id.btnAlreadyHaveAcct);
        btnAlreadyHaveAcct.setOnClickListener(this);

        radioPersonal = findViewById(R.id.radioPersonal);
        // Only the checked=true event acts here, so the unchecking of the other button does
        // nothing. Choosing personal hides the domain row and moves focus to the email field.
        radioPersonal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    llLoginDomain.setVisibility(View.GONE);
                    editEmail.requestFocus();
                }
            }
        });

        radioBusiness = findViewById(R.id.radioBusiness);
        radioBusiness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    llLoginDomain.setVisibility(View.VISIBLE);
                    editDomain.requestFocus();
                }
            }
        });

        // Set after both listeners are attached. If the layout did not already check this button,
        // the listener above fires and the domain row starts hidden.
        radioPersonal.setChecked(true);

        progressDialog=new ProgressDialog(WelcomeScreenActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.plz_wait));
        progressDialog.setCancelable(true);

        llMain = findViewById(R.id.llMain);
        // The form block is hidden while the splash runs.
        llMain.setVisibility(View.GONE);

        txtHello = findViewById(R.id.txtHello);
        llStartUpCircle = findViewById(R.id.llStartUpCircle);
        startup_circle = findViewById(R.id.startup_circle);
        imgLogo = findViewById(R.id.imgLogo);
        imgSelfie = findViewById(R.id.img_selfie);
        viewTransparent = findViewById(R.id.view_transparant);


        imgSelfie.setVisibility(View.GONE);
        viewTransparent.setVisibility(View.GONE);

        Branding branding=Branding.getInstance();
        // A logo is loaded only when branding gives a non-empty URL; otherwise imgLogo keeps
        // whatever the layout set.
        if (branding!=null && branding.getLogo()!=null && !branding.getLogo().isEmpty())
            Picasso.get().load(branding.getLogo()).into(imgLogo);

        // Second stage of the splash. Its start re-shows the text and logo that the first stage
        // hid, and its end schedules the move to the next screen.
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.start_up);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                txtHello.setVisibility(View.VISIBLE);
                imgLogo.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The last frame holds for 3.5 s before the next screen opens, while the UI thread
                // goes on.
                startup_circle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GlobalApplication.isFirstTime = true;
                        GlobalApplication.isFirstTimeHeader = true;
                        Intent i = new Intent(WelcomeScreenActivity.this, LogMeOnceActivity.class);
                        // If LogMeOnceActivity is already in the task, the activities above it are
                        // cleared instead of a second copy being stacked.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }
                }, 3500);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // Worked example: on a 1920 px tall display the circle starts 960 px above its laid-out
        // position and falls back to zero offset. With the 500 ms offset and 3000 ms duration, it
        // lands about 3.5 s after start.
        TranslateAnimation mSlide = new TranslateAnimation(0,0,-getDisplayHeight()/2,0);
        mSlide.setStartOffset(500);
        mSlide.setDuration(3000);
        // Keeps the final transform after the slide ends, so the circle does not flash back before
        // the end listener runs.
        mSlide.setFillAfter(true);
        mSlide.setInterpolator(new BounceInterpolator());
        mSlide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The greeting and logo stay hidden while the circle falls.
                txtHello.setVisibility(View.GONE);
                imgLogo.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A TranslateAnimation moves only the drawing, not the view's bounds. Clearing it
                // and laying out again with the same bounds pins the circle where the layout puts
                // it. Because the slide ended at zero offset, there is no visible jump before the
                // second animation starts.
                startup_circle.clearAnimation();
                int cirLeft = startup_circle.getLeft();
                int cirTop = startup_circle.getTop();
                int cirRight = startup_circle.getRight();
                int cirBottom = startup_circle.getBottom();

                startup_circle.layout(cirLeft,cirTop,cirRight,cirBottom);
                startup_circle.startAnimation(anim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        startup_circle.startAnimation(mSlide);
    }

    @Override
    public void onClick(View view) {

        }

    /**
     * Returns the current display height in pixels, as used for the slide's start offset.
     */
    private int getDisplayHeight(){
        DisplayMetrics mDisplayMetrics = this.getResources().getDisplayMetrics();
        return mDisplayMetrics.heightPixels;
    }

    /**
     * Uses the focused view's window token. When nothing has focus, a new View made on the
     * activity is used, so the call never works on a null view.
     */
    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
