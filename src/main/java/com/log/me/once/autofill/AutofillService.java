/*
 * Runs an Android autofill service that matches stored sites against the app or browser page
 * asking for autofill, offers each site's decrypted username and password as a dataset, and turns
 * the values the user submits into a new or updated site. onFillRequest parses the latest screen
 * with StructureParser, picks sites through Utils.matchPasswords, and builds one dataset per site
 * with usable credentials plus a SaveInfo. It can hold the reply for up to 500 ms while Picasso
 * loads the site icons. When LockoutHandler has a lock setting on, datasets need authentication,
 * and onFillVerified reads the extras placed on that lock intent to build the single chosen
 * dataset. onSaveRequest reads the same user state (Config.user, LockoutHandler,
 * GlobalApplication.AUTHTOKEN) and either opens an activity or updates the site directly.
 */
package com.log.me.once.autofill;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.app.assist.AssistStructure.ViewNode;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.service.autofill.CharSequenceTransformation;
import android.service.autofill.CustomDescription;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.RegexValidator;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.service.autofill.Validator;
import android.service.autofill.Validators;
import android.service.autofill.VisibilitySetterAction;
import android.util.Log;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import com.log.me.once.R;
import com.log.me.once.activities.AddApplication2;
import com.log.me.once.activities.LogMeOnceActivity;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Input;
import com.log.me.once.extension.InputList;
import com.log.me.once.extension.Site;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.LockoutHandler;
import com.log.me.once.http.tasks.SiteLogin;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class AutofillService extends android.service.autofill.AutofillService {
	private static final String TAG = AutofillService.class.getSimpleName();
	/**
	 * Upper limit for the whole fill request, measured from startTime. The latch wait at the end
	 * gets only the part of this limit that is left.
	 */
	private static final int MaxRequestMiliseconds = 500;

	public static final String EXTRA_SITE_ID = "com.log.me.once.autofill.extra.SITE_ID";
	public static final String EXTRA_PACKAGE_NAME = "com.log.me.once.autofill.extra.PACKAGE_NAME";

	/**
	 * Builds the dataset for one site once the lock screen has been passed. It parses the assist
	 * structure that the framework attaches under EXTRA_ASSIST_STRUCTURE and finds the site by the
	 * EXTRA_SITE_ID put on the lock intent in onFillRequest. It returns null, so nothing is
	 * filled, when the user isn't loaded, parsing fails, no username or password field is found,
	 * or both decrypted values are empty.
	 */
	public static Dataset onFillVerified(Context context, Intent intent) {
		// The framework adds this extra when it fires an authentication intent. That is why
		// onFillRequest creates the PendingIntent with FLAG_MUTABLE.
		AssistStructure structure = intent.getParcelableExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE);
		int siteId = intent.getIntExtra(AutofillService.EXTRA_SITE_ID, 0);
	
		if (Config.user == null || Config.user.sites == null) {
			Log.e(TAG, "onFillVerified - user not loaded");
			return null;
		}

		Site selectedSite = Config.user.sites.getById(siteId);

		StructureParser.Result parseResult;
		try {
			StructureParser structureParser = new StructureParser(structure);
			parseResult = structureParser.parse();
		} catch (Exception e) {
			Log.e(TAG, "onFillVerified - parsing failed", e);
			return null;
		}
		if (parseResult.username.isEmpty() && parseResult.password.isEmpty()) {
			Log.e(TAG, "onFillVerified - parsing empty results");
			return null;
		}

		String username = selectedSite.decrypt(selectedSite.login.inputs.getUsername(), "");
		String password = selectedSite.decrypt(selectedSite.login.inputs.getPassword(), "");
		if (username.isEmpty() && password.isEmpty()) {
			return null;
		}

		String packageName = intent.getStringExtra(AutofillService.EXTRA_PACKAGE_NAME);
		// The package name comes from the intent, where onFillRequest stored this app's own
		// package, so the layout resolves against this app's resources.
		RemoteViews presentation = new RemoteViews(packageName, R.layout.autofill_main);
		presentation.setTextViewText(R.id.name, selectedSite.getName());
		presentation.setTextViewText(R.id.username, username);
		if (!selectedSite.getImage().isEmpty()) {
			Picasso.get().load(selectedSite.getImage())
					.into(presentation, R.id.image, new int[0]);
		}

		Dataset.Builder dataset = new Dataset.Builder();
		for (ViewNode node : parseResult.username) {
			AutofillId autofillId = node.getAutofillId();
			dataset.setValue(autofillId, AutofillValue.forText(username), presentation);
		}
		for (ViewNode node : parseResult.password) {
			AutofillId autofillId = node.getAutofillId();
			dataset.setValue(autofillId, AutofillValue.forText(password), presentation);
		}

		// Starts the site login task in addition to returning the dataset, so choosing an entry
		// also runs the app's own login handling for that site.
		SiteLogin siteLogin = new SiteLogin(selectedSite, context);
		siteLogin.execute();

		return dataset.build();
	}

	@Override
	public void onFillRequest(FillRequest request, CancellationSignal cancellationSignal, FillCallback callback) {
		cancellationSignal.setOnCancelListener(() -> {
			Log.d(TAG, "onFillRequest canceled.");
		});
		List<FillContext> fillContexts = request.getFillContexts();
		// The last fill context is the screen being filled now. Earlier contexts belong to
		// previous screens of a multi-step login.
		AssistStructure structure = fillContexts.get(fillContexts.size() - 1).getStructure();
		String packageName = structure.getActivityComponent().getPackageName();
		long startTime = System.currentTimeMillis();
		Log.i(TAG, "onFillRequest for " + packageName + " with " + fillContexts.size() + " fill context");

		// Requests coming from this app's own package (or any package whose name contains this
		// text) get an empty reply, so the service never fills its own screens.
		if (packageName != null && packageName.contains("log.me.once")) {
			callback.onSuccess(null);
			return;
		}

		StructureParser.Result finalParseResult;
		try {
			StructureParser structureParser = new StructureParser(structure);
			finalParseResult = structureParser.parse();
		} catch (Exception e) {
			Log.e(TAG, "onFillRequest - parsing failed", e);
			callback.onSuccess(null);
			return;
		}
		if (finalParseResult.username.isEmpty() && finalParseResult.password.isEmpty()) {
			Log.e(TAG, "onFillRequest - parsing empty results");
			callback.onSuccess(null);
			return;
		}

		String pkgUrl = "android-app://" + packageName;
		final boolean isBrowser = packageName != null && getbrowsersnodes().containsKey(packageName);

		// A site matches when its pattern is found in the app URL, or, for a browser, in any of
		// the URLs found on the screen.
		List<Site> matchingSites = Utils.matchPasswords(getApplicationContext(), new Predicate<Pattern>() {
			@Override
			public boolean test(Pattern pattern) {
				if (pattern.matcher(pkgUrl).find()) {
					return true;
				}

				if (!isBrowser) {
					return false;
				}

				for (String url : finalParseResult.url) {
					if (pattern.matcher(url).find()) {
						return true;
					}
				}

				return false;
			}
		});

		// The list is sorted before it is mapped, so index i of matchingSites and of
		// sitesCredentials always refers to the same site in the loops below.
		Collections.sort(matchingSites);

		List<SiteCredentials> sitesCredentials = matchingSites.stream().map(new Function<Site, SiteCredentials>() {
			@Override
			public SiteCredentials apply(Site site) {
				SiteCredentials siteCredentials = new SiteCredentials();
				Input username = site.login.inputs.getUsername();
				Input password = site.login.inputs.getPassword();
				try {
					byte []key = Tools.key(site);
					// A value is decrypted only when it is present and not empty. If decryption
					// throws, the empty catch leaves the "" defaults, and the fill loop later
					// skips that site.
					siteCredentials.username = (username != null && username.getValue() != null && username.getValue().length() > 0) ? Tools.decrypt(username.getValue(), key) : "";
					siteCredentials.password = (password != null && password.getValue() != null && password.getValue().length() > 0) ? Tools.decrypt(password.getValue(), key) : "";
				} catch (Exception ex) {
				}

				return siteCredentials;
			}
		}).collect(Collectors.toList());

		Log.i(TAG, "onFillRequest - searching for pkgURL: " + pkgUrl);
		for(String stringUrl: finalParseResult.url) {
			Log.i(TAG, "onFillRequest - searching for URL: " + stringUrl);
		}

		Log.i(TAG, "onFillRequest - found " + matchingSites.size() + " matching sites");
		int size = matchingSites.size();
		int itemCount = 0;
		List<AutofillId> autofillIds = new ArrayList<AutofillId>();

		// The latch starts at one count per matching site. Each site counts down exactly once:
		// when it is skipped, when it has no image, or when its image load succeeds or fails. A
		// count of zero therefore means every icon has been settled.
		final CountDownLatch latch = new CountDownLatch(size);
		// Picasso holds only a weak reference to a Target, so this list keeps each one alive until
		// the response has been sent.
		final List<Target> targets = new ArrayList<Target>();
		FillResponse.Builder response = new FillResponse.Builder();
		for (int i = 0; i < size; ++i) {
			Site site = matchingSites.get(i);
			SiteCredentials siteCredentials = sitesCredentials.get(i);
			if (siteCredentials.username.isEmpty() && siteCredentials.password.isEmpty()) {
				latch.countDown();
				continue;
			}

			final RemoteViews presentation = new RemoteViews(getPackageName(), R.layout.autofill_main);
			presentation.setTextViewText(R.id.name, site.getName());
			presentation.setTextViewText(R.id.username, siteCredentials.username);
			// Every presentation except the one for index 0 hides its header section.
			if (i > 0) {
				presentation.setViewVisibility(R.id.autofill_header, View.GONE);
			}

			if (!site.getImage().isEmpty()) {
				Target target = new Target() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						// Takes the latch lock, the same lock the worker holds while building and
						// sending the response, so a late bitmap is never set while the response
						// is being built.
						synchronized (latch) {
							presentation.setImageViewBitmap(R.id.image, bitmap);
							latch.countDown();
						}
					}

					@Override
					public void onBitmapFailed(Exception e, Drawable errorDrawable) {
						latch.countDown();
					}

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) { }
				};
				targets.add(target);
				Picasso.get().load(site.getImage()).into(target);
			} else {
				latch.countDown();
			}

			Dataset.Builder dataset = new Dataset.Builder();
			// All detected username fields get the same username and all password fields the same
			// password. Every id is also collected in autofillIds.
			for (ViewNode node : finalParseResult.username) {
				autofillIds.add(node.getAutofillId());
				dataset.setValue(node.getAutofillId(), AutofillValue.forText(siteCredentials.username), presentation);
			}
			for (ViewNode node : finalParseResult.password) {
				autofillIds.add(node.getAutofillId());
				dataset.setValue(node.getAutofillId(), AutofillValue.forText(siteCredentials.password), presentation);
			}

			// When a lock setting is on, the dataset stays locked until the lock activity
			// finishes, and that activity receives the site id and this package name for
			// onFillVerified.
			if (LockoutHandler.LockOnExit || LockoutHandler.LockOnTime > 0) {
				Intent intent = LockoutHandler.getInstance().createLockIntent(this);
				intent.putExtra(AutofillService.EXTRA_SITE_ID, site.getId());
				intent.putExtra(AutofillService.EXTRA_PACKAGE_NAME, getPackageName());

				// A PendingIntent matches an earlier one without regard to extras. The request
				// code 1000 + i keeps each site's intent separate, so FLAG_CANCEL_CURRENT doesn't
				// cancel the intent of another dataset.
				PendingIntent pendingIntent = PendingIntent.getActivity(this,
					1000 + i, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
				dataset.setAuthentication(pendingIntent.getIntentSender());
			}

			response.addDataset(dataset.build());
			++itemCount;
		}

		// The response header is only added on P and later, and only when at least one dataset was
		// added.
		if (itemCount > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			RemoteViews header = new RemoteViews(getPackageName(), R.layout.autofill_header);
			response.setHeader(header);
		}

		ViewNode usernameNode = finalParseResult.username.size() > 0 ? finalParseResult.username.get(0) : null;
		ViewNode passwordNode = finalParseResult.password.size() > 0 ? finalParseResult.password.get(0) : null;
		// Handles a two-step login where only a password field is shown. It looks for the username
		// on the previous screen's structure, which is available because of the FLAG_DELAY_SAVE
		// set in the username-only branch below. If parsing that screen fails, usernameNode stays
		// null.
		if (usernameNode == null && passwordNode != null && fillContexts.size() > 1) {
			StructureParser.Result previousParseResult = null;
			AssistStructure previousStructure = fillContexts.get(fillContexts.size() - 2).getStructure();
			try {
				StructureParser previousStructureParser = new StructureParser(previousStructure);
				previousParseResult = previousStructureParser.parse();
			} catch (Exception ex) { }
			usernameNode = previousParseResult != null && previousParseResult.username.size() > 0 ? previousParseResult.username.get(0) : null;
		}
		if (usernameNode != null && passwordNode != null) {
			// Create the base SaveInfo
			SaveInfo.Builder saveInfoBuilder = new SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_PASSWORD,
				new AutofillId[]{ usernameNode.getAutofillId(), passwordNode.getAutofillId() });
			// With this flag, saving is triggered as soon as all tracked fields become invisible,
			// not only when the activity finishes.
			saveInfoBuilder.setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE);

			// Each stored pair with both values adds a validator that fails when the typed
			// username and password equal that pair. The validators are combined with and, so the
			// save prompt appears only when the typed pair differs from every stored pair.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				List<Validator> validators = new ArrayList<>();
				for (int i = 0; i < size; ++i) {
					SiteCredentials siteCredentials = sitesCredentials.get(i);
					if (siteCredentials.username.length() > 0 && siteCredentials.password.length() > 0) {
						// Escapes every non-word character with a backslash, so the stored value
						// is matched literally. For example "a.b" becomes the pattern ^a\.b$. The
						// username is compared without regard to case, the password with case.
						Pattern patternUsername = Pattern.compile("^" + siteCredentials.username.replaceAll("[\\W]", "\\\\$0") + "$", Pattern.CASE_INSENSITIVE);
						RegexValidator usernameValidator = new RegexValidator(usernameNode.getAutofillId(), patternUsername);
						Pattern patternPassword = Pattern.compile("^" + siteCredentials.password.replaceAll("[\\W]", "\\\\$0") + "$");
						RegexValidator passwordValidator = new RegexValidator(passwordNode.getAutofillId(), patternPassword);

						validators.add(Validators.not(Validators.and(usernameValidator, passwordValidator)));
					}
				}

				if (validators.size() == 1) {
					saveInfoBuilder.setValidator(validators.get(0));
				} else if (validators.size() > 1) {
					saveInfoBuilder.setValidator(Validators.and(validators.toArray(new Validator[0])));
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
				RemoteViews saveTemplate = new RemoteViews(getPackageName(), R.layout.autofill_save);

				CustomDescription.Builder saveDescription = new CustomDescription.Builder(saveTemplate);
				// The pattern (.*) with $1 copies the whole field text into the username and plain
				// password views of the save dialog.
				CharSequenceTransformation csUsername = new CharSequenceTransformation.Builder(usernameNode.getAutofillId(), Pattern.compile("(.*)"), "$1")
 					.build();
 			saveDescription.addChild(R.id.username, csUsername);
				CharSequenceTransformation csPassword = new CharSequenceTransformation.Builder(passwordNode.getAutofillId(), Pattern.compile("(.*)"), "$1")
					.build();
 			saveDescription.addChild(R.id.password_plain, csPassword);
				// The lazy (.)+? matches one character at a time, so each character becomes one
				// bullet: "abc" shows as three bullets.
				CharSequenceTransformation csPasswordHide = new CharSequenceTransformation.Builder(passwordNode.getAutofillId(), Pattern.compile("(.)+?"), "\u2022")
					.build();
 			saveDescription.addChild(R.id.password_masked, csPasswordHide);

				// On Q and later, the show and hide buttons switch between the plain and masked
				// password layouts, without a round trip to the service.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					saveDescription.addOnClickAction(R.id.password_show,
						new VisibilitySetterAction.Builder(R.id.password_layout_plain, View.VISIBLE)
							.setVisibility(R.id.password_layout_masked, View.GONE).build());
					saveDescription.addOnClickAction(R.id.password_hide,
						new VisibilitySetterAction.Builder(R.id.password_layout_masked, View.VISIBLE)
							.setVisibility(R.id.password_layout_plain, View.GONE).build());
				}

				saveInfoBuilder.setCustomDescription(saveDescription.build());
			}

			SaveInfo saveInfo = saveInfoBuilder.build();
			response.setSaveInfo(saveInfo);
			// The SaveInfo is counted as an item too, so a response that has only SaveInfo and no
			// dataset is still sent below.
			++itemCount;
		} else if (usernameNode != null) {
			// Create the base SaveInfo
			SaveInfo.Builder saveInfoBuilder = new SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_USERNAME,
				new AutofillId[]{ usernameNode.getAutofillId() });
			// Saving a username alone is delayed, which keeps this screen as a fill context for
			// the next screen's request. The password-only lookups in both onFillRequest and
			// onSaveRequest depend on this.
			saveInfoBuilder.setFlags(SaveInfo.FLAG_DELAY_SAVE);
			SaveInfo saveInfo = saveInfoBuilder.build();
			response.setSaveInfo(saveInfo);
			++itemCount;
		}

		final int fItemCount = itemCount;
		Log.i(TAG, "onFillRequest - ready in " + (System.currentTimeMillis() - startTime) + "ms");
		// The reply waits only when icons are still loading and time is left. Example: after 120
		// ms the worker waits at most 380 ms, then sends whatever icons have arrived. After 500 ms
		// the reply is sent at once without waiting.
		if (latch.getCount() > 0 && (System.currentTimeMillis() - startTime < MaxRequestMiliseconds)) {
			final long diff = MaxRequestMiliseconds - (System.currentTimeMillis() - startTime);

			Thread worker = new Thread(() -> {
				try {
					latch.await(diff, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					Log.i(TAG, "onFillRequest - response with " + fItemCount + " items with thread in " + (System.currentTimeMillis() - startTime) + "ms");
					// Runs under the same lock as onBitmapLoaded, so no bitmap is set while the
					// response is being built. The targets list is cleared only after the response
					// has been sent.
					synchronized (latch) {
						callback.onSuccess(response.build());
						targets.clear();
					}
				}
			});
			worker.start();
		} else if (itemCount > 0) {
			Log.i(TAG, "onFillRequest - response with " + itemCount + " items in " + (System.currentTimeMillis() - startTime) + "ms");
			callback.onSuccess(response.build());
		} else {
			Log.i(TAG, "onFillRequest - nothing to fill");
			callback.onSuccess(null);
		}
	}

	@Override
	public void onSaveRequest(SaveRequest request, SaveCallback callback) {
		List<FillContext> fillContexts = request.getFillContexts();
		AssistStructure structure = fillContexts.get(fillContexts.size() - 1).getStructure();
		String packageName = structure.getActivityComponent().getPackageName();
		String appNameHint = Utils.appNameFromPackage(getApplicationContext(), packageName);
		Log.i(TAG, "onSaveRequest for " + packageName + " with " + fillContexts.size() + " fill context");

		StructureParser structureParser = new StructureParser(structure);
		StructureParser.Result parseResult = structureParser.parse();
		String loginUrl = "android-app://" + packageName;
		String siteName = appNameHint;

		// For a known browser, the first URL found on the page replaces the app URL, and the site
		// name comes from that URL's host. If the URL can't be read, the name is left empty.
		if (getbrowsersnodes().containsKey(packageName) && parseResult.url.size() > 0) {
			loginUrl = parseResult.url.get(0);
			try {
				siteName = Site.HostToName(new URL(loginUrl));
			} catch (Exception ex) {
				siteName = "";
			}
		}

		Site site = new Site();
		site.setName(siteName);

		ViewNode usernameNode = parseResult.username.size() > 0 ? parseResult.username.get(0) : null;
		ViewNode passwordNode = parseResult.password.size() > 0 ? parseResult.password.get(0) : null;
		// This is the two-step case: the password is on this screen and the username on the
		// previous one. The site is flagged as two-step.
		if (usernameNode == null && passwordNode != null && fillContexts.size() > 1) {
			AssistStructure previousStructure = fillContexts.get(fillContexts.size() - 2).getStructure();
			StructureParser previousStructureParser = new StructureParser(previousStructure);
			StructureParser.Result previousParseResult = previousStructureParser.parse();
			usernameNode = previousParseResult.username.size() > 0 ? previousParseResult.username.get(0) : null;
			site.addFlag(Site.SSOTwoStep);
		}

		if (passwordNode == null || passwordNode.getText() == null) {
			Log.d(TAG, "onSaveRequest - no password");
			callback.onFailure("No password.");
		} else {
			String username = usernameNode != null && usernameNode.getText() != null ? usernameNode.getText().toString() : "";
			String password = passwordNode != null && passwordNode.getText() != null ? passwordNode.getText().toString() : "";
			int countHidden = 0;
			// Counts mask characters (U+2022 and U+25CF). onlyPasswordFound is true when at most
			// one character is not a mask. For example, four bullets followed by "a" gives 4 >= 4.
			// An empty password also counts as masked, because 0 >= -1.
			for (int i = 0; i < password.length(); ++i) {
				if (password.charAt(i) == 0x2022 || password.charAt(i) == 0x25CF) {
					++countHidden;
				}
			}
			boolean onlyPasswordFound = countHidden >= password.length() - 1;
			boolean userLogged = Utils.hasUser(getApplicationContext());
			boolean haveAuthToken = GlobalApplication.AUTHTOKEN != null && !GlobalApplication.AUTHTOKEN.isEmpty();

			site.login.setUrl(loginUrl);
			site.login.inputs.add(new Input(Input.Username, username));
			// A masked password is stored as null, so the dots are never saved as the password.
			site.login.inputs.add(new Input(Input.Password, onlyPasswordFound ?  null : password ));

			// On P and later, a masked password, a missing login, or a missing auth token sends
			// the save through an activity. A logged-in user with a token gets AddApplication2.
			// Otherwise LogMeOnceActivity opens in a fresh task.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (onlyPasswordFound || !userLogged || !haveAuthToken)) {
				Class<?> activityClass = userLogged && haveAuthToken ? AddApplication2.class : LogMeOnceActivity.class;
				Intent intent = new Intent(this, activityClass);
				intent.putExtra("autofill", appNameHint);
				intent.putExtra("site", site);
				if (!userLogged || !haveAuthToken) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
				PendingIntent pendingIntent = PendingIntent.getActivity(this,
					0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				// On Upside Down Cake and later, the service starts the activity itself, with
				// background start explicitly allowed, and reports plain success. Earlier versions
				// pass the IntentSender back to the framework, which launches it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					Bundle bundle = ActivityOptions.makeBasic().setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle();
					try {
						startIntentSender(pendingIntent.getIntentSender(), null, 0, 0, 0, bundle);
					} catch (IntentSender.SendIntentException e) { }
					callback.onSuccess();
				} else {
					callback.onSuccess(pendingIntent.getIntentSender());
				}
				return;
			} else {
				// Without a loaded user, this branch falls through to the "User not loaded"
				// failure.
				if (Config.loaded && Config.user != null) {
					final String finalUrl = loginUrl;
					List<Site> userMatchedSites = Config.user.sites.stream().filter(new Predicate<Site>() {
						@Override
						public boolean test(Site existingSite) {
							// An existing site matches when its regex is not empty and is found in
							// the login URL, and its decrypted username equals the typed one
							// without regard to case. An empty typed username never matches.
							return existingSite.login != null && existingSite.login.getRegex().length() > 0 && existingSite.login.getRegexPattern().matcher(finalUrl).find() &&
								username.length() > 0 && username.equalsIgnoreCase(existingSite.decrypt(existingSite.login.inputs.getUsername(), ""));
						}
					}).collect(Collectors.toList());

					if (userMatchedSites.size() > 0 && username.length() > 0) {
						try {
							// Updates the first matching site instead of adding a new one. Only
							// its username and password inputs are kept, set to the new values; a
							// masked password is left out, so the stored one stays.
							site = userMatchedSites.get(0).clone();
							Input usernameInput = site.login.inputs.getUsername(true);
							usernameInput.setValue(username);
							Input passwordInput = site.login.inputs.getPassword(true);
							passwordInput.setValue(password);
							site.login.inputs = onlyPasswordFound ? InputList.asList(usernameInput) : InputList.asList(usernameInput, passwordInput);
						} catch(Exception e){
							e.printStackTrace();
							return;
						}
					}

					// Sends the new or updated site. Success is reported right after the task
					// starts, without waiting for its result.
					AutofillSiteUpdate autofillSiteUpdate = new AutofillSiteUpdate(site, this);
					autofillSiteUpdate.execute();
					callback.onSuccess();
					return;
				}
			}
			callback.onFailure("User not loaded");
		}
	}

	@Override
	public void onConnected() {
		Log.i(TAG, "onConnected");
	}

	@Override
	public void onDisconnected() {
		Log.i(TAG, "DisConnected");
	}

	/**
	 * Builds a new map on each call. In this file only its keys are checked, to tell whether a
	 * package is a browser.
	 */
	public static final HashMap<String, String> getbrowsersnodes() {
		// Browser package -> resource id of its URL field
		HashMap<String, String> m = new HashMap();
		m.put("com.android.chrome", "com.android.chrome:id/url_bar");
		m.put( "com.chrome.beta", "com.chrome.beta:id/url_bar");
		m.put( "com.google.android.apps.chrome", "com.google.android.apps.chrome:id/url_bar");
		m.put( "com.google.android.apps.chrome_dev", "com.google.android.apps.chrome_dev:id/url_bar");
		m.put( "com.chrome.dev", "com.chrome.dev:id/url_bar");
		m.put( "com.chrome.canary", "com.chrome.canary:id/url_bar");
		m.put( "com.brave.browser", "com.brave.browser:id/url_bar");
		m.put( "org.iron.srware", "org.iron.srware:id/url_bar");
		m.put( "com.android.browser", "com.android.browser:id/url");
		m.put( "com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser:id/location_bar_edit_text");
		m.put( "com.sec.android.app.sbrowser.beta", "com.sec.android.app.sbrowser.beta:id/location_bar_edit_text");
		m.put( "com.kiwibrowser.browser", "com.kiwibrowser.browser:id/url_bar");
		m.put( "com.duckduckgo.mobile.android", "com.duckduckgo.mobile.android:id/omnibarTextInput");
		m.put( "com.microsoft.emmx", "com.microsoft.emmx:id/url_bar");
		m.put( "com.microsoft.emmx.selfhost", "com.microsoft.emmx.selfhost:id/url_bar");
		m.put( "com.microsoft.emmx.daily", "com.microsoft.emmx.daily:id/url_bar");
		m.put( "com.microsoft.emmx.development", "com.microsoft.emmx.development:id/url_bar");
		m.put( "com.opera.browser", "com.opera.browser:id/url_field");
		m.put( "com.opera.browser.beta", "com.opera.browser.beta:id/url_field");
		m.put( "com.opera.mini.native", "com.opera.mini.native:id/url_field");
		m.put( "org.mozilla.firefox", "org.mozilla.firefox:id/mozac_browser_toolbar_url_view");
		m.put( "org.mozilla.firefox_beta", "org.mozilla.firefox_beta:id/mozac_browser_toolbar_url_view");
		m.put( "org.mozilla.fennec_aurora", "org.mozilla.fennec_aurora:id/mozac_browser_toolbar_url_view");
		m.put( "org.mozilla.klar", "org.mozilla.klar:id/display_url");
		m.put( "org.mozilla.focus", "org.mozilla.focus:id/display_url");
		m.put( "org.mozilla.fenix", "org.mozilla.fenix:id/mozac_browser_toolbar_url_view");
		m.put( "org.mozilla.focus.debug", "org.mozilla.focus.debug:id/display_url");
		m.put( "org.mozilla.focus.beta", "org.mozilla.focus.beta:id/display_url");
		m.put( "com.amazon.cloud9", "com.amazon.cloud9:id/url");
		m.put( "mobi.mgeek.TunnyBrowser", "mobi.mgeek.TunnyBrowser:id/title" );
		m.put( "com.nubelacorp.javelin", "com.nubelacorp.javelin:id/enterUrl");
		m.put( "com.jerky.browser2", "com.jerky.browser2:id/enterUrl");
		m.put( "com.boatbrowser.free", "com.boatbrowser.free:id/address_bar");
		m.put( "com.boatbrowser.tablet", "com.boatbrowser.tablet:id/address_bar");
		m.put( "com.linkbubble.playstore", "com.linkbubble.playstore:id/url_text");
		m.put( "com.htc.sense.browser", "com.htc.sense.browser:id/title");
		m.put( "org.adblockplus.browser", "org.adblockplus.browser:id/url_bar_title");
		m.put( "com.ghostery.android.ghostery", "com.ghostery.android.ghostery:id/search_field");
		m.put( "com.mx.browser", "com.mx.browser:id/address_editor_with_progress");
		m.put( "com.mx.browser.tablet", "com.mx.browser.tablet:id/address_editor_with_progress");
		m.put( "com.UCMobile.intl", "com.UCMobile.intl:id/url_field");
		return m;
	}

	/**
	 * Both fields default to "", so a site whose decryption failed or was skipped has empty
	 * values, and the fill loop skips it.
	 */
	static class SiteCredentials {
		String username = "";
		String password = "";
	}
}
