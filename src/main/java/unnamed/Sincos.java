/*
 * Gives integer sine and cosine for whole degrees from two 90-entry tables scaled by SCALE, read
 * as shorts when the object is constructed. sin and cos fold any angle into 0 to 359 degrees and
 * map each quadrant onto the first-quadrant tables by symmetry. If reading failed, loaded is false
 * and both return 0.
 */
package unnamed;

import java.io.DataInputStream;

// Lookup tables are loaded from /sincos/sin.int and /sincos/cos.int.

public final class Sincos {

    public short[] sinTable = new short[90];
    public short[] cosTable = new short[90];
    public boolean loaded;
    public static final short SCALE = 10000;

    public Sincos() {
        // Set before reading so that any exception can clear it, including a missing resource,
        // whose null stream fails on the first readShort.
        loaded = true;
        DataInputStream sinStream = null, cosStream = null;
        try {
            sinStream = new DataInputStream(getClass().getResourceAsStream("/sincos/sin.int"));
            cosStream = new DataInputStream(getClass().getResourceAsStream("/sincos/cos.int"));
            for (int i = 0; i < 90; i++) {
                sinTable[i] = sinStream.readShort();
                cosTable[i] = cosStream.readShort();
            }
        } catch (Exception e) {
            loaded = false;
            System.out.println("Sincos is not av!!!");
        } finally {
            BitmapFont.closeStream(sinStream);
            BitmapFont.closeStream(cosStream);
        }
    }

    public final short getScale() {
        return SCALE;
    }

    public final int sin(short z) {
        if (loaded) {
            // Angles are folded one full turn at a time; for example, -30 becomes 330, which maps
            // to -cosTable[60].
            for (; z < 0; z += 360) ;
            for (; z >= 360; z -= 360) ;
            if (z < 90) {
                return sinTable[z];
            } else if (z >= 90 && z < 180) {
                return cosTable[z - 90];
            } else if (z >= 180 && z < 270) {
                return -sinTable[z - 180];
            } else if (z >= 270) {
                return -cosTable[z - 270];
            }
        }
        return 0;
    }

    public final int cos(short z) {
        if (loaded) {
            for (; z < 0; z += 360) ;
            for (; z >= 360; z -= 360) ;
            if (z < 90) {
                return cosTable[z];
            } else if (z >= 90 && z < 180) {
                // In the second quadrant, cos(120) is -sinTable[30].
                return -sinTable[z - 90];
            } else if (z >= 180 && z < 270) {
                return -cosTable[z - 180];
            } else if (z >= 270) {
                return sinTable[z - 270];
            }
        }
        return 0;
    }

    public final int abs(int value) {
        return value < 0 ? -value : value;
    }

    // Index of the cosine table entry closest to the given value.
    public final int findNearest(int value) {
        // The linear scan uses a strict comparison, so ties keep the lowest index; the result is a
        // degree from 0 to 89.
        int bestDistance = 100000;
        int bestIndex = 0;
        for (int index = 0; index < cosTable.length; index++) {
            if (abs(value - cosTable[index]) < bestDistance) {
                bestDistance = abs(value - cosTable[index]);
                bestIndex = index;
            }
        }
        return bestIndex;
    }
}
