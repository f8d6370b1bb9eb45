/*
 * Checks three overlays: ProgressLines, GraphicsConsole and LightGraph. Each is drawn into a new
 * transparent BufferedImage and then checked by sampling pixels, or, for the console, by probing
 * its hit test for its top edge. Because every image starts fully transparent, any pixel with
 * nonzero alpha was painted by the overlay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.Test;

public class OverlaysTest {

    private static BufferedImage draw(ProgressLines p) {
        BufferedImage img = new BufferedImage(800, 800, BufferedImage.TYPE_INT_ARGB);
        p.draw(img.getGraphics());
        return img;
    }

    private static boolean painted(BufferedImage img, int x, int y) {
        // Shifts out the top byte, which is the alpha channel.
        return (img.getRGB(x, y) >>> 24) != 0;
    }

    @Test
    public void progressLinesStackInwardAndGrowWithProgress() {
        // Lines sit on the right edge and grow upward from the bottom. The first, at 50%, reaches
        // y 600 but not y 200.
        ProgressLines p = new ProgressLines(800, 800, ProgressLines.PL_RIGHT, ProgressLines.PL_GOUP);
        ProgressLines.ProgressLine first = p.addLine(100, 6, Color.red), second = p.addLine(100, 6, Color.blue);
        first.update(50);
        // The second line sits one 6-px width further in at x 791. At 99%, its top is near 800 −
        // 792 = 8, so y 20 is painted and y 5 is not.
        second.update(99);
        BufferedImage img = draw(p);
        assertTrue(painted(img, 797, 600) && !painted(img, 797, 200));
        assertTrue(painted(img, 791, 20) && !painted(img, 791, 5));

        first.update(100);
        // The finished first line is removed. The third line then goes inside the second, at x
        // 785, and an update past its maximum still paints y 2.
        assertEquals(1, p.cleanLines());
        ProgressLines.ProgressLine third = p.addLine(100, 6, Color.green);
        third.update(500);
        assertTrue(painted(draw(p), 785, 2));
        second.kill();
        third.kill();
        // After both are killed, a new full line takes the outermost slot again at x 797.
        p.addLine(100, 6, Color.green).update(100);
        assertTrue(painted(draw(p), 797, 400));

        // An unknown side code 9 draws just like the right-edge, bottom-up layout.
        ProgressLines unknown = new ProgressLines(800, 800, 9, ProgressLines.PL_GOUP);
        unknown.addLine(100, 6, Color.red).update(50);
        assertTrue(painted(draw(unknown), 797, 600) && !painted(draw(unknown), 797, 200));
    }

    @Test
    public void progressLinesMakeRoomAndRemove() {
        ProgressLines p = new ProgressLines(800, 800, ProgressLines.PL_TOP, ProgressLines.PL_GORIGHT);
        ProgressLines.ProgressLine last = null;
        // Twelve 2-px lines stack down from the top; the last spans y 22–23 and disappears once it
        // is removed. A second removal returns false.
        for (int i = 0; i < 12; i++) (last = p.addLine(10, 2, Color.white)).update(10);
        assertTrue(painted(draw(p), 400, 23));
        assertTrue(p.removeLine(last));
        assertFalse(p.removeLine(last));
        assertFalse(painted(draw(p), 400, 23));
    }

    /** Top edge of the console, found through its hit test. */
    private static int top(GraphicsConsole gc) {
        // Probes column 1 downward from y 0 and returns the first row the console claims, or −1
        // within 600 rows.
        for (int y = 0; y < 600; y++) if (gc.clickedOn(1, y)) return y;
        return -1;
    }

    @Test
    public void consoleGrowsWithLinesAndShrinksAsTheyExpire() throws Exception {
        GraphicsConsole gc = new GraphicsConsole(400, 300);
        Graphics g = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB).getGraphics();
        // lh recovers one line height from the initial top, assuming two line slots above a 4-px
        // margin.
        int top0 = top(gc), lh = (300 - top0 - 4) / 2;
        // The three-part string raises the top by two line heights.
        gc.push("one\n\ntwo", 100000);
        assertEquals(top0 - 2 * lh, top(gc));
        gc.push("gone", 30);
        gc.push("x");
        gc.push("y", 100000);
        // The 30 ms line lapses during the 80 ms sleep, and the next paint lowers the top by one
        // line.
        assertEquals(top0 - 5 * lh, top(gc));
        Thread.sleep(80);
        gc.paint(g);
        assertEquals(top0 - 4 * lh, top(gc));

        // A typed character adds one line of height; Enter removes it again.
        gc.feedKey(new KeyEvent(new Button(), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'a'));
        Thread.sleep(80);
        gc.paint(g);
        assertEquals(top0 - 5 * lh, top(gc));
        gc.feedKey(new KeyEvent(new Button(), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
        Thread.sleep(80);
        gc.paint(g);
        assertEquals(top0 - 4 * lh, top(gc));

        // setLines(1) does not shrink below the current content, and 10000 clamps the top to 0.
        gc.setLines(1);
        assertEquals(top0 - 4 * lh, top(gc));
        gc.setLines(10000);
        assertEquals(0, top(gc));
        gc.setLines(6);
        // With 6 lines on a 500-px screen, the top is 500 − 6·lh − 4.
        gc.setScreenSize(400, 500);
        assertEquals(500 - 6 * lh - 4, top(gc));

        for (int i = 0; i < 600 / lh; i++) gc.push("line " + i, 100000);
        // Reads the private lines array by reflection: after overfilling it, its last two slots
        // hold the two most recent pushes, in order.
        Field f = GraphicsConsole.class.getDeclaredField("lines");
        f.setAccessible(true);
        String[] lines = (String[]) f.get(gc);
        assertEquals("line " + (600 / lh - 2), lines[lines.length - 2]);
        assertEquals("line " + (600 / lh - 1), lines[lines.length - 1]);
    }

    @Test
    public void lightGraphWrapsAndScalesToItsSlots() {
        LightGraph lg = new LightGraph(0, 0, 10, 20);
        BufferedImage img = new BufferedImage(20, 30, BufferedImage.TYPE_INT_ARGB);
        // Two points give cyan at (2, 15) and orange at (1, 10).
        lg.addPoint(10);
        lg.addPoint(20);
        lg.draw(img.getGraphics());
        assertEquals(Color.CYAN.getRGB(), img.getRGB(2, 15));
        assertEquals(Color.ORANGE.getRGB(), img.getRGB(1, 10));
        // Ten more points wrap the stored series, after which orange appears at (5, 0) while cyan
        // stays at (2, 15).
        for (int i = 0; i < 10; i++) lg.addPoint(20);
        img = new BufferedImage(20, 30, BufferedImage.TYPE_INT_ARGB);
        lg.draw(img.getGraphics());
        assertEquals(Color.CYAN.getRGB(), img.getRGB(2, 15));
        assertEquals(Color.ORANGE.getRGB(), img.getRGB(5, 0));
    }
}
