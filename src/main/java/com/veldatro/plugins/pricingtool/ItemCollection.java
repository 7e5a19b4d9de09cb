/*
 * Wraps the item list that Jackson reads from the "Items" key. As soon as the list is set, it
 * indexes the items by id in a SparseArray and by name in a HashMap for the two getItem lookups;
 * before that, both maps are null.
 */
package com.veldatro.plugins.pricingtool;

import android.util.SparseArray;

import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.HashMap;
import java.util.List;

public class ItemCollection {
	private List<Item> items;
	private SparseArray<Item> itemsListInt;
	private HashMap<String, Item> itemsListString;
	
	private void CreateItemMaps(List<Item> items) {
		itemsListInt = new SparseArray<Item>();
		itemsListString = new HashMap<String, Item>();
		
		for(int i = 0; i < items.size(); i++){
			Item item = items.get(i);
			
			// Null or empty names are left out of the name index; a repeated name or id replaces
			// the earlier item, so the last one in the list wins.
			if(item.getName() != null && !item.getName().isEmpty())
				itemsListString.put(item.getName(), item);
			
			itemsListInt.put(item.getId(), item);
		}
	}
	
	@JsonSetter("Items")
	private void setItems(List<Item> items) {
		this.items = items;
		
		CreateItemMaps(this.items);
	}
	
	public Item getItem(int Id){
		return itemsListInt.get(Id);
	}
	
	public Item getItem(String Name){
		return itemsListString.get(Name);
	}
	
	@Override
	public String toString() {
		return "ItemList [items=" + items + "]";
	}
}
