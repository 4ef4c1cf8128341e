/*
 * Unchecked and without a message; the dependency manager throws it once an added link forms a
 * cycle.
 */
package com.norbero.client.weave.servlet.dependency;

class CircularException extends RuntimeException {
	private static final long serialVersionUID = -4783049960136524499L;

	public CircularException() {

	}
}
