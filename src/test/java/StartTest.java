import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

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
		assertTrue(help.get(0).toString().length() > 0);
		Phone.press("Назад");
		Phone.waitFor("Главное меню");
		Phone.select(3);
		Phone.waitFor("О программе");
		Phone.press("Назад");
		Phone.waitFor("Главное меню");
		Object app = MIDletBridge.getCurrentMIDlet();
		Phone.press("Выйти");
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == app; ++i)
		{
			Thread.sleep(50);
		}
		assertNotSame(app, MIDletBridge.getCurrentMIDlet());
	}
}
