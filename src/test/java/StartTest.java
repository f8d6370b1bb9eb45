/*
 * Starts the app and reads "Elements: n  Connections: m" from Harness.startCount. The test expects
 * more than 500 elements and at least one connection.
 */
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class StartTest {

    @Test
    public void mainRunsDemoOneIntoARandomMesh() throws Exception {
        Harness.app();
        Matcher m = Pattern.compile("Elements: (\\d+)  Connections: (\\d+)").matcher(Harness.startCount);
        assertTrue(Harness.startCount, m.find());
        assertTrue(m.group(1), Integer.parseInt(m.group(1)) > 500);
        assertTrue(m.group(2), Integer.parseInt(m.group(2)) > 0);
    }
}
