/*
 * Drives the value picker that «Задать» opens on a theme field, through the Phone helper's key
 * presses, and checks what the field holds once the picker closes. The expected colours show the
 * picker opening on the red channel, moving between channels with LEFT and RIGHT, and holding each
 * channel within 00 to FF. Durations step by 100 up to 99999.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class PickerTest
{
	@Test
	public void colourFieldsTakeTheirOwnColours() throws Exception
	{
		Phone.start();
		Form colors = Phone.element(12);
		TextField header = (TextField) colors.get(0);
		TextField cursor = (TextField) colors.get(1);
		Phone.press(header, "Задать");
		Phone.key(Canvas.UP, 3);
		Phone.key(Canvas.RIGHT, 1);
		// From 3 on the green channel, 300 presses stop at FF, so the header ends as #03FF00.
		Phone.key(Canvas.UP, 300);
		Phone.key(Canvas.FIRE, 1);
		assertSame(colors, Phone.current());
		Phone.press(cursor, "Задать");
		// LEFT from red wraps to blue; 2 up then 5 down stops at 00, so 0xAB presses leave
		// #0000AB.
		Phone.key(Canvas.LEFT, 1);
		Phone.key(Canvas.UP, 2);
		Phone.key(Canvas.DOWN, 5);
		Phone.key(Canvas.UP, 0xAB);
		Phone.key(Canvas.FIRE, 1);
		assertEquals("#03FF00", header.getString());
		assertEquals("#0000AB", cursor.getString());
		// The picker starts at the field's colour.
		Phone.press(header, "Задать");
		Phone.key(Canvas.DOWN, 1);
		Phone.key(Canvas.FIRE, 1);
		assertEquals("#02FF00", header.getString());
	}

	@Test
	public void durationStepsByAHundred() throws Exception
	{
		Phone.start();
		TextField duration = (TextField) Phone.element(9).get(3);
		Phone.press(duration, "Задать");
		Phone.key(Canvas.UP, 3);
		Phone.key(Canvas.DOWN, 1);
		Phone.key(Canvas.FIRE, 1);
		assertEquals("200", duration.getString());
		Phone.press(duration, "Задать");
		// 200 plus 1001 steps of 100 would be 100300, which the expected value caps at 99999.
		Phone.key(Canvas.UP, 1001);
		Phone.key(Canvas.FIRE, 1);
		assertEquals("99999", duration.getString());
	}

	@Test
	public void softKeyLeavesTheFieldAsItWas() throws Exception
	{
		Phone.start();
		Form colors = Phone.element(12);
		TextField field = (TextField) colors.get(2);
		Phone.press(field, "Задать");
		Phone.key(Canvas.UP, 5);
		((ValuePicker) Phone.current()).keyPressed(-7);
		Phone.settle();
		assertSame(colors, Phone.current());
		assertEquals("", field.getString());
	}

	@Test
	public void layoutScreenshotsFitTheScreenAndGoBack() throws Exception
	{
		Phone.start();
		int[] rows = {1, 12};
		for (int i = 0; i < rows.length; ++i)
		{
			Form element = Phone.element(rows[i]);
			Phone.press(element.get(0), "Показать расположение");
			Form screenshot = (Form) Phone.waitFor("Скриншот");
			ImageItem shot = (ImageItem) screenshot.get(0);
			assertTrue(screenshot.getWidth() < 240);
			assertEquals(screenshot.getWidth(), shot.getImage().getWidth());
			// The height keeps the 240 by 320 proportion: a width of 176 gives 320 * 176 / 240 =
			// 234 after integer division.
			assertEquals(320 * screenshot.getWidth() / 240, shot.getImage().getHeight());
			Phone.press("Назад");
			assertSame(element, Phone.current());
		}
	}
}
