/*
 * Tracks whether the client is logged in to the server and posts logged-in or logged-out events
 * when that flag changes. A login sends the stored account credentials as a form post to /login
 * and finishes in an asynchronous callback; a volatile flag stops a second login from starting
 * until that callback runs. Account events from the bus trigger a logout or an automatic login.
 */
package com.teltevio.clientcore.server;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.AppConfig;
import com.teltevio.clientcore.IAppEvent;
import com.teltevio.clientcore.Logger;
import com.teltevio.clientcore.services.IHttpClient;
import com.teltevio.clientcore.synch.AccountManager;
import com.teltevio.commons.items.AccountCredentials;
import com.teltevio.commons.utils.ICallback;
import com.google.common.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AppServerSession
{
	public static class LogggedInEvent implements IAppEvent {}
	public static class LogggedOutEvent implements IAppEvent {}
	
	public static class NoCredentialsException extends Exception {}
	private IHttpClient _httpClient;
    private boolean _isLogguedIn = false;

	public AppServerSession(IHttpClient httpClient)
	{
		this._httpClient = httpClient;
		
		// Registration lets the @Subscribe methods below receive account removed and saved events.
		AppComponents.getAppEventBus().register(this);
	}
	
	public void autoLogin()
	{
		try
		{
			// Goes through the session held by AppComponents with no callbacks, so the result only
			// shows through the logged-in and logged-out events.
			AppComponents.getAppServerSession().loginUser(null, null);
		}
		catch (NoCredentialsException e)
		{
			// pas de credentials, faut rien faire
		}
	}
	
	private volatile boolean _loginInProgress = false;
	public synchronized void loginUser(ICallback<Boolean> resultCallback, ICallback<Exception> errorCallback) throws NoCredentialsException
	{
		// A call made while a login is pending returns at once and invokes neither callback.
		if (_loginInProgress)
			return; // already in progress
		
		AccountCredentials credentials = AppConfig.getConfigValues().synchCredentials;
		if (credentials == null)
		{
			throw new NoCredentialsException();
		}
		
		// Set only after the credentials check, so a missing-credentials throw leaves later logins
		// possible; the response callback clears it first.
		_loginInProgress = true;

        Map<String,String> params = new HashMap<>();
        params.put("username",credentials.getEmail());
        params.put("password",credentials.getAccessCode());

        _httpClient.postFormAsync("/login", params, postResponse -> {
			_loginInProgress = false;

			if (postResponse.isSuccess())
			{
				// Only a body of exactly ok counts as authenticated; any other successful reply
				// marks the session logged out.
				boolean authenticated = StringUtils.equals(postResponse.getText(),"ok");
				setLogguedIn(authenticated);
				if (resultCallback != null)
					resultCallback.call(authenticated);
			}
			else
			{
				setLogguedIn(false);
				if (errorCallback != null)
					errorCallback.call(postResponse.getException());
			}
		});
	}
	
	public void logOut()
	{
		if (isLogguedIn())
		{
        	_httpClient.getTextAsynch("/logout", response -> {
				if (!response.isOk())
				{
					Logger.error("failed to logout: " + response.getStatusCode());
				}
			});
        	// The flag drops right away without waiting for the server reply; a failed logout is
        	// only logged.
        	setLogguedIn(false);
		}
	}
	
	@Subscribe
	public void onAccountRemoved(AccountManager.AccountRemovedEvent event)
	{
		logOut();
	}
	
	@Subscribe
	public void onAccountSaved(AccountManager.AccountSavedEvent event)
	{
		autoLogin();
	}
	
	
	public boolean isLogguedIn()
	{
		return _isLogguedIn;
	}

	
	public void setLogguedIn(boolean logguedIn)
	{
		// Events fire only on a real change, so repeated failed logins post a single logged-out
		// event.
		if (logguedIn == _isLogguedIn)
			return; // paresseux

		_isLogguedIn = logguedIn;
		if (_isLogguedIn)
		{
			AppComponents.getAppEventBus().post(new LogggedInEvent());
		}
		else
		{
			AppComponents.getAppEventBus().post(new LogggedOutEvent());
		}
	}


	public void onUnexpected403()
	{
		// Marks the session logged out first, then tries to log in again with the saved
		// credentials.
		setLogguedIn(false);
		autoLogin();
	}
	

}
