/*
 * Stand-in for Google Play's in-app billing: one owned item with the payload its purchase carried.
 * Google Play's billing service is not rebuilt here.
 */
package com.ixvoto.twistedflowerslwplite.billing;

public class Purchase {

	private final String sku;
	private final String developerPayload;

	public Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase: " + sku;
	}
}
