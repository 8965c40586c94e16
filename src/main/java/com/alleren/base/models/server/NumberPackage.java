/*
 * Serializable description of a number package: store and subscription ids, a name and two
 * descriptions, voice and text counts and a day count, a price and a value, and flags for
 * on-demand and for whether the subscription option is checked.
 */
package com.alleren.base.models.server;

import java.io.Serializable;

public class NumberPackage  implements Serializable{
	private static final long serialVersionUID = -4345562454494012240L;
	private String _id;
	/**
	 * The country is a plain string; nothing here ties it to a CountryCode.
	 */
	private String _country;
	private String _storeId;
	private String _subscriptionId;
	private String _subscriptionDescription;
	private String _name;
	private String _description;
	/**
	 * The counts are plain ints with no range checks; any value, including zero or a negative one,
	 * is stored as given.
	 */
	private int _numVoice;
	private int _numText;
	private int _numDays;
	/**
	 * The price and value are kept apart, and neither is derived from the other or from the
	 * counts.
	 */
	private double _price;
	private double _value;
	private boolean _onDemand;
	/**
	 * Starts false, so a new package reports its subscription option as unchecked until
	 * setSubscriptionChecked(true) is called.
	 */
	private boolean _subscriptionChecked;
	
	public double getValue() {
		return this._value;
	}
	
	public void setValue(double value) {
		this._value = value;
	}
	
	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public String getStoreId() {
		return _storeId;
	}

	public void setStoreId(String storeId) {
		_storeId = storeId;
	}

	public String getSubscriptionId() {
		return _subscriptionId;
	}

	public void setSubscriptionId(String subId) {
		_subscriptionId = subId;
	}
	
	public String getSubscriptionDescription() {
		return _subscriptionDescription;
	}
	
	public void setSubscriptionDescription(String description) {
		_subscriptionDescription = description;
	}

	public String getCountry() {
		return _country;
	}

	public void setCountry(String country) {
		_country = country;
	}

	
	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public void setDescription(String description) {
		_description = description;
	}
	
	public String getDescription() {
		return _description;
	}

	public boolean isSubscriptionChecked() {
		return _subscriptionChecked;
	}

	public void setSubscriptionChecked(boolean checked) {
		_subscriptionChecked = checked;
	}
	
	public boolean isOnDemand() {
		return _onDemand;
	}

	public void setOnDemand(boolean onDemand) {
		_onDemand = onDemand;
	}

	public double getPrice() {
		return _price;
	}

	public void setPrice(double price) {
		_price = price;
	}

	public int getNumVoice() {
		return _numVoice;
	}

	public void setNumVoice(int numVoice) {
		_numVoice = numVoice;
	}

	public int getNumText() {
		return _numText;
	}

	public void setNumText(int numText) {
		_numText = numText;
	}

	public int getNumDays() {
		return _numDays;
	}

	public void setNumDays(int numDays) {
		_numDays = numDays;
	}
}
