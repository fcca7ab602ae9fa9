/*
 * Draws an indeterminate circular progress spinner: a stroked arc whose start and end trims, ring
 * rotation and whole-canvas rotation are recomputed from a 0-to-1 fraction. The outer drawable
 * owns the repeating animator and the canvas rotation. The nested RingState holds arc geometry,
 * colours and paints, and does the painting. applyTrimAnimation either grows and shrinks the arc
 * from recorded start values or, after start() found an arc still visible, runs a finishing pass.
 * draw() then rotates the canvas and delegates to RingState.draw, so start() must snapshot the
 * start values before the animator runs.
 */
package com.zallevan.client.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public class CircularProgressDrawable extends Drawable implements Animatable {
    /**
     * Shared by every instance; with a linear interpolator the animated fraction equals elapsed
     * time, and easing is applied per segment in applyTrimAnimation instead.
     */
    private static final  Interpolator linearInterpolator = new LinearInterpolator();
    private static final  Interpolator fastOutSlowInInterpolator = new FastOutSlowInInterpolator();
    private Resources resources;
    /**
     * Single-entry default palette, so the colour index always wraps back to zero.
     */
    private static final int[] DEFAULT_COLORS = new int[]{
            -16777216};
    private final RingState ring;
    /**
     * Whole-canvas rotation in degrees applied around the bounds centre in draw(), separate from
     * the ring's own rotation, which is in turns.
     */
    private float rotation;
    private Animator animator;
    float rotationOffset;
    /**
     * Read by applyTrimAnimation to choose the finishing path over the normal grow-and-shrink
     * path; start() sets it when an arc is still visible.
     */
    boolean finishing;

    public CircularProgressDrawable(Context context) {
        resources = context.getResources();
        ring = new RingState();
        ring.setColors(DEFAULT_COLORS);
        // The stroke width goes to Paint, so it is in pixels, not density-independent units.
        setStrokeWidth(2.5F);
        setupAnimator();
    }

    private void setupAnimator() {
        RingState ring = this.ring;
        ValueAnimator animator = ValueAnimator.ofFloat(new float[]{0.0F, 1.0F});
        animator.addUpdateListener(new RingUpdateListener(this, ring));
        // -1 and 1 are ValueAnimator.INFINITE and RESTART, so the fraction repeatedly runs 0 to 1
        // until cancel().
        animator.setRepeatCount(-1);
        animator.setRepeatMode(1);
        animator.setInterpolator(linearInterpolator);
        animator.addListener(new RingAnimatorListener(this,ring));
        this.animator = animator;
    }

    private void setRotationAngle(float degree) {
        this.rotation = degree;
    }

    /**
     * Keeps endTrim fixed at the recorded endTrimStart (returned by getRotation), while startTrim
     * slides from startTrimStart up to 0.01 short of it, collapsing the arc. The ring rotation
     * moves from rotationStart (returned by getStrokeWidth) to the next whole number above it. For
     * example, rotationStart 0.5 gives floor(0.625)+1 = 1, so at progress 1 the ring sits at 1.0
     * turns.
     */
    private void applyAnimatedTrim(float progress, RingState ring) {
        applyFinishingTrim(progress, ring);
        float minSizeLength = (float)(Math.floor((double)(ring.getStrokeWidth() / 0.8F)) + 1.0D);
        ring.setStartTrim(ring.getStartTrimStart() + (ring.getRotation() - 0.01F - ring.getStartTrimStart()) * progress);
        ring.setEndTrim(ring.getRotation());
        ring.setRotation(ring.getStrokeWidth() + (minSizeLength - ring.getStrokeWidth()) * progress);
    }

    public void draw(Canvas canvas) {
        Rect bounds = this.getBounds();
        // save/restore confines the rotation to this drawable's drawing, so later draws on the
        // same canvas are not rotated.
        canvas.save();
        canvas.rotate(this.rotation, bounds.exactCenterX(), bounds.exactCenterY());
        ring.draw(canvas, bounds);
        canvas.restore();
    }

    public int getAlpha() {
        return this.ring.getAlpha();
    }

    public boolean isRunning() {
        return this.animator.isRunning();
    }

    public void setAlpha(int alpha) {
        ring.setAlpha(alpha);
        invalidateSelf();
    }

    public void setColorFilter(ColorFilter colorFilter) {
        ring.setColorFilter(colorFilter);
        invalidateSelf();
    }

    public void setStrokeWidth(float strokeWidth) {
        ring.setStroke(strokeWidth);
        invalidateSelf();
    }

    /**
     * cancel() first so the values stored next come from a stopped frame, not one still being
     * updated.
     */
    public void start() {
        animator.cancel();
        ring.storeStartValues();
        // A visible arc (trims differ) is first collapsed in a finishing pass of 666 ms, half the
        // normal cycle. With no arc, the colour and geometry reset and a full 1332 ms cycle
        // starts.
        if (ring.getEndTrim() != ring.getStartTrim()) {
            finishing = true;
            animator.setDuration(666L);
            animator.start();
        } else {
            ring.setColorIndex(0);
            ring.resetAll();
            animator.setDuration(1332L);
            animator.start();
        }
    }

    public void stop() {
        animator.cancel();
        setRotationAngle(0.0F);
        ring.setShowArrow(false);
        ring.setColorIndex(0);
        ring.resetAll();
        invalidateSelf();
    }

    public void setStrokeCap(Paint.Cap strokeCap) {
        ring.setStrokeCap(strokeCap);
        invalidateSelf();
    }

    public void setColors(int... colors) {
        ring.setColors(colors);
        ring.setColorIndex(0);
        invalidateSelf();
    }

    /**
     * Holds the starting colour for the first three quarters of progress, then blends toward the
     * next palette colour. For example, progress 0.875 gives fraction (0.875-0.75)/0.25 = 0.5.
     */
    void applyFinishingTrim(float progress, RingState ring) {
        if (progress > 0.75F) {
            ring.setCurrentColor(interpolateColor((progress - 0.75F) / 0.25F, ring.getStartingColor(), ring.getNextColor()));
        } else {
            ring.setCurrentColor(ring.getStartingColor());
        }

    }

    void applyTrimAnimation(float startTrim, RingState ring, boolean showArrow) {
        if (finishing) {
            applyAnimatedTrim(startTrim, ring);
        } else if (startTrim != (float) 1 || showArrow) {
            float minArc = ring.getStrokeWidth();
            float startAngle;
            float sweepAngle;
            // In the first half the tail stays at startTrimStart and the head eases out from 0.01
            // to 0.80 ahead of it. In the second half the head stays at startTrimStart+0.79 and
            // the tail eases up behind it. At fraction 1 the gap is back to 0.01.
            if (startTrim < 0.5F) {
                startAngle = ring.getStartTrimStart();
                sweepAngle = startAngle + (fastOutSlowInInterpolator.getInterpolation(startTrim / 0.5F) * 0.79F + 0.01F);
            } else {
                sweepAngle = ring.getStartTrimStart() + 0.79F;
                startAngle = sweepAngle - (0.79F * (1.0F - fastOutSlowInInterpolator.getInterpolation((startTrim - 0.5F) / 0.5F)) + 0.01F);
            }

            // minArc holds rotationStart here, so the ring turns 0.21 of a revolution per cycle.
            // The canvas turns (fraction+rotationOffset)*216 degrees; for example, fraction 0.5
            // with offset 0 gives 108 degrees.
            float rotation = minArc + 0.20999998F * startTrim;
            float groupRotation = (startTrim + rotationOffset) * 216.0F;
            ring.setStartTrim(startAngle);
            ring.setEndTrim(sweepAngle);
            ring.setRotation(rotation);
            setRotationAngle(groupRotation);
        }

    }

    /**
     * Linear blend of each ARGB channel, truncated toward zero. Because + binds tighter than <<,
     * each channel is summed before shifting. For example, a channel going from 0 to 255 at
     * fraction 0.5 gives 0+127 = 127.
     */
    private int interpolateColor(float fraction, int startValue, int endValue) {
        int startA = startValue >> 24 & 255;
        int startR = startValue >> 16 & 255;
        int startG = startValue >> 8 & 255;
        int startB = startValue & 255;
        int endA = endValue >> 24 & 255;
        int endR = endValue >> 16 & 255;
        int endG = endValue >> 8 & 255;
        int endB = endValue & 255;
        return startA + (int) ((float) (endA - startA) * fraction) << 24 | startR + (int) ((float) (endR - startR) * fraction) << 16 | startG + (int) ((float) (endG - startG) * fraction) << 8 | startB + (int) ((float) (endB - startB) * fraction);
    }

    public int getOpacity() {
        // Tells the framework the drawable may contain transparent pixels, since the ring leaves
        // most of its bounds uncovered.
        return PixelFormat.TRANSLUCENT;
    }



    static class RingState {
        final RectF arcBounds = new RectF();
        final Paint arcPaint = new Paint();
        final Paint arrowPaint = new Paint();
        final Paint circlePaint = new Paint();
        float startTrim = 0.0F;
        float endTrim = 0.0F;
        float rotation = 0.0F;
        float strokeWidth = 5.0F;
        float arrowScale = 1.0F;
        /**
         * Snapshots taken by storeStartValues and cleared by resetAll; they anchor all
         * interpolation within one cycle.
         */
        float startTrimStart;
        float endTrimStart;
        float rotationStart;
        /**
         * Only read in draw; when it is zero or negative, the radius is fitted to the bounds
         * instead.
         */
        float sizeOffset;
        int alpha = 255;
        int[] colors;
        int colorIndex;
        int currentColor;
        boolean showArrow;
        int arrowWidth;
        int arrowHeight;
        Path arrowPath;

        RingState() {
            arcPaint.setStrokeCap(Paint.Cap.SQUARE);
            arcPaint.setAntiAlias(true);
            arcPaint.setStyle(Paint.Style.STROKE);
            arrowPaint.setStyle(Paint.Style.FILL);
            arrowPaint.setAntiAlias(true);
            circlePaint.setColor(Color.TRANSPARENT);
        }

        int getAlpha() {
            return this.alpha;
        }

        float getEndTrim() {
            return this.endTrim;
        }

        void setCurrentColor(int color) {
            this.currentColor = color;
        }

        int getNextColor() {
            // Reads the palette with modulo wrap-around, so an empty colors array throws here and
            // in setColorIndex.
            return this.colors[this.getNextColorIndex()];
        }

        void setColorIndex(int index) {
            this.colorIndex = index;
            this.currentColor = this.colors[this.colorIndex];
        }

        int getNextColorIndex() {
            return (this.colorIndex + 1) % this.colors.length;
        }

        float getStartTrim() {
            return this.startTrim;
        }

        void setShowArrow(boolean show) {
            if (this.showArrow != show) {
                this.showArrow = show;
            }

        }

        int getStartingColor() {
            return this.colors[this.colorIndex];
        }

        float getRotation() {
            return this.endTrimStart;
        }

        float getStrokeWidth() {
            return this.rotationStart;
        }

        float getStartTrimStart() {
            return this.startTrimStart;
        }

        void advanceColor() {
            this.setColorIndex(this.getNextColorIndex());
        }

        void resetAll() {
            this.startTrimStart = 0.0F;
            this.endTrimStart = 0.0F;
            this.rotationStart = 0.0F;
            this.setStartTrim(0.0F);
            this.setEndTrim(0.0F);
            this.setRotation(0.0F);
        }

        void storeStartValues() {
            this.startTrimStart = this.startTrim;
            this.endTrimStart = this.endTrim;
            this.rotationStart = this.rotation;
        }

        void setColors(int[] colors) {
            // Keeps the caller's array reference rather than a copy, and resets the index so
            // currentColor matches the new palette.
            this.colors = colors;
            this.setColorIndex(0);
        }

        void setStrokeCap(Paint.Cap strokeCap) {
            this.arcPaint.setStrokeCap(strokeCap);
        }

        void setStroke(float strokeWidth) {
            this.strokeWidth = strokeWidth;
            this.arcPaint.setStrokeWidth(this.strokeWidth);
        }

        void setStartTrim(float start) {
            this.startTrim = start;
        }

        void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        void setEndTrim(float end) {
            this.endTrim = end;
        }

        void setRotation(float rotation) {
            this.rotation = rotation;
        }

        void draw(Canvas c, Rect bounds) {
            RectF arcBounds = this.arcBounds;
            // When fitted, the radius is half the smaller side minus the larger of half the arrow
            // width and half the stroke. For example, 100x80 bounds with stroke 2.5 and no arrow
            // give 40 - 1.25 = 38.75.
            float arcRadius = this.sizeOffset + this.strokeWidth / 2.0F;
            if (this.sizeOffset <= 0.0F) {
                arcRadius = (float) Math.min((double) bounds.width(), (double) bounds.height()) / 2.0F - Math.max(this.arrowWidth * this.arrowScale / 2.0F, this.strokeWidth / 2.0F);
            }

            arcBounds.set((float) bounds.centerX() - arcRadius, (float) bounds.centerY() - arcRadius, (float) bounds.centerX() + arcRadius, (float) bounds.centerY() + arcRadius);
            // Trims and rotation are fractions of a turn, so they are scaled by 360. For example,
            // startTrim 0.1, endTrim 0.3 and rotation 0.25 give a start of 126 and a sweep of 72
            // degrees.
            float startAngle = (this.startTrim + this.rotation) * 360.0F;
            float endAngle = (this.endTrim + this.rotation) * 360.0F;
            float sweepAngle = endAngle - startAngle;
            this.arcPaint.setColor(this.currentColor);
            // Alpha is applied after setColor, which would otherwise overwrite it with the
            // colour's own alpha.
            this.arcPaint.setAlpha(this.alpha);
            float inset = this.strokeWidth / 2.0F;
            // The inner circle is drawn half a stroke smaller, and the bounds are restored before
            // drawArc so the arc stroke is centred on the original radius.
            arcBounds.inset(inset, inset);
            c.drawCircle(arcBounds.centerX(), arcBounds.centerY(), arcBounds.width() / 2.0F, this.circlePaint);
            arcBounds.inset(-inset, -inset);
            c.drawArc(arcBounds, startAngle, sweepAngle, false, this.arcPaint);
            drawArrow(c, startAngle, sweepAngle, arcBounds);
        }

        void drawArrow(Canvas c, float startAngle, float sweepAngle, RectF bounds) {
            if (this.showArrow) {
                if (this.arrowPath == null) {
                    this.arrowPath = new Path();
                    this.arrowPath.setFillType(Path.FillType.EVEN_ODD);
                } else {
                    this.arrowPath.reset();
                }

                // The path is rebuilt each frame into a reused Path. The triangle is centred
                // horizontally on the ring's right edge, just below the centre line by half a
                // stroke. The canvas is then rotated to the arc's end angle, so the arrow follows
                // the arc's head.
                float mInsetLength = (float) Math.min(bounds.width(), bounds.height()) / 2.0F;
                float mInitialX = this.arrowWidth * this.arrowScale / 2.0F;
                this.arrowPath.moveTo(0.0F, 0.0F);
                this.arrowPath.lineTo((float) this.arrowWidth * this.arrowScale, 0.0F);
                this.arrowPath.lineTo((float) this.arrowWidth * this.arrowScale / 2.0F, (float) this.arrowHeight * this.arrowScale);
                this.arrowPath.offset(mInsetLength + bounds.centerX() - mInitialX, bounds.centerY() + this.strokeWidth / 2.0F);
                this.arrowPath.close();
                this.arrowPaint.setColor(this.currentColor);
                this.arrowPaint.setAlpha(this.alpha);
                c.save();
                c.rotate(startAngle + sweepAngle, bounds.centerX(), bounds.centerY());
                c.drawPath(this.arrowPath, this.arrowPaint);
                c.restore();
            }

        }

        void setColorFilter(ColorFilter filter) {
            this.arcPaint.setColorFilter(filter);
        }
    }

}
