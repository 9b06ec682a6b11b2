package fennevio.apps.switchme.profile;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;

import kotlin.Lazy;
import kotlin.LazyKt;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.jakewharton.disklrucache.DiskLruCache;

import de.greenrobot.event.EventBus;

import fennevio.apps.switchme.components.SwitchMeService;

import io.reactivex.Observable;

import tiny.lib.ext.LogKt;
import tiny.lib.ext.UnitsKt;
import tiny.lib.ext.core.app.ThreadAssertions;
import tiny.lib.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;

public final class ProfileIconCache {
    /**
     * The static handlers and the observable reach the private bus and disk cache getters through
     * this single instance.
     */
    public static final ProfileIconCache instance = new ProfileIconCache();

    /**
     * The ServiceLocator is queried only when the first ProfileWrapper is posted.
     */
    private static final Lazy busLazy = LazyKt.lazy(BusFactory.INSTANCE);

    private static final HashSet<Object> seenKeys = new HashSet<>();

    // Replaces URI separators with "-" to build disk cache keys
    private static final kotlin.text.Regex separatorPattern = new kotlin.text.Regex("[\\/:\\.]");

    /**
     * Opening the cache is deferred until a switchme URI is first loaded; a failed open is
     * rethrown from getValue and is retried on the next access.
     */
    private static final Lazy diskCacheLazy = LazyKt.lazy(DiskCacheFactory.INSTANCE);

    private ProfileIconCache() {}

    /**
     * Registers two handlers on the builder and returns it, so the call chains into further
     * builder configuration.
     */
    public static final Picasso.Builder addProfileHandlers(Picasso.Builder builder) {
        return builder.addRequestHandler(new RequestHandler() {
            @Override
            public RequestHandler.Result load(Request data, int networkPolicy) throws IOException {
                Uri uri = data.uri;
                // Both bounds are the same normalized 200, so large content images are downsampled
                // before Picasso sees them; the result is tagged DISK because it comes from local
                // storage.
                Bitmap bitmap = decodeContentUri(uri, UnitsKt.normalize(200), UnitsKt.normalize(200));
                return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK);
            }

            @Override
            public boolean canHandleRequest(Request data) {
                Uri uri = data.uri;
                return isContentOrDocumentUri(uri);
            }
        }).addRequestHandler(new RequestHandler() {
            @Override
            public RequestHandler.Result load(Request data, int networkPolicy) throws IOException {
                // Path: /<timestamp>/<profile id>/<file>
                List<String> pathSegments = data.uri.getPathSegments();
                String profileId = kotlin.collections.CollectionsKt.first(kotlin.collections.CollectionsKt.drop(pathSegments, 1));
                List<String> allSegments = data.uri.getPathSegments();
                // Everything after the second segment is rejoined with "/", so nested names
                // survive; in the example file is "icon.png", and limit -1 means no truncation.
                String file = kotlin.sequences.SequencesKt.joinToString(kotlin.sequences.SequencesKt.drop(kotlin.collections.CollectionsKt.asSequence(allSegments), 2), "/",
                        "", "", -1, "...", null);
                if (Logger.enabled) {
                    LogKt.logTrace(this, "profileID: " + profileId + ", file: " + file, null);
                }
                try {
                    DiskLruCache diskCache = instance.getDiskCache();
                    String key = data.uri.toString();
                    // DiskLruCache rejects keys containing "/", ":" or ".", so each becomes "-":
                    // the example URI turns into "switchme---profiles_v2-12345-abc-icon-png".
                    DiskLruCache.Snapshot snapshot = diskCache.get(separatorPattern.replace(key, "-"));
                    // A null snapshot means no entry yet, so control falls through to loading from
                    // profile storage.
                    if (snapshot != null) {
                        Closeable closeable = (Closeable) snapshot.getInputStream(0);
                        Throwable failure = null;
                        Bitmap bitmap;
                        try {
                            bitmap = BitmapFactory.decodeStream((InputStream) closeable);
                        } catch (Throwable t) {
                            failure = t;
                            throw t;
                        } finally {
                            // Closes the cache stream in every case, adding any close error as
                            // suppressed when decoding already failed.
                            kotlin.io.CloseableKt.closeFinally(closeable, failure);
                        }
                        return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK);
                    }
                } catch (Exception e) {
                    LogKt.logDebugException(e);
                }
                ProfileManager manager = ProfileManager.getInstance();
                // openStream receives a Profile whose only field set here is the id parsed from
                // the URI.
                Profile profile = new Profile();
                profile.id = profileId;
                // blockingFirst holds Picasso's worker thread until the first stream arrives;
                // StreamBitmapDecoder decodes it and also reads the stream to its end.
                Bitmap bitmap = (Bitmap) manager.openStream(profile, file).map(StreamBitmapDecoder.INSTANCE).blockingFirst();
                if (bitmap != null) {
                    try {
                        DiskLruCache diskCache = instance.getDiskCache();
                        String key = data.uri.toString();
                        // edit returns null while another edit of the same key is open, in which
                        // case nothing is cached this time.
                        DiskLruCache.Editor editor = diskCache.edit(separatorPattern.replace(key, "-"));
                        if (editor != null) {
                            Closeable closeable = (Closeable) editor.newOutputStream(0);
                            Throwable failure = null;
                            try {
                                OutputStream stream = (OutputStream) closeable;
                                // PNG is lossless, so the quality argument of 100 is ignored.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            } catch (Throwable t) {
                                failure = t;
                                throw t;
                            } finally {
                                kotlin.io.CloseableKt.closeFinally(closeable, failure);
                            }
                            if (editor != null) {
                                // Committing only after the stream is closed publishes the entry,
                                // so later loads of the same URI hit the cache.
                                editor.commit();
                            }
                        }
                    } catch (Exception e) {
                        LogKt.logDebugException(e);
                    }
                }
                // NETWORK marks that this bitmap was not served from the disk cache.
                return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.NETWORK);
            }

            @Override
            public boolean canHandleRequest(Request data) {
                Uri uri = data.uri;
                // Both the scheme and the host must match; any other switchme host is left to
                // other handlers.
                if ("switchme".equals(uri.getScheme())) {
                    if ("profiles_v2".equals(uri.getHost())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static final boolean isContentOrDocumentUri(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return DocumentsContract.isDocumentUri(ThreadAssertions.context, uri);
        }
        return false;
    }

    /**
     * Only shrinks when a side exceeds its bound, dividing the shorter side by its own bound: a
     * 1600x1200 image with a 200x200 target gets round(1200/200) = 6, which BitmapFactory rounds
     * down to 4; within bounds, inSampleSize stays at its default of 1.
     */
    public static final void calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            if (options.outWidth > options.outHeight) {
                options.inSampleSize = Math.round((float) options.outHeight / reqHeight);
            } else {
                options.inSampleSize = Math.round((float) options.outWidth / reqWidth);
            }
        }
    }

    public static final Bitmap decodeContentUri(Uri uri, int reqWidth, int reqHeight) throws IOException {
        // Opened read-only; a missing or unreadable URI throws here and reaches the caller as an
        // IOException.
        ParcelFileDescriptor parcelFileDescriptor = ThreadAssertions.context.getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass with inJustDecodeBounds fills only outWidth and outHeight, allocating no
        // pixels.
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inMutable = false;
        // decodeFileDescriptor leaves the descriptor position unchanged, so the same descriptor
        // can be decoded again for the real pass.
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        parcelFileDescriptor.close();
        return bitmap;
    }

    public static final Bitmap decodeFileUri(Uri uri, int reqWidth, int reqHeight) {
        // The URI's path is used as a plain file path; an undecodable or missing file makes
        // decodeFile return null.
        String path = uri.getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inMutable = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The work runs on each subscription, on the subscribing thread, and blocks on ProfileManager
     * calls, so subscribe off the main thread.
     */
    public static final Observable<Uri> createIconObservable(final Profile profile, final String name, final Uri uri,
                                                             final int reqWidth, final int reqHeight) {
        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public final void subscribe(ObservableEmitter emitter) {
                try {
                    Bitmap bitmap;
                    // Content and document URIs go through the content resolver; everything else
                    // is treated as a file path.
                    if (isContentOrDocumentUri(uri)) {
                        bitmap = decodeContentUri(uri, reqWidth, reqHeight);
                    } else {
                        bitmap = decodeFileUri(uri, reqWidth, reqHeight);
                    }
                    if (bitmap != null) {
                        // The temp file sits under the app's files directory; mkdirs also creates
                        // any subdirectories that name contains.
                        File file = new File(ThreadAssertions.context.getFilesDir(), "cache/temp/" + name);
                        File parentFile = file.getParentFile();
                        if (parentFile != null) {
                            parentFile.mkdirs();
                        }
                        OutputStream stream = new FileOutputStream(file);
                        // A FileOutputStream is never a BufferedOutputStream, so this always wraps
                        // it in an 8192-byte buffer.
                        Closeable closeable = stream instanceof BufferedOutputStream
                                ? (BufferedOutputStream) stream : new BufferedOutputStream(stream, 8192);
                        Throwable failure = null;
                        try {
                            BufferedOutputStream output = (BufferedOutputStream) closeable;
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                            // Flushing before close pushes the buffered PNG bytes to disk so
                            // file.length below is the full size.
                            output.flush();
                        } catch (Throwable t) {
                            failure = t;
                            throw t;
                        } finally {
                            kotlin.io.CloseableKt.closeFinally(closeable, failure);
                        }
                        InputStream input = new FileInputStream(file);
                        Closeable inputCloseable = input instanceof BufferedInputStream
                                ? (BufferedInputStream) input : new BufferedInputStream(input, 8192);
                        Throwable readFailure = null;
                        try {
                            BufferedInputStream bufferedInput = (BufferedInputStream) inputCloseable;
                            // The temp file is reread so writeStream gets the exact byte count;
                            // blockingLast waits until the write finishes.
                            ProfileManager.getInstance().writeStream(profile, name, bufferedInput, file.length()).blockingLast();
                        } catch (Throwable t) {
                            readFailure = t;
                            throw t;
                        } finally {
                            kotlin.io.CloseableKt.closeFinally(inputCloseable, readFailure);
                        }
                        file.delete();
                        // Timestamp keeps the URI unique so cached images are reloaded
                        String iconUri = "switchme://profiles_v2/" + SystemClock.elapsedRealtime() + "/" + profile.getId() + "/" + name;
                        // Profile storage now holds the PNG under name, and this URI is the one
                        // the switchme handler parses back into profile id and file.
                        profile.set("icon_custom_image", iconUri);
                        // Waits for the profile to be saved before announcing the change, so
                        // listeners read the new icon setting.
                        ProfileManager.getInstance().flushProfile(profile).blockingLast();
                        instance.getBus().post(new ProfileWrapper(profile));
                        SwitchMeService.broadcastWidgetUpdate();
                        emitter.onNext(Uri.parse(iconUri));
                    } else {
                        // A null bitmap means the source could not be decoded, reported as an
                        // error instead of an emitted URI.
                        emitter.onError(new RuntimeException("Can't handle image!"));
                    }
                } catch (Throwable e) {
                    // Any failure, from opening the source to writing or flushing the profile,
                    // ends in onError rather than escaping subscribe.
                    emitter.onError(e);
                }
            }
        });
    }

    private final EventBus getBus() {
        // The first call resolves the EventBus through BusFactory; later calls reuse it.
        return (EventBus) busLazy.getValue();
    }

    private final DiskLruCache getDiskCache() {
        // The first call opens the cache through DiskCacheFactory and may throw its IOException
        // unchecked.
        return (DiskLruCache) diskCacheLazy.getValue();
    }
}
