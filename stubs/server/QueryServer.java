/*
 * Stand-in for the XML-RPC query service that dbxml.Client talks to. It answers the remote method
 * "query" by running its one string parameter as XQuery (Saxon-HE) over a data folder, so that
 * collection("Detections") is every XML file in <data>/Detections/. The reply is the serialized
 * result, items separated by a newline; a query error answers an XML-RPC fault.
 */
package server;

import java.io.File;
import java.io.StringWriter;
import java.net.URI;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryCompiler;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.webserver.WebServer;

public class QueryServer {

    /**
     * Serves the data folder on the port (0 takes a free one, which getPort() of the result tells).
     */
    public static WebServer start(int port, File data) throws Exception {
        Processor processor = new Processor(false);
        URI base = data.getAbsoluteFile().toURI();
        XmlRpcHandler query = request -> {
            XQueryCompiler compiler = processor.newXQueryCompiler();
            compiler.setBaseURI(base);
            StringWriter out = new StringWriter();
            Serializer serializer = processor.newSerializer(out);
            serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
            serializer.setOutputProperty(Serializer.Property.ITEM_SEPARATOR, "\n");
            try {
                compiler.compile((String) request.getParameter(0)).load().run(serializer);
            } catch (SaxonApiException e) {
                throw new XmlRpcException(e.getMessage(), e);
            }
            return out.toString();
        };
        WebServer server = new WebServer(port);
        server.getXmlRpcServer().setHandlerMapping(name -> {
            if (!"query".equals(name)) {
                throw new XmlRpcNoSuchHandlerException("No such handler: " + name);
            }
            return query;
        });
        server.start();
        return server;
    }

    /** Arguments: the port and the data folder. */
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }
}
