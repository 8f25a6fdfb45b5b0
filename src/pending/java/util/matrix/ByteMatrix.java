/*
 * Holds one value whose kind field says how to read data. The three-argument constructor gives any
 * kind other than 2 a byte grid of height rows by width columns. get, set and setBit index that
 * grid as [y][x]. toString prints kind 0 as a grid of 0 and 1, kind 1 as a labelled line, and
 * anything else through Object.
 */
package util.matrix;

import java.io.Serializable;

import app.codec2.ByteUtils;

import util.bytes.ByteSource;

public final class ByteMatrix
{
    public final int kind;

    public final int width;
    public final int height;

    public final Serializable data;

    public ByteMatrix(int width)
    {
        this.kind = 2;
        this.width = width;
        this.height = 0;
        this.data = null;
    }

    public ByteMatrix(ByteSource source)
    {
        this.kind = 2;
        this.width = 4;
        this.height = 0;
        this.data = source;
    }

    /**
     * Any kind but 2 allocates a zeroed grid; kind 2 keeps the sizes with no data.
     */
    public ByteMatrix(int width, int height, int kind)
    {
        this.kind = kind;

        if (this.kind != 2)
        {
            // Rows are indexed by y, columns by x
            this.data = new byte[height][width];
            this.width = width;
            this.height = height;
        }
        else
        {
            this.width = width;
            this.height = height;

            this.data = null;
        }
    }

    /**
     * Always kind 1, with data holding the converted hex.
     */
    public ByteMatrix(int length, int index, byte[] hex)
    {
        this.kind = 1;

        this.width = length;
        this.height = index;

        this.data = ByteUtils.toMatrix(hex);
    }

    public final byte get(int x, int y) {
        // Row first: y picks the row and x the column; an index outside the grid throws
        // ArrayIndexOutOfBoundsException.
        return ((byte[][]) this.data)[y][x];
    }
    /**
     * Narrowed to the low 8 bits, so 257 is stored as 1 and 255 as -1.
     */
    public final void set(int x, int y, int value) {
        ((byte[][]) this.data)[y][x] = (byte) value;
    }
    /**
     * Stores 1 for true and 0 for false; the bit comes between x and y.
     */
    public final void setBit(int x, boolean bit, int y) {
        ((byte[][]) this.data)[y][x] = (byte) (bit ? 1 : 0);
    }

    @Override
    public final String toString()
    {
        switch (this.kind)
        {
            case 0:
            {
                byte[][] data = (byte[][]) this.data;
                int width = this.width;
                int height = this.height;

                // Each cell prints as two characters: " 0" for 0, " 1" for 1, and two spaces for
                // any other value, with a newline after each row. A row holding 0 then 5 prints a
                // space, a zero, two spaces and a newline.
                StringBuilder stringBuilder = new StringBuilder(2 * width * height + 2);

                for (int x = 0; x < height; x++)
                {
                    byte[] matrixByte = data[x];

                    for (int y = 0; y < width; y++)
                    {
                        byte value = matrixByte[y];

                        if (value == 0)
                        {
                            stringBuilder.append(" 0");
                        }
                        else if (value != 1)
                        {
                            stringBuilder.append("  ");
                        }
                        else
                        {
                            stringBuilder.append(" 1");
                        }
                    }

                    stringBuilder.append('\n');
                }

                return stringBuilder.toString();
            }

            case 1:
                int lengthOfAName = this.width;
                int valueOfLength = this.height;

                String payload = (String) this.data;

                StringBuilder stringBuilder1 = new StringBuilder();

                // Width is printed as the index and height as the length.
                stringBuilder1.append("ApplicationFeature{index=").append(lengthOfAName).append(", length=").append(valueOfLength).append(", data='");
                stringBuilder1.append(payload);
                stringBuilder1.append("'}");

                return stringBuilder1.toString();
        }

        return super.toString();
    }

}
