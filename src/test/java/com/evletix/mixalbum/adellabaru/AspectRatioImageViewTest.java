/*
 * Measures AspectRatioImageView views built from attribute sets, each holding a 200 by 100
 * drawable, so the image ratio is 2:1. The tests check how adjust, parentId and widthRatio shape
 * the measured size, with the padding included, with a named ancestor that caps both axes, and
 * without that ancestor in the window.
 */
package com.evletix.mixalbum.adellabaru;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The activity is built but never set up; it only serves as the context of the views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private AspectRatioImageView view(Robolectric.AttributeSetBuilder attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        // Width 200 and height 100 make every expected size below follow a 2:1 ratio.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void heightFollowsWidthAndDrawableRatio() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height"));
        // Only vertical padding is added, so the content width stays the full 300.
        view.setPadding(0, 5, 0, 5);

        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));

        assertEquals(300, view.getMeasuredWidth());
        // A 300 wide content gives 300 * 100 / 200 = 150 of image, plus 5 + 5 of padding, so 160.
        assertEquals(160, view.getMeasuredHeight());
    }

    @Test
    public void bothAxesFitInsideTheCapOfTheNamedAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        // The ancestor with id recycler is 800 by 1000, and middle sits between it and the view,
        // so the view has to look past its direct parent.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(800, 1000));
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height|width")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5"));
        middle.addView(view);

        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));

        // widthRatio 0.5 of the ancestor's 800 gives 400, which is below the 1000 the spec allows,
        // and at 2:1 the height is 200.
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void aFreeHeightLeavesTheScaleToTheWidthInAWindowWithoutTheNamedAncestor() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height|width")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5"));
        // The content view of a plain activity has no ancestor with id recycler, so the parentId
        // cap cannot apply.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);

        // With an exact width and no height limit, the expected result keeps the 300 width and
        // derives 150 from the ratio.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
