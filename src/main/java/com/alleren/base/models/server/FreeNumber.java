/*
 * Serializable model of a free number: identity, number and country strings, an on-demand flag, a
 * balance, voice and text prices, an expiry time and a linked NumberPackage. SideMenuListener
 * reads its country, name and package to open the number summary screen.
 */
package com.alleren.base.models.server;

import java.io.Serializable;

public class FreeNumber implements Serializable{

	private static final long serialVersionUID = 2032955963660570653L;
	private static final String TAG = FreeNumber.class.getName();
	
	private String _id;
	private String _name;
	private String _number;
	private String _country;
	private boolean _onDemand;
	private double _balance;
	private double _priceVoice;
	private double _priceText;
	/**
	 * Stays 0 until set; nothing here compares it with the current time.
	 */
	private long _expiresAt;
	/**
	 * Serializing a FreeNumber also serializes this package, which works because NumberPackage is
	 * itself Serializable. SideMenuListener passes a null package on as it is.
	 */
	private NumberPackage _pkg;
	
	public String getId() {
		return _id;
	}

	public void setId(String _id) {
		this._id = _id;
	}
	
	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	public String getNumber() {
		return _number;
	}

	public void setNumber(String _number) {
		this._number = _number;
	}

	public String getCountry() {
		return _country;
	}

	public void setCountry(String _country) {
		this._country = _country;
	}

	public boolean isOnDemand() {
		return _onDemand;
	}

	public void setOnDemand(boolean _onDemand) {
		this._onDemand = _onDemand;
	}

	public long getExpiresAt() {
		return _expiresAt;
	}

	public void setExpiresAt(long _expiresAt) {
		this._expiresAt = _expiresAt;
	}
	
	public double getBalance() {
		return _balance;
	}

	public void setBalance(double _balance) {
		this._balance = _balance;
	}

	public double getPriceVoice() {
		return _priceVoice;
	}

	public void setPriceVoice(double _priceVoice) {
		this._priceVoice = _priceVoice;
	}

	public double getPriceText() {
		return _priceText;
	}

	public void setPriceText(double _priceText) {
		this._priceText = _priceText;
	}	

	public NumberPackage getPkg() {
		return _pkg;
	}

	public void setPkg(NumberPackage _pkg) {
		this._pkg = _pkg;
	}

}
