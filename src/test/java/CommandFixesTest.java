/*
 * Drives the shared SpringThing through Harness to check individual commands: most tests reset
 * with Harness.fresh, type commands with Harness.run, then read the printed text or private fields
 * by reflection. Some tests step frames with Harness.frames. The fade tests poll with await
 * because the fade may still be running when the command returns. All tests share one application,
 * so a test that changes the input field or a flag sets it back before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Frame;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import org.junit.Before;
import org.junit.Test;

public class CommandFixesTest {

    @Before
    public void start() throws Exception {
        Harness.app();
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about five seconds, then asserts one last call, so
     * a condition that turns true during the final sleep still passes and a timeout fails with the
     * what message.
     */
    private static void await(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) Thread.sleep(50);
        assertTrue(what, done.call());
    }

    @Test
    public void ssShowsTheEmbedCode() throws Exception {
        // The assertion expects the embed code to carry the om command typed after the clear as a
        // value attribute.
        Harness.fresh("om 5 2");
        Harness.run("ss");
        String shown = ((TextArea) Harness.get("showScriptTextbox")).getText();
        assertTrue(shown, shown.startsWith("<applet") && shown.contains("value=\"om 5 2\""));
    }

    @Test
    public void nnioRefusesASetOfTheWrongSize() throws Exception {
        // The test expects this net to take 3 inputs and 2 outputs, so a set of 2 inputs and 1
        // output must leave the training scheme empty.
        Harness.fresh("nnom 3 4 2");
        Network net = Harness.net("NET");
        assertTrue(Harness.run("nnio 1,0 1").contains("Expecting 3 inputs and 2 outputs."));
        assertEquals(0, net.NNTrainScheme.count());
        assertTrue(Harness.run("nnio 1,0,1 1,0").contains("Added iput/output set (3/2)."));
        assertEquals(1, net.NNTrainScheme.count());
    }

    @Test
    public void upArrowRecallsTheLastCommand() throws Exception {
        Harness.run("count");
        TextField input = (TextField) Harness.get("input");
        assertEquals("", input.getText());
        // Calls the key listener directly with an up-arrow press on the input field instead of
        // posting the event, so the recalled text can be read at once.
        Harness.st.keyPressed(new KeyEvent(input, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
        assertEquals("count", input.getText());
        // Empties the field again so later tests that read or type into it start clean.
        input.setText("");
    }

    @Test
    public void secondNamesRunLikeTheFirst() throws Exception {
        Harness.fresh("om 2 0", "connect 0 1", "scale 0.5");
        // The length check confirms connect and scale both ran, in that order.
        assertEquals(200, Harness.net("NET").CON.get(0).L, 1e-9);
        // Each pair is a long command name and the field it sets; running f afterwards turns the
        // flag off again so later tests do not inherit it.
        String[][] flags = { { "pause", "pause" }, { "force", "showForce" }, { "velocity", "showVel" } };
        for (String[] f : flags) {
            Harness.run(f[0] + " t");
            assertTrue(f[0], (Boolean) Harness.get(f[1]));
            Harness.run(f[0] + " f");
        }
        Harness.fresh("nnom 2 2 1", "neuralweight 0.7");
        Network net = Harness.net("NET");
        // The weights are compared exactly against 0.7, while neuralrandomweight 0.2 is only
        // expected to bound each weight's magnitude.
        assertTrue(net.CON.stream().allMatch(c -> c.NNWeight == 0.7));
        Harness.run("neuralrandomweight 0.2");
        assertTrue(net.CON.stream().allMatch(c -> Math.abs(c.NNWeight) <= 0.2));
    }

    @Test
    public void bgfFadesFromTheCurrentColourToTheTarget() throws Exception {
        Harness.fresh("bgc 0 0 200", "bgf 0 125 0 200 20");
        // Polls until bgColor reaches the target instead of reading it once.
        await("fade ends on the target", () -> new Color(0, 125, 0).equals(Harness.get("bgColor")));
        String log = ((SpringThing.SpringScript) Harness.get("logScript")).script;
        // The logged steps show the fade starts from the current colour: the first step to 0 6 190
        // is one twentieth of the way, 125 / 20 = 6.25 truncated to 6 and 200 - 200 / 20 = 190,
        // and sleep 10 is 200 split over 20 steps.
        assertTrue(log, log.startsWith("bgc 0 0 200;bgc 0 0 200;sleep 10;bgc 0 6 190;"));
    }

    @Test
    public void opaReachesTheEndAlpha() throws Exception {
        Harness.fresh("opa 1 0 300 3 1");
        // Only the end state is checked: mask 1's alpha must reach exactly 0.
        await("mask 1 ends transparent", () -> ((AlphaComposite) Harness.get("mask1Alpha")).getAlpha() == 0f);
    }

    @Test
    public void bareGToggles() throws Exception {
        Harness.fresh("om 5 2");
        // A bare g flips gravity each time it runs; when on, the printed vector points along +y
        // with length 50.
        assertTrue(Harness.run("g").contains("Gravity: true [0.0, 50.0, 0.0]"));
        assertTrue(Harness.run("g").contains("Gravity: false"));
    }

    @Test
    public void gPullsTheMeshDownTheScreen() throws Exception {
        Harness.fresh("om 5 2", "g 9.8");
        Network net = Harness.net("NET");
        // Screen y grows downward, so a larger y for element 3 after 20 frames means the mesh
        // fell.
        double y = net.EL.get(3).S.y;
        Harness.frames(20);
        assertTrue(net.EL.get(3).S.y > y);
    }

    @Test
    public void nndcWithoutSelectionClearsTheWholeNet() throws Exception {
        Harness.fresh("nnom 2 2 1");
        Network net = Harness.net("NET");
        // This precondition keeps the later check from passing on a net that never had a
        // direction.
        assertTrue(net.CON.stream().anyMatch(c -> c.NNDirection != 0));
        assertTrue(Harness.run("nndc").contains("Cleared the neural direction."));
        assertFalse(net.CON.stream().anyMatch(c -> c.NNDirection != 0));
    }

    @Test
    public void rmAnnouncesItsElementCount() throws Exception {
        Harness.fresh();
        assertTrue(Harness.run("rm 100 6").contains("Remeshing, 100 new els, 6 cons per el."));
    }

    @Test
    public void randomMeshMenuItemRunsItsWholeScript() throws Exception {
        Harness.fresh();
        MenuBar mb = ((Frame) Harness.get("stFrame")).getMenuBar();
        // The menu and item are found by position, so the label check confirms this really is
        // Random Mesh.
        MenuItem random = mb.getMenu(1).getItem(2);
        assertEquals("Random Mesh", random.getLabel());
        int mark = Harness.mark();
        // Calls the first listener directly; the script's output is then awaited from mark up to
        // its Fit to screen line.
        random.getActionListeners()[0].actionPerformed(new ActionEvent(random, ActionEvent.ACTION_PERFORMED, ""));
        String out = Harness.waitFor(mark, "Fit to screen");
        assertFalse(out, out.contains("Invalid command"));
        // Every element must end inside the panel, allowing one pixel of slack on each side.
        int w = (Integer) Harness.get("MAXX"), h = (Integer) Harness.get("MAXY");
        for (Element e : Harness.net("NET").EL)
            assertTrue(e.S.toString(), e.S.x >= -1 && e.S.x <= w + 1 && e.S.y >= -1 && e.S.y <= h + 1);
    }
}
