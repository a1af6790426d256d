package com.brivaria.gochat.yahoomessenger.utils;

import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.yahoomessenger.exceptions.TimeoutException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.ByteArrayBuffer;

/*
* Holds the status code, headers and body of an HttpResponse,
* with the message body extracted as String || byte[]
*/

public class StringHttpResponse {
	public String body;
	public byte[] bytes;
	public Header[] headers;
	public int statusCode;
	
	/**
	 * Exactly one of body or bytes is filled, depending on get_bytes; the other stays null. A body
	 * that breaks off while it is read throws TimeoutException.
	 */
	public StringHttpResponse(final HttpResponse httpResponse, boolean get_bytes) throws TimeoutException {
		newStringHttpResponse(httpResponse, get_bytes);				
	}
	
	private void newStringHttpResponse(final HttpResponse httpResponse, boolean get_bytes) throws TimeoutException {
		if (get_bytes){
			DebugLog.addLog("ENTRANDO EN LA PARTE DE BYTES");
			this.bytes = responseToByteArray(httpResponse);			
		} else {
			this.body = responseToString(httpResponse, "UTF-8");
		}
		//Custom code for getting the headers and response message!
		this.headers = httpResponse.getAllHeaders().clone();
		this.statusCode = httpResponse.getStatusLine().getStatusCode();
	} //newStringHttpResponse
	
	/**
	 * Header names are matched case-insensitively.
	 */
	public boolean containsHeader(String headerName) 
	{ 
		
		for (int i = 0; i < headers.length; i++) 
		{ 
			if (headers[i].getName().equalsIgnoreCase(headerName)) { 
				return true; 
			} 
		} 
		return false; 
	} //containsHeader
	
	/**
	 * Returns the value of the first matching header, or null if there is none.
	 */
	public String getFirstHeaderValue(String headerName){
		Header[] myHeaders = headers; 
		
		for (int i = 0; i < myHeaders.length; i++) 
		{ 
			Header header = myHeaders[i]; 
			if (header.getName().equalsIgnoreCase(headerName)) { 
				return header.getValue(); 
			} 
		} 
		return null;
	}
	
	/**
	 * Will return the <code>HttpResponse</code> as a String provided its a
	 * <code>null safe</code> object.
	 * 
	 * @param httpResponse
	 *            to be converted to a String.
	 * @param charsetEncode
	 *            to encode the body message...
	 * @return the response <code>body</code> as a <code>String</code>.
	 */
	private static String responseToString(final HttpResponse httpResponse,
										   String charsetEncode) throws TimeoutException
	{
		String response = null;
		if (httpResponse != null && httpResponse.getEntity() != null){
			StringBuilder builder = new StringBuilder();
			BufferedReader in;
			try {
				in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), charsetEncode));								
				String line;
				// readLine drops line terminators and a newline is added after each line, so CRLF
				// becomes LF and the body always ends with a newline.
				while ((line = in.readLine()) != null)
						builder.append(line).append("\n");
			} 
			catch (IllegalStateException e){} 
			catch (IOException e){throw new TimeoutException();}
			response = builder.toString();
		}
		return response;
	} //responseToString
	
	/**
	 * Will return the <code>HttpResponse</code> as a byte[] provided its a
	 * <code>null safe</code> object.
	 * 
	 * @param httpResponse
	 *            to be converted to a byte[].
	 * @return the response <code>body</code> as a <code>byte[]</code>.
	 */	
	private static byte[] responseToByteArray(final HttpResponse httpResponse) throws TimeoutException
	{
		byte[] respBytes = null;	
		if (null != httpResponse && null != httpResponse.getEntity()) {
			ByteArrayBuffer baf = null;
			
			try {
				
				//Without a known Content-Length, start with a default capacity
				int content_length = (int)httpResponse.getEntity().getContentLength();
				DebugLog.addLog("\t\t EL CONTENT LENGTH!!!!!!!!!!!!!   : " + content_length);		
				if ( content_length > 0)
					baf = new ByteArrayBuffer((int) httpResponse.getEntity().getContentLength());
				else
					baf = new ByteArrayBuffer(100000);
				
				InputStream instream = httpResponse.getEntity().getContent();
				
				byte[] tmp = new byte[5000];
				int l;
				// The loop stops when read returns -1 at end of stream, or 0.
				while((l = instream.read(tmp, 0, 5000)) > 0)
				{
			        // Double the capacity before appending. For example, capacity 100000 holding
			        // 98000 bytes plus a 5000-byte read becomes 200000.
			        if(baf.capacity() < baf.length() + l)
			        {
			            ByteArrayBuffer temp = new ByteArrayBuffer(baf.capacity() * 2);
			            temp.append(baf.toByteArray(), 0, baf.length());
			            baf = temp;
            
			        }
			        baf.append(tmp, 0, l);
				}//while
				
				instream.close();				
			}
			catch (IllegalStateException ise){
				ise.printStackTrace();
			}
			catch (IOException ioe){
				ioe.printStackTrace();
				throw new TimeoutException();
			}
			
			// After an IllegalStateException from getContent the empty buffer is returned.
			if ((null != baf)) {respBytes = baf.toByteArray();}				
		} //IF http response NOT Null
		return respBytes;
	} //responseToByteArray
} //class StringHttpResponse
