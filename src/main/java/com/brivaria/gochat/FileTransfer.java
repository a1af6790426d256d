package com.brivaria.gochat;

/**
 * State of one file transfer, sent or received, as the connection keeps it
 * (GtokConnection.getFileTransferState). state is 0 while the file is moving, 1 while the offer
 * waits for an answer, 2 when it is done, -2 when it was denied or cancelled and -3 when it failed.
 */
public class FileTransfer {

	/** Id of the contact on the other side. */
	public String idPerson;

	/** Name of the file, without its folder. */
	public String fileName;

	/** Folder of the file, ending with a slash; null while a received file has no place yet. */
	public String path;

	/** Read by the threads moving the file, which stop as soon as it leaves 0. */
	public volatile int state;

	public volatile long bytesSent;

	public long bytesTotal;
}
