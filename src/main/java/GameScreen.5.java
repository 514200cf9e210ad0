import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class GameScreen extends BaseCanvas {

public boolean paused = false;
public boolean paused2 = false;
public int bestWave = 0;
public int firstLevel = 1;
public List menuList = null;
public int score;
public int coinsCollected;
public int frameCounter;
public int currentLevel;
private int[] workValues;
public Image arrowImage = null;
public int bonus;
public int elapsedTime;
public Image hudImage = null;
public Image tilesImage = null;
public Image doorSprite = null;
public Image backgroundImage3 = null;
public Image particleImage = null;
public int mapWidth;
public int mapHeight;
public int scrollX;
public int scrollY;
public int playerX;
public int playerY;
public int boxX2;
public int boxY2;
public int boxY3;
public int cameraPos;
public int frameTick;
public int animFrame;
public boolean animFlip;
public int bonusTimer2;
public int blinkTimer;
public boolean dashing;
public int[] cooldownSlots = new int[5];
public int frameTick2 = 0;
public Font hudFont;
public int enemyTimer = 0;
public int animTimer = 0;
public int lastRenderPhase = 0;
public boolean[] collectedFlags;
public int dashTimer;
public int enemiesKilled = 0;
public int bestLevel;
public int cooldown;
public int fuel;
public int pauseTimer;
public int exitCount;
public int[] blockStates2;
public int[] blockTimers2;
public int[] platformX;
public int[] platformY;
public int[] platformFrames;
public int platformCount;
public boolean[] activeFlags;
public int[][] beltPathX;
public int[] doorTarget;
public int bulletCount;
public boolean[] alive2;
public boolean[] doorOpen;
public int[] doorSwitchId;
public int bridgeCount;
public int[] bridgeStates;
public int[] bridgeTimers;
public int[] bridgeWidth;
public int[] bridgeHeight;
public int[] bridgeStart;
public int[] bridgeType;
public int turretCount;
public boolean[] coinActive;
public int[] turretX;
public int[] turretY;
public int[] flyerCooldown;
public int[] bulletTimers;
public int coinCount2;
public int[] bulletX;
public int[] bulletY;
public int[] bulletState;
public int[] bulletSpeed;
public int effectsCount;
public int[] chaserRects;
public int[] chaserX;
public int[] chaserDir;
public int[] chaserY;
public int[] chaserPause;
public int[] pathLength;
public int[][] pathX;
public int[][] pathY;
public int[] batStates;
public int blockCount;
public int[] angleX;
public int[] blockY2;
public int[] blockTimers;
public int rectCount;
public int[] ghostFrames;
public int[] flyerX;
public int[] flyerDir;
public int[] flyerY;
public int[] flyerType;
public int[][] flyerPath;
public int[][] flyerRoute;
public int[] flyerPhase;
public int[] lineTimer;
public int[] flyerAlive;
public int[] flyerHealth;
public int anchorCount;
public int[] batKind;
public int[] anchorTarget;
public int[] batHit;
public int beltCount;
public int[] beltX;
public int[] beltDirection;
public int[] beltY;
public int[] beltPointCount;
public int[][] doorPathX;
public int[] beltPosition;
public int[] beltLength;
public int flyerSpeed;
public int arrowSpeed;
public int arrowX;
public int cameraLock = 0;
public byte[] levelData;

public void updateRunner(int index) {
	beltLength[index]--;
	if(beltLength[index] <= 0)
	{
		addPopup(13, beltX[index] + 9, beltY[index] + 16);
	} else
	{
		addPopup(14, beltX[index] + 9, beltY[index] + 16);
	}
	if(beltPointCount[index] == 2 && beltLength[index] > 0)
	{
		int dx = playerX - beltX[index];
		// Turns around only when the player is on the side opposite to the current direction.
		if(dx < 0 && beltDirection[index] == 1 || dx > 0 && beltDirection[index] == 0)
		{
			// For a two-point path the position runs 0..2047, one segment per 1024. Mirroring it
			// keeps the same spot on the track but on the return segment: 300 becomes 300 + 2*724
			// = 1748, which is 724/1024 back from point 1. A position of 0 stays 0.
			int remaining = 1024 - beltPosition[index] % 1024;
			beltPosition[index] = (beltPosition[index] + 2 * remaining) % 2048;
			if(beltDirection[index] == 1)
			{
				beltDirection[index] = 0;
			} else
			{
				beltDirection[index] = 1;
			}
		}
	}
}

public boolean checkHitAll(int x, int y, int width, int height) {
	boolean hit = false;

	// Every overlapping target is hit, not just the first one, and each list checks its own
	// liveness field.
	for(int n = 0; n < rectCount; n++)
	{
		if(flyerHealth[n] > 0 && flyerAlive[n] == 0 && rectsOverlap(x, y, width, height, flyerX[n], flyerY[n], 19, 32))
		{
			updateFlyer2(n);
			hit = true;
		}
	}

	for(int n = 0; n < beltCount; n++)
	{
		if(beltLength[n] > 0 && rectsOverlap(x, y, width, height, beltX[n], beltY[n], 19, 32))
		{
			updateRunner(n);
			hit = true;
		}
	}

	for(int n = 0; n < turretCount; n++)
	{
		if(bulletTimers[n] > 0 && rectsOverlap(x, y, width, height, turretX[n], turretY[n], 22, 27))
		{
			updateOrb(n);
			hit = true;
		}
	}

	for(int n = 0; n < coinCount2; n++)
	{
		if(bulletSpeed[n] > 0 && rectsOverlap(x, y, width, height, bulletX[n], bulletY[n], 50, 45))
		{
			updateCoin(n);
			hit = true;
		}
	}

	for(int n = 0; n < blockCount; n++)
	{
		// Block positions are stored shifted left by 9 bits.
		if(blockTimers[n] > 0 && rectsOverlap(x, y, width, height, angleX[n] >> 9, blockY2[n] >> 9, 19, 32))
		{
			updateStar(n);
			hit = true;
		}
	}

	return hit;
}

public void checkLevelEnd(int x, int y, int width, int height) {
	// The exit works only with no bonus screen shown and the first coin object gone or absent.
	// Requiring frameCounter == 0 starts the end sequence once.
	if(bonus == 0 && (coinCount2 == 0 || bulletSpeed[0] <= 0))
	{
		for(int n = 0; n < exitCount; n++)
		{
			if(rectsOverlap(x, y, width, height, platformX[n], platformY[n], blockStates2[n], blockTimers2[n]) && frameCounter == 0 && isFloorBlocked(playerX, playerY, 19, 31, boxX2, boxY2))
			{
				bestLevel = platformFrames[n];
				frameCounter = 1;
				currentLevel = randomBelow(2);
			}
		}
	}

	if(frameCounter >= 3000)
	{
		// For example, score 45000 gives 255. With blinkTimer 1 this adds 2 * 255 = 510 coins.
		int timeBonus = 300 - score / 1000;
		if(timeBonus < 0)
		{
			timeBonus = 0;
		}
		int multiplier = blinkTimer + 1;
		coinsCollected += multiplier * timeBonus;
		// A failed save is ignored so the result text is still shown.
		try
		{
			int previousLevel = firstLevel;
		if(bestLevel>=15)
			firstLevel=6;
		else if(bestLevel>=12)
			firstLevel=5;
		else if(bestLevel>=10)
			firstLevel=4;
		else if(bestLevel>=6)
			firstLevel=3;
		else if(bestLevel>=3)
			firstLevel=2;
		else
			firstLevel=1;

			// The unlocked level is never lowered.
			if(previousLevel>firstLevel)
				firstLevel=previousLevel;

			bestWave=bestLevel;

				saveToStore("save");

		}
		catch(Exception exc)
		{}

		if(enemiesKilled >= 15)
		{
			SoundManager.play(4);
			elapsedTime = 0;
			bonus = 2;
			setupTextBox(Font.getFont(64, Font.STYLE_BOLD, Font.SIZE_LARGE), 2, 44, 236, 177, true);
			setText(this.midlet.getString(15) + "\n", 3);
			setText(this.midlet.getString(19) + " " + timeBonus, 1);
			setText(this.midlet.getString(26) + " " + blinkTimer, 1);
			setText(this.midlet.getString(27) + " " + multiplier * timeBonus, 1);
			setText(this.midlet.getString(28) + " " + coinsCollected, 3);
		} else
		{
			SoundManager.stop();
			SoundManager.play(8);
			elapsedTime = 0;
			bonus = 3;
			setupTextBox(Font.getFont(64, Font.STYLE_BOLD, Font.SIZE_LARGE), 2, 44, 236, 177, true);
			setText(this.midlet.getString(30) + "\n", 3);
			setText(this.midlet.getString(19) + " " + timeBonus, 1);
			setText(this.midlet.getString(26) + " " + blinkTimer, 1);
			setText(this.midlet.getString(27) + " " + multiplier * timeBonus, 1);
			setText(this.midlet.getString(28) + " " + coinsCollected, 3);
		}
	}
}

public void triggerSwitches(int x, int y, int width, int height) {
	int centerX = x + width / 2;
	int centerY = y + height / 2;
	int probeWidth = 1;
	int probeHeight = 1;
	for(int s = 0; s < bridgeCount; s++)
	{
		// The switch is hit by a 1x1 point at the centre of the given rect.
		if(rectsOverlap(centerX, centerY, probeWidth, probeHeight, bridgeStates[s], bridgeTimers[s], bridgeWidth[s], bridgeHeight[s]))
		{
			for(int n = 0; n < platformCount; n++)
			{
				if(doorTarget[n] == bridgeType[s])
				{
					setToggle(n, bridgeStart[s] == 0);
				}
			}

			for(int n = 0; n < bulletCount; n++)
			{
				boolean wasOpen = doorOpen[n];
				if(doorSwitchId[n] == bridgeType[s])
				{
					setFlag(n, bridgeStart[s] == 0);
				}
				// Tiles are redrawn only for doors whose state actually changed.
				if(doorOpen[n] != wasOpen)
				{
					paintMonkeyTiles(n);
				}
			}

			for(int n = 0; n < anchorCount; n++)
			{
				// An anchor is started only once, from -1, and only by a switch whose bridgeStart
				// is 0.
				if(batKind[n] == bridgeType[s] && anchorTarget[n] == -1 && batHit[n] == 0 && bridgeStart[s] == 0)
				{
					anchorTarget[n] = 0;
				}
			}

		}
	}

}

public boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
	// The test is asymmetric. Touching at x1 + w1 == x2 counts as overlap, but x1 == x2 + w2 does
	// not. The y axis follows the same rule.
	if(x1 >= x2 + w2 || x1 + w1 < x2)
	{
		return false;
	}
	return y1 < y2 + h2 && y1 + h1 >= y2;
}

public int tileAt(int x, int y) {
	int col = x / 20;
	int row = y / 20;
	if(col < 0)
	{
		col = 0;
	}
	if(row < 0)
	{
		row = 0;
	}
	if(col >= mapWidth)
	{
		col = mapWidth - 1;
	}
	if(row >= mapHeight)
	{
		row = mapHeight - 1;
	}
	// Out-of-map coordinates read the nearest edge tile. This needs mapWidth and mapHeight to be
	// at least 1.
	byte tile = levelData[row * mapWidth + col];
	// Tiles 100 to 106 read as empty.
	if(tile == 100)
	{
		return 0;
	}
	if(tile >= 101 && tile < 107)
	{
		return 0;
	} else
	{
		return tile;
	}
}

public void setTile(int col, int row, int value, boolean redraw) {
	// Values above 127 wrap when cast to byte.
	byte tile = (byte)value;
	if(col < 0)
	{
		col = 0;
	}
	if(row < 0)
	{
		row = 0;
	}
	if(col >= mapWidth)
	{
		col = mapWidth - 1;
	}
	if(row >= mapHeight)
	{
		row = mapHeight - 1;
	}
	// drawTile runs while levelData still holds the old tile.
	drawTile(col, row, tile, redraw);
	levelData[row * mapWidth + col] = tile;
}

public void setTileAtPixel(int x, int y, int value) {
	setTile(x / 20, y / 20, value, false);
}

public int pulseCurve(int t) {
int half = 1500;
int start = 0;
	if(t > half)
	{
		t = 3000 - t;
	}
	// t is first folded about 1500. This gives 46 at t = 0 and at t = 1500, and a peak of 91 at t
	// = 750.
	return 1 + (60 * (((half - absValue(t - half / 2)) + 1) * 1) / 1000);
}

public int getAnimFrame() {
	return animFrame;
}

public int getGoldLevel() {
	return enemyTimer / 500;
}

public int getExperienceLevel() {
	return animTimer / 800;
}

private void updateTimers(int elapsed) {
	if(bonusTimer2 > 0)
	{
		bonusTimer2 -= elapsed;
		if(bonusTimer2 < 0)
		{
			bonusTimer2 = 0;
		}
	}
	if(cooldown > 0)
	{
		cooldown -= elapsed;
		if(cooldown < 0)
		{
			cooldown = 0;
		}
	}
	frameTick += elapsed;
	if(animFlip && frameTick > 128)
	{
		animFrame = (animFrame + 1) % 2;
		frameTick -= 128;
		if(frameTick > 128)
		{
			frameTick = 128;
		}
		animFlip = false;
	}
	// Only one logic step runs per call. The carry-over is capped at 60, so an elapsed of 200
	// gives one step now and one step next call, not three.
	dashTimer += elapsed;
	// game logic advances in fixed 60 ms steps
	if(dashTimer < 60)
	{
		return;
	}
	stepFrame();
	// cameraLock stays in 0..2999. Its advance varies with pulseCurve, from 59 at a value of 46 up
	// to 118 at 91.
	cameraLock = (cameraLock + (130 * 1 * pulseCurve(cameraLock)) / 100) % 3000;
	updateAll();
	updateParticles();
	if(frameCounter == 0)
	{
		updatePlayer2();
	} else
	{
		updateCamera2();
		// This counts real elapsed milliseconds toward the 3000 ms result delay.
		frameCounter += elapsed;
	}
	// frameCounter is read again after updatePlayer2. If that call starts the level end,
	// updateCamera is skipped in the same step.
	if(frameCounter == 0)
	{
		updateCamera();
	}
	if(lastRenderPhase != getExperienceLevel())
	{
		refreshTileAnim();
	}
	updateProjectiles();
	dashTimer -= 60;
	if(dashTimer > 60)
	{
		dashTimer = 60;
	}
}

// swaps the animated tiles of the visible area to the current phase
public void refreshTileAnim() {
int startCol = scrollX / 20;
int startRow = scrollY / 20;
	int cols = 13;
	int rows = 14;
	int offset = startRow * mapWidth + startCol;
	int phase = getExperienceLevel();
	int otherPhase = (phase + 1) % 2;
	// The window is clipped to the map so the row-major offset walk stays inside levelData.
	if(startCol + cols > mapWidth - 1)
	{
		cols = mapWidth - startCol;
	}
	if(startRow + rows > mapHeight - 1)
	{
		rows = mapHeight - startRow;
	}
	lastRenderPhase = phase;
	for(int row = startRow; row < startRow + rows; row++)
	{
		for(int col = startCol; col < startCol + cols; col++)
		{
			byte tile = levelData[offset];
			if(tile == 14 || tile == 48)
			{
				setTile(col, row, 14 + 34 * phase, false);
			} else
			if(tile == 20 || tile == 30)
			{
				// The checkerboard keeps neighbouring tiles in opposite phases.
				if((col + row) % 2 == 0)
				{
					setTile(col, row, 20 + 10 * phase, false);
				} else
				{
					setTile(col, row, 20 + 10 * otherPhase, false);
				}
			} else
			if(tile == 21 || tile == 31)
			{
				if((col + row) % 2 == 0)
				{
					setTile(col, row, 21 + 10 * phase, false);
				} else
				{
					setTile(col, row, 21 + 10 * otherPhase, false);
				}
			} else
			if(tile == 22 || tile == 32)
			{
				if((col + row) % 2 == 0)
				{
					setTile(col, row, 22 + 10 * phase, false);
				} else
				{
					setTile(col, row, 22 + 10 * otherPhase, false);
				}
			}
			offset++;
		}

		// This skips the rest of the map row so offset lands on startCol of the next row.
		offset += mapWidth - cols;
	}

}

public void moveChaser(int index) {

try
	{
		int base = index * 5;
		if(isOnScreen(chaserRects[base] - scrollX, chaserRects[base + 1] - scrollY, chaserRects[base + 2], chaserRects[base + 3]))
		{
			chaserRects[base + 4] = 1;
		} else
		{
			chaserRects[base + 4] = 0;
		}
		if(chaserRects[base + 4] == 1)
		{
			// The chase pause speeds the chaser up, up to double at 700. With arrowSpeed 5 this
			// gives 65 at pause 0 and 130 at pause 700.
			int speed = (130 * arrowSpeed * 10 * (700 + chaserPause[index])) / 700 / 100;
			int segment = batStates[index] >> 10;
			int nextPoint = (segment + 1) % pathLength[index];
			// Path state is fixed point: the bits above 10 pick the segment and the low 10 bits
			// give progress within it, with 1024 being a whole segment.
			int fraction = batStates[index] - (segment << 10);
			int toNext = 1024 - fraction;
			int oldState = batStates[index];
			int oldX = chaserX[index];
			int oldY = chaserY[index];
			int startX = pathX[index][segment];
			int startY = pathY[index][segment];
			int deltaX = pathX[index][nextPoint] - startX;
			int deltaY = pathY[index][nextPoint] - startY;
			int step = computeStepDelay(speed, deltaX, deltaY);
			// Capping the step at the rest of the segment means a waypoint is never skipped past
			// in one step.
			if(step >= toNext)
			{
				step = toNext;
			}
			batStates[index] = (batStates[index] + step) % (pathLength[index] << 10);
			// The position uses the fraction from before this step's advance.
			chaserX[index] = startX + ((fraction * deltaX) >> 10);
			chaserY[index] = startY + ((fraction * deltaY) >> 10);
			if(chaserX[index] < oldX)
			{
				chaserDir[index] = 0;
			} else
			if(chaserX[index] > oldX)
			{
				chaserDir[index] = 1;
			}
			chaserPause[index] -= 60;
			if(chaserPause[index] < 0)
			{
				chaserPause[index] = 0;
			}
			// A move into a solid rect rolls back position and path state together, so they stay
			// in step.
			if(isInsideSolidRect(chaserX[index] + 9, chaserY[index] + 8))
			{
				chaserX[index] = oldX;
				chaserY[index] = oldY;
				batStates[index] = oldState;
			} else
			if(chaserPause[index] == 0)
			{
				int dx = (playerX + 9) - (chaserX[index] + 9);
				if(absValue((playerY + 15) - (chaserY[index] + 8)) < 20 && absValue(dx) < 60)
				{
					if(dx < 0 && chaserDir[index] == 0)
					{
						chaserPause[index] = 700;
					} else
					if(dx > 0 && chaserDir[index] == 1)
					{
						chaserPause[index] = 700;
					}
				}
			}
		}
	}catch(Exception exc)
	{}
}

public void updateFlyer(int index) {
	if(bulletTimers[index] <= 0 || !coinActive[index])
	{
		return;
	}
	int dx = (playerX + 9) - (turretX[index] + 11);
	int dy = (playerY + 15) - (turretY[index] + 13);
	if(flyerCooldown[index] > 0)
	{
		flyerCooldown[index] -= 60;
		if(flyerCooldown[index] < 0)
		{
			flyerCooldown[index] = 0;
		}
	} else
	if(dy > -20 && distanceEstimate(dx, dy) < 100 || flyerCooldown[index] < 0)
	{
		if(flyerCooldown[index] > -800)
		{
			flyerCooldown[index] -= 60;
		}
		if(flyerCooldown[index] <= -800)
		{
			int shotSpeed = 512;
			int shotX = 0;
			int shotY = 0;
			if(dy < 0)
			{
				dy += 4;
			} else
			if(dy > 0)
			{
				dy -= 8;
			}
			// Dividing by the larger axis gives that axis a speed of 512, with the other axis
			// scaled to match. For dx 30 and dy -10 (adjusted to -6) the result is 512, -102.
			if(absValue(dx) > absValue(dy))
			{
				shotX = (dx * shotSpeed) / absValue(dx);
				shotY = (dy * shotSpeed) / absValue(dx);
			} else
			{
				shotX = (dx * shotSpeed) / absValue(dy);
				shotY = (dy * shotSpeed) / absValue(dy);
			}
			addSprite(11, shotX, shotY, turretX[index] + 11, turretY[index] + 13);
			flyerCooldown[index] = arrowX;
		}
	}
}

public void updateTank(int index) {
	if(bulletSpeed[index] <= 0)
	{
		return;
	}
	int dx = (playerX + 9) - (bulletX[index] + 11);
	int dy = (playerY + 15) - (bulletY[index] + 13);
	if(bulletState[index] > 0)
	{
		bulletState[index] -= 60;
		if(bulletState[index] < 0)
		{
			bulletState[index] = 0;
		}
	} else
	if(distanceEstimate(dx, dy) < 100 || bulletState[index] < 0)
	{
		// A full wind-up ends in a 1700 ms cooldown.
		if(bulletState[index] > -1600)
		{
			bulletState[index] -= 60;
			if(bulletState[index] <= -1600)
			{
				bulletState[index] = 1700;
			}
		}
		// fires once, at the step that crosses -800
		if(bulletState[index] <= -800 && bulletState[index] + 60 >= -800)
		{
			int shotSpeed = 860;
			int shotX = 0;
			int shotY = 0;
			dy -= 8;
			if(absValue(dx) > absValue(dy))
			{
				shotX = (dx * shotSpeed) / absValue(dx);
				shotY = (dy * shotSpeed) / absValue(dx);
			} else
			{
				shotX = (dx * shotSpeed) / absValue(dy);
				shotY = (dy * shotSpeed) / absValue(dy);
			}
			addSprite(8, shotX, shotY, bulletX[index] + 11, bulletY[index] + 13);
		}
	}
}

public void updateWalker(int index) {
try{
	// Each walker uses 5 ints in ghostFrames: x, y, width, height and the on-screen flag.
	int base = index * 5;
	if(isOnScreen(ghostFrames[base] - scrollX, ghostFrames[base + 1] - scrollY, ghostFrames[base + 2], ghostFrames[base + 3]))
	{
		ghostFrames[base + 4] = 1;
	} else
	{
		ghostFrames[base + 4] = 0;
	}

	// A negative flyerAlive means inactive. A positive value is a respawn countdown that keeps the
	// walker at its path start.
	if(flyerAlive[index] < 0)
	{
		return;
	}
	if(flyerAlive[index] > 0)
	{
		int startScaled = flyerRoute[index][0] * 10;
		flyerHealth[index] = 1;
		flyerPhase[index] = 0;
		flyerX[index] = flyerPath[index][0];
		flyerY[index] = flyerRoute[index][0];
		// After respawn the walker waits 1000 ms before moving.
		lineTimer[index] = 1000;
		flyerAlive[index] -= 60;
		if(flyerAlive[index] < 0)
		{
			flyerAlive[index] = 0;
		}
		return;
	}
	if(lineTimer[index] > 0)
	{
		lineTimer[index] -= 60;
		if(lineTimer[index] < 0)
		{
			lineTimer[index] = 0;
		}
		return;
	}
	// Walkers move only while on screen.
	if(ghostFrames[base + 4] == 1)
	{
		int speed = (130 * flyerSpeed * 10) / 100;
		int segment = flyerPhase[index] >> 10;
		int nextPoint = (segment + 1) % flyerType[index];
		int fraction = flyerPhase[index] - (segment << 10);
		int toNext = 1024 - fraction;
		int oldPhase = flyerPhase[index];
		int oldX = flyerX[index];
		int oldY = flyerY[index];
		int startX = flyerPath[index][segment];
		int startY = flyerRoute[index][segment];
		int deltaX = flyerPath[index][nextPoint] - startX;
		int deltaY = flyerRoute[index][nextPoint] - startY;
		int frameWidth = backgroundImage3.getWidth() / 4;
		backgroundImage3.getHeight();
		int step = computeStepDelay(speed, deltaX, deltaY);
		if(step >= toNext)
		{
			step = toNext;
		}
		flyerPhase[index] = (flyerPhase[index] + step) % (flyerType[index] << 10);
		flyerX[index] = startX + ((fraction * deltaX) >> 10);
		flyerY[index] = startY + ((fraction * deltaY) >> 10);
		if(flyerX[index] < oldX)
		{
			flyerDir[index] = 0;
		} else
		if(flyerX[index] > oldX)
		{
			flyerDir[index] = 1;
		}
	}
}catch(Exception exc)
{}
	}

    }
