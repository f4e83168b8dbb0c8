/**
 * The state of one game that both battles read when they begin and write back when they end. The
 * map is a ring of squares, each with an enemy; position is the square being fought over and
 * indexes every per-square array. A new game starts from the values the constructor sets.
 */
final class World {
    /** The player's strength: the ship's health in space and the soldiers on land. */
    public int troops;
    /** The player's shield in space; a volley fires shield/3 + 1 shots. */
    public int shield;
    /** Picks the player's ship sprite: 2 or less, 3..4, or above 4. */
    public int shipLevel;
    /** Shows the fire hint in space until the player first presses fire. */
    public boolean showFireHint;
    /** Hits on the enemy ship and enemy soldiers killed, over the whole game. */
    public int kills;
    /** The current square. */
    public int position;
    /** Each square's enemy kind, 12..18: it picks the enemy ship's sprite and the land AI. */
    public int[] tileTypes;
    /** Each square's enemy strength: its ship's health in space, its soldiers on land. */
    public int[] enemyForces;
    /** Each square's enemy shield in space. */
    public int[] enemyShields;
    /** The enemy kind of the current encounter, copied from tileTypes; its sprite is drawn. */
    public int tileType;
    /** A land battle of type 4 or 8 does not write a retreat's remaining enemies back. */
    public int battleType;
    /** Enemy type 4 or 8 runs the land AI's full dodge, aim and positioning every tick. */
    public int enemyType;
    /** True while this game goes on; the game loop begins a new one once it is false. */
    public boolean playing;

    public World() {
        this.troops = 40;
        this.shield = 9;
        this.shipLevel = 1;
        this.showFireHint = true;
        this.tileTypes = new int[] {12, 13, 14, 15, 16, 17, 18};
        this.enemyForces = new int[] {20, 20, 20, 20, 20, 20, 20};
        this.enemyShields = new int[] {6, 6, 6, 6, 6, 6, 6};
        this.playing = true;
    }

    public final void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
