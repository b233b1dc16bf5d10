/**
 * Keeps parallel arrays of int ids and byte records that grow on every add, and reads a box from a
 * record, with bytes 0 to 2 read as signed x, y and z. rectsOverlap is a standalone 2D overlap
 * test.
 */
public final class RecordTable
{
    public int[] ids = new int[0];
    public int count = 0;
    public byte[][] data = new byte[0][];

    public final void add(int id, byte[] value)
    {
        ids = GameUtils.resizeIntArray(ids, count, 1);

        byte[][] oldData = data;
        // data is reallocated at count + 1 slots on each add, and count is both the used length
        // and the index of the new entry.
        data = new byte[count + 1][];
        System.arraycopy(oldData, 0, data, 0, count);

        ids[count] = id;
        data[count] = value;

        count++;
    }

    public final int boxX(int index)
    {
        return (int)data[index][0];
    }

    public final int boxY(int index)
    {
        return (int)data[index][1];
    }

    public final int boxZ(int index)
    {
        return (int)data[index][2];
    }

    /**
     * The width, height and depth are read as unsigned 0 to 255, while x, y and z keep their sign.
     */
    public final int boxWidth(int index)
    {
        return data[index][3] & 0xFF;
    }

    public final int boxHeight(int index)
    {
        return data[index][4] & 0xFF;
    }

    public final int boxDepth(int index)
    {
        return data[index][5] & 0xFF;
    }

    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // Touching edges don't overlap: x1 0, w1 10 and x2 10 fail x2 < 0 + 10.
        return w1 > 0 && h1 > 0 && w2 > 0 && h2 > 0 && x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2
                && y2 < y1 + h1;
    }
}
