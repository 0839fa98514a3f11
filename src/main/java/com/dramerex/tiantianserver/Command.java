/*
 * Constants shared by the service: the log tag, the UDP port and buffer size, and the broadcast
 * action and extra key that carry received text.
 */
package com.dramerex.tiantianserver;

public interface Command {
	static final String TAG = "Tiantian";

	static final int SERVERPORT = 6000;
	/**
	 * Datagrams longer than this are truncated when received.
	 */
	static final int MAX_BUFFER_LENGTH = 512;
	
	static final String ACTION_IME_START = "com.dramerex.tiantianserver.action.IME_START";
	
	// broadcast action carrying the text to input
	static final String ACTION_IME_INPUT = "com.dramerex.ttime.action.INPUT";

	// intent extra keys; EXTRA_CONTENT holds the text to input
	static final String KEY_INTENT = "input_status";
	static final String EXTRA_CONTENT = "input_content";
}
