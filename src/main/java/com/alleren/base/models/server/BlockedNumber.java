/*
 * Serializable record of one blocked number, holding its id, an _acc string, the number and a
 * _createdAt long. The fields change only through plain getters and setters.
 */
package com.alleren.base.models.server;

import java.io.Serializable;

public class BlockedNumber implements Serializable{

	private static final long serialVersionUID = 4820289831975397294L;
	private static final String TAG = BlockedNumber.class.getName();

	private String _id;
	private String _acc;
	private String _number;
	/**
	 * Starts at 0 until set.
	 */
	private long _createdAt;
	
	public String getId() {
		return _id;
	}
	public void setId(String _id) {
		this._id = _id;
	}
	public String getAcc() {
		return _acc;
	}
	public void setAcc(String acc) {
		_acc = acc;
	}
	public String getNumber() {
		return _number;
	}
	public void setNumber(String number) {
		_number = number;
	}
	public long getCreatedAt() {
		return _createdAt;
	}
	public void setCreatedAt(long createdAt) {
		_createdAt = createdAt;
	}
}
