/*
 * Stand-in for the Facebook SDK's graph requests (a sign-in service is not rebuilt here). Nothing
 * leaves the machine: executeAsync keeps the request as the last one posted, so that what would be
 * posted can be read, and answers without an error only when its session is open and holds
 * publish_actions.
 */
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.model.GraphUser;

public class Request {
	
	private static Request lastPosted;
	
	private Session session;
	private String graphPath;
	private Bundle parameters = new Bundle();
	private Callback callback;
	
	private Request(Session session, String graphPath, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}
	
	/**
	 * Answers with the session's user, or with none and an error when nobody is signed in.
	 */
	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		Session.post(new Runnable() {
			@Override
			public void run() {
				if (session != null && session.isOpened())
					callback.onCompleted(session.getUser(), new Response(null));
				else
					callback.onCompleted(null, new Response(new Exception("Not signed in")));
			}
		});
	}
	
	public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
		Request request = new Request(session, "me/feed", callback);
		request.parameters.putString("message", message);
		return request;
	}
	
	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		Request request = new Request(session, "me/photos", callback);
		request.parameters.putParcelable("picture", image);
		return request;
	}
	
	public static Request getLastPosted() {
		return lastPosted;
	}
	
	public String getGraphPath() {
		return graphPath;
	}
	
	public Bundle getParameters() {
		return parameters;
	}
	
	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * Unlike the SDK, which sends the request to the Graph API, this only records it. Publish
	 * permission is fixed at this call.
	 */
	public void executeAsync() {
		lastPosted = this;
		final boolean allowed = session != null && session.isOpened()
				&& session.getPermissions().contains("publish_actions");
		Session.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null)
					callback.onCompleted(new Response(allowed ? null : new Exception("Not allowed to publish")));
			}
		});
	}
	
	public interface Callback {
		void onCompleted(Response response);
	}
	
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
