import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's one screen. It carries what both battles share, runs the game loop on its own thread
 * and shows one battle at a time: an encounter begins with the space battle against the current
 * square's enemy, ramming it opens the land battle (boarding), and every other ending moves on to
 * the next square.
 */
final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /** Font sizes by the size argument of drawText: 0 small, 1 medium, 2 large. */
    private static final int[] FONT_SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

    public World world;
    public Session session;
    public Random random;
    /** The sprite sheets, drawn from by offset and clip; sheet 2 is not used. */
    public Image[] images;
    public boolean simpleGraphics;
    public int screenWidth;
    public int screenHeight;
    private Battle battle;
    private BattleScreen battleScreen;
    /** True while the land battle is the current one. */
    private boolean onLand;
    /** The Graphics of the paint in progress, which drawText and drawNumber draw with. */
    private Graphics graphics;
    private Command restart;

    public GameCanvas() throws IOException {
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.session = new Session();
        this.random = new Random();
        this.images = new Image[5];
        this.images[0] = Image.createImage("/sheet0.png");
        this.images[1] = Image.createImage("/sheet1.png");
        this.images[3] = Image.createImage("/sheet3.png");
        this.images[4] = Image.createImage("/sheet4.png");
        this.battle = new Battle(this);
        this.battleScreen = new BattleScreen(this);
        this.restart = new Command("Restart", Command.SCREEN, 1);
        this.addCommand(this.restart);
        this.addCommand(new Command("Graphics", Command.SCREEN, 2));
        this.setCommandListener(this);
    }

    /**
     * The game loop: about every 50 ms one tick, then a paint that is finished before the next
     * tick.
     */
    public void run() {
        while (true) {
            this.tick();
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Begins a game with a fresh World and its first encounter when none is being played, at
     * start and after a battle has called world.setPlaying(false); otherwise updates the current
     * battle.
     */
    final void tick() {
        if (this.world == null || !this.world.playing) {
            this.world = new World();
            this.encounter();
        } else if (this.onLand) {
            this.battle.update();
        } else {
            this.battleScreen.update();
        }
    }

    protected void paint(Graphics g) {
        this.graphics = g;
        if (this.onLand) {
            this.battle.paint(g);
        } else {
            this.battleScreen.paint(g);
        }
    }

    /**
     * Hands the key to the current battle and acts on its result. A positive result of the space
     * battle is the rammed enemy's health, and boarding opens the land battle against that many
     * enemies. Every other ending moves on to the next encounter.
     */
    protected void keyPressed(int keyCode) {
        if (this.onLand) {
            if (this.battle.keyPressed(keyCode) != 0) {
                this.nextEncounter();
            }
            return;
        }
        int result = this.battleScreen.handleKey(keyCode);
        if (result > 0) {
            this.battle.start(result);
            this.onLand = true;
        } else if (result < 0) {
            this.nextEncounter();
        }
    }

    protected void keyReleased(int keyCode) {
        if (this.onLand) {
            this.battle.keyReleased(keyCode);
        } else {
            this.battleScreen.keyReleased(keyCode);
        }
    }

    /**
     * Restart asks for a new game, which a battle begins once the player is dead. Graphics turns
     * the plain look of both battles on and off.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.restart) {
            this.session.restartRequested = true;
        } else {
            this.simpleGraphics = !this.simpleGraphics;
        }
    }

    /**
     * Draws text top-left at x, y with the Graphics of the paint in progress, in the colour its
     * caller has just set: bold when asked, size 0 small, 1 medium, 2 large.
     */
    public final void drawText(String text, int x, int y, boolean bold, int size) {
        this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, FONT_SIZES[size]));
        this.graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawNumber(int number, int x, int y, boolean bold, int size) {
        this.drawText(String.valueOf(number), x, y, bold, size);
    }

    /**
     * Leaves the land battle and begins the space battle against the current square's enemy, whose
     * kind picks the enemy sprite.
     */
    final void encounter() {
        this.battle.pause();
        this.world.tileType = this.world.tileTypes[this.world.position];
        this.battleScreen.setup(this.world.enemyShields[this.world.position], this.world.enemyForces[this.world.position]);
        this.onLand = false;
    }

    /** Moves to the next square, after the last back to the first, and begins its encounter. */
    private void nextEncounter() {
        this.world.position = (this.world.position + 1) % this.world.tileTypes.length;
        this.encounter();
    }
}
