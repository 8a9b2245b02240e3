/*
 * Defines an HttpComponents request type that sends the non-standard BAN method.
 */
package it.selvalia.portal.varnish.domain.utils;

import org.apache.http.client.methods.HttpRequestBase;

public class BanHttpRequest extends HttpRequestBase {


    @Override
    public String getMethod() {
        return "BAN";
    }
}
