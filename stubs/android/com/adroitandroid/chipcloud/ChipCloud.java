// Stand-in for the ChipCloud view of the ChipCloud library (com.adroitandroid:chipcloud), which no
// registry reachable here serves. Written from the app's callers (SearchActivity and the
// activity_search layout): only the members they use.
package com.adroitandroid.chipcloud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A cloud of toggle chips: each chip is a {@link ToggleButton} showing its label, laid out left
 * to right and wrapped onto a new row when the row is full. Any number of chips can be selected
 * at once. A tap toggles a chip and tells the listener; {@link #setSelectedChip(int)} selects one
 * from code and tells the listener as a tap would.
 */
public class ChipCloud extends ViewGroup {
    private static final int SPACING_DP = 4;

    private final List<ToggleButton> chips = new ArrayList<>();
    private final int spacing;
    private ChipListener chipListener;

    public ChipCloud(Context context) {
        this(context, null);
    }

    public ChipCloud(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = Math.round(SPACING_DP * context.getResources().getDisplayMetrics().density);
    }

    /** Appends one unselected chip per label, in order; their indexes follow the chips already there. */
    public void addChips(String[] labels) {
        for (String label : labels) {
            addChip(label);
        }
    }

    /** Selects the chip at index (when it is not selected yet) and tells the listener, as a tap would. */
    public void setSelectedChip(int index) {
        if (index < 0 || index >= chips.size()) {
            return;
        }
        chips.get(index).setChecked(true);
    }

    public void setChipListener(ChipListener chipListener) {
        this.chipListener = chipListener;
    }

    private void addChip(String label) {
        final int index = chips.size();
        ToggleButton chip = new ToggleButton(getContext());
        chip.setTextOn(label);
        chip.setTextOff(label);
        chip.setText(label);
        chip.setAllCaps(false);
        chip.setChecked(false);
        chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (chipListener == null) {
                    return;
                }
                if (isChecked) {
                    chipListener.chipSelected(index);
                } else {
                    chipListener.chipDeselected(index);
                }
            }
        });
        chips.add(chip);
        addView(chip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int contentWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec)
                - getPaddingLeft() - getPaddingRight(), 0);
        int childWidthSpec = unbounded
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int rowWidth = 0;
        int rowHeight = 0;
        int usedWidth = 0;
        int usedHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childWidthSpec, childHeightSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (!unbounded && rowWidth > 0 && rowWidth + spacing + childWidth > contentWidth) {
                usedWidth = Math.max(usedWidth, rowWidth);
                usedHeight += rowHeight + spacing;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth > 0 ? spacing : 0) + childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
        usedWidth = Math.max(usedWidth, rowWidth);
        usedHeight += rowHeight;

        int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(usedHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int contentRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + childWidth > contentRight) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth + spacing;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }
}
