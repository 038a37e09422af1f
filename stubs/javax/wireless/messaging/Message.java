// Stand-in for the JSR-120 (Wireless Messaging API) Message interface, for MicroEmulator runs.
package javax.wireless.messaging;

/**
 * Unlike JSR-120, declares no getAddress, setAddress or getTimestamp.
 */
public interface Message {
}
