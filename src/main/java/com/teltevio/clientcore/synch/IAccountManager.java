/*
 * Declares account operations, namely sign-in, registration, access-code resend, account info
 * loading, public name saving and credential removal, with results delivered through callbacks;
 * the constants hold request parameter names.
 */
package com.teltevio.clientcore.synch;

import com.teltevio.commons.items.AccountInfo;
import com.teltevio.commons.items.rest.BooleanResult;
import com.teltevio.commons.utils.ICallback;

public interface IAccountManager {

    String LOGIN_PARAM_REGISTERED_EMAIL = "registeredEmail";
    /**
     * Has the same value as REGISTER_PARAM_EMAIL.
     */
    String LOGIN_PARAM_EMAIL = "email";
    String LOGIN_PARAM_PWD = "accessCode";

    String REGISTER_PARAM_EMAIL = "email";
    String REGISTER_PARAM_IS_TRIAL = "isTrial";

    void authenticate(String accountId, String pwd, ICallback<BooleanResult> authenticatedCallback);

    void register(String email, ICallback<BooleanResult> onRegisterCallback);

    void resendAccessCode(String email, ICallback<BooleanResult> onResendAccessCode);

    /**
     * Success and failure go to separate callbacks.
     */
    void getAccountInfo(ICallback<AccountInfo> onAccountInfoLoadSuccess, ICallback<Exception> onAccountInfoLoadFailure);

    void savePublicName(String publicName, Runnable onSavingSuccess, ICallback<Exception> onSavingFailure);

    void removeCredentials();
}
