package com.lanrevio.app;

/**
 * Has no members; it exists only as a type name.
 */
public final class BoardLabels$$ExternalSyntheticBackport0 {
}
