/*
 * Drives the game from a full-screen MIDP canvas. initGame sizes the screen, loads tables and
 * text, enters state 10 and starts a thread whose run loop updates a frame about every 62 ms and
 * asks for a repaint, which paint then draws. A shared flags word links the two threads: bit 0x1
 * marks a frame waiting for paint, 0x2 asks for a change to nextState, 0x8 blocks keys, and
 * 0x40000 marks the suspended screen shown after hideNotify. States below 13 use the stage calls
 * on Game and higher states use the level calls.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public GameCanvas(final MainApp mainApp)
    {
        this.frameStart = 0L;
        this.setFullScreenMode(true);
        // mainApp is static, so the most recently built canvas sets it for every static method.
        GameCanvas.mainApp = mainApp;
        // Clearing flags drops any pending frame, state change or suspend bit left from an earlier
        // instance.
        GameCanvas.flags = 0;
    }
    
    /**
     * Must run after canvas is assigned, because it reads the screen size from it and hands it to
     * the loop thread. bindBuffers runs before setState so the suspended-screen text is saved
     * first, and running is set before the thread starts so run does not leave its loop at once.
     */
    static final void initGame()
    {
        System.gc();
        TextRenderer.screenWidth = GameCanvas.canvas.getWidth();
        TextRenderer.screenHeight = GameCanvas.canvas.getHeight();
        TextRenderer.setViewSize(TextRenderer.screenWidth, TextRenderer.screenHeight, false);
        DisplayHelper.init(GameCanvas.mainApp, TextRenderer.screenWidth, TextRenderer.screenHeight, 24, 24, 1);
        DisplayHelper.applyTable(TextRenderer.loadInts(437), null, null);
        DisplayHelper.canvas = GameCanvas.canvas;
        Game.initSaveBlock();
        TextRenderer.initBuffers(1);
        TextRenderer.loadTextResource(0, 50, 473);
        bindBuffers();
        initResources();
        setState(10);
        GameCanvas.running = true;
        final Thread thread = new Thread(GameCanvas.canvas);
        thread.start();
    }
    
    static final void stopAndWait()
    {
        // The loop checks running only between frames, so this polls runEnded every 500 ms until
        // run has finished before any stage or level data is released.
        GameCanvas.running = false;
        while (!GameCanvas.runEnded) {
            try {
                Thread.sleep(500L);
            }
            catch (InterruptedException ex) {}
        }
        // The state that was active when the loop stopped decides which teardown runs.
        if (GameCanvas.state < 13) {
            Game.releaseStage();
        }
        else {
            Game.endLevel();
        }
    }
    
    public final void run()
    {
        GameCanvas.runEnded = false;
        while (GameCanvas.running) {
            try {
                // Bit 0x1 stays set until paint draws the frame or the update skips it, so a new
                // frame never starts while one is waiting; in that case, or while paused, the
                // thread sleeps 500 ms.
                if (!GameCanvas.paused && (GameCanvas.flags & 0x1) == 0x0) {
                    GameCanvas.flags |= 0x1;
                    ++TextRenderer.tick;
                    if ((GameCanvas.flags & 0x2) == 0x0) {
                        this.frameStart = System.currentTimeMillis();
                        // status is 0 when running normally, 1 while suspended with no key pressed
                        // yet, and 2 when a key has just ended the suspension.
                        this.status = checkSuspended();
                        if (this.status != 1L) {
                            if (GameCanvas.state < 13) {
                                this.skipRepaint = Game.updateStage();
                            }
                            else {
                                this.skipRepaint = Game.tick();
                            }
                            // Clearing 0x40000 after the update makes the next paint draw the game
                            // instead of the suspended screen.
                            if (this.status == 2L) {
                                GameCanvas.flags &= 0xFFFBFFFF;
                            }
                            collectGarbageIfNeeded();
                            if (!this.skipRepaint) {
                                GameCanvas.canvas.repaint();
                            }
                            else {
                                // No repaint is requested for this frame, so bit 0x1 is cleared
                                // here to let the next frame start.
                                GameCanvas.flags &= 0xFFFFFFFE;
                            }
                        }
                        else {
                            // While suspended the loop only asks for a repaint, so paint keeps
                            // drawing the suspended screen.
                            GameCanvas.canvas.repaint();
                        }
                        this.frameTime = System.currentTimeMillis() - this.frameStart;
                        try {
                            // Caps the rate near 16 frames per second: a frame whose work took 20
                            // ms sleeps 42 ms, and one taking 62 ms or more does not sleep.
                            if (this.frameTime < 62L) {
                                Thread.sleep(62L - this.frameTime);
                            }
                        }
                        catch (InterruptedException ex2) {}
                        continue;
                    }
                    else {
                        // This handles a state change request. With bit 0x100 clear it switches to
                        // nextState and clears bit 0x1, because no frame was drawn.
                        GameCanvas.flags &= 0xFFFFFFFD;
                        if ((GameCanvas.flags & 0x100) == 0x0) {
                            setState(GameCanvas.nextState);
                            GameCanvas.flags &= 0xFFFFFFFE;
                            continue;
                        }
                        else if ((GameCanvas.flags & 0x100000) != 0x0) {
                            GameCanvas.flags &= 0xFFEFFFFF;
                            Game.resetRequest();
                            if (Game.launchLink(GameCanvas.mainApp)) {
                                GameCanvas.mainApp.notifyDestroyed();
                            }
                            GameCanvas.running = false;
                        }
                    }
                }
                else {
                    try {
                        Thread.sleep(500L);
                    }
                    catch (Exception ex3) {}
                    continue;
                }
            }
            catch (Exception ex4) {
                // An exception abandons the rest of the frame; the loop collects garbage and
                // carries on.
                System.gc();
                continue;
            }
            break;
        }
        try {
            Thread.sleep(10L);
        }
        catch (Exception ex5) {}
        // runEnded tells stopAndWait that the loop has finished.
        GameCanvas.runEnded = true;
        GameCanvas.mainApp.notifyDestroyed();
    }
    
    private final void collectGarbageIfNeeded()
    {
        // commitRequest runs every frame. Bit 0x20000 adds a garbage collection and a 2 second
        // pause only when it returns false, and the bit is cleared either way.
        final boolean b = Game.commitRequest();
        if ((GameCanvas.flags & 0x20000) != 0x0 && !b) {
            System.gc();
            try {
                Thread.sleep(2000L);
            }
            catch (Exception ex) {}
        }
        GameCanvas.flags &= 0xFFFDFFFF;
    }
    
    public final void paint(final Graphics g)
    {
        try
        {
            setFullScreenMode(true);

            // Once the app is exiting, the screen is blanked and the app destroyed instead of
            // drawing a frame.
            if (Game.appExiting) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
                GameCanvas.mainApp.notifyDestroyed();
                return;
            }
            // Draws only frames the run loop marked with bit 0x1, so system paints while paused or
            // between frames do nothing.
            if (GameCanvas.paused || (GameCanvas.flags & 0x1) == 0x0) {
                return;
            }
            g.setClip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
            if (drawSuspended(g) == 0) {
                if (GameCanvas.state < 13) {
                    Game.paintStage(g);
                }
                else {
                    Game.render(g);
                }
                // Bit 0x80000, set when a key ends the suspension, is cleared only after a normal
                // frame has been drawn.
                GameCanvas.flags &= 0xFFF7FFFF;
            }
            // Clearing bit 0x1 lets the run loop start the next frame.
            GameCanvas.flags &= 0xFFFFFFFE;
        }
        catch (Exception ex) {
            System.gc();
        }
    }
    
    public final void keyPressed(final int n)
    {
        // Bit 0x8 blocks key input until setState clears it.
        if ((GameCanvas.flags & 0x8) != 0x0) {
            return;
        }
        final int a = DisplayHelper.mapKey(GameCanvas.canvas, n);
        TextRenderer.setKeyFlag(a, true);
        // The pound key asks for the music to restart through bit 0x10000.
        if (a == KEY_POUND) {
            restartMusic(true);
        }

    }
    
    public final void keyReleased(final int n)
    {
        if ((GameCanvas.flags & 0x8) != 0x0) {
            return;
        }
        TextRenderer.setKeyFlag(DisplayHelper.mapKey(GameCanvas.canvas, n), false);
    }
    
    protected final void showNotify()
    {
        // While a link is open, visibility changes neither pause nor resume the game.
        if (Game.linkOpened) {
            return;
        }
        GameCanvas.paused = false;
        // Key state is cleared so keys held when the canvas was hidden do not stay pressed.
        TextRenderer.keyFlags = 0;
        if (Game.stageState != null) {
            Game.stageState[3] |= 0x60;
        }
        if ((Game.stateBits & 0x80) != 0x0) {
            TextRenderer.dirtyFlags |= 1;
        }
        Game.menuFlags &= ~1;
    }
    
    protected final void hideNotify()
    {
        if (Game.linkOpened) {
            return;
        }
        GameCanvas.paused = true;
        // Bit 0x40000 makes the loop show the suspended screen until a key is pressed after the
        // game resumes.
        GameCanvas.flags |= 262144;
        if (!GameCanvas.runEnded) {
            Game.resetRequest();
        }
    }
    
    public final void playerUpdate(final Player player, final String s, final Object o)
    {
        // The event string is compared by reference to the END_OF_MEDIA constant.
        if (s != PlayerListener.END_OF_MEDIA) {
            return;
        }
        restartMusic(false);
    }
    
    /**
     * Sets bit 0x10000 only when sound is on and b is true; both branches do the same thing, so
     * the state does not change the outcome.
     */
    static final void restartMusic(final boolean b)
    {
        if (DisplayHelper.isSoundOff()) {
            return;
        }
        if (GameCanvas.state < 13 && b) {
            GameCanvas.flags |= 65536;
        }
        else if (b) {
            GameCanvas.flags |= 65536;
        }
    }
    
    static final void setState(final int state)
    {
        GameCanvas.state = state;
        // Each state starts with tick at zero and with key input unblocked.
        TextRenderer.tick = 0;
        GameCanvas.flags &= 0xFFFFFFF7;
        if (GameCanvas.state < 13) {
            Game.setupStage();
            GameCanvas.flags &= 0xFFFDFFFF;
        }
        else {
            Game.initLevel();
        }
    }
    
    static final void initResources()
    {
        TextRenderer.resetSprites();
        TextRenderer.allocSlots(39);
        Game.initHud();
    }
    
    static final void bindBuffers()
    {
        TextRenderer.loadText(435);
        // Keeps the arrays loaded for text 435, so drawSuspended can show them after other text
        // has replaced TextRenderer's buffers.
        GameCanvas.savedChars = TextRenderer.textChars;
        GameCanvas.savedInts = TextRenderer.lineIndex;
    }
    
    static final int checkSuspended()
    {
        // While 0x40000 is set, a key press with a key flag or last key set raises 0x80000 and
        // 0x10000, resets the keys and returns 2. Any other press returns 1. When the game is not
        // suspended it returns 0.
        if ((GameCanvas.flags & 0x40000) != 0x0) {
            if (TextRenderer.keyPressed) {
                TextRenderer.keyPressed = false;
                if (TextRenderer.keyFlags != 0 || TextRenderer.lastKey != 0) {
                    GameCanvas.flags |= 589824;
                    TextRenderer.resetKeys();
                    return 2;
                }
            }
            return 1;
        }
        return 0;
    }
    
    // While suspended, draws the saved text centered on a black screen instead of the game.
    static final int drawSuspended(final Graphics graphics)
    {
        if ((GameCanvas.flags & 0x40000) != 0x0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
            final char[] textChars = TextRenderer.textChars;
            final int[] lineIndex = TextRenderer.lineIndex;
            // The current text is swapped for the saved text and restored after drawing, so other
            // callers keep their own buffers.
            TextRenderer.setText(GameCanvas.savedChars, GameCanvas.savedInts);
            TextRenderer.drawWrappedText(graphics, 0, TextRenderer.viewWidth >> 1, TextRenderer.viewHeight >> 1, 0xF, 0, 0, 0);
            TextRenderer.setText(textChars, lineIndex);
            return 1;
        }
        return 0;
    }
    
    static Display display = null;
    static char[] savedChars;
    static int[] savedInts;
    static boolean runEnded = false;
    static boolean paused = false;
    static MainApp mainApp;
    static int state;
    static boolean running = false;
    /**
     * nextState is applied by the run loop once bit 0x2 is set.
     */
    static int nextState;
    static int flags;
    boolean skipRepaint;
    long frameTime;
    long status;
    long frameStart;
    static GameCanvas canvas = null;
}
