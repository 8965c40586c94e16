package com.alleren.base.models.server;

import java.io.Serializable;

/**
 * Serializable number offered for sale, with the place it belongs to.
 */
public class AvailableNumber implements Serializable {
	private static final long serialVersionUID = -4345562454323712778L;
	private String _number;
	private String _location;

	public String getNumber() {
		return _number;
	}
	public void setNumber(String number) {
		_number = number;
	}
	public String getLocation() {
		return _location;
	}
	public void setLocation(String location) {
		_location = location;
	}
}
