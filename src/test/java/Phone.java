import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs NokiaThemeBuilder in MicroEmulator, headless, once a test JVM, with the file-system root
 * in a temporary user.home, and presses the commands that a screen or an item carries.
 */
public class Phone
{
	static File root;
	private static boolean started;

	static synchronized void start() throws Exception
	{
		if (started)
		{
			return;
		}
		started = true;
		File home = Files.createTempDirectory("ntb").toFile();
		System.setProperty("user.home", home.getPath());
		root = new File(home, ".microemulator/filesystem");
		new File(root, "c").mkdirs();
		Thread emulator = new Thread()
		{
			public void run()
			{
				Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
						"--impl", "org.microemu.cldc.file.FileSystem", "NokiaThemeBuilder"});
			}
		};
		emulator.setDaemon(true);
		emulator.start();
		// NokiaThemeBuilder's class may load only once the emulator has made its device.
		while (!(MIDletBridge.getCurrentMIDlet() instanceof NokiaThemeBuilder))
		{
			Thread.sleep(50);
		}
		waitFor("Вот оно чо...");
	}

	/**
	 * Writes a file under the root c/ and returns its path as the fields show it.
	 */
	static String file(String path, byte[] bytes) throws Exception
	{
		File file = new File(root, "c/" + path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return "c/" + path;
	}

	static byte[] png(int width, int height) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * Opens the main menu: «Да» on the start alert, else as the program does on «Назад».
	 */
	static void mainMenu() throws Exception
	{
		if (command(current(), "Да") != null)
		{
			press("Да");
		}
		else
		{
			NokiaThemeBuilder.showMainMenu();
			settle();
		}
		waitFor("Главное меню");
	}

	/**
	 * Opens that row of «Новая тема»: 0 the spare icons, then the elements.
	 */
	static Form element(int row) throws Exception
	{
		mainMenu();
		select(0);
		select(row);
		return (Form) current();
	}

	/**
	 * Presses the key of that game action on the ValuePicker, times times.
	 */
	static void key(int action, int times) throws Exception
	{
		ValuePicker picker = (ValuePicker) current();
		for (int i = 0; i < times; ++i)
		{
			picker.keyPressed(picker.getKeyCode(action));
		}
		settle();
	}

	/**
	 * Selects the entry of the List on show whose text is that.
	 */
	static void open(String entry) throws Exception
	{
		List list = (List) current();
		for (int i = 0; i < list.size(); ++i)
		{
			if (list.getString(i).equals(entry))
			{
				select(i);
				return;
			}
		}
		throw new AssertionError("no entry «" + entry + "» in «" + list.getTitle() + "»");
	}

	static Displayable current()
	{
		return NokiaThemeBuilder.display == null ? null : NokiaThemeBuilder.display.getCurrent();
	}

	/**
	 * Waits up to 10 s for a screen with that title, and returns it.
	 */
	static Displayable waitFor(String title) throws Exception
	{
		for (int i = 0; i < 200; ++i)
		{
			Displayable d = current();
			if (d != null && title.equals(d.getTitle()))
			{
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no screen «" + title + "»; on screen: " + (current() == null ? null : current().getTitle()));
	}

	static Command command(Object owner, String label) throws Exception
	{
		Vector commands;
		if (owner instanceof Item)
		{
			Field field = Item.class.getDeclaredField("commands");
			field.setAccessible(true);
			commands = (Vector) field.get(owner);
		}
		else
		{
			Method getter = Displayable.class.getDeclaredMethod("getCommands");
			getter.setAccessible(true);
			commands = (Vector) getter.invoke(owner);
		}
		for (int i = 0; i < commands.size(); ++i)
		{
			if (((Command) commands.elementAt(i)).getLabel().equals(label))
			{
				return (Command) commands.elementAt(i);
			}
		}
		return null;
	}

	/**
	 * Presses the command with that label on the screen on show.
	 */
	static void press(String label) throws Exception
	{
		Displayable d = current();
		Command c = command(d, label);
		if (c == null)
		{
			throw new AssertionError("no «" + label + "» on «" + d.getTitle() + "»");
		}
		listener(d).commandAction(c, d);
		settle();
	}

	/**
	 * Selects that entry of the List on show.
	 */
	static void select(int index) throws Exception
	{
		List list = (List) current();
		list.setSelectedIndex(index, true);
		listener(list).commandAction(List.SELECT_COMMAND, list);
		settle();
	}

	/**
	 * Waits until the emulator has shown the screens asked for (a change may ask for another).
	 */
	static void settle() throws Exception
	{
		for (int i = 0; i < 3; ++i)
		{
			final Object done = new Object();
			synchronized (done)
			{
				NokiaThemeBuilder.display.callSerially(new Runnable()
				{
					public void run()
					{
						synchronized (done)
						{
							done.notify();
						}
					}
				});
				done.wait(5000);
			}
		}
	}

	private static CommandListener listener(Displayable d) throws Exception
	{
		Method getter = Displayable.class.getDeclaredMethod("getCommandListener");
		getter.setAccessible(true);
		return (CommandListener) getter.invoke(d);
	}

	static void press(Item item, String label) throws Exception
	{
		Command c = command(item, label);
		if (c == null)
		{
			throw new AssertionError("no «" + label + "» on «" + item.getLabel() + "»");
		}
		Method getter = Item.class.getDeclaredMethod("getItemCommandListener");
		getter.setAccessible(true);
		((ItemCommandListener) getter.invoke(item)).commandAction(c, item);
		settle();
	}
}
