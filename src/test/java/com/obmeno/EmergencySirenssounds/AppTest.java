/*
 * Launches the app through AppHost and checks the opening screen: its title, that each registered
 * receiver is not exported, and that the recycler shows one row per entry of the track-title
 * array, in order. A second test builds AspectRatioImageView from attribute sets and checks the
 * height it measures from a 200×100 drawable in three layouts.
 */
package com.obmeno.EmergencySirenssounds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void screenOpensOnItsListOfSirens() throws Exception {
        Audio305386 screen = AppHost.launch().get();
        assertEquals("Emergency Sirens Sounds", screen.getTitle().toString());
        for (ShadowApplication.Wrapper receiver : shadowOf(AppHost.app()).getRegisteredReceivers()) {
            // Masking the flags keeps only the not-exported bit, so the check still passes when
            // other flags are set too.
            assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
        }
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio305386_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // The list is measured and laid out by hand at 480×2000 px so that its rows exist as
        // children; without a layout getChildAt would return null. The loop below relies on every
        // row fitting in those 2000 px.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.item_title);
            assertEquals(titles[i], title.getText().toString());
        }
    }

    @Test
    public void aspectRatioImageViewFromXmlMatchesItsDrawablesRatio() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMatch, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(AppHost.app(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // With the width matched, the exact 300 px width is kept and the height follows the
        // drawable's 2:1 ratio: 300 × 100 / 200 = 150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // A reference parent 400 px wide with width ratio 0.5 limits the width to 200.
        AttributeSet limited = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMatch, "width")
                .addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        view = new AspectRatioImageView(AppHost.app(), limited);
        view.setImageDrawable(drawable);
        // The FrameLayout carries the id named by the referenceView attribute, so the lookup finds
        // it as the parent; the 200 px limit then gives a height of 200 × 100 / 200 = 100.
        FrameLayout reference = new FrameLayout(AppHost.app());
        reference.setId(R.id.recycler);
        reference.addView(view);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(100, view.getMeasuredHeight());

        // Attached to a window, where the walk ends at the root, with no such reference above it.
        reference.removeView(view);
        // setContentView gives the view a root in the activity's window; with no recycler id above
        // it the width stays 300 and the height goes back to 150.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(150, view.getMeasuredHeight());
    }
}
