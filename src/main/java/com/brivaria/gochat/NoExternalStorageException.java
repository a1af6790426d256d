/*
 * Checked exception with only a no-argument constructor, carrying no message or cause.
 */
package com.brivaria.gochat;

public class NoExternalStorageException extends Exception {
}
