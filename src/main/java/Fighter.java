/**
 * Runs one enemy actor whose behavior is chosen by the type code in priority and sequenced by the
 * byte state machine in state. After construction, initForType must run with spawn arguments to
 * place the actor, take hit points and walk speed from GameData.paramTable, and pick its sprite
 * set, first state and action row. Each tick updateAgainst culls it against the view, applies
 * contact damage with the player, calls one per-priority AI method (resolveCollision for the
 * rest), then spawnEffects, then a state switch that moves the actor and calls advanceFrame.
 * advanceFrame walks GameData.frameTable, runs end-of-animation hooks and chains to the next state
 * through setAction. Many timers and flags are static, so all Fighters share them, while
 * drawSprite renders the current frame.
 */
public final class Fighter extends Entity {

    /**
     * Set only by the first constructor call while it is still null, so later Level arguments are
     * ignored; every Fighter reads the stage, timers and flags through it.
     */
    public static Level gameState;
    /**
     * When true, resolveCollision treats the player as in range at any horizontal distance, still
     * requiring the vertical gap to be under 20.
     */
    public boolean grounded = false;
    /**
     * Wall-clock milliseconds of the last attack decision, compared against
     * System.currentTimeMillis() for the per-actor cooldowns in tryAttackPlayer and spawnEffects.
     */
    public long lastActionTime;
    /**
     * Set when an attack state is entered; spawnEffects clears it after spawning the shot for most
     * priorities, so one attack yields one projectile.
     */
    public boolean attackStarted;
    /**
     * Read only by tryAttackPlayer for spriteSet 2 and 12: 0 requires the actor to face the player
     * before attacking, 1 requires it to face away.
     */
    public byte side;
    /**
     * Shared across all Fighters: decremented once per shot in updateAttackEffects and checked
     * before leaving state 32.
     */
    public static byte shotsLeft;
    /**
     * Drop timer for priority 19: set to 48 when state 37's animation ends and counted down in
     * updateAttackEffects, which holds it at 0 rather than letting it go negative.
     */
    public static byte fireTimer;
    /**
     * Set to 50 or 20 when a layer 1 actor finishes state 37 or 40, then decremented each tick in
     * state 65 until a new attack is rolled.
     */
    public static byte idleTimer;
    /**
     * Set to 12 at the end of state 68's animation and decremented each tick in state 70.
     */
    public static byte pauseTimer;
    /**
     * Toggled at frameStep 4 of state 71 in updateEvent, so a shot is fired on every other pass of
     * the looping animation, and x snaps to the player only on passes that fire.
     */
    public static boolean enabled = true;
    /**
     * Shots left in state 71; loaded on the way in from state 70 and decremented once per shot.
     */
    public static byte countdown;
    /**
     * Set to 4 when state 68 branches to 72, then decremented every tick of state 72.
     */
    public static byte blinkTimer;
    /**
     * Pixel distance from the view's edge for the particle sweep of state 73; reset to 0 when the
     * sweep ends.
     */
    public static short offset;
    /**
     * Tick counter shared by states 73 and 74 of updateEvent, cleared after each spawn.
     */
    public static byte frameCounter;
    /**
     * Latched once priority 21 first has hit points in 1..1000; it enables the mirrored sweep in
     * state 73 and changes the choices in state 67. initForType clears it with the other event
     * flags.
     */
    public static boolean warned;
    /**
     * When set, updateEvent consumes it on its next call: the actor restarts state 67 at x 1880
     * unless it is in state 73.
     */
    public static boolean triggered;
    /**
     * One-shot latch for the switch to state 74 at 500 hit points or fewer.
     */
    public static boolean triggeredLate;
    /**
     * Overwritten by every constructor call, so all Fighters track the player passed most
     * recently.
     */
    public static Player2 player;
    /**
     * Shot pattern for priority 17, chosen at random as it leaves state 0: 0 fires one aimed shot,
     * 1 fires three straight shots; it also picks the state 12 action row.
     */
    public static byte variant;
    /**
     * Ticks priority 20 waits at the start of each movement phase of state 50, 8 or 12; once
     * clamped at 0 it moves every tick.
     */
    public static byte moveTimer;
    /**
     * Phase of priority 20's screen crossing in state 50: 3 moves right, 2 left, 1 right again, 0
     * parked.
     */
    public static byte movePhase;
    /**
     * Countdown started at 48 when state 60's animation ends; while it runs, every eighth tick
     * spawns one particle and state 61 holds.
     */
    public static byte waitTimer;
    /**
     * Particles left in the current row, from 6 down; it also sets each particle's column.
     */
    public static byte waitCount;
    /**
     * Random 0..14 pixel shift applied to the whole row of particles.
     */
    public static byte waitOffset;
    /**
     * Set when a state 14 animation ends for the actors whose end hooks are skipped: priorities
     * 17, 18 and 21, layer 0 priority 19, and priority 20 on rows 10 or 18.
     */
    public static boolean finished;
    /**
     * Cleared whenever a priority 30, 31 or 32 actor is retired off view or in state 15.
     */
    public boolean inUse;
    /**
     * Horizontal margin in pixels added to the view when updateAgainst decides whether to process
     * the actor; priority 20 also uses it to park itself just outside the view.
     */
    public byte attackRange;
    /**
     * Vertical margin for the same culling test; initForType sets it to 30 for priority 6.
     */
    public byte verticalMargin;
    /**
     * Shared counter in resolveCollision: counts the chase down while in contact and counts up
     * while apart, turning the patrol at 16.
     */
    public byte bounceCount;
    /**
     * Latch so the chase countdown is loaded only once per contact; cleared when the patrol
     * resumes.
     */
    public boolean bounced;
    /**
     * When set, the priority 15 or 16 death animation spawns one extra particle and clears it.
     */
    public boolean effectPending;
    /**
     * Static position where priority 19 draws action row 12 while dying or removed.
     */
    public static short effectX;
    public static short effectY;
    /**
     * Dive step computed when state 76's animation ends and applied by moveBy each tick of state
     * 77.
     */
    public static short moveDx;
    public static short moveDy;
    /**
     * Result of the last overlap test in resolveCollision; while false, the out-of-contact patrol
     * counter runs.
     */
    public boolean collided;
    /**
     * Aim code set by aimAtTarget, an even value 0..14; it is the state 0 action row (plus 1 in
     * state 12) and selects the projectile offsets in spawnEffects.
     */
    public byte direction;


    /**
     * The Level is kept only if none is stored yet; player2 always replaces the shared player.
     */
    public Fighter(Level level, Player2 player2) {
        if (gameState == null) {
            gameState = level;
        }
        player = player2;
    }

    /**
     * Reads spawn arguments as [0] priority, [1] layer, [2] tile column, [3] tile row and [4]
     * patrol half-width, converting tiles to pixels at 16 each.
     */
    private final void loadStats(short[] args) {
        priority = (byte) args[0];
        layer = (byte) args[1];
        // Per-priority pixel offsets inside the tile; for example priority 15 at column 3, row 2
        // gives x 56 and y 39.
        if (priority == 15) {
            x = (short) (args[2] * 16 + 8);
            y = (short) (args[3] * 16 + 7);
        } else if (priority == 18) {
            x = (short) (args[2] * 16 + 5);
            y = (short) (args[3] * 16 + 5);
        } else if (priority == 21) {
            // Priority 21 ignores the column and is always placed at x 1880, the same x that states
            // 67 and 69 reset it to.
            x = 1880;
            y = (short) (args[3] * 16 - 8);
        } else if (priority != 17) {
            // Other priorities stand on the tile: for example column 2, row 5 gives x 32 and y 80
            // plus the player's foot offset.
            x = (short) (args[2] * 16);
            y = (short) (args[3] * 16 + player.footOffset);
        } else {
            x = (short) (args[2] * 16);
            y = (short) (args[3] * 16);
        }
        // spawnX/patrolRange record the spawn x and the patrol half-width used by resolveCollision to
        // turn back at spawnX ± patrolRange.
        patrolRange = args[4];
        spawnX = x;
    }

    /**
     * Applies every paramTable row whose first column equals priority, so if several match the
     * last one wins; column 1 of 0 means flipped, column 2 is base hit points and column 3 walk
     * speed.
     */
    private final void applyParams(short[][] table) {
        for (int i = 0; i < table.length; i++) {
            if (priority == table[i][0]) {
                flipped = table[i][1] == 0;
                // Priorities above 16 other than 31 gain 400 hit points per step of saveData[8];
                // the rest gain 3. For example base 900 with saveData[8] of 1 gives 1300, and base
                // 5 with -1 gives 2.
                if (priority > 16 && priority != 31) {
                    if (priority >= 17) {
                        hitPoints = (short) (table[i][2] + MainCanvas.saveData[8] * 400);
                    }
                } else {
                    hitPoints = (short) (table[i][2] + MainCanvas.saveData[8] * 3);
                }
                walkSpeed = (byte) table[i][3];
            }
        }
    }

    /**
     * loadStats must run first because applyParams and the switch both key on the priority it
     * reads. The static event flags are reset here, so spawning any Fighter clears them for every
     * Fighter; priority 30 and unlisted priorities keep their earlier sprite set and state.
     */
    public final void initForType(short[] args) {
        loadStats(args);
        applyParams(GameData.paramTable);
        warned = false;
        triggered = false;
        triggeredLate = false;
        switch (priority) {
            case 3:
                spriteSet = 1;
                state = 1;
                return;
            case 17:
                spriteSet = 15;
                state = 28;
                animation = 0;
                return;
            case 19:
                spriteSet = 17;
                state = 0;
                animation = 0;
                attackRange = 30;
                return;
            case 18:
                spriteSet = 16;
                state = 53;
                return;
            case 7:
                spriteSet = 5;
                state = 1;
                return;
            case 9:
                spriteSet = 7;
                state = 1;
                return;
            case 5:
                spriteSet = 3;
                state = 1;
                return;
            case 6:
                spriteSet = 4;
                state = 0;
                attackRange = 30;
                verticalMargin = 30;
                return;
            case 12:
                spriteSet = 10;
                state = 0;
                animation = 0;
                return;
            case 13:
                spriteSet = 11;
                state = 1;
                return;
            case 10:
                spriteSet = 8;
                state = 1;
                return;
            case 30:
                attackRange = 10;
                return;
            // Priority 31 breaks instead of returning, which falls out of the switch identically;
            // spriteSet and state keep their prior values.
            case 31:
                attackRange = 12;
                break;
            case 11:
                spriteSet = 9;
                state = 3;
                return;
            case 15:
                spriteSet = 13;
                state = 3;
                animation = 0;
                return;
            case 32:
                spriteSet = 43;
                // Priority 32 ignores the tile position and starts at -10, -10.
                y = -10;
                x = -10;
                return;
            case 16:
                spriteSet = 14;
                // Stage 4 gives priority 16 a different state and action, matched by the stage-4
                // checks in the state 14 death animation.
                if (gameState.stage == 4) {
                    state = 78;
                    animation = 5;
                    return;
                }
                state = 26;
                return;
            case 20:
                spriteSet = 18;
                state = 52;
                animation = 0;
                attackRange = 23;
                return;
            case 21:
                spriteSet = 19;
                state = 66;
                return;
            default:
                return;
        }
    }

    /**
     * Switches to state k and restarts its animation; a negative i keeps the current action row
     * animation.
     */
    public final void setAction(int k, int i) {
        // Clearing frameStep makes advanceFrame start the new animation from its first frame.
        actionTime = 0;
        frameStep = 0;
        frameIndex = 0;
        if (i >= 0) {
            animation = i;
        }
        state = (byte) k;
    }

    /**
     * Pulls size and offset for the current frame; edgeOffsets[2] is the x offset used for the
     * hitbox left edge, mirrored by flipped.
     */
    public final void updateHitbox() {
        // If the frame lookup throws, diagnostics are printed and the previous box values stay in
        // use.
        try {
            short[] bounds = SpriteMap.getFrameData(spriteSet, animation, frameIndex);
            boxLeft = bounds[0];
            boxTop = bounds[1];
            boxWidth = bounds[2];
            boxHeight = bounds[3];
            // Stored negated, so boxShift holds the frame's x offset.
            boxShift = (short) (-bounds[4]);
            // Unflipped, slots 0 and 1 are the box centre and right edge measured from boxShift;
            // for example boxShift -10 and width 20 give 0 and 10. Flipped, both are boxLeft.
            edgeOffsets[0] = (short) (flipped ? boxLeft : boxShift + boxWidth / 2);
            edgeOffsets[1] = (short) (flipped ? boxLeft : boxShift + boxWidth);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("@@@@@@@@@@@@@@@@@@@@@@@");
            System.out.println(new StringBuffer().append("objectId is  ").append(spriteSet).append(", actionId is  ").append(animation).append(", frameIndex is ").append(frameIndex).toString());
        }
        // Priority 20 draws mirrored (see drawSprite), so its hitbox offset uses the opposite flip
        // except while in state 50.
        if (priority == 20 && state != 50) {
            edgeOffsets[2] = !flipped ? boxLeft : boxShift;
            return;
        }
        edgeOffsets[2] = flipped ? boxLeft : boxShift;
    }

    /**
     * Per-tick update: culls off-screen actors, resolves contact damage with the player, runs the
     * priority-specific AI, then the state machine.
     */
    public final void updateAgainst(Player2 player2) {
        // State 15 is the finished/removed state; projectile-like priorities 30–32 are deactivated
        // here and skip all further work.
        if (state == 15 && priority != 20) {
            if (priority == 30 || priority == 31 || priority == 32) {
                inUse = false;
                return;
            }
            return;
        }
        // Vertical cull: the box, widened by verticalMargin, lies wholly below or above the view.
        // For example with cameraY 0, viewHeight 200, y 260, boxHeight 40 and no margin, 220 > 200
        // culls it. Projectile priorities are retired; others simply skip the tick.
        if (y - boxHeight - verticalMargin > MapView.cameraY + MapView.viewHeight || y + verticalMargin < MapView.cameraY) {
            if (priority == 30 || priority == 31 || priority == 32) {
                state = 15;
                inUse = false;
                if (priority == 30 || priority == 31) {
                    gameState.frameTimer = 0;
                    return;
                }
                return;
            }
            return;
        }
        // Horizontal cull: an actor left of the player is processed only once its right extent
        // plus attackRange reaches the view's left edge, and one to the right only once its left
        // extent minus attackRange reaches the right edge; an actor at the player's x always
        // passes.
        if ((x >= player2.x || x + edgeOffsets[2] + boxWidth + attackRange >= MapView.cameraX) && (x <= player2.x || x + (edgeOffsets[2] - attackRange) <= MapView.cameraX + MapView.viewWidth)) {
            // Refreshed before the overlap test so the box matches the current frame.
            updateHitbox();
            // Player box is shrunk by 5 in each direction to be forgiving; many states (dying,
            // dead, inactive) and priorities 18 and 21 never deal contact damage.
            if (SpriteMap.overlaps(player2.x + player2.edgeOffsets[2] + player2.boxWidth / 2, player2.y - player2.boxHeight / 2, player2.boxWidth - 5, player2.boxHeight - 5, x + edgeOffsets[2] + boxWidth / 2, y - boxHeight / 2, boxWidth, boxHeight) && !player2.busy && player2.state != 14 && player2.state != 30 && player2.state != 37 && player2.state != 38 && state != 14 && state != 15 && state != 28 && state != 100 && state != 43 && state != 44 && state != 51 && priority != 18 && priority != 21) {
                // Player states 32–34 destroy the actor on contact instead of taking damage.
                if (player2.state == 32 || player2.state == 33 || player2.state == 34) {
                    setAction(14, 4);
                    hitPoints = 0;
                } else {
                    // A hit costs one point; a survivor is made busy, which blocks further contact
                    // damage, and paused for 20 ticks, keeping states 18, 4 and 5 instead of
                    // switching to the hurt action.
                    player2.hitPoints--;
                    player2.hurt = true;
                    if (player2.hitPoints > 0) {
                        player2.busy = true;
                        player2.pauseTimer = 20;
                        if (player2.state != 18 && player2.state != 4 && player2.state != 5) {
                            player2.setAction(13, 19);
                        }
                    } else if (player2.hitPoints <= 0) {
                        // At zero or below a life is lost and the player enters state 14.
                        player2.lives--;
                        player2.setAction(14, 20);
                    }
                }
                // Priority 32 dies on any contact that passed the checks, whether it hurt the
                // player or was destroyed.
                if (priority == 32) {
                    setAction(14, 1);
                }
            }
            // Each in-view tick resets gameState.frameTimer for priorities 30 and 31 and
            // gameState.fallTimer for priority 32.
            if (priority == 30 || priority == 31) {
                gameState.frameTimer = 0;
            }
            if (priority == 32) {
                gameState.fallTimer = 0;
            }
            // One AI method runs per tick, chosen by priority; every priority not listed gets the
            // walker logic in resolveCollision.
            if (priority == 31) {
                tryAttackPlayer();
            } else if (priority == 15 || priority == 16 || priority == 11) {
                aimAtTarget(this, player2);
            } else if (priority == 6 || priority == 12) {
                tryPounce();
            } else if (priority == 18) {
                updateSpecialAttack();
            } else if (priority == 19) {
                updateAttackEffects();
            } else if (priority == 20) {
                updateMovement();
            } else if (priority == 21) {
                updateEvent();
            } else {
                resolveCollision(this, player2);
            }
            // Only layer 1 priority 3 skips spawnEffects, so it neither starts attacks from state
            // 0 nor spawns shots in state 12.
            if (layer != 1 || priority != 3) {
                spawnEffects(this, player2);
            }
            // State drives the animation: each case picks the action row animation and the state to
            // switch to when the animation ends.
            switch (state) {
                case 0:
                    if (priority == 15 || priority == 11) {
                        animation = direction;
                    } else if (priority == 17) {
                        animation = 2;
                    } else if (priority == 19) {
                        animation = 1;
                    }
                    // Priority 20 chains its idle into state 46 on row 5; all others loop the
                    // idle.
                    if (priority == 20) {
                        advanceFrame(46, 5);
                    } else {
                        advanceFrame(-1, 0);
                    }
                    // These turret priorities hold frame 0 of the row chosen by direction, so
                    // aiming changes the pose without animating.
                    if (priority == 15 || priority == 16 || priority == 11) {
                        frameIndex = 0;
                        return;
                    }
                    return;
                case 1:
                    // actionTime is cleared on every walking tick.
                    actionTime = 0;
                    if (priority == 19 || priority == 10 || priority == 9 || priority == 12 || priority == 13 || priority == 3) {
                        animation = 1;
                    } else {
                        animation = 0;
                    }
                    // Walk forward by walkSpeed pixels, negated when facing left.
                    moveBy(flipped ? -walkSpeed : walkSpeed, 0);
                    advanceFrame(-1, 0);
                    return;
                case 3:
                    if (priority == 16) {
                        animation = 1;
                    } else if (priority == 17) {
                        animation = 2;
                    }
                    advanceFrame(-1, 0);
                    return;
                case 4:
                    if (priority == 6) {
                        animation = 1;
                    }
                    // Hop: forward by walkSpeed and up 7 each tick; at the animation's end
                    // priority 6 continues to state 29 and priority 30 to state 5, while other
                    // priorities skip advanceFrame here and keep their frame.
                    moveBy(flipped ? -walkSpeed : walkSpeed, -7);
                    if (priority == 6) {
                        advanceFrame(29, 2);
                        return;
                    } else if (priority == 30) {
                        advanceFrame(5, 2);
                        return;
                    } else {
                        return;
                    }
                case 5:
                    // Descent mirroring state 4; priority 6 moves on to state 75 at the
                    // animation's end.
                    moveBy(flipped ? -walkSpeed : walkSpeed, 7);
                    if (priority == 6) {
                        advanceFrame(75, 0);
                        return;
                    } else {
                        advanceFrame(-1, 0);
                        return;
                    }
                // Attack: the row follows direction or variant; most priorities return to state 0,
                // while priority 30 with spriteSet 2 goes to state 1, priority 31 to state 31 and
                // priority 20 to state 47.
                case 12:
                    if (priority == 15 || priority == 11) {
                        animation = direction + 1;
                    } else if (priority == 17) {
                        animation = variant == 0 ? 0 : 1;
                    } else if (priority == 13) {
                        animation = 2;
                    }
                    if (priority == 30 && spriteSet == 2) {
                        advanceFrame(1, 0);
                        return;
                    } else if (priority == 31) {
                        advanceFrame(31, spriteSet == 14 ? 1 : 0);
                        return;
                    } else if (priority == 20) {
                        advanceFrame(47, 7);
                        return;
                    } else if (priority == 16) {
                        advanceFrame(0, 1);
                        return;
                    } else {
                        advanceFrame(0, direction);
                        return;
                    }
                // Death: after the row chosen by priority most actors end in state 15; priority 31
                // with spriteSet 6 goes to state 43, and priority 20 steps through its rows
                // instead.
                case 14:
                    if (priority == 15) {
                        animation = direction;
                    } else if (priority == 17) {
                        animation = 5;
                    } else if (priority == 3) {
                        animation = 4;
                    }
                    if (priority == 20) {
                        gameState.toggleBob();
                    }
                    if (priority == 3 || priority == 5) {
                        advanceFrame(15, 4);
                    } else if (priority == 31 && spriteSet == 6) {
                        advanceFrame(43, 5);
                    } else if (priority == 9) {
                        advanceFrame(15, 8);
                    } else if (priority == 10) {
                        advanceFrame(15, 5);
                    } else if (priority == 11) {
                        advanceFrame(15, 17);
                    } else if (priority == 12) {
                        advanceFrame(15, 3);
                    } else if ((priority == 16 && gameState.stage != 4) || priority == 7) {
                        advanceFrame(15, 3);
                    } else if (priority == 16 && gameState.stage == 4) {
                        advanceFrame(15, 7);
                    } else if (priority == 17) {
                        // Clearing these on every tick of priority 17's death releases the scroll
                        // lock and the key set in state 28.
                        advanceFrame(15, 6);
                        gameState.scrollLocked = false;
                        gameState.hasKey = false;
                    } else if (priority == 20) {
                        // Rows from 16 step up to 19 and rows below that step up to 11 before
                        // state 15; for example row 9 plays rows 9 and 10, then reaching 11 sets
                        // state 15 row 11.
                        if (animation >= 16) {
                            advanceFrame(-3, 16);
                        } else {
                            advanceFrame(-4, 8);
                        }
                    } else {
                        advanceFrame(15, 0);
                    }
                    if (priority == 18 && frameStep <= 13) {
                        // The remainder keeps the sign of nextInt(), so particles scatter up to 29
                        // pixels either side of x and y.
                        Level.addParticle(x + (Level.random.nextInt() % 30), y + (Level.random.nextInt() % 30), (byte) 0, (byte) 0, (byte) 23, (byte) 1, (byte) 0);
                        gameState.toggleBob();
                        return;
                    } else if ((priority == 15 || priority == 16) && effectPending) {
                        Level.addParticle(x, priority == 15 ? y + 8 : y - 12, (byte) 0, (byte) 2, (byte) 23, (byte) 0, (byte) 0);
                        effectPending = false;
                        return;
                    } else {
                        return;
                    }
                case 15:
                    advanceFrame(-1, 0);
                    return;
                // Dormant pose with frame 0 forced each tick; aimAtTarget moves priority 16 on to
                // state 27.
                case 26:
                    advanceFrame(-1, 0);
                    frameIndex = 0;
                    return;
                // Priority 16 wakes through this animation into state 3.
                case 27:
                    if (priority == 16) {
                        animation = 0;
                    }
                    if (priority == 16) {
                        advanceFrame(3, 1);
                        return;
                    }
                    return;
                case 28:
                    // State 28 waits until the player is within 70 pixels to the left, then locks
                    // the camera x and sets hasKey.
                    if (x - player2.x < 70) {
                        setAction(100, 3);
                        gameState.offsetX = (short) MapView.cameraX;
                        gameState.hasKey = true;
                        return;
                    }
                    return;
                // Jump arc for priority 6: up 8 per tick into state 30, which falls 8 per tick and
                // loops until moveBy finds a blocked tile and sets state 5.
                case 29:
                    animation = 2;
                    moveBy(flipped ? -walkSpeed : walkSpeed, -8);
                    advanceFrame(30, 3);
                    return;
                case 30:
                    moveBy(flipped ? -walkSpeed : walkSpeed, 8);
                    advanceFrame(-1, 0);
                    return;
                // moveBy applies the vertical step only for priority 31, where spriteSet 2
                // randomises its sign each tick.
                case 31:
                    moveBy(flipped ? -walkSpeed : walkSpeed, 1);
                    advanceFrame(-1, 0);
                    return;
                // Burst: loops while shots remain, updateAttackEffects firing one at frameStep 5
                // of each pass, then layer 0 goes to state 35 and layer 1 back to 65.
                case 32:
                    if (shotsLeft > 0) {
                        advanceFrame(-1, 0);
                        return;
                    } else if (layer == 0) {
                        advanceFrame(35, 2);
                        return;
                    } else if (layer == 1) {
                        advanceFrame(65, 1);
                        return;
                    } else {
                        return;
                    }
                case 33:
                    advanceFrame(37, 6);
                    return;
                case 34:
                    advanceFrame(40, 9);
                    return;
                // Walks right by walkSpeed regardless of facing; updateAttackEffects ends it at x
                // 1950.
                case 35:
                    moveBy(walkSpeed, 0);
                    advanceFrame(-1, 0);
                    return;
                case 36:
                    advanceFrame(33, 5);
                    return;
                case 37:
                    if (layer == 0) {
                        advanceFrame(0, 1);
                        return;
                    } else if (layer == 1) {
                        advanceFrame(65, 1);
                        return;
                    } else {
                        return;
                    }
                case 39:
                    advanceFrame(34, 8);
                    return;
                case 40:
                    if (layer == 0) {
                        advanceFrame(35, 2);
                        return;
                    } else if (layer == 1) {
                        advanceFrame(65, 1);
                        return;
                    } else {
                        return;
                    }
                case 41:
                    advanceFrame(14, 11);
                    Level.addParticle(x, y - 15, (byte) 0, (byte) 0, (byte) 23, (byte) 0, (byte) 0);
                    Level.addParticle(x + 30, y - 25, (byte) 0, (byte) 0, (byte) 23, (byte) 0, (byte) 0);
                    Level.addParticle(x + 50, y - 15, (byte) 0, (byte) 0, (byte) 23, (byte) 0, (byte) 0);
                    return;
                case 42:
                    advanceFrame(12, 3);
                    return;
                // Falls 4 per tick; for priority 31, moveBy lands it by switching to state 44.
                case 43:
                    moveBy(0, 4);
                    advanceFrame(-1, 0);
                    return;
                case 44:
                    advanceFrame(15, 0);
                    return;
                case 45:
                    advanceFrame(-2, 1);
                    return;
                case 46:
                    advanceFrame(12, 6);
                    return;
                case 47:
                    // (nextInt() >>> 1) % 100 is 0..99, so this is even odds. The roll repeats
                    // every tick but only the call on the animation's last tick redirects, so that
                    // tick's roll picks state 48 or 46.
                    if (((Level.random.nextInt() >>> 1) % 100) < 50) {
                        advanceFrame(48, 12);
                        return;
                    } else {
                        advanceFrame(46, 5);
                        return;
                    }
                case 48:
                    advanceFrame(49, 14);
                    return;
                case 49:
                    advanceFrame(-1, 0);
                    return;
                case 50:
                    advanceFrame(-1, 0);
                    return;
                case 51:
                    advanceFrame(0, 4);
                    return;
                case 52:
                    advanceFrame(-1, 0);
                    return;
                case 54:
                case 59:
                    advanceFrame(55, 0);
                    return;
                case 55:
                    // Rolls 0..6: two values each lead to states 56, 58 and 60, one to 64. As in
                    // state 47, the roll on the animation's final tick decides.
                    int roll = Math.abs(Level.random.nextInt()) % 7;
                    if (roll == 0 || roll == 1) {
                        advanceFrame(56, 8);
                        return;
                    } else if (roll == 2 || roll == 3) {
                        advanceFrame(58, 6);
                        return;
                    } else if (roll == 4 || roll == 5) {
                        advanceFrame(60, 2);
                        return;
                    } else if (roll == 6) {
                        advanceFrame(64, 3);
                        return;
                    } else {
                        return;
                    }
                case 56:
                    advanceFrame(57, 9);
                    return;
                case 57:
                    advanceFrame(55, 0);
                    return;
                case 58:
                    advanceFrame(59, 7);
                    return;
                case 60:
                    advanceFrame(61, 0);
                    return;
                case 61:
                    // Leaves for state 55 once the particle row has finished; with gameState.ready
                    // and saveData[8] of 1 it moves on to attack state 56 at the animation's end.
                    if (waitTimer <= 0) {
                        setAction(55, 0);
                        waitTimer = 0;
                        return;
                    } else if (gameState.ready && MainCanvas.saveData[8] == 1) {
                        advanceFrame(56, 8);
                        return;
                    } else {
                        advanceFrame(-1, 0);
                        return;
                    }
                case 62:
                    advanceFrame(55, 0);
                    return;
                case 63:
                    advanceFrame(55, 0);
                    return;
                case 64:
                    advanceFrame(-5, 0);
                    return;
                case 65:
                    // idleTimer is static, so several Fighters in state 65 share one countdown.
                    if (--idleTimer <= 0) {
                        // Once idleTimer is spent the roll repeats each tick until the animation
                        // ends, and the final tick's roll sets the next state; rolls 0 or 3 also
                        // reload shotsLeft with 3 (60%) or 4.
                        int roll2 = Math.abs(Level.random.nextInt()) % 6;
                        if (roll2 == 0 || roll2 == 3) {
                            advanceFrame(32, 3);
                            shotsLeft = (byte) (((Level.random.nextInt() >>> 1) % 100) < 60 ? 3 : 4);
                            return;
                        } else if (roll2 == 1 || roll2 == 4) {
                            advanceFrame(39, 7);
                            return;
                        } else if (roll2 == 2 || roll2 == 5) {
                            advanceFrame(36, 4);
                            return;
                        } else {
                            return;
                        }
                    }
                    advanceFrame(-1, 0);
                    return;
                case 66:
                    advanceFrame(-1, 0);
                    frameIndex = 0;
                    return;
                case 67:
                    if (!warned) {
                        // Before the warning, values 0..70 of 0..99 (71%) lead to state 68 and the
                        // rest to state 73 on row 5; after it, always state 73 on row 7.
                        if (Math.abs(Level.random.nextInt()) % 100 <= 70) {
                            advanceFrame(68, 1);
                            return;
                        } else {
                            advanceFrame(73, 5);
                            return;
                        }
                    } else {
                        advanceFrame(73, 7);
                        return;
                    }
                case 68:
                    // About 56% (0..55) leads to state 70; otherwise state 72, with blinkTimer
                    // reloaded to 4 on every such tick.
                    if (Math.abs(Level.random.nextInt()) % 100 <= 55) {
                        advanceFrame(70, 4);
                        return;
                    } else {
                        blinkTimer = 4;
                        advanceFrame(72, 4);
                        return;
                    }
                case 69:
                    advanceFrame(67, 0);
                    return;
                case 70:
                    // Once pauseTimer reaches zero this branch runs on every remaining tick of the
                    // animation, so countdown and x keep being refreshed, x taking the player's x,
                    // until state 71 begins.
                    if (--pauseTimer <= 0) {
                        advanceFrame(71, 4);
                        // Shot count grows with difficulty: 4, 6 or 8 for saveData[8] of -1, 0, 1;
                        // counted down in updateEvent state 71.
                        countdown = (byte) (6 + MainCanvas.saveData[8] * 2);
                        x = player2.x;
                        return;
                    }
                    advanceFrame(-1, 0);
                    return;
                case 71:
                    // Keeps looping while countdown is zero or more; starting from 6, shots are
                    // fired at counts 6 down to 0, seven in all, before the redirect to state 69.
                    if (countdown >= 0) {
                        advanceFrame(-1, 0);
                        return;
                    } else {
                        advanceFrame(69, 2);
                        return;
                    }
                case 72:
                    // blinkTimer drops every tick rather than every pass; from the fourth tick on,
                    // the current animation's end leads to state 69.
                    if (--blinkTimer > 0) {
                        advanceFrame(-1, 0);
                        return;
                    } else {
                        advanceFrame(69, 2);
                        return;
                    }
                case 73:
                    advanceFrame(-1, 0);
                    return;
                case 74:
                    gameState.toggleBob();
                    advanceFrame(-1, 0);
                    return;
                case 75:
                    advanceFrame(4, 1);
                    return;
                case 76:
                    // Steps 2 pixels toward the player with a random vertical step of 2 or -1,
                    // then dives in state 77.
                    moveBy(x >= player2.x ? -2 : 2, Math.abs(Level.random.nextInt()) % 10 > 5 ? 2 : -1);
                    advanceFrame(77, 0);
                    return;
                case 77:
                    // Loops, applying the dive step fixed at the end of state 76.
                    moveBy(moveDx, moveDy);
                    advanceFrame(-1, 0);
                    return;
                case 78:
                    advanceFrame(-1, 0);
                    return;
                case 79:
                    advanceFrame(78, 5);
                    return;
                case 100:
                    advanceFrame(0, 2);
                    return;
                default:
                    return;
            }
        } else if (priority == 30 || priority == 31 || priority == 32) {
            state = 15;
            inUse = false;
            if (priority == 30 || priority == 31) {
                gameState.frameTimer = 0;
            }
        }
    }

    /**
     * AI for priority 19: a timed drop of projectiles from the top of the view, an approach walk,
     * then randomly chosen attack states whose shots are spawned here at fixed frame steps.
     */
    public final void updateAttackEffects() {
        // While the timer runs down, every sixth tick drops a projectile from the top of the view
        if (fireTimer-- > 0 && fireTimer % 6 == 0 && hitPoints > 0) {
            // Spawn x is cameraX plus 20..179. Starting from 48, drops come when the decremented
            // timer reads 42, 36, ... 0, eight in all.
            Level.addEntity((short) (MapView.cameraX + ((Level.random.nextInt() >>> 1) % 160) + 20), MapView.cameraY, 39, flipped, 0, 10 + MainCanvas.saveData[8] * 2, 5, 10, 1, 3, 0, Level.effects, 1);
        } else if (fireTimer < 0) {
            // At 0 the post-decrement leaves -1; resetting it here keeps the timer at 0 while
            // idle.
            fireTimer = 0;
        }
        switch (state) {
            case 0:
                if (layer == 0) {
                    // Layer 0 starts walking once the player is no more than 165 pixels to its
                    // left (or anywhere to its right) and no drop is running; layer 1 waits for
                    // gameState.hasKey.
                    if (x - player.x <= 165 && fireTimer == 0) {
                        setAction(1, 1);
                        return;
                    }
                    return;
                } else if (layer == 1 && gameState.hasKey) {
                    setAction(1, 1);
                    return;
                } else {
                    return;
                }
            case 1:
                if (layer == 0) {
                    // Layer 0 walks until x 1910, then picks a shot burst (state 32) or state 39
                    // at even odds; saveData[8] of -1 always gets 3 shots.
                    if (x <= 1910) {
                        if (Math.abs(Level.random.nextInt()) % 100 < 50) {
                            setAction(32, 3);
                            if (MainCanvas.saveData[8] == -1) {
                                shotsLeft = 3;
                            } else {
                                shotsLeft = (byte) (((Level.random.nextInt() >>> 1) % 100) < 60 ? 3 : 4);
                            }
                            attackStarted = true;
                            return;
                        }
                        setAction(39, 7);
                        attackStarted = true;
                        return;
                    }
                    return;
                } else if (layer == 1 && x <= 290) {
                    setAction(65, 1);
                    return;
                } else {
                    return;
                }
            case 14:
                // Dying drifts by -6 in x and -4 in y each tick.
                x = (short) (x - 6);
                y = (short) (y - 4);
                return;
            case 32:
                // This method runs before the state switch advances frames, so frameStep 5 is seen
                // once per pass of the burst animation; each pass spawns one shot and uses one of
                // shotsLeft. About 30% of shots, when saveData[8] is not -1, use the alternative
                // values 6 or 7.
                if (frameStep == 5) {
                    if (((Level.random.nextInt() >>> 1) % 100) >= 70 && MainCanvas.saveData[8] != -1) {
                        Level.addEntity(x - 45, y - 20, 40, flipped, MainCanvas.saveData[8] == 1 ? 6 : 7, 0, 20, 40, 0, 0, 0, Level.effects, 1);
                    } else {
                        Level.addEntity(x - 45, y - 20, 40, flipped, 8, 0, 20, 40, 0, 0, 0, Level.effects, 1);
                    }
                    attackStarted = false;
                    shotsLeft--;
                    return;
                }
                return;
            case 33:
                // Six shots per pass, alternating two spawn points at frame steps 1, 5, 9 and 3,
                // 7, 11.
                if (frameStep == 1 || frameStep == 5 || frameStep == 9) {
                    Level.addEntity(x + 20, y - 35, 39, flipped, 10, -10, 20, 29, 0, 8, 0, Level.effects, 1);
                }
                if (frameStep == 3 || frameStep == 7 || frameStep == 11) {
                    Level.addEntity(x + 25, y - 40, 39, flipped, 10, -10, 20, 29, 0, 8, 0, Level.effects, 1);
                    return;
                }
                return;
            case 34:
                // One shot every tick, with values chosen by frame step: steps 0..3 and 4..6 on
                // any setting, 7..9 unless saveData[8] is -1, and 10 onward only when it is 1.
                if (frameStep < 4) {
                    Level.addEntity(x - 12, y - 45, 28, flipped, 7, 4, 4, 4, 0, 4, 0, Level.effects, 1);
                    return;
                } else if (frameStep >= 3 && frameStep < 7) {
                    Level.addEntity(x - 12, y - 45, 28, flipped, 8, 2, 4, 4, 0, 4, 0, Level.effects, 1);
                    return;
                } else if (frameStep >= 7 && frameStep < 10 && MainCanvas.saveData[8] != -1) {
                    Level.addEntity(x - 12, y - 45, 28, flipped, 10, 1, 4, 4, 0, 4, 0, Level.effects, 1);
                    return;
                } else if (frameStep >= 10 && MainCanvas.saveData[8] == 1) {
                    Level.addEntity(x - 12, y - 45, 28, flipped, 10, -2, 4, 4, 0, 4, 0, Level.effects, 1);
                    return;
                } else {
                    return;
                }
            case 35:
                // Stops walking at x 1950 and moves to state 36.
                if (x >= 1950) {
                    setAction(36, 4);
                    return;
                }
                return;
            case 37:
                // Runs once, on the tick frameStep equals this animation's length.
                if (frameStep == GameData.frameTable[spriteSet][animation].length) {
                    fireTimer = 48;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * AI for priority 20: sprays shots while attacking, crosses the view in timed hops during
     * state 50, and waits in state 52 for the player and the key.
     */
    public final void updateMovement() {
        switch (state) {
            case 12:
                // One shot every tick, its height alternating between y - 19 and y - 24 with the
                // parity of frameStep.
                if (frameStep % 2 == 0) {
                    Level.addEntity(x - 45, y - 19, 31, flipped, 12, 0, 14, 2, 0, 0, 0, Level.effects, 1);
                    return;
                } else {
                    Level.addEntity(x - 45, y - 24, 31, flipped, 12, 0, 14, 2, 0, 0, 0, Level.effects, 1);
                    return;
                }
            case 49:
                // Runs right 3 per tick until its left edge passes the view's right edge, then
                // reappears just off the left edge, facing right, for phase 3.
                x = (short) (x + 3);
                if (x + edgeOffsets[2] >= MapView.cameraX + MapView.viewWidth) {
                    setAction(50, 15);
                    moveTimer = (byte) (((Level.random.nextInt() >>> 1) % 100) < 50 ? 8 : 12);
                    movePhase = 3;
                    x = (short) (MapView.cameraX - (boxWidth + edgeOffsets[2] + attackRange));
                    flipped = false;
                    return;
                }
                return;
            case 50:
                // moveTimer is not reloaded after a step, so each phase waits its 8 or 12 ticks
                // once and then moves 9 or 12 pixels every tick until it crosses the view.
                moveTimer--;
                if (moveTimer <= 0 && movePhase == 3) {
                    x = (short) (x + (byte) (((Level.random.nextInt() >>> 1) % 100) < 50 ? 9 : 12));
                    // Past the right edge: park just outside it facing left and start phase 2.
                    if (x + edgeOffsets[2] - (attackRange - 8) >= MapView.cameraX + MapView.viewWidth) {
                        x = (short) (MapView.cameraX + MapView.viewWidth - edgeOffsets[2] + attackRange);
                        movePhase = 2;
                        moveTimer = (byte) (((Level.random.nextInt() >>> 1) % 100) < 50 ? 8 : 12);
                        flipped = true;
                    }
                } else if (moveTimer <= 0 && movePhase == 2) {
                    x = (short) (x - (byte) (((Level.random.nextInt() >>> 1) % 100) < 50 ? 9 : 12));
                    // Past the left edge: reset just outside it facing right for phase 1.
                    if (x + edgeOffsets[2] + boxWidth + attackRange - 8 <= MapView.cameraX) {
                        x = (short) (MapView.cameraX - (boxWidth + edgeOffsets[2] + attackRange));
                        movePhase = 1;
                        moveTimer = (byte) (((Level.random.nextInt() >>> 1) % 100) < 50 ? 8 : 12);
                        flipped = false;
                    }
                } else if (moveTimer <= 0 && movePhase == 1) {
                    x = (short) (x + (byte) (((Level.random.nextInt() >>> 1) % 100) < 50 ? 9 : 12));
                    if (x + edgeOffsets[2] + boxWidth + attackRange - 8 >= MapView.cameraX + MapView.viewWidth - 5) {
                        // Final phase parks 30 pixels from the view's right edge and switches to
                        // state 51.
                        x = (short) (MapView.cameraX + MapView.viewWidth - 30);
                        setAction(51, 13);
                        movePhase = 0;
                        flipped = true;
                    }
                }
                if (moveTimer < 0) {
                    moveTimer = 0;
                    return;
                }
                return;
            case 52:
                // Wakes into state 45 when the player is within 110 pixels to its left (or
                // anywhere to its right) and the key is held.
                if (x - player.x <= 110 && gameState.hasKey) {
                    setAction(45, 1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * AI for priority 18: a one-time phase change at low hit points, a timed row of particles
     * after state 60, and aimed shots at frame step 2 of state 57.
     */
    public final void updateSpecialAttack() {
        // alarmArmed is cleared on every tick this actor runs.
        gameState.alarmArmed = false;
        // The first tick at 300 hit points or fewer sets gameState.ready, which also allows the
        // early attack from state 61, and plays state 63.
        if (hitPoints <= 300 && !gameState.ready) {
            gameState.ready = true;
            setAction(63, 12);
        }
        // From 48 the timer hits multiples of 8 six times (48, 40, ... 8), so waitCount falls from
        // 6 to 0 and the particles land 0, 50, ... 250 pixels along, plus 10 and waitOffset.
        if (waitTimer > 0 && waitTimer % 8 == 0 && hitPoints > 0) {
            Level.addParticle(MapView.cameraX + 10 + waitOffset + ((6 - waitCount) * 50), 148, (byte) 0, (byte) 4, (byte) 22, (byte) 0, (byte) 0);
            waitCount--;
        }
        if (waitTimer > 0) {
            waitTimer--;
        }
        switch (state) {
            case 53:
                // Stays idle until the level locks scrolling.
                if (gameState.scrollLocked) {
                    setAction(54, 11);
                    return;
                }
                return;
            case 57:
                // At frame step 2 the shot's two values after the facing flag come from the
                // player's horizontal offset: for example a player 60 pixels right of x takes 7
                // and 5, one 50 pixels left takes 0 and 6.
                if (frameStep == 2) {
                    if (player.x - x > 80) {
                        Level.addEntity(x - 45, y - 45, 21, flipped, 8, 3, 15, 15, 0, 5, 0, Level.effects, 1);
                        return;
                    } else if (player.x - x >= 45) {
                        Level.addEntity(x - 45, y - 45, 21, flipped, 7, 5, 15, 15, 0, 5, 0, Level.effects, 1);
                        return;
                    } else if (player.x >= x) {
                        Level.addEntity(x - 45, y - 45, 21, flipped, 5, 6, 15, 15, 0, 5, 0, Level.effects, 1);
                        return;
                    } else if (player.x - x >= -39) {
                        Level.addEntity(x - 45, y - 45, 21, flipped, 2, 6, 15, 15, 0, 5, 0, Level.effects, 1);
                        return;
                    } else if (player.x - x >= -64) {
                        Level.addEntity(x - 45, y - 45, 21, flipped, 0, 6, 15, 15, 0, 5, 0, Level.effects, 1);
                        return;
                    } else {
                        Level.addEntity(x - 45, y - 45, 21, flipped, -3, 6, 15, 15, 0, 5, 0, Level.effects, 1);
                        return;
                    }
                }
                return;
            case 59:
                // Shakes from frame step 3 on and emits one particle at frame step 6.
                if (frameStep >= 3) {
                    gameState.toggleBob();
                }
                if (frameStep == 6) {
                    Level.addParticle(85, 148, (byte) 0, (byte) 4, (byte) 22, (byte) 1, (byte) 0);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * AI for priority 21: one-time reactions to hit point thresholds and to the triggered flag,
     * then per-state spawning for its shot, spread, sweep and rain states.
     */
    public final void updateEvent() {
        // The warning fires once, on the first tick hit points are between 1 and 1000.
        if (hitPoints > 0 && hitPoints <= 1000 && !warned) {
            warned = true;
            Level.addParticle(x, y - 20, (byte) 0, (byte) 5, (byte) 23, (byte) 0, (byte) 0);
        }
        // Outside state 73 the flag restarts state 67 at x 1880 on row 6; inside it only the row
        // changes, to 7.
        if (triggered) {
            if (state != 73) {
                setAction(67, 6);
                x = (short) 1880;
            } else {
                animation = 7;
            }
            triggered = false;
        }
        // At 500 hit points or fewer, one-time switch to state 74.
        if (hitPoints <= 500 && !triggeredLate) {
            triggeredLate = true;
            setAction(74, 8);
            frameCounter = 0;
            Level.addParticle(x + 10, y - 20, (byte) 0, (byte) 2, (byte) 23, (byte) 0, (byte) 0);
            Level.addParticle(x - 10, y - 25, (byte) 0, (byte) 2, (byte) 23, (byte) 0, (byte) 0);
            Level.addParticle(x, y - 35, (byte) 0, (byte) 2, (byte) 23, (byte) 0, (byte) 0);
        }
        switch (state) {
            case 66:
                // Waits for the screen fade-in before starting its cycle.
                if (MainCanvas.fadeInDone) {
                    setAction(67, 0);
                    return;
                }
                return;
            case 71:
                // Frame step 1 moves x under the player and frame step 4 fires, both only on
                // passes where enabled is true; the pass in between re-enables it.
                if (frameStep == 1 && enabled) {
                    x = player.x;
                    return;
                } else if (frameStep == 4) {
                    if (enabled) {
                        Level.addEntity(x, y - 25, 32, true, 0, 8, 15, 15, 1, 2, 0, Level.effects, 1);
                        enabled = false;
                        countdown--;
                        return;
                    }
                    enabled = true;
                    return;
                } else {
                    return;
                }
            case 72:
                // Frame steps 2 and 4 each release six shots in three mirrored pairs.
                if (frameStep == 2 || frameStep == 4) {
                    Level.addEntity(x + 8, y - 12, 33, true, 10, 9, 9, 14, 0, 6, 0, Level.effects, 1);
                    Level.addEntity(x + 18, y - 2, 33, true, 10, 9, 9, 14, 0, 6, 0, Level.effects, 1);
                    Level.addEntity(x, y - 20, 33, true, 0, 12, 9, 14, 0, 6, 0, Level.effects, 1);
                    Level.addEntity(x, y - 10, 33, true, 0, 12, 9, 14, 0, 6, 0, Level.effects, 1);
                    Level.addEntity(x - 8, y - 12, 33, true, -10, 9, 9, 14, 0, 6, 0, Level.effects, 1);
                    Level.addEntity(x - 18, y - 2, 33, true, -10, 9, 9, 14, 0, 6, 0, Level.effects, 1);
                    return;
                }
                return;
            case 73:
                // Every ninth tick places a particle offset pixels in from the left edge and,
                // after the warning and when saveData[8] is not -1, a mirror one from the right.
                // The step is 20, 25 or 30; with a view 240 wide and step 30, offsets run 0..240
                // and the sweep ends at 240 because 240 ≥ 225.
                frameCounter = (byte) (frameCounter + 1);
                if (frameCounter == 9) {
                    Level.addParticle(MapView.cameraX + 10 + offset, 212, (byte) 0, (byte) 3, (byte) 22, (byte) 0, (byte) 0);
                    if (warned && MainCanvas.saveData[8] != -1) {
                        Level.addParticle(MapView.cameraX + MapView.viewWidth - 10 - offset, 212, (byte) 0, (byte) 3, (byte) 22, (byte) 0, (byte) 0);
                    }
                    if (offset >= MapView.viewWidth - 15) {
                        setAction(67, warned ? 6 : 0);
                        offset = 0;
                    } else {
                        offset = (short) (offset + (MainCanvas.saveData[8] == 1 ? 20 : MainCanvas.saveData[8] == 0 ? 25 : 30));
                    }
                    frameCounter = 0;
                    return;
                }
                return;
            case 74:
                frameCounter = (byte) (frameCounter + 1);
                // When saveData[8] is not -1, drops one shot from the top of the view at cameraX
                // plus a random 0..viewWidth-1 plus 10, every 5 ticks at saveData[8] 1 and
                // otherwise every 7.
                if (frameCounter >= (MainCanvas.saveData[8] == 1 ? 5 : 7) && MainCanvas.saveData[8] != -1) {
                    Level.addEntity(MapView.cameraX + ((Level.random.nextInt() >>> 1) % MapView.viewWidth) + 10, MapView.cameraY, 21, true, 0, 8, 15, 15, 0, 2, 0, Level.effects, 1);
                    frameCounter = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * AI for priority 31: from state 31 it attacks when the player is inside a distance band and
     * 2.5 seconds have passed, entering state 12 on row 1 or 3.
     */
    public final void tryAttackPlayer() {
        // spriteSet 2 and 12 use a closer 30..45 band, others 40..55.
        int minRange = spriteSet != 2 && spriteSet != 12 ? 40 : 30;
        int maxRange = spriteSet != 2 && spriteSet != 12 ? 55 : 45;
        // lastActionTime restarts whenever the band and cooldown checks pass, even if the facing
        // or height checks then choose no attack.
        if (state == 31 && Math.abs(x - player.x) < maxRange && Math.abs(x - player.x) > minRange && System.currentTimeMillis() - lastActionTime > 2500) {
            if (spriteSet == 2 || spriteSet == 12) {
                if (side == 0) {
                    if ((player.x > x && !flipped) || (player.x < x && flipped)) {
                        // Only a player whose y exceeds this actor's y by more than 20 triggers
                        // spriteSet 2 and 12.
                        if (player.y - 20 > y) {
                            setAction(12, 1);
                            attackStarted = true;
                        }
                    }
                } else if (side == 1 && ((player.x > x && flipped) || (player.x < x && !flipped))) {
                    if (player.y - 20 > y) {
                        setAction(12, 1);
                        attackStarted = true;
                    }
                }
            } else if (spriteSet == 6) {
                // Row 3 is used only when the player is behind the actor's facing and more than 20
                // greater in y; otherwise row 1.
                if (((x >= player.x || !flipped) && (x <= player.x || flipped)) || player.y - 20 <= y) {
                    setAction(12, 1);
                    attackStarted = true;
                } else {
                    setAction(12, 3);
                    attackStarted = true;
                }
            }
            lastActionTime = System.currentTimeMillis();
        }
    }

    /**
     * AI for priorities 6 and 12: from state 0, a player within 115 pixels horizontally and 20
     * vertically makes priority 6 hop (state 4) and priority 12 walk (state 1), turning toward the
     * player.
     */
    public final void tryPounce() {
        if (state == 0 && Math.abs(player.x - x) < 115 && Math.abs(player.y - y) < 20) {
            if (priority == 6) {
                setAction(4, 1);
                flipped = player.x < x;
            } else if (priority == 12) {
                setAction(1, 1);
                flipped = player.x < x;
            }
        }
    }

    /**
     * Walker AI, called with this actor as attacker and the player as defender: it notices a
     * nearby player, faces it and counts down a chase, and otherwise patrols around spawnX.
     */
    public final void resolveCollision(Entity attacker, Entity defender) {
        int dx = Math.abs(attacker.x - defender.x);
        int dy = Math.abs(attacker.y - defender.y);
        boolean isOverlapping = false;
        if (priority == 5 || priority == 7 || priority == 9 || priority == 10 || priority == 13 || priority == 3) {
            // Contact needs the player within 110 horizontally (or grounded set), within 20
            // vertically and not in state 4; other priorities never count as overlapping.
            isOverlapping = (dx < 110 || grounded) && dy < 20 && defender.state != 4;
        }
        if (isOverlapping) {
            collided = true;
            if ((priority == 5 || priority == 9 || priority == 13 || priority == 3 || priority == 10) && attacker.hitPoints > 0) {
                if (state != 12 && state != 42 && !bounced) {
                    // Chase lasts 10, 12 or 15 ticks by difficulty, counted down while
                    // overlapping; reaching zero sets state 0 (stand).
                    bounceCount = (byte) (MainCanvas.saveData[8] == 1 ? 10 : MainCanvas.saveData[8] == 0 ? 12 : 15);
                    bounced = true;
                }
                // The 10 pixel dead zone stops the actor flipping back and forth while level with
                // the player.
                if (attacker.x + 10 < defender.x) {
                    attacker.flipped = false;
                }
                if (defender.x + 10 < attacker.x) {
                    attacker.flipped = true;
                }
                // Counted once per overlapping tick: with saveData[8] of 0 the counter loads 12
                // and the actor reaches state 0 on the twelfth tick; after that the clamp keeps it
                // at 0.
                bounceCount = (byte) (bounceCount - 1);
                if (bounceCount == 0) {
                    state = 0;
                } else if (bounceCount < 0) {
                    bounceCount = 0;
                }
            }
        } else {
            collided = false;
        }
        if (!collided && state != 13 && state != 14 && (priority == 5 || priority == 9 || priority == 13 || priority == 3 || priority == 10)) {
            // bounceCount is shared with the chase countdown; out of contact it counts up, and at
            // 16 the walker turns back inside spawnX ± patrolRange and walks.
            if (bounceCount++ == 16) {
                if (attacker.flipped) {
                    if (attacker.x < spawnX - patrolRange) {
                        attacker.flipped = false;
                    }
                } else if (attacker.x > spawnX + patrolRange) {
                    attacker.flipped = true;
                }
                attacker.state = 1;
                bounced = false;
            }
        }
    }

    /**
     * Aiming AI for priorities 11, 15 and 16 with this actor as attacker and the player as
     * defender; it sets direction and state 0 for the turrets, and idles or wakes priority 16.
     */
    public final void aimAtTarget(Entity attacker, Entity defender) {
        // Priority 16 in its dormant state 26 only checks for the player coming close enough to
        // wake it.
        if (state != 26 || priority != 16) {
            if ((priority == 15 || priority == 11) && Math.abs(defender.x - x) < 210) {
                int tilt = 0;
                if (defender.x - x != 0) {
                    // tilt is the integer slope from the muzzle height (y for 15, y - 16 for 11)
                    // to the player's mid-height; for example a rise of 80 over 40 gives 2, a
                    // diagonal, while 30 over 40 truncates to 0 and falls through to the later
                    // checks.
                    tilt = ((defender.y - defender.boxHeight / 2) - (priority == 15 ? (int) y : y - 16)) / (defender.x - x);
                }
                if (tilt >= 1 && tilt <= 5 && state != 12 && state != 13 && attacker.hitPoints > 0) {
                    state = 0;
                    // A same-sign slope aims 12 when the player's y is greater, else 2; the
                    // opposite sign picks 8 or 10, matching the diagonal spawn offsets in
                    // spawnEffects.
                    direction = (byte) (defender.y > y ? 12 : 2);
                } else if (tilt >= -5 && tilt <= -1 && state != 12 && state != 13 && attacker.hitPoints > 0) {
                    state = 0;
                    direction = (byte) (defender.y > y ? 8 : 10);
                } else if (Math.abs(defender.x - x) <= 15 && state != 12 && state != 13 && attacker.hitPoints > 0) {
                    state = 0;
                    direction = (byte) (defender.y > y ? 14 : 0);
                } else if (Math.abs((defender.y - defender.boxHeight / 2) - (priority == 15 ? (int) y : y - boxHeight / 2)) <= 15 && state != 12 && state != 13 && attacker.hitPoints > 0) {
                    state = 0;
                    direction = (byte) (defender.x < x ? 4 : 6);
                } else if (Math.abs(defender.x - x) <= 150 && Math.abs(defender.x - x) >= 30 && state != 12 && state != 13 && attacker.hitPoints > 0) {
                    if (defender.x < x) {
                        state = 0;
                        if ((defender.y - defender.boxHeight / 2) - (priority == 15 ? (int) y : y - 16) > 20) {
                            direction = 8;
                        } else if ((priority == 15 ? (int) y : y - 16) - (defender.y - defender.boxHeight / 2) > 20) {
                            direction = 2;
                        }
                    } else {
                        state = 0;
                        if ((defender.y - defender.boxHeight / 2) - (priority == 15 ? (int) y : y - 16) > 20) {
                            direction = 12;
                        } else if ((priority == 15 ? (int) y : y - 16) - (defender.y - defender.boxHeight / 2) > 20) {
                            direction = 10;
                        }
                    }
                }
            } else if (priority == 16 && state != 12 && state != 27 && state != 78 && state != 79 && state != 13 && attacker.hitPoints > 0) {
                // Called every tick, so setAction restarts the animation each time and it holds
                // its first frame; state 3 while the player is over 210 pixels to its left or over
                // 40 away vertically, else state 0 where it can attack.
                if (x - defender.x > 210 || Math.abs(y - defender.y) > 40) {
                    setAction(3, 1);
                } else {
                    setAction(0, 1);
                }
            }
        } else if (x - defender.x <= 160 && Math.abs(y - defender.y) <= 258) {
            setAction(27, 0);
        }
    }

    /**
     * Starts attacks from state 0 once a cooldown passes and spawns their projectiles in state 12
     * at set frames; updateAgainst calls it after the AI method with this actor as attacker.
     */
    public final void spawnEffects(Fighter attacker, Player2 target) {
        switch (attacker.state) {
            case 0:
                if (priority == 15 || priority == 16 || priority == 11) {
                    // Cooldown is 3500 ms less 1000 per step of saveData[8]: 2500 ms at 1, 4500 ms
                    // at -1.
                    if (System.currentTimeMillis() > lastActionTime + 3500 - MainCanvas.saveData[8] * 1000) {
                        lastActionTime = System.currentTimeMillis();
                        if (priority == 16) {
                            attacker.setAction(12, 2);
                        } else {
                            attacker.setAction(12, direction);
                        }
                        attackStarted = true;
                        return;
                    }
                    return;
                } else if (priority == 17) {
                    // Priority 17 uses 4200 ms less 1000 per step and picks variant 0 on rolls
                    // 0..50 of 0..99, 51%.
                    if (System.currentTimeMillis() > (lastActionTime + 4200) - (MainCanvas.saveData[8] * 1000)) {
                        if (((Level.random.nextInt() >>> 1) % 100) <= 50) {
                            variant = 0;
                        } else {
                            variant = 1;
                        }
                        lastActionTime = System.currentTimeMillis();
                        attacker.setAction(12, 0);
                        attackStarted = true;
                        return;
                    }
                    return;
                } else if ((priority == 5 || priority == 9 || priority == 13 || priority == 3 || priority == 10) && System.currentTimeMillis() > (lastActionTime + 2500) - (MainCanvas.saveData[8] * 700)) {
                    lastActionTime = System.currentTimeMillis();
                    if (priority == 5 || priority == 13) {
                        attacker.setAction(12, 1);
                    } else if (priority == 9) {
                        attacker.setAction(12, ((Level.random.nextInt() >>> 1) % 100) < 50 ? 4 : 6);
                    } else if (priority == 3) {
                        attacker.setAction(12, 3);
                    } else if (priority == 10) {
                        attacker.setAction(42, 2);
                    }
                    attackStarted = true;
                    return;
                } else {
                    return;
                }
            case 1:
                return;
            case 12:
                // attackStarted guards the shots, so most branches spawn once and clear it; the
                // priority 31 and 10 branches leave it set and can spawn on each matching tick,
                // priority 10 on every odd frame step.
                if (attackStarted) {
                    if (priority == 15) {
                        // Spawn offsets follow direction; for example direction 4 spawns 18 pixels
                        // left of x with -7, 0 and direction 6 spawns 18 pixels right with 7, 0.
                        if (direction == 0) {
                            Level.addEntity(x, y - 18, 28, true, 0, -7, 3, 3, 0, 1, 0, Level.effects, 1);
                        } else if (direction == 2) {
                            Level.addEntity(x - 16, y - 15, 28, true, -4, -4, 3, 3, 0, 1, 0, Level.effects, 1);
                        } else if (direction == 4) {
                            Level.addEntity(x - 18, y, 28, true, -7, 0, 3, 3, 0, 1, 0, Level.effects, 1);
                        } else if (direction == 6) {
                            Level.addEntity(x + 18, y, 28, true, 7, 0, 3, 3, 0, 1, 0, Level.effects, 1);
                        } else if (direction == 8) {
                            Level.addEntity(x - 16, y + 16, 28, true, -4, 4, 3, 3, 0, 1, 0, Level.effects, 1);
                        } else if (direction == 10) {
                            Level.addEntity(x + 17, y - 15, 28, true, 4, -4, 3, 3, 0, 1, 0, Level.effects, 1);
                        } else if (direction == 12) {
                            Level.addEntity(x + 18, y + 15, 28, true, 4, 4, 3, 3, 0, 1, 0, Level.effects, 1);
                        } else if (direction == 14) {
                            Level.addEntity(x, y + 18, 28, true, 0, 7, 3, 3, 0, 1, 0, Level.effects, 1);
                        }
                        attackStarted = false;
                    } else if (priority == 11) {
                        // Same direction codes as priority 15, with their own spawn offsets around
                        // the sprite.
                        if (direction == 0) {
                            Level.addEntity(x + 1, y - 55, 28, true, 0, -7, 3, 3, 0, 1, 0, Level.effects, 1);
                        } else if (direction == 2) {
                            Level.addEntity(x - 31, y - 51, 28, true, -4, -4, 3, 3, 0, 1, 0, Level.effects, 1);
                        } else if (direction == 4) {
                            Level.addEntity(x - 31, y - 25, 28, true, -7, 0, 3, 3, 0, 1, 0, Level.effects, 1);
                        } else if (direction == 6) {
                            Level.addEntity(x + 31, y - 25, 28, true, 7, 0, 3, 3, 0, 1, 0, Level.effects, 1);
                        } else if (direction == 8) {
                            Level.addEntity(x - 30, y + 4, 28, true, -4, 4, 3, 3, 0, 1, 0, Level.effects, 1);
                        } else if (direction == 10) {
                            Level.addEntity(x + 30, y - 51, 28, true, 4, -4, 3, 3, 0, 1, 0, Level.effects, 1);
                        } else if (direction == 12) {
                            Level.addEntity(x + 30, y + 4, 28, true, 4, 4, 3, 3, 0, 1, 0, Level.effects, 1);
                        } else if (direction == 14) {
                            Level.addEntity(x - 1, y + 8, 28, true, 0, 7, 3, 3, 0, 1, 0, Level.effects, 1);
                        }
                        attackStarted = false;
                    } else if (priority == 17) {
                        // Variant 0 fires one shot at frame 5, aimed by the target's height and
                        // state; variant 1 fires three straight shots.
                        if (variant == 0 && frameIndex == 5) {
                            // dt is the target's distance to the left; beyond 70 the vertical
                            // value is 2, nearer it is 5, positive for target state 24 and
                            // negative for a target whose y is less than y - 7.
                            short dt = (short) (x - target.x);
                            if (target.state == 24 && dt > 70) {
                                Level.addEntity(x - 30, y - 12, 32, true, -8, 2, 8, 8, 1, 2, 0, Level.effects, 1);
                            } else if (target.y < y - 7 && dt > 70) {
                                Level.addEntity(x - 30, y - 12, 32, true, -8, -2, 8, 8, 1, 2, 0, Level.effects, 1);
                            } else if (target.state == 24) {
                                Level.addEntity(x - 30, y - 12, 32, true, -8, 5, 8, 8, 1, 2, 0, Level.effects, 1);
                            } else if (target.y < y - 7) {
                                Level.addEntity(x - 30, y - 12, 32, true, -8, -5, 8, 8, 1, 2, 0, Level.effects, 1);
                            } else {
                                Level.addEntity(x - 30, y - 12, 32, true, -8, 0, 8, 8, 1, 2, 0, Level.effects, 1);
                            }
                            attackStarted = false;
                        } else if (variant == 1 && (frameIndex == 5 || frameIndex == 8 || frameIndex == 11)) {
                            // Variant 1 fires straight shots at frames 5, 8 and 11 and clears the
                            // flag on the last one.
                            Level.addEntity(x - 30, y - 12, 32, true, -10, 0, 8, 8, 0, 2, 0, Level.effects, 1);
                            if (frameIndex == 11) {
                                attackStarted = false;
                            }
                        }
                    } else if (priority == 5 && frameIndex == 7) {
                        Level.addEntity(x + (flipped ? -12 : 12), y - boxHeight + 15, 37, flipped, 10, 0, 3, 3, 0, 3, 0, Level.effects, 1);
                        attackStarted = false;
                    } else if (priority == 31 && spriteSet == 2 && frameIndex == 3) {
                        Level.addEntity(x + (flipped ? -9 : 9), y + 6, 25, flipped, 3, 4, 8, 8, 0, 3, 0, Level.effects, 1);
                    } else if (priority == 31 && spriteSet == 6 && frameIndex == 1) {
                        if (animation == 1) {
                            Level.addEntity(x + (flipped ? -24 : 24), y, 29, flipped, 3, 3, 3, 3, 0, 0, 0, Level.effects, 1);
                        } else {
                            Level.addEntity(x + (flipped ? 3 : -3), y, 29, !flipped, 3, 3, 3, 3, 0, 0, 0, Level.effects, 1);
                        }
                    } else if (priority == 31 && spriteSet == 12 && frameIndex == 1) {
                        Level.addEntity(x + (flipped ? -10 : 10), y + 18, 24, flipped, 3, 4, 8, 8, 0, 3, 0, Level.effects, 1);
                    } else if (priority == 9) {
                        Level.addEntity(x + (flipped ? -18 : 18), y - boxHeight + 8, 31, flipped, 10, 0, 3, 3, 0, 0, 0, Level.effects, 1);
                        attackStarted = false;
                    } else if (priority == 10) {
                        if (frameStep % 2 != 0) {
                            Level.addEntity(x + (flipped ? -35 : 35), y - boxHeight + 16, 31, flipped, 10, 0, 3, 3, 0, 0, 0, Level.effects, 1);
                        }
                    } else if (priority == 3 && frameIndex == 2) {
                        Level.addEntity(x + (flipped ? -18 : 18), y - boxHeight + 14, 28, flipped, 10, 0, 3, 3, 0, 0, 0, Level.effects, 1);
                    }
                }
                // Priorities 13 and 16 spawn outside the attackStarted guard, whenever frameStep
                // is 2 or frameIndex is 1 respectively.
                if (priority == 13 && frameStep == 2) {
                    Level.addEntity(x + (flipped ? -20 : 20), y - boxHeight + 16, 37, flipped, 9, 0, 3, 3, 0, 0, 0, Level.effects, 1);
                } else if (priority == 16 && frameIndex == 1) {
                    Level.addEntity(x - 20, y - 27, 29, true, -8, 0, 3, 3, 0, 1, 0, Level.effects, 1);
                }
                return;
            case 78:
                // Stage 4 priority 16 attacks from state 78 when the cooldown passes and the
                // player is within 90 pixels horizontally.
                if (System.currentTimeMillis() > (lastActionTime + 3500) - (MainCanvas.saveData[8] * 1000) && Math.abs(target.x - x) < 90) {
                    lastActionTime = System.currentTimeMillis();
                    attacker.setAction(79, 6);
                    return;
                }
                return;
            case 79:
                // Three shots at frame steps 3, 5 and 7.
                if (frameStep == 3 || frameStep == 5 || frameStep == 7) {
                    Level.addEntity(x, y - 35, 32, flipped, 0, -11, 13, 13, 2, 0, 0, Level.effects, 1);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Hidden states are skipped except for the listed priorities; priority 21 on stage 4 is drawn
     * only after the cutscene.
     */
    public final void drawSprite() {
        // Because && binds tighter, the sprite draws when the state is not one of 15, 70, 28 or
        // 53, when priority is one of the listed values, or for priority 17 outside state 28.
        if (state != 15 && state != 70 && state != 28 && state != 53 || priority == 5 || priority == 9 || priority == 10 || priority == 12 || priority == 16 || priority == 7 || priority == 20 || priority == 11 || priority == 17 && state != 28) {
            // Priority 20 outside state 50 is drawn with the flip inverted, matching its hitbox
            // offset in updateHitbox.
            if (priority == 20 && state != 50) {
                SpriteMap.drawTileGroup(spriteSet, animation, x, y, frameIndex, !flipped, GameData.spriteGroups[3]);
            } else if (gameState.stage != 4 || priority != 21 || MainCanvas.sceneDone) {
                try {
                    SpriteMap.drawTileGroup(spriteSet, animation, x, y, frameIndex, flipped, GameData.spriteGroups[3]);
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("objectId   ").append(spriteSet).append(" actionId  ").append(animation).append(" frameIndex ").append(frameIndex).toString());
                }
            }
        }
        // Priority 19 adds the row 12 frame at effectX, effectY while dying or removed, whatever
        // the checks above decided.
        if (priority == 19 && (state == 14 || state == 15)) {
            SpriteMap.drawTileGroup(spriteSet, 12, effectX, effectY, (byte) 0, true, GameData.spriteGroups[3]);
        }
    }

    /**
     * Applies a step for the priorities that move: walkers turn and slide horizontally, priority 6
     * follows its jump states, 31 floats or falls, 32 moves freely; any other priority ignores the
     * call.
     */
    public final void moveBy(int dx, int dy) {
        // Refreshes the box first so edge data matches the current frame.
        updateHitbox();
        switch (priority) {
            case 3:
            case 5:
            case 7:
            case 9:
            case 10:
            case 12:
            case 13:
            case 19:
                // Walkers ignore dy; they flip when isFreeTile reports true 10 pixels ahead in the
                // current facing, or isFreeTileAlt reports false at y - footOffset - 1, and still
                // take the step in the same tick.
                if (Level.viewport.isFreeTile(x + dx + (flipped ? -10 : 10), y) || !Level.viewport.isFreeTileAlt(x + dx, y - player.footOffset - 1)) {
                    flipped = !flipped;
                }
                x = (short) (x + dx);
                return;
            case 6:
                // State 29 moves freely; state 30 switches to state 5 when the target position
                // fails isFreeTile, still taking the step.
                if (state == 29) {
                    x = (short) (x + dx);
                    y = (short) (y + dy);
                    return;
                } else if (state == 30) {
                    if (!Level.viewport.isFreeTile(x + dx, y + dy)) {
                        setAction(5, 4);
                    }
                    x = (short) (x + dx);
                    y = (short) (y + dy);
                    return;
                } else {
                    return;
                }
            case 31:
                if (state == 31) {
                    x = (short) (x + dx);
                    if (spriteSet == 2) {
                        y = (short) (y + (((Level.random.nextInt() >>> 1) % 100) < 50 ? -dy : dy));
                        return;
                    }
                    return;
                } else if (state == 43) {
                    // Falling stops at the first position where both tile tests fail: state 44,
                    // with y snapped to a multiple of 16, for example y + dy of 90 becomes 80.
                    if (Level.viewport.isFreeTile(x, y + dy) || Level.viewport.isFreeTileAlt(x, y + dy)) {
                        y = (short) (y + dy);
                        return;
                    } else {
                        setAction(44, 6);
                        y = (short) (((y + dy) / 16) * 16);
                        return;
                    }
                } else {
                    return;
                }
            case 32:
                x = (short) (x + dx);
                y = (short) (y + dy);
                return;
            default:
                return;
        }
    }

    /**
     * Steps the animation one frame; at the end it runs end hooks, then follows redirect: -1
     * loops, -2..-5 advance animation to a limit, any other value is the next state with nextAction as
     * its row.
     */
    public final void advanceFrame(int redirect, int nextAction) {
        // frameStep counts ticks within the animation; reaching the row length in
        // GameData.frameTable restarts it and handles the end. AI methods run before the state
        // switch, so their frameStep checks see the value left by the previous call.
        if (frameStep >= GameData.frameTable[spriteSet][animation].length) {
            // animation finished: restart it and run the end-of-animation hooks
            frameStep = 0;
            frameIndex = GameData.frameTable[spriteSet][animation][frameStep];
            // End hooks run unless the actor is ending state 14 as priority 17, 18 or 21, layer 0
            // priority 19, or priority 20 on row 10 or 18; those set finished instead.
            if (priority != 21 && priority != 17 && (priority != 19 || layer != 0) && (priority != 20 || animation != 10 && animation != 18) && priority != 18 || state != 14) {
                if (state == 60) {
                    // Starts the particle row of updateSpecialAttack: 48 ticks, 6 particles, a
                    // random shift of 0..14.
                    waitTimer = 48;
                    waitCount = 6;
                    waitOffset = (byte) ((Level.random.nextInt() >>> 1) % 15);
                } else if (priority != 18 || state != 14) {
                    // Projectiles ending their death or fall reset gameState.frameTimer.
                    if ((priority == 31 || priority == 30) && (state == 14 || state == 43)) {
                        gameState.frameTimer = 0;
                    } else if (layer == 1 && state == 37) {
                        // Layer 1 recovery: 50 ticks of idle after state 37 and 20 after state 40,
                        // before state 65 rolls again.
                        idleTimer = 50;
                    } else if (layer == 1 && state == 40) {
                        idleTimer = 20;
                    } else if (priority == 19 && layer == 1 && state == 14) {
                        gameState.hasKey = false;
                    } else if (state == 68) {
                        pauseTimer = 12;
                    } else if (state == 69) {
                        x = (short) 1880;
                    } else if (state == 76) {
                        // Dive step by horizontal distance to the player: under 15 gives 0, 5;
                        // under 45 gives 2, 5; under 85 gives 4, 4; otherwise 5, 3, each toward
                        // the player. For example 60 pixels away gives 4, 4.
                        if (Math.abs(player.x - x) < 15) {
                            moveDx = 0;
                            moveDy = 5;
                        } else if (Math.abs(player.x - x) < 45) {
                            moveDx = (short) (x >= player.x ? -2 : 2);
                            moveDy = 5;
                        } else if (Math.abs(player.x - x) < 85) {
                            moveDx = (short) (x >= player.x ? -4 : 4);
                            moveDy = 4;
                        } else {
                            moveDx = (short) (x >= player.x ? -5 : 5);
                            moveDy = 3;
                        }
                        flipped = x > player.x;
                    }
                }
            } else {
                finished = true;
                if (priority == 19) {
                    Level.addParticle(x, y - 32, (byte) 0, (byte) 0, (byte) 23, (byte) 0, (byte) 0);
                }
            }
            // Redirects apply only here, at the end of an animation, so a state that passes a
            // target on every tick still plays its row to the end before switching.
            if (redirect != -1) {
                if (redirect == -2) {
                    // -2 steps rows until 4 (state 0 row 4), -3 until 19 (state 15), -4 until 11
                    // (state 15) and -5 until 5 (state 55); for example row 3 with -2 moves to
                    // state 0.
                    animation++;
                    if (animation >= 4) {
                        setAction(0, 4);
                    }
                } else if (redirect == -3) {
                    animation++;
                    if (animation >= 19) {
                        setAction(15, 19);
                    }
                } else if (redirect == -4) {
                    animation++;
                    if (animation >= 11) {
                        setAction(15, 11);
                    }
                } else if (redirect == -5) {
                    animation++;
                    if (animation >= 5) {
                        setAction(55, 0);
                    }
                } else {
                    setAction(redirect, nextAction);
                }
            }
            // A pending level event interrupts any state except an unfinished state 61.
            if (gameState.triggerEvent && (state != 61 || waitTimer <= 0)) {
                setAction(62, 1);
                gameState.triggerEvent = false;
            }
        } else {
            // Mid-animation: shows the frame for this step.
            frameIndex = GameData.frameTable[spriteSet][animation][frameStep];
        }
        // Incremented last, so frameStep is one past the frame just shown.
        frameStep++;
    }
}
