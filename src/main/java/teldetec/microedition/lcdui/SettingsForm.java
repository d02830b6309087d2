/*
 * Edits and stores the screenshot settings held in static fields of Canvas, ScreenshotThread and
 * PngEncoder. loadSettings fills them from record 1 of the scrSet store, or from application
 * properties if that fails. The form shows the current values, and its OK command applies them and
 * writes them back before returning to the canvas.
 */
package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

final class SettingsForm extends Form implements CommandListener {

    private TextField file;
    private TextField key;
    private TextField setkey;
    private TextField level;
    private TextField wait;
    private static boolean atfirst = true;
    private Canvas canvas;

    /**
     * Creating the form also passes it to setCurrent, so ScreenshotThread only has to construct
     * it.
     */
    SettingsForm(Canvas c) {
	super("Настройки скриншотера");
	file = new TextField("Сохранение снимков: ", ScreenshotThread.path, 4096, TextField.ANY);
	append(file);
	key = new TextField("Код клавиши скриншотера: ", String.valueOf(Canvas.key), 20, TextField.NUMERIC);
	append(key);
	setkey = new TextField("Код клавиши вызова настроек: ", String.valueOf(Canvas.setkey), 20, TextField.NUMERIC);
	append(setkey);
	wait = new TextField("Задержка нажатия клавиш: ", String.valueOf(Canvas.wait), 10, TextField.NUMERIC);
	append(wait);
	// The one-character limit keeps the level between 0 and 9, so it fits its single stored byte.
	level = new TextField("Уровень сжатия:", String.valueOf(PngEncoder.level), 1, TextField.NUMERIC);
	append(level);
	addCommand(new Command("Сохранить", Command.OK, 1));
	addCommand(new Command("Отмена", Command.CANCEL, 1));
	setCommandListener(this);
	canvas=c;
	MIDhalk.d.setCurrent(this);
    }

    public static void loadSettings() {
	try {
	    // Layout: key in bytes 0 to 3, setkey in 4 to 7, wait in 8 to 11, level in 12 and the
	    // UTF-8 path from 13 on; a missing store or a record under 13 bytes throws and falls back.
	    RecordStore R = RecordStore.openRecordStore("scrSet", false);
	    try {
		final byte[] settings = R.getRecord(1);
		Canvas.key = readInt(settings, 0);
		Canvas.setkey = readInt(settings, 4);
		Canvas.wait = readInt(settings, 8);
		PngEncoder.level = settings[12];	   
		ScreenshotThread.path = new String(settings, 13, settings.length - 13, "utf-8");
	    } finally {
		R.closeRecordStore();
	    }
	} catch (Throwable ex) {
	    try {
		     // level is set first, so it stays 5 even if a later property is missing and parseInt
		     // throws, leaving the remaining fields as they were.
		     PngEncoder.level = 5;
		Canvas.key = Integer.parseInt(MIDhalk.m.getAppProperty("key"));
		Canvas.setkey = Integer.parseInt(MIDhalk.m.getAppProperty("set"));
		Canvas.wait = Integer.parseInt(MIDhalk.m.getAppProperty("delay"));		
		ScreenshotThread.path = MIDhalk.m.getAppProperty("savedir");
	    } catch (Throwable i) {
		
	    }
	}
	System.out.println(Canvas.key + "  " + Canvas.setkey + "  " + ScreenshotThread.path);
    }

    /**
     * Big-endian; bytes 0, 0, 1, 2 give 258.
     */
    private static int readInt(final byte[] b, int pos) {
	return (b[pos++] & 255) << 24
		| (b[pos++] & 255) << 16
		| (b[pos++] & 255) << 8
		| b[pos] & 255;
    }

    private static void writeInt(int value, final byte[] b, int pos) {
	b[pos++] = (byte) (value >> 24);
	b[pos++] = (byte) (value >> 16);
	b[pos++] = (byte) (value >> 8);
	b[pos] = (byte) value;
    }

    public final void commandAction(Command c, Displayable s) {
	switch (c.getCommandType()) {
	    case Command.OK:
		try {
		    // key, setkey and path change in memory before anything can fail, while wait and level
		    // change only once their fields parse.
		    Canvas.key = Integer.parseInt(key.getString());
		    Canvas.setkey = Integer.parseInt(setkey.getString());		
		    ScreenshotThread.path = file.getString();
		    RecordStore R = RecordStore.openRecordStore("scrSet", true);
		    try {
			final byte[] p = file.getString().getBytes("utf-8");
			final byte[] settings = new byte[p.length + 13];
			System.arraycopy(p, 0, settings, 13, p.length);
			writeInt(Canvas.key, settings, 0);
			writeInt(Canvas.setkey, settings, 4);
			writeInt(Integer.parseInt(wait.getString()), settings, 8);	
			Canvas.wait = Integer.parseInt(wait.getString());
			PngEncoder.level = Integer.parseInt(level.getString());
			settings[12] = (byte) PngEncoder.level;
			  	
			// Record 1 is replaced once the store holds any record; an empty store gets its first
			// record added.
			if (R.getNumRecords() > 0)
			    R.setRecord(1, settings, 0, settings.length);
			else
			    R.addRecord(settings, 0, settings.length);
		    } finally {
			R.closeRecordStore();
		    }
		} catch (Throwable t) {
		    // Nothing new was stored (an empty field, or the store failed), so the settings in use
		    // go back to the stored ones, and an alert says so before the form returns.
		    loadSettings();
		    MIDhalk.d.setCurrent(new Alert("Сохранить не удалось! ", t.toString(), null, AlertType.INFO));
		    return;
		}
	}	
	// Cancel skips the switch and arrives here with the settings unchanged.
	file = null;
	key = null;
	setkey = null;
	level = null;
	MIDhalk.d.setCurrent(canvas);
    }
}
