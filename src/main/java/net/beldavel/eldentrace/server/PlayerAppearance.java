/*
 * Player name, texture and signature, with EMPTY for non-players.
 */
package net.beldavel.eldentrace.server;

record PlayerAppearance(String name, String texture, String signature) {
    static final PlayerAppearance EMPTY = new PlayerAppearance("", "", "");
}
