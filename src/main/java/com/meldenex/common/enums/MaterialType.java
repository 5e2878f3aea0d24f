/*
 * Server code 1 is BasicColor and code 10 is Iridescent, so a code maps to values()[code - 1].
 */
package com.meldenex.common.enums;

/**
 * The foil materials. The server sends a 1-based code that indexes this order, so constants are
 * only ever appended.
 */
public enum MaterialType {
    BasicColor,
    Carbon01,
    Carbon02,
    Bump,
    Printed,
    Glitter,
    MattMetal,
    BrushedMetal,
    Metalized,
    Iridescent
}
