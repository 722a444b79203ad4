/*
 * Plain JUnit checks of the JSON models. They cover which keys each fromJson needs, what it
 * defaults when optional keys are missing, and that toJson output parses back to an equal object.
 * They also cover how JsonKeyValidator treats required, optional, unknown and malformed input.
 */
package com.cyvazo.sdk.smartlook.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cyvazo.sdk.smartlook.analytics.capture.screen.VideoSize;
import com.cyvazo.sdk.smartlook.analytics.event.Event;
import com.cyvazo.sdk.smartlook.analytics.model.Multitouch;
import com.cyvazo.sdk.smartlook.analytics.model.PointerTouch;
import com.cyvazo.sdk.smartlook.api.CheckResponse;
import com.cyvazo.sdk.smartlook.api.GeneralResponse;
import com.cyvazo.sdk.smartlook.api.InitResponse;
import com.cyvazo.sdk.smartlook.interceptors.headers.InterceptedHeader;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class JsonModelsTest {
    /**
     * A complete SDK options block, reused by the check-response cases; an options block with only
     * storeGroup is rejected at the end of the first test.
     */
    private static final String OPTIONS = "{\"storeGroup\":\"g\",\"mobileFramerate\":2,\"mobileBitrate\":1,"
            + "\"mobileTargetHeight\":720,\"maxRecordDuration\":60,\"mobileData\":true}";

    @Test
    public void checkResponseNeedsOptionsAndConsentButNotTheHostBlocks() throws JSONException {
        // The recording block is ok and the analytics block is not, so the two allowed flags must
        // differ.
        CheckResponse full = CheckResponse.Companion.fromJson("{\"ok\":true,\"vid\":\"v1\",\"options\":" + OPTIONS
                + ",\"consent\":{\"api\":true},\"recording\":{\"ok\":true,\"writerHost\":\"http://w\"},"
                + "\"analytics\":{\"ok\":false,\"writerHost\":\"http://w\"}}");
        assertEquals("v1", full.getVid());
        assertTrue(full.getOk() && full.isRecordingAllowed() && full.getConsent().getApi());
        assertFalse(full.isAnalyticsAllowed());
        // Writing the response out and reading it back must give an equal object.
        assertEquals(full, CheckResponse.Companion.fromJson(full.toJson().toString()));

        // With only options and consent, vid comes back null and ok, the recording flag and
        // consent api all come back false.
        CheckResponse bare = CheckResponse.Companion.fromJson("{\"options\":" + OPTIONS + ",\"consent\":{}}");
        assertNull(bare.getVid());
        assertFalse(bare.getOk() || bare.isRecordingAllowed() || bare.getConsent().getApi());

        // Options and consent are each required, and an options block missing its other fields is
        // rejected too.
        assertThrows(JSONException.class, () -> CheckResponse.Companion.fromJson("{\"consent\":{}}"));
        assertThrows(JSONException.class, () -> CheckResponse.Companion.fromJson("{\"options\":" + OPTIONS + "}"));
        assertThrows(JSONException.class, () -> CheckResponse.Companion.fromJson(
                "{\"options\":{\"storeGroup\":\"g\"},\"consent\":{}}"));
    }

    @Test
    public void initAndGeneralResponsesReadOk() throws JSONException {
        // With no ok key, InitResponse reads ok as false and playUrl as null, while
        // GeneralResponse throws when ok is missing.
        InitResponse init = InitResponse.Companion.fromJson("{\"sid\":\"s\",\"rid\":\"r\"}");
        assertEquals("s", init.getSid());
        assertEquals("r", init.getRid());
        assertNull(init.getPlayUrl());
        assertFalse(init.getOk());
        assertTrue(GeneralResponse.Companion.fromJson("{\"ok\":true}").getOk());
        assertThrows(JSONException.class, () -> GeneralResponse.Companion.fromJson("{\"error\":\"e\"}"));
        // The cast selects the String overload; null input gives null rather than an exception.
        assertNull(InitResponse.Companion.fromJson((String) null));
    }

    @Test
    public void eventReadsBackWhatItWrites() throws JSONException {
        // A twelve-argument event with both JSON objects set, so the round trip covers every
        // field.
        Event event = new Event("tap", "id1", "Main", List.of("Button"), "v", 5L, 7L, 9L,
                new JSONObject().put("k", "v"), new JSONObject(), "custom", "mobile");
        JSONObject json = event.toJson();
        // Reading back through fromJsonArray and writing again must give identical text.
        assertEquals(json.toString(), Event.Companion.fromJsonArray(new JSONArray().put(json)).get(0).toJson().toString());
        // A missing value reads as an empty string, but a missing time makes fromJson throw.
        json.remove("value");
        assertEquals("", Event.Companion.fromJson(json).getValue());
        json.remove("time");
        assertThrows(JSONException.class, () -> Event.Companion.fromJson(json));
    }

    @Test
    public void smallModelsRoundTripAndRejectMissingKeys() throws JSONException {
        VideoSize size = VideoSize.Companion.fromJson("{\"width\":320,\"height\":640}");
        assertEquals(320, size.getWidth());
        assertEquals(640, size.getHeight());
        // Height is required, so width alone is rejected.
        assertThrows(JSONException.class, () -> VideoSize.Companion.fromJson("{\"width\":320}"));

        InterceptedHeader header = InterceptedHeader.Companion.fromJson("{\"name\":\"Accept\",\"value\":\"*/*\"}");
        assertEquals(new InterceptedHeader("Accept", "*/*"), header);
        // A header with a null value writes JSON that fromJson rejects, so the value must be
        // present for it to read.
        assertThrows(JSONException.class, () -> InterceptedHeader.Companion.fromJson(
                new InterceptedHeader("Accept", null).toJson()));

        Multitouch touch = new Multitouch(List.of(new PointerTouch(1, 2, 0), new PointerTouch(3, 4, 1)), 99L);
        assertEquals(touch, Multitouch.Companion.fromJson(touch.toJson()));
        // An object holding only time lacks the pointers and is rejected.
        assertThrows(JSONException.class, () -> Multitouch.Companion.fromJson(new JSONObject().put("time", 1)));
    }

    @Test
    public void keyValidatorChecksRequiredAndKnownKeys() {
        JsonKeyValidator validator = JsonKeyValidator.instance;
        List<JsonName> recording = CheckResponse.RecordingSettings.Companion.getCONSISTENCY_LIST();
        // Both required recording keys pass, and adding the known optional key sensitive still
        // passes.
        assertTrue(validator.validateKeys("{\"ok\":true,\"writerHost\":\"w\"}", recording));
        assertTrue(validator.validateKeys("{\"ok\":true,\"writerHost\":\"w\",\"sensitive\":true}", recording));
        // A missing required key fails, and so does an unknown extra key.
        assertFalse(validator.validateKeys("{\"ok\":true}", recording));
        assertFalse(validator.validateKeys("{\"ok\":true,\"writerHost\":\"w\",\"extra\":1}", recording));
        // Empty input passes, while malformed JSON fails instead of throwing.
        assertTrue(validator.validateKeys("", recording));
        assertFalse(validator.validateKeys("{not json", recording));
        // Consent has no required keys, so {} passes; SDK options has some, so {} fails.
        assertTrue(validator.validateKeys("{}", CheckResponse.Consent.Companion.getCONSISTENCY_LIST()));
        assertFalse(validator.validateKeys("{}", CheckResponse.SDKOptions.Companion.getCONSISTENCY_LIST()));
    }
}
