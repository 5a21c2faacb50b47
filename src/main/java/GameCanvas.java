/*
 * Runs the game's frame loop on a 128x160 canvas. A thread started by the constructor keeps
 * calling repaint and serviceRepaints, and paint latches input, waits out the 33 ms frame budget,
 * advances the current ScreenFlow state and draws it. The back buffer receives one sprite layer,
 * while the other sprite layer and the per-state overlays go straight to the screen. Key callbacks
 * set bits in keyState, which paint turns into pressed and released edges at the start of each
 * frame. Hide and show events pause and resume timers and music, and the pause is deferred while
 * the top state is 20.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    public static boolean paused;
    public static boolean running = true;
    public static boolean screenReady;
    public static boolean soundEnabled = true;
    public static boolean visible = true;
    public static Image backBuffer;
    /**
     * True for the whole body of paint; while it is set the run loop skips repainting and paint
     * returns at once.
     */
    public static volatile boolean painting;
    /**
     * Start time of the current frame as set by updateFrameTiming; animations, blinking and key
     * timestamps read this value, not the clock.
     */
    public static long startTime = System.currentTimeMillis();
    public static long lastFrameTime;
    public static int frameDelta;
    public static boolean musicOn = true;
    public static boolean skipBackdrop = false;
    public static boolean skipOverlay = false;
    public static boolean resetScene = false;
    public static boolean pausedByHide = false;
    public static boolean resumeSound = false;
    /**
     * One bit per key from keyToFlag: keyState holds the keys as the callbacks report them,
     * prevKeys the state latched by the previous frame, pressedKeys and releasedKeys this frame's
     * edges, and consumedKeys the releases applied after the frame.
     */
    public static int prevKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int keyState;
    public static int consumedKeys;

    public static void setVolume(int index) {
        SoundPlayer.preloadMusic(index);
    }

    public static void requestMusic(int index) {
        SoundPlayer.requestMusic(index);
    }

    public static void stopMusic() {
        SoundPlayer.requestStop();
    }

    public static void playSound(int index) {
        SoundPlayer.requestSound(index);
    }

    /**
     * Frames are not drawn yet: paint returns early and the run loop skips repainting until
     * initScreen clears GloftMDPL.firstRun.
     */
    public GameCanvas() {
        GameAssets.random = new Random();
        Display.getDisplay(GloftMDPL.instance).setCurrent(this);
        new Thread(this).start();

    }

    public void initScreen() {

        if (GloftMDPL.firstRun) {

            Display.getDisplay(GloftMDPL.instance).setCurrent(this);

        }

        // The back buffer and resources are built only once, so calling initScreen again only
        // re-shows the canvas and repaints.
        if (backBuffer == null) {
            backBuffer = Image.createImage(128, 160);
            GameAssets.canvasGraphics = backBuffer.getGraphics();
            GameAssets.initResources();
            // The state stack starts with state 0 at depth 0, and that state is handled once with
            // arguments 0 and false before any frame runs.
            ScreenFlow.stackTop=0;
            ScreenFlow.stateStack[ScreenFlow.stackTop] = 0;
            ScreenFlow.handleState(0, 0, false);
        }

        GloftMDPL.firstRun = false;
        screenReady = true;
        repaint();

    }

    /**
     * Any key held when the pause or resume happens is dropped so it does not fire afterwards.
     */
    public void setPaused(boolean pause) {
        resetKeys();

        if (pause) {

            if (GameAssets.paused) {

                GameAssets.resumePending = true;

            }

            stopMusic();

        } else if (screenReady && GameAssets.timerDeadline != 0L) {

            // Shifts the deadline by the time since the last frame so the hidden period does not
            // count: deadline 10000, last frame at 8000 and resume at 20000 give 22000, still 2000
            // ms ahead.
            GameAssets.timerDeadline = GameAssets.timerDeadline - startTime + System.currentTimeMillis();

        }

    }

    public void run() {
        setFullScreenMode(true);
        while (running && GloftMDPL.instance != null) {

            // Applies a pause that hideNotify deferred during state 20, once the stack has left
            // that state: it marks resumePending, stops music and shifts the timer.
            if (GameAssets.paused && pausedByHide && ScreenFlow.stateStack[ScreenFlow.stackTop] != 20) {
                setPaused(true);
                setPaused(false);
                pausedByHide = false;
            }

            // No sleep on this path, so the loop spins until paint finishes.
            if (painting) {

                continue;
            }

            // serviceRepaints blocks until paint returns, so each pass of the loop draws at most
            // one frame.
            if (!GloftMDPL.firstRun) {

                repaint();
                serviceRepaints();
            }

            try {

                Thread.sleep(1L);

            } catch (Exception e) {; }

        }

        if (GloftMDPL.instance != null) {

            GloftMDPL.instance.destroyApp(true);

        }

    }

    /**
     * Each frame latches keys, waits for the frame time, applies a pending scene reset, runs the
     * current state with arguments 1 and true, then draws either the locked region or the full
     * scene.
     */
    public void paint(Graphics graphics) {
        latchKeys();
        // Keys are latched even for a skipped frame, but consumed releases are applied only at the
        // end of a drawn frame.
        if (painting || GloftMDPL.firstRun) {
            return;
        }

        painting = true;
        updateFrameTiming();

        if (resetScene) {

            resetScene = false;

            if (GameAssets.cursor != 0) {

                GameAssets.cursorWidget.drawRadar(GameAssets.canvasGraphics, 0, 0);

                int step = 1;
                GameAssets.menuItems[GameAssets.cursor].redraw = true;
                // Moves the cursor one item forward with wrap-around: with 4 items, cursor 3
                // becomes (3 + 1 + 4) % 4 = 0.
                GameAssets.cursor = (GameAssets.cursor + step + GameAssets.menuCount) % GameAssets.menuCount;
                // The cursor widget sits 7 px left of the item and 1 px below its top.
                GameAssets.cursorWidget.posX = GameAssets.menuItems[GameAssets.cursor].posX - 5 - 2;
                GameAssets.cursorWidget.posY = GameAssets.menuItems[GameAssets.cursor].posY + 1;
                GameAssets.cursorWidget.redraw = true;
                GameAssets.menuItems[GameAssets.cursor].redraw = true;
            }

        }

        ScreenFlow.handleState(ScreenFlow.stateStack[ScreenFlow.stackTop], 1, true);

        if (GameAssets.isLocked) {

            // clipRect holds two corners; these lines turn the far corner into width and height,
            // clamped at 0.
            GameAssets.clipRect[2] -= GameAssets.clipRect[0];
            GameAssets.clipRect[3] -= GameAssets.clipRect[1];

            if (GameAssets.clipRect[2] < 0) {

                GameAssets.clipRect[2] = 0;

            }

            if (GameAssets.clipRect[3] < 0) {

                GameAssets.clipRect[3] = 0;

            }

            // The clip reaches 2 px beyond the region on the left and top and 5 px beyond it on
            // the right and bottom.
            graphics.setClip(GameAssets.clipRect[0] - 2, GameAssets.clipRect[1] - 2, GameAssets.clipRect[2] + 5 + 2, GameAssets.clipRect[3] + 5 + 2);
            GameAssets.drawBackImage(graphics, GameAssets.backImage);
            int overlayFlags = GameAssets.getBallsInView() | Actor.blockedMask;
            // Resetting to the far corner (128,160) and origin (0,0) leaves an inverted rectangle,
            // whose width and height clamp to 0 if it is still unchanged next frame.
            GameAssets.clipRect[0] = 128;
            GameAssets.clipRect[1] = 160;
            GameAssets.clipRect[2] = 0;
            GameAssets.clipRect[3] = 0;
            GameAssets.drawBallMarkers(graphics, overlayFlags, 1);
        } else {
            // Layer true is drawn into the back buffer and layer false onto the screen over it, so
            // the buffer holds the lower layer.
            Sprite.drawAll(null, true);
            Sprite.drawAll(GameAssets.canvasGraphics, true);

            if (GameAssets.clipEnabled) {

                // The clip is a 78x155 area offset by baseX and baseY.
                graphics.setClip(6 + GameAssets.baseX, 5 + GameAssets.baseY, 78, 155);

            }
            // Anchor 20 is TOP | LEFT.
            graphics.drawImage(backBuffer, GameAssets.imageX, GameAssets.imageY, 20);


            Sprite.drawAll(null, false);
            Sprite.drawAll(graphics, false);
            GameAssets.isTransition = false;

            if (ScreenFlow.stateStack[ScreenFlow.stackTop] == 76 && !skipBackdrop) {

                // Icons bob back and forth with a 900 ms period.
                int bounce = Math.abs(450 - ((int) (startTime % 900L))) * 4 / 450;

                // bounce is 4 at the start of each cycle, 0 at 450 ms and 4 again at 900, e.g. 225
                // ms gives 225*4/450 = 2; the sign of scrollOffset picks the pair of icons, drawn
                // at 5+bounce and 109-bounce.
                if (ScreenFlow.scrollOffset > 0) {

                    ScreenFlow.drawIcon(3, graphics, 5 + bounce);
                    ScreenFlow.drawIcon(0, graphics, 123 - bounce - 14);

                } else if (ScreenFlow.scrollOffset < 0) {

                    ScreenFlow.drawIcon(2, graphics, 5 + bounce);
                    ScreenFlow.drawIcon(1, graphics, 123 - bounce - 14);

                } else {

                    ScreenFlow.drawIcon(2, graphics, 5 + bounce);
                    ScreenFlow.drawIcon(0, graphics, 123 - bounce - 14);

                }
            }


            // The title shows for the first 600 ms of every 900 ms cycle, and only when the
            // selected item is enabled.
            if (ScreenFlow.stateStack[ScreenFlow.stackTop] == 76 && !skipOverlay && startTime % 900L < 600L && ScreenFlow.menuEnabled[ScreenFlow.selectedItem]) {


                ScreenFlow.drawTitle(graphics);

            }


            // Each skip flag hides its overlay for one drawn frame only.
            if (skipBackdrop) {

                skipBackdrop = false;

            }

            if (skipOverlay) {

                skipOverlay = false;

            }


            if (ScreenFlow.stateStack[ScreenFlow.stackTop] == 37) {


                if (ScreenFlow.pendingInit) {


                    if (GameAssets.cursor >= 4 && GameAssets.cursor <= 6) {

                        // Blinks on for 400 of every 700 ms; the clip starts at (x, y), so only
                        // the part of the image below y shows, although it is drawn 42 px higher.
                        if (startTime % 700L < 400L) {


                            int x = GameAssets.menuItems[5].posX + (GameAssets.measureText(GameAssets.getString(4653061)) >> 1) + 3;
                            int y = GameAssets.menuItems[5].posY;
                            graphics.setClip(x, y, 128, 160);
                            graphics.drawImage(GameAssets.getImage(46), x, y - 42, 0);

                        }

                    }

                }

            }

            if (ScreenFlow.stateStack[ScreenFlow.stackTop] == 2) {

                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0xFFFFFF);
                // Face 0, style 0 and size 8 are the system face, plain style and small size;
                // anchor 17 is TOP | HCENTER about x 64.
                graphics.setFont(Font.getFont(0, 0, 8));
                if (GameAssets.activeSlot != 1) {

                    graphics.drawString("Loading", 64, 107, 17);

                } else {

                    GameAssets.drawCentered(graphics, "Loading", 64, 107, 0);

                }

            }
        }
        painting = false;
        clearConsumedKeys();

    }

    /**
     * Caps frames at about 30 per second: with the previous frame at 1000 and now 1020 it sleeps
     * until 1033, while at 1050 it does not wait and frameDelta is 50.
     */
    public static void updateFrameTiming() {

        // After a stall of more than a second while the cursor widget is registered, held keys are
        // dropped.
        if (GameAssets.cursorWidget != null && GameAssets.cursorWidget.isRegistered() && System.currentTimeMillis() - startTime > 1000L) {

            resetKeys();

        }

        GameAssets.blinkTick++;
        lastFrameTime = startTime;
        startTime = System.currentTimeMillis();

        // Wait until at least 33 ms have passed since the previous frame.
        for (frameDelta = (int) (startTime - lastFrameTime); frameDelta < 33 && !GameAssets.skipWait; frameDelta = (int) (startTime - lastFrameTime)) {

            try {

                Thread.sleep(1L);

            } catch (Exception e) {; }

            startTime = System.currentTimeMillis();

        }

    }

    /**
     * resumeSound lets showNotify restart track 0, which playMusic otherwise refuses once the
     * intro has played.
     */
    public void hideNotify() {

        if (SoundPlayer.introPlayed) {

            resumeSound = true;

        }

        resetKeys();

        // In state 20 the pause is only flagged, and the run loop applies it after the state
        // changes.
        if (ScreenFlow.stateStack[ScreenFlow.stackTop] == 20) {

            pausedByHide = true;

        } else {

            resetKeys();
            setPaused(true);

        }

    }

    public void showNotify() {

        if (resumeSound) {

            requestMusic(0);

        }

        resetKeys();

        if (ScreenFlow.stateStack[ScreenFlow.stackTop] != 20) {

            setPaused(false);

        }

        // The 77 check comes before the push, so the state pushed here does not also trigger a
        // cursor reset in this call.
        if (ScreenFlow.stateStack[ScreenFlow.stackTop] == 77) {

            resetScene = true;

        }

        if (ScreenFlow.stateStack[ScreenFlow.stackTop] == 76) {

            ScreenFlow.pushState(77);

        }

    }

    public final void keyPressed(int keyCode) {

        keyState |= keyToFlag(keyCode);
        // The timestamp is the current frame's start, not the clock.
        GameAssets.lastTickTime = startTime;

    }

    public final void keyRepeated(int keyCode) {

        // Repeats count only when GameAssets.isRecentlyUpdated allows them.
        if (GameAssets.isRecentlyUpdated()) {

            keyState |= keyToFlag(keyCode);

        }

    }

    public void keyReleased(int keyCode) {

        // A key already latched by a frame is cleared at once; a shorter tap is deferred to
        // consumedKeys so that paint still sees it pressed for one frame.
        if ((prevKeys & keyToFlag(keyCode)) != 0) {

            keyState &= ~keyToFlag(keyCode);

        } else {

            consumedKeys |= keyToFlag(keyCode);

        }

    }

    // Maps a key code to its bit in the key masks.
    private final int keyToFlag(int keyCode) {
        // Number keys 0 to 9 take the bits 1 to 512, pound 1024 and star 2048; device codes -1 to
        // -5 take bits 131072 to 2097152, -6 takes 16384 and -7 takes 32768; any other code gives
        // 0 and changes no mask.
        switch (keyCode) {

            case -7:
                return 32768;

            case -6:
                return 16384;

            case -5:
                return 2097152;

            case -4:
                return 524288;

            case -3:
                return 262144;

            case -2:
                return 1048576;

            case -1:
                return 131072;

            case KEY_POUND:
                return 1024;

            case KEY_STAR:
                return 2048;

            case KEY_NUM0:
                return 1;

            case KEY_NUM1:
                return 2;

            case KEY_NUM2:
                return 4;

            case KEY_NUM3:
                return 8;

            case KEY_NUM4:
                return 16;

            case KEY_NUM5:
                return 32;

            case KEY_NUM6:
                return 64;

            case KEY_NUM7:
                return 128;

            case KEY_NUM8:
                return 256;

            case KEY_NUM9:
                return 512;

            default:
                return 0;
        }

    }

    private void latchKeys() {

        // Example: prevKeys 0110 and keyState 0011 give pressedKeys 0001 and releasedKeys 0100.
        pressedKeys = ~prevKeys & keyState;
        releasedKeys = prevKeys & ~keyState;
        prevKeys = keyState;

    }

    private void clearConsumedKeys() {

        // When flag 32768 or 16384 is pressed or was held, the two masks OR to 0xfffffffb, so
        // every held key except bit 4 is cleared.
        if ((pressedKeys & 0x8000) != 0 || (pressedKeys & 0x4000) != 0
                || (prevKeys & 0x8000) != 0 || (prevKeys & 0x4000) != 0) {

            consumedKeys |= 0xfffffff9;
            consumedKeys |= 0xfffffffa;

        }

        keyState &= ~consumedKeys;
        consumedKeys = 0;

    }

    public static void resetKeys() {

        prevKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        keyState = 0;
        consumedKeys = 0;

    }

}
