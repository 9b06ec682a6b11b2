/*
 * Requests Android runtime permissions through RxPermissions and turns the result into one yes/no
 * callback. A refusal or an error shows a dialog offering retry or cancel. Retry starts a fresh
 * request, and cancel reports false. Requests subscribe and observe on the main thread, so the
 * dialog and the callback run there.
 */
package fennevio.apps.switchme.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;

import fennevio.apps.switchme.R;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import tiny.lib.misc.app.Dialogs;

public class PermissionHelper {
    public static String smsPermission = "android.permission.WRITE_SMS";

    /**
     * Each call builds a new RxPermissions for the activity and delivers the grant result to the
     * observer on the main thread.
     */
    private static void requestPermissions(final FragmentActivity activity, Observer<Boolean> callback, final String... permissions) {
        new RxPermissions(activity)
                .request(permissions)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    public static void requestPermissionsWithCallback(final FragmentActivity activity, final ResultCallback callback, final String... permissions) {
        // The anonymous observer maps each outcome to the callback: a grant gives true, cancel in
        // the failure dialog gives false, and retry repeats the whole request with the same
        // arguments, with no limit on attempts.
        requestPermissions(activity, new PermissionObserver(activity) {
            @Override
            protected void onDenied() {
                callback.onResult(false);

            }
            @Override
            protected void onRetry() {
                requestPermissionsWithCallback(activity, callback, permissions);
            }
            @Override
            protected void onGranted() {
                callback.onResult(true);
            }
        }, permissions);
    }

    /**
     * Base observer that shows the failure dialog for both a refused result and a stream error,
     * then dispatches to the three outcome hooks.
     */
    private static abstract class PermissionObserver implements Observer<Boolean> {
        private final Context context;

        public PermissionObserver(Context context) {
            this.context = context;
        }

        protected abstract void onGranted();

        protected abstract void onDenied();

        protected abstract void onRetry();

        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(Boolean grantResult) {
            handleResult(grantResult);
        }

        @Override
        public void onError(Throwable e) {
            showFailureDialog();
        }

        @Override
        public void onComplete() {
        }


        public void handleResult(Boolean success) {
            if (success) {
                onGranted();
            } else  {
                // A false result does not report denial directly; the user first chooses between
                // retry and cancel.
                showFailureDialog();
            }
        }

        protected void showFailureDialog() {
            Dialogs.create(context.getString(R.string.app_name), context.getString(R.string.message_failed_obtain_permissions), false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button retries; any other button code reports denial.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        onRetry();
                    } else {
                        onDenied();
                    }
                }
            } , new int[] { R.string.retry, R.string.cancel }).show();
        }
    }

    public interface ResultCallback {
        void onResult(boolean allPermissionsGranted);
    }
}
