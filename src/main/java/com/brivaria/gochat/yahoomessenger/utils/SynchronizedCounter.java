package com.brivaria.gochat.yahoomessenger.utils;

/**
 * Every access locks this, so increment and decrement cannot lose updates. The count has no bounds
 * and overflows like a plain int.
 */
public class SynchronizedCounter 
{
	private int count;
		
	public SynchronizedCounter(int i) 
	{
		this.count = i;
	} //constructor
	
	public int getCount() {
		synchronized (this)
		{return count;}
	}
	
	public void setCount(int i) {
		synchronized (this)
		{count = i;}
	}
	
	//A Synchronized Increment
	public void increment() {
		synchronized (this)
		{count++;}
	} //Increment
	
	//A Synchronized Decrement
	public void decrement() {
		synchronized(this) {
			this.count--;
		}
	} //decrement	
} //class SynchronizedCounter
