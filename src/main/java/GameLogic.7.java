/**
 * Builds and queries the level's runtime objects from packed binary tables, all held in static
 * GameScreen fields. loadTables parses 138 resources into cellGrid, allocates the fixed-size
 * sprite arrays, then calls initSlots row by row so that each row's type picks which array or
 * linked list the new sprite joins. Actors of types 0 to 15 are chained through next, starting at
 * effectSet, with enemySet pointing at the type-0 actor. checkState walks that chain and uses
 * getHitType's screen-space tests against the rectangle and circle defined by cameraX, cameraY and
 * the timer fields. resetState2 zeroes the per-run globals and actor vectors without rebuilding
 * the tables.
 */
public final class GameLogic extends GameScreen {

    // 1 when the hit type of the chosen actor (any actor for -1) matches the expected one, else 2
    private static int checkState(int actorType, int expected) {
        // result ends as 1 or 2, never 0. hit keeps -2 when no actor qualifies, so a missing actor
        // counts as "nothing hit".
        int result = 0;
        int hit = -2;
        Sprite2 sprite = GameScreen.enemySet;

        // The walk starts at enemySet, not at the list head, and ends at null or at the first
        // sprite whose type is above 15.
        while(sprite != null && sprite.type <= 15) {
            // With -1 the first actor that scores any hit wins. Otherwise only the first actor of
            // that exact type is tested, and the walk stops there even when it scores -2.
            if (actorType == -1) {
                if ((hit = getHitType(sprite)) != -2) {
                    break;
                }
            } else if (sprite.type == actorType) {
                hit = getHitType(sprite);
                break;
            }

            sprite = sprite.next;
        }

        // Expected -2 asks for no hit, -1 for any hit, and 0, 1 or 2 for that exact hit type. For
        // example, actorType -1 with expected -1 and a sprite scoring 0 gives 1.
        boolean matched = false;
        switch(expected) {
            case -2:
                if (hit == -2) {
                    result = 1;
                    matched = true;
                }
                break;
            case -1:
                if (hit != -2) {
                    result = 1;
                    matched = true;
                }
                break;
            case 0:
                if (hit == 0) {
                    result = 1;
                    matched = true;
                }
                break;
            case 1:
                if (hit == 1) {
                    result = 1;
                    matched = true;
                }
                break;
            case 2:
                if (hit == 2) {
                    result = 1;
                    matched = true;
                }
                break;
            default:
                break;
        }

        // Any expected value outside -2..2 falls to default and always yields 2.
        if (!matched) {
            result = 2;
        }

        return result;
    }

    // 2 inside the circle, 1 inside the inner rectangle, 0 inside the outer rectangle, -2 elsewhere
    private static int getHitType(Sprite2 sprite) {
        // Projects world to screen with a 14-bit fixed-point product that is rounded twice, adding
        // 8192 (half of 1<<14) before each shift. The x axis is negated and shifted by phase.
        // initSlots and loadTables use the same formula for screenX and screenY.
        int x = 320 - (((int)((long)-sprite.worldX * Drawable.fixedScale + 8192 >> 14) + 8192 >> 14) - GameScreen.phase) + 6;
        int y = ((int)((long)sprite.worldY * Drawable.fixedScale + 8192 >> 14) + 8192 >> 14) - 82 + 98;
        // The outer rectangle's corner is projected from cameraY for x and cameraX for y, with
        // width timerSix and height timerSeven.
        int left = 320 - (((int)((long)-GameScreen.cameraY * Drawable.fixedScale + 8192 >> 14) + 8192 >> 14) - GameScreen.phase) + 6;
        int top = ((int)((long)GameScreen.cameraX * Drawable.fixedScale + 8192 >> 14) + 8192 >> 14) - 82 + 98;
        // The inner rectangle is centred in the outer one by half the size difference. For
        // example, timerSix 40 and timerEight 20 place innerLeft at left + 10.
        int innerLeft = left + (GameScreen.timerSix - GameScreen.timerEight >> 1);
        int innerTop = top + (GameScreen.timerSeven - GameScreen.timerNine >> 1);
        // The circle centre is measured back from the outer rectangle's right and bottom edges by
        // timerTen and timerEleven, with radius timerTwelve.
        int centerX = left + GameScreen.timerSix - GameScreen.timerTen;
        int centerY = top + GameScreen.timerSeven - GameScreen.timerEleven;
        int radius = GameScreen.timerTwelve;
        int diff;
        int dx = (diff = x - centerX) < 0 ? -diff : diff;
        int dy = (diff = y - centerY) < 0 ? -diff : diff;

        // The circle is tested first, so a point inside both circle and rectangles reports 2. The
        // comparison is strict, so a distance equal to the radius falls through to the rectangle
        // tests.
        if (Engine.sqrt(dx * dx + dy * dy) < radius) {
            return 2;
        } else {
            // The inner rectangle is tested before the outer one, so 1 takes precedence over 0.
            if (isInsideRect(x, y, innerLeft, innerTop, innerLeft + GameScreen.timerEight, innerTop + GameScreen.timerNine)) {
                return 1;
            } else {
                return isInsideRect(x, y, left, top, left + GameScreen.timerSix, top + GameScreen.timerSeven) ? 0 : -2;
            }
        }
    }


    /**
     * Must run before initSlots users and resetState2, since it allocates actorList, the sprite
     * arrays and cellGrid, which those read.
     */
    static void loadTables() {
        Engine.log("/10");
        // Each table becomes an array of variable-length short records. Records are counted in a
        // first pass so the outer array can be sized exactly before a second pass fills it.
        GameScreen.cellGrid = new short[138][][];

        int table;
        for(table = 0; table < 138; ++table) {
            int index = table;
            byte[] data = Engine.loadResource(table);
            int offset = 0;
            int count = 0;

            short[][] cells;
            // A record is 8 bytes plus 2 per extra value, and the count byte sits at record offset
            // 7. For example, a count of 3 makes a 14-byte record. Parsing stops once fewer than
            // two bytes remain, so a single trailing byte is ignored.
            for(GameScreen.cellGrid[index] = null; offset < data.length - 1; ++count) {
                offset += 7;
                offset = offset + 2 * (data[offset] & 255) + 1;
            }

            // Assigned to cellGrid before filling, so the rows are written straight into the
            // shared grid.
            GameScreen.cellGrid[index] = cells = new short[count][];
            offset = 0;
            count = 0;

            while(true) {
                if (offset >= data.length - 1) {
                    break;
                }

                // Sized 3 + count + 1, so the last slot is never written and stays 0. For count 3
                // the row has 7 shorts and only indices 0..5 are filled.
                cells[count] = new short[3 + (data[offset + 7] & 255) + 1];
                // Slot 0 holds byte 0. Bytes 1 and 2 are skipped, and slots 1 and 2 take
                // little-endian 16-bit values from bytes 3-4 and 5-6, which initSlots uses as x
                // and y.
                cells[count][0] = (short)(data[offset++] & 255);
                offset += 2;
                cells[count][1] = (short)((data[offset++] & 255) | ((data[offset++] & 255) << 8));
                cells[count][2] = (short)((data[offset++] & 255) | ((data[offset++] & 255) << 8));
                // Read as a signed byte here, while the row was sized with the unsigned value.
                byte extra = data[offset++];

                for(int i = 0; i < extra; ++i) {
                    cells[count][i + 3] = (short)((data[offset++] & 255) | ((data[offset++] & 255) << 8));
                }

                ++count;
            }
        }
        // The renderer is initialised only after all tables are parsed, and before any
        // SpriteRenderer is created for the player.
        Engine.initRenderer();
        GameScreen.nodeArrayTwo = new Sprite2[6];
        GameScreen.nodeArrayThree = new Sprite2[8];
        GameScreen.actorList = new Sprite2[16];
        Sprite2.sprites = new Sprite2[24];
        Sprite2.tiles = new Sprite2[0];
        Sprite2.hudSprites = new Sprite2[0];
        Sprite2.effectSprites = new Sprite2[12];

        // The build order fixes array positions. Table 0 rows 0-5 fill nodeArrayTwo, table 0 rows
        // 6-13 fill nodeArrayThree, table 1 rows 0-24 form the type-26 chain, and table 4 rows
        // 0-15 become actors 0 to 15 in actorList.
        for(table = 0; table < 6; ++table) {
            initSlots(0, table, 25);
        }

        for(table = 6; table < 14; ++table) {
            initSlots(0, table, 99);
        }

        for(table = 0; table < 25; ++table) {
            initSlots(1, table, 26);
        }

        // Actor types match row indices, so actorList[type] and the list order follow the row
        // order, and the type-0 actor heads the chain.
        for (table = 0; table < 16; ++table) {
            initSlots(4, table, 0 + table);
        }

        // Created directly rather than from a table row, and kept out of the actor list.
        GameScreen.bossSet = new Sprite2(512);
        GameScreen.bossSet.type = 24;

        GameScreen.playerSet = new Sprite2(512);
        GameScreen.playerSet.type = 66;
        GameScreen.playerSet.mode = 2;
        GameScreen.playerSet.id = 66;
        // Same projection as getHitType, applied to the constant world point (-600<<14, 270<<14).
        GameScreen.playerSet.screenX = 320 - (((int)((long)-(-600 << 14) * Drawable.fixedScale + (1 << (14 - 1)) >> 14) + (1 << (14 - 1)) >> 14) - GameScreen.phase) + 6;
        GameScreen.playerSet.screenY = ((int)((long)(270 << 14) * Drawable.fixedScale + (1 << (14 - 1)) >> 14) + (1 << (14 - 1)) >> 14) - 82 + 98;
        GameScreen.playerSet.renderer = new SpriteRenderer(GameScreen.mainPanel);
        GameScreen.playerSet.renderer.setFrame(0);
        GameScreen.playerSet.renderer.flags |= 65536;

        // Clearing these after the build makes the next initSlots pass start a fresh actor list
        // and a fresh type-26 chain.
        GameScreen.lastSprite = null;
        GameScreen.cellIndex = null;
    }

    /**
     * Reads world x and y from slots 1 and 2 of the row and negates y. The type argument, not the
     * row's data, chooses the branch.
     */
    private static void initSlots(int table, int index, int type) {
        short x = GameScreen.cellGrid[table][index][1];
        short y = GameScreen.cellGrid[table][index][2];
        Sprite2 actor = null;

        if (type == 25) {
            Sprite2 node;
            (node = new Sprite2(2)).type = type;
            node.setPosition(x << ArrayUtil.fixedShift, -y << ArrayUtil.fixedShift);
            short offsetX = GameScreen.cellGrid[table][index][8];
            short offsetY = GameScreen.cellGrid[table][index][9];
            // pos is the row point plus an offset taken from slots 8 and 9, so type-25 rows need
            // at least seven extra values.
            ArrayUtil.set(node.pos, x + offsetX << ArrayUtil.fixedShift, -(y + offsetY) << ArrayUtil.fixedShift);
            GameScreen.nodeArrayTwo[index] = node;
            node.screenX = 320 - (((int)((long)-node.worldX * Drawable.fixedScale + (1 << (14 - 1)) >> 14) + (1 << (14 - 1)) >> 14) - GameScreen.phase) + 6;
            node.screenY = ((int)((long)node.worldY * Drawable.fixedScale + (1 << (14 - 1)) >> 14) + (1 << (14 - 1)) >> 14) - 82 + 98;
        } else if (type == 26) {
            // Each type-26 row links back to the previous row's point in cellIndex. The first row
            // of a chain makes no node and only records its point.
            if (GameScreen.cellIndex != null) {
                Sprite2 node;
                (node = new Sprite2(8)).type = type;
                ArrayUtil.copy(node.pos, GameScreen.cellIndex);
                ArrayUtil.set(node.offset, x << ArrayUtil.fixedShift, -y << ArrayUtil.fixedShift);
                // cellX counts every row, including the first. With counters starting at zero, 25
                // rows give 24 nodes. The six with cellX 1, 5, 9, 13, 17 and 21 go to
                // sprites[18..23] as movable, layered nodes, and the other 18 fill sprites[0..17].
                if (GameScreen.cellX % 4 == 1) {
                    Sprite2.sprites[18 + GameScreen.cellY++] = node;
                    node.movable = true;
                    switch(GameScreen.cellX) {
                        case 1:
                            node.layer = 1;
                            break;
                        case 5:
                        case 9:
                            node.layer = 2;
                            break;
                        case 13:
                            node.layer = 3;
                            break;
                        case 17:
                        case 21:
                            node.layer = 0;
                            break;
                        default:
                            break;
                    }
                } else {
                    Sprite2.sprites[GameScreen.cellW++] = node;
                }

                // velocity starts as offset minus the previous point, goes through
                // ArrayUtil.normalize, and is then copied into dir, which is clamped.
                ArrayUtil.set(node.velocity, (int)(node.offset[0] - GameScreen.cellIndex[0]), (int)(node.offset[1] - GameScreen.cellIndex[1]));
                ArrayUtil.normalize(node.velocity);
                ArrayUtil.copy(node.dir, node.velocity);
                ArrayUtil.clampVec(node.dir);
            }

            ++GameScreen.cellX;
            // Rows whose slot 7 has bit value 2 clear also get an effect sprite, and effectSprites
            // holds at most 12.
            if ((GameScreen.cellGrid[table][index][7] & 2) == 0) {
                Sprite2 effect;
                (effect = new Sprite2(16)).type = type;
                effect.setPosition(x << ArrayUtil.fixedShift, -y << ArrayUtil.fixedShift);
                Sprite2.effectSprites[GameScreen.cellH++] = effect;
            }

            // Stored last so the next row's node takes this row's point as its pos.
            GameScreen.cellIndex = ArrayUtil.makeVec(x << ArrayUtil.fixedShift, -y << ArrayUtil.fixedShift);
        } else if (type == 27) {
            Sprite2 node;
            (node = new Sprite2(1024)).type = type;
            node.setPosition(x << 14, -y << 14);
            node.screenX = 320 - (((int)((long)-node.worldX * Drawable.fixedScale + (1 << (14 - 1)) >> 14) + (1 << (14 - 1)) >> 14) - GameScreen.phase) + 6;
            node.screenY = ((int)((long)node.worldY * Drawable.fixedScale + (1 << (14 - 1)) >> 14) + (1 << (14 - 1)) >> 14) - 82 + 98;
            GameScreen.spriteSetD[GameScreen.countD++] = node;
        } else if (type == 28) {
            Sprite2 node;
            (node = new Sprite2(8192)).type = type;
            node.setPosition(x << 14, -y << 14);
            node.screenX = 320 - (((int)((long)-node.worldX * Drawable.fixedScale + (1 << (14 - 1)) >> 14) + (1 << (14 - 1)) >> 14) - GameScreen.phase) + 6;
            node.screenY = ((int)((long)node.worldY * Drawable.fixedScale + (1 << (14 - 1)) >> 14) + (1 << (14 - 1)) >> 14) - 82 + 98;
            GameScreen.spriteSetE[GameScreen.countE++] = node;
        } else {
            Sprite2 node;
            // Actors keep their world point in pos, and their frame comes from slot 3, mirrored
            // into shape.frame.
            if (type >= 0 && type <= 15) {
                actor = new Sprite2(1);
                actor.setPosition(x << 14, -y << 14);
                ArrayUtil.set(actor.pos, x << 14, -y << 14);
                actor.screenX = 320 - (((int)((long)-actor.worldX * Drawable.fixedScale + (1 << (14 - 1)) >> 14) + (1 << (14 - 1)) >> 14) - GameScreen.phase) + 6;
                actor.screenY = ((int)((long)actor.worldY * Drawable.fixedScale + (1 << (14 - 1)) >> 14) + (1 << (14 - 1)) >> 14) - 82 + 98;
                actor.state = 0;
                actor.mode = 1;
                actor.type = type;
                actor.frame = GameScreen.cellGrid[table][index][3];
                actor.shape.frame = actor.frame;
                actor.id = type;
                actor.visible = true;
                // active is set true and then false, so a freshly built actor ends inactive.
                // resetState2 later sets it true.
                actor.active = true;
                actor.flipX = false;
                actor.flipY = false;
                actor.active = false;
                actor.owner = null;
                GameScreen.actorList[type] = actor;
            } else if (type == 99) {
                (node = new Sprite2(2048)).type = type;
                node.setPosition(x << 14, -y << 14);
                node.screenX = 320 - (((int)((long)-node.worldX * Drawable.fixedScale + (1 << (14 - 1)) >> 14) + (1 << (14 - 1)) >> 14) - GameScreen.phase) + 6;
                node.screenY = ((int)((long)node.worldY * Drawable.fixedScale + (1 << (14 - 1)) >> 14) + (1 << (14 - 1)) >> 14) - 82 + 98;
                // pos stores the world coordinates in swapped order, y first.
                node.pos[0] = node.worldY;
                node.pos[1] = node.worldX;
                node.frame = Config.frameTable[GameScreen.countC2];
                // countC2 indexes both Config.frameTable and nodeArrayThree, so the eight type-99
                // rows take the first eight frame entries in row order. The early return keeps
                // these nodes off the actor list.
                GameScreen.nodeArrayThree[GameScreen.countC2++] = node;
                return;
            }

            // append the actor to the linked list
            if (GameScreen.lastSprite == null) {
                // The first appended actor becomes effectSet, the head of the chain that
                // checkState reaches through enemySet.
                GameScreen.effectSet = actor;
                GameScreen.lastSprite = actor;
                actor.next = null;
            } else {
                GameScreen.lastSprite.next = actor;
                actor.next = null;
                GameScreen.lastSprite = actor;
            }

            // Only types 0 and 8 get named shortcuts into the chain.
            switch(type) {
                case 0:
                    GameScreen.enemySet = actor;
                    break;
                case 8:
                    GameScreen.itemSet = actor;
            }
        }

    }

    /**
     * Resets per-run state while keeping the parsed tables and the allocated sprite objects. The
     * sentinels -1 in indexPair, pairArray, indexArray and pendingSide mark "none".
     */
    static void resetState2() {
        GameScreen.indexPair[0] = -1;
        GameScreen.indexPair[1] = -1;

        GameScreen.finishReached = false;
        GameScreen.finishedMask = 0;
        GameScreen.lastEventCode = -1;
        GameScreen.frameDelay = 1;
        GameScreen.cameraDirty = false;
        GameScreen.cameraTarget = null;
        GameScreen.targetNode = null;
        GameScreen.cameraEnabled = false;
        GameScreen.extraX = 0;
        GameScreen.extraY = 0;
        GameScreen.flagA = false;
        GameScreen.flagB = false;
        GameScreen.sideChangeAllowed = false;
        GameScreen.sideChangeBlocked = false;
        GameScreen.wrongWayFlag = false;
        GameScreen.restartPending = false;
        GameScreen.restartAllowed = false;
        GameScreen.flagI = false;
        GameScreen.headingDirty = false;
        GameScreen.targetX = 0;
        GameScreen.targetY = 0;
        GameScreen.cameraX2 = 0;
        GameScreen.cameraY3 = 0;
        GameScreen.focusX = 0;
        GameScreen.focusY = 0;
        GameScreen.activeSide = 0;
        GameScreen.lastSide = 0;
        GameScreen.idleFrames = 0;
        GameScreen.idleCount = 0;
        GameScreen.ticks = 0;
        GameScreen.headingStep = 0;

        // The loop ends only when queueCount reaches zero, so each handleMenuState(0) call has to
        // lower it.
        while (GameScreen.queueCount > 0) {
            GameLogic.handleMenuState(0);
        }
        for (int i = 0; i < GameScreen.pointArrayEight.length; i++) {
            GameScreen.pointArrayEight[i] = 0;
        }

        GameScreen.maxWidth = 0;
        GameScreen.curLevel = 0;
        GameScreen.inverseMask = 0;
        GameScreen.bonusA = 0;
        GameScreen.bonusB = 0;
        GameScreen.boostCharge = 0;
        GameScreen.menuFlags = 0;
        GameScreen.flagsB = 0;
        GameScreen.finishedMask = 0;
        GameScreen.penaltyCount = 0;
        GameScreen.extraA = 0;
        GameScreen.flagC = false;
        GameScreen.flagD = false;
        GameScreen.extraB = 0;
        GameScreen.extraC = 0;
        GameScreen.extraD = 0;
        GameScreen.tickCount = 0;
        GameScreen.cooldownB = 0;
        GameScreen.slowdownTimer = 0;

        if (GameScreen.slotArray != null) {
            for (int i = 0; i < GameScreen.slotArray.length; i++) {
                GameScreen.slotArray[i] = 0;
            }
        }
        if (GameScreen.slotArrayTwo != null) {
            for (int i = 0; i < GameScreen.slotArrayTwo.length; i++) {
                GameScreen.slotArrayTwo[i] = 0;
            }
        }
        if (GameScreen.nodeRefs != null) {
            for (int i = 0; i < GameScreen.nodeRefs.length; i++) {
                GameScreen.nodeRefs[i] = null;
            }
        }
        // Each nodeGrid row is assumed to have at least two entries.
        if (GameScreen.nodeGrid != null) {
            for (int i = 0; i < GameScreen.nodeGrid.length; i++) {
                GameScreen.nodeGrid[i][0] = null;
                GameScreen.nodeGrid[i][1] = null;
            }
        }

        // actor list
        if (GameScreen.actorList != null) {
            // actorList is fixed at 16 entries. Empty slots are skipped, and dir is null-checked
            // while the other vectors are not.
            for (int i = 0; i < 16; i++) {
                Sprite2 sp = GameScreen.actorList[i];
                if (sp == null) {
                    continue;
                }

                ArrayUtil.set(sp.pos, 0, 0);
                ArrayUtil.set(sp.offset, 0, 0);
                ArrayUtil.set(sp.velocity, 0, 0);
                ArrayUtil.set(sp.accel, 0, 0);
                ArrayUtil.set(sp.accel2, 0, 0);
                if (sp.dir != null) {
                    ArrayUtil.set(sp.dir, 0, 0);
                }
                sp.energy = 0;

                sp.worldY = 0;
                sp.worldX = 0;

                // Actors come back hidden yet active and visible, and speed is set to
                // Config.defaultSpeed before reset() runs last.
                sp.hidden = true;

                sp.active = true;

                sp.owner = null;
                sp.visible = true;
                sp.flipX = false;

                sp.state = 0;
                sp.priority = 0;
                sp.lifetime = 0;
                sp.cooldown = 0;
                sp.speed = Config.defaultSpeed;
                sp.reset();
            }
        }

        Sprite2.clearPools();

        GameScreen.pairArray[0] = -1;
        GameScreen.pairArray[1] = -1;
        GameScreen.nodeArrayFour[0] = null;
        GameScreen.nodeArrayFour[1] = null;

        GameScreen.flagQ = false;
        GameScreen.flagR = true;
        GameScreen.flagS = false;

        GameScreen.hitBuffer = null;
        GameScreen.moveCounts = new byte[6];
        for (int i = 0; i < GameScreen.moveCounts.length; i++) {
            GameScreen.moveCounts[i] = 0;
        }

        // -1 marks that no side is pending.
        GameScreen.pendingSide = -1;
        for (int i = 0; i < GameScreen.flagArray.length; i++) {
            GameScreen.flagArray[i] = false;
        }
        for (int i = 0; i < GameScreen.indexArray.length; i++) {
            GameScreen.indexArray[i] = -1;
        }
        GameScreen.pairArrayTwo[0] = 0;
        GameScreen.pairArrayTwo[1] = 0;
        // Both gridFour rows are cleared using row 0's length, so row 1 must be at least as long.
        for (int i = 0; i < GameScreen.gridFour[0].length; i++) {
            GameScreen.gridFour[0][i] = 0;
            GameScreen.gridFour[1][i] = 0;
        }

        GameScreen.pairArrayThree[0] = 0;
        GameScreen.pairArrayThree[1] = 0;
        GameScreen.battleRound = 0;

        GameScreen.offsetTwo = 0;
        GameScreen.maxSpeed = 0;

        GameScreen.pairOne[0] = 0;
        GameScreen.pairOne[1] = 0;
        GameScreen.pairTwo[0] = 0;
        GameScreen.pairTwo[1] = 0;

        GameScreen.longOne = 0L;
        GameScreen.valueTwo = 0;
        GameScreen.elapsedNanos = 0L;
        GameScreen.lastNanos = 0L;
        GameScreen.totalTargets = 0;
        GameScreen.difficulty2 = 0;
        GameScreen.timestampTwo = 0L;
    }
}
