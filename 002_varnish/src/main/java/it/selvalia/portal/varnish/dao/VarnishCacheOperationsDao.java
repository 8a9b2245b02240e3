package it.selvalia.portal.varnish.dao;

import it.selvalia.portal.varnish.domain.utils.BanMethod;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends an HTTP BAN to every URL configured for each header name in the map, carrying the regex as
 * that header's value. It does nothing and returns false unless isVarnishActivated equals "true",
 * ignoring case.
 */
public class VarnishCacheOperationsDao implements CacheOperationsDao {

    private static final Log LOGGER = LogFactory.getLog(VarnishCacheOperationsDao.class);

    /**
     * Flag per sapere se il Varnish e' o meno settato
     */
    private String isVarnishActivated;

    /**
     * Mappa che ha come chiave un parametro request da mettere nella BAN e come
     * valore la <code>List</code> di url su cui fare la BAN
     */
    private Map<String, List<String>> varnishRequestAndUrlsToBanMaps;

    /**
     * il client http per la chiamata a varnish
     */
    private HttpClient httpClient;

    /**
     * One shared client over a multi-threaded connection manager, so concurrent flushes can reuse
     * up to 200 pooled connections, all of them to a single host if needed.
     */
    public VarnishCacheOperationsDao() {
        HttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        httpClient = new HttpClient(connectionManager);
        HttpConnectionManagerParams params = new HttpConnectionManagerParams();
        // Retries a failed request once, and also retries when the request had already been sent.
        DefaultHttpMethodRetryHandler retryHandler = new DefaultHttpMethodRetryHandler(1, true);

        params.setDefaultMaxConnectionsPerHost(200);
        params.setMaxTotalConnections(200);
        params.setConnectionTimeout(2 * 1000);// 2s
        params.setSoTimeout(2 * 1000); // 2s
        // These connection and socket timeouts sit on the connection manager. The socket timeout
        // setter further down writes to the client params instead.
        params.setParameter(HttpMethodParams.RETRY_HANDLER, retryHandler);
        params.setParameter("http.protocol.content-charset", "UTF-8");
        // Cookies are ignored, so no session state carries over from one BAN call to the next.
        httpClient.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES);

        httpClient.getHttpConnectionManager().setParams(params);

    }

    /**
     * Metodo per l'invalidazione di un elemento/oggetto di Varnish dato l'uuid dell'oggetto
     * nel content manager di Hippo (uuid del nodo da non publicare).
     *
     * @param regex   regex per il ban, es: (?i)regex
     * @return true se l'invalidazione si e' conclusa correttamente
     */
    @Override
    public boolean flushElement(String regex) {
        // The host list is only the header names joined with "|", or empty when no map is set.
        LOGGER.debug("FLUSH [" + regex + "] sull'host ["
                + (varnishRequestAndUrlsToBanMaps != null ? StringUtils.join(varnishRequestAndUrlsToBanMaps.keySet().iterator(), "|") : "")
                + "]");

        // Any value other than "true" (case ignored) switches flushing off, null included. The
        // caller then gets false, just as if the BAN had failed.
        if (!"true".equalsIgnoreCase(isVarnishActivated)) {
            LOGGER.warn("Varnish non risulta attivato nelle configurazioni percio' non viene fatta alcuna reset della cache!");

            return false;
        }

        StringBuffer regexToBan = new StringBuffer();
        regexToBan.append(regex);

        LOGGER.debug("REGEX PER IL FLUSH: [" + regexToBan + "]");

        return flushRegex(regexToBan.toString());
    }

    /**
     * Invalidazione di piu' elementi di varnish tramite l'utilizzo regex
     *
     * @param regexes
     */
    @Override
    public boolean flushElements(List<String> regexes) {
        // A null list throws here, before the activation check.
        LOGGER.debug("Richiesto FLUSH ELEMENTS per una lista di [" + regexes.size() + "] elementi");

        if (!"true".equalsIgnoreCase(isVarnishActivated)) {
            LOGGER.warn("Varnish non risulta attivato nelle configurazioni percio' non viene fatta alcuna reset della cache!");

            return false;
        }

        StringBuffer regexToBan = new StringBuffer();
        // The regexes are joined into one alternation, so the cache gets a single BAN per URL. For
        // example ["a","b"] becomes "a|b". An empty list gives an empty regex, which is still
        // sent.
        for (int i = 0; i < regexes.size(); i++) {
            regexToBan.append(regexes.get(i));

            if (i < regexes.size() - 1) {
                regexToBan.append("|");
            }

        }

        LOGGER.debug("REGEX PER IL FLUSH ELEMENTS: [" + regexToBan + "]");

        return flushRegex(regexToBan.toString());
    }

    /**
     * Esegue il BAN della regex su tutte le url configurate per ogni request di Varnish
     *
     * @param regexToBan la regex da invalidare
     * @return <code>true</code> se tutti i BAN sono andati a buon fine
     */
    private boolean flushRegex(String regexToBan) {
        LOGGER.debug("Entrato in flushRegex");

        // The result starts as true. With a null or empty map, or only blank URLs, no BAN is sent
        // and the method still returns true.
        boolean esitoSingoloBan = true;
        boolean esitoTotalBan = true;

        //Controllo intanto di valorizzare correttamente sostanzialmente la mappa contenente coppie
        // di request per Varnish e di urls da spammare per fare la BAN in Varnish!
        if (varnishRequestAndUrlsToBanMaps != null && varnishRequestAndUrlsToBanMaps.size() > 0) {
            //Faccio un'iterazione su tutte le coppie: request parameters varnish - List<urls> per il ban di varnish
            Set<String> requestParamsForBanVarnishKey = varnishRequestAndUrlsToBanMaps.keySet();
            for (String requestParamForVarnish : requestParamsForBanVarnishKey) {
                LOGGER.debug("RequestParamForVarnish ciclato: [" + requestParamForVarnish + "]");

                //List des urls associate alla request
                List<String> urlsVarnishForBan = varnishRequestAndUrlsToBanMaps.get(requestParamForVarnish);
                //Controllo che sia associata almeno UNA url per il ban!!!
                if (urlsVarnishForBan != null && urlsVarnishForBan.size() > 0) {
                    //Cicliamo le url su ciu fare il ban!!!
                    for (String urlVarnish : urlsVarnishForBan) {
                        LOGGER.debug("UrlVarnish ciclato: [" + urlVarnish + "]");

                        // Blank URLs are skipped and count as neither success nor failure.
                        if (StringUtils.isNotBlank(urlVarnish)) {
                            //Faccio la chiamata REST di invalidazione con verbo BAN di Varnish
                            LOGGER.debug("CHIAMATA A CALL BAN");

                            // Every URL is tried even after a failure, and a single failure is
                            // enough to make the total false.
                            esitoSingoloBan = invokeBan(urlVarnish, requestParamForVarnish, regexToBan);

                            if (!esitoSingoloBan) {
                                esitoTotalBan = false;
                            }

                        } else {
                            LOGGER.warn("Una url per la request [" + requestParamForVarnish + "] per il ban di varnish non e' specificata!");
                        }

                    }//fine for su urls per il ban di varnish
                } else {
                    //Attenzione!!!! E' necessario controllare!!!
                    LOGGER.warn("Nessuna url per il ban di varnish specificata! Non viene effettuato alcun BAN per la request [" + requestParamForVarnish + "]");
                }
            }//fine for su request varnish
        } else {
            LOGGER.warn("Nessuna coppia (request varnish, url varnish) specificata!!!! Non viene effettuato alcun ban!");
        }

        return esitoTotalBan;
    }

    /**
     * Effettua la chiamata al BAN di varnish
     *
     * @param urlVarnish
     * @param requestParamForVarnish
     * @param regexToBan
     * @return <code>true</code> se la chiamata e' andata a buon fine
     */
    private boolean invokeBan(String urlVarnish, String requestParamForVarnish, String regexToBan) {
        boolean esito;
        HttpMethod method = new BanMethod(urlVarnish);
        //Il nome dell'header e' la requestParamForVarnish, il valore e' la regexToBan
        method.addRequestHeader(requestParamForVarnish, regexToBan);
        // The status stays 0 in the error log when executeMethod throws before any response.
        int status = 0;

        try {
            status = httpClient.executeMethod(method);
            LOGGER.debug("******************************************************************");
            LOGGER.debug("BAN SU HOST [" + urlVarnish + "]");
            LOGGER.debug("REGEX RICHIESTA PER IL BAN: [" + regexToBan + "]");
            LOGGER.debug("******************************************************************");
            LOGGER.debug("VARNISH_RESET_RESPONSE_ENTITY: "  + method.getResponseBodyAsString());
            LOGGER.debug("******************************************************************");
            // Only a 200 counts as success. Any other status, including another 2xx, is a failure.
            esito = status == HttpStatus.SC_OK;
        } catch (Exception e) {
            LOGGER.error("Errore chiamata a VARNISH per reset cache della regex [" + regexToBan + "] sul Varnish [" + urlVarnish
                    + "], STATUS = [" + status + "]", e);
            esito = false;
        } finally {
            // Releasing the connection on every path returns it to the pool. Without this, the 200
            // connections would run out.
            method.releaseConnection();
        }

        if (esito) {
            LOGGER.debug("Reset per [" + regexToBan + "] su HOST [" + urlVarnish + "] andato a buon fine!");
        } else {
            LOGGER.debug("Reset per [" + regexToBan + "] su HOST [" + urlVarnish + "] non riuscito!");
        }

        return esito;
    }

    /**
     * @return the varnishRequestAndUrlsToBanMaps
     */
    public Map<String, List<String>> getVarnishRequestAndUrlsToBanMaps() {
        return varnishRequestAndUrlsToBanMaps;
    }

    /**
     * @param varnishRequestAndUrlsToBanMaps the varnishRequestAndUrlsToBanMaps to set
     */
    public void setVarnishRequestAndUrlsToBanMaps(Map<String, List<String>> varnishRequestAndUrlsToBanMaps) {
        this.varnishRequestAndUrlsToBanMaps = varnishRequestAndUrlsToBanMaps;
    }

    /**
     * @return the isVarnishActivated
     */
    public String getIsVarnishActivated() {
        return isVarnishActivated;
    }

    /**
     * @param isVarnishActivated the isVarnishActivated to set
     */
    public void setIsVarnishActivated(String isVarnishActivated) {
        this.isVarnishActivated = isVarnishActivated;
    }

    /**
     * This reads the client-level parameter, which may differ from the 2s value set on the
     * connection manager.
     */
    @Override
    public int getSoTimeout() {
        return httpClient.getParams().getSoTimeout();
    }

    @Override
    public void setSoTimeout(int soTimeout) {
        httpClient.getParams().setParameter(HttpMethodParams.SO_TIMEOUT, soTimeout);
    }

    @Override
    public int getConnectionTimeout() {
        return httpClient.getHttpConnectionManager().getParams().getConnectionTimeout();
    }

    @Override
    public void setConnectionTimeout(int connectionTimeout) {
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
    }

}
