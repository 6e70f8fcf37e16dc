/*
 * Robolectric tests that build each custom view or configuration object directly, give it
 * controlled input (attributes, measure specs, a recording canvas, raw touch events, a builder)
 * and check the numbers or state it produces. The tests share no state beyond the application
 * context, so they can run in any order.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The custom views and the image-loading configuration, each from its own code.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
	/**
	 * The Robolectric application for this test; every view built here uses it as its context.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aspectRatioImageViewKeepsItsDrawableRatioWithinItsAncestorLimit() {
		// The drawable set below is 200x100, a 2:1 width-to-height ratio, so whatever width the
		// view settles on, its height is expected to be half of it.
		final AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectFixed, "width|height")
				.addAttribute(R.attr.aspectParent, "@id/scrollview")
				.addAttribute(R.attr.aspectRatioX, "0.5")
				.addAttribute(R.attr.aspectRatioY, "1.0")
				.build();
		final AspectRatioImageView image = new AspectRatioImageView(app, attrs);
		final ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		image.setImageDrawable(drawable);
		// The limiting ancestor is two levels up: 400 wide at ratio 0.5 allows 200.
		final FrameLayout ancestor = new FrameLayout(app);
		ancestor.setId(R.id.scrollview);
		// The ancestor is never measured or laid out, so its 400x1000 size exists only in these
		// layout params.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
		final FrameLayout parent = new FrameLayout(app);
		// The plain FrameLayout sits between the ancestor and the image, so the lookup by id has
		// to walk past the direct parent.
		ancestor.addView(parent);
		parent.addView(image);

		// The same exact 300 px spec goes to both axes, so any change in the result comes from the
		// ratio and the ancestor cap, not from the spec.
		final int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		image.measure(spec, spec);
		// Without the limit: 300x150.
		assertEquals(200, image.getMeasuredWidth());
		// The height follows the capped width through the drawable's 2:1 ratio: 200 / 2 = 100.
		assertEquals(100, image.getMeasuredHeight());

		// In a window with no ancestor of that id the walk stops at the window's root: no limit.
		parent.removeView(image);
		// setContentView hangs the image under the activity's window, and no view in that tree
		// carries R.id.scrollview.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(image);
		image.measure(spec, spec);
		assertEquals(300, image.getMeasuredWidth());
		assertEquals(150, image.getMeasuredHeight());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void maxTextureSizeLinearLayoutRecordsTheLimitsOfItsFirstAcceleratedDraw() {
		final MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(app, null);
		// This gives the layout a non-empty 10x10 frame; the render node below gets the same
		// bounds.
		layout.layout(0, 0, 10, 10);
		final RenderNode node = new RenderNode("test");
		node.setPosition(0, 0, 10, 10);
		// NATIVE graphics mode gives a working RenderNode, and its RecordingCanvas is hardware
		// accelerated, so the maximum bitmap sizes it reports are the accelerated limits the
		// layout is expected to copy into TextureLimits.
		final RecordingCanvas canvas = node.beginRecording();
		layout.draw(canvas);
		node.endRecording();
		assertTrue(canvas.getMaximumBitmapWidth() > 0);
		assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maxWidth);
		assertEquals(canvas.getMaximumBitmapHeight(), TextureLimits.maxHeight);
		// After that one draw the layout is expected to have turned drawing off for itself.
		assertTrue(layout.willNotDraw());
	}

	@Test
	public void nestedScrollWebViewHandsWhatItDidNotConsumeToItsParent() {
		// Index 0 receives dyConsumed and index 1 receives dyUnconsumed from the last
		// onNestedScroll call.
		final int[] reported = new int[2];
		final FrameLayout parent = new FrameLayout(app) {
			@Override
			public boolean onStartNestedScroll(View child, View target, int axes) {
				// Returning true only for the vertical axis is what lets the web view start a
				// vertical nested scroll with this parent.
				return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
			}

			@Override
			public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
				reported[0] = dyConsumed;
				reported[1] = dyUnconsumed;
				// Scrolling by the leftover delta makes parent.getScrollY the running sum of what
				// the web view handed over.
				scrollBy(0, dyUnconsumed);
			}
		};
		final NestedScrollWebView web = new NestedScrollWebView(app);
		parent.addView(web);
		// Starting 10 px down gives the web view something of its own to consume before it passes
		// the rest on.
		web.scrollTo(0, 10);

		// The finger moves down 30 px: the web view scrolls back its 10 px, the parent takes 20.
		final long now = SystemClock.uptimeMillis();
		web.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 100, 0));
		// A move from y 100 to y 130 is a scroll delta of -30, so the consumed and unconsumed
		// parts arrive negative: -10 and -20.
		web.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, 130, 0));
		assertEquals(-10, reported[0]);
		assertEquals(-20, reported[1]);
		assertEquals(-20, parent.getScrollY());
		web.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 50, 130, 0));
		// The ACTION_UP must end the nested scroll, so no nested-scrolling parent remains
		// attached.
		assertFalse(web.hasNestedScrollingParent());
	}

	@Test
	public void glideConfigurationSetsTheDecodeFormat() throws Exception {
		final GlideBuilder builder = new GlideBuilder(app);
		new GlideConfiguration().applyOptions(app, builder);
		// The test reads the builder's private decodeFormat field by reflection; getDeclaredField
		// throws NoSuchFieldException if no field has that name.
		final Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
	}
}
