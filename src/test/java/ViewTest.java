/*
 * Tests the view commands fit, ft, follow, fz, ff, fcg and mt against the window size, which
 * start() reads from MAXX and MAXY. Each test builds a small mesh with smallMesh() and runs a
 * command. It then draws frames and measures the element extent with extent(). For fcg it reads
 * screenCenter instead, and for mt it reads the bounds box.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ViewTest {
    private Network net;
    private int w, h;

    @Before
    public void start() throws Exception {
        Harness.app();
        w = (Integer) Harness.get("MAXX");
        h = (Integer) Harness.get("MAXY");
    }

    /** A small mesh in the top left corner, with the bounds of the frame that drew it. */
    private void smallMesh() throws Exception {
        Harness.fresh("om 10 4", "d 1000", "sc 0.3");
        net = Harness.net("NET");
        Harness.frames(1);
    }

    /** minx, miny, maxx, maxy of the elements. */
    private double[] extent() {
        // Starting values of ±1e9 give way to the first element. With no elements, the array comes
        // back unchanged.
        double[] b = { 1e9, 1e9, -1e9, -1e9 };
        for (Element e : net.EL) {
            b[0] = Math.min(b[0], e.S.x);
            b[1] = Math.min(b[1], e.S.y);
            b[2] = Math.max(b[2], e.S.x);
            b[3] = Math.max(b[3], e.S.y);
        }
        return b;
    }

    @Test
    public void fitFillsTheWindowAndEndsFollowing() throws Exception {
        smallMesh();
        Harness.run("follow t");
        // fit reports zoom factor 1.0 and turns off the follow mode that "follow t" switched on.
        assertTrue(Harness.run("fit").contains("Fit to screen with zoom factor 1.0."));
        assertFalse((Boolean) Harness.get("followSystem"));
        double[] b = extent();
        // The larger of width/w and height/h must reach 1 within 1%, and the mesh centre must sit
        // within 2 pixels of the window centre.
        assertEquals(1, Math.max((b[2] - b[0]) / w, (b[3] - b[1]) / h), 0.01);
        assertEquals(w / 2., (b[0] + b[2]) / 2, 2);
        assertEquals(h / 2., (b[1] + b[3]) / 2, 2);
    }

    @Test
    public void ftKeepsTheMeshInItsBox() throws Exception {
        smallMesh();
        // After three frames, the elements must span the box from (100,150) to (300,450), each
        // edge within 10 pixels.
        Harness.run("ft 100 150 300 450");
        Harness.frames(3);
        double[] b = extent();
        assertArrayEquals(new double[] { 100, 150, 300, 450 }, b, 10);
        // A bare ft prints its usage. After it, fitTo is false and bounds covers the whole window.
        assertTrue(Harness.run("ft").contains("Usage: ft # # # #"));
        assertFalse((Boolean) Harness.get("fitTo"));
        assertArrayEquals(new int[] { 0, 0, w, h }, (int[]) Harness.get("bounds"));
    }

    @Test
    public void followModesRefitEveryFrame() throws Exception {
        smallMesh();
        // follow refits on every frame, so the larger side stays at the window size within 2%.
        Harness.run("follow");
        Harness.frames(3);
        double[] b = extent();
        assertEquals(1, Math.max((b[2] - b[0]) / w, (b[3] - b[1]) / h), 0.02);

        smallMesh();
        // fz sets followZoomFactor. With ff, the smaller of the two ratios settles at that factor.
        Harness.run("fz 0.5");
        assertEquals(0.5, (Double) Harness.get("followZoomFactor"), 0);
        Harness.run("ff");
        Harness.frames(3);
        b = extent();
        assertEquals(0.5, Math.min((b[2] - b[0]) / w, (b[3] - b[1]) / h), 0.02);
        assertTrue(Harness.run("fz x").contains("Usage: fz #"));

        smallMesh();
        // fcg keeps screenCenter within 1 pixel of the network's CG.
        Harness.run("fcg");
        Harness.frames(3);
        Vector center = (Vector) Harness.get("screenCenter");
        assertEquals(center.x, net.CG.x, 1);
        assertEquals(center.y, net.CG.y, 1);
    }

    @Test
    public void mtMorphsTheBoxToItsTarget() throws Exception {
        smallMesh();
        Harness.run("mt 0 0 400 400 100 4");
        // mt takes a target box and then two more numbers. The test polls for up to 100 × 20 ms =
        // 2 s until the right edge of bounds reaches 400, so the morph finishes while the test
        // waits.
        for (int i = 0; i < 100 && ((int[]) Harness.get("bounds"))[2] != 400; i++) Thread.sleep(20);
        assertArrayEquals(new int[] { 0, 0, 400, 400 }, (int[]) Harness.get("bounds"));
        assertTrue((Boolean) Harness.get("fitTo"));
        // Four numbers are too few, so mt prints its usage.
        assertTrue(Harness.run("mt 0 0 400 400").contains("Usage: mt # # # # #"));
    }
}
