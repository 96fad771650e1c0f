/*
 * Builds the main window around a TeeView: a vertical scale slider on the west, and in the centre
 * the view plus buttons to load or reload a skin, keep the window on top, and three RGB sliders
 * for the background. main asks for a file with a chooser, and loadFile checks that it decodes to
 * a 256x128 image before handing it to TeeView.setImage. The file's absolute path is kept so
 * Reload can read the same file again. The frame listens to all of its own controls:
 * actionPerformed handles the buttons by event source, and stateChanged passes slider values to
 * the view's setTeeScale and setBgColor.
 */
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * One instance listens to every button and slider, so each handler compares getSource against the
 * fields below; a source that matches none of them is ignored.
 */
public class TeeViewer extends JFrame implements ActionListener,
		ChangeListener {

	private static final long serialVersionUID = 1L;

	private JSlider sldScale;
	private JSlider sldRedBg;
	private JSlider sldGreenBg;
	private JSlider sldBlueBg;
	private JButton btnReload;

	private JPanel pnlSide;
	private JPanel pnlMain;

	private TeeView view;

	/**
	 * Absolute path of the last skin that loaded; stays null until a load succeeds, and Reload
	 * does nothing while it is null.
	 */
	private String filepath;

	/**
	 * Whether the window stays always on top
	 */
	private boolean		bOnTop	= false;
	private JLabel lblTeeBackground;
	private JLabel lblG;
	private JLabel lblR;
	private JLabel lblB;
	private JButton btnResetBg;
	private JToggleButton tglbtnAlwaysOnTop;
	private JButton btnLoadSkin;
	private JLabel lblOriginalCodeBy;
	private JLabel lblModificationsAndImprovements;
	private JLabel lblMimLaenib;

	/**
	 * Construct the window of the Tee Viewer
	 * 
	 * @param file
	 *            the file to load
	 */
	public TeeViewer(File file) {
		// == main framework settings == //
		setTitle("TeeViewer");
		// Closing the window ends the whole program, not just this frame.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setLocation(5, 5);
		setResizable(false);
		// pack below sizes the frame from this preferred size, so the window opens at 538 by 285
		// and cannot be resized.
		setPreferredSize(new Dimension(538, 285));
		getContentPane().setLayout(new BorderLayout());
		// =========================================================================//

		// == layout side == //
		setAlwaysOnTop(bOnTop);

		pnlMain = new JPanel();
		getContentPane().add(pnlMain, BorderLayout.WEST);

		pnlSide = new JPanel();
		getContentPane().add(pnlSide, BorderLayout.CENTER);

		// Range 91..109 around 100 is later multiplied by 0.01, giving a scale from 0.91 to 1.09.
		sldScale = new JSlider(91, 109, 100);
		sldScale.setSnapToTicks(true);
		sldScale.setDoubleBuffered(true);
		sldScale.setAutoscrolls(true);
		sldScale.setFocusable(false);
		sldScale.setFocusTraversalKeysEnabled(false);
		sldScale.setForeground(SystemColor.controlShadow);
		sldScale.setBorder(new EtchedBorder(EtchedBorder.RAISED, null, null));
		sldScale.setPaintTicks(true);
		// Ticks every 9 from 91 fall on 91, 100 and 109, and snap-to-ticks keeps the knob on those
		// three values. At 109 the tee size becomes 68.96 * 1.09, about 75.2.
		sldScale.setMajorTickSpacing(9);
		sldScale.setMinorTickSpacing(9);
		sldScale.setSize(new Dimension(0, 200));

		sldScale.setOrientation(SwingConstants.VERTICAL);
		sldScale.addChangeListener(this);
		pnlMain.setLayout(new CardLayout(0, 0));

		// pnlMain holds only this card, so the slider fills the whole west panel.
		pnlMain.add(sldScale, "name_1153301835271990");

		view = new TeeView();
		view.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		// With dynamic eyes off, TeeView's click, enter and exit handlers change nothing. The
		// wheel still switches eye types, and blinking still happens while eye type 0 is shown.
		view.setDynamicEyes(false);
		view.setName("");
		view.setRequestFocusEnabled(false);
		// The view paints a 256x256 area and aims the eyes from its point (128,128); the group
		// layout below still fixes its box at 250 by 242.
		view.setPreferredSize(new Dimension(256, 256));
		// The view is registered as its own mouse, motion and wheel listener; without these calls
		// none of its eye handlers run.
		view.addMouseMotionListener(view);
		view.addMouseListener(view);
		view.addMouseWheelListener(view);
		view.setLayout(null);

		btnReload = new JButton("Reload Skin");
		btnReload.setFocusable(false);
		btnReload.setSize(250, 30);
		btnReload.addActionListener(this);

		JLayeredPane layeredPane = new JLayeredPane();

		JPanel panel = new JPanel();
		panel.setBorder(new BevelBorder(BevelBorder.RAISED, new Color(192,
				192, 192), null, null, SystemColor.controlHighlight));

		tglbtnAlwaysOnTop = new JToggleButton("Always On Top", bOnTop);
		tglbtnAlwaysOnTop.setFocusable(false);
		tglbtnAlwaysOnTop.addActionListener(this);

		btnLoadSkin = new JButton("Load Skin");
		btnLoadSkin.setFocusable(false);
		btnLoadSkin.addActionListener(this);

		lblOriginalCodeBy = new JLabel("TeeViewer By Sam 'quill' MORROW");
		lblOriginalCodeBy.setFont(new Font("Gadugi", Font.PLAIN, 12));
		lblOriginalCodeBy.setHorizontalAlignment(SwingConstants.CENTER);

		lblModificationsAndImprovements = new JLabel(
				"Modifications And Improvements By");
		lblModificationsAndImprovements.setFont(new Font("Gadugi", Font.PLAIN,
				12));
		lblModificationsAndImprovements
				.setHorizontalAlignment(SwingConstants.CENTER);

		lblMimLaenib = new JLabel("Jo & Kit");
		lblMimLaenib.setFont(new Font("Gadugi", Font.PLAIN, 12));
		lblMimLaenib.setHorizontalAlignment(SwingConstants.CENTER);
		// Horizontally the view comes first at a fixed width of 250, then a column of controls
		// indented by 20, then a trailing gap of 40.
		GroupLayout gl_pnlSide = new GroupLayout(pnlSide);
		gl_pnlSide.setHorizontalGroup(gl_pnlSide.createParallelGroup(
				Alignment.TRAILING).addGroup(
				gl_pnlSide
						.createSequentialGroup()
						.addComponent(view, GroupLayout.PREFERRED_SIZE, 250,
								GroupLayout.PREFERRED_SIZE)
						.addGroup(
								gl_pnlSide
										.createParallelGroup(Alignment.LEADING)
										.addGroup(
												gl_pnlSide
														.createSequentialGroup()
														.addGap(222)
														.addComponent(
																layeredPane,
																GroupLayout.PREFERRED_SIZE,
																-1,
																GroupLayout.PREFERRED_SIZE))
										.addGroup(
												gl_pnlSide
														.createSequentialGroup()
														.addGap(20)
														.addGroup(
																gl_pnlSide
																		.createParallelGroup(
																				Alignment.LEADING,
																				false)
																		.addGroup(
																				gl_pnlSide
																						.createParallelGroup(
																								Alignment.TRAILING)
																						.addComponent(
																								panel,
																								GroupLayout.PREFERRED_SIZE,
																								211,
																								GroupLayout.PREFERRED_SIZE)
																						.addComponent(
																								lblModificationsAndImprovements,
																								GroupLayout.PREFERRED_SIZE,
																								208,
																								GroupLayout.PREFERRED_SIZE)
																						.addGroup(
																								gl_pnlSide
																										.createParallelGroup(
																												Alignment.TRAILING)
																										.addComponent(
																												tglbtnAlwaysOnTop,
																												GroupLayout.DEFAULT_SIZE,
																												122,
																												Short.MAX_VALUE)
																										.addGroup(
																												gl_pnlSide
																														.createSequentialGroup()
																														.addComponent(
																																btnLoadSkin,
																																GroupLayout.PREFERRED_SIZE,
																																102,
																																GroupLayout.PREFERRED_SIZE)
																														.addGap(8)
																														.addComponent(
																																btnReload)))
																		.addGroup(
																				gl_pnlSide.createSequentialGroup().addGap(69).addComponent(lblMimLaenib))
																		.addGroup(
																				gl_pnlSide.createSequentialGroup().addGap(15).addComponent(lblOriginalCodeBy)))))).addGap(40)));
		// Vertically the view sits 7 pixels from the top at a fixed height of 242. Beside it the
		// toggle, the button pair, the colour panel and the labels stack with fixed gaps.
		gl_pnlSide
				.setVerticalGroup(gl_pnlSide
						.createParallelGroup(Alignment.TRAILING)
						.addGroup(
								gl_pnlSide
										.createSequentialGroup()
										.addGap(7)
										.addGroup(
												gl_pnlSide
														.createParallelGroup(
																Alignment.LEADING)
														.addComponent(
																view,
																GroupLayout.PREFERRED_SIZE,
																242,
																GroupLayout.PREFERRED_SIZE)
														.addGroup(
																gl_pnlSide
																		.createSequentialGroup()
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				tglbtnAlwaysOnTop,
																				GroupLayout.PREFERRED_SIZE,
																				25,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addGroup(
																				gl_pnlSide
																						.createParallelGroup(
																								Alignment.BASELINE)
																						.addComponent(
																								btnReload,
																								GroupLayout.PREFERRED_SIZE,
																								30,
																								GroupLayout.PREFERRED_SIZE)
																						.addComponent(
																								btnLoadSkin,
																								GroupLayout.PREFERRED_SIZE,
																								30,
																								GroupLayout.PREFERRED_SIZE))
																		.addGap(3)
																		.addComponent(
																				panel,
																				GroupLayout.PREFERRED_SIZE,
																				98,
																				GroupLayout.PREFERRED_SIZE)
																		.addGap(14)
																		.addComponent(lblOriginalCodeBy)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(lblModificationsAndImprovements,
																				GroupLayout.PREFERRED_SIZE,
																				14,
																				GroupLayout.PREFERRED_SIZE)
																		.addGap(8)
																		.addComponent(lblMimLaenib,
																				GroupLayout.PREFERRED_SIZE,
																				13,
																				GroupLayout.PREFERRED_SIZE)
																		.addGap(29)
																		.addComponent(
																				layeredPane,
																				GroupLayout.PREFERRED_SIZE,
																				-1,
																				GroupLayout.PREFERRED_SIZE)))
										.addGap(0, 0, Short.MAX_VALUE)));

		lblTeeBackground = new JLabel("Tee Background");

		// All three colour sliders start at 238 (0xee), the same grey TeeView starts with, so the
		// sliders match the view before any change. Their 0..255 range keeps every value valid for
		// the Color constructor.
		sldRedBg = new JSlider(0, 255, 238);
		sldRedBg.setFocusable(false);
		sldRedBg.setFocusTraversalKeysEnabled(false);
		sldRedBg.setPreferredSize(new Dimension(185, 16));
		sldRedBg.addChangeListener(this);

		sldGreenBg = new JSlider(0, 255, 238);
		sldGreenBg.setFocusTraversalKeysEnabled(false);
		sldGreenBg.setFocusable(false);
		sldGreenBg.setPreferredSize(new Dimension(185, 16));
		sldGreenBg.addChangeListener(this);

		sldBlueBg = new JSlider(0, 255, 238);
		sldBlueBg.setFocusTraversalKeysEnabled(false);
		sldBlueBg.setFocusable(false);
		sldBlueBg.setPreferredSize(new Dimension(185, 16));

		lblG = new JLabel("G");

		lblR = new JLabel("R");

		lblB = new JLabel("B");

		// Resets the background; actionPerformed sets the view and all three sliders back to 0xee.
		btnResetBg = new JButton("\u21BB");
		btnResetBg.setFocusable(false);
		btnResetBg.addActionListener(this);
		btnResetBg.setFocusTraversalKeysEnabled(false);
		btnResetBg.setFocusPainted(false);
		btnResetBg.setFont(new Font("Dialog", Font.PLAIN, 13));
		GroupLayout gl_panel = new GroupLayout(panel);
		// Each slider row puts its letter label 9 pixels before a slider fixed at 169 wide. The
		// title row puts the label and the 47-wide reset button side by side.
		gl_panel.setHorizontalGroup(gl_panel.createParallelGroup(
				Alignment.LEADING).addGroup(
				gl_panel.createSequentialGroup()
						.addGap(17)
						.addGroup(
								gl_panel.createParallelGroup(Alignment.TRAILING)
										.addGroup(
												Alignment.LEADING,
												gl_panel.createSequentialGroup()
														.addGap(1)
														.addGroup(
																gl_panel.createParallelGroup(
																		Alignment.LEADING)
																		.addGroup(
																				gl_panel.createSequentialGroup()
																						.addComponent(
																								lblR)
																						.addGap(9)
																						.addComponent(
																								sldRedBg,
																								GroupLayout.PREFERRED_SIZE,
																								169,
																								GroupLayout.PREFERRED_SIZE))
																		.addGroup(
																				gl_panel.createSequentialGroup()
																						.addComponent(
																								lblG)
																						.addGap(9)
																						.addComponent(
																								sldGreenBg,
																								GroupLayout.PREFERRED_SIZE,
																								169,
																								GroupLayout.PREFERRED_SIZE))
																		.addGroup(
																				gl_panel.createSequentialGroup()
																						.addComponent(
																								lblB)
																						.addGap(9)
																						.addComponent(
																								sldBlueBg,
																								GroupLayout.PREFERRED_SIZE,
																								169,
																								GroupLayout.PREFERRED_SIZE)))
														.addGap(3))
										.addGroup(
												gl_panel.createSequentialGroup()
														.addComponent(
																lblTeeBackground,
																GroupLayout.DEFAULT_SIZE,
																114,
																Short.MAX_VALUE)
														.addPreferredGap(
																ComponentPlacement.RELATED)
														.addComponent(
																btnResetBg,
																GroupLayout.PREFERRED_SIZE,
																47,
																GroupLayout.PREFERRED_SIZE)
														.addGap(24)))));
		// Rows stack as the title and reset button on one baseline, then R, G and B, with 1 and 6
		// pixel gaps between them.
		gl_panel.setVerticalGroup(gl_panel.createParallelGroup(
				Alignment.LEADING).addGroup(
				gl_panel.createSequentialGroup()
						.addGroup(
								gl_panel.createParallelGroup(Alignment.BASELINE)
										.addComponent(lblTeeBackground,
												GroupLayout.PREFERRED_SIZE, 26,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(btnResetBg,
												GroupLayout.PREFERRED_SIZE, 19,
												GroupLayout.PREFERRED_SIZE))
						.addGap(1)
						.addGroup(
								gl_panel.createParallelGroup(Alignment.LEADING)
										.addComponent(lblR)
										.addComponent(sldRedBg,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
						.addGap(6)
						.addGroup(
								gl_panel.createParallelGroup(Alignment.LEADING)
										.addComponent(lblG)
										.addComponent(sldGreenBg,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
						.addGap(6)
						.addGroup(
								gl_panel.createParallelGroup(Alignment.LEADING)
										.addComponent(lblB)
										.addComponent(sldBlueBg,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))));
		// Both GroupLayouts are installed before pack, so pack can lay out the children inside the
		// frame's fixed preferred size.
		panel.setLayout(gl_panel);
		// The blue slider is hooked up only here, but no slider value changes before this point,
		// so no change event is missed.
		sldBlueBg.addChangeListener(this);
		pnlSide.setLayout(gl_pnlSide);
		pack();

		// The file may be rejected; the window then opens with no skin and draws only the
		// background until a skin is loaded.
		loadFile(file);

	}

	/**
	 * Load the skin image from a file
	 * 
	 * @param f
	 *            the file to load
	 */
	private void loadFile(File f) {
		BufferedImage im;
		try {
			// ImageIO.read returns null, not an exception, when no installed reader can decode the
			// file; the loop below treats that like a wrong size.
			im = ImageIO.read(f);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Error while reading file",
					"Error", JOptionPane.ERROR_MESSAGE);
			// Clearing f as well as im skips the loop, so a read error only shows the dialog and
			// leaves the current skin in place.
			im = null;
			f = null;
		}

		// Only 256x128 images are accepted, and a file that no reader decodes reads as null; the
		// user is asked again until a matching file is picked or the chooser is cancelled.
		while (f != null && (im == null
				|| im.getWidth(view) != 256 || im.getHeight(view) != 128)) {
			// After each warning the chooser opens again. Cancelling returns null, which ends the
			// loop with no image.
			JOptionPane.showMessageDialog(this,
					"This file doesn't match the Tee skin format", "Warinng",
					JOptionPane.WARNING_MESSAGE);

			f = getPNGFile();
			if (f == null)
				im = null;
			else
				try {
					im = ImageIO.read(f);
				} catch (IOException e) {
					JOptionPane.showMessageDialog(this,
							"Error while reading file", "Error",
							JOptionPane.ERROR_MESSAGE);
					// A read error inside the loop clears f, which ends the loop instead of asking
					// again.
					im = null;
					f = null;
				}
		}

		// When the loop exits with an image, f is still the file it came from, because each branch
		// that clears f also clears im. So f is never null here.
		if (im != null) {
			filepath = f.getAbsolutePath();
			// setImage cuts the body, foot and eye sprites from fixed regions of the image; those
			// regions fit inside a 256x128 sheet, which is why the size check above is needed.
			view.setImage(im);
		}

	}

	/**
	 * Get a file in the explorer
	 * 
	 * @return the chosen file, or null if the {@link JFileChooser}
	 *         dialog was not approved
	 */
	private static File getPNGFile() {
		/*
		 * display a standard window
		 */
		JFileChooser chooser = new JFileChooser();

		// customize the window
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
				"PNG Images", "png");
		// The filter only limits which files the chooser lists; loadFile still checks that the
		// chosen file decodes to a 256x128 image.
		chooser.setFileFilter(filter);
		chooser.setPreferredSize(new Dimension(600, 500));
		// The chooser opens in the directory named by user.dir, so setCurrentDirectory below
		// changes where it starts.
		chooser.setCurrentDirectory(new File(System.getProperty("user.dir"), ""));

		// With no parent the dialog is not tied to any window. Any result other than approve, such
		// as cancel or an error, gives null.
		return chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION ? 
				chooser.getSelectedFile() : null;
	}


	/**
	 * Main of TeeViewer
	 * 
	 * @param args
	 *            arguments
	 */
	public static void main(String[] args) {

		// If the first chooser is cancelled, no frame is created and main returns.
		File file = getPNGFile();

		if (file != null) {
			// The constructor loads the file itself; a rejected file leads into loadFile's retry
			// loop before the window is shown.
			TeeViewer tv = new TeeViewer(file);
			tv.setVisible(true);
		}

	}

	

/*
 * Event listener
 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Load Skin opens a new chooser. Cancelling it keeps the current skin, because loadFile
		// runs only for a chosen file.
		if (e.getSource() == btnLoadSkin) {
			File f = getPNGFile();
			if (f != null)
				loadFile(f);
		} 
		else if (e.getSource() == btnReload) {
			// Reload reads the stored path from disk again, so changes saved to the file since the
			// last load appear. A file that has since changed to a wrong size goes through the
			// same warning loop.
			if (filepath != null)
				loadFile(new File(filepath));
		}
		else if (e.getSource() == tglbtnAlwaysOnTop) {
			// The field and the toggle's selected state both start false and flip together on each
			// click, so they stay in step.
			bOnTop = !bOnTop;
			setAlwaysOnTop(bOnTop);
		}
		else if(e.getSource() == btnResetBg)
		{
			// Each setValue below fires stateChanged, which reads all three sliders. In between,
			// the view briefly gets mixed colours, but after the blue slider is set the last call
			// again gives 0xee, 0xee, 0xee.
			view.setBgColor(0xee, 0xee, 0xee);
			sldRedBg.setValue(0xee);
			sldGreenBg.setValue(0xee);
			sldBlueBg.setValue(0xee);
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		if (e.getSource() == sldScale) {
			// Example: slider value 109 gives scale 1.09, and TeeView sets its size to 68.96 *
			// 1.09.
			view.setTeeScale(.01f * sldScale.getValue());
		} else if (e.getSource() == sldRedBg || e.getSource() == sldGreenBg || e.getSource() == sldBlueBg) {
			// Whichever slider moved, all three current values are read, so the view always gets a
			// full colour from the sliders.
			int r = sldRedBg.getValue();
			int g = sldGreenBg.getValue();
			int b = sldBlueBg.getValue();
			view.setBgColor(r, g, b);
		} 
	}


	/**
	 * Set the user.dir property to the given directory, creating it if needed
	 * @param directory_name path of the directory
	 * @return true if user.dir had a previous value and was replaced
	 */
	public static boolean setCurrentDirectory(final String directory_name) {
	    // Stays false when the directory cannot be created or user.dir had no previous value.
	    boolean result = false;  // Boolean indicating whether directory was set
	    File    directory;       // Desired current working directory

	    // Resolving to an absolute path first means a relative name is taken against the current
	    // user.dir.
	    directory = new File(directory_name).getAbsoluteFile();
	    // mkdirs runs only when the directory is missing. If it fails, user.dir is left unchanged.
	    if (directory.exists() || directory.mkdirs()) {
	        // System.setProperty returns the previous value, so a non-null result means an earlier
	        // user.dir was replaced. Only the property changes; the chooser's starting directory
	        // follows it.
	        result = (System.setProperty("user.dir", directory.getAbsolutePath()) != null);
	    }

	    return result;
	}
	
	
}
