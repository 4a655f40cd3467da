/*
 * Edits the note for a site: text in the "note" extra is prefilled, and save returns the edited
 * text as the "Note" extra with RESULT_OK before finishing. The input key is lowercase and the
 * result key capitalized, so callers must read "Note".
 */
package com.log.me.once.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.log.me.once.R;

public class AddNoteForSite extends FanBaseActivity2 {

	private EditText etNote;
	private ImageView imgBack;
	private TextView tvSave;
	private String strNote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initBasecontrols(R.layout.add_note_for_site,R.layout.fan);
		initControls();
	}

	private void initControls() {
		etNote = (EditText) findViewById(R.id.et_note_for_site);
		tvSave = (TextView) findViewById(R.id.tvSave);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		
		// This activity listens for clicks on both controls; onClick also passes every click on to
		// the base class.
		tvSave.setOnClickListener(this);
		imgBack.setOnClickListener(this);
		
		if(getIntent().hasExtra("note")) {
			strNote = getIntent().getStringExtra("note");
			etNote.setText(strNote);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			onBackPressed();
			break;
		case R.id.tvSave:
			Intent i = new Intent();
			i.putExtra("Note", etNote.getText().toString());
			setResult(RESULT_OK,i);
			finish();
			break;

		default:
			break;
		}
		super.onClick(v);
	}

	@Override
	public void onBackPressed() {
		// Back returns the current text only when a note was passed in; otherwise it finishes with
		// no result, so a new note is kept only through save.
		if (strNote != null) {
			Intent i = new Intent();
			i.putExtra("Note", etNote.getText().toString());
			setResult(RESULT_OK, i);
		}
		finish();
	}
}
