/*
 * STAND-IN for the Unity engine's player view, which ships with Unity and is not rebuilt here.
 * It runs no engine: it is a plain FrameLayout with the members that the activities call. Each
 * call is logged under "UnityPlayer" and each UnitySendMessage under "Unity", so a reader sees
 * what reaches the Unity scripts.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public static final String MESSAGE_TAG = "Unity";
	public static final String TAG = "UnityPlayer";

	private final Bundle settings = new Bundle();

	public UnityPlayer(Context context) {
		super(context);
	}

	public static void UnitySendMessage(String gameObject, String method, String value) {
		Log.i(MESSAGE_TAG, gameObject + "." + method + "(" + value + ")");
	}

	public Bundle getSettings() {
		return settings;
	}

	public void init(int glesMode, boolean trueColor8888) {
		Log.d(TAG, "init gles_mode " + glesMode);
	}

	public View getView() {
		return this;
	}

	public void quit() {
		Log.d(TAG, "quit");
	}

	public void pause() {
		Log.d(TAG, "pause");
	}

	public void resume() {
		Log.d(TAG, "resume");
	}

	public void lowMemory() {
		Log.d(TAG, "lowMemory");
	}

	public void configurationChanged(Configuration newConfig) {
		Log.d(TAG, "configurationChanged");
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.d(TAG, "windowFocusChanged " + hasFocus);
	}

	public boolean injectEvent(InputEvent event) {
		Log.d(TAG, "injectEvent " + event);
		return true;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return injectEvent(event);
	}
}
