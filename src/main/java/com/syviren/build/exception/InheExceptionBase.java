/*
 * Unchecked exception whose message is the numeric code, followed by ": " and the text when a
 * message is given.
 */
package com.syviren.build.exception;

public class InheExceptionBase extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InheExceptionBase(int code, String msg) {
		super(code + ": " + msg);
	}

	public InheExceptionBase(Integer code) {
		super(String.valueOf(code));
	}
}
