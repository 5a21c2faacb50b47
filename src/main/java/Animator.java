/**
 * General animator for simple sprite based effects.  It keeps a small state
 * machine that steps through the frames of one animation of a sprite sheet.
 */
public final class Animator implements Runnable {
    // current animation data
    protected int x, y;       // position on screen
    protected SpriteSheet sprites;  // assets and renderer
    protected int animId;     // animation identifier inside the sprite
    private int frameIndex;           // current frame inside the animation
    private int ticks;                // elapsed time inside the current frame
    private int speed;                // milliseconds factor per frame

    private int loops;                // number of loops before yielding
    private boolean finished;         // true when the animation has ended

    private int soundId;     // optional sound to trigger when the animation draws
    private static int DEFAULT_SPEED = 40;

    public Animator() {
        reset();
    }

    /**
     * A sheet starts animation -1, which play stores as having no frames; without a sheet animId
     * stays -1.
     */
    public Animator(SpriteSheet sprites, int x, int y) {
        reset();
        this.x = x;
        this.y = y;
        this.sprites = sprites;
        if (sprites != null)
            play(-1, -1);
        else
            animId = -1;
    }

    /** Reset the animator back to its initial state. */
    private void reset() {
        x = y = 0;
        animId = -1;
        frameIndex = 0;
        sprites = null;
        ticks = 0;
        loops = 1;
        loopIndex = -1;
        finished = true;
        soundId = -1;
    }

    /** Starts playing a new animation. */
    public final void play(int animId, int loop) {
        Animator tmp = this;
        // Replaying the running animation is ignored, so it is not restarted while it plays.
        if (finished || animId != tmp.animId) {
            this.animId = animId;
            speed = DEFAULT_SPEED;
            if (this.animId >= 0) {
                tmp = this;
                // Always sets frameIndex to 0, because 0 modulo any nonzero count is 0.
                tmp.frameIndex = 0 % (tmp.animId >= 0 ? tmp.sprites.getFrameCount(tmp.animId) : -1);
                tmp.ticks = 0;
            }
            // loop counts total plays: 1 plays once, 0 gives -1 and repeats forever, since
            // isFinished reports false while loops is negative.
            this.loops = loop - 1;
            finished = false;
        }
    }

    /** Returns the id of the currently visible frame. */
    public final int currentFrameId() {
        if (sprites != null && animId != -1)
            return sprites.getFrameId(animId, frameIndex);
        return -1;
    }

    /** speed-adjusted duration of the current frame. */
    private int frameDuration() {
        return animId >= 0 ? sprites.getFrameDuration(animId, frameIndex) * speed : 0;
    }

    /** @return true when the animation has ended. */
    public final boolean isFinished() {
        if (animId < 0)
            return true;
        if (loops < 0)
            return false;
        return finished;
    }

    /** Renders the current frame at the stored position. */
    public final void draw() {
        if (animId < 0)
            return;
        // The sound plays only while game flag 18 is clear, and flag 18 is set before playing, so
        // the sound is not triggered again during this draw.
        boolean bool = soundId != -1 && soundId != 100 && (Game.flags & 1 << 18) == 0;
        // Play the sound only while game flag 18 is clear.
        if (bool) {
            Game.setFlag(18);
            Game.playSound(soundId);
        }
        // A set loopIndex overrides the sheet's palette for this draw only; the previous palette
        // is put back afterwards.
        if (loopIndex != -1) {
            int previous = sprites.getPalette();
            sprites.setPalette(loopIndex);
            sprites.drawAnimationFrame(Game.graphics, animId, frameIndex, x, y, 0);
            sprites.setPalette(previous);
        }
        else
            sprites.drawAnimationFrame(Game.graphics, animId, frameIndex, x, y, 0);
        // Clear flag 18 together with the other masked game flags.
        if (bool)
            Game.flags &= ~0xcd7e0;
            
    }

    /** advances the animation using delta milliseconds. */
    public final void advance(int elapsed) {
        if (finished || animId < 0)
            return;
        int duration = frameDuration();
        if (duration == 0)
            return;
        int frameTime = duration;
        // Elapsed time is added after the catch-up loop, so the new time takes effect on the next
        // call; a frame of zero duration ends the catch-up.
        while (ticks >= frameTime) {
            ticks -= frameTime;
            if (frameIndex < sprites.getFrameCount(animId) - 1)
                ++frameIndex;
            else {
                // With loops at zero the last frame stays visible and the animation ends; a
                // negative count keeps wrapping.
                if (loops == 0) {
                    finished = true;
                    break;
                }
                if (loops > 0)
                    --loops;
                frameIndex = 0;
            }
            frameTime = frameDuration();
            if (frameTime == 0)
                break;
        }
        ticks += elapsed;
    }

    protected int loopIndex;
    public void run() {
    }
}
