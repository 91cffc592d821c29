/*
 * A ViewPager that decides whether it handles swipes from its own on/off flag and from static
 * fields in utils. Both touch methods run the same checks. Returning false stops the pager from
 * taking or intercepting the gesture, so it does not page.
 */
package untils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {
    private boolean mIsEnabledSwipe = true;

    public MyViewPager(Context context) {

        super(context);

    }

    public MyViewPager(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // If swiping is turned off, neither method hands the event to ViewPager.
        if (mIsEnabledSwipe) {
            if (utils.select_second) {
                int y = (int) event.getY();
                // Under select_second, only touches near the bottom may swipe. For example, with
                // current_height 1920, any y below 1620 is refused.
                if (y < utils.current_height - 300) {
                    return false;
                }
            }

            if (utils.select_first) {
                // Under select_first, paging stays locked until button_select is true, which
                // FirstFragment sets after a camera choice.
                if (utils.button_select) {
                    return super.onTouchEvent(event);
                } else {
                    return false;
                }
            } else {
                return super.onTouchEvent(event);
            }
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (mIsEnabledSwipe) {
            // Mirrors onTouchEvent so the pager does not take child touches that it would then
            // refuse to handle.
            if (utils.select_second) {
                int y = (int) event.getY();
                if (y < utils.current_height - 300) {
                    return false;
                }
            }

            if (utils.select_first) {
                if (utils.button_select) {
                    return super.onInterceptTouchEvent(event);
                } else {
                    return false;
                }
            } else {
                return super.onInterceptTouchEvent(event);
            }
        }
        return false;
    }

    public void setEnabledSwipe(boolean enabled) {
        mIsEnabledSwipe = enabled;
    }

}
