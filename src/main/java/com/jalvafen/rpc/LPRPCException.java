package com.jalvafen.rpc;

import java.util.List;
import java.util.Map;

/**
 * Raised by LPClient when a call fails, either with the API errors of the reply (per function
 * name) or with the cause of a failed request.
 */
public class LPRPCException extends Exception {

	private Map<String, List<String>> apiErrors;

	/**
	 * For failed requests; getApiErrors then returns null.
	 */
	public LPRPCException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Puts the map in the message, e.g. "API errors: {list=[Missing auth key]}".
	 */
	public LPRPCException(Map<String, List<String>> apiErrors) {
		super("API errors: " + apiErrors);
		this.apiErrors = apiErrors;
	}

	/**
	 * Null when the call failed for another reason than API errors.
	 */
	public Map<String, List<String>> getApiErrors() {
		return apiErrors;
	}

}
