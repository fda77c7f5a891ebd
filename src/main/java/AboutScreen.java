/*
 * Builds a Form that shows the given text with the command from getBackCommand; a fresh listener
 * per form holds the screen to go back to and the MIDlet whose Display it switches.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The About screen.
 */
public class AboutScreen implements CommandListener
{
	private Displayable back;
	private MIDlet app;

	static Form create(String text, Displayable back, MIDlet app)
	{
		Form about = new Form("О программе");
		about.append(text);
		about.addCommand(NokiaThemeBuilder.getBackCommand());
		AboutScreen listener = new AboutScreen();
		listener.back = back;
		listener.app = app;
		about.setCommandListener(listener);
		return about;
	}

	public void commandAction(Command c, Displayable d)
	{
		// Any command at all returns to the stored screen.
		Display.getDisplay(app).setCurrent(back);
	}
}
