/*
 * Checks under Robolectric that the static helpers in ApiModelOutlines act on the platform objects
 * they are handed. Saving attribute data for a styleable must land on the view that was passed in
 * and on no other view. The create helpers must return working TouchDelegateInfo and
 * ResourcesLoader objects.
 */
package androidx.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiModelOutlinesTest {

  @Test
  public void saveAttributeDataForStyleableRecordsOnTheViewItIsGiven() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView recyclerView = new RecyclerView(activity);
    // A second view that stays untouched at first, so the test can show that the first call writes
    // only to its own target.
    ViewPager2 viewPager2 = new ViewPager2(activity);
    int[] styleable = {android.R.attr.textColorPrimary};
    TypedArray values = activity.obtainStyledAttributes(styleable);
    // The platform records attribute data only while view attribute debugging is on.
    Field debug = View.class.getDeclaredField("sDebugViewAttributes");
    debug.setAccessible(true);
    // The field is static, so the receiver is null; the finally block turns it off again so the
    // flag can't outlive this test, even when an assertion fails.
    debug.setBoolean(null, true);
    try {
      // With a null attribute set and zero style arguments, the TypedArray is the only source for
      // the recorded textColorPrimary entry.
      ApiModelOutlines.saveAttributeDataForStyleable(recyclerView, activity, styleable, null, values, 0, 0);
      assertTrue(recyclerView.getAttributeSourceResourceMap().containsKey(android.R.attr.textColorPrimary));
      assertTrue(viewPager2.getAttributeSourceResourceMap().isEmpty());
      ApiModelOutlines.saveAttributeDataForStyleable(viewPager2, activity, styleable, null, values, 0, 0);
      assertTrue(viewPager2.getAttributeSourceResourceMap().containsKey(android.R.attr.textColorPrimary));
    } finally {
      debug.setBoolean(null, false);
      values.recycle();
    }
  }

  @Test
  public void createCallsBuildThePlatformObjects() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Region region = new Region(new Rect(0, 0, 40, 40));
    AccessibilityNodeInfo.TouchDelegateInfo info =
        ApiModelOutlines.createTouchDelegateInfo(new HashMap<>(Map.of(region, new View(activity))));
    assertEquals(1, info.getRegionCount());
    assertEquals(region, info.getRegionAt(0));
    // A loader built with no providers starts with an empty provider list.
    assertTrue(ApiModelOutlines.createResourcesLoader().getProviders().isEmpty());
  }
}
