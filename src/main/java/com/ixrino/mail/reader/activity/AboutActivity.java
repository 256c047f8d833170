/*
 * Shows the About screen: the installed version name, share, rate and more-apps buttons, and a
 * logo that toggles C.debugMode after a rapid tap sequence. onCreate inflates the layout, then
 * setUIContent looks up the views and attaches each click handler. shareApp builds a plain-text
 * share intent whose link comes from Settings.
 */
package com.ixrino.mail.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrino.mail.reader.C;
import com.ixrino.mail.reader.R;
import com.ixrino.mail.reader.util.Utils;

public class AboutActivity extends Activity {
	private static final String LOG_TAG = "AboutActivity";
	private TextView textAppName;
	private TextView textVersion;
	private ImageView imageLogo;
	private Button shareButton;
	private Button rateButton;
	private Button moreButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		setUIContent();
	}

	private void setUIContent() {
		// The screen shows "v -" when the package lookup fails.
		String version = "-";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version =  pInfo.versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
			Log.e(LOG_TAG, "package ingo not available! "+nnfe.getMessage());
			nnfe.printStackTrace();
		}
		textAppName = (TextView) findViewById(R.id.textAppName);
		shareButton = (Button) findViewById(R.id.shareButton);
		rateButton = (Button) findViewById(R.id.ratingButton);
		moreButton = (Button) findViewById(R.id.buttonMore);
		textVersion = (TextView) findViewById(R.id.textVersion);
		imageLogo = (ImageView) findViewById(R.id.imageInfo); 

		textVersion.setText("v "+version);

		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareApp();

			}
		});
		
		rateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.goToRating(getBaseContext());
			}
		});
		
		moreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// search publisher:
				Utils.goToWebLink(getBaseContext(),"https://play.google.com/store/search?q=pub%3AExample%20Studio");
			}
		});
		
		// The tap counter state lives in this listener instance, so it restarts whenever the
		// activity is recreated.
		imageLogo.setOnClickListener(new View.OnClickListener() {
			private int logoClicks;
			private long lastLogoClickTime;
			
			@Override
			public void onClick(View v) {
				// While debug mode is on, any tap turns it off, and neither the counter nor the
				// timestamp is updated.
				if (C.debugMode) {
					C.debugMode = false;
					Toast.makeText(getBaseContext(), "debug mode disabled", Toast.LENGTH_LONG).show();
				} else {
					// A tap within 500 ms of the previous one extends the streak, and any slower
					// tap resets it to 0. The very first tap always resets, because
					// lastLogoClickTime starts at 0. So the greeting shows on the 11th quick tap
					// and debug mode turns on at the 21st.
					if (System.currentTimeMillis() - lastLogoClickTime < 500) {
						logoClicks ++;
					} else {
						logoClicks = 0;
					}
					if (logoClicks == 10) {
						Toast.makeText(getBaseContext(), getString(R.string.app_name)+" says heloooooo :)", Toast.LENGTH_SHORT).show();
					}
					if (logoClicks == 20) {
						//super debug mode!
						C.debugMode = true;
						Toast.makeText(getBaseContext(), "debug mode!", Toast.LENGTH_LONG).show();
					}
					lastLogoClickTime = System.currentTimeMillis();
				}
			}
		});
	}

	protected void shareApp() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.text_share_app_title));     
		// The body is the body text, a blank line, the link caption, a newline, then the store web
		// link for this package.
		shareIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.text_share_app_body)+"\n\n"+getText(R.string.text_share_app_link)+"\n"+Settings.getMarketWebLinkString(this));
		startActivity(Intent.createChooser(shareIntent, "Share via"));
	}

}
