/*
 * Batches up to ten presence updates in four parallel arrays, where index i of every array
 * describes one contact and length counts the filled slots. addPresence appends at index length.
 * reset reuses the arrays by zeroing length without clearing them, so readers of the getters'
 * arrays must stop at length() rather than at the array size.
 */
package com.brivaria.gochat.yahoomessenger.data;

public class PresenceNotification {

    private String[] uids = new String[10];
    private int[] newPresences = new int[10];
    private String[] newSubnicks = new String[10];
    private String[] hashAvatars = new String[10];
    private int length = 0;

    public int length() {
        return length;
    }

    public String[] getUids() {
        return uids;
    }

    public int[] getNewPresences() {
        return newPresences;
    }

    public String[] getNewSubnicks() {
        return newSubnicks;
    }

    public String[] getHashAvatars() {
        return hashAvatars;
    }

    /**
     * An eleventh call without a reset throws ArrayIndexOutOfBoundsException, because the arrays
     * are fixed at ten slots.
     */
    public void addPresence(String uid, int newPresence, String subnick, String hashAvatar) {
        uids[length] = uid;
        newPresences[length] = newPresence;
        newSubnicks[length] = subnick;
        hashAvatars[length] = hashAvatar;
        length++;
    }

    public void reset() {
        length = 0;
    }

}
