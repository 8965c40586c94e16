package com.alleren.base.models.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable coupon that grants credit packages. The list has a concrete element type so that
 * fastjson builds CreditPackage objects.
 */
public class CreditsOffer implements Serializable {
	private static final long serialVersionUID = -4345562454323712779L;
	private String _id;
	private String _name;
	private ArrayList<CreditPackage> _packages;

	public String getId() {
		return _id;
	}
	public void setId(String id) {
		_id = id;
	}
	public String getName() {
		return _name;
	}
	public void setName(String name) {
		_name = name;
	}
	public List<CreditPackage> getPackages() {
		return _packages;
	}
	public void setPackages(ArrayList<CreditPackage> packages) {
		_packages = packages;
	}
}
