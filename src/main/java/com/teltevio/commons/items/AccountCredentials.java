/*
 * Email and access code are set once by the constructor and only read afterwards, as there are no
 * setters.
 */
package com.teltevio.commons.items;

public class AccountCredentials {
    private String _email;
    private String _accessCode;

    public AccountCredentials(String email, String accessCode) {
        _email = email;
        _accessCode = accessCode;
    }

    public String getEmail() {
        return _email;
    }

    public String getAccessCode() {
        return _accessCode;
    }
}
