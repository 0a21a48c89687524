/*
 * Builds one asynchronous web API request that emails a subject and plain-text body to a list of
 * contacts through the injected HTTP client, then reduces the JSON-RPC result to a success flag
 * for the caller.
 */
package com.teltevio.clientcore.services;

import com.teltevio.commons.items.EmailContact;
import com.teltevio.commons.utils.ICallback;
import com.teltevio.commons.utils.JSonRPCResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmailSender implements IEmailSender
{
	private IHttpClient _httpClient;

	public EmailSender(IHttpClient httpClient)
	{
		this._httpClient = httpClient;
	}
	
	// all recipients are sent in a single request, separated by "|"
    @Override
	public void emailPlainTextRecipe(List<EmailContact> recipients, String subject, String messageBody, ICallback<Boolean> callback)
	{
		StringBuilder to = new StringBuilder();
		for(EmailContact emailContact : recipients)
		{
			// The bar goes before every address but the first, so contacts a and b give "a|b", and
			// an empty list sends an empty "to".
			if (to.length() > 0)
				to.append("|");
			
			to.append(emailContact.getEmail());
		}
		
        Map<String,String> params = new HashMap<>();
        params.put("to", to.toString());
        params.put("subject", subject);
        params.put("messageBody", messageBody);
        
        _httpClient.callWebApiAsync( "/swebapi/email_recipe.html", params, (JSonRPCResult value) ->
        {
        	callback.call(value.isSuccess());
        });
	}
}
