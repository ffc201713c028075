package q8;

import android.content.Context;

import com.eldetor.wearcastslibrary.CenterSmoothScroller;

/**
 * The settings lists' scroller: CenterSmoothScroller, which brings the row to the centre.
 */
public class CenteringSmoothScroller extends CenterSmoothScroller {
    public CenteringSmoothScroller(Context context) {
        super(context);
    }
}
