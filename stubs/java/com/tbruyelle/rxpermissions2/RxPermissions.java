// Stand-in for RxPermissions (stubs/): checks and requests through the activity and emits whether all were granted.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class RxPermissions {
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Emits true at once when all are held; otherwise asks, and emits whether all were granted. */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                        // A fragment's request comes back to that fragment through the activity.
                        final RequestFragment fragment = new RequestFragment();
                        fragment.emitter = emitter;
                        // Unlike the library, which keeps one fragment that it adds when
                        // RxPermissions is built, this stub adds a new fragment for each request
                        // that must ask, and removes it once the answer arrives.
                        activity.getSupportFragmentManager().beginTransaction().add(fragment, "RxPermissions").commitNow();
                        fragment.requestPermissions(permissions, 42);
                        return;
                    }
                }
                emitter.onNext(true);
                emitter.onComplete();
            }
        });
    }

    public static class RequestFragment extends Fragment {
        ObservableEmitter<Boolean> emitter;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            boolean granted = grantResults.length == permissions.length;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (emitter != null) {
                emitter.onNext(granted);
                emitter.onComplete();
            }
        }
    }
}
