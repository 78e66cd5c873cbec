/*
 * Runs each Queries method end to end against a query server started in-process over the
 * stubs/data folder, so the tests check real replies rather than mocks. The server and one Queries
 * instance are static, set up once before all tests and shared by all of them; the server is shut
 * down after the last one. Each test passes XQuery filter strings, then checks the reply's root
 * element name, the number of matching elements or their text. Other tests cover errors,
 * pretty-printing and a bad client URL.
 */
package dbxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.webserver.WebServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import server.QueryServer;

public class QueriesTest {

    private static WebServer server;
    private static Queries q;

    @BeforeClass
    public static void startService() throws Exception {
        // Port 0 lets the server take any free port, and getPort() then tells the client which one
        // it got, so tests do not clash with a port already in use.
        server = QueryServer.start(0, new File("stubs/data"));
        q = new Queries(new Client("http://localhost:" + server.getPort() + "/", false));
    }

    @AfterClass
    public static void stopService() {
        // Shutdown frees the port and stops the server thread after the last test in the class.
        server.shutdown();
    }

    private static NodeList all(Document doc, String tag) {
        return doc.getElementsByTagName(tag);
    }

    /**
     * Counts occurrences of part by splitting: "<a>x<a>" split on "<a>" gives ["", "x", ""], so
     * the count is 3 - 1 = 2. The limit -1 keeps trailing empty pieces, so a match at the very end
     * still counts. part is read as a regular expression, which is fine for the plain tag strings
     * used here.
     */
    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @Test
    public void detectionsFilterByGroupEffortAndDetection() throws XmlRpcException {
        Document doc = q.Detections("Site = \"A\"", "Kind/Call = \"Clicks\"", "SpeciesCode = \"Gg\"");
        assertEquals("detections", doc.getDocumentElement().getNodeName());
        assertEquals(2, all(doc, "Detection").getLength());
        assertEquals("2010-01-02T10:00:00", all(doc, "Start").item(0).getTextContent());
        // group B has no Oo effort, so none of its detections come back
        assertEquals(3, all(q.Detections("true()", "Kind/SpeciesCode = \"Oo\"", "true()"), "Detection").getLength());
    }

    @Test
    public void eventsAsDocumentAndString() throws XmlRpcException {
        Document doc = q.Events("SpeciesCode = \"Gg\"");
        assertEquals("events", doc.getDocumentElement().getNodeName());
        assertEquals(4, all(doc, "Detection").getLength());
        String text = q.EventsReturnString("SpeciesCode = \"Oo\"");
        assertTrue(text.startsWith("<events>"));
        assertEquals(1, count(text, "<Detection>"));
        assertTrue(text.contains("<Start>2010-01-05T03:00:00</Start>"));
    }

    @Test
    public void detectedCallTypesAreOrderedSpeciesCounts() throws XmlRpcException {
        // The reply lists each species code with its count, one per line, in the order shown.
        assertEquals("Gg 2\nOo 1", q.getDetectedCallTypes("Site = \"A\"", "true()"));
        assertEquals("Gg 3", q.getDetectedCallTypes("true()", "Start > \"2010-01-10\""));
    }

    @Test
    public void effortAsDocumentAndString() throws XmlRpcException {
        Document doc = q.Effort("Project = \"Demo\"", "/Effort[End > \"2010-02-01\"]");
        assertEquals("effort", doc.getDocumentElement().getNodeName());
        assertEquals(1, all(doc, "Effort").getLength());
        assertEquals("2010-02-01", all(doc, "Start").item(0).getTextContent());
        String text = q.EffortReturnString("Site = \"A\"", "/Effort");
        assertEquals(1, count(text, "<Effort>"));
        assertEquals(2, count(text, "<Kind>"));
    }

    @Test
    public void fixedDeploymentSelectsDeployments() throws XmlRpcException {
        Document doc = q.FixedDeployment("Site = \"B\"");
        assertEquals("deployments", doc.getDocumentElement().getNodeName());
        assertEquals(1, all(doc, "Deployment").getLength());
        assertEquals("D2", all(doc, "Id").item(0).getTextContent());
    }

    @Test
    public void queryReturnsRawReplyAndNonXmlRaisesXmlRpcException() throws XmlRpcException {
        assertEquals("2", q.Query("count(collection(\"Deployments\")/Deployment)"));
        try {
            // The reply to this query is the text 2, which is not XML, so turning it into a
            // Document fails with a SAXException wrapped as the cause.
            q.QueryReturnDoc("1 + 1");
            fail("a reply that is not XML must raise XmlRpcException");
        } catch (XmlRpcException e) {
            assertTrue(e.getCause() instanceof SAXException);
        }
    }

    @Test(expected = XmlRpcException.class)
    public void malformedQueryRaisesXmlRpcException() throws XmlRpcException {
        q.Query("for $x in");
    }

    @Test
    public void xmlppIndentsWellFormedXmlAndReturnsMalformedUnchanged() {
        assertTrue(q.xmlpp("<a><b>x</b></a>").contains("\n  <b>x</b>\n</a>"));
        // Malformed XML comes back as it was given instead of raising an error.
        assertEquals("<a><b>", q.xmlpp("<a><b>"));
    }

    @Test(expected = RuntimeException.class)
    public void clientRejectsBadUrl() {
        new Client("not a url", false);
    }
}
