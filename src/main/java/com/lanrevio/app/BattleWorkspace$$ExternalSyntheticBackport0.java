package com.lanrevio.app;

/**
 * Declares no fields or methods, so it holds no state or behaviour.
 */
public final class BattleWorkspace$$ExternalSyntheticBackport0 {}
