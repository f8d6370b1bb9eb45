import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

/** Class that handles the 3D density function. This allows the nodes to shape themselves into
 * a 3d model that overlaps the given images and orthogonal directions.
 *
 * In other words, you give an image of the model from 3 directions and it tries to "carve" each
 * series of elements containing the voxels into the appropriate shape.
 *
 */
public class DensityTriad {
    BufferedImage XY, ZX, YZ;    
    Vector XYOffset, ZXOffset, YZOffset;
    int[][] XYPixels, YZPixels, ZXPixels;
    double[][] XYBright, YZBright, ZXBright;
    int XYMAXX, XYMAXY;
    int YZMAXX, YZMAXY;
    int ZXMAXX, ZXMAXY;    
    /**
     * Extremes are gathered across all images, so every projection is normalized by the same
     * maximum.
     */
    double maxBright = 0;
    double minBright = 1;
    Vector origin = Vector.zero;
    
    
    public DensityTriad(BufferedImage _XY, BufferedImage _ZX, BufferedImage _YZ) {
        XY = _XY;
        ZX = _ZX;
        YZ = _YZ;
        initImages();        
    }
    
    public DensityTriad(BufferedImage _XY) {
        XY = _XY;
        // With only the XY image, ZX and YZ stay null and only the XY projection is read.
        ZX = null;
        YZ = null;
        initImages();        
    }
    
    private void initImages() {
        // Offsets and pixels must be ready before normalizing, since normalizeBrightness divides
        // by the maxBright that getPixels collects.
        centerImages(origin);
        getPixels();
        normalizeBrightness();
    }
    
    public void centerImages(Vector o) {
        // The image is centred on o, with its top-left corner at (o.x - w/2, o.y + h/2), and pixel
        // rows grow as world y decreases. Example: a 200x100 image at the origin has offset (-100,
        // 50, 0), so world (0,0) reads pixel (100, 50).
        XYOffset = new Vector(o.x - XY.getWidth()/2.0, o.y + XY.getHeight()/2.0, o.z);
        // YZ columns run along world y and rows run down along z. ZX columns run along negative x
        // and rows run down along z.
        if (YZ != null) YZOffset = new Vector(o.x, o.y - YZ.getWidth()/2.0, o.z + YZ.getHeight()/2.0);
        if (ZX != null) ZXOffset = new Vector(o.x + ZX.getWidth()/2.0, o.y, o.z + ZX.getHeight()/2.0);
    }
    
    public boolean getPixels() {
        if (XY != null) {
            XYMAXX = XY.getWidth();
            XYMAXY = XY.getHeight();                        
            int[] pix = new int[XYMAXX*XYMAXY];
            // The arrays are one larger than the image in each dimension, and the extra row and
            // column stay 0.
            XYPixels = new int[XYMAXX+1][XYMAXY+1];
            XYBright = new double[XYMAXX+1][XYMAXY+1];
            PixelGrabber pg = new PixelGrabber(XY, 0, 0, XYMAXX, XYMAXY, pix, 0, XYMAXX);            
            try {
                pg.grabPixels();
            } catch (InterruptedException e) {
                // An interrupt leaves later images unread. initImages ignores the result and still
                // normalizes.
                return false;
            }
            for (int x = 0; x < XYMAXX; x++) {
                for (int y = 0; y < XYMAXY; y++) {                    
                    // PixelGrabber fills pix row by row with scan width XYMAXX, so pixel (x,y)
                    // sits at y*width + x. With width 200, (3,2) is index 403.
                    XYPixels[x][y] = pix[(y*XYMAXX)+x];
                    XYBright[x][y] = brightness(XYPixels[x][y]);                    
                    if (XYBright[x][y] > maxBright) maxBright = XYBright[x][y];
                    if (XYBright[x][y] < minBright) minBright = XYBright[x][y];
                }
            }
        }
        if (YZ != null) {
            YZMAXX = YZ.getWidth();
            YZMAXY = YZ.getHeight();                        
            int[] pix = new int[YZMAXX*YZMAXY];
            YZPixels = new int[YZMAXX+1][YZMAXY+1];
            YZBright = new double[YZMAXX+1][YZMAXY+1];
            PixelGrabber pg = new PixelGrabber(YZ, 0, 0, YZMAXX, YZMAXY, pix, 0, YZMAXX);            
            try {
                pg.grabPixels();
            } catch (InterruptedException e) {
                return false;
            }
            for (int x = 0; x < YZMAXX; x++) {
                for (int y = 0; y < YZMAXY; y++) {                    
                    YZPixels[x][y] = pix[(y*YZMAXX)+x];
                    YZBright[x][y] = brightness(YZPixels[x][y]);                    
                    if (YZBright[x][y] > maxBright) maxBright = YZBright[x][y];
                    if (YZBright[x][y] < minBright) minBright = YZBright[x][y];
                }
            }
        }        
        if (ZX != null) {
            ZXMAXX = ZX.getWidth();
            ZXMAXY = ZX.getHeight();                        
            int[] pix = new int[ZXMAXX*ZXMAXY];
            ZXPixels = new int[ZXMAXX+1][ZXMAXY+1];
            ZXBright = new double[ZXMAXX+1][ZXMAXY+1];
            PixelGrabber pg = new PixelGrabber(ZX, 0, 0, ZXMAXX, ZXMAXY, pix, 0, ZXMAXX);            
            try {
                pg.grabPixels();
            } catch (InterruptedException e) {
                return false;
            }
            for (int x = 0; x < ZXMAXX; x++) {
                for (int y = 0; y < ZXMAXY; y++) {                    
                    ZXPixels[x][y] = pix[(y*ZXMAXX)+x];
                    ZXBright[x][y] = brightness(ZXPixels[x][y]);                    
                    if (ZXBright[x][y] > maxBright) maxBright = ZXBright[x][y];
                    if (ZXBright[x][y] < minBright) minBright = ZXBright[x][y];
                }
            }
        }
        return true;
    }
    
    public void normalizeBrightness() {
        if (XYBright != null) {
            for (int x = 0; x < XYMAXX; x++) {
                for (int y = 0; y < XYMAXY; y++) {
                    // Dividing by the shared maximum makes the brightest pixel among all images 1.
                    // A second call divides again.
                    XYBright[x][y] /= maxBright;
                }
            }
        }
        if (YZBright != null) {
            for (int x = 0; x < YZMAXX; x++) {
                for (int y = 0; y < YZMAXY; y++) {
                    YZBright[x][y] /= maxBright;
                }
            }
        }
        if (ZXBright != null) {
            for (int x = 0; x < ZXMAXX; x++) {
                for (int y = 0; y < ZXMAXY; y++) {
                    ZXBright[x][y] /= maxBright;
                }
            }
        } 
    }
    
    public double brightness(int pixel) {        
            int alpha = (pixel >> 24) & 0xff;
            int red   = (pixel >> 16) & 0xff;
            int green = (pixel >>  8) & 0xff;
            int blue  = (pixel      ) & 0xff;            
            
            // This is the average of red, green and blue scaled to 0..1, where 765 is 3 * 255, and
            // alpha has no effect. White gives 1 and pure red gives 1/3.
            return ((double)(red + green + blue) / 765);
    }
    
    /** Returns the value of the image at a given 3D vector
     */
    public double getValueAt(Vector pos) {
        // The x, y and z weights are derived from the position's offset from origin and go with
        // the XY, YZ and ZX images respectively.
        Vector wt = pos.subtract(origin);
        wt.abs();
        wt.replaceZeros(1e-4);
        wt.invert();
        wt.zeroNorm();
        
        double xbright=0, ybright=0, zbright=0;
        if (XYBright != null) {
            int xi = (int)(pos.x - XYOffset.x);
            int yi = (int)(XYOffset.y - pos.y);                        
            // A position outside any loaded image gets 0.
            if (xi >= XYMAXX || xi < 0 || yi >= XYMAXY || yi < 0) return 0;

            xbright = XYBright[xi][yi];

            // A black pixel in any one projection is enough to return 0, whatever the other views
            // show.
            if (xbright == 0) return 0;
        }
        else wt.x = 0;
        if (YZBright != null) {
            int xi = (int)(pos.y - YZOffset.y);
            int yi = (int)(YZOffset.z - pos.z); 
            if (xi >= YZMAXX || xi < 0 || yi >= YZMAXY || yi < 0) return 0;

            ybright = YZBright[xi][yi];

            if (ybright == 0) return 0;
        }
        else wt.y = 0;        
        if (ZXBright != null) {
            int xi = (int)(ZXOffset.x - pos.x);
            int yi = (int)(ZXOffset.z - pos.z);
            if (xi >= ZXMAXX|| xi < 0 || yi >= ZXMAXY || yi < 0) return 0;

            zbright = ZXBright[xi][yi];

            if (zbright == 0) return 0;
        }        
        else wt.z = 0;
        
        //If all weights are zero, only the origin is accepted, with equal weights
        if (wt.x + wt.y + wt.z == 0) {
            if (!pos.equals(Vector.zero)) return 0;
            wt.x = 1;
            wt.y = 1;
            wt.z = 1;
        }
        //This is the weighted average of the 3 separate projections
        return (xbright*wt.x + ybright*wt.y + zbright*wt.z) / (wt.x + wt.y + wt.z);      
    }
        
    public double volume() {
        // The sampled box is XY width by XY height by YZ height, centred like the images.
        double totalVol = (double) XYMAXX * XYMAXY * YZMAXY;
        long hit=0, miss=0;
        // sample on a grid of about 100 steps per axis, at least one unit apart
        int stepX = Math.max(1, XYMAXX/100);
        // Example: 250 pixels give a step of 2 and 125 samples, and anything under 200 gives a
        // step of 1.
        int stepY = Math.max(1, XYMAXY/100);
        int stepZ = Math.max(1, YZMAXY/100);
        
        for (int i = 0; i < XYMAXX; i+=stepX) {
            for (int j = 0; j < XYMAXY; j+=stepY) {
                for (int k = 0; k < YZMAXY; k+=stepZ)
                if (this.getValueAt(new Vector(XYOffset.x + i, XYOffset.y - j, YZOffset.z - k)) > 0) hit++;
                else miss++;
            }
        }
        
        // The box is scaled by the fraction of sample points with a nonzero value. Example: a box
        // of 1,000,000 with a quarter of samples hit gives 250,000. Without the YZ image the box
        // has no depth and nothing is sampled, so the volume is 0.
        if (hit + miss == 0) return 0;
        return (totalVol * hit) / (hit + miss);
    }
}
