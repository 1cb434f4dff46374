/**
 * Looks up sine and cosine as integers from a fixed table of 72 rows, one per 5-degree step. cos
 * returns column 0 and sin returns column 1, and create builds the table once per instance.
 */
public final class SinCosTable {
    private int[][] table;

    private SinCosTable(final int[][] table) {
        this.table = table;
    }

    public final static SinCosTable create() {
        int[][] table = new int[][] {
                { 1000, 0 }, { 996, 87 }, { 985, 174 }, { 966, 259 }, { 940, 342 }, { 906, 423 }, { 866, 500 }, { 819, 574 }, { 766, 643 }, { 707, 707 },
                { 643, 766 }, { 574, 819 }, { 500, 866 }, { 423, 906 }, { 342, 940 }, { 259, 966 }, { 174, 985 }, { 87, 996 }, { 0, 1000 }, { -87, 996 },
                { -174, 985 }, { -259, 966 }, { -342, 940 }, { -423, 906 }, { -500, 866 }, { -574, 819 }, { -643, 766 }, { -707, 707 }, { -766, 643 },
                { -819, 574 }, { -866, 500 }, { -906, 423 }, { -940, 342 }, { -966, 259 }, { -985, 174 }, { -996, 87 }, { -1000, 0 }, { -996, -87 },
                { -985, -174 }, { -966, -259 }, { -940, -342 }, { -906, -423 }, { -866, -500 }, { -819, -574 }, { -766, -643 }, { -707, -707 },
                { -643, -766 }, { -574, -819 }, { -500, -866 }, { -423, -906 }, { -342, -940 }, { -259, -966 }, { -174, -985 }, { -87, -996 },
                { 0, -1000 }, { 87, -996 }, { 174, -985 }, { 259, -966 }, { 342, -940 }, { 423, -906 }, { 500, -866 }, { 574, -819 }, { 643, -766 },
                { 707, -707 }, { 766, -643 }, { 819, -574 }, { 866, -500 }, { 906, -423 }, { 940, -342 }, { 966, -259 }, { 985, -174 }, { 996, -87 }, };
        return new SinCosTable(table);
    }

    /**
     * Folds any angle into 0..359, then divides by 5 with truncation: 47 gives row 9, and -10
     * becomes 350 and gives row 70, so angles between steps round down.
     */
    private static int angleToIndex(int angle) {
        while (angle >= 360) {
            angle -= 360;
        }
        while (angle < 0) {
            angle += 360;
        }
        return angle / 5;
    }

    public final int sin(final int angle) {
        // Returns the table integer itself; e.g. sin(47) returns row 9's column 1.
        return table[angleToIndex(angle)][1];
    }

    public final int cos(final int angle) {
        return table[angleToIndex(angle)][0];
    }
}
