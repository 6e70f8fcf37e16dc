package com.callevio.abdolhamidkechkkhotabsawti;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that adjusts its measured size to maintain the aspect ratio
 * of its drawable.<br>
 * <br>
 * Only the height is adjusted if the width is fixed and the height is
 * not.<br>
 * <br>
 * Only the width is adjusted if the height is fixed and the width is
 * not.<br>
 * <br>
 * Both the width and height are adjusted if both are fixed, so that the
 * drawable is scaled to fit the available space without being
 * distorted.<br>
 * <br>
 * If a parent id is given, the available space is limited by the size of the
 * ancestor View with that id, scaled by the width and height ratios.
 *
 * @see ImageView
 */
public class AspectRatioImageView extends ImageView {
  private final boolean                 widthFixed;
  private final boolean                 heightFixed;
  private final double                 widthRatio;
  private final double                 heightRatio;
  private final int                     parentId;

  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context,
                              AttributeSet  attrs,
                              int           defStyle)
  {
    super(context, attrs, defStyle);
    final TypedArray a = context
                            .obtainStyledAttributes(
                                                      attrs,
                                                      R.styleable
                                                        .AspectRatioImageView,
                                                      defStyle,
                                                      0);
    // Bit 1 fixes the width and bit 2 fixes the height, so a value of 3 sets both.
    widthFixed = ((a.getInt(R.styleable.AspectRatioImageView_aspectFixed, 0) & 1) == 1);
    heightFixed = ((a.getInt(R.styleable.AspectRatioImageView_aspectFixed, 0) & 2) == 2);
    // -1 means no ancestor id, and onMeasure then skips the ancestor limit.
    parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParent, -1);
    // Both ratios default to 1; if both stay 1, the ancestor limit is skipped even when a parent
    // id is set.
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioX, 1);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioY, 1);
    a.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec,
                           final int heightMeasureSpec)
  {
    final int widthSpecMode  = MeasureSpec.getMode(widthMeasureSpec);
    final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    final int widthSpecSize  = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
    final int horizontalPaddings = getPaddingLeft() + getPaddingRight();
    final int verticalPaddings = getPaddingTop() + getPaddingBottom();
    // This is the content space with padding removed; padding is added back when the exact specs
    // are built below.
    double    width   =
                        (MeasureSpec.getSize(widthMeasureSpec) -
                          horizontalPaddings);
    double    height  =
                        (MeasureSpec.getSize(heightMeasureSpec) -
                          verticalPaddings);
      if (parentId != -1)
        if (widthRatio != 1 || heightRatio != 1)
        {
          View parentView = getParent() instanceof View ? (View)getParent() : null;
          // Walks up until an id matches; if no ancestor has the id, width and height stay
          // unchanged. The walk ends at the root, whose parent is not a View.
          while (parentView != null)
          {
            if (parentView.getId() == parentId)
            {
              ViewGroup.LayoutParams p = parentView.getLayoutParams();
              if (p != null)
              {
                // A positive layout width is used first; 0, MATCH_PARENT and WRAP_CONTENT fall
                // back to the ancestor's last measured width. E.g. width 400, ratio 0.5 and
                // padding 20 give 180.
                double parentW =
                                (
                                  p.width > 0 ?
                                    (((double)p.width * widthRatio) -
                                     horizontalPaddings)
                                  :
                                    (((double)parentView.getMeasuredWidth() *
                                      widthRatio) -
                                     horizontalPaddings)
                                );
                double parentH =
                                (
                                  p.height > 0 ?
                                    (((double)p.height * heightRatio) -
                                     verticalPaddings)
                                  :
                                    (((double)parentView.getMeasuredHeight() *
                                      heightRatio) -
                                     verticalPaddings)
                                );
                // The limit only shrinks the space, never grows it, and a limit of 0 or less is
                // ignored.
                if (parentH > 0 && height > parentH)
                  height = parentH;
                if (parentW > 0 && width > parentW)
                  width = parentW;
              }
              // Stop at the first matching ancestor, whether or not it had layout params.
              break;
            }
            else
              parentView = parentView.getParent() instanceof View ? (View)parentView.getParent() : null;
          }
        }
      Drawable d = getDrawable();
      if (d != null)
      {
        if (widthFixed && heightFixed)
        {
          final double intrW = (double)d.getIntrinsicWidth();
          final double intrH = (double)d.getIntrinsicHeight();
          // A drawable with no intrinsic size (reported as -1) falls back to the default measure.
          if (intrW > 0 && intrH > 0)
          {
            // The smaller scale makes the image fit both ways. E.g. a 300x300 space and a 200x100
            // drawable give scale 1.5, so it measures 300x150 plus padding.
            final double scale = Math.min(Math.abs(width / intrW),
                                          Math.abs(height / intrH));
            super.onMeasure(
              MeasureSpec.makeMeasureSpec((int)(intrW * scale + 0.5) +
                                            horizontalPaddings,
                                          MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int)(intrH * scale + 0.5) +
                                            verticalPaddings,
                                          MeasureSpec.EXACTLY)
              );
          }
          else
            super
              .onMeasure(
                widthMeasureSpec,
                heightMeasureSpec
              );
        }
        else
        if (widthFixed)
        {
          // Height follows width, and +0.5 rounds to the nearest pixel. E.g. width 300 with a
          // 200x100 drawable gives height 150 plus vertical padding.
          final double w = (double)d.getIntrinsicWidth();
          if (w > 0)
          {
            super.onMeasure
            (
              widthMeasureSpec,
              MeasureSpec.makeMeasureSpec((int)(width *
                                                (double)d.getIntrinsicHeight() /
                                                w + 0.5) +
                                            verticalPaddings,
                                          MeasureSpec.EXACTLY)
            );
          }
          else
            super.onMeasure
            (
              widthMeasureSpec,
              heightMeasureSpec
            );
        }
        else
          if (heightFixed)
          {
            // Width follows height. E.g. height 150 with a 200x100 drawable gives width 300 plus
            // horizontal padding.
            final double h = (double)d.getIntrinsicHeight();
            if (h > 0)
            {
              super.onMeasure
              (
                MeasureSpec.makeMeasureSpec((int)(height *
                                                  (double)d.getIntrinsicWidth() /
                                                  h + 0.5) +
                                              horizontalPaddings,
                                            MeasureSpec.EXACTLY),
                heightMeasureSpec
              );
            }
            else
              super.onMeasure
              (
                widthMeasureSpec,
                heightMeasureSpec
              );
          }
          else
          {
            super.onMeasure
                (
                  widthMeasureSpec,
                  heightMeasureSpec
                );
          }
      }
      else
        super.onMeasure
            (
              widthMeasureSpec,
              heightMeasureSpec
            );
  }
}
