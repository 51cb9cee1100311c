/*
 * Stand-in for the Facebook SDK's session (a sign-in service is not rebuilt here). Nobody is
 * signed in unless signIn is called (only tests and tries do); the active session is then open
 * with the permissions given there. Callbacks come later on the main thread, as the SDK's do.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
	
	private static GraphUser signedInUser;
	private static List<String> signedInPermissions = new ArrayList<String>();
	private static Session activeSession;
	
	private GraphUser user;
	private List<String> permissions;
	
	private Session(GraphUser user, List<String> permissions) {
		this.user = user;
		this.permissions = permissions;
	}
	
	/**
	 * Signs a user in with the given permissions, as the Facebook app would on a phone; null signs
	 * nobody in.
	 */
	public static void signIn(GraphUser user, String... permissions) {
		signedInUser = user;
		signedInPermissions = new ArrayList<String>(Arrays.asList(permissions));
	}
	
	/**
	 * The activity and allowLoginUI are ignored. Unlike the SDK, no login screen ever opens, and
	 * the session is open only after signIn.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		final Session session = new Session(signedInUser, new ArrayList<String>(signedInPermissions));
		activeSession = session;
		post(new Runnable() {
			@Override
			public void run() {
				callback.call(session, session.isOpened() ? SessionState.OPENED : SessionState.CLOSED, null);
			}
		});
		return session;
	}
	
	public static Session getActiveSession() {
		return activeSession;
	}
	
	public boolean isOpened() {
		return user != null;
	}
	
	public List<String> getPermissions() {
		return permissions;
	}
	
	GraphUser getUser() {
		return user;
	}
	
	/**
	 * Granted at once while the session is open: there is no dialog to answer.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (isOpened()) {
			for (String permission : request.permissions)
				if (!permissions.contains(permission))
					permissions.add(permission);
		}
	}
	
	/**
	 * No login or permission screen is ever started here, so no result belongs to the session.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
	
	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
	
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
	
	public static class NewPermissionsRequest {
		
		private List<String> permissions;
		
		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.permissions = Arrays.asList(permissions);
		}
	}
}
