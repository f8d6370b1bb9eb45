/*
 * Drives scripts end to end: a typed semicolon-separated line, the command log, clear, the test3D
 * renderer and the built-in demos. A typed script runs off the test thread, so the test marks the
 * console output position and waits for the last expected line before checking the order. The demo
 * check serves images from a local HttpServer on a free port and points the springthing.images
 * property at it. The finally block stops the server, clears the property and resets the app, even
 * if a demo fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ScriptsTest {

    @Before
    public void start() throws Exception {
        Harness.app();
    }

    @Test
    public void typedScriptRunsInOrderAndSleeps() throws Exception {
        Harness.fresh();
        TextField input = (TextField) Harness.get("input");
        // Three commands: show elements, sleep 300 ms, show tracking numbers. Elapsed time must be
        // at least 300 ms, the output must keep script order, and the field must be emptied.
        input.setText("e t;sleep 300;en t");
        int mark = Harness.mark();
        long t0 = System.currentTimeMillis();
        Harness.st.actionPerformed(new ActionEvent(input, ActionEvent.ACTION_PERFORMED, ""));
        String out = Harness.waitFor(mark, "Tracking numbers: true");
        assertTrue(System.currentTimeMillis() - t0 >= 300);
        int e = out.indexOf("Draw elements: true"), s = out.indexOf("sleep 300"), n = out.indexOf("Tracking numbers: true");
        assertTrue(out, e >= 0 && e < s && s < n);
        assertEquals("", input.getText());

        // A bad sleep argument prints usage but the script continues: e f turns showEls back off.
        SpringThing.SpringScript bad = Harness.st.new SpringScript("sleep x;e f");
        mark = Harness.mark();
        bad.run();
        assertTrue(Harness.since(mark).contains("Usage: sleep [ms]"));
        assertFalse((Boolean) Harness.get("showEls"));
    }

    @Test
    public void logAndClear() throws Exception {
        Harness.fresh("e t", "k 500");
        // log prints the commands run since reset, joined by semicolons; clear turns showEls off
        // and empties the log script.
        assertTrue(Harness.run("log").contains("e t;k 500\n"));
        assertTrue(Harness.run("clear").contains("Mesh Cleared and reset."));
        assertFalse((Boolean) Harness.get("showEls"));
        assertEquals("", ((SpringThing.SpringScript) Harness.get("logScript")).script);
    }

    @Test
    public void test3DRunsAndShowsTheChosenPlane() throws Exception {
        Harness.fresh();
        String out = Harness.run("test3D yz");
        assertTrue(out, out.contains("Set YZ plane image to background."));
        assertTrue(out.contains("   Torus images created.") && out.contains(" points placed."));
        assertTrue(Harness.run("test3D qq").contains("Invalid plane specified (xy, yz, zx)."));
        BufferedImage yz = (BufferedImage) Harness.get("bgImage");
        int w = (Integer) Harness.get("MAXX"), h = (Integer) Harness.get("MAXY");
        // The pixels 225 px left and right of the centre row match, and both are white.
        assertEquals(yz.getRGB(w / 2 - 225, h / 2), yz.getRGB(w / 2 + 225, h / 2));
        assertEquals(Color.white.getRGB(), yz.getRGB(w / 2 + 225, h / 2));
        Harness.run("test3D xy");
        // Choosing another plane replaces the background image object.
        assertFalse(yz == Harness.get("bgImage"));
        Harness.run("bgimg");
    }

    @Test
    public void demosRunWithoutAnException() throws Exception {
        Path images = Paths.get("stubs/images");
        // Port 0 picks any free port; each request path, minus its leading slash, is read from the
        // stubs/images directory.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            byte[] body = Files.readAllBytes(images.resolve(x.getRequestURI().getPath().substring(1)));
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        System.setProperty("springthing.images", "http://localhost:" + server.getAddress().getPort() + "/");
        try {
            SpringThing.SpringScript[] demos = (SpringThing.SpringScript[]) Harness.get("springDemos");
            assertEquals(10, demos.length);
            // Each of the ten demos runs and gets two frames; demo 7 must print "Image mapped.".
            for (int i = 0; i < demos.length; i++) {
                int mark = Harness.mark();
                demos[i].run();
                Harness.frames(2);
                if (i == 7) assertTrue(Harness.since(mark).contains("Image mapped."));
            }
        } finally {
            server.stop(0);
            System.clearProperty("springthing.images");
            Harness.fresh();
        }
    }
}
