/*
 * Checks Network on its own, without the running app. Each test builds a fresh network, usually a
 * row of unlinked elements on the x axis from line(). It then calls the mesh, link, cleanup, step,
 * scaling, merge, gravity and neural methods, and reads the public fields they leave behind: EL,
 * CON, PE, KE, maxF, delT, CG, the bounds and the neural weights and directions. No state is
 * shared between tests. Within a test the call order matters, because each step starts from what
 * the previous call left in EL and CON.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class NetworkTest {

    /**
     * Gives every element y = 0, so distances are plain differences of the arguments; line(0, 10,
     * 30, 100) puts element 1 at 10 from element 0 and 20 from element 2.
     */
    private static Network line(double... xs) {
        Network n = new Network();
        for (double x : xs) n.addEl(new Vector(x, 0));
        return n;
    }

    @Test
    public void randomMeshKeepsItsSpacingAndLinksNeighbours() {
        // The assertions expect 41 elements, nearest-neighbour spacing between 30 and 35, at least
        // 3 local links per element, mass within 1 of 2, and stiffness 500 on every spring.
        Network n = new Network(40, 2, 30, 35, 3, 500, new ProgressLines(800, 800, 2, 3));
        assertEquals(41, n.EL.size());
        for (Element a : n.EL) {
            double nearest = 1e9;
            for (Element b : n.EL) if (a != b) nearest = Math.min(nearest, a.S.dist(b.S));
            assertTrue(nearest >= 30 && nearest <= 35);
            assertTrue(a.localNet.CON.size() >= 3);
            assertEquals(2, a.M, 1);
        }
        assertTrue(n.CON.stream().allMatch(c -> c.K == 500));
    }

    @Test
    public void connectNLinksTheClosestAndClampsToTheElementCount() {
        Network n = line(0, 10, 30, 100);
        // For the element at 10, the two closest are at 0 (distance 10) and 30 (distance 20),
        // returned nearest first and without the element itself.
        ArrayList<Element> close = n.closestN(n.EL.get(1), 2);
        assertEquals(Arrays.asList(n.EL.get(0), n.EL.get(2)), close);
        // Four elements allow only 4·3/2 = 6 distinct pairs, so asking for 9 neighbours each links
        // every pair rather than failing.
        n.connectN(9);
        assertEquals(6, n.CON.size());
        // The count drops to 3, so connectN replaces the earlier links: nearest pairs 0–10, 10–0,
        // 30–10 and 100–30 merge into three links.
        n.connectN(1);
        assertEquals(3, n.CON.size());
        assertTrue(n.conExists(n.EL.get(2), n.EL.get(3)) && !n.conExists(n.EL.get(0), n.EL.get(3)));
        // A self link and a reversed copy of the existing 0–10 link both leave the count at 3.
        n.buildCon(n.EL.get(0), n.EL.get(0));
        n.buildCon(n.EL.get(1), n.EL.get(0));
        assertEquals(3, n.CON.size());
    }

    @Test
    public void deletingAndCleaning() {
        Network n = line(0, 10, 20, 30);
        n.connectN(1);
        // An empty network reports 0 from clean(0.5).
        assertEquals(0, new Network().clean(0.5));
        n.CON.get(0).K = 10;
        // Only the spring whose K was dropped from the default to 10 counts toward the result of
        // clean(0.5).
        assertEquals(1, n.clean(0.5));
        // The argument-free clean() leaves 3 of the 4 elements.
        n.clean();
        assertEquals(3, n.EL.size());
        n.EL.get(1).selected = true;
        // Deleting the selected middle element leaves no connection in CON or in any element's
        // local net, so the local lists are kept in step with CON.
        n.deleteSelected();
        assertEquals(2, n.EL.size());
        assertTrue(n.CON.isEmpty());
        assertTrue(n.EL.stream().allMatch(e -> e.localNet.CON.isEmpty()));
    }

    @Test
    public void inertialStepTracksBoundsEnergyAndCapsTheTimeStep() {
        Network n = line(0, 100);
        n.connectN(1);
        // Halving the rest length of the single 100-long spring to 50 leaves a stretch of 50.
        n.scaleCons(0.5);
        n.updateForceState();
        // With the default K of 2700: PE = ½·2700·50² = 3,375,000 and maxF = 2700·50 = 135,000.
        assertEquals(0.5 * 2700 * 50 * 50, n.PE, 1e-6);
        assertEquals(2700 * 50, n.maxF, 1e-9);
        // The step sets delT to exactly 5e-3 and pulls both ends inward; by symmetry CG stays at x
        // = 50, and maxx tracks element 1.
        n.updateInertialState();
        assertEquals(5e-3, n.delT, 0);
        assertTrue(n.EL.get(0).S.x > 0 && n.EL.get(1).S.x < 100);
        assertEquals(50, n.CG.x, 1e-9);
        assertEquals(n.EL.get(1).S.x, n.maxx, 0);
        assertTrue(n.KE > 0);

        // With failure enabled and a tensile strength of 1, the next force update deactivates the
        // stretched spring.
        n.fail = true;
        n.tensileStrength = 1;
        n.updateForceState();
        assertFalse(n.CON.get(0).active);
    }

    @Test
    public void scalingMergingAndGravity() {
        Network n = line(0, 100);
        n.connectN(1);
        // Scaling by 2 about (100, 0) moves element 0 to 100 + 2·(0 − 100) = −100 and doubles the
        // rest length to 200.
        n.scale(2, new Vector(100, 0));
        assertEquals(-100, n.EL.get(0).S.x, 1e-9);
        assertEquals(200, n.CON.get(0).L, 1e-9);
        // This three-argument form moves element 0 from −100 to −50 but leaves the rest length L
        // at 200.
        n.scale(0.5, 3, new Vector(0, 0));
        assertEquals(-50, n.EL.get(0).S.x, 1e-9);
        assertEquals(200, n.CON.get(0).L, 1e-9);

        Network m = line(500);
        // Adding the same network twice still gives 1 + 2 elements and one connection. The bounds
        // then run from n's −50 to m's own 500.
        m.add(n);
        m.add(n);
        assertEquals(3, m.EL.size());
        assertEquals(1, m.CON.size());
        assertEquals(-50, m.minx, 1e-9);
        assertEquals(500, m.maxx, 1e-9);

        // setGravity turns gravity on in every element with the given vector; toggleGravity turns
        // it off again.
        n.setGravity(new Vector(0, 5));
        assertTrue(n.EL.stream().allMatch(e -> e.gravOn && e.G.y == 5));
        n.toggleGravity();
        assertFalse(n.EL.get(0).gravOn);
    }

    @Test
    public void neuralDirectionBands() {
        Network n = new Network();
        Element o = new Element(0, 0);
        n.addEl(o);
        // The ends lie mostly along +x, mostly against it, and nearly perpendicular, so they fall
        // in the bands 1, −1 and 0.
        double[][] ends = { { 10, 1 }, { -10, 1 }, { 0.1, 10 } };
        for (double[] e : ends) {
            Element b = new Element(e[0], e[1]);
            n.addEl(b);
            n.buildCon(o, b);
        }
        n.setNNDirection(new Vector(1, 0, 0));
        assertEquals(1, n.CON.get(0).NNDirection);
        assertEquals(-1, n.CON.get(1).NNDirection);
        assertEquals(0, n.CON.get(2).NNDirection);
        // For direction 1 the origin is upstream; reversing swaps it to the downstream end.
        assertSame(o, n.CON.get(0).upStreamEl);
        n.reverseNNDirection();
        assertSame(o, n.CON.get(0).downStreamEl);
        // With the integer form, 2 turns connection 0 to −1, while 1 sets every connection to 1.
        n.setNNDirection(2);
        assertEquals(-1, n.CON.get(0).NNDirection);
        n.setNNDirection(1);
        assertTrue(n.CON.stream().allMatch(c -> c.NNDirection == 1));
        n.clearNNDirection();
        assertTrue(n.CON.stream().allMatch(c -> c.NNDirection == 0 && c.upStreamEl == null));
    }

    @Test
    public void trainingSetsAndLearnRate() {
        Network n = line(0, 10, 20);
        n.EL.get(0).isInput = true;
        n.EL.get(2).isOutput = true;
        assertEquals(1, n.getNumInputs());
        NeuralTrainingScheme s = new NeuralTrainingScheme();
        // A set with two inputs is rejected against the one flagged input; a matching set is
        // applied and writes 0.2 into the input's NNExternal.
        assertFalse(n.applyTrainingSet(s.new IOSet(new ArrayList<>(Arrays.asList(0.3, 0.4)), new ArrayList<>(Arrays.asList(0.5)))));
        assertTrue(n.applyTrainingSet(s.new IOSet(new ArrayList<>(Arrays.asList(0.2)), new ArrayList<>(Arrays.asList(0.6)))));
        assertEquals(0.2, n.EL.get(0).NNExternal, 0);
        n.NNTrainScheme = s;
        // With an empty scheme there is no next set; after one set is added it applies both the
        // input value and the output target.
        assertFalse(n.applyNextTrainingSet());
        s.addTrainingSet(new ArrayList<>(Arrays.asList(0.3)), new ArrayList<>(Arrays.asList(0.5)));
        assertTrue(n.applyNextTrainingSet());
        assertEquals(0.3, n.EL.get(0).NNExternal, 0);
        assertEquals(0.5, n.EL.get(2).NNTarget, 0);

        // Starting from 1.95 with lastMaxNNErr 1, the rate rises to exactly 2.0.
        n.NNLearnRate = 1.95;
        n.lastMaxNNErr = 1;
        n.adaptNNLearnRate();
        assertEquals(2.0, n.NNLearnRate, 0);
        // With the error growing from 1 to 2 and a rate of 0.001, the rate passed to the static
        // Connection.learnRate ends at 0.001; NNReset restores Element.learnRate to 0.1.
        n.lastMaxNNErr = 1;
        n.maxNNErr = 2;
        n.NNLearnRate = 0.001;
        n.adaptNNLearnRate();
        assertEquals(0.001, Connection.learnRate, 0);
        n.NNReset();
        assertEquals(0.1, Element.learnRate, 0);
    }

    @Test
    public void weightRange() {
        Network n = line(0, 10, 20);
        // With no connections the {max, min} pair is {0, 0}.
        assertArrayEquals(new double[] { 0, 0 }, n.getMaxMinNNWeight(), 0);
        n.connectN(2);
        n.setNNWeights(0.5);
        n.CON.get(1).NNWeight = -2;
        n.CON.get(2).NNWeight = 3;
        assertArrayEquals(new double[] { 3, -2 }, n.getMaxMinNNWeight(), 0);
        // Doubling turns connection 0's 0.5 into 1.
        n.scaleNNWeights(2);
        assertEquals(1, n.CON.get(0).NNWeight, 0);
        n.updateForceState();
        // With the springs at rest length, setting weights by force leaves connection 0 at 1.
        n.setNNWeightsByForce();
        assertEquals(1, n.CON.get(0).NNWeight, 0);
    }
}
