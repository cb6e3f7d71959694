/*
 * Holds the per-platform sections of the manifest's plus.distribute object; a platform's profile
 * is null when the JSON leaves its section out.
 */
package com.prirovio.core.mobile.model;

import com.prirovio.core.mobile.model.android.GoogleProfile;
import com.prirovio.core.mobile.model.ios.AppleProfile;

/** Distribution settings per platform. */
public class Distribute {

	private AppleProfile apple;
	private GoogleProfile google;

	public AppleProfile getApple() {
		return apple;
	}

	public void setApple(AppleProfile apple) {
		this.apple = apple;
	}

	public GoogleProfile getGoogle() {
		return google;
	}

	public void setGoogle(GoogleProfile google) {
		this.google = google;
	}
}
