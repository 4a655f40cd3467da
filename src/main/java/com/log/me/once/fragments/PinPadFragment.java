/*
 * Six-digit PIN keypad. Each digit TextView appends its own text to the pin string, the delete
 * image removes the last character, and six indicator images mirror the current length. When the
 * pin holds six characters, the callback's onPin receives it; the optional fingerprint image calls
 * onFingerprint instead. The host sets the callback and the fingerprint flag, and can read or
 * clear the pin through getPin and resetPin.
 */
package com.log.me.once.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.log.me.once.R;

public class PinPadFragment extends Fragment implements View.OnClickListener {

    /**
     * The six digit images are position indicators that show how many characters have been
     * entered, not which ones.
     */
    ImageView imgFirstDigit, imgSecondDigit, imgThirdDigit, imgFourthDigit, imgFifthDigit, imgSixthDigit, imgFingerprint, imgDelete;

    TextView txtOne, txtTwo, txtThree, txtFour, txtFive, txtSix, txtSeven, txtEight, txtNine, txtZero;

    /**
     * Holds 0 to 6 characters; only digit clicks lengthen it.
     */
    String pin = "";

    PinPadCallback callback;

    /**
     * Kept so that a flag set before onCreateView can be applied when the view is built.
     */
    boolean fingerprint = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin_pad, container, false);
        imgFirstDigit = view.findViewById(R.id.imgFirstDigit);
        imgSecondDigit = view.findViewById(R.id.imgSecondDigit);
        imgThirdDigit = view.findViewById(R.id.imgThirdDigit);
        imgFourthDigit = view.findViewById(R.id.imgFourthDigit);
        imgFifthDigit = view.findViewById(R.id.imgFifthDigit);
        imgSixthDigit = view.findViewById(R.id.imgSixthDigit);
        imgFingerprint = view.findViewById(R.id.imgFingerprint);
        // Applies a flag that setFingerprint may have stored before the view existed.
        imgFingerprint.setVisibility(fingerprint ? View.VISIBLE : View.GONE);
        imgFingerprint.setOnClickListener(this);

        imgDelete = view.findViewById(R.id.imgDelete);
        imgDelete.setOnClickListener(this);

        txtOne = view.findViewById(R.id.txtOne);
        txtOne.setOnClickListener(this);

        txtTwo = view.findViewById(R.id.txtTwo);
        txtTwo.setOnClickListener(this);

        txtThree = view.findViewById(R.id.txtThree);
        txtThree.setOnClickListener(this);

        txtFour = view.findViewById(R.id.txtFour);
        txtFour.setOnClickListener(this);

        txtFive = view.findViewById(R.id.txtFive);
        txtFive.setOnClickListener(this);

        txtSix = view.findViewById(R.id.txtSix);
        txtSix.setOnClickListener(this);

        txtSeven = view.findViewById(R.id.txtSeven);
        txtSeven.setOnClickListener(this);

        txtEight = view.findViewById(R.id.txtEight);
        txtEight.setOnClickListener(this);

        txtNine = view.findViewById(R.id.txtNine);
        txtNine.setOnClickListener(this);

        txtZero = view.findViewById(R.id.txtZero);
        txtZero.setOnClickListener(this);

        return view;
    }


    @Override
    public void onClick(View v) {
        // A fingerprint tap leaves the pin and the indicators unchanged.
        if (v == imgFingerprint) {
            if (callback != null) {
                callback.onFingerprint();
            }
            return;
        }

        if (v == imgDelete) {
            if (pin.length() > 0) {
                pin = pin.substring(0, pin.length() - 1);
            }
        } else {
            // Digits beyond the sixth are ignored. Any clicked view that is neither fingerprint
            // nor delete is treated as a digit TextView.
            if (pin.length() < 6) {
                TextView text = (TextView) v;
                pin += text.getText().toString();
            }
        }

        // onPin fires on every click while six characters are held. A seventh digit is ignored but
        // resends the same pin. Delete drops the length to 5, so onPin is not called.
        if (pin.length() == 6) {
            if (callback != null) {
                callback.onPin(pin);
            }
        }

        // The length is read after the callback, so a resetPin made inside onPin leaves all
        // indicators plain.
        setButton(pin.length());
    }

    /**
     * Marks the first `length` indicators as selected and the rest as plain. For example, 3
     * selects the first three. Values outside 0 to 6 change nothing.
     */
    private void setButton(int length) {
        if (length == 0) {
            imgFirstDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgSecondDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgThirdDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgFourthDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgFifthDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgSixthDigit.setImageResource(R.drawable.pin_small_digit_bg);
        } else if (length == 1) {
            imgFirstDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgSecondDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgThirdDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgFourthDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgFifthDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgSixthDigit.setImageResource(R.drawable.pin_small_digit_bg);
        } else if (length == 2) {
            imgFirstDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgSecondDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgThirdDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgFourthDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgFifthDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgSixthDigit.setImageResource(R.drawable.pin_small_digit_bg);
        } else if (length == 3) {
            imgFirstDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgSecondDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgThirdDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgFourthDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgFifthDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgSixthDigit.setImageResource(R.drawable.pin_small_digit_bg);
        } else if (length == 4) {
            imgFirstDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgSecondDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgThirdDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgFourthDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgFifthDigit.setImageResource(R.drawable.pin_small_digit_bg);
            imgSixthDigit.setImageResource(R.drawable.pin_small_digit_bg);
        } else if (length == 5) {
            imgFirstDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgSecondDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgThirdDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgFourthDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgFifthDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgSixthDigit.setImageResource(R.drawable.pin_small_digit_bg);
        } else if (length == 6) {
            imgFirstDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgSecondDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgThirdDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgFourthDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgFifthDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
            imgSixthDigit.setImageResource(R.drawable.pin_small_digit_bg_selected);
        }
    }

    public String getPin() {
        return pin;
    }

    /**
     * Clears the pin and the indicators without calling the callback.
     */
    public void resetPin() {
        pin = "";
        setButton(0);
    }

    /**
     * Before onCreateView the flag is only stored; afterwards the button's visibility is updated
     * at once.
     */
    public void setFingerprint(boolean fingerprint) {
        this.fingerprint = fingerprint;
        if (imgFingerprint != null) {
            imgFingerprint.setVisibility(fingerprint ? View.VISIBLE : View.GONE);
        }
    }

    public void setPinPadCallback(PinPadCallback call){
        this.callback = call;
    }

    /**
     * Both methods are no-ops by default, so a host overrides only the events it handles.
     */
    public abstract static class PinPadCallback {
        public void onPin(String pin) {
        }

        public void onFingerprint() {
        }
    }

}
