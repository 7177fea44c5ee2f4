/*
 * Renders a list of string rows into an Android TableLayout, one TableRow per Row and one inflated
 * cell per string. The first row uses header cells, and the first column of the rows below it is
 * bold and start-aligned. The last row gets a small bottom margin. Callers either pass an existing
 * TableLayout or let the second constructor inflate and attach one, then call setRows or
 * renderRows, which rebuild every view each time; centered and clickableRows only take effect on
 * the next render.
 */
package com.veltavo.android.sport;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.gherbo.R;

import java.util.List;

public class BoxScoreTable {
  /**
   * One table line: its cells in column order, plus an optional tag that is copied onto the
   * rendered TableRow, where a click listener can read it back with getTag.
   */
  public static class Row {
    private Object tag;
    private List<String> cells;

    public Row(List<String> cells) {
      this.tag = null;
      this.cells = cells;
    }

    public Row(Object tag, List<String> cells) {
      this.tag = tag;
      this.cells = cells;
    }

    public List<String> getCells() {
      return cells;
    }

    public Object getTag() {
      return tag;
    }
  }


  private TableLayout table;
  /**
   * The list last passed to renderRows; its size decides which row counts as the last one for the
   * margin rule.
   */
  private List<Row> rows;
  private LayoutInflater inflater;
  private Context context;
  /**
   * When true, column 0 is centered and column 1 left-aligned, replacing the start gravity that
   * column 0 body cells otherwise get.
   */
  private boolean centered;
  /**
   * Applied to every TableRow at render time; it stays false unless set.
   */
  private boolean clickableRows;

  public BoxScoreTable(Context context, LayoutInflater inflater, TableLayout table) {
    this.context = context;
    this.inflater = inflater;
    this.table = table;
    centered = false;
  }

  public void setCentered(boolean centered) {
    this.centered = centered;
  }

  public void setClickableRows(boolean clickableRows) {
    this.clickableRows = clickableRows;
  }

  /**
   * Renders with no click listener; rows are still clickable if clickableRows was set.
   */
  public void setRows(List<Row> rows) {
    renderRows(rows, null);
  }

  /**
   * Removes all existing children first, so calling it again with new data fully redraws the
   * table. Any listener is shared by every row, including the header row.
   */
  public void renderRows(List<Row> rows, View.OnClickListener listener) {
    this.rows = rows;

    table.removeAllViews();

    for (int r = 0; r < this.rows.size(); r++) {
      Row row = this.rows.get(r);
      List<String> cells = row.getCells();

      // Inflated with the table as parent but not attached, so it gets TableLayout params; it is
      // added only after all its cells are in.
      TableRow tableRow = (TableRow) inflater.inflate(R.layout.table_row, table, false);
      tableRow.setTag(row.getTag());
      tableRow.setClickable(clickableRows);
      if (listener != null) {
        tableRow.setOnClickListener(listener);
      }

      for (int i = 0; i < cells.size(); i++) {
        View cell;
        TextView textContainer;
        if (r == 0 && i == 0) {
          // top-left header cell, do not style
          cell = inflater.inflate(R.layout.table_cell_header, null);
          textContainer = (TextView) cell.findViewById(butterknife.R.id.text);
        } else {
          // Below the header, column 0 holds the row labels.
          if (i == 0) {
            // not the top-left corner
            cell = inflater.inflate(R.layout.table_cell_body, null);
            textContainer = (TextView) cell.findViewById(butterknife.R.id.text);
            textContainer.setTypeface(Typeface.DEFAULT_BOLD);
            textContainer.setGravity(Gravity.START);
          } else if (r == 0) {
            cell = inflater.inflate(R.layout.table_cell_header, null);
            textContainer = (TextView) cell.findViewById(butterknife.R.id.text);
          } else {
            cell = inflater.inflate(R.layout.table_cell_body, null);
            textContainer = (TextView) cell.findViewById(butterknife.R.id.text);
          }
        }

        // Runs after the per-cell styling above, so for column 0 the centered gravity replaces
        // Gravity.START.
        if (centered) {
          if (i == 0) {
            textContainer.setGravity(Gravity.CENTER);
          } else if (i == 1) {
            textContainer.setGravity(Gravity.LEFT);
          }
        }

        // Only the last row's cells change margins: left and top become 0, the right takes the
        // current end margin, and the bottom becomes 1dp converted to pixels.
        if (r == this.rows.size() - 1) {
          LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textContainer.getLayoutParams();
          params.setMargins(0, 0, params.getMarginEnd(), (int) ScreenMetrics.dipToPixels(context, 1.0f));
          textContainer.setLayoutParams(params);
        }

        textContainer.setText(cells.get(i));

        tableRow.addView(cell);
      }

      table.addView(tableRow);
    }
  }

  /**
   * Inflates stats_table_layout, uses its stats_table as the target and appends the layout to
   * container, so no table has to exist beforehand.
   */
  public BoxScoreTable(Context context, LayoutInflater inflater, ViewGroup container) {
    this.context = context;
    this.inflater = inflater;
    centered = false;

    View layout = inflater.inflate(R.layout.stats_table_layout, null);
    table = (TableLayout) layout.findViewById(R.id.stats_table);
    container.addView(layout);
  }
}
