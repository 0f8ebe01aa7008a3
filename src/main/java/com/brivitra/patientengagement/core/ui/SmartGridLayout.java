package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Lays out a grid layout with a uniform number of columns, where each column is of equal width.
 */
public class SmartGridLayout extends GridLayout {

    /**
     * Width (in pixels) of each individual column
     */
    private int _itemWidth = 0;

    /**
     * Set while child positions are being assigned. A nested onMeasure call during that time skips
     * the reassignment and goes straight to GridLayout.
     */
    private boolean _isInOnMeasure = false;

    public SmartGridLayout(Context context) {
        super(context);
    }

    public SmartGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // With no item width set (0), the grid is laid out by plain GridLayout rules.
        if(_itemWidth > 0 && !_isInOnMeasure) {
            _isInOnMeasure = true;
            // determine how many columns will fit in the available space
            int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
            // For example, 1000px of width and an item width of 300 gives 3 columns. Children 0–2
            // fill row 0 and child 3 starts row 1.
            int columns = Math.max(1, totalWidth / _itemWidth);

            // Place each child in its own cell, wrapping to the next row once all columns are filled
            int row = 0, col = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                GridLayout.LayoutParams params = (GridLayout.LayoutParams) child.getLayoutParams();
                params.rowSpec = GridLayout.spec(row, 1);
                // A weight of 1 makes every column stretch equally into the leftover width.
                params.columnSpec = GridLayout.spec(col, 1, 1f);
                child.setLayoutParams(params);
                col++;
                if(col >= columns) {
                    row++;
                    col = 0;
                }
            }
            requestLayout();
            setColumnCount(columns);
            _isInOnMeasure = false;
        }

        // Let GridLayout handle the remaining details of it's layout
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Sets the width for the columns in the grid
     * @param width The desired width of the grid columns
     */
    public void setItemWidth(int width) {
        _itemWidth = width;
    }
}
