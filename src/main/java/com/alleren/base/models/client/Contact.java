/*
 * Holds a contact's id, name, number, photo URI and a virtual flag; every setter returns the same
 * object, so calls can be chained while building one.
 */
package com.alleren.base.models.client;

import android.net.Uri;

public class Contact {
	private String _id;
	private String _name;
	private String _number;
	private Uri _photo;
	private boolean _virtual;
	
	public boolean isVirtual() {
		return _virtual;
	}
	public Contact setVirtual(boolean v) {
		_virtual = v;
		return this;
	}
	public String getId() {
		return _id;
	}
	public Contact setId(String value) {
		_id = value;
		return this;
	}	
	public String getName() {
		return _name;
	}
	public Contact setName(String name) {
		_name = name;
		return this;
	}
	public String getNumber() {
		return _number;
	}
	public Contact setNumber(String number) {
		_number = number;
		return this;
	}
	public boolean hasPhoto() {
		return _photo != null;
	}
	public Uri getPhoto() {
		return _photo;
	}
	public Contact setPhoto(Uri _photo) {
		this._photo = _photo;
		return this;
	}
	/**
	 * A null string leaves any photo already set in place instead of clearing it, so hasPhoto
	 * keeps its earlier answer.
	 */
	public Contact setPhoto(String value){
		if(value != null) {
			_photo = Uri.parse(value);
		}
		return this;
	}
}
