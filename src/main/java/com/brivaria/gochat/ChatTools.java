/*
 * Signs in with the uid and password kept in the application, fetches the roster from the
 * application's connection, and builds the host Person.
 */
package com.brivaria.gochat;

/**
 * The steps of GtokService's sign-in that go through the connection.
 */
public class ChatTools {

	public static void login(GtokService service, GtokConnection connection) throws GtokConnectionException,
			AuthenticationFailedException, IncorrectPasswordException, InterruptedException {
		GtokApplication application = GtokApplication.getInstance();
		// The credentials come from the application singleton; the service argument is not used
		// here.
		connection.login(application.uid, application.password);
	}

	public static GtokRoster getRoster(GtokService service) throws GtokConnectionException {
		return GtokApplication.getInstance().getConnectionInstance().getRoster();
	}

	public static Person getNewHost(String uid, GtokService service) {
		Person host = new Person(uid, uid, 5, true, service, false);
		// Blocks while the avatar is fetched, so getNewHost must run off the main thread.
		new AvatarHelper(service).fetchAvatarBitmap(host);
		return host;
	}
}
