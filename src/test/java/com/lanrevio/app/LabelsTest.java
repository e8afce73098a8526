/*
 * Checks BoardLabels, which validates a unit name and its conditions for the counter display and
 * packs them into fixed-size NUL-terminated byte fields. Also checks the value ranges Appearance
 * accepts. Refusals are read as IllegalArgumentException messages, most of them the shared LIMITS
 * text.
 */
package com.lanrevio.app;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BoardLabels limits, byte layout and decode; Appearance ranges. */
@RunWith(RobolectricTestRunner.class)
public class LabelsTest {
    static final String LIMITS="Display labels use simple letters/numbers: unit up to 23 characters, each condition up to 15.";
    static String err(ThrowingRunnable r){return assertThrows(IllegalArgumentException.class,r).getMessage();}
    static BoardLabels l(String unit,String... e){return new BoardLabels(unit,List.of(e));}

    @Test public void labelLimits(){
        // Surrounding spaces are trimmed before the 23-character limit applies, and a null unit
        // becomes "".
        assertEquals("x".repeat(23),l("  "+"x".repeat(23)+" ").unit()); assertEquals("",new BoardLabels(null,List.of()).unit());
        // Both 24 characters and a non-ASCII letter are refused.
        assertEquals(LIMITS,err(()->l("x".repeat(24)))); assertEquals(LIMITS,err(()->l("Café")));
        // Exactly 15 characters is accepted, while 16 characters or a trailing tab is refused.
        l("u","y".repeat(15)); assertEquals(LIMITS,err(()->l("u","y".repeat(16)))); assertEquals(LIMITS,err(()->l("u","Obscured\t")));
        assertEquals("Empty condition",err(()->l("u","  ")));
        // 32 conditions is the most accepted.
        new BoardLabels("u",Collections.nCopies(32,"a")); assertEquals("Choose up to 32 conditions",err(()->new BoardLabels("u",Collections.nCopies(33,"a"))));
        // from splits on commas, trims each part and drops the empty ones.
        assertEquals("[Obscured, Battle-shocked]",BoardLabels.from("u"," Obscured , ,Battle-shocked,").effects().toString());
        // suggested turns the curly apostrophe and é into ASCII and cuts the result to 23
        // characters.
        assertEquals("Shas'ui Cafe Team",BoardLabels.suggested("Shas’ui Café Team")); assertEquals("x".repeat(23),BoardLabels.suggested("x".repeat(30)));
    }
    @Test public void bytesLayoutAndDecode(){
        BoardLabels a=l("Crisis Team","Obscured","Stealth");
        // The layout is a 24-byte unit field at 0, then three 16-byte condition fields at 24, 40
        // and 56: 24+3×16=72. "Crisis Team" fills 11 bytes, so its NUL sits at index 11, and the
        // unused third slot starts with 0.
        byte[] b=a.bytes(); assertEquals(72,b.length); assertEquals('C',b[0]); assertEquals(0,b[11]); assertEquals('O',b[24]); assertEquals('S',b[40]); assertEquals(0,b[56]);
        assertEquals(a,BoardLabels.decode(b,0));
        assertEquals("Use full-condition transfer for more than three conditions",err(()->l("u","a","b","c","d").bytes()));
        // decode reads from an offset, so at 8 the copied frame decodes unchanged, while at 9 only
        // 71 bytes remain.
        byte[] pad=new byte[80]; System.arraycopy(b,0,pad,8,72); assertEquals(a,BoardLabels.decode(pad,8));
        assertEquals("Incomplete display state",err(()->BoardLabels.decode(pad,9)));
        // An 88-byte buffer adds a slot at 72 that decode also reads. Slot 56 is listed before it
        // once filled, and an empty slot is skipped.
        byte[] four=Arrays.copyOf(b,88); four[72]='D'; assertEquals("[Obscured, Stealth, D]",BoardLabels.decode(four,0).effects().toString());
        four[56]='E'; assertEquals("[Obscured, Stealth, E, D]",BoardLabels.decode(four,0).effects().toString());
        byte[] open=b.clone(); Arrays.fill(open,0,24,(byte)'x'); assertEquals("Unterminated display label",err(()->BoardLabels.decode(open,0)));
        // A non-ASCII byte inside a field is refused with the same message as on input.
        byte[] wide=b.clone(); wide[1]=(byte)0xC3; assertEquals(LIMITS,err(()->BoardLabels.decode(wide,0)));
    }
    @Test public void appearanceRanges(){
        // Here the five-argument form with true yields border 9, the third argument, and the
        // six-argument form with false keeps the given 0.
        Appearance a=new Appearance(3,3,9,true,255); assertEquals(9,a.borderColor()); assertEquals(0,new Appearance(0,0,5,false,1,0).borderColor());
        // Each row breaks one range: the first two values outside 0–3, the third or the border
        // outside 0–9, or the last outside 1–255.
        for(int[] v:new int[][]{{-1,0,0,0,1},{4,0,0,0,1},{0,4,0,0,1},{0,-1,0,0,1},{0,0,10,0,1},{0,0,0,10,1},{0,0,0,-1,1},{0,0,0,0,0},{0,0,0,0,256}})
            assertEquals(Arrays.toString(v),"Invalid appearance",err(()->new Appearance(v[0],v[1],v[2],false,v[4],v[3])));
    }
}
