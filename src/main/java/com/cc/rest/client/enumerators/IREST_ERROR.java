package com.cc.rest.client.enumerators;

/**
 * An error that {@code CCRestException} carries as its {@code RestError}.
 */
public interface IREST_ERROR {

	String getCode();

	String getMessage();

	/**
	 * Detail meant for developers, kept apart from the message.
	 */
	String getDeveloperMessage();
}
