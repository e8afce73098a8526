/*
 * Checks MatchModel, which holds two players' scores and CP, the round, active player and phase,
 * the set of used keys, a text log and an undo stack. Each test starts a fresh model and calls its
 * public methods, reading fields such as players, used, log and undo directly. A refused action
 * throws IllegalArgumentException and leaves no undo entry, so tests also compare undo sizes after
 * failures.
 */
package com.lanrevio.app;

import static org.junit.Assert.*;
import com.lanrevio.app.RosterImport.Roster;
import com.lanrevio.app.RosterImport.Unit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MatchModel: score bounds, spend, phase wrap and round, Core CP once a phase, stratagem and ability use keys, undo. */
@RunWith(RobolectricTestRunner.class)
public class MatchModelTest {
    static String err(ThrowingRunnable r){return assertThrows(IllegalArgumentException.class,r).getMessage();}
    /**
     * Finds a core card by id, failing the test if it is absent.
     */
    static Stratagems.Card card(String id){for(Stratagems.Card c:Stratagems.CORE_CARDS)if(c.id().equals(id))return c;throw new AssertionError(id);}
    static void next(MatchModel m,int n){for(int i=0;i<n;i++)m.next();}

    @Test public void scoreBoundsRefuseWithoutUndoEntry(){
        MatchModel m=new MatchModel(); m.adjust(0,"CP",3);
        // 3-5 would drop below 0, and 999+1 would exceed 999.
        assertEquals("Value must be 0–999",err(()->m.adjust(0,"CP",-5)));
        m.adjust(1,"Primary",999); assertEquals("Value must be 0–999",err(()->m.adjust(1,"Primary",1)));
        // A step of 1000 and player index 2 are refused before any range check.
        assertEquals("Invalid score change",err(()->m.adjust(0,"CP",1000))); assertEquals("Invalid score change",err(()->m.adjust(2,"CP",1)));
        assertEquals("Unknown score",err(()->m.adjust(0,"Gold",1)));
        assertEquals(3,m.players[0].cp); assertEquals(999,m.players[1].primary); assertEquals(2,m.undo.size()); assertEquals(2,m.log.size());
        // The log prefix names the active player and phase (Player 1, Command), not the player
        // whose score changed.
        assertEquals("R1 · Player 1 · Command — Player 2: Primary +999",m.log.get(1));
    }
    @Test public void spendNeedsCpAndReasonAndUndoRestoresTotals(){
        MatchModel m=new MatchModel(); m.adjust(0,"CP",3);
        // A negative spend is refused with the same message as an overspend.
        assertEquals("Not enough command points",err(()->m.spend(0,4,"x"))); assertEquals("Not enough command points",err(()->m.spend(0,-1,"x")));
        assertEquals("Add a reason for the spend",err(()->m.spend(0,3," "))); assertEquals(1,m.undo.size());
        // A zero spend with a reason is accepted, so CP goes from 3 to 0 and spent stays at 3.
        m.spend(0,3,"Reroll"); m.spend(0,0,"Free"); assertEquals(0,m.players[0].cp); assertEquals(3,m.players[0].spent);
        assertTrue(m.log.get(1).endsWith("Player 1 spent 3 CP: Reroll"));
        m.adjust(1,"CP",100); assertEquals("Not enough command points",err(()->m.spend(1,100,"x")));
        // The three undos reverse Player 2's +100, the zero spend and the Reroll spend, in that
        // order.
        m.undo(); m.undo(); m.undo(); assertEquals(3,m.players[0].cp); assertEquals(0,m.players[0].spent);
    }
    @Test public void phaseWrapsToOtherPlayerAndRoundTurnsAtFirstPlayer(){
        // phaseKey reads round:active:phase; with first=1, Player 2 opens round 1.
        MatchModel m=new MatchModel(); m.first=1; m.active=1;
        next(m,4); assertEquals("1:1:4",m.phaseKey());
        m.next(); assertEquals("1:0:0",m.phaseKey());
        // After Fight (phase 4) the other player starts at phase 0 in the same round. The round
        // only advances when the turn returns to the first player, so 1:0:4 leads to 2:1:0.
        next(m,5); assertEquals("2:1:0",m.phaseKey());
        // One undo steps back exactly one phase, including the round change.
        assertTrue(m.undo()); assertEquals("1:0:4",m.phaseKey()); assertEquals(1,m.first);
        assertTrue(m.log.get(m.log.size()-1).startsWith("R1 · Player 1 · Fight — Undo"));
    }
    @Test public void coreCpOncePerCommandPhaseAndCapped(){
        // One collection gives each player 1 CP.
        MatchModel m=new MatchModel(); m.coreCp(); assertEquals(1,m.players[0].cp); assertEquals(1,m.players[1].cp);
        String no="Core CP already collected or not Command phase"; assertEquals(no,err(m::coreCp));
        // A second collection in the same Command phase, or one outside the Command phase, is
        // refused.
        m.next(); assertEquals(no,err(m::coreCp));
        // Five phases later it is the other player's Command phase, and a new collection is
        // allowed.
        next(m,4); m.coreCp(); assertEquals(2,m.players[0].cp);
        // Undo reverts that collection, after which it can be collected again.
        m.undo(); m.coreCp(); assertEquals(2,m.players[1].cp);
        // Player 2 is at 2+997=999, so a grant would exceed the limit; the whole collection is
        // refused and Player 1 also stays at 2.
        m.next(); next(m,4); m.adjust(1,"CP",997); assertEquals("CP limit reached",err(m::coreCp)); assertEquals(2,m.players[0].cp);
    }
    @Test public void stratagemUseRecordsKeysAndUndoDropsThem(){
        MatchModel m=new MatchModel(); m.adjust(0,"CP",2); Unit a=new Unit("Strike Team",75), b=new Unit("Pathfinders",90);
        // Reroll costs 1 CP, so CP goes from 2 to 1 and spent rises to 1.
        m.use(card("reroll"),0,a,1); assertEquals(1,m.players[0].cp); assertEquals(1,m.players[0].spent);
        // The per-phase key is phaseKey, player and card id, and the target unit is recorded under
        // its own key; Reroll leaves no battle-wide key.
        assertTrue(m.used.contains("1:0:0:0:reroll")); assertTrue(m.used.contains("1:0:0:0:unit:"+a.id)); assertFalse(m.used.contains("battle:0:reroll"));
        // Reroll is refused again in the same phase even against a different unit.
        assertEquals("Already used this phase",err(()->m.use(card("reroll"),0,b,1)));
        // Bravery is recorded once per battle under battle:player:id.
        m.use(card("bravery"),0,b,1); assertTrue(m.used.contains("battle:0:bravery")); assertEquals(0,m.players[0].cp);
        assertEquals("Not enough CP",err(()->m.use(card("reroll"),0,null,1)));
        assertTrue(m.log.get(m.log.size()-1).endsWith("Insane Bravery → Pathfinders"));
        // Undo removes only Bravery's keys and refunds its CP, leaving the earlier Reroll keys.
        m.undo(); assertFalse(m.used.contains("battle:0:bravery")); assertFalse(m.used.contains("1:0:0:0:unit:"+b.id)); assertTrue(m.used.contains("1:0:0:0:reroll")); assertEquals(1,m.players[0].cp);
        // The missing-target refusal adds no undo entry.
        m.next(); int undos=m.undo.size(); assertEquals("Choose a target unit",err(()->m.use(card("reroll"),0,null,0))); assertEquals(undos,m.undo.size());
    }
    @Test public void abilityUseCountsKeysRefillsRoundCountersAndUndoes()throws Exception{
        MatchModel m=new MatchModel(); Roster r=new Roster(); r.faction="T'au Empire"; r.detachment="Retaliation Cadre";
        Unit u=new Unit("Crisis Battlesuits",120); r.units.add(u); m.players[0].roster=r;
        // usageLimit 2 allows two uses, and unit 'battlesuit' limits the rule to matching units.
        JSONObject rule=new JSONObject("{id:'boost',name:'Boost',unit:'battlesuit',ownPhases:31,enemyPhases:31,usageLimit:2}");
        String key="ability:battle:0:"+u.id+":boost", no="Ability is not available for this unit and phase";
        // The first use adds the base key; the second adds it again with ":use:2".
        m.useAbility(rule,0,u); m.useAbility(rule,0,u); assertTrue(m.used.contains(key)); assertTrue(m.used.contains(key+":use:2"));
        // Remaining uses are tracked in the unit's battle state, which reaches 0 after two.
        assertEquals(0,BattleTools.state(u).getJSONObject("uses").getJSONObject("boost").getInt("remaining"));
        assertEquals(no,err(()->m.useAbility(rule,0,u)));
        m.undo(); assertFalse(m.used.contains(key+":use:2")); assertEquals(1,BattleTools.state(u).getJSONObject("uses").getJSONObject("boost").getInt("remaining"));
        // Undoing the first use clears the battle state to "" and empties used.
        m.undo(); assertEquals("",u.battleJson); assertTrue(m.used.isEmpty());
        // Player 2 has no roster, so the ability is refused.
        assertEquals(no,err(()->m.useAbility(rule,1,u)));
        // With the Kauyon detachment, or for a unit that is not a battlesuit, the rule is not
        // available.
        r.detachment="Kauyon"; assertEquals(no,err(()->m.useAbility(rule,0,u))); r.detachment="Retaliation Cadre";
        assertEquals(no,err(()->m.useAbility(rule,0,new Unit("Strike Team",75))));
        JSONObject round=new JSONObject("{id:'once',name:'Once',unit:'all',ownPhases:31,enemyPhases:31,usageLimit:1,usageScope:'round'}");
        m.useAbility(round,0,u); assertEquals(no,err(()->m.useAbility(round,0,u)));
        // A round-scoped ability becomes usable again in round 2, and its key carries the round
        // number.
        next(m,10); m.useAbility(round,0,u); assertTrue(m.used.contains("ability:round:2:0:"+u.id+":once"));
        JSONObject c=BattleTools.state(u).getJSONObject("uses").getJSONObject("once"); assertEquals(0,c.getInt("remaining")); assertEquals(2,c.getInt("round"));
    }
    @Test public void undoKeepsNewest100AndLogNewest500(){
        MatchModel m=new MatchModel(); assertFalse(m.undo());
        for(int i=0;i<600;i++)m.adjust(0,"Primary",1);
        assertEquals(100,m.undo.size()); assertEquals(500,m.log.size()); assertTrue(m.log.get(0).endsWith("Primary +1"));
        for(int i=0;i<100;i++)assertTrue(m.undo());
        // The undo stack keeps the newest 100 and the log the newest 500. Undoing all 100 leaves
        // 600-100=500 Primary and the log still at its cap.
        assertFalse(m.undo()); assertEquals(500,m.players[0].primary); assertEquals(500,m.log.size());
    }
}
