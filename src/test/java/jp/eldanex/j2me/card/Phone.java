package jp.eldanex.j2me.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.Card;
import unnamed.GameController;

/** Starts a MIDlet as MicroEmulator does for a phone, and works it as a player would. */
final class Phone {
    final MIDlet midlet;
    final MIDletAccess host;
    final DisplayAccess display;

    /** rms is "memory" for a fresh record store, or "file" to keep it under user.home between starts. */
    Phone(String midletClass, String rms) throws Exception {
        Headless.main(new String[] {"--device", "wide/device.xml", "--rms", rms, "--appclassloader", "system",
                "jp.eldanex.j2me.card." + midletClass});
        midlet = MIDletBridge.getCurrentMIDlet();
        host = MIDletBridge.getMIDletAccess(midlet);
        display = host.getDisplayAccess();
        waitFor(() -> display.getCurrent() instanceof Canvas, 2000);
    }

    void tap(Card card) throws InterruptedException {
        display.pointerPressed(card.x + 10, card.y + 10);
        display.pointerReleased(card.x + 10, card.y + 10);
        settle();
    }

    /** Waits until the host has handed the queued input to the MIDlet (a MIDlet that ended takes none). */
    void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        done.await(2, TimeUnit.SECONDS);
    }

    /** Presses keys by their game action: U, D, L, R, F for up, down, left, right, fire. */
    void keys(String sequence) throws InterruptedException {
        for (char c : sequence.toCharArray()) {
            int action = c == 'U' ? Canvas.UP : c == 'D' ? Canvas.DOWN : c == 'L' ? Canvas.LEFT
                    : c == 'R' ? Canvas.RIGHT : Canvas.FIRE;
            int code = ((Canvas) display.getCurrent()).getKeyCode(action);
            display.keyPressed(code);
            display.keyReleased(code);
        }
        settle();
    }

    /** The soft keys of the screen shown now. */
    Vector<?> softKeys() throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<?>) m.invoke(display.getCurrent());
    }

    /** Presses the soft key with this label on the screen shown now. */
    void press(String label) throws Exception {
        Displayable shown = display.getCurrent();
        for (Object c : softKeys()) {
            if (((Command) c).getLabel().equals(label)) {
                display.commandAction((Command) c, shown);
                settle();
                return;
            }
        }
        throw new AssertionError("no soft key " + label + " on " + shown);
    }

    /** The strings the game draws over its cards now. */
    static List<String> texts(GameController game) {
        final List<String> texts = new ArrayList<String>();
        game.render(new Graphics() {
            public void setColor(int rgb) {
            }

            public void drawRect(int x, int y, int w, int h) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawString(String s, int x, int y, int anchor) {
                if (!texts.contains(s)) {
                    texts.add(s);
                }
            }
        }, 480);
        return texts;
    }

    /** The status line, shown once the clock has started. */
    static String status(GameController game) {
        for (String s : texts(game)) {
            if (s.endsWith("秒経過")) {
                return s;
            }
        }
        return null;
    }

    /** The game screen, 480 wide, with its title, a blinking prompt and the soft keys. */
    void assertStartScreen(GameController game, String title) throws Exception {
        assertEquals(480, game.canvas.getWidth());
        assertSame(game.canvas, display.getCurrent());
        List<String> labels = new ArrayList<String>();
        for (Object c : softKeys()) {
            labels.add(((Command) c).getLabel());
        }
        assertEquals(Arrays.asList("EXIT", "NewGame"), labels);
        assertTrue(texts(game).contains(title));
        waitFor(() -> texts(game).contains("Click to start."), 1500);
        waitFor(() -> !texts(game).contains("Click to start."), 1500);
    }

    /** The key sequence asks before the ranking is erased; ranked tells if one is stored. */
    void assertEraseAsksFirst(Displayable confirm, BooleanSupplier ranked) throws Exception {
        Displayable screen = display.getCurrent();
        for (String answer : new String[] {"CANCEL", "OK"}) {
            assertTrue(ranked.getAsBoolean());
            keys("UUDDLRLRF");
            waitFor(() -> display.getCurrent() == confirm, 2000);
            press(answer);
            waitFor(() -> display.getCurrent() == screen, 2000);
        }
        assertFalse(ranked.getAsBoolean());
    }

    /** pauseApp stops the loop; startApp starts it again, and the clock leaves the pause out. */
    void assertPauseIsLeftOut(GameController game, LongSupplier startTime) throws Exception {
        Thread loop = game.thread;
        Thread.sleep(200);
        host.pauseApp();
        loop.join(1000);
        assertFalse(loop.isAlive());
        Thread.sleep(1500);
        host.startApp();
        long shown = System.currentTimeMillis() - startTime.getAsLong();
        assertTrue("clock " + shown, shown >= 200 && shown < 1000);
        assertTrue(game.thread.isAlive());
    }

    /** Once the clock has stopped, a pause leaves the time played as it is. */
    void assertStoppedClockStaysOverAPause(LongSupplier startTime) throws Exception {
        long start = startTime.getAsLong();
        host.pauseApp();
        Thread.sleep(50);
        host.startApp();
        assertEquals("a pause after the end leaves the time", start, startTime.getAsLong());
    }

    /** EXIT asks first; CANCEL goes back to the game, OK ends the MIDlet. */
    void assertExitAsksFirst(GameController game) throws Exception {
        press("EXIT");
        waitFor(() -> display.getCurrent() == game.exitAlert, 2000);
        press("CANCEL");
        waitFor(() -> display.getCurrent() == game.canvas && !game.exitPending, 2000);
        press("EXIT");
        waitFor(() -> display.getCurrent() == game.exitAlert, 2000);
        press("OK");
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 2000);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
