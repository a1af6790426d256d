/*
 * A checked exception with no message or fields of its own; ChatTools.login declares it.
 */
package com.brivaria.gochat;

public class AuthenticationFailedException extends Exception {
}
