package com.alleren.base.helpers.http.json;

/**
 * Server reply of the shape {success, message, data}, with one item as data. Parse it with
 * JSON.parseObject(text, new TypeReference<SingleItemResponse<T>>(){}).
 */
public class SingleItemResponse<T> {
    private boolean _success;
    private String _message;
    private T _data;

    public boolean isSuccess() {
        return _success;
    }

    public void setSuccess(boolean success) {
        _success = success;
    }

    /**
     * Always the opposite of isSuccess; a reply without a success field is an error.
     */
    public boolean isError() {
        return !_success;
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        _message = message;
    }

    public T getData() {
        return _data;
    }

    public void setData(T data) {
        _data = data;
    }
}
