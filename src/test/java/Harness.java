import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

/**
 * Starts SpringThing once through its own main(), waits for demo 1, then lets tests type commands,
 * step frames and read the program's state. The animation thread is parked after start-up so that
 * tests step frames themselves on the event thread.
 */
public class Harness {
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static final BufferedImage screen = new BufferedImage(800, 800, BufferedImage.TYPE_INT_ARGB);
    static SpringThing st;
    static String startCount;

    static synchronized SpringThing app() throws Exception {
        if (st != null) return st;
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) throws IOException {
                synchronized (out) { out.write(b); }
                console.write(b);
            }
        }, true));
        SpringThing.main(new String[0]);
        for (Frame f : Frame.getFrames())
            if (f.getComponentCount() > 0 && f.getComponent(0) instanceof SpringThing) st = (SpringThing) f.getComponent(0);
        waitFor(0, "DOF removed.");
        long frame = (Long) get("frame");
        for (int i = 0; i < 500 && (Long) get("frame") < frame + 5; i++) Thread.sleep(20);
        if ((Long) get("frame") < frame + 5) throw new AssertionError("animation does not run");
        startCount = run("count");
        set("frameStep", 1e9);   // the animation thread's next sleep outlasts the tests
        Thread.sleep(100);
        return st;
    }

    static int mark() {
        synchronized (out) { return out.size(); }
    }

    static String since(int mark) {
        synchronized (out) { return new String(out.toByteArray(), mark, out.size() - mark); }
    }

    /** Waits up to 60 s for text to be printed after mark; returns all printed since mark. */
    static String waitFor(int mark, String text) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (since(mark).contains(text)) return since(mark);
            Thread.sleep(100);
        }
        throw new AssertionError("never printed: " + text + "\n" + since(mark));
    }

    /** Types one command line and returns what it printed. */
    static String run(String command) {
        int m = mark();
        st.commandLine(command);
        return since(m);
    }

    /** Clears the mesh and settings, then runs the given commands. */
    static void fresh(String... commands) {
        run("clear");
        for (String c : commands) run(c);
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) EventQueue.invokeAndWait(() -> st.update(screen.getGraphics()));
    }

    static Network net(String name) throws Exception {
        return (Network) get(name);
    }

    static Object get(String name) throws Exception {
        Field f = SpringThing.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(st);
    }

    static void set(String name, Object value) throws Exception {
        Field f = SpringThing.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(st, value);
    }
}
