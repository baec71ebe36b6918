/*
 * Stand-in for Google Play's in-app billing: the items the user owns. Google Play's billing
 * service is not rebuilt here.
 */
package com.ixvoto.twistedflowerslwplite.billing;

import java.util.Set;

public class Inventory {

	private final Set<String> owned;

	Inventory(Set<String> owned) {
		this.owned = owned;
	}

	public boolean hasPurchase(String sku) {
		return owned.contains(sku);
	}
}
