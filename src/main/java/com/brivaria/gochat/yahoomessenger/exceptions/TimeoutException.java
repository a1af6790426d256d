package com.brivaria.gochat.yahoomessenger.exceptions;

import com.brivaria.gochat.GtokConnectionException;

/**
 * Thrown on any IOException during execute and for a null request.
 */
public class TimeoutException extends GtokConnectionException {
}
