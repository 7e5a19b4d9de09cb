/*
 * Holds six currency strings that Jackson reads from JSON by calling the private setters through
 * their @JsonSetter keys "Currency1" to "Currency6". Unknown keys are skipped because of
 * ignoreUnknown, and an absent key leaves its field null. Since the class is final, the protected
 * getters can be reached only from this package, where Item forwards them.
 */
package com.veldatro.plugins.pricingtool;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

@JsonIgnoreProperties(ignoreUnknown=true)
public final class Currency {
	private String currency1;
	private String currency2;
	private String currency3;
	private String currency4;
	private String currency5;
	private String currency6;
	
	@JsonSetter("Currency1")
	private void setCurrency1(String currency1){
		this.currency1 = currency1;
	}
	
	@JsonSetter("Currency2")
	private void setCurrency2(String currency2) {
		this.currency2 = currency2;
	}
	
	@JsonSetter("Currency3")
	private void setCurrency3(String currency3) {
		this.currency3 = currency3;
	}
	
	@JsonSetter("Currency4")
	private void setCurrency4(String currency4) {
		this.currency4 = currency4;
	}
	
	@JsonSetter("Currency5")
	private void setCurrency5(String currency5){
		this.currency5 = currency5;
	}
	
	@JsonSetter("Currency6")
	private void setCurrency6(String currency6) {
		this.currency6 = currency6;
	}
	
	/**
	 * Returns null when the source JSON had no "Currency1" key; the other getters behave the same
	 * way for their keys.
	 */
	protected String getCurrency1() {
		return this.currency1;		
	}
	
	protected String getCurrency2() {
		return this.currency2;
	}
	
	protected String getCurrency3() {
		return this.currency3;		
	}
	
	protected String getCurrency4() {
		return this.currency4;
	}
	
	protected String getCurrency5() {
		return this.currency5;		
	}
	
	protected String getCurrency6() {
		return this.currency6;
	}
	
	@Override
	public String toString() {
		return "Currency [currency1=" + currency1 + ", currency2=" + currency2
				+ ", currency3=" + currency3 + ", currency4=" + currency4
				+ ", currency5=" + currency5 + ", currency6=" + currency6 + "]";
	}
}
