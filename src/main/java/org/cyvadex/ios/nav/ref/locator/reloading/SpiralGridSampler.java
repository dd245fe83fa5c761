/*
 * Hands out rings of grid points around a seed across several depth levels, with one ReloadingNode
 * per level from 1 to bounds[2]. Each locate call takes the next offset from order and turns it
 * into two levels, the seed's depth minus and plus that offset. It has each of those nodes emit
 * its next ring and joins the results. A level is blocked once its node's ring radius passes limit
 * or depthLimit, and locate returns null once every level is blocked. reset must run before locate
 * because it builds order, and locateWithin sets limit from the seed before locating.
 */
package org.cyvadex.ios.nav.ref.locator.reloading;

public class SpiralGridSampler
{

    /**
     * Debug labels printed by locate.
     */
    public static final String[] MESSAGES = new String[] { decode(""),
            decode(""), decode("") };

    /**
     * How many times each offset appears in order, with the array index as the offset; {3,2,1}
     * yields [0,0,0,1,1,2]. The main constructor replaces it.
     */
    public int[] branchCounts = new int[] { 3, 2, 1 };;

    public boolean debug = false;

    /**
     * Largest ring radius still allowed, set by computeSpread from the seed's position.
     */
    public int limit;
    /**
     * Grid size from the cube: indexes 0 and 1 are the x and y extents the nodes check, index 2 is
     * the highest depth level.
     */
    public int[] bounds;

    /**
     * Indexed by depth level; slot 0 stays null.
     */
    public ReloadingNode[] nodes = null;
    public int depthLimit;

    /**
     * Offsets cycled by locate, built by expandCounts in reset.
     */
    public int[] order;

    /**
     * Marks a level whose node has run past its radius limit; index 0 is unused and allBlocked
     * ignores it.
     */
    public boolean[] blocked;

    /**
     * Position in order of the offset used by the latest locate; -1 means the next call starts at
     * entry 0.
     */
    public int cursor;

    /**
     * Builds one node per depth level from the cube's dimensions; order stays unset until reset.
     */
    public SpiralGridSampler(ContentCube cube, int levelLimit, int[] counts)
    {
        this.cursor = -1;
        this.branchCounts = counts;
        this.bounds = cube.getDimensions();
        //Level 0 is left without a node
        this.nodes = new ReloadingNode[this.bounds[2] + 1];
        for (int d = 1; d < this.nodes.length; d++)
        {
            this.nodes[d] = new ReloadingNode(this, d);
        }
        this.blocked = new boolean[this.nodes.length];

        this.depthLimit = levelLimit;

    }

    /**
     * Sets only cursor, leaving bounds, nodes, blocked and order unset.
     */
    public SpiralGridSampler()
    {
        this.cursor = -1;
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
            chars[n] = (char) (chars[n] ^ (k == 0 ? 1
                    : k == 1 ? 82 : k == 2 ? 87 : k == 3 ? 11 : 38));
        }
        return new String(chars).intern();
    }

    /**
     * Passes the same signed value to every node's setDirection, so all levels walk their rings
     * from the same side in the same direction.
     */
    public void propagate(short level)
    {
        for (int d = 1; d < this.nodes.length; d++)
        {
            ReloadingNode node = this.nodes[d];
            node.setDirection(level);

        }
    }

    /**
     * Lists each branch index as often as its count says.
     */
    public int[] expandCounts()
    {
        int count = 0;
        for (int i = 0; i < this.branchCounts.length; i++)
        {
            count += this.branchCounts[i];
        }

        // Length is the sum of the counts, e.g. {3,2,1} gives 6 entries.
        int[] branches = new int[count];

        for (int i = 0; i < this.branchCounts.length; i++)
        {
            int branchCount = this.branchCounts[i];
        }

        count = 0;
        for (int i = 0; i < this.branchCounts.length; i++)
        {
            for (int n = 0; n < this.branchCounts[i]; n++)
            {
                branches[count++] = i;
            }
        }

        return branches;
    }

    /**
     * Returns the lower and upper levels offset from startLevel, with -1 for a side outside 1 to
     * bounds[2]. Offset 0 returns startLevel once, with the upper side -1, so that level is not
     * emitted twice. E.g. with start 2 and bounds[2] 3, offset 1 gives [1,3] and offset 2 gives
     * [-1,-1].
     */
    public int[] rangeBounds(int startLevel, int nodeLevelLimit)
    {
        int[] bounds = new int[2];

        if (nodeLevelLimit == 0)
        {
            bounds[0] = startLevel;
            bounds[1] = -1;
            return bounds;
        }

        bounds[0] = startLevel - nodeLevelLimit;
        bounds[1] = startLevel + nodeLevelLimit;

        if (bounds[0] < 1)
        {
            bounds[0] = -1;
        }
        if (bounds[1] > this.bounds[2])
        {
            bounds[1] = -1;
        }
        return bounds;
    }

    /**
     * Lowers each count of the given level to the smallest of it and the
     * counts of the levels directly above and below.
     */
    public short[] smoothDistances(int startLevel)
    {

        // Edits the node's own counts array in place, so lowered values last until reset.
        // Neighbour levels are clamped to 1..nodes.length-1, so at the end levels one neighbour is
        // the level itself. E.g. a count of 4 at level 2 with 3 above and 5 below becomes 3.
        short[] row = this.nodes[startLevel].counts;
        for (int i = 0; i < row.length; i++)
        {
            int levelAbove = startLevel + 1;
            if (levelAbove < 1)
            {
                levelAbove = 1;
            }
            else if (levelAbove >= this.nodes.length)
            {
                levelAbove = this.nodes.length - 1;
            }

            short[] rowAbove = this.nodes[levelAbove].counts;
            if (rowAbove[i] < row[i])
            {
                row[i] = rowAbove[i];
            }

            int levelBelow = startLevel - 1;
            if (levelBelow < 1)
            {
                levelBelow = 1;
            }
            else if (levelBelow >= this.nodes.length)
            {
                levelBelow = this.nodes.length - 1;
            }

            short[] rowBelow = this.nodes[levelBelow].counts;
            if (rowBelow[i] < row[i])
            {
                row[i] = rowBelow[i];
            }
        }

        return row;
    }

    public int[][] locate(int[] seedPoint)
    {

        // Steps through order cyclically; with six entries, the seventh call uses entry 0 again.
        this.cursor++;

        if (this.cursor >= this.order.length)
        {
            //make it recycle itself.
            this.cursor = 0;
        }

        // Checked before anything is emitted; null is the signal that every level is spent.
        if (allBlocked())
        {
            return null;
        }

        int[] branchLevels = rangeBounds(seedPoint[2],
                this.order[this.cursor]);

        int[][] result = null;

        int[][] left = null;
        if (branchLevels[0] != -1)
        {

            // advance(order) sets cursor back to -1 and adds one to every entry of order, so the
            // retry reads offsets one level farther from the seed.
            if (this.blocked[branchLevels[0]])
            {
                //Look again
                advance(order);
                return locate(seedPoint);
            }

            left = this.nodes[branchLevels[0]].emit(seedPoint);

            // Blocking comes after emitting, so the ring that crossed the limit is still returned
            // once.
            if (this.nodes[branchLevels[0]].level > this.limit
                    || this.nodes[branchLevels[0]].level > this.depthLimit)
            {
                this.blocked[branchLevels[0]] = true;
            }
        }

        int[][] right = null;
        if (branchLevels[1] != -1)
        {

            if (this.blocked[branchLevels[1]])
            {
                //The left level's points are kept; else look again
                if (left != null)
                {
                    return left;
                }
                advance(order);
                return locate(seedPoint);
            }

            right = this.nodes[branchLevels[1]].emit(seedPoint);

            if (this.nodes[branchLevels[1]].level > this.limit
                    || this.nodes[branchLevels[1]].level > this.depthLimit)
            {
                this.blocked[branchLevels[1]] = true;
            }

            // Lower-level rows come first, then upper-level rows; null rows are copied through.
            if (left != null)
            {
                int[][] aggregate = new int[left.length + right.length][];
                int j = 0;
                for (int h = 0; h < left.length; h++)
                {
                    aggregate[j++] = left[h];

                }
                for (int h = 0; h < right.length; h++)
                {
                    aggregate[j++] = right[h];

                }
                left = aggregate;
                right = null;
            }
            else
            {
                left = right;
                right = null;
            }
        }

        result = left;

        if (this.debug)
        {
            System.out.println(MESSAGES[1]);
            System.out.println(
                    MESSAGES[2] + seedPoint[0] + "" + seedPoint[1] + ""
                            + seedPoint[2]);
            for (int i = 1; i < this.nodes.length; i++)
            {
                System.out.println(
                        MESSAGES[0] + i + " " + this.nodes[i].level
                                + " "
                                + this.blocked[i]);
            }
        }

        // Reached when both levels fall outside the depth range; the next call moves on to the
        // next offset in order.
        if (result == null)
        {
            //Ok just look deeper 
            return locate(seedPoint);
        }

        return result;
    }

    /**
     * Skips index 0, which has no node; the result is also true when there are no levels.
     */
    public boolean allBlocked()
    {
        for (int i = 0; i < this.blocked.length - 1; i++)
        {
            if (!this.blocked[i + 1])
            {

                return false;
            }
        }

        return true;
    }

    /**
     * Adds one to each entry of the given array in place and returns it, and resets cursor so the
     * next locate starts at entry 0; locate passes order here.
     */
    public int[] advance(int[] seedPoint)
    {

        this.cursor = -1;

        for (int d = 0; d < seedPoint.length; d++)
        {
            seedPoint[d] = seedPoint[d] + 1;
        }
        return seedPoint;
    }

    /**
     * Returns the node's live counts array; reset replaces that array, so a held reference no
     * longer tracks the node after reset.
     */
    public short[] getRow(int row)
    {
        return this.nodes[row].counts;
    }

    /**
     * Clears every node and block flag and rebuilds order from branchCounts, so it must run before
     * the first locate.
     */
    public void reset()
    {
        for (int d = 1; d < this.nodes.length; d++)
        {
            this.nodes[d].reset();
            this.blocked[d] = false;
        }

        this.order = expandCounts();

        this.cursor = -1;
    }

    public int[][] locateWithin(int[] seedPoint)
    {

        // Sets limit for this seed first, because locate blocks levels by comparing against it.
        computeSpread(seedPoint);

        return locate(seedPoint);
    }

    public void computeSpread(int[] seedPoint)
    {

        // limit becomes the largest of x, bounds[0]-x, y and bounds[1]-y; e.g. bounds 10 by 8 and
        // seed (3,6) give max(7,3,2,6)=7.
        this.limit = this.bounds[0] - seedPoint[0];
        if (this.limit < seedPoint[0])
        {
            this.limit = seedPoint[0];
        }

        if (this.limit < this.bounds[1] - seedPoint[1])
        {
            this.limit = this.bounds[1] - seedPoint[1];
        }
        if (this.limit < seedPoint[1])
        {
            this.limit = seedPoint[1];
        }
    }

}
