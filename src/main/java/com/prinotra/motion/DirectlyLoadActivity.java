/*
 * Takes the launching intent's data URI path, "new" flag and "packageName" extra and stores them
 * in the static MyApp.DirectlyLoad fields. It then opens UnityPlayerActivity without a transition
 * animation and finishes itself, so it acts only as a pass-through entry point into the Unity
 * activity.
 */
package com.prinotra.motion;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class DirectlyLoadActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			Intent mIntent = getIntent();

			Uri mData = mIntent.getData();
			// Without a data URI the DirectlyLoad fields keep whatever values they already held,
			// and the Unity activity is still started.
			if (mData != null) {
				// A missing "new" extra reads as false.
				MyApp.DirectlyLoad.NewOrOpen = mIntent.getBooleanExtra("new", false);
				MyApp.DirectlyLoad.PackageName = mIntent.getStringExtra("packageName");

				MyApp.DirectlyLoad.Path = mData.getPath();

				Log.w("FILE", "Set Direct Load Info! : " + MyApp.DirectlyLoad.NewOrOpen + " : " + MyApp.DirectlyLoad.PackageName + " : " + MyApp.DirectlyLoad.Path);
			}

			Intent newIntent = new Intent(DirectlyLoadActivity.this, UnityPlayerActivity.class);

			newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(newIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// This runs even when building or starting the intent throws, so this activity never
			// stays on the back stack.
			finish();
		}

		Log.i(UnityEvent.LifeCycle, "onCreate Directly");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(UnityEvent.LifeCycle, "  onStart Directly");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(UnityEvent.LifeCycle, "    onResume Directly");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(UnityEvent.LifeCycle, "    onPause Directly");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(UnityEvent.LifeCycle, "  onStop Directly");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(UnityEvent.LifeCycle, "onDestroy Directly");
	}
}
