import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Level objects are kept as parallel arrays indexed by object number. Draw methods clip to one
 * frame of a horizontal strip and shift the image left by frame × width, drawing with 0x14 (TOP |
 * LEFT).
 */
public class GameScreen extends BaseCanvas {
    // Menu / flow
    public List menuList = null;

    // View position seen by the particle update on the previous frame
    private int prevViewX;
    private int prevViewY;

    public Image menuImage = null;

    // Particles: screen position, remaining life, world position (<< 7) and wobble phase
    private int[] particleScreenX;
    private int[] cellBuffer;
    private int[] itemState;
    private int[] blockIds;
    private int[] itemPosY;
    private int[] itemTimer;

    public Image fontImage = null;
    public boolean busy = false;
    public Image tileImage = null;

    // Sprite sources
    public Image playerImage = null;
    public Image brickSprite = null;
    public Image coinImage2 = null;
    public Image coinImage = null;
    public Image doorSprite = null;
    public Image backgroundImage3 = null;
    public Image splashImage = null;

    // Camera
    public int scrollX;
    public int scrollY;
    public int gameState;

    // Selected object: index, kind and whether it can be triggered
    public int currentIndex;
    public int enemyType2;
    public boolean canFire;

    // Debris
    public int[] debrisWorldX;
    public int[] debrisWorldY;
    public int[] debrisType;
    public int[] debrisSwingRange;
    public int[] debrisSwingAngle;

    public int enemyTimer = 0;
    public boolean[] visibleFlags;
    public boolean[] activeFlags;

    // Ropes
    public int[] baseX;
    public int[] baseY;
    public int[] ropeRise;
    public int[] enemyState;
    public int[] enemyDelays;
    public int[] enemyDirection;
    public int pathCount;
    public int[] valueTable;

    // Blocks
    public int platformCount;
    public int[] blockX2;
    public int[] blockY;
    public int[] blockWidth;
    public int[] blockHeight;
    public boolean[] blockDirty;
    public int[][] gridTable;

    // Crates
    public int bulletCount;
    public int[] cellX;
    public int[] cellY;
    public int[] cellWidth;
    public int[] cellHeight;
    public boolean[] alive2;

    public int[] enemyX;
    public int[] enemyY;

    // Turrets
    public int turretCount;
    public boolean[] coinActive;
    public int[] turretX;
    public int[] turretY;
    public int[] flyerCooldown;
    public int[] bulletTimers;

    // Bunkers
    public int coinCount2;
    public int[] bulletX;
    public int[] bulletY;
    public int[] bulletState;
    public int[] bulletSpeed;
    public int[] bulletDir;

    // Mines
    public int enemyCount;
    public int[] chaserRects;
    public int[] chaserX;
    public int[] chaserDir;
    public int[] chaserY;
    public int[] chaserPause;

    // Pickups
    public int blockCount;
    public int[] angleX;
    public int[] batSpeeds;
    public int[] blockY2;
    public int[] blockTimers;

    // Soldiers
    public int boxCount;
    public int[] ghostFrames;
    public int[] flyerX;
    public int[] flyerDir;
    public int[] flyerY;
    public int[][] flyerPath;
    public int[][] flyerRoute;
    public int[] lineTimer;
    public int[] flyerAlive;
    public boolean[] flyerDirty;

    // Anchors
    public int anchorCount;
    public int[] anchorPositions;
    public int[] anchorTarget;

    // Walkers
    public int beltCount;
    public int[] beltStates;
    public int[] beltX;
    public int[] beltDirection;
    public int[] beltY;
    public int[] beltTimer;
    public int[] beltSpeed;
    public int[] beltLength;

    public int[] coinDelay;
    public int arrowY;
    public int[] blockX;
    public int[] blockY3;
    public int cameraLock = 0;

    public int ropePointX(int index, int t) {
        int anchorX = baseX[index];
        // Folds cameraLock into a triangle wave: span rises over 0..1500 and falls back over
        // 1500..3000, so 2000 gives 1000. Ropes with enemyDelays 0 swing in opposite phase (1500 -
        // 1000 = 500).
        int span = cameraLock > 1500 ? 3000 - cameraLock : cameraLock;
        if (enemyDelays[index] == 0) {
            span = 1500 - span;
        }
        int sag = span - (1500 / 2);           // recenters around 0
        // sag runs from -750 to 750, so curve stays within ±enemyState/2. For example, enemyState
        // 40 with span 1000 gives sag 250 and curve 6.
        int curve = (enemyState[index] * sag) / 1500 ;
        // The sideways offset grows with (t+2)² and reaches the full curve at the last point, t =
        // enemyDirection - 1, where the two squares are equal.
        return anchorX + ((t + 2) * (t + 2)) * curve / ((enemyDirection[index] + 1) * (enemyDirection[index] + 1));
    }

    public int ropePointY(int index, int t) {
        int anchorY = baseY[index];
        int span = cameraLock > 1500 ? 3000 - cameraLock : cameraLock;

        if (enemyDelays[index] == 0) {
            span = 1500 - span;
        }
        int sag = span - (1500 / 2);

        int amp = absValue((enemyState[index] * sag) / 1500 );

        // enemyDirection[index] must not be 1, because both divisors here are zero then. The dip
        // grows with t² and reaches amp/2 at the last point.
        int t2 = (t * t * (amp / 2)) / ((enemyDirection[index] - 1) * (enemyDirection[index] - 1));
        // The rise is linear and reaches ropeRise at the last point. For example, enemyDirection
        // 5, ropeRise 40 and amp 6 end at anchorY + 40 - 3.
        return anchorY + ((t * ropeRise[index]) / (enemyDirection[index] - 1)) - t2;
    }
    public void drawRope(Graphics g, int subIndex, int startX, int startY)
    {
        int nx  = ropePointX(subIndex, 0)   - startX;
        int ny  = ropePointY(subIndex, 0)   - startY;
        int nx2 = ropePointX(subIndex, enemyDirection[subIndex] - 1) - startX;
        int ny2 = ropePointY(subIndex, enemyDirection[subIndex] - 1) - startY;

        if (isRopeVisible(subIndex))
        {
            g.setClip(0, 0, 240, 266);
            // Walks points 0..enemyDirection-1 pairwise. Each segment is drawn twice, one pixel
            // apart horizontally, for a two-pixel-wide line.
            for (int k = 0; k < enemyDirection[subIndex] - 1; k++) {
                int col = (48 * k) / (enemyDirection[subIndex] - 1);   // shade grows 0..48 along the rope
                int nxk = ropePointX(subIndex, k + 1) - startX;
                int nyk = ropePointY(subIndex, k + 1) - startY;

                g.setColor(16 + col, 32 + (col << 1), 0);
                g.drawLine(nx, ny, nxk, nyk);
                g.drawLine(nx + 1, ny, nxk + 1, nyk);

                nx = nxk;  ny = nyk;
            }
        }
    }

    public void drawBlocks(Graphics g, int subIndex, int startX, int startY)
    {
        int rx = blockX2[subIndex] - startX;
        int ry = blockY[subIndex] - startY;
        int w0 = blockWidth[subIndex];
        int h0 = blockHeight[subIndex];
        if (!isOnScreen(rx, ry, w0, h0)) {
            return;
        }
        // A dirty block is painted solid white for exactly one frame and is drawn as 20×20 tiles
        // again from the next frame on.
        if (!blockDirty[subIndex]) {
            for (int ty = 0; ty < h0; ty += 20) {
                for (int tx = 0; tx < w0; tx += 20) {
                    if (!isOnScreen(rx + tx, ry + ty, 20, 20)) {
                        continue;
                    }
                    g.setClip(rx + tx, ry + ty, 20, 20);
                    // Every tile comes from the same 20×20 cell at x 324 of playerImage.
                    g.drawImage(playerImage, rx + tx - 324, ry + ty, 0x14);
                }
            }
        } else {
            g.setClip(0, 0, 240, 266);
            g.setColor(0xffffff);
            g.fillRect(rx, ry, w0, h0);
            blockDirty[subIndex] = false;
        }
    }

    public void drawMine(Graphics g, int subIndex, int posX, int posY)
    {
        // chaserRects holds five ints per mine. Only the fifth (index 4) is read here, and it must
        // be 1 for the mine to draw.
        if (chaserRects[subIndex * 5 + 4] != 1) {
            return;
        }
        int tx = chaserX[subIndex] - posX;
        int ty = chaserY[subIndex] - posY;

        /* ---- pick the 18×16 frame ---- */
        int spriteIdx = 0;
        // Frames 0/1 face one way and frames 2/3 (chaserDir 1) the other. A positive pause selects
        // the second frame of each pair.
        if (chaserDir[subIndex] == 1) {
            spriteIdx = 2;
        }
        if (chaserPause[subIndex] > 0) {
            spriteIdx++;
        }

        if (!isOnScreen(tx, ty, 18, 16)) {
            return;
        }
        g.setClip(tx, ty, 18, 16);
        g.drawImage(doorSprite, tx - spriteIdx * 18, ty, 0x14);
    }

    public void drawPickup(Graphics g, int subIndex, int cameraX, int cameraY)
    {
        // Positions carry 9 fraction bits, so 51200 >> 9 = 100 px.
        int bx = (angleX[subIndex] >> 9) - cameraX;
        int by = (blockY2[subIndex] >> 9) - cameraY;

        boolean alive = blockTimers[subIndex] > 0;
        if (!alive) {
            return;
        }                                                             // skip dead

        if (!isOnScreen(bx, by, 22, 17)) {
            return;
        }
        int iconRow = 0;
        if (batSpeeds[subIndex] == 1) {
            iconRow = 2;
        }
        // Alternates between two frames every 250 units of enemyTimer.
        int iconFrame = iconRow + (enemyTimer / 250 % 2);
        g.setClip(bx, by, 22, 17);
        g.drawImage(coinImage, bx - iconFrame * 22, by, 0x14);
        // The marker is centred on the 22×17 icon. It uses sprite 7 when the selection can fire
        // and 6 otherwise.
        if (enemyType2 == 4 && currentIndex == subIndex) {
            if (canFire) {
                drawSprite(g, 7, bx + 11, by + 8, true);
            } else {
                drawSprite(g, 6, bx + 11, by + 8, true);
            }
        }

            }



    public void drawAnchor(Graphics g, int subIdx, int offx, int offy)
    {
        if (anchorTarget[subIdx] < 0) {
            return;
        }
        // anchorPositions interleaves x and y, two ints per anchor.
        drawSprite(g, 8,
                anchorPositions[subIdx << 1] - offx,
                anchorPositions[(subIdx << 1) + 1] - offy, true);
    }



    public void drawEnemy(Graphics g, int subIndex, int cameraX, int cameraY)
    {
        if (bulletSpeed[subIndex] <= 0) {
            return;
        }
        int ex = bulletX[subIndex] - cameraX;
        int ey = bulletY[subIndex] - cameraY;
        // The left half shows frame 1 once bulletState is -800 or lower; the right half always
        // uses the cell at x 50.
        int baseFrame = bulletState[subIndex] <= -800 ? 1 : 0;
        int hoverFrame = 0;
        if (!isOnScreen(ex, ey, 50, 45)) {
            return;
        }
        if (isOnScreen(ex, ey, 25, 45)) {
            g.setClip(ex, ey, 25, 45);
            g.drawImage(coinImage2, ex - baseFrame * 25, ey, 0x14);
        }
        ex += 25;
        if (isOnScreen(ex, ey, 25, 45)) {
            g.setClip(ex, ey, 25, 45);
            g.drawImage(coinImage2, ex - 50, ey, 0x14);
        }
        int bodyFrame;
        if (bulletState[subIndex] < 0) {
            bodyFrame = 0;
            // While bulletState is negative, the overlay rises one pixel per 500 units of
            // enemyTimer.
            hoverFrame += enemyTimer / 500;
        } else {
            bodyFrame = 1;
        }
        ex -= 25;
        ex += 13;
        ey -= hoverFrame;
        // Overlay cells are counted from the right edge of coinImage2: the last 23 px cell for
        // bodyFrame 0, the one before it for bodyFrame 1.
        int shw = coinImage2.getWidth() - 23 * (1 + bodyFrame) - 0;
        if (isOnScreen(ex, ey, 23, 29)) {
            g.setClip(ex, ey, 23, 29);
            g.drawImage(coinImage2, ex - shw, ey, 0x14);
        }
        // Scales bulletSpeed / bulletDir to the 120 px bar, so 30 of 60 gives 60 px. bulletDir
        // must be non-zero. The bar sits at a fixed screen place, so with several visible the last
        // one drawn shows.
        int filled = ((240 * bulletSpeed[subIndex]) / bulletDir[subIndex]) / 2;
        int barW = 120;
        int barH = 6;
        int barX = (240 - barW) / 2;
        int barY = 260 - barH;
        // Keeps at least one red pixel while the object is drawn.
        if (filled <= 0) {
            filled = 1;
        }
        g.setClip(0, 0, 240, 266);
        g.setColor(0x50, 0x46, 0x41);
        g.drawRect(barX - 2, barY - 2, barW + 3, barH + 3);
        g.setColor(0xFF, 0xEB, 0xDC);
        g.drawRect(barX - 1, barY - 1, barW + 1, barH + 1);
        g.setColor(0xC0, 0x00, 0x00);
        g.fillRect(barX, barY, filled, barH);
        g.setColor(0xA5, 0x9B, 0x96);
        g.fillRect(barX + filled, barY, barW - filled, barH);
        int invX = bulletX[subIndex] - cameraX + 25;
        int invY = bulletY[subIndex] - cameraY + 22;
        if (enemyType2 == 16 && currentIndex == subIndex) {
            if (canFire) {
                drawSprite(g, 7, invX, invY, true);
            } else {
                drawSprite(g, 6, invX, invY, true);
            }
        }
    }


    public void drawTurret(Graphics g, int subIndex, int cameraX, int cameraY)
    {
        if (bulletTimers[subIndex] <= 0) {
            return;
        }
        int left = turretX[subIndex] - cameraX;
        int top = turretY[subIndex] - cameraY;

        int bodyW = 22, bodyH = 27;
        // Adding subIndex puts neighbouring turrets out of step. The gun frame flips every 500
        // units of enemyTimer.
        int poGun = (subIndex + enemyTimer / 500);
        int poGuz = poGun % 2;

        int gunW = 7;
        int gunH = 9;
        int gunY = top - gunH / 2;
        int gunX = left + gunW / 3;

        if (isOnScreen(left, top, bodyW, bodyH)) {

            // coinActive is rewritten on every draw and is true only while the turret body is on
            // screen this frame.
            coinActive[subIndex] = true;

            /* ---------- gun, frame alternates with poGuz ---------- */
            if (isOnScreen(gunX, gunY, gunW, gunH)) {
                int base = 66;
                int gunFr = gunH * poGuz;
                g.setClip(gunX, gunY, gunW, gunH);
                g.drawImage(brickSprite, gunX - base, gunY - gunFr, 0x14);
            }


            // On frame 0 the body shifts right by gunW / 3 = 2 px. gunX was computed before this
            // shift.
            if (poGuz == 0) {
                left += gunW / 3;
            }

            int turBase = 2;
            // Body cell is 1 for a negative cooldown, 0 for 0..1000 and 2 above 1000.
            if (flyerCooldown[subIndex] < 0) {
                turBase = 1;
            } else if (flyerCooldown[subIndex] <= 1000) {

                turBase = 0;
            }
            int base = turBase * bodyW;
            g.setClip(left, top, bodyW, bodyH);
            g.drawImage(brickSprite, left - base, top, 0x14);

            if (enemyType2 == 14 && currentIndex == subIndex) {
                if (canFire) {
                    drawSprite(g, 7, left + bodyW / 2, top + bodyH / 2, true);
                } else {
                    drawSprite(g, 6, left + bodyW / 2, top + bodyH / 2, true);
                }
            }
        } else {
            coinActive[subIndex] = false;
        }
    }



    public void drawSoldier(Graphics g, int subIndex, int cameraX, int cameraY)
    {
        boolean visible = ghostFrames[subIndex * 5 + 4] == 1 || flyerAlive[subIndex] > 0;
        if (!visible) {
            return;
        }
        // By default only a soldier with flyerAlive 0 draws; a positive flyerAlive shows only in
        // the rising case below.
        boolean solid = flyerAlive[subIndex] == 0;

        int ax = flyerX[subIndex] - cameraX;
        int ay = flyerY[subIndex] - cameraY;

        // While rising, flyerAlive counts tenths of a pixel below the route start and must stay
        // under flyerRoute[subIndex][0] * 10. Once the start spot has been on screen, flyerDirty
        // latches, so the soldier keeps rising off screen.
        if (flyerAlive[subIndex] > 0 && flyerAlive[subIndex] < flyerRoute[subIndex][0] * 10 && (flyerDirty[subIndex] || isOnScreen(flyerPath[subIndex][0] - cameraX, flyerRoute[subIndex][0] - cameraY, 19, 32))) {
            flyerDirty[subIndex] = true;
            solid = true;
            // For example, route start 100 and flyerAlive 250 put the top at world y 75. Only y
            // follows the rise; x still comes from flyerX.
            ay = flyerRoute[subIndex][0] - flyerAlive[subIndex] / 10 - cameraY;
        }
        if (solid) {
            int baseFrame = 0;
            if (flyerDir[subIndex] == 1) {
                baseFrame = 2;
            }
            int animFrame = 0;
            if (lineTimer[subIndex] == 0) {
                animFrame = getAnimFrame();
            } else {
                animFrame = 1;
            }

            int turFrame = baseFrame + animFrame;
            if (isOnScreen(ax, ay, 19, 32)) {
                g.setClip(ax, ay, 19, 32);
                g.drawImage(backgroundImage3, ax - turFrame * 19, ay, 0x14);
                if (enemyType2 == 11 && currentIndex == subIndex) {
                    if (canFire) {
                        drawSprite(g, 7, ax + 9, ay + 16, true);
                    } else {
                        drawSprite(g, 6, ax + 9, ay + 16, true);
                    }
                }
            }
        }
    }


    public void drawWalker(Graphics g, int subIndex, int cameraX, int cameraY)
    {
        // beltStates also holds five ints per walker, and index 4 gates drawing.
        if (beltStates[subIndex * 5 + 4] != 1) {
            return;
        }
        int wStatus = 0;
        if (beltLength[subIndex] > 0) {
            wStatus = 1;
        }
        boolean alive = wStatus != 0;

        int ax = beltX[subIndex] - cameraX;
        int ay = beltY[subIndex] - cameraY;

        if (alive) {
            int wBase = 0;
            if (beltDirection[subIndex] == 1) {
                wBase = 2;
            }
            int wStep = wBase;
            if (beltTimer[subIndex] == 0 && beltSpeed[subIndex] == 0) {
                wStep += getAnimFrame();
            } else {
                wStep++;
            }
            int fW = 19;
            int cropY = (wStep % 2 == 0) ? 10 : 9;        // leg height alternates with the frame
            // ay becomes the bottom of the 32 px body. The legs are the bottom cropY rows of
            // backgroundImage3, aligned by subtracting the image height.
            ay += 32;
            if (isOnScreen(ax, ay - cropY, fW, cropY)) {
                g.setClip(ax, ay - cropY, fW, cropY);
                g.drawImage(backgroundImage3, ax - wStep * fW, ay - cropY - backgroundImage3.getHeight() + cropY, 0x14);
            }

            // draw upper 32 px above the legs
            ay -= 32 + cropY;
            // After the shift above, ay is the original top minus cropY, so the upper part sits
            // directly on the legs. Its cells start at x 76.
            int poseOffY = 76;
            if (isOnScreen(ax, ay, 19, 32)) {
                int trn = 0;
                if (beltDirection[subIndex] == 1) {
                    trn = 1;
                }
                g.setClip(ax, ay, 19, 32);
                g.drawImage(backgroundImage3, ax - trn * 19 - poseOffY, ay, 0x14);
                if (enemyType2 == 12 && currentIndex == subIndex) {
                    if (canFire) {
                        drawSprite(g, 7, ax + 9, ay + (32 + cropY) / 2, true);
                    } else {
                        drawSprite(g, 6, ax + 9, ay + (32 + cropY) / 2, true);
                    }
                }

                // The segment is drawn only while beltTimer is non-negative, tilted by 20 one way
                // or the other depending on direction, starting from ax + 9, ay + 20.
                if (beltTimer[subIndex] >= 0) {
                    int step = 20;
                    if (beltDirection[subIndex] == 0) {
                        step = -step;
                    }
                    ax += 9;
                    ay += 20;
                    drawSegment(g, ax, ay, step);
                }
            }
        }

    }


    public void drawCrate(Graphics g, int subIndex, int offX, int offY)
    {
        if (!alive2[subIndex]) {
            return; // already erased
        }
        /* ---------- compute position & size ---------- */
        int wx = cellX[subIndex] * 20, wy = cellY[subIndex] * 20;
        // Crate cells are 20 px units.
        int rx = wx - offX, ry = wy - offY;
        int w = cellWidth[subIndex] * 20,
                h = cellHeight[subIndex] * 20;

        /* ---------- draw if on-screen ---------- */
        if (isOnScreen(rx, ry, w, h)) {
            // The crate is erased once, on the first frame it is on screen. Until then it stays
            // pending.
            g.setClip(0, 0, 240, 266);
            g.setColor(0xffffff);
            g.fillRect(rx, ry, w, h);
            alive2[subIndex] = false; // and mark it as erased
        }
    }

    public int timerLowFlag(int k) {
        // For example, arrowY 90 gives threshold 30, so delays 0..29 return 1.
        return coinDelay[k] < arrowY / 3 ? 1 : 0;
    }


    /**
     * Paint order is draw order. Crate fills cover whatever was drawn before them; ropes, anchors
     * and debris go on top. The clip is left as the last drawer set it.
     */
    public void drawAll(Graphics g, int offsetX, int offsetY){

        for (int i = 0; i < platformCount; i++) {
            drawBlocks(g, i, offsetX, offsetY);
        }

        for (int i = 0; i < enemyCount; i++) {
            drawMine(g, i, offsetX, offsetY);
        }

        for (int i = 0; i < boxCount; i++) {
            drawSoldier(g, i, offsetX, offsetY);
        }
        for (int i = 0; i < turretCount; i++) {
            drawTurret(g, i, offsetX, offsetY);
        }
        for (int i = 0; i < coinCount2; i++) {
            drawEnemy(g, i, offsetX, offsetY);
        }

        for (int i = 0; i < blockCount; i++) {
            drawPickup(g, i, offsetX, offsetY);
        }

        for (int i = 0; i < beltCount; i++) {
            drawWalker(g, i, offsetX, offsetY);
        }


        for (int i = 0; i < bulletCount; i++) {
            drawCrate(g, i, offsetX, offsetY);
        }


        for (int i = 0; i < pathCount; i++) {
            drawRope(g, i, offsetX, offsetY);
        }


        for (int i = 0; i < anchorCount; i++) {
            drawAnchor(g, i, offsetX, offsetY);
        }


        drawDebris(g, offsetX, offsetY);
    }





    public void drawSegment(Graphics g, int x, int y, int angle) {
        // Segment length is four thirds of backgroundImage3's height. The sine and cosine results
        // are scaled back by 256.
        int len = 4 * backgroundImage3.getHeight() / 3;
        int dx = len * sine(angle) / 256;
        int dy = len * cosine(angle) / 256;

        // Centres the segment on (x, y).
        x -= dx/2;
        y -= dy/2;
        /* bounding-box for quick reject */
        int w = dx;
        int h = dy;
        int x1 = x;
        int y1 = y;
        int x2 = x1+w;
        int y2 = y1+h;
        // Orders the corners so the visibility test gets a non-negative width and height.
        if (x2 < x1) {
            int t = x2;
            x2 = x1;
            x1 = t;
        }

        if (y2 < y1) {
            int t = y2;
            y2 = y1;
            y1 = t;
        }

        if (!isOnScreen(x1, y1, x2 - x1, y2 - y1)) {
            return; // entirely off-screen
        }

        g.setClip(0, 0, 240, 266);
        g.setColor(0x000000);
        g.drawLine(x, y+1, x + dx, y + dy);
        g.drawLine(x, y + 1, x + dx, y + dy);
    }



    /* ---- debris: type 5 is a swinging line, other non-zero types are sprites ---- */
    public void drawDebris(Graphics g, int cx, int cy){
        for (int i = 0; i < 8; i++) {
            int base = 5 * i;
            // Type 0 is an empty slot and type 5 draws a line. Any other type is passed to
            // drawSprite as the sprite number.
            if (debrisType[i] != 5) {
                if (debrisType[i] != 0) {
                    // Debris positions carry 7 fraction bits.
                    int sx = (debrisWorldX[i] >> 7) - cx;
                    int sy = (debrisWorldY[i] >> 7) - cy;
                    drawSprite(g, debrisType[i], sx, sy, true);
                }
            } else {
                int sx = (debrisWorldX[i] >> 7) - cx;
                int sy = (debrisWorldY[i] >> 7) - cy;
                int ang = 0;
                if (debrisSwingRange[i] != 0) {
                    // Maps the swing to an angle of at most ±45, opposite in sign to
                    // debrisSwingAngle: 10 of range 20 gives -22. Range 0 gives angle 0.
                    ang = -45 * debrisSwingAngle[i] / debrisSwingRange[i];
                }
                if (ang > 45) {
                    ang = 45;
                }
                else if (ang < -45) {
                    ang = -45;
                }
                drawSegment(g, sx, sy, ang);
            }
        }
    }

    public void drawCursor(Graphics g, int offsetX, int offsetY) {
        // Type 3 always shows sprite 6, whatever canFire says.
        if (enemyType2 == 3) {
            drawSprite(g, 6, blockX[currentIndex] + 10 - offsetX,
                    blockY3[currentIndex] + 10 - offsetY, true);
        } else if (enemyType2 == 8) {
            if (canFire) {
                drawSprite(g, 7, enemyX[currentIndex] + 10 - offsetX,
                        enemyY[currentIndex] + 10 - offsetY, true);
            } else {
                drawSprite(g, 6, enemyX[currentIndex] + 10 - offsetX,
                        enemyY[currentIndex] + 10 - offsetY, true);
            }
        }
    }

    // spawn one particle at pixel (x,y)
    public void spawnParticle(int x, int y)
    { int i;
        // Takes the first slot whose lifetime is used up. With all 8 slots busy, the spawn is
        // dropped.
        for (i = 0; i < 8 && itemState[i] > 0; i++) // find free slot
            ;
        if (i < 8) {
            blockIds[i] = x << 7;
            itemPosY[i] = y << 7;
            particleScreenX[i] = x;
            cellBuffer[i] = y;
            // At 60 per update, 2000 lasts 34 updates before it is clamped to 0.
            itemState[i] = 2000;             // lifetime
            itemTimer[i] = randomBelow(80);// random phase
        }
    }

    // update all particles once per frame
    public void updateParticles()
    { int dxWorld = (prevViewX - scrollX) << 7;
    int dyWorld = (prevViewY - scrollY) << 7;
        int i;
        int speedX = 100, speedY = 0;

        for (i = 0; i < 8; i++)
        {
            if (itemState[i] > 0)
            {
                /* advance & wrap animation phase */
                itemTimer[i] += 4;
                // After wrapping, the phase stays within 1..80.
                if (itemTimer[i] > 80)
                    itemTimer[i] -= 80;

                /* fold phase into a -20..20 swing */
                int  phase= itemTimer[i];
                if (phase > 40) phase =  80 - phase;
                phase -= 20;

                /* world-space move */
                blockIds[i] += (20 * speedX * cosine(phase + speedY)) / 1200 + dxWorld;
                itemPosY[i] += (20 * speedX * sine(phase + speedY)) / 1200 + dyWorld;

                particleScreenX[i] = blockIds[i] >> 7;
                cellBuffer[i] = itemPosY[i] >> 7;

                /* fade */
                itemState[i] -= 60;
                // Clamped so that a slot is free exactly when itemState is 0.
                if (itemState[i] < 0) itemState[i] = 0;
            }
        }
        prevViewX = scrollX;
        prevViewY = scrollY;
    }

    // draw every active particle
    public void drawParticles(Graphics g)
    {
        g.setClip(  0,  0,  240, 266);

        for (int i=0;i<8;i++)
            if (itemState[i] > 0) {
                int sx = particleScreenX[i], sy = cellBuffer[i];
                // Particles whose world position fails isSolidTile stay alive but are not drawn.
                if (!isSolidTile(scrollX + sx, scrollY + sy)) continue;



                // A darker 3×3 square under a lighter 2×2 core.
                g.setColor(0x4080C0);
                g.fillRect(sx-1, sy, 3, 3);
                g.setColor(0xD0D0FF);
                g.fillRect(sx, sy, 2, 2);
            }
    }

}
