package fennevio.apps.switchme.profile;

import a.b.f_2;
import a.b.g_2;
import a.b.h_2;
import a.b.l;
import a.b.d.e;
import a.b.j.a_2;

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

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Executors;

import tiny.lib.log.Logger;
import tiny.lib.misc.UiThread;

public final class ProfileManager {
    private static class SingletonHolder {
        private static ProfileManager INSTANCE = new ProfileManager();
    }

    protected ProfileManager() {
    }

    public static ProfileManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public f_2<List<Profile>> profiles;
    final public l scheduler = a_2.a(Executors.newSingleThreadExecutor());

    f_2<Profile> activeProfile;

    public synchronized f_2<List<Profile>> getProfiles() {
        Logger.debug("ProfileManager", "getProfiles");

        if (profiles == null) {
            profiles = f_2.a(new h_2<List<Profile>>() {
                @Override
                public void a(g_2<List<Profile>> e) throws Exception {
                    try {
                        if (ProfileManager2.getInstance().isInitialized()) {
                            final List<Profile> rx = ProfileManager2.getInstance().listProfiles();
                            if (rx != null && rx.size() > 0) {
                                e.a(rx);
                                e.y_();
                            } else
                                e.a(new ProfileNotFoundException());
                        } else if (ProfileManager2.getInstance().isCompatible()) {
                            e.a(new ProfileNotFoundException());
                        } else
                            e.a(new ProfileLoadException());

                    } catch (NullPointerException ex) {
                        profiles = null;
                        e.a(new MissingDataException());
                    } catch (Exception ex) {
                        profiles = null;
                        e.a(ex);
                    }
                }
            }).b(scheduler).a(new e<Throwable>() {
                @Override
                public void a(Throwable throwable) throws Exception {
                    Logger.error("ProfileManager", "ERROR getProfiles");
                }
            }).g();
            return profiles;
        }
        return profiles;
    }

    public synchronized f_2<Boolean> savePassword(final Profile profile, final String newPass) {
        Logger.debug("ProfileManager", "save password");
        return f_2.a(new h_2<Boolean>() {
            @Override
            public void a(g_2<Boolean> e) throws Exception {
                try {
                    if (newPass.isEmpty())
                        profile.password = null;
                    else
                        profile.password = ShortcutHelper.md5Hex(newPass);

                    // a password replaces any pattern
                    profile.pattern = null;

                    boolean ret = ProfileManager2.getInstance().saveProfile(profile);

                    e.a(ret);
                    profiles = null;
                    e.y_();
                } catch (RemoteException ex) {
                    e.a(new ProfileSwitchException());
                }
            }
        }).b(scheduler).a(new e<Throwable>() {
            @Override
            public void a(Throwable throwable) throws Exception {
                Logger.error("ProfileManager", "ERROR getProfiles");
            }
        });
    }

    public synchronized f_2<Boolean> savePattern(final Profile profile, final List<LockPatternView.PatternCell> pattern) {
        Logger.debug("ProfileManager", "save password");
        return f_2.a(new h_2<Boolean>() {
            @Override
            public void a(g_2<Boolean> e) throws Exception {
                try {
                    // a pattern replaces any password
                    profile.pattern = pattern;
                    profile.password = null;

                    boolean ret = ProfileManager2.getInstance().saveProfile(profile);

                    e.a(ret);
                    profiles = null;
                    e.y_();
                } catch (RemoteException ex) {
                    e.a(new ProfileSwitchException());
                }
            }
        }).b(scheduler).a(new e<Throwable>() {
            @Override
            public void a(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR getProfiles");
            }
        });
    }

    public f_2<Boolean> isCompatible() {
        return f_2.a(new h_2<Boolean>() {
            @Override
            public void a(g_2<Boolean> e) throws Exception {

                try {
                    final boolean same = ProfileManager2.getInstance().isCompatible();
                    activeProfile = null;
                    profiles = null;

                    e.a(same);
                    e.y_();
                } catch (Exception ex) {
                    e.a(new ProfileLoadException());
                }
            }
        }).b(scheduler).a(new e<Throwable>() {
            @Override
            public void a(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR isCompatible");
            }
        }).g();
    }

    public f_2<Boolean> isInstalled() {
        return f_2.a(new h_2<Boolean>() {
            @Override
            public void a(g_2<Boolean> e) {
                try {
                    Boolean ret = ProfileManager2.getInstance().isInitialized();
                    e.a(ret);
                    e.y_();
                } catch (Exception ex) {
                    e.a(ex);
                }
            }
        }).b(scheduler).a(new e<Throwable>() {
            @Override
            public void a(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR isInstalled");
            }
        }).g();
    }

    public f_2<Profile> loadProfile(final String name) {
        return f_2.a(new h_2<Profile>() {
            @Override
            public void a(g_2<Profile> e) {
                try {
                    Profile profile = ProfileManager2.getInstance().newProfile(name);
                    if (profiles != null) {
                        profiles = null;
                        activeProfile = null;
                    }

                    e.a(profile);
                    e.y_();
                } catch (Exception ex) {
                    e.a(ex);
                }

            }
        }).b(scheduler).a(new e<Throwable>() {
            @Override
            public void a(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR createFirstProfile");
            }
        }).g();
    }

    public f_2<Boolean> addProfile(final Profile profile) {
        return f_2.a(new h_2<Boolean>() {
            @Override
            public void a(g_2<Boolean> e) {
                try {
                    Profile curProf = ProfileManager2.getInstance().getActiveProfile();

                    if (curProf != null) {
                        // the active profile itself cannot be removed
                        if (!curProf.hasSameId(profile)) {
                            boolean ret = ProfileManager2.getInstance().removeProfile(profile);
                            if (profiles != null) {
                                profiles = null;
                            }
                            e.a(ret);
                            e.y_();
                        } else {
                            e.a(new ActiveProfileException());
                        }
                    } else {
                        e.a(new NoActiveProfileException());
                    }
                } catch (Exception ex) {
                    e.a(ex);
                }
            }
        }).b(scheduler).a(new e<Throwable>() {
            @Override
            public void a(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR createFirstProfile");
            }
        });
    }

    public f_2<Boolean> updateProfile(final Profile profile, final boolean reboot) {
        try {
            ProfileManager2.getInstance().switchProfile(profile, reboot);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    public f_2<StorageUsage> getProfileStatus(final Profile profile) {
        return f_2.a(new h_2<StorageUsage>() {
            @Override
            public void a(g_2<StorageUsage> e) {
                try {
                    final StorageUsage usage = ProfileManager2.getInstance().readProfileDetails(profile);

                    e.a(usage);
                    e.y_();
                } catch (Exception ex) {
                    e.a(ex);
                }
            }
        }).b(scheduler).a(new e<Throwable>() {
            @Override
            public void a(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR getProfileStatus");
            }
        }).g();
    }

    public f_2<Profile> getActiveProfile() {
        Logger.debug("ProfileManager", "getActiveProfile");

        if (activeProfile == null) {
            activeProfile = f_2.a(new h_2<Profile>() {
                @Override
                public void a(g_2<Profile> e) {
                    try {
                        final Profile profile = ProfileManager2.getInstance().getActiveProfile();
                        e.a(profile);
                        e.y_();

                    } catch (NullPointerException ex) {
                        e.a(new ProfileNotFoundException());

                    } catch (IndexOutOfBoundsException ex) {
                        e.a(ex);
                    } catch (Exception ex) {
                        e.a(ex);
                    }
                }
            }).b(scheduler).g();
        }
        return activeProfile;
    }

    public f_2<Boolean> flushProfile(final Profile profile) {
        Logger.debug("ProfileManager", "flush profile");
        return f_2.a(new h_2<Boolean>() {
            @Override
            public void a(g_2<Boolean> e) {
                try {
                    boolean ret = ProfileManager2.getInstance().saveProfile(profile);
                    e.a(ret);
                    profiles = null;
                    e.y_();

                    SwitchMeService.refresh();
                } catch (RemoteException ex) {
                    e.a(new ProfileSwitchException());
                }
            }
        }).b(scheduler).a(new e<Throwable>() {
            @Override
            public void a(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR flush profile");
            }
        });
    }

    public f_2<Boolean> flushProfileVersioned(final Profile profile, final Context ctx) {
        Logger.debug("ProfileManager", "flush profile");

        return f_2.a(new h_2<Boolean>() {
            @Override
            public void a(g_2<Boolean> e) {
                PackageInfo pInfo = null;
                try {
                    ProfileProps pp = ProfileManager2.getInstance().loadSystemProps();
                    pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                    long versionCode = pInfo.versionCode;
                    // refuse to save if the stored data comes from a newer app version
                    if (pp.appVersionCode <= versionCode) {

                        pp.appVersionCode = versionCode;
                        ProfileManager2.getInstance().parseDetails(pp);

                        boolean ret = ProfileManager2.getInstance().saveProfile(profile);

                        e.a(ret);
                        profiles = null;
                        e.y_();

                        SwitchMeService.refresh();
                    } else
                        e.a(new ShortcutException());
                } catch (RemoteException ex) {
                    e.a(new ProfileSaveException());
                } catch (PackageManager.NameNotFoundException ex) {
                    e.a(new NullPointerException());
                }
            }

        }).b(scheduler).a(new e<Throwable>() {
            @Override
            public void a(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR flush profile");
            }
        });
    }

    public f_2<ProfileProps> getProps() {
        Logger.debug("ProfileManager", "getProps profile");
        return f_2.a(new h_2<ProfileProps>() {
            @Override
            public void a(g_2<ProfileProps> e) {
                try {
                    ProfileProps pp = ProfileManager2.getInstance().loadSystemProps();
                    e.a(pp);
                    e.y_();
                } catch (Exception ex) {
                    e.a(new ProfileSaveException());
                }
            }
        }).b(scheduler).a(new e<Throwable>() {
            @Override
            public void a(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR get props");
            }
        });
    }

    public f_2<Boolean> writeStream(final Profile profile, final String name, final InputStream is, final long available) {
        return f_2.a(new h_2<Boolean>() {
            @Override
            public void a(g_2<Boolean> e) {
                try {
                    boolean ret = ProfileManager2.getInstance().putProfileFile(profile, name, is, available);
                    e.a(ret);
                    e.y_();
                } catch (RemoteException ex) {
                    e.a(new ImportException());
                }
            }
        }).b(scheduler);
    }

    public f_2<InputStream> openStream(final Profile profile, final String name) {
        return f_2.a(new h_2<InputStream>() {
            @Override
            public void a(g_2<InputStream> e) {
                try {
                    InputStream is = ProfileManager2.getInstance().getProfileFile(profile, name);
                    Logger.debugFormat("PM", "Got stream: %s", new Object[]{is});
                    if (is == null)
                        e.a(new ServiceException());
                    else {
                        e.a(is);
                        e.y_();
                    }
                } catch (RemoteException ex) {
                    e.a(new ServiceException());
                }
            }
        }).b(scheduler);
    }

    public f_2<Boolean> flushProps(final KeyValue keyValue) {
        Logger.debug("ProfileManager", "flush props");
        return f_2.a(new h_2<Boolean>() {
            @Override
            public void a(g_2<Boolean> e) {
                try {
                    boolean ret = ProfileManager2.getInstance().parseDetails(keyValue);
                    e.a(ret);
                    profiles = null;
                    e.y_();
                } catch (RemoteException ex) {
                    e.a(new BackupException());
                }
            }
        }).b(scheduler).a(new e<Throwable>() {
            @Override
            public void a(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR flush props");
            }
        });
    }

    public f_2<Boolean> testRoot() {
        return f_2.a(new h_2<Boolean>() {
            @Override
            public void a(g_2<Boolean> e) {
                try {
                    Boolean ret = ProfileManager2.getInstance().isSupported();
                    e.a(ret);
                    e.y_();
                } catch (Exception ex) {
                    e.a(ex);
                }
            }
        }).b(scheduler).a(new e<Throwable>() {
            @Override
            public void a(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR testRoot");
            }
        }).g();
    }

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

    public f_2<Profile> createProfile(final String name, final boolean add, final boolean useCurrent, final Profile clone) {
        Logger.debug("ProfileManager", "createProfile");

        return f_2.a(new h_2<Profile>() {
            @Override
            public void a(g_2<Profile> e) {
                try {

                    Profile profile = add ? clone : ProfileManager2.getInstance().getActiveProfile();
                    StorageUsage usage = ProfileManager2.getInstance().readProfileDetails(profile);
                    long requiredSpace = usage.size + usage.dalvikCacheSize + usage.dataSize;
                    long availableSpace = getAvailableSpace();

                    // needs twice the profile size plus a 100 MB reserve
                    if (add && availableSpace < requiredSpace + 100l * 1024l * 1024l + requiredSpace)
                        throw new SwitchMeRuntimeException(UiThread.getString(R.string.error_no_space_left_to_create));

                    Profile ret = ProfileManager2.getInstance().createProfile(name, add, useCurrent, clone);
                    e.a(ret);
                    profiles = null;
                    e.y_();
                } catch (Exception ex) {
                    e.a(ex);
                }

            }
        }).b(scheduler).a(new e<Throwable>() {
            @Override
            public void a(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR createProfile");
            }
        }).g();
    }


    public f_2<Boolean> wipeAll() {
        Logger.debug("ProfileManager", "Wipe all");
        return f_2.a(new h_2<Boolean>() {
            @Override
            public void a(g_2<Boolean> e) {
                try {
                    ProfileManager2.getInstance().uninitialize();
                    boolean ret = true;
                    e.a(ret);
                    profiles = null;
                    activeProfile = null;
                    e.y_();
                } catch (RemoteException ex) {
                    e.a(ex);
                } catch (Exception ex) {
                    e.a(ex);
                }

            }
        }).b(scheduler).a(new e<Throwable>() {
            @Override
            public void a(Throwable throwable) {
                Logger.error("ProfileManager", "ERROR wipe");
            }
        }).g();
    }
}
