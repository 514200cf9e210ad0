import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class GameScreen extends BaseCanvas {
    public boolean paused = false;
    public List menuList = null;
    public Command backCommand;
    public int currentLevel;
    public Image hudImage = null;
    public int score;
    private int[] cellBuffer;
    private int[] blockIds;
    public Image tilesImage = null;
    public boolean busy = false;
    public Image backgroundImage = null;
    public Image enemySprite = null;
    public Image arrowImage = null;
    public Image brickSprite = null;
    public Image coinImage2 = null;
    public Image doorSprite = null;
    public Image backgroundImage3 = null;
    public Image bulletImage = null;
    public int mapHeight;
    public int scrollX;
    public int scrollY;
    public int deathTimer;
    public int health;
    public int lastHitIndex;
    public int playerX;
    public int playerY;
    public int velocityX;
    public int boxY2;
    public int animFrame2;
    public int facing;
    public int direction;
    public int doorRow;
    public int actionPhase;
    public int blinkTimer;
    public int ammoCount;
    public int currentIndex;
    public int enemyType2;
    public boolean canFire;
    public boolean flashing;
    public int airTime;
    public int bonusTimer;
    public int dropCooldown;
    public int flashTimer2;
    public int collectedCount;
    public int[] cooldownSlots = new int[5];
    public int gridCellX;
    public int gridCellY;
    public int cameraTarget;
    public int bounce;
    public int cameraOffsetY;
    public boolean[] buttonPressed;
    public boolean[] collectedFlags;
    public boolean isSliding;
    public int[] enemyDirection;
    public int pathCount;
    public int[] blockStates2;
    public int platformCount;
    public int[] blockX2;
    public int[] blockY;
    public int[] coinY2;
    public int[] blockWidth;
    public int[][] doorPathX;
    public int bulletCount;
    public int[] cellX;
    public int[] cellY;
    public int[] cellWidth;
    public int[] cellHeight;
    public boolean[] alive2;
    public boolean[] doorOpen;
    public int[] enemyX;
    public int[] enemyY;
    public int[] turretX;
    public int[] turretY;
    public int[] bulletX;
    public int[] bulletY;
    public int enemyCount;
    public int[] angleX;
    public int[] blockY2;
    public int[] animFrames;
    public int[] flyerX;
    public int[] flyerY;
    public int[] beltX;
    public int[] beltY;

    /**
     * Launches one projectile from the given box, aimed at the current target of type enemyType2
     * or fired straight when there is none.
     */
    private void spawnDebris(int type, int baseSpeed, int spawnX, int spawnY, int width, int height, int facing) {
        int dx = 0;
        int dy = 0;
        int vx = baseSpeed;
        int vy = baseSpeed;
        boolean use4x = false;

        // Select target based on enemy type
        if (enemyType2 == 4) {
            // Targets of type 4 keep positions with 9 fractional bits, so they are shifted down to
            // pixels. Every other type stores plain pixels. The aim point is the target's stored
            // position plus a per-type offset, measured from the spawn point at the box's
            // horizontal centre and a fifth of its height.
            dx = (angleX[currentIndex] >> 9) + 10 - (spawnX + (width / 2));
            dy = (blockY2[currentIndex] >> 9) + 10 - (spawnY + (height / 5));
        } else if (enemyType2 == 0xc) {
            dx = (beltX[currentIndex]) + 10 - (spawnX + (width / 2));
            dy = (beltY[currentIndex]) + 10 - (spawnY + (height / 5));
        } else if (enemyType2 == 0xb) {
            dx = (flyerX[currentIndex]) + 10 - (spawnX + (width / 2));
            dy = (flyerY[currentIndex]) + 10 - (spawnY + (height / 5));
        } else if (enemyType2 == 0x10) {
            dx = (bulletX[currentIndex]) + 25 - (spawnX + (width / 2));
            dy = (bulletY[currentIndex]) + 22 - (spawnY + (height / 5));
        } else if (enemyType2 == 0xe) {
            dx = (turretX[currentIndex]) + 11 - (spawnX + (width / 2));
            dy = (turretY[currentIndex]) + 13 - (spawnY + (height / 5));
        } else if (enemyType2 == 8) {
            dx = (enemyX[currentIndex]) + 10 - (spawnX + (width / 2));
            dy = (enemyY[currentIndex]) + 10 - (spawnY + (height / 5));
        } else {                          // Default: no target — straight shot
            use4x = true;
        }

        // Calculate velocity (vx, vy) — direction toward target
        if (!use4x) {
            // Biases the aim: 4 px down when the target is above, 8 px up when below. For example,
            // dy = 50 becomes 42 and dy = -50 becomes -46.
            if (dy < 0) {
                dy += 4;
            } else if (dy > 0) {
                dy -= 8;
            }

            // The larger axis gets the full baseSpeed and the other axis is scaled by the same
            // ratio. For example, baseSpeed 563 with dx = 100 and dy = -46 gives vx = 563 and vy =
            // -258.
            if (absValue(dx) > absValue(dy)) {
                vx = (baseSpeed * dx) / absValue(dx);
                vy = (baseSpeed * dy) / absValue(dx);
            } else {
                vx = (baseSpeed * dx) / absValue(dy);
                vy = (baseSpeed * dy) / absValue(dy);
            }
        } else {
            // No target: straight left or right
            vx = (facing == 0) ? -vx : vx;
            // A straight shot rises slightly at a quarter of baseSpeed, e.g. 563 gives vy = -140.
            vy = -vy / 4;
        }

        // Ammo is spent on both the aimed and the straight path, always before the sprite is
        // added.
        ammoCount--;
        addSprite(type, vx, vy, spawnX + (width / 2), spawnY + (height / 4));
    }

    /**
     * Applies this frame's input flags to the player. updateSolidFlags runs first so that the flag
     * checks below see current state.
     */
    public void updatePlayer() {
        updateSolidFlags();

        if (facing != 4) {
            if (collectedFlags[4]) {
                if (facing != 3 && facing != 7 && !flashing && bonusTimer == 0 && dropCooldown == 0) {

                    // A press with a target, canFire and ammo only arms the shot. The actual spawn
                    // happens on the release branch below.
                    if (enemyType2 != -1 && canFire && ammoCount > 0) {
                        airTime = 1100;
                        flashing = true;
                        bonusTimer = 500;
                    } else {
                        if (enemyType2 != 3) {
                            dropCooldown = 500;
                        }

                        buttonPressed[4] = false;


                        if (enemyType2 == 0xb) updateFlyer2(currentIndex);
                        else if (enemyType2 == 0xc) updateRunner(currentIndex);
                        else if (enemyType2 == 4) updateStar(currentIndex);
                        else if (enemyType2 == 8) activateTrigger(currentIndex);
                        else if (enemyType2 == 3) showHint(currentIndex);
                        else if (enemyType2 == 0xe) updateOrb(currentIndex);
                        else if (enemyType2 == 0x10) updateCoin(currentIndex);
                    }
                }
            } else if (flashing) {
                // Fires on the release that follows a charged press. Speed is airTime scaled by
                // 512/1000, so 1100 gives 563.
                spawnDebris(1, (airTime * 512) / 1000, playerX, playerY, 19, 31, direction);
                flashing = false;
            }
        }

        if (facing == 5) {
            applyMovement();
        } else {
            if (facing == 2 && collectedFlags[2] == false) {
                setScreen(1);
            }

            if (collectedFlags[0] == true) {
                // lastHitIndex carries 7 fractional bits. Subtracting 370 (about 2.9 px) and
                // shifting gives the pixel row a step above. For example, 2560 gives (2560 - 370)
                // >> 7 = 17.
                if ((facing != 8 && facing != 1 && facing != 6 && facing != 3)
                        || !canMoveVertically(playerX, playerY, 19, 31, velocityX, boxY2)
                        || !canMoveVertically(playerX, (lastHitIndex - 370) >> 7, 19, 31, velocityX, boxY2)) {
                    if (facing == 7) {
                        boxY2 = -864;
                        setScreen(8);
                    } else if (facing == 3) {
                        if (!isSliding) {
                            if (direction == 0) animFrame2 = -92;
                            else animFrame2 = 92;
                        }
                        boxY2 = -1080;
                        setScreen(1);
                    } else if (facing == 4) {
                        if (isSliding) boxY2 = -210;
                        else boxY2 = -300;
                    } else if (facing == 0 || facing == 9) {
                        boxY2 = -1080;
                        setScreen(1);
                    }
                } else if (facing == 3) {
                    boxY2 = -370;
                    if (!canMoveVertically(playerX, (lastHitIndex - 740) >> 7, 19, 31, velocityX, boxY2)) {
                        buttonPressed[0] = false;
                        buttonPressed[6] = false;
                        buttonPressed[5] = false;
                    }
                } else {
                    setScreen(3);
                }
            }

            if (collectedFlags[2] == true) {
                if ((facing != 3 && facing != 8 && facing != 1 && facing != 6 && facing != 2)
                        || !canMoveVertically(playerX, playerY, 19, 31, velocityX, boxY2)
                        || !canMoveVertically(playerX, (lastHitIndex + 370) >> 7, 19, 31, velocityX, boxY2)) {
                    if (facing == 4) {
                        if (isSliding) boxY2 = 210;
                        else boxY2 = 300;
                    } else if (facing == 7) {
                        setScreen(8);
                    } else if (facing != 6 && facing != 8) {
                        setScreen(2);
                    }
                } else if (facing == 3) {
                    boxY2 = 370;
                    if (!canMoveVertically(playerX, (lastHitIndex + 740) >> 7, 19, 31, velocityX, boxY2)) {
                        buttonPressed[2] = false;
                        buttonPressed[8] = false;
                        buttonPressed[7] = false;
                    }
                } else {
                    setScreen(3);
                }
            }

            // Flag 1 sets direction 1 with positive animFrame2, and flag 3 sets direction 0 with
            // negative animFrame2. Speed is 210 sliding or 300 in state 4, and 370 otherwise.
            if (collectedFlags[1] == true) {
                if (facing == 4) {
                    if (isSliding) animFrame2 = 210;
                    else animFrame2 = 300;
                } else {
                    animFrame2 = 370;
                }
                direction = 1;

                if (facing == 3 && !canMoveVertically(playerX, playerY, 19, 31, velocityX, boxY2)) {
                    if (collectedFlags[0] == true) boxY2 = -1080;
                    setScreen(1);
                }
                if (facing == 7 && !tryGrab(playerX, playerY, 19, 31, velocityX, boxY2)) {
                    setScreen(8);
                }
            }
            if (collectedFlags[3] == true) {
                if (facing == 4) {
                    if (isSliding) animFrame2 = -210;
                    else animFrame2 = -300;
                } else {
                    animFrame2 = -370;
                }
                direction = 0;

                if (facing == 3 && !canMoveVertically(playerX, playerY, 19, 31, velocityX, boxY2)) {
                    if (collectedFlags[0] == true) boxY2 = -1080;
                    setScreen(1);
                }
                if (facing == 7 && !tryGrab(playerX, playerY, 19, 31, velocityX, boxY2)) {
                    setScreen(8);
                }
            }
        }

        // Clear movement flags
        for (int i = 0; i < 9; i++) {
            collectedFlags[i] = false;
        }
    }

    public boolean isInsideSolidRect(int x, int y) {
        boolean inSolid = false;
        for (int i = 0; i < bulletCount; i++) {
            // Cell rectangles are in 20 px tiles with half-open bounds. Only entries with doorOpen
            // set count.
            if (doorOpen[i] && x >= cellX[i] * 20 && x < (cellX[i] + cellWidth[i]) * 20 && y >= cellY[i] * 20 && y < (cellY[i] + cellHeight[i]) * 20) {
                inSolid = true;
            }
        }
        return inSolid;
    }

    /**
     * Only tested while rising, when the row above the box is the last pixel row of a tile. A
     * cost-3 tile at either side column blocks.
     */
    public boolean isCeilingBlocked(int x, int y, int width, int height, int vx, int vy) {
        if (vy >= 0) {
            return false;
        } else {
            int row = offsetRight(y, height) - 1;
            int rightColumn = offsetUp(x, width);
            int leftColumn = offsetDown(x, width);
            if (row % 20 != 19) {
                return false;
            } else {
                return tileCosts[tileAt(rightColumn, row)] == 3 ? true : tileCosts[tileAt(leftColumn, row)] == 3;
            }
        }
    }

    /**
     * Tiles are 20 px. The floor is only tested when the row below the box starts a new tile. Cost
     * 3 always blocks; cost 2 blocks unless facing is 2. Otherwise the result falls back to
     * isNearGoal.
     */
    public boolean isFloorBlocked(int x, int y, int width, int height, int vx, int vy) {
        if (vy < 0) {
            return false;
        } else {
            int row = offsetLeft(y, height) + 1;
            int rightColumn = offsetUp(x, width);
            int leftColumn = offsetDown(x, width);
            if (row % 20 != 0) {
                return false;
            } else {
                boolean dropping = facing == 2;
                int cost = tileCosts[tileAt(rightColumn, row)];
                if (cost != 3 && (dropping || cost != 2)) {
                    cost = tileCosts[tileAt(leftColumn, row)];
                    if (cost != 3 && (dropping || cost != 2)) {
                        return isNearGoal(x, y, width, height, vx, vy);
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Only landings count, when vy >= 0. cameraTarget, bounce and cameraOffsetY are reset on every
     * call. cameraTarget ends up as the last platform that matched vertically, even when the
     * horizontal test then fails.
     */
    public boolean overlapsPlatform(int x, int y, int width, int height, int vy, int prevY) {
        int row = offsetLeft(y, height) + 1;
        int rightColumn = offsetUp(x, width);
        int leftColumn = offsetDown(x, width);
        int prevRow = offsetLeft(prevY, height) + 1;
        int top;
        int bottom;
        if (prevRow > row) {
            top = row;
            bottom = prevRow;
        } else {
            top = prevRow;
            bottom = row;
        }

        this.cameraTarget = -1;
        this.bounce = 0;
        this.cameraOffsetY = 0;

        for(int i = 0; i < this.platformCount; ++i) {
            if (vy >= 0) {
                int platformX;
                // The platform's vertical range is matched in either order of blockY and coinY2
                // against the rows swept since prevY. This catches fast falls that pass a platform
                // within one frame.
                if ((top > blockY[i] || bottom < coinY2[i]) && (top > coinY2[i] || bottom < blockY[i])) {
                    continue;
                }

                this.cameraTarget = i;
                platformX = blockX2[i];
                if (rightColumn > platformX && leftColumn < platformX + blockWidth[i]) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Scans downward from y one pixel at a time. If row y itself is blocked, the result is
     * -height.
     */
    public int findVerticalOffset(int x, int y, int width, int height, int vx, int vy) {
        int offset = 0;
        if (this.isBlockedAt(x, y, width, height, vx, vy)) {
            return -height;
        } else {
            while(offset < 3 * height / 2) {
                if (!this.isBlockedAt(x, y + offset, width, height, vx, vy)) {
                    ++offset;
                    continue;
                }

                // A hit closer than two thirds of the height pushes up by the remaining height; a
                // farther hit returns half the distance. With height 31, a hit at 10 gives -21 and
                // a hit at 30 gives 15. With no hit within 46 px, the result is 23.
                return offset < 2 * height / 3 ? -(height - offset) : offset / 2;
            }

            return offset / 2;
        }
    }

    /**
     * Only row y is tested, at the box's two side columns. height, vx and vy do not affect the
     * result.
     */
    public boolean isBlockedAt(int x, int y, int width, int height, int vx, int vy) {
        int[] columns = new int[]{offsetDown(x, width), offsetUp(x, width)};
        int row = y;

        for(int i = 0; i < 2; ++i) {
            if (this.isSolidTile(columns[i], row)) {
                return true;
            }
        }

        return false;
    }

    public boolean isTouchingHazard(int x, int y, int width, int height, int vx, int vy) {
        int[] columns = new int[]{offsetDown(x, width), offsetUp(x, width)};
        int[] rows = new int[]{offsetRight(y, height), offsetLeft(y, height)};

        int i;
        int j;
        for(i = 0; i < 2; ++i) {
            for(j = 0; j < 2; ++j) {
                if (this.isSolidTile(columns[j], rows[i])) {
                    return true;
                }
            }
        }

        for(i = 0; i < 2; ++i) {
            // Tile 13 under the bottom row only counts once the bottom is more than 6 px into that
            // tile.
            if (this.isEdgeTile(columns[i], rows[1]) && rows[1] % 20 > 6) {
                return true;
            }
        }

        return false;
    }

    public void setMessageTimer(int message) {
        // Shows message id `message` for 800 timer units.
        this.flashTimer2 = 800;
        this.collectedCount = message;
    }

    public boolean isSolidTile(int x, int y) {
        int tile = tileAt(x, y);
        return tile == 16 || tile == 17 || tile == 21 || tile == 31 || tile >= 33 && tile <= 35 || tile == 49 || tile == 50 || tile >= 56 && tile < 62;
    }

    public boolean isLadderTile(int x, int y) {
        int tile = tileAt(x, y);
        return tile == 2;
    }

    public void collectItems(int x, int y, int width, int height) {
        int centerX = x + width / 2;

        // Samples the centre column twice, at y + h/2 and y + h, since y accumulates. With height
        // 31 these are y+15 and y+30.
        for(int i = 0; i < 2; ++i) {
            y += height / 2;
            int tile = tileAt(centerX, y);
            boolean isTreasure = tile == 20 || tile == 21 || tile == 30 || tile == 31;
            boolean isLife = tile == 19;
            boolean isAmmo = tile == 1;
            if (isTreasure) {
                ++this.blinkTimer;
                this.setMessageTimer(19);
                // Tiles 21 and 31 become 17, which is still solid; tiles 20 and 30 become 23.
                if (tile == 21 || tile == 31) {
                    this.setTileAtPixel(centerX, y, 17);
                } else {
                    this.setTileAtPixel(centerX, y, 23);
                }
            } else if (isLife && this.actionPhase < 6) {
                ++this.actionPhase;
                this.setMessageTimer(17);
                this.setTileAtPixel(centerX, y, 0);
            } else if (isAmmo && this.ammoCount < 10) {
                // Adds 5 and caps at 10, so 8 becomes 10.
                this.ammoCount += 5;
                if (this.ammoCount > 10) {
                    this.ammoCount = 10;
                }

                this.setMessageTimer(18);
                this.setTileAtPixel(centerX, y, 0);
            }
        }

    }

    public boolean isEdgeTile(int x, int y) {
        int tile = tileAt(x, y);
        int belowY = y + 20;
        // The tile counts as supported when the row below it is solid, or lies on the map's last
        // row or beyond.
        boolean supportedBelow = belowY >= 20 * (this.mapHeight - 1) || this.isSolidTile(x, belowY);
        return tile == 13 && supportedBelow;
    }

    public boolean isNearGoal(int x, int y, int width, int height, int vx, int vy) {
        int centerX = x + width / 2;
        int belowY = offsetLeft(y, height) + 1;
        belowY += 20;
        // Clamped to the last pixel row so that the lookup stays inside the map.
        if (belowY >= this.mapHeight * 20) {
            belowY = this.mapHeight * 20 - 1;
        }

        return tileAt(centerX, belowY) == 12;
    }

    public boolean isPathClear(int index) {
        int startX = ropePointX(index, 0);
        int startY = ropePointY(index, 0);
        int endX = ropePointX(index, this.enemyDirection[index] - 1);
        int endY = ropePointY(index, this.enemyDirection[index] - 1);

        int left;
        int spanX;
        if (startX < endX) {
            left = startX;
            spanX = endX - startX;
        } else {
            left = endX;
            spanX = startX - endX;
        }

        // The x span is ordered so the width is non-negative. The height is taken as endY - startY
        // as it stands.
        return rectsOverlap(left, startY, spanX, endY - startY, this.playerX, this.playerY, 19, 31);
    }

    public boolean isPathBlocked(int index) {
        // The same box as isPathClear, moved into screen space by the scroll offsets.
        int startX = ropePointX(index, 0) - this.scrollX;
        int startY = ropePointY(index, 0) - this.scrollY;
        int endX = ropePointX(index, this.enemyDirection[index] - 1) - this.scrollX;
        int endY = ropePointY(index, this.enemyDirection[index] - 1) - this.scrollY;

        int left;
        int spanX;
        if (startX < endX) {
            left = startX;
            spanX = endX - startX;
        } else {
            left = endX;
            spanX = startX - endX;
        }

        return this.isOnScreen(left, startY, spanX, endY - startY);
    }

    /**
     * Returns {path, position}, or {-1, -1} when no point lies within half the 19x31 box of the
     * player's centre. The search stops at the first match. While facing is 6, the path numbered
     * doorRow is skipped.
     */
    public int[] findNearestPathNode(int x, int y) {
        int[] result = new int[]{-1, -1};
        // Moves the point to the centre of the 19x31 player box.
        x += 9;
        y += 15;

        for(int path = 0; path < this.pathCount && result[0] == -1; ++path) {
            if ((this.doorRow != path || this.facing != 6) && this.isPathClear(path)) {
                for(int point = 1; point < this.enemyDirection[path] && result[0] == -1; ++point) {
                    int pointX = ropePointX(path, point);
                    int pointY = ropePointY(path, point);
                    int dx = pointX - x;
                    int dy = pointY - y;
                    if (this.absValue(dx) < 9 && this.absValue(dy) < 15) {
                        this.absValue(ropePointY(path, point + 1) - y);
                        // Position along the path in 1/128 units per point. dy is turned into a
                        // fraction of a 20 px segment. For example, point 3 with dy = 10 gives 384
                        // - 64 = 320. It is clamped to the range [128, (n-1)*128].
                        result[1] = (point << 7) - 128 * dy / 20;
                        if (result[1] < 128) {
                            result[1] = 128;
                        } else if (result[1] > (this.enemyDirection[path] - 1) * 128) {
                            result[1] = (this.enemyDirection[path] - 1) * 128;
                        }

                        result[0] = path;
                    }
                }
            }
        }

        return result;
    }

    public boolean isFalling(int tile) {
        return tile == 7;
    }

    /**
     * Checks for tile 7 just left of the box at its top row. It is skipped while direction is 1 or
     * vx > 0.
     */
    public boolean canDropDown(int x, int y, int width, int height, int vx, int vy) {
        int column = offsetDown(x, width) - 1;
        int row = offsetRight(y, height);
        if (this.direction != 1 && vx <= 0) {
            return this.isFalling(tileAt(column, row));
        } else {
            return false;
        }
    }

    /**
     * Mirror of canDropDown on the right side.
     */
    public boolean canJumpUp(int x, int y, int width, int height, int vx, int vy) {
        int column = offsetUp(x, width) + 1;
        int row = offsetRight(y, height);
        if (this.direction != 0 && vx >= 0) {
            return this.isFalling(tileAt(column, row));
        } else {
            return false;
        }
    }

    public boolean canMoveVertically(int x, int y, int width, int height, int vx, int vy) {
        return this.canDropDown(x, y, width, height, vx, vy) || this.canJumpUp(x, y, width, height, vx, vy);
    }

    /**
     * Tile 3 is climbable when direction is 1, and tile 4 when direction is 0.
     */
    public boolean isClimbable(int tile) {
        return this.direction == 1 && tile == 3 && this.boxY2 >= 0 ? true : this.direction == 0 && tile == 4 && this.boxY2 >= 0;
    }

    /**
     * Grabs only in the upper half of a tile, 5 px below the box top, and only while boxY2 >= 0.
     * The grabbed cell is stored in tile units.
     */
    public boolean tryGrabLeft(int x, int y, int width, int height, int vx, int vy) {
        int column = offsetDown(x, width);
        int row = y + 5;
        if (this.direction != 1 && vx <= 0) {
            if (row % 20 >= 10) {
                return false;
            } else {
                int tile = tileAt(column, row);
                if (!this.isClimbable(tile)) {
                    return false;
                }
                this.gridCellX = column / 20;
                this.gridCellY = row / 20;
                return true;
            }
        } else {
            return false;
        }
    }

    public boolean tryGrabRight(int x, int y, int width, int height, int vx, int vy) {
        int column = offsetUp(x, width);
        int row = y + 5;
        if (this.direction != 0 && vx >= 0) {
            if (row % 20 >= 10) {
                return false;
            } else {
                int tile = tileAt(column, row);
                if (!this.isClimbable(tile)) {
                    return false;
                }
                this.gridCellX = column / 20;
                this.gridCellY = row / 20;
                return true;
            }
        } else {
            return false;
        }
    }

    public boolean tryGrab(int x, int y, int width, int height, int vx, int vy) {
        return this.tryGrabLeft(x, y, width, height, vx, vy) || this.tryGrabRight(x, y, width, height, vx, vy);
    }

    /**
     * Horizontal check for leftward motion: the column just left of the box must sit on a tile's
     * right edge. A cost-3 tile at the top or bottom row blocks.
     */
    public boolean canDropThroughTile(int x, int y, int width, int height, int vx, int vy) {
        if (vx >= 0) {
            return false;
        } else {
            int bottomRow = offsetRight(y, height);
            int topRow = offsetLeft(y, height);
            int column = offsetDown(x, width) - 1;
            if (column % 20 != 19) {
                return false;
            } else {
                return tileCosts[tileAt(column, topRow)] == 3 ? true : tileCosts[tileAt(column, bottomRow)] == 3;
            }
        }
    }

    /**
     * Rightward counterpart: the column just right of the box must start a tile.
     */
    public boolean canClimbUp(int x, int y, int width, int height, int vx, int vy) {
        if (vx <= 0) {
            return false;
        } else {
            int bottomRow = offsetRight(y, height);
            int topRow = offsetLeft(y, height);
            int column = offsetUp(x, width) + 1;
            if (column % 20 != 0) {
                return false;
            } else {
                return tileCosts[tileAt(column, topRow)] == 3 ? true : tileCosts[tileAt(column, bottomRow)] == 3;
            }
        }
    }

    public boolean canClimb(int x, int y, int width, int height, int vx, int vy) {
        return this.canClimbUp(x, y, width, height, vx, vy) || this.canDropThroughTile(x, y, width, height, vx, vy);
    }

    public boolean isSupported(int x, int y, int width, int height) {
        int belowY = offsetLeft(y, height) + 1;
        // The ladder test uses the playerX field's centre, not the x argument.
        if (this.isLadderTile(this.playerX + 9, belowY)) {
            return true;
        }

        if (hitsEnemy(playerX, playerY, width, height)) {
            return true;
        }

        return false;
    }
}
