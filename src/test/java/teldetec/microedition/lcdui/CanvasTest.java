/*
 * Starts the emulator's headless host on its own thread, with its home in a temporary folder, then
 * waits for the demo canvas to show. The tests then drive that canvas with key calls and check the
 * library's static settings, its PNG output, screenshot saving and the settings form. They run in
 * name order and share one running MIDlet, so each one sees the settings, files and screens that
 * earlier ones left behind.
 */
package teldetec.microedition.lcdui;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;

import example.DemoMIDlet;

/** Runs the example MIDlet in the host, headless and in-process, with no "scrSet" record. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CanvasTest {

    static File home;
    static DemoMIDlet.DemoCanvas canvas;

    @BeforeClass
    public static void startHost() throws Exception {
	home = Files.createTempDirectory("scr").toFile();
	// Saved shots are later looked for under home/.microemulator/filesystem, so the host's files
	// land in this temporary folder.
	System.setProperty("user.home", home.getPath());
	System.setProperty("java.awt.headless", "true");
	// Headless.main runs on a separate thread so that startHost can go on to wait for the canvas.
	new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
		"--propertiesjad", "example/demo.jad", "--impl", "org.microemu.cldc.file.FileSystem",
		"example.DemoMIDlet"})).start();
	// Waits until the MIDlet has set MIDhalk.d and startApp has made the canvas current.
	canvas = current(DemoMIDlet.DemoCanvas.class, null);
    }

    /** Waits for the display to show a screen of the type, and of the title if one is given. */
    static <T> T current(Class<T> type, String title) throws InterruptedException {
	// Makes up to 100 tries 50 ms apart, about five seconds, before failing.
	for (int i = 0; i < 100; i++, Thread.sleep(50)) {
	    Object o = MIDhalk.d == null ? null : MIDhalk.d.getCurrent();
	    // A title is checked only when one is given, and the screen is then cast to Alert, so
	    // titles work only with Alert types.
	    if (type.isInstance(o) && (title == null || title.equals(((Alert) o).getTitle()))) {
		return type.cast(o);
	    }
	}
	throw new AssertionError(type + " " + title + " not shown");
    }

    static void assertPixels(Image im, byte[] png) throws Exception {
	BufferedImage b = ImageIO.read(new ByteArrayInputStream(png));
	int w = im.getWidth(), h = im.getHeight();
	int[] want = new int[w * h];
	im.getRGB(want, 0, w, 0, 0, w, h);
	// Compares ARGB values pixel by pixel with row stride w, so the PNG must reproduce the image
	// exactly.
	assertArrayEquals(want, b.getRGB(0, 0, w, h, null, 0, w));
    }

    static void assertSettings(String path, int key, int setkey, int wait, int level) {
	assertEquals(path, ScreenshotThread.path);
	assertEquals(key, Canvas.key);
	assertEquals(setkey, Canvas.setkey);
	assertEquals(wait, Canvas.wait);
	assertEquals(level, PngEncoder.level);
    }

    @Test
    public void appPropertiesGiveStartSettings() {
	// The values come from example/demo.jad, and this test sorts first, before any other test
	// changes them.
	assertSettings("c/shots/", 53, 55, 1000, 5);
    }

    @Test
    public void keysReachTheGame() throws Exception {
	int presses = canvas.presses, releases = canvas.releases;
	canvas.keyPressed(49);
	canvas.keyReleased(49);
	assertEquals(49, canvas.lastKey);
	// the settings key released before the delay is one press and one release, and no form
	canvas.keyPressed(55);
	canvas.keyReleased(55);
	// Sleeps past the 1000 ms wait, so a form would be current by now had one opened.
	Thread.sleep(1500);
	assertEquals(55, canvas.lastKey);
	assertEquals(presses + 2, canvas.presses);
	assertEquals(releases + 2, canvas.releases);
	assertSame(canvas, MIDhalk.d.getCurrent());
    }

    @Test
    public void pngEncoderCompressesAtLevels0And9() throws Exception {
	// 200 rows of 801 bytes overflow the 32 KiB row buffer
	Image im = Image.createImage(200, 200);
	Graphics g = im.getGraphics();
	for (int y = 0; y < 200; y++) {
	    g.setColor(y * 0x010305);
	    // Each row y is 200 - y pixels long in its own colour, so rows differ; 200 pixels of 4
	    // bytes plus a filter byte give the 801 bytes a row.
	    g.drawLine(0, y, 199 - y, y);
	}
	PngEncoder.level = 0;
	byte[] stored = new PngEncoder().encode(im);
	PngEncoder.level = 9;
	byte[] best = new PngEncoder().encode(im);
	assertPixels(im, stored);
	assertPixels(im, best);
	// Level 0 stores the data without compressing it, so level 9 must give the smaller file.
	assertTrue(best.length < stored.length);
    }

    @Test
    public void screenshotKeySavesPngOrShowsError() throws Exception {
	File shots = new File(home, ".microemulator/filesystem/c/shots");
	canvas.keyPressed(53);
	canvas.keyReleased(53);
	// Key 53 is the screenshot key, and the alert's text ends with the save path.
	assertTrue(current(Alert.class, "Снимок экрана! ").getString().endsWith("c/shots/"));
	File[] files = shots.listFiles();
	assertEquals(1, files.length);
	assertTrue(files[0].getName().matches("Demo-\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.png"));
	// Canvas.SaveImage holds the captured frame that the PNG was made from.
	assertPixels(Canvas.SaveImage, Files.readAllBytes(files[0].toPath()));
	// the host's file connections that are still open
	Object fileSystem = ImplFactory.getCGFImplementation("file:///c/");
	Field open = fileSystem.getClass().getDeclaredField("openConnection");
	open.setAccessible(true);
	// No file connection may stay open after a save.
	assertEquals(0, ((List<?>) open.get(fileSystem)).size());

	// A root that does not exist makes the save fail with an error alert, and no folder is created
	// for it.
	ScreenshotThread.path = "nosuchroot/shots/";
	canvas.keyPressed(53);
	canvas.keyReleased(53);
	current(Alert.class, "Сохранить не удалось! ");
	ScreenshotThread.path = "c/shots/";
	assertEquals(1, shots.listFiles().length);
	assertFalse(new File(home, ".microemulator/filesystem/nosuchroot").exists());
    }

    @Test
    public void settingsFormOkStoresAndCancelKeepsValues() throws Exception {
	canvas.keyPressed(55);
	// Holding the settings key past the wait opens the form, which is awaited before the key is
	// released.
	SettingsForm form = current(SettingsForm.class, null);
	canvas.keyReleased(55);
	// The fields in form order are path, screenshot key, settings key, wait and PNG level.
	String[] values = {"e/pics/", "35", "42", "300", "9"};
	for (int i = 0; i < values.length; i++) {
	    ((TextField) form.get(i)).setString(values[i]);
	}
	form.commandAction(new Command("Сохранить", Command.OK, 1), form);
	current(DemoMIDlet.DemoCanvas.class, null);
	assertSettings("e/pics/", 35, 42, 300, 9);
	// Two settings are cleared before reloading, so the check proves the values were stored and
	// not just kept in memory.
	Canvas.key = 0;
	ScreenshotThread.path = null;
	SettingsForm.loadSettings();
	assertSettings("e/pics/", 35, 42, 300, 9);

	// 42 is now the settings key.
	canvas.keyPressed(42);
	form = current(SettingsForm.class, null);
	canvas.keyReleased(42);
	((TextField) form.get(1)).setString("1");
	// Cancel discards the edited screenshot key, so reloading gives the stored values again.
	form.commandAction(new Command("Отмена", Command.CANCEL, 1), form);
	current(DemoMIDlet.DemoCanvas.class, null);
	SettingsForm.loadSettings();
	assertSettings("e/pics/", 35, 42, 300, 9);
    }
}
