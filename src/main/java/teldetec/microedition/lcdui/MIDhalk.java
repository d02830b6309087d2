package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * A game's MIDlet extends this one, so the library can reach the running MIDlet (its app
 * properties) and its Display. Both are set before the game's constructor runs.
 */
public abstract class MIDhalk extends MIDlet {

    static MIDlet m;
    static Display d;

    protected MIDhalk() {
	m = this;
	d = Display.getDisplay(this);
    }
}
