// Stand-in for the JSR-120 (Wireless Messaging API) TextMessage interface, for MicroEmulator runs.
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);

	String getPayloadText();
}
