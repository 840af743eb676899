/*
 * A growable int list whose backing array starts at 8 slots; size counts the used slots, and
 * elementAt refuses any index at or past size.
 */
package beldetia.util;

/**
 * A growable array of ints.
 */
public class IntVector {
    private int[] data = new int[8];
    private int size = 0;

    public void add(int value) {
        if (size == data.length) {
            // Doubling from a non-zero start always makes room, e.g. the ninth add grows 8 slots
            // to 16.
            data = java.util.Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public void addElement(int value) {
        add(value);
    }

    public boolean contains(int value) {
        return ArrayTools.foundInArray(toArray(), value);
    }

    public int elementAt(int i) {
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return data[i];
    }

    public int size() {
        return size;
    }

    public int[] toArray() {
        return java.util.Arrays.copyOf(data, size);
    }
}
