/*
 * Checks the settings form reached through the main menu. Its three folder fields are set through
 * a folder browser, and together with its options they must survive a fresh startApp. «Назад» in
 * the browser must leave a field unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsTest
{
	private static Form settings() throws Exception
	{
		Phone.mainMenu();
		Phone.select(1);
		return (Form) Phone.waitFor("Настройки");
	}

	@Test
	public void foldersAndOptionsAreKeptAcrossARestart() throws Exception
	{
		Phone.start();
		new File(Phone.root, "c/img").mkdirs();
		Form settings = settings();
		for (int field = 1; field <= 3; ++field)
		{
			Phone.press(settings.get(field), "Изменить");
			Phone.open("img/");
			// The browser titles the folder with a leading slash, but the field stores c/img/
			// without it.
			assertEquals("/c/img/", Phone.current().getTitle());
			Phone.press("Выбрать");
			assertEquals("Настройки", Phone.current().getTitle());
			assertEquals("c/img/", ((TextField) settings.get(field)).getString());
		}
		((ChoiceGroup) settings.get(4)).setSelectedFlags(new boolean[] {true, false, false});
		Phone.press("Сохранить");
		// Saving with the first option on shows a warning instead of returning to the main menu.
		assertEquals("Предупреждение", Phone.current().getTitle());

		((NokiaThemeBuilder) MIDletBridge.getCurrentMIDlet()).startApp();
		settings = settings();
		for (int field = 1; field <= 3; ++field)
		{
			assertEquals("c/img/", ((TextField) settings.get(field)).getString());
		}
		boolean[] flags = new boolean[3];
		((ChoiceGroup) settings.get(4)).getSelectedFlags(flags);
		assertArrayEquals(new boolean[] {true, false, false}, flags);
		// Scaling switched off, or left on, warns of nothing.
		((ChoiceGroup) settings.get(4)).setSelectedFlags(new boolean[] {false, false, false});
		Phone.press("Сохранить");
		assertEquals("Главное меню", Phone.current().getTitle());
	}

	@Test
	public void backInTheFolderBrowserChangesNothing() throws Exception
	{
		Phone.start();
		new File(Phone.root, "c/snd").mkdirs();
		Form settings = settings();
		String before = ((TextField) settings.get(2)).getString();
		Phone.press(settings.get(2), "Изменить");
		Phone.open("snd/");
		// «Назад» leaves the browser without choosing snd/.
		Phone.press("Назад");
		assertEquals("Настройки", Phone.current().getTitle());
		assertEquals(before, ((TextField) settings.get(2)).getString());
	}
}
