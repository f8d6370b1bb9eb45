/*
 * Checks the shaker and the neural forcing commands on the shared SpringThing by stepping frames
 * and comparing positions or neural values. The shaker must move only the selected element, and
 * shake must refuse when nothing is selected. The forcing test rebuilds the expected sine from
 * surTime after every frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ForcingTest {

    @Before
    public void start() throws Exception {
        Harness.app();
    }

    @Test
    public void shakerMovesItsElementOnly() throws Exception {
        // sle selects one element of the pair as activeEl; the test takes EL.get(0) as the other
        // one and expects it to stay exactly still.
        Harness.fresh("om 2 0", "sle 346 400");
        Network net = Harness.net("NET");
        Element shaken = (Element) Harness.get("activeEl"), twin = net.EL.get(0);
        assertTrue(Harness.run("shake 1000 2").contains("Added shaker"));
        // Copies x and y so the baseline cannot follow S if it is changed in place during frames.
        Vector s0 = new Vector(shaken.S.x, shaken.S.y), t0 = new Vector(twin.S.x, twin.S.y);
        Harness.frames(50);
        assertTrue(shaken.S.dist(s0) > 1);
        assertEquals(0, twin.S.dist(t0), 0);
    }

    @Test
    public void shakeWithoutSelectionAddsNoShaker() throws Exception {
        Harness.fresh("om 2 0");
        assertTrue(Harness.run("shake 1000 2").contains("Select an element to shake first"));
        assertEquals(0, Harness.get("numShakers"));
    }

    @Test
    public void nnfiDrivesTheInputsWithASine() throws Exception {
        Harness.fresh("nnom 2 2 1", "nn", "nnfi 2");
        Network inputs = Harness.net("NNInputNET");
        double first = Double.NaN;
        for (int i = 0; i < 20; i++) {
            Harness.frames(1);
            // The expected input is 2 sin(surTime / 1000), read again after each frame, with the
            // nnfi argument as the amplitude.
            double expected = 2 * Math.sin((Long) Harness.get("surTime") / 1000.);
            for (Element e : inputs.EL) assertEquals(expected, e.NNExternal, 1e-12);
            if (i == 0) first = inputs.EL.get(0).NNExternal;
        }
        // A sine that kept the same value over 20 frames would fail here.
        assertNotEquals(first, inputs.EL.get(0).NNExternal, 1e-6);

        Element out = Harness.net("NNOutputNET").EL.get(0);
        Harness.run("nnfp");
        double forced = 2 * Math.sin((Long) Harness.get("surTime") / 1000.), early = out.NNExternal;
        for (Element e : inputs.EL) assertEquals(forced, e.NNExternal, 1e-12);
        Harness.frames(20);
        Harness.run("nnfp");
        // Twenty frames later nnfp must give the output a value different from the first call's.
        assertNotEquals(early, out.NNExternal, 1e-6);
    }
}
