/*
 * Checks MatchStore, which saves a MatchModel as voxcommand.json in the app's files directory and
 * reads it back. The tests cover the default match when no file exists, a full round trip that
 * includes rosters and the undo stack, a .bak file read when the main file is absent, and refusal
 * of bad content. A refused file is left byte-for-byte unchanged.
 */
package com.lanrevio.app;

import static org.junit.Assert.*;
import com.lanrevio.app.RosterImport.Roster;
import com.lanrevio.app.RosterImport.Unit;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MatchStore: first run, full round trip, and load of a bad file that must stay untouched. */
@RunWith(RobolectricTestRunner.class)
public class MatchStoreTest {
    final MatchStore store=new MatchStore(RuntimeEnvironment.getApplication());
    final File file=new File(RuntimeEnvironment.getApplication().getFilesDir(),"voxcommand.json");

    @Test public void roundTripKeepsStateRostersAndUndo()throws Exception{
        // With no file present, load returns a new match at round 1.
        assertEquals(1,store.load().round);
        MatchModel m=new MatchModel(); m.first=1; m.mission="Take and Hold"; m.rulesFrozen=true; m.adjust(1,"CP",4);
        Roster r=RosterImport.parse("Faction: T'au Empire\nUnits\nCrisis Battlesuits - 120 pts\n  • 3x Missile Pod\n"); m.players[1].roster=r;
        // battleJson is set before the spend so that the spend's undo entry captures it, and
        // cleared afterwards so only an undo can bring it back.
        Unit u=r.units.get(0); u.battleJson="{maximum:6,wounds:6,effects:[]}"; m.spend(1,2,"Reroll"); u.battleJson=""; m.next();
        store.save(m); MatchModel b=store.load();
        assertEquals("1:0:1",b.phaseKey()); assertEquals(1,b.first); assertEquals("Take and Hold",b.mission); assertTrue(b.rulesFrozen);
        assertEquals(2,b.players[1].cp); assertEquals(2,b.players[1].spent); assertEquals(m.log,b.log); assertEquals(m.used,b.used);
        Unit bu=b.players[1].roster.units.get(0); assertEquals(u.id,bu.id); assertEquals(u.details,bu.details); assertEquals(r.warnings,b.players[1].roster.warnings);
        // The three undo entries come from adjust, spend and next; undoing next and the spend
        // restores phase 0, the saved battle state and 4 CP.
        assertEquals(3,b.undo.size()); b.undo(); assertEquals(0,b.phase); b.undo(); assertEquals("{maximum:6,wounds:6,effects:[]}",bu.battleJson); assertEquals(4,b.players[1].cp);
        assertNull(b.players[0].roster);
        // With the main file renamed to .bak, load still returns the saved CP.
        File bak=new File(file+".bak"); assertTrue(file.renameTo(bak)); assertEquals(2,store.load().players[1].cp);
    }
    @Test public void badFilesAreRefusedAndPreserved()throws Exception{
        // A minimal file that load accepts.
        String ok="{schema:1,round:1,active:0,first:0,phase:0,ruleset:'r',players:[{name:'a',cp:0,spent:0,primary:0,secondary:0},{name:'b',cp:0,spent:0,primary:0,secondary:0}],log:[],used:[]}";
        Files.writeString(file.toPath(),ok); assertEquals("b",store.load().players[1].name);
        // Each variant breaks one rule: invalid JSON, schema 2, round 0, active 2, phase 5 or -1,
        // one player, a missing cp or used, or an undo entry the loader rejects.
        for(String bad:new String[]{"not json",ok.replace("schema:1","schema:2"),ok.replace("round:1","round:0"),ok.replace("active:0","active:2"),ok.replace("phase:0","phase:5"),ok.replace("phase:0","phase:-1"),
                ok.replace(",{name:'b',cp:0,spent:0,primary:0,secondary:0}",""),ok.replace("cp:0,spent","spent"),ok.replace(",used:[]",""),ok.replace("used:[]","used:[],undo:[{round:1,active:0,first:0,phase:0,values:[1,2,3],used:[]}]")}){
            Files.writeString(file.toPath(),bad);
            IllegalStateException e=assertThrows(bad,IllegalStateException.class,store::load);
            // After each refusal the file still holds exactly what was written.
            assertEquals("Saved match could not be read. Its file has been preserved.",e.getMessage()); assertEquals(bad,Files.readString(file.toPath()));
        }
    }
}
