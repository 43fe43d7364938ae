/*
 * Lays its children on a circular arc when expanded, and stacks them all at its centre, invisible,
 * when collapsed. Measuring picks a radius large enough to space the children along the arc and
 * makes the view a square around it; layout then places each child by its angle. The arc ends and
 * the child size come from XML attributes or the setters. switchState flips the expanded flag and
 * every child's visibility together, and addView gives each new child the current visibility.
 */
package cn.fenretor.funcourse.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.fenretor.funcourse.R;

/**
 * 弧形排列子 View 的布局: 展开时子 View 分布在 fromDegrees 到 toDegrees 的圆弧上, 收起时叠在圆心且不可见
 */
public class ArcLayout extends ViewGroup {
	/**
	 * Angles use screen coordinates with y pointing down, so 270 degrees is straight up and 360
	 * points right; the default arc is the upper-right quarter.
	 */
	private static final float DEFAULT_FROM_DEGREES = 270.0f;
	private static final float DEFAULT_TO_DEGREES = 360.0f;
	private static final int MIN_RADIUS_DP = 80;
	private static final int GAP_DP = 8;

	private float fromDegrees = DEFAULT_FROM_DEGREES;
	private float toDegrees = DEFAULT_TO_DEGREES;
	private int childSize;
	private int radius;
	private boolean expanded = false;

	public ArcLayout(Context context) {
		this(context, null);
	}

	public ArcLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Child size defaults to 40 dp in pixels; a negative attribute value is raised to 0 below.
		childSize = DensityUtil.dip2px(context, 40);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArcLayout, 0, 0);
			fromDegrees = a.getFloat(R.styleable.ArcLayout_fromDegrees, DEFAULT_FROM_DEGREES);
			toDegrees = a.getFloat(R.styleable.ArcLayout_toDegrees, DEFAULT_TO_DEGREES);
			childSize = Math.max(a.getDimensionPixelSize(R.styleable.ArcLayout_childSize, childSize), 0);
			a.recycle();
		}
	}

	public void setArc(float fromDegrees, float toDegrees) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		requestLayout();
	}

	public void setChildSize(int size) {
		// Sizes of zero or less are ignored, so ArcMenu's fallback of 0 for a missing attribute
		// keeps the current size.
		if (size > 0) {
			childSize = size;
			requestLayout();
		}
	}

	public boolean isExpanded() {
		return expanded;
	}

	/** 展开 / 收起 */
	public void switchState() {
		expanded = !expanded;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
		}
		requestLayout();
	}

	@Override
	public void addView(View child, int index, LayoutParams params) {
		// ArcMenu.addItem's two-argument addView reaches this override through ViewGroup, so an
		// item added while collapsed starts hidden.
		child.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
		super.addView(child, index, params);
	}

	private int computeRadius() {
		int count = getChildCount();
		float arc = (float) Math.toRadians(Math.abs(toDegrees - fromDegrees));
		int min = DensityUtil.dip2px(getContext(), MIN_RADIUS_DP);
		// With one child or a zero-width arc no spacing is needed, so the floor radius is used and
		// the division below never sees a zero arc.
		if (count < 2 || arc == 0) {
			return min;
		}
		// 相邻子 View 的弧长不小于 childSize + 间隔
		int needed = (int) ((childSize + DensityUtil.dip2px(getContext(), GAP_DP)) * (count - 1) / arc);
		return Math.max(min, needed);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		radius = computeRadius();
		// The parent's measure specs are not consulted; with radius 91 and 40 px children the view
		// is 222 px square, plus the horizontal padding.
		int size = 2 * radius + childSize + getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(size, size);
		int spec = MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(spec, spec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int centerX = (r - l) / 2;
		int centerY = (b - t) / 2;
		int count = getChildCount();
		// Both ends of the arc are used, so four children on 270 to 360 get 270, 300, 330 and 360
		// degrees.
		float step = count > 1 ? (toDegrees - fromDegrees) / (count - 1) : 0;
		for (int i = 0; i < count; i++) {
			int x = centerX;
			int y = centerY;
			if (expanded) {
				double angle = Math.toRadians(fromDegrees + step * i);
				x += (int) Math.round(radius * Math.cos(angle));
				// At 270 degrees cos is 0 and sin is -1, so that child sits radius pixels straight
				// above the centre.
				y += (int) Math.round(radius * Math.sin(angle));
			}
			getChildAt(i).layout(x - childSize / 2, y - childSize / 2, x + childSize / 2, y + childSize / 2);
		}
	}
}
