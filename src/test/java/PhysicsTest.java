/*
 * Drives the physics console commands end to end through Harness. Each test resets the app, builds
 * a mesh with om, runs setting commands, advances frames and checks positions, velocities, rest
 * lengths and per-element properties. stretchedSpring runs its settings before "ps 2", so pins and
 * damping apply before the spring is stressed. cornerSelected builds a grid with a corner box
 * selected, for commands that act only on the selection. Both helpers reset the net field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PhysicsTest {
    private Network net;

    @Before
    public void start() throws Exception {
        Harness.app();
    }

    /** Two elements 400 px apart joined by a spring whose rest length is then halved. */
    private Element[] stretchedSpring(String... settings) throws Exception {
        // The two elements start 400 px apart, and "ps 2" then halves the spring's 400 rest
        // length.
        Harness.fresh("om 2 0", "connect 0 1");
        for (String s : settings) Harness.run(s);
        Harness.run("ps 2");
        net = Harness.net("NET");
        return new Element[] { net.EL.get(0), net.EL.get(1) };
    }

    /** A grid mesh with its top left corner selected; returns the selection. */
    private Network cornerSelected() throws Exception {
        Harness.fresh("om 10 4", "sl 0 0 300 300");
        net = Harness.net("NET");
        return Harness.net("selectedNET");
    }

    @Test
    public void springPullsAFreeEndTowardAFixedOne() throws Exception {
        // sle 0 0 picks the element at the origin and fix pins it. After 20 frames it has not
        // moved at all, while the free end has risen in y with no x drift.
        Element[] e = stretchedSpring("sle 0 0", "fix");
        assertEquals(200, net.CON.get(0).L, 1e-9);
        Harness.frames(20);
        assertEquals(0, e[0].S.x, 0);
        assertEquals(0, e[0].S.y, 0);
        assertTrue(e[1].S.y < 400);
        assertEquals(0, e[1].S.x, 1e-9);
    }

    @Test
    public void dampingSlowsAndPauseHolds() throws Exception {
        Element[] e = stretchedSpring();
        Harness.frames(10);
        // Travel of the free end after 10 undamped frames, used as the baseline.
        double free = 400 - e[1].S.y;
        e = stretchedSpring("d 200");
        // d 200 sets each element's y damping C.y to 200, and the damped end then travels less.
        for (Element el : net.EL) assertEquals(200, el.C.y, 0);
        Harness.frames(10);
        assertTrue(400 - e[1].S.y < free);

        // While paused the end stays at 400. A second p toggles the pause off and prints its
        // state.
        e = stretchedSpring("p");
        Harness.frames(10);
        assertEquals(400, e[1].S.y, 0);
        assertTrue(Harness.run("p").contains("Pause: false"));
    }

    @Test
    public void relaxRemovesAllStressAndMotion() throws Exception {
        Element[] e = stretchedSpring();
        Harness.frames(5);
        // relax sets the rest length to the current distance and zeroes every velocity.
        Harness.run("relax");
        assertEquals(e[0].S.dist(e[1].S), net.CON.get(0).L, 1e-9);
        for (Element el : net.EL) assertEquals(0, el.V.mag(), 0);
    }

    @Test
    public void scaleAndTimeSettings() throws Exception {
        Harness.fresh("om 2 0", "connect 0 1", "sc 0.5");
        net = Harness.net("NET");
        Vector c = (Vector) Harness.get("zoomCenter");
        // sc 0.5 scales about zoomCenter, so element 0 at x 0 moves to c.x + 0.5·(0 − c.x), and
        // the rest length halves from 400 to 200.
        assertEquals(c.x - c.x * 0.5, net.EL.get(0).S.x, 1e-9);
        assertEquals(200, net.CON.get(0).L, 1e-9);
        // ts 2 gives delT 0.002, so the argument is read in thousandths.
        Harness.run("ts 2");
        assertEquals(0.002, net.delT, 1e-12);
        Harness.run("ms 7");
        assertEquals(7, net.distStepMax, 0);
        assertTrue(Harness.run("ms").contains("Usage: ms #"));
        assertTrue(Harness.run("ts x").contains("Usage: ts #"));
        assertTrue(Harness.run("d").contains("Usage: d #"));
    }

    @Test
    public void stiffnessMassAndContactFollowTheSelection() throws Exception {
        Network sel = cornerSelected();
        // k, m and ctc touch only the selection; the other springs keep K 2700 and the other
        // elements keep mass 1.
        Harness.run("k 500");
        Harness.run("m 3");
        Harness.run("ctc");
        for (Connection c : net.CON) {
            assertEquals(sel.CON.contains(c) ? 500 : 2700, c.K, 0);
            assertEquals(sel.CON.contains(c), c.compressionOnly);
        }
        for (Element e : net.EL) assertEquals(sel.EL.contains(e) ? 3 : 1, e.M, 0);
        Harness.run("nctc");
        assertFalse(net.CON.stream().anyMatch(c -> c.compressionOnly));
        // Selecting all, applying ctc and then deselecting, nctc still clears every spring.
        Harness.run("sla");
        Harness.run("ctc");
        Harness.run("dsl");
        Harness.run("nctc");
        assertFalse(net.CON.stream().anyMatch(c -> c.compressionOnly));

        Harness.run("dsl");
        // With nothing selected, k and m apply to every spring and element, while ctc prints its
        // usage text.
        assertTrue(Harness.run("k 800").contains("All elements set to K = 800.0 N/m"));
        Harness.run("m 2");
        assertFalse(net.CON.stream().anyMatch(c -> c.K != 800));
        assertFalse(net.EL.stream().anyMatch(e -> e.M != 2));
        assertTrue(Harness.run("ctc").contains("Usage: ctc"));
        assertTrue(Harness.run("k x").contains("Usage: k #"));
        for (String c : new String[] { "k", "m", "fa" }) assertTrue(c, Harness.run(c).contains("Usage: " + c + " #"));
    }

    @Test
    public void fixingAndFreeing() throws Exception {
        Network sel = cornerSelected();
        // fixx, fixy and fixz pin only the selected elements; free unpins them all.
        Harness.run("fixx");
        for (Element e : net.EL) assertEquals(sel.EL.contains(e), e.isFixedX());
        Harness.run("fixy");
        Harness.run("fixz");
        assertTrue(sel.EL.stream().allMatch(e -> e.isFixedY() && e.isFixedZ()));
        Harness.run("free");
        assertFalse(net.EL.stream().anyMatch(e -> e.isFixedX() || e.isFixedY()));

        Harness.run("dsl");
        assertNull(Harness.get("activeEl"));
        assertTrue(Harness.run("fix").contains("Usage: fix"));
        // rcm 3 2 1 reports 9 DOF removed and leaves between 1 and 6 elements fixed.
        assertTrue(Harness.run("rcm 3 2 1").contains("9 DOF removed."));
        long fixed = net.EL.stream().filter(e -> e.isFixedX() || e.isFixedY()).count();
        assertTrue(fixed >= 1 && fixed <= 6);
        assertTrue(Harness.run("rcm 3 2").contains("Usage: rcm # # #"));
        Harness.run("free");
        assertFalse(net.EL.stream().anyMatch(e -> e.isFixedX() || e.isFixedY()));
    }

    @Test
    public void rangeSpacesTheNextRandomMesh() throws Exception {
        Harness.fresh();
        // range also resets the click tolerance, and rm 30 3 then keeps every pair at least the
        // new minimum of 40 apart.
        assertTrue(Harness.run("range 40 45").contains("Click tolerance changed to 28.333333333333332."));
        Harness.run("rm 30 3");
        net = Harness.net("NET");
        for (Element a : net.EL)
            for (Element b : net.EL)
                if (a != b) assertTrue(a.S.dist(b.S) >= 40);
        assertTrue(Harness.run("range 30").contains("Usage: range # #"));
    }
}
