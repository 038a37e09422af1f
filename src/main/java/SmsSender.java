/*
 * Sends one text SMS to port 5000 of a given number on a separate thread, then shows an alert on
 * the browser canvas with message 113 on success or 114 on any failure. The connection is closed
 * in every case.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 
 * Отправка SMS сообщения по заданному номеру на порт 5000
 * 
 */
public final class SmsSender implements Runnable {
	private String url = null;
	
	private String payload = null;

	private BrowserCanvas callback = null;

	public SmsSender(BrowserCanvas callback, String number, String payload) {
		this.callback = callback;
		this.url = new StringBuffer().append("sms://").append(number).append(":5000").toString();
		this.payload = payload;
	}

	public final void start() {
		Thread t = new Thread(this);
		t.start();
	}

	public final void run() {
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector.open(url);
			
			TextMessage tmsg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			tmsg.setPayloadText(payload);

			conn.send(tmsg);
			callback.showAlert("SMS", Messages.get(113), "SMS");
		} catch (Exception ex) {
			callback.showAlert("SMS", Messages.get(114), "SMS");
		} finally {
			if (conn != null) {
				// A failure while closing is ignored so it cannot replace the alert already shown.
				try{conn.close();}catch(Exception ex){}
			}
		}
	}
}
