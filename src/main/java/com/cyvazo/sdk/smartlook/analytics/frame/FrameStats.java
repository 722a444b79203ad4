/*
 * Holds one aggregated frame report. The frame count, janky count and janky percent are fixed at
 * creation, while five per-frame average durations in milliseconds can be changed later. It offers
 * value equality, positional component accessors and copy helpers, and formats itself as a
 * multi-line text summary.
 */
package com.cyvazo.sdk.smartlook.analytics.frame;

public final class FrameStats {
    private final int frameCount;
    private final int jankyFrames;
    private final float jankyPercent;
    /**
     * The averages are mutable, and equals and hashCode read them. Changing one after the object
     * is used as a hash key makes later lookups miss it.
     */
    private float averageRenderDuration;
    private float averageLayoutDuration;
    private float averageDrawDuration;
    private float averageGpuDuration;
    private float averageAnimationDuration;
    
    /**
     * Stores the values as given with no checks, so NaN averages from a period with no frames pass
     * straight through.
     */
    public FrameStats(int frameCount, int jankyFrames, float jankyPercent, float averageRenderDuration, float averageLayoutDuration, float averageDrawDuration, float averageGpuDuration, float averageAnimationDuration) {
        this.frameCount = frameCount;
        this.jankyFrames = jankyFrames;
        this.jankyPercent = jankyPercent;
        this.averageRenderDuration = averageRenderDuration;
        this.averageLayoutDuration = averageLayoutDuration;
        this.averageDrawDuration = averageDrawDuration;
        this.averageGpuDuration = averageGpuDuration;
        this.averageAnimationDuration = averageAnimationDuration;
    }
    
    public final int getFrameCount() {
        return this.frameCount;
    }
    
    public final int getJankyFrames() {
        return this.jankyFrames;
    }
    
    public final float getJankyPercent() {
        return this.jankyPercent;
    }
    
    public final float getAverageRenderDuration() {
        return this.averageRenderDuration;
    }
    
    public final float getAverageLayoutDuration() {
        return this.averageLayoutDuration;
    }
    
    public final float getAverageDrawDuration() {
        return this.averageDrawDuration;
    }
    
    public final float getAverageGpuDuration() {
        return this.averageGpuDuration;
    }
    
    public final float getAverageAnimationDuration() {
        return this.averageAnimationDuration;
    }
    
    @Override
    public String toString() {
        int frameCount = this.frameCount;
        int jankyFrames = this.jankyFrames;
        // Each float is formatted to two decimals in the default locale, so 16.666 prints as
        // 16.67, NaN prints as NaN, and some locales use a comma as the separator.
        String jankyPercentText = String.format("%.2f", this.jankyPercent);
        String renderText = String.format("%.2f", this.averageRenderDuration);
        String layoutText = String.format("%.2f", this.averageLayoutDuration);
        String drawText = String.format("%.2f", this.averageDrawDuration);
        String gpuText = String.format("%.2f", this.averageGpuDuration);
        String animationText = String.format("%.2f", this.averageAnimationDuration);
        return "frames rendered: " + frameCount + "\njanky frames: " + jankyFrames + " (" + jankyPercentText
                + "% of all frames)\naverage render duration: " + renderText + " ms\naverage layout measure duration: " + layoutText
                + " ms\naverage draw duration: " + drawText + " ms\naverage GPU commands duration: " + gpuText
                + " ms\naverage animation duration: " + animationText + " ms\n";
    }
    
    public final void setAverageRenderDuration(float averageRenderDuration) {
        this.averageRenderDuration = averageRenderDuration;
    }
    
    public final void setAverageLayoutDuration(float averageLayoutDuration) {
        this.averageLayoutDuration = averageLayoutDuration;
    }
    
    public final void setAverageDrawDuration(float averageDrawDuration) {
        this.averageDrawDuration = averageDrawDuration;
    }
    
    public final void setAverageGpuDuration(float averageGpuDuration) {
        this.averageGpuDuration = averageGpuDuration;
    }
    
    public final void setAverageAnimationDuration(float averageAnimationDuration) {
        this.averageAnimationDuration = averageAnimationDuration;
    }
    
    // Copies the stats, taking each value whose bit is set in mask from the source.
    public static FrameStats copy$default(FrameStats stats, int frameCount, int jankyFrames, float jankyPercent, float averageRenderDuration, float averageLayoutDuration, float averageDrawDuration, float averageGpuDuration, float averageAnimationDuration, int mask, Object unused) {
        // Mask 0x06 keeps jankyFrames and jankyPercent from stats and takes the other six values
        // from the arguments. Mask 0xFF returns an equal copy.
        return stats.copy((mask & 1) != 0 ? stats.frameCount : frameCount, (mask & 2) != 0 ? stats.jankyFrames : jankyFrames, (mask & 4) != 0 ? stats.jankyPercent : jankyPercent,
                (mask & 8) != 0 ? stats.averageRenderDuration : averageRenderDuration, (mask & 0x10) != 0 ? stats.averageLayoutDuration : averageLayoutDuration, (mask & 0x20) != 0 ? stats.averageDrawDuration : averageDrawDuration,
                (mask & 0x40) != 0 ? stats.averageGpuDuration : averageGpuDuration, (mask & 0x80) != 0 ? stats.averageAnimationDuration : averageAnimationDuration);
    }
    
    public final FrameStats copy(int frameCount, int jankyFrames, float jankyPercent, float averageRenderDuration, float averageLayoutDuration, float averageDrawDuration, float averageGpuDuration, float averageAnimationDuration) {
        // Returns a new object built from exactly the given values, never this one.
        return new FrameStats(frameCount, jankyFrames, jankyPercent, averageRenderDuration, averageLayoutDuration, averageDrawDuration, averageGpuDuration, averageAnimationDuration);
    }
    
    @Override
    public final boolean equals(Object o) {
        // Float.compare makes NaN equal to NaN and tells 0.0 apart from -0.0, unlike ==, which
        // keeps equals consistent with hashCode.
        if (this != o) {
            if (o instanceof FrameStats) {
                FrameStats other = (FrameStats) o;
                if (frameCount == other.frameCount && jankyFrames == other.jankyFrames && Float.compare(jankyPercent, other.jankyPercent) == 0
                        && Float.compare(averageRenderDuration, other.averageRenderDuration) == 0 && Float.compare(averageLayoutDuration, other.averageLayoutDuration) == 0
                        && Float.compare(averageDrawDuration, other.averageDrawDuration) == 0 && Float.compare(averageGpuDuration, other.averageGpuDuration) == 0
                        && Float.compare(averageAnimationDuration, other.averageAnimationDuration) == 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
    
    @Override
    public final int hashCode() {
        // Folds the fields in constructor order with the factor 31. floatToIntBits gives equal
        // bits for the values that Float.compare treats as equal.
        return ((((((frameCount * 31 + jankyFrames) * 31 + Float.floatToIntBits(jankyPercent)) * 31 + Float.floatToIntBits(averageRenderDuration)) * 31
                + Float.floatToIntBits(averageLayoutDuration)) * 31 + Float.floatToIntBits(averageDrawDuration)) * 31 + Float.floatToIntBits(averageGpuDuration)) * 31
                + Float.floatToIntBits(averageAnimationDuration);
    }
    
    /**
     * component1 to component8 return the fields in constructor order, which allows positional
     * destructuring.
     */
    public final int component1() {
        return frameCount;
    }
    
    public final int component2() {
        return jankyFrames;
    }
    
    public final float component3() {
        return jankyPercent;
    }
    
    public final float component4() {
        return averageRenderDuration;
    }
    
    public final float component5() {
        return averageLayoutDuration;
    }
    
    public final float component6() {
        return averageDrawDuration;
    }
    
    public final float component7() {
        return averageGpuDuration;
    }
    
    public final float component8() {
        return averageAnimationDuration;
    }
}
