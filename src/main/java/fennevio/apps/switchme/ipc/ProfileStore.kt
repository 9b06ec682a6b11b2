/*
 * Keeps numbered user-data profiles as directories under a profiles root. Each profile holds a
 * key=value props file, a contexts file of path/SELinux-context line pairs, copies of the data
 * partitions and a storage area. Profile 0 stands for the live data directory itself, and the
 * active profile's id is turned into 0 whenever its data has to be read, because that data lives
 * in the live tree. Switching profiles is a pair of calls: saveCurrentDataToProfile moves the live
 * partitions and records their contexts, and restoreProfileToCurrent moves them back and reapplies
 * the contexts; both then mirror SD app directories through syncDirs. Global props at the root
 * keep inited, last_profile_id and active_profile, which createProfile writes and getActiveProfile
 * reads.
 */
package fennevio.apps.switchme.ipc

import org.apache.commons.io.output.NullOutputStream
import tiny.lib.ext.logDebug
import tiny.lib.ext.logTrace
import tiny.lib.ext.logTraceException
import tiny.lib.ext.writeTrace
import tiny.lib.log.Logger
import tiny.lib.misc.util.StringUtils
import tiny.lib.natives.FileNativeUtils
import tiny.lib.security.SELinux
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.Writer
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale

object ProfileStore {
    /**
     * Root of all profiles: ANDROID_DATA, or "/data" when that is unset, plus "/.profiles", for
     * example "/data/.profiles". Global props live in its ".props" file and each profile's props
     * live in "<id>/.props".
     */
    private var PROFILES_DIR = (System.getenv("ANDROID_DATA") ?: "/data") + "/.profiles"
    private var STORAGE_DIR_NAME = ".storage"
    private var PROPS_FILE_NAME = ".props"
    private var CONTEXTS_FILE_NAME = ".contexts"
    private var DATA_DIR = System.getenv("ANDROID_DATA") ?: "/data"
    private var TAG = "ProfileUtils"

    val contextsFileName: String
        get() = CONTEXTS_FILE_NAME

    /**
     * Keeps readable and writable directories whose name parses as a Long and whose props file is
     * accessible, so a directory without ".props" is not listed. Order follows listFiles and is
     * not sorted.
     */
    val profileIds: List<Long>
        get() = if (File(PROFILES_DIR).exists())
            File(PROFILES_DIR)
                .listFiles()!!
                .filter { isWritableDir(it) }
                .mapNotNull { parseProfileId(it) }
                .toList()
        else Collections.emptyList()

    fun getPropsFile(profileId: Long): File =
        File(PROFILES_DIR, "$profileId/$PROPS_FILE_NAME")

    /**
     * Profile 0 resolves into the live data tree and any other id into the profile root. For
     * example, (3, "app") gives "/data/.profiles/3/app" and (0, "app") gives "/data/app".
     */
    fun getProfileDir(profileId: Long, subDir: String = ""): File = if (0L != profileId) {
        if (StringUtils.isEmpty(subDir)) File(PROFILES_DIR, "$profileId")
        else File(PROFILES_DIR, "${profileId}/$subDir")
    } else {
        if (StringUtils.isEmpty(subDir)) File(DATA_DIR)
        else File(DATA_DIR, subDir)
    }

    /**
     * A profile counts only if its props file exists and is both readable and writable.
     * createProfile writes an empty props file for exactly this reason.
     */
    fun isProfileAccessible(profileId: Long): Boolean =
        getPropsFile(profileId).let {
            it.exists() && it.canRead() && it.canWrite()
        }

    fun readPropsLines(profileId: Long): List<String> =
        getPropsFile(profileId).bufferedReader(Charsets.UTF_8).use {
            it.readLines()
        }

    /**
     * Each line is split at the first '=' only, so "a=b=c" gives key "a" and value "b=c". Lines
     * with no '=' are dropped, and when a key repeats the later line wins. A missing file gives an
     * empty LinkedHashMap; an existing file gives a HashMap, so key order is not kept.
     */
    private fun readPropsFile(file: File): MutableMap<String, String> = when {
        !file.exists() -> LinkedHashMap()
        else ->
            file.bufferedReader(Charsets.UTF_8).use {
                hashMapOf(*it.readLines()
                        .map { line -> line.split(Regex("="), 2) }
                        .filter { parts -> parts.size > 1 }
                        .map { parts -> parts[0] to parts[1] }
                        .toTypedArray())
            }
    }

    /**
     * Rewrites the whole file, one "key=value" line per entry. A key holding '=' or a value
     * holding a newline would not read back the same.
     */
    private fun writePropsFile(file: File, props: Map<String, String>) {
        file.writer(Charsets.UTF_8).use { writer ->
            props.forEach { (key, value) ->
                writer.write("${key}=${value}\n")
            }
            writer.flush()
        }
    }

    fun readProfileProps(profileId: Long): MutableMap<String, String> =
            readPropsFile(getPropsFile(profileId))

    fun readGlobalProps(): MutableMap<String, String> =
            readPropsFile(File(PROFILES_DIR, PROPS_FILE_NAME))

    /**
     * The "inited" value is parsed as an Int, so a non-numeric value throws NumberFormatException
     * instead of returning false.
     */
    fun isInited(): Boolean = (readGlobalProps()["inited"]?.toInt() ?: 0) != 0

    fun putGlobalProps(vararg props: Pair<String, String>) {
        writeGlobalProps(mapOf(*props))
    }

    /**
     * Returns -1 when no active profile is recorded; a non-numeric value throws.
     */
    fun getActiveProfile(): Long = readGlobalProps()["active_profile"]?.toLong() ?: -1

    fun setActiveProfile(profileId: Long) {
        putGlobalProps("active_profile" to profileId.toString())
    }

    /**
     * Reads the existing props, overlays the new ones and rewrites the file. Keys can be added or
     * replaced this way but never removed.
     */
    fun writeGlobalProps(props: Map<String, String>) {
        val oldprops = readGlobalProps()
        oldprops.putAll(props)

        writePropsFile(File(PROFILES_DIR, PROPS_FILE_NAME), oldprops)
    }

    fun writeProfileProps(profileId: Long, props: MutableMap<String, String>) {
        val oldprops = readProfileProps(profileId)
        oldprops.putAll(props)

        writePropsFile(getPropsFile(profileId), oldprops)
    }

    /**
     * getProfileDetails with useCache false already writes the sizes; this step adds the fetch
     * time and writes the props again, so the cache check can later see the timestamp.
     */
    fun refreshProfileProps(profileId: Long): MutableMap<String, String> {
        if (Logger.isDebug) Logger.debugf(TAG, "saving profile props for %s...", profileId)
        val map = getProfileDetails(profileId, false).apply {
            put("DETAILS_LAST_FETCH_TIME", System.currentTimeMillis().toString())
        }

        writeProfileProps(profileId, map)
        return map
    }

    fun getProfileDetails(profileId: Long, useCache: Boolean = true): MutableMap<String, String> {
        // The active profile's data sits in the live tree, so its sizes are measured there through
        // id 0.
        val acctualProfileId = if (profileId == getActiveProfile()) 0L else profileId

        if (useCache) {
            val propsMap = readProfileProps(profileId)
            // The cache is used only when all eight keys are present and either the profile is not
            // active or its last fetch is at most 10*60*1000 = 600000 ms old. An active profile
            // fetched 11 minutes ago (660000 ms) is refreshed. A missing timestamp counts as 0, so
            // it also refreshes.
            if (propsMap.containsKey("SIZE") && propsMap.containsKey("SIZE_DATA") &&
                    propsMap.containsKey("SIZE_APP") &&
                    propsMap.containsKey("SIZE_DALVIK_CACHE") &&
                    propsMap.containsKey("SIZE_SYS_DALVIK_CACHE") &&
                    propsMap.containsKey("APP_COUNT") &&
                    propsMap.containsKey("SD_DATA_SIZE") &&
                    propsMap.containsKey("SD_APP_COUNT") &&
                    (acctualProfileId != 0L || System.currentTimeMillis()
                            - (propsMap["DETAILS_LAST_FETCH_TIME"]?.toLong()
                            ?: 0L) <= 10 * 60 * 1000))
                return propsMap.apply {
                    if (Logger.isDebug) Logger.info(TAG, "Returning profile props from cache")
                }
            if (Logger.isDebug) Logger.info(TAG, "Failed to get props from cache")

            return refreshProfileProps(profileId)
        } else {
            // Maps each partition name to its size in KiB, using integer division of the byte size
            // by 1024.
            val sizes = PARTITIONS.associateTo(HashMap<String, Long>()) { partition ->
                partition to (FileNativeUtils.getDirSize(getProfileDir(acctualProfileId, partition).absolutePath) / 1024L)
            }
            sizes.entries.forEach { entry ->
                logTrace("${entry.key}: ${entry.value}")
            }
            return mutableMapOf<String, String>().apply {
                // SIZE adds up every partition, dalvik-cache included, so SIZE_SYS_DALVIK_CACHE is
                // a part of SIZE_DALVIK_CACHE and not extra to it.
                put("SIZE", sizes.values.sum().toString())
                put("SIZE_DATA", "${sizes["data"]}")
                put("SIZE_APP", listOf("app", "app-asec", "app-private")
                        .map { sizes[it] ?: 0L }.sum().toString())
                put("SIZE_DALVIK_CACHE", "${sizes["dalvik-cache"]}")
                // Walks dalvik-cache and its subdirectories and adds the byte lengths of entries
                // whose name starts with "system@". It divides by 1024 only once, after summing.
                put("SIZE_SYS_DALVIK_CACHE", ((getProfileDir(acctualProfileId, "dalvik-cache").walk()
                        .filter { it.name.startsWith("system@") }
                        .map { it.length() }
                        .sum()) / 1024L).toString())

                // Counts the directory entries in the three app directories; a missing directory
                // counts as 0.
                put("APP_COUNT", listOf("app", "app-asec", "app-private")
                        .sumOf { getProfileDir(acctualProfileId, it).listFiles()?.size ?: 0 }
                        .toString())
                put("SD_DATA_SIZE", "0")
                put("SD_APP_COUNT", "${countSdApps(acctualProfileId)}")
            }.apply {
                if (Logger.isDebug) logDebug(this@ProfileStore, "Caching profile details for profile $profileId")
                // Writes the sizes without a fetch time; refreshProfileProps adds the timestamp
                // afterwards.
                writeProfileProps(profileId, this)
            }
        }
    }

    fun createProfile(setActive: Boolean, cloneFromId: Long, appList: List<String>?): Long {
        val lastProfile = readGlobalProps()["last_profile_id"]
        // The new id is last_profile_id + 1, or 1 when none is recorded. last_profile_id only ever
        // grows, so ids of deleted profiles are not handed out again.
        val newpId = (lastProfile?.toLong() ?: 0L) + 1L
        try {

            val newProfileDir = getProfileDir(newpId)

            // mkdirs returns false when the directory already exists or cannot be created; either
            // case throws.
            if (!getProfileDir(newpId).mkdirs())
                throw IOException("Can't create profile $newpId")

            if (0L != cloneFromId) {
                // clone from profile

                val fromId = if (getActiveProfile() == cloneFromId) 0L else cloneFromId

                if (Logger.isDebug)
                    Logger.debugf(TAG, "%s", "Cloning profile $cloneFromId($fromId) to $newpId")

                // Copies only the partitions that exist in the source, so missing ones stay
                // missing in the clone.
                PARTITIONS.forEach { partition ->
                    val profilePartitionDir = File(newProfileDir, partition)
                    val srcPartitionDir = getProfileDir(fromId, partition)
                    if (srcPartitionDir.exists()) {
                        if (Logger.isDebug)
                            Logger.debugf(TAG, "%s", "Cloning directory $partition => $profilePartitionDir")
                        FileUtils.copyDir(srcPartitionDir, profilePartitionDir)
                    }
                }

                // When cloning from live data, the contexts are captured fresh and recursively
                // from the live partitions. When cloning from a stored profile, that profile's
                // contexts file is copied instead.
                if (0L == fromId) {
                    getProfileDir(newpId, CONTEXTS_FILE_NAME).writer(Charsets.UTF_8).use { writer ->
                        PARTITIONS.forEach {
                            val dir = File(DATA_DIR, it)
                            // store file contexts
                            writeContextsRecursive(dir, writer)
                        }
                        writer.flush()
                    }
                } else {
                    if (Logger.isDebug)
                        Logger.debugf(TAG, "%s", "Copying contexts file...")
                    val fromFile = getProfileDir(fromId, CONTEXTS_FILE_NAME)
                    if (fromFile.exists())
                        FileUtils.copyFile(fromFile, getProfileDir(newpId, CONTEXTS_FILE_NAME))
                }

                // Source SD apps are copied only if the destination SD directory already exists as
                // a directory. It is deleted first so the copy starts from empty.
                if (hasSdApps()) {
                    val srcSdDir = getSdAppsDir(fromId)
                    val dstSdDir = getSdAppsDir(newpId)
                    if (FileNativeUtils.isDIR(FileNativeUtils.getMode(dstSdDir))) {
                        FileUtils.deleteRecursive(dstSdDir)

                        if (FileNativeUtils.isDIR(FileNativeUtils.getMode(srcSdDir)))
                            FileUtils.copyDir(srcSdDir, dstSdDir)
                    }
                }
            } else {
                //create empty
                if (!setActive) {
                    // An empty, inactive profile gets only the metadata of each live partition
                    // plus the top-level context of each one (not recursive). An empty profile
                    // created active gets no partition directories here.
                    PARTITIONS.forEach {
                        val profilePartitionDir = File(newProfileDir, it)
                        val dir = File(DATA_DIR, it)
                        if (dir.exists()) {
                            if (Logger.isDebug)
                                Logger.debugf(TAG, "%s", "Creating meta directory $it => $profilePartitionDir")
                            FileUtils.copyMeta(dir, profilePartitionDir)
                        }
                    }

                    getProfileDir(newpId, CONTEXTS_FILE_NAME).writer(Charsets.UTF_8).use { writer ->
                        PARTITIONS.forEach {
                            val dir = File(DATA_DIR, it)
                            writeContext(dir, writer)
                        }
                        writer.flush()
                    }
                }
            }

            // The props file is written even when empty so isProfileAccessible accepts the
            // profile. Global props are written last, so last_profile_id and active_profile
            // advance only after the directory work succeeds. setActive only records the id; no
            // data is moved here.
            writeProfileProps(newpId, mutableMapOf())
            writeGlobalProps(linkedMapOf<String, String>().apply {
                put("inited", "1")
                put("last_profile_id", newpId.toString())
                if (setActive)
                    put("active_profile", newpId.toString())
            })

            return newpId
        } catch (e: Exception) {
            // Any failure removes the profile directory for newpId and rethrows the same
            // exception.
            deleteProfile(newpId)
            throw e
        }
    }

    /**
     * Streams the whole file through DigestInputStream into a discarding sink, so the digest
     * covers every byte without keeping the content in memory.
     */
    private fun computeDigest(file: File, algorithm: String): ByteArray {
        val digest = MessageDigest.getInstance(algorithm)
        file.inputStream().use { fis ->
            DigestInputStream(fis, digest).use { dis ->
                // Read all bytes to update the digest
                dis.copyTo(NullOutputStream())
                return dis.messageDigest.digest()
            }
        }
    }

    private fun computeSha256(file: File): ByteArray {
        return computeDigest(file, "SHA-256")
    }

    /**
     * Runs cheap checks first: both files must exist and have equal lengths before any hashing.
     * Any exception returns false, so unreadable files count as different and lead callers to
     * copy.
     */
    private fun filesEqual(f1: File, f2: File): Boolean {
        try {
            if (!f1.exists() || !f2.exists()) {
                logTrace("NE: $f1 != $f2")
                return false
            }
            if (f1.length() != f2.length()) {
                logTrace("$f1(${f1.length()}) != $f2(${f2.length()})")
                return false
            }

            val h1 = computeSha256(f1).joinToString("")
            val h2 = computeSha256(f2).joinToString("")

            if (h1 != h2)
                logTrace("$f1($h1) != $f2($h2)")

            return h1 == h2
        } catch (e: Throwable) {
            logTraceException(e)
            return false
        }
    }

    /**
     * Assumes this file lies under base. For base "/a/b" and file "/a/b/c/d" the result is "c/d".
     */
    private fun File.relativePath(base: File): String =
            absolutePath.substring(base.absolutePath.length + 1)


    /**
     * Compares the sets of relative file paths, ignoring directories, so empty directories do not
     * matter. It then compares contents one file at a time and stops at the first difference.
     */
    private fun dirsEqual(d1: File, d2: File): Boolean {
        try {
            if (!d1.exists() || !d2.exists()) {
                logTrace("NE: $d1 != $d2")
                return false
            }

            val files1 = d1.walk().filter { !it.isDirectory }.map { it.relativePath(d1) }.toSet()
            val files2 = d2.walk().filter { !it.isDirectory }.map { it.relativePath(d2) }.toSet()

            if (!files1.containsAll(files2) ||
                    !files2.containsAll(files1)) {
                logTrace("CNE: $d1 != $d2")
                return false
            }

            val fileToTest = files1.firstOrNull { !filesEqual(File(d1, it), File(d2, it)) }
            if (fileToTest != null) {
                logTrace("FNE: $d1 != $d2 ($fileToTest)")
                return false
            }

            return true
        } catch (e: Throwable) {
            logTraceException(e)
            return false
        }
    }

    /**
     * Fallback candidates are "<apk>-0.apk" to "<apk>-19.apk" placed straight in appDir. The
     * preferred result is the .apk files inside the last listed entry whose name contains
     * "<apk>-". The name is not escaped, so a '.' in it matches any character. If that entry is a
     * plain file, listFiles gives null and the candidates are used. For example, apk "com.x" with
     * directory "com.x-2/base.apk" gives [com.x-2/base.apk].
     */
    private fun getDstApkFiles(appDir: File, apkName: String): List<File> {
        val pattern = Regex("$apkName-.*")

        val candidateApkFiles = (0..19).map { i -> File(appDir, "${apkName}-$i.apk") }.filter { it.exists() }

        val destAppDir = appDir.listFiles()!!.reversed().firstOrNull { file ->
            pattern.containsMatchIn(file.name)
        }

        val destApkList = destAppDir?.listFiles()?.filter { file -> file.name.lowercase(Locale.getDefault()).endsWith(".apk") }?.toList()
                ?: emptyList()

        val finalApkList = if (!destApkList.isNullOrEmpty())
            destApkList
        else candidateApkFiles

        logDebug(this@ProfileStore, "getDstApkFiles():")

        for (f in finalApkList)
            logDebug(this@ProfileStore, "getDstApkFiles($apkName): ${f.absolutePath}")

        return finalApkList
    }

    /**
     * Prefers the last .apk inside the most recently modified matching entry. If there is none, it
     * falls back to the oldest existing "<apk>-N.apk" candidate, since sortedBy puts the oldest
     * first.
     */
    private fun getSrcApkFile(appDir: File, apkName: String): File? {
        val pattern = Regex("$apkName-.*")

        val candidateApkFile = (0..19).map { i -> File(appDir, "${apkName}-$i.apk") }.filter { it.exists() }
                .sortedBy { it.lastModified() }.firstOrNull()

        val srcAppDir = appDir.listFiles()
                ?.sortedBy { it.lastModified() }?.asReversed()?.firstOrNull { file ->
                    pattern.containsMatchIn(file.name)
                }

        val srcApkFile = srcAppDir?.listFiles()
                ?.lastOrNull { file -> file.name.lowercase(Locale.getDefault()).endsWith(".apk") }

        logDebug(this@ProfileStore, "getSrcApkFiles():")

        val finalApkFile = srcApkFile ?: candidateApkFile

        logDebug(this@ProfileStore, "getSrcApkFiles($apkName): ${finalApkFile?.absolutePath}")

        return finalApkFile
    }

    /**
     * Returns every matching entry, oldest first; if there are none, it returns the existing
     * "<apk>-N" directories for N from 0 to 19.
     */
    private fun getDstApkDirs(appDir: File, apkName: String): List<File> {
        val pattern = Regex("$apkName-.*")

        val candidateApkDirs = (0..19).map { i -> File(appDir, "${apkName}-$i") }.filter { it.exists() }
        val destApkDirs = appDir.listFiles()
                ?.sortedBy { it.lastModified() }
                ?.filter { file -> pattern.containsMatchIn(file.name) }?.toList() ?: emptyList()

        val finalApkDirs = if (!destApkDirs.isNullOrEmpty())
            destApkDirs
        else candidateApkDirs

        logDebug(this@ProfileStore, "getDstApkDirs():")

        for (f in finalApkDirs)
            logDebug(this@ProfileStore, "getDstApkDirs($apkName): ${f.absolutePath}")

        return finalApkDirs
    }

    /**
     * Unlike getSrcApkFile, there is no reversal here, so the oldest-modified matching entry is
     * picked.
     */
    private fun getSrcApkDir(appDir: File, apkName: String): File? {
        val pattern = Regex("$apkName-.*")
        val candidateApkDir = (0..19).map { i -> File(appDir, "${apkName}-$i") }.filter { it.exists() }
                .sortedBy { it.lastModified() }.firstOrNull()
        val srcAppDir = appDir.listFiles()
                ?.sortedBy { it.lastModified() }?.firstOrNull { file -> pattern.containsMatchIn(file.name) }

        logDebug(this@ProfileStore, "getSrcApkDirs():")

        val finalApkDir = srcAppDir ?: candidateApkDir

        logDebug(this@ProfileStore, "getSrcApkDirs($apkName): ${finalApkDir?.absolutePath}")

        return finalApkDir
    }

    // Dex cache entries of one apk; %s is its package name.
    private val APK_CACHE_PATTERN = "data@app@%s[^.].*\\.dex"

    /**
     * Copy apk data files
     *
     * @param dstProfileId The profile ID the app is copied into
     * @param srcProfileId The profile ID the app is copied from
     * @param apk The target APK
     * @param copyAppData Copy data diretory aswell
     */
    fun copyApp(dstProfileId: Long, srcProfileId: Long, apk: String, copyAppData: Boolean = false) {
        // Files are read from srcProfileId's tree and written into dstProfileId's tree. Contexts
        // and the dalvik cache are updated on the dstProfileId side.
        val srcAppDir = getProfileDir(srcProfileId, "app")
        val dstAppDir = getProfileDir(dstProfileId, "app")

        // Set only when an existing destination apk or directory is replaced. It decides whether
        // the destination's dalvik cache entries for this apk are deleted at the end.
        var noticableChange = false

        val srcApkFile = getSrcApkFile(srcAppDir, apk)
        val dstApkFiles = getDstApkFiles(dstAppDir, apk)

        // check apk
        if (srcApkFile != null) {
            // Each destination apk is compared with the source and replaced on its own; identical
            // ones are left untouched.
            if (!dstApkFiles.isNullOrEmpty()) {
                dstApkFiles.forEach { targetApkFile ->
                    if (!filesEqual(srcApkFile, targetApkFile)) {
                        if (Logger.isDebug) logDebug(this@ProfileStore, "Files $srcApkFile and $targetApkFile differs, copying")
                        targetApkFile.delete()
                        FileUtils.copyFile(srcApkFile, targetApkFile)

                        // Appends a path and context pair to the destination contexts file, so
                        // restoreProfileToCurrent reapplies it. Appended pairs come after older
                        // ones, so the last setContext for a path wins.
                        if (SELinux.isEnabled()) {
                            val contextsFile = getProfileDir(dstProfileId, CONTEXTS_FILE_NAME)
                            FileWriter(contextsFile, true).use { writer ->
                                writeContext(targetApkFile, writer)
                                writer.flush()
                            }
                        }

                        noticableChange = true
                    } else {
                        if (Logger.isDebug) logDebug(this@ProfileStore, "Files $srcApkFile and $targetApkFile identical, skipping")
                    }
                }
            } else {
                // With no destination apk, the source's parent directory name is reused and the
                // file is named "<apk>-1.apk". For example, source ".../2/app/com.x-3/base.apk"
                // becomes ".../app/com.x-3/com.x-1.apk" in the destination.
                val parentDirName = srcApkFile.parentFile!!.name
                val dstDirectory = File(dstAppDir, parentDirName)
                val dstFile = File(dstDirectory, "${apk}-1.apk")

                if (Logger.isDebug) logDebug(this@ProfileStore, "$dstFile not exists, copying")

                FileUtils.copyFile(srcApkFile, dstFile)

                if (SELinux.isEnabled()) {
                    val contextsFile = getProfileDir(dstProfileId, CONTEXTS_FILE_NAME)
                    FileWriter(contextsFile, true).use { writer ->
                        writeContext(srcApkFile, writer)
                        writer.flush()
                    }
                }
            }
        } else {
            writeTrace("Can't find the source apk for $apk!")
        }

        val srcApkDir = getSrcApkDir(srcAppDir, apk)
        val dstApkDirs = getDstApkDirs(dstAppDir, apk)

        // check apk data directory
        if (srcApkDir != null) {
            // Contexts for the whole source directory tree are appended whether or not a copy
            // follows.
            if (SELinux.isEnabled()) {
                val contextsFile = getProfileDir(dstProfileId, CONTEXTS_FILE_NAME)
                FileWriter(contextsFile, true).use { writer ->
                    writeContextsRecursive(srcApkDir, writer)
                    writer.flush()
                }
            }

            // With no destination directory, the source directory is copied under its own name.
            if (dstApkDirs.isNullOrEmpty()) {
                val dstDir = File(dstAppDir, srcApkDir.name)

                if (Logger.isDebug) logDebug(this@ProfileStore, "Copying apk $apk from $srcApkDir to $dstDir")
                FileUtils.copyDir(srcApkDir, File(dstAppDir, srcApkDir.name))

            } else {
                dstApkDirs.forEach { dstApkDir ->
                    if (Logger.isDebug)
                        Logger.debugf(TAG, "%s", "Copying apk $apk from $srcApkDir to $dstApkDir")
                    // Only destination directories that exist are compared and replaced when they
                    // differ.
                    if (dstApkDir.exists()) {
                        // dir must be same
                        if (!dirsEqual(srcApkDir, dstApkDir)) {
                            if (Logger.isDebug) logDebug(this@ProfileStore, "Dirs $srcApkDir and $dstApkDir differs, copying")
                            FileUtils.deleteRecursive(dstApkDir)
                            FileUtils.copyDir(srcApkDir, dstApkDir)

                            noticableChange = true
                        } else {
                            if (Logger.isDebug) logDebug(this@ProfileStore, "Dirs $srcApkDir and $dstApkDir identical, skipping")
                        }
                    }
                }
            }
        } else {
            writeTrace("Can't find the source apk dir for $apk!")
        }

        // App data is replaced as a whole: the destination copy is deleted, the source contexts
        // are recorded, then the source is copied. This path does not set noticableChange.
        if (copyAppData) {
            val srcAppDataDir = getProfileDir(srcProfileId, "data")
            val dstAppDataDir = getProfileDir(dstProfileId, "data")

            val appDataFile = File(srcAppDataDir, apk)
            val dstAppDataFile = File(dstAppDataDir, apk)
            if (dstAppDataFile.exists())
                FileUtils.deleteRecursive(dstAppDataFile)

            val contextsFile = getProfileDir(dstProfileId, CONTEXTS_FILE_NAME)
            FileWriter(contextsFile, true).use { writer ->
                writeContextsRecursive(appDataFile, writer)
                writer.flush()
            }

            if (Logger.isDebug)
                Logger.debugf(TAG, "%s", "Copying apk data for $apk from $appDataFile to $dstAppDataFile")

            FileUtils.copyDir(appDataFile, dstAppDataFile)
        }

        if (noticableChange) {
            if (Logger.isDebug) logDebug(this@ProfileStore, "Clearing dalvik cache for $apk...")
            val apkCachePattern = Regex(APK_CACHE_PATTERN.format(Regex.escape(apk)))

            val dalvikCacheDir = getProfileDir(dstProfileId, "dalvik-cache")
            if (dalvikCacheDir.exists()) {
                dalvikCacheDir.listFiles()!!.forEach { fileInDir ->
                    if (apkCachePattern.containsMatchIn(fileInDir.name)) {
                        if (Logger.isDebug)
                            Logger.debugf(TAG, "%s", "Deleting cache file $fileInDir")
                        fileInDir.delete()
                    }
                }
            }

            // The same pattern is applied inside each ABI subdirectory of dalvik-cache.
            ABIS.forEach { abi ->
                File(dalvikCacheDir, abi).let {
                    if (it.exists()) {
                        it.listFiles()!!.forEach { fileInDir ->
                            if (apkCachePattern.containsMatchIn(fileInDir.name)) {
                                if (Logger.isDebug)
                                    Logger.debugf(TAG, "%s", "Deleting cache file $fileInDir")
                                fileInDir.delete()
                            }
                        }
                    }
                }
            }

            // Under "profiles", the entry is matched by the exact package name, not by the
            // pattern.
            File(dalvikCacheDir, "profiles").let {
                if (it.exists()) {
                    it.listFiles()!!.forEach { fileInDir ->
                        if (fileInDir.name == apk) {
                            if (Logger.isDebug)
                                Logger.debugf(TAG, "%s", "Deleting cache profile file $fileInDir")
                            fileInDir.delete()
                        }
                    }
                }
            }
        }
    }

    fun deleteProfile(profileId: Long) {
        FileUtils.deleteRecursive(getProfileDir(profileId))
    }

    /**
     * Checks the live partitions in PARTITIONS order and returns "link_<name>" for the first one
     * that is a symbolic link, or "" when there is none.
     */
    fun findLinkedPartition(): String {
        PARTITIONS.forEach { partitionName ->
            File(DATA_DIR, partitionName).let {
                if (it.exists() && FileNativeUtils.isLNK(FileNativeUtils.getMode(it)))
                    return "link_" + it.name
            }
        }
        return ""
    }

    private var SD_DIR = "/mnt/sdcard"
    private var SECURE_ASEC_DIR = "/mnt/secure/asec"
    private var SD_PROFILES_DIR = "/mnt/sdcard/data/.switchme/.profiles"

    /**
     * True only when the SD root exists, is readable and lists at least one entry.
     */
    fun hasSdApps(): Boolean = File(SD_DIR).let {
        it.exists() && it.canRead() && it.listFiles()!!.isNotEmpty()
    }

    /**
     * Profile 0 maps to the live secure ASEC directory; any other profile maps to a subdirectory
     * named by its id under the SD profiles root.
     */
    fun getSdAppsDir(profileId: Long): File {
        return if (0L == profileId) File(SECURE_ASEC_DIR) else File(SD_PROFILES_DIR, profileId.toString())
    }

    /**
     * Errors are logged and not rethrown, so a failed SD sync does not fail the profile switch.
     */
    fun syncSdApps(fromProfileId: Long, toProfileId: Long) {
        try {
            if (hasSdApps()) {
                val srcDir = getSdAppsDir(fromProfileId)
                val dstDir = getSdAppsDir(toProfileId)

                syncDirs(srcDir, dstDir)
            }
        } catch (e: Exception) {
            Logger.error(TAG, "Failed to sync SD apps", e)
        }
    }

    /**
     * Makes dstDir mirror srcDir one way. If the source is missing, the destination is deleted.
     */
    fun syncDirs(srcDir: File, dstDir: File) {
        if (!srcDir.exists()) {
            FileUtils.deleteRecursive(dstDir)
            return
        }

        if (!dstDir.exists())
            dstDir.mkdirs()

        // First pass: each source entry whose metadata differs is handled again; directories
        // recurse and files are copied over.
        srcDir.listFiles()!!.forEach { sd_file ->
            val d_file = File(dstDir, sd_file.name)
            if (!isSameMetadata(sd_file, d_file)) {
                if (FileNativeUtils.isDIR(FileNativeUtils.getMode(sd_file))) {
                    syncDirs(sd_file, d_file)
                } else {
                    // A directory in the file's place is removed first, then the file is copied.
                    if (FileNativeUtils.isDIR(FileNativeUtils.getMode(d_file)))
                        FileUtils.deleteRecursive(d_file)
                    if (sd_file.exists())
                        FileUtils.copyFile(sd_file, d_file)
                }
            }
        }

        // Second pass: removes destination files that have no source file. Destination directories
        // are removed when the source entry at that name is not a directory.
        dstDir.listFiles()!!.forEach { d_file ->
            val sd_file = File(srcDir, d_file.name)
            if (FileNativeUtils.isDIR(FileNativeUtils.getMode(d_file))) {
                if (!FileNativeUtils.isDIR(FileNativeUtils.getMode(sd_file)))
                    FileUtils.deleteRecursive(d_file)
            } else {
                if (!sd_file.exists())
                    d_file.delete()
            }
        }
    }

    /**
     * Any mismatch in mode bits, length or modification time counts as different.
     */
    private fun isSameMetadata(fullPath: File, targetPath: File): Boolean {
        if (!fullPath.exists() || targetPath.exists()) return false
        if (FileNativeUtils.getMode(fullPath) != FileNativeUtils.getMode(targetPath)) return false
        if (fullPath.length() != targetPath.length()) return false
        if (fullPath.lastModified() != targetPath.lastModified()) return false
        return true
    }

    /**
     * Gives 0 when there are no SD apps or the profile's SD directory cannot be listed.
     */
    fun countSdApps(profileId: Long): Int =
            if (hasSdApps()) getSdAppsDir(profileId).listFiles()?.size ?: 0 else 0


    /**
     * walk includes dir itself, so the root and every descendant each get a path line then a
     * context line. Entries with no context, or whose lookup throws, are skipped silently.
     */
    fun writeContextsRecursive(dir: File, out: Writer) {
        if (Logger.isDebug) Logger.debugf(TAG, "%s", "Saving contexts for $dir...")
        if (dir.exists()) {
            dir.walk().forEach { file ->
                try {
                    val context = SELinux.getContext(file.absolutePath)
                    if (context != null) {
                        out.write(file.absolutePath + "\n")
                        out.write(context + "\n")
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Records only the given path, never its children.
     */
    fun writeContext(dir: File, out: Writer) {
        if (Logger.isDebug) Logger.debugf(TAG, "%s", "Saving contexts for $dir...")
        if (dir.exists()) {
            try {
                val context = SELinux.getContext(dir.absolutePath)
                if (context != null) {
                    out.write(dir.absolutePath + "\n")
                    out.write(context + "\n")
                }
            } catch (_: Exception) {
            }
        }
    }

    fun saveCurrentDataToProfile(profileId: Long, rollbackOnFailure: Boolean = true): Boolean {
        if (Logger.isDebug) Logger.debugf(TAG, "%s", "Moving current data to profile $profileId")
        if (!isProfileAccessible(profileId)) {
            Logger.warnf(TAG, "%s", "Profile $profileId not exists!")
            return false
        }


        // Contexts are captured before the move and record the live absolute paths, which is where
        // restoreProfileToCurrent later puts the files back.
        if (SELinux.isEnabled()) {
            val contextsFile = getProfileDir(profileId, contextsFileName)

            contextsFile.writer(Charsets.UTF_8).use { writer ->
                PARTITIONS.forEach {
                    val dir = File(DATA_DIR, it)
                    // store file contexts
                    writeContextsRecursive(dir, writer)
                }
                writer.flush()
            }
        }

        // Partitions move in PARTITIONS order, and a partition missing from live data is skipped.
        PARTITIONS.forEach {
            val targetProfileDir = getProfileDir(profileId, it)
            val dir = File(DATA_DIR, it)
            if (dir.exists()) {
                try {
                    FileUtils.move(dir, targetProfileDir)
                } catch (e: Exception) {
                    Logger.error(TAG, "Error", e)
                    // The rollback moves back the partitions already moved. It passes false so a
                    // failure during rollback cannot call saveCurrentDataToProfile again in a
                    // loop.
                    if (rollbackOnFailure)
                        restoreProfileToCurrent(profileId, false)
                    return false
                }
            }
        }

        // Mirrors the live ASEC directory into the profile's SD directory after the partitions are
        // stored.
        if(hasSdApps())
            syncSdApps(0L, profileId)
        
        return true
    }

    fun restoreProfileToCurrent(profileId: Long, saveCurrentOnFailure: Boolean = true): Boolean {
        if (Logger.isDebug) Logger.debugf(TAG, "%s", "Moving profile $profileId to current data")
        if (!isProfileAccessible(profileId)) {
            Logger.warnf(TAG, "%s", "Profile $profileId not exists!")
            return false
        }

        // Each partition the profile holds is moved into the live tree, in PARTITIONS order.
        PARTITIONS.forEach {
            val targetProfileDir = getProfileDir(profileId, it)
            val dir = File(DATA_DIR, it)
            if (targetProfileDir.exists()) {
                try {
                    FileUtils.move(targetProfileDir, dir)
                } catch (e: Exception) {
                    Logger.error(TAG, "Error, rollback", e)
                    if (saveCurrentOnFailure)
                        saveCurrentDataToProfile(profileId, false)

                    return false
                }
            }
        }

        // Contexts are reapplied only after the moves, because the recorded paths name live
        // locations.
        if (SELinux.isEnabled()) {
            val contextsFile = getProfileDir(profileId, contextsFileName)
            if (contextsFile.exists()) {
                contextsFile.bufferedReader(Charsets.UTF_8).use { reader ->
                    while (true) {
                        // Lines are read in pairs; an odd trailing path line with no context line
                        // is ignored.
                        val file = reader.readLine() ?: break
                        val context = reader.readLine() ?: break

                        val transResult = SELinux.setContext(file, context)
                        if (!transResult)
                            Logger.infof(TAG, "%s", "restorecon failed for $file!")
                    }
                }
            }
        }
        
        if(hasSdApps())
            syncSdApps(profileId, 0L)
        
        return true
    }

    /**
     * Removes the whole profile root, global props included, so afterwards isInited is false and
     * new ids start again at 1.
     */
    fun deleteAllProfiles() {
        FileUtils.deleteRecursive(File(PROFILES_DIR))
    }

    /**
     * The target path is checked before parent directories are made. An existing file is
     * overwritten, and the input stream is not closed here.
     */
    fun writeStorageFile(profileId: Long, filePath: String, stream: InputStream) {
        if (Logger.isDebug) logDebug(this, "putFileToProfileStorage: $profileId <= $filePath")
        val dstFile = resolveStorageFile(profileId, filePath)
        dstFile.parentFile!!.mkdirs()
        BufferedOutputStream(FileOutputStream(dstFile), 8192).use {
            stream.copyTo(it)
            it.flush()
        }
    }

    fun getStorageFile(profileId: Long, filePath: String): File =
            resolveStorageFile(profileId, filePath)

    /**
     * Works on the canonical path, so ".." segments and existing symbolic links are resolved
     * before the check. "a/b.txt" passes, while "../1/.props" falls outside the base and throws.
     * The non-canonical file is returned.
     */
    private fun resolveStorageFile(profileId: Long, filePath: String): File {
        val file = File(PROFILES_DIR, "$profileId/$STORAGE_DIR_NAME/$filePath")
        val basePath = File(PROFILES_DIR, "$profileId/$STORAGE_DIR_NAME").canonicalPath
        val filePathResolved = file.canonicalPath
        // The base itself is allowed, so an empty filePath resolves to the storage directory.
        if (filePathResolved != basePath && !filePathResolved.startsWith(basePath + File.separator))
            throw IOException("Invalid storage path: $filePath")
        return file
    }

    /**
     * Names that are not numbers give null, and so do numeric names whose props file is not
     * accessible.
     */
    private fun parseProfileId(file: File): Long? = try {
        val id = file.name.toLong()
        if (isProfileAccessible(id)) id else null
    } catch (_: Exception) {
        null
    }

    private fun isWritableDir(file: File): Boolean =
            file.isDirectory && file.canWrite() && file.canRead()

    /**
     * Order matters: it sets the move and rollback order and which link findLinkedPartition
     * reports first.
     */
    private val PARTITIONS = arrayOf("app", "app-private", "app-asec", "backup",
            "data", "dontpanic", "local",
            "misc", "property",
            "resource-cache", "secure",
            "system", "user", "dalvik-cache")

    /**
     * Names of the per-ABI subdirectories checked under dalvik-cache when clearing an app's cache.
     */
    private val ABIS = arrayOf("arm", "mips", "x86", "arm64", "mips64", "x86_64")
}
