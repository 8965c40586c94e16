/*
 * Holds an account's data as a Serializable model, plus a tests object whose integer entries pick
 * a test variant. The four is...Enabled checks each read one key, "1.1" for conversations or "2.1"
 * for the dialpad, and compare it with 2 or 3, so a key can enable at most one of its two
 * variants.
 */
package com.alleren.base.models.server;

import com.alibaba.fastjson.JSONObject;
import com.crittercism.app.Crittercism;

import java.io.Serializable;

public class Account implements Serializable{
	private static final long serialVersionUID = -2888690868212307285L;	
	private String _id;
	private String _username;
	private String _password;
	private String _referralCode;
	private double _balance;
	private long _timestamp;
	/**
	 * Boxed, so it can be null as well as true or false.
	 */
	private Boolean _signed_in;
	private JSONObject tests;
	
	public String getId() {
		return _id;
	}
	public void setId(String id) {
		_id = id;
	}
	public String getUsername() {
		return _username;
	}
	public void setUsername(String username) {
		_username = username;
	}
	public String getPassword() {
		return _password;
	}
	public void setPassword(String password) {
		_password = password;
	}
	public String getReferralCode() {
		return _referralCode;
	}
	public void setReferralCode(String referralCode) {
		_referralCode = referralCode;
	}
	public double getBalance() {
		return _balance;
	}
	public void setBalance(double balance) {
		_balance = balance;
	}
	public long getTimestamp() {
		return _timestamp;
	}
	public void setTimestamp(long timestamp) {
		_timestamp = timestamp;
	}
	public Boolean getSignedIn() {
		return _signed_in;
	}
	public void setSignedIn(Boolean signed_in) {
		_signed_in = signed_in;
	}
	public JSONObject getTests() {
		return tests;
	}
	public void setTests(JSONObject tests) {
		this.tests = tests;
	}

	public boolean isConversationsSponsorpayTestEnabled() {
		boolean result = false;
		try {
			if(tests != null) {
				// A missing key makes getInteger return null, and unboxing that into int throws
				// the NullPointerException caught below, so the result stays false. Other
				// exceptions are not caught. Example: tests {"1.1": 3} gives false here and true
				// in the Tapjoy check.
				int value = tests.getInteger("1.1");
				result = value == 2;
			}
		} catch (NullPointerException npe) {
			Crittercism.logHandledException(npe);
		}
		
		return result;
	}
	
	public boolean isConversationsTapjoyTestEnabled() {
		boolean result = false;
		try {
			if(tests != null) {
				int value = tests.getInteger("1.1");
				result = value == 3;
			}
		} catch (NullPointerException npe) {
			Crittercism.logHandledException(npe);
		}
		
		return result;
	}
	
	public boolean isDialpadSponsorpayTestEnabled() {
		boolean result = false;
		try {
			if(tests != null) {
				int value = tests.getInteger("2.1");
				result = value == 2;
			}
		} catch (NullPointerException npe) {
			Crittercism.logHandledException(npe);
		}
		
		return result;
	}
	
	public boolean isDialpadTapjoyTestEnabled() {
		boolean result = false;
		try {
			if(tests != null) {
				int value = tests.getInteger("2.1");
				result = value == 3;
			}
		} catch (NullPointerException npe) {
			Crittercism.logHandledException(npe);
		}
		
		return result;
	}
}
