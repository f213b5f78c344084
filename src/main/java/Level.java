/*
 * Holds one stage's world and runs its per-frame update and drawing: the player, a fixed pool of
 * enemies, stage-3 moving coins, and four shared Vectors of int or short arrays for shots,
 * hazards, pickups and short animations. update() calls the stage-3 coins, then the player, the
 * camera, the collision passes in updateAll, the enemies, the movement of effects and projectiles,
 * the stage-exit test and the timed spawns. render() shifts the Graphics by the camera so world
 * coordinates draw directly, and several of its helpers also advance frames, move pickups and
 * damage the player. So render must run once per frame as well. The viewport, the player and the
 * four Vectors are static and shared by every Level instance. loadStage prepares a stage from
 * MainCanvas.saveData, and resetLevel empties the shared lists and drops the enemy and coin pools.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Level {

    /**
     * Created only by the first Level constructor, then reused by every later instance.
     */
    public static MapView viewport;
    /**
     * Only the first Level builds the player, passing itself as owner; later Level instances reuse
     * that same player.
     */
    public static Player2 player;

    /**
     * Stage index 0 to 4, read from saveData[7] in loadStage; it picks rows of subtypeChoices and
     * of the GameData per-stage tables.
     */
    public byte stage;
    /**
     * Pool built by loadEnemies, one Fighter per row of the stage's enemy table; null before
     * loading, after resetLevel or when the table is null, and every loop here checks for that.
     */
    public Fighter[] enemies;
    /**
     * Built only for stage 3 by loadCoins; null otherwise, so the coin loops check for null.
     */
    public Walker[] coins;
    /**
     * Holds the table only while loadEnemies runs, then set back to null.
     */
    public short[][] enemySpawns;
    /**
     * Holds the table only while loadCoins runs, then set back to null.
     */
    public short[][] coinSpawns;
    /**
     * Callers shift nextInt() right by one with >>> before taking a modulo, so the result is never
     * negative; spawnFlowerEnemy does not, which gives it a signed jitter.
     */
    public static Random random = new Random();
    public Sound sound = new Sound();

    // Flags
    public boolean showHintOne;
    /**
     * Like showHintOne, drawn by renderHud for a single frame and only while player.queued is
     * true, then cleared.
     */
    public boolean showHintTwo;
    /**
     * This field, scrollLocked, offsetX and offsetY are passed to viewport.updateCamera on every
     * update.
     */
    public boolean hasKey;
    /**
     * resetLevel sets this to false.
     */
    public boolean scrollLocked;
    /**
     * Set to 0 by both loadStage and resetLevel.
     */
    public short offsetX;
    /**
     * loadStage sets mapSize[0] * 16 (704 for stage 3); resetLevel sets mapSize[0] * 16 -
     * viewWidth - 8.
     */
    public short offsetY;
    /**
     * Set when the player is hurt by an effect in mode 5 or by a particle of hit type 4; nothing
     * here clears it.
     */
    public boolean triggerEvent;
    /**
     * resetLevel sets this to false.
     */
    public boolean ready;

    /**
     * Copied from saveData[8] and written back by syncState; the spawn thresholds in update read
     * saveData[8] directly instead.
     */
    public byte difficulty;

    public MainCanvas screen;
    /**
     * Set to false by loadStage.
     */
    public boolean stageStarted;

    // Timing & Counters
    public short frameTimer;
    /**
     * Chooses the direction of the next one-pixel camera nudge in toggleBob.
     */
    public boolean bobUp;
    /**
     * Counts the frames of the forced HUD blink, 0 through 6, before renderHud resets it.
     */
    public byte blinkFrame;
    /**
     * Frame of the idle health-gauge animation; renderHud wraps it to the group's frame count
     * before drawing.
     */
    public byte animFrame;
    /**
     * Frame of the hurt health-gauge animation, 0 through 7; when it reaches 8 renderHud clears
     * player.hurt.
     */
    public byte hurtFrame;
    /**
     * Next row of GameData.spawnTable[stage] for spawnPickup; it only grows until loadStage sets
     * it back to 0.
     */
    public byte spawnCursor;


    /**
     * Player shots as int[12] entries in the addEntity layout; updateProjectiles tests them
     * against enemies and flying pickups.
     */
    public static Vector projectiles = new Vector(20);
    /**
     * Hazards in the same int[12] layout as projectiles; updateEffects removes any that touch the
     * player and may hurt the player.
     */
    public static Vector effects = new Vector(20);
    /**
     * short[7] entries: item, direction, x, y, state, animation frame, landed flag. State 0 drifts
     * sideways until a shot turns it to state 1. State 1 falls, can be collected, and stops
     * falling once landed.
     */
    public static Vector pickups = new Vector(2);
    /**
     * int[7] entries from addParticle, played once by renderParticles; hit types 3, 4 and 5 can
     * hurt the player.
     */
    public static Vector animations = new Vector(10);

    // Misc/Spawning
    public short landY;
    /**
     * landX and landY are written by collidesWithCoin with the top and x position of the coin that
     * was landed on.
     */
    public short landX;
    /**
     * Enables the timed enemy waves in update; loadStage sets it to false and nothing here sets it
     * to true.
     */
    public boolean alarmArmed;

    // one list per stage
    public byte[][] subtypeChoices;

    /**
     * x and y for the next wave enemy; a zero in either slot means nothing is pending.
     */
    public short[] pendingSpawn;

    public short[][] maxScroll;

    /**
     * Checked once per update; each time it is set, exactly one pickup is spawned and the flag is
     * cleared.
     */
    public boolean spawnPending;
    /**
     * Set to 0 by loadStage.
     */
    public byte hintCursor;

    public short[][] groundOffsets;

    /**
     * Stage-4 flower x positions; renderFlowers draws them at y 42, and spawnFlowerEnemy uses them
     * as spawn points.
     */
    public short[] flowerX;

    /**
     * x and y for the next flower enemy; a zero in either slot means nothing is pending.
     */
    public short[] burstPos;

    /**
     * Stage-4 frame counter; update calls spawnFlowerEnemy on every frame where the incremented
     * count reaches 40 - saveData[8] * 15.
     */
    public int fallTimer;

    /**
     * Remaining uses of smashEnemies; loadStage grants one.
     */
    public byte smashCharges;

    /**
     * Set to 1 by smashEnemies so that renderFlash paints exactly one white frame.
     */
    public byte flashTimer;



    /**
     * Fills the per-stage lookup tables, then creates the shared viewport and player only if no
     * earlier Level has created them.
     */
    public Level(MainCanvas canvas) {

        // One row per stage, read by spawnEnemyWave. Row 0 is empty, and a modulo by its zero
        // length would throw. update never calls spawnEnemyWave while stage is 0.
        subtypeChoices = new byte[][]{{}, {2}, {6}, {2}, {12}};
        pendingSpawn = new short[2];
        maxScroll = new short[][]{{448, 1568}, {288, 1744}, {224, 1600}, {176, 1424}, {240, 1600}};
        groundOffsets = new short[][]{{816}, {272}, {240, 1344}, {240}, {80}};
        flowerX = new short[]{384, 704, 784, 944, 1104, 1296, 1328, 1600, 1696};
        burstPos = new short[2];
        smashCharges = 0;
        flashTimer = 0;

        if (viewport == null) {
            // The 240 by 288 view matches the 240 by 288 flash rectangle and the border images
            // drawn at y 288 in render.
            viewport  = new MapView(240 , 288);
        }
        if (player == null) {
            player = new Player2(this, -1);
        }
        screen = canvas;
    }

    /**
     * Passes a key release straight to the player.
     */
    public final void setPlayerState(int key) {
        player.onKeyReleased(key);

    }

    /**
     * The player always sees the key first. Key 42 also sets MainCanvas.screen to 14, and key 48
     * also uses a smash charge.
     */
    public final void handleAction(int key) {
        this.player.onKey(key);

        switch (key) {
            case 42:
                MainCanvas.screen = 14;
                break;
            case 48:
                smashEnemies();
                return;

            default:
                return;
        }
    }


    /**
     * Order matters. The camera follows the position the player reached this frame. The collision
     * passes in updateAll test positions from the previous moveEntities call, and only after that
     * are effects and projectiles moved.
     */
    public final void update() {

        if (stage == 3) {
            updateCoins();
        }

        player.update();

        viewport.updateCamera(player.x, player.y, hasKey, scrollLocked, offsetX, offsetY, stage, player.state);

        updateAll();
        updateEnemies();
        moveEntities(effects);
        moveEntities(projectiles);



        checkStageEnd();
        // Enemy spawning
        if (stage != 0 && alarmArmed) {
            // The threshold is 80 for stage 1, 56 for stage 2 and 50 otherwise, minus 15 per
            // saveData[8]. Stage 1 with saveData[8] = 2 gives 50 frames. frameTimer is not reset
            // here, so once it passes the threshold every frame calls spawnEnemyWave, which fills
            // at most one free slot per call.
            if (++frameTimer >= ((stage == 1 ? 80 : (stage == 2 ? 56 : 50)) - MainCanvas.saveData[8] * 15)) {
                spawnEnemyWave((byte)1);
            }
        }

        if (spawnPending) {
            spawnPickup();
            spawnPending = false;
        }

        if (stage == 4) {
            // With saveData[8] = 1 the threshold is 40 - 15 = 25 frames.
            if (++fallTimer >= 40 - MainCanvas.saveData[8] * 15) {
                spawnFlowerEnemy();
            }
        }

    }

    /**
     * Stages 0, 1, 2 and 4 end when the player passes the stage's limit from
     * GameData.stageLimits[stage * 2], shifted left by 4 (times 16) plus 30. A limit of 100 gives
     * x >= 1630. Stage 3 ends when the player moves left past x = -15. While the wipe is
     * unfinished, each frame calls startWipeIn. Once wipeRow reaches rowCount, the screen is
     * switched and Player2.eventArmed is set.
     */
    private final void checkStageEnd() {
        switch (this.stage) {
            case 0:
            case 2:
            case 4:
                if (player.x >= (GameData.stageLimits[this.stage * 2] << 4) + 30) {
                    // Stage 4 moves to screen 21; the other stages in this case move to screen 14.
                    if (this.stage == 4) {
                        if (MainCanvas.wipeRow >= MainCanvas.rowCount) {
                            MainCanvas.screen = 21;
                            Player2.eventArmed = true;
                        } else {
                            MainCanvas.startWipeIn();
                        }
                        return;
                    } else {
                        if (MainCanvas.wipeRow >= MainCanvas.rowCount) {
                            MainCanvas.screen = 14;
                            Player2.eventArmed = true;
                        } else {
                            MainCanvas.startWipeIn();
                        }
                        return;
                    }
                }
                break;

            case 1:
                if (player.x >= (GameData.stageLimits[this.stage * 2] << 4) + 30) {
                    if (MainCanvas.wipeRow >= MainCanvas.rowCount) {
                        MainCanvas.screen = 14;
                        Player2.eventArmed = true;
                    } else {
                        MainCanvas.startWipeIn();
                    }
                    return;
                }
                break;

            case 3:
                // Stage 3 is left at the left edge of the map, so only x is tested, not a stage
                // limit.
                if (player.x <= -15) {
                    if (MainCanvas.wipeRow >= MainCanvas.rowCount) {
                        MainCanvas.screen = 14;
                        Player2.eventArmed = true;
                    } else {
                        MainCanvas.startWipeIn();
                    }
                    return;
                }
                break;
        }
    }

    /**
     * Moves the camera by one pixel, alternating down and up, so two calls cancel out.
     */
    public final void toggleBob() {
        MapView.cameraY += bobUp ? 1 : -1;
        bobUp = !bobUp;
    }

    /**
     * Drawing order sets the layering: map first, then player, particles, enemies, pickups, coins,
     * effects, HUD, flowers and border images, with the smash flash last.
     */
    public final void render(Graphics g) {
        // After this translation, anything meant to stay fixed on screen must add cameraX and
        // cameraY back, as the HUD and border images do.
        g.translate(-MapView.cameraX, -MapView.cameraY);

        viewport.paint(g, this);

        player.drawFrame();

        // renderParticles, renderPickups and renderEffects also advance frames, move pickups and
        // apply particle damage, so skipping render stalls them.
        renderParticles();
        renderEnemies(g);

        renderPickups(g);

        if (stage == 3) {
            renderCoins(g);
        }

        renderEffects();

        renderHud(g, MapView.cameraX, MapView.cameraY);


        if (stage == 4) {
            renderFlowers();
        }

        // Two border images sit below the 288-pixel-high view, at the left and right screen edges.
        g.drawImage(SpriteMap.images[24], 0 + MapView.cameraX, 288 + MapView.cameraY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(SpriteMap.images[25], 240 + MapView.cameraX, 288 + MapView.cameraY, Graphics.TOP | Graphics.RIGHT);

        renderFlash(MapView.cameraX, MapView.cameraY, g);

    }

    /**
     * Walks the list backwards so that removeElementAt does not skip the next entry. Only state-1
     * pickups can be collected. The player's box is passed as x + edgeOffsets[2] + boxWidth / 2
     * and y - boxHeight / 2, 15 narrower and 5 shorter than the full box, against a 20 by 20 box
     * at the pickup's x and y.
     */
    public final void collectPickups() {

        for (int i = pickups.size() - 1; i >= 0; --i) {
            short[] pickup = (short[]) pickups.elementAt(i);
            if (pickup[4] != 1) {
                continue;
            }

            if (SpriteMap.overlaps(player.x + player.edgeOffsets[2] + (player.boxWidth / 2),
                    player.y - (player.boxHeight / 2),
                    player.boxWidth - 15,
                    player.boxHeight - 5,
                    (int) pickup[2],
                    (int) pickup[3],
                    20, 20)) {

                // Marks the item's slot as owned and switches the player's form to that item at
                // once.
                player.slotFlags[pickup[0]] = 1;
                player.form = (byte) pickup[0];
                pickups.removeElementAt(i);
            }
        }
    }

    /**
     * Handles each on-screen shot. Off-screen shots are skipped here, and moveEntities drops them
     * once they are 10 pixels beyond the view. A shot is removed by the first enemy it hits. The
     * pickup test below still runs for it, whether or not it hit an enemy, because break only
     * leaves the enemy loop.
     */
    public final void updateProjectiles() {
        for (int i = projectiles.size() - 1; i >= 0; --i) {
            int[] shot = (int[]) projectiles.elementAt(i);

            if (shot[0] < MapView.cameraX
                    || shot[0] > MapView.cameraX + MapView.viewWidth
                    || shot[1] < MapView.cameraY
                    || shot[1] > MapView.cameraY + MapView.viewHeight)
            {
                continue;
            }

            // frame[1] shifts the shot's box down, and frame[4] shifts a mode-3 shot that is not
            // facing left.
            short[] frame = SpriteMap.getFrameData(shot[2], shot[8], shot[10]);

            for (int j = (enemies == null ? 0 : enemies.length) - 1; j >= 0; --j) {

                // These states are never hit by shots.
                if (!((enemies[j].state == 15)
                        || (enemies[j].state == 14)
                        || (enemies[j].state == 43)
                        || (enemies[j].state == 44)
                        || (enemies[j].state == 26)
                        || (enemies[j].state == 28)
                        || (enemies[j].state == 45)
                        || (enemies[j].state == 48)
                        || (enemies[j].state == 51)
                        || (enemies[j].state == 52)
                        || (enemies[j].state == 53)
                        || (enemies[j].state == 54)
                        || (enemies[j].state == 66)
                        || (enemies[j].state == 70)
                )) {

                    // For mode 3 the box x depends on direction. With direction -1 it is x + width
                    // / 2, otherwise x - frame[4] + width / 2. Other modes use x as it is, and y
                    // is always y - height / 2 + frame[1].
                    if (!SpriteMap.overlaps(enemies[j].x + enemies[j].edgeOffsets[2] + (enemies[j].boxWidth / 2),
                            (enemies[j].y + enemies[j].boxTop - (enemies[j].boxHeight / 2)),
                            enemies[j].boxWidth,
                            enemies[j].boxHeight,
                            shot[9] == 3 ? (shot[3] == -1 ? shot[0] + shot[6] / 2 : shot[0] - frame[4] + shot[6] / 2)
                            : shot[0],
                            shot[1] - shot[7] / 2 + frame[1],
                            shot[6],
                            shot[7])) {
                        continue;
                    }

                    // Picks the impact animation from the shot sprite and the sign of speedY.
                    // Sprites 26 and 27 give 0, 1 or 2 for zero, positive or negative speedY.
                    // Sprite 30 gives 3 to 5, sprite 33 gives 6 to 8, and any other sprite keeps
                    // 0. Sprite 30 with speedY -2 gives 5, and that particle is placed 12 pixels
                    // higher.
                    int animType = 0, explodeAnim = 0;

                    if ((shot[2] != 26) && (shot[2] != 27)) {

                        if (shot[2] == 30) {
                            if (shot[5] == 0) {
                                animType = 3;
                            } else {
                                if (shot[5] > 0) {
                                    animType = 4;
                                } else {
                                    animType = 5;
                                }
                            }
                        } else {
                            if (shot[2] == 33) {
                                if (shot[5] == 0) {
                                    animType = 6;
                                } else {
                                    if (shot[5] > 0) {
                                        animType = 7;
                                    } else {
                                        animType = 8;
                                    }
                                }
                            }
                        }
                    } else {
                        if (shot[5] == 0) {
                            animType = 0;
                        } else {
                            if (shot[5] > 0) {
                                animType = 1;
                            } else {
                                animType = 2;
                            }
                        }
                    }

                    // The particle's mirror byte is 0 when shot[3] is 1 and 1 otherwise, matching
                    // the shot's direction.
                    boolean isLeft = shot[3] == 1;
                    addParticle(shot[0],
                            (shot[2] == 30) && (animType == 5) ? shot[1] - 12 : shot[1],
                            ((byte) 0), (byte) 0, (byte) 38, (byte) animType, (byte) (isLeft ? 0 : 1));

                    // shot[11] is the damage value given to addEntity.
                    enemies[j].hitPoints -= shot[11];

                    // On a kill the death action is chosen by priority. 17 also lowers y by 17. 19
                    // uses action 41 and records the spot in Fighter.effectX and effectY. 20
                    // depends on state 49 or 50. 21 turns every live effect into a burst particle
                    // and empties the effects list. Unlisted priorities fall back to action 14
                    // with 3.
                    if (enemies[j].hitPoints <= 0) {

                        if (enemies[j].priority == 17) {
                            enemies[j].setAction(14, 5);
                            enemies[j].y = (short) (enemies[j].y + 17);
                        } else {
                            if (enemies[j].priority == 18) {
                                enemies[j].setAction(14, 10);
                            } else {
                                if ((enemies[j].priority == 3)
                                        || (enemies[j].priority == 10)
                                        || ((enemies[j].priority == 31) && (enemies[j].spriteSet == 6))
                                        ) {
                                    enemies[j].setAction(14, 4);
                                } else if (enemies[j].priority == 6) {
                                    enemies[j].setAction(14, 5);
                                } else if (((enemies[j].priority == 31) && (enemies[j].spriteSet == 2 || enemies[j].spriteSet == 12))
                                        || (enemies[j].priority == 7) || (enemies[j].priority == 32) || (enemies[j].priority == 12)) {
                                    enemies[j].setAction(14, 2);
                                } else if (enemies[j].priority == 9) {
                                    enemies[j].setAction(14, 7);
                                } else if (enemies[j].priority == 11) {
                                    enemies[j].setAction(14, 16);
                                } else if (enemies[j].priority == 19) {
                                    enemies[j].setAction(41, 12);
                                    Fighter.effectX = enemies[j].x;
                                    Fighter.effectY = enemies[j].y;
                                } else if (enemies[j].priority == 20) {
                                    if ((enemies[j].state == 49) || (enemies[j].state == 50)) {
                                        enemies[j].setAction(14, 16);
                                    } else {
                                        enemies[j].setAction(14, 8);
                                    }
                                } else if (enemies[j].priority == 21) {
                                    enemies[j].setAction(14, 9);
                                    addParticle(enemies[j].x + 10, enemies[j].y - 20, (byte) 0, (byte) 2, (byte) 23, (byte) 0, (byte) 0);
                                    addParticle(enemies[j].x - 10, enemies[j].y - 25, (byte) 0, (byte) 2, (byte) 23, (byte) 0, (byte) 0);
                                    addParticle(enemies[j].x, enemies[j].y - 35, (byte) 0, (byte) 2, (byte) 23, (byte) 0, (byte) 0);
                                    for (int k = effects.size() - 1; k >= 0; --k) {
                                        int[] obj = (int[]) effects.elementAt(k);
                                        addParticle(obj[0], obj[1], (byte) 0, (byte) 2, (byte) 23, (byte) 0, (byte) 0);
                                        effects.removeElementAt(k);
                                    }
                                } else {
                                    enemies[j].setAction(14, 3);
                                }
                            }
                        }

                        // Priorities 15 and 16 use the fallback death action and are also flagged
                        // effectPending.
                        if ((enemies[j].priority == 15) || (enemies[j].priority == 16)) {
                            enemies[j].effectPending = true;
                        }
                    }

                    // Every hit sets grounded, lethal or not.
                    enemies[j].grounded = true;
                    projectiles.removeElementAt(i);
                    break;
                }
            }

            for (int j = pickups.size() - 1; j >= 0; --j) {
                short[] pickup = (short[]) pickups.elementAt(j);
                if ((pickup[4] == 0) && SpriteMap.overlaps(
                        shot[9] == 3 ? (shot[3] == -1 ? shot[0] + shot[6] / 2 : shot[0] - frame[4] + shot[6] / 2)
                                : shot[0],
                        shot[1] - shot[7] / 2 + frame[1],
                        shot[6],
                        shot[7],
                        pickup[2],
                        pickup[3],
                        34,
                        15)) {
                    pickup[4] = 1;
                    pickup[5] = 0;
                }
            }
        }
    }

    /**
     * Effects that touch the player are removed; they hurt only when the player is not busy and
     * not in one of the listed states.
     */
    public final void updateEffects() {
        // Only on-screen effects are tested. Mode-6 effects have their box raised by half their
        // height. One touch costs one hit point. If points remain, the player is made busy with
        // pauseTimer 20, which makes later touches harmless while busy. At zero a life is lost.
        // With 3 hit points a touch leaves 2; with 1 it leaves 0 and costs a life.
        for (int i = effects.size() - 1; i >= 0; --i) {
            int[] effect = (int[]) effects.elementAt(i);

            // Check if effect is inside current view area
            if (effect[0] < MapView.cameraX ||
                    effect[0] > MapView.cameraX + MapView.viewWidth ||
                    effect[1] < MapView.cameraY ||
                    effect[1] > MapView.cameraY + MapView.viewHeight) {
                continue;
            }

            // Check collision with player
            if (SpriteMap.overlaps(
                    player.x + player.edgeOffsets[2] + (player.boxWidth / 2),
                    player.y - (player.boxHeight / 2),
                    player.boxWidth - 1,
                    player.boxHeight - 5,
                    effect[0],
                    effect[1] - (effect[9] == 6 ? (effect[7] / 2) : 0),
                    effect[6],
                    effect[7])) {

                if (player.busy || player.state == 14 || player.state == 37 || player.state == 30 || player.state == 38) {

                    effects.removeElementAt(i);
                    continue;
                }

                // Take damage
                player.hitPoints--;
                player.hurt = true;

                if (effect[9] == 5) {
                    triggerEvent = true;
                }

                if (player.hitPoints > 0) {
                    player.busy = true;
                    player.pauseTimer = 20;

                    // States 18, 4 and 5 keep their own action when hurt; other states switch to
                    // action 13 with 19.
                    if (!(player.state == 18 || player.state == 4 || player.state == 5)) {
                        player.setAction(13, 19);
                    }
                } else if (player.hitPoints <= 0) {
                    player.lives--;
                    player.setAction(14, 20);
                }

                effects.removeElementAt(i);
            }
        }
    }

    /**
     * Pickups are collected first, then shots hit enemies and pickups, then effects hit the
     * player.
     */
    public final void updateAll() {
        collectPickups();
        updateProjectiles();
        updateEffects();
    }


    /**
     * Draws every HUD part from tile group 36 at a fixed screen spot, 120 to the right of cameraX
     * and 216 below cameraY.
     */
    private void renderHud(Graphics g, int camX, int camY)
    {

        // Negative hit points are clamped to 0 so the gauge index 23 + 6 - 2 * hitPoints does not
        // go past its last group.
        if (player.hitPoints < 0) {
            player.hitPoints = 0;
        }

        int hudY = camY + 160 + 56;
        SpriteMap.drawTileGroup(36, 0, camX + 120, hudY, (byte) 0, true, GameData.imageIndexes[10]);
        // Form 0 and form 1 both map to group 2. Form 3 gives group 4 here and group 8 in the icon
        // below.
        SpriteMap.drawTileGroup(36, 2 + ((player.form == 0) ? 0 : player.form - 1), camX + 120, hudY, (byte) 0, true, GameData.imageIndexes[10]);

        if (!player.forced) {
            SpriteMap.drawTileGroup(36, 6 + ((player.form == 0) ? 0 : player.form - 1), camX + 120, hudY, (byte) 0, true, GameData.imageIndexes[10]);
        } else {
            // A forced change shows group 1 with blinkFrame as the frame for seven frames, 0
            // through 6, then clears player.forced.
            SpriteMap.drawTileGroup(36, 1, camX + 120, hudY, this.blinkFrame++, true, GameData.imageIndexes[10]);
            if (this.blinkFrame >= 7) {
                this.blinkFrame = (byte) 0;
                player.forced = false;
            }
        }

        if (player.hurt) {
            if (player.hitPoints != 3 && player.hitPoints >= 0) {
                try {
                    // Hurt groups are 23 + 5 - 2 * hitPoints. For example, hitPoints 2 gives 26
                    // and 0 gives 28; 3 is sent to group 28 by the else branch.
                    SpriteMap.drawTileGroup(36, 23 + (6 - player.hitPoints * 2 - 1), camX + 120, hudY, hurtFrame++, true, GameData.imageIndexes[10]);
                } catch (Exception ex) {
                    System.out.println("ee " + player.hitPoints + "    " + hurtFrame);
                }
            } else { // hit points == 3
                SpriteMap.drawTileGroup(36, 28, camX + 120, hudY, hurtFrame++, true, GameData.imageIndexes[10]);
            }

            if (hurtFrame >= 8) {
                hurtFrame = 0;
                player.hurt = false;
            }
        } else {
            // Idle groups are 23 + 6 - 2 * hitPoints, from 23 at 3 points to 29 at 0; at 0 the
            // gauge is held on frame 0.
            if (animFrame >= GameData.frameData[36][23 + ((6 - player.hitPoints * 2))].length) {
                animFrame = 0;
            }
            try {
                SpriteMap.drawTileGroup(36, 23 + ((6 - player.hitPoints * 2)), camX + 120, hudY, player.hitPoints == 0 ? 0 : animFrame++, true, GameData.imageIndexes[10]);
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("rrrrrrrrr " + player.hitPoints + "  " + animFrame);
            }
        }

        if (player.lives <= 0) {
            SpriteMap.drawTileGroup(36, 13, camX + 120, hudY, (byte) 0, true, GameData.imageIndexes[10]);
            SpriteMap.drawTileGroup(36, 13, camX + 120 + 5, hudY, (byte) 0, true, GameData.imageIndexes[10]);
        } else {
            // The shown number is lives - 1, as two digits from groups 13 to 22. For 12 lives,
            // lifeIndex is 11, giving tens group 14 and ones group 14. One life or fewer shows 13
            // twice.
            byte lifeIndex = (byte) (player.lives - 1);
            byte tens = (byte) (lifeIndex / 10 * 10);
            SpriteMap.drawTileGroup(36, 13 + lifeIndex / 10, camX + 120, hudY, (byte) 0, true, GameData.imageIndexes[10]);
            SpriteMap.drawTileGroup(36, 13 + ((lifeIndex - tens) > 0 ? (lifeIndex - tens) : 0), camX + 120 + 5, hudY, (byte) 0, true, GameData.imageIndexes[10]);
        }

        int idx;
        // Slot 0 is never counted. Any other owned slot shows group 10 and sets player.queued;
        // none owned clears it.
        for (idx = 1; idx < player.slotFlags.length; ++idx) {
            if (player.slotFlags[idx] == 1) {
                SpriteMap.drawTileGroup(36, 10, camX + 120, hudY, (byte) 0, true, GameData.imageIndexes[10]);
                player.queued = true;
                break;
            }
        }

        if (idx == player.slotFlags.length) {
            player.queued = false;
        }

        // Each hint is drawn for one frame and only if an extra slot is owned; the flag is cleared
        // either way.
        if (showHintOne && player.queued) {
            SpriteMap.drawTileGroup(36, 11, camX + 120, hudY, (byte) 0, true, GameData.imageIndexes[10]);
            showHintOne = false;
        }

        if (showHintTwo && player.queued) {
            SpriteMap.drawTileGroup(36, 12, camX + 120, hudY, (byte) 0, true, GameData.imageIndexes[10]);
            showHintTwo = false;
        }
    }

    /**
     * A new game first resets saveData through syncState(true). Only then is the stage read, so
     * the map, player and enemy pool are built for that stage. After that, slots, lives, hit
     * points and difficulty are copied from saveData over what player.reset left.
     */
    public final void loadStage() {
        System.out.println("gameRank = " + stage);

        if (MainCanvas.startNewGame) {
            syncState(true);
        }

        // Must come before setLevel, reset and loadEnemies, which all depend on the stage.
        stage = MainCanvas.saveData[7];

        Runtime.getRuntime().freeMemory();
        viewport.setLevel(stage);
        player.reset(stage);
        Runtime.getRuntime().freeMemory();

        MapView.repaintNow();
        loadEnemies(player);
        Runtime.getRuntime().freeMemory();

        // Copies saveData indexes 0 to slotFlags.length - 1. syncState writes indexes 5 to 8 after
        // the same copy, so more than five slots would overlap lives, hit points, stage and
        // difficulty.
        for (int i = 0; i < player.slotFlags.length; i++) {
            player.slotFlags[i] = MainCanvas.saveData[i];
        }

        player.lives = MainCanvas.saveData[5];
        player.hitPoints = MainCanvas.saveData[6];
        difficulty = MainCanvas.saveData[8];

        Runtime.getRuntime().freeMemory();

        alarmArmed = false;
        smashCharges = 1;
        frameTimer = 0;
        spawnPending = false;
        spawnCursor = 0;
        hintCursor = 0;
        stageStarted = false;

        // Fighter keeps this state in static fields shared by all enemies, so it is cleared for
        // each stage.
        Fighter.shotsLeft = 0;
        Fighter.fireTimer = 0;
        Fighter.idleTimer = 0;
        Fighter.pauseTimer = 0;
        Fighter.enabled = true;
        Fighter.countdown = 0;
        Fighter.blinkTimer = 0;
        Fighter.offset = 0;
        Fighter.frameCounter = 0;
        Fighter.warned = false;
        Fighter.triggered = false;
        Fighter.triggeredLate = false;
        Fighter.variant = 0;
        Fighter.moveTimer = 0;
        Fighter.movePhase = 0;
        Fighter.waitTimer = 0;
        Fighter.waitCount = 0;
        Fighter.waitOffset = 0;
        Fighter.finished = false;

        Player2.clearInputs();

        MainCanvas.fadeOutDone = false;
        MainCanvas.bossIntro = false;
        MainCanvas.fadePhase = 0;
        MainCanvas.fadeInDone = false;

        // Stage 3 is the only stage that loads coins, locks camera follow, sets focus to (120,
        // 120) and overrides offsetY.
        if (stage == 3) {
            MapView.followLocked = true;
        } else {
            MapView.followLocked = false;
        }

        offsetX = 0;

        if (stage == 3) {
            loadCoins();
        }

        // mapSize[0] tiles times 16 pixels per tile.
        offsetY = (short) (this.viewport.mapSize[0] * 16);

        if (stage == 2) {
            MapView.focusX = 120;
        } else if (stage == 3) {
            MapView.focusY = 120;
            MapView.focusX = 120;
            offsetY = 704;
        }

        Runtime.getRuntime().freeMemory();
    }

    /**
     * Reads the next spawnTable row for this stage: item, direction, initial state and animation
     * frame. The pickup enters at the right edge when direction is -1, otherwise at the left edge.
     * Its height is 130, 140 or 105 below cameraY for stage 4, stage 3 or the rest. The cursor is
     * not bounds-checked, so the table must have a row for every spawn.
     */
    public final void spawnPickup() {
        short[] pickup = new short[7];
        pickup[0] = (short) GameData.spawnTable[stage][spawnCursor][0];
        pickup[1] = (short) GameData.spawnTable[stage][spawnCursor][1];
        pickup[2] = (short) (pickup[1] == -1 ? (MapView.cameraX + MapView.viewWidth) : MapView.cameraX);
        pickup[3] = (short) (MapView.cameraY + (stage == 4 ? 130 : (stage == 3 ? 140 : 105)));
        pickup[4] = (short) GameData.spawnTable[stage][spawnCursor][2];
        pickup[5] = (short) GameData.spawnTable[stage][spawnCursor][3];
        pickup[6] = (short) 0;
        pickups.addElement(pickup);
        ++spawnCursor;
    }

    /**
     * The lists are static, so clearing them affects every Level. The enemy and coin pools are
     * dropped until the next load.
     */
    public final void resetLevel() {
        MainCanvas.isFirstRun = false;

        projectiles.removeAllElements();
        effects.removeAllElements();
        animations.removeAllElements();
        pickups.removeAllElements();

        enemies = null;
        coins = null;

        enemySpawns = null;
        coinSpawns = null;

        offsetX = 0;
        // Here the vertical offset is the map's pixel size minus the view width minus 8, unlike
        // the value loadStage sets.
        offsetY = (short) (this.viewport.mapSize[0] * 16 - MapView.viewWidth - 8);
        scrollLocked = false;
        hasKey = false;

        MapView.focusX = 100;
        MapView.focusY = 164;

        ready = false;
        Player2.eventArmed = true;
        Player2.clearInputs();

        System.gc();
        Player2.weaponType = 0;
        Player2.mode = (byte) 0;
        Player2.swingType = 0;
    }

    /**
     * GameData.coinTable has no per-stage index, and loadStage calls this only for stage 3. Each
     * row configures one Walker through loadParams.
     */
    public final void loadCoins() {
        coins = null;
        coinSpawns = null;

        coinSpawns = GameData.coinTable;
        if (coinSpawns != null) {
            coins = new Walker[coinSpawns.length];
            for (int i = 0; i < coinSpawns.length; i++) {
                coins[i] = new Walker();
                coins[i].loadParams(coinSpawns[i]);
            }
        }

        coinSpawns = null;
        System.gc();
    }


    /**
     * The pool size is fixed by the table. Wave and flower spawns later reuse entries whose inUse
     * is false instead of creating Fighters.
     */
    public final void loadEnemies(Player2 owner) {
        enemies = null;
        enemySpawns = null;

        enemySpawns = GameData.enemyTable[stage];
        if (enemySpawns != null) {
            enemies = new Fighter[enemySpawns.length];
            for (int i = 0; i < enemySpawns.length; ++i) {
                enemies[i] = new Fighter(this, owner);
                enemies[i].initForType(enemySpawns[i]);
            }
        }

        enemySpawns = null;
    }


    /**
     * Every pool member is updated each frame, whether or not it is on screen or in use.
     */
    public final void updateEnemies() {
        if (enemies == null) {
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].updateAgainst(player);
        }
    }


    /**
     * Only coins whose posY is above the bottom of the view are updated; coins further down stay
     * still.
     */
    private final void updateCoins() {
        if (coins != null) {
            for (int i = 0; i < coins.length; i++) {
                if (coins[i].posY < MapView.cameraY + MapView.viewHeight) {
                    coins[i].update();
                }
            }
        }
    }

    /**
     * Serves both lists. Vector.equals compares elements, and int[] elements compare by identity,
     * so the projectile branch runs for the projectiles list. An empty effects list also equals an
     * empty projectiles list, but then the loop body never runs.
     */
    public final void moveEntities(Vector list) {
        for (int i = list.size() - 1; i >= 0; --i) {
            int[] entity = (int[]) list.elementAt(i);
            if (list.equals(projectiles)) {
                // Projectile modes 0, 2 and 3 move by speedX times direction plus speedY; mode 1
                // never moves.
                if ((entity[9] == 0) || (entity[9] == 3)) {
                    entity[0] += entity[4] * entity[3];
                    entity[1] += entity[5];
                } else if (entity[9] != 1) {
                    if (entity[9] == 2) {
                        entity[0] += entity[4] * entity[3];
                        entity[1] += entity[5];
                    }
                }
            } else {
                // Effect modes 0, 3, 4 and 8 apply direction to speedX; modes 1, 2, 5 and 6 add
                // speedX as it is; other modes stay put.
                if ((entity[9] == 0) || (entity[9] == 3) || (entity[9] == 4) || (entity[9] == 8)) {
                    entity[0] += entity[4] * entity[3];
                    entity[1] += entity[5];
                } else if ((entity[9] == 1) || (entity[9] == 2) || (entity[9] == 5) || (entity[9] == 6)) {
                    entity[0] += entity[4];
                    entity[1] += entity[5];
                }

                // A sprite-39 effect that enters a blocked tile becomes a sprite-23 particle, 10
                // pixels lower except in stage 4. A mode-4 effect becomes a sprite-38 particle
                // with animation 2.
                if (entity[2] == 39 && !viewport.isFreeTile(entity[0], entity[1])) {
                    addParticle(entity[0],
                            entity[1] + (stage == 4 ? 0 : 10),
                            (byte) 0,
                            (byte) 5,
                            (byte) 23,
                            (byte) 1,
                            (byte) 0);
                    list.removeElementAt(i);
                    continue;

                } else if (entity[9] == 4 && !viewport.isFreeTile(entity[0], entity[1])) {

                    addParticle(entity[0],
                            entity[1],
                            (byte) 0,
                            (byte) 0,
                            (byte) 38,
                            (byte) 2,
                            (byte) 0);

                    list.removeElementAt(i);
                    continue;
                }
            }

            // Anything more than 10 pixels outside the view is removed; mode 8 is kept past the
            // right edge only.
            if ((entity[0] > MapView.cameraX + MapView.viewWidth + 10 && entity[9] != 8)
                    || entity[0] < MapView.cameraX - 10
                    || entity[1] > MapView.cameraY + MapView.viewHeight + 10
                    || entity[1] < MapView.cameraY - 10) {

                list.removeElementAt(i);
            }
        }
    }


    /**
     * Draws effects and advances them one frame unless MainCanvas.screen is 11 or the mode is 4.
     * Mode 6 plays once and is removed at its last frame, and other modes loop. Sprite 37 is
     * mirrored by direction; other effects always pass true.
     */
    public final void renderEffects() {

        for (int i = effects.size() - 1; i >= 0; --i) {
            int[] effect = (int[]) effects.elementAt(i);

            switch (effect[9]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                    SpriteMap.drawTileGroup(effect[2], effect[8], effect[0], effect[1], (byte) effect[10],
                            effect[2] == 37 ? effect[3] == -1 : true, GameData.imageIndexes[4]);

                    if (!(MainCanvas.screen == 11) && effect[9] != 4) {
                        effect[10]++;
                    }

                    if (effect[10] >= GameData.frameData[effect[2]][effect[8]].length) {
                        if (effect[9] != 6) {
                            effect[10] = 0;
                        } else {
                            effects.removeElementAt(i);
                        }
                    }
                    break;

                case 7:
                default:
                    break;
            }
        }

        for (int i = projectiles.size() - 1; i >= 0; --i) {
            int[] shot = (int[]) projectiles.elementAt(i);
            SpriteMap.getFrameData(shot[2], shot[8], shot[10]);

            // Modes 0 and 3 always show frame 0. Mode 1 loops frames 0 to 3. Mode 2 plays frames 0
            // to 5, then the shot is removed.
            switch (shot[9]) {
                case 0:
                case 3:
                    SpriteMap.drawTileGroup(shot[2], shot[8], shot[0], shot[1], (byte) 0,
                            shot[3] != 1, GameData.imageIndexes[4]);
                    break;

                case 1:
                    SpriteMap.drawTileGroup(shot[2], shot[8], shot[0], shot[1], (byte) shot[10],
                            shot[3] != 1, GameData.imageIndexes[4]);

                    if (!(MainCanvas.screen == 11)) {
                        shot[10]++;
                    }

                    if (shot[10] >= 4) {
                        shot[10] = 0;
                    }
                    break;

                case 2:
                    SpriteMap.drawTileGroup(shot[2], shot[8], shot[0], shot[1], (byte) shot[10],
                            shot[3] != 1, GameData.imageIndexes[4]);

                    if (!(MainCanvas.screen == 11)) {
                        shot[10]++;
                    }

                    if (shot[10] >= 6) {
                        projectiles.removeElementAt(i);
                    }
                    break;

                case 7:
                default:
                    break;
            }
        }
    }

    // Entry layout: x, y, sprite, direction (-1 or 1), speedX, speedY, width, height, anim, mode, frame, damage
    public static final void addEntity(int x, int y,
                                       int sprite, boolean facingLeft, int speedX, int speedY, int width, int height, int anim,
                                       int mode, int frame, Vector list, int damage) {
        // Direction is stored as -1 or 1 so that moveEntities can multiply speedX by it. The same
        // layout is read by moveEntities, updateProjectiles, updateEffects and renderEffects.
        int[] entry = new int[12];
        entry[0] = x;
        entry[1] = y;
        entry[2] = sprite;
        entry[3] = facingLeft ? -1 : 1;
        entry[4] = speedX;
        entry[5] = speedY;
        entry[6] = width;
        entry[7] = height;
        entry[8] = anim;
        entry[9] = mode;
        entry[10] = frame;
        entry[11] = damage;
        list.addElement(entry);
    }

    /**
     * Besides drawing, this moves each pickup once per call and removes it once it is more than 16
     * pixels outside the view. State 0 uses group 34, and state 1 uses group 35.
     */
    public static final void renderPickups(Graphics g) {
        for (int i = pickups.size() - 1; i >= 0; i--) {
            short[] pickup = (short[]) pickups.elementAt(i);
            if (pickup[2] >= MapView.cameraX - 16
                    && pickup[2] <= MapView.cameraX + MapView.viewWidth + 16
                    && pickup[3] >= MapView.cameraY - 16
                    && pickup[3] <= MapView.cameraY + MapView.viewHeight + 16) {

                SpriteMap.drawTileGroup(pickup[4] == 0 ? 34 : 35,
                        pickup[0],
                        pickup[2],
                        pickup[3],
                        (byte) pickup[5]++,
                        true,
                        GameData.imageIndexes[2]);

                if (pickup[5] >= GameData.frameData[pickup[4] == 0 ? 34 : 35][pickup[0]].length) {
                    pickup[5] = 0;
                }

                if (pickup[4] == 0) {
                    // Flying pickups move 5 pixels per frame in their direction; direction -1
                    // crosses from the right edge toward the left.
                    pickup[2] += 5 * pickup[1];
                } else if (pickup[6] == 0 && pickup[4] == 1) {

                    // Falling pickups drop 8 pixels per frame until the tile 12 pixels below is
                    // blocked. Then y snaps to its tile row plus 8, so y 100 becomes 104, and the
                    // landed flag stops the fall.
                    if (!viewport.isFreeTile(pickup[2], pickup[3] + 12)) {
                        pickup[3] = (short) ((pickup[3] / 16 * 16) + 8);
                        pickup[6] = 1;
                    } else {
                        pickup[3] += 8;
                    }
                }
            } else {
                pickups.removeElementAt(i);
            }
        }
    }

    /**
     * Each particle is drawn at its current frame, advanced one frame, and removed after its last
     * frame. Sprite 22 with animation 1 is still timed but not drawn. Hit types 3, 4 and 5 hurt
     * the player through the same rules as updateEffects, using the current frame's box; type 5
     * widens it by 12.
     */
    public final void renderParticles() {
        if (animations.size() > 0) {
            for (int i = animations.size() - 1; i >= 0; i--) {
                int[] anim = (int[]) animations.elementAt(i);
                if (anim[4] != 22 || anim[5] != 1) {

                    SpriteMap.drawTileGroup(anim[4],
                            anim[5],
                            anim[0],
                            anim[1],
                            (byte) anim[2],
                            anim[6] == 0,
                            GameData.imageIndexes[4]);
                }

                if (anim[3] == 3 || anim[3] == 4 || anim[3] == 5) {
                    short[] frame = SpriteMap.getFrameData(anim[4], anim[5], anim[2]);

                    if (SpriteMap.overlaps(player.x + player.edgeOffsets[2] + (player.boxWidth / 2),
                            player.y - (player.boxHeight / 2),
                            player.boxWidth - 5,
                            player.boxHeight - 5,
                            anim[0],
                            anim[1] - (frame[3] / 2),
                            anim[3] == 5 ? frame[2] + 12 : frame[2],
                            frame[3])) {
                        if (!(player.busy || player.state == 14 || player.state == 37 || player.state == 30 || player.state == 38)) {
                            player.hitPoints--;
                            player.hurt = true;

                            // Type 4 also sets triggerEvent. Type 5 sets Fighter.triggered when
                            // its animation ends.
                            if (anim[3] == 4) {
                                triggerEvent = true;
                            }

                            if (player.hitPoints > 0) {
                                player.busy = true;
                                player.pauseTimer = 20;

                                if (!(player.state == 18 || player.state == 4 || player.state == 5)) {
                                    player.setAction(13, 19);
                                }
                            } else if (player.hitPoints <= 0) {
                                player.lives--;
                                player.setAction(14, 20);
                            }
                        }
                    }
                }

                anim[2]++;

                if (anim[2] >= GameData.frameData[anim[4]][anim[5]].length) {

                    if (anim[3] == 5) {
                        Fighter.triggered = true;
                    }

                    animations.removeElementAt(i);
                }
            }
        }
    }


    // Entry layout: x, y, frame, hit type, sprite, anim, mirror flag
    public final static void addParticle(int x, int y,
                                         byte frame, byte hitType, byte sprite, byte anim, byte mirror) {
        // The frame argument is the starting frame; callers here pass 0.
        animations.addElement(new int[]{
                x,
                y,
                frame,
                hitType,
                sprite,
                anim,
                mirror
        });

    }

    /**
     * Tests a 5-pixel-wide probe, derived from the given box, against each coin. A hit counts only
     * if y is more than 6 pixels above the coin's posY. On the first frame of contact the player's
     * x offset from the coin is stored, and landX keeps that offset as the coin moves. With
     * player.x 150 and coin posX 140 the offset is 10, so a coin at 145 gives landX 155. The coin
     * stays disabled while stood on and is re-enabled when not overlapped.
     */
    public final boolean collidesWithCoin(int x, int y, int width, int height) {
        if (coins != null) {
            for (int i = 0; i < coins.length; i++) {
                if (SpriteMap.overlaps(x + player.edgeOffsets[2] + (width / 2),
                        y - (height / 2),
                        5,
                        height,
                        coins[i].posX,
                        coins[i].posY - (coins[i].height / 2),
                        coins[i].width,
                        coins[i].height)) {

                    if (y < coins[i].posY - 6) {
                        if (coins[i].enabled) {
                            player.distance = (short) (player.x - coins[i].posX);
                        }

                        landY = (short) (coins[i].posY - (coins[i].height / 2));
                        landX = (short) (coins[i].posX + player.distance);
                        coins[i].enabled = false;
                        return true;
                    }
                }
                coins[i].enabled = true;
            }
        }
        return false;
    }

    /**
     * Mode 1 places the spawn 12 pixels left or right of the view at random, 110 below cameraY.
     * Other modes use whatever pendingSpawn already holds. The first pool member with priority 31
     * that is not in use is reused with a random subtype for this stage and 50 hit points. If none
     * is free, the pending spot stays set.
     */
    public final void spawnEnemyWave(byte spawnMode) {

        if (spawnMode == 1) {

            pendingSpawn[0] = (short) ((random.nextInt() >>> 1) % 100 < 50 ?
                    MapView.cameraX - 12 :
                    MapView.cameraX + MapView.viewWidth + 12);
            pendingSpawn[1] = (short) (MapView.cameraY + 110);
        }

        // Zero marks nothing pending, so a spot with x or y exactly 0 cannot be spawned.
        if ((pendingSpawn[0] == 0) || (pendingSpawn[1] == 0)) {
            return;
        }

        int count = enemies == null ? 0 : enemies.length;

        for (int i = 0; i < count; i++) {
            if ((enemies[i].priority == 31) && !enemies[i].inUse) {
                enemies[i].spriteSet = subtypeChoices[stage][(random.nextInt() >>> 1) % subtypeChoices[stage].length];
                enemies[i].x = (pendingSpawn[0]);
                enemies[i].y = (short) (pendingSpawn[1] + player.footOffset);
                enemies[i].hitPoints = 50;
                enemies[i].inUse = true;
                pendingSpawn[1] = pendingSpawn[0] = 0;

                if (spawnMode == 1) {
                    enemies[i].setAction(31, 0);
                    // Faces the newcomer toward the player; sprite sets 2 and 12 always take side
                    // 0.
                    enemies[i].flipped = enemies[i].x > player.x;

                    if ((enemies[i].spriteSet == 2) || (enemies[i].spriteSet == 12)) {
                        enemies[i].side = 0;
                    } else {
                        enemies[i].side = (random.nextInt() >>> 1) % 100 < 50 ? (byte) 0 : (byte) 1;
                    }
                }
                return;
            }
        }
    }


    /**
     * For a new game: lives 2 (index 5), hit points 3 (index 6), slot 0 owned, and every other
     * entry 0 except difficulty at index 8, which is kept. Otherwise it copies the player's slots,
     * lives, hit points, stage and difficulty into saveData.
     */
    public final void syncState(boolean newGame) {
        int i;
        if (newGame) {
            for (i = 0; i < MainCanvas.saveData.length; ++i) {

                if (i == 5) {
                    MainCanvas.saveData[i] = 2;
                } else if (i == 6) {
                    MainCanvas.saveData[i] = 3;
                } else if (i == 0) {
                    MainCanvas.saveData[i] = 1;
                } else if (i != 8) {
                    MainCanvas.saveData[i] = 0;
                }
            }
        } else {
            for (i = 0; i < player.slotFlags.length; i++) {
                MainCanvas.saveData[i] = player.slotFlags[i];
            }
            MainCanvas.saveData[5] = player.lives;
            MainCanvas.saveData[6] = (byte) player.hitPoints;
            MainCanvas.saveData[7] = stage;
            MainCanvas.saveData[8] = difficulty;
        }
    }

    /**
     * Only flowers within 15 pixels of the view horizontally are drawn, at the fixed world height
     * 42.
     */
    public final void renderFlowers() {
        for (int i = 0; i < flowerX.length; i++) {
            if (flowerX[i] <= MapView.cameraX + MapView.viewWidth + 15) {
                if (flowerX[i] >= MapView.cameraX - 15) {

                    SpriteMap.drawTileGroup(44, 0, flowerX[i], 42, (byte) 0, true, GameData.imageIndexes[3] - 1);
                }
            }
        }
    }

    /**
     * Takes the rightmost flower strictly inside the view. nextInt() % 5 lies from -4 to 4, so a
     * flower at 704 gives x 700 to 708 and y 36 to 44. If no flower is in view, burstPos keeps its
     * old value, which is zero after a spawn.
     */
    public final void spawnFlowerEnemy() {
        for (int i = flowerX.length - 1; i >= 0; --i) {
            if (flowerX[i] < MapView.cameraX + MapView.viewWidth && flowerX[i] > MapView.cameraX) {
                burstPos[0] = (short) (flowerX[i] + (random.nextInt() % 5));
                burstPos[1] = (short) (40 + (random.nextInt() % 5));
                break;
            }
        }

        if (!(burstPos[0] == 0 || burstPos[1] == 0)) {
            int count = enemies == null ? 0 : enemies.length;

            for (int i = 0; i < count; i++) {
                // One enemy per burst: burstPos is zeroed and the search ends.
                if ((enemies[i].priority == 32) && !(enemies[i].inUse)) {
                    // The chosen enemy starts directly in state 76 at animation 0 instead of going
                    // through setAction.
                    enemies[i].inUse = true;
                    enemies[i].x = (burstPos[0]);
                    enemies[i].y = (burstPos[1]);
                    enemies[i].state = 76;
                    enemies[i].animation = 0;

                    burstPos[1] = burstPos[0] = 0;
                    break;
                }
            }
        }
    }

    /**
     * Kills every enemy whose box, widened by verticalMargin and attackRange, meets the view. It
     * skips priorities 17 to 21 and the same states that shots cannot hit. The death actions match
     * the shot kills for the common priorities.
     */
    public final void smashEnemies() {
        if (enemies == null || smashCharges <= 0) {
            return;
        }

        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].y - enemies[i].boxHeight - enemies[i].verticalMargin < MapView.cameraY + MapView.viewHeight) {
                if (enemies[i].y + enemies[i].verticalMargin > MapView.cameraY) {
                    if (enemies[i].x + enemies[i].edgeOffsets[2] + enemies[i].boxWidth + enemies[i].attackRange > MapView.cameraX) {
                        if (enemies[i].x + (enemies[i].edgeOffsets[2] - enemies[i].attackRange) < MapView.cameraX + MapView.viewWidth) {

                            if (!(((enemies[i].priority == 17))
                                    || ((enemies[i].priority == 18))
                                    || ((enemies[i].priority == 19))
                                    || ((enemies[i].priority == 20))
                                    || ((enemies[i].priority == 21))
                                    || ((enemies[i].state == 15))
                                    || ((enemies[i].state == 14))
                                    || ((enemies[i].state == 43))
                                    || ((enemies[i].state == 44))
                                    || ((enemies[i].state == 26))
                                    || ((enemies[i].state == 28))
                                    || ((enemies[i].state == 45))
                                    || ((enemies[i].state == 48))
                                    || ((enemies[i].state == 51))
                                    || ((enemies[i].state == 52))
                                    || ((enemies[i].state == 53))
                                    || ((enemies[i].state == 54))
                                    || ((enemies[i].state == 66))
                                    || ((enemies[i].state == 70))
                            )) {

                                if ((enemies[i].priority == 3) || (enemies[i].priority == 10) || ((enemies[i].priority == 31) && (enemies[i].spriteSet == 6))) {
                                    enemies[i].setAction(14, 4);
                                } else if (enemies[i].priority == 6) {
                                    enemies[i].setAction(14, 5);
                                } else if (((enemies[i].priority == 31) && (enemies[i].spriteSet == 2 || enemies[i].spriteSet == 12)) || (enemies[i].priority == 7) || (enemies[i].priority == 32) || (enemies[i].priority == 12)) {
                                    enemies[i].setAction(14, 2);
                                } else if (enemies[i].priority == 9) {
                                    enemies[i].setAction(14, 7);
                                } else if (enemies[i].priority == 11) {
                                    enemies[i].setAction(14, 16);
                                } else {
                                    enemies[i].setAction(14, 3);
                                }

                                if ((enemies[i].priority == 15) || (enemies[i].priority == 16)) {
                                    enemies[i].effectPending = true;
                                }

                                // Hit points are set straight to 0 instead of being lowered by
                                // damage.
                                enemies[i].hitPoints = 0;
                            }
                        }
                    }
                }
            }
        }

        // The charge is used and the flash is started even when no enemy was in range.
        smashCharges--;
        flashTimer = 1;
    }

    /**
     * flashTimer 1 drops to 0, which is even, so one frame is filled white. The next call goes to
     * -1 and is clamped to 0, so the flash lasts a single frame.
     */
    public final void renderFlash(int x, int y, Graphics g) {
        flashTimer--;

        if (flashTimer < 0) {
            flashTimer = 0;
        } else {
            if (flashTimer % 2 == 0) {
                // The clip covers 240 by 320 from the camera corner, while the fill is 240 by 288.
                g.setClip(MapView.cameraX, MapView.cameraY, 240, 320);
                g.setColor(255, 255, 255);
                g.fillRect(x, y, 240, 288);
            }
        }
    }

    public final void renderEnemies(Graphics g) {
        if (enemies != null) {
            for (int i = 0; i < enemies.length; ++i) {
                // Skips enemies below or above the view. For an enemy at or left of the player it
                // also skips when the right edge of its box is left of the view. For an enemy
                // right of the player it skips when its left edge minus attackRange is right of
                // the view.
                if (enemies[i].y - enemies[i].boxHeight >= MapView.cameraY + MapView.viewHeight
                        || enemies[i].y <= MapView.cameraY
                        || (enemies[i].x > player.x
                        || enemies[i].x + enemies[i].edgeOffsets[2] + enemies[i].boxWidth <= MapView.cameraX)
                        && (!(enemies[i].x > player.x)
                        || enemies[i].x + enemies[i].edgeOffsets[2]
                        - enemies[i].attackRange >= MapView.cameraX
                        + MapView.viewWidth)) {
                    continue;
                }
                enemies[i].drawSprite();
            }
        }
    }

    public final void renderCoins(Graphics g) {
        if (coins != null) {
            for (int i = 0; i < coins.length; ++i) {
                // Coins are drawn with a 32-pixel horizontal and 16-pixel vertical margin around
                // the view.
                if (coins[i].posX <= MapView.cameraX - 32
                        || coins[i].posX >= MapView.cameraX + MapView.viewWidth + 32
                        || coins[i].posY >= MapView.cameraY + MapView.viewHeight + 16
                        || coins[i].posY <= MapView.cameraY - 16) {
                    continue;
                }
                coins[i].draw();
            }
        }
    }
}
