/*
 * Tests Element and Connection on their own, without starting the application: each test builds a
 * few elements, sets fields by hand and checks the numbers that come back. The tests cover one
 * integration step with gravity and fixes, the neural input, output, error and bias rules, the
 * basis functions, spring forces with the compression-only rule, hit tests, and the direction
 * rules for neural signals and weight learning.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;

import org.junit.Test;

public class ElementAndConnectionTest {

    @Test
    public void elementStepAppliesGravityDampingAndFixes() {
        // The third argument acts as the mass: the gravity force is expected to be 2 * 9.81, and
        // the x velocity of 1 yields a force of -2 that opposes the motion.
        Element e = new Element(0, 0, 2);
        e.gravOn = true;
        e.V = new Vector(1, 0, 0);
        e.update(0.1);
        assertEquals(2 * 9.81, e.F.y, 1e-9);
        assertEquals(-2, e.F.x, 1e-9);
        // The new velocity is the acceleration times dt, 9.81 * 0.1 = 0.981.
        assertEquals(0.981, e.V.y, 1e-9);
        // The position uses the new velocity times dt plus half the acceleration times dt squared:
        // 0.0981 + 0.04905 = 0.14715.
        assertEquals(0.981 * 0.1 + 0.5 * 9.81 * 0.01, e.S.y, 1e-9);

        e.fixY();
        double y = e.S.y;
        e.update(0.1);
        assertEquals(y, e.S.y, 0);
        assertTrue(e.isFixedY() && !e.isFixedX());
        e.freeAll();
        // Every fix is released here, yet y must still not change, so the update flag on its own
        // stops the step.
        e.update = false;
        e.update(0.1);
        assertEquals(y, e.S.y, 0);
        // The element has stayed close to the origin, inside the box from -1 to 1 but left of a
        // box starting at x 0.5.
        assertTrue(e.isIn(-1, -1, 1, 1) && !e.isIn(0.5, -1, 1, 1));
    }

    @Test
    public void neuralValuesOnlyStickToTheirKindOfNode() {
        Element in = new Element(0, 0), out = new Element(0, 0), hid = new Element(0, 0);
        in.isInput = true;
        out.isOutput = true;
        // hid is neither input nor output, so both setters leave NNExternal and NNTarget at the 1
        // they held after construction.
        hid.setNNInput(5);
        hid.setNNOutput(5);
        assertEquals(1, hid.NNExternal, 0);
        assertEquals(1, hid.NNTarget, 0);
        in.setNNInput(0.4);
        assertEquals(0.4, in.NNExternal, 0);
        out.NNExternal = 1.2;
        // On an output node NNErr becomes external minus target, 1.2 - 1.0 = 0.2; setting the
        // target to 0 leaves the stored NNErr alone, while getNNErr squares against the new
        // target, 1.2 * 1.2 = 1.44.
        out.setNNOutput(1.0);
        assertEquals(0.2, out.NNErr, 1e-12);
        out.setNNOutput(0);
        assertEquals(0.2, out.NNErr, 1e-12);
        assertEquals(1.44, out.getNNErr(), 1e-12);

        out.NNInternal = 0;
        out.NNExternal = 0.5;
        out.NNTarget = 1;
        // The expected -0.125 is the error 0.5 - 1 times 0.25, the sigmoid's slope at 0 as checked
        // in basisFunctions.
        out.backPropagate();
        assertEquals(-0.125, out.NNErr, 1e-12);
        hid.NNErr = 0.2;
        hid.updateBias();
        out.updateBias();
        // An error of 0.2 moves hid's bias to -0.02, while the output node's bias stays at 0.
        assertEquals(-0.02, hid.NNBias, 1e-12);
        assertEquals(0, out.NNBias, 0);
    }

    @Test
    public void basisFunctions() {
        Element.NN_BASIS b = Element.NN_BASIS.NN_SIGMOID;
        assertEquals(0.5, b.eval(0), 1e-12);
        assertEquals(0.25, b.dEval(0), 1e-12);
        assertEquals(0, Element.NN_BASIS.NN_SYMSIG.eval(0), 1e-12);
        assertEquals(0.5, Element.NN_BASIS.NN_SYMSIG.dEval(0), 1e-12);
        assertEquals(Element.NN_BASIS.NN_SYMSIG.dEval(1), Element.NN_BASIS.NN_SYMSIG.dEval(-1), 1e-12);
        assertEquals(2, Element.NN_BASIS.NN_THRESH.eval(2), 0);
        assertEquals(0, Element.NN_BASIS.NN_THRESH.eval(0.5), 0);
        assertEquals(0, Element.NN_BASIS.NN_THRESH.dEval(3), 0);
        assertEquals(3, Element.NN_BASIS.NN_LINEAR.eval(3), 0);
        // eval(1) equals atan(2), so the argument is doubled before the arctangent.
        assertEquals(Math.atan(2), Element.NN_BASIS.NN_ATAN.eval(1), 1e-12);
        assertEquals(1, Element.NN_BASIS.NN_TANH.dEval(0), 1e-12);
        // The log basis returns negative infinity at 0 instead of guarding it.
        assertEquals(Double.NEGATIVE_INFINITY, Element.NN_BASIS.NN_LOG.eval(0), 0);
    }

    @Test
    public void springForceAndContactRule() {
        Element a = new Element(0, 0), b = new Element(10, 0), c = new Element(5, 5);
        // The rest length L is taken from the starting distance, 10; moving b to 12 makes the
        // extension X 2 and the force 5 * 2 = 10, pushing a toward +x and b toward -x, while an
        // element not on the connection gets zero.
        Connection k = new Connection(a, b, 5);
        assertEquals(10, k.L, 0);
        b.S.x = 12;
        k.update();
        assertEquals(2, k.X, 1e-12);
        assertEquals(10, k.forceOn(a).x, 1e-12);
        assertEquals(-10, k.forceOn(b).x, 1e-12);
        assertEquals(0, k.forceOn(c).mag(), 0);
        // The same force rule is checked along z with two elements that differ only in z.
        Element low = new Element(new Vector(0, 0, 0)), high = new Element(new Vector(0, 0, 10));
        Connection z = new Connection(low, high, 5);
        high.S.z = 12;
        z.update();
        assertEquals(10, z.forceOn(low).z, 1e-12);

        // With compression only, the stretched spring goes inactive with no force; compressing b
        // to 8 makes it active with force 5 * -2 = -10.
        k.compressionOnly = true;
        k.update();
        assertFalse(k.active);
        assertEquals(0, k.F, 0);
        b.S.x = 8;
        k.update();
        assertTrue(k.active);
        assertEquals(-10, k.F, 1e-12);
        // After relax the next update finds no force at the current length.
        k.relax();
        k.update();
        assertEquals(0, k.F, 0);
    }

    @Test
    public void hitTests() {
        Connection k = new Connection(new Element(0, 0), new Element(100, 0), 1);
        // A point 5 from the line is within the tolerance of 10, while one 30 away is not.
        assertTrue(k.isIn(new Point(50, 5), 10));
        assertFalse(k.isIn(new Point(50, 30), 10));
        assertTrue(k.isInQuick(-1, -1, 50, 50));
        // The box reaches only the left half, so it overlaps the connection but does not contain
        // both ends; the box out to 101 by 1 contains both.
        assertFalse(k.isAllIn(-1, -1, 50, 50));
        assertTrue(k.isAllIn(-1, -1, 101, 1));
    }

    @Test
    public void neuralSignalFlowsDownstreamOnly() {
        Element up = new Element(0, 0), down = new Element(10, 0);
        Connection k = new Connection(up, down, 1);
        k.NNWeight = 2;
        up.NNExternal = 0.5;
        down.NNErr = 0.3;
        // With the default direction of 0 no signal passes either way.
        assertEquals(0, k.getUpstreamNNSignal(down), 0);
        k.NNDirection = 1;
        // Direction 1 carries up's value to down: 0.5 * 2 = 1; the error flows back to up as 2 *
        // 0.3 = 0.6.
        assertEquals(1, k.getUpstreamNNSignal(down), 1e-12);
        assertEquals(0, k.getUpstreamNNSignal(up), 0);
        assertEquals(0.6, k.getDSNNErr(up), 1e-12);
        assertEquals(0, k.getDSNNErr(down), 0);
        double rate = Connection.learnRate;
        k.adjustNNWeight();
        // The weight falls by the learning rate times the upstream value 0.5 times the downstream
        // error 0.3.
        assertEquals(2 - rate * 0.5 * 0.3, k.NNWeight, 1e-12);
        k.NNDirection = -1;
        // After the direction is reversed, updateStreamAwareness must run before the signal flows
        // from down to up.
        k.updateStreamAwareness();
        assertEquals(down.NNExternal * k.NNWeight, k.getUpstreamNNSignal(up), 1e-12);
    }
}
