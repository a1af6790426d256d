package com.brivaria.gochat;

/**
 * A thread whose loop runs while stop is unset; GtokService sets stop to end it.
 */
public class StoppableThread extends Thread {
	public boolean stop = false;
}
