/*
 * A checked exception that carries only a message, with no cause attached.
 */
package com.zaltelix;

/**
 * Raised by the tasks and ZalteLixConnection when an upload cannot go on. The tasks catch it and
 * log its message as the reason of the failed result.
 */
public class ZalteLixException extends Exception {

	public ZalteLixException(String message) {
		super(message);
	}
}
