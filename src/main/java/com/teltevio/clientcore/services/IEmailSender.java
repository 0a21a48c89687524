/*
 * Declares sending a plain-text message to several contacts, reporting success as a Boolean
 * callback.
 */
package com.teltevio.clientcore.services;

import com.teltevio.commons.items.EmailContact;
import com.teltevio.commons.utils.ICallback;

import java.util.List;

public interface IEmailSender
{
	void emailPlainTextRecipe(List<EmailContact> recipients, String subject, String messageBody, ICallback<Boolean> callback);


}
