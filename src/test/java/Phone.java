import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone for the tests: starts the MIDlet in the emulator's in-process runner and drives it
 * through its commands, keys and frames, as the phone does.
 */
class Phone {
    static Tank midlet;
    /** The canvas states seen, in order, while the last start waited for the game list */
    static String statesSeen;
    private static Graphics offscreen;

    /** The running MIDlet, started when none runs; a new start waits out the intro. */
    static Tank start() throws Exception {
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            return midlet;
        }
        launch();
        statesSeen = "";
        waitFor(() -> {
            String state = "" + Tank.canvas.state;
            if (!statesSeen.endsWith(state)) {
                statesSeen += state;
            }
            return current() instanceof List;
        });
        return midlet;
    }

    /** Starts a new MIDlet and returns at once, its intro running. */
    static void launch() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Tank"});
        midlet = (Tank) MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the running MIDlet with EXIT. */
    static void end() throws Exception {
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            act("exitCommand");
        }
    }

    /** The game list, with no game in progress: a MIDlet in a game is ended and started anew. */
    static List idle() throws Exception {
        start();
        if (Tank.canvas.state == 3) {
            end();
        }
        return menu();
    }

    /** The game list. */
    static List menu() throws Exception {
        start();
        midlet.showMenu();
        List list = (List) get(midlet, "gameList");
        waitFor(() -> current() == list);
        return list;
    }

    /** Starts a game at the given level from the game list, by START. */
    static GameCanvas play(int level) throws Exception {
        menu().setSelectedIndex(0, true);
        Tank.canvas.level = level;
        act("startCommand");
        waitFor(() -> current() == Tank.canvas);
        return Tank.canvas;
    }

    /** Prepares a stage with the frame thread stopped, past its banner, for frames(). */
    static GameCanvas stage(int level) throws Exception {
        GameCanvas canvas = play(level);
        canvas.pause();
        Thread.sleep(200);
        canvas.ticker.ticks = 2;
        java.util.Arrays.fill(canvas.tileGrid, 0);
        return canvas;
    }

    /** Paints n frames of the canvas, as its frame thread does. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Tank.canvas.paint(graphics());
        }
    }

    /** An offscreen Graphics of the canvas's size, for frames and sprites. */
    static Graphics graphics() {
        if (offscreen == null) {
            offscreen = Image.createImage(Tank.canvas.getWidth(), Tank.canvas.getHeight()).getGraphics();
        }
        return offscreen;
    }

    static Displayable current() {
        return Tank.display.getCurrent();
    }

    /** Gives Tank the command held in its field of that name, from the current screen. */
    static void act(String command) throws Exception {
        Command c = command(command);
        onPhone(() -> midlet.commandAction(c, current()));
    }

    /** Runs the action on the phone's event thread, between its paints, and waits for it. */
    static void onPhone(Runnable action) {
        FutureTask<Object> task = new FutureTask<Object>(action, null);
        Tank.display.callSerially(task);
        try {
            task.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Command command(String name) throws Exception {
        return (Command) get(midlet, name);
    }

    /** True if the game screen carries that command of Tank's. */
    static boolean offered(String name) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return ((Vector<?>) commands.invoke(Tank.canvas)).contains(command(name));
    }

    /** Dismisses the alert on screen, as its own OK does. */
    static void dismiss() throws Exception {
        Alert alert = (Alert) current();
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        CommandListener dismisser = (CommandListener) listener.invoke(alert);
        onPhone(() -> dismisser.commandAction(Alert.DISMISS_COMMAND, alert));
    }

    /** The share of the phone screen's pixels that are white, in percent. */
    static int whitePercent() {
        EmulatorContext context;
        try {
            context = (EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        J2SEMutableImage display = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
        BufferedImage screen = (BufferedImage) display.getImage();
        int white = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                if ((screen.getRGB(x, y) & 0xffffff) == 0xffffff) {
                    white++;
                }
            }
        }
        return white * 100 / (screen.getWidth() * screen.getHeight());
    }

    static void key(int gameAction, boolean down) {
        GameCanvas canvas = Tank.canvas;
        int code = canvas.getKeyCode(gameAction);
        onPhone(() -> {
            if (down) {
                canvas.keyPressed(code);
            } else {
                canvas.keyReleased(code);
            }
        });
    }

    static ShellSprite player() throws Exception {
        return (ShellSprite) get(Tank.canvas, "player");
    }

    static EnemyTank[] enemies() throws Exception {
        return (EnemyTank[]) get(Tank.canvas, "enemies");
    }

    static Bullet[] bullets() throws Exception {
        return (Bullet[]) get(Tank.canvas, "bullets");
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
