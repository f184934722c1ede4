package com.pridero.ehome.proto;

/**
 * Protocol level failure. Status 3 marks a wrong password (Packet maps it to errNo 3).
 */
public class DsProtocolException extends Exception {
	private static final long serialVersionUID = 1L;
	private int status = 0;

	public DsProtocolException(String msg) {
		super(msg);
	}

	public DsProtocolException(Exception e) {
		super(e);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
