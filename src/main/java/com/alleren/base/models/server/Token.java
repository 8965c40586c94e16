/*
 * Holds a single token string in a mutable bean with a getter and setter.
 */
package com.alleren.base.models.server;

public class Token {

    private String _token;

    public String getToken() {
        return _token;
    }

    public void setToken(String token) {
        _token = token;
    }
}
