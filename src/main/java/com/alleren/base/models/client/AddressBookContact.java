package com.alleren.base.models.client;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alleren.base.AllerenApp;
import com.alleren.base.helpers.http.SyncRestHelper;

import java.io.Serializable;

/**
 * Serializable entry of the app's own address book (table contacts), travelling as the
 * XTRAS_CONTACT extra. numbers holds the text of a JSON array, e.g. ["+15551234567"].
 */
public class AddressBookContact implements Serializable {
	private static final long serialVersionUID = -2888690868212301357L;
	private static final String TAG = AddressBookContact.class.getName();

	private String _id;
	private String _acc;
	private String _name;
	private String _numbers;
	/** The uploaded photo's address, or null. */
	private String _photo;
	/** A file path, content:// or android.resource:// address on this device, or null. */
	private String _localPhoto;

	public String getId() {
		return _id;
	}
	public void setId(String id) {
		_id = id;
	}
	public String getAcc() {
		return _acc;
	}
	public void setAcc(String acc) {
		_acc = acc;
	}
	public String getName() {
		return _name;
	}
	public void setName(String name) {
		_name = name;
	}
	public String getNumbers() {
		return _numbers;
	}
	public void setNumbers(String numbers) {
		_numbers = numbers;
	}
	public String getPhoto() {
		return _photo;
	}
	public void setPhoto(String photo) {
		_photo = photo;
	}
	public String getLocalPhoto() {
		return _localPhoto;
	}
	public void setLocalPhoto(String localPhoto) {
		_localPhoto = localPhoto;
	}

	/**
	 * PUT {api}/contacts/{id} with this contact as the JSON body, numbers sent as a real array.
	 * Blocks until the server answers, so call it off the main thread.
	 */
	public void saveToServer(Context context) {
		JSONObject body = (JSONObject) JSON.toJSON(this);
		if (_numbers != null) {
			body.put("numbers", JSON.parseArray(_numbers));
		}
		new SyncRestHelper(context).from(AllerenApp.getApi() + "/contacts/" + _id)
				.withMethod(SyncRestHelper.Method.PUT).withCredentials().withObject(body)
				.onSuccess(new SyncRestHelper.SuccessHandler() {
					@Override
					public void onSuccess(String response) {
						Log.d(TAG, "Saved contact " + _id + " on the server");
					}
				})
				.onError(new SyncRestHelper.ErrorHandler() {
					@Override
					public void onError(String response) {
						Log.e(TAG, "Could not save contact " + _id + " on the server");
					}
				})
				.execute();
	}
}
