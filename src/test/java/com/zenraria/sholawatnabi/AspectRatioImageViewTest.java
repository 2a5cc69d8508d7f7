/*
 * Checks through direct measure calls that AspectRatioImageView derives one side from the other by
 * its drawable's proportions. The view is tested inside the main layout and also built alone with
 * the adjust attribute.
 */
package com.zenraria.sholawatnabi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

    /**
     * Builds both MeasureSpecs and measures the view the way a parent would.
     */
    private static void measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    /** The placeholder artwork is 320x180, and the layout caps it to 0.3 of the root's height. */
    @Test
    public void theArtworkFollowsTheDrawableWithinItsAncestorsCap() {
        final View root = activity.getLayoutInflater().inflate(R.layout.main, new FrameLayout(activity), false);
        final View artwork = root.findViewById(R.id.artwork);
        // The root has no measured height yet, so only the width bounds the artwork: 480x270.
        measure(root, 480, MeasureSpec.EXACTLY, 800, MeasureSpec.EXACTLY);
        assertEquals(480, artwork.getMeasuredWidth());
        assertEquals(270, artwork.getMeasuredHeight());
        // Now the cap is 0.3 x 800 = 240 high, and the width keeps the ratio.
        root.forceLayout();
        artwork.forceLayout();
        measure(root, 480, MeasureSpec.EXACTLY, 800, MeasureSpec.EXACTLY);
        // 240 x 320 / 180 = 426.7, which rounds to 427.
        assertEquals(427, artwork.getMeasuredWidth());
        assertEquals(240, artwork.getMeasuredHeight());
    }

    @Test
    public void oneSideFollowsTheOther() {
        final AspectRatioImageView byWidth = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build());
        byWidth.setImageResource(R.drawable.artwork);
        // The width is fixed at 300, and the height follows as 300 x 180 / 320 = 168.75, rounded
        // to 169, well under the 1000 limit.
        measure(byWidth, 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(169, byWidth.getMeasuredHeight());

        final AspectRatioImageView byHeight = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height").build());
        byHeight.setImageResource(R.drawable.artwork);
        // The height is fixed at 90, and the width follows as 90 x 320 / 180 = 160, well under the
        // 1000 limit.
        measure(byHeight, 1000, MeasureSpec.AT_MOST, 90, MeasureSpec.EXACTLY);
        assertEquals(160, byHeight.getMeasuredWidth());
        assertEquals(90, byHeight.getMeasuredHeight());
    }
}
