/*
 * Lets a type expose a weak reference to a context-like object. LifecycleUtils.isAlive decides
 * whether that referent is still safe to use from a background task.
 */
package tiny.lib.ext;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public interface WeakContextHolder<T> {
    WeakReference<T> getReference();

    final class LifecycleUtils {
        // alive while the referent exists, an activity is not finishing and a fragment is attached
        public static <T> boolean isAlive(WeakContextHolder<T> holder) {
            T ref = holder.getReference().get();
            boolean alive = false;
            // For example, a finishing Activity gives false, a Fragment with no activity or not
            // added gives false, and any other non-null referent gives true.
            if (ref != null && (!(ref instanceof Activity) || !((Activity) ref).isFinishing())) {
                if (ref instanceof Fragment) {
                    Fragment fragment = (Fragment) ref;
                    if (fragment.getActivity() == null || !fragment.isAdded()) {
                        return alive;
                    }
                }
                alive = true;
            }
            return alive;
        }
    }
}
