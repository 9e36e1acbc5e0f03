/*
 * Shows a setup guide screen that links to the system input-method settings, the keyboard's own
 * preference screen and a support page, and offers buttons that import user data from other
 * installed packages. On creation it asks the shared language manager whether the initial English
 * resource is installed. If it is not, the activity registers itself as a listener and the import
 * buttons start disabled until initialLanguagesInstalled enables them. A click on an import button
 * builds a context for the source package and runs a DataImporter whose status callbacks become
 * toasts. A non-null mDataImporter marks an import in progress.
 */
package com.zenvitec.mazec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvitec.mazec.BuildOption.ProductType;
import com.zenvitec.mazec.purchase.util.CmTaskManager;

import java.util.List;

//=============================================================================
/**
 *	Activity of the setting guide.
 */
public class InstallGuideActivity extends Activity implements LangResouceManager.Listener {
//=============================================================================

//-----------------------------------------------------------------------------
// define
//-----------------------------------------------------------------------------
	// Twitter URI.
	private static final String TWITTER_URI		= "http://www.twitter.com/example_account/";
	// Support web site.
	private static final String WEBSITE_URI		= "https://support.example/support/";

	// Global support site.
	private static final String GLOBAL_SUPPORT_URI = "https://getsatisfaction.com/example-product";

//-----------------------------------------------------------------------------
// lifecycle
//-----------------------------------------------------------------------------
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// ready stays true only when the English resource is already installed, and it becomes the
		// initial enabled state of every import button set up below.
		boolean ready = true;
		LangResouceManager langManager = LangResouceManager.getInstance(this);
		// When this check fails a background install has just been started, so registering here
		// lets initialLanguagesInstalled enable the import buttons once it finishes; onDestroy
		// unregisters in case it never does.
		if (!langManager.checkInitialLanguages()) {
			// Wait for initialization of initial languages.
			langManager.addListener(this);
			ready = false;
		}

        // Keeps the soft keyboard hidden when the screen opens, until the input form is touched.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(RHelper.getResource("layout.install_guide_main"));

        EditText ed = (EditText)findViewById(RHelper.getResource("id.input_form"));
        ed.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Takes focus explicitly and returns false so the EditText's own touch handling
				// still runs afterwards.
				view.requestFocus();
				return false;
			}
		});

        // setting button of settings screen.
        findViewById(RHelper.getResource("id.to_lang_setting_button")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Opens the platform's input-method settings screen, where input methods are
                // enabled and chosen.
                Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
                startActivity(intent);
			}
		});

        View button = findViewById(RHelper.getResource("id.to_mazec_setting_button"));
        // The preference button is optional in the layout, so a missing view is skipped instead of
        // throwing.
        if (button != null) {
	        button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showSettings();
				}
			});
        }

        // Tracks whether any import button stayed visible; if none did, the import section's
        // separator line is hidden too.
        boolean dataImportButtonHasShown = false;

        mBtnImportFromBeta = (TextView)findViewById(RHelper.getResource("id.button_import_from_beta"));
        // Each import source keeps its button only when its package is installed, and for the
        // first two only in the premium build; otherwise the button is removed from the layout
        // with GONE.
        if ((BuildConfig.PRODUCT_TYPE == ProductType.PREMIUM) && isInstalledPackage("")) {
    			setupImportButtton(mBtnImportFromBeta, "", ready);
    			dataImportButtonHasShown = true;
        }
        else {
        	mBtnImportFromBeta.setVisibility(View.GONE);
        }

        mBtnImportFromTrial = (TextView)findViewById(RHelper.getResource("id.button_import_from_trial"));
        if ((BuildConfig.PRODUCT_TYPE == ProductType.PREMIUM) && isInstalledPackage("")) {
			setupImportButtton(mBtnImportFromTrial, "", ready);
			dataImportButtonHasShown = true;
        }
        else {
        	mBtnImportFromTrial.setVisibility(View.GONE);
        }

        mBtnImportFrom7notes = (TextView)findViewById(RHelper.getResource("id.button_import_from_7notes"));
        if (isInstalledPackage("com.velrelor.sevennotesproducten")) {
			setupImportButtton(mBtnImportFrom7notes, "com.velrelor.sevennotesproducten", ready);
			dataImportButtonHasShown = true;
        }
        else {
        	mBtnImportFrom7notes.setVisibility(View.GONE);
        }

        if (!dataImportButtonHasShown) {
        	hideView("id.import_line");
        }

        // The website and Twitter sections are hidden, and only the global support button gets a
        // click handler.
        hideView("id.website_line");
        hideView("id.website_message");
        hideView("id.website_button");
        hideView("id.twitter_line");
        hideView("id.twitter_message");
        hideView("id.twitter_button");
        	View globalSupportButton = findViewById(RHelper.getResource("id.global_support_button"));
        	if (globalSupportButton != null) {
        		globalSupportButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
				        Intent intent = new Intent(
				        		Intent.ACTION_VIEW, Uri.parse(GLOBAL_SUPPORT_URI));
				        startActivity(intent);
					}
				});
        	}
    }

	@Override
	protected void onDestroy() {
		// Unregisters in case the initial language install is still running; removing a listener
		// that is not registered leaves the list unchanged.
		LangResouceManager.getInstance(this).removeListener(this);
		super.onDestroy();
	}

//-----------------------------------------------------------------------------
// main process
//-----------------------------------------------------------------------------
	private void hideView(String id) {
		// Layouts may omit some of these ids, so a null lookup is ignored.
		View view = findViewById(RHelper.getResource(id));
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks PackageManager for the package's application info and reports true if it exists, while
	 * NameNotFoundException means not installed. A zero-length name returns false without any
	 * lookup.
	 */
	private boolean isInstalledPackage(String packageName) {
		if (packageName.length() > 0) {
			try {
				PackageManager pm = getPackageManager();
				pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
				return true;
			}
			catch (NameNotFoundException e) {
			}
		}
		return false;
	}

	/**
	 * Routes the click to importDataFrom for this package and sets the initial enabled state; when
	 * ready is false, initialLanguagesInstalled enables the button later.
	 */
	private void setupImportButtton(TextView button, final String packageName, boolean ready) {
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				importDataFrom(packageName);
			}
		});
		button.setEnabled(ready);
	}

	/**
	 * Runs under the activity's lock and only while mDataImporter is null, so a second click
	 * during an import is ignored. If the source package gives no context, nothing starts and the
	 * buttons are left as they were. Otherwise all three buttons stay disabled until the importer
	 * reports status 1000.
	 */
	protected void importDataFrom(String packageName) {
		synchronized(this) {
			if (mDataImporter == null) {
				CmTaskManager.initialize();
				Context ctx = getPackageContext(packageName);
				if (ctx != null) {
					mBtnImportFromBeta.setEnabled(false);
					mBtnImportFromTrial.setEnabled(false);
					mBtnImportFrom7notes.setEnabled(false);
					mDataImporter = new DataImporter(ctx, this, new DataImporter.StatusListener() {
						@Override
						public void statusChanged(int status, int error) {
							// resId 0 means no message, so status codes not listed below produce
							// no toast.
							int resId = 0;

							// Each stage reports a start code and a finish code, and the finish
							// code picks the success text when error is 0 and the failure text
							// otherwise. For example, statusChanged(21, 0) shows the
							// user-dictionary finished message and statusChanged(21, 3) the failed
							// one.
							switch(status) {
							case 0:
								resId = RHelper.getResource("string.import_start");
								break;
							case 10:
								resId = RHelper.getResource("string.import_preference_start");
								break;
							case 11:
								resId = RHelper.getResource((error == 0) ? "string.import_preference_finished" : "string.import_preference_failed");
								break;
							case 20:
								resId = RHelper.getResource("string.import_user_dict_start");
								break;
							case 21:
								resId = RHelper.getResource((error == 0) ? "string.import_user_dict_finished" : "string.import_user_dict_failed");
								break;
							case 200:
								resId = RHelper.getResource("string.import_user_words_start");
								break;
							case 201:
								// -202: only part of the user words could be imported.
								if (error == -202) {
									resId = RHelper.getResource("string.import_user_words_partially");
								}
								else {
									resId = RHelper.getResource((error == 0) ? "string.import_user_words_finished" : "string.import_user_words_failed");
								}
								break;
							case 210:
								resId = RHelper.getResource("string.import_lean_words_start");
								break;
							case 211:
								resId = RHelper.getResource((error == 0) ? "string.import_lean_words_finished" : "string.import_learn_words_failed");
								break;
							case 1000:
								resId = RHelper.getResource("string.import_finished");
								// Status 1000 ends the import: clearing mDataImporter lets
								// importDataFrom start another one, and the null check keeps a
								// repeated final status from redoing this work.
								if (mDataImporter != null) {
									mBtnImportFromBeta.setEnabled(true);
									mBtnImportFromTrial.setEnabled(true);
									mBtnImportFrom7notes.setEnabled(true);
									mDataImporter = null;
								}
								break;
							}

							if (resId != 0) {
								Toast.makeText(InstallGuideActivity.this,
										InstallGuideActivity.this.getString(resId),
										Toast.LENGTH_LONG).show();
							}

						}
					});
					mDataImporter.start();
				}
			}
		}
	}

	/**
	 * Builds a context for another installed package with CONTEXT_IGNORE_SECURITY. It returns null
	 * instead of throwing when the package is not found, which importDataFrom treats as nothing to
	 * import.
	 */
	private Context getPackageContext(String packageName) {
		Context ctx = null;

		try {
			ctx = createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
		}
		catch (NameNotFoundException e) {
		}

		return ctx;
	}

	/**
	 * True for every product type except TRIAL.
	 */
	public boolean isActivated() {
		return BuildConfig.PRODUCT_TYPE != ProductType.TRIAL;
	}

//-----------------------------------------------------------------------------
// subroutine
//-----------------------------------------------------------------------------
	private void showSettings() {
		// Targets the preference activity by explicit package and class name. CLEAR_TOP with
		// SINGLE_TOP brings an existing instance forward and drops activities above it instead of
		// stacking a new one, and NEW_TASK starts it in its own task.
		Intent intent = new Intent();

		intent.setClassName("com.zenvitec.mazecen", "com.zenvitec.mazec.MazecPreferenceActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TOP | 
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	public void initialLanguagesInstalled() {
		// Runs when the manager's background install of the initial languages ends. The buttons
		// are enabled only if at least one purchased, installed language supports user words;
		// otherwise they stay disabled.
		LangResouceManager langManager = LangResouceManager.getInstance(this);
		List<String> availableNames = langManager.getAvailableLanguages(true, true);
		for (String name : availableNames) {
			if (MazecConfig.isUserWordAvailable(name)) {
				// enable user word import button.
				mBtnImportFromBeta.setEnabled(true);
				mBtnImportFromTrial.setEnabled(true);
				mBtnImportFrom7notes.setEnabled(true);
				break;
			}
		}

		// The notification is needed once, so the activity unregisters right away; removing itself
		// inside the manager's notification loop does not cut that loop short.
		langManager.removeListener(this);
	}

//-----------------------------------------------------------------------------
// member
//-----------------------------------------------------------------------------
	TextView mBtnImportFromBeta;
	TextView mBtnImportFromTrial;
	TextView mBtnImportFrom7notes;
	/**
	 * Non-null while an import is running; checked and set under the lock in importDataFrom.
	 */
	DataImporter mDataImporter;

}
