/*
 * Wraps an ArcLayout and a control button from the arc_menu layout into a toggle menu. A tap on
 * the control expands or collapses the items and turns the hint icon 45 degrees while the menu is
 * open. A tap on an added item first collapses the menu, then runs that item's own listener if one
 * was given. Arc angles and item size set in XML are passed on to the inner layout.
 */
package cn.fenretor.funcourse.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.fenretor.funcourse.R;

/**
 * 弧形菜单: 点击中间的控制按钮展开 / 收起各项, 点击某项后收起并回调其监听
 */
public class ArcMenu extends FrameLayout {
	private ArcLayout arcLayout;
	private ImageView hintView;

	public ArcMenu(Context context) {
		this(context, null);
	}

	public ArcMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.arc_menu, this);
		arcLayout = (ArcLayout) findViewById(R.id.item_layout);
		hintView = (ImageView) findViewById(R.id.control_hint);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArcMenu, 0, 0);
			float fromDegrees = a.getFloat(R.styleable.ArcMenu_fromDegrees, 270.0f);
			float toDegrees = a.getFloat(R.styleable.ArcMenu_toDegrees, 360.0f);
			arcLayout.setArc(fromDegrees, toDegrees);
			// A missing size gives 0, which ArcLayout.setChildSize ignores, so its 40 dp default
			// stays.
			arcLayout.setChildSize(a.getDimensionPixelSize(R.styleable.ArcMenu_childSize, 0));
			a.recycle();
		}
		findViewById(R.id.control_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchState();
			}
		});
	}

	public void addItem(View item, final View.OnClickListener listener) {
		arcLayout.addView(item, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collapsing comes before the listener, so the listener sees the menu already
				// closed.
				switchState();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}

	private void switchState() {
		arcLayout.switchState();
		hintView.setRotation(arcLayout.isExpanded() ? 45f : 0f);
	}
}
