/*
 * Builds the shared application state: the fixed point categories, one contour group, a timestamp
 * table and the icon images. It then publishes itself through the static instance. Categories 29,
 * 30 and 31 are the editable lists with preallocated slots, and the static last-index counters
 * hold the index of the last used slot in each, with -1 meaning empty. Icons are loaded in the
 * same order as the categories' icon names, so icons[i] matches categories[i] for the first 32
 * entries.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class AppData
{
	public static AppData instance;

	/**
	 * Read by position, not by icon name: index 28 has name 30, and RouteScreen reads indexes 29,
	 * 30 and 31 through routeLastIndex, trackLastIndex and myPointsLastIndex.
	 */
	PointCategory[] categories;

	TrackGroup[] contours;

    /**
     * Parallel to the 100 slots of category 30: timestamps[j] goes with points[j] of that
     * category, and RouteScreen shifts both together when a point is deleted.
     */
    long[] timestamps = new long[100];
    public static Image[] icons;

	public static boolean filterEnabled = false;

    /**
     * scaleDivisor is the map scale, in world units per map pixel at zoom 1: from 32, the whole
     * map, down to 1.
     */
    static int
        scaleDivisor = 32,
        routeLastIndex = -1,
        trackLastIndex = -1,
        myPointsLastIndex = -1;

    public AppData()
	{
		categories = new PointCategory[] {new PointCategory("големи градове", "00", 0, -1, new Waypoint[0]), new PointCategory("малки градове", "01", 0, 0, new Waypoint[0]), new PointCategory("села,квартали", "02", 0, 1, new Waypoint[0]), new PointCategory("махали,курорти", "03", 0, 2, new Waypoint[0]), new PointCategory("върхове,могили", "04", 8323072, 1, new Waypoint[0]), new PointCategory("седловини,превали", "05", 8323072, 2, new Waypoint[0]), new PointCategory("местности", "06", 8323072, 2, new Waypoint[0]), new PointCategory("скали", "07", 8323072, 2, new Waypoint[0]), new PointCategory("пещери, пропасти", "08", 8323072, 2, new Waypoint[0]), new PointCategory("езера, язовири", "09", 255, 1, new Waypoint[0]), new PointCategory("водопади, реки", "10", 255, 2, new Waypoint[0]), new PointCategory("чешми, кладенци", "11", 255, 2, new Waypoint[0]), new PointCategory("извори", "12", 255, 3, new Waypoint[0]), new PointCategory("морски бряг", "13", 255, 1, new Waypoint[0]), new PointCategory("хижи,хотели", "14", 32512, 1, new Waypoint[0]), new PointCategory("заслони,навеси", "15", 32512, 2, new Waypoint[0]), new PointCategory("къмпинги,места за бивак", "16", 255, 2, new Waypoint[0]), new PointCategory("църкви,манастири", "17", 0, 1, new Waypoint[0]), new PointCategory("паметници", "18", 0, 3, new Waypoint[0]), new PointCategory("руини", "19", 0, 2, new Waypoint[0]), new PointCategory("мостове,тунели", "20", 16711680, 2, new Waypoint[0]), new PointCategory("проходи", "21", 16711680, 2, new Waypoint[0]), new PointCategory("гари,спирки", "22", 16711680, 2, new Waypoint[0]), new PointCategory("лифтове", "23", 0, 3, new Waypoint[0]), new PointCategory("кули,високи сгради", "24", 0, 3, new Waypoint[0]), new PointCategory("маркировка", "25", 0, 3, new Waypoint[0]), new PointCategory("хранене", "26", 0, 3, new Waypoint[0]), new PointCategory("медицинска помощ", "27", 0, 3, new Waypoint[0]), new PointCategory("други", "30", 0, 3, new Waypoint[0]), new PointCategory("маршрут", "28", 0, 3, new Waypoint[100]), new PointCategory("следа", "29", 0, 3, new Waypoint[100]), new PointCategory("мои точки", "31", 0, 2, new Waypoint[50])};
		int i = 0;
		contours = (new TrackGroup[] {new TrackGroup(11501439, new Segment[0])});


        String[] iconNames = new String[]{"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "30", "28", "29", "31", "FF", "FE", "FD", "FC", "FB", "FA", "G0"};
		icons = new Image[iconNames.length];

        // An image that fails to load leaves its slot null, and the loop goes on with the next
        // name.
        for(i = 0; i < iconNames.length; ++i) {
            String path = "/" + iconNames[i] + ".png";

            try {
                icons[i] = Image.createImage(path);
            } catch (IOException e1) {
            }
        }

		// Set last, so instance is published only once categories and icons exist; building
		// another AppData replaces both the instance and the static icons.
		instance = this;
	}
}
