/*
 * Declares the HTTP operations the client uses against its server on top of an OkHttp client:
 * blocking and callback-based downloads, text gets, form posts, JSON-RPC web API calls and binary
 * posts. StringResponse carries the outcome of a text request, either a body with its status code
 * or the exception that stopped it.
 */
package com.teltevio.clientcore.services;

import com.teltevio.commons.utils.ByteArrayResponse;
import com.teltevio.commons.utils.ICallback;
import com.teltevio.commons.utils.JSonRPCResult;
import com.teltevio.commons.utils.PostResponse;

import java.io.File;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public interface IHttpClient
{
	@FunctionalInterface
	public interface ICancellableDownloadProgressListener
	{
		/**
		 * Receives progress as complete out of total; the boolean it returns goes back to the
		 * downloader.
		 */
		boolean onDownload(long complete, long total);
	}

    OkHttpClient getOkHttpClient();
	
	byte[] downloadFile(String url) throws Exception;

	void downloadFileToTempFileAsynch(String url, ICallback<File> callback);

	void downloadFileToFile(String url, File outFile, ICancellableDownloadProgressListener progressListener) throws Exception;

	StringResponse getText(String url) throws Exception;

	void getAsynch(String url, ICallback<byte[]> callback);

	void getTextAsynch(String url, ICallback<StringResponse> callback);

	void postFormAsync(String url, Map<String, String> params, ICallback<PostResponse> callback);
	
	Request callWebApiAsync(String method, Map<String, String> params, ICallback<JSonRPCResult> callback);

	Request callWebApiAsync( String method, boolean runOnUIThread, Map<String, String> params, ICallback<JSonRPCResult> callback);
	
	Call callBinWebApiAsync(String url, Object data, ICallback<ByteArrayResponse> callback);
    
	JSonRPCResult callWebApi(String method, Map<String, String> params) throws Exception;
	
	ByteArrayResponse callBinWebApi( String url, RequestBody body) throws Exception;
   
	ByteArrayResponse callBinWebApi(String method, Map<String, String> params) throws Exception;

	ByteArrayResponse postBinaryMessage(String path, String paramName, byte[] body) throws Exception;
	
	void onShutdown();

	
	class StringResponse
	{
		private final String _response;
		private final int _statusCode;
		private Exception _exception;

		public StringResponse(String response, int statusCode)
		{
			super();
			this._response = response;
			this._statusCode = statusCode;
		}
		
		
		/**
		 * Failure form with no body and status 0, so isOk is false whatever the exception.
		 */
		public StringResponse(Exception exception)
        {
			_response = null;
			_statusCode = 0;
			_exception = exception;
		}
		
		
		public String getResponse()
		{
			return _response;
		}
		public int getStatusCode()
		{
			return _statusCode;
		}

		public boolean isOk()
		{
			// Success needs both a 200 status and no exception; a 404 or 500 reply, or a request
			// that failed, gives false.
			return (_statusCode == 200) && (_exception == null);
		}
	}

}
