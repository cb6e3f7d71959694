package com.prirovio.core.auth;

import com.prirovio.core.httpclient.HttpClientUtils;
import com.prirovio.core.httpclient.ResponseObj;

/** The user signed in to the cloud service for this session of the IDE. */
public final class UserAuth {

	private static volatile String username;
	private static volatile String token;

	private UserAuth() {
	}

	public static boolean isLoginSucess() {
		return token != null;
	}

	public static String getUsername() {
		return username;
	}

	public static String getToken() {
		return token;
	}

	/**
	 * Signs in with the account; on refusal the session is left signed out and the answer says
	 * why.
	 */
	public static ResponseObj login(String user, String password) {
		// Clearing the token first means the login request goes out without the previous session's
		// token, and a refused login leaves the session signed out.
		token = null;
		ResponseObj response = HttpClientUtils.getInstance("UserAction!login") //$NON-NLS-1$
				.addRequestBody("username", user).addRequestBody("password", password).excute(); //$NON-NLS-1$ //$NON-NLS-2$
		if (response.isOk()) {
			username = user;
			// A success answer whose body has no "token" still leaves isLoginSucess false.
			token = response.getBody().optString("token", null); //$NON-NLS-1$
		}
		return response;
	}
}
