// Stand-in for the store's in-app billing helper: the purchases the store reports as owned
// when the inventory is queried.
package com.melvarex.billing;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

	private final List<Purchase> mPurchases;

	Inventory(List<Purchase> purchases) {
		mPurchases = new ArrayList<>(purchases);
	}

	/** A new, mutable list of the owned skus. */
	public List<String> getAllOwnedSkus() {
		List<String> skus = new ArrayList<>();
		for (Purchase p : mPurchases) {
			skus.add(p.getSku());
		}
		return skus;
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<>(mPurchases);
	}
}
