/*
 * Tests NeuralTrainingScheme and DensityTriad. For NeuralTrainingScheme it checks how input/output
 * sets are added, handed out in batches and summed into error measures. For DensityTriad it checks
 * how one or three images are read as a density centred on the origin, and how a volume is
 * measured from that density.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class TrainingAndDensityTest {

    private static ArrayList<Double> list(Double... v) {
        return new ArrayList<>(Arrays.asList(v));
    }

    @Test
    public void trainingSchemeRepeatsEachSetForABatch() {
        // The constructor argument sets the batch length: each set is handed out three times in a
        // row.
        NeuralTrainingScheme s = new NeuralTrainingScheme(3);
        assertNull(s.getNextIOSet());
        // A set with an empty input list is rejected, and so is a null set.
        assertFalse(s.addTrainingSet(list(), list(1.0)));
        assertFalse(s.addTrainingSet(null));
        assertTrue(s.addTrainingSet(list(1.0), list(0.0)));
        assertTrue(s.addTrainingSet(list(0.0), list(1.0)));
        NeuralTrainingScheme.IOSet first = s.getNextIOSet();
        assertSame(first, s.getNextIOSet());
        assertSame(first, s.getNextIOSet());
        boolean other = false;
        // After the batch, the test allows up to 60 more calls to produce the other set, so any
        // order that reaches it within that many calls passes.
        for (int i = 0; i < 60 && !other; i++) other = s.getNextIOSet() != first;
        assertTrue(other);
    }

    @Test
    public void trainingSchemeErrors() {
        // With no sets, the maximum error is 0.
        NeuralTrainingScheme s = new NeuralTrainingScheme();
        assertEquals(0, s.getMaxError(), 0);
        NeuralTrainingScheme.IOSet a = s.new IOSet(list(1.0), list(0.0)), b = s.new IOSet(list(0.0), list(1.0));
        s.addTrainingSet(a);
        s.addTrainingSet(b);
        a.setError(3);
        b.setError(4);
        // The error is the root of the sum of squares: sqrt(3*3 + 4*4) = 5. The maximum error is
        // 4.
        assertEquals(5, s.getSRSSError(), 1e-12);
        assertEquals(4, s.getMaxError(), 0);
        assertEquals(2, s.count());
    }

    private static BufferedImage square(int size, Color c) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics g = img.getGraphics();
        g.setColor(c);
        g.fillRect(0, 0, size, size);
        return img;
    }

    @Test
    public void densityReadsTheImageCentredOnTheOrigin() {
        BufferedImage xy = square(100, Color.white);
        Graphics g = xy.getGraphics();
        g.setColor(Color.black);
        g.fillRect(0, 0, 50, 50);
        DensityTriad d = new DensityTriad(xy);
        // The 100-pixel image maps x to column x+50 and y to row 50-y. (20,-20) lands on pixel
        // (70,70), which is white and reads 1. (-20,20) lands on the black (30,30) and reads 0.
        assertEquals(1, d.getValueAt(new Vector(20, -20, 0)), 1e-12);
        assertEquals(0, d.getValueAt(new Vector(-20, 20, 0)), 0);
        // x=60 is past the image's half-width of 50, so it reads 0.
        assertEquals(0, d.getValueAt(new Vector(60, 0, 0)), 0);
        // Brightness is the mean of the three channels, so pure red gives 255/3/255 = 1/3.
        assertEquals(1 / 3., d.brightness(Color.red.getRGB()), 1e-12);
    }

    @Test
    public void densityNeedsEveryProjectionAndMeasuresVolume() {
        BufferedImage white = square(20, Color.white), holed = square(20, Color.white);
        holed.setRGB(10, 5, Color.black.getRGB());
        DensityTriad d = new DensityTriad(white, white, white);
        assertEquals(1, d.getValueAt(new Vector(1, 2, 3)), 1e-12);
        BufferedImage big = square(1300, Color.white);
        double box = 1300.0 * 1300 * 1300;
        // For 1300-pixel white images, the measured volume must come within 3% of the full
        // 1300-cubed box.
        assertEquals(box, new DensityTriad(big, big, big).volume(), 0.03 * box);
        // A triad built from a single image measures a volume of 0.
        assertEquals(0, new DensityTriad(white).volume(), 0);
        DensityTriad h = new DensityTriad(white, white, holed);
        // The third image is read with y across and z giving the row. (0,0,5) therefore hits the
        // black pixel (10,5) and reads 0, while (0,1,5) hits its white neighbour and reads 1.
        assertEquals(0, h.getValueAt(new Vector(0, 0, 5)), 0);
        assertEquals(1, h.getValueAt(new Vector(0, 1, 5)), 1e-12);
    }
}
