package com.log.me.once.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One password-shock trigger: the screen to show, its sound and the effects to run with it
 * (flash, morse, shake, vibrate, ...).
 */
public class Trigger {

    View view;
    Audio audio;
    List<String> trigger;

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public List<String> getTrigger() {
        return trigger;
    }

    public void setTrigger(ArrayList<String> trigger) {
        this.trigger = trigger;
    }
}
