/*
 * Raised on HTTP 401 without session expiry, and on execute's IllegalStateException.
 */
package com.brivaria.gochat.yahoomessenger.exceptions;

import com.brivaria.gochat.GtokConnectionException;

public class CredentialExpiredException extends GtokConnectionException {
}
