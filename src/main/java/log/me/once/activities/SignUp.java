/*
 * Collects a new user's name, email, security question and a repeated answer, validates them, and
 * sends the user to Change_Passcode to set a PIN before any server call is made. When the activity
 * resumes and a PIN is registered for the entered email, signUpProcess authenticates the app on a
 * worker thread. It then derives keyHash_param from AES_KEY on the UI thread and starts
 * AsyncTaskSignUp, which posts the registration. AES_KEY is static and shared with the QR path:
 * processScanResult replaces it with the key carried in a scanned code before Change_Passcode is
 * opened for account recovery. On success, results are written through Storage into the shared
 * preferences and the activity finishes.
 */
package log.me.once.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import log.me.once.R;
import log.me.once.extension.Tools;
import log.me.once.helpers.GlobalApplication;
import log.me.once.helpers.RequestManager;
import log.me.once.helpers.TopExceptionHandler;
import log.me.once.utils.ApplicationUtils;
import log.me.once.utils.FirebaseEvents;
import log.me.once.utils.PBKDF2Key;
import log.me.once.utils.Storage;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUp extends Activity implements OnClickListener
{
	private EditText			eMailEditText, RepeatAns;
	/**
	 * Base64 text of 32 key bytes: random bytes made in onCreate, or the bytes taken from a
	 * scanned code. It is stored under "aes_key", passed to Change_Passcode, and used as input for
	 * keyHash_param and forgotKey_param.
	 */
	public static String			AES_KEY;
	/**
	 * Spinner position of the chosen question, set in onCreate and updated by the selection
	 * listener.
	 */
	public int idQuestionNewcomer;
	String						eMailNewcomer, firstNameNewcomer;
	/**
	 * resultOfRegistration holds the raw server reply from AsyncTaskSignUp; repeatAnswer is the
	 * trimmed second copy of the answer.
	 */
	public String				resultOfRegistration,repeatAnswer;
	/**
	 * Trimmed answer text; it is lowercased again before being passed to Tools.encrypt.
	 */
	public String				answerNewcomer;
	/**
	 * Spinner text of the chosen question, replaced by the typed question in signUpProcess when
	 * the custom-question field is visible.
	 */
	public String questionNewcomer;
	public static boolean		adminLogin		= false;
	/**
	 * Static so that the static processScanResult can assign it from the activity it is given.
	 */
	static SharedPreferences	deviceSharedPreferences;
	/**
	 * Set to true after a completed registration or a successful scan.
	 */
	static boolean				makeUserLogin	= false;
	/**
	 * The 32 raw key bytes copied out of a scanned version-1 code.
	 */
	static byte[]				key;
	Spinner						questionsEdit;
	/**
	 * captchBitMap is non-null only after the server demanded a captcha; while non-null, the typed
	 * captcha is added to the authenticate request.
	 */
	private Bitmap		photo, captchBitMap;
	private String		selfieImgPath	= "";
	private final static String	TAG				= "SignUp";
	private EditText			firstNameEditText, et_captcha, answerEditText, QuestionEditText;
	private TextView			nextButton, txtQuestion,  tvPrivacyLink, tvLicenseLink;
	private ImageView			iv_captcha,imgBack;
	private LinearLayout		contentSignUp,ll_captcha;
	private Button				createAccountButton;
	/**
	 * Request code used to launch the scanner and matched in onActivityResult.
	 */
	static int				ZBAR_SCANNER_REQUEST	= 777;
	SharedPreferences			pref;
	private ProgressDialog		progressDialog;
	ArrayAdapter<CharSequence>	adapter;
	private View				viewTransparent;
	/**
	 * Decimal text of the user id read from a scanned code; stays "" until a version-1 code is
	 * processed.
	 */
	static String				strUserId				= "";
	private String				PREF_USERNAME			= "username";
	/**
	 * Request code for the camera permission, matched in onRequestPermissionsResult.
	 */
	private int					CAMERA_REQUEST			= 100;
	/**
	 * PBKDF2 output sent as keyHash; AsyncTaskSignUp polls until it is non-empty.
	 */
	private String keyHash_param;


	// Scanned payload (38 bytes): 2-byte version, 4-byte user id, 32-byte AES key
	static void processScanResult(String scanResult, Activity activity)
	{
		try
		{
			deviceSharedPreferences = activity.getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
			// Any decoded length other than 38 bytes is ignored, which leaves AES_KEY and
			// strUserId as they were.
			byte[] byteArrayScannedUrl = Base64.decode(scanResult.getBytes(), Base64.DEFAULT);
			if (byteArrayScannedUrl.length == 38)
			{
				int position = 0;
				byte[] arrayVesrion = new byte[2];
				for (int i = 0; i < arrayVesrion.length; i++)
				{
					arrayVesrion[i] = byteArrayScannedUrl[position++];
				}
				ByteBuffer bufferVersion = ByteBuffer.wrap(arrayVesrion);
				// ByteBuffer reads big-endian by default, so the bytes 00 01 give version 1.
				int version = bufferVersion.getShort();
				// Other versions are skipped, so only version 1 overwrites the stored key.
				if (version == 1)
				{
					Log.e("scanned for", "registration");
					byte[] arrayUserId = new byte[4];
					for (int i = 0; i < arrayUserId.length; i++)
					{
						arrayUserId[i] = byteArrayScannedUrl[position++];
					}
					ByteBuffer bufferUserId = ByteBuffer.wrap(arrayUserId);
					// Big-endian read: the bytes 00 00 01 2C give user id 300.
					int userId = bufferUserId.getInt();
					strUserId = String.valueOf(userId);
					key = new byte[32];
					for (int i = 0; i < key.length; i++)
					{
						key[i] = byteArrayScannedUrl[position++];
					}
					// With Base64.DEFAULT the encoded text ends in a line break; the same flag is
					// used wherever this value is decoded.
					AES_KEY = Base64.encodeToString(key, Base64.DEFAULT);

					Storage.putString("aes_key", AES_KEY, deviceSharedPreferences, deviceSharedPreferences);

				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Installed first, so that failures in the rest of setup reach TopExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		GlobalApplication.setLocale(this);
		// setStatusBarColor exists only from API 21.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
		}
		setContentView(R.layout.sign_up_first_screen);
		deviceSharedPreferences = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
		pref = getSharedPreferences(GlobalApplication.PREFS_NAME, 0);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(this);
		RepeatAns = (EditText) findViewById(R.id.repeat_ans);
		try
        {
            viewTransparent.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Allows only letters and spaces
		InputFilter txtFilter = new InputFilter()
		{
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				try
				{
					// Editable input is changed in place. The loop runs backwards so that each
					// delete does not shift the indices still to be checked; for "ab1c", index 2
					// is removed and "abc" is returned.
					if (source instanceof SpannableStringBuilder)
					{
						SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
						for (int i = end - 1; i >= start; i--)
						{
							char currentChar = source.charAt(i);
							if (!Character.isLetter(currentChar) && !Character.isSpaceChar(currentChar))
							{
								sourceAsSpannableBuilder.delete(i, i + 1);
							}
						}
						return source;
					}
					else
					{
						// Other sources are rebuilt from index 0 up to end, keeping only letters
						// and space characters; returning a new string replaces the inserted text.
						StringBuilder filteredStringBuilder = new StringBuilder();
						for (int i = 0; i < end; i++)
						{
							char currentChar = source.charAt(i);
							if (Character.isLetter(currentChar) || Character.isSpaceChar(currentChar))
							{
								filteredStringBuilder.append(currentChar);
							}
						}
						return filteredStringBuilder.toString();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// On an error the empty result rejects the whole insertion.
					StringBuilder filteredStringBuilder = new StringBuilder();
					return filteredStringBuilder.toString();
				}
			}
		};

		firstNameEditText = (EditText) findViewById(R.id.first_name_newcomer);
		firstNameEditText.setFilters(new InputFilter[] { txtFilter });
		eMailEditText = (EditText) findViewById(R.id.e_mail_newcomer);
		// An email passed in as the "email" extra is prefilled, and because it is then non-empty
		// the field is locked.
		if (getIntent() != null && getIntent().hasExtra("email"))
		{
			eMailEditText.setText(getIntent().getStringExtra("email"));
		}
		if (!TextUtils.isEmpty(eMailEditText.getText().toString()))
		{
			eMailEditText.setEnabled(false);
		}
		nextButton = (TextView) findViewById(R.id.next_button_newcomer);
		nextButton.setClickable(true);
		// The next button and the create-account button both run the same validation in setUpPIN.
		nextButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setUpPIN();
			}
		});
		// A fresh 32-byte random key is made on every onCreate and stored under "aes_key",
		// replacing any earlier value.
		byte[] r = new byte[32];
		SecureRandom random = new SecureRandom();
		random.nextBytes(r);
		AES_KEY = Base64.encodeToString(r, Base64.DEFAULT);
		Storage.putString("aes_key", AES_KEY, deviceSharedPreferences, deviceSharedPreferences);
		// On a fresh start captchBitMap is null, so the captcha row starts hidden.
		setCapthaLayout();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		tvLicenseLink = (TextView) findViewById(R.id.tvLicenseLink);
		tvPrivacyLink = (TextView) findViewById(R.id.tvPrivacyLink);
		tvLicenseLink.setOnClickListener(this);
		tvPrivacyLink.setOnClickListener(this);
		answerEditText = (EditText) findViewById(R.id.answer_newcomer);
		QuestionEditText = (EditText) findViewById(R.id.question_newcomer);
		txtQuestion = (TextView) findViewById(R.id.txtQuestion);
		questionsEdit = (Spinner) findViewById(R.id.questions_edit);
		adapter = ArrayAdapter.createFromResource(this, R.array.questions_array, R.layout.spinner_textview);
		adapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
		questionsEdit.setAdapter(adapter);
		questionsEdit.setSelection(0);
		// The question fields are filled here because the listener has not fired yet.
		idQuestionNewcomer = questionsEdit.getSelectedItemPosition();
		questionNewcomer = (String) questionsEdit.getSelectedItem().toString();
		questionsEdit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				questionNewcomer = (String) parent.getItemAtPosition(pos).toString();
				idQuestionNewcomer = (int) parent.getSelectedItemPosition();
				// Only the custom-question entry shows the field where the user types a question.
				if (questionNewcomer.equals(getResources().getString(R.string.type_ur_own_qn)))
				{
					QuestionEditText.setVisibility(View.VISIBLE);
					txtQuestion.setVisibility(View.VISIBLE);
				}
				else
				{
					QuestionEditText.setVisibility(View.GONE);
					txtQuestion.setVisibility(View.GONE);
				}

                // Picking an entry other than position 0 moves the focus to the answer field.
                if (pos != 0)
                {
                    answerEditText.requestFocus();
                }
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		createAccountButton = (Button) findViewById(R.id.create_account_newcomer);
		createAccountButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				setUpPIN();
			}
		});
	}

	private void setUpPIN()
	{
		eMailNewcomer = eMailEditText.getText().toString().toLowerCase().trim();
		firstNameNewcomer = firstNameEditText.getText().toString();
		Pattern p = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
		Matcher m = p.matcher(eMailNewcomer);
		boolean isEmail = m.matches();
		
		answerNewcomer = answerEditText.getText().toString().trim();
		repeatAnswer = RepeatAns.getText().toString().trim();
		
		// The checks run in this order, and only the first one that fails shows a message.
		if (firstNameEditText.getText().toString().equals(""))
		{
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_enter_first_name), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else if (eMailNewcomer.equals(""))
		{
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_enter_email), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else if (!isEmail)
		{
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.your_email_not_correct), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else if (questionsEdit.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.select_ur_security_qn)))
		{
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_select_security_qn), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else if (QuestionEditText.getVisibility() == View.VISIBLE && QuestionEditText.getText().toString().trim().equals(""))
		{
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_enter_question), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else if (answerNewcomer.equals(""))
		{
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_enter_ans_to_qn), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else if (repeatAnswer.equals("")) {
			Toast toast = Toast.makeText(getApplicationContext(),"Please enter your security answer again", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else if (answerNewcomer.length() < 8)
		{
			Toast.makeText(this, getResources().getString(R.string.security_ans_characters_length), Toast.LENGTH_LONG).show();
		}
		else if (repeatAnswer.length() < 8)
		{
			Toast.makeText(this, getResources().getString(R.string.security_ans_characters_length), Toast.LENGTH_LONG).show();
		}
		else if ((answerNewcomer.compareTo(repeatAnswer))!=0)
		{
			Toast.makeText(this, "Your security answer doesn't match", Toast.LENGTH_LONG).show();
		}
		else
		{
			eMailNewcomer = eMailEditText.getText().toString().toLowerCase().trim();
			if (eMailNewcomer.equals(""))
			{
				Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_enter_email), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			else
			{
				// MODE is a static field read by Change_Passcode, so it is set before the activity
				// starts. No server call happens here; registration continues from onResume once a
				// PIN exists for this email.
				Change_Passcode.MODE = "set";
				Intent intent_ChangePin = new Intent(SignUp.this, Change_Passcode.class);
				intent_ChangePin.putExtra("setLoginPin", true);
				intent_ChangePin.putExtra("email", eMailNewcomer);
				intent_ChangePin.putExtra("key", AES_KEY);
				startActivity(intent_ChangePin);
			}

		}

	}

	private void signUpProcess()
	{
		// Registration needs a PIN already registered for eMailNewcomer; without one it shows a
		// message and stops.
		if (!LogMeOnceActivity.isPinRegistered(pref, deviceSharedPreferences, eMailNewcomer))
		{
			Toast.makeText(SignUp.this, R.string.please_set_pin, Toast.LENGTH_LONG).show();

		}
		else
		{
			if (QuestionEditText.getVisibility() == View.VISIBLE)
			{
				questionNewcomer = QuestionEditText.getText().toString().trim();
			}
			// With no network connection nothing happens and no message is shown.
			if (GlobalApplication.checkNetworkConnection(this))
			{
				Log.e(TAG, "onClick: success");
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("Signing Up...");
				progressDialog.setCancelable(false);
				try
				{
					progressDialog.show();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// The device detail string is read on the UI thread and captured by the worker
				// thread.
				String usr_agnt = GlobalApplication.getAndroidDetail(getApplicationContext());
				Thread makeLoginConnection = new Thread()
				{
					public void run()
					{
						try
						{
							String urlTosend = GlobalApplication.SERVER_URL + "/rest/authenticate";
							// The request sends the app-level hash values from GlobalApplication,
							// not the user's own data.
							String urlParameters = "username=" + GlobalApplication.app_hash1 + "&password=" + GlobalApplication.app_hash2;

							// The captcha text is added only after an earlier reply supplied a
							// captcha image.
							if (captchBitMap != null)
							{
								urlParameters = urlParameters + "&captcha=" + URLEncoder.encode(et_captcha.getText().toString(), "UTF-8");
							}
							String resultOfAuthenticatingXml = RequestManager.excuteRequest(urlTosend, usr_agnt, urlParameters, "application/json", "POST", GlobalApplication.deviceHeader);
							final JSONObject jsonObject = new JSONObject(resultOfAuthenticatingXml);
							if (jsonObject.has("exception"))
							{
								// The captcha image is fetched here on the worker thread, because
								// getImage is a RequestManager call made before switching to the
								// UI thread.
								final Bitmap captchaImage = jsonObject.getJSONObject("exception").has("captcha") ? RequestManager.getImage(jsonObject.getJSONObject("exception").getString("captcha")) : null;
								SignUp.this.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											Toast toast = Toast.makeText(getApplicationContext(), jsonObject.getJSONObject("exception").getString("message"), Toast.LENGTH_LONG);
											toast.setGravity(Gravity.CENTER, 0, 0);
											toast.show();
											progressDialog.dismiss();
											if (jsonObject.getJSONObject("exception").has("captcha"))
											{
												captchBitMap = captchaImage;
												// This code already runs on the UI thread, and
												// runOnUiThread then runs the action at once, so the
												// captcha row is shown and cleared right away.
												SignUp.this.runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														iv_captcha.setImageBitmap(captchBitMap);
														ll_captcha.setVisibility(View.VISIBLE);
														et_captcha.setText("");

													}
												});

											}

										}
										catch (JSONException e)
										{
											e.printStackTrace();
										}

									}
								});

							}
							else
							{
								// The session and token are kept in GlobalApplication statics for
								// later requests.
								GlobalApplication.resultOfAuthenticating = jsonObject.getString("session");
								GlobalApplication.AUTHTOKEN = jsonObject.getString("token");
								SignUp.this.runOnUiThread(new Runnable()
								{

									@Override
									public void run()
									{
										try
										{
											if (eMailNewcomer != null && !eMailNewcomer.isEmpty())
											{
												// PBKDF2Key is built from the email bytes and the
												// values 10000, 256 and "HmacSHA1", and deriveKey is
												// applied to the decoded AES key. This ties keyHash
												// to both the email and the key.
												PBKDF2Key hash = new PBKDF2Key(eMailNewcomer.getBytes("UTF-8"), 10000, 256, "HmacSHA1");
												byte[] decryptkey = Base64.decode(AES_KEY, Base64.DEFAULT);
												keyHash_param = hash.deriveKey(decryptkey);
												// The task starts only after keyHash_param has been
												// assigned, so its wait loop normally ends on the
												// first check.
												new AsyncTaskSignUp().execute();
											}
										}
										catch (InvalidKeySpecException | UnsupportedEncodingException e1)
										{
											e1.printStackTrace();
										}
									}
								});
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
							// Any failure in the request or the JSON parsing shows a generic
							// message and closes the activity.
							SignUp.this.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Toast toast = Toast.makeText(getApplicationContext(), "Unexpected error.", Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
									finish();
								}
							});
						}
					}
				};
				makeLoginConnection.start();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, including the return from Change_Passcode. If a PIN now exists for
		// the typed email, the icon changes and registration starts at once.
		if (!(eMailEditText.getText().toString()).equals("")
				&& LogMeOnceActivity.isPinRegistered(pref, deviceSharedPreferences, eMailEditText.getText().toString().toLowerCase().trim()))
		{
			nextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.setup_pin_hover, 0);
			signUpProcess();
		}
		else
		{
			nextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.setup_pin, 0);
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.imgBack:
			super.onBackPressed();
			break;
		case R.id.tvLicenseLink:
			// Both link taps hand a fixed web address to whatever app handles ACTION_VIEW.
			Intent intent =new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.signon.example/legal/"));
			startActivity(intent);
			break;
		case R.id.tvPrivacyLink:
			Intent i =new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.signon.example/privacy/"));
			startActivity(i);
			break;

		}
	}

	protected void setFingerPrint()
	{
		Log.e("set", "fingerprint");
		try
		{
			JSONObject jsonFingerPrintForLoginArray;
			// Stored entries form one JSON object keyed by lowercased email; it starts empty if
			// the key is missing.
			if (pref.contains("fingerPrintForLoginArray"))
			{
				jsonFingerPrintForLoginArray = new JSONObject(Storage.getString("fingerPrintForLoginArray", pref, deviceSharedPreferences));
			}
			else
			{
				jsonFingerPrintForLoginArray = new JSONObject();
			}
			JSONObject jsonLoginPin = new JSONObject();
			try
			{
				jsonLoginPin.put("fingerprint", AES_KEY);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Putting the same email again replaces that email's earlier {"fingerprint": AES_KEY}
			// entry.
			jsonFingerPrintForLoginArray.put(eMailEditText.getText().toString().toLowerCase().trim(), jsonLoginPin);
			Storage.putString("fingerPrintForLoginArray", jsonFingerPrintForLoginArray.toString(), pref, deviceSharedPreferences);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.e("requestCode", "" + requestCode);
		if (requestCode == CAMERA_REQUEST)
		{
			// The scanner opens only when the first result is for CAMERA and was granted; an empty
			// result counts as a denial.
			if (permissions.length > 0 && grantResults.length > 0
					&& permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == getPackageManager().PERMISSION_GRANTED)
			{
				Intent intent = new Intent(SignUp.this, ZBarScannerActivity.class);
				startActivityForResult(intent, ZBAR_SCANNER_REQUEST);
			}
			else
			{
				Toast.makeText(SignUp.this, R.string.camera_permission, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ZBAR_SCANNER_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String QR_Result = data.getStringExtra("SCAN_RESULT");
				// processScanResult overwrites AES_KEY only for a valid version-1 code, but the
				// recovery flow below starts in every case with the current AES_KEY.
				processScanResult(QR_Result, SignUp.this);
				adminLogin = true;
				// WelcomeScreenActivity is started first, so it sits below Change_Passcode in the
				// back stack.
				if (getIntent().hasExtra("openLoginPage"))
				{
					Intent intentWelcome = new Intent(SignUp.this, WelcomeScreenActivity.class);
					startActivity(intentWelcome);
				}
				Change_Passcode.MODE = "set";
				Intent intent_ChangePin = new Intent(SignUp.this, Change_Passcode.class);
				intent_ChangePin.putExtra("setLoginPin", true);
				intent_ChangePin.putExtra("key", AES_KEY);
				intent_ChangePin.putExtra("account_recovery", true);
				startActivity(intent_ChangePin);
				makeUserLogin = true;
				// Finishing removes this sign-up screen, so leaving the PIN screen does not return
				// here.
				finish();
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				Toast.makeText(SignUp.this, R.string.camera_unavailable, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class AsyncTaskSignUp extends AsyncTask<Void, Void, String>
	{
		/**
		 * forgotKey_param is filled in onPreExecute on the UI thread before doInBackground reads
		 * it; if Tools.encrypt throws, it stays null.
		 */
		private MultipartEntityBuilder	multipartEntity;
		private String  forgotKey_param;

		protected void onPreExecute()
		{
			super.onPreExecute();

			try
			{
			// The raw key bytes and the lowercased, trimmed answer are passed to Tools.encrypt.
			forgotKey_param=Tools.encrypt(Base64.decode(AES_KEY, Base64.DEFAULT),answerNewcomer.toLowerCase().trim());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		protected String doInBackground(Void... params)
		{
			Log.e("", "sign up clicked");
			// Wait until the key hash has been derived
			while (keyHash_param == null || keyHash_param.equals(""))
			{
				try
				{
					Log.e("waiting", "keyHash_param");
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			// With no format specifiers, String.format returns the joined text unchanged.
			String URL = (String.format(GlobalApplication.SERVER_URL + "/rest/user"));

			String urlParameters = null;
			try
			{
				// URLEncoder turns the single-space lastName into "+". If encoding throws,
				// urlParameters stays null and is still passed to excuteRequest.
				urlParameters = "username=" + URLEncoder.encode(eMailNewcomer, "UTF-8") + "&firstName=" + URLEncoder.encode(firstNameNewcomer, "UTF-8") + "&lastName=" + URLEncoder.encode(" ", "UTF-8") + "&forgotQuestion=" + URLEncoder.encode(questionNewcomer, "UTF-8") + "&forgotKey=" + URLEncoder.encode(forgotKey_param, "UTF-8") + "&keyHash="
						+ URLEncoder.encode(keyHash_param, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			resultOfRegistration = RequestManager.excuteRequest(URL, GlobalApplication.getAndroidDetail(SignUp.this), urlParameters, "application/json", "POST", GlobalApplication.deviceHeader);
			return resultOfRegistration;
		}

		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// A reply that arrives after the activity is finishing or destroyed is dropped, so no
			// dialog is shown on a dead window; isDestroyed needs API 17.
			if (SignUp.this.isFinishing())
			{
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && SignUp.this.isDestroyed())
			{
				return;
			}
			// This is a substring test on the raw reply, so any reply containing the word
			// "exception" takes the error path.
			if (result.contains("exception"))
			{
				String ex;
				try
				{
					ex = new JSONObject(result).getJSONObject("exception").getString("message");
					ApplicationUtils.showDialog(SignUp.this, getResources().getString(R.string.error), ex);
					progressDialog.dismiss();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					ApplicationUtils.showDialog(SignUp.this, getResources().getString(R.string.error), "Unexpected error.");
					progressDialog.dismiss();
				}
			}
			else
			{
				// The username is written both directly to the preferences and through Storage.
				getSharedPreferences(GlobalApplication.PREFS_NAME, 0).edit().putString(PREF_USERNAME, eMailNewcomer).commit();
				Storage.putString(PREF_USERNAME, eMailNewcomer, pref, deviceSharedPreferences);
				Storage.putString("isItOldAccount", "true", pref, deviceSharedPreferences);
				progressDialog.dismiss();
				try
				{

					JSONObject jsonObject = new JSONObject(result);
					FirebaseEvents.addFirebaseEvent(SignUp.this, "SING_UP", new Bundle());
					// The user id is stored only when the reply carries an "id" field.
					if (jsonObject.has("id"))
					{
						Storage.putString("userId", String.valueOf(jsonObject.getInt("id")), pref, deviceSharedPreferences);
					}
					makeUserLogin = true;

					// If a LogMeOnceActivity login field exists, it is filled in; otherwise a
					// WelcomeScreenActivity is opened.
					if (LogMeOnceActivity.loginName != null)
					{
						LogMeOnceActivity.loginName.setText(eMailNewcomer);
					}
					else
					{
						Intent intentWelcome = new Intent(SignUp.this, WelcomeScreenActivity.class);
						startActivity(intentWelcome);
					}
					finish();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// If the reply cannot be parsed as JSON, the same navigation runs, but the
					// logged event is "EDIT_PROFILE" instead of "SING_UP".
					FirebaseEvents.addFirebaseEvent(SignUp.this, "EDIT_PROFILE", new Bundle());
					makeUserLogin = true;
					if (LogMeOnceActivity.loginName != null)
					{
						LogMeOnceActivity.loginName.setText(eMailNewcomer);
					}
					else
					{
						Intent intentWelcome = new Intent(SignUp.this, WelcomeScreenActivity.class);
						startActivity(intentWelcome);
					}
					finish();
				}
			}
		}
	}

	private void setCapthaLayout()
	{
		et_captcha = (EditText) findViewById(R.id.et_captcha);
		ll_captcha = (LinearLayout) findViewById(R.id.ll_captcha);
		iv_captcha = (ImageView) findViewById(R.id.iv_captcha);
		// The captcha row is shown only while a captcha image is held.
		if (captchBitMap == null)
		{
			ll_captcha.setVisibility(View.GONE);			
		}
		else
		{
			ll_captcha.setVisibility(View.VISIBLE);
			iv_captcha.setImageBitmap(captchBitMap);				
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

}
