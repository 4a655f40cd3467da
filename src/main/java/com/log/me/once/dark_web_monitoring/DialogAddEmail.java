package com.log.me.once.dark_web_monitoring;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.log.me.once.R;

/**
 * Asks for an address to monitor on the dark web. A valid address goes to the listener, which
 * posts it (DarkWebMonitoringActivity), and the dialog closes; an empty or malformed one is
 * flagged on the field and the dialog stays open.
 */
public class DialogAddEmail extends DialogFragment {
    DialogListenerAddEmail listener;
    EditText edtEmail;
    Button btnAdd, btnCancel;

    public interface DialogListenerAddEmail {
        void addEmail(String inputEmail);
    }

    public DialogAddEmail() {
    }

    public DialogAddEmail(DialogListenerAddEmail listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_add_email, container, false);

        edtEmail = view.findViewById(R.id.edt_add_email);
        btnAdd = view.findViewById(R.id.btn_add_email);
        btnCancel = view.findViewById(R.id.btn_cancel_add_email);

        btnAdd.setOnClickListener(v -> {
            String email = edtEmail.getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                edtEmail.setError(getString(R.string.plz_enter_email));
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                edtEmail.setError(getString(R.string.your_email_not_correct));
            } else {
                // A dialog restored without its listener can only close.
                if (listener != null) {
                    listener.addEmail(email);
                }
                dismiss();
            }
        });
        btnCancel.setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
