/*
 * Runs one real-time skirmish between a player-steered squad entering from the left and a
 * computer-steered squad entering from the right, on a field laid out in 20-pixel cells with a
 * 40-pixel sky band at the top. The owner calls start, then update once per tick, paint once per
 * frame, and forwards key presses and releases; keyPressed returns the outcome once the battle has
 * ended or the player has retreated. Each side is steered by moving one target point; moveSoldiers
 * walks the soldiers toward formation spots around that point. Shots, melee rolls and obstacle
 * collisions decide deaths, and troop counts flow back into the world's state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Soldier state lives in parallel arrays indexed by slot. Slots 0 to 11 are the squad on the
 * field: soldiers 2k and 2k+1 form row k, with the odd one standing 10 pixels to the right.
 * Position arrays have 36 entries because slots 12 to 35 keep the last two wiped-out formations,
 * which are drawn as bodies. Only the first soldierCount slots fight, get hit or are counted.
 */
final class Battle {
    private GameCanvas canvas;
    /**
     * Enemy troops left, including those on the field. Each death lowers it, clamped at zero, and
     * a new wave revives only the slots whose index is below it.
     */
    private int enemyCount;
    /**
     * Friendly troops left, seeded from the world's troop count by start and written back to the
     * world when the battle is left.
     */
    private int friendlyCount;
    /**
     * Set by enemyAim when enough enemies have a clear line of fire. enemyPosition reads it to
     * choose between holding range and closing in.
     */
    private boolean enemyHasTarget;
    /**
     * The eight lag flags are cleared and rebuilt on every moveSoldiers call. A flag is true when
     * some live soldier is more than 25 pixels short of its formation spot in that direction, and
     * while it is set the matching target point is not moved further that way. This stops the
     * target from running ahead of the troops.
     */
    private boolean friendlyLagUp;
    private boolean friendlyLagDown;
    private boolean friendlyLagLeft;
    private boolean friendlyLagRight;
    private boolean enemyLagUp;
    private boolean enemyLagLeft;
    private boolean enemyLagDown;
    private boolean enemyLagRight;
    /**
     * Counts down from 50 after a wave deploys. While it is above zero, neither side can fire, the
     * player's direction keys are ignored and the walk animation runs on its own.
     */
    private int friendlyEntryTimer;
    private int enemyEntryTimer;
    /**
     * Set to 10 when a volley fires and lowered by one in each drawMuzzleFlashes call, so it
     * counts painted frames rather than ticks. Above 4 it holds the player's squad still and shows
     * the firing pose. Any direction key zeroes it at once.
     */
    private int friendlyFlash;
    private int enemyFlash;
    /**
     * Ticks left before the side may fire again. It is set to 50 per volley, lowered once per
     * running update, and also used as the reload bar's width in pixels.
     */
    private int friendlyReload;
    private int enemyReload;
    /**
     * Anchor of the friendly formation, moved by the direction keys. A value below -20 means the
     * squad has walked off the left edge, which update treats as a retreat.
     */
    private int friendlyTargetX;
    private int friendlyTargetY;
    /**
     * Zero when the soldier is free. While the soldier is in contact with an enemy it cycles from
     * 1 to 5, which selects the struggle frame. A nonzero value also stops the soldier from moving
     * or shooting.
     */
    private int[] friendlyMelee;
    /**
     * Entries 0 to 11 hold the live formation, 12 to 23 the previous one and 24 to 35 the one
     * before that. start parks the history entries at -50 so they are drawn off-screen.
     */
    private int[] friendlyX;
    private int[] friendlyY;
    private boolean[] friendlyDead;
    /**
     * Ticks since death, capped at 5. drawSoldiers uses it to choose one of three falling frames
     * and to slide the body by that many pixels.
     */
    private int[] friendlyDeathFrame;
    private int[] enemyMelee;
    private int enemyTargetX;
    private int enemyTargetY;
    private int[] enemyX;
    private int[] enemyY;
    private boolean[] enemyDead;
    private int[] enemyDeathFrame;
    private boolean battleOver;
    public boolean retreat;
    /**
     * Countdown that paces the enemy's aiming and moving on some tile types. It starts at the
     * field's default of zero, so the first tick rearms it.
     */
    private int aiTimer;
    /**
     * Shot slots, 18 per side. A friendly volley writes slots 0 to 5, one per soldier pair. The
     * enemy keeps its last three volleys by shifting 0 to 5 into 6 to 11 and 6 to 11 into 12 to
     * 17.
     */
    private int[] friendlyShotX;
    private int[] friendlyShotY;
    /**
     * True when the slot is not in flight. start sets every slot to true, and hits, obstacles,
     * leaving the screen and wave resets set it again.
     */
    private boolean[] friendlyShotDone;
    private int[] enemyShotX;
    private int[] enemyShotY;
    private boolean[] enemyShotDone;
    /**
     * Zero means no obstacle. Types 1, 2 and 4 block movement and shots; types 3, 5 and 6 are only
     * drawn. Slots 0 and 1 can only hold 0, 1, 2 or 4, and slots 2 to 4 can only hold 0, 3, 5 or
     * 6.
     */
    private int[] obstacleType;
    private int[] obstacleCol;
    private int[] obstacleRow;
    /**
     * While a side has no ammo, this cycles 3, 2, 1, 0. The soldiers take a double step on the
     * tick it is rearmed, and the target moves two pixels on the tick it reaches zero.
     */
    private int friendlyRushTimer;
    private int enemyRushTimer;
    private int enemyAmmo;
    private int friendlyAmmo;
    /**
     * Walk animation counter. It is lowered by 2 on each tick the side moves, and drawSoldiers
     * wraps it from below zero back to 10. Values below 5 pick one walk frame, and higher values
     * pick the other.
     */
    private int friendlyFrame;
    private int enemyFrame;
    /**
     * X of the last friendly shooter in the odd and the even column. Every soldier in a column
     * stands at the same x, so one value per column positions all of that column's flashes.
     */
    private int oddMuzzleX;
    private int evenMuzzleX;
    /**
     * Direction keys currently held, set by keyPressed and cleared by keyReleased. update reads
     * them every tick, so holding a key keeps the squad moving.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean upHeld;
    private boolean downHeld;
    /**
     * Movement intents for the enemy target. They are cleared at the top of enemyAi each tick, and
     * then set by the dodge, aim and positioning helpers.
     */
    private boolean enemyMoveLeft;
    private boolean enemyMoveRight;
    private boolean enemyMoveUp;
    private boolean enemyMoveDown;
    /**
     * How many live enemies had a clear line to a friendly soldier at the last enemyAim call.
     * keyPressed uses it to fire back when the player shoots.
     */
    private int enemyAimCount;
    /**
     * Current dodge direction: 0 for none, 1 for down, 2 for up. It persists between ticks so that
     * a dodge keeps going until no shot threatens.
     */
    private int enemyDodge;
    /**
     * Starts true, so paint, update, the key handlers and every helper do nothing until start has
     * finished setting up.
     */
    private boolean paused = true;
    /**
     * Ticks, starting from 20, that must pass after the battle ends or a retreat begins before a
     * key press leaves the battle.
     */
    public int exitDelay;
    /**
     * Number of slots per side that take part, from 2 to 12, chosen from the screen height in
     * start.
     */
    private char soldierCount;

    /**
     * Allocates fixed-size arrays only. start must run before the battle can be drawn or updated.
     */
    public Battle(GameCanvas canvas) {
        this.canvas = canvas;
        this.friendlyX = new int[36];
        this.friendlyY = new int[36];
        this.friendlyDead = new boolean[12];
        this.friendlyDeathFrame = new int[12];
        this.friendlyMelee = new int[12];
        this.enemyX = new int[36];
        this.enemyY = new int[36];
        this.enemyDead = new boolean[12];
        this.enemyDeathFrame = new int[12];
        this.enemyMelee = new int[12];
        this.obstacleType = new int[5];
        this.obstacleCol = new int[5];
        this.obstacleRow = new int[5];
        this.friendlyShotX = new int[18];
        this.friendlyShotY = new int[18];
        this.friendlyShotDone = new boolean[18];
        this.enemyShotX = new int[18];
        this.enemyShotY = new int[18];
        this.enemyShotDone = new boolean[18];
    }

    /**
     * Sets up a new battle against the given number of enemies. Screen height picks the squad
     * size: sizeClass is the number of 20-pixel rows minus 2. For example, a 120-pixel screen
     * gives 4 and so six soldiers per side, and a 160-pixel screen gives 6 and so twelve. Simple
     * graphics always uses four.
     */
    public final void start(int enemies) {
        // Pausing first keeps paint, update and key handling inert while the fields below are
        // being rewritten.
        this.paused = true;
        this.soldierCount = 2;
        this.exitDelay = 20;
        this.enemyCount = enemies;
        this.friendlyCount = this.canvas.world.troops;
        int sizeClass = this.canvas.screenHeight / 20 - 2;
        if (sizeClass == 2) {
            this.soldierCount = 4;
        }

        if (sizeClass == 3) {
            this.soldierCount = 4;
        }

        if (sizeClass == 4) {
            this.soldierCount = 6;
        }

        if (sizeClass == 5) {
            this.soldierCount = 10;
        }

        if (sizeClass >= 6) {
            this.soldierCount = 12;
        }

        this.enemyHasTarget = false;
        if (this.canvas.simpleGraphics) {
            this.soldierCount = 4;
        }

        // Every slot starts dead and off-screen. The first update then finds each side wiped out
        // and deploys a fresh wave for both.
        for (int index = 0; index < 12; ++index) {
            this.friendlyDead[index] = true;
            this.enemyDead[index] = true;
            this.enemyX[index] = -30;
            this.friendlyX[index] = -30;
        }

        // The random values are taken through Math.abs of a remainder, so each lies between 0 and
        // the divisor minus one. The column formula needs the screen to be more than four cells
        // wide, and the row formulas need more than three rows, or the divisor is zero and an
        // ArithmeticException is thrown. Slot 0 is always rolled. On screens with a sizeClass of
        // at most 4, slot 1 stays empty.
        for (int index = 0; index < 2; ++index) {
            if (sizeClass <= 4 && index != 0) {
                this.obstacleType[index] = 0;
            } else {
                this.obstacleType[index] = Math.abs(this.canvas.random.nextInt() % 4);
                if (this.obstacleType[index] == 3) {
                    this.obstacleType[index] = 4;
                }

                // Column lies between 2 and cols minus 3. For example, a 176-pixel-wide screen has
                // 8 columns, which gives columns 2 to 5.
                this.obstacleCol[index] = 2 + Math.abs(this.canvas.random.nextInt() % (this.canvas.screenWidth / 20 - 4));
                this.obstacleRow[index] = 3 + Math.abs(this.canvas.random.nextInt() % (this.canvas.screenHeight / 20 - 3));
            }
        }

        // The last three slots map rolls 1 and 2 to types 5 and 6, so they only ever hold
        // non-blocking types. They start one row lower than the first two slots.
        for (int index = 2; index < 5; ++index) {
            this.obstacleType[index] = Math.abs(this.canvas.random.nextInt() % 4);
            if (this.obstacleType[index] == 1) {
                this.obstacleType[index] = 5;
            }

            if (this.obstacleType[index] == 2) {
                this.obstacleType[index] = 6;
            }

            this.obstacleCol[index] = 2 + Math.abs(this.canvas.random.nextInt() % (this.canvas.screenWidth / 20 - 4));
            this.obstacleRow[index] = 4 + Math.abs(this.canvas.random.nextInt() % (this.canvas.screenHeight / 20 - 2));
        }

        // obstacles sharing a cell are moved off the field
        for (int index = 0; index < 5; ++index) {
            for (int other = 0; other < 5; ++other) {
                if (index != other && this.obstacleCol[index] == this.obstacleCol[other] && this.obstacleRow[index] == this.obstacleRow[other]) {
                    this.obstacleRow[index] = -5;
                    this.obstacleType[index] = 0;
                }
            }
        }

        this.friendlyReload = 0;
        this.enemyReload = 0;

        for (int index = 0; index < 18; ++index) {
            this.friendlyShotDone[index] = true;
            this.enemyShotDone[index] = true;
        }

        // Both animation counters begin at 10, the top of their cycle.
        this.friendlyFrame = 10;
        this.enemyFrame = 10;
        // paused is still true at this point, so resetTroops returns at once. Troops are actually
        // placed by the first update.
        this.resetTroops(true, true);
        this.retreat = false;
        this.battleOver = false;
        this.enemyMoveLeft = false;
        this.enemyMoveRight = false;
        this.enemyMoveUp = false;
        this.enemyMoveDown = false;
        this.friendlyRushTimer = 0;
        this.enemyRushTimer = 0;

        // History slots start off-screen so drawSoldiers draws no bodies until a formation has
        // been wiped out.
        for (int index = 12; index < 36; ++index) {
            this.enemyX[index] = -50;
            this.friendlyX[index] = -50;
            this.enemyY[index] = -50;
            this.friendlyY[index] = -50;
        }

        this.paused = false;
    }

    public final void pause() {
        this.paused = true;
    }

    /**
     * Draws back to front: ground and obstacles, reload bars, soldiers, muzzle flashes, ammo and
     * shots, and finally the text. Later layers overlap earlier ones.
     */
    public final void paint(Graphics graphics) {
        if (this.paused) {
            return;
        }
        // Flat colours replace the tiled terrain. Only obstacles of the blocking types 1, 2 and 4
        // are drawn, as plain brown squares.
        if (this.canvas.simpleGraphics) {
            graphics.setColor(145, 227, 255);
            graphics.fillRect(0, 0, this.canvas.screenWidth, 40);
            graphics.setColor(133, 102, 86);
            graphics.fillRect(0, 40, this.canvas.screenWidth, this.canvas.screenHeight);
            graphics.setColor(99, 73, 55);

            for (int index = 0; index < 5; ++index) {
                if (this.obstacleType[index] != 0 && this.obstacleType[index] != 3 && this.obstacleType[index] != 5 && this.obstacleType[index] != 6) {
                    graphics.fillRect(this.obstacleCol[index] * 20, this.obstacleRow[index] * 20, 20, 20);
                }
            }
        } else {
            this.drawTerrain(graphics);
        }

        this.drawReloadBars(graphics);
        this.drawSoldiers(graphics);
        this.drawMuzzleFlashes(graphics);
        this.drawAmmoAndShots(graphics);
        this.drawStatus(graphics);
    }

    /**
     * Advances one tick and always returns 0. While both sides have troops, it runs the AI,
     * movement, player input, shots, melee and hits in that order. Once either count reaches zero,
     * it sets battleOver. After the battle is over or a retreat has begun, it only counts
     * exitDelay down.
     */
    public final int update() {
        if (this.paused) {
            return 0;
        }
        // When the session asks for a restart and no friendly troops remain, the world is taken
        // out of play and the request is consumed. The battle keeps ticking.
        if (this.canvas.session.restartRequested && this.friendlyCount <= 0) {
            this.canvas.world.setPlaying(false);
            this.canvas.session.restartRequested = false;
        }

        // Death animations advance for every slot, even after the battle has ended, so bodies
        // finish falling.
        for (int index = 0; index < this.soldierCount; ++index) {
            if (this.enemyDeathFrame[index] < 5) {
                ++this.enemyDeathFrame[index];
            }

            if (this.friendlyDeathFrame[index] < 5) {
                ++this.friendlyDeathFrame[index];
            }
        }

        if (!this.battleOver && !this.retreat) {
            if (this.enemyCount > 0 && this.friendlyCount > 0) {
                if (this.friendlyReload > 0) {
                    --this.friendlyReload;
                }

                if (this.enemyReload > 0) {
                    --this.enemyReload;
                }

                // A side whose every fighting slot is dead gets a new wave from its remaining
                // count. Because the count check above passed, the new wave has at least one
                // soldier.
                boolean allFriendlyDead = true;

                for (int index = 0; index < this.soldierCount; ++index) {
                    if (!this.friendlyDead[index]) {
                        allFriendlyDead = false;
                        break;
                    }
                }

                if (allFriendlyDead) {
                    this.resetTroops(true, false);
                }

                boolean allEnemyDead = true;

                for (int index = 0; index < this.soldierCount; ++index) {
                    if (!this.enemyDead[index]) {
                        allEnemyDead = false;
                        break;
                    }
                }

                if (allEnemyDead) {
                    this.resetTroops(false, true);
                }

                // enemyAi runs before moveSoldiers, so the enemy reads the lag flags from the
                // previous tick. The player-input code below reads the flags just rebuilt.
                this.enemyAi();
                this.moveSoldiers();
                // The left key has no edge check, so walking the target off the left edge is how
                // the player retreats.
                if (this.friendlyTargetX < -20) {
                    this.retreat = true;
                }

                // During entry the walk animation runs even though input is ignored.
                if (this.friendlyEntryTimer > 0) {
                    this.friendlyFrame -= 2;
                }

                // needsFrame makes sure the animation steps only once per tick when two direction
                // keys are held together.
                boolean needsFrame = true;
                // Each direction moves the target one pixel, or two when the side is out of ammo
                // and the rush timer has just reached zero. Movement is refused while that
                // direction lags, during entry, or in the first part of a muzzle flash.
                if (!this.friendlyLagLeft && this.leftHeld && this.friendlyEntryTimer <= 0 && this.friendlyFlash <= 4) {
                    this.friendlyFrame -= 2;
                    needsFrame = false;
                    if (this.friendlyAmmo <= 0 && this.friendlyRushTimer <= 0) {
                        this.friendlyTargetX -= 2;
                    } else {
                        --this.friendlyTargetX;
                    }
                }

                if (!this.friendlyLagRight && this.rightHeld && this.friendlyEntryTimer <= 0 && this.friendlyFlash <= 4) {
                    if (needsFrame) {
                        this.friendlyFrame -= 2;
                        needsFrame = false;
                    }

                    // Rightward movement stops once any live soldier in the twelve slots is within
                    // 20 pixels of the right edge.
                    boolean roomRight = true;

                    for (int index = 0; index < 12; ++index) {
                        if (!this.friendlyDead[index] && this.friendlyX[index] >= this.canvas.screenWidth - 20) {
                            roomRight = false;
                        }
                    }

                    if (roomRight) {
                        if (this.friendlyAmmo <= 0 && this.friendlyRushTimer <= 0) {
                            this.friendlyTargetX += 2;
                        } else {
                            ++this.friendlyTargetX;
                        }
                    }
                }

                if (!this.friendlyLagUp && this.upHeld && this.friendlyEntryTimer <= 0 && this.friendlyFlash <= 4) {
                    if (needsFrame) {
                        this.friendlyFrame -= 2;
                        needsFrame = false;
                    }

                    // The target may rise to -10. Soldiers cannot follow it above y 40, since
                    // moveSoldiers and isBlocked keep them out of the sky band.
                    if (this.friendlyTargetY > -10) {
                        if (this.friendlyAmmo <= 0 && this.friendlyRushTimer <= 0) {
                            this.friendlyTargetY -= 2;
                        } else {
                            --this.friendlyTargetY;
                        }
                    }
                }

                if (!this.friendlyLagDown && this.downHeld && this.friendlyEntryTimer <= 0 && this.friendlyFlash <= 4) {
                    if (needsFrame) {
                        this.friendlyFrame -= 2;
                    }

                    if (this.friendlyTargetY < this.canvas.screenHeight - 20) {
                        if (this.friendlyAmmo <= 0 && this.friendlyRushTimer <= 0) {
                            this.friendlyTargetY += 2;
                        } else {
                            ++this.friendlyTargetY;
                        }
                    }
                }

                // Shots travel 3 pixels per tick: friendly shots rightward and enemy shots
                // leftward. A friendly shot is retired once past the right edge and an enemy shot
                // once left of -10.
                for (int shot = 0; shot < 18; ++shot) {
                    if (this.friendlyShotX[shot] > this.canvas.screenWidth) {
                        this.friendlyShotDone[shot] = true;
                    }

                    if (!this.friendlyShotDone[shot]) {
                        this.friendlyShotX[shot] += 3;
                    }

                    if (!this.enemyShotDone[shot]) {
                        this.enemyShotX[shot] -= 3;
                    }

                    if (this.enemyShotX[shot] < -10) {
                        this.enemyShotDone[shot] = true;
                    }
                }

                // Melee counters are cleared for any soldier no longer touching a live opponent.
                // Contact means the friendly's corner lies within 5 pixels to the left or top, or
                // 10 pixels to the right or bottom, of the enemy's corner.
                for (int friend = 0; friend < this.soldierCount; ++friend) {
                    boolean engaged = false;
                    if (this.friendlyMelee[friend] != 0 && !this.friendlyDead[friend]) {
                        for (int foe = 0; foe < this.soldierCount; ++foe) {
                            if (!this.enemyDead[foe] && this.friendlyY[friend] < this.enemyY[foe] + 10 && this.friendlyY[friend] > this.enemyY[foe] - 5 && this.friendlyX[friend] < this.enemyX[foe] + 10
                                    && this.friendlyX[friend] > this.enemyX[foe] - 5) {
                                engaged = true;
                            }
                        }

                        if (!engaged) {
                            this.friendlyMelee[friend] = 0;
                        }
                    }
                }

                for (int foe = 0; foe < this.soldierCount; ++foe) {
                    boolean engaged = false;
                    if (this.enemyMelee[foe] != 0 && !this.enemyDead[foe]) {
                        for (int friend = 0; friend < this.soldierCount; ++friend) {
                            if (!this.friendlyDead[friend] && this.friendlyY[friend] < this.enemyY[foe] + 10 && this.friendlyY[friend] > this.enemyY[foe] - 5 && this.friendlyX[friend] < this.enemyX[foe] + 10
                                    && this.friendlyX[friend] > this.enemyX[foe] - 5) {
                                engaged = true;
                            }
                        }

                        if (!engaged) {
                            this.enemyMelee[foe] = 0;
                        }
                    }
                }

                // Each touching pair rolls 0 to 149 every tick. A roll of 1 kills the friendly, a
                // roll of 2 kills the enemy and adds a world kill, and any other roll advances
                // both struggle counters, wrapping 6 back to 1. For a pair that stays in contact,
                // each death is therefore a 1-in-150 chance per tick.
                for (int friend = 0; friend < this.soldierCount; ++friend) {
                    for (int foe = 0; foe < this.soldierCount; ++foe) {
                        if (!this.enemyDead[foe] && !this.friendlyDead[friend] && this.friendlyY[friend] < this.enemyY[foe] + 10 && this.friendlyY[friend] > this.enemyY[foe] - 5 && this.friendlyX[friend] < this.enemyX[foe] + 10
                                && this.friendlyX[friend] > this.enemyX[foe] - 5) {
                            int roll = Math.abs(this.canvas.random.nextInt() % 150);
                            if (roll == 1) {
                                this.friendlyMelee[friend] = 0;
                                this.enemyMelee[foe] = 0;
                                this.friendlyDead[friend] = true;
                                this.friendlyDeathFrame[friend] = 0;
                                --this.friendlyCount;
                                if (this.friendlyCount < 0) {
                                    this.friendlyCount = 0;
                                }
                            } else if (roll == 2) {
                                this.friendlyMelee[friend] = 0;
                                this.enemyMelee[foe] = 0;
                                this.enemyDeathFrame[foe] = 0;
                                this.enemyDead[foe] = true;
                                ++this.canvas.world.kills;
                                --this.enemyCount;
                                if (this.enemyCount < 0) {
                                    this.enemyCount = 0;
                                }
                            } else {
                                ++this.enemyMelee[foe];
                                ++this.friendlyMelee[friend];
                                if (this.enemyMelee[foe] > 5) {
                                    this.enemyMelee[foe] = 1;
                                }

                                if (this.friendlyMelee[friend] > 5) {
                                    this.friendlyMelee[friend] = 1;
                                }
                            }
                        }
                    }
                }

                // A friendly shot hits the first live enemy whose 12-by-14 box strictly contains
                // the shot's point, and the shot stops there. A shot also stops when its point
                // lies strictly inside a cell of a blocking obstacle, which is tested as the
                // cell's corner lying less than 20 pixels up and left of the point.
                for (int shot = 0; shot < 18; ++shot) {
                    if (!this.friendlyShotDone[shot]) {
                        for (int foe = 0; foe < this.soldierCount; ++foe) {
                            if (!this.enemyDead[foe] && this.friendlyShotY[shot] < this.enemyY[foe] + 14 && this.friendlyShotY[shot] > this.enemyY[foe] && this.friendlyShotX[shot] < this.enemyX[foe] + 12 && this.friendlyShotX[shot] > this.enemyX[foe]) {
                                this.friendlyShotDone[shot] = true;
                                this.enemyDead[foe] = true;
                                this.enemyDeathFrame[foe] = 0;
                                ++this.canvas.world.kills;
                                --this.enemyCount;
                                if (this.enemyCount < 0) {
                                    this.enemyCount = 0;
                                }
                                break;
                            }
                        }

                        for (int obstacle = 0; obstacle < 5; ++obstacle) {
                            if (this.obstacleRow[obstacle] * 20 < this.friendlyShotY[shot] && this.obstacleRow[obstacle] * 20 > this.friendlyShotY[shot] - 20 && this.obstacleCol[obstacle] * 20 < this.friendlyShotX[shot]
                                    && this.obstacleCol[obstacle] * 20 > this.friendlyShotX[shot] - 20) {
                                if (this.obstacleType[obstacle] == 1) {
                                    this.friendlyShotDone[shot] = true;
                                }

                                if (this.obstacleType[obstacle] == 2) {
                                    this.friendlyShotDone[shot] = true;
                                }

                                if (this.obstacleType[obstacle] == 4) {
                                    this.friendlyShotDone[shot] = true;
                                }
                            }
                        }
                    }
                }

                // Enemy shots hit friendly soldiers by the same box and obstacle tests. They don't
                // change the kill count.
                for (int shot = 0; shot < 18; ++shot) {
                    if (!this.enemyShotDone[shot]) {
                        for (int friend = 0; friend < this.soldierCount; ++friend) {
                            if (!this.friendlyDead[friend] && this.enemyShotY[shot] < this.friendlyY[friend] + 14 && this.enemyShotY[shot] > this.friendlyY[friend] && this.enemyShotX[shot] < this.friendlyX[friend] + 12 && this.enemyShotX[shot] > this.friendlyX[friend]) {
                                this.enemyShotDone[shot] = true;
                                this.friendlyDead[friend] = true;
                                this.friendlyDeathFrame[friend] = 0;
                                --this.friendlyCount;
                                if (this.friendlyCount < 0) {
                                    this.friendlyCount = 0;
                                }
                                break;
                            }
                        }

                        for (int obstacle = 0; obstacle < 5; ++obstacle) {
                            if (this.obstacleRow[obstacle] * 20 < this.enemyShotY[shot] && this.obstacleRow[obstacle] * 20 > this.enemyShotY[shot] - 20 && this.obstacleCol[obstacle] * 20 < this.enemyShotX[shot]
                                    && this.obstacleCol[obstacle] * 20 > this.enemyShotX[shot] - 20) {
                                if (this.obstacleType[obstacle] == 1) {
                                    this.enemyShotDone[shot] = true;
                                }

                                if (this.obstacleType[obstacle] == 2) {
                                    this.enemyShotDone[shot] = true;
                                }

                                if (this.obstacleType[obstacle] == 4) {
                                    this.enemyShotDone[shot] = true;
                                }
                            }
                        }
                    }
                }

                return 0;
            }

            // One side's count has reached zero, so the fight ends and later ticks only count
            // exitDelay down.
            this.battleOver = true;
            return 0;
        }

        if (this.exitDelay > 0) {
            --this.exitDelay;
        }

        return 0;
    }

    /**
     * Returns 0 while the battle continues. After a retreat, once exitDelay has run out, any key
     * stores the surviving troops and returns the friendly count. The retreat check comes first.
     * After the battle ends, once the delay has run out, any key stores the troops and returns -1.
     */
    public final int keyPressed(int keyCode) {
        if (this.paused) {
            return 0;
        }
        if (this.retreat && this.exitDelay <= 0) {
            // Outside battle types 4 and 8, the surviving enemies are written back to the world at
            // the current position, so they remain there after the retreat.
            if (this.canvas.world.battleType != 4 && this.canvas.world.battleType != 8) {
                this.canvas.world.enemyForces[this.canvas.world.position] = this.enemyCount;
            }

            this.canvas.world.troops = this.friendlyCount;
            return this.friendlyCount;
        }
        if (this.battleOver && this.exitDelay <= 0) {
            this.canvas.world.troops = this.friendlyCount;
            return -1;
        }
        // Keys 5 and 0 fire when the player has ammo, neither side is still entering, and the
        // reload has finished. Each volley uses one of the five rounds a wave starts with.
        if (!this.battleOver && !this.retreat && (keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM0) && this.friendlyAmmo > 0 && this.friendlyEntryTimer <= 0 && this.enemyEntryTimer <= 0 && this.friendlyReload <= 0) {
            --this.friendlyAmmo;
            this.friendlyFlash = 10;
            this.friendlyReload = 50;

            // each pair of soldiers fires one shot, preferring the odd one
            for (int index = 0; index < 12; index += 2) {
                if (!this.friendlyDead[index + 1] && this.friendlyMelee[index + 1] == 0) {
                    this.friendlyShotX[index / 2] = this.friendlyX[index + 1] + 1;
                    this.friendlyShotY[index / 2] = this.friendlyY[index + 1] + 4;
                    // A dead shooter leaves its slot marked as done, so no shot appears. If
                    // neither soldier of the pair qualifies, that slot keeps whatever state it
                    // had.
                    this.friendlyShotDone[index / 2] = this.friendlyDead[index + 1];
                    this.oddMuzzleX = this.friendlyX[index + 1];
                } else if (this.friendlyMelee[index] == 0) {
                    this.friendlyShotX[index / 2] = this.friendlyX[index] + 1;
                    this.friendlyShotY[index / 2] = this.friendlyY[index] + 4;
                    this.friendlyShotDone[index / 2] = this.friendlyDead[index];
                    if (!this.friendlyDead[index]) {
                        this.evenMuzzleX = this.friendlyX[index];
                    }
                }
            }

            // On tile types other than 12 and 13, the enemy fires straight back if any of its
            // soldiers had a clear line at the last AI tick. enemyFire still checks its own ammo
            // and reload.
            if (this.canvas.world.tileTypes[this.canvas.world.position] != 12 && this.canvas.world.tileTypes[this.canvas.world.position] != 13 && this.enemyAimCount != 0) {
                this.enemyFire();
            }
        }

        // Direction keys and the digit keys 2, 4, 6 and 8 cancel the muzzle flash, so the squad
        // can move at once instead of waiting for the flash to fade below 5.
        int gameAction = this.canvas.getGameAction(keyCode);
        if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT || gameAction == Canvas.UP || gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM8) {
            this.friendlyFlash = 0;
        }

        if (gameAction == Canvas.LEFT) {
            this.leftHeld = true;
        }

        if (gameAction == Canvas.RIGHT) {
            this.rightHeld = true;
        }

        if (gameAction == Canvas.UP) {
            this.upHeld = true;
        }

        if (gameAction == Canvas.DOWN) {
            this.downHeld = true;
        }

        return 0;
    }

    /**
     * Clears the held flag for a released direction. Keys that are not directions are ignored.
     */
    public final void keyReleased(int keyCode) {
        if (this.paused) {
            return;
        }
        int gameAction = this.canvas.getGameAction(keyCode);
        if (gameAction == Canvas.LEFT) {
            this.leftHeld = false;
        }

        if (gameAction == Canvas.RIGHT) {
            this.rightHeld = false;
        }

        if (gameAction == Canvas.UP) {
            this.upHeld = false;
        }

        if (gameAction == Canvas.DOWN) {
            this.downHeld = false;
        }
    }

    /**
     * Builds a 20-pixel horizon tile and a 20-pixel ground tile by drawing the sheet at a negative
     * offset into a blank image, which copies just one cell. It then tiles the horizon along y 20
     * and the ground from row 2 down. The anchor 20 is TOP combined with LEFT. Both tiles are
     * recreated on every paint.
     */
    private void drawTerrain(Graphics graphics) {
        if (this.paused) {
            return;
        }
        int cols = this.canvas.screenWidth / 20;
        int rows = this.canvas.screenHeight / 20;
        graphics.setColor(145, 227, 255);
        graphics.fillRect(0, 0, this.canvas.screenWidth, 40);
        Image horizonTile = Image.createImage(20, 20);
        horizonTile.getGraphics().drawImage(this.canvas.images[1], -130, -20, 20);

        for (int col = 0; col <= cols; ++col) {
            graphics.drawImage(horizonTile, col * 20, 20, 20);
        }

        Image groundTile = Image.createImage(20, 20);
        groundTile.getGraphics().drawImage(this.canvas.images[1], -90, 0, 20);

        for (int col = 0; col <= cols; ++col) {
            for (int row = 2; row <= rows; ++row) {
                graphics.drawImage(groundTile, col * 20, row * 20, 20);
            }
        }

        // The clip confines each draw to the obstacle's own cell, so the shifted sheet shows just
        // one 20-pixel cell. Types 5 and 6 are taken from the sheet's second row. Type 0 and
        // removed obstacles draw nothing visible.
        for (int index = 0; index < 5; ++index) {
            graphics.setClip(this.obstacleCol[index] * 20, this.obstacleRow[index] * 20, 20, 20);
            if (this.obstacleType[index] == 1) {
                graphics.drawImage(this.canvas.images[1], this.obstacleCol[index] * 20 - 110, this.obstacleRow[index] * 20, 20);
            }

            if (this.obstacleType[index] == 2) {
                graphics.drawImage(this.canvas.images[1], this.obstacleCol[index] * 20 - 130, this.obstacleRow[index] * 20, 20);
            }

            if (this.obstacleType[index] == 3) {
                graphics.drawImage(this.canvas.images[1], this.obstacleCol[index] * 20 - 150, this.obstacleRow[index] * 20, 20);
            }

            if (this.obstacleType[index] == 4) {
                graphics.drawImage(this.canvas.images[1], this.obstacleCol[index] * 20 - 170, this.obstacleRow[index] * 20, 20);
            }

            if (this.obstacleType[index] == 5) {
                graphics.drawImage(this.canvas.images[1], this.obstacleCol[index] * 20 - 90, this.obstacleRow[index] * 20 - 20, 20);
            }

            if (this.obstacleType[index] == 6) {
                graphics.drawImage(this.canvas.images[1], this.obstacleCol[index] * 20 - 110, this.obstacleRow[index] * 20 - 20, 20);
            }
        }

        // The full-screen clip is restored so that the layers drawn afterwards are not cut to the
        // last obstacle cell.
        graphics.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
    }

    /**
     * Every sprite comes from the same sheet. A 19-pixel clip at the soldier's position and a
     * horizontal offset in steps of 20 pick the frame. Friendly frames are read 21 pixels down the
     * sheet and enemy frames 41 pixels down.
     */
    private void drawSoldiers(Graphics graphics) {
        if (this.paused) {
            return;
        }
        // Bodies from the two saved formations are drawn every frame with the final fallen frame.
        // Enemy bodies are shifted 5 pixels right and friendly bodies 5 pixels left.
        for (int index = 12; index < 36; ++index) {
            graphics.setClip(this.enemyX[index] + 5, this.enemyY[index], 19, 19);
            graphics.drawImage(this.canvas.images[3], this.enemyX[index] + 5 - 100, this.enemyY[index] - 41, 20);
            graphics.setClip(this.friendlyX[index] - 5, this.friendlyY[index], 19, 19);
            graphics.drawImage(this.canvas.images[3], this.friendlyX[index] - 5 - 100, this.friendlyY[index] - 21, 20);
        }

        // A falling soldier shows one frame for death ticks 0 and 1, another for 2 to 4, and the
        // fallen frame at 5. Friendly bodies drift left and enemy bodies drift right by one pixel
        // per tick.
        for (int index = 0; index < this.soldierCount; ++index) {
            if (this.friendlyDead[index]) {
                graphics.setClip(this.friendlyX[index] - this.friendlyDeathFrame[index], this.friendlyY[index], 19, 19);
                if (this.friendlyDeathFrame[index] < 2) {
                    graphics.drawImage(this.canvas.images[3], this.friendlyX[index] - this.friendlyDeathFrame[index] - 140, this.friendlyY[index] - 21, 20);
                } else if (this.friendlyDeathFrame[index] < 5) {
                    graphics.drawImage(this.canvas.images[3], this.friendlyX[index] - this.friendlyDeathFrame[index] - 120, this.friendlyY[index] - 21, 20);
                } else {
                    graphics.drawImage(this.canvas.images[3], this.friendlyX[index] - this.friendlyDeathFrame[index] - 100, this.friendlyY[index] - 21, 20);
                }
            }

            if (this.enemyDead[index]) {
                graphics.setClip(this.enemyX[index] + this.enemyDeathFrame[index], this.enemyY[index], 19, 19);
                if (this.enemyDeathFrame[index] < 2) {
                    graphics.drawImage(this.canvas.images[3], this.enemyX[index] + this.enemyDeathFrame[index] - 140, this.enemyY[index] - 41, 20);
                } else if (this.enemyDeathFrame[index] < 5) {
                    graphics.drawImage(this.canvas.images[3], this.enemyX[index] + this.enemyDeathFrame[index] - 120, this.enemyY[index] - 41, 20);
                } else {
                    graphics.drawImage(this.canvas.images[3], this.enemyX[index] + this.enemyDeathFrame[index] - 100, this.enemyY[index] - 41, 20);
                }
            }
        }

        // The walk counter is wrapped here rather than where it is lowered. A value of -2 left by
        // update becomes 10 before the frame is chosen.
        if (this.friendlyFrame < 0) {
            this.friendlyFrame = 10;
        }

        if (this.friendlyFrame < 5) {
            for (int index = 0; index < this.soldierCount; ++index) {
                if (!this.friendlyDead[index]) {
                    graphics.setClip(this.friendlyX[index], this.friendlyY[index], 19, 19);
                    // Fighting soldiers jitter by -1, 0 or 1 pixel, because the remainder keeps
                    // the sign of the random int. Counters 4 and 5 show one struggle frame and 1
                    // to 3 the other.
                    if (this.friendlyMelee[index] != 0) {
                        int shake = this.canvas.random.nextInt() % 2;
                        graphics.setClip(this.friendlyX[index] + shake, this.friendlyY[index], 19, 19);
                        if (this.friendlyMelee[index] > 3) {
                            graphics.drawImage(this.canvas.images[3], this.friendlyX[index] + shake - 80, this.friendlyY[index] - 21, 20);
                        } else {
                            graphics.drawImage(this.canvas.images[3], this.friendlyX[index] + shake - 60, this.friendlyY[index] - 21, 20);
                        }
                    } else if (this.friendlyFlash > 4) {
                        graphics.drawImage(this.canvas.images[3], this.friendlyX[index] - 40, this.friendlyY[index] - 21, 20);
                    } else if (this.friendlyAmmo > 0) {
                        graphics.drawImage(this.canvas.images[3], this.friendlyX[index] - 20, this.friendlyY[index] - 21, 20);
                    } else {
                        // Out of ammo, the squad uses a separate pair of walk frames.
                        graphics.drawImage(this.canvas.images[3], this.friendlyX[index] - 180, this.friendlyY[index] - 21, 20);
                    }
                }
            }
        } else {
            for (int index = 0; index < this.soldierCount; ++index) {
                if (!this.friendlyDead[index]) {
                    graphics.setClip(this.friendlyX[index], this.friendlyY[index], 19, 19);
                    if (this.friendlyMelee[index] != 0) {
                        int shake = this.canvas.random.nextInt() % 2;
                        graphics.setClip(this.friendlyX[index] + shake, this.friendlyY[index], 19, 19);
                        if (this.friendlyMelee[index] > 3) {
                            graphics.drawImage(this.canvas.images[3], this.friendlyX[index] + shake - 80, this.friendlyY[index] - 21, 20);
                        } else {
                            graphics.drawImage(this.canvas.images[3], this.friendlyX[index] + shake - 60, this.friendlyY[index] - 21, 20);
                        }
                    } else if (this.friendlyFlash > 4) {
                        graphics.drawImage(this.canvas.images[3], this.friendlyX[index] - 40, this.friendlyY[index] - 21, 20);
                    } else if (this.friendlyAmmo > 0) {
                        graphics.drawImage(this.canvas.images[3], this.friendlyX[index], this.friendlyY[index] - 21, 20);
                    } else {
                        graphics.drawImage(this.canvas.images[3], this.friendlyX[index] - 160, this.friendlyY[index] - 21, 20);
                    }
                }
            }
        }

        if (this.enemyFrame < 0) {
            this.enemyFrame = 10;
        }

        if (this.enemyFrame < 5) {
            for (int index = 0; index < this.soldierCount; ++index) {
                if (!this.enemyDead[index]) {
                    graphics.setClip(this.enemyX[index], this.enemyY[index], 19, 19);
                    if (this.enemyMelee[index] != 0) {
                        int shake = this.canvas.random.nextInt() % 2;
                        graphics.setClip(this.enemyX[index] + shake, this.enemyY[index], 19, 19);
                        if (this.enemyMelee[index] > 3) {
                            graphics.drawImage(this.canvas.images[3], this.enemyX[index] + shake - 80, this.enemyY[index] - 41, 20);
                        } else {
                            graphics.drawImage(this.canvas.images[3], this.enemyX[index] + shake - 60, this.enemyY[index] - 41, 20);
                        }
                    } else if (this.enemyFlash > 0) {
                        graphics.drawImage(this.canvas.images[3], this.enemyX[index] - 40, this.enemyY[index] - 41, 20);
                    } else if (this.enemyAmmo > 0) {
                        graphics.drawImage(this.canvas.images[3], this.enemyX[index] - 20, this.enemyY[index] - 41, 20);
                    } else {
                        graphics.drawImage(this.canvas.images[3], this.enemyX[index] - 180, this.enemyY[index] - 41, 20);
                    }
                }
            }
        } else {
            for (int index = 0; index < this.soldierCount; ++index) {
                if (!this.enemyDead[index]) {
                    graphics.setClip(this.enemyX[index], this.enemyY[index], 19, 19);
                    if (this.enemyMelee[index] != 0) {
                        int shake = this.canvas.random.nextInt() % 2;
                        graphics.setClip(this.enemyX[index] + shake, this.enemyY[index], 19, 19);
                        if (this.enemyMelee[index] > 3) {
                            graphics.drawImage(this.canvas.images[3], this.enemyX[index] + shake - 80, this.enemyY[index] - 41, 20);
                        } else {
                            graphics.drawImage(this.canvas.images[3], this.enemyX[index] + shake - 60, this.enemyY[index] - 41, 20);
                        }
                    } else if (this.enemyFlash > 0) {
                        graphics.drawImage(this.canvas.images[3], this.enemyX[index] - 40, this.enemyY[index] - 41, 20);
                    } else if (this.enemyAmmo > 0) {
                        graphics.drawImage(this.canvas.images[3], this.enemyX[index], this.enemyY[index] - 41, 20);
                    } else {
                        graphics.drawImage(this.canvas.images[3], this.enemyX[index] - 160, this.enemyY[index] - 41, 20);
                    }
                }
            }
        }

        graphics.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
    }

    /**
     * Draws the muzzle flashes and then lowers each side's flash counter by one, so a flash lasts
     * ten painted frames. Values 10, 9 to 7, 6 to 4 and 3 to 1 pick four frames that are 21 pixels
     * apart.
     */
    private void drawMuzzleFlashes(Graphics graphics) {
        if (this.paused) {
            return;
        }
        if (this.friendlyFlash > 0) {
            for (int index = 0; index < this.soldierCount; ++index) {
                // This mirrors the friendly volley: the odd soldier of each pair flashes, and the
                // even one flashes only when its odd partner is dead. The flash height follows
                // that pair's shot slot.
                if (!this.friendlyDead[index] && this.friendlyMelee[index] == 0 && (index % 2 != 0 || this.friendlyDead[index + 1])) {
                    int muzzleX;
                    if (index % 2 == 0) {
                        muzzleX = this.evenMuzzleX;
                    } else {
                        muzzleX = this.oddMuzzleX;
                    }

                    graphics.setClip(muzzleX + 3, this.friendlyShotY[index / 2] - 5 - 6, 20, 20);
                    if (this.friendlyFlash > 9 && this.friendlyFlash <= 10) {
                        graphics.drawImage(this.canvas.images[3], muzzleX + 3 - 63, this.friendlyShotY[index / 2] - 5 - 6, 20);
                    }

                    if (this.friendlyFlash > 6 && this.friendlyFlash <= 9) {
                        graphics.drawImage(this.canvas.images[3], muzzleX + 3 - 42, this.friendlyShotY[index / 2] - 5 - 6, 20);
                    }

                    if (this.friendlyFlash > 3 && this.friendlyFlash <= 6) {
                        graphics.drawImage(this.canvas.images[3], muzzleX + 3 - 21, this.friendlyShotY[index / 2] - 5 - 6, 20);
                    }

                    if (this.friendlyFlash > 0 && this.friendlyFlash <= 3) {
                        graphics.drawImage(this.canvas.images[3], muzzleX + 3, this.friendlyShotY[index / 2] - 5 - 6, 20);
                    }
                }
            }

            --this.friendlyFlash;
        }

        if (this.enemyFlash > 0) {
            for (int index = 0; index < this.soldierCount; ++index) {
                // On the enemy side the even soldier flashes, and the odd one flashes only when
                // its even partner is dead. The flash is drawn 10 pixels left of the soldier.
                if (!this.enemyDead[index] && (index % 2 != 1 || this.enemyDead[index - 1])) {
                    graphics.setClip(this.enemyX[index] - 10, this.enemyY[index] - 5, 20, 20);
                    if (this.enemyFlash > 9 && this.enemyFlash <= 10) {
                        graphics.drawImage(this.canvas.images[3], this.enemyX[index] - 10 - 63, this.enemyY[index] - 5, 20);
                    }

                    if (this.enemyFlash > 6 && this.enemyFlash <= 9) {
                        graphics.drawImage(this.canvas.images[3], this.enemyX[index] - 10 - 42, this.enemyY[index] - 5, 20);
                    }

                    if (this.enemyFlash > 3 && this.enemyFlash <= 6) {
                        graphics.drawImage(this.canvas.images[3], this.enemyX[index] - 10 - 21, this.enemyY[index] - 5, 20);
                    }

                    if (this.enemyFlash > 0 && this.enemyFlash <= 3) {
                        graphics.drawImage(this.canvas.images[3], this.enemyX[index] - 10, this.enemyY[index] - 5, 20);
                    }
                }
            }

            --this.enemyFlash;
        }

        graphics.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
    }

    /**
     * One 4-by-13 round is drawn per remaining shot, 8 pixels apart at y 15. Friendly rounds run
     * rightward from x 5, and enemy rounds run leftward from 10 pixels short of the right edge.
     */
    private void drawAmmoAndShots(Graphics graphics) {
        if (this.paused) {
            return;
        }
        for (int index = 0; index < this.friendlyAmmo; ++index) {
            graphics.setClip(5 + index * 8, 15, 4, 13);
            graphics.drawImage(this.canvas.images[1], 5 + index * 8 - 149, -34, 20);
        }

        for (int index = 0; index < this.enemyAmmo; ++index) {
            graphics.setClip(this.canvas.screenWidth - 10 - index * 8, 15, 4, 13);
            graphics.drawImage(this.canvas.images[1], this.canvas.screenWidth - 10 - index * 8 - 149, -34, 20);
        }

        graphics.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
        graphics.setColor(0, 0, 0);

        // Each shot in flight is drawn as a 2-by-2 black square, since drawRect with size 1 covers
        // two pixels per side.
        for (int shot = 0; shot < 18; ++shot) {
            if (!this.friendlyShotDone[shot]) {
                graphics.drawRect(this.friendlyShotX[shot], this.friendlyShotY[shot], 1, 1);
            }

            if (!this.enemyShotDone[shot]) {
                graphics.drawRect(this.enemyShotX[shot], this.enemyShotY[shot], 1, 1);
            }
        }
    }

    /**
     * Draws both troop counts at the top. Once the fight has ended or a retreat has begun, the
     * matching message is drawn near the middle of the screen.
     */
    private void drawStatus(Graphics graphics) {
        if (this.paused) {
            return;
        }
        graphics.setColor(100, 0, 0);
        this.canvas.drawText("Enemy:", this.canvas.screenWidth - 60, 1, false, 0);
        this.canvas.drawNumber(this.enemyCount, this.canvas.screenWidth - 21, 1, false, 2);
        graphics.setColor(0, 100, 0);
        this.canvas.drawText("Friendly:", 1, 1, false, 0);
        this.canvas.drawNumber(this.friendlyCount, 52, 1, false, 0);
        if (this.battleOver) {
            graphics.setColor(0, 0, 0);
            this.canvas.drawText("Battle over", this.canvas.screenWidth / 2 - 38, this.canvas.screenHeight / 2, true, 1);
        }

        if (this.retreat) {
            graphics.setColor(0, 0, 0);
            this.canvas.drawText("Retreat!", this.canvas.screenWidth / 2 - 26, this.canvas.screenHeight / 2, true, 1);
        }
    }

    /**
     * Deploys a fresh wave for one or both sides. It restores five rounds and a 50-tick entry, and
     * puts the target back at its start: x 15 for the player, 30 pixels from the right edge for
     * the enemy, at mid height. It ends every melee and clears the shots flying toward the side
     * that is re-entering.
     */
    private void resetTroops(boolean friendly, boolean enemy) {
        if (this.paused) {
            return;
        }
        if (enemy) {
            this.enemyEntryTimer = 50;
            this.enemyAmmo = 5;
            this.enemyTargetX = this.canvas.screenWidth - 30;
            this.enemyTargetY = this.canvas.screenHeight / 2;

            for (int index = 0; index < this.soldierCount; ++index) {
                this.enemyMelee[index] = 0;
                this.friendlyMelee[index] = 0;
            }

            for (int shot = 0; shot < 18; ++shot) {
                this.friendlyShotDone[shot] = true;
            }
        }

        if (friendly) {
            this.friendlyEntryTimer = 50;
            this.friendlyAmmo = 5;
            this.friendlyTargetX = 15;
            this.friendlyTargetY = this.canvas.screenHeight / 2;

            for (int index = 0; index < this.soldierCount; ++index) {
                this.friendlyMelee[index] = 0;
                this.enemyMelee[index] = 0;
            }

            for (int shot = 0; shot < 18; ++shot) {
                this.enemyShotDone[shot] = true;
            }
        }

        // keep the two previous formations in slots 12..23 and 24..35
        if (!friendly || !enemy) {
            for (int index = 0; index < this.soldierCount; ++index) {
                if (friendly) {
                    this.friendlyX[24 + index] = this.friendlyX[12 + index];
                    this.friendlyY[24 + index] = this.friendlyY[12 + index];
                }

                if (enemy) {
                    this.enemyX[24 + index] = this.enemyX[12 + index];
                    this.enemyY[24 + index] = this.enemyY[12 + index];
                }
            }

            for (int index = 0; index < this.soldierCount; ++index) {
                if (friendly) {
                    this.friendlyX[12 + index] = this.friendlyX[index];
                    this.friendlyY[12 + index] = this.friendlyY[index];
                }

                if (enemy) {
                    this.enemyX[12 + index] = this.enemyX[index];
                    this.enemyY[12 + index] = this.enemyY[index];
                }
            }
        }

        // Only slots below the remaining count come back. For example, with 3 troops left and a
        // squad size of 6, slots 0 to 2 are revived and 3 to 5 stay dead. Revived soldiers start
        // just off their own edge, 20 pixels below mid height, and walk in toward the target.
        for (int index = 0; index < this.soldierCount; ++index) {
            if (friendly && index < this.friendlyCount) {
                this.friendlyDead[index] = false;
                this.friendlyX[index] = -25;
                this.friendlyY[index] = this.canvas.screenHeight / 2 + 20;
            }

            if (enemy && index < this.enemyCount) {
                this.enemyDead[index] = false;
                this.enemyX[index] = this.canvas.screenWidth + 20;
                this.enemyY[index] = this.canvas.screenHeight / 2 + 20;
            }
        }
    }

    /**
     * Tells whether a soldier's top-left corner at x, y would be in the sky band, below the lowest
     * walkable row, or overlapping a blocking obstacle. The overlap test accepts an obstacle
     * corner within 15 pixels of x on either side, and from 15 pixels above y to 10 pixels below
     * it.
     */
    private boolean isBlocked(int x, int y) {
        if (this.paused) {
            return false;
        }
        if (y < 40) {
            return true;
        }
        if (y > this.canvas.screenHeight - 20) {
            return true;
        }
        for (int index = 0; index < 5; ++index) {
            if (this.obstacleRow[index] * 20 < y + 10 && this.obstacleRow[index] * 20 > y - 15 && this.obstacleCol[index] * 20 < x + 15 && this.obstacleCol[index] * 20 > x - 15) {
                if (this.obstacleType[index] == 1) {
                    return true;
                }

                if (this.obstacleType[index] == 2) {
                    return true;
                }

                if (this.obstacleType[index] == 4) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Walks every live soldier one step, or two on a rush tick, toward its formation spot. Soldier
     * 2k targets the point target plus 10k pixels down, and soldier 2k+1 targets the same row 10
     * pixels further right. For example, with the target at (15, 64), soldier 4 heads for (15, 84)
     * and soldier 5 heads for (25, 84).
     */
    private void moveSoldiers() {
        if (this.paused) {
            return;
        }
        // Entry timers count down here, once per running update.
        if (this.friendlyEntryTimer > 0) {
            --this.friendlyEntryTimer;
        }

        if (this.enemyEntryTimer > 0) {
            --this.enemyEntryTimer;
        }

        int friendlyStep = 1;
        int enemyStep = 1;
        // out of ammo: every few ticks the soldiers take a double step
        if (this.enemyAmmo <= 0 && this.enemyRushTimer <= 0) {
            enemyStep = 2;
            this.enemyRushTimer = 3;
        }

        if (this.friendlyAmmo <= 0 && this.friendlyRushTimer <= 0) {
            friendlyStep = 2;
            this.friendlyRushTimer = 3;
        }

        // The lag flags are rebuilt from scratch each call, so a direction lags only while a
        // soldier is still too far behind this tick.
        this.friendlyLagDown = false;
        this.friendlyLagLeft = false;
        this.friendlyLagRight = false;
        this.friendlyLagUp = false;
        this.enemyLagDown = false;
        this.enemyLagLeft = false;
        this.enemyLagRight = false;
        this.enemyLagUp = false;
        if (this.friendlyRushTimer > 0) {
            --this.friendlyRushTimer;
        }

        if (this.enemyRushTimer > 0) {
            --this.enemyRushTimer;
        }

        for (int index = 0; index < 12; index += 2) {
            boolean canMove = true;
            if (this.friendlyTargetX < this.friendlyX[index]) {
                if (this.friendlyDead[index]) {
                    canMove = false;
                }

                // Lag is checked before melee or obstacles are considered, so a live soldier stuck
                // in a fight or behind an obstacle can freeze the target in that direction.
                if (canMove && this.friendlyTargetX + 25 < this.friendlyX[index]) {
                    this.friendlyLagLeft = true;
                }

                if (this.friendlyMelee[index] != 0) {
                    canMove = false;
                }

                if (this.isBlocked(this.friendlyX[index] - friendlyStep, this.friendlyY[index])) {
                    canMove = false;
                }

                if (canMove) {
                    this.friendlyX[index] -= friendlyStep;
                }
            }

            canMove = true;
            if (this.friendlyTargetX > this.friendlyX[index]) {
                if (this.friendlyDead[index]) {
                    canMove = false;
                }

                if (canMove && this.friendlyTargetX - 25 > this.friendlyX[index]) {
                    this.friendlyLagRight = true;
                }

                if (this.friendlyMelee[index] != 0) {
                    canMove = false;
                }

                // A friendly soldier stops moving right once past the right edge, and an enemy
                // soldier stops once within 10 pixels of it. Leftward moves have no edge check
                // apart from isBlocked.
                if (this.friendlyX[index] > this.canvas.screenWidth) {
                    canMove = false;
                }

                if (this.isBlocked(this.friendlyX[index] + friendlyStep, this.friendlyY[index])) {
                    canMove = false;
                }

                if (canMove) {
                    this.friendlyX[index] += friendlyStep;
                }
            }

            canMove = true;
            // Integer division maps soldiers 2k and 2k+1 to the same row offset of 10k pixels.
            // This keeps each pair level.
            if (this.friendlyTargetY + index / 2 * 10 < this.friendlyY[index]) {
                if (this.friendlyDead[index]) {
                    canMove = false;
                }

                if (canMove && this.friendlyTargetY + index / 2 * 10 + 25 < this.friendlyY[index]) {
                    this.friendlyLagUp = true;
                }

                if (this.friendlyMelee[index] != 0) {
                    canMove = false;
                }

                if (this.friendlyY[index] < 40) {
                    canMove = false;
                }

                if (this.isBlocked(this.friendlyX[index], this.friendlyY[index] - friendlyStep)) {
                    canMove = false;
                }

                if (canMove) {
                    this.friendlyY[index] -= friendlyStep;
                }
            }

            canMove = true;
            if (this.friendlyTargetY + index / 2 * 10 > this.friendlyY[index]) {
                if (this.friendlyDead[index]) {
                    canMove = false;
                }

                if (canMove && this.friendlyTargetY + index / 2 * 10 - 25 > this.friendlyY[index]) {
                    this.friendlyLagDown = true;
                }

                if (this.friendlyMelee[index] != 0) {
                    canMove = false;
                }

                if (this.friendlyY[index] > this.canvas.screenHeight - 20) {
                    canMove = false;
                }

                if (this.isBlocked(this.friendlyX[index], this.friendlyY[index] + friendlyStep)) {
                    canMove = false;
                }

                if (canMove) {
                    this.friendlyY[index] += friendlyStep;
                }
            }

            canMove = true;
            if (this.enemyTargetX < this.enemyX[index]) {
                if (this.enemyDead[index]) {
                    canMove = false;
                }

                if (canMove && this.enemyTargetX + 25 < this.enemyX[index]) {
                    this.enemyLagLeft = true;
                }

                if (this.enemyMelee[index] != 0) {
                    canMove = false;
                }

                if (this.isBlocked(this.enemyX[index] - enemyStep, this.enemyY[index])) {
                    canMove = false;
                }

                if (canMove) {
                    this.enemyX[index] -= enemyStep;
                }
            }

            canMove = true;
            if (this.enemyTargetX > this.enemyX[index]) {
                if (this.enemyDead[index]) {
                    canMove = false;
                }

                if (canMove && this.enemyTargetX - 25 > this.enemyX[index]) {
                    this.enemyLagRight = true;
                }

                if (this.enemyMelee[index] != 0) {
                    canMove = false;
                }

                if (this.enemyX[index] + 10 > this.canvas.screenWidth) {
                    canMove = false;
                }

                if (this.isBlocked(this.enemyX[index] + enemyStep, this.enemyY[index])) {
                    canMove = false;
                }

                if (canMove) {
                    this.enemyX[index] += enemyStep;
                }
            }

            canMove = true;
            if (this.enemyTargetY + index / 2 * 10 < this.enemyY[index]) {
                if (this.enemyDead[index]) {
                    canMove = false;
                }

                if (canMove && this.enemyTargetY + index / 2 * 10 + 25 < this.enemyY[index]) {
                    this.enemyLagUp = true;
                }

                if (this.enemyMelee[index] != 0) {
                    canMove = false;
                }

                if (this.enemyY[index] < 40) {
                    canMove = false;
                }

                if (this.isBlocked(this.enemyX[index], this.enemyY[index] - enemyStep)) {
                    canMove = false;
                }

                if (canMove) {
                    this.enemyY[index] -= enemyStep;
                }
            }

            canMove = true;
            if (this.enemyTargetY + index / 2 * 10 > this.enemyY[index]) {
                if (this.enemyDead[index]) {
                    canMove = false;
                }

                if (canMove && this.enemyTargetY + index / 2 * 10 - 25 > this.enemyY[index]) {
                    this.enemyLagDown = true;
                }

                if (this.enemyMelee[index] != 0) {
                    canMove = false;
                }

                if (this.enemyY[index] > this.canvas.screenHeight - 20) {
                    canMove = false;
                }

                if (this.isBlocked(this.enemyX[index], this.enemyY[index] + enemyStep)) {
                    canMove = false;
                }

                if (canMove) {
                    this.enemyY[index] += enemyStep;
                }
            }
        }

        // Odd soldiers use the same rules as their even partners, against a spot 10 pixels further
        // right.
        for (int index = 1; index < 12; index += 2) {
            boolean canMove = true;
            if (this.friendlyTargetX + 10 < this.friendlyX[index]) {
                if (this.friendlyDead[index]) {
                    canMove = false;
                }

                if (canMove && this.friendlyTargetX + 10 + 25 < this.friendlyX[index]) {
                    this.friendlyLagLeft = true;
                }

                if (this.friendlyMelee[index] != 0) {
                    canMove = false;
                }

                if (this.isBlocked(this.friendlyX[index] - friendlyStep, this.friendlyY[index])) {
                    canMove = false;
                }

                if (canMove) {
                    this.friendlyX[index] -= friendlyStep;
                }
            }

            canMove = true;
            if (this.friendlyTargetX + 10 > this.friendlyX[index]) {
                if (this.friendlyDead[index]) {
                    canMove = false;
                }

                if (canMove && this.friendlyTargetX + 10 - 25 > this.friendlyX[index]) {
                    this.friendlyLagRight = true;
                }

                if (this.friendlyMelee[index] != 0) {
                    canMove = false;
                }

                if (this.friendlyX[index] > this.canvas.screenWidth) {
                    canMove = false;
                }

                if (this.isBlocked(this.friendlyX[index] + friendlyStep, this.friendlyY[index])) {
                    canMove = false;
                }

                if (canMove) {
                    this.friendlyX[index] += friendlyStep;
                }
            }

            canMove = true;
            if (this.friendlyTargetY + (index - 1) / 2 * 10 < this.friendlyY[index]) {
                if (this.friendlyDead[index]) {
                    canMove = false;
                }

                if (canMove && this.friendlyTargetY + (index - 1) / 2 * 10 + 25 < this.friendlyY[index]) {
                    this.friendlyLagUp = true;
                }

                if (this.friendlyMelee[index] != 0) {
                    canMove = false;
                }

                if (this.friendlyY[index] < 40) {
                    canMove = false;
                }

                if (this.isBlocked(this.friendlyX[index], this.friendlyY[index] - friendlyStep)) {
                    canMove = false;
                }

                if (canMove) {
                    this.friendlyY[index] -= friendlyStep;
                }
            }

            canMove = true;
            if (this.friendlyTargetY + (index - 1) / 2 * 10 > this.friendlyY[index]) {
                if (this.friendlyDead[index]) {
                    canMove = false;
                }

                if (canMove && this.friendlyTargetY + (index - 1) / 2 * 10 - 25 > this.friendlyY[index]) {
                    this.friendlyLagDown = true;
                }

                if (this.friendlyMelee[index] != 0) {
                    canMove = false;
                }

                if (this.friendlyY[index] > this.canvas.screenHeight - 20) {
                    canMove = false;
                }

                if (this.isBlocked(this.friendlyX[index], this.friendlyY[index] + friendlyStep)) {
                    canMove = false;
                }

                if (canMove) {
                    this.friendlyY[index] += friendlyStep;
                }
            }

            canMove = true;
            if (this.enemyTargetX + 10 < this.enemyX[index]) {
                if (this.enemyDead[index]) {
                    canMove = false;
                }

                if (canMove && this.enemyTargetX + 10 + 25 < this.enemyX[index]) {
                    this.enemyLagLeft = true;
                }

                if (this.enemyMelee[index] != 0) {
                    canMove = false;
                }

                if (this.isBlocked(this.enemyX[index] - enemyStep, this.enemyY[index])) {
                    canMove = false;
                }

                if (canMove) {
                    this.enemyX[index] -= enemyStep;
                }
            }

            canMove = true;
            if (this.enemyTargetX + 10 > this.enemyX[index]) {
                if (this.enemyDead[index]) {
                    canMove = false;
                }

                if (canMove && this.enemyTargetX + 10 - 25 > this.enemyX[index]) {
                    this.enemyLagRight = true;
                }

                if (this.enemyMelee[index] != 0) {
                    canMove = false;
                }

                if (this.enemyX[index] + 10 > this.canvas.screenWidth) {
                    canMove = false;
                }

                if (this.isBlocked(this.enemyX[index] + enemyStep, this.enemyY[index])) {
                    canMove = false;
                }

                if (canMove) {
                    this.enemyX[index] += enemyStep;
                }
            }

            canMove = true;
            if (this.enemyTargetY + (index - 1) / 2 * 10 < this.enemyY[index]) {
                if (this.enemyDead[index]) {
                    canMove = false;
                }

                if (canMove && this.enemyTargetY + (index - 1) / 2 * 10 + 25 < this.enemyY[index]) {
                    this.enemyLagUp = true;
                }

                if (this.enemyMelee[index] != 0) {
                    canMove = false;
                }

                if (this.enemyY[index] < 40) {
                    canMove = false;
                }

                if (this.isBlocked(this.enemyX[index], this.enemyY[index] - enemyStep)) {
                    canMove = false;
                }

                if (canMove) {
                    this.enemyY[index] -= enemyStep;
                }
            }

            canMove = true;
            if (this.enemyTargetY + (index - 1) / 2 * 10 > this.enemyY[index]) {
                if (this.enemyDead[index]) {
                    canMove = false;
                }

                if (canMove && this.enemyTargetY + (index - 1) / 2 * 10 - 25 > this.enemyY[index]) {
                    this.enemyLagDown = true;
                }

                if (this.enemyMelee[index] != 0) {
                    canMove = false;
                }

                if (this.enemyY[index] > this.canvas.screenHeight - 20) {
                    canMove = false;
                }

                if (this.isBlocked(this.enemyX[index], this.enemyY[index] + enemyStep)) {
                    canMove = false;
                }

                if (canMove) {
                    this.enemyY[index] += enemyStep;
                }
            }
        }
    }

    /**
     * Chooses the enemy's movement intents and shots for this tick, then moves the enemy target as
     * the player's keys move the player's target. How active the enemy is depends on the current
     * tile type and the enemy type.
     */
    private void enemyAi() {
        if (this.paused) {
            return;
        }
        this.enemyMoveUp = false;
        this.enemyMoveDown = false;
        this.enemyMoveRight = false;
        this.enemyMoveLeft = false;
        this.enemyAimCount = 0;
        --this.aiTimer;
        // With tile types 16 to 18, or enemy types 4 and 8, the enemy dodges, aims and repositions
        // on every tick. With tile types 14 and 15, it aims on about half of the 15-tick rounds
        // and repositions every tick. With tile types 12 and 13, it aims on about a quarter of the
        // 30-tick rounds, dodges in the first ticks of a round and repositions in the middle
        // ticks. With any other tile type, no intent is set.
        if (this.canvas.world.tileTypes[this.canvas.world.position] != 16 && this.canvas.world.tileTypes[this.canvas.world.position] != 17 && this.canvas.world.tileTypes[this.canvas.world.position] != 18 && this.canvas.world.enemyType != 8 && this.canvas.world.enemyType != 4) {
            if (this.canvas.world.tileTypes[this.canvas.world.position] != 14 && this.canvas.world.tileTypes[this.canvas.world.position] != 15) {
                if (this.canvas.world.tileTypes[this.canvas.world.position] == 12 || this.canvas.world.tileTypes[this.canvas.world.position] == 13) {
                    if (this.aiTimer <= 0) {
                        this.aiTimer = 30;
                        // The remainder of a signed random int lies between -3 and 3, so equality
                        // with zero occurs about one time in four. The test against 2 below is
                        // about one in two.
                        if (this.canvas.random.nextInt() % 4 == 0) {
                            this.enemyAim();
                        }
                    }

                    if (this.aiTimer >= 25) {
                        this.enemyDodgeShots();
                    }

                    if (this.aiTimer <= 20 && this.aiTimer >= 5) {
                        this.enemyPosition();
                    }
                }
            } else {
                if (this.aiTimer <= 0) {
                    this.aiTimer = 15;
                    if (this.canvas.random.nextInt() % 2 == 0) {
                        this.enemyAim();
                    }
                }

                this.enemyPosition();
            }
        } else {
            this.enemyDodgeShots();
            this.enemyAim();
            this.enemyPosition();
        }

        if (this.enemyEntryTimer > 0) {
            this.enemyFrame -= 2;
        }

        boolean needsFrame = true;
        // Unlike the player, the enemy cannot move at all while its flash is above zero.
        if (this.enemyEntryTimer <= 0 && this.enemyFlash <= 0) {
            if (this.enemyMoveLeft && !this.enemyLagLeft) {
                this.enemyFrame -= 2;
                needsFrame = false;
                if (this.enemyAmmo <= 0 && this.enemyRushTimer <= 0) {
                    this.enemyTargetX -= 2;
                } else {
                    --this.enemyTargetX;
                }
            }

            if (this.enemyMoveRight && !this.enemyLagRight) {
                if (needsFrame) {
                    this.enemyFrame -= 2;
                    needsFrame = false;
                }

                boolean roomRight = true;

                for (int index = 0; index < 12; ++index) {
                    if (!this.enemyDead[index] && this.enemyX[index] >= this.canvas.screenWidth - 20) {
                        roomRight = false;
                    }
                }

                if (roomRight) {
                    if (this.enemyAmmo <= 0 && this.enemyRushTimer <= 0) {
                        this.enemyTargetX += 2;
                    } else {
                        ++this.enemyTargetX;
                    }
                }
            }

            if (this.enemyMoveUp && !this.enemyLagUp) {
                if (needsFrame) {
                    this.enemyFrame -= 2;
                    needsFrame = false;
                }

                if (this.enemyAmmo <= 0 && this.enemyRushTimer <= 0) {
                    this.enemyTargetY -= 2;
                } else {
                    --this.enemyTargetY;
                }
            }

            if (this.enemyMoveDown && !this.enemyLagDown) {
                if (needsFrame) {
                    this.enemyFrame -= 2;
                }

                // With ammo, or while the rush timer runs, the target moves one pixel; the early
                // return only ends the method, since nothing follows. Otherwise it moves two.
                if (this.enemyAmmo > 0 || this.enemyRushTimer > 0) {
                    ++this.enemyTargetY;
                    return;
                }

                this.enemyTargetY += 2;
            }
        }
    }

    /**
     * Looks for friendly shots that are level with a live enemy's 14-pixel band, at or left of it,
     * and not blocked by an obstacle. Such a shot within 50 pixels makes an enemy with ammo
     * advance right. Soldiers up to index soldierCount/2 prefer to step down and the others prefer
     * up, each voting the other way when the step is blocked.
     */
    private void enemyDodgeShots() {
        if (this.paused) {
            return;
        }
        int upVotes = 0;
        int downVotes = 0;

        for (int foe = 0; foe < this.soldierCount; ++foe) {
            if (!this.enemyDead[foe]) {
                for (int shot = 0; shot < 18; ++shot) {
                    if (!this.friendlyShotDone[shot] && this.friendlyShotY[shot] < this.enemyY[foe] + 14 && this.friendlyShotY[shot] > this.enemyY[foe] && !this.isShotBlocked(this.friendlyShotX[shot], this.enemyX[foe], this.enemyY[foe]) && this.friendlyShotX[shot] <= this.enemyX[foe]) {
                        if (this.friendlyShotX[shot] > this.enemyX[foe] - 50 && this.enemyAmmo > 0) {
                            this.enemyMoveRight = true;
                        }

                        // With a squad of 4, soldiers 0 to 2 take this branch and soldier 3 the
                        // one below. A soldier in this half casts one vote and moves on to the
                        // next soldier. During a running dodge it votes down for every threatening
                        // shot instead.
                        if (foe <= this.soldierCount / 2) {
                            if (this.enemyDodge != 0) {
                                ++downVotes;
                                continue;
                            }

                            if (this.isBlocked(this.enemyX[foe], this.enemyY[foe] + 8)) {
                                ++upVotes;
                            } else {
                                ++downVotes;
                            }
                        }

                        if (foe <= this.soldierCount / 2) {
                            break;
                        }

                        // A soldier in the second half casts one blocked-aware vote when no dodge
                        // is running. During a running dodge it votes up once per threatening
                        // shot.
                        if (this.enemyDodge == 0) {
                            if (this.isBlocked(this.enemyX[foe], this.enemyY[foe] - 8)) {
                                ++downVotes;
                                break;
                            }

                            ++upVotes;
                            break;
                        }

                        ++upVotes;
                    }
                }
            }
        }

        // With no threatening shots the dodge ends. Otherwise the previous direction is kept as an
        // intent, and then the votes pick the new one, with a tie going up. For example, one down
        // vote and one up vote gives up, so a previous downward dodge can leave both intents set.
        if (upVotes == 0 && downVotes == 0) {
            this.enemyDodge = 0;
            return;
        }

        if (this.enemyDodge != 0) {
            if (this.enemyDodge == 1) {
                this.enemyMoveDown = true;
            }

            if (this.enemyDodge == 2) {
                this.enemyMoveUp = true;
            }
        }

        if (upVotes < downVotes) {
            this.enemyDodge = 1;
            this.enemyMoveDown = true;
            return;
        }

        this.enemyDodge = 2;
        this.enemyMoveUp = true;
    }

    /**
     * Tells whether a blocking obstacle stands on the horizontal path from fromX rightward to toX,
     * within the same vertical band as isBlocked. A shot already at or past the target is never
     * treated as blocked.
     */
    private boolean isShotBlocked(int fromX, int toX, int y) {
        if (this.paused) {
            return false;
        }
        int distance = toX - fromX;
        if (distance <= 0) {
            return false;
        }
        for (int index = 0; index < 5; ++index) {
            // An obstacle counts when its left edge lies strictly between the two x values. For
            // example, with fromX 20 and toX 100, a blocking obstacle in column 3, whose edge is
            // at 60, blocks, and one in column 5, whose edge is at 100, does not.
            if (this.obstacleRow[index] * 20 < y + 10 && this.obstacleRow[index] * 20 > y - 15 && this.obstacleCol[index] * 20 < toX && this.obstacleCol[index] * 20 > toX - distance) {
                if (this.obstacleType[index] == 1) {
                    return true;
                }

                if (this.obstacleType[index] == 2) {
                    return true;
                }

                if (this.obstacleType[index] == 4) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts live enemies that have a friendly soldier within 150 pixels to their left, within 5
     * pixels vertically, with no blocking obstacle in between. Each enemy is counted once. The
     * enemy fires when that count reaches a threshold set by how many soldiers are alive on each
     * side.
     */
    private void enemyAim() {
        if (this.paused) {
            return;
        }
        for (int foe = 0; foe < this.soldierCount; ++foe) {
            if (!this.enemyDead[foe]) {
                for (int friend = 0; friend < this.soldierCount; ++friend) {
                    if (!this.friendlyDead[friend] && this.friendlyY[friend] < this.enemyY[foe] + 5 && this.friendlyY[friend] + 5 > this.enemyY[foe] && !this.isShotBlocked(this.friendlyX[friend], this.enemyX[foe], this.enemyY[foe]) && this.friendlyX[friend] < this.enemyX[foe]
                            && this.friendlyX[friend] > this.enemyX[foe] - 150) {
                        ++this.enemyAimCount;
                        break;
                    }
                }
            }
        }

        int friendlyAlive = 0;

        for (int index = 0; index < this.soldierCount; ++index) {
            if (!this.friendlyDead[index]) {
                ++friendlyAlive;
            }
        }

        int enemyAlive = 0;

        for (int index = 0; index < this.soldierCount; ++index) {
            if (!this.enemyDead[index]) {
                ++enemyAlive;
            }
        }

        // The threshold is half the live enemies. If that is not below the live friendlies, it
        // becomes half of those instead, and never less than 1. For example, 6 enemies against 5
        // friendlies need 3 shooters, and 6 enemies against 2 friendlies need only 1.
        int threshold = enemyAlive / 2;
        if (threshold >= friendlyAlive) {
            threshold = friendlyAlive / 2;
        }

        if (threshold <= 0) {
            threshold = 1;
        }

        if (this.enemyAimCount >= threshold) {
            this.enemyHasTarget = true;
            this.enemyFire();
            return;
        }

        this.enemyHasTarget = false;
    }

    /**
     * Fires an enemy volley when the enemy has ammo, neither side is entering and its reload is
     * done. Each enemy pair's even soldier shoots if alive and not fighting, and otherwise the odd
     * soldier does. A dead shooter's slot is marked as done.
     */
    private void enemyFire() {
        if (this.paused) {
            return;
        }
        if (this.enemyAmmo > 0 && this.enemyEntryTimer <= 0 && this.friendlyEntryTimer <= 0 && this.enemyReload <= 0) {
            --this.enemyAmmo;
            this.enemyFlash = 10;
            this.enemyReload = 50;

            // shift the two previous volleys back before firing a new one
            for (int shot = 12; shot < 18; ++shot) {
                this.enemyShotX[shot] = this.enemyShotX[shot - 6];
                this.enemyShotY[shot] = this.enemyShotY[shot - 6];
                this.enemyShotDone[shot] = this.enemyShotDone[shot - 6];
            }

            for (int shot = 6; shot < 12; ++shot) {
                this.enemyShotX[shot] = this.enemyShotX[shot - 6];
                this.enemyShotY[shot] = this.enemyShotY[shot - 6];
                this.enemyShotDone[shot] = this.enemyShotDone[shot - 6];
            }

            for (int index = 0; index < 12; index += 2) {
                if (!this.enemyDead[index] && this.enemyMelee[index] == 0) {
                    this.enemyShotX[index / 2] = this.enemyX[index] + 1;
                    this.enemyShotY[index / 2] = this.enemyY[index] + 4;
                    this.enemyShotDone[index / 2] = this.enemyDead[index];
                } else {
                    this.enemyShotX[index / 2] = this.enemyX[index + 1] + 1;
                    this.enemyShotY[index / 2] = this.enemyY[index + 1] + 4;
                    this.enemyShotDone[index / 2] = this.enemyDead[index + 1];
                }
            }
        }
    }

    /**
     * Sets the enemy's approach intents after entry has finished. It skips the horizontal choice
     * and the vertical choice if a horizontal intent, such as the dodge's advance, is already set.
     * An armed enemy with a target keeps the player's target between 90 and 135 pixels to its
     * left. Otherwise the enemy closes in on the player's formation.
     */
    private void enemyPosition() {
        if (this.paused) {
            return;
        }
        if (this.enemyEntryTimer > 0) {
            return;
        }
        if (!this.enemyMoveLeft && !this.enemyMoveRight) {
            if (this.enemyAmmo > 0 && this.enemyHasTarget) {
                // A pending vertical dodge takes priority over adjusting range while armed.
                if (this.enemyMoveUp || this.enemyMoveDown) {
                    return;
                }

                if (this.friendlyTargetX < this.enemyTargetX - 135) {
                    this.enemyMoveLeft = true;
                }

                if (this.friendlyTargetX > this.enemyTargetX - 90) {
                    this.enemyMoveRight = true;
                }
            } else {
                // This reads all twelve friendly slots, not just the fighting ones. Unused slots
                // stay dead after start, so they add nothing to either count.
                int evenAlive = 0;
                int oddAlive = 0;
                if (!this.friendlyDead[0]) {
                    ++evenAlive;
                }

                if (!this.friendlyDead[2]) {
                    ++evenAlive;
                }

                if (!this.friendlyDead[4]) {
                    ++evenAlive;
                }

                if (!this.friendlyDead[6]) {
                    ++evenAlive;
                }

                if (!this.friendlyDead[8]) {
                    ++evenAlive;
                }

                if (!this.friendlyDead[10]) {
                    ++evenAlive;
                }

                if (!this.friendlyDead[1]) {
                    ++oddAlive;
                }

                if (!this.friendlyDead[3]) {
                    ++oddAlive;
                }

                if (!this.friendlyDead[5]) {
                    ++oddAlive;
                }

                if (!this.friendlyDead[7]) {
                    ++oddAlive;
                }

                if (!this.friendlyDead[9]) {
                    ++oddAlive;
                }

                if (!this.friendlyDead[11]) {
                    ++oddAlive;
                }

                // The enemy target stops 2 pixels right of the player's target when the player's
                // odd column has more survivors, and 8 pixels left of it otherwise.
                if (evenAlive < oddAlive) {
                    if (this.friendlyTargetX < this.enemyTargetX - 2) {
                        this.enemyMoveLeft = true;
                    }

                    if (this.friendlyTargetX > this.enemyTargetX - 2) {
                        this.enemyMoveRight = true;
                    }
                } else {
                    if (this.friendlyTargetX < this.enemyTargetX + 8) {
                        this.enemyMoveLeft = true;
                    }

                    if (this.friendlyTargetX > this.enemyTargetX + 8) {
                        this.enemyMoveRight = true;
                    }
                }
            }

            // Counts live enemy and friendly pairs by whether the friendly soldier is more than 3
            // pixels below, more than 3 pixels above, or level. The enemy then moves toward the
            // larger group, unless more pairs are level than there are live friendlies and neither
            // horizontal direction lags. A leftward lag always sends it up.
            if (!this.enemyMoveUp && !this.enemyMoveDown) {
                int friendsAbove = 0;
                int friendsBelow = 0;
                int friendsLevel = 0;

                for (int foe = 0; foe < this.soldierCount; ++foe) {
                    if (!this.enemyDead[foe]) {
                        for (int friend = 0; friend < this.soldierCount; ++friend) {
                            if (!this.friendlyDead[friend]) {
                                if (this.enemyY[foe] + 3 < this.friendlyY[friend]) {
                                    ++friendsBelow;
                                } else if (this.enemyY[foe] - 3 > this.friendlyY[friend]) {
                                    ++friendsAbove;
                                } else {
                                    ++friendsLevel;
                                }
                            }
                        }
                    }
                }

                int friendlyAlive = 0;

                for (int friend = 0; friend < this.soldierCount; ++friend) {
                    if (!this.friendlyDead[friend]) {
                        ++friendlyAlive;
                    }
                }

                if (!this.enemyLagRight && !this.enemyLagLeft && friendlyAlive < friendsLevel) {
                    return;
                }

                if (this.enemyLagLeft) {
                    this.enemyMoveUp = true;
                    return;
                }

                boolean safe = true;
                // Moving up is refused while any unblocked friendly shot in the first twelve slots
                // is at or left of enemy x plus 9 and lower than 3 pixels above the enemy. Moving
                // down checks all eighteen slots for shots above 16 pixels below it.
                if (friendsAbove > friendsBelow) {
                    for (int foe = 0; foe < this.soldierCount; ++foe) {
                        if (!this.enemyDead[foe]) {
                            for (int shot = 0; shot < 12; ++shot) {
                                if (!this.friendlyShotDone[shot] && !this.isShotBlocked(this.friendlyShotX[shot], this.enemyX[foe], this.enemyY[foe]) && this.friendlyShotX[shot] <= 9 + this.enemyX[foe] && this.friendlyShotY[shot] + 3 > this.enemyY[foe]) {
                                    safe = false;
                                }
                            }
                        }
                    }

                    if (safe) {
                        this.enemyMoveUp = true;
                    }
                }

                if (friendsAbove < friendsBelow) {
                    for (int foe = 0; foe < this.soldierCount; ++foe) {
                        if (!this.enemyDead[foe]) {
                            for (int shot = 0; shot < 18; ++shot) {
                                if (!this.friendlyShotDone[shot] && !this.isShotBlocked(this.friendlyShotX[shot], this.enemyX[foe], this.enemyY[foe]) && this.friendlyShotX[shot] <= 9 + this.enemyX[foe] && this.friendlyShotY[shot] < this.enemyY[foe] + 16) {
                                    safe = false;
                                }
                            }
                        }
                    }

                    if (safe) {
                        this.enemyMoveDown = true;
                    }
                }
            }
        }
    }

    /**
     * Each side's bar is as many pixels wide as the ticks left to reload, up to 50. The friendly
     * bar grows rightward from x 5, and the enemy bar grows leftward from 3 pixels short of the
     * right edge.
     */
    private void drawReloadBars(Graphics graphics) {
        if (this.paused) {
            return;
        }
        graphics.setColor(200, 10, 10);
        graphics.fillRect(this.canvas.screenWidth - 3 - this.enemyReload, 28, this.enemyReload, 5);
        graphics.fillRect(5, 28, this.friendlyReload, 5);
    }
}
