/*
 * Holds one zone number as a projection record: write emits it as a single int, read takes it back
 * in the same order, and toString appends it through format and ByteFormat.
 */
package foo;

import org.cyvadex.ios.common.startup.AbstractService;

public class ZoneCoder
    extends ProjectionBase
{

    public static final String format;
    public int zone;

    public ZoneCoder()
    {
        // Zone starts at 0 until setZone or read sets it.
        super(defaultType, 16);
        zone = 0;
    }

    public void setZone(int zone_)
    {
        zone = zone_;
    }

    @Override
    public void read(PacketBuffer stream)
    {
        zone = stream.readInt();
    }

    @Override
    public void write(PacketBuffer stream)
    {
        stream.writeInt(zone);
    }

    @Override
    public String toString()
    {
        // The cast keeps only the low 8 bits, so zone 300 prints as 44. The joined text also
        // passes through String.format, so any percent sign in it is read as a format specifier.
        String s = super.toString() + String.format((new StringBuilder()).append(format).append(ByteFormat.format((byte)zone)).toString());
        // Raises the shared ProjectionBase counter whenever AbstractService.instanceCount is
        // non-zero.
        if(AbstractService.instanceCount != 0)
            ProjectionBase.counter = ProjectionBase.counter + 1;
        return s;
    }

    static 
    {
        char ac[] = "".toCharArray();
        int i = ac.length;
        int j = 0;
        do
        {
            if(i <= j)
                break;
            char c = ac[j];
            // Each char is XORed with one of five keys, chosen by its index modulo 5.
            int k = j % 5;
            char c1;
            if(k == 0)
                c1 = '.';
            else
            if(k == 1)
                c1 = '\036';
            else
            if(k == 2)
                c1 = '@';
            else
            if(k == 3)
                c1 = '+';
            else
                c1 = '\033';
            ac[j] = (char)(c ^ c1);
            j++;
        } while(true);
        format = (new String(ac)).intern();
    }
}
