/*
 * Holds one messaging session's mutable state as public fields: a login flag, OAuth
 * authentication, cookie, crumb, session and login IDs, and server addresses.
 */
package com.brivaria.gochat.yahoomessenger.data;

public class SessionData {

    public Integer loggedIn;
    public YahooMessengerAuthentication authentication;
    public String cookie;
    public String crumb;
    public String sessionID;
    public String[] profileLoginIDs;
    public String primaryLoginID;
    public String fieldsBuddyList;
    public String notifyServer;
    public String requestServer;
    public String im;
    public String notifyServerToken;

}
