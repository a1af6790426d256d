/*
 * Receives the keep-alive alarm and sends a keep-alive through YahooManager. The send runs as a
 * task queued with runInThreadAtFront, not on the receiver's thread. Expired credentials raise a
 * connection error on the application; any other exception is only printed.
 */
package com.brivaria.gochat.yahoomessenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.yahoomessenger.android.GoChatYahooApplication;
import com.brivaria.gochat.yahoomessenger.exceptions.CredentialExpiredException;

public class KeepAliveAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		// Without a context or an application set on YahooManager, the broadcast is dropped and
		// nothing is sent.
		if ( context != null && YahooManager.getInstance().application != null )
		{
			Runnable task = new  Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						YahooManager.getInstance().sendKeepAlive();
					}
					catch ( CredentialExpiredException e )
					{
						DebugLog.addLog( "Llamo a notifyConnectionError desde el KeepAliveAlarmReceiver" );
						GoChatYahooApplication.getInstance().notifyConnectionError( true, false );
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}
			};

			YahooManager.getInstance().application.runInThreadAtFront( task );
		}
	}
}
