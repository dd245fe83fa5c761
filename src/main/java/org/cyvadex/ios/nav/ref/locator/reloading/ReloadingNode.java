/*
 * Walks square rings outward around a seed point on a bounded 2D grid, one ring per emit call, and
 * tags each point with this node's index. For each of four passes, emit picks a side from state
 * and then calls advance. advance cycles state through the four sides and raises level on every
 * fourth call, so one emit call covers a whole ring and leaves level ready for the next. The
 * owning sampler supplies the grid bounds and the debug flag. counts records how often each side
 * produced at least one in-grid point.
 */
package org.cyvadex.ios.nav.ref.locator.reloading;

public class ReloadingNode
{
    /**
     * Debug labels used by emit: entry 1 goes before the ring level, entries 4, 3, 0 and 2 before
     * sides 1 to 4, and entry 5 before a side's count.
     */
    public static final String[] MESSAGES = new String[] { decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("") };

    /**
     * Ring radius of the next emit; 0 means the next call emits only the seed point.
     */
    public int level;
    /**
     * Side drawn by the next pass: 1 is the column at x+level, 2 the row at y+level, 3 the column
     * at x-level and 4 the row at y-level; emit has a branch for these four values only.
     */
    public short state;
    /**
     * Index 0 counts seed emissions; indexes 1 to 4 count passes of that side that yielded at
     * least one in-grid point, and the sampler reads and lowers these.
     */
    public short[] counts;
    /**
     * Chooses the side order in advance: true steps state down through 1, 4, 3, 2, and false steps
     * it up through 1, 2, 3, 4.
     */
    public boolean forward;
    /**
     * Passes since level last rose; it wraps after four.
     */
    public int ticks;
    public final SpiralGridSampler owner;
    /**
     * Written into the third column of every emitted point so callers can tell which level
     * produced it.
     */
    public int index;

    public ReloadingNode(SpiralGridSampler owner, int index)
    {
        this.owner = owner;
        this.state = 1;
        this.counts = new short[5];
        this.forward = true;
        this.ticks = 0;
        this.index = -1;
        this.index = index;
    }

    /**
     * XORs each character with a key that repeats every five positions and interns the result.
     */
    private static String decode(String text)
    {
        char[] chars = text.toCharArray();
        for (int n = 0; n < chars.length; n++)
        {
            int k = n % 5;
            chars[n] = (char) (chars[n] ^ (k == 0 ? 18
                    : k == 1 ? 71 : k == 2 ? 59 : k == 3 ? 119 : 38));
        }
        return new String(chars).intern();
    }

    /**
     * Returns the node to its first-ring state so the next emit starts again at the seed; forward
     * is left as it was.
     */
    public void reset()
    {
        this.state = 1;
        this.ticks = 0;
        this.counts = new short[5];
        this.level = 0;
    }

    /**
     * Sets the side state; a negative value also turns the direction backwards.
     */
    public void setDirection(short newState)
    {
        // The sign carries the direction and the magnitude carries the side, e.g. -3 gives state 3
        // with forward false.
        if (newState < 0)
        {
            this.forward = false;
            //Make +ve
            newState *= -1;
        }
        else
        {
            this.forward = true;
        }
        this.state = newState;
    }

    /**
     * Emits the ring of points around the seed at the current level, one side
     * per pass; points outside the bounds are left null.
     */
    public int[][] emit(int[] seedPoint)
    {

        int[][] emitted;
        // The first call returns only the seed point and moves level to 1 without calling advance,
        // so ticks still lines up with the first full ring.
        if (this.level == 0)
        {
            if (owner.debug)
            {
                System.out.println();
                System.out.println(MESSAGES[1] + this.level);
            }
            this.level++;
            //Starting point.
            emitted = new int[1][3];
            emitted[0][0] = seedPoint[0];
            emitted[0][1] = seedPoint[1];
            emitted[0][2] = this.index;

            // Seed emissions are counted in slot 0, apart from the four sides.
            this.counts[0]++;
            if (owner.debug)
            {
                System.out.println(
                        emitted[0][0] + " " + emitted[0][1] + " "
                                + emitted[0][2]);
            }
            return emitted;
        }

        // A ring of radius level holds 8*level points: sides 1 and 3 give 2*level-1 each and sides
        // 2 and 4 give 2*level+1 each, e.g. level 2 gives 3+5+3+5=16. i fills the array exactly
        // when each of the four states is visited once.
        emitted = new int[this.level * 8][3];

        if (owner.debug)
        {
            System.out.println();
            System.out.println(MESSAGES[1]
                    + this.level);
        }

        int i = 0;
        // Each pass reads state and advance then moves it on, so four passes visit every side
        // once. With forward true and state 1 at level 1 around (5,5), this yields (6,5), then
        // (4,4),(5,4),(6,4), then (4,5), then (4,6),(5,6),(6,6).
        for (int side = 0; side < 4; side++)
        {
            if (this.state == 1)
            {
                if (owner.debug)
                {
                    System.out.println(MESSAGES[4]);
                }
                int bottomLeft = this.level * -1;
                boolean flag = false;
                // Runs from one above the bottom corner to one below the top, leaving the corners
                // to the full rows of sides 2 and 4.
                for (int j = bottomLeft + 1; j < this.level; j++)
                {
                    int x = seedPoint[0] + this.level;

                    int y = j + seedPoint[1];

                    // Grid coordinates run from 1 to bounds inclusive; a point outside keeps its
                    // slot but is set to null, so callers must skip null rows.
                    if (x > 0 && y > 0 && x <= this.owner.bounds[0]
                            && y <= this.owner.bounds[1])
                    {
                        emitted[i][0] = x;
                        emitted[i][1] = y;
                        emitted[i][2] = this.index;
                        if (owner.debug)
                        {
                            System.out.println(
                                    emitted[i][0] + " " + emitted[i][1] + " "
                                            + emitted[i][2]);
                        }

                        flag = true;
                    }
                    else
                    {
                        emitted[i] = null;
                    }
                    i++;

                }

                // The side counts only if at least one of its points was inside the grid.
                if (flag)
                {
                    this.counts[1]++;
                }
                if (owner.debug)
                {
                    System.out.println(MESSAGES[5] + this.counts[1]);
                }

                // Moves state to the next side for the following pass; on the fourth pass it also
                // raises level for the next call.
                advance();
            }
            else if (this.state == 2)
            {
                if (owner.debug)
                {
                    System.out.println(MESSAGES[3]);
                }
                int bottomLeft = this.level * -1;
                boolean flag = false;
                // Full row, both corners included.
                for (int j = bottomLeft; j <= this.level; j++)
                {
                    int x = 0;
                    x = j + seedPoint[0];

                    int y = this.level + seedPoint[1];

                    if (x > 0 && y > 0 && x <= this.owner.bounds[0]
                            && y <= this.owner.bounds[1])
                    {
                        emitted[i][0] = x;
                        emitted[i][1] = y;
                        emitted[i][2] = this.index;
                        if (owner.debug)
                        {
                            System.out.println(
                                    emitted[i][0] + " " + emitted[i][1] + " "
                                            + emitted[i][2]);
                        }
                        flag = true;
                    }
                    else
                    {
                        emitted[i] = null;
                    }
                    i++;

                }

                if (flag)
                {
                    this.counts[2]++;
                }
                if (owner.debug)
                {
                    System.out.println(MESSAGES[5] + this.counts[2]);
                }

                advance();
            }
            else if (this.state == 3)
            {
                if (owner.debug)
                {
                    System.out.println(MESSAGES[0]);
                }
                // Same span as side 1, -(level-1) to level-1, but on the left column.
                int bottomLeft = (this.level - 1) * -1;
                boolean flag = false;
                for (int j = bottomLeft; j < this.level; j++)
                {
                    int x = seedPoint[0] + (this.level * -1);

                    int y = j + seedPoint[1];

                    if (x > 0 && y > 0 && x <= this.owner.bounds[0]
                            && y <= this.owner.bounds[1])
                    {
                        emitted[i][0] = x;
                        emitted[i][1] = y;
                        emitted[i][2] = this.index;
                        if (owner.debug)
                        {
                            System.out.println(
                                    emitted[i][0] + " " + emitted[i][1] + " "
                                            + emitted[i][2]);
                        }

                        flag = true;
                    }
                    else
                    {
                        emitted[i] = null;
                    }
                    i++;

                }

                if (flag)
                {
                    this.counts[3]++;
                }
                if (owner.debug)
                {
                    System.out.println(MESSAGES[5] + this.counts[3]);
                }

                advance();
            }

            else if (this.state == 4)
            {
                if (owner.debug)
                {
                    System.out.println(MESSAGES[2]);
                }
                int bottomLeft = this.level * -1;
                boolean flag = false;

                // Full bottom row, both corners included.
                for (int j = bottomLeft; j <= this.level; j++)
                {
                    int x = j + seedPoint[0];
                    int y = (this.level * -1) + seedPoint[1];

                    if (x > 0 && y > 0 && x <= this.owner.bounds[0]
                            && y <= this.owner.bounds[1])
                    {
                        emitted[i][0] = x;
                        emitted[i][1] = y;
                        emitted[i][2] = this.index;
                        if (owner.debug)
                        {
                            System.out.println(
                                    emitted[i][0] + " " + emitted[i][1] + " "
                                            + emitted[i][2]);
                        }
                        flag = true;
                    }
                    else
                    {
                        emitted[i] = null;
                    }
                    i++;

                }

                if (flag)
                {
                    this.counts[4]++;
                }

                if (owner.debug)
                {
                    System.out.println(MESSAGES[5] + this.counts[4]);
                }

                advance();

            }
        }

        // Rows for out-of-grid points are null.
        return emitted;
    }

    /**
     * ticks is compared before it is incremented, so the fourth call since the last wrap raises
     * level and sets ticks back to 0; the new state is returned.
     */
    public short advance()
    {

        //Every fourth step moves out one level
        if (this.ticks++ == 3)
        {
            this.level++;
            this.ticks = 0;

        }

        if (!this.forward)
        {

            this.state = (short) (this.state + 1);

            if (this.state > 4)
            {

                this.state = 1;
            }
        }
        else
        {
            // Forward steps state downwards.
            rotateBack();
        }

        return this.state;
    }

    /**
     * Steps state down by one and wraps below 1, e.g. 2 becomes 1 and 1 becomes 4.
     */
    public void rotateBack()
    {
        this.state = (short) (this.state - 1);

        if (this.state < 1)
        {

            this.state = 4;
        }
    }
}
