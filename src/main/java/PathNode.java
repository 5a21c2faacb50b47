/**
 * Builds chains of path candidates in 14-bit fixed point, where 16384 stands for one. Each node
 * points back to its parent and holds a position, a step vector, an accumulated cost, a weight and
 * a running length. The angle constructor starts a chain beside a unit's base. The other
 * constructors extend a parent in one of three ways: stepping to a unit, reflecting across one of
 * four edges, or passing through a contact point on a circle found by solvePosition. A cost of
 * Integer.MAX_VALUE marks a step that is ruled out.
 */
final class PathNode {
    Unit node;
    /**
     * Point this node reaches; the step constructors leave it null for kind 0 units.
     */
    int[] position;
    /**
     * Vector from the unit's reference point toward the point the step comes from; its length is
     * what each step adds to length.
     */
    int[] delta;
    PathNode parent;
    /**
     * Accumulated cost; Integer.MAX_VALUE marks a candidate priced out.
     */
    int cost;
    /**
     * Factor for this step alone, where 16384 means no loss.
     */
    int weight;
    /**
     * Bit set that grows along a chain, since each child ORs in its parent's bits.
     */
    int flags;
    int length;
    /**
     * Product of this weight and the parent's weight, or the weight itself for a root.
     */
    int score;

    public PathNode(Unit unit, int angle) {
        this.node = unit;
        this.flags = 5;
        // A root has no parent, so it starts at the fixed cost 4096, a quarter of one, with full
        // weight.
        this.cost = 4096;
        this.weight = 16384;
        // Puts the start point STEP away from the base, with x from the sine of the angle and y
        // from the sine of the quarter turn minus it.
        this.position = new int[]{this.node.base.x + (int) ((long) MathUtil.sine(angle) * Config.STEP + 8192 >> 14), this.node.base.y + (int) ((long) MathUtil.sine(MathUtil.QUARTER_TURN - angle) * Config.STEP + 8192 >> 14)};
        this.length = 0;
        this.score = this.weight;
    }

    public PathNode(Unit unit, PathNode parent) {
        this.node = unit;
        this.parent = parent;
        this.flags = 0;
        // Kinds 25 and 99 stand at their own coordinates with a fixed cost of 1638, about a tenth
        // of 16384, and no step vector.
        if (unit.kind == 25) {
            this.position = new int[]{this.node.x, this.node.y};
            this.delta = null;
            this.cost = 1638;
            this.weight = 16384;
        } else if (unit.kind == 99) {
            this.position = new int[]{this.node.x, this.node.y};
            this.delta = null;
            // Kind 99 keeps the given unit's coordinates but takes as node the Unit.units entry at
            // its index.
            this.node = Unit.units[unit.index];
            this.cost = 1638;
            this.weight = 16384;
        } else if (unit.kind == 0) {
            // Kind 0 records only the vector from its base to the parent's point and gets no
            // position.
            this.delta = new int[]{parent.position[0] - unit.base.x, parent.position[1] - unit.base.y};
            int dist = MathUtil.hypot(this.delta[0], this.delta[1]);
            // After a low-kind parent, the weight is the dot product of this step's unit direction
            // with the parent's offset from its position to its base divided by STEP. A direction
            // of (16384, 0) with an offset of (STEP, 0) gives 16384, and a perpendicular step
            // gives 0.
            if (parent.node.kind <= 15) {
                // Rounded division: shifting one extra bit, adding one and shifting back rounds
                // half up instead of truncating, and dist must be nonzero.
                int dirX = (int) (((long) this.delta[0] << 14 << 1) / dist + 1L) >> 1;
                int dirY = (int) (((long) this.delta[1] << 14 << 1) / dist + 1L) >> 1;
                this.weight = (int) ((long) dirX * ((int) (((long) (parent.node.base.x - parent.position[0]) << 14 << 1) / Config.STEP + 1L) >> 1) + 8192 >> 14);
                this.weight += (int) ((long) dirY * ((int) (((long) (parent.node.base.y - parent.position[1]) << 14 << 1) / Config.STEP + 1L) >> 1) + 8192 >> 14);
                // Zero weight would divide by zero in the cost below, so that step is priced out
                // instead.
                if (this.weight == 0) {
                    this.cost = Integer.MAX_VALUE;
                } else {
                    this.cost = parent.cost;
                    // Divides the parent's cost by SPEED and then by the weight, so a weaker
                    // alignment raises the cost before the distance term is added.
                    this.cost = (int) (((long) ((int) (((long) this.cost << 14 << 1) / Config.SPEED + 1L) >> 1) << 14 << 1) / this.weight + 1L) >> 1;
                    this.cost += (int) ((long) dist * Config.COST_SCALE + 8192 >> 14);
                }
            } else {
                // Any other parent passes on full weight, and only the distance scaled by
                // COST_SCALE is added.
                this.weight = 16384;
                this.cost = parent.cost + (int) ((long) dist * Config.COST_SCALE + 8192 >> 14);
            }
        } else if (unit.kind <= 15) {
            this.delta = new int[]{parent.position[0] - unit.base.x, parent.position[1] - unit.base.y};
            int dist = MathUtil.hypot(this.delta[0], this.delta[1]);
            // Q14 reciprocal of dist, reused for both coordinates.
            int inverse = (int) (((long) 16384 << 14 << 1) / dist + 1L) >> 1;
            this.position = new int[2];
            // Subtracting the scaled vector puts the position STEP from the base on the side away
            // from the parent's point.
            this.position[0] = unit.base.x - (int) ((long) (int) ((long) this.delta[0] * Config.STEP + 8192 >> 14) * inverse + 8192 >> 14);
            this.position[1] = unit.base.y - (int) ((long) (int) ((long) this.delta[1] * Config.STEP + 8192 >> 14) * inverse + 8192 >> 14);
            if (parent.node.kind <= 15) {
                int dirX = (int) (((long) this.delta[0] << 14 << 1) / dist + 1L) >> 1;
                int dirY = (int) (((long) this.delta[1] << 14 << 1) / dist + 1L) >> 1;
                this.weight = (int) ((long) dirX * ((int) (((long) (parent.node.base.x - parent.position[0]) << 14 << 1) / Config.STEP + 1L) >> 1) + 8192 >> 14);
                this.weight += (int) ((long) dirY * ((int) (((long) (parent.node.base.y - parent.position[1]) << 14 << 1) / Config.STEP + 1L) >> 1) + 8192 >> 14);
                if (this.weight == 0) {
                    this.cost = Integer.MAX_VALUE;
                } else {
                    this.cost = parent.cost;
                    this.cost = (int) (((long) ((int) (((long) this.cost << 14 << 1) / Config.SPEED + 1L) >> 1) << 14 << 1) / this.weight + 1L) >> 1;
                    this.cost += (int) ((long) dist * Config.COST_SCALE + 8192 >> 14);
                }
            } else {
                this.weight = 16384;
                this.cost = parent.cost + (int) ((long) dist * Config.COST_SCALE + 8192 >> 14);
            }
        }
        // A child inherits its parent's flag bits and adds this step to the length. It also
        // multiplies the two weights, so weights of 16384 and 8192 give a score of 8192.
        if (parent != null) {
            this.flags |= parent.flags;
            this.length = parent.length + MathUtil.hypot(this.delta[0], this.delta[1]);
            this.score = (int) ((long) this.weight * parent.weight + 8192 >> 14);
            return;
        }
        this.length = 0;
        this.score = this.weight;
    }

    public PathNode(Unit unit, PathNode parent, int side) {
        this.node = unit;
        this.parent = parent;
        this.flags = 1;
        // Reflects toward the parent's base when it has one, otherwise toward the parent unit
        // itself.
        Unit target = parent.node.base == null ? parent.node : parent.node.base;
        int mirrorX;
        int mirrorY;
        int targetX;
        int targetY;
        // Mirror the parent's position and its target across the chosen edge
        if (side == 0) {
            // Reflecting p across an edge e gives 2e - p, so an edge of 100 and a p of 30 give a
            // mirror of 170.
            int edge = Config.LEFT + Config.MARGIN;
            mirrorX = (edge << 1) - parent.position[0];
            mirrorY = parent.position[1];
            targetX = (edge << 1) - target.x;
            targetY = target.y;
        } else if (side == 1) {
            int edge = Config.RIGHT - Config.MARGIN;
            mirrorX = (edge << 1) - parent.position[0];
            mirrorY = parent.position[1];
            targetX = (edge << 1) - target.x;
            targetY = target.y;
        } else if (side == 2) {
            // The top and bottom bounds are negated before reflecting, so the vertical edges use
            // the opposite sign of their Config values.
            int edge = -(Config.TOP + Config.MARGIN);
            mirrorX = parent.position[0];
            mirrorY = (edge << 1) - parent.position[1];
            targetX = target.x;
            targetY = (edge << 1) - target.y;
        } else {
            int edge = -(Config.BOTTOM - Config.MARGIN);
            mirrorX = parent.position[0];
            mirrorY = (edge << 1) - parent.position[1];
            targetX = target.x;
            targetY = (edge << 1) - target.y;
        }
        if (unit.kind == 0) {
            // As in the plain step, kind 0 keeps only the vector and gets no position.
            this.delta = new int[]{mirrorX - unit.base.x, mirrorY - unit.base.y};
        } else if (unit.kind <= 15) {
            this.delta = new int[]{mirrorX - unit.base.x, mirrorY - unit.base.y};
            int inverse = (int) (((long) 16384 << 14 << 1) / MathUtil.hypot(this.delta[0], this.delta[1]) + 1L) >> 1;
            this.position = new int[]{unit.base.x - (int) ((long) (int) ((long) this.delta[0] * Config.STEP + 8192 >> 14) * inverse + 8192 >> 14), unit.base.y - (int) ((long) (int) ((long) this.delta[1] * Config.STEP + 8192 >> 14) * inverse + 8192 >> 14)};
        }
        int dist = MathUtil.hypot(this.delta[0], this.delta[1]);
        if (parent.node.kind <= 15) {
            int dirX = (int) (((long) this.delta[0] << 14 << 1) / dist + 1L) >> 1;
            int dirY = (int) (((long) this.delta[1] << 14 << 1) / dist + 1L) >> 1;
            // The weight uses the mirrored offset from parent to target, so the whole dot product
            // is taken in reflected space.
            this.weight = (int) ((long) dirX * ((int) (((long) (targetX - mirrorX) << 14 << 1) / Config.STEP + 1L) >> 1) + 8192 >> 14);
            this.weight += (int) ((long) dirY * ((int) (((long) (targetY - mirrorY) << 14 << 1) / Config.STEP + 1L) >> 1) + 8192 >> 14);
            if (this.weight == 0) {
                this.cost = Integer.MAX_VALUE;
            } else {
                this.cost = parent.cost;
                this.cost = (int) (((long) ((int) (((long) this.cost << 14 << 1) / Config.SPEED + 1L) >> 1) << 14 << 1) / this.weight + 1L) >> 1;
                // A reflected step pays TURN_PENALTY on top of the distance term.
                this.cost += (int) ((long) dist * Config.COST_SCALE + 8192 >> 14) + Config.TURN_PENALTY;
            }
        } else {
            this.weight = 16384;
            this.cost = parent.cost + (int) ((long) dist * Config.COST_SCALE + 8192 >> 14) + Config.TURN_PENALTY;
        }
        if (parent != null) {
            this.flags |= parent.flags;
            this.length = parent.length + MathUtil.hypot(this.delta[0], this.delta[1]);
            this.score = (int) ((long) this.weight * parent.weight + 8192 >> 14);
            return;
        }
        this.length = 0;
        this.score = this.weight;
    }

    public PathNode(Unit unit, PathNode parent, Unit target) {
        this.node = unit;
        this.parent = parent;
        this.flags = 4;
        // The target and the unit are both replaced by their bases when present, so all the
        // geometry below works on base coordinates, while node keeps the unit as given.
        if (target.base != null) {
            target = target.base;
        }
        if (unit.base != null) {
            unit = unit.base;
        }
        int radius;
        // Low-kind targets are circled at radius STEP, and anything else at MARGIN plus OUTER.
        if (target.kind <= 15) {
            radius = Config.STEP;
        } else {
            radius = Config.MARGIN + Config.OUTER;
        }
        int[] contact = solvePosition(unit, target, parent.position, radius);
        this.delta = new int[]{contact[0] - unit.x, contact[1] - unit.y};
        int dist = MathUtil.hypot(this.delta[0], this.delta[1]);
        int dirX = (int) (((long) this.delta[0] << 14 << 1) / dist + 1L) >> 1;
        int dirY = (int) (((long) this.delta[1] << 14 << 1) / dist + 1L) >> 1;
        // bounce is the dot product of the step direction with the unit vector from the contact to
        // the target centre; 16384 means the step heads straight at the centre.
        int bounce = (int) ((long) dirX * ((int) (((long) (target.x - contact[0]) << 14 << 1) / radius + 1L) >> 1) + 8192 >> 14)
                + (int) ((long) dirY * ((int) (((long) (target.y - contact[1]) << 14 << 1) / radius + 1L) >> 1) + 8192 >> 14);
        // Length of the leg from the parent's point to the contact, charged separately from dist.
        int remaining = MathUtil.hypot(parent.position[0] - contact[0], parent.position[1] - contact[1]);
        this.position = new int[]{unit.x - (int) ((long) dirX * Config.STEP + 8192 >> 14), unit.y - (int) ((long) dirY * Config.STEP + 8192 >> 14)};
        if (parent.node.kind <= 15) {
            this.weight = (int) ((long) dirX * ((int) (((long) (parent.node.base.x - parent.position[0]) << 14 << 1) / Config.STEP + 1L) >> 1) + 8192 >> 14);
            this.weight += (int) ((long) dirY * ((int) (((long) (parent.node.base.y - parent.position[1]) << 14 << 1) / Config.STEP + 1L) >> 1) + 8192 >> 14);
            // A negative weight is rejected here too, and the early return leaves delta unscaled
            // and length and score at zero.
            if (this.weight <= 0) {
                this.cost = Integer.MAX_VALUE;
                return;
            }
            this.cost = (int) (((long) ((int) (((long) parent.cost << 14 << 1) / Config.SPEED + 1L) >> 1) << 14 << 1) / this.weight + 1L) >> 1;
            int currentWeight = this.weight;
            // Keeps the smaller of the alignment weight and bounce.
            this.weight = bounce < currentWeight ? bounce : currentWeight;
        } else {
            this.weight = bounce;
            this.cost = parent.cost;
        }
        this.cost = (int) ((long) remaining * Config.COST_SCALE + 8192 >> 14) + this.cost;
        // Kind 27 targets divide the cost by 16384 minus BLEND. Other targets divide by SPEED and
        // then by 16384 minus bounce, which is why a bounce of 16384 is priced out rather than
        // divided by.
        if (target.kind == 27) {
            this.cost = (int) ((long) dist * Config.COST_SCALE + 8192 >> 14) + ((int) (((long) this.cost << 14 << 1) / (16384 - Config.BLEND) + 1L) >> 1);
        } else if (bounce == 16384) {
            this.cost = Integer.MAX_VALUE;
        } else {
            this.cost = (int) ((long) dist * Config.COST_SCALE + 8192 >> 14) + ((int) (((long) ((int) (((long) this.cost << 14 << 1) / Config.SPEED + 1L)
                    >> 1) << 14 << 1) / (16384 - bounce) + 1L) >> 1);
        }
        // Stretches delta by (dist + remaining) / dist so it spans both legs; a dist of 100 and a
        // remaining of 50 give a scale of 24576, turning (60, 80) into (90, 120).
        int scale = (int) (((long) (dist + remaining) << 14 << 1) / dist + 1L) >> 1;
        this.delta[0] = (int) ((long) this.delta[0] * scale + 8192 >> 14);
        this.delta[1] = (int) ((long) this.delta[1] * scale + 8192 >> 14);
        if (parent != null) {
            this.flags |= parent.flags;
            // Adds both leg lengths directly instead of measuring the stretched vector.
            this.length = parent.length + dist + remaining;
            this.score = (int) ((long) this.weight * parent.weight + 8192 >> 14);
            return;
        }
        this.length = 0;
        this.score = this.weight;
    }

    // Bisects the blend between the two angles until the point on the circle lines up with both
    private static int[] solvePosition(Unit unit, Unit center, int[] point, int radius) {
        int offsetX = unit.x - center.x;
        int offsetY = unit.y - center.y;
        int dist = MathUtil.hypot(offsetX, offsetY);
        // Angle of the unit around the centre, taken from its normalized offset; the unit must not
        // sit on the centre.
        int unitAngle = MathUtil.atan2((int) (((long) offsetY << 14 << 1) / dist + 1L) >> 1, (int) (((long) offsetX << 14 << 1) / dist + 1L) >> 1);
        int pointX = point[0] - center.x;
        int pointY = point[1] - center.y;
        int pointDist = MathUtil.hypot(pointX, pointY);
        int pointAngle = MathUtil.atan2((int) (((long) pointY << 14 << 1) / pointDist + 1L) >> 1, (int) (((long) pointX << 14 << 1) / pointDist + 1L) >> 1);
        // Wraps both angles so that values above 8192 become negative, which puts them in one
        // signed range before they are compared.
        if (unitAngle > 8192) {
            unitAngle -= 16384;
        }
        if (pointAngle > 8192) {
            pointAngle -= 16384;
        }
        int blend = 8192;
        int low = 0;
        int high = 16384;
        int iterations = 0;
        int difference;
        int direction;
        // direction is the sign of the shorter angular way from unitAngle to pointAngle, flipped
        // when the raw difference exceeds 8192 and the short way wraps around.
        if (((difference = unitAngle - pointAngle) < 0 ? -difference : difference) <= 8192) {
            direction = unitAngle < pointAngle ? 1 : -1;
        } else {
            direction = pointAngle < unitAngle ? 1 : -1;
        }
        int contactX;
        int contactY;
        int error;
        do {
            int angle = FixedMath.blendAngleWeighted(unitAngle, pointAngle, blend);
            // Candidate contact on the circle at the blended angle, relative to the centre, with x
            // from the cosine and y from the sine.
            contactX = (int) ((long) radius * MathUtil.sine(MathUtil.QUARTER_TURN - angle) + 8192 >> 14);
            contactY = (int) ((long) radius * MathUtil.sine(angle) + 8192 >> 14);
            int toUnitX = offsetX - contactX;
            int toUnitY = offsetY - contactY;
            int toUnitDist = MathUtil.hypot(toUnitX, toUnitY);
            int toUnitDirX = (int) (((long) toUnitX << 14 << 1) / toUnitDist + 1L) >> 1;
            int toUnitAngle = MathUtil.atan2((int) (((long) toUnitY << 14 << 1) / toUnitDist + 1L) >> 1, toUnitDirX);
            int toPointX = pointX - contactX;
            int toPointY = pointY - contactY;
            int toPointDist = MathUtil.hypot(toPointX, toPointY);
            int toPointDirX = (int) (((long) toPointX << 14 << 1) / toPointDist + 1L) >> 1;
            int toPointAngle = MathUtil.atan2((int) (((long) toPointY << 14 << 1) / toPointDist + 1L) >> 1, toPointDirX);
            if (toUnitAngle > 8192) {
                toUnitAngle -= 16384;
            }
            if (toPointAngle > 8192) {
                toPointAngle -= 16384;
            }
            // error is how far the even blend of the directions from the contact to the unit and
            // to the point lies from the candidate angle, wrapped into -8192 to 8192.
            if ((error = FixedMath.blendAngleWeighted(toUnitAngle, toPointAngle, 8192) - angle) > 8192) {
                error -= 16384;
            }
            if (error < -8192) {
                error += 16384;
            }
            // error signed against direction moves either the upper or the lower bound, halving
            // the interval, and zero error moves neither and ends the loop.
            if (error * direction < 0) {
                high = blend;
            } else if (error * direction > 0) {
                low = blend;
            }
            blend = low + high >> 1;
            iterations++;
        } while (error != 0 && iterations < 14);
        // Converts the contact from centre-relative to world coordinates.
        return new int[]{center.x + contactX, center.y + contactY};
    }
}
