/*
 * Raised for JSON error code 28 or a 401 reporting session expiry.
 */
package com.brivaria.gochat.yahoomessenger.exceptions;

public class SessionExpiredException extends CredentialExpiredException {
}
