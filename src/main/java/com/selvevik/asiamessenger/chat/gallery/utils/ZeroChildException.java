/*
 * Checked exception that can be created with or without a message.
 */
package com.selvevik.asiamessenger.chat.gallery.utils;

public class ZeroChildException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZeroChildException() {

	}

	public ZeroChildException(String message) {
		super(message);
	}
}
