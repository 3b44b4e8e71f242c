/*
 * Draws one or more named value series as a line chart with axes, min and max labels, and a popup
 * showing the value at a clicked height. Series are stored by name through setValues; each paint
 * recomputes the common min and max over all non-empty series, scales every series to the area
 * inside the margins and draws grid ticks, an optional zero line, segments and points. The min,
 * max and fraction digits found during paint are kept in fields and reused by the mouse listener,
 * so the popup reflects the last painted state.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.gui.GuiPopupMenu;
import sellefen.gui.IGuiContainer;
import sellefen.util.VectorOfFloats;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;

/**
* The container to visualize line chart.
*/
public class LineChartContainer extends GuiContainer {


  static final long serialVersionUID = 8572982350L;


  /**
   * MARGIN_LEFT leaves room left of the y axis for the number labels; MARGIN is used at the top,
   * right and bottom.
   */
  private static final int MARGIN_LEFT = 80;
  private static final int MARGIN = 20;


  /**
   * Set on every paint and read by the mouse listener; before the first paint both are zero.
   */
  float[] arMinMax = new float[2];
  int iFractionDigitCount = 0;


  /**
   * Zero or negative keeps the data maximum as the top of the scale; a positive value fixes the
   * top at minimum plus this range.
   */
  private float fMaxYRange = 0;
  private IChartRenderer renderer;
  /**
   * Enumeration order of the Hashtable is unspecified, so overlapping series may be drawn in any
   * order.
   */
  private final Hashtable htNameToDescriptor = new Hashtable();


  /**
   * Receives the point index and the top-left pixel of its 3x3 mark, after the point is drawn.
   */
  public interface IChartRenderer {
    public void render(int iPosition, int iX, int iY, Graphics g);
  }


  private static final class LineDescriptor {
    private float[] arValues;
    /**
     * Per-point colors indexed like arValues; a null array or element falls back to colDefault.
     */
    private Color[] arColors;
    private Color colDefault;
  }


  /**
  * The constructor of this class.
  */
  public LineChartContainer(String sTitle) {
    super();
    setText(sTitle);
    setFont(new Font(getFont().getName(), Font.PLAIN, 11));

    // shows the value at the clicked height in a popup
    addListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent e) {
        // Clicks in the top or bottom margin show nothing.
        if (e.getY() >= MARGIN && e.getY() <= getSize().height - MARGIN) {
          IGuiContainer lab = GuiContainer.createContainer();
          // Maps pixel to value linearly; with height 220, min 0 and top 100, plot height is 180
          // and a click at y=110 gives 100*(220-20-110)/180 = 50.
          lab.setText(sellefen.util.Compiler.formatNumber(arMinMax[0] + (getMaxY() - arMinMax[0]) * ((getSize().height - MARGIN - (float)e.getY()) / (getSize().height - 2 * MARGIN)), iFractionDigitCount));
          lab.setSize(lab.getPreferredSize().width, lab.getPreferredSize().height);
          GuiPopupMenu popup = new GuiPopupMenu(LineChartContainer.this, e.getX() - 10, e.getY() - 10);
          popup.addMenuItem(lab);
          popup.setMenuVisible(true);
        }
      }
    });
  }


  final float getMaxY() {
    // E.g. minimum 10 and fMaxYRange 50 give a top of 60 whatever the data maximum is.
    return fMaxYRange <= 0 ? arMinMax[1] : arMinMax[0] + fMaxYRange;
  }


  /**
  * Sets values to display.
  * @param arValues - the values.
  */
  public void setValues(float[] arValues) {
    setValues(arValues, null);
  }


  /**
  * Sets values to display.
  * @param arValues - the values.
  * @param arColors - the colors.
  */
  public void setValues(float[] arValues, Color[] arColors) {
    // Both shorter overloads use the name "", so each call replaces that one series.
    setValues("", arValues, arColors,getForeground());
  }


/**
* Sets values to display.
* @param sName - the name of the line.
* @param arValues - the values.
* @param arColors - the colors.
* @param colDefault - the default color.
*/
  public void setValues(String sName, float[] arValues, Color[] arColors, Color colDefault) {
    LineDescriptor ld = (LineDescriptor) htNameToDescriptor.get(sName);
    if (ld == null) {
      ld = new LineDescriptor();
      htNameToDescriptor.put(sName, ld);
    }
    // The arrays are stored by reference, so later changes to the caller's array show on the next
    // paint.
    ld.arValues = arValues;
    ld.arColors = arColors;
    ld.colDefault = colDefault;
  }


  public void setMaxYRange(float fMaxYRange) {
    this.fMaxYRange = fMaxYRange;
  }


  public void paint(Graphics g) {
    super.paint(g);
    RenderingHints oldHints = ((Graphics2D)g).getRenderingHints();
    // Antialiasing is switched on only for this paint; the previous hints are restored at the end.
    RenderingHints newHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    ((Graphics2D)g).setRenderingHints(newHints);

    // axis
    g.setColor(GuiContainer.getBrighterInPercent(getForeground(), 25));
    // Both axes overshoot the origin by 4 px, forming a small cross there.
    g.drawLine(MARGIN_LEFT, MARGIN, MARGIN_LEFT, getSize().height - MARGIN + 4); // y axis
    g.drawLine(MARGIN_LEFT - 4, getSize().height - MARGIN, getSize().width - MARGIN, getSize().height - MARGIN); // x axis

    // y axis arrow
    g.drawLine(MARGIN_LEFT - 2, MARGIN + 4, MARGIN_LEFT, MARGIN + 1);
    g.drawLine(MARGIN_LEFT + 2, MARGIN + 4, MARGIN_LEFT, MARGIN + 1);
    // x axis arrow
    g.drawLine(getSize().width - MARGIN - 4, getSize().height - MARGIN - 2, getSize().width - MARGIN - 1, getSize().height - MARGIN);
    g.drawLine(getSize().width - MARGIN - 4, getSize().height - MARGIN + 2, getSize().width - MARGIN - 1, getSize().height - MARGIN);

    // calculate min and max
    arMinMax = new float[] { Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY };
    boolean bContainsValues = false;
    for (Enumeration e = htNameToDescriptor.elements(); e.hasMoreElements(); ) {
      LineDescriptor ld = (LineDescriptor) e.nextElement();
      float[] arValues = ld.arValues;
      if ((arValues != null) && (arValues.length > 0)) {
        bContainsValues = true;
        float[] arCurMinMax = VectorOfFloats.getMinMax(arValues);
        arMinMax[0] = Math.min(arMinMax[0], arCurMinMax[0]);
        arMinMax[1] = Math.max(arMinMax[1], arCurMinMax[1]);
      }
    }
    if (bContainsValues) {
      float fMaxAbs = Math.max(Math.abs(arMinMax[0]), Math.abs(getMaxY()));
      // Aims at about five significant digits: a largest magnitude of 123.4 gives round(5-2.09)=3
      // digits, 0.5 gives 5, and values of 1e6 or more give 0.
      iFractionDigitCount = (fMaxAbs == 0) ? 0 : (int)Math.max(0, Math.round(5 - Math.log10(fMaxAbs)));

      // top: max
      String s = sellefen.util.Compiler.formatNumber(getMaxY(), iFractionDigitCount);
      FontMetrics fm = getFontMetrics(g.getFont());
      g.drawString(s, MARGIN_LEFT - fm.stringWidth(s) - 3,
                MARGIN + fm.getMaxAscent() - 3);

      // bottom: min
      s = sellefen.util.Compiler.formatNumber(arMinMax[0], iFractionDigitCount);
      g.drawString(s, MARGIN_LEFT - fm.stringWidth(s) - 3, getSize().height - MARGIN);

      for (Enumeration e = htNameToDescriptor.elements(); e.hasMoreElements(); ) {
        LineDescriptor ld = (LineDescriptor) e.nextElement();
        float[] arValues = ld.arValues;
        if ((arValues != null) && (arValues.length > 0)) {
          Color[] arColors = ld.arColors;
          g.setColor(ld.colDefault);
          float fRange = getMaxY() - arMinMax[0];
          // A zero range (all values equal) uses scale 1 to avoid dividing by zero.
          double dHeightScale = (fRange == 0) ? 1 : (getSize().height - MARGIN * 2) / fRange;
          // E.g. width 500 leaves 400 px; five values are then 100 px apart, while a single value
          // uses scale 1.
          double dWidthScale = (arValues.length < 2) ? 1 : (getSize().width - MARGIN_LEFT - MARGIN) / (double)(arValues.length - 1);
          // draw grid (vertical)
          for (int i=0; i<arValues.length; i++) {
            g.drawLine(MARGIN_LEFT + (int)(i * dWidthScale), getSize().height - MARGIN,
                       MARGIN_LEFT + (int)(i * dWidthScale), getSize().height - MARGIN + 1);
          }

          // draw zero line
          int iZeroY = getSize().height - MARGIN + (int)(arMinMax[0] * dHeightScale);
          if (arMinMax[0] < 0) {
            g.setColor(GuiContainer.getBrighterInPercent(getForeground(), 50));
            g.drawLine(MARGIN_LEFT, iZeroY,
                       getSize().width - MARGIN, iZeroY);
          }

          // draw curve
          for (int i=1; i<arValues.length; i++) {
            if (arColors != null) {
              // Each segment takes the color of its end point i.
              g.setColor(arColors[i]==null ? ld.colDefault : arColors[i]);
            }
            g.drawLine((int)(MARGIN_LEFT + (i-1) * dWidthScale), iZeroY - (int)(arValues[i-1] * dHeightScale),
                       (int)(MARGIN_LEFT + i * dWidthScale), iZeroY - (int)(arValues[i] * dHeightScale));
          }

          // draw points
          for (int i=0; i<arValues.length; i++) {
            g.setColor(ld.colDefault);
            int iX = (int)(MARGIN_LEFT + i * dWidthScale) - 1;
            int iY = iZeroY - (int)(arValues[i] * dHeightScale) - 1;
            // The 2x2 outline is drawn only when points are more than 1 px apart; the -1 offsets
            // center the 3 px oval on the value.
            if (dWidthScale > 1) {
              g.drawRect(iX, iY, 2, 2);
            }
            if (arColors != null) {
              g.setColor(arColors[i]==null ? ld.colDefault : arColors[i]);
            }
            g.fillOval(iX, iY, 3, 3);
            if (renderer != null) {
              renderer.render(i, iX, iY, g);
            }
          }

          g.setColor(getForeground());
        }
      }
    }
    ((Graphics2D)g).setRenderingHints(oldHints);
  }


  public void setRenderer(IChartRenderer renderer) {
    this.renderer = renderer;
  }


}
