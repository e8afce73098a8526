/*
 * Checks how CounterRegistry numbers counters by Bluetooth address, using one SharedPreferences
 * file. Each address is stored upper-cased under a "counter_" key, and the next free number is
 * kept in "next_counter". The single test runs its steps in order against that one file, so each
 * assertion depends on the numbers handed out before it.
 */
package com.lanrevio.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CounterRegistry: case-insensitive addresses, numbers never reused, 255 limit. */
@RunWith(RobolectricTestRunner.class)
public class CounterRegistryTest {
    @Test public void numbersAreStablePerAddressNeverReusedAndCapped(){
        SharedPreferences p=RuntimeEnvironment.getApplication().getSharedPreferences("registry",Context.MODE_PRIVATE);
        assertEquals(1,CounterRegistry.number(p,"aa:bb:cc:dd:ee:01")); assertEquals(2,CounterRegistry.number(p,"AA:BB:CC:DD:EE:02"));
        assertEquals(1,CounterRegistry.number(p,"AA:bb:CC:dd:EE:01")); assertEquals(1,p.getInt("counter_AA:BB:CC:DD:EE:01",0));
        // Deleting the stored mapping for address 01 makes it a new address, and it gets 3 rather
        // than its old 1, because the next number only moves forward.
        p.edit().remove("counter_AA:BB:CC:DD:EE:01").commit(); assertEquals(3,CounterRegistry.number(p,"aa:bb:cc:dd:ee:01"));
        // Forcing next_counter to 255 makes the next new address take 255, the last number that
        // can be handed out.
        p.edit().putInt("next_counter",255).commit(); assertEquals(255,CounterRegistry.number(p,"AA:BB:CC:DD:EE:03"));
        assertEquals("This installation has reached 255 registered counters.",assertThrows(IllegalStateException.class,()->CounterRegistry.number(p,"AA:BB:CC:DD:EE:04")).getMessage());
        // The refused address leaves no stored entry, and an address registered earlier still gets
        // its original number 2.
        assertEquals(0,p.getInt("counter_AA:BB:CC:DD:EE:04",0)); assertEquals(2,CounterRegistry.number(p,"aa:bb:cc:dd:ee:02"));
    }
}
