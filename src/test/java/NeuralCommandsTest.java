/*
 * Drives the neural console commands end to end through Harness. Each test resets the app, runs
 * text commands, then inspects the named networks (NET, NNInputNET, NNHiddenNET, NNOutputNET,
 * selectedNET) and the console text the commands print. nnom builds a layered net and fills the
 * net, in and out fields, so it must run before those fields are read. Training and force-derived
 * weights only change as frames are advanced, so some checks call Harness.frames first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class NeuralCommandsTest {
    private Network net, in, out;

    @Before
    public void start() throws Exception {
        Harness.app();
    }

    /**
     * The nnom command runs first, then the extra commands in order. The networks are looked up
     * only after all of them, so they reflect the final state.
     */
    private void nnom(String layers, String... more) throws Exception {
        Harness.fresh("nnom " + layers);
        for (String m : more) Harness.run(m);
        net = Harness.net("NET");
        in = Harness.net("NNInputNET");
        out = Harness.net("NNOutputNET");
    }

    @Test
    public void nnomBuildsFullyConnectedLayers() throws Exception {
        // 3 + 4 + 2 = 9 elements. Linking each pair of adjacent layers fully gives 3·4 + 4·2 = 20
        // connections, each with weight 0.05 and direction 1.
        nnom("3 4 2");
        assertEquals(3, in.EL.size());
        assertEquals(4, Harness.net("NNHiddenNET").EL.size());
        assertEquals(2, out.EL.size());
        assertEquals(9, net.EL.size());
        assertEquals(3 * 4 + 4 * 2, net.CON.size());
        assertTrue(in.EL.stream().allMatch(e -> e.isInput) && out.EL.stream().allMatch(e -> e.isOutput));
        assertTrue(net.CON.stream().allMatch(c -> c.NNDirection == 1 && c.NNWeight == 0.05));
        // A single layer and a non-numeric layer each print an error, and the existing 9-element
        // net is left untouched.
        assertTrue(Harness.run("nnom 5").contains("Network must have at least two layers."));
        assertTrue(Harness.run("nnom 3 x").contains("Poorly formatted nubmers"));
        assertEquals(9, net.EL.size());

        // oMeshNN(1, 1, 1) replaces the mesh with 3 elements, all placed at finite coordinates.
        Harness.st.oMeshNN(1, 1, 1);
        assertTrue(net.EL.size() == 3 && net.EL.stream().allMatch(e -> Double.isFinite(e.S.x) && Double.isFinite(e.S.y)));
    }

    @Test
    public void trainingLowersTheOutputError() throws Exception {
        // nnio sets input 1,1 with target 0.9, nn turns neural mode on, and nnt 200 requests 200
        // training iterations.
        nnom("2 2 1", "nnio 1,1 0.9", "nn", "nnt 200");
        Harness.frames(2);
        double early = net.getNNError();
        // After 150 more frames the error must be below half its value at frame 2. After a further
        // 60 frames, training mode has switched itself off.
        Harness.frames(150);
        assertTrue(net.getNNError() < early / 2);
        Harness.frames(60);
        assertFalse((Boolean) Harness.get("NNTrainMode"));
        assertTrue(Harness.run("nnt").contains("Neural training activated."));
        // A non-numeric iteration count prints the usage text.
        assertTrue(Harness.run("nnt x").contains("Usage: nnt [iters]"));
        assertFalse((Boolean) Harness.get("NNTrainMode"));
    }

    @Test
    public void propagationStepsChangeWhatTheyName() throws Exception {
        nnom("2 2 1", "nni 0.3 0.7", "nno 0.2");
        assertEquals(0.7, in.EL.get(1).NNExternal, 0);
        Element o = out.EL.get(0);
        assertEquals(0.2, o.NNTarget, 0);
        // With the default basis, a forward pass sets the output to the logistic function 1/(1 +
        // e^−x) of its internal value.
        Harness.run("nnfp");
        assertNotEquals(1, o.NNExternal, 1e-9);
        assertEquals(1 / (1 + Math.exp(-o.NNInternal)), o.NNExternal, 1e-12);
        assertTrue(Harness.run("nnbp").contains("Backpropagated the output error."));
        // Backpropagation sets the output error to (output − target) times the basis derivative at
        // the internal value.
        assertEquals((o.NNExternal - 0.2) * o.NNBasis.dEval(o.NNInternal), o.NNErr, 1e-12);
        Harness.run("nnadj");
        // nnadj moves every weight away from its starting 0.05.
        assertTrue(net.CON.stream().allMatch(c -> c.NNWeight != 0.05));
        assertTrue(Harness.run("nnfpf").contains("Forward propagated the input signal fully within"));
        assertTrue(Harness.run("nnbpf").contains("Backpropagated the input signal fully within"));
        String table = Harness.run("nnp");
        // nnp prints its header exactly once. Each element's row holds its bracketed index in NET,
        // then external and internal values, separated by tabs.
        assertEquals(1, table.split("EL\tExt\tInt\tTarget").length - 1);
        assertTrue(table.contains("[" + net.EL.indexOf(o) + "]\t" + o.NNExternal + "\t" + o.NNInternal + "\t"));
    }

    @Test
    public void nnfpfSettlesOnSetInputs() throws Exception {
        nnom("2 3 1", "nnir");
        String fp = Harness.run("nnfpf");
        // Extracts the number between "fully within" and the period that precedes whitespace, so
        // an exponent such as 1.0E-5 is kept whole.
        double within = Double.parseDouble(fp.replaceAll("(?s).*fully within ([-0-9.E]+?)\\.\\s.*", "$1"));
        assertTrue(fp, within < net.NNconvTol);
    }

    @Test
    public void weightCommandsFollowTheSelection() throws Exception {
        // nnw sets every weight, nnsw 2 doubles 0.5 to 1, and nnrw 0.3 spreads the weights
        // randomly within ±0.3.
        nnom("2 2 1", "nnw 0.5");
        assertTrue(net.CON.stream().allMatch(c -> c.NNWeight == 0.5));
        Harness.run("nnsw 2");
        assertTrue(net.CON.stream().allMatch(c -> c.NNWeight == 1));
        Harness.run("nnrw 0.3");
        assertTrue(net.CON.stream().allMatch(c -> Math.abs(c.NNWeight) <= 0.3));
        assertTrue(net.CON.stream().anyMatch(c -> c.NNWeight != net.CON.get(0).NNWeight));
        Connection c0 = net.CON.get(0);
        // Clicking at the midpoint of connection 0 selects exactly one connection, and the next
        // nnw then changes only the selected connections.
        Harness.run("slc " + (int) ((c0.EL1.S.x + c0.EL2.S.x) / 2) + " " + (int) ((c0.EL1.S.y + c0.EL2.S.y) / 2));
        Network sel = Harness.net("selectedNET");
        assertEquals(1, sel.CON.size());
        Harness.run("nnw 2");
        for (Connection c : net.CON) assertEquals(sel.CON.contains(c), c.NNWeight == 2);
        assertTrue(Harness.run("nnw").contains("Usage: nnw #"));
        assertTrue(Harness.run("nnsw").contains("Usage: nnsw scaleFactor"));
    }

    @Test
    public void basisLearnRateAndAutoscale() throws Exception {
        // nnbf takes the exact enum name; lowercase tanh prints the usage text.
        nnom("2 2 1", "nnbf NN_TANH");
        assertTrue(net.EL.stream().allMatch(e -> e.NNBasis == Element.NN_BASIS.NN_TANH));
        assertTrue(Harness.run("nnbf tanh").contains("Usage: nnbf"));
        // nnlr sets both static rates. Turning autoscale on and then off leaves
        // Connection.learnRate at 0.1.
        Harness.run("nnlr 0.2");
        assertEquals(0.2, Connection.learnRate, 0);
        assertEquals(0.2, Element.learnRate, 0);
        Harness.run("nnas t");
        Harness.run("nnas f");
        assertEquals(0.1, Connection.learnRate, 0);
        assertTrue(Harness.run("nnlr x").contains("Usage: nnbf"));
    }

    @Test
    public void directionCommands() throws Exception {
        // Here nnd −1 0 0 sets every direction to −1, and nnd without arguments sets every one to
        // 1.
        nnom("2 2 1", "nnd -1 0 0");
        assertTrue(net.CON.stream().allMatch(c -> c.NNDirection == -1));
        Harness.run("nnd");
        assertTrue(net.CON.stream().allMatch(c -> c.NNDirection == 1));
        // With everything selected, nnrd reverses each connection and reports how many it
        // reversed; nndc then zeroes them all.
        Harness.run("sla");
        assertTrue(Harness.run("nnrd").contains(net.CON.size() + " connection direction reversed."));
        assertTrue(net.CON.stream().allMatch(c -> c.NNDirection == -1));
        Harness.run("nndc");
        assertTrue(net.CON.stream().allMatch(c -> c.NNDirection == 0));
    }

    @Test
    public void nniAndNnoMakeTheSelectionInputsAndOutputs() throws Exception {
        // The box covers only the left column of four elements. nni gives the first input 0.2 and
        // the last 0.5, then clears the selection.
        Harness.fresh("om 4 2", "sl -1 -1 10 1000", "nni 0.2 0.5");
        net = Harness.net("NET");
        in = Harness.net("NNInputNET");
        assertEquals(4, in.EL.size());
        assertEquals(0.2, in.EL.get(0).NNExternal, 0);
        assertEquals(0.5, in.EL.get(3).NNExternal, 0);
        assertEquals(0, Harness.net("selectedNET").EL.size());
        Harness.run("sl 600 -1 800 1000");
        // The right column becomes four outputs, each with target 0.4; nnir then replaces both
        // input values.
        assertTrue(Harness.run("nno 0.4").contains("Set 4 as new neural outputs."));
        assertEquals(4, net.getNumOutputs());
        assertTrue(Harness.net("NNOutputNET").EL.stream().allMatch(e -> e.isOutput && e.NNTarget == 0.4));
        Harness.run("nnir");
        assertTrue(in.EL.stream().allMatch(e -> e.NNExternal != 0.2 && e.NNExternal != 0.5));

        // On a plain mesh, nni and nno without values report that no inputs or outputs exist.
        Harness.fresh("om 4 2");
        assertTrue(Harness.run("nni").contains("no neural inputs found"));
        assertTrue(Harness.run("nno").contains("no neural outputs found"));
    }

    @Test
    public void forceModeSetsWeightsFromSpringForces() throws Exception {
        // ps 2 stresses the springs, nnf t turns on force mode and nn t neural mode, so weights
        // come from spring forces.
        nnom("2 2 1", "ps 2", "nnf t", "nn t");
        Harness.frames(2);
        double range = Math.abs((net.maxF - net.minF) / 2);
        Connection c = net.CON.get(0);
        // Each weight should equal its spring force divided by half the force range (maxF −
        // minF)/2, within a relative tolerance.
        assertEquals(c.F / range, c.NNWeight, 1e-6 * Math.abs(c.NNWeight) + 1e-9);
        assertTrue(net.CON.stream().anyMatch(k -> k.NNWeight != 0.05));
    }
}
