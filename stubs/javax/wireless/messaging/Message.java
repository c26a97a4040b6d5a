/*
 * Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.Message, which no registry serves.
 * Only the members this program calls.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String addr);
}
