/*
 * Adds screenshots to a game canvas. Pressing the screenshot key or the settings key paints the
 * canvas into one shared off-screen image and hands the press to a ScreenshotThread. Every other
 * key goes to the KeyPressed and KeyReleased hooks that subclasses override.
 */
package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class Canvas extends GameCanvas {

    public static long wait;
    protected static Image SaveImage;
    private ScreenshotThread saver;
    public static int key;
    public static int setkey;

    protected Canvas() {
	super(false);
	initSaveImage();
    }

    protected Canvas(boolean suppressKeyEvents) {
	super(suppressKeyEvents);
	initSaveImage();
    }

    public void keyPressed(final int i) {
	if(i==key||i==setkey){
	paint(SaveImage.getGraphics());
	saver=new ScreenshotThread(SaveImage,this,i);
	saver.start();
}else KeyPressed(i);
    }

    protected void KeyPressed(int keyCode) {	}

    protected void KeyReleased(int keyCode) {	}
    
    protected void keyReleased(final int i) {
	// Interrupting the thread cuts short its settings-key sleep, so a quick press and release is
	// passed on as an ordinary key.
	if((i==key||i==setkey)&&saver!=null){
	    saver.interrupt();
	saver=null;
}else KeyReleased(i);
    }

    private void initSaveImage() {
	if (SaveImage == null) {
	   SettingsForm.loadSettings();
	    super.setFullScreenMode(true);
	    SaveImage = Image.createImage(super.getWidth(), super.getHeight());
	    super.setFullScreenMode(false);
	}
    }
}
