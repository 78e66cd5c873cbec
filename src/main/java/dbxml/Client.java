/*
 * Wraps an Apache XML-RPC client bound to one server URL and sends query text to the remote
 * "query" method, returning the reply as a String. Both constructors end in commonInit, which
 * builds the config and client; the String constructor rethrows a malformed URL as
 * RuntimeException.
 */
package dbxml;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class Client {

    public XmlRpcClient client;
    private URL url;
    public Client(URL siteurl, boolean secure) {
        commonInit(siteurl, secure);
    }
    
    public Client(String siteurl, boolean secure) {
        try {
            this.url = new URL(siteurl);
        } catch (MalformedURLException e) {
            //TODO: good exception practices
            throw new RuntimeException("bad URL", e);
        } 
        commonInit(this.url, secure);
    }
    
    private void commonInit(URL siteurl, boolean secure) {
        // Stored here so the URL-taking constructor also records it for getURL.
        this.url = siteurl;
        // Transport Level
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(this.url);

        // XML Parsing Level (no changes) 

        // Application Level Marshalling&UnMarshalling 
        this.client = new XmlRpcClient();
        this.client.setConfig(config);
    }
    
    public URL getURL() {
        return this.url;
    }
    
    /**
     * Sends the text as the only parameter; a non-String reply fails the cast with
     * ClassCastException.
     */
    public String query(String query) throws XmlRpcException {
        Object[] params = new Object[] { query };
        return (String)this.client.execute("query", params);
    }
    
}
