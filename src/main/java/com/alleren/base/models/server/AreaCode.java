package com.alleren.base.models.server;

import java.io.Serializable;

/**
 * Serializable area code of a country, as the server lists it: the code and the place it covers.
 */
public class AreaCode implements Serializable {
	private static final long serialVersionUID = -4345562454323712777L;
	private String _code;
	private String _name;

	public String getCode() {
		return _code;
	}
	public void setCode(String code) {
		_code = code;
	}
	public String getName() {
		return _name;
	}
	public void setName(String name) {
		_name = name;
	}
}
