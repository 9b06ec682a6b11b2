/*
 * Exposes this preference fragment's lifecycle as FragmentEvent values in a private
 * BehaviorSubject, and offers bindFragment so callers can tie Rx streams to it. Each setup
 * callback pushes its event after super, and each teardown callback pushes before super. Because
 * the subject replays its latest value, a transformer built at any time starts from the fragment's
 * current phase.
 */
package com.trello.rxlifecycle.components.support.tiny.kt;

import io.reactivex.subjects.BehaviorSubject;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.view.View;

import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.android.RxLifecycleAndroid;

import tiny.lib.misc.app.ExKtPreferenceFragment;

public abstract class ExKtRxPreferenceFragment extends ExKtPreferenceFragment {
    // Receives every lifecycle event of this fragment
    private final BehaviorSubject<FragmentEvent> lifecycleSubject = BehaviorSubject.create();

    /**
     * The transformer takes effect only when applied with compose. For example, a stream
     * subscribed after RESUME is ended once PAUSE is pushed, and one subscribed after CREATE_VIEW
     * ends at DESTROY_VIEW.
     */
    @CheckResult
    public <T> LifecycleTransformer<T> bindFragment() {
        return RxLifecycleAndroid.bindFragment(this.lifecycleSubject);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // ATTACH is the first value the subject holds, since it starts empty.
        this.lifecycleSubject.onNext(FragmentEvent.ATTACH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.lifecycleSubject.onNext(FragmentEvent.CREATE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // CREATE_VIEW comes from onViewCreated, so the view exists when bound work begins.
        this.lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.lifecycleSubject.onNext(FragmentEvent.START);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.lifecycleSubject.onNext(FragmentEvent.RESUME);
    }

    @Override
    public void onPause() {
        // Pushing PAUSE before super ends RESUME-bound streams while the fragment is still
        // resumed.
        this.lifecycleSubject.onNext(FragmentEvent.PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        this.lifecycleSubject.onNext(FragmentEvent.STOP);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // DESTROY_VIEW fires before the superclass releases the view, which ends streams that were
        // bound after CREATE_VIEW.
        this.lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        this.lifecycleSubject.onNext(FragmentEvent.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // DETACH is the final event. Overrides must call super or this emission is lost.
        this.lifecycleSubject.onNext(FragmentEvent.DETACH);
        super.onDetach();
    }
}
