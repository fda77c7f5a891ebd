/*
 * Drives the running program through the Phone helper. Each test writes a file under the
 * emulator's root c/, opens an element's form and presses the field's item commands. It then picks
 * through the file browser and checks the screen titles and the field or image. Phone.start runs
 * the emulator once per JVM, so the tests share one program and its settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class PickTest
{
	@Test
	public void imageFieldTakesThePickedFileAndClears() throws Exception
	{
		Phone.start();
		Phone.file("img/a.png", Phone.png(10, 10));
		TextField wallpaper = (TextField) Phone.element(1).get(0);
		Phone.press(wallpaper, "Задать");
		// "/c/" is the root c, the only folder the setup creates at the file-system root.
		assertEquals("/c/", Phone.current().getTitle());
		Phone.open("img/");
		Phone.open("a.png");
		assertEquals("Свойства", Phone.current().getTitle());
		assertEquals("c/img/a.png", wallpaper.getString());
		// A set field reopens at its own folder; Back leaves it as it was.
		Phone.press(wallpaper, "Задать");
		assertEquals("/c/img/", Phone.current().getTitle());
		Phone.press("Назад");
		assertEquals("Свойства", Phone.current().getTitle());
		assertEquals("c/img/a.png", wallpaper.getString());
		Phone.press(wallpaper, "Очистить");
		assertEquals("", wallpaper.getString());
		// Clearing also removes the «Очистить» command from the field.
		assertNull(Phone.command(wallpaper, "Очистить"));
	}

	@Test
	public void soundFieldOpensTheMusicFolder() throws Exception
	{
		Phone.start();
		Phone.file("snd/ring.mp3", new byte[] {1, 2, 3});
		TextField tone = (TextField) Phone.element(9).get(2);
		Phone.press(tone, "Задать");
		assertEquals("/c/", Phone.current().getTitle());
		Phone.open("snd/");
		Phone.open("ring.mp3");
		assertEquals("c/snd/ring.mp3", tone.getString());
	}

	@Test
	public void spareIconShowsThePickAndClearRestoresTheBundledOne() throws Exception
	{
		Phone.start();
		Phone.file("img/icon.png", Phone.png(20, 10));
		ImageItem icon = (ImageItem) Phone.element(0).get(1);
		Image bundled = icon.getImage();
		Phone.press(icon, "Задать");
		Phone.open("img/");
		Phone.open("icon.png");
		assertEquals("Запасные иконки главного меню", Phone.current().getTitle());
		assertEquals(20, icon.getImage().getWidth());
		Phone.press(icon, "Очистить");
		// The very same Image object comes back, not a copy.
		assertSame(bundled, icon.getImage());
	}

	@Test
	public void fileChoiceWarningFollowsTheSetting() throws Exception
	{
		Phone.start();
		Phone.file("notes.txt", new byte[] {'x'});
		TextField field = (TextField) Phone.element(3).get(0);
		Phone.press(field, "Задать");
		Phone.open("notes.txt");
		// The alert is showing, yet the path has already been put into the field.
		assertEquals("Предупреждение", Phone.current().getTitle());
		assertEquals("c/notes.txt", field.getString());

		Phone.mainMenu();
		Phone.select(1);
		Form settings = (Form) Phone.current();
		((ChoiceGroup) settings.get(4)).setSelectedFlags(new boolean[] {false, true, false});
		// After these flags are saved, the next pick of the same file gives no warning and goes
		// straight back to «Свойства».
		Phone.press("Сохранить");
		field = (TextField) Phone.element(3).get(1);
		Phone.press(field, "Задать");
		Phone.open("notes.txt");
		assertEquals("Свойства", Phone.current().getTitle());
		assertEquals("c/notes.txt", field.getString());
		assertNotNull(Phone.command(field, "Очистить"));
	}
}
