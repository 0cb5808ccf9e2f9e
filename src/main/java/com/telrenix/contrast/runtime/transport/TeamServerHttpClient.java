package com.telrenix.contrast.runtime.transport;

import com.telrenix.contrast.org.apache.commons.lang.math.NumberUtils;
import com.telrenix.contrast.org.apache.http.HttpEntity;
import com.telrenix.contrast.org.apache.http.HttpHost;
import com.telrenix.contrast.org.apache.http.HttpResponse;
import com.telrenix.contrast.org.apache.http.StatusLine;
import com.telrenix.contrast.org.apache.http.auth.AuthScope;
import com.telrenix.contrast.org.apache.http.auth.NTCredentials;
import com.telrenix.contrast.org.apache.http.auth.UsernamePasswordCredentials;
import com.telrenix.contrast.org.apache.http.client.methods.HttpUriRequest;
import com.telrenix.contrast.org.apache.http.conn.scheme.PlainSocketFactory;
import com.telrenix.contrast.org.apache.http.conn.scheme.Scheme;
import com.telrenix.contrast.org.apache.http.conn.scheme.SchemeRegistry;
import com.telrenix.contrast.org.apache.http.conn.ssl.SSLSocketFactory;
import com.telrenix.contrast.org.apache.http.impl.client.DefaultHttpClient;
import com.telrenix.contrast.org.apache.http.impl.conn.PoolingClientConnectionManager;
import com.telrenix.contrast.org.apache.http.util.EntityUtils;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.util.SslConfigChecker;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Handles making HTTP connections to the TeamServer. Uses Apache's HttpClient to manage
 * connections and HttpResponse to manage the response from the TeamServer.
 */
public class TeamServerHttpClient {

    protected DefaultHttpClient httpClient;
    private HttpHost proxyHost;
    private boolean proxyEnabled;
    private int timeoutMillis;
    public static final int DEFAULT_TIMEOUT_SECONDS = 10;

    public final static String TIMEOUT_PROPERTY = "contrast.timeout";
    static final String PROXY_PROTOCOL_PROPERTY = "contrast.proxy.protocol";

    /**
     * Creates an HttpClient for communication with the TeamServer. Instantiates the
     * proxy info for ease of lookup when attempting an http transaction
     */
    public TeamServerHttpClient() {
        // The https scheme is registered only when the TeamServer URL starts with "https:". Any
        // other https request has no scheme to use.
        ContrastConfig config = Contrast.currentConfig();
        // Register the HTTPS scheme, using the system socket factory when a key store
        // is configured
        SchemeRegistry sr = new SchemeRegistry();
        sr.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        if (config.getTeamServerUrl().startsWith("https:")) {
            // With a key store configured, the system factory is used so the standard
            // javax.net.ssl system properties apply.
            if (SslConfigChecker.hasKeyStore()) {
                sr.register(new Scheme("https", 443, SSLSocketFactory.getSystemSocketFactory()));
            } else {
                sr.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
            }
        }
        PoolingClientConnectionManager ccm = new PoolingClientConnectionManager(sr);
        httpClient = new DefaultHttpClient(ccm);

        timeoutMillis = getDefaultTimeout();
        // The property is in seconds. "30" gives 30000 ms. "1.5" passes isNumber but toInt cannot
        // parse it, so it gives the default of 10 seconds, which is 10000 ms.
        String timeoutProperty = PrivilegedProperties.getSystemProperty(TIMEOUT_PROPERTY);
        if (timeoutProperty != null && NumberUtils.isNumber(timeoutProperty)) {
            timeoutMillis = NumberUtils.toInt(timeoutProperty,
                    DEFAULT_TIMEOUT_SECONDS) * 1000;
            // Negative input, or a product that wraps past Integer.MAX_VALUE to a negative number,
            // falls back to the default.
            if (timeoutMillis < 0) {
                timeoutMillis = getDefaultTimeout();
            }
        }
        httpClient.getParams().setParameter("http.socket.timeout", timeoutMillis);
        // The connection-manager timeout parameter is read as a long, so it is set as a Long
        // rather than an Integer.
        httpClient.getParams().setParameter("http.connection-manager.timeout", new Long(timeoutMillis));

        proxyEnabled = config.shouldProxy();
        String proxyUser = config.getProxyUser();
        String proxyPassword = config.getProxyPassword();
        String hostName = config.getProxyHost();
        int proxyPort = config.getProxyPort();
        ContrastConfig.AuthenticationType authType = config.getProxyAuthenticationType();

        if (!proxyEnabled) {
            this.proxyHost = null;
        } else {
            // Basic or Digest auth can be preconfigured.
            if (authType == null ||
                    ContrastConfig.AuthenticationType.Basic.equals(authType) ||
                    ContrastConfig.AuthenticationType.Digest.equals(authType)) {

                String scheme = getProxyScheme(proxyPort);

                log.info("Configuring Basic/Digest proxy authentication with "
                        + proxyUser + ":********");
                proxyHost = new HttpHost(hostName, proxyPort, scheme);
                // Sets the default route for requests through this client to be the proxy
                // provided by the user
                httpClient.getParams().setParameter("http.route.default-proxy", proxyHost);

                // With no proxy user, the proxy route is set but no credentials are registered.
                if (!StringUtil.isEmpty(proxyUser)) {
                    httpClient.getCredentialsProvider().setCredentials(new AuthScope(
                            hostName,
                            proxyPort), new UsernamePasswordCredentials(proxyUser, proxyPassword));
                }

            }
            // NTLM auth must be configured separately, user given as DOMAIN\\user
            else if (ContrastConfig.AuthenticationType.NTLM.equals(authType)) {
                log.info("Configuring NTLM proxy authentication with user " + proxyUser);
                proxyHost = new HttpHost(hostName, proxyPort, getProxyScheme(proxyPort));
                httpClient.getParams().setParameter("http.route.default-proxy", proxyHost);
                int index = proxyUser.indexOf('\\');
                String domain = index >= 0 ? proxyUser.substring(0, index) : null;
                String username = proxyUser.substring(index + 1);

                NTCredentials upc = null;
                try {
                    String localHost = InetAddress.getLocalHost().getHostName();
                    upc = new NTCredentials(username, proxyPassword, localHost, domain);
                    // The credentials are scoped to the proxy host
                    httpClient.getCredentialsProvider().setCredentials(
                            new AuthScope(hostName, proxyPort), upc);
                } catch (UnknownHostException uhe) {
                    // When the local host name cannot be resolved, no NTLM credentials are
                    // registered.
                    log.error("Problem looking up local host name for NTLM configuration", uhe);
                }
            }
        }
    }

    /**
     * Ports 443 and 8443 default to https and every other port to http. The
     * contrast.proxy.protocol property, when set, replaces either choice as given.
     */
    String getProxyScheme(int proxyPort) {
        String scheme = "http";
        if (proxyPort == 443 || proxyPort == 8443) {
            scheme = "https";
        }
        // A system property may override the proxy protocol
        String protocolProperty = PrivilegedProperties.getSystemProperty(PROXY_PROTOCOL_PROPERTY);
        if (protocolProperty != null) {
            scheme = protocolProperty;
        }
        return scheme;
    }

    /**
     * Gets the timeout value (in milliseconds)
     * 
     * @return the number of milliseconds before connection is killed
     */
    public int getTimeout() {
        return timeoutMillis;
    }

    /*
     * Subclasses may override to change the default timeout
     */
    protected int getDefaultTimeout() {
        return DEFAULT_TIMEOUT_SECONDS * 1000;
    }

    /**
     * Executes an HTTP request using the provided HttpUriRequest.
     * 
     * @param request to execute
     * @return HttpResponseData with the response from the TeamServer
     * @throws IOException
     */
    public HttpResponseData execute(HttpUriRequest request) throws IOException {
        HttpResponse response = httpClient.execute(request);
        HttpResponseData responseData = new HttpResponseData();

        HttpEntity entity = response.getEntity();
        StatusLine statusLine = response.getStatusLine();

        // A response without an entity yields an empty body, never null.
        String body = "";
        if (entity != null) {
            body = EntityUtils.toString(response.getEntity());
        }
        responseData.setStatusCode(statusLine.getStatusCode());
        responseData.setStatusLine(statusLine.toString());
        responseData.setBody(body);

        return responseData;
    }

    private static final Logger log = Logger.getLogger(TeamServerHttpClient.class);
}
