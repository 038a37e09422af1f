/*
 * Runs the browser as a MIDlet. The first start loads settings and builds one shared
 * BrowserCanvas, and later starts show that canvas again. Pausing or starting switches off the
 * menu's auto-update. The static startAllowed flag blocks a second build until destroyApp sets it
 * again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {
	public Display display;
	public static BrowserCanvas browserCanvas = null;
	public static boolean startAllowed = true;
	public boolean paused;

	public Browser() {
	
	}

	public final void startApp() {
		this.display = Display.getDisplay(this);
		if (browserCanvas != null) {
			browserCanvas.display = this.display;
			this.resetLoading(false);
			if (this.paused) {
				this.paused = false;
			}
			browserCanvas.repaint();
			this.display.setCurrent(browserCanvas);
		} else if (this.paused) {
			this.paused = false;
		} else if (startAllowed) {
			startAllowed = false;
			Messages.init(this);
			Messages.loadSettings();
			Messages.prepare();
			browserCanvas = new BrowserCanvas(this);
			this.resetLoading(false);
			browserCanvas.repaint();
			if (Messages.singleThread) {
				// Calling run() directly executes the canvas on the calling thread, not on a new
				// one; otherwise the canvas is queued with callSerially.
				new Thread(browserCanvas).run();
			} else {
				this.display.callSerially(browserCanvas);
			}
		}
	}

	public final void destroyApp(boolean unconditional) {
		if (browserCanvas != null && browserCanvas.activeRequest != null) {
			Messages.dispose(browserCanvas.activeRequest.connection);
		}
		Messages.exiting = true;
		startAllowed = true;
	}

	public final void pauseApp() {
		this.paused = true;
		this.stopLoading();
	}

	/**
	 * The force argument is ignored; this only stops auto-update.
	 */
	public final void resetLoading(boolean force) {
		this.stopLoading();
	}

	private void stopLoading() {
		if (browserCanvas.menu != null && browserCanvas.menu.autoUpdateEnabled) {
			browserCanvas.menu.autoUpdateEnabled = false;
			browserCanvas.menu.setAutoUpdate(false);
		}
	}

}
