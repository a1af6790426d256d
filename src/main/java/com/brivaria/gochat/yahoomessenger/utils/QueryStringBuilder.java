/*
 * Collects name-value pairs in insertion order and renders them as a form-encoded UTF-8 string
 * through URLEncodedUtils.format. Duplicate names stay as separate pairs. Two builders are equal
 * when their pair lists hold equal pairs in the same order.
 */
package com.brivaria.gochat.yahoomessenger.utils;

import java.util.ArrayList;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class QueryStringBuilder {

    private final ArrayList<BasicNameValuePair> paramlist =
            new ArrayList<BasicNameValuePair>();

    /**
     * Add param to the list
     *
     * @param param name of parameter
     * @param value value of parameter
     */
    public void addQueryParam(String param, String value) {
        this.paramlist.add(new BasicNameValuePair(param, value));
    }

    /**
     * Encodes again on every call and joins the pairs with & without a leading ?, so a space in a
     * value becomes +.
     */
    public String getQueryString() {

        return URLEncodedUtils.format(this.paramlist, "UTF-8");
    }

    @Override
    public String toString() {
        return getQueryString();
    }

    @Override
    public int hashCode() {
        return this.paramlist.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof QueryStringBuilder) {
            QueryStringBuilder that = (QueryStringBuilder) o;
            return this.paramlist.equals(that.paramlist);
        } else {
            return false;
        }
    }
}
