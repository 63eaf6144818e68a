// Stand-in for the Badge library (cn.nekocode:Badge), which no registry here serves: only what
// the app's MessagesAdapter calls.
package cn.nekocode.badge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A number on a filled, fully rounded shape of the badge colour (a circle for one digit, a pill
 * for more), ringed by a white stroke. Its intrinsic size follows the text size, paddings and
 * stroke; in larger bounds it is drawn centred.
 */
public class BadgeDrawable extends Drawable {
    /** Shows {@link Builder#number(int)}. The only type this stand-in draws. */
    public static final int TYPE_NUMBER = 1;

    private static final int STROKE_COLOR = Color.WHITE;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int badgeColor;
    private final int textColor;
    private final float strokeWidth;
    private final float paddingLeft;
    private final float paddingTop;
    private final float paddingRight;
    private final float paddingBottom;
    private final int width;
    private final int height;
    private int alpha = 255;

    private BadgeDrawable(Builder builder) {
        this.text = String.valueOf(builder.number);
        this.badgeColor = builder.badgeColor;
        this.textColor = builder.textColor;
        this.strokeWidth = builder.strokeWidth;
        this.paddingLeft = builder.paddingLeft;
        this.paddingTop = builder.paddingTop;
        this.paddingRight = builder.paddingRight;
        this.paddingBottom = builder.paddingBottom;
        paint.setTextSize(builder.textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float h = textHeight + paddingTop + paddingBottom + 2 * strokeWidth;
        float w = paint.measureText(text) + paddingLeft + paddingRight + 2 * strokeWidth;
        this.height = (int) Math.ceil(h);
        this.width = (int) Math.ceil(Math.max(w, h));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float left = bounds.left + (bounds.width() - width) / 2f;
        float top = bounds.top + (bounds.height() - height) / 2f;
        RectF outer = new RectF(left, top, left + width, top + height);
        float radius = height / 2f;

        paint.setStyle(Paint.Style.FILL);
        if (strokeWidth > 0) {
            paint.setColor(withAlpha(STROKE_COLOR));
            canvas.drawRoundRect(outer, radius, radius, paint);
        }
        RectF inner = new RectF(outer.left + strokeWidth, outer.top + strokeWidth,
                outer.right - strokeWidth, outer.bottom - strokeWidth);
        float innerRadius = Math.max(0f, radius - strokeWidth);
        paint.setColor(withAlpha(badgeColor));
        canvas.drawRoundRect(inner, innerRadius, innerRadius, paint);

        paint.setColor(withAlpha(textColor));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float centerX = inner.left + paddingLeft + (inner.width() - paddingLeft - paddingRight) / 2f;
        float centerY = inner.top + paddingTop + (inner.height() - paddingTop - paddingBottom) / 2f;
        canvas.drawText(text, centerX, centerY - (metrics.ascent + metrics.descent) / 2f, paint);
    }

    private int withAlpha(int color) {
        return (color & 0x00FFFFFF) | ((Color.alpha(color) * alpha / 255) << 24);
    }

    /** The text this badge draws. */
    public String getText() {
        return text;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private int number;
        private int badgeColor = 0xFFCC3333;
        private final int textColor = Color.WHITE;
        private float textSize = 24f;
        private float strokeWidth;
        private float paddingLeft = 4f;
        private float paddingTop = 2f;
        private float paddingRight = 4f;
        private float paddingBottom = 2f;

        public Builder type(int type) {
            // Any type but TYPE_NUMBER throws in this stub, while the Badge library also draws
            // text-only and two-text badges.
            if (type != TYPE_NUMBER) {
                throw new IllegalArgumentException("Only TYPE_NUMBER badges are supported");
            }
            return this;
        }

        public Builder number(int number) {
            this.number = number;
            return this;
        }

        public Builder badgeColor(int color) {
            this.badgeColor = color;
            return this;
        }

        public Builder textSize(float size) {
            this.textSize = size;
            return this;
        }

        /** Width of the white ring around the badge, in pixels. */
        public Builder strokeWidth(int width) {
            this.strokeWidth = width;
            return this;
        }

        /** Space around the text; {@code center} (space between two texts) is unused here. */
        public Builder padding(float left, float top, float right, float bottom, float center) {
            this.paddingLeft = left;
            this.paddingTop = top;
            this.paddingRight = right;
            this.paddingBottom = bottom;
            return this;
        }

        public BadgeDrawable build() {
            return new BadgeDrawable(this);
        }
    }
}
