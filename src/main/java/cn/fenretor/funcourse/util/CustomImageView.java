/*
 * Draws its drawable clipped to a circle or a rounded rectangle, in place of the plain ImageView
 * drawing. The shape type and the corner radius come from XML, and circle mode forces a square
 * measured size. Each draw turns the drawable into a bitmap, builds a clamped shader scaled like
 * centerCrop, and fills the shape with it. The paint, matrix and rect are instance fields reused
 * between draws.
 */
package cn.fenretor.funcourse.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import cn.fenretor.funcourse.R;

/**
 * 圆形 / 圆角 头像 ImageView
 * 属性: borderRadius (圆角半径), type (circle | round), src (图片)
 */
public class CustomImageView extends ImageView {
	public static final int TYPE_CIRCLE = 0;
	public static final int TYPE_ROUND = 1;
	/** R.attr 中的 borderRadius, type, src (按 id 升序) */
	private static final int[] ATTRS = { R.attr.borderRadius, R.attr.type, R.attr.src };

	private int type = TYPE_CIRCLE;
	private int borderRadius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();
	private final RectF rect = new RectF();

	public CustomImageView(Context context) {
		this(context, null);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The corner radius defaults to 10 dp, converted to pixels.
		borderRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
				getResources().getDisplayMetrics());
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyle, 0);
			borderRadius = a.getDimensionPixelSize(0, borderRadius);
			type = a.getInt(1, TYPE_CIRCLE);
			int src = a.getResourceId(2, 0);
			a.recycle();
			// A resource id of 0 means no src attribute, so no image is set here.
			if (src != 0) {
				setImageResource(src);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (type == TYPE_CIRCLE) {
			// Circle mode keeps the smaller side: 120 by 80 becomes 80 by 80.
			int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
			setMeasuredDimension(size, size);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw is not called, so padding, scaleType and the image matrix have no effect on
		// what is drawn.
		Bitmap bitmap = toBitmap(getDrawable());
		int w = getWidth();
		int h = getHeight();
		if (bitmap == null || w == 0 || h == 0) {
			return;
		}
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// centerCrop
		float scale = Math.max(w * 1.0f / bitmap.getWidth(), h * 1.0f / bitmap.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((w - bitmap.getWidth() * scale) / 2f, (h - bitmap.getHeight() * scale) / 2f);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		if (type == TYPE_ROUND) {
			rect.set(0, 0, w, h);
			canvas.drawRoundRect(rect, borderRadius, borderRadius, paint);
		} else {
			// The radius uses the smaller side, so the circle fits even if the measured size was
			// not square.
			canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint);
		}
	}

	private Bitmap toBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		// A BitmapDrawable's own bitmap is used directly.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Other drawables are rendered at their intrinsic size, or at the view's size (at least 1
		// px) when they report none; a new bitmap is allocated on every call.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(getWidth(), 1);
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
