/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, using layout attributes
 * read once in the constructor. The mode bits choose whether the width, the height or both bound
 * the result. An optional ancestor id, scaled by the width and height ratios, can further cap the
 * space available. onMeasure works out these bounds and then hands ImageView's own measuring
 * EXACTLY specs for each derived dimension. Without a drawable or a usable intrinsic size, it
 * passes the incoming specs through unchanged.
 */
package com.AlteVo.islam.basem;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean useWidth;
    private final boolean useHeight;
    /**
     * Defaults to -1 when the attribute is absent, which turns the reference ancestor lookup off.
     */
    private final int referenceId;
    /**
     * Both ratios default to 1.0, and when both are exactly 1.0 the reference ancestor is ignored
     * even if an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The mode is a bit mask. Bit 1 keeps the width and derives the height, bit 2 keeps the
        // height and derives the width, and both together fit the drawable inside both bounds.
        this.useWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
        this.useHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
        this.referenceId = a.getResourceId(R.styleable.AspectRatioImageView_referenceId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Content space left after padding, taken from the spec size whatever the spec's mode is.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if (this.referenceId != -1) {
            if (!(this.widthRatio == 1.0d && this.heightRatio == 1.0d)) {
                // Walk up the hierarchy to the ancestor whose size limits this view
                View reference;
                ViewParent parent = getParent();
                while (true) {
                    // The window's root has a parent that is no View, so the walk ends there too.
                    reference = parent instanceof View ? (View) parent : null;
                    if (reference == null || reference.getId() == this.referenceId) {
                        break;
                    }
                    parent = reference.getParent();
                }
                if (reference != null) {
                    ViewGroup.LayoutParams params = reference.getLayoutParams();
                    if (params != null) {
                        // A positive fixed layout size is used directly; MATCH_PARENT (-1),
                        // WRAP_CONTENT (-2) or 0 fall back to the reference's last measured size.
                        double refForMaxWidth = 0.0d;
                        if (params.width > 0) {
                            refForMaxWidth = params.width;
                        } else {
                            refForMaxWidth = reference.getMeasuredWidth();
                        }
                        refForMaxWidth *= this.widthRatio;
                        double refForMaxHeight = 0.0d;
                        if (params.height > 0) {
                            refForMaxHeight = params.height;
                        } else {
                            refForMaxHeight = reference.getMeasuredHeight();
                        }
                        refForMaxHeight *= this.heightRatio;
                        // Example: a reference 400 wide with widthRatio 0.5 and 20 horizontal
                        // padding gives 180, so an available width of 300 drops to 180. The cap
                        // only ever lowers a bound, and a non-positive result is ignored.
                        double refMaxWidth = refForMaxWidth - horizontalPadding;
                        double refMaxHeight = refForMaxHeight - verticalPadding;
                        if (refMaxWidth > 0.0d && maxWidth > refMaxWidth) {
                            maxWidth = refMaxWidth;
                        }
                        if (refMaxHeight > 0.0d && maxHeight > refMaxHeight) {
                            maxHeight = refMaxHeight;
                        }
                    }
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (this.useWidth && this.useHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, and dividing by it would give a
                // useless scale.
                if (drawableWidth <= 0.0d || drawableHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                } else {
                    // The smaller scale keeps the drawable inside both bounds. Example: a 200x100
                    // drawable in 300x300 gives scale min(1.5, 3) = 1.5, so 300x150 plus padding.
                    double scale = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back because an EXACTLY spec gives the whole view size, not the content
                    // size.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((drawableWidth * scale) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((drawableHeight * scale) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (this.useWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0d) {
                    // Example: a 200x100 drawable with 300 available width gets height 100*300/200
                    // = 150 plus vertical padding, while the width keeps the incoming spec.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(verticalPadding + ((int) (((drawable.getIntrinsicHeight() * maxWidth) / intrinsicWidth) + 0.5d)), MeasureSpec.EXACTLY));
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (this.useHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0d) {
                    // Mirrors the width case: the width is derived from maxHeight and the height
                    // spec passes through.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(horizontalPadding + ((int) (((drawable.getIntrinsicWidth() * maxHeight) / intrinsicHeight) + 0.5d)), MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else {
                // With neither mode bit set, measuring is plain ImageView behaviour.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
