/**
 * Models game objects as fixed-point units and moves them with continuous collision detection;
 * positions carry 14 fractional bits, so x >> 14 is a pixel. The constructor pushes movers,
 * structures, beacons, flags and the home base onto static lists threaded through next, and gives
 * each mover a snapshot in a parallel list that updateLinks refreshes. updateGroup and advanceAll
 * call findBestPair, which turns each unit's heading, speed and delay into a step for the interval
 * and sweeps it against other movers, structures, wall cells and fixed points to find the earliest
 * contact time. The listed units are advanced to that time, the contact is resolved by the second
 * unit's kind, and the rest of the interval is simulated the same way. tick then turns unit state
 * into sprite frames, sprite positions and camera zoom.
 */
public class Unit {

    /**
     * Only written here by the kind-512 countdown case in tick, which sets it to 0 once time runs
     * out.
     */
    public static int timer;
    /**
     * Head of the list of mover snapshots, linked through their own next fields and separate from
     * moverHead.
     */
    public static Unit moverTail;
    /**
     * Kind-256 unit made in the static block; scheduleStep links the focus to it when no structure
     * or edge applies.
     */
    public static Unit centerPoint;
    /**
     * Bits 0 to 11 enable the rows of cellGrid and bits 12 to 23 enable fixedPoints[0] to [11] for
     * findBestPair.
     */
    public static int quadrantMask;
    /**
     * Last pair found by findBestPair; updateGroup overwrites both fields from the queue before it
     * resolves a contact.
     */
    public static Unit pairFirst;
    public static Unit pairSecond;
    /**
     * Bit set indexed by ownerId that limits which units a queued search rescans; -1 means every
     * unit is scanned.
     */
    public static int allowedMask;
    /**
     * Head of the kind-1 list; a new mover is pushed on the front, so the list runs newest first.
     */
    public static Unit moverHead;
    /**
     * -1 means off; insertPair arms it at 7 when the queue first overflows, and updateGroup does a
     * full rescan when it counts down to 0.
     */
    public static int countdown;
    /**
     * Holds one bit per list position of a unit that is moving, delayed or still heading to a
     * target; it is only OR'd into here.
     */
    public static int blockMask;
    /**
     * Kind-128 list head; the static block creates the first one, and scheduleStep links the focus
     * to it near the edges.
     */
    public static Unit homeBase;
    public static Unit[] neutralBuffer;
    /**
     * pairs and distances form a queue of at most seven pending contacts sorted by time, with
     * pairCount live entries.
     */
    public static Unit[][] pairs;
    /**
     * Twelve point obstacles; computeQuadrantMask reads fixedPoints[0] to [5] as boundary
     * thresholds.
     */
    public static Unit[] fixedPoints;
    /**
     * Twenty-four wall units; findBestPair groups cells 0-17 three to a row for mask bits 0-5 and
     * gives cells 18-23 one bit each (6-11).
     */
    public static Unit[] cellGrid;
    public static Unit[] unitBuffer;
    public static int pairCount;
    public static int[] distances;
    public static Unit flagHead;
    public static Unit beaconHead;
    public static Unit structureHead;

    /**
     * Link to the next unit in whichever static list this unit joined; copyFrom leaves it
     * untouched so snapshots keep their own chain.
     */
    public Unit next;
    /**
     * Copy of a mover, refreshed by updateLinks.
     */
    public Unit snapshot;
    /**
     * Bit-like code that picks the list joined in the constructor, the branch taken in tick and
     * the response in updateGroup.
     */
    public int kind;
    /**
     * x and y are fixed point with 14 fractional bits; y grows upward, so screen code negates it.
     */
    public int x;
    public int y;
    /**
     * Magnitude of motion; heading holds the direction between calls, and the two are multiplied
     * back into a velocity wherever motion changes.
     */
    public int speed;
    public int[] heading;
    /**
     * Time left before a mover finishes its delayed phase; while positive, tick shows frames 3 and
     * 4 and findBestPair skips the unit.
     */
    public int delay;
    public int rank;
    /**
     * Threshold for the delay frames in tick, reset to 0 when the delay ends.
     */
    public int range;
    public Unit target;
    public boolean hasTarget;
    /**
     * Displacement for the current interval, written by scheduleStep and added to x and y by
     * integrate.
     */
    public int[] step;
    /**
     * Extra push that integrate decays each interval and folds into heading and speed.
     */
    public int[] momentum;
    /**
     * Copied from owner.kind and used as a shift count in allowedMask, so it selects the unit's
     * bit there.
     */
    public int ownerId;
    public GameSprite owner;
    /**
     * Scale for the sideways deflection added in bounceOff; it is consumed, being reset to 0 after
     * each bounce.
     */
    public int spin;
    /**
     * For walls, cornerA and cornerB are segment ends; tick also uses the leader's cornerA as the
     * spot it is dragged to.
     */
    public int[] cornerA;
    public int[] cornerB;
    /**
     * For walls, the direction passed to segmentCost as the facing and used by bounceOff as the
     * reflection axis.
     */
    public int[] vertex;
    public Unit anchor;
    /**
     * Set once the arrival animation has played, after which the unit is no longer moved or blocks
     * the search.
     */
    public boolean arrived;
    /**
     * Marks a unit advanced since its step was last computed, so findBestPair knows to call
     * scheduleStep again.
     */
    public boolean updated;

    /**
     * Each listed kind is pushed on the front of its static list, so the newest unit becomes the
     * head; rank starts at 3 for every kind.
     */
    public Unit(int kind, GameSprite owner) {
        rank = 3;
        this.kind = kind;
        switch (this.kind) {
            case 1:
                heading = Engine.makeVec(0, 0);
                step = new int[2];
                momentum = new int[2];
                cornerA = new int[2];
                cornerB = new int[2];
                next = moverHead;
                moverHead = this;
                // The snapshot is built before owner is assigned below, so it starts with no owner
                // and ownerId 0 until updateLinks copies them; the vectors allocated above exist
                // by now, which copyFrom depends on.
                snapshot = new Unit(this);
                snapshot.next = moverTail;
                moverTail = snapshot;
                break;

            case 2:
                cornerA = new int[2];
                next = structureHead;
                structureHead = this;
                break;

            case 8:
                cornerA = new int[2];
                cornerB = new int[2];
                vertex = new int[2];
                heading = Engine.makeVec(0, 0);
                next = beaconHead;
                beaconHead = this;
                break;

            case 16:
                next = flagHead;
                flagHead = this;
                break;

            case 128:
                next = homeBase;
                homeBase = this;
                break;

            // Kind 512 gets corner vectors but joins no list, so the update loops never reach it
            // through next.
            case 512:
                cornerA = new int[2];
                cornerB = new int[2];
                break;
        }
        // A null owner is allowed, as for the static homeBase and centerPoint, and leaves ownerId
        // at 0.
        if (owner != null) {
            this.owner = owner;
            ownerId = this.owner.kind;
        }
    }

    /**
     * Once-per-frame visual update; only kind 1, owner kind 66 and kind 512 do anything, and all
     * of them dereference owner.
     */
    public void tick() {
        if (kind == 1) {
            if (delay > 0) {
                if (owner.layer == 1) {
                    owner.setLayer(2);
                }
                // Example with range 100: delay 250 gives frame 3, delay 150 gives frame 4, delay
                // 50 gives frame 3 again.
                if (delay > (range << 1)) {
                    owner.setFrame(3);
                } else if (delay > range) {
                    owner.setFrame(4);
                } else {
                    owner.setFrame(3);
                }
            } else if (!hasTarget) {
                // A mover at rest picks an idle frame only while showing frame 0, so the random
                // pick for ownerId above 8 is made once per stop rather than every tick.
                if (speed == 0 && momentum[0] == 0 && momentum[1] == 0) {
                    if (owner.frame == 0) {
                        owner.setFrame(ownerId > 8 ? 2 + (Engine.rng.nextInt() & 3) : 2);
                    }
                } else if (owner.frame != 0) {
                    owner.setFrame(0);
                }
            } else if (!arrived) {
                moveTowardTarget();
            }
            // Pixel x is x >> 14 plus offsetX; y is negated because unit y grows upward while
            // screen y grows downward.
            owner.setPosition((x >> 14) + Engine.world.offsetX, -(y >> 14) + Engine.world.offsetY);
        } else if (ownerId == 66) {
            switch (owner.frame) {
                case 0:
                    // The sprite closes one third of the pixel gap each tick; integer division
                    // makes dx 0 once the gap is under 3 pixels, which ends the approach.
                    int dx = (((Engine.world.leader.x >> 14) + Engine.world.offsetX) - owner.x) / 3;
                    int dy = (((-(Engine.world.leader.y >> 14)) - owner.y) + Engine.world.offsetY) / 3;
                    owner.setPosition(owner.x + dx, owner.y + dy);
                    // On reaching the leader the sprite snaps exactly onto it, clears the leader
                    // sprite's persistent flag and moves to phase 1.
                    if (dx == 0 && dy == 0) {
                        Engine.world.leader.owner.persistent = false;
                        owner.setPosition((Engine.world.leader.x >> 14) + Engine.world.offsetX, -(Engine.world.leader.y >> 14) + Engine.world.offsetY);
                        owner.setFrame(1);
                    }
                    break;

                case 1:
                    Engine.world.leader.owner.persistent = false;
                    if (!Engine.world.linked) {
                        // The gap is measured in screen pixels, so moveY is negated and shifted
                        // back by 14 bits before it moves the leader in unit space.
                        int moveX = (((Engine.world.leader.cornerA[0] >> 14) + Engine.world.offsetX) - owner.x) / 3;
                        int moveY = (((-(Engine.world.leader.cornerA[1] >> 14)) - owner.y) + Engine.world.offsetY) / 3;
                        Engine.world.leader.setPosition2(Engine.world.leader.x + (moveX << 14), Engine.world.leader.y + (-moveY << 14));
                        if (Engine.world.leader != null && owner != null) {
                            owner.setPosition((Engine.world.leader.x >> 14) + Engine.world.offsetX, -(Engine.world.leader.y >> 14) + Engine.world.offsetY);
                        }
                        // When the step rounds to zero the leader is snapped onto cornerA and
                        // linked is set, so later ticks only keep the sprite on the leader.
                        if (moveX == 0 && moveY == 0) {
                            Engine.world.leader.setPosition2(Engine.world.leader.cornerA[0], Engine.world.leader.cornerA[1]);
                            Engine.world.linked = true;
                        }
                    } else {
                        owner.setPosition((Engine.world.leader.x >> 14) + Engine.world.offsetX, -(Engine.world.leader.y >> 14) + Engine.world.offsetY);
                    }
                    break;

                default:
                    break;
            }
        } else if (kind == 512) {
            switch (owner.frame) {
                case 3:
                    owner.persistent = false;
                    Engine.world.cameraZoom += 32768;
                    break;

                case 4:
                    // Zoom shrinks faster in compact mode and is clamped at 69632, the same floor
                    // that case 8 uses.
                    Engine.world.cameraZoom -= Engine.world.compact ? 1966080 : 294912;
                    if (Engine.world.cameraZoom < 69632) {
                        Engine.world.cameraZoom = 69632;
                    }
                    break;

                case 5:
                    owner.persistent = false;
                    Engine.world.cameraZoom = 147456;
                    // The first store is overwritten; the result is 147456 plus 68 times
                    // speedFactor, since << 6 plus << 2 is 64 + 4.
                    Engine.world.cameraZoom = 147456 + (Engine.world.speedFactor << 6) + (Engine.world.speedFactor << 2);
                    break;

                case 8:
                    owner.persistent = false;
                    Engine.world.cameraZoom -= 131072;
                    if (Engine.world.cameraZoom < 69632) {
                        Engine.world.cameraZoom = 69632;
                    }
                    break;

                case 9:
                    owner.persistent = false;
                    Engine.world.cameraZoom += 131072;
                    break;

                case 10:
                    owner.persistent = false;
                    // The countdown runs while time is left and alphaMask is positive; when either
                    // fails, alphaMask and timer are cleared and the frame moves to 11.
                    Engine.world.timeLeft -= GameMidlet.engine.frameTime;
                    if (Engine.world.timeLeft > 0 && GameSprite.alphaMask > 0) {
                        break;
                    }
                    GameSprite.alphaMask = 0;
                    timer = 0;
                    owner.frame = 11;
                    break;
            }
            // Frames 10 and 11 keep the sprite where it is; the copy keeps Engine.perpendicular
            // from altering the world's cameraOffset.
            if (owner.frame != 10 && owner.frame != 11) {
                int[] offset = Engine.copyVec(Engine.world.cameraOffset);
                Engine.perpendicular(offset);
                Engine.scaleVec(offset, -Engine.world.cameraZoom);
                owner.setPosition(((Engine.world.focus.x + offset[0]) >> 14) + Engine.world.offsetX, -((Engine.world.focus.y + offset[1]) >> 14) + Engine.world.offsetY);
            }
        }
    }

    /**
     * Arrival is two phases: halve the gap each tick until near, then switch to frame 1 and wait
     * for its last frame.
     */
    public void moveTowardTarget() {
        if (owner.frame == 1) {
            // The arrived check keeps removeFromList from running twice while the final frame
            // stays shown.
            if (!arrived && owner.isLastFrame()) {
                arrived = true;
                owner.removeFromList();
            }
            return;
        }
        if (target != null && !isNearTarget()) {
            int dx = target.x - x;
            int dy = target.y - y;
            // An arithmetic shift halves the gap, rounding toward negative infinity, so a gap of 7
            // moves by 3 and one of -7 by -4.
            x += dx >> 1;
            y += dy >> 1;
        } else {
            // A null target takes this branch too, so the mover goes straight to its arrival
            // animation.
            owner.setFrame(1);
        }
    }

    /**
     * Uses a squared distance, avoiding a root; 230400 is 61440 squared and shifted right by 14
     * bits.
     */
    public boolean isNearTarget() {
        int[] delta = new int[2];
        delta[0] = target.x - x;
        delta[1] = target.y - y;
        return Engine.vecLengthSq(delta) < 230400;
    }

    /**
     * Vectors get fresh arrays via copyVec so the snapshot never shares arrays with its source;
     * next, snapshot and ownerId are not copied.
     */
    public Unit(Unit source) {
        owner = source.owner;
        anchor = source.anchor;
        arrived = source.arrived;
        rank = source.rank;
        kind = source.kind;
        x = source.x;
        y = source.y;
        hasTarget = source.hasTarget;
        delay = source.delay;
        range = source.range;
        spin = source.spin;
        target = source.target;
        speed = source.speed;
        if (source.heading != null) {
            heading = Engine.copyVec(source.heading);
        }
        if (source.step != null) {
            step = Engine.copyVec(source.step);
        }
        if (source.momentum != null) {
            momentum = Engine.copyVec(source.momentum);
        }
        if (source.cornerA != null) {
            cornerA = Engine.copyVec(source.cornerA);
        }
        if (source.cornerB != null) {
            cornerB = Engine.copyVec(source.cornerB);
        }
        if (source.vertex != null) {
            vertex = Engine.copyVec(source.vertex);
        }
    }

    /**
     * Writes into the existing vectors in place, so the target must already own heading, step and
     * momentum when kind is 1.
     */
    public void copyFrom(Unit source) {
        ownerId = source.ownerId;
        owner = source.owner;
        anchor = source.anchor;
        arrived = source.arrived;
        rank = source.rank;
        kind = source.kind;
        x = source.x;
        y = source.y;
        // Kinds other than 1 copy only identity and position; motion fields are left as they were.
        switch (kind) {
            default:
                break;

            case 1:
                speed = source.speed;
                heading[0] = source.heading[0];
                heading[1] = source.heading[1];
                hasTarget = source.hasTarget;
                delay = source.delay;
                range = source.range;
                spin = source.spin;
                target = source.target;
                step[0] = source.step[0];
                step[1] = source.step[1];
                momentum[0] = source.momentum[0];
                momentum[1] = source.momentum[1];
                break;
        }
    }

    /**
     * Sets the fixed-point unit position directly, matching setPosition; tick uses it to move the
     * leader.
     */
    public void setPosition2(int newX, int newY) {
        x = newX;
        y = newY;
    }

    public void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public void setPosition(int newX, int newY) {
        x = newX;
        y = newY;
    }

    /**
     * Turns heading and speed into step for elapsed time; delay units handle the end of their
     * delay and move at a third of their speed.
     */
    public void scheduleStep(int elapsed) {
        if (delay != 0) {
            // When the delay runs out in this interval, delay is zeroed first, so the structure
            // test below runs pathCostToUnit with elapsed 0 and checks for overlap at the focus.
            if (delay <= elapsed) {
                delay = 0;
                range = 0;
                target = null;
                for (Unit structure = structureHead; structure != null; structure = structure.next) {
                    int cost = pathCostToUnit(delay, Engine.world.focus, structure);
                    if (cost != 0) {
                        continue;
                    }
                    // The first overlapping structure wins: the focus is linked to it and steered
                    // at it, and the loop stops.
                    Engine.world.link(Engine.world.focus, structure);
                    assignTarget(Engine.world.focus, structure);
                    hasTarget = true;
                    break;
                }

                // With no structure hit, a position within 69632 of the edge band (x near 294912
                // or 2113536, -y near 262144 or 3964928) stops the mover and links the focus to
                // homeBase.
                if (!hasTarget && (x - 69632 <= 294912 || x + 69632 >= 2113536 || -y - 69632 <= 262144 || -y + 69632 >= 3964928)) {
                    speed = 0;
                    Engine.world.link(Engine.world.focus, homeBase);
                    hasTarget = true;
                } else if (!hasTarget) {
                    Engine.world.link(Engine.world.focus, centerPoint);
                    speed >>= 1;
                }
            } else {
                delay -= elapsed;
            }
            // The outer test saw a nonzero delay, so this divided branch is used even in the call
            // that ends the delay. Example: heading 16384, speed 32768, elapsed 1024 gives 32768 /
            // 3 = 10922, then 10922 * 1024 >> 10 = 10922.
            step[0] = (((int) ((long) heading[0] * (long) speed >> 14)) / 3 * elapsed) >> 10;
            step[1] = (((int) ((long) heading[1] * (long) speed >> 14)) / 3 * elapsed) >> 10;
        } else {
            // Same product without the division: heading 16384, speed 32768 and elapsed 1024 give
            // a step of 32768.
            step[0] = ((int) ((long) heading[0] * (long) speed >> 14) * elapsed) >> 10;
            step[1] = ((int) ((long) heading[1] * (long) speed >> 14) * elapsed) >> 10;
        }
    }

    /**
     * Applies the step computed by scheduleStep, then decays speed and momentum for the same
     * elapsed time, so the two calls must use the same value.
     */
    public void integrate(int elapsed) {
        x += step[0];
        y += step[1];
        // Converts elapsed into 14-bit fixed time: elapsed << 14 >> 10 is elapsed * 16, so 1024
        // becomes 16384.
        int scaled = elapsed << 14 >> 10;
        if (speed != 0) {
            // Speed falls by 12 * scaled, so elapsed 1024 removes 196608; below 16384 the mover
            // stops and step is cleared to match.
            speed -= (int) (196608L * (long) scaled >> 14);
            if (speed < 16384) {
                speed = 0;
                step[0] = 0;
                step[1] = 0;
            }
        }
        // Drag is built opposite to momentum and scaled by 144 * scaled; if that exceeds the
        // momentum length, momentum is zeroed rather than reversed.
        if (momentum[0] != 0 || momentum[1] != 0) {
            int length = Engine.vecLength(momentum);
            if (length == 0) {
                momentum[0] = 0;
                momentum[1] = 0;
            } else {
                int[] drag = new int[2];
                drag[0] = -momentum[0];
                drag[1] = -momentum[1];
                Engine.setLength(drag, length);
                int dragAmount = (int) (2359296L * (long) scaled >> 14);
                Engine.scaleVec(drag, dragAmount);
                if (dragAmount > length) {
                    momentum[0] = 0;
                    momentum[1] = 0;
                } else {
                    Engine.addVec(momentum, drag);
                }
            }
            // Momentum times scaled is added to the velocity rebuilt from heading and speed, and
            // the sum is split back into speed and heading.
            int[] push = new int[2];
            push[0] = momentum[0];
            push[1] = momentum[1];
            Engine.scaleVec(push, scaled);
            Engine.scaleVec(heading, speed);
            Engine.addVec(heading, push);
            speed = Engine.vecLength(heading);
            if (speed != 0) {
                Engine.setLength(heading, speed);
            }
        }
    }

    /**
     * Same test findBestPair uses inline to decide whether a unit is moving.
     */
    public boolean isMoving() {
        return speed != 0 || momentum[0] != 0 || momentum[1] != 0;
    }

    /**
     * Runs the event loop over the mover list only.
     */
    public static void runAll(int elapsed) {
        updateGroup(moverHead, elapsed);
    }

    /**
     * Returns the search state to a full scan: every unit allowed, empty queue and no overflow
     * countdown.
     */
    public static void resetPairs() {
        allowedMask = -1;
        pairCount = 0;
        countdown = -1;
    }

    /**
     * Each pass advances every listed unit to the earliest queued contact, resolves it, drops
     * stale queue entries and rescans only the units involved, until the interval is used up.
     */
    public static void updateGroup(Unit head, int elapsed) {
        int remaining = elapsed;
        resetPairs();
        while (remaining > 0) {
            // The queued search also steps every updated unit for the remaining time and appends
            // its best contact to pairs.
            findBestPair(head, remaining, true, true, true);
            int hitTime = distances[0];
            pairFirst = pairs[0][0];
            pairSecond = pairs[0][1];
            // Example: remaining 1024 and a first contact at 300 advances all units by 300,
            // resolves that pair and loops with 724 left.
            boolean hit = (pairCount > 0) && (hitTime <= remaining);
            for (Unit unit = head; unit != null; unit = unit.next) {
                // Without a contact in time, units are advanced by all of remaining and ticked, so
                // tick runs only in the final pass.
                if (hit) {
                    unit.scheduleStep(hitTime);
                    unit.integrate(hitTime);
                } else {
                    // The search stepped every updated unit without a running delay.
                    if (unit.delay != 0) {
                        unit.scheduleStep(remaining);
                    }
                    unit.integrate(remaining);
                    unit.tick();
                }
                // Marks each unit so the next search recomputes its step for the shorter time
                // left.
                unit.updated = true;
            }

            if (!hit) {
                break;
            }
            Unit first = pairFirst;
            Unit second = pairSecond;
            Engine.world.link(first, second);
            // The response depends on what was hit: mover pairs exchange motion, kind 2 captures
            // the mover, kinds 8, 32 and 64 bounce it and kind 16 damps it.
            switch (second.kind) {
                case 1:
                    separateUnits(first, second);
                    break;

                case 2:
                    assignTarget(first, second);
                    break;

                case 8:
                    bounceOff(first, second);
                    break;

                case 16:
                    dampen(first, second);
                    break;

                case 32:
                    bounceOff(first, second);
                    break;

                case 64:
                    bounceOff(first, second);
                    break;

                default:
                    break;
            }
            // After seven resolutions following an overflow, the whole queue is discarded and
            // rebuilt by a full scan, since contacts dropped by the capped queue may now matter.
            if (countdown != -1 && --countdown == 0) {
                resetPairs();
                remaining -= hitTime;
                continue;
            }
            // Only units involved in the resolved collision need to be re-tested
            Unit resolvedFirst = pairs[0][0];
            Unit resolvedSecond = pairs[0][1];
            // The next search rescans only the resolved mover and, when it hit another mover, that
            // mover too.
            allowedMask = 1 << resolvedFirst.ownerId;
            if (resolvedSecond.kind == 1) {
                allowedMask |= 1 << resolvedSecond.ownerId;
            }
            // Compacts the queue, dropping the resolved head and entries made stale by the
            // contact. Example: [A-B 5, C-D 8, E-B 9] with hitTime 5 and B a mover keeps C-D as 3,
            // drops E-B, clears the tail to the max value and ends with pairCount 1.
            int source = 0;
            int count = pairCount;
            for (int dest = 0; dest < count; dest++) {
                boolean keep = true;
                for (source++; source < count; source++) {
                    // An entry is stale when its second unit is the resolved first unit, or when
                    // the resolved second unit is a mover and appears on either side.
                    boolean stale = (pairs[source][1] == resolvedFirst || (resolvedSecond.kind == 1 && (pairs[source][0] == resolvedSecond || pairs[source][1] == resolvedSecond)));
                    if (!stale) {
                        break;
                    }
                    pairCount--;
                }

                if (source == count) {
                    keep = false;
                }
                if (!keep) {
                    for (; dest < count; dest++) {
                        distances[dest] = 0x7fffffff;
                    }

                    break;
                }
                // Kept entries are shifted forward and their times made relative to the new start
                // by subtracting hitTime.
                distances[dest] = distances[source] - hitTime;
                pairs[dest][0] = pairs[source][0];
                pairs[dest][1] = pairs[source][1];
            }

            // This decrement accounts for the resolved head entry; stale entries were counted off
            // inside the loop.
            pairCount--;
            remaining -= hitTime;
        }
    }

    // Selects which walls and fixed points can be reached given the unit's position and direction
    public static void computeQuadrantMask(Unit unit) {
        // The test on heading[0] keeps one of four masks based on heading sign and whether the
        // unit's box (x ± 69632) has passed fixedPoints[0] or [1]; the vertical tests compare y ±
        // 69632 against fixedPoints[2] to [5].
        quadrantMask = 0xffffff;
        int right = unit.x + 69632;
        int left = unit.x - 69632;
        int top = unit.y + 69632;
        int bottom = unit.y - 69632;
        quadrantMask &= ((unit.heading[0] >= 0) ? ((left > fixedPoints[0].x) ? 517063 : 16774143) : (right < fixedPoints[1].x) ? 16260728 : 16776831);
        if (unit.heading[1] < 0) {
            if (top < fixedPoints[4].y) {
                quadrantMask &= 0x1e070c;
            } else if (top < fixedPoints[3].y) {
                quadrantMask &= 0x3f071e;
            } else if (top < fixedPoints[2].y) {
                quadrantMask &= 0x7f8f9e;
            } else {
                quadrantMask &= 0xffffbf;
            }
        } else if (bottom > fixedPoints[3].y) {
            quadrantMask &= 0x8078e1;
        } else if (bottom > fixedPoints[4].y) {
            quadrantMask &= 0xc0f8f3;
        } else if (bottom > fixedPoints[5].y) {
            quadrantMask &= 0xe1fdf3;
        } else {
            quadrantMask &= 0xfffdff;
        }
    }

    // Keeps up to seven pending collisions sorted by time
    public static void insertPair(int cost, Unit first, Unit second) {
        // Insertion sort on a fixed array: entries costing more than the new one move down a slot
        // and the new pair goes after any equal costs.
        int slot = pairCount - 1;
        // When full, the last entry is dropped to make room, or the new pair is ignored if it is
        // not earlier. Example: costs [1,2,3,4,5,6,7] plus 4 gives [1,2,3,4,4,5,6].
        if (pairCount == 7) {
            if (countdown == -1) {
                countdown = 7;
            }
            if (cost >= distances[slot]) {
                return;
            }
            slot--;
        }
        boolean shifting = true;
        while (shifting && slot >= 0) {
            if (cost < distances[slot]) {
                distances[slot + 1] = distances[slot];
                pairs[slot + 1][0] = pairs[slot][0];
                pairs[slot + 1][1] = pairs[slot][1];
                slot--;
            } else {
                shifting = false;
            }
        }
        slot++;
        distances[slot] = cost;
        pairs[slot][0] = first;
        pairs[slot][1] = second;
        // pairCount grows only up to 7; an overflowing insert replaces an entry instead.
        if (pairCount < 7) {
            pairCount++;
        }
    }

    // Finds the earliest collision of the listed units with each other, structures, walls and fixed points
    public static int findBestPair(Unit head, int elapsed, boolean refreshSteps, boolean includeStatic, boolean queuePairs) {
        // Returns the earliest contact time within elapsed, or 0x7fffffff if none; with queuePairs
        // off it can stop early on a zero cost.
        int best = 0x7fffffff;
        int bit = 1;
        for (Unit unit = head; unit != null; unit = unit.next) {
            // The first unit gets bit 2 because the shift happens before the bit is used.
            bit <<= 1;
            if (refreshSteps && unit.updated && unit.delay == 0) {
                unit.scheduleStep(elapsed);
                unit.updated = false;
            }
            // In queue mode each unit's best contact is queued when the scan moves to the next
            // unit, and best starts over, so the queue holds one candidate per first unit.
            if (queuePairs && best != 0x7fffffff) {
                insertPair(best, pairFirst, pairSecond);
                best = 0x7fffffff;
            }
            // During an incremental rescan only units named in allowedMask are scanned as the
            // first of a pair.
            boolean allowed = !queuePairs || (allowedMask & (1 << unit.ownerId)) != 0;
            if (!allowed) {
                continue;
            }
            // Units heading to a target or still delayed never start a pair; they only mark
            // blockMask.
            if (unit.hasTarget) {
                if (!unit.arrived) {
                    blockMask |= bit;
                }
            } else {
                if (unit.delay > 0) {
                    blockMask |= bit;
                    continue;
                }
                boolean moving = (unit.speed != 0) || (unit.momentum[0] != 0) || (unit.momentum[1] != 0);
                if (moving) {
                    blockMask |= bit;
                }
                // The swept box covers start and end of the step; other boxes are padded by 69632
                // on each side before overlap is tested.
                int maxX = (unit.step[0] > 0) ? (unit.x + unit.step[0]) : unit.x;
                int minX = (unit.step[0] > 0) ? unit.x : (unit.x + unit.step[0]);
                int maxY = (unit.step[1] > 0) ? (unit.y + unit.step[1]) : unit.y;
                int minY = (unit.step[1] > 0) ? unit.y : (unit.y + unit.step[1]);
                Unit other;
                // A full scan pairs each unit only with later units, so every pair is seen once;
                // an incremental scan starts from head so the resolved units meet everyone.
                if (queuePairs && allowedMask != -1) {
                    other = head;
                } else {
                    other = unit.next;
                }
                for (; other != null; other = other.next) {
                    // When both units are allowed, the pair is tested only from the one with the
                    // larger ownerId, to avoid testing it twice.
                    if (!queuePairs || allowedMask == -1 || unit.ownerId > other.ownerId || (allowedMask & (1 << other.ownerId)) == 0) {
                        if (refreshSteps && other.updated && other.delay == 0) {
                            other.scheduleStep(elapsed);
                            other.updated = false;
                        }
                        if (!other.hasTarget && other != unit && other.delay <= 0) {
                            boolean otherMoving = (other.speed != 0) || (other.momentum[0] != 0) || (other.momentum[1] != 0);
                            if (otherMoving || moving) {
                                // With wrapBounds set, units more than 425984 apart on either axis
                                // are never paired.
                                if (!Engine.world.wrapBounds || (Math.abs(unit.y - other.y) <= 425984 && Math.abs(unit.x - other.x) <= 425984)) {
                                    int otherMaxX = (other.step[0] > 0) ? (other.x + other.step[0]) : other.x;
                                    int otherMinX = (other.step[0] > 0) ? other.x : (other.x + other.step[0]);
                                    int otherMaxY = (other.step[1] > 0) ? (other.y + other.step[1]) : other.y;
                                    int otherMinY = (other.step[1] > 0) ? other.y : (other.y + other.step[1]);
                                    boolean overlaps = (maxX + 69632 >= otherMinX - 69632)
                                            && (otherMaxX + 69632 >= minX - 69632)
                                            && (maxY + 69632 >= otherMinY - 69632)
                                            && (otherMaxY + 69632 >= minY - 69632);
                                    if (overlaps) {
                                        int pairCost = pathCostDirect(elapsed, unit, other);
                                        if (pairCost < 0x7fffffff) {
                                            if (pairCost < best) {
                                                best = pairCost;
                                                pairFirst = unit;
                                                pairSecond = other;
                                            }
                                            if (best == 0 && !queuePairs) {
                                                return best;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Once a unit finds no mover contact, statics are included for it and for every
                // later unit in this call, since the flag stays set.
                if (best == 0x7fffffff) {
                    includeStatic = true;
                }
                // With lockedBounds set, units strictly inside x 720896 to 1687552 and -y 688128
                // to 3538944 skip static obstacles.
                if (moving && includeStatic && (!Engine.world.lockedBounds || !(-unit.y > 688128) || !(-unit.y < 3538944) || !(unit.x > 720896) || !(unit.x < 1687552))) {
                    // Structures get a box padded by 131072 on each side, wider than the 69632
                    // used for movers.
                    for (Unit structure = structureHead; structure != null; structure = structure.next) {
                        if ((!Engine.world.wrapBounds || (Math.abs(unit.y - structure.y) <= 425984 && Math.abs(unit.x - structure.x) <= 425984))
                                && (maxX + 69632 >= structure.x - 131072)
                                && (structure.x + 131072 >= minX - 69632)
                                && (maxY + 69632 >= structure.y - 131072)
                                && (structure.y + 131072 >= minY - 69632)) {
                            int structureCost = pathCostToUnit(elapsed, unit, structure);
                            if (structureCost < 0x7fffffff) {
                                if (structureCost < best) {
                                    best = structureCost;
                                    pairFirst = unit;
                                    pairSecond = structure;
                                }
                                if (best == 0 && !queuePairs) {
                                    return best;
                                }
                            }
                        }
                    }

                    computeQuadrantMask(unit);
                    int row = -1;
                    // row advances at every third cell up to row 5, then at every cell, so cells
                    // 0-17 map to rows 0-5 three at a time and cells 18-23 to rows 6-11.
                    for (int cell = 0; cell < 24; cell++) {
                        if (row >= 6 || cell % 3 == 0) {
                            row++;
                        }
                        if ((quadrantMask & (1 << row)) != 0) {
                            Unit wall = cellGrid[cell];
                            // Under wrapBounds a wall qualifies when both of its corners are
                            // within 425984 of the unit on y, or both are within 425984 on x.
                            if (!Engine.world.wrapBounds || ((Math.abs(unit.y - wall.cornerA[1]) <= 425984) && (Math.abs(unit.y - wall.cornerB[1]) <= 425984))
                                    || ((Math.abs(unit.x - wall.cornerA[0]) <= 425984) && (Math.abs(unit.x - wall.cornerB[0]) <= 425984))) {
                                int wallMaxX = (wall.cornerA[0] > wall.cornerB[0]) ? wall.cornerA[0] : wall.cornerB[0];
                                int wallMinX = (wall.cornerA[0] > wall.cornerB[0]) ? wall.cornerB[0] : wall.cornerA[0];
                                int wallMaxY = (wall.cornerA[1] > wall.cornerB[1]) ? wall.cornerA[1] : wall.cornerB[1];
                                int wallMinY = (wall.cornerA[1] > wall.cornerB[1]) ? wall.cornerB[1] : wall.cornerA[1];
                                boolean overlaps = (maxX + 69632 >= wallMinX) && (wallMaxX >= minX - 69632) && (maxY + 69632 >= wallMinY) && (wallMaxY >= minY - 69632);
                                if (overlaps) {
                                    int wallCost = pathCostToBox(elapsed, unit, wall);
                                    if (wallCost < 0x7fffffff) {
                                        if (wallCost < best) {
                                            best = wallCost;
                                            pairFirst = unit;
                                            pairSecond = wall;
                                        }
                                        if (best == 0 && !queuePairs) {
                                            return best;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Fixed point i is gated by mask bit 12 + i.
                    int bitIndex = 12;
                    for (int index = 0; index < 12; index++, bitIndex++) {
                        if ((quadrantMask & (1 << bitIndex)) != 0) {
                            Unit point = fixedPoints[index];
                            if ((!Engine.world.wrapBounds || (Math.abs(unit.y - point.y) <= 425984 && Math.abs(unit.x - point.x) <= 425984))
                                    && (maxX + 69632 >= point.x)
                                    && (point.x >= minX - 69632)
                                    && (maxY + 69632 >= point.y)
                                    && (point.y >= minY - 69632)) {
                                int pointCost = pathCostToPoint(elapsed, unit, point);
                                if (pointCost < 0x7fffffff) {
                                    if (pointCost < best) {
                                        best = pointCost;
                                        pairFirst = unit;
                                        pairSecond = point;
                                    }
                                    if (best == 0 && !queuePairs) {
                                        return best;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Queues the last scanned unit's best, which the loop-top insert never reached.
        if (queuePairs && best != 0x7fffffff) {
            insertPair(best, pairFirst, pairSecond);
        }
        return best;
    }

    /**
     * Time until two movers come within contact distance: 1183744 is (2 × 69632)² >> 14.
     */
    public static int pathCostDirect(int elapsed, Unit unit, Unit other) {
        int cost = 0x7fffffff;
        int[] delta = new int[2];
        delta[0] = other.x - unit.x;
        delta[1] = other.y - unit.y;
        int distSq = Engine.vecLengthSq(delta);
        // With elapsed 0 this is a pure overlap test, returning 0 on overlap and the max value
        // otherwise.
        if (elapsed == 0) {
            if (distSq < 1183744) {
                cost = 0;
            }
        } else {
            int[] relStep = new int[2];
            relStep[0] = unit.step[0];
            relStep[1] = unit.step[1];
            Engine.subVec(relStep, other.step);
            int relSpeedSq = Engine.vecLengthSq(relStep);
            // Only closing motion counts; a relative step pointing away from the other unit
            // returns no contact.
            if (Engine.dotVec(relStep, delta) > 0) {
                int[] dir = new int[2];
                dir[0] = relStep[0];
                dir[1] = relStep[1];
                int relSpeed = Engine.fixedSqrt(relSpeedSq);
                Engine.setLength(dir, relSpeed);
                int along = Engine.dotVec(dir, delta);
                if (along > 0) {
                    // offSq is the squared miss distance at closest approach; back is how far
                    // before that point contact begins, so travel is the distance to first touch.
                    int offSq = distSq - (int) ((long) along * (long) along >> 14);
                    if (offSq <= 1183744) {
                        int back = Engine.fixedSqrt(1183744 - offSq);
                        int travel = along - back;
                        if (travel <= relSpeed) {
                            // Cost is elapsed times travel / relSpeed. Example: travel 8192,
                            // relSpeed 16384 and elapsed 1024 give 8192 and then 512; a negative
                            // result, already overlapping, becomes 1.
                            cost = elapsed * (int) (((long) travel << 28) / relSpeed >> 14) >> 14;
                            if (cost < 0) {
                                cost = 1;
                            }
                        }
                    }
                }
            }
        }
        return cost;
    }

    /**
     * Both headings are turned into velocities in place, so afterwards heading and speed are
     * rebuilt from the result.
     */
    public static void separateUnits(Unit unit, Unit other) {
        int[] impulse = new int[2];
        int[] normal = new int[2];
        Engine.scaleVec(unit.heading, unit.speed);
        Engine.scaleVec(other.heading, other.speed);
        int[] velocity = unit.heading;
        int[] otherVelocity = other.heading;
        normal[0] = other.x - unit.x;
        normal[1] = other.y - unit.y;
        // The component of relative velocity along the perpendicular of the centre line moves from
        // the first unit to the second as an impulse.
        Engine.perpendicular(normal);
        int along = Engine.dotVec(normal, velocity);
        int otherAlong = Engine.dotVec(normal, otherVelocity);
        along -= otherAlong;
        impulse[0] = normal[0];
        impulse[1] = normal[1];
        Engine.scaleVec(impulse, along);
        Engine.subVec(velocity, impulse);
        Engine.addVec(otherVelocity, impulse);
        // debugMode removes energy by scaling both velocities by 15360, which is 15/16 of 16384.
        if (Engine.world.debugMode) {
            Engine.scaleVec(velocity, 15360);
            Engine.scaleVec(otherVelocity, 15360);
        }
        // A zero speed leaves heading as the zero vector rather than splitting it.
        unit.speed = Engine.vecLength(velocity);
        if (unit.speed != 0) {
            Engine.setLength(velocity, unit.speed);
        }
        other.speed = Engine.vecLength(otherVelocity);
        if (other.speed != 0) {
            Engine.setLength(otherVelocity, other.speed);
        }
    }

    /**
     * Heading is set to 5734/16384 of the offset to the goal. Example: a goal 100000 ahead gives
     * 100000 * 5734 >> 14 = 34997 as heading and speed.
     */
    public static void assignTarget(Unit unit, Unit goal) {
        unit.heading[0] = (int) ((long) (goal.x - unit.x) * 5734L >> 14);
        unit.heading[1] = (int) ((long) (goal.y - unit.y) * 5734L >> 14);
        unit.speed = Engine.vecLength(unit.heading);
        if (unit.speed != 0) {
            Engine.setLength(unit.heading, unit.speed);
        }
        // Momentum is cleared so only the aimed motion carries the unit to the goal.
        unit.momentum[0] = 0;
        unit.momentum[1] = 0;
        unit.target = goal;
        unit.hasTarget = true;
    }

    /**
     * Walls are segments from cornerA to cornerB with vertex as the facing direction.
     */
    public static int pathCostToBox(int elapsed, Unit unit, Unit wall) {
        return segmentCost(elapsed, unit, wall.cornerA, wall.cornerB, wall.vertex);
    }

    /**
     * Copies are made because sweepCost subtracts into its second argument in place, which would
     * move the point itself.
     */
    public static int pathCostToPoint(int elapsed, Unit unit, Unit point) {
        int[] position = new int[2];
        int[] pointPosition = new int[2];
        position[0] = unit.x;
        position[1] = unit.y;
        pointPosition[0] = point.x;
        pointPosition[1] = point.y;
        // Contact radius 69632; 295936 is 69632² >> 14.
        return sweepCost(position, pointPosition, unit.step, elapsed, 69632, 295936);
    }

    /**
     * Reflects the velocity across the wall's vertex direction, adds a deflection scaled by spin
     * and damps by angle; stationary units are left alone.
     */
    public static void bounceOff(Unit unit, Unit wall) {
        if (unit.speed == 0) {
            return;
        }
        int[] deflection = new int[2];
        int[] normal = new int[2];
        Engine.scaleVec(unit.heading, unit.speed);
        int[] velocity = unit.heading;
        deflection[0] = wall.heading[0];
        deflection[1] = wall.heading[1];
        normal[0] = wall.vertex[0];
        normal[1] = wall.vertex[1];
        int along = Engine.dotVec(velocity, normal);
        // Damping is 1 minus half of along / speed in 14-bit terms: along equal to speed gives
        // 16384 - 8192 = 8192, halving the reflected speed, while a grazing hit keeps nearly all
        // of it.
        int damping = 16384 - (int) ((int) (((long) along << 28) / unit.speed >> 14) * 8192L >> 14);
        // Subtracting twice the component along the wall direction mirrors the velocity.
        Engine.scaleVec(normal, -(along << 1));
        Engine.addVec(velocity, normal);
        // This overwrites the wall heading copied above, so the deflection comes from the
        // reflected velocity.
        deflection[0] = velocity[0];
        deflection[1] = velocity[1];
        Engine.clampVec(deflection);
        Engine.scaleVec(deflection, unit.spin);
        Engine.addVec(velocity, deflection);
        // spin is used up by one bounce.
        unit.spin = 0;
        Engine.scaleVec(velocity, damping);
        unit.speed = Engine.vecLength(velocity);
        if (unit.speed != 0) {
            Engine.setLength(velocity, unit.speed);
        }
    }

    /**
     * Same reflect-and-damp rule as bounceOff, but about the perpendicular of the line to the
     * post, with no spin term.
     */
    public static void dampen(Unit unit, Unit post) {
        if (unit.speed == 0) {
            return;
        }
        int[] normal = new int[2];
        normal[0] = post.x - unit.x;
        normal[1] = post.y - unit.y;
        Engine.perpendicular(normal);
        Engine.scaleVec(unit.heading, unit.speed);
        int along = Engine.dotVec(normal, unit.heading);
        Engine.scaleVec(normal, -(along << 1));
        Engine.addVec(unit.heading, normal);
        // along was taken before the reflection, so damping reflects the incoming angle.
        int damping = 16384 - (int) ((int) (((long) along << 28) / unit.speed >> 14) * 8192L >> 14);
        Engine.scaleVec(unit.heading, damping);
        unit.speed = Engine.vecLength(unit.heading);
        if (unit.speed != 0) {
            Engine.setLength(unit.heading, unit.speed);
        }
    }

    /**
     * Returns 1 when the unit sits within 2 pixels of an axis-aligned segment's line, else the
     * time until the unit's edge reaches the segment while moving along normal.
     */
    public static int segmentCost(int elapsed, Unit unit, int[] start, int[] end, int[] normal) {
        int cost = 0x7fffffff;
        // These near-line shortcuts return 1 whatever the motion direction or the segment's
        // extent.
        if ((start[0] >> 14 == end[0] >> 14) && Math.abs((start[0] >> 14) - (unit.x >> 14)) < 2) {
            return 1;
        } else if ((start[1] >> 14 == end[1] >> 14) && Math.abs((start[1] >> 14) - (unit.y >> 14)) < 2) {
            return 1;
        } else {
            int[] facing = new int[2];
            facing[0] = normal[0];
            facing[1] = normal[1];
            int[] motion = new int[2];
            motion[0] = unit.step[0];
            motion[1] = unit.step[1];
            // Motion not along the facing direction can never reach this side of the segment.
            int approach = Engine.dotVec(facing, motion);
            if (approach > 0) {
                int[] toStart = new int[2];
                toStart[0] = start[0] - unit.x;
                toStart[1] = start[1] - unit.y;
                int radius = 69632;
                // gap is the distance along the facing from the unit to the segment's line, less
                // the radius.
                int gap = Engine.dotVec(facing, toStart) - radius;
                if (approach >= gap) {
                    // fraction is gap / approach in 14-bit terms. Example: gap 8192 and approach
                    // 32768 give 4096, a quarter step, and elapsed 1024 then costs 256.
                    int fraction = (int) (((long) gap << 28) / approach >> 14);
                    if (fraction >= 0) {
                        Engine.scaleVec(motion, fraction);
                        int[] contact = new int[2];
                        contact[0] = unit.x + motion[0];
                        contact[1] = unit.y + motion[1];
                        // The contact point is the unit's centre at that time pushed out by the
                        // radius along the facing.
                        Engine.scaleVec(facing, radius);
                        Engine.addVec(contact, facing);
                        // The contact must lie strictly between the ends on x or on y; hits
                        // exactly at an end are not counted here.
                        if ((start[0] < end[0] ? start[0] < contact[0] && contact[0] < end[0] : end[0] < contact[0] && contact[0] < start[0]) || (start[1] < end[1] ? start[1] < contact[1] && contact[1] < end[1] : end[1] < contact[1] && contact[1] < start[1])) {
                            cost = (elapsed * fraction) >> 14;
                            if (cost < 0) {
                                cost = 1;
                            }
                        }
                    }
                }
            }
            return cost;
        }
    }

    /**
     * Like pathCostDirect, but for a still structure using the mover's own step; 1048576 is
     * 131072² >> 14.
     */
    public static int pathCostToUnit(int elapsed, Unit unit, Unit structure) {
        int cost = 0x7fffffff;
        int[] delta = new int[2];
        delta[0] = structure.x - unit.x;
        delta[1] = structure.y - unit.y;
        int distSq = Engine.vecLengthSq(delta);
        if (elapsed == 0) {
            if (distSq < 1048576) {
                cost = 0;
            }
        } else {
            int[] motion = unit.step;
            int stepSq = Engine.vecLengthSq(motion);
            // Rough reach test: if the gap beyond contact distance exceeds the step, no contact is
            // possible this interval.
            if (distSq - 1048576 <= stepSq) {
                int[] dir = new int[2];
                dir[0] = motion[0];
                dir[1] = motion[1];
                int stepLength = Engine.fixedSqrt(stepSq);
                Engine.setLength(dir, stepLength);
                int along = Engine.dotVec(dir, delta);
                if (along > 0) {
                    int offSq = distSq - (int) ((long) along * (long) along >> 14);
                    if (offSq <= 1048576) {
                        int back = Engine.fixedSqrt(1048576 - offSq);
                        int travel = along - back;
                        if (travel <= stepLength) {
                            cost = elapsed * (int) (((long) travel << 28) / stepLength >> 14) >> 14;
                            if (cost < 0) {
                                cost = 1;
                            }
                        }
                    }
                }
            }
        }
        return cost;
    }

    /**
     * Generic swept-circle time against a point; returns 0x7fffffff when the step cannot reach
     * radius of the point.
     */
    public static int sweepCost(int[] from, int[] to, int[] motion, int elapsed, int radius, int radiusSq) {
        // delta aliases to, so the caller's array is overwritten with to - from.
        int[] delta = to;
        Engine.subVec(delta, from);
        int stepSq = Engine.vecLengthSq(motion);
        int distSq = Engine.vecLengthSq(delta);
        // Quick reject compares squared quantities, avoiding a root for far points.
        if (distSq - radiusSq > stepSq) {
            return 0x7fffffff;
        } else {
            int[] dir = new int[2];
            dir[0] = motion[0];
            dir[1] = motion[1];
            int stepLength = Engine.fixedSqrt(stepSq);
            Engine.setLength(dir, stepLength);
            int along = Engine.dotVec(dir, delta);
            if (along < 0) {
                return 0x7fffffff;
            }
            int offSq = distSq - (int) ((long) along * (long) along >> 14);
            if (offSq > radiusSq) {
                return 0x7fffffff;
            }
            // Distance along the step to the first point within radius; past the full step length
            // there is no contact this interval.
            int travel = along - Engine.fixedSqrt(radiusSq - offSq);
            if (travel > stepLength) {
                return 0x7fffffff;
            }
            int cost = elapsed * (int) (((long) travel << 28) / stepLength >> 14) >> 14;
            if (cost < 0) {
                cost = 1;
            }
            return cost;
        }
    }

    /**
     * True when the unit overlaps any other untargeted mover or any structure right now, using the
     * zero-elapsed form of the cost tests.
     */
    public static boolean hasFreeNeighbor(Unit unit) {
        Unit other;
        for (other = moverHead; other != null; other = other.next) {
            if (other == unit || other.hasTarget) {
                continue;
            }
            int cost = pathCostDirect(0, unit, other);
            if (cost == 0) {
                return true;
            }
        }

        for (other = structureHead; other != null; other = other.next) {
            if (other == unit) {
                continue;
            }
            int cost = pathCostToUnit(0, unit, other);
            if (cost == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Refreshes every mover's snapshot in place, keeping the snapshot list links intact.
     */
    public static void updateLinks() {
        for (Unit unit = moverHead; unit != null; unit = unit.next) {
            unit.snapshot.copyFrom(unit);
        }

    }

    /**
     * Single-contact variant of updateGroup: finds the global earliest contact, advances all units
     * to it or to the end of elapsed, and returns the time left.
     */
    public static int advanceAll(
            Unit head,
            int elapsed,
            boolean includeStatic) {
        int hitTime = 0x7fffffff;
        hitTime = findBestPair(head, elapsed, true, includeStatic, false);
        // Example: elapsed 1024 and hitTime 300 leave 724. With no contact, 1024 - 0x7fffffff is
        // negative, and left + hitTime wraps back to exactly 1024.
        int left = elapsed - hitTime;
        if (left < 0) {
            for (Unit unit = head; unit != null; unit = unit.next) {

                if (unit.delay != 0) {
                    // Units not delayed were already stepped for elapsed by findBestPair; delayed
                    // units need their own step here.
                    unit.scheduleStep(left + hitTime);
                }
                unit.integrate(left + hitTime);
                unit.updated = true;
            }

        } else {
            // A contact within the interval advances every unit by hitTime, recomputing steps
            // first since the search stepped them for the full interval.
            for (Unit unit = head; unit != null; unit = unit.next) {

                unit.scheduleStep(hitTime);
                unit.integrate(hitTime);
                unit.updated = true;
            }

            Unit first = pairFirst;
            Unit second = pairSecond;
            Engine.world.link(first, second);
            switch (second.kind) {
                case 1:
                    separateUnits(first, second);
                    break;

                case 2:
                    assignTarget(first, second);
                    break;

                case 8:
                    bounceOff(first, second);
                    break;

                case 16:
                    dampen(first, second);
                    break;

                case 32:
                    bounceOff(first, second);
                    break;

                case 64:
                    bounceOff(first, second);
                    break;

                default:
                    break;
            }
        }
        return left;
    }

    /**
     * Solves (a/2)t² + v t = distance for t with a = 196608 and returns v + a times the chosen
     * root shifted right by 8.
     */
    public static int computeOffset(int velocity, int distance) {
        int accel = 196608;
        int velocitySq = (int) ((long) velocity * (long) velocity >> 14);
        // lift is 2 × a × distance in fixed point: the product is shifted back by 14 and then
        // doubled via 32768 >> 14.
        int lift = (int) ((int) ((long) accel * (long) distance >> 14) * 32768L >> 14);
        int root = Engine.fixedSqrt(velocitySq + lift);
        int later = (int) (((long) (-velocity + root) << 28) / accel >> 14);
        int earlier = (int) (((long) (-velocity - root) << 28) / accel >> 14);
        // later is never below earlier, since root is non-negative; both negative means the target
        // lies behind, so 0 is returned.
        if (later < 0 && earlier < 0) {
            return 0;
        }
        if (later < 0) {
            later = earlier;
        }
        // The non-negative root is preferred; if only earlier were usable it would be taken
        // instead.
        return velocity + (int) ((long) (later >> 8) * (long) accel >> 14);
    }

    static {
        // The queue arrays hold seven slots, matching insertPair's cap of 7.
        neutralBuffer = new Unit[0];
        unitBuffer = new Unit[0];
        cellGrid = new Unit[24];
        fixedPoints = new Unit[12];
        distances = new int[7];
        pairs = new Unit[7][2];
        // The constructor already made this unit the head of the kind-128 list, so the assignment
        // stores the same object; kind 256 matches no constructor case, so centerPoint has no
        // vectors and no list.
        homeBase = new Unit(128, null);
        centerPoint = new Unit(256, null);
    }
}
