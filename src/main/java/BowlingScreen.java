/*
 * Runs bowling throws one after another as a state machine on the int field state: handleKey
 * reacts to presses, update advances timers, the aim sweep, the power meter and the ball each
 * tick, and paint draws whatever state and subState select. A throw first rolls in a perspective
 * lane view (subState 16), which project maps from 16.16 coordinates to screen pixels. Once ballZ
 * passes 458752, update moves the ball onto a top-down pin deck (subState 32, ballPhase 48) and
 * runs updatePhysics every tick. When the ball is past the deck and every pin velocity is 0, the
 * pins left are booked and scheduleRound is called: recordThrow handles this when view.gameState
 * is 38, and recordFrameThrow handles every other case. During the result pause scheduleRound only
 * stores its arguments, and advanceTurn or the state 23 pause replays them with state set to 19 so
 * that startRound racks the next throw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The bowling screen: the 3D lane, ball throwing, pin knock-down physics and scoring.
 * Drawn each frame by {@link #paint}; {@link #update} advances camera, physics and state.
 * Positions, speeds and timers are 16.16 fixed-point values.
 */
public final class BowlingScreen {
  /**
   * Skill values (spin, weight, slot, control, strength, level, power, isPro) shape each throw,
   * and the strike, spare, split, high-score and games-played counters are written back into it.
   */
  PlayerState stats;

  boolean hitWall;
  boolean showTip;
  boolean roundEnded;
  /**
   * When false, the lane camera's offsetY is eased toward -983040 in states 8, 9 and 19, and the
   * scoreboard is drawn without the slideIn offset.
   */
  boolean hasBanner = true;
  /**
   * Demo mode: handleKey ignores everything except -6 on the lane view, state 8 aims by itself
   * through targetPan and launchDrop, and the meter, roll markers and banner are not drawn.
   */
  boolean attract;
  /**
   * pendingFullRack and pendingPinsLeft hold the arguments of a scheduleRound call made during a
   * result pause, replayed by advanceTurn or by the state 23 pause.
   */
  boolean pendingFullRack;
  /**
   * Set by startRound and cleared at the first ball-pin contact, so sound 2 plays at most once per
   * throw.
   */
  boolean pendingSound;
  boolean needsReset;
  /**
   * Set by startFinishing for a single throw at the current rack; results then show only the '+N'
   * display, and advanceTurn leaves this screen afterwards.
   */
  boolean finishing;
  /**
   * Recomputed by every startRound as gameMode 32 outside demo; state 5 clears it after showing
   * its message at frameIndex 10 or 20.
   */
  boolean bonusAllowed;
  /**
   * active marks pins on the deck; scored marks pins touched by the ball or another pin, which
   * count as down and are drawn lying however little they moved.
   */
  boolean[] active = new boolean[10];
  boolean[] scored = new boolean[10];
  /**
   * Sideways camera offset added to every projected x; in state 8 it changes opposite to ballX, so
   * the lane and the ball shift against each other while aiming.
   */
  int tilt;
  /**
   * jitterX and jitterY shake the camera while burst decays in state 19; offsetY shifts every
   * projected y.
   */
  int jitterX;
  int offsetY;
  int jitterY;
  /**
   * Projection scale, 65536 (1.0) after startRound.
   */
  int scale;
  /**
   * Kept as long because project multiplies a 16.16 coordinate by scale before dividing by z: a y
   * of 170 << 16 = 11141120 times 65536 is about 7.3e11, far past the int range.
   */
  long projX;
  long projY;
  GameScreen view;
  int activeCount = 10;
  /**
   * Sideways speed added to ballSpeedX late in the lane roll and on every deck physics step; its
   * sign is set by the first spin press and cannot flip.
   */
  int swing;
  /**
   * Depth the ball starts at: 135000 in demo, 150000 otherwise. Wind-up ends 20000 below it, and
   * the lane ball frame is measured from it.
   */
  int startZ;
  /**
   * In state 9 this sweeps back and forth as the aim; the value it holds at the press becomes the
   * throw's sideways speed, to which randomizeDrop adds an error.
   */
  int ballSpeedX;
  int contactSpeedX;
  /**
   * +1 or -1: the current sweep direction in state 9, flipped at each end of the ±8519680 range.
   */
  int direction;
  /**
   * Negative while rolling: on the lane ballZ -= ballSpeedY·dt grows toward 458752, and on the
   * deck ballY falls toward -458752.
   */
  int ballSpeedY;
  /**
   * On the lane ballX is the sideways offset in 16.16, ballY a plain height of 170 shifted to
   * 16.16 when projected, and ballZ the depth; on the deck ballX and ballY are screen pixels in
   * 16.16.
   */
  int ballX;
  int ballY;
  int ballZ;
  /**
   * Counts updates between rerolls of wobble for a pro player, giving a new value every 2 updates.
   */
  int blinkTimer;
  /**
   * Pins felled by the last throw, activeCount minus pinsLeft, or 0 when none fell.
   */
  int roundScore;
  /**
   * Cycles from 0 to 196608 in state 9 and picks which of the three roll markers is lit.
   */
  int angle;
  int messageId;
  /**
   * Sum of all 21 frameScores slots, added in finishGame and cleared only by newGame.
   */
  int totalScore;
  int bannerY;
  /**
   * 16 before release, 32 while rolling on the lane, 48 once on the pin deck; update dispatches on
   * it after the state switch.
   */
  int ballPhase;
  /**
   * Countdown used by state 5 before moving on; set to 327680 (5.0) by the booking methods and by
   * startRound outside demo.
   */
  int stateTimer;
  /**
   * Character panel cycle in states 3 and 25: 16 slides in over fadeTime 65536, 48 holds, 32
   * slides out and 64 is done.
   */
  int fadeState;
  int fadeTime;
  /**
   * Banner slide: 16 slides in from the left until fadeValue drops below 0 and then becomes 64,
   * which keeps it shown; 32 slides it out and then becomes 48, which hides it.
   */
  int fadeMode;
  int fadeValue;
  /**
   * 16 draws the perspective lane, 32 the top-down pin deck.
   */
  int subState;
  int state;
  /**
   * Intro countdown from 65536: state 1 lowers it by dtMs per update and state 2 by twice that.
   */
  int pace;
  /**
   * Power meter result: 0 idle, 16 running, then 32 for a stop in 16384..24576, 48 above that
   * range and 64 below it.
   */
  int dropState;
  /**
   * Result display picked by the booking methods: 1 strike, 2 spare, 3 nothing felled, 4 split, 5
   * plain '+N'.
   */
  int resultKind;
  /**
   * Result pause countdown, 262144 (4.0) after each throw; a key press can cut it short once it
   * falls below 245760.
   */
  int pauseTimer;
  /**
   * State 4 character slide: flashState 1 lowers flashValue from 65536 to 0, 2 raises it back and
   * 0 is done.
   */
  int flashState;
  int flashValue;
  /**
   * Scoreboard drop as a 16.16 fraction of the panel height: 0 shows it fully, 65536 pushes it out
   * of view and 32768 leaves half showing.
   */
  int slideIn;
  int bobDir = 1;
  int pendingPinsLeft;
  /**
   * Demo aim target for tilt: (|random % 131072| - 65536)·10, so it lies within -655360..655350.
   */
  int targetPan;
  /**
   * Meter level from 0 to 65536; a lower value gives a faster ball in randomizeDrop and a fuller
   * bar in drawPowerMeter.
   */
  int dropHeight;
  int dropDir = 1;
  /**
   * Tutorial count of meter returns to the top; at 2 the meter stops moving.
   */
  int bounces;
  /**
   * Screen point the projection is centred on, (64, 60) after startRound; screenX and screenY
   * receive project's result.
   */
  int originX;
  int originY;
  int screenX;
  int screenY;
  /**
   * Depth computed by computeFieldScale for each lane strip.
   */
  int fieldScale;
  /**
   * One slot per ball: slots 2f and 2f+1 belong to frame f+1 for f 0..8, and slots 18..20 to the
   * tenth frame. A strike's unused second slot and a spare's second slot collect later bonus pins,
   * so a frame scores the sum of its two slots.
   */
  int[] frameScores = new int[21];
  /**
   * Camera shake amount after a below-16384 meter stop; it decays by 4·dtMs per update in state
   * 19.
   */
  int burst;
  int spareCount;
  int blinkPhase;
  int splitCount;
  int pendingBonus;
  int strikeCount;
  /**
   * Index of the current slot in frameScores, 0..20; a strike on an even slot also skips the odd
   * slot after it.
   */
  int frameIndex;
  /**
   * Ball sprite offset in pixels: a random walk in state 8 that eases back in state 16.
   */
  int shakeX;
  int shakeY;
  /**
   * Eight (x, y) offsets in 16.16 pixels, one per lying direction, filled by startRound.
   */
  int[] offsetTable = new int[16];
  int[] dirTable = new int[16];
  /**
   * x, y pairs per pin in 16.16 deck pixels, reset to the rack layout by startRound.
   */
  int[] positions = new int[20];
  /**
   * Rotation per pin in 16.16; the integer part mod 8 picks the lying direction used for drawing
   * and for the contact offset.
   */
  int[] angles = new int[10];
  /**
   * Spin rate per pin, added to angles each step and cut to a sixteenth afterwards.
   */
  int[] angularVel = new int[10];
  /**
   * x, y velocity pairs per pin, damped on every physics step and clamped after every contact.
   */
  int[] velocities = new int[20];
  /**
   * Speed factor for the power meter (state 16) and the aim sweep (state 9), set from stats.power
   * or rerolled for pro players.
   */
  int wobble;
  /**
   * Text drawn by drawStatusLine in states 3 and 25.
   */
  String message = "";

  /**
   * Creates the screen and sets up the first rack.
   */
  public BowlingScreen(GameScreen view) {
    // stats is still null here and must be supplied by setStats before update, paint or handleKey
    // read it; startRound reads only view.
    this.view = view;
    this.startRound(true, true);
  }

  /**
   * Handles keypad input: starts/skips the round, moves the power bar, aims the ball. Many keys
   * depend on the current {@link #state}.
   */
  public final void handleKey(int key) {
    // This first switch also runs in demo mode: any key in state 5 skips the wait, and -5, -6 or
    // KEY_NUM5 during a result pause zeroes pauseTimer once 16384 of its 262144 have passed, so
    // the next update with dtMs above 0 ends the pause.
    switch (this.state) {
      case 5:
        this.state = 6;
        break;
      case 20:
      case 23:
        if ((key == -5 || key == -6 || key == Canvas.KEY_NUM5) && this.pauseTimer < 245760) {
          this.pauseTimer = 0;
        }
        break;
      default:
        break;
    }

    // In demo mode the only input is -6 while the lane is shown, and it ends the throw at once.
    // Each untouched pin falls with a chance of threshold percent (level 3 gives 54), and the
    // result is booked as a frame throw.
    if (this.attract) {
      if (key == -6 && this.subState == 16) {
        this.view.soundManager.stop();
        this.ballPhase = 48;
        this.subState = 32;
        this.state = 20;
        this.pauseTimer = 262144;
        int remaining = 0;
        int threshold = 33 + this.view.bowlers[0].stats.level * 7;
        for (int i = 0; i < 10; ++i) {
          if (!this.scored[i] && Math.abs(this.view.random.nextInt()) % 100 < threshold) {
            this.scored[i] = true;
            // A random angle within ±239599 has an integer part of -4..3, which the deck view
            // turns into a lying direction.
            this.angles[i] = this.view.random.nextInt() % 239600;
          }

          if (!this.scored[i]) {
            ++remaining;
          }
        }

        // Demo results are always booked through recordFrameThrow, whatever view.gameState is.
        this.recordFrameThrow(remaining);
      }
      return;
    }

    switch (this.state) {
      case 3:
      case 25: {
        if (key != -5 && key != -6 && key != Canvas.KEY_NUM5) {
          break;
        }

        if (!this.attract) {
          // When rowTable[0] lines of 14 px are taller than clipHeight, endY is negative and each
          // -5 or KEY_NUM5 press scrolls 14 px until textScroll reaches endY; only the press after
          // that goes on. Example: clipHeight 28 and 4 lines give endY -28, so presses scroll to
          // -14, then to -28, and the third one closes the panel. Key -6 skips the scrolling.
          int endY;
          if ((key == Canvas.KEY_NUM5 || key == -5)
              && (endY = this.view.clipHeight - this.view.rowTable[0] * 14) < 0) {
            if (this.view.textScroll > endY) {
              this.view.textScroll -= 14;
              return;
            }

            this.view.textScroll = endY;
          }

          // A press starts the slide-out only while the panel is held (48); presses during the
          // slide-in do nothing but scroll.
          if (this.fadeState == 48) {
            this.fadeState = 32;
            this.fadeTime = 65536;
          }
        }
        return;
      }

      case 7: {
        if (key != -5 && key != -6 && key != Canvas.KEY_NUM5) {
          break;
        }

        // Any of the three keys leaves this message for the character panel of state 3.
        this.state = 3;
        return;
      }

      case 8: {
        if (key != -5 && key != -6 && key != Canvas.KEY_NUM5) {
          break;
        }

        // Tutorial on the aim state: in hintMode 16 each press advances aimStep, and the third
        // press switches hintMode to 80; the press after that moves to the meter (state 16) with
        // hintMode 32.
        if (this.view.isTutorialMode) {
          int y;
          if ((key == Canvas.KEY_NUM5 || key == -5)
              && (y = this.view.clipHeight - this.view.rowTable[0] * 14) < 0) {
            if (this.view.textScroll > y) {
              this.view.textScroll -= 14;
              return;
            }

            this.view.textScroll = y;
          }

          if (this.view.hintMode == 16) {
            ++this.view.aimStep;
            if (this.view.aimStep == 3) {
              this.view.hintMode = 80;
            }
          } else {
            this.state = 16;
            this.view.hintMode = 32;
            this.view.aimStep = 0;
          }

          this.view.textScroll = 0;
          break;
        }

        // The meter always starts full at 65536 and running.
        this.state = 16;
        this.dropHeight = 65536;
        this.dropState = 16;
        return;
      }

      case 9: {
        if (key != -5 && key != -6 && key != Canvas.KEY_NUM5) {
          break;
        }

        if (this.view.isTutorialMode) {
          int y;
          if ((key == Canvas.KEY_NUM5 || key == -5)
              && (y = this.view.clipHeight - this.view.rowTable[0] * 14) < 0) {
            if (this.view.textScroll > y) {
              this.view.textScroll -= 14;
              return;
            }

            this.view.textScroll = y;
          }

          // Tutorial sequence on the sweep: hintMode 48 counts two presses to reach 80, the next
          // press sets 49, and a press in 49 releases the throw, ends the tutorial and saves the
          // game.
          if (this.view.hintMode == 49) {
            this.state = 18;
            this.view.hintMode = 0;
            this.view.isTutorialMode = false;
            this.view.saveGame();
          }

          if (this.view.hintMode == 80) {
            this.view.aimStep = 0;
            this.view.hintMode = 49;
          } else {
            if (this.view.hintMode != 48) {
              this.view.textScroll = 0;
              break;
            }

            ++this.view.aimStep;
            if (this.view.aimStep == 2) {
              this.view.hintMode = 80;
            }
          }
        } else {
          // Outside the tutorial one press releases the wind-up, keeping whatever ballSpeedX the
          // sweep has reached.
          this.state = 18;
        }
        return;
      }

      case 16: {
        if (key != -5 && key != -6 && key != Canvas.KEY_NUM5) {
          break;
        }

        if (this.view.isTutorialMode) {
          int y;
          if ((key == Canvas.KEY_NUM5 || key == -5)
              && (y = this.view.clipHeight - this.view.rowTable[0] * 14) < 0) {
            if (this.view.textScroll > y) {
              this.view.textScroll -= 14;
              return;
            }

            this.view.textScroll = y;
          }

          // Tutorial on the meter: hintMode 32 needs two presses to reach 80 and restarts the
          // bounce count, 17 goes straight back to 80, and a press in 80 moves on to the sweep
          // with hintMode 48.
          if (this.view.hintMode == 80) {
            this.state = 9;
            this.view.hintMode = 48;
            this.view.aimStep = 0;
          } else if (this.view.hintMode == 32) {
            ++this.view.aimStep;
            if (this.view.aimStep == 2) {
              this.view.hintMode = 80;
              this.bounces = 0;
            }
          } else if (this.view.hintMode == 17) {
            this.view.hintMode = 80;
            this.bounces = 0;
          }

          this.view.textScroll = 0;
          // In the tutorial a stop below 16384 is refused, and the meter stays in state 16 with
          // hintMode 17.
          if (this.dropHeight < 16384) {
            this.view.hintMode = 17;
            this.view.aimStep = 0;
            this.state = 16;
          }
        } else {
          // Example: a stop at 20000 gives dropState 32 and one at 30000 gives 48. A stop at 10000
          // gives 64, which skips the sweep and goes straight to wind-up with a random ballSpeedX
          // of ±16384000, a camera burst and the banner sliding out.
          this.state = 9;
          if (this.dropHeight >= 16384 && this.dropHeight <= 24576) {
            this.dropState = 32;
          } else if (this.dropHeight < 16384) {
            this.dropState = 64;
          } else {
            this.dropState = 48;
          }

          if (this.dropState == 64) {
            this.state = 18;
            this.ballSpeedY = -262144;
            this.ballSpeedX =
                (Math.abs(this.view.random.nextInt()) % 2 > 0 ? 16384000 : -16384000);
            this.fadeMode = 32;
            this.fadeValue = 65536;
            this.burst = 65536;
          }
        }

        // randomizeDrop sets ballSpeedY from dropHeight, replacing the -262144 set above, and adds
        // the sideways error; it runs again when state 18 ends outside demo.
        this.randomizeDrop();
        return;
      }

      case 19: {
        // Spin input counts only while the ball rolls on the lane and has not met a wall.
        if (this.ballPhase == 32 && !this.hitWall) {
          // Spin can only be added while the ball is still near the foul line.
          if (!this.attract && this.ballZ < 236450 + 24700 * this.stats.spin) {
            // Spin can only grow in the direction it already has. Each press adds 51200 + ((9 -
            // spin) << 13), e.g. 51200 at skill 9 and 124928 at skill 0. The window ends at
            // ballZ 236450 + 24700 × spin, which is 458750 at skill 9, just below the
            // 458752 where the deck view starts.
            if ((key == -3 || key == Canvas.KEY_NUM4) && this.swing <= 0) {
              this.swing -= 51200 + (9 - this.stats.spin << 13);
            }

            if ((key == -4 || key == Canvas.KEY_NUM6) && this.swing >= 0) {
              this.swing += 51200 + (9 - this.stats.spin << 13);
            }
          }
        }
        break;
      }

      default:
        break;
    }
  }

  /**
   * Called once per update while the ball is on the deck in state 19; update keeps calling it
   * until the ball is past the top and all pin velocities are exactly 0.
   */
  private void updatePhysics(int dtMs) {
    // One step of the pin deck. It moves the ball and the pins, damps the pins, then resolves
    // ball-pin and pin-pin contacts. Deck coordinates are 16.16 pixels, and the ball travels up
    // the screen because ballSpeedY is negative.
    this.ballSpeedX += this.swing;
    this.ballX += FixedMath.mul(this.ballSpeedX, dtMs);
    this.ballY += FixedMath.mul(this.ballSpeedY, dtMs);
    // Past -458752 (7 px above the deck's top edge) the ball stops while the pins keep moving.
    if (this.ballY < -458752) {
      this.ballSpeedX = 0;
      this.ballSpeedY = 0;
    }

    for (int pin = 0; pin < 10; ++pin) {
      if (this.active[pin]) {
        this.positions[pin * 2] += FixedMath.mul(this.velocities[pin * 2], dtMs);
        this.positions[pin * 2 + 1] += FixedMath.mul(this.velocities[pin * 2 + 1], dtMs);
        // Sideways speed halves each step. Forward speed halves when moving down the screen but
        // keeps 70% when moving up, so struck pins carry further away from the ball. Example: vy
        // -1000000 becomes -700000, then -490000, while vy 1000000 becomes 500000. Integer
        // division brings every speed to exactly 0 in the end, which update waits for.
        this.velocities[pin * 2] /= 2;
        if (this.velocities[pin * 2 + 1] >= 0) {
          this.velocities[pin * 2 + 1] = this.velocities[pin * 2 + 1] / 2;
        } else {
          this.velocities[pin * 2 + 1] = this.velocities[pin * 2 + 1] * 7 / 10;
        }
        this.angles[pin] += FixedMath.mul(this.angularVel[pin], dtMs);
        // Spin falls to a sixteenth each step, so a contact turns the pin only briefly.
        this.angularVel[pin] /= 16;
      }
    }

    // Ball against pins.
    for (int pin = 0; pin < 10; ++pin) {
      if (this.active[pin]) {
        int dx = this.positions[pin * 2] - this.ballX;
        int dy = this.positions[pin * 2 + 1] - this.ballY;
        int d2;
        // The ±40 px box test (2621440) rules out distant pins before squaring; a contact needs a
        // centre distance of at most 11 px (720896).
        if (Math.abs(dx) <= 2621440 && Math.abs(dy) <= 2621440
            && (d2 = FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy))
                <= FixedMath.mul(720896, 720896)) {
          // State 18 raises needsReset on every wind-up step, so contactSpeedX captures the ball's
          // sideways speed at its first pin contact of the throw. Later deflections keep ballSpeedX
          // within 20 px (1310720) of it.
          if (this.needsReset) {
            this.needsReset = false;
            this.contactSpeedX = this.ballSpeedX;
          }

          // The normal points from the ball to the pin, so the pin is pushed away along it; speed
          // is the ball's speed capped at 10000000.
          int dist = FixedMath.sqrt(d2);
          int nx = FixedMath.div(dx, dist);
          int ny = FixedMath.div(dy, dist);
          int speed = FixedMath.sqrt(
              FixedMath.mul(this.ballSpeedX, this.ballSpeedX)
                  + FixedMath.mul(this.ballSpeedY, this.ballSpeedY));
          if (speed > 10000000) {
            speed = 10000000;
          }

          int hitX = FixedMath.mul(nx, speed);
          int hitY = FixedMath.mul(ny, speed);
          // A slower ball (ballSpeedY above -9100000) gives a quarter of the sideways and half of
          // the forward impulse. A faster one doubles both.
          if (this.ballSpeedY > -9100000) {
            this.velocities[pin * 2] += hitX >> 2;
            this.velocities[pin * 2 + 1] += hitY >> 1;
          } else {
            this.velocities[pin * 2] += hitX << 1;
            this.velocities[pin * 2 + 1] += hitY << 1;
          }

          // A ball passing on the pin's left spins it positive and on its right negative; a
          // dead-centre contact adds no spin.
          if (this.ballX < this.positions[pin * 2]) {
            this.angularVel[pin] += speed >> 3;
          }

          if (this.ballX > this.positions[pin * 2]) {
            this.angularVel[pin] -= speed >> 3;
          }

          // Shifts bind looser than + and -, so this is (hitX * (10000000 - speed) / 5 + ((9 -
          // weight) << 16)) >> 3, the product in 16.16. A lower weight adds a larger push.
          this.ballSpeedX +=
              FixedMath.mul(hitX, 10000000 - speed) / 5 + (9 - this.stats.weight << 16) >> 3;
          // Worked number for the push above: with hitX 0 and weight 5 the added term is (4 << 16)
          // >> 3 = 32768 on every contacting step.
          if (this.ballSpeedX < -1310720 + this.contactSpeedX) {
            this.ballSpeedX = -1310720 + this.contactSpeedX;
          }

          if (this.ballSpeedX > 1310720 + this.contactSpeedX) {
            this.ballSpeedX = 1310720 + this.contactSpeedX;
          }

          // Pin speeds after a ball hit are clamped to ±30 px sideways (1966080) and to -200..+50
          // px forward (-13107200, 3276800).
          if (this.velocities[pin * 2] < -1966080) {
            this.velocities[pin * 2] = -1966080;
          }

          if (this.velocities[pin * 2] > 1966080) {
            this.velocities[pin * 2] = 1966080;
          }

          if (this.velocities[pin * 2 + 1] < -13107200) {
            this.velocities[pin * 2 + 1] = -13107200;
          }

          if (this.velocities[pin * 2 + 1] > 3276800) {
            this.velocities[pin * 2 + 1] = 3276800;
          }

          // Any contact marks the pin as down for scoring and drawing, however little it moves.
          this.scored[pin] = true;
          if (this.pendingSound) {
            this.pendingSound = false;
            this.view.soundManager.play((byte) 2, 1);
          }
        }
      }
    }

    // Pins against pins; fallen pins are offset by their lying direction.
    for (int pin = 0; pin < 10; ++pin) {
      if (this.active[pin]) {
        int sdy1 = 0;
        int sdx1 = 0;
        if (this.scored[pin]) {
          // Java's % keeps the sign, so a negative angle is wrapped: angle -65536 gives -1, which
          // becomes 7.
          int dir = (this.angles[pin] >> 16) % 8;
          if (dir < 0) {
            dir += 8;
          }

          sdx1 = this.offsetTable[dir * 2];
          sdy1 = this.offsetTable[dir * 2 + 1];
        }

        for (int target = 0; target < 10; ++target) {
          if (this.active[target] && pin != target) {
            int sdy2 = 0;
            int sdx2 = 0;
            if (this.scored[target]) {
              int dir = (this.angles[target] >> 16) % 8;
              if (dir < 0) {
                dir += 8;
              }

              sdx2 = this.offsetTable[dir * 2];
              sdy2 = this.offsetTable[dir * 2 + 1];
            }

            // Each pair is visited twice, once from each side; a contact needs at most 8 px
            // (524288) between the offset centres.
            int dx = this.positions[pin * 2] + sdx1 - (this.positions[target * 2] + sdx2);
            int dy = this.positions[pin * 2 + 1] + sdy1
                - (this.positions[target * 2 + 1] + sdy2);
            int d2;
            if (Math.abs(dx) <= 2621440 && Math.abs(dy) <= 2621440
                && (d2 = FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy))
                    <= FixedMath.mul(524288, 524288)) {
              int dist = FixedMath.sqrt(d2);
              int nx = FixedMath.div(dx, dist);
              int ny = FixedMath.div(dy, dist);
              // The impulse uses the target's speed along the normal from target to pin; it is
              // added to the pin and taken from the target.
              int speed = FixedMath.sqrt(
                  FixedMath.mul(this.velocities[target * 2], this.velocities[target * 2])
                      + FixedMath.mul(this.velocities[target * 2 + 1],
                          this.velocities[target * 2 + 1]));
              int hitX = FixedMath.mul(nx, speed);
              int hitY = FixedMath.mul(ny, speed);
              this.velocities[pin * 2] += hitX;
              this.velocities[pin * 2 + 1] += hitY;
              this.velocities[target * 2] -= hitX;
              this.velocities[target * 2 + 1] -= hitY;
              if (this.positions[target * 2] < this.positions[pin * 2]) {
                this.angularVel[pin] += speed >> 3;
              }

              if (this.positions[target * 2] > this.positions[pin * 2]) {
                this.angularVel[pin] -= speed >> 3;
              }

              if (this.velocities[pin * 2] < -1966080) {
                this.velocities[pin * 2] = -1966080;
              }

              if (this.velocities[pin * 2] > 1966080) {
                this.velocities[pin * 2] = 1966080;
              }

              // Pin-pin hits clamp forward speed to -100 px (-6553600), half the ball-hit limit.
              if (this.velocities[pin * 2 + 1] < -6553600) {
                this.velocities[pin * 2 + 1] = -6553600;
              }

              if (this.velocities[pin * 2 + 1] > 3276800) {
                this.velocities[pin * 2 + 1] = 3276800;
              }

              if (this.velocities[target * 2] < -1966080) {
                this.velocities[target * 2] = -1966080;
              }

              if (this.velocities[target * 2] > 1966080) {
                this.velocities[target * 2] = 1966080;
              }

              if (this.velocities[target * 2 + 1] < -6553600) {
                this.velocities[target * 2 + 1] = -6553600;
              }

              if (this.velocities[target * 2 + 1] > 3276800) {
                this.velocities[target * 2 + 1] = 3276800;
              }

              this.scored[pin] = true;
              this.scored[target] = true;
            }
          }
        }

        // Deck side walls at 17 px (1114112) and 111 px (7274496) stop a pin's sideways motion;
        // update applies the same limits to the ball.
        if (this.positions[pin * 2] < 1114112) {
          this.positions[pin * 2] = 1114112;
          this.velocities[pin * 2] = 0;
        }

        if (this.positions[pin * 2] > 7274496) {
          this.positions[pin * 2] = 7274496;
          this.velocities[pin * 2] = 0;
        }
      }
    }
  }

  /**
   * Demo throw: aims at a pin and releases the ball with a random power and spread.
   */
  private void launchDrop() {
    // Odd frames aim at the first untouched pin (pin 0 if none), even frames at pin frameIndex %
    // 10. dropHeight falls in 10000 to 59999 and ballSpeedY in -170000 to -289999.
    int i = 0;
    if (this.frameIndex % 2 != 0) {
      for (int sr = 0; sr < 10; ++sr) {
        if (!this.scored[sr]) {
          i = sr;
          break;
        }
      }
    } else {
      i = this.frameIndex % 10;
    }

    this.dropHeight = Math.abs(this.view.random.nextInt() % 50000) + 10000;
    // Demo throws start at height 170 and at the demo startZ of 135000.
    this.ballY = 170;
    this.ballZ = 135000;
    // ballSpeedY is set here because state 18 skips randomizeDrop in demo.
    this.ballSpeedY = -(Math.abs(this.view.random.nextInt() % 120000) + 170000);
    // The 4194304 removes the 64 px that is added when the ball enters the deck. The random error
    // vanishes at slot 9.
    this.ballSpeedX = FixedMath.mul(
        (this.positions[i * 2] - this.ballX - 4194304) / 7, Math.abs(this.ballSpeedY));
    this.ballSpeedX += this.view.random.nextInt() % 196608 * (9 - this.stats.slot);
    this.state = 18;
  }

  /**
   * Renders the lane, pins, ball and screen chrome for the current state.
   */
  public final void paint(Graphics g) {
    switch (this.subState) {
      case 16: {
        // Places the lane back image at the projected point for depth 589824 (9.0), the same depth
        // the standing pins use below.
        this.project(0, 170 << 16, 589824);
        g.drawImage(
            this.view.imgLaneBack, this.screenX, this.screenY, Graphics.BOTTOM | Graphics.HCENTER);

        // 64 strips of imgLaneStrip are drawn, each clipped to a 3 px band at its projected y (or
        // to what is left above y 160) and drawn 2·ii px higher, so each band shows its own row.
        // computeFieldScale gives a depth of 11141120 / (ii·3/2 + 18): 618951 for ii 0 and 337609
        // for ii 10, so larger ii lies nearer and lower on screen.
        for (int ii = 0; ii < 64; ++ii) {
          this.computeFieldScale(ii * 3 / 2, -18, 170);
          this.project(0, 170 << 16, this.fieldScale);
          if (this.screenY + 3 > 160) {
            if (this.screenY < 160) {
              g.setClip(0, this.screenY, 128, 160 - this.screenY);
            }
          } else {
            g.setClip(0, this.screenY, 128, 3);
          }

          g.drawImage(
              this.view.imgLaneStrip,
              this.screenX,
              this.screenY - ii * 2,
              Graphics.TOP | Graphics.HCENTER);
        }

        this.project(0, 170 << 16, 589824);

        // Pins are drawn from 9 down to 0 so the front pin lands on top; the 2 px clip and the
        // image shift of 2r show columns 2r and 2r+1 of imgLanePin for pin r.
        for (int r = 9; r >= 0; --r) {
          if (!this.scored[r] && this.active[r]) {
            g.setClip(this.screenX + this.view.pinOffsets[r], this.screenY - 7, 2, 13);
            g.drawImage(
                this.view.imgLanePin,
                this.screenX + this.view.pinOffsets[r] - r * 2,
                this.screenY - 1,
                Graphics.VCENTER | Graphics.LEFT);
          }
        }

        this.project(this.ballX, this.ballY << 16, this.ballZ);
        int i = 0;
        // The ball frame grows in ten equal ballZ steps from startZ to 458752. Example: with
        // startZ 150000, k is 30875, so ballZ 200000 picks frame 1.
        int k = (458752 - this.startZ) / 10;
        for (int step = 10; step >= 1; --step) {
          if (this.ballZ > this.startZ + k * step) {
            i = step;
            break;
          }
        }

        // In state 8 the ball wanders by up to 1 px per axis whenever drawStateTimer/100 is a
        // multiple of 3, held within x -3..3 and y 0..6; in state 16 it steps back toward (0, 5).
        if (this.state == 8 && !this.attract) {
          if (this.view.drawStateTimer / 100L % 3L == 0L) {
            this.shakeX += this.view.random.nextInt() % 2;
            this.shakeY += this.view.random.nextInt() % 2;
            if (this.shakeX > 3) {
              this.shakeX = 3;
            }

            if (this.shakeY > 6) {
              this.shakeY = 6;
            }

            if (this.shakeX < -3) {
              this.shakeX = -3;
            }

            if (this.shakeY < 0) {
              this.shakeY = 0;
            }
          }
        } else if (this.state == 16 && !this.attract) {
          if (this.shakeX > 0) {
            --this.shakeX;
          }

          if (this.shakeX < 0) {
            ++this.shakeX;
          }

          if (this.shakeY > 5) {
            --this.shakeY;
          }

          if (this.shakeY < 5) {
            ++this.shakeY;
          }
        }

        this.view.sprBall.drawFrame(
            g,
            i,
            this.screenX + this.shakeX,
            this.screenY - (this.view.sprBall.getFrameHeight(0) >> 1) + this.shakeY);
        // The scoreboard is hidden only when view.screenState is 41 while in demo or in state 9;
        // states 3 and 25 show the message line instead.
        if (this.view.screenState != 41 || (!this.attract && this.state != 9)) {
          if (this.state != 3 && this.state != 25) {
            this.drawScoreboard(g, this.hasBanner ? this.slideIn : 0);
          } else {
            this.view.drawStatusLine(g, this.message, this.view.localizedText(220), "");
          }
        }

        if (this.attract && this.showTip) {
          g.setClip(0, 0, 128, 160);
          this.view.drawText(
              g,
              this.view.localizedText(263),
              2,
              160 - this.view.imgPanel.getHeight() - this.view.imgCursor.getHeight() - 4,
              0);
        }

        switch (this.state) {
          case 3:
          case 25: {
            g.setClip(0, 0, 128, 160);
            int qx = 0;
            switch (this.fadeState) {
              case 16:
                // The character slides in from the right as fadeTime runs down in fadeState 16 (qx
                // goes from 128 to 0) and out to the right in 32; other fadeStates draw it
                // centred.
                qx = 128 * this.fadeTime >> 16;
                break;
              case 32:
                qx = 128 * (65536 - this.fadeTime) >> 16;
                break;
              default:
                break;
            }

            int ii = this.stats.level;
            if (this.view.imgCharacters[ii] != null) {
              g.drawImage(
                  this.view.imgCharacters[ii],
                  qx + 64 - (this.view.imgCharacters[ii].getWidth() >> 1),
                  146 - this.view.imgPanel.getHeight(),
                  Graphics.BOTTOM | Graphics.LEFT);
            }
            break;
          }

          case 4: {
            int qx = 128 * this.flashValue >> 16;
            int ii = this.stats.slot;
            // Outside gameState 30 and outside demo, character 0 is shown whatever the slot.
            if (this.view.gameState != 30 && !this.attract) {
              ii = 0;
            }

            g.setClip(0, 0, 128, 160);
            if (this.view.imgCharacters[ii] != null) {
              g.drawImage(
                  this.view.imgCharacters[ii],
                  qx + 64 - (this.view.imgCharacters[ii].getWidth() >> 1),
                  160 - this.view.imgCharacters[ii].getHeight() - this.view.imgPanel.getHeight(),
                  0);
            }
            break;
          }

          case 7: {
            g.setClip(0, 0, 128, 160);
            g.drawImage(this.view.imgPanel, 0, 160 - this.view.imgPanel.getHeight(), 0);
            g.drawImage(
                this.view.imgPanel,
                0,
                147 - this.view.imgPanel.getHeight(),
                Graphics.TOP | Graphics.LEFT);
            g.setClip(1, 114, 126, 28);
            this.view.drawWrappedText(
                g,
                this.view.localizedText(266)
                    + " "
                    + this.view.bowlers[0].stats.level
                    + "^"
                    + this.view.localizedText(265),
                0,
                Graphics.TOP | Graphics.HCENTER,
                false,
                true);
            g.setClip(0, 0, 128, 160);
            g.drawImage(this.view.imgCharacterIcons[0], 3, 117, Graphics.TOP | Graphics.LEFT);
            g.setColor(15133420);
            g.drawRect(3, 117, 22, 22);
            int ii = this.stats.level;
            g.drawImage(this.view.imgCharacterIcons[ii], 102, 117, Graphics.TOP | Graphics.LEFT);
            g.setColor(15133420);
            g.drawRect(102, 117, 22, 22);
            this.view.drawText(
                g, this.view.localizedText(220), 3, 146, Graphics.TOP | Graphics.LEFT);
            break;
          }

          case 8:
            // The two halves of imgCursor sit at the left and right screen edges, blinking with
            // showTip and raised by the panel height when hasBanner is false.
            if (!this.attract && this.showTip) {
              int offset = 0;
              if (!this.hasBanner) {
                offset = this.view.imgPanel.getHeight();
              }

              g.setClip(
                  0,
                  160 - offset - this.view.imgCursor.getHeight(),
                  this.view.imgCursor.getWidth() >> 1,
                  this.view.imgCursor.getHeight());
              g.drawImage(
                  this.view.imgCursor, 0, 160 - offset - this.view.imgCursor.getHeight(), 0);
              g.setClip(
                  128 - (this.view.imgCursor.getWidth() >> 1),
                  160 - offset - this.view.imgCursor.getHeight(),
                  this.view.imgCursor.getWidth() >> 1,
                  this.view.imgCursor.getHeight());
              g.drawImage(
                  this.view.imgCursor,
                  128 - this.view.imgCursor.getWidth(),
                  160 - offset - this.view.imgCursor.getHeight(),
                  0);
            }
            break;

          case 9:
            this.drawPowerMeter(g);
            this.drawRoll(g);
            break;

          case 16:
            this.drawPowerMeter(g);
            break;

          case 18:
            this.drawPowerMeter(g);
            break;

          case 19: {
            int offset = 0;
            if (!this.hasBanner) {
              offset = this.view.imgPanel.getHeight();
            }

            if (!this.attract) {
              if (this.dropState == 64) {
                this.drawPowerMeter(g);
              }

              if (!this.attract && this.ballZ < 236450 + 24700 * this.stats.spin) {
                if (Math.abs(this.swing >> 16) * 2 + 3 >= this.blinkPhase) {
                  this.bobDir = -1;
                }

                if (this.blinkPhase <= 0) {
                  this.bobDir = 1;
                }

                this.blinkPhase += this.bobDir;
                // The left cursor half shows while swing is 0 or negative and the right half while
                // it is 0 or positive, so both show before any spin and only the chosen side stays
                // after the first press.
                if (this.swing <= 0) {
                  g.setClip(
                      64
                          - (this.view.measureText(this.view.localizedText(257)) >> 1)
                          - 10
                          - (this.view.imgCursor.getWidth() >> 1),
                      160 - offset - this.view.imgCursor.getHeight() * 3 / 2,
                      this.view.imgCursor.getWidth() >> 1,
                      this.view.imgCursor.getHeight());
                  g.drawImage(
                      this.view.imgCursor,
                      64
                          - (this.view.measureText(this.view.localizedText(257)) >> 1)
                          - 10
                          - (this.view.imgCursor.getWidth() >> 1),
                      160 - offset - this.view.imgCursor.getHeight(),
                      Graphics.VCENTER | Graphics.LEFT);
                }

                if (this.swing >= 0) {
                  g.setClip(
                      64 + (this.view.measureText(this.view.localizedText(257)) >> 1) + 10,
                      160 - offset - this.view.imgCursor.getHeight() * 3 / 2,
                      this.view.imgCursor.getWidth() >> 1,
                      this.view.imgCursor.getHeight());
                  g.drawImage(
                      this.view.imgCursor,
                      64
                          + (this.view.measureText(this.view.localizedText(257)) >> 1)
                          + 10
                          - (this.view.imgCursor.getWidth() >> 1),
                      160 - offset - this.view.imgCursor.getHeight(),
                      Graphics.VCENTER | Graphics.LEFT);
                }

                if (this.showTip) {
                  g.setClip(0, 0, 128, 160);
                  this.view.drawText(
                      g,
                      this.view.localizedText(257),
                      64,
                      160 - offset - this.view.imgCursor.getHeight(),
                      Graphics.HCENTER | Graphics.VCENTER);
                }
              }
            }
            break;
          }

          default:
            break;
        }
        break;
      }

      case 32:
        g.setClip(0, 0, 128, 160);
        for (int ii = 0; ii < 160 / this.view.imgLaneFloor.getHeight() + 1; ++ii) {
          g.drawImage(this.view.imgLaneFloor, 0, ii * this.view.imgLaneFloor.getHeight(), 0);
        }

        for (int ii = 0; ii < 10; ++ii) {
          if (this.active[ii] && this.scored[ii]) {
            int dir = (this.angles[ii] >> 16) % 8;
            if (dir < 0) {
              dir += 8;
            }

            this.view.sprPin.drawFrame(
                g, dir, this.positions[ii * 2] >> 16, this.positions[ii * 2 + 1] >> 16);
          }
        }

        for (int ii = 0; ii < 10; ++ii) {
          if (this.active[ii] && !this.scored[ii]) {
            g.setClip(0, 0, 128, 160);
            g.drawImage(
                this.view.imgPinUp,
                this.positions[ii * 2] >> 16,
                this.positions[ii * 2 + 1] >> 16,
                Graphics.BOTTOM | Graphics.HCENTER);
          }
        }

        g.setClip(0, 0, 128, 160);
        g.drawImage(
            this.view.imgDeckBall,
            this.ballX >> 16,
            this.ballY >> 16,
            Graphics.HCENTER | Graphics.VCENTER);
        break;

      default:
        break;
    }

    // The banner is drawn at -qx, sliding as fadeMode sets, and each scored pin gets a mark at its
    // bannerMarks position.
    if (this.fadeMode != 48 && !this.attract) {
      g.setClip(0, 0, 128, 160);
      int qx = 0;
      if (this.fadeMode == 16) {
        qx = (this.view.imgBanner.getWidth() + 1) * this.fadeValue >> 16;
      }

      if (this.fadeMode == 32) {
        qx = (this.view.imgBanner.getWidth() + 1) * (65536 - this.fadeValue) >> 16;
      }

      g.drawImage(this.view.imgBanner, -qx, this.bannerY, 0);

      for (int ii = 0; ii < 10; ++ii) {
        if (this.scored[ii]) {
          g.setColor(12533504);
          g.drawImage(
              this.view.imgBannerMark,
              -qx + this.view.bannerMarks[ii * 2],
              this.view.bannerMarks[ii * 2 + 1] + this.bannerY,
              Graphics.TOP | Graphics.LEFT);
        }
      }
    }

    switch (this.state) {
      case 20:
        g.setClip(0, 0, 128, 160);
        // With gameState 38, spare and split results fall back to the '+N' display.
        if (this.view.gameState == 38 && (this.resultKind == 2 || this.resultKind == 4)) {
          this.resultKind = 5;
        }

        // Kinds 1, 2 and 4 draw their image unless text 258 reads "cz" or "es", in which case a
        // status line is drawn and the footer is skipped; kinds 3 and 5 draw text on a 30 px band.
        switch (this.resultKind) {
          case 1:
            if (!this.view.localizedText(258).equals("cz")
                && !this.view.localizedText(258).equals("es")) {
              g.drawImage(this.view.imgStrike, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
              break;
            }

            this.view.drawStatusLine(
                g, this.view.localizedText(250), this.view.localizedText(220), "");
            return;

          case 2:
            if (!this.view.localizedText(258).equals("cz")
                && !this.view.localizedText(258).equals("es")) {
              g.drawImage(this.view.imgSpare, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
              break;
            }

            this.view.drawStatusLine(
                g, this.view.localizedText(251), this.view.localizedText(220), "");
            return;

          case 3:
            g.setColor(268435454);
            g.fillRect(0, 65, 128, 30);
            g.setColor(1);
            g.fillRect(0, 66, 128, 28);
            this.view.drawText(
                g, this.view.localizedText(249), 64, 80, Graphics.HCENTER | Graphics.VCENTER);
            break;

          case 4:
            if (!this.view.localizedText(258).equals("cz")
                && !this.view.localizedText(258).equals("es")) {
              g.drawImage(this.view.imgSplit, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
              break;
            }

            this.view.drawStatusLine(
                g, this.view.localizedText(252), this.view.localizedText(220), "");
            return;

          case 5:
            g.setColor(268435454);
            g.fillRect(0, 65, 128, 30);
            g.setColor(1);
            g.fillRect(0, 66, 128, 28);
            this.view.drawText(
                g, "+" + this.roundScore, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
            break;

          default:
            return;
        }

        this.view.drawFooter(g, this.view.localizedText(220), "");
        return;

      case 23:
        this.drawPyramid(g);
        this.view.drawFooter(g, this.view.localizedText(220), "");
        break;

      default:
        break;
    }
  }

  private void drawRoll(Graphics g) {
    if (this.attract) {
      return;
    }

    // z becomes the sideways drift per 1.0 of depth: the time to cover 458752 at -ballSpeedY,
    // times ballSpeedX, over 458752. Example: ballSpeedX 655360 and ballSpeedY -327680 give a time
    // of 91750 and a z of 131071, about 2.0.
    int z = FixedMath.div(458752, -this.ballSpeedY);
    z = FixedMath.div(FixedMath.mul(this.ballSpeedX, z), 458752);
    int farX = this.ballX + FixedMath.mul(z, 540672) / 100 * 90;
    int middleX = this.ballX + FixedMath.mul(z, 425984) / 100 * 80;
    int nearX = this.ballX + FixedMath.mul(z, 327680) / 100 * 70;
    Image markers = this.view.imgAimMark;
    int markerWidth = this.view.imgAimMark.getWidth() / 3;
    int halfMarker = this.view.imgAimMark.getWidth() / 6;
    // Bands of 65536 in angle light the near marker first (below 65536), then the middle one, then
    // the far one, so the light runs outward as angle grows.
    if (this.angle >= 131072 && this.angle < 196608) {
      markers = this.view.imgAimMarkLit;
    }

    // Each of the three markers is placed at the sideways travel the current ballSpeedX and
    // ballSpeedY give at depth 540672, 425984 or 327680.
    this.project(farX, 11141120, 540672);
    // All three clips are markerWidth wide at screenX - halfMarker; shifting the image by 0,
    // markerWidth or 2·markerWidth shows its first, second or third third.
    g.setClip(
        this.screenX - halfMarker, this.screenY, markerWidth, this.view.imgAimMark.getHeight());
    g.drawImage(markers, this.screenX - halfMarker, this.screenY, 0);
    markers = this.view.imgAimMark;
    if (this.angle >= 65536 && this.angle < 131072) {
      markers = this.view.imgAimMarkLit;
    }

    this.project(middleX, 11141120, 425984);
    g.setClip(
        this.screenX - halfMarker, this.screenY, markerWidth, this.view.imgAimMark.getHeight());
    g.drawImage(markers, this.screenX - markerWidth - halfMarker, this.screenY, 0);
    markers = this.view.imgAimMark;
    if (this.angle < 65536) {
      markers = this.view.imgAimMarkLit;
    }

    this.project(nearX, 11141120, 327680);
    g.setClip(
        this.screenX - halfMarker, this.screenY, markerWidth, this.view.imgAimMark.getHeight());
    g.drawImage(markers, this.screenX - (markerWidth << 1) - halfMarker, this.screenY, 0);
  }

  /**
   * Draws the score panel.
   */
  public final void drawScoreboard(Graphics g, int offset) {
    if (this.view.isPinPractice) {
      return;
    }

    g.setClip(0, 0, 128, 160);
    // offset is a 16.16 fraction of the panel height by which the panel is pushed down: 65536
    // hides it and 32768 shows half. Example: a 40 px panel with offset 32768 starts at y 140.
    int shift = this.view.imgPanel.getHeight() * offset >> 16;
    int t = 160 - this.view.imgPanel.getHeight() + shift + 6;
    g.drawImage(this.view.imgPanel, 0, 160 - this.view.imgPanel.getHeight() + shift, 0);
    int y = 174 - this.view.imgPanel.getHeight() + shift;
    int totalScore = 0;
    g.setColor(15133420);

    // Five frame boxes are shown at a time: frames 1 to 5 until frameIndex reaches 10, then frames
    // 6 to 10, where the last box splits into three cells for slots 18 to 20.
    for (int ii = 0; ii < 5; ++ii) {
      g.drawRect(3 + 25 * ii, y, 22, 22);
      if (this.frameIndex >= 10 && ii >= 4) {
        g.drawLine(10 + 25 * ii, y, 10 + 25 * ii, y + 11);
        g.drawLine(17 + 25 * ii, y, 17 + 25 * ii, y + 11);
        g.drawLine(3 + 25 * ii, y + 11, 25 + 25 * ii, y + 11);
      } else {
        g.drawLine(14 + 25 * ii, y, 14 + 25 * ii, y + 11);
        g.drawLine(14 + 25 * ii, y + 11, 25 + 25 * ii, y + 11);
      }
    }

    if (this.frameIndex < 10) {
      this.view.sprFrameNumbers.drawFrame(g, 1, 14, t);
      this.view.sprFrameNumbers.drawFrame(g, 2, 39, t);
      this.view.sprFrameNumbers.drawFrame(g, 3, 64, t);
      this.view.sprFrameNumbers.drawFrame(g, 4, 89, t);
      this.view.sprFrameNumbers.drawFrame(g, 5, 114, t);
    } else {
      this.view.sprFrameNumbers.drawFrame(g, 6, 14, t);
      this.view.sprFrameNumbers.drawFrame(g, 7, 39, t);
      this.view.sprFrameNumbers.drawFrame(g, 8, 64, t);
      this.view.sprFrameNumbers.drawFrame(g, 9, 89, t);
      this.view.sprFrameNumbers.drawFrame(
          g, 1, 113 - (this.view.sprFrameNumbers.getFrameWidth(1) >> 1), t);
      this.view.sprFrameNumbers.drawFrame(
          g, 0, 115 + (this.view.sprFrameNumbers.getFrameWidth(0) >> 1), t);
    }

    int total = 0;
    // Once roundEnded is set, the current slot is counted and drawn too.
    if (this.roundEnded) {
      total = 1;
    }

    // Slots of the hidden first half still feed the running total.
    for (int ii = 0; ii < this.frameIndex + total; ++ii) {
      totalScore += this.frameScores[ii];
      if (this.frameIndex >= 10 && ii < 10) {
        continue;
      }

      // Each box is 25 px wide, with its second ball 11 px in. Example: slot 13 in the second half
      // sits at 3 + 11 + 25 = 39.
      int x = this.frameIndex >= 10
          ? 3 + (ii - 10) % 2 * 11 + (ii - 10) / 2 * 25
          : 3 + ii % 2 * 11 + ii / 2 * 25;
      String s = "";
      // Marks: X for 10 on a first ball, / when a second ball completes 10, and the count
      // otherwise; a 0 shows -, but a second slot after a strike holds bonus pins and stays blank
      // whatever it holds.
      if (this.frameScores[ii] == 10 && ii % 2 == 0) {
        s = "X";
      } else if (ii % 2 == 1
          && this.frameScores[ii] + this.frameScores[ii - 1] >= 10
          && this.frameScores[ii - 1] < 10) {
        s = "/";
      } else if (!(ii == 0 && this.frameScores[ii] == 0)
          && (ii <= 0
              || this.frameScores[ii] != 0
              || this.frameScores[ii - 1] == 10 && (ii - 1) % 2 == 0)) {
        if (ii > 0 && ii < 18) {
          if (this.frameScores[ii - 1] != 10 || (ii - 1) % 2 != 0) {
            s = s + this.frameScores[ii];
          }
        } else {
          s = s + this.frameScores[ii];
        }
      } else {
        s = "-";
      }

      g.setClip(0, 0, 128, 160);
      // At the tenth frame's end the third ball (slot 20) joins the total printed under slot 19.
      if (ii == 19 && this.frameIndex == 20) {
        totalScore += this.frameScores[20];
      }

      // Running totals appear only under second slots, at the end of each frame.
      if (ii % 2 == 1) {
        this.view.fontSmall.drawText(
            g, "" + totalScore, x, y + 16, Graphics.HCENTER | Graphics.VCENTER, 1, (byte) 0);
      }

      // Tenth-frame marks go into cells at x 106, 114 and 122; any 10 there shows X, and an empty
      // slot 20 shows nothing.
      if (ii >= 18) {
        if (this.frameScores[ii] == 10) {
          s = "X";
        }

        if (ii == 20 && this.frameScores[20] == 0) {
          s = "";
        }

        this.view.fontSmall.drawText(
            g, s, 106 + (ii - 18) * 8, y + 5, Graphics.HCENTER | Graphics.VCENTER, 1, (byte) 0);
      } else {
        this.view.fontSmall.drawText(
            g, s, x + 5, y + 5, Graphics.HCENTER | Graphics.VCENTER, 1, (byte) 0);
      }
    }
  }

  private void drawPowerMeter(Graphics g) {
    if (this.attract) {
      return;
    }

    int offset = 0;
    if (this.hasBanner) {
      offset = this.view.imgPanel.getHeight() >> 1;
    }

    // This clamp writes dropHeight itself, so after a below-16384 stop the bar shows at least that
    // much fill, and a randomizeDrop that runs after it sees the clamped value.
    if (this.dropState == 64 && this.dropHeight > 14745) {
      this.dropHeight = 14745;
    }

    g.setClip(0, 0, 128, 160);
    g.drawImage(this.view.imgMeter, 94, 30 + offset, 0);
    // The fill is clipped from y = 30 + dropHeight·height down to its bottom, so 65536 shows no
    // fill and 0 a full bar. Example: a 64 px fill at 32768 shows its lower 32 px.
    int y = 30 + (this.dropHeight * this.view.imgMeterFill.getHeight() >> 16) + offset;
    g.setClip(0, y, 128, 30 + this.view.imgMeterFill.getHeight() - y + offset);
    g.drawImage(this.view.imgMeterFill, 94, 30 + offset, 0);
  }

  private void drawPyramid(Graphics g) {
    g.setClip(0, 0, 128, 160);
    g.drawImage(this.view.imgPyramid, 64, 44, Graphics.TOP | Graphics.HCENTER);
    int rn = 1;
    int i = 0;

    // Six rows of 1 to 6 values, 21 in all, each centred: row r starts at x 19 + 9·(5 - r) and
    // steps by 18 px, so row 0 sits at 64 and row 5 spans 19 to 109.
    for (int r = 0; r < 6; ++r) {
      int lx = 6 - rn;
      int ly = 50 + 15 * r;
      for (int w = 0; w < rn; ++w) {
        int x = 19 + 9 * lx;
        this.view.drawText(g, "" + this.view.pinValues[i], x, ly, Graphics.TOP | Graphics.HCENTER);
        // The last knocked pin's mark appears only after pauseTimer falls below 212992, which is
        // 49152 into the 262144 pause.
        if (this.view.lastKnockedPin == i) {
          if (212992 > this.pauseTimer) {
            g.drawImage(this.view.imgPyramidMark, x, ly + 7, Graphics.HCENTER | Graphics.VCENTER);
          }
        } else if (this.view.pinsKnocked[i]) {
          g.drawImage(this.view.imgPyramidMark, x, ly + 7, Graphics.HCENTER | Graphics.VCENTER);
        }

        ++i;
        lx += 2;
      }

      ++rn;
    }
  }

  /**
   * Totals the frame scores, records the best score and ends the game.
   */
  public final void finishGame() {
    // Adds onto totalScore, which only newGame clears, and includes the bonus pins stored in
    // second slots.
    for (int ii = 0; ii < 21; ++ii) {
      this.totalScore += this.frameScores[ii];
    }

    this.state = 21;
    if (this.totalScore > this.stats.highScore) {
      this.stats.highScore = this.totalScore;
    }

    ++this.stats.gamesPlayed;
  }

  /**
   * Advances to the next throw after the pause, or closes the round.
   */
  public final void advanceTurn() {
    // startRound(false, false) keeps active and scored as they are before the screen changes.
    if (this.finishing) {
      this.startRound(false, false);
      this.view.changeScreen((byte) 39);
      this.view.setScreen((byte) 0);
      return;
    }

    if (this.roundEnded) {
      this.state = 22;
      return;
    }

    // state must be 19 before scheduleRound is called, because that method racks only in state 19
    // and would otherwise just store the arguments again.
    this.state = 19;
    this.scheduleRound(this.pendingFullRack, this.pendingPinsLeft);
  }

  /**
   * Switches to a single throw at the pins currently set up.
   */
  public final void startFinishing() {
    // Removed pins are marked scored so they never count as left, and activeCount holds the pins
    // still standing, so the throw's roundScore is activeCount - pinsLeft.
    this.finishing = true;
    this.frameIndex = 0;
    this.hitWall = false;
    this.activeCount = 0;

    for (int ii = 0; ii < 10; ++ii) {
      if (this.active[ii]) {
        ++this.activeCount;
      }

      this.scored[ii] = !this.active[ii];
    }
  }

  /**
   * Resets all state and begins a brand-new game at frame 1.
   */
  public final void newGame() {
    for (int ii = 0; ii < 21; ++ii) {
      this.frameScores[ii] = 0;
    }

    this.activeCount = 10;
    this.frameIndex = 0;
    this.roundEnded = false;
    this.hitWall = false;
    this.finishing = false;
    this.pendingBonus = 0;
    this.totalScore = 0;
    this.pace = 65536;
    this.strikeCount = 0;
    this.spareCount = 0;
    this.splitCount = 0;
    this.fadeMode = 48;
    // The tutorial hints start only on the first game played (stats.gamesPlayed 0), outside
    // gameMode 48 and demo, so stats must be set before this runs.
    if (this.view.gameMode != 48 && !this.attract && this.stats.gamesPlayed == 0) {
      this.view.aimStep = 0;
      this.view.hintMode = 16;
    }

    this.startRound(true, true);
  }

  /**
   * Only state 19 racks the next throw and states 20 and 23 defer it; in any other state the call
   * has no effect.
   */
  private void scheduleRound(boolean fullRack, int pinsLeft) {
    if (this.state != 20 && this.state != 23) {
      if (this.state == 19) {
        // recordFrameThrow may already have skipped a strike's second slot: a strike on slot 4
        // moves frameIndex to 5 there and to 6 here.
        ++this.frameIndex;
        // If fullRack is false, the next rack keeps only pins never touched, and pinsLeft becomes
        // activeCount. If it is true, all 10 are racked.
        if (!fullRack) {
          for (int i = 0; i < 10; ++i) {
            this.active[i] = !this.scored[i];
          }
        } else {
          pinsLeft = 10;
        }

        // With freshRack false, startRound leaves active and scored as set here, so knocked pins
        // stay off the deck.
        this.startRound(true, fullRack);
        this.activeCount = pinsLeft;
        // A new demo pan target is drawn for every throw.
        this.targetPan = (Math.abs(this.view.random.nextInt() % 131072) - 65536) * 10;
      }
      return;
    }

    // Deferred until the result display finishes.
    this.pendingFullRack = fullRack;
    this.pendingPinsLeft = pinsLeft;
  }

  /**
   * Maps a lane point to the screen as ((x + tilt + jitterX)·scale / z) >> 16 + originX, and the
   * same way for y. Example: x 0, y 11141120, offsetY 0 and z 589824 give projY 1237902, which is
   * 18 px, so screenY is 78. A z of 0 skips the division.
   */
  private void project(int x, int y, int z) {
    this.projX = x + this.tilt + this.jitterX;
    this.projY = y + this.offsetY + this.jitterY;
    this.projX *= this.scale;
    this.projY *= this.scale;
    if (z != 0) {
      this.projX /= z;
      this.projY /= z;
    }

    this.screenX = (int) (this.projX >> 16) + this.originX;
    this.screenY = (int) (this.projY >> 16) + this.originY;
  }

  /**
   * fieldScale = c·scale / (a - b), or just c·scale when a equals b.
   */
  private void computeFieldScale(int a, int b, int c) {
    this.projX = c;
    this.projX *= this.scale;
    if (a - b != 0) {
      this.projX /= a - b;
    }

    this.fieldScale = (int) this.projX;
  }

  /**
   * Begins a fresh throw: resets the camera, the ball and the pin positions.
   */
  public final void startRound(boolean racked, boolean freshRack) {
    // bonusAllowed and stateTimer are reset for every throw, not just once per game.
    this.bonusAllowed = this.view.gameMode == 32 && !this.attract;
    this.stateTimer = this.attract ? 0 : 327680;
    this.slideIn = 0;
    this.tilt = 0;
    // With the banner the camera starts 75 px (4915200) lower; without it, it starts at -15·pace.
    this.offsetY = this.hasBanner ? 4915200 : -15 * this.pace;
    this.ballSpeedY = 0;
    this.ballSpeedX = 0;
    this.swing = 0;
    this.ballX = 0;
    this.jitterY = 0;
    this.jitterX = 0;
    this.scale = 65536;
    this.originX = 64;
    this.originY = 60;
    if (this.attract) {
      this.fadeValue = 65536;
      this.fadeMode = 16;
      this.startZ = 135000;
    } else {
      this.startZ = 150000;
    }

    this.ballY = 170;
    this.ballZ = this.startZ;
    this.direction = 1;
    this.hitWall = false;
    this.shakeX = 0;
    this.shakeY = 0;
    this.subState = 16;
    this.ballPhase = 16;
    this.pendingSound = true;
    // The game's first throw starts with the intro (state 1), where the camera tilt starts at
    // 60·65536 unless view.isSinglePlayerGame and eases to 0. Later fresh racks in gameState 29 or
    // 30 before slot 19 slide the character out and in (state 4); all others go straight to aiming
    // (8), or to the wait of state 5 when not single-player.
    if (this.frameIndex == 0
        && !this.attract
        && !this.finishing
        && this.view.gameState != 30) {
      this.state = 1;
      this.pace = 65536;
      this.tilt = this.view.isSinglePlayerGame ? 0 : 60 * this.pace;
    } else if (freshRack && this.frameIndex < 19
        && (this.view.gameState == 30 || this.view.gameState == 29)) {
      this.flashState = 1;
      this.flashValue = 65536;
      this.state = 4;
    } else if (this.view.isSinglePlayerGame) {
      this.state = 8;
    } else {
      this.state = 5;
    }

    this.bannerY = 0;
    this.dropState = 0;
    this.dropHeight = 65536;
    this.bounces = 0;
    // Rack layout in deck pixels: pin 0 at (64, 85), pins 1-2 at y 71, pins 3-5 at y 57 and pins
    // 6-9 at y 43. Pins in a row stand 17 px apart, so no two standing pins are within the 8 px
    // contact distance.
    this.positions[0] = 4194304;
    this.positions[1] = 5570560;
    this.positions[2] = 3637248;
    this.positions[3] = 4653056;
    this.positions[4] = 4751360;
    this.positions[5] = 4653056;
    this.positions[6] = 3080192;
    this.positions[7] = 3735552;
    this.positions[8] = 4194304;
    this.positions[9] = 3735552;
    this.positions[10] = 5308416;
    this.positions[11] = 3735552;
    this.positions[12] = 2523136;
    this.positions[13] = 2818048;
    this.positions[14] = 3637248;
    this.positions[15] = 2818048;
    this.positions[16] = 4751360;
    this.positions[17] = 2818048;
    this.positions[18] = 5865472;
    this.positions[19] = 2818048;

    for (int i = 0; i < 10; ++i) {
      this.angularVel[i] = 0;
      this.velocities[i * 2 + 1] = 0;
      this.velocities[i * 2] = 0;
      this.angles[i] = 0;
      // Only a fresh rack clears scored and sets every pin's active flag to racked.
      if (freshRack) {
        this.scored[i] = false;
        this.active[i] = racked;
      }
    }

    this.dirTable[0] = 14;
    this.dirTable[1] = 28;
    this.dirTable[2] = 0;
    this.dirTable[3] = 28;
    this.dirTable[4] = 0;
    this.dirTable[5] = 14;
    this.dirTable[6] = 0;
    this.dirTable[7] = 0;
    this.dirTable[8] = 14;
    this.dirTable[9] = 0;
    this.dirTable[10] = 28;
    this.dirTable[11] = 0;
    this.dirTable[12] = 28;
    this.dirTable[13] = 14;
    this.dirTable[14] = 28;
    this.dirTable[15] = 28;
    // Offsets run clockwise from straight up, 10 px (655360) each: direction 0 is (0, -10), 2 is
    // (10, 0), 4 is (0, 10) and 6 is (-10, 0), with the diagonals between.
    this.offsetTable[0] = 0;
    this.offsetTable[1] = -655360;
    this.offsetTable[2] = 655360;
    this.offsetTable[3] = -655360;
    this.offsetTable[4] = 655360;
    this.offsetTable[5] = 0;
    this.offsetTable[6] = 655360;
    this.offsetTable[7] = 655360;
    this.offsetTable[8] = 0;
    this.offsetTable[9] = 655360;
    this.offsetTable[10] = -655360;
    this.offsetTable[11] = 655360;
    this.offsetTable[12] = -655360;
    this.offsetTable[13] = 0;
    this.offsetTable[14] = -655360;
    this.offsetTable[15] = -655360;
  }

  /**
   * Derives the ball's release speed from the power meter and adds a random sideways error.
   */
  private void randomizeDrop() {
    // The error is -k, 0 or +k, with k = (9 - control)·random(0..16383), five times larger unless
    // dropState is 64; control 9 gives no error.
    int k = (9 - this.stats.control) * (Math.abs(this.view.random.nextInt()) % 16384);
    if (this.dropState != 64) {
      k *= 5;
    }

    this.ballSpeedX += (Math.abs(this.view.random.nextInt()) % 3 - 1) * k;
    // Example: dropHeight 16384, strength 9 and weight 9 give 49152 + 30000 = 79152; times 4 is
    // 316608, times 14 is 4432512, divided by 12 is 369376, negated and inside the clamp, then 60%
    // of it is -221625. The final speed always lies between -228000 and -90000.
    this.ballSpeedY = 65536 - this.dropHeight;
    this.ballSpeedY = (this.ballSpeedY + 30000) * 4;
    this.ballSpeedY *= (this.stats.strength + 20) / 2;
    this.ballSpeedY /= (this.stats.weight + 40) / 4;
    this.ballSpeedY *= -1;
    if (this.ballSpeedY > -150000) {
      this.ballSpeedY = -150000;
    }

    if (this.ballSpeedY < -380000) {
      this.ballSpeedY = -380000;
    }

    this.ballSpeedY = this.ballSpeedY * 60 / 100;
  }

  /**
   * Sets the active {@link PlayerState} the screen is bowling for.
   */
  public final void setStats(PlayerState stats) {
    // update, handleKey, newGame and most paint states read stats, so this must be called before
    // them.
    this.stats = stats;
  }

  /**
   * Books the score for one throw and reports it to {@link GameScreen}.
   */
  private void recordThrow(int pinsLeft) {
    // Used instead of recordFrameThrow when view.gameState is 38: it counts strikes and spares and
    // sets pendingBonus the same way, but writes no frameScores and always shows the '+N' result.
    this.roundScore = 0;
    this.resultKind = 5;
    if (pinsLeft == 0) {
      if (this.frameIndex % 2 == 0) {
        ++this.strikeCount;
        ++this.stats.strikeTotal;
        this.pendingBonus = 3;
      } else {
        ++this.spareCount;
        ++this.stats.spareTotal;
        this.pendingBonus = 2;
      }
    } else if (pinsLeft == this.activeCount || this.scored[0] && pinsLeft > 1) {
      // A throw that leaves every pin, or more than one pin with the head pin down, uses up one
      // pendingBonus, never going below 0.
      --this.pendingBonus;
    }

    if (this.pendingBonus < 0) {
      this.pendingBonus = 0;
    }

    this.pauseTimer = 262144;
    if (this.fadeMode == 48 && !this.attract) {
      this.fadeMode = 16;
      this.fadeValue = 65536;
      if (160 - this.bannerY < this.view.imgBanner.getHeight()) {
        this.bannerY = 160 - this.view.imgBanner.getHeight();
      }
    }

    this.slideIn = 65536;
    this.stateTimer = 327680;
    this.state = 20;
    int scoreValue = 0;
    if (pinsLeft != this.activeCount) {
      // Example: activeCount 6 and pinsLeft 2 give 10 - 2 - 4 = 4 pins for this throw; a throw
      // that fells nothing leaves 0.
      this.roundScore = 10 - pinsLeft - (10 - this.activeCount);
      scoreValue = this.roundScore;
    }

    this.view.handleKeyScore(scoreValue);
    boolean rs;
    // A 10, or any odd slot, racks all pins next; a 10 on an even slot also skips the odd slot.
    if (this.roundScore != 10 && this.frameIndex % 2 != 1) {
      rs = false;
    } else {
      if (this.roundScore == 10 && this.frameIndex % 2 == 0) {
        ++this.frameIndex;
      }

      rs = true;
    }

    this.scheduleRound(rs, pinsLeft);
  }

  /**
   * Books the score for one frame throw, adds spare and strike bonuses and reports it to
   * {@link GameScreen}.
   */
  private void recordFrameThrow(int pinsLeft) {
    this.roundScore = 0;
    this.resultKind = 5;
    if (pinsLeft == 0) {
      // All pins down on a second ball counts toward spareCount with resultKind 2. Index 20 and the
      // ball after a strike on index 18 are excluded. Every other clearance counts toward
      // strikeCount with resultKind 1.
      if (this.frameIndex % 2 != 0
          && this.frameIndex != 20
          && (this.frameScores[this.frameIndex - 1] != 10 || this.frameIndex != 19)) {
        ++this.spareCount;
        ++this.stats.spareTotal;
        if (!this.finishing) {
          this.resultKind = 2;
        }

        this.pendingBonus = 2;
      } else {
        ++this.strikeCount;
        ++this.stats.strikeTotal;
        if (!this.finishing) {
          this.resultKind = 1;
        }

        this.pendingBonus = 3;
      }
    } else if (pinsLeft == this.activeCount) {
      // Leaving every pin standing shows resultKind 3 and uses up one pendingBonus.
      if (!this.finishing) {
        this.resultKind = 3;
      }

      --this.pendingBonus;
    } else if (this.scored[0] && pinsLeft > 1) {
      boolean triple = false;
      // This is reached with the head pin down and more than one pin left. A third-row or back-row
      // pin down while two other pins in that row still stand counts toward splitCount, but only
      // on a first ball.
      if (this.scored[4] && !this.scored[3] && !this.scored[5]
          || this.scored[7] && !this.scored[6] && !this.scored[8]
          || this.scored[7] && !this.scored[6] && !this.scored[9]
          || this.scored[8] && !this.scored[6] && !this.scored[9]
          || this.scored[8] && !this.scored[7] && !this.scored[9]) {
        triple = true;
      }

      if (triple && this.frameIndex % 2 == 0) {
        ++this.splitCount;
        ++this.stats.splitTotal;
        if (!this.finishing) {
          this.resultKind = 4;
        }
      }

      --this.pendingBonus;
    }

    if (this.pendingBonus < 0) {
      this.pendingBonus = 0;
    }

    // The 262144 pause also brings the banner in if it is hidden, pulling bannerY up so that the
    // banner fits above y 160.
    this.pauseTimer = 262144;
    if (this.fadeMode == 48 && !this.attract) {
      this.fadeMode = 16;
      this.fadeValue = 65536;
      if (160 - this.bannerY < this.view.imgBanner.getHeight()) {
        this.bannerY = 160 - this.view.imgBanner.getHeight();
      }
    }

    this.slideIn = 65536;
    this.stateTimer = 327680;
    this.state = 20;
    int scoreValue = 0;
    if (pinsLeft != this.activeCount) {
      this.roundScore = 10 - pinsLeft - (10 - this.activeCount);
      // Only a throw that felled pins writes its slot; otherwise the slot keeps its value, which
      // is 0 after newGame.
      this.frameScores[this.frameIndex] = this.roundScore;
      scoreValue = this.roundScore;
    }

    this.view.handleKeyScore(scoreValue);
    // Bonus pins go into the second slot of the previous frame: a second ball adds there after a
    // strike, and a first ball after a spare or strike. A first ball also adds to the frame before
    // that when both earlier frames were strikes. Example: a strike in slot 0, then 7 and 2, make
    // slot 1 hold 9, so frame 1 totals 19. Slot 20 adds no bonus.
    int frame = this.frameIndex / 2;
    if (this.frameIndex != 20) {
      if (this.frameIndex % 2 == 1) {
        if (frame > 0 && this.frameScores[(frame - 1) * 2] == 10) {
          this.frameScores[(frame - 1) * 2 + 1] += this.roundScore;
        }
      } else if (frame > 0
          && this.frameScores[(frame - 1) * 2] + this.frameScores[(frame - 1) * 2 + 1] >= 10) {
        this.frameScores[(frame - 1) * 2 + 1] += this.roundScore;
        if (frame > 1
            && this.frameScores[(frame - 2) * 2] == 10
            && this.frameScores[(frame - 1) * 2] == 10) {
          this.frameScores[(frame - 2) * 2 + 1] += this.roundScore;
        }
      }
    }

    // A 10 or a second ball racks all pins. In the tenth frame a 10 racks all pins again, and a
    // slot 19 that reaches 10 together with slot 18 earns a third ball, fully racked only when the
    // sum is exactly 10; below 10, the frames end.
    if ((this.roundScore == 10 || this.frameIndex % 2 == 1) && !this.finishing) {
      if (this.frameIndex == 18 || this.frameIndex == 19) {
        if (this.roundScore == 10) {
          this.scheduleRound(true, pinsLeft);
          return;
        }

        if (this.frameIndex == 19) {
          if (this.roundScore + this.frameScores[this.frameIndex - 1] >= 10) {
            this.scheduleRound(
                this.roundScore + this.frameScores[this.frameIndex - 1] == 10, pinsLeft);
            return;
          }

          this.roundEnded = true;
          return;
        }

        this.scheduleRound(false, pinsLeft);
        return;
      }

      if (this.frameIndex == 20) {
        this.roundEnded = true;
        return;
      }

      // A strike on a first ball skips its second slot, which then gathers bonus pins.
      if (this.roundScore == 10 && this.frameIndex % 2 == 0) {
        ++this.frameIndex;
      }

      this.scheduleRound(true, pinsLeft);
      return;
    }

    // Otherwise a first ball leaves its standing pins for the second ball, while slot 20 ends the
    // frames.
    if (this.frameIndex == 20) {
      this.roundEnded = true;
      return;
    }

    this.scheduleRound(false, pinsLeft);
  }

  /**
   * Per-frame update: advances camera, lane scroll, ball physics and the active {@link #state}.
   */
  public final void update(int dtMs) {
    // Swing is cleared every update after a below-16384 stop, so spin presses have no effect on
    // that throw.
    if (this.dropState == 64) {
      this.swing = 0;
    }

    switch (this.state) {
      case 1:
        // Intro: pace runs down from 65536 while the tilt of 60·pace and, without the banner,
        // offsetY of -15·pace return to 0; then state 2 waits another 65536 at double speed.
        this.pace -= dtMs;
        this.tilt = this.view.isSinglePlayerGame ? 0 : 60 * this.pace;
        if (!this.hasBanner) {
          this.offsetY = -15 * this.pace;
        }

        if (this.pace < 0) {
          this.tilt = 0;
          if (!this.hasBanner) {
            this.offsetY = 0;
          }

          this.state = 2;
          this.pace = 65536;
          if (this.fadeMode == 48 && !this.attract) {
            this.fadeMode = 16;
            this.fadeValue = 65536;
          }
        }
        break;

      case 2:
        this.pace -= dtMs << 1;
        if (this.pace < 0) {
          // After the intro, the game's first throw outside gameMode 64 shows a message: half the
          // time one of texts 191..198, otherwise 101..103 plus (level - 1)·10, so level 2 picks
          // 111..113. Demo and gameMode 48 go straight to aiming.
          if (this.frameIndex == 0 && this.view.gameMode != 64) {
            if (!this.attract && this.view.gameMode != 48) {
              if (this.frameIndex == 0) {
                this.messageId = Math.abs(this.view.random.nextInt()) % 2;
                if (this.messageId == 0) {
                  this.messageId = Math.abs(this.view.random.nextInt()) % 8;
                  this.messageId = this.messageId + 191;
                } else {
                  this.messageId = Math.abs(this.view.random.nextInt()) % 3;
                  this.messageId =
                      this.messageId + 101 + (this.view.bowlers[0].stats.level - 1) * 10;
                }

                this.message = this.view.localizedText(this.messageId);
              }

              if (!this.attract && this.view.gameState == 29) {
                this.state = 7;
              } else {
                this.state = 3;
              }
            } else {
              this.state = this.view.isSinglePlayerGame ? 8 : 5;
            }

            // Pin practice skips the character panel (fadeState 64) and goes straight to aiming.
            if (!this.view.isPinPractice) {
              this.fadeState = 16;
              this.fadeTime = 65536;
              break;
            }

            this.fadeState = 64;
            this.fadeTime = 0;
            this.state = this.view.isSinglePlayerGame ? 8 : 5;
            break;
          }

          this.state = this.view.isSinglePlayerGame ? 8 : 5;
        }
        break;

      case 3:
        this.fadeTime -= dtMs;
        if (this.fadeTime < 0) {
          // Panel cycle: slide in (16) over 65536, hold (48) until a key press, or in demo for
          // another 65536, then slide out (32) and go on to aiming.
          if (this.fadeState == 16) {
            this.fadeState = 48;
            this.fadeTime = 65536;
          }

          if (this.fadeState == 32) {
            this.fadeState = 64;
            this.state = this.view.isSinglePlayerGame ? 8 : 5;
          }
        }

        if (this.attract && this.fadeTime < 0 && this.fadeState == 48) {
          this.fadeTime = 65536;
          this.fadeState = 32;
        }
        break;

      case 4:
        // Character slide: flashValue falls to 0, then rises back past 65536, after which state 8
        // or 5 follows and the banner slides in.
        if (this.flashState == 1) {
          this.flashValue -= dtMs;
          if (this.flashValue < 0) {
            this.flashState = 2;
            this.flashValue = 0;
          }
          break;
        }

        if (this.flashState == 2) {
          this.flashValue += dtMs;
          if (this.flashValue > 65536) {
            this.flashState = 0;
            this.flashValue = 65536;
            this.state = this.view.isSinglePlayerGame ? 8 : 5;
            if (!this.attract) {
              this.fadeMode = 16;
              this.fadeValue = 65536;
            }
          }
        }
        break;

      case 5:
        // At frameIndex 10 and 20 with bonusAllowed, the wait is replaced by a message comparing
        // bowlers 0 and 1 (104 or 105 at 10, 106 or 107 at 20, plus (level - 1)·10), shown in
        // state 25.
        if ((this.frameIndex == 10 || this.frameIndex == 20) && this.bonusAllowed) {
          if (this.frameIndex == 10) {
            if (this.view.bowlers[0].totalScore < this.view.bowlers[1].totalScore) {
              this.messageId = 104;
            } else {
              this.messageId = 105;
            }

            this.messageId += (this.view.bowlers[0].stats.level - 1) * 10;
            this.message = this.view.localizedText(this.messageId);
          } else if (this.frameIndex == 20) {
            if (this.view.bowlers[0].totalScore < this.view.bowlers[1].totalScore) {
              this.messageId = 106;
            } else {
              this.messageId = 107;
            }

            this.messageId += (this.view.bowlers[0].stats.level - 1) * 10;
            this.message = this.view.localizedText(this.messageId);
          }

          this.bonusAllowed = false;
          this.state = 25;
          this.fadeState = 16;
          this.fadeTime = 65536;
          break;
        }

        // Otherwise the state waits stateTimer out (327680 after a new throw outside demo) and
        // then goes to state 6.
        this.stateTimer -= dtMs;
        if (this.stateTimer <= 0) {
          this.state = 6;
        }
        break;

      case 6:
        // slideIn rises at twice dtMs up to 65536, lowering the scoreboard out of view before
        // aiming.
        if (this.slideIn < 65536) {
          this.slideIn += dtMs << 1;
          if (this.slideIn > 65536) {
            this.slideIn = 65536;
          }
          break;
        }

        this.state = 8;
        break;

      case 8:
        // showTip is on for half of each 50000 of view.drawStateTimer.
        this.showTip = (int) this.view.drawStateTimer % 50000 < 25000;
        if (this.view.isTutorialMode && this.view.aimStep == 0) {
          this.showTip = false;
        }

        if (this.fadeMode == 48 && !this.attract) {
          this.fadeMode = 16;
          this.fadeValue = 65536;
        }

        if (!this.hasBanner && this.offsetY > -983040) {
          // Eases offsetY toward -983040 (-15 px): each update covers dtMs·4/65536 of the
          // remaining gap.
          this.offsetY += FixedMath.mul(-983040 - this.offsetY, dtMs * 4);
        }

        if (this.attract) {
          // Demo mode pans towards a random aim, then throws.
          this.tilt += FixedMath.mul(this.targetPan - this.tilt, 15000);
          this.ballX = -this.tilt;
          if (Math.abs(this.targetPan - this.tilt) < 1000) {
            this.launchDrop();
          }
          break;
        }

        // While a key is held, each update moves tilt by 419430 (about 6.4 px) and ballX the other
        // way by 699050, with tilt kept within ±3604480 (55 px).
        if (this.view.keyLeftHeld && this.tilt < 3604480) {
          this.tilt += 419430;
          this.ballX -= 699050;
        }

        if (this.view.keyRightHeld && this.tilt > -3604480) {
          this.tilt -= 419430;
          this.ballX += 699050;
        }
        break;

      case 9: {
        // Pro players get a random wobble of 7..21 every 2 updates; others get 16 when power is
        // above view.powerLow, else 12.
        if (this.stats.isPro) {
          --this.blinkTimer;
          if (this.blinkTimer <= 0) {
            this.blinkTimer = 2;
            this.wobble = Math.abs(this.view.random.nextInt() % 15) + 7;
          }
        } else {
          this.wobble = this.stats.power > this.view.powerLow ? 16 : 12;
        }

        if (!this.hasBanner && this.offsetY > -983040) {
          this.offsetY += FixedMath.mul(-983040 - this.offsetY, dtMs * 4);
        }

        // angle advances by 2·dtMs and wraps to 0 past 196608.
        this.angle += dtMs << 1;
        if (this.angle > 196608) {
          this.angle = 0;
        }

        // The sweep step per update is direction·(2·|sweepBoost|·wobble + 655360)·dtMs·12 / 65536.
        // The bracket is 655360 for other players with power above powerLow, 65536·12 + 655360 =
        // 1441792 below it, and 1114112 to 2031616 for pro players.
        int sweepBoost =
            this.stats.isPro ? 32768 : this.stats.power > this.view.powerLow ? 0 : -32768;
        this.ballSpeedX += FixedMath.mul(
            this.direction * ((Math.abs(sweepBoost) << 1) * this.wobble + 655360), dtMs * 12);
        if (this.ballSpeedX < -8519680) {
          this.ballSpeedX = -8519680;
          this.direction *= -1;
        }

        if (this.ballSpeedX > 8519680) {
          this.ballSpeedX = 8519680;
          this.direction *= -1;
        }
        break;
      }

      // Meter speed: pro players get a wobble of 15..23 every 2 updates; others get 9 when power
      // is above powerLow, else 12.
      case 16:
        if (this.stats.isPro) {
          --this.blinkTimer;
          if (this.blinkTimer <= 0) {
            this.blinkTimer = 2;
            this.wobble = Math.abs(this.view.random.nextInt() % 9) + 15;
          }
        } else {
          this.wobble = this.stats.power > this.view.powerLow ? 9 : 12;
        }

        if (this.view.isTutorialMode) {
          if (this.bounces < 2) {
            // In the tutorial the meter stops after two returns to the top, unless hintMode is 80.
            this.dropHeight += this.dropDir * dtMs * this.wobble / 20;
            if (this.dropHeight >= 65536) {
              this.dropDir *= -1;
              this.dropHeight = 65536;
              if (this.view.hintMode != 80) {
                ++this.bounces;
              }
            }

            if (this.dropHeight <= 0) {
              this.dropHeight = 0;
              this.dropDir *= -1;
            }
          }
          break;
        }

        // dropHeight moves by dtMs·wobble/20 per update and bounces between 0 and 65536. Example:
        // dtMs 2000 with wobble 12 moves it by 1200.
        this.dropHeight += this.dropDir * dtMs * this.wobble / 20;
        if (this.dropHeight >= 65536) {
          this.dropHeight = 65536;
          this.dropDir *= -1;
        }

        if (this.dropHeight <= 0) {
          this.dropHeight = 0;
          this.dropDir *= -1;
        }
        break;

      // At release the launch sound plays and, outside demo, the banner slides out and
      // randomizeDrop sets the speed.
      case 18:
        this.needsReset = true;
        // Wind-up lasts until ballZ is 20000 below startZ, and the ball is released then.
        this.ballZ -= dtMs >> 1;
        if (this.ballZ < this.startZ - 20000) {
          this.state = 19;
          this.ballPhase = 32;
          if (!this.attract) {
            this.fadeMode = 32;
            this.fadeValue = 65536;
            this.randomizeDrop();
          }

          this.view.soundManager.play((byte) 1, 1);
        }
        break;

      case 19:
        // The spin hint blinks: it is shown for 22000 of every 32000 of drawStateTimer.
        this.showTip = (int) this.view.drawStateTimer % 32000 < 22000;
        if (!this.hasBanner && this.offsetY > -983040) {
          this.offsetY += FixedMath.mul(-983040 - this.offsetY, dtMs * 4);
        }

        this.jitterX = 0;
        this.jitterY = 0;
        // burst shakes the camera by burst << 5 on both axes while it decays by 4·dtMs per update:
        // 65536 starts the shake at 2097152 (32 px before projection).
        if (this.burst > 0) {
          this.burst -= 4 * dtMs;
          this.jitterX = this.burst << 5;
          this.jitterY = this.burst << 5;
        }
        break;

      case 25:
        // Same panel cycle as state 3, used for the comparison message; it returns to state 5,
        // which now counts down because bonusAllowed is false.
        this.fadeTime -= dtMs;
        if (this.fadeTime < 0) {
          if (this.fadeState == 16) {
            this.fadeState = 48;
            this.fadeTime = 65536;
            this.view.textScroll = 0;
          }

          if (this.fadeState == 32) {
            this.fadeState = 64;
            this.state = 5;
          }
        }
        break;

      default:
        break;
    }

    // Banner slide timing: fadeValue falls by 2·dtMs per update, and mode 16 ends in 64 (shown)
    // while mode 32 ends in 48 (hidden).
    switch (this.fadeMode) {
      case 16:
        this.fadeValue -= dtMs * 2;
        if (this.fadeValue < 0) {
          this.fadeMode = 64;
        }
        break;

      case 32:
        this.fadeValue -= dtMs * 2;
        if (this.fadeValue < 0) {
          this.fadeMode = 48;
        }
        break;

      default:
        break;
    }

    switch (this.ballPhase) {
      case 32:
        // The hook from swing acts only once ballZ passes 412876.
        if (this.ballZ > 412876) {
          this.ballSpeedX += this.swing;
        }

        this.ballX += FixedMath.mul(this.ballSpeedX, dtMs);
        this.ballZ -= FixedMath.mul(this.ballSpeedY, dtMs);
        // Lane edges: beyond ±110 px (7208960) spin stops, and at ±135 px (8847360) the ball
        // sticks to the wall with no sideways speed and spin input ends.
        if (this.ballX < -7208960 && !this.hitWall) {
          if (this.ballX < -8847360) {
            this.hitWall = true;
            this.ballX = -8847360;
            this.ballSpeedX = 0;
          }

          this.swing = 0;
        }

        if (this.ballX > 7208960 && !this.hitWall) {
          if (this.ballX > 8847360) {
            this.hitWall = true;
            this.ballX = 8847360;
            this.ballSpeedX = 0;
          }

          this.swing = 0;
        }

        if (this.ballZ > 458752) {
          // The ball reaches the pins: switch to the top-down pin deck view.
          this.subState = 32;
          this.ballPhase = 48;
          // Lane-to-deck mapping: ballX shrinks to 36% and is centred on deck x 64 px (4194304),
          // ballY starts at 160 px (10485760), sideways speed keeps 60% and forward speed grows 30
          // times. Example: lane ballX 6553600 (100 px) lands at 36 + 64 = 100 px.
          this.ballX = this.ballX * 36 / 100;
          this.ballX += 4194304;
          this.ballY = 10485760;
          this.ballSpeedX = this.ballSpeedX * 60 / 100;
          this.ballSpeedY *= 30;
          return;
        }
        break;

      case 48:
        switch (this.state) {
          case 19:
            // The ball meets the deck walls at 17 and 111 px, like the pins, and touching one ends
            // any spin.
            if (this.ballX < 1114112) {
              this.ballX = 1114112;
              this.ballSpeedX = 0;
              this.hitWall = true;
              this.swing = 0;
            }

            if (this.ballX > 7274496) {
              this.ballX = 7274496;
              this.ballSpeedX = 0;
              this.hitWall = true;
              this.swing = 0;
            }

            this.updatePhysics(dtMs);
            // The throw is settled only when the ball is past the top and every pin velocity is
            // exactly 0; the pins left are the unscored ones.
            if (this.ballY < -458752) {
              boolean stopped = true;
              int remaining = 0;

              for (int ii = 0; ii < 10; ++ii) {
                if (this.velocities[ii * 2] != 0 || this.velocities[ii * 2 + 1] != 0) {
                  stopped = false;
                }

                if (!this.scored[ii]) {
                  ++remaining;
                }
              }

              if (!stopped) {
                return;
              }

              this.view.soundManager.stop();
              // gameState 38 books through recordThrow, and every other state through
              // recordFrameThrow.
              if (this.view.gameState != 38) {
                this.recordFrameThrow(remaining);
                return;
              }

              this.recordThrow(remaining);
            }
            return;

          case 20:
            this.pauseTimer -= dtMs;
            if (this.pauseTimer < 0) {
              // gameMode 64 adds a second pause of 262144 that shows the pin pyramid
              // (state 23).
              if (this.view.gameMode == 64) {
                this.pauseTimer = 262144;
                this.state = 23;
              } else if (this.frameIndex == 19 && !this.roundEnded) {
                this.advanceTurn();
              } else if (this.frameIndex != 20 && this.frameIndex % 2 == 0) {
                this.advanceTurn();
              } else {
                this.state = 22;
              }
            }

            // Meanwhile slideIn falls from 65536 to 32768, raising the scoreboard halfway.
            if (this.slideIn > 0) {
              this.slideIn -= dtMs;
              if (this.slideIn < 32768) {
                this.slideIn = 32768;
              }
            }
            return;

          case 23:
            this.pauseTimer -= dtMs;
            if (this.pauseTimer < 0) {
              // After the pyramid pause, view.allPinsDown switches to screen 18; otherwise state
              // is set to 19 so that scheduleRound racks the deferred throw.
              if (this.view.allPinsDown()) {
                this.view.setScreen((byte) 18);
                return;
              }

              this.state = 19;
              this.scheduleRound(this.pendingFullRack, this.pendingPinsLeft);
            }
            return;

          default:
            return;
        }

      default:
        break;
    }
  }
}
