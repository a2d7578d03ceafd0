package androidx.tracing;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Static helpers that wrap single platform API calls.
 */
public final class ApiModelOutlines {

    /**
     * View.saveAttributeDataForStyleable exists only from API 29, so callers must check
     * Build.VERSION.SDK_INT first.
     */
    public static void saveAttributeDataForStyleable(androidx.viewpager2.widget.ViewPager2 viewPager2, android.content.Context context,
            int[] styleable, android.util.AttributeSet attributeSet, android.content.res.TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        viewPager2.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    public static void saveAttributeDataForStyleable(androidx.recyclerview.widget.RecyclerView recyclerView,
            android.content.Context context, int[] styleable, android.util.AttributeSet attributeSet,
            android.content.res.TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        recyclerView.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    /**
     * The raw map goes through unchecked; the API 29 constructor expects Region keys mapped to
     * View values.
     */
    public static AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(
            java.util.Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static void doNothing() {
        /* do nothing */
    }

    /**
     * ResourcesLoader needs API 30; the new loader starts with no providers.
     */
    public static android.content.res.loader.ResourcesLoader createResourcesLoader() {
        return new android.content.res.loader.ResourcesLoader();
    }
}
