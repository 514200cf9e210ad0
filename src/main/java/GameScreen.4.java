import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class GameScreen extends BaseCanvas {
    public boolean paused = false;
    public List menuList = null;
    public Command backCommand;
    public int score;
    public Image backgroundImage = null;
    public int frameCounter;
    public int currentLevel;
    private int[] cellBuffer;
    private int[] blockIds;
    public Image hudImage = null;
    private int pauseTimer;
    public boolean busy = false;
    public int bonus;
    public int elapsedTime;
    public Image tilesImage = null;
    public Image arrowImage = null;
    public Image brickSprite = null;
    public Image coinImage2 = null;
    public Image backgroundImage3 = null;
    public Image bulletImage = null;
    public int mapWidth;
    public int mapHeight;
    public int health;
    public int lastHitIndex;
    public int playerX;
    public int playerY;
    public int boxX2;
    public int boxY2;
    public int scrollY2;
    public int animFrame2;
    public int facing;
    public int direction;
    public int doorRow;
    public int doorCol;
    public int actionPhase;
    public int deathTimer2;
    public int bonusTimer2;
    public int energy;
    public int aimAngle;
    public int enemyType2;
    public boolean flashing;
    public int airTime;
    public int bonusTimer;
    public int dropCooldown;
    public int flashTimer2;
    public int[] cooldownSlots = new int[5];
    public int[] effectY = new int[5];
    public int[] effectType = new int[5];
    public int[] effectTime = new int[5];
    public int frameTick2 = 0;
    public int gridCellX;
    public int gridCellY;
    public int cameraTarget;
    public int bounce;
    public int hitLevel;
    public int hitTimer;
    public boolean[] buttonPressed;
    public boolean[] collectedFlags;
    public int highScore = 0;
    public int fuel;
    public int platformCount;
    public int[] blockY;
    public boolean[] activeFlags;
    public boolean[] blockDirty;
    public int[] platformSwitchId;
    public int bulletCount;
    public boolean[] alive2;
    public boolean[] doorOpen;
    public int[] doorSwitchId;
    public int enemyCount2;
    public int[] enemyX;
    public int[] enemyY;
    public int[] enemyStates;
    public int[] enemyKinds;
    public int turretCount;
    public int[] turretX;
    public int[] turretY;
    public int[] bulletTimers;
    public int coinCount2;
    public int[] bulletX;
    public int[] bulletY;
    public int[] bulletSpeed;
    public int enemyCount;
    public int[] chaserX;
    public int[] chaserY;
    public int[][] pathX;
    public int blockCount;
    public int[] angleX;
    public int[] blockY2;
    public int[] animFrames;
    public int[] blockTimers;
    public int boxCount;
    public int[] flyerX;
    public int[] flyerDir;
    public int[] flyerY;
    public int[] flyerType;
    public int[][] flyerPath;
    public int[][] flyerRoute;
    public int[] flyerPhase;
    public int[] flyerAlive;
    public int[] flyerHealth;
    public boolean[] flyerDirty;
    public int anchorCount;
    public int[] anchorPositions;
    public int[] batKind;
    public int[] anchorTarget;
    public int[] batHit;
    public int beltCount;
    public int[] beltX;
    public int[] beltY;
    public int[] beltLength;
    public int coinCount;
    public int[] coinX;
    public int[] coinY;
    public int arrowState;
    public int[] blockKind;
    public int deathCounter = 0;
    public boolean gameOverShown = false;

    /**
     * Tests the player-sized box against every hazard kind. The box is first shrunk by 1 px on
     * each side, so a rectangle that only grazes an edge does not count.
     */
    public boolean hitsEnemy(int x, int y, int w, int h) {
        int unit = 20;
        int bw = 16;
        x++;
        y++;
        w -= 2;
        h -= 2;
        // Grid-placed hazards store cell coordinates, so they are scaled by the 20 px cell size.
        for (int i = 0; i < coinCount; i++) {
            if (timerLowFlag(i) == 1) {
                int gx = coinX[i] * unit;
                int gy = coinY[i] * unit;
                // This box is a 2 px strip placed one pixel below the value offsetLeft returns for
                // the box.
                int lx = offsetLeft(y, h) + 1;
                int rx = offsetDown(x, w);
                int rw = offsetUp(x, w) - rx;
                int rh = 2;
                if (rectsOverlap(gx, gy, unit * 2, bw + 4, rx, lx, rw, rh)) {
                    return true;
                }
            }
        }
        for (int i = 0; i < coinCount2; i++) {
            if (bulletSpeed[i] > 0) {
                int bx = bulletX[i];
                int by = bulletY[i];
                int bw2 = 50;
                int bh2 = 45;
                if (rectsOverlap(bx, by, bw2, bh2, x, y, w, h)) {
                    return true;
                }
            }
        }
        if (blockCount > 0) {
            for (int i = 0; i < blockCount; i++) {
                if (blockTimers[i] > 0) {
                    // Block positions are kept at 1/512 px, so shifting right by 9 gives pixels.
                    int bx = angleX[i] >> 9;
                    int by = blockY2[i] >> 9;
                    int bw2 = 22;
                    int bh2 = 17;
                    if (rectsOverlap(bx, by, bw2, bh2, x, y, w, h)) {
                        return true;
                    }
                }
            }
        }
        // The later kinds use a box shrunk by another 2 px per side (3 px in total), which makes
        // them more forgiving.
        x += 2;
        y += 2;
        w -= 4;
        h -= 4;
        for (int i = 0; i < turretCount; i++) {
            if (bulletTimers[i] > 0) {
                int bx = turretX[i];
                int by = turretY[i];
                int bw2 = 22;
                int bh2 = 27;
                if (rectsOverlap(bx, by, bw2, bh2, x, y, w, h)) {
                    return true;
                }
            }
        }
        for (int i = 0; i < boxCount; i++) {
            if (flyerAlive[i] == 0 && flyerHealth[i] > 0) {
                int bw2 = 19;
                int bh2 = bw;
                // While facing is 7, a flyer only hurts when the box top is above the flyer's top.
                if (rectsOverlap(flyerX[i], flyerY[i], bw2, bh2, x, y, w, h)
                        && (this.facing != 7 || y < flyerY[i])) {
                    return true;
                }
            }
        }
        for (int i = 0; i < beltCount; i++) {
            if (beltLength[i] > 0) {
                int bw2 = 19;
                int bh2 = bw;
                if (rectsOverlap(beltX[i], beltY[i], bw2, bh2, x, y, w, h)
                        && (this.facing != 7 || y < beltY[i])) {
                    return true;
                }
            }
        }
        for (int i = 0; i < anchorCount; i++) {
            if (batHit[i] == 0 && anchorTarget[i] != -1) {
                int bw2 = 6 * 2 + 1;
                int bh2 = 6 * 2 + 1;
                // Anchor positions are stored as interleaved x,y pairs. The box is 13x13, centred
                // on the anchor point.
                if (rectsOverlap(anchorPositions[i << 1] - 6, anchorPositions[(i << 1) + 1] - 6, bw2, bh2, x, y, w,
                        h)) {
                    return true;
                }
            }
        }
        // Chasers are only tested in state 4, with the box trimmed by one more pixel vertically.
        if (this.facing == 4) {
            y++;
            h -= 2;
            if (enemyCount > 0) {
                for (int i = 0; i < enemyCount; i++) {
                    int bw2 = 18;
                    int bh2 = 16;
                    if (rectsOverlap(chaserX[i], chaserY[i], bw2, bh2, x, y, w, h)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;


    }

    /**
     * Picks the pose from facing and the held buttons. The checks run in order, so state 4 and an
     * active dropCooldown take priority over the floor test.
     */
    public int getPoseIndex() {
        if (this.facing == 4) {
            if (!this.buttonPressed[3] && !this.buttonPressed[5] && !this.buttonPressed[6]
                    && !this.buttonPressed[1] && !this.buttonPressed[7] && !this.buttonPressed[8]
                    && !this.buttonPressed[0] && !this.buttonPressed[2]) {
                return 0;
            }
            return getGoldLevel();
        }
        else if (this.dropCooldown > 0) {
            return 5;
        }
        else if (
                (isFloorBlocked(this.playerX, this.playerY, 19, 31, this.boxX2, this.boxY2) &&
                        (this.facing == 0 || this.facing == 2 || this.facing == 6 || this.facing == 8))
                        || this.facing == 9) {
            if (!this.buttonPressed[3] && !this.buttonPressed[5] && !this.buttonPressed[6]
                    && !this.buttonPressed[1] && !this.buttonPressed[8] && !this.buttonPressed[7]) {
                return 2;
            }
            return getAnimFrame();
        }
        else if (this.facing == 5) {
            if (!this.buttonPressed[0] && !this.buttonPressed[2]) {
                return 4;
            }
            return 3 + getAnimFrame();
        }
        else if (this.facing == 3) {
            if (!this.buttonPressed[0] && !this.buttonPressed[5] && !this.buttonPressed[6]
                    && !this.buttonPressed[2] && !this.buttonPressed[7] && !this.buttonPressed[8]) {
                return 4;
            }
            return 3 + getAnimFrame();
        }
        else if (this.facing == 7) {
            return 3;
        } else return 0;

    }

    /**
     * Runs once per tick with a fixed 60 step. While in state 4, deathCounter rises until it
     * passes 3500, about 59 ticks, then the sound plays once. Outside state 4 it counts back down
     * and the other sound plays once.
     */
    public void updateEnergy() {
        if (this.facing == 4) {
            if (!this.gameOverShown) {
                this.deathCounter += 60;
                if (this.deathCounter > 3500) {
                    this.gameOverShown = true;
                    SoundManager.playAt(13, 50);
                }
            }
            if (this.findVerticalOffset(this.playerX, this.playerY, 19, 31, this.boxX2, this.boxY2) >= 0) {
                // Energy refills at 600 per tick but drains at only 60. A full 30000 lasts 500
                // ticks. At zero, loseLife is called every tick, and its own deathTimer2 guard
                // limits the damage.
                this.energy += 600;
                if (this.energy > 30000) {
                    this.energy = 30000;
                }
            }
            else {
                this.energy -= 60;
                if (this.energy < 0) {
                    this.energy = 0;
                    this.loseLife();
                }
            }
        }
        else {
            if (this.gameOverShown) {
                this.deathCounter -= 60;
                if (this.deathCounter < 0) {
                    this.gameOverShown = false;
                    SoundManager.playAt(12, 50);
                }
            }
            this.energy += 600;
            if (this.energy > 30000) {
                this.energy = 30000;
            }
        }
    }

    /**
     * Moves along x toward startX + dist in steps of at most 128, which is one pixel in these
     * 1/128 px units. It stops before the first step canClimb reports blocked. For example, dist =
     * 300 steps 128, 256, 300. If the first test blocks, startX is returned unchanged.
     */
    public int sweepX(int startX, int startY, int dist) {
        int moved = 0;
        int tileY = startY >> 7;
        // '+' binds tighter than '>>', so this is the tile of (startX + moved).
        while (moved != dist && !canClimb(startX + moved >> 7, tileY, 19, 31, dist, 0)) {
            if (moved < dist) {
                if (dist - moved < 128) {
                    moved += dist - moved;
                } else {
                    moved += 128;
                }
            } else if (moved - dist < 128) {
                moved -= moved - dist;
            } else {
                moved -= 128;
            }
        }
        return startX + moved;
    }

    /**
     * Same stepping as sweepX but for y. scrollY2 ends up as the share of the requested move
     * actually made, scaled so 1024 means all of it. Callers use it to scale the following x move.
     */
    public int moveY(int startX, int startY, int deltaY) {
        int moved = 0;
        int origDelta = deltaY; // save original requested delta
        int prevY = this.playerY;  // save current Y before movement
        int col = startX >> 7;
        boolean ceilingHit = isCeilingBlocked(col, startY >> 7, 19, 31, 0, deltaY);
        boolean floorHit = isFloorBlocked(col, startY >> 7, 19, 31, 0, deltaY);
        this.scrollY2 = 1024; // default slope ratio (1:1)

        // landing on a platform clips the movement to its top
        boolean przypisalem = false;
        if (this.facing != 9 && this.facing != 2 && this.facing != 4 && this.facing != 5 && this.facing != 7) {
            if (this.overlapsPlatform(this.playerX, startY + deltaY >> 7, 19, 31, this.boxY2, prevY)) {
                przypisalem = true;
                // Shift binds after the subtraction, so the gap between the platform top and the
                // box bottom becomes 1/128 px units. The requested delta is replaced by exactly
                // that gap.
                deltaY = this.blockY[this.cameraTarget] - (this.offsetLeft(this.playerY, 31) + 1) << 7;
            }
        }

        while (moved != deltaY && !floorHit && !ceilingHit) {
            if (moved < deltaY) {
                if (deltaY - moved < 128) {
                    moved += deltaY - moved;
                } else {
                    moved += 128;
                }
            } else if (moved - deltaY < 128) {
                moved -= moved - deltaY;
            } else {
                moved -= 128;
            }
            if (this.isFloorBlocked(col, startY + moved >> 7, 19, 31, 0, deltaY)) {
                floorHit = true;
                this.boxY2 = 0;
                // After a floor hit the ceiling test is skipped and the loop ends on the next
                // check.
                continue;
            }
            if (this.isCeilingBlocked(col, startY + moved >> 7, 19, 31, 0, deltaY)) {
                ceilingHit = true;
                this.boxY2 = 0;
            }
        }

        // reached the platform top
        if (przypisalem && deltaY == moved) {
            setScreen(9);
            this.boxY2 = 0;
            if (origDelta > 0 && moved != origDelta) {
                this.boxX2 = 0;
                this.animFrame2 = 0;
                // Example: origDelta 512 clipped to moved 256 gives scrollY2 = 512, so the next x
                // move is halved.
                this.scrollY2 = absValue(1024 * moved / origDelta);
            }
        }

        // Ground collision handling
        if (!floorHit) {
            if (this.facing == 0) {
                setScreen(1);
            }
        } else {
            // landing while in state 1, 8 or 6
            if (deltaY > 0 && (this.facing == 1 || this.facing == 8 || this.facing == 6)) {
                this.boxX2 = 0;
                this.animFrame2 = 0;
                this.scrollY2 = absValue(1024 * moved / deltaY);
            }
            if (facing != 2 && facing != 4 && facing != 5 && facing != 7 && facing != 3) {
                setScreen(0);
                this.boxY2 = 0;
            }
        }
        return (startY + moved);
    }

    /**
     * Keeps a 1 px margin inside the map. With mapWidth 12 (240 px) the largest allowed playerX is
     * 219, for the 19 px wide box.
     */
    public void clampToMap() {
        if (playerX + 19 >= mapWidth * 20 - 1) {
            setPixelX((mapWidth * 20 - 2 - 19) << 7);
        }
        if (playerX < 1) {
            setPixelX(128);
        }
        if (playerY + 31 >= mapHeight * 20 - 1) {
            setPixelY((mapHeight * 20 - 2 - 31) << 7);
        }
        if (playerY < 1) {
            setPixelY(128);
        }
    }

    private void updateCamera2() {
        int ratio = 0;
        int boxY = this.boxY2;
        int sy = this.moveY(this.health, this.lastHitIndex, boxY);
        this.setPixelY(sy);
        int sx = this.scrollY2 * ratio / 1024;
        sx = this.sweepX(this.health, this.lastHitIndex, sx);
        this.setPixelX(sx);
        this.clampToMap();
        // Gravity adds 200 per tick, capped at 600.
        this.boxY2 += 200;
        if (this.boxY2 > 600) {
            this.boxY2 = 600;
        }
        if (this.currentLevel == 0 && this.isFloorBlocked(
                this.playerX, this.playerY, 19, 31, this.boxX2, this.boxY2
        )) {
            // Only on level 0, touching the floor gives an upward push of -720.
            this.boxY2 = -720;
        }
        this.checkLevelEnd(this.playerX, this.playerY, 19, 31);
    }

    private void updatePlayer2() {

        // px holds playerY from before any movement this tick. It is passed as the previous y to
        // overlapsPlatform near the end.
        int px = this.playerY;
        int py = this.playerX;

        this.score += 60;

        if (this.flashTimer2 > 0) {
            this.flashTimer2 -= 60;
            if (this.flashTimer2 < 0) {
                this.flashTimer2 = 0;
            }
        }

        if (this.dropCooldown > 0) {
            this.dropCooldown -= 60;
            if (this.dropCooldown < 0) {
                this.dropCooldown = 0;
            }
        }

        if (this.flashing) {
            this.airTime += 60;
            if (this.airTime > 1400) {
                this.airTime = 1400;
            }
        }

        if (this.bonusTimer > 0) {
            this.bonusTimer -= 60;
            if (this.bonusTimer < 0) {
                this.bonusTimer = 0;
            }
        }

        this.updateEnergy();

        // state 4: no horizontal target speed, vertical speed decays to zero
        if (this.facing == 4) {
            this.animFrame2 = 0;
            if (this.boxY2 > 0) {
                this.boxY2 -= 128;
                if (this.boxY2 < 0) {
                    this.boxY2 = 0;
                }
            }
            if (this.boxY2 < 0) {
                this.boxY2 += 128;
                if (this.boxY2 > 0) {
                    this.boxY2 = 0;
                }
            }
        }

        this.processInput();

        // Speeds become the per-tick move in 1/128 px. Example: boxX2 = 600 gives 1000, about 7.8
        // px.
        int speedX = 20 * this.boxX2 / 12;
        int speedY = 20 * this.boxY2 / 12;

        if (this.facing == 4) {
            if (this.boxY2 < 0
                    && !this.isTouchingHazard(this.playerX, this.playerY - 1, 19, 31, this.boxX2, this.boxY2)) {
                this.setScreen(1);
                this.boxY2 = -1080;
            }
        } else if (this.isTouchingHazard(this.playerX, this.playerY, 19, 31, this.boxX2, this.boxY2)) {
            this.setScreen(4);
        }

        // X axis inertia
        if (this.boxX2 < this.animFrame2) {
            // Only in state 4 with a zero target does x speed ease by 18 per tick. Every other
            // case snaps straight to animFrame2.
            if (this.animFrame2 == 0 && this.facing == 4) {
                this.boxX2 += 18;
            } else {
                this.boxX2 = this.animFrame2;
            }
            if (this.boxX2 > this.animFrame2) {
                this.boxX2 = this.animFrame2;
            }
        } else if (this.boxX2 > this.animFrame2) {
            if (this.animFrame2 == 0 && this.facing == 4) {
                this.boxX2 -= 18;
            } else {
                this.boxX2 = this.animFrame2;
            }
            if (this.boxX2 < this.animFrame2) {
                this.boxX2 = this.animFrame2;
            }
        }

        // gravity
        if (this.facing == 1 || this.facing == 2 || this.facing == 6 || this.facing == 8) {
            this.boxY2 += 200;
            if (this.boxY2 > 600) {
                this.boxY2 = 600;
            }
        }

        // grace period after losing a life
        if (this.deathTimer2 > 0) {
            this.deathTimer2 -= 60;
            if (this.deathTimer2 < 0) {
                this.deathTimer2 = 0;
            }
        }

        // isSupported returning true costs a life, but only once the grace timer from the previous
        // loss has run out.
        if (this.deathTimer2 == 0 && this.isSupported(this.playerX, this.playerY, 19, 31)) {
            this.loseLife();
        }

        if (this.facing == 3) {
            this.boxX2 = 0;
            this.animFrame2 = 0;
            speedX = 0;
        } else if (this.facing == 7) {
            speedY = speedX = this.boxY2 = this.boxX2 = this.animFrame2 = 0;
        } else if (this.facing == 5) {
            // In state 5 the box is pinned to the interpolated path point, offset by about half
            // its 19x31 size so it is centred.
            this.setPixelX(this.interpolateX(this.doorRow, this.doorCol) - 9 << 7);
            this.setPixelY(this.interpolateY(this.doorRow, this.doorCol) - 15 << 7);
        } else if (this.facing == 9) {
            speedX += this.bounce;
            speedY = this.blockY[this.cameraTarget] - (this.offsetLeft(this.playerY, 31) + 1) << 7;
        }

        // State 5 moves directly without collision. Every other state goes through moveY and
        // sweepX, and the x step is scaled by how much of the y step succeeded.
        if (this.facing == 5) {
            this.setPixelX(this.health + 20 * speedX / 12);
            this.setPixelY(this.lastHitIndex + 20 * speedY / 12);
        } else {
            this.setPixelY(this.moveY(this.health, this.lastHitIndex, speedY));
            speedX = this.scrollY2 * speedX / 1024;
            this.setPixelX(this.sweepX(this.health, this.lastHitIndex, speedX));
            this.clampToMap();
        }

        if (this.canDropDown(this.playerX, this.playerY, 19, 31, speedX, 0)) {
            if (this.facing == 1 || this.facing == 6 || this.facing == 8) {
                this.setScreen(3);
            }
        } else if (this.canJumpUp(this.playerX, this.playerY, 19, 31, speedX, 0)) {
            if (this.facing == 1 || this.facing == 6 || this.facing == 8) {
                this.setScreen(3);
            }
        } else if (this.tryGrabLeft(this.playerX, this.playerY, 19, 31, speedX, 0)) {
            // In state 8, grabbing the same cell again is refused. hitLevel and hitTimer remember
            // the last grabbed cell.
            if ((this.facing != 8 || (this.hitLevel != this.gridCellX || this.hitTimer != this.gridCellY))
                    && (this.facing == 1 || this.facing == 6 || this.facing == 8)) {
                this.setScreen(7);
                this.clearAllCollected();
                this.setPixelX((this.gridCellX * 20 - 6) << 7);
                this.setPixelY((this.gridCellY * 20 + 5) << 7);
                this.hitLevel = this.gridCellX;
                this.hitTimer = this.gridCellY;
                this.setPixelX(this.health + 1280);
                this.setPixelY(this.lastHitIndex - 512);
            }
        } else if (this.tryGrabRight(this.playerX, this.playerY, 19, 31, speedX, 0)
                && (this.facing != 8 || (this.hitLevel != this.gridCellX || this.hitTimer != this.gridCellY))
                && (this.facing == 1 || this.facing == 6 || this.facing == 8)) {
            this.setScreen(7);
            this.clearAllCollected();
            this.setPixelX((this.gridCellX * 20 + 6) << 7);
            this.setPixelY((this.gridCellY * 20 + 5) << 7);
            this.hitLevel = this.gridCellX;
            this.hitTimer = this.gridCellY;
            this.setPixelX(this.health - 1280);
            this.setPixelY(this.lastHitIndex - 512);
        }

        if (this.facing == 6 || this.facing == 1 || this.facing == 2 || this.facing == 8) {
            int[] target = this.findNearestPathNode(this.playerX, this.playerY);
            // State 6 may not snap back onto the path row it is already on.
            if (target[0] != -1 && (this.facing != 6 || target[0] != this.doorRow)) {
                if (this.facing == 6) {
                    this.clearAllCollected();
                }

                this.animFrame2 = 0;
                this.boxX2 = 0;
                this.boxY2 = 0;
                this.setScreen(5);
                this.doorRow = target[0];
                this.doorCol = target[1];
                this.setPixelX(this.interpolateX(this.doorRow, this.doorCol) - 9 << 7);
                this.setPixelY(this.interpolateY(this.doorRow, this.doorCol) - 15 << 7);
            }
        }

        if (this.facing == 3) {
            if (this.boxY2 > 0) {
                this.boxY2 = 0;
            } else if (this.boxY2 < 0) {
                this.boxY2 = 0;
            }
        } else if ((this.isFloorBlocked(this.playerX, this.playerY, 19, 31, this.boxX2, this.boxY2)
                || this.facing == 9)
                && this.facing != 4) {
            this.animFrame2 = 0;
        }

        if (this.facing == 9
                && !this.overlapsPlatform(this.playerX, this.playerY, 19, 31, this.boxY2, px)) {
            this.setScreen(1);
        }

        this.collectItems(this.playerX, this.playerY, 19, 31);
        this.checkLevelEnd(this.playerX, this.playerY, 19, 31);
        this.triggerSwitches(this.playerX, this.playerY, 19, 31);

        // The aim search is reset every tick. enemyType2 stays -1 when nothing is found.
        this.aimAngle = 90;
        this.enemyType2 = -1;

        if (this.facing != 4 && this.facing != 7 && this.facing != 3) {
            int aimX = this.playerX + 15;
            int aimY = this.playerY + 9;
            int height = 31;
            int width = 19;
            int dir = this.direction;
            this.findNearestHazard(aimX, aimY, dir, this.aimAngle);
            // narrower aim when nothing was found
            if (this.enemyType2 == -1) {
                this.aimAngle = 80;
            }

            this.findNearestItem(aimX, aimY, dir, this.aimAngle);
            this.findNearestEnemy(aimX, aimY, dir, this.aimAngle);
            this.findNearestSpring(aimX, aimY, dir, this.aimAngle);
            this.findNearestBlock(aimX, aimY, dir, this.aimAngle);
            // Targets, then pellets, are searched only when every earlier search found nothing.
            if (this.enemyType2 == -1) {
                this.findNearestTarget(aimX, aimY, dir, this.aimAngle);
                if (this.enemyType2 == -1) {
                    this.findNearestPellet(aimX, aimY, dir, this.aimAngle);
                }
            }
        }

        if (this.isNearGoal(this.playerX, this.playerY, 19, 31, speedX, speedY)) {
            this.loseLife();
        }
    }

    /**
     * Switches occupy a 20x20 cell. Only the first overlapping switch is activated per call.
     */
    public boolean touchesSwitch(int x, int y, int w, int h) {
        for (int i = 0; i < this.enemyCount2; i++) {
            if (this.rectsOverlap(x, y, w, h, this.enemyX[i], this.enemyY[i], 20, 20)) {
                this.activateTrigger(i);
                return true;
            }
        }
        return false;
    }

    public boolean checkDeath(int x, int y, int w, int h) {
        boolean dead = false;
        if (this.rectsOverlap(x, y, w, h, this.playerX, this.playerY, 19, 31)) {
            this.loseLife();
            dead = true;
        }
        return dead;
    }

    public void loseLife() {
        // A life is taken only when the grace timer is clear. The loss then starts a 1300 grace
        // timer and a 3000 bonusTimer2.
        if (this.actionPhase > 0 && this.deathTimer2 == 0) {
            this.actionPhase--;
            this.deathTimer2 = 1300;
            this.bonusTimer2 = 3000;
        }
        // bonus is set to 1 below, so the game-over text and sound happen only once.
        if (this.actionPhase <= 0 && this.bonus != 1) {
            Font labelFont = Font.getFont(64, 1, 16);
            this.setupTextBox(labelFont, 2, 44, 236, 177, true);
            GameMIDlet midlet = this.midlet;
            this.setText(GameMIDlet.getString(16), 3);
            midlet = this.midlet;
            this.setText(GameMIDlet.getString(17), 1);
            this.elapsedTime = 0;
            this.bonus = 1;
            SoundManager.play(6);
        }
    }

    public void showHint(int index) {
        Font labelFont = Font.getFont(64, 1, 16);
        this.setupTextBox(labelFont, 2, 44, 236, 177, true);
        GameMIDlet midlet = this.midlet;
        int kind = this.blockKind[index];
        this.setText(GameMIDlet.getString(kind), 1);
        this.clearAllCollected();
        this.clearCollected4();
    }

    /**
     * alive2 is marked only when the value actually changes, so repeated calls with the same value
     * do nothing.
     */
    public void setFlag(int index, boolean value) {
        if (value != this.doorOpen[index]) {
            this.doorOpen[index] = value;
            this.alive2[index] = true;
        }
    }

    /**
     * blockDirty is marked only on a real change.
     */
    public void setToggle(int index, boolean value) {
        if (value != this.activeFlags[index]) {
            this.activeFlags[index] = value;
            this.blockDirty[index] = true;
        }
    }

    public void activateTrigger(int index) {
        int tx = this.enemyX[index];
        int ty = this.enemyY[index];
        this.addPopup(13, tx + 10, ty + 10);
        // Every switch at the same position as the activated one fires as well, so switches
        // sharing a cell act together.
        for (int i = 0; i < this.enemyCount2; i++) {
            if (this.enemyX[i] == tx && this.enemyY[i] == ty) {
                // state 2 toggles, otherwise 0 switches on
                for (int j = 0; j < this.platformCount; j++) {
                    if (this.platformSwitchId[j] == this.enemyKinds[i]) {
                        if (this.enemyStates[i] == 2) {
                            this.setToggle(j, !this.activeFlags[j]);
                        } else {
                            // A state 0 switch turns its targets on. Any state other than 0 or 2
                            // turns them off.
                            this.setToggle(j, this.enemyStates[i] == 0);
                        }
                    }
                }
                for (int j = 0; j < this.bulletCount; j++) {
                    if (this.doorSwitchId[j] == this.enemyKinds[i]) {
                        boolean wasOpen = this.doorOpen[j];
                        if (this.enemyStates[i] == 2) {
                            this.setFlag(j, !this.doorOpen[j]);
                        } else {
                            this.setFlag(j, this.enemyStates[i] == 0);
                        }
                        // Tiles are repainted only when the door really changed state.
                        if (this.doorOpen[j] != wasOpen) {
                            this.paintMonkeyTiles(j);
                        }
                    }
                }
                for (int j = 0; j < this.anchorCount; j++) {
                    // Anchors are only armed, moving from -1 to 0, and only by a state 0 switch.
                    // They are never disarmed here.
                    if (this.batKind[j] == this.enemyKinds[i] && this.anchorTarget[j] == -1
                            && this.enemyStates[i] == 0) {
                        this.anchorTarget[j] = 0;
                    }
                }
            }
        }
    }

    public void updateTimers() {
        for (int i = 0; i < 5; i++) {
            if (this.effectTime[i] > 0) {
                this.effectTime[i] -= 60;
                if (this.effectTime[i] < 0) {
                    this.effectType[i] = 0;
                }
            }
        }
    }

    /**
     * Popups use a 5-slot ring. A sixth popup overwrites the oldest slot, whatever time it has
     * left.
     */
    public void addPopup(int type, int x, int y) {
        this.effectType[this.frameTick2] = type;
        this.cooldownSlots[this.frameTick2] = x;
        this.effectY[this.frameTick2] = y;
        if (type == 12) {
            this.effectTime[this.frameTick2] = 300;
        } else if (type == 14) {
            this.effectTime[this.frameTick2] = 300;
        } else {
            this.effectTime[this.frameTick2] = 400;
        }
        this.frameTick2 = (this.frameTick2 + 1) % 5;
    }

    public void updateFlyer2(int index) {
        this.flyerHealth[index]--;
        if (this.flyerHealth[index] <= 0) {
            // destroyed
            this.addPopup(13, this.flyerX[index] + 9, this.flyerY[index] + 16);
            if (this.arrowState == 0) {
                this.flyerAlive[index] = -1;
            } else {
                // Any nonzero flyerAlive takes the flyer out of the hit test in hitsEnemy. Here
                // the value packs arrowState together with ten times the first route entry.
                this.flyerAlive[index] = this.arrowState + this.flyerRoute[index][0] * 10;
                this.flyerDirty[index] = false;
            }
        } else {
            // hit
            this.addPopup(14, this.flyerX[index] + 9, this.flyerY[index] + 16);
        }
        // A type 2 flyer that survives a hit has its phase mirrored to (2048 - p) % 2048 when the
        // horizontal sign of dx and flyerDir match the tested pairs. Example: 300 becomes 1748,
        // and 1300 becomes 748.
        if (this.flyerType[index] == 2 && this.flyerHealth[index] > 0) {
            int dx = this.playerX - this.flyerX[index];
            if ((dx < 0 && this.flyerDir[index] == 1) || (dx > 0 && this.flyerDir[index] == 0)) {
                int turn = 1024 - this.flyerPhase[index] % 1024;
                this.flyerPhase[index] = (this.flyerPhase[index] + 2 * turn) % 2048;
            }
        }
    }

    public void updateCoin(int index) {
        this.bulletSpeed[index]--;
        if (this.bulletSpeed[index] <= 0) {
            // Destruction adds five popups, which fills the whole ring and replaces every earlier
            // popup.
            int px = this.bulletX[index] + 25;
            int py = this.bulletY[index] + 22;
            this.addPopup(13, px, py);
            this.addPopup(13, px + 16, py + 7);
            this.addPopup(13, px + 12, py - 15);
            this.addPopup(13, px - 10, py + 9);
            this.addPopup(13, px - 12, py + 6);
        } else {
            // hit
            this.addPopup(14, this.bulletX[index] + 25, this.bulletY[index] + 22);
        }
    }

    public void updateOrb(int index) {
        this.bulletTimers[index]--;
        if (this.bulletTimers[index] <= 0) {
            // destroyed
            this.addPopup(13, this.turretX[index] + 11, this.turretY[index] + 13);
        } else {
            // hit
            this.addPopup(14, this.turretX[index] + 11, this.turretY[index] + 13);
        }
    }

    public void updateStar(int index) {
        this.blockTimers[index]--;
        if (this.blockTimers[index] <= 0) {
            // destroyed
            this.addPopup(13, (this.angleX[index] >> 9) + 11, (this.blockY2[index] >> 9) + 8);
        } else {
            // hit
            this.addPopup(14, (this.angleX[index] >> 9) + 11, (this.blockY2[index] >> 9) + 8);
        }
    }

}
