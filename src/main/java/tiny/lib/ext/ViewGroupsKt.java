/*
 * Exposes a ViewGroup's children as a read-only Iterator and as a Kotlin Sequence. Every iteration
 * of the sequence gets a fresh iterator that starts at index 0. hasNext reads getChildCount on
 * each call, so adding or removing children during iteration changes what later calls return.
 */
package tiny.lib.ext;

import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class ViewGroupsKt {
    public static final Iterator<View> getChildIterator(final ViewGroup receiver) {
        return new Iterator<View>() {
            private int index;

            @Override
            public View next() {
                return nextChild();
            }

            @Override
            public boolean hasNext() {
                return index < receiver.getChildCount();
            }

            public View nextChild() {
                return receiver.getChildAt(index++);
            }

            @Override
            public void remove() {
                // The iterator is read-only; children must be removed through the ViewGroup
                // itself.
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        };
    }

    public static final Sequence<View> getChildSequence(final ViewGroup receiver) {
        return new Sequence<View>() {
            @Override
            public Iterator<View> iterator() {
                return getChildIterator(receiver);
            }
        };
    }
}
