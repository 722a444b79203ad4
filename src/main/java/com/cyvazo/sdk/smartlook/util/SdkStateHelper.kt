package com.cyvazo.sdk.smartlook.util

import com.cyvazo.sdk.smartlook.analytics.event.Event
import org.json.JSONArray
import java.io.File

/**
 * The SDK's folders under the app's files folder, one per session:
 *
 * ```
 * <files>/cyvazo_sdk/<session>/records/<record>/video.mp4, metadata.json, duration
 * <files>/cyvazo_sdk/<session>/events/<record>/<batch>.json     events kept for the record
 * <files>/cyvazo_sdk/<session>/analytics/<record>/<batch>.json  event batches still to upload
 * ```
 *
 * A folder getter's first flag creates the parent folders, the second the folder itself; a file
 * getter's flag creates the folders the file lies in.
 */
class SdkStateHelper {

    fun init() {
        // Only the root; session folders are made by the getters' flags.
        root().mkdirs()
    }

    companion object {
        private val TAG = SdkStateHelper::class.java.simpleName
        private const val ROOT_FOLDER = "cyvazo_sdk"

        @JvmField
        val instance = SdkStateHelper()

        private fun root(): File = File(AppInfoProvider.application().filesDir, ROOT_FOLDER)

        private fun folder(createParent: Boolean, create: Boolean, folder: File): File {
            // mkdirs makes the parents too, so createParent matters only when create is false.
            if (create) folder.mkdirs() else if (createParent) folder.parentFile?.mkdirs()
            return folder
        }

        private fun file(create: Boolean, file: File): File {
            // Only the folders are made; the file itself is left to whoever writes it.
            if (create) file.parentFile?.mkdirs()
            return file
        }

        /**
         * A file name of its own for each write, ordered by time.
         */
        private fun batchName() = "${System.currentTimeMillis()}-${IdGenerator.generateId()}.json"

        @JvmStatic
        fun getSessionFolder(createParent: Boolean, create: Boolean, session: String) =
            folder(createParent, create, File(root(), session))

        /**
         * Nested getters pass false flags, so only the outermost call's flags create anything.
         */
        @JvmStatic
        fun getVideoFolder(createParent: Boolean, create: Boolean, session: String) =
            folder(createParent, create, File(getSessionFolder(false, false, session), "records"))

        @JvmStatic
        fun getVideoFolder(createParent: Boolean, create: Boolean, session: String, record: String) =
            folder(createParent, create, File(getVideoFolder(false, false, session), record))

        @JvmStatic
        fun getVideoFile(create: Boolean, session: String, record: String) =
            file(create, File(getVideoFolder(false, false, session, record), "video.mp4"))

        @JvmStatic
        fun getMetadataFile(create: Boolean, session: String, record: String) =
            file(create, File(getVideoFolder(false, false, session, record), "metadata.json"))

        @JvmStatic
        fun getDurationFile(create: Boolean, session: String, record: String) =
            file(create, File(getVideoFolder(false, false, session, record), "duration"))

        @JvmStatic
        fun getEventsFolder(createParent: Boolean, create: Boolean, session: String) =
            folder(createParent, create, File(getSessionFolder(false, false, session), "events"))

        @JvmStatic
        fun getEventsFolder(createParent: Boolean, create: Boolean, session: String, record: String) =
            folder(createParent, create, File(getEventsFolder(false, false, session), record))

        /**
         * The record index becomes the folder name, for example 0 gives analytics/0 under the
         * session.
         */
        @JvmStatic
        fun getEventsFile(create: Boolean, session: String, recordIndex: Int) =
            file(create, File(getAnalyticsFolder(false, false, session, recordIndex.toString()), batchName()))

        @JvmStatic
        fun getAnalyticsFolder(createParent: Boolean, create: Boolean, session: String) =
            folder(createParent, create, File(getSessionFolder(false, false, session), "analytics"))

        @JvmStatic
        fun getAnalyticsFolder(createParent: Boolean, create: Boolean, session: String, record: String) =
            folder(createParent, create, File(getAnalyticsFolder(false, false, session), record))

        @JvmStatic
        fun getEventsDirectory(create: Boolean, session: String, recordIndex: Int) =
            file(create, File(getEventsFolder(false, false, session, recordIndex.toString()), batchName()))

        /**
         * The event batches are those kept in the analytics folder until they are uploaded.
         */
        @JvmStatic
        fun getBatchesFolder(createParent: Boolean, create: Boolean, session: String) =
            getAnalyticsFolder(createParent, create, session)

        /**
         * Null for a missing path or a folder.
         */
        @JvmStatic
        fun readText(file: File): String? = if (file.isFile) file.readText() else null

        /**
         * Reads the events of one file, or of every file beneath a folder in name order. A file
         * that does not parse is logged and skipped.
         */
        @JvmStatic
        fun readEvents(file: File): ArrayList<Event> {
            // A file path reads that file alone; a missing path gives an empty list.
            val events = ArrayList<Event>()
            // Sorted by file name alone, not path, so batches from several record folders merge in
            // write order: a name like 1500-<uuid>.json sorts by its time while the times have the
            // same number of digits, and the UUID keeps two writes in one millisecond apart.
            file.walkTopDown().filter { it.isFile }.sortedBy { it.name }.forEach {
                try {
                    // A failure in one file does not stop the others.
                    events.addAll(Event.Companion.fromJsonArray(JSONArray(it.readText())))
                } catch (e: Exception) {
                    LogFormatter.logException(-1, TAG, e)
                }
            }
            return events
        }

        /**
         * An empty list writes no file, so that no empty batch is left waiting for upload.
         */
        @JvmStatic
        fun writeEvents(file: File, events: List<Event>) {
            if (events.isEmpty()) return
            // Creates the folders itself, whatever flag the file getter was given.
            file.parentFile?.mkdirs()
            file.writeText(JSONArray().apply { events.forEach { put(it.toJson()) } }.toString())
        }

        @JvmStatic
        fun delete(file: File?) {
            // Does nothing for null; a folder goes with everything in it.
            file?.deleteRecursively()
        }

        @JvmStatic
        fun deleteFile(file: File?) = delete(file)

        @JvmStatic
        fun deleteFiles(files: Array<File>?) {
            // A null array, as listFiles gives for a path that is not a folder, is ignored.
            files?.forEach { delete(it) }
        }

        /**
         * A folder is empty when no file lies anywhere beneath it; empty sub-folders do not count.
         */
        @JvmStatic
        fun isFolderEmpty(folder: File): Boolean = folder.walkTopDown().none { it.isFile }
    }
}
