/*
 * Drives the root command handler end to end through a shell pipe, the way the app starts it.
 * Setup builds a small device tree in a temporary folder, starts a shell through stubs/bin/su with
 * ANDROID_DATA pointing at that tree, and execs app_process with the handler's class name;
 * teardown destroys that process. Commands go out as modified-UTF strings ("exec" or
 * "exec_obsolete", the arguments, then %END%). Replies come back as UTF lines up to %END%, or up
 * to %BINARY%, which a long length and raw bytes follow. Tests check both the reply lines and the
 * files left on disk, and steps within a test depend on earlier ones, e.g. profile commands answer
 * ERR:not_inited until "system init" has run.
 */
package fennevio.apps.switchme.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The root side as the app starts it: stubs/bin/su, then app_process typed into that shell, on a
 * device tree in a temporary ANDROID_DATA.
 */
public class CommandHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public Timeout timeout = Timeout.seconds(180);

    /**
     * Root of the temporary device tree; every path the tests check is resolved under it.
     */
    private File data;
    /**
     * The shell started through su, which later becomes app_process; destroyed after each test.
     */
    private Process su;
    private DataOutputStream out;
    /**
     * Reads first the shell's pid line and then the handler's UTF replies; the pid line has to be
     * drained first or readUTF would take its bytes as a length prefix.
     */
    private DataInputStream in;

    @Before
    public void startRootSide() throws Exception {
        data = tmp.newFolder("data");
        // Two installed apps and one app data folder of 5120 bytes; that size is what later comes
        // back as SIZE_DATA:5 for profile 1 (5120 / 1024 = 5).
        write("app/fennevio.apps.switchme-1/base.apk", new byte[]{1, 2, 3});
        write("app/com.other.app-1/base.apk", new byte[]{4});
        write("data/com.other.app/b.bin", new byte[5120]);
        new File(data, "dalvik-cache").mkdir();
        // "su -c sh" leaves a shell reading commands from this process's output stream.
        ProcessBuilder builder = new ProcessBuilder(new File("stubs/bin/su").getAbsolutePath(), "-c", "sh");
        // The environment variable is inherited by the shell and by app_process, which points the
        // handler at the temporary tree.
        builder.environment().put("ANDROID_DATA", data.getPath());
        // Handler errors go straight to the test's own stderr, so they show in the output and
        // never pile up in an unread pipe.
        su = builder.redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The directory or jar holding the compiled classes, passed as CLASSPATH so app_process
        // can load the handler.
        String code = new File(CommandHandler.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        out = new DataOutputStream(su.getOutputStream());
        in = new DataInputStream(su.getInputStream());
        // "echo $$" prints one line before exec replaces the shell, which tells the test the shell
        // is up; from then on stdout carries only the handler's protocol.
        out.write(("echo $$; CLASSPATH='" + code + "' exec app_process /system/bin tiny.lib.process.ProcessMain "
                + CommandHandler.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        // Discards bytes up to and including the newline.
        while (in.read() != '\n') {
            // the shell's pid
        }
    }

    @After
    public void stopRootSide() throws Exception {
        su.destroy();
        // The wait result is not checked; this only gives the process time to exit before the
        // folder is removed.
        su.waitFor(10, TimeUnit.SECONDS);
    }

    @Test
    public void pingAndExecReplyUntilEndAndEndOfInputEndsTheProcess() throws Exception {
        // ping is sent bare, with no arguments or %END%, and its single "OK" is read directly
        // instead of through reply().
        out.writeUTF("ping");
        out.flush();
        assertEquals("OK", in.readUTF());
        // Before init, "inited" answers OK:0.
        assertEquals(Arrays.asList("OK:0"), exec("system", "inited"));
        // exec_obsolete is framed exactly like exec and gets the same reply.
        out.writeUTF("exec_obsolete");
        out.writeUTF("system");
        out.writeUTF("inited");
        out.writeUTF("%END%");
        out.flush();
        assertEquals(Arrays.asList("OK:0"), reply());
        // Closing stdin gives the handler end of input; it is expected to exit with status 0
        // within 20 seconds.
        out.close();
        assertTrue(su.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, su.exitValue());
    }

    @Test
    public void systemInitPropsAndUninit() throws Exception {
        assertEquals(Arrays.asList("OK"), exec("system", "compat"));
        assertEquals(Arrays.asList("ERR:not_inited"), exec("system", "props"));
        // init answers with the first profile's id, 1; a second init is refused.
        assertEquals(Arrays.asList("OK:1"), exec("system", "init"));
        assertEquals(Arrays.asList("ERR:already_inited"), exec("system", "init"));
        assertEquals(Arrays.asList("OK:1"), exec("system", "inited"));
        assertTrue(new File(data, ".profiles/1/.props").exists());
        assertEquals(Arrays.asList("OK"), exec("system", "set", "color", "blue"));
        List<String> props = exec("system", "props");
        // OK and SD_APP_COUNT come first; PROP lines follow in no fixed order, hence the contains
        // checks.
        assertEquals(Arrays.asList("OK", "SD_APP_COUNT:0"), props.subList(0, 2));
        assertTrue(props.contains("PROP:color=blue"));
        assertTrue(props.contains("PROP:active_profile=1"));
        assertEquals(Arrays.asList("OK"), exec("system", "uninit"));
        // uninit deletes the whole .profiles tree, after which it answers not_inited again.
        assertFalse(new File(data, ".profiles").exists());
        assertEquals(Arrays.asList("ERR:not_inited"), exec("system", "uninit"));
    }

    @Test
    public void linkedPartitionIsIncompatibleAndInitsNothing() throws Exception {
        // misc becomes a symbolic link to a folder outside the tree.
        Files.createSymbolicLink(new File(data, "misc").toPath(), tmp.newFolder("elsewhere").toPath());
        assertEquals(Arrays.asList("ERR:link_misc"), exec("system", "compat"));
        // With the link in place init replies with nothing but %END% and leaves the system
        // uninitialized.
        assertEquals(Arrays.asList(), exec("system", "init"));
        assertEquals(Arrays.asList("OK:0"), exec("system", "inited"));
    }

    @Test
    public void profileCreateSetInfoFilesAndRemove() throws Exception {
        assertEquals(Arrays.asList("ERR:not_inited"), exec("profile", "list"));
        exec("system", "init");
        // "none" makes profile 2 with this app's apk and an empty data folder; the trailing pair
        // sets name=Bob.
        assertEquals(Arrays.asList("OK:2"), exec("profile", "create", "none", "name", "Bob"));
        assertTrue(new File(data, ".profiles/2/app/fennevio.apps.switchme-1/base.apk").exists());
        assertEquals(0, new File(data, ".profiles/2/data").list().length);
        assertEquals(Arrays.asList("OK"), exec("profile", "set", "2", "pin", "1234"));
        // A set missing its value, or aimed at the unknown profile 9, is answered wrong_args.
        assertEquals(Arrays.asList("ERR:wrong_args"), exec("profile", "set", "2", "pin"));
        assertEquals(Arrays.asList("ERR:wrong_args"), exec("profile", "set", "9", "a", "b"));

        List<String> info = exec("profile", "info", "2", "verbose");
        assertEquals(Arrays.asList("OK", "PROFILE:2"), info.subList(0, 2));
        assertTrue(info.containsAll(Arrays.asList("APP_COUNT:1", "PROP:name=Bob", "PROP:pin=1234")));
        // Profile 1 is active, so its size is measured on the live data folder holding the
        // 5120-byte file.
        assertTrue(exec("profile", "info", "1", "verbose").contains("SIZE_DATA:5"));
        assertEquals(Arrays.asList("ERR:not_exist"), exec("profile", "info", "9"));
        List<String> list = exec("profile", "list", "details");
        // Profile ids are listed in no fixed order.
        assertTrue(list.get(0).equals("OK:1,2") || list.get(0).equals("OK:2,1"));
        assertTrue(list.containsAll(Arrays.asList("ACTIVE:1", "PROFILE:2", "PROP:name=Bob")));

        // Cloning 1 copies the live data, so b.bin appears in profile 3.
        assertEquals(Arrays.asList("OK:3"), exec("profile", "create", "clone", "1"));
        assertTrue(new File(data, ".profiles/3/data/com.other.app/b.bin").exists());
        // Creating from a package name copies that app's apk alongside this app's own.
        assertEquals(Arrays.asList("OK:4"), exec("profile", "create", "com.other.app"));
        assertTrue(new File(data, ".profiles/4/app/com.other.app-1/base.apk").exists());
        assertTrue(new File(data, ".profiles/4/app/fennevio.apps.switchme-1/base.apk").exists());
        assertEquals(Arrays.asList("ERR:active"), exec("profile", "remove", "1"));
        assertEquals(Arrays.asList("OK"), exec("profile", "remove", "3"));
        assertFalse(new File(data, ".profiles/3").exists());
        // Removing profile 3 leaves profile 1 active.
        assertEquals(Arrays.asList("OK:1"), exec("profile", "active"));
    }

    @Test
    public void profileFilesGoInAsBinaryAndComeBackAsBinary() throws Exception {
        exec("system", "init");
        byte[] icon = "icon bytes".getBytes(StandardCharsets.UTF_8);
        out.writeUTF("exec");
        // %BINARY% stands where %END% would; the handler then reads a long length and that many
        // bytes.
        for (String arg : new String[]{"profile", "put_profile_file", "1", "icons/a.png", "%BINARY%"}) {
            out.writeUTF(arg);
        }
        out.writeLong(icon.length);
        out.write(icon);
        out.flush();
        assertEquals(Arrays.asList("OK"), reply());
        assertArrayEquals(icon, Files.readAllBytes(new File(data, ".profiles/1/.storage/icons/a.png").toPath()));

        // The reply stops at %BINARY%; its length and bytes must be read before the next command
        // is sent.
        assertEquals(Arrays.asList("OK", "%BINARY%"), exec("profile", "get_profile_file", "1", "icons/a.png"));
        byte[] back = new byte[(int) in.readLong()];
        in.readFully(back);
        assertArrayEquals(icon, back);
        assertEquals(Arrays.asList("ERR:file_not_exists"), exec("profile", "get_profile_file", "1", "icons/b.png"));
        // A path leaving .storage through ".." is refused, and the message comes back inside
        // ERR:UNKNOWN.
        assertEquals(Arrays.asList("ERR:UNKNOWN:(Invalid storage path: ../.props)"),
                exec("profile", "get_profile_file", "1", "../.props"));
        // A put ended by %END% instead of %BINARY% has no data and gets no_stream.
        assertEquals(Arrays.asList("ERR:no_stream"), exec("profile", "put_profile_file", "1", "icons/a.png"));
    }

    @Test
    public void switchMovesTheDataFoldersHotAndFull() throws Exception {
        exec("system", "init");
        exec("profile", "create", "none");
        // Each stage answers OK; the pair after "hot" is stored on profile 2, as the last
        // assertion shows.
        assertEquals(Arrays.asList("OK", "OK"), exec("profile", "switch", "2", "hot", "last_switched", "5"));
        assertEquals(Arrays.asList("OK:2"), exec("profile", "active"));
        // Profile 1's app data moves under .profiles/1/data and leaves the live tree, while the
        // installed apk stays in place.
        assertTrue(new File(data, ".profiles/1/data/com.other.app/b.bin").exists());
        assertFalse(new File(data, "data/com.other.app").exists());
        assertTrue(new File(data, "app/fennevio.apps.switchme-1/base.apk").exists());
        // device.log records device commands; a hot switch writes no reboot.
        assertFalse(log().contains("reboot"));
        // The same form as the next command, but aimed at profile 2, which is now active, is
        // answered wrong_args.
        assertEquals(Arrays.asList("ERR:wrong_args"), exec("profile", "switch", "2"));

        // Without "hot" the switch logs stop, start and reboot, and moves profile 1's data back.
        assertEquals(Arrays.asList("OK", "OK"), exec("profile", "switch", "1"));
        assertTrue(new File(data, "data/com.other.app/b.bin").exists());
        assertTrue(new File(data, ".profiles/2/data").isDirectory());
        assertTrue(log().contains("stop") && log().contains("start") && log().contains("reboot"));
        assertTrue(exec("profile", "info", "2").contains("PROP:last_switched=5"));
    }

    /**
     * Frames one exec command and returns its reply lines without the closing %END%.
     */
    private List<String> exec(String... args) throws IOException {
        out.writeUTF("exec");
        for (String arg : args) {
            out.writeUTF(arg);
        }
        out.writeUTF("%END%");
        out.flush();
        return reply();
    }

    // The reply's lines up to %END%, or up to and with %BINARY% (its length and bytes follow).
    private List<String> reply() throws IOException {
        List<String> lines = new ArrayList<>();
        // %BINARY% is kept in the list so callers can see that a length and bytes follow.
        for (String line = in.readUTF(); !line.equals("%END%"); line = in.readUTF()) {
            lines.add(line);
            if (line.equals("%BINARY%")) {
                break;
            }
        }
        return lines;
    }

    private void write(String path, byte[] bytes) throws IOException {
        File file = new File(data, path);
        // Parent folders are created first so deep device paths can be written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /**
     * Fails with an IOException if nothing has written device.log yet.
     */
    private String log() throws IOException {
        return new String(Files.readAllBytes(new File(data, "device.log").toPath()), StandardCharsets.UTF_8);
    }
}
