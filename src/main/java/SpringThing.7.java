import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Panel that turns keyboard and mouse gestures into command strings run through commandLine, and
 * maps images onto the network's stiffness and colour.
 */
public class SpringThing extends Panel implements KeyListener, MouseMotionListener,
        MouseListener, MouseWheelListener, ActionListener {

    /**
     * Panel size; every image buffer and pixel grab is made exactly this size.
     */
    private int MAXX = 800, MAXY = 800;
    private TextField input;
    private String lastCommand = "";
    private Point pressOrigin, lastLoc, mousePos;
    private int mouseButton;
    private Element activeEl = null;
    /**
     * Tolerance passed to element and connection hit tests.
     */
    private double clickTol = 10;
    private boolean pause = false, selecting = false, creating = false;
    private Vector DOS = new Vector(0, 0), zoomCenter;
    private boolean followSystem = false, followClose = false,
            followCG = false;
    private double followZoomFactor = 1.;
    private boolean basicMode = false, infoMode = false;
    private AlphaComposite mask1Alpha = AlphaComposite.SrcOver;
    private AlphaComposite mask2Alpha = AlphaComposite.SrcOver;
    private GraphicsConsole gc;
    private Color bgColor = Color.black;
    private Network NET;
    private Network selectedNET;
    private Shaker[] Shakers = new Shaker[1000];
    private int numShakers = 0;

    public void msg(String s) {
        if (!basicMode) {
            prt(s);
            gc.push(s);
        }
    }

    public void msg(String s, long life) {
        if (!basicMode) {
            prt(s);
            gc.push(s, life);
        }
        // Unlike the one-argument form, this always echoes to standard output, even in basic mode.
        System.out.println(s);
    }

    void hlp(String cmd) {
        msg(STCommand.getHelpFor(cmd), 17000);
    }

    public String makeURL(String picURL) {
        if ((picURL.indexOf('.') == picURL.lastIndexOf('.')) && (picURL.indexOf('.') > -1)) {
            picURL = "http://www.images.example/" + picURL;
        } else {
            int http = picURL.indexOf("http://");
            if (http == -1) {
                picURL = "http://" + picURL;
            }
        }
        return picURL;
    }

    public BufferedImage scaleToFit(Image i) {
        // getWidth/getHeight return -1 while the size is still unknown. The aspect ratio and
        // scaling below assume the image is fully loaded.
        int w = i.getWidth(this);
        int h = i.getHeight(this);
        msg("Image dims: " + w + ", " + h);

        double imageAR = ((double) w) / h;
        double appletAR = ((double) MAXX) / MAXY;
        double scalingFactor = 1;
        int xOffset = 0, yOffset = 0;
        // Only an image larger than the panel in either dimension is rescaled; a smaller one is
        // drawn at its own size, centred. A 400x200 image in 800x800 lands at (200, 300).
        if (h > MAXY || w > MAXX) {
            if (imageAR > appletAR) {
                scalingFactor = ((double) MAXY) / h;
            } else {
                scalingFactor = ((double) MAXX) / w;
            }
        }
        w = (int) (w * scalingFactor);
        h = (int) (h * scalingFactor);

        xOffset = (int) (MAXX / 2. - w / 2.);
        yOffset = (int) (MAXY / 2. - h / 2.);

        BufferedImage bi = new BufferedImage(MAXX, MAXY, BufferedImage.TYPE_INT_ARGB);
        Graphics2D appletSizedGraphics = bi.createGraphics();
        appletSizedGraphics.setColor(bgColor);
        appletSizedGraphics.fillRect(0, 0, MAXX, MAXY);
        appletSizedGraphics.drawImage(i, xOffset, yOffset, w, h, this);
        msg("Scaled image dims: " + w + ", " + h);
        return bi;
    }

    public BufferedImage scaleTransparentToFit(Image i) {
        int w = i.getWidth(this);
        int h = i.getHeight(this);
        msg("Image dims: " + w + ", " + h);

        double imageAR = ((double) w) / h;
        double appletAR = ((double) MAXX) / MAXY;
        double scalingFactor = 1;
        int xOffset = 0, yOffset = 0;
        if (h > MAXY || w > MAXX) {
            if (imageAR > appletAR) {
                scalingFactor = ((double) MAXY) / h;
            } else {
                scalingFactor = ((double) MAXX) / w;
            }
        }
        w = (int) (w * scalingFactor);
        h = (int) (h * scalingFactor);

        xOffset = (int) (MAXX / 2. - w / 2.);
        yOffset = (int) (MAXY / 2. - h / 2.);

        BufferedImage bi = new BufferedImage(MAXX, MAXY, BufferedImage.TYPE_INT_ARGB);
        Graphics2D appletSizedGraphics = bi.createGraphics();
        // There is no background fill, so the area outside the image keeps the transparent pixels
        // a new ARGB buffer starts with.
        appletSizedGraphics.drawImage(i, xOffset, yOffset, w, h, this);
        msg("Scaled image dims: " + w + ", " + h);
        return bi;
    }

    public BufferedImage scaleBestFit(Image i) {
        int w = i.getWidth(this);
        int h = i.getHeight(this);
        msg("Image dims: " + w + ", " + h);

        double imageAR = ((double) w) / h;
        double appletAR = ((double) MAXX) / MAXY;
        double scalingFactor = 1;
        int xOffset = 0, yOffset = 0;
        // Scales up or down so the whole image fits. A 1600x800 image in an 800x800 panel gets
        // factor 0.5, becomes 800x400 and is centred at (0, 200).
        if (imageAR > appletAR) { //fill x
            scalingFactor = ((double) MAXX) / w;
        } else { //fill y
            scalingFactor = ((double) MAXY) / h;
        }
        w = (int) (w * scalingFactor);
        h = (int) (h * scalingFactor);

        xOffset = (int) (MAXX / 2. - w / 2.);
        yOffset = (int) (MAXY / 2. - h / 2.);

        BufferedImage bi = new BufferedImage(MAXX, MAXY, BufferedImage.TYPE_INT_ARGB);
        Graphics2D appletSizedGraphics = bi.createGraphics();
        appletSizedGraphics.setColor(bgColor);
        appletSizedGraphics.fillRect(0, 0, MAXX, MAXY);
        appletSizedGraphics.drawImage(i, xOffset, yOffset, w, h, this);
        msg("Scaled image dims: " + w + ", " + h);
        return bi;
    }

    public BufferedImage scaleTransparentBestFit(Image i) {
        int w = i.getWidth(this);
        int h = i.getHeight(this);
        msg("Image dims: " + w + ", " + h);

        double imageAR = ((double) w) / h;
        double appletAR = ((double) MAXX) / MAXY;
        double scalingFactor = 1;
        int xOffset = 0, yOffset = 0;
        if (imageAR > appletAR) { //fill x
            scalingFactor = ((double) MAXX) / w;
        } else { //fill y
            scalingFactor = ((double) MAXY) / h;
        }
        w = (int) (w * scalingFactor);
        h = (int) (h * scalingFactor);

        xOffset = (int) (MAXX / 2. - w / 2.);
        yOffset = (int) (MAXY / 2. - h / 2.);

        BufferedImage bi = new BufferedImage(MAXX, MAXY, BufferedImage.TYPE_INT_ARGB);
        Graphics2D appletSizedGraphics = bi.createGraphics();
        appletSizedGraphics.setComposite(AlphaComposite.Clear);
        appletSizedGraphics.fillRect(0, 0, MAXX, MAXY);
        // SrcOver must be restored after the Clear fill, or drawImage would clear pixels instead
        // of painting them.
        appletSizedGraphics.setComposite(AlphaComposite.SrcOver);
        appletSizedGraphics.drawImage(i, xOffset, yOffset, w, h, this);
        msg("Scaled image dims: " + w + ", " + h);
        return bi;
    }

    public BufferedImage scaleTransparentCloseFit(Image i) {
        int w = i.getWidth(this);
        int h = i.getHeight(this);
        msg("Image dims: " + w + ", " + h);

        double imageAR = ((double) w) / h;
        double appletAR = ((double) MAXX) / MAXY;
        double scalingFactor = 1;
        int xOffset = 0, yOffset = 0;
        // The comparison is the reverse of the best-fit methods, so the image covers the panel and
        // overflows in one direction. A 1600x800 image in an 800x800 panel keeps factor 1 and
        // lands at offset (-400, 0), cropping both sides.
        if (imageAR < appletAR) { //fill x
            scalingFactor = ((double) MAXX) / w;
        } else { //fill y
            scalingFactor = ((double) MAXY) / h;
        }
        w = (int) (w * scalingFactor);
        h = (int) (h * scalingFactor);

        xOffset = (int) (MAXX / 2. - w / 2.);
        yOffset = (int) (MAXY / 2. - h / 2.);

        BufferedImage bi = new BufferedImage(MAXX, MAXY, BufferedImage.TYPE_INT_ARGB);
        Graphics2D appletSizedGraphics = bi.createGraphics();
        appletSizedGraphics.setComposite(AlphaComposite.Clear);
        appletSizedGraphics.fillRect(0, 0, MAXX, MAXY);
        appletSizedGraphics.setComposite(AlphaComposite.SrcOver);
        appletSizedGraphics.drawImage(i, xOffset, yOffset, w, h, this);
        msg("Scaled image dims: " + w + ", " + h);
        return bi;
    }

    public void mapStiffnessImage(BufferedImage img) {
        msg("Mapping stiffness to image brightness.");
        msg("Image dims [" + img.getWidth() + ", " + img.getHeight() + "]");

        int[] pix = new int[MAXX * MAXY];
        int[][] pix2D = new int[MAXX + 1][MAXY + 1];
        double[][] bright = new double[MAXX + 1][MAXY + 1];
        // These start values work because brightness() always returns a value in [0,1].
        double maxBright = 0, minBright = 1;
        PixelGrabber pg = new PixelGrabber(img, 0, 0, MAXX, MAXY, pix, 0, MAXX);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            // Processing continues with the pixel array as it stands after the interruption.
            msg("Pixel grabbing interrupted!");
        }
        for (int x = 0; x < MAXX; x++) {
            for (int y = 0; y < MAXY; y++) {
                // PixelGrabber fills pix row-major with scan width MAXX, so pixel (x, y) sits at y
                // * MAXX + x.
                pix2D[x][y] = pix[y * MAXX + x];
                bright[x][y] = brightness(pix2D[x][y]);
                if (bright[x][y] > maxBright) {
                    maxBright = bright[x][y];
                }
                if (bright[x][y] < minBright) {
                    minBright = bright[x][y];
                }
            }
        }
        msg("MaxBright " + maxBright);
        msg("MinBright " + minBright);
        for (Connection con : NET.CON) {
            Vector e1 = con.EL1.S;
            Vector e2 = con.EL2.S;
            // Both endpoints must lie strictly inside the panel, because their truncated
            // coordinates index the brightness table. A connection touching or crossing the border
            // is deleted instead of mapped.
            if (e1.x < MAXX && e1.x > 0 && e1.y < MAXY && e1.y > 0
                    && e2.x < MAXX && e2.x > 0 && e2.y < MAXY && e2.y > 0) {
                // Rescales K by the connection's mean endpoint brightness normalised to [0,1]: K *
                // (avg - min) / (max - min). With min 0.2, max 0.8 and avg 0.5, K is halved; a
                // connection between the darkest pixels gets K = 0 and is deleted below.
                con.K = (con.K / (maxBright - minBright))
                        * ((bright[(int) e1.x][(int) e1.y] + bright[(int) e2.x][(int) e2.y]) / 2.)
                        - con.K * minBright / (maxBright - minBright);
                if (con.K == 0) {
                    NET.deleteCon(con);
                }
            } else {
                NET.deleteCon(con);
            }
        }
        msg("Stiffness has been mapped.");
    }

    public void mapColorImage(BufferedImage img) {
        msg("Mapping color to connections.");
        msg("Image dims [" + img.getWidth() + ", " + img.getHeight() + "]");

        int[] pix = new int[MAXX * MAXY];
        int[][] pix2D = new int[MAXX + 1][MAXY + 1];
        double[][] bright = new double[MAXX + 1][MAXY + 1];
        double maxBright = 0, minBright = 1;
        PixelGrabber pg = new PixelGrabber(img, 0, 0, MAXX, MAXY, pix, 0, MAXX);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            msg("Pixel grabbing interrupted!");
        }
        for (int x = 0; x < MAXX; x++) {
            for (int y = 0; y < MAXY; y++) {
                pix2D[x][y] = pix[y * MAXX + x];
                bright[x][y] = brightness(pix2D[x][y]);
                if (bright[x][y] > maxBright) {
                    maxBright = bright[x][y];
                }
                if (bright[x][y] < minBright) {
                    minBright = bright[x][y];
                }
            }
        }
        msg("MaxBright " + maxBright);
        msg("MinBright " + minBright);
        for (int i = 0; i < NET.CON.size(); i++) {
            Connection con = NET.CON.get(i);
            Vector e1 = con.EL1.S;
            Vector e2 = con.EL2.S;
            // Unlike the stiffness mapping, coordinates equal to 0 are accepted here. A connection
            // is coloured by the pixel under its midpoint, and new Color(int) ignores that pixel's
            // alpha.
            if (e1.x < MAXX && e1.x >= 0 && e1.y < MAXY && e1.y >= 0
                    && e2.x < MAXX && e2.x >= 0 && e2.y < MAXY && e2.y >= 0) {
                int colorHere = pix2D[(int) ((e1.x + e2.x) / 2.)][(int) ((e1.y + e2.y) / 2.)];
                con.color = new Color(colorHere);
            } else {
                NET.deleteCon(con);
            }
        }
        msg("Color has been mapped.");
    }

    public Image loadImage(String imgURL) {
        msg("Getting image from " + imgURL + "...");
        Image img = null;
        BufferedImage bimg = null;

        try {
            // On an IOException the failure is only logged, and the method returns null.
            bimg = ImageIO.read(new URL(imgURL));
        } catch (IOException ex) {
            Logger.getLogger(SpringThing.class.getName()).log(Level.SEVERE, null, ex);
        }
        img = bimg;
        msg("Loaded image " + imgURL);
        return img;
    }

    public double brightness(int pixel) {
        // Shifts bind tighter than &, so each line takes one 8-bit channel. Alpha is read but
        // plays no part in the result.
        int alpha = pixel >> 24 & 0xff;
        int red = pixel >> 16 & 0xff;
        int green = pixel >> 8 & 0xff;
        int blue = pixel & 0xff;
        // Mean of R, G and B scaled to [0,1]; a grey of 128 on every channel gives 384 / 765,
        // about 0.50.
        return (red + green + blue) / (255.0 * 3);
    }

    public void setMaskAlpha(float alpha_1, float alpha_2) {
        // getInstance throws IllegalArgumentException for an alpha outside [0,1].
        mask1Alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha_1);
        mask2Alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha_2);
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Letters and digits typed outside the command field move focus there so they are not
        // lost. Control combinations are left alone.
        if (!input.hasFocus() && !e.isControlDown() && Character.isLetterOrDigit(e.getKeyChar())) {
            input.requestFocus();
        }
        // Info mode lasts only while shift is held.
        if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
            infoMode = true;
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
            infoMode = false;
        } else if (e.getKeyCode() == KeyEvent.VK_DELETE
                || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            commandLine("ds");
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
        if (!basicMode && !input.hasFocus()) {
            if (!e.isControlDown() && Character.isLetterOrDigit(e.getKeyChar())) {
                input.requestFocus();
            }
            if (e.getKeyCode() == KeyEvent.VK_UP) {
                input.setText(lastCommand);
                input.requestFocus();
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        prt("MouseClicked: " + e.getButton());
        int numClicks = e.getClickCount();
        pressOrigin = e.getPoint();
        // Element selection runs before connection selection, and the null check reads what those
        // commands left behind.
        if (numClicks == 1 && e.getButton() == MouseEvent.BUTTON1) {
            commandLine("sle " + pressOrigin.x + " " + pressOrigin.y);
            commandLine("slc " + pressOrigin.x + " " + pressOrigin.y);
            if (activeEl == null && selectedNET == null) {
                commandLine("deselect");
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        mouseButton = e.getButton();
        pressOrigin = e.getPoint();
        lastLoc = pressOrigin;
        if (mouseButton == MouseEvent.BUTTON1) {
            if (e.isShiftDown()) {
                //create connection or select second element
                creating = true;
                pause = true;
                activeEl = getElementAt(pressOrigin);
                if (activeEl == null) {
                    //build new source element here
                    activeEl = new Element(pressOrigin.x, pressOrigin.y);
                    NET.addEl(activeEl);
                    msg("Created new source element " + activeEl.myIndex + ".");
                }
                msg("Creating connection from element " + activeEl.myIndex + "...");
            } else {
                //select element under the cursor
                activeEl = getElementAt(pressOrigin);
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        lastLoc = e.getPoint();
        if (selecting) {
            commandLine("select " + pressOrigin.x + " " + pressOrigin.y
                    + " " + lastLoc.x + " " + lastLoc.y);
            prt("Selection ended.");
            selecting = false;
        } else if (creating) {
            //create connection to second element
            if (activeEl == null) {
                msg("Error: first element not selected or created.");
                msg("       Cannot create connection.");
            } else {
                Element lastActiveEl = activeEl;
                activeEl = getElementAt(lastLoc);
                // Releasing over empty space creates the destination element before connecting.
                if (activeEl == null) {
                    activeEl = new Element(lastLoc.x, lastLoc.y);
                    NET.addEl(activeEl);
                    msg("Created new destination element " + activeEl.myIndex + ".");
                }
                commandLine("connect " + lastActiveEl.myIndex + " " + activeEl.myIndex);
            }
            pause = false;
            creating = false;
        } else if (e.getButton() == MouseEvent.BUTTON1 && e.isShiftDown()) {
            if (activeEl == null) {
                msg("Create Connection: Must select an element to connect w/ shift+click.");
                msg("Don't hold shift to select first element.");
            } else {
                msg("Creating connection from " + activeEl.myIndex + "...");
                Element origEl = activeEl;
                activeEl = getElementAt(pressOrigin);
                if (activeEl == null) {
                    msg("No element selected to connect to.");
                    msg("Try again.");
                } else {
                    msg("... to " + activeEl.myIndex + ".");
                    if (origEl == activeEl) {
                        msg("Error: Cannot connect to self.");
                    } else if (!NET.conExists(activeEl, origEl)) {
                        NET.buildCon(activeEl, origEl);
                        msg("Existing elements " + activeEl.myIndex + " and " + origEl.myIndex + " connected.");
                    } else {
                        msg("Connection from " + activeEl.myIndex + " to " + origEl.myIndex + " redundant.");
                        msg("Connection not created.");
                    }
                }
            }
        }
        // Re-enables updates for an element that was pinned while being dragged.
        if (activeEl != null) {
            activeEl.update = true;
        }
        // Undoes the deactivate() done while the selection was being dragged.
        selectedNET.activate();
        pressOrigin = null;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        Point loc = e.getPoint();
        mousePos = loc;
        // The right-button drag only flags the selection; the rectangle from pressOrigin is
        // applied on release.
        if (mouseButton == MouseEvent.BUTTON3) {
            prt("Selecting...");
            selecting = true;
        } else if (!creating) {
            // Offset since the previous drag event; lastLoc is advanced at the end so each event
            // moves only by its own increment.
            DOS = new Vector(loc).subtract(new Vector(lastLoc));
            if (activeEl == null) {
                // Dragging empty space pans the whole network.
                NET.moveAll(DOS);
            } else if (selectedNET.EL.size() > 0 && selectedNET.contains(activeEl)) {
                selectedNET.moveAll(DOS);
                selectedNET.deactivate();
            } else {
                activeEl.update = false;
                //move element around
                activeEl.S.x = lastLoc.x;
                activeEl.S.y = lastLoc.y;
            }
        }
        lastLoc = loc;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        mousePos = e.getPoint();
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        int notches = e.getWheelRotation();
        if (followSystem || followClose || followCG) {
            followZoomFactor += 0.08 * notches;
        } else {
            Point rollPoint = e.getPoint();
            // The zoom centre follows the cursor only for this call and is put back at the panel
            // centre afterwards.
            zoomCenter.x = rollPoint.x;
            zoomCenter.y = rollPoint.y;
            scaleAll(1 + 0.08 * notches);
            zoomCenter.x = MAXX / 2;
            zoomCenter.y = MAXY / 2;
        }
    }

    public Element getElementAt(Point click) {
        for (int i = 0; i < NET.EL.size(); i++) {
            // The scan stops at the first null entry. Among overlapping elements, the lowest index
            // wins.
            if (NET.EL.get(i) != null) {
                if (NET.EL.get(i).S.quickIn(click, clickTol)) {
                    return NET.EL.get(i);
                }
            } else {
                break;
            }
        }
        return null;
    }

    public Connection getConnectionAt(Point click) {
        for (Connection c : NET.CON) {
            if (c.isIn(click, clickTol)) {
                return c;
            }
        }
        return null;
    }

    public void deselect() {
        if (selectedNET != null) {
            selectedNET.deselect();
            selectedNET.clear();
        }
        activeEl = null;
    }

    public void selectAll() {
        synchronized (this) {
            NET.EL.stream().map((e) -> {
                selectedNET.addEl(e);
                return e;
            }).forEach((e) -> {
                e.selected = true;
            });
            NET.CON.stream().map((c) -> {
                selectedNET.addCon(c);
                return c;
            }).forEach((c) -> {
                c.selected = true;
            });
        }
    }

    public void selectWithin(Point from, Point to) {
        // Clears the old selection first, so a new rectangle replaces the old selection instead of
        // adding to it.
        deselect();
        double maxx = 0, minx = 0, maxy = 0, miny = 0;
        // Orders the corners so a drag in any direction yields a valid min/max box.
        if (from.x >= to.x) {
            maxx = from.x;
            minx = to.x;
        } else {
            maxx = to.x;
            minx = from.x;
        }
        if (from.y >= to.y) {
            maxy = from.y;
            miny = to.y;
        } else {
            maxy = to.y;
            miny = from.y;
        }
        prt("   Select within: (" + minx + ", " + miny + ") - (" + maxx + ", "
                + maxy + ") {");
        synchronized (this) {
            for (int i = 0; i < NET.EL.size(); i++) {
                if (NET.EL.get(i).isIn(minx, miny, maxx, maxy)) {
                    prt("      Selected element " + i + ".");
                    selectedNET.addEl(NET.EL.get(i));
                    NET.EL.get(i).selected = true;
                }
            }
            for (Connection c : NET.CON) {
                if (c.isAllIn(minx, miny, maxx, maxy)) {
                    prt("      Selected connection " + c + ".");
                    selectedNET.addCon(c);
                    c.selected = true;
                }
            }
        }
        msg("Selected " + selectedNET.EL.size() + " elements and "
                + selectedNET.CON.size() + " connections.");
    }

    public synchronized void addShaker(Element el, double A, double w) {
        // Shakers has a fixed capacity of 1000, and numShakers is both the count and the next free
        // slot.
        Shakers[numShakers] = new Shaker(el, A, w);
        numShakers++;
    }

    public int dist(Point p1, Point P2) {
        int dx = p1.x - P2.x;
        int dy = p1.y - P2.y;
        // The distance is truncated toward zero: (0,0) to (3,4) gives 5, and (0,0) to (1,1) gives
        // 1.
        return (int) (Math.sqrt(((dx * dx) + (dy * dy))));
    }

}
