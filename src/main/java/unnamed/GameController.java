/*
 * Runs a game loop on its own thread and handles the exit confirmation; subclasses supply update,
 * render and input handling. Each pass of the loop calls update, then has the linked CardCanvas
 * paint, which calls back into render. An EXIT command sets exitPending and shows a confirmation
 * alert, and the loop skips updating and painting while that flag is set. OK ends the MIDlet;
 * CANCEL shows the canvas again and clears the flag.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameController implements CommandListener {
    public static Command EXIT_COMMAND = new Command("EXIT", Command.SCREEN, 0);
    public static Command OK_COMMAND = new Command("OK", Command.SCREEN, 0);
    public static Command CANCEL_COMMAND = new Command("CANCEL", Command.SCREEN, 1);
    
    /**
     * ゲームスレッド.
     * このスレッドの停止はstop()で行う
     */
    public volatile Thread thread;

    //ゲーム更新間隔
    public long frameDelayMs = 10;

    public MIDlet midlet;
    public CardCanvas canvas;
    /**
     * Read by the game thread and written by the command callback, so while the alert is up no
     * frames are produced.
     */
    public boolean exitPending;

    public Alert exitAlert;

    //---------------------------------------------------------------------------------------------------------
    //public operation
    //---------------------------------------------------------------------------------------------------------
    public GameController(MIDlet midlet) {
        this.midlet = midlet;
        exitAlert = new Alert("終了確認", "終了してもよろしいですか？",
                              null, AlertType.CONFIRMATION);
        exitAlert.setTimeout(Alert.FOREVER);
        exitAlert.addCommand(OK_COMMAND);
        exitAlert.addCommand(CANCEL_COMMAND);
        exitAlert.setCommandListener(this);
    }

    public abstract void update();
    public abstract void render(Graphics g, int width);
    public abstract void onPointer(int x, int y);
    public abstract void onKey(int keyCode);

    public void commandAction(Command c, Displayable d) {
        final Display display = Display.getDisplay(midlet);
        // This and the alert check below are separate ifs, but EXIT is never added to the alert,
        // so only one branch acts for a given command.
        if (c == EXIT_COMMAND) {
            exitPending = true;
            display.setCurrent(exitAlert);
        }
        if (d == exitAlert) {
            if (c == OK_COMMAND) {
                midlet.notifyDestroyed();
            }
            if (c == CANCEL_COMMAND) {
                display.setCurrent(canvas);
                exitPending = false;
            }
        }
    }

    /**
     * ゲームスレッドの開始
     */
    public void start() {
        // The loop keeps running only while this thread is still the one stored in the field, so
        // stop() or a later start() ends it after its current pass.
        thread = new Thread(new Runnable() {
            public final void run() {
                while (thread == Thread.currentThread()) {
                    final long begin = System.currentTimeMillis();
                    try {
                        if (!exitPending) {
                            update();
                            canvas.paintScreen();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        final long elapsed = System.currentTimeMillis() - begin;
                        // Sleeps only for the rest of the frame. For example, with a 10 ms delay
                        // and 4 ms of work it sleeps 6 ms; with 12 ms of work the delay is -2, so
                        // it just yields.
                        final long delay = frameDelayMs - elapsed;
                        if (delay > 0) {
                            Thread.sleep(delay);
                        } else {
                            Thread.yield();
                        }
                    } catch (InterruptedException e) {
                        //ignore
                    }
                }
            }
        }, "MainUpdater");
        thread.start();
    }

    /**
     * ゲームスレッドの停止
     */
    public void stop() {
        // The thread is not interrupted, so it may finish a sleep of up to frameDelayMs before it
        // sees the change.
        thread = null;
    }
}
