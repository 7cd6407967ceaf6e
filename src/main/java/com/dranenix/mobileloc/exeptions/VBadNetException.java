/*
 * Exception type that always passes the fixed code 50 to VidException, with an optional message or
 * wrapped cause.
 */
package com.dranenix.mobileloc.exeptions;

public class VBadNetException extends VidException {

	private static final long serialVersionUID = 1L;
	private static final int CODE = 50;

	public VBadNetException() {
		super(CODE);
	}

	public VBadNetException(String msg) {
		super(CODE, msg);
	}

	public VBadNetException(Throwable e) {
		super(CODE, e);
	}
}
