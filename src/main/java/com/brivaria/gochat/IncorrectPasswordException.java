/*
 * Checked exception with no message, one of those GtokConnection.login declares.
 */
package com.brivaria.gochat;

public class IncorrectPasswordException extends Exception {
}
