package com.brivaria.gochat.tools;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class DebugLog {

    /**
     * Mode "rw" creates the file if it is missing. Seeking to the end makes writes append, but if
     * the seek fails, writes start at offset 0 and overwrite.
     */
    private class AppendFileStream extends OutputStream {
	RandomAccessFile fd;
	public AppendFileStream(File file) throws FileNotFoundException {
	    fd = new RandomAccessFile(file, "rw");
	    try {
		fd.seek(fd.length());
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
	
	@Override
	public void write(byte[] buffer) throws IOException {
	    fd.write(buffer);
	}
	
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
	    fd.write(buffer, offset, count);
	}
	
	@Override
	public void write(int oneByte) throws IOException {
	    fd.write(oneByte);
	}
	
	@Override
	public void close() throws IOException {
	    fd.close();
	}
    }
    

    private static WorkerThread mThread;

    private static DebugLog mInstance = null;
    private static DataOutputStream mWriter;

    private DebugLog() {
    }

    /**
     * Lazy singleton, not synchronized.
     */
    private static DebugLog getInstance(){

	if(mInstance == null) {
	    mInstance = new DebugLog();
	}

	return mInstance;
    }

    public static void initDebug(){
	getInstance();
    }

    public static void addLog(String message){
    }
}
