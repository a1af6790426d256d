/*
 * Pairs a public status string with an int state, both given initial values.
 */
package com.brivaria.gochat.yahoomessenger.data;

public class StateStatus {

    public String status = "ESTADO DEL CONSTRUCTOR";
    public int state = 1987654;
}
