/*
 * Drives the GeoNavigator MIDlet end to end inside a headless MicroEmulator. The class-wide start
 * waits for the map canvas. A per-test reset restores the shared static state (scale, zoom,
 * screen, name filter, markers, bearings, the route, track and own-point slots in categories
 * 29..31 and their last indices) and reloads the overview data. Helpers issue a command or a
 * selection and then poll the display until a different screen of the wanted type appears, so each
 * step waits for the MIDlet's own screen switch. All tests share one MIDlet, its in-memory record
 * stores and its static fields, so the name-sorted order matters.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs, driven through the MIDlet as MicroEmulator runs it, on the shipped sample data.
 * The MIDlet starts once; the last test ends it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GeoNavigatorTest {
    /**
     * Static because JUnit builds a new test object per test, while these are set once in the
     * class-wide start.
     */
    static GeoNavigator nav;
    static MapCanvas map;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The system class loader makes the MIDlet's classes the same ones this test reads and
        // writes through static fields. "memory" keeps the record stores in memory for the run.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--quiet", "GeoNavigator"});
        // Polls up to 100 times at 100 ms, about 10 s, until the instance exists and the map
        // canvas is current. If it never is, nav stays null or the cast below fails.
        for (int i = 0; i < 100 && (GeoNavigator.getInstance() == null || !(current() instanceof MapCanvas)); i++) Thread.sleep(100);
        nav = GeoNavigator.getInstance();
        map = (MapCanvas) current();
    }

    @Before
    public void reset() {
        // The values a fresh start would have: divisor 32 with zoom 1 is the overview scale, and
        // screen 0 is the map rather than the azimuth dial.
        AppData.scaleDivisor = 32;
        MapCanvas.zoom = 1;
        MapCanvas.screen = 0;
        AppData.filterEnabled = false;
        GeoNavigator.flagRouteDistances = false;
        // Reloads the overview data so each test starts from the same places: three in category 0
        // and four peaks in category 4.
        nav.loadFiles("0", "", 0);
        // -1 marks an unset marker, altitude or bearing; a08 checks the same -1 after "clear".
        MapCanvas.markerAX = MapCanvas.markerAY = MapCanvas.markerBX = MapCanvas.markerBY = -1;
        MapCanvas.markerAAltitude = MapCanvas.markerBAltitude = MapCanvas.bearingA = MapCanvas.bearingB = -1;
        MapCanvas.markerAName = MapCanvas.markerBName = "";
        // Categories 29, 30 and 31 hold route, track and own points. Their slots are emptied in
        // place, because the arrays keep their fixed sizes (100, 100 and 50 free on the info
        // form).
        for (int c = 29; c < 32; c++) {
            for (int i = 0; i < AppData.instance.categories[c].points.length; i++) AppData.instance.categories[c].points[i] = null;
        }
        // -1 as last index means an empty list. routeList and the add commands count from it.
        AppData.routeLastIndex = AppData.trackLastIndex = AppData.myPointsLastIndex = -1;
    }

    static Displayable current() {
        return Display.getDisplay(GeoNavigator.getInstance()).getCurrent();
    }

    /** Waits until a screen of the type other than before is shown. */
    @SuppressWarnings("unchecked")
    static <T> T shown(Class<T> type, Displayable before) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Displayable d = current();
            if (type.isInstance(d) && d != before) return (T) d;
            Thread.sleep(50);
        }
        // The message names the screen actually current, which shows where the flow went instead.
        throw new AssertionError("not shown: " + type.getSimpleName() + ", current: " + current());
    }

    /**
     * Copies a list's rows so they can be compared with Arrays.asList in one assertion.
     */
    static List<String> rows(javax.microedition.lcdui.List list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) rows.add(list.getString(i));
        return rows;
    }

    static String item(Form form, int index) {
        // The cast fails if the form holds another item type at that index. Form index 0 of a
        // position form is a TextField, which tests read separately.
        return ((StringItem) form.get(index)).getText();
    }

    static Waypoint place(String label) {
        // Searches only the place categories 0..28, never route, track or own points, and returns
        // the first label that matches exactly.
        for (int c = 0; c < 29; c++) {
            for (int i = 0; i < AppData.instance.categories[c].points.length; i++) {
                if (AppData.instance.categories[c].points[i].label.equals(label)) return AppData.instance.categories[c].points[i];
            }
        }
        throw new AssertionError(label);
    }

    /** The "Гео данни:" form of a place, as choosing it in a list opens it. */
    static PositionForm geoData(String label) throws InterruptedException {
        Displayable before = current();
        nav.showGeoData(place(label));
        return shown(PositionForm.class, before);
    }

    /**
     * Calls the form's listener directly with the form as source and returns the same form, so
     * calls chain. Any screen the command opens is not waited for here.
     */
    static PositionForm act(PositionForm form, javax.microedition.lcdui.Command command) {
        form.commandAction(command, form);
        return form;
    }

    static Image paint() {
        // Paints synchronously into an off-screen image of the canvas size, so the drawn pixels
        // can be inspected and painting code runs without the emulator's repaint cycle.
        Image image = Image.createImage(map.getWidth(), map.getHeight());
        map.paint(image.getGraphics());
        return image;
    }

    static CategoryList categories() throws InterruptedException {
        Displayable before = current();
        // Sent to the map canvas, the landmarks command opens the category list.
        map.commandAction(GeoNavigator.commandLandmarks, map);
        return shown(CategoryList.class, before);
    }

    static <T extends Displayable> T select(javax.microedition.lcdui.List list, int index, Class<T> next) throws InterruptedException {
        // The row is selected before `before` is taken. Then SELECT_COMMAND goes to the list's own
        // listener, as pressing select on the device would.
        list.setSelectedIndex(index, true);
        Displayable before = current();
        ((javax.microedition.lcdui.CommandListener) list).commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        return shown(next, before);
    }

    static RouteScreen routeList(int category, Waypoint... points) throws InterruptedException {
        // Fills slots from 0 and sets the last index for route (29) and track (30). For own points
        // (31) the caller sets myPointsLastIndex itself, as a15 does. With no points the index
        // becomes -1, an empty list.
        for (int i = 0; i < points.length; i++) AppData.instance.categories[category].points[i] = points[i];
        if (category == 29) AppData.routeLastIndex = points.length - 1;
        if (category == 30) AppData.trackLastIndex = points.length - 1;
        CategoryList list = categories();
        // The command is chosen by category: route, track, otherwise own points.
        list.commandAction(category == 29 ? GeoNavigator.commandRoute : category == 30 ? GeoNavigator.commandTrack : GeoNavigator.commandMyPoints, list);
        return shown(RouteScreen.class, list);
    }

    static String[] storedNames(String store) throws Exception {
        // Creates the store if it is missing, so an empty list reads as zero names.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        String[] names = new String[rs.getNumRecords()];
        // RMS record ids start at 1. Reading ids 1..n expects no gaps, and only the first UTF
        // string of each record, the name, is read.
        for (int i = 0; i < names.length; i++) names[i] = new DataInputStream(new ByteArrayInputStream(rs.getRecord(i + 1))).readUTF();
        rs.closeRecordStore();
        return names;
    }

    @Test
    public void a01_startLoadsOverviewPoints() {
        assertSame(map, current());
        // Overview data: category 0 holds three places, category 4 four peaks, category 3 none.
        assertEquals(3, AppData.instance.categories[0].points.length);
        assertEquals(4, AppData.instance.categories[4].points.length);
        Waypoint vihren = place("вр.:Вихрен");
        // x and y are grid indices: 10557 and 11035 are 41°46'04" N 23°23'57" E by the conversions
        // in MapRulesTest. z is the height in metres.
        assertEquals(10557, vihren.x);
        assertEquals(11035, vihren.y);
        assertEquals(2914, vihren.z);
        assertEquals(0, AppData.instance.categories[3].points.length);
    }

    @Test
    public void a02_categoryListShowsPlacesSortedAndOpensOne() throws Exception {
        CategoryList list = categories();
        // Row 0 lists everything, rows 1..6 the place categories, and the last three rows are
        // route, track and own points.
        assertEquals(java.util.Arrays.asList("Всички обекти", "големи градове", "малки градове", "върхове,могили", "извори",
                "хижи,хотели", "църкви,манастири", "маршрут", "следа", "мои точки"), rows(list));
        RouteScreen peaks = select(list, 3, RouteScreen.class);
        assertEquals(java.util.Arrays.asList("вр.:Вихрен", "вр.:Голям Перелик", "вр.:Мусала", "вр.:Черни връх"), rows(peaks));
        // Row 1 of the sorted peaks is Голям Перелик. Its form's item 1 is latitude, longitude and
        // height, each on its own line.
        PositionForm form = select(peaks, 1, PositionForm.class);
        assertEquals("Гео данни:", form.getTitle());
        assertEquals("N:41°36'10\"\nE:24°34'21\"\n2191m\n\n", item(form, 1));
        // Opening a place also centres the map on it. poiX is Перелик's x (14781) in map
        // coordinates, and the view origin lies half a screen to the left and above.
        assertEquals(MapCanvas.toMapCoord(14781), MapCanvas.poiX);
        assertEquals(MapCanvas.poiX, map.x + map.getWidth() / 2);
        assertEquals(MapCanvas.poiY, map.y + map.getHeight() / 2);

        // a category whose array holds one point and a free slot
        AppData.instance.categories[12].points = new Waypoint[] {place("Бистрица"), null};
        // Row 4 ("извори") shows category 12. The trailing null slot gives no row.
        assertEquals(java.util.Arrays.asList("Бистрица"), rows(select(categories(), 4, RouteScreen.class)));
    }

    @Test
    public void a03_allObjectsSortedAndPrefixSearch() throws Exception {
        AllObjectsList all = select(categories(), 0, AllObjectsList.class);
        List<String> names = rows(all);
        // Thirteen places across the overview categories, in Java String order (UTF-16 code
        // units), which the sort below reproduces.
        assertEquals(13, names.size());
        List<String> sorted = new ArrayList<String>(names);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, names);
        assertTrue(names.contains("Рилски манастир") && names.contains("х.Вихрен"));
        PositionForm form = select(all, names.indexOf("Рилски манастир"), PositionForm.class);
        assertTrue(item(form, 1).contains("1147m"));

        all = select(categories(), 0, AllObjectsList.class);
        all.commandAction(GeoNavigator.commandSearch, all);
        PrefixSearchBox search = shown(PrefixSearchBox.class, all);
        // "вр.:М" selects the first row with that prefix and returns to the same list object, not
        // a new one.
        search.setString("вр.:М");
        search.commandAction(GeoNavigator.commandSearch, search);
        assertSame(all, shown(AllObjectsList.class, search));
        assertEquals("вр.:Мусала", all.getString(all.getSelectedIndex()));
        all.commandAction(GeoNavigator.commandSearch, all);
        search = shown(PrefixSearchBox.class, all);
        // A prefix with no match shows an alert naming it instead of returning to the list.
        search.setString("Zz");
        search.commandAction(GeoNavigator.commandSearch, search);
        assertEquals("не е открито Zz", shown(Alert.class, search).getString());

        // a detail tile holds fewer than four places
        nav.loadFiles("36B0.2AF8", "", 0);
        // Loading this detail tile replaces the overview places, and only two rows remain.
        assertEquals(java.util.Arrays.asList("Мугла", "вр.:Голям Перелик"), rows(select(categories(), 0, AllObjectsList.class)));

        // empty slots, one of them first of all, are no rows
        nav.loadFiles("0", "", 0);
        // One null slot replaces the three cities, and a null slot follows the four peaks: 13 - 3
        // leaves 10 rows. Row 9 opening х.Вихрен shows rows map to places, not to array slots.
        AppData.instance.categories[0].points = new Waypoint[1];
        Waypoint[] peaks = AppData.instance.categories[4].points;
        AppData.instance.categories[4].points = new Waypoint[] {peaks[0], peaks[1], peaks[2], peaks[3], null};
        all = select(categories(), 0, AllObjectsList.class);
        assertEquals(10, all.size());
        assertEquals("х.Вихрен", all.getString(9));
        assertEquals("х.Вихрен", ((TextField) select(all, 9, PositionForm.class).get(0)).getString());
    }

    @Test
    public void a04_objectsWithNamesFilter() throws Exception {
        RouteScreen springs = select(categories(), 4, RouteScreen.class);
        assertEquals(java.util.Arrays.asList("Бистрица", "извор: Бъндерица"), rows(springs));
        // The filter drops "извор: Бъндерица" from the rows only. Category 12 still holds both
        // points, as the checks below show.
        springs.commandAction(GeoNavigator.commandObjectsByName, springs);
        assertEquals(java.util.Arrays.asList("Бистрица"), rows(springs));
        assertEquals(2, AppData.instance.categories[12].points.length);
        assertNotNull(AppData.instance.categories[12].points[0]);
        assertNotNull(AppData.instance.categories[12].points[1]);
        springs.commandAction(GeoNavigator.commandAllObjects, springs);
        assertEquals(java.util.Arrays.asList("Бистрица", "извор: Бъндерица"), rows(springs));
        // With the filter on, row 0 still opens the place it shows.
        springs.commandAction(GeoNavigator.commandObjectsByName, springs);
        assertEquals("Бистрица", ((TextField) select(springs, 0, PositionForm.class).get(0)).getString());

        // The filter switched on above still holds for the route list. Of two route points only
        // х.Алеко is listed, and row 0 opens it (1810 m), not the first slot.
        RouteScreen route = routeList(29, place("извор: Бъндерица"), place("х.Алеко"));
        assertEquals(java.util.Arrays.asList("х.Алеко"), rows(route));
        PositionForm form = select(route, 0, PositionForm.class);
        assertTrue(item(form, 1).contains("1810m"));
    }

    static boolean hasColour(Image image, int rgb) {
        // Reads every pixel and compares only the low 24 bits, so alpha is ignored.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++) if ((pixels[i] & 0xffffff) == rgb) return true;
        return false;
    }

    /** Centres the map on a place and zooms in with "Приближи" down to the scale divisor. */
    static void zoomTo(String label, int divisor) {
        // Each zoom step is followed by a paint, as the screen would redraw. The loop stops once
        // the divisor is at or below the target.
        map.showPlace(place(label));
        paint();
        while (AppData.scaleDivisor > divisor) {
            map.commandAction(GeoNavigator.commandZoomIn, map);
            paint();
        }
    }

    @Test
    public void a05_zoomLoadsTilesAndKeysMoveTheView() throws Exception {
        // Contour lines are switched on only here and switched off in the finally block, so later
        // tests paint and load without them.
        GeoNavigator.flagContours = true;
        try {
            zoomTo("вр.:Голям Перелик", 4);
            // At divisor 4 the contour tile holds four lines. The first is the 2100 m line with 13
            // points. Category 2 now holds the detail tile's Мугла, and the overview category 0 is
            // empty.
            Segment[] lines = AppData.instance.contours[0].entries;
            assertEquals(4, lines.length);
            assertEquals(2100, lines[0].elevation);
            assertEquals(13, lines[0].points.length);
            assertEquals("Мугла", AppData.instance.categories[2].points[0].label);
            assertEquals(0, AppData.instance.categories[0].points.length);
            // the 1800 m line in its colour
            assertTrue(hasColour(paint(), 0xf8f8cf - 256 * 120 - 120));

            zoomTo("вр.:Голям Перелик", 1);
            // At divisor 1 the same 2100 m line carries 25 points, a finer outline.
            assertEquals(25, AppData.instance.contours[0].entries[0].points.length);
            // Converting the centre back to world scale lands within 32 units of Перелик's x.
            assertEquals(14781, MapCanvas.toWorldScale(MapCanvas.poiX), 32);
            // At divisor 1 a further zoom-in raises the zoom factor to 2 instead of lowering the
            // divisor.
            map.commandAction(GeoNavigator.commandZoomIn, map);
            assertEquals(2, MapCanvas.zoom);

            while (AppData.scaleDivisor < 8) map.commandAction(GeoNavigator.commandZoomOut, map);
            assertEquals(3, AppData.instance.categories[0].points.length);
            assertEquals(0, AppData.instance.categories[2].points.length);
        } finally {
            GeoNavigator.flagContours = false;
        }

        int x = map.x;
        // Key 6 shifts the view 30 pixels right, and the point of interest stays at the screen
        // centre.
        map.keyReleased(Canvas.KEY_NUM6);
        assertEquals(x + 30, map.x);
        assertEquals(map.x + map.getWidth() / 2, MapCanvas.poiX);
        int poiY = MapCanvas.poiY;
        // DOWN is sent as its key code, and the point of interest moves one moveStep down.
        map.keyReleased(map.getKeyCode(Canvas.DOWN));
        assertEquals(poiY + MapCanvas.moveStep, MapCanvas.poiY);

        map.commandAction(GeoNavigator.commandFullScreen, map);
        paint();
        // the view is turned clockwise: the screen's top right corner shows the map's top left
        GeoNavigator.flagTouch = true;
        // flagTouch is on only for this press. The press at x = width - 10, y = 20 maps to map x =
        // map.x + 20 (from screen y) and map y = map.y + 9, the distance from the right edge less
        // one.
        map.pointerPressed(map.getWidth() - 10, 20);
        GeoNavigator.flagTouch = false;
        assertEquals(map.x + 20, MapCanvas.poiX);
        assertEquals(map.y + 9, MapCanvas.poiY);
        // The same command switches full screen back off.
        map.commandAction(GeoNavigator.commandFullScreen, map);

        // each place shown replaces the repaint timer of the one before
        int timers = timerThreads();
        for (int i = 0; i < 3; i++) map.showPlace(place("Варна"));
        for (int i = 0; i < 20 && timerThreads() > timers + 1; i++) Thread.sleep(50);
        assertTrue(timerThreads() <= timers + 1);
        // One paint with the compass drawn, then the flag goes back off for later tests.
        GeoNavigator.flagCompass = true;
        paint();
        GeoNavigator.flagCompass = false;
    }

    static int timerThreads() {
        int n = 0;
        // java.util.Timer names its threads "Timer-" followed by a number.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.isAlive() && t.getName().startsWith("Timer-")) n++;
        return n;
    }

    @Test
    public void a06_coordinatesAtTheCursor() throws Exception {
        zoomTo("вр.:Голям Перелик", 1);
        // World coordinates of the screen centre before moving the cursor.
        int x = MapCanvas.toWorldScale(MapCanvas.poiX), y = MapCanvas.toWorldScale(MapCanvas.poiY);
        // At divisor 1, 15 RIGHT presses move the pin 15 world units, as the check on pinX below
        // expects.
        for (int i = 0; i < 15; i++) map.keyReleased(map.getKeyCode(Canvas.RIGHT));
        Displayable before = current();
        // "#" on the map opens the coordinates form for the cursor. Field 0 names the nearest
        // place.
        map.keyReleased(Canvas.KEY_POUND);
        PositionForm form = shown(PositionForm.class, before);
        assertEquals("Координати", form.getTitle());
        assertEquals(x + 15, MapCanvas.pinX);
        assertEquals(y, MapCanvas.pinY);
        assertEquals("вр.:Голям Перелик", ((TextField) form.get(0)).getString());
        // no place stands there: the height comes from the contour lines around the peak
        assertEquals(2100, PositionForm.altitude);
        // Item 1 is the formatted position, the height and two newlines.
        assertEquals(GeoFormat.formatPosition(y, x + 15) + "\n2100m\n\n", item(form, 1));
    }

    @Test
    public void a07_azimuthDialAndItsForm() throws Exception {
        // The azimuth command switches the canvas to screen 1, the dial. The paint sets lastAngle.
        map.commandAction(GeoNavigator.commandAzimut, map);
        assertEquals(1, MapCanvas.screen);
        paint();
        int angle = MapCanvas.lastAngle;
        // Key 4 turns the dial by 5. Both sides are taken mod 360, so a turn past 359 wraps, e.g.
        // 358 becomes 3.
        map.keyReleased(Canvas.KEY_NUM4);
        assertEquals(5, MapCanvas.azY);
        paint();
        assertEquals((angle + 5) % 360, MapCanvas.lastAngle % 360);

        Displayable before = current();
        map.commandAction(GeoNavigator.commandAzimutInput, map);
        PositionForm form = shown(PositionForm.class, before);
        assertEquals("Азимут", form.getTitle());
        assertEquals("азимут: " + MapCanvas.lastAngle + "\n\n", item(form, 1));
        // "#" on the dial opens a new "Азимут" form, another object than the one already open.
        map.keyReleased(Canvas.KEY_POUND);
        assertEquals("Азимут", shown(PositionForm.class, form).getTitle());
        map.commandAction(GeoNavigator.commandMap, map);
        assertEquals(0, MapCanvas.screen);
    }

    @Test
    public void a08_markersAndDistances() throws Exception {
        // Each marker command copies the shown place's position, name and height into marker A or
        // B.
        act(geoData("вр.:Вихрен"), GeoNavigator.commandMarkerA);
        PositionForm b = act(geoData("х.Алеко"), GeoNavigator.commandMarkerB);
        assertEquals(10557, MapCanvas.markerAX);
        assertEquals(2914, MapCanvas.markerAAltitude);
        // Item 2 lists both markers with name, position and height.
        assertEquals("Репер A:\nвр.:Вихрен:\nN:41°46'04\"\nE:23°23'57\"\nвисочина: 2914 m\nРепер B:\nх.Алеко:\nN:42°35'10\"\nE:23°17'30\"\nвисочина: 1810 m",
                item(b, 2));
        // Height differences are the marker's height less this place's: A 2914 - 2290 = 624, B
        // 1810 - 2290 = -480, and A to B 1810 - 2914 = -1104.
        PositionForm peak = act(geoData("вр.:Черни връх"), GeoNavigator.commandDistances);
        assertEquals("\nразстояние до A:89.118 km , денив.  624 m \nразстояние до B:2.705 km , денив.  -480 m "
                + "\nразстояние от А до B :91.462 km; , денив.  -1104 m ", item(peak, 3));
        // Clear resets both markers to -1, and a later form's item 2 is just a newline.
        act(peak, GeoNavigator.commandClear);
        assertEquals(-1, MapCanvas.markerAX);
        assertEquals(-1, MapCanvas.markerBX);
        assertEquals(-1, MapCanvas.markerBAltitude);
        assertEquals("\n", item(geoData("вр.:Мусала"), 2));
    }

    static void bearing(int angle, javax.microedition.lcdui.Command marker) throws InterruptedException {
        // Sets the dial angle directly instead of turning the dial. The marker command given on
        // the azimuth form is how a bearing reaches a marker.
        MapCanvas.lastAngle = angle;
        Displayable before = current();
        map.commandAction(GeoNavigator.commandAzimutInput, map);
        act(shown(PositionForm.class, before), marker);
    }

    @Test
    public void a09_triangulation() throws Exception {
        // Without two markers and their bearings, triangulation only shows this message.
        PositionForm form = act(geoData("вр.:Вихрен"), GeoNavigator.commandTriangulate);
        assertEquals("за триангулачно привързване трябва да зададете два репера и дирекционните ъгли до тях", item(form, 1));
        act(form, GeoNavigator.commandMarkerA);
        act(geoData("х.Вихрен"), GeoNavigator.commandMarkerB);
        // A is seen to the north, B to the east: the spot lies south of A and west of B
        bearing(0, GeoNavigator.commandMarkerA);
        bearing(90, GeoNavigator.commandMarkerB);
        // Setting a bearing leaves marker A's position unchanged.
        assertEquals(10557, MapCanvas.markerAX);
        form = act(geoData("вр.:Мусала"), GeoNavigator.commandTriangulate);
        assertEquals(10557, MapCanvas.pinX);
        // The pin takes A's x from the due-north bearing. 11036 is one row south of A (rows grow
        // southward), on B's east-west line from the due-east bearing.
        assertEquals(11036, MapCanvas.pinY);
        assertEquals("Координати:\n" + GeoFormat.formatPosition(MapCanvas.pinY, MapCanvas.pinX), item(form, 1));
    }

    @Test
    public void a10_transitionsFromAPoint() throws Exception {
        // Durations come from formatDuration: 180 min prints "3 h " with its space, 90 min prints
        // "1 h 30 min".
        assertEquals("\nпреходи до:\nвр.:Вихрен: 3 h , 4 km  964 m", item(act(geoData("х.Вихрен"), GeoNavigator.commandTransitions), 3));
        assertEquals("\nпреходи до:\nх.Алеко: 1 h 30 min, 3 km  480 m", item(act(geoData("вр.:Черни връх"), GeoNavigator.commandTransitions), 3));
        // A place with no transitions leaves item 3 empty.
        assertEquals("", item(act(geoData("Варна"), GeoNavigator.commandTransitions), 3));
    }

    @Test
    public void a11_coordinateEditor() throws Exception {
        PositionForm form = act(geoData("вр.:Вихрен"), GeoNavigator.commandCoordinates);
        TextField[] f = new TextField[10];
        // Field 1 is the height, fields 3..5 latitude degrees, minutes and seconds, and fields
        // 7..9 the same for longitude.
        for (int i : new int[] {1, 3, 4, 5, 7, 8, 9}) f[i] = (TextField) form.get(i);
        assertEquals("2914 41 46 4 23 23 57", f[1].getString() + " " + f[3].getString() + " " + f[4].getString() + " " + f[5].getString()
                + " " + f[7].getString() + " " + f[8].getString() + " " + f[9].getString());
        // A blank seconds field counts as 0, and longitude minutes change from 23 to 24.
        f[5].setString("");
        f[8].setString("24");
        // OK moves the pin to the edited grid indices and centres the map on them. Item 1 shows
        // the new position with the height unchanged.
        act(form, GeoNavigator.commandOk);
        assertEquals(GeoFormat.longitudeToIndex(23, 24, 57), MapCanvas.pinX);
        assertEquals(GeoFormat.latitudeToIndex(41, 46, 0), MapCanvas.pinY);
        assertEquals(MapCanvas.toMapCoord(MapCanvas.pinX), MapCanvas.poiX);
        assertEquals("N:41°46'00\"\nE:23°24'57\"\n2914m\n\n", item(form, 1));
    }

    @Test
    public void a12_addToRouteTrackAndOwnPoints() throws Exception {
        // Paints once before the add commands run on the form.
        paint();
        PositionForm form = act(geoData("вр.:Вихрен"), GeoNavigator.commandAddToRoute);
        assertEquals(java.util.Arrays.asList("вр.:Вихрен"), rows(shown(RouteScreen.class, form)));
        // Route points go to the record store "mGeoNavigator.rou", one record per point.
        assertArrayEquals(new String[] {"вр.:Вихрен"}, storedNames("mGeoNavigator.rou"));

        form = act(geoData("х.Алеко"), GeoNavigator.commandAddToTrack);
        shown(RouteScreen.class, form);
        Calendar now = Calendar.getInstance();
        String label = AppData.instance.categories[30].points[0].label;
        // A track point's label is the place, " :: ", a time part and "/year-month-day" without
        // zero padding. Its timestamp is in seconds.
        assertTrue(label, label.startsWith("х.Алеко :: "));
        assertTrue(label, label.endsWith("/" + now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH)));
        assertEquals(System.currentTimeMillis() / 1000, AppData.instance.timestamps[0], 5);
        assertArrayEquals(new String[] {label}, storedNames("mGeoNavigator.tra"));
        form = select(routeList(30), 0, PositionForm.class);
        // Opened from the track, field 0 holds the place part and item 1 starts with the rest of
        // the label. "х.Алеко :: " is 11 characters, hence substring(11).
        assertEquals("х.Алеко\n", ((TextField) form.get(0)).getString());
        assertTrue(item(form, 1), item(form, 1).startsWith(label.substring(11) + "\nN:42°35'10\""));

        form = act(geoData("Банско"), GeoNavigator.commandAddToMyPoints);
        assertEquals(java.util.Arrays.asList("Банско"), rows(shown(RouteScreen.class, form)));
        assertArrayEquals(new String[] {"Банско"}, storedNames("mGeoNavigator.wpt"));

        // 99 is the last of the route's 100 slots. A further add shows "няма памет" and leaves the
        // index unchanged.
        AppData.routeLastIndex = 99;
        form = act(geoData("София"), GeoNavigator.commandAddToRoute);
        assertEquals("няма памет", item(form, 3));
        assertEquals(99, AppData.routeLastIndex);
    }

    /** Whether the screen offers the command; MicroEmulator keeps the list package-private. */
    static boolean offers(Displayable screen, javax.microedition.lcdui.Command command) throws Exception {
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // The reflected method returns a Vector. contains matches the same static Command objects
        // the MIDlet adds.
        return ((java.util.Vector<?>) commands.invoke(screen)).contains(command);
    }

    @Test
    public void a13_routeAndTrackReports() throws Exception {
        // Empty route and track lists do not offer the transitions report.
        assertFalse(offers(routeList(29), GeoNavigator.commandTransitions));
        assertFalse(offers(routeList(30), GeoNavigator.commandTransitions));
        RouteScreen route = routeList(29, place("х.Алеко"), place("вр.:Черни връх"));
        route.commandAction(GeoNavigator.commandTransitions, route);
        // Each leg shows distance, signed height difference and road time, then a total section
        // repeats the sums between first and last point.
        assertEquals(java.util.Arrays.asList("х.Алеко", "разст.: 2.705 km", "денив. +480 m", "(по път:  1 h 30 min, 3 km  480 m)", "вр.:Черни връх",
                "", " *** ОБЩО *** ", "х.Алеко", "разст.: 2.705 km", "денив. +480 m", "(кратък път:  1 h 30 min, 3 km  480 m)", "вр.:Черни връх"),
                rows(route));

        // Times in seconds. Leg 1 takes 4600 - 1000 = 3600 s, so 2.705 km/h. Leg 2 takes 600 s
        // between the same two coordinates, counted as a stay. Total 4200 s is 01:10:00, and the
        // average uses moving time only: 2.705 km in 1 h.
        AppData.instance.timestamps[0] = 1000;
        AppData.instance.timestamps[1] = 4600;
        AppData.instance.timestamps[2] = 5200;
        RouteScreen track = routeList(30, place("х.Алеко"), place("вр.:Черни връх"), place("вр.:Черни връх"));
        track.commandAction(GeoNavigator.commandTransitions, track);
        assertEquals(java.util.Arrays.asList("х.Алеко", "разст.: 2.705 km", "денив. +480 m", "(по път:  1 h 30 min, 3 km  480 m)", "време: 01:00:00",
                "скорост: 2.705 km/h", "вр.:Черни връх", "време: 00:10:00", "вр.:Черни връх", "", " *** ОБЩО *** ", "х.Алеко", "разст.: 2.705 km",
                "денив. +480 m", "време: 01:10:00", "ср.скорост: 2.705 km/h", "движение: 01:00:00", "престой: 00:10:00",
                "(кратък път:  1 h 30 min, 3 km  480 m)", "вр.:Черни връх"), rows(track));
    }

    @Test
    public void a14_navigationFromTheLastTrackPoint() throws Exception {
        routeList(29, place("х.Алеко"), place("вр.:Черни връх"));
        // The track takes 600 s for 0.769 km, 4.615 km/h. The 2.705 km left to Черни връх take
        // 2.705 / 4.615 h, about 2110 s, i.e. 00:35:10.
        AppData.instance.timestamps[0] = 0;
        AppData.instance.timestamps[1] = 600;
        RouteScreen track = routeList(30, place("Бистрица"), place("х.Алеко"));
        track.commandAction(GeoNavigator.commandNavigation, track);
        assertEquals(java.util.Arrays.asList("Бистрица", "разст.: 0.769 km", "преди 00:10:00", "скорост: 4.615 km/h", "х.Алеко",
                "разст.: 2.705 km", "денив. +480 m", "(по път:  1 h 30 min, 3 km  480 m)", "време: 00:35:10", "вр.:Черни връх",
                "", "* пристигане след: *", "разст.: 2.705 km", "денив. 480 m", "време: 00:35:10"), rows(track));

        // one track point: the legs start from it
        AppData.instance.categories[30].points[1] = null;
        track = routeList(30, place("х.Алеко"));
        track.commandAction(GeoNavigator.commandNavigation, track);
        assertEquals(java.util.Arrays.asList("х.Алеко", "разст.: 2.705 km", "денив. +480 m"), rows(track).subList(0, 3));
    }

    @Test
    public void a15_reorderAndDeleteRoutePoints() throws Exception {
        RouteScreen route = routeList(29, place("Банско"), place("София"), place("Варна"));
        route.setSelectedIndex(2, true);
        // Each reorder, reverse and delete rebuilds the list as a new screen and rewrites the
        // store.
        route.commandAction(GeoNavigator.commandObjectUp, route);
        route = shown(RouteScreen.class, route);
        assertEquals(java.util.Arrays.asList("Банско", "Варна", "София"), rows(route));
        assertArrayEquals(new String[] {"Банско", "Варна", "София"}, storedNames("mGeoNavigator.rou"));
        route.setSelectedIndex(2, true);
        // Down on the last row changes nothing, neither rows nor stored names.
        route.commandAction(GeoNavigator.commandObjectDown, route);
        route = shown(RouteScreen.class, route);
        assertEquals(java.util.Arrays.asList("Банско", "Варна", "София"), rows(route));
        assertArrayEquals(new String[] {"Банско", "Варна", "София"}, storedNames("mGeoNavigator.rou"));
        route.setSelectedIndex(0, true);
        route.commandAction(GeoNavigator.commandObjectDown, route);
        route = shown(RouteScreen.class, route);
        assertEquals(java.util.Arrays.asList("Варна", "Банско", "София"), rows(route));
        route.commandAction(GeoNavigator.commandReverse, route);
        route = shown(RouteScreen.class, route);
        assertEquals(java.util.Arrays.asList("София", "Банско", "Варна"), rows(route));
        route.setSelectedIndex(1, true);
        // Deleting row 1 shifts later points up and lowers the last index to 1.
        route.commandAction(GeoNavigator.commandDelete, route);
        route = shown(RouteScreen.class, route);
        assertEquals(java.util.Arrays.asList("София", "Варна"), rows(route));
        assertEquals(1, AppData.routeLastIndex);
        assertArrayEquals(new String[] {"София", "Варна"}, storedNames("mGeoNavigator.rou"));

        // own points turn over by their own count, whatever the track holds
        AppData.instance.categories[31].points[0] = place("Банско");
        AppData.instance.categories[31].points[1] = place("Варна");
        AppData.myPointsLastIndex = 1;
        RouteScreen own = routeList(31);
        own.commandAction(GeoNavigator.commandReverse, own);
        assertEquals(java.util.Arrays.asList("Варна", "Банско"), rows(shown(RouteScreen.class, own)));
        assertArrayEquals(new String[] {"Варна", "Банско"}, storedNames("mGeoNavigator.wpt"));
    }

    @Test
    public void a16_infoSettingsAndDelete() throws Exception {
        // Five route points, saved before the info form reads the counts.
        for (int i = 0; i < 5; i++) AppData.instance.categories[29].points[i] = place("София");
        AppData.routeLastIndex = 4;
        nav.saveData();
        Displayable before = current();
        map.commandAction(GeoNavigator.commandOption, map);
        InfoForm info = shown(InfoForm.class, before);
        info.commandAction(GeoNavigator.commandInfo, info);
        // Free counts come from each list's capacity: route 100, track 100, own points 50.
        assertEquals("памет точки:\nмаршрут:\n5 заети / 95 свободни\nследа:\n0 заети / 100 свободни\nмои точки:\n0 заети / 50 свободни\n", item(info, 0));

        info.commandAction(GeoNavigator.commandSettings, info);
        ChoiceGroup options = (ChoiceGroup) info.get(1);
        // Row 0 is the grid and row 1 the contour lines, going by the flags checked after OK.
        assertEquals(8, options.size());
        options.setSelectedIndex(0, false);
        options.setSelectedIndex(1, true);
        info.commandAction(GeoNavigator.commandOk, info);
        // OK applies the choices, saves them and empties the choice group.
        assertEquals(0, options.size());
        assertFalse(GeoNavigator.flagGrid);
        assertTrue(GeoNavigator.flagContours);
        GeoNavigator.flagGrid = true;
        GeoNavigator.flagContours = false;
        nav.loadSettings();
        assertFalse(GeoNavigator.flagGrid);
        assertTrue(GeoNavigator.flagContours);
        // Restores grid on and contours off and saves them, so later loads of the settings get
        // these values.
        GeoNavigator.flagGrid = true;
        GeoNavigator.flagContours = false;
        nav.saveSettings();

        info.commandAction(GeoNavigator.commandDelete, info);
        // Delete lists each list with its count. Choosing the route and OK empties its slots,
        // index and store.
        assertEquals("маршрут: 5", options.getString(0));
        options.setSelectedIndex(0, true);
        info.commandAction(GeoNavigator.commandOk, info);
        assertEquals(-1, AppData.routeLastIndex);
        assertNull(AppData.instance.categories[29].points[0]);
        assertEquals(0, storedNames("mGeoNavigator.rou").length);
    }

    @Test
    public void a17_listsAndTimesPersist() throws Exception {
        Waypoint[][] lists = {{place("Банско"), place("София")}, {place("х.Алеко"), place("вр.:Черни връх")}, {place("Варна")}};
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < lists[c].length; i++) AppData.instance.categories[29 + c].points[i] = lists[c][i];
        }
        AppData.routeLastIndex = 1;
        AppData.trackLastIndex = 1;
        AppData.myPointsLastIndex = 0;
        AppData.instance.timestamps[1] = 700;
        nav.saveData();
        // reset empties the lists in memory and the timestamp is zeroed, so all values below must
        // come from storage.
        reset();
        AppData.instance.timestamps[1] = 0;
        // loadSettings also reads the three lists, their last indices and the track timestamps.
        nav.loadSettings();
        assertEquals(1, AppData.routeLastIndex);
        assertEquals(1, AppData.trackLastIndex);
        assertEquals(0, AppData.myPointsLastIndex);
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < lists[c].length; i++) {
                Waypoint p = AppData.instance.categories[29 + c].points[i];
                // Compares label and coordinates as one string, so a loaded point need not be the
                // same object.
                assertEquals(lists[c][i].label + lists[c][i].x + lists[c][i].y + lists[c][i].z, p.label + p.x + p.y + p.z);
            }
        }
        assertEquals(700, AppData.instance.timestamps[1]);
    }

    @Test
    public void a18_missingTileKeepsTheLoadedPoints() {
        Waypoint[] peaks = AppData.instance.categories[4].points;
        Segment[] lines = AppData.instance.contours[0].entries;
        // A tile name with no data file leaves the loaded arrays in place, the very same objects.
        nav.loadFiles("0000.0000", "0000.0000", 2);
        assertSame(peaks, AppData.instance.categories[4].points);
        assertSame(lines, AppData.instance.contours[0].entries);
    }

    @Test
    public void z_exitEndsTheMidlet() {
        // Sorts last under NAME_ASCENDING. After exit the instance is null.
        map.commandAction(GeoNavigator.commandExit, map);
        assertNull(GeoNavigator.getInstance());
    }
}
