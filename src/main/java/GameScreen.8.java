import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class GameScreen extends BaseCanvas {
    public boolean paused = false;
    public List menuList = null;
    public Command menuCommand;
    public Image flyerImage = null;
    public int spaceLeft;
    private int[] tempValues;
    public Image healthBarImage = null;
    public Image gameOverBitmap = null;
    public Image blockBitmap = null;
    private int frameCounter;
    public int tempState;
    public int health;
    public boolean busy = false;
    public int bonus;
    public int flashTimer;
    public Image levelBitmap = null;
    public Image alligatorImage = null;
    public Image arrowImage = null;
    public Image panelImage = null;
    public Image iconImage = null;
    public int scrollX;
    public int scrollY;
    public int levelState;
    public int playerX;
    public int playerY;
    public int lives;
    public int jumpTimer;
    public int safeTimer;
    public int lockTimer;
    public int score;
    public int shieldTicks;
    public int spikeTimer;
    public int spikeFrame;
    public int[] flyerX = new int[5];
    public int[] flyerY = new int[5];
    public int[] flyerType = new int[5];
    public int[] flyerTimer = new int[5];

    // Message box
    public int maxLineWidth;
    public boolean framed;
    public Font font;
    public int[] lineColors = new int[100];
    public int boxWidth;
    public int boxHeight;
    public int boxX;
    public int boxY;
    public int lineCount = 0;
    /**
     * lines and lineColors are parallel, with 100 entries each. lineCount counts the used ones.
     */
    public String[] lines = new String[100];
    public int linesPerPage;
    public int scrollOffset;
    public int scrollSpeed;
    public boolean textBoxOpen = false;

    public Font textFont;
    public boolean[] collected;
    public boolean[] collected2;
    public boolean finished = false;
    public boolean isAlive;
    public int whichLevel;
    public int hitFlash;
    public int hitX;
    public int hitY;
    public int[] enemyX;
    public int[] enemyY;
    public int[] enemyStartX;
    public int[] enemyStartY;
    public int[] enemyMinX;
    public int[] enemyMaxX;
    public int[] enemyMinY;
    public int[] enemyMaxY;
    public int[] enemyType;
    public int[] enemyState;
    public int[] enemyTimer;
    public int[] enemyFrame;
    public int[] enemySpeedX;
    public int[] enemySpeedY;
    public int[] enemyDir;
    public int[] enemyDelay;
    public int[] enemyWidth;
    public int[] enemyHeight;
    public boolean[] enemyActive;
    public boolean[] enemyVisible;
    public boolean[] enemyHit;
    public int[] enemyPathLength;
    public int[][] enemyPathX;
    public int[][] enemyPathY;
    public int[] enemyPathIndex;
    public int[] enemyHealth;
    public int[] enemyPhase;
    public int[] itemX;
    public int[] itemY;
    public int[] itemType;
    public boolean[] itemTaken;
    public int[] itemFrame;
    public boolean[] itemVisible;
    public boolean[] itemFalling;
    public boolean[] itemBouncing;
    public int[] itemTimer;
    public int[] blockX;
    public int[] blockY;
    public int[] blockStartX;
    public int[] blockStartY;
    public int[] blockEndX;
    public int[] blockEndY;
    public int[] blockSpeed;
    public int[] blockDir;
    public int[] blockWidth;
    public int[] blockTimer;
    public boolean[] moverActive;
    public int[] moverX;
    public int[] moverY;
    public int[] moverType;
    public int[] moverState;
    public int[] moverTimer;
    public int[] moverFrame;
    public int[] moverSpeed;
    public int[] moverDir;
    public int[] moverMinX;
    public int[] trapY;
    public int[] moverMaxX;
    public int[] moverMinY;
    public int[] moverMaxY;
    public int[] moverStep;
    public int[] moverPathLength;
    public int[][] moverPathX;
    public int[][] moverPathY;
    public int[] trapX;
    public int[] trapType;
    public int[] trapState;
    public int[] trapTimer;
    public int[] trapFrame;
    public int[] trapDelay;
    public int[] trapWidth;
    public int[] trapHeight;
    public int[] trapSpeed;
    public int[] trapDir;
    public int[] trapRange;
    public int[] trapCount;
    public int[] trapStartX;
    public int[] trapStartY;
    public int[] trapOffsetX;
    public int[] trapOffsetY;
    public int[][] trapPointsX;
    public int[][] trapPointsY;
    public int[] trapPhase;
    public int[] trapMin;
    public int[] trapMax;
    public int[] trapStep;
    public boolean[] trapActive;
    public int[] plus1;
    public int[] cY;
    public int[] plusY;
    public int[][] mSmile2;
    public int[][] plusX;
    public int[] cX;
    public int[] datN;
    public int[] mSmile;
    public int[] smileState;
    public int[] cW;
    public int[] cState;
    public int[] cH;
    public int[] cTimer;
    public int[][] cPathX;
    public int[][] cPathY;
    public int[] cSpeed;
    public int[] cDir;
    public int[] cFrame;
    public int[] cDelay;
    public int alligatorCount;
    public int[] alligatorX;
    public int[] alligatorY;
    public int[] alligatorTimer;
    public int alligatorPeriod;
    public int[] alligatorState;
    public int[] alligatorDir;
    public int[] alligatorFrame;

    public void drawToxicFlyers(Graphics g, int offsetX, int offsetY) {
        int frameW = 21;
        int frameH = flyerImage.getHeight();
        for (int i = 0; i < 5; i++) {
            // flyerType -1 marks a free slot. A slot is also hidden once its timer reaches 0. The
            // 5 iterations match the 5-entry flyer arrays.
            if (flyerType[i] != -1 && flyerTimer[i] > 0) {
                int x = flyerX[i] - offsetX - frameW / 2;
                int y = flyerY[i] - offsetY - frameH / 2;
                if (isOnScreen(x, y, frameW, frameH)) {
                    // frame picked from the flyer type and its remaining time
                    int frame = 0;
                    if (flyerType[i] == 12) {
                        // Integer division splits the remaining time in halves. With flyerTimer
                        // 150, 2 * 150 / 301 is 0, giving frame 4; with 149, 2 * 151 / 301 is 1,
                        // giving frame 5. Type 13 runs frames 0 to 3 over 400 ticks, type 14
                        // frames 6 and 7, and any other type frame 0.
                        frame = 4 + 2 * (300 - flyerTimer[i]) / 301;
                    } else if (flyerType[i] == 13) {
                        frame = 4 * (400 - flyerTimer[i]) / 401;
                    } else if (flyerType[i] == 14) {
                        frame = 6 + 2 * (300 - flyerTimer[i]) / 301;
                    }
                    g.setClip(x, y, frameW, frameH);
                    // The image is a horizontal strip of 21-pixel frames. Shifting it left by
                    // frame * 21 under the clip above shows only that frame. Anchor 20 is TOP |
                    // LEFT.
                    g.drawImage(flyerImage, x - frame * frameW, y, 20);
                }
            }
        }
    }

    public void drawSpikes(Graphics g, int offsetX, int offsetY) {
        if (spikeTimer > 0) {
            // The spike rises as spikeTimer falls. 800 gives 0 pixels, 400 gives 5 - 2 = 3, and
            // values near 0 give the full 5.
            int rise = 5 - 5 * spikeTimer / 800;
            int x = playerX + 9 - offsetX;
            int y = playerY - 1 - offsetY - rise;
            drawFrame(g, spikeFrame, x, y, true);
        }
    }

    public void drawMissiles(Graphics g, int offsetX, int offsetY) {
        for (int i = 0; i < alligatorCount; i++) {
            if (getAlligatorPhase(i) == 1) {
                // Alligator positions are in 20-pixel tiles.
                int x = alligatorX[i] * 20 - offsetX;
                int y = alligatorY[i] * 20 - offsetY - 20;
                int w = 40;
                int h = 40;
                if (isOnScreen(x, y, w, h)) {
                    int margin = alligatorPeriod / 9;
                    g.setClip(x, y, w, h);
                    // The clip is set before y moves up, so the image is drawn 20 pixels above the
                    // clipped area and its top 20 rows never show.
                    y -= 20;
                    if (margin > 100) {
                        margin = 100;
                    }
                    // the timer's position within the period selects the upper or lower frame
                    if (alligatorTimer[i] >= margin && alligatorTimer[i] <= alligatorPeriod / 3 - margin) {
                        g.drawImage(alligatorImage, x, y, 20);
                    } else {
                        g.drawImage(alligatorImage, x, y - 40, 20);
                    }
                }
            }
        }
    }

    public void drawLevel(Graphics g) {
        if (levelBitmap==null)return;
        g.setClip(0,0,240,202+64);
        
        System.out.println("level draw");
        // Layers are drawn back to front: tiles, alligators, sprites, flyers, hit flash, player,
        // AI, spikes, boss and HUD, with the text box on top.
        drawTileMap(g,0,0,240,266,(int)scrollX,(int)scrollY);
        System.out.println("level ok");
        drawMissiles(g,(int)scrollX,(int)scrollY);
        System.out.println("alligator ok");
        drawSprites(g,(int)scrollX,(int)scrollY);
        System.out.println("items ok");
        drawToxicFlyers(g,(int)scrollX,(int)scrollY);
        System.out.println("hit ok");
        if (hitFlash>0){
            drawFrame(g,15+getFlashFrame(),hitX-(int)scrollX,hitY-(int)scrollY,true);
        }
        // While jumpTimer runs, the player is drawn only when getAnimFrame() returns 0, so it
        // blinks.
        if (jumpTimer<=0 || getAnimFrame()==0){
            // spaceLeft 0 selects the normal frame and any other value the reversed one.
            if (spaceLeft==0){
                drawPlayerFrame(g,(int)scrollX,(int)scrollY,playerX,playerY);
            } else {
                drawPlayerReverseFrame(g,(int)scrollX,(int)scrollY,playerX,playerY);
            }
        }
        drawAI(g);
        drawSpikes(g,(int)scrollX,(int)scrollY);
        drawFrogBoss(g,(int)scrollX,(int)scrollY);
        drawHud(g);
        if (textBoxOpen)drawTextBox(g);
    }
    
    public void drawHud(Graphics g) {
        // While safeTimer is nonzero, this icon is drawn only when getAnimFrame() returns 1.
        if (safeTimer==0 || getAnimFrame()==1){
            drawFrame(g,2,4,3,false);
        }
        drawFrame(g,3,120,3,false);
        drawFrame(g,4,236,3,false);
        // A lockTimer of exactly 30000 hides the lock timer.
        if (lockTimer!=30000)drawLockTimer(g);
    }

    public void drawHealthBar(Graphics g, int i) {
        int w = healthBarImage.getWidth();
        int h = healthBarImage.getHeight();

        // The visible part of the bar is health fifths of its width.
        int currentWidth = w * health / 5;

        int x = 55;
        int y = 27;
        
        // Clip the drawing area to only show the remaining health
        g.setClip(x, y, currentWidth, h);
        g.drawImage(healthBarImage, x, y, Graphics.LEFT | Graphics.TOP);
        
        // Reset clip to the full screen size
        g.setClip(0, 0, 240, 266);
    }

    public void drawlevelNumber(Graphics g,int i) {
        g.setClip(0,0,240,266);

        

        // ny holds the x coordinates and nx the y coordinates, one pair for each level group n.
        int[] ny={68,155,106,14,81,161};
        int[] nx={198,179,127,80,47,40};

        if (tempState==2 && gameOverBitmap!=null){
                int n = 0;
                g.drawImage(gameOverBitmap,0,0,20);
                // The level groups are 0-2, 3-5, 6-9, 10-11, 12-14, and 15 upward.
                if (whichLevel >= 0 && whichLevel < 3) {
                    n = 0;
                } else if (whichLevel >= 3 && whichLevel < 6) {
                    n = 1;
                } else if (whichLevel >= 6 && whichLevel < 10) {
                    n = 2;
                } else if (whichLevel >= 10 && whichLevel < 12) {
                    n = 3;
                } else if (whichLevel >= 12 && whichLevel < 15) {
                    n = 4;
                } else if (whichLevel >= 15){
                    n = 5;
                }
            
            g.drawImage(blockBitmap,ny[n],nx[n],20);
        }

        if (tempState==2){
            // This must come before measureText and getLineHeight below, which read textFont. The
            // arguments are FACE_PROPORTIONAL, STYLE_BOLD and SIZE_MEDIUM.
            setTextFont(g, Font.getFont(64, 1, 0));
            drawHealthBar(g, 34);
        }

        // Only whichLevel 15 reaches the last group, since the condition stops below 16.
        if (tempState==2 && whichLevel >= 0 && whichLevel < 16){
            // m is the number of levels in the group and n1 the 1-based level within it.
            // whichLevel 7 gives n1 2 and m 4, shown as "2 / 4" under text 22.
            int m=2;
            int gameAreaW = 240;
            int stringIndex;
            int n1=0;
            if (whichLevel >= 0 && whichLevel < 3) {
                n1 = whichLevel + 1;
                stringIndex = 20;
                m=3;
            } else if (whichLevel >= 3 && whichLevel < 6) {
                n1 = whichLevel + 1 - 3;
                stringIndex = 21;
                m=3;
            } else if (whichLevel >= 6 && whichLevel < 10) {
                n1 = whichLevel + 1 - 6;
                stringIndex = 22;
                m=4;
            } else if (whichLevel >= 10 && whichLevel < 12) {
                n1 = whichLevel + 1 - 10;
                stringIndex = 23;
                m=2;
            } else if (whichLevel >= 12 && whichLevel < 15) {
                n1 = whichLevel + 1 - 12;
                stringIndex = 24;
                m=3;
            } else {
                n1 = whichLevel + 1 - 15;
                stringIndex = 25;
                m=1;
            }



            String lev = GameMIDlet.getText(stringIndex);
            g.drawString(lev, (gameAreaW - measureText(lev)) / 2, 1, 20);

            String levn;
            // A one-level group shows text 31 instead of "1 / 1".
            if (m>1){
                levn = new StringBuffer().append("").append(n1).append(" / ").append(m).toString();
            } else {
                levn = new StringBuffer().append("").append(GameMIDlet.getText(31)).toString();
            }

            g.drawString(levn, (gameAreaW - measureText(levn)) / 2, 1 + getLineHeight(), 20);

        }

        // Set on every call, whatever tempState is.
        busy=true;
    }

    // ------------------------------------------------------------------
    // Font helpers
    // ------------------------------------------------------------------
    /** Set the drawing font on g and record it for measureText / getLineHeight. */
    public void setTextFont(Graphics g, Font f) {
        g.setFont(f);
        textFont = f;
    }

    /** Pixel width of {@code s} in the current font. */
    public int measureText(String s) {
        return textFont.stringWidth(s);
    }

    /** Height in pixels of the current font. */
    public int getLineHeight() {
        return textFont.getHeight();
    }

    public void clearCollected4() {
        collected[4]  = false;
        collected2[4] = false;
    }

    /**
     * Clears indices 0 to 3 and 5 to 8; clearCollected4 clears index 4. Both arrays need at least
     * 9 entries.
     */
    public void clearAllCollected() {
         collected[6]     = false;
         collected2[6]    = false;
         collected[0]     = false;
         collected2[0]    = false;
         collected[5]     = false;
         collected2[5]    = false;
         collected[3]     = false;
         collected2[3]    = false;
         collected[1]     = false;
         collected2[1]    = false;
         collected[8]     = false;
         collected2[8]    = false;
         collected[2]     = false;
         collected2[2]    = false;
         collected[7]     = false;
         collected2[7]    = false;
    }
    public void setupTextBox(Font font, int x, int y, int boxW, int boxH,
                                boolean framed) {
        this.framed        = framed;
        this.textBoxOpen   = false;
        this.font          = font;
        this.boxWidth      = boxW;
        // Keeps 8 pixels of the box width free of text.
        this.maxLineWidth  = boxW - 8;
        this.boxHeight     = boxH;
        this.boxX          = x;
        this.boxY          = y;
        // 24 + 2 pixels of the height are kept free of text. With boxH 146 and a 15-pixel font,
        // (146 - 26) / 15 gives 8 lines per page.
        this.linesPerPage  = (boxH - 24 - 2) / this.font.getHeight();
        // Resetting the count makes the next setText start a fresh block. The box stays closed
        // until setText opens it.
        this.lineCount     = 0;
        this.scrollOffset  = 0;
        this.scrollSpeed   = 0;
        // Clears all 100 slots so no text from an earlier box remains.
        for (int i = 0; i < 100; i++) lines[i] = null;
    }

    // ------------------------------------------------------------------
    // Text content
    // ------------------------------------------------------------------

    /** Appends the text, split on newlines and wrapped, in one color, and opens the box. */
    public void setText(String text, int colorIndex) {
        int start = 0, end = 0;
        String sep = "\n";
        // An empty text adds no lines but still opens the box. Consecutive newlines give blank
        // lines, and a trailing newline adds one blank line at the end.
        while (end < text.length()) {
            end = text.indexOf(sep, start);
            if (end == -1) end = text.length();
            String para = text.substring(start, end);
            if (start == end) {
                // Lines are appended after any left by earlier calls. In total they must fit the
                // 100 slots of lines and lineColors.
                lines[lineCount] = "";
                lineColors[lineCount] = colorIndex;
                lineCount++;
            } else {
                wrapLine(para, colorIndex);
            }
            start = end + sep.length();
        }
        // Clear stale lines from previous block
        for (int i = lineCount; i < lines.length; i++) lines[i] = null;
        textBoxOpen = true;
    }

    public void wrapLine(String para, int colorIndex) {
        int start = 0, scan = 0, lastSpace = -1;
        while (start < para.length()) {
            int spaceAt = para.indexOf(' ', scan);
            if (spaceAt == -1) spaceAt = para.length();
            String word = para.substring(start, spaceAt);
            // word runs from the current line start to the next space, so it holds the whole
            // candidate line. The line is emitted when it no longer fits or the paragraph ends.
            if (font.stringWidth(word) > maxLineWidth || spaceAt == para.length()) {
                // A break point after start exists, so emit up to the last space that still fit,
                // or the whole remainder if it ends here and fits. If "the quick" fits but "the
                // quick brown" does not, "the quick" is emitted and wrapping resumes at "brown".
                if (start < lastSpace) {
                    if (spaceAt == para.length() && font.stringWidth(word) <= maxLineWidth)
                        lastSpace = para.length();
                    String full = para.substring(start, lastSpace);
                    lines[lineCount] = full;
                    lineColors[lineCount] = colorIndex;
                    lineCount++;
                    start = lastSpace + 1;
                    scan = start;
                } else {
                    lines[lineCount] = word;
                    lineColors[lineCount] = colorIndex;
                    lineCount++;
                    start = spaceAt;
                }
            } else {
                // The text up to this space fits, so it becomes the break point and the search
                // moves to the next space.
                lastSpace = spaceAt;
                scan = start + word.length() + 1;
            }
        }
    }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    public void drawTextBox(Graphics g) {
        int x = boxX;
        int y = boxY;
        int lh = font.getHeight();

        g.setClip(boxX, boxY, boxWidth, boxHeight);
        g.setFont(font);

        if (framed) {
            int r = 155, gr = 129, b = 65;
            int bx = x, by = y;
            // Bonus boxes use the same fill at half brightness, so 155, 129, 65 becomes 77, 64,
            // 32.
            if (bonus == 2 || bonus == 1 || bonus == 3) {
                r  = r  / 2;
                gr = gr / 2;
                b  = b  / 2;
            }
            g.setColor(r, gr, b);
            g.fillRect(bx + 2, by + 2, boxWidth - 4, boxHeight - 4);
            g.setColor(90, 70, 65);
            g.drawRect(bx, by, boxWidth - 1, boxHeight - 1);
            g.setColor(224, 184, 128);
            g.drawRect(bx + 1, by + 1, boxWidth - 3, boxHeight - 3);

            if (canScrollUp()) {
                int scrollUpX = boxX + (boxWidth - 12) / 2;
                int scrollUpY = boxY + 0;
                g.setClip(boxX, boxY, boxWidth, boxHeight);
                // The arrow strip holds 12-pixel-wide frames 7 pixels tall. The up arrow is rows 0
                // to 6.
                g.setClip(scrollUpX, scrollUpY, 12, 7);
                g.drawImage(arrowImage, scrollUpX, scrollUpY, 20);
            }
            int scrollDownX = boxX + (boxWidth - 12) / 2;
            if (canScrollDown()) {
                int scrollDownY = boxY + boxHeight - 7 - 2;
                g.setClip(boxX, boxY, boxWidth, boxHeight);
                g.setClip(scrollDownX, scrollDownY, 12, 7);
                // Rows 7 to 13 hold the down arrow.
                g.drawImage(arrowImage, scrollDownX, scrollDownY - 1 * 7, 20);
            } else {
                int scrollDownY = boxY + boxHeight - 7 - 5;
                g.setClip(boxX, boxY, boxWidth, boxHeight);
                g.setClip(scrollDownX, scrollDownY, 12, 12);
                // With nothing further below, a 12 by 12 area from row 14 of the strip is shown
                // instead, 3 pixels higher in the box.
                g.drawImage(arrowImage, scrollDownX, scrollDownY - 2 * 7, 20);
            }
        }

        g.setClip(boxX, boxY, boxWidth, boxHeight);
        // Centers the page vertically: boxHeight 146 with 8 lines of 15 pixels puts the first line
        // 13 pixels below boxY. Rows past lineCount stay blank but still take their height.
        int ty = boxY + (boxHeight - lh * linesPerPage) / 2;
        int tx = boxX;
        for (int i = 0; i < linesPerPage; i++) {
            int idx = i + scrollOffset;
            if (idx < lineCount) {
                int sw = g.getFont().stringWidth(lines[idx]);
                drawColoredText(g, lines[idx], tx + (boxWidth - sw) / 2, ty, lineColors[idx]);
            }
            ty += lh;
        }
    }

    // ------------------------------------------------------------------
    // Scrolling
    // ------------------------------------------------------------------

    public boolean canScrollDown() {
        // With scrollOffset 0, 8 lines per page and 10 lines this is true. After one page the
        // offset is 8, and 16 < 10 is false.
        return scrollOffset + linesPerPage < lineCount;
    }

    public boolean canScrollUp() {
        return scrollOffset > 0;
    }

    /**
     * Applies a pending scroll request of a framed box. Past the last page,
     * the box is closed and, depending on bonus, the state changes.
     */
    public void handleScroll() {
        if (!framed) return;
        // scrollSpeed is a one-shot request, positive for the next page and negative for the
        // previous one. It is zeroed so each request moves one page.
        if (scrollSpeed > 0) {
            scrollSpeed = 0;
            if (canScrollDown()) {
                scrollOffset += linesPerPage;
            } else {
                // On the last page the box closes only after flashTimer passes the threshold. An
                // earlier request is consumed and the box stays open until another one comes.
                if (bonus == 3) {
                    if (flashTimer > 1000) {
                        textBoxOpen = false;
                        enterState(2);
                    }
                } else {
                    // This matches bonus 3, but first it restores 3 lives and zeroes score,
                    // shieldTicks and flashTimer before entering state 2.
                    if (bonus == 1) {
                        if (flashTimer > 1000) {
                            flashTimer=0;
                            shieldTicks=0;
                            lives=3; 
                            score=0; 
                            textBoxOpen = false;   
                            enterState(2);
                        }
                    } else {
                        if (bonus == 2) {
                            // Bonus 2 waits for 3000 rather than 1000. It then releases state 2
                            // and marks the game finished instead of entering a state.
                            if (flashTimer > 3000) {
                                releaseState(2);
                                finished=true;
                                isAlive=false;
                                textBoxOpen = false;
                            }
                        } else {
                            // With any other bonus, closing clears every collected flag at indices
                            // 0 to 8.
                            clearAllCollected();
                            clearCollected4();    
                            textBoxOpen = false;
                        }
                    }
                }
            }
        }
        if (scrollSpeed < 0) {
            scrollSpeed = 0;
            if (canScrollUp()) scrollOffset -= linesPerPage;
            if (scrollOffset < 0) scrollOffset = 0;
        }

    }

    // ------------------------------------------------------------------
    // Font color
    // ------------------------------------------------------------------

    /** Dispatch a color index to g.setColor(). */
    public void setColorIndex(Graphics g, int colorIndex) {
        switch (colorIndex) {
            case 0: g.setColor(5, 180,  30); break;  // green
            case 1: g.setColor(255, 255, 255); break;  // white
            case 2: g.setColor(0,   0,   0); break;  // black
            case 3: g.setColor(255, 255,   0); break;  // yellow
        }
    }

    /** Set the font color and draw the string. */
    private void drawColoredText(Graphics g, String text, int x, int y, int colorIndex) {
        setColorIndex(g, colorIndex);
        g.drawString(text, x, y, 20);
    }

    /**
     * Drops the per-level arrays so they can be garbage collected. Code that reads them afterwards
     * gets a NullPointerException until they are allocated again. The flyer arrays, collected
     * flags and text box lines are kept.
     */
    public void releaseArrays() {
        plus1 = null;
        datN = null;
        mSmile = null;
        mSmile2 = null;
        plusX = null;
        plusY = null;
        cX = null;
        cY = null;
        cW = null;
        cH = null;
        cState = null;
        cPathX = null;
        cPathY = null;
        cTimer = null;
        cSpeed = null;
        cDir = null;
        cFrame = null;
        cDelay = null;
        smileState = null;
        blockX = null;
        blockY = null;
        blockStartX = null;
        blockStartY = null;
        blockEndX = null;
        blockEndY = null;
        blockSpeed = null;
        blockDir = null;
        blockWidth = null;
        blockTimer = null;
        itemType = null;
        itemFrame = null;
        itemX = null;
        itemY = null;
        itemTaken = null;
        itemFalling = null;
        itemBouncing = null;
        itemTimer = null;
        itemVisible = null;
        alligatorX = null;
        alligatorY = null;
        alligatorTimer = null;
        alligatorDir = null;
        alligatorFrame = null;
        alligatorState = null;
        enemyTimer = null;
        enemyFrame = null;
        enemyType = null;
        enemyState = null;
        enemySpeedX = null;
        enemyMinY = null;
        enemyMaxY = null;
        enemyX = null;
        enemyY = null;
        enemyStartY = null;
        enemyMaxX = null;
        enemyStartX = null;
        enemyMinX = null;
        enemyWidth = null;
        enemyHeight = null;
        enemySpeedY = null;
        enemyDir = null;
        enemyDelay = null;
        enemyVisible = null;
        enemyActive = null;
        enemyPathX = null;
        enemyPathY = null;
        enemyPathLength = null;
        enemyPathIndex = null;
        enemyHealth = null;
        enemyPhase = null;
        enemyHit = null;
        moverX = null;
        moverY = null;
        moverType = null;
        moverActive = null;
        moverState = null;
        moverTimer = null;
        moverFrame = null;
        moverSpeed = null;
        moverDir = null;
        moverMinX = null;
        moverMaxX = null;
        moverMaxY = null;
        moverMinY = null;
        moverStep = null;
        moverPathX = null;
        moverPathY = null;
        moverPathLength = null;
        trapX = null;
        trapY = null;
        trapType = null;
        trapTimer = null;
        trapFrame = null;
        trapDelay = null;
        trapState = null;
        trapWidth = null;
        trapHeight = null;
        trapSpeed = null;
        trapDir = null;
        trapRange = null;
        trapStartX = null;
        trapOffsetX = null;
        trapStartY = null;
        trapMax = null;
        trapPointsX = null;
        trapPointsY = null;
        trapOffsetY = null;
        trapPhase = null;
        trapMin = null;
        trapStep = null;
        trapActive = null;
        trapCount = null;
    }
}
