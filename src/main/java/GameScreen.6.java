import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class GameScreen extends BaseCanvas {
    public boolean paused = false;
    public List menuList = null;
    public int level;
    public Image pedestalImage = null;
    public Image backgroundImage = null;
    public int pedestalState;
    public Image tileImage = null;
    public int screenMode;
    public int stageIndex;
    public boolean loaded = false;
    public Image titleImage = null;
    public Image playerSheet = null;
    public Image extraSheet = null;
    public Image orbiterImage = null;
    public Image walkerImage = null;
    public Image platformImage = null;
    public Image shooterImage = null;
    public Image hudImage = null;
    public int scrollX;
    public int scrollY;
    public int playerX;
    public int playerY;
    public int zoneX;
    public int zoneY;
    public int playerState;
    public boolean frameDrawn;
    public int facing;
    public int lives;
    public int energy;
    public int keyCount;
    public int itemCount;
    public boolean shieldActive;
    public int shieldTimer;
    public int powerTimer;
    public boolean finished;
    public int ridingPlatform;
    public int platformDx;
    public int platformDy;
    public int cycleTimer = 0;
    public boolean[] levelFlags;
    public int splashTimer;
    public int splashX;
    public int splashY;
    public int splashFrame;
    public int[] splashParticles;
    public int platformCount;
    public int[] platformX;
    public int[] platformY;
    public int[] platformPrevY;
    public int[] platformLastX;
    public int[] platformLastY;
    public boolean[] platformActive;
    public int[] platformPointCount;
    public int[][] platformPathX;
    public int[][] platformPathY;
    public int[] platformSpeed;
    public int[] platformProgress;
    public boolean[] platformFlags;
    public int tankCount;
    public int coinCount;
    public int chaserCount;
    public int[][] chaserPath;
    public int orbiterCount;
    public int[] orbiterX;
    public int[] orbiterDirection;
    public int[] orbiterY;
    public int[] orbiterAngle;
    public int[] orbiterBaseX;
    public int[] orbiterBaseY;
    public int[] orbiterWidth;
    public int[] orbiterHeight;
    public int walkerCount;
    public int[][] walkerPath;
    public int pathWalkerCount;
    public int[] pathWalkerPos;
    public int[] pathWalkerPointCount;
    public int[][] pathWalkerPathX;
    public int[][] pathWalkerPathY;
    public int[] pathWalkerProgress;
    public int[] pathWalkerRestart;
    public int[] pathWalkerWait;
    public int shooterCount;
    public int[] shooterBounds;
    public int[] shooterX;
    public int[] shooterFacing;
    public int[] shooterY;
    public int[] shooterPointCount;
    public int[][] shooterPathX;
    public int[][] shooterPathY;
    public int[] shooterProgress;
    public int[] shooterCooldown;
    public int[] shooterFiring;
    public int[] shooterEnabled;
    public int spinnerCount;
    public int[] spinnerPhase;
    public int shooterSpeed;
    public int orbiterSpeed;
    public int spinnerPeriod;

    public void updateWaypointWalker(int walker) {
        try {
            // A wait of -1 keeps the walker stopped for good. A positive wait holds it at point 0
            // and counts down by 60 per tick.
            if (pathWalkerWait[walker] >= 0) {
                if (pathWalkerWait[walker] > 0) {
                    // waiting at the start point
                    pathWalkerProgress[walker] = -1;
                    // Walker positions are interleaved: x at 2n, y at 2n + 1.
                    pathWalkerPos[walker << 1] = pathWalkerPathX[walker][0];
                    pathWalkerPos[(walker << 1) + 1] = pathWalkerPathY[walker][0];
                    // All timers here move by 60 per tick.
                    pathWalkerWait[walker] -= 60;
                    if (pathWalkerWait[walker] < 0) {
                        pathWalkerWait[walker] = 0;
                    }
                } else if (pathWalkerProgress[walker] != -1) {
                    int speed = 2000;
                    int segment = pathWalkerProgress[walker] >> 10;
                    int nextPoint = (segment + 1) % pathWalkerPointCount[walker];
                    int fraction = pathWalkerProgress[walker] - (segment << 10);
                    int remaining = 1024 - fraction;
                    int oldProgress = pathWalkerProgress[walker];
                    int oldX = pathWalkerPos[walker << 1];
                    int oldY = pathWalkerPos[(walker << 1) + 1];
                    int fromX = pathWalkerPathX[walker][segment];
                    int fromY = pathWalkerPathY[walker][segment];
                    int deltaX = pathWalkerPathX[walker][nextPoint] - fromX;
                    int deltaY = pathWalkerPathY[walker][nextPoint] - fromY;
                    if (deltaY != 0) {
                        // Segments with any vertical part get double speed.
                        speed = 2 * speed;
                    }
                    int step = computeStepDelay(speed, deltaX, deltaY);
                    // Caps the step at the segment end so one tick never skips into the next
                    // segment's middle.
                    if (step >= remaining) {
                        step = remaining;
                    }
                    pathWalkerProgress[walker] = pathWalkerProgress[walker] + step;
                    // The shift binds after the subtraction, so the limit is (pointCount - 1) <<
                    // 10. With 3 points, going past 2048 ends the path; unlike shooters and
                    // platforms, the path does not loop.
                    if (pathWalkerProgress[walker] > pathWalkerPointCount[walker] - 1 << 10) {
                        // end of the path: back to the start, then stop or wait to restart
                        pathWalkerPos[walker << 1] = pathWalkerPathX[walker][0];
                        pathWalkerPos[(walker << 1) + 1] = pathWalkerPathY[walker][0];
                        pathWalkerProgress[walker] = -1;
                        if (pathWalkerRestart[walker] == 0) {
                            pathWalkerWait[walker] = -1;
                        } else {
                            pathWalkerWait[walker] = pathWalkerRestart[walker];
                        }
                    }
                    // Position uses the fraction from before this tick's step, so it trails
                    // progress by one tick. This runs after a reset too, overwriting the start
                    // point set above.
                    pathWalkerPos[walker << 1] = fromX + (fraction * deltaX >> 10);
                    pathWalkerPos[(walker << 1) + 1] = fromY + (fraction * deltaY >> 10);
                }
            }
        } catch (Exception e) {}
    }

    public void updateOrbiter(int orbiter) {
        try {
            // Orbiters stay frozen while their area is off screen.
            if (isOnScreen(orbiterBaseX[orbiter] - scrollX, orbiterBaseY[orbiter] - scrollY, orbiterWidth[orbiter], orbiterHeight[orbiter])) {
                // 130 / 130 cancels, leaving orbiterSpeed * 10 per tick.
                int angleStep = 130 * orbiterSpeed * 10 / 130;
                int spare = 0;
                int oldX = orbiterX[orbiter];
                int oldY = orbiterY[orbiter];
                int oldAngle = orbiterAngle[orbiter];
                int rangeX = orbiterWidth[orbiter] - 22;
                int rangeY = orbiterHeight[orbiter] - 17;
                // The angle is stored scaled by 128. 46080 is 360 << 7, so angle >> 7 gives whole
                // degrees 0..359.
                orbiterAngle[orbiter] = (orbiterAngle[orbiter] + angleStep) % 46080;
                int angle = orbiterAngle[orbiter] >> 7;
                // Positions are stored scaled by 512 (<< 9). Y swings around the base with the
                // cosine.
                orbiterY[orbiter] = (orbiterBaseY[orbiter] << 9) + rangeY * (256 + cosine(angle));
                int velocity = 130 * absValue(cosine(angle)) / 100;
                if (orbiterDirection[orbiter] == 0) {
                    velocity = -velocity;
                }
                orbiterX[orbiter] += 80 * velocity / 12;
                // X reverses direction at the base and at base + rangeX, compared in whole units.
                if (orbiterX[orbiter] >> 9 > orbiterBaseX[orbiter] + rangeX) {
                    orbiterDirection[orbiter] = 0;
                } else if (orbiterX[orbiter] >> 9 < orbiterBaseX[orbiter]) {
                    orbiterDirection[orbiter] = 1;
                }
            }
        } catch (Exception e) {}
    }

    public void updateShooter(int shooter) {
        try {
            // bounds hold x, y, width, height and a visibility flag per shooter
            int base = shooter * 5;
            if (isOnScreen(shooterBounds[base] - scrollX, shooterBounds[base + 1] - scrollY, shooterBounds[base + 2], shooterBounds[base + 3])) {
                shooterBounds[base + 4] = 1;
            } else {
                shooterBounds[base + 4] = 0;
            }
            if (shooterEnabled[shooter] > 0) {
                if (shooterCooldown[shooter] > 0) {
                    shooterCooldown[shooter] -= 60;
                    if (shooterCooldown[shooter] < 0) {
                        shooterCooldown[shooter] = 0;
                    }
                } else if (shooterCooldown[shooter] < 0) {
                    shooterCooldown[shooter] += 60;
                    if (shooterCooldown[shooter] >= 0) {
                        shooterCooldown[shooter] = 0;
                    }
                } else if (shooterBounds[shooter * 5 + 4] == 1) {
                    int speed = 130 * shooterSpeed * 10 / 100;
                    int segment = shooterProgress[shooter] >> 10;
                    int nextPoint = (segment + 1) % shooterPointCount[shooter];
                    int fraction = shooterProgress[shooter] - (segment << 10);
                    int remaining = 1024 - fraction;
                    int oldProgress = shooterProgress[shooter];
                    int oldX = shooterX[shooter];
                    int oldY = shooterY[shooter];
                    int fromX = shooterPathX[shooter][segment];
                    int fromY = this.shooterPathY[shooter][segment];
                    int deltaX = shooterPathX[shooter][nextPoint] - fromX;
                    int deltaY = this.shooterPathY[shooter][nextPoint] - fromY;
                    int frameWidth = shooterImage.getWidth() / 4;
                    shooterImage.getHeight();
                    if (shooterFiring[shooter] == 0) {
                        int step = computeStepDelay(speed, deltaX, deltaY);
                        if (step >= remaining) {
                            step = remaining;
                        }
                        // Progress wraps modulo pointCount << 10, so the last point leads back to
                        // the first.
                        shooterProgress[shooter] = (shooterProgress[shooter] + step) % (shooterPointCount[shooter] << 10);
                        shooterX[shooter] = fromX + (fraction * deltaX >> 10);
                        shooterY[shooter] = fromY + (fraction * deltaY >> 10);
                        if (shooterX[shooter] < oldX) {
                            shooterFacing[shooter] = 0;
                        } else if (shooterX[shooter] > oldX) {
                            shooterFacing[shooter] = 1;
                        }
                    }
                    int distanceX = playerX - shooterX[shooter];
                    int distanceY = playerY - shooterY[shooter];
                    // fire when the player is close ahead, and stand still while firing
                    if (shooterFiring[shooter] > 0
                            || absValue(distanceX) < 60 && absValue(distanceY) < 10 && (distanceX > 0 && shooterFacing[shooter] == 1 || distanceX < 0 && shooterFacing[shooter] == 0)) {
                        if (shooterFiring[shooter] > 0) {
                            shooterFiring[shooter] -= 60;
                            if (shooterFiring[shooter] <= 0) {
                                int velocityY = -102;
                                shooterFiring[shooter] = 0;
                                int velocityX;
                                if (shooterFacing[shooter] == 1) {
                                    velocityX = 512;
                                } else {
                                    velocityX = -512;
                                }
                                addSprite(5, velocityX, velocityY, shooterX[shooter] + 9, shooterY[shooter] + 2 * shooterImage.getHeight() / 8);
                                // A negative cooldown counts up by 60 per tick: 1000 gives about
                                // 17 ticks before the next shot.
                                shooterCooldown[shooter] = -1000;
                            }
                        } else {
                            // Firing counts down 600 by 60 per tick, so the shot leaves after 10
                            // ticks.
                            shooterFiring[shooter] = 600;
                        }
                        // Moving earlier in this tick is undone, so a shooter stands still from
                        // the tick it spots the player until its shot has gone. Progress is
                        // restored too, so the path resumes where it stopped.
                        shooterX[shooter] = oldX;
                        shooterY[shooter] = oldY;
                        shooterProgress[shooter] = oldProgress;
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Turns a per-tick speed into progress per tick, in 1024ths of a segment. Longer segments get
     * smaller steps, so travel speed stays roughly even across segments. With speed 2000 and an
     * estimate of 100, distance is 60 and the step is 33, about 31 ticks per segment. The result
     * is at least 1, so progress never stalls.
     */
    public int computeStepDelay(int speed, int deltaX, int deltaY) {
        int distance = 12 * distanceEstimate(deltaX, deltaY) / 20;
        // Keeps zero-length segments from dividing by zero.
        if (distance < 1) {
            distance = 1;
        }
        int step = speed / distance;
        if (step < 1) {
            return 1;
        }
        return step;
    }

    /**
     * Unlike the other updates, this has no catch, so a bad index or a zero point count throws to
     * the caller.
     */
    public void updateMovingPlatform(int platform) {
        if (platformActive[platform]) {
            int speed = 130 * platformSpeed[platform] * 10 / 100;
            int segment = platformProgress[platform] >> 10;
            int nextPoint = (segment + 1) % platformPointCount[platform];
            int oldX = platformX[platform];
            int oldY = platformY[platform];
            int fraction = platformProgress[platform] - (segment << 10);
            int remaining = 1024 - fraction;
            int fromX = platformPathX[platform][segment];
            int fromY = platformPathY[platform][segment];
            int deltaX = platformPathX[platform][nextPoint] - fromX;
            int deltaY = platformPathY[platform][nextPoint] - fromY;
            int step = computeStepDelay(speed, deltaX, deltaY);
            if (step > remaining) {
                step = remaining;
            }
            platformProgress[platform] = (platformProgress[platform] + step) % (platformPointCount[platform] << 10);
            int lastX = platformLastX[platform];
            int lastY = platformLastY[platform];
            platformX[platform] = fromX + (fraction * deltaX >> 10);
            platformY[platform] = fromY + (fraction * deltaY >> 10);
            platformPrevY[platform] = oldY;
            // carry the player riding this platform
            if (ridingPlatform == platform) {
                // Carry deltas are the movement since last tick, scaled by 128 (<< 7). An inactive
                // platform sets them to zero so a rider is not carried by stale values.
                platformDx = platformX[platform] - oldX << 7;
                platformDy = platformY[platform] - oldY << 7;
            }
        } else if (ridingPlatform == platform) {
            platformDx = 0;
            platformDy = 0;
        }
    }

    public void updateAll() {
        // Platforms update first, so the carry deltas are set for this tick before any other
        // object is moved.
        for (int index = 0; index < platformCount; index++) {
            updateMovingPlatform(index);
        }
        for (int index = 0; index < chaserCount; index++) {
            moveChaser(index);
        }
        for (int index = 0; index < walkerCount; index++) {
            updateWalker(index);
        }
        for (int index = 0; index < tankCount; index++) {
            updateTank(index);
        }
        for (int index = 0; index < coinCount; index++) {
            updateCoin(index);
        }
        for (int index = 0; index < pathWalkerCount; index++) {
            updateWaypointWalker(index);
        }
        for (int index = 0; index < orbiterCount; index++) {
            updateOrbiter(index);
        }
        for (int index = 0; index < shooterCount; index++) {
            updateShooter(index);
        }
        for (int index = 0; index < spinnerCount; index++) {
            advancePhase(index);
        }
    }

    private void advancePhase(int spinner) {
        // Phase wraps at spinnerPeriod, which must not be zero, or this throws outside any catch.
        spinnerPhase[spinner] = (spinnerPhase[spinner] + 60) % spinnerPeriod;
    }

    public synchronized void paintScreen(Graphics graphics) {
        switch (screenMode) {
            case 1:
                // Mode 1 draws a stage screen and mode 2 the level. Other modes draw nothing, but
                // the frame still counts as drawn.
                drawStageScreen(graphics, stageIndex);
                break;
            case 2:
                drawLevel(graphics);
                break;
            default:
                break;
        }
        frameDrawn = true;
    }

    public boolean isOnScreen(int x, int y, int width, int height) {
        // Overlap test against a 240 by 266 view. A rectangle only touching an edge counts as off
        // screen.
        return x + width > 0 && x < 240 && y + height > 0 && y < 266;
    }

    public int absValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public void drawNumber(Graphics graphics, int value, int x, int y, int minDigits) {
        int digitWidth = 10;
        int digitHeight = 13;
        int digits = 0;
        int rest = value;
        // Counts digits but gives at least minDigits, so 0 with minDigits 1 still draws one "0".
        // For 42, digits is 2 and drawing starts 11 px right of x.
        for (; rest > 0 || minDigits > digits; digits++, rest /= 10) {}
        // draw from the last digit leftwards
        int drawX = x + (digitWidth + 1) * (digits - 1);
        for (; value > 0 || minDigits > 0; minDigits--) {
            int digit = value % 10;
            value /= 10;
            int nextDigit = value % 10;
            graphics.setClip(drawX, y, digitWidth, digitHeight);
            // Digits sit side by side in hudImage, 10 px each from x = 0. Anchor 20 is TOP | LEFT.
            graphics.drawImage(hudImage, drawX - digit * digitWidth, y, 20);
            drawX -= digitWidth + 1;
        }
    }

    /**
     * Returns a pixel width, not a count: 10 px per digit plus a 1 px gap. 123 gives 31, and 0
     * gives 11.
     */
    public int digitCount(int value) {
        int digits = 1;
        for (int rest = value / 10; rest != 0; rest /= 10) {
            digits++;
        }
        return digits * 10 + 1;
    }

    public void drawHudIcon(Graphics graphics, int icon, int x, int y, boolean centered) {
        int faceOffsetY = 0;
        int face;
        int width;
        int height;
        switch (icon) {
            case 1:
                face = 163;
                width = 9;
                height = 9;
                break;
            case 2:
                face = 100;
                width = 13;
                height = 13;
                break;
            case 3:
                face = 139;
                width = 13;
                height = 13;
                // Centres icon and number together on x.
                x -= (width + digitCount(keyCount)) / 2;
                break;
            case 4:
                face = 113;
                width = 13;
                height = 13;
                // Right-aligns icon and number so they end at x.
                x -= width + digitCount(itemCount);
                break;
            case 6:
                width = 26;
                height = 26;
                face = 254;
                break;
            case 7:
                width = 26;
                height = 26;
                face = 228;
                break;
            case 8:
                width = 13;
                height = 13;
                face = 113 + cycleTimer / 500 * 13;
                break;
            case 9:
                height = 13;
                width = 30;
                face = 172;
                y += 6;
                x -= 2 * width / 9;
                break;
            case 10:
                height = 13;
                width = 30;
                y += 6;
                x += 2 * width / 9;
                face = 202;
                break;
            case 11:
                face = 152;
                width = 11;
                height = 11;
                break;
            case 12:
                face = 279;
                width = 13;
                height = 13;
                break;
            case 13:
                face = 253;
                width = 13;
                height = 13;
                break;
            case 14:
                face = 266;
                width = 13;
                height = 13;
                break;
            case 15:
                face = 232;
                width = 21;
                height = 9;
                y += height / 3;
                break;
            case 16:
                face = 232;
                faceOffsetY = 9;
                width = 13;
                height = 4;
                y += height / 3;
                break;
            case 17:
                face = 100;
                width = 13;
                height = 13;
                y -= height / 2;
                break;
            case 18:
                width = 13;
                height = 13;
                face = 113;
                y -= height / 2;
                break;
            case 19:
                face = 139;
                width = 13;
                height = 13;
                y -= height / 2;
                break;
            default:
                face = 0;
                width = 0;
                height = 0;
                break;
        }
        if (centered) {
            x -= width / 2;
            y -= height / 2;
        }
        // the power icons shrink while the power timer runs out
        if (icon == 9 && powerTimer > 250) {
            // Width is (500 - powerTimer) / 6, clamped to 1..30. powerTimer 400 gives 16, and at
            // 320 or below it is the full 30.
            width = (250 - (powerTimer - 250)) / 6;
            if (width > 30) {
                width = 30;
            }
            if (width < 1) {
                width = 1;
            }
            // Icon 9 keeps its right edge fixed by shifting both screen x and sheet x. Icon 10
            // keeps its left edge.
            x += 30 - width;
            face += 30 - width;
        } else if (icon == 10 && powerTimer > 250) {
            width = (250 - (powerTimer - 250)) / 6;
            if (width < 1) {
                width = 1;
            }
            if (width > 30) {
                width = 30;
            }
        }
        // Icons 6 and 7 come from playerSheet and skip the on-screen test.
        if (icon != 7 && icon != 6) {
            if (isOnScreen(x, y, width, height)) {
                graphics.setClip(x, y, width, height);
                graphics.drawImage(hudImage, x - face, y - faceOffsetY, 20);
            }
        } else {
            graphics.setClip(x, y, width, height);
            graphics.drawImage(playerSheet, x - face, y, 20);
        }
        int textX = x + (width + 1);
        if (icon == 2) {
            drawNumber(graphics, lives, textX, y, 1);
        } else if (icon == 3) {
            drawNumber(graphics, keyCount, textX, y, 1);
        } else if (icon == 4) {
            drawNumber(graphics, itemCount, textX, y, 1);
        }
    }

    public void drawEnergyBar(Graphics graphics) {
        // With no energy, the empty bar is drawn only on blink frames, so it flashes.
        if (energy > 0 || getBlinkState() == 1) {
            int barWidth = 22;
            int barHeight = 22;
            int sheetX = 116;
            int barX = 240 - barWidth - 2;
            int barY = 266 - barHeight - 2;
            // Full scale is 30000 energy over 22 px: 15000 gives 11 px. Any energy above zero
            // shows at least 3 px.
            int fill = energy * barHeight / 30000;
            if (fill <= 3 && energy > 0) {
                fill = 3;
            }
            // The top part comes from the empty graphic, one bar width further into the sheet. The
            // bottom fill comes from the full graphic.
            graphics.setClip(barX, barY, barWidth, barHeight - fill);
            graphics.drawImage(extraSheet, barX - barWidth - sheetX, barY, 20);
            graphics.setClip(barX, barY + (barHeight - fill), barWidth, fill);
            graphics.drawImage(extraSheet, barX - sheetX, barY, 20);
        }
    }

    public void drawPedestal(Graphics graphics, int cameraX, int cameraY, int worldX, int worldY) {
        int screenX = worldX - cameraX;
        int screenY = worldY - cameraY;
        int frameWidth = pedestalImage.getWidth() / 2;
        int height = pedestalImage.getHeight();
        int frame = 1;
        // Frames sit side by side: state 1 shows frame 0, anything else shows frame 1.
        if (pedestalState == 1) {
            frame = 0;
        }
        // Aligns the pedestal's bottom-right corner with the 19 by 31 player box.
        int drawX = screenX - (frameWidth - 19);
        int drawY = screenY - (height - 31);
        graphics.setClip(drawX, drawY, frameWidth, height);
        graphics.drawImage(pedestalImage, drawX - frame * frameWidth, drawY, 20);
    }

    public void drawPlayer(Graphics graphics, int cameraX, int cameraY, int worldX, int worldY) {
        int screenX = worldX - cameraX;
        int screenY = worldY - cameraY;
        if (playerState == 5) {
            if (facing == 1) {
                screenX -= 4;
            } else if (facing == 0) {
                screenX += 4;
            }
        }
        if (playerState == 7) {
            if (facing == 1) {
                screenX -= 10;
            } else if (facing == 0) {
                screenX += 10;
            }
            screenY -= 6;
        }
        if (isNearGoal(playerX, playerY, 19, 31, zoneX, zoneY)) {
            // Six 19 px frames per facing in playerSheet.
            int frame = facing * 6 + getAnimFrame();
            graphics.setClip(screenX, screenY, 19, 23);
            graphics.drawImage(playerSheet, screenX - frame * 19, screenY, 20);
            drawStatus(graphics, screenX, screenY);
        } else if (playerState != 4 && (!isTouchingHazard(playerX, playerY, 19, 31, zoneX, zoneY) || playerState != 3)) {
            int frame = facing * 6 + getAnimFrame();
            graphics.setClip(screenX, screenY, 19, 31);
            graphics.drawImage(playerSheet, screenX - frame * 19, screenY, 20);
            drawStatus(graphics, screenX, screenY);
        } else {
            int swimWidth = 29;
            int swimHeight = 22;
            int frame = facing * 2 + getAnimFrame();
            // Folds cycleTimer into a triangle rising to 500 and back.
            int bob = this.cycleTimer;
            if (bob > 500) {
                bob = 1000 - bob;
            }
            if (playerState == 4) {
                // Shifts y from -1 px at bob 0 to +2 px at bob 500.
                screenY -= 1 - 3 * bob / 500;
            }
            int offset = findVerticalOffset(playerX, playerY, 19, 31, zoneX, zoneY);
            // A negative offset is drawn as the swim sprite, clipped to its lower -offset rows.
            // Otherwise only the top offset rows of the standing frame are shown, and a splash is
            // set up.
            if (offset < 0) {
                int visibleHeight = -offset;
                if (playerState == 4) {
                    visibleHeight -= 1 - 3 * bob / 500;
                }
                int drawX = screenX - (swimWidth - 19) / 2;
                graphics.setClip(drawX, screenY + (31 - visibleHeight), swimWidth, visibleHeight);
                int drawY = screenY - (swimHeight - 31) / 2;
                graphics.drawImage(extraSheet, drawX - frame * swimWidth, drawY, 20);
                // About one frame in eight emits a particle, with a rarer second one jittered by
                // up to 3 px.
                if (randomBelow(8) == 0) {
                    int particleBaseX = drawX;
                    int particleY = drawY + 10;
                    int particleX;
                    if (facing == 0) {
                        particleX = particleBaseX + swimWidth / 5;
                    } else {
                        particleX = particleBaseX + 4 * swimWidth / 5;
                    }
                    if (randomBelow(3) == 0) {
                        spawnParticle(particleX - 3 + randomBelow(7), particleY - 3 + randomBelow(7));
                    }
                    spawnParticle(particleX, particleY);
                }
            } else {
                int frameIndex = facing * 6;
                if (playerState == 4) {
                    offset += 1 - 3 * bob / 500;
                }
                graphics.setClip(screenX, screenY, 19, offset);
                graphics.drawImage(playerSheet, screenX - frameIndex * 19, screenY, 20);
                // The camera is added back, so the splash is kept in world coordinates.
                splashX = screenX + 9 + cameraX;
                splashY = screenY + offset + cameraY;
                splashTimer = 1500;
            }
        }
    }

    public void drawStatus(Graphics graphics, int x, int y) {
        if (shieldTimer > 0 || shieldActive) {
            x -= 2;
            y += 4;
            int frame = getBlinkState();
            graphics.setClip(x, y, 22, 22);
            // The 22 px shield frames start at x 280 in playerSheet, chosen by the blink state.
            graphics.drawImage(playerSheet, x - frame * 22 - 280, y, 20);
        }
        if (powerTimer > 0) {
            // The power icon is centred 9 px in, mid-width of the 19 px player, and 15 px down.
            x += 9;
            y += 15;
            if (facing == 0) {
                drawHudIcon(graphics, 9, x, y, true);
            } else {
                drawHudIcon(graphics, 10, x, y, true);
            }
        }
    }

    /**
     * Position holds 128 units per rope point. The result blends point index and index + 1, so
     * both must exist. Position 320 gives index 2 and weights 64 and 64, the midpoint of points 2
     * and 3.
     */
    public int lerp2(int rope, int position) {
        int index = position >> 7;
        int nextIndex = index + 1;
        int fromStart = position - (index << 7);
        int toNext = (nextIndex << 7) - position;
        // The weights always add up to 128.
        int total = toNext + fromStart;
        if (total < 1) {
            total = 1;
        }
        return (toNext * ropeX(rope, index) + fromStart * ropeX(rope, nextIndex)) / total;
    }

    public int lerp3(int rope, int position) {
        int index = position >> 7;
        int nextIndex = index + 1;
        int fromStart = position - (index << 7);
        int toNext = (nextIndex << 7) - position;
        int total = toNext + fromStart;
        if (total < 1) {
            total = 1;
        }
        return (toNext * ropeY(rope, index) + fromStart * ropeY(rope, nextIndex)) / total;
    }
}
