/*
 * Carries out a key press from Canvas on its own thread. For the screenshot key it encodes the
 * saved image as PNG, writes it under the configured path and reports the outcome in a
 * three-second alert. For the settings key it waits, then opens the settings form unless
 * interrupted.
 */
package teldetec.microedition.lcdui;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

final class ScreenshotThread extends Thread {

    int keyCode;
    Canvas canvas;
    Image SaveImage;
    public static String path;

    public void showAlert(String title, String text) {
	Alert alert = new Alert(title, text, null, AlertType.INFO);
	alert.setTimeout(3000);
	Display.getDisplay(MIDhalk.m).setCurrent(alert);
    }

    public final void run() {
	// If both keys share one code, this branch wins.
	if (keyCode == Canvas.key) {
	    FileConnection f = null;
	    String save = path;

	    String errorTitle = "Сохранить не удалось! ";

	    final String midName = MIDhalk.m.getAppProperty("MIDlet-Name");
	    try {
		f = (FileConnection) Connector.open("file:///" + save, Connector.READ_WRITE);
		try {
		    if (!f.isDirectory()) {
			f.mkdir();
		    }
		} finally {
		    // The folder's connection is closed, so the cleanup below only ever removes the image file.
		    f.close();
		    f = null;
		}
		// path is a plain prefix, so it needs a trailing separator to name a folder; an existing
		// file of the same name is replaced.
		f = (FileConnection) Connector.open("file:///" + save + midName + "-" + timestamp() + ".png");
		if (!f.exists()) {
		    f.create();
		} else {
		    f.delete();
		    f.create();
		}

		if (!f.canWrite()) {
		    throw new IOException();
		}

		final OutputStream out = f.openDataOutputStream();
		// A null result from encode makes the write throw, which ends in the error alert.
		final byte[] pngData = new PngEncoder().encode(SaveImage);
		out.write(pngData, 0, pngData.length);
		out.flush();
		out.close();

		f.close();
		f = null;

		showAlert("Снимок экрана! ", "Сохранено в\n" + save);
	    } catch (Throwable err) {
		showAlert(errorTitle, err.toString());
	    }

	    // a file left open by a failed save is removed
	    if (f != null) {
		try {
		    try {
			f.delete();
		    } finally {
			f.close();
		    }
		} catch (Throwable err) {
		    showAlert(errorTitle, err.toString());
		}
	    }

	    System.gc();
	} else {
	    // Canvas interrupts this sleep when the key is released within wait milliseconds; that
	    // exception, or any failure opening the form, forwards the press and release to the canvas
	    // hooks.
	    try {
		Thread.sleep(Canvas.wait);
		new SettingsForm(canvas);
	    } catch (Throwable t) {
		canvas.KeyPressed(keyCode);
		canvas.KeyReleased(keyCode);
	    }
	}
    }

    /**
     * Fields below ten get a leading zero, so hour 7 becomes 07; the result reads
     * year-month-day_hhmmss.
     */
    private String timestamp() {
	final Calendar c = Calendar.getInstance();
	String date = String.valueOf(c.get(Calendar.DATE));
	if (date.length() == 1) {
	    date = "0" + date;
	}
	String month = String.valueOf(c.get(Calendar.MONTH) + 1);
	if (month.length() == 1) {
	    month = "0" + month;
	}
	final String year = String.valueOf(c.get(Calendar.YEAR));

	String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
	if (hour.length() == 1) {
	    hour = "0" + hour;
	}
	String minute = String.valueOf(c.get(Calendar.MINUTE));
	if (minute.length() == 1) {
	    minute = "0" + minute;
	}
	String second = String.valueOf(c.get(Calendar.SECOND));
	if (second.length() == 1) {
	    second = "0" + second;
	}
	return year + "-" + month + "-" + date + "_" + hour + minute + second;
    }

    ScreenshotThread(Image i, Canvas c, int k) {
	SaveImage = i;
	keyCode = k;
	canvas = c;
    }
}
