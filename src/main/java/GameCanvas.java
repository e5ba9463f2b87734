/*
 * Runs the game loop on its own thread. Each frame of about 83 ms, it calls SkiJumpMidlet.update
 * under the shared lock, then repaints and waits for paint, whose draw takes the same lock, so
 * update, drawing and key presses never overlap. Key presses are folded into the static action
 * bits and passed on to the midlet. start must come before the loop runs, pause and resume only
 * gate the update, and stop ends the loop at its next check.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The full-screen canvas: its thread updates SkiJumpMidlet and repaints it once a frame, and hands it the keys.
public final class GameCanvas extends Canvas implements Runnable {
    private static final int FRAME_MILLIS = 83;
    private static final Object lock = new Object();
    // action bits of the keys held down: 1 up, 2 down, 4 left, 8 right, 16 fire
    public static int keyState;
    private static volatile boolean paused;
    private volatile boolean running;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void start() {
        running = true;
        paused = false;
        new Thread(this).start();
    }

    public final void resume() {
        paused = false;
    }

    public static final void pause() {
        paused = true;
        // Clearing the bits means no key held at the moment of pausing keeps acting once the game
        // resumes.
        keyState = 0;
    }

    public final void stop() {
        running = false;
    }

    public static final int frameTime() {
        return FRAME_MILLIS;
    }

    public static final int keyToAction(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
            case -1:
                return 1;
            case KEY_NUM8:
            case -2:
                return 2;
            case KEY_NUM4:
            case -3:
                return 4;
            case KEY_NUM6:
            case -4:
                return 8;
            case KEY_NUM5:
            case -5:
                return 16;
            default:
                return 0;
        }
    }

    protected final void keyPressed(int keyCode) {
        synchronized (lock) {
            keyState |= keyToAction(keyCode);
            // Softkeys go to softkeyPressed instead of keyPressed; they map to no action bit, so
            // the OR above leaves keyState unchanged for them.
            if (keyCode == -6) {
                SkiJumpMidlet.softkeyPressed(0);
            } else if (keyCode == -7) {
                SkiJumpMidlet.softkeyPressed(1);
            } else {
                SkiJumpMidlet.keyPressed(keyCode);
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        keyState &= ~keyToAction(keyCode);
    }

    protected final void paint(Graphics graphics) {
        synchronized (lock) {
            SkiJumpMidlet.draw(graphics);
        }
    }

    public final void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            if (!paused) {
                synchronized (lock) {
                    SkiJumpMidlet.update();
                }
                repaint();
                serviceRepaints();
            }
            try {
                // Sleeps what is left of the frame, but at least 1 ms: a 30 ms frame sleeps 53 ms,
                // while a 100 ms frame sleeps only 1 ms, so slow frames are not made up.
                Thread.sleep(Math.max(FRAME_MILLIS - (System.currentTimeMillis() - frameStart), 1));
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
