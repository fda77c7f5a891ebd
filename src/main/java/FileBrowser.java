/*
 * Lets the user walk the device file system and pick a file or a folder for a field elsewhere in
 * the program. One List, made by the constructor, is shared through statics: callers set the
 * return screen, the mode and the file type, then call showFolder. commandAction hands the chosen
 * URL or folder back through NokiaThemeBuilder. The list's entries and the urls vector run in
 * parallel, entry i naming urls[i], and the three default folders persist as record 1 of the store
 * "NTB_Paths".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * The file browser. It keeps its one instance in a static, and its callers reach it through
 * static members only.
 */
public class FileBrowser extends List implements CommandListener
{
	/** The default folders of images, music and theme files, each a "file:///.../" URL. */
	static String imageFolder;
	static String musicFolder;
	static String themeFolder;
	private static final String ROOTS = "file:///";
	/**
	 * Indexed by fileType in the same order as TYPE_NAMES; the extension is compared in lower
	 * case.
	 */
	private static final String[][] EXTENSIONS =
	{
		{"png", "jpg", "jpeg", "gif", "bmp"}, {"mp3", "mid", "midi", "amr", "aac", "wav"}, {"nth"}
	};
	private static final String[] TYPE_NAMES = {"изображение", "звуковой файл", "файл темы"};
	private static final Command selectFolderCommand = new Command("Выбрать", Command.OK, 1);
	private static final Command backCommand = new Command("Назад", Command.BACK, 1);
	private static FileBrowser browser;
	private static boolean warnings;
	private static Displayable returnScreen;
	private static boolean folderMode;
	private static byte formIndex;
	private static byte fileType;
	private static String folder;
	private static final Vector urls = new Vector();

	public FileBrowser()
	{
		super("", List.IMPLICIT);
		browser = this;
		addCommand(backCommand);
		setCommandListener(this);
		try
		{
			// With false a missing store throws, which sends control to the fallback below.
			RecordStore rs = RecordStore.openRecordStore("NTB_Paths", false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			imageFolder = in.readUTF();
			musicFolder = in.readUTF();
			themeFolder = in.readUTF();
			rs.closeRecordStore();
		}
		catch (Throwable exc)
		{
			imageFolder = ROOTS + FileSystemRegistry.listRoots().nextElement();
			musicFolder = imageFolder;
			themeFolder = imageFolder;
		}
	}

	/**
	 * Stores the three default folders.
	 */
	static void saveFolders()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(imageFolder);
			out.writeUTF(musicFolder);
			out.writeUTF(themeFolder);
			byte[] record = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("NTB_Paths", true);
			// A new store has no records, and the first one added gets ID 1, the ID that the
			// constructor reads and later saves overwrite.
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(record, 0, record.length);
			}
			else
			{
				rs.setRecord(1, record, 0, record.length);
			}
			rs.closeRecordStore();
		}
		catch (Throwable exc)
		{
			NokiaThemeBuilder.showError(exc);
		}
	}

	static void setWarnings(boolean warn)
	{
		warnings = warn;
	}

	static void setReturnScreen(Displayable screen)
	{
		returnScreen = screen;
	}

	/**
	 * Folder mode picks a folder for the Settings field at formIndex; (false, -1) is file mode.
	 */
	static void setFolderMode(boolean pickFolder, byte index)
	{
		folderMode = pickFolder;
		formIndex = index;
	}

	/**
	 * The file type: 0 images, 1 music, 2 theme files.
	 */
	static void setFileType(byte type)
	{
		fileType = type;
	}

	static byte getFileType()
	{
		return fileType;
	}

	/**
	 * Lists the folder of url (a file's URL lists its parent folder). "file:///", or a folder that
	 * can't be read, lists the roots.
	 */
	static void showFolder(String url)
	{
		url = url.substring(0, url.lastIndexOf('/') + 1);
		browser.deleteAll();
		urls.removeAllElements();
		if (url.length() > ROOTS.length())
		{
			try
			{
				FileConnection dir = (FileConnection) Connector.open(url, Connector.READ);
				try
				{
					if (dir.exists() && dir.isDirectory())
					{
						String parent = url.substring(0, url.lastIndexOf('/', url.length() - 2) + 1);
						add("..", parent);
						// Files are held back and appended after the loop, so every subfolder
						// comes first; in folder mode they are dropped.
						Vector files = new Vector();
						for (Enumeration e = dir.list(); e.hasMoreElements();)
						{
							String name = (String) e.nextElement();
							if (name.endsWith("/"))
							{
								add(name, url + name);
							}
							else if (!folderMode)
							{
								files.addElement(name);
							}
						}
						for (int i = 0; i < files.size(); ++i)
						{
							add((String) files.elementAt(i), url + files.elementAt(i));
						}
						show(url);
						return;
					}
				}
				finally
				{
					dir.close();
				}
			}
			catch (Throwable exc)
			{
			}
			// Clears whatever a failed listing had already added, keeping entries and urls in step
			// before the roots go in.
			browser.deleteAll();
			urls.removeAllElements();
		}
		for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();)
		{
			String root = (String) e.nextElement();
			add(root, ROOTS + root);
		}
		show(ROOTS);
	}

	private static void add(String name, String url)
	{
		browser.append(name, null);
		urls.addElement(url);
	}

	private static void show(String url)
	{
		folder = url;
		browser.setTitle(url.substring(ROOTS.length() - 1));
		// A root list is no folder to pick.
		if (folderMode && url.length() > ROOTS.length())
		{
			browser.addCommand(selectFolderCommand);
		}
		else
		{
			browser.removeCommand(selectFolderCommand);
		}
	}

	public void commandAction(Command command, Displayable d)
	{
		try
		{
			if (command == backCommand)
			{
				// Back always leaves in file mode, so the select-folder command stays off until a
				// caller sets folder mode again.
				setFolderMode(false, (byte) -1);
				NokiaThemeBuilder.display.setCurrent(returnScreen);
			}
			else if (command == selectFolderCommand)
			{
				NokiaThemeBuilder.setFieldPath(folder, formIndex);
			}
			else if (command == List.SELECT_COMMAND && getSelectedIndex() >= 0)
			{
				// The selected index maps straight into urls because add appends to both together.
				String url = (String) urls.elementAt(getSelectedIndex());
				if (url.endsWith("/"))
				{
					showFolder(url);
					return;
				}
				// Takes the text after the last dot in lower case, so "A.PNG" matches "png".
				String extension = url.substring(url.lastIndexOf('.') + 1).toLowerCase();
				boolean known = false;
				for (int i = 0; i < EXTENSIONS[fileType].length; ++i)
				{
					known |= EXTENSIONS[fileType][i].equals(extension);
				}
				if (warnings && !known)
				{
					Alert warn = new Alert("Предупреждение", "Выбранный файл, возможно, не "
							+ TYPE_NAMES[fileType] + ": расширение «" + extension + "» не из "
							+ "известных этому полю.", null, AlertType.WARNING);
					// The warning goes over returnScreen, which follows it, and the path is
					// applied either way.
					NokiaThemeBuilder.display.setCurrent(warn, returnScreen);
				}
				else
				{
					NokiaThemeBuilder.display.setCurrent(returnScreen);
				}
				// After the screen change, so that an error alert of applyPath stays on top.
				NokiaThemeBuilder.applyPath(url);
			}
		}
		catch (Throwable exc)
		{
			NokiaThemeBuilder.showError(exc);
		}
	}
}
