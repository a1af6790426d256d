package com.brivaria.gochat.yahoomessenger.exceptions;

import com.brivaria.gochat.GtokConnectionException;

/**
 * Thrown on any IOException during execute or while the reply's body is read, and for a null
 * request.
 */
public class TimeoutException extends GtokConnectionException {
}
