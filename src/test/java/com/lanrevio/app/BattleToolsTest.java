/*
 * Unit tests for the static helpers of BattleTools, run under Robolectric so that Android's
 * org.json is available. Small helpers build a valid base state and capture the exact
 * IllegalArgumentException message that validate or save produces. The tests cover validation
 * bounds, state derived from a unit's reference and rules pack, persisting and resetting a battle,
 * refilling one use counter, the offline readiness report, and the canonical form and digest.
 */
package com.lanrevio.app;

import static org.junit.Assert.*;
import static com.lanrevio.app.BattleTools.*;
import com.lanrevio.app.RosterImport.Roster;
import com.lanrevio.app.RosterImport.Unit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BattleTools: validate, use definitions, save/reset, resetUse, readiness, canonical form, step/when. */
@RunWith(RobolectricTestRunner.class)
public class BattleToolsTest {
    /**
     * Fails unless an IllegalArgumentException is thrown, and returns its message so tests can
     * compare the exact text.
     */
    static String err(ThrowingRunnable r){return assertThrows(IllegalArgumentException.class,r).getMessage();}
    /**
     * A valid base: 5 starting models × 2 wounds each = maximum 10, with 7 wounds left. It has no
     * models key, so validate must fill it in, and the test expects 4.
     */
    static JSONObject st()throws Exception{return new JSONObject("{maximum:10,wounds:7,startingModels:5,modelWounds:2,effects:[]}");}
    static String bad(JSONObject s){return err(()->validate(s));}
    /**
     * Parses the item text once per entry, so each array element is a separate object.
     */
    static JSONArray n(int count,String item)throws Exception{JSONArray a=new JSONArray();for(int i=0;i<count;i++)a.put(new JSONObject(item));return a;}
    /**
     * Three rules: a (battlesuit, limit 2), b (all units, no limit) and c (Strike Team, limit 1).
     * Only a is expected to yield a counter for a Crisis Battlesuits unit.
     */
    static final String PACK="{schema:1,edition:11,id:'tau-retaliation-pilot',version:'1',sources:{s:1},rules:[{id:'a',name:'A',unit:'battlesuit',summary:'x',source:'s',usageLimit:2},{id:'b',name:'B',unit:'all',summary:'x',source:'s'},{id:'c',name:'C',unit:'Strike Team',summary:'x',source:'s',usageLimit:1}]}";

    @Test public void validateBoundsAndNormalises()throws Exception{
        JSONObject s=validate(st());
        // Normalising pads effects to three empty slots, sets configured to false and adds an
        // empty uses object.
        assertEquals(4,s.getInt("models")); assertEquals("[\"\",\"\",\"\"]",s.getJSONArray("effects").toString()); assertFalse(s.getBoolean("configured")); assertEquals(0,s.getJSONObject("uses").length());
        // Zero wounds with zero models is accepted.
        assertEquals(0,validate(st().put("wounds",0).put("models",0)).getInt("models"));
        String models="Check models and wounds";
        // Each case breaks one bound: maximum 0 or 1000, wounds above maximum or negative, models
        // above the 5 starting models, no models while wounds remain, or no starting models.
        for(JSONObject x:new JSONObject[]{st().put("maximum",0),st().put("maximum",1000),st().put("wounds",11),st().put("wounds",-1),st().put("models",6),st().put("models",0),st().put("startingModels",0)})assertEquals(models,bad(x));
        // 5 models × 3 = 15, which does not equal the maximum of 10. Below, a value of 0 gives 0.
        assertEquals("Total maximum must equal models × wounds per model",bad(st().put("modelWounds",3)));
        assertEquals("Total maximum must equal models × wounds per model",bad(st().put("modelWounds",0)));
        // 33 is one past the 32-condition limit.
        JSONArray many=new JSONArray(); for(int i=0;i<33;i++)many.put("x"); assertEquals("Up to 32 conditions supported",bad(st().put("effects",many)));
        assertEquals("Conditions must fit 15 printable characters",bad(st().put("effects",new JSONArray().put("x".repeat(16)))));
        // "Café" is only four characters long but is still rejected, so the check covers which
        // characters are used, not just the length.
        assertEquals("Conditions must fit 15 printable characters",bad(st().put("effects",new JSONArray().put("Café"))));
        // Exactly 15 characters passes.
        validate(st().put("effects",new JSONArray().put("x".repeat(15))));
        String counter="{name:'n',limit:1,remaining:1}", reminder="{due:9999,label:'l',source:'s'}";
        JSONObject uses=new JSONObject(); for(int i=0;i<41;i++)uses.put("u"+i,new JSONObject(counter));
        // 41 counters fail, and 31 reminders fail while 30 pass just below.
        assertEquals("Too many counters or reminders",bad(st().put("uses",uses))); assertEquals("Too many counters or reminders",bad(st().put("reminders",n(31,reminder))));
        validate(st().put("reminders",n(30,reminder)));
        // Rejected in turn: a limit of 0, remaining above the limit, negative remaining, and an
        // 81-character name.
        for(String c:new String[]{"{name:'n',limit:0,remaining:0}","{name:'n',limit:1,remaining:2}","{name:'n',limit:1,remaining:-1}","{name:'"+"n".repeat(81)+"',limit:1,remaining:1}"})
            assertEquals("Invalid use counter",bad(st().put("uses",new JSONObject().put("k",new JSONObject(c)))));
        // A due value of 10000 fails, while 9999 in the valid reminder passes.
        assertEquals("Invalid reminder",bad(st().put("reminders",n(1,"{due:10000,label:'l',source:'s'}"))));
    }
    @Test public void stateReadsReferenceWoundsAndAddsOnlyMatchingLimitedCounters()throws Exception{
        Unit u=new Unit("Crisis Battlesuits",120); u.effects="Obscured, ,Battle-shocked";
        // Only the Unit profile's W counts, and the Weapon's W 3 is ignored. A W of 0 comes out as
        // 1.
        u.referenceJson="{profiles:[{kind:'Weapon',values:{W:3}},{kind:'Unit',values:{W:0}}]}"; assertEquals(1,baseWounds(u));
        // Large wound values are capped at 999.
        u.referenceJson="{profiles:[{kind:'Unit',values:{W:5000}}]}"; assertEquals(999,baseWounds(u));
        u.referenceJson="{profiles:[{kind:'Unit',values:{W:6}}]}"; u.rulesPack=PACK;
        JSONObject s=state(u); assertEquals(6,s.getInt("maximum")); assertEquals(1,s.getInt("models"));
        // The comma-separated effects lose the blank entry and are padded to three slots.
        assertEquals("[\"Obscured\",\"Battle-shocked\",\"\"]",s.getJSONArray("effects").toString());
        // The counter starts full at the rule's limit of 2.
        assertEquals("[a]",keys(s.getJSONObject("uses")).toString()); assertEquals(2,s.getJSONObject("uses").getJSONObject("a").getInt("remaining"));
        s.getJSONObject("uses").getJSONObject("a").put("remaining",0); s.put("wounds",2); save(u,s);
        // save keeps the spent counter and writes the effects back to the unit, joined with ", ".
        assertEquals(0,state(u).getJSONObject("uses").getJSONObject("a").getInt("remaining")); assertEquals("Obscured, Battle-shocked",u.effects);
        // Wounds of 7 exceed the maximum of 6. The stored battleJson is unchanged, so save
        // validates before it writes.
        String before=u.battleJson; s.put("wounds",7); assertEquals("Check models and wounds",err(()->save(u,s))); assertEquals(before,u.battleJson);
        resetBattle(u); JSONObject r=state(u);
        // resetBattle restores wounds to the maximum, refills the counter and clears the effects.
        assertEquals(6,r.getInt("wounds")); assertEquals(2,r.getJSONObject("uses").getJSONObject("a").getInt("remaining")); assertEquals("",u.effects);
    }
    @Test public void resetUseRefillsAndClearsOnlyThatRulesKeysForTheOwner()throws Exception{
        MatchModel m=new MatchModel(); m.round=3; Roster r=new Roster(); Unit u=new Unit("Crisis Battlesuits",1); r.units.add(u); m.players[1].roster=r;
        // Use keys are "ability:battle:" + owner index + ":" + unit id + ":" + rule id. The unit
        // belongs to players[1], so the owner index is 1.
        String k="ability:battle:1:"+u.id+":";
        JSONObject c=new JSONObject("{name:'A',limit:2,remaining:0}"); resetUse(m,u,"a",c);
        // The counter is refilled to its limit and stamped with the current round, 3.
        assertEquals(2,c.getInt("remaining")); assertEquals(3,c.getInt("round"));
        m.used.add(k+"a"); m.used.add(k+"a:use:2"); m.used.add(k+"b"); m.used.add("ability:battle:0:"+u.id+":a");
        // Without a rules pack the counter is still refilled, but no used keys are removed.
        resetUse(m,u,"a",c); assertEquals(4,m.used.size());
        u.rulesPack=PACK; resetUse(m,u,"a",c);
        // With the pack, both of the owner's keys for rule a (plain and ":use:2") go. Rule b and
        // player 0's key for a stay.
        assertEquals(2,m.used.size()); assertTrue(m.used.contains(k+"b")); assertTrue(m.used.contains("ability:battle:0:"+u.id+":a"));
        // 18 encodes round 2, the second player's turn and phase index 3, and when(18) renders it
        // back as Charge.
        m.active=1; m.phase=3; m.round=2; assertEquals(18,step(m)); assertEquals("Round 2, turn 2, Charge",when(18));
    }
    @Test public void readinessNeedsProfilesReviewSetupAndMatchingSnapshot()throws Exception{
        Roster r=new Roster(); Unit a=new Unit("A",1), b=new Unit("B",1); r.units.add(a); r.units.add(b);
        b.referenceJson="{profiles:[],abilityReferences:[{status:'review-required'},{status:'review-required'}]}"; b.battleJson="{maximum:10,wounds:10,effects:[],configured:true}";
        // With no device snapshot the counter line reads "not freshly verified". Unit A lacks both
        // a reference and a battle state. B's empty profiles array counts as saved, and it is
        // flagged only for its review-required effects.
        assertEquals("OFFLINE CHECK NEEDS ATTENTION\nPhone: 1 / 2 units have saved profiles.\n1 units have incomplete effect coverage; 1 need model setup.\nCounter: not freshly verified\n• A: No saved profiles; confirm model count\n• B: Some effects still need review",readiness(r,null));
        a.referenceJson="{profiles:[]}"; a.battleJson=b.battleJson; b.referenceJson="{abilityReferences:[{status:'ok'}]}";
        // The device is matched by manifest(r) plus the unit count.
        JSONObject device=new JSONObject().put("snapshotId",manifest(r)).put("rosterUnits",2);
        // Profiles without abilityReferences are reported as unknown coverage.
        assertTrue(readiness(r,device).endsWith("• A: Effect coverage unknown"));
        // The manifest is recomputed because changing A's reference changes it.
        a.referenceJson=b.referenceJson; device.put("snapshotId",manifest(r));
        assertTrue(readiness(r,device).startsWith("READY FOR OFFLINE PLAY\nPhone: 2 / 2"));
        assertTrue(readiness(r,device).endsWith("Counter: matching roster and rules snapshot confirmed"));
        // A unit count that differs from the roster is enough to fail.
        device.put("rosterUnits",3); assertTrue(readiness(r,device).startsWith("OFFLINE CHECK NEEDS ATTENTION"));
        // Moving the first unit to the end changes the manifest, so unit order matters.
        device.put("rosterUnits",2); r.units.add(r.units.remove(0)); assertTrue(readiness(r,device).endsWith("different or missing snapshot"));
    }
    @Test public void canonicalSortsKeysAndKeepsArrayOrder()throws Exception{
        // Object keys are sorted, array order is kept, every member is followed by a comma, null
        // is written literally and quotes are escaped.
        assertEquals("{\"a\":[true,\"x\\\"\",1.5,],\"b\":{\"c\":null,\"d\":1,},}",canonical(new JSONObject("{b:{d:1,c:null},a:[true,'x\"',1.5]}")));
        assertEquals(digest(new JSONObject("{a:1,b:2}")),digest(new JSONObject("{b:2,a:1}")));
        assertNotEquals(digest(new JSONArray("[1,2]")),digest(new JSONArray("[2,1]")));
        // The digest is 64 lowercase hex characters.
        assertTrue(digest("x").matches("[0-9a-f]{64}"));
    }
}
