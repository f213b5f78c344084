/**
 * Runs one player character on a tile map. Key presses set flags in a shared static input array
 * and may change the action at once. Once per frame, update() checks level triggers, drives the
 * current action through move() for collisions and advanceFrame() for animation, and spawns
 * projectile bursts at most once per 200 ms. advanceFrame() handles what happens when an animation
 * finishes, such as losing a life, respawning, game over and scripted transitions. drawFrame()
 * draws at the prevX/prevY position that update() records, and switchSlot() cycles form among the
 * slots flagged in slotFlags.
 */
public final class Player2 extends Entity {

    /**
     * Static, and overwritten by every constructor call, so all instances use the level passed to
     * the most recently built one.
     */
    public static Level     world;
    /**
     * Y limit for falls: in stages other than 2 and 3, falling or jump-falling below it costs a
     * life. reset() assigns it only for stages 0 and 4 or for form 1; otherwise it keeps its
     * previous value.
     */
    public short            groundY;

    /**
     * Index into slotFlags, from 0 to 4. It picks the projectile pattern in update() and the
     * effect offsets in drawAttackEffect(); reset() sets it to 0 and switchSlot() changes it.
     */
    public byte             form;

    /**
     * One entry per form. An entry equal to 1 marks a form that switchSlot() may select; the array
     * length also bounds form.
     */
    public byte[]           slotFlags   = new byte[5];
    /**
     * Must be true for the slot-switch keys in onKey() to have any effect.
     */
    public boolean          queued;
    /**
     * Set by switchSlot() when it is called with swapMapData; only reset() clears it in this
     * class.
     */
    public boolean          forced;

    public boolean          hurt;

    /**
     * Adds up the horizontal steps taken while standing on a platform reported by
     * collidesWithCoin().
     */
    public short            distance;

    /**
     * While true, drawFrame() blinks the sprite until pauseTimer reaches 0, then clears this flag.
     */
    public boolean          busy;
    public int              pauseTimer;

    /**
     * Starts at 4 on reset. Each fall below the view or below groundY takes one; when a death
     * animation ends with 0 or fewer left, the game-over screen is entered.
     */
    public byte             lives;
    /**
     * Added to the tile-aligned y when snapping onto a floor. For example, y+dy = 213 gives
     * 213/16*16 = 208, plus 4 = 212.
     */
    public byte             footOffset  = 4;

    /**
     * One-shot latch for the scripted stage events in update(). It is static, so reset() does not
     * re-arm it.
     */
    public static boolean   eventArmed  = true;

    public boolean          fellOff;
    /**
     * Static sum of the downward steps taken in fall states. Reaching 220 sets tired; land() and
     * respawn clear it.
     */
    public static int       fallDistance;

    /**
     * When set, landing goes to action 14 instead of 0 (see land()).
     */
    public boolean          tired;

    /**
     * Draw position used by drawFrame(). Every update() zeroes it, and most states copy x and y
     * back into it.
     */
    public short            prevX, prevY;

    /**
     * Any nonzero value makes the next advanceFrame() restart the animation and go straight to its
     * next action.
     */
    public byte             pendingReset;

    /**
     * Vertical speed per frame for jumps. Rising reads it with stepIndex counting up, so the
     * speeds run 12, 11, 10, 9, 8, 6, 4 and then stay at 4 once the index is clamped. Falling
     * reads it with stepIndex counting down, which mirrors the climb.
     */
    public byte[]           jumpSpeeds  = { 12, 11, 10, 9, 8, 6, 4 };
    public byte             stepIndex;

    /**
     * Time of the last projectile check that passed. The 200 ms gate in update() compares against
     * it.
     */
    public long             lastDrawTime;
    /**
     * Time of the last extra pair of form-3 projectiles, which are allowed at most once per 1000
     * ms.
     */
    public long             lastBlinkTime;

    /**
     * Set to 2 by the up key when idle and reset to 0 on any key release. The idle animation is 10
     * + mode, and mode 2 makes idle and crouch shots use the upward patterns.
     */
    public static byte      mode;
    /**
     * Set by the diagonal keys to 1 or 2 and cleared on release. It selects the walk animation 13
     * + weaponType and the walking projectile pattern.
     */
    public static byte      weaponType;
    /**
     * Set to 1 by the up key, 2 by the down key, and 3 or 4 by the diagonal keys. Only 0, 1 and 2
     * spawn projectiles while jumping.
     */
    public static byte      swingType;

    /**
     * Eight held-key flags shared by all instances. onKey() sets them and onKeyReleased() or
     * clearInputs() clears them.
     */
    public static byte[]    inputs      = { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Frame index for the attack effect. drawAttackEffect() wraps it to 0 when it passes the
     * length of the effect sequence.
     */
    public byte             frameCounter;

    /**
     * Stores the level in the static world field and leaves spriteSet at 0 until reset() chooses
     * the real one.
     */
    public Player2(Level level, int priority) {
        world     = level;
        this.priority = (byte) priority;
        this.spriteSet = 0;
    }

    /**
     * The argument chooses the spawn and ground table pair while this.form is always reset to 0.
     * For example, argument 1 reads spawnTiles[2] and spawnTiles[3] and multiplies each by the
     * 16-pixel tile size.
     */
    public final void reset(int form) {
        hitPoints = 3;
        lives = 4;
        flipped  = false;
        active = false;
        tired  = false;
        fellOff = false;
        busy  = false;
        stepIndex  = 0;
        this.form = 0;
        hurt = false;
        forced = false;

        // Argument 0 starts in action 32 with sprite set 42, the entry sequence that drawFrame()
        // draws from set 42. Any other argument starts falling with action 18.
        if (form == 0) {
            spriteSet = 42;
            setAction(32, 0);
        } else {
            spriteSet = 0;
            setAction(18, 0);
        }

        x = (short)(GameData.spawnTiles[2 * form]     * 16);
        y = (short)(GameData.spawnTiles[2 * form + 1] * 16);

        // In stages other than 0 and 4, groundY is set only for argument 1, one tile above the
        // table value; otherwise the earlier groundY stays.
        if (world.stage == 0 || world.stage == 4) {
            groundY = (short)(GameData.groundTiles[2 * form + 1] * 16);
        } else if (form == 1) {
            groundY = (short)((GameData.groundTiles[2 * form + 1] - 1) * 16);
        }
    }

    /**
     * Acts only from fall (18) or jump-fall (5). From idle or walk the call leaves the state and
     * fallDistance as they are. A tired landing clears tired and plays action 14.
     */
    private void land() {
        if (state == 18 || state == 5) {
            if (tired) {
                tired = false;
                setAction(14, 20);
            } else {
                setAction(0, 10);
            }
            fallDistance = 0;
        }
    }

    // ---------------------------------------------------------------
    // Physics, dispatched on current action
    // ---------------------------------------------------------------

    public final void move(int dx, int dy) {
        // Refreshes the box and edge offsets from the current frame, because update() may have
        // changed the action or animation since its own call.
        loadCollision();

        // States without a case here, such as 8, 9 and 10, do not move but still get the edge
        // clamping below.
        switch (state) {

        case 0: // idle
            // Holding flag 3 while idle switches to crouch before any floor test.
            if (getFlag(3) == 1) {
                setAction(24, 11);
            } else {
                // When the level reports a platform under the box, it supplies landX and landY.
                // The character is placed there, then shifted by dx, and the shift is added to
                // distance.
                if (world.collidesWithCoin(x, y, boxWidth, boxHeight)) {
                    y = world.landY;
                    x     = world.landX;
                    x += dx;
                    distance += dx;
                } else {
                    // A solid tile at the target point means there is ground, so y snaps to the
                    // tile top plus footOffset. No ground means a fall.
                    if (!Level.viewport.isFreeTile(x + dx, y + dy)) {
                        y  = (short)((y + dy) / 16 * 16 + footOffset);
                        land();
                    } else {
                        setAction(18, 16);
                    }
                }
            }
            break;

        case 18: // fall
            // Platform landing takes priority over the tile test, and land() then ends the fall.
            if (world.collidesWithCoin(x, y, boxWidth, boxHeight)) {
                y  = world.landY;
                x     = world.landX;
                x += dx;
                distance += dx;
                land();
            } else if (!Level.viewport.isFreeTile(x + dx, y + 5)) {
                // Example: y = 205 and dy = 9 give 214/16*16 = 208, plus 4 = 212.
                y  = (short)((y + dy) / 16 * 16 + footOffset);
                land();
            } else {
                y += dy;
                fallDistance += dy;
            }
            // Tests two heights on the leading half-width edge, 10 pixels below y and 15 pixels
            // below the box top. Both must be free to move sideways.
            if (Level.viewport.isFreeTileAlt(x + (flipped ? -boxWidth / 2 : boxWidth / 2), y - 10)
                    && Level.viewport.isFreeTileAlt(x + (flipped ? -boxWidth / 2 : boxWidth / 2), y - boxHeight + 15)) {
                x += dx;
            } else {
                // Blocked, so x aligns to its tile: x = 100 facing right becomes 96 + 8 = 104, and
                // facing left becomes 96.
                x = (short)(x / 16 * 16 + (flipped ? 0 : 8));
            }
            break;

        case 1: // walk
            if (world.collidesWithCoin(x, y, boxWidth, boxHeight)) {
                y  = world.landY;
                x     = world.landX;
                x += dx;
                distance += dx;
                land();
            } else if (!Level.viewport.isFreeTile(x + dx, y + dy + 1)) {
                y  = (short)((y + dy) / 16 * 16 + footOffset);
                land();
            } else if (Level.viewport.isFreeTile(x + dx, y + dy)) {
                setAction(18, 16);
            } else {
                y += dy;
            }
            // The leading edge is x + edgeOffsets[2], plus dx when facing left or boxWidth + dx
            // when facing right, probed at mid-height and 5 pixels below the top. When blocked,
            // the method returns at once, so the edge clamps and the tired check below are skipped
            // for that call.
            if (Level.viewport.isFreeTileAlt(x + edgeOffsets[2] + (flipped ? dx : boxWidth + dx), y - boxHeight / 2)
                    && Level.viewport.isFreeTileAlt(x + edgeOffsets[2] + (flipped ? dx : boxWidth + dx), y - boxHeight + 5)) {
                x += dx;
                break;
            }
            return;

        // Only platform landing and the side-wall test apply here; there is no tile floor check.
        case 13: // walk (alt)
            if (world.collidesWithCoin(x, y, boxWidth, boxHeight)) {
                y  = world.landY;
                x     = world.landX;
                x += dx;
                distance += dx;
                land();
            }
            if (Level.viewport.isFreeTileAlt(x + edgeOffsets[2] + (flipped ? dx : boxWidth + dx), y - boxHeight / 2)
                    && Level.viewport.isFreeTileAlt(x + edgeOffsets[2] + (flipped ? dx : boxWidth + dx), y - boxHeight + 5)) {
                x += dx;
            }
            break;

        case 4: // jump (rising)
            // Tests the head point after the step. A solid head point turns the rise into
            // jump-fall and returns early, skipping the clamps.
            if (Level.viewport.isPassable(x, y + dy - boxHeight)) {
                y += dy;
                if (Level.viewport.isFreeTileAlt(x + edgeOffsets[2] + (flipped ? dx : boxWidth + dx), y - boxHeight / 2)
                        && Level.viewport.isFreeTileAlt(x + edgeOffsets[2] + (flipped ? dx : boxWidth + dx), y - boxHeight + 5)) {
                    x += dx;
                }
            } else {
                setAction(5, 17);
                return;
            }
            break;

        // Same as falling, but the floor is probed at the full step. Any landing zeroes stepIndex
        // so the next jump starts at jumpSpeeds[0].
        case 5: // jump (falling)
            if (world.collidesWithCoin(x, y, boxWidth, boxHeight)) {
                y  = world.landY;
                x     = world.landX;
                x += dx;
                distance += dx;
                land();
                stepIndex = 0;
            } else if (!Level.viewport.isFreeTile(x + dx, y + dy)) {
                y  = (short)((y + dy) / 16 * 16 + footOffset);
                land();
                stepIndex = 0;
            } else {
                y += dy;
                fallDistance += dy;
            }
            if (Level.viewport.isFreeTileAlt(x + edgeOffsets[2] + (flipped ? dx : boxWidth + dx), y - boxHeight / 2)
                    && Level.viewport.isFreeTileAlt(x + edgeOffsets[2] + (flipped ? dx : boxWidth + dx), y - boxHeight + 5)) {
                x += dx;
            }
            break;

        case 24: // crouch
            // Releasing flag 3 returns to idle, but the rest of this case still runs this frame.
            if (getFlag(3) != 1) {
                setAction(0, 10);
            }

            // jumping while crouched drops through to the next free floor below
            if (getFlag(4) == 1) {
                // Drop-through: scans downward from two tiles below, 16 pixels at a time, until
                // the bottom of the view. The first solid tile found starts a fall and moves y
                // down 16 so the next fall step begins below the current floor. For example, y =
                // 212 probes 247, then 263, and so on. If nothing solid is found, nothing happens.
                for (byte k = 2; y + k * 16 + 3 <= MapView.cameraY + MapView.viewHeight; k++) {
                    if (!Level.viewport.isFreeTile(x, y + k * 16 + 3)) {
                        setAction(18, 16);
                        y += 16;
                        break;
                    }
                }
            }
            if (world.collidesWithCoin(x, y, boxWidth, boxHeight)) {
                y  = world.landY;
                x     = world.landX;
                x += dx;
                distance += dx;
            } else if (Level.viewport.isFreeTile(x + dx, y + dy)) {
                setAction(18, 16);
            }
            break;

        // Falls by dy until a solid tile is 5 pixels below, then snaps and switches to 27, which
        // does not move.
        case 26:
            y += dy;
            if (!Level.viewport.isFreeTile(x + dx, y + 5)) {
                y  = (short)((y + dy) / 16 * 16 + footOffset);
                setAction(27, 11);
            }
            break;

        case 27:
            break;

        case 28:
            // Same descent as 26, but it ends in action 31, whose animation end later leads to 29.
            y += dy;
            if (!Level.viewport.isFreeTile(x + dx, y + 5)) {
                y  = (short)((y + dy) / 16 * 16 + footOffset);
                setAction(31, 0);
            }
            break;

        case 29:
            // The facing is forced by stage, and x moves with no wall test. State 29 is also
            // exempt from the screen clamps below.
            if (world.stage == 3) {
                flipped = true;
            } else {
                flipped = false;
            }
            x += dx;
            break;

        case 30: // dead
            break;

        case 31:
            break;

        case 14: // hit
            // Knock-back: horizontal movement respects walls, while vertical movement is not
            // checked here.
            if (Level.viewport.isFreeTileAlt(x + edgeOffsets[2] + (flipped ? dx : boxWidth + dx), y - boxHeight / 2)
                    && Level.viewport.isFreeTileAlt(x + edgeOffsets[2] + (flipped ? dx : boxWidth + dx), y - boxHeight + 5)) {
                x += dx;
            }
            y += dy;
            break;

        case 32:
            x += dx;
            y += dy;
            // Moves diagonally until a tile 15 pixels below is solid, then switches to 33.
            if (!Level.viewport.isFreeTile(x, y + 15)) {
                setAction(33, 1);
            }
            break;

        case 33:
            x += dx;
            // Slides until the tile 30 pixels ahead at y is solid, then switches to 34 and spawns
            // three particles around that point.
            if (!Level.viewport.isFreeTileAlt(x + 30, y)) {
                setAction(34, 2);
                Level.addParticle(x + 30, y + 5,  (byte) 0, (byte) 2, (byte) 23, (byte) 0, (byte) 0);
                Level.addParticle(x + 20, y - 5,  (byte) 0, (byte) 2, (byte) 23, (byte) 1, (byte) 0);
                Level.addParticle(x,      y + 15, (byte) 0, (byte) 2, (byte) 23, (byte) 1, (byte) 0);
            }
            break;

        case 34:
            break;

        case 35:
            x += dx;
            y += dy;
            break;

        case 36:
            // Descent that lands when the point 7 pixels above the new y is solid. Example: y =
            // 200 and dy = 12 probe 205; on a hit, y snaps to 212/16*16 + 4 = 212 and then gets
            // +7, giving 219.
            if (!Level.viewport.isFreeTile(x + dx, y + dy - 7)) {
                y  = (short)((y + dy) / 16 * 16 + footOffset);
                setAction(0, 10);
                y += 7;
                stepIndex = 0;
            } else {
                x += dx;
                y += dy;
            }
            break;

        case 37: // falling after hit
            if (Level.viewport.isFreeTileAlt(x + edgeOffsets[2] + (flipped ? dx : boxWidth + dx), y - boxHeight / 2)
                    && Level.viewport.isFreeTileAlt(x + edgeOffsets[2] + (flipped ? dx : boxWidth + dx), y - boxHeight + 5)) {
                x += dx;
            }
            y += dy;
            // Lands, and ends in action 30, only if the ground lies above the bottom of the view.
            // Otherwise the fall continues, and update() turns it into 38 once below the view.
            if (!Level.viewport.isFreeTile(x + dx, y + dy) && y + dy < MapView.cameraY + MapView.viewHeight) {
                y  = (short)((y + dy) / 16 * 16 + footOffset);
                setAction(30, 22);
            }
            break;

        case 38:
            break;
        }

        // On screen 9, x cannot go left of a third of the box width.
        if (MainCanvas.screen == 9 && state != 29) {
            x = (short) Math.max(boxWidth / 3, x);
        }

        // Keeps x 10 pixels inside both camera edges. For example, cameraX = 0 and viewWidth = 240
        // limit x to the range 10 to 230.
        if (x >= MapView.cameraX + MapView.viewWidth - 10 && state != 29) {
            x = (short)(MapView.cameraX + MapView.viewWidth - 10);
        } else if (x <= MapView.cameraX + 10 && state != 29) {
            x = (short)(MapView.cameraX + 10);
        }

        // Latches tired once the falls add up to 220 pixels; only landing or respawn clears it.
        if (fallDistance >= 220 && !tired) {
            tired = true;
        }
    }

    // ---------------------------------------------------------------
    // Per-frame update
    // ---------------------------------------------------------------

    public final void update() {
        // The box must match the current frame before the off-screen and trigger tests below.
        loadCollision();

        // A post-hit fall that leaves the view becomes 38, which is not drawn, and its animation
        // end then handles the lost life.
        if (y > MapView.cameraY + MapView.viewHeight && state == 37) {
            setAction(38, 22);
        }

        // Leaving the bottom of the view in any other state costs one life and starts the hit
        // action. Because the state becomes 14, the next frame skips this test, so the life is
        // taken only once. fellOff makes the respawn search for solid ground.
        if (y > MapView.cameraY + MapView.viewHeight
                && state != 14 && state != 30
                && state != 37 && state != 38) {
            lives--;
            setAction(14, 20);
            fellOff = true;
        }

        // With flag 2 held, left or right only turns the character in ground states. If both are
        // held, flag 1 wins because it is tested last.
        if ((getFlag(0) == 1 || getFlag(1) == 1) && getFlag(2) == 1
                && (state == 0 || state == 10 || state == 1 || state == 9 || state == 8)) {
            if (getFlag(0) == 1) {
                flipped = true;
            }
            if (getFlag(1) == 1) {
                flipped = false;
            }
        }

        // alarmArmed is true only while x lies strictly inside the stage's maxScroll pair and the
        // stage has not started; in stage 0 it is always false.
        if (world.stage != 0
                && x > world.maxScroll[world.stage][0]
                && x < world.maxScroll[world.stage][1]
                && !world.stageStarted) {
            world.alarmArmed = true;
        } else {
            world.alarmArmed = false;
        }

        // Advances one groundOffsets threshold per frame. spawnPending is true only on frames
        // where a threshold is passed. For example, with thresholds {300, 600} and x = 700, two
        // frames in a row are pending.
        if (world.hintCursor < world.groundOffsets[world.stage].length
                && x > world.groundOffsets[world.stage][world.hintCursor]) {
            world.spawnPending = true;
            world.hintCursor++;
        } else {
            world.spawnPending = false;
        }

        // Stage-specific scripted triggers. Stages 0 to 2 clear eventArmed when they fire; the
        // stage 3 and 4 branches ignore it and repeat on every frame their condition holds.
        if (world.stage == 0 && x > 1670 && y == 212 && MapView.cameraY == 104 && eventArmed) {
            world.scrollLocked = true;
            world.offsetX = 1600;
            eventArmed = false;
        } else if (world.stage == 1 && MapView.cameraX >= 1750 && y == 212 && eventArmed) {
            world.hasKey = true;
            world.scrollLocked = true;
            eventArmed = false;
            MapView.followLocked  = true;
        } else if (world.stage == 2 && eventArmed) {
            if (MapView.cameraX >= 1056) {
                world.offsetX = 1056;
                MapView.followLocked  = true;
            }
            if (MapView.cameraX >= 1718 && MapView.cameraY == 0) {
                world.hasKey = true;
                eventArmed = false;
            }
        } else if (world.stage == 3) {
            if (y == 148 && MapView.cameraX == 0) {
                Level lvl = world;
                world.scrollLocked = true;
                lvl.hasKey  = true;
            }
        } else if (world.stage == 4) {
            if (MapView.cameraX >= 1760) {
                world.hasKey = true;
                MapView.cameraX = 1760;
                MainCanvas.bossIntro = true;
            }
        }

        // Zeroed first; each case below sets the draw position after its move.
        prevY = 0;
        prevX = 0;

        switch (state) {

        case 0: // idle
            // move() may switch idle to crouch, so the state is tested again before starting a
            // walk.
            animation = 10 + mode;
            move(0, 0);
            if (state == 24) {
                advanceFrame(-1, 11);
            } else {
                if (getFlag(0) == 1) {
                    flipped = true;
                    setAction(1, 13);
                } else if (getFlag(1) == 1) {
                    flipped = false;
                    setAction(1, 13);
                } else {
                    advanceFrame(-1, 10);
                }
                prevX = x;
                prevY = y;
            }
            break;

        case 1: // walk
            // Walks 4 pixels per frame in the facing direction: negative when flipped.
            animation = 13 + weaponType;
            move(flipped ? -4 : 4, 0);
            advanceFrame(-1, 13);
            prevX = x;
            prevY = y;
            break;

        case 13: // walk alt
            // Moves 3 pixels against the facing direction and returns to idle when its animation
            // ends.
            move(flipped ? 3 : -3, 0);
            prevX = x;
            prevY = y;
            advanceFrame(0, 10);
            break;

        case 4: // jump (rising)
            animation = 17;
            if (getFlag(0) == 1) {
                flipped = true;
                // Post-increment reads the current index, clamped to 0..6. The rise runs 12, 11,
                // 10, 9, 8, 6, 4, then 4 again, until the animation end sets jump-fall.
                move(-5, -jumpSpeeds[Math.min(Math.max(0, stepIndex++), jumpSpeeds.length - 1)]);
            } else if (getFlag(1) == 1) {
                flipped = false;
                move(5, -jumpSpeeds[Math.min(Math.max(0, stepIndex++), jumpSpeeds.length - 1)]);
            } else {
                move(0, -jumpSpeeds[Math.min(Math.max(0, stepIndex++), jumpSpeeds.length - 1)]);
            }
            advanceFrame(5, 17);
            prevX = x;
            prevY = y;
            break;

        case 5: // jump (falling)
            animation = 17;
            if (getFlag(0) == 1) {
                flipped = true;
                // Post-decrement read, clamped. Starting from 7 after a rise, the speeds are 4, 4,
                // 6, 8, 9, 10, 11, 12, and then 12 for every frame after that.
                move(-5, jumpSpeeds[Math.min(jumpSpeeds.length - 1, Math.max(stepIndex--, 0))]);
            } else if (getFlag(1) == 1) {
                flipped = false;
                move(5, jumpSpeeds[Math.min(jumpSpeeds.length - 1, Math.max(stepIndex--, 0))]);
            } else {
                try {
                    move(0, jumpSpeeds[Math.min(jumpSpeeds.length - 1, Math.max(stepIndex--, 0))]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.out.println("ttttttttttttt  " + stepIndex);
                }
            }
            advanceFrame(-1, 0);
            prevX = x;
            prevY = y;
            // Falling below groundY costs a life, except in stages 2 and 3.
            if (y > groundY && world.stage != 2 && world.stage != 3) {
                lives--;
                setAction(14, 20);
                fellOff = true;
            }
            break;

        case 18: // fall
            animation = 16;
            // Falls at a fixed 9 pixels per frame with 3-pixel steering. frameIndex is forced to 0
            // both before and after advanceFrame, so the first frame of the animation is always
            // shown.
            frameIndex = 0;
            if (getFlag(0) == 1) {
                flipped = true;
                move(-3, 9);
            } else if (getFlag(1) == 1) {
                flipped = false;
                move(3, 9);
            } else {
                move(0, 9);
            }
            actionTime++;
            advanceFrame(-1, 0);
            frameIndex = 0;
            prevX = x;
            prevY = y;
            if (y > groundY && world.stage != 2 && world.stage != 3) {
                lives--;
                setAction(14, 20);
                fellOff = true;
            }
            break;

        case 24: // crouch
            animation = 11;
            move(0, 0);
            advanceFrame(-1, 11);
            prevX = x;
            prevY = y;
            break;

        case 26:
            // Scripted descent at 9 pixels per frame; move() switches to 27 on landing.
            animation = 17;
            move(0, 9);
            advanceFrame(-1, 17);
            prevX = x;
            prevY = y;
            break;

        case 27:
            // Only animates; the -1 keeps the action when its animation wraps.
            advanceFrame(-1, 11);
            prevX = x;
            prevY = y;
            break;

        case 28:
            animation = 17;
            move(0, 9);
            prevX = x;
            prevY = y;
            advanceFrame(-1, 0);
            break;

        case 29:
            // Walks 4 pixels in the facing direction that move() forces, with no wall test.
            move(flipped ? -4 : 4, 0);
            prevX = x;
            prevY = y;
            advanceFrame(-1, 0);
            break;

        case 30: // dead
            advanceFrame(-1, 0);
            prevX = x;
            prevY = y;
            break;

        case 31:
            prevX = x;
            prevY = y;
            // Its animation end starts action 29 with animation 23.
            advanceFrame(29, 23);
            break;

        case 14: // hit
            // Plays the sound at the start of the hit animation when no lives remain.
            if (frameIndex == 0 && lives == 0) {
                world.sound.play((byte) 98);
            }
            animation = 20;
            // Knocked back 8 pixels against the facing direction and 8 pixels up per frame; after
            // the animation it becomes 37.
            move(flipped ? 8 : -8, -8);
            advanceFrame(37, 21);
            prevX = x;
            prevY = y;
            actionTime++;
            break;

        case 32:
            // Entry sequence: 32 moves diagonally until grounded, 33 slides, 34 waits for its
            // animation, 35 rises, and 36 descends and lands in idle.
            prevX = x;
            prevY = y;
            move(6, 6);
            advanceFrame(-1, 0);
            break;

        case 33:
            prevX = x;
            prevY = y;
            move(7, 0);
            advanceFrame(-1, 0);
            // Called on every frame of the slide.
            world.toggleBob();
            break;

        case 34:
            prevX = x;
            prevY = y;
            // At its animation end, advanceFrame() switches the sprite set to 0 and lifts y by 15
            // before starting 35.
            advanceFrame(35, 17);
            break;

        case 35:
            prevX = x;
            prevY = y;
            // Rises with the same index ramp as a normal jump; the animation end resets stepIndex
            // to 7 for the descent.
            move(5, -jumpSpeeds[Math.min(Math.max(0, stepIndex++), jumpSpeeds.length - 1)]);
            advanceFrame(36, 17);
            break;

        case 36:
            prevX = x;
            prevY = y;
            move(5, jumpSpeeds[Math.min(jumpSpeeds.length - 1, Math.max(stepIndex--, 0))]);
            advanceFrame(-1, 0);
            break;

        case 37: // falling after hit
            // Drifts 5 pixels against the facing direction and 6 down per frame; move() decides
            // when it lands.
            move(flipped ? 5 : -5, 6);
            advanceFrame(-1, 0);
            prevX = x;
            prevY = y;
            break;

        case 38:
            // Only animates. Its end goes through the death handling in advanceFrame().
            advanceFrame(-1, 0);
            break;
        }

        // Allows at most one burst per 200 ms, or five per second. The timestamp is refreshed
        // whenever this passes, even if the current state spawns nothing.
        if (System.currentTimeMillis() - lastDrawTime > 200L) {
            // Forms 0, 2, 3 and 4 have patterns; form 1 spawns nothing here.
            switch (form) {

            case 0:
                byte yOff = 0;
                if (state == 0 || state == 24) {
                    // Crouching fires 8 pixels below the box top and idle fires 9 pixels below;
                    // the vertical offset comes from the pose.
                    yOff = (byte)(state == 24 ? 8 : 9);
                    if (mode == 0) {
                        // Mode 0 fires with the pair (17, 0) after the facing flag, and mode 2
                        // uses (0, -17).
                        Level.addEntity(x + (flipped ? -10 : 10), y - boxHeight + yOff,
                                        26, flipped, 17, 0, 3, 3, (byte) 0,
                                        (byte) 0, (byte) 0, Level.projectiles, (byte) 10);
                    } else if (mode == 2) {
                        Level.addEntity(x + (flipped ? -5 : 4), y - boxHeight + 5,
                                        26, flipped, 0, -17, 3, 3,
                                        (byte) 0, form == 0 ? (byte) 0 : (byte) 3, (byte) 0,
                                        Level.projectiles, (byte) 10);
                    }
                } else if (state == 1) {
                    // While walking, weaponType picks the offset and the pair: (17, 0), (13, -7 or
                    // -8) or (13, 9).
                    if (weaponType == 0) {
                        Level.addEntity(x + (flipped ? -12 : 12), y - boxHeight + 10,
                                        26, flipped, 17, 0, 3, 3, (byte) 0, (byte) 0, (byte) 0,
                                        Level.projectiles, (byte) 10);
                    } else if (weaponType == 1) {
                        Level.addEntity(x + (flipped ? -6 : 7), y - boxHeight + 2,
                                        26, flipped, 13, flipped ? -7 : -8, 3, 3,
                                        (byte) 0, (byte) 0, (byte) 0, Level.projectiles, (byte) 10);
                    } else if (weaponType == 2) {
                        Level.addEntity(x, y - boxHeight + 15,
                                        26, flipped, 13, 9, 3, 3,
                                        (byte) 0, (byte) 0, (byte) 0, Level.projectiles, (byte) 10);
                    }
                } else if (state == 4 || state == 5) {
                    // In the air, swingType 0, 1 and 2 use the pairs (17, 0), (0, -17) and (0, 17)
                    // from the same point.
                    if (swingType == 0) {
                        Level.addEntity(x, y - boxHeight + 8,
                                        26, flipped, 17, 0, 3, 3, (byte) 0, (byte) 0, (byte) 0,
                                        Level.projectiles, (byte) 10);
                    } else if (swingType == 1) {
                        Level.addEntity(x, y - boxHeight + 8,
                                        26, flipped, 0, -17, 3, 3, (byte) 0, (byte) 0, (byte) 0,
                                        Level.projectiles, (byte) 10);
                    } else if (swingType == 2) {
                        Level.addEntity(x, y - boxHeight + 8,
                                        26, flipped, 0, 17, 3, 3, (byte) 0, (byte) 0, (byte) 0,
                                        Level.projectiles, (byte) 10);
                    }
                }
                break;

            case 2:
                if (state == 0 || state == 24) {
                    // yOff is the variable declared in the form 0 branch; it shares the switch
                    // block's scope and is assigned here before use.
                    yOff = (byte)(state == 24 ? 8 : 9);
                    if (mode == 0) {
                        Level.addEntity(x + (flipped ? -10 : 10), y - boxHeight + yOff,
                                        30, flipped, 17, 0, 14, 3, (byte) 0, (byte) 3, (byte) 0,
                                        Level.projectiles, (byte) 20);
                    } else if (mode == 2) {
                        Level.addEntity(x + (flipped ? -5 : 4), y - boxHeight + 8,
                                        30, flipped, 0, -17, 3, 14, (byte) 1, (byte) 3, (byte) 0,
                                        Level.projectiles, (byte) 20);
                    }
                } else if (state == 1) {
                    if (weaponType == 0) {
                        Level.addEntity(x + (flipped ? -12 : 12), y - boxHeight + 10,
                                        30, flipped, 17, 0, 14, 3, (byte) 0, (byte) 3, (byte) 0,
                                        Level.projectiles, (byte) 20);
                    } else if (weaponType == 1) {
                        Level.addEntity(x + (flipped ? -14 : 15), y - boxHeight - 6,
                                        30, flipped, 12, -8, 10, 10, (byte) 3, (byte) 3, (byte) 0,
                                        Level.projectiles, (byte) 20);
                    } else if (weaponType == 2) {
                        Level.addEntity(x + (flipped ? -10 : 10), y - boxHeight + 25,
                                        30, flipped, 13, 9, 10, 10, (byte) 2, (byte) 3, (byte) 0,
                                        Level.projectiles, (byte) 20);
                    }
                } else if (state == 4 || state == 5) {
                    if (swingType == 0) {
                        Level.addEntity(x + (flipped ? -5 : 4), y - boxHeight + 8,
                                        30, flipped, 17, 0, 14, 3, (byte) 0, (byte) 3, (byte) 0,
                                        Level.projectiles, (byte) 20);
                    } else if (swingType == 1) {
                        Level.addEntity(x, y - boxHeight + 12,
                                        30, flipped, 0, -17, 3, 14, (byte) 1, (byte) 3, (byte) 0,
                                        Level.projectiles, (byte) 20);
                    } else if (swingType == 2) {
                        Level.addEntity(x, y - boxHeight + 22,
                                        30, flipped, 0, 17, 3, 14, (byte) 1, (byte) 3, (byte) 0,
                                        Level.projectiles, (byte) 20);
                    }
                }
                break;

            // Form 3 fires three projectiles per burst and adds two more at most once a second,
            // tracked by lastBlinkTime.
            case 3:
                yOff = 0;
                if (state == 0 || state == 24) {
                    yOff = (byte)(state == 24 ? 8 : 9);
                    if (mode == 0) {
                        Level.addEntity(x + (flipped ? -16 : 16), y - boxHeight + yOff - 3,
                                        27, flipped, 17, -3, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                        Level.projectiles, (byte) 6);
                        Level.addEntity(x + (flipped ? -16 : 16), y - boxHeight + yOff,
                                        27, flipped, 18, 0, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                        Level.projectiles, (byte) 6);
                        Level.addEntity(x + (flipped ? -16 : 16), y - boxHeight + yOff + 3,
                                        27, flipped, 17, 3, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                        Level.projectiles, (byte) 6);
                        if (System.currentTimeMillis() - lastBlinkTime >= 1000L) {
                            Level.addEntity(x + (flipped ? -14 : 14), y - boxHeight + yOff + 6,
                                            27, flipped, 16, 6, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                            Level.projectiles, (byte) 6);
                            Level.addEntity(x + (flipped ? -14 : 14), y - boxHeight + yOff - 6,
                                            27, flipped, 16, -6, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                            Level.projectiles, (byte) 6);
                            lastBlinkTime = System.currentTimeMillis();
                        }
                    } else if (mode == 2) {
                        // In mode 2, the three shots spread from a point 5 pixels toward the
                        // facing side.
                        int xOff = flipped ? -5 : 5;
                        Level.addEntity(x - 3 + xOff, y - boxHeight + 2,
                                        27, flipped, flipped ? 3 : -3, -17, 8, 8,
                                        (byte) 0, (byte) 0, (byte) 0, Level.projectiles, (byte) 6);
                        Level.addEntity(x + xOff, y - boxHeight + 2,
                                        27, flipped, 0, -18, 8, 8,
                                        (byte) 0, (byte) 0, (byte) 0, Level.projectiles, (byte) 6);
                        Level.addEntity(x + 3 + xOff, y - boxHeight + 2,
                                        27, flipped, flipped ? -3 : 3, -17, 8, 8,
                                        (byte) 0, (byte) 0, (byte) 0, Level.projectiles, (byte) 6);
                        if (System.currentTimeMillis() - lastBlinkTime >= 1000L) {
                            Level.addEntity(x + 6 + xOff, y - boxHeight + 2 + 2,
                                            27, flipped, flipped ? -6 : 6, -16, 8, 8,
                                            (byte) 0, (byte) 0, (byte) 0, Level.projectiles, (byte) 6);
                            Level.addEntity(x - 6 + xOff, y - boxHeight + 2 + 2,
                                            27, flipped, flipped ? 6 : -6, -16, 8, 8,
                                            (byte) 0, (byte) 0, (byte) 0, Level.projectiles, (byte) 6);
                            lastBlinkTime = System.currentTimeMillis();
                        }
                    }
                } else if (state == 1) {
                    if (weaponType == 0) {
                        Level.addEntity(x + (flipped ? -16 : 16), y - boxHeight + 11 - 3,
                                        27, flipped, 17, -3, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                        Level.projectiles, (byte) 6);
                        Level.addEntity(x + (flipped ? -16 : 16), y - boxHeight + 11,
                                        27, flipped, 18, 0, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                        Level.projectiles, (byte) 6);
                        Level.addEntity(x + (flipped ? -16 : 16), y - boxHeight + 11 + 3,
                                        27, flipped, 17, 3, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                        Level.projectiles, (byte) 6);
                        if (System.currentTimeMillis() - lastBlinkTime >= 1000L) {
                            Level.addEntity(x + (flipped ? -14 : 14), y - boxHeight + 11 + 6,
                                            27, flipped, 16, 6, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                            Level.projectiles, (byte) 6);
                            Level.addEntity(x + (flipped ? -14 : 14), y - boxHeight + 11 - 6,
                                            27, flipped, 16, -6, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                            Level.projectiles, (byte) 6);
                            lastBlinkTime = System.currentTimeMillis();
                        }
                    } else if (weaponType == 1) {
                        Level.addEntity(x + (flipped ? -10 : 10), y - boxHeight + 0,
                                        27, flipped, 11, -11, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                        Level.projectiles, (byte) 6);
                        Level.addEntity(x + (flipped ? -12 : 12), y - boxHeight + 0,
                                        27, flipped, 14, -9, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                        Level.projectiles, (byte) 6);
                        Level.addEntity(x + (flipped ? -12 : 12), y - boxHeight + 0,
                                        27, flipped, 16, -6, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                        Level.projectiles, (byte) 6);
                        if (System.currentTimeMillis() - lastBlinkTime >= 1000L) {
                            Level.addEntity(x + (flipped ? -6 : 6), y - boxHeight + 0 + 1,
                                            27, flipped, 9, -12, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                            Level.projectiles, (byte) 6);
                            Level.addEntity(x + (flipped ? -13 : 13), y - boxHeight + 2,
                                            27, flipped, 17, -4, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                            Level.projectiles, (byte) 6);
                            lastBlinkTime = System.currentTimeMillis();
                        }
                    } else if (weaponType == 2) {
                        Level.addEntity(x + (flipped ? -10 : 10), y - boxHeight + 23 - 2,
                                        27, flipped, 15, 7, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                        Level.projectiles, (byte) 6);
                        Level.addEntity(x + (flipped ? -10 : 10), y - boxHeight + 23,
                                        27, flipped, 13, 9, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                        Level.projectiles, (byte) 6);
                        Level.addEntity(x + (flipped ? -8 : 8), y - boxHeight + 23 + 1,
                                        27, flipped, 11, 11, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                        Level.projectiles, (byte) 6);
                        if (System.currentTimeMillis() - lastBlinkTime >= 1000L) {
                            Level.addEntity(x + (flipped ? -6 : 6), y - boxHeight + 23 + 2,
                                            27, flipped, 8, 13, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                            Level.projectiles, (byte) 6);
                            Level.addEntity(x + (flipped ? -12 : 12), y - boxHeight + 18,
                                            27, flipped, 16, 5, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                            Level.projectiles, (byte) 6);
                            lastBlinkTime = System.currentTimeMillis();
                        }
                    }
                } else if (state == 5 || state == 4) {
                    if (swingType == 0) {
                        Level.addEntity(x + (flipped ? -8 : 8), y - boxHeight + 8 - 3,
                                        27, flipped, 17, -3, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                        Level.projectiles, (byte) 6);
                        Level.addEntity(x + (flipped ? -8 : 8), y - boxHeight + 8,
                                        27, flipped, 18, 0, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                        Level.projectiles, (byte) 6);
                        Level.addEntity(x + (flipped ? -8 : 8), y - boxHeight + 8 + 3,
                                        27, flipped, 17, 3, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                        Level.projectiles, (byte) 6);
                        if (System.currentTimeMillis() - lastBlinkTime >= 1000L) {
                            Level.addEntity(x + (flipped ? -6 : 6), y - boxHeight + 8 + 6,
                                            27, flipped, 16, 6, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                            Level.projectiles, (byte) 6);
                            Level.addEntity(x + (flipped ? -6 : 6), y - boxHeight + 8 - 6,
                                            27, flipped, 16, -6, 8, 8, (byte) 0, (byte) 0, (byte) 0,
                                            Level.projectiles, (byte) 6);
                            lastBlinkTime = System.currentTimeMillis();
                        }
                    } else if (swingType == 1) {
                        // swingType 1 uses the same three-way spread, centred on x.
                        Level.addEntity(x - 3, y - boxHeight + 2,
                                        27, flipped, flipped ? 3 : -3, -17, 8, 8,
                                        (byte) 0, (byte) 0, (byte) 0, Level.projectiles, (byte) 6);
                        Level.addEntity(x, y - boxHeight + 2,
                                        27, flipped, 0, -18, 8, 8,
                                        (byte) 0, (byte) 0, (byte) 0, Level.projectiles, (byte) 6);
                        Level.addEntity(x + 3, y - boxHeight + 2,
                                        27, flipped, flipped ? -3 : 3, -17, 8, 8,
                                        (byte) 0, (byte) 0, (byte) 0, Level.projectiles, (byte) 6);
                        if (System.currentTimeMillis() - lastBlinkTime >= 1000L) {
                            Level.addEntity(x + 6, y - boxHeight + 2 + 2,
                                            27, flipped, flipped ? -6 : 6, -16, 8, 8,
                                            (byte) 0, (byte) 0, (byte) 0, Level.projectiles, (byte) 6);
                            Level.addEntity(x - 6, y - boxHeight + 2 + 2,
                                            27, flipped, flipped ? 6 : -6, -16, 8, 8,
                                            (byte) 0, (byte) 0, (byte) 0, Level.projectiles, (byte) 6);
                            lastBlinkTime = System.currentTimeMillis();
                        }
                    } else if (swingType == 2) {
                        // swingType 2 spawns near the feet at y + 2 instead of from the box top.
                        Level.addEntity(x - 3, y + 2,
                                        27, flipped, flipped ? 3 : -3, 17, 8, 8,
                                        (byte) 0, (byte) 0, (byte) 0, Level.projectiles, (byte) 6);
                        Level.addEntity(x, y + 2,
                                        27, flipped, 0, 18, 8, 8,
                                        (byte) 0, (byte) 0, (byte) 0, Level.projectiles, (byte) 6);
                        Level.addEntity(x + 3, y + 2,
                                        27, flipped, flipped ? -3 : 3, 17, 8, 8,
                                        (byte) 0, (byte) 0, (byte) 0, Level.projectiles, (byte) 6);
                        if (System.currentTimeMillis() - lastBlinkTime >= 1000L) {
                            Level.addEntity(x + 6, y + 2 - 2,
                                            27, flipped, flipped ? -6 : 6, 16, 8, 8,
                                            (byte) 0, (byte) 0, (byte) 0, Level.projectiles, (byte) 6);
                            Level.addEntity(x - 6, y + 2 - 2,
                                            27, flipped, flipped ? 6 : -6, 16, 8, 8,
                                            (byte) 0, (byte) 0, (byte) 0, Level.projectiles, (byte) 6);
                            lastBlinkTime = System.currentTimeMillis();
                        }
                    }
                }
                break;

            // Form 4 fires two projectiles per burst, about 8 to 10 pixels apart along the same
            // direction.
            case 4:
                yOff = 0;
                if (state == 0 || state == 24) {
                    // Both choices give 16, so crouch and idle share one height.
                    yOff = (byte)(state == 24 ? 16 : 16);
                    if (mode == 0) {
                        Level.addEntity(x + (flipped ? -15 : 15), y - boxHeight + yOff,
                                        33, flipped, 10, 0, 10, 15, (byte) 0, (byte) 2, (byte) 0,
                                        Level.projectiles, (byte) 12);
                        Level.addEntity(x + (flipped ? -23 : 23), y - boxHeight + yOff,
                                        33, flipped, 10, 0, 10, 15, (byte) 0, (byte) 2, (byte) 0,
                                        Level.projectiles, (byte) 12);
                    } else if (mode == 2) {
                        Level.addEntity(x + (flipped ? -3 : 3), y - boxHeight + 5,
                                        33, flipped, 0, -10, 10, 15, (byte) 0, (byte) 2, (byte) 0,
                                        Level.projectiles, (byte) 12);
                        Level.addEntity(x + (flipped ? -3 : 3), y - boxHeight + 5 - 10,
                                        33, flipped, 0, -10, 10, 15, (byte) 0, (byte) 2, (byte) 0,
                                        Level.projectiles, (byte) 12);
                    }
                } else if (state == 1) {
                    if (weaponType == 0) {
                        Level.addEntity(x + (flipped ? -16 : 16), y - boxHeight + 16,
                                        33, flipped, 11, 0, 10, 15, (byte) 0, (byte) 2, (byte) 0,
                                        Level.projectiles, (byte) 12);
                        Level.addEntity(x + (flipped ? -26 : 26), y - boxHeight + 16,
                                        33, flipped, 11, 0, 10, 15, (byte) 0, (byte) 2, (byte) 0,
                                        Level.projectiles, (byte) 12);
                    } else if (weaponType == 1) {
                        Level.addEntity(x + (flipped ? -7 : 7), y - boxHeight + 9,
                                        33, flipped, 11, -8, 10, 15, (byte) 0, (byte) 2, (byte) 0,
                                        Level.projectiles, (byte) 12);
                        Level.addEntity(x + (flipped ? -17 : 17), y - boxHeight - 1,
                                        33, flipped, 11, -8, 10, 15, (byte) 0, (byte) 2, (byte) 0,
                                        Level.projectiles, (byte) 12);
                    } else if (weaponType == 2) {
                        Level.addEntity(x + (flipped ? -11 : 11), y + 1,
                                        33, flipped, 10, 8, 10, 15, (byte) 0, (byte) 2, (byte) 0,
                                        Level.projectiles, (byte) 12);
                        Level.addEntity(x + (flipped ? -21 : 21), y + 1 + 9,
                                        33, flipped, 10, 9, 10, 15, (byte) 0, (byte) 2, (byte) 0,
                                        Level.projectiles, (byte) 12);
                    }
                } else if (state == 5 || state == 4) {
                    if (swingType == 0) {
                        Level.addEntity(x + (flipped ? -10 : 10), y - boxHeight + 12,
                                        33, flipped, 10, 0, 10, 15, (byte) 0, (byte) 2, (byte) 0,
                                        Level.projectiles, (byte) 12);
                        Level.addEntity(x + (flipped ? -20 : 20), y - boxHeight + 12,
                                        33, flipped, 10, 0, 10, 15, (byte) 0, (byte) 2, (byte) 0,
                                        Level.projectiles, (byte) 12);
                    } else if (swingType == 1) {
                        Level.addEntity(x, y - boxHeight + 6,
                                        33, flipped, 0, -10, 10, 15, (byte) 0, (byte) 2, (byte) 0,
                                        Level.projectiles, (byte) 12);
                        Level.addEntity(x, y - boxHeight + 6 - 10,
                                        33, flipped, 0, -10, 10, 15, (byte) 0, (byte) 2, (byte) 0,
                                        Level.projectiles, (byte) 12);
                    } else if (swingType == 2) {
                        Level.addEntity(x, y + 18,
                                        33, flipped, 0, 10, 10, 15, (byte) 0, (byte) 2, (byte) 0,
                                        Level.projectiles, (byte) 12);
                        Level.addEntity(x, y + 18 - 10,
                                        33, flipped, 0, 10, 10, 15, (byte) 0, (byte) 2, (byte) 0,
                                        Level.projectiles, (byte) 12);
                    }
                }
                break;
            }

            // Recording the time here is what starts the next 200 ms wait.
            lastDrawTime = System.currentTimeMillis();
        }
    }

    // ---------------------------------------------------------------
    // Input dispatch
    // ---------------------------------------------------------------

    public final void onKey(int key) {
        // The scripted sequence 32 to 36 ignores every key, and no flag is set.
        if (state == 32 || state == 33 || state == 34 || state == 35 || state == 36) {
            return;
        }

        switch (key) {

        // Keys 55 and 57 set the down-diagonal walk and the facing direction without setting any
        // input flag.
        case 55:
            weaponType = 2;
            swingType = 4;
            flipped = true;
            if (state == 0) {
                setAction(1, 13);
            }
            return;

        case 57:
            weaponType = 2;
            swingType = 4;
            flipped = false;
            if (state == 0) {
                setAction(1, 13);
            }
            return;

        case 52:
        case -3:
            setFlag(0);
            // Facing changes except in crouch, 29, 28, hit, post-hit fall and dead; only idle
            // turns into a walk.
            if (state != 24 && state != 29 && state != 28 && state != 14 && state != 37 && state != 30) {
                flipped = true;
            }
            if (state == 0) {
                setAction(1, 13);
            }
            return;

        case 54:
        case -4:
            setFlag(1);
            if (state != 24 && state != 29 && state != 28 && state != 14 && state != 37 && state != 30) {
                flipped = false;
            }
            if (state == 0) {
                setAction(1, 13);
            }
            return;

        // Up sets mode 2 only from idle, but sets swingType 1 in any state.
        case 50:
        case -1:
            setFlag(2);
            if (state == 0) {
                mode = 2;
            }
            swingType = 1;
            return;

        case 56:
        case -2:
            // Down crouches only from idle; it also selects swingType 2 for jump shots.
            setFlag(3);
            if (state == 0) {
                setAction(24, 11);
            }
            swingType = 2;
            return;

        case 53:
        case -5:
            setFlag(4);
            // Jumping starts only from idle or walk, and y is lifted 8 pixels at once.
            if (state == 0 || state == 1) {
                setAction(4, 17);
                y -= 8;
            }
            return;

        case 49:
            // Keys 49 and 51 set the up-diagonal walk and the facing direction, and also set flags
            // 5 and 6.
            setFlag(5);
            weaponType = 1;
            swingType = 3;
            flipped = true;
            if (state == 0) {
                setAction(1, 13);
            }
            return;

        case 51:
            setFlag(6);
            weaponType = 1;
            swingType = 3;
            flipped = false;
            if (state == 0) {
                setAction(1, 13);
            }
            return;

        case 48:
            setFlag(7);
            return;

        case 42:
            // Only when queued is set: 42 steps back through the slots and 35 steps forward, and
            // both set forced.
            if (queued) {
                switchSlot(false, true);
            }
            break;

        case 35:
            if (queued) {
                switchSlot(true, true);
            }
            break;
        }
    }

    public final void setFlag(int i) {
        // The index must be 0 to 7, or the array access throws.
        inputs[i] = 1;
    }

    public final void clearFlag(int i) {
        inputs[i] = 0;
    }

    public final short getFlag(int i) {
        // Returns 1 while the key is held and 0 otherwise.
        return (short) inputs[i];
    }

    /**
     * Static, so it clears the shared flags for every instance.
     */
    public static final void clearInputs() {
        for (int i = 0; i < inputs.length; i++) {
            inputs[i] = 0;
        }
    }

    public final void onKeyReleased(int key) {
        // Only the flag for the released key is cleared; other held flags stay set.
        switch (key) {

        case 52:
        case -3:
            clearFlag(0);
            break;

        case 54:
        case -4:
            clearFlag(1);
            break;
        case 50:
        case -1:
            clearFlag(2);
            break;

        case 56:
        case -2:
            clearFlag(3);
            break;

        case 53:
        case -5:
            clearFlag(4);
            break;

        case 49:
            clearFlag(5);
            break;

        case 51:
            clearFlag(6);
            break;

        case 48:
            clearFlag(7);
            break;
        }

        // Any release, including an unlisted key, resets all three static shot selectors to 0.
        weaponType = 0;
        mode = 0;
        swingType = 0;

        // A walk stops on any release. If another direction flag is still held, the idle case in
        // update() starts walking again on the next frame.
        switch (state) {

        case 1:
            setAction(0, 10);
            break;

        case 0:
            break;
        }
    }

    // ---------------------------------------------------------------
    // Action helpers
    // ---------------------------------------------------------------

    public final void setAction(int action, int frame) {
        // Restarts the animation timers. A negative frame keeps the current animation; otherwise
        // it becomes the new one, so setAction(31, 0) sets animation 0.
        actionTime = 0;
        frameStep = 0;
        frameIndex = 0;
        if (frame >= 0) {
            animation = frame;
        }
        state = (byte) action;
    }

    /**
     * Reads the frame's five values: left, top, width, height and a shift that is negated. Facing
     * left uses boxLeft for all three edges; facing right uses the shift, plus half or full width
     * for the first two. If the read throws, the earlier box is kept.
     */
    public final void loadCollision() {
        try {
            short[] bbox = SpriteMap.getFrameData(spriteSet, animation, frameIndex);
            boxLeft    = bbox[0];
            boxTop     = bbox[1];
            boxWidth   = bbox[2];
            boxHeight  = bbox[3];
            boxShift = (short)(-bbox[4]);
            edgeOffsets[0] = (short)(flipped ? boxLeft : (boxShift + boxWidth / 2));
            edgeOffsets[1] = (short)(flipped ? boxLeft : (boxShift + boxWidth));
            edgeOffsets[2] = flipped ? boxLeft : boxShift;
        } catch (Exception ex) {
            System.out.println("11 " + spriteSet + "  22  " + animation + "  " + frameIndex);
        }
    }

    // ---------------------------------------------------------------
    // Rendering helpers
    // ---------------------------------------------------------------

    public final void drawAttackEffect() {
        int   offsetX = 0;
        int   offsetY = 0;
        int   subFrame = 0;

        // The effect offset depends on the body animation, from 10 to 15, and is mirrored by
        // facing; forms 2 and 4 adjust some offsets.
        switch (animation) {
        case 10:
            offsetX = flipped ? -22 : 22;
            offsetY = form == 4 ? -20 : -23;
            break;
        case 13:
            offsetX = flipped ? -22 : 22;
            offsetY = -23;
            break;
        case 11:
            offsetX = flipped ? -23 : 23;
            offsetY = form == 2 ? -4 : -3;
            break;
        case 14:
            offsetX = flipped ? (form == 2 ? -15 : -14) : (form == 2 ? 15 : 13);
            offsetY = -37;
            break;
        case 15:
            offsetX = flipped ? (form == 2 ? -13 : -12) : (form == 2 ? 13 : 12);
            offsetY = flipped ? (form == 2 ? -8 : -6) : (form == 2 ? -9 : -7);
            break;
        case 12:
            offsetX = flipped ? -5 : 5;
            offsetY = -45;
            break;
        }

        // Forms 0 and 3 choose a sub-sequence by animation, form 2 always uses 8, and other forms
        // use 0.
        if (form == 0 || form == 3) {
            if (animation == 10 || animation == 11 || animation == 13) {
                subFrame = 0;
            } else if (animation == 14) {
                subFrame = 1;
            } else if (animation == 15) {
                subFrame = 2;
            } else if (animation == 12) {
                subFrame = 3;
            }
        } else if (form == 2) {
            subFrame = 8;
        }

        // Wraps before drawing so the index never passes the sequence length.
        if (frameCounter >= GameData.frameTable[41][subFrame].length) {
            frameCounter = 0;
        }

        try {
            // The effect is drawn with the facing flag inverted relative to the body.
            SpriteMap.drawTileGroup(41, subFrame, prevX + offsetX, prevY + offsetY,
                                    frameCounter, !flipped, GameData.layerOffsets[5]);
        } catch (Exception ex) {
            System.out.println(subFrame + "  wwww  " + frameCounter);
        }

        // The counter does not advance while screen 11 is shown.
        if (MainCanvas.screen != 11) {
            frameCounter++;
        }
    }

    /**
     * Three cases: normal drawing when not busy, blinking while busy with time left on pauseTimer,
     * and clearing busy once the timer reaches 0.
     */
    public final void drawFrame() {
        if (!busy) {
            // The entry sequence 32 to 34 uses sprite set 42 with the facing flag inverted.
            if (state == 32 || state == 33 || state == 34) {
                SpriteMap.drawTileGroup(42, animation, prevX, prevY, frameIndex, !flipped, GameData.layerOffsets[3] + 1);
                return;
            }

            // In stage 0, an extra sprite is drawn at a fixed position while the camera's x stays
            // at or below 345.
            if (MapView.cameraX <= 345 && world.stage == 0) {
                SpriteMap.drawTileGroup(42, 2, 308, 244, (byte) 0, true, GameData.layerOffsets[3] + 1);
            }

            try {
                // State 38 draws no body, but the effect below may still draw.
                if (state != 38) {
                    SpriteMap.drawTileGroup(spriteSet, animation, prevX, prevY, frameIndex, flipped, GameData.layerOffsets[3] + 1);
                }
            } catch (Exception ex) {
                System.out.println("actionId  " + animation + "   frameIndex " + frameIndex);
            }

            // The effect goes only with animations 10 to 15, and never in form 4.
            if (animation >= 10 && animation <= 15 && form != 4) {
                drawAttackEffect();
            }
        } else if (pauseTimer > 0) {
            // blink while invulnerable after a respawn
            if (pauseTimer % 2 == 0) {
                if (state == 32 || state == 33 || state == 34) {
                    SpriteMap.drawTileGroup(42, animation, prevX, prevY, frameIndex, !flipped, GameData.layerOffsets[3] + 1);
                } else {
                    SpriteMap.drawTileGroup(spriteSet, animation, prevX, prevY, frameIndex, flipped, GameData.layerOffsets[3] + 1);
                }
                if (animation >= 10 && animation <= 15 && form != 4) {
                    drawAttackEffect();
                }
            }
            if (MainCanvas.screen != 11) {
                pauseTimer--;
            }
        } else {
            busy = false;
        }
    }

    // ---------------------------------------------------------------
    // Animation frame sequencer
    // ---------------------------------------------------------------

    public final void advanceFrame(int nextAction, int nextFrame) {
        // An animation change can leave the counters past the new sequence, so they are reset to
        // its start.
        if (frameStep > GameData.frameTable[spriteSet][animation].length) {
            frameStep  = 0;
            frameIndex = 0;
        }
        if (frameIndex > GameData.frameTable[spriteSet][animation].length) {
            frameIndex = 0;
        }

        // A pending reset skips the normal step and goes straight to nextAction, with no frameStep
        // increment.
        if (pendingReset != 0) {
            pendingReset = 0;
            frameStep      = 0;
            frameIndex     = 0;
            if (nextAction != -1) {
                setAction(nextAction, nextFrame);
            }
            return;
        }

        // frameStep indexes the sequence; reaching its length means the animation ended. For
        // example, with a length of 4, steps 0 to 3 play and step 4 wraps to 0 and runs the end
        // handling.
        if (frameStep >= GameData.frameTable[spriteSet][animation].length) {
            frameStep  = 0;
            frameIndex = GameData.frameTable[spriteSet][animation][frameStep];

            // The end of a death animation either ends the game or respawns.
            if (state == 30 || state == 38) {
                // With no lives left, the last frame is held, active is set, and screen 10 starts
                // with a wipe.
                if (lives <= 0) {
                    frameIndex        = (byte) (GameData.frameTable[spriteSet][animation].length - 1);
                    active = true;
                    MainCanvas.isFirstRun = false;
                    MainCanvas.screen = 10;
                    MainCanvas.startWipeIn();
                } else {
                    // Dying in a form other than 0 removes that slot and moves to the next flagged
                    // slot, or wraps to 0, without setting forced.
                    if (form != 0) {
                        slotFlags[form] = 0;
                        switchSlot(true, false);
                    }

                    hitPoints = 3;

                    // look for a solid spot on screen near the position where the life was lost
                    if (fellOff || state == 38) {
                        search:
                        for (int row = 0; row <= 15; row++) {
                            for (int col = 0; col <= 15; col++) {
                                if (!Level.viewport.isFreeTile(x + col * 16, y - row * 16)
                                        && y - row * 16 < MapView.cameraY + MapView.viewHeight
                                        && x + col * 16 > MapView.cameraX
                                        && x + col * 16 < MapView.cameraX + MapView.viewWidth) {
                                    x = (short)(x + col * 16 + 6);
                                    y -= (row + 3) * 16;
                                    break search;
                                }
                                if (!Level.viewport.isFreeTile(x - col * 16, y - row * 16)
                                        && y - row * 16 < MapView.cameraY + MapView.viewHeight
                                        && x - col * 16 > MapView.cameraX
                                        && x - col * 16 < MapView.cameraX + MapView.viewWidth) {
                                    x = (short)(x - col * 16 - 6);
                                    y -= (row + 3) * 16;
                                    break search;
                                }

                                // Stage 3 also accepts a platform from world.coins, using a box 30
                                // pixels narrower than the platform and requiring the point to be
                                // above its center line minus 6.
                                if (world.stage == 3) {
                                    for (int k = 0; k < world.coins.length; k++) {
                                        if (SpriteMap.overlaps(x + col * 16, y - row * 16 - boxHeight / 2, 10, boxHeight,
                                                world.coins[k].posX, world.coins[k].posY - world.coins[k].height / 2,
                                                world.coins[k].width - 30, world.coins[k].height)
                                                && y - row * 16 - boxHeight / 2 < world.coins[k].posY - 6
                                                && x + col * 16 > MapView.cameraX
                                                && x + col * 16 < MapView.cameraX + MapView.viewWidth) {
                                            x += col * 16;
                                            y -= (row + 3) * 16;
                                            break search;
                                        }
                                        if (SpriteMap.overlaps(x - col * 16, y - row * 16 - boxHeight / 2, 10, boxHeight,
                                                world.coins[k].posX, world.coins[k].posY - world.coins[k].height / 2,
                                                world.coins[k].width - 30, world.coins[k].height)
                                                && y - row * 16 - boxHeight / 2 < world.coins[k].posY - 6
                                                && x - col * 16 > MapView.cameraX
                                                && x - col * 16 < MapView.cameraX + MapView.viewWidth) {
                                            x -= col * 16;
                                            y -= (row + 3) * 16;
                                            break search;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Other deaths lift y by 60 pixels but keep it at least 10 pixels below
                        // the top of the view. For example, cameraY = 0 and y = 40 give 10.
                        y = (short) Math.max(MapView.cameraY + 10, y - 60);
                    }

                    // Moves 5 pixels against the facing direction, kept 10 pixels inside the view.
                    x = (short)(flipped
                                  ? Math.min(x + 5, MapView.cameraX + MapView.viewWidth - 10)
                                  : Math.max(x - 5, MapView.cameraX + 10));

                    // Respawn starts as a falling jump with 20 blink frames (see drawFrame); fall
                    // tracking and fellOff are cleared so the drop does not count toward tired
                    // and a later death on the ground takes the 60-pixel lift.
                    busy    = true;
                    // This value gives the 20 blink frames counted down in drawFrame().
                    pauseTimer = 20;
                    setAction(5, 17);
                    fallDistance = 0;
                    fellOff = false;
                    tired  = false;
                    stepIndex  = 0;
                }
            }

            // After a rise, stepIndex is set to 7 so the descent reads jumpSpeeds from its end,
            // mirroring the climb.
            if (state == 4 || state == 35) {
                stepIndex = (byte) jumpSpeeds.length;
            } else if (state == 5) {
            } else if (state == 34) {
                // Ends the entry sequence with the normal sprite set and lifts y by 15 before
                // action 35.
                spriteSet = 0;
                y -= 15;
            } else if (state == 31) {
                // State 31 faces left only in stage 3.
                if (world.stage == 3) {
                    flipped = true;
                } else {
                    flipped = false;
                }
            }

            // Runs after the state-specific changes above, so those see the action that just
            // finished.
            if (nextAction != -1) {
                setAction(nextAction, nextFrame);
            }

            // Checked only when an animation wraps. In a jump, state is set to 28 directly,
            // keeping the animation and timers; otherwise action 31 starts unless the state is 26,
            // 27 or 14. The flag stays set until consumed.
            if (Fighter.finished) {
                if (state == 5 || state == 4) {
                    state = 28;
                    Fighter.finished = false;
                } else if (state != 26 && state != 27 && state != 14) {
                    setAction(31, 0);
                    Fighter.finished = false;
                }
            }
        } else {
            // While the animation is still running, the drawn frame comes from the sequence entry.
            frameIndex = GameData.frameTable[spriteSet][animation][frameStep];
        }

        frameStep++;
    }

    // ---------------------------------------------------------------
    // Form switching
    // ---------------------------------------------------------------

    public final void switchSlot(boolean forward, boolean swapMapData) {
        // Distance from the current form to the candidate slot.
        byte step = 1;

        if (swapMapData) {
            forced = true;
        }

        if (forward) {
            // Picks the nearest higher flagged slot. With none, it goes to form 0 without checking
            // slot 0. For example, form 1 with flags {1,1,0,1,0} skips slot 2 and picks 3.
            while (form + step < slotFlags.length) {
                if (slotFlags[form + step] == 1) {
                    form += step;
                    world.showHintTwo = true;
                    return;
                }
                step++;
            }
            form = 0;
            world.showHintTwo = true;
        } else {
            // Picks the nearest lower flagged slot, then wraps to the highest flagged one, which
            // may be the current form itself. For example, form 1 with flags {0,1,0,0,1} picks 4.
            // With no flagged slot, form stays the same.
            while (form - step >= 0) {
                if (slotFlags[form - step] == 1) {
                    form -= step;
                    world.showHintOne = true;
                    return;
                }
                step++;
            }
            for (byte back = (byte)(slotFlags.length - 1); back >= 0; back--) {
                if (slotFlags[back] == 1) {
                    form = back;
                    world.showHintOne = true;
                    return;
                }
            }
        }
    }
}
