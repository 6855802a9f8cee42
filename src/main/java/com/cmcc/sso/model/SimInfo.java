/*
 * Immutable pair of a SIM's IMSI and subscription id, both fixed at construction.
 */
package com.cmcc.sso.model;

public final class SimInfo {
	private final String imsi;
	private final int subId;

	public SimInfo(String imsi, int subId) {
		this.imsi = imsi;
		this.subId = subId;
	}

	public String getImsi() {
		return imsi;
	}

	public int getSubId() {
		return subId;
	}
}
