/*
 * Carries one contact together with an event byte, ADD or REMOVE.
 */
package com.brivaria.gochat.update;

import com.brivaria.gochat.Person;

public class GroupUpdate {
	
	public static final byte ADD = 0;
	public static final byte REMOVE = 1;
	
	public Person contact;
	public byte event;

}
