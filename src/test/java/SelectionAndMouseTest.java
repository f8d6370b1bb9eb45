/*
 * Tests how the sl, sle, slc, sla and dsl commands and SpringThing's mouse and key handlers change
 * selection, the active element and positions. Before each test, start() gets the app, passes "om
 * 10 4" to Harness.fresh and keeps the NET and selectedNET networks. The tests compare selectedNET
 * and the selected flags on elements and connections with box checks on the full network. mouse()
 * builds AWT events with st as their source, so each handler can be called directly with a chosen
 * position, button and modifier mask.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.junit.Before;
import org.junit.Test;

public class SelectionAndMouseTest {
    private Network net, sel;
    private SpringThing st;

    @Before
    public void start() throws Exception {
        st = Harness.app();
        Harness.fresh("om 10 4");
        net = Harness.net("NET");
        sel = Harness.net("selectedNET");
    }

    private MouseEvent mouse(int id, int mods, int x, int y, int button) {
        return new MouseEvent(st, id, 0, mods, x, y, 1, false, button);
    }

    @Test
    public void slSelectsWhatLiesInsideTheBox() throws Exception {
        // The count in the command's reply must equal the size of selectedNET once the command has
        // run.
        assertTrue(Harness.run("sl 100 100 400 400").contains("Selected " + sel.EL.size() + " elements"));
        for (Element e : net.EL) {
            // An element is in selectedNET exactly when isIn puts it inside the box, and its own
            // selected flag must agree with that.
            assertEquals(e.isIn(100, 100, 400, 400), sel.EL.contains(e));
            assertEquals(sel.EL.contains(e), e.selected);
        }
        // A connection is flagged exactly when isAllIn reports it inside the same box.
        for (Connection c : net.CON) assertEquals(c.isAllIn(100, 100, 400, 400), c.selected);
        // Two numbers are too few for a box, so the command prints its usage line.
        assertTrue(Harness.run("sl 1 2").contains("Usage: sl"));
    }

    @Test
    public void sleSlcSlaAndDsl() throws Exception {
        // A point near element 0 makes it active, and a point with no element near it clears
        // activeEl.
        Harness.run("sle 3 3");
        assertSame(net.EL.get(0), Harness.get("activeEl"));
        Harness.run("sle 30 30");
        assertNull(Harness.get("activeEl"));

        Connection c = net.CON.get(5);
        // Midpoint of connection 5's two end elements, cut to int; for ends at (0,0) and (21,10)
        // this gives (10,5).
        int x = (int) ((c.EL1.S.x + c.EL2.S.x) / 2), y = (int) ((c.EL1.S.y + c.EL2.S.y) / 2);
        assertTrue(Harness.run("slc " + x + " " + y).contains("Selected"));
        assertEquals(1, sel.CON.size());
        Connection picked = sel.CON.get(0);
        assertTrue(picked.selected);
        // A second slc at the same point deselects the connection it picked before.
        assertTrue(Harness.run("slc " + x + " " + y).contains("Deselecetd"));
        assertFalse(picked.selected);
        // A point far from every connection gets the "No connection within 10.0." reply.
        assertTrue(Harness.run("slc 5000 5000").contains("No connection within 10.0."));

        Harness.run("sla");
        assertEquals(net.EL.size(), sel.EL.size());
        assertEquals(net.CON.size(), sel.CON.size());
        // After sla has filled selectedNET, dsl empties it and clears every selected flag.
        Harness.run("dsl");
        assertEquals(0, sel.EL.size());
        assertFalse(net.EL.stream().anyMatch(e -> e.selected) || net.CON.stream().anyMatch(k -> k.selected));
    }

    @Test
    public void clickAndRightDragSelect() throws Exception {
        Element e = net.EL.get(12);
        int x = (int) e.S.x, y = (int) e.S.y;
        st.mouseClicked(mouse(MouseEvent.MOUSE_CLICKED, 0, x, y, MouseEvent.BUTTON1));
        assertSame(e, Harness.get("activeEl"));

        // A right-button press, drag and release selects by box. The box runs from the press point
        // to the release point, and the drag to (250,300) only passes through.
        st.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON3_DOWN_MASK, 100, 100, MouseEvent.BUTTON3));
        st.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON3_DOWN_MASK, 250, 300, MouseEvent.NOBUTTON));
        st.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 0, 400, 400, MouseEvent.BUTTON3));
        for (Element el : net.EL) assertEquals(el.isIn(100, 100, 400, 400), sel.EL.contains(el));
        // The selecting flag is off again once the button is released.
        assertFalse((Boolean) Harness.get("selecting"));
    }

    @Test
    public void leftDragMovesTheElementOrPansTheMesh() throws Exception {
        Element e = net.EL.get(12), other = net.EL.get(30);
        int x = (int) e.S.x, y = (int) e.S.y;
        double ox = other.S.x;
        // Pressing on element 12 grabs it. Two drags to x+50 and then x+100 leave it at x+100, not
        // x+150, so it follows the cursor and does not add up the steps.
        st.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, x, y, MouseEvent.BUTTON1));
        st.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, x + 50, y, MouseEvent.NOBUTTON));
        st.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, x + 100, y, MouseEvent.NOBUTTON));
        assertEquals(x + 100, e.S.x, 0);
        // The update flag stays off while the drag is running and comes on at release.
        assertFalse(e.update);
        st.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 0, x + 100, y, MouseEvent.BUTTON1));
        assertTrue(e.update);
        assertEquals(ox, other.S.x, 0);

        // With nothing selected, a left drag starting at (30,30), where no element is expected,
        // pans the whole mesh. Element 30 therefore moves by the drag's dx of 20.
        Harness.run("dsl");
        st.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, 30, 30, MouseEvent.BUTTON1));
        st.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, 50, 40, MouseEvent.NOBUTTON));
        st.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 0, 50, 40, MouseEvent.BUTTON1));
        assertEquals(ox + 20, other.S.x, 1e-9);
    }

    @Test
    public void wheelZoomsAboutTheCursorAndShiftShowsInfo() throws Exception {
        Element e = net.EL.get(30);
        double x = e.S.x, y = e.S.y;
        // One wheel unit at (100,200) scales positions about the cursor by 1.08. An element at
        // x=300 goes to (300-100)*1.08+100 = 316.
        st.mouseWheelMoved(new MouseWheelEvent(st, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 200, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
        assertEquals((x - 100) * 1.08 + 100, e.S.x, 1e-9);
        assertEquals((y - 200) * 1.08 + 200, e.S.y, 1e-9);

        // Pressing Shift turns infoMode on, and releasing it turns infoMode off.
        st.keyPressed(new KeyEvent(st, KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
        assertTrue((Boolean) Harness.get("infoMode"));
        st.keyReleased(new KeyEvent(st, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
        assertFalse((Boolean) Harness.get("infoMode"));
    }
}
