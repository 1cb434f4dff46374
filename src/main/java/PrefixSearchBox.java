/*
 * Text box of up to 8 characters that searches the list it was opened from. Search selects and
 * shows the first row whose text starts with the entered prefix, and Back returns to that list.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PrefixSearchBox extends TextBox implements CommandListener {
	List list;

	PrefixSearchBox(List list) {
		super("Въведете префикс", "", 8, TextField.ANY);
		this.list = list;
		setCommandListener(this);
		addCommand(GeoNavigator.commandSearch);
		addCommand(GeoNavigator.commandBack);
		Display.getDisplay(GeoNavigator.getInstance()).setCurrent(this);
	}

	public final void commandAction(Command c, Displayable d) {
		GeoNavigator navigator = GeoNavigator.getInstance();

		Display display;
		Displayable next;
		if (c == GeoNavigator.commandSearch) {
			final String prefix = getString();
			// Only the first match is taken; an empty prefix matches row 0 of any non-empty list.
			int num = list.size();
			for (int i = 0; i < num; i++) {
				if (list.getString(i).startsWith(prefix)) {
					list.setSelectedIndex(i, true);
					Display.getDisplay(navigator).setCurrent(list);
					return;
				}
			}
			// With no match an info alert stays for 3000 ms, after which the display returns to
			// this box.
			final Alert alert = new Alert("търсене", "не е открито " + prefix, null, AlertType.INFO);
			alert.setTimeout(3000);
			display = Display.getDisplay(navigator);
			next = alert;
		} else {
			display = Display.getDisplay(navigator);
			next = list;
		}
		display.setCurrent(next);
	}
}
