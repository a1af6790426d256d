package com.brivaria.gochat.view;

/**
 * Implemented by the screen that holds an OpenChatsView, to tell it how to behave.
 */
public interface OpenChatsViewHelper {

	/**
	 * Whether the open chats view is hidden when its last chat is closed.
	 */
	public boolean hideOpenChatsWhenEmpty();
}
