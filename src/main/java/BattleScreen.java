/*
 * Runs a one-on-one ship battle on a MIDP Canvas. setup loads both sides' shield and health and
 * resets all state. The host then calls update once per tick to move the ships, fly the shots and
 * run the enemy; paint draws the screen; handleKey and keyReleased take input. Shots and effects
 * live in fixed parallel arrays, with shot positions kept in tenths of a pixel, and a shot lands
 * only when its flight timer reaches 1. When one of the three end states is set, handleKey writes
 * the results back into game.world and returns a code once exitDelay has run out. Most methods
 * return at once while inactive is set, which holds from construction until setup finishes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BattleScreen
{
  /**
   * Host canvas that supplies screen size, the random source, sprite sheets, world data, session
   * flags and text drawing.
   */
  private GameCanvas game;
  /**
   * Enemy shield; any nonzero value lets the enemy charge and fire, and each volley holds
   * shield/3+1 pellets.
   */
  private int enemyShield;
  private int enemyHealth;
  /**
   * Player shield and health, loaded from world.shield and world.troops in setup and written back
   * by handleKey; the shield sets the volley size and gates charging as it does for the enemy.
   */
  private int playerShield;
  private int playerHealth;
  /**
   * Flash timers are set to 10 on firing and count down inside drawMuzzleFlashes, not in update.
   */
  private int playerMuzzleTimer;
  private int enemyMuzzleTimer;
  /**
   * Flash positions are copied from the ship when it fires, so the flash stays where the shot left
   * even if the ship moves.
   */
  private int playerMuzzleX;
  private int enemyMuzzleX;
  private int playerMuzzleY;
  private int enemyMuzzleY;
  /**
   * Enemy top-left pixel position; sprites are clipped to a 19x19 box from here.
   */
  private int enemyX;
  private int enemyY;
  /**
   * Enemy charge grows by 2 per tick while its cooldown is 0 and it has shield; on firing it
   * becomes the flight time of the new shots and is reset to 0.
   */
  private int enemyCharge;
  private int playerX;
  private int playerY;
  /**
   * Player charge grows by 2 per tick only while a fire key is held; releasing the key fires it.
   */
  private int playerCharge;
  /**
   * Cooldowns start at 20 in setup, are set to 30 after each volley and drop by 1 per tick in
   * update; no charge builds until they reach 0.
   */
  private int playerCooldown;
  private int enemyCooldown;
  /**
   * Point the enemy walks toward, one pixel per axis per tick.
   */
  private int enemyTargetX;
  private int enemyTargetY;
  /**
   * Ticks until the enemy may fire; it fires when this and its cooldown are both 0 or less.
   */
  private int enemyFireDelay;
  /**
   * When this reaches 0 or less, updateEnemy picks a new target.
   */
  private int enemyMoveTimer;
  /**
   * Last result of computeEnemyAim, copied into every pellet of the next volley.
   */
  private int enemyShotVelY;
  private int enemyShotVelX;
  /**
   * Enemy shot slots: positions and velocities in tenths of a pixel, and a flight timer where a
   * value above 0 means the slot is in use.
   */
  private int[] enemyShotXs;
  private int[] enemyShotYs;
  private int[] enemyShotVelXs;
  private int[] enemyShotVelYs;
  private int[] enemyShotTimers;
  private int[] playerShotXs;
  private int[] playerShotYs;
  private int[] playerShotVelXs;
  private int[] playerShotVelYs;
  private int[] playerShotTimers;
  private int playerShotVelY;
  private int playerShotVelX;
  /**
   * Landing effects for missed shots; each timer starts at 30 and drops by 2 per tick.
   */
  private int[] missFxXs;
  private int[] missFxYs;
  private int[] missFxTimers;
  /**
   * Landing effects for hits; there are fewer slots than for misses, so a busy burst can leave a
   * hit without an effect.
   */
  private int[] hitFxXs;
  private int[] hitFxYs;
  private int[] hitFxTimers;
  /**
   * Vertical offset of the tiled background, from 0 to 24.
   */
  private int backgroundScroll;
  /**
   * Set when either side's health reaches 0.
   */
  private boolean battleOver;
  /**
   * Set when the player moves below the bottom edge of the screen.
   */
  public boolean fled;
  /**
   * Set when the player's ship comes within 15 pixels of the enemy on both axes.
   */
  private boolean attacking;
  /**
   * Held-key flags are set in keyPressed, cleared in keyReleased and read once per tick by
   * moveByKeys.
   */
  private boolean leftHeld;
  private boolean rightHeld;
  private boolean upHeld;
  private boolean downHeld;
  private boolean fireHeld;
  /**
   * Three trail puffs per ship, each on its own 30-tick cycle, staggered by setup.
   */
  private int[] enemyPuffTimers;
  private int[] enemyPuffXs;
  private int[] enemyPuffYs;
  private int[] playerPuffTimers;
  private int[] playerPuffXs;
  private int[] playerPuffYs;
  /**
   * Ticks that must pass after an end state before handleKey reports the result; setup sets it to
   * 20.
   */
  public int exitDelay;
  /**
   * Copied from world.shipLevel in setup; it picks the player sprite.
   */
  private int shipLevel;
  private boolean inactive;

  public BattleScreen(GameCanvas game)
  {
      this.inactive = true;
      this.game = null;
      this.enemyShield = 0;
      this.enemyHealth = 0;
      this.playerShield = 0;
      this.playerHealth = 0;
      this.playerMuzzleTimer = 0;
      this.enemyMuzzleTimer = 0;
      this.playerMuzzleX = 0;
      this.enemyMuzzleX = 0;
      this.playerMuzzleY = 0;
      this.enemyMuzzleY = 0;
      this.enemyX = 0;
      this.enemyY = 0;
      this.enemyCharge = 0;
      this.playerX = 0;
      this.playerY = 0;
      this.playerCharge = 0;
      this.playerCooldown = 0;
      this.enemyCooldown = 0;
      this.enemyTargetX = 0;
      this.enemyTargetY = 0;
      this.enemyFireDelay = 0;
      this.enemyMoveTimer = 0;
      this.enemyShotVelY = 0;
      this.enemyShotVelX = 0;
      this.enemyShotXs = null;
      this.enemyShotYs = null;
      this.enemyShotVelXs = null;
      this.enemyShotVelYs = null;
      this.enemyShotTimers = null;
      this.playerShotXs = null;
      this.playerShotYs = null;
      this.playerShotVelXs = null;
      this.playerShotVelYs = null;
      this.playerShotTimers = null;
      this.playerShotVelY = 0;
      this.playerShotVelX = 0;
      this.missFxXs = null;
      this.missFxYs = null;
      this.missFxTimers = null;
      this.hitFxXs = null;
      this.hitFxYs = null;
      this.hitFxTimers = null;
      this.backgroundScroll = 0;
      this.battleOver = false;
      this.fled = false;
      this.attacking = false;
      this.leftHeld = false;
      this.rightHeld = false;
      this.upHeld = false;
      this.downHeld = false;
      this.fireHeld = false;
      this.enemyPuffTimers = null;
      this.enemyPuffXs = null;
      this.enemyPuffYs = null;
      this.playerPuffTimers = null;
      this.playerPuffXs = null;
      this.playerPuffYs = null;
      this.exitDelay = 0;
      this.shipLevel = 0;
      this.inactive = true;
       this.game = game;
       // The arrays are built once here and reused by every setup, which only clears the timers
       // that mark slots as in use.
       this.enemyPuffTimers = new int[3];
       this.enemyPuffXs = new int[3];
       this.enemyPuffYs = new int[3];      
       this.playerPuffTimers = new int[3];
       this.playerPuffXs = new int[3];
       this.playerPuffYs = new int[3];      

       this.enemyShotXs = new int[50];
       this.enemyShotYs = new int[50];      
       this.enemyShotVelXs = new int[50];
       this.enemyShotVelYs = new int[50];      
       this.enemyShotTimers = new int[50];      
       this.playerShotXs = new int[50];
       this.playerShotYs = new int[50];      
       this.playerShotVelXs = new int[50];
       this.playerShotVelYs = new int[50];      
       this.playerShotTimers = new int[50];
       this.missFxXs = new int[50];
       this.missFxYs = new int[50];      
       this.missFxTimers = new int[50];      
       this.hitFxXs = new int[20];
       this.hitFxYs = new int[20];      
       this.hitFxTimers = new int[20];      

  }
  
    /**
     * Starts a battle against an enemy with the given shield and health. It must run before
     * anything else does work, because only its last step clears inactive.
     */
    public final void setup(int shield, int health)
    {
        inactive = true;
        // Gives the end message 20 update ticks on screen before handleKey returns a result.
        this.exitDelay = 20;
        this.enemyShield = shield;
        this.enemyHealth = health;
        this.playerShield = game.world.shield;
        this.playerHealth = game.world.troops;
        // Timers 0, 10 and 20 make the three puffs respawn 10 ticks apart; the X of -20 keeps a
        // puff drawn before its first respawn off screen.
        enemyPuffTimers[0] = 0;
        enemyPuffTimers[1] = 10;
        enemyPuffTimers[2] = 20;
        
        playerPuffTimers[0] = 0;
        playerPuffTimers[1] = 10;
        playerPuffTimers[2] = 20;
        enemyPuffXs[0] = -20;
        enemyPuffXs[1] = -20;
        enemyPuffXs[2] = -20;
        
        playerPuffXs[0] = -20;
        playerPuffXs[1] = -20;
        playerPuffXs[2] = -20;
        // Clearing the timers is enough to free every slot; positions and velocities are
        // overwritten when a slot is next used.
        for (int i = 0; i < 50; i++) {
            enemyShotTimers[i] = 0;
            playerShotTimers[i] = 0;          
            missFxTimers[i] = 0;
            if (i < 20) {
            hitFxTimers[i] = 0;
            }        
        }
        // Math.abs(nextInt() % 200) gives 0 to 199, so the first enemy volley waits 30 to 229
        // ticks, longer than the later 10 to 209.
        enemyFireDelay = Math.abs(this.game.random.nextInt() % 200) + 10 + 20;
        enemyTargetX = 0;
        enemyTargetY = 0;
        enemyMoveTimer = 0;
        playerCooldown =  20;
        enemyCooldown =  20;
        // The enemy starts at the top centre and the player at the bottom centre, 25 pixels above
        // the edge.
        enemyX = this.game.screenWidth / 2;
        enemyY = 5;
        enemyCharge = 0;
        playerX = this.game.screenWidth / 2;
        playerY = this.game.screenHeight - 25;
        playerCharge = 0;
        backgroundScroll = 0;
        battleOver = false;
        fled = false;
        attacking = false;
        leftHeld = false;
        rightHeld = false;
        upHeld = false; 
        downHeld = false;
        fireHeld = false;
        shipLevel = game.world.shipLevel;
        // Cleared last; until this point every guarded method does nothing.
        inactive = false;
    }
    
  /**
   * Draws one frame in layers: background, trails and effects, bars, ships, shots, flashes, HUD,
   * and then at most one centred message.
   */
  public final void paint(Graphics g)
  {
      if (inactive) return;
    g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
    if (this.game.simpleGraphics)
    {
      g.setColor(2, 142, 239);
      g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
    }
    else
    {
         // Cuts a 25x25 tile from images[1] each frame and covers the screen with it. Rows start
         // at -1, so a scroll offset of up to 24 leaves no gap at the top; with offset 10, row -1
         // covers y from -15 to 9.
         Image tile = Image.createImage(25, 25);
      tile.getGraphics().drawImage(this.game.images[1], -165, -20, 20);
      for (int col = 0; col <= this.game.screenWidth / 25; col++) {
        for (int row = -1; row <= this.game.screenHeight / 25; row++) {
          g.drawImage(tile, col * 25, row * 25 + this.backgroundScroll, 20);
        }
      }
      // The scroll moves one pixel per paint call, so its speed follows the paint rate, not the
      // update rate.
      this.backgroundScroll += 1;
      if (this.backgroundScroll >= 25) {
        this.backgroundScroll = 0;
      }
       // drawPuffs also advances the puff timers, so in simple-graphics mode the trails neither
       // draw nor age.
       drawPuffs(g);       
       drawLandingEffects(g);
    }
     drawBars(g);
     drawSprites(  g);

      drawShots(g);

    if (!this.game.simpleGraphics)
    {
       // Flash timers only count down inside this call, so in simple-graphics mode they keep the
       // value set when firing.
       drawMuzzleFlashes(g);       
    }
  
     drawHud(g);       
    // Only one message shows, checked in this order: battle over, fled, ram attack, then the fire
    // hint until a fire key is pressed.
    if (this.battleOver)
    {
      g.setColor(0, 0, 0);
      this.game.drawText("Battle over", this.game.screenWidth / 2 - 38, this.game.screenHeight / 2, true, 1);
    }
    else if (this.fled)
    {
      g.setColor(0, 0, 0);
      this.game.drawText("You ran like a dog", this.game.screenWidth / 2 - 64, this.game.screenHeight / 2, true, 1);
    }
    else if (attacking)
    {
      g.setColor(0, 0, 0);
      this.game.drawText("ATTACK!", this.game.screenWidth / 2 - 23, this.game.screenHeight / 2, true, 1);
    }
    else if (this.game.world.showFireHint)
    {
      g.setColor(0, 0, 0);
      this.game.drawText("Press [0] or [5] to fire", this.game.screenWidth / 2 - 64, this.game.screenHeight / 2, false, 1);
    }
  }
  
  /**
   * Runs one game tick. The fight is simulated only while no end state (battleOver, fled,
   * attacking) is set. After that, only exitDelay counts down.
   */
  public final int update()
  {
      // Every call returns 0; results reach the caller through handleKey.
      if (inactive) return 0;    
      // A restart request only takes effect once the player has no health; it stops world play and
      // consumes the request, even after the battle has ended.
      if (game.session.restartRequested && playerHealth <= 0) {
      game.world.setPlaying(false);
      this.game.session.restartRequested = false;
      }
    if ((!this.battleOver) && (!this.fled) && (!this.attacking))
    {
      // moveByKeys sets no lower limit on playerY, so holding down long enough ends the battle as
      // a flight; this check comes first and skips the rest of the tick.
      if (this.playerY > this.game.screenHeight)
      {
        this.fled = true;
        return 0;
      }
      if (this.playerCooldown > 0) {
        this.playerCooldown -= 1;
      }
      if (this.enemyCooldown > 0) {
        this.enemyCooldown -= 1;
      }
      // The rest of this tick still runs after battleOver is set, so shots may still land; the
      // simulation stops from the next tick.
      if ((this.enemyHealth <= 0) || (this.playerHealth <= 0)) {
        this.battleOver = true;
      }
       this.moveByKeys();
      // Ram test with strict bounds on both axes. Example: player at (100,50) and enemy at (90,40)
      // gives 50<55, 50>25, 100<105 and 100>75, so attacking is set and the tick ends.
      if ((this.playerY < this.enemyY + 15) && (this.playerY > this.enemyY - 15) && (this.playerX < this.enemyX + 15) && (this.playerX > this.enemyX - 15))
      {
        this.attacking = true;
        return 0;
      }
      // Effects start at 30 and drop by 2, so each lasts 15 ticks.
      for (int i = 0; i < 50; i++) {
        if (this.missFxTimers[i] > 0) {
          this.missFxTimers[i] -= 2;
        }
      }
      for (int i = 0; i < 20; i++) {
        if (this.hitFxTimers[i] > 0) {
          this.hitFxTimers[i] -= 2;
        }
      }
      // Each pass handles player slot i and enemy slot i together.
      for (int i = 0; i < 49; i++)
      {
        // A shot only moves while its timer is above 1. Nothing is tested in flight; the only
        // collision test happens where the shot is when the timer reaches 1.
        if (this.playerShotTimers[i] > 1)
        {
          this.playerShotTimers[i] -= 1;
          this.playerShotXs[i] += this.playerShotVelXs[i];
          this.playerShotYs[i] += this.playerShotVelYs[i];
        }
        else if (this.playerShotTimers[i] == 1)
        {
          int hit = 0;
          this.playerShotTimers[i] -= 1;
          // The landing point is turned back into pixels with /10 and must lie strictly inside the
          // enemy's 20x20 box. Example: enemy at (100,40) and a shot at (1050,500) gives (105,50),
          // which is a hit.
          if ((this.playerShotYs[i] / 10 < this.enemyY + 20) && (this.playerShotYs[i] / 10 > this.enemyY) && (this.playerShotXs[i] / 10 < this.enemyX + 20) && (this.playerShotXs[i] / 10 > this.enemyX))
          {
            // A hit takes 0 to 2 from the shield and 2 to 17 from health, both clamped at 0;
            // world.kills grows by one for each pellet that hits.
            this.enemyShield -= Math.abs(this.game.random.nextInt() % 3);
            this.enemyHealth -= Math.abs(this.game.random.nextInt() % 16) + 2;
            
            game.world.kills += 1;
            
            if (this.enemyShield < 0) {
              this.enemyShield = 0;
            }
            if (this.enemyHealth < 0) {
              this.enemyHealth = 0;
            }
            hit = 1;
          }
          // The effect takes the first free slot; if every slot is busy, no effect is shown.
          if (hit == 0)
          {
            for (int j = 0; j < 50; j++) {
              if (this.missFxTimers[j] <= 0)
              {
                this.missFxTimers[j] = 30;
                this.missFxXs[j] = (this.playerShotXs[i] / 10);
                this.missFxYs[j] = (this.playerShotYs[i] / 10);
                break;
              }
            }
          }
          else
          {
            for (int j = 0; j < 20; j++) {
              if (this.hitFxTimers[j] <= 0)
              {
                this.hitFxTimers[j] = 30;
                this.hitFxXs[j] = (this.playerShotXs[i] / 10);
                this.hitFxYs[j] = (this.playerShotYs[i] / 10);
                break;
              }
            }
          }
        }
        // Enemy shots follow the same flight and landing rules, but they damage the player and do
        // not count kills.
        if (this.enemyShotTimers[i] > 1)
        {
          this.enemyShotTimers[i] -= 1;
          this.enemyShotXs[i] += this.enemyShotVelXs[i];
          this.enemyShotYs[i] += this.enemyShotVelYs[i];
        }
        else if (enemyShotTimers[i] == 1)
        {
          int hit = 0;
          this.enemyShotTimers[i] -= 1;
          if ((this.enemyShotYs[i] / 10 < this.playerY + 20) && (this.enemyShotYs[i] / 10 > this.playerY) && (this.enemyShotXs[i] / 10 < this.playerX + 20) && (this.enemyShotXs[i] / 10 > this.playerX))
          {
            this.playerShield -= Math.abs(this.game.random.nextInt() % 3);
            this.playerHealth -= Math.abs(this.game.random.nextInt() % 16) + 2;


            if (this.playerShield < 0) {
              this.playerShield = 0;
            }
            if (this.playerHealth < 0) {
              this.playerHealth = 0;
            }
            hit = 1;
          }
          if (hit == 0)
          {
            for (int j = 0; j < 50; j++) {
              if (this.missFxTimers[j] <= 0)
              {
                this.missFxTimers[j] = 30;
                this.missFxXs[j] = (this.enemyShotXs[i] / 10);
                this.missFxYs[j] = (this.enemyShotYs[i] / 10);
                break;
              }
            }
          }
          else
          {
            for (int j = 0; j < 20; j++) {
              if (this.hitFxTimers[j] <= 0)
              {
                this.hitFxTimers[j] = 30;
                this.hitFxXs[j] = (this.enemyShotXs[i] / 10);
                this.hitFxYs[j] = (this.enemyShotYs[i] / 10);
                break;
              }
            }
          }
        }
      }
       // Enemy movement and firing run after the shots, so a volley fired this tick first moves on
       // the next one.
       updateEnemy();
      return 0;
    }
    // Once an end state is set, the simulation stops and only this countdown runs.
    if (this.exitDelay > 0) {
      this.exitDelay -= 1;
    }
    return 0;
  }
  
  /**
   * Returns 0 while the fight goes on, -1 when it is over, -2 when the player fled, or the enemy's
   * remaining health after ramming. The result appears only once exitDelay has reached 0.
   */
  public final int handleKey(int keyCode)
  {
      // keyPressed runs first, so held-key flags update even on the call that returns a result.
      if (inactive) return 0;    
      keyPressed(keyCode);
    if ((this.battleOver) && (this.exitDelay <= 0))
    {
        // Saves both sides' shield and health to the world. The enemy's values go into slot position.
        game.world.shield = playerShield;
        game.world.troops = playerHealth;
        
        game.world.enemyShields[game.world.position] = enemyShield;
        game.world.enemyForces[game.world.position] = enemyHealth;
      return -1;
    }
    // Fleeing saves the same values as the battleOver branch; only the return code differs.
    if ((this.fled) && (this.exitDelay <= 0))
    {
        game.world.shield = playerShield;
        game.world.troops = playerHealth;
        
        game.world.enemyShields[game.world.position] = enemyShield;
        game.world.enemyForces[game.world.position] = enemyHealth;      
      return -2;
    }
    // On a ram, the enemy's remaining health is returned.
    if ((this.attacking) && (this.exitDelay <= 0))
    {
        game.world.shield = playerShield;
        game.world.troops = playerHealth;
        
        game.world.enemyShields[game.world.position] = enemyShield;
        game.world.enemyForces[game.world.position] = enemyHealth;      
      return this.enemyHealth;
    }
    return 0;
  }
   
  /**
   * Firing happens on release: the charge built while the key was held becomes the flight time of
   * the volley.
   */
  public final void keyReleased(int keyCode)
  {
      if (inactive) return;

    // The 5 and 0 keys fire, matching the fire hint text.
    if ((keyCode == Canvas.KEY_NUM5) || (keyCode == Canvas.KEY_NUM0))
    {
         this.fireHeld = false;

      // The charge is only nonzero if the key was held while the cooldown was 0 and the shield was
      // nonzero.
      if (this.playerCharge != 0)
      {
         // Aims from the current positions, so the volley heads toward where the enemy is now.
         computePlayerAim();
        // Volley size is shield/3+1; for example, shield 7 runs j from 0 to 2 for 3 pellets. Each
        // pellet takes the first free slot, and when none is free that pellet is dropped.
        for (int j = 0; j <= this.playerShield / 3; j++)
        {

          if (playerShield == 0) break;         
          for (int k = 0; k < 49; k++)
          {
            if (this.playerShotTimers[k] > 0) {
                continue;
            }
            // Pellets start near the ship's centre with nextInt()%7 jitter of -6 to 6 pixels and
            // are stored in tenths.
            this.playerShotXs[k] = ((this.playerX + 10 + this.game.random.nextInt() % 7) * 10);
            this.playerShotYs[k] = ((this.playerY + 10 + this.game.random.nextInt() % 7) * 10);
            // Flight time is the charge plus -6 to 6. For example, a charge of 40 gives 34 to 46
            // ticks. A result of 0 or less leaves the slot free, so that pellet never flies.
            this.playerShotTimers[k] = (this.playerCharge + this.game.random.nextInt() % 7);
            
            this.playerShotVelYs[k] = this.playerShotVelY;
            this.playerShotVelXs[k] = this.playerShotVelX;
            break;
          }
        }
        // Even if every slot was busy, the charge is spent and the cooldown and flash still start.
        this.playerCharge = 0;
        this.playerCooldown = 30;
        this.playerMuzzleTimer = 10;
        this.playerMuzzleX = this.playerX;
        this.playerMuzzleY = this.playerY;
      }
    }
    // Direction releases go through game actions, so both arrow keys and mapped number keys clear
    // the held flags.
    int gameAction = this.game.getGameAction(keyCode);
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
   * Each live shot is drawn as a 3x3 clip of images[3] at its pixel position, which is the stored
   * tenths divided by 10.
   */
  private void drawShots(Graphics g) {
      if (inactive) return;

    for (int j = 0; j < 49; j++)
    {
      if (playerShotTimers[j] > 0)
      {
        g.setClip(playerShotXs[j] / 10, playerShotYs[j] / 10, 3, 3);
        g.drawImage(game.images[3], playerShotXs[j] / 10 - 171, playerShotYs[j] / 10, 20);
      }
      if (enemyShotTimers[j] > 0)
      {
        g.setClip(enemyShotXs[j] / 10, enemyShotYs[j] / 10, 3, 3);
        g.drawImage(game.images[3], enemyShotXs[j] / 10 - 171, enemyShotYs[j] / 10, 20);
      }
    }      
    g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
  }

  /**
   * Bars on the right edge: enemy bars grow down from the top and player bars up from the bottom.
   * The yellow cooldown bars are drawn over the charge bars.
   */
  private void drawBars(Graphics g) {
  if (inactive) return;
       
    g.setColor(200, 20, 20);
    g.fillRect(this.game.screenWidth - 9, 0, this.game.screenWidth - 3, this.enemyCharge);
    g.setColor(20, 200, 20);
    g.fillRect(this.game.screenWidth - 9, this.game.screenHeight - this.playerCharge, 9, this.playerCharge);


    g.setColor(200, 200, 20);
    g.fillRect(this.game.screenWidth - 9, 0, this.game.screenWidth - 3, this.enemyCooldown);
    g.setColor(200, 200, 20);
    g.fillRect(this.game.screenWidth - 9, this.game.screenHeight - this.playerCooldown, 9, this.playerCooldown);
    if (this.playerCharge > 0)
    
    {
        // The charge is always even, so charge % 5 == 1 holds at 6, 16, 26 and so on, which
        // refreshes the aim once every 5 ticks of charging.
        if ((this.playerCharge % 5) == 1) computePlayerAim();
      // Marks where the pellets will land: charge ticks times the velocity in tenths, divided by
      // 10. For example, velX 5 with charge 40 puts the marker 20 pixels to the right.
      g.setClip(this.playerX + this.playerCharge * this.playerShotVelX / 10 + 5, this.playerY + this.playerShotVelY * this.playerCharge / 10, 16, 16);
      g.drawImage(this.game.images[3], this.playerX + this.playerCharge * this.playerShotVelX / 10 + 5 - 162, this.playerY + this.playerShotVelY * this.playerCharge / 10 - 62, 20);
    }
  }
  
  private void drawSprites(Graphics g)
  {
      if (inactive) return;
    
    // The 19x19 clip picks one frame out of the larger sheet, which is drawn shifted by the
    // frame's offset.
    g.setClip(this.playerX, this.playerY, 19, 19);

    if (!this.game.simpleGraphics)
    {
      // The player's sprite is picked by shipLevel, which setup copies from world.shipLevel: 2 or
      // less, 3..4, or above 4.
      if (2 >= this.shipLevel) {
        g.drawImage(this.game.images[0], this.playerX - 140, this.playerY - 80, 20);
      }
      if ((2 < this.shipLevel) && (4 >= this.shipLevel)) {
        g.drawImage(this.game.images[3], this.playerX - 140, this.playerY - 60, 20);
      }
      if (4 < this.shipLevel) {
        g.drawImage(this.game.images[4], this.playerX - 140, this.playerY, 20);
      }
    }
    else if (4 < this.shipLevel) {
        g.drawImage(this.game.images[4], this.playerX - 140, this.playerY, 20);
    }
    else
    {
        g.drawImage(this.game.images[3], this.playerX - 140, this.playerY - 60, 20);
    }
  
    g.setClip(this.enemyX, this.enemyY, 19, 19);
    // Any tileType value other than 12..18 draws no enemy sprite.
    if ((this.game.world.tileType == 12) || (this.game.world.tileType == 13)) {
        g.drawImage(this.game.images[4], this.enemyX - 140, this.enemyY - 40, 20);
    }
    if ((this.game.world.tileType == 14) || (this.game.world.tileType == 15) || (this.game.world.tileType == 18)) {
        
        g.drawImage(this.game.images[4], this.enemyX - 140, this.enemyY - 20, 20);
    }
    if ((this.game.world.tileType == 16) || (this.game.world.tileType == 17)) {
        g.drawImage(this.game.images[4], this.enemyX - 140, this.enemyY - 60, 20);
    }
    g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
  }
  
  /**
   * Bottom row shows the player's health and shield, top row the enemy's, with the numbers at x 15
   * and 56. Simple-graphics mode draws the letters M and C in place of the two icons.
   */
  private void drawHud(Graphics g)
  {
      if (inactive) return;
    if (!this.game.simpleGraphics) {
      g.setClip(0, this.game.screenHeight - 17, 14, 14);
      g.drawImage(this.game.images[3], -190, this.game.screenHeight - 17, 20);
      g.setClip(40, this.game.screenHeight - 17, 14, 14);
      g.drawImage(this.game.images[3], -135, this.game.screenHeight - 17, 20);
      g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
    }
    else
    {
      g.setColor(0, 0, 255);
      g.drawString("M", 5, this.game.screenHeight - 15, 20);
      g.setColor(100, 100, 100);
      g.drawString("C", 45, this.game.screenHeight - 15, 20);
    }
    g.setColor(255, 255, 255);
    this.game.drawNumber(this.playerHealth, 15, this.game.screenHeight - 15, false, 1);
    g.setColor(255, 255, 255);
    this.game.drawNumber(this.playerShield, 56, this.game.screenHeight - 15, false, 1);
      if (!this.game.simpleGraphics) {
      g.setClip(0, 2, 14, 14);
      g.drawImage(this.game.images[3], -190, 2, 20);
      g.setClip(40, 2, 14, 14);
      g.drawImage(this.game.images[3], -135, 2, 20);
      g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
    }
    else
    {
      g.setColor(0, 0, 255);
      g.drawString("M", 5, 7, 20);
      g.setColor(100, 100, 100);
      g.drawString("C", 45, 7, 20);
    }
    g.setColor(255, 255, 255);
    this.game.drawNumber(this.enemyHealth, 15, 4, false, 1);
    g.setColor(255, 255, 255);
    this.game.drawNumber(this.enemyShield, 56, 4, false, 1);
  }
  
  /**
   * Moves one pixel per tick for each held direction. X stays between 1 and screenWidth-20 and Y
   * is held above 1, but Y has no lower limit.
   */
  private void moveByKeys()
  {
      if (inactive) return;
    if ((this.leftHeld) && (this.playerX > 1)) {
      this.playerX -= 1;
    }
    if ((this.rightHeld) && (this.playerX + 20 < this.game.screenWidth)) {
      this.playerX += 1;
    }
    if (this.downHeld) {
      this.playerY += 1;
    }
    if ((this.upHeld) && (this.playerY > 1)) {
      this.playerY -= 1;
    }
    // Charging needs the key held, the cooldown at 0 and some shield.
    if ((this.fireHeld) && (this.playerCooldown <= 0) && (playerShield != 0)) {
      this.playerCharge += 2;
    }
  }
  
  private void keyPressed(int keyCode)
  {
      if (inactive) return;
    // Pressing a fire key turns off the world's fire hint, so the hint does not come back in later
    // battles.
    if ((keyCode == Canvas.KEY_NUM5) || (keyCode == Canvas.KEY_NUM0))
    {
      this.fireHeld = true;
      this.game.world.showFireHint = false;
    }
    int gameAction = this.game.getGameAction(keyCode);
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
  }     
  
  /**
   * Enemy AI for one tick: choose a target, fire when ready, fire early if the charge can reach
   * the player, then step toward the target.
   */
  private void updateEnemy()
  {
      if (inactive) return;
    // When the enemy sits at its target, there is about a 1-in-30 chance each tick that it picks a
    // new target early.
    if ((this.enemyTargetX == this.enemyX) && (this.enemyTargetY == this.enemyY) && (Math.abs(this.game.random.nextInt() % 30) == 0)) {
      this.enemyMoveTimer = 0;
    }
    if (this.enemyMoveTimer <= 0) {
      // With shield, the enemy picks either a random spot in a band from y 20 to 69, or a spot
      // near the player's x and anywhere from y 20 down to the player's y. It holds that target
      // for 50 to 199 ticks.
      if (this.enemyShield > 0) {
        if (Math.abs(this.game.random.nextInt() % 2) == 0)
        {
          this.enemyTargetX = Math.abs(this.game.random.nextInt() % (this.game.screenWidth - 20));
          this.enemyTargetY = (20 + Math.abs(this.game.random.nextInt() % 50));
        }
        else
        {
          this.enemyTargetX = (this.playerX + this.game.random.nextInt() % 8);
          this.enemyTargetY = (20 + Math.abs(this.game.random.nextInt() % (1 + this.playerY)));
        }
        this.enemyMoveTimer = (Math.abs(this.game.random.nextInt() % 150) + 50);
      }
      else
      {
        // With no shield, the enemy cannot charge or fire, so it heads toward the player with a
        // few pixels of jitter and picks a new target every 0 to 99 ticks.
        this.enemyTargetX = (this.playerX + this.game.random.nextInt() % 5);
        this.enemyTargetY = (this.playerY + this.game.random.nextInt() % 5);
        this.enemyMoveTimer = Math.abs(this.game.random.nextInt() % 100);
      }
    }
    // Volleys use the same sizing and slot rules as the player's in keyReleased.
    if ((this.enemyFireDelay <= 0) && (this.enemyCooldown <= 0) && (enemyShield != 0))
    {
      // Later volleys wait 10 to 209 ticks.
      this.enemyFireDelay = (Math.abs(this.game.random.nextInt() % 200) + 10);
       computeEnemyAim();
      for (int j = 0; j <= this.enemyShield / 3; j++) {
        for (int i = 0; i < 49; i++)
        {
          if (this.enemyShotTimers[i] > 0) {
            continue;
          }
          this.enemyShotXs[i] = ((this.enemyX + 10 + this.game.random.nextInt() % 7) * 10);
          this.enemyShotYs[i] = ((this.enemyY + 10 + this.game.random.nextInt() % 7) * 10);
          this.enemyShotTimers[i] = (this.enemyCharge + this.game.random.nextInt() % 7);
          
          this.enemyShotVelYs[i] = this.enemyShotVelY;
          this.enemyShotVelXs[i] = this.enemyShotVelX;
          break;
        }
      }
      this.enemyCharge = 0;
      this.enemyCooldown = 30;
      this.enemyMuzzleTimer = 10;
      this.enemyMuzzleX = this.enemyX;
      this.enemyMuzzleY = this.enemyY;
    }
    // Estimates the distance as the larger axis gap plus 5 times the smaller gap divided by 16 in
    // integer steps. For dx=32 and dy=16 this gives 32+5=37.
    int dy = 0;
    int dx = 0;
    if (this.enemyY < this.playerY) {
      dy = this.playerY - this.enemyY;
    }
    if (this.enemyY > this.playerY) {
      dy = this.enemyY - this.playerY;
    }
    if (this.enemyX < this.playerX) {
      dx = this.playerX - this.enemyX;
    }
    if (this.enemyX > this.playerX) {
      dx = this.enemyX - this.playerX;
    }
    int distance;
    if (dy < dx) {
      distance = dx + 5 * (dy / 16);
    } else {
      distance = dy + 5 * (dx / 16);
    }
    // Once the charge makes a shot fly far enough to reach the player, the enemy fires early on
    // half of all ticks. Example: distance 100 needs charge*3 > 90, so a charge of at least 32.
    if (this.enemyCharge * 3 > distance - 10) {
      if (Math.abs(this.game.random.nextInt() % 2) == 0) {
        this.enemyFireDelay = 0;
      }
    }
    // The timers count past 0 into negative values; the checks above use <= 0, so that is
    // harmless.
    this.enemyMoveTimer -= 1;
    this.enemyFireDelay -= 1;
    
    if ((this.enemyCooldown <= 0) && (enemyShield != 0)) {
      this.enemyCharge += 2;
    }
    // Moves one pixel per axis per tick, so a diagonal move takes as many ticks as the longer
    // axis.
    if (this.enemyTargetX < this.enemyX) {
      this.enemyX -= 1;
    }
    if (this.enemyTargetX > this.enemyX) {
      this.enemyX += 1;
    }
    if (this.enemyTargetY < this.enemyY) {
      this.enemyY -= 1;
    }
    if (this.enemyTargetY > this.enemyY) {
      this.enemyY += 1;
    }
  }
  
  /**
   * Each effect shows three frames of 10 timer units each, from 30 down. Misses come from
   * images[0] and hits from images[3], each clipped to 10x10.
   */
  private void drawLandingEffects(Graphics g)
  {
      if (inactive) return;
    
    for (int k = 0; k < 50; k++) {
      if (this.missFxTimers[k] > 0) {
        g.setClip(this.missFxXs[k], this.missFxYs[k], 10, 10);
        
        if (this.missFxTimers[k] > 20) {
          g.drawImage(this.game.images[0], this.missFxXs[k] - 7, this.missFxYs[k] - 62, 20);
        } else if (this.missFxTimers[k] > 10) {
          g.drawImage(this.game.images[0], this.missFxXs[k] - 18, this.missFxYs[k] - 62, 20);
        } else if (this.missFxTimers[k] > 0) {
          g.drawImage(this.game.images[0], this.missFxXs[k] - 29, this.missFxYs[k] - 62, 20);
        }
      }
    }
    for (int k = 0; k < 20; k++) {
      if (this.hitFxTimers[k] > 0) {
        g.setClip(this.hitFxXs[k], this.hitFxYs[k], 10, 10);
        
        if (this.hitFxTimers[k] > 20) {
          g.drawImage(this.game.images[3], this.hitFxXs[k] - 106, this.hitFxYs[k], 20);
        } else if (this.hitFxTimers[k] > 10) {
          g.drawImage(this.game.images[3], this.hitFxXs[k] - 95, this.hitFxYs[k], 20);
        } else if (this.hitFxTimers[k] > 0) {
          g.drawImage(this.game.images[3], this.hitFxXs[k] - 84, this.hitFxYs[k], 20);
        }
      }
    }
    g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
  }
  
  /**
   * Each puff respawns at its ship's current spot when its timer drops below 0, then stays put
   * while the ship moves on, which leaves a trail.
   */
  private void drawPuffs(Graphics g) {
      if (inactive) return;
    
    int frame = 0;
    for (int i = 0; i < 3; i++)
    {
      this.enemyPuffTimers[i] -= 1;
      if (this.enemyPuffTimers[i] < 0)
      {
        this.enemyPuffTimers[i] = 30;
        this.enemyPuffXs[i] = this.enemyX;
        this.enemyPuffYs[i] = this.enemyY;
      }
      // A puff is hidden for the first 5 ticks after it respawns. After that, timer bands 25-18,
      // 17-12, 11-6 and 5-0 pick frames 0 to 3.
      if (this.enemyPuffTimers[i] <= 25)
      {
        if (this.enemyPuffTimers[i] < 6) {
          frame = 3;
        } else if (this.enemyPuffTimers[i] < 12) {
          frame = 2;
        } else if (this.enemyPuffTimers[i] < 18) {
          frame = 1;
        } else if (this.enemyPuffTimers[i] <= 25) {
          frame = 0;
        }
        g.setClip(this.enemyPuffXs[i], this.enemyPuffYs[i], 19, 19);
        if (frame == 0) {
          g.drawImage(this.game.images[0], this.enemyPuffXs[i] - 100, this.enemyPuffYs[i] - 60, 20);
        }
        if (frame == 1) {
          g.drawImage(this.game.images[0], this.enemyPuffXs[i] - 80, this.enemyPuffYs[i] - 60, 20);
        }
        if (frame == 2) {
          g.drawImage(this.game.images[0], this.enemyPuffXs[i] - 60, this.enemyPuffYs[i] - 60, 20);
        }
        if (frame == 3) {
          g.drawImage(this.game.images[0], this.enemyPuffXs[i] - 40, this.enemyPuffYs[i] - 60, 20);
        }
      }
    }
    for (int i = 0; i < 3; i++)
    {
      this.playerPuffTimers[i] -= 1;
      if (this.playerPuffTimers[i] < 0)
      {
        this.playerPuffTimers[i] = 30;
        this.playerPuffXs[i] = this.playerX;
        this.playerPuffYs[i] = this.playerY;
      }
      if (this.playerPuffTimers[i] <= 25)
      {
        if (this.playerPuffTimers[i] < 6) {
          frame = 3;
        } else if (this.playerPuffTimers[i] < 12) {
          frame = 2;
        } else if (this.playerPuffTimers[i] < 18) {
          frame = 1;
        } else if (this.playerPuffTimers[i] <= 25) {
          frame = 0;
        }
        g.setClip(this.playerPuffXs[i], this.playerPuffYs[i], 19, 19);
        if (frame == 0) {
          g.drawImage(this.game.images[0], this.playerPuffXs[i] - 100, this.playerPuffYs[i] - 60, 20);
        }
        if (frame == 1) {
          g.drawImage(this.game.images[0], this.playerPuffXs[i] - 80, this.playerPuffYs[i] - 60, 20);
        }
        if (frame == 2) {
          g.drawImage(this.game.images[0], this.playerPuffXs[i] - 60, this.playerPuffYs[i] - 60, 20);
        }
        if (frame == 3) {
          g.drawImage(this.game.images[0], this.playerPuffXs[i] - 40, this.playerPuffYs[i] - 60, 20);
        }
      }
    }
    g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
  }
  
  /**
   * Four flash frames run as the timer drops from 10. The first frame shows only at 10, and the
   * others last 3 ticks each. The player's flash sits 5 pixels above its ship and the enemy's 5
   * pixels below.
   */
  private void drawMuzzleFlashes(Graphics g) {
   if (inactive) return;
    if (this.playerMuzzleTimer > 0)
    {
      g.setClip(this.playerMuzzleX, this.playerMuzzleY - 5, 20, 20);
      
      if ((this.playerMuzzleTimer > 9) && (this.playerMuzzleTimer <= 10)) {
        g.drawImage(this.game.images[3], this.playerMuzzleX - 63, this.playerMuzzleY - 5, 20);
      }
      if ((this.playerMuzzleTimer > 6) && (this.playerMuzzleTimer <= 9)) {
        g.drawImage(this.game.images[3], this.playerMuzzleX - 42, this.playerMuzzleY - 5, 20);
      }
      if ((this.playerMuzzleTimer > 3) && (this.playerMuzzleTimer <= 6)) {
        g.drawImage(this.game.images[3], this.playerMuzzleX - 21, this.playerMuzzleY - 5, 20);
      }
      if ((this.playerMuzzleTimer > 0) && (this.playerMuzzleTimer <= 3)) {
        g.drawImage(this.game.images[3], this.playerMuzzleX, this.playerMuzzleY - 5, 20);
      }
      this.playerMuzzleTimer -= 1;
    }
    if (this.enemyMuzzleTimer > 0)
    {
      g.setClip(this.enemyMuzzleX, this.enemyMuzzleY + 5, 20, 20);
      
      if ((this.enemyMuzzleTimer > 9) && (this.enemyMuzzleTimer <= 10)) {
        g.drawImage(this.game.images[3], this.enemyMuzzleX - 63, this.enemyMuzzleY + 5, 20);
      }
      if ((this.enemyMuzzleTimer > 6) && (this.enemyMuzzleTimer <= 9)) {
        g.drawImage(this.game.images[3], this.enemyMuzzleX - 42, this.enemyMuzzleY + 5, 20);
      }
      if ((this.enemyMuzzleTimer > 3) && (this.enemyMuzzleTimer <= 6)) {
        g.drawImage(this.game.images[3], this.enemyMuzzleX - 21, this.enemyMuzzleY + 5, 20);
      }
      if ((this.enemyMuzzleTimer > 0) && (this.enemyMuzzleTimer <= 3)) {
        g.drawImage(this.game.images[3], this.enemyMuzzleX, this.enemyMuzzleY + 5, 20);
      }
      this.enemyMuzzleTimer -= 1;
    }
    g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
  }
  
  private void computeEnemyAim()
  {
      int dy = 0;
      int dx = 0;
      int distance = 0;
      if (this.enemyY < this.playerY) {
        dy = this.playerY - this.enemyY;
      }
      if (this.enemyY > this.playerY) {
        dy = this.enemyY - this.playerY;
      }
      if (this.enemyX < this.playerX) {
        dx = this.playerX - this.enemyX;
      }
      if (this.enemyX > this.playerX) {
        dx = this.enemyX - this.playerX;
      }
      
      if (dy < dx) {
        distance = dx + 5 * (dy / 16);
      } else {
        distance = dy + 5 * (dx / 16);
      }
      // x is scaled by 6 and y by 30, divided by the distance estimate. Example: dx=32, dy=16,
      // distance=37 gives velX=5 and velY=12, which becomes 15 below.
      this.enemyShotVelX = ((this.playerX - this.enemyX) * 6 / distance);
      this.enemyShotVelY = ((this.playerY - this.enemyY) * 30 / distance);
      // The vertical speed is at least 15 tenths, or 1.5 pixels per tick, in either direction. A
      // result of exactly 0 becomes -15, which sends the shot upward.
      if ((this.enemyShotVelY > 0) && (this.enemyShotVelY < 15)) {
        this.enemyShotVelY = 15;
      }
      if ((this.enemyShotVelY <= 0) && (this.enemyShotVelY > -15)) {
        this.enemyShotVelY = -15;
      }
    }
  
  /**
   * The same aiming as computeEnemyAim, from the player toward the enemy.
   */
  private void computePlayerAim()
  {
      int dy = 0;
      int dx = 0;
      int distance = 0;
      if (this.enemyY < this.playerY) {
        dy = this.playerY - this.enemyY;
      }
      if (this.enemyY > this.playerY) {
        dy = this.enemyY - this.playerY;
      }
      if (this.enemyX < this.playerX) {
        dx = this.playerX - this.enemyX;
      }
      if (this.enemyX > this.playerX) {
        dx = this.enemyX - this.playerX;
      }
      
      if (dy < dx) {
        distance = dx + 5 * (dy / 16);
      } else {
        distance = dy + 5 * (dx / 16);
      }
      this.playerShotVelX = ((this.enemyX - this.playerX) * 6 / distance);
      this.playerShotVelY = ((this.enemyY - this.playerY) * 30 / distance);
      // Same vertical clamp as in computeEnemyAim. A player level with the enemy therefore shoots
      // upward at 15 tenths per tick.
      if ((this.playerShotVelY > 0) && (this.playerShotVelY < 15)) {
        this.playerShotVelY = 15;
      }
      if ((this.playerShotVelY <= 0) && (this.playerShotVelY > -15)) {
        this.playerShotVelY = -15;
      }
    }
}
