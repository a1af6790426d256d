/*
 * Appends text lines to a debug log file in the app's internal files folder, doing the writes on a
 * worker thread rather than the caller's. A lazily created singleton opens the file once through
 * AppendFileStream and wraps it in a DataOutputStream that all writes share. The same constructor
 * creates the WorkerThread that runs those writes. initDebug only forces this setup; addLog also
 * triggers it before queueing.
 */
package com.brivaria.gochat.tools;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import com.brivaria.gochat.GtokApplication;

public class DebugLog {

    private class AppendFileStream extends OutputStream {
	RandomAccessFile fd;
	public AppendFileStream(File file) throws FileNotFoundException {
	    fd = new RandomAccessFile(file, "rw");
	    try {
		// Moving to the end before the first write keeps earlier log contents instead of
		// overwriting them.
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
    

    public static final String LOG_FILE = "debug_log.txt";

    private static WorkerThread mThread;

    private static DebugLog mInstance = null;
    private static DataOutputStream mWriter;

    /**
     * Opens the log file in the app's data folder for appending and starts the thread that writes
     * to it.
     */
    private DebugLog() {
	try {
	    // If the file cannot be opened, mWriter stays null while the thread is still created.
	    mWriter = new DataOutputStream(new AppendFileStream(new File(GtokApplication.getInstance().getFilesDir(), LOG_FILE)));
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	}
	mThread = new WorkerThread();
    }

    private static DebugLog getInstance(){

	if(mInstance == null) {
	    mInstance = new DebugLog();
	}

	return mInstance;
    }

    public static void initDebug(){
	getInstance();
    }

    /**
     * Queues the message, one line of the log file, on the log's thread.
     */
    public static void addLog(final String message){
	getInstance();
	mThread.post(new Runnable() {
	    public void run() {
		try {
		    // Each message is converted with the platform default charset and ends with a newline.
		    mWriter.write((message + "\n").getBytes());
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	});
    }
}
