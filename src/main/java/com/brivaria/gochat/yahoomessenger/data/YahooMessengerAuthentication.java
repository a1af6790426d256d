/*
 * Holds the eight parameters of an OAuth request signature and renders them in two ways: as a
 * form-encoded query string through QueryStringBuilder, or as the value of an OAuth Authorization
 * header. Neither rendering uses the stored oauthTimestamp. Each one stamps the current Unix time
 * in seconds instead, so the output reflects the moment of the call. HttpRequestPerformer puts the
 * toString form into the Authorization header of authenticated requests.
 */
package com.brivaria.gochat.yahoomessenger.data;

import com.brivaria.gochat.yahoomessenger.utils.QueryStringBuilder;

import java.net.URLEncoder;

public class YahooMessengerAuthentication {

    public String realm;
    public String oauthConsumerKey;
    public String oauthNonce;
    public String oauthSignatureMethod;
    public String oauthTimestamp;
    public String oauthToken;
    public String oauthVersion;
    public String oauthSignature;

    public YahooMessengerAuthentication(String realm, String oauthConsumerKey, String oauthNonce,
                                        String oauthSignatureMethod, String oauthTimestamp, String oauthToken,
                                        String oauthVersion, String oauthSignature) {
        this.realm = realm;
        this.oauthConsumerKey = oauthConsumerKey;
        this.oauthNonce = oauthNonce;
        this.oauthSignatureMethod = oauthSignatureMethod;
        this.oauthTimestamp = oauthTimestamp;
        this.oauthToken = oauthToken;
        this.oauthVersion = oauthVersion;
        this.oauthSignature = oauthSignature;
    }

    public String getOAuthParameters() {
        // Seconds since the epoch, from integer division: 1700000000123 ms becomes 1700000000.
        long timeStamp = (System.currentTimeMillis() / 1000L);

        // Pairs are encoded in insertion order, so realm always comes first and oauth_signature
        // last in the result.
        QueryStringBuilder paramsRequest = new QueryStringBuilder();
        paramsRequest.addQueryParam("realm", this.realm);
        paramsRequest.addQueryParam("oauth_consumer_key", this.oauthConsumerKey);
        paramsRequest.addQueryParam("oauth_nonce", this.oauthNonce);
        paramsRequest.addQueryParam("oauth_signature_method", this.oauthSignatureMethod);
        paramsRequest.addQueryParam("oauth_timestamp", String.valueOf(timeStamp));
        paramsRequest.addQueryParam("oauth_token", this.oauthToken);
        paramsRequest.addQueryParam("oauth_version", this.oauthVersion);
        paramsRequest.addQueryParam("oauth_signature", this.oauthSignature);


        return paramsRequest.getQueryString();
    }

    @Override
    public String toString() {
        // Recomputed here rather than reused, so every header carries the time at which toString
        // was called.
        long timeStamp = (System.currentTimeMillis() / 1000L);

        // Each value sits in double quotes and the fields are joined by commas without spaces.
        // Only the timestamp goes through URLEncoder, and a run of digits encodes to itself.
        return "OAuth realm=\"" + this.realm + "\",oauth_consumer_key=\"" + this.oauthConsumerKey +
                "\",oauth_nonce=\"" + this.oauthNonce + "\",oauth_signature_method=\"" + this.oauthSignatureMethod +
                "\",oauth_timestamp=\"" + URLEncoder.encode(String.valueOf(timeStamp)) + "\",oauth_token=\"" +
                this.oauthToken + "\",oauth_version=\"" + this.oauthVersion + "\",oauth_signature=\"" +
                this.oauthSignature + "\"";
    }

}
