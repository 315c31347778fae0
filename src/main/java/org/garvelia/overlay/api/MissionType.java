/*
 * Mission kinds read from the directory's JSON by constant name, so each constant must match the
 * JSON spelling exactly.
 */
package org.garvelia.overlay.api;

public enum MissionType {
    sequential,
    anyOrder,
    hidden
}
