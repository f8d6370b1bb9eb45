/*
 * Checks the display toggles, the colour and grid commands, the count, version and help output,
 * and one render with most options on, all on the shared SpringThing. The flag helper reads a
 * private boolean field by reflection, so each table row pairs a command with the field it is
 * expected to set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Before;
import org.junit.Test;

public class DisplayTest {

    @Before
    public void start() throws Exception {
        Harness.app();
    }

    private static boolean flag(String field) throws Exception {
        return (Boolean) Harness.get(field);
    }

    @Test
    public void flagCommandsTakeTTrueElseOrToggle() throws Exception {
        // Each row is a command and the boolean field it drives.
        String[][] flags = { { "e", "showEls" }, { "en", "showElementNums" }, { "c", "showCons" }, { "f", "showForce" },
                { "v", "showVel" }, { "t", "noErase" }, { "stat", "stats" }, { "aa", "antialias" }, { "scol", "scaleColor" },
                { "gc", "showConsole" }, { "bl", "blurMode" }, { "hc", "contrastMode" }, { "glow", "glowMode" },
                { "blend", "blendMode" }, { "p", "pause" }, { "follow", "followSystem" }, { "ff", "followClose" },
                { "fcg", "followCG" }, { "nn", "NNMode" }, { "nnc", "NNConMode" }, { "nnf", "NNForceMode" },
                { "nnsd", "NNShowDirection" }, { "nnas", "NNScalingMode" } };
        Harness.fresh("om 4 2");
        // The four runs pin down the parsing rule: t and true set the flag, any other word such as
        // yes clears it, and no argument toggles it; the sequence ends false, so each flag is off
        // before the next one is tried.
        for (String[] f : flags) {
            Harness.run(f[0] + " t");
            assertTrue(f[0], flag(f[1]));
            Harness.run(f[0] + " yes");
            assertFalse(f[0], flag(f[1]));
            Harness.run(f[0] + " true");
            assertTrue(f[0], flag(f[1]));
            Harness.run(f[0]);
            assertFalse(f[0], flag(f[1]));
        }
    }

    @Test
    public void colourAndGridSettings() throws Exception {
        // Three values colour every connection; the bare cc below is expected to set every colour
        // back to null.
        Harness.fresh("om 4 2", "cc 10 20 30");
        Network net = Harness.net("NET");
        assertTrue(net.CON.stream().allMatch(c -> new Color(10, 20, 30).equals(c.color)));
        assertTrue(Harness.run("cc").contains("Connection color removed."));
        assertTrue(net.CON.stream().allMatch(c -> c.color == null));

        Harness.run("bgc 1 2 3");
        assertEquals(new Color(1, 2, 3), Harness.get("bgColor"));
        // With only two components the command prints its usage.
        assertTrue(Harness.run("bgc 1 2").contains("Usage: bgc R G B"));

        // A spacing of 1 turns the grid off but keeps 1.0 as its spacing, and grid t then turns it
        // back on at that spacing.
        assertTrue(Harness.run("grid 25").contains("Grid: true @ 25.0"));
        assertTrue(Harness.run("grid 1").contains("Grid: false @ 1.0"));
        assertTrue(Harness.run("grid t").contains("Grid: true @ 1.0"));
        assertTrue(Harness.run("gridc 40 20 10").contains("Grid color set to [40 20 10]."));
        assertEquals(new Color(40, 20, 10), Harness.get("gridColor"));
        // A bare gridc restores the default grey 30 30 30.
        assertTrue(Harness.run("gridc").contains("Grid color set to default [30 30 30]."));
    }

    @Test
    public void countVersionAndHelp() throws Exception {
        // The selection gives the count output a selected row that can be compared with
        // selectedNET.
        Harness.fresh("om 4 2", "sl 0 0 300 1000");
        Network net = Harness.net("NET"), sel = Harness.net("selectedNET");
        String count = Harness.run("count");
        assertTrue(count.contains("Elements: 20  Connections: " + net.CON.size()));
        // The spaces between the selected counts are matched literally, so any change to the count
        // layout breaks this check.
        assertTrue(count.contains("Selected: " + sel.EL.size() + "               " + sel.CON.size()));
        assertTrue(Harness.run("ver").contains("Version 1.6"));
        String list = Harness.run("help");
        assertTrue(list.contains("k   m   fa   ms") && list.contains("nnlr") && list.contains("ver"));
        assertTrue(Harness.run("help nnlr").contains("nnlr:\nUsage: nnlr #\nDefines the neural training parameter."));
        assertTrue(Harness.run("? scale").contains("Usage: sc #"));
        String unknown = Harness.run("wobble 3");
        // An unknown command still gets a help attempt before it is rejected as invalid.
        assertTrue(unknown.contains("Help for wobble:") && unknown.contains("wobble: Invalid command."));
    }

    @Test
    public void framesRenderWithEveryDisplayOptionOn() throws Exception {
        // Turns many display modes on together, along with gravity and an element selection, so
        // one render runs the combined drawing paths.
        Harness.fresh("nnom 3 4 2", "bl t", "hc t", "glow t", "blend t", "e t", "en t", "f t", "v t",
                "stat t", "nn t", "nnsd t", "nnc t", "grid 20", "aa t", "sle 0 0", "g 9.8");
        Harness.frames(2);
        // scol and cc are set after the first frames, so the next two frames render with scaled
        // colours and a fixed connection colour.
        Harness.run("scol t");
        Harness.run("cc 0 200 0");
        Harness.frames(2);
        // Samples every seventh pixel over 800 by 700 and stops at the first one that differs from
        // the corner, which shows the frame is not one flat colour.
        int rgb = Harness.screen.getRGB(0, 0);
        boolean varied = false;
        for (int x = 0; x < 800 && !varied; x += 7)
            for (int y = 0; y < 700 && !varied; y += 7) varied = Harness.screen.getRGB(x, y) != rgb;
        assertTrue(varied);
    }
}
