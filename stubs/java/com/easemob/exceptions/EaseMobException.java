// Stand-in for the chat service SDK (com.easemob.exceptions): a refused or failed chat call.
package com.easemob.exceptions;

public class EaseMobException extends Exception {
	public EaseMobException(String message) {
		super(message);
	}
}
