/*
 * Runs as a separate process that reads string-framed commands from standard input and writes
 * replies to standard output, working on profiles and their stored files through ProfileStore.
 * run() loops on one worker thread, and each frame starts with a prefix string. An "exec" frame
 * collects argument strings until "%END%", or until "%BINARY%" followed by a length and a raw
 * payload. runCommand then routes the arguments through commandGroups: the first argument picks
 * the group, the second the command, and the rest go to the handler with the payload stream, if
 * any. Handlers share the output through StreamHolder and collect their lines in a
 * StreamHolder.Response; all but getFileFromProfile send those lines followed by "%END%" and a
 * flush.
 */
package fennevio.apps.switchme.ipc

import android.os.SystemClock
import fennevio.apps.switchme.ipc.ProcessUtils.instance as ProcessUtils
import fennevio.apps.switchme.ipc.StreamHolder.instance as StreamHolder
import tiny.lib.ext.logging.logDebug
import tiny.lib.ext.logging.logTrace
import tiny.lib.log.Logger
import tiny.lib.misc.annotations.EntryPoint
import tiny.lib.natives.NativeUtils
import tiny.lib.process.ProcessMain
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.InputStream
import java.util.Arrays
import java.util.concurrent.Executors

/**
 * Each handler takes the instance, its remaining argument strings and an optional payload stream.
 * Member references such as CommandHandler::listProfiles fit that shape because the receiver
 * becomes the first parameter, which runCommand supplies as this.
 */
@EntryPoint
class CommandHandler : ProcessMain() {

    /**
     * Keyed by the first argument of an exec command, and each value maps the second argument to a
     * handler. A group or command that is not in these tables is ignored by runCommand.
     */
    private val commandGroups = HashMap<String, Map<String, (CommandHandler, List<String>, InputStream?) -> Unit>>()

    /**
     * Both tables register "set", so the group name decides whether profile props or global app
     * props are written.
     */
    private val profileCommands = HashMap<String, (CommandHandler, List<String>, InputStream?) -> Unit>()
    private val systemCommands = HashMap<String, (CommandHandler, List<String>, InputStream?) -> Unit>()

    private val logTag: String = "SwitchMe"

    /**
     * Only this block writes the tables, and they are private, so they do not change while
     * commands run.
     */
    init {
        profileCommands["list"] = CommandHandler::listProfiles
        profileCommands["active"] = CommandHandler::printActiveProfile
        profileCommands["info"] = CommandHandler::printProfileInfo
        profileCommands["set"] = CommandHandler::setProfileProp
        profileCommands["put_profile_file"] = CommandHandler::putFileToProfile
        profileCommands["get_profile_file"] = CommandHandler::getFileFromProfile
        profileCommands["create"] = CommandHandler::createProfile
        profileCommands["remove"] = CommandHandler::removeProfile
        profileCommands["switch"] = CommandHandler::switchProfile

        systemCommands["inited"] = CommandHandler::systemInited
        systemCommands["init"] = CommandHandler::systemInit
        systemCommands["uninit"] = CommandHandler::systemUnInit
        systemCommands["compat"] = CommandHandler::isSystemCompatible
        systemCommands["props"] = CommandHandler::getAppProps
        systemCommands["set"] = CommandHandler::setAppProps

        commandGroups["profile"] = profileCommands
        commandGroups["system"] = systemCommands
    }

    override fun run(args: Array<String>) {
        Logger.tag = logTag
        NativeUtils.loadLibrary()
        Logger.setLevel(Logger.LEVEL_INFO)
        // The DataOutputStream wraps standard output and is also published through StreamHolder,
        // so handler replies and the ping answer share one channel.
        val input = DataInputStream(System.`in`)
        val output = DataOutputStream(System.out)

        // Handlers never receive the streams as parameters and reach the output only through
        // StreamHolder.outputStream, so it must be set before the first command runs.
        StreamHolder.setInputStream(input)
        StreamHolder.outputStream = output

        // One worker thread keeps command execution strictly sequential. run() blocks on readLoop.get()
        // until the loop ends, and an exception thrown in the loop is rethrown there wrapped in
        // ExecutionException.
        val executor = Executors.newSingleThreadExecutor()

        val readLoop = executor.submit(Runnable {
            while (true) {

                // A null from readUtf is taken as end of input. That is the only way the outer
                // loop ends normally, which lets readLoop.get() return and run() finish.
                val prefix = input.readUtf()
                if (Logger.isDebugEnabled) Logger.debug(logTag, "%s", "Got prefix $prefix")
                if (prefix == null) {
                    Logger.info(logTag, "EOS!")
                    break
                }
                // Any other prefix is ignored, and the loop reads the next string as a new prefix.
                when (prefix) {
                    "ping" -> {
                        // A ping is answered with a single "OK" and no "%END%" after it.
                        output.writeUtf("OK")
                        output.flush()
                    }
                    "exec_obsolete" -> {
                        // Same framing as "exec" but without binary support: a "%BINARY%" string
                        // here is simply added as an argument.
                        val commandArgs = mutableListOf<String>()
                        var finish = false
                        while (!finish) {
                            val commandArg = input.readUtf()
                            when (commandArg) {
                                // If input ends in the middle of a command, the collected
                                // arguments are dropped without running, and the outer loop then
                                // reads again.
                                null -> break
                                "%END%" -> {
                                    runCommand(commandArgs, null)
                                    finish = true
                                }
                                else -> {
                                    commandArgs.add(commandArg)
                                }
                            }
                        }
                    }
                    "exec" -> {
                        // Example frame: "exec", "profile", "put_profile_file", "5", "cfg",
                        // "%BINARY%", a long 3 and three raw bytes. The collected list becomes
                        // [profile, put_profile_file, 5, cfg], and the three bytes reach
                        // putFileToProfile as its stream.
                        val commandArgs = mutableListOf<String>()
                        var finish = false
                        while (!finish) {
                            val commandArg = input.readUtf()
                            when (commandArg) {
                                null -> break
                                "%BINARY%" -> {
                                    if (Logger.isDebugEnabled) logDebug(this, "Got binary data")
                                    // The length is a long read with readLong right after the
                                    // "%BINARY%" string. "%BINARY%" also ends the argument list:
                                    // no "%END%" follows the payload, and the next string read is
                                    // a new prefix.
                                    val length = input.readLong()
                                    if (Logger.isDebugEnabled) logDebug(this, "Got binary data with length $length")
                                    // The handler reads the payload straight from the shared
                                    // input. Any of the length bytes it leaves unread are skipped
                                    // after it, so they are not taken as the next prefix.
                                    val bis = LimitedInputStream(length, input)
                                    runCommand(commandArgs, bis)
                                    // Skipping the full length is fine after partial reads,
                                    // because skip clamps the request to the bytes still left. If
                                    // the handler consumed all of them, nothing is skipped.
                                    bis.skip(length)
                                    finish = true
                                }
                                "%END%" -> {
                                    runCommand(commandArgs, null)
                                    finish = true
                                }
                                else -> {
                                    if (Logger.isTraceEnabled) logTrace(this, "arg: $commandArg", null)
                                    commandArgs.add(commandArg)
                                }
                            }
                        }
                    }
                }
            }

        })
        readLoop.get()
        Logger.info(logTag, "Finished.")
    }

    //region Command dispatchers

    private fun runCommand(args: List<String>, stream: InputStream?) {
        if (Logger.isDebugEnabled) {
            Logger.debug(logTag, "Executing: %s", Arrays.toString(args.toTypedArray()))
        }

        // For [system, set, a, 1] the handler is setAppProps with [a, 1]. An unknown group or
        // command runs nothing and sends no reply, not even "%END%". An empty list makes first()
        // throw NoSuchElementException. A one-element list throws only when its element names a
        // known group, because ?. skips the second first() otherwise. Nothing here catches that
        // exception, so it ends the read loop and surfaces from readLoop.get().
        commandGroups[args.first()]?.get(args.drop(1).first())?.invoke(this, args.drop(2), stream)
    }

    /**
     * An empty profileIds gives not_inited; otherwise the reply is OK with the ids joined by
     * commas, e.g. ids 1 and 2 give "1,2". With "details" anywhere in the arguments, it also sends
     * an ACTIVE: line holding the active_profile global prop and a blank line. Then, for each
     * profile, it sends a PROFILE: line, one PROP: line per props line, and a blank line.
     */
    private fun listProfiles(commandArgs: List<String>, inputStream: InputStream?) {

        val streamHolder = StreamHolder
        val writeBuffer = StreamHolder.Response()

        try {
            val profiles = ProfileStore.profileIds
            if (profiles.isEmpty())
                writeBuffer.addErr("not_inited")
            else {
                writeBuffer.addOk(profiles.joinToString(","))
                if ("details" in commandArgs) {
                    writeBuffer.addLine("ACTIVE:${ProfileStore.readGlobalProps()["active_profile"]}")
                    writeBuffer.addLine()

                    for (profileId in profiles) {
                        writeBuffer.addLine("PROFILE:$profileId")
                        for (line in ProfileStore.readPropsLines(profileId)) {
                            writeBuffer.addLine("PROP:$line")
                        }
                        writeBuffer.addLine()
                    }
                }
            }


        } catch (ex: Exception) {
            Logger.error("Error", ex)
            streamHolder.outputStream?.writeUtf("ERR:UNKNOWN:(${ex.message})")
            streamHolder.outputStream?.flush()
        }

        // The buffered lines are sent only after the try block. On an exception the ERR:UNKNOWN
        // line therefore goes out first, any lines already added (possibly an OK) follow it, and
        // "%END%" ends the reply in both cases. The other buffered handlers below share this
        // shape.
        for (line in writeBuffer.getLines()) {
            streamHolder.outputStream?.writeUtf(line)
        }

        streamHolder.outputStream?.writeUtf("%END%")

        streamHolder.outputStream?.flush()
    }

    /**
     * Answers OK with "1" or "0" from ProfileStore.isInited(). The only error reply is
     * ERR:UNKNOWN, sent when that call throws.
     */
    private fun systemInited(commandArgs: List<String>, inputStream: InputStream?) {
        val streamHolder = StreamHolder
        val writeBuffer = StreamHolder.Response()
        try {

            if (ProfileStore.isInited())
                writeBuffer.addOk("1")
            else
                writeBuffer.addOk("0")

        } catch (ex: Exception) {
            Logger.error("Error", ex)
            streamHolder.outputStream?.writeUtf("ERR:UNKNOWN:(${ex.message})")
            streamHolder.outputStream?.flush()
        }

        for (line in writeBuffer.getLines()) {
            streamHolder.outputStream?.writeUtf(line)
        }

        streamHolder.outputStream?.writeUtf("%END%")

        streamHolder.outputStream?.flush()

    }

    /**
     * A missing active_profile key in the global props gives not_inited rather than an empty OK.
     */
    private fun printActiveProfile(commandArgs: List<String>, inputStream: InputStream?) {
        val streamHolder = StreamHolder
        val writeBuffer = StreamHolder.Response()
        try {

            val profile = ProfileStore.readGlobalProps()["active_profile"]
            if (profile != null)
                writeBuffer.addOk(profile.toString())
            else
                writeBuffer.addErr("not_inited")

        } catch (ex: Exception) {
            Logger.error("Error", ex)
            streamHolder.outputStream?.writeUtf("ERR:UNKNOWN:(${ex.message})")
            streamHolder.outputStream?.flush()
        }

        for (line in writeBuffer.getLines()) {
            streamHolder.outputStream?.writeUtf(line)
        }

        streamHolder.outputStream?.writeUtf("%END%")

        streamHolder.outputStream?.flush()
    }

    private fun printProfileInfo(commandArgs: List<String>, inputStream: InputStream?) {

        val streamHolder = StreamHolder
        val writeBuffer = StreamHolder.Response()
        try {
            if (commandArgs.size < 1) {
                writeBuffer.addErr("few_args")
            } else {
                // The id argument is parsed inside the predicate, once per stored id. A
                // non-numeric id throws NumberFormatException and becomes ERR:UNKNOWN, unless
                // profileIds is empty: then the predicate never runs and the reply is not_exist.
                val profile = ProfileStore.profileIds.firstOrNull { it == commandArgs[0].toLong() }
                if (profile != null) {
                    writeBuffer.addOk()
                    writeBuffer.addLine("PROFILE:$profile")

                    // With "verbose", the getProfileDetails entries go out as key:value lines
                    // between the PROFILE: line and the PROP: lines. The reply ends with a blank
                    // line either way.
                    if ("verbose" in commandArgs) {
                        for ((k, v) in ProfileStore.getProfileDetails(profile)) {
                            writeBuffer.addLine("$k:$v")
                        }
                    }

                    for (line in ProfileStore.readPropsLines(profile)) {
                        writeBuffer.addLine("PROP:$line")
                    }
                    writeBuffer.addLine()
                } else {
                    writeBuffer.addErr("not_exist")
                }
            }


        } catch (ex: Exception) {
            Logger.error("Error", ex)
            streamHolder.outputStream?.writeUtf("ERR:UNKNOWN:(${ex.message})")
            streamHolder.outputStream?.flush()
        }

        for (line in writeBuffer.getLines()) {
            streamHolder.outputStream?.writeUtf(line)
        }

        streamHolder.outputStream?.writeUtf("%END%")

        streamHolder.outputStream?.flush()
    }

    /**
     * Arguments are profile id and file id. The reply carries the file as binary data sized by
     * storageFile.length(), and no "%END%" is written after it; an error reply ends with "%END%".
     */
    private fun getFileFromProfile(commandArgs: List<String>, inputStream: InputStream?) {

        val streamHolder = StreamHolder
        val writeBuffer = StreamHolder.Response()
        try {

            // Nothing is added to writeBuffer here and getLines() is never drained. writeErr,
            // writeOk and writeBinary carry the reply, and "%END%" is written by hand only after
            // the error replies.
            if (commandArgs.size < 2) {
                writeBuffer.writeErr("few_args")
                streamHolder.outputStream?.writeUtf("%END%")
            } else {
                // A non-numeric profile id throws here and is answered by the catch block with
                // ERR:UNKNOWN followed by "%END%".
                val profileId = commandArgs[0].toLong()
                val fileId = commandArgs[1]

                if (Logger.isDebugEnabled) logDebug(writeBuffer, "getFileFromProfile: $profileId => $fileId")
                val storageFile = ProfileStore.getStorageFile(profileId, fileId)
                if (!storageFile.exists()) {
                    writeBuffer.writeErr("file_not_exists")
                    streamHolder.outputStream?.writeUtf("%END%")
                } else {
                    writeBuffer.writeOk()
                    // use{} closes the file stream after writeBinary returns, and also when it
                    // throws.
                    FileInputStream(storageFile).buffered().use {
                        writeBuffer.writeBinary(it, storageFile.length())
                    }
                }
            }
            // The flush runs on every path that does not throw, including both error replies.
            streamHolder.outputStream?.flush()
        } catch (ex: Exception) {
            Logger.error("Error", ex)
            streamHolder.outputStream?.writeUtf("ERR:UNKNOWN:(${ex.message})")
            streamHolder.outputStream?.writeUtf("%END%")
            streamHolder.outputStream?.flush()
        }
    }

    /**
     * Expects a profile id and a file id plus a "%BINARY%" payload. ProfileStore.writeStorageFile
     * reads from the LimitedInputStream, so it sees end of stream after exactly the announced
     * length. Whatever it leaves unread is skipped by the loop in run().
     */
    private fun putFileToProfile(commandArgs: List<String>, inputStream: InputStream?) {
        if (Logger.isDebugEnabled) logDebug(this, "putFileToProfile: $commandArgs")

        val streamHolder = StreamHolder
        val writeBuffer = StreamHolder.Response()
        try {

            // The argument count is checked before the stream. A payload sent with too few
            // arguments is therefore not read here, and run() skips all of it.
            if (commandArgs.size < 2) {
                writeBuffer.addErr("few_args")
            } else if (inputStream == null) {
                writeBuffer.addErr("no_stream")
            } else {

                val profileId = commandArgs[0].toLong()
                val fileId = commandArgs[1]

                ProfileStore.writeStorageFile(profileId, fileId, inputStream)
                writeBuffer.addOk()
            }


        } catch (ex: Exception) {
            Logger.error("Error", ex)
            streamHolder.outputStream?.writeUtf("ERR:UNKNOWN:(${ex.message})")
            streamHolder.outputStream?.flush()
        }

        for (line in writeBuffer.getLines()) {
            streamHolder.outputStream?.writeUtf(line)
        }

        streamHolder.outputStream?.writeUtf("%END%")

        streamHolder.outputStream?.flush()
    }

    private fun setProfileProp(commandArgs: List<String>, inputStream: InputStream?) {

        val streamHolder = StreamHolder
        val writeBuffer = StreamHolder.Response()
        try {

            if (commandArgs.size < 1) {
                writeBuffer.addErr("few_args")
            } else if ((commandArgs.size - 1) % 2 != 0) {
                writeBuffer.addErr("wrong_args")
            } else {
                val profileID = commandArgs.first().toLong()
                // An id for which isProfileAccessible is false gets the same wrong_args reply as a
                // malformed list.
                if (ProfileStore.isProfileAccessible(profileID)) {
                    val incomingProps = commandArgs.drop(1)
                    val props = linkedMapOf<String, String>()
                    // Arguments after the id pair up as key and value, so [5, a, 1, b, 2] gives
                    // {a=1, b=2}. A repeated key keeps its first position in the linked map but
                    // takes the last value.
                    for (idx in 0 until incomingProps.size / 2) {
                        val i = idx * 2
                        props[incomingProps[i]] = incomingProps[i + 1]
                    }
                    ProfileStore.writeProfileProps(profileID, props)
                    writeBuffer.addOk()
                } else {
                    writeBuffer.addErr("wrong_args")
                }
            }

        } catch (ex: Exception) {
            Logger.error("Error", ex)
            streamHolder.outputStream?.writeUtf("ERR:UNKNOWN:(${ex.message})")
            streamHolder.outputStream?.flush()
        }

        for (line in writeBuffer.getLines()) {
            streamHolder.outputStream?.writeUtf(line)
        }

        streamHolder.outputStream?.writeUtf("%END%")

        streamHolder.outputStream?.flush()
    }

    private fun createProfile(commandArgs: List<String>, inputStream: InputStream?) {

        val streamHolder = StreamHolder
        val writeBuffer = StreamHolder.Response()
        try {
            // Forms are "clone <id> key value ..." or "<apk|none> key value ...". An empty
            // argument list throws on commandArgs[0] and is reported as ERR:UNKNOWN.
            val clone = commandArgs.size > 0 && commandArgs[0] == "clone"
            // apk stays empty for "clone" and "none", and any other first argument is taken as a
            // package to copy. Example: [none, k, v] gives apk "" and props {k=v}; [pkg] gives apk
            // pkg and no props.
            val apk = if (clone || commandArgs[0] == "none") "" else commandArgs[0]

            if (clone) {
                // On this branch indexOf("clone") is 0, so the source id is always the second
                // argument: [clone, 3, k, v] clones profile 3 and applies {k=v}. A missing id
                // throws IndexOutOfBoundsException, answered as ERR:UNKNOWN.
                val cloneFromId = commandArgs[(commandArgs.indexOf("clone")) + 1].toLong()
                val newProfileId = ProfileStore.createProfile(false, cloneFromId, null)
                if (apk.isNotEmpty()) {
                    ProfileStore.copyApp(newProfileId, 0L, apk)
                }
                // Apply profile props profile
                val incomingProps = commandArgs.drop(2)
                val props = linkedMapOf<String, String>()
                for (idx in 0 until incomingProps.size / 2) {
                    val i = idx * 2
                    props[incomingProps[i]] = incomingProps[i + 1]
                }
                ProfileStore.writeProfileProps(newProfileId, props)
                ProfileStore.refreshProfileProps(newProfileId)
                writeBuffer.addOk(newProfileId.toString())
            } else {
                // Without cloning, the new profile gets the fixed package string copied in before
                // the optional apk. Its props then start at the second argument rather than the
                // third.
                val newProfileId = ProfileStore.createProfile(false, 0L, null)
                ProfileStore.copyApp(newProfileId, 0L, "fennevio.apps.switchme")
                if (apk.isNotEmpty()) {
                    ProfileStore.copyApp(newProfileId, 0L, apk)
                }
                // Apply profile props profile
                val incomingProps = commandArgs.drop(1)
                val props = linkedMapOf<String, String>()
                for (idx in 0 until incomingProps.size / 2) {
                    val i = idx * 2
                    props[incomingProps[i]] = incomingProps[i + 1]
                }
                ProfileStore.writeProfileProps(newProfileId, props)
                ProfileStore.refreshProfileProps(newProfileId)
                writeBuffer.addOk(newProfileId.toString())
            }

        } catch (ex: Exception) {
            Logger.error("Error", ex)
            streamHolder.outputStream?.writeUtf("ERR:UNKNOWN:(${ex.message})")
            streamHolder.outputStream?.flush()
        }

        for (line in writeBuffer.getLines()) {
            streamHolder.outputStream?.writeUtf(line)
        }

        streamHolder.outputStream?.writeUtf("%END%")

        streamHolder.outputStream?.flush()

    }

    /**
     * Only the active profile is refused, with the reply active; a non-numeric id gives
     * ERR:UNKNOWN. Whether the id exists is not checked here, so an unknown id is left to
     * ProfileStore.deleteProfile.
     */
    private fun removeProfile(commandArgs: List<String>, inputStream: InputStream?) {

        val streamHolder = StreamHolder
        val writeBuffer = StreamHolder.Response()
        try {

            if (commandArgs.size < 1) {
                writeBuffer.addErr("few_args")
            } else {
                val profileID = commandArgs.first().toLong()

                if (ProfileStore.getActiveProfile() != profileID) {
                    ProfileStore.deleteProfile(profileID)
                    writeBuffer.addOk()
                } else {
                    writeBuffer.addErr("active")
                }
            }


        } catch (ex: Exception) {
            Logger.error("Error", ex)
            streamHolder.outputStream?.writeUtf("ERR:UNKNOWN:(${ex.message})")
            streamHolder.outputStream?.flush()
        }

        for (line in writeBuffer.getLines()) {
            streamHolder.outputStream?.writeUtf(line)
        }

        streamHolder.outputStream?.writeUtf("%END%")

        streamHolder.outputStream?.flush()
    }

    /**
     * When already inited, the reply is already_inited. When not inited and findLinkedPartition()
     * is empty, a profile is created with true as its first argument, and its id goes back with
     * OK.
     */
    private fun systemInit(commandArgs: List<String>, inputStream: InputStream?) {
        val streamHolder = StreamHolder
        val writeBuffer = StreamHolder.Response()

        try {

            if (ProfileStore.isInited()) {
                writeBuffer.addErr("already_inited")
            } else {
                val linkedPartitions = ProfileStore.findLinkedPartition()

                if (linkedPartitions.isEmpty()) {
                    val newMaster = ProfileStore.createProfile(true, 0L, null)
                    writeBuffer.addOk(newMaster.toString())
                }
            }

        } catch (ex: Exception) {
            Logger.error("Error", ex)
            streamHolder.outputStream?.writeUtf("ERR:UNKNOWN:(${ex.message})")
            streamHolder.outputStream?.flush()
        }

        for (line in writeBuffer.getLines()) {
            streamHolder.outputStream?.writeUtf(line)
        }

        streamHolder.outputStream?.writeUtf("%END%")

        streamHolder.outputStream?.flush()
    }


    /**
     * deleteAllProfiles runs only when inited; otherwise the reply is not_inited. Unlike
     * removeProfile, there is no check of the active profile here.
     */
    private fun systemUnInit(commandArgs: List<String>, inputStream: InputStream?) {
        val streamHolder = StreamHolder
        val writeBuffer = StreamHolder.Response()

        try {
            if (!ProfileStore.isInited()) {
                writeBuffer.addErr("not_inited")
            } else {
                ProfileStore.deleteAllProfiles()
                writeBuffer.addOk()
            }

        } catch (ex: Exception) {
            Logger.error("Error", ex)
            streamHolder.outputStream?.writeUtf("ERR:UNKNOWN:(${ex.message})")
            streamHolder.outputStream?.flush()
        }

        for (line in writeBuffer.getLines()) {
            streamHolder.outputStream?.writeUtf(line)
        }

        streamHolder.outputStream?.writeUtf("%END%")

        streamHolder.outputStream?.flush()
    }

    /**
     * An empty findLinkedPartition() result gives OK; any other result is sent back as the error
     * text. systemInit uses the same call before creating the first profile.
     */
    private fun isSystemCompatible(commandArgs: List<String>, inputStream: InputStream?) {
        val streamHolder = StreamHolder
        val writeBuffer = StreamHolder.Response()

        try {
            val linkedPartition = ProfileStore.findLinkedPartition()

            if (linkedPartition.isEmpty())
                writeBuffer.addOk()
            else
                writeBuffer.addErr(linkedPartition)

        } catch (ex: Exception) {
            Logger.error("Error", ex)
            streamHolder.outputStream?.writeUtf("ERR:UNKNOWN:(${ex.message})")
            streamHolder.outputStream?.flush()
        }

        for (line in writeBuffer.getLines()) {
            streamHolder.outputStream?.writeUtf(line)
        }

        streamHolder.outputStream?.writeUtf("%END%")

        streamHolder.outputStream?.flush()
    }

    /**
     * The reply is OK, an SD_APP_COUNT: line, one PROP:name=value line per global prop, and a
     * blank line. When not inited, the reply is not_inited.
     */
    private fun getAppProps(commandArgs: List<String>, inputStream: InputStream?) {
        val streamHolder = StreamHolder
        val writeBuffer = StreamHolder.Response()

        try {
            if (ProfileStore.isInited()) {
                writeBuffer.addOk()
                writeBuffer.addLine("SD_APP_COUNT:${ProfileStore.countSdApps(0L)}")
                for ((name, value) in ProfileStore.readGlobalProps()) {
                    writeBuffer.addLine("PROP:${name}=${value}")
                }
                writeBuffer.addLine()
            } else {
                writeBuffer.addErr("not_inited")
            }

        } catch (ex: Exception) {
            Logger.error("Error", ex)
            streamHolder.outputStream?.writeUtf("ERR:UNKNOWN:(${ex.message})")
            streamHolder.outputStream?.flush()
        }

        for (line in writeBuffer.getLines()) {
            streamHolder.outputStream?.writeUtf(line)
        }

        streamHolder.outputStream?.writeUtf("%END%")

        streamHolder.outputStream?.flush()
    }

    /**
     * Arguments are only key/value pairs, with no id and no count check. An odd trailing key is
     * dropped, e.g. [a, 1, b] writes {a=1}. An empty list still calls writeGlobalProps with an
     * empty map and replies OK.
     */
    fun setAppProps(args: List<String>, inputStream: InputStream?) {
        val streamHolder = StreamHolder
        val writeBuffer = StreamHolder.Response()

        try {
            val props = linkedMapOf<String, String>()
            for (idx in 0 until args.size / 2) {
                val i = idx * 2
                props[args[i]] = args[i + 1]
            }
            ProfileStore.writeGlobalProps(props)
            writeBuffer.addOk()


        } catch (ex: Exception) {
            Logger.error("Error", ex)
            streamHolder.outputStream?.writeUtf("ERR:UNKNOWN:(${ex.message})")
            streamHolder.outputStream?.flush()
        }

        for (line in writeBuffer.getLines()) {
            streamHolder.outputStream?.writeUtf(line)
        }

        streamHolder.outputStream?.writeUtf("%END%")

        streamHolder.outputStream?.flush()
    }

    /**
     * Arguments are the target id, an optional "hot", then key/value props. The target must differ
     * from the active profile and pass isProfileAccessible, otherwise the reply is wrong_args. The
     * steps form a chain in which each needs the previous one to succeed; the first failure sets
     * errorMessage and skips the rest.
     */
    fun switchProfile(args: List<String>, inputStream: InputStream?) {
        val streamHolder = StreamHolder
        val writeBuffer = StreamHolder.Response()


        try {

            if (args.size < 1) {
                writeBuffer.addErr("few_args")
            } else {
                val newProfile = args[0].toLong()
                val activeProfile = ProfileStore.getActiveProfile()

                if (newProfile != activeProfile && ProfileStore.isProfileAccessible(newProfile)) {
                    ProfileStore.refreshProfileProps(activeProfile)
                    ProfileStore.copyApp(newProfile, 0L, "fennevio.apps.switchme")

                    // "hot" is only recognized as the second argument. [7, hot, k, v] is a hot
                    // switch to 7 with {k=v}, while [7, k, v] is a normal switch with the same
                    // props.
                    val hotSwitch = args.size > 1 && args[1] == "hot"

                    if (Logger.isDebugEnabled) Logger.debugMessage(logTag, "Switching profiles, fast = '$hotSwitch'")

                    var errorMessage = ""

                    writeBuffer.addOk()

                    val incomingProps = args.drop(if (hotSwitch) 2 else 1)
                    val props = linkedMapOf<String, String>()
                    for (idx in 0 until incomingProps.size / 2) {
                        val i = idx * 2
                        props[incomingProps[i]] = incomingProps[i + 1]
                    }
                    // Props are written to the target before the framework is stopped, so they are
                    // stored even if a later step fails.
                    ProfileStore.writeProfileProps(newProfile, props)

                    // The framework is stopped before the current data is saved into the old
                    // profile and the target is restored. setActiveProfile runs only after the
                    // restore succeeds but before sync, so a failed sync still leaves the new id
                    // active.
                    if (ProcessUtils.stopFramework()) {
                        if (ProfileStore.saveCurrentDataToProfile(activeProfile)) {
                            if (ProfileStore.restoreProfileToCurrent(newProfile)) {
                                ProfileStore.setActiveProfile(newProfile)
                                if (ProcessUtils.sync()) {
                                    // SystemClock.sleep takes milliseconds, so each pause is 5
                                    // seconds. A non-hot switch issues the reboot command between
                                    // two pauses before starting the framework.
                                    SystemClock.sleep(5000)
                                    if (!hotSwitch) {
                                        ProcessUtils.runCommand(10, "reboot")
                                        SystemClock.sleep(5000)
                                    }
                                    if (!ProcessUtils.startFramework()) {
                                        errorMessage = "cant_start_system"
                                    }
                                    SystemClock.sleep(5000)

                                } else {
                                    errorMessage = "cant_sync_fs"
                                }
                            } else {
                                errorMessage = "ant_move_profile_to_data"
                            }
                        } else {
                            errorMessage = "cant_move_data_to_profile"
                        }
                    } else {
                        errorMessage = "cant_stop_system"
                    }

                    // Runs whatever the outcome, so a chain that stopped the framework and then
                    // failed still tries to bring it back. The result of this second start is not
                    // checked.
                    if (!ProcessUtils.isFrameworkRunning()) {
                        if (Logger.isDebugEnabled) Logger.debug(logTag, "%s", "System not started, trying again.")
                        ProcessUtils.startFramework()
                    }

                    if (errorMessage.isEmpty())
                        writeBuffer.addOk()
                    else
                        writeBuffer.addErr(errorMessage)
                } else {
                    writeBuffer.addErr("wrong_args")
                }
            }

        } catch (ex: Exception) {
            Logger.error("Error", ex)
            streamHolder.outputStream?.writeUtf("ERR:UNKNOWN:(${ex.message})")
            streamHolder.outputStream?.flush()
        }

        for (line in writeBuffer.getLines()) {
            streamHolder.outputStream?.writeUtf(line)
        }

        streamHolder.outputStream?.writeUtf("%END%")

        streamHolder.outputStream?.flush()
    }

    //endregion

    //region Helper classes

    // Exposes at most [limit] bytes of the parent stream; closing it leaves the parent open.
    class LimitedInputStream(private val limit: Long, private val parent: DataInputStream) : InputStream() {

        /**
         * Counts the bytes handed out, including those skipped through super.skip, against limit.
         * Every read path adds to it before calling readFully.
         */
        private var bytesRead = 0L
        /**
         * A one-byte scratch array for read(), reused across calls.
         */
        private val buffer = ByteArray(1)

        /**
         * Reports the bytes left within the limit, not what the parent has buffered.
         */
        override fun available(): Int {
            return (limit - bytesRead).toInt()
        }

        /**
         * Does nothing, so a handler that closes its stream, for example with use{}, leaves
         * standard input readable for the next prefix.
         */
        override fun close() {}

        override fun read(): Int {
            if (bytesRead == limit) return -1

            bytesRead++

            parent.readFully(buffer)
            return buffer[0].toInt() and 0xFF
        }

        override fun read(buffer: ByteArray?): Int {
            if (buffer == null) return -1

            val availableBytes = limit - bytesRead
            // Clamps to what is left: with limit 10 and 7 bytes read, a 4096-byte buffer gets 3
            // bytes, and the next call returns -1.
            val read = Math.min(buffer.size.toLong(), availableBytes)
            if (read == 0L) return -1

            bytesRead += read

            parent.readFully(buffer, 0, read.toInt())
            return read.toInt()
        }

        override fun read(buffer: ByteArray?, offset: Int, length: Int): Int {
            if (buffer == null) return -1

            val availableBytes = limit - bytesRead
            // Same clamp as above, applied to the requested length; the bytes land at offset in
            // the caller's buffer.
            val read = Math.min(length.toLong(), availableBytes)
            if (read == 0L) return -1

            bytesRead += read

            parent.readFully(buffer, offset, read.toInt())
            return read.toInt()
        }

        override fun skip(byteCount: Long): Long {
            // Clamped like the reads: skip(10) after 2 of 10 bytes were read skips the remaining
            // 8.
            val skip = Math.min(byteCount, limit - bytesRead)
            // super.skip reads through read(buffer, offset, length), which counts the bytes.
            return super.skip(skip)
        }
    }

    //endregion
}
