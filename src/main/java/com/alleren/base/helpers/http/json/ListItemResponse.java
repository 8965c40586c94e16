package com.alleren.base.helpers.http.json;

import java.util.List;

/**
 * Server reply of the shape {success, message, data}, with a list of items as data. Parse it with
 * JSON.parseObject(text, new TypeReference<ListItemResponse<T>>(){}).
 */
public class ListItemResponse<T> {
    private boolean _success;
    private String _message;
    private List<T> _data;

    public boolean isSuccess() {
        return _success;
    }

    public void setSuccess(boolean success) {
        _success = success;
    }

    public boolean isError() {
        return !_success;
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        _message = message;
    }

    public List<T> getData() {
        return _data;
    }

    public void setData(List<T> data) {
        _data = data;
    }
}
