/*
 * Wraps the account web API: logging in, registering, resending an access code, reading account
 * info and saving a public name. Each public method builds its parameters, calls the HTTP client
 * asynchronously and handles the reply in a lambda. JSON boolean replies go through
 * handleBooleanResponse, which hands a result to the caller on the UI thread. A successful login
 * stores the credentials in AppConfig and posts AccountSavedEvent, and removeCredentials clears
 * them and posts AccountRemovedEvent.
 */
package com.teltevio.clientcore.synch;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.AppConfig;
import com.teltevio.clientcore.IAppEvent;
import com.teltevio.clientcore.IAppEventBus;
import com.teltevio.clientcore.services.IHttpClient;
import com.teltevio.clientcore.services.ILicenceManager;
import com.teltevio.commons.encoding.v2.PBMessagesV2;
import com.teltevio.commons.items.AccountCredentials;
import com.teltevio.commons.items.AccountInfo;
import com.teltevio.commons.items.rest.BooleanResult;
import com.teltevio.commons.items.rest.IntegerResult;
import com.teltevio.commons.utils.ByteArrayResponse;
import com.teltevio.commons.utils.ICallback;
import com.teltevio.commons.utils.JSon;
import com.teltevio.commons.utils.JSonRPCResult;
import com.teltevio.commons.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;

public class AccountManager implements IAccountManager {

  private IAppEventBus _appEventBus;
  private IHttpClient _httpClient;
  private ILicenceManager _licenceManager;

  /**
   * The event bus, HTTP client and licence manager are supplied here and kept for the life of the
   * instance.
   */
  public AccountManager(IAppEventBus appEventBus, IHttpClient httpClient, ILicenceManager licenceManager) {
    _appEventBus = appEventBus;
    _httpClient = httpClient;
    _licenceManager = licenceManager;
  }

  @Override
  public void authenticate(String email, String accessCode, final ICallback<BooleanResult> callback) {

    // The configured app language is appended to the endpoint path, so a language value of "en"
    // targets /webapi/login_en.
    String lang = AppConfig.getConfigValues().appLanguage;
    Map<String, String> params = new HashMap<>();
    params.put(LOGIN_PARAM_EMAIL, email);
    params.put(LOGIN_PARAM_PWD, accessCode);
    // The licence holder is sent alongside the login, with StringUtils.getStringValue applied to
    // whatever the licence manager returns.
    params.put("registeredEmail", StringUtils.getStringValue(_licenceManager.getLicencedTo()));
    String url = "/webapi/login_" + lang;
    _httpClient.callWebApiAsync(url, params, (JSonRPCResult response) -> {
      if (response.isSuccess()) {
        final BooleanResult result = JSon.fromJson(response.getJson(), BooleanResult.class);
        // Credentials are committed and AccountSavedEvent is posted before the caller's callback
        // is queued, so listeners and the caller see the saved account.
        if (result.getResult()) {
          onAuthenticateSuccessfull(email, accessCode);
        }
        AppComponents.getPlatformServices().runOnUIThread(() -> callback.call(result));
      } else {
        // A failed call shows the generic error and still answers the caller with false.
        handleBooleanResponse(response, callback);
      }
    });
  }

  @Override
  public void register(String email, final ICallback<BooleanResult> callback) {

    String lang = AppConfig.getConfigValues().appLanguage;
    Map<String, String> params = new HashMap<>();
    params.put(REGISTER_PARAM_EMAIL, email);
    // An unregistered licence sends isTrial "1" and a registered one sends "0".
    if (!_licenceManager.isRegistered()) {
      params.put("isTrial", "1");
    } else {
      params.put("isTrial", "0");
    }
    String url = "/webapi/register_" + lang;
    _httpClient.callWebApiAsync(url, params, (JSonRPCResult response) -> {
      handleBooleanResponse(response, callback);
    });
  }

  @Override
  public void resendAccessCode(String email, final ICallback<BooleanResult> callback) {

    String lang = AppConfig.getConfigValues().appLanguage;
    Map<String, String> params = new HashMap<>();
    params.put("email", email);
    String url = "/webapi/sendAccessCode_" + lang;
    _httpClient.callWebApiAsync(url, params, (JSonRPCResult response) -> {
      handleBooleanResponse(response, callback);
    });
  }

  @Override
  public void getAccountInfo(final ICallback<AccountInfo> callback, ICallback<Exception> errorCallback) {

    _httpClient.callBinWebApiAsync("/swebapi/get_account_info", null, (ByteArrayResponse response) -> {
      try {
        // Only a 200 status with a non-empty body is parsed; anything else throws with the
        // response message, which the catch below passes to errorCallback together with any parse
        // failure.
        if (response._statusCode == 200 && response._data != null && response._data.length > 0) {

          PBMessagesV2.AccountInfo accountInfoData = PBMessagesV2.AccountInfo.parseFrom(response._data);

          // Only the public name is copied from the protobuf message into AccountInfo.
          AccountInfo accountInfo = new AccountInfo();
          accountInfo.setPublicName(accountInfoData.getPublicName());

          Platform.runLater(() -> {
            callback.call(accountInfo);
          });
        }
        else {
          throw new RuntimeException(response.getMessage());
        }
      } catch (Exception e) {
        // Unlike the success path, the error callback is called directly inside the response
        // lambda, not through Platform.runLater.
        errorCallback.call(e);
      }
    });
  }

  @Override
  public void savePublicName(String name, Runnable successCallback, ICallback<Exception> errorCallback) {

    HashMap<String, String> params = new HashMap<>();
    params.put("publicName", name);
    _httpClient.callWebApiAsync("/swebapi/save_public_name", params, (JSonRPCResult response) -> {
      if(response.isSuccess()) {
        // Both outcomes call their callback directly inside the response lambda, without a hop to
        // the UI thread.
        successCallback.run();
      }
      else {
        errorCallback.call(new Exception(response.errorToString()));
      }
    });

  }

  @Override
  public void removeCredentials() {
    // Clearing and committing the config before posting AccountRemovedEvent means listeners
    // already see no stored credentials.
    AppConfig.getConfigValues().synchCredentials = null;
    AppConfig.commitConfigValues();
    _appEventBus.post(new AccountRemovedEvent());
  }

  private void onAuthenticateSuccessfull(String email, String accessCode) {

    AppConfig.getConfigValues().synchCredentials = new AccountCredentials(email, accessCode);
    AppConfig.commitConfigValues();
    _appEventBus.post(new AccountSavedEvent());
  }

  private void handleIntegerResponse(JSonRPCResult response, final ICallback<IntegerResult> callback) {
    if (response.isSuccess()) {
      final IntegerResult result = JSon.fromJson(response.getJson(), IntegerResult.class);
      AppComponents.getPlatformServices().runOnUIThread(() -> callback.call(result));
    }
  }

  /**
   * Both branches reply to the caller on the UI thread: on success with the parsed result, on
   * failure with false after the error handler shows the message.
   */
  private void handleBooleanResponse(JSonRPCResult response, final ICallback<BooleanResult> callback) {
    if (response.isSuccess()) {
      final BooleanResult result = JSon.fromJson(response.getJson(), BooleanResult.class);
      AppComponents.getPlatformServices().runOnUIThread(() -> callback.call(result));
    } else {
      AppComponents.getErrorHandler().showGenericErrorMessage(new Exception(response.errorToString()));
      AppComponents.getPlatformServices().runOnUIThread(() -> callback.call(new BooleanResult(false)));
    }
  }

  /**
   * Marker event with no data, posted after a successful login has stored its credentials.
   */
  public static class AccountSavedEvent implements IAppEvent {
  }

  public static class AccountRemovedEvent implements IAppEvent {
  }
}
