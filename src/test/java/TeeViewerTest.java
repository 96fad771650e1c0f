/*
 * Tests a Swing skin viewer by drawing PNG skins in known solid colours into a temporary folder,
 * opening a TeeViewer on them, and counting pixels of those colours in a 256x256 off-screen paint
 * of its TeeView. Buttons and sliders are found by walking the component tree, and mouse and wheel
 * events go straight to the view. While an action blocks on modal file choosers and message boxes,
 * a helper thread answers them. The choosers and messages it sees are kept in lists that later
 * assertions index in order of appearance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Each job of the window, on skins that the tests draw themselves
 */
public class TeeViewerTest {

	/*
	 * colours of the test skin: eye cells 0..5, then body, shadows and feet
	 */
	private static final int[]	EYES	= { 0xff0000, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff, 0x804000 };
	/**
	 * BODY and OTHER are two body colours that let a test tell which skin is drawn; the rest fill
	 * the other regions drawn by skin.
	 */
	private static final int	BODY	= 0x3060c0, OTHER = 0xc06030, SHADOW = 0x202020, FOOT = 0x00aa00,
			FOOT_SHADOW = 0x005500;

	/**
	 * Each test gets its own folder for the skins it draws.
	 */
	@Rule
	public TemporaryFolder		tmp		= new TemporaryFolder();
	/**
	 * Any test running past 60 seconds fails, which bounds waits on dialogs that never close.
	 */
	@Rule
	public Timeout				timeout	= Timeout.seconds(60);

	private TeeViewer			frame;
	/**
	 * Every chooser an answer touched, in the order the dialogs appeared.
	 */
	private List<JFileChooser>	choosers	= new ArrayList<>();
	/**
	 * Message of every option pane closed by ok, in order.
	 */
	private List<Object>		messages	= new ArrayList<>();

	@After
	public void close() {
		// Stays null when a test never builds a frame, as in the start test.
		if (frame != null)
			frame.dispose();
	}

	/**
	 * Draws a skin of the given size into the temporary folder
	 */
	private File skin(String name, int w, int h, int body) throws Exception {
		// Regions: body square 8..88, shadow square at x 96..192 along the top, foot shadow at x
		// 192..256 and y 64..96, foot at x 196..252 and y 36..60, and eye cell i in the bottom row
		// at x 64 + 32i, so cell 5 ends at 256. On a smaller image fillRect clips what falls
		// outside.
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics g = im.getGraphics();
		fill(g, SHADOW, 96, 0, 96, 96);
		fill(g, body, 8, 8, 80, 80);
		fill(g, FOOT_SHADOW, 192, 64, 64, 32);
		fill(g, FOOT, 196, 36, 56, 24);
		for (int i = 0; i < 6; i++)
			fill(g, EYES[i], 64 + 32 * i, 96, 32, 32);
		File f = new File(tmp.getRoot(), name);
		ImageIO.write(im, "png", f);
		return f;
	}

	private static void fill(Graphics g, int rgb, int x, int y, int w, int h) {
		g.setColor(new Color(rgb));
		g.fillRect(x, y, w, h);
	}

	/**
	 * All components of a type under a container, in tree order
	 */
	private static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component k : c.getComponents()) {
			// A component that matches is still searched for matching children.
			if (type.isInstance(k))
				found.add(type.cast(k));
			if (k instanceof Container)
				found.addAll(all((Container) k, type));
		}
		return found;
	}

	private AbstractButton button(String text) {
		// Returns the first button in tree order whose text matches, and fails with the missing
		// text otherwise.
		for (AbstractButton b : all(frame, AbstractButton.class))
			if (b.getText().equals(text))
				return b;
		throw new AssertionError(text);
	}

	private TeeView view() {
		return all(frame, TeeView.class).get(0);
	}

	/**
	 * Paints the view as the window would, on the event thread
	 */
	private BufferedImage paint() throws Exception {
		// Fixed 256x256 whatever the view's size; TYPE_INT_RGB leaves no alpha to compare.
		BufferedImage im = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Runnable draw = () -> view().paint(im.getGraphics());
		// invokeAndWait throws when called on the event thread, so the blink test, which counts
		// from inside an event-thread task, paints directly.
		if (SwingUtilities.isEventDispatchThread())
			draw.run();
		else
			SwingUtilities.invokeAndWait(draw);
		return im;
	}

	private int count(int rgb) throws Exception {
		int[] px = paint().getRGB(0, 0, 256, 256, null, 0, 256);
		// getRGB returns ARGB, so the alpha byte is masked off before comparing with the 24-bit
		// colours.
		return (int) Arrays.stream(px).filter(p -> (p & 0xffffff) == rgb).count();
	}

	/**
	 * @return the eye cell shown, or -1
	 */
	private int eyes() throws Exception {
		// Returns the lowest cell with any pixel drawn; a view showing one cell gives that cell.
		for (int i = 0; i < 6; i++)
			if (count(EYES[i]) > 0)
				return i;
		return -1;
	}

	/**
	 * @return the mean x of the eye pixels
	 */
	private double eyeX() throws Exception {
		BufferedImage im = paint();
		double sum = 0, n = 0;
		for (int x = 0; x < 256; x++)
			for (int y = 0; y < 256; y++)
				if ((im.getRGB(x, y) & 0xffffff) == EYES[0]) {
					sum += x;
					n++;
				}
		// With no eye pixels this is 0/0, which is NaN, and any comparison against it is false.
		return sum / n;
	}

	private void mouse(int id, int x, int y) {
		// Arguments are time 0, no modifiers, the point, one click and no popup trigger;
		// dispatchEvent runs the view's listeners on the calling thread.
		view().dispatchEvent(new MouseEvent(view(), id, 0, 0, x, y, 1, false));
	}

	private void wheel(int rotation) {
		// Unit scroll of amount 1 at the view's centre; the sign of rotation sets the direction.
		view().dispatchEvent(new MouseWheelEvent(view(), MouseEvent.MOUSE_WHEEL, 0, 0, 128, 128, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
	}

	/**
	 * Runs an action that shows modal dialogs, answering each dialog in turn from another thread
	 */
	@SafeVarargs
	private static void answered(Runnable action, Consumer<JDialog>... answers) throws Exception {
		// For each answer the thread polls every 50 ms for a showing JDialog and runs the answer
		// on the event thread. It then waits for that dialog to close, so the next answer never
		// lands on the dialog just handled.
		Thread t = new Thread(() -> {
			try {
				for (Consumer<JDialog> answer : answers) {
					JDialog shown = null;
					while (shown == null) {
						Thread.sleep(50);
						for (Window w : Window.getWindows())
							if (w instanceof JDialog && w.isShowing())
								shown = (JDialog) w;
					}
					final JDialog d = shown;
					SwingUtilities.invokeAndWait(() -> answer.accept(d));
					while (d.isShowing())
						Thread.sleep(50);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Daemon, so a thread still polling after a failed test cannot keep the JVM running.
		t.setDaemon(true);
		t.start();
		// Runs on the test thread and blocks there while the action's modal dialogs are open.
		action.run();
		// A thread still alive after 10 seconds means some answer never found its dialog.
		t.join(10000);
		assertFalse("a dialog was not shown", t.isAlive());
	}

	private Consumer<JDialog> choose(File f) {
		return d -> {
			JFileChooser c = all(d, JFileChooser.class).get(0);
			// Kept so a test can check the chooser's directory and filter after it closes.
			choosers.add(c);
			c.setSelectedFile(f);
			c.approveSelection();
		};
	}

	private Consumer<JDialog> cancel() {
		return d -> {
			JFileChooser c = all(d, JFileChooser.class).get(0);
			choosers.add(c);
			c.cancelSelection();
		};
	}

	private Consumer<JDialog> ok() {
		return d -> {
			// Records the message text, then presses the dialog's first button.
			messages.add(all(d, JOptionPane.class).get(0).getMessage());
			all(d, JButton.class).get(0).doClick();
		};
	}

	@Test
	public void startOpensTheChosenSkinOrEndsOnCancel() throws Exception {
		File f = skin("tee.png", 256, 128, BODY);
		// The second chooser's directory is asserted below to be this folder.
		System.setProperty("user.dir", tmp.getRoot().getPath());

		// After a cancelled start, no TeeViewer frame may stay displayable.
		answered(() -> TeeViewer.main(new String[0]), cancel());
		for (Frame w : Frame.getFrames())
			assertFalse(w instanceof TeeViewer && w.isDisplayable());

		answered(() -> TeeViewer.main(new String[0]), choose(f));
		for (Frame w : Frame.getFrames())
			if (w instanceof TeeViewer && w.isShowing())
				frame = (TeeViewer) w;
		// Index 1 is the chooser from the second start, since index 0 came from the cancelled one.
		assertEquals(tmp.getRoot(), choosers.get(1).getCurrentDirectory());
		assertEquals(Arrays.asList("png"),
				Arrays.asList(((FileNameExtensionFilter) choosers.get(1).getFileFilter()).getExtensions()));
		// Each colour region of the skin must show up in the painted view.
		for (int rgb : new int[] { SHADOW, FOOT_SHADOW, BODY, EYES[0], FOOT })
			assertTrue(Integer.toHexString(rgb), count(rgb) > 0);
	}

	@Test
	public void loadSkinDrawsTheChosenSkin() throws Exception {
		frame = new TeeViewer(skin("a.png", 256, 128, BODY));
		File b = skin("b.png", 256, 128, OTHER);

		answered(() -> button("Load Skin").doClick(), choose(b));
		// No BODY pixel left means the first skin is fully replaced.
		assertEquals(0, count(BODY));
		assertTrue(count(OTHER) > 0);
	}

	@Test
	public void loadSkinWarnsOnWrongSizeOrUnreadableFileAndKeepsTheSkin() throws Exception {
		frame = new TeeViewer(skin("a.png", 256, 128, BODY));
		File wrong = skin("wrong.png", 128, 128, OTHER), text = tmp.newFile("text.png");
		Files.write(text.toPath(), "not an image".getBytes());

		// After each warning the chooser opens again, so the answers go unreadable file, warning,
		// wrong size, warning, then cancel.
		answered(() -> button("Load Skin").doClick(), choose(text), ok(), choose(wrong), ok(), cancel());
		assertEquals("This file doesn't match the Tee skin format", messages.get(0));
		assertEquals(messages.get(0), messages.get(1));
		assertTrue(count(BODY) > 0);

		// Here one message ends the sequence, with no chooser after it.
		answered(() -> button("Load Skin").doClick(), choose(new File(tmp.getRoot(), "missing.png")), ok());
		assertEquals("Error while reading file", messages.get(2));
		assertTrue(count(BODY) > 0);
	}

	@Test
	public void reloadRereadsTheSkinFromDisk() throws Exception {
		frame = new TeeViewer(skin("a.png", 256, 128, BODY));
		// Overwrites the file the frame was opened on, with a different body colour.
		skin("a.png", 256, 128, OTHER);

		button("Reload Skin").doClick();
		assertEquals(0, count(BODY));
		assertTrue(count(OTHER) > 0);
	}

	@Test
	public void alwaysOnTopToggles() throws Exception {
		frame = new TeeViewer(skin("a.png", 256, 128, BODY));

		button("Always On Top").doClick();
		assertTrue(frame.isAlwaysOnTop());
		button("Always On Top").doClick();
		assertFalse(frame.isAlwaysOnTop());
	}

	@Test
	public void scaleSliderResizesTheTee() throws Exception {
		frame = new TeeViewer(skin("a.png", 256, 128, BODY));
		JSlider scale = all(frame, JSlider.class).get(0);

		// The scale slider comes first in tree order; the foot's pixel count grows from 91 to 100
		// to 109.
		scale.setValue(91);
		int small = count(FOOT);
		scale.setValue(100);
		int normal = count(FOOT);
		scale.setValue(109);
		assertTrue(small < normal && normal < count(FOOT));
	}

	@Test
	public void backgroundSlidersColourTheViewAndResetPutsThemBack() throws Exception {
		frame = new TeeViewer(skin("a.png", 256, 128, BODY));
		// The three sliders after the scale slider; the expected colour shows they run red, green,
		// blue.
		List<JSlider> rgb = all(frame, JSlider.class).subList(1, 4);

		rgb.get(0).setValue(10);
		rgb.get(1).setValue(20);
		rgb.get(2).setValue(30);
		// 10, 20 and 30 are 0x0a, 0x14 and 0x1e; pixel (0,0) shows background, not skin.
		assertEquals(0x0a141e, paint().getRGB(0, 0) & 0xffffff);

		// Button labelled with the U+21BB arrow; it puts each slider back to 238, which is 0xee.
		button("\u21BB").doClick();
		assertEquals(0xeeeeee, paint().getRGB(0, 0) & 0xffffff);
		for (JSlider s : rgb)
			assertEquals(238, s.getValue());
	}

	@Test
	public void eyesLookTowardThePointer() throws Exception {
		frame = new TeeViewer(skin("a.png", 256, 128, BODY));

		// Pointer at the left edge, then the right edge at the same height; both moved and dragged
		// events steer the eyes.
		mouse(MouseEvent.MOUSE_MOVED, 0, 128);
		double left = eyeX();
		mouse(MouseEvent.MOUSE_DRAGGED, 255, 128);
		assertTrue(eyeX() > left + 10);
	}

	@Test
	public void wheelStepsThroughTheEyesSkippingCellFour() throws Exception {
		frame = new TeeViewer(skin("a.png", 256, 128, BODY));

		// Rotation +1 steps 0 to 1, 2, 3, then 5, skipping 4, then wraps to 0; -1 steps back from
		// 0 to 5 to 3.
		for (int cell : new int[] { 1, 2, 3, 5, 0 }) {
			wheel(1);
			assertEquals(cell, eyes());
		}
		wheel(-1);
		assertEquals(5, eyes());
		wheel(-1);
		assertEquals(3, eyes());
	}

	@Test
	public void dynamicEyesAreHappyOnClickAndNormalOutside() throws Exception {
		frame = new TeeViewer(skin("a.png", 256, 128, BODY));
		// Without dynamic eyes a click leaves cell 0; with them it shows cell 3, leaving the view
		// restores 0, and coming back within two seconds shows 3 again.
		mouse(MouseEvent.MOUSE_CLICKED, 128, 128);
		assertEquals(0, eyes());

		view().setDynamicEyes(true);
		mouse(MouseEvent.MOUSE_CLICKED, 128, 128);
		assertEquals(3, eyes());
		mouse(MouseEvent.MOUSE_EXITED, 300, 128);
		assertEquals(0, eyes());
		mouse(MouseEvent.MOUSE_ENTERED, 250, 128);
		assertEquals(3, eyes());
	}

	@Test
	public void setCurrentDirectoryCreatesTheFolderTheChooserOpensIn() throws Exception {
		frame = new TeeViewer(skin("a.png", 256, 128, BODY));
		File dir = new File(tmp.getRoot(), "skins/new");

		// Returns true and creates both missing folders of the nested path.
		assertTrue(TeeViewer.setCurrentDirectory(dir.getPath()));
		assertTrue(dir.isDirectory());
		answered(() -> button("Load Skin").doClick(), cancel());
		assertEquals(dir, choosers.get(0).getCurrentDirectory());
		// Cancelling the chooser keeps the current skin.
		assertTrue(count(BODY) > 0);
	}

	@Test
	public void blinkSquashesTheEyesUntilTheUnblink() throws Exception {
		frame = new TeeViewer(skin("a.png", 256, 128, BODY));
		// blinkTimer holds a Timer whose first listener blinks; unblinkTimer holds the unblink
		// listener itself.
		Field blinkTimer = TeeView.class.getDeclaredField("blinkTimer"),
				unblinkTimer = TeeView.class.getDeclaredField("unblinkTimer");
		blinkTimer.setAccessible(true);
		unblinkTimer.setAccessible(true);
		ActionListener blink = ((Timer) blinkTimer.get(view())).getActionListeners()[0],
				unblink = (ActionListener) unblinkTimer.get(view());
		// Eye pixel counts before the blink, during it, and after the unblink.
		int[] eyePixels = new int[3];

		// on the event thread, so that the view's own timers cannot blink in between
		SwingUtilities.invokeAndWait(() -> {
			try {
				// Unblinking first makes the count start from open eyes.
				unblink.actionPerformed(null);
				eyePixels[0] = count(EYES[0]);
				blink.actionPerformed(null);
				eyePixels[1] = count(EYES[0]);
				unblink.actionPerformed(null);
				eyePixels[2] = count(EYES[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Blinking leaves some eye pixels, but under a third of the open count.
		assertTrue(eyePixels[1] > 0 && eyePixels[1] < eyePixels[0] / 3);
		assertEquals(eyePixels[0], eyePixels[2]);
	}

	@Test
	public void happyEyesEndAfterTwoSecondsInOrOutOfTheView() throws Exception {
		frame = new TeeViewer(skin("a.png", 256, 128, BODY));
		view().setDynamicEyes(true);

		mouse(MouseEvent.MOUSE_CLICKED, 128, 128);
		mouse(MouseEvent.MOUSE_EXITED, 300, 128);
		// 2300 ms passes the two-second happy period with margin.
		Thread.sleep(2300);
		mouse(MouseEvent.MOUSE_ENTERED, 250, 128);
		// Happy eyes ended while the pointer was outside, so coming back in does not bring them
		// back.
		assertEquals(0, eyes());

		mouse(MouseEvent.MOUSE_CLICKED, 128, 128);
		Thread.sleep(2300);
		assertEquals(0, eyes());
	}
}
