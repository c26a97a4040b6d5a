/*
 * Feeds markup to the page parser in chunks, as it arrives from the network, and checks which
 * text, options and form controls come out of awkward input. Each parse boots the emulator, then
 * builds a fresh Download and TagBuilder, and flattens the page's root into a Vector for the
 * assertions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

public class MarkupTest {
    /** Parses the page in the chunks given, as it arrives from the network. */
    private static Vector parse(String... chunks) throws Exception {
        Emulator.boot(); // the parser reports the title through the program's event queue
        Emulator.waitForBrowser();
        Download page = new Download();
        page.request = new ServerConfig();
        TagBuilder parser = new TagBuilder(page);
        parser.begin(page);
        // Every chunk goes to the same parser in order, so the second chunk is parsed in the
        // context the first one left behind.
        for (int i = 0; i < chunks.length; i++) {
            parser.parse(chunks[i]);
        }
        return Emulator.nodes(page.getRoot(), new Vector());
    }

    @Test
    public void valuelessAttributesAndUnclosedOptionsKeepTheRestOfThePage() throws Exception {
        // the first chunk ends on a comment's close; a colspan that is not a number
        Vector nodes = parse("<html><head><title>T</title></head><body>Hello <!-- c -->", "<a href=\"/x\">link</a>"
                + "<table><tr><td colspan=\"2px\">cell</td></tr></table><form>"
                + "<select name=\"s\"><option selected>one<option value=\"2\">two</select>"
                + "<input type=\"checkbox\" name=\"c\" checked> after text</form></body></html>");
        StringBuffer text = new StringBuffer();
        Vector options = new Vector();
        InputField box = null;
        for (int i = 0; i < nodes.size(); i++) {
            Node n = (Node) nodes.elementAt(i);
            // Only ImageMap nodes with non-empty text3 count as text; they are joined with '|', so
            // a lost or merged run shows up in the string.
            if (n instanceof ImageMap && ((ImageMap) n).text3.length > 0) {
                text.append(((ImageMap) n).text3).append('|');
            } else if (n.getType() == -356) {
                options.addElement(n);
            } else if (n instanceof InputField) {
                box = (InputField) n;
            }
        }
        // The title T and the comment add no text, and the colspan "2px", which is not a number,
        // still leaves the cell's text in place.
        assertEquals("Hello|link|cell|one|two|after text|", text.toString());
        assertEquals(2, options.size());
        ContainerNode one = (ContainerNode) options.elementAt(0);
        ContainerNode two = (ContainerNode) options.elementAt(1);
        // The first option is never closed, so it ends at the next one; both then share a parent
        // instead of nesting.
        assertSame(one.parent, two.parent);
        assertTrue(one.wrapped);
        assertFalse(two.wrapped);
        // The bare checked attribute, which has no value, still checks the box.
        assertTrue(box.checked);
    }
}
