import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Class capable to display the Tee Skin
 */
public class TeeView extends JPanel implements MouseMotionListener,
		MouseListener, MouseWheelListener {

	private static final long	serialVersionUID	= 1L;
	
	/**
	 * Center of the view
	 */
	private static final Point2D.Float	position	= new Point2D.Float(128, 128);
	/**
	 * Default size of the tee
	 */
	private static final float	defaultSize			= 68.96f;
	/**
	 * Current size of the tee
	 */
	private float				teeSize				= defaultSize;
	/**
	 * background color
	 */
	private Color				TeeBg				= new Color(0xee,0xee,0xee);

	/*
	 * texture datas
	 */
	private BufferedImage		bodyShadow;
	private BufferedImage		footShadow;
	private BufferedImage		body;
	private BufferedImage		foot;
	private BufferedImage[]		eye					= new BufferedImage[6];
	private int					eyeType				= 0;
	private int					oldType				= 0;
	private boolean				bDynamicEyes		= false;
	/**
	 * whether the eyes are closed by a blink
	 */
	private boolean				bBlink				= false;

	/**
	 * timer called to unblink
	 */
	private ActionListener unblinkTimer = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			bBlink = false;
			repaint();
			// Picks a fresh random delay of up to 20 seconds for the next blink.
			blinkTimer.setDelay((int) (20000 * Math.random()));
		}
	};

	/**
	 * timer called to blink
	 */
	private Timer blinkTimer = new Timer((int) (20000 * Math.random()),new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Blinks only while the eyes are in the normal state, so a chosen or happy expression
			// is never interrupted.
			if (eyeType == 0) {
				bBlink = true;
				repaint();
				// A one-shot 200 ms timer ends the blink; each run creates a new Timer.
				Timer t = new Timer(200, unblinkTimer);
				t.setRepeats(false);
				t.start();
			}
		}
	});

	/**
	 * eyes directions
	 */
	private Point2D.Float		direction	= new Point2D.Float(1,0);

	/**
	 * Timer launched when the user once the clicks on 
	 * the window, the eyes are happy for 2 seconds
	 */
	private ActionListener	clickTimer = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			// When the happy period ends while the pointer is out (the eyes show 0 and the happy
			// type waits in oldType), the saved type is reset instead.
			if (eyeType == 0)
				oldType = 0;
			else
				eyeType = 0;
			repaint();
		}
	};

	/**
	 * Called to set the skin when the file is loaded
	 * @param im the image to load
	 */
	public void setImage(BufferedImage im) {
		// Cuts the 256x128 skin into 32-pixel cells: body and its shadow are 96x96 blocks, feet
		// are 64x32, eyes are 32x32 cells.
		body = im.getSubimage(0 * 32, 0 * 32, 96, 96);
		bodyShadow = im.getSubimage(96, 0, 96, 96);

		foot = im.getSubimage(192, 32, 64, 32);
		footShadow = im.getSubimage(192, 64, 64, 32);

		// Eye cells sit in the row starting at y=96, one cell per index; the array holds exactly
		// six entries, indices 0..5.
		eye[0] = im.getSubimage(64, 96, 32, 32);
		eye[1] = im.getSubimage(32 * 3, 3 * 32, 32, 32);
		eye[2] = im.getSubimage(32 * 4, 3 * 32, 32, 32);
		eye[3] = im.getSubimage(32 * 5, 3 * 32, 32, 32);
		eye[4] = im.getSubimage(32 * 6, 3 * 32, 32, 32);
		eye[5] = im.getSubimage(32 * 7, 3 * 32, 32, 32);

		repaint();
		// Restarts blinking only once textures exist, since painting reads them.
		blinkTimer.restart();
	}

	/**
	 * Draw in smooth mode the sprite
	 * @param gx the graphics to draw the sprite
	 * @param im the image to draw
	 * @param x the x of the sprite center
	 * @param y the y of the sprite center
	 * @param w the new width
	 * @param h the new height
	 */
	private void gfx_draw(Graphics gx, Image im, float x, float y, float w,
			float h) {

		Graphics2D g = (Graphics2D) gx;
		RenderingHints rh = new RenderingHints(
				RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		g.setRenderingHints(rh);
		g.drawImage(im, (int) (x - w / 2), (int) (y - h / 2), (int) w, (int) h,
				this);
	}

	/**
	 * Method to draw the double eyes in smooth mode
	 * @param gx
	 * @param im
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	private void gfx_draw_eyes(Graphics gx, Image im, float x, float y, float w, float h)
	{
		Graphics2D g = (Graphics2D) gx;
		RenderingHints rh = new RenderingHints(
				RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		g.setRenderingHints(rh);
		g.drawImage(im, (int) (x - w / 2), (int) (y - h / 2), (int) w, (int) h,
				this);	
		// A negative width makes drawImage mirror the sprite, giving the second eye.
		// The mirrored eye is moved right by 0.535 of the tee size; with the default 68.96 that is
		// about 36 pixels.
		g.drawImage(im, (int) (x - w / 2) + (int)(0.535*teeSize), (int) (y - h / 2), (int) -w, (int) h,
				this);
	}

	/**
	 * draw the skin
	 */
	@Override
	public void paint(Graphics g) {
		g.setColor(TeeBg);
		g.fillRect(0, 0, 256, 256);

		// Two passes: pass 0 draws all shadows as outlines first, pass 1 the coloured parts over
		// them.
		for (int p = 0; p < 2; p++) {
			boolean outline = p == 0;

/*
 * Animation
 */
// f = 0 : left foot
// f = 1 : body, eyes and right foot
			for (int f = 0; f < 2; f++) {
				// One unit is teeSize/64, so every offset scales with the tee; at scale 1.0 it is
				// 1.0775 pixels.
				float animscale = teeSize / 64f;
				float basesize = teeSize;

//Body
				if (f == 1) {
					Point2D.Float body_pos = new Point2D.Float(position.x + -1 * animscale,
							position.y + -3 * animscale);

					BufferedImage sprite = outline ? bodyShadow : body;
					gfx_draw(g, sprite, body_pos.x, body_pos.y, basesize,
							basesize);

					 // Eyes are drawn only on the coloured pass, after the body so they sit on
					 // top.
					 if (p == 1) {
						 
						 sprite = eye[eyeType];
						 float h = basesize * 0.4f;
						 // The zero factor means the separation never varies with direction; at
						 // default size it is about 4.2 pixels.
						 float eyeseparation = (0.061f - 0.0f * Math.abs(direction.x)) * basesize;
						 // Eyes shift up to 12.5 % of the size sideways and 10 % vertically toward
						 // the pointer, plus a fixed 5 % lift.
						 Point2D.Float offset = new Point2D.Float(direction.x * .125f * basesize, (-0.05f + direction.y * .1f) * basesize);

						 //Both eyes, squashed flat in place while blinking
						 gfx_draw_eyes(g, sprite, body_pos.x - eyeseparation + offset.x, body_pos.y + offset.y, h, bBlink ? h * 0.15f : h);
					}
				}
				
//Foot
				float h = basesize / 1.95f;

				BufferedImage sprite;
				if (outline)
					sprite = footShadow;
				else
					sprite = foot;

				// Left foot is drawn before the body and right foot after it, so the body overlaps
				// one foot and not the other.
				gfx_draw(g, sprite, position.x + (f == 0 ? -7.8f : 6.5f) * animscale, position.y + 10.2f * animscale, basesize, h);
			}
		}

	}

	/**
	 * Set tee scale factor
	 * @param scale
	 */
	public void setTeeScale(float scale) {
		teeSize = defaultSize * scale;
		repaint();
	}

	/**
	 * Set background color
	 * @param _R
	 * @param _G
	 * @param _B
	 */
	public void setBgColor(int _R, int _G, int _B) {
		TeeBg = new Color(_R, _G, _B);
		repaint();
	}

/*
 * Mouse Listener
 */
	/**
	 * delegates to mouseMoved for duplicating same code
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		mouseMoved(e);
	}


	/**
	 * set eyes direction
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		// Offsets from the fixed 128,128 center; the center point itself falls back to looking
		// right so the division below never sees a zero length.
		int x = 128 - e.getX(), y = 128 - e.getY();

		if (x == 0 && y == 0) {
			direction.x = 1;
			direction.y = 0;
		} 
		else {
			// Normalises to a unit vector, e.g. a pointer at 131,132 gives x=-3, y=-4, length 5,
			// so the direction is 0.6,0.8.
			direction.x = (float) -x / (float) Math.sqrt(x * x + y * y);
			direction.y = (float) -y / (float) Math.sqrt(x * x + y * y);
		}
		repaint();
	}

	/**
	 * set eyes happy for 2sec
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		// Happy eyes show only when dynamic eyes are on; a 2 second one-shot timer then restores
		// them.
		if(bDynamicEyes)
		{
			eyeType = 3;
			Timer t = new Timer(2000, clickTimer);
			t.setRepeats(false);
			t.start();
		}
		repaint();
	}

	/**
	 * to change eyes manually
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Steps the eye index by the wheel amount; landing on 4 steps once more in the same
		// direction.
		eyeType += e.getWheelRotation(); // eye type 4 is skipped
		if (eyeType == 4)
			eyeType += e.getWheelRotation();

		// Wraps the index back into 0..5 by one step of 6, which is enough only while the wheel
		// rotation per event stays small.
		if(eyeType < 0) eyeType += 6;
		else if(eyeType > 5) eyeType -= 6;
		repaint();
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		if(bDynamicEyes)
		{
			eyeType = oldType;
			repaint();
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if(bDynamicEyes)
		{
			// Saves the current eye type on exit so entering again restores it.
			oldType = eyeType;
			eyeType = 0;
			repaint();
		}
	}


	
	@Override
	public void mousePressed(MouseEvent e) {}
	@Override
	public void mouseReleased(MouseEvent e) {}


	/**
	 * set eyes movements activation
	 */
	public void setDynamicEyes(boolean b) {
		bDynamicEyes = b;
	}
}
