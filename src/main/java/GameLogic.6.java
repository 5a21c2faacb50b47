/**
 * Runs a turn as a state machine whose state lives in static fields on GameScreen. For type 1,
 * each state calls advanceQueue, then either concludes when GameScreen.targets is null or reacts
 * to the event held in inputKeys, inputKey and inputKeyAlt. The next step is named by passing a
 * number to runDirectionPicker; those numbers match case labels of the switch, and -1 is passed
 * when a state concludes. Outcomes are reported by setting menuFlags bits, messageId, messageCode
 * and label texts, and by adjusting counters such as penaltyCount, triesLeft and roundScores.
 * State 0 picks the first state from phase and difficulty.
 */
public final class GameLogic extends GameScreen {

    // Runs one step of the given turn state: type 1 processes it, type 0 resets its fields.
    private static void handleInput(int state, int type) {
        // Almost every case returns on every path. Only case 25 with a type other than 0 or 1, and
        // case 26, break out of the switch and reach the shared block after it, which acts only on
        // type 1. State 26 is therefore handled entirely by that block. Throughout, a branch that
        // assigns messageId also sets 0x200, and a branch that assigns messageCode also sets
        // 0x400.
        switch (state) {
            case 0:
                // Type 1 on state 0 only picks the first working state and reads no event fields.
                // A phase with no case below, or a type other than 0 and 1, leaves every field
                // untouched.
                if (type == 1) {
                    switch (GameScreen.phase) {
                        case 3:
                            runDirectionPicker(22);
                            return;
                        case 4:
                            // For phase 4, difficulty picks the state. Difficulties 0 and 1 share
                            // one path, 5 passes 11 like the last fallback of 0 and 1, and any
                            // value without a case, such as 7 or 8, passes 18, where difficulty 7
                            // gets its own press check.
                            switch (GameScreen.difficulty) {
                                case 1:
                                case 0:
                                    // The order of tests matters. Without a save, the result is 1
                                    // whatever hasWeapon holds; with a save, hasWeapon picks 6 and
                                    // its absence picks 11.
                                    if (!GameScreen.hasSave) {
                                        runDirectionPicker(1);
                                        return;
                                    }
                                    if (GameScreen.hasWeapon) {
                                        runDirectionPicker(6);
                                        return;
                                    }
                                    runDirectionPicker(11);
                                    return;
                                case 2:
                                    runDirectionPicker(23);
                                    return;
                                case 3:
                                    runDirectionPicker(26);
                                    return;
                                case 4:
                                    runDirectionPicker(27);
                                    return;
                                case 5:
                                    runDirectionPicker(11);
                                    return;
                                case 6:
                                    runDirectionPicker(28);
                                    return;
                                case 9:
                                    runDirectionPicker(29);
                                    return;
                                default:
                                    runDirectionPicker(18);
                                    return;
                            }
                        case 5:
                            runDirectionPicker(18);
                            return;
                        case 56:
                            runDirectionPicker(21);
                            return;
                        default:
                            return;
                    }
                }
                // The state 0 reset assigns menuFlags outright rather than clearing single bits,
                // so every flag raised by earlier states is dropped along with pauseTimer.
                if (type == 0) {
                    GameScreen.pauseTimer = 0;
                    GameScreen.menuFlags = 0;
                }
                return;
            case 1:
                if (type == 1) {
                    // advanceQueue runs before any shared field is read, as in every state below.
                    // A null targets right after it sends the state down its concluding path, and
                    // any other value means an event is waiting in inputKeys.
                    advanceQueue();
                    // Both difficulty-1 checks run on every type 1 call, before the targets test,
                    // so they apply whether this call concludes the state or handles an event.
                    if (GameScreen.difficulty == 1 && GameScreen.autoSteer) {
                        GameScreen.menuFlags |= 0x40000;
                    }
                    if (GameScreen.difficulty == 1 && GameScreen.lineMode) {
                        // frameDelay is only ever stepped from 2 down to 1 in this method. The
                        // concluding branches of states 6, 7, 11 and 12 test for 1, so these
                        // step-downs are what let those branches fire.
                        if (GameScreen.frameDelay == 2) {
                            GameScreen.frameDelay--;
                        }
                        GameScreen.menuFlags |= 0x50602;
                        GameScreen.messageId = 198;
                        GameScreen.messageCode = 203;
                    }
                    if (GameScreen.targets == null) {
                        // countActiveSlots sets the bar: 2 for difficulty 1 and 4 for every other
                        // difficulty. Below it, bit 1 is raised along with code 203. At or above
                        // it, a carStates entry of -1 for the active slot adds
                        // Config.bonusSteps[2] to roundScores[2].
                        int activeCount = countActiveSlots();
                        if (GameScreen.difficulty == 1) {
                            if (activeCount < 2) {
                                GameScreen.menuFlags |= 1;
                                GameScreen.menuFlags |= 0x40400;
                                GameScreen.messageCode = 203;
                                if (GameScreen.frameDelay == 2) {
                                    GameScreen.frameDelay--;
                                }
                            } else if (GameScreen.carStates[GameScreen.activeSlot] == -1) {
                                GameScreen.roundScores[2] = GameScreen.roundScores[2] + Config.bonusSteps[2];
                            }
                        } else if (activeCount < 4) {
                            GameScreen.menuFlags |= 1;
                            GameScreen.menuFlags |= 0x400;
                            GameScreen.messageCode = 203;
                        } else if (GameScreen.carStates[GameScreen.activeSlot] == -1) {
                            GameScreen.roundScores[2] = GameScreen.roundScores[2] + Config.bonusSteps[2];
                        }
                        // Bit 2 is raised on every concluding path of state 1, whichever branch
                        // above was taken.
                        GameScreen.menuFlags |= 2;
                        runDirectionPicker(-1);
                        return;
                    }
                    // 0x78 covers the inputKeys values 8, 16, 32 and 64. On difficulty 1,
                    // penaltyCount grows as a run of low one bits, one per event, so three events
                    // give 0b111 = 7. Other difficulties set the bit numbered by inputKey, so
                    // repeats of one key count once. Java uses only the low five bits of a shift
                    // count, so keys of 32 or more wrap to lower bits.
                    if ((GameScreen.inputKeys & 0x78) != 0) {
                        if (GameScreen.difficulty == 1) {
                            GameScreen.penaltyCount <<= 1;
                            GameScreen.penaltyCount |= 1;
                        } else {
                            GameScreen.penaltyCount |= (1 << GameScreen.inputKey);
                        }
                    }
                    // A press of key 0 passes 3. Key 8 outside difficulty 2 calls beginTurn and
                    // passes nothing to runDirectionPicker. Any other key fills the low 20 bits of
                    // penaltyCount, may add the carStates bonus, and passes 2.
                    if (GameScreen.inputKeys == 2) {
                        if (GameScreen.inputKey == 0) {
                            if (GameScreen.frameDelay == 2) {
                                GameScreen.frameDelay--;
                            }
                            runDirectionPicker(3);
                            return;
                        }
                        if (GameScreen.difficulty != 2 && GameScreen.inputKey == 8) {
                            beginTurn();
                            return;
                        }
                        // 0xfffff sets bits 0 through 19 at once, so any later test of
                        // penaltyCount against a single key bit in that range finds it set.
                        GameScreen.penaltyCount |= 0xfffff;
                        if (GameScreen.carStates[GameScreen.activeSlot] == -1) {
                            GameScreen.roundScores[2] = GameScreen.roundScores[2] + Config.bonusSteps[2];
                        }
                        runDirectionPicker(2);
                        return;
                    }
                    // An inputKeys value of 128 passes 4 whatever inputKey holds, after the same
                    // frameDelay step-down.
                    if (GameScreen.inputKeys == 128) {
                        if (GameScreen.frameDelay == 2) {
                            GameScreen.frameDelay--;
                        }
                        runDirectionPicker(4);
                        return;
                    }
                    // Side events (inputKeys 1) are recorded only once per state.
                    // sideChangeAllowed doubles as the already-seen marker, and the type 0 reset
                    // clears it. With fallbackMode set outside difficulty 2, the marker is set but
                    // no side is recorded.
                    if (GameScreen.inputKeys == 1) {
                        if (GameScreen.difficulty != 2 && GameScreen.fallbackMode != 0) {
                            GameScreen.sideChangeAllowed = true;
                        } else if (!GameScreen.sideChangeAllowed) {
                            GameScreen.sideChangeAllowed = true;
                            // The side is inputKey unless that is 0, in which case inputKeyAlt is
                            // used. sideChangeBlocked becomes true only when that side equals
                            // activeSide.
                            GameScreen.pickedSide = GameScreen.inputKey;
                            if (GameScreen.pickedSide == 0) {
                                GameScreen.pickedSide = GameScreen.inputKeyAlt;
                            }
                            GameScreen.sideChangeBlocked = GameScreen.pickedSide == GameScreen.activeSide;
                            return;
                        }
                    }
                    return;
                }
                if (type == 0) {
                    // This reset ORs in 0x2000 instead of assigning menuFlags, so bits raised
                    // before entering the state survive.
                    GameScreen.menuFlags |= 0x2000;
                    GameScreen.sideChangeAllowed = false;
                    GameScreen.penaltyCount = 0;
                    return;
                }
                return;
            case 2:
                if (type == 1) {
                    advanceQueue();
                    // Unlike state 1, the shortfall test here ignores difficulty 1. Below four
                    // active slots outside difficulty 1 gives 0x402 with code 203; otherwise only
                    // difficulty 2 adds 0x20000. No carStates bonus is paid on this path.
                    if (GameScreen.targets == null) {
                        if (countActiveSlots() < 4 && GameScreen.difficulty != 1) {
                            GameScreen.menuFlags |= 0x402;
                            GameScreen.messageCode = 203;
                        } else if (GameScreen.difficulty == 2) {
                            GameScreen.menuFlags |= 0x20000;
                        }
                        runDirectionPicker(-1);
                        return;
                    }
                    // Same penalty bookkeeping as state 1: a run of ones on difficulty 1, per-key
                    // bits elsewhere.
                    if ((GameScreen.inputKeys & 0x78) != 0) {
                        if (GameScreen.difficulty == 1) {
                            GameScreen.penaltyCount <<= 1;
                            GameScreen.penaltyCount |= 1;
                        } else {
                            GameScreen.penaltyCount |= (1 << GameScreen.inputKey);
                        }
                    }
                    if (GameScreen.inputKeys == 2) {
                        if (GameScreen.inputKey == 0) {
                            if (GameScreen.frameDelay == 2) {
                                GameScreen.frameDelay--;
                            }
                            // On key 0, difficulty 1 concludes here with message 658 and code 639
                            // instead of passing 3 as the other difficulties do.
                            if (GameScreen.difficulty == 1) {
                                GameScreen.menuFlags |= 0x642;
                                GameScreen.messageId = 658;
                                GameScreen.messageCode = 639;
                                runDirectionPicker(-1);
                                return;
                            }
                            runDirectionPicker(3);
                            return;
                        }
                        // Key 8 raises the message bit with id 192, adds code 205 only outside
                        // difficulty 1, then calls beginTurn. No runDirectionPicker call follows.
                        if (GameScreen.difficulty != 2 && GameScreen.inputKey == 8) {
                            GameScreen.menuFlags |= 0x200;
                            GameScreen.messageId = 192;
                            if (GameScreen.difficulty != 1) {
                                GameScreen.menuFlags |= 0x400;
                                GameScreen.messageCode = 205;
                            }
                            beginTurn();
                            return;
                        }
                        // Other keys fill the low 20 bits of penaltyCount. Unlike state 1, they
                        // neither add the carStates bonus nor leave the state.
                        GameScreen.penaltyCount |= 0xfffff;
                    }
                    return;
                }
                return;
            case 3:
                if (type == 1) {
                    advanceQueue();
                    // The concluding flags use state 1's thresholds: 0x443 with code 203 below two
                    // active slots on difficulty 1, or below four otherwise, and 0x42 when enough
                    // slots are active.
                    if (GameScreen.targets == null) {
                        int activeCount = countActiveSlots();
                        if (GameScreen.difficulty == 1) {
                            if (activeCount < 2) {
                                GameScreen.menuFlags |= 0x443;
                                GameScreen.messageCode = 203;
                            } else {
                                GameScreen.menuFlags |= 0x42;
                            }
                        } else if (activeCount < 4) {
                            GameScreen.messageCode = 203;
                            GameScreen.menuFlags |= 0x443;
                        } else {
                            GameScreen.menuFlags |= 0x42;
                        }
                        runDirectionPicker(-1);
                        return;
                    }
                    if ((GameScreen.inputKeys & 0x78) != 0) {
                        if (GameScreen.difficulty == 1) {
                            GameScreen.penaltyCount <<= 1;
                            GameScreen.penaltyCount |= 1;
                        } else {
                            GameScreen.penaltyCount |= (1 << GameScreen.inputKey);
                        }
                    }
                    if (GameScreen.inputKeys == 2) {
                        // In state 3 only key 8 acts on a press, starting a turn with messages 192
                        // and 205. Key 0 is ignored, and any other key fills the low 20 bits of
                        // penaltyCount.
                        if (GameScreen.inputKey == 8) {
                            GameScreen.menuFlags |= 0x600;
                            GameScreen.messageId = 192;
                            GameScreen.messageCode = 205;
                            beginTurn();
                            return;
                        }
                        if (GameScreen.inputKey != 0) {
                            GameScreen.penaltyCount |= 0xfffff;
                        }
                    }
                    return;
                }
                return;
            case 4:
                if (type == 1) {
                    advanceQueue();
                    // State 4 concludes with a fixed flag set and message pair, and reacts only to
                    // a press of key 8, which starts a turn.
                    if (GameScreen.targets == null) {
                        GameScreen.menuFlags |= 0x1643;
                        GameScreen.messageId = 189;
                        GameScreen.messageCode = 201;
                        runDirectionPicker(-1);
                        return;
                    }
                    if (GameScreen.inputKeys == 2 && GameScreen.inputKey == 8) {
                        GameScreen.menuFlags |= 0x600;
                        GameScreen.messageId = 192;
                        GameScreen.messageCode = 205;
                        beginTurn();
                        return;
                    }
                    return;
                }
                return;
            case 6:
                if (type == 1) {
                    advanceQueue();
                    // setScreenBounds runs after advanceQueue and before the targets test only in
                    // states 6, 7, 11 and 12.
                    setScreenBounds();
                    if (GameScreen.targets == null) {
                        // Bit 0x40000 can be raised by state 1 for difficulty 1; while it is still
                        // set, 0x4000 is added here as well.
                        if (GameScreen.difficulty == 1 && (GameScreen.menuFlags & 0x40000) != 0) {
                            GameScreen.menuFlags |= 0x44000;
                        }
                        // A false canContinue always gives message 197. Otherwise a message
                        // appears only when no penalty bit was recorded and frameDelay has already
                        // stepped down to 1; tickCount of 0 picks 197 and any other value 196. Bit
                        // 2 is raised on every concluding path.
                        if (!GameScreen.canContinue) {
                            GameScreen.menuFlags |= 0x44200;
                            GameScreen.messageId = 197;
                            if (GameScreen.difficulty == 1) {
                                GameScreen.menuFlags |= 0x400;
                                GameScreen.messageCode = 639;
                            }
                        } else if (GameScreen.penaltyCount == 0 && GameScreen.frameDelay == 1) {
                            GameScreen.menuFlags |= 0x44200;
                            if (GameScreen.tickCount == 0) {
                                GameScreen.messageId = 197;
                            } else {
                                GameScreen.messageId = 196;
                            }
                            if (GameScreen.difficulty == 1) {
                                GameScreen.menuFlags |= 0x400;
                                GameScreen.messageCode = 639;
                            }
                        }
                        GameScreen.menuFlags |= 2;
                        runDirectionPicker(-1);
                        return;
                    }
                    // In state 6 every difficulty uses the per-key penalty bit; the run-of-ones
                    // form is used only in states 1 to 3.
                    if ((GameScreen.inputKeys & 0x78) != 0) {
                        GameScreen.penaltyCount |= (1 << GameScreen.inputKey);
                    }
                    if (GameScreen.inputKeys == 2) {
                        // Key 0 passes 8 and key 8 concludes with 0x10. Both are tested before the
                        // slot search below, so that search never sees them.
                        if (GameScreen.inputKey == 0) {
                            if (GameScreen.frameDelay == 2) {
                                GameScreen.frameDelay--;
                            }
                            runDirectionPicker(8);
                            return;
                        }
                        if (GameScreen.inputKey == 8) {
                            GameScreen.menuFlags |= 0x10;
                            runDirectionPicker(-1);
                            return;
                        }
                        // On difficulty 0, unless cameraDirty is set, a press fills slotA and
                        // slotB. One value comes from the active slot's actorSlots row, in the
                        // half the key belongs to. The other comes from the other slot's row, in
                        // the opposite half. isRight means inputKey is 9 to 15, and the lower half
                        // is 1 to 7, both bounds exclusive of 0, 8 and 16.
                        if (GameScreen.difficulty == 0 && !GameScreen.cameraDirty) {
                            GameScreen.slotB = -1;
                            GameScreen.slotA = -1;
                            int i = -1;
                            boolean isRight = GameScreen.inputKey > 8 && GameScreen.inputKey < 16;
                            int range1 = -1;
                            // A row is read until its first entry of 0 or below, which ends the
                            // scan; the first entry strictly inside the half wins. When the scan
                            // stops on such an entry, or the row is empty, i is left at 0 or below
                            // and the pressed key itself is used.
                            for (int i2 = 0; i2 < GameScreen.actorSlots[GameScreen.activeSlot].length; i2++) {
                                i = GameScreen.actorSlots[GameScreen.activeSlot][i2];
                                int begin = isRight ? 8 : 0;
                                int end = isRight ? 16 : 8;
                                if (i <= 0) {
                                    break;
                                }
                                if (i > begin && i < end) {
                                    range1 = i;
                                    break;
                                }
                            }
                            if (i <= 0) {
                                range1 = GameScreen.inputKey;
                            }
                            // Example: pressing 12 with the own row {5, 11, 0} skips 5, takes 11,
                            // so slotA = 11. The other row {14, 2} skips 14 and takes 2 for the
                            // lower half, so slotB = 2.
                            if (isRight) {
                                GameScreen.slotA = range1;
                            } else {
                                GameScreen.slotB = range1;
                            }
                            // activeSlot must be 0 or 1 for 1 - activeSlot to name the other row.
                            // When this scan ends on an entry of 0 or below, the fallback is 3 for
                            // a right-half press and 10 for a left-half one, so slotA keeps an
                            // upper-half value and slotB a lower-half one.
                            for (int i3 = 0; i3 < GameScreen.actorSlots[1 - GameScreen.activeSlot].length; i3++) {
                                i = GameScreen.actorSlots[1 - GameScreen.activeSlot][i3];
                                int begin2 = isRight ? 0 : 8;
                                int end2 = isRight ? 8 : 16;
                                if (i <= 0) {
                                    break;
                                }
                                if (i > begin2 && i < end2) {
                                    range1 = i;
                                    break;
                                }
                            }
                            if (i <= 0) {
                                range1 = isRight ? 3 : 10;
                            }
                            if (!isRight) {
                                GameScreen.slotA = range1;
                            } else {
                                GameScreen.slotB = range1;
                            }
                            // 0xfe00 covers bits 9 through 15, so 0x100 is raised for any
                            // right-half key. The same test runs when the slot search is skipped.
                            if (((1 << GameScreen.inputKey) & 0xfe00) != 0) {
                                GameScreen.menuFlags |= 0x100;
                            }
                        } else if (((1 << GameScreen.inputKey) & 0xfe00) != 0) {
                            GameScreen.menuFlags |= 0x100;
                        }
                        // Every other press ends with 0x80 raised and passes 7. State 7 clears
                        // 0x80 again when a blocked side concludes it or when key 0 passes 8.
                        GameScreen.menuFlags |= 0x80;
                        runDirectionPicker(7);
                        return;
                    }
                    // Key 0 arriving as inputKeys 128 passes 9; a 128 event on any other key is
                    // ignored in this state.
                    if (GameScreen.inputKeys == 128 && GameScreen.inputKey == 0) {
                        if (GameScreen.frameDelay == 2) {
                            GameScreen.frameDelay--;
                        }
                        runDirectionPicker(9);
                        return;
                    }
                    if (GameScreen.inputKeys == 1) {
                        // A side event on the pair 0 and 8, in either order, is handled apart. The
                        // first such event sets sideChangeAllowed and, on difficulty 0 or 1, marks
                        // the change blocked, raises 0x4000 and passes 7. Other pairs record
                        // pickedSide once and clear penaltyCount.
                        if (GameScreen.inputKey == 0 && GameScreen.inputKeyAlt == 8
                                || GameScreen.inputKey == 8 && GameScreen.inputKeyAlt == 0) {
                            if (!GameScreen.sideChangeAllowed) {
                                GameScreen.sideChangeAllowed = true;
                                if (GameScreen.difficulty == 0 || GameScreen.difficulty == 1) {
                                    GameScreen.sideChangeBlocked = true;
                                    GameScreen.menuFlags |= 0x4000;
                                    runDirectionPicker(7);
                                    return;
                                }
                            }
                        } else if (!GameScreen.sideChangeAllowed) {
                            GameScreen.penaltyCount = 0;
                            GameScreen.sideChangeAllowed = true;
                            GameScreen.pickedSide = GameScreen.inputKey;
                            if (GameScreen.pickedSide == 0) {
                                GameScreen.pickedSide = GameScreen.inputKeyAlt;
                            }
                        }
                    }
                    return;
                }
                if (type == 0) {
                    GameScreen.penaltyCount = 0;
                    GameScreen.menuFlags |= 0x2000;
                    GameScreen.sideChangeAllowed = false;
                    // The reset writes 65278 (0xFEFE) into the active slot's first mask word. That
                    // sets bits 1 to 7 and 9 to 15 and leaves bits 0 and 8 clear. States 11 to 17
                    // and 27 test key presses against this word.
                    GameScreen.slotArray[GameScreen.activeSlot << 2] = 65278;
                    return;
                }
                return;
            case 7:
                if (type == 1) {
                    advanceQueue();
                    setScreenBounds();
                    if (GameScreen.targets == null) {
                        // State 7 concludes quietly unless sideChangeBlocked is set, for example
                        // by state 6's 0/8 side event, and frameDelay is 1. In that case 0x80 is
                        // swapped for the 0x44002 set.
                        if (GameScreen.sideChangeBlocked && GameScreen.frameDelay == 1) {
                            GameScreen.menuFlags &= ~0x80;
                            GameScreen.menuFlags |= 0x44002;
                        }
                        runDirectionPicker(-1);
                        return;
                    }
                    if (GameScreen.inputKeys == 2) {
                        // Key 0 clears 0x80 and raises bit 2 before passing 8. Key 8 concludes
                        // with 0x10 and leaves 0x80 as it was.
                        if (GameScreen.inputKey == 0) {
                            GameScreen.menuFlags &= ~0x80;
                            GameScreen.menuFlags |= 2;
                            if (GameScreen.frameDelay == 2) {
                                GameScreen.frameDelay--;
                            }
                            runDirectionPicker(8);
                            return;
                        }
                        if (GameScreen.inputKey == 8) {
                            GameScreen.menuFlags |= 0x10;
                            runDirectionPicker(-1);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 8:
                if (type == 1) {
                    advanceQueue();
                    // State 8 reacts to nothing but key 8, which concludes with 0x10. Concluding
                    // without targets raises 0x40042.
                    if (GameScreen.targets != null) {
                        if (GameScreen.inputKeys == 2 && GameScreen.inputKey == 8) {
                            GameScreen.menuFlags |= 0x10;
                            runDirectionPicker(-1);
                        }
                    } else {
                        GameScreen.menuFlags |= 0x40042;
                        runDirectionPicker(-1);
                    }
                    return;
                }
                return;
            case 9:
                if (type == 1) {
                    advanceQueue();
                    // This is state 4's pattern, but 0x41642 differs from state 4's 0x1643 by
                    // adding 0x40000 and leaving out bit 1. Key 8 concludes with 0x10 instead of
                    // calling beginTurn.
                    if (GameScreen.targets == null) {
                        GameScreen.menuFlags |= 0x41642;
                        GameScreen.messageId = 189;
                        GameScreen.messageCode = 201;
                        runDirectionPicker(-1);
                        return;
                    }
                    if (GameScreen.inputKeys == 2 && GameScreen.inputKey == 8) {
                        GameScreen.menuFlags |= 0x10;
                        runDirectionPicker(-1);
                    }
                    return;
                }
                return;
            case 11:
                if (type == 1) {
                    advanceQueue();
                    setScreenBounds();
                    if (GameScreen.targets == null) {
                        if (GameScreen.difficulty == 1 && (GameScreen.menuFlags & 0x40000) != 0) {
                            GameScreen.menuFlags |= 0x44000;
                        }
                        // The message fires only once frameDelay is 1 and the side is not blocked.
                        // It then shows 197 if no side event came, or 196 if one came with no
                        // penalty bit and no press. downMask records every press, so any press in
                        // this state rules out the 196 case.
                        if (GameScreen.frameDelay == 1 && !GameScreen.sideChangeBlocked && (!GameScreen.sideChangeAllowed || (GameScreen.penaltyCount == 0 && GameScreen.downMask == 0))) {
                            GameScreen.menuFlags |= 0x44200;
                            if (!GameScreen.sideChangeAllowed) {
                                GameScreen.messageId = 197;
                            } else {
                                GameScreen.messageId = 196;
                            }
                            if (GameScreen.difficulty == 1) {
                                GameScreen.menuFlags |= 0x400;
                                GameScreen.messageCode = 639;
                            }
                        }
                        GameScreen.menuFlags |= 2;
                        runDirectionPicker(-1);
                        return;
                    }
                    if ((GameScreen.inputKeys & 0x78) != 0) {
                        GameScreen.penaltyCount |= (1 << GameScreen.inputKey);
                    }
                    if (GameScreen.inputKeys == 2) {
                        // downMask gets the bit of every press, including keys 0 and 8, before the
                        // press is dispatched.
                        GameScreen.downMask |= (1 << GameScreen.inputKey);
                        if (GameScreen.inputKey == 0) {
                            if (GameScreen.frameDelay == 2) {
                                GameScreen.frameDelay--;
                            }
                            runDirectionPicker(14);
                            return;
                        }
                        // Key 8 passes 13 except on difficulty 5, where it falls through to the
                        // mask test like any other key.
                        if (GameScreen.inputKey == 8 && GameScreen.difficulty != 5) {
                            runDirectionPicker(13);
                            return;
                        }
                        // A key whose bit is set in the active slot's first mask word raises
                        // 0x2000 and passes 12; any other key passes 17. With the 0xFEFE word
                        // written by state 6's reset, keys 1 to 7 and 9 to 15 qualify.
                        if ((GameScreen.slotArray[GameScreen.activeSlot << 2] & (1 << GameScreen.inputKey)) != 0) {
                            // On difficulty 5, pickLeft and pickRight are the refs state 22
                            // stores. Bit 2 is raised when the pressed actor has a non-null ref
                            // that differs from the one for the active slot. It is cleared when
                            // the ref matches and bit 2 was set. A null ref changes nothing.
                            if (GameScreen.difficulty == 5) {
                                if ((GameScreen.activeSlot == 0 && GameScreen.actorList[GameScreen.inputKey].ref != GameScreen.pickLeft
                                        || GameScreen.activeSlot == 1 && GameScreen.actorList[GameScreen.inputKey].ref != GameScreen.pickRight)
                                        && GameScreen.actorList[GameScreen.inputKey].ref != null) {
                                    GameScreen.menuFlags |= 2;
                                } else if (GameScreen.actorList[GameScreen.inputKey].ref != null && (GameScreen.menuFlags & 2) != 0) {
                                    GameScreen.menuFlags &= ~2;
                                }
                            }
                            GameScreen.menuFlags |= 0x2000;
                            runDirectionPicker(12);
                            return;
                        }
                        runDirectionPicker(17);
                        return;
                    }
                    if (GameScreen.inputKeys == 128 && GameScreen.inputKey == 0) {
                        if (GameScreen.frameDelay == 2) {
                            GameScreen.frameDelay--;
                        }
                        runDirectionPicker(15);
                        return;
                    }
                    // The first side event in the state records pickedSide and tests it against
                    // the active slot's second mask word. A side whose bit is clear there is
                    // blocked, and the block is flagged at once when frameDelay is 1 or on
                    // difficulty 0.
                    if (GameScreen.inputKeys == 1 && !GameScreen.sideChangeAllowed) {
                        GameScreen.penaltyCount = 0;
                        GameScreen.sideChangeAllowed = true;
                        GameScreen.pickedSide = GameScreen.inputKey;
                        if (GameScreen.pickedSide == 0) {
                            GameScreen.pickedSide = GameScreen.inputKeyAlt;
                        }
                        GameScreen.sideChangeBlocked = (GameScreen.slotArray[(GameScreen.activeSlot << 2) + 1] & (1 << GameScreen.pickedSide)) == 0;
                        if (GameScreen.sideChangeBlocked && (GameScreen.frameDelay == 1 || GameScreen.difficulty == 0)) {
                            GameScreen.menuFlags |= 0x44000;
                            if (GameScreen.difficulty == 1) {
                                GameScreen.menuFlags |= 0x400;
                                GameScreen.messageCode = 639;
                            }
                            GameScreen.menuFlags |= 2;
                        }
                    }
                    return;
                }
                if (type == 0) {
                    // Resets what state 11 builds up: the penalty bits, the press record and the
                    // side-event marker.
                    GameScreen.penaltyCount = 0;
                    GameScreen.downMask = 0;
                    GameScreen.sideChangeAllowed = false;
                    return;
                }
                return;
            case 12:
                if (type == 1) {
                    advanceQueue();
                    setScreenBounds();
                    if (GameScreen.targets == null) {
                        // A blocked side always raises bit 2 on conclusion, and adds 0x44000, with
                        // code 639 on difficulty 1, only once frameDelay is 1. Difficulty 4 raises
                        // bit 2 regardless.
                        if (GameScreen.sideChangeBlocked) {
                            if (GameScreen.frameDelay == 1) {
                                GameScreen.menuFlags |= 0x44000;
                                if (GameScreen.difficulty == 1) {
                                    GameScreen.menuFlags |= 0x400;
                                    GameScreen.messageCode = 639;
                                }
                            }
                            GameScreen.menuFlags |= 2;
                        }
                        if (GameScreen.difficulty == 4) {
                            GameScreen.menuFlags |= 2;
                        }
                        runDirectionPicker(-1);
                        return;
                    }
                    if ((GameScreen.inputKeys & 0x78) != 0) {
                        GameScreen.penaltyCount |= (1 << GameScreen.inputKey);
                    }
                    if (GameScreen.inputKeys == 2) {
                        GameScreen.downMask |= (1 << GameScreen.inputKey);
                        if (GameScreen.inputKey == 0) {
                            if (GameScreen.frameDelay == 2) {
                                GameScreen.frameDelay--;
                            }
                            runDirectionPicker(14);
                            return;
                        }
                        // Key 8 is ignored on difficulties 3, 5 and 6. Elsewhere it concludes with
                        // 0x10 if an earlier press in downMask is allowed by the mask word, and
                        // passes 13 if not. ~0x100 drops bit 8, which the line above has just set
                        // for this very press. Example: presses 3 then 8 give downMask 0x108;
                        // 0x108 & 0xFEFE & ~0x100 = 0x8, so 0x10.
                        if (GameScreen.inputKey == 8 && GameScreen.difficulty != 3 && GameScreen.difficulty != 6 && GameScreen.difficulty != 5) {
                            if ((GameScreen.downMask & GameScreen.slotArray[GameScreen.activeSlot << 2] & ~0x100) != 0) {
                                GameScreen.menuFlags |= 0x10;
                                runDirectionPicker(-1);
                                return;
                            }
                            runDirectionPicker(13);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 13:
                if (type == 1) {
                    advanceQueue();
                    if (GameScreen.targets == null) {
                        // State 13 concludes with 0x10 in two cases. One is difficulty 1 with
                        // lineMode on. The other is when the effectSet chain holds a targetable
                        // sprite, other than itemSet, that the mask word allows or that appears
                        // while the side is blocked. Otherwise it concludes with 8.
                        if (GameScreen.difficulty == 1 && GameScreen.lineMode) {
                            GameScreen.menuFlags |= 0x10;
                            runDirectionPicker(-1);
                            return;
                        }
                        // The chain is walked through next, not nextInList as in state 18, and the
                        // walk stops at the first matching sprite.
                        for (Sprite2 item = GameScreen.effectSet; item != null; item = item.next) {
                            if (isTargetable(item) && item != GameScreen.itemSet && ((GameScreen.slotArray[GameScreen.activeSlot << 2] & (1 << item.kind)) != 0 || GameScreen.sideChangeBlocked)) {
                                GameScreen.menuFlags |= 0x10;
                                runDirectionPicker(-1);
                                return;
                            }
                        }
                        GameScreen.menuFlags |= 8;
                        runDirectionPicker(-1);
                        return;
                    }
                    // A press of key 0, or of any key other than 8 whose bit is in the mask word,
                    // ends the state with 0x10. Key 8 and other events are ignored.
                    if (GameScreen.inputKeys == 2 && GameScreen.inputKey == 0) {
                        GameScreen.menuFlags |= 0x10;
                        runDirectionPicker(-1);
                        return;
                    }
                    if (GameScreen.inputKeys == 2 && GameScreen.inputKey != 8 && (GameScreen.slotArray[GameScreen.activeSlot << 2] & (1 << GameScreen.inputKey)) != 0) {
                        GameScreen.menuFlags |= 0x10;
                        runDirectionPicker(-1);
                        return;
                    }
                    return;
                }
                if (type == 0) {
                    // This reset replaces all of menuFlags with 0x2000 (8192) instead of ORing it
                    // in.
                    GameScreen.menuFlags = 8192;
                    return;
                }
                return;
            case 14:
                if (type == 1) {
                    advanceQueue();
                    if (GameScreen.targets == null) {
                        // Difficulty 4 concludes with bit 2 only. The others get 0x40040, and bit
                        // 2 is added except on difficulties 3, 6 and 9.
                        if (GameScreen.difficulty == 4) {
                            GameScreen.menuFlags |= 2;
                            runDirectionPicker(-1);
                            return;
                        }
                        GameScreen.menuFlags |= 0x40040;
                        if (GameScreen.difficulty != 3 && GameScreen.difficulty != 6 && GameScreen.difficulty != 9) {
                            GameScreen.menuFlags |= 2;
                        }
                        runDirectionPicker(-1);
                        return;
                    }
                    if (GameScreen.inputKeys == 2) {
                        // Key 8 concludes with 0x10 except on difficulties 5, 6 and 9, where it is
                        // treated like any other key. An allowed key only raises 0x2000 and keeps
                        // the state running.
                        if (GameScreen.inputKey == 8 && GameScreen.difficulty != 6 && GameScreen.difficulty != 5 && GameScreen.difficulty != 9) {
                            GameScreen.menuFlags |= 0x10;
                            runDirectionPicker(-1);
                            return;
                        }
                        if ((GameScreen.slotArray[GameScreen.activeSlot << 2] & (1 << GameScreen.inputKey)) != 0) {
                            GameScreen.menuFlags |= 0x2000;
                        }
                    }
                    return;
                }
                return;
            case 15:
                if (type == 1) {
                    advanceQueue();
                    if (GameScreen.targets == null) {
                        GameScreen.menuFlags |= 0x41200;
                        GameScreen.messageId = 189;
                        // On conclusion, difficulties 3, 6 and 9 get only 0x4000 beyond the common
                        // 0x41200 and message 189. The rest get bit 2. Difficulty 4 then adds a
                        // point to enemySet from indices 0 and 1 of pointArrayTwo for slot 0, or
                        // of pointArrayThree otherwise. Every other difficulty adds 0x440 with
                        // code 201.
                        if (GameScreen.difficulty != 3 && GameScreen.difficulty != 6 && GameScreen.difficulty != 9) {
                            GameScreen.menuFlags |= 2;
                            if (GameScreen.difficulty != 4) {
                                GameScreen.menuFlags |= 0x440;
                                GameScreen.messageCode = 201;
                            } else if (GameScreen.activeSlot == 0) {
                                GameScreen.enemySet.addPoint(GameScreen.pointArrayTwo[0], GameScreen.pointArrayTwo[1]);
                            } else {
                                GameScreen.enemySet.addPoint(GameScreen.pointArrayThree[0], GameScreen.pointArrayThree[1]);
                            }
                        } else {
                            GameScreen.menuFlags |= 0x4000;
                        }
                        runDirectionPicker(-1);
                        return;
                    }
                    // An allowed key raises 0x2000 and stays in the state. The mask test comes
                    // first, so key 8 concludes only when its bit is clear in the mask word, as it
                    // is in 0xFEFE.
                    if (GameScreen.inputKeys == 2 && (GameScreen.slotArray[GameScreen.activeSlot << 2] & (1 << GameScreen.inputKey)) != 0) {
                        GameScreen.menuFlags |= 0x2000;
                        return;
                    }
                    if (GameScreen.inputKeys == 2 && GameScreen.inputKey == 8) {
                        GameScreen.menuFlags |= 0x10;
                        runDirectionPicker(-1);
                        return;
                    }
                    return;
                }
                return;
            case 17:
                if (type == 1) {
                    advanceQueue();
                    if (GameScreen.targets == null) {
                        GameScreen.menuFlags |= 2;
                        runDirectionPicker(-1);
                        return;
                    }
                    if ((GameScreen.inputKeys & 0x78) != 0) {
                        GameScreen.penaltyCount |= (1 << GameScreen.inputKey);
                    }
                    // State 11 passes 17 for a key its mask word does not allow. Key 0 passes 14.
                    // Key 8 concludes with 8 when bit 8 is in the mask word and with 0x10
                    // otherwise. Any other key raises 0x2000 and passes 12 only when the mask
                    // allows it, so a further disallowed key leaves the state running.
                    if (GameScreen.inputKeys == 2) {
                        if (GameScreen.inputKey == 0) {
                            if (GameScreen.frameDelay == 2) {
                                GameScreen.frameDelay--;
                            }
                            runDirectionPicker(14);
                            return;
                        }
                        if (GameScreen.inputKey == 8) {
                            if ((GameScreen.slotArray[GameScreen.activeSlot << 2] & (1 << GameScreen.inputKey)) != 0) {
                                GameScreen.menuFlags |= 8;
                            } else {
                                GameScreen.menuFlags |= 0x10;
                            }
                            runDirectionPicker(-1);
                            return;
                        }
                        GameScreen.menuFlags |= 0x2000;
                        if ((GameScreen.slotArray[GameScreen.activeSlot << 2] & (1 << GameScreen.inputKey)) != 0) {
                            runDirectionPicker(12);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 18:
                if (type == 1) {
                    advanceQueue();
                    // With lineMode on and noRetry off, every call ends the state with message
                    // 2155 and decrements triesLeft, before targets is tested.
                    if (GameScreen.lineMode && !GameScreen.noRetry) {
                        GameScreen.menuFlags |= 0x210;
                        GameScreen.messageId = 2155;
                        GameScreen.triesLeft--;
                        runDirectionPicker(-1);
                        return;
                    }
                    // count is the number of active sprites in the leading run of kind-28 sprites,
                    // walking from headSprite along nextInList. The walk stops at the first sprite
                    // of another kind. markedCount is written only when an active sprite is found,
                    // so with none it keeps its earlier value.
                    int count = 0;
                    for (Sprite2 item2 = Sprite2.headSprite; item2 != null && item2.kind == 28; item2 = item2.nextInList) {
                        if (item2.active) {
                            count++;
                            GameScreen.markedCount = count;
                        }
                    }
                    // flag is true only when checkState returns 1 for every expected value and
                    // count pair. It stays true when either array is null, and the final check
                    // below reuses it. A match together with timerOne equal to count concludes at
                    // once with 8.
                    boolean flag = true;
                    if (GameScreen.expectValues != null && GameScreen.expectCounts != null) {
                        for (int i4 = 0; i4 < GameScreen.expectValues.length; i4++) {
                            flag &= checkState(GameScreen.expectValues[i4], GameScreen.expectCounts[i4]) == 1;
                        }
                        if (flag && GameScreen.timerOne == count) {
                            GameScreen.menuFlags |= 8;
                            runDirectionPicker(-1);
                            return;
                        }
                    }
                    if (GameScreen.targets != null) {
                        // Rule checks run only for 0x78 events, when targets[1] is flagged with a
                        // rowIndex other than -1 and targets[0].typeCode is 1. ruleTargets,
                        // ruleSlots, ruleCounts and ruleDone are parallel arrays, and -1 in either
                        // of the first two matches any row or any key.
                        if ((GameScreen.inputKeys & 0x78) != 0 && GameScreen.targets[1].flagged && GameScreen.targets[0].typeCode == 1 && GameScreen.targets[1].rowIndex != -1
                                && GameScreen.ruleTargets != null) {
                            for (int j = 0; j < GameScreen.ruleTargets.length; j++) {
                                boolean rule = false;
                                if ((GameScreen.targets[1].rowIndex == GameScreen.ruleTargets[j] || GameScreen.ruleTargets[j] == -1)
                                        && (GameScreen.inputKey == GameScreen.ruleSlots[j] || GameScreen.ruleSlots[j] == -1)) {
                                    // Each matching event uses up one count, and a match arriving
                                    // when the count is already 0 fails with message 285. Example:
                                    // ruleCounts[j] = 2 lets two matches through (2 to 1, then 1
                                    // to 0, which also sets ruleDone[j]), and the third fails.
                                    if (GameScreen.ruleCounts[j] == 0) {
                                        rule = true;
                                    } else {
                                        GameScreen.ruleCounts[j]--;
                                    }
                                }
                                // rule is set only by the current event's match, so a rule already
                                // at 0 fails only when this event matches it. ruleDone is set
                                // whenever a count is found at 0, whether or not this event
                                // matched.
                                if (GameScreen.ruleCounts[j] == 0 && rule) {
                                    GameScreen.menuFlags |= 0x200;
                                    GameScreen.messageId = 285;
                                    GameScreen.prefixText = getItemLabel(GameScreen.inputKey);
                                    GameScreen.menuFlags |= 0x10;
                                    GameScreen.triesLeft--;
                                    runDirectionPicker(-1);
                                    return;
                                }
                                if (!GameScreen.ruleDone[j] && GameScreen.ruleCounts[j] == 0) {
                                    GameScreen.ruleDone[j] = true;
                                }
                            }
                        }
                        // With slotLimit set, a total across counters[0..15] that equals it, and
                        // is nonzero, decides the round while targets is still present. None of
                        // these branches returns, so the event checks further down still run in
                        // this call.
                        if (GameScreen.slotLimit != 0) {
                            int total = 0;
                            for (int i6 = 0; i6 <= 15; i6++) {
                                total += GameScreen.counters[i6];
                            }
                            if (total == GameScreen.slotLimit && total != 0) {
                                // Without timeMode, timeA past timestampTwo gives 0x10 and
                                // anything else gives 8, followed by updateState in both cases.
                                // With timeMode but no maxWidth mask, the result is 8 and
                                // updateState.
                                if (GameScreen.timeMode != 0) {
                                    if (GameScreen.maxWidth != 0) {
                                        // flag2 ends true only when every actor whose bit is in
                                        // maxWidth is inactive. The bit-8 guard keeps 8 and
                                        // updateState from repeating once 8 is set.
                                        boolean flag2 = true;
                                        for (int p = 0; p < GameScreen.actorList.length; p++) {
                                            if ((GameScreen.maxWidth & (1 << p)) != 0) {
                                                flag2 &= !GameScreen.actorList[p].active;
                                            }
                                        }
                                        // A negative triesLeft fails with 2156 and, unlike the
                                        // other outcomes here, does not call updateState.
                                        if (GameScreen.triesLeft < 0) {
                                            GameScreen.menuFlags |= 0x200;
                                            GameScreen.messageId = 2156;
                                            GameScreen.menuFlags |= 0x10;
                                        } else if (!flag2 && (GameScreen.menuFlags & 8) == 0) {
                                            GameScreen.menuFlags |= 8;
                                            GameScreen.updateState();
                                        }
                                    } else {
                                        GameScreen.menuFlags |= 8;
                                        GameScreen.updateState();
                                    }
                                } else {
                                    if (GameScreen.timeA > GameScreen.timestampTwo) {
                                        GameScreen.menuFlags |= 0x10;
                                    } else {
                                        GameScreen.menuFlags |= 8;
                                    }
                                    GameScreen.updateState();
                                }
                            }
                        }
                    }
                    if (GameScreen.targets == null) {
                        // Concluding decrements triesLeft first, so the triesLeft == 0 tests below
                        // see the value after this step. Other paths decrement it too, so it can
                        // go below zero.
                        GameScreen.triesLeft--;
                        int index = 0;
                        int winner = -1;
                        int readyCount = 0;
                        // With maxWidth set, winner is the first masked actor that is inactive,
                        // and index stops there; index reaches 16 only when every masked actor is
                        // active. Without maxWidth, readyCount counts actors that are both active
                        // and ready, index always ends at 16, and winner stays -1.
                        if (GameScreen.maxWidth != 0) {
                            for (; index < 16; index++) {
                                if ((GameScreen.maxWidth & (1 << index)) != 0 && !GameScreen.actorList[index].active) {
                                    winner = index;
                                    break;
                                }
                            }
                        } else {
                            for (; index < 16; index++) {
                                if (GameScreen.actorList[index].active && GameScreen.actorList[index].ready) {
                                    readyCount++;
                                }
                            }
                        }
                        // flag3 requires every ruleDone entry to be true; it stays true when
                        // ruleTargets is null.
                        boolean flag3 = true;
                        if (GameScreen.ruleTargets != null) {
                            for (int p3 = 0; p3 < GameScreen.ruleDone.length; p3++) {
                                flag3 &= GameScreen.ruleDone[p3];
                            }
                        }
                        if (GameScreen.maxWidth == 0) {
                            // Without maxWidth, 8 needs all of these: enough ready actors, count
                            // equal to timerOne, timerTwo at 0 or below, flag, no slotLimit, all
                            // rules done and lockCount 0. Failing that, exactly zero tries left
                            // fails with 2329 or 2350, chosen by hintMode. Otherwise an unhit
                            // strict target fails with 2156 or 2151.
                            if (readyCount >= GameScreen.minCount && GameScreen.timerOne == count && GameScreen.timerTwo <= 0 && flag && GameScreen.slotLimit == 0 && flag3 && GameScreen.lockCount == 0) {
                                GameScreen.menuFlags |= 8;
                            } else if (GameScreen.triesLeft == 0) {
                                GameScreen.menuFlags |= 0x200;
                                if (GameScreen.hintMode) {
                                    GameScreen.messageId = 2329;
                                } else {
                                    GameScreen.messageId = 2350;
                                }
                                GameScreen.menuFlags |= 0x10;
                            } else if (!GameScreen.targetSet && GameScreen.strictTarget) {
                                GameScreen.menuFlags |= 0x200;
                                if (bitCount(GameScreen.maxWidth) > 1) {
                                    GameScreen.messageId = 2156;
                                } else {
                                    GameScreen.messageId = 2151;
                                    GameScreen.prefixText = getItemLabel(winner);
                                }
                                GameScreen.menuFlags |= 0x10;
                            }
                        } else if (index == 16 && !GameScreen.targetBlocked) {
                            if (!flag3) {
                                // If the rules are not all done and a target was hit, the state
                                // fails with 2151, or 2338 when frameCounter is 20, and decrements
                                // triesLeft a second time. If the rules are not done and nothing
                                // was hit, no outcome is set here.
                                if (GameScreen.targetSet) {
                                    GameScreen.menuFlags |= 0x200;
                                    GameScreen.messageId = 2151;
                                    GameScreen.prefixText = "the required one!";
                                    if (GameScreen.frameCounter == 20) {
                                        GameScreen.messageId = 2338;
                                    }
                                    GameScreen.menuFlags |= 0x10;
                                    GameScreen.triesLeft--;
                                    runDirectionPicker(-1);
                                }
                            } else if (!GameScreen.targetSet) {
                                GameScreen.menuFlags |= 0x200;
                                if (GameScreen.minCount <= 1 && bitCount(GameScreen.maxWidth) <= 1) {
                                    GameScreen.messageId = 2151;
                                    GameScreen.prefixText = getItemLabel(winner);
                                } else {
                                    GameScreen.messageId = 2156;
                                }
                                GameScreen.menuFlags |= 0x10;
                            } else if (GameScreen.lockCount == 0) {
                                if (GameScreen.timerOne != 0) {
                                    if (GameScreen.timerOne == count) {
                                        GameScreen.menuFlags |= 8;
                                    } else {
                                        GameScreen.menuFlags |= 0x10;
                                    }
                                } else if (GameScreen.hasTimerTwo != 0) {
                                    if (GameScreen.timerTwo <= 0) {
                                        GameScreen.menuFlags |= 8;
                                    } else {
                                        GameScreen.menuFlags |= 0x10;
                                    }
                                } else if (GameScreen.slotLimit != 0) {
                                    int total2 = 0;
                                    for (int p4 = 0; p4 <= 15; p4++) {
                                        total2 += GameScreen.counters[p4];
                                    }
                                    if (total2 == GameScreen.slotLimit && total2 != 0) {
                                        if (GameScreen.timeMode != 0) {
                                            if (GameScreen.maxWidth != 0) {
                                                // On this path an outcome is set only once triesLeft
                                                // is 0 or below.
                                                if (GameScreen.triesLeft <= 0) {
                                                    if (!GameScreen.targetSet) {
                                                        GameScreen.menuFlags |= 0x200;
                                                        GameScreen.messageId = 2156;
                                                        GameScreen.menuFlags |= 0x10;
                                                    } else if ((GameScreen.menuFlags & 8) == 0) {
                                                        GameScreen.menuFlags |= 8;
                                                        GameScreen.updateState();
                                                    }
                                                }
                                            } else {
                                                GameScreen.menuFlags |= 8;
                                                GameScreen.updateState();
                                            }
                                        } else {
                                            if (GameScreen.timeA > GameScreen.timestampTwo) {
                                                GameScreen.menuFlags |= 0x10;
                                            } else {
                                                GameScreen.menuFlags |= 8;
                                            }
                                            GameScreen.updateState();
                                        }
                                    }
                                } else {
                                    GameScreen.menuFlags |= 8;
                                }
                            } else {
                                GameScreen.menuFlags |= 0x200;
                                GameScreen.messageId = 2151;
                                GameScreen.prefixText = " combo shot is a must!";
                                GameScreen.menuFlags |= 0x10;
                            }
                        } else if (GameScreen.triesLeft == 0 && !GameScreen.targetBlocked) {
                            GameScreen.menuFlags |= 0x200;
                            if (GameScreen.minCount <= 1 && bitCount(GameScreen.maxWidth) <= 1) {
                                GameScreen.messageId = 281;
                                GameScreen.prefixText = getItemLabel(winner);
                            } else {
                                GameScreen.messageId = 2156;
                            }
                            GameScreen.menuFlags |= 0x10;
                        } else if (!GameScreen.targetSet && GameScreen.strictTarget) {
                            GameScreen.menuFlags |= 0x200;
                            if (GameScreen.minCount <= 1 && bitCount(GameScreen.maxWidth) <= 1) {
                                GameScreen.messageId = 2151;
                                GameScreen.prefixText = getItemLabel(winner);
                            } else {
                                GameScreen.messageId = 2156;
                            }
                            GameScreen.menuFlags |= 0x10;
                        }
                        runDirectionPicker(-1);
                        return;
                    }
                    // A press on a key allowed by maxWidth, or any key when maxWidth is 0, counts
                    // as hitting the target. The exception is when stateCounters maps the key to a
                    // nodeArrayTwo entry that targets[0].ref does not match: then the target is
                    // blocked, message 2146 is set and the state ends. A stateCounters value of -1
                    // skips this node check.
                    if (GameScreen.inputKeys == 2 && (GameScreen.maxWidth == 0 || (GameScreen.maxWidth & (1 << GameScreen.inputKey)) != 0)) {
                        if (GameScreen.stateCounters[GameScreen.inputKey] != -1 && GameScreen.targets[0].ref != GameScreen.nodeArrayTwo[GameScreen.stateCounters[GameScreen.inputKey]]) {
                            GameScreen.targetBlocked = true;
                            GameScreen.menuFlags |= 0x200;
                            GameScreen.messageId = 2146;
                            GameScreen.prefixText = getItemLabel(GameScreen.inputKey);
                            GameScreen.menuFlags |= 0x10;
                            GameScreen.triesLeft--;
                            runDirectionPicker(-1);
                            return;
                        }
                        GameScreen.targetSet = true;
                    }
                    // From here on, each check is a separate fail rule with the same pattern. It
                    // raises 0x200 with its message id and usually an item label, raises 0x10,
                    // decrements triesLeft and passes -1. The first rule that matches wins.
                    if (!GameScreen.lockedInput && GameScreen.inputKeys == 1024) {
                        GameScreen.menuFlags |= 0x200;
                        GameScreen.messageId = 2153;
                        GameScreen.prefixText = getItemLabel(GameScreen.inputKey);
                        GameScreen.menuFlags |= 0x10;
                        GameScreen.triesLeft--;
                        runDirectionPicker(-1);
                        return;
                    }
                    // This rule ignores inputKeys, so with lockedInput on, timerTwo still positive
                    // and no tries left, any event fails the state.
                    if (GameScreen.lockedInput && GameScreen.timerTwo > 0 && GameScreen.triesLeft == 0) {
                        GameScreen.menuFlags |= 0x200;
                        GameScreen.messageId = 2153;
                        GameScreen.prefixText = getItemLabel(GameScreen.inputKey);
                        GameScreen.menuFlags |= 0x10;
                        GameScreen.triesLeft--;
                        runDirectionPicker(-1);
                        return;
                    }
                    // An 8192 event fails outright when timerOne is 0, also clearing a bit 8
                    // raised earlier in this call. Otherwise count must equal timerOne on the last
                    // try and must not exceed it before then. The triesLeft test in the else
                    // branch always holds there, since zero was handled just above.
                    if (GameScreen.inputKeys == 8192) {
                        if (GameScreen.timerOne == 0) {
                            GameScreen.menuFlags |= 0x200;
                            GameScreen.messageId = 2154;
                            GameScreen.prefixText = getItemLabel(GameScreen.inputKey);
                            GameScreen.menuFlags &= ~8;
                            GameScreen.menuFlags |= 0x10;
                            GameScreen.triesLeft--;
                            runDirectionPicker(-1);
                            return;
                        }
                        if (GameScreen.triesLeft == 0) {
                            if (count != GameScreen.timerOne) {
                                GameScreen.menuFlags |= 0x200;
                                GameScreen.messageId = 2153;
                                GameScreen.prefixText = getItemLabel(GameScreen.inputKey);
                                GameScreen.menuFlags |= 0x10;
                                GameScreen.triesLeft--;
                                runDirectionPicker(-1);
                                return;
                            }
                        } else if ((GameScreen.triesLeft > 0 || GameScreen.triesLeft < 0) && count > GameScreen.timerOne) {
                            GameScreen.menuFlags |= 0x200;
                            GameScreen.messageId = 2153;
                            GameScreen.prefixText = getItemLabel(GameScreen.inputKey);
                            GameScreen.menuFlags |= 0x10;
                            GameScreen.triesLeft--;
                            runDirectionPicker(-1);
                            return;
                        }
                    }
                    // forbiddenMask names keys whose press always fails this state.
                    if (GameScreen.inputKeys == 2 && (GameScreen.forbiddenMask & (1 << GameScreen.inputKey)) != 0) {
                        GameScreen.menuFlags |= 0x200;
                        GameScreen.messageId = 2144;
                        GameScreen.prefixText = getItemLabel(GameScreen.inputKey);
                        GameScreen.menuFlags |= 0x10;
                        GameScreen.triesLeft--;
                        runDirectionPicker(-1);
                        return;
                    }
                    // On difficulty 7 without fallbackMode, a press fails when
                    // actorList[activeSide] is not enabled. It also fails when some active actor
                    // with an index from activeSide + 1 to length - activeSide - 2 has its bit in
                    // maxWidth. Example: activeSide 0 with 16 actors scans indices 1 to 14.
                    if (GameScreen.inputKeys == 2 && GameScreen.difficulty == 7 && GameScreen.fallbackMode == 0) {
                        boolean found = false;
                        int nextActive = 0;
                        for (int i8 = GameScreen.activeSide + 1; i8 < GameScreen.actorList.length - GameScreen.activeSide - 1; i8++) {
                            if (GameScreen.actorList[i8].active) {
                                nextActive = i8;
                            }
                            // nextActive holds the latest active index seen, so the test matches
                            // as soon as an active actor inside the mask is reached. Inactive
                            // entries after an active actor outside the mask re-test that same
                            // index.
                            if (nextActive != 0 && (GameScreen.maxWidth & (1 << nextActive)) != 0) {
                                found = true;
                                break;
                            }
                        }
                        if (!GameScreen.actorList[GameScreen.activeSide].enabled || found) {
                            GameScreen.menuFlags |= 0x200;
                            GameScreen.messageId = 2339;
                            GameScreen.menuFlags |= 0x10;
                            GameScreen.triesLeft--;
                            runDirectionPicker(-1);
                            return;
                        }
                    }
                    if (GameScreen.inputKeys == 128 && GameScreen.inputKey == 0) {
                        GameScreen.menuFlags |= 0x200;
                        GameScreen.messageId = 2152;
                        GameScreen.prefixText = getItemLabel(GameScreen.inputKey);
                        GameScreen.menuFlags |= 0x10;
                        GameScreen.triesLeft--;
                        runDirectionPicker(-1);
                        return;
                    }
                    // A 0x78 event on a key in blockedHitMask fails when targets[1] is flagged or
                    // the key is 0.
                    if ((GameScreen.inputKeys & 0x78) != 0 && (GameScreen.targets[1].flagged || GameScreen.inputKey == 0) && (GameScreen.blockedHitMask & (1 << GameScreen.inputKey)) != 0) {
                        GameScreen.menuFlags |= 0x200;
                        GameScreen.messageId = 2147;
                        GameScreen.prefixText = getItemLabel(GameScreen.inputKey);
                        GameScreen.menuFlags |= 0x10;
                        GameScreen.triesLeft--;
                        runDirectionPicker(-1);
                        return;
                    }
                    if (GameScreen.inputKeys == 1) {
                        // An inverseMask of exactly 15 disables this check. Otherwise both keys of
                        // a side event must have their bits in inverseMask. The label names
                        // inputKey when its bit is missing and inputKeyAlt otherwise.
                        if (GameScreen.inverseMask != 15 && ((GameScreen.inverseMask & (1 << GameScreen.inputKey)) == 0 || (GameScreen.inverseMask & (1 << GameScreen.inputKeyAlt)) == 0)) {
                            GameScreen.menuFlags |= 0x200;
                            GameScreen.messageId = 2145;
                            GameScreen.prefixText = getItemLabel((GameScreen.inverseMask & (1 << GameScreen.inputKey)) == 0 ? GameScreen.inputKey : GameScreen.inputKeyAlt);
                            GameScreen.menuFlags |= 0x10;
                            GameScreen.triesLeft--;
                            runDirectionPicker(-1);
                            return;
                        }
                        // pairMaskA and pairMaskB forbid a combination across the two keys of a
                        // side event. Both orders are checked, and the labels always list the
                        // pairMaskA key first.
                        if ((GameScreen.pairMaskA & (1 << GameScreen.inputKey)) != 0 && (GameScreen.pairMaskB & (1 << GameScreen.inputKeyAlt)) != 0) {
                            GameScreen.menuFlags |= 0x200;
                            GameScreen.messageId = 2150;
                            GameScreen.prefixText = getItemLabel(GameScreen.inputKey);
                            GameScreen.suffixText = getItemLabel(GameScreen.inputKeyAlt);
                            GameScreen.menuFlags |= 0x10;
                            GameScreen.triesLeft--;
                            runDirectionPicker(-1);
                            return;
                        }
                        if ((GameScreen.pairMaskA & (1 << GameScreen.inputKeyAlt)) != 0 && (GameScreen.pairMaskB & (1 << GameScreen.inputKey)) != 0) {
                            GameScreen.menuFlags |= 0x200;
                            GameScreen.messageId = 2150;
                            GameScreen.prefixText = getItemLabel(GameScreen.inputKeyAlt);
                            GameScreen.suffixText = getItemLabel(GameScreen.inputKey);
                            GameScreen.menuFlags |= 0x10;
                            GameScreen.triesLeft--;
                            runDirectionPicker(-1);
                            return;
                        }
                        // When sequence is set, the first side event that includes key 0 must pair
                        // it with sequence. A pair without key 0 passes and also sets
                        // firstSideSet, which makes this a one-time check until the reset below.
                        if (GameScreen.sequence != 0 && !GameScreen.firstSideSet) {
                            if ((GameScreen.inputKey == 0 && GameScreen.inputKeyAlt != GameScreen.sequence) || (GameScreen.inputKeyAlt == 0 && GameScreen.inputKey != GameScreen.sequence)) {
                                GameScreen.menuFlags |= 0x200;
                                GameScreen.messageId = 2148;
                                GameScreen.prefixText = getItemLabel(GameScreen.sequence);
                                GameScreen.menuFlags |= 0x10;
                                GameScreen.triesLeft--;
                                runDirectionPicker(-1);
                                return;
                            }
                            GameScreen.firstSideSet = true;
                        }
                    }
                    return;
                }
                if (type == 0) {
                    // This reset clears the per-attempt markers that state 18 builds: the hit and
                    // block flags, the sequence marker and both label texts.
                    GameScreen.targetSet = false;
                    GameScreen.targetBlocked = false;
                    GameScreen.firstSideSet = false;
                    GameScreen.prefixText = null;
                    GameScreen.suffixText = null;
                    return;
                }
                return;
            case 21:
                if (type == 1) {
                    advanceQueue();
                    if (GameScreen.targets == null) {
                        // Conclusion depends on animOffset. A value of 4 needs actor 1 active and
                        // 5 needs actor 9 active. Any other value needs actor 3 active and, when
                        // animOffset is 1, actor 9 as well. A met condition gives 8 and anything
                        // else 0x10.
                        if (GameScreen.animOffset == 4) {
                            if (!GameScreen.actorList[1].active) {
                                GameScreen.menuFlags |= 0x10;
                            } else {
                                GameScreen.menuFlags |= 8;
                            }
                        } else if (GameScreen.animOffset == 5) {
                            if (!GameScreen.actorList[9].active) {
                                GameScreen.menuFlags |= 0x10;
                            } else {
                                GameScreen.menuFlags |= 8;
                            }
                        } else if (GameScreen.actorList[3].active && (GameScreen.animOffset != 1 || GameScreen.actorList[9].active)) {
                            GameScreen.menuFlags |= 8;
                        } else {
                            GameScreen.menuFlags |= 0x10;
                        }
                        runDirectionPicker(-1);
                        return;
                    }
                    // Every event rule below ends the state with 0x10. An event that matches none
                    // leaves the state running; a side event then only sets sideChangeAllowed.
                    if (GameScreen.animOffset != 2 && GameScreen.inputKeys == 256) {
                        GameScreen.menuFlags |= 0x10;
                        runDirectionPicker(-1);
                        return;
                    }
                    // A first side event ends the state unless it is on key 3 or animOffset is 4
                    // or more. animOffset 2 never triggers this rule, and animOffset 1 also lets
                    // key 1 through. Example: animOffset 0 with a side event on key 5 and no
                    // earlier side event gives 0x10.
                    if ((GameScreen.animOffset == 1 && GameScreen.inputKey != 1 || GameScreen.animOffset != 2 && GameScreen.animOffset != 1) && GameScreen.inputKeys == 1 && GameScreen.inputKey != 3 && !GameScreen.sideChangeAllowed
                            && GameScreen.animOffset < 4) {
                        GameScreen.menuFlags |= 0x10;
                        runDirectionPicker(-1);
                        return;
                    }
                    // With animOffset 2, any event that reaches this line ends the state when
                    // lineMode is off.
                    if (GameScreen.animOffset == 2 && !GameScreen.lineMode) {
                        GameScreen.lineMode = false;
                        GameScreen.menuFlags |= 0x10;
                        runDirectionPicker(-1);
                        return;
                    }
                    if (GameScreen.inputKeys == 2 && GameScreen.inputKey == 0) {
                        GameScreen.menuFlags |= 0x10;
                        runDirectionPicker(-1);
                        return;
                    }
                    if (GameScreen.inputKeys == 128 && GameScreen.inputKey == 0) {
                        GameScreen.menuFlags |= 0x10;
                        runDirectionPicker(-1);
                        return;
                    }
                    if (GameScreen.inputKeys == 1) {
                        GameScreen.sideChangeAllowed = true;
                    }
                    return;
                }
                if (type == 0) {
                    // This reset clears both side markers and leaves menuFlags at exactly 0x2000,
                    // discarding earlier bits.
                    GameScreen.sideChangeBlocked = false;
                    GameScreen.sideChangeAllowed = false;
                    GameScreen.menuFlags = 0;
                    GameScreen.menuFlags = 8192;
                    return;
                }
                return;
            case 22:
                if (type == 1) {
                    advanceQueue();
                    if (GameScreen.targets == null) {
                        // holdCount counts 0x78 events on key 0 since the last reset. A count of 1
                        // to 3 leads to the rank comparison when pendingCheck is set, or to 0x802
                        // otherwise. A count of 0, or 4 and more, takes the fixed 265/269 message
                        // pair.
                        if (GameScreen.holdCount >= 1 && GameScreen.holdCount < 4) {
                            if (GameScreen.pendingCheck) {
                                GameScreen.menuFlags &= ~0x800;
                                Sprite2 first;
                                Sprite2 second;
                                // swapOrder decides which of enemySet and itemSet is compared
                                // first. result is 1 when first outranks second, 0 when it ranks
                                // lower, and -1 for equal ranks, which get their own 0xe22 flags
                                // and messages 264/268.
                                if (GameScreen.swapOrder == 0) {
                                    first = GameScreen.enemySet;
                                    second = GameScreen.itemSet;
                                } else {
                                    first = GameScreen.itemSet;
                                    second = GameScreen.enemySet;
                                }
                                int result = -1;
                                if (first.rank > second.rank) {
                                    result = 1;
                                    GameScreen.menuFlags |= 0x60a;
                                    if (GameScreen.pointArraySeven[GameScreen.lastSide] == 13) {
                                        GameScreen.messageId = 263;
                                    } else {
                                        GameScreen.messageId = 262;
                                    }
                                    GameScreen.messageCode = 267;
                                    // When first wins, bit 2 is cleared only for slot 1 with a
                                    // carStates entry of -1. When first loses, slot 1 gets bit 2
                                    // raised.
                                    if (GameScreen.activeSlot == 1 && GameScreen.carStates[GameScreen.activeSlot] == -1) {
                                        GameScreen.menuFlags &= ~2;
                                    }
                                } else if (first.rank < second.rank) {
                                    GameScreen.menuFlags |= 0x608;
                                    result = 0;
                                    if (GameScreen.pointArraySeven[GameScreen.activeSlot] == 13) {
                                        GameScreen.messageId = 263;
                                    } else {
                                        GameScreen.messageId = 262;
                                    }
                                    GameScreen.messageCode = 267;
                                    if (GameScreen.activeSlot == 1) {
                                        GameScreen.menuFlags |= 2;
                                    }
                                    if (GameScreen.keyIndex == 1) {}
                                } else {
                                    GameScreen.menuFlags |= 0xe22;
                                    GameScreen.messageId = 264;
                                    GameScreen.messageCode = 268;
                                }
                                // On difficulty 5, a decided result stores pickLeft and pickRight
                                // from nodeArrayTwo, swapped when first lost; state 11 compares
                                // actor refs against them. A tie leaves both as they were.
                                if (GameScreen.difficulty == 5 && result != -1) {
                                    if (result == 1) {
                                        GameScreen.pickLeft = GameScreen.nodeArrayTwo[0];
                                        GameScreen.pickRight = GameScreen.nodeArrayTwo[1];
                                    } else {
                                        GameScreen.pickLeft = GameScreen.nodeArrayTwo[1];
                                        GameScreen.pickRight = GameScreen.nodeArrayTwo[0];
                                    }
                                }
                            } else {
                                GameScreen.menuFlags |= 0x802;
                            }
                            runDirectionPicker(-1);
                            return;
                        }
                        GameScreen.menuFlags |= 0x60a;
                        GameScreen.messageId = 265;
                        GameScreen.messageCode = 269;
                        GameScreen.menuFlags &= ~0x800;
                        // Outside the 1-to-3 range, difficulty 5 orders the picks by activeSlot
                        // instead of by a rank result.
                        if (GameScreen.difficulty == 5) {
                            if (GameScreen.activeSlot == 0) {
                                GameScreen.pickLeft = GameScreen.nodeArrayTwo[0];
                                GameScreen.pickRight = GameScreen.nodeArrayTwo[1];
                            } else {
                                GameScreen.pickLeft = GameScreen.nodeArrayTwo[1];
                                GameScreen.pickRight = GameScreen.nodeArrayTwo[0];
                            }
                        }
                        runDirectionPicker(-1);
                        return;
                    }
                    // Only 0x78 events on key 0 add to holdCount; all other events are ignored in
                    // this state.
                    if ((GameScreen.inputKeys & 0x78) != 0 && GameScreen.inputKey == 0) {
                        GameScreen.holdCount++;
                    }
                    return;
                }
                if (type == 0) {
                    GameScreen.holdCount = 0;
                    GameScreen.menuFlags |= 0x2000;
                    return;
                }
                return;
            case 23:
                if (type == 1) {
                    advanceQueue();
                    // With a save, conclusion raises message 197 unless restartPending is set, and
                    // always raises bit 2. Key 0, as a press or as a 128 event, passes 25; the
                    // press adds 0x40 and the 128 event adds message 189.
                    if (GameScreen.hasSave) {
                        if (GameScreen.targets == null) {
                            if (!GameScreen.restartPending) {
                                GameScreen.menuFlags |= 0x4200;
                                GameScreen.messageId = 197;
                            }
                            GameScreen.menuFlags |= 2;
                            runDirectionPicker(-1);
                            return;
                        }
                        if (GameScreen.inputKeys == 2 && GameScreen.inputKey == 0) {
                            GameScreen.menuFlags |= 0x40;
                            runDirectionPicker(25);
                            return;
                        }
                        if (GameScreen.inputKeys == 128 && GameScreen.inputKey == 0) {
                            GameScreen.messageId = 189;
                            GameScreen.menuFlags |= 0x200;
                            runDirectionPicker(25);
                            return;
                        }
                    } else {
                        // Without a save, conclusion sets 0x4203 with message 197, and key 0
                        // events end the state with code 203. Every other event first adds
                        // bonusSteps[2] to roundScores[2] while the active slot's carStates entry
                        // is -1.
                        if (GameScreen.targets == null) {
                            GameScreen.menuFlags |= 0x4203;
                            GameScreen.messageId = 197;
                            runDirectionPicker(-1);
                            return;
                        }
                        if (GameScreen.inputKey == 0 && (GameScreen.inputKeys == 2 || GameScreen.inputKeys == 128)) {
                            GameScreen.messageCode = 203;
                            GameScreen.menuFlags |= 0x4443;
                            runDirectionPicker(-1);
                            return;
                        }
                        if (GameScreen.carStates[GameScreen.activeSlot] == -1) {
                            GameScreen.roundScores[2] = GameScreen.roundScores[2] + Config.bonusSteps[2];
                        }
                    }
                    // Side events are taken every time here, not only the first. The side is
                    // inputKey unless it is 0. A side other than activeSide blocks the change and
                    // passes 25 unless restartPending is set; otherwise 24 is passed.
                    if (GameScreen.inputKeys == 1) {
                        GameScreen.sideChangeAllowed = true;
                        GameScreen.pickedSide = GameScreen.inputKey == 0 ? GameScreen.inputKeyAlt : GameScreen.inputKey;
                        if (!GameScreen.restartPending && GameScreen.pickedSide != GameScreen.activeSide) {
                            GameScreen.sideChangeBlocked = true;
                            runDirectionPicker(25);
                            return;
                        }
                        runDirectionPicker(24);
                        return;
                    }
                    // Key 9 pressed while restartPending is set marks bit 9 of finishedMask and
                    // sets finishReached. States 24 and 25 test that bit.
                    if (GameScreen.inputKeys == 2 && GameScreen.inputKey == 9 && GameScreen.restartPending) {
                        GameScreen.finishedMask |= 1 << GameScreen.inputKey;
                        GameScreen.finishReached = true;
                    }
                    return;
                }
                if (type == 0) {
                    GameScreen.finishedMask = 0;
                    GameScreen.sideChangeBlocked = false;
                    GameScreen.sideChangeAllowed = false;
                    return;
                }
                return;
            case 24:
                if (type == 1) {
                    advanceQueue();
                    if (GameScreen.targets == null) {
                        // With finishedMask empty and no save, fewer than four distinct keys among
                        // bits 1 to 16 of penaltyCount fail with code 203; otherwise 0x4600 is
                        // cleared. With a save, message 196 appears only when no penalty was
                        // recorded and restartPending is off. Example: penaltyCount 0b100110 has
                        // bits 1, 2 and 5, so playerCount is 3 and 0x4403 is raised.
                        if (GameScreen.finishedMask == 0) {
                            if (!GameScreen.hasSave) {
                                int playerCount = 0;
                                // The loop starts at bit 1, so a penalty on key 0 never counts
                                // towards the four.
                                for (int i2 = 1; i2 <= 16; i2++) {
                                    playerCount += (GameScreen.penaltyCount >> i2) & 1;
                                }
                                if (playerCount < 4) {
                                    GameScreen.menuFlags |= 0x4403;
                                    GameScreen.messageCode = 203;
                                    runDirectionPicker(-1);
                                    return;
                                }
                                GameScreen.menuFlags &= ~0x4600;
                                GameScreen.menuFlags |= 2;
                                runDirectionPicker(-1);
                                return;
                            }
                            if (GameScreen.penaltyCount == 0 && !GameScreen.restartPending) {
                                GameScreen.menuFlags |= 0x4200;
                                GameScreen.messageId = 196;
                            } else {
                                GameScreen.menuFlags &= ~0x4600;
                            }
                            GameScreen.menuFlags |= 2;
                            runDirectionPicker(-1);
                            return;
                        }
                        // A finished mark on key 9 sets 8 and clears bit 2, unless restartPending
                        // is set, in which case it sets finishReached instead. Any other mark
                        // raises 0x20000 when it includes activeSide, and then finishedMask is
                        // cleared.
                        if (((GameScreen.finishedMask >> 9) & 1) != 0) {
                            if (!GameScreen.restartPending) {
                                GameScreen.menuFlags |= 8;
                                GameScreen.menuFlags &= ~2;
                            } else {
                                GameScreen.finishReached = true;
                            }
                        } else {
                            if (((GameScreen.finishedMask >> GameScreen.activeSide) & 1) != 0) {
                                GameScreen.menuFlags |= 0x20000;
                            }
                            GameScreen.finishedMask = 0;
                            if (!GameScreen.restartPending) {
                                GameScreen.menuFlags &= ~2;
                            }
                        }
                        GameScreen.menuFlags &= ~0x4600;
                        runDirectionPicker(-1);
                        return;
                    }
                    // Key 0 drops the message bits and passes 25 with 0x40. Any other press marks
                    // its bit in finishedMask, clears 0x200 and stays. 0x78 events add penalty
                    // bits and clear 0x4600.
                    if (GameScreen.inputKeys == 2 && GameScreen.inputKey == 0) {
                        GameScreen.menuFlags &= ~0x600;
                        GameScreen.menuFlags |= 0x40;
                        runDirectionPicker(25);
                        return;
                    }
                    if (GameScreen.inputKeys == 2 && GameScreen.inputKey != 0) {
                        GameScreen.finishedMask |= 1 << GameScreen.inputKey;
                        GameScreen.menuFlags &= ~0x200;
                        return;
                    }
                    if ((GameScreen.inputKeys & 0x78) != 0) {
                        GameScreen.penaltyCount |= 1 << GameScreen.inputKey;
                        GameScreen.menuFlags &= ~0x4600;
                    }
                    return;
                }
                if (type == 0) {
                    // This reset clears penaltyCount, which the four-key count above reads, and
                    // raises message 99 with 0x4202.
                    GameScreen.penaltyCount = 0;
                    GameScreen.messageId = 99;
                    GameScreen.menuFlags |= 0x4202;
                    return;
                }
                return;
            case 25:
                if (type == 1) {
                    advanceQueue();
                    if (GameScreen.targets == null) {
                        // This follows state 24, with three differences. A shortfall also raises
                        // message 190 if no message bit is set yet. Enough keys, or a save, only
                        // raise bit 2. A mark on key 9 always sets finishReached and clears 0x400,
                        // and other marks raise 0x20000 when they include activeSide or there is
                        // no save.
                        if (GameScreen.finishedMask == 0) {
                            if (!GameScreen.hasSave) {
                                int playerCount3 = 0;
                                for (int i4 = 1; i4 <= 16; i4++) {
                                    playerCount3 += (GameScreen.penaltyCount >> i4) & 1;
                                }
                                if (playerCount3 < 4) {
                                    GameScreen.menuFlags |= 0x4403;
                                    GameScreen.messageCode = 203;
                                    if ((GameScreen.menuFlags & 0x200) == 0) {
                                        GameScreen.menuFlags |= 0x200;
                                        GameScreen.messageId = 190;
                                    }
                                    runDirectionPicker(-1);
                                    return;
                                }
                            }
                            GameScreen.menuFlags |= 2;
                        } else if (((GameScreen.finishedMask >> 9) & 1) != 0) {
                            GameScreen.finishReached = true;
                            GameScreen.menuFlags |= 2;
                            GameScreen.menuFlags &= ~0x400;
                        } else {
                            if (((GameScreen.finishedMask >> GameScreen.activeSide) & 1) != 0 || !GameScreen.hasSave) {
                                GameScreen.menuFlags |= 0x20000;
                            }
                            GameScreen.finishedMask = 0;
                            GameScreen.menuFlags |= 2;
                        }
                        runDirectionPicker(-1);
                        return;
                    }
                    // Key 0 presses are ignored here, unlike in state 24. Other presses mark
                    // finishedMask, and 0x78 events add penalty bits.
                    if (GameScreen.inputKeys == 2 && GameScreen.inputKey != 0) {
                        GameScreen.finishedMask |= 1 << GameScreen.inputKey;
                        return;
                    }
                    if ((GameScreen.inputKeys & 0x78) != 0) {
                        GameScreen.penaltyCount |= 1 << GameScreen.inputKey;
                    }
                    return;
                }
                if (type == 0) {
                    GameScreen.menuFlags |= 0x4000;
                    return;
                }
                // Types other than 0 and 1 leave the switch here. The shared block below then does
                // nothing, because it also requires type 1.
                break;
            case 26:
                // State 26 has no body of its own and runs the shared block after the switch.
                break;
            case 27:
                if (type == 1) {
                    advanceQueue();
                    if (GameScreen.targets == null) {
                        GameScreen.menuFlags |= 2;
                        runDirectionPicker(-1);
                        return;
                    }
                    // Every press is recorded in downMask. Key 0 passes 14 and key 8 passes 13.
                    // Any other key passes 12, raising 0x2000 first only when the mask word allows
                    // it, so unlike in state 11 a disallowed key never passes 17.
                    if (GameScreen.inputKeys == 2) {
                        GameScreen.downMask |= (1 << GameScreen.inputKey);
                        if (GameScreen.inputKey == 0) {
                            runDirectionPicker(14);
                            return;
                        }
                        if (GameScreen.inputKey < 8) {
                            if (GameScreen.activeSlot == 0) {}
                        } else if (GameScreen.inputKey == 8) {
                            runDirectionPicker(13);
                            return;
                        }
                        if ((GameScreen.slotArray[GameScreen.activeSlot << 2] & (1 << GameScreen.inputKey)) != 0) {
                            GameScreen.menuFlags |= 0x2000;
                        }
                        runDirectionPicker(12);
                        return;
                    }
                    // A 128 event on key 0 raises bit 2 but keeps the state running.
                    if (GameScreen.inputKeys == 128 && GameScreen.inputKey == 0) {
                        GameScreen.menuFlags |= 2;
                        return;
                    }
                    // While sideChangeAllowed is false, side events overwrite pickedSide each
                    // time; nothing in this state sets that marker.
                    if (GameScreen.inputKeys == 1 && !GameScreen.sideChangeAllowed) {
                        GameScreen.pickedSide = GameScreen.inputKey;
                        if (GameScreen.pickedSide == 0) {
                            GameScreen.pickedSide = GameScreen.inputKeyAlt;
                        }
                    }
                    return;
                }
                if (type == 0) {
                    GameScreen.downMask = 0;
                    return;
                }
                return;
            case 28:
                if (type == 1) {
                    advanceQueue();
                    if (GameScreen.targets == null) {
                        runDirectionPicker(-1);
                        return;
                    }
                    // boostLevel reaching 15 × (maxSpeed + 1) triggers a level up before any event
                    // is looked at. The masks are reset, loadLevel runs, enemyCountC × 1000 moves
                    // from timestampOne to bestCurrentScore, and maxSpeed rises. Example: maxSpeed
                    // 0 triggers at 15, and the next level at 30. The product is formed in int
                    // before the cast to long.
                    if (GameScreen.boostLevel == 15 * (GameScreen.maxSpeed + 1)) {
                        setDefaultMasks();
                        loadLevel();
                        GameScreen.timestampOne -= (long) (GameScreen.enemyCountC * 1000);
                        GameScreen.bestCurrentScore += GameScreen.enemyCountC * 1000;
                        GameScreen.maxSpeed++;
                        runDirectionPicker(-1);
                        return;
                    }
                    // With autoSteer, every event is handled the same way. timestampOne moves
                    // forward by enemyCountB × 1000 and lastTickMillis is set 2000 beyond it.
                    // offsetTwo drops by enemyCountD, with any result below 1 floored to 0. Then
                    // 14 is passed.
                    if (GameScreen.autoSteer) {
                        GameScreen.timestampOne += (long) (GameScreen.enemyCountB * 1000);
                        GameScreen.lastTickMillis = GameScreen.timestampOne + 2000L;
                        GameScreen.offsetTwo -= GameScreen.enemyCountD;
                        if (GameScreen.offsetTwo < 1) {
                            GameScreen.offsetTwo = 0;
                        }
                        runDirectionPicker(14);
                        return;
                    }
                    if (GameScreen.inputKeys == 2) {
                        GameScreen.downMask |= (1 << GameScreen.inputKey);
                        if (GameScreen.inputKey != 0) {
                            GameScreen.menuFlags |= 0x2000;
                            // extraJ is slowdownTimer, or 1 when that is 0. Example: attackPower
                            // 3, boostCharge 2 and slowdownTimer 0 add 6 to offsetTwo. A positive
                            // boostCharge also moves enemyCountC × 1000 from timestampOne to
                            // bestCurrentScore.
                            GameScreen.extraJ = GameScreen.slowdownTimer == 0 ? 1 : GameScreen.slowdownTimer;
                            GameScreen.offsetTwo += GameScreen.attackPower * GameScreen.boostCharge * GameScreen.extraJ;
                            if (GameScreen.boostCharge > 0) {
                                GameScreen.timestampOne -= (long) (GameScreen.enemyCountC * 1000);
                                GameScreen.bestCurrentScore += GameScreen.enemyCountC * 1000;
                            }
                            runDirectionPicker(12);
                            return;
                        }
                    }
                    // Any 128 event, whatever the key, advances timestampOne and lastTickMillis as
                    // the autoSteer path does, but leaves offsetTwo alone and passes 15.
                    if (GameScreen.inputKeys == 128) {
                        GameScreen.timestampOne += (long) (GameScreen.enemyCountB * 1000);
                        GameScreen.lastTickMillis = GameScreen.timestampOne + 2000L;
                        runDirectionPicker(15);
                        return;
                    }
                    return;
                }
                return;
            case 29:
                if (type == 1) {
                    advanceQueue();
                    if (GameScreen.targets == null) {
                        runDirectionPicker(-1);
                        return;
                    }
                    // A boostTimer at 0 or below ends the state with 0x10 and copies battleRound
                    // into score. This runs before autoSteer or any event is considered.
                    if (GameScreen.boostTimer <= 0) {
                        GameScreen.menuFlags |= 0x10;
                        GameScreen.score = GameScreen.battleRound;
                        runDirectionPicker(-1);
                        return;
                    }
                    // autoSteer costs one boostTimer step and enemyCountD of battleRound, floored
                    // at 0. It also resets slowdownTimer before passing 14.
                    if (GameScreen.autoSteer) {
                        GameScreen.boostTimer--;
                        GameScreen.battleRound -= GameScreen.enemyCountD;
                        if (GameScreen.battleRound < 1) {
                            GameScreen.battleRound = 0;
                        }
                        GameScreen.slowdownTimer = 0;
                        runDirectionPicker(14);
                        return;
                    }
                    if (GameScreen.inputKeys == 2) {
                        GameScreen.downMask |= (1 << GameScreen.inputKey);
                        if (GameScreen.inputKey != 0) {
                            GameScreen.menuFlags |= 0x2000;
                            // A press adds boostCharge to boostTimer and attackPower × boostCharge
                            // to battleRound. A slowdownTimer of exactly 5 adds one more step and
                            // 500. Example: attackPower 4, boostCharge 3 and slowdownTimer 5 give
                            // 4 steps and 12 + 500 = 512.
                            GameScreen.boostTimer += GameScreen.boostCharge;
                            GameScreen.battleRound += GameScreen.attackPower * GameScreen.boostCharge;
                            if (GameScreen.slowdownTimer == 5) {
                                GameScreen.boostTimer++;
                                GameScreen.battleRound += 500;
                            }
                            runDirectionPicker(12);
                            // The level-up test comes after 12 is passed, so when boostLevel
                            // matches 15 × (maxSpeed + 1), the same press also passes -1. Unlike
                            // in state 28, no time is moved into bestCurrentScore here.
                            if (GameScreen.boostLevel == 15 * (GameScreen.maxSpeed + 1)) {
                                setDefaultMasks();
                                loadLevel();
                                GameScreen.maxSpeed++;
                                runDirectionPicker(-1);
                            }
                            return;
                        }
                    }
                    // A 128 event on any key costs one boostTimer step and passes 15.
                    if (GameScreen.inputKeys == 128) {
                        GameScreen.boostTimer--;
                        runDirectionPicker(15);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
        // Shared handling for states that break out of the switch, which in effect means state 26.
        // checkRoundEnd(false) runs on every type 1 call before the targets test. With autoSteer,
        // any event passes 14. A press of any key other than 0 raises 0x2000 and passes 12, and a
        // 128 event passes 15.
        if (type == 1) {
            advanceQueue();
            checkRoundEnd(false);
            if (GameScreen.targets == null) {
                runDirectionPicker(-1);
                return;
            }
            if (GameScreen.autoSteer) {
                runDirectionPicker(14);
                return;
            }
            // A press of key 0 is only recorded in downMask. It then reaches the 128 test, which
            // it cannot match, so the state keeps running.
            if (GameScreen.inputKeys == 2) {
                GameScreen.downMask |= (1 << GameScreen.inputKey);
                if (GameScreen.inputKey != 0) {
                    GameScreen.menuFlags |= 0x2000;
                    runDirectionPicker(12);
                    return;
                }
            }
            if (GameScreen.inputKeys == 128) {
                runDirectionPicker(15);
            }
        }
    }
}
