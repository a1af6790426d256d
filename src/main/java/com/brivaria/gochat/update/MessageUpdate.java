package com.brivaria.gochat.update;

import com.brivaria.gochat.MessageGroup;

// This allows to send different messages types to arrive to the update
// without many deals
public class MessageUpdate {

	/**
	 * Values for type, saying which kind of message update this is.
	 */
	public static final int TYPE_NEW_MESSAGE_GROUP = 0;
	public static final int TYPE_NEW_MESSAGE = 1;

	public MessageGroup msgGroup;

	public int type;

	public int index;

}
