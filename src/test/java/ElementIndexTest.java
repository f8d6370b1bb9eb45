/*
 * Checks mouse-made connections and element numbering on the shared SpringThing. The shiftDrag
 * helper feeds a press, a drag and a release with shift held straight to the panel's mouse
 * listeners, and each drag is expected to add one element and join it to the element where the
 * drag began. The numbering test checks that each element's myIndex equals its position in NET
 * after a frame, whether after a neural mesh or after selecting and deleting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Before;
import org.junit.Test;

public class ElementIndexTest {

    @Before
    public void start() throws Exception {
        Harness.app();
    }

    private static void shiftDrag(int x1, int y1, int x2, int y2) throws Exception {
        SpringThing st = Harness.st;
        // The press and drag carry the button-1 mask, while the release carries only shift.
        int mods = InputEvent.SHIFT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK;
        st.mousePressed(new MouseEvent(st, MouseEvent.MOUSE_PRESSED, 0, mods, x1, y1, 1, false, MouseEvent.BUTTON1));
        st.mouseDragged(new MouseEvent(st, MouseEvent.MOUSE_DRAGGED, 0, mods, x2, y2, 0, false, MouseEvent.NOBUTTON));
        st.mouseReleased(new MouseEvent(st, MouseEvent.MOUSE_RELEASED, 0, InputEvent.SHIFT_DOWN_MASK, x2, y2, 1, false, MouseEvent.BUTTON1));
    }

    private static void assertJoins(Connection c, Element a, Element b) {
        assertTrue((c.EL1 == a && c.EL2 == b) || (c.EL1 == b && c.EL2 == a));
    }

    @Test
    public void shiftDragConnectsTheNewAndTheExistingElements() throws Exception {
        Harness.fresh();
        Network net = Harness.net("NET");
        shiftDrag(100, 100, 300, 300);
        assertEquals(2, net.EL.size());
        assertEquals(1, net.CON.size());
        assertJoins(net.CON.get(0), net.EL.get(0), net.EL.get(1));

        // The second drag starts on the element left at 300 300, so it should add a third element
        // joined to the second.
        Harness.frames(1);
        shiftDrag(300, 300, 500, 100);
        assertEquals(3, net.EL.size());
        assertEquals(2, net.CON.size());
        assertJoins(net.CON.get(1), net.EL.get(1), net.EL.get(2));
    }

    @Test
    public void numbersFollowTheMainListAfterSelectionsSubNetsAndDeletes() throws Exception {
        Harness.fresh("nnom 3 4 2");
        Harness.frames(1);
        Network net = Harness.net("NET");
        for (int i = 0; i < net.EL.size(); i++) assertEquals(i, net.EL.get(i).myIndex);

        // ds deletes the first selected region before the second selection, leaving gaps in NET
        // that the numbers must close up.
        Harness.fresh("om 10 4", "sl 0 0 400 400", "ds", "sl 0 0 800 200");
        Harness.frames(1);
        net = Harness.net("NET");
        for (int i = 0; i < net.EL.size(); i++) assertEquals(i, net.EL.get(i).myIndex);

        int last = net.EL.size() - 1, cons = net.CON.size();
        while (net.conExists(net.EL.get(0), net.EL.get(last))) last--;
        Harness.run("connect 0 " + last);
        assertEquals(cons + 1, net.CON.size());
        assertJoins(net.CON.get(cons), net.EL.get(0), net.EL.get(last));
    }
}
