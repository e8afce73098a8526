/*
 * Holds the stratagem cards and the checks that decide whether one can be played. A Card's timing
 * is two bit masks tested against the game's current phase. forRoster returns the core list and
 * adds the faction-specific set only when the roster's normalized faction and detachment both
 * match. blocked runs its checks in a fixed order and returns the first failure reason as text, or
 * an empty string when the card is playable. It only reads the match's active player, phase,
 * round, CP and used keys, so whatever records a use must write keys in the same formats.
 */
package com.lanrevio.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Stratagems {
    public static final String CORE ="https://assets.warhammer-community.com/eng_01-06_warhammer40k_new40k_core_rules-was6fbu1ix-hfewhmxyiy.pdf";
    public static final String TAU="https://warmind.online/factions/tau-empire";
    public static final String UPDATE="https://assets.warhammer-community.com/eng_wh40k_faction_pack_tau_empire-sxhzmfrlud-mpzjzuhupn.pdf";
    /** ownPhases and enemyPhases are bit masks: bit n allows phase n of the own or the enemy turn. */
    public record Card(String id,String name,int cp,int ownPhases,int enemyPhases,String trigger,String target,String hint,String source,boolean onceBattle){
        /**
         * The mask for the asking player's side is tested at bit game.phase: phase 2 against mask
         * 4 is allowed, and mask 31 sets bits 0 through 4.
         */
        public boolean timing(int player,MatchModel game){int phases=player==game.active?ownPhases:enemyPhases;return (phases&(1<<game.phase))!=0;}
    }
    /**
     * Core cards always carry the CORE source.
     */
    private static Card c(String id,String name,int cp,int own,int enemy,String when,String target,String hint,boolean once){return new Card(id,name,cp,own,enemy,when,target,hint,CORE,once);}
    /**
     * Faction cards are never once-per-battle, and only "shortened" cites UPDATE as its source.
     */
    private static Card t(String id,String name,int cp,int own,int enemy,String when,String target,String hint){return new Card(id,name,cp,own,enemy,when,target,hint,id.equals("shortened")?UPDATE:TAU,false);}
    /**
     * A mask of 0 means the card is never usable in that turn, and 16 means bit 4 only.
     */
    public static final List<Card> CORE_CARDS=List.of(
        c("reroll","Command Re-roll",1,31,31,"After an eligible roll","Eligible rolling unit","Re-roll",false), c("challenge","Epic Challenge",1,16,16,"When selected to fight","CHARACTER","Precision",false),
        c("bravery","Insane Bravery",1,1,0,"Before battle-shock roll","Friendly unit","Automatic success",true), c("explosives","Explosives",1,4,0,"Shooting","EXPLOSIVES / GRENADES","Check movement and engagement",false),
        c("impact","Crushing Impact",1,8,0,"After charging","MONSTER / VEHICLE","Impact damage",false), c("ingress","Rapid Ingress",1,0,2,"Movement end; round 2+","Reserves; not AIRCRAFT","Ingress move",false),
        c("overwatch","Fire Overwatch",1,0,2,"Movement end","Unengaged; not TITANIC","Snap shooting",false), c("smoke","Smokescreen",1,0,4,"Shooting start","SMOKE","Cover",false),
        c("intervention","Heroic Intervention",1,0,8,"Charge end","Eligible unengaged unit","Optional mode costs +1 CP",false), c("counteroffensive","Counteroffensive",2,0,16,"After enemy attacks","Eligible fighting unit","Fight priority",false));
    public static final List<Card> RETALIATION=List.of(
        t("arrokon","The Arro'kon Protocol",1,4,0,"Before shooting","BATTLESUIT","Targets of 6+ models: Sustained Hits 1; 11+: Sustained Hits 2. Phase duration."),
        t("failsafe","Fail-safe Detonator",2,31,31,"After a model dies","Destroyed BATTLESUIT unit","Before removal: Deadly Demise selects 1 or 6; otherwise nearby units risk mortal wounds."),
        t("torchstar","The Torchstar Gambit",1,4,0,"After shooting","BATTLESUIT; FLY","Unengaged: Normal move; no charge this turn."),
        t("shortened","The Shortened Blade",2,2,0,"Deep Strike arrival","BATTLESUIT","Over 6 inches away; no charge"),
        t("grav","Grav-inhibitor Field",1,0,8,"After enemy declares charge","Targeted BATTLESUIT","Charger tests Battle-shock; each model rolls D6, each 6 causes one mortal wound."),
        t("stimm","Stimm Injectors",1,16,20,"After enemy chooses targets","Targeted BATTLESUIT","Feel No Pain 6+ for this phase."));
    /**
     * Both fields are normalized, so case, spaces and punctuation in the imported names do not
     * matter; a null roster gives false.
     */
    public static boolean retaliation(RosterImport.Roster r){return r!=null&&normalize(r.faction).contains("tauempire")&&normalize(r.detachment).contains("retaliationcadre");}
    /**
     * Locale.ROOT keeps lowercasing independent of the device locale, and every character outside
     * a-z and 0-9 is removed.
     */
    public static String normalize(String s){return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]","");}
    public static List<Card> forRoster(RosterImport.Roster r){List<Card> cards=new ArrayList<>(CORE_CARDS);if(retaliation(r))cards.addAll(RETALIATION);return cards;}
    /**
     * Uses the card's printed cost; the overload below takes a different cost for variable-cost
     * plays.
     */
    public static String blocked(Card card,MatchModel game,int player,RosterImport.Unit unit){return blocked(card,game,player,unit,card.cp());}
    /**
     * Checks run in order: timing, CP against cost, the round-1 ingress ban, the per-phase key
     * "phaseKey:player:id", then the battle key "battle:player:id". Unit checks run only when unit
     * is not null: battle-shock in effects, the per-phase unit key, one named FLY exclusion, and a
     * name test for BATTLESUIT targets that accepts "battlesuit" or one other accepted name.
     */
    public static String blocked(Card card,MatchModel game,int player,RosterImport.Unit unit,int cost){if(!card.timing(player,game))return"Different phase or turn";if(game.players[player].cp<cost)return"Not enough CP";if(card.id.equals("ingress")&&game.round==1)return"Not in round 1";if(game.used.contains(game.phaseKey()+":"+player+":"+card.id))return"Already used this phase";if(card.onceBattle&&game.used.contains("battle:"+player+":"+card.id))return"Already used this battle";if(unit!=null){if(normalize(unit.effects).contains("battleshock"))return"Target is Battle-shocked";if(game.used.contains(game.phaseKey()+":"+player+":unit:"+unit.id))return"Target already used a stratagem this phase";if(card.id.equals("torchstar")&&normalize(unit.name).equals("broadsidebattlesuits"))return"Requires FLY; Broadside lacks FLY";if(card.target.contains("BATTLESUIT")&&!unit.name.toLowerCase(Locale.ROOT).contains("battlesuit")&&!unit.name.toLowerCase(Locale.ROOT).contains("farsight"))return"Requires a BATTLESUIT target";}return "";}
}
