/*
 * Tests ProfileManager's Observable API against the root process working on the tree named by
 * ANDROID_DATA. Before each test the tree is wiped down to this app's apk and one file in its data
 * folder, and the singleton's cached profile list and active profile are cleared, so nothing
 * carries over between tests. Each result is taken with blockingLast, and errorOf unwraps a
 * failure so its type can be checked. Most tests begin with owner(), because profile operations
 * need an initialized system with a first profile.
 */
package fennevio.apps.switchme.profile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import fennevio.apps.switchme.exceptions.ActiveProfileException;
import fennevio.apps.switchme.exceptions.ProfileNotFoundException;
import fennevio.apps.switchme.exceptions.ShortcutException;
import fennevio.apps.switchme.exceptions.SwitchMeRuntimeException;
import fennevio.apps.switchme.view.LockPatternView;

import io.reactivex.Observable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import tiny.lib.misc.util.ValueCodec;

/**
 * Every job goes through ProfileManager to the real root process (su, then CommandHandler under
 * app_process, stubs/bin) working on the device tree in ANDROID_DATA (surefire sets it). Results
 * are taken with blockingLast: a write drops the manager's cached list only after its value.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {
    /**
     * Read once at class load; if the variable is unset, the File constructor throws a
     * NullPointerException and the class fails to initialize.
     */
    private static final File DATA = new File(System.getenv("ANDROID_DATA"));
    private static final File PROFILES = new File(DATA, ".profiles");
    /**
     * A marker in this app's data folder, used to tell whether data was copied, moved or left
     * behind.
     */
    private static final String APP_DATA = "data/fennevio.apps.switchme/owner.txt";

    /**
     * A singleton shared by every test, which is why its cached fields are reset before each one.
     */
    private final ProfileManager pm = ProfileManager.getInstance();

    @Before
    public void freshDevice() throws IOException {
        // Removing the whole tree, .profiles included, leaves the system uninitialized.
        FileUtils.deleteDirectory(DATA);
        FileUtils.writeStringToFile(new File(DATA, APP_DATA), "owner", UTF_8);
        FileUtils.writeStringToFile(new File(DATA, "app/fennevio.apps.switchme-1/base.apk"), "apk", UTF_8);
        // Without this the manager could answer from the previous test's cached list or active
        // profile.
        pm.profiles = null;
        pm.activeProfile = null;
    }

    private Profile owner() {
        return pm.createFirstProfile("Owner").blockingLast();
    }

    private static Throwable errorOf(Observable<?> observable) {
        try {
            observable.blockingLast();
        } catch (RuntimeException e) {
            // blockingLast rethrows a RuntimeException as it is and wraps a checked exception in a
            // RuntimeException; taking the cause when present reaches the original in both common
            // cases.
            return e.getCause() != null ? e.getCause() : e;
        }
        // Reached only when the observable finished without error.
        fail("no error");
        return null;
    }

    private static String props(String id) throws IOException {
        // Reads the raw props file, so values appear in their encoded form.
        return FileUtils.readFileToString(new File(PROFILES, id + "/.props"), UTF_8);
    }

    @Test
    public void freshDeviceHasNoProfileYet() {
        assertTrue(pm.isCompatible().blockingLast());
        assertFalse(pm.isInstalled().blockingLast());
        // Before init, listing profiles fails with ProfileNotFoundException.
        assertTrue(errorOf(pm.getProfiles()) instanceof ProfileNotFoundException);
    }

    @Test
    public void activeProfileIsLookedUpAgainAfterAFailedLookup() {
        // With no profiles the lookup fails; after owner() the same call succeeds, so the failure
        // was not cached.
        assertTrue(errorOf(pm.getActiveProfile()) instanceof IndexOutOfBoundsException);
        owner();
        assertEquals("Owner", pm.getActiveProfile().blockingLast().name);
    }

    @Test
    public void firstProfileInitsSystemAndIsActive() throws IOException {
        Profile owner = owner();
        assertEquals("Owner", owner.name);
        assertTrue(owner.admin);
        assertTrue(pm.isInstalled().blockingLast());
        // Values are stored encoded, so the expected line is built with the same ValueCodec.encode
        // call.
        assertTrue(props(owner.id).contains("name=" + ValueCodec.encode("Owner".getBytes(UTF_8), false)));

        List<Profile> profiles = pm.getProfiles().blockingLast();
        assertEquals(Arrays.asList(owner), profiles);
        assertEquals("Owner", profiles.get(0).name);
        assertEquals("Owner", pm.getActiveProfile().blockingLast().name);
    }

    @Test
    public void createsNewAndClonedProfiles() {
        Profile owner = owner();
        Profile work = pm.createProfile("Work", false, false, null).blockingLast();
        assertEquals("Work", work.name);
        assertFalse(work.admin);
        // a new profile gets the app, not the owner's data
        assertTrue(new File(PROFILES, work.id + "/app/fennevio.apps.switchme-1/base.apk").exists());
        assertFalse(new File(PROFILES, work.id + "/" + APP_DATA).exists());

        // a clone needs twice its size plus 100 MB free
        assertTrue(errorOf(pm.createProfile("Copy", true, true, owner)) instanceof SwitchMeRuntimeException);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        Profile copy = pm.createProfile("Copy", true, true, owner).blockingLast();
        assertEquals("Copy", copy.name);
        assertTrue(copy.admin);
        // Unlike a new profile, a clone carries the owner's app data.
        assertTrue(new File(PROFILES, copy.id + "/" + APP_DATA).exists());
        assertEquals(3, pm.getProfiles().blockingLast().size());
    }

    @Test
    public void removesProfilesButNotTheActiveOne() {
        Profile owner = owner();
        Profile work = pm.createProfile("Work", false, false, null).blockingLast();

        assertTrue(pm.removeProfile(work).blockingLast());
        assertFalse(new File(PROFILES, work.id).exists());
        // Removing the active profile fails instead of returning false, and the owner stays
        // listed.
        assertTrue(errorOf(pm.removeProfile(owner)) instanceof ActiveProfileException);
        assertEquals(Arrays.asList(owner), pm.getProfiles().blockingLast());
    }

    @Test
    public void rejectedCommandsReportFailure() throws Exception {
        // Before init there are no system props to load.
        assertNull(RootServiceClient.getInstance().loadSystemProps());
        Profile owner = owner();
        Profile work = pm.createProfile("Work", false, false, null).blockingLast();
        assertTrue(pm.removeProfile(work).blockingLast());
        // Flushing an already removed profile yields false rather than an error.
        assertFalse(pm.flushProfile(work).blockingLast());
        // an empty upload is answered ERR:no_stream
        assertFalse(pm.writeStream(owner, "icons/empty.png", new ByteArrayInputStream(new byte[0]), 0).blockingLast());
        File elsewhere = new File(DATA, "elsewhere");
        elsewhere.mkdir();
        Files.createSymbolicLink(new File(DATA, "misc").toPath(), elsewhere.toPath());
        // A linked misc folder makes the device incompatible.
        assertFalse(pm.isCompatible().blockingLast());
    }

    @Test
    public void newProfileIsNullWhenTheActiveProfileCannotBeRead() throws Exception {
        Profile owner = owner();
        FileUtils.forceDelete(new File(PROFILES, owner.id + "/.props"));
        // With the active profile's props file gone, newProfile yields null.
        assertNull(RootServiceClient.getInstance().newProfile("Other"));
    }

    @Test
    public void savesPasswordAsMd5AndPatternInItsPlace() throws IOException {
        Profile owner = owner();
        assertTrue(pm.savePassword(owner, "secret").blockingLast());
        // The stored password is the MD5 hex of the text, and the props file holds that hash
        // encoded.
        String md5 = ShortcutHelper.md5Hex("secret");
        assertEquals(md5, pm.getProfiles().blockingLast().get(0).password);
        assertTrue(props(owner.id).contains("pwd=" + ValueCodec.encode(md5.getBytes(UTF_8), false)));

        List<LockPatternView.PatternCell> pattern = Arrays.asList(LockPatternView.PatternCell.of(0, 1),
                LockPatternView.PatternCell.of(2, 2));
        // Saving a pattern replaces the password, and the cells keep their order and rows.
        assertTrue(pm.savePattern(owner, pattern).blockingLast());
        Profile read = pm.getProfiles().blockingLast().get(0);
        assertFalse(read.hasPassword());
        assertEquals(2, read.pattern.size());
        assertEquals(2, read.pattern.get(1).getRow());
    }

    @Test
    public void flushesProfileAndProps() {
        Profile owner = owner();
        // Both the name and a raw key change in memory; the key reads back as iconCustomImage.
        owner.name = "Boss";
        owner.set("icon_custom_image", "switchme://icon");
        assertTrue(pm.flushProfile(owner).blockingLast());
        Profile read = pm.getProfiles().blockingLast().get(0);
        assertEquals("Boss", read.name);
        assertEquals("switchme://icon", read.iconCustomImage);

        owner.name = "Chief";
        // The versioned flush succeeds while the stored version code is not above the app's own.
        assertTrue(pm.flushProfileVersioned(owner, RuntimeEnvironment.getApplication()).blockingLast());
        assertEquals("Chief", pm.getProfiles().blockingLast().get(0).name);

        ProfileProps props = pm.getProps().blockingLast();
        props.fastSwitch = true;
        // From here the stored version code is 1000, which the last assertion relies on ranking
        // above the app's.
        props.appVersionCode = 1000;
        assertTrue(pm.flushProps(props).blockingLast());
        assertTrue(pm.getProps().blockingLast().fastSwitch);
        // props written by a newer app version are not overwritten
        assertTrue(errorOf(pm.flushProfileVersioned(owner, RuntimeEnvironment.getApplication())) instanceof ShortcutException);
    }

    @Test
    public void profileFilesTravelByteForByte() throws IOException {
        Profile owner = owner();
        byte[] data = new byte[100000];
        // A fixed seed keeps the 100000 bytes the same on every run.
        new Random(1).nextBytes(data);
        assertTrue(pm.writeStream(owner, "icons/a.png", new ByteArrayInputStream(data), data.length).blockingLast());
        assertArrayEquals(data, FileUtils.readFileToByteArray(new File(PROFILES, owner.id + "/.storage/icons/a.png")));

        // The stream delivers the stored file byte for byte.
        InputStream in = pm.openStream(owner, "icons/a.png").blockingLast();
        assertArrayEquals(data, IOUtils.toByteArray(in));
        // a skipped file is taken off the channel too, so the next reply reads cleanly
        assertEquals(data.length, pm.openStream(owner, "icons/a.png").blockingLast().skip(data.length));
        assertArrayEquals(data, IOUtils.toByteArray(pm.openStream(owner, "icons/a.png").blockingLast()));
    }

    @Test
    public void profileStatusCountsTheActiveData() throws IOException {
        Profile owner = owner();
        // The check uses >= because the owner's marker file and apk count toward the size too.
        FileUtils.writeByteArrayToFile(new File(DATA, "data/big.bin"), new byte[64 * 1024]);
        StorageUsage usage = pm.getProfileStatus(owner).blockingLast();
        assertTrue(usage.dataSize >= 64 * 1024);
        // The one installed apk.
        assertEquals(1, usage.appCount);
    }

    @Test
    public void switchMovesTheDataAndChangesTheActiveProfile() {
        Profile owner = owner();
        Profile work = pm.createProfile("Work", false, false, null).blockingLast();

        assertTrue(pm.switchProfile(work, true).blockingLast());
        // Dropping the cache makes the next call ask the root side which profile is active.
        pm.activeProfile = null;
        assertEquals("Work", pm.getActiveProfile().blockingLast().name);
        // The owner's app data now lives in its profile folder, not in the live tree.
        assertTrue(new File(PROFILES, owner.id + "/" + APP_DATA).exists());
        assertFalse(new File(DATA, APP_DATA).exists());
    }

    @Test
    public void wipeRemovesAllProfiles() {
        owner();
        // Wiping deletes .profiles, which makes the system read as not installed.
        assertTrue(pm.wipeAll().blockingLast());
        assertFalse(PROFILES.exists());
        assertFalse(pm.isInstalled().blockingLast());
    }
}
