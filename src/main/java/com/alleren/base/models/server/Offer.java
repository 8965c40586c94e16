package com.alleren.base.models.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable coupon for a number package, travelling as the TX_OFFER extra. The pin is the
 * redeemed code, set by the client; the rest comes from the server.
 */
public class Offer implements Serializable {
	private static final long serialVersionUID = -4345562454323712780L;
	private String _pin;
	private String _name;
	private String _description;
	private ArrayList<NumberPackage> _packages;

	public String getPin() {
		return _pin;
	}
	public void setPin(String pin) {
		_pin = pin;
	}
	public String getName() {
		return _name;
	}
	public void setName(String name) {
		_name = name;
	}
	public String getDescription() {
		return _description;
	}
	public void setDescription(String description) {
		_description = description;
	}
	public List<NumberPackage> getPackages() {
		return _packages;
	}
	public void setPackages(ArrayList<NumberPackage> packages) {
		_packages = packages;
	}
}
