package com.brivaria.gochat.yahoomessenger;

import com.brivaria.gochat.yahoomessenger.data.FileTransferSessionData;

public class TransferListener {
	
	/* Milliseconds between notification */
	final long NOTIFICATION_PERIOD = 1000;
	
	/* Total bytes to transfer */
	long total;
	
	/* Session Id */
	Long transId;
	
	/* Identifier of the person in the transfer */
	String target;
	
	/* Last time the notify was sent */
	long lastTime;
	
	public TransferListener(long total, Long transId, String target){
		this.total = total;
		this.target = target;
		this.transId = transId;
		lastTime = System.currentTimeMillis();
	}
	
	public void transferred(long transferred) {
		
		long actualTime = System.currentTimeMillis();
		if(actualTime - lastTime > NOTIFICATION_PERIOD){
			lastTime = actualTime;
			FileTransferSessionData ft = YahooManager.getInstance().fileTransferSession.get(transId);
			ft.bytesSent = transferred;

			YahooManager.getInstance().application.notifyFileTransferProgress(transId, target);
		}

	}

}
