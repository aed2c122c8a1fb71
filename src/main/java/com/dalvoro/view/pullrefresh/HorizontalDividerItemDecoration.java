/*
 * Reserves size px below each item through the item offsets, and in onDraw paints a rectangle of
 * that height in the gap, across the parent's width inside its left and right padding. An item
 * with no adapter position, or one the provider hides, gets neither gap nor line. The Builder
 * collects colour, size and provider; unset values stay light grey, 1 px and no provider.
 */
package com.dalvoro.view.pullrefresh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a line of size px and colour below each RecyclerView item, except where the provider hides it.
 */
public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int size;
    private final VisibilityProvider provider;

    private HorizontalDividerItemDecoration(Builder builder) {
        paint.setColor(builder.color);
        size = builder.size;
        provider = builder.provider;
    }

    private boolean hidden(int position, RecyclerView parent) {
        // NO_POSITION comes first, so the provider is only asked about real positions.
        return position == RecyclerView.NO_POSITION || (provider != null && provider.shouldHideDivider(position, parent));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom gets an offset; the same hidden test is used here and in onDraw.
        outRect.set(0, 0, 0, hidden(parent.getChildAdapterPosition(view), parent) ? 0 : size);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hidden(parent.getChildAdapterPosition(child), parent)) {
                continue;
            }
            // Adding translationY keeps the line under its item while the item is animated.
            int top = child.getBottom() + (int) child.getTranslationY();
            c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + size, paint);
        }
    }

    public interface VisibilityProvider {
        boolean shouldHideDivider(int position, RecyclerView parent);
    }

    public static class Builder {
        private int color = 0xFFDDDDDD;
        private int size = 1;
        private VisibilityProvider provider;

        public Builder(Context context) {
        }

        public Builder color(int color) {
            this.color = color;
            return this;
        }

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public Builder visibilityProvider(VisibilityProvider provider) {
            this.provider = provider;
            return this;
        }

        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(this);
        }
    }
}
