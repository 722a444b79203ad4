/*
 * Hands out the SDK's handlers through static getters that all route through one synchronized
 * cache keyed by class. Each handler type is built on its first request, and that same instance
 * goes to every later caller on any thread. Nothing is created up front: the server object, for
 * example, exists only once getServer is first called.
 */
package com.cyvazo.sdk.smartlook.core;

import com.cyvazo.sdk.smartlook.analytics.CacheHandler;
import com.cyvazo.sdk.smartlook.analytics.SessionHandler;
import com.cyvazo.sdk.smartlook.analytics.error.ANRTrackingHandler;
import com.cyvazo.sdk.smartlook.analytics.error.CrashTrackingHandler;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;
import com.cyvazo.sdk.smartlook.analytics.video.handlers.ScreenLifecycleHandler;
import com.cyvazo.sdk.smartlook.analytics.video.handlers.VideoCaptureHandler;
import com.cyvazo.sdk.smartlook.api.RestHandler;
import com.cyvazo.sdk.smartlook.api.Server;
import com.cyvazo.sdk.smartlook.json.JsonConversionHandler;
import com.cyvazo.sdk.smartlook.session.RecordingUploader;
import com.cyvazo.sdk.smartlook.session.SessionSyncManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The SDK's one dependency container.
 */
public final class ScreenInfo {

    private ScreenInfo() {
    }

    /**
     * Creates each handler once, on its first request, and hands out that same instance after.
     */
    public static final class BusinessDependencies {
        /**
         * Keyed by the requested class; written only under provide's lock.
         */
        private static final Map<Class<?>, Object> instances = new HashMap<>();

        private BusinessDependencies() {
        }

        /**
         * Synchronized on the class, so two threads asking at once still get one instance. The
         * factory runs under the lock, and a constructor that asks for another handler re-enters
         * the lock on the same thread without deadlock.
         */
        private static synchronized <T> T provide(Class<T> type, Supplier<T> factory) {
            Object instance = instances.get(type);
            // A factory that returns null stores nothing, so it is called again on the next
            // request, and cast passes the null through.
            if (instance == null) {
                instance = factory.get();
                instances.put(type, instance);
            }
            // cast checks that the stored object has the requested type; each getter pairs its
            // class with that class's constructor, so the check passes.
            return type.cast(instance);
        }

        public static CrashTrackingHandler getCrashTrackingHandler() {
            return provide(CrashTrackingHandler.class, CrashTrackingHandler::new);
        }

        public static ANRTrackingHandler getAnrTrackingHandler() {
            return provide(ANRTrackingHandler.class, ANRTrackingHandler::new);
        }

        public static ScreenLifecycleHandler getScreenLifecycleHandler() {
            return provide(ScreenLifecycleHandler.class, ScreenLifecycleHandler::new);
        }

        public static VideoCaptureHandler getVideoCaptureHandler() {
            return provide(VideoCaptureHandler.class, VideoCaptureHandler::new);
        }

        public static EventTracker getTracker() {
            return provide(EventTracker.class, EventTracker::new);
        }

        public static SessionHandler getSessionHandler() {
            return provide(SessionHandler.class, SessionHandler::new);
        }

        public static CacheHandler getCacheHandler() {
            return provide(CacheHandler.class, CacheHandler::new);
        }

        public static SessionSyncManager getSessionSyncManager() {
            return provide(SessionSyncManager.class, SessionSyncManager::new);
        }

        public static RecordingUploader getRecordingUploader() {
            return provide(RecordingUploader.class, RecordingUploader::new);
        }

        public static RestHandler getRestHandler() {
            return provide(RestHandler.class, RestHandler::new);
        }

        public static JsonConversionHandler getJsonConversionHandler() {
            return provide(JsonConversionHandler.class, JsonConversionHandler::new);
        }

        public static Server getServer() {
            return provide(Server.class, Server::new);
        }
    }
}
