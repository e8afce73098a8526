package com.lanrevio.app;

import static com.lanrevio.app.AppDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    @Test public void probe() throws Exception {
        MainActivity home = launch();
        System.out.println("=== LAUNCH\n" + screen());
        tap("Back to counter");
        System.out.println("=== HOME\n" + screen());
        com.lanrevio.stubs.Counter c = pair("AA:BB:CC:DD:EE:01"); idle(3000);
        System.out.println("=== PAIRED\n" + screen());
    }
}
