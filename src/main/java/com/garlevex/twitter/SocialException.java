package com.garlevex.twitter;

/**
 * Thrown by a social backend, such as a BaseProvider, when an operation fails.
 */
public class SocialException extends Exception {
	/**
	 * Checked, so every caller of a failing operation must handle it.
	 */
	public SocialException(String message) {
		super(message);
	}
}
