/*
 * Runs one bowling lane. keyPressed and update(dt) drive an integer state machine held in state,
 * and paint draws whatever state and screenState select, using the images, text, sound and random
 * numbers of the BowlingCanvas in game. A throw moves from positioning (8) through the power meter
 * (16), the aiming sweep (9) and the wind-up (18) to pin fall (19). There the ball first travels
 * down a perspective lane (screenState 16) and, once its distance passes 393216, moves onto a
 * top-down pin deck (screenState 32), where updatePhysics pushes the pins around. When the ball
 * has left the deck and every pin has stopped, scoreRoll or scoreRollAlt writes frameScores and
 * parks the roll in state 20; when the timer runs out, nextFrame and queueRoll advance rollIndex
 * and re-rack through resetRound. Positions, velocities and progress values are 16.16 fixed point,
 * so 65536 stands for 1.0 and >> 16 gives whole pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BowlingGame
{

    // --- Bowling game state -------------------------------------------------

    BowlingCanvas game;
    /**
     * Bowler whose stats (accuracy, power, weight, control, level, portrait, confidence) shape the
     * throw and who receives the strike, spare, split and game totals; the constructor leaves it
     * null, so setProfile has to run before keys, updates or painting reach it.
     */
    Actor profile;
    /**
     * In demo play keyPressed honours only the state 5, 20 and 23 keys and the -6 shortcut,
     * respawnBall does the aiming, and the power meter, side panel and backdrop are not drawn.
     */
    boolean demoMode;

    /**
     * Current step of the throw state machine, compared both against the GAME_ constants and
     * against bare numbers in update, keyPressed and paint.
     */
    int state;
    /**
     * 16 draws the perspective lane and 32 the top-down pin deck; update switches from 16 to 32
     * when ballDistance passes 393216, and the demo shortcut in keyPressed switches at once.
     */
    int screenState;
    /**
     * Set on every update of the wind-up (state 18); the first ball-pin contact in updatePhysics
     * clears it and stores yVelocity in baseVelocity, which centres the range that later
     * deflections are held to.
     */
    boolean needsBaseline;
    /**
     * Depth of the ball on the perspective lane. It starts at startDistance, shrinks during the
     * wind-up and grows during the roll because ballAccel is negative; above 393216 the ball moves
     * to the deck.
     */
    int ballDistance;
    boolean gameOver;
    /**
     * Pins this roll knocked down, pinsPerFrame minus the pins left; shown as "+n" for result type
     * 5.
     */
    int rollScore;
    /**
     * Set once the ball reaches a gutter or deck wall; it stops further gutter handling on the
     * lane.
     */
    boolean outOfBounds;
    /**
     * Sideways ball position, centred on 0 on the lane, where the gutter code holds it within
     * ±10485760; on entering the deck it is remapped to deck pixels 40–168 in 16.16.
     */
    int ballX;
    /**
     * Set when the game's last roll has been taken (an open tenth frame, or roll 20). It sends
     * nextFrame and the end-of-result branch to state 22 and adds one slot to the scoreboard
     * count.
     */
    boolean extraRoll;
    /**
     * Ball height, a plain 170 on the lane (scaled by 65536 when projected); on the deck it
     * becomes 16.16 pixels, starts at 208.0 and falls as the ball rolls up the screen.
     */
    int ballY;
    /**
     * Depth of the ball before the wind-up (110000 after resetRound). The wind-up ends 20000 below
     * it, and paint spaces the ten ball-size stages from it up to 393216.
     */
    int startDistance;
    /**
     * 64-bit scratch value for projectToScreen and computeScale, so that the product with scale
     * fits before the divide; scaledY is its partner for y.
     */
    long scaledX;
    /**
     * Sideways ball velocity despite the name: ballX advances by it each step, lateralSpeed is
     * added to it while the ball curves, and the aiming sweep in state 9 swings it between
     * ±8519680.
     */
    int yVelocity;
    /**
     * Steering built up by keys in state 19 and added to yVelocity each step, which bends the
     * ball's path; zeroed at the gutters and on every update while sceneMode is 64.
     */
    int lateralSpeed;
    /**
     * Arguments of a queueRoll call made while a result screen (state 20 or 23) is up, replayed by
     * nextFrame or by the state 23 timer once the roll may advance.
     */
    boolean deferredFlag;
    /**
     * Pins left standing, carried into pinsPerFrame when the deferred roll is applied.
     */
    int savedValue;
    /**
     * Makes resetRound use the fixed camera height 2293760 instead of the animated cameraY; it
     * also changes where the power meter and aim arrows sit relative to the footer.
     */
    boolean topView;
    /**
     * x,y pairs in deck pixels (16.16) for the ten pins, pin i at indices 2i and 2i+1.
     */
    int[] pinPositions;
    /**
     * Per-pin x,y velocity pairs in the same layout; every physics step decays them so that the
     * roll can end.
     */
    int[] pinVelocities;
    /**
     * Spin speed added to pinSpinAngles each step and then cut to 1/16.
     */
    int[] pinSpinRates;
    /**
     * Its integer part modulo 8 picks the fallen-pin sprite frame and the collision offset of a
     * knocked pin.
     */
    int[] pinSpinAngles;
    /**
     * Set for each round when modeId is 32 outside demo play; at roll 10 state 5 uses it once to
     * show a message comparing the two lanes' totals.
     */
    boolean showBonusTag;
    /**
     * Forward speed of the ball despite the name, negative while rolling: ballDistance and ballY
     * both move by it each step, and its size picks the impulse scale in updatePhysics.
     */
    int ballAccel;
    /**
     * Sign of the aiming sweep, flipped whenever yVelocity reaches ±8519680.
     */
    int sweepDir;
    /**
     * Output of projectToScreen, in screen pixels; screenY is its partner.
     */
    int screenX;
    int screenY;
    long scaledY;
    /**
     * Meter position from 0 to 65536. Lower values draw more fill and give a faster ball in
     * updateSwingPower; below 16384 the throw takes sceneMode 64.
     */
    int powerMeter;
    /**
     * +1 or -1, flipped at both ends of the meter.
     */
    int powerDir;
    /**
     * Top-end bounces of the guided meter; at 2 the meter stops moving.
     */
    int bounceCount;
    /**
     * Pins standing when the current roll began, 10 on a fresh rack; scoring compares the pins
     * left against it to detect a miss and to compute rollScore.
     */
    int pinsPerFrame;
    /**
     * True once a pin is down in this rack, from this roll or an earlier one; such pins draw as
     * fallen and are not counted as left.
     */
    boolean[] pinKnocked;
    /**
     * True for pins that belong to the current rack; pins false here are skipped by physics and
     * drawing.
     */
    boolean[] pinStanding;
    /**
     * Wobble offsets of the ball sprite. They are changed inside paint, so their pace follows the
     * repaint rate.
     */
    int jitterX;
    int jitterY;
    /**
     * Camera shake added in projectToScreen, derived from shakeTimer during pin fall.
     */
    int shakeX;
    int shakeY;
    /**
     * Vertical camera offset added to every projected y.
     */
    int cameraY;
    /**
     * Slot in frameScores for the current roll: frame f uses 2f and 2f+1, and slots 18–20 form the
     * tenth frame; a strike on a first roll skips the frame's second slot.
     */
    int rollIndex;
    /**
     * Progress of the side panel slide, counted down from 65536 at 2*dt per update.
     */
    int fadeProgress;
    /**
     * Projection multiplier, 65536 (1.0) after resetRound.
     */
    int scale;
    /**
     * Screen point the projection is centred on, (104, 100) after resetRound.
     */
    int originX;
    int originY;
    /**
     * Result of computeScale, used as the depth of one lane light strip.
     */
    int scaleFactor;
    /**
     * On/off phase for blinking prompts, recomputed from game.stateTime in states 8 and 19.
     */
    boolean blinking;
    /**
     * Demo aim that sway eases toward, drawn by queueRoll in the range -655360 to 655350.
     */
    int targetSway;
    /**
     * Time left in state 5 before the scoreboard slides in.
     */
    int countdown;
    /**
     * Lets only the first ball-pin hit of a roll play the impact sound.
     */
    boolean needsSound;
    /**
     * Slide position for state 4, running down and back up through flashState 1 and 2.
     */
    int flashProgress;
    /**
     * How far the footer is pushed down, from 0 to 65536, applied in drawScoreboard as a fraction
     * of the footer height.
     */
    int scoreboardSlide;
    /**
     * Speed multiplier for the aiming sweep and the power meter, re-rolled often for erratic
     * bowlers.
     */
    int nextSwing;
    int bobCounter;
    /**
     * Per-game tallies zeroed by restart; the profile keeps its own running totals.
     */
    int strikes;
    int spares;
    int splits;
    /**
     * Set to 3 after a strike and to 2 after a spare, lowered on some later rolls and floored at
     * 0.
     */
    int bonusRolls;
    /**
     * Countdown from 65536 for states 1 and 2; in state 1 it also drives sway and cameraY, so that
     * the lane glides into place.
     */
    int speedFactor;
    /**
     * Shake energy, set to 65536 by a sceneMode 64 throw and reduced by 4*dt per update.
     */
    int shakeTimer;
    /**
     * Footer text for the intro, looked up from textId.
     */
    String message;
    /**
     * Throw class chosen when the meter is stopped: 32 for 16384–24576, 64 below that, 48 above,
     * and 16 while the meter runs; 64 changes steering, the sweep jitter and the meter drawing.
     */
    int sceneMode;
    /**
     * Intro slide phase: 16 sliding in, 48 waiting for a key, 32 sliding out, 64 done.
     */
    int introState;
    int introProgress;
    /**
     * Banner for state 20: 1 strike, 2 spare, 3 miss, 4 split, 5 plain "+n".
     */
    int resultType;
    /**
     * BALL_ON_LANE before release, BALL_MOVING on the perspective lane, BALL_ROLLING on the deck;
     * update moves the ball only in the last two.
     */
    int ballState;
    /**
     * Countdown for the result screen (20) and the pin table (23), started at 393216.
     */
    int timer;
    int textId;
    /**
     * Phase of the state 4 slide: 1 going down, 2 coming back, 0 idle.
     */
    int flashState;
    /**
     * Vertical shift of the side panel, zeroed in resetRound and raised by scoring so that the
     * panel's full height fits in the 208 rows.
     */
    int laneScroll;
    /**
     * Side panel phase: BOWL_FADE_OUT slides it in, 64 holds it in place, BOWL_FADE_IN slides it
     * back out, BOWL_FADE_DONE hides it.
     */
    int fadeState2;
    /**
     * Per-roll pin counts in slots 0–20; the second slot of a strike or spare frame also collects
     * that frame's bonus pins.
     */
    int[] frameScores;
    /**
     * Game total built by endGame, which adds to the current value; restart zeroes it.
     */
    int frameTotal;
    /**
     * Cycles 0–196608 in state 9, in three 65536 thirds that decide which backdrop marker shows
     * the alternate image.
     */
    int animPhase;

    /**
     * Perspective projection: adds sway and shake to x and cameraY and shake to y, multiplies by
     * scale, divides by depth, drops the 16 fraction bits and offsets by originX/originY. With
     * sway, shake and cameraY at 0, scale 65536 and depth 589824 (9.0), y 170 lands at 100 +
     * 170/9, so screenY is 118. A depth of 0 skips the divide rather than throwing.
     */
    private void projectToScreen(int worldX, int worldY, int worldZ)
    {
        scaledX = worldX + sway + shakeX;
        scaledY = worldY + cameraY + shakeY;
        scaledX *= scale;
        scaledY *= scale;

        if (worldZ != 0)
        {
            scaledX /= worldZ;
            scaledY /= worldZ;
        }
        this.screenX = (int) (scaledX >> 16) + originX;
        this.screenY = (int) (scaledY >> 16) + originY;
    }

    /**
     * Sets scaleFactor to c*scale/(a-b), or to c*scale when a equals b. paint calls it with
     * ((i*3)/2, -18, 170): strip 0 gives 170*65536/18 = 618951, and strip 63 gives 170*65536/112 =
     * 99474, so later strips get a smaller depth and project further down the screen.
     */
    private void computeScale(int a, int b, int c)
    {
        scaledX = c;
        scaledX *= scale;
        if ((a - b) != 0) {
            scaledX /= (a - b);
        }
        scaleFactor = (int) scaledX;
    }

    /**
     * Puts camera, ball, pins and flags back to the start of a throw. The first argument is the
     * value every pin's pinStanding receives, and the second says whether the rack is rebuilt at
     * all; with it false, pinStanding and pinKnocked stay as they are, which is how a second roll
     * keeps the pins cleared by the first. The next state is the lane slide (1) for the first roll
     * of a normal game, otherwise positioning (8) in bonus mode or the countdown (5).
     */
    public final void resetRound(boolean knocked, boolean standing)
    {
        showBonusTag = (game.modeId == 32) && !demoMode;
        countdown = demoMode ? 0 : 327680;

        scoreboardSlide = 0;
        sway = 0;
        // The top view uses a fixed camera height; otherwise cameraY starts from -45*speedFactor,
        // the same expression state 1 animates toward 0.
        cameraY = topView ? 2293760 : (-45 * speedFactor);
        ballAccel = yVelocity = lateralSpeed = ballX = shakeY = shakeX = 0;
        scale = 65536;
        originX = 104; originY = 100;
        if (demoMode)
        {
            fadeProgress = 65536;
            fadeState2 = BowlingGame.BOWL_FADE_OUT;
        }
        startDistance = 110000;
        ballY = 170;
        ballDistance = startDistance;
        sweepDir = 1;
        outOfBounds = false;
        jitterX = jitterY = 0;
        screenState = 16;
        ballState = BowlingGame.BALL_ON_LANE;
        needsSound = true;

        // Only roll 0 outside demo play, gameOver and screen 30 gets the slide-in; sway starts at
        // 60*65536, so the lane sweeps in from the side unless bonus mode keeps it centred.
        if ((rollIndex == 0) && !demoMode && !gameOver && (game.screenId != 30))
        {
            state = BowlingGame.GAME_LANE_SLIDE;
            speedFactor = 65536;

            sway = game.bonusMode ? 0 : 60 * speedFactor;
        }
        else
        {
            // Bonus mode: skip directly to GAME_FRAME_NUM
            if (game.bonusMode) {
                state = BowlingGame.GAME_FRAME_NUM;
            } else {
                // State 5 waits out countdown; demo play shortens it from 327680 to 15000.
                state = 5;
                if (demoMode) {
                    countdown = 15000;
                }
            }
        }

        laneScroll = 0;
        sceneMode = 0;
        powerMeter = 65536; bounceCount = 0;

        // Rack layout in deck pixels: pin 0 at (104,110); pins 1–2 at x 92/116, y 92; pins 3–5 at
        // x 80/104/128, y 74; pins 6–9 at x 68/92/116/140, y 56.
        pinPositions[0] = 6815744; pinPositions[1] = 7208960; pinPositions[2] = 6029312; pinPositions[3] = 6029312; pinPositions[4] = 7602176; pinPositions[5] = 6029312; pinPositions[6] = 5242880; pinPositions[7] = 4849664;
        pinPositions[8] = 6815744; pinPositions[9] = 4849664; pinPositions[10] = 8388608; pinPositions[11] = 4849664; pinPositions[12] = 4456448; pinPositions[13] = 3670016; pinPositions[14] = 6029312; pinPositions[15] = 3670016;
        pinPositions[16] = 7602176; pinPositions[17] = 3670016; pinPositions[18] = 9175040; pinPositions[19] = 3670016;

        // Motion and spin are cleared for every pin on every call; only the second argument
        // decides whether the rack itself is rebuilt.
        for (int i = 0; i < 10; i++)
        {
            pinSpinRates[i] = 0;
            pinVelocities[(i * 2) + 1] = 0;
            pinVelocities[i * 2] = 0;
            pinSpinAngles[i] = 0;
            if (standing)
            {
                pinKnocked[i] = false;
                pinStanding[i] = knocked;
            }
        }

        pinOffsetY[0] = 19; pinOffsetY[1] = 38;  pinOffsetY[2] = 0;  pinOffsetY[3] = 38; pinOffsetY[4] = 0;  pinOffsetY[5] = 19; pinOffsetY[6] = 0;  pinOffsetY[7] = 0;
        pinOffsetY[8] = 19; pinOffsetY[9] = 0;  pinOffsetY[10] = 38; pinOffsetY[11] = 0; pinOffsetY[12] = 38; pinOffsetY[13] = 19; pinOffsetY[14] = 38; pinOffsetY[15] = 38;

        // Sixteen values read as eight offset pairs indexed by knockDir (0–7), each component 0 or
        // ±655360 (10 px); updatePhysics adds them to a knocked pin's position, so its collision
        // point follows the way it fell.
        pinOffsetX[0] = 0;      pinOffsetX[1] = -655360; pinOffsetX[2] = 655360;  pinOffsetX[3] = -655360; pinOffsetX[4] = 655360;  pinOffsetX[5] = 0;       pinOffsetX[6] = 655360;  pinOffsetX[7] = 655360;
        pinOffsetX[8] = 0;      pinOffsetX[9] = 655360;  pinOffsetX[10] = -655360; pinOffsetX[11] = 655360; pinOffsetX[12] = -655360; pinOffsetX[13] = 0;      pinOffsetX[14] = -655360; pinOffsetX[15] = -655360;
    }

    /**
     * Only stores the reference; the bowler's stats are read at each use rather than copied.
     */
    public final void setProfile(Actor d)
    {
        profile = d;
    }
    int[] pinOffsetY;
    /**
     * Horizontal camera offset added to every projected x; in state 8 it is the bowler's sideways
     * position, with ballX moving the opposite way by 5/3 of each sway step.
     */
    int sway;
    int[] pinOffsetX;

    /**
     * Turns the stopped meter and the bowler's stats into the release. Random drift of (9 -
     * accuracy) times 0–16383, multiplied by 5 unless sceneMode is 64, is added to yVelocity with
     * sign -1, 0 or +1. For ballAccel with powerMeter 20000, power 5 and weight 5:
     * (65536-20000+30000)*4 = 302144, times 25/2 = 12 is 3625728, divided by 45/4 = 11 is 329611,
     * negated, inside the clamp, then 60% gives -197766.
     */
    private void updateSwingPower()
    {
        int swingBase = (9 - profile.accuracy) * (Math.abs(game.random.nextInt()) % 16384);
        if (sceneMode != 64) {
            swingBase *= 5;
        }
        yVelocity += (Math.abs(game.random.nextInt()) % 3 - 1) * swingBase;

        ballAccel = 65536 - powerMeter;
        ballAccel = (ballAccel + 30000) * 4;
        ballAccel *= (profile.power + 20) / 2;
        ballAccel /= (profile.weight + 40) / 4;
        ballAccel *= -1;

        // The clamp keeps the magnitude between 150000 and 380000 before the 60% step, so the
        // final ballAccel lies from -228000 to -90000.
        if (ballAccel > -150000)
        {
            ballAccel = -150000;
        }
        if (ballAccel < -380000)
        {
            ballAccel = -380000;
        }
        ballAccel = ((ballAccel * 60) / 100);
    }

    /**
     * Allocates ten pins with two components each, the 21 score slots and the sixteen fallen-pin
     * offsets, sets first-game defaults, then racks all pins with resetRound; game is assigned
     * first because resetRound reads game.modeId, screenId and bonusMode.
     */
    public BowlingGame(BowlingCanvas game)
    {
        pinSpinRates = new int[10];
        pinSpinAngles = new int[10];
        pinOffsetY = new int[16];
        pinOffsetX = new int[16];
        pinKnocked = new boolean[10];
        pinStanding = new boolean[10];
        pinsPerFrame = 10;
        frameScores = new int[21];
        demoMode = false;
        pinPositions = new int[20];
        pinVelocities = new int[20];
        targetSway = 0;
        textId = 0;
        message = "";
        powerDir = 1;
        showBonusTag = false;
        bobCounter = 0;
        blinkDir = 1;
        needsSound = false;
        topView = true;
        scoreboardSlide = 0;
        countdown = 0;
        startDistance = 0;
        this.game = game;
        resetRound(true, true);
    }

    /**
     * Handles one key code for the current state. The first switch runs even in demo play: any key
     * skips the state 5 countdown, and a confirm key (-5, -6 or 53) on the result or pin-table
     * screen zeroes timer once at least 16384 of its 393216 have passed. Demo play then honours
     * only -6 on the lane; the second switch carries tutorial, intro, meter, aiming and steering
     * input.
     */
    public final void keyPressed(int key)
    {
        switch (state)
        {
            case 5:
                state = 6;
                break;
            case 20:
            case 23:
                if (((key == -5) || (key == -6) || (key == 53)) && (timer < 376832))
                {
                    timer = 0;
                }
                break;
        }

        // The -6 shortcut skips the roll: each pin not yet down falls with a chance of 33 +
        // 7*level percent (54% at level 3), the view jumps to the deck and the roll is scored at
        // once.
        if (demoMode)
        {
            if ((key == -6) && (screenState == 16))
            {
                game.soundManager.stopSound();
                ballState = BowlingGame.BALL_ROLLING;
                screenState = 32;
                state = BowlingGame.GAME_DOLLAR_ANIM;
                timer = 393216;
                int standingCount = 0;
                int knockChance = 33 + game.lanes[0].profile.level * 7;
                for (int i = 0; i < 10; i++)
                {
                    if (!pinKnocked[i] && (Math.abs(game.random.nextInt()) % 100 < knockChance))
                    {
                        pinKnocked[i] = true;
                        // Random spin so the fallen frame varies; a negative value is handled by
                        // the frame lookup adding 8.
                        pinSpinAngles[i] = game.random.nextInt() % 239600;
                    }
                    if (!pinKnocked[i])
                    {
                        standingCount++;
                    }
                }
                scoreRoll(standingCount);
                return;
            }
            return;
        }

        switch (state)
        {
            // Intro screens: a confirm key first scrolls long text and only then starts the
            // slide-out.
            case 3:
            case 25:
                if ((key != -5) && (key != -6) && (key != 53))
                {
                    break;
                }
                if (!demoMode)
                {
                    int minScroll;
                    // minScroll is how far the text may move up, negative only when the lines (16
                    // pixels each) exceed textHeight. With textHeight 48 and 5 lines it is -32, so
                    // two presses scroll by 16 and the third goes on.
                    if (((key == 53) || (key == -5)) && ((minScroll = game.textHeight - game.lineCounts[0] * 16) < 0))
                    {
                        if (game.scrollX > minScroll)
                        {
                            game.scrollX -= 16;
                            return;
                        }
                        game.scrollX = minScroll;
                    }
                    // Only the waiting phase (48) reacts; presses while the intro is still sliding
                    // in are ignored.
                    if (introState == 48)
                    {
                        introState = 32;
                        introProgress = 65536;
                    }
                }
                return;
            // State 7 leads into the intro state 3 on a confirm key.
            case 7:
                if ((key != -5) && (key != -6) && (key != 53))
                {
                    break;
                }
                state = 3;
                return;
            // Positioning: with guides the key walks the tutorial (step 16 counts three menu
            // steps, then moves to step 80) and starts the meter from any other step; without
            // guides it starts the meter from 65536 with sceneMode 16.
            case 8:
                if ((key != -5) && (key != -6) && (key != 53))
                {
                    break;
                }
                if (game.showGuides)
                {
                    int minScroll;
                    if (((key == 53) || (key == -5)) && ((minScroll = game.textHeight - game.lineCounts[0] * 16) < 0))
                    {
                        if (game.scrollX > minScroll)
                        {
                            game.scrollX -= 16;
                            return;
                        }
                        game.scrollX = minScroll;
                    }
                    if (game.tutorialStep == 16)
                    {
                        game.menuStep++;
                        if (game.menuStep == 3)
                        {
                            game.tutorialStep = 80;
                        }
                    }
                    else
                    {
                        state = BowlingGame.GAME_THROWING;
                        game.tutorialStep = 32;
                        game.menuStep = 0;
                    }
                    game.scrollX = 0;
                    break;
                }
                state = BowlingGame.GAME_THROWING;
                powerMeter = 65536;
                sceneMode = 16;
                return;
            // Aiming: a confirm key releases the ball (state 18). Under guides it instead advances
            // the tutorial, 48 after two menu steps to 80 and 80 to 49, and step 49 releases the
            // ball and ends the tutorial.
            case 9:
                if ((key != -5) && (key != -6) && (key != 53))
                {
                    break;
                }
                if (game.showGuides)
                {
                    int minScroll;
                    if (((key == 53) || (key == -5)) && ((minScroll = game.textHeight - game.lineCounts[0] * 16) < 0))
                    {
                        if (game.scrollX > minScroll)
                        {
                            game.scrollX -= 16;
                            return;
                        }
                        game.scrollX = minScroll;
                    }
                    if (game.tutorialStep == 49)
                    {
                        state = 18;
                        game.tutorialStep = 0;
                        game.showGuides = false;
                        game.finishTutorial();
                    }
                    if (game.tutorialStep == 80)
                    {
                        game.menuStep = 0;
                        game.tutorialStep = 49;
                    }
                    else
                    {
                        if (game.tutorialStep != 48)
                        {
                            game.scrollX = 0;
                            break;
                        }
                        game.menuStep++;
                        if (game.menuStep == 2)
                        {
                            game.tutorialStep = 80;
                        }
                    }
                }
                else
                {
                    state = 18;
                }
                return;
            // Throwing: stopping the meter picks sceneMode from powerMeter and goes on to aiming.
            // sceneMode 64 skips aiming and goes straight to the wind-up with a ±16384000 sideways
            // velocity, a screen shake and the side panel. Every confirm-key path ends in
            // updateSwingPower.
            case 16:
                if ((key != -5) && (key != -6) && (key != 53))
                {
                    break;
                }
                if (game.showGuides)
                {
                    int minScroll;
                    if (((key == 53) || (key == -5)) && ((minScroll = game.textHeight - game.lineCounts[0] * 16) < 0))
                    {
                        if (game.scrollX > minScroll)
                        {
                            game.scrollX -= 16;
                            return;
                        }
                        game.scrollX = minScroll;
                    }
                    if (game.tutorialStep == 80)
                    {
                        state = BowlingGame.GAME_AIMING;
                        game.tutorialStep = 48;
                        game.menuStep = 0;
                    }
                    else if (game.tutorialStep == 32)
                    {
                        game.menuStep++;
                        if (game.menuStep == 2)
                        {
                            game.tutorialStep = 80;
                            bounceCount = 0;
                        }
                    }
                    else if (game.tutorialStep == 17)
                    {
                        game.tutorialStep = 80;
                        bounceCount = 0;
                    }
                    game.scrollX = 0;
                    // Under guides a meter stopped below 16384 is refused: the tutorial moves to
                    // step 17 and the meter runs again.
                    if (powerMeter < 16384)
                    {
                        game.tutorialStep = 17;
                        game.menuStep = 0;
                        state = BowlingGame.GAME_THROWING;
                    }
                }
                else
                {
                    state = BowlingGame.GAME_AIMING;
                    if ((powerMeter >= 16384) && (powerMeter <= 24576))
                    {
                        sceneMode = 32;
                    }
                    else if (powerMeter < 16384)
                    {
                        sceneMode = 64;
                    }
                    else
                    {
                        sceneMode = 48;
                    }
                    if (sceneMode == 64)
                    {
                        state = 18;
                        ballAccel = -262144;
                        yVelocity = (Math.abs(game.random.nextInt()) % 2 > 0) ? 16384000 : -16384000;
                        fadeState2 = BowlingGame.BOWL_FADE_IN;
                        fadeProgress = 65536;
                        shakeTimer = 65536;
                    }
                }
                updateSwingPower();
                return;
            case 19:
                if ((ballState == BowlingGame.BALL_MOVING) && !outOfBounds)
                {
                    // Steering is accepted only while ballDistance is under 189300 +
                    // 22657*control. Each press adds 25600 + (9 - control)*8192 in its direction,
                    // and only when lateralSpeed is zero or already that way, so a curve cannot be
                    // reversed. With control 5 the window ends at 302585 and each press adds
                    // 58368.
                    if (!demoMode && (ballDistance < 189300 + 22657 * profile.control))
                    {
                        // Steer the ball while it is still near the bowler
                        if (((key == -3) || (key == 52)) && (lateralSpeed <= 0))
                        {
                            lateralSpeed -= 25600 + ((9 - profile.control) << 13);
                        }
                        if (((key == -4) || (key == 54)) && (lateralSpeed >= 0))
                        {
                            lateralSpeed += 25600 + ((9 - profile.control) << 13);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Demo aiming. A second roll heads for the lowest-numbered pin still up, a first roll for pin
     * rollIndex % 10. It picks a meter value of 10000–59999 and a speed of -170000 to -289999,
     * sets yVelocity from that pin's deck x less the centre 6815744 and ballX, divided by 6 and
     * scaled by the speed, adds noise scaled by (9 - portrait), and enters the wind-up.
     */
    private void respawnBall()
    {
        int lane = 0;
        if (rollIndex % 2 != 0)
        {
            for (int i = 0; i < 10; i++)
            {
                if (!pinKnocked[i])
                {
                    lane = i;
                    break;
                }
            }
        }
        else
        {
            lane = rollIndex % 10;
        }
        powerMeter = Math.abs(((game.random.nextInt()) % 50000)) + 10000;
        ballY = 170;
        ballDistance = 110000;
        ballAccel = -(Math.abs(((game.random.nextInt()) % 120000)) + 170000);
        yVelocity = FixedMath.mul(((pinPositions[lane * 2] - ballX) - 6815744) / 6, Math.abs(ballAccel));
        yVelocity += ((game.random.nextInt()) % 196608) * (9 - profile.portrait);
        state = 18;
    }

    /**
     * One step of the deck simulation in three passes: move the ball and decay pin motion, resolve
     * ball-pin contacts, then resolve pin-pin contacts and the side walls. Only pins with
     * pinStanding take part. Pins move before the contact tests, so an impulse given in this step
     * shows as movement on the next.
     */
    private void updatePhysics(int dt)
    {
        yVelocity += lateralSpeed;
        ballX += FixedMath.mul(yVelocity, dt);
        ballY += FixedMath.mul(ballAccel, dt);

        // Once the ball is 9 pixels past the top edge it is stopped; update uses the same test to
        // start waiting for the pins to settle.
        if (ballY < -589824)
        {
            yVelocity = ballAccel = 0;
        }
        for (int i = 0; i < 10; i++)
        {
            if (pinStanding[i])
            {
                pinPositions[i * 2] += FixedMath.mul(pinVelocities[i * 2], dt);
                pinPositions[(i * 2) + 1] += FixedMath.mul(pinVelocities[(i * 2) + 1], dt);
                // x velocity halves every step; y velocity halves when positive but keeps 70% when
                // negative, so pins driven up the deck travel further. Integer division brings
                // each component to exactly zero, which the settle test in update needs.
                pinVelocities[i * 2] /= 2;
                if (pinVelocities[(i * 2) + 1] >= 0)
                {
                    pinVelocities[(i * 2) + 1] = pinVelocities[(i * 2) + 1] / 2;
                }
                else
                {
                    pinVelocities[(i * 2) + 1] = (pinVelocities[(i * 2) + 1] * 7) / 10;
                }

                pinSpinAngles[i] += FixedMath.mul(pinSpinRates[i], dt);
                pinSpinRates[i] /= 16;
            }
        }

        for (int i = 0; i < 10; i++)
        {
            if (!pinStanding[i])
            {
                continue;
            }
            int dx = pinPositions[(i * 2)] - ballX;
            int dy = pinPositions[(i * 2) + 1] - ballY;

            // Box test of 40 pixels on each axis skips the squared-distance work for far pins.
            if ((Math.abs(dx) > 2621440) || (Math.abs(dy) > 2621440))
            {
                continue;
            }
            // Contact when the centres are within 950272 (14.5 px); both sides are compared as
            // squares, so misses need no square root.
            int dist = FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy);
            // Ball-to-pin hit radius

            if (dist > FixedMath.mul(950272, 950272))
            {
                continue;
            }
            // The ball's sideways velocity at first contact becomes the centre of the deflection
            // clamp below.
            if (needsBaseline)
            {
                needsBaseline = false; baseVelocity = yVelocity;
            }
            // The normal points from the ball to the pin, and the impact speed is the length of
            // the ball's (yVelocity, ballAccel) vector.
            int normLen = FixedMath.sqrt(dist); int normX = FixedMath.div(dx, normLen); int normY = FixedMath.div(dy, normLen); int speed = FixedMath.mul(yVelocity, yVelocity) + FixedMath.mul(ballAccel, ballAccel); speed = FixedMath.sqrt(speed);
            // Cap the impact speed
            if (speed > 10000000) {
                speed = 10000000;
            }

            int impulseX = FixedMath.mul(normX, speed);
            int impulseY = FixedMath.mul(normY, speed);

            // A slower ball (ballAccel above -9100000) passes a quarter of the impulse sideways
            // and half along the lane; a faster one doubles both.
            if (ballAccel > -9100000)
            {
                pinVelocities[(i * 2)] += impulseX >> 2;
                pinVelocities[(i * 2) + 1] += impulseY >> 1;
            }
            else
            {
                pinVelocities[(i * 2)] += impulseX << 1;
                pinVelocities[(i * 2) + 1] += impulseY << 1;
            }

            // Spin direction follows which side of the pin the ball passes, at 1/8 of the impact
            // speed.
            if (ballX < pinPositions[(i * 2)])
            {
                pinSpinRates[i] += speed >> 3;
            }
            if (ballX > pinPositions[(i * 2)])
            {
                pinSpinRates[i] -= speed >> 3;
            }

            // The ball's sideways velocity changes by an eighth of: the sideways impulse, weighted
            // by how far the speed is below the 10000000 cap and divided by 5, plus (9 - weight)
            // whole units.
            yVelocity += (FixedMath.mul(impulseX, 10000000 - speed) / 5 + ((9 - profile.weight) << 16)) >> 3;

            // However many pins it hits, the ball's sideways velocity stays within ±1310720 (20.0)
            // of its value at the first contact.
            if (yVelocity < (-1310720 + baseVelocity))
            {
                yVelocity = -1310720 + baseVelocity;
            }
            if (yVelocity > (1310720 + baseVelocity))
            {
                yVelocity = 1310720 + baseVelocity;
            }

            // Pin speed caps: ±1966080 sideways; along the lane from -13107200 to 3276800, so the
            // ball can drive pins up the deck much faster than down it.
            if (pinVelocities[(i * 2)] < -1966080) { pinVelocities[(i * 2)] = -1966080; }
            if (pinVelocities[(i * 2)] > 1966080) { pinVelocities[(i * 2)] = 1966080; }
            if (pinVelocities[(i * 2) + 1] < -13107200) { pinVelocities[(i * 2) + 1] = -13107200; }
            if (pinVelocities[(i * 2) + 1] > 3276800) { pinVelocities[(i * 2) + 1] = 3276800; }

            // Any contact knocks the pin down; only the first contact of the roll plays the sound.
            pinKnocked[i] = true;
            if (needsSound)
            {
                needsSound = false;
                game.soundManager.playSound((byte) 2, 1);
            }
        }

        // Every ordered pair is visited, so each touching pair is resolved twice per step, once
        // from each side.
        for (int i = 0; i < 10; i++)
        {

            if (!pinStanding[i])
            {

                continue;
            }
            int ox = 0;
            int oy = 0;
            int knockDir = 0;
            // A knocked pin lies on its side, so its collision point is shifted by the offset pair
            // for its fall direction (spin angle's integer part mod 8, made non-negative).
            if (pinKnocked[i])
            {
                if ((knockDir = (pinSpinAngles[i] >> 16) % 8) < 0)
                {
                    knockDir += 8;
                }
                ox = pinOffsetX[knockDir * 2];
                oy = pinOffsetX[(knockDir * 2) + 1];
            }

            for (int j = 0; j < 10; j++)
            {
                int ox2 = 0;
                int oy2 = 0;
                if (!pinStanding[j] || (i == j))
                {

                    continue;
                }
                if (pinKnocked[j])
                {
                    if ((knockDir = (pinSpinAngles[j] >> 16) % 8) < 0)
                    {
                        knockDir += 8;
                    }
                    ox2 = pinOffsetX[knockDir * 2];
                    oy2 = pinOffsetX[(knockDir * 2) + 1];
                }
                int dx = (pinPositions[(i * 2)] + ox) - (pinPositions[(j * 2)] + ox2);
                int dy = (pinPositions[(i * 2) + 1] + oy) - (pinPositions[(j * 2) + 1] + oy2);

                if ((Math.abs(dx) > 2621440) || (Math.abs(dy) > 2621440))
                {

                    continue;
                }
                // Pins collide within 720896 (11 px) of each other's adjusted positions.
                int dist = FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy);
                // Pin-to-pin collision radius
                if (dist > FixedMath.mul(720896, 720896))
                {

                    continue;
                }
                // The impulse comes from pin j's speed alone, along the normal from j to i, and is
                // added to i and taken from j; a still pin j therefore passes nothing on.
                int normLen = FixedMath.sqrt(dist); int normX = FixedMath.div(dx, normLen); int normY = FixedMath.div(dy, normLen); int speed = FixedMath.mul(pinVelocities[j * 2], pinVelocities[j * 2]) + FixedMath.mul(pinVelocities[(j * 2) + 1], pinVelocities[(j * 2) + 1]); speed = FixedMath.sqrt(speed);

                int impulseX = FixedMath.mul(normX, speed);
                int impulseY = FixedMath.mul(normY, speed);

                pinVelocities[(i * 2)] += impulseX >> 0;
                pinVelocities[(i * 2) + 1] += impulseY << 0;
                pinVelocities[j * 2] -= impulseX >> 0;
                pinVelocities[(j * 2) + 1] -= impulseY << 0;

                if (pinPositions[(j * 2)] < pinPositions[(i * 2)])
                {
                    pinSpinRates[i] += speed >> 3;
                }
                if (pinPositions[(j * 2)] > pinPositions[(i * 2)])
                {
                    pinSpinRates[i] -= speed >> 3;
                }

                // Pin-pin hits use a tighter upward cap (-6553600) than ball hits.
                if (pinVelocities[(i * 2)] < -1966080) { pinVelocities[(i * 2)] = -1966080; }
                if (pinVelocities[(i * 2)] > 1966080) { pinVelocities[(i * 2)] = 1966080; }
                if (pinVelocities[(i * 2) + 1] < -6553600) { pinVelocities[(i * 2) + 1] = -6553600; }
                if (pinVelocities[(i * 2) + 1] > 3276800) { pinVelocities[(i * 2) + 1] = 3276800; }

                if (pinVelocities[(j * 2)] < -1966080) { pinVelocities[(j * 2)] = -1966080; }
                if (pinVelocities[(j * 2)] > 1966080) { pinVelocities[(j * 2)] = 1966080; }
                if (pinVelocities[(j * 2) + 1] < -6553600) { pinVelocities[(j * 2) + 1] = -6553600; }
                if (pinVelocities[(j * 2) + 1] > 3276800) { pinVelocities[(j * 2) + 1] = 3276800; }

                // Both pins in a contact count as knocked.
                pinKnocked[i] = pinKnocked[j] = true;
            }
            // Side walls at x 40 and 168 pixels stop a pin's sideways motion; y is not bounded
            // here.
            if (pinPositions[(i * 2)] < 2621440)
            {
                pinPositions[(i * 2)] = 2621440;
                pinVelocities[i * 2] = 0;
            }
            if (pinPositions[(i * 2)] > 11010048)
            {
                pinPositions[(i * 2)] = 11010048;
                pinVelocities[i * 2] = 0;
            }
        }
    }

    /**
     * Draws the view screenState selects, then the side panel, then any result or pin-table
     * overlay for state. paint also changes fields (jitterX/jitterY, resultType, bobCounter,
     * blinkDir, scaleFactor, the projection outputs, and powerMeter through drawPowerMeter), so
     * how often it runs affects them.
     */
    public final void paint(Graphics g)
    {
        switch (screenState)
        {
            case 16:
            {
                // The lane background is anchored at the projection of the lane end at depth
                // 589824.
                projectToScreen(0, 170 * 65536, 589824);
                g.drawImage(game.imgLaneBg, screenX + 1, screenY + 0, Graphics.BOTTOM | Graphics.HCENTER);
                // Sixty-four light strips from depth 618951 down to 99474. Each is clipped to a
                // 3-row band at its projected y, or to the rows left above 208, and the strip
                // image is raised by 2*i so a different part of it shows through.
                for (int i = 0; i < 64; i++)
                {
                    computeScale((i * 3) / 2, -18, 170);
                    projectToScreen(0, 170 * 65536, scaleFactor);
                    if ((screenY + 0 + 3) > 208)
                    {
                        if (screenY + 0 < 208)
                        {
                            g.setClip(0, screenY + 0, 208, 208 - screenY - 0);
                        }
                    }
                    else
                    {
                        g.setClip(0, screenY + 0, 208, 3);
                    }
                    g.drawImage(game.imgLaneLight2, screenX, (screenY - (i * 2)) + 0, Graphics.TOP | Graphics.HCENTER);
                }

                projectToScreen(0, 170 * 65536, 589824);
                // Standing pins are drawn back to front from pin 9; each uses a 3-pixel-wide clip
                // at its pinOffsets position, and imgEnd is shifted left by i*3 so pin i's column
                // of the strip shows.
                for (int i = 9; i >= 0; i--)
                {
                    if (!pinKnocked[i] && pinStanding[i])
                    {
                        g.setClip((screenX + 1 + game.pinOffsets[i]), (screenY + 0 - 10), 3, 20);
                        g.drawImage(game.imgEnd, ((screenX + 1 + game.pinOffsets[i]) - (i * 3)), screenY + 0 - 0, Graphics.LEFT | Graphics.VCENTER);
                    }
                }

                projectToScreen(ballX, ballY * 65536, ballDistance);
                int stage = 0;
                // Ball-size stage 0–10: the span from startDistance to 393216 is split into ten
                // steps, and stage is the highest i with ballDistance above startDistance +
                // i*step. With startDistance 110000 the step is 28321, so ballDistance 200000
                // gives stage 3.
                int distStep = (393216 - startDistance) / 10;

                for (int i = 10; i >= 1; i--)
                {
                    if (ballDistance > startDistance + distStep * i)
                    {
                        stage = i;
                        break;
                    }
                }

                // While positioning, the ball wobbles: whenever stateTime/50 is a multiple of 3,
                // each offset moves by a random -1, 0 or 1, held to x -3..3 and y 0..8. During the
                // meter it drifts back one pixel per paint toward (0, 5).
                if ((state == BowlingGame.GAME_FRAME_NUM) && !demoMode)
                {
                    if ((game.stateTime / 50) % 3 == 0)
                    {
                        jitterX += (game.random.nextInt()) % 2;
                        jitterY += (game.random.nextInt()) % 2;

                        if (jitterX > 3)
                        {
                            jitterX = 3;
                        }
                        if (jitterY > 8)
                        {
                            jitterY = 8;
                        }
                        if (jitterX < -3)
                        {
                            jitterX = -3;
                        }
                        if (jitterY < 0)
                        {
                            jitterY = 0;
                        }
                    }

                }
                else
                {
                    if ((state == BowlingGame.GAME_THROWING) && !demoMode)
                    {
                        if (jitterX > 0)
                        {
                            jitterX--;
                        }
                        if (jitterX < 0)
                        {
                            jitterX++;
                        }
                        if (jitterY > 5)
                        {
                            jitterY--;
                        }
                        if (jitterY < 5)
                        {
                            jitterY++;
                        }
                    }
                }

                game.sheetStrike.drawFrame(g, stage, screenX + jitterX, (screenY + 0) - (game.sheetStrike.frameHeight(0) >> 1) + jitterY);
                g.setClip(0, 0, 208, 208);
                g.drawImage(game.imgHeadTrack, 0, 0, Graphics.LEFT | Graphics.TOP);

                // The footer is drawn unless game.state is 41 and the lane is either in demo play
                // or aiming.
                if ((game.state != 41) || (!demoMode && (state != BowlingGame.GAME_AIMING)))
                {
                    // Intro states show the intro message in the footer instead of the scores.
                    if ((state != 3) && (state != 25))
                    {
                        drawScoreboard(g, topView ? scoreboardSlide : 0, true);
                    }
                    else
                    {
                        game.drawFooter(g, message, game.lookupText(220), "");
                    }
                }

                if (demoMode && blinking)
                {
                    g.setClip(0, 0, 208, 208);
                    game.drawText(g, game.lookupText(263), 2, 208 - game.imgFooter.getHeight() - game.imgAim.getHeight() - 4, 0);
                }

                int lift = 0;

                switch (state)
                {
                    case 3:
                    case 25:
                    {
                        g.setClip(0, 0, 208, 208);
                        int b = 0;

                        // b is the picture's slide offset: it goes from 208 to 0 while sliding in
                        // (16) and from 0 to 208 while sliding out (32), and stays 0 in other
                        // phases.
                        switch (introState)
                        {
                            case 16:
                                b = (208 * introProgress) >> 16;
                                break;
                            case 32:
                                b = (208 * (65536 - introProgress)) >> 16;
                                break;
                        }

                        int v = profile.level;

                        if (game.digitImages[v] != null)
                        {
                            g.drawImage(game.digitImages[v], (104 + b) - (game.digitImages[v].getWidth() >> 1), 192 - game.imgFooter.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        }

                        break;
                    }

                    case 4:
                    {
                        int b = (208 * flashProgress) >> 16;
                        int portrait = profile.portrait;
                        // Outside screen 30 and demo play, state 4 shows the image at index 0
                        // instead of the bowler's portrait.
                        if ((game.screenId != 30) && !demoMode)
                        {
                            portrait = 0;
                        }
                        g.setClip(0, 0, 208, 208);
                        if (game.digitImages[portrait] != null)
                        {
                            g.drawImage(game.digitImages[portrait], (104 + b) - (game.digitImages[portrait].getWidth() >> 1), 208 - game.digitImages[portrait].getHeight() - game.imgFooter.getHeight(), Graphics.LEFT | Graphics.TOP);
                        }
                        break;
                    }

                    case 7:
                    {
                        g.setClip(0, 0, 208, 208);
                        g.drawImage(game.imgFooter, 0, 208 - game.imgFooter.getHeight(), Graphics.LEFT | Graphics.TOP);
                        g.drawImage(game.imgFooter, 0, 189 - game.imgFooter.getHeight(), Graphics.LEFT | Graphics.TOP);

                        g.setClip(9, 153, 190, 32);
                        game.drawTextBlock(g, game.lookupText(266) + " " + game.lanes[0].profile.level + "^" + game.lookupText(265), 0, 17, false, true);

                        g.setClip(0, 0, 208, 208);

                        g.drawImage(game.numberImages[0], 15, 154, Graphics.LEFT | Graphics.TOP);
                        g.setColor(15133420);
                        g.drawRect(15, 154, 30, 30);

                        int v = profile.level;

                        g.drawImage(game.numberImages[v], 162, 154, Graphics.LEFT | Graphics.TOP);
                        g.setColor(15133420);
                        g.drawRect(162, 154, 30, 30);
                        game.drawText(g, game.lookupText(220), 11, 192, 20);
                        break;
                    }

                    // Positioning prompt: the two halves of imgAim are drawn at the bottom corners
                    // while the blink is on, lifted above the footer when topView is off.
                    case 8:
                        if (!demoMode && blinking)
                        {
                            lift = 0;
                            if (!topView)
                            {
                                lift = game.imgFooter.getHeight();
                            }
                            g.setClip(0, 208 - lift - game.imgAim.getHeight(), game.imgAim.getWidth() >> 1, game.imgAim.getHeight());
                            g.drawImage(game.imgAim, 0, 208 - lift - game.imgAim.getHeight(), Graphics.LEFT | Graphics.TOP);
                            g.setClip(208 - (game.imgAim.getWidth() >> 1), 208 - lift - game.imgAim.getHeight(), game.imgAim.getWidth() >> 1, game.imgAim.getHeight());
                            g.drawImage(game.imgAim, 208 - game.imgAim.getWidth(), 208 - lift - game.imgAim.getHeight(), Graphics.LEFT | Graphics.TOP);
                        }

                        break;

                    case 16:
                        drawPowerMeter(g);
                        break;

                    case 9:
                        drawPowerMeter(g);
                        drawRollingBackdrop(g);
                        break;

                    case 18:
                        drawPowerMeter(g);
                        break;

                    case 19:
                    {
                        lift = 0;
                        if (!topView)
                        {
                            lift = game.imgFooter.getHeight();
                        }
                        if (!demoMode)
                        {
                            if (sceneMode == 64)
                            {
                                drawPowerMeter(g);
                            }
                            if (!demoMode)
                            {
                                // Arrows appear only inside the steering window, and only on a
                                // side where keyPressed would still accept a press, matching its
                                // lateralSpeed rule.
                                int md = 22657 * profile.control;

                                if (ballDistance < (189300 + md))
                                {
                                    if ((Math.abs((lateralSpeed >> 16)) * 2 + 3) >= bobCounter)
                                    {
                                        blinkDir = -1;
                                    }
                                    if (bobCounter <= 0)
                                    {
                                        blinkDir = 1;
                                    }
                                    bobCounter += blinkDir;

                                    if (lateralSpeed <= 0)
                                    {
                                        g.setClip(((104 - (game.measureText(game.lookupText(257)) >> 1)) - 10) - (game.imgAim.getWidth() >> 1), (208 - lift) - game.imgAim.getHeight() * 3 / 2, game.imgAim.getWidth() >> 1, game.imgAim.getHeight());
                                        g.drawImage(game.imgAim, ((104 - (game.measureText(game.lookupText(257)) >> 1)) - 10) - (game.imgAim.getWidth() >> 1), (208 - lift) - game.imgAim.getHeight(), Graphics.LEFT | Graphics.VCENTER);
                                    }
                                    if (lateralSpeed >= 0)
                                    {
                                        g.setClip((104 + (game.measureText(game.lookupText(257)) >> 1)) + 10, (208 - lift) - game.imgAim.getHeight() * 3 / 2, game.imgAim.getWidth() >> 1, game.imgAim.getHeight());
                                        g.drawImage(game.imgAim, ((104 + (game.measureText(game.lookupText(257)) >> 1)) + 10) - (game.imgAim.getWidth() >> 1), (208 - lift) - game.imgAim.getHeight(), Graphics.LEFT | Graphics.VCENTER);
                                    }
                                    if (blinking)
                                    {
                                        g.setClip(0, 0, 208, 208);
                                        game.drawText(g, game.lookupText(257), 104, ((208 - lift) - game.imgAim.getHeight()), 3);
                                    }

                                }
                            }
                        }

                        break;
                    }
                }

                break;
            }
            case 32:
            {
                g.setClip(0, 0, 208, 208);

                // The deck background is tiled down the screen, with one extra tile to cover any
                // remainder.
                for (int h = 0; h < (208 / game.imgLaneLight.getHeight()) + 1; h++)
                {
                    g.drawImage(game.imgLaneLight, 0, h * game.imgLaneLight.getHeight(), Graphics.LEFT | Graphics.TOP);
                }

                int j = 0;
                // Fallen pins are drawn first, then standing pins, then the ball, so the later
                // ones draw over fallen pins.
                for (int i = 0; i < 10; i++)
                {
                    if (pinStanding[i] && pinKnocked[i])
                    {
                        if ((j = (pinSpinAngles[i] >> 16) % 8) < 0)
                        {
                            j += 8;
                        }
                        game.sheetSplit.drawFrame(g, j, pinPositions[i * 2 + 0] >> 16, pinPositions[i * 2 + 1] >> 16);
                    }
                }
                for (int i = 0; i < 10; i++)
                {
                    if (pinStanding[i] && !pinKnocked[i])
                    {
                        g.setClip(0, 0, 208, 208);
                        g.drawImage(game.imgBallOn, pinPositions[i * 2 + 0] >> 16, pinPositions[i * 2 + 1] >> 16, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }

                g.setClip(0, 0, 208, 208);
                g.drawImage(game.imgTrack, ballX >> 16, ballY >> 16, Graphics.VCENTER | Graphics.HCENTER);
            }
        }

        // The side panel slides with fadeProgress. Under BOWL_FADE_OUT, off falls from width+1 to
        // 0 and the panel moves in from the left; under BOWL_FADE_IN it rises again and the panel
        // moves out; in phase 64 off stays 0. Knocked pins are marked at coordinates read from
        // game.frameScores, shifted by laneScroll.
        if ((fadeState2 != BowlingGame.BOWL_FADE_DONE) && !demoMode)
        {
            g.setClip(0, 0, 208, 208);
            int off = 0;
            switch (fadeState2)
            {
                case BowlingGame.BOWL_FADE_OUT:
                    off = ((game.imgLight.getWidth() + 1) * fadeProgress) >> 16;
                    break;
                case BowlingGame.BOWL_FADE_IN:
                    off = ((game.imgLight.getWidth() + 1) * (65536 - fadeProgress)) >> 16;
                    break;
            }

            g.drawImage(game.imgLight, -off, game.imgHeadTrack.getHeight() + 1 + laneScroll, Graphics.LEFT | Graphics.TOP);
            for (int i = 0; i < 10; i++)
            {
                if (pinKnocked[i])
                {
                    g.setColor(12533504);
                    g.fillRoundRect(-off + game.frameScores[(i * 2) + 0], game.imgHeadTrack.getHeight() + 1 + game.frameScores[(i * 2) + 1] + laneScroll, 6, 6, 4, 4);
                }
            }
        }

        switch (state)
        {
            case 20:
                g.setClip(0, 0, 208, 208);
                // On screen 38, spare and split results show as the plain "+n" banner.
                if ((game.screenId == 38) && ((resultType == 2) || (resultType == 4)))
                {
                    resultType = 5;
                }

                // Strike, spare and split draw a footer and return; miss and "+n" draw a centred
                // banner and then the soft keys.
                switch (resultType)
                {
                    case 1:
                        game.drawFooter(g, game.lookupText(250), game.lookupText(220), "");
                        return;

                    case 2:
                        game.drawFooter(g, game.lookupText(251), game.lookupText(220), "");
                        return;

                    case 3:
                        g.setColor(268435454);
                        g.fillRect(0, 87, 208, 34);
                        g.setColor(1);
                        g.fillRect(0, 88, 208, 32);
                        game.drawText(g, game.lookupText(249), 104, 104, 3);
                        break;

                    case 4:
                        game.drawFooter(g, game.lookupText(252), game.lookupText(220), "");
                        return;

                    case 5:
                        g.setColor(268435454);
                        g.fillRect(0, 87, 208, 34);
                        g.setColor(1);
                        g.fillRect(0, 88, 208, 32);
                        game.drawText(g, "+" + rollScore, 104, 104, 3);
                        break;

                    default:
                        return;
                }
                game.drawSoftKeys(g, (game.lookupText(220)), "");

                break;
            case 23:
                drawPinTable(g);
                game.drawSoftKeys(g, (game.lookupText(220)), "");
        }
    }

    /**
     * Advances everything by dt in three steps: the state switch, the side panel slide and the
     * ball motion for ballState. The ball switch runs last, so a change made earlier in the same
     * update, such as entering GAME_PIN_FALL from 18, already moves the ball in this update.
     */
    public final void update(int dt)
    {
        // A sceneMode 64 throw cannot be steered.
        if (sceneMode == 64)
        {
            lateralSpeed = 0;
        }
        switch (state)
        {
            // Lane slide-in: sway and, without topView, cameraY shrink with speedFactor until it
            // goes negative; then state 2 starts with a fresh 65536 and the side panel is brought
            // in.
            case 1:
                speedFactor -= dt;
                sway = game.bonusMode ? 0 : 60 * speedFactor;
                if (!topView)
                {
                    cameraY = -45 * speedFactor;
                }
                if (speedFactor < 0)
                {
                    sway = 0;
                    if (!topView)
                    {
                        cameraY = 0;
                    }
                    state++;
                    speedFactor = 65536;

                    if ((fadeState2 == BowlingGame.BOWL_FADE_DONE) && !demoMode)
                    {
                        fadeState2 = BowlingGame.BOWL_FADE_OUT;
                        fadeProgress = 65536;
                    }
                }
                break;
            // A pause of half the length, then the choice of intro. On roll 0 outside modeId 64, a
            // normal game picks a random message id (191–198, or three per level starting at 101)
            // and shows intro 3, or 7 on screen 29; demo play and modeId 48 go to positioning or
            // state 5. soloMode skips the slide-in in every case.
            case 2:
                speedFactor -= dt * 2;
                if (speedFactor < 0)
                {
                    if ((rollIndex == 0) && (game.modeId != 64))
                    {
                        if (!demoMode && (game.modeId != 48))
                        {
                            if (rollIndex == 0)
                            {
                                textId = Math.abs(game.random.nextInt()) % 2;

                                if (textId == 0)
                                {
                                    textId = Math.abs(game.random.nextInt()) % 8;
                                    textId += 191;
                                }

                                else
                                {
                                    textId = Math.abs(game.random.nextInt()) % 3;
                                    textId += 101 + ((game.lanes[0].profile.level - 1) * 10);
                                }

                                message = game.lookupText(textId);
                            }

                            state = (!demoMode && (game.screenId == 29)) ? 7 : 3;
                        }
                        else
                        {
                            state = game.bonusMode ? 8 : 5;
                        }

                        if (!game.soloMode)
                        {
                            introState = 16;
                            introProgress = 65536;
                        }
                        else
                        {
                            introState = 64;
                            introProgress = 0;
                            state = game.bonusMode ? 8 : 5;
                        }
                        break;
                    }
                    state = game.bonusMode ? 8 : 5;
                }
                break;
            // Intro: it slides in (16) over one 65536 span, holds (48) until a key sets 32, slides
            // out, then finishes (64) and moves on to positioning or state 5.
            case 3:
                introProgress -= dt;
                if (introProgress < 0)
                {
                    if (introState == 16)
                    {
                        introState = 48;
                        introProgress = 65536;
                    }
                    if (introState == 32)
                    {
                        introState = 64;
                        state = game.bonusMode ? 8 : 5;
                    }
                }
                // Demo mode: the intro slides out without a key press
                if (demoMode && (introProgress < 0) && (introState == 48))
                {
                    introProgress = 65536;
                    introState = 32;
                }
                break;
            case 4:
                // State 4 moves the picture as flashProgress runs down to 0 and back up to 65536,
                // then goes on to positioning or state 5 and brings in the side panel.
                if (flashState == 1)
                {
                    flashProgress -= dt;
                    if (flashProgress < 0)
                    {
                        flashState = 2;
                        flashProgress = 0;
                    }
                }
                else
                {
                    if (flashState == 2)
                    {
                        flashProgress += dt;
                        if (flashProgress > 65536)
                        {
                            flashState = 0;
                            flashProgress = 65536;
                            state = game.bonusMode ? 8 : 5;

                            if (!demoMode)
                            {
                                fadeState2 = BowlingGame.BOWL_FADE_OUT;
                                fadeProgress = 65536;
                            }
                        }
                    }
                }
                break;
            case 5:
                // At roll 10 with the tag set, a message chosen by which lane leads and by level
                // is shown through the state 25 intro; the tag is cleared so it shows once.
                if ((rollIndex == 10) && showBonusTag)
                {
                    if (rollIndex == 10)
                    {
                        textId = (game.lanes[0].frameTotal < game.lanes[1].frameTotal) ? 104 : 105;
                        textId += (game.lanes[0].profile.level - 1) * 10;
                        message = game.lookupText(textId);
                    }
                    else
                    {
                        if (rollIndex == 20)
                        {
                            textId = (game.lanes[0].frameTotal < game.lanes[1].frameTotal) ? 106 : 107;
                            textId += (game.lanes[0].profile.level - 1) * 10;
                            message = game.lookupText(textId);
                        }
                    }

                    showBonusTag = false;
                    state = 25;
                    introState = 16;
                    introProgress = 65536;
                    break;
                }

                // Countdown to the scoreboard slide; a key press in keyPressed skips it.
                countdown -= dt;
                if (countdown <= 0)
                {
                    state++;
                }
                break;
            case 6:
                // The footer slides at 2*dt per update; state 8 starts on the update after it
                // reaches 65536.
                if (scoreboardSlide < 65536)
                {
                    scoreboardSlide += (dt << 1);
                    if (scoreboardSlide > 65536)
                    {
                        scoreboardSlide = 65536;
                    }
                }
                else
                {
                    state = BowlingGame.GAME_FRAME_NUM;
                }
                break;

            case 8:
                // Blink is on for the first 25000 of every 50000 of stateTime, and off while a
                // guide is on its first menu step.
                blinking = ((int) game.stateTime % 50000) < 25000;
                if (game.showGuides && (game.menuStep == 0))
                {
                    blinking = false;
                }
                if ((fadeState2 == BowlingGame.BOWL_FADE_DONE) && !demoMode)
                {
                    fadeState2 = BowlingGame.BOWL_FADE_OUT;
                    fadeProgress = 65536;
                }

                // Without topView the camera eases toward -2949120 (-45.0) by dt*4 of the
                // remaining gap each update; states 9 and 19 do the same.
                if (!topView && (cameraY > -2949120))
                {
                    cameraY += FixedMath.mul(-2949120 - cameraY, dt * 4);
                }

                // Demo aiming: sway closes about 23% (15000/65536) of the gap to targetSway per
                // update and the ball stays opposite the camera; within 1000 of the target,
                // respawnBall takes the throw.
                if (demoMode)
                {
                    sway += FixedMath.mul(targetSway - sway, 15000);
                    ballX = -sway;

                    if (Math.abs(targetSway - sway) < 1000)
                    {
                        respawnBall();
                    }
                }

                else
                {
                    // Held keys move the bowler up to ±3276800 (50.0); ballX moves the opposite
                    // way by 1135957 per step, 5/3 of the sway step.
                    if (game.keyRightHeld && (sway < 3276800))
                    {
                        sway += 681574;
                        ballX -= 1135957;
                    }
                    if (game.keyLeftHeld && (sway > -3276800))
                    {
                        sway -= 681574;
                        ballX += 1135957;
                    }
                }

                break;
            case 9:
                // Erratic bowlers re-roll nextSwing to 7–21 every fourth update; others use 16 or
                // 12 depending on confidence.
                if (profile.erratic)
                {
                    blinkTimer--;
                    if (blinkTimer <= 0)
                    {
                        blinkTimer = 4;
                        nextSwing = Math.abs(((game.random.nextInt()) % 15)) + 7;
                    }
                }
                else
                {
                    nextSwing = profile.confidence > game.lowThreshold ? 16 : 12;
                }
                if (!topView && (cameraY > -2949120))
                {
                    cameraY += FixedMath.mul(-2949120 - cameraY, dt * 4);
                }

                // animPhase wraps to 0 above 196608, giving drawRollingBackdrop three 65536
                // phases.
                animPhase += (dt << 1);
                if (animPhase > 196608)
                {
                    animPhase = 0;
                }

                // The sweep step per dt*12 is swingSpeed*2*nextSwing + 655360: 655360 for a
                // confident bowler and 65536*12 + 655360 = 1441792 for a less confident one with
                // nextSwing 12. It bounces at ±8519680 by flipping sweepDir.
                int swingSpeed = 0;
                swingSpeed = profile.erratic ? 32768 : (profile.confidence > game.lowThreshold) ? 0 : -32768;

                if (swingSpeed < 0) {
                    swingSpeed = -swingSpeed;
                }

                yVelocity += FixedMath.mul((sweepDir * (((swingSpeed << 1) * nextSwing) + 655360)), dt * 12);

                if (yVelocity < -8519680)
                {
                    yVelocity = -8519680;
                    sweepDir *= -1;
                }

                if (yVelocity > 8519680)
                {
                    yVelocity = 8519680;
                    sweepDir *= -1;
                }

                break;
            case 16:
                // Erratic bowlers re-roll nextSwing to 15–23 every other update; others get 9 or
                // 12.
                if (profile.erratic)
                {
                    blinkTimer--;
                    if (blinkTimer <= 0)
                    {
                        blinkTimer = 2;
                        nextSwing = Math.abs(((game.random.nextInt()) % 9)) + 15;
                    }
                }
                else
                {
                    nextSwing = (profile.confidence > game.lowThreshold) ? 9 : 12;
                }
                // Guided meter: each step is dt*nextSwing divided by 12 plus the distance from
                // 20480, in steps of 3754 above it or 1706 below. The meter thus runs twice as
                // fast at 20480 as at 0 or 65536 (divisor 12 against 24), and it stops after two
                // top bounces.
                if (game.showGuides)
                {
                    if (bounceCount < 2)
                    {
                        if (powerMeter > 20480)
                        {
                            int m = ((powerMeter - 20480) / 3754) + 12;
                            powerMeter += powerDir * dt * nextSwing / m;
                        }
                        if (powerMeter <= 20480)
                        {
                            int m = ((20480 - powerMeter) / 1706) + 12;
                            powerMeter += powerDir * dt * nextSwing / m;
                        }
                        if (powerMeter >= 65536)
                        {
                            powerDir *= -1;
                            powerMeter = 65536;
                            if (game.tutorialStep != 80)
                            {
                                bounceCount++;
                            }
                        }
                        if (powerMeter <= 0)
                        {
                            powerMeter = 0;
                            powerDir *= -1;
                        }
                    }
                }
                else
                {
                    // The unguided meter moves dt*nextSwing/20 per update and bounces at both
                    // ends.
                    powerMeter += powerDir * dt * nextSwing / 20;
                    if (powerMeter >= 65536)
                    {
                        powerMeter = 65536;
                        powerDir *= -1;
                    }
                    if (powerMeter <= 0)
                    {
                        powerMeter = 0;
                        powerDir *= -1;
                    }
                }

                break;
            case 18:
                // Each wind-up update re-arms the first-contact baseline. The ball moves back by
                // dt/2 until it is 20000 below startDistance, then it is released: pin-fall state,
                // ball moving, launch sound, and outside demo play the side panel slides out and
                // updateSwingPower sets the final speed.
                needsBaseline = true;
                ballDistance -= dt >> 1;
                if (ballDistance < (startDistance - 20000))
                {
                    state = BowlingGame.GAME_PIN_FALL;
                    ballState = BowlingGame.BALL_MOVING;
                    if (!demoMode)
                    {
                        fadeState2 = BowlingGame.BOWL_FADE_IN;
                        fadeProgress = 65536;
                        updateSwingPower();
                    }
                    game.soundManager.playSound((byte) 1, 1);
                }
                break;

            case 19:
            {
                // Blink is on for 22000 of every 32000 of stateTime.
                blinking = ((int) game.stateTime % 32000) < 22000;

                if (!topView && (cameraY > -2949120))
                {
                    cameraY += FixedMath.mul(-2949120 - cameraY, dt * 4);
                }

                shakeX = shakeY = 0;

                // Both shake offsets equal shakeTimer*32, and they drop to 0 once the timer runs
                // out.
                if (shakeTimer > 0)
                {
                    shakeTimer -= (4 * dt);
                    shakeX = shakeTimer << 5;
                    shakeY = shakeTimer << 5;
                }
                break;
            }
            // Bonus-tag intro, like state 3, but it resets scrolling when the text arrives and
            // always returns to state 5.
            case 25:
                introProgress -= dt;
                if (introProgress < 0)
                {
                    if (introState == 16)
                    {
                        introState = 48;
                        introProgress = 65536;
                        game.scrollX = 0;
                    }
                    if (introState == 32)
                    {
                        introState = 64;
                        state = 5;
                    }
                }
        }

        // Both slide phases count fadeProgress down at 2*dt; BOWL_FADE_OUT ends in the held phase
        // 64, and BOWL_FADE_IN ends hidden.
        switch (fadeState2)
        {
            case BowlingGame.BOWL_FADE_OUT:
                fadeProgress -= dt * 2;
                if (fadeProgress < 0)
                {
                    fadeState2 = 64;
                }
                break;
            case BowlingGame.BOWL_FADE_IN:
                fadeProgress -= dt * 2;
                if (fadeProgress < 0)
                {
                    fadeState2 = BowlingGame.BOWL_FADE_DONE;
                }
                break;
        }

        switch (ballState)
        {
            case BowlingGame.BALL_MOVING:
            {
                // The curve from lateralSpeed applies only beyond 353894, so steering collected
                // early in the roll shows up late.
                if ((ballDistance) > 353894)
                {
                    yVelocity += lateralSpeed;
                }
                ballX += FixedMath.mul(yVelocity, dt);
                ballDistance -= FixedMath.mul(ballAccel, dt);

                // Gutter: beyond ±9175040 (140.0) steering is dropped; beyond ±10485760 (160.0)
                // the ball is pinned to the edge with no sideways speed, and outOfBounds ends
                // these checks.
                if ((ballX < -9175040) && (!outOfBounds))
                {
                    if (ballX < -10485760)
                    {
                        outOfBounds = true;
                        ballX = -10485760;
                        yVelocity = 0;
                    }
                    lateralSpeed = 0;
                }
                if ((ballX > 9175040) && (!outOfBounds))
                {
                    if (ballX > 10485760)
                    {
                        outOfBounds = true;
                        ballX = 10485760;
                        yVelocity = 0;
                    }
                    lateralSpeed = 0;
                }
                // Past 393216 the ball enters the deck: lane x is scaled to 40% and centred on
                // 6815744 (104 px), so the gutter edges at ±160 land on the deck walls at 40 and
                // 168. ballY starts at 208 px, sideways speed keeps 80%, and forward speed is
                // multiplied by 40 for deck units.
                if (ballDistance > 393216)
                {
                    screenState = 32;
                    ballState = BowlingGame.BALL_ROLLING;

                    ballX = ((ballX * 40) / 100);
                    if (outOfBounds) {}
                    ballX = 6815744 + ballX;
                    ballY = 13631488;

                    yVelocity = (yVelocity * 80) / 100;
                    ballAccel *= 40;
                }
                break;
            }
            case BowlingGame.BALL_ROLLING:
            {
                switch (state)
                {
                    // The ball is held between the deck walls, then one physics step runs. Once
                    // the ball is off the top, the roll ends on the first update in which every
                    // pin velocity is exactly zero.
                    case BowlingGame.GAME_PIN_FALL:
                    {
                        if (ballX < 2621440)
                        {
                            ballX = 2621440;
                            yVelocity = 0;
                            outOfBounds = true;
                            lateralSpeed = 0;
                        }
                        if (ballX > 11010048)
                        {
                            ballX = 11010048;
                            yVelocity = 0;
                            outOfBounds = true;
                            lateralSpeed = 0;
                        }
                        updatePhysics(dt);
                        if (ballY < -589824)
                        {
                            boolean allSettled = true;

                            int standingCount = 0;
                            for (int i = 0; i < 10; i++)
                            {
                                // A pin counts as still moving while either of its velocity
                                // components is non-zero.
                                if ((pinVelocities[(i * 2)] != 0) || (pinVelocities[(i * 2) + 1] != 0))
                                {
                                    allSettled = false;
                                }
                                if (!pinKnocked[i])
                                {
                                    standingCount++;
                                }
                            }

                            if (allSettled)
                            {
                                game.soundManager.stopSound();

                                // Screen 38 uses the reduced scoring, which writes no frame
                                // scores.
                                if (game.screenId != 38)
                                {
                                    scoreRoll(standingCount);
                                }
                                else
                                {
                                    scoreRollAlt(standingCount);
                                }
                            }
                        }
                        break;
                    }
                    // When the timer runs out, modeId 64 shows the pin table for another 393216.
                    // Otherwise roll 19 without extraRoll goes through nextFrame; roll 20 and any
                    // odd roll (a second roll, or a first roll bumped past a strike) go to state
                    // 22; the rest go through nextFrame. Meanwhile the footer slides back up but
                    // stops halfway.
                    case BowlingGame.GAME_DOLLAR_ANIM:
                    {
                        timer -= dt;

                        if (timer < 0)
                        {
                            if (game.modeId == 64)
                            {
                                timer = 393216;
                                state = 23;
                            }
                            else
                            {
                                if ((rollIndex == 19) && !extraRoll)
                                {
                                    nextFrame();
                                }
                                else
                                {
                                    if ((rollIndex == 20) || (rollIndex % 2 != 0))
                                    {
                                        state = 22;
                                    }
                                    else
                                    {
                                        nextFrame();
                                    }
                                }
                            }
                        }
                        if (scoreboardSlide > 0)
                        {
                            scoreboardSlide -= dt;
                            if (scoreboardSlide < 32768)
                            {
                                scoreboardSlide = 32768;
                            }
                        }
                        break;
                    }
                    // Pin table: when the timer runs out, game.setSubState(18) follows if every
                    // target is hit; otherwise the deferred roll is applied.
                    case 23:
                    {
                        timer -= dt;

                        if (timer < 0)
                        {
                            if (game.allTargetsHit())
                            {
                                game.setSubState((byte) 18);
                            }
                            else
                            {
                                state = BowlingGame.GAME_PIN_FALL;
                                queueRoll(deferredFlag, savedValue);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends a result screen. When gameOver is set (startDemo sets it), it resets the lane and hands
     * control back with setState(39) and setSubState(0); an ended game goes to state 22. Anything
     * else sets GAME_PIN_FALL, so queueRoll stops deferring and applies the stored request.
     */
    public final void nextFrame()
    {
        if (gameOver)
        {
            resetRound(false, false);
            game.setState((byte) 39);
            game.setSubState((byte) 0);
            return;
        }

        if (extraRoll)
        {
            state = 22;
            return;
        }

        state = BowlingGame.GAME_PIN_FALL;
        queueRoll(deferredFlag, savedValue);
    }

    /**
     * Advances to the next roll, or stores the request while a result screen (20 or 23) is up so
     * that nextFrame can replay it; in any other state it does nothing. Applying it bumps
     * rollIndex. With nextFrame false, the pins already hit stay out (pinStanding becomes
     * !pinKnocked) and pinsPerFrame becomes the score argument; with true, a full rack of 10 is
     * set. It also draws a new demo targetSway.
     */
    private void queueRoll(boolean nextFrame, int score)
    {
        int i;

        if ((state == BowlingGame.GAME_DOLLAR_ANIM) || (state == 23))
        {
            deferredFlag = nextFrame;
            savedValue = score;
        }
        else
        {
            if (state == BowlingGame.GAME_PIN_FALL)
            {
                rollIndex++;

                if (!nextFrame)
                {
                    for (i = 0; i < 10; i++)
                    {
                        pinStanding[i] = !pinKnocked[i];
                    }
                }
                else
                {
                    score = 10;
                }

                resetRound(true, nextFrame);
                pinsPerFrame = score;
                targetSway = (Math.abs(((game.random.nextInt()) % 131072)) - 65536) * 10;
            }
        }
    }

    /**
     * Prepares demo play over the current rack: sets gameOver, restarts at roll 0, counts
     * pinStanding into pinsPerFrame and marks every absent pin as knocked, so it is neither drawn
     * nor counted as left.
     */
    public final void startDemo()
    {
        gameOver = true;
        rollIndex = 0;
        outOfBounds = false;
        pinsPerFrame = 0;
        for (int i = 0; i < 10; i++)
        {
            if (pinStanding[i])
            {
                pinsPerFrame++;
            }
            pinKnocked[i] = !pinStanding[i];
        }
    }

    /**
     * Adds all 21 slots, bonus pins included, onto frameTotal, which restart zeroes beforehand;
     * then sets state 21 and updates the high score and games played.
     */
    public final void endGame()
    {
        for (int i = 0; i < 21; i++)
        {
            frameTotal += frameScores[i];
        }

        state = 21;

        if (frameTotal > profile.highScore)
        {
            profile.highScore = frameTotal;
        }
        profile.gamesPlayed++;
    }

    /**
     * Clears scores, tallies and flags for a new game and racks ten pins; a bowler with no games
     * played, outside modeId 48 and demo play, starts at tutorial step 16.
     */
    public final void restart()
    {
        for (int i = 0; i < 21; i++)
        {
            frameScores[i] = 0;
        }
        pinsPerFrame = 10;
        rollIndex = 0;
        extraRoll = false;
        outOfBounds = false;
        gameOver = false;
        bonusRolls = 0;
        frameTotal = 0;
        speedFactor = 65536;
        strikes = 0;
        spares = 0;
        splits = 0;
        fadeState2 = BowlingGame.BOWL_FADE_DONE;
        if ((game.modeId != 48) && !demoMode && (profile.gamesPlayed == 0))
        {
            game.menuStep = 0;
            game.tutorialStep = 16;
        }
        resetRound(true, true);
    }

    /**
     * Scores a finished roll from pinsLeft. It classifies the roll (strike, spare, miss, split or
     * plain) for the banner and the profile totals, writes rollScore into frameScores[rollIndex],
     * credits the bonus slots of earlier frames, and enters state 20. It then asks queueRoll for
     * the next roll; because state is already 20, that request waits for the result timer.
     */
    private void scoreRoll(int pinsLeft)
    {
        rollScore = 0;
        resultType = 5;

        if (pinsLeft == 0)
        {
            // All pins down counts as a strike on a first roll, on roll 20, or on roll 19 after a
            // strike on 18; every other all-down roll is a spare.
            if ((rollIndex % 2 == 0) || (rollIndex == 20) || ((frameScores[(rollIndex - 1)] == 10) && (rollIndex == 19)))
            {
                strikes++;
                profile.totalStrikes++;
                if (!gameOver)
                {
                    resultType = 1;
                }
                bonusRolls = 3;
            }
            else
            {
                spares++;
                profile.totalSpares++;
                if (!gameOver)
                {
                    resultType = 2;
                }
                bonusRolls = 2;
            }
        }
        else
        {
            if (pinsLeft == pinsPerFrame)
            {
                // No pins knocked down by this roll
                if (!gameOver)
                {
                    resultType = 3;
                }
                bonusRolls--;
            }
            else
            {
                boolean isSplit = false;
                // A split needs the head pin (0) down, more than one pin left, and one of five
                // patterns in which a pin is down while the pins named beside it are still up; it
                // is counted only on a first roll.
                if (pinKnocked[0] && (pinsLeft > 1))
                {
                    if (pinKnocked[4] && !pinKnocked[3] && !pinKnocked[5])
                    {
                        isSplit = true;
                    }
                    else
                    {
                        if (pinKnocked[7] && !pinKnocked[6] && !pinKnocked[8])
                        {
                            isSplit = true;
                        }
                        else
                        {
                            if (pinKnocked[7] && !pinKnocked[6] && !pinKnocked[9])
                            {
                                isSplit = true;
                            }
                            else
                            {
                                if (pinKnocked[8] && !pinKnocked[6] && !pinKnocked[9])
                                {
                                    isSplit = true;
                                }
                                else
                                {
                                    if (pinKnocked[8] && !pinKnocked[7] && !pinKnocked[9])
                                    {
                                        isSplit = true;
                                    }
                                }
                            }
                        }
                    }

                    if (isSplit && ((rollIndex % 2) == 0))
                    {
                        splits++;
                        profile.totalSplits++;
                        if (!gameOver)
                        {
                            resultType = 4;
                        }
                    }

                    bonusRolls--;
                }
            }
        }
        if (bonusRolls < 0)
        {
            bonusRolls = 0;
        }
        // The result screen lasts 393216; if the side panel is hidden it slides in, and laneScroll
        // is pulled up so that the panel's full height fits in 208 rows.
        timer = 393216;
        if ((fadeState2 == BowlingGame.BOWL_FADE_DONE) && !demoMode)
        {
            fadeState2 = BowlingGame.BOWL_FADE_OUT;
            fadeProgress = 65536;
            if ((208 - laneScroll) < game.imgLight.getHeight())
            {
                laneScroll = 208 - game.imgLight.getHeight();
            }
        }
        scoreboardSlide = 65536;
        countdown = 327680;
        state = BowlingGame.GAME_DOLLAR_ANIM;

        // rollScore is pinsPerFrame - pinsLeft: with 7 pins up before the roll and 2 left, it is
        // 5. A miss leaves the slot untouched.
        if (pinsLeft != pinsPerFrame)
        {
            rollScore = (10 - pinsLeft) - (10 - pinsPerFrame);
            frameScores[rollIndex] = rollScore;
            game.checkTargetHit(rollScore);
        }
        else
        {
            game.checkTargetHit(0);
        }
        // Bonus pins go into the odd slot of earlier frames. For X, X, 7: the strike at roll 2
        // adds 10 to slot 1; the 7 at roll 4 adds 7 to slot 3 and, since both earlier frames are
        // strikes, 7 more to slot 1, giving the first frame 10 + 17 = 27.
        int i = rollIndex / 2;
        if (rollIndex != 20)
        {
            if ((rollIndex % 2) == 1)
            {
                // Second roll of a frame
                if ((i > 0) && (frameScores[((i - 1) * 2)] == 10))
                {
                    // Previous frame was a strike: add to its bonus slot
                    frameScores[((i - 1) * 2) + 1] += rollScore;
                }
            }
            else
            {
                // First roll of a frame
                if ((i > 0) && ((frameScores[((i - 1) * 2)] + frameScores[((i - 1) * 2) + 1]) >= 10))
                {
                    // Previous frame was a strike or spare: add this roll to its bonus slot
                    frameScores[((i - 1) * 2) + 1] += rollScore;
                    if ((i > 1) && (frameScores[((i - 2) * 2)] == 10) && (frameScores[((i - 1) * 2)] == 10))
                    {
                        // Two strikes in a row: credit the frame before as well
                        frameScores[((i - 2) * 2) + 1] += rollScore;
                    }
                }
            }
        }
        // A frame ends on a strike or a second roll. In the tenth frame a strike re-racks. Roll 19
        // re-racks on an exact spare, keeps the remaining pins when the two rolls pass 10 (a
        // strike then a partial), and ends the game when open. Roll 20 always ends it.
        if (((rollScore == 10) || ((rollIndex % 2) == 1)) && !gameOver)
        {
            if ((rollIndex == 18) || (rollIndex == 19))
            {
                if (rollScore == 10)
                {
                    queueRoll(true, pinsLeft);
                    return;
                }
                if (rollIndex == 19)
                {
                    if (rollScore + frameScores[(rollIndex - 1)] >= 10)
                    {
                        boolean k = false;
                        if ((rollScore + frameScores[(rollIndex - 1)]) == 10)
                        {
                            k = true;
                        }
                        queueRoll(k, pinsLeft);
                        return;
                    }
                    extraRoll = true;
                    return;
                }
                queueRoll(false, pinsLeft);
                return;
            }

            if (rollIndex == 20)
            {
                extraRoll = true;
                return;
            }

            // A strike on a first roll skips the frame's second slot, so queueRoll's own increment
            // lands on the next frame's first roll.
            if ((rollScore == 10) && ((rollIndex % 2) == 0))
            {
                rollIndex++;
            }
            queueRoll(true, pinsLeft);
            return;
        }

        // A first roll that leaves pins continues the frame with those pins, except that roll 20
        // ends the game.
        if (rollIndex == 20)
        {
            extraRoll = true;
            return;
        }
        queueRoll(false, pinsLeft);
    }

    /**
     * Reduced scoring for screen 38. It updates the strike and spare tallies and bonusRolls and
     * reports rollScore to checkTargetHit, but writes no frameScores and sets no banner beyond
     * "+n". A frame ends on a strike or a second roll, with the same strike skip as scoreRoll and
     * no tenth-frame rules.
     */
    private void scoreRollAlt(int pinsLeft)
    {
        rollScore = 0;
        resultType = 5;

        if (pinsLeft == 0)
        {
            if (rollIndex % 2 == 0)
            {
                strikes++;
                profile.totalStrikes++;
                bonusRolls = 3;
            }
            else
            {
                spares++;
                profile.totalSpares++;
                bonusRolls = 2;
            }
        }
        else if ((pinsLeft == pinsPerFrame) || (pinKnocked[0] && (pinsLeft > 1)))
        {
            bonusRolls--;
        }
        if (bonusRolls < 0)
        {
            bonusRolls = 0;
        }
        timer = 393216;
        if ((fadeState2 == BowlingGame.BOWL_FADE_DONE) && !demoMode)
        {
            fadeState2 = BowlingGame.BOWL_FADE_OUT;
            fadeProgress = 65536;
            if ((208 - laneScroll) < game.imgLight.getHeight())
            {
                laneScroll = 208 - game.imgLight.getHeight();
            }
        }
        scoreboardSlide = 65536;
        countdown = 327680;
        state = BowlingGame.GAME_DOLLAR_ANIM;

        if (pinsLeft != pinsPerFrame)
        {
            rollScore = (10 - pinsLeft) - (10 - pinsPerFrame);
            game.checkTargetHit(rollScore);
        }
        else
        {
            game.checkTargetHit(0);
        }

        boolean frameOver;
        if ((rollScore != 10) && ((rollIndex % 2) != 1))
        {
            frameOver = false;
        }
        else
        {
            if ((rollScore == 10) && ((rollIndex % 2) == 0))
            {
                rollIndex++;
            }
            frameOver = true;
        }
        queueRoll(frameOver, pinsLeft);
    }

    /**
     * Draws 21 target values in a triangle of six rows of 1 to 6 entries; row i sits at y 50 +
     * 15i, with entries 18 pixels apart centred on x 104. Hit targets get two offset
     * strike-through lines. The newest hit, game.hitIndex, gets its lines only once timer is below
     * 344064, which is 49152 into the 393216 display.
     */
    private void drawPinTable(Graphics g)
    {
        g.setClip(0, 0, 208, 208);
        int len = 1;
        int x = 0;
        int y = 0;
        int j = 0;
        int cx = 0;
        int cy = 0;

        int m = 0;
        for (int i = 0; i < 6; i++)
        {
            x = 6 - len;
            y = 50 + (i * 15);
            for (j = 0; j < len; j++)
            {
                cx = 59 + 9 * x;
                cy = y;

                game.drawText(g, (game.targetValues[m]) + "", cx, cy, 17);
                if (game.hitIndex == m)
                {
                    if ((344064 > timer) && (game.targetHit[m]))
                    {
                        g.setColor(16646401);
                        g.drawLine(cx - 6, cy, cx + 6, cy + 12);
                        g.setColor(1);
                        g.drawLine(cx - 6, cy + 1, cx + 6, cy + 13);
                    }
                }
                else
                {
                    if (game.targetHit[m])
                    {
                        g.setColor(16646401);
                        g.drawLine(cx - 6, cy, cx + 6, cy + 12);
                        g.setColor(1);
                        g.drawLine(cx - 6, cy + 1, cx + 6, cy + 13);
                    }
                }
                m++;
                x += 2;
            }
            len++;
        }
    }

    /**
     * Draws the frame at x 160, then the fill clipped from fillTop down, so the visible fill is
     * (65536 - powerMeter)/65536 of its height: for a 100-pixel fill with powerMeter 16384,
     * fillTop is 65 and 75 pixels show. The meter is lowered by half the footer height when
     * topView is set.
     */
    private void drawPowerMeter(Graphics g)
    {
        if (demoMode)
        {
            return;
        }
        int lift = 0;
        if (topView)
        {
            lift = game.imgFooter.getHeight() >> 1;
        }
        // In sceneMode 64 the stored meter value is itself capped at 14745 while drawing.
        if ((sceneMode == 64) && (powerMeter > 14745))
        {
            powerMeter = 14745;
        }
        g.setClip(0, 0, 208, 208);
        g.drawImage(game.imgPowerFrame, 160, 40 + lift, Graphics.LEFT | Graphics.TOP);
        int fillTop = 40 + ((powerMeter * game.imgPowerFill.getHeight()) >> 16) + lift;
        g.setClip(0, fillTop, 208, 40 + game.imgPowerFill.getHeight() - fillTop + lift);
        g.drawImage(game.imgPowerFill, 160, 40 + lift, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * During aiming, draws three markers ahead of the ball at depths 7.5, 5.5 and 4.0. v is
     * derived from yVelocity and ballAccel through FixedMath, and each marker sits at ballX plus v
     * times its depth, truncated to a multiple of 100 and kept at 100%, 90% or 80%. Each draw
     * clips one third of the image strip, centred on the marker, and shifts the image so a
     * different third shows; animPhase decides which marker uses imgDartB.
     */
    private void drawRollingBackdrop(Graphics g)
    {
        if (demoMode)
        {
            return;
        }
        int d = FixedMath.div(393216, -ballAccel);
        d = FixedMath.mul(yVelocity, d);
        int v = FixedMath.div(d, 393216);

        int x = FixedMath.mul(v, 491520);
        x /= 100;
        x *= 100;
        x = ballX + x;

        int y = FixedMath.mul(v, 360448);
        y /= 100;
        y *= 90;
        y = ballX + y;

        int z = FixedMath.mul(v, 262144);
        z /= 100;
        z *= 80;
        z = ballX + z;

        Image imgBack = game.imgDartA;
        int bw = game.imgDartA.getWidth() / 3;
        int bh = game.imgDartA.getWidth() / 6;

        if ((animPhase >= 131072) && (animPhase < 196608))
        {
            imgBack = game.imgDartB;
        }

        projectToScreen(x, 170 * 65536, 491520);
        g.setClip(screenX - bh, screenY, bw, game.imgDartA.getHeight());
        g.drawImage(imgBack, screenX - bh, screenY, Graphics.LEFT | Graphics.TOP);

        imgBack = game.imgDartA;
        if ((animPhase >= 65536) && (animPhase < 131072))
        {
            imgBack = game.imgDartB;
        }

        projectToScreen(y, 170 * 65536, 360448);
        g.setClip(screenX - bh, screenY, bw, game.imgDartA.getHeight());
        g.drawImage(imgBack, screenX - bw - bh, screenY, Graphics.LEFT | Graphics.TOP);

        imgBack = game.imgDartA;
        if (animPhase < 65536)
        {
            imgBack = game.imgDartB;
        }

        projectToScreen(z, 170 * 65536, 262144);
        g.setClip(screenX - bh, screenY, bw, game.imgDartA.getHeight());
        g.drawImage(imgBack, screenX - (bw << 1) - bh, screenY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the footer, the bowler's picture, five frame boxes and the scores for the half of the
     * game that rollIndex is in (frames 1–5 before roll 10, 6–10 after). scoreboardOffset pushes
     * the footer down by that fraction of its height, so 32768 hides half of it. Nothing is drawn
     * in bonus mode.
     */
    public final void drawScoreboard(Graphics ctx, int scoreboardOffset, boolean drawPower)
    {
        if (game.bonusMode)
        {
            return;
        }

        ctx.setClip(0, 0, 208, 208);

        int footerDrop = (game.imgFooter.getHeight() * scoreboardOffset) >> 16;
        int labelY = (208 - game.imgFooter.getHeight() + footerDrop) + 14;

        ctx.drawImage(game.imgFooter, 0, 208 - game.imgFooter.getHeight() + footerDrop, Graphics.LEFT | Graphics.TOP);

        ctx.setClip(0, 0, 208, 208);

        // Draw the bowler's portrait
        if (drawPower)
        {
            // In modeId 48 the picture is chosen by matching profile against game.practiceDude or
            // game.practiceBowl; none is drawn when neither matches or the image is missing.
            if (game.modeId == 48)
            {
                int dv;
                if (game.numberImages[game.cursorA] != null && game.practiceDude == profile)
                {
                    dv = game.cursorA;
                }
                else
                {
                    if (game.numberImages[game.cursorB] != null && game.practiceBowl == profile)
                    {
                        dv = game.cursorB;
                    }
                    else
                    {
                        dv = -1;
                    }
                }
                if (dv >= 0)
                {
                    ctx.drawImage(game.numberImages[dv], 16, 208 - game.imgFooter.getHeight() + footerDrop + 14, Graphics.LEFT | Graphics.TOP);
                }
            }
            else
            {
                int dudeIdx = profile.portrait;

                if (game.numberImages[dudeIdx] != null)
                {
                    ctx.drawImage(game.numberImages[dudeIdx], 16, 208 - game.imgFooter.getHeight() + footerDrop + 14, Graphics.LEFT | Graphics.TOP);
                }
            }
            ctx.setColor(15133420);
            ctx.drawRect(16, 208 - game.imgFooter.getHeight() + footerDrop + 14, 30, 30);
        }

        int scoreRowY = 222 - game.imgFooter.getHeight() + footerDrop + 8;
        ctx.setColor(15133420);

        // Draw five frame boxes
        for (int i = 0; i < 5; i++)
        {
            ctx.drawRect(56 + (28 * i), scoreRowY, 22, 22);
            // In the second half the fifth box is the tenth frame and gets three small cells
            // instead of two.
            if ((rollIndex >= 10) && (i >= 4))
            {
                ctx.drawLine(63 + (28 * i), scoreRowY, 63 + (28 * i), scoreRowY + 11);
                ctx.drawLine(70 + (28 * i), scoreRowY, 70 + (28 * i), scoreRowY + 11);
                ctx.drawLine(56 + (28 * i), scoreRowY + 11, 78 + (28 * i), scoreRowY + 11);
            }
            else
            {
                ctx.drawLine(67 + (28 * i), scoreRowY, 67 + (28 * i), scoreRowY + 11);
                ctx.drawLine(67 + (28 * i), scoreRowY + 11, 78 + (28 * i), scoreRowY + 11);
            }
        }

        // Draw frame numbers
        if (rollIndex < 10)
        {
            // Frames 1-5
            game.sheetSpare.drawFrame(ctx, 1, 67, labelY);
            game.sheetSpare.drawFrame(ctx, 2, 95, labelY);
            game.sheetSpare.drawFrame(ctx, 3, 123, labelY);
            game.sheetSpare.drawFrame(ctx, 4, 151, labelY);
            game.sheetSpare.drawFrame(ctx, 5, 179, labelY);
        }
        else
        {
            // Frames 6-10; 10 is drawn as two digits
            game.sheetSpare.drawFrame(ctx, 6, 67, labelY);
            game.sheetSpare.drawFrame(ctx, 7, 95, labelY);
            game.sheetSpare.drawFrame(ctx, 8, 123, labelY);
            game.sheetSpare.drawFrame(ctx, 9, 151, labelY);
            game.sheetSpare.drawFrame(ctx, 1, 178 - (game.sheetSpare.frameWidth(1) >> 1), labelY);
            game.sheetSpare.drawFrame(ctx, 0, 180 + (game.sheetSpare.frameWidth(0) >> 1), labelY);
        }

        // Draw scores
        int accumulated = 0;
        // Slots up to rollIndex are listed, plus one when the game has ended. Every listed slot
        // adds to the running total even when only the second half is drawn, so the totals shown
        // there include frames 1–5.
        int framesToDraw = (rollIndex + (extraRoll ? 1 : 0));

        for (int frameIdx = 0; frameIdx < framesToDraw; frameIdx++)
        {
            accumulated += frameScores[frameIdx];

            if ((rollIndex < 10) || (frameIdx >= 10))
            {
                int baseX;
                if (rollIndex >= 10)
                {
                    // Second half: rolls 10 and later
                    baseX = (56 + ((((frameIdx - 10) % 2) * 12) + ((frameIdx - 10) / 2) * 28));
                }
                else
                {
                    // First half: rolls 0-9
                    baseX = (56 + (((frameIdx % 2) * 12) + (frameIdx / 2) * 28));
                }

                String str = "";

                // Slot text: X for 10 in a first slot, / when a second slot completes a spare, -
                // for a zero that is not a strike's bonus slot, and the number otherwise. In slots
                // 1–17 the second slot of a strike frame holds bonus pins and stays blank.
                if (frameScores[frameIdx] == 10 && frameIdx % 2 == 0)
                {
                    str = "X";
                }
                else
                {
                    if (frameIdx % 2 == 1 && (frameScores[frameIdx] + frameScores[(frameIdx - 1)]) >= 10 && frameScores[(frameIdx - 1)] < 10)
                    {
                        str = "/";
                    }
                    else
                    {
                        if ((frameIdx == 0 && frameScores[frameIdx] == 0) || (frameIdx > 0 && frameScores[frameIdx] == 0 && (frameScores[(frameIdx - 1)] != 10 || (frameIdx - 1) % 2 != 0)))
                        {
                            str = "-";
                        }
                        else
                        {
                            if ((frameIdx > 0) && (frameIdx < 18))
                            {
                                if ((frameScores[(frameIdx - 1)] != 10) || ((frameIdx - 1) % 2 != 0))
                                {
                                    str = str + frameScores[frameIdx];
                                }
                            }
                            else
                            {
                                str = str + frameScores[frameIdx];
                            }
                        }
                    }
                }

                ctx.setClip(0, 0, 208, 208);

                // The tenth frame's total includes the third roll once it has been taken.
                if ((frameIdx == 19) && (rollIndex == 20))
                {
                    accumulated += frameScores[20];
                }

                // Running totals print under each second slot.
                if (frameIdx % 2 == 1)
                {
                    String s = (accumulated + "");
                    game.smallFont.drawString(ctx, s, baseX, scoreRowY + 16, 3, 1, (byte) 0);
                }

                // Tenth-frame slots 18–20 print in the three small cells at x 171, 179 and 187;
                // any 10 there shows as X, and an empty third roll is left blank.
                if (frameIdx >= 18)
                {
                    if (frameScores[frameIdx] == 10)
                    {
                        str = "X";
                    }
                    if (frameIdx == 20 && frameScores[20] == 0)
                    {
                        str = "";
                    }

                    game.smallFont.drawString(ctx, str, 171 + (frameIdx - 18) * 8, scoreRowY + 5, 3, 1, (byte) 0);
                }
                else
                {
                    game.smallFont.drawString(ctx, str, baseX + 5, scoreRowY + 5, 3, 1, (byte) 0);
                }
            }
        }
    }
    /**
     * Sideways velocity at the first pin contact of the roll; see needsBaseline.
     */
    int baseVelocity;
    /**
     * Direction of bobCounter in state 19, +1 or -1.
     */
    int blinkDir;
    /**
     * Updates left before an erratic bowler's nextSwing is re-rolled.
     */
    int blinkTimer;
    /**
     * State and phase codes. Values repeat across groups (16, 32, 48), but each group is only
     * compared against its own field: GAME_ against state, BALL_ against ballState, BOWL_ against
     * fadeState2.
     */
    public static final int GAME_LANE_SLIDE = 1;
    public static final int GAME_PIN_FALL = 19;
    public static final int GAME_AIMING = 9;
    public static final int GAME_THROWING = 16;
    public static final int GAME_DOLLAR_ANIM = 20;
    public static final int GAME_FRAME_NUM = 8;
    public static final int BALL_ON_LANE = 16;
    public static final int BOWL_FADE_OUT = 16;
    public static final int BOWL_FADE_DONE = 48;
    public static final int BALL_MOVING = 32;
    public static final int BOWL_FADE_IN = 32;
    public static final int BALL_ROLLING = 48;
}
