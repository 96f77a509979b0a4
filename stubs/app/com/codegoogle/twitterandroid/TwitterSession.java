/*
 * Stand-in for the Twitter sign-in library's session, which is not rebuilt here. No one is signed
 * in, so getAccessToken() gives null and the app sends empty Twitter tokens.
 */
package com.codegoogle.twitterandroid;

import android.content.Context;

public class TwitterSession {

	public TwitterSession(Context context) {
	}

	public AccessToken getAccessToken() {
		return null;
	}

	/** A signed-in user's token pair. */
	public interface AccessToken {
		String getToken();

		String getTokenSecret();
	}
}
