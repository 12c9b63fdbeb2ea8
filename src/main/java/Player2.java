/*
 * Simulates one player vehicle frame by frame. update reads the static controlInput bit mask and
 * changes speed through accelerate and brake. updateMovement then steers, resolves collisions,
 * commits the fixed-point position and handles actor contacts, and updateFuel drains fuel after
 * it. Position is kept as worldX and worldY shifted left 13 bits and is advanced by speed times
 * entries of the 192-scaled sinTable and cosTable. Many static fields, such as score, money,
 * headings and flags, are shared with other classes. placeAt must run before update because it
 * allocates floatTextData, which addScore and addCash read.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Speed is signed. accelerate drives it toward the negative topSpeed and brake drives it toward
 * the positive maxSpeed. computePosition multiplies speed by the table entry for an angle, so the
 * sign decides which way along targetHeading the car travels.
 */
public final class Player2 extends Sprite {
	/**
	 * A nonzero value is consumed by updateLevelTimer, which shifts levelStartMillis forward by
	 * the paused span and then clears it. Zero means no pause is waiting to be accounted for.
	 */
	public static long pausedAt = 0L;
	/**
	 * Set by updateLevelTimer when a finish line is reached; update hands it to
	 * canvas.selectMenuItem once speed has dropped to 0. placeAt resets it to -1.
	 */
	public static byte transitionCode = 0;

	/**
	 * Half-size of the box pushObject uses to decide that the player actually overlaps a pushed
	 * actor.
	 */
	public byte hitRadius = 10;
	public Sprite carriedItem;
	public boolean carrying;
	/**
	 * Heading error, in degrees, above which updateMovement treats the car as skidding and bumps
	 * targetHeading; placeAt sets 8 and setLevelParams sets 8 + paramB - paramA.
	 */
	byte turnThreshold;
	/**
	 * -1 means the boost is still unused on this level, a positive value counts the remaining
	 * frames of forced accelerate, and 0 means it is spent. update only starts a boost from -1, so
	 * a level allows one boost per placeAt.
	 */
	public short boostTimer = -1;
	/**
	 * Equals topSpeed - 64 and is the speed floor while boosting; update awards 50 points of type
	 * 4 on every frame that speed sits exactly on it.
	 */
	public short reverseLimit;
	/**
	 * setLevelParams fixes this at 192. It caps positive speed in brake and is the wall-contact
	 * speed limit when not boosting.
	 */
	public short maxSpeed;
	/**
	 * Indexed by speedTier 0..2. The per-frame step is value << 5 >> 3, i.e. value * 4, so an
	 * entry of 5 changes speed by 20.
	 */
	public static byte[] accelTable = {0, 0, 0};
	/**
	 * Same tier indexing and scaling as accelTable; used when slowing from negative speed or, in
	 * accelerate, from positive speed.
	 */
	public static byte[] brakeTable = {0, 0, 0};
	public static byte coins;
	public static byte[] campaignCoins = {3, 3};
	public static int money;
	public static int savedMoney;
	public static int[] campaignMoney = {100, 100};
	public static boolean hasRadar;
	public static boolean savedRadar;
	public static boolean[] checkpointRadar = {false, false};
	public static int score = 0;
	public static int savedScore = 0;
	public static int[] campaignScores = {0, 0};
	/**
	 * Slots 0..4 accumulate addScore by type, slot 5 keeps the largest single type-0 award
	 * doubled, and slot 6 is the running total.
	 */
	public static int[] scoreByType = {0, 0, 0, 0, 0, 0, 0}; //stevec tock
	/**
	 * Grows while heading and targetHeading differ by more than 60 degrees. It is paid out as type
	 * 0 once they realign within 30 degrees, but only if it exceeds 20.
	 */
	public static short driftScore = 0;
	public static short bestDrift = 0;
	/**
	 * Raised once per boost episode when the boost collision fires, and paid out as type 0 after
	 * boosting ends if above 60.
	 */
	public static short airScore = 0;
	public static short bestAir = 0;
	/**
	 * Slot 2 holds boost charges (pickups cap it at 4). Slots 0 and 1 come from setLevelParams,
	 * and slot 0 also raises the magnitude of topSpeed.
	 */
	public byte[] powerCounts = {0, 0, 0};
	public byte[] reserves = {0, 0, 0};
	public int[] prices = {500, 250, 50};

	public byte[] savedLevels = {1, 11};
	public byte[] reachedLevels = {1, 11};
	public byte[] campaignUpgrades = {0, 0, 0, 0, 0, 0};

	boolean blocked = false;
	byte trailLength = 6;
	/**
	 * Ring of trailLength spark slots drawn by render; a trailAge of -1 marks a free slot.
	 */
	int[] trailX, trailY;
	byte[] trailAge, trailSize;
	/**
	 * Flipped in sign at every spawn, so successive sparks alternate 8 pixels to either side.
	 */
	byte trailSide = 8;
	/**
	 * Frame index into the 10-pixel icon strip drawn by drawIcon; 0..3 form the crash sequence and
	 * 4..7 are the randomly chosen damage frames.
	 */
	byte animFrame = 0;

	boolean lowHealth = false;
	boolean dying2 = false;

	/**
	 * Starts at 100000 and is reduced by updateFuel each frame; stations add 5000 per step through
	 * addFuel.
	 */
	int fuel;
	/**
	 * Probe point index (1..6) of the last collision recorded by turnAlongPath. updateMovement
	 * resets it to -1 first, so update's kick-off logic sees the value from the previous frame.
	 */
	byte lastDirection;
	/**
	 * Grows with "_" and an attempt count whenever turnAlongPath needs more than 5 tries to free
	 * the car.
	 */
	public static String routeLabel = "";

	/**
	 * 361 entries indexed by whole degrees 0..360 inclusive, with amplitude 192. Index 360 repeats
	 * index 0, which matters because addAngles can return 360.
	 */
	public static int[] sinTable = {0, 3, 6, 10, 13, 16, 20, 23, 26, 30, 33, 36, 39, 43, 46, 49, 52, 56, 59, 62, 65, 68, 71, 75, 78, 81, 84, 87, 90, 93, 95, 98, 101, 104, 107, 110, 112, 115, 118, 120, 123, 125, 128, 130, 133, 135, 138, 140, 142, 144, 147, 149, 151, 153, 155, 157, 159, 161, 162, 164, 166, 167, 169, 171, 172, 174, 175, 176, 178, 179, 180, 181, 182, 183, 184, 185, 186, 187, 187, 188, 189, 189, 190, 190, 190, 191, 191, 191, 191, 191, 192, 191, 191, 191, 191, 191, 190, 190, 190, 189, 189, 188, 187, 187, 186, 185, 184, 183, 182, 181, 180, 179, 178, 176, 175, 174, 172, 171, 169, 167, 166, 164, 162, 161, 159, 157, 155, 153, 151, 149, 147, 144, 142, 140, 138, 135, 133, 130, 128, 125, 123, 120, 118, 115, 112, 110, 107, 104, 101, 98, 95, 93, 90, 87, 84, 81, 78, 75, 71, 68, 65, 62, 59, 56, 52, 49, 46, 43, 39, 36, 33, 30, 26, 23, 20, 16, 13, 10, 6, 3, 0, -3, -6, -10, -13, -16, -20, -23, -26, -30, -33, -36, -39, -43, -46, -49, -52, -56, -59, -62, -65, -68, -71, -75, -78, -81, -84, -87, -90, -93, -96, -98, -101, -104, -107, -110, -112, -115, -118, -120, -123, -125, -128, -130, -133, -135, -138, -140, -142, -144, -147, -149, -151, -153, -155, -157, -159, -161, -162, -164, -166, -167, -169, -171, -172, -174, -175, -176, -178, -179, -180, -181, -182, -183, -184, -185, -186, -187, -187, -188, -189, -189, -190, -190, -190, -191, -191, -191, -191, -191, -192, -191, -191, -191, -191, -191, -190, -190, -190, -189, -189, -188, -187, -187, -186, -185, -184, -183, -182, -181, -180, -179, -178, -176, -175, -174, -172, -171, -169, -167, -166, -164, -162, -161, -159, -157, -155, -153, -151, -149, -147, -144, -142, -140, -138, -135, -133, -130, -128, -125, -123, -120, -118, -115, -112, -110, -107, -104, -101, -98, -96, -93, -90, -87, -84, -81, -78, -75, -71, -68, -65, -62, -59, -56, -52, -49, -46, -43, -39, -36, -33, -30, -26, -23, -20, -16, -13, -10, -6, -3, 0};
	/**
	 * Same indexing and scale as sinTable; computePosition uses it for the x component.
	 */
	public static int[] cosTable = {192, 191, 191, 191, 191, 191, 190, 190, 190, 189, 189, 188, 187, 187, 186, 185, 184, 183, 182, 181, 180, 179, 178, 176, 175, 174, 172, 171, 169, 167, 166, 164, 162, 161, 159, 157, 155, 153, 151, 149, 147, 144, 142, 140, 138, 135, 133, 130, 128, 125, 123, 120, 118, 115, 112, 110, 107, 104, 101, 98, 96, 93, 90, 87, 84, 81, 78, 75, 71, 68, 65, 62, 59, 56, 52, 49, 46, 43, 39, 36, 33, 30, 26, 23, 20, 16, 13, 10, 6, 3, 0, -3, -6, -10, -13, -16, -20, -23, -26, -30, -33, -36, -39, -43, -46, -49, -52, -56, -59, -62, -65, -68, -71, -75, -78, -81, -84, -87, -90, -93, -95, -98, -101, -104, -107, -110, -112, -115, -118, -120, -123, -125, -128, -130, -133, -135, -138, -140, -142, -144, -147, -149, -151, -153, -155, -157, -159, -161, -162, -164, -166, -167, -169, -171, -172, -174, -175, -176, -178, -179, -180, -181, -182, -183, -184, -185, -186, -187, -187, -188, -189, -189, -190, -190, -190, -191, -191, -191, -191, -191, -192, -191, -191, -191, -191, -191, -190, -190, -190, -189, -189, -188, -187, -187, -186, -185, -184, -183, -182, -181, -180, -179, -178, -176, -175, -174, -172, -171, -169, -167, -166, -164, -162, -161, -159, -157, -155, -153, -151, -149, -147, -144, -142, -140, -138, -135, -133, -130, -128, -125, -123, -120, -118, -115, -112, -110, -107, -104, -101, -98, -96, -93, -90, -87, -84, -81, -78, -75, -71, -68, -65, -62, -59, -56, -52, -49, -46, -43, -39, -36, -33, -30, -26, -23, -20, -16, -13, -10, -6, -3, 0, 3, 6, 10, 13, 16, 20, 23, 26, 30, 33, 36, 39, 43, 46, 49, 52, 56, 59, 62, 65, 68, 71, 75, 78, 81, 84, 87, 90, 93, 96, 98, 101, 104, 107, 110, 112, 115, 118, 120, 123, 125, 128, 130, 133, 135, 138, 140, 142, 144, 147, 149, 151, 153, 155, 157, 159, 161, 162, 164, 166, 167, 169, 171, 172, 174, 175, 176, 178, 179, 180, 181, 182, 183, 184, 185, 186, 187, 187, 188, 189, 189, 190, 190, 190, 191, 191, 191, 191, 191, 192};
	/**
	 * heading is the body direction, targetHeading the direction of travel used by moveByDistance,
	 * and displayHeading eases toward heading at up to 15 degrees per frame.
	 */
	public static short heading = 90;
	public static short displayHeading = 90;
	public static short targetHeading = 90;
	/**
	 * Number of ring entries in trailHistory; each entry stores two points.
	 */
	byte historySize = 20;
	/**
	 * Fixed indices 0 and 1 that select the point and the coordinate inside a trailHistory entry.
	 */
	byte idxFirst = 0;
	byte idxSecond = 1;
	/**
	 * Indexed as [slot][point][x or y]; filled by recordPoints and drawn as two polylines by
	 * drawTrail.
	 */
	short[][][] trailHistory = null;
	/**
	 * Slot written on the current frame; it advances only on frames with movement.
	 */
	byte historyHead = 0;
	/**
	 * Oldest slot drawn; recordPoints keeps it at most trailGap slots behind historyHead.
	 */
	byte historyTail = 0;

	/**
	 * Bit 4 accelerates, bit 8 brakes, bit 0x10 starts the boost, and bits 1 and 2 steer, with
	 * their sense swapped by the sign of speed.
	 */
	public static byte controlInput = 0;
	public GameCanvas canvas;
	boolean levelDone = false;
	boolean crashSoundPlayed = false;

	/**
	 * Set by updateMovement when a collision happens while sliding. update then stops the car and
	 * runs the turret sequence timed by shotTimer.
	 */
	boolean bombing = false;
	boolean sliding = false;
	/**
	 * Steering offset in degrees added to heading each frame. It moves by steerStep and may
	 * overshoot steerLimit by one step, e.g. 0, -6, -12, -18 with step 6 and limit 15.
	 */
	public short steerAngle = 0;
	public static byte steerLimit = 15;
	public static byte steerStep = 6;
	/**
	 * Set when braking carries a negative speed up to zero or above. Further brake input is
	 * ignored until clearTurnedAround runs.
	 */
	boolean turnedAround = false;
	/**
	 * Cleared at the top of update and set by accelerate and brake at low speeds. updateMovement
	 * turns it into moving so the trail keeps recording.
	 */
	boolean stopping = false;
	byte shotTimer = 0;

	/**
	 * Set on frames without movement, so the next moving frame restarts the trail at the current
	 * head instead of joining it to old points.
	 */
	boolean trailPending = false;
	boolean moving = false;
	/**
	 * Pending heading rotation in degrees; updateMovement consumes at most slideLimit of it per
	 * frame.
	 */
	public static short slideVelocity = 0;
	/**
	 * Seven collision probe points. Point 0 is the frame's reference corner, 1..4 come from frame
	 * table offsets, 5 is the midpoint of 2 and 3, and 6 the midpoint of 1 and 4. Only 1..6 are
	 * tested.
	 */
	int[] pointX = {0, 0, 0, 0, 0, 0, 0};
	int[] pointY = {0, 0, 0, 0, 0, 0, 0};
	/**
	 * Candidate produced by the latest computePosition call. updateMovement commits nextX and
	 * nextY at the end, so whichever candidate turnAlongPath or autoSteer computed last becomes
	 * the new position.
	 */
	int nextX, nextY, newX, newY;
	public static short slideLimit = 0;
	/**
	 * Starts at 2 so the first over-limit wall frame already triggers a slowdown; after that the
	 * slowdown repeats every third frame.
	 */
	public byte wallHits = 2;

	/**
	 * Set to speed squared / 610 on a kind 13 actor and reduced by 20 per frame. It is added to
	 * slideVelocity once when the boost collision fires.
	 */
	public short slideBoost = 0;
	boolean boosting = false;
	boolean boostHit = false;
	/**
	 * Degrees per frame that targetHeading turns during a skid; bumpSpeedSmall is used instead
	 * while boosting.
	 */
	short bumpSpeed = 7;
	short bumpSpeedSmall = 3;
	/**
	 * Wall speed limit while the boost timer is running, instead of maxSpeed.
	 */
	public short brakeBoost = 0;

	/**
	 * Text of the three popup slots; the parallel floatTextData rows hold position, remaining
	 * frames and colour.
	 */
	public String[] floatTexts;
	public int[][] floatTextData; //x, y, timer, barva
	/**
	 * Degrees per frame by which heading is pulled toward targetHeading during a skid with no
	 * steering input.
	 */
	public static byte turnStep2 = 7;

	/**
	 * placeAt presets this true for level types 0, 6 and 3, and for type 2 unless levelIndex is 6;
	 * otherwise an actor contact must set it. updateLevelTimer uses it to choose transitionCode 0
	 * rather than 5 or 3.
	 */
	public static boolean reachedGoal = false;
	/**
	 * Set while the car stands on a kind 14 actor; update charges the accumulated fees once speed
	 * becomes nonzero.
	 */
	public static boolean payingFee = false;
	/**
	 * Heal steps bought at the current stop; update charges feeCount * 480 / 1000 and resets it.
	 */
	public static short feeCount = 0;
	/**
	 * Refuel steps bought at the current stop; the charge is bigFeeCount * 100000 / 100000, i.e.
	 * one unit per step.
	 */
	public static short bigFeeCount = 0;
	/**
	 * Set after a carried actor was dropped because health ran out; later frames then walk that
	 * actor back with stepTowards.
	 */
	public static boolean carriedReleased = false;
	/**
	 * Tells render whether to draw the clock text that updateLevelTimer built in
	 * RecordManager.textBuffer.
	 */
	public static boolean timerShown = false;

	/**
	 * Once set, input is ignored, update brakes to zero and opens transitionCode's menu, and
	 * updateLevelTimer only counts finishTicks.
	 */
	boolean finished = false;
	int finishTicks = 0;

	/**
	 * Set to 30 on death and counted down by render to 1. update opens menu 2 when it sees 1 with
	 * speed 0, so the death menu depends on render running.
	 */
	public short crashTimer = 0;

	/**
	 * Suppresses drift accrual after a hit until the slide state is cleared.
	 */
	public boolean recentlyHit = false;
	boolean flashing = false;
	boolean trailActive = false;
	/**
	 * One-shot request from takeDamage for render to draw a damage spark.
	 */
	boolean hitFlash = false;
	byte exhaustFrame = 0;

	/**
	 * Maximum number of ring slots between historyTail and historyHead, which bounds the visible
	 * trail length.
	 */
	public byte trailGap = 7;

	/**
	 * Allocates the trail ring and spark slots. floatTextData stays null until placeAt, so
	 * addScore and addCash must not run before it.
	 */
	public Player2(byte nType, GameCanvas aG) {
		super(nType, (byte)(nType - 1), 0, 0, (byte)28, (byte)28, (byte)-1, (short)100, (short)0);

		canvas = aG;
		trailHistory = new short[historySize][2][2];
		trailX = new int[trailLength];
		trailY = new int[trailLength];
		trailAge = new byte[trailLength];
		trailSize = new byte[trailLength];
		// Marks every spark slot free.
		for (byte i = 0; i < trailLength; i++)
			trailAge[i] = -1;
		floatTexts = new String[3];
	}

	/**
	 * Resets per-level state and places the car at pixel coordinates. Pixels become fixed point by
	 * shifting left 13, e.g. x = 100 gives worldX = 819200.
	 */
	public final void placeAt(int newX, int newY, short angle) {
		// updateLevelTimer keeps pushing levelStartMillis forward while bannerCountdown is
		// positive, so the level clock starts after the banner.
		GameCanvas.bannerCountdown = 11;
		GameCanvas.levelStartMillis = GameCanvas.frameTimeMillis;
		speed = 0;
		currentAngle = angle;
		targetHeading = currentAngle;
		heading = currentAngle;
		displayHeading = angle;
		startX = newX;
		startY = newY;
		originX = newX;
		originY = newY;
		worldY = originY << 13;
		worldX = originX << 13;
		alive = true;

		historyHead = 0;

		lowHealth = false;
		dying2 = false;
		health = 1000;
		fuel = 100000;
		moving = false;
		driftScore = 0;
		bestDrift = 0;
		airScore = 0;
		bestAir = 0;
		crashSoundPlayed = false;
		levelDone = false;
		boostTimer = -1;

		// Fills every ring entry with the start point, so segments drawn before new points arrive
		// have zero length.
		for (byte i = 0; i < historySize; i++) {
			trailHistory[i][idxFirst][idxFirst] = (short)startX;
			trailHistory[i][idxFirst][idxSecond] = (short)startY;
			trailHistory[i][idxSecond][idxFirst] = (short)startX;
			trailHistory[i][idxSecond][idxSecond] = (short)startY;
		}

		bombing = false;
		reachedGoal = false;
		// Level types where no actor contact is needed to count as having reached the goal.
		if (LevelMap.levelTypes[LevelMap.stageIndex] == 0
				|| LevelMap.levelTypes[LevelMap.stageIndex] == 6
				|| LevelMap.levelTypes[LevelMap.stageIndex] == 3
				|| LevelMap.levelTypes[LevelMap.stageIndex] == 2 && LevelMap.levelIndex != 6) {
			reachedGoal = true;
		}

		finished = false;
		transitionCode = -1;
		feeCount = 0;
		bigFeeCount = 0;
		payingFee = false;
		turnThreshold = 8;
		carriedItem = null;
		carrying = false;
		for (byte i = 0; i < 7; i++)
			scoreByType[i] = 0;

		shotTimer = 0;
		carriedReleased = false;
		pausedAt = 0L;

		// A fresh array has every popup timer at 0, so all three slots are free.
		floatTextData = null;
		floatTextData = new int[3][4];
	}

	/**
	 * Full reset for a new game: power counts go to zero and the radar is removed.
	 */
	public final void resetStats() {
		coins = 3;
		money = 100;
		hasRadar = false;
		health = 1000;
		score = 0;
		fuel = 100000;
		powerCounts[0] = 0;
		powerCounts[1] = 0;
		powerCounts[2] = 0;
	}

	/**
	 * Same reset as resetStats, except that the power counts come from difficulty and the radar is
	 * granted above difficulty 2.
	 */
	public final void setupLevel() {
		coins = 3;
		money = 100;
		health = 1000;
		score = 0;
		fuel = 100000;
		powerCounts[0] = LevelMap.difficulty;
		powerCounts[1] = LevelMap.difficulty;
		powerCounts[2] = LevelMap.difficulty;
		hasRadar = LevelMap.difficulty > 2;
	}
	
	/**
	 * Drains |speed >> 2| + 1 per frame, e.g. speed -352 costs 89, so a full tank lasts about 1123
	 * frames. When empty, the boost is cancelled, the sound plays once, and speed decays by 1 per
	 * frame and snaps to 0 below 32. levelDone is set only once speed is already 0.
	 */
	public final void updateFuel() {
		fuel -= Math.abs(speed >> 2) + 1;
		if (fuel < 0) {
			fuel = 0;
			if (boostTimer > 0)
				boostTimer = 0;
			if (!crashSoundPlayed) {
				RecordManager.stopSound();
				RecordManager.playSound((byte)9);
				crashSoundPlayed = true;
			}

			if (speed == 0)
				levelDone = true;
			else if (speed > 0)
				speed--;
			else if (speed < 0)
				speed++;
			// Below magnitude 32 the one-per-frame decay is cut short.
			if (Math.abs(speed) < 32)
				speed = 0;
		} else {
			// Any fuel left, including fuel added at a station, clears the empty state.
			crashSoundPlayed = false;
			levelDone = false;
		}
	}

	/**
	 * Scans the 11 turret slots, counts those in aiState 2 or 5 and explodes each one. Callers
	 * scale the count, by 500 as score or by -10 as cash.
	 */
	public final byte countAndDeliver() {
		byte count = 0;
		for (short i = 0; i < 11; i++) {
			if (LevelMap.turrets[i] != null
					&& (LevelMap.turrets[i].aiState == 2 || LevelMap.turrets[i].aiState == 5)) {
				count++;
				EnemyAi.explode(LevelMap.turrets[i], null);
			}
		}
		return count;
	}

	/**
	 * Frame order: input, forced stop, boost, fee charging, movement, fuel, and the top-speed
	 * bonus. nStage records progress and is printed if an exception escapes.
	 */
	public final void update() {
		int nStage = 0;
		try {
			stopping = false;

			boolean bHit = false;
			// Input is ignored once finished, with no bits set, when dead, or during the turret
			// sequence; in all these cases steering centres.
			if (!finished && controlInput != 0) {
				if (health > 0 && !bombing) {
					nStage = 1;
					// Bit 4 with fuel accelerates, except that while blocked it stops once speed
					// reaches -maxSpeed. Without fuel it only acts on positive speed, where
					// accelerate slows the car.
					if ((controlInput & 4) > 0) {
						if (fuel > 0) {
							if (!blocked || speed > -maxSpeed)
								accelerate();
						} else if (speed > 0)
							accelerate();
					} else if ((controlInput & 8) > 0) {
						// A brake that carries negative speed to zero or above is clamped to 0 and
						// sets turnedAround, so one press cannot reverse the car.
						if (fuel > 0) {
							if (!turnedAround) {
								boolean bMovingForward = false;
								if (speed < 0)
									bMovingForward = true;
								if (!blocked || speed < maxSpeed)
									brake();
								if (speed >= 0 && bMovingForward) {
									speed = 0;
									turnedAround = true;
								}
							}
						} else if (speed < 0)
							brake();
					}
					nStage = 3;
					// Kick-off: nearly stationary with a steering bit and no brake, speed jumps to
					// 32 if the last collision was at probe point 1 or 2, otherwise to -32.
					if (fuel > 0
							&& Math.abs(speed) < 16
							&& ((controlInput & 1) > 0 || (controlInput & 2) > 0)
							&& (controlInput & 8) == 0)
						if (lastDirection == 1 || lastDirection == 2)
							speed = 32;
						else
							speed = -32;
					nStage = 4;
					// Both clauses map the steering bits so that the same bit turns the same way
					// in screen terms whichever way the car moves. A press against the current
					// steer first resets it to 0.
					if (speed < 0 && (controlInput & 2) > 0
							|| speed > 0
							&& (controlInput & 1) > 0) {
						bHit = true;
						if (steerAngle > 0)
							steerAngle = 0;
						else if (steerAngle > -steerLimit)
							steerAngle -= steerStep;
					} else if (speed < 0 && (controlInput & 1) > 0
							|| speed > 0 && (controlInput & 2) > 0) {
						bHit = true;
						if (steerAngle < 0)
							steerAngle = 0;
						else if (steerAngle < steerLimit)
							steerAngle += steerStep;
					}
					nStage = 5;
					// The boost needs a charge, an unused boostTimer, fuel, and speed at or below
					// 0.
					if ((controlInput & 0x10) > 0)
						if (powerCounts[2] > 0 && boostTimer == -1
								&& fuel > 0 && speed <= 0) {
							powerCounts[2]--;
							boostTimer = 30;
							RecordManager.playSound((byte)10);
						}
					nStage = 6;
					// Releasing steering recentres it in the same frame.
					if (!bHit)
						steerAngle = 0;
				} else {
					steerAngle = 0;
				}
			} else {
				steerAngle = 0;
			}
			nStage = 7;
			// Forced stop: accelerate shrinks positive speed and brake shrinks negative speed.
			// Each is clamped at 0 so the step cannot overshoot.
			if (bombing || finished || health <= 0) {
				if (speed < 0) {
					brake();
					if (speed > 0)
						speed = 0;
				}
				if (speed > 0) {
					accelerate();
					if (speed < 0)
						speed = 0;
				}
				// Once stopped, the first matching case decides: finish opens the transition menu,
				// death waits for crashTimer to reach 1, and the turret sequence runs for 21
				// frames.
				if (speed == 0) {
					if (finished)
						canvas.selectMenuItem(transitionCode);
					else if (health <= 0) {
						if (crashTimer == 1) {
							crashTimer = 0;
							canvas.selectMenuItem((byte)2);
						}
					} else if (bombing) {
						// First frame of the sequence: charges 10 per counted turret, shows one of
						// strings 26, 27 or 28 at random, and opens menu 6 if money went negative.
						if (shotTimer == 0) {
							addCash((short)(countAndDeliver() * -10));
							GameCanvas
									.showBanner(RecordManager.getString((short)(26 + Math
											.abs(EnemyAi.random.nextInt()) % 3)));
							if (money < 0)
								canvas.selectMenuItem((byte)6);
						}
						shotTimer++;
						// After 21 frames, turrets still in aiState 2 are sent into the dying
						// state 3, and the zoom is reset.
						if (shotTimer > 20) {
							for (short i = 0; i < 11; i++)
								if (LevelMap.turrets[i] != null
										&& LevelMap.turrets[i].aiState == 2) {
									LevelMap.turrets[i].dying = true;
									LevelMap.turrets[i].veerX = 0;
									LevelMap.turrets[i].veering = false;
									LevelMap.turrets[i].aiState = 3;
									LevelMap.turrets[i].topSpeed = -224;
								}

							bombing = false;
							shotTimer = 0;
							GameCanvas.targetZoom = 0;
						}
					}
				}
			}
			nStage = 8;
			// While boosting, accelerate runs every frame. Otherwise a speed beyond |topSpeed|,
			// such as the boost floor reverseLimit, recovers by 2 per frame.
			if (boostTimer > 0) {
				accelerate();
				boostTimer--;
			} else if (Math.abs(speed) > Math.abs(topSpeed))
				speed += 2;
			// Fees are charged when the car pulls away. For example, feeCount 50 costs 50 * 480 /
			// 1000 = 24 and bigFeeCount 3 costs 3, both scaled by defaultLevel inside addCash.
			if (payingFee && speed != 0) {
				addCash((short) -(feeCount * 12 * 40 / 1000));
				addCash((short) -(bigFeeCount * 5000 * 20 / 100000));
				payingFee = false;
				feeCount = 0;
				bigFeeCount = 0;
			}
			nStage = 9;
			updateMovement();
			nStage = 10;
			updateFuel();
			nStage = 11;
			// Rewards each frame spent exactly on the boost floor.
			if (speed == reverseLimit)
				addScore((short) 50, (byte)4);
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append("Player Update exception:").append(nStage).toString());
			String sDebug = (new StringBuffer()).append("P.u: ").append(nStage).append(" ").append(exception.toString()).toString();

		}
	}

	/**
	 * Clears blocked, then returns the first probe point 1..6 that hits a tile (as judged by
	 * isOpenTile) or lies strictly inside an alive minimap object's box. Returns -1 when all
	 * points are clear. Tile lookups can set blocked again as a side effect.
	 */
	final byte findCollisionIndex() {
		blocked = false;
		for (byte p = 1; p < 7; p++)
			if (isOpenTile(pointX[p], pointY[p]))
				return p;

		for (int i = 0; i < LevelMap.minimapObjectCount; i++) {
			Sprite obj = (Sprite) LevelMap.minimapObjects.elementAt(i);
			for (byte p = 1; p < 7; p++) {
				if (!obj.alive)
					continue;
				if (pointY[p] > obj.startY && pointY[p] < obj.startY + obj.height
						&& pointX[p] > obj.startX && pointX[p] < obj.startX + obj.width)
					return p;
			}
		}

		return -1;
	}

	/**
	 * True means a hit for findCollisionIndex: positions off the map, or a tile whose type is 32.
	 * A negative tile index sets blocked and counts as no hit.
	 */
	public final boolean isOpenTile(int nX, int nY) {
		if (nY >= LevelMap.mapPixelWidth || nY < 0 || nX >= LevelMap.mapPixelHeight || nX < 0)
			return true;
		byte nTileIndex;
		if ((nTileIndex = LevelMap.getTileAt(LevelMap.toTileCode(nX, nY))) >= 0) {
			byte nTileType;
			if ((nTileType = LevelMap.tileData[nTileIndex]) == 32)
				return true;
		} else {
			blocked = true;
		}
		return false;
	}

	/**
	 * Returns the impact of touching an actor, or 0. It searches for a nearby candidate position
	 * that clears the actor; the last candidate tried stays in nextX and nextY, which
	 * updateMovement commits.
	 */
	final short autoSteer() {
		int nPointType = 0;
		Sprite hitActor = null;
		byte pointIdx;
		for (pointIdx = 1; pointIdx < 7; pointIdx++)
			if ((hitActor = EnemyAi.findHitActor(this, (short)pointX[pointIdx],
							(short)pointY[pointIdx])) != null)
				break;

		if (hitActor != null) {
			short dirToActor = EnemyAi.directionTo(hitActor.startX, hitActor.startY,
					startX, startY);
			short facing = targetHeading;
			if (speed > 0)
				facing = addAngles(targetHeading, (short) 180);
			// True when the actor's own heading is within 90 degrees of facing.
			boolean bFrontHit = Math.abs(angleDifference(facing, hitActor.currentAngle)) < 90;
			boolean bAdjusted = false;
			nPointType = -90;
			short step = 0;
			boolean bBlocked = true;
			// probe nearby positions in growing steps until one no longer overlaps the actor
			while (bBlocked && step < 32) {
				switch (nPointType) {
					case -90:
						step++;
						nPointType = 0;
						break;
					case 0:
						nPointType = 180;
						break;
					case 90:
						nPointType = -90;
						break;
					case 180:
						nPointType = 90;
						break;
				}
				short tryDist;
				short tryAngle;
				if (nPointType == 180) {
					tryDist = (short)(speed + step * 64);
					tryAngle = targetHeading;
				} else {
					tryDist = (short)(speed - step * 64);
					tryAngle = addAngles(targetHeading, (short)nPointType);
				}
				if (Math.abs(tryDist) <= Math.abs(topSpeed)) {
					computePosition(tryDist, tryAngle);
					bBlocked = false;
					for (byte p = 1; p < 7; p++)
						if (EnemyAi.pointInBox((short)pointX[p],
								(short)pointY[p], hitActor.bodyBox, hitActor.desiredAngle)) {
							bBlocked = true;
							break;
						}

				}
			}
			short impact;
			// Actor lies within 90 degrees of facing: the player's speed magnitude grows by 32,
			// the actor gains 64, and impact is |speed|.
			bAdjusted = Math.abs(angleDifference(facing, dirToActor)) < 90;
			if (bAdjusted) {
				impact = (short)Math.abs(speed);
				if (speed < 0)
					speed -= 32;
				else
					speed += 32;
				hitActor.speed += 64;
			} else if (bFrontHit) {
				impact = (short)Math.abs(speed >> 2);
				if (speed < 0)
					speed += 64;
				else
					speed -= 64;
				hitActor.speed -= 64;
			} else {
				// Otherwise impact is both speeds combined, the player's speed reverses at a
				// quarter of its size, and the actor's targetSpeed drops to 0.
				impact = (short)(Math.abs(speed) + Math.abs(hitActor.speed));
				speed = (short)-(speed >> 2);
				hitActor.targetSpeed = 0;
			}
			if (!sliding) {
				// The side of the hit probe picks the spin direction. |(speed / 32) << 4| is
				// capped at 30, e.g. speed -352 gives 176, so 30 degrees spread at 12 per frame.
				if (pointIdx == 4 || pointIdx == 1 || pointIdx == 6) {
					slideVelocity = (short)Math.abs((speed / 32) << 4);
					if (slideVelocity > 30)
						slideVelocity = 30;
					slideLimit = 12;
				}
				if (pointIdx == 3 || pointIdx == 2 || pointIdx == 5) {
					slideVelocity = (short)-Math.abs((speed / 32) << 4);
					if (slideVelocity < -30)
						slideVelocity = -30;
					slideLimit = 12;
				}
			}
			return impact;
		}
		return 0;
	}

	/**
	 * Called after updateMovement has computed the candidate for the full speed. Returns false if
	 * it is clear. Otherwise it shortens the move by 32 per step toward 0 until clear. It then
	 * tries the body rotated one direction each way, and as a last resort searches the axis
	 * angles, adjusting heading and speed for the case that worked.
	 */
	final boolean turnAlongPath() {
		int nGrid = speed;
		boolean forward = nGrid >= 0;
		byte hitIdx;
		if ((hitIdx = findCollisionIndex()) >= 0) {
			moving = true;
			boolean bContinue = true;

			lastDirection = hitIdx;
			// Recomputes the full-distance candidate before the shortening loop starts.
			moveByDistance(nGrid);

			hitIdx = findCollisionIndex();
			while (hitIdx >= 0 && bContinue) {
				if (forward) {
					nGrid -= 32;
					if (nGrid <= 0) {
						nGrid = 0;
						bContinue = false;
					}
				} else {
					nGrid += 32;
					if (nGrid >= 0) {
						nGrid = 0;
						bContinue = false;
					}
				}

				lastDirection = hitIdx;
				if (nGrid != 0) {
					moveByDistance(nGrid);
					hitIdx = findCollisionIndex();
				}
			}

			// dirIndex has 24 values; the probes go +1 and then -2 from there, and a final +1
			// restores the original index when both fail.
			dirIndex = (byte)((dirIndex + 1) % 24);
			computePosition(speed, Sprite.dirToAngle(dirIndex));
			if (findCollisionIndex() >= 0) {
				dirIndex = (byte)((dirIndex + 24 - 2) % 24);
				computePosition(speed, Sprite.dirToAngle(dirIndex));
				if (findCollisionIndex() >= 0) {
					dirIndex = (byte)((dirIndex + 1) % 24);
					// Fully blocked: tries distances in steps of 64 up to twice |topSpeed| along
					// 0, 90, 180 and 270, preferring the clear angle closest to heading. The
					// chosen angle becomes heading only when its direction index matches dirIndex,
					// and speed ends at 0.
					if (nGrid == 0) {
						short bestAngle = -1;
						boolean bForward = speed > 0;
						speed = 0;
						short attempts = 0;
						while (bestAngle == -1 && Math.abs(speed) <= Math.abs(topSpeed << 1)) {
							if (bForward)
								speed += 64;
							else
								speed -= 64;
							short bestDiff = 360;
							for (short angle = 0; angle <= 270; angle += 90) {
								short diff;
								if ((diff = (short)Math.abs(angleDifference(heading, angle))) < bestDiff) {
									short savedHeading = targetHeading;
									targetHeading = angle;
									moveByDistance(speed);
									targetHeading = savedHeading;
									if (findCollisionIndex() >= 0)
										continue;
									bestDiff = diff;
									bestAngle = angle;
								}
							}

							attempts++;
						}
						if (bestAngle != -1) {
							short savedHeading = targetHeading;
							targetHeading = bestAngle;
							moveByDistance(speed);
							if (Sprite.toDirection(targetHeading) != dirIndex)
								targetHeading = savedHeading;
							else
								heading = targetHeading;
						} else {
							moveByDistance(0);
						}
						if (attempts > 5)
							routeLabel = (new StringBuffer()).append(routeLabel).append("_").append(attempts).toString();
						speed = 0;
					} else {
						// Partly blocked: targetHeading turns by speed * 99 / topSpeed degrees,
						// away from the side of the hit probe, and speed reverses at half size.
						// For example, speed -352 at topSpeed -352 turns 99 degrees and leaves
						// speed 176.
						short turn = (short)((speed * 99) / topSpeed);
						switch (lastDirection) {
							case 1:
							case 4:
							case 6:
								targetHeading = addAngles(targetHeading, turn);
								break;

							case 2:
							case 3:
							case 5:
								targetHeading = addAngles(targetHeading, (short)-turn);
								break;
						}
						speed = (short)-(speed >> 1);
						moveByDistance(nGrid);
					}
				} else {
					// The rotated body fits, so heading snaps to that direction and the car moves
					// on at half speed.
					heading = Sprite.dirToAngle(dirIndex);
					speed >>= 1;
					moveByDistance(speed);
				}
			} else {
				heading = Sprite.dirToAngle(dirIndex);
				speed >>= 1;
				moveByDistance(speed);
			}
			return true;
		}
		return false;
	}

	/**
	 * Candidate move of nGrid along targetHeading; nothing is committed until updateMovement
	 * copies nextX and nextY.
	 */
	public final void moveByDistance(int nGrid) {
		computePosition(nGrid, targetHeading);
	}

	/**
	 * angle must lie in 0..360 to index the tables. For example, worldX = 819200 (pixel 100),
	 * angle 0 and nGrid -352 give nextX = 751616 and newX = 91. The probe points use the frame
	 * table of the current dirIndex, so callers set dirIndex first when testing a rotated body.
	 */
	public final void computePosition(int nGrid, short angle) {
		nextX = worldX + cosTable[angle] * nGrid;
		nextY = worldY + sinTable[angle] * nGrid;
		newX = nextX >> 13;
		newY = nextY >> 13;
		pointX[0] = newX - Sprite.frameTable[kind][dirIndex][4];
		pointY[0] = newY - Sprite.frameTable[kind][dirIndex][5];
		pointX[1] = pointX[0] + Sprite.frameTable[kind][dirIndex][6];
		pointY[1] = pointY[0] + Sprite.frameTable[kind][dirIndex][7];
		pointX[2] = pointX[0] + Sprite.frameTable[kind][dirIndex][8];
		pointY[2] = pointY[0] + Sprite.frameTable[kind][dirIndex][9];
		pointX[3] = pointX[0] + Sprite.frameTable[kind][dirIndex][10];
		pointY[3] = pointY[0] + Sprite.frameTable[kind][dirIndex][11];
		pointX[4] = pointX[0] + Sprite.frameTable[kind][dirIndex][12];
		pointY[4] = pointY[0] + Sprite.frameTable[kind][dirIndex][13];
		pointX[5] = (pointX[2] + pointX[3]) >> 1;
		pointY[5] = (pointY[2] + pointY[3]) >> 1;
		pointX[6] = (pointX[1] + pointX[4]) >> 1;
		pointY[6] = (pointY[1] + pointY[4]) >> 1;
	}

	/**
	 * Decides between gripping and skidding in updateMovement. Always skids while boosting;
	 * otherwise compares |2 * speed * (diff / 2)|, plus 3000 when blocked, against 4000. For
	 * example, speed -352 with diff 10 gives 3520 and grips, diff 12 gives 4224 and skids.
	 */
	public final boolean isHighImpact(int nSpeed, int nAngleDiff) {
		if (boosting)
			return true;
		int impact = Math.abs((nSpeed << 1) * (nAngleDiff >> 1));
		if (blocked)
			impact += 3000;
		if (impact > 4000)
			return true;
		return false;
	}

	/**
	 * Derives handling from two level parameters. For example, paramA 1 and paramB 2 give bump 6
	 * and 3, threshold 9, steerStep 7, steerLimit 10, topSpeed -368 (or -464 for kind 6),
	 * reverseLimit -432, accel steps 6, 3, 2 and brake steps 8, 8, 8. steerStep and steerLimit are
	 * static, so they apply to every instance.
	 */
	public final void setLevelParams(byte paramA, byte paramB) {
		powerCounts[0] = paramA;
		powerCounts[1] = paramB;
		bumpSpeed = (short)(byte)(4 + paramB);
		bumpSpeedSmall = (short)(byte)(bumpSpeed - 3);
		turnThreshold = (byte)(8 + paramB - paramA);
		steerStep = (byte)Math.min(8, 6 + (paramB + paramA >> 1));
		steerLimit = (byte)(9 + (paramB + paramA >> 1));
		if (kind == 6)
			topSpeed = (short)-(448 + (powerCounts[0] << 5 >> 1));
		else
			topSpeed = (short)-(352 + (powerCounts[0] << 5 >> 1));
		maxSpeed = 192;
		brakeBoost = 224;
		reverseLimit = (short)(topSpeed - 64);
		accelTable[0] = (byte)(5 + paramA);
		accelTable[1] = (byte)(2 + paramA);
		accelTable[2] = (byte)(1 + paramA);
		brakeTable[0] = (byte)(6 + paramB);
		brakeTable[1] = (byte)(6 + paramB);
		brakeTable[2] = (byte)(6 + paramB);
	}

	/**
	 * Scales by defaultLevel and casts to short, so a product above 32767 wraps; for example 5000
	 * * 7 would become -30536. Types 3, 4 and 5 add silently. Other types take the first popup
	 * slot whose timer is 0, and if none is free the score still counts with no popup.
	 */
	public final void addScore(short nScore, byte nType) {
		if (nScore == 0)
			return;
		short value = (short)(nScore * LevelMap.defaultLevel);
		score += value;
		if (nType == 0 && value * 2 > scoreByType[5])
			scoreByType[5] = value * 2;
		scoreByType[nType] += value;
		scoreByType[6] += value;
		if (nType == 5 || nType == 3 || nType == 4)
			return;
		for (byte slot = 0; slot < 3; slot++)
			if (floatTextData[slot][2] == 0) {
				String txt;
				if (value > 0)
					txt = (new StringBuffer()).append("+").append(value).toString();
				else
					txt = Integer.toString(value);
				showFloatText(slot, txt, 0xffff00);
				return;
			}
	}

	/**
	 * Scales by defaultLevel with the same short cast as addScore, then shows a green "+$" or "-$"
	 * popup in the first free slot, if any.
	 */
	public final void addCash(short nAmount) {
		if (nAmount == 0)
			return;
		short value = (short)(nAmount * LevelMap.defaultLevel);
		money += value;
		for (byte slot = 0; slot < 3; slot++)
			if (floatTextData[slot][2] == 0) {
				String txt;
				if (value > 0)
					txt = (new StringBuffer()).append("+$").append(value).toString();
				else
					txt = (new StringBuffer()).append("-$").append(Math.abs(value)).toString();
				showFloatText(slot, txt, 0xff00);
				return;
			}
	}

	/**
	 * nType is the slot index. The popup lives 20 frames and stays at the player's current world
	 * position.
	 */
	public final void showFloatText(byte nType, String txt, int nColor) {
		floatTexts[nType] = txt;
		floatTextData[nType][2] = 20;
		floatTextData[nType][0] = startX;
		floatTextData[nType][1] = startY;
		floatTextData[nType][3] = nColor;
	}

	/**
	 * True if who's position lies inside the body box of any alive turret.
	 */
	final boolean overlapsCarried(Sprite who) {
		for (short i = 0; i < 11; i++) {
			if (LevelMap.turrets[i] == null)
				continue;
			Sprite t;
			if ((t = LevelMap.turrets[i]).alive) {
				if (EnemyAi.pointInBox((short)who.startX,
						(short)who.startY, t.bodyBox, t.desiredAngle))
					return true;
			}
		}
		return false;
	}

	/**
	 * Order inside a frame: consume the slide spin, apply steering with drift scoring or a bounce,
	 * grip or skid, decay the boost, move and resolve collisions, limit wall speed, record the
	 * trail, commit the position, handle the carried actor and actor contacts, then ease
	 * displayHeading. It always returns false.
	 */
	public final boolean updateMovement() {
		int nStage = 0;
		lastDirection = -1;
		try {
			nStage = 1;

			// At most slideLimit degrees per frame. For example, slideVelocity 30 with limit 12
			// rotates 12, 12 and then 6, and the last step clears the slide and drift state. A
			// stopped car drops the slide at once.
			if (slideVelocity != 0)
				if (speed != 0) {
					short slideVel;
					if (slideVelocity > slideLimit) {
						slideVel = slideLimit;
						slideVelocity -= slideLimit;
					} else if (slideVelocity < -slideLimit) {
						slideVel = (short)-slideLimit;
						slideVelocity += slideLimit;
					} else {
						slideVel = slideVelocity;
						slideVelocity = 0;
						slideBoost = 0;
						driftScore = 0;
						sliding = false;
					}
					heading = rotateTowards(heading, slideVel);
				} else {
					slideVelocity = 0;
					slideBoost = 0;
					driftScore = 0;
					recentlyHit = false;
					sliding = false;
				}
			else
				sliding = false;
			nStage = 10;
			dirIndex = Sprite.toDirection(heading);
			nStage = 11;

			// isStill is true only for speed 0..15, so slow negative speeds still steer.
			if (!isStill()) {
				nStage = 12;
				short newHeading = rotateTowards(heading, steerAngle);

				nStage = 13;
				short headingDelta = angleDifference(targetHeading, newHeading);
				nStage = 14;
				short alignDiff;
				// A steered heading within 100 degrees of targetHeading is accepted. Above 60
				// degrees it accrues 12 * |speed / 32| + boostTimer * 10 of drift per frame, e.g.
				// 122 at speed -352 with boostTimer -1.
				if ((alignDiff = (short)Math.abs(headingDelta)) < 100) {
					heading = newHeading;
					if (alignDiff > 60 && !recentlyHit)
						driftScore += 12 * (Math.abs(speed / 32)) + boostTimer * 10;
					if (alignDiff < 30 && driftScore > 0) {
						if (driftScore > 20) {
							addScore(driftScore, (byte)0);
							if (bestDrift < driftScore)
								bestDrift = driftScore;
						}
						driftScore = 0;
					}
					if (!boosting && airScore > 0) {
						if (airScore > 60) {
							addScore(airScore, (byte)0);
							if (bestAir < airScore)
								bestAir = airScore;
						}
						airScore = 0;
					}
				} else {
					// steering too far from the travel direction: bounce back
					if (!blocked || Math.abs(speed) > maxSpeed) {
						driftScore = 0;
						airScore = 0;
						speed = (short)-speed;
						targetHeading = addAngles(targetHeading,
								(short) 180);
						short bounce = (short)(Math.abs(speed) >> 4);
						if (!boosting)
							slideLimit = (short)Math.max(25, bounce);
						else if (slideVelocity < 0 && steerAngle > 0
								|| slideVelocity > 0 && steerAngle < 0)
							slideVelocity += steerAngle * 5;
						int push = 80 + bounce;
						if (headingDelta < 0)
							slideVelocity += (short)-push;
						else
							slideVelocity += (short)push;
					}
					if (sliding)
						bombing = true;
				}
			}
			nStage = 20;

			short headingError = angleDifference(heading, targetHeading);
			// Grip: targetHeading snaps to heading. A skid is only tracked when isHighImpact says
			// so or a slide is running.
			if (!isHighImpact(speed, headingError) && !sliding) {
				targetHeading = heading;
				moving = false;
				recentlyHit = false;
			} else {
				short absError = (short)Math.abs(headingError);
				short turn = headingError;
				moving = false;
				// Skid above turnThreshold: speed is scaled by cos(absError / 4) / 192, e.g. error
				// 40 uses 189 and turns -352 into -346. targetHeading turns by the bump, and
				// without steering heading is pulled turnStep2 toward it, snapping when closer
				// than that.
				if (absError > turnThreshold) {
					moving = true;
					short bump;
					if (headingError < 0) {
						// The boost collision fires once per boost and converts slideBoost into
						// air score and spin.
						if (boosting && !boostHit) {
							boostHit = true;
							airScore += slideBoost * Math.abs(speed / 32);
							slideVelocity += slideBoost;
						}
						bump = boosting ? bumpSpeedSmall
								: bumpSpeed;
					} else {
						if (boosting && !boostHit) {
							boostHit = true;
							airScore += slideBoost * Math.abs(speed / 32);
							slideVelocity -= slideBoost;
						}
						bump = boosting ? (short)-bumpSpeedSmall
								: (short)-bumpSpeed;
					}
					speed = (short)((((speed * cosTable[absError >> 2])) / 192));
					targetHeading = rotateTowards(targetHeading, bump);
					if (steerAngle == 0)
						if (headingError < 0) {
							heading = rotateTowards(heading,
									(short)(-turnStep2));
							if (Math.abs(angleDifference(targetHeading, heading)) < turnStep2)
								heading = targetHeading;
						} else {
							heading = rotateTowards(heading, turnStep2);
							if (Math.abs(angleDifference(targetHeading, heading)) < turnStep2)
								heading = targetHeading;
						}
				} else {
					// Small errors are closed in one step.
					targetHeading = rotateTowards(targetHeading, turn);
				}
			}

			nStage = 40;
			// The boost decays by 20 per frame. For example, entering at speed -352 gives
			// slideBoost 203 and slideLimit 18, and the boost lasts 11 frames.
			if (boosting) {
				moving = true;
				slideBoost -= 20;
				if (slideBoost < 0) {
					slideBoost = 0;
					boosting = false;
					boostHit = false;
				}
			}
			nStage = 50;
			moveByDistance(speed);
			nStage = 51;
			// Impact is taken from the speed before turnAlongPath halves or reverses it.
			short impact = (short)Math.abs(speed >> 1);
			if (turnAlongPath()) {
				takeDamage(impact);
				if (sliding)
					bombing = true;
			} else {
				short pushBack;
				if ((pushBack = autoSteer()) > 0)
					takeDamage(pushBack);
			}
			nStage = 52;
			if (stopping || boostTimer > 0 && speed > topSpeed)
				moving = true;
			nStage = 60;
			// Touching a blocking tile cancels drift and air. Above the limit, a slowdown step
			// runs on the first frame and then every third frame.
			if (blocked) {
				driftScore = 0;
				airScore = 0;
				short limit = maxSpeed;
				if (boostTimer > 0)
					limit = brakeBoost;
				if (Math.abs(speed) > limit) {
					wallHits++;
					if (wallHits > 2) {
						wallHits = 0;
						if (speed < 0)
							brake();
						else
							accelerate();
					}
				}
			} else {
				wallHits = 2;
			}
			nStage = 65;
			// Records probe points 4 and 3 as the two trail tracks.
			recordPoints((short)pointX[4], (short)pointY[4], (short)pointX[3], (short)pointY[3]);
			nStage = 70;
			// Commits whatever candidate the steps above computed last.
			worldX = nextX;
			worldY = nextY;
			startX = newX;
			startY = newY;
			for (int i = 0; i < LevelMap.minimapObjectCount; i++) {
				Sprite obstacle = (Sprite) LevelMap.minimapObjects.elementAt(i);
				nStage = 71;
				// A carried actor is dropped at a kind 7 object when the car is stopped inside its
				// 25-pixel box and the actor's origin is not already within 50 of it, or at any
				// such object when health is gone.
				if (obstacle.kind == 7
						&& carriedItem != null
						&& (speed == 0
						&& Sprite.containsPoint(obstacle, startX, startY, (byte)25, (byte)25)
						&& !Sprite.containsPoint(obstacle, carriedItem.originX, carriedItem.originY, (byte)50,
						(byte)50) || health <= 0))
					if (!carriedReleased) {
						// A drop after death sets carriedReleased, so later frames walk the actor
						// with stepTowards and penalise 5000 if it ends on a turret. A live drop
						// places it beside the car with its origin at the object, where the kinds
						// 11 and 12 case below walks it.
						if (health <= 0) {
							carriedItem.originX = 0;
							carriedItem.originY = startY + 10;
							carriedReleased = true;
						} else {
							carriedItem.originX = obstacle.originX;
							carriedItem.originY = obstacle.originY + 10;
						}
						carriedItem.visible = true;
						carriedItem.startY = startY;
						if (startX < obstacle.startX)
							carriedItem.startX = startX - 5;
						else
							carriedItem.startX = startX + 5;
						carrying = false;
					} else if (carriedItem.dirIndex != 6) {
						stepTowards(carriedItem);
						if (overlapsCarried(carriedItem)) {
							carriedItem.dirIndex = 6;
							addScore((short) -5000, (byte)2);
							GameCanvas
									.showBanner(canvas
											.formatText(
													RecordManager
															.getString((short)39),
													new String[]{RecordManager
															.getString((short)(41 + (carriedItem.state - 1)))}));
						}
					}
			}
			nStage = 80;
			if (health > 0) {
				// Removing an actor decrements j, so the next element, which shifts into slot j,
				// is not skipped.
				for (int j = 0; j < LevelMap.actorCount; j++) {
					Sprite actor;
					switch ((actor = (Sprite) LevelMap.actors.elementAt(j)).kind) {
						case 11:
						case 12:
							// dirIndex 6 marks a lost actor. A waiting actor (aiState 0) reacts
							// when the player is within its 25-pixel box.
							if (actor.dirIndex != 6 && actor.visible) {
								if (actor.aiState == 0
										&& Sprite.containsPoint(actor, startX, startY, (byte)25,
										(byte)25)) {
									// A moving car, or one already carrying, pushes the actor
									// instead; pushObject returning true loses it with a 5000
									// penalty.
									if (speed != 0 || carriedItem != null) {
										if (pushObject(actor)) {
											actor.dirIndex = 6;
											addScore((short) -5000, (byte)2);
											GameCanvas
													.showBanner(canvas
															.formatText(
																	RecordManager
																			.getString((short)39),
																	new String[]{RecordManager
																			.getString((short)(41 + (actor.state - 1)))}));
										}
										continue;
									}
									// The actor is pulled one pixel per frame until it touches the
									// car's frame box. States 1, 3, 5, 7 and 11 reach the goal for
									// 1000, states 2, 4, 6 and 8 set visitedFlags, 9 grants radar,
									// 10 refills boosts, and others give 500.
									if (moveTowardPlayer(actor)) {
										switch (actor.state) {
											case 1:
												reachedGoal = true;
												addScore((short) 1000, (byte)2);
												GameCanvas.showBanner(RecordManager.getString((short)5));
												break;

											case 2:
												GameCanvas.showBanner((new StringBuffer())
														.append(RecordManager.getString((short)6))
														.append(RecordManager.getString((short)17))
														.toString());
												LevelMap.visitedFlags[0] = true;
												break;

											case 3:
												reachedGoal = true;
												addScore((short) 1000, (byte)2);
												GameCanvas.showBanner(RecordManager.getString((short)7));
												break;

											case 4:
												GameCanvas.showBanner((new StringBuffer())
														.append(RecordManager.getString((short)8))
														.append(RecordManager.getString((short)17))
														.toString());
												LevelMap.visitedFlags[1] = true;
												break;

											case 5:
												reachedGoal = true;
												addScore((short) 1000, (byte)2);
												GameCanvas.showBanner(RecordManager.getString((short)9));
												break;

											case 6:
												GameCanvas.showBanner((new StringBuffer())
														.append(RecordManager.getString((short)10))
														.append(RecordManager.getString((short)17))
														.toString());
												LevelMap.visitedFlags[2] = true;
												break;

											case 7:
												reachedGoal = true;
												addScore((short) 1000, (byte)2);
												GameCanvas.showBanner(RecordManager.getString((short)11));
												break;

											case 8:
												GameCanvas.showBanner((new StringBuffer())
														.append(RecordManager.getString((short)12))
														.append(RecordManager.getString((short)17))
														.toString());
												LevelMap.visitedFlags[3] = true;
												break;

											case 9:
												GameCanvas.showBanner(RecordManager.getString((short)13));
												hasRadar = true;
												break;

											case 10:
												GameCanvas.showBanner(RecordManager.getString((short)14));
												powerCounts[2] = 4;
												break;

											case 11:
												reachedGoal = true;
												addScore((short) 1000, (byte)2);
												GameCanvas.showBanner(RecordManager.getString((short)15));
												break;

											default:
												addScore((short) 500, (byte)2);
												break;
										}
										carriedItem = actor;
										carrying = true;
										actor.visible = false;
										actor.aiState = 1;
										RecordManager.playSound((byte)3);
									}
									// Leaves the switch so the actor is not also walked home this
									// frame.
									break;
								}
								// Visible actors walk toward their origin. A picked-up actor
								// (aiState 1) that has arrived is removed for 5000 and clears
								// carriedItem.
								boolean stillMoving = stepTowards(actor);
								if (actor.aiState == 1 && !stillMoving) {
									addScore((short) 5000, (byte)2);
									RecordManager.playSound((byte)4);
									LevelMap.actors.removeElementAt(j);
									LevelMap.actorCount--;
									j--;
									carriedItem = null;
								}
							} else if (actor.dirIndex == 6 && !actor.alive) {
								LevelMap.actors.removeElementAt(j);
								LevelMap.actorCount--;
								j--;
							}
							break;

						case 13:
							// Entering a kind 13 actor starts a boost sized by speed squared, e.g.
							// speed -352 gives 203.
							if (Sprite.containsPoint(actor, startX, startY, (byte)0, (byte)0)
									&& !boosting) {
								boosting = true;
								slideBoost = (short)((speed * speed) / 610);
								slideLimit = (short)(10 + slideBoost / 24);
							}
							break;

						case 14:
							if (Sprite.containsPoint(actor, startX, startY, (byte)25, (byte)25)) {
								// Only a stopped car is served, one step per completed pull. Each
								// step costs the next fee; the money check uses integer division,
								// so (feeCount + 1) * 480 / 1000 is 0 for the first two heal
								// steps.
								if (speed == 0) {
									payingFee = true;
									// currentAngle 100 marks the healing variant: each step
									// restores 12 health and toggles dirIndex between 6 and 7.
									if (actor.currentAngle == 100) {
										if (health < 1000
												&& money
												- ((feeCount + 1) * 12 * 40) / 1000
												* LevelMap.defaultLevel > 0) {
											if (moveTowardPlayer(actor)) {
												restoreHealth();
												if (actor.dirIndex == 6)
													actor.dirIndex = 7;
												else
													actor.dirIndex = 6;
												RecordManager.playSound((byte)11);
												feeCount++;
											}
										} else {
											stepTowards(actor);
										}
										break;
									}
									// Cancels an empty-tank level end while the car sits here, and
									// refuels 5000 per step below 98000.
									levelDone = false;
									if (fuel < 98000
											&& money
											- ((bigFeeCount + 1) * 5000 * 20) / 100000
											* LevelMap.defaultLevel > 0) {
										if (moveTowardPlayer(actor)) {
											addFuel();
											bigFeeCount++;
											RecordManager.playSound((byte)12);
										}
									} else {
										stepTowards(actor);
									}
								}
							} else {
								stepTowards(actor);
							}
							break;

						case 15:
							if (Sprite.containsPoint(actor, startX, startY, (byte)6, (byte)6)) {
								// Boost pickup, capped at 4 charges; it is removed even when the
								// cap is already reached.
								if (powerCounts[2] < 4)
									powerCounts[2]++;
								LevelMap.actors.removeElementAt(j);
								LevelMap.actorCount--;
								j--;
								RecordManager.playSound((byte)2);
							}
							break;

						case 16:
							if (Sprite.containsPoint(actor, startX, startY, (byte)6, (byte)6)) {
								addCash((short) 20);
								addScore((short) 200, (byte)3);
								RecordManager.playSound((byte)0);
								LevelMap.actors.removeElementAt(j);
								LevelMap.actorCount--;
								j--;
							}
							break;

						case 17:
							if (Sprite.containsPoint(actor, startX, startY, (byte)6, (byte)6)) {
								RecordManager.playSound((byte)1);
								coins++;
								LevelMap.actors.removeElementAt(j);
								LevelMap.actorCount--;
								j--;
							}
							break;
					}
				}
			}
			nStage = 90;
			// levelDone comes from the previous frame's updateFuel, since updateFuel runs after
			// this method.
			if (levelDone)
				canvas.selectMenuItem((byte)1);
			short headingLag;
			// Eases at up to 15 degrees per frame. For example, a lag of 40 closes as 15, 15 and
			// then a snap.
			if (Math.abs(headingLag = angleDifference(displayHeading, heading)) > 15) {
				if (headingLag < 0)
					displayHeading = addAngles(displayHeading,
							(short)-15);
				else
					displayHeading = addAngles(displayHeading, (short)15);
			} else {
				displayHeading = heading;
			}
			nStage = 100;
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append("Peter: napaka [").append(nStage)
					.append("] pri CanGo() v playerju: ").toString());
			exception.printStackTrace();
			String sDebug = (new StringBuffer()).append("P.canGo: ").append(nStage)
					.append(" ").append(exception.toString()).toString();

		}
		return false;
	}

	/**
	 * Needs |speed| of at least 64. Within 14 pixels horizontally the actor is shoved one pixel
	 * away and cycles its frame within 0..2, or within 3..5 when shoved right. Returns true when
	 * the actor's hitRadius box contains the car.
	 */
	public final boolean pushObject(Sprite nN) {
		boolean pushedRight = false;
		if (Math.abs(speed) < 64)
			return false;
		if (Math.abs(startX - nN.startX) < 14) {
			if (startX > nN.startX)
				nN.startX--;
			else if (startX < nN.startX) {
				pushedRight = true;
				nN.startX++;
			}
			if (pushedRight) {
				nN.dirIndex -= 3;
				nN.dirIndex = (byte)((nN.dirIndex + 1) % 3);
				nN.dirIndex += 3;
			} else {
				nN.dirIndex = (byte)((nN.dirIndex + 1) % 3);
			}
		}
		if (Sprite.containsPoint(nN, startX, startY, hitRadius, hitRadius))
			return true;
		return false;
	}

	/**
	 * Builds the clock text and applies the per-type end rules. After formatting, lTotalTicks
	 * holds the remaining seconds, |param| - elapsed. With no timer it stays 0, which the type 2
	 * to 5 branches read as time up.
	 */
	public final void updateLevelTimer() {
		if (finished) {
			finishTicks++;
			String sDebug2 = (new StringBuffer()).append("bPrevozil = true:  ")
					.append(finishTicks).toString();

			return;
		}
		long lTotalTicks = 0L;
		if (LevelMap.levelParams[LevelMap.stageIndex] != 0) {
			timerShown = true;
			// Keeps the clock at zero while the banner is up.
			if (GameCanvas.bannerCountdown > 0)
				GameCanvas.levelStartMillis = GameCanvas.frameTimeMillis;
			if (pausedAt > 0L) {
				GameCanvas.levelStartMillis += GameCanvas.frameTimeMillis - pausedAt;
				pausedAt = 0L;
			}
			lTotalTicks = GameCanvas.frameTimeMillis - GameCanvas.levelStartMillis;
			RecordManager.textBuffer.delete(0, RecordManager.textBuffer.length());
			long lSeconds;
			// Negative parameters count down; for example param -90 after 30500 ms shows "1:00".
			// Positive ones show 3600 - param + elapsed after a fixed "11:" prefix, e.g. param 120
			// after 30 s shows "11:58:30".
			if (LevelMap.levelParams[LevelMap.stageIndex] < 0) {
				lSeconds = -LevelMap.levelParams[LevelMap.stageIndex] - lTotalTicks / 1000L;
			} else {
				lSeconds = 3600 - LevelMap.levelParams[LevelMap.stageIndex] + lTotalTicks / 1000L;
				RecordManager.textBuffer.append("11:");
			}
			RecordManager.textBuffer.append(lSeconds / 60L);
			RecordManager.textBuffer.append(":");
			int j = (int)(lSeconds % 60L);
			if (j < 10)
				RecordManager.textBuffer.append("0");
			RecordManager.textBuffer.append(j);
			lTotalTicks = Math.abs(LevelMap.levelParams[LevelMap.stageIndex]) - lTotalTicks / 1000L;
		} else {
			timerShown = false;
		}
		// Type 3: speed below -128 opens menu 7 and slower negative speed shows string 35.
		// Crossing y 96 finishes with code 0, and time up opens menu 4.
		if (LevelMap.levelTypes[LevelMap.stageIndex] == 3) {
			if (speed < -128)
				canvas.selectMenuItem((byte)7);
			else if (speed < 0)
				GameCanvas.showBanner(RecordManager.getString((short)35));
			if (startY < 96) {
				finished = true;
				transitionCode = 0;
			}
			if (lTotalTicks <= 0L) {
				canvas.selectMenuItem((byte)4);
				return;
			}
		} else if (LevelMap.levelTypes[LevelMap.stageIndex] == 2) {
			if (lTotalTicks <= 0L) {
				canvas.selectMenuItem((byte)4);
				return;
			}
			if (startY < 96) {
				addScore((short)(countAndDeliver() * 500), (byte)1);
				finished = true;
				if (reachedGoal)
					transitionCode = 0;
				else
					transitionCode = 5;
			}
		} else if (LevelMap.levelTypes[LevelMap.stageIndex] == 4) {
			if (lTotalTicks <= 0L) {
				if (scoreByType[0] >= 30000)
					canvas.selectMenuItem((byte)0);
				else
					canvas.selectMenuItem((byte)8);
				return;
			}
		} else if (LevelMap.levelTypes[LevelMap.stageIndex] == 5) {
			if (startY > LevelMap.mapPixelWidth - 96) {
				finished = true;
				addScore((short)(countAndDeliver() * 500), (byte)1);
				transitionCode = 0;
			}
			if (lTotalTicks <= 0L) {
				canvas.selectMenuItem((byte)4);
				return;
			}
		} else if (startY < 96) {
			finished = true;
			if (LevelMap.levelTypes[LevelMap.stageIndex] == 1) {
				if (reachedGoal)
					transitionCode = 0;
				else
					transitionCode = 5;
			} else if (LevelMap.levelTypes[LevelMap.stageIndex] == 6) {
				if (reachedGoal)
					transitionCode = 0;
				else
					transitionCode = 3;
			} else if (reachedGoal) {
				transitionCode = 0;
			} else {
				transitionCode = 3;
			}
			addScore((short)(countAndDeliver() * 500), (byte)1);
		}
	}

	/**
	 * Half-extents come from the larger of the frame table offsets 6/12 and 7/13. Returns true on
	 * contact. Otherwise the actor steps one pixel per axis toward the car and cycles its frame
	 * within 0..2, or within 2..4 when moving right.
	 */
	public final boolean moveTowardPlayer(Sprite nN) {
		int nX = 0;
		byte halfW = (byte)Math.max(Math.abs(Sprite.frameTable[kind][dirIndex][6]),
				Math.abs(Sprite.frameTable[kind][dirIndex][12]));
		byte halfH = (byte)Math.max(Math.abs(Sprite.frameTable[kind][dirIndex][7]),
				Math.abs(Sprite.frameTable[kind][dirIndex][13]));
		if (Sprite.containsPoint(nN, startX, startY, halfW, halfH))
			return true;
		if (startX > nN.startX) {
			nN.startX++;
			nX = 2;
		} else if (startX < nN.startX) {
			nN.startX--;
		}
		if (startY > nN.startY)
			nN.startY++;
		else if (startY < nN.startY)
			nN.startY--;
		if (nX > 0) {
			nN.dirIndex -= nX;
			nN.dirIndex = (byte)((nN.dirIndex + 1) % 3);
			nN.dirIndex += nX;
		} else {
			nN.dirIndex = (byte)((nN.dirIndex + 1) % 3);
		}
		return false;
	}

	/**
	 * Moves the item one pixel per axis toward its origin, using the same frame cycling as
	 * moveTowardPlayer; returns false once it has arrived.
	 */
	public final boolean stepTowards(Sprite item) {
		boolean bMoved = false;
		int stepX = 0;
		if (item.originX > item.startX) {
			item.startX++;
			stepX = 2;
			bMoved = true;
		} else if (item.originX < item.startX) {
			item.startX--;
			bMoved = true;
		}
		if (item.originY > item.startY) {
			item.startY++;
			bMoved = true;
		} else if (item.originY < item.startY) {
			item.startY--;
			bMoved = true;
		}
		if (bMoved) {
			if (stepX > 0) {
				item.dirIndex -= stepX;
				item.dirIndex = (byte)((item.dirIndex + 1) % 3);
				item.dirIndex += stepX;
			} else {
				item.dirIndex = (byte)((item.dirIndex + 1) % 3);
			}
		}
		return bMoved;
	}

	/**
	 * Adds 5000, caps at 100000 and returns true only when the cap was hit.
	 */
	public final boolean addFuel() {
		fuel += 5000;
		if (fuel > 100000) {
			fuel = 100000;
			return true;
		}
		return false;
	}

	/**
	 * Adds 12 per call, caps at 1000 and clears lowHealth above 300.
	 */
	public final void restoreHealth() {
		health += 12;
		if (health > 300)
			lowHealth = false;
		if (health > 1000)
			health = 1000;
	}

	/**
	 * Any hit cancels drift, air and a running boost. Hits above 128 cost (damage >> 5) << 4, e.g.
	 * 176 costs 80. On level types 5 and 6 a hit of at least half |topSpeed| costs 500 instead.
	 * Smaller hits cost 3.
	 */
	public final void takeDamage(int nDamage) {
		driftScore = 0;
		if (boostTimer > 0)
			boostTimer = 0;
		airScore = 0;
		recentlyHit = true;
		if (nDamage > 128) {
			if ((LevelMap.levelTypes[LevelMap.stageIndex] == 6 || LevelMap.levelTypes[LevelMap.stageIndex] == 5)
					&& Math.abs(nDamage << 1) >= Math.abs(topSpeed))
				health -= 500;
			else
				health -= ((nDamage >> 5) << 4);
			hitFlash = true;
			if (health < 300) {
				lowHealth = true;
				animFrame = 4;
			}
			if (health <= 0) {
				dying2 = true;
				animFrame = 0;
				health = 0;
				crashTimer = 30;
				RecordManager.playSound((byte)7);
			} else {
				RecordManager.playSound((byte)5);
			}
		} else {
			health -= 3;
			RecordManager.playSound((byte)6);
		}
		if (health < 300) {
			lowHealth = true;
			animFrame = 4;
		}
		if (health <= 0) {
			dying2 = true;
			animFrame = 0;
			health = 0;
			crashTimer = 30;
			RecordManager.playSound((byte)7);
		}
	}

	/**
	 * Shows one 10 x 10 cell of the icon strip by clipping and offsetting the image by nFrame *
	 * 10; anchor 20 is TOP | LEFT.
	 */
	public static final void drawIcon(Graphics g, int nX, int nY, byte nFrame) {
		g.setClip(nX, nY, 10, 10);
		g.drawImage(RecordManager.images[8], nX - nFrame * 10, nY, 20);
	}

	/**
	 * Draws the trail, sparks, boost exhaust and body, then ages the sparks, counts crashTimer
	 * down and draws the clock. nXa and nYa are the world-to-screen offset.
	 */
	public final void render(Graphics g, int nXa, int nYa) {
		drawTrail(g, nXa, nYa);
		int iconX = 0;
		int iconY = 0;
		byte freeSlot = 9;
		boolean bAnimated = false;
		if (hitFlash || lowHealth) {
			hitFlash = false;
			// Spark centre is the average of probe points 0..2, shifted by 7.
			iconX = (pointX[0] + pointX[1] + pointX[2]) / 3 - 7 - nXa;
			iconY = (pointY[0] + pointY[1] + pointY[2]) / 3 - 7 - nYa;
			if (animFrame < 4)
				drawIcon(g, iconX, iconY, animFrame);
			// Death plays frames 0 and 1, then switches to flashing, which steps frames modulo 7
			// until it passes 4. Otherwise a random damage frame 4..7 is drawn.
			if (dying2) {
				animFrame = (byte)((animFrame + 1) % 7);
				bAnimated = true;
				if (animFrame == 2) {
					animFrame = 0;
					dying2 = false;
					flashing = true;
				}
			} else if (!flashing) {
				animFrame = (byte)(4 + (EnemyAi.random.nextInt() & 3));
			} else {
				if (animFrame == 4)
					flashing = false;
				animFrame = (byte)((animFrame + 1) % 7);
				bAnimated = true;
			}

			// Takes the first free spark slot and offsets it by trailSide.
			for (freeSlot = 0; trailAge[freeSlot] != -1; freeSlot++)
				;
			trailX[freeSlot] = iconX + nXa + trailSide;
			trailY[freeSlot] = iconY + nYa;
			trailSize[freeSlot] = (byte)(4 + (EnemyAi.random.nextInt() & 3));
			trailAge[freeSlot] = 0;
			drawIcon(g, iconX, iconY, trailSize[freeSlot]);
			trailActive = true;
			trailSide = (byte)-trailSide;
		}
		// Exhaust alternates frames 0 and 1 between probe points 3 and 4.
		if (boostTimer > 0) {
			drawIcon(g, (pointX[3] + pointX[4]) / 2 - nXa + 1 - 5,
					(pointY[3] + pointY[4]) / 2 - nYa + 3 - 5, exhaustFrame);
			exhaustFrame = (byte)((exhaustFrame + 1) % 2);
		}
		int nDrawX = startX - nXa
				- (Sprite.frameTable[kind][dirIndex][2] >> 1)
				- Sprite.frameTable[kind][dirIndex][4];
		int nDrawY = startY - nYa
				- (Sprite.frameTable[kind][dirIndex][3] >> 1)
				- Sprite.frameTable[kind][dirIndex][5];
		int imgX = nDrawX;
		int imgY = nDrawY;
		int clipW = Sprite.frameTable[kind][dirIndex][2];
		int clipH = Sprite.frameTable[kind][dirIndex][3];
		// Clipping at the left and top screen edges shrinks the clip, while the image keeps its
		// unclamped position.
		if (nDrawX < 0) {
			clipW += nDrawX;
			nDrawX = 0;
		}
		if (nDrawY < 0) {
			clipH += nDrawY;
			nDrawY = 0;
		}
		g.setClip(nDrawX, nDrawY, clipW, clipH);
		g.drawImage(image, imgX - Sprite.frameTable[kind][dirIndex][0],
				imgY - Sprite.frameTable[kind][dirIndex][1], 20);

		// Marks probe points 4 and 3 with single white pixels, using the camera fields rather than
		// nXa and nYa.
		if (speed > 0) {
			g.setColor(0xffffff);
			g.drawLine(pointX[4] - GameCanvas.camX,
					pointY[4] - GameCanvas.camY, pointX[4]
							- GameCanvas.camX, pointY[4] - GameCanvas.camY);

			g.drawLine(pointX[3] - GameCanvas.camX,
					pointY[3] - GameCanvas.camY, pointX[3]
							- GameCanvas.camX, pointY[3] - GameCanvas.camY);
		}

		if (bAnimated) {
			drawIcon(g, iconX, iconY, animFrame);
		}
		if (trailActive) {
			trailActive = false;
			// The slot spawned this frame is skipped. The others age by one, reroll their size on
			// even ages, and are freed when they reach trailLength - 1.
			for (byte slot = 0; slot < trailLength; slot++) {
				if (trailAge[slot] == -1 || freeSlot == slot)
					continue;
				trailActive = true;
				if (trailAge[slot] % 2 == 0)
					trailSize[slot] = (byte)(4 + (EnemyAi.random.nextInt() & 3));
				trailAge[slot]++;
				if (trailAge[slot] < trailLength - 1)
					drawIcon(g, trailX[slot] - nXa, trailY[slot] - nYa, trailSize[slot]);
				else
					trailAge[slot] = -1;
			}

		}
		g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
		if (crashTimer > 1)
			crashTimer--;
		// Black shadow one pixel down-right, then white; anchor 17 is TOP | HCENTER.
		if (timerShown) {
			g.setColor(0);
			g
					.drawString(RecordManager.textBuffer.toString(),
							canvas.hudX + 2, 11, 17);
			g.setColor(0xffffff);
			g
					.drawString(RecordManager.textBuffer.toString(),
							canvas.hudX + 1, 10, 17);
		}
	}

	/**
	 * Popups stay fixed in world space. Hitting a screen margin clamps the text and ends the popup
	 * on that frame.
	 */
	public final void drawFloatTexts(Graphics g, int nW, int nH) {
		for (byte slot = 0; slot < 3; slot++) {
			if (floatTextData[slot][2] <= 0)
				continue;
			floatTextData[slot][2]--;
			int nX = floatTextData[slot][0] - nW;
			int nY = floatTextData[slot][1] - nH;

			if (nX < 30) {
				nX = 30;
				floatTextData[slot][2] = 0;
			} else if (nX > GameCanvas.width - 30) {
				nX = GameCanvas.width - 30;
				floatTextData[slot][2] = 0;
			}
			if (nY < 10) {
				nY = 10;
				floatTextData[slot][2] = 0;
			} else if (nY > GameCanvas.bottomLimit) {
				nY = GameCanvas.bottomLimit;
				floatTextData[slot][2] = 0;
			}
			g.setColor(0);
			g.drawString(floatTexts[slot], nX + 1, nY + 1, 17);
			g.setColor(floatTextData[slot][3]);
			g.drawString(floatTexts[slot], nX, nY, 17);
		}

	}

	/**
	 * Always overwrites the head slot and advances only when moving. The first moving frame after
	 * a pause moves the tail to the head. For example, head 10 and tail 2 moves the tail to 3,
	 * while head 3 and tail 18 (5 apart across the wrap) leaves it.
	 */
	final void recordPoints(short nNewX, short nNewY, short nNewX2, short nNewY2) {
		trailHistory[historyHead][idxFirst][idxFirst] = nNewX;
		trailHistory[historyHead][idxFirst][idxSecond] = nNewY;
		trailHistory[historyHead][idxSecond][idxFirst] = nNewX2;
		trailHistory[historyHead][idxSecond][idxSecond] = nNewY2;
		if (moving) {
			if (trailPending) {
				trailPending = false;
				historyTail = historyHead;
			}
			historyHead = (byte)((historyHead + 1) % historySize);
			if (historyHead < historyTail) {
				if (historyHead + historySize - historyTail > trailGap)
					historyTail++;
			} else if (historyHead - trailGap > historyTail)
				historyTail++;
			historyTail = (byte)(historyTail % historySize);
		} else {
			trailPending = true;
		}
	}

	/**
	 * count is head - tail wrapped into 0..19, and count - 1 segments are drawn for each track.
	 */
	final void drawTrail(Graphics g, int nXa, int nYa) {
		byte count;
		if ((count = (byte)(historyHead - historyTail)) < 0)
			count = (byte)(count + historySize);
		g.setColor(LevelMap.pathColor);
		g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
		byte from = historyTail;
		byte to = (byte)((historyTail + 1) % historySize);
		for (byte n = 1; n < count; n++) {
			g.drawLine(trailHistory[from][idxFirst][idxFirst] - nXa,
					trailHistory[from][idxFirst][idxSecond] - nYa,
					trailHistory[to][idxFirst][idxFirst] - nXa,
					trailHistory[to][idxFirst][idxSecond] - nYa);

			g.drawLine(trailHistory[from][idxSecond][idxFirst] - nXa,
					trailHistory[from][idxSecond][idxSecond] - nYa,
					trailHistory[to][idxSecond][idxFirst] - nXa,
					trailHistory[to][idxSecond][idxSecond] - nYa);

			from = to;
			to = (byte)((to + 1) % historySize);
		}

	}

	/**
	 * Returns the shortest signed turn from nAngle1 to nAngle2. For example, (350, 10) gives +20
	 * and (10, 350) gives -20. The sign is positive when nAngle1 plus the magnitude, wrapped past
	 * 360, lands on nAngle2.
	 */
	public static final short angleDifference(short nAngle1, short nAngle2) {
		short diff;
		short sum;
		if ((sum = (short)((diff = (short)Math.min(Math
				.abs(Math.min(nAngle1, nAngle2) + 360 - Math.max(nAngle1, nAngle2)), Math
				.abs(Math.min(nAngle1, nAngle2) - Math.max(nAngle1, nAngle2)))) + nAngle1)) > 360)
			sum %= (short) 360;
		if (sum != nAngle2)
			diff = (short)-diff;
		return diff;
	}

	/**
	 * Adds nAngle2 and probes the body at the rotated direction. On a hit it returns the current
	 * direction's angle turned 7 degrees toward the rotation. It overwrites the candidate fields,
	 * which updateMovement recomputes later.
	 */
	public final short rotateTowards(short nAngle, short nAngle2) {
		short result;
		result = addAngles(nAngle, nAngle2);
		byte savedDir = dirIndex;
		dirIndex = Sprite.toDirection(result);
		computePosition(speed, result);
		dirIndex = savedDir;
		if (findCollisionIndex() >= 0) {
			if (angleDifference(nAngle, result) > 0)
				result = addAngles(Sprite.dirToAngle(dirIndex), (short) 7);
			else
				result = addAngles(Sprite.dirToAngle(dirIndex), (short) -7);
		}
		return result;
	}

	/**
	 * Wraps sums into 0..360 with 360 itself kept. For example, 350 + 20 gives 10, 10 - 20 gives
	 * 350, and 350 + 10 stays 360, which the tables accept.
	 */
	public static final short addAngles(short nOrig, short nDelta) {
		if (nDelta == 0)
			return nOrig;
		short sum;
		if ((sum = (short)(nOrig + nDelta)) < 0)
			sum = (short)(sum + 360);
		else if (sum > 360)
			sum %= (short) 360;
		return sum;
	}

	public final void clearTurnedAround() {
		turnedAround = false;
	}

	/**
	 * Selects the table entry: above 390 is tier 2, above 200 is tier 1, otherwise tier 0.
	 */
	public final byte speedTier() {
		short absSpeed;
		if ((absSpeed = (short)Math.abs(speed)) > 390)
			return 2;
		if (absSpeed > 200)
			return 1;
		return 0;
	}

	/**
	 * For positive speed it is a brakeTable step toward zero. Otherwise it steps toward topSpeed,
	 * or toward reverseLimit while boosting. Magnitudes below 192 set stopping.
	 */
	public final void accelerate() {
		if (speed > 0) {
			speed -= ((brakeTable[speedTier()] << 5) >> 3);
		} else {
			if (boostTimer > 0) {
				speed -= ((accelTable[speedTier()] << 5) >> 3);
				if (speed < reverseLimit)
					speed = reverseLimit;
			} else if (speed > topSpeed) {
				speed -= ((accelTable[speedTier()] << 5) >> 3);
				if (speed < topSpeed)
					speed = topSpeed;
			}

			if (speed > -192)
				stopping = true;
		}
	}

	/**
	 * Negative speed rises by a brakeTable step, with tier 0 setting stopping. Non-negative speed
	 * below maxSpeed grows by (accel + 4) * 4, e.g. 180 + 36 = 216 when accel is 5.
	 */
	public final void brake() {
		if (speed < 0) {
			byte tier = speedTier();
			speed += ((brakeTable[tier] << 5) >> 3);
			if (tier == 0)
				stopping = true;
		} else if (speed < maxSpeed) {
			speed += ((((accelTable[speedTier()] + 4) << 5) >> 3));
		}
	}

	/**
	 * True only for speed 0..15, because an arithmetic shift keeps negative values negative.
	 */
	public final boolean isStill() {
		if (speed >> 4 == 0)
			return true;
		return false;
	}
}
