import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.j2se.*;

/**
 * Runs a MIDlet in MicroEmulator 2.0.4 the way org.microemu.app.Headless does,
 * but inside the test JVM, and drives it through the emulator's own input path.
 * MicroEmulator keeps its state in statics: use one Emulator per JVM
 * (surefire forkCount=1, reuseForks=false).
 */
final class Emulator {
	// MIDP key codes of MicroEmulator's device (game actions in comments)
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4; // UP, DOWN, LEFT, RIGHT
	static final int SELECT = -5;                                // FIRE
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int STAR = 42, POUND = 35;                      // digits: '0'..'9' = 48..57

	/** URLs the MIDlet passed to platformRequest, in order. */
	final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
	final File jad;
	private final Host common;
	private MIDlet midlet;
	private Displayable hiddenFrom;

	/** Common with the protected "Close MIDlet" action made reachable. */
	private static final class Host extends Common {
		Host(EmulatorContext c) { super(c); }
		void closeMIDlet() { startLauncher(MIDletBridge.getMIDletContext()); }
	}

	/** Starts midletClass with app properties from the given JAD file. */
	static Emulator start(String midletClass, File jad) {
		Emulator e = new Emulator(midletClass, jad);
		e.restart();
		return e;
	}

	/** Writes a temp JAD ("Key: value" lines, e.g. "MIDlet-Version: 1.0.0"). */
	static File jad(String... lines) {
		try {
			// The temp file is removed when the JVM exits.
			File f = File.createTempFile("test-", ".jad");
			f.deleteOnExit();
			try (PrintWriter w = new PrintWriter(f, "UTF-8")) {
				for (String l : lines)
					w.print(l + "\n"); // no blank lines; must end with a newline
			}
			return f;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private Emulator(String midletClass, File jad) {
		// Must be set before any AWT class loads, or toolkits may want a display.
		System.setProperty("java.awt.headless", "true");
		this.jad = jad;
		// same context as Headless, but platformRequest is recorded
		EmulatorContext ctx = new EmulatorContext() {
			private final DisplayComponent dc = new NoUiDisplayComponent();
			private final InputMethod im = new J2SEInputMethod();
			private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
			private final FontManager fm = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return dc; }
			public InputMethod getDeviceInputMethod() { return im; }
			public DeviceDisplay getDeviceDisplay() { return dd; }
			public FontManager getDeviceFontManager() { return fm; }
			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) {
				platformRequests.add(url);
				Message.info("MIDlet requests that the device handle the following URL: " + url);
				return false; // as Headless: nothing handled, no need to exit first
			}
		};
		common = new Host(ctx);
		// The system class loader makes the game's statics the same ones the tests read and write.
		// With memory RMS every JVM starts with an empty store.
		List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader",
				"--rms", "memory", "--resizableDevice", "240", "320",
				"--propertiesjad", jad.getAbsolutePath(), midletClass));
		common.initParams(args, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
	}

	/** (Re)starts the MIDlet: a new instance, same JVM, same record store. */
	void restart() {
		common.initMIDlet(true); // startApp runs on this thread
		midlet = MIDletBridge.getCurrentMIDlet();
		// A current MIDlet from org.microemu means the emulator's launcher is showing, not the
		// game.
		if (midlet == null || midlet.getClass().getName().startsWith("org.microemu"))
			throw new AssertionError("MIDlet did not start (see log above)");
	}

	MIDlet midlet() { return midlet; }

	/** True once the MIDlet called notifyDestroyed or was closed. */
	boolean destroyed() { return MIDletBridge.getMIDletContext(midlet) == null; }

	/** The MIDlet's current Displayable (null once destroyed). */
	Displayable current() {
		return destroyed() ? null : Display.getDisplay(midlet).getCurrent();
	}

	/** Like the emulator's "Close MIDlet" menu: destroyApp(true), then the launcher. */
	void close() {
		if (!destroyed())
			common.closeMIDlet();
	}

	// ---- keys: the path the Swing device component uses ----

	void press(int keyCode) { input().buttonPressed(button(keyCode), (char) 0); }

	/** The device has repeat events: keyReleased arrives about 50 ms later. */
	void release(int keyCode) { input().buttonReleased(button(keyCode), (char) 0); }

	/** Press, hold for about three game ticks, release, let the release land. */
	void tap(int keyCode) { tap(keyCode, 200); }

	void tap(int keyCode, long holdMs) {
		press(keyCode);
		sleep(holdMs);
		release(keyCode);
		// Give the release event time to be handled before the next key.
		sleep(120);
	}

	private static J2SEInputMethod input() {
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}

	private static J2SEButton button(int keyCode) {
		// Search the device's buttons by key code; an unknown code throws instead of pressing
		// nothing.
		for (Object o : DeviceFactory.getDevice().getButtons())
			if (((J2SEButton) o).getKeyCode() == keyCode)
				return (J2SEButton) o;
		throw new IllegalArgumentException("no device button for key code " + keyCode);
	}

	// ---- suspend / resume ----

	/** Another screen comes up: the canvas gets hideNotify. */
	void hideCanvas() {
		hiddenFrom = current();
		Display.getDisplay(midlet).setCurrent(new Form("Interruption"));
		sync();
	}

	/** Back to the screen hidden by hideCanvas: showNotify. */
	void showCanvas() {
		// Switch back only when another screen is current, so no showNotify is sent for a screen
		// already shown.
		if (hiddenFrom != null && current() != hiddenFrom)
			Display.getDisplay(midlet).setCurrent(hiddenFrom);
		hiddenFrom = null;
		sync();
	}

	/** AMS pause / resume, as the Swing host does on window (de)iconify. */
	void pauseApp() { MIDletBridge.getMIDletAccess(midlet).pauseApp(); }

	void resumeApp() {
		try { MIDletBridge.getMIDletAccess(midlet).startApp(); }
		catch (Exception e) { throw new RuntimeException(e); }
	}

	void suspend() { hideCanvas(); pauseApp(); }

	void resume() { resumeApp(); sync(); showCanvas(); }

	// ---- waiting and the screen ----

	/** Waits until all queued display events (keys, show/hide, paints) ran. */
	void sync() {
		// callSerially runs after the events queued before it, so one round drains the queue. The
		// second round catches events queued while the first ran.
		for (int i = 0; i < 2 && !destroyed(); i++) { // hideNotify is queued by showNotify
			CountDownLatch done = new CountDownLatch(1);
			Display.getDisplay(midlet).callSerially(done::countDown);
			// The await result is ignored, so a stalled display thread delays each round by at
			// most 2 seconds.
			try { done.await(2, TimeUnit.SECONDS); }
			catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
	}

	/** Copy of the emulated screen (240x320, white until the first paint). */
	BufferedImage screen() {
		sync();
		J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		if (img == null)
			return null;
		BufferedImage src = (BufferedImage) img.getImage();
		// Draw into a new RGB image so later paints do not change the returned copy, and alpha is
		// dropped.
		BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(src, 0, 0, null);
		return copy;
	}

	/** 0xRRGGBB of one screen pixel. */
	int pixel(int x, int y) { return screen().getRGB(x, y) & 0xFFFFFF; }

	static void waitUntil(BooleanSupplier cond, long timeoutMs) { waitUntil("condition", cond, timeoutMs); }

	static void waitUntil(String what, BooleanSupplier cond, long timeoutMs) {
		// The condition is checked before the deadline, so it is always tested at least once, even
		// with a zero timeout.
		long end = System.currentTimeMillis() + timeoutMs;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try { Thread.sleep(ms); }
		catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}
}
