/*
 * Holds six float prices that Jackson fills through private setters keyed "Price1" to "Price6"; a
 * key missing from the JSON leaves its price at 0.0. No ignoreUnknown is declared here, so under
 * Jackson's defaults any other key in a price object fails the parse. The protected getters are
 * read by Item's forwarding methods in the same package.
 */
package com.veldatro.plugins.pricingtool;

import com.fasterxml.jackson.annotation.JsonSetter;

public final class Price {
	private float price1;
	private float price2;
	private float price3;
	private float price4;
	private float price5;
	private float price6;
	
	@JsonSetter("Price1")
	private void setPrice1(float price1){
		this.price1 = price1;
	}
	
	@JsonSetter("Price2")
	private void setPrice2(float price2) {
		this.price2 = price2;
	}
	
	@JsonSetter("Price3")
	private void setPrice3(float price3) {
		this.price3 = price3;
	}
	
	@JsonSetter("Price4")
	private void setPrice4(float price4) {
		this.price4 = price4;
	}
	
	@JsonSetter("Price5")
	private void setPrice5(float price5){
		this.price5 = price5;
	}
	
	@JsonSetter("Price6")
	private void setPrice6(float price6) {
		this.price6 = price6;
	}
	
	protected float getPrice1() {
		return this.price1;		
	}
	
	protected float getPrice2() {
		return this.price2;
	}
	
	protected float getPrice3() {
		return this.price3;		
	}
	
	protected float getPrice4() {
		return this.price4;
	}
	
	protected float getPrice5() {
		return this.price5;		
	}
	
	protected float getPrice6() {
		return this.price6;
	}

	@Override
	public String toString() {
		return "Price [price1=" + price1 + ", price2=" + price2 + ", price3="
				+ price3 + ", price4=" + price4 + ", price5=" + price5
				+ ", price6=" + price6 + "]";
	}
}
