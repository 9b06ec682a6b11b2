/*
 * Draws a 3x3 grid of circles and records the cells a finger passes over, in order, into one
 * shared list. Touch events feed addCellAt, which maps a point to a cell and appends it at most
 * once. onDraw paints from that list and the display mode. The listener hears of the start, each
 * added cell and the finished pattern. The pattern stays after the finger lifts until the next
 * touch-down or clearPattern, and clearing also returns the mode to Correct.
 */
package fennevio.apps.switchme.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of cells picked by dragging a finger over them: circles for the cells, a line
 * through the chosen ones. Lifting the finger hands the pattern to the listener.
 */
public class LockPatternView extends View {

    /**
     * A value type for one cell; equals and hashCode let the pattern list's contains find a cell
     * by row and column.
     */
    public static final class PatternCell {
        private final int row;
        private final int column;

        private PatternCell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static PatternCell of(int row, int column) {
            return new PatternCell(row, column);
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PatternCell && ((PatternCell) o).row == row && ((PatternCell) o).column == column;
        }

        @Override
        public int hashCode() {
            // Gives 0 to 8 for cells inside the grid, one number each, so (1, 2) gives 5; equal
            // cells always give equal hashes.
            return row * 3 + column;
        }
    }

    public enum DisplayMode {
        Correct,
        Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<PatternCell> pattern);

        void onPatternDetected(List<PatternCell> pattern);
    }

    /**
     * Cells in the order they were picked; the listener is handed this same list, with no copy
     * made, so it changes as later cells are added or the pattern is cleared.
     */
    private final List<PatternCell> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        displayMode = DisplayMode.Correct;
        invalidate();
        if (listener != null) {
            listener.onPatternCleared();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clears only a non-empty pattern, so a touch on an empty grid sends no
                // onPatternCleared.
                if (!pattern.isEmpty()) {
                    clearPattern();
                }
                if (listener != null) {
                    listener.onPatternStart();
                }
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                addCellAt(event.getX(), event.getY());
                // The lift point may add one last cell first; a drag that hit no circle reports
                // nothing.
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected(pattern);
                }
                return true;
            // Other actions, such as a cancel, keep the pattern and report no detection.
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Adds the cell whose circle holds (x, y), once per pattern.
     */
    private void addCellAt(float x, float y) {
        // Example: on a 300x300 view each cell is 100 wide and the radius is about 33.3. A touch
        // at (150, 150) is cell (1, 1) at distance 0 and is taken. A touch at (110, 150) is 40
        // from that centre and is ignored, so gaps between circles pick nothing.
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        // The cast truncates toward zero, so a point slightly left of or above the view still maps
        // to row or column 0. The distance test rejects it, because the radius is less than half a
        // cell.
        if (row < 0 || row > 2 || column < 0 || column > 2
                || Math.hypot(x - (column + 0.5f) * cellWidth, y - (row + 0.5f) * cellHeight) > radius()) {
            return;
        }
        PatternCell cell = PatternCell.of(row, column);
        // Going back over a cell already in the pattern neither adds it again nor notifies the
        // listener.
        if (!pattern.contains(cell)) {
            pattern.add(cell);
            invalidate();
            if (listener != null) {
                listener.onPatternCellAdded(pattern);
            }
        }
    }

    /**
     * A ninth of the shorter side is at most a third of a cell, so circles never overlap and
     * always fit inside their cells.
     */
    private float radius() {
        return Math.min(getWidth(), getHeight()) / 9f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        int color = displayMode == DisplayMode.Wrong ? Color.RED : Color.rgb(0x00, 0x96, 0x88);
        // The stroke width applies to both the unchosen circle outlines and the connecting lines.
        paint.setStrokeWidth(radius() / 4);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean chosen = pattern.contains(PatternCell.of(row, column));
                paint.setStyle(chosen ? Paint.Style.FILL : Paint.Style.STROKE);
                paint.setColor(chosen ? color : Color.GRAY);
                canvas.drawCircle((column + 0.5f) * cellWidth, (row + 0.5f) * cellHeight, radius(), paint);
            }
        }
        paint.setColor(color);
        // Starts at the second cell, so a one-cell pattern has no line; each line joins
        // consecutive picks through the cell centres.
        for (int i = 1; i < pattern.size(); i++) {
            PatternCell from = pattern.get(i - 1);
            PatternCell to = pattern.get(i);
            canvas.drawLine((from.getColumn() + 0.5f) * cellWidth, (from.getRow() + 0.5f) * cellHeight,
                    (to.getColumn() + 0.5f) * cellWidth, (to.getRow() + 0.5f) * cellHeight, paint);
        }
    }
}
