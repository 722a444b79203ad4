/*
 * Uploads a recorded video with its metadata as a multipart request, and uploads batches of
 * analytics events, then deletes the local files once the server accepts them. Both paths follow
 * the same order: isUploadBlocked checks the network policy, a bundle of URL, payload and query
 * parameters is built from cached session data, sendCurrentSession is called, and only then is the
 * request posted. A recording's success arrives through BatchUploadCallback, which posts
 * PostResultRunnable to a Handler that calls deleteRecordingFiles, while an error calls
 * retryUpload. The fallback flag chooses between asking the cache handler to resend, retry or
 * clear, and cleaning up the session folders directly. The server, sync manager, REST handler and
 * JSON converter are resolved lazily from ScreenInfo.BusinessDependencies.
 */
package com.cyvazo.sdk.smartlook.session;

import com.cyvazo.sdk.smartlook.api.RestCallback;
import com.cyvazo.sdk.smartlook.api.RestHandler;
import com.cyvazo.sdk.smartlook.api.Server;
import com.cyvazo.sdk.smartlook.api.request.UrlBuilder;
import com.cyvazo.sdk.smartlook.api.request.params.QueryParam;
import com.cyvazo.sdk.smartlook.api.request.params.multipart.FilePart;
import com.cyvazo.sdk.smartlook.api.request.params.multipart.Part;
import com.cyvazo.sdk.smartlook.api.request.params.multipart.StringPart;
import com.cyvazo.sdk.smartlook.analytics.event.Event;
import com.cyvazo.sdk.smartlook.analytics.model.RecordData;
import com.cyvazo.sdk.smartlook.api.CheckResponse;
import com.cyvazo.sdk.smartlook.api.EventsRequest;
import com.cyvazo.sdk.smartlook.api.GeneralResponse;
import com.cyvazo.sdk.smartlook.api.InitResponse;
import com.cyvazo.sdk.smartlook.json.JsonConversionHandler;
import com.cyvazo.sdk.smartlook.util.Logger;
import com.cyvazo.sdk.smartlook.util.NetworkHelper;
import com.cyvazo.sdk.smartlook.util.SdkPreferences;
import com.cyvazo.sdk.smartlook.util.SdkStateHelper;

import java.io.File;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class RecordingUploader extends SessionStore {

    /**
     * Holds the four property references built in the static block, one for each lazily delegated
     * dependency.
     */
    static final KProperty[] $$delegatedProperties;

    /**
     * Each delegate calls its provider once, on the first getValue, under Kotlin's default
     * synchronized lazy mode, and then returns the same instance.
     */
    private final Lazy server$delegate;
    private final Lazy sessionSyncManager$delegate;
    private final Lazy restHandler$delegate;
    private final Lazy jsonConversionHandler$delegate;

    /**
     * Only the provider singletons are wrapped here, so nothing from BusinessDependencies is
     * looked up until a getter first runs.
     */
    public RecordingUploader() {
        server$delegate = LazyKt.lazy(ServerProvider.INSTANCE);
        sessionSyncManager$delegate = LazyKt.lazy(RecorderApiHandlerProvider.INSTANCE);
        restHandler$delegate = LazyKt.lazy(RestHandlerProvider.INSTANCE);
        jsonConversionHandler$delegate = LazyKt.lazy(JsonConversionHandlerProvider.INSTANCE);
    }

    public final void uploadRecording(String sessionName, boolean fallback, String recordKey) {
        // A blocked upload returns before anything is read from disk, and in fallback mode it has
        // already scheduled a retry.
        if (isUploadBlocked(fallback))
            return;
        RecordingDataBundle bundle;
        try {
            // Any Exception is caught here, not only UploadException: a NumberFormatException from
            // the duration file or a JSON error rethrown by buildRecordDataPart also ends the
            // upload without a request.
            bundle = buildRecordingBundle(fallback, sessionName, recordKey);
        } catch (Exception e) {
            onRecordingUploadFailed(fallback, sessionName);
            return;
        }

        // Called only after the bundle is complete, so a record with missing data never triggers a
        // session sync.
        getSessionSyncManager().sendCurrentSession();
        getRestHandler().postMultipart(
                bundle.getUrl(),
                bundle.getParts(),
                bundle.getQueries(),
                new BatchUploadCallback(this, sessionName, fallback, recordKey));
    }

    /**
     * On a build failure outside fallback, the session folder is removed only if it is already
     * empty. In fallback mode, the cache handler is asked to resend with true, where the success
     * path passes false.
     */
    private void onRecordingUploadFailed(boolean fallback, String sessionName) {
        if (!fallback) {
            cleanupEmptyFolders(sessionName);
            return;
        }
        getCacheHandler().resendSession(true);
    }

    /**
     * Runs on the Handler thread after a successful post. The record's video and events folders
     * are deleted first, so cleanupEmptyFolders can then find the session folder empty and remove
     * it.
     */
    void deleteRecordingFiles(String sessionName, boolean fallback, String recordKey) {
        File videoFolderPath = SdkStateHelper.getVideoFolder(true, false, sessionName, recordKey);
        File eventsFolderPath = SdkStateHelper.getEventsFolder(true, false, sessionName, recordKey);
        SdkStateHelper.deleteFile(videoFolderPath);
        SdkStateHelper.deleteFile(eventsFolderPath);
        Logger.log(-1, TAG, "videoFolderPath=[" + videoFolderPath.getPath() + "]");

        if (!fallback) {
            cleanupEmptyFolders(sessionName);
            // A session restarts only when an SID is stored; without one, the cleanup is the last
            // step.
            if (SdkPreferences.getSid() != null)
                getCacheHandler().restartSession();
        } else {
            // Fallback uploads hand control back to the cache handler instead of touching the
            // session folder.
            getCacheHandler().resendSession(false);
        }
    }

    /**
     * The session folder is deleted only when both the batches folder and the video folder are
     * empty. If either still holds data, nothing is removed.
     */
    public void cleanupEmptyFolders(String sessionName) {
        // The && short-circuits, so the video folder is not checked when the batches folder still
        // holds files.
        if (SdkStateHelper.isFolderEmpty(SdkStateHelper.getBatchesFolder(true, false, sessionName))
                && SdkStateHelper.isFolderEmpty(SdkStateHelper.getVideoFolder(true, false, sessionName))) {
            SdkStateHelper.deleteFile(SdkStateHelper.getSessionFolder(true, false, sessionName));
        }
    }

    /**
     * Upload path
     */

    private RecordingDataBundle buildRecordingBundle(boolean fallback, String sessionName, String recordKey) throws UrlUnavailableException, DurationUnavailableException, MissingDataException {
        // Metadata is read first, so a missing metadata file fails with UrlUnavailableException
        // before the duration file is read or any session info is looked up.
        String metadata = readMetadata(sessionName, recordKey);
        // Example: a duration file holding " 12345\n" yields 12345, sent later as duration=12345.
        long duration = readRecordingDuration(sessionName, recordKey);
        CheckResponse checkResponse = getMemoryCachedSessionInfo(fallback, sessionName);
        InitResponse initResponse = getSessionRecordForName(fallback, recordKey, sessionName);
        // Both the session check data and the record init data are required. The recording path
        // looks them up by session name, unlike the events path.
        if (checkResponse == null || initResponse == null)
            throw new MissingDataException();

        // The upload goes to the recording writer host from the check response, not to the server
        // host.
        String url = UrlBuilder.INSTANCE.buildRecordingUrl(checkResponse.getRecording().getWriterHost());

        // The metadata is used twice: raw as event_data and parsed into RecordData for
        // record_data. All three parts are built here, so a malformed metadata JSON aborts the
        // upload before the rid and vid checks.
        List<Part> parts = CollectionsKt.listOf(buildVideoDataPart(sessionName, recordKey), buildEventDataPart(metadata), buildRecordDataPart(recordKey, metadata));

        QueryParam groupParam = new QueryParam("group", checkResponse.getOptions().getStoreGroup());
        String rid = initResponse.getRid();
        // Without a rid or vid the server cannot attach the video to a record or visitor, so the
        // upload is abandoned through the same failure path.
        if (rid == null) {
            throw new MissingDataException();
        }
        QueryParam ridParam = new QueryParam("rid", rid);
        String vid = checkResponse.getVid();
        if (vid == null) {
            throw new MissingDataException();
        }
        QueryParam vidParam = new QueryParam("vid", vid);
        QueryParam serverHostParam = new QueryParam("serverHost", getServer().getServerHost());
        QueryParam durationParam = new QueryParam("duration", String.valueOf(duration));
        // The queries are sent in the order group, rid, vid, serverHost, duration.
        List<QueryParam> queries = CollectionsKt.listOf(groupParam, ridParam, vidParam, serverHostParam, durationParam);

        return new RecordingDataBundle(url, parts, queries);
    }

    private String readMetadata(String sessionName, String recordKey) throws UrlUnavailableException {
        // Only a null read is rejected; an empty metadata string passes and fails later when
        // parsed as JSON.
        String metadata = SdkStateHelper.readText(SdkStateHelper.getMetadataFile(false, sessionName, recordKey));
        if (metadata == null)
            throw new UrlUnavailableException();
        return metadata;
    }

    private long readRecordingDuration(String sessionName, String recordKey) throws DurationUnavailableException {
        CharSequence duration = SdkStateHelper.readText(SdkStateHelper.getDurationFile(false, sessionName, recordKey));
        // A whitespace-only file passes this check but trims to an empty string, so parseLong
        // throws NumberFormatException instead of DurationUnavailableException.
        if (duration == null || duration.length() == 0) {
            throw new DurationUnavailableException();
        }
        return Long.parseLong(StringsKt.trim(duration).toString());
    }

    private StringPart buildEventDataPart(String metadata) {
        return new StringPart("event_data", metadata);
    }

    private StringPart buildRecordDataPart(String recordKey, String metadata) {
        try {
            // The metadata must be a JSON object; RecordData is built from it together with
            // recordKey and serialised back to JSON through the lazily loaded converter.
            JSONObject recordDataJson = new JSONObject(metadata);
            RecordData recordData = RecordData.Companion.fromRecordJSON(recordKey, recordDataJson);
            return new StringPart("record_data", getJsonConversionHandler().toJson(recordData));
        } catch (Throwable th) {
            // The original throwable is rethrown unchanged, so a checked JSONException escapes
            // without being declared. sneakyThrow never returns, and the outer throw only
            // satisfies Java's rule that the method must end in a return or a throw.
            throw sneakyThrow(th);
        }
    }

    private FilePart buildVideoDataPart(String sessionName, String recordKey) {
        // The file is wrapped as is; its existence is not checked before the request is built.
        File videoFile = SdkStateHelper.getVideoFile(false, sessionName, recordKey);
        return new FilePart("video_data", videoFile);
    }

    /**
     * Called from BatchUploadCallback.onError. Only fallback uploads are retried later; after a
     * failed non-fallback upload the record's files are not deleted.
     */
    final void retryUpload(boolean fallback) {
        if (!fallback)
            return;
        getCacheHandler().retryLater();
    }

    /**
     * Batch upload
     */

    public final void uploadEventsBatch(File batchFile, File[] allEventFiles, EventsRequest eventsRequest, boolean fallback, String recordKey) {
        // batchFile may be null, in which case a successful non-fallback upload deletes
        // allEventFiles one by one.
        if (isUploadBlocked(fallback))
            return;
        EventsBatchBundle bundle;
        try {
            bundle = buildEventsBatchBundle(eventsRequest, fallback, recordKey);
        } catch (Exception e) {
            // When a bundle cannot be built, the batch is discarded: its file is deleted and the
            // cache cleared, with no retry.
            cleanupBatchFile(batchFile);
            return;
        }

        getSessionSyncManager().sendCurrentSession();
        // The anonymous listener captures fallback, batchFile and allEventFiles, so the response
        // handling acts on the same batch that was sent.
        getRestHandler().postEvents(bundle.getUrl(), bundle.getEvents(), bundle.getQueries(), new RestCallback<>(new RestCallback.Listener<GeneralResponse>() {
            @Override
            public void onSuccess(GeneralResponse result) {
                handleEventsBatchResponse(fallback, batchFile, allEventFiles);
            }

            @Override
            public void onFailure() {
                reportUploadFallback(fallback);
            }
        }));
    }

    /**
     * Errors while deleting are swallowed so that clearCache always runs.
     */
    private void cleanupBatchFile(File batchFile) {
        try {
            if (batchFile != null)
                SdkStateHelper.deleteFile(batchFile);
        } catch (Exception ignore) {
        }
        getCacheHandler().clearCache();
    }

    private void handleEventsBatchResponse(boolean fallback, File batchFile, File[] allEventFiles) {
        // In fallback mode only the batch file is removed, then the cache is cleared;
        // allEventFiles are left untouched.
        if (fallback) {
            if (batchFile != null) {
                SdkStateHelper.deleteFile(batchFile);
            }
            getCacheHandler().clearCache();
            return;
        }

        Logger.log(-1, TAG, "Upload events batch response batchPath=[" + batchFile + "]");
        // The batch file replaces the individual event files when present. Example: batchFile null
        // with three event files deletes all three.
        if (batchFile != null) {
            SdkStateHelper.deleteFile(batchFile);
        } else {
            SdkStateHelper.deleteFiles(allEventFiles);
        }
    }

    private EventsBatchBundle buildEventsBatchBundle(EventsRequest eventsRequest, boolean fallback, String recordKey) throws MissingDataException {
        // Uses getSessionInfo and getSessionRecord keyed by fallback and recordKey, not the
        // name-based lookups of the recording path.
        CheckResponse checkResponse = getSessionInfo(fallback);
        InitResponse initResponse = getSessionRecord(fallback, recordKey);
        if (checkResponse == null || initResponse == null)
            throw new MissingDataException();

        // Events go to the analytics writer host, a different host from the recording upload.
        String url = UrlBuilder.INSTANCE.buildEventsUrl(checkResponse.getAnalytics().getWriterHost());

        List<Event> events = eventsRequest.getEvents();
        String rid = initResponse.getRid();
        // rid, sid and vid must all be non-null; the API key and the store group are not checked.
        if (rid == null) {
            throw new MissingDataException();
        }
        QueryParam ridParam = new QueryParam("rid", rid);
        String sid = initResponse.getSid();
        if (sid == null) {
            throw new MissingDataException();
        }
        QueryParam sidParam = new QueryParam("sid", sid);
        String vid = checkResponse.getVid();
        if (vid == null) {
            throw new MissingDataException();
        }
        QueryParam vidParam = new QueryParam("vid", vid);
        QueryParam keyParam = new QueryParam("key", SdkPreferences.getApiKey());
        QueryParam groupParam = new QueryParam("group", checkResponse.getOptions().getStoreGroup());
        // The queries are sent in the order rid, sid, vid, key, group.
        List<QueryParam> queries = CollectionsKt.listOf(ridParam, sidParam, vidParam, keyParam, groupParam);

        return new EventsBatchBundle(url, events, queries);
    }

    /**
     * A failed request deletes nothing, so the batch stays on disk. Only fallback uploads schedule
     * a retry.
     */
    private void reportUploadFallback(boolean fallback) {
        Logger.warn(-1, TAG, "Upload events batch rest call failed -> fallback");
        if (fallback)
            getCacheHandler().retryLater();
    }

    /**
     * Common
     */

    private boolean isUploadBlocked(boolean fallback) {
        // Example: with null SDK options on a cellular connection, mobileUploadAllowed is false
        // and WiFi is off, so the upload is blocked and, in fallback mode, retried later.
        CheckResponse.SDKOptions options = SdkPreferences.getSdkOptions();
        // Missing SDK options count as mobile data not allowed, so only WiFi permits an upload.
        boolean mobileUploadAllowed = options != null && options.getMobileData();
        if (mobileUploadAllowed || NetworkHelper.isWifiConnected())
            return false;
        Logger.log(-1, TAG, "Cannot upload recording data -> no WIFI && mobile not allowed");
        if (fallback)
            getCacheHandler().retryLater();
        // true tells both upload methods to return without sending.
        return true;
    }

    private Server getServer() {
        // The Lazy fields are raw, so each getter casts the value to the dependency's type.
        return (Server) server$delegate.getValue();
    }

    private SessionSyncManager getSessionSyncManager() {
        return (SessionSyncManager) sessionSyncManager$delegate.getValue();
    }

    private RestHandler getRestHandler() {
        return (RestHandler) restHandler$delegate.getValue();
    }

    private JsonConversionHandler getJsonConversionHandler() {
        return (JsonConversionHandler) jsonConversionHandler$delegate.getValue();
    }

    // Rethrows any throwable without declaring it as checked
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the cast is erased and the
        // original throwable, checked or not, is thrown as is.
        throw (T) thrown;
    }

    /**
     * Checked base type for the build failures; each subclass names the input that was missing.
     */
    public static abstract class UploadException extends Exception {
    }

    public static final class UrlUnavailableException extends UploadException {
    }

    public static final class DurationUnavailableException extends UploadException {
    }

    public static final class MissingDataException extends UploadException {
    }

    /**
     * Immutable result of buildRecordingBundle: the upload URL, the multipart parts and the query
     * parameters, compared by value.
     */
    public static final class RecordingDataBundle {
        private final String url;
        private final List<? extends Part> parts;
        private final List<QueryParam> queries;

        public RecordingDataBundle(String url, List<? extends Part> parts, List<QueryParam> queries) {
            this.url = url;
            this.parts = parts;
            this.queries = queries;
        }

        public final String getUrl() {
            return this.url;
        }

        public final List<Part> getParts() {
            return (List<Part>) this.parts;
        }

        public final List<QueryParam> getQueries() {
            return this.queries;
        }

        /**
         * Each mask bit keeps a field from bundle instead of the argument: 1 for url, 2 for parts,
         * 4 for queries. Example: mask 5 keeps url and queries and takes parts from the argument.
         */
        public static RecordingDataBundle copy(RecordingDataBundle bundle, String url, List parts, List queries, int mask, Object marker) {
            if ((mask & 1) != 0) {
                url = bundle.url;
            }
            if ((mask & 2) != 0) {
                parts = bundle.parts;
            }
            if ((mask & 4) != 0) {
                queries = bundle.queries;
            }
            return bundle.copy(url, parts, queries);
        }

        public final RecordingDataBundle copy(String url, List<? extends Part> parts, List<QueryParam> queries) {
            return new RecordingDataBundle(url, parts, queries);
        }

        public final String component1() {
            return this.url;
        }

        public final List<Part> component2() {
            return (List<Part>) this.parts;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof RecordingDataBundle) {
                    RecordingDataBundle recordingDataBundle = (RecordingDataBundle) obj;
                    if (Intrinsics.areEqual(this.url, recordingDataBundle.url) && Intrinsics.areEqual(this.parts, recordingDataBundle.parts) && Intrinsics.areEqual(this.queries, recordingDataBundle.queries)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        public final List<QueryParam> component3() {
            return this.queries;
        }

        @Override
        public final int hashCode() {
            String url = this.url;
            // Each field is folded in with a factor of 31, and a null field adds 0, so a bundle
            // with all fields null hashes to 0.
            int result = (url != null ? url.hashCode() : 0) * 31;
            List parts = this.parts;
            int result2 = (result + (parts != null ? parts.hashCode() : 0)) * 31;
            List queries = this.queries;
            return result2 + (queries != null ? queries.hashCode() : 0);
        }

        @Override
        public final String toString() {
            return "RecordingDataBundle(url=" + this.url + ", parts=" + this.parts + ", queries=" + this.queries + ")";
        }
    }

    /**
     * Immutable result of buildEventsBatchBundle: the events URL, the events to post and the query
     * parameters, with the same value equality as RecordingDataBundle.
     */
    public static final class EventsBatchBundle {
        private final String url;
        private final List<Event> events;
        private final List<QueryParam> queries;

        public EventsBatchBundle(String url, List<? extends Event> events, List<QueryParam> queries) {
            this.url = url;
            this.events = (List<Event>) events;
            this.queries = queries;
        }

        public final String getUrl() {
            return this.url;
        }

        public final List<Event> getEvents() {
            return this.events;
        }

        public final List<QueryParam> getQueries() {
            return this.queries;
        }

        /**
         * The mask bits work as in RecordingDataBundle.copy: 1 keeps url, 2 keeps events, 4 keeps
         * queries.
         */
        public static EventsBatchBundle copy(EventsBatchBundle eventsBatchBundle, String url, List events, List queries, int mask, Object marker) {
            if ((mask & 1) != 0) {
                url = eventsBatchBundle.url;
            }
            if ((mask & 2) != 0) {
                events = eventsBatchBundle.events;
            }
            if ((mask & 4) != 0) {
                queries = eventsBatchBundle.queries;
            }
            return eventsBatchBundle.copy(url, events, queries);
        }

        public final EventsBatchBundle copy(String url, List<? extends Event> events, List<QueryParam> queries) {
            return new EventsBatchBundle(url, events, queries);
        }

        public final String component1() {
            return this.url;
        }

        public final List<Event> component2() {
            return this.events;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof EventsBatchBundle) {
                    EventsBatchBundle eventsBatchBundle = (EventsBatchBundle) obj;
                    if (Intrinsics.areEqual(this.url, eventsBatchBundle.url) && Intrinsics.areEqual(this.events, eventsBatchBundle.events) && Intrinsics.areEqual(this.queries, eventsBatchBundle.queries)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        public final List<QueryParam> component3() {
            return this.queries;
        }

        @Override
        public final int hashCode() {
            String url = this.url;
            // Same folding as RecordingDataBundle, with events in place of parts.
            int result = (url != null ? url.hashCode() : 0) * 31;
            List events = this.events;
            int result2 = (result + (events != null ? events.hashCode() : 0)) * 31;
            List queries = this.queries;
            return result2 + (queries != null ? queries.hashCode() : 0);
        }

        @Override
        public final String toString() {
            return "EventsBatchBundle(url=" + this.url + ", events=" + this.events + ", queries=" + this.queries + ")";
        }
    }

    /**
     * The class's simple name, used as the log tag for every message here.
     */
    private static final String TAG = RecordingUploader.class.getSimpleName();

    /**
     * The companion holds no state; its only constructor argument is a marker.
     */
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    // Property references for the lazily delegated dependencies
    static {
        // Builds a property reference for each of the four lazy dependencies, in the order the
        // delegate fields are declared, and stores them in $$delegatedProperties.
        PropertyReference1Impl serverProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(RecordingUploader.class), "server", "getServer()Lcom/cyvazo/sdk/smartlook/api/Server;");
        Reflection.property1(serverProperty);
        PropertyReference1Impl recorderApiHandlerProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(RecordingUploader.class), "recorderApiHandler", "getRecorderApiHandler()Lcom/cyvazo/sdk/smartlook/api/handlers/RecorderApiHandler;");
        Reflection.property1(recorderApiHandlerProperty);
        PropertyReference1Impl restHandlerProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(RecordingUploader.class), "restHandler", "getRestHandler()Lcom/cyvazo/sdk/smartlook/api/RestHandler;");
        Reflection.property1(restHandlerProperty);
        PropertyReference1Impl jsonConversionHandlerProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(RecordingUploader.class), "jsonConversionHandler", "getJsonConversionHandler()Lcom/cyvazo/sdk/smartlook/json/JsonConversionHandler;");
        Reflection.property1(jsonConversionHandlerProperty);
        $$delegatedProperties = new KProperty[]{serverProperty, recorderApiHandlerProperty, restHandlerProperty, jsonConversionHandlerProperty};
    }
}
