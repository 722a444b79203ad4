/*
 * Turns a stream of MotionEvents into pointer-down, pointer-up, tap and scroll callbacks that
 * subclasses implement. dispatchTouch is the single entry point: it routes each event by masked
 * action to a handler, and the handlers share the per-gesture state in startPoints, lastPoints,
 * distance, tapCandidate and the screen offset. ACTION_DOWN must come first, since it creates the
 * maps and fixes the offset that the other handlers read; until the first one, move, up and
 * pointer-down events are ignored. Reported points are shifted to screen coordinates and truncated
 * to int.
 */
package com.cyvazo.sdk.smartlook.analytics.touch;

import android.view.MotionEvent;

import com.cyvazo.sdk.smartlook.analytics.model.Multitouch;
import com.cyvazo.sdk.smartlook.analytics.model.PointerTouch;
import com.cyvazo.sdk.smartlook.util.DeviceMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.collections.IntIterator;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Helper class which handles touch events and interprets these events as certain actions.
 * The actions are delegated to the abstract callbacks for further handling.
 */
public abstract class TouchGestureDetector {

    public static final Companion companion = new Companion(null);
    /**
     * Cumulative movement at or above which the current gesture stops being a tap.
     */
    private static final float tapSlop;
    /**
     * Cumulative movement that makes handleMove fire onScroll, after which the sum starts again
     * from zero.
     */
    private static final float scrollSlop;
    /**
     * Local position where each pointer went down, keyed by pointer id; replaced on each
     * ACTION_DOWN and null until the first one.
     */
    private Map<Integer, FloatPoint> startPoints;
    /**
     * Last local position seen for each pointer id, used by handleMove as the base for the next
     * step.
     */
    private Map<Integer, FloatPoint> lastPoints;

    /**
     * Movement summed over all pointers since the gesture began or since the last scroll callback.
     */
    private float distance;
    private boolean tapCandidate;
    
    /**
     * Raw minus local coordinates of the first pointer at ACTION_DOWN, added to every reported
     * point; e.g. rawX 300 and x 100 give 200, so a later x of 50 is reported as 250.
     */
    private float offsetX;
    private float offsetY;

    /**
     * Callbacks for the recognised gestures
     */

    protected abstract void onPointerDown(Multitouch multitouchEvent);

    protected abstract void onPointerUp(Multitouch multitouchEvent);

    protected abstract void onTap(Multitouch multitouchEvent);

    protected abstract void onScroll(Multitouch multitouchEvent);

    /**
     * Starts a new gesture from pointer index 0; the fresh maps drop all state from the previous
     * gesture, and the offset set here holds for the whole gesture.
     */
    private void handleDown(MotionEvent event) {
        int pointerId = event.getPointerId(0);
        float x = event.getX(0);
        float y = event.getY(0);

        offsetX = event.getRawX() -  x;
        offsetY = event.getRawY() - y;

        startPoints = new HashMap<>();
        lastPoints = new HashMap<>();
        startPoints.put(pointerId, new FloatPoint(x, y));
        lastPoints.put(pointerId, new FloatPoint(x, y));
        distance = 0.0F;
        tapCandidate = true;
    }

    /**
     * Adds each pointer's step from its last position to the shared sum and fires onScroll
     * whenever the sum reaches scrollSlop. A pointer with no last position adds nothing on this
     * move but is recorded for the next.
     */
    private void handleMove(MotionEvent event) {
        Iterator<Integer> it = pointerRange(event).iterator();
        while (it.hasNext()) {
            int pointer = ((IntIterator) it).nextInt();
            // Guards a move that arrives before any ACTION_DOWN.
            if (startPoints == null || lastPoints == null) {
                break;
            }

            int pointerId = event.getPointerId(pointer);

            FloatPoint point = new FloatPoint(event.getX(pointer), event.getY(pointer));
            FloatPoint prevPoint = lastPoints.get(pointerId);
            if (prevPoint != null) {
                distance += distance(prevPoint, point);
            }

            // Once cleared, tapCandidate stays false until the next ACTION_DOWN, because the
            // scroll reset below does not restore it.
            if (tapCandidate && distance >= tapSlop) {
                tapCandidate = false;
            }

            // Example: with scrollSlop 0.14 and steps of 0.1, the second step brings the sum to
            // 0.2, fires onScroll with all current pointers and resets the sum to 0.
            if (distance >= scrollSlop) {
                distance = 0.0F;
                onScroll(new Multitouch(toPoints(event)));
            }

            // Stored after the step is measured, so the next move measures from this position.
            lastPoints.put(pointerId, point);
        }
    }

    /**
     * Ends the gesture on ACTION_UP or ACTION_CANCEL: a tap reports the stored down positions of
     * every pointer seen, while any other gesture reports the event's current pointers as a final
     * scroll.
     */
    private void handleUp(MotionEvent event) {
        Map<Integer, FloatPoint> points = startPoints;
        if (points == null) return;
        if (tapCandidate)
            onTap(new Multitouch(collectPoints(points)));
        else
            onScroll(new Multitouch(toPoints(event)));
    }

    /**
     * Takes the pointer at the action index as the one that went down. The same FloatPoint goes in
     * both maps, which is harmless because points are only replaced, never mutated.
     */
    private void handlePointerDown(MotionEvent event) {
        // Ignored until an ACTION_DOWN has created the maps.
        if (startPoints != null && lastPoints != null) {
            int pointer = event.getActionIndex();
            int pointerId = event.getPointerId(pointer);
            FloatPoint point = new FloatPoint(event.getX(pointer), event.getY(pointer));
            startPoints.put(pointerId, point);
            lastPoints.put(pointerId, point);
            onPointerDown(new Multitouch(toPoints(event)));
        }
    }

    /**
     * Reports every pointer still in the event, the lifting one included; this runs even before
     * any ACTION_DOWN, with an offset of zero.
     */
    private void handlePointerUp(MotionEvent event) {
        onPointerUp(new Multitouch(toPoints(event)));
    }

    /**
     * One PointerTouch per pointer index, in index order; the int cast truncates toward zero, e.g.
     * 10.7 plus an offset of 0 gives 10.
     */
    private List<PointerTouch> toPoints(MotionEvent event) {
        List<PointerTouch> list = new ArrayList<>();

        Iterator<Integer> it = pointerRange(event).iterator();
        while (it.hasNext()) {
            int pointer = ((IntIterator) it).nextInt();
            int pointerId = event.getPointerId(pointer);
            list.add(new PointerTouch((int) (event.getX(pointer) + offsetX), (int) (event.getY(pointer)+offsetY), pointerId));
        }
        return list;
    }

    /**
     * Any action other than the five below is ignored.
     */
    protected final void dispatchTouch(MotionEvent event) {

        // Masking with ACTION_MASK drops the pointer-index bits, so POINTER_DOWN and POINTER_UP match
        // for any index.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                handleDown(event);
                break;

            case MotionEvent.ACTION_MOVE:
                handleMove(event);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handleUp(event);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                handlePointerDown(event);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event);
                break;
        }
    }

    /**
     * Indices from 0 up to but excluding getPointerCount(); callers cast its iterator to
     * IntIterator to read primitive ints.
     */
    private IntRange pointerRange(MotionEvent event) {
        return RangesKt.until(0, event.getPointerCount());
    }

    /**
     * Euclidean length of the step, e.g. from (0,0) to (3,4) it is 5.
     */
    private float distance(FloatPoint from, FloatPoint to) {
        return (float) Math.hypot(Math.abs(to.getX() - from.getX()), Math.abs(to.getY() - from.getY()));
    }

    /**
     * Converts stored local positions to screen PointerTouch objects in the map's iteration order,
     * which HashMap does not define; null values are skipped.
     */
    private List<PointerTouch> collectPoints(Map<Integer, FloatPoint> map) {
        List<PointerTouch> result = new ArrayList<PointerTouch>();

        for (Map.Entry<Integer, FloatPoint> entry: map.entrySet()) {
            int pointerId = entry.getKey();
            FloatPoint point = entry.getValue();
            if (point != null) {
                result.add(new PointerTouch((int) (point.getX() + offsetX), (int) (point.getY() + offsetY), pointerId));
            }
        }

        return result;
    }

    /**
     * Mutable float pair with value equality, used as the position values in both maps.
     */
    private final static class FloatPoint {

        private float x;
        private float y;

        public FloatPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void setX(float x) {
            this.x = x;
        }

        public void setY(float y) {
            this.y = y;
        }

        /**
         * Bit 1 of mask keeps the current x and bit 2 keeps the current y. unused is ignored.
         */
        public static /* synthetic */ FloatPoint copy$default(FloatPoint floatPoint, float x, float y, int mask, Object unused) {
            if ((mask & 1) != 0) {
                x = floatPoint.x;
            }

            if ((mask & 2) != 0) {
                y = floatPoint.y;
            }

            return floatPoint.copy(x, y);
        }

        public final FloatPoint copy(float x, float y) {
            return new FloatPoint(x, y);
        }

        public float component1() {
            return this.x;
        }

        public float component2() {
            return this.y;
        }

        /**
         * Float.compare makes NaN equal to NaN and 0.0 differ from -0.0, which matches the
         * floatToIntBits-based hashCode below.
         */
        public boolean equals(Object other) {
            return this == other || (other instanceof FloatPoint && Float.compare(this.x, ((FloatPoint)other).x) == 0 && Float.compare(this.y, ((FloatPoint)other).y) == 0);
        }

        public int hashCode() {
            return Float.floatToIntBits(this.x) * 31 + Float.floatToIntBits(this.y);
        }

        public String toString() {
            return "FloatPoint(x=" + this.x + ", y=" + this.y + ")";
        }
    }

    static {
        // Computed once at class load, e.g. a density of 2 gives tapSlop 0.06 and scrollSlop 0.14.
        tapSlop = DeviceMetrics.density() * 0.03f;
        scrollSlop = DeviceMetrics.density() * 0.07f;
    }

    public static final class Companion {

        private Companion() {}

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
