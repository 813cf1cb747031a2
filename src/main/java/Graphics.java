import javax.microedition.lcdui.Image;

// The game's drawing and input face: everything is drawn on the off-screen surface,
// which MainCanvas puts on the screen once a frame.
public final class Graphics
{
    public static Image surface;
    public static MainCanvas instance;
    /**
     * Taken from surface on the first drawing call and kept, so surface must be set before then
     * and not replaced after.
     */
    private static javax.microedition.lcdui.Graphics pen;
    /**
     * One sheet per skin, loaded on first use; skin must be 0 to 5.
     */
    private static Image[] sheepSheets = new Image[6];

    public static int focusIndex;
    public static int pendingKeys;
    public static int screenState;
    public static int scrollOffset;
    public static int headerOffset;
    public static int glassFrameTop;
    public static String[] rankNames;

    // The leagues, 0 (the hardest) to 9 (the first), and their rounds
    public static int[] roundValues = { 5, 5, 4, 4, 4, 3, 3, 3, 3, 2 };
    // course length, m
    public static int[][] levelCourseTimes = {
        { 160, 140, 200, 120, 180 }, { 150, 120, 180, 100, 160 }, { 140, 110, 160, 120 },
        { 130, 100, 150, 110 }, { 120, 90, 140, 100 }, { 120, 80, 130 }, { 110, 80, 120 },
        { 100, 70, 110 }, { 90, 60, 100 }, { 60, 80 } };
    // the run-out from the finish line to the barrier, m
    public static int[][] levelStartOffsets = {
        { 20, 16, 20, 16, 20 }, { 20, 18, 22, 16, 20 }, { 22, 18, 22, 20 },
        { 22, 20, 24, 22 }, { 24, 20, 24, 22 }, { 24, 22, 25 }, { 25, 22, 25 },
        { 25, 24, 26 }, { 26, 25, 28 }, { 30, 30 } };
    // the barrier: 0 soft, 1 hard
    public static int[][] levelBarriers = {
        { 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 }, { 1, 1, 1, 1 },
        { 1, 0, 1, 1 }, { 1, 1, 0, 1 }, { 0, 0, 0 }, { 0, 0, 0 },
        { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0 } };
    // the ground: 0 grass, 1 rain, 2 snow
    public static int[][] levelGrounds = {
        { 2, 1, 0, 2, 1 }, { 1, 2, 0, 1, 2 }, { 0, 2, 1, 2 },
        { 2, 1, 0, 1 }, { 2, 2, 0, 1 }, { 1, 0, 2 }, { 0, 1, 0 },
        { 2, 0, 1 }, { 0, 1, 0 }, { 0, 0 } };
    // the race: 0 sprint, 1 stop closest to the barrier, 2 hurdles
    public static int[][] levelModes = {
        { 2, 1, 0, 2, 1 }, { 0, 1, 2, 1, 0 }, { 2, 1, 0, 2 },
        { 0, 1, 2, 1 }, { 2, 1, 0, 1 }, { 0, 1, 2 }, { 2, 0, 1 },
        { 0, 2, 1 }, { 0, 1, 0 }, { 0, 0 } };
    // the hurdles of a hurdle race
    public static int[][] levelCheckpointCounts = {
        { 5, 0, 0, 4, 0 }, { 0, 0, 5, 0, 0 }, { 4, 0, 0, 4 },
        { 0, 0, 4, 0 }, { 3, 0, 0, 0 }, { 0, 0, 3 }, { 3, 0, 0 },
        { 0, 2, 0 }, { 0, 0, 0 }, { 0, 0 } };

    private static final javax.microedition.lcdui.Graphics pen()
    {
        if (pen == null) {
            pen = surface.getGraphics();
        }
        return pen;
    }

    public static final void setColor (int rgb)
    {
        pen().setColor (rgb);
    }

    public static final void setColor (int r, int g, int b)
    {
        pen().setColor (r, g, b);
    }

    public static final int getColor()
    {
        return pen().getColor();
    }

    public static final void fillRect (int x, int y, int w, int h)
    {
        pen().fillRect (x, y, w, h);
    }

    public static final void drawRect (int x, int y, int w, int h)
    {
        pen().drawRect (x, y, w, h);
    }

    public static final void drawLine (int x1, int y1, int x2, int y2)
    {
        pen().drawLine (x1, y1, x2, y2);
    }

    public static final void fillArc (int x, int y, int w, int h, int start, int arc)
    {
        pen().fillArc (x, y, w, h, start, arc);
    }

    public static final void setClip (int x, int y, int w, int h)
    {
        pen().setClip (x, y, w, h);
    }

    public static final void resetClip()
    {
        // The full 240 x 320 screen that all layout here assumes.
        pen().setClip (0, 0, 240, 320);
    }

    public static final void drawImage (Image img, int x, int y, int anchor)
    {
        pen().drawImage (img, x, y, anchor);
    }

    // Draws text in a BitmapFont; x == -1000 centres it on the screen
    public static final void drawString (int x, int y, String text, int font)
    {
        // Example: a text 100 px wide starts at x 70. A real x of -1000 cannot be asked for.
        if (x == -1000) {
            x = (240 - BitmapFont.measureWidth (text, font)) / 2;
        }
        drawChars (text, 0, text.length(), x, y, font);
    }

    private static final void drawChars (String text, int from, int to, int x, int y, int font)
    {
        for (int i = from; i < to; i++) {
            // Chars from 256 up are looked up as char 0.
            char c = text.charAt (i) < 256 ? text.charAt (i) : 0;
            int glyph = BitmapFont.charToGlyph[font][c];
            int advance = BitmapFont.glyphAdvances[font][c];
            // A negative glyph draws nothing but still moves x on, as a space does.
            if (glyph >= 0) {
                pen().drawRegion (BitmapFont.glyphImages[font], BitmapFont.glyphOffsets[font][glyph], 0,
                                  advance, BitmapFont.glyphHeights[font], 0, x, y, 0);
            }
            // The spacing follows every char, the last one included.
            x += advance + BitmapFont.spacings[font];
        }
    }

    // Draws text from start, word-wrapped in the w x h box and no further than maxChars;
    // returns where the text that fits the box ends. centred centres each line.
    public static final int drawWrappedText (int x, int y, int w, int h, String text, int font, int start, int maxChars, boolean centred)
    {
        int length = text.length();
        int pos = start;
        int lineHeight = BitmapFont.glyphHeights[font];
        // Only whole lines are drawn: with h 50 and 16 px lines three fit (48 px), and the rest is
        // left for the next call.
        for (int lineY = y; lineY + lineHeight <= y + h && pos < length; lineY += lineHeight) {
            // Spaces at a line's start are skipped, so a line never begins with the space it broke
            // on.
            while (pos < length && text.charAt (pos) == ' ') {
                pos++;
            }
            int end = pos + BitmapFont.fitCharsWidth (w, font, text, pos);
            // The last line needs no break; otherwise it breaks at the last space up to end. A
            // word wider than w, with no space after pos, is cut where the width runs out.
            if (end < length) {
                int space = text.lastIndexOf (' ', end);
                if (space > pos) {
                    end = space;
                }
            }
            int lineX = x;
            if (centred) {
                lineX += (w - BitmapFont.measureWidth (text.substring (pos, end), font)) / 2;
            }
            // maxChars is an index into text, not a count per line: a line is cut at it and lines
            // past it draw nothing, yet pos still moves on, so the return value ignores it.
            drawChars (text, pos, end < maxChars ? end : maxChars, lineX, lineY, font);
            pos = end;
        }
        // Equals text.length() when everything from start fitted; otherwise it is where the next
        // page starts.
        return pos;
    }

    // One frame of a sheep: 9 animations of up to 4 frames, 67 x 67 each, one sheet a skin
    public static final void drawFrame (int anim, int frame, int skin, int x, int y)
    {
        if (sheepSheets[skin] == null) {
            sheepSheets[skin] = ImageLoader.loadImageNamed ("sheep" + skin + ".pim", "sheep" + skin + ".ppl");
        }
        // Frames run across and animations down: anim 2, frame 3 is the square at (201, 134).
        pen().drawRegion (sheepSheets[skin], frame * 67, anim * 67, 67, 67, 0, x, y, 0);
    }

    // The league board's arrows, in the gaps beside the card in front
    public static final void drawScrollArrows (boolean canLeft, boolean canRight, int gap)
    {
        // bob steps once each 80 ms through 0 to gap/4 - 1, so gap 40 swings 0 to 9 px in 800 ms;
        // gap must be at least 4 or the modulo divides by zero.
        int bob = (int) (PausableClock.now() / 80L % (gap >> 2));
        if (canLeft) {
            // Each arrow is centred headerOffset in from its edge and bobs outward.
            drawImage (MainMenu.leftLogo, headerOffset - (MainMenu.leftLogo.getWidth() >> 1) - bob, glassFrameTop, 0);
        }
        if (canRight) {
            drawImage (MainMenu.rightLogo, 240 - headerOffset - (MainMenu.rightLogo.getWidth() >> 1) + bob, glassFrameTop, 0);
        }
    }

    // Puts the surface on the screen now
    public static final void flush()
    {
        // serviceRepaints blocks until the requested paint has run, so the frame is on the screen
        // when flush returns.
        instance.repaint();
        instance.serviceRepaints();
    }

    // Waits until the screen is no longer being copied from the surface
    public static final void beginFrame()
    {
        // Drawing on surface while paint copies it would show a half-drawn frame.
        while (Busy.active) {
            Thread.yield();
        }
    }

    public static final void updateFrame()
    {
        MainCanvas.latchKeys();
        MainMenu.updateTiming();
    }

    public static final void endFrame()
    {
        flush();
    }

    // One frame of a loop outside the game's clock: the keys, at the frame rate
    public static final void present()
    {
        MainCanvas.latchKeys();
        Timing.limitFrameRate();
    }

    public static final boolean keyPressed (int mask)
    {
        // True only on the first frame of a press: the key is in keysPressed and not yet in
        // keysHeld.
        return (MainCanvas.keysPressed & mask) > 0 && (MainCanvas.keysHeld & mask) == 0;
    }

    public static final boolean keyHeld (int mask)
    {
        // True on every frame the key is down, the first one included.
        return (MainCanvas.keysPressed & mask) > 0;
    }

    public static final void resetFocus()
    {
        focusIndex = 0;
    }

    // The price of one more star of the focused rating
    public static final int getPrice()
    {
        // Rating 0 costs 250 and rating 2 costs 750; each star costs 250 more than the last.
        return 250 * (MainMenu.getStatRating (focusIndex, MainMenu.targetIndex) + 1);
    }

    // One frame of the upgrade shop; 7 goes back to the board, -1 stays
    public static final int pollKeys()
    {
        int sheep = MainMenu.targetIndex;
        int next = -1;
        // The shop can be opened before the menu's assets are loaded.
        if (MainMenu.labels == null) {
            MainMenu.loadAssets();
        }
        resetClip();
        SceneRenderer.drawSmallTiles (0, 0);
        SceneRenderer.drawFrameRows (-1000, 8, 1);
        drawString (-1000, 30, SceneRenderer.driverNames[sheep], 0);
        for (int k = 0; k < 4; k++) {
            // Rows 50 px apart: the four stats sit at y 84, 134, 184 and 234.
            int y = 84 + k * 50;
            drawString (34, y, MainMenu.labels[k], 0);
            MainMenu.drawRating (68, y + 22, MainMenu.getStatValue (k, sheep), MainMenu.statBase[k], MainMenu.statStep[k], k == focusIndex);
            resetClip();
            if (k == focusIndex) {
                drawImage (MainMenu.leftLogo, 8, y + 10, 0);
                drawImage (MainMenu.rightLogo, 232 - MainMenu.rightLogo.getWidth(), y + 10, 0);
                // Five stars is the top: no price is shown and nothing more can be bought.
                if (MainMenu.getStatRating (k, sheep) < 5) {
                    String price = "$ " + getPrice();
                    drawString (206 - BitmapFont.measureWidth (price, 0), y, price, 0);
                }
            }
        }
        GameScene.drawStatusBar();
        // Keys count only once SceneRenderer.isFinished; until then the frame is only drawn.
        if (SceneRenderer.isFinished()) {
            int key = SoftKeys.pickKey (2, 1);
            // Key 1 from pickKey leaves for the board; key 2 or fire buys.
            if (key == 1) {
                next = 7;
            }
            else if ((key == 2 || keyPressed (1)) && GameScene.score >= getPrice() && MainMenu.getStatRating (focusIndex, sheep) < 5) {
                GameScene.score -= getPrice();
                // Focus 3 raises slotAngles; 0 speed, 1 accel, 2 durations.
                int[] stat = SceneRenderer.slotAngles;
                if (focusIndex == 0) {
                    stat = SceneRenderer.slotSpeed;
                }
                else if (focusIndex == 1) {
                    stat = SceneRenderer.slotAccel;
                }
                else if (focusIndex == 2) {
                    stat = SceneRenderer.slotDurations;
                }
                stat[sheep] += MainMenu.statStep[focusIndex];
                SoundManager.requestPlay (4, 1);
                // Saved on every purchase, so the money spent and the star bought are stored
                // together.
                StateSaver.save();
            }
        }
        // Ticks on every frame, with or without a purchase.
        Timing.tick();
        return next;
    }
}
