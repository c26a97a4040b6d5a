/*
 * Stand-in for the device's SMS service: MicroEmulator serves protocol "sms" through this class, so
 * Connector.open("sms://...") returns a JSR-120 MessageConnection. Nothing is sent: each message the
 * program asks to send (number and text) is recorded in SENT and printed to standard output.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    /** Each sent message as {number, text}. */
    public static final Vector SENT = new Vector();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new Text(address);
    }

    public void send(Message msg) throws IOException {
        if (address == null) {
            throw new IOException("closed");
        }
        Text text = (Text) msg;
        String number = text.address.startsWith("sms://") ? text.address.substring(6) : text.address;
        SENT.addElement(new String[] { number, text.payload });
        System.out.println("SMS to " + number + ": " + text.payload);
    }

    public void close() {
        address = null;
    }

    static final class Text implements TextMessage {
        String address;
        String payload;

        Text(String address) {
            this.address = address;
        }

        public void setAddress(String addr) {
            address = addr;
        }

        public void setPayloadText(String data) {
            payload = data;
        }
    }
}
