package com.veldatro.plugins.rga;

import com.veldatro.plugins.rga.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics event: its category and value, and for a spend or a gain the currency type ("1"
 * coins, "3" crystals), the amount, the balance after it and an extra value. The time it was
 * made is kept with it.
 */
public class RGAEvent {
	private final String category, value, currencyType, amount, balance, extra;
	private final String timestamp = Util.getTimestamp();

	public RGAEvent(String category, String value) {
		this(category, value, "", "", "", "");
	}

	public RGAEvent(String category, String value, String currencyType, String amount, String balance, String extra) {
		this.category = category;
		this.value = value;
		this.currencyType = currencyType;
		this.amount = amount;
		this.balance = balance;
		this.extra = extra;
	}

	public JSONObject toJSON() throws JSONException {
		return new JSONObject().put("Category", category).put("Value", value).put("CurrencyType", currencyType)
				.put("Amount", amount).put("Balance", balance).put("Extra", extra).put("Timestamp", timestamp);
	}
}
