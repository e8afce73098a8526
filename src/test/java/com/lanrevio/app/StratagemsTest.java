/*
 * Tests Stratagems card selection for a T'au Retaliation Cadre roster and the order of checks in
 * blocked. Cards are looked up by id from forRoster, and each assertion changes one MatchModel
 * field at a time so the next check in the chain becomes the first to fail.
 */
package com.lanrevio.app;

import static org.junit.Assert.*;
import com.lanrevio.app.RosterImport.Roster;
import com.lanrevio.app.RosterImport.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stratagems: blocked check order, phase masks, Retaliation Cadre detection. */
@RunWith(RobolectricTestRunner.class)
public class StratagemsTest {
    /**
     * Searches the cards the roster would show and throws AssertionError naming the id if it is
     * absent.
     */
    static Stratagems.Card card(String id){for(Stratagems.Card c:Stratagems.forRoster(tau()))if(c.id().equals(id))return c;throw new AssertionError(id);}
    /**
     * The faction is upper case and the detachment is hyphenated lower case, yet the roster counts
     * as Retaliation Cadre.
     */
    static Roster tau(){Roster r=new Roster();r.faction="T'AU EMPIRE";r.detachment="retaliation-cadre";return r;}
    static String blocked(String id,MatchModel m,int p,Unit u){return Stratagems.blocked(card(id),m,p,u);}

    @Test public void blockedReturnsFirstFailureInOrder(){
        MatchModel m=new MatchModel(); Unit suit=new Unit("Crisis Battlesuits",120);
        // A fresh match in phase 0 fails "challenge" on phase, while "reroll" passes phase and
        // stops at the CP check.
        assertEquals("Different phase or turn",blocked("challenge",m,0,suit));
        assertEquals("Not enough CP",blocked("reroll",m,0,suit));
        m.phase=1; assertEquals("Not enough CP",blocked("ingress",m,1,suit));
        // With 1 CP, ingress moves on to the round check and passes once the round is 2.
        m.players[1].cp=1; assertEquals("Not in round 1",blocked("ingress",m,1,suit));
        m.round=2; assertEquals("",blocked("ingress",m,1,suit));
        // Usage keys take the form "battle:<player>:<id>" and "<phaseKey>:<player>:<id>". With
        // both keys present, the battle-wide refusal is reported.
        m.phase=0; m.players[0].cp=1; m.used.add("battle:0:bravery"); assertEquals("Already used this battle",blocked("bravery",m,0,suit));
        m.used.add(m.phaseKey()+":0:bravery"); assertEquals("Already used this phase",blocked("bravery",m,0,suit));
        // The five-argument form adds a cost of 2, which exceeds the 1 CP held.
        assertEquals("Not enough CP",Stratagems.blocked(card("reroll"),m,0,suit,2));
        // Records a per-unit phase key, "<phaseKey>:<player>:unit:<unitId>", for this target.
        Unit shocked=new Unit("Strike Team",75); shocked.effects="Obscured, Battle-shocked"; m.used.add(m.phaseKey()+":0:unit:"+shocked.id);
        // The Battle-shocked effect is reported before the unit's per-phase use. Once the effect
        // is removed, the per-phase use is reported.
        assertEquals("Target is Battle-shocked",blocked("reroll",m,0,shocked));
        shocked.effects="Obscured"; assertEquals("Target already used a stratagem this phase",blocked("reroll",m,0,shocked));
        // A null target skips all target checks.
        assertEquals("",blocked("reroll",m,0,null)); assertEquals("",blocked("reroll",m,0,suit));
        // In phase 2, torchstar checks FLY and the BATTLESUIT keyword on the target, and the
        // message names the unit.
        m.phase=2; assertEquals("Requires FLY; Broadside lacks FLY",blocked("torchstar",m,0,new Unit("Broadside Battlesuits",80)));
        assertEquals("Requires a BATTLESUIT target",blocked("torchstar",m,0,new Unit("Strike Team",75)));
        assertEquals("",blocked("torchstar",m,0,new Unit("Commander Farsight",100)));
    }
    @Test public void ownMaskForActivePlayerEnemyMaskOtherwise(){
        // Both players hold 5 CP, so only the phase masks decide. The active player is player 0
        // until it is changed at the end.
        MatchModel m=new MatchModel(); m.players[0].cp=m.players[1].cp=5; m.phase=2;
        // In phase 2, stimm is open to the non-active player only. In phase 3 it is open to
        // neither, and in phase 4 to both.
        assertEquals("Different phase or turn",blocked("stimm",m,0,null)); assertEquals("",blocked("stimm",m,1,null));
        m.phase=3; assertEquals("Different phase or turn",blocked("stimm",m,1,null));
        m.phase=4; assertEquals("",blocked("stimm",m,0,null)); assertEquals("",blocked("stimm",m,1,null));
        // Changing the active player swaps which mask applies: bravery in phase 0 becomes open to
        // player 1 instead of player 0.
        m.active=1; m.phase=0; assertEquals("Different phase or turn",blocked("bravery",m,0,null)); assertEquals("",blocked("bravery",m,1,null));
    }
    @Test public void retaliationNeedsFactionAndDetachment(){
        // Retaliation Cadre gives 16 cards with "reroll" first, while another detachment gives 10.
        Roster r=tau(); assertEquals(16,Stratagems.forRoster(r).size()); assertEquals("reroll",Stratagems.forRoster(r).get(0).id());
        r.detachment="Kauyon"; assertEquals(10,Stratagems.forRoster(r).size());
        // A T'au detachment name under another faction does not count, and a null roster is false
        // rather than an error.
        r.detachment="Retaliation Cadre"; r.faction="Aeldari"; assertFalse(Stratagems.retaliation(r)); assertFalse(Stratagems.retaliation(null));
        assertEquals(Stratagems.UPDATE,card("shortened").source()); assertEquals(Stratagems.TAU,card("grav").source());
    }
}
