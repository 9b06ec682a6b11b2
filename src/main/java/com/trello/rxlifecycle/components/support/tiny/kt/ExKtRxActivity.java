/*
 * Turns this activity's lifecycle callbacks into a stream of ActivityEvent values, so Rx
 * subscriptions can be cut off at a matching lifecycle point. Each callback pushes its event into
 * a BehaviorSubject, which also replays the latest event to anyone who subscribes late.
 * bindActivity gives that subject to RxLifecycleAndroid to build the transformer.
 */
package com.trello.rxlifecycle.components.support.tiny.kt;

import io.reactivex.subjects.BehaviorSubject;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.CheckResult;

import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.trello.rxlifecycle2.android.RxLifecycleAndroid;

import tiny.lib.misc.app.ExKtActivity;

public abstract class ExKtRxActivity extends ExKtActivity {
    // Receives every lifecycle event of this activity
    private final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();

    /**
     * The transformer has no effect until a stream applies it with compose. For example, a stream
     * subscribed after START is ended when STOP is emitted.
     */
    @CheckResult
    public <T> LifecycleTransformer<T> bindActivity() {
        return RxLifecycleAndroid.bindActivity(this.lifecycleSubject);
    }

    @Override
    @CallSuper
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup events are pushed after super returns, so observers see CREATE only once the
        // superclass has done its own creation work.
        this.lifecycleSubject.onNext(ActivityEvent.CREATE);
    }

    @Override
    @CallSuper
    protected void onStart() {
        super.onStart();
        this.lifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    @CallSuper
    protected void onResume() {
        super.onResume();
        this.lifecycleSubject.onNext(ActivityEvent.RESUME);
    }

    @Override
    @CallSuper
    protected void onPause() {
        // Teardown events are pushed before super runs, so bound streams are told to stop before
        // the superclass starts tearing anything down.
        this.lifecycleSubject.onNext(ActivityEvent.PAUSE);
        super.onPause();
    }

    @Override
    @CallSuper
    protected void onStop() {
        this.lifecycleSubject.onNext(ActivityEvent.STOP);
        super.onStop();
    }

    @Override
    @CallSuper
    protected void onDestroy() {
        // DESTROY is the last event this activity emits. A subclass that overrides a callback
        // without calling super skips the emission too.
        this.lifecycleSubject.onNext(ActivityEvent.DESTROY);
        super.onDestroy();
    }
}
