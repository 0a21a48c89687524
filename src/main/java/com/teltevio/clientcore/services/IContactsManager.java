/*
 * Declares contact-list operations: fetching, adding and updating report through callbacks, while
 * deletion by UUID takes none.
 */
package com.teltevio.clientcore.services;

import com.teltevio.commons.items.EmailContact;
import com.teltevio.commons.utils.ICallback;

import java.util.List;
import java.util.UUID;

public interface IContactsManager
{

	void getContactList(ICallback<List<EmailContact>> callback);

	void addContact(EmailContact contact, Runnable callback);

	void deleteContact(UUID contactId);

	void updateContact(EmailContact editedContact, Runnable callback);

}
