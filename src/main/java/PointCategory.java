/*
 * Bundles a category name, icon and point array. The icon loads from a resource named after
 * iconName, and if loading fails a 9x9 filled green circle is drawn instead.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PointCategory {
    String name;
    Image icon;
    String iconName;
    Waypoint points[];
    int order;

    /**
     * color is unused; the points array length sets the capacity.
     */
    PointCategory(final String name, final String iconName, final int color, final int order, final Waypoint[] points) {
        this.name = name;
        try {
            this.icon = Image.createImage("/" + iconName + ".png");
        } catch (final IOException e) {
            final Image image = Image.createImage(9, 9);
            final Graphics gr = image.getGraphics();
            gr.setColor(0x00ff00);
            gr.fillArc(0, 0, 9, 9, 0, 360);
            // Copies the drawn mutable image into an immutable one.
            this.icon = Image.createImage(image);
        }
        this.points = points;
        this.iconName = iconName;
        this.order = order;
    }
}
