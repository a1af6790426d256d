/*
 * Checked exception with no message, declared by many GtokConnection methods and by
 * GtokChat.sendMessage.
 */
package com.brivaria.gochat;

public class GtokConnectionException extends Exception {
}
