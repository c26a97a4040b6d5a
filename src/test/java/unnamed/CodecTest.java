/*
 * Encodes a packet holding a struct with a vector of two bookmark structs, plus an Integer under
 * an empty key. It decodes the packet back and compares every bookmark field. It also checks that
 * JceInputStream throws for an absent required tag but returns the default for an optional one,
 * and that decoding a frame shorter than its stated length throws.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

public class CodecTest {
    /**
     * Fills a type-31 struct with the five fields that are compared after decoding.
     */
    private static MttStruct bookmark(int id, String title, String url, byte type) {
        MttStruct b = MttStruct.create((short) 31);
        b.put("iID", new Integer(id));
        b.put("sTitle", title);
        b.put("sUrl", url);
        b.put("iParentId", new Integer(-70000));
        b.put("bType", new Byte(type));
        return b;
    }

    @Test
    public void packetReadsBackWhatItWrote() throws IOException {
        StringBuffer longTitle = new StringBuffer();
        // A 300-character title runs past 255, so its length cannot fit in one byte.
        for (int i = 0; i < 300; i++) {
            longTitle.append((char) ('a' + i % 26));
        }
        MttStruct list = MttStruct.create((short) 32);
        Vector marks = (Vector) list.get("vBookMark");
        marks.addElement(bookmark(0, "\u4e2d\u6587 title", "http://a.example/", (byte) 1));
        // Edge values: the largest int id, an empty url and a negative type byte.
        marks.addElement(bookmark(Integer.MAX_VALUE, longTitle.toString(), "", (byte) -2));

        WupPacket out = new WupPacket();
        out.setRequestId(77);
        out.setServantName("bm");
        out.setFuncName("bm");
        out.put("list", list);
        out.put("", new Integer(0));
        byte[] frame = out.encode();
        // The frame opens with its own total length as an int at offset 0.
        assertEquals(frame.length, CodecUtils.readInt(frame, 0));

        WupPacket in = new WupPacket();
        in.decode(frame);
        assertEquals(77, in.getRequestId());
        // The stored 0 comes back, not the default 5 passed as the template.
        assertEquals(new Integer(0), in.get(new Integer(5), ""));
        Vector back = (Vector) ((MttStruct) in.get(MttStruct.create((short) 32), "list")).get("vBookMark");
        assertEquals(2, back.size());
        for (int i = 0; i < 2; i++) {
            MttStruct a = (MttStruct) marks.elementAt(i);
            MttStruct b = (MttStruct) back.elementAt(i);
            String[] labels = { "iID", "sTitle", "sUrl", "iParentId", "bType" };
            for (int j = 0; j < labels.length; j++) {
                assertEquals(labels[j], a.get(labels[j]), b.get(labels[j]));
            }
        }
        // A key that was never put yields the given default, here null.
        assertEquals(null, in.get("", "missing"));
    }

    @Test
    public void missingOrCutDataIsRefused() throws IOException {
        JceOutputStream os = new JceOutputStream();
        os.write("x", 1);
        try {
            new JceInputStream(os.toByteArray()).read("", 3, true);
            fail("a required tag that is absent must throw");
        } catch (IOException expected) {
        }
        // With required false, the absent tag 3 yields the supplied default.
        assertEquals("dflt", new JceInputStream(os.toByteArray()).read("dflt", 3, false));

        WupPacket out = new WupPacket();
        out.put("k", "value");
        byte[] frame = out.encode();
        // Dropping 3 bytes leaves fewer bytes than the length at offset 0 announces.
        byte[] cut = new byte[frame.length - 3];
        System.arraycopy(frame, 0, cut, 0, cut.length);
        try {
            new WupPacket().decode(cut);
            fail("a frame shorter than its length must throw");
        } catch (IOException expected) {
        }
    }
}
