/*
 * Checked exception that wraps the status code and message of a ByteArrayResponse.
 */
package com.teltevio.clientcore.synch;

import com.teltevio.commons.utils.ByteArrayResponse;

class UnexpectedServerResponse extends Exception {

	private final int statusCode;

	UnexpectedServerResponse(ByteArrayResponse response) {
		// The message is the status code, a space, then the response's own message.
		super(response._statusCode + " " + response.getMessage());
		this.statusCode = response._statusCode;
	}
}
