/*
 * Serializable description of a country: a name, a code, a prefix and three flags.
 * SideMenuListener builds one holding only a code and a false terms flag, so consumers must cope
 * with a null name and prefix.
 */
package com.alleren.base.models.server;

import java.io.Serializable;

public class CountryCode implements Serializable {
	private static final long serialVersionUID = -4345562454323712240L;
	private String _name;
	private String _code;
	private String _prefix;
	/**
	 * Read through isConfirmTermsOfService; SideMenuListener sets it to false for free numbers.
	 */
	private boolean _confirmTermsOfService;
	/**
	 * Both availability flags start false until set, so an unfilled CountryCode reports no numbers
	 * and no areas.
	 */
	private boolean _hasNumbers;
	private boolean _hasAreas;
	
	public boolean isHasAreas() {
		return this._hasAreas;
	}
	
	public void setHasAreas(boolean hasAreas) {
		this._hasAreas = hasAreas;
	}

	/**
	 * @return if country has any numbers available
	 */
	public boolean isHasNumbers() {
		return this._hasNumbers;
	}
	
	public void setHasNumbers(boolean hasNumbers) {
		this._hasNumbers = hasNumbers;
	}
	
	public String getName() {
		return _name;
	}
	public void setName(String name) {
		_name = name;
	}
	public String getCode() {
		return _code;
	}
	public void setCode(String code) {
		_code = code;
	}
	/**
	 * @return the prefix
	 */
	public String getPrefix() {
		return _prefix;
	}
	/**
	 * @param prefix the prefix to set
	 */
	public void setPrefix(String prefix) {
		this._prefix = prefix;
	}
	/**
	 * @return the confirmTermsOfService
	 */
	public boolean isConfirmTermsOfService() {
		return _confirmTermsOfService;
	}
	/**
	 * @param confirmTermsOfService the confirmTermsOfService to set
	 */
	public void setConfirmTermsOfService(boolean confirmTermsOfService) {
		this._confirmTermsOfService = confirmTermsOfService;
	}
}
