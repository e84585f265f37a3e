package com.bookbeo.starbusmetro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ExposedJsApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

/*
 * Stands in for the app's web page, which is not in this project: starts MainActivity under Robolectric, opens
 * Cordova's bridge as cordova.js does and sends calls through its exec. Run alone, it sends the calls of the
 * property "calls" ("Service action [json args]", separated by ';'), answers the storage permission prompt with
 * Allow and prints every message the page receives. The tests use it to reach the plugins the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Page {
	MainActivity activity;
	WebView webView;
	ExposedJsApi bridge;
	int secret;
	int lastCallbackId = 0;
	final List<String> received = new ArrayList<String>();

	public void open() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.findViewById(100);
		JsPromptResult result = new JsPromptResult(r -> {});
		// The reply to this prompt is the bridge secret that exec and retrieveJsMessages require.
		shadowOf(webView).getWebChromeClient().onJsPrompt(webView, webView.getUrl(), "", "gap_init:0", result);
		secret = Integer.parseInt(result.getStringResult());
		bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
	}

	/* cordova.exec: returns the callback id that the reply will carry. */
	public String call(String service, String action, String args) throws Exception {
		// Service name plus a counter, so ids are unique within one Page.
		String callbackId = service + (++lastCallbackId);
		receive(bridge.exec(secret, service, action, callbackId, args));
		return callbackId;
	}

	/* Splits what the bridge hands the page, "<length> <message>" after another, into received. */
	private void receive(String messages) {
		// Stops at null, at the end, or at anything not starting with a length. For example, "5
		// abcde3 xyz" gives "abcde" and "xyz"; lengths count chars.
		for(int i = 0; messages != null && i < messages.length() && Character.isDigit(messages.charAt(i)); ) {
			int space = messages.indexOf(' ', i);
			i = space + 1 + Integer.parseInt(messages.substring(i, space));
			received.add(messages.substring(space + 1, i));
		}
	}

	/* Runs the main looper until the call's reply comes ("S01 <id> <payload>" or "F09 <id> <payload>"), null if none in time. */
	public String reply(String callbackId, long millis) throws Exception {
		// Polls every 20 ms, since plugins answer from background threads through the main looper.
		for(long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
			receive(bridge.retrieveJsMessages(secret, false));
			// received is not cleared here, so a reply that came during an earlier call is still
			// found.
			for(String message : received) {
				// (?s) lets payloads with line breaks, such as stack traces, match.
				if(message.matches("(?s)[SF]\\d+ " + callbackId + " .*")) {
					return message;
				}
			}
		}
		return null;
	}

	/* The user's answer to the storage permission prompt. */
	public void answerPermission(boolean allow) {
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if(allow) {
			// Granted before the result is delivered, so a plugin checking the permission in its
			// handler sees it.
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
	}

	@Test
	public void run() throws Exception {
		open();
		for(String line : System.getProperty("calls", "").split(";")) {
			String[] call = line.trim().split(" ", 3);
			// Blank or one-word segments are skipped.
			if(call.length < 2) {
				continue;
			}
			String callbackId = call(call[0], call[1], call.length > 2 ? call[2] : "[]");
			// Answered only when a prompt was raised and the permission is still missing.
			if(shadowOf(activity).getLastRequestedPermission() != null
					&& activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				answerPermission(true);
			}
			reply(callbackId, 60000);
			received.forEach(System.out::println);
			// Cleared so each call's messages print only once.
			received.clear();
		}
	}
}
