/**
 * Collects pointer events, turns them a quarter turn into game coordinates and publishes them as
 * per-frame flags that screens query for on-screen controls. onPress, onDrag and onHold only stage
 * a position and set a bit in a mask. update must run once per frame: it publishes pressed,
 * dragged, held and released, and the position that every hit test reads, then clears the mask.
 * The check methods test that position against rectangles from activeScreen.getBounds, fixed
 * rectangles or circles, and return true only on a held frame. The consume methods hand the
 * recorded hit out once, and updateButtons writes 1 or -1 into GameCanvas.keyStates for an
 * eight-way pad and round buttons.
 */
public final class PointerInput {
    public static boolean pressed;
    public static boolean released;
    public static boolean dragged;
    public static boolean held;

    private static int posX;          // position X for this frame
    private static int posY;          // position Y for this frame
    private static int dragDx;        // drag delta X
    private static int dragDy;        // drag delta Y
    private static int holdDuration;  // time from press to latest drag

    // ---- Raw event staging ----

    private static int eventMask;
    private static int lastPressX;
    private static int lastPressY;
    /**
     * Position before the first drag event of the current frame, so moveDx and moveDy add up every
     * drag in that frame; for example, starting at (10,10), drags to (12,10) and then (15,10) in
     * one frame give moveDx 5.
     */
    private static int prevX;
    private static int prevY;
    private static int moveDx;
    private static int moveDy;
    private static int curX;          // the current absolute position recorded by event handlers
    private static int curY;
    /**
     * Count the frames that carried a press or a drag since the last held frame or reset; update
     * sets released when either count is non-zero and the frame had no events.
     */
    private static int pressFrames;
    private static int dragFrames;
    private static long pressTime;
    private static long dragTime;

    /**
     * Starting at -1 keeps the first drag from being dropped as a duplicate unless it lands at
     * (-1, -1).
     */
    private static int lastDragX = -1;
    private static int lastDragY = -1;

    private static boolean ready = false;
	public static final int rowXs[];
    
    public static final int sideX = 200;
	public static final int menuItemYs[];
	private static int answerYs[];
	private static int buttonIndex;
    public static final int buttonAX = 366;
	public static final int buttonAY = 225;
	public static final int buttonBY = 225;
	private static boolean buttonAActive = false;
	private static boolean buttonBActive = false;
	private static boolean buttonCActive = false;
	private static boolean buttonDActive = false;
	public static int padCell;
	public static int dialOn;
	public static int knobOn;
	public static int pauseOn;
	public static int knobLatch = 0;
	/**
	 * The dial and knob centres are 60 apart vertically, twice regionRadius, so the circles meet
	 * only at (370, 165), where the dial wins because updateButtons tests it first.
	 */
	public static int dialX = 370;
	public static int dialY = 195;
	public static int knobX = 370;
	public static int knobY = 135;
	public static int regionRadius = 30;
	public static boolean pauseTapped;
    
    private static PointerInput instance;

    /**
     * x takes rawY and y counts down from the canvas width; with a width of 240, raw (40, 100)
     * becomes (100, 200). The press is only staged here, and pressed turns true at the next
     * update.
     */
    public static void onPress(int rawX, int rawY) {
        int x = rawY;
        int y = GameCanvas.getCanvasWidth() - rawX;

        if (GameCanvas.gameState == 14) {
            PromoScreen.onPointerPressed(x, y);
        }

        // Bit 0: press recorded
        eventMask |= 1;
        lastPressX = x;
        lastPressY = y;
        curX = x;
        curY = y;
        pressTime = System.currentTimeMillis();
    }

    public static void onDrag(int rawX, int rawY) {
        int x = rawY;
        int y = GameCanvas.getCanvasWidth() - rawX;

        if (GameCanvas.gameState == 14) {
            PromoScreen.onPointerDragged(x, y);
        }

        // Skip duplicate positions
        if (x == lastDragX && y == lastDragY) {
            return;
        }

        lastDragX = x;
        lastDragY = y;

        // If no drag event already recorded this frame, snapshot previous position
        if ((eventMask & 2) == 0) {
            prevX = curX;
            prevY = curY;
        }

        moveDx = x - prevX;
        moveDy = y - prevY;

        // Bit 1: drag recorded
        eventMask |= 2;
        curX = x;
        curY = y;
        dragTime = System.currentTimeMillis();
    }

    /**
     * Sets the bit that update publishes as held; on state 14 the point goes to PromoScreen as a
     * release. No timestamp is stored.
     */
    public static void onHold(int rawX, int rawY) {
        int x = rawY;
        int y = GameCanvas.getCanvasWidth() - rawX;

        if (GameCanvas.gameState == 14) {
            PromoScreen.onPointerReleased(x, y);
        }

        // Bit 2: hold recorded
        eventMask |= 4;
        curX = x;
        curY = y;
    }

    /**
     * Zeroing the counters stops a released from firing for earlier touches; posX, posY and the
     * duplicate-drag filter keep their values.
     */
    public static void reset() {
        pressed = false;
        released = false;
        dragged = false;
        held = false;
        dragDx = 0;
        dragDy = 0;
        eventMask = 0;
    	pressFrames = 0;
        dragFrames = 0;
        curX = 0;
        curY = 0;
    }

    public static void update() {
    	// Bits staged since the last update become this frame's flags: 1 is press, 2 is drag and 4
    	// is hold, so each flag lasts one update unless new events arrive.
    	pressed = (eventMask & 1) != 0;
        dragged = ((eventMask & 2) != 0);
        held = (eventMask & 4) != 0;
        released = false;

        posX = curX; // absolute position
        posY = curY;

        if (pressed) {
            pressFrames++;
        }
        if (dragged) {
            // Take latest drag delta
            dragDx = moveDx;
            dragDy = moveDy;
            dragFrames++;
            holdDuration = (int) (dragTime - pressTime);
        }
        // released marks a quiet frame after press or drag frames, and because the counters are
        // not cleared here it repeats on every later quiet frame until a held frame or reset
        // zeroes them. Example: a press in frame 1 makes pressFrames 1, and frame 2 with no events
        // sets released.
        if ((pressFrames + dragFrames) > 0 && !pressed && !dragged && !held) {
            released = true;
            pressTime = System.currentTimeMillis();
        }

        // Clearing the mask makes onDrag take a fresh prevX/prevY snapshot in the next frame.
        eventMask = 0;

        // Zeroing the counters on a held frame means no released follows that gesture.
        if (held) {
            pressFrames = 0;
        	dragFrames = 0;
        }
    }

    //rect
    public static boolean isInside(int[] bounds) {
        // Bounds run left, top, right, bottom and every edge is inclusive, so rowARect
        // (40,38,200,93) contains (200,93).
        int px = posX;
        int py = posY;
        int left = bounds[0];
        int top = bounds[1];
        int right = bounds[2];
        int bottom = bounds[3];
        
        if (px >= left && px <= right && py >= top && py <= bottom) {
            return true;
        }
        return false;
    }

    //circle
    public static boolean isWithinRadius(int cx, int cy, int radius) {
        // Squared distances avoid a square root, and the edge counts: with radius 30, a point 30
        // pixels away gives 900 <= 900.
        int dx = posX - cx;
        int dy = posY - cy;
        return dx*dx + dy*dy <= radius*radius;
    }

    /**
     * Kind 0 lays targets at rowXs on y 130, kind 1 at menuItemYs on x sideX, and kind 2 at
     * answerYs on sideX, so count can be at most 2, 8 or 2. The first rectangle that contains the
     * point is kept in buttonIndex even when -1 is returned, so isButtonIndex sees it. Only a held
     * frame returns the index, with sound 9 when soundMode is 1 outside state 3.
     */
    public static int findButtonIndex(int kind, int reserved, int count) {
        buttonIndex = -1;
        
        for (int i = 0; i < count; i++) {
        	int rect[] = new int[4];
        	if(kind == 0)
        		GameCanvas.activeScreen.getBounds(rect, 2, rowXs[i], 130, 0);
        	else if(kind == 1)
        		GameCanvas.activeScreen.getBounds(rect, 0, sideX, menuItemYs[i], 0);
        	else if(kind == 2)
        		GameCanvas.activeScreen.getBounds(rect, 1, sideX, answerYs[i], 0);
        	
            if (isInside(rect)) {
                buttonIndex = i;
                break;
            }
        }
        if(!held)
        	return -1;
        
        if(buttonIndex != -1)
        {
        	if(GameCanvas.soundMode == 1 && GameCanvas.gameState != 3)
    			GameCanvas.playSound(9);
        }
        return buttonIndex;
    }  

    /**
     * True during press, drag or release frames over the target found by the last findButtonIndex
     * call.
     */
    public static boolean isButtonIndex(int index) {
        if(!pressed && !released && !dragged)
        	return false;

        if (buttonIndex == index) {
            return true;
        }
        return false;
    }

	/**
	 * Records the hit on any frame that has a flag set, but returns true only on a held frame. The
	 * flag is reset on each call, so consumeButtonA must run between this call and the next.
	 */
	public static boolean checkButtonA() {
		buttonAActive = false;

        int rect[] = new int[4];
    	GameCanvas.activeScreen.getBounds(rect, 2, buttonAX, buttonAY, 0);
        if(held || dragged || released || pressed)
        	if(isInside(rect))
        		buttonAActive = true;
        
        if(!held)
        	return false;
        if(!buttonAActive)
        	return false;

        if(GameCanvas.soundMode == 1)
			GameCanvas.playSound(9);
        
        return buttonAActive;
	}

    /**
     * Hands out the flag once and clears it, so a second call in the same frame gets false.
     */
    public static boolean consumeButtonA() {
        if (buttonAActive) {
            buttonAActive = false;  // one-shot
            return true;
        }
        return false;
    }


    /**
     * Same pattern as checkButtonA, with button B placed at x 34.
     */
    public static boolean checkButtonB() {
		buttonBActive = false;

        int rect[] = new int[4];
    	GameCanvas.activeScreen.getBounds(rect, 2, 34, buttonBY, 0);
        if(held || dragged || released || pressed)
        	if(isInside(rect))
        		buttonBActive = true;
        
        if(!held)
        	return false;
        if(!buttonBActive)
        	return false;

        if(GameCanvas.soundMode == 1)
			GameCanvas.playSound(9);
        
        return buttonBActive;
	}

    public static boolean consumeButtonB() {
        if ( buttonBActive) {
            buttonBActive = false;  // one-shot
            return true;
        }
        return false;
    }

    /**
     * The hit test here runs without any flag gate, against the last published position;
     * isButtonCActive applies the press, drag or release gate when the flag is read.
     */
    public static boolean checkButtonC() {
		buttonCActive = false;

        int rect[] = new int[4];
    	GameCanvas.activeScreen.getBounds(rect, 4, 200, 50, 0);
        if(isInside(rect))
        	buttonCActive = true;
        
        if(!held)
        	return false;
        if(!buttonCActive)
        	return false;

        if(GameCanvas.soundMode == 1)
			GameCanvas.playSound(9);
        
        return buttonCActive;
	}

    /**
     * Same pattern as checkButtonC for button D at (200, 210).
     */
    public static boolean checkButtonD() {
		buttonDActive = false;

        int rect[] = new int[4];
    	GameCanvas.activeScreen.getBounds(rect, 5, 200, 210, 0);
        if(isInside(rect))
        	buttonDActive = true;
        
        if(!held)
        	return false;
        if(!buttonDActive)
        	return false;

        if(GameCanvas.soundMode == 1)
			GameCanvas.playSound(9);
        
        return buttonDActive;
	}


	public static boolean isButtonCActive() {
		// On a held frame alone this returns false, even when checkButtonC has returned true.
		return (!dragged && !released && !pressed) ? false : buttonCActive;
	}

    public static boolean isButtonDActive() {
        return (!dragged && !released && !pressed) ? false : buttonDActive;
    }

    /**
     * The y difference is flipped so that up is positive. Adding FULL_CIRCLE/16, half a sector,
     * centres each of the eight sectors on its direction: raw 0 gives ring 0, and a quarter of
     * FULL_CIRCLE gives ring 2. Adding 6 modulo 8 makes these cells 6 and 0, and a raw just under
     * FULL_CIRCLE gives ring 8, which folds into cell 6.
     */
    private static int cellIndex(int originX, int originY, int px, int py) {
        int raw = GameCanvas.angleOf(px - originX, originY - py);
        int ring = ((raw + (GameCanvas.FULL_CIRCLE >> 4)) << 3) / GameCanvas.FULL_CIRCLE;
        return (ring + 6) % 8;
    }

    /**
     * Sets keyStates entries to 1 for press, drag or release frames on a control and to -1 for
     * held frames, but never clears them.
     */
    public static void updateButtons() {
        int rect[] = new int[4];
        GameCanvas.activeScreen.getBounds(rect, 18, 60, 180, 0);

        // Grow the hit area
        int margin = 25;
        // 25 pixels on each side make the pad 50 wider and 50 taller than its bounds.
        rect[0] -= margin;
        rect[1] -= margin;
        rect[2] += margin;
        rect[3] += margin;

        boolean touched = false;

        if (pressed || released || dragged) {
            touched = isInside(rect);
        }

        if (touched) {
            padCell = cellIndex(60, 180, posX, posY);
            // Cells 0 to 7 map to keys 3, 2, 5, 8, 9, 10, 7 and 4; the held branch below uses the
            // same table with -1.
            switch (padCell) {
                case 0: GameCanvas.keyStates[3] = 1; break;
                case 1: GameCanvas.keyStates[2] = 1; break;
                case 2: GameCanvas.keyStates[5] = 1; break;
                case 3: GameCanvas.keyStates[8] = 1; break;
                case 4: GameCanvas.keyStates[9] = 1; break;
                case 5: GameCanvas.keyStates[10] = 1; break;
                case 6: GameCanvas.keyStates[7] = 1; break;
                case 7: GameCanvas.keyStates[4] = 1; break;
            }
        } else {
            if (held && isInside(rect)) {
                padCell = cellIndex(60, 180, posX, posY);
                switch (padCell) {
                    case 0: GameCanvas.keyStates[3] = -1; break;
                    case 1: GameCanvas.keyStates[2] = -1; break;
                    case 2: GameCanvas.keyStates[5] = -1; break;
                    case 3: GameCanvas.keyStates[8] = -1; break;
                    case 4: GameCanvas.keyStates[9] = -1; break;
                    case 5: GameCanvas.keyStates[10] = -1; break;
                    case 6: GameCanvas.keyStates[7] = -1; break;
                    case 7: GameCanvas.keyStates[4] = -1; break;
                }
            }
            // padCell goes back to -1 whenever the pad is not touched, so keyForCell falls back to
            // 14.
            padCell = -1;
        }

        /* ---------- handle the round buttons ------------------ */
        // reset
        dialOn = 0;
        knobOn = 0;
        pauseOn  = 0;
        pauseTapped = false;
        // The pause circle is at (380, 20); pauseTapped is true only on a held frame there.
        if ((pressed || released || dragged) && isWithinRadius(380, 20, regionRadius)) {
            pauseOn = 1;
            GameCanvas.keyStates[14] = 1;
        } else if (held && isWithinRadius(380, 20, regionRadius)) {
            GameCanvas.keyStates[14] = -1;
            pauseTapped = true;
        }

        if ((pressed || released || dragged) && isWithinRadius(dialX, dialY, regionRadius)) {
            dialOn = 1;
            GameCanvas.keyStates[6] = 1;
            // A release on the dial adds 10 and gives 11, which sets the release frame apart from
            // press and drag frames.
            if (released)
                GameCanvas.keyStates[6] += 10;
        } else if (held && isWithinRadius(dialX, dialY, regionRadius)) {
            GameCanvas.keyStates[6] = -1;
        } else if ((pressed || released || dragged) && isWithinRadius(knobX, knobY, regionRadius)) {
            // While the latch is on and the selection isn't empty, knobLatch 1 makes the next held
            // frame on the knob skip its -1 once and go back to 0.
            if ((GameCanvas.hasShield || GameCanvas.hasRing) && GameCanvas.player.chargeState() != 0)
                knobLatch = 1;
            knobOn = 1;
            GameCanvas.keyStates[1] = 1;
        } else if (held && isWithinRadius(knobX, knobY, regionRadius)) {
            if (knobLatch == 0)
                GameCanvas.keyStates[1] = -1;
            if (knobLatch == 1)
                knobLatch = 0;
        }
    }

    public static int keyForCell() {
        // Cells 0 to 7 give keys 19 to 26, the cell plus 19; -1 or any other value gives 14.
        int key = 14;
        switch (padCell) {
            case 0: key = 19; break;
            case 1: key = 20; break;
            case 2: key = 21; break;
            case 3: key = 22; break;
            case 4: key = 23; break;
            case 5: key = 24; break;
            case 6: key = 25; break;
            case 7: key = 26; break;
        }
        return key;
    }

	/**
	 * Created on the first call and returned afterwards; all fields are static, so the instance
	 * holds no state of its own.
	 */
	public static PointerInput getInstance(GameCanvas game) {
        if (instance == null) {
            instance = new PointerInput();
        }
        return instance;
    }

	/**
	 * The rows share edges at y 93 and 148, and because edges are inclusive, a point on y 93
	 * inside x 66 to 200 hits both A and B.
	 */
	private static int rowARect[] = { 40, 38, 200, 93};
	private static int rowBRect[] = { 66, 93, 400, 148};
	private static int rowCRect[] = { 40, 148, 200, 203};

	private static boolean rowAActive = false;
	/**
	 * Follows the checkButtonA pattern but plays no sound, as does checkRowC; checkRowB plays
	 * sound 9.
	 */
	public static boolean checkRowA() {
		rowAActive = false;

        if(held || dragged || released || pressed)
        	if(isInside(rowARect))
        		rowAActive = true;
        
        if(!held)
        	return false;

        return rowAActive;
	}

    public static boolean consumeRowA() {
        if(rowAActive) {
            rowAActive = false;  // one-shot
            return true;
        }
        return false;
    }


	private static boolean rowBActive = false;
	public static boolean checkRowB() {
		rowBActive = false;

        if(held || dragged || released || pressed)
        	if(isInside(rowBRect))
        		rowBActive = true;
        
        if(!held)
        	return false;
        if(!rowBActive)
        	return false;

        if(GameCanvas.soundMode == 1)
			GameCanvas.playSound(9);
        
        return rowBActive;
	}


    public static boolean consumeRowB() {
        if(rowBActive) {
            rowBActive = false;  // one-shot
            return true;
        }
        return false;
    }


	private static boolean rowCActive = false;
	public static boolean checkRowC() {
		rowCActive = false;

        if(held || dragged || released || pressed)
        	if(isInside(rowCRect))
        		rowCActive = true;
        
        if(!held)
        	return false;

        return rowCActive;
	}

    public static boolean consumeRowC() {
        if(rowCActive) {
            rowCActive = false;  // one-shot
            return true;
        }
        return false;
    }


	private static boolean sideAActive = false;
	public static final int sideAX = 290;
	/**
	 * Side buttons A, B and C sit at x 290, 330 and 370 on y 210 and follow the checkButtonA
	 * pattern.
	 */
	public static boolean checkSideA() {
		sideAActive = false;

        int rect[] = new int[4];
    	GameCanvas.activeScreen.getBounds(rect, 29, sideAX, 210, 0);
        if(held || dragged || released || pressed)
        	if(isInside(rect))
        		sideAActive = true;
        
        if(!held)
        	return false;
        if(!sideAActive)
        	return false;

        if(GameCanvas.soundMode == 1)
			GameCanvas.playSound(9);
        
        return sideAActive;
	}

    public static boolean consumeSideA() {
        if(sideAActive) {
            sideAActive = false;  // one-shot
            return true;
        }
        return false;
    }


	private static boolean sideBActive = false;
	public static final int sideBX = 330;
	public static boolean checkSideB() {
		sideBActive = false;

        int rect[] = new int[4];
    	GameCanvas.activeScreen.getBounds(rect, 30, sideBX, 210, 0);
        if(held || dragged || released || pressed)
        	if(isInside(rect))
        		sideBActive = true;
        
        if(!held)
        	return false;
        if(!sideBActive)
        	return false;

        if(GameCanvas.soundMode == 1)
			GameCanvas.playSound(9);
        
        return sideBActive;
	}

    public static boolean consumeSideB() {
        if(sideBActive) {
            sideBActive = false;  // one-shot
            return true;
        }
        return false;
    }


	private static boolean sideCActive = false;
	public static final int sideCX = 370;
	public static boolean checkSideC() {
		sideCActive = false;

        int rect[] = new int[4];
    	GameCanvas.activeScreen.getBounds(rect, 31, sideCX, 210, 0);
        if(held || dragged || released || pressed)
        	if(isInside(rect))
        		sideCActive = true;
        
        if(!held)
        	return false;
        if(!sideCActive)
        	return false;

        if(GameCanvas.soundMode == 1)
			GameCanvas.playSound(9);
        
        return sideCActive;
	}

    public static boolean consumeSideC() {
        if(sideCActive) {
            sideCActive = false;  // one-shot
            return true;
        }
        return false;
    }

    static{
		// The final arrays rowXs and menuItemYs get their only values here. This block runs after
		// the field initializers, so its repeated assignments are the values that stand.
		rowXs = new int[]{120, 280};

		menuItemYs = new int[]{75, 110, 145, 180, 220, 250, 280, 310};
		answerYs = new int[]{100, 140};
		buttonIndex = -1;

		buttonAActive = false;
		buttonBActive = false;
		buttonCActive = false;
		buttonDActive = false;

        knobLatch = 0;
        dialX = 370;
        dialY = 195;
        knobX = 370;
        knobY = 135;
        regionRadius = 30;

		rowARect = new int[]{ 40, 38, 200, 93};
		rowBRect = new int[]{ 66, 93, 400, 148};
		rowCRect = new int[]{ 40, 148, 200, 203};
		rowAActive = false;
		rowBActive = false;
		rowCActive = false;

		sideAActive = false;
		sideBActive = false;
		sideCActive = false;
	}
}
