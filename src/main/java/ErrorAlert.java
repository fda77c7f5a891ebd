import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Error alerts.
 */
public class ErrorAlert implements Runnable
{
	private Display display;
	private Throwable exc;

	static void show(MIDlet app, Throwable exc)
	{
		ErrorAlert error = new ErrorAlert();
		error.display = Display.getDisplay(app);
		error.exc = exc;
		// setCurrent takes effect later: the alert waits for the screen changes already asked for
		// and goes over the screen that they leave.
		error.display.callSerially(error);
	}

	public void run()
	{
		Alert alert = new Alert("Ошибка", exc.toString(), null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Displayable current = display.getCurrent();
		// An Alert can't be the screen that follows another Alert.
		if (current == null || current instanceof Alert)
		{
			display.setCurrent(alert);
		}
		else
		{
			display.setCurrent(alert, current);
		}
	}
}
