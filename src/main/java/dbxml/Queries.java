package dbxml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.xmlrpc.XmlRpcException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p>Create a Query object with the connection information for the XML RPC service and
 * call specific functions to return certain subsets of the metadata, detection data, and detection
 * effort information.</p>
 * 
 * <p>TODO: enhance query functions for XPath, or other query systems</p>
 * TODO: Use Sax parsing, or other "stream parser", to parse the return strings and
 * build up appropriate internal objects, including parsing the "condition" script lines.
 * @category   DBXML
 */
public class Queries {
    public Client client;
    
    /**
     * Initialize with client connection to http server.
     * @param client Connection to XML RPC server where our query service is hooked up.
     */
    public Queries(Client client) {
        this.client = client;
    }

    public URL getURL() {
        return this.client.getURL();
    }
    
    public String getURLString() {
        return this.client.getURL().toString();
    }


    /**
     * Get a Document object that is an XML DOM <detections> node. 
     * @param group
     * @param effort
     * @param detection
     * @return The DOM representation of the call from the service.  This will be an envelope with
     * no siblings, with a single <detections> child.
     */
    public Document  Detections(String group, String effort, String detection) throws XmlRpcException 
    {
    	String Q = Messages.getString("Queries.getDetections");
    	// String.format inserts the arguments verbatim in the order group, effort, detection. A
    	// template with more %s specifiers than arguments throws MissingFormatArgumentException,
    	// and extra arguments are ignored.
    	String QFmt = String.format(Q, group, effort, detection);
    	return QueryReturnDoc(QFmt);
    }

    /**
     * 
     * //TODO: Need to properly parse the conditions and split up sub-handling, in a client library calling everything through REST/XMLRPC.
     * @param conditions
     * @return
     */
    public Document Events(String conditions) throws XmlRpcException {
    	String Q = Messages.getString("Queries.getEvents");
    	String QFmt = String.format(Q, conditions);
     	return QueryReturnDoc(QFmt);
    }
    
    /**
     * Builds the same query text as Events, but returns the raw reply without parsing it.
     */
    public String EventsReturnString(String conditions) throws XmlRpcException {
    	String Q = Messages.getString("Queries.getEvents");
    	String QFmt = String.format(Q, conditions);
    	return Query(QFmt);
    }
    
    /**
     * Return an ordered list of species, number detected pairs.
     *  // TODO: need to have both meta file part and events part.  Have this one be client side aggregating those, and introduce a subset of the species via another call.
     * @param MetaDataPred metadata file condition
     * @param DetectionPred detection event condition
     * @return
     * @throws XmlRpcException
     */
    public String getDetectedCallTypes(String MetaDataPred, String DetectionPred) throws XmlRpcException {
    	String Q = Messages.getString("Queries.getDetectedCallTypes");
    	String QFmt = String.format(Q, MetaDataPred, DetectionPred);
     	return this.client.query(QFmt);
    }
    
    /**
     * Return the effort section in DOM form, so further parsing can be done on it.
     * @param metacond Script predicate for metadata file level selection of effort.
     * @param detcond Script predicate for effort section selection.  This really is for constraining
     * the effort day ranges to include.  Recommendation is to use it for that especially considering the 
     * XPath query already done for detevent predicate is of the form /p[d >= min(effort/day)] right now.
     * 
     * // TODO: create the /p[] form and things like /p in the library properly somehow, for the constant path
     * * fragment "/p/" and predicate end "]".  For now, insure there is at least the context point element /p on
     * the path in the predicate. 
     */
    public Document Effort(String metacond, String detcond) throws XmlRpcException
    {
     	String Q = Messages.getString("Queries.getEffort");
    	// metacond fills the first format specifier and detcond the second, so the argument order
    	// must match the template.
    	String QFmt = String.format(Q, metacond, detcond);
    	return QueryReturnDoc(QFmt);   	
    }
  
    /**
     * Builds the same query text as Effort, but returns the raw reply string instead of a DOM.
     */
    public String EffortReturnString(String metacond, String detcond) throws XmlRpcException
    {
     	String Q = Messages.getString("Queries.getEffort");
    	String QFmt = String.format(Q, metacond, detcond);
    	return Query(QFmt);    	
    }
    
    public Document FixedDeployment(String metacond) throws XmlRpcException
    {
       	String Q = Messages.getString("Queries.getFixedDeployment");
    	String QFmt = String.format(Q, metacond);
    	return QueryReturnDoc(QFmt);   	
    }
    
    
    /**
     * Attempt to format the XML string as well-formatted XML string.
     * @param xmlstr
     * @return
     */
    public String xmlpp(String xmlstr) 
    {
        try {
            // With no stylesheet, newTransformer gives an identity transform, so the output is the
            // input re-serialized with indentation.
            Transformer serializer= SAXTransformerFactory.newInstance().newTransformer();
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            // A transformer that does not recognize this key throws IllegalArgumentException. The
            // catch below then returns the input unchanged.
            serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            // The input is read as characters, and the UTF-8 output is decoded as UTF-8 at the return.
            Source xmlSource = new SAXSource(new InputSource(new StringReader(xmlstr)));
            StreamResult res =  new StreamResult(new ByteArrayOutputStream());            
            serializer.transform(xmlSource, res);
            // The cast holds because res wraps the ByteArrayOutputStream created above.
            return new String(((ByteArrayOutputStream)res.getOutputStream()).toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, including malformed or null input, returns xmlstr as given, so bad
            // input does not make this method throw.
            return xmlstr;
        }
    }
    
    /**
     * Generic query method call.
     * @param query
     * @return
     * @throws XmlRpcException
     */
    public String Query(String query) throws XmlRpcException
    {
        return this.client.query(query);
    }

    /**
     * Generic query method, parsing generated XML text into a DOM document and making the pieces available.
     * @param query
     * @return
     * @throws XmlRpcException
     */
    public Document QueryReturnDoc(String query) throws XmlRpcException 
    {
        String result = this.client.query(query);
        /* 
         * Convert the string reply to a DOM document. TODO: use a Sax parser for stream processing, then send back
         * a parsed pre-byte array python object, a dictionary-of-dictionaries, an array, and a leaf value string.
         */
        StringReader reader = new StringReader(result);
        InputSource isource = new InputSource(reader);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        Document doc = null;		
		// setFeature throws ParserConfigurationException for a feature the parser does not
		// support. That case skips parsing entirely and raises XmlRpcException.
		try {
			// Do not resolve external entities or DTDs in the server reply
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			try {
				//throws IOException, SAXException
				doc = builder.parse(isource);
			} catch (SAXException e) {
				throw new XmlRpcException("reply is not well-formed XML", e);
			} catch (IOException e) {
				throw new XmlRpcException("reply could not be read", e);
			}
		} catch (ParserConfigurationException e1) {
			throw new XmlRpcException("XML parser lacks a required feature", e1);
		}
		// A reply that cannot be parsed raises XmlRpcException, so doc is never null here.
		return doc;
    }
}
