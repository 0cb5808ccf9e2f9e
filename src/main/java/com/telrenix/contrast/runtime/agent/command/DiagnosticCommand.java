/*
 * Diagnoses network reachability from the command line and prints "[+]" for passes and "[!!]" for
 * problems. execute merges the proxy settings from the current config with proxy.* system
 * properties. It then checks DNS for two hosts, requests two URLs directly, and repeats the
 * requests through the proxy when a proxy host is known. When NTLM authentication is selected, it
 * finally sends one hello request through HttpReportClient. The direct and proxy checks each build
 * their own DefaultHttpClient and share one way of summarising a response body. main sets up
 * console logging and a config without a proxy, then runs execute.
 */
package com.telrenix.contrast.runtime.agent.command;

import com.telrenix.contrast.org.apache.http.HttpEntity;
import com.telrenix.contrast.org.apache.http.HttpHost;
import com.telrenix.contrast.org.apache.http.HttpResponse;
import com.telrenix.contrast.org.apache.http.auth.AuthScope;
import com.telrenix.contrast.org.apache.http.auth.UsernamePasswordCredentials;
import com.telrenix.contrast.org.apache.http.client.HttpClient;
import com.telrenix.contrast.org.apache.http.client.methods.HttpGet;
import com.telrenix.contrast.org.apache.http.impl.client.DefaultHttpClient;
import com.telrenix.contrast.org.apache.http.util.EntityUtils;
import com.telrenix.contrast.org.apache.log4j.ConsoleAppender;
import com.telrenix.contrast.org.apache.log4j.Level;
import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.org.apache.log4j.PatternLayout;
import com.telrenix.contrast.runtime.Contrast;
import com.telrenix.contrast.runtime.config.ContrastConfig;
import com.telrenix.contrast.runtime.transport.HttpReportClient;
import com.telrenix.contrast.runtime.transport.HttpRequestData;
import com.telrenix.contrast.runtime.transport.HttpResponseData;
import com.telrenix.contrast.runtime.util.StringUtil;
import com.telrenix.contrast.runtime.util.config.PrivilegedProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Class to test various network configurations for connecting
 * to the Contrast site. Used when the agent can't reach the Contrast
 * site (for whatever reason).
 * 
 * First tries a direct URL to the Contrast server. If that doesn't work, notifies
 * user.
 */
public class DiagnosticCommand extends Command {

    @Override
    public void execute(String[] args) {
        ContrastConfig cfg = Contrast.currentConfig();

        // proxy config from the Contrast config, overridden by system properties
        String proxyHost = cfg.getProxyHost();
        // Starts from the config's proxy values; each non-empty proxy.* system property below
        // replaces the matching value.
        int proxyPort = cfg.getProxyPort();
        String proxyUser = cfg.getProxyUser();
        String proxyPass = cfg.getProxyPassword();
        String sysproxyhost = PrivilegedProperties.getSystemProperty("proxy.host");
        String sysproxyport = PrivilegedProperties.getSystemProperty("proxy.port");
        String sysproxyuser = PrivilegedProperties.getSystemProperty("proxy.user");
        String sysproxypass = PrivilegedProperties.getSystemProperty("proxy.pass");
        String sysproxyauth = PrivilegedProperties.getSystemProperty("proxy.auth");

        if (!StringUtil.isEmpty(sysproxyhost)) {
            proxyHost = sysproxyhost;
        }

        if (!StringUtil.isEmpty(sysproxyport)) {
            // proxy.port must be numeric; Integer.parseInt throws NumberFormatException out of
            // execute otherwise.
            proxyPort = Integer.parseInt(sysproxyport);
        }

        if (!StringUtil.isEmpty(sysproxyuser)) {
            proxyUser = sysproxyuser;
        }

        if (!StringUtil.isEmpty(sysproxypass)) {
            proxyPass = sysproxypass;
        }
        
        // The value is compared after lowercasing, so "NTLM" and "Ntlm" both select NTLM. Setting
        // it here changes the shared config and enables the NTLM test at the end. Any other value
        // leaves the configured type unchanged.
        if (sysproxyauth != null && "ntlm".equals(sysproxyauth.toLowerCase())) {
            cfg.setProxyAuthenticationType(ContrastConfig.AuthenticationType.NTLM);
        }
        
        // see if we'll need a proxy
        boolean proxyConfigured = !StringUtil.isEmpty(proxyHost);

        // can DNS resolve?
        boolean cnnok = canResolveHost(CNN_HOST);
        // CNN_HOST serves as a control: if it resolves and CONTRAST_HOST does not, the fault lies
        // with that one name rather than with DNS as a whole.
        boolean contrastok = canResolveHost(CONTRAST_HOST);

        // Stops early only when a DNS check fails and no proxy host is set, because without DNS
        // there is nothing more to test directly. The final else also covers the case where
        // CONTRAST_HOST resolves but CNN_HOST does not, and that case is reported as success.
        if (!cnnok && !contrastok) {
            print("[!!] Client can't resolve DNS directly. Must use a proxy.");

            if (StringUtil.isEmpty(proxyHost)) {
                return;
            }

        } else if (cnnok && !contrastok) {
            print("[!!] Client can't resolve " + CONTRAST_HOST + ". DNS problem!");

            if (StringUtil.isEmpty(proxyHost)) {
                return;
            }

        } else {
            print("[+] DNS successfully resolving!");
        }

        // can we communicate directly?
        boolean ok1 = checkDirectRequest("CNN.com", CNN_URL);
        // Both requests always run, so both results get printed even when the first one fails.
        boolean ok2 = checkDirectRequest("Contrast", CONTRAST_URL);

        // Worked cases: ok1 true and ok2 false points to blocking of CONTRAST_URL alone; both
        // false points to no direct route at all; ok2 true is reported as success whatever ok1 is.
        if (ok1 || ok2) {
            if (!ok2) {
                print("[!!] Can talk to CNN web site, but not Contrast. Need a proxy or IP firewall change.");
                printProxyHint(proxyConfigured);
            } else {
                print("[+] Can speak directly to " + CONTRAST_HOST + "! No proxy needed.");
            }

        } else {
            print("[!!] Can't talk to web sites directly. Either the Internet is down, or proxy needed!");
            printProxyHint(proxyConfigured);
        }

        // can we do something with the proxy?
        if (proxyConfigured) {
            print("[+] Testing same URLs with configured proxy [" + proxyHost + ":" + proxyPort + "]");

            // can we communicate through the proxy?
            ok1 = checkProxyRequest("CNN.com", CNN_URL, proxyHost, proxyPort, proxyUser, proxyPass);
            // Reuses ok1 and ok2 for the proxy results, with the same three-way reading as the
            // direct check above.
            ok2 = checkProxyRequest("Contrast", CONTRAST_URL, proxyHost, proxyPort, proxyUser, proxyPass);

            if (ok1 || ok2) {
                if (!ok2) {
                    print("[!!] Can use proxy to talk to CNN web site, but not Contrast. Need a proxy or IP firewall change.");
                } else {
                    print("[+] Can use proxy to speak to sites, including " + CONTRAST_HOST + "!");
                }

            } else {
                print("[!!] Can't use proxy to talk to web sites. Either the Internet is down, the proxy is down" +
                        " or the proxy is misconfigured.");
            }
        }
        
        // Tested whenever the config ends up with NTLM, whether it came from the config itself or
        // from proxy.auth. The request goes through HttpReportClient, not DefaultHttpClient, and
        // targets the config's hello URL with an empty body.
        if (ContrastConfig.AuthenticationType.NTLM.equals(cfg.getProxyAuthenticationType())) {
            print("[+] Testing with packaged NTLM connection");
            
            HttpReportClient client = new HttpReportClient();
            HttpRequestData hreq = new HttpRequestData();
            hreq.setContentType("PUT");
            String url = cfg.buildHelloUrl().toString();
            hreq.setMethod(url);
            print("\tCalling " + url);
            hreq.setBody(new byte[] {});
            
            try {
                HttpResponseData hres = client.send(hreq);
                print("\tReceived: " + hres.getStatusLine().toString());
                
            } catch (IOException ex) {
                print("\tProblem reading sending or receiving.");
            }
        }
    }

    /**
     * Works like checkDirectRequest but routes the request through the given proxy. An
     * SSLPeerUnverifiedException is reported separately so that a certificate problem is told
     * apart from other I/O failures.
     */
    private boolean checkProxyRequest(String name, String url, String proxyHost, int proxyPort, String proxyUser,
            String proxyPass) {

        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);

        print("[+] Issuing HTTP request to " + name + " through proxy " + proxyHost + ":" + proxyPort + "...");

        HttpHost proxy = new HttpHost(proxyHost, proxyPort, "http");
        print("\tAdding proxy...");
        // default proxy route parameter
        client.getParams().setParameter("http.route.default-proxy", proxy);

        // Proxy credentials are registered only when a user is given. The AuthScope limits them to
        // this proxy host and port.
        if (!StringUtil.isEmpty(proxyUser)) {
            print("\tSetting credentials for proxy...");
            client.getCredentialsProvider().setCredentials(new AuthScope(proxyHost, proxyPort),
                    new UsernamePasswordCredentials(proxyUser, proxyPass));
        }

        try {
            print("\tExecuting request...");
            HttpResponse response = client.execute(get);
            print("\tReading response [" + response.getStatusLine().getStatusCode() + "]");

            // Get hold of the response entity
            HttpEntity entity = response.getEntity();

            byte[] entityBytes = EntityUtils.toByteArray(entity);
            print("\tResponse size = " + entityBytes.length);

            String str = new String(entityBytes);
            str = str.replace('\n', ' ');
            str = str.replace('\r', ' ');
            str = str.replace('\t', ' ');

            // Newlines, carriage returns and tabs became spaces above so that the snippet stays on
            // one output line. The cut keeps the first 60 characters; a 200-character body prints
            // 60 and a 40-character body prints whole.
            if (str.length() > 60)
                str = str.substring(0, 60);

            print("\tSnippet: " + str);

            return true;

        } catch (SSLPeerUnverifiedException ex) {
            print("\t[!!] Tried to make SSL connection but proxy certificate wasn't trusted. Does it need to go in the keystore?");

        } catch (IOException ex) {
            print("\tCouldn't complete request/response to " + name);
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Prints a suggestion that depends on whether a proxy host was found in the config or the
     * system properties.
     */
    private static void printProxyHint(boolean proxyConfigured) {
        if (proxyConfigured) {
            print("[!!] Will try to run with configured proxy");
        } else {
            print("[!!] Try running this test again with proxy settings (-Dproxy.host=<host> -Dproxy.port=<port> -Dproxy.user=<user> -Dproxy.pass=<password>)");
        }
    }

    /**
     * DNS check
     */
    private static boolean canResolveHost(String host) {
        print("[+] Looking up " + host);

        try {
            // A successful lookup prints the first address the resolver returns, and only
            // UnknownHostException counts as failure.
            InetAddress addr = InetAddress.getByName(host);
            print("\tFound IP for " + host + ": " + addr.getHostAddress());
            return true;
        } catch (UnknownHostException e) {
            print("\tCouldn't resolve host");
        }

        return false;
    }

    /**
     * Any answer counts as success, whatever its HTTP status, as long as the response body can be
     * read. Only an IOException makes the check fail, and it prints the stack trace.
     */
    private boolean checkDirectRequest(String name, String url) {
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);

        try {
            print("[+] Issuing HTTP request to " + name + "...");

            print("\tExecuting request...");
            HttpResponse response = client.execute(get);
            print("\tReading response [" + response.getStatusLine().getStatusCode() + "]");

            // Get hold of the response entity
            HttpEntity entity = response.getEntity();

            byte[] entityBytes = EntityUtils.toByteArray(entity);
            print("\tResponse size = " + entityBytes.length);

            String str = new String(entityBytes);
            str = str.replace('\n', ' ');
            str = str.replace('\r', ' ');
            str = str.replace('\t', ' ');

            if (str.length() > 60)
                str = str.substring(0, 60);

            print("\tSnippet: " + str);

            return true;

        } catch (IOException ex) {
            print("\tCouldn't complete request/response to " + name);
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Runs the command outside the agent with a config that has no proxy, so only the system
     * properties can supply one.
     */
    public static void main(String[] args) throws IOException {
        // set up Log4
        Logger root = Logger.getRootLogger();
        // Root logging at WARN keeps HttpClient's debug output from mixing with the diagnostic
        // lines. Turning additivity off and adding a console appender sends what remains to the
        // console.
        root.setLevel(Level.WARN);
        root.setAdditivity(false);

        PatternLayout layout = new PatternLayout("%d [%t %c{1}] %p - %m%n");
        ConsoleAppender appender = new ConsoleAppender(layout);
        root.addAppender(appender);

        // config
        ContrastConfig cfg = new ContrastConfig();
        cfg.setProxyAuthenticationType(null);
        cfg.setProxyHost(null);
        cfg.setProxyPort(0);
        cfg.setProxyUser(null);
        cfg.setProxyPassword(null);
        cfg.setTeamServerUrl("https://app.teamserver.example/app/s/");

        new DiagnosticCommand().execute(new String[] {});
    }

    /**
     * Prints to standard out.
     * 
     * @param txt
     */
    private static void print(String txt) {
        // All diagnostic output goes to standard out, while stack traces go to standard error.
        System.out.println(txt);
    }

    /**
     * Name of thing.
     * 
     */
    @Override
    public String getName() {
        return "diagnostic";
    }

    /**
     * String explaining the command.
     */
    @Override
    public String getDescription() {
        return "diagnoses communication problems with the Contrast site";
    }

    /* Short-hand URLs */
    private static String CNN_HOST = "www.cnn.com";
    /**
     * The request URLs use plain http, so the direct checks make no TLS handshake.
     */
    private static String CNN_URL = "http://www.cnn.com/";
    private static String CONTRAST_HOST = "app.teamserver.example";
    private static String CONTRAST_URL = "http://app.teamserver.example/app/login.html";
}
