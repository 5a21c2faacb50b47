/*
 * Simulates and draws the game's table objects in fixed point, where positions are screen pixels
 * scaled by 16384. The constructor pushes actors of most types onto a static list for that type.
 * The moving bodies (VEHICLE) are advanced by simulateUnits or stepToFirstCollision. Each pass
 * finds the earliest contact with findCollisionTime, moves every body to that moment with
 * updateVelocity and integrate, and resolves it with separatePair, deflect, steerAwayFrom or
 * headTowards. Scratch vectors come from the shared vectorPool stack, and the search shares the
 * static pair buffer and masks, so these calls must not interleave. update and draw then map each
 * actor's state onto its Sprite.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Each instance is one table object whose role depends on type; the statics below hold the type
 * lists, the marker actors and the scratch state of the collision search shared by all instances.
 */
public class Actor {

    // Object type constants
    public static final int PERSON = 2;
    /**
     * Type codes are distinct powers of two, so they can be tested as bits; the contact switches
     * in simulateUnits and stepToFirstCollision also accept the codes 32 and 64, sending them to
     * deflect like STRUCTURE.
     */
    public static final int CRAFT = 16;
    public static final int STRUCTURE = 8;
    public static final int VEHICLE = 1;
    public static final int BOSS = 512;

    // Marker types for special positions
    public static final int HOME = 128;
    /**
     * HOME and SECONDARY actors are passed as the second party to GameAssets.processCollision when
     * a body's delay ends, as updateVelocity shows.
     */
    public static final int SECONDARY = 256;

    // Linked list heads
    public static Actor vehicleHead;
    /**
     * Heads of singly linked lists threaded through next; the constructor pushes each new actor at
     * the front, so a list runs from newest to oldest. shadowHead holds the clones made for
     * VEHICLE actors.
     */
    public static Actor shadowHead;
    public static Actor structureHead;
    public static Actor craftHead;
    public static Actor personHead;

    // Markers
    public static Actor homeMarker = new Actor(HOME, null);
    /**
     * These initialisers run the constructor: for homeMarker the HOME case links the new actor and
     * assigns homeMarker itself, which the initialiser then sets again to the same object.
     * cushion, built as a STRUCTURE, is also pushed onto structureHead. None of them has a sprite.
     */
    public static Actor secondaryMarker = new Actor(SECONDARY, null);
    // Node for a cushion in the computer player's shot chains; its type marks a bank.
    public static Actor cushion = new Actor(STRUCTURE, null);

    // Collision detection state
    public static int blockedMask;
    /**
     * Bit n set means the body whose slot is n is searched again; -1 means search everything.
     * simulateUnits narrows it after each resolved contact to the bodies that contact changed.
     * blockedMask gains one bit per moving body, counted by list position.
     */
    public static int allowedMask;
    /**
     * Number of valid entries at the front of pairs and pairTimes, never more than MAX_PAIRS.
     */
    public static int pairCount;
    /**
     * -1 while the pair buffer has not overflowed; insertPair sets it to MAX_PAIRS on overflow,
     * and simulateUnits counts it down per resolved contact, forcing a full search at zero because
     * dropped pairs may be missing.
     */
    public static int pendingSteps;
    /**
     * 24 bits filled by updateOpenCells: bits 0 to 11 select obstacle cells and bits 12 to 23
     * select walls 0 to 11.
     */
    public static int openCellMask;
    /**
     * Per-axis distance limit used when GameAssets.limitSearch is on; both constructors reset this
     * shared value to 329344, in position units.
     */
    public static int searchRadius;

    /**
     * The two actors of the earliest contact found by the latest search; pairFirst is always the
     * moving body and pairSecond may be of any type.
     */
    public static Actor pairFirst;
    public static Actor pairSecond;

    // Pool de vetores temporários reutilizáveis
    public static int[][] vectorPool = new int[7][2];
    /**
     * Index of the top used entry of vectorPool, -1 when empty. Each method that takes an entry
     * with ++poolTop gives it back before returning, on every path, and nesting must stay within
     * the seven entries; boxHitTime alone holds four.
     */
    public static int poolTop = -1;

    // maximum collision pairs per update
    public static final int MAX_PAIRS = 7;

    // buffered collision pair data
    public static int[] pairTimes = new int[MAX_PAIRS];
    /**
     * pairTimes and pairs form one buffer sorted by ascending time; after compaction in
     * simulateUnits unused slots hold Integer.MAX_VALUE.
     */
    public static Actor[][] pairs = new Actor[MAX_PAIRS][2];

    // static environment objects
    public static Actor[] obstacles = new Actor[24];
    public static Actor[] emptyUnits = new Actor[0];
    public static Actor[] spareUnits = new Actor[0];
    /**
     * obstacles are segment actors tested with boxHitTime and walls are point actors tested with
     * wallCollisionTime; updateOpenCells also reads walls 0 to 5 as x and y thresholds, so both
     * arrays must be filled before the first search.
     */
    public static Actor[] walls = new Actor[12];

    /**
     * A shared reference: the shadow clone and any copyFrom target point at the same Sprite.
     */
    public Sprite animation;
    public Actor linked;
    /**
     * Set by moveToTarget once sequence 1 has played out; such a body is left out of motion and
     * contact tests.
     */
    public boolean arrived;
    public int priority = 3;
    /**
     * One of the type codes; it decides which arrays the constructor allocates and which list the
     * actor joins.
     */
    public int type;

    // linked list
    public Actor next;
    /**
     * For VEHICLE actors, a clone kept on the shadow list; saveShadows copies the live state into
     * it.
     */
    public Actor shadow;

    // position and motion
    public int posX;
    public int posY;
    /**
     * Unit direction scaled by 16384, with speed holding the magnitude; every method that changes
     * motion rebuilds heading by dividing the new velocity by its length.
     */
    public int[] heading;
    public int speed;
    /**
     * Set by headTowards when the body is sent into a PERSON actor; update then drives it with
     * moveToTarget and the search no longer tests it.
     */
    public boolean hasTarget;
    /**
     * Displacement for the current step, not a rate: updateVelocity fills it for a given dt, so it
     * must be rebuilt whenever the step length changes before integrate uses it.
     */
    public int[] velocity;
    /**
     * Extra push that integrate shrinks toward zero by 2400 per dt unit and folds into heading and
     * speed.
     */
    public int[] impulse;
    /**
     * Added sideways by deflect at the next segment contact, then cleared.
     */
    public int spin;
    // Sideways part of a plain shot, set by GameAssets.setAim.
    public int sideSpin;
    /**
     * Counts down in updateVelocity; while above zero the body moves at a third of its speed and
     * update shows sequence 3 or 4.
     */
    public int delay;
    /**
     * Reference length for the delay's animation thresholds; zeroed when the delay ends.
     */
    public int delayTotal;
    public Actor target;

    // bounds
    public int[] boundsMin;
    /**
     * A moving body's boundsMax feeds expandBounds, and the cue ball's boundsMin is the point
     * update slides it to when placing it; for STRUCTURE actors the pair holds the segment's two
     * ends.
     */
    public int[] boundsMax;
    /**
     * True when velocity is stale; findCollisionTime rebuilds it once for the search's dt and
     * clears the flag.
     */
    public boolean dirty;
    /**
     * Normal of a STRUCTURE segment; boxHitTime counts a hit only when the motion has a positive
     * part along it, and deflect mirrors the velocity across it.
     */
    public int[] sideVector;

    /**
     * The sprite's kind; it is used as a bit index in allowedMask, so bodies in the simulated list
     * need values below 32.
     */
    public int slot;
    /**
     * Zeroed when the countdown in update runs out.
     */
    public static int shotTimer;

    // Set once the ball has left play (potted).
    public boolean removed;
    public boolean selected;
    public boolean active;
    public int rotationX;
    public int rotationY;

    // Sincroniza o sprite com o estado do ator
    public void update() {
        // VEHICLE actors get an animation picked from their motion state, the actor whose sprite
        // kind is 66 tracks and places the cue ball, and BOSS actors drive GameAssets.fixedOne,
        // the distance of their sprite behind the cue ball.
        if (type == VEHICLE) {
            if (delay > 0) {
                // Raises the sprite out of priority 1 while the delay runs.
                if (animation.priority == 1) {
                    animation.setPriority(2);
                }
                // Example: with delayTotal 100, a delay of 250 shows sequence 3, 150 shows 4 and
                // 80 shows 3 again.
                if (delay > delayTotal << 1) {
                    animation.setSequence(3);
                } else if (delay > delayTotal) {
                    animation.setSequence(4);
                } else {
                    animation.setSequence(3);
                }
            } else if (hasTarget) {
                if (!arrived) {
                    moveToTarget();
                }
            } else if (speed == 0 && impulse[0] == 0 && impulse[1] == 0) {
                // At rest an idle sequence is picked once, while the sprite still shows the moving
                // sequence 0; slots above 8 get a random one of 2 to 5 from the low two bits.
                if (animation.sequence == 0) {
                    animation.setSequence(slot > 8 ? (GameAssets.random.nextInt() & 3) + 2 : 2);
                }
            } else if (animation.sequence != 0) {
                animation.setSequence(0);
            }
            // World y grows upward, so it is negated for the screen; both axes drop the 14
            // fraction bits first.
            animation.setPosition((posX >> 14) + GameAssets.baseX, -(posY >> 14) + GameAssets.baseY);
        } else if (slot == 66) {
            switch (animation.sequence) {
                case 0:
                    {
                        // Closes a third of the remaining pixel gap each frame; integer division
                        // ends the glide once both gaps are under 3 pixels, for example 9, 6, 4,
                        // 3, 2 and then stop.
                        int dx = ((GameAssets.cueBall.posX >> 14) + GameAssets.baseX - animation.posX) / 3;
                        int dy = (-(GameAssets.cueBall.posY >> 14) - animation.posY + GameAssets.baseY) / 3;
                        animation.setPosition(animation.posX + dx, animation.posY + dy);
                        if (dx == 0 && dy == 0) {
                            GameAssets.cueBall.animation.persistent = false;
                            animation.setPosition((GameAssets.cueBall.posX >> 14) + GameAssets.baseX,
                                    -(GameAssets.cueBall.posY >> 14) + GameAssets.baseY);
                            // Snaps exactly onto the ball before switching to placement.
                            animation.setSequence(1);
                        }
                        break;
                    }
                case 1:
                    GameAssets.cueBall.animation.persistent = false;
                    // Until placed, the cue ball itself glides to boundsMin by thirds of the pixel
                    // gap, converted back to position units with the y sign flipped; the final
                    // step sets boundsMin exactly so the fraction bits match.
                    if (!GameAssets.ballPlaced) {
                        int dx = ((GameAssets.cueBall.boundsMin[0] >> 14) + GameAssets.baseX - animation.posX) / 3;
                        int dy = (-(GameAssets.cueBall.boundsMin[1] >> 14) - animation.posY + GameAssets.baseY) / 3;
                        GameAssets.cueBall.setPosition(GameAssets.cueBall.posX + (dx << 14),
                                GameAssets.cueBall.posY + (-dy << 14));
                        if (GameAssets.cueBall != null && animation != null) {
                            animation.setPosition((GameAssets.cueBall.posX >> 14) + GameAssets.baseX,
                                    -(GameAssets.cueBall.posY >> 14) + GameAssets.baseY);
                        }
                        if (dx == 0 && dy == 0) {
                            GameAssets.cueBall.setPosition(GameAssets.cueBall.boundsMin[0],
                                    GameAssets.cueBall.boundsMin[1]);
                            GameAssets.ballPlaced = true;
                        }
                        break;
                    }
                    // Once placed, the sprite simply follows the ball.
                    animation.setPosition((GameAssets.cueBall.posX >> 14) + GameAssets.baseX,
                            -(GameAssets.cueBall.posY >> 14) + GameAssets.baseY);
                    break;
                default:
                    break;
            }
        } else if (type == BOSS) {
            switch (animation.sequence) {
                case 3:
                    // Sequence 3 moves the sprite 2 pixels further each frame, since 32768 is two
                    // pixel units.
                    animation.persistent = false;
                    GameAssets.fixedOne += 32768;
                    break;
                case 4:
                    // Sequence 4 closes in by 100 pixels a frame with quickRelease or 15
                    // otherwise, never nearer than 40960, the radius used throughout the contact
                    // tests.
                    GameAssets.fixedOne -= GameAssets.quickRelease ? 1638400 : 245760;
                    if (GameAssets.fixedOne < 40960) {
                        GameAssets.fixedOne = 40960;
                    }
                    break;
                case 5:
                    animation.persistent = false;
                    GameAssets.fixedOne = 131072;
                    // Sequence 5 derives the distance from shotPower: 8 pixels plus 30 units per
                    // power step.
                    GameAssets.fixedOne = GameAssets.shotPower * 30 + 131072;
                    break;
                case 10:
                    {
                        animation.persistent = false;
                        // Sequence 10 spends frame time from timeLeft; once it or Sprite.countdown
                        // runs out both timers are zeroed and the sequence is set straight to 11
                        // without setSequence.
                        GameAssets.timeLeft -= GameCanvas.frameDelta;
                        if (GameAssets.timeLeft > 0 && Sprite.countdown > 0) {
                            break;
                        }
                        Sprite.countdown = 0;
                        shotTimer = 0;
                        animation.sequence = 11;
                        break;
                    }
                default:
                    break;
            }
            // Sequences 10 and 11 leave the sprite where it is; the offset is added in position
            // units before the shift, so fixedOne keeps sub-pixel precision.
            if (animation.sequence != 10 && animation.sequence != 11) {
                // posiciona atrás da bola, contra a direção de mira
                int[] offset = GameAssets.copyVector(GameAssets.aimDirection);
                GameAssets.normalizeVector(offset);
                GameAssets.scaleVector(offset, -GameAssets.fixedOne);
                animation.setPosition((GameAssets.cueBall.posX + offset[0] >> 14) + GameAssets.baseX,
                        -(GameAssets.cueBall.posY + offset[1] >> 14) + GameAssets.baseY);
            }
        }
    }

    /**
     * Drives a body into its target: each call halves the gap until isNearTarget holds, then plays
     * sequence 1 and marks arrived when its last frame shows. Example: a gap of 163840, ten
     * pixels, goes to 81920, 40960 and 20480, which is near.
     */
    public void moveToTarget() {
        if (animation.sequence == 1) {
            if (!arrived && animation.isLastFrame()) {
                arrived = true;
                animation.finish();
            }
        } else if (target != null && !isNearTarget()) {
            int dx = target.posX - posX;
            int dy = target.posY - posY;
            posX += dx >> 1;
            posY += dy >> 1;
        } else {
            animation.setSequence(1);
        }
    }

    /**
     * True when the target is closer than 40960: 102400 is 40960 squared and shifted right by 14,
     * the scale in which vectorLengthSquared is compared throughout this class.
     */
    public boolean isNearTarget() {
        int[] offset = vectorPool[++poolTop];
        offset[0] = target.posX - posX;
        offset[1] = target.posY - posY;
        int distSq = GameAssets.vectorLengthSquared(offset);
        int limit = 102400;
        poolTop--;
        return distSq < limit;
    }

    // Construtor para clones
    public Actor(Actor source) {
        // Copies state for the shadow list. Sprite, linked and target stay shared references,
        // while the vectors are duplicated with copyVector so the clone's motion can differ. The
        // clone joins no list and keeps slot 0 until copyFrom runs; the VEHICLE case calls this
        // before its own sprite is set, so a new shadow starts with a null animation.
        animation = source.animation;
        linked = source.linked;
        arrived = source.arrived;
        priority = source.priority;
        type = source.type;
        posX = source.posX;
        posY = source.posY;
        hasTarget = source.hasTarget;
        delay = source.delay;
        delayTotal = source.delayTotal;
        spin = source.spin;
        target = source.target;
        // searchRadius is static, so every construction resets the shared value.
        searchRadius = 329344;
        speed = source.speed;
        
        if (source.heading != null) {
            heading = GameAssets.copyVector(source.heading);
        }
        if (source.velocity != null) {
            velocity = GameAssets.copyVector(source.velocity);
        }
        if (source.impulse != null) {
            impulse = GameAssets.copyVector(source.impulse);
        }
        if (source.boundsMin != null) {
            boundsMin = GameAssets.copyVector(source.boundsMin);
        }
        if (source.boundsMax != null) {
            boundsMax = GameAssets.copyVector(source.boundsMax);
        }
        if (source.sideVector != null) {
            sideVector = GameAssets.copyVector(source.sideVector);
        }
    }

    // Construtor principal
    public Actor(int unitType, Sprite sprite) {
        // Allocates only the arrays the type uses and pushes the actor onto its type's list; BOSS
        // and SECONDARY join no list, and a type without a case gets no arrays.
        type = unitType;
        searchRadius = 329344;
        
        switch (type) {
            case HOME:
                next = homeMarker;
                homeMarker = this;
                break;
                
            case VEHICLE:
                heading = GameAssets.newVector(0, 0);
                velocity = new int[2];
                impulse = new int[2];
                boundsMin = new int[2];
                boundsMax = new int[2];
                next = vehicleHead;
                vehicleHead = this;
                // clone para sombra
                shadow = new Actor(this);
                shadow.next = shadowHead;
                shadowHead = shadow;
                break;
                
            case BOSS:
                boundsMin = new int[2];
                boundsMax = new int[2];
                break;
                
            case PERSON:
                boundsMin = new int[2];
                next = personHead;
                personHead = this;
                break;
                
            case CRAFT:
                next = craftHead;
                craftHead = this;
                break;
                
            case STRUCTURE:
                boundsMin = new int[2];
                boundsMax = new int[2];
                sideVector = new int[2];
                heading = GameAssets.newVector(0, 0);
                next = structureHead;
                structureHead = this;
                break;
        }
        
        // slot mirrors the sprite kind, which update and the masks in findCollisionTime rely on;
        // without a sprite slot stays 0.
        if (sprite != null) {
            animation = sprite;
            slot = animation.kind;
        }
    }

    // copia o estado de outro ator
    public void copyFrom(Actor source) {
        // Common fields are always overwritten, but motion is copied only for VEHICLE and into
        // this actor's existing arrays, so the target must already own them, as a VEHICLE's shadow
        // does. removed, selected, active, rotation and the bounds stay as they were.
        slot = source.slot;
        animation = source.animation;
        linked = source.linked;
        arrived = source.arrived;
        priority = source.priority;
        type = source.type;
        posX = source.posX;
        posY = source.posY;
        
        switch (type) {
            case VEHICLE:
                speed = source.speed;
                heading[0] = source.heading[0];
                heading[1] = source.heading[1];
                hasTarget = source.hasTarget;
                delay = source.delay;
                delayTotal = source.delayTotal;
                spin = source.spin;
                target = source.target;
                velocity[0] = source.velocity[0];
                velocity[1] = source.velocity[1];
                impulse[0] = source.impulse[0];
                impulse[1] = source.impulse[1];
                break;
        }
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public void translate(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    // Stops all motion and clears the pocket run, so the actor rests where it was placed.
    public void reduceActivation() {
        // velocity and impulse are checked because only VEHICLE actors allocate them.
        speed = 0;
        spin = 0;
        delay = 0;
        delayTotal = 0;
        hasTarget = false;
        arrived = false;
        target = null;
        if (velocity != null) {
            velocity[0] = 0;
            velocity[1] = 0;
        }
        if (impulse != null) {
            impulse[0] = 0;
            impulse[1] = 0;
        }
    }

    // Back to the state of a new rack: unselected and at rest. Which balls are in play is the
    // layout's (applyLayout): startStage lays its stage out before resetLevel resets the actors.
    public void reset() {
        selected = false;
        active = false;
        rotationX = 0;
        rotationY = 0;
        reduceActivation();
    }

    // Puts the sprite back in the draw list to be drawn again, as after a colour change; it
    // needs no ball on the table, so the options screen can call it before a match.
    public void refresh() {
        animation.redraw = true;
        animation.register();
    }

    // Places the sprite from the actor's state and paints its current frame at once.
    public void draw() {
        // update runs first so the sprite is placed from the current state before painting.
        update();
        if (animation.kind == 24) {
            // The cue has no sheet: Sprite.drawAll draws it from the aim's angle, and so does this.
            animation.draw(GameAssets.atan2Fixed(GameAssets.aimDirection[1], GameAssets.aimDirection[0]), GameAssets.canvasGraphics);
            return;
        }
        animation.advanceFrame();
        // The frame image is fetched by the sheet id, sequence and the frame just advanced to.
        animation.draw(SpriteSheet.getAnimFrame(animation.animDef.sheetId, animation.sequence, animation.frame),
                GameAssets.canvasGraphics);
    }

    /**
     * Turns heading and speed into this step's displacement: heading times speed drops 14 fraction
     * bits, then times dt drops 10. Example: heading (16384, 0), speed 81920 and dt 1024 give
     * velocity (81920, 0), five pixels.
     */
    public void updateVelocity(int dt) {
        if (delay == 0) {
            velocity[0] = ((int) ((long) heading[0] * speed >> 14)) * dt >> 10;
            velocity[1] = ((int) ((long) heading[1] * speed >> 14)) * dt >> 10;
        } else {
            // The delay is spent first; the step that exhausts it decides what happens to the
            // body.
            if (delay > dt) {
                delay -= dt;
            } else {
                delay = 0;
                delayTotal = 0;
                target = null;
                
                // Verifica colisões com vizinhos
                for (Actor neighbor = personHead; neighbor != null; neighbor = neighbor.next) {
                    if (unitCollisionTime(delay, GameAssets.cueBall, neighbor) == 0) {
                        GameAssets.processCollision(GameAssets.cueBall, neighbor);
                        headTowards(GameAssets.cueBall, neighbor);
                        hasTarget = true;
                        break;
                    }
                }
                
                // Verifica limites da superfície
                if (!hasTarget && (posX - 1024 * 40 <= 176 * 1024 
                    || posX + 1024 * 40 >= 1264 * 1024
                    || -posY - 1024 * 40 <= 160 * 1024
                    || -posY + 1024 * 40 >= 2384 * 1024)) {
                    // Within 40960 of any of these limits, with y negated to compare with them,
                    // the body stops and HOME is reported.
                    speed = 0;
                    GameAssets.processCollision(GameAssets.cueBall, homeMarker);
                    hasTarget = true;
                } else if (!hasTarget) {
                    // Away from the limits SECONDARY is reported and the speed halves.
                    GameAssets.processCollision(GameAssets.cueBall, secondaryMarker);
                    speed >>= 1;
                }
            }
            // A delayed body moves at a third of its speed; the division comes before dt is
            // applied.
            velocity[0] = ((int) ((long) heading[0] * speed >> 14)) / 3 * dt >> 10;
            velocity[1] = ((int) ((long) heading[1] * speed >> 14)) / 3 * dt >> 10;
        }
    }

    /**
     * Moves by the step's displacement, then applies friction and fades the impulse for the next
     * step; velocity is zeroed when the body stops so a later integrate without updateVelocity
     * adds nothing.
     */
    public void integrate(int dt) {
        posX += velocity[0];
        posY += velocity[1];
        
        // dt << 14 >> 10 is dt times 16, so dt 1024 becomes 16384.
        int dtScaled = dt << 14 >> 10;
        
        if (speed != 0) {
            // Friction removes 192 per dt unit, 196608 for dt 1024; below 16384 the body stops
            // outright.
            speed -= (int) (196608L * dtScaled >> 14);
            if (speed < 0x4000) {
                speed = 0;
                velocity[0] = 0;
                velocity[1] = 0;
            }
        }
        
        // The impulse loses 2400 per dt unit of length, pointing against itself, and is zeroed
        // when that exceeds what is left, so it never flips direction.
        if (impulse[0] != 0 || impulse[1] != 0) {
            int impulseMag = GameAssets.vectorLength(impulse);
            
            if (impulseMag != 0) {
                // Usa pool para vetor temporário
                int[] recovery = vectorPool[++poolTop];
                recovery[0] = -impulse[0];
                recovery[1] = -impulse[1];
                
                GameAssets.divideVector(recovery, impulseMag);
                
                int recoverySpeed = (int) (2457600L * dtScaled >> 14);
                GameAssets.scaleVector(recovery, recoverySpeed);
                
                if (recoverySpeed > impulseMag) {
                    impulse[0] = 0;
                    impulse[1] = 0;
                } else {
                    GameAssets.addVector(impulse, recovery);
                }
                
                poolTop--;
            } else {
                impulse[0] = 0;
                impulse[1] = 0;
            }
            
            // The remaining impulse, scaled by dtScaled, is added to the heading scaled up to a
            // velocity; speed and heading are then split again from the sum.
            int[] impulseVec = vectorPool[++poolTop];
            impulseVec[0] = impulse[0];
            impulseVec[1] = impulse[1];
            
            GameAssets.scaleVector(impulseVec, dtScaled);
            GameAssets.scaleVector(heading, speed);
            GameAssets.addVector(heading, impulseVec);
            
            speed = GameAssets.vectorLength(heading);
            if (speed != 0) {
                GameAssets.divideVector(heading, speed);
            }
            
            poolTop--;
        }
    }

    public static void simulate(int dt, boolean useCollisions) {
        // Only the VEHICLE list is advanced; shadows stay as last saved.
        simulateUnits(vehicleHead, dt, useCollisions);
    }

    public static void resetPairState() {
        // Makes the next buffered search cover every body, empties the pair buffer and cancels any
        // overflow countdown.
        allowedMask = -1;
        pairCount = 0;
        pendingSteps = -1;
    }

    /**
     * Within dt, repeatedly finds the earliest contact, moves every body to it, resolves it and
     * continues with the time left. With collisions off, or once no contact falls in the remaining
     * time, all bodies move the rest of the way and their sprites update. The pair buffer lets
     * later searches re-examine only the bodies the last contact changed.
     */
    public static void simulateUnits(Actor head, int dt, boolean enableCollisions) {
        int timeRemaining = dt;
        
        resetPairState();
        
        while (timeRemaining > 0) {
            boolean collided;
            int collisionTime;
            
            if (enableCollisions) {
                findCollisionTime(head, timeRemaining, true, true, true);
                collisionTime = pairTimes[0];
                pairFirst = pairs[0][0];
                pairSecond = pairs[0][1];
                // pairCount > 0 is needed because pairTimes[0] may be left over from an earlier
                // search.
                collided = pairCount > 0 && collisionTime <= timeRemaining;
            } else {
                collided = false;
                collisionTime = 0;
            }
            
            // Atualiza todas as unidades
            for (Actor unit = head; unit != null; unit = unit.next) {
                if (collided) {
                    // Each body's displacement is rebuilt for the shorter time before integrate,
                    // since velocity holds a displacement for one dt.
                    unit.updateVelocity(collisionTime);
                    unit.integrate(collisionTime);
                } else {
                    // With collisions on, findCollisionTime has already set velocity for
                    // timeRemaining on every dirty unit without a running delay, so only a
                    // delayed unit needs its velocity set here.
                    if (!enableCollisions || unit.delay != 0) {
                        unit.updateVelocity(timeRemaining);
                    }
                    unit.integrate(timeRemaining);
                    unit.update();
                }
                // Marking every body dirty makes the next search rebuild velocities for its own
                // dt.
                unit.dirty = true;
            }
            
            if (!collided) {
                break;
            }
            
            GameAssets.processCollision(pairFirst, pairSecond);
            
            // processCollision runs before any motion changes; the type of the second party then
            // picks the response.
            switch (pairSecond.type) {
                case VEHICLE:
                    separatePair(pairFirst, pairSecond);
                    break;
                case PERSON:
                    headTowards(pairFirst, pairSecond);
                    break;
                case STRUCTURE:
                    deflect(pairFirst, pairSecond);
                    break;
                case 32:
                    deflect(pairFirst, pairSecond);
                    break;
                case 64:
                    deflect(pairFirst, pairSecond);
                    break;
                case CRAFT:
                    steerAwayFrom(pairFirst, pairSecond);
                    break;
            }
            
            // After an overflow the buffer can lack pairs, so after MAX_PAIRS resolved contacts it
            // is dropped and the next search covers every body.
            if (pendingSteps != -1 && --pendingSteps == 0) {
                resetPairState();
                timeRemaining -= collisionTime;
            } else {
                // Only the bodies in the resolved contact changed course, so the next search is
                // limited to them; a static second party adds no bit.
                allowedMask = 1 << pairs[0][0].slot;
                if (pairs[0][1].type == VEHICLE) {
                    allowedMask |= 1 << pairs[0][1].slot;
                }
                
                pairFirst = pairs[0][0];
                pairSecond = pairs[0][1];
                // Compaction: j skips the resolved pair 0 and any pair whose second party is
                // pairFirst or that involves pairSecond when it is a body, and k receives the
                // survivors with times moved earlier by collisionTime. Example: times 5, 8 and 12,
                // with the 8 involving pairSecond and collisionTime 5, leave one pair at 7.
                int j = 0;
                int k = 0;
                int tempCount = pairCount;
                
                while (k < tempCount) {
                    j++;
                    while (j < tempCount && (pairs[j][1] == pairFirst 
                        || (pairSecond.type == VEHICLE && 
                        (pairs[j][0] == pairSecond || pairs[j][1] == pairSecond)))) {
                        j++;
                        pairCount--;
                    }
                    
                    if (j != tempCount) {
                        pairTimes[k] = pairTimes[j] - collisionTime;
                        pairs[k][0] = pairs[j][0];
                        pairs[k][1] = pairs[j][1];
                        k++;
                    } else {
                        while (k < tempCount) {
                            pairTimes[k] = Integer.MAX_VALUE;
                            k++;
                        }
                    }
                }
                
                // Accounts for the resolved pair itself.
                pairCount--;
                timeRemaining -= collisionTime;
            }
        }
    }

    /**
     * Picks which obstacle cells and walls the body could reach from the signs of its heading and
     * where its radius-grown edges lie against walls 0 to 5; the masks are fixed tables, and
     * findCollisionTime tests only the selected bits.
     */
    public static void updateOpenCells(Actor unit) {
        // Starts with all 24 bits open; each axis then ANDs in one mask.
        openCellMask = 16777215;
        
        int expandedRight = unit.posX + 1024 * 40;
        int expandedLeft = unit.posX - 1024 * 40;
        int expandedTop = unit.posY + 1024 * 40;
        int expandedBottom = unit.posY - 1024 * 40;
        
        if (unit.heading[0] < 0) {
            openCellMask &= (expandedRight < walls[1].posX ? 16260728 : 16776831);
        } else {
            openCellMask &= (expandedLeft > walls[0].posX ? 517063 : 16774143);
        }
        
        if (unit.heading[1] < 0) {
            if (expandedTop < walls[4].posY) {
                openCellMask &= 0x1e070c;
            } else if (expandedTop < walls[3].posY) {
                openCellMask &= 0x3f071e;
            } else if (expandedTop < walls[2].posY) {
                openCellMask &= 0x7f8f9e;
            } else {
                openCellMask &= 0xffffbf;
            }
        } else {
            if (expandedBottom > walls[3].posY) {
                openCellMask &= 0x8078e1;
            } else if (expandedBottom > walls[4].posY) {
                openCellMask &= 0xc0f8f3;
            } else if (expandedBottom > walls[5].posY) {
                openCellMask &= 0xe1fdf3;
            } else {
                openCellMask &= 0xfffdff;
            }
        }
    }

    /**
     * Insertion sort into the ascending buffer: later pairs move up one place. When full, a pair
     * no earlier than the last is discarded, otherwise it replaces the last, and pendingSteps
     * starts counting. Example: times 3 and 9 with a new 5 give 3, 5, 9.
     */
    public static void insertPair(int time, Actor obj1, Actor obj2) {
        int k = pairCount - 1;
        
        if (pairCount == MAX_PAIRS) {
            if (pendingSteps == -1) {
                pendingSteps = MAX_PAIRS;
            }
            if (time >= pairTimes[k]) {
                return;
            }
            k--;
        }
        
        while (k >= 0 && time < pairTimes[k]) {
            pairTimes[k + 1] = pairTimes[k];
            pairs[k + 1][0] = pairs[k][0];
            pairs[k + 1][1] = pairs[k][1];
            k--;
        }
        
        k++;
        pairTimes[k] = time;
        pairs[k][0] = obj1;
        pairs[k][1] = obj2;
        
        if (pairCount < MAX_PAIRS) {
            pairCount++;
        }
    }

    /**
     * Returns the earliest contact time within dt and sets pairFirst and pairSecond to it. Each
     * moving body is tested against other bodies, then, if walls are wanted, against PERSON
     * actors, obstacles in its open cells and walls. Unbuffered, a zero time returns at once;
     * buffered, each body's best pair goes to insertPair and only bodies in allowedMask are
     * examined. Stale velocities are rebuilt for dt on the way.
     */
    public static int findCollisionTime(Actor head, int dt, boolean searchObjects, 
                                        boolean searchWalls, boolean buffered) {
        // Both hold the plain per-axis distance, not a square.
        int maxDist = searchRadius;
        int searchSq = searchRadius;
        int collTime = Integer.MAX_VALUE;
        int slotBit = 1;
        
        for (Actor unit = head; unit != null; unit = unit.next) {
            // slotBit counts list positions from bit 1 and feeds only blockedMask; allowedMask
            // uses slot instead.
            slotBit <<= 1;
            
            if (searchObjects && unit.dirty && unit.delay == 0) {
                unit.updateVelocity(dt);
                unit.dirty = false;
            }
            
            // The previous body's best pair is buffered here and collTime reset, so in buffered
            // mode each body adds at most one pair; the last body's is buffered after the loop.
            if (buffered && collTime != Integer.MAX_VALUE) {
                insertPair(collTime, pairFirst, pairSecond);
                collTime = Integer.MAX_VALUE;
            }
            
            if (!buffered || (allowedMask & 1 << unit.slot) != 0) {
                // A body sent into a target or in a delay is not tested, only added to the redraw
                // bounds while it still moves.
                if (unit.hasTarget) {
                    if (!unit.arrived) {
                        blockedMask |= slotBit;
                        expandBounds(unit.boundsMax[0], unit.boundsMax[1]);
                    }
                } else if (unit.delay > 0) {
                    blockedMask |= slotBit;
                    expandBounds(unit.boundsMax[0], unit.boundsMax[1]);
                } else {
                    boolean moving = unit.speed != 0 
                        || unit.impulse[0] != 0 
                        || unit.impulse[1] != 0;
                    
                    if (moving) {
                        blockedMask |= slotBit;
                        expandBounds(unit.boundsMax[0], unit.boundsMax[1]);
                    }
                    
                    // Swept box of this step: from the position to the position plus velocity on
                    // each axis.
                    int uMaxX = (unit.velocity[0] > 0 ? unit.posX + unit.velocity[0] : unit.posX);
                    int uMinX = (unit.velocity[0] > 0 ? unit.posX : unit.posX + unit.velocity[0]);
                    int uMaxY = (unit.velocity[1] > 0 ? unit.posY + unit.velocity[1] : unit.posY);
                    int uMinY = (unit.velocity[1] > 0 ? unit.posY : unit.posY + unit.velocity[1]);
                    
                    // In a narrowed pass an allowed body must meet every body, since pairs with it
                    // were dropped; otherwise starting at unit.next tests each pair once.
                    Actor target = (buffered && allowedMask != -1) ? head : unit.next;
                    
                    while (target != null) {
                        // Two allowed bodies are tested only from the one with the larger slot, so
                        // their pair is not examined twice.
                        if (!buffered || allowedMask == -1 || unit.slot > target.slot
                            || (allowedMask & 1 << target.slot) == 0) {
                            
                            if (searchObjects && target.dirty && target.delay == 0) {
                                target.updateVelocity(dt);
                                target.dirty = false;
                            }
                            
                            // Two bodies at rest cannot meet, and bodies sent into a target or
                            // still delayed are left out.
                            if (!target.hasTarget && target != unit
                                && target.delay <= 0
                                && ((target.speed != 0 || target.impulse[0] != 0 
                                    || target.impulse[1] != 0) || moving)) {
                                
                                if (!GameAssets.limitSearch || Math.abs(unit.posY - target.posY) <= searchSq
                                    && Math.abs(unit.posX - target.posX) <= searchSq) {
                                    
                                    int tMaxX = (target.velocity[0] > 0 ? target.posX + target.velocity[0] : target.posX);
                                    int tMinX = (target.velocity[0] > 0 ? target.posX : target.posX + target.velocity[0]);
                                    int tMaxY = (target.velocity[1] > 0 ? target.posY + target.velocity[1] : target.posY);
                                    int tMinY = (target.velocity[1] > 0 ? target.posY : target.posY + target.velocity[1]);
                                    
                                    // Broad phase: the two swept boxes, each grown by the 40960
                                    // radius, must overlap before the exact test.
                                    if (uMaxX + 1024 * 40 >= tMinX - 1024 * 40
                                        && tMaxX + 1024 * 40 >= uMinX - 1024 * 40
                                        && uMaxY + 1024 * 40 >= tMinY - 1024 * 40
                                        && tMaxY + 1024 * 40 >= uMinY - 1024 * 40) {
                                        
                                        int timeToCollision = pairCollisionTime(dt, unit, target);
                                        
                                        if (timeToCollision < Integer.MAX_VALUE) {
                                            if (timeToCollision < collTime) {
                                                collTime = timeToCollision;
                                                pairFirst = unit;
                                                pairSecond = target;
                                            }
                                            
                                            if (collTime == 0 && !buffered) {
                                                return collTime;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        target = target.next;
                    }
                    
                    // With no contact found so far, the static geometry is always searched.
                    if (collTime == Integer.MAX_VALUE) {
                        searchWalls = true;
                    }
                    
                    // With boundedWorld on, static geometry is only searched near the edge limits;
                    // y is negated to compare with them.
                    if (moving && searchWalls
                        && (!GameAssets.boundedWorld 
                            || -unit.posY <= 160 * 1024 + maxDist
                            || -unit.posY >= 2384 * 1024 - maxDist
                            || unit.posX <= 176 * 1024 + maxDist
                            || unit.posX >= 1264 * 1024 - maxDist)) {
                        
                        // Verifica colisões com pessoas
                        for (target = personHead; target != null; target = target.next) {
                            if (!GameAssets.limitSearch || Math.abs(unit.posY - target.posY) <= maxDist
                                && Math.abs(unit.posX - target.posX) <= maxDist) {
                                
                                // A PERSON actor's box is grown by 81920 around its centre and the
                                // body's by 40960.
                                if (uMaxX + 1024 * 40 >= target.posX - 1024 * 80
                                    && target.posX + 1024 * 80 >= uMinX - 1024 * 40
                                    && uMaxY + 1024 * 40 >= target.posY - 1024 * 80
                                    && target.posY + 1024 * 80 >= uMinY - 1024 * 40) {
                                    
                                    int timeToCollision = unitCollisionTime(dt, unit, target);
                                    
                                    if (timeToCollision < Integer.MAX_VALUE) {
                                        if (timeToCollision < collTime) {
                                            collTime = timeToCollision;
                                            pairFirst = unit;
                                            pairSecond = target;
                                        }
                                        
                                        if (collTime == 0 && !buffered) {
                                            return collTime;
                                        }
                                    }
                                }
                            }
                        }
                        
                        updateOpenCells(unit);
                        
                        // Obstacles 0 to 17 share cells 0 to 5 three at a time, and obstacles 18
                        // to 23 take cells 6 to 11 one each.
                        int cell = -1;
                        for (int obstacleIndex = 0; obstacleIndex < 24; obstacleIndex++) {
                            if (cell >= 6 || obstacleIndex % 3 == 0) {
                                cell++;
                            }
                            if ((openCellMask & 1 << cell) != 0) {
                                Actor obstacle = obstacles[obstacleIndex];
                                
                                // The limit test passes when both ends are near on y or both are
                                // near on x, so a long segment far off on one axis can still pass
                                // on the other.
                                if (!GameAssets.limitSearch || Math.abs(unit.posY - obstacle.boundsMin[1]) <= maxDist
                                    && Math.abs(unit.posY - obstacle.boundsMax[1]) <= maxDist
                                    || Math.abs(unit.posX - obstacle.boundsMin[0]) <= maxDist
                                    && Math.abs(unit.posX - obstacle.boundsMax[0]) <= maxDist) {
                                    
                                    // A segment's ends may be stored in either order, so its box
                                    // is taken from their minimum and maximum.
                                    int boxMaxX = obstacle.boundsMin[0] > obstacle.boundsMax[0]
                                        ? obstacle.boundsMin[0] : obstacle.boundsMax[0];
                                    int boxMinX = obstacle.boundsMin[0] > obstacle.boundsMax[0]
                                        ? obstacle.boundsMax[0] : obstacle.boundsMin[0];
                                    int boxMaxY = obstacle.boundsMin[1] > obstacle.boundsMax[1]
                                        ? obstacle.boundsMin[1] : obstacle.boundsMax[1];
                                    int boxMinY = obstacle.boundsMin[1] > obstacle.boundsMax[1]
                                        ? obstacle.boundsMax[1] : obstacle.boundsMin[1];
                                    
                                    if (uMaxX + 1024 * 40 >= boxMinX && boxMaxX >= uMinX - 1024 * 40
                                        && uMaxY + 1024 * 40 >= boxMinY && boxMaxY >= uMinY - 1024 * 40) {
                                        
                                        int timeToCollision = boxCollisionTime(dt, unit, obstacle);
                                        
                                        if (timeToCollision < Integer.MAX_VALUE) {
                                            if (timeToCollision < collTime) {
                                                collTime = timeToCollision;
                                                pairFirst = unit;
                                                pairSecond = obstacle;
                                            }
                                            
                                            if (collTime == 0 && !buffered) {
                                                return collTime;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        
                        int wallIndex = 0;
                        // Walls 0 to 11 use mask bits 12 to 23.
                        int wallBit = 12;
                        
                        while (wallIndex < 12) {
                            if ((openCellMask & 1 << wallBit) != 0) {
                                Actor wall = walls[wallIndex];
                                
                                if ((!GameAssets.limitSearch 
                                    || Math.abs(unit.posY - wall.posY) <= maxDist 
                                    && Math.abs(unit.posX - wall.posX) <= maxDist)
                                    && uMaxX + 1024 * 40 >= wall.posX
                                    && wall.posX >= uMinX - 1024 * 40
                                    && uMaxY + 1024 * 40 >= wall.posY
                                    && wall.posY >= uMinY - 1024 * 40) {
                                    
                                    int timeToCollision = wallCollisionTime(dt, unit, wall);
                                    
                                    if (timeToCollision < Integer.MAX_VALUE) {
                                        if (timeToCollision < collTime) {
                                            collTime = timeToCollision;
                                            pairFirst = unit;
                                            pairSecond = wall;
                                        }
                                        
                                        if (collTime == 0 && !buffered) {
                                            return collTime;
                                        }
                                    }
                                }
                            }
                            wallIndex++;
                            wallBit++;
                        }
                    }
                }
            }
        }
        
        // Buffers the best pair of the last body examined.
        if (buffered && collTime != Integer.MAX_VALUE) {
            insertPair(collTime, pairFirst, pairSecond);
        }
        
        return collTime;
    }

    /**
     * Time within dt at which two moving bodies' centres come within 81920, two radii, found along
     * their relative motion; Integer.MAX_VALUE means no contact this step. With dt 0 only a
     * current overlap is reported, as 0.
     */
    public static int pairCollisionTime(int dt, Actor obj1, Actor obj2) {
        int timeToCollision = Integer.MAX_VALUE;
        
        int[] relativePos = vectorPool[++poolTop];
        relativePos[0] = obj2.posX - obj1.posX;
        relativePos[1] = obj2.posY - obj1.posY;
        int distSq = GameAssets.vectorLengthSquared(relativePos);
        
        if (dt == 0) {
            // 409600 is 81920 squared and shifted right by 14.
            if (distSq < 2 * (204800 << 10) >> 10) {
                timeToCollision = 0;
            }
            poolTop--;
            return timeToCollision;
        }
        
        int[] relVelocity = vectorPool[++poolTop];
        relVelocity[0] = obj1.velocity[0];
        relVelocity[1] = obj1.velocity[1];
        GameAssets.subtractVector(relVelocity, obj2.velocity);
        
        // A relative velocity pointing away from the offset means the bodies are separating.
        if (GameAssets.dotProduct(relativePos, relVelocity) <= 0) {
            poolTop -= 2;
            return timeToCollision;
        }
        
        int speedSq = GameAssets.vectorLengthSquared(relVelocity);
        if (GameAssets.dotProduct(relVelocity, relativePos) <= 0) {
            poolTop -= 2;
            return timeToCollision;
        }
        
        int[] normalizedVel = vectorPool[++poolTop];
        normalizedVel[0] = relVelocity[0];
        normalizedVel[1] = relVelocity[1];
        
        // The length of the relative displacement over the whole step.
        int speed = GameAssets.fixedSqrt(speedSq);
        GameAssets.divideVector(normalizedVel, speed);
        
        int projection = GameAssets.dotProduct(normalizedVel, relativePos);
        // Squared closest approach of the line of motion; beyond two radii the bodies pass each
        // other.
        int perpSq = distSq - (int)(((long)projection * projection) >> 14);
        
        if (perpSq > 2 * (204800 << 10) >> 10) {
            poolTop -= 3;
            return timeToCollision;
        }
        
        int penetration = 2 * (204800 << 10) >> 10;
        // Distance along the motion at which contact begins; if it exceeds the step's length, the
        // step ends first.
        int entryDist = projection - GameAssets.fixedSqrt(penetration - perpSq);
        
        if (entryDist > speed) {
            poolTop -= 3;
            return timeToCollision;
        }
        
        // dt times entryDist / speed in 16384 scale. Example: entryDist 40960, speed 81920 and dt
        // 1024 give a fraction of 8192 and a time of 512.
        timeToCollision = dt * (int)(((long)entryDist << 28) / speed >> 14) >> 14;
        
        // Bodies already overlapping give a negative time, reported as 1.
        if (timeToCollision < 0) {
            timeToCollision = 1;
        }
        
        poolTop -= 3;
        return timeToCollision;
    }

    /**
     * Equal-mass contact: the parts of the two velocities along the line of centres are exchanged
     * and the sideways parts kept, then both are split back into heading and speed. Example,
     * ignoring rounding: a body at 81920 striking a resting one head-on stops and the other leaves
     * at 81920.
     */
    public static void separatePair(Actor obj1, Actor obj2) {
        int[] transfer = vectorPool[++poolTop];
        int[] normal = vectorPool[++poolTop];
        
        // The heading arrays are scaled in place into velocities and reused as vel1 and vel2.
        GameAssets.scaleVector(obj1.heading, obj1.speed);
        GameAssets.scaleVector(obj2.heading, obj2.speed);
        
        int[] vel1 = obj1.heading;
        int[] vel2 = obj2.heading;
        normal[0] = obj2.posX - obj1.posX;
        normal[1] = obj2.posY - obj1.posY;
        GameAssets.normalizeVector(normal);
        
        int exchange = GameAssets.dotProduct(normal, vel1) - GameAssets.dotProduct(normal, vel2);
        transfer[0] = normal[0];
        transfer[1] = normal[1];
        GameAssets.scaleVector(transfer, exchange);
        
        GameAssets.subtractVector(vel1, transfer);
        GameAssets.addVector(vel2, transfer);
        
        // With turnOpen both keep 15/16 of their velocity, 15360 being 15/16 of 16384.
        if (GameAssets.turnOpen) {
            GameAssets.scaleVector(vel1, 15360);
            GameAssets.scaleVector(vel2, 15360);
        }
        
        obj1.speed = GameAssets.vectorLength(vel1);
        if (obj1.speed != 0) {
            GameAssets.divideVector(vel1, obj1.speed);
        }
        
        obj2.speed = GameAssets.vectorLength(vel2);
        if (obj2.speed != 0) {
            GameAssets.divideVector(vel2, obj2.speed);
        }
        
        poolTop -= 2;
    }

    /**
     * Bounces a body off a segment: the velocity's part along sideVector is reversed, spin adds a
     * push along the perpendicular of the new direction, and speed is scaled by one minus half the
     * cosine between velocity and normal. Example: head-on, alignment equals speed, the factor is
     * 8192 and the speed halves; a grazing hit keeps nearly all of it.
     */
    public static void deflect(Actor dynamicObj, Actor staticObj) {
        if (dynamicObj.speed == 0) {
            return;
        }
        
        int[] direction = vectorPool[++poolTop];
        int[] contactNormal = vectorPool[++poolTop];
        
        GameAssets.scaleVector(dynamicObj.heading, dynamicObj.speed);
        
        int[] dir = dynamicObj.heading;
        direction[0] = staticObj.heading[0];
        direction[1] = staticObj.heading[1];
        contactNormal[0] = staticObj.sideVector[0];
        contactNormal[1] = staticObj.sideVector[1];
        
        int alignment = GameAssets.dotProduct(dir, contactNormal);
        // alignment over speed is the cosine scaled by 16384; half of it comes off 16384.
        int speedReduction = 16384 - (int)(((int)(((long)alignment << 28) / dynamicObj.speed >> 14)) * 8192L >> 14);
        
        // Subtracting twice the normal part mirrors the velocity across the segment.
        GameAssets.scaleVector(contactNormal, -(alignment << 1));
        GameAssets.addVector(dir, contactNormal);
        
        direction[0] = dir[0];
        direction[1] = dir[1];
        // direction now holds the perpendicular of the mirrored velocity, which spin scales.
        GameAssets.perpendicular(direction);
        GameAssets.scaleVector(direction, dynamicObj.spin);
        GameAssets.addVector(dir, direction);
        
        // spin is used up by one segment contact.
        dynamicObj.spin = 0;
        
        GameAssets.scaleVector(dir, speedReduction);
        dynamicObj.speed = GameAssets.vectorLength(dir);
        if (dynamicObj.speed != 0) {
            GameAssets.divideVector(dir, dynamicObj.speed);
        }
        
        poolTop -= 2;
    }

    /**
     * Like deflect, but the normal is the line from the body's centre to the CRAFT actor's, so the
     * body bounces off a round object; the same speed factor applies and spin is left alone.
     */
    public static void steerAwayFrom(Actor station, Actor craft) {
        if (station.speed == 0) {
            return;
        }
        
        int[] escapeDir = vectorPool[++poolTop];
        escapeDir[0] = craft.posX - station.posX;
        escapeDir[1] = craft.posY - station.posY;
        GameAssets.normalizeVector(escapeDir);
        
        GameAssets.scaleVector(station.heading, station.speed);
        
        int alignment = GameAssets.dotProduct(escapeDir, station.heading);
        GameAssets.scaleVector(escapeDir, -(alignment << 1));
        GameAssets.addVector(station.heading, escapeDir);
        
        int speedReduction = 16384 - (int)(((int)(((long)alignment << 28) / station.speed >> 14)) * 8192L >> 14);
        GameAssets.scaleVector(station.heading, speedReduction);
        station.speed = GameAssets.vectorLength(station.heading);
        if (station.speed != 0) {
            GameAssets.divideVector(station.heading, station.speed);
        }
        
        poolTop--;
    }

    /**
     * Sends mover straight at destination with a speed of 5734/16384 of the gap, about 0.35,
     * clears its impulse and marks it as targeted, so update hands it to moveToTarget. Example: a
     * gap of 163840 gives a speed of about 57340.
     */
    public static void headTowards(Actor mover, Actor destination) {
        mover.heading[0] = (int)(((long)(destination.posX - mover.posX) * 5734L) >> 14);
        mover.heading[1] = (int)(((long)(destination.posY - mover.posY) * 5734L) >> 14);
        
        mover.speed = GameAssets.vectorLength(mover.heading);
        if (mover.speed != 0) {
            GameAssets.divideVector(mover.heading, mover.speed);
        }
        
        mover.impulse[0] = 0;
        mover.impulse[1] = 0;
        mover.target = destination;
        mover.hasTarget = true;
    }

    public static int boxCollisionTime(int dt, Actor obj, Actor entity) {
        // The obstacle's two ends and normal define the segment.
        return boxHitTime(dt, obj, entity.boundsMin, entity.boundsMax, entity.sideVector);
    }

    /**
     * Walls are single points: a body hits one when its centre comes within one radius, 40960,
     * whose square shifted by 14 is 102400.
     */
    public static int wallCollisionTime(int dt, Actor obj, Actor entity) {
        int[] posOld = vectorPool[++poolTop];
        int[] posNew = vectorPool[++poolTop];
        
        posOld[0] = obj.posX;
        posOld[1] = obj.posY;
        posNew[0] = entity.posX;
        posNew[1] = entity.posY;
        
        int timeToCollision = segmentHitTime(posOld, posNew, obj.velocity, dt, 1024 * 40, 102400);
        
        poolTop -= 2;
        return timeToCollision;
    }

    /**
     * Like pairCollisionTime, but obj2 is held fixed, so only obj1's velocity counts; contact
     * still means centres within 81920.
     */
    public static int unitCollisionTime(int dt, Actor obj1, Actor obj2) {
        int timeToCollision = Integer.MAX_VALUE;
        
        int[] relativePos = vectorPool[++poolTop];
        relativePos[0] = obj2.posX - obj1.posX;
        relativePos[1] = obj2.posY - obj1.posY;
        
        int distSq = GameAssets.vectorLengthSquared(relativePos);
        
        if (dt == 0) {
            if (distSq < 2 * (204800 << 10) >> 10) {
                timeToCollision = 0;
            }
            poolTop--;
            return timeToCollision;
        }
        
        int penetration = 2 * (204800 << 10) >> 10;
        int[] velocity1 = obj1.velocity;
        int speedSq = GameAssets.vectorLengthSquared(velocity1);
        
        // Quick rejection: the squared distance less the contact square exceeds the squared step
        // length.
        if (distSq - penetration > speedSq) {
            poolTop--;
            return timeToCollision;
        }
        
        int[] normalizedVel = vectorPool[++poolTop];
        normalizedVel[0] = velocity1[0];
        normalizedVel[1] = velocity1[1];
        
        int speed = GameAssets.fixedSqrt(speedSq);
        GameAssets.divideVector(normalizedVel, speed);
        
        int projection = GameAssets.dotProduct(normalizedVel, relativePos);
        
        // A target behind or level with the motion cannot be reached.
        if (projection <= 0) {
            poolTop -= 2;
            return timeToCollision;
        }
        
        int perpSq = distSq - (int)(((long)projection * projection) >> 14);
        
        if (perpSq > penetration) {
            poolTop -= 2;
            return timeToCollision;
        }
        
        int entryDist = projection - GameAssets.fixedSqrt(penetration - perpSq);
        
        if (entryDist > speed) {
            poolTop -= 2;
            return timeToCollision;
        }
        
        timeToCollision = dt * (int)(((long)entryDist << 28) / speed >> 14) >> 14;
        
        if (timeToCollision < 0) {
            timeToCollision = 1;
        }
        
        poolTop -= 2;
        return timeToCollision;
    }

    /**
     * Time at which a moving body's edge touches the segment from boxMin to boxMax with normal
     * boxNormal, or Integer.MAX_VALUE. The centre must close the gap along the normal, less one
     * radius, within this step. The touching point must also fall strictly between the ends on an
     * axis they span.
     */
    public static int boxHitTime(int dt, Actor mover, int[] boxMin, int[] boxMax, int[] boxNormal) {
        int i = Integer.MAX_VALUE;
        
        // Unless waveWidget is active, a segment lying on one pixel row or column with the body's
        // centre within 2 pixels of it counts as an immediate hit, 1.
        if (!GameAssets.waveWidget.active) {
            if (boxMin[0] >> 14 == boxMax[0] >> 14
                && Math.abs((boxMin[0] >> 14) - (mover.posX >> 14)) < 2) {
                return 1;
            }
            if (boxMin[1] >> 14 == boxMax[1] >> 14
                && Math.abs((boxMin[1] >> 14) - (mover.posY >> 14)) < 2) {
                return 1;
            }
        }
        
        int[] normal = vectorPool[++poolTop];
        normal[0] = boxNormal[0];
        normal[1] = boxNormal[1];
        
        int[] movement = vectorPool[++poolTop];
        movement[0] = mover.velocity[0];
        movement[1] = mover.velocity[1];
        
        // Moving along or against the normal's back side cannot reach the segment.
        int normalDotMovement = GameAssets.dotProduct(normal, movement);
        
        if (normalDotMovement <= 0) {
            poolTop--;
            poolTop--;
            return i;
        }
        
        int[] offset = vectorPool[++poolTop];
        offset[0] = boxMin[0] - mover.posX;
        offset[1] = boxMin[1] - mover.posY;
        
        // Gap along the normal from the centre to the segment's line, less the radius.
        int normalDotOffset = GameAssets.dotProduct(normal, offset) - 1024 * 40;
        
        if (normalDotMovement < normalDotOffset) {
            poolTop--;
            poolTop--;
            poolTop--;
            return i;
        }
        
        // Fraction of the step, scaled by 16384, at which the gap closes. Example: a gap of 40960
        // and normal travel of 81920 give 8192, half the step.
        int dt2 = (int)(((long)normalDotOffset << 28) / normalDotMovement >> 14);
        
        if (dt2 < 0) {
            poolTop--;
            poolTop--;
            poolTop--;
            return i;
        }
        
        GameAssets.scaleVector(movement, dt2);
        int[] newPos = vectorPool[++poolTop];
        newPos[0] = mover.posX + movement[0];
        newPos[1] = mover.posY + movement[1];
        
        // The contact point is the centre at that moment pushed one radius along the normal, onto
        // the segment's line.
        GameAssets.scaleVector(normal, 1024 * 40);
        GameAssets.addVector(newPos, normal);
        
        // Either axis on which the ends differ can confirm the hit, whichever end is stored first.
        if (boxMin[0] < boxMax[0] && boxMin[0] < newPos[0] && newPos[0] < boxMax[0]) {
            i = dt * dt2 >> 14;
        } else if (boxMax[0] < boxMin[0] && boxMax[0] < newPos[0] && newPos[0] < boxMin[0]) {
            i = dt * dt2 >> 14;
        }
        
        if (boxMin[1] < boxMax[1] && boxMin[1] < newPos[1] && newPos[1] < boxMax[1]) {
            i = dt * dt2 >> 14;
        } else if (boxMax[1] < boxMin[1] && boxMax[1] < newPos[1] && newPos[1] < boxMin[1]) {
            i = dt * dt2 >> 14;
        }
        
        if (i < 0) {
            i = 1;
        }
        
        // Four pool entries were taken: normal, movement, offset and newPos.
        poolTop--;
        poolTop--;
        poolTop--;
        poolTop--;
        return i;
    }

    /**
     * Time until a body moving by movement this step brings the point posNew within the radius
     * whose squared, 14-bit scaled value is radiusSq. posNew is overwritten with its offset from
     * posOld, so callers pass scratch vectors.
     */
    public static int segmentHitTime(int[] posOld, int[] posNew, int[] movement, 
                                     int dt, int radius, int radiusSq) {
        int timeToCollision = Integer.MAX_VALUE;
        GameAssets.subtractVector(posNew, posOld);
        
        int movementSq = GameAssets.vectorLengthSquared(movement);
        int deltaSq = GameAssets.vectorLengthSquared(posNew);
        
        if (deltaSq - radiusSq > movementSq) {
            return timeToCollision;
        }
        
        int[] normalizedMovement = vectorPool[++poolTop];
        normalizedMovement[0] = movement[0];
        normalizedMovement[1] = movement[1];
        
        int movementSpeed = GameAssets.fixedSqrt(movementSq);
        GameAssets.divideVector(normalizedMovement, movementSpeed);
        
        int projection = GameAssets.dotProduct(normalizedMovement, posNew);
        // The pool entry is released here, so the early returns below give nothing back.
        poolTop--;
        
        if (projection < 0) {
            return timeToCollision;
        }
        
        int perpSq = deltaSq - (int)(((long)projection * projection) >> 14);
        
        if (perpSq > radiusSq) {
            return timeToCollision;
        }
        
        int entryDist = projection - GameAssets.fixedSqrt(radiusSq - perpSq);
        
        if (entryDist > movementSpeed) {
            return timeToCollision;
        }
        
        // dt times entryDist / movementSpeed in 16384 scale, as in pairCollisionTime.
        timeToCollision = dt * (int)(((long)entryDist << 28) / movementSpeed >> 14) >> 14;
        
        if (timeToCollision < 0) {
            timeToCollision = 1;
        }
        
        return timeToCollision;
    }

    /**
     * Zero-time overlap tests: true when actor overlaps a body that is not being sent into a
     * target, or overlaps any PERSON actor.
     */
    public static boolean overlapsAny(Actor actor) {
        for (Actor unit = vehicleHead; unit != null; unit = unit.next) {
            if (unit != actor && !unit.hasTarget && pairCollisionTime(0, actor, unit) == 0) {
                return true;
            }
        }
        for (Actor person = personHead; person != null; person = person.next) {
            if (person != actor && unitCollisionTime(0, actor, person) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Snapshots each body into its shadow with copyFrom; each VEHICLE made by the main constructor
     * has one.
     */
    public static void saveShadows() {
        for (Actor unit = vehicleHead; unit != null; unit = unit.next) {
            unit.shadow.copyFrom(unit);
        }
    }

    // Avança até a primeira colisão e a resolve; retorna o tempo restante
    public static int stepToFirstCollision(Actor head, int dt, boolean searchWalls) {
        // An unbuffered search, so the first zero-time contact ends it early. With no hit inside
        // dt, remaining is negative and all bodies move the full dt; otherwise they move to the
        // hit, it is resolved, and the time left is returned.
        int noHit = Integer.MAX_VALUE;
        int hitTime = findCollisionTime(head, dt, true, searchWalls, false);
        int remaining = dt - hitTime;
        if (remaining < 0) {
            // remaining + hitTime equals dt. Velocities were already set for dt by the search,
            // except a delayed unit's.
            for (Actor unit = head; unit != null; unit = unit.next) {
                if (unit.delay != 0) {
                    unit.updateVelocity(remaining + hitTime);
                }
                unit.integrate(remaining + hitTime);
                unit.dirty = true;
            }
        } else {
            for (Actor unit = head; unit != null; unit = unit.next) {
                // Each body's displacement is rebuilt for hitTime, replacing the full-dt value the
                // search set.
                unit.updateVelocity(hitTime);
                unit.integrate(hitTime);
                unit.dirty = true;
            }
            GameAssets.processCollision(pairFirst, pairSecond);
            // Same response as simulateUnits; any other type only gets processCollision.
            switch (pairSecond.type) {
                case VEHICLE:
                    separatePair(pairFirst, pairSecond);
                    break;
                case PERSON:
                    headTowards(pairFirst, pairSecond);
                    break;
                case STRUCTURE:
                    deflect(pairFirst, pairSecond);
                    break;
                case CRAFT:
                    steerAwayFrom(pairFirst, pairSecond);
                    break;
                case 32:
                    deflect(pairFirst, pairSecond);
                    break;
                case 64:
                    deflect(pairFirst, pairSecond);
                    break;
                default:
                    break;
            }
        }
        return remaining;
    }

    /**
     * Solves a times t squared over two plus maxSpeed times t equal to acceleration, with a
     * 196608, the friction constant integrate uses; 32768 supplies the factor of two. It returns 0
     * when both roots are negative and otherwise uses the plus root, shifted right by 8, to return
     * maxSpeed plus t times a.
     */
    public static int clampSpeed(int maxSpeed, int acceleration) {
        int discriminant = (int)(((long)maxSpeed * maxSpeed) >> 14) 
                         + (int)((int)(((long)(1024 * 192) * acceleration) >> 14) * 32768L >> 14);
        
        int sqrtDiscriminant = GameAssets.fixedSqrt(discriminant);
        int t1 = (int)(((long)(-maxSpeed + sqrtDiscriminant) << 28) / (1024 * 192) >> 14);
        int t2 = (int)(((long)(-maxSpeed - sqrtDiscriminant) << 28) / (1024 * 192) >> 14);
        
        if (t1 < 0 && t2 < 0) {
            return 0;
        }
        
        int t = (t1 < 0) ? t2 : t1;
        t >>= 8;
        
        int clampedAccel = (int)((long)t * (1024 * 192) >> 14);
        
        return maxSpeed + clampedAccel;
    }

    /**
     * Grows GameAssets.clipRect, held as min x, min y, max x, max y, to contain the point.
     */
    public static void expandBounds(int x, int y) {
        if (x < GameAssets.clipRect[0]) {
            GameAssets.clipRect[0] = x;
        }
        if (x > GameAssets.clipRect[2]) {
            GameAssets.clipRect[2] = x;
        }
        if (y < GameAssets.clipRect[1]) {
            GameAssets.clipRect[1] = y;
        }
        if (y > GameAssets.clipRect[3]) {
            GameAssets.clipRect[3] = y;
        }
    }

    /**
     * Rings the selected ball centred on (x, y), in screen pixels, in the current highlight colour.
     */
    public static void drawSelection(int x, int y) {
        // The clip is reset to the full 128 by 160 area so an earlier clip cannot cut the ring;
        // the arc spans a 6-pixel box centred on the point.
        Graphics g = GameAssets.canvasGraphics;
        g.setClip(0, 0, 128, 160);
        g.setColor(GameAssets.targetColor);
        g.drawArc(x - 3, y - 3, 6, 6, 0, 360);
    }

}
