import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Serves one picture of the panel's size, dark red on the left half and white on the right, from
 * a local server.
 */
public class ImageCommandsTest {
    private static final Color LEFT = new Color(200, 0, 0), RIGHT = Color.white;
    private static HttpServer server;
    private static int w, h;

    @BeforeClass
    public static void serve() throws Exception {
        Harness.app();
        w = (Integer) Harness.get("MAXX");
        h = (Integer) Harness.get("MAXY");
        BufferedImage halves = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = halves.getGraphics();
        g.setColor(LEFT);
        g.fillRect(0, 0, w / 2, h);
        g.setColor(RIGHT);
        g.fillRect(w / 2, 0, w - w / 2, h);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(halves, "png", png);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/halves.png", x -> {
            x.sendResponseHeaders(200, png.size());
            x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        server.start();
        System.setProperty("springthing.images", "http://localhost:" + server.getAddress().getPort() + "/");
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        System.clearProperty("springthing.images");
    }

    @Test
    public void layerCommandsLoadAndClearTheirPicture() throws Exception {
        String[][] layers = { { "bgimg", "bgImage" }, { "fgimg", "fgImage" }, { "mf", "fgImage" }, { "mf2", "fgImage2" } };
        for (String[] l : layers) {
            Harness.run(l[0] + " halves.png");
            BufferedImage img = (BufferedImage) Harness.get(l[1]);
            assertNotNull(l[0], img);
            assertEquals(l[0], LEFT.getRGB(), img.getRGB(w / 4, h / 2));
            assertEquals(l[0], RIGHT.getRGB(), img.getRGB(3 * w / 4, h / 2));
            assertTrue(l[0], Harness.run(l[0]).contains("Clearing"));
            assertNull(l[0], Harness.get(l[1]));
        }
    }

    @Test
    public void maskOpacityTakesZeroToOne() throws Exception {
        Harness.run("mo 0.5");
        Harness.run("mo2 0.5");
        assertEquals(0.5f, ((AlphaComposite) Harness.get("mask1Alpha")).getAlpha(), 0);
        assertEquals(0.5f, ((AlphaComposite) Harness.get("mask2Alpha")).getAlpha(), 0);
        assertTrue(Harness.run("mo 2").contains("Usage: mo"));
        assertEquals(0.5f, ((AlphaComposite) Harness.get("mask1Alpha")).getAlpha(), 0);
        Harness.run("mo");
        Harness.run("mo2");
    }

    @Test
    public void imgmap2ColoursConnectionsFromThePicture() throws Exception {
        Harness.fresh("om 10 4");
        assertTrue(Harness.run("imgmap2 halves.png").contains("Image mapped."));
        Network net = Harness.net("NET");
        for (Connection c : net.CON) {
            double mid = (c.EL1.S.x + c.EL2.S.x) / 2;
            assertEquals(mid < w / 2 ? LEFT : RIGHT, c.color);
        }

        Harness.fresh("om 10 4");
        net = Harness.net("NET");
        for (Element e : net.EL) if (e.S.x < w / 4) e.S.x -= w;
        Harness.run("imgmap2 halves.png");
        for (Connection c : net.CON) assertTrue(c.EL1.S.x >= 0 && c.EL2.S.x >= 0);
    }

    @Test
    public void imgmapScalesStiffnessByBrightness() throws Exception {
        Harness.fresh("om 10 4");
        Network net = Harness.net("NET");
        int before = net.CON.size();
        assertTrue(Harness.run("imgmap halves.png").contains("Image mapped."));
        assertTrue(net.CON.size() < before);
        for (Connection c : net.CON) {
            if (c.EL1.S.x < w / 2 && c.EL2.S.x < w / 2) assertEquals(0, c.K, 1e-6);
            if (c.EL1.S.x > w / 2 && c.EL2.S.x > w / 2) assertEquals(2700, c.K, 1e-6);
        }
    }

    @Test
    public void missingPictureIsNotFound() throws Exception {
        Harness.fresh("om 10 4");
        assertTrue(Harness.run("imgmap nothere.png").contains("Image not found."));
        assertTrue(Harness.run("imgmap2 nothere.png").contains("Image not found."));
    }
}
