/*
 * Callback that is handed a fully parsed ItemCollection.
 */
package com.veldatro.plugins.pricingtool;

public interface OnItemCollectionReceiveListener {
	public void OnItemCollectionReceive(ItemCollection items);
}
