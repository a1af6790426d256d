/*
 * Stores the signed-in user's personal message and avatar in table_config, keyed by the
 * application's uid. The public getters and setters catch storage and SQL exceptions, so callers
 * get null back or nothing happens. Avatar writes compress the bitmap to PNG and try an update
 * first, then insert a new row when no row matched. Every avatar path throws
 * NoExternalStorageException before touching the database unless external storage is mounted.
 */
package com.brivaria.gochat.yahoomessenger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Environment;

import com.brivaria.gochat.BasicDBContacts;
import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.NoExternalStorageException;
import com.brivaria.gochat.yahoomessenger.android.GoChatYahooApplication;

import java.io.ByteArrayOutputStream;

public class GoChatYahooDatabase extends BasicDBContacts
{
	/**
	 * The cast in the constructor requires the application instance to be a
	 * GoChatYahooApplication.
	 */
	GoChatYahooApplication mApp;

	private static final String KEY_SUBNICK = "subnick";

	public GoChatYahooDatabase()
	{
		super();
		mApp = ( GoChatYahooApplication )GtokApplication.getInstance();
	}

	public String getPersonalMessage()
	{
		String result = null;

		try
		{
			// The result stays null when either exception is caught.
			result = getConfigEntryByKey( mApp.uid, KEY_SUBNICK );
		}
		catch ( SQLException e )
		{

		}
		catch ( NoExternalStorageException e )
		{
		}

		return result;
	}

	public void setPersonalMessage( String data )
	{
		// A null message is ignored, so the stored value cannot be cleared through this method.
		if ( data != null )
		{
			try
			{
				updateConfigEntry( mApp.uid, KEY_SUBNICK, data );
			}
			catch ( NoExternalStorageException e )
			{

			}
		}
	}

	public void setAvatar( Bitmap bitmap )
	{
		if ( bitmap != null )
		{
			try
			{
				updateAvatarEntry( mApp.uid, bitmap );
			}
			catch ( NoExternalStorageException e )
			{

			}
		}
	}

	public byte[] getAvatar()
	{
		byte[] result = null;

		try
		{
			result = getAvatar( mApp.uid );
		}
		catch ( SQLException e )
		{

		}
		catch ( NoExternalStorageException e )
		{
		}

		return result;
	}

	@Override
	public void updateBlockedEntry( String host, String jid, boolean blocked ) throws NoExternalStorageException
	{
	}

	// The avatar is stored as a PNG blob in table_config
	private byte[] getAvatar( String uidUser ) throws SQLException, NoExternalStorageException
	{
		byte[] result = null;
		// A null uid returns null without the storage check.
		if ( uidUser != null )
		{
			String sdCardState = Environment.getExternalStorageState();
			if ( !sdCardState.equals( Environment.MEDIA_MOUNTED ) )
			{
				throw new NoExternalStorageException();
			}

			// Reads and writes both pass the uid through lowerCaseId, so stored hosts match lookups.
			uidUser = lowerCaseId( uidUser );
			Cursor cursor = null;

			try
			{
				String query = "SELECT _id, data FROM table_config WHERE key = \"avatar\" AND host = ?";
				cursor = mDb.rawQuery( query, new String[] { uidUser } );
				// Only the first matching row is read. Having no row, or a caught SQLiteException,
				// leaves the result null.
				if ( cursor != null && cursor.moveToFirst() )
				{
					int colData = cursor.getColumnIndex( "data" );
					result = cursor.getBlob( colData );
					cursor.close();
					cursor = null;
				}
				else
				{
					if ( cursor != null )
					{
						cursor.close();
						cursor = null;
					}
				}
			}
			catch ( SQLiteException e )
			{
				if ( cursor != null )
				{
					cursor.close();
					cursor = null;
				}
			}
		}

		return result;
	}

	private void updateAvatarEntry( String uidUser, Bitmap data ) throws NoExternalStorageException
	{
		if ( uidUser != null && data != null )
		{
			uidUser = lowerCaseId( uidUser );

			String sdCardState = Environment.getExternalStorageState();
			if ( !sdCardState.equals( Environment.MEDIA_MOUNTED ) )
			{
				throw new NoExternalStorageException();
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument does not change the output.
			data.compress( Bitmap.CompressFormat.PNG, 100, baos );
			byte[] barray = baos.toByteArray();
			ContentValues values = new ContentValues();
			values.put( "data", barray );

			try
			{
				// update returns the number of changed rows; 0 means this host has no avatar row
				// yet, so one is inserted. addAvatarEntry compresses the bitmap again.
				boolean updated = mDb.update( "table_config", values, "key = \"avatar\" AND host = ?",
						new String[] { uidUser } ) != 0;
				if ( !updated )
				{
					addAvatarEntry( uidUser, data );
				}
			}
			catch ( SQLiteException e )
			{
			}
		}
	}

	private void addAvatarEntry( String uidUser, Bitmap data ) throws SQLException, NoExternalStorageException
	{
		if ( uidUser != null && data != null )
		{
			uidUser = lowerCaseId( uidUser );

			String sdCardState = Environment.getExternalStorageState();
			if ( !sdCardState.equals( Environment.MEDIA_MOUNTED ) )
			{
				throw new NoExternalStorageException();
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			data.compress( Bitmap.CompressFormat.PNG, 100, baos );
			byte[] barray = baos.toByteArray();
			ContentValues values = new ContentValues();
			values.put( "host", uidUser );
			values.put( "key", "avatar" );
			values.put( "data", barray );

			try
			{
				// A SQLiteException from the insert is swallowed, so a failed insert leaves the
				// avatar unchanged without telling the caller.
				mDb.insertOrThrow( "table_config", null, values );
			}
			catch ( SQLiteException e )
			{
			}
		}
	}
}
