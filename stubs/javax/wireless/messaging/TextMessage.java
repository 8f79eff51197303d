// Stand-in for the WMA API (JSR 120), which no package registry serves: only what SmsSender calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
