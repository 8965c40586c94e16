/*
 * Serializable credit package with an id, a store id, a name, and two separate amounts, a price
 * and a value, which are stored independently and never derived from each other here.
 */
package com.alleren.base.models.server;

import java.io.Serializable;

public class CreditPackage  implements Serializable{
	private static final long serialVersionUID = -4345562454663012240L;
	private String _id;
	private String _storeId;
	private String _name;
	/**
	 * No range checks are made; any double is kept as given.
	 */
	private double _price;
	private double _value;
	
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
	public String getName() {
		return _name;
	}
	public void setName(String name) {
		_name = name;
	}
	public double getPrice() {
		return _price;
	}
	public void setPrice(double price) {
		_price = price;
	}
	public double getValue() {
		return _value;
	}
	public void setValue(double value) {
		_value = value;
	}
}
