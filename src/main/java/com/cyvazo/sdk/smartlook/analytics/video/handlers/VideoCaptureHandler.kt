/*
 * Runs a repeating task on the main looper that grabs the current activity's masked frame,
 * converts it to NV12 and feeds it to an H.264 MediaCodec encoder whose output is muxed into an
 * MP4 file. start must come first, because it sets the session name and record index that
 * openEncoder needs for the file, and the time base for presentation timestamps. The first encoded
 * frame lazily opens the encoder, the muxer and the video size, which encode, drain and stop then
 * share. stop finishes the stream, releases both, and resets the state for the next start.
 */
package com.cyvazo.sdk.smartlook.analytics.video.handlers

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import com.cyvazo.sdk.smartlook.analytics.capture.screen.ScreenshotMasker
import com.cyvazo.sdk.smartlook.analytics.capture.screen.VideoSize
import com.cyvazo.sdk.smartlook.analytics.video.config.SamplingConfig
import com.cyvazo.sdk.smartlook.core.ScreenInfo.BusinessDependencies
import com.cyvazo.sdk.smartlook.util.LogFormatter
import com.cyvazo.sdk.smartlook.util.SdkStateHelper

/**
 * Captures the screen into the record's video: at the sampling rate the current activity's root
 * view is drawn into a bitmap, its sensitive views masked, the frame scaled to the video size and
 * encoded as H.264 into the record's video file. Frames are taken only while recording is
 * allowed by the server.
 */
class VideoCaptureHandler {

    /**
     * Capture runs on the main looper, where the view hierarchy can be drawn; start, stop and the
     * task all schedule or cancel through it.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val sessionHandler by lazy { BusinessDependencies.getSessionHandler() }
    private val lifecycleHandler by lazy { BusinessDependencies.getScreenLifecycleHandler() }

    private var sessionName: String? = null
    private var recordIndex = 0
    private var encoder: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var videoSize: VideoSize? = null
    /**
     * Muxer track index; it is -1 until drain sees the encoder's output format.
     */
    private var track = -1
    private var muxerStarted = false
    /**
     * Counts samples written since the encoder opened; stop reports a video only when this is
     * above zero.
     */
    private var samplesWritten = 0
    /**
     * Uptime in ms at start, the zero point of every presentation timestamp.
     */
    private var startUptime = 0L

    private val captureTask = object : Runnable {
        override fun run() {
            try {
                lifecycleHandler.getCurrentActivity()?.let { activity -> captureFrame(activity)?.let { encode(it) } }
            } catch (e: Exception) {
                LogFormatter.logException(-1, TAG, e)
            }
            // Reschedules itself even after a failed frame, so one exception does not end the
            // capture. The interval is whole milliseconds: rate 4 gives 250 ms, rate 3 gives 333
            // ms.
            mainHandler.postDelayed(this, 1000L / SamplingConfig.getRate())
        }
    }

    fun start(sessionName: String, recordIndex: Int) {
        // Finishes any video of the previous record first, and drops its result.
        stop()
        this.sessionName = sessionName
        this.recordIndex = recordIndex
        startUptime = SystemClock.uptimeMillis()
        mainHandler.postDelayed(captureTask, 1000L / SamplingConfig.getRate())
    }

    /**
     * Stops the capture and finishes the video; returns whether the record's video file holds
     * any frame.
     */
    fun stop(): Boolean {
        mainHandler.removeCallbacks(captureTask)
        // No encoder means no frame was encoded since start, so there is no file to finish.
        val codec = encoder ?: return false
        try {
            val input = codec.dequeueInputBuffer(TIMEOUT_US)
            // An empty input buffer flagged end of stream tells the encoder to flush; drain(true)
            // then waits for the remaining output, up to its attempt limit.
            if (input >= 0) codec.queueInputBuffer(input, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(true)
        } catch (e: Exception) {
            LogFormatter.logException(-1, TAG, e)
        }
        // Taken before release: a started muxer with at least one sample means the file holds a
        // frame.
        val written = muxerStarted && samplesWritten > 0
        try {
            codec.stop()
            codec.release()
            // A muxer that never saw a format change was never started, so it is only released,
            // because MediaMuxer.stop throws when not started.
            if (muxerStarted) muxer?.stop()
            muxer?.release()
        } catch (e: Exception) {
            LogFormatter.logException(-1, TAG, e)
        }
        // Reset even after failures, so the next frame opens a fresh encoder and file.
        encoder = null
        muxer = null
        videoSize = null
        muxerStarted = false
        samplesWritten = 0
        track = -1
        return written
    }

    /**
     * Draws the activity's root view with the session's sensitive views, views of ignored
     * classes and excluded views masked; null while recording is not allowed or before layout.
     */
    fun captureFrame(activity: Activity): Bitmap? {
        if (!sessionHandler.isRecordingAllowed()) return null
        val root = activity.window.decorView as? ViewGroup ?: return null
        // Before the first layout the root has no size and cannot back a bitmap.
        if (root.width == 0 || root.height == 0) return null
        // Full size at 4 bytes a pixel: a 1080 by 2400 root takes about 10 MB before scaling.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Two rect lists come from different view sets and go to drawMasks separately: sensitive
        // views and ignored classes here, excluded views on the next line.
        val maskRects = ScreenshotMasker.collectRects(root, emptyList(), sessionHandler.sensitiveViews, sessionHandler.ignoredClasses)
        val hintRects = ScreenshotMasker.collectRects(root, sessionHandler.excludedViews, emptyList(), emptyList())
        return ScreenshotMasker.drawMasks(bitmap, maskRects, hintRects)
    }

    private fun encode(frame: Bitmap) {
        // The first frame of a record fixes the size, and later frames are scaled to it, since the
        // encoder was configured with that size.
        val size = videoSize ?: ScreenshotMasker.INSTANCE.computeScaledSize(ScreenshotMasker.INSTANCE.getMaxVideoSize(), frame)
        if (size.width == 0 || size.height == 0) return
        val codec = encoder ?: openEncoder(size)
        val yuv = toNv12(ScreenshotMasker.INSTANCE.scaleBitmap(frame, size))
        val timeUs = presentationTimeUs()
        // A frame larger than one input buffer is queued across several.
        var offset = 0
        var attempts = 0
        // Only failed dequeues count as attempts, so a frame is dropped after 50 waits of 10 ms
        // each.
        while (offset < yuv.size && attempts < MAX_DRAIN_ATTEMPTS) {
            val input = codec.dequeueInputBuffer(TIMEOUT_US)
            if (input >= 0) {
                val buffer = codec.getInputBuffer(input)!!
                buffer.clear()
                val length = minOf(buffer.remaining(), yuv.size - offset)
                buffer.put(yuv, offset, length)
                codec.queueInputBuffer(input, 0, length, timeUs, 0)
                offset += length
            } else {
                attempts++
            }
            // Emptying output after each step hands buffers back to the encoder, so later
            // dequeueInputBuffer calls can succeed.
            drain(false)
        }
    }

    private fun openEncoder(size: VideoSize): MediaCodec {
        val format = MediaFormat.createVideoFormat(MIME_TYPE, size.width, size.height).apply {
            // The byte layout toNv12 produces matches the semi-planar YUV 4:2:0 format declared
            // here.
            setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
            setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
            setInteger(MediaFormat.KEY_FRAME_RATE, SamplingConfig.getRate())
            // One key frame per second of video.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }
        val codec = MediaCodec.createEncoderByType(MIME_TYPE)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        val file = SdkStateHelper.getVideoFile(true, sessionName!!, recordIndex.toString())
        // The muxer is created here but started only in drain, once the encoder reports its output
        // format.
        muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        encoder = codec
        videoSize = size
        return codec
    }

    /**
     * Moves the encoded output into the muxer; at the end of stream it waits for the last buffer.
     */
    private fun drain(endOfStream: Boolean) {
        val codec = encoder ?: return
        val info = MediaCodec.BufferInfo()
        var attempts = 0
        while (attempts < MAX_DRAIN_ATTEMPTS) {
            // Ordinary drains poll without waiting and return at the first empty poll. The
            // end-of-stream drain waits 10 ms a poll and gives up after 50 empty polls, about half
            // a second.
            val index = codec.dequeueOutputBuffer(info, if (endOfStream) TIMEOUT_US else 0L)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> if (endOfStream) attempts++ else return
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The track needs the encoder's actual output format, which exists only from
                    // this point, so no sample can be written earlier.
                    track = muxer!!.addTrack(codec.outputFormat)
                    muxer!!.start()
                    muxerStarted = true
                }
                index >= 0 -> {
                    // Codec-config buffers are not written as samples, because the track was added
                    // from the output format.
                    val config = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (muxerStarted && !config && info.size > 0) {
                        muxer!!.writeSampleData(track, codec.getOutputBuffer(index)!!, info)
                        samplesWritten++
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    /**
     * For example, 1,250 ms after start gives 1,250,000 µs.
     */
    private fun presentationTimeUs() = (SystemClock.uptimeMillis() - startUptime) * 1000L

    /**
     * Converts the frame to NV12: the full-size Y plane, then interleaved U and V at half size.
     */
    private fun toNv12(frame: Bitmap): ByteArray {
        val width = frame.width
        val height = frame.height
        val pixels = IntArray(width * height).also { frame.getPixels(it, 0, width, 0, 0, width, height) }
        // Y takes width×height bytes and U plus V a half of that: a 4×2 frame gives 8 Y bytes,
        // then 4 UV bytes, 12 in all.
        val yuv = ByteArray(width * height * 3 / 2)
        var uvIndex = width * height
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = pixels[y * width + x]
                val r = Color.red(pixel)
                val g = Color.green(pixel)
                val b = Color.blue(pixel)
                // Integer BT.601 limited-range luma. White (255,255,255) gives (56100+128)>>8 =
                // 219, plus 16 = 235; black gives 16.
                yuv[y * width + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255).toByte()
                // Chroma is taken from the top-left pixel of each 2×2 block, U then V.
                if (y % 2 == 0 && x % 2 == 0) {
                    // For white or any gray the coefficients cancel, so U and V both come out 128.
                    yuv[uvIndex++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                    yuv[uvIndex++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                }
            }
        }
        return yuv
    }

    companion object {
        private val TAG = VideoCaptureHandler::class.java.simpleName
        private const val MIME_TYPE = "video/avc"
        private const val BIT_RATE = 500_000
        private const val TIMEOUT_US = 10_000L
        private const val MAX_DRAIN_ATTEMPTS = 50
    }
}
