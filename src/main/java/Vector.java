import java.awt.Point;

/** A 3-component vector of doubles, used for positions, velocities, forces and directions. */
public class Vector {
    public static final Vector zero = new Vector();

    public double x, y, z;

    public Vector() {
    }

    public Vector(double x, double y) {
        this(x, y, 0);
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector(Point p) {
        this(p.x, p.y);
    }

    public double mag() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public double dist(Vector v) {
        return subtract(v).mag();
    }

    public Vector subtract(Vector v) {
        return new Vector(x - v.x, y - v.y, z - v.z);
    }

    public Vector add(Vector v) {
        return new Vector(x + v.x, y + v.y, z + v.z);
    }

    public Vector scaled(double s) {
        return new Vector(x * s, y * s, z * s);
    }

    /** Unit vector in this direction; a zero vector stays zero. */
    public Vector unitV() {
        Vector u = new Vector(x, y, z);
        u.zeroNorm();
        return u;
    }

    public void addTo(Vector v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public void mult(double s) {
        x *= s;
        y *= s;
        z *= s;
    }

    public void abs() {
        x = Math.abs(x);
        y = Math.abs(y);
        z = Math.abs(z);
    }

    public void replaceZeros(double r) {
        if (x == 0) x = r;
        if (y == 0) y = r;
        if (z == 0) z = r;
    }

    public void invert() {
        x = 1 / x;
        y = 1 / y;
        z = 1 / z;
    }

    /** Scales this vector to unit length in place; a zero vector is left alone. */
    public void zeroNorm() {
        double m = mag();
        if (m != 0) mult(1 / m);
    }

    /** Angle between this vector and v, from 0 to pi. */
    public double angleTo(Vector v) {
        double cos = (x * v.x + y * v.y + z * v.z) / (mag() * v.mag());
        return Math.acos(Math.max(-1, Math.min(1, cos)));
    }

    public double get2DTheta() {
        return Math.atan2(y, x);
    }

    /** True if p lies within the click circle of diameter tol centred on this position. */
    public boolean quickIn(Point p, double tol) {
        double dx = p.x - x, dy = p.y - y;
        return dx * dx + dy * dy <= tol * tol / 4;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Vector)) return false;
        Vector v = (Vector) o;
        return x == v.x && y == v.y && z == v.z;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + y + ", " + z + "]";
    }
}
