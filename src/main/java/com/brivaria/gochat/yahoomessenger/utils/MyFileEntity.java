/*
 * Supplies a file as an HTTP request body for uploads, writing it straight to the connection and
 * reporting progress along the way. writeTo wraps the target stream in CountingOutputStream, whose
 * writes feed a TransferListener built from the file length, session id and target. doWriteTo then
 * copies the file in 4096-byte blocks. Copying goes on only while the matching
 * FileTransferSessionData in YahooManager's fileTransferSession stays at state 0, so changing that
 * state ends the upload early. Only writeTo produces content: getContent and consumeContent throw
 * IOException.
 */
package com.brivaria.gochat.yahoomessenger.utils;

import android.util.Log;

import com.brivaria.gochat.yahoomessenger.TransferListener;
import com.brivaria.gochat.yahoomessenger.YahooManager;
import com.brivaria.gochat.yahoomessenger.data.FileTransferSessionData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class MyFileEntity implements HttpEntity {

    private final File file;
    private final Header contentType;
    private final Long sessionId;
    private final String target;

    public MyFileEntity(final File file, final Long sessionId, final String target) {
        super();
        this.file = file;
        this.contentType = new BasicHeader("Content-Type", "application/octet-stream");
        this.sessionId = sessionId;
        this.target = target;
    }

    @Override
    public void consumeContent() throws IOException {
        Log.d("GoChatYahoo", "consumeContent UNEXPECTED");
        throw new IOException("Streaming entity does not implement #consumeContent()");
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        Log.d("GoChatYahoo", "getContent UNEXPECTED");
        throw new IOException("Streaming entity does not implement #consumeContent()");
    }

    @Override
    public Header getContentEncoding() {
        // File entity does not have any encoding
        return null;
    }

    @Override
    public long getContentLength() {
        // Read from the file at call time, so Content-Length and the listener's total reflect the
        // size at that moment. A missing file gives 0.
        return this.file.length();
    }

    @Override
    public Header getContentType() {
        return this.contentType;
    }

    @Override
    public boolean isChunked() {
        // File entity is not chunked
        return false;
    }

    /**
     * Repeatable because doWriteTo reopens the file on every call, so the client may send the body
     * again.
     */
    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // A new listener is built for each write, so progress counts start from zero again on a
        // resend.
        doWriteTo(new CountingOutputStream(outstream, new TransferListener(getContentLength(), this.sessionId, this.target)));
    }

    /**
     * Errors are printed and thrown on, so the request fails. A file that cannot be opened writes
     * nothing.
     */
    private void doWriteTo(final OutputStream out) throws IOException {
        FileInputStream fis;
        try {
            fis = new FileInputStream(this.file);
        } catch (IOException e1) {
            e1.printStackTrace();
            throw e1;
        }
        try {
            byte[] tmp = new byte[4096];
            int count;
            // Precondition: a session for sessionId must be registered before the upload starts,
            // because the loop reads its state before every block.
            FileTransferSessionData tfs = YahooManager.getInstance().fileTransferSession.get(this.sessionId);
            // Stops as soon as the transfer leaves state 0
            while ((count = fis.read(tmp)) != -1 && tfs.state == 0) {
                out.write(tmp, 0, count);
            }

            // Runs after a normal end and after an early stop alike.
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing out also flushes and closes the wrapped connection stream, because
            // FilterOutputStream.close passes through to it.
            try {
                fis.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Counts the bytes passed to the wrapped stream and reports the running total to the listener
     * after each write.
     */
    public static class CountingOutputStream extends FilterOutputStream {

        private final TransferListener listener;
        private long transferred;

        public CountingOutputStream(final OutputStream out, final TransferListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Writes to out directly, since FilterOutputStream's array write would loop through
            // write(int) and count every byte twice.
            out.write(b, off, len);
            // Flushing after each block keeps the reported total in step with what has left this
            // stream: three 4096-byte blocks report 4096, 8192, then 12288.
            out.flush();
            this.transferred += len;
            this.listener.transferred(this.transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            out.flush();
            this.transferred++;
            this.listener.transferred(this.transferred);
        }

    }
}
