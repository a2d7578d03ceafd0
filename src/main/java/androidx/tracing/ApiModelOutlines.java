/*
 * Static methods that each make at most one platform call: two pass styleable attribute data to a
 * ViewPager2 or RecyclerView, two construct platform objects, and one has an empty body; they
 * share no state, so callers may use them in any order.
 */
package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.loader.ResourcesLoader;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Map;

/**
 * Static helpers that wrap single platform API calls.
 */
public final class ApiModelOutlines {

    public static void saveAttributeDataForStyleable(ViewPager2 viewPager2, Context context,
            int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        // All six arguments go through unchanged and in the same order, so the caller supplies the
        // styleable array and default style values.
        viewPager2.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    public static void saveAttributeDataForStyleable(RecyclerView recyclerView,
            Context context, int[] styleable, AttributeSet attributeSet,
            TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        recyclerView.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(
            Map map) {
        // The map reaches the constructor as given; this wrapper adds no null or empty checks.
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static void doNothing() {
        /* do nothing */
    }

    public static ResourcesLoader createResourcesLoader() {
        return new ResourcesLoader();
    }
}
