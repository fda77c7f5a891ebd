/*
 * Lets the user set a TextField's value with the arrow keys on a canvas instead of typing it. The
 * constructor reads the field's current string into values. keyPressed changes the selected
 * component or moves between components and repaints; on fire it writes the value back and returns
 * to lastScreen. paint shows the field's label and either the duration or a colour swatch with its
 * three components.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The picker of a colour ("#RRGGBB") or of a duration in milliseconds, for the fields of type 0.
 */
public class ValuePicker extends Canvas
{
	private final Display display;
	private final TextField field;
	private final Displayable lastScreen;
	/** A numeric field holds a duration, any other a colour. */
	private final boolean duration;
	/** The red, green and blue components, or the duration in the first. */
	private final int[] values = new int[3];
	private int component;

	public ValuePicker(MIDlet app, Item item, Displayable lastScreen)
	{
		display = Display.getDisplay(app);
		field = (TextField) item;
		this.lastScreen = lastScreen;
		// The constraint mask drops modifier flags such as PASSWORD, so only the base constraint
		// decides the mode.
		duration = (field.getConstraints() & TextField.CONSTRAINT_MASK) == TextField.NUMERIC;
		String value = field.getString();
		try
		{
			if (duration)
			{
				values[0] = Integer.parseInt(value);
			}
			else
			{
				// Skips the leading "#": "#FF8000" gives 0xFF8000, so 255, 128, 0.
				int rgb = Integer.parseInt(value.substring(1), 16);
				values[0] = rgb >> 16 & 0xFF;
				values[1] = rgb >> 8 & 0xFF;
				values[2] = rgb & 0xFF;
			}
		}
		catch (Throwable exc)
		{
			// An empty field starts at black, or at 0 ms.
		}
	}

	protected void keyPressed(int keyCode)
	{
		try
		{
			// The soft keys cancel.
			if (keyCode == -6 || keyCode == -7)
			{
				display.setCurrent(lastScreen);
				return;
			}
			// Up and down clamp to 0..max: a duration moves by 100 up to 99999, so 99950 goes to
			// 99999, and a component moves by 1 within 0..255.
			int max = duration ? 99999 : 255;
			int step = duration ? 100 : 1;
			switch (getGameAction(keyCode))
			{
				case UP:
					values[component] = Math.min(max, values[component] + step);
					break;
				case DOWN:
					values[component] = Math.max(0, values[component] - step);
					break;
				case LEFT:
					// Adding 2 modulo 3 steps back, so 0 wraps to 2.
					component = duration ? 0 : (component + 2) % 3;
					break;
				case RIGHT:
					component = duration ? 0 : (component + 1) % 3;
					break;
				case FIRE:
					// Durations are written as plain digits, and colours as "#" followed by three
					// two-digit hex pairs.
					String value = duration ? String.valueOf(values[0]) : "#" + hex(values[0]) + hex(values[1]) + hex(values[2]);
					// The field's maximum size must allow the value before setString.
					if (field.getMaxSize() < value.length())
					{
						field.setMaxSize(value.length());
					}
					field.setString(value);
					display.setCurrent(lastScreen);
					return;
			}
			repaint();
		}
		catch (Throwable exc)
		{
			NokiaThemeBuilder.showError(exc);
		}
	}

	protected void keyRepeated(int keyCode)
	{
		// Holding a key repeats the same change.
		keyPressed(keyCode);
	}

	private static String hex(int value)
	{
		// Pads to two digits: 10 gives "0A", and 200 gives "C8".
		return (value < 16 ? "0" : "") + Integer.toHexString(value).toUpperCase();
	}

	protected void paint(Graphics g)
	{
		int width = getWidth();
		int height = getHeight();
		int lineHeight = Font.getDefaultFont().getHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(0x000000);
		g.drawString(field.getLabel(), width / 2, 2, Graphics.HCENTER | Graphics.TOP);
		if (duration)
		{
			g.drawString("▲ " + values[0] + " мс ▼", width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
		}
		else
		{
			// The swatch is filled with the current colour, then outlined in black.
			g.setColor(values[0] << 16 | values[1] << 8 | values[2]);
			g.fillRect(10, lineHeight + 6, width - 20, height / 3);
			g.setColor(0x000000);
			g.drawRect(10, lineHeight + 6, width - 20, height / 3);
			String[] names = {"R", "G", "B"};
			for (int i = 0; i < 3; ++i)
			{
				int top = lineHeight + 12 + height / 3 + i * (lineHeight + 4);
				g.drawString((i == component ? "> " : "  ") + names[i] + ": " + values[i], 10, top, Graphics.LEFT | Graphics.TOP);
			}
		}
		g.drawString("Отмена", width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}
}
