package com.lanrevio.app;

/**
 * Empty final class with no members and no state.
 */
public final class VoxCommandPanel$$ExternalSyntheticBackport0 {}
