import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Registered as its own command listener in the constructor; most view state is static and so
 * reachable without an instance.
 */
public final class MapCanvas extends Canvas implements CommandListener {
  /**
   * Supplies loadFiles for tiles, exitApp and activeCommand, and is passed to the PositionForm and
   * InfoForm opened from here.
   */
  GeoNavigator navigator;
  // centre of the view in map coordinates
  private int viewOriginX;
  /**
   * Set by toCentre and the zoom methods, then turned into the top-left corner by centerView
   * subtracting half the view size.
   */
  private int viewOriginY;
  // top-left corner of the view in map coordinates
  public int x = 0;
  /**
   * Drawing subtracts x and y from a map coordinate to get a screen position, e.g. a point at map
   * 500 with x 420 lands at screen column 80.
   */
  public int y = 0;
  /**
   * Scratch coordinates reused across methods: map pixels in drawMap, world units in
   * showCoordinates.
   */
  private int pX;
  private int pY;
  // 1 when the map is drawn rotated by 90 degrees
  private int rotated;
  /**
   * Where the touch went down; pointerReleased compares against it to detect a tap and
   * pointerDragged measures the drag from it.
   */
  private int pressX;
  private int pressY;
  // position of crosshair
  static int poiX = -1;
  /**
   * Cursor in map pixels, unlike pin and markers, which hold world units; it has to be converted
   * whenever zoom or scaleDivisor changes, as zoomIn and zoomOut do.
   */
  static int poiY = -1;
  // pin marker
  static int pinX = -1;
  /**
   * Held in world units; -1 means no pin. drawMap draws it only when both are non-negative, and
   * toCentre prefers it over the place as the view centre.
   */
  static int pinY = -1;
  // marker A
  static int markerAX = -1;
  /**
   * A and B are world units and -1 hides them; drawMap draws a red flag labelled A and a cyan one
   * labelled B.
   */
  static int markerAY = -1;
  // marker B
  static int markerBX = -1;
  static int markerBY = -1;

  static int markerAAltitude = -1;
  static int markerBAltitude = -1;

  static String markerAName = "";
  static String markerBName = "";
  /**
   * View size in pixels, swapped by the full-screen command, so in rotated mode w is the physical
   * height; w2 and h2 are the halves and are recomputed together with them.
   */
  private int w;
  private int h;
  private int w2;
  private int h2;
  /**
   * Fires repaint once a second so the clock fields and the cursor blink update; replaced on every
   * showPlace and cancelled on exit.
   */
  private Timer repaintTimer;
  /**
   * Incremented on each cursor draw; bit 1 drives the blink, so the cursor colour flips every two
   * map paints.
   */
  private int counter;
  /**
   * keyTimer is the auto-repeat task for the key currently held; keyTicker runs it on its own
   * thread.
   */
  private Timer keyTicker = new Timer();
  private TimerTask keyTimer;
  /**
   * Names of the last requested tile and sub-tile, built by formatTileName.
   */
  public String tile;
  public String subTile;
  /**
   * Grid cells of the last tile request; drawMap reloads only when the cell under the view
   * changes. formatTileName also overwrites lastX and lastY.
   */
  private int lastX;
  private int lastY;
  private int lastSubX;
  private int lastSubY;
  /**
   * Place last passed to showPlace.
   */
  static Waypoint lastPoint;
  /**
   * Magnification at scaleDivisor 1, kept within 1 to 12 by the zoom methods; drawMap raises it to
   * 1 if it is still below.
   */
  static int zoom;
  /**
   * Pixels the cursor moves per arrow press, cycled 1 to 10 by key 5 in cursor mode.
   */
  static int moveStep = 1;
  /**
   * Azimuth last shown on the dial, passed as the starting value whenever the azimuth form opens.
   */
  static int lastAngle = 0;
  /**
   * Bearings in degrees drawn as flags on the azimuth screen; -1 hides each.
   */
  static int bearingA = -1;
  static int bearingB = -1;
  /**
   * Decides what fire and key 5 do: 1 zooms in; 0 places the pin and shows coordinates on fire, or
   * steps moveStep on key 5; -1 zooms out. Key 0 cycles it 1, 0, -1. It also picks the cursor
   * shape and colour.
   */
  static int control = 1;
  // rotation offset of the azimuth screen in degrees
  static int azY;
  /**
   * The font height and the width of "WW" reserve room round the compass dial for its letters.
   */
  private final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
      Font.SIZE_SMALL);
  private final int font_height = FONT.getHeight();
  private final int doubleLetterWidth = FONT.stringWidth("WW");
  /**
   * Reused for every clock read; drawMap and drawCompass set it to the current time before reading
   * fields.
   */
  private Calendar calendar = Calendar.getInstance();
  /**
   * Lookup for the compass drawing; results are scaled by 2000, so each use multiplies by a radius
   * and then divides by 2000.
   */
  private SinCosTable sinCosTable = SinCosTable.create();
  // time
  static int hh;
  static int mm;
  static int ss;
  // current date
  static int dd;
  static int mn;
  static int yy;

  /**
   * Seconds since the Unix epoch at the last paint.
   */
  static long epochSeconds;
  static Date now = new Date();
  // 0 - map screen, 1 - azimuth screen
  static int screen = 0;
  /**
   * Off-screen image for rotated mode, created once and shared by all instances.
   */
  static public Image buffer = null;

  /**
   * Centres the view on a place, or on world 17100,7620 when the place is null. With a place, the
   * cursor moves there only if it was unset; with null it always moves. A set pin overrides either
   * as the centre.
   */
  private void toCentre(Waypoint p) {
    if (p != null) {
      viewOriginX = toMapCoord(p.x);
      viewOriginY = toMapCoord(p.y);
      if (poiX < 0) {
        poiX = viewOriginX;
        poiY = viewOriginY;
      }
    } else {
      viewOriginX = toMapCoord(17100);
      viewOriginY = toMapCoord(7620);
      poiX = viewOriginX;
      poiY = viewOriginY;
    }
    if (pinX > -1) {
      viewOriginX = toMapCoord(pinX);
      viewOriginY = toMapCoord(pinY);
    }
    centerView();
  }

  /**
   * Turns the centre point into the top-left corner and clamps it, e.g. centre 600,400 on a 240 by
   * 320 view gives x 480, y 240.
   */
  private void centerView() {
    x = viewOriginX - w2;
    y = viewOriginY - h2;
    constrainOrigin();
  }

  MapCanvas(GeoNavigator navigator) {
    if (GeoNavigator.flagFullScreen)
      this.setFullScreenMode(true);

    this.navigator = navigator;
    w = this.getWidth();
    h = this.getHeight();
    // Width h and height w: after the 90-degree turn the image is w wide and h tall, matching the
    // screen.
    if (buffer == null) buffer = Image.createImage(h, w);
    w2 = w / 2;
    h2 = h / 2;

    this.setCommandListener(this);
    showMainMenu();

    // set cursor in center of the world
    viewOriginX = 17100;
    viewOriginY = 7620;
    // zoom keeps its static value here, so the cursor's map position depends on the zoom in effect
    // when the canvas is built.
    poiX = toMapCoord(viewOriginX);
    poiY = toMapCoord(viewOriginY);

    Display.getDisplay(navigator).setCurrent(this);
  }

  /**
   * The pin is cleared before toCentre because toCentre would otherwise centre on the pin rather
   * than on the place.
   */
  final void showPlace(Waypoint p) {
    lastPoint = p;

    // set cursor
    poiX = toMapCoord(p.x);
    poiY = toMapCoord(p.y);
    pinX = -1;
    pinY = -1;
    toCentre(p);

    // repaint every second; the timer of the place shown before is stopped first
    if (repaintTimer != null) {
      repaintTimer.cancel();
    }
    repaintTimer = new Timer();
    repaintTimer.scheduleAtFixedRate(new TimerTask() {
      public final void run() { repaint(); } }, 1000, 1000);
    repaint();
  }

  /**
   * In rotated mode the map is drawn into the buffer, turned clockwise and drawn centred; h2 and
   * w2 give the physical centre because w and h are swapped.
   */
  protected final void paint(Graphics canvas) {
    if (rotated == 1) {
      drawMap(buffer.getGraphics());
      // A new turned image is created on every paint.
      Image turned = Image.createImage(buffer, 0, 0, buffer.getWidth(), buffer.getHeight(), Sprite.TRANS_ROT90);
      canvas.drawImage(turned, h2, w2, Graphics.VCENTER | Graphics.HCENTER);
    } else
      drawMap(canvas);
  }

  private void drawMap(Graphics canvas) {
    // Clock fields are refreshed before the screen check, so they update on the compass screen
    // too.
    calendar.setTime(new Date(System.currentTimeMillis()));
    hh = calendar.get(Calendar.HOUR_OF_DAY);
    mm = calendar.get(Calendar.MINUTE);
    ss = calendar.get(Calendar.SECOND);
    dd = calendar.get(Calendar.DAY_OF_MONTH);
    mn = calendar.get(Calendar.MONTH) + 1;
    yy = calendar.get(Calendar.YEAR);
    now = new Date(calendar.getTime().getTime());
    epochSeconds = now.getTime() / 1000;

    // Category index j doubles as the style selector in the switch below.
    PointCategory[] list = AppData.instance.categories;
    if (screen == 1) {
      drawCompass(canvas);
      return;
    }

    // Guards toWorldScale, which divides by zoom.
    if (zoom < 1) zoom = 1;

    // World position a quarter of the view up and left of the cursor; tiles are chosen from this
    // point, not from the view corner.
    int topX = toWorldScale(poiX - w2 / 2);
    int topY = toWorldScale(poiY - h2 / 2);

    // Scale divisors 2 to 4 load a 1000-unit tile, and only when the cell changes, so repaints in
    // the same cell load nothing.
    if (AppData.scaleDivisor < 5 && AppData.scaleDivisor > 1) {
      // Example: topX 17340 and topY 7620 give cell 17000,7000 and tile name 4268.1B58.
      if (lastX != floorTo1000(topX) || lastY != floorTo1000(topY)) {
        tile = formatTileName(floorTo1000(topX), floorTo1000(topY));
        navigator.loadFiles(tile, tile, 1);
        lastX = floorTo1000(topX);
        lastY = floorTo1000(topY);
      }
    }

    // At scale divisor 1, 500-unit sub-tiles are loaded together with the 1000-unit tile that
    // contains them, keyed on the 500 grid.
    if (AppData.scaleDivisor == 1 && zoom >= 1) {
      if (lastSubX != floorTo500(topX) || lastSubY != floorTo500(topY)) {
        tile = formatTileName(floorTo1000(topX), floorTo1000(topY));
        subTile = formatTileName(floorTo500(topX), floorTo500(topY));
        navigator.loadFiles(tile, subTile, 2);
        lastSubX = floorTo500(topX);
        lastSubY = floorTo500(topY);
      }
    }

    // Clamped before any drawing so every layer uses the same corner.
    constrainOrigin();

    // clear view background to white
    canvas.setColor(0xffffff);
    // Only the clip area is cleared, so a partial repaint keeps the rest.
    canvas.fillRect(canvas.getClipX(), canvas.getClipY(), canvas.getClipWidth(),
        canvas.getClipHeight());

    if (GeoNavigator.flagGrid) drawGrid(canvas);

    // contour lines
    if (GeoNavigator.flagContours && AppData.scaleDivisor < 5) {
      // Only the first contour set is drawn.
      if (AppData.instance.contours[0].entries != null) {
        int lineCount = AppData.instance.contours[0].entries.length;
        canvas.setStrokeStyle(Graphics.SOLID);
        for (int line = 0; line < lineCount; line++) {
          // A polyline of n points yields n - 1 segments.
          for (int p = 0; p < AppData.instance.contours[0].entries[line].points.length - 1; p++) {
            int startX = toMapCoord(AppData.instance.contours[0].entries[line].points[p].x);
            int startY = toMapCoord(AppData.instance.contours[0].entries[line].points[p].y);
            int stopX = toMapCoord(AppData.instance.contours[0].entries[line].points[p + 1].x);
            int stopY = toMapCoord(AppData.instance.contours[0].entries[line].points[p + 1].y);

            int left = x - 200;
            int top = y - 200;
            int right = x + w + 200;
            int bottom = y + h + 200;

            // A contour segment is drawn only when both ends are within 200 pixels of the view.
            if (!(startX < left || startY < top || startX >= right || startY >= bottom || stopX < left || stopY < top || stopX >= right || stopY >= bottom)) {
              try {
                // darker line for higher contours
                int elevation = AppData.instance.contours[0].entries[line].elevation;
                // Every 15 steps of elevation takes one off both the green and the blue channel,
                // making the line darker and more yellow: elevation 30 gives 0xf8f6cd.
                canvas.setColor(0xf8f8cf - 256 * (elevation / 15) - elevation / 15);
                canvas.drawLine(startX - x, startY - y, stopX - x, stopY - y);
              } catch (Exception exc) {}
            }
          }
        }
      }
    }

    // routes
    if (GeoNavigator.flagRoutes) drawRoutes(canvas);

    int iconIndex = 0;

    // draw points of interest
    canvas.setStrokeStyle(Graphics.SOLID);
    // Categories are drawn in index order, so higher indices paint over lower ones.
    for (int j = 0; j < list.length; j++) {

      // A category without a points array is reported on the console and skipped.
      if (list[j].points == null) {
        System.out.println("знак: " + j + ": липсва!");
        continue;
      }
      int pointCount = list[j].points.length;

      if (pointCount > 0) {
        int order = list[j].order;
        // order is the lowest zoom at which a category appears: at zoom 3 a category of order 4 is
        // skipped whole.
        if (zoom >= order) {
          int left = x - 20;
          int top = y - 20;
          int right = x + w + 20;
          int bottom = y + h + 20;

          for (int i = 0; i < pointCount; i++) {
            // Points arrays are filled from the front; the first null ends the category.
            if (list[j].points[i] == null) break;

            pX = toMapCoord(list[j].points[i].x);
            pY = toMapCoord(list[j].points[i].y);

            // Screen position, used by the cases that do not go through drawCircleMarker.
            int X = pX - x;
            int Y = pY - y;

            // Points with a negative map coordinate are skipped, as are those more than 20 pixels
            // outside the view.
            if (order <= zoom && pX > -1 && pY > -1 && !(pX < left || pY < top || pX >= right || pY >= bottom)) {

              // Cases 0 to 3 draw filled circles shrinking from size 9 to 3; the others draw line
              // shapes or icons from AppData.icons, some picking the icon from the label through
              // GeoFormat.normalizeType. Each case also sets the colour and font the label below
              // uses. Cases 29 and 30, the categories drawRoutes joins, draw a bottom-anchored
              // icon, and 28 falls to the default square.
              switch (j) {
                case 0:
                  drawCircleMarker(canvas, 0xff0000, 0, pX, pY, 9); break;
                case 1:
                  drawCircleMarker(canvas, 0xffaf00, 0, pX, pY, 7); break;
                case 2:
                  drawCircleMarker(canvas, 0xffff00, 0, pX, pY, 5); break;
                case 3:
                  drawCircleMarker(canvas, 0x7fff7f, 0, pX, pY, 3); break;
                case 4:
                  canvas.setColor(0x7f0000);
                  canvas.drawLine(X - 3, Y + 3, X + 3, Y + 3);
                  canvas.drawLine(X - 3, Y + 3, X, Y - 3);
                  canvas.drawLine(X, Y - 3, X + 3, Y + 3);
                  canvas.drawLine(X, Y, X, Y + 1);
                  setFontSmall(canvas);
                  break;
                case 5:
                  canvas.setColor(0x7f0000);
                  canvas.drawLine(X - 3, Y + 3, X + 3, Y + 3);
                  canvas.drawLine(X - 3, Y - 3, X, Y + 3);
                  canvas.drawLine(X, Y + 3, X + 3, Y - 3);
                  setFontSmall(canvas);
                  break;
                case 6:
                  canvas.setColor(0x7f7f00);
                  canvas.drawLine(X - 2, Y - 2, X + 2, Y + 2);
                  canvas.drawLine(X - 2, Y + 2, X + 2, Y - 2);
                  setFontLarge(canvas);
                  break;
                case 7:
                  canvas.setColor(0x40000);
                  canvas.drawImage(AppData.icons[7], X, Y, Graphics.VCENTER | Graphics.HCENTER);
                  setFontSmall(canvas); break;
                case 8:
                  canvas.setColor(0x80808);
                  canvas.drawImage(AppData.icons[8], X, Y, Graphics.VCENTER | Graphics.HCENTER);
                  setFontSmall(canvas); break;
                case 9:
                  canvas.setColor(0x8080ff);
                  iconIndex = GeoFormat.normalizeType(list[j].points[i].label, j);
                  canvas.drawImage(AppData.icons[iconIndex], X, Y, Graphics.VCENTER | Graphics.HCENTER);
                  setFontLarge(canvas); break;
                case 10:
                  canvas.setColor(0x8080ff);
                  iconIndex = GeoFormat.normalizeType(list[j].points[i].label, j);
                  canvas.drawImage(AppData.icons[iconIndex], X, Y, Graphics.VCENTER | Graphics.HCENTER);
                  setFontLarge(canvas); break;
                case 11:
                  canvas.setColor(0xbfbfff);
                  canvas.fillRect(X - 2, Y - 1, 5, 3);
                  canvas.setColor(0x009f);
                  canvas.drawRect(X - 2, Y - 1, 5, 3);
                  setFontLarge(canvas); break;
                case 12:
                  canvas.setColor(0x7f7fff);
                  fillCircle(canvas, X, Y, 2, 0x7f7fff);
                  canvas.drawLine(X, Y, X + 2, Y + 2);
                  setFontLarge(canvas); break;
                case 13:
                  canvas.setColor(0x7f7f00);
                  setFontLarge(canvas);
                  canvas.drawImage(AppData.icons[13], X, Y, Graphics.VCENTER | Graphics.HCENTER);
                  break;
                case 14:
                  canvas.setColor(0x7F00);
                  canvas.drawRect(X - 1, Y, 2, 2);
                  canvas.drawLine(X - 2, Y, X, Y - 2);
                  canvas.drawLine(X, Y - 2, X + 2, Y);
                  setFontSmall(canvas); break;
                case 15:
                  canvas.setColor(0x7F00);
                  canvas.drawLine(X - 1, Y + 2, X + 1, Y + 2);
                  canvas.drawLine(X - 2, Y, X, Y - 2);
                  canvas.drawLine(X, Y - 2, X + 2, Y);
                  setFontSmall(canvas); break;
                case 16:
                  canvas.setColor(0x7F00);
                  canvas.drawImage(AppData.icons[16], X, Y, Graphics.VCENTER | Graphics.HCENTER);
                  setFontSmall(canvas); break;
                case 17:
                  canvas.setColor(0x0);
                  setFontSmall(canvas);
                  canvas.drawImage(AppData.icons[17], X, Y, Graphics.VCENTER | Graphics.HCENTER);
                  break;
                case 18:
                  canvas.setColor(0x0);
                  setFontSmall(canvas);
                  canvas.drawImage(AppData.icons[18], X, Y, Graphics.VCENTER | Graphics.HCENTER);
                  break;
                case 19:
                  canvas.setColor(0x0);
                  setFontSmall(canvas);
                  canvas.drawImage(AppData.icons[19], X, Y, Graphics.VCENTER | Graphics.HCENTER);
                  break;
                case 20:
                  canvas.setColor(0x0);
                  setFontSmall(canvas);
                  iconIndex = GeoFormat.normalizeType(list[j].points[i].label, j);
                  canvas.drawImage(AppData.icons[iconIndex], X, Y, Graphics.VCENTER | Graphics.HCENTER);
                  break;
                case 21:
                  canvas.setColor(0x0);
                  setFontSmall(canvas);
                  canvas.drawImage(AppData.icons[21], X, Y, Graphics.VCENTER | Graphics.HCENTER);
                  break;
                case 22:
                  canvas.setColor(0x7f0000);
                  setFontLarge(canvas);
                  iconIndex = GeoFormat.normalizeType(list[j].points[i].label, j);
                  canvas.drawImage(AppData.icons[iconIndex], X, Y, Graphics.VCENTER | Graphics.HCENTER);
                  break;
                case 23:
                  canvas.setColor(0x7f0000);
                  setFontLarge(canvas);
                  canvas.drawImage(AppData.icons[23], X, Y, Graphics.VCENTER | Graphics.HCENTER);
                  break;
                case 24:
                  canvas.setColor(0x0);
                  setFontLarge(canvas);
                  canvas.drawImage(AppData.icons[24], X, Y, Graphics.VCENTER | Graphics.HCENTER);
                  break;
                case 25:
                  canvas.setColor(0x0);
                  setFontLarge(canvas);
                  canvas.drawImage(AppData.icons[25], X, Y, Graphics.VCENTER | Graphics.HCENTER);
                  break;
                case 26:
                  canvas.setColor(0x0);
                  setFontLarge(canvas);
                  canvas.drawImage(AppData.icons[26], X, Y, Graphics.VCENTER | Graphics.HCENTER);
                  break;
                case 27:
                  canvas.setColor(0xff0000);
                  setFontLarge(canvas);
                  canvas.drawImage(AppData.icons[27], X, Y, Graphics.VCENTER | Graphics.HCENTER);
                  break;
                case 29:
                  canvas.drawImage(AppData.icons[29], X, Y, Graphics.BOTTOM | Graphics.HCENTER);
                  break;
                case 30:
                  canvas.drawImage(AppData.icons[30], X, Y, Graphics.BOTTOM | Graphics.HCENTER);
                  break;
                case 31:
                  canvas.drawImage(AppData.icons[31], X, Y, Graphics.VCENTER | Graphics.HCENTER);
                  canvas.setColor(0x7f7f7f);
                  setFontSmall(canvas);
                  break;
                default:
                  canvas.setColor(0x7f7f7f);
                  canvas.drawRect(X - 1, Y - 1, 3, 3);
                  setFontSmall(canvas);
                  break;
              }
              // label
              if (!GeoNavigator.flagNoLabels && (j < 29 || j == 31)) {
                // zoom >= order already holds here, so the first test reduces to scaleDivisor
                // below 4. Otherwise order below 0 needs a divisor above 16, and order below 1 a
                // divisor from 3 to 31: order 0 at divisor 8 is labelled by the third test.
                if (zoom >= order && AppData.scaleDivisor < 4 || order < 0 && AppData.scaleDivisor > 16 || order < 1 && (AppData.scaleDivisor < 32 && AppData.scaleDivisor > 2)) {
                  canvas.drawString(list[j].points[i].displayName(), X + 4, Y + 5, Graphics.BASELINE | Graphics.LEFT);
                }
              }
              // elevation
              if (j < 29 && ((zoom > order + 2) || j == 4) && list[j].points[i].z > -1) {
                setFontSmall(canvas);
                canvas.drawString("" + list[j].points[i].z, X, Y - 4, Graphics.BASELINE | Graphics.HCENTER);
              }
            }
          }
        }
      }
    }

    // pin
    if (pinX > -1 && pinY > -1) {
      // Pin and markers hold world units and are converted here.
      drawLabelFlag(canvas, toMapCoord(pinX), toMapCoord(pinY), 0xff00ff);
    }
    // marker A
    if (markerAX > -1 && markerAY > -1) {
      pX = toMapCoord(markerAX);
      pY = toMapCoord(markerAY);
      drawLabelFlag(canvas, pX, pY, 0xff0000);
      canvas.drawString("A", pX - x, pY - y - 6, Graphics.BASELINE | Graphics.HCENTER);
    }
    // marker B
    if (markerBX > -1 && markerBY > -1) {
      pX = toMapCoord(markerBX);
      pY = toMapCoord(markerBY);
      drawLabelFlag(canvas, pX, pY, 0xffff);
      canvas.drawString("B", pX - x, pY - y - 6, Graphics.BASELINE | Graphics.HCENTER);
    }

    if (GeoNavigator.flagCompass) {
      drawCompass(canvas);
    }

    // blinking cursor
    int color;
    // Cursor-mode crosshair blinks grey and black; the zoom modes draw a circle, green for zoom-in
    // and red for zoom-out.
    if (control == 0) {
      color = 0xafafaf;
      if ((counter++ & 2) != 0) color = 0;
      drawTypedMarker(canvas, 1, poiX, poiY, color);
    } else {
      color = (control == 1) ? 0x8f00 : 0x8f0000;
      // Example: 0x8f00 + 0x707000 = 0x70ff00 for the zoom-in cursor, 0x8f0000 + 0x707000 =
      // 0xff7000 for zoom-out.
      if ((counter++ & 2) != 0) color = color + 0x707000;
      drawTypedMarker(canvas, 0, poiX, poiY, color);
    }

    // From zoom 10 on, the cursor's world position is printed below it via GeoFormat.
    if (zoom > 9) {
      canvas.setColor(0x7f007f);
      setFontSmall(canvas);
      canvas.drawString("N:" + GeoFormat.formatLatitude(toWorldScale(poiY)), poiX - x, poiY - y + 20, Graphics.BASELINE | Graphics.HCENTER);
      canvas.drawString("E:" + GeoFormat.formatLongitude(toWorldScale(poiX)), poiX - x, poiY - y + 21, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Keeps x between 0 and the map width in pixels minus w: at zoom 1 and divisor 32 the map is
   * 34200 / 32 = 1068 pixels wide, so a 240-wide view keeps x within 0 to 828. When the map is
   * narrower than the view, the upper clamp can leave x negative.
   */
  private void constrainOrigin() {
    if (x < 0) {
      x = 0;
    } else {
      if ((x + w) > toMapCoord(34200)) {
        x = toMapCoord(34200) - w;
      }
    }

    if (y < 0) {
      y = 0;
    } else {
      if ((y + h) > toMapCoord(15240)) {
        y = toMapCoord(15240) - h;
      }
    }
  }

  /**
   * Matches commands by identity against GeoNavigator's shared Command objects; every command
   * received is stored as navigator.activeCommand after handling.
   */
  public final void commandAction(Command command, Displayable dp) {
    // exit
    if (command == GeoNavigator.commandExit) {
      if (repaintTimer != null) {
        repaintTimer.cancel();
      }
      this.navigator.exitApp();
      // points
    } else if (command == GeoNavigator.commandLandmarks) {
      new CategoryList();

    } else if ((command == GeoNavigator.commandMap) || (command == GeoNavigator.commandBack)) {

      showMainMenu();

      // azimut
    } else if (command == GeoNavigator.commandAzimutInput) {
      new PositionForm("Азимут", "", -1, lastAngle, -1, -1, navigator);
      repaint();

    } else if (command == GeoNavigator.commandZoomIn) {
      // Choosing a zoom command also sets control, so fire and key 5 keep zooming the same way.
      control = 1;
      zoomIn();
    } else if (command == GeoNavigator.commandZoomOut) {
      control = -1;
      zoomOut();

    } else if (command == GeoNavigator.commandAzimut) {

      enterModeAzimut();

    } else if (command == GeoNavigator.commandFullScreen) {
      // Width and height swap and rotated toggles; the key and touch handlers read rotated to
      // remap directions.
      int swap = h;
      h = w;
      w = swap;

      w2 = w / 2; h2 = h / 2;
      rotated = 1 - rotated;
      constrainOrigin();
      repaint();
    } else if (command == GeoNavigator.commandCoordinates) {
      control = 0;
      // The pin goes on the cursor, in world units, before the coordinate form opens.
      pinX = toWorldScale(poiX);
      pinY = toWorldScale(poiY);
      showCoordinates();

    } else if (command == GeoNavigator.commandOption) {
      new InfoForm(navigator);
    }

    navigator.activeCommand = command;
  }

  public final void pointerPressed(int posX, int posY) {
    if (GeoNavigator.flagTouch) {
      pressX = posX; pressY = posY;
      if (screen != 1) {
        // In rotated mode the view is turned clockwise, so the touch y gives the map x and the
        // touch x, counted from the right edge, the map y.
        if (rotated == 1) {
          poiX = x + posY;
          poiY = y + h - 1 - posX;
        } else {
          poiX = x + posX;
          poiY = y + posY;
        }
      } else {
        // On the azimuth screen a tap within 20 pixels of the centre opens the azimuth form.
        if (posX < (w2 + 20) && posX > (w2 - 20) && posY < (h2 + 20) && posY > (h2 - 20))
          new PositionForm("Азимут", "", -1, lastAngle, -1, -1, navigator);
      }
    }
  }

  /**
   * A release at exactly the press point counts as a tap and acts as fire: zoom or pin, depending
   * on control.
   */
  public final void pointerReleased(int posX, int posY) {
    if (GeoNavigator.flagTouch) {
      if (screen != 1) {
        if (pressX == posX && pressY == posY) {
          handleAction(10);
        }
        repaint();
      }
    }
  }

  /**
   * Offsets are measured from the press point, which is not updated, so each event scrolls one
   * pixel per 30 pixels of total drag: 95 pixels right gives sx 3 and x falls by 3 on every event.
   * The cursor follows the view centre; clamping and repaint come with the next paint or release.
   */
  public final void pointerDragged(int posX, int posY) {
    int sx = (posX - pressX) / 30;
    int sy = (posY - pressY) / 30;
    if (GeoNavigator.flagTouch) {
      if (screen != 1) {
        // In rotated mode a horizontal drag scrolls y and a vertical one scrolls x, with signs set
        // by the clockwise turn.
        if (rotated == 1) {
          y += sx;
          x -= sy;
          poiX = x + w2;
          poiY = y + h2;
        } else {
          x -= sx;
          y -= sy;
          poiX = x + w2;
          poiY = y + h2;
        }
      } else {
        // On the azimuth screen the drag turns the dial, with the sign chosen by where the finger
        // is relative to the centre.
        azY = posY > w2 ? azY + sx : azY - sx;
        azY = posX > h2 ? azY - sy : azY + sy;
        repaint();
      }
    }
  }

  /**
   * Nothing acts on press; a repeat task starts after 500 ms and then fires every 100 ms from the
   * timer thread. Any earlier task is cancelled first so only one repeats.
   */
  public final void keyPressed(final int keyCode) {
    if (keyTimer != null) {
      keyTimer.cancel();
    }
    // repeat the key while it is held down
    keyTimer = new TimerTask() {
      public final void run() { handleKey(keyCode); } };
    keyTicker.schedule(keyTimer, 500, 100);
  }

  /**
   * Left empty: repeating comes from keyTimer instead.
   */
  public final void keyRepeated(int keyCode) {
  }

  /**
   * Release performs the key once more, so a short tap acts exactly once and a held key acts on
   * each repeat and again on release.
   */
  public final void keyReleased(int keyCode) {
    handleKey(keyCode);
    keyRepeated(keyCode);
    if (keyTimer != null) {
      keyTimer.cancel();
      keyTimer = null;
    }
  }

  // maps keys to actions: 0..9 numpad, -1 star, -2 pound, 10 fire,
  // 12 up, 14 left, 16 right, 18 down, -13/-14 zoom
  public final void handleKey(int keyCode) {
    // In rotated mode digits and arrows are remapped to move in the direction seen on the turned
    // screen, e.g. key 2 gives action 4 and UP gives 14.
    switch (keyCode) {
      case -37:
      case -14:
        handleAction(-14);
        break;
      case -36:
      case -13:
        handleAction(-13);
        break;
      case Canvas.KEY_POUND:
        handleAction(-2);
        break;
      case Canvas.KEY_STAR:
        handleAction(-1);
        break;
      case Canvas.KEY_NUM0:
        handleAction(0);
        break;
      case Canvas.KEY_NUM1:
        if (rotated == 0) handleAction(1);
        else handleAction(7);
        break;
      case Canvas.KEY_NUM2:
        if (rotated == 0) handleAction(2);
        else handleAction(4);
        break;
      case Canvas.KEY_NUM3:
        if (rotated == 0) handleAction(3);
        else handleAction(1);
        break;
      case Canvas.KEY_NUM4:
        if (rotated == 0) handleAction(4);
        else handleAction(8);
        break;
      case Canvas.KEY_NUM5:
        handleAction(5);
        break;
      case Canvas.KEY_NUM6:
        if (rotated == 0) handleAction(6);
        else handleAction(2);
        break;
      case Canvas.KEY_NUM7:
        if (rotated == 0) handleAction(7);
        else handleAction(9);
        break;
      case Canvas.KEY_NUM8:
        if (rotated == 0) handleAction(8);
        else handleAction(6);
        break;
      case Canvas.KEY_NUM9:
        if (rotated == 0) handleAction(9);
        else handleAction(3);
        break;
      default:
        int action = getGameAction(keyCode);
        switch (action) {
          case Canvas.UP:
            if (rotated == 0) handleAction(12);
            else handleAction(14);
            break;
          case Canvas.LEFT:
            if (rotated == 0) handleAction(14);
            else handleAction(18);
            break;
          case Canvas.RIGHT:
            if (rotated == 0) handleAction(16);
            else handleAction(12);
            break;
          case Canvas.DOWN:
            if (rotated == 0) handleAction(18);
            else handleAction(16);
            break;
          case Canvas.FIRE:
            handleAction(10);
            break;
          default:
            // Unmapped keys return without clamping or repainting.
            return;
        }
        break;
    }

    // Scrolling actions may push x or y off the map; they are clamped before the repaint.
    constrainOrigin();
    repaint();
  }

  /**
   * Draws a needle from x,y to the centre as five lines fanning to the centre and its four
   * diagonal neighbours two pixels away, thickening the base.
   */
  private void drawCursor(int color, Graphics canvas, int x, int y) {
    canvas.setColor(color);
    canvas.drawLine(x, y, w2, h2);
    canvas.drawLine(x, y, w2 - 2, h2 - 2);
    canvas.drawLine(x, y, w2 - 2, h2 + 2);
    canvas.drawLine(x, y, w2 + 2, h2 - 2);
    canvas.drawLine(x, y, w2 + 2, h2 + 2);
  }

  /**
   * Draws icon 32 centred on a screen point, for the time-driven direction on both compass views.
   */
  private static void drawIconAt(Graphics canvas, int x, int y) {
    canvas.drawImage(AppData.icons[32], x, y, Graphics.VCENTER | Graphics.HCENTER);
  }

  /**
   * On the azimuth screen it first paints the background, a white disc and the azimuth text, and
   * stores that azimuth in lastAngle. On either screen it then draws twelve ticks every 30 degrees
   * from radius - 5 to radius + 5, labelled at radius + 10. Label i sits at angle - i, so labels
   * run clockwise: angle 90 puts 0 at the top and 90 at the right.
   */
  private void drawDegreeRing(Graphics canvas, int angle, int radius) {
    if (screen == 1) {
      canvas.setColor(0xcfffcf);
      canvas.fillRect(0, 0, w, h);

      canvas.setColor(0xffffff);
      fillCircle(canvas, w2, h2, radius / 2, 0xffffff);

      canvas.setColor(0x0);
      // The shown azimuth is the ring angle less 90, so angle 90 shows 0.
      int azimuth = GeoFormat.normalizeDegrees(angle - 90);
      setFontBold(canvas);
      canvas.drawString("азимут: " + azimuth, w, 10, Graphics.BASELINE | Graphics.RIGHT);
      lastAngle = azimuth;

      canvas.setStrokeStyle(Graphics.DOTTED);
      drawCircle(canvas, w2, h2, radius / 2, 0x0);
    }

    setFontSmall(canvas);
    canvas.setStrokeStyle(Graphics.SOLID);
    canvas.setColor(0x8000);
    if (screen == 4) canvas.drawLine(0, h2, w, h2);
    canvas.drawLine(w2, 0, w2, h);

    int innerRadius = radius - 5;
    int outerRadius = radius + 5;
    int labelRadius = radius + 10;

    int i = 0;
    while (i < 360) {

      int ang = angle - i;

      int innerY = sinCosTable.sin(ang) * innerRadius / 2000; // 2000 is amplifier
      int innerX = sinCosTable.cos(ang) * innerRadius / 2000;

      int ringY = sinCosTable.sin(ang) * outerRadius / 2000; // 2000 is amplifier
      int ringX = sinCosTable.cos(ang) * outerRadius / 2000;

      canvas.drawLine(w2 + innerX, h2 - innerY, w2 + ringX, h2 - ringY);

      ringY = sinCosTable.sin(ang) * labelRadius / 2000; // 2000 is amplifier
      ringX = sinCosTable.cos(ang) * labelRadius / 2000;

      canvas.drawString("" + i, w2 + ringX, h2 - ringY + 2, Graphics.BASELINE | Graphics.HCENTER);

      i += 30;
    }
  }

  /**
   * The dial is the shorter side less room for a letter and 2 pixels, e.g. a 240 by 320 view with
   * a 20-pixel "WW" and a 14-pixel font gives 240 - 20 - 2 = 218.
   */
  private void drawCompass(Graphics canvas) {
    int dialSize = Math.min(w, h) - Math.max(font_height, doubleLetterWidth) - 2;
    int halfDial = dialSize / 2;
    int flagRadius = dialSize - 15; // flags
    int arrowRadius = dialSize - 10; // to arrow

    if (screen == 1) {
      int radius = dialSize + 5;
      // sun direction derived from the time of day
      int angle = 90 + (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) * 25 / 100;
      // azY, set by keys and drags, turns the whole dial.
      int north = GeoFormat.normalizeDegrees(angle + azY);

      drawDegreeRing(canvas, north, dialSize - 5);

      int pointY = screenY(north, arrowRadius); int pointX = screenX(north, arrowRadius);
      drawCursor(0xff, canvas, pointX, pointY);

      canvas.setFont(FONT);
      canvas.setColor(0x00);
      canvas.drawString("N", pointX, pointY + 4, Graphics.BASELINE | Graphics.HCENTER);

      angle += 180;
      int south = GeoFormat.normalizeDegrees(angle + azY);
      pointY = screenY(south, arrowRadius); pointX = screenX(south, arrowRadius);
      drawCursor(0xff0000, canvas, pointX, pointY);
      canvas.setColor(0x00);
      canvas.drawString("S", pointX, pointY + 4, Graphics.BASELINE | Graphics.HCENTER);

      pointY = screenY(90 + azY, radius);
      pointX = screenX(90 + azY, radius);

      canvas.setColor(0xff00);
      canvas.drawLine(w2, h2, pointX, pointY);
      drawIconAt(canvas, pointX, pointY);

      fillCircle(canvas, w2, h2, 3, 0x808080);

      // Bearing flags are measured clockwise from north, which is south - 180, hence the
      // subtraction.
      int flagBase = south - 180;

      if (bearingA > -1) {
        pointY = screenY(flagBase - bearingA, flagRadius); pointX = screenX(flagBase - bearingA, flagRadius);
        // drawLabelFlag takes map coordinates and subtracts x and y, so adding them here leaves
        // the flag on the screen point.
        drawLabelFlag(canvas, x + pointX, y + pointY, 0xff0000);
      }
      if (bearingB > -1) {
        pointY = screenY(flagBase - bearingB, flagRadius); pointX = screenX(flagBase - bearingB, flagRadius);
        drawLabelFlag(canvas, x + pointX, y + pointY, 0xffff);
      }
      return;
    }

    if (screen == 0) {
      int radius = dialSize + 4;
      drawDegreeRing(canvas, 90, dialSize - 5);

      canvas.setFont(FONT);
      canvas.setColor(0x00);

      canvas.drawString("N", w2, h2 - halfDial - 2, Graphics.BASELINE | Graphics.HCENTER);
      canvas.drawString("S", w2, h2 + halfDial + font_height + 2, Graphics.BASELINE | Graphics.HCENTER);
      canvas.drawString("E", w2 + halfDial + 2, h2 + font_height / 2, Graphics.BASELINE | Graphics.LEFT);
      canvas.drawString("W", w2 - halfDial - 2, h2 + font_height / 2, Graphics.BASELINE | Graphics.RIGHT);

      calendar.setTime(new Date(System.currentTimeMillis()));
      // On the map overlay the marker runs the other way: at 06:00, 90 - 360 * 25 / 100 = 0 puts
      // it right of centre beside E, and at 12:00 it reaches -90, below beside S.
      int angle = 90 - (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) * 25 / 100;
      int pointY = screenY(angle, radius);
      drawIconAt(canvas, screenX(angle, radius), pointY);
    }
  }

  /**
   * Takes map coordinates and converts them to screen itself; the size is halved before drawing,
   * so 9 gives radius 4. Every call here passes black as the outline colour. Sizes above 4 get a
   * bold label font.
   */
  private void drawCircleMarker(Graphics canvas, int fillColor, int linkColor, int x, int y, int radius) {
    int pX = x - this.x;
    int pY = y - this.y;
    fillCircle(canvas, pX, pY, radius / 2, fillColor);
    drawCircle(canvas, pX, pY, radius / 2, linkColor);
    if (radius > 4) {
      setFontBold(canvas);
    } else {
      setFontSmall(canvas);
    }
  }

  /**
   * Draws a circle of radius 4 for type 0, or an 11-pixel cross otherwise, at a map point; nothing
   * is drawn more than 10 pixels outside the view.
   */
  private void drawTypedMarker(Graphics canvas, int type, int x, int y, int color) {
    if (!(x < this.x - 10 || y < this.y - 10 || x >= this.x + w + 10 || y >= this.y + h + 10)) {
      x = x - this.x;
      y = y - this.y;
      if (type == 0) {
        drawCircle(canvas, x, y, 4, color);
      } else {
        canvas.setColor(color);
        canvas.drawLine(x - 5, y, x + 5, y);
        canvas.drawLine(x, y - 5, x, y + 5);
      }
    }
  }

  /**
   * Draws a flag at a map point: a 6-pixel pole up from the point with a 4 by 3 coloured box at
   * its top, outlined black, culled like drawTypedMarker.
   */
  private void drawLabelFlag(Graphics canvas, int x, int y, int color) {
    if (!(x < this.x - 10 || y < this.y - 10 || x >= this.x + w + 10 || y >= this.y + h + 10)) {
      x = x - this.x; y = y - this.y;
      canvas.setColor(color);
      canvas.fillRect(x, y - 6, 4, 3);
      canvas.setColor(0x0);
      canvas.drawLine(x, y, x, y - 6);
      canvas.drawRect(x, y - 6, 4, 3);
    }
  }

  private void showZoomCommands() {
    addCommand(GeoNavigator.commandZoomIn);
    addCommand(GeoNavigator.commandZoomOut);
  }

  private void hideZoomCommands() {
    removeCommand(GeoNavigator.commandZoomIn);
    removeCommand(GeoNavigator.commandZoomOut);
  }

  private void showBackOnly() {
    removeCommand(GeoNavigator.commandExit);
    addCommand(GeoNavigator.commandBack);
  }

  /**
   * Restores the map command set and switches to screen 0; removing a command that is not present
   * does nothing in MIDP.
   */
  private void showMainMenu() {
    addCommand(GeoNavigator.commandLandmarks);
    removeCommand(GeoNavigator.commandMap);
    removeCommand(GeoNavigator.commandAzimutInput);

    addCommand(GeoNavigator.commandAzimut);
    addCommand(GeoNavigator.commandOption);
    addCommand(GeoNavigator.commandExit);
    addCommand(GeoNavigator.commandCoordinates);
    addCommand(GeoNavigator.commandFullScreen);
    removeCommand(GeoNavigator.commandBack);
    showZoomCommands();

    screen = 0;
    repaint();
  }

  /**
   * Switches to the azimuth screen, drops map-only commands and resets the dial offset.
   */
  private void enterModeAzimut() {
    addCommand(GeoNavigator.commandMap);
    addCommand(GeoNavigator.commandAzimutInput);

    removeCommand(GeoNavigator.commandAzimut);
    removeCommand(GeoNavigator.commandLandmarks);
    removeCommand(GeoNavigator.commandCoordinates);
    showBackOnly();
    hideZoomCommands();
    screen = 1;
    azY = 0;
    repaint();
  }

  /**
   * The cursor is taken to world units before zoom or scaleDivisor change and converted back
   * afterwards, so it stays on the same world position across the scale change.
   */
  private void zoomIn() {
    viewOriginX = poiX;
    viewOriginY = poiY;
    poiX = toWorldScale(poiX);
    poiY = toWorldScale(poiY);

    // A coarser scale divisor is first halved toward 1 with zoom reset to 1; only at 1 does
    // zoom itself grow, capped at 12.
    if (AppData.scaleDivisor > 1) {
      zoom = 1;
      AppData.scaleDivisor = AppData.scaleDivisor / 2;
    } else if (AppData.scaleDivisor == 1) {
      zoom++;
    }
    if (zoom > 12) { zoom = 12; }

    // Example: cursor at world 17100 with the divisor going from 4 to 2 and zoom 1 lands at map
    // 8550.
    poiX = toMapCoord(poiX);
    poiY = toMapCoord(poiY);
    viewOriginX = poiX;
    viewOriginY = poiY;

    centerView();
    repaint();
  }

  /**
   * Mirrors zoomIn: while zoom is above 1 it steps down, and at zoom 1 scaleDivisor doubles up
   * to 32 instead.
   */
  private void zoomOut() {
    viewOriginX = poiX;
    viewOriginY = poiY;
    poiX = toWorldScale(poiX);
    poiY = toWorldScale(poiY);

    // Example: zoom 3 drops to 2 with the divisor kept; at zoom 1 the divisor goes from 8 to 16.
    if (zoom < 1) { zoom = 1; }
    if (zoom == 1) {
      AppData.scaleDivisor = AppData.scaleDivisor * 2;
      if (AppData.scaleDivisor > 32) AppData.scaleDivisor = 32;
    } else zoom--;

    poiX = toMapCoord(poiX);
    poiY = toMapCoord(poiY);
    viewOriginX = poiX;
    viewOriginY = poiY;

    System.out.println(AppData.scaleDivisor);
    // Reaching scale divisor 8 reloads the base data, and lastX is set to -1 so the next paint
    // requests a tile again.
    if (AppData.scaleDivisor == 8) {
      navigator.loadFiles("0", "", 0);
      lastX = -1;
    }
    centerView();
    repaint();
  }

  /**
   * Action codes come from handleKey and pointerReleased. On the map, 1 to 4 and 6 to 9 scroll 30
   * pixels in the keypad direction, 12 to 18 move the cursor by moveStep, and the rest zoom, pin
   * or change mode.
   */
  private void handleAction(int action) {

    if (screen == 0) {
      switch (action) {
        case -14:
          zoomOut();
          break;
        case -13:
          zoomIn();
          break;
        case -2: //#
          pinX = toWorldScale(poiX);
          pinY = toWorldScale(poiY);
          showCoordinates();
          break;
        case -1: //*
          enterModeAzimut();
          break;
        case 0:
          // Cycles 1, 0, -1 and back to 1.
          control--;
          if (control < -1) control = 1;
          break;
        case 1:
          x -= 30;
          y -= 30;
          break;
        case 2:
          y -= 30;
          break;
        case 3:
          x += 30;
          y -= 30;
          break;
        case 4:
          x -= 30;
          break;
        case 5:
          if (control == 1) {
            zoomIn();
          } else if (control == 0) {
            moveStep++;
            // moveStep runs from 1 to 10, then wraps.
            if (moveStep == 11) {
              moveStep = 1;
            }
          } else if (control == -1) {
            zoomOut();
          }
          break;
        case 6:
          x += 30;
          break;
        case 7:
          x -= 30;
          y += 30;
          break;
        case 8:
          y += 30;
          break;
        case 9:
          x += 30;
          y += 30;
          break;
        case 10: // fire
          if (control == 1) {
            zoomIn();
          } else if (control == 0) {
            pinX = toWorldScale(poiX);
            pinY = toWorldScale(poiY);
            showCoordinates();
          } else if (control == -1) {
            zoomOut();
          }
          break;
        case 12: // up
          poiY = poiY - moveStep;
          break;
        case 14: // left
          poiX -= moveStep;
          break;
        case 16: // right
          poiX += moveStep;
          break;
        case 18: // down
          poiY = poiY + moveStep;
          break;
        default:
          break;
      }

      if ((action > 0 && action < 5) || (action > 5 && action < 10)) {
        // the view was scrolled: move the cursor to its centre
        poiX = x + w / 2;
        poiY = y + h / 2;
        // Returning skips the edge checks below, as the cursor is already centred.
        return;
      }
      // scroll the view when the cursor leaves it
      if (poiX < x) {
        // Each axis is checked on its own: the view steps 30 pixels and the cursor jumps to the
        // centre on that axis only.
        x -= 30;
        poiX = x + w / 2;
      }
      if (poiX > x + w) {
        x += 30;
        poiX = x + w / 2;
      }
      if (poiY < y) {
        y -= 30;
        poiY = y + h / 2;
      }
      if (poiY > y + h) {
        y += 30;
        poiY = y + h / 2;
      }
    } else if (screen == 1) {
      // Keys turn the dial offset: 1 and 3 by one degree, 4 and 6 by 5, 7 and 9 by 15, left and
      // right by 3, while 2, 8, up and down flip it by 180; the result is normalised.
      switch (action) {
        case -2: //#
          new PositionForm("Азимут", "", -1, lastAngle, -1, -1, navigator);
          break;
        case -1: // * back to prev screen
          showMainMenu();
          break;
        case 1:
          azY++;
          break;
        case 2:
          azY += 180;
          break;
        case 3:
          azY--;
          break;
        case 4:
          azY += 5;
          break;
        case 6:
          azY -= 5;
          break;
        case 7:
          azY += 15;
          break;
        case 8:
          azY += 180;
          break;
        case 9:
          azY -= 15;
          break;
        case 12:
          azY += 180;
          break;
        case 14:
          azY += 3;
          break;
        case 16:
          azY -= 3;
          break;
        case 18:
          azY += 180;
          break;
        default:
          break;
      }
      azY = GeoFormat.normalizeDegrees(azY);
    }
  }

  private void drawGrid(Graphics canvas) {
    canvas.setColor(0x7fff7f);
    canvas.setStrokeStyle(Graphics.DOTTED);
    int minutes = 1;
    // 1 minute at divisor 2 or finer, else 10: divisor 8 at zoom 1 gives 600 / 8 = 75 pixels.
    if (AppData.scaleDivisor > 2) minutes = 10;
    int spacing = (minutes * 60 * zoom) / AppData.scaleDivisor;
    // Grid spacing grows with zoom and shrinks with the scale divisor: zoom 3 at divisor 1 gives
    // 60 * 3 / 1 = 180 pixels. A spacing of 0 would never end the loop.
    for (int i = 0; i < toMapCoord(34200); i += spacing) {
      if (i >= this.x && i < this.x + w) canvas.drawLine(i - this.x, 0, i - this.x, h);
    }
    // Horizontal lines count down from the map's bottom edge, so rows align with that edge.
    for (int i = toMapCoord(15240); i >= 0; i -= spacing) {
      if (i >= this.y && i < this.y + h) canvas.drawLine(0, i - this.y, w, i - this.y);
    }
  }

  /**
   * All three fonts are small and proportional, differing only in style.
   */
  private static void setFontSmall(Graphics canvas) {
    canvas.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
        Font.SIZE_SMALL));
  }

  private static void setFontBold(Graphics canvas) {
    canvas.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
        Font.SIZE_SMALL));
  }

  private static void setFontLarge(Graphics canvas) {
    canvas.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC,
        Font.SIZE_SMALL));
  }

  /**
   * Diameter 2r + 1 keeps the centre pixel in the middle: radius 4 fills a 9 by 9 box starting at
   * x - 4.
   */
  private static void drawCircle(Graphics canvas, int x, int y, int radius, int color) {
    int diameter = radius * 2 + 1;
    canvas.setColor(color);
    canvas.drawArc(x - radius, y - radius, diameter, diameter, 0, 360);
  }

  private static void fillCircle(Graphics canvas, int x, int y, int radius, int color) {
    int diameter = radius * 2 + 1;
    canvas.setColor(color);
    canvas.fillArc(x - radius, y - radius, diameter, diameter, 0, 360);
  }

  /**
   * Polar to screen with the table scaled by 2000; screenY subtracts because screen y grows
   * downward, so 90 degrees points up.
   */
  private int screenX(int ang, int r) {
    return w2 + sinCosTable.cos(ang) * r / 2000;
  }

  private int screenY(int ang, int r) {
    return h2 - sinCosTable.sin(ang) * r / 2000;
  }

  /**
   * Converts world units to map pixels at the current zoom and category: with zoom 2 and
   * scaleDivisor 4, world 17100 becomes 2 * 17100 / 4 = 8550. Multiplying before dividing keeps
   * precision, but a zero scaleDivisor would throw.
   */
  static int toMapCoord(int coord) {
    return zoom * coord / AppData.scaleDivisor;
  }

  /**
   * Inverse of toMapCoord, from map pixels back to world units; integer division makes a round
   * trip lose up to scaleDivisor / zoom units. zoom must be at least 1 here or the division
   * throws.
   */
  static int toWorldScale(int coord) {
    return coord * AppData.scaleDivisor / zoom;
  }

  /**
   * Categories 29 and 30 are joined as polylines, the first solid magenta, the second dotted
   * green.
   */
  private void drawRoutes(Graphics canvas) {
    canvas.setStrokeStyle(Graphics.SOLID);
    canvas.setColor(0xff00ff);
    drawRouteLayer(29, canvas);

    canvas.setStrokeStyle(Graphics.DOTTED);
    canvas.setColor(0x3f7f00);
    drawRouteLayer(30, canvas);
  }

  /**
   * Reading stops at the first null or after 99 points, so a points array needs either a null or
   * at least 99 entries. The local lastX and lastY hide the tile-cache fields.
   */
  private void drawRouteLayer(int layer, Graphics canvas) {
    int lastX = -1;
    int lastY = -1;
    for (int i = 0; i < 99; i++) {
      if (AppData.instance.categories[layer].points[i] == null) {
        return;
      }
      int currX = toMapCoord(AppData.instance.categories[layer].points[i].x);
      int currY = toMapCoord(AppData.instance.categories[layer].points[i].y);

      int left = x - 60;
      int top = y - 60;
      int right = x + w + 60;
      int bottom = y + h + 60;

      // draw the segment when one of its ends is near the view
      if (lastX > 0 && lastY > 0
          && (lastX >= left && lastX < right && lastY >= top && lastY < bottom
          || currX >= left && currX < right && currY >= top && currY < bottom)) {
        canvas.drawLine(lastX - x, lastY - y, currX - x, currY - y);
      }
      lastX = currX;
      lastY = currY;
    }
  }

  /**
   * Searches, in world units, squares of half-side 0 to 179 around the cursor, so nearer points
   * are found in earlier rounds; the last two categories are left out. The name, or a fallback
   * when none is found, goes to a PositionForm, and the view then recentres on the cursor.
   */
  private void showCoordinates() {
    String findPointName = "";
    int sradius = 0;

    PointCategory[] list = AppData.instance.categories;

    // nearest named point, searched in growing squares
    while (sradius < 180) {
      for (int j = 0; j < list.length - 2; j++) {
        for (int i = 0; i < list[j].points.length; i++) {
          if (list[j].points[i] != null) {
            pX = list[j].points[i].x;
            pY = list[j].points[i].y;

            if (pX >= toWorldScale(poiX) - sradius && pY >= toWorldScale(poiY) - sradius
                && pX <= toWorldScale(poiX) + sradius && pY <= toWorldScale(poiY) + sradius
                && findPointName == "") {
              findPointName = list[j].points[i].label;
              break;
            }
          }
        }
      }
      sradius++;
    }
    String name = findPointName == "" ? "без име" : findPointName;
    // World y goes in as latitude and world x as longitude, as drawMap does with formatLatitude
    // and formatLongitude.
    new PositionForm("Координати", name, -1, -1, toWorldScale(poiY), toWorldScale(poiX), navigator);

    x = poiX - w2; y = poiY - h2;
    constrainOrigin();
    repaint();
  }

  /**
   * Joins four uppercase hex digits for each coordinate with a dot: 17000,7000 gives 4268.1B58.
   * The "000" prefix pads short values to four digits, and longer ones keep their last four. It
   * also stores x and y in lastX and lastY.
   */
  private String formatTileName(int x, int y) {
    String prefix = "000";
    lastX = x;
    lastY = y;
    String hexX = prefix + Integer.toHexString(x);
    String h0 = hexX.substring(hexX.length() - 4);
    String hexY = prefix + Integer.toHexString(y);
    String h1 = hexY.substring(hexY.length() - 4);
    String name = h0 + "." + h1;
    return name.toUpperCase();
  }

  /**
   * Rounds toward zero to a multiple of 1000: 17340 gives 17000, 999 gives 0.
   */
  private static int floorTo1000(int value) {
    int div = value / 1000;
    return div * 1000;
  }

  /**
   * Same on a 500 grid: 7620 gives 7500.
   */
  private static int floorTo500(int value) {
    int div = value / 500;
    return div * 500;
  }
}
