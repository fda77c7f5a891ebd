/*
 * Draws a full-screen splash: a centred image, text below it and a row of dots that a background
 * thread animates. create must run before startLoading, because the new thread runs on the stored
 * instance. That thread advances step and repaints every 150 ms until stopLoading clears the flag.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The splash: the image centred, the text under it and a loading indicator under both.
 */
public class Splash extends Canvas implements Runnable
{
	private static Splash splash;
	/**
	 * Volatile because one thread clears it while the animation thread's loop reads it.
	 */
	private static volatile boolean loading;
	private Image image;
	private String text;
	private int step;

	static Displayable create(MIDlet midlet, Image image, String text)
	{
		splash = new Splash();
		splash.image = image;
		splash.text = text;
		splash.setFullScreenMode(true);
		return splash;
	}

	/**
	 * Starts the loading indicator.
	 */
	static void startLoading()
	{
		loading = true;
		new Thread(splash).start();
	}

	/**
	 * Stops the loading indicator.
	 */
	static void stopLoading()
	{
		loading = false;
	}

	public void run()
	{
		while (loading)
		{
			++step;
			repaint();
			try
			{
				Thread.sleep(150);
			}
			catch (InterruptedException exc)
			{
			}
		}
	}

	protected void paint(Graphics g)
	{
		int width = getWidth();
		int height = getHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		int y = height / 2;
		if (image != null)
		{
			g.drawImage(image, width / 2, y, Graphics.HCENTER | Graphics.VCENTER);
			// Moves below the image's lower half plus a 4-pixel gap, since the image is centred on
			// y.
			y += image.getHeight() / 2 + 4;
		}
		g.setColor(0x000000);
		if (text != null)
		{
			g.drawString(text, width / 2, y, Graphics.HCENTER | Graphics.TOP);
			y += Font.getDefaultFont().getHeight() + 4;
		}
		if (loading)
		{
			// Eight dots, one of them lit in turn.
			for (int i = 0; i < 8; ++i)
			{
				g.setColor(i == step % 8 ? 0x0000FF : 0xC0C0C0);
				// Dots sit 11 pixels apart from width/2 - 44, so the row of eight 8-pixel dots
				// spans width/2 - 44 to width/2 + 41.
				g.fillArc(width / 2 - 44 + i * 11, y, 8, 8, 0, 360);
			}
		}
	}
}
