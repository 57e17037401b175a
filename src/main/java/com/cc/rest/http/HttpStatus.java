/*
 * Names HTTP statuses; value() gives the numeric code, 400 for BAD_REQUEST.
 */
package com.cc.rest.http;

public enum HttpStatus {

	BAD_REQUEST(400);

	private final int value;

	private HttpStatus(int value) {
		this.value = value;
	}

	public int value() {
		return this.value;
	}
}
