/*
 * Raised for HTTP 999; its subclass ServerErrorException covers HTTP 500.
 */
package com.brivaria.gochat.yahoomessenger.exceptions;

import com.brivaria.gochat.GtokConnectionException;

public class BannedException extends GtokConnectionException {
}
