package dbxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QueriesTest {

    @Test
    public void xmlppIndentsWellFormedXmlAndReturnsMalformedUnchanged() {
        Queries q = new Queries(null);
        assertTrue(q.xmlpp("<a><b>x</b></a>").contains("\n  <b>x</b>\n</a>"));
        assertEquals("<a><b>", q.xmlpp("<a><b>"));
    }

    @Test(expected = RuntimeException.class)
    public void clientRejectsBadUrl() {
        new Client("not a url", false);
    }
}
