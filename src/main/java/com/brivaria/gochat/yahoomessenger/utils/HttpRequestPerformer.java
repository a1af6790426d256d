/*
 * Sends HTTP GET, HEAD and POST requests through a new client and turns each reply into a
 * StringHttpResponse or a typed connection exception. Every public overload funnels into
 * performRequest. It sets the socket timeout, adds the Authorization, User-Agent and extra
 * headers, attaches any POST body, rewrites the URI through ServerUrl and executes. Replies with
 * 200, 201 or 302 are returned. Other codes are logged with credentials masked, then mapped to
 * exceptions by the JSON error code first and the HTTP status second, while the shared
 * YahooManager flags hasInternetConection and needNewSession are updated.
 */
package com.brivaria.gochat.yahoomessenger.utils;

import android.util.Log;

import com.brivaria.gochat.GtokConnectionException;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.tools.ServerUrl;
import com.brivaria.gochat.yahoomessenger.YahooManager;
import com.brivaria.gochat.yahoomessenger.YahooMessengerConstants;
import com.brivaria.gochat.yahoomessenger.data.YahooMessengerAuthentication;
import com.brivaria.gochat.yahoomessenger.exceptions.BadPasswordException;
import com.brivaria.gochat.yahoomessenger.exceptions.BadRequestException;
import com.brivaria.gochat.yahoomessenger.exceptions.BannedException;
import com.brivaria.gochat.yahoomessenger.exceptions.CredentialExpiredException;
import com.brivaria.gochat.yahoomessenger.exceptions.NotAllowException;
import com.brivaria.gochat.yahoomessenger.exceptions.ServerErrorException;
import com.brivaria.gochat.yahoomessenger.exceptions.SessionExpiredException;
import com.brivaria.gochat.yahoomessenger.exceptions.TimeoutException;
import com.brivaria.gochat.yahoomessenger.exceptions.UnknownResourceException;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestPerformer {

    /**
     * Unauthenticated GET with no extra headers and the five-minute default timeout.
     */
    public static StringHttpResponse performHttpGet(final String URI) throws
            GtokConnectionException, TimeoutException {
        return performHttpGet(URI, null, null, null);
    }

    public static StringHttpResponse performHttpGet(final String URI, final YahooMessengerAuthentication authentication)
            throws GtokConnectionException, CredentialExpiredException, TimeoutException {
        return performHttpGet(URI, authentication, null, null);
    }

    public static StringHttpResponse performHttpGet(final String URI, final YahooMessengerAuthentication authentication, final Header[] additionalHeaders)
            throws GtokConnectionException, CredentialExpiredException, TimeoutException {
        return performHttpGet(URI, authentication, additionalHeaders, null);
    }

    /**
     * A null timeout falls back to five minutes in performRequest. This overload passes isForArray
     * false, unlike performHttpGetForByteArray.
     */
    public static StringHttpResponse performHttpGet(final String URI, final YahooMessengerAuthentication authentication, final Header[] additionalHeaders, Integer timeout)
            throws GtokConnectionException, CredentialExpiredException, TimeoutException {
        HttpRequestBase request = new HttpGet(URI);
        return performRequest(request, authentication, additionalHeaders, null, timeout, false);
    }

    /**
     * Same as the four-argument GET, but passes isForArray true to StringHttpResponse for success
     * replies. Error replies are always built with false.
     */
    public static StringHttpResponse performHttpGetForByteArray(final String URI, final YahooMessengerAuthentication authentication, final Header[] additionalHeaders, Integer timeout)
            throws GtokConnectionException, CredentialExpiredException, TimeoutException {
        HttpRequestBase request = new HttpGet(URI);
        return performRequest(request, authentication, additionalHeaders, null, timeout, true);
    }

    public static StringHttpResponse performHttpHead(final String URI, final YahooMessengerAuthentication authentication,
                                                     final Header[] additionalHeaders, Integer timeout)
            throws GtokConnectionException, CredentialExpiredException, TimeoutException {
        HttpRequestBase request = new HttpHead(URI);
        return performRequest(request, authentication, additionalHeaders, null, timeout, false);
    }

    /**
     * A null content sends a POST with no body; otherwise getBytes converts the string with the
     * platform default charset.
     */
    public static StringHttpResponse performHttpPost(final String URI, final YahooMessengerAuthentication authentication, final String content) throws
            GtokConnectionException, CredentialExpiredException, TimeoutException {
        byte[] contBytes = null;
        if (content != null) {
            contBytes = content.getBytes();
        }
        return performHttpPost(URI, authentication, contBytes, null, "application/json;charset=utf-8", null);
    }

    public static StringHttpResponse performHttpPost(final String URI, final YahooMessengerAuthentication authentication, final String content, final Header[] additionalHeaders)
            throws GtokConnectionException, CredentialExpiredException, TimeoutException {
        byte[] contBytes = null;
        if (content != null) {
            contBytes = content.getBytes();
        }
        return performHttpPost(URI, authentication, contBytes, additionalHeaders, "application/json;charset=utf-8", null);
    }

    /**
     * Streams the file through MyFileEntity, which reports upload progress for idTransfer and
     * target. A null file sends no body, and the timeout is the five-minute default.
     */
    public static StringHttpResponse performHttpPostFile(final String URI, final YahooMessengerAuthentication authentication, final File content, final Header[] additionalHeaders,
                                                         final String contentType, final String contentEncoding, Long idTransfer, String target)
            throws GtokConnectionException, CredentialExpiredException, TimeoutException {
        HttpPost request = new HttpPost(URI);
        MyFileEntity cme = null;
        if (content != null) {
            cme = new MyFileEntity(content, idTransfer, target);
        }
        return performRequest(request, authentication, additionalHeaders, cme, null, false);
    }

    /**
     * The content type is set on the entity only when content is present; a null content sends a
     * POST with no body.
     */
    public static StringHttpResponse performHttpPost(final String URI, final YahooMessengerAuthentication authentication, final byte[] content, final Header[] additionalHeaders,
                                                     final String contentType, final String contentEncoding)
            throws GtokConnectionException, CredentialExpiredException, TimeoutException {
        HttpPost request = new HttpPost(URI);
        ByteArrayEntity entity = null;
        if (content != null) {
            entity = new ByteArrayEntity(content);
            entity.setContentType(contentType);
        }
        return performRequest(request, authentication, additionalHeaders, entity, null, false);
    }

    /**
     * Builds a fresh client from MyDefaultHttpClient for each call. On success the client is
     * handed back through freeConnection, and once execute has been tried, every failure shuts its
     * connection manager down before throwing.
     */
    public static StringHttpResponse performRequest(HttpRequestBase request, final YahooMessengerAuthentication authentication, final Header[] additionalHeaders, final HttpEntity entity, Integer timeout, boolean isForArray) throws GtokConnectionException, CredentialExpiredException, TimeoutException {
        HttpResponse response;
        DefaultHttpClient client = MyDefaultHttpClient.getNewHttpClient();
        // The value is in milliseconds; null gives 5 * 60 * 1000 = 300000 ms.
        if (timeout != null) {
            client.getParams().setParameter("http.socket.timeout", timeout);
        } else {
            client.getParams().setParameter("http.socket.timeout", new Integer(5 * 60 * 1000));
        }
        // Checked only after the client exists, so a null request surfaces as TimeoutException.
        if (request == null) {
            Log.d("GoChatYahoo", "Fatal error requesting a Http");
            throw new TimeoutException();
        }
        if (authentication != null) {
            // The header value comes from toString, which stamps a fresh timestamp on every
            // request.
            request.addHeader("Authorization", authentication.toString());
        }
        request.addHeader("User-Agent", YahooMessengerConstants.AGENT);
        if (additionalHeaders != null) {
            for (Header itHeader : additionalHeaders) {
                request.addHeader(itHeader);
            }
        }
        // Precondition: a non-null entity must come with an HttpPost, or this cast throws
        // ClassCastException.
        if (entity != null) {
            ((HttpPost) request).setEntity(entity);
        }
        // Replaces the URI with ServerUrl.of's rewrite of the full URL string. URI.create throws
        // IllegalArgumentException if the result is malformed.
        request.setURI(java.net.URI.create(ServerUrl.of(request.getURI().toString())));
        try {
            // Marks the connection as up before executing. The protocol and IO failures below
            // reset the flag to false, while IllegalStateException leaves it true.
            YahooManager.getInstance().hasInternetConection = true;
            response = client.execute(request);
        } catch (ClientProtocolException e) {
            YahooManager.getInstance().hasInternetConection = false;
            e.printStackTrace();
            client.getConnectionManager().shutdown();
            throw new GtokConnectionException();
        } catch (IOException e) {
            YahooManager.getInstance().hasInternetConection = false;
            e.printStackTrace();
            client.getConnectionManager().shutdown();
            throw new TimeoutException();
        } catch (IllegalStateException e) {
            client.getConnectionManager().shutdown();
            throw new CredentialExpiredException();
        }
        int respHttpCode = response.getStatusLine().getStatusCode();
        // 302 counts as success, so a redirect reply reaches the caller just like 200 and 201.
        if ((respHttpCode == 200) || (respHttpCode == 201) || (respHttpCode == 302)) {
            MyDefaultHttpClient.freeConnection(client);
            return new StringHttpResponse(response, isForArray);
        } else {
            // Error bodies are always read as text so that they can be logged and parsed as JSON.
            StringHttpResponse responseString = new StringHttpResponse(response, false);
            DebugLog.addLog("\t\tERROR HTTP:");
            DebugLog.addLog("\t\t\tURI IS: " + request.getURI());
            DebugLog.addLog("\t\t\tRETURN CODE IS: " + respHttpCode);
            DebugLog.addLog("\t\t\tREASON IS: " + response.getStatusLine().getReasonPhrase());
            DebugLog.addLog("\t\t\tANSWER IS: " + responseString.body);

            DebugLog.addLog("\t\t\tERROR Headers: ");
            for (Header itH : response.getAllHeaders()) {
                DebugLog.addLog("\t\t\t\t " + itH.toString());
            }
            DebugLog.addLog("\n");

            DebugLog.addLog("\t\t\tQuery Headers: ");
            for (Header itH : request.getAllHeaders()) {
                // Credentials are not written to the log
                if ("Authorization".equalsIgnoreCase(itH.getName()) || "Cookie".equalsIgnoreCase(itH.getName())) {
                    DebugLog.addLog("\t\t\t\t " + itH.getName() + ": ***");
                } else {
                    DebugLog.addLog("\t\t\t\t " + itH.toString());
                }
            }
            DebugLog.addLog("\n");

            // A JSON body with code 28 wins over the HTTP status: it sets needNewSession and
            // throws SessionExpiredException whatever the status. A body that is not JSON, has no
            // int code, or carries another code falls through to the status switch.
            try {
                JSONObject error = new JSONObject(responseString.body);
                int code = error.getInt("code");
                switch (code) {
                    case 28:
                        YahooManager.getInstance().needNewSession = true;
                        client.getConnectionManager().shutdown();
                        throw new SessionExpiredException();
                }
            } catch (JSONException ex) {
            }
            client.getConnectionManager().shutdown();
            // For example, a 401 whose body contains "Session Expired Error" sets needNewSession
            // and throws SessionExpiredException, while any other 401 throws
            // CredentialExpiredException.
            switch (respHttpCode) {
                case 401:
                    if (responseString.body.contains("Session Expired Error")) {
                        YahooManager.getInstance().needNewSession = true;
                        Log.d("GoChatYahoo", "SessionExpiredException");
                        throw new SessionExpiredException();
                    } else {
                        DebugLog.addLog("CredentialExpiredException");
                        throw new CredentialExpiredException();
                    }
                case 400:
                    DebugLog.addLog("BadRequestException");
                    throw new BadRequestException();
                // 403 is split by body text: InvalidLoginOrPassword means a bad password, anything
                // else means not allowed.
                case 403:
                    if (responseString.body.contains("InvalidLoginOrPassword")) {
                        DebugLog.addLog("BadPasswordException");
                        throw new BadPasswordException();
                    } else {
                        DebugLog.addLog("NotAllowException");
                        throw new NotAllowException();
                    }
                case 404:
                    DebugLog.addLog("UnknownResourceException");
                    throw new UnknownResourceException();
                case 500:
                    DebugLog.addLog("ServerErrorException");
                    throw new ServerErrorException();
                // 999 also reports a connection error to the application through
                // notifyConnectionError before throwing.
                case 999:
                    DebugLog.addLog("BannedException");
                    YahooManager.getInstance().application.notifyConnectionError(false, false);
                    throw new BannedException();
                // Any other code outside the success set, such as 204 or 503, becomes a plain
                // GtokConnectionException.
                default:
                    DebugLog.addLog("Unexpected httpCode:" + respHttpCode);
                    throw new GtokConnectionException();
            }
        }
    }
}
