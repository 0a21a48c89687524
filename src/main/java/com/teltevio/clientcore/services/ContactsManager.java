/*
 * Stores email contacts as JSON items in the local database and reads them back, running each
 * query or write as an SqlTask through SqlExecutor. Every write posts a ContactModifiedEvent after
 * the database call returns, and list results and completion callbacks arrive through the task's
 * second function.
 */
package com.teltevio.clientcore.services;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.IAppEvent;
import com.teltevio.clientcore.data.SqlExecutor;
import com.teltevio.clientcore.data.SqlTask;
import com.teltevio.commons.items.EmailContact;
import com.teltevio.commons.items.JsonItem;
import com.teltevio.commons.utils.ICallback;
import com.teltevio.commons.utils.JSon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ContactsManager implements IContactsManager
{
	public static class ContactModifiedEvent implements IAppEvent {}
	
	@Override
	public void getContactList(ICallback<List<EmailContact>> callback)
	{
		try
		{
			// Forces EmailContact's static initializer to run before any contact is parsed from
			// JSON.
			Class.forName(EmailContact.class.getName()); // Trigger static class initializer
			
			SqlExecutor.run(new SqlTask<>(() ->
			{
				return AppComponents.getJsonItemsDAO().getJsonItemsByType(JsonItem.ItemType.EMAIL_CONTACT.getVal());
			}, (items) ->
			{
				List<EmailContact> contacts = new ArrayList<>(items.size());
				for (JsonItem item : items)
				{
					// Each stored JSON payload becomes a contact, then the item hands its own
					// stored fields to it through toClientSynchedEntity.
					EmailContact contact = JSon.fromJson(item.getJsonData(), EmailContact.class);
					item.toClientSynchedEntity(contact);
					
					contacts.add(contact);
				}
				// The callback always gets a list, empty when no contact items exist.
				callback.call(contacts);
			}));

		} catch (ClassNotFoundException e)
		{
			AppComponents.getErrorHandler().showGenericErrorMessage(e);
		}
	}
	
	@Override
	public void addContact(EmailContact contact, Runnable callback)
	{
		JsonItem item = new JsonItem(contact,JsonItem.ItemType.EMAIL_CONTACT);
		
		SqlExecutor.run(new SqlTask<>(() ->
		{
			AppComponents.getJsonItemsDAO().addItem(item);
			AppComponents.getAppEventBus().post(new ContactModifiedEvent());
			return null;
		}, (result) ->
		{
			callback.run();
		}));
 
	}
	
	@Override
	public void deleteContact(UUID contactId)
	{
		SqlExecutor.run(new SqlTask<>(() ->
		{
			// There is no completion callback here; callers learn of the delete only through
			// ContactModifiedEvent.
			AppComponents.getJsonItemsDAO().deleteItem(contactId);
			AppComponents.getAppEventBus().post(new ContactModifiedEvent());
			return null;
		}));
	}
	
	@Override
	public void updateContact(EmailContact editedContact, Runnable callback)
	{
		JsonItem item = new JsonItem(editedContact,JsonItem.ItemType.EMAIL_CONTACT);
		
		SqlExecutor.run(new SqlTask<>(() ->
		{
			AppComponents.getJsonItemsDAO().updateItem(item);
			AppComponents.getAppEventBus().post(new ContactModifiedEvent());
			return null;
		}, (result) ->
		{
			callback.run();
		}));
	}
	
}
