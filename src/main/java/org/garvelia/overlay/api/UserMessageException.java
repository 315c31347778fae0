/*
 * Carries an optional string resource id and its format arguments alongside a plain message.
 * message uses the resource whenever the id is non-zero, and messageOf applies this to any
 * Throwable.
 */
package org.garvelia.overlay.api;

import android.content.Context;

import java.io.IOException;

/**
 * An error whose message can be shown to the user, optionally taken from
 * a string resource.
 */
public class UserMessageException extends IOException {

	private final int messageRes;
	private final Object[] args;

	public UserMessageException(String message) {
		// An id of 0 means there is no resource, so message returns the plain text.
		this(0, message);
	}

	public UserMessageException(int messageRes, String message, Object... args) {
		super(message);
		this.messageRes = messageRes;
		this.args = args;
	}

	/** Returns a message for the user: our own message, else the exception's message or its class name. */
	public static String messageOf(Context context, Throwable exception) {
		if (exception instanceof UserMessageException) {
			return ((UserMessageException) exception).message(context);
		}
		// For other exceptions, a null message is replaced by the simple class name, for example
		// SocketTimeoutException.
		return exception.getMessage() == null
				? exception.getClass().getSimpleName() : exception.getMessage();
	}

	public String message(Context context) {
		return messageRes == 0 ? getMessage() : context.getString(messageRes, args);
	}
}
