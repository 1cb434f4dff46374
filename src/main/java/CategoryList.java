/*
 * Shows the category picker. The first row opens AllObjectsList, and each category with a
 * non-empty points array gets one row after it. Three commands open RouteScreen on the fixed
 * categories 29, 30 and 31. A selected row is mapped back to its category through itemIndexes,
 * which the constructor rebuilds each time the list is created.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class CategoryList extends List implements CommandListener {

    /**
     * Loaded once for the first row; if the resource fails to load it stays null and that row
     * shows text only.
     */
    static Image icon = null;

    static int[] itemIndexes = null;

    /** Loads the list icon. */
    static {
        try {
            icon = Image.createImage("/ico.png");
        } catch (final IOException e) {
        }
    }

    /** Init category list constructor. */
    public CategoryList() {
        super("Категории", List.IMPLICIT);

        append("Всички обекти", icon);

        int j = 1;
        // Row 0 is the all-objects entry, so categories fill from row 1 and itemIndexes[row] gives
        // the category index; categories with an empty points array get no row, e.g. if category 0
        // is empty and category 1 is not, row 1 maps to 1.
        itemIndexes = new int[AppData.instance.categories.length + 2];

        for (int i = 0; i < AppData.instance.categories.length; i++) {
            if (AppData.instance.categories[i].points.length > 0) {
                append(AppData.instance.categories[i].name, AppData.instance.categories[i].icon);
                itemIndexes[j] = i;
                j++;
            }
        }

        setCommandListener(this);
        addCommand(GeoNavigator.commandBack);
        addCommand(GeoNavigator.commandRoute);
        addCommand(GeoNavigator.commandTrack);
        addCommand(GeoNavigator.commandMyPoints);
        Display.getDisplay(GeoNavigator.getInstance()).setCurrent(this);
    }

    /**
     * @param c the command
     * @param d the list
     */
    public final void commandAction(final Command c, final Displayable d) {
        final GeoNavigator navigator = GeoNavigator.getInstance();

        if (c == GeoNavigator.commandBack) { //категории всички назад **Back**.
            Display.getDisplay(navigator).setCurrent(navigator.mainScreen);
        } else if (c == GeoNavigator.commandRoute) { //категории всички маршрут **Route**.
            new RouteScreen(29);
        } else if (c == GeoNavigator.commandTrack) { //категории всички следа **Trail**.
            new RouteScreen(30);
        } else if (c == GeoNavigator.commandMyPoints) { //категории всички мои точки **My points**.
            new RouteScreen(31);
        } else {
            final int index = this.getSelectedIndex();
            // -1 means no row is selected, so nothing opens.
            if (index == -1) {
                return;
            } else {
                if (index == 0) {
                    new AllObjectsList();
                } else {
                    new RouteScreen(itemIndexes[index]);
                }
            }
        }
    }
}
