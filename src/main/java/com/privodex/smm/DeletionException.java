/*
 * Checked exception raised while handling a deletion. It carries a type code, TYPE_BLOCKED or
 * TYPE_ERROR, and the subject object involved, both fixed by the constructor and exposed through
 * getters.
 */
package com.privodex.smm;

public class DeletionException extends Exception {
	private int type;
	private Object subject;
	
	
	
	public static final int TYPE_BLOCKED = 1;
	public static final int TYPE_ERROR = 2;
	
	public DeletionException (String message, int type, Object subject) {
		super(message);
		this.type = type;
		this.subject = subject;
	}

	@Override
	public String getMessage() {
		return super.getMessage();
	}

	public Object getSubject() {
		return subject;
	}

	public int getType() {
		return type;
	}
}
