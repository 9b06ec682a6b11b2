/*
 * Wraps calls to RootServiceClient in RxJava Observables that run on one shared single-thread
 * scheduler, so requests made through them run one at a time, off the caller's thread, in the
 * order they are subscribed. The profile list and the active profile are cached Observables kept
 * in volatile fields. Methods that change stored data set these fields back to null, so the next
 * getProfiles or getActiveProfile call builds a fresh query. Most methods turn remote or other
 * failures into app exception types and log through doOnError. Observable.create defers each body
 * until subscription, so nothing happens until the caller subscribes. switchProfile is the
 * exception: it does its work immediately on the calling thread.
 */
package fennevio.apps.switchme.profile;


import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.components.SwitchMeService;
import fennevio.apps.switchme.exceptions.ActiveProfileException;
import fennevio.apps.switchme.exceptions.BackupException;
import fennevio.apps.switchme.exceptions.ImportException;
import fennevio.apps.switchme.exceptions.MissingDataException;
import fennevio.apps.switchme.exceptions.NoActiveProfileException;
import fennevio.apps.switchme.exceptions.ProfileLoadException;
import fennevio.apps.switchme.exceptions.ProfileNotFoundException;
import fennevio.apps.switchme.exceptions.ProfileSaveException;
import fennevio.apps.switchme.exceptions.ProfileSwitchException;
import fennevio.apps.switchme.exceptions.ServiceException;
import fennevio.apps.switchme.exceptions.ShortcutException;
import fennevio.apps.switchme.exceptions.SwitchMeRuntimeException;
import fennevio.apps.switchme.view.LockPatternView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Executors;

import tiny.lib.log.Logger;
import tiny.lib.misc.UiThread;

public final class ProfileManager {
    /**
     * The JVM initializes this holder class once, on the first getInstance call, so concurrent
     * first callers all receive the same instance without explicit locking.
     */
    private static class SingletonHolder {
        private static ProfileManager INSTANCE = new ProfileManager();
    }

    /**
     * The constructor does no setup; all state lives in the fields below, and callers obtain the
     * single instance through getInstance.
     */
    protected ProfileManager() {
    }

    public static ProfileManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * A null value means the next getProfiles call builds a new query. It is volatile so that a
     * reset made on the scheduler thread is seen by callers on other threads.
     */
    public volatile Observable<List<Profile>> profiles;
    /**
     * The executor has exactly one thread, so two subscribed requests never reach the root service
     * at the same time; a long request delays every request queued behind it.
     */
    final public Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor());

    /**
     * Holds the cached active-profile query under the same null-means-rebuild rule as profiles;
     * getActiveProfile's error handler and several writers clear it.
     */
    volatile Observable<Profile> activeProfile;

    /**
     * The method is synchronized so two first callers cannot each build a query. Because of
     * cache(), the service is asked once, on the first subscription, and every later subscriber
     * gets the same list or the same error replayed.
     */
    public synchronized Observable<List<Profile>> getProfiles() {
        Logger.debug("ProfileManager", "getProfiles");

        if (profiles == null) {
            profiles = Observable.create(new ObservableOnSubscribe<List<Profile>>() {
                @Override
                public void subscribe(ObservableEmitter<List<Profile>> e) throws Exception {
                    try {
                        // The case is chosen in this order: an initialized service with a
                        // non-empty list emits it; an initialized service with a null or empty
                        // list gives ProfileNotFoundException; an uninitialized but compatible
                        // service gives ProfileNotFoundException; anything else gives
                        // ProfileLoadException.
                        if (RootServiceClient.getInstance().isInitialized()) {
                            final List<Profile> profileList = RootServiceClient.getInstance().listProfiles();
                            if (profileList != null && profileList.size() > 0) {
                                e.onNext(profileList);
                                e.onComplete();
                            } else
                                e.onError(new ProfileNotFoundException());
                        } else if (RootServiceClient.getInstance().isCompatible()) {
                            // These error branches leave the field set, so the cached error keeps
                            // replaying until another method clears profiles.
                            e.onError(new ProfileNotFoundException());
                        } else
                            e.onError(new ProfileLoadException());

                    } catch (NullPointerException ex) {
                        // Clearing the field here makes the next getProfiles call retry. The
                        // Observable already handed out still replays this error to its
                        // subscribers.
                        profiles = null;
                        e.onError(new MissingDataException());
                    } catch (Exception ex) {
                        profiles = null;
                        e.onError(ex);
                    }
                }
            }).subscribeOn(scheduler).doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Logger.error("ProfileManager", "ERROR getProfiles");
                }
            }).cache();
            return profiles;
        }
        return profiles;
    }

    /**
     * An empty newPass clears the password; any other text is stored as ShortcutHelper.md5Hex of
     * it. Either way the pattern is cleared, the profile is saved through the service, and the
     * cached list is dropped.
     */
    public synchronized Observable<Boolean> savePassword(final Profile profile, final String newPass) {
        Logger.debug("ProfileManager", "save password");
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                try {
                    if (newPass.isEmpty())
                        profile.password = null;
                    else
                        profile.password = ShortcutHelper.md5Hex(newPass);

                    // a password replaces any pattern
                    profile.pattern = null;

                    // The profile's fields were changed in place above, so the caller's object
                    // shows the new credentials even when the save fails or returns false.
                    boolean ret = RootServiceClient.getInstance().saveProfile(profile);

                    e.onNext(ret);
                    // The cache is reset only after a save call that returned, whether it returned
                    // true or false. A RemoteException skips the reset.
                    profiles = null;
                    e.onComplete();
                } catch (RemoteException ex) {
                    e.onError(new ProfileSwitchException());
                }
            }
        }).subscribeOn(scheduler).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.error("ProfileManager", "ERROR getProfiles");
            }
        });
    }

    /**
     * This mirrors savePassword: the given cells become the profile's pattern, the password is
     * cleared, and the profile is saved and the list cache dropped.
     */
    public synchronized Observable<Boolean> savePattern(final Profile profile, final List<LockPatternView.PatternCell> pattern) {
        Logger.debug("ProfileManager", "save password");
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                try {
                    // a pattern replaces any password
                    profile.pattern = pattern;
                    profile.password = null;

                    boolean ret = RootServiceClient.getInstance().saveProfile(profile);

                    e.onNext(ret);
                    profiles = null;
                    e.onComplete();
                } catch (RemoteException ex) {
                    e.onError(new ProfileSwitchException());
                }
            }
        }).subscribeOn(scheduler).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR getProfiles");
            }
        });
    }

    /**
     * Each call builds a new Observable, so cache() only shares one result among subscribers of
     * that returned instance. A successful check also drops both cached queries, and any failure
     * is reported as ProfileLoadException.
     */
    public Observable<Boolean> isCompatible() {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {

                try {
                    final boolean compatible = RootServiceClient.getInstance().isCompatible();
                    activeProfile = null;
                    profiles = null;

                    e.onNext(compatible);
                    e.onComplete();
                } catch (Exception ex) {
                    e.onError(new ProfileLoadException());
                }
            }
        }).subscribeOn(scheduler).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR isCompatible");
            }
        }).cache();
    }

    /**
     * Emits the service's isInitialized flag. getProfiles uses the same flag to decide whether a
     * list can be read at all.
     */
    public Observable<Boolean> isInstalled() {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) {
                try {
                    Boolean ret = RootServiceClient.getInstance().isInitialized();
                    e.onNext(ret);
                    e.onComplete();
                } catch (Exception ex) {
                    e.onError(ex);
                }
            }
        }).subscribeOn(scheduler).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR isInstalled");
            }
        }).cache();
    }

    /**
     * Asks the service for a new profile with the given name. Both caches are reset only when a
     * profile list was already cached, so with profiles null the activeProfile cache is left as it
     * is.
     */
    public Observable<Profile> createFirstProfile(final String name) {
        return Observable.create(new ObservableOnSubscribe<Profile>() {
            @Override
            public void subscribe(ObservableEmitter<Profile> e) {
                try {
                    Profile profile = RootServiceClient.getInstance().newProfile(name);
                    if (profiles != null) {
                        profiles = null;
                        activeProfile = null;
                    }

                    e.onNext(profile);
                    e.onComplete();
                } catch (Exception ex) {
                    e.onError(ex);
                }

            }
        }).subscribeOn(scheduler).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR createFirstProfile");
            }
        }).cache();
    }

    /**
     * Removal needs a known active profile with a different id. Otherwise the result is
     * NoActiveProfileException or ActiveProfileException, and nothing is removed.
     */
    public Observable<Boolean> removeProfile(final Profile profile) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) {
                try {
                    Profile curProf = RootServiceClient.getInstance().getActiveProfile();

                    if (curProf != null) {
                        // the active profile itself cannot be removed
                        if (!curProf.hasSameId(profile)) {
                            boolean ret = RootServiceClient.getInstance().removeProfile(profile);
                            if (profiles != null) {
                                profiles = null;
                            }
                            // The service's boolean is emitted as given, so false still completes
                            // normally and is not turned into an error.
                            e.onNext(ret);
                            e.onComplete();
                        } else {
                            e.onError(new ActiveProfileException());
                        }
                    } else {
                        e.onError(new NoActiveProfileException());
                    }
                } catch (Exception ex) {
                    e.onError(ex);
                }
            }
        }).subscribeOn(scheduler).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR createFirstProfile");
            }
        });
    }

    /**
     * The switch runs at this call, on the caller's thread and not on the scheduler, and
     * Observable.just only replays its result. A RemoteException escapes as an unchecked
     * RuntimeException, and neither cache is reset here.
     */
    public Observable<Boolean> switchProfile(final Profile profile, final boolean hot) {
        try {
            return Observable.just(RootServiceClient.getInstance().switchProfile(profile, hot));
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Emits the service's StorageUsage for the profile; createProfile reads the same figures for
     * its space check.
     */
    public Observable<StorageUsage> getProfileStatus(final Profile profile) {
        return Observable.create(new ObservableOnSubscribe<StorageUsage>() {
            @Override
            public void subscribe(ObservableEmitter<StorageUsage> e) {
                try {
                    final StorageUsage usage = RootServiceClient.getInstance().readProfileDetails(profile);

                    e.onNext(usage);
                    e.onComplete();
                } catch (Exception ex) {
                    e.onError(ex);
                }
            }
        }).subscribeOn(scheduler).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR getProfileStatus");
            }
        }).cache();
    }

    /**
     * Unlike getProfiles, this method is not synchronized, so two first callers racing here can
     * each build a query. One result is cached until a failure or a writer clears the field.
     */
    public Observable<Profile> getActiveProfile() {
        Logger.debug("ProfileManager", "getActiveProfile");

        if (activeProfile == null) {
            activeProfile = Observable.create(new ObservableOnSubscribe<Profile>() {
                @Override
                public void subscribe(ObservableEmitter<Profile> e) {
                    try {
                        final Profile profile = RootServiceClient.getInstance().getActiveProfile();
                        e.onNext(profile);
                        e.onComplete();

                    } catch (NullPointerException ex) {
                        // A NullPointerException from the lookup becomes ProfileNotFoundException;
                        // other exceptions pass through unchanged.
                        e.onError(new ProfileNotFoundException());

                    } catch (IndexOutOfBoundsException ex) {
                        e.onError(ex);
                    } catch (Exception ex) {
                        e.onError(ex);
                    }
                }
            }).subscribeOn(scheduler).doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    // a failed lookup is not kept, so the next call asks again
                    activeProfile = null;
                }
            }).cache();
        }
        return activeProfile;
    }

    /**
     * Saves the profile as it is, drops the list cache, then asks SwitchMeService to refresh
     * widgets. The broadcast runs after onComplete and only when the save call did not throw.
     */
    public Observable<Boolean> flushProfile(final Profile profile) {
        Logger.debug("ProfileManager", "flush profile");
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) {
                try {
                    boolean ret = RootServiceClient.getInstance().saveProfile(profile);
                    e.onNext(ret);
                    profiles = null;
                    e.onComplete();

                    SwitchMeService.broadcastWidgetUpdate();
                } catch (RemoteException ex) {
                    e.onError(new ProfileSwitchException());
                }
            }
        }).subscribeOn(scheduler).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR flush profile");
            }
        });
    }

    /**
     * Stamps the installed app version into the system props before saving. For example, stored 40
     * with installed 42 writes 42 and then saves. Stored 45 with installed 42 fails with
     * ShortcutException, and nothing is written.
     */
    public Observable<Boolean> flushProfileVersioned(final Profile profile, final Context ctx) {
        Logger.debug("ProfileManager", "flush profile");

        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) {
                PackageInfo pInfo = null;
                try {
                    ProfileProps pp = RootServiceClient.getInstance().loadSystemProps();
                    // The installed versionCode, an int, is widened to long so it can be compared
                    // with and stored in ProfileProps.appVersionCode.
                    pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                    long versionCode = pInfo.versionCode;
                    // refuse to save if the stored data comes from a newer app version
                    if (pp.appVersionCode <= versionCode) {

                        pp.appVersionCode = versionCode;
                        // The props are written before the profile save, so the new version stamp
                        // stays even if saveProfile then returns false or throws.
                        RootServiceClient.getInstance().setSystemProps(pp);

                        boolean ret = RootServiceClient.getInstance().saveProfile(profile);

                        e.onNext(ret);
                        profiles = null;
                        e.onComplete();

                        SwitchMeService.broadcastWidgetUpdate();
                    } else
                        e.onError(new ShortcutException());
                } catch (RemoteException ex) {
                    // A RemoteException is reported as ProfileSaveException, and a missing own
                    // package as NullPointerException.
                    e.onError(new ProfileSaveException());
                } catch (PackageManager.NameNotFoundException ex) {
                    e.onError(new NullPointerException());
                }
            }

        }).subscribeOn(scheduler).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR flush profile");
            }
        });
    }

    /**
     * Emits the current system props; any failure while loading them is reported as
     * ProfileSaveException.
     */
    public Observable<ProfileProps> getProps() {
        Logger.debug("ProfileManager", "getProps profile");
        return Observable.create(new ObservableOnSubscribe<ProfileProps>() {
            @Override
            public void subscribe(ObservableEmitter<ProfileProps> e) {
                try {
                    ProfileProps pp = RootServiceClient.getInstance().loadSystemProps();
                    e.onNext(pp);
                    e.onComplete();
                } catch (Exception ex) {
                    e.onError(new ProfileSaveException());
                }
            }
        }).subscribeOn(scheduler).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR get props");
            }
        });
    }

    /**
     * The stream and its expected length go to the service unchanged. This chain has no doOnError
     * logging, and a RemoteException becomes ImportException.
     */
    public Observable<Boolean> writeStream(final Profile profile, final String name, final InputStream is, final long available) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) {
                try {
                    boolean ret = RootServiceClient.getInstance().putProfileFile(profile, name, is, available);
                    e.onNext(ret);
                    e.onComplete();
                } catch (RemoteException ex) {
                    e.onError(new ImportException());
                }
            }
        }).subscribeOn(scheduler);
    }

    /**
     * A null stream from the service is treated like a remote failure: both give ServiceException,
     * so subscribers never receive null.
     */
    public Observable<InputStream> openStream(final Profile profile, final String name) {
        return Observable.create(new ObservableOnSubscribe<InputStream>() {
            @Override
            public void subscribe(ObservableEmitter<InputStream> e) {
                try {
                    InputStream is = RootServiceClient.getInstance().getProfileFile(profile, name);
                    Logger.debugFormat("PM", "Got stream: %s", new Object[]{is});
                    if (is == null)
                        e.onError(new ServiceException());
                    else {
                        e.onNext(is);
                        e.onComplete();
                    }
                } catch (RemoteException ex) {
                    e.onError(new ServiceException());
                }
            }
        }).subscribeOn(scheduler);
    }

    /**
     * Writes any KeyValue, such as ProfileProps, as system props through the service. It also
     * drops the list cache, but not the active-profile cache.
     */
    public Observable<Boolean> flushProps(final KeyValue keyValue) {
        Logger.debug("ProfileManager", "flush props");
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) {
                try {
                    boolean ret = RootServiceClient.getInstance().setSystemProps(keyValue);
                    e.onNext(ret);
                    profiles = null;
                    e.onComplete();
                } catch (RemoteException ex) {
                    e.onError(new BackupException());
                }
            }
        }).subscribeOn(scheduler).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR flush props");
            }
        });
    }

    /**
     * Emits the service's isSupported answer, passing failures through unchanged, with the result
     * cached per returned Observable.
     */
    public Observable<Boolean> testRoot() {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) {
                try {
                    Boolean ret = RootServiceClient.getInstance().isSupported();
                    e.onNext(ret);
                    e.onComplete();
                } catch (Exception ex) {
                    e.onError(ex);
                }
            }
        }).subscribeOn(scheduler).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR testRoot");
            }
        }).cache();
    }

    /**
     * Returns free bytes on the data partition. Before API 18 it multiplies blocks by block size
     * after casting both to long, because 2,000,000 blocks × 4096 = 8,192,000,000 would overflow
     * an int.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private long getAvailableSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long free = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            free = stat.getAvailableBytes();
        } else {
            free = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        }

        return free;
    }

    /**
     * When add is true the given clone is measured; otherwise the active profile is measured. Only
     * add triggers the free-space check before the service creates the profile and the list cache
     * is dropped.
     */
    public Observable<Profile> createProfile(final String name, final boolean add, final boolean useCurrent, final Profile clone) {
        Logger.debug("ProfileManager", "createProfile");

        return Observable.create(new ObservableOnSubscribe<Profile>() {
            @Override
            public void subscribe(ObservableEmitter<Profile> e) {
                try {

                    Profile profile = add ? clone : RootServiceClient.getInstance().getActiveProfile();
                    // The usage is read even when add is false, though the space check below then
                    // does not run.
                    StorageUsage usage = RootServiceClient.getInstance().readProfileDetails(profile);
                    // For example, size 300 MB, dalvik cache 50 MB and data 150 MB give 500 MB
                    // required. That needs at least 500 + 100 + 500 = 1100 MB free on the data
                    // partition.
                    long requiredSpace = usage.size + usage.dalvikCacheSize + usage.dataSize;
                    long availableSpace = getAvailableSpace();

                    // needs twice the profile size plus a 100 MB reserve
                    if (add && availableSpace < requiredSpace + 100l * 1024l * 1024l + requiredSpace)
                        throw new SwitchMeRuntimeException(UiThread.getString(R.string.error_no_space_left_to_create));

                    // All four arguments go to the service unchanged, so the space check above is
                    // the only local gate before creation.
                    Profile ret = RootServiceClient.getInstance().createProfile(name, add, useCurrent, clone);
                    e.onNext(ret);
                    profiles = null;
                    e.onComplete();
                } catch (Exception ex) {
                    e.onError(ex);
                }

            }
        }).subscribeOn(scheduler).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR createProfile");
            }
        }).cache();
    }


    /**
     * Uninitializes the service, then always emits true and drops both caches. Any failure, remote
     * or not, is passed on unchanged.
     */
    public Observable<Boolean> wipeAll() {
        Logger.debug("ProfileManager", "Wipe all");
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) {
                try {
                    RootServiceClient.getInstance().uninitialize();
                    boolean ret = true;
                    e.onNext(ret);
                    profiles = null;
                    activeProfile = null;
                    e.onComplete();
                } catch (RemoteException ex) {
                    e.onError(ex);
                } catch (Exception ex) {
                    e.onError(ex);
                }

            }
        }).subscribeOn(scheduler).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR wipe");
            }
        }).cache();
    }
}
