/*
 * Reads back what the app sent toward Unity by scanning Robolectric's log. Entries under
 * UnityPlayer.MESSAGE_TAG are Unity messages in the form message builds, and entries under
 * UnityPlayer.TAG are player calls. waitFor idles the main looper every 5 ms, for up to 10 s,
 * until a message appears once more than at the start; otherwise it fails and lists all messages.
 */
package com.prinotra.motion;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Reads what reached the Unity stand-in, as Unity's scripts would receive it. */
final class Unity {
	private Unity() {}

	static String message(String action, String value) {
		// For example, ConnectBluetooth and True give "_Platform
		// Plugins.onResultConnectBluetooth(True)".
		return "_Platform Plugins.onResult" + action + "(" + value + ")";
	}

	static List<String> messages() {
		return logs(UnityPlayer.MESSAGE_TAG);
	}

	static String lastMessage() {
		List<String> messages = messages();
		// Throws when no message has been logged yet.
		return messages.get(messages.size() - 1);
	}

	static List<String> playerCalls() {
		return logs(UnityPlayer.TAG);
	}

	private static List<String> logs(String tag) {
		List<String> result = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			result.add(item.msg);
		return result;
	}

	/**
	 * Runs the main looper until the message arrives once more, for answers sent from other
	 * threads.
	 */
	static void waitFor(String action, String value) throws InterruptedException {
		String expected = message(action, value);
		// Counting the matches first means an earlier identical answer does not end the wait.
		int before = Collections.frequency(messages(), expected);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Collections.frequency(messages(), expected) > before)
				return;
		}
		fail("no " + expected + " in " + messages());
	}
}
