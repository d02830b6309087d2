/*
 * A sample game MIDlet whose startApp makes its one canvas current. The canvas paints a
 * background, a circle and a line with the last key code and the press and release counts, which
 * its key handlers update before repainting.
 */
package example;

import javax.microedition.lcdui.Graphics;

import teldetec.microedition.lcdui.Canvas;
import teldetec.microedition.lcdui.MIDhalk;

/**
 * A game as it uses the library: its MIDlet extends MIDhalk and its canvas extends our Canvas.
 */
public class DemoMIDlet extends MIDhalk {

    public final DemoCanvas canvas = new DemoCanvas();

    protected void startApp() {
	javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static class DemoCanvas extends Canvas {

	public int presses;
	public int releases;
	public int lastKey;

	public void paint(Graphics g) {
	    g.setColor(0x204080);
	    g.fillRect(0, 0, getWidth(), getHeight());
	    g.setColor(0xffc000);
	    // The x is half the width less the 30-pixel radius, so on a 240-wide screen the 60x60 box
	    // starts at 90.
	    g.fillArc(getWidth() / 2 - 30, 40, 60, 60, 0, 360);
	    g.setColor(0xffffff);
	    g.drawString("Key " + lastKey + ": " + presses + " down, " + releases + " up", 4, 110, Graphics.TOP | Graphics.LEFT);
	}

	protected void KeyPressed(int keyCode) {
	    lastKey = keyCode;
	    presses++;
	    repaint();
	}

	protected void KeyReleased(int keyCode) {
	    releases++;
	    repaint();
	}
    }
}
