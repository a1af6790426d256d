package com.brivaria.gochat;

/**
 * Names of the built-in groups of the friend list. The leading characters sort them after the
 * contacts' own groups, Other contacts first and Offline last.
 */
public class FriendGroupsAdapter {

	public static final String OTHER_CONTACTS = "\uFFFDOTHER_CONTACTS";
	public static final String OFFLINE = "\uFFFD\uFFFDOFFLINE";

}
