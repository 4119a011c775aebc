package com.ea.blockd;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The first startApp creates the canvas, shows it and starts its
 * thread; pauseApp and a later startApp only mark the canvas suspended or not.
 */
public final class MIDletBasic extends MIDlet {
	static MIDletBasic instance;
	BlockGameCanvas canvas;

	public MIDletBasic() {
		instance = this;
	}

	protected final void startApp() {
		if (this.canvas == null) {
			this.canvas = new BlockGameCanvas();
			Display.getDisplay(this).setCurrent(this.canvas);
			new Thread(this.canvas).start();
		} else {
			this.canvas.suspended = false;
		}
	}

	protected final void pauseApp() {
		this.canvas.suspended = true;
	}

	protected final void destroyApp(boolean unconditional) {
		this.canvas.saveOnExit();
	}

	/**
	 * Called by the canvas thread when its loop ends.
	 */
	static final void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
