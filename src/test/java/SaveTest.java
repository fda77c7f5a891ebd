/*
 * Builds themes through the UI, saves them with «Сохранить» and opens the resulting .nth file
 * under the emulated c/ folder as a zip. Each test starts from an emptied theme and picks files
 * from c/ into fields with pick. It names and confirms the save with askToSave, then polls with
 * awaitSave until the save screen offers «Назад» or an error alert shows. read requires every
 * entry to be stored uncompressed and local headers to agree with the central directory, and
 * returns the entries in archive order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class SaveTest
{
	/**
	 * Restarts the phone and blanks every text field of every element form and every icon path, so
	 * each test's descriptor lists only what that test sets.
	 */
	@Before
	public void emptyTheme() throws Exception
	{
		Phone.start();
		Form[] forms = NokiaThemeBuilder.getElementForms();
		for (int i = 0; i < forms.length; ++i)
		{
			for (int j = 0; j < forms[i].size(); ++j)
			{
				if (forms[i].get(j) instanceof TextField)
				{
					((TextField) forms[i].get(j)).setString("");
				}
			}
		}
		String[] icons = NokiaThemeBuilder.getIconPaths();
		for (int i = 0; i < icons.length; ++i)
		{
			icons[i] = null;
		}
	}

	/**
	 * Picks that file of the root folder c/ into the field.
	 */
	private static void pick(Item field, String name) throws Exception
	{
		Phone.press(field, "Задать");
		Phone.open(name);
	}

	/**
	 * «Сохранить» on «Новая тема», the name and «ОК».
	 */
	private static void askToSave(String name) throws Exception
	{
		Phone.mainMenu();
		Phone.select(0);
		Phone.press("Сохранить");
		((TextBox) Phone.current()).setString(name);
		Phone.press("ОК");
	}

	/**
	 * Waits for the save to end: «Сохранение» with its «Назад», or the error alert.
	 */
	private static void awaitSave() throws Exception
	{
		// Polls up to 200 times at 50 ms, about ten seconds. && binds tighter than ||, so «Ошибка»
		// ends the wait on its own, while «Сохранение» must also carry «Назад» before the save
		// counts as ended.
		for (int i = 0; i < 200; ++i)
		{
			String title = Phone.current().getTitle();
			if ("Ошибка".equals(title) || "Сохранение".equals(title) && Phone.command(Phone.current(), "Назад") != null)
			{
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the save did not end");
	}

	/**
	 * Reads the archive's entries through its local headers, checking each CRC, and checks that
	 * the central directory names the same entries.
	 */
	private static Map<String, byte[]> read(String name) throws Exception
	{
		File file = new File(Phone.root, "c/" + name);
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		// The LinkedHashMap keeps the order in which local headers appear, which
		// themeHoldsItsDescriptorAndFiles compares as a list.
		ZipInputStream in = new ZipInputStream(new FileInputStream(file));
		for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
		{
			assertEquals(ZipEntry.STORED, entry.getMethod());
			entries.put(entry.getName(), in.readAllBytes());
		}
		in.close();
		ZipFile zip = new ZipFile(file);
		assertEquals(entries.size(), zip.size());
		for (String entry : entries.keySet())
		{
			// Sizes from the central directory must match the bytes read through the local
			// headers.
			assertEquals(entries.get(entry).length, zip.getEntry(entry).getSize());
		}
		zip.close();
		return entries;
	}

	private static byte[] jpeg(int width, int height) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image is all black; only its size and JPEG format matter to the
		// scaling test.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	@Test
	public void themeHoldsItsDescriptorAndFiles() throws Exception
	{
		byte[] wall = Phone.png(30, 40);
		byte[] ring = {7, 7, 7};
		byte[] icon = Phone.png(5, 5);
		Phone.file("wall.png", wall);
		Phone.file("рингтон.mp3", ring);
		Phone.file("icon.png", icon);
		pick(Phone.element(1).get(0), "wall.png");
		Form startup = Phone.element(9);
		pick(startup.get(2), "рингтон.mp3");
		((TextField) startup.get(3)).setString("1500");
		Form colors = Phone.element(12);
		Phone.press(colors.get(0), "Задать");
		// One UP on a field the @Before left empty gives #010000; the next field, confirmed at
		// once, gives #000000.
		Phone.key(Canvas.UP, 1);
		Phone.key(Canvas.FIRE, 1);
		Phone.press(colors.get(1), "Задать");
		Phone.key(Canvas.FIRE, 1);
		pick(Phone.element(13).get(0), "icon.png");
		pick(Phone.element(0).get(0), "icon.png");
		askToSave("test");
		awaitSave();
		Map<String, byte[]> entries = read("test.nth");
		// The descriptor comes first, then each picked file in the order shown; icon.png, used by
		// two menu items, is stored once, giving four entries.
		assertEquals("[theme_descriptor.xml, wall.png, рингтон.mp3, icon.png]", entries.keySet().toString());
		// Fields left empty add nothing to the descriptor; only wallpaper, startup, colors and the
		// two menu items appear.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<theme version=\"2.0\" name=\"test\">\n"
				+ "<wallpaper main_display_graphics=\"wall.png\"/>\n"
				+ "<startup tone=\"рингтон.mp3\" duration=\"1500\"/>\n"
				+ "<colors header_font_color=\"#010000\" calendar_highlight_color=\"#000000\"/>\n"
				+ "<menu_item\nitem_id=\"push_to_talk\" grid_view_icon=\"icon.png\"/>\n"
				+ "<menu_item\nitem_id=\"music_suite\" grid_view_icon=\"icon.png\"/>\n"
				+ "</theme>\n", new String(entries.get("theme_descriptor.xml"), "UTF-8"));
		assertArrayEquals(wall, entries.get("wall.png"));
		assertArrayEquals(ring, entries.get("рингтон.mp3"));
		assertArrayEquals(icon, entries.get("icon.png"));
		Phone.press("Назад");
		assertEquals("Главное меню", Phone.current().getTitle());
	}

	@Test
	public void existingNameAsksBeforeOverwriting() throws Exception
	{
		byte[] old = {1, 2, 3};
		Phone.file("same.nth", old);
		askToSave("same");
		Phone.press("Отмена");
		// «Отмена» on the overwrite question returns to «Новая тема» and leaves the old file's
		// bytes in place.
		assertEquals("Новая тема", Phone.current().getTitle());
		assertArrayEquals(old, Files.readAllBytes(new File(Phone.root, "c/same.nth").toPath()));
		askToSave("same");
		Phone.press("ОК");
		awaitSave();
		// After overwriting, the second item of the save form reports it.
		assertEquals("Файл темы перезаписан", ((Form) Phone.current()).get(1).getLabel());
		assertTrue(read("same.nth").containsKey("theme_descriptor.xml"));
	}

	@Test
	public void emptyNameKeepsTheNameBox() throws Exception
	{
		askToSave("");
		// An empty name does not start a save; the name box stays current.
		assertEquals("Имя темы", Phone.current().getTitle());
	}

	@Test
	public void scalingStoresBackgroundsAsScreenSizedPng() throws Exception
	{
		byte[] jpeg = jpeg(100, 100);
		Phone.file("big.jpg", jpeg);
		Form wallpaper = Phone.element(1);
		pick(wallpaper.get(0), "big.jpg");
		pick(wallpaper.get(1), "big.jpg");
		// A full-screen Canvas that is never shown only measures the screen size the scaled PNG
		// must match.
		Canvas screen = new Canvas()
		{
			protected void paint(Graphics g)
			{
			}
		};
		screen.setFullScreenMode(true);
		for (int scale = 0; scale < 2; ++scale)
		{
			Phone.mainMenu();
			Phone.select(1);
			((ChoiceGroup) ((Form) Phone.current()).get(4)).setSelectedFlags(new boolean[] {scale == 1, true, true});
			Phone.press("Сохранить");
			askToSave("scaled" + scale);
			awaitSave();
			Map<String, byte[]> entries = read("scaled" + scale + ".nth");
			// The second display's image is never scaled.
			assertArrayEquals(jpeg, entries.get("big.jpg"));
			if (scale == 1)
			{
				String descriptor = new String(entries.get("theme_descriptor.xml"), "UTF-8");
				assertTrue(descriptor, descriptor.contains("<wallpaper main_display_graphics=\"big.png\" second_display_graphics=\"big.jpg\"/>"));
				BufferedImage png = ImageIO.read(new ByteArrayInputStream(entries.get("big.png")));
				assertEquals(screen.getWidth(), png.getWidth());
				assertEquals(screen.getHeight(), png.getHeight());
			}
			else
			{
				// Unscaled, both displays share big.jpg, so the archive holds only it and the
				// descriptor.
				assertEquals(2, entries.size());
			}
		}
	}

	@Test
	public void missingFileBringsBackTheThemeListWithAnError() throws Exception
	{
		Phone.file("gone.png", Phone.png(4, 4));
		pick(Phone.element(2).get(0), "gone.png");
		// The file is removed after picking, so the save fails when it comes to read it.
		new File(Phone.root, "c/gone.png").delete();
		askToSave("broken");
		awaitSave();
		assertEquals("Ошибка", Phone.current().getTitle());
		// Once dismissed, the error alert must lead back to the theme list.
		assertSame(NokiaThemeBuilder.getThemeList(), nextOf(Phone.current()));
	}

	private static Object nextOf(Object alert) throws Exception
	{
		// Reads the alert's private nextDisplayable field by reflection; getDeclaredField looks
		// only at the alert's own class, not its superclasses.
		java.lang.reflect.Field next = alert.getClass().getDeclaredField("nextDisplayable");
		next.setAccessible(true);
		return next.get(alert);
	}
}
