/*
 * Runs an info screen with two views that share one ChoiceGroup. The main view shows fixed about
 * text or per-category memory use. A choice view lists either settings toggles or stored point
 * groups to delete. Settings or Delete fills the group, records mode or deleteMode, and swaps the
 * commands so only OK is offered. OK reads the checked rows, applies them, saves through the
 * navigator and restores the main view; row positions carry the meaning, so the append order must
 * match the indexes read on OK.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class InfoForm extends Form implements CommandListener {

    private StringItem infoItem;

    /**
     * Empty in the main view; holds the rows of whichever choice view is open.
     */
    ChoiceGroup options;
    GeoNavigator midlet = GeoNavigator.getInstance();
    /**
     * 1 while the settings rows are shown; checked before deleteMode on OK.
     */
    int mode = 0;
    /**
     * 1 while the delete rows are shown.
     */
    int deleteMode = 0;
    /**
     * How many entries the shared ChoiceGroup currently holds, so clearOptions can empty it
     * after OK.
     */
    int itemsCount = 0;
    String infoText;

    /**
     * Filled on OK, one flag per row currently in options.
     */
    boolean chosen[];

    InfoForm(final GeoNavigator m) {
        super("Инфо");
        infoItem = new StringItem(null, "");
        append(this.infoItem);
        setInfoText();

        options = new ChoiceGroup(null, Choice.MULTIPLE);
        append(options);

        setCommandListener(this);
        setMainCommands();
        Display.getDisplay(m).setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == GeoNavigator.commandBack) { //инфо back.
            Display.getDisplay(midlet).setCurrent(midlet.mainScreen);
        } else if (command == GeoNavigator.commandInfo) { //инфо Info.
            infoText = "памет точки:\n";
            // Used slots are the last index plus one, and free slots are the array length minus
            // that; e.g. length 100 with last index 9 shows 10 used and 90 free, and a last index
            // of -1 shows 0 used.
            infoText += "маршрут:\n" + (AppData.routeLastIndex + 1) + " заети / "
                    + (AppData.instance.categories[29].points.length - AppData.routeLastIndex - 1) + " свободни\n";
            infoText += "следа:\n" + (AppData.trackLastIndex + 1) + " заети / "
                    + (AppData.instance.categories[30].points.length - AppData.trackLastIndex - 1) + " свободни\n";
            infoText += "мои точки:\n" + (AppData.myPointsLastIndex + 1) + " заети / "
                    + (AppData.instance.categories[31].points.length - AppData.myPointsLastIndex - 1) + " свободни\n";
            infoItem.setText(infoText);
        } else if (command == GeoNavigator.commandOk) {
            chosen = new boolean[this.options.size()];
            this.options.getSelectedFlags(chosen);
            infoItem.setText("изчакайте ...");

            if (this.mode == 1) { //запази настройки settings.
                // Row order here matches the append order in the settings branch, so chosen[0] is
                // the first toggle appended.
                GeoNavigator.flagGrid = chosen[0];
                GeoNavigator.flagContours = chosen[1];
                GeoNavigator.flagRoutes = chosen[2];
                GeoNavigator.flagRouteDistances = chosen[3];
                GeoNavigator.flagFullScreen = chosen[4];
                GeoNavigator.flagTouch = chosen[5];
                GeoNavigator.flagCompass = chosen[6];
                GeoNavigator.flagNoLabels = chosen[7];

                midlet.saveSettings();

                this.mode = 0;
            } else if (deleteMode == 1) { //изтрий записи clear points.
                if (chosen[0]) {
                    // Each checked row clears its category, sets its last index to -1 and rewrites
                    // the matching record store.
                    AppData.routeLastIndex = clearPoints(29);
                    midlet.saveRecords("mGeoNavigator.rou", 29, AppData.routeLastIndex);
                }
                if (chosen[1]) {
                    AppData.trackLastIndex = clearPoints(30);
                    midlet.saveRecords("mGeoNavigator.tra", 30, AppData.trackLastIndex);
                }
                if (chosen[2]) {
                    AppData.myPointsLastIndex = clearPoints(31);
                    midlet.saveRecords("mGeoNavigator.wpt", 31, AppData.myPointsLastIndex);
                }
                deleteMode = 0;
            }

            // Restores the main commands, empties the rows and puts back the about text, in that
            // order.
            setMainCommands();
            clearOptions();
            setInfoText();
        } else if (command == GeoNavigator.commandSettings) { //настройки settings.
            infoItem.setText("настройки");
            setSettingsCommands();
            options.append("коорд. мрежа", null);
            options.append("хоризонтали", null);
            options.append("маршрут и следа", null);
            options.append("справка в маршрут", null);
            options.append("цял екран", null);
            options.append("сензорен екран", null);
            options.append("скала компас", null);
            options.append("без надписи", null);
            options.setSelectedIndex(0, GeoNavigator.flagGrid);
            options.setSelectedIndex(1, GeoNavigator.flagContours);
            options.setSelectedIndex(2, GeoNavigator.flagRoutes);
            options.setSelectedIndex(3, GeoNavigator.flagRouteDistances);
            options.setSelectedIndex(4, GeoNavigator.flagFullScreen);
            options.setSelectedIndex(5, GeoNavigator.flagTouch);
            options.setSelectedIndex(6, GeoNavigator.flagCompass);
            options.setSelectedIndex(7, GeoNavigator.flagNoLabels);

            // Must equal the number of rows just appended, since clearOptions deletes exactly this
            // many.
            itemsCount = 8;

            this.mode = 1;
        } else if (command == GeoNavigator.commandDelete) { //изтрий delete.
            infoItem.setText("Изтрий");

            setSettingsCommands();
            options.append("маршрут: " + (AppData.routeLastIndex + 1), null);
            options.append("следа: " + (AppData.trackLastIndex + 1), null);
            options.append("мои точки: " + (AppData.myPointsLastIndex + 1), null);
            itemsCount = 3;

            this.deleteMode = 1;
        }
    }

    /**
     * OK is offered only in the choice views, so Settings, Info and Delete cannot be pressed while
     * rows are still present.
     */
    private void setMainCommands() {
        addCommand(GeoNavigator.commandSettings);
        addCommand(GeoNavigator.commandInfo);
        addCommand(GeoNavigator.commandDelete);
        addCommand(GeoNavigator.commandBack);
        removeCommand(GeoNavigator.commandOk);
    }

    private void setSettingsCommands() {
        removeCommand(GeoNavigator.commandSettings);
        removeCommand(GeoNavigator.commandInfo);
        removeCommand(GeoNavigator.commandDelete);
        removeCommand(GeoNavigator.commandBack);
        addCommand(GeoNavigator.commandOk);
    }

    /**
     * Deletes from the last row down, so lower indexes stay valid as rows are removed.
     */
    private void clearOptions() {
        if (this.itemsCount > 0) {
            for (int i = this.itemsCount - 1; i >= 0; i--) {
                System.out.println(i);
                this.options.delete(i);
            }
        }
    }

    /**
     * Every slot is nulled but the array keeps its length; -1 is returned for use as the new last
     * index, meaning empty.
     */
    private static int clearPoints(int categoryIndex) {
        for (int i = 0; i < AppData.instance.categories[categoryIndex].points.length; i++) {
            AppData.instance.categories[categoryIndex].points[i] = null;
        }
        return -1;
    }

    /**
     * Fixed about text, shown at start and again after each OK.
     */
    private void setInfoText() {
        this.infoItem.setText("mGeoNavigator-BG\n"
                + "2010-09 (3.2)\n\n"
                + "Разпространява се безплатно. Забранена за офроудъри!\n"
                + "Моля, ако харесвате тази програма, изпратете 2 лв като SMS с текст \"mgn\" на номер 1924. \n"
                + "Вижте инструкцията за ползване от:\n"
                + "tourmaps.example\n"
                + "© Ivan Ivanov\n"
                + "author@mail.example");
    }
}
