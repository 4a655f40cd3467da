/*
 * Plays a sequence of full-screen alert entries built from a "triggers" JSON extra. Each entry has
 * an optional view name, an optional audio URL and a list of effect names. displayView picks a
 * layout by view name, then playMusic streams the audio at maximum volume and starts the listed
 * effects: shake, vibrate, morse-style fading and camera-torch blinking. A 20-second timer
 * advances to the next entry through the shared count field. After the last entry the Ignore
 * button is enabled, and that is the only way out because back is swallowed. The flash thread,
 * onPause and onStop share the camera through two synchronized methods.
 */
package log.me.once.activities;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.danikula.videocache.HttpProxyCacheServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import log.me.once.R;
import log.me.once.helpers.GlobalApplication;

import models.Audio;
import models.Trigger;

import org.json.JSONArray;
import org.json.JSONException;

public class PasswordShockActivity extends AppCompatActivity {
    MediaPlayer mp;
    Button btnIgnore;
    FrameLayout flContent;
    ArrayList<Trigger> triggerList;
    CountDownTimer timer;
    /**
     * Written by the blink thread and the UI thread; volatile lets each see the other's latest
     * value.
     */
    private volatile boolean isFlashOn;
    private Camera camera;
    /**
     * Index of the next entry to show; playMusic or displayView's no-audio branch increments it
     * before the timer fires.
     */
    int count=0;
    LinearLayout lvMain;
    String name,url;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_shock);
        flContent=(FrameLayout)findViewById(R.id.flContent);
        btnIgnore=(Button)findViewById(R.id.btnIgnore);
        lvMain=(LinearLayout) findViewById(R.id.lvMain);
        // Stays disabled until every entry has played.
        btnIgnore.setEnabled(false);

        btnIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnOffFlash();
                finish();
            }
        });
        // Only onFinish matters: it fires once, 20000 ms after start(), and the 1000 ms ticks are
        // ignored.
        timer = new CountDownTimer(20000, 1000) {

            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                // Releases the finished entry's player before the next one creates its own.
                if(mp!=null)mp.release();

                // count already points past the entry just shown. With three entries, count
                // reaches 3 after the third plays, and this branch then enables the button.
                if(count<triggerList.size()) {
                    displayView(count);
                }else{
                    btnIgnore.setEnabled(true);
                }

            }
        };

        Bundle bundle = getIntent().getExtras();
        // Without this extra, triggerList stays null, nothing plays and the button never becomes
        // enabled.
        if (bundle != null && bundle.getString("triggers")!=null) {

            try {
                // Created before parsing, so a JSONException partway through keeps the entries
                // parsed so far. A missing "trigger" array throws and ends parsing at that entry.
                triggerList = new ArrayList<>();
                JSONArray array = new JSONArray(bundle.getString("triggers"));
                for (int i = 0; i < array.length(); i++) {
                    models.View view = new models.View();
                    if(array.getJSONObject(i).has("view")){
                        view.setName(array.getJSONObject(i).getJSONObject("view").getString("name"));
                        view.setUrl(array.getJSONObject(i).getJSONObject("view").getString("url"));
                   }
                    Audio audio = new Audio();
                    if(array.getJSONObject(i).has("audio")) {
                        audio.setName(array.getJSONObject(i).getJSONObject("audio").getString("name"));
                        audio.setUrl(array.getJSONObject(i).getJSONObject("audio").getString("url"));
                    }
                    Trigger trigger=new Trigger();
                    trigger.setView(view);
                    trigger.setAudio(audio);
                    ArrayList<String> triggers=new ArrayList<>();
                    JSONArray triggerArray=array.getJSONObject(i).getJSONArray("trigger");
                    for(int j=0;j<triggerArray.length();j++){
                        triggers.add(triggerArray.getString(j));
                    }
                    trigger.setTrigger(triggers);
                    triggerList.add(trigger);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // Shows the first entry even if parsing stopped early.
            displayView(count);
        }
    }

    /**
     * Left empty so back does nothing while alerts run.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * The count parameter hides the field; the increments below use this.count.
     */
    public void   displayView(int count){
        flContent.setVisibility(View.VISIBLE);
        if(count<triggerList.size()) {

            Trigger trigger = triggerList.get(count);

            // String.valueOf turns a null name into "null", which matches no case. Such an entry
            // keeps whatever layout is already in flContent but still plays its audio.
            switch(String.valueOf(trigger.getView().getName()).toLowerCase()){
                case "login-issues":
                    View login_issue= getLayoutInflater().inflate(R.layout.login_issue, flContent, false);
                    flContent.removeAllViews();
                    flContent.addView(login_issue);
                    break;
                case "warning":
                    View warning= getLayoutInflater().inflate(R.layout.warning, flContent, false);
                    flContent.removeAllViews();
                    flContent.addView(warning);
                    break;
                case "stop":
                    View stop= getLayoutInflater().inflate(R.layout.stop, flContent, false);
                    flContent.removeAllViews();
                    flContent.addView(stop);
                    break;
                case "shake":
                    View shake= getLayoutInflater().inflate(R.layout.shake, flContent, false);
                    flContent.removeAllViews();
                    flContent.addView(shake);
                    break;
                case "loud":
                    View loud= getLayoutInflater().inflate(R.layout.loud, flContent, false);
                    flContent.removeAllViews();
                    flContent.addView(loud);
                    break;
                case "vibrate":
                    View vibrate= getLayoutInflater().inflate(R.layout.vibrate, flContent, false);
                    flContent.removeAllViews();
                    flContent.addView(vibrate);
                    break;
                case "morse":
                    View morse= getLayoutInflater().inflate(R.layout.morse, flContent, false);
                    flContent.removeAllViews();
                    flContent.addView(morse);
                    break;
                case "flash":
                    View flash= getLayoutInflater().inflate(R.layout.flash, flContent, false);
                    flContent.removeAllViews();
                    flContent.addView(flash);
                    break;
                case "blocked":
                    View blocked= getLayoutInflater().inflate(R.layout.block, flContent, false);
                    flContent.removeAllViews();
                    flContent.addView(blocked);
                    break;
                default:
                    break;
            }

            // Entries without an audio URL still wait the full 20 seconds before the next one.
            if(trigger.getAudio()!=null && trigger.getAudio().getUrl()!=null) {
               HttpProxyCacheServer proxy;
               // Takes the text after the last '/', so ".../sounds/alarm.mp3" gives "alarm.mp3".
               String fileName=trigger.getAudio().getUrl().substring(trigger.getAudio().getUrl().lastIndexOf("/")+1,trigger.getAudio().getUrl().length());
                // Play from the local cache when available, otherwise stream through the caching proxy
                File file=new File(getApplicationContext().getExternalCacheDir()+"/video-cache",fileName);
                if(file.exists()) {
                    playMusic(20000, file.getPath(), trigger.getTrigger());
                } else {
                    proxy = GlobalApplication.getProxy(getApplicationContext());
                    String url = trigger.getAudio().getUrl();
                    String proxyUrl = proxy.getProxyUrl(url);
                    playMusic(20000, proxyUrl, trigger.getTrigger());
                }
            }else{
                this.count++;
                this.timer.start();
            }
        } else {
            btnIgnore.setEnabled(true);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Increments count first, so the timer advances even when setDataSource fails and only the
     * catch block starts it.
     */
    public void playMusic(final long duration, final String url, final List<String> trigger) {
        this.count++;
        mp = new MediaPlayer();
        try {
            mp.setDataSource(url);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // Flag 0 raises STREAM_MUSIC to its maximum without showing the volume UI.
                am.setStreamVolume(AudioManager.STREAM_MUSIC,
                        am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            }

            mp.prepareAsync();
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                        // Playback and the 20-second timer start only once preparation finishes,
                        // so slow loading delays the whole entry.
                        mp.start();
                        timer.start();
                            if (trigger.contains("shake")) {
                                // Keyframes move the layout 10 px right and left within 100 ms.
                                // duration/100 gives 200 repeats, about 20 seconds.
                                ObjectAnimator rotate = ObjectAnimator.ofFloat(lvMain, "translationX", 0, 10, 0, -10, 0);
                                rotate.setRepeatMode(ObjectAnimator.REVERSE);
                                rotate.setRepeatCount((int) (duration / 100));
                                rotate.setDuration(100);
                                rotate.start();
                            }
                            if (trigger.contains("vibrate")) {
                                Vibrator v = (Vibrator) PasswordShockActivity.this.getSystemService(VIBRATOR_SERVICE);
                                // Vibrates for 20000 ms, matching the timer.
                                if (v != null)
                                    v.vibrate(20000);
                            }
                            if (trigger.contains("morse")) {
                                // Fades lvMain in and out for about the same 20 seconds.
                                morseCodeScreen(lvMain, 20000);
                            }
                            if (trigger.contains("flash")) {
                                // 40 toggles 500 ms apart last 20 seconds; starting from off, an
                                // even number of toggles leaves the torch off.
                                blink(500, 20);
                            }

                }
            });

        } catch (IOException e) {
            e.printStackTrace();
            timer.start();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The flash and player are released whenever the screen loses focus; onStop repeats the
        // same steps.
        turnOffFlash();
        if(mp!=null)
            mp.release();
    }

    @Override
    protected void onStop() {
        super.onStop();
        turnOffFlash();
        if(mp!=null)
            mp.release();
    }

    @Override
    protected void onDestroy() {
        // Cancelled before super so onFinish cannot call displayView on a destroyed activity.
        timer.cancel();
        super.onDestroy();
    }
    /**
     * Static, so it can animate any view. The alpha goes from 0 to 1 over 100 ms and reverses
     * duration/100 times.
     */
    public static void morseCodeScreen(View v, long duration) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(100);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount((int) (duration / 100));
        v.startAnimation(anim);
    }

    private void blink(final int speed, final int rep) {
        // Runs on its own thread so sleep does not block the UI. Each toggle goes through a
        // synchronized method, so it cannot interleave with turnOffFlash from onPause.
        Thread t = new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < (rep * 2); i++) {

                        if (isFlashOn) {
                            turnOffFlash();
                        } else {
                            turnOnFlash();
                        }
                        sleep(speed);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
        t.start();
    }

    private synchronized void turnOnFlash() {
        if (!isFlashOn) {

                // Torch mode is set on the parameters and takes effect once the preview starts.
                camera = Camera.open();
                Camera.Parameters p = camera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(p);
                camera.startPreview();
                isFlashOn = true;
        }
    }

    private synchronized void turnOffFlash() {
        if (isFlashOn) {

                Camera.Parameters p = camera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(p);
                camera.stopPreview();
                // The camera is released and cleared on every turn-off, so the next turnOnFlash
                // opens it again.
                camera.release();
                camera = null;
                isFlashOn = false;
        }
    }
}
