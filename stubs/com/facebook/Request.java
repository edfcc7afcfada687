/*
 * Stand-in for the Facebook SDK's Request (a sign-in service, not rebuilt): with no service to
 * ask, a request completes without a user.
 */
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final GraphUserCallback mCallback;

	private Request(GraphUserCallback callback) {
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(callback);
	}

	public static void executeBatchAsync(Request... requests) {
		for (Request request : requests) {
			request.mCallback.onCompleted(null, new Response());
		}
	}
}
