/*
 * Stand-in for the fixed-header table view library, which no registry here serves. It lays the
 * whole table out at once: the header row, then one row per body model, each cell sized by the
 * adapter.
 */
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import miguelbcr.ui.tableFixHeadesWrapper.TableFixHeaderAdapter;

public class TableFixHeaders extends LinearLayout {

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Replaces the table with the adapter's. */
    public void setAdapter(TableFixHeaderAdapter<?, ?, ?, ?, ?, ?, ?, ?> adapter) {
        removeAllViews();
        for (int row = -1; row < adapter.getRowCount(); row++) {
            LinearLayout line = new LinearLayout(getContext());
            int height = adapter.getHeight(row);
            if (adapter.isSectionRow(row)) {
                line.addView(adapter.getCell(row, -1), new LayoutParams(LayoutParams.MATCH_PARENT, height));
            } else {
                for (int column = -1; column < adapter.getColumnCount(); column++) {
                    line.addView(adapter.getCell(row, column), new LayoutParams(adapter.getWidth(column), height));
                }
            }
            addView(line);
        }
    }
}
