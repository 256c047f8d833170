// Part of the in-app billing stand-in (see IabHelper): the purchases the store knows of, here none.
package com.ixrino.inapp;

public class Inventory {

	public Purchase getPurchase(String sku) {
		return null;
	}
}
