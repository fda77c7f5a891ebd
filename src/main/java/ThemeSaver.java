/*
 * Packs a theme into an uncompressed ZIP. run reads the values of the element forms, writes an XML
 * attribute for each non-empty field, and copies each named file into names and data through
 * addFile. The descriptor then goes first in names, and writeZip writes every entry to NAME.nth in
 * the theme folder, flagging an overwrite on its gauge. Background images can be rescaled to the
 * screen and re-encoded by png, which shares the CRC table with the ZIP writer.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Saves the theme: a ZIP archive (entries stored) of theme_descriptor.xml and the files that the
 * fields name, written to the theme-files folder as NAME.nth.
 */
public class ThemeSaver implements Runnable
{
	/**
	 * The standard CRC-32 lookup table (reflected polynomial), used for both ZIP entries and PNG
	 * chunks.
	 */
	private static final int[] CRC_TABLE = new int[256];
	private final MIDlet app;
	private final String name;
	private final Gauge progressBar;
	private final Gauge notificationOverwrite;
	private final Form notice;
	/** The archive's file names in order, and the data of each. */
	private final Vector names = new Vector();
	/**
	 * Keyed by archive name, so a second file with the same base name reuses the first entry's
	 * data.
	 */
	private final Hashtable data = new Hashtable();

	static
	{
		for (int n = 0; n < 256; ++n)
		{
			int c = n;
			for (int k = 0; k < 8; ++k)
			{
				c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			}
			CRC_TABLE[n] = c;
		}
	}

	public ThemeSaver(MIDlet app, String name, Gauge progressBar, Gauge notificationOverwrite, Form notice)
	{
		this.app = app;
		this.name = name;
		this.progressBar = progressBar;
		this.notificationOverwrite = notificationOverwrite;
		this.notice = notice;
	}

	public void run()
	{
		try
		{
			String[] elementKeys = NokiaThemeBuilder.getElementKeys();
			String[][] fieldKeys = NokiaThemeBuilder.getFieldKeys();
			Form[] forms = NokiaThemeBuilder.getElementForms();
			String[] iconPaths = NokiaThemeBuilder.getIconPaths();
			String[] categoryNames = NokiaThemeBuilder.getCategoryNames();
			boolean scale = NokiaThemeBuilder.getSettingFlags()[0];
			// Only its size is used: addFile scales background images to it.
			Canvas screen = new Canvas()
			{
				protected void paint(Graphics g)
				{
				}
			};
			screen.setFullScreenMode(true);
			// Example: element field counts 3 and 5 with 4 icon slots give 12 steps, so the bar's
			// maximum is 13.
			int fields = iconPaths.length;
			for (int i = 0; i < fieldKeys.length; ++i)
			{
				fields += fieldKeys[i].length;
			}
			// One step a field or spare icon, and one for the archive.
			progressBar.setMaxValue(fields + 1);
			StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<theme version=\"2.0\" name=\"" + name + "\">\n");
			for (int i = 0; i < elementKeys.length; ++i)
			{
				StringBuffer line = new StringBuffer();
				for (int j = 0; j < fieldKeys[i].length; ++j)
				{
					String value = ((TextField) forms[i].get(j)).getString();
					if (!value.equals(""))
					{
						// Colours and durations are values; every other field names a file.
						if (!elementKeys[i].equals("colors") && !fieldKeys[i][j].equals("duration"))
						{
							boolean background = elementKeys[i].equals("wallpaper") || elementKeys[i].equals("background");
							// Scaling applies only when the first setting flag is on, to wallpaper
							// and background elements, and never to fields whose key starts with
							// "second_".
							value = addFile(value, scale && background && !fieldKeys[i][j].startsWith("second_")
									? screen : null);
						}
						line.append(" " + fieldKeys[i][j] + "=\"" + value + "\"");
					}
					progressBar.setValue(progressBar.getValue() + 1);
				}
				if (line.length() > 0)
				{
					// An element whose fields are all empty is left out of the descriptor.
					xml.append("<" + elementKeys[i] + line + "/>\n");
				}
			}
			for (int i = 0; i < iconPaths.length; ++i)
			{
				if (iconPaths[i] != null)
				{
					xml.append("<menu_item\nitem_id=\"" + categoryNames[i] + "\" grid_view_icon=\"" + addFile(iconPaths[i], null) + "\"/>\n");
				}
				progressBar.setValue(progressBar.getValue() + 1);
			}
			xml.append("</theme>\n");
			// Inserted at 0 so the descriptor becomes the archive's first entry, though it is
			// built last.
			names.insertElementAt("theme_descriptor.xml", 0);
			data.put("theme_descriptor.xml", xml.toString().getBytes("UTF-8"));
			String url = FileBrowser.themeFolder + name + ".nth";
			FileConnection file = (FileConnection) Connector.open(url, Connector.READ_WRITE);
			if (file.exists())
			{
				file.truncate(0);
				notificationOverwrite.setLabel("Файл темы перезаписан");
				notificationOverwrite.setValue(1);
			}
			else
			{
				file.create();
			}
			OutputStream out = file.openOutputStream();
			writeZip(out);
			out.close();
			file.close();
			progressBar.setValue(progressBar.getMaxValue());
			notice.append("Тема сохранена: " + url.substring("file:///".length()));
			notice.addCommand(NokiaThemeBuilder.getBackCommand());
			notice.addCommand(NokiaThemeBuilder.getExitOkCommand());
		}
		catch (Throwable exc)
		{
			Display.getDisplay(app).setCurrent(NokiaThemeBuilder.getThemeList());
			NokiaThemeBuilder.showError(exc);
		}
	}

	/**
	 * Reads the file at path (relative to "file:///") into the archive once and returns the name
	 * the descriptor gives it. With a screen, an image of another size is scaled to it and stored
	 * as PNG.
	 */
	private String addFile(String path, Canvas screen) throws IOException
	{
		String baseName = path.substring(path.lastIndexOf('/') + 1);
		FileConnection file = (FileConnection) Connector.open("file:///" + path, Connector.READ);
		byte[] bytes = new byte[(int) file.fileSize()];
		DataInputStream in = file.openDataInputStream();
		in.readFully(bytes);
		in.close();
		file.close();
		if (screen != null)
		{
			Image image = Image.createImage(bytes, 0, bytes.length);
			// An image that already has the screen's size is kept byte for byte under its own
			// name.
			if (image.getWidth() != screen.getWidth() || image.getHeight() != screen.getHeight())
			{
				int dot = baseName.lastIndexOf('.');
				// Example: "wall.jpg" becomes "wall.png", and a name with no dot gets ".png"
				// appended.
				baseName = (dot < 0 ? baseName : baseName.substring(0, dot)) + ".png";
				if (data.containsKey(baseName))
				{
					// A scaled image already stored under this name is reused without scaling
					// again.
					return baseName;
				}
				bytes = png(NokiaThemeBuilder.scaleImage(image, screen.getWidth(), screen.getHeight()));
			}
		}
		if (!data.containsKey(baseName))
		{
			names.addElement(baseName);
			data.put(baseName, bytes);
		}
		return baseName;
	}

	/**
	 * Takes and returns the finished CRC; inverting on entry and exit lets calls be chained, as
	 * chunk does over the type and then the data.
	 */
	private static int crc(int crc, byte[] bytes, int offset, int length)
	{
		crc = ~crc;
		for (int i = offset; i < offset + length; ++i)
		{
			crc = CRC_TABLE[(crc ^ bytes[i]) & 0xFF] ^ (crc >>> 8);
		}
		return ~crc;
	}

	/**
	 * Little-endian, as ZIP wants; ByteArrayOutputStream.write keeps the low 8 bits, so 0x0800
	 * writes 0x00 and then 0x08.
	 */
	private static void writeShort(ByteArrayOutputStream out, int value)
	{
		out.write(value);
		out.write(value >> 8);
	}

	private static void writeInt(ByteArrayOutputStream out, int value)
	{
		writeShort(out, value);
		writeShort(out, value >> 16);
	}

	private static void writeIntBE(ByteArrayOutputStream out, int value)
	{
		out.write(value >> 24);
		out.write(value >> 16);
		out.write(value >> 8);
		out.write(value);
	}

	/**
	 * Writes the archive: a local header and the data of each entry, then the central directory.
	 */
	private void writeZip(OutputStream out) throws IOException
	{
		Calendar now = Calendar.getInstance();
		// MS-DOS time: hours in bits 11-15, minutes in 5-10, halved seconds in 0-4; 14:30:45 gives
		// 28672 + 960 + 22 = 29654.
		int time = now.get(Calendar.HOUR_OF_DAY) << 11 | now.get(Calendar.MINUTE) << 5 | now.get(Calendar.SECOND) / 2;
		// MS-DOS date: years since 1980 in bits 9-15, month 1-12 in 5-8, day in 0-4; Calendar
		// counts months from 0, hence the + 1.
		int date = (now.get(Calendar.YEAR) - 1980) << 9 | (now.get(Calendar.MONTH) + 1) << 5 | now.get(Calendar.DAY_OF_MONTH);
		ByteArrayOutputStream central = new ByteArrayOutputStream();
		// Byte position of the next local header; each entry adds 30 + name length + data length,
		// so a 20-byte name with 500 bytes of data moves it on by 550.
		int offset = 0;
		for (int i = 0; i < names.size(); ++i)
		{
			byte[] entryName = ((String) names.elementAt(i)).getBytes("UTF-8");
			byte[] bytes = (byte[]) data.get(names.elementAt(i));
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			// Version 1.0, flag bit 11 (UTF-8 names), stored, time, date, CRC, sizes, name length,
			// no extra field: the part that the local and the central header share.
			writeShort(header, 10);
			writeShort(header, 0x0800);
			writeShort(header, 0);
			writeShort(header, time);
			writeShort(header, date);
			writeInt(header, crc(0, bytes, 0, bytes.length));
			writeInt(header, bytes.length);
			writeInt(header, bytes.length);
			writeShort(header, entryName.length);
			writeShort(header, 0);
			byte[] common = header.toByteArray();
			writeInt(central, 0x02014B50);
			// Version made by 2.0; the signature, this, the 26 shared bytes and the 14 below make
			// 46 bytes before the name.
			writeShort(central, 20);
			central.write(common, 0, common.length);
			// No comment, disk 0, no attributes, the local header's offset.
			writeShort(central, 0);
			writeShort(central, 0);
			writeShort(central, 0);
			writeInt(central, 0);
			writeInt(central, offset);
			central.write(entryName, 0, entryName.length);
			ByteArrayOutputStream local = new ByteArrayOutputStream();
			writeInt(local, 0x04034B50);
			local.write(common, 0, common.length);
			local.write(entryName, 0, entryName.length);
			// Written straight to out, while the central directory stays buffered until every
			// entry's offset is known.
			local.writeTo(out);
			out.write(bytes);
			offset += local.size() + bytes.length;
		}
		writeInt(central, 0x06054B50);
		writeShort(central, 0);
		writeShort(central, 0);
		writeShort(central, names.size());
		writeShort(central, names.size());
		// The central directory's size: central also holds the 12 end-record bytes just written
		// (the signature and four shorts).
		writeInt(central, central.size() - 12);
		writeInt(central, offset);
		writeShort(central, 0);
		central.writeTo(out);
	}

	/**
	 * Encodes the image as an 8-bit RGBA PNG, its zlib stream made of stored blocks.
	 */
	static byte[] png(Image image) throws IOException
	{
		int width = image.getWidth();
		int height = image.getHeight();
		int[] argb = new int[width * height];
		image.getRGB(argb, 0, width, 0, 0, width, height);
		// Each row is the filter byte 0 and its pixels.
		byte[] raw = new byte[(width * 4 + 1) * height];
		int pos = 0;
		for (int i = 0; i < argb.length; ++i)
		{
			if (i % width == 0)
			{
				raw[pos++] = 0;
			}
			// Each pixel goes out as R, G, B, A from the ARGB int.
			raw[pos++] = (byte) (argb[i] >> 16);
			raw[pos++] = (byte) (argb[i] >> 8);
			raw[pos++] = (byte) argb[i];
			raw[pos++] = (byte) (argb[i] >> 24);
		}
		ByteArrayOutputStream zlib = new ByteArrayOutputStream();
		// The zlib header: 0x7801 = 30721 = 31 × 991, the multiple of 31 that the header check
		// needs, with deflate as the method.
		zlib.write(0x78);
		zlib.write(0x01);
		int a = 1;
		int b = 0;
		for (int i = 0; i < raw.length; ++i)
		{
			// Adler-32 over the raw bytes, each sum kept below 65521.
			a = (a + (raw[i] & 0xFF)) % 65521;
			b = (b + a) % 65521;
		}
		pos = 0;
		do
		{
			// Stored blocks hold at most 65535 bytes: a 240×320 image has 961-byte rows, 307520
			// bytes in all, split into four full blocks and one of 45380.
			int length = Math.min(65535, raw.length - pos);
			// Only the last block sets the final bit.
			zlib.write(pos + length == raw.length ? 1 : 0);
			writeShort(zlib, length);
			writeShort(zlib, ~length);
			zlib.write(raw, pos, length);
			pos += length;
		}
		while (pos < raw.length);
		writeIntBE(zlib, b << 16 | a);
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		writeIntBE(header, width);
		writeIntBE(header, height);
		// Bit depth 8, colour type 6 (RGBA), deflate, adaptive filtering, no interlace.
		header.write(8);
		header.write(6);
		header.write(0);
		header.write(0);
		header.write(0);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		chunk(png, "IHDR", header.toByteArray());
		chunk(png, "IDAT", zlib.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] bytes) throws IOException
	{
		byte[] typeBytes = type.getBytes();
		writeIntBE(out, bytes.length);
		out.write(typeBytes);
		out.write(bytes);
		writeIntBE(out, crc(crc(0, typeBytes, 0, 4), bytes, 0, bytes.length));
	}
}
