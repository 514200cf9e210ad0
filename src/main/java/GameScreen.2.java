import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class GameScreen extends BaseCanvas {

    public boolean restartPending = false;
    public boolean paused = false;
    public int bestWave = 0;
    public int firstLevel = 1;
    public List menuList = null;
    public Command menuCommand;
    public int coinsCollected;
    public Image backgroundImage = null;
    public int selectedItem;
    private int[] levelData;
    public Image tilesImage = null;
    private int pauseTimer;   // delay between loading steps
    public int state;
    public int nextState;
    public int barProgress;  // loading step 0..5
    public boolean busy = false;
    public int bonus;
    public int elapsedTime;     // elapsed time counter (max 50000)
    public Image hudImage = null;
    public Image playerImage = null;
    public Image brickSprite = null;
    public Image coinImage2 = null;
    public Image doorSprite = null;
    public Image bulletImage = null;
    public int mapWidth;
    public int mapHeight;
    public int scrollX;
    public int scrollY;
    public int prevCameraX;
    public int prevCameraY;
    public int deathTimer;
    public int hurtTimer;
    public int accelY;
    public int accelX;
    public int health;
    public int lastHitIndex;
    public int playerX;  // health >> 7
    public int playerY;  // lastHitIndex >> 7
    public int boxY2;
    public int animFrame2;
    public int facing;
    public int direction;
    public int doorRow;
    public int doorCol;
    public int actionPhase;
    public int deathTimer2;
    public int blinkTimer;
    public int ammoCount;
    public int aimAngle;
    public int currentIndex;
    public int enemyType2;
    public boolean canFire;
    public boolean dead;
    public int blockCount2 = 0;              // next free debris slot (ring of 8)
    public int[] debrisWorldX;  // world x
    public int[] debrisWorldY;  // world y
    public int[] debrisType;  // 0 inactive
    public int[] debrisSwingRange;
    public int[] debrisSwingAngle;
    public int debrisIndex2 = 0;
    public int textHeight;
    public Font font;
    public boolean isDying = false;
    public int enemyTimer = 0;
    public int animTimer = 0;        // global cycle timer (0..1600)
    public boolean[] buttonPressed;
    public boolean[] collectedFlags;
    public boolean diagonalInput;
    public int dashTimer;
    public boolean isSliding = false;
    public int slideTimer = 0;
    public boolean active;
    public int bestLevel2;
    public int[] enemyDirection;
    public int platformCount;
    public int[] platformData;
    public boolean[] activeFlags;
    public int[] doorTarget;
    public int bulletCount;
    public boolean[] switchFlags;
    public boolean[] doorOpen;
    public int[] doorSwitchId;
    public int enemyCount2;
    public int[] enemyX;
    public int[] enemyY;
    public int[] enemyStates;
    public int[] enemyKinds;
    public int turretCount;
    public boolean[] coinActive;
    public int[] turretX;
    public int[] turretY;
    public int[] bulletTimers;
    public int coinCount2;
    public int[] bulletX;
    public int[] bulletY;
    public int[] bulletSpeed;
    public int blockCount;
    public int[] angleX;
    public int[] blockY2;
    public int[] blockIds;
    public int[] blockTimers;
    public int boxCount;
    public int[] ghostFrames;
    public int[] flyerX;
    public int[] flyerY;
    public int[] flyerAlive;
    public int[] flyerHealth;
    public int beltCount;
    public int[] beltStates;
    public int[] beltX;
    public int[] beltY;
    public int[] beltLength;
    public int arrowHitTimer;
    public int[] blockX;
    public int[] blockY3;
    public int deathCounter = 0;
    public boolean gameOverShown = false;

    private static final int SCREEN_W    = 240;
    private static final int SCREEN_H    = 266;

    // Moves the debris pieces and removes those that leave the map or hit something
    public void updateProjectiles() {
        int i;

        for (i = 0; i < 8; i++) 
        {
            if (debrisType[i]==1) 
            {
                // Type 1 debris moves at full speed. A velocity of 100 adds 2600/12, or 216
                // fixed-point units, which is about 1.7 px per tick.
                debrisWorldX[i] += (debrisSwingRange[i]*2600/100)/12;
                debrisWorldY[i] += (debrisSwingAngle[i]*2600/100)/12; 
                
                int nextTileX=debrisWorldX[i]>>7;
                int nextTileY=debrisWorldY[i]>>7;
        
                // The position is in pixels after >>7, and tiles are 20 px, so this tests the
                // pixel bottom of the map.
                if (nextTileY>20*(mapHeight)) 
                {
                    debrisType[i] = 0; // below the map
                } else 
                {
                    boolean isWall1 = (tileCosts[tileAt(nextTileX, nextTileY)] == 3 || isSolidTile(nextTileX, nextTileY));
                    boolean canKickWall = touchesSwitch(nextTileX - 1, nextTileY - 1, 3, 3);
                    boolean hitWall2 = checkHitAll(nextTileX - 1, nextTileY - 1, 3, 3);
                    // The popup appears only when a plain wall stops the piece, not when a switch
                    // or hit check stops it.
                    if (!canKickWall && !hitWall2 && isWall1 ) 
                    {
                        addPopup(12, (debrisWorldX[i]) >> 7, (debrisWorldY[i]) >> 7);
                    }

                    if (hitWall2 || canKickWall || isWall1) {
                        debrisType[i] = 0;
                    } 
                     
                    // A gravity step of 66 per tick, capped at 600.
                    debrisSwingAngle[i] += 66;  

                    if (debrisSwingAngle[i] > 600) 
                    {
                        debrisSwingAngle[i] = 600;
                    }                   
                }
            } else if (debrisType[i]!=0) {
                // Other debris types move at half the speed of type 1, and they fall with a
                // gravity step of 25 capped at 800.
                debrisWorldX[i] += (debrisSwingRange[i]*2600/2/100)/12;
                debrisWorldY[i] += (debrisSwingAngle[i]*2600/2/100)/12; 
                
                int nextTileX=debrisWorldX[i]>>7;
                int nextTileY=debrisWorldY[i]>>7;
        
                if (nextTileY>20*(mapHeight)) 
                {
                    debrisType[i] = 0; // below the map
                } else {
                    boolean isWall1 = (tileCosts[tileAt(nextTileX, nextTileY)] == 3 || isSolidTile(nextTileX, nextTileY));
                    boolean hitWall2 = checkDeath(nextTileX - 1, nextTileY - 1, 3, 3);
                    if (hitWall2 || isWall1) {
                        debrisType[i] = 0;
                    }   
                    debrisSwingAngle[i] += 25;
                    if (debrisSwingAngle[i] > 800) 
                    {
                        debrisSwingAngle[i] = 800;
                    } 
                }
            }
        }
    }

    public void setLevel(int level) {
        // Levels 0, 1 and any level above 6 map to 0.
        if (level == 2) bestLevel2 = 3;
        else if (level == 3) bestLevel2 = 6;
        else if (level == 4) bestLevel2 = 10;
        else if (level == 5) bestLevel2 = 12;
        else if (level == 6) bestLevel2 = 15;
        else bestLevel2 = 0;
        
        actionPhase = 3;
        ammoCount = 0;
        coinsCollected = 0;
        isSliding = false;
        slideTimer = 0;
        dashTimer = 0;
        active = true;
        restartPending = false;
        enterState(2);
    }

    //----- Lifecycle -----
    public void resume() {
        isSliding = false;
        // The game re-enters state 3 only when it was paused past the first level; otherwise it
        // restarts through setLevel(0).
        if (paused && firstLevel > 1) {
            enterState(3);
        } else {
            setLevel(0);
        }
        super.resume();
    }

    public void pause() {
        SoundManager.stop();
        active = true;
        super.pause();
    }

    public void update() {
        isSliding = false;
        clearAllCollected();
        clearCollected4();
        if (restartPending) {
            // A restart restores bestLevel2 from bestWave, not from the level table.
            bestLevel2 = bestWave;
            enterState(2);
            isSliding = false;
            restartPending = false;
            slideTimer = 0;
            dashTimer = 0;
            active = true;
            actionPhase = 3;
            ammoCount = 0;
            blinkTimer = 0;
        } else if (state == 2 && bonus == 0) {
            // This check runs on every update while in state 2 with no bonus.
            if (gameOverShown) {
                SoundManager.play(13, 50);
            } else {
                SoundManager.play(12, 50);
            }
        }
        super.update();
    }

    public void stop() {
        SoundManager.stop();
        // Both screens' resources are released on stop.
        releaseState(2);
        releaseState(3);
        super.stop();
    }

    public void clearState() {
    }

    public int innerRight(int x, int width) {
        return x + width - 6;
    }

    /**
     * The box is inset by 6 px on each side. For x=10, width=40 the inner span is 16..44. The
     * bottom edge subtracts one more because it is inclusive.
     */
    public int innerLeft(int x, int width) {
        return x + 6;
    }

    public int innerTop(int y, int height) {
        return y + 6;
    }

    public int innerBottom(int y, int height) {
        return y + height - 1 - 6;
    }

    //----- Main loop -----
    public synchronized void tick(int delta, int z) {
        animTimer = (animTimer + delta) % 1600;
        switch (state) {
            case 1 :
                // loading: one step per 600 ms, five steps in total
                if (barProgress < 5) {
                    // A step runs only while busy is set. Step 3 leaves pauseTimer at 0 or below,
                    // so step 4 follows on the very next tick with no 600 ms wait.
                    if (busy) {
                        if (pauseTimer <= 0) {
                            onCommand(nextState, barProgress);
                            
                            barProgress++;
                            if (barProgress != 4) pauseTimer = 600;
                        } else {
                            pauseTimer -= delta;
                        }
                    }
                } else {
                    if (nextState == 3) showMenu();
                    gameOverShown = false;
                    deathCounter = 0;
                    if (nextState == 2) {
                        SoundManager.play(12,50);
                    }
                    state = nextState;
                }
                break;
            case 2 :
                // The counter stops growing once it reaches 50000, so it can end up to one delta
                // above that.
                if (elapsedTime < 50000) elapsedTime += delta;
                if (isDying) {
                    handleScroll();
                    break;
                }
                // A non-zero bonus freezes the enemy timer and the other timers.
                if (bonus == 0) {
                    enemyTimer = (enemyTimer + delta) % 1000;
                    updateTimers(delta);
                }
                break;
            default :
                break;
        }
    }

    public void setPixelX(int px) {
        health = px;
        playerX = health >> 7; 
    }

    public void setPixelY(int py) {
        lastHitIndex = py;
        playerY = lastHitIndex >> 7; 
    }

    private void clampToMap() 
    {
        int centerX = playerX + 9;
        int centerY = playerY + 15;
        // Camera target in fixed point, derived from the player position
        int targetX = (health << 2) + 4864 - 61440;
        int targetY = (lastHitIndex << 2) + 7936 - 68096;

        int oldCameraX = prevCameraX;
        int oldCameraY = prevCameraY;

        prevCameraX = targetX;
        prevCameraY = targetY;
        // The offsets are reduced by however far the target moved, so the view lags behind sudden
        // moves before easing back.
        hurtTimer-= (prevCameraY - oldCameraY);
        deathTimer -= (prevCameraX - oldCameraX);

        // The offset is eased back towards zero
        int targetAccelX =0, targetAccelY =0;
        if (deathTimer < 0) {
            targetAccelX = 1028;
        } else if (deathTimer > 0) {
            targetAccelX= -1028;
        }
        if (hurtTimer < 0) {
            targetAccelY= 1028;
        } else if (hurtTimer > 0) {
            targetAccelY= -1028;
        }
        // The easing speed moves 64 per tick towards ±1028 and reaches 0 only when the offset is
        // already 0.
        if (accelX < targetAccelX) {
            accelX+= 64;
            if (accelX  > targetAccelX) accelX = targetAccelX;
        } else 
        {
            accelX-= 64;
            if (accelX  < targetAccelX) accelX = targetAccelX;
        }
        if (accelY < targetAccelY) {
            accelY+= 64;
            if (accelY  > targetAccelY) accelY = targetAccelY;
        } else {
            accelY-= 64;
            if (accelY  < targetAccelY) accelY = targetAccelY;
        }
        // Apply easing to actual camera position
        if (accelX < 0) {
            // Adding the speed is floored or capped at 0, so the offset shrinks towards zero and
            // never crosses it.
            deathTimer+= accelX;
            if (deathTimer< 0) deathTimer= 0;
        } else 
        {
            deathTimer+= accelX;
            if (deathTimer> 0) deathTimer= 0;
        }
        if (accelY < 0) {
            hurtTimer+= accelY;
            if (hurtTimer< 0) hurtTimer= 0;
        } else 
        {
            hurtTimer+= accelY;
            if (hurtTimer> 0) hurtTimer=0;
        }
        // Cap the offset
        if (deathTimer> 10 << 10) deathTimer= 10 << 10;
        else if (deathTimer< -10 << 10) deathTimer= -10 << 10;
        if (hurtTimer> 10 << 10) hurtTimer= 10 << 10;
        else if (hurtTimer< -10 << 10) hurtTimer= -10 << 10;

        scrollX = (prevCameraX+deathTimer)>>9;
        scrollY = (prevCameraY+hurtTimer)>>9;

        // Clamp to the map
        if (scrollX < 0) scrollX = 0;
        if (scrollY < 0) scrollY = 0;
       
        // The right and bottom limits run after the zero clamps and leave a 1 px margin inside
        // mapWidth*20 and mapHeight*20.
        if (scrollX + SCREEN_W  >= mapWidth*20 ) scrollX = mapWidth*20 - SCREEN_W - 1;
        if (scrollY + SCREEN_H  >= mapHeight*20) scrollY = mapHeight*20 - SCREEN_H - 1;
    }

    // Merges the pressed keys into the four direction flags; opposite directions cancel out
    private void resolveInput() {
        diagonalInput = false;
        // The diagonal keys fold into two directions: 5 is up and right, 6 is up and left, 7 is
        // down and right, and 8 is down and left. Each flag also ORs in its previous value, so
        // input stays latched until it is cleared.
        collectedFlags[0] = buttonPressed[0] || buttonPressed[6] || buttonPressed[5] || collectedFlags[0] || collectedFlags[6] || collectedFlags[5];
        collectedFlags[2] = buttonPressed[2] || buttonPressed[8] || buttonPressed[7] || collectedFlags[2] || collectedFlags[8] || collectedFlags[7];
        collectedFlags[1] = buttonPressed[1] || buttonPressed[5] || buttonPressed[7] || collectedFlags[1] || collectedFlags[5] || collectedFlags[7];
        collectedFlags[3] = buttonPressed[3] || buttonPressed[6] || buttonPressed[8] || collectedFlags[3] || collectedFlags[6] || collectedFlags[8];
        collectedFlags[5] = false;
        collectedFlags[7] = false;
        collectedFlags[6] = false;
        collectedFlags[8] = false;
        // If opposite directions are equal, both held or both released, both flags are cleared.
        if (collectedFlags[0] == collectedFlags[2]) {
            collectedFlags[0] = false;
            collectedFlags[2] = false;
        }
        if (collectedFlags[1] == collectedFlags[3]) {
            collectedFlags[1] = false;
            collectedFlags[3] = false;
        }
        diagonalInput = (collectedFlags[1] || collectedFlags[3]) && (collectedFlags[0] || collectedFlags[2]);
        collectedFlags[4] = buttonPressed[4];
    }

    public void applyMovement() {
        int speed = 185;
        if (collectedFlags[0]) {
            // The left limit is 128. Reaching it clears input, and pushing against it switches to
            // screen 6.
            if (doorCol > 128) {
                doorCol -= 15;
                if (doorCol <= 128) {
                    clearAllCollected();
                    doorCol = 128;
                }
            } else {
                setScreen(6);
                boxY2 = -1080;
                animFrame2 = 0;
            }
        } else if (collectedFlags[2]) {
            // The right limit is ((enemyDirection[doorRow]-1)<<7)-10. For a value of 5 that is
            // 502.
            if (doorCol < ((enemyDirection[doorRow] - 1) << 7) - 10) {
                doorCol += 15;
                if (doorCol >= ((enemyDirection[doorRow] - 1) << 7) - 10) {
                    clearAllCollected();
                    doorCol = ((enemyDirection[doorRow] - 1) << 7) - 10;
                }
            } else {
                setScreen(6);
                boxY2 = 0;
                animFrame2 = 0;
            }
        }
        if (collectedFlags[1]) {
            // A change of direction clears input instead of acting, unless facing is 6.
            if (direction != 1 && facing != 6) {
                clearAllCollected();
            } else {
                if (!collectedFlags[2]) {
                    boxY2 = -1080;
                }
                animFrame2 = 370 + speed;
                setScreen(6);
            }
            direction = 1;
        } else if (collectedFlags[3]) {
            if (direction != 0 && facing != 6) {
                clearAllCollected();
            } else {
                if (!collectedFlags[2]) {
                    boxY2 = -1080;
                }
                animFrame2 = -(370 + speed);
                setScreen(6);
            }
            direction = 0;
        }
    }

    /**
     * The pieces go into a ring of 8 slots, so a ninth spawn overwrites the oldest piece. The x
     * and y values are pixels, stored at <<7.
     */
    public void spawnDebris(int type, int velocityX, int velocityY, int x, int y) {
        debrisWorldX[blockCount2] = x << 7;
        debrisWorldY[blockCount2] = y << 7;
        debrisSwingRange[blockCount2] = velocityX;
        debrisSwingAngle[blockCount2] = velocityY;
        debrisType[blockCount2] = type;
        blockCount2 = (blockCount2 + 1) % 8;
    }

    /** Approximate distance: the longer axis plus 0.4 of the shorter one. */
    public int distanceEstimate(int dx, int dy) {
        int absX = absValue(dx);
        int absY = absValue(dy);
        if (absX > absY) {
            return absX + 4 * absY / 10;
        }
        return absY + 4 * absX / 10;
    }

    /**
     * Check if terrain blocks passage between two points.
     * @param dx world dx
     * @param dy world dy
     * @param originX start x
     * @param originY start y
     * @param breakableFlag if true, tile 18 does not block
     */
    public boolean canMove(int dx, int dy, int originX, int originY, boolean breakableFlag) {
        // A zero vector is nudged to one unit in x so that the major-axis branch runs its loop
        // with a non-zero divisor.
        if (dx == 0 && dy == 0) dx = 1;
        // The walk starts at the far end and moves back towards the origin in 20 px steps, with
        // the minor axis scaled to match. For dx=50, dy=20 the points checked are (50,20),
        // (30,12), (10,4) and (0,0).
        int currentDx = dx, currentDy = dy;
        boolean clear = true;
        // Step along the major axis
        if (absValue(dx) > absValue(dy)) {
            // A tile with cost 3 blocks the path, except tile 18 when breakableFlag is set. One
            // blocked point ends the walk.
            if ((tileCosts[tileAt(originX + currentDx, originY + currentDy)] == 3) && !(breakableFlag && (tileAt(originX + currentDx, originY + currentDy) == 18))) clear = false;
            while (currentDx != 0 && clear) {
                if (currentDx > 0) { currentDx -= 20; if (currentDx < 0) currentDx = 0; }
                else       { currentDx += 20; if (currentDx > 0) currentDx = 0; }
                // Each minor-axis step is truncated and clamped at 0, so it can never overshoot
                // the origin.
                if (currentDy > 0) { currentDy -= (absValue(dy) * 20) / absValue(dx); if (currentDy < 0) currentDy = 0; }
                else if (currentDy < 0) { currentDy += (absValue(dy) * 20) / absValue(dx); if (currentDy > 0) currentDy = 0; }
                if ((tileCosts[tileAt(originX + currentDx, originY + currentDy)] == 3) && !(breakableFlag && (tileAt(originX + currentDx, originY + currentDy) == 18))) clear = false;
            }
        } else {
            if ((tileCosts[tileAt(originX + currentDx, originY + currentDy)] == 3) && !(breakableFlag && (tileAt(originX + currentDx, originY + currentDy) == 18))) clear = false;
            while (currentDy != 0 && clear) {
                if (currentDy > 0) { currentDy -= 20; if (currentDy < 0) currentDy = 0; }
                else       { currentDy += 20; if (currentDy > 0) currentDy = 0; }
                if (currentDx > 0) { currentDx -= (absValue(dx) * 20) / absValue(dy); if (currentDx < 0) currentDx = 0; }
                else if (currentDx < 0) { currentDx += (absValue(dx) * 20) / absValue(dy); if (currentDx > 0) currentDx = 0; }
                if ((tileCosts[tileAt(originX + currentDx, originY + currentDy)] == 3) && !(breakableFlag && (tileAt(originX + currentDx, originY + currentDy) == 18))) clear = false;
            }
        }
        
        return clear;
    }

    /** Check if target is far away (needs ammo) */
    public boolean isFarAway(int dx, int dy) {
        return (absValue(dy) > 15) || (absValue(dx) > 30);
    }

    /** Check if the enemy's switch state differs from a linked platform or door */
    private boolean isTargetable(int i) {
        // State 2 is always targetable. Otherwise the enemy is targetable when its open state
        // (state 0) differs from any platform or door linked to the same id.
        if (enemyStates[i] == 2) return true;
        
        boolean isOpen = enemyStates[i] == 0;
        int targetId = enemyKinds[i];
        
        for (int j = 0; j < platformCount; j++) 
        {
            if (targetId == doorTarget[j] && isOpen != activeFlags[j]) 
            {
                return true;
            }
        }
        
        for (int j = 0; j < bulletCount; j++) 
        {
            if (targetId == doorSwitchId[j] && isOpen != doorOpen[j]) 
            {
                return true;
            }
        }
        
        return false;
    }

    /** Find nearest reachable enemy in the facing direction */
    public void findNearestTarget(int px, int py, int facing, int maxDist) 
    {
        for (int i = 0; i < enemyCount2; i++) 
        {
            int dx = enemyX[i] + 10 - px;
            int dy = enemyY[i] + 10 - py;
            int dist = distanceEstimate(dx, dy);
            if (dist < maxDist && 
                ((dx < 0 && facing == 0) || (dx > 0 && facing == 1)) && 
                canMove(dx, dy, px, py, true)) {
                canFire = isFarAway(dx, dy);
                if (!canFire || ammoCount > 0) {
                    if (!isTargetable(i)) continue;
                    maxDist = dist;
                    currentIndex = i;
                    enemyType2=8;
                }
            }
        }
        aimAngle = maxDist;
    }

    /** Find nearest close-range pellet */
    private void findNearestPellet(int px, int py, int facing, int maxDist) {
        for (int i = 0; i < arrowHitTimer; i++) 
        {
            int dx = blockX[i] + 10 - px;
            int dy = blockY3[i] + 10 - py;
            int dist = distanceEstimate(dx, dy);
            if (dist < maxDist && !(isFarAway(dx, dy))) {
                canFire = false;
                maxDist = dist;
                currentIndex = i;
                enemyType2=3;
                
                if (dead && i==0) 
                {
                    showHint(i);
                    dead = false;
                }
            }
        }
        aimAngle = maxDist;
    }

    /** Find nearest reachable flyer in the facing direction */
    private void findNearestEnemy(int px, int py, int facing, int maxDist) {
        for (int i = 0; i < boxCount; i++) 
        {
            // Flyer records use a stride of 5, and element 4 must equal 1.
            if (ghostFrames[i * 5 + 4] == 1 && flyerAlive[i] == 0 && flyerHealth[i] > 0) 
            {
                int dx = flyerX[i] + 9 - px;
                int dy = flyerY[i] + 16 - py;
                int dist = distanceEstimate(dx, dy);
                if (dist < maxDist && 
                    ((dx < 0 && facing == 0) || (dx > 0 && facing == 1)) && 
                    canMove(dx, dy, px, py, false)) {
                    canFire = isFarAway(dx, dy);
                    if (!canFire || ammoCount > 0) {
                        maxDist = dist;
                        currentIndex = i;
                        enemyType2=11;
                    }
                }
            }
        }
        aimAngle = maxDist;
    }
    
    /** Find nearest reachable turret in the facing direction */
    private void findNearestItem(int px, int py, int facing, int maxDist) {
        for (int i = 0; i < turretCount; i++) 
        {
            if (bulletTimers[i] > 0 && coinActive[i]) 
            {
                int dx = turretX[i] + 11 - px;
                int dy = turretY[i] + 13 - py;
                int dist = distanceEstimate(dx, dy);
                if (dist < maxDist && 
                    ((dx < 0 && facing == 0) || (dx > 0 && facing == 1)) && 
                    canMove(dx, dy, px, py, false)) {
                    canFire = isFarAway(dx, dy);
                    if (!canFire || ammoCount > 0) {
                        maxDist = dist;
                        currentIndex = i;
                        enemyType2=14;
                    }
                }
            }
        }
        aimAngle = maxDist;
    }

    /** Find nearest reachable hazard in the facing direction */
    private void findNearestHazard(int px, int py, int facing, int maxDist) {
        for (int i = 0; i < coinCount2; i++)
            if (bulletSpeed[i] > 0) {
                int dx = bulletX[i] + 25 - px;
                int dy = bulletY[i] + 22 - py;
                int dist = distanceEstimate(dx, dy);
                if (dist < maxDist &&
                    ((dx < 0 && facing == 0) || (dx > 0 && facing == 1)) &&
                    canMove(dx, dy, px, py, false)) {
                    canFire = isFarAway(dx, dy);
                    if (!canFire || ammoCount > 0) {
                        maxDist = dist;
                        currentIndex = i;
                        enemyType2=16;
                    }
                }
            }
        aimAngle = maxDist;
    }

    /** Find nearest reachable block in the facing direction */
    private void findNearestBlock(int px, int py, int facing, int maxDist) {
        for (int i = 0; i < blockCount; i++) 
        {
            if (blockTimers[i] > 0) 
            {
                // Block positions are stored at a >>9 scale.
                int dx = (angleX[i] >> 9) + 11 - px;
                int dy = (blockY2[i] >> 9) + 8 - py;
                int dist = distanceEstimate(dx, dy);
                if (dist < maxDist && 
                    ((dx < 0 && facing == 0) || (dx > 0 && facing == 1)) && 
                    canMove(dx, dy, px, py, false)) {
                    canFire = isFarAway(dx, dy);
                    if (!canFire || ammoCount > 0) {
                        maxDist = dist;
                        currentIndex = i;
                        enemyType2=4;
                    }
                }
            }
        }
        aimAngle = maxDist;
    }

    /** Find nearest reachable belt in the facing direction */
    private void findNearestSpring(int px, int py, int facing, int maxDist) {
        for (int i = 0; i < beltCount; i++) {
            if (beltStates[i * 5 + 4] == 1 && beltLength[i] > 0) {
                int dx = beltX[i] + 9 - px;
                int dy = beltY[i] + 16 - py;
                int dist = distanceEstimate(dx, dy);
                if (dist < maxDist && 
                    ((dx < 0 && facing == 0) || (dx > 0 && facing == 1)) && 
                    canMove(dx, dy, px, py, false)) {
                    canFire = isFarAway(dx, dy);
                    if (!canFire || ammoCount > 0) {
                        maxDist = dist;
                        currentIndex = i;
                        enemyType2=12;
                    }
                }
            }
        }
        aimAngle = maxDist;
    }
}
