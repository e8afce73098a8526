/*
 * Holds the full state of a two-player match: counters, rosters, round, active and first player,
 * phase, a set of string keys marking once-only uses, a capped log and a capped undo stack. Score,
 * spend and ability methods check their input first, then call remember() to push a snapshot,
 * change state and call event() to log, so a rejected call leaves no snapshot and no log line.
 * undo() pops the latest snapshot and restores counters, phase fields, used keys and unit battle
 * JSON, but the log is never rolled back.
 */
package com.lanrevio.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Single source of truth for counters, phase, reversible actions, and the capped event log. */
public final class MatchModel {
    /**
     * roster stays null until one is set, and remember() and undo() skip such players.
     */
    public static final class Player { public String name; public int cp,spent,primary,secondary; public RosterImport.Roster roster; public Player(String n){name=n;} }
    /**
     * values holds index player*4 plus 0 for cp, 1 for spent, 2 for primary and 3 for secondary,
     * and battle maps unit id to that unit's battle JSON. The six-argument constructor supplies an
     * empty battle map.
     */
    public static final record Snapshot(int round,int active,int first,int phase,int[] values,Set<String> used,Map<String,String> battle){ public Snapshot(int round,int active,int first,int phase,int[] values,Set<String> used){this(round,active,first,phase,values,used,new HashMap<>());} }
    public static final String[] PHASES={"Command","Movement","Shooting","Charge","Fight"};
    public final Player[] players={new Player("Player 1"), new Player("Player 2")};
    public boolean rulesFrozen=false; public int round=1, active=0, first=0, phase=0; public String ruleset="Warhammer 40,000 · 11th edition"; public String mission=""; public String assignedUnit="";
    public final Set<String> used=new HashSet<>(); public final List<String> log=new ArrayList<>(); public final List<Snapshot> undo=new ArrayList<>();
    /**
     * used is copied so later additions stay out of the snapshot; past 100 snapshots the oldest is
     * dropped.
     */
    private void remember(){int[]v=new int[8]; for(int i=0;i<2;i++){Player p=players[i]; v[i*4]=p.cp;v[i*4+1]=p.spent;v[i*4+2]=p.primary;v[i*4+3]=p.secondary;} Map<String,String>battle=new HashMap<>(); for(Player p:players) if(p.roster!=null)for(RosterImport.Unit u:p.roster.units)battle.put(u.id,u.battleJson); undo.add(new Snapshot(round,active,first,phase,v,new HashSet<>(used),battle)); if(undo.size()>100)undo.remove(0);}    
    /**
     * Lines read like "R2 · Player 1 · Shooting — text"; past 500 lines the oldest is dropped.
     */
    private void event(String text){log.add("R"+round+" · "+players[active].name+" · "+PHASES[phase]+" — "+text); if(log.size()>500)log.remove(0);}    
    /**
     * The new value is checked before remember(), so Primary 3 with d=-5 gives -2 and throws
     * without leaving a snapshot; unknown keys have already failed in the first switch, so the
     * second needs no default.
     */
    public void adjust(int p,String k,int d){if(p<0||p>1||Math.abs(d)>999)throw new IllegalArgumentException("Invalid score change"); Player q=players[p]; int next=switch(k){case "CP"->q.cp; case "Primary"->q.primary; case "Secondary"->q.secondary; default->throw new IllegalArgumentException("Unknown score");}+d; if(next<0||next>999)throw new IllegalArgumentException("Value must be 0–999"); remember(); switch(k){case "CP"->q.cp=next; case "Primary"->q.primary=next; case "Secondary"->q.secondary=next;} event(q.name+": "+k+" "+(d>0?"+":"")+d);}    
    /**
     * A bad player index, a cost outside 0–99 and a cost above the current pool all report the
     * same message.
     */
    public void spend(int p,int c,String reason){if(p<0||p>1||c<0||c>99||players[p].cp<c)throw new IllegalArgumentException("Not enough command points"); if(reason==null||reason.isBlank())throw new IllegalArgumentException("Add a reason for the spend"); remember(); players[p].cp-=c; players[p].spent+=c; event(players[p].name+" spent "+c+" CP: "+reason);}    
    /**
     * After Fight the other player starts at Command, and the round rises only when the turn
     * returns to first. For example, with first=0, player 0 ending Fight in round 1 passes to
     * player 1 in round 1, and player 1 ending Fight passes back to player 0 in round 2.
     */
    public void next(){remember(); if(phase<PHASES.length-1)phase++; else{phase=0;active=1-active;if(active==first)round++;} event("Phase started; CP gains and expiries need confirmation");}
    /**
     * For example, "2:1:0" is round 2, player 1, Command; keys built on it stop matching once the
     * phase moves on.
     */
    public String phaseKey(){return round+":"+active+":"+phase;}
    /**
     * Because the core key includes the phase key, this runs at most once per Command phase of
     * each player's turn, and it refuses if either pool is already at 999.
     */
    public void coreCp(){if(phase!=0||used.contains("core:"+phaseKey()))throw new IllegalArgumentException("Core CP already collected or not Command phase"); if(players[0].cp>=999||players[1].cp>=999)throw new IllegalArgumentException("CP limit reached"); remember(); players[0].cp++; players[1].cp++; used.add("core:"+phaseKey()); event("Both players gained 1 Core CP");}
    /**
     * blocked() signals permission with an empty string. spend() takes the snapshot, so undo also
     * removes the keys added after it: card and unit used this phase by that player, plus a
     * battle-wide key for once-per-battle cards.
     */
    public void use(Stratagems.Card c,int p,RosterImport.Unit u,int cost){String why=Stratagems.blocked(c,this,p,u,cost); if(!why.isEmpty())throw new IllegalArgumentException(why); if(u==null)throw new IllegalArgumentException("Choose a target unit"); spend(p,cost,c.name()+" → "+u.name); used.add(phaseKey()+":"+p+":"+c.id()); used.add(phaseKey()+":"+p+":unit:"+u.id); if(c.onceBattle())used.add("battle:"+p+":"+c.id());}
    /**
     * The counter is created on first use, starting from the limit minus uses already in used.
     * Round-scoped counters refill when the stored round differs, less this round's uses already
     * in used. The snapshot is taken before saving, so undo restores the earlier battle JSON. The
     * first use stores the plain key and later uses add ":use:N".
     */
    public void useAbility(JSONObject r,int p,RosterImport.Unit u){if(p<0||p>1||u==null||players[p].roster==null||!players[p].roster.units.contains(u)||!Stratagems.retaliation(players[p].roster)||!TauRules.matches(r,u)||!TauRules.blocked(r,this,p,u).isEmpty())throw new IllegalArgumentException("Ability is not available for this unit and phase"); String key=TauRules.usageKey(r,this,p,u); int previous=TauRules.usedCount(r,this,p,u); try{JSONObject state=BattleTools.state(u), counters=state.getJSONObject("uses"), c=counters.optJSONObject(r.optString("id")); if(c==null){c=new JSONObject().put("name",r.optString("name")).put("limit",TauRules.usageLimit(r,u)).put("remaining",TauRules.usageLimit(r,u)-previous).put("scope",r.optString("usageScope","battle")); counters.put(r.optString("id"),c);} if(c.optString("scope").equals("round")&&c.optInt("round",1)!=round)c.put("remaining",c.getInt("limit")-previous); if(c.getInt("remaining")<=0)throw new IllegalArgumentException("No uses remaining in saved unit state"); c.put("remaining",c.getInt("remaining")-1).put("round",round); BattleTools.validate(state); remember(); BattleTools.save(u,state);}catch(Exception e){throw new IllegalArgumentException(e.getMessage(),e);} used.add(previous==0?key:key+":use:"+(previous+1)); event(players[p].name+": "+r.optString("name")+" → "+u.name+" (no CP)");}
    /**
     * Units missing from the snapshot's battle map keep their current JSON, and the undo is itself
     * logged.
     */
    public boolean undo(){if(undo.isEmpty())return false; Snapshot s=undo.remove(undo.size()-1); round=s.round;active=s.active;first=s.first;phase=s.phase;used.clear();used.addAll(s.used); for(int i=0;i<2;i++){Player p=players[i];p.cp=s.values[i*4];p.spent=s.values[i*4+1];p.primary=s.values[i*4+2];p.secondary=s.values[i*4+3];} for(Player p:players)if(p.roster!=null)for(RosterImport.Unit u:p.roster.units)if(s.battle.containsKey(u.id))u.battleJson=s.battle.get(u.id); event("Undo previous score/spend/phase action"); return true;}
}
