/**
 * Moves discs on a table in fixed point with 14 fractional bits (posX >> 14 gives the pixel),
 * finds their earliest contacts with each other and with static obstacles, segments and corner
 * points, and keeps their sprites in step. Each unit stores its motion as a direction in velocity
 * and a magnitude in speed, which are recombined as velocity * speed >> 14. The static lists, the
 * sorted contact table, the masks and pairFirst/pairSecond are state shared by the whole
 * simulation. One step runs advance to compute displacements, findBestPair to find contacts,
 * applyMotion to move, and then a resolver chosen by the second body's mode. addPairs repeats this
 * over a time budget with a pruned, incrementally kept table, while advanceBy resolves a single
 * contact per call.
 */
public final class MovingUnit {

    /**
     * Mode codes passed to the constructor, which picks the arrays a unit gets and the static list
     * it joins; addPairs and advanceBy switch on the second body's mode to pick a resolver. From
     * that constructor only FIXED units get displacement and impulse arrays, so methods reading
     * them expect FIXED units.
     */
    public static final int FIXED = 1,
            BOUNDARY = 2,
            WALL = 8,
            BODY = 16,
            SPECIAL1 = 32,
            SPECIAL2 = 64,
            CLUSTER = 128,
            PLAYER = 256,
            WAYPOINT = 512;

    /**
     * UNIT_HALF widens bounding boxes and sets the contact distance, and (2 * UNIT_HALF)^2 >> 14
     * equals UNIT_HALF * 17 as used in scoreCollision; RADIUS_F is the speed below which a unit
     * stops and the 1.0 in the bounce factor; SPEED_F scales velocities when Game.dampCollisions
     * is set; FORCE_F is friction per unit of ticks; AIM_F scales the offset in aimAt.
     */
    public static final int UNIT_HALF = 69632,
            RADIUS_F = 16384,
            SPEED_F = 15360,
            FORCE_F = 196608,
            AIM_F = 5734;

    /**
     * Table bounds tested in advance against posX and the negated posY, each widened by UNIT_HALF.
     */
    public static final int BOUND_X0 = 294912,
            BOUND_X1 = 2113536,
            BOUND_Y0 = 262144,
            BOUND_Y1 = 3964928;

    /**
     * Sentinel for activeMask and stepCount; as a mask, -1 has every bit set, so no slot is
     * filtered out.
     */
    private static final int DISABLED = -1;

    /**
     * Capacity of the contact table and the sizes of tileSlots and boundaryMarkers;
     * computeObstruction's 24-bit mask gives bits 0 to 11 to tile groups and bits 12 to 23 to the
     * 12 boundary markers.
     */
    private static final int MAX_PAIRS = 7,
            NUM_COLLS = 24,
            NUM_BNDS = 12;

    /**
     * update draws at (posX >> 14) + Game.offsetX and -(posY >> 14) + Game.offsetY, so world y
     * runs opposite to screen y.
     */
    public int posX,
            posY;

    /**
     * Magnitude of motion, kept apart from the direction in velocity; resolvers multiply the two
     * together, work on the full vector and split it back with vectorLength and divideVector.
     */
    public int speed;

    public int[] velocity;

    /**
     * Copy made by the constructor for FIXED units and linked on snapshotHead; syncSnapshots
     * refreshes it through copyStateFrom.
     */
    public MovingUnit snapshot;

    /**
     * Link in whichever static list the constructor pushed this unit onto; units are pushed at the
     * head, so each list runs from newest to oldest.
     */
    public MovingUnit nextInList;

    public Sprite controller;

    /**
     * Taken from controller.kind; used as a bit index into activeMask, and the values 66 and above
     * 8 change how update draws the unit.
     */
    public int slotIndex;

    public int mode;

    public boolean hasTarget;

    /**
     * Time left before the delayed event handled in advance; while positive, findBestPair skips
     * the unit and update shows animations 3 and 4.
     */
    public int cooldown;

    /**
     * Cleared together with cooldown in advance; update compares cooldown with range and 2 * range
     * to choose an animation.
     */
    public int range;

    public MovingUnit target;

    /**
     * Added once along the perpendicular of the reflected velocity in dampenVelocity and then
     * reset to 0.
     */
    public int damping;

    /**
     * displacement is this step's move, written by advance and applied by applyMotion; impulse is
     * an extra push that applyMotion decays toward zero and folds into velocity.
     */
    public int[] displacement,
            impulse;

    /**
     * For segment units, waypointA and waypointB are the ends and waypointC the normal used by
     * checkIntercept and dampenVelocity; slot 66 uses placedUnit.waypointA as its drop point.
     */
    public int[] waypointA,
            waypointB,
            waypointC;

    /**
     * Set after each move so findBestPair recomputes the displacement with advance before testing,
     * and cleared once that is done.
     */
    public boolean needsUpdate;

    /**
     * Bits OR-ed in by findBestPair for units that are travelling to a target, cooling down or
     * moving, keyed by list position starting at bit 1; nothing here clears it.
     */
    public static int blockedMask;

    /**
     * Heads of the lists of FIXED units, their snapshots, WALL units, BODY units and BOUNDARY
     * units, in that order.
     */
    public static MovingUnit unitHead,
            snapshotHead,
            specialHead,
            clusterHead,
            obstacleHead;

    /**
     * Contact partners passed to Game.handleContact by advance; wallMarker also heads the list of
     * later CLUSTER units, which push themselves in front of it.
     */
    public static MovingUnit wallMarker = new MovingUnit(CLUSTER, null),
            bodyMarker = new MovingUnit(PLAYER, null);

    /**
     * The earliest contact found by the last findBestPair call, resolved by addPairs and
     * advanceBy.
     */
    public static MovingUnit pairFirst,
            pairSecond;

    /**
     * Segment units gated by obstruction groups, and point units whose positions also serve as
     * thresholds in computeObstruction; both arrays must be filled before findBestPair runs.
     */
    public static MovingUnit[] tileSlots = new MovingUnit[NUM_COLLS],
            boundaryMarkers = new MovingUnit[NUM_BNDS];

    public static int obstructionMask;

    /**
     * Contact times in ascending order, parallel to the pairTable rows of first and second body;
     * rows past the last kept one hold Integer.MAX_VALUE after compaction.
     */
    public static int[] pairTimes = new int[MAX_PAIRS];

    public static MovingUnit[][] pairTable = new MovingUnit[MAX_PAIRS][2];

    /**
     * activeMask marks slots whose contacts must be recomputed, pairCount counts valid rows, and
     * stepCount counts resolutions down to a full rescan once the table has overflowed.
     */
    public static int activeMask,
            pairCount,
            stepCount;

    /**
     * Set by moveToTarget when the arrival animation ends; a targeted unit that has arrived no
     * longer sets blockedMask.
     */
    public boolean arrived;

    public int priority;

    public MovingUnit partner;

    /**
     * Updates the sprite of this MovingUnit from its current state.
     */
    public final void update() {
        // FIXED units choose an animation from their state and then always follow posX and posY;
        // the cooldown branch comes first, so a cooling unit never runs moveToTarget.
        if (mode == FIXED) {
            if (cooldown > 0) {
                if (controller.variant == 1) {
                    controller.setVariant(2);
                }
                // With range 100, cooldown 250 shows animation 3, 150 shows 4, and 50 shows 3
                // again.
                if (cooldown > this.range << 1) {
                    controller.setAnimation(3);
                } else if (cooldown > this.range) {
                    controller.setAnimation(4);
                } else {
                    controller.setAnimation(3);
                }
            } else if (hasTarget) {
                if (!arrived) {
                    moveToTarget();
                }
            } else if (speed == 0 && impulse[0] == 0 && impulse[1] == 0) {
                // Only a resting unit still on animation 0 gets an idle animation, so one already
                // playing is kept; slots above 8 draw 2 to 5 at random, since & 3 yields 0 to 3.
                if (controller.animation == 0) {
                    controller.setAnimation(slotIndex > 8 ? (Game.random.nextInt() & 3) + 2 : 2);
                }
            } else if (controller.animation != 0) {
                controller.setAnimation(0);
            }
            controller.setPosition((posX >> 14) + Game.offsetX, -(posY >> 14) + Game.offsetY);
            return;
        }
        // Slot 66 is drawn relative to Game.placedUnit rather than itself, in two phases keyed by
        // its animation.
        if (slotIndex == 66) {
            switch (controller.animation) {
                case 0:
                    {
                        // Each call covers a third of the screen gap with integer division; a gap
                        // of 10 pixels shrinks to 7, 5, 4, 3 and then 2, where dx becomes 0 and
                        // the phase ends.
                        int dx = ((Game.placedUnit.posX >> 14) + Game.offsetX - controller.x) / 3;
                        int dy = (-(Game.placedUnit.posY >> 14) - controller.y + Game.offsetY) / 3;
                        controller.setPosition(controller.x + dx, controller.y + dy);
                        if (dx == 0 && dy == 0) {
                            Game.placedUnit.controller.playing = false;
                            // Snap exactly, because the third-steps stop up to two pixels short.
                            controller.setPosition((Game.placedUnit.posX >> 14) + Game.offsetX,
                                    -(Game.placedUnit.posY >> 14) + Game.offsetY);
                            controller.setAnimation(1);
                            return;
                        }
                        break;
                    }
                case 1:
                    Game.placedUnit.controller.playing = false;
                    // Moves placedUnit itself toward its waypointA in thirds of the screen gap;
                    // the pixel steps go back to world units with << 14, and the y step is negated
                    // because screen y runs opposite to posY.
                    if (!Game.placed) {
                        int dx = ((Game.placedUnit.waypointA[0] >> 14) + Game.offsetX - controller.x) / 3;
                        int dy = (-(Game.placedUnit.waypointA[1] >> 14) - controller.y + Game.offsetY) / 3;
                        Game.placedUnit.setPosition(Game.placedUnit.posX + (dx << 14), Game.placedUnit.posY + (-dy << 14));
                        if (Game.placedUnit != null && controller != null) {
                            controller.setPosition((Game.placedUnit.posX >> 14) + Game.offsetX,
                                    -(Game.placedUnit.posY >> 14) + Game.offsetY);
                        }
                        if (dx == 0 && dy == 0) {
                            // End on the exact waypoint rather than the last rounded step, and
                            // raise Game.placed so later calls only keep the sprite on the unit.
                            Game.placedUnit.setPosition(Game.placedUnit.waypointA[0], Game.placedUnit.waypointA[1]);
                            Game.placed = true;
                            return;
                        }
                        break;
                    }
                    controller.setPosition((Game.placedUnit.posX >> 14) + Game.offsetX,
                            -(Game.placedUnit.posY >> 14) + Game.offsetY);
                    break;
                default:
                    break;
            }
            return;
        }
        // WAYPOINT units adjust Game.cueDistance by animation and then draw themselves behind the
        // cue ball along Game.aimDirection.
        if (mode == WAYPOINT) {
            switch (controller.animation) {
                case 3:
                    controller.playing = false;
                    Game.cueDistance += 32768;
                    break;
                case 4:
                    // Decreases are floored at 69632, the value of UNIT_HALF; under animation 8,
                    // 100000 - 131072 is clamped to 69632.
                    Game.cueDistance -= Game.fastMode ? 1966080 : 294912;
                    if (Game.cueDistance < 69632) {
                        Game.cueDistance = 69632;
                    }
                    break;
                case 5:
                    controller.playing = false;
                    Game.cueDistance = 147456;
                    // Power maps linearly: shotPower 1000 gives 68000 + 147456 = 215456.
                    Game.cueDistance = Game.shotPower * 68 + 147456;
                    break;
                case 8:
                    controller.playing = false;
                    Game.cueDistance -= 131072;
                    if (Game.cueDistance < 69632) {
                        Game.cueDistance = 69632;
                    }
                    break;
                case 9:
                    controller.playing = false;
                    Game.cueDistance += 131072;
                    break;
                case 10:
                    controller.playing = false;
                    // Counts Game.timeLeft down by the frame time; once it or Sprite.timer is no
                    // longer positive, the timer is zeroed and the animation field is set to 11
                    // directly, without setAnimation.
                    Game.timeLeft -= Game.frameTime;
                    if (Game.timeLeft > 0 && Sprite.timer > 0) {
                        break;
                    }
                    Sprite.timer = 0;
                    controller.animation = 11;
                    break;
                default:
                    break;
            }
            // In animations 10 and 11 the sprite keeps its last position.
            if (controller.animation != 10 && controller.animation != 11) {
                int[] offset;
                // The normalized aim direction is scaled by minus cueDistance, which puts the
                // sprite on the side of the cue ball opposite the aim.
                Game.normalize(offset = Game.copyVector(Game.aimDirection));
                Game.scaleVector(offset, -Game.cueDistance);
                controller.setPosition((Game.cueBall.posX + offset[0] >> 14) + Game.offsetX,
                        -(Game.cueBall.posY + offset[1] >> 14) + Game.offsetY);
            }
        }
    }

    /**
     * Moves this MovingUnit halfway towards its target, or plays the arrival
     * animation once it is close enough.
     */
    public final void moveToTarget() {
        // Animation 1 is the arrival animation started in the else branch; once the sprite reports
        // it finished, the unit is marked arrived and its sprite stopped.
        if (this.controller.animation == 1) {
            if (!arrived && this.controller.isFinished()) {
                arrived = true;
                this.controller.stop();
                return;
            }
        } else {
            // A missing target counts as arrival, which also keeps isNearTarget from reading a
            // null target.
            if (target == null || isNearTarget()) {
                this.controller.setAnimation(1);
                return;
            }
            int dx = target.posX - posX;
            int dy = target.posY - posY;
            // Halves the gap on each call; the arithmetic shift rounds toward minus infinity, so
            // dx = -3 moves by -2 and dx = 1 moves by 0.
            posX += dx >> 1;
            posY += dy >> 1;
        }
    }

    /**
     * Returns true if this MovingUnit is close to its target.
     */
    public final boolean isNearTarget() {
        // Compares the squared distance with the fixed threshold 230400, so no square root is
        // needed; target must not be null.
        int[] offset;
        (offset = new int[2])[0] = target.posX - posX;
        offset[1] = target.posY - posY;
        if (Game.lengthSquared(offset) < 230400) {
            return true;
        }
        return false;
    }

    /**
     * Create a new MovingUnit using the specified Sprite.
     *
     * @param type   the unit type
     * @param sprite the sprite
     * @see Sprite
     */
    public MovingUnit(int type, Sprite sprite) {
        priority = 3;
        mode = type;
        // Each mode gets only the arrays its code reads and is pushed onto its own list; PLAYER,
        // SPECIAL1 and SPECIAL2 take the default branch and join no list, and WAYPOINT gets arrays
        // but no list.
        switch (mode) {
            case FIXED:
                velocity = Game.newVector(0, 0);
                displacement = new int[2];
                impulse = new int[2];
                waypointA = new int[2];
                waypointB = new int[2];
                nextInList = unitHead;
                unitHead = this;
                // The snapshot is built before controller is set below, so it starts with a null
                // controller and slot 0 until syncSnapshots copies them in; the copy constructor
                // links nothing, so the snapshot is put on snapshotHead here.
                snapshot = new MovingUnit(this);
                snapshot.nextInList = snapshotHead;
                snapshotHead = snapshot;
                break;

            case BOUNDARY:
                waypointA = new int[2];
                nextInList = obstacleHead;
                obstacleHead = this;
                break;

            case WALL:
                waypointA = new int[2];
                waypointB = new int[2];
                waypointC = new int[2];
                velocity = Game.newVector(0, 0);
                nextInList = specialHead;
                specialHead = this;
                break;

            case BODY:
                nextInList = clusterHead;
                clusterHead = this;
                break;

            case CLUSTER:
                // While wallMarker itself is being built the field is still null, so the first
                // marker ends this list.
                nextInList = wallMarker;
                wallMarker = this;
                break;

            case WAYPOINT:
                waypointA = new int[2];
                waypointB = new int[2];
                break;

            default:
                break;
        }
        // With a null sprite, as for the static markers, controller stays null and slotIndex stays
        // 0.
        if (sprite != null) {
            controller = sprite;
            slotIndex = controller.kind;
        }
    }

    /**
     * Create a copy of the specified MovingUnit.
     *
     * @param other the source unit
     */
    public MovingUnit(MovingUnit other) {
        // Copies every scalar field except slotIndex, nextInList, snapshot and needsUpdate, and
        // takes each array through Game.copyVector only where the source has one, so the copy
        // holds the same set of arrays as its source.
        controller = other.controller;
        partner = other.partner;
        arrived = other.arrived;
        priority = other.priority;
        mode = other.mode;
        posX = other.posX;
        posY = other.posY;
        hasTarget = other.hasTarget;
        cooldown = other.cooldown;
        range = other.range;
        damping = other.damping;
        target = other.target;
        speed = other.speed;
        if (other.velocity != null)
            velocity = Game.copyVector(other.velocity);
        if (other.displacement != null)
            displacement = Game.copyVector(other.displacement);
        if (other.impulse != null)
            impulse = Game.copyVector(other.impulse);
        if (other.waypointA != null)
            waypointA = Game.copyVector(other.waypointA);
        if (other.waypointB != null)
            waypointB = Game.copyVector(other.waypointB);
        if (other.waypointC != null)
            waypointC = Game.copyVector(other.waypointC);
    }

    /**
     * Copy changed state from the specified MovingUnit.
     *
     * @param other the source unit
     */
    public final void copyStateFrom(MovingUnit other) {
        // Writes into the arrays this unit already holds, so for a FIXED source this unit needs
        // velocity, displacement and impulse arrays, as a snapshot of a FIXED unit has; waypoints
        // and list links are never copied.
        slotIndex = other.slotIndex;
        controller = other.controller;
        partner = other.partner;
        arrived = other.arrived;
        priority = other.priority;
        mode = other.mode;
        posX = other.posX;
        posY = other.posY;
        switch (mode) {
            case FIXED:
                speed = other.speed;
                velocity[0] = other.velocity[0];
                velocity[1] = other.velocity[1];
                hasTarget = other.hasTarget;
                cooldown = other.cooldown;
                range = other.range;
                damping = other.damping;
                target = other.target;
                displacement[0] = other.displacement[0];
                displacement[1] = other.displacement[1];
                impulse[0] = other.impulse[0];
                impulse[1] = other.impulse[1];
                break;
            default:
                break;
        }
    }

    /**
     * Sets the position of this MovingUnit to the specified values.
     *
     * @param x the horizontal position
     * @param y the vertical position
     */
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Changes the position of this MovingUnit by the specified amount.
     *
     * @param dx the horizontal translation
     * @param dy the vertical translation
     */
    public final void translate(int dx, int dy) {
        posX = posX + dx;
        posY = posY + dy;
    }

    /**
     * Computes the displacement of this MovingUnit for the specified elapsed
     * time.
     *
     * @param time the time
     */
    public final void advance(int time) {
        // Without cooldown, displacement is velocity * speed >> 14 scaled by time / 1024; with
        // velocity[0] = 16384, speed = 32768 and time = 512, the x step is 32768 * 512 >> 10 =
        // 16384. The long cast keeps the product from overflowing int.
        if (cooldown == 0) {
            displacement[0] = ((int) ((long) velocity[0] * speed >> 14) * time >> 10);
            displacement[1] = ((int) ((long) velocity[1] * speed >> 14) * time >> 10);
            return;
        }
        // The cooldown ends within this step: its fields are cleared and one of three outcomes is
        // reported to Game.handleContact, always with Game.cueBall as the first body.
        if (cooldown <= time) {
            cooldown = 0;
            range = 0;
            target = null;
            MovingUnit marker;
            for (marker = obstacleHead; marker != null; marker = marker.nextInList) {
                // cooldown was just set to 0, so scoreMargin runs its overlap test and returns 0
                // only when the cue ball already overlaps this BOUNDARY unit; the cue ball is then
                // aimed at it and this unit marked as targeted.
                if (scoreMargin(cooldown, Game.cueBall, marker) == 0) {
                    Game.handleContact(Game.cueBall, marker);
                    aimAt(Game.cueBall, marker);
                    hasTarget = true;
                    break;
                }
            }
            // Without such an overlap, a unit whose box reaches a table bound within UNIT_HALF
            // stops dead; y is tested negated, matching the sign flip in update.
            if (!hasTarget
                    && (posX - UNIT_HALF <= BOUND_X0
                    || posX + UNIT_HALF >= BOUND_X1
                    || -posY - UNIT_HALF <= BOUND_Y0
                    || -posY + UNIT_HALF >= BOUND_Y1)) {
                speed = 0;
                Game.handleContact(Game.cueBall, wallMarker);
                hasTarget = true;
            } else if (!hasTarget) {
                // Otherwise the contact is reported with bodyMarker and the unit keeps going at
                // half speed.
                Game.handleContact(Game.cueBall, bodyMarker);
                speed >>= 1;
            }
        } else {
            cooldown -= time;
        }
        // While cooling down, and in the step where the cooldown ends, displacement is a third of
        // the normal one; speed 30000 along velocity[0] = 16384 over time 1024 gives 30000 / 3 =
        // 10000.
        displacement[0] = (((int) ((long) velocity[0] * speed >> 14) / 3) * time >> 10);
        displacement[1] = (((int) ((long) velocity[1] * speed >> 14) / 3) * time >> 10);
    }

    /**
     * Moves this MovingUnit by its displacement and applies friction and the
     * decay of its impulse.
     *
     * @param time the time
     */
    public final void applyMotion(int time) {
        // Moves by the displacement from the last advance before friction changes speed, so both
        // must come from the same step.
        posX += displacement[0];
        posY += displacement[1];
        // ticks is time * 16 for non-negative time, so time 1024 gives 16384 and friction then
        // removes FORCE_F * 16384 >> 14 = 196608 from speed.
        int ticks = time << 14 >> 10;
        if (speed != 0) {
            speed -= (int) ((long) FORCE_F * ticks >> 14);
            // Any speed under RADIUS_F, including one driven negative by friction, stops the unit
            // and drops its pending displacement.
            if (speed < RADIUS_F) {
                speed = 0;
                displacement[0] = 0;
                displacement[1] = 0;
            }
        }
        if (impulse[0] != 0 || impulse[1] != 0) {
            int[] impulse;
            int magnitude,
                    idamp;
            // The impulse shrinks along its own opposite direction by idamp; with ticks 1024,
            // idamp = 196608 * 12 * 1024 >> 14 = 147456, and an impulse shorter than that is
            // zeroed instead of reversed.
            if ((magnitude = Game.vectorLength(this.impulse)) != 0) {
                (impulse = new int[2])[0] = -this.impulse[0];
                impulse[1] = -this.impulse[1];
                Game.divideVector(impulse, magnitude);
                idamp = (int) ((long) FORCE_F * 12 * ticks >> 14);
                Game.scaleVector(impulse, idamp);
                if (idamp > magnitude) {
                    this.impulse[0] = 0;
                    this.impulse[1] = 0;
                } else {
                    Game.addVector(this.impulse, impulse);
                }
            } else {
                this.impulse[0] = 0;
                this.impulse[1] = 0;
            }
            // The remaining impulse times ticks is added to the full velocity vector, and the sum
            // is split back into speed and direction; a zero sum leaves speed 0 and skips the
            // division.
            impulse = new int[2];
            impulse[0] = this.impulse[0];
            impulse[1] = this.impulse[1];
            Game.scaleVector(impulse, ticks);
            Game.scaleVector(velocity, speed);
            Game.addVector(velocity, impulse);
            speed = Game.vectorLength(velocity);
            if (speed != 0)
                Game.divideVector(velocity, speed);
        }
    }

    /**
     * Returns true if this MovingUnit is moving.
     */
    public final boolean isMoving() {
        // Reads impulse, so it serves FIXED units only; update and findBestPair write the same
        // test inline.
        return !(speed == 0 && impulse[0] == 0 && impulse[1] == 0);
    }

    /**
     * Advances all units by the specified time, resolving their contacts in
     * order.
     *
     * @param time the time
     */
    public static final void advanceAll(int time) {
        // Runs over unitHead only, the FIXED units; static parts are reached inside findBestPair.
        addPairs(unitHead, time);
    }

    /**
     * Clear the contact list.
     */
    public static final void clearPairs() {
        // With activeMask at -1 the next findBestPair checks every unit against every later one
        // rather than only recently changed units.
        activeMask = DISABLED;
        pairCount = 0;
        stepCount = DISABLED;
    }

    /**
     * Advances the units linked from the specified unit by the specified
     * elapsed time, resolving the contacts in the order of their time of
     * impact.
     *
     * @param first the first body
     * @param time  the time
     */
    public static final void addPairs(MovingUnit first, int time) {
        int current,
                remaining = time;
        clearPairs();
        // Each pass finds the earliest contact in the rest of the budget, moves every unit to it,
        // resolves it and updates the table, until no contact fits in the time left.
        while (remaining > 0) {
            findBestPair(first, remaining, true, true, true);
            int duration = pairTimes[0];
            pairFirst = pairTable[0][0];
            pairSecond = pairTable[0][1];
            boolean rmvd = false;
            // A contact exactly at the end of the budget is still resolved.
            if (pairCount > 0 && duration <= remaining)
                rmvd = true;
            // On a contact each unit gets a fresh displacement for duration and moves; otherwise
            // each moves by the displacement advance last computed and its sprite is updated,
            // which happens only on the final pass.
            for (MovingUnit current2 = first; current2 != null; current2 = current2.nextInList) {
                if (rmvd) {
                    current2.advance(duration);
                    current2.applyMotion(duration);
                } else {
                    current2.applyMotion(remaining);
                    current2.update();
                }
                // Marks every displacement stale so the next search recomputes it from the new
                // speed.
                current2.needsUpdate = true;
            }
            if (!rmvd) {
                break;
            }
            Game.handleContact(pairFirst, pairSecond);
            // A FIXED partner swaps velocity components, a BOUNDARY unit captures the body through
            // aimAt, WALL and both SPECIAL modes reflect and add the damping term, and a BODY
            // reflects about the line between centers.
            switch (pairSecond.mode) {
                case FIXED:
                    resolveCollision(pairFirst, pairSecond);
                    break;

                case BOUNDARY:
                    aimAt(pairFirst, pairSecond);
                    break;

                case WALL:
                case SPECIAL1:
                case SPECIAL2:
                    dampenVelocity(pairFirst, pairSecond);
                    break;

                case BODY:
                    applyBounce(pairFirst, pairSecond);
                    break;

                default:
                    break;
            }
            // After the table has overflowed, stepCount counts down seven resolutions from the
            // stored rows; at zero the table is emptied so the next pass rescans every pair,
            // because addPair discarded rows past seven.
            if (stepCount != DISABLED && --stepCount == 0) {
                clearPairs();
                remaining -= duration;
                continue;
            }
            // Only the bodies just resolved are marked active, so the next search recomputes their
            // contacts alone; a static second body gets no bit.
            activeMask = 1 << pairTable[0][0].slotIndex;
            if (pairTable[0][1].mode == FIXED) {
                activeMask |= (1 << pairTable[0][1].slotIndex);
            }
            MovingUnit cur1,
                    cur2;
            int source,
                    count;
            // drop the resolved contact and every contact that involves its bodies
            for (cur1 = pairTable[0][0],
                         cur2 = pairTable[0][1],
                         source = 0,
                         current = 0,
                         count = pairCount; ; current++) {
                // Example: rows A-B 5, C-D 9, E-A 12 with duration 5 and B FIXED: row 0 is
                // skipped, C-D moves to row 0 with time 4, E-A is dropped since its second body is
                // A, rows 1 and 2 become Integer.MAX_VALUE, and pairCount ends at 1.
                ++source;
                // Skips rows whose second body is the first resolved body and, when the second
                // resolved body is FIXED, rows naming it in either place; each skip lowers
                // pairCount.
                while (source < count && (pairTable[source][1] == cur1
                        || cur2.mode == FIXED && (pairTable[source][0] == cur2
                        || pairTable[source][1] == cur2))) {
                    ++source;
                    pairCount--;
                }
                if (source != count) {
                    // Kept rows shift down, with times made relative to the new moment.
                    pairTimes[current] = pairTimes[source] - duration;
                    pairTable[current][0] = pairTable[source][0];
                    pairTable[current][1] = pairTable[source][1];
                    continue;
                }
                // Rows past the last kept one are reset so later insertions compare against
                // Integer.MAX_VALUE.
                while (current < count) {
                    pairTimes[current] = Integer.MAX_VALUE;
                    ++current;
                }
                break;
            }
            // This last decrement accounts for row 0, the contact just resolved.
            --pairCount;
            remaining -= duration;
        }
    }

    /**
     * Computes the mask of table parts the specified unit may reach.
     *
     * @param marker the unit
     */
    public static final void computeObstruction(MovingUnit marker) {
        // Starts with all 24 bits set and clears parts out of reach, from the sign of each
        // velocity component and where the unit's box lies against boundaryMarkers 0 to 5;
        // velocity and those markers must exist.
        obstructionMask = 16777215;
        int PLAYER_X0 = marker.posX + UNIT_HALF;
        int PLAYER_X1 = marker.posX - UNIT_HALF;
        int PLAYER_Y0 = marker.posY + UNIT_HALF;
        int PLAYER_Y1 = marker.posY - UNIT_HALF;
        if (marker.velocity[0] < 0) {
            obstructionMask &= PLAYER_X0 < boundaryMarkers[1].posX ? 16260728 : 16776831;
        } else {
            obstructionMask &= PLAYER_X1 > boundaryMarkers[0].posX ? 517063 : 16774143;
        }
        // The vertical branch ANDs in only the first mask whose threshold matches, testing the
        // markers in the order written.
        if (marker.velocity[1] < 0) {
            if (PLAYER_Y0 < boundaryMarkers[4].posY) {
                obstructionMask &= 0x1e070c;
                return;
            }
            if (PLAYER_Y0 < boundaryMarkers[3].posY) {
                obstructionMask &= 0x3f071e;
                return;
            }
            if (PLAYER_Y0 < boundaryMarkers[2].posY) {
                obstructionMask &= 0x7f8f9e;
                return;
            } else {
                obstructionMask &= 0xffffbf;
                return;
            }
        }
        if (PLAYER_Y1 > boundaryMarkers[3].posY) {
            obstructionMask &= 0x8078e1;
            return;
        }
        if (PLAYER_Y1 > boundaryMarkers[4].posY) {
            obstructionMask &= 0xc0f8f3;
            return;
        }
        if (PLAYER_Y1 > boundaryMarkers[5].posY) {
            obstructionMask &= 0xe1fdf3;
            return;
        } else {
            obstructionMask &= 0xfffdff;
            return;
        }
    }

    /**
     * Adds a contact to the contact list, sorting by the time of impact.
     *
     * @param time   the time of impact
     * @param first  the first body
     * @param second the second body
     */
    public static final void addPair(int time, MovingUnit first, MovingUnit second) {
        // Insertion into the sorted table; a full table first arms stepCount, rejects a time not
        // earlier than its last row, and otherwise lets the last row be overwritten.
        int current = pairCount - 1;
        if (pairCount == MAX_PAIRS) {
            if (stepCount == DISABLED) {
                stepCount = MAX_PAIRS;
            }
            if (time >= pairTimes[current]) {
                return;
            }
            current--;
        }
        // Shifting stops at the first row with a time not above the new one, so equal times keep
        // the older row first; adding 5 to times 3 and 8 gives 3, 5, 8.
        for (; current >= 0 && time < pairTimes[current]; current--) {
            pairTimes[current + 1] = pairTimes[current];
            pairTable[current + 1][0] = pairTable[current][0];
            pairTable[current + 1][1] = pairTable[current][1];
        }
        pairTimes[++current] = time;
        pairTable[current][0] = first;
        pairTable[current][1] = second;
        // A full table stays at MAX_PAIRS because one row was dropped.
        if (pairCount < MAX_PAIRS)
            ++pairCount;
    }

    /**
     * Compute and retrieve the contact with the earliest time of impact. If
     * contacts are collected, the best contact found is added to the contact
     * list.
     *
     * @param first   the first body
     * @param what    the time
     * @param refresh whether pending displacements are computed first
     * @param block   whether the static obstacles are always checked
     * @param prune   whether contacts are collected and restricted to active units
     * @return the time of impact of the best contact, or Integer.MAX_VALUE if none was found
     */
    public static final int findBestPair(MovingUnit first, int what, boolean refresh, boolean block, boolean prune) {
        // Returns the smallest contact time found, except that with prune set each unit's best is
        // handed to addPair and the running best reset, so the return value then covers only the
        // last unit.
        int duration = Integer.MAX_VALUE;
        int cursor1 = 1;
        int what2;
        for (MovingUnit current = first; current != null; current = current.nextInList) {
            // cursor1 is this unit's bit in blockedMask by list position, bit 1 for the first
            // unit.
            cursor1 <<= 1;
            // Displacements are refreshed before the active-unit filter, so skipped units still
            // get a current displacement.
            if (refresh && current.needsUpdate) {
                current.advance(what);
                current.needsUpdate = false;
            }
            // The previous unit's best contact is stored here, at the start of the next unit.
            if (prune && duration != Integer.MAX_VALUE) {
                addPair(duration, pairFirst, pairSecond);
                duration = Integer.MAX_VALUE;
            }
            if (prune && (activeMask & (1 << current.slotIndex)) == 0) {
                continue;
            }
            // Targeted and cooling units take part in no contact; only those still travelling or
            // counting down mark blockedMask.
            if (current.hasTarget) {
                if (!current.arrived) {
                    blockedMask |= cursor1;
                }
                continue;
            }
            if (current.cooldown > 0) {
                blockedMask |= cursor1;
                continue;
            }
            boolean moving = !(current.speed == 0 && current.impulse[0] == 0 && current.impulse[1] == 0);
            if (moving) {
                blockedMask |= cursor1;
            }
            // Swept bounding box of this step, from the current position to the position after
            // displacement.
            int xmax = current.displacement[0] > 0 ? current.posX + current.displacement[0] : current.posX;
            int xmin = current.displacement[0] > 0 ? current.posX : current.posX + current.displacement[0];
            int ymax = current.displacement[1] > 0 ? current.posY + current.displacement[1] : current.posY;
            int ymin = current.displacement[1] > 0 ? current.posY : current.posY + current.displacement[1];
            // With a partial activeMask every unit is a candidate partner; otherwise only later
            // units are, so each pair is tried once.
            MovingUnit second = prune && activeMask != DISABLED ? first : current.nextInList;
            for (; second != null; second = second.nextInList) {
                // When both units are active, the pair is tried only from the one with the higher
                // slotIndex, again so it is tried once.
                if (!prune || activeMask == DISABLED
                        || current.slotIndex > second.slotIndex
                        || (activeMask & (1 << second.slotIndex)) == 0) {
                    if (refresh && second.needsUpdate) {
                        second.advance(what);
                        second.needsUpdate = false;
                    }
                    // Partners need no target and no cooldown, and at least one of the two must
                    // move; with Game.limitRange set, centers more than 425984 apart on either
                    // axis are skipped.
                    if (!second.hasTarget && second != current && second.cooldown <= 0
                            && (!(second.speed == 0 && second.impulse[0] == 0 && second.impulse[1] == 0) || moving)
                            && (!Game.limitRange
                            || Math.abs(current.posY - second.posY) <= 425984
                            && Math.abs(current.posX - second.posX) <= 425984)) {
                        int xmax2 = second.displacement[0] > 0 ? second.posX + second.displacement[0] : second.posX;
                        int xmin2 = second.displacement[0] > 0 ? second.posX : second.posX + second.displacement[0];
                        int ymax2 = second.displacement[1] > 0 ? second.posY + second.displacement[1] : second.posY;
                        int minY2 = second.displacement[1] > 0 ? second.posY : second.posY + second.displacement[1];
                        // Boxes widened by UNIT_HALF on each side must overlap before the exact
                        // test in scoreCollision runs.
                        if (xmax + UNIT_HALF >= xmin2 - UNIT_HALF
                                && xmax2 + UNIT_HALF >= xmin - UNIT_HALF
                                && ymax + UNIT_HALF >= minY2 - UNIT_HALF
                                && ymax2 + UNIT_HALF >= ymin - UNIT_HALF
                                && (what2 = scoreCollision(what, current, second)) < Integer.MAX_VALUE) {
                            if (what2 < duration) {
                                duration = what2;
                                pairFirst = current;
                                pairSecond = second;
                            }
                            // Without prune, a contact at time 0 cannot be beaten, so the search
                            // stops early.
                            if (duration == 0 && !prune) {
                                return duration;
                            }
                        }
                    }
                }
            }
            // Once no unit contact has been found, static parts are checked for this and all later
            // units; otherwise only when block was passed true. Units at rest are skipped, and
            // with Game.centerExempt so are units strictly inside the central rectangle.
            if (duration == Integer.MAX_VALUE)
                block = true;
            if (!moving || !block
                    || !(!Game.centerExempt || -current.posY <= 688128 || -current.posY >= 3538944
                    || current.posX <= 720896 || current.posX >= 1687552))
                continue;
            // A BOUNDARY unit's center must lie within 131072 of the swept box widened by
            // UNIT_HALF.
            for (MovingUnit marker = obstacleHead; marker != null; marker = marker.nextInList) {
                if ((!Game.limitRange
                        || Math.abs(current.posY - marker.posY) <= 425984
                        && Math.abs(current.posX - marker.posX) <= 425984)
                        && xmax + UNIT_HALF >= marker.posX - 131072
                        && marker.posX + 131072 >= xmin - UNIT_HALF
                        && ymax + UNIT_HALF >= marker.posY - 131072
                        && marker.posY + 131072 >= ymin - UNIT_HALF
                        && (what2 = scoreMargin(what, current, marker)) < Integer.MAX_VALUE) {
                    if (what2 < duration) {
                        duration = what2;
                        pairFirst = current;
                        pairSecond = marker;
                    }
                    if (duration == 0 && !prune) {
                        return duration;
                    }
                }
            }
            // The obstruction mask limits the segment and corner tests below to parts this unit
            // can reach.
            computeObstruction(current);
            int group = -1;
            // The first 18 tile slots share group bits in threes, bits 0 to 5, and slots 18 to 23
            // get one bit each, 6 to 11; slot 19, for instance, tests bit 7.
            for (int cursor = 0, slot = NUM_COLLS; cursor < slot; cursor++) {
                if (group >= 6 || cursor % 3 == 0) {
                    group++;
                }
                if ((obstructionMask & (1 << group)) == 0) {
                    continue;
                }
                MovingUnit marker = tileSlots[cursor];
                // Passes when both ends are near in y or both are near in x, since && binds
                // tighter than ||.
                if (!Game.limitRange
                        || Math.abs(current.posY - marker.waypointA[1]) <= 425984
                        && Math.abs(current.posY - marker.waypointB[1]) <= 425984
                        || Math.abs(current.posX - marker.waypointA[0]) <= 425984
                        && Math.abs(current.posX - marker.waypointB[0]) <= 425984) {
                    int maxX = marker.waypointA[0] > marker.waypointB[0] ? marker.waypointA[0] : marker.waypointB[0];
                    int minX = marker.waypointA[0] > marker.waypointB[0] ? marker.waypointB[0] : marker.waypointA[0];
                    int maxY = marker.waypointA[1] > marker.waypointB[1] ? marker.waypointA[1] : marker.waypointB[1];
                    int minY = marker.waypointA[1] > marker.waypointB[1] ? marker.waypointB[1] : marker.waypointA[1];
                    if (xmax + UNIT_HALF >= minX
                            && maxX >= xmin - UNIT_HALF
                            && ymax + UNIT_HALF >= minY
                            && maxY >= ymin - UNIT_HALF
                            && (what2 = scoreWaypoint(what, current, marker)) < Integer.MAX_VALUE) {
                        if (what2 < duration) {
                            duration = what2;
                            pairFirst = current;
                            pairSecond = marker;
                        }
                        if (duration == 0 && !prune) {
                            return duration;
                        }
                    }
                }
            }
            // Boundary marker k is gated by bit 12 + k and must lie inside the swept box widened
            // by UNIT_HALF.
            for (int cursor = 0, slot = NUM_BNDS, bnd = 12; cursor < slot; cursor++, bnd++) {
                if ((obstructionMask & (1 << bnd)) == 0) {
                    continue;
                }
                MovingUnit marker = boundaryMarkers[cursor];
                if ((!Game.limitRange
                        || Math.abs(current.posY - marker.posY) <= 425984
                        && Math.abs(current.posX - marker.posX) <= 425984)
                        && xmax + UNIT_HALF >= marker.posX && marker.posX >= xmin - UNIT_HALF
                        && ymax + UNIT_HALF >= marker.posY && marker.posY >= ymin - UNIT_HALF
                        && (what2 = scoreBoundary(what, current, marker)) < Integer.MAX_VALUE) {
                    if (what2 < duration) {
                        duration = what2;
                        pairFirst = current;
                        pairSecond = marker;
                    }
                    if (duration == 0 && !prune) {
                        return duration;
                    }
                }
            }
        }
        // Stores the last unit's pending contact, which no later iteration would add.
        if (prune && duration != Integer.MAX_VALUE)
            addPair(duration, pairFirst, pairSecond);
        return duration;
    }

    /**
     * Returns the contact time of a collision between the specified bodies
     * given the elapsed time until simulation.
     *
     * @param time   the elapsed time
     * @param first  the first body
     * @param second the second body
     */
    public static final int scoreCollision(int time, MovingUnit first, MovingUnit second) {
        int t,
                distance,
                bs,
                veldt,
                dot,
                offset,
                dt;
        t = Integer.MAX_VALUE;
        int[] line = new int[2];
        line[0] = second.posX - first.posX;
        line[1] = second.posY - first.posY;
        distance = Game.lengthSquared(line);
        // At time 0 only overlap is tested: a squared center distance under UNIT_HALF * 17 gives
        // 0.
        if (time == 0) {
            if (distance < UNIT_HALF * 17) {
                t = 0;
            }
            return t;
        }
        // Works in the second body's frame, so only the relative displacement matters.
        int[] vel = new int[2];
        vel[0] = first.displacement[0];
        vel[1] = first.displacement[1];
        Game.subtractVector(vel, second.displacement);
        bs = Game.lengthSquared(vel);
        // Bodies not closing on each other cannot collide in this step.
        if (Game.dot(vel, line) <= 0) {
            return t;
        }
        int[] velpr = new int[2];
        velpr[0] = vel[0];
        velpr[1] = vel[1];
        // After normalizing, dot is the distance along the path to closest approach and offset the
        // squared miss distance left over.
        veldt = Game.sqrt(bs);
        Game.divideVector(velpr, veldt);
        if ((dot = Game.dot(velpr, line)) <= 0) {
            return t;
        }
        if ((offset = distance - (int) ((long) dot * dot >> 14)) > UNIT_HALF * 17) {
            return t;
        }
        // dt is how far along the path contact begins; more than the path length veldt means no
        // contact in this step.
        if ((dt = dot - Game.sqrt(UNIT_HALF * 17 - offset)) > veldt) {
            return t;
        }
        // The fraction dt / veldt is formed at 14 fractional bits and applied to time; with dt
        // half of veldt, time 1024 gives 512.
        t = time * (int) (((long) dt << 28) / veldt >> 14) >> 14;
        // A negative result means the bodies already overlap, and it is reported as 1, not 0.
        if (t < 0) {
            t = 1;
        }
        return t;
    }

    /**
     * Exchanges the velocity components of the specified colliding bodies
     * along the line between them.
     *
     * @param first  the first body
     * @param second the second body
     */
    public static final void resolveCollision(MovingUnit first, MovingUnit second) {
        int[] direction,
                f;
        int d;
        f = new int[2];
        direction = new int[2];
        // Directions are turned back into full velocity vectors in place and split again at the
        // end.
        Game.scaleVector(first.velocity, first.speed);
        Game.scaleVector(second.velocity, second.speed);
        int[] aw = first.velocity;
        int[] bw = second.velocity;
        direction[0] = second.posX - first.posX;
        direction[1] = second.posY - first.posY;
        Game.normalize(direction);
        // d is the closing speed along the line of centers; moving d along that line from first to
        // second swaps their normal parts as for equal masses and keeps tangential parts, so a
        // moving body hitting a resting one head-on stops and passes on its whole velocity.
        d = Game.dot(direction, aw) - Game.dot(direction, bw);
        f[0] = direction[0];
        f[1] = direction[1];
        Game.scaleVector(f, d);
        Game.subtractVector(aw, f);
        Game.addVector(bw, f);
        if (Game.dampCollisions) {
            Game.scaleVector(aw, SPEED_F);
            Game.scaleVector(bw, SPEED_F);
        }
        // A body left with zero speed keeps a zero vector and skips the division.
        first.speed = Game.vectorLength(aw);
        if (first.speed != 0)
            Game.divideVector(aw, first.speed);
        second.speed = Game.vectorLength(bw);
        if (second.speed != 0)
            Game.divideVector(bw, second.speed);
    }

    /**
     * Aims the specified MovingUnit at the target.
     *
     * @param unit   the unit
     * @param target the target
     */
    public static final void aimAt(MovingUnit unit, MovingUnit target) {
        // The new motion is the offset to the target scaled by AIM_F, so a farther target gives
        // proportionally more speed; impulse is cleared so applyMotion adds nothing, and hasTarget
        // routes the unit to moveToTarget and out of contact search.
        unit.velocity[0] = (int) ((long) (target.posX - unit.posX) * AIM_F >> 14);
        unit.velocity[1] = (int) ((long) (target.posY - unit.posY) * AIM_F >> 14);
        unit.speed = Game.vectorLength(unit.velocity);
        if (unit.speed != 0) {
            Game.divideVector(unit.velocity, unit.speed);
        }
        unit.impulse[0] = 0;
        unit.impulse[1] = 0;
        unit.target = target;
        unit.hasTarget = true;
    }

    /**
     * Returns the contact time of a waypoint between the specified bodies.
     *
     * @param s      the elapsed time
     * @param first  the first body
     * @param second the waypoint
     */
    public static final int scoreWaypoint(int s, MovingUnit first, MovingUnit second) {
        // Segment contacts use waypointA and waypointB as ends and waypointC as normal.
        return checkIntercept(s, first, second.waypointA, second.waypointB, second.waypointC);
    }

    /**
     * Returns the contact time of a boundary between the specified bodies.
     *
     * @param s      the elapsed time
     * @param first  the first body
     * @param second the boundary
     */
    public static final int scoreBoundary(int s, MovingUnit first, MovingUnit second) {
        // New arrays are built because checkIntercept subtracts the position from its second
        // argument in place; the test uses radius UNIT_HALF and squared limit 295936.
        int[] reg0 = new int[2];
        int[] reg1 = new int[2];
        reg0[0] = first.posX;
        reg0[1] = first.posY;
        reg1[0] = second.posX;
        reg1[1] = second.posY;
        return checkIntercept(reg0, reg1, first.displacement, s, UNIT_HALF, 295936);
    }

    /**
     * Reflects the velocity of the first body off the normal of the second
     * body, applying its spin and a loss of speed.
     *
     * @param first  the first body
     * @param second the second body
     */
    public static final void dampenVelocity(MovingUnit first, MovingUnit second) {
        int vdt,
                dt;
        // A resting unit is left alone, which also keeps the division by speed below from failing.
        if (first.speed != 0) {
            int[] reg0 = new int[2];
            int[] reg1 = new int[2];
            Game.scaleVector(first.velocity, first.speed);
            int[] vel = first.velocity;
            reg0[0] = second.velocity[0];
            reg0[1] = second.velocity[1];
            reg1[0] = second.waypointC[0];
            reg1[1] = second.waypointC[1];
            // vdt is the velocity's component along waypointC; adding minus twice that along
            // waypointC reflects the velocity off the segment.
            vdt = Game.dot(vel, reg1);
            // The speed factor is RADIUS_F minus half of vdt / speed; when vdt equals speed the
            // ratio is 16384 and the factor 16384 - 8192 = 8192, while a grazing hit with vdt near
            // 0 keeps nearly full speed.
            dt = (int) (((((long) vdt) << 28) / first.speed) >> 14);
            dt = (int) (RADIUS_F + -((int) (dt * 8192L >> 14)));
            Game.scaleVector(reg1, -(vdt << 1));
            Game.addVector(vel, reg1);
            reg0[0] = vel[0];
            reg0[1] = vel[1];
            // damping acts along the perpendicular of the reflected velocity and is then spent, so
            // it affects one bounce only.
            Game.perpendicular(reg0);
            Game.scaleVector(reg0, first.damping);
            Game.addVector(vel, reg0);
            first.damping = 0;
            Game.scaleVector(vel, dt);
            first.speed = Game.vectorLength(vel);
            if (first.speed != 0) {
                Game.divideVector(vel, first.speed);
            }
        }
    }

    /**
     * Reflects the velocity of the first body off the direction to the second
     * body, applying a loss of speed.
     *
     * @param first  the first body
     * @param second the second body
     */
    public static final void applyBounce(MovingUnit first, MovingUnit second) {
        int vdt,
                dt;
        if (first.speed != 0) {
            int[] reg0 = new int[2];
            // Reflects about the normalized line to the second body, then scales by the same
            // factor as dampenVelocity, RADIUS_F minus half of vdt / speed.
            reg0[0] = second.posX - first.posX;
            reg0[1] = second.posY - first.posY;
            Game.normalize(reg0);
            Game.scaleVector(first.velocity, first.speed);
            vdt = Game.dot(reg0, first.velocity);
            Game.scaleVector(reg0, -(vdt << 1));
            Game.addVector(first.velocity, reg0);
            dt = (int) (((((long) vdt) << 28) / first.speed) >> 14);
            dt = (int) (RADIUS_F + (-((int) (dt * 8192L >> 14))));
            Game.scaleVector(first.velocity, dt);
            first.speed = Game.vectorLength(first.velocity);
            if (first.speed != 0) {
                Game.divideVector(first.velocity, first.speed);
            }
        }
    }

    /**
     * Returns the time of impact of the body with the specified segment.
     *
     * @param s    the elapsed time
     * @param body the body
     * @param a    the segment start
     * @param b    the segment end
     * @param c    the segment normal
     */
    public static final int checkIntercept(int s, MovingUnit body, int[] a, int[] b, int[] c) {
        int t,
                dot,
                ttp,
                POI;
        int[] AC = new int[2];
        int[] CB = new int[2];
        int[] BA = new int[2];
        int[] VEL = new int[2];
        t = Integer.MAX_VALUE;
        // A segment lying on one pixel column or row reports contact 1 as soon as the body is
        // within 2 pixels of that line on that axis.
        if (a[0] >> 14 == b[0] >> 14) {
            if (Math.abs((a[0] >> 14) - (body.posX >> 14)) < 2)
                return 1;
        }
        if (a[1] >> 14 == b[1] >> 14) {
            if (Math.abs((a[1] >> 14) - (body.posY >> 14)) < 2)
                return 1;
        }
        CB[0] = c[0];
        CB[1] = c[1];
        VEL[0] = body.displacement[0];
        VEL[1] = body.displacement[1];
        // The body must move along c; a zero or negative component means it moves away from the
        // segment or parallel to it.
        if ((dot = Game.dot(CB, VEL)) <= 0)
            return t;
        AC[0] = a[0] - body.posX;
        AC[1] = a[1] - body.posY;
        // ttp is the gap along c from the body to the segment line less UNIT_HALF; a gap not
        // shorter than this step's travel dot means no contact now.
        if ((ttp = Game.dot(CB, AC) - UNIT_HALF) >= dot)
            return t;
        // POI is the fraction of the step at contact, at 14 fractional bits; a negative value
        // means the line is already behind the body.
        if ((POI = (int) ((((long) ttp) << 28) / dot >> 14)) < 0)
            return t;
        // The contact point is the body after POI of its step plus c scaled by UNIT_HALF, and it
        // must lie strictly between the ends on at least one axis.
        Game.scaleVector(VEL, POI);
        BA[0] = body.posX + VEL[0];
        BA[1] = body.posY + VEL[1];
        Game.scaleVector(CB, UNIT_HALF);
        Game.addVector(BA, CB);
        if ((a[0] < b[0] ? a[0] < BA[0] && BA[0] < b[0] : b[0] < BA[0] && BA[0] < a[0])
                || (a[1] < b[1] ? a[1] < BA[1] && BA[1] < b[1] : b[1] < BA[1] && BA[1] < a[1])) {
            // Converted like scoreCollision: POI 8192 at s 1024 gives 512.
            t = s * POI >> 14;
            if (t < 0) {
                t = 1;
            }
        }
        return t;
    }

    /**
     * Returns the contact time of a obstruction between the specified bodies.
     *
     * @param s the elapsed time
     * @param a the first body
     * @param b the second body
     */
    public static final int scoreMargin(int s, MovingUnit a, MovingUnit b) {
        int t,
                TTP,
                distance,
                POI,
                ttp;
        int[] BA = new int[2];
        t = Integer.MAX_VALUE;
        BA[0] = b.posX - a.posX;
        BA[1] = b.posY - a.posY;
        distance = Game.lengthSquared(BA);
        // At time 0 only overlap counts: a squared distance under 1048576 gives 0.
        if (s == 0) {
            if (distance < 1048576) {
                t = 0;
            }
            return t;
        }
        int[] VEL = a.displacement;
        POI = Game.lengthSquared(VEL);
        // Cheap filter before any square root: the squared distance beyond the limit must not
        // exceed the squared step length.
        if (distance - 1048576 <= POI) {
            // A copy is normalized, so the body's own displacement is left as it was.
            VEL = new int[2];
            VEL[0] = a.displacement[0];
            VEL[1] = a.displacement[1];
            ttp = Game.sqrt(POI);
            Game.divideVector(VEL, ttp);
            // Same path test as scoreCollision, with 1048576 as the squared contact distance and
            // only this body's motion.
            if ((POI = Game.dot(VEL, BA)) > 0
                    && (TTP = distance - (int) ((long) POI * POI >> 14)) <= 1048576) {
                if ((POI = (POI - Game.sqrt(1048576 - TTP))) <= ttp) {
                    t = s * (int) ((((long) POI) << 28) / ttp >> 14) >> 14;
                    if (t < 0) {
                        t = 1;
                    }
                }
            }
        }
        return t;
    }

    /**
     * Returns the contact time of a obstruction between the specified bodies.
     *
     * @param from     the position of the body
     * @param to       the position of the obstruction, made relative to the body
     * @param velocity the displacement of the body
     * @param s        the elapsed time
     * @param radius   the radius
     * @param limit    the squared contact distance
     */
    public static final int checkIntercept(int[] from, int[] to, int[] velocity, int s, int radius, int limit) {
        int POI,
                TTP,
                t,
                dt;
        int[] BC,
                CA;
        // to becomes the offset from from in place, so callers must pass an array they can give
        // up, as scoreBoundary does.
        BC = velocity;
        CA = to;
        Game.subtractVector(to, from);
        TTP = Game.lengthSquared(BC);
        // Rejects early when the obstruction lies beyond this step's reach; t briefly holds the
        // squared distance.
        if ((t = Game.lengthSquared(CA)) - limit > TTP)
            return Integer.MAX_VALUE;
        BC = new int[2];
        BC[0] = velocity[0];
        BC[1] = velocity[1];
        dt = Game.sqrt(TTP);
        Game.divideVector(BC, dt);
        // Then the ray test: projection POI must be non-negative, the squared miss distance within
        // limit, and the distance to first contact within the step length dt.
        if ((POI = Game.dot(BC, CA)) < 0)
            return Integer.MAX_VALUE;
        if ((TTP = t - (int) ((long) POI * POI >> 14)) > limit)
            return Integer.MAX_VALUE;
        if ((POI = (POI - Game.sqrt(limit - TTP))) > dt)
            return Integer.MAX_VALUE;
        // The fraction POI / dt is formed at 14 fractional bits and applied to s, with a negative
        // result reported as 1.
        t = s * (int) ((((long) POI) << 28) / dt >> 14) >> 14;
        if (t < 0) {
            t = 1;
        }
        return t;
    }

    /**
     * Returns true if the specified unit touches another unit without a
     * target or an obstacle.
     *
     * @param marker the unit
     */
    public static final boolean hasFreeNeighbor(MovingUnit marker) {
        // Both loops test overlap only, by passing time 0; units with a target are ignored,
        // obstacles are always checked, and the first overlap found returns true.
        for (MovingUnit current = unitHead; current != null; current = current.nextInList) {
            if (current == marker || current.hasTarget || scoreCollision(0, marker, current) != 0)
                continue;
            return true;
        }
        for (MovingUnit current = obstacleHead; current != null; current = current.nextInList) {
            if (current == marker || scoreMargin(0, marker, current) != 0)
                continue;
            return true;
        }
        return false;
    }

    /**
     * Copy changed state between snapshots.
     */
    public static final void syncSnapshots() {
        // Only FIXED units are on unitHead and each got a snapshot in the constructor, so every
        // snapshot has the arrays copyStateFrom fills.
        MovingUnit current = unitHead;
        for (; current != null; current = current.nextInList) {
            current.snapshot.copyStateFrom(current);
        }
    }

    /**
     * Advances the units up to the next contact within the specified time and
     * resolves that contact.
     *
     * @param which  the first body
     * @param first  the time
     * @param second whether the static obstacles are always checked
     * @return the time left after the contact, negative if no contact was reached
     */
    public static final int advanceBy(MovingUnit which, int first, boolean second) {
        int duration;
        // A full search without pruning, so the earliest contact over all units comes back
        // directly and the contact table is left alone.
        duration = findBestPair(which, first, true, second, false);
        // With no contact, duration is Integer.MAX_VALUE and remaining is negative; for time 1000,
        // remaining is 1000 - 2147483647 = -2147482647, and duration + remaining below is 1000
        // again.
        int remaining = first - duration;
        if (remaining >= 0) {
            MovingUnit current = which;
            // Each unit gets a fresh displacement for duration and moves to the contact moment,
            // then the contact is resolved with the same mode dispatch as addPairs.
            while (current != null) {
                current.advance(duration);
                current.applyMotion(duration);
                current.needsUpdate = true;
                current = current.nextInList;
            }
            Game.handleContact(pairFirst, pairSecond);
            switch (pairSecond.mode) {
                case FIXED:
                    resolveCollision(pairFirst, pairSecond);
                    break;
                case BOUNDARY:
                    aimAt(pairFirst, pairSecond);
                    break;
                case WALL:
                case SPECIAL1:
                case SPECIAL2:
                    dampenVelocity(pairFirst, pairSecond);
                    break;
                case BODY:
                    applyBounce(pairFirst, pairSecond);
                    break;
                default:
                    break;
            }
        } else {
            // No contact fits in the time: every unit moves by the displacement computed for the
            // whole time, and no sprite is updated here.
            MovingUnit current = which;
            while (current != null) {
                current.applyMotion(duration + remaining);
                current.needsUpdate = true;
                current = current.nextInList;
            }
        }
        return remaining;
    }

    /**
     * Solves the motion equation under the fixed friction force for the
     * specified values, returning 0 if it has no non-negative solution.
     *
     * @param first    the initial value
     * @param internal the distance term
     */
    public static final int clampSpeed(int first, int internal) {
        int t,
                vf,
                ITER = FORCE_F,
                veldt;
        // veldt is the square root of first squared >> 14 plus twice FORCE_F * internal >> 14,
        // since 32768L >> 14 doubles; it is the discriminant of the quadratic whose two roots
        // follow.
        veldt = Game.sqrt((int) ((long) first * first >> 14)
                + (int) ((int) ((long) FORCE_F * internal >> 14) * 32768L >> 14));
        // vf and t are (-first + veldt) and (-first - veldt) divided by FORCE_F at 14 fractional
        // bits; when both are negative the result is 0, otherwise a non-negative root is kept, vf
        // first.
        vf = (int) (((long) (-first + veldt) << 28) / FORCE_F >> 14);
        t = (int) (((long) (-first - veldt) << 28) / FORCE_F >> 14);
        if (vf < 0 && t < 0) {
            return 0;
        }
        if (vf < 0) {
            vf = t;
        }
        // Adds the chosen root, shifted right by 8 and multiplied by FORCE_F >> 14, to first.
        return first + (int) ((long) (vf >> 8) * ITER >> 14);
    }

}
