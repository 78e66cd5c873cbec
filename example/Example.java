import dbxml.Client;
import dbxml.Queries;

/**
 * Prints a few calls of the library against the query service at the URL given as argument.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Queries queries = new Queries(new Client(args[0], false));
        System.out.println("Species detected at site A:");
        System.out.println(queries.getDetectedCallTypes("Site = \"A\"", "true()"));
        System.out.println("Whistle events:");
        System.out.println(queries.xmlpp(queries.EventsReturnString("Call = \"Whistles\"")));
        System.out.println("Effort ending after 2010-02-01:");
        System.out.println(queries.xmlpp(queries.EffortReturnString("true()", "/Effort[End > \"2010-02-01\"]")));
    }
}
