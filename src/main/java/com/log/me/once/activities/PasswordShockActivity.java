/*
 * Plays a sequence of alarm "triggers" passed in as a JSON string in the "triggers" extra, each
 * for about 20 seconds. onCreate parses the extra into triggerList and calls displayView, which
 * shows a layout chosen by the view name and plays the trigger's audio. When the audio is
 * prepared, the 20-second timer starts along with any shake, vibrate, morse or flash effects; when
 * the timer finishes, the next trigger is shown. count is shared by displayView, playMusic, the
 * timer and the pause/resume methods. The ignore button is enabled only after the last trigger
 * ends, and it turns the flash off and closes the screen.
 */
package com.log.me.once.activities;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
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

import androidx.appcompat.app.AppCompatActivity;

import com.log.me.once.R;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.models.Audio;
import com.log.me.once.models.Trigger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PasswordShockActivity extends AppCompatActivity {

    FrameLayout flContent;
    Button btnIgnore;
    LinearLayout lvMain;
    CountDownTimer timer;
    MediaPlayer mp;
    ArrayList<Trigger> triggerList;
    /**
     * Index of the next trigger to show. It is advanced as soon as a trigger starts, so while one
     * runs it points one past it.
     */
    int count = 0;
    String url, name;
    /**
     * volatile because the blink thread reads it outside the synchronized flash methods; camera is
     * non-null only while this is true.
     */
    private volatile boolean isFlashOn;
    private Camera camera;
    /**
     * Set in onPause when a sequence was cut short; onResume uses it to replay the interrupted
     * trigger.
     */
    private boolean resumeTrigger;
    private Thread blinker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_shock);

        flContent = findViewById(R.id.flContent);
        btnIgnore = findViewById(R.id.btnIgnore);
        lvMain = findViewById(R.id.lvMain);
        // Disabled until every trigger has run, so the screen cannot be dismissed in the middle of
        // the sequence.
        btnIgnore.setEnabled(false);
        btnIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                turnOffFlash();
                finish();
            }
        });


        // Each trigger lasts 20 s, 20 * 1000 ms. The ticks do nothing, and onFinish either shows
        // the next trigger or ends the sequence.
        timer = new CountDownTimer(1000 * 20, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {


                if (mp != null) {

                    // The player of the finished trigger is released before the next one creates
                    // its own.
                    mp.release();

                }


                if (count < triggerList.size()) {
                    displayView(count);
                } else {
                    // Reached when count equals the list size, meaning all triggers have run.
                    btnIgnore.setEnabled(true);
                }


            }

        };


        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getString("triggers") != null) {

                try {
                    triggerList = new ArrayList<>();
                    JSONArray triggers = new JSONArray(bundle.getString("triggers"));
                    for (int i = 0; i < triggers.length(); i++) {
                        com.log.me.once.models.View view = new com.log.me.once.models.View();
                        // "view" and "audio" are optional. When either is missing, the empty model
                        // object is kept with its setters not called.
                        if (triggers.getJSONObject(i).has("view")) {
                            view.setName(triggers.getJSONObject(i).getJSONObject("view").getString("name"));
                            view.setUrl(triggers.getJSONObject(i).getJSONObject("view").getString("url"));
                        }
                        Audio audio = new Audio();
                        if (triggers.getJSONObject(i).has("audio")) {
                            audio.setName(triggers.getJSONObject(i).getJSONObject("audio").getString("name"));
                            audio.setUrl(triggers.getJSONObject(i).getJSONObject("audio").getString("url"));
                        }

                        Trigger trigger = new Trigger();
                        trigger.setView(view);
                        trigger.setAudio(audio);

                        ArrayList<String> triggersArray = new ArrayList<>();
                        // "trigger" is required. A JSONException here stops parsing, and
                        // triggerList keeps the entries added before it.
                        JSONArray jsonArray = triggers.getJSONObject(i).getJSONArray("trigger");
                        for (int j = 0; j < jsonArray.length(); j++)
                            triggersArray.add(jsonArray.getString(j));
                        trigger.setTrigger(triggersArray);
                        triggerList.add(trigger);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Starts at index 0. With an empty list, displayView does nothing, the timer never
                // starts, and the ignore button stays disabled.
                displayView(count);
                return;
            }
        }

    }

    public void displayView(int counter) {

        flContent.setVisibility(View.VISIBLE);

        if (counter < triggerList.size()) {
            Trigger trigger = triggerList.get(counter);
            View view;
            // The name is lower-cased, so "Flash" and "FLASH" both pick the flash layout. A name
            // with no matching case leaves the current content in place.
            String currantTrigger = trigger.getView().getName().toLowerCase();
            switch (currantTrigger) {
                case "login-issues":
                    view = getLayoutInflater().inflate(R.layout.login_issue, flContent, false);
                    flContent.removeAllViews();
                    flContent.addView(view);
                    break;
                case "blocked":
                    view = getLayoutInflater().inflate(R.layout.block, flContent, false);
                    flContent.removeAllViews();
                    flContent.addView(view);
                    break;
                case "loud":
                    view = getLayoutInflater().inflate(R.layout.loud, flContent, false);
                    flContent.removeAllViews();
                    flContent.addView(view);
                    break;

                case "stop":
                    view = getLayoutInflater().inflate(R.layout.stop, flContent, false);
                    flContent.removeAllViews();
                    flContent.addView(view);
                    break;
                case "flash":
                    view = getLayoutInflater().inflate(R.layout.flash, flContent, false);
                    flContent.removeAllViews();
                    flContent.addView(view);
                    break;
                case "morse":
                    view = getLayoutInflater().inflate(R.layout.morse, flContent, false);
                    flContent.removeAllViews();
                    flContent.addView(view);
                    break;
                case "shake":
                    view = getLayoutInflater().inflate(R.layout.shake, flContent, false);
                    flContent.removeAllViews();
                    flContent.addView(view);
                    break;
                case "vibrate":
                    view = getLayoutInflater().inflate(R.layout.vibrate, flContent, false);
                    flContent.removeAllViews();
                    flContent.addView(view);
                    break;
                case "warning":
                    view = getLayoutInflater().inflate(R.layout.warning, flContent, false);
                    flContent.removeAllViews();
                    flContent.addView(view);
                    break;
                default:
                    break;
            }

            // audio is always set in onCreate, so in practice only its URL decides between playing
            // sound and just waiting.
            if (trigger.getAudio() != null && trigger.getAudio().getUrl() != null) {
                String audioUrl = trigger.getAudio().getUrl();
                // The file name is the part after the last "/". For example, a URL ending in
                // /sounds/alarm.mp3 gives alarm.mp3, which is looked up in the cache's video-cache
                // folder.
                String fileName = audioUrl.substring(audioUrl.lastIndexOf("/") + 1, audioUrl.length());
                File localFile = new File(this.getApplicationContext().getCacheDir() + "/video-cache", fileName);

                // A cached copy is played from disk. Otherwise the URL is passed through the app's
                // proxy from GlobalApplication.getProxy.
                if (localFile.exists())
                    playMusic(20000, localFile.getPath(), trigger.getTrigger());
                else
                    playMusic(20000, GlobalApplication.getProxy(this.getApplicationContext()).getProxyUrl(trigger.getAudio().getUrl()), trigger.getTrigger());
            } else {
                // With no audio, the view stays on screen for the 20 s timer, and then the timer's
                // onFinish shows the next trigger.
                count++;
                timer.start();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumeTrigger) {
            resumeTrigger = false;
            // count was advanced when the interrupted trigger began, so the pre-decrement points
            // back to it. For example, pausing during trigger 1 leaves count at 2, and resuming
            // shows trigger 1 again.
            displayView(--count);
        }
    }

    public void playMusic(final long duration, final String url, final List<String> trigger) {

        // count is advanced before preparing, so onFinish and onPause already see this trigger as
        // begun.
        count++;
        mp = new MediaPlayer();
        try {
            mp.setDataSource(url);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (amanager != null)
                amanager.setStreamVolume(AudioManager.STREAM_MUSIC, amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

            // prepareAsync returns at once. The timer and effects start only in onPrepared, so the
            // 20 s run is measured from when the audio is ready.
            mp.prepareAsync();
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    mp.start();
                    timer.start();
                    if (trigger.contains("shake")) {
                        ObjectAnimator animation = ObjectAnimator.ofFloat(lvMain, "translationX", 0, 10, 0, -10, 0);
                        animation.setRepeatMode(ValueAnimator.REVERSE);
                        // For 20000 ms, this gives 200 repeats of a 100 ms sway, about the length
                        // of the trigger.
                        animation.setRepeatCount((int) (duration / 100));
                        animation.setDuration(100);
                        animation.start();
                    }
                    if (trigger.contains("vibrate")) {

                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        if (v != null)
                            v.vibrate(20000);
                    }
                    if (trigger.contains("morse")) {
                        morseCodeScreen(lvMain, 20000);
                    }
                    if (trigger.contains("flash")) {

                        // 20 cycles give 40 toggles 500 ms apart, about 20 s.
                        blink(500, 20);
                    }

                }


            });

        } catch (IOException e) {
            e.printStackTrace();
            // If setDataSource fails, the timer still starts, so the sequence moves on after 20 s
            // without sound.
            timer.start();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Interrupting the blinker ends its sleep with an exception, which stops the loop.
        // turnOnFlash also checks the interrupt flag.
        if (blinker != null)
            blinker.interrupt();
        turnOffFlash();
        if (mp != null)
            mp.release();
        timer.cancel();
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null)
            v.cancel();
        // A replay is set up only if triggers were parsed, at least one has begun, and the
        // sequence has not finished.
        if (triggerList != null && count > 0 && !btnIgnore.isEnabled())
            resumeTrigger = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        turnOffFlash();
        if (mp != null)
            mp.release();
    }

    public static void morseCodeScreen(final View view, long duration) {

        final AlphaAnimation alpha;

        // Fades the view from transparent to opaque over 100 ms and back again. duration / 100
        // repeats, 200 for 20000 ms, keep it pulsing for the trigger's length.
        alpha = new AlphaAnimation(0.0F, 1.0F);
        alpha.setDuration(100);
        alpha.setRepeatMode(Animation.REVERSE);
        alpha.setRepeatCount((int) (duration / 100));

        view.startAnimation(alpha);

    }

    /**
     * The light toggles cycles * 2 times, with a pause of pauseMillis between toggles.
     */
    private void blink(final int pauseMillis, final int cycles) {

        // The blinking runs on its own thread because Thread.sleep would block the UI thread. It
        // is stored in blinker so onPause can interrupt it.
        final Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    for (int j = 0; j < (cycles * 2); j++) {
                        // Each pass flips the light according to isFlashOn, so the toggles
                        // alternate on and off starting from the current state.
                        if (isFlashOn) {
                            turnOffFlash();
                        } else {
                            turnOnFlash();
                        }

                        Thread.sleep(pauseMillis);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        blinker = t;
        t.start();
    }

    private synchronized void turnOnFlash() {
        // isFlashOn makes repeated calls do nothing until the flash is turned off; a blink thread
        // stopped in onPause turns it on no more.
        if (!isFlashOn && !Thread.currentThread().isInterrupted()) {
            camera = Camera.open();
            Camera.Parameters p = camera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(p);
            camera.startPreview();
            isFlashOn = true;
        }
    }

    private synchronized void turnOffFlash() {
        // Does nothing when the flash is already off, so onPause, onStop, the ignore button and
        // the blink thread can all call it. Releasing the camera lets turnOnFlash open it again.
        if (isFlashOn) {
            Camera.Parameters p = camera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
            camera.stopPreview();
            camera.release();
            camera = null;
            isFlashOn = false;
        }
    }
}
