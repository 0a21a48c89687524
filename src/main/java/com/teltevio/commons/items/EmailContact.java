package com.teltevio.commons.items;

/** An e-mail address book entry, stored as a JsonItem of type EMAIL_CONTACT. */
public class EmailContact extends ClientSyncedEntity {
    private String _name;
    private String _email;

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getEmail() {
        return _email;
    }

    public void setEmail(String email) {
        _email = email;
    }
}
