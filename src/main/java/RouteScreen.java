/*
 * Shows the points of one category as a selectable list and runs the commands on it: search,
 * filtering by label form, moving, deleting and reversing points, and two reports. The Преходи
 * report lists each leg of a route or track with distance, elevation, road length and, for the
 * track, time and speed. The navigation report projects the remaining route legs from the latest
 * moving track speed. Both reports set showingRoute so a later selection no longer opens a place.
 * Every edit saves through the navigator and builds a new screen, which makes itself current.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class RouteScreen extends List implements CommandListener {
    private PointCategory route;
    static Image icon;
    GeoNavigator navigator = GeoNavigator.getInstance();
    private int categoryIndex;
    /**
     * 0 while the list shows points, 1 once a report has replaced them; at 1 the default select
     * branch does nothing.
     */
    int showingRoute = 0;

    static {
        try {
            icon = Image.createImage("/FE.png");
        } catch (IOException e) {
        }
    }

    /**
     * category indexes AppData.instance.categories, so AppData must already be constructed.
     */
    public RouteScreen(int category) {
        // An implicit list, so choosing an entry fires commandAction with the list's select command.
        super(AppData.instance.categories[category].name, List.IMPLICIT);
        categoryIndex = category;
        refreshList();
        setCommandListener(this);
        addCommand(GeoNavigator.commandBack);
        addCommand(GeoNavigator.commandSearch);
        addCommand(GeoNavigator.commandSelect);
        addCommand(GeoNavigator.commandLandmarks);
        // Categories 29 and 30 cannot be reordered or renamed only when they are 30; category 31
        // gets no Преходи, so its summary view is never built, and neither does an empty list.
        if (category > 28) {
            if (category != 31 && (category == 29 ? AppData.routeLastIndex : AppData.trackLastIndex) > -1) {
                addCommand(GeoNavigator.commandTransitions);
            }
            // Category 30 is left out here: swapPoints moves points but not timestamps, so
            // reordering the track would split timestamps[j] from point j.
            if (category != 30) {
                addCommand(GeoNavigator.commandObjectUp);
                addCommand(GeoNavigator.commandObjectDown);
                addCommand(GeoNavigator.commandReverse);
            }
            // showNextRoute reads the last track point and scans route points from index 0, so it
            // needs at least one of each.
            if (AppData.trackLastIndex > -1 && AppData.routeLastIndex > -1 && category > 28) {
                addCommand(GeoNavigator.commandNavigation);
            }
            addCommand(GeoNavigator.commandDelete);
        }
        // The added command always switches to the state opposite the current static filter flag.
        if (!AppData.filterEnabled) {
            this.addCommand(GeoNavigator.commandObjectsByName);
        } else {
            this.addCommand(GeoNavigator.commandAllObjects);
        }
        Display.getDisplay(GeoNavigator.getInstance()).setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Index of the last point of the shown list: route count for 29, own-point count for 31,
        // track count otherwise.
        int endSection = (categoryIndex == 29) ? AppData.routeLastIndex : (categoryIndex == 31) ? AppData.myPointsLastIndex : AppData.trackLastIndex;
        if (command == GeoNavigator.commandSearch) {
            new PrefixSearchBox(this);
        } else if (command == GeoNavigator.commandBack) {
            Display.getDisplay(navigator).setCurrent(navigator.mainScreen);
        } else if (command == GeoNavigator.commandLandmarks) {
            new CategoryList();
        } else if (command == GeoNavigator.commandNavigation) {
            showNextRoute();
        } else if (command == GeoNavigator.commandTransitions) {
            // The report runs over all the points, also those the filter hides.
            route = AppData.instance.categories[categoryIndex];
            clearList();
            long routeLengthKm = 0L, approachTime = 0L,
                    timeByLength = 0L, timeAtDestination = 0L,
                    totalLengthKm = 0L, averageSpeed = 0L;

            // Leg j runs from point j to point j+1, so the loop stops one short of endSection;
            // with endSection 0 no legs are listed, only the single point below.
            for (int j = 0; j < endSection; j++) {
                int startX = route.points[j].x;
                int startY = route.points[j].y;
                int endX = route.points[j + 1].x;
                int endY = route.points[j + 1].y;
                String startTitle = route.points[j].label;
                routeLengthKm = GeoFormat.gridDistanceKm(startX, startY, endX, endY);
                totalLengthKm += routeLengthKm;
                append(startTitle, route.icon);
                // A leg with zero distance gets no distance, elevation or road lines.
                if (routeLengthKm > 0L) {
                    append("разст.: " + net.jscience.math.a.a(routeLengthKm / 10L, 3) + " km", icon);
                    appendElevationDiff(route.points[j].z, route.points[j + 1].z);
                    appendPathLength(startX, startY, endX, endY);
                }
                // Only category 30 has timestamps matching its points, so time and speed appear
                // only for the track.
                if (categoryIndex == 30) {
                    approachTime = (AppData.instance.timestamps[j + 1] - AppData.instance.timestamps[j]);
                    append("време: " + GeoFormat.formatTime(approachTime), icon);
                    if ((averageSpeed = GeoFormat.averageSpeed(routeLengthKm, approachTime)) > 0L) {
                        append("скорост: " + net.jscience.math.a.a(averageSpeed, 3) + " km/h", icon);
                    }
                    // a leg without distance counts as standing time
                    if (routeLengthKm == 0L) {
                        timeAtDestination += approachTime;
                    } else {
                        timeByLength += approachTime;
                    }
                }
            }
            // The loop appends only each leg's start label, so the end point is appended here.
            append(route.points[endSection].label, route.icon);
            append("", null);
            append(" *** ОБЩО *** ", icon);
            append(route.points[0].label, CategoryList.icon);
            if (totalLengthKm > 0L) {
                append("разст.: " + net.jscience.math.a.a(totalLengthKm / 10L, 3) + " km", icon);
                // This is the difference between the first and last points, not a sum of the legs'
                // climbs.
                appendElevationDiff(route.points[0].z, route.points[endSection].z);
            }
            if (categoryIndex == 30) {
                // Total time is the elapsed span between the first and last timestamps, standing
                // time included.
                approachTime = (AppData.instance.timestamps[endSection] - AppData.instance.timestamps[0]);
                append("време: " + GeoFormat.formatTime(approachTime), icon);
                if (approachTime > 0L) {
                    // Average speed uses moving time only: with two moving legs of 600 s and one
                    // standing leg of 300 s, elapsed time is 1500 s but the speed is computed over
                    // 1200 s.
                    averageSpeed = GeoFormat.averageSpeed(totalLengthKm, timeByLength);
                    append("ср.скорост: " + net.jscience.math.a.a(averageSpeed, 3) + " km/h", icon);
                }
                if (timeByLength > 0L) {
                    append("движение: " + GeoFormat.formatTime(timeByLength), icon);
                }
                if (timeAtDestination > 0L) {
                    append("престой: " + GeoFormat.formatTime(timeAtDestination), icon);
                }
            }
            String routeLengthText;
            if ((routeLengthText = navigator.buildRouteDistanceText(route.points[0].x, route.points[0].y, route.points[endSection].x, route.points[endSection].y)) != "") {
                append("(кратък път: " + routeLengthText + ")", icon);
            }
            append(route.points[endSection].label, CategoryList.icon);
            // Mark report mode and drop the list-editing commands, as the rows no longer map to
            // points.
            showingRoute = 1;
            removeRouteCommands();
        } else if (command == GeoNavigator.commandObjectUp || command == GeoNavigator.commandObjectDown || command == GeoNavigator.commandDelete || command == GeoNavigator.commandReverse) {
            int input = getSelectedIndex();
            if (command == GeoNavigator.commandObjectUp) {
                if (input > 0) {
                    swapPoints(input - 1, input);
                }
            } else if (command == GeoNavigator.commandObjectDown) {
                // endSection is the last point of the shown list; it has nothing below it to swap with.
                if (input < endSection) {
                    swapPoints(input + 1, input);
                }
            } else if (command == GeoNavigator.commandDelete) {
                // Each following slot moves down one place, up to slot 99, or 49 for category 31,
                // whose array has 50 slots; for example deleting index 2 copies slot 3 into 2, 4
                // into 3, and so on.
                if (input < 99) {
                    int toIndex = 99;
                    if (categoryIndex == 31) {
                        toIndex = 49;
                    }
                    for (int p = input; p < toIndex; p++) {
                        AppData.instance.categories[categoryIndex].points[p] = AppData.instance.categories[categoryIndex].points[p + 1];
                        if (categoryIndex == 30) {
                            // The track's timestamps shift in step so they stay aligned with its
                            // points.
                            AppData.instance.timestamps[p] = AppData.instance.timestamps[p + 1];
                        }
                    }
                    // Only categories 29, 30 and 31 get the delete command, so the else branch
                    // counts down own points.
                    if (categoryIndex == 29) {
                        --AppData.routeLastIndex;
                    } else if (categoryIndex == 30) {
                        --AppData.trackLastIndex;
                    } else {
                        --AppData.myPointsLastIndex;
                    }
                }
            } else if (command == GeoNavigator.commandReverse) {
                // reverse the order of the points
                for (int r = 0; r <= endSection / 2; r++) {
                    swapPoints(r, endSection - r);
                }
            }
            // The lists are saved and the screen rebuilt so the list shows the new order or contents.
            navigator.saveData();
            new RouteScreen(categoryIndex);
        } else if (command == GeoNavigator.commandAllObjects) {
            removeCommand(GeoNavigator.commandAllObjects);
            addCommand(GeoNavigator.commandObjectsByName);
            // The flag is static, so it also applies to any screen built later.
            AppData.filterEnabled = false;
            refreshList();

        } else if (command == GeoNavigator.commandObjectsByName) {
            removeCommand(GeoNavigator.commandObjectsByName);
            addCommand(GeoNavigator.commandAllObjects);
            AppData.filterEnabled = true;
            refreshList();
        } else if (showingRoute == 0) {
            // route holds the array the list was built from, filtered and sorted alike, so the
            // selected row indexes it directly.
            navigator.showPlace(route.points[getSelectedIndex()]);
        }
    }

    /**
     * Appends the road distance line only when the navigator returns text for the two positions.
     */
    private void appendPathLength(int startX, int startY, int endX, int endY) {
        String routeLengthText;
        if ((routeLengthText = navigator.buildRouteDistanceText(startX, startY, endX, endY)) != "") {
            append("(по път: " + routeLengthText + ")", icon);
        }
    }

    /**
     * A negative z counts as unknown, so no line is added unless both heights are known; 500 to
     * 620 gives "+120", 620 to 500 gives "-120", and equal heights give "0".
     */
    private void appendElevationDiff(int startZ, int endZ) {
        String diffText = null;
        if (startZ > -1 && endZ > -1) {
            int diffZ;
            if ((diffZ = endZ - startZ) > 0) {
                diffText = "+" + diffZ;
            } else {
                diffText = "" + diffZ;
            }
            append("денив. " + diffText + " m", icon);
        }
    }

    /**
     * Swaps two slots of the current category in place.
     */
    private void swapPoints(int a, int b) {
        Waypoint tmpPoint = AppData.instance.categories[categoryIndex].points[a];
        AppData.instance.categories[categoryIndex].points[a] = AppData.instance.categories[categoryIndex].points[b];
        AppData.instance.categories[categoryIndex].points[b] = tmpPoint;
    }

    /**
     * Rebuilds the visible rows from the category and leaves route pointing at the array that was
     * shown.
     */
    private void refreshList() {
        clearList();
        route = AppData.instance.categories[categoryIndex];
        // With the filter on, the list shows a copy that leaves out the points whose label contains
        // ": " after the first character, so the category's own points stay whole.
        if (AppData.filterEnabled) {
            // keep only points whose label has no "name: value" form
            Waypoint[] kept = new Waypoint[route.points.length];
            int writePos = 0;
            for (int k = 0; k < AppData.instance.categories[categoryIndex].points.length; k++) {
                // Labels that start with ": " or lack it score below 1 and are kept; empty slots
                // are skipped.
                if (route.points[k] != null && AppData.instance.categories[categoryIndex].points[k].label.indexOf(": ") < 1) {
                    kept[writePos] = AppData.instance.categories[categoryIndex].points[k];
                    writePos++;
                }
            }
            route = new PointCategory(route.name, route.iconName, 0, route.order, new Waypoint[writePos]);
            System.arraycopy(kept, 0, route.points, 0, writePos);
        }
        // Fixed categories below 29 are sorted by label when they hold two points or more; route,
        // track and own points keep their order.
        if (categoryIndex < 29) {
            // Without the filter, route is the category's own array, so sorting reorders the
            // stored points in place; with the filter only the copy is sorted.
            if (route.points.length > 1 && route.points[1] != null) {
                sortRoute();
            }
        }
        // Filled slots come first, so the first null marks the end of the list.
        for (int i = 0; i < route.points.length; i++) {
            if (route.points[i] == null) {
                break;
            }
            // The icon index is worked out from the label and the category, not taken from the
            // category alone.
            int iconIndex = GeoFormat.normalizeType(route.points[i].label, categoryIndex);
            append(route.points[i].label, AppData.icons[iconIndex]);
        }
    }

    private void clearList() {
        int index = size();
        while (index-- > 0) {
            delete(index);
        }
    }

    /**
     * Sorts the filled slots of route.points by String.compareTo; the caller ensures slots 0 and 1
     * are filled, so toSort is at least 1.
     */
    private void sortRoute() {
        // last used slot before the first empty one
        int toSort = route.points.length - 1;
        int i;
        for (i = 0; i <= toSort; i++) {
            if (route.points[i] == null) {
                toSort = i - 1;
                break;
            }
        }
        int minIndex;
        // Finds the smallest label among slots 1 to toSort; with toSort 1 the loop does not run.
        int j = minIndex = 1;
        while (j != toSort) {
            j++;
            if (route.points[minIndex].label
                    .compareTo(route.points[j].label) > 0) {
                minIndex = j;
            }
        }
        // Putting the smallest label at slot 0 gives the insertion loop a stop: its inner loop
        // halts at slot 0 without reading below it.
        if (route.points[0].label
                .compareTo(route.points[minIndex].label) > 0) {
            Waypoint swap = route.points[0];
            route.points[0] = route.points[minIndex];
            route.points[minIndex] = swap;
        }
        // insertion sort by label, the smallest label already sits at index 0
        i = 1;
        // Example with labels C, A, B: the first pass yields A, C, B; here B is lifted, C moves to
        // slot 2, the inner loop stops at A, and B goes to slot 1, giving A, B, C.
        while (i != toSort) {
            int jj = i++;
            if (route.points[jj].label.compareTo(route.points[i].label) > 0) {
                int v = i;
                Waypoint tmp = route.points[i];
                do {
                    route.points[v] = route.points[jj];
                    --v;
                    --jj;
                }
                while (route.points[jj].label
                        .compareTo(tmp.label) > 0);
                route.points[v] = tmp;
            }
        }
    }

    private void removeRouteCommands() {
        removeCommand(GeoNavigator.commandSelect);
        removeCommand(GeoNavigator.commandLandmarks);
        removeCommand(GeoNavigator.commandDelete);
        removeCommand(GeoNavigator.commandDistances);
        removeCommand(GeoNavigator.commandObjectUp);
        removeCommand(GeoNavigator.commandObjectDown);
        removeCommand(GeoNavigator.commandReverse);
        removeCommand(GeoNavigator.commandTransitions);
        removeCommand(GeoNavigator.commandObjectsByName);
        removeCommand(GeoNavigator.commandAllObjects);
    }

    /**
     * Needs trackLastIndex and routeLastIndex of 0 or more, which the navigation command ensures.
     */
    private void showNextRoute() {
        // The legs start from the latest track point unless a moving leg is found below.
        Waypoint last = AppData.instance.categories[30].points[AppData.trackLastIndex];
        int startX = last.x, startY = last.y, startZ = last.z, nextPoint = -1, pSection = 1, locationNum;
        long approachTime = 0, lengthKm = 0, averageSpeed = 0L;
        clearList();
        // With one track point there is no leg, so speed stays 0 and the route legs start from
        // that point.
        if (AppData.trackLastIndex > 0) {
            // last track leg that actually moved
            for (locationNum = AppData.trackLastIndex; locationNum > 0; --locationNum) {
                startX = AppData.instance.categories[30].points[locationNum].x;
                startY = AppData.instance.categories[30].points[locationNum].y;
                startZ = AppData.instance.categories[30].points[locationNum].z;
                approachTime = AppData.instance.timestamps[locationNum] - AppData.instance.timestamps[locationNum - 1];
                if ((lengthKm = GeoFormat.gridDistanceKm(startX, startY, AppData.instance.categories[30].points[locationNum - 1].x, AppData.instance.categories[30].points[locationNum - 1].y)) > 0L) {
                    averageSpeed = GeoFormat.averageSpeed(lengthKm, approachTime);
                    pSection = locationNum;
                    break;
                }
            }
            // The decrement turns the leg's later index into its earlier one, whose label is shown
            // first.
            append(AppData.instance.categories[30].points[--pSection].label, AppData.icons[30]);
            append("разст.: " + net.jscience.math.a.a(lengthKm / 10L, 3) + " km", icon);
            appendElevationDiff(AppData.instance.categories[30].points[pSection].z, startZ);
            appendPathLength(startX, startY, AppData.instance.categories[30].points[pSection].x, AppData.instance.categories[30].points[pSection].y);
            append("преди " + GeoFormat.formatTime(approachTime), icon);
            if (averageSpeed > -1L) {
                append("скорост: " + net.jscience.math.a.a(averageSpeed, 3) + " km/h", icon);
            }
        }
        append(AppData.instance.categories[30].points[AppData.trackLastIndex].label, AppData.icons[30]);
        // latest track point that lies on a route point
        for (locationNum = AppData.trackLastIndex; locationNum >= 0; --locationNum) {
            for (int k = 0; k <= AppData.routeLastIndex; ++k) {
                if (AppData.instance.categories[30].points[locationNum].x / 10 == AppData.instance.categories[29].points[k].x / 10 && AppData.instance.categories[30].points[locationNum].y / 10 == AppData.instance.categories[29].points[k].y / 10) {
                    nextPoint = k;
                    break;
                }
            }
            if (nextPoint != -1) {
                break;
            }
        }
        // The legs start from the moving leg's later point, or from the only track point, and go
        // on to the route's last point.
        if (nextPoint < AppData.routeLastIndex) {
            long totalTime = 0L, totalLengthKm = 0L;
            int climb = 0;
            System.out.println("" + nextPoint);
            for (int i = nextPoint + 1; i <= AppData.routeLastIndex; i++) {
                lengthKm = GeoFormat.gridDistanceKm(startX, startY, AppData.instance.categories[29].points[i].x, AppData.instance.categories[29].points[i].y);
                totalLengthKm += lengthKm;
                // The expression is worked out left to right as 360 * lengthKm / averageSpeed, so
                // a lengthKm of 50 at a speed of 5 gives 3600; with no positive speed the time is
                // 0.
                approachTime = averageSpeed > 0L ? 3600L / 10L * lengthKm / averageSpeed : 0L;
                totalTime += approachTime;
                append("разст.: " + net.jscience.math.a.a(lengthKm / 10L, 3) + " km", icon);
                appendElevationDiff(startZ, AppData.instance.categories[29].points[i].z);
                // The signed steps telescope, so climb ends as the last route point's z minus the
                // starting z: from 500 through 700 to 600 it is 200 - 100 = 100, a net change, not
                // a total ascent.
                climb += AppData.instance.categories[29].points[i].z - startZ;
                appendPathLength(startX, startY, AppData.instance.categories[29].points[i].x, AppData.instance.categories[29].points[i].y);
                if (averageSpeed > -1L) {
                    append("време: " + GeoFormat.formatTime(approachTime), icon);
                }
                append(AppData.instance.categories[29].points[i].label, AppData.icons[29]);
                startX = AppData.instance.categories[29].points[i].x;
                startY = AppData.instance.categories[29].points[i].y;
                startZ = AppData.instance.categories[29].points[i].z;
            }
            append("", icon);
            append("* пристигане след: *", CategoryList.icon);
            append("разст.: " + net.jscience.math.a.a(totalLengthKm / 10L, 3) + " km", icon);
            append("денив. " + climb + " m", icon);
            if (averageSpeed > -1L) {
                append("време: " + GeoFormat.formatTime(totalTime), icon);
            }
        } else {
            // The matched route point is already the last one, so there are no legs left to show.
            append("(край на маршрут)", icon);
        }
        showingRoute = 1;
        removeRouteCommands();
    }
}
