/*
 * Lays out children in rows (HORIZONTAL) or columns (VERTICAL). A new row starts when a child's
 * end would pass the available length or when the child sets newLine. onMeasure does all the
 * placement: it measures each child and stores its top-left corner in the child's
 * FlowLayoutParams. onLayout then only applies those stored positions, so it relies on a preceding
 * measure pass. In the measure code, width and height mean the length along the flow and the size
 * across it. For VERTICAL they are swapped in and swapped back at the end.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.mazec.RHelper;

/**
 * A simple extension of {@link ViewGroup} that positions views in a column / row and wraps 
 * them when there isn't enough space.  Similar to the HTML <code>float: left</code> 
 * CSS property.
 */
public class FlowLayout extends ViewGroup
{
 
    /**
     * Any orientation value other than 0 takes the vertical branches, because onMeasure only tests
     * for equality with HORIZONTAL.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
 
    /**
     * Default gaps after and below each child, used when the child's own params leave the spacing
     * at NO_SPACING; XML supplies them, otherwise 0.
     */
    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;
    private int orientation = HORIZONTAL;
 
    public FlowLayout(Context context)
    {
        super(context);
 
        readStyleParameters(context, null);
    }
 
    public FlowLayout(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
 
        readStyleParameters(context, attributeSet);
    }
 
    public FlowLayout(Context context, AttributeSet attributeSet, int i)
    {
        super(context, attributeSet, i);
 
        readStyleParameters(context, attributeSet);
    }
 
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	// Available length along the flow axis, minus the padding on that axis; a child whose end
    	// passes it moves to a new row.
    	int maxSize = (orientation == HORIZONTAL) ? View.MeasureSpec.getSize(widthMeasureSpec) : View.MeasureSpec.getSize(heightMeasureSpec);
    	maxSize -= (orientation == HORIZONTAL) ? getPaddingRight() + getPaddingLeft() : getPaddingTop() + getPaddingBottom();
    	// With UNSPECIFIED along the flow axis there is no wrapping by size, only where newLine is
    	// set.
    	int maxSizeMode = (orientation == HORIZONTAL) ? View.MeasureSpec.getMode(widthMeasureSpec) : View.MeasureSpec.getMode(heightMeasureSpec);
    	final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
    	final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
    	final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
    	final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
 
        int maxContentSize = 0;
 
        int currentRowy = 0;
 
        int currentRowWidth = 0;
        int currentRowHeight = 0;
        // largest child extent across the row, without spacing
        int currentRowMaxHeight = 0;
 
        final int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            View child = getChildAt(i);
 
            if (child.getVisibility() == GONE)
            {
                continue;
            }
 
        	// EXACTLY is relaxed to AT_MOST so a child is not forced to fill the whole layout.
        	// Each child is offered the full padded size, not the room left in its row.
        	final int newWidthMode = (widthMode == View.MeasureSpec.EXACTLY) ? View.MeasureSpec.AT_MOST : widthMode;
        	final int newHeightMode = (heightMode == View.MeasureSpec.EXACTLY) ? View.MeasureSpec.AT_MOST : heightMode;
        	child.measure(
                    View.MeasureSpec.makeMeasureSpec(widthSize, newWidthMode),
                    View.MeasureSpec.makeMeasureSpec(heightSize, newHeightMode));
 
            // Safe only because checkLayoutParams and generateLayoutParams make ViewGroup convert
            // any other params to FlowLayoutParams when the child is added.
            FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
 	
            // width/height are measured along/across the flow direction
            int width;
            int height;
            int childHorizontalSpacing; 
            int childVerticalSpacing;
            // In the vertical case the spacing along the flow is the vertical spacing and the
            // spacing across it is the horizontal one.
            if(orientation == HORIZONTAL) {
            	childHorizontalSpacing = getHorizontalSpacing(lp); 
            	childVerticalSpacing = getVerticalSpacing(lp);
            	width = child.getMeasuredWidth();
            	height = child.getMeasuredHeight();
            } else {
            	childHorizontalSpacing = getVerticalSpacing(lp);
            	childVerticalSpacing = getHorizontalSpacing(lp);
            	width = child.getMeasuredHeight();
            	height = child.getMeasuredWidth();
            }
            // end of this child in the row, not counting its trailing spacing
            int rowEnd = currentRowWidth + width;
            currentRowWidth = rowEnd + childHorizontalSpacing;
 
            // Example with maxSize 200, spacing 10 and children 80 long: the first ends at 80, the
            // second at 170, and the third would end at 260, so it moves to a new row and ends at
            // 80 there. For a first child, currentRowHeight is still 0, so wrapping adds no empty
            // row.
            if ((maxSizeMode != View.MeasureSpec.UNSPECIFIED && rowEnd > maxSize) || lp.newLine)
            {
                // Flow to next row
                currentRowy += currentRowHeight;
 
                currentRowWidth = width + childHorizontalSpacing;
                currentRowHeight = 0;
                currentRowMaxHeight = 0;
                rowEnd = width;
            }
 
            // Row height includes the spacing across the flow so the next row is pushed past it.
            // The max without spacing is used only for the last row, so no trailing gap is added
            // at the far edge.
            currentRowHeight = Math.max(currentRowHeight, height + childVerticalSpacing);
            currentRowMaxHeight = Math.max(currentRowMaxHeight, height);
 
			// rowEnd - width is the child's start offset along the row; in vertical mode it
			// becomes y and the row offset becomes x.
			if(orientation == HORIZONTAL) {
            	lp.setPosition(getPaddingLeft() + (rowEnd - width), getPaddingTop() + currentRowy);
            } else {
				lp.setPosition(getPaddingLeft() + currentRowy, getPaddingTop() + (rowEnd - width));
            }
 
            // Length of the longest row, excluding the trailing spacing of its last child.
            maxContentSize = Math.max(maxContentSize, rowEnd);
        }

    	int myWidth;
    	int myHeight;
 
        // myWidth is the extent along the flow and myHeight the extent across it. Example
        // (horizontal): rows at 0 and 60 with a last row 50 high give a content height of 110 plus
        // top and bottom padding.
        if(orientation == HORIZONTAL) {
        	myWidth = maxContentSize + (getPaddingLeft() + getPaddingRight());
	        myHeight = currentRowy + currentRowMaxHeight + (getPaddingBottom() + getPaddingTop());
        } else {
        	myWidth = maxContentSize + (getPaddingBottom() + getPaddingTop());
        	myHeight = currentRowy + currentRowMaxHeight + (getPaddingLeft() + getPaddingRight());
        }
        
        if(orientation == HORIZONTAL) {
	        setMeasuredDimension(resolveSize(myWidth, widthMeasureSpec), resolveSize(myHeight, heightMeasureSpec));
        } else {
	        // The vertical sizes are swapped back to real width and height. resolveSize gives the
	        // spec size for EXACTLY and at most it for AT_MOST.
	        setMeasuredDimension(resolveSize(myHeight, widthMeasureSpec), resolveSize(myWidth, heightMeasureSpec));
        }
    }
 
    public int getVerticalSpacing()
    {
    	return verticalSpacing;
    }
 
    /**
     * requestLayout reruns onMeasure, which recomputes every stored position; the change only
     * affects children without their own spacing.
     */
    public void setVerticalSpacing(int verticalSpacing)
    {
    	this.verticalSpacing = verticalSpacing;
    	requestLayout();
        invalidate();
    }
 
    public int getHorizontalSpacing()
    {
    	return horizontalSpacing;
    }
 
    public void setHorizontalSpacing(int horizontalSpacing)
    {
    	this.horizontalSpacing = horizontalSpacing;
    	requestLayout();
        invalidate();
    }
 
    /**
     * A child's own value wins unless it equals NO_SPACING, so a child attribute of -1 behaves the
     * same as leaving it unset.
     */
    private int getVerticalSpacing(FlowLayoutParams layoutParams)
    {
        if (layoutParams.verticalSpacingSpecified())
        {
            return layoutParams.verticalSpacing;
        }
 
        return verticalSpacing;
    }
 
    private int getHorizontalSpacing(FlowLayoutParams layoutParams)
    {
        if (layoutParams.horizontalSpacingSpecified())
        {
            return layoutParams.horizontalSpacing;
        }
 
        return horizontalSpacing;
    }
 
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int count = getChildCount();
        // Includes GONE children, which onMeasure skipped, so they keep their last stored position
        // (0,0 if never placed). The l, t, r, b arguments are not used, because the stored
        // positions already include padding.
        for (int i = 0; i < count; i++)
        {
            View child = getChildAt(i);
 
            FlowLayoutParams lp =
                    (FlowLayoutParams) child.getLayoutParams();
            child.layout(
            	lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
        }
    }
 
    /**
     * Returning false for other params makes ViewGroup call
     * generateLayoutParams(ViewGroup.LayoutParams) to convert them.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams)
    {
        return layoutParams instanceof FlowLayoutParams;
    }
 
    @Override
    protected FlowLayoutParams generateDefaultLayoutParams()
    {
        return new FlowLayoutParams(FlowLayoutParams.WRAP_CONTENT, FlowLayoutParams.WRAP_CONTENT);
    } 
 
    @Override
    public FlowLayoutParams generateLayoutParams(AttributeSet attributeSet)
    {
        return new FlowLayoutParams(getContext(), attributeSet);
    }
 
    @Override
    protected FlowLayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams)
    {
        return new FlowLayoutParams(layoutParams);
    }
 
    /**
     * Per-child layout information associated with FlowLayout.
     */
    public static class FlowLayoutParams extends ViewGroup.LayoutParams
    {
 
        /**
         * The horizontal spacing to apply to the right of this element in
         * pixels.
         */
        private int horizontalSpacing;
 
        /**
         * The vertical spacing to apply to the bottom of this element in
         * pixels.
         */
        private int verticalSpacing;
 
        /**
         * When true, this item will be the first element in a new row.
         */
        private boolean newLine;
 
        /**
         * The x location of this view.
         */
        private int x;
 
        /**
         * The y location of this view.
         */
        private int y;
 
        /**
         * Sentinel meaning no per-child spacing; the layout-level spacing is then used instead.
         */
        private static int NO_SPACING = -1;
 
        /**
         * Creates a new set of layout parameters with the specified width
         * and height.
         */
        public FlowLayoutParams(int width, int height)
        {
            super(width, height);
 
            this.horizontalSpacing = NO_SPACING;
            this.verticalSpacing = NO_SPACING;
 
            this.newLine = false;
        }
 
        public FlowLayoutParams(Context context, AttributeSet attributeSet)
        {
            super(context, attributeSet);
 
            this.horizontalSpacing = NO_SPACING;
            this.verticalSpacing = NO_SPACING;
 
            this.newLine = false;
 
            readStyleParameters(context, attributeSet);
        }
 
        public FlowLayoutParams(ViewGroup.LayoutParams source)
        {
            super(source);
 
            // Conversion keeps only width and height from the source; per-child spacing and
            // newLine fall back to their defaults.
            this.horizontalSpacing = NO_SPACING;
            this.verticalSpacing = NO_SPACING;
 
            this.newLine = false;
        }
 
        public boolean horizontalSpacingSpecified()
        {
            return this.horizontalSpacing != NO_SPACING;
        }
 
        public boolean verticalSpacingSpecified()
        {
        	return this.verticalSpacing != NO_SPACING;
        }
 
        /**
         * Called from onMeasure with coordinates relative to this layout, padding included, ready
         * for onLayout.
         */
        public void setPosition(int i, int j)
        {
            this.x = i;
            this.y = j;
        }
 
        /**
         * Missing attributes leave the spacings at NO_SPACING and newLine false; the finally block
         * recycles the TypedArray even if a read throws.
         */
        private void readStyleParameters(Context context, AttributeSet attributeSet)
        {
            TypedArray array =
                context.obtainStyledAttributes(
                        attributeSet,
                        RHelper.getResourceIds("styleable.FlowLayout_LayoutParams"));
 
            try
            {
            	this.horizontalSpacing = array.getDimensionPixelSize(
                    RHelper.getResource("styleable.FlowLayout_LayoutParams_layout_horizontalSpacing"), 
                    NO_SPACING);
                this.verticalSpacing = array.getDimensionPixelSize(
                    RHelper.getResource("styleable.FlowLayout_LayoutParams_layout_verticalSpacing"), 
                    NO_SPACING);

            	this.newLine = array.getBoolean(
            	    RHelper.getResource("styleable.FlowLayout_LayoutParams_layout_newLine"), 
            	    false);
            }
            finally
            {
                array.recycle();
            }
        }
        
    }
 
    /**
     * Reads layout-level spacing (default 0) and orientation (default HORIZONTAL); the
     * one-argument constructor passes a null attribute set.
     */
    private void readStyleParameters(Context context, AttributeSet attributeSet)
    {
        TypedArray a = context.obtainStyledAttributes(attributeSet, RHelper.getResourceIds("styleable.FlowLayout"));
 
        try
        {
            horizontalSpacing = a.getDimensionPixelSize(RHelper.getResource("styleable.FlowLayout_horizontalSpacing"), 0);
            verticalSpacing = a.getDimensionPixelSize(RHelper.getResource("styleable.FlowLayout_verticalSpacing"), 0);
 
            orientation = a.getInteger(RHelper.getResource("styleable.FlowLayout_orientation"), HORIZONTAL);
        }
        finally
        {
            a.recycle();
        }
    }
}
