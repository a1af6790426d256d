/*
 * Connection exception raised by HttpRequestPerformer when the server answers HTTP 400.
 */
package com.brivaria.gochat.yahoomessenger.exceptions;

import com.brivaria.gochat.GtokConnectionException;

public class BadRequestException extends GtokConnectionException {
}
