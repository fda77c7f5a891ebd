/*
 * Walks a whole session: the start screen, which keeps Phone.start waiting at least two seconds,
 * and its «Да». Help and about are opened from the main menu, each returning with «Назад». After
 * «Выйти», the emulator must no longer report this MIDlet as current.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
	@Test
	public void startHelpAboutAndExit() throws Exception
	{
		long start = System.currentTimeMillis();
		Phone.start();
		assertTrue(System.currentTimeMillis() - start >= 2000);
		Phone.press("Да");
		Phone.waitFor("Главное меню");
		Phone.select(2);
		Form help = (Form) Phone.waitFor("Помощь");
		assertTrue(((StringItem) help.get(0)).getText().startsWith("Текстовые поля"));
		Phone.press("Назад");
		Phone.waitFor("Главное меню");
		Phone.select(3);
		Form about = (Form) Phone.waitFor("О программе");
		assertTrue(((StringItem) about.get(0)).getText().startsWith("Программа предназначена"));
		Phone.press("Назад");
		Phone.waitFor("Главное меню");
		NokiaThemeBuilder app = (NokiaThemeBuilder) MIDletBridge.getCurrentMIDlet();
		// Not through Phone.press: its wait for the display would outlast the MIDlet.
		app.commandAction(Phone.command(Phone.current(), "Выйти"), Phone.current());
		// Waits up to 100 times 50 ms, about five seconds, for the MIDlet to be replaced.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == app; ++i)
		{
			Thread.sleep(50);
		}
		assertNotSame(app, MIDletBridge.getCurrentMIDlet());
	}
}
