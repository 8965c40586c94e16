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
	private ArrayList<CreditPackage> _packages;

	public List<CreditPackage> getPackages() {
		return _packages;
	}
	public void setPackages(ArrayList<CreditPackage> packages) {
		_packages = packages;
	}
}
