package com.lanrevio.app;

import static com.lanrevio.app.AppDriver.*;

import com.lanrevio.stubs.Counter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Explore4Test {
    @Test public void explore() throws Exception {
        launch();
        System.out.println("=== launch\n" + screen());
        tap("Back to counter");
        Counter one = pair("AA:BB:CC:DD:EE:01"); idle(3000);
        System.out.println("=== paired\n" + screen());
        Counter two = pair("AA:BB:CC:DD:EE:02"); idle(3000);
        System.out.println("=== paired2\n" + screen());
        tap("VoxCommand"); tap("Rosters"); tap("Your T'au list"); tap("Review import"); 
        System.out.println("=== review\n" + screen());
        tap("Use roster"); for (int i = 0; i < 50; i++) { Thread.sleep(100); idle(); }
        System.out.println("=== used\n" + screen());
        tap("Back to LanreVio"); tap("Play · Roster"); tap("Roster");
        System.out.println("=== studio\n" + screen());
        tap("Show on counter"); idle(3000);
        System.out.println("=== shown\n" + screen());
        System.out.println(one.snapshot().toString(1).substring(0, 1500)); System.out.println(two.snapshot().toString().substring(0, 300));
        tap("Back to counter"); tap("Army");
        System.out.println("=== army\n" + screen());
    }
}
