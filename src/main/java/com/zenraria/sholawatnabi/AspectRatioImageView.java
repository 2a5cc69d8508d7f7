/*
 * Sizes the image view to match its drawable's aspect ratio within the space the parent offers,
 * and can also cap that space at a scaled size of a chosen ancestor view. The constructor reads
 * the styled attributes once into final fields. onMeasure removes padding from the offered size,
 * optionally shrinks it to the ancestor's scaled size, and then builds exact measure specs for the
 * sides that the adjust flags allow it to change.
 */
package com.zenraria.sholawatnabi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  /**
   * Both flags come from one bit mask; the measure logic picks one of four branches from them.
   */
  private final boolean adjustWidth, adjustHeight;
  private final int parentId;
  private final double widthFactor, heightFactor;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

    super(context, attrs, defStyle);
    // The TypedArray is recycled at the end of the constructor, once every value has been copied
    // into a field.
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    final int adjustStyle = array.getInt(R.styleable.AspectRatioImageView_adjust, 0);
    // Bit 1 of the adjust attribute enables width adjustment and bit 2 enables height adjustment,
    // so a value of 3 enables both and 0 enables neither.
    adjustWidth = (adjustStyle & 1) == 1;
    adjustHeight = (adjustStyle & 2) == 2;
    parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    // Both factors default to 1, and the ancestor cap only applies when at least one factor
    // differs from 1.
    widthFactor = array.getFloat(R.styleable.AspectRatioImageView_widthFactor, 1);
    heightFactor = array.getFloat(R.styleable.AspectRatioImageView_heightFactor, 1);
    array.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    double availableWidth = MeasureSpec.getSize(widthMeasureSpec);
    double availableHeight = MeasureSpec.getSize(heightMeasureSpec);
    final int horizontalPadding = getPaddingLeft() + getPaddingRight();
    final int verticalPadding = getPaddingTop() + getPaddingBottom();
    availableWidth -= horizontalPadding;
    availableHeight -= verticalPadding;
    // The offered sizes stay unchanged unless an ancestor id is set and scaling is requested.
    if (parentId != View.NO_ID && (widthFactor != 1d || heightFactor != 1d)) {
      // Get the specified parent
      View parent = (View) getParent();
      // Walks up the parent chain and stops at the first view whose id matches; if none matches,
      // the loop ends on a null parent and nothing is clamped.
      while(parent != null) {
        if (parent.getId() == parentId) {
          // Get the size of the parent
          ViewGroup.LayoutParams params = parent.getLayoutParams();
          if (params != null) {
            double parentWidth = -1d, parentHeight = -1d;
            // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT are negative,
            // so those cases fall back to the ancestor's last measured width.
            if (params.width > 0) {
              // If the parent width is set to a specific size, scale the set width directly
              parentWidth = (params.width * widthFactor) - horizontalPadding;
            } else {
              // If the parent width is set to be the width of its parent, or sized according to its content
              parentWidth = (parent.getMeasuredWidth() * widthFactor) - horizontalPadding;
            }
            if (params.height > 0) {
              // If the parent height is set to a specific size, scale the set height directly
              parentHeight = (params.height * heightFactor) - verticalPadding;
            } else {
              // If the parent height is set to be the height of its parent, or sized according to its content
              parentHeight = (parent.getMeasuredHeight() * heightFactor) - verticalPadding;
            }
            // The ancestor limit can only shrink the offered size, never enlarge it, and a
            // non-positive result is ignored.
            if (parentHeight > 0 && availableHeight > parentHeight) {
              availableHeight = parentHeight;
            }
            if (parentWidth > 0 && availableWidth > parentWidth) {
              availableWidth = parentWidth;
            }
          }
          break;
        } else parent = (View) parent.getParent();
      }
    }

    final Drawable d = getDrawable();
    if (d != null) {
      if (adjustWidth && adjustHeight) {
        final double intrinsicWidth = d.getIntrinsicWidth();
        final double intrinsicHeight = d.getIntrinsicHeight();
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
          // One scale fits the drawable into both sides. For example, 300x400 available with a
          // 100x200 drawable gives ratios 3 and 2, so the scale is 2 and the content becomes
          // 200x400 before padding is added back.
          final double factor = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
          // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
          final int boundedWidth = (int) (intrinsicWidth * factor + 0.5) + horizontalPadding;
          final int boundedHeight = (int) (intrinsicHeight * factor + 0.5) + verticalPadding;
          super.onMeasure(MeasureSpec.makeMeasureSpec(boundedWidth, MeasureSpec.EXACTLY),
                  MeasureSpec.makeMeasureSpec(boundedHeight, MeasureSpec.EXACTLY));
        } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else if (adjustWidth) {
        final double intrinsicWidth = d.getIntrinsicWidth();
        if (intrinsicWidth > 0) {
          // Width keeps the incoming spec and only height is derived. For example, 300 px
          // available with a 150x100 drawable gives 300*100/150 = 200, plus vertical padding.
          final int boundedHeight = (int) (availableWidth * d.getIntrinsicHeight() / intrinsicWidth + 0.5) + verticalPadding;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(boundedHeight, MeasureSpec.EXACTLY));
        } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else if (adjustHeight) {
        final double intrinsicHeight = d.getIntrinsicHeight();
        if (intrinsicHeight > 0) {
          // This mirrors the width-only case: height keeps its spec and width is derived from the
          // available height and the drawable's ratio.
          final int boundedWidth = (int) (d.getIntrinsicWidth() * availableHeight / intrinsicHeight + 0.5) + horizontalPadding;
          super.onMeasure(MeasureSpec.makeMeasureSpec(boundedWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      // Without a drawable there is no ratio to keep, so the incoming specs pass through
      // unchanged.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
