import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Lists every point of the fixed categories, sorted by name.
 */
public final class AllObjectsList extends List implements CommandListener {
	private Waypoint[] points;

	public AllObjectsList() {
		super("Всички обекти", List.IMPLICIT);

		final PointCategory[] categories = AppData.instance.categories;

		int size = 0, lastEntry = -1;

		// The last three categories are user points and are not listed.
		for (int i = 0; i < categories.length - 3; i++) { // cat.length-3 Excludes last 3 elements 29,30,31 user points.
			size += categories[i].points.length;
		}

		final String names[] = new String[size];
		final Image icons[] = new Image[size];
		points = new Waypoint[size];

		for (int j = 0, i = 0; i < categories.length - 3; i++) {
			// j advances only for filled slots, so the arrays hold no gaps.
			for (int k = 0; k < categories[i].points.length; k++) {
				if (categories[i].points[k] == null) {
					continue;
				}
				points[j] = categories[i].points[k];
				names[j] = points[j].label;
				icons[j] = categories[i].icon;
				// Index of the last filled slot, not a count.
				lastEntry = j++;
			}
		}

		// One place or none needs no sorting.
		if (lastEntry > 0) {
			sortByName(points, names, icons, lastEntry);
		}

		// Stops at the first null name or after lastEntry, the last filled entry.
		for (int i = 0; i <= lastEntry && names[i] != null; i++) {
			append(names[i], icons[i]);
		}

		setCommandListener(this);
		addCommand(GeoNavigator.commandBack);
		addCommand(GeoNavigator.commandSearch);
		addCommand(GeoNavigator.commandSelect);
		Display.getDisplay(GeoNavigator.getInstance()).setCurrent(this);
	}

	/**
	 * Handles the search, back and select commands.
	 * 
	 * @param command Command
	 * @param displayable Displayable
	 */
	public final void commandAction(final Command command, final Displayable displayable) {
		final GeoNavigator navigator = GeoNavigator.getInstance();
		if (command == GeoNavigator.commandSearch) { // всички обекти търсене **Search**.
			new PrefixSearchBox(this);
        } else if (command == GeoNavigator.commandBack) {
            Display.getDisplay(navigator).setCurrent(navigator.mainScreen);
        } else {
            // *select* direct command .
			navigator.showPlace(points[this.getSelectedIndex()]);
		}
	}

	/**
	 * Sorts the entries by name.
	 */
	private static void sortByName(final Waypoint[] points, final String[] names, final Image[] icons, final int lastEntry) {
		// First finds the smallest name to place at index 0, then insertion-sorts the rest.
		int min = 1;

		// find MIN, replacing NULL names with a high value.
		for (int i = 1; i < lastEntry;) {
			i++;
			if (names[i] == null) {
				// Null slots get a filler name so compareTo does not fail on them.
				names[i] = "яяя"; // sorts after the other names.
			}
			if (names[min].compareTo(names[i]) > 0) {
				min = i;
			}
		}

		// put MIN at [0] index.
		if (names[0].compareTo(names[min]) > 0) {
			Waypoint tp = points[0];
			points[0] = points[min];
			points[min] = tp;

			String tn = names[0];
			names[0] = names[min];
			names[min] = tn;

			Image ti = icons[0];
			icons[0] = icons[min];
			icons[min] = ti;
		}

		// Sort the rest from [1] without Zero.
		for (int i = 1; i < lastEntry; i++) {
			if (names[i].compareTo(names[i + 1]) > 0) {
				final Waypoint tp = points[i + 1];
				final String tn = names[i + 1];
				final Image ti = icons[i + 1];
				int j = i;
				do {
					points[j + 1] = points[j];
					names[j + 1] = names[j];
					icons[j + 1] = icons[j];
				} while (--j >= 0 && names[j].compareTo(tn) > 0);

				points[j + 1] = tp;
				names[j + 1] = tn;
				icons[j + 1] = ti;
			}
		}
	}
}
