/*
 * Stand-in for the LinkedIn sign-in library's session, which is not rebuilt here. No one is signed
 * in, so getAccessToken() gives null and the app sends empty LinkedIn tokens.
 */
package com.library.linkedin;

import android.content.Context;

public class LinkedInSession {

	public LinkedInSession(Context context) {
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
