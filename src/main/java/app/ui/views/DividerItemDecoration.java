/*
 * Draws the theme's listDivider drawable around RecyclerView items and reserves space for it, in
 * one of four modes fixed at construction: 0 horizontal list, 1 vertical list, 3 grid, 4 grid
 * without margins. getItemOffsets opens the gaps, and onDraw paints the divider into them before
 * the items are drawn over it. Both methods switch on the same orientation field.
 */
package app.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    public Drawable divider;
    public int orientation;

    public DividerItemDecoration(Context context, int orientation) {
        // The styled attributes are read at index 0 (listDivider) and then recycled, as TypedArray
        // requires.
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();

        // 0: horizontal list, 1: vertical list, 3: grid, 4: grid without margins
        if (orientation != 1 &&

                orientation != 0 &&

            orientation != 3 &&

            orientation != 4) {
            // Value 2 and anything outside 0, 1, 3 and 4 is rejected here, so the draw and offset
            // switches only hit their default case if orientation is changed later.
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        int left, right, top, bottom;
        View child;
        RecyclerView.LayoutParams params;

        switch (orientation) {
            // Each divider spans the list's width inside its padding and sits just below the
            // child's bottom margin.
            case 1: // vertical list

                left = parent.getPaddingLeft();
                right = parent.getWidth() - parent.getPaddingRight();

                for (int i = 0, childCount = parent.getChildCount(); i < childCount; i++) {
                    child = parent.getChildAt(i);
                    params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Example: child bottom 100, bottomMargin 8 and a 2 px divider give bounds
                    // from top 108 to bottom 110.
                    top = child.getBottom() + params.bottomMargin;
                    bottom = top + divider.getIntrinsicHeight();
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }

                break;
            case 0: // horizontal list

                top = parent.getPaddingTop();
                bottom = parent.getHeight() - parent.getPaddingBottom();

                for (int i = 0, childCount = parent.getChildCount(); i < childCount; i++) {
                    child = parent.getChildAt(i);
                    params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Mirrors the vertical case: the divider starts just past the child's right
                    // margin and is as wide as the drawable.
                    left = child.getRight() + params.rightMargin;
                    right = left + divider.getIntrinsicWidth();
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }

                break;
            // Fills each child's whole rect, margins included, with the divider. Since this runs
            // beneath the items, only the strips left by the offsets stay visible.
            case 4: // grid without margins

                for (int i = 0, childCount = parent.getChildCount(); i < childCount; i++) {
                    child = parent.getChildAt(i);
                    params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    left = child.getLeft() - params.leftMargin;
                    right = child.getRight() + params.rightMargin;
                    top = child.getTop() - params.topMargin;
                    bottom = child.getBottom() + params.bottomMargin;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }

                break;
            case 3: // grid
                int cnt = parent.getChildCount();
                for (int i = 0; i < cnt; i++) {
                    child = parent.getChildAt(i);
                    params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    left = child.getLeft() - params.leftMargin;
                    top = child.getTop() - params.topMargin;
                    right = child.getRight() + params.rightMargin;
                    bottom = child.getBottom() + params.bottomMargin;

                    // A child whose left edge, margin included, is not at x 0 is not in the first
                    // column, so it gets a vertical strip on its left. Example: left 180 and a 2
                    // px divider draw from 178 to 180.
                    if (left != 0)
                    {
                        divider.setBounds(left - divider.getIntrinsicWidth(),
                                top,
                                left,
                                bottom + divider.getIntrinsicHeight());
                        divider.draw(c);
                    }
                    // The bottom strip is extended by the divider's width to the right so that it
                    // meets the neighbouring column's vertical strip.
                    divider.setBounds(left, bottom, right + divider.getIntrinsicWidth(), bottom + divider.getIntrinsicHeight());
                    divider.draw(c);
                }
                break;
            default:
                throw new IllegalArgumentException("invalid orientation");
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int pos, RecyclerView parent) {
        switch (orientation) {
            case 1: // vertical list

                outRect.set(0, 0, 0, divider.getIntrinsicHeight());
                break;

            case 0: // horizontal list

                outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
                break;
            case 4: // grid without margins

                // Insets are left = intrinsic height, top = intrinsic width, right = minimum
                // height and bottom = intrinsic width.
                outRect.set(divider.getIntrinsicHeight(), divider.getIntrinsicWidth(), divider.getMinimumHeight(), divider.getIntrinsicWidth());
                break;
            case 3: // grid
                // Folds positions above 3 into 0 to 3, for example 6 becomes 2 and 9 becomes 1.
                // Since cases 0 and 2 match, as do 1 and 3, this acts as even/odd: odd positions
                // get a left inset and every position gets a bottom inset. A negative position
                // matches no case and leaves outRect unchanged.
                pos = (pos > 3) ? pos % 4 : pos;
                switch (pos) {
                    case 0:
                        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
                        break;
                    case 1:
                        outRect.set(divider.getIntrinsicWidth(), 0, 0, divider.getIntrinsicHeight());
                        break;
                    case 2:
                        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
                        break;
                    case 3:
                        outRect.set(divider.getIntrinsicWidth(), 0, 0, divider.getIntrinsicHeight());
                        break;
                }
                break;
            default:
                throw new IllegalArgumentException("invalid orientation");
        }

    }
}
