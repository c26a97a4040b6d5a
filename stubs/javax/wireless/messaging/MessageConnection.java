/*
 * Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.MessageConnection, which no registry
 * serves. Only the members this program calls. org.microemu.cldc.sms.Connection opens it for "sms://".
 */
package javax.wireless.messaging;

public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws java.io.IOException;
}
