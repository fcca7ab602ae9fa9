/*
 * Shared state and drawing logic for views with rounded or circular outlines and an optional
 * border. init reads the shape and stroke attributes and creates the path, region and paint.
 * onSizeChanged records the size and rebuilds the clip path through refreshRegion. draw then
 * paints the border and erases everything outside that path, while drawableStateChanged recolors
 * the border from the view's current states. Calls must follow that order: bounds, clipPath,
 * clipRegion and paint are null until init runs, and the path is empty until a size is known.
 */
package com.zallevan.client.widget.round;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.sq.sdk.zennorio.R;

import java.util.ArrayList;
import java.util.List;

public class RoundCornerHelper
{
	public boolean clipBackground;

	public int          strokeColor;
	/**
	 * Fallback color used when the state list has no entry for the current states; it equals the
	 * list's default color, or white when no list is set.
	 */
	public int          defaultStrokeColor;
	public int          strokeWidth;
	public ColorStateList strokeColors;

	public boolean   roundAsCircle = false;
	/**
	 * Four x/y radius pairs in the order Path.addRoundRect expects (top-left, top-right,
	 * bottom-right, bottom-left), with each corner using the same value for x and y.
	 */
	public float[]     radii = new float[8];
	public RectF       bounds;
	public Path        clipPath;
	public Region      clipRegion;
	public Paint       paint;
	public boolean       pending;
	public RoundedViewCallback roundedView;

	/**
	 * Rebuilds clipPath from bounds inset by the view's padding, as either a circle or a rounded
	 * rectangle, then sets clipRegion to that path limited to the padded rectangle.
	 */
	public void refreshRegion(View view)
	{
		int w = (int) bounds.width();
		int h = (int) bounds.height();

		RectF rectF = new RectF();
		rectF.left = view.getPaddingLeft();
		rectF.top = view.getPaddingTop();
		rectF.right = w - view.getPaddingRight();
		rectF.bottom = h - view.getPaddingBottom();

		clipPath.reset();
		if (this.roundAsCircle)
		{
			// The radius is half the shorter padded side, so a 200 x 120 content area gives 60;
			// the centre comes from the full bounds, not the padded rectangle.
			float radius = rectF.width() >= rectF.height() ? rectF.height() / 2 : rectF.width() / 2;
			PointF center = new PointF(w / 2, h / 2);
			if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.O_MR1)
			{
				clipPath.addCircle(center.x, center.y, radius, Path.Direction.CW);
				// On API 27 and below, these two moveTo calls add points at the view's opposite
				// corners after the circle, without drawing any line.
				clipPath.moveTo(0, 0);
				clipPath.moveTo(w, h);
			}
			else
			{
				clipPath.moveTo(rectF.left, center.y - radius);
				// The y term cancels to center.y, so this is the same circle as above; only the
				// preceding moveTo differs.
				clipPath.addCircle(center.x, center.y - radius + radius, radius, Path.Direction.CW);
			}
		}
		else
		{
			clipPath.addRoundRect(rectF, radii, Path.Direction.CW);
		}

		// This local region shadows the field, and setPath keeps only the part of the path inside
		// this padded rectangle.
		Region clipRegion = new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
		this.clipRegion.setPath(clipPath, clipRegion);
	}

	/**
	 * Reads the styled attributes and creates bounds, clipPath, clipRegion and paint, so it must
	 * run before any other method.
	 */
	public void init(Context context, AttributeSet attrs)
	{
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RCAttrs);
		roundAsCircle = typedArray.getBoolean(R.styleable.RCAttrs_round_as_circle, false);

		strokeColors = typedArray.getColorStateList(R.styleable.RCAttrs_stroke_color);
		if (strokeColors != null)
		{
			strokeColor = strokeColors.getDefaultColor();
			defaultStrokeColor = strokeColors.getDefaultColor();
		}
		else
		{
			strokeColor = Color.WHITE;
			defaultStrokeColor = Color.WHITE;
		}
		strokeWidth = typedArray.getDimensionPixelSize(R.styleable.RCAttrs_stroke_width, 0);
		clipBackground = typedArray.getBoolean(R.styleable.RCAttrs_clip_background, false);

		int defaultRadius = typedArray.getDimensionPixelSize(R.styleable.RCAttrs_round_corner, 0);
		// Each corner falls back to round_corner, which itself defaults to 0, so a corner with
		// neither attribute set stays square.
		int topLeftRadius = typedArray.getDimensionPixelSize(R.styleable.RCAttrs_round_corner_top_left, defaultRadius);
		int topRightRadius = typedArray.getDimensionPixelSize(R.styleable.RCAttrs_round_corner_top_right, defaultRadius);
		int bottomRightRadius = typedArray.getDimensionPixelSize(R.styleable.RCAttrs_round_corner_bottom_right, defaultRadius);
		int bottomLeftRadius = typedArray.getDimensionPixelSize(R.styleable.RCAttrs_round_corner_bottom_left, defaultRadius);
		// This returns the TypedArray to the system, so it must not be read after this line.
		typedArray.recycle();

		radii[0] = topLeftRadius;
		radii[1] = topLeftRadius;
		radii[2] = topRightRadius;
		radii[3] = topRightRadius;
		radii[4] = bottomRightRadius;
		radii[5] = bottomRightRadius;
		radii[6] = bottomLeftRadius;
		radii[7] = bottomLeftRadius;

		bounds = new RectF();
		clipPath = new Path();
		clipRegion = new Region();
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
	}

	/**
	 * Recolors the border for the view's current states; views that are not a RoundCornerView are
	 * ignored, and nothing changes unless the stroke color list is stateful.
	 */
	public void drawableStateChanged(View view)
	{
		if (view instanceof RoundCornerView)
		{
			List<Integer> stateList = new ArrayList<>();
			if (view instanceof Checkable)
			{
				stateList.add(android.R.attr.state_checkable);
				if (((Checkable) view).isChecked())
				{
					stateList.add(android.R.attr.state_checked);
				}
			}
			if (view.isEnabled())
			{
				stateList.add(android.R.attr.state_enabled);
			}
			if (view.isFocused())
			{
				stateList.add(android.R.attr.state_focused);
			}
			if (view.isPressed())
			{
				stateList.add(android.R.attr.state_pressed);
			}
			if (view.isHovered())
			{
				stateList.add(android.R.attr.state_hovered);
			}
			if (view.isSelected())
			{
				stateList.add(android.R.attr.state_selected);
			}
			if (view.isActivated())
			{
				stateList.add(android.R.attr.state_activated);
			}
			if (view.hasWindowFocus())
			{
				stateList.add(android.R.attr.state_window_focused);
			}

			// For example, an enabled, pressed view gives {state_enabled, state_pressed}, and
			// getColorForState picks the list entry matching that set, or else defaultStrokeColor.
			if (this.strokeColors != null && this.strokeColors.isStateful())
			{
				int[] stateSet = new int[stateList.size()];
				for (int i = 0; i < stateList.size(); i++)
				{
					stateSet[i] = stateList.get(i);
				}
				int color = this.strokeColors.getColorForState(stateSet, this.defaultStrokeColor);
				((RoundCornerView) view).setStrokeColor(color);
			}
		}
	}

	public void onSizeChanged(View view, int w, int h)
	{
		// Bounds always start at the origin, so refreshRegion's padding insets are measured from
		// the view's own corners.
		bounds.set(0, 0, w, h);
		refreshRegion(view);
	}

	/**
	 * Works on what is already on the canvas by erasing pixels outside clipPath, so the view's
	 * content must be drawn before this call.
	 */
	public void draw(Canvas canvas)
	{
		if (this.strokeWidth > 0)
		{
			// The stroke is centred on the outline, so doubling the width puts strokeWidth inside
			// the shape: a width of 4 gives an 8 px band, and the mask below erases the 4 px
			// outside. DST_OUT first clears the band so the border color is not blended with the
			// content beneath.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(this.strokeWidth * 2);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(clipPath, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			paint.setColor(this.strokeColor);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(clipPath, paint);
		}

		// The style goes back to FILL for the mask, so the stroke width left on paint has no
		// effect here.
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		int w = (int) bounds.width();
		int h = (int) bounds.height();

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1)
		{
			// DST_IN keeps existing pixels only where the filled path covers them.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawPath(clipPath, paint);
		}
		else
		{
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			// Builds the full view rectangle minus clipPath and erases that area with DST_OUT,
			// which leaves the same shape as the branch above.
			Path path = new Path();
			path.addRect(0, 0, w, h, Path.Direction.CW);
			path.op(clipPath, Path.Op.DIFFERENCE);
			canvas.drawPath(path, paint);
		}
	}

	public interface RoundedViewCallback
	{
		void onStateChanged(View view, boolean isPressed);
	}
}
