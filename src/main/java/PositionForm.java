/*
 * Shows one position (name, coordinates, altitude, bearing) as an LCDUI form and acts on it
 * through menu commands. The constructor stores the point in static fields that every method
 * reads, estimates a missing altitude from nearby samples, splits extra info out of the name and
 * shows the main view. The form switches between a main view and a coordinate editor by rebuilding
 * its items and swapping command sets; coordEditMode records which view is up so Back knows
 * whether to leave the form or return to the main view. Commands read and write marker, pin and
 * zoom state in MapCanvas statics, and append the point to the route, track or personal lists in
 * AppData before saving them.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class PositionForm extends Form
    implements CommandListener {
    private SinCosTable trig;
    GeoNavigator navigator;
    private StringItem statusItem;
    private StringItem summaryItem;
    private StringItem distanceItem;
    private TextField nameField;
    private TextField latDegField;
    private TextField latMinField;
    private TextField latSecField;
    private TextField lonDegField;
    private TextField lonMinField;
    private TextField lonSecField;
    private TextField altitudeField;
    /**
     * True while the coordinate editor is showing. showCoordinateEditor sets it and showMainForm
     * clears it, and commandAction reads it to decide what Back and Map do.
     */
    boolean coordEditMode;
    /**
     * Rebuilt from nameInfo and the current position each time showMainForm runs, so older text
     * does not pile up.
     */
    String infoText;
    // the info part of the name, shown above the position each time the main form is built
    private String nameInfo = "";
    /**
     * These point fields are static, so building a new form overwrites them for any earlier
     * instance. The checks in this class treat negative values (mostly -1) as unknown.
     */
    static int altitude;
    static int longitude;
    static int latitude;
    static int bearing;
    static String pointName;

    /**
     * The display is taken from the geonavigator argument, while the navigator field comes from
     * GeoNavigator.getInstance(). Altitude, latitude, longitude and heading may be negative to
     * mean unknown.
     */
    PositionForm(String title, String name, int alt, int heading, int lat, int lon, GeoNavigator geonavigator) {
        super(title);
        trig = SinCosTable.create();
        navigator = GeoNavigator.getInstance();
        statusItem = new StringItem(null, "");
        summaryItem = new StringItem(null, "");
        distanceItem = new StringItem(null, "");
        nameField = new TextField("", "", 255, TextField.ANY);
        latDegField = new TextField("d:", "", 2, TextField.NUMERIC);
        latMinField = new TextField("m:", "", 2, TextField.NUMERIC);
        latSecField = new TextField("s:", "", 2, TextField.NUMERIC);
        lonDegField = new TextField("d:", "", 2, TextField.NUMERIC);
        lonMinField = new TextField("m:", "", 2, TextField.NUMERIC);
        lonSecField = new TextField("s:", "", 2, TextField.NUMERIC);
        altitudeField = new TextField("\u0432\u0438\u0441\u043E\u0447\u0438\u043D\u0430, m:", "", 4, TextField.NUMERIC);
        coordEditMode = false;
        infoText = "";
        altitude = alt;
        longitude = lon;
        latitude = lat;
        pointName = name;
        bearing = heading;
        // Altitude is estimated only when it is unknown and both coordinates are usable; otherwise
        // the given value is kept, including other negatives.
        if(alt < 0 && lat > -1 && lon > -1)
            altitude = averageElevation(lon, lat);
        if(name != "") {
            // A name may carry extra info in the form "title :: info ;; rest". For "Peak :: 1200
            // hut ;; x", infoStart is 4 and infoEnd is 16, so nameInfo gets "1200 hut\n" and the
            // field shows "Peak\n".
            int infoStart = name.indexOf(" :: ");
            int infoEnd = name.indexOf(" ;; ");
            // A marker at index 0 or 1 is not treated as a separator, so the title keeps at least
            // two characters.
            if(infoStart > 1) {
                // Without a " ;; " marker, the info runs to the end of the name.
                if(infoEnd < 1)
                    nameInfo = (new StringBuffer()).append(nameInfo).append(name.substring(infoStart + 4, name.length())).append("\n").toString();
                else
                    nameInfo = (new StringBuffer()).append(nameInfo).append(name.substring(infoStart + 4, infoEnd)).append("\n").toString();
                name = (new StringBuffer()).append(name.substring(0, infoStart)).append("\n").toString();
            }
            nameField.setString(name);
        } else {
            // Fallback name used when no name was passed.
            nameField.setString("\u043F\u043E\u0437\u0438\u0446\u0438\u044F");
        }
        // The items and listener are set up before the form is made current, so the first screen
        // the user sees is already complete.
        showMainForm();
        setCommandListener(this);
        Display display = Display.getDisplay(geonavigator);
        display.setCurrent(this);
    }

    /**
     * Clears and rebuilds the main view. Both views share nameField, so a name typed in either
     * view survives switching back and forth.
     */
    private void showMainForm() {
        deleteAll();
        append(nameField);
        infoText = nameInfo;
        // The position line appears only when both coordinates are non-negative.
        if(latitude > -1 && longitude > -1)
            infoText = (new StringBuffer()).append(infoText).append(GeoFormat.formatPosition(latitude, longitude)).append("\n").toString();
        // Altitude and bearing are skipped only at exactly -1, so other negative values would
        // still be printed.
        if(altitude != -1)
            infoText = (new StringBuffer()).append(infoText).append("").append(altitude).append("m").append("\n").toString();
        if(bearing != -1)
            infoText = (new StringBuffer()).append(infoText).append("\u0430\u0437\u0438\u043C\u0443\u0442: ").append(bearing).append("\n").toString();
        append(statusItem);
        statusItem.setText((new StringBuffer()).append(infoText).append("\n").toString());
        summaryItem.setText(buildSummary());
        append(summaryItem);
        setCommandListener(this);
        append(distanceItem);
        // Adding a command that is already on the screen has no effect in LCDUI, so running this
        // again after the editor does not create duplicates.
        addCommand(GeoNavigator.commandBack);
        addCommand(GeoNavigator.commandMap);
        addCommand(GeoNavigator.commandMarkerA);
        addCommand(GeoNavigator.commandMarkerB);
        addCommand(GeoNavigator.commandClear);
        addCommand(GeoNavigator.commandTriangulate);
        addCommand(GeoNavigator.commandDistances);
        addCommand(GeoNavigator.commandTransitions);
        addCommand(GeoNavigator.commandAddToRoute);
        addCommand(GeoNavigator.commandAddToTrack);
        addCommand(GeoNavigator.commandAddToMyPoints);
        addCommand(GeoNavigator.commandCoordinates);
        // Ok belongs to the editor only; removing it here keeps it off the main view.
        removeCommand(GeoNavigator.commandOk);
        coordEditMode = false;
    }

    /**
     * Rebuilds the form as an editor with degree, minute and second fields for each axis,
     * prefilled from the current position.
     */
    private void showCoordinateEditor() {
        deleteAll();
        append(nameField);
        // With an unknown altitude the field is left as it was instead of being filled with -1.
        if(altitude > -1)
            altitudeField.setString((new StringBuffer()).append("").append(altitude).toString());
        append(altitudeField);
        append("\n\u0433\u0435\u043E.\u0448\u0438\u0440\u0438\u043D\u0430 N:\n");
        // latitudeParts returns degrees, minutes and seconds at indices 0, 1 and 2; the same
        // layout is used for longitude below.
        int latParts[] = GeoFormat.latitudeParts(latitude);
        latDegField.setString((new StringBuffer()).append("").append(latParts[0]).toString());
        append(latDegField);
        latMinField.setString((new StringBuffer()).append("").append(latParts[1]).toString());
        append(latMinField);
        latSecField.setString((new StringBuffer()).append("").append(latParts[2]).toString());
        append(latSecField);
        append("\n\u0433\u0435\u043E.\u0434\u044A\u043B\u0436\u0438\u043D\u0430 E:\n");
        int lonParts[] = GeoFormat.longitudeParts(longitude);
        lonDegField.setString((new StringBuffer()).append("").append(lonParts[0]).toString());
        append(lonDegField);
        lonMinField.setString((new StringBuffer()).append("").append(lonParts[1]).toString());
        append(lonMinField);
        lonSecField.setString((new StringBuffer()).append("").append(lonParts[2]).toString());
        append(lonSecField);
        // The menu is cut down to Back and Ok, so only saving or leaving the editor is offered
        // while it is open.
        addCommand(GeoNavigator.commandBack);
        addCommand(GeoNavigator.commandOk);
        removeCommand(GeoNavigator.commandMap);
        removeCommand(GeoNavigator.commandMarkerA);
        removeCommand(GeoNavigator.commandMarkerB);
        removeCommand(GeoNavigator.commandClear);
        removeCommand(GeoNavigator.commandTriangulate);
        removeCommand(GeoNavigator.commandDistances);
        removeCommand(GeoNavigator.commandTransitions);
        removeCommand(GeoNavigator.commandAddToRoute);
        removeCommand(GeoNavigator.commandAddToTrack);
        removeCommand(GeoNavigator.commandAddToMyPoints);
        removeCommand(GeoNavigator.commandCoordinates);
        coordEditMode = true;
    }

    /**
     * Handles every command on both views. The name is read from the field first so that markers,
     * the route, the track and my points all store the name as currently edited.
     */
    public final void commandAction(Command command, Displayable displayable) {
        pointName = nameField.getString();
        // Transitions is tested on its own rather than in the else chain below; no branch there
        // matches it, so only this block runs for it.
        if(command == GeoNavigator.commandTransitions) {
            // The waiting text is set before the call to loadTransitions and then replaced by its
            // result.
            distanceItem.setText("\u0438\u0437\u0447\u0430\u043A\u0430\u0439\u0442\u0435...");
            String routeText = navigator.loadTransitions(longitude, latitude);
            distanceItem.setText(routeText);
        }
        if(command == GeoNavigator.commandBack || command == GeoNavigator.commandMap) {
            // From the main view, Back and Map return to the navigator's main screen; from the
            // editor they go back to the main view without saving the edited values.
            if(!coordEditMode) {
                Display display = Display.getDisplay(navigator);
                display.setCurrent(navigator.mainScreen);
            } else {
                showMainForm();
            }
        } else
        if(command == GeoNavigator.commandOk) {
            saveCoordinates();
        } else
        if(command == GeoNavigator.commandCoordinates) {
            showCoordinateEditor();
        } else
        if(command == GeoNavigator.commandLandmarks) {
            new CategoryList();
        } else
        if(command == GeoNavigator.commandMarkerA) {
            // The position goes into marker A only when longitude is known, and the bearing is
            // copied on its own test. A point that has only a bearing therefore updates marker A's
            // bearing and keeps its old position.
            if(longitude > -1) {
                MapCanvas.markerAName = pointName;
                MapCanvas.markerAX = longitude;
                MapCanvas.markerAY = latitude;
                MapCanvas.markerAAltitude = altitude;
            }
            if(bearing > -1)
                MapCanvas.bearingA = bearing;
            // Old distance text is cleared because the marker changed, and the summary is rebuilt
            // from the new marker values.
            distanceItem.setText("");
            summaryItem.setText(buildSummary());
        } else
        if(command == GeoNavigator.commandMarkerB) {
            if(longitude > -1) {
                MapCanvas.markerBName = pointName;
                MapCanvas.markerBX = longitude;
                MapCanvas.markerBY = latitude;
                MapCanvas.markerBAltitude = altitude;
            }
            if(bearing > -1)
                MapCanvas.bearingB = bearing;
            distanceItem.setText("");
            summaryItem.setText(buildSummary());
        } else
        if(command == GeoNavigator.commandClear) {
            // Resets both markers to "" and -1, the values buildSummary, showDistances and
            // findIntersection treat as unset.
            MapCanvas.markerAName = "";
            MapCanvas.markerAX = -1;
            MapCanvas.markerAY = -1;
            MapCanvas.markerBName = "";
            MapCanvas.markerBX = -1;
            MapCanvas.markerBY = -1;
            MapCanvas.markerAAltitude = -1;
            MapCanvas.markerBAltitude = -1;
            summaryItem.setText(null);
            MapCanvas.bearingA = -1;
            MapCanvas.bearingB = -1;
        } else
        if(command == GeoNavigator.commandDistances) {
            showDistances();
        } else
        if(command == GeoNavigator.commandTriangulate) {
            findIntersection();
        } else
        if(command == GeoNavigator.commandAddToMyPoints) {
            // The personal list lives in category 31 and holds indices 0 to 49. The last index is
            // advanced before storing, so at 49 the list is full and only the out-of-memory
            // message is shown.
            if(AppData.myPointsLastIndex < 49) {
                AppData.myPointsLastIndex++;
                AppData.instance.categories[31].points[AppData.myPointsLastIndex] = new Waypoint(pointName, longitude, latitude, altitude);
                // Saves records of category 31 up to the new last index, then opens that list in a
                // RouteScreen.
                navigator.saveRecords("mGeoNavigator.wpt", 31, AppData.myPointsLastIndex);
                new RouteScreen(31);
            } else {
                showOutOfMemory();
            }
        } else
        if(command == GeoNavigator.commandAddToRoute) {
            // The route is category 29 with indices 0 to 99, filled the same way as the personal
            // list.
            if(AppData.routeLastIndex < 99) {
                AppData.routeLastIndex++;
                String label = pointName;
                // A distance label is built only from the second point on, and only when route
                // distances are enabled, by measuring from the previous route point to this one.
                if(AppData.routeLastIndex > 0 && GeoNavigator.flagRouteDistances) {
                    String distanceText = navigator.buildRouteDistanceText(AppData.instance.categories[29].points[AppData.routeLastIndex - 1].x, AppData.instance.categories[29].points[AppData.routeLastIndex - 1].y, longitude, latitude);
                    // If buildRouteDistanceText returns the empty literal, the label falls back to
                    // "? " plus formatDistance between the two points and " km".
                    if(distanceText == "")
                        distanceText = (new StringBuffer()).append("? ").append(formatDistance(AppData.instance.categories[29].points[AppData.routeLastIndex - 1].x, AppData.instance.categories[29].points[AppData.routeLastIndex - 1].y, longitude, latitude)).append(" km").toString();
                    label = (new StringBuffer()).append(label).append(" ").append(distanceText).toString();
                }
                // The label with distance is shown only on screen; the stored waypoint below keeps
                // the plain pointName.
                distanceItem.setText((new StringBuffer()).append(AppData.routeLastIndex).append(" : ").append(label).toString());
                AppData.instance.categories[29].points[AppData.routeLastIndex] = new Waypoint(pointName, longitude, latitude, altitude);
                navigator.saveRecords("mGeoNavigator.rou", 29, AppData.routeLastIndex);
                new RouteScreen(29);
            } else {
                showOutOfMemory();
            }
        } else
        if(command == GeoNavigator.commandAddToTrack) {
            // The track is category 30 with indices 0 to 99. Each entry's name gets " :: " plus
            // the current time, the same separator the constructor splits into info when such a
            // name is opened again.
            if(AppData.trackLastIndex < 99) {
                AppData.trackLastIndex++;
                String entryName = (new StringBuffer()).append(pointName).append(" :: ").append(formatTime()).toString();
                AppData.instance.categories[30].points[AppData.trackLastIndex] = new Waypoint(entryName, longitude, latitude, altitude);
                if(AppData.trackLastIndex > 0) {
                    (new StringBuffer()).append(entryName).append(", ").append(formatDistance(AppData.instance.categories[30].points[AppData.trackLastIndex - 1].x, AppData.instance.categories[30].points[AppData.trackLastIndex - 1].y, longitude, latitude)).append(" km").toString();
                }
                // The timestamp goes into a parallel array at the same index as the track point,
                // so both must stay in step.
                AppData.instance.timestamps[AppData.trackLastIndex] = MapCanvas.epochSeconds;
                navigator.saveRecords("mGeoNavigator.tra", 30, AppData.trackLastIndex);
                new RouteScreen(30);
            } else {
                showOutOfMemory();
            }
        }
    }

    /**
     * Reads the editor fields, converts them to position indices and returns to the main view.
     */
    private void saveCoordinates() {
        try {
            // A leading "0" lets an empty field parse as 0: "" becomes "0", and "7" becomes "07",
            // which is 7.
            String latDeg = (new StringBuffer()).append(0).append(latDegField.getString()).toString();
            String latMin = (new StringBuffer()).append(0).append(latMinField.getString()).toString();
            String latSec = (new StringBuffer()).append(0).append(latSecField.getString()).toString();
            int lat = GeoFormat.latitudeToIndex(Integer.parseInt(latDeg), Integer.parseInt(latMin), Integer.parseInt(latSec));
            String lonDeg = (new StringBuffer()).append(0).append(lonDegField.getString()).toString();
            String lonMin = (new StringBuffer()).append(0).append(lonMinField.getString()).toString();
            String lonSec = (new StringBuffer()).append(0).append(lonSecField.getString()).toString();
            int lon = GeoFormat.longitudeToIndex(Integer.parseInt(lonDeg), Integer.parseInt(lonMin), Integer.parseInt(lonSec));
            String altText = (new StringBuffer()).append(0).append(altitudeField.getString()).toString();
            // Altitude is parsed after both coordinates and before they are stored, so a bad
            // altitude also leaves the coordinates unchanged.
            altitude = Integer.parseInt(altText);
            // Set only once every field has parsed, so a bad field leaves the whole position as it
            // was.
            latitude = lat;
            longitude = lon;
        }
        catch(Exception ex) { }
        // The map pin moves only when both coordinates are known; poiX and poiY get the same
        // values converted by scaleValue.
        if(longitude > -1 && latitude > -1) {
            MapCanvas.pinX = longitude;
            MapCanvas.pinY = latitude;
            MapCanvas.poiX = scaleValue(longitude);
            MapCanvas.poiY = scaleValue(latitude);
        }
        showMainForm();
    }

    private void showOutOfMemory() {
        distanceItem.setText("\u043D\u044F\u043C\u0430 \u043F\u0430\u043C\u0435\u0442");
    }

    /**
     * Builds one block for each marker. Each block lists only its known parts (name, position,
     * altitude, bearing) and gets its "A:" or "B:" header only when at least one part was added.
     */
    private String buildSummary() {
        String summaryA = "";
        if(MapCanvas.markerAName != "")
            summaryA = (new StringBuffer()).append(summaryA).append("\n").append(MapCanvas.markerAName).toString();
        // Marker position is tested on Y alone, and formatPosition takes latitude (Y) first, then
        // longitude (X).
        if(MapCanvas.markerAY > -1)
            summaryA = (new StringBuffer()).append(summaryA).append(":\n").append(GeoFormat.formatPosition(MapCanvas.markerAY, MapCanvas.markerAX)).toString();
        if(MapCanvas.markerAAltitude > -1)
            summaryA = (new StringBuffer()).append(summaryA).append("\n\u0432\u0438\u0441\u043E\u0447\u0438\u043D\u0430: ").append(MapCanvas.markerAAltitude).append(" m").toString();
        if(MapCanvas.bearingA > -1)
            summaryA = (new StringBuffer()).append(summaryA).append("\n\u0434\u0438\u0440.\u044A\u0433\u044A\u043B: ").append(MapCanvas.bearingA).toString();
        if(summaryA != "")
            summaryA = (new StringBuffer()).append("\u0420\u0435\u043F\u0435\u0440 A:").append(summaryA).toString();
        String summaryB = "";
        if(MapCanvas.markerBName != "")
            summaryB = (new StringBuffer()).append(summaryB).append("\n").append(MapCanvas.markerBName).toString();
        if(MapCanvas.markerBY > -1)
            summaryB = (new StringBuffer()).append(summaryB).append(":\n").append(GeoFormat.formatPosition(MapCanvas.markerBY, MapCanvas.markerBX)).toString();
        if(MapCanvas.markerBAltitude > -1)
            summaryB = (new StringBuffer()).append(summaryB).append("\n\u0432\u0438\u0441\u043E\u0447\u0438\u043D\u0430: ").append(MapCanvas.markerBAltitude).append(" m").toString();
        if(MapCanvas.bearingB > -1)
            summaryB = (new StringBuffer()).append(summaryB).append("\n\u0434\u0438\u0440.\u044A\u0433\u044A\u043B: ").append(MapCanvas.bearingB).toString();
        if(summaryB != "")
            summaryB = (new StringBuffer()).append("\u0420\u0435\u043F\u0435\u0440 B:").append(summaryB).toString();
        // The two blocks are always joined by a newline, even when one or both are empty.
        return (new StringBuffer()).append(summaryA).append("\n").append(summaryB).toString();
    }

    /**
     * Converts an index to map units. It multiplies before dividing so integer math keeps
     * precision: zoom 3, value 1000 and scaleDivisor 4 give 750.
     */
    private int scaleValue(int value) {
        return MapCanvas.zoom * value / AppData.scaleDivisor;
    }

    /**
     * Shows distances from this point to marker A and to marker B, and between the markers, each
     * with an altitude difference when both altitudes are known.
     */
    private void showDistances() {
        String distA = formatDistance(MapCanvas.markerAX, MapCanvas.markerAY, longitude, latitude);
        String distB = formatDistance(MapCanvas.markerBX, MapCanvas.markerBY, longitude, latitude);
        String distAB = formatDistance(MapCanvas.markerAX, MapCanvas.markerAY, MapCanvas.markerBX, MapCanvas.markerBY);
        // 9999 marks a difference that could not be computed; only values below it are printed.
        int diffA = 9999;
        int diffB = 9999;
        int diffAB = 9999;
        if(MapCanvas.markerAAltitude > -1 && MapCanvas.markerBAltitude > -1)
            diffAB = MapCanvas.markerBAltitude - MapCanvas.markerAAltitude;
        if(altitude > -1 && MapCanvas.markerBAltitude > -1)
            diffB = MapCanvas.markerBAltitude - altitude;
        if(MapCanvas.markerAAltitude > -1 && altitude > -1)
            diffA = MapCanvas.markerAAltitude - altitude;
        String text = "";
        // A section is written only when formatDistance returned something other than its empty
        // result, which it gives for identical points.
        if(distA != "") {
            text = (new StringBuffer()).append(text).append("\n\u0440\u0430\u0437\u0441\u0442\u043E\u044F\u043D\u0438\u0435 \u0434\u043E A:").append(distA).append(" km ").toString();
            if(diffA < 9999)
                text = (new StringBuffer()).append(text).append(", \u0434\u0435\u043D\u0438\u0432.  ").append(diffA).append(" m ").toString();
        }
        if(distB != "") {
            text = (new StringBuffer()).append(text).append("\n\u0440\u0430\u0437\u0441\u0442\u043E\u044F\u043D\u0438\u0435 \u0434\u043E B:").append(distB).append(" km ").toString();
            if(diffB < 9999)
                text = (new StringBuffer()).append(text).append(", \u0434\u0435\u043D\u0438\u0432.  ").append(diffB).append(" m ").toString();
        }
        if(distAB != "") {
            text = (new StringBuffer()).append(text).append("\n\u0440\u0430\u0437\u0441\u0442\u043E\u044F\u043D\u0438\u0435 \u043E\u0442 \u0410 \u0434\u043E B :").append(distAB).append(" km; ").toString();
            if(diffAB < 9999)
                text = (new StringBuffer()).append(text).append(", \u0434\u0435\u043D\u0438\u0432.  ").append(diffAB).append(" m ").toString();
        }
        distanceItem.setText(text);
    }

    /**
     * Returns "" when both points coincide. Otherwise it takes the absolute axis differences as
     * longs, so x1=10,y1=5,x2=4,y2=9 gives dx 6 and dy 4. It then passes them to
     * GeoFormat.distanceKm, divides by 10 and formats the result.
     */
    private static String formatDistance(int x1, int y1, int x2, int y2) {
        if(x1 == x2 && y1 == y2)
            return "";
        long dy = y1 - y2;
        if(dy < 0L)
            dy *= -1L;
        long dx = x1 - x2;
        if(dx < 0L)
            dx *= -1L;
        long dist = GeoFormat.distanceKm(dx, dy);
        return net.jscience.math.a.a(dist / 10L, 3);
    }

    private String formatTime() {
        // Hours, minutes and seconds are zero-padded to two digits and the date parts are not:
        // 9:5:7 becomes "09:05:07" followed by "/" and year-month-day.
        return (new StringBuffer()).append(MapCanvas.hh < 10 ? "0" : "").append(MapCanvas.hh).append(":").append(MapCanvas.mm < 10 ? "0" : "").append(MapCanvas.mm).append(":").append(MapCanvas.ss < 10 ? "0" : "").append(MapCanvas.ss).append("/").append(MapCanvas.yy).append("-").append(MapCanvas.mn).append("-").append(MapCanvas.dd).toString();
    }

    private void findIntersection() {
        // Needs both markers placed on X and different bearings; otherwise it shows the help
        // message and leaves the pin alone.
        if(MapCanvas.markerAX == -1 || MapCanvas.markerBX == -1 || MapCanvas.bearingA == MapCanvas.bearingB) {
            statusItem.setText("\u0437\u0430 \u0442\u0440\u0438\u0430\u043D\u0433\u0443\u043B\u0430\u0447\u043D\u043E \u043F\u0440\u0438\u0432\u044a\u0440\u0437\u0432\u0430\u043D\u0435 \u0442\u0440\u044F\u0431\u0432\u0430 \u0434\u0430 \u0437\u0430\u0434\u0430\u0434\u0435\u0442\u0435 \u0434\u0432\u0430 \u0440\u0435\u043F\u0435\u0440\u0430 \u0438 \u0434\u0438\u0440\u0435\u043A\u0446\u0438\u043E\u043D\u043D\u0438\u0442\u0435 \u044A\u0433\u043B\u0438 \u0434\u043E \u0442\u044F\u0445");
            return;
        }
        statusItem.setText("Zzz...");
        int foundX = -1;
        int foundY = -1;
        int pointBX = -1;
        int pointBY = -1;
        int ay = MapCanvas.markerAY;
        int ax = MapCanvas.markerAX;
        int by = MapCanvas.markerBY;
        int bx = MapCanvas.markerBX;
        int halfDx = (ax - bx) / 2;
        if(halfDx < 0)
            halfDx *= -1;
        int halfDy = (ay - by) / 2;
        if(halfDy < 0)
            halfDy *= -1;
        int mixed = halfDx ^ 2 + halfDy ^ 2;
        int startOffset = mixed ^ 0xfffffffe;
        // Both bearings are shifted by 90 before their sine and cosine are taken, and each step
        // offset is scaled by the table value divided by 2000.
        int angleA = MapCanvas.bearingA + 90;
        int angleB = MapCanvas.bearingB + 90;
        // Step along the ray from A and the ray from B until both land on the same point
        for(int stepA = 1; stepA <= 600; stepA++) {
            int pointAY = ay + (trig.sin(angleA) * (stepA + startOffset)) / 2000;
            int pointAX = ax + (trig.cos(angleA) * (stepA + startOffset)) / 2000;
            int stepB = 1;
            do
            {
                // When B runs past 600 steps, pointBX and pointBY keep the values from step 600,
                // which the outer test then compares.
                if(stepB > 600) {
                    break;
                }
                pointBY = by + (trig.sin(angleB) * (stepB + startOffset)) / 2000;
                pointBX = bx + (trig.cos(angleB) * (stepB + startOffset)) / 2000;
                if(pointAX == pointBX && pointAY == pointBY) {
                    foundX = pointAX;
                    foundY = pointAY;
                    break;
                }
                stepB++;
            } while(true);
            // The inner break only leaves the do loop, so the match is tested again here to stop
            // the outer loop too.
            if(pointAX == pointBX && pointAY == pointBY)
                break;
        }

        // The pin and poi are written even when nothing matched, and then hold -1 and
        // scaleValue(-1).
        MapCanvas.pinX = foundX;
        MapCanvas.pinY = foundY;
        MapCanvas.poiX = scaleValue(foundX);
        MapCanvas.poiY = scaleValue(foundY);
        // The status shows the found coordinates, or a failure message when either coordinate
        // stayed -1.
        if(foundX > -1 && foundY > -1)
            statusItem.setText((new StringBuffer()).append("\u041A\u043E\u043E\u0440\u0434\u0438\u043D\u0430\u0442\u0438:\n").append(GeoFormat.formatPosition(foundY, foundX)).toString());
        else
            statusItem.setText("\u043D\u0435 \u0435 \u0432\u044A\u0437\u043C\u043E\u0436\u043D\u043E \u0434\u0430 \u0441\u0435 \u0438\u0437\u0447\u0438\u0441\u043B\u0438 \u043C\u0435\u0441\u0442\u043E\u043F\u043E\u043B\u043E\u0436\u0435\u043D\u0438\u0435\u0442\u043E \u043F\u043E \u0437\u0430\u0434\u0430\u0434\u0435\u043D\u0438\u0442\u0435 \u0442\u043E\u0447\u043A\u0438.");
        MapCanvas.screen = 0;
    }

    /**
     * Estimates elevation at (x,y) by averaging samples inside a square that grows by one unit per
     * pass, from radius 0 to 89. Contour points add their line's elevation, and point categories
     * add each point's z. Every category except the last two is scanned.
     */
    private static int averageElevation(int x, int y) {
        int sum = 0;
        int count = 0;
        for(int radius = 0; radius < 90; radius++) {
            // Sum and count restart on each pass, so the result comes only from the box of the
            // radius that stopped the search.
            sum = 0;
            count = 0;
            TrackGroup contours = AppData.instance.contours[0];
            for(int entryIndex = 0; entryIndex < contours.entries.length; entryIndex++) {
                Segment entry = contours.entries[entryIndex];
                for(int p = 0; p < entry.points.length; p++) {
                    int px = entry.points[p].x;
                    int py = entry.points[p].y;
                    if(px >= x - radius && py >= y - radius && px <= x + radius && py <= y + radius) {
                        // Contour points contribute their line's elevation, and only non-negative
                        // values count.
                        int value = entry.elevation;
                        if(value > -1) {
                            count++;
                            sum += value;
                        }
                    }
                }

            }

            // length - 2 leaves the last two categories out of the estimate.
            for(int c = 0; c < AppData.instance.categories.length - 2; c++) {
                PointCategory category = AppData.instance.categories[c];
                for(int p = 0; p < category.points.length; p++)
                    if(category.points[p] != null) {
                        int px = category.points[p].x;
                        int py = category.points[p].y;
                        if(px >= x - radius && py >= y - radius && px <= x + radius && py <= y + radius) {
                            int value = category.points[p].z;
                            if(value > -1) {
                                count++;
                                sum += value;
                                // An exact-position point at radius 0 replaces the samples
                                // found so far. This break leaves only the current category's
                                // point loop, and the later categories are still scanned.
                                if(radius == 0) {
                                    count = 1;
                                    sum = value;
                                    break;
                                }
                            }
                        }
                    }
            }

            // Stops once the box holds more than radius/6 samples. With integer division, radii 0
            // to 5 need only one sample and radius 12 needs three. Samples of 100, 120 and 140
            // then give 120.
            if(count > radius / 6 || count == 1 && radius == 0)
                break;
        }

        int result;
        // With no samples by radius 89, -1 is returned, the value the rest of the class reads as
        // unknown altitude.
        if(count > 0)
            result = sum / count;
        else
            result = -1;
        return result;
    }
}
