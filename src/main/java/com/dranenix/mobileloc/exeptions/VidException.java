package com.dranenix.mobileloc.exeptions;

/**
 * An error of the app carrying the server's or the XMPP server's error code.
 */
public class VidException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	public VidException(int code) {
		super("code " + code);
		this.code = code;
	}

	public VidException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public VidException(int code, Throwable e) {
		super(e);
		this.code = code;
	}

	public VidException(String msg) {
		super(msg);
	}

	public int getCode() {
		return code;
	}
}
