/*
 * Describes one priced entry as Jackson builds it from JSON: each @JsonSetter maps a key such as
 * "ItemId" or "Extra_3" to a field, and the private setters leave most fields read-only to other
 * code. "y"/"n" flags become booleans. Nested "Price" and "Currency" objects are kept whole, and
 * their six slots are exposed through forwarding getters. Unlike Currency, this class has no
 * ignoreUnknown setting, so with Jackson's defaults an unlisted key fails the parse. Absent
 * numeric keys stay 0 and absent strings stay null.
 */
package com.veldatro.plugins.pricingtool;

import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.Locale;

public final class Item {
	private int id;
	private int quantity;
	private int order;
	private String category;
	private String name;
	private String discount;
	private boolean isOnSale;
	private boolean isOnDiscount;
	private boolean isHotSelling;
	private boolean isNewItem;
	private String extra1;
	private String extra2;
	private String extra3;
	private String extra4;
	private String extra5;
	private String extra6;
	private String extra7;
	private String extra8;
	private String extra9;
	private String extra10;
	
	/**
	 * Set from nested JSON objects; they stay null if the item had no "Price" or "Currency" key.
	 */
	private Price price;
	private Currency currency;

	// Flag fields arrive as "y"/"n" strings
	@JsonSetter("OnSale")
	private void setOnSale(String isOnSale) {
		// Lowercasing with Locale.US makes "Y" and "y" both true whatever the device locale is;
		// any other text gives false, and a JSON null throws NullPointerException here.
		this.isOnSale = isOnSale.toLowerCase(Locale.US).equals("y");
	}
	
	@JsonSetter("IsDiscounted")
	private void setOnDiscount(String isOnDiscount) {
		this.isOnDiscount = isOnDiscount.toLowerCase(Locale.US).equals("y");
	}
	
	@JsonSetter("HotSelling")
	private void setHotSelling(String isHotSelling) {
		this.isHotSelling = isHotSelling.toLowerCase(Locale.US).equals("y");
	}
	
	@JsonSetter("NewItem")
	private void setNewItem(String isNewItem) {
		this.isNewItem = isNewItem.toLowerCase(Locale.US).equals("y");
	}
	
	/**
	 * Bound as an int, so Jackson must coerce the JSON value; an absent key leaves the id at 0,
	 * and ItemCollection indexes items by this value.
	 */
	@JsonSetter("ItemId")
	private void setId(int id){
		this.id = id;
	}
	
	@JsonSetter("Quantity")
	private void setQuantity(int quantity){
		this.quantity = quantity;
	}
	
	@JsonSetter("Order")
	private void setOrder(int order) {
		this.order = order;
	}
	
	@JsonSetter("Category")
	private void setCategory(String category) {
		this.category = category;
	}
	
	@JsonSetter("ItemName")
	private void setName(String name){
		this.name = name;
	}
	
	/**
	 * Kept as raw text, not parsed into a number.
	 */
	@JsonSetter("DiscountValue")
	private void setDiscount(String discount) {
		this.discount = discount;
	}
	
	/**
	 * Public, unlike the scalar setters, so a Price or Currency can also be attached after
	 * parsing.
	 */
	@JsonSetter("Price")
	public void setPrice(Price price){
		this.price = price;
	}
	
	@JsonSetter("Currency")
	public void setCurrency(Currency currency){
		this.currency = currency;
	}

	/**
	 * The ten Extra fields are stored exactly as given, with no parsing.
	 */
	@JsonSetter("Extra_1")
	private void setExtra1(String extra1) {
		this.extra1 = extra1;
	}
	
	@JsonSetter("Extra_2")
	private void setExtra2(String extra2) {
		this.extra2 = extra2;
	}
		
	@JsonSetter("Extra_3")
	private void setExtra3(String extra3) {
		this.extra3 = extra3;
	}
	
	@JsonSetter("Extra_4")
	private void setExtra4(String extra4) {
		this.extra4 = extra4;
	}
		
	@JsonSetter("Extra_5")
	private void setExtra5(String extra5) {
		this.extra5 = extra5;
	}
		
	@JsonSetter("Extra_6")
	private void setExtra6(String extra6) {
		this.extra6 = extra6;
	}
	
	@JsonSetter("Extra_7")
	private void setExtra7(String extra7) {
		this.extra7 = extra7;
	}
	
	@JsonSetter("Extra_8")
	private void setExtra8(String extra8) {
		this.extra8 = extra8;
	}
	
	@JsonSetter("Extra_9")
	private void setExtra9(String extra9) {
		this.extra9 = extra9;
	}
	
	@JsonSetter("Extra_10")
	private void setExtra10(String extra10) {
		this.extra10 = extra10;
	}
	
	public boolean isOnSale() {
		return this.isOnSale;
	}
	
	public boolean isOnDiscount() {
		return this.isOnDiscount;
	}
	
	public boolean isHotSelling() {
		return this.isHotSelling;
	}
	
	public boolean isNewItem() {
		return this.isNewItem;
	}
	
	public int getId() {
		return this.id;		
	}
	public int getQuantity(){
		return this.quantity;
	}
	
	public int getOrder() {
		return this.order;
	}
	
	public String getCategory() {
		return this.category;
	}
	
	public String getName(){
		return this.name;		
	}
	
	public String getDiscount() {
		return this.discount;		
	}
	
	/**
	 * Forwards to the nested Price; if no "Price" object was set, price is null and this and the
	 * other price getters throw NullPointerException.
	 */
	public float getPrice1(){
		return this.price.getPrice1();			
	}
	
	public float getPrice2(){
		return this.price.getPrice2();			
	}
	
	public float getPrice3(){
		return this.price.getPrice3();			
	}
	
	public float getPrice4(){
		return this.price.getPrice4();			
	}
	
	public float getPrice5(){
		return this.price.getPrice5();			
	}
	
	public float getPrice6(){
		return this.price.getPrice6();			
	}
	
	/**
	 * Forwards to the nested Currency in the same way, with the same null behaviour when no
	 * "Currency" object was set.
	 */
	public String getCurrency1(){
		return this.currency.getCurrency1();			
	}
	
	public String getCurrency2(){
		return this.currency.getCurrency2();			
	}
	
	public String getCurrency3(){
		return this.currency.getCurrency3();			
	}
	
	public String getCurrency4(){
		return this.currency.getCurrency4();			
	}
	
	public String getCurrency5(){
		return this.currency.getCurrency5();			
	}
	
	public String getCurrency6(){
		return this.currency.getCurrency6();			
	}
	
	public String getExtra1() {
		return this.extra1;
	}

	public String getExtra2() {
		return this.extra2;
	}

	public String getExtra3() {
		return this.extra3;
	}
	
	public String getExtra4() {
		return this.extra4;
	}
	
	public String getExtra5() {
		return this.extra5;
	}
	
	public String getExtra6() {
		return this.extra6;
	}
	
	public String getExtra7() {
		return this.extra7;
	}
	
	public String getExtra8() {
		return this.extra8;
	}
	
	public String getExtra9() {
		return this.extra9;
	}
	
	public String getExtra10() {
		return this.extra10;
	}

	/**
	 * Prints price and currency through their own toString, or "null" when they are unset.
	 */
	@Override
	public String toString() {
		return "Item [ id=" + id + ", quantity=" + quantity + ", order=" + order
				+ ", category=" + category + ", name=" + name + ", discount=" + discount +
				",isOnSale=" + isOnSale + ", isOnDiscount=" + isOnDiscount + 
				", isHotSelling=" + isHotSelling + ", isNewItem=" + isNewItem + 
				", extra1=" + extra1 + ", extra2=" + extra2 + ", extra3=" + extra3 +
				", extra4=" + extra4 + ", extra5=" + extra5 + ", extra6=" + extra6 +
				", extra7=" + extra7 + ", extra8=" + extra8 + ", extra9=" + extra9 +
				", extra10=" + extra10 + ", price=" + price + ", currency=" + currency + "]";
	}
}
