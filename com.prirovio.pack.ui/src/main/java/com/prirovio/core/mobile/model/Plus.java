/*
 * Holds the manifest's plus section: the distribution settings and the adid string, each null when
 * the JSON leaves it out.
 */
package com.prirovio.core.mobile.model;

public class Plus {

	private Distribute distribute;
	private String adid;

	public Distribute getDistribute() {
		return distribute;
	}

	public void setDistribute(Distribute distribute) {
		this.distribute = distribute;
	}

	public String getAdid() {
		return adid;
	}

	public void setAdid(String adid) {
		this.adid = adid;
	}
}
