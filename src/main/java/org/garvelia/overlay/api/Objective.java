/*
 * What a mission step asks for, read from the JSON by constant name, so the spelling must match
 * exactly.
 */
package org.garvelia.overlay.api;

public enum Objective {
    hack,
    captureOrUpgrade,
    createLink,
    createField,
    installMod,
    takePhoto,
    viewWaypoint,
    enterPassphrase
}
