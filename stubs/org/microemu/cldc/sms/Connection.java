// Stand-in for the sms:// (JSR-120) connection, for MicroEmulator runs (found by name by ConnectorImpl): sends nothing,
// appends "number<TAB>port<TAB>text" (UTF-8) per message to <user.home>/.microemulator/sms-sent.txt.
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	private String number;
	private String port;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		String address = name.substring("sms://".length());
		int colon = address.lastIndexOf(':');
		number = colon < 0 ? address : address.substring(0, colon);
		port = colon < 0 ? "" : address.substring(colon + 1);
		if (!number.matches(".*\\d.*"))
			throw new IOException("Invalid SMS address " + name);
		return this;
	}

	/**
	 * In JSR-120, newMessage builds a message of the named type and throws
	 * IllegalArgumentException for an unknown type; this stub ignores the type and always gives a
	 * text message.
	 */
	public Message newMessage(String type) {
		return new TextMessage() {
			private String text;

			public void setPayloadText(String data) {
				text = data;
			}

			public String getPayloadText() {
				return text;
			}
		};
	}

	public void send(Message msg) throws IOException {
		File file = new File(System.getProperty("user.home"), ".microemulator/sms-sent.txt");
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file, true);
		try {
			out.write((number + "\t" + port + "\t" + ((TextMessage) msg).getPayloadText() + "\n").getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public void close() {
	}
}
