/*
 * Raised for HTTP 500; catch blocks for BannedException also receive it.
 */
package com.brivaria.gochat.yahoomessenger.exceptions;

public class ServerErrorException extends BannedException {
}
