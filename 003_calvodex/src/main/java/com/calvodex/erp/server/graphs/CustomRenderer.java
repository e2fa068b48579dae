package com.calvodex.erp.server.graphs;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.renderer.category.BarRenderer3D;

class CustomRenderer extends BarRenderer3D {

  /** The colors. */
  private Paint[] colors;

  /**
     * Creates a new renderer.
     */
  public CustomRenderer() {
    colors = new Paint[] {new Color(51, 147, 216), new Color(255, 0, 0), new Color(236, 207, 4), new Color(82, 176, 51), new Color(251, 148, 11)};
  }

  /**
     * Returns the paint for an item.  In this implementation we cycle through the colors.
     *
     * @param row  the series (row) index.
     * @param column  the category (column) index.
     *
     * @return The item color.
     */
  public Paint getItemPaint(int row, int column) {
    // The color follows the category column, not the series row, so every series in one category
    // shares a color; column 7 gets colors[2].
    return colors[column % colors.length];
  }
}
