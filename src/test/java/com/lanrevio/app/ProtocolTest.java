/*
 * Checks Protocol.decode on little-endian state frames built by st. A 24-byte frame carries
 * version bytes, flags, transaction, revision, wounds, maximum, battery, status and six appearance
 * bytes. A 96-byte frame adds the 72-byte labels block at offset 24. Flag bits decide whether
 * appearance and labels are read and set six capability booleans, and out-of-range values are
 * refused with user-facing messages.
 */
package com.lanrevio.app;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Protocol.decode: state layout, flags, appearance and labels, and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    static String err(ThrowingRunnable r){return assertThrows(IllegalArgumentException.class,r).getMessage();}
    /** A state frame: flags, wounds, maximum, then appearance bytes 18..23 and, when 96 long, labels. */
    static byte[] st(int length,int flags,int wounds,int max,int... look){ByteBuffer b=ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).put((byte)2).put((byte)1).putShort((short)flags).putInt(-7).putInt(0xFFFFFFFE)
        .putShort((short)wounds).putShort((short)max).put((byte)250).put((byte)3);for(int v:look)b.put((byte)v);return b.array();}

    @Test public void decodesLayoutAndFlags(){
        Protocol.State s=Protocol.decode(st(24,4|16|64,0,999));
        // Transaction is read signed (-7), while revision 0xFFFFFFFE is read unsigned as
        // 4294967294.
        assertEquals(-7,s.transaction()); assertEquals(4294967294L,s.revision()); assertEquals(0,s.wounds()); assertEquals(999,s.maximum()); assertEquals(250,s.battery()); assertEquals(3,s.status());
        // Without flag 1 or flag 2, labels and appearance are null.
        assertNull(s.labels()); assertNull(s.appearance());
        // Bits 4, 16 and 64 set fullConditions, rosterCapable and rosterStored; 8, 32 and 128 set
        // the other three.
        assertTrue(s.fullConditions()&&s.rosterCapable()&&s.rosterStored()); assertFalse(s.enhanced()||s.storageReady()||s.referenceSaved());
        s=Protocol.decode(st(24,8|32|128,5,10)); assertTrue(s.enhanced()&&s.storageReady()&&s.referenceSaved()); assertFalse(s.fullConditions()||s.rosterCapable()||s.rosterStored());
        // With flag 2 alone and the fourth byte 1, the border equals the third value (3) and byte
        // 23 is ignored. With flag 8 added and that byte 0, border 5 is kept.
        assertEquals(new Appearance(1,2,3,true,200,3),Protocol.decode(st(24,2,5,10,1,2,3,1,200,5)).appearance());
        assertEquals(new Appearance(1,2,3,false,200,5),Protocol.decode(st(24,2|8,5,10,1,2,3,0,200,5)).appearance());
        // With flag 1, the labels are read from bytes 24 to 95.
        byte[] v=st(96,1,5,10); BoardLabels l=new BoardLabels("Crisis",List.of("Obscured")); System.arraycopy(l.bytes(),0,v,24,72);
        assertEquals(l,Protocol.decode(v).labels());
    }
    @Test public void refusals(){
        String shortFrame="Incomplete counter state. Reconnecting…", version="Unsupported counter protocol. Update the app or the counter firmware.";
        // A null or 23-byte frame is too short.
        assertEquals(shortFrame,err(()->Protocol.decode(null))); assertEquals(shortFrame,err(()->Protocol.decode(new byte[23])));
        byte[] v=st(24,0,5,10); v[0]=3; assertEquals(version,err(()->Protocol.decode(v)));
        byte[] k=st(24,0,5,10); k[1]=2; assertEquals(version,err(()->Protocol.decode(k)));
        assertEquals("Counter reported impossible wounds 11 / 10.",err(()->Protocol.decode(st(24,0,11,10))));
        assertEquals("Counter reported impossible wounds 0 / 0.",err(()->Protocol.decode(st(24,0,0,0))));
        assertEquals("Counter reported impossible wounds 5 / 1000.",err(()->Protocol.decode(st(24,0,5,1000))));
        // Wounds above the maximum, a maximum of 0 or 1000, and 0xFFFF read unsigned as 65535 are
        // all refused.
        assertEquals("Counter reported impossible wounds 65535 / 10.",err(()->Protocol.decode(st(24,0,0xFFFF,10))));
        // Appearance range errors surface unchanged through decode.
        assertEquals("Invalid appearance",err(()->Protocol.decode(st(24,2,5,10,4,0,0,0,1,0))));
        assertEquals("Invalid appearance",err(()->Protocol.decode(st(24,2|8,5,10,0,0,0,0,1,10))));
        assertEquals("Invalid appearance",err(()->Protocol.decode(st(24,2,5,10,0,0,0,0,0,0))));
        // Flag 1 on a 24-byte frame is refused, because the labels block is missing.
        assertEquals("Incomplete display state",err(()->Protocol.decode(st(24,1,5,10))));
        byte[] open=st(96,1,5,10); java.util.Arrays.fill(open,24,48,(byte)'x'); assertEquals("Unterminated display label",err(()->Protocol.decode(open)));
    }
}
