/*
 * Raised for an HTTP 403 whose body lacks InvalidLoginOrPassword.
 */
package com.brivaria.gochat.yahoomessenger.exceptions;

import com.brivaria.gochat.GtokConnectionException;

public class NotAllowException extends GtokConnectionException {
}
