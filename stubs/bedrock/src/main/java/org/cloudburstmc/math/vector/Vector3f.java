// Stand-in for the Cloudburst Bedrock protocol library (stubs/, not the real library): only the members the plug-in calls.
package org.cloudburstmc.math.vector;

/** Stand-in for the Cloudburst math type of the same name: an immutable float vector. */
public final class Vector3f {
    private final float x, y, z;

    private Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vector3f from(float x, float y, float z) { return new Vector3f(x, y, z); }

    public static Vector3f from(double x, double y, double z) { return new Vector3f((float) x, (float) y, (float) z); }

    public float getX() { return x; }

    public float getY() { return y; }

    public float getZ() { return z; }

    @Override public boolean equals(Object o) { return o instanceof Vector3f v && v.x == x && v.y == y && v.z == z; }

    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }

    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
