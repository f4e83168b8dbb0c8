/*
 * Tests a GameCanvas by calling tick and paint directly, as its loop would, onto an off-screen
 * image, while a headless emulator booted once with the game's MIDlet supplies the display host.
 * Each test sets up a World, begins an encounter and reads the private state of the space battle
 * (battleScreen) and the land battle (battle) through reflection helpers that look fields up by
 * name. A seeded Random makes runs repeat. Keys go through keyPressed and keyReleased as a
 * player's would, and board carries a space battle into the land battle, which most land tests
 * build on.
 */
import java.lang.reflect.Field;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Drives a GameCanvas as its loop does, a tick then a paint each turn, with keys as the player
 * presses them, inside MicroEmulator booted headless with the game's MIDlet.
 */
public class GameTest {
    /**
     * Fires in both battles and, once a battle's end message has shown, accepts its result.
     */
    private static final int FIVE = Canvas.KEY_NUM5;
    private GameCanvas canvas;
    private Image image;
    /**
     * Graphics of the off-screen image that every paint draws into and that pixel reads back.
     */
    private Graphics screen;

    /**
     * Runs once for the class, so the host's own canvas and loop thread live alongside the canvas
     * each test builds.
     */
    @BeforeClass
    public static void bootHost() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
    }

    @Before
    public void beginGame() throws Exception {
        // A canvas of the test's own: it is never made current and its run thread never starts, so
        // only the test's tick calls move it.
        this.canvas = new GameCanvas();
        // Replaces the canvas's Random before the first tick, so whatever the battles draw from
        // canvas.random repeats from run to run.
        this.canvas.random = new Random(3);
        this.image = Image.createImage(this.canvas.screenWidth, this.canvas.screenHeight);
        this.screen = this.image.getGraphics();
        // This first tick finds world null, so it creates a World and begins the encounter at
        // square 0; tests that set their own World replace it.
        this.canvas.tick();
    }

    /** Runs turns of the game loop, each a tick and a paint, until the battle's flag is set. */
    private void runUntil(Object battle, String flag) throws Exception {
        // The 5000-turn cap keeps a battle that never sets the flag from hanging the test; the
        // assert after it then fails, naming the flag.
        for (int turn = 0; turn < 5000 && !flag(battle, flag); ++turn) {
            run(1);
        }
        assertTrue(flag, flag(battle, flag));
    }

    private void run(int turns) {
        for (int turn = 0; turn < turns; ++turn) {
            this.canvas.tick();
            // Paint sets canvas.graphics, which drawText needs, so every tick is followed by a
            // paint as in the real loop, only without the 50 ms sleep.
            this.canvas.paint(this.screen);
        }
    }

    private void press(int keyCode) {
        // Press then release with no tick between, so behaviour that needs a key held through a
        // tick never sees it.
        this.canvas.keyPressed(keyCode);
        this.canvas.keyReleased(keyCode);
    }

    private int key(int gameAction) {
        // The battles get raw key codes, so game actions are mapped to this device's codes first.
        return this.canvas.getKeyCode(gameAction);
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        this.image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; masking off alpha lets asserts compare plain RGB values.
        return rgb[0] & 0xffffff;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses, and
        // setAccessible opens private fields.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static int number(Object owner, String name) throws Exception {
        return ((Number) field(owner, name)).intValue();
    }

    private static boolean flag(Object owner, String name) throws Exception {
        return ((Boolean) field(owner, name)).booleanValue();
    }

    private Object space() throws Exception {
        // Fields are read by name at run time, so renaming one in the battle classes breaks these
        // tests only when they run.
        return field(this.canvas, "battleScreen");
    }

    private Object land() throws Exception {
        return field(this.canvas, "battle");
    }


    /** A new game's World in which the enemy ship at square 0 has no shield, so it cannot fire. */
    private World unarmedEnemy() {
        World world = new World();
        world.enemyShields[0] = 0;
        return world;
    }

    /** Begins an encounter at the current square of a World the test has set up. */
    private World encounter(World world) {
        this.canvas.world = world;
        this.canvas.encounter();
        return world;
    }

    /** Holds UP and steers under the enemy ship until they collide, then boards it with a key. */
    private int board() throws Exception {
        // UP stays held throughout; each turn both side keys are released and the one toward the
        // enemy pressed, so playerX closes on enemyX, and at dx 0 neither is held.
        this.canvas.keyPressed(key(Canvas.UP));
        for (int turn = 0; turn < 3000 && !flag(space(), "attacking"); ++turn) {
            int dx = number(space(), "enemyX") - number(space(), "playerX");
            this.canvas.keyReleased(key(Canvas.LEFT));
            this.canvas.keyReleased(key(Canvas.RIGHT));
            if (dx != 0) {
                this.canvas.keyPressed(key(dx < 0 ? Canvas.LEFT : Canvas.RIGHT));
            }
            run(1);
        }
        assertTrue(flag(space(), "attacking"));
        // Twenty turns let the ramming result show before FIVE is taken, as the other tests wait
        // before accepting an end message.
        run(20);
        // Read before boarding, since keyPressed passes this positive result on as the land
        // battle's enemy count.
        int enemies = number(space(), "enemyHealth");
        press(FIVE);
        return enemies;
    }

    @Test
    public void theMidletShowsTheCanvasAndItsLoopBeginsAGame() throws Exception {
        // Gives the host's loop thread time for its first tick, which makes a playing World.
        Thread.sleep(300);
        Object shown = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        assertTrue(shown instanceof GameCanvas);
        assertTrue(((GameCanvas) shown).world.playing);
    }

    @Test
    public void spaceBattleMovesChargesAndFiresAVolleyThatHits() throws Exception {
        // The ship is made strong enough to outlast the enemy's fire while it aims.
        World world = new World();
        world.troops = 1000;
        encounter(world);
        int startX = number(space(), "playerX");
        this.canvas.keyPressed(key(Canvas.RIGHT));
        run(5);
        this.canvas.keyReleased(key(Canvas.RIGHT));
        // Five ticks with RIGHT held moved the ship 5 px, one per tick.
        assertEquals(startX + 5, number(space(), "playerX"));

        // Each volley's charge carries a shot, at about 3 px a frame, as far as the enemy is.
        int health = number(space(), "enemyHealth");
        this.canvas.keyPressed(FIVE);
        // The hint clears on the press itself, before any tick.
        assertFalse(world.showFireHint);
        for (int turn = 0; turn < 3000 && world.kills == 0; ++turn) {
            run(1);
            int charge = number(space(), "playerCharge");
            // The shot covers about 3 px per charge step, so with the enemy 90 px above the ship
            // the key is let go at charge 30; releasing fires and resets the charge, and pressing
            // again starts the next volley.
            if (charge > 0 && charge * 3 >= number(space(), "playerY") - number(space(), "enemyY")) {
                this.canvas.keyReleased(FIVE);
                assertEquals(0, number(space(), "playerCharge"));
                this.canvas.keyPressed(FIVE);
            }
        }
        assertTrue(world.kills > 0);
        assertTrue(number(space(), "enemyHealth") < health);
    }

    @Test
    public void aVolleyFiresShieldOverThreePlusOneShotsAndNoneWithoutShield() throws Exception {
        // Runs shield 9, expecting 9/3+1 = 4 shots, then shield 0, expecting none.
        for (int shield = 9; shield >= 0; shield -= 9) {
            World world = new World();
            world.shield = shield;
            encounter(world);
            this.canvas.keyPressed(FIVE);
            run(30);
            this.canvas.keyReleased(FIVE);
            int shots = 0;
            for (int timer : (int[]) field(space(), "playerShotTimers")) {
                shots += timer > 0 ? 1 : 0;
            }
            assertEquals(shield == 0 ? 0 : shield / 3 + 1, shots);
        }
    }

    @Test
    public void spaceBattleEndsInBattleOverFleeingOrRamming() throws Exception {
        World world = new World();
        // With 2 troops the ship dies quickly; the first press right at battleOver does nothing,
        // and only the press after 20 turns writes troops 0 back and moves to square 1.
        world.troops = 2;
        encounter(world);
        runUntil(space(), "battleOver");
        press(FIVE);
        assertEquals("the result waits for the end message", 0, world.position);
        run(20);
        press(FIVE);
        assertEquals(0, world.troops);
        assertEquals(1, world.position);

        world = encounter(new World());
        // Changed after encounter: the flee still writes back the 40 and 20 from the start of the
        // battle, not these 7s.
        world.troops = 7;
        world.enemyForces[0] = 7;
        this.canvas.keyPressed(key(Canvas.DOWN));
        runUntil(space(), "fled");
        run(20);
        press(FIVE);
        assertEquals("both ships' health is written back", 40, world.troops);
        assertEquals(20, world.enemyForces[0]);
        assertEquals(1, world.position);

        world = unarmedEnemy();
        // The unarmed enemy is rammed with force 13, which becomes 13 land enemies against
        // world.troops soldiers, and position stays 0 while on land.
        world.enemyForces[0] = 13;
        encounter(world);
        assertEquals(13, board());
        assertTrue(flag(this.canvas, "onLand"));
        assertEquals(13, number(land(), "enemyCount"));
        assertEquals(world.troops, number(land(), "friendlyCount"));
        assertEquals(0, world.position);
    }

    @Test
    public void landBattleWalksAWaveInAndVolleysKillSoldiersInLine() throws Exception {
        encounter(unarmedEnemy());
        int enemies = board();
        Object battle = land();
        // Fifty turns let both lines walk in from the screen edges.
        run(50);
        int[] friendlyX = (int[]) field(battle, "friendlyX");
        int[] enemyX = (int[]) field(battle, "enemyX");
        assertTrue(friendlyX[0] > 0 && enemyX[0] < this.canvas.screenWidth);
        int kills = this.canvas.world.kills;
        press(FIVE);
        // One volley spends one round, 5 down to 4.
        assertEquals(4, number(battle, "friendlyAmmo"));
        for (int turn = 0; turn < 100 && this.canvas.world.kills == kills; ++turn) {
            run(1);
        }
        assertTrue(this.canvas.world.kills > kills);
        // Each kill here is one enemy soldier, so the enemy count falls by exactly the kills
        // added.
        assertEquals(enemies - (this.canvas.world.kills - kills), number(battle, "enemyCount"));

        // An older enemy volley, shifted to the last slots, still kills the soldier it reaches.
        boolean[] friendlyDead = (boolean[]) field(battle, "friendlyDead");
        int friend = 0;
        while (friendlyDead[friend]) {
            ++friend;
        }
        // Slot 17 is set by hand to a live shot 9 px right of and 5 px below the first living
        // soldier's position; the next tick must kill him.
        int friendly = number(battle, "friendlyCount");
        ((int[]) field(battle, "enemyShotX"))[17] = friendlyX[friend] + 9;
        ((int[]) field(battle, "enemyShotY"))[17] = ((int[]) field(battle, "friendlyY"))[friend] + 5;
        ((boolean[]) field(battle, "enemyShotDone"))[17] = false;
        run(1);
        assertTrue(friendlyDead[friend]);
        assertEquals(friendly - 1, number(battle, "friendlyCount"));
    }

    @Test
    public void aLandVolleyWaitsForTheEntryWalkAndTheReloadAndNeedsARound() throws Exception {
        encounter(unarmedEnemy());
        board();
        Object battle = land();
        run(1);
        press(FIVE);
        // One tick in, the soldiers are still walking in, so fire is ignored and all 5 rounds
        // remain.
        assertEquals("no volley during the entry walk", 5, number(battle, "friendlyAmmo"));
        run(50);
        press(FIVE);
        press(FIVE);
        // Of the two quick presses only the first fires; the second lands in the reload.
        assertEquals("no volley while reloading", 4, number(battle, "friendlyAmmo"));
        // Four rounds remain for six volleys, so the last two presses find none and ammo stays at
        // 0.
        for (int volley = 0; volley < 6; ++volley) {
            run(50);
            press(FIVE);
        }
        assertEquals(0, number(battle, "friendlyAmmo"));
    }

    @Test
    public void landBattleEndsInBattleOverOrARetreatThatWritesTheEnemiesBack() throws Exception {
        World world = unarmedEnemy();
        world.enemyForces[0] = 1;
        encounter(world);
        board();
        // Zeroed so the check proves troops are written from the land battle's friendlyCount, not
        // kept from before.
        world.troops = 0;
        for (int turn = 0; turn < 5000 && !flag(land(), "battleOver"); ++turn) {
            press(FIVE);
            run(1);
        }
        run(20);
        press(FIVE);
        assertEquals(number(land(), "friendlyCount"), world.troops);
        assertEquals(1, world.position);
        assertFalse(flag(this.canvas, "onLand"));

        // Battle type 0 writes the remaining enemies back on a retreat; type 4 must leave the 99
        // untouched.
        for (int battleType = 0; battleType <= 4; battleType += 4) {
            world = encounter(unarmedEnemy());
            world.battleType = battleType;
            board();
            world.troops = 0;
            // An impossible count, so any write-back shows.
            world.enemyForces[0] = 99;
            run(50);
            this.canvas.keyPressed(key(Canvas.LEFT));
            runUntil(land(), "retreat");
            run(20);
            press(FIVE);
            assertEquals(number(land(), "friendlyCount"), world.troops);
            assertEquals(battleType == 4 ? 99 : number(land(), "enemyCount"), world.enemyForces[0]);
            assertEquals(1, world.position);
        }
    }

    @Test
    public void theNextEncounterMeetsTheNextSquaresEnemyAfterTheLastTheFirst() throws Exception {
        World world = new World();
        world.troops = 0;
        // Square 6 is the last of seven, so (6 + 1) % 7 wraps to square 0, whose enemy of 11 and
        // shield of 3 the next space battle must take up.
        world.position = 6;
        world.enemyForces[0] = 11;
        world.enemyShields[0] = 3;
        encounter(world);
        assertEquals(18, world.tileType);
        run(21);
        press(FIVE);
        assertEquals(0, world.position);
        assertEquals(12, world.tileType);
        assertEquals(11, number(space(), "enemyHealth"));
        assertEquals(3, number(space(), "enemyShield"));
    }

    @Test
    public void aRestartWaitsForTheDeadPlayerThenBeginsANewGame() throws Exception {
        // Private, so read by reflection; commandAction compares by identity with this exact
        // object.
        Command restart = (Command) field(this.canvas, "restart");
        World world = new World();
        world.troops = 1;
        world.position = 4;
        world.enemyShields[4] = 0;
        encounter(world);
        board();
        this.canvas.commandAction(restart, this.canvas);
        run(50);
        // The soldier is alive, so the restart waits and the game goes on.
        assertTrue("the soldier lives, so the game goes on", world.playing);
        for (int turn = 0; turn < 5000 && world.playing; ++turn) {
            run(1);
        }
        assertFalse(world.playing);
        assertFalse(this.canvas.session.restartRequested);
        // This tick finds playing false and replaces the World with a fresh one.
        run(1);
        assertEquals(40, this.canvas.world.troops);
        assertEquals(0, this.canvas.world.kills);
        assertEquals(0, this.canvas.world.position);
        assertTrue(this.canvas.world.playing);
        assertFalse(flag(this.canvas, "onLand"));

        world = new World();
        world.troops = 2;
        encounter(world);
        // The same restart also waits for death in the space battle.
        this.canvas.commandAction(restart, this.canvas);
        run(20);
        assertTrue(world.playing);
        for (int turn = 0; turn < 5000 && world.playing; ++turn) {
            run(1);
        }
        assertFalse(this.canvas.session.restartRequested);
        run(1);
        assertEquals(40, this.canvas.world.troops);
    }

    @Test
    public void simpleGraphicsFieldsFourSoldiersASideAndPaintsBothBattlesPlain() throws Exception {
        // A new command, not the restart, which commandAction takes as the Graphics toggle.
        Command graphics = new Command("Graphics", Command.SCREEN, 2);
        encounter(unarmedEnemy());
        run(1);
        assertEquals(0x5aa046, pixel(20, 60));
        this.canvas.commandAction(graphics, this.canvas);
        run(1);
        // The same pixel changes colour once the plain look is on.
        assertEquals(0x028eef, pixel(20, 60));

        board();
        run(60);
        int alive = 0;
        for (String side : new String[] {"friendlyDead", "enemyDead"}) {
            for (boolean dead : (boolean[]) field(land(), side)) {
                alive += dead ? 0 : 1;
            }
        }
        // Four soldiers a side in the plain look, even though the troops and the enemy force are
        // larger.
        assertEquals(8, alive);
        assertEquals(0x91e3ff, pixel(100, 5));
        this.canvas.commandAction(graphics, this.canvas);
        run(1);
        // Toggling again brings the usual look back to the land battle.
        assertEquals(0x5aa046, pixel(100, 30));
    }
}
