/*
 * Decodes typed messages from a Packet: read rewinds the packet, takes a leading short as a type
 * id, asks the shared MessageRegistry for a matching instance and lets that instance load itself
 * from the rest of the packet. register fills that static registry with one factory per id, so it
 * must run before read or getRegistry is used. Subclasses supply load to parse a body and
 * createStream to build a packet.
 */
package foo;

import java.nio.BufferUnderflowException;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.startup.AbstractService;

public abstract class ProjectionCodec
{

    /**
     * Shared by all callers and null until register runs; read dereferences it, so calling read
     * before register throws a NullPointerException.
     */
    public static MessageRegistry registry;
    public static boolean debug;
    public static final String prefix;
    public static final Logger log;

    public static ProjectionCodec read(Packet stream)
    {
        // Rewinding resets the position, so the id is taken from the start of the packet even if
        // the packet was read before.
        stream.rewind();
        int i;
        try
        {
            // The first two bytes hold the message type id as a signed short.
            i = stream.readShort();
        }
        catch(BufferUnderflowException bufferunderflowexception)
        {
            // A packet shorter than two bytes has no id, so it is logged after the decoded prefix
            // and read returns null instead of throwing.
            log.error((new StringBuilder()).append(prefix).append(stream).toString());
            return null;
        }
        // An id with no registered factory yields null, which is returned without any loading.
        ProjectionCodec envelopecodec = registry.createMessage(i);
        // The new message is given the same packet, now positioned just after the id, with the
        // flag set to true.
        if(envelopecodec != null)
            envelopecodec.load(stream, true);
        return envelopecodec;
    }

    /**
     * Each call builds a new registry, which drops any earlier registrations.
     */
    public static void register()
    {
        // debug is sampled before registration; when it is true, the shared
        // AbstractService.instanceCount is raised by one at the end.
        boolean flag = ProjectionCodec.debug;
        registry = new MessageRegistry();
        // In hex the ids group by high byte: 0x0100, 0x0110, 0x0200, 0x0210, 0x0101, 0x0111,
        // 0x0201, 0x0211, 0x0302, 0x0300, 0x0301 and 0x0402.
        registry.register(256, new GcFactory());
        registry.register(272, new Codec272Factory());
        registry.register(512, new JcFactory());
        registry.register(528, new Codec528Factory());
        registry.register(257, new HcFactory());
        registry.register(273, new IcFactory());
        registry.register(513, new Codec513Factory());
        registry.register(529, new Codec529Factory());
        registry.register(770, new Codec770Factory());
        registry.register(768, new Codec768Factory());
        registry.register(769, new Codec769Factory());
        registry.register(1026, new Codec1026Factory());
        if(flag)
            AbstractService.instanceCount = AbstractService.instanceCount + 1;
    }

    public static MessageRegistry getRegistry()
    {
        return registry;
    }

    /**
     * Parses the body from packet; read calls it right after the id, with flag set to true.
     */
    public abstract void load(Packet packet, boolean flag);

    public abstract Packet createStream();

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
            // Each char is XORed with a key chosen by its index modulo 5, so indexes 0 and 5 share
            // a key.
            int k = j % 5;
            byte byte1;
            if(k == 0)
                byte1 = 1;
            else
            if(k == 1)
                byte1 = 79;
            else
            if(k == 2)
                byte1 = 117;
            else
            if(k == 3)
                byte1 = 36;
            else
                byte1 = 3;
            ac[j] = (char)(c ^ byte1);
            j++;
        } while(true);
        // Interning makes equal strings share one instance.
        prefix = (new String(ac)).intern();
        log = Logger.getLogger(ProjectionCodec.class);
    }
}
