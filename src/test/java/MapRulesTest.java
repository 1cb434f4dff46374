/*
 * Plain static calls on GeoFormat, SinCosTable and Waypoint, without the emulator, pinning the
 * values the MIDlet's screens print.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on: grid conversions, distances, formats, markers, angles and names. */
public class MapRulesTest {

    @Test
    public void gridIndexAndDegreesConvertBothWays() {
        // Вихрен, 41°46'04" N 23°23'57" E
        assertEquals(11035, GeoFormat.latitudeToIndex(41, 46, 4));
        // Columns count seconds east of 20°28'00": 2°55'57" = 7200 + 3300 + 57 = 10557.
        assertEquals(10557, GeoFormat.longitudeToIndex(23, 23, 57));
        assertArrayEquals(new int[] {41, 46, 4}, GeoFormat.latitudeParts(11035));
        assertArrayEquals(new int[] {23, 23, 57}, GeoFormat.longitudeParts(10557));
        assertEquals("N:41°46'04\"\nE:23°23'57\"", GeoFormat.formatPosition(11035, 10557));
        // the grid's corners
        assertEquals(15239, GeoFormat.latitudeToIndex(40, 36, 0));
        assertArrayEquals(new int[] {20, 28, 0}, GeoFormat.longitudeParts(0));
        assertEquals("44°49'59\"", GeoFormat.formatLatitude(0));
    }

    @Test
    public void durationsAndTimes() {
        // Zero minutes give an empty string. Whole hours keep a trailing space.
        assertEquals("", GeoFormat.formatDuration(0));
        assertEquals("45 min", GeoFormat.formatDuration(45));
        assertEquals("2 h ", GeoFormat.formatDuration(120));
        assertEquals("1 h 30 min", GeoFormat.formatDuration(90));
        assertEquals("01:02:05", GeoFormat.formatTime(3725));
        // Hours do not wrap at 24.
        assertEquals("25:00:00", GeoFormat.formatTime(90000));
    }

    @Test
    public void typeMarkersChooseTheIcon() {
        assertEquals(30, GeoFormat.normalizeType("яз. бент", 9));
        assertEquals(9, GeoFormat.normalizeType("яз.Искър", 9));
        assertEquals(10, GeoFormat.normalizeType("Скакля вдп.", 10));
        assertEquals(38, GeoFormat.normalizeType("р.Искър", 10));
        assertEquals(37, GeoFormat.normalizeType("Мост т.", 20));
        assertEquals(34, GeoFormat.normalizeType("Костенец сп.", 22));
        assertEquals(34, GeoFormat.normalizeType("София г.", 22));
        assertEquals(35, GeoFormat.normalizeType("Варна прист.", 22));
        assertEquals(36, GeoFormat.normalizeType("София лет.", 22));
        // a marker must follow a space, not start the label
        assertEquals(22, GeoFormat.normalizeType(" сп.", 22));
        // Which type a marker gives depends on the base type: "бент" changes type 9 to 30 but
        // leaves 4.
        assertEquals(4, GeoFormat.normalizeType("вр. бент", 4));
    }

    @Test
    public void degreesAreBroughtIntoOneTurn() {
        assertEquals(350, GeoFormat.normalizeDegrees(-10));
        assertEquals(10, GeoFormat.normalizeDegrees(370));
        // 360 stays 360 and 0 stays 0, so both ends of one turn are kept.
        assertEquals(360, GeoFormat.normalizeDegrees(360));
        assertEquals(0, GeoFormat.normalizeDegrees(0));
    }

    @Test
    public void gridDistances() {
        assertEquals(0, GeoFormat.gridDistanceKm(10557, 11035, 10557, 11035));
        // Вихрен to х.Алеко: 91.462 km, in fixed-point tenths of a km
        assertEquals("91.462", net.jscience.math.a.a(GeoFormat.gridDistanceKm(10557, 11035, 10170, 8089) / 10, 3));
        // along one axis: 1000 seconds of latitude are 30.9 km, of longitude 22.9 km
        assertEquals("30.900", net.jscience.math.a.a(GeoFormat.gridDistanceKm(0, 0, 0, 1000) / 10, 3));
        assertEquals("22.900", net.jscience.math.a.a(GeoFormat.gridDistanceKm(1000, 0, 0, 0) / 10, 3));
        // The distance is the same either way round.
        assertEquals(GeoFormat.gridDistanceKm(10170, 8089, 10557, 11035), GeoFormat.gridDistanceKm(10557, 11035, 10170, 8089));
        // the widest span of the map does not overflow
        assertEquals("913.9", net.jscience.math.a.a(GeoFormat.gridDistanceKm(0, 0, 34200, 15240) / 10, 1));
    }

    @Test
    public void sineAndCosineInEveryQuadrant() {
        SinCosTable table = SinCosTable.create();
        // Values are thousandths. Angles outside 0..359, negative or several turns, wrap.
        assertEquals(500, table.sin(30));
        assertEquals(-500, table.cos(120));
        assertEquals(-500, table.sin(210));
        assertEquals(500, table.cos(300));
        assertEquals(-1000, table.sin(-90));
        assertEquals(1000, table.cos(720));
        // 47° falls on the 45° row
        assertEquals(707, table.sin(47));
    }

    @Test
    public void displayNames() {
        // The text up to the first ':' is dropped and the text from the first ',' is cut.
        assertEquals("Вихрен", new Waypoint("вр.:Вихрен", 0, 0, 0).displayName());
        assertEquals("Черни връх", new Waypoint("вр.:Черни връх, Витоша", 0, 0, 0).displayName());
        assertEquals("София", new Waypoint("София, център", 0, 0, 0).displayName());
        assertEquals("Банско", new Waypoint("Банско", 0, 0, 0).displayName());
        // a ':' after the first ',' does not start the name
        assertEquals("х.Алеко", new Waypoint("х.Алеко, тел:123", 0, 0, 0).displayName());
    }
}
