/*
 * Pairs an avatar image's raw bytes with its hash string, both public and mutable.
 */
package com.brivaria.gochat.yahoomessenger.data;

public class Avatar {
    public byte[] avatar;
    public String hash;

    public Avatar(byte[] avatar, String hash) {
        this.avatar = avatar;
        this.hash = hash;
    }
}
