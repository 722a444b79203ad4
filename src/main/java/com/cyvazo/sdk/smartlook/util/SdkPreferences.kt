/*
 * Stores SDK state in one MODE_PRIVATE preferences file, reached through the Application on every
 * access. Writes go through edit, one commit per call. Reads return null or false when nothing was
 * saved. Server responses are saved as JSON text and parsed again on each read, so sid, consent,
 * options and visitor id come from the last saved response. The session name and SDK version are
 * not stored.
 */
package com.cyvazo.sdk.smartlook.util

import android.content.Context
import android.content.SharedPreferences
import com.cyvazo.sdk.smartlook.api.CheckResponse
import com.cyvazo.sdk.smartlook.api.InitResponse
import com.cyvazo.sdk.smartlook.core.ScreenInfo
import org.json.JSONObject

/**
 * The SDK's stored state, kept in the app's SharedPreferences. Each stored value has one key;
 * where the code reads a value under another name than it saves it, both names use that key.
 */
internal class SdkPreferences {

    companion object {
        /**
         * Reported by getSdkVersion and placed in AppInfoProvider's User-Agent.
         */
        private const val SDK_VERSION = "1.0.0"
        private const val FILE_NAME = "cyvazo_sdk_preferences"

        private const val API_KEY = "api_key"
        private const val USER_ID = "user_id"
        /**
         * Distinct from TRACKED_USER_PROPERTIES. This key holds the identity properties sent with
         * the user id; the other holds the event tracker's user properties, and clearProperties
         * removes only the latter.
         */
        private const val USER_PROPERTIES = "user_identity_properties"
        private const val UPDATE_PENDING = "update_pending"
        private const val CHECK_RESPONSE = "check_response"
        private const val INIT_RESPONSE = "init_response"
        private const val SETTINGS_LOADED = "settings_loaded"
        private const val SETTINGS_UPDATED = "settings_updated"
        private const val DEBUG_MODE = "debug_mode"
        private const val RECORDING_FLAG = "recording_flag"
        private const val CROSS_PLATFORM = "cross_platform"
        private const val APP_INFO = "app_info"
        private const val SESSION_PROPERTIES = "session_properties"
        private const val TRACKED_USER_PROPERTIES = "user_properties"

        private val preferences: SharedPreferences
            get() = AppInfoProvider.application().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

        /**
         * apply() makes the change visible to later reads at once and writes the file in the
         * background.
         */
        private fun edit(block: SharedPreferences.Editor.() -> Unit) = preferences.edit().apply(block).apply()

        @JvmStatic
        fun saveAppInfo(appInfo: JSONObject) = edit { putString(APP_INFO, appInfo.toString()) }

        @JvmStatic
        fun saveApiKey(apiKey: String) = edit { putString(API_KEY, apiKey) }

        @JvmStatic
        fun getApiKey(): String? = preferences.getString(API_KEY, null)

        @JvmStatic
        fun saveRecordingFlag(recordingFlag: Boolean) = edit { putBoolean(RECORDING_FLAG, recordingFlag) }

        @JvmStatic
        fun saveCrossPlatform(crossPlatform: Boolean) = edit { putBoolean(CROSS_PLATFORM, crossPlatform) }

        @JvmStatic
        fun saveDebugMode(enabled: Boolean) = edit { putBoolean(DEBUG_MODE, enabled) }

        @JvmStatic
        fun isDebugMode(): Boolean = preferences.getBoolean(DEBUG_MODE, false)

        // The user identity, sent as the user id and user properties of the update request.

        @JvmStatic
        fun saveUserId(userId: String?) = edit { putString(USER_ID, userId) }

        /**
         * saveUserId(null) removes the key, as putString with null does, so this then returns
         * null.
         */
        @JvmStatic
        fun getUserId(): String? = preferences.getString(USER_ID, null)

        /**
         * Takes the properties as already serialized text; null removes them.
         */
        @JvmStatic
        fun saveUserIdentityProperties(properties: String?) = edit { putString(USER_PROPERTIES, properties) }

        @JvmStatic
        fun getUserIdentityProperties(): String? = preferences.getString(USER_PROPERTIES, null)

        /**
         * Saved as a flag; isUpdatePending reads false until it is set.
         */
        @JvmStatic
        fun setUpdatePending(pending: Boolean) = edit { putBoolean(UPDATE_PENDING, pending) }

        @JvmStatic
        fun isUpdatePending(): Boolean = preferences.getBoolean(UPDATE_PENDING, false)

        // Server responses; sid, consent and SDK options are read out of them.

        @JvmStatic
        fun setCheckResponse(response: CheckResponse) = edit { putString(CHECK_RESPONSE, response.toJson().toString()) }

        /**
         * Private, so callers read single fields through getConsent, getSdkOptions and
         * getVisitorId. Each call re-reads and re-parses the saved text, which is null before any
         * response is saved.
         */
        private fun getCheckResponse(): CheckResponse? = CheckResponse.fromJson(preferences.getString(CHECK_RESPONSE, null))

        @JvmStatic
        fun setInitResponse(response: InitResponse) = edit { putString(INIT_RESPONSE, response.toJson().toString()) }

        @JvmStatic
        fun getInitResponse(): InitResponse? = InitResponse.fromJson(preferences.getString(INIT_RESPONSE, null))

        /**
         * Null when no parsed init response is available.
         */
        @JvmStatic
        fun getSid(): String? = getInitResponse()?.sid

        @JvmStatic
        fun getConsent(): CheckResponse.Consent? = getCheckResponse()?.consent

        @JvmStatic
        fun getSdkOptions(): CheckResponse.SDKOptions? = getCheckResponse()?.options

        /**
         * The visitor id the server gave in its last check response, or "" before the first one.
         */
        @JvmStatic
        fun getVisitorId(): String = getCheckResponse()?.vid ?: ""

        /**
         * Not stored: each call asks the session handler.
         */
        @JvmStatic
        fun getSessionName(): String = ScreenInfo.BusinessDependencies.getSessionHandler().getSessionName()

        @JvmStatic
        fun getSdkVersion(): String = SDK_VERSION

        /**
         * False until setSettingsLoaded(true) has been saved.
         */
        @JvmStatic
        fun isSettingsLoaded(): Boolean = preferences.getBoolean(SETTINGS_LOADED, false)

        @JvmStatic
        fun setSettingsLoaded(loaded: Boolean) = edit { putBoolean(SETTINGS_LOADED, loaded) }

        @JvmStatic
        fun setSettingsUpdated(updated: Boolean) = edit { putBoolean(SETTINGS_UPDATED, updated) }

        // Session and user properties of the event tracker.

        @JvmStatic
        fun loadSessionProperties(): String? = preferences.getString(SESSION_PROPERTIES, null)

        /**
         * Takes serialized text. loadSessionProperties returns it unchanged, or null once
         * clearProperties has run.
         */
        @JvmStatic
        fun saveSessionProperties(properties: String) = edit { putString(SESSION_PROPERTIES, properties) }

        @JvmStatic
        fun loadUserProperties(): String? = preferences.getString(TRACKED_USER_PROPERTIES, null)

        @JvmStatic
        fun saveUserProperties(properties: String) = edit { putString(TRACKED_USER_PROPERTIES, properties) }

        @JvmStatic
        fun clearProperties() = edit {
            // Both removals go in one commit, so session and user properties are cleared together;
            // the identity properties and the user id stay.
            remove(SESSION_PROPERTIES)
            remove(TRACKED_USER_PROPERTIES)
        }
    }
}
