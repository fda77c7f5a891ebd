/*
 * Lets the user build a phone theme on a MIDP device. startApp loads saved option flags from a
 * record store, builds the main menu, settings, help, theme element list and one form of fields
 * per theme element, then shows the menu once a splash has been up for at least two seconds. The
 * two commandAction methods route the commands of these screens: list selections open forms, Set
 * hands the chosen field or icon to FileBrowser or ValuePicker, and Save asks for a theme name and
 * starts a ThemeSaver thread. applyPath and setFieldPath take a chosen path and write it into
 * shared static state: selectedField, selectedIcon, iconPaths and the FileBrowser default folders.
 * The parallel tables elementTitles, fieldLabels, notes, elementKeys and fieldKeys must stay in
 * step index by index, because list rows, form fields and screenshot resource names are all
 * derived from them.
 */
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A single MIDlet instance whose state lives in static fields, so helper classes reach it through
 * the static methods at the end; app is set in startApp before any listener is registered.
 */
public class NokiaThemeBuilder extends MIDlet implements CommandListener, ItemCommandListener
{
	/**
	 * Set in startApp; every screen switch in this class goes through it.
	 */
	static Display display;
	private static final Command exitCommand = new Command("Выйти", Command.EXIT, 1);
	/**
	 * Same label as exitCommand but of OK type; commandAction handles both the same way, and
	 * getExitOkCommand hands it out.
	 */
	private static final Command exitOkCommand = new Command("Выйти", Command.OK, 1);
	private static final Command backCommand = new Command("Назад", Command.BACK, 1);
	private static final Command saveCommand = new Command("Сохранить", Command.SCREEN, 1);
	private static final Command yesCommand = new Command("Да", Command.OK, 1);
	private static final Command changeCommand = new Command("Изменить", Command.SCREEN, 1);
	private static final Command setCommand = new Command("Задать", Command.ITEM, 1);
	private static final Command clearCommand = new Command("Очистить", Command.ITEM, 1);
	private static final Command showLayoutCommand = new Command("Показать расположение", Command.HELP, 1);
	/**
	 * Kept apart from backCommand so the screenshot screen returns to its element form rather than
	 * the theme list.
	 */
	private static final Command screenshotBackCommand = new Command("Назад", Command.BACK, 1);
	private static final Command saveNewThemeCommand = new Command("Сохранить", Command.SCREEN, 1);
	private static final Command okCommand = new Command("ОК", Command.OK, 1);
	/**
	 * A separate instance from okCommand: okCommand checks whether the name already exists, this
	 * one starts saving, and commandAction tells them apart by identity.
	 */
	private static final Command confirmOverwriteCommand = new Command("ОК", Command.OK, 1);
	private static final Command cancelCommand = new Command("Отмена", Command.CANCEL, 1);
	/**
	 * Form positions of the three path fields in settingsForm, taken from append; with the heading
	 * text at 0 they are 1, 2 and 3, and the options group lands at 4.
	 */
	private static byte imageFieldIndex;
	private static byte musicFieldIndex;
	private static byte themeFieldIndex;
	private static FileBrowser fileBrowser;
	private static List mainMenu;
	private static List themeList;
	private static Form helpForm;
	private static Form settingsForm;
	private static Form[] elementForms;
	private static Form iconsForm;
	private static TextField imagesField;
	private static TextField musicField;
	private static TextField themeFilesField;
	private static NokiaThemeBuilder app;
	/**
	 * One entry per theme element; entry i is row i+1 of themeList, because row 0 is the spare
	 * icons entry, and elementForms[i] holds its fields.
	 */
	private static final String[] elementTitles =
	{
		"Фоновый рисунок", "Заставка", "Основные фоны", "Фоны радио м/м-проигрывателя", 
		"Фоны софткеев", "Курсоры, поля", "Прогресс-бар", "Фон календаря", "Включение", 
		"Выключение", "Сигналы", "Цвета", "Услуга PTT", "Услуги м/медиа",
		"Сообщения", "Контакты", "Календарь/Органайзер", "Настройки", "Галерея", 
		"Приложения", "Журнал", "Меню SIM-карты", "Интернет"
	};
	/**
	 * Labels of the text fields on each element form, row i for element i; each row must be as
	 * long as the matching fieldKeys row because j indexes both.
	 */
	private static final String[][] fieldLabels =
	{
		{"главный экран", "фон второго экрана"}, {"главный экран", "фон второго экрана"},
		{"фон аларма", "фон по умолчанию для главного экрана", "фон по умолчанию для второго экрана",
								  "фон для главного меню"},
		{"фон радио", "фон проигрывателя"},
		{"левая софт-клавиша", "центральная клавиша", "правая софт-клавиша"},
		{"курсор главного меню", "курсор подменю", "курсор гланого меню (вариант вида: Вкладки)",
		"курсор режима ожидания", "курсор панели ссылок в режиме ожидания", "выделенное поле",
		"невыделенные поля"},
		{"файл"},
		{"январь", "февраль", "март", "апрель", "май", "июнь", "июль", "август",
		"сентябрь", "октябрь", "ноябрь", "декабрь"},
		{"фон главного экрана", "фон второго экрана", "сигнал", "задержка в мили/сек"},
		{"фон главного экрана", "фон второго экрана", "сигнал", "задержка в мили/сек"},
		{"на вызов", "на сообщения", "на календарь"},
		{"заголовок меню", "курсор в календаре", "текст в статусе", "надписи софткеев",
		"текст неактивного режима ожидания", "контур текста неактивного режима ожидания",
		"невыделенный тескт активного режима ожидания", "текст статуса в меню",
		"надписи софткеев в меню", "надпись выделенного курсором элемента списка",
		"надписи невыделенных элементов списка", "надпись выделенного курсором элемента главного меню",
		"надписи неактивных элементов главного меню", "текст в выделенном поле",
		"текст в неактивных полях"},
		{"иконка главного меню", "анимированая иконка "},
		{"иконка главного меню", "анимированая иконка "},
		{"иконка главного меню", "анимированая иконка "},
		{"иконка главного меню", "анимированая иконка "},
		{"иконка главного меню", "анимированая иконка "},
		{"иконка главного меню", "анимированая иконка "},
		{"иконка главного меню", "анимированая иконка "},
		{"иконка главного меню", "анимированая иконка "},
		{"иконка главного меню", "анимированая иконка "},
		{"иконка главного меню", "анимированая иконка "},
		{"иконка главного меню", "анимированая иконка "}
	};
	/**
	 * Extra text appended under element i's fields; an empty string adds nothing.
	 */
	private static final String[] notes =
	{
		"", "", "скриншот для фона по умолчанию относится не только к подменю «Сообщения», но и ко всем остальным: Контакты, Органайзер/Каледарь, Настройки и т.д.\nФон для глваного меню: на телефонах S40v3 этот элемент является фоном по умолчанию",
		"Фон радио    Фон м/м-проигрывателя", "", "", "", "", "",
		"", "", "", "Анимация при выборе пункта меню",
		"Анимация при выборе пункта меню", "Анимация при выборе пункта меню",
		"Анимация при выборе пункта меню", "Анимация при выборе пункта меню",
		"Анимация при выборе пункта меню", "Анимация при выборе пункта меню",
		"Анимация при выборе пункта меню", "Анимация при выборе пункта меню",
		"Анимация при выборе пункта меню", "Анимация при выборе пункта меню"
	};
	/**
	 * Element keys, parallel to elementTitles; "colors" and "tones" switch the field types in
	 * startApp, and each key begins its screenshot resource names.
	 */
	private static final String[] elementKeys =
	{
		"wallpaper", "screensaver", "background", "radio_audio_bg", "softkey_bg",
		"highlight", "wait_graphics", "calendar_bg", "startup", "shutdown",
		"tones", "colors", "menu_item\nitem_id=\"push_to_talk\"",
		"menu_item\nitem_id=\"media\"", "menu_item\nitem_id=\"messages\"",
		"menu_item\nitem_id=\"contacts\"", "menu_item\nitem_id=\"organizer\"",
		"menu_item\nitem_id=\"settings\"", "menu_item\nitem_id=\"gallery\"",
		"menu_item\nitem_id=\"applications\"", "menu_item\nitem_id=\"callregister\"",
		"menu_item\nitem_id=\"simatk\"", "menu_item\nitem_id=\"services\""
	};
	/**
	 * Field keys: "duration" makes an editable numeric field and "tone" a music field. With
	 * elementKeys they name screenshots, e.g. element 0, field 0 gives
	 * /images/screenshots/wallpaper_main_display_graphics.gif.
	 */
	private static final String[][] fieldKeys =
	{
		{"main_display_graphics", "second_display_graphics"},
		{"main_display_graphics", "second_display_graphics"},
		{"note_bg", "main_default_bg", "second_default_bg", "grid_menu_bg"},
		{"radio_bg", "audio_bg"}, {"left", "middle", "right"},
		{"grid", "list", "tab", "active_idle_row", "active_idle_shortcut_bar",
								"forms_selected", "forms_unselected"},
		{"src"},
		{"january", "february", "march", "april", "may", "june", "july", "august",
		"september", "october", "november", "december"},
		{"main_display_graphics", "second_display_graphics", "tone", "duration"},
		{"main_display_graphics", "second_display_graphics", "tone", "duration"},
		{"ringtone", "msg_alert", "cal_alert"},
		{"header_font_color", "calendar_highlight_color", "idle_status_area_font_color",
		"idle_softkey_area_font_color", "idle_font_color", "idle_font_outline_color",
		"active_idle_active_font_color", "status_area_font_color", "softkey_font_color",
		"menu_highlight_font_color", "menu_font_color", "grid_menu_highlight_font_color",
		"grid_menu_font_color", "forms_selected_font_color", "forms_unselected_font_color"},
		{"grid_view_icon", "animating_grid"}, {"grid_view_icon", "animating_grid"},
		{"grid_view_icon", "animating_grid"}, {"grid_view_icon", "animating_grid"},
		{"grid_view_icon", "animating_grid"}, {"grid_view_icon", "animating_grid"},
		{"grid_view_icon", "animating_grid"}, {"grid_view_icon", "animating_grid"},
		{"grid_view_icon", "animating_grid"}, {"grid_view_icon", "animating_grid"},
		{"grid_view_icon", "animating_grid"}
	};

        /**
         * Bundled fallback icons; loadIcon yields null for a missing resource. The three icon
         * arrays and iconPaths are parallel by index.
         */
        private static final Image[] iconImages =
        {
            loadIcon("icons/music_suite"), loadIcon("icons/photos"), loadIcon("icons/games")
        };

        private static final String[] categoryNames =
        {
            "music_suite", "photos", "games"
       };

	private static final String[] iconLabels =
	{
		"music_suite", "photos", "games"
	};
	private static String[] iconPaths = new String[iconImages.length];
	/**
	 * Maps each element field to 0 (ValuePicker), 1 (music file) or 2 (image file); read by the
	 * Set command.
	 */
	private static final Hashtable fieldTypes = new Hashtable();
	/**
	 * Maps a field to its row position j, used to pick the fieldKeys entry for its screenshot.
	 */
	private static final Hashtable fieldIndexes = new Hashtable();
	/**
	 * Maps an icon item to its position in iconsForm, which equals its index in iconImages because
	 * the form holds only those items, appended in order.
	 */
	private static final Hashtable iconIndexes = new Hashtable();
	/**
	 * Keyed by the chosen folder URL after its first slash; the first URL stored for a key is
	 * kept.
	 */
	private static final Hashtable pathsByName = new Hashtable();
	/**
	 * Field waiting for a file path; null means the pending choice is for selectedIcon instead.
	 */
	private static TextField selectedField;
	private static ImageItem selectedIcon;
	/**
	 * Theme name held while the overwrite confirmation alert is on screen.
	 */
	private static String pendingThemeName;
	/**
	 * Option flags in ChoiceGroup order: scale backgrounds, check data access at launch, warn when
	 * picking a file. These defaults apply when no stored record can be read.
	 */
	private static boolean[] settingFlags = {false, true, true};

	public void startApp()
	{
		// Start time for the minimum splash duration checked further down.
		long timerStart = System.currentTimeMillis();
		app = this;
		display = Display.getDisplay(this);
		Image splash = null;
		try
		{
			splash = Image.createImage("/images/icon.png");
		}
		catch (Throwable exc)
		{
		}
		try
		{
			// The splash shows while the screens are built; loading is stopped before the
			// minimum-time wait.
			display.setCurrent(Splash.create(this, splash, null));
			Splash.startLoading();
			try
			{
				// Reads the stored flags, one byte per flag with 1 meaning set; the array takes
				// the record's length. A missing store or record is ignored and the defaults stay.
				RecordStore rs = RecordStore.openRecordStore
						("NTB_Settings_v2.0", false);
				byte[] settings = rs.getRecord(1);
				settingFlags = new boolean[settings.length];
				for (int i = 0; i < settingFlags.length; ++i)
				{
					settingFlags[i] = (settings[i] == 1);
				}
				rs.closeRecordStore();
			}
			catch (Throwable exc2)
			{
			}
			fileBrowser = new FileBrowser();
			// FileBrowser gets the warning flag before any file is chosen.
			FileBrowser.setWarnings(settingFlags[2]);
			mainMenu = new List("Главное меню", List.IMPLICIT);
			mainMenu.append("Новая тема", null);
			mainMenu.append("Настройки", null);
			mainMenu.append("Помощь", null);
			mainMenu.append("О программе", null);
			mainMenu.addCommand(exitCommand);
			mainMenu.setCommandListener(app);
			settingsForm = new Form("Настройки");
			String imagesPath = FileBrowser.imageFolder;
			imagesPath = imagesPath.substring("file:///".length(), imagesPath.length());
			imagesField = new TextField("изображений", imagesPath, imagesPath.length(), TextField.UNEDITABLE);
			String musicPath = FileBrowser.musicFolder;
			musicPath = musicPath.substring("file:///".length(), musicPath.length());
			musicField = new TextField("музыкальных файлов", musicPath, musicPath.length(), TextField.UNEDITABLE);
			String themeFilesPath = FileBrowser.themeFolder;
			themeFilesPath = themeFilesPath.substring("file:///".length(), themeFilesPath.length());
			themeFilesField = new TextField("файлов тем", themeFilesPath, themeFilesPath.length(), TextField.UNEDITABLE);
			imagesField.addCommand(changeCommand);
			imagesField.setItemCommandListener(app);
			musicField.addCommand(changeCommand);
			musicField.setItemCommandListener(app);
			themeFilesField.addCommand(changeCommand);
			themeFilesField.setItemCommandListener(app);
			settingsForm.append("Пути по умолчанию для");
			imageFieldIndex = (byte) settingsForm.append(imagesField);
			musicFieldIndex = (byte) settingsForm.append(musicField);
			themeFieldIndex = (byte) settingsForm.append(themeFilesField);
			ChoiceGroup options = new ChoiceGroup("", Choice.MULTIPLE, new String[]
						{"масштабировать фоновые изображения, не подходящие под экран", "проверять доступ к данным при запуске", "предупреждения при выборе файла"}, null);
			// Preselects the options from settingFlags; saveCommand reads them back from form
			// index 4.
			options.setSelectedFlags(settingFlags);
			options.setFitPolicy(Choice.TEXT_WRAP_ON);
			settingsForm.append(options);
			settingsForm.addCommand(backCommand);
			settingsForm.addCommand(saveCommand);
			settingsForm.setCommandListener(app);
			helpForm = new Form("Помощь");
			helpForm.append("Текстовые поля отвечают за элементы темы. "
					+ "Команда «Задать» задаёт файл данному элементу темы; "
					+ "команда «Очистить» появлятся, когда уже задан файл "
					+ "и позволяет очистить поле, т.к. само поле нередактируемо; "
					+ "команда «Показать расположение» позволяет посмотреть данный элемент темы на скриншоте эмулятора (элемент выделен красным цветом, кроме календаря: "
					+ "в нём красным цветом выделена колонка выходных) и наглядно показать, где он находится. " 
					+ "Скриншоты показывают только примерное положение элемента и таково" + "го элемента на конкретной модели телефона может не быть либо не совпадать. "  
                                        + "Фон плеера и радио на Nokia S40 v6, сорее всего, темой не устанавливается. Для того, чтобы сохранить изменения, нужно просто нажать «Назад»: значения текстовых полей не потеряются. "
					+ "Для сохранения темы нужны выйти в предыдущий список (меню групп элементов) и нажать Функции -> Сохранить, написать имя темы без расширения и далее «ОК». "
                                        + "В настройках можно задать папки для каждого типа файлов. Для тем путь используется для сохранения."
                                   );
			helpForm.addCommand(backCommand);
			helpForm.setCommandListener(app);
			themeList = new List("Новая тема", List.IMPLICIT);
			themeList.addCommand(backCommand);
			themeList.addCommand(saveNewThemeCommand);
			themeList.setCommandListener(app);
			themeList.append("Запасные иконки главного меню", null);
			// Builds one form per element; for each field, its type and Set handler are registered
			// in the maps before it is appended.
			elementForms = new Form[elementTitles.length];
			for (int i = 0; i < elementForms.length; ++i)
			{
				themeList.append(elementTitles[i], null);
				elementForms[i] = new Form("Свойства");
				elementForms[i].addCommand(backCommand);
				elementForms[i].setCommandListener(app);
				TextField field;
				for (int j = 0; j < fieldLabels[i].length; ++j)
				{
					// Colour fields are read-only and picked with ValuePicker; they get Show
					// layout only when a matching screenshot resource is bundled.
					if (elementKeys[i].equals("colors"))
					{
						field = new TextField(fieldLabels[i][j], "", 1, TextField.UNEDITABLE);
						// Type 0 means Set opens the ValuePicker rather than the file browser. Colour
						// fields and duration fields both use it.
						fieldTypes.put(field, new Integer(0));
						fieldIndexes.put(field, new Integer(j));
						if (app.getClass().getResourceAsStream
						("/images/screenshots/" + elementKeys[i]
						 + "_" + fieldKeys[i][j] + ".gif") != null)
						{
							field.addCommand(showLayoutCommand);
						}
					}
					else if (fieldKeys[i][j].equals("duration"))
					{
						// Duration fields are the only editable ones, numeric with at most 5
						// characters, yet Set still opens the picker for them.
						field = new TextField(fieldLabels[i][j], "", 5, TextField.ANY | TextField.NUMERIC);
						fieldTypes.put(field, new Integer(0));
						fieldIndexes.put(field, new Integer(j));
					}
					else
					{
						// Other fields hold a file path: type 1 (music) if the element is tones or
						// the key is tone, for example the startup signal, otherwise type 2
						// (image). They start with max size 1 because TextField needs a positive
						// size, and applyPath enlarges it.
						field = new TextField(fieldLabels[i][j], "", 1, TextField.UNEDITABLE);
						if (elementKeys[i].equals("tones") || fieldKeys[i][j].equals("tone"))
						{
							fieldTypes.put(field, new Integer(1));
						}
						else
						{
							fieldTypes.put(field, new Integer(2));
							if (app.getClass().getResourceAsStream("/images/screenshots/"
									+ elementKeys[i] + "_" + fieldKeys[i][j] + ".gif") != null)
							{
								field.addCommand(showLayoutCommand);
							}
						}
						fieldIndexes.put(field, new Integer(j));
					}
					// Every field gets Set; Clear is added only once a value has been chosen.
					field.addCommand(setCommand);
					field.setItemCommandListener(app);
					elementForms[i].append(field);
				}
				if (!notes[i].equals(""))
				{
					elementForms[i].append("Примечание: " + notes[i]);
				}
			}
			// Each fallback icon becomes an ImageItem with Set, and its form position is recorded
			// in iconIndexes.
			iconsForm = new Form("Запасные иконки главного меню");
			iconsForm.addCommand(backCommand);
			iconsForm.setCommandListener(app);
			for (int i = 0; i < iconImages.length; ++i)
			{
				ImageItem iconItem = new ImageItem
						(iconLabels[i], iconImages[i], Item.LAYOUT_NEWLINE_BEFORE, "");
				iconItem.setItemCommandListener(app);
				iconItem.addCommand(setCommand);
				iconIndexes.put(iconItem, new Integer(iconsForm.append(iconItem)));
			}
			boolean isNokiaPlatform = false;
			// Only the platform name prefix decides which warning follows the splash.
			if (System.getProperty("microedition.platform").startsWith("Nokia"))
			{
				isNokiaPlatform = true;
			}
			Splash.stopLoading();
			// Keeps the splash on screen until 2000 ms have passed since startApp began; e.g. if
			// building took 700 ms, the loop spins about 1300 ms more.
			while ((System.currentTimeMillis() - timerStart) < 2000)
			{
			}
			// On another platform the user may go on with Yes, which leads to the main menu, or
			// exit; the access check is skipped.
			if (!isNokiaPlatform)
			{
				Alert warn = new Alert("Вот оно чо...", "Данное приложение работатет только с файловой системой телефонов Nokia. Продолжить?", null, AlertType.WARNING);
				warn.addCommand(yesCommand);
				warn.addCommand(exitCommand);
				warn.setCommandListener(this);
				display.setCurrent(warn, mainMenu);
				return;
			}
			// MIDlet.checkPermission returns 0 when denied, 1 when allowed and -1 when unknown, so
			// only an outright denial produces a warning.
			int readStatus = checkPermission("javax.microedition.io.Connector.file.read");
			int writeStatus = checkPermission("javax.microedition.io.Connector.file.write");
			Alert warn = null;
			if (readStatus == 0 && writeStatus == 0)
			{
				warn = new Alert("Внимание", "Приложению запрещено читать и записывать данные в файловой системе. Выйдите из приложения и нажмите Функции -> Доступ прилож. -> Доступ к данным -> Чтение данных (Добав. и изменить) -> Запрос всегда (либо \"Разрешено\", если пункт доступен)", null, AlertType.WARNING);
			}
			else if (readStatus == 0)
			{
				warn = new Alert("Внимание", "Приложению запрещено читать данные в файловой системе. Выйдите из приложения и нажмите Функции -> Доступ прилож. -> Доступ к данным -> Чтение данных -> Запрос всегда (либо \"Разрешено\", если пункт доступен)", null, AlertType.WARNING);
			}
			else if (writeStatus == 0)
			{
				warn = new Alert("Внимание", "Приложению запрещено записывать данные в файловой системе. Выйдите из приложения и нажмите Функции -> Доступ прилож. -> Доступ к данным -> Добав. и изменить -> Запрос всегда (либо \"Разрешено\", если пункт доступен)", null, AlertType.WARNING);
			}
			// warnings are shown only when the startup access check is enabled
			if (!settingFlags[1] || warn == null)
			{
				display.setCurrent(mainMenu);
				return;
			}
			// The alert stays until dismissed, and then the main menu shows.
			warn.setTimeout(Alert.FOREVER);
			display.setCurrent(warn, mainMenu);
		}
		catch (Throwable exc3)
		{
			// Any failure while building the screens ends in an error alert.
			ErrorAlert.show(this, exc3);
		}
	}

	public void pauseApp()
	{
	}

	/**
	 * Calls FileBrowser.saveFolders() before the MIDlet is destroyed.
	 */
	public void destroyApp(boolean unconditional)
	{
		FileBrowser.saveFolders();
		// notifyDestroyed is called here too, so the exit command path ends the MIDlet.
		notifyDestroyed();
	}

	public void commandAction(Command c, Displayable d)
	{
		try
		{
			if (c == exitCommand || c == exitOkCommand)
			{
				destroyApp(false);
				return;
			}
			else if (c == backCommand)
			{
				// Back from iconsForm, or from the element form matching the theme list row,
				// returns to themeList; row r opens elementForms[r-1], so the bounds check keeps
				// row 0 from indexing -1. Back from any other screen goes to the main menu.
				if (d == iconsForm || (themeList.getSelectedIndex() - 1 >= 0
						       && themeList.getSelectedIndex() - 1 < elementForms.length
						       && d == elementForms[themeList.getSelectedIndex() - 1]))
				{
					display.setCurrent(themeList);
				}
				else
				{
					showScreen(mainMenu);
				}
				return;
			}
			else if (c == yesCommand)
			{
				// The platform warning alert sends Yes here with itself as d, which leads to the
				// main menu.
				if (d == themeList)
				{
					showScreen(iconsForm);
				}
				else
				{
					showScreen(mainMenu);
				}
				return;
			}
			else if (c == List.SELECT_COMMAND)
			{
				// Row 0 of themeList is the icons form; row r shows elementForms[r-1], e.g. row 1
				// opens the wallpaper form.
				if (d == themeList)
				{
					int index = themeList.getSelectedIndex();
					if (index == 0)
					{
						showScreen(iconsForm);
					}
					else
					{	
						showScreen(elementForms[index - 1]);
					}
				}
				else
				{
					// Main menu rows in order: new theme, settings, help, about.
					switch (mainMenu.getSelectedIndex())
					{
						case 0:
							showScreen(themeList);
							return;
						case 1:
							showScreen(settingsForm);
							return;
						case 2:
							showScreen(helpForm);
							return;
						case 3:
							showScreen(AboutScreen.create("Программа предназначена для создания " +
							"и изменения тем для Nokia S40, преимущественно версии 6. " + 
							"Нет гарантии работоспособности данной программы на всех телефонах Nokia S40.\n\n" + 
							"В программе использованы иконки и скриншоты эмулятора Nokia 6267 (Series 40 5th Edition SDK).\n\n" + 
							"Программа не продаётся и является свободно распространяемым бесплатным " + 
							"программным обеспечением\n\n" + 
							"Автор программы не несёт ответственности за возможные потери и вы используете её на свой страх и риск.  " + 
							"Далее програма изменена телефоном Nokia2700 . Были вставлены 22 иконки 01. 01.2013г. " + 
							"Последний соавтор к поддержке не имеет никакого отношения и также не несет ответствености за возможные потери.", 
							mainMenu, this));
							return;
					}
				}
				return;
			}
			else if (c == screenshotBackCommand)
			{
				// Returns to the element form for the current theme list row, which stays selected
				// while the screenshot shows.
				display.setCurrent(elementForms[themeList.getSelectedIndex() - 1]);
				return;
			}
			else if (c == saveNewThemeCommand)
			{
				// Asks for the theme name without extension, up to 255 characters.
				TextBox themeName = new TextBox("Имя темы", "", 255, TextField.ANY);
				themeName.addCommand(okCommand);
				themeName.addCommand(cancelCommand);
				themeName.setCommandListener(this);
				display.setCurrent(themeName);
				return;
			}
			else if (c == cancelCommand)
			{
				// Cancel from the name box or from the overwrite alert resets the theme list to
				// its first row.
				themeList.setSelectedIndex(0, true);
				showScreen(themeList);
				return;
			}
			else if (c == okCommand)
			{
				TextBox box = (TextBox) d;
				String fileName = box.getString();
				// An empty name leaves the box on screen.
				if (fileName.equals(""))
				{
					return;
				}
				// Opens the target .nth file read-only just to test whether it exists; the
				// connection is closed on both paths.
				FileConnection file = (FileConnection) Connector.open(FileBrowser.themeFolder + fileName + ".nth", Connector.READ);
				if (file.exists())
				{
					file.close();
					Alert confirm = new Alert("", "Тема с таким именем уже существует.\nПерезаписать?", null, AlertType.WARNING);
					confirm.addCommand(confirmOverwriteCommand);
					confirm.addCommand(cancelCommand);
					confirm.setCommandListener(this);
					// The name is stored because the confirm command arrives with the alert as d,
					// not the text box.
					pendingThemeName = box.getString();
					display.setCurrent(confirm);
				}
				else
				{
					file.close();
					// With no existing file, saving starts at once; the text box is passed so the
					// name is read from it.
					commandAction(confirmOverwriteCommand, d);
				}
				return;
			}
			else if (c == confirmOverwriteCommand)
			{
				// Builds a progress screen with two gauges of range 0..1 and hands them, the name
				// and the form to a ThemeSaver run on its own thread.
				Form notice = new Form("Сохранение");
				Gauge progressBar = new Gauge("Обработка полей", false, 1, 0);
				Gauge notificationOverwrite = new Gauge("", false, 1, 0);
				String name;
				if (d instanceof TextBox)
				{
					name = ((TextBox) d).getString();
				}
				else
				{
					name = pendingThemeName;
				}
				notice.append(progressBar);
				notice.append(notificationOverwrite);
				notice.setCommandListener(this);
				display.setCurrent(notice);
				Thread saveThread = new Thread(new ThemeSaver
						(this, name, progressBar, notificationOverwrite, notice));
				// The calling thread drops to minimum priority and the saver runs at maximum.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				saveThread.setPriority(Thread.MAX_PRIORITY);
				saveThread.start();
				return;
			}
			else if (c == saveCommand)
			{
				// The options group is item 4 of settingsForm: first the heading text, then the
				// three path fields, then the group.
				boolean[] newSettings = new boolean[3];
				((ChoiceGroup) settingsForm.get(4)).getSelectedFlags(newSettings);
				// Warns only when scaling was just switched on: old false and new true gives the
				// alert, but true to true does not.
				boolean showWarning = (newSettings[0] && newSettings[0] != settingFlags[0]);
				if (showWarning)
				{
					Alert warn = new Alert("Предупреждение", "Масштабирование изображений займёт дополнительное время при сохранении темы. Кроме того, если высота и ширина картинки не пропорциональны высоте и ширине экрана, то получившееся изображение получится растянутым или ужатым.", null, null);
					// The alert returns to the main menu once dismissed.
					display.setCurrent(warn, mainMenu);
				}
				else
				{
					showScreen(mainMenu);
				}
				settingFlags = newSettings;
				try
				{
					// Overwrites record 1 of the existing store. If the store or record is absent,
					// the catch creates the store and adds the record; the first record of a new
					// store gets ID 1, so later saves and startApp find it there.
					RecordStore rs = RecordStore.openRecordStore("NTB_Settings_v2.0", false);
					byte[] sets = new byte[settingFlags.length];
					for (int i = 0; i < sets.length; ++i)
					{
						sets[i] = settingFlags[i] ? (byte) 1 : (byte) 0;
					}
					rs.setRecord(1, sets, 0, sets.length);
					rs.closeRecordStore();
				}
				catch (Throwable exc)
				{
					RecordStore rs = RecordStore.openRecordStore("NTB_Settings_v2.0", true);
					byte[] sets = new byte[settingFlags.length];
					for (int i = 0; i < sets.length; ++i)
					{
						sets[i] = settingFlags[i] ? (byte) 1 : (byte) 0;
					}
					rs.addRecord(sets, 0, sets.length);
					rs.closeRecordStore();
				}
				// Pushes the new warning setting to the browser, then stores its folders.
				FileBrowser.setWarnings(settingFlags[2]);
				FileBrowser.saveFolders();
				return;
			}
		}
		catch (Throwable exc)
		{
			ErrorAlert.show(app, exc);
			return;
		}
	}

	public void commandAction(Command c, Item item)
	{
		try
		{
			if (c == changeCommand)
			{
				// Maps the tapped path field to a file type (0 images, 1 music, 2 themes) and to
				// its form position, the same position setFieldPath uses to choose which folder to
				// overwrite.
				byte formIndex;
				byte fileType;
				if (item == imagesField)
				{
					fileType = 0;
					formIndex = imageFieldIndex;
				}
				else if (item == musicField)
				{
					fileType = 1;
					formIndex = musicFieldIndex;
				}
				else
				{
					fileType = 2;
					formIndex = themeFieldIndex;
				}
				display.setCurrent(fileBrowser);
				FileBrowser.setReturnScreen(settingsForm);
				FileBrowser.setFolderMode(true, formIndex);
				FileBrowser.setFileType(fileType);
				FileBrowser.showFolder("file:///" + ((TextField) item).getString());
			}
			else if (c == yesCommand)
			{
				showScreen(iconsForm);
			}
			else if (c == setCommand)
			{
				// On the icons form, Set browses the default image folder; clearing selectedField
				// tells applyPath to load the file into selectedIcon.
				if (display.getCurrent() == iconsForm)
				{
					FileBrowser.setFileType((byte) 0);
					FileBrowser.setFolderMode(false, (byte) -1);
					FileBrowser.showFolder(FileBrowser.imageFolder);
					selectedField = null;
					selectedIcon = (ImageItem) item;
					// The return screen is read before the browser is shown, so it is still
					// iconsForm.
					FileBrowser.setReturnScreen(display.getCurrent());
					display.setCurrent(fileBrowser);
					return;
				}
				Displayable lastScreen;
				ValuePicker picker;
				switch (((Integer) fieldTypes.get(item)).intValue())
				{
					// Type 0 opens the full-screen ValuePicker on this field and passes the
					// current form to return to.
					case 0:
						lastScreen = display.getCurrent();
						picker = new ValuePicker(this, item, lastScreen);
						picker.setFullScreenMode(true);
						display.setCurrent(picker);
						break;
					// For a music field the browser switches to music files, leaving folder mode,
					// only if it was set to another type; it starts at the field's current path if
					// one is set, otherwise at the default music folder.
					case 1:
						selectedField = (TextField) item;
						if (FileBrowser.getFileType() != 1)
						{
							FileBrowser.setFileType((byte) 1);
							FileBrowser.setFolderMode(false, (byte) -1);
						}
						if (!selectedField.getString().equals(""))
						{
							FileBrowser.showFolder("file:///" + selectedField.getString());
						}
						else
						{
							FileBrowser.showFolder(FileBrowser.musicFolder);
						}
						FileBrowser.setReturnScreen(display.getCurrent());
						display.setCurrent(fileBrowser);
						break;
					// An image field follows the same flow as music, with file type 0 and the
					// default image folder.
					case 2:
						selectedField = (TextField) item;
						if (FileBrowser.getFileType() != 0)
						{
							FileBrowser.setFileType((byte) 0);
							FileBrowser.setFolderMode(false, (byte) -1);
						}
						if (!selectedField.getString().equals(""))
						{
							FileBrowser.showFolder("file:///" + selectedField.getString());
						}
						else
						{
							FileBrowser.showFolder(FileBrowser.imageFolder);
						}
						FileBrowser.setReturnScreen(display.getCurrent());
						display.setCurrent(fileBrowser);
						break;
				}
			}
			else if (c == clearCommand)
			{
				// Clearing an icon restores its bundled image and nulls its path; clearing a field
				// empties it and shrinks its max size back to 1. Either way, Clear is removed
				// until a new value is set.
				if (item instanceof ImageItem)
				{
					ImageItem imageItem = (ImageItem) item;
					int index = ((Integer) iconIndexes.get(imageItem)).intValue();
					imageItem.setImage(iconImages[index]);
					iconPaths[index] = null;
				}
				else
				{
					TextField textField = (TextField) item;
					textField.setString("");
					textField.setMaxSize(1);
				}
				item.removeCommand(clearCommand);
			}
			else if (c == showLayoutCommand)
			{
				// The screenshot form is built for each request, and its Back returns to the
				// element form.
				WeakReference reference = new WeakReference
						(new Form("Скриншот"));
				Form screenshotForm = (Form) reference.get();
				screenshotForm.addCommand(screenshotBackCommand);
				screenshotForm.setCommandListener(this);
				try
				{
					// The resource name comes from the selected element (theme list row minus 1)
					// and the field's row index.
					Image screen = Image.createImage("/images/screenshots/"
							+ elementKeys[themeList.getSelectedIndex() - 1] + "_"
							+ fieldKeys[themeList.getSelectedIndex() - 1][((Integer) fieldIndexes.get(item)).intValue()] + ".gif");
					// Wider screenshots are scaled to the form width with height kept in
					// proportion, e.g. 240x320 on a 176-wide form becomes 176x234 after integer
					// division.
					if (screen.getWidth() > screenshotForm.getWidth())
					{
						screen = scaleImage(screen,
								screenshotForm.getWidth(),
								screen.getHeight() * screenshotForm.getWidth() / screen.getWidth());
					}
					screenshotForm.append(new ImageItem(item.getLabel(), screen, ImageItem.LAYOUT_CENTER, ""));
					display.setCurrent(screenshotForm);
				}
				catch (Throwable exc)
				{
					// A missing screenshot or a failed decode leaves the current screen as it was.
					reference.clear();
				}
			}
		}
		catch (Throwable exc)
		{
			ErrorAlert.show(app, exc);
		}
	}

	static List getThemeList()
	{
		return themeList;
	}

	/**
	 * Switches screens with focus reset: a list gets its first row selected and a form gets its
	 * first item focused, so a form passed here must have at least one item.
	 */
	private static void showScreen(Displayable target)
	{
		if (target instanceof List)
		{
			((List) target).setSelectedIndex(0, true);
		}
		display.setCurrent(target);
		if (target instanceof Form)
		{
			display.setCurrentItem(((Form) target).get(0));
		}
	}

	static void setFieldPath(String fileName, int formIndex)
	{
		// formIndex is the index recorded when the field was appended (imageFieldIndex,
		// musicFieldIndex or themeFieldIndex). It selects both the field to update and which
		// default path to overwrite; any other index is treated as the theme path.
		TextField targetField = (TextField) settingsForm.get(formIndex);
		if (formIndex == imageFieldIndex)
		{
			FileBrowser.imageFolder = fileName;
		}
		else if (formIndex == musicFieldIndex)
		{
			FileBrowser.musicFolder = fileName;
		}
		else
		{
			FileBrowser.themeFolder = fileName;
		}
		String prefix = fileName.substring(fileName.indexOf('/') + 1, fileName.length());
		if (!pathsByName.containsKey(prefix))
		{
			pathsByName.put(prefix, fileName);
		}
		fileName = fileName.substring("file:///".length(), fileName.length());
		targetField.setMaxSize(fileName.length());
		targetField.setString(fileName);
		// Leaves folder mode and returns to settings.
		FileBrowser.setFolderMode(false, (byte) -1);
		display.setCurrent(settingsForm);
	}

	static void showMainMenu()
	{
		// Lets other classes return to the main menu with its first row selected.
		showScreen(mainMenu);
	}

	static void applyPath(String fileName)
	{
		// selectedField is null only after Set on the icons form; then the file is decoded into
		// the selected icon instead.
		if (selectedField == null)
		{
			try
			{
				FileConnection file = (FileConnection) Connector.open(fileName, Connector.READ);
				String relativeName = fileName.substring("file:///".length(), fileName.length());
				InputStream in = file.openInputStream();
				// The stream and connection are closed even if decoding fails; the failure then
				// reaches the catch and shows an error alert.
				try
				{
					selectedIcon.setImage(Image.createImage(in));
				}
				finally
				{
					in.close();
					file.close();
				}
				selectedIcon.addCommand(clearCommand);
				iconPaths[((Integer) iconIndexes.get(selectedIcon)).intValue()] = relativeName;
				return;
			}
			catch (Throwable exc)
			{
				ErrorAlert.show(app, exc);
				return;
			}
		}
		fileName = fileName.substring("file:///".length(), fileName.length());
		selectedField.addCommand(clearCommand);
		selectedField.setMaxSize(fileName.length());
		selectedField.setString(fileName);
	}

	static Image loadIcon(String name)
	{
		try
		{
			// Loads /images/<name>.png from the application's resources; any failure yields null,
			// which an ImageItem shows as no image.
			return Image.createImage("/images/" + name + ".png");
		}
		catch (Throwable exc)
		{
			return null;
		}
	}

	static Image scaleImage(Image src, int width, int height)
	{
		// Nearest-neighbour resize: each target pixel copies the source pixel at x*srcWidth/width,
		// y*srcHeight/height, so going from 240 to 176 wide, target x=100 reads source x=136.
		// Alpha is kept; width and height must be positive for createRGBImage.
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		int[] srcRGB = new int[srcWidth * srcHeight];
		src.getRGB(srcRGB, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		int[] result= new int[width * height];
		for (int y = 0; y < height; ++y)
		{
			int sy = y * srcHeight / height;
			int offsetX = y * width;
			int offsetSx =  sy * srcWidth;
			for (int x = 0; x < width; ++x)
			{
				int sx = x * srcWidth / width;
				result[offsetX + x] = srcRGB[offsetSx + sx];
			}
		}
		return Image.createRGBImage(result, width, height, true);
	}

	static void showError(Throwable exc)
	{
		// Shows an error alert bound to the running MIDlet, for callers without their own MIDlet
		// reference.
		ErrorAlert.show(app, exc);
	}

	static String[] getElementKeys()
	{
		// These getters return the live arrays, not copies, so callers share this class's tables
		// and any change made through them shows here.
		return elementKeys;
	}

	static String[][] getFieldKeys()
	{
		return fieldKeys;
	}

	static Form[] getElementForms()
	{
		return elementForms;
	}

	static String[] getIconPaths()
	{
		return iconPaths;
	}

	static String[] getCategoryNames()
	{
		return categoryNames;
	}

	static boolean[] getSettingFlags()
	{
		// Returns the current flags array; saveCommand replaces it with a new array, so a
		// reference taken earlier keeps the old values.
		return settingFlags;
	}

	static Command getExitOkCommand()
	{
		// These return the same Command instances used here, so the identity tests in
		// commandAction recognise them when other screens add them.
		return exitOkCommand;
	}

	static Command getBackCommand()
	{
		return backCommand;
	}
}
