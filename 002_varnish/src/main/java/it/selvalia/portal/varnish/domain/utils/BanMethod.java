package it.selvalia.portal.varnish.domain.utils;

import org.apache.commons.httpclient.HttpMethodBase;

/**
 * Commons HttpClient method that sends the BAN verb with no request body.
 */
public class BanMethod extends HttpMethodBase {

    /**
     * No-arg constructor.
     */
    public BanMethod() {
        super();
        // Redirects are followed automatically for BAN requests.
        setFollowRedirects(true);
        // no body for BanMethods
    }

    /**
     * Constructor specifying a URI.
     */
    public BanMethod(String uri) {
        super(uri);
        setFollowRedirects(true);
        // no body for BanMethods
    }

    /**
     * @see org.apache.commons.httpclient.HttpMethod#getName()
     */
    @Override
    public String getName() {
        return "BAN";
    }

}
