/*
 * Extends a FileTransfer record with a Yahoo id, a token, a relay IP and a flag for whether the
 * file is the user's own.
 */
package com.brivaria.gochat.yahoomessenger.data;

import com.brivaria.gochat.FileTransfer;

public class FileTransferSessionData extends FileTransfer {

    public String yahooId;
    public String token;
    public String relayIP;
    public boolean isMyFile;

}
