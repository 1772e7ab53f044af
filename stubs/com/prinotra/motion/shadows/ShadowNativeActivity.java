/*
 * STAND-IN for the device's native-code loader, used by the tests only: android.app.NativeActivity
 * loads its native library in onCreate, which cannot run on Robolectric. This shadow, registered in
 * robolectric.properties, lets onCreate and onDestroy run Activity's own code instead; the native
 * methods are no-ops on Robolectric.
 */
package com.prinotra.motion.shadows;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
	@RealObject
	private NativeActivity realNativeActivity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState) {
		reflector(ActivityReflector.class, realNativeActivity).onCreate(savedInstanceState);
	}

	@Implementation
	protected void onDestroy() {
		reflector(ActivityReflector.class, realNativeActivity).onDestroy();
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onCreate(Bundle savedInstanceState);

		@Direct
		void onDestroy();
	}
}
