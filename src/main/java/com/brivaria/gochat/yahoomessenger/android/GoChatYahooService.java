/*
 * Yahoo variant of the base service whose connection settings are all blank: empty host name, port
 * zero and empty connection data.
 */
package com.brivaria.gochat.yahoomessenger.android;

import com.brivaria.gochat.GtokService;

public class GoChatYahooService extends GtokService{

	@Override
	public String getConnectionHostName() {
		return "";
	}

	@Override
	public int getConnectionPort() {
		return 0;
	}

	@Override
	public String getConnectionData() {
		return "";
	}

}
