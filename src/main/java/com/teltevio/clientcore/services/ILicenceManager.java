/*
 * Declares licence and trial handling: registration state, trial expiry and remaining days, status
 * messages, registering a user name and email, and resending a key with separate success and error
 * callbacks.
 */
package com.teltevio.clientcore.services;

import com.teltevio.clientcore.InvalidLicenceException;
import com.teltevio.commons.utils.ICallback;

public interface ILicenceManager
{

	void init();

	boolean isRegistered();

	boolean isTrialExpired();

	String getLicencedTo();

	long getTrialDaysRemaining();

	RegistrationSuccess registerSoftware(String userName, String email) throws InvalidLicenceException, Exception;

	String getLicenceStatusMsg();

	String getTrialModeMessage();
	
	void resendKey(String email, ICallback<Boolean> callback, Runnable onError);

	class RegistrationSuccess
	{
		public final boolean _keyWasUpgraded;

		public RegistrationSuccess(boolean keyWasUpgraded)
		{
			_keyWasUpgraded = keyWasUpgraded;
		}

	}


}
