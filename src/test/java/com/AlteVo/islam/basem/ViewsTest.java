/*
 * Checks sizing of AspectRatioImageView from its drawable's intrinsic size under width or
 * width-and-height flags and an ancestor cap, that the track list loses its adapter once removed
 * from its parent, and Glide's decode format. The two helpers give a drawable of a chosen
 * intrinsic size and measure a view against exact bounds, so each expected number follows from
 * those inputs. The adapter test relies on Start.launch to reset static state and run the started
 * services first.
 */
package com.AlteVo.islam.basem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The view takes its ratio from these intrinsic sides; -1 on both means the drawable has no
     * intrinsic size.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    /**
     * EXACTLY on both sides makes these the bounds that the view fits inside.
     */
    private static void measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void keepingTheWidthDerivesTheHeight() {
        AspectRatioImageView view = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, "width").build());
        view.setImageDrawable(drawable(400, 300));
        // With width kept at 200, the 400x300 drawable gives 200 * 300 / 400 = 150.
        measure(view, 200, 1000);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
        // Without an intrinsic size the view measures as a plain ImageView.
        view.setImageDrawable(drawable(-1, -1));
        measure(view, 200, 1000);
        assertEquals(1000, view.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitInsideBothBoundsAndTheReferenceAncestorCaps() {
        // The screen's artwork keeps both sides and is capped at 0.4 of the screen's height.
        ViewGroup screen = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.audio271761, null);
        // Inflated without a parent, the root has no layout params, so match-parent ones (-1) are
        // set before measuring.
        screen.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        AspectRatioImageView artwork = screen.findViewById(R.id.artwork);
        artwork.setImageDrawable(drawable(200, 400));
        // The first pass has no measured ancestor yet, so only the bounds apply: scale 1.5.
        measure(screen, 300, 1000);
        // Width bound 300 / 200 = 1.5 and height bound 1000 / 400 = 2.5; the smaller scale keeps
        // both sides inside.
        assertEquals(300, artwork.getMeasuredWidth());
        assertEquals(600, artwork.getMeasuredHeight());
        // Then the cap is 400 px high, and scale 1.0 fits inside it.
        artwork.requestLayout();
        measure(screen, 300, 1000);
        assertEquals(200, artwork.getMeasuredWidth());
        assertEquals(400, artwork.getMeasuredHeight());
        // An id that no ancestor carries: the walk stops at the window's root, and no cap applies.
        AspectRatioImageView lone = new AspectRatioImageView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, "width|height")
                .addAttribute(R.attr.heightRatio, "0.4").addAttribute(R.attr.referenceId, "@id/track_line").build());
        lone.setImageDrawable(drawable(200, 400));
        // Attaching to an activity's window gives the ancestor walk a root to stop at.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(lone);
        measure(lone, 300, 1000);
        assertEquals(600, lone.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        // Start.launch resets static singletons and runs the started services, so the screen holds
        // its adapter as on a device.
        Audio271761 screen = Start.launch();
        assertNotNull(screen.trackList.getAdapter());
        ((ViewGroup) screen.trackList.getParent()).removeView(screen.trackList);
        assertNull(screen.trackList.getAdapter());
    }

    @Test
    public void glideFindsTheModuleAndDecodesAtArgb8888() throws Exception {
        // getDecodeFormat is not public, so reflection reaches it; Glide.get builds the instance
        // that the module configures.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(context)));
    }
}
