/*
 * Shows device build details and a memory readout that a Runnable refreshes every second through a
 * Handler. The Runnable posts itself again only while active is 1, so onPause ends the loop after
 * the current run. onResume drops any pending post and starts the loop again, and onDestroy
 * removes everything still queued. Three buttons open web pages in a browser.
 */
package io.github.melmerex.teave;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class NotificationOpen extends Activity {


	Handler handler;
	TextView memoryUsage;
	/**
	 * 1 lets the refresh Runnable schedule its next run; 0 lets the loop end after the run in
	 * progress.
	 */
	int active = 1;
	/**
	 * Kept in a field so onResume can remove it and post it again.
	 */
	Runnable refresh;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_open);

		Analytics2.init(getApplication());

		TextView textView = (TextView) findViewById(R.id.devinfo);
		memoryUsage = (TextView) findViewById(R.id.memusg);

		textView.setText("OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")"
					   + "\nOS API Level: " + Build.VERSION.SDK_INT
					   + "\nDevice: " + Build.DEVICE
					   + "\nModel (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")");

		// Created on the main thread, so the Runnable runs on the UI thread and can update
		// memoryUsage directly.
		handler = new Handler();
		final int delay = 1000; //milliseconds

		handler.postDelayed(refresh = new Runnable(){
			public void run(){
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				// When this is null, no text is set and the Runnable is not posted again until
				// onResume.
				if(activityManager!=null) {
					//getSystemService may return null
					activityManager.getMemoryInfo(mi);

					// For example, 1536 MB available out of 4096 MB gives 37.5% available, so
					// 62.5% is used, which "%.0f" rounds half up to "63".
					double percentAvail = mi.availMem / (double) mi.totalMem * 100.0;
					percentAvail = 100.0 - percentAvail;
					String percentAvailS = String.format("%.0f", percentAvail);

// 		bytes available/total memory
					memoryUsage.setText("Memory Used: " + percentAvailS + "%" +
							"\t\t" + "Total Memory: " + mi.totalMem / 1048576L + " MB" +
							"\t\t" + "Remaining: " + mi.availMem / 1048576L + " MB");
					Log.i("running", "\t\t\tUpdated1111");
					// onPause sets active to 0 and ends the loop. onResume starts it again.
					if(active ==1) {
						handler.postDelayed(this, delay);
					}
				}
			}
		}, delay);
		textView.append("\nTeave v1.6G.15");

		Button contactDev = (Button) findViewById(R.id.contactdev);
		contactDev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/customercare"));
				startActivity(browserIntent);
			}
		});

		Button rateApp = (Button) findViewById(R.id.rate);
		rateApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/myapps"));
				startActivity(browserIntent);
			}
		});

		Button linkedin = (Button) findViewById(R.id.linkedin);
		linkedin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/linkedin"));
				startActivity(browserIntent);
			}

		});

	}
	@Override
	protected void onDestroy() {
		// Removing everything with a null token means no queued refresh runs after the activity is
		// destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		// A refresh already queued is not removed; it still runs once and then does not post
		// itself again.
		active = 0;
		super.onPause();
	}
	@Override
	protected void onResume() {
		// Restarts the refresh that onPause ended; a refresh still pending is dropped first, so
		// only one loop runs.
		active = 1;
		handler.removeCallbacks(refresh);
		handler.postDelayed(refresh, 1000);
		super.onResume();
	}
}
