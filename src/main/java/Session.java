/**
 * What the player has asked for in this run of the program, kept apart from World because it
 * outlives a game: a new game gets a fresh World but the same Session.
 */
final class Session {
    /**
     * Set by the player's Restart command. Each battle's update acts on it only once the player
     * is dead, then clears it and ends the game with world.setPlaying(false).
     */
    public boolean restartRequested;
}
