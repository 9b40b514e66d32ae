/*
 * Checked exception holding a message or a wrapped cause.
 */
package com.garvilia.fipsnss;

public class FipsException extends Exception {

	FipsException(String msg) {
		super(msg);
	}

	FipsException(Exception e) {
		super(e);
	}
}
