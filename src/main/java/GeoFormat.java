/**
 * Converts integer grid positions to and from degree, minute and second text, and adds helpers for
 * distances, speed, durations, clock times, angles and point type codes. Latitude indexes count
 * down from 15239, which formats as 40°36'00", while longitude index 0 formats as 20°28'00".
 * latitudeToIndex and longitudeToIndex invert these mappings.
 */
public final class GeoFormat {
    public static String formatPosition(int x, int y) {
        return "N:"
                + formatLatitude(x) + "\nE:"
                + formatLongitude(y);
    }

    public static String formatLatitude(int lat) {
        // Index 15239 gives 0 extra seconds, so 40°36'00"; each step down adds one second, so
        // 15179 gives 60 seconds and prints 40°37'00".
        return formatDms(40, 36, 15240 - lat - 1);
    }

    public static int[] latitudeParts(int lat) {
        return toDegreesMinutesSeconds(40, 36, 15240 - lat - 1);
    }

    public static String formatLongitude(int lon) {
        return formatDms(20, 28, lon);
    }

    public static int[] longitudeParts(int lon) {
        return toDegreesMinutesSeconds(20, 28, lon);
    }

    private static String formatDms(int degrees, int minutes, int totalSeconds) {
        int[] parts = toDegreesMinutesSeconds(degrees, minutes, totalSeconds);
        return "" + twoDigits(parts[0]) + "°" + twoDigits(parts[1]) + "'" + twoDigits(parts[2]) + "\"";
    }

    /**
     * Seconds carry into minutes and minutes into degrees: 3725 seconds from 20°28' carry 62
     * minutes with 5 left, then 90 minutes carry 1 degree, giving 21°30'05".
     */
    private static int[] toDegreesMinutesSeconds(int degrees, int minutes, int totalSeconds) {
        int carryMinutes = totalSeconds / 60;
        int seconds = totalSeconds - carryMinutes * 60;
        minutes += carryMinutes;
        int carryDegrees = minutes / 60;
        return new int[] {degrees + carryDegrees, minutes - carryDegrees * 60, seconds };
    }

    public static int latitudeToIndex(int d, int m, int s) {
        // Inverse of formatLatitude: 40°36'00" yields 15240 - (1 + 0) = 15239, the index
        // formatLatitude turns back into that text.
        return 15240 - (1 + ((d * 3600) + (m * 60) + s) - ((40 * 3600) + (36 * 60)));
    }

    public static int longitudeToIndex(int d, int m, int s) {
        return ((d * 3600) + (m * 60) + s) - ((20 * 3600) + (28 * 60));
    }

    /**
     * 125 gives "2 h 5 min", 60 gives "1 h " with a trailing space, and 0 gives an empty string.
     */
    public static String formatDuration(int minutes) {
        int hr = minutes / 60;
        int min = minutes - hr * 60;
        String total = "";
        if (hr > 0) {
            total = total + hr + " h ";
        }
        if (min > 0) {
            total = total + min + " min";
        }
        return total;
    }

    public static int normalizeDegrees(int deg) {
        // Only one step of 360 is added or removed, so 370 becomes 10 and -30 becomes 330, while
        // 360 itself is kept.
        if (deg > 360) {
            deg = deg - 360;
        }
        if (deg < 0) {
            deg = deg + 360;
        }
        return deg;
    }

    // Apply Pythagorean Theorem to calculate the distance between 2 points
    public static long distanceKm(long xDiff, long yDiff) {
        long distance = -1;
        // scale grid steps on each axis
        xDiff *= 229;
        yDiff *= 309;
        if (xDiff < 0) {
            xDiff = xDiff * -1;
        }
        if (yDiff < 0) {
            yDiff = yDiff * -1;
        }
        try {
            // A zero axis sends the other axis alone to a.a; otherwise the sum of squares goes to
            // a.a and then a.c. Any exception makes the result 0, and the final value is divided
            // by 1000 with integer division.
            if (xDiff == 0) {
                distance = net.jscience.math.a.a(yDiff);
            } else if (yDiff == 0) {
                distance = net.jscience.math.a.a(xDiff);
            } else if (xDiff != 0 && yDiff != 0) {
                distance = net.jscience.math.a.a(xDiff * xDiff + yDiff * yDiff);
                distance = net.jscience.math.a.c(distance);
            }
        } catch (Exception e) {
            distance = 0;
        }
        return distance / 1000;
    }

    public static long gridDistanceKm(int elementX, int elementY, int targetX, int targetY) {
        int yDiff = elementY - targetY;

        if (yDiff < 0) {
            yDiff = yDiff * -1;
        }
        int xDiff = elementX - targetX;

        if (xDiff < 0) {
            xDiff = xDiff * -1;
        }
        long distance;
        if (xDiff == 0 && yDiff == 0) {
            distance = 0;
        } else {
            distance = distanceKm(xDiff, yDiff);
        }
        return distance;
    }

    /**
     * Only types 9, 10, 20 and 22 can change, based on marker text in the title; indexOf > 0 means
     * a marker at position 0 does not count. Type 10 becomes 38 unless its marker is present.
     */
    public static int normalizeType(final String title, int type) {
        switch (type) {
            case 9:
                if (title.indexOf(" бент") > 0) {
                    type = 30;
                }
                break;
            case 10:
                if (title.indexOf(" вдп.") > 0) {
                    type = 10;
                } else {
                    type = 38;
                }
                break;
            case 20:
                if (title.indexOf(" т.") > 0) {
                    type = 37;
                }
                break;
            case 22:
                if (title.indexOf(" сп.") > 0 || title.indexOf(" г.") > 0) {
                    type = 34;
                } else if (title.indexOf(" прист.") > 0) {
                    type = 35;
                } else if (title.indexOf(" лет.") > 0) {
                    type = 36;
                }
                break;
        }
        return type;
    }

    public static long averageSpeed(long distance, long time) {
        long speed = -1;
        if (time > 0) {
            // Returns -1 when time is zero or negative; e.g. distance 100 over time 3600 gives
            // 100*3600/10/3600 = 10.
            speed = (distance * 3600 / 10) / time;
        }
        return speed;
    }

    /**
     * Converts seconds to HH:MM:SS format String.
     * @param time in seconds
     * @return pretty formatted time
     */
    public static String formatTime(long time) {
        // Hours are not wrapped at 24: 3725 gives 01:02:05 and 90000 gives 25:00:00.
        int sec = (int) (time % 60);
        int min = (int) ((time / 60) % 60);
        int hour = (int) (time / 3600);
        return twoDigits(hour) + ':' + twoDigits(min) + ':' + twoDigits(sec);
    }

    private static String twoDigits(int i) {
        return (i < 10 ? "0" : "") + i;
    }
}
