/*
 * Checks the commands that build, reconnect, clean and delete meshes by counting NET's elements
 * and connections afterwards. mesh() resets the application, runs one command and stores NET in
 * the net field, which hidden, consOf and elementsHoldOnlyTheNetworksConnections then read, so
 * those helpers are only valid after mesh has run. Selections come from sl and are read from
 * selectedNET.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.TextField;
import java.awt.event.KeyEvent;

import org.junit.Before;
import org.junit.Test;

public class MeshCommandsTest {
    private Network net;

    @Before
    public void start() throws Exception {
        Harness.app();
    }

    private Network mesh(String command) throws Exception {
        Harness.fresh(command);
        return net = Harness.net("NET");
    }

    private long hidden() {
        return net.CON.stream().filter(c -> !c.show).count();
    }

    /** Connections of NET that touch e. */
    private long consOf(Element e) {
        return net.CON.stream().filter(c -> c.EL1 == e || c.EL2 == e).count();
    }

    @Test
    public void meshCommandsBuildTheirElementsAndConnections() throws Exception {
        mesh("rm 100 6");
        // rm 100 6 yields 101 elements, one more than the count asked for.
        assertEquals(101, net.EL.size());
        for (Element e : net.EL) assertTrue(consOf(e) >= 6);

        mesh("om 4 2");
        assertEquals(20, net.EL.size());
        for (Element e : net.EL) assertTrue(consOf(e) >= 2);

        // Rebuilds the om2 layout count: columns every w/5 across the width; even columns run j
        // from w/10 to below w + w/10, odd ones from 0 to below w, both stepping by h/5. With w =
        // h = 500 that is 5 columns of 5, so 25.
        int w = (Integer) Harness.get("MAXX"), h = (Integer) Harness.get("MAXY"), expected = 0;
        for (int i = 0, col = 0; i < w; i += w / 5, col++)
            for (int j = col % 2 == 0 ? w / 10 : 0; j < (col % 2 == 0 ? w + w / 10 : w); j += h / 5) expected++;
        mesh("om2 5 2");
        assertEquals(expected, net.EL.size());

        mesh("omv 8 5");
        assertEquals(40, net.EL.size());
        // For 8 by 5: 8 * 4 links inside the groups of five plus 7 * 2 between neighbouring
        // groups; omv2 keeps only the 8 * 4, and omvs adds 7 * 5 hidden ones.
        assertEquals(8 * 4 + 7 * 2, net.CON.size());
        mesh("omv2 8 5");
        assertEquals(40, net.EL.size());
        assertEquals(8 * 4, net.CON.size());
        mesh("omvs 8 5");
        assertEquals(8 * 4 + 7 * 2 + 7 * 5, net.CON.size());
        assertEquals(7 * 5, hidden());

        mesh("omh 5 8");
        assertEquals(40, net.EL.size());
        // The horizontal forms mirror this for 5 by 8: 5 * 7 inside, 4 * 2 between, and omhs adds
        // 4 * 8 hidden.
        assertEquals(5 * 7 + 4 * 2, net.CON.size());
        mesh("omhs 5 8");
        assertEquals(5 * 7 + 4 * 2 + 4 * 8, net.CON.size());
        assertEquals(4 * 8, hidden());
    }

    @Test
    public void meshCommandsRefuseBadArguments() throws Exception {
        mesh("om 4 2");
        assertTrue(Harness.run("rm 10").contains("Usage: rm # #"));
        assertTrue(Harness.run("om x 2").contains("Usage: om #1 #2"));
        assertTrue(Harness.run("omvs 8").contains("Usage: omvs # #"));
        // 1000 is too fine for both om and omv, and none of the refused commands may replace the
        // 20-element mesh.
        assertTrue(Harness.run("om 1000 2").contains("element ordered mesh too fine"));
        assertTrue(Harness.run("omv 1000 2").contains("element ordered mesh too fine"));
        assertEquals(20, net.EL.size());
    }

    @Test
    public void cnReconnectsAllOrTheSelection() throws Exception {
        mesh("om 4 2");
        Harness.run("cn 4");
        for (Element e : net.EL) assertTrue(consOf(e) >= 4);
        // A bare cn reconnects with 10 connections per element.
        assertTrue(Harness.run("cn").contains("Meshed with 10 connections/el."));
        for (Element e : net.EL) assertTrue(consOf(e) >= 10);

        mesh("om 4 2");
        Harness.run("sl 0 0 400 1000");
        Network sel = Harness.net("selectedNET");
        int selected = sel.EL.size();
        // With a selection, cn 1 must leave each selected element connected and change neither the
        // selection nor the element count.
        Harness.run("cn 1");
        for (Element e : sel.EL) assertTrue(net.CON.stream().anyMatch(c -> c.EL1 == e || c.EL2 == e));
        assertEquals(selected, sel.EL.size());
        assertEquals(20, net.EL.size());
        elementsHoldOnlyTheNetworksConnections();

        mesh("om 10 4");
        Harness.run("sl 0 0 400 1000");
        int before = net.CON.size();
        Harness.run("cn");
        assertTrue(net.CON.size() > before);
        for (Element e : Harness.net("selectedNET").EL) assertTrue(consOf(e) >= 10);
        elementsHoldOnlyTheNetworksConnections();
    }

    private void elementsHoldOnlyTheNetworksConnections() {
        // Every connection listed in an element's localNet must still be in NET, so old
        // connections were taken off the elements.
        for (Element e : net.EL) for (Connection c : e.localNet.CON) assertTrue(net.CON.contains(c));
    }

    @Test
    public void cnTakesTheOldConnectionsOffTheElements() throws Exception {
        mesh("rm 60 4");
        Harness.run("cn 3");
        elementsHoldOnlyTheNetworksConnections();
        // cn 0 removes every connection, from NET and from each element's localNet.
        Harness.run("cn 0");
        assertEquals(0, net.CON.size());
        for (Element e : net.EL) assertTrue(e.localNet.CON.isEmpty());
    }

    @Test
    public void rmBuildsElementsOfTheSetMass() throws Exception {
        // The mass is set before rm, and every new element must carry it.
        mesh("m 5");
        Harness.run("rm 40 4");
        for (Element e : net.EL) assertEquals(5, e.M, 0);
    }

    @Test
    public void cleanDropsWeakConnectionsAndBareElements() throws Exception {
        mesh("om 10 4");
        Harness.run("sl 0 0 300 300");
        long weak = Harness.net("selectedNET").CON.size();
        // k 1 with the region selected is expected to weaken exactly its connections, so the
        // number cleaned must equal weak.
        Harness.run("k 1");
        Harness.run("dsl");
        assertTrue(Harness.run("clean 0.01").contains("All connections cleaned at 0.01: " + weak));
        assertFalse(net.CON.stream().anyMatch(c -> c.K < 100));
        // Elements left with no connections must be gone, so each survivor still has one.
        for (Element e : net.EL) assertFalse(e.localNet.CON.isEmpty());
        assertTrue(Harness.run("clean x").contains("Usage: clean [tol]"));
    }

    @Test
    public void dsAndTheDeleteKeyDeleteTheSelection() throws Exception {
        mesh("om 10 4");
        Harness.run("sl 0 0 300 300");
        Network sel = Harness.net("selectedNET");
        Element gone = sel.EL.get(0);
        int els = net.EL.size() - sel.EL.size();
        Harness.run("ds");
        assertEquals(els, net.EL.size());
        assertFalse(net.EL.contains(gone));
        assertFalse(net.CON.stream().anyMatch(c -> c.EL1 == gone || c.EL2 == gone));
        assertEquals(0, sel.EL.size());

        Harness.run("sl 300 300 800 800");
        int all = net.EL.size();
        els = all - sel.EL.size();
        TextField input = (TextField) Harness.get("input");
        input.setText("coutn");
        // Backspace with text in the field must edit nothing and delete nothing, so the misspelt
        // text stays and the element count is unchanged.
        Harness.st.keyPressed(new KeyEvent(input, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED));
        assertEquals("coutn", input.getText());
        assertEquals(all, net.EL.size());
        input.setText("");
        // Delete on the panel with an empty field removes the selected elements.
        Harness.st.keyPressed(new KeyEvent(Harness.st, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
        assertEquals(els, net.EL.size());
    }
}
