/*
 * Loads pictures from a local HTTP server to check the image layer, mask opacity and image mapping
 * commands. serve() builds the pictures at MAXX by MAXY, encodes each one as a PNG once, and sets
 * the springthing.images property to the server's base address; the tests then pass only names
 * such as halves.png. stop() shuts the server and clears the property. The tests compare pixels of
 * the loaded layers and the colour or stiffness the mapping commands give connections, so knowing
 * which half a position falls in tells them what it should get.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Serves from a local server a picture of the panel's size, dark red on the left half and white on
 * the right, a dark red one twice as wide and half as high, and a flat grey one.
 */
public class ImageCommandsTest {
    private static final Color LEFT = new Color(200, 0, 0), RIGHT = Color.white;
    private static HttpServer server;
    private static int w, h;
    private static BufferedImage wide;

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
        // A width of w - w / 2 fills the whole right half even when w is odd: w 801 gives 400
        // columns on the left and 401 on the right.
        g.fillRect(w / 2, 0, w - w / 2, h);
        wide = new BufferedImage(2 * w, h / 2, BufferedImage.TYPE_INT_RGB);
        g = wide.getGraphics();
        g.setColor(LEFT);
        g.fillRect(0, 0, 2 * w, h / 2);
        BufferedImage flat = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        g = flat.getGraphics();
        g.setColor(Color.gray);
        g.fillRect(0, 0, w, h);
        // Port 0 lets the system pick a free port, which getAddress reads back when the property
        // is set.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        serve("halves.png", halves);
        serve("wide.png", wide);
        serve("flat.png", flat);
        server.start();
        System.setProperty("springthing.images", "http://localhost:" + server.getAddress().getPort() + "/");
    }

    private static void serve(String name, BufferedImage img) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encoded once here; each request sends the same bytes with their exact length.
        ImageIO.write(img, "png", png);
        server.createContext("/" + name, x -> {
            x.sendResponseHeaders(200, png.size());
            x.getResponseBody().write(png.toByteArray());
            x.close();
        });
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        System.clearProperty("springthing.images");
    }

    @Test
    public void layerCommandsLoadAndClearTheirPicture() throws Exception {
        // fgimg and mf both load into fgImage, so each row checks a command against the field it
        // fills.
        String[][] layers = { { "bgimg", "bgImage" }, { "fgimg", "fgImage" }, { "mf", "fgImage" }, { "mf2", "fgImage2" } };
        for (String[] l : layers) {
            Harness.run(l[0] + " halves.png");
            BufferedImage img = (BufferedImage) Harness.get(l[1]);
            assertNotNull(l[0], img);
            // Sampling at a quarter and three quarters of the width tests that the halves were not
            // scaled, shifted or flipped.
            assertEquals(l[0], LEFT.getRGB(), img.getRGB(w / 4, h / 2));
            assertEquals(l[0], RIGHT.getRGB(), img.getRGB(3 * w / 4, h / 2));
            assertTrue(l[0], Harness.run(l[0]).contains("Clearing"));
            assertNull(l[0], Harness.get(l[1]));
        }
    }

    @Test
    public void oversizedPicturesFitTheirWidthAndSecureAddressesStay() throws Exception {
        Harness.run("bgimg wide.png");
        BufferedImage bg = (BufferedImage) Harness.get("bgImage");
        // Fitting the 2w by h/2 picture to the width halves it to w by h/4; the band around h/2 is
        // red, while the row at h/8 falls outside it and shows the background colour.
        assertEquals(LEFT.getRGB(), bg.getRGB(w / 2, h / 2));
        assertEquals(((Color) Harness.get("bgColor")).getRGB(), bg.getRGB(w / 2, h / 8));
        Harness.run("bgimg");
        // The transparent variant leaves the same area with alpha 0 instead of the background
        // colour.
        assertEquals(0, Harness.st.scaleTransparentToFit(wide).getRGB(w / 2, h / 8) >>> 24);
        // An https address is returned unchanged, not joined to the images property.
        assertEquals("https://www.images.example/x.png", Harness.st.makeURL("https://www.images.example/x.png"));
    }

    @Test
    public void maskOpacityTakesZeroToOne() throws Exception {
        Harness.run("mo 0.5");
        Harness.run("mo2 0.5");
        assertEquals(0.5f, ((AlphaComposite) Harness.get("mask1Alpha")).getAlpha(), 0);
        assertEquals(0.5f, ((AlphaComposite) Harness.get("mask2Alpha")).getAlpha(), 0);
        // Since 2 is outside 0 to 1, only the usage is printed and mask 1 stays at 0.5.
        assertTrue(Harness.run("mo 2").contains("Usage: mo"));
        assertEquals(0.5f, ((AlphaComposite) Harness.get("mask1Alpha")).getAlpha(), 0);
        // Runs both commands bare before returning, so later tests see the masks as the bare
        // commands leave them, not at 0.5.
        Harness.run("mo");
        Harness.run("mo2");
    }

    @Test
    public void imgmap2ColoursConnectionsFromThePicture() throws Exception {
        Harness.fresh("om 10 4");
        assertTrue(Harness.run("imgmap2 halves.png").contains("Image mapped."));
        Network net = Harness.net("NET");
        for (Connection c : net.CON) {
            // Each connection takes the colour under the midpoint of its two ends.
            double mid = (c.EL1.S.x + c.EL2.S.x) / 2;
            assertEquals(mid < w / 2 ? LEFT : RIGHT, c.color);
        }

        Harness.fresh("om 10 4");
        net = Harness.net("NET");
        // Moves the elements left of a quarter width off the picture; afterwards no remaining
        // connection may touch an element with negative x.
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
        // imgmap removes some connections; those with both ends on the dark red half must end with
        // K 0, and those on the white half with 2700.
        assertTrue(net.CON.size() < before);
        for (Connection c : net.CON) {
            if (c.EL1.S.x < w / 2 && c.EL2.S.x < w / 2) assertEquals(0, c.K, 1e-6);
            if (c.EL1.S.x > w / 2 && c.EL2.S.x > w / 2) assertEquals(2700, c.K, 1e-6);
        }

        Harness.fresh("om 10 4");
        Harness.run("imgmap flat.png");
        // A flat grey picture also gives every connection 2700, the same value as the white half.
        assertTrue(Harness.net("NET").CON.stream().allMatch(c -> c.K == 2700));
    }

    @Test
    public void missingPictureIsNotFound() throws Exception {
        Harness.fresh("om 10 4");
        // Both mapping commands report a picture that fails to load.
        assertTrue(Harness.run("imgmap nothere.png").contains("Image not found."));
        assertTrue(Harness.run("imgmap2 nothere.png").contains("Image not found."));
    }
}
