/*
 * CredentialExpiredException subtype raised on a 403 reply naming InvalidLoginOrPassword.
 */
package com.brivaria.gochat.yahoomessenger.exceptions;

public class BadPasswordException extends CredentialExpiredException {
}
