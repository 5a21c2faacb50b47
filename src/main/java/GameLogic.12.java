// Part of the GameLogic class: the per-tick entry point with the big state switch.
// Members used here but not declared are declared in the other parts of the class.
public final class GameLogic extends GameScreen {

    /**
     * Runs one tick of the game. It advances the frame-time counters, shows or fades the queued
     * message banner, and may end the tick early for pending dialogs. It then dispatches on
     * GameScreen.currentState, and each case branches on GameScreen.phase. In every case the phase
     * 0 block sets up state, phase 10 builds a menu, phase 30 tidies up, and phase 40 polls input
     * and timers. After the switch the shot clock is updated for the aiming states. Any path that
     * returns instead of breaking skips that shot clock code for the tick.
     */
    static void run() {
        // Both calls run before any early return below, so they happen on every tick, whatever the
        // state or phase.
        GameScreen.beginFrame();
        clearMatchedPairs();
        // While drawPending is set, none of the clocks in this block advance. State 521 sets it
        // when an item is out of stock and state 760 sets it while its menu is up, so match time
        // is frozen during those prompts.
        if(!GameScreen.drawPending) {
            // machineHp gathers frame time only while menu 6 is shown to slot 0. Menu 6 is the
            // shot menu that state 520 builds in its phase 10.
            if(GameScreen.menuId == 6 && GameScreen.activeSlot == 0)
                GameScreen.machineHp += (long)Engine.frameLength;
            // opponentTime gathers frame time for game type 4 with costType 0, except while menu
            // 122 is up. Menu 122 is the result menu that state 507 builds for game type 4.
            if(GameScreen.gameType == 4 && GameScreen.menuId != 122 && GameScreen.costType == 0)
                GameScreen.opponentTime += (long)Engine.frameLength;
            // Match type 7 counts timeLimit down on every tick except in states 500 and 507. The
            // else branch is reached only when the countdown did not run, so expiry is caught one
            // tick late. Example: 40 left with a frame of 50 gives -10 on this tick, and on the
            // next tick the negative value falls into the else branch.
            if(GameScreen.timeLimit > 0 && GameScreen.matchType == 7 && GameScreen.currentState != 500 && GameScreen.currentState != 507) {
                GameScreen.timeLimit -= Engine.frameLength;
            } else
            if(GameScreen.timeLimit < 0 && GameScreen.matchType == 7) {
                // Clamping to zero also stops both branches from firing again, since neither > 0
                // nor < 0 holds at 0. The return skips the state switch and the shot clock for
                // this tick.
                GameScreen.timeLimit = 0;
                GameScreen.resultFlags |= 0x200;
                GameScreen.resultMessageId = 2349;
                GameScreen.timerRunning = false;
                GameScreen.resultFlags |= 0x10;
                GameScreen.finishMatch();
                GameScreen.goToScreen(580);
                return;
            }
            // Match type 6 runs a count-up clock. elapsedTime can overshoot by one frame and is
            // then pinned to matchDuration on the next tick. Example: duration 60000, elapsed
            // 59990 and frame 33 give 60023, and the next tick sets it to 60000. The elapsedTime
            // >= matchDuration checks in states 510, 520, 521, 530, 560 and 620 then stay true.
            // State 508 pauses this clock.
            if(GameScreen.matchType == 6 && GameScreen.timerRunning && GameScreen.currentState != 508) {
                if(GameScreen.elapsedTime < GameScreen.matchDuration) {
                    GameScreen.elapsedTime += (long)Engine.frameLength;
                    // playTime grows in step with elapsedTime but is never pinned. It simply stops
                    // growing once elapsedTime has reached the duration.
                    GameScreen.playTime += Engine.frameLength;
                } else {
                    GameScreen.elapsedTime = GameScreen.matchDuration;
                }
                // When the clock reaches bonusTime, bonusTime is zeroed. From then on 0 is always
                // <= elapsedTime, so it stays zero.
                if(GameScreen.elapsedTime >= GameScreen.bonusTime)
                    GameScreen.bonusTime = 0L;
            }
            // shotClock counts up to a ceiling of 120000 and holds there. State 550 switches it on
            // for some match and game types, states 440, 500 and 505 switch it off, and state 508
            // pauses it.
            if(GameScreen.shotClockRunning && GameScreen.currentState != 508) {
                if(GameScreen.shotClock < 120000L)
                    GameScreen.shotClock += (long)Engine.frameLength;
                else
                    GameScreen.shotClock = 120000L;
            }
        }
        // bossSet.update runs on every tick while cueActive is set, in any state. It runs even
        // while drawPending has frozen the clocks.
        if(GameScreen.cueActive)
            GameScreen.bossSet.update();
        // Camera tracking of enemySet's body needs cameraFollow plus either followAlways or game
        // type 5. States 520, 523, 530 and 610 turn cameraFollow on; states 510, 523 and 550 turn
        // it off.
        if(GameScreen.cameraFollow && (GameScreen.followAlways || GameScreen.gameType == 5)) {
            Sprite2.refreshAll();
            updateCamera(GameScreen.enemySet.body, true);
        }
        // A non-zero messageShownAt means a banner is already up, so only its fade offsets
        // advance. A new message is taken from messageQueue only when no banner is showing and the
        // queue object exists.
        if(GameScreen.messageShownAt != 0L) {
            updateFadeOffsets();
        } else if(GameScreen.messageQueue != null) {
            Object message;
            // When pollFirst returns null, currentMessage and the sound are left alone. The two
            // timestamps below are still set even when nothing was polled.
            if((message = pollFirst()) != null) {
                GameScreen.currentMessage = (String)message;
                GameScreen.playEffect(14);
            }
            // The banner timestamps come from the wall clock in milliseconds, with the hide time
            // 340 ms after now. Once messageShownAt is non-zero, the following ticks go into
            // updateFadeOffsets instead of polling again.
            GameScreen.messageHideAt = System.currentTimeMillis() + 340L;
            GameScreen.messageShownAt = System.currentTimeMillis();
        }
        // Pending messages are handled only outside states 507, 508, 509, 513, 550 and 760, and
        // only when no overlay panel is queued. In phase 10 the whole tick is skipped; in phase 40
        // all messages are joined into one dialog and the tick ends. When there are no pending
        // messages, phase 10 is also skipped if a dialog body is set (dialogBodyId != -1), outside
        // states 507, 508, 513, 550 and 560.
        if(GameScreen.currentState != 507 && GameScreen.currentState != 508 && GameScreen.currentState != 513 && GameScreen.currentState != 509 && GameScreen.currentState != 550 && GameScreen.currentState != 760 && GameScreen.overlayPanel == null && GameScreen.pendingCount > 0) {
            if(GameScreen.phase == 10)
                return;
            if(GameScreen.phase == 40) {
                // Every message gets a trailing newline, so messages "A" and "B" become "A\nB\n".
                String s = "";
                for(int k = 0; k < GameScreen.pendingCount; k++)
                    s = s + GameScreen.pendingMessages[k] + "\n";

                // messageFlag is set to 1 for game type 4 or flagL before the dialog opens. State
                // 507 tests messageFlag == 0 to choose between the special result menus and menu
                // 33.
                if(GameScreen.gameType == 4 || GameScreen.flagL)
                    GameScreen.messageFlag = 1;
                GameScreen.showMessage(new String(s), -1);
                return;
            }
        } else
        if(GameScreen.currentState != 507 && GameScreen.currentState != 508 && GameScreen.currentState != 550 && GameScreen.currentState != 560 && GameScreen.currentState != 513 && GameScreen.dialogBodyId != -1 && GameScreen.phase == 10)
            return;

        // hintTimer is decremented only while it is positive, so it can end slightly below zero.
        // The item actions in state 521 set it to 2000.
        if(GameScreen.hintTimer > 0)
            GameScreen.hintTimer -= Engine.frameLength;
        // Each case is one game state and the phase value picks the step inside it. Cases that
        // break fall through to the shot clock code after the switch; cases that return skip it.
        switch(GameScreen.currentState) {

        // State 280 is handled entirely by updateMenuState, in every phase.
        case 280:
            updateMenuState();
            break;

        // Phase 0 of state 281 does nothing. Phase 10 hides the HUD, clears the screen and builds
        // menu 111 from difficultyMenuIds. Phase 40 polls the HUD and moves on through
        // selectNextScreen.
        case 281:
            if(GameScreen.phase != 0) {
                if(GameScreen.phase == 10) {
                    GameScreen.hudVisible = false;
                    clearScreen();
                    GameScreen.menuId = 111;
                    resetState();
                    adjustRow126(GameScreen.menuId);
                    GameScreen.setItems(-1, GameScreen.difficultyMenuIds, GameScreen.difficultyMenuIds.length, true);
                    loadLevelObjects(-1, GameScreen.difficultyMenuIds, GameScreen.menuId);
                    break;
                }
                if(GameScreen.phase == 40) {
                    GameScreen.updateHud();
                    // selectedItem is -1 when nothing was chosen. The index test must come first,
                    // or actionImages[-1] would throw.
                    if(GameScreen.selectedItem != -1 && GameScreen.actionImages[GameScreen.selectedItem] == 1)
                        selectNextScreen();
                }
            }
            break;

        // Phase 0 of state 440 settles a finished match. It pays rewards, records level and
        // challenge progress, grades stars and unlocks achievements, then calls accumulateScore
        // and resetFlags. Phase 10 shows pause menu 9. Phase 40 waits for the banner queue to
        // empty and then hands over to state 580.
        case 440:
            if(GameScreen.phase == 0) {
                GameScreen.shotClockRunning = false;
                // Match type 3 takes a detour through state 735 first, unless roundCounter has
                // reached 10000, the previous state was 735, the game type is 6 or the rule set is
                // 16. State 735 sets roundCounter to 10001, so this detour happens at most once
                // per match.
                if(GameScreen.matchType == 3 && GameScreen.roundCounter < 10000 && GameScreen.previousState != 735 && GameScreen.gameType != 6 && GameScreen.ruleSet != 16) {
                    GameScreen.goToScreen(735);
                    break;
                }
                boolean flag;
                // flag is true only when slot 0 won (winner 0). It is passed to accumulateScore
                // and resetFlags at the end of this phase. A loss in game type 2 instead resets
                // tournamentRound to 1.
                if(flag = GameScreen.winner == 0) {
                    // Game types 4 and 6 get no flat win reward here; their rewards come from the
                    // star and challenge code below.
                    if(GameScreen.gameType != 4 && GameScreen.gameType != 6)
                        GameScreen.scores[0] += Config.winRewards[0];
                    // In game type 5, the first clear of a stage marks its entry 1. The allEqual
                    // check over the first six entries sits inside that first-clear branch, so
                    // achievement 1045 can only fire on the clear that completes the set.
                    if(GameScreen.gameType == 5) {
                        if(GameScreen.stageCleared[GameScreen.stageIndex] == 0) {
                            GameScreen.stageCleared[GameScreen.stageIndex] = 1;
                            if(allEqual(GameScreen.stageCleared, 0, 6, 1))
                                unlockAchievement(1045);
                        }
                    } else if(GameScreen.gameType == 0) {
                        if(GameScreen.bonusType != 11 && GameScreen.bonusType == 13) {
                        }
                    } else if(GameScreen.gameType == 4) {
                        // levelProgress uses 0 for locked, 1 for open and 2 for completed. A
                        // repeat win leaves newlyCompleted false. A first win marks the level 2,
                        // sets newlyCompleted, unlocks 1044 and tests the level's 23-level
                        // chapter.
                        if(GameScreen.levelProgress[GameScreen.levelIndex] == 2) {
                            GameScreen.newlyCompleted = false;
                        } else {
                            GameScreen.levelProgress[GameScreen.levelIndex] = 2;
                            GameScreen.newlyCompleted = true;
                            unlockAchievement(1044);
                            // Example: levelIndex 50 is in chapter 2 (50 / 23). The check covers
                            // indices 46 to 68, and finishing all of them unlocks achievement 1050
                            // (2 + 1048).
                            int chapter = GameScreen.levelIndex / 23;
                            if(allEqual(GameScreen.levelProgress, chapter * 23, 23, 2))
                                unlockAchievement(chapter + 1048);
                        }
                        // The guard reduces to levelIndex != 114, so the last of the 115 levels
                        // never writes index 115. The next level only moves from 0 to 1, so a
                        // completed 2 is never downgraded.
                        if((GameScreen.levelIndex == 0 || GameScreen.levelIndex != 114) && GameScreen.levelProgress[GameScreen.levelIndex + 1] == 0)
                            GameScreen.levelProgress[GameScreen.levelIndex + 1] = 1;
                        // Completed levels are recounted over all 115 entries on every win.
                        int completed = 0;
                        for(int level = 0; level < 115; level++)
                            if(GameScreen.levelProgress[level] == 2)
                                completed++;

                        // This fires whenever the total equals exactly 33. Achievement 1066 needs
                        // the total to reach the sum of the five chapter sizes.
                        if(completed == 23 + 10)
                            unlockAchievement(1065);
                        if(completed >= GameScreen.chapterLevels1 + GameScreen.chapterLevels2 + GameScreen.chapterLevels3 + GameScreen.chapterLevels4 + GameScreen.chapterLevels5)
                            unlockAchievement(1066);
                        resetFlags(true);
                    }
                    // Achievement 1055 unlocks on a win in the final round, where tournamentRound
                    // equals tournamentRounds - 1.
                    if(GameScreen.gameType == 2 && GameScreen.tournamentRound == GameScreen.tournamentRounds - 1)
                        unlockAchievement(1055);
                } else
                if(GameScreen.gameType == 2)
                    GameScreen.tournamentRound = 1;
                // With flagL, match type 6 grades timedScore and match type 9 grades shotScore
                // against the three thresholds. The result adds 3, 2 or 1 to stars, and a score
                // below oneStarScore adds nothing.
                if(GameScreen.flagL) {
                    if(GameScreen.matchType == 6) {
                        if(GameScreen.timedScore >= GameScreen.threeStarScore)
                            GameScreen.stars += 3;
                        else
                        if(GameScreen.timedScore < GameScreen.threeStarScore && GameScreen.timedScore >= GameScreen.twoStarScore)
                            GameScreen.stars += 2;
                        else
                        if(GameScreen.timedScore < GameScreen.twoStarScore && GameScreen.timedScore >= GameScreen.oneStarScore)
                            GameScreen.stars++;
                        // stars is added to rather than assigned, so this cap matters. Example:
                        // stars 1 plus a three-star score gives 4, which is cut to 3.
                        if(GameScreen.stars >= 3)
                            GameScreen.stars = 3;
                    } else if(GameScreen.matchType == 9) {
                        if(GameScreen.shotScore >= GameScreen.threeStarScore)
                            GameScreen.stars += 3;
                        else
                        if(GameScreen.shotScore < GameScreen.threeStarScore && GameScreen.shotScore >= GameScreen.twoStarScore)
                            GameScreen.stars += 2;
                        else
                        if(GameScreen.shotScore < GameScreen.twoStarScore && GameScreen.shotScore >= GameScreen.oneStarScore)
                            GameScreen.stars++;
                        if(GameScreen.stars >= 3)
                            GameScreen.stars = 3;
                    }
                    // Any stored record other than -1 marks this challenge as a replay. The flag
                    // is only ever set here, never cleared.
                    if(GameScreen.starRecords[GameScreen.worldIndex][GameScreen.challengeIndex] != -1)
                        GameScreen.replaying = true;
                    // The payout depends on the stored record. On a 1-star record, the stars pay
                    // one replay reward plus a first reward per extra star: 3 stars pays replay +
                    // 2 * first. On a 2-star record, 3 stars pays first + 2 * replay, and fewer
                    // stars pay replay times stars. Any other record pays replay times stars. Zero
                    // stars pays nothing on a replay.
                    if(GameScreen.replaying) {
                        if(GameScreen.stars != 0) {
                            if(GameScreen.starRecords[GameScreen.worldIndex][GameScreen.challengeIndex] == 1) {
                                GameScreen.scores[0] += GameScreen.replayRewards[GameScreen.challengeIndex];
                                if(GameScreen.stars > 1)
                                    GameScreen.scores[0] += GameScreen.firstRewards[GameScreen.challengeIndex] * (GameScreen.stars - 1);
                            } else if(GameScreen.starRecords[GameScreen.worldIndex][GameScreen.challengeIndex] == 2) {
                                if(GameScreen.stars > 2) {
                                    GameScreen.scores[0] += GameScreen.firstRewards[GameScreen.challengeIndex];
                                    GameScreen.scores[0] += GameScreen.replayRewards[GameScreen.challengeIndex] * (GameScreen.stars - 1);
                                } else {
                                    GameScreen.scores[0] += GameScreen.replayRewards[GameScreen.challengeIndex] * GameScreen.stars;
                                }
                            } else {
                                GameScreen.scores[0] += GameScreen.replayRewards[GameScreen.challengeIndex] * GameScreen.stars;
                            }
                        }
                    } else {
                        GameScreen.scores[0] += GameScreen.firstRewards[GameScreen.challengeIndex] * GameScreen.stars;
                    }
                    // The stored record only ever rises. -1 is replaced by the new count, and a
                    // lower count is replaced by a higher one.
                    if(GameScreen.starRecords[GameScreen.worldIndex][GameScreen.challengeIndex] == -1)
                        GameScreen.starRecords[GameScreen.worldIndex][GameScreen.challengeIndex] = (byte)GameScreen.stars;
                    else
                    if(GameScreen.starRecords[GameScreen.worldIndex][GameScreen.challengeIndex] < (byte)GameScreen.stars)
                        GameScreen.starRecords[GameScreen.worldIndex][GameScreen.challengeIndex] = (byte)GameScreen.stars;
                }
                // Opponent and cup progress needs all of these: slot 0 won, slot 0 is the active
                // slot, its controller entry is -1, and the game type is not 5. It also needs
                // either game type 6 or the final round of a game type 2 tournament.
                if(GameScreen.gameType != 5 && GameScreen.activeSlot == GameScreen.winner && GameScreen.controllers[GameScreen.winner] == -1 && flag && (GameScreen.gameType == 6 || GameScreen.gameType == 2 && GameScreen.tournamentMode && GameScreen.tournamentRound == GameScreen.tournamentRounds - 1)) {
                    // firstWin is read before the opponent is marked beaten, so it tells whether
                    // this opponent had been beaten before this win.
                    GameScreen.firstWin = GameScreen.opponentsBeaten[GameScreen.opponentIndex] == 0;
                    GameScreen.opponentsBeaten[GameScreen.opponentIndex] = 1;
                    // A cup is awarded only on a first win against this opponent, and only when
                    // countPrimarySlots returns 4.
                    if(GameScreen.cupsWon[GameScreen.cupIndex] == 0 && GameScreen.firstWin && countPrimarySlots() == 4)
                        GameScreen.cupsWon[GameScreen.cupIndex] = 1;
                    // challengeResults uses -1 for a challenge not yet cleared, and that value
                    // picks first versus replay reward. The same logic is repeated in state 735.
                    if(GameScreen.challengeActive || GameScreen.eventActive) {
                        if(GameScreen.challengeResults[GameScreen.worldIndex][GameScreen.challengeIndex] != -1)
                            GameScreen.scores[0] += GameScreen.replayRewards[GameScreen.challengeIndex];
                        else
                            GameScreen.scores[0] += GameScreen.firstRewards[GameScreen.challengeIndex];
                        // worldComplete is set only when the result was already 1. The first clear
                        // writes that 1 further down, after this test, so this branch runs only
                        // from the second clear on.
                        if(GameScreen.challengeActive && GameScreen.challengeResults[GameScreen.worldIndex][GameScreen.challengeIndex] == 1) {
                            GameScreen.worldComplete[GameScreen.worldIndex] = 1;
                            if(GameScreen.isItemAvailable(101 + GameScreen.worldIndex))
                                GameScreen.markItemOwned(GameScreen.worldIndex);
                        }
                        // Only a first clear counts toward challengesDone and writes the result.
                        if(GameScreen.challengeResults[GameScreen.worldIndex][GameScreen.challengeIndex] == -1) {
                            // The ++ comes after challengeActive in the &&, so wins that are only
                            // events do not count. pendingRestart is raised when the count reaches
                            // worldComplete.length while opponentId is 10.
                            if(GameScreen.challengeActive && ++GameScreen.challengesDone == GameScreen.worldComplete.length && GameScreen.opponentId == 10)
                                GameScreen.pendingRestart = true;
                            GameScreen.challengeResults[GameScreen.worldIndex][GameScreen.challengeIndex] = 1;
                        }
                    }
                }
                // accumulateScore always gets the win flag. resetFlags is skipped for match type
                // 3, and state 735 makes its own resetFlags call.
                accumulateScore(flag);
                if(GameScreen.matchType != 3)
                    resetFlags(flag);
                refreshTimingState();
                break;
            }
            // Phase 10 builds pause menu 9 from the first 10 pauseButtons and places it with
            // layoutMenu. Several other states build this same menu the same way.
            if(GameScreen.phase == 10) {
                GameScreen.menuId = 9;
                resetState();
                adjustRow126(GameScreen.menuId);
                GameScreen.setItems(-1, GameScreen.pauseButtons, 10, true);
                layoutMenu(-1, GameScreen.menuId, 0, -1, 0, 3);
                break;
            }
            // Once no banner is up and the queue is null, gameMode 8 moves to 9; otherwise the
            // game goes to 580. State 580's phase 0 jumps back to 440 unless it was entered from
            // 440, so this hand-over is what lets 580 proceed.
            if(GameScreen.phase == 40) {
                if(GameScreen.messageShownAt == 0L && GameScreen.messageQueue == null) {
                    if(GameScreen.gameMode == 8) {
                        if(GameScreen.gameMode == 8)
                            GameScreen.gameMode = 9;
                    } else
                        GameScreen.goToScreen(580);
                }
                GameScreen.updateHud();
                // Any selection calls setSpriteVisibleRange(16) and clears selectedItem, so it is
                // handled only once.
                if(GameScreen.selectedItem > -1) {
                    setSpriteVisibleRange(16);
                    GameScreen.selectedItem = -1;
                }
            }
            break;

        // Phase 0 of state 500 resets everything for a new match: per-match counters, pending
        // messages, balls, table, timers and camera. It then branches by game type. The branches
        // are a tutorial lesson, a rematch, betting, a target-info dialog, or straight into play.
        case 500:
            // In gameMode 19, inventory slot 61 is set to 1 on every tick spent in state 500, in
            // any phase.
            if(GameScreen.gameMode == 19) {
                GameScreen.inventory[61] = 1;
            }
            // The resets run in a set order: ball and table resets first, then flags and timers,
            // and finally the game-type branch that leaves the state.
            if(GameScreen.phase == 0) {
                resetState();
                GameScreen.setItems(-1, GameScreen.emptyButtons, GameScreen.emptyButtons.length, true);
                GameScreen.shotCount = 0;
                GameScreen.breakingPlayer = GameScreen.activeSlot;
                GameScreen.foulCount = 0;
                GameScreen.skipRequested = false;
                GameScreen.promptVisible = false;
                GameScreen.hudVisible = false;
                GameScreen.inGame = false;
                // touchRegions is reallocated as 55 rows of 5 entries, which drops every earlier
                // region. Only row 37 is filled here. State 580 fills row 34 later and toggles its
                // fifth entry between 1 and 0.
                int[] region = (GameScreen.touchRegions = new int[55][5])[37];
                region[0] = 0;
                region[1] = 0;
                region[2] = 53;
                region[3] = 39;
                region[4] = 1;
                GameScreen.aimAssistShots = 0;
                // removePending(0) is called until pendingCount reaches 0, so removePending has to
                // lower pendingCount or this loop never ends.
                for(; GameScreen.pendingCount > 0; removePending(0));
                GameScreen.spinTimer = 0;
                GameScreen.infoTimer = 0;
                resetBalls();
                resetTable();
                GameScreen.breakDone = false;
                // shooter, breakingPlayer and activeSlot all start at slot 0. This overwrites the
                // breakingPlayer set from activeSlot above. ruleVariant 3 may change both again
                // below.
                GameScreen.shooter = 0;
                GameScreen.breakingPlayer = 0;
                GameScreen.activeSlot = 0;
                if(GameScreen.gameType == 5 && GameScreen.previousState != 670)
                    GameScreen.activeSlot = 0;
                for(int l = 0; l < GameScreen.pottedCounts.length; l++)
                    GameScreen.pottedCounts[l] = 0;

                GameScreen.currentLap = 0;
                GameScreen.defensePower = 0;
                resetRack();
                new Clip(GameScreen.sprites[42], 0, 0);
                // Challenges always use track 12; other matches use Engine.randomInt(0, 4) + 1. No
                // music starts here during events or challenges.
                int music = GameScreen.challengeActive ? 12 : Engine.randomInt(0, 4) + 1;
                if(!GameScreen.eventActive && !GameScreen.challengeActive)
                    playMusic(music, false);
                GameScreen.resultMessageId = -1;
                GameScreen.resultMessageId2 = -1;
                GameScreen.dialogTitleId = -1;
                GameScreen.dialogBodyId = -1;
                // winner -1 means no result yet. States 507 and 735 test for that value.
                GameScreen.winner = -1;
                GameScreen.cameraFollow = false;
                GameScreen.cueActive = false;
                GameScreen.clockVisible = false;
                GameScreen.drawPending = false;
                // Layouts 5, 7, 49 and 58 are adjusted before play. State 510 later renders slots
                // 7 and 49 each tick.
                adjustRow126(5);
                adjustRow126(7);
                adjustRow126(49);
                adjustRow126(58);
                resetCounters();
                GameScreen.timerRunning = false;
                GameScreen.shotClockRunning = false;
                GameScreen.elapsedTime = 0L;
                GameScreen.shotClock = 0L;
                GameScreen.cameraMode = 0;
                GameScreen.cameraOffset[0] = 0;
                GameScreen.cameraOffset[1] = 0;
                // baseY is the value that state 610 turns toward targetAngle and wraps at 16384;
                // 4096 is a quarter of that range. gameMode 14 replaces it with 3280 in state 520.
                GameScreen.baseY = 4096;
                GameScreen.guideLine = null;
                GameScreen.overlayTime = 0;
                GameScreen.overlayStepTime = 0;
                GameScreen.targetBall = -1;
                GameScreen.calledBall = -1;
                GameScreen.pocketCalled = false;
                GameScreen.comboCount = 0;
                GameScreen.enemySet.boosted = false;
                // ruleVariant 3 fixes who breaks: slot 0 in game type 3, slot 1 otherwise. State
                // 660 applies the same rule when result bit 0x20 is set.
                if(GameScreen.ruleVariant == 3) {
                    if(GameScreen.gameType == 3) {
                        GameScreen.breakingPlayer = 0;
                        GameScreen.activeSlot = 0;
                    } else {
                        GameScreen.breakingPlayer = 1;
                        GameScreen.activeSlot = 1;
                    }
                }
                // Game types 0 and 3 go straight to play with the bet at zero. Game type 4 or
                // flagL builds the target texts and shows the intro message. Game type 5 starts a
                // lesson. Other types go to 510 on a rematch, or else go to play or to betting.
                if(GameScreen.gameType != 0 && GameScreen.gameType != 3) {
                    if(GameScreen.gameType != 4 && !GameScreen.flagL) {
                        if(GameScreen.gameType == 5) {
                            // On a retry, tutorialStep is stepped back by one before the text
                            // lookup and stepped forward after it. Example: step 4 shows the
                            // lesson text at index 3 and ends at 4 again, unless the gameMode 4 or
                            // 8 branch below resets the step.
                            showTutorial(66);
                            if(GameScreen.retrying)
                                GameScreen.tutorialStep--;
                            // gameMode 8 is folded back into 4, and the lesson restarts from step
                            // 4 through advanceTutorial.
                            if(GameScreen.gameMode == 4 || GameScreen.gameMode == 8) {
                                GameScreen.gameMode = 4;
                                GameScreen.tutorialStep = 4;
                                advanceTutorial();
                            }
                            // Stage 0 sets attribute 10 of rows 19 and 20 of layout 49 to 0. In
                            // gameMode 0 it shows fixed text 3219 instead of the lesson table
                            // entry.
                            if(GameScreen.stageIndex == 0) {
                                setSpriteAttr(49, 19, 10, 0);
                                setSpriteAttr(49, 20, 10, 0);
                                if(GameScreen.gameMode == 0)
                                    GameScreen.showTutorialText(3219, -2);
                                else
                                    GameScreen.showTutorialText(GameScreen.lessonTexts0[GameScreen.tutorialStep], -2);
                            } else if(GameScreen.stageIndex == 1) {
                                GameScreen.showTutorialText(GameScreen.lessonTexts1[GameScreen.tutorialStep], -2);
                            } else if(GameScreen.stageIndex == 2) {
                                GameScreen.showTutorialText(GameScreen.lessonTexts2[GameScreen.tutorialStep], -2);
                            } else if(GameScreen.stageIndex == 3) {
                                GameScreen.showTutorialText(GameScreen.lessonTexts3[GameScreen.tutorialStep], -2);
                            } else if(GameScreen.stageIndex == 4) {
                                GameScreen.showTutorialText(GameScreen.lessonTexts4[GameScreen.tutorialStep], -2);
                            } else if(GameScreen.stageIndex == 5) {
                                GameScreen.showTutorialText(GameScreen.lessonTexts5[GameScreen.tutorialStep], -2);
                            }
                            // A first attempt always leaves tutorialStep at 1, whichever text was
                            // shown.
                            if(!GameScreen.retrying)
                                GameScreen.tutorialStep = 1;
                            else
                                GameScreen.tutorialStep++;
                        } else if(GameScreen.rematch) {
                            GameScreen.goToScreen(510);
                        } else if(GameScreen.gameType != 6 && !GameScreen.tournamentMode || GameScreen.matchType == 6 || GameScreen.matchType == 9) {
                            GameScreen.bet = 0;
                            resetCounters();
                            resumePlay();
                        } else {
                            GameScreen.goToScreen(509);
                        }
                    } else {
                        // Events keep whatever bet is already set; every other game type 4 or
                        // flagL match plays with a bet of zero.
                        if(!GameScreen.eventActive)
                            GameScreen.bet = 0;
                        // costType picks how the three medal targets are worded. 0 uses times
                        // divided by 1000, 1 uses counts, 2 uses the star scores and 3 uses fixed
                        // labels. Integer division truncates, so goldTime 45999 shows as 45.
                        if(GameScreen.costType == 0) {
                            GameScreen.labelText1 = Engine.format(getLabel(2295), new String[] {
                                Integer.toString((int)GameScreen.goldTime / 1000)
                            });
                            GameScreen.labelText2 = Engine.format(getLabel(2295), new String[] {
                                Integer.toString((int)GameScreen.silverTime / 1000)
                            });
                            GameScreen.labelText3 = Engine.format(getLabel(2295), new String[] {
                                Integer.toString((int)GameScreen.bronzeTime / 1000)
                            });
                        } else
                        if(GameScreen.costType == 1) {
                            GameScreen.labelText1 = Engine.format(getLabel(2296), new String[] {
                                Integer.toString(GameScreen.goldCount)
                            });
                            GameScreen.labelText2 = Engine.format(getLabel(2296), new String[] {
                                Integer.toString(GameScreen.silverCount)
                            });
                            GameScreen.labelText3 = Engine.format(getLabel(2296), new String[] {
                                Integer.toString(GameScreen.bronzeCount)
                            });
                        } else
                        if(GameScreen.costType == 2) {
                            GameScreen.labelText1 = Engine.format(getLabel(2301), new String[] {
                                Integer.toString(GameScreen.oneStarScore)
                            });
                            GameScreen.labelText2 = Engine.format(getLabel(2301), new String[] {
                                Integer.toString(GameScreen.twoStarScore)
                            });
                            GameScreen.labelText3 = Engine.format(getLabel(2301), new String[] {
                                Integer.toString(GameScreen.threeStarScore)
                            });
                        } else if(GameScreen.costType == 3) {
                            GameScreen.labelText1 = getLabel(2298);
                            GameScreen.labelText2 = getLabel(2299);
                            GameScreen.labelText3 = getLabel(2300);
                        }

                        // The general labels load first, so the match type 6 and 9 branches below
                        // can overwrite labelText5 to labelText8.
                        GameScreen.labelText6 = getLabel(GameScreen.labelTextId6);
                        GameScreen.labelText7 = getLabel(GameScreen.labelTextId7);
                        GameScreen.labelText8 = getLabel(GameScreen.labelTextId8);
                        GameScreen.labelText9 = getLabel(GameScreen.labelTextId9);
                        GameScreen.labelText10 = getLabel(GameScreen.labelTextId10);
                        GameScreen.titleText = getLabel(GameScreen.titleTextId);
                        GameScreen.labelText5 = getLabel(GameScreen.labelTextId5);
                        String as[];
                        // The array as is reused, with both slots refilled before each format
                        // call, so labelText6 and labelText7 each get their own pair. Match type 9
                        // passes the constants 1 and 2 as second values; match type 6 passes
                        // goalValue and bonusGoal.
                        if(GameScreen.matchType == 9) {
                            as = new String[2];
                            as[0] = Integer.toString(GameScreen.bestValue);
                            as[1] = Integer.toString(1);
                            GameScreen.labelText5 = getLabel(894);
                            GameScreen.labelText6 = Engine.format(getLabel(897), as);
                            as[0] = Integer.toString(GameScreen.bonusValue);
                            as[1] = Integer.toString(2);
                            GameScreen.labelText7 = Engine.format(getLabel(898), as);
                            GameScreen.labelText8 = getLabel(899);
                        } else if(GameScreen.matchType == 6) {
                            as = new String[2];
                            as[0] = Integer.toString(GameScreen.bestValue);
                            as[1] = Integer.toString(GameScreen.goalValue);
                            GameScreen.labelText5 = getLabel(893);
                            GameScreen.labelText6 = Engine.format(getLabel(895), as);
                            as[0] = Integer.toString(GameScreen.bonusValue);
                            as[1] = Integer.toString(GameScreen.bonusGoal);
                            GameScreen.labelText7 = Engine.format(getLabel(896), as);
                            setSpriteAttr(132, 14, 19, 0);
                            GameScreen.labelText8 = " ";
                        }
                        GameScreen.showMessage(GameScreen.titleText, -2);
                    }
                } else {
                    GameScreen.bet = 0;
                    resetCounters();
                    resumePlay();
                }
                // rematch is cleared here after it has steered this pass, so the next entry to 500
                // does not repeat the jump to 510.
                GameScreen.rematch = false;
                // resetSelection is skipped only for stage 4 of game type 5.
                if(GameScreen.gameType != 5 || GameScreen.stageIndex != 4)
                    resetSelection();
                GameScreen.enemySet.boosted = false;
                GameScreen.enemySet.guided = false;
                GameScreen.doubleBoost = false;
                // shotTimerDefault is read from attribute 5 of row 21 of layout 49. The shot clock
                // code after the switch writes shotTimerMax * shotTimer / 90000 into that same
                // attribute, and a timeout puts this default back.
                GameScreen.shotTimerDefault = getSpriteAttr(49, 21, 5);
                if(GameScreen.matchType == 6 || GameScreen.matchType == 3) {
                    setSpriteAttr(49, 19, 10, 0);
                    setSpriteAttr(49, 20, 10, 0);
                }
                // Rows 18 to 31 of layout 66 are hidden before play. States 520, 521 and 620 later
                // reveal single rows of this range.
                GameScreen.setGroupVisible(66, 18, 31, false);
            }
            break;

        // Phase 0 of state 505 fills both player names unless a replay is running. Phase 10 builds
        // menu 16 with its prompt items hidden. Phase 30 stops and zeroes both clocks. Phase 40
        // plays the intro animation, or during a replay waits for the input mode to allow leaving.
        case 505:
            if(GameScreen.phase == 0) {
                if(GameScreen.replayId == -1) {
                    // Each name is label 207 plus the player's character index, passed through
                    // formatName.
                    GameScreen.leftText = formatName(getLabel(207 + GameScreen.playerCharacters[0]));
                    GameScreen.rightText = formatName(getLabel(207 + GameScreen.playerCharacters[1]));
                }
                break;
            }
            if(GameScreen.phase == 10) {
                GameScreen.menuId = 16;
                resetState();
                adjustRow126(GameScreen.menuId);
                GameScreen.tapped = false;
                if(GameScreen.replayId == -1) {
                    setSpriteAttr(16, 4, 10, 0);
                    setSpriteAttr(16, 5, 19, 0);
                    setSpriteAttr(16, 6, 10, 0);
                    setSpriteAttr(16, 7, 19, 0);
                } else {
                    updateMenuState2();
                    adjustGroup(GameScreen.menuId);
                }
                GameScreen.setItems(-1, GameScreen.emptyButtons, GameScreen.emptyButtons.length, true);
                break;
            }
            // Leaving 505 zeroes elapsedTime and shotClock and stops both clocks, so match timing
            // starts from zero. It then shows pause menu 9 and calls resetAll.
            if(GameScreen.phase == 30) {
                GameScreen.promptVisible = false;
                GameScreen.elapsedTime = 0L;
                GameScreen.shotClock = 0L;
                GameScreen.timerRunning = false;
                GameScreen.shotClockRunning = false;
                GameScreen.menuId = 9;
                resetState();
                adjustRow126(GameScreen.menuId);
                GameScreen.setItems(-1, GameScreen.pauseButtons, 10, true);
                layoutMenu(-1, GameScreen.menuId, 0, -1, 0, 3);
                resetAll();
                break;
            }
            // Each tick copies bounds of the clip's current frame into layout 16. The clip plays
            // animation 34 and then 35. When 34 finishes, the first prompt shows and a tap starts
            // 35. When 35 finishes, a tap starts play or goes to betting, using the same rule as
            // state 500.
            if(GameScreen.phase == 40) {
                if(GameScreen.replayId == -1) {
                    runRenderSlot(16, Engine.frameLength);
                    GameScreen.redraw = true;
                    short spriteIndex = GameScreen.layouts[16][3][5];
                    short clipIndex = GameScreen.layouts[16][3][17];
                    Clip clip = GameScreen.clips[clipIndex];
                    Sprite sprite = GameScreen.sprites[spriteIndex];
                    int frame = clip.currentFrame();
                    int animation = clip.animation;
                    // frameBounds is read at indices 0 to 5 as three pairs. They go into
                    // attributes 2 and 3 of rows 0, 1 and 2 of layout 16.
                    int bounds[] = sprite.frameBounds(frame, null, 0, -1);
                    setSpriteAttr(16, 0, 2, bounds[0]);
                    setSpriteAttr(16, 0, 3, bounds[1]);
                    setSpriteAttr(16, 1, 2, bounds[2]);
                    setSpriteAttr(16, 1, 3, bounds[3]);
                    setSpriteAttr(16, 2, 2, bounds[4]);
                    setSpriteAttr(16, 2, 3, bounds[5]);
                    // Each prompt appears only after its animation has finished. Rows 4 and 5 show
                    // after animation 34, and rows 6 and 7 after animation 35.
                    if(animation == 34 && clip.isFinished()) {
                        GameScreen.promptVisible = true;
                        setSpriteAttr(16, 4, 10, 1);
                        setSpriteAttr(16, 5, 19, 1);
                    } else
                    if(animation == 35 && clip.isFinished()) {
                        GameScreen.promptVisible = true;
                        setSpriteAttr(16, 6, 10, 1);
                        setSpriteAttr(16, 7, 19, 1);
                    }
                    // The tap sound plays on any tap. The tap changes state only when the current
                    // animation has finished.
                    if(GameScreen.tapped) {
                        GameScreen.playEffect(28);
                        if(animation == 34 && clip.isFinished()) {
                            GameScreen.promptVisible = false;
                            clip.play(35, 1);
                        } else if(animation == 35 && clip.isFinished()) {
                            resetCounters();
                            if(GameScreen.gameType != 6 && !GameScreen.tournamentMode || GameScreen.matchType == 6 || GameScreen.matchType == 9)
                                resumePlay();
                            else
                                GameScreen.goToScreen(509);
                        }
                    }
                    // While promptVisible is false, all four prompt rows are hidden on every tick.
                    // This covers the time each animation is still playing and the tick after a
                    // tap on 34.
                    if(!GameScreen.promptVisible) {
                        setSpriteAttr(16, 4, 10, 0);
                        setSpriteAttr(16, 5, 19, 0);
                        setSpriteAttr(16, 6, 10, 0);
                        setSpriteAttr(16, 7, 19, 0);
                    }
                    break;
                }

                // In a replay, inputMode(0) decides how the screen ends. Mode 2 waits for a tap,
                // mode 3 waits for delay to run out, and any other mode asks countPositiveFlags at
                // once. The result of countPositiveFlags decides, so a tap alone does not leave
                // the state.
                boolean endEvent = false;
                if(inputMode(0) == 2) {
                    if(GameScreen.tapped) {
                        GameScreen.tapped = false;
                        GameScreen.playEffect(28);
                        endEvent = countPositiveFlags();
                    }
                } else
                if(inputMode(0) == 3) {
                    // delay is reduced and tested in one expression and then held at 0. After
                    // expiry, countPositiveFlags is asked on every tick until it returns true.
                    if((GameScreen.delay -= Engine.frameLength) <= 0) {
                        GameScreen.delay = 0;
                        endEvent = countPositiveFlags();
                    }
                } else {
                    endEvent = countPositiveFlags();
                }
                if(endEvent) {
                    resetCounters();
                    GameScreen.goToScreen(509);
                }
            }
            break;

        // Phase 0 of state 506 applies the reward that loadStringMessage returns. Phase 10 builds
        // menu 16. Phase 40 waits like the replay branch of 505 and then fades to menu 37 for game
        // type 2, or menu 30 otherwise. With input mode 2, done stays false in this state.
        case 506:
            if(GameScreen.phase == 0) {
                applyReward(loadStringMessage());
                break;
            }
            if(GameScreen.phase == 10) {
                GameScreen.menuId = 16;
                resetState();
                adjustRow126(GameScreen.menuId);
                updateMenuState2();
                adjustGroup(GameScreen.menuId);
                GameScreen.setItems(-1, GameScreen.emptyButtons, GameScreen.emptyButtons.length, true);
                break;
            }
            if(GameScreen.phase != 30 && GameScreen.phase == 40) {
                boolean done = false;
                if(inputMode(0) != 2) {
                    if(inputMode(0) == 3) {
                        if((GameScreen.delay -= Engine.frameLength) <= 0) {
                            GameScreen.delay = 0;
                            done = countPositiveFlags();
                        }
                    } else {
                        done = countPositiveFlags();
                    }
                }
                // The fade target and transition are set before setSpriteVisibleRange(4) is
                // called. Every fade in this method follows that order.
                if(done) {
                    if(GameScreen.gameType == 2) {
                        GameScreen.transition = GameScreen.fadeTransition;
                        GameScreen.targetMenu = 37;
                        setSpriteVisibleRange(4);
                        break;
                    }
                    GameScreen.transition = GameScreen.fadeTransition;
                    GameScreen.targetMenu = 30;
                    setSpriteVisibleRange(4);
                }
            }
            break;

        // Phase 0 of state 507 arms resultTimer from resultDelay. Phase 10 picks the result menu.
        // Phase 40 closes the screen on a choice or when the timer runs out.
        case 507:
            if(GameScreen.phase == 0) {
                GameScreen.resultTimer = GameScreen.resultDelay;
                break;
            }
            if(GameScreen.phase == 10) {
                // Menus 122 (game type 4) and 132 (game type 6 with flagL) are used only when
                // messageFlag is 0 and no winner is set. Otherwise menu 33 is built and
                // messageFlag is reset to 0.
                if(GameScreen.gameType == 4 && GameScreen.messageFlag == 0 && GameScreen.winner == -1) {
                    GameScreen.menuId = 122;
                    resetState();
                    adjustRow126(GameScreen.menuId);
                    GameScreen.setItems(-1, GameScreen.resultButtons, 10, true);
                    loadLevelObjects(-1, GameScreen.resultButtons, GameScreen.menuId);
                    GameScreen.menuId = 122;
                    break;
                }
                if(GameScreen.gameType == 6 && GameScreen.flagL && GameScreen.messageFlag == 0 && GameScreen.winner == -1) {
                    GameScreen.menuId = 132;
                    resetState();
                    adjustRow126(GameScreen.menuId);
                    GameScreen.setItems(-1, GameScreen.resultButtons, 10, true);
                    loadLevelObjects(-1, GameScreen.resultButtons, GameScreen.menuId);
                    break;
                }
                resetState();
                GameScreen.menuId = 33;
                adjustRow126(33);
                GameScreen.setItems(-1, GameScreen.resultButtons, 10, true);
                loadLevelObjects(-1, GameScreen.resultButtons, 33);
                GameScreen.messageFlag = 0;
                break;
            }
            // On menu 33, item 1 is handled first and uses up the tick.
            if(GameScreen.phase == 40) {
                GameScreen.updateHud();
                if(GameScreen.menuId == 33 && GameScreen.selectedItem == 1) {
                    GameScreen.selectedItem = -1;
                    setSpriteVisibleRange(16);
                    break;
                }
                // tutorialEnded holds the timeout test: it is true once resultTimer goes below
                // zero. Menus 122 and 132 ignore the timeout and wait for a choice.
                boolean tutorialEnded = (GameScreen.resultTimer -= Engine.frameLength) < 0;
                if(GameScreen.gameType == 4 && GameScreen.menuId == 122 || GameScreen.flagL && GameScreen.menuId == 132)
                    tutorialEnded = false;
                // Item 0 closes the screen only for game type 4 or flagL with messageFlag 0; the
                // timeout closes it in any mode. Closing empties the pending list first.
                if(GameScreen.selectedItem == 0 && (GameScreen.gameType == 4 || GameScreen.flagL) && GameScreen.messageFlag == 0 || tutorialEnded) {
                    for(; GameScreen.pendingCount > 0; removePending(0));
                    if(GameScreen.dialogBodyId == -1) {
                        // With no dialog body, returnState picks the exit: -1 goes back to the
                        // previous state, -2 resumes play, and any other value is a state id.
                        if(GameScreen.returnState == -1) {
                            returnToPrevious();
                            break;
                        }
                        if(GameScreen.returnState == -2) {
                            resumePlay();
                            break;
                        }
                        GameScreen.goToScreen(GameScreen.returnState);
                        break;
                    }
                    // With a dialog body set, the dialog is shown only for match types 2 and 5.
                    // Other match types do nothing more this tick.
                    if(GameScreen.matchType != 2 && GameScreen.matchType != 5)
                        break;
                    showDialog(getLabel(GameScreen.dialogTitleId), getLabel(GameScreen.dialogBodyId), -1);
                    break;
                }
                if(GameScreen.selectedItem == 1 && (GameScreen.gameType == 4 || GameScreen.flagL) && GameScreen.messageFlag == 0)
                    setSpriteVisibleRange(16);
            }
            break;

        // Phase 0 of state 508 counts the linked overlay panels and sizes the display. Phase 10
        // shows pause menu 9 and shifts layout 55. Phase 40 steps through the overlay texts until
        // time runs out, then returns to the previous state.
        case 508:
            if(GameScreen.phase == 0) {
                int panels = 0;
                for(Achievement panel = GameScreen.overlayPanel; panel != null; panel = (Achievement)panel.next)
                    panels++;

                // overlayTotal = 900 + 600 per panel, and overlayStep = overlayTotal / panels.
                // Example: 2 panels give 2100 total and 1050 per panel. The division needs at
                // least one panel, and state 560 pushes 508 only when overlayPanel is non-null.
                GameScreen.overlayStep = 600;
                GameScreen.overlayStep = (GameScreen.overlayTotal = 900 + panels * GameScreen.overlayStep) / panels;
                startOverlay();
                // Online play shows the overlay; offline play plays sound 39 instead.
                if(GameScreen.online) {
                    if(GameScreen.lastPocket != -1 && GameScreen.ballsLeft <= 4)
                        showOverlay();
                    else
                        showOverlay();
                } else {
                    GameScreen.playSound(39);
                }
                // The first text is taken now. Phase 40 calls nextOverlayText again each time
                // overlayStepTime runs out.
                String text = (String)nextOverlayText();
                GameScreen.overlayTime = GameScreen.overlayTotal;
                GameScreen.overlayStepTime = GameScreen.overlayStep;
                GameScreen.overlayText = text;
                break;
            }
            if(GameScreen.phase == 10) {
                resetState();
                GameScreen.menuId = 9;
                adjustRow126(9);
                GameScreen.setItems(-1, GameScreen.pauseButtons, GameScreen.pauseButtons.length, true);
                loadLevelObjects(-1, GameScreen.pauseButtons, GameScreen.menuId);
                adjustRow126(55);
                // Rows 0 and 1 of layout 55 get overlayOffset added to attribute 2. Phase 40
                // subtracts the same amount on exit, so the two shifts must stay paired or the
                // rows drift.
                for(int row = 0; row < 2; row++)
                    setSpriteAttr(55, row, 2, getSpriteAttr(55, row, 2) + GameScreen.overlayOffset);

                break;
            }
            if(GameScreen.phase == 40) {
                GameScreen.updateHud();
                if(GameScreen.selectedItem != -1 && GameScreen.actionImages[GameScreen.selectedItem] == 32768) {
                    GameScreen.selectedItem = -1;
                    setSpriteVisibleRange(16);
                    break;
                }
                // While overlayTime is positive, updateOverlay runs. Each time overlayStepTime
                // runs out, the next text is taken and overlayStepTime is reset to overlayStep. A
                // null text keeps the old one.
                if(GameScreen.overlayTime > 0) {
                    updateOverlay();
                    if(GameScreen.overlayPanel != null && GameScreen.overlayStepTime <= 0) {
                        Object next;
                        if((next = nextOverlayText()) != null)
                            GameScreen.overlayText = (String)next;
                        GameScreen.overlayStepTime = GameScreen.overlayStep;
                    }
                    break;
                }
                // The shift added in phase 10 is removed after returnToPrevious, using the same
                // overlayOffset.
                returnToPrevious();
                for(int row = 0; row < 2; row++)
                    setSpriteAttr(55, row, 2, getSpriteAttr(55, row, 2) - GameScreen.overlayOffset);

            }
            break;

        // Phase 0 of state 509 sets the bet limits and the 30000 countdown. Phase 10 builds bet
        // menu 56 and marks the buttons at the limits. Phase 40 counts down, lets the bet be
        // changed, and starts play on confirm or timeout, taking the bet from gold.
        case 509:
            if(GameScreen.phase == 0) {
                GameScreen.minBet = 20;
                GameScreen.betLimit = 100;
                int available = GameScreen.gold;
                int minimum = GameScreen.minBet;
                // The opening bet is min(gold, minBet). Example: gold 12 gives a bet of 12, and
                // gold 500 gives 20.
                GameScreen.bet = available < minimum ? available : minimum;
                GameScreen.betTimer = 30000;
                GameScreen.betPending = true;
                // Inside this branch challengeActive is true, so the ternary always picks track
                // 12.
                if(GameScreen.challengeActive)
                    playMusic(GameScreen.challengeActive ? 12 : Engine.randomInt(0, 4) + 1, false);
                break;
            }
            if(GameScreen.phase == 10) {
                // A bet of zero leaves phase 10 without building menu 56, unless screenState is
                // 16.
                if(GameScreen.bet == 0 && GameScreen.screenState != 16)
                    break;
                // Gold may have changed since phase 0, so the bet is cut back to what gold can
                // cover.
                if(GameScreen.bet > GameScreen.gold)
                    GameScreen.bet = GameScreen.gold;
                GameScreen.setInputMode(false, true);
                // footerText shows twice the bet (bet << 1), so 20 shows 40; the other two texts
                // show the bet itself. State 580 doubles the bet on a win in game type 6 or a
                // tournament, which matches this figure.
                GameScreen.footerText = formatNumber(GameScreen.bet << 1, 13);
                GameScreen.textSlot27Alt = formatNumber(GameScreen.bet, 13);
                GameScreen.labelText1 = formatNumber(GameScreen.bet, 13);
                GameScreen.cellText = " " + Integer.toString(GameScreen.betTimer / 1000);
                GameScreen.menuId = 56;
                resetState();
                adjustRow126(GameScreen.menuId);
                if(!GameScreen.challengeActive) {
                    setSpriteAttr(GameScreen.menuId, 24, 6, GameScreen.playerId);
                    setSpriteAttr(GameScreen.menuId, 25, 5, GameScreen.opponentFrame);
                    setSpriteAttr(GameScreen.menuId, 25, 6, GameScreen.opponentSkin);
                } else {
                    setSpriteAttr(GameScreen.menuId, 24, 6, GameScreen.playerId);
                    setSpriteAttr(GameScreen.menuId, 25, 6, GameScreen.opponentId);
                }
                GameScreen.setItems(-1, GameScreen.betButtons, 10, true);
                loadLevelObjects(-1, GameScreen.betButtons, GameScreen.menuId);
                // maxBet is the smaller of betLimit and gold. betStep is half of minBet with a
                // floor of 1, so minBet 20 gives steps of 10.
                GameScreen.maxBet = GameScreen.betLimit < GameScreen.gold ? GameScreen.betLimit : GameScreen.gold;
                if((GameScreen.betStep = GameScreen.minBet / 2) == 0)
                    GameScreen.betStep = 1;
                // Bit 31 of an actionImages entry marks a button unavailable. The & 0xfffffff
                // masks in states 510 and 520 strip it before comparing action ids. Entry 0 is
                // marked at the minimum and entry 1 at the maximum. When the bet already equals
                // all the gold, entry 1 is marked too.
                if(GameScreen.bet <= GameScreen.minBet) {
                    GameScreen.actionImages[0] |= 0x80000000;
                    if(GameScreen.bet == GameScreen.gold)
                        GameScreen.actionImages[1] |= 0x80000000;
                }
                if(GameScreen.bet >= GameScreen.maxBet)
                    GameScreen.actionImages[1] |= 0x80000000;
                break;
            }
            // This block needs menu 56, so a phase 10 that skipped the menu also skips the betting
            // logic.
            if(GameScreen.phase != 30 && GameScreen.phase == 40 && GameScreen.menuId == 56) {
                // betTimer / 1000 truncates, so 29999 shows as 29.
                GameScreen.betTimer -= Engine.frameLength;
                // Names come from label 248 plus a player id. Game type 6 uses the stored
                // opponentName string for the right side.
                if(GameScreen.gameType == 0) {
                    GameScreen.leftText = getLabel(248 + GameScreen.hotseatPlayer1);
                    GameScreen.rightText = getLabel(248 + GameScreen.hotseatPlayer2);
                } else
                if(GameScreen.gameType == 3) {
                    GameScreen.leftText = getLabel(248 + GameScreen.teamPlayer1);
                    GameScreen.rightText = getLabel(248 + GameScreen.teamPlayer2);
                } else
                if(GameScreen.gameType == 6) {
                    GameScreen.leftText = getLabel(248 + GameScreen.playerId);
                    GameScreen.rightText = GameScreen.opponentName;
                } else {
                    GameScreen.leftText = getLabel(248 + GameScreen.playerId);
                    GameScreen.rightText = getLabel(248 + GameScreen.opponentId);
                }
                GameScreen.footerText = formatNumber(GameScreen.bet << 1, 13);
                GameScreen.textSlot27Alt = formatNumber(GameScreen.bet, 13);
                GameScreen.labelText1 = formatNumber(GameScreen.bet, 13);
                GameScreen.cellText = " " + Integer.toString(GameScreen.betTimer / 1000);
                adjustGroup(GameScreen.menuId);
                // Running out of time counts as a confirmation. Music plays unless in a challenge,
                // the timer resets to 30000, the bet is taken from gold and play starts. Clearing
                // betPending stops this branch from firing again.
                if(GameScreen.betTimer <= 0 && GameScreen.betPending) {
                    int music = GameScreen.challengeActive ? 12 : Engine.randomInt(0, 4) + 1;
                    if(!GameScreen.challengeActive)
                        playMusic(music, false);
                    GameScreen.betPending = false;
                    GameScreen.betTimer = 30000;
                    // Gold is charged only when play starts, never while the bet is being changed.
                    GameScreen.gold -= GameScreen.bet;
                    refreshTimingState();
                    resumePlay();
                    resetCounters();
                    break;
                }
                GameScreen.updateHud();
                if(GameScreen.selectedItem > -1) {
                    // Action 175 raises the bet and 174 lowers it by betStep, and each clears the
                    // flag on the opposite button. The clamp below then pulls the bet into range.
                    // Example: gold 45 gives maxBet 45; bet 40 + 10 becomes 50 and is clamped to
                    // 45, which also marks button 1.
                    if(GameScreen.actionImages[GameScreen.selectedItem] == 175) {
                        GameScreen.bet += GameScreen.betStep;
                        GameScreen.actionImages[0] &= 0x7fffffff;
                        if(GameScreen.bet == GameScreen.maxBet)
                            GameScreen.actionImages[1] |= 0x80000000;
                    } else
                    if(GameScreen.actionImages[GameScreen.selectedItem] == 174) {
                        GameScreen.bet -= GameScreen.betStep;
                        GameScreen.actionImages[1] &= 0x7fffffff;
                        if(GameScreen.bet == GameScreen.minBet)
                            GameScreen.actionImages[0] |= 0x80000000;
                    } else {
                        // Confirm (action 1) vibrates when enabled and starts music, both only
                        // outside challenges. It then charges the bet, starts play, resets
                        // counters and refills betTimer.
                        if(GameScreen.actionImages[GameScreen.selectedItem] == 1) {
                            if(!GameScreen.challengeActive) {
                                if(GameScreen.vibrationOn)
                                    GameScreen.vibrate(700);
                                playMusic(GameScreen.challengeActive ? 12 : Engine.randomInt(0, 4) + 1, false);
                            }
                            GameScreen.gold -= GameScreen.bet;
                            refreshTimingState();
                            resumePlay();
                            resetCounters();
                            GameScreen.betTimer = 30000;
                            break;
                        }
                        // Action 70 fades to menu 27 without charging anything. Action 32768 calls
                        // setSpriteVisibleRange(16).
                        if(GameScreen.actionImages[GameScreen.selectedItem] == 70) {
                            GameScreen.transition = GameScreen.fadeTransition;
                            GameScreen.targetMenu = 27;
                            setSpriteVisibleRange(4);
                            break;
                        }
                        if(GameScreen.actionImages[GameScreen.selectedItem] == 32768) {
                            setSpriteVisibleRange(16);
                            break;
                        }
                    }
                    // keep the bet inside [minBet, maxBet]
                    int current = GameScreen.bet;
                    // The limits are read after the raise or lower above, so the clamp uses the
                    // current minBet and maxBet.
                    int minimum = GameScreen.minBet;
                    int maximum = GameScreen.maxBet;
                    GameScreen.textSlot27Alt = formatNumber(GameScreen.bet = current < minimum ? minimum : current > maximum ? maximum : current, 13);
                    adjustGroup(GameScreen.menuId);
                    // Only one limit flag is set after clamping; when the bet equals both limits,
                    // only button 0 is marked.
                    if(GameScreen.bet == GameScreen.minBet)
                        GameScreen.actionImages[0] |= 0x80000000;
                    else
                    if(GameScreen.bet == GameScreen.maxBet)
                        GameScreen.actionImages[1] |= 0x80000000;
                    GameScreen.selectedItem = -1;
                }
            }
            break;

        // State 510 comes before each shot. Its first block handles match type 4 in phase 40 when
        // the previous state was not 521. It either stores ball positions for a replayed shot,
        // hands a slot with controller -1 to 520, or starts the AI in 610 with a fresh 90000
        // timer. All three paths return, skipping the shot clock.
        case 510:
            if(GameScreen.matchType == 4 && GameScreen.phase == 40 && GameScreen.previousState != 521) {
                GameScreen.canShoot = true;
                GameScreen.clockVisible = false;
                GameScreen.aiThinking = false;
                GameScreen.aiReady = false;
                // The enemySet and objectBall positions are stored into savedCuePos and
                // savedObjectPos around the switch to 520. The other branches later move
                // objectBall to one of these stored points. replayShot is cleared so this runs
                // once.
                if(GameScreen.replayShot) {
                    FixedPoint.store(GameScreen.savedCuePos, GameScreen.enemySet.x, GameScreen.enemySet.y);
                    GameScreen.enemySet.moveTo(GameScreen.savedCuePos[0], GameScreen.savedCuePos[1]);
                    GameScreen.goToScreen(520);
                    GameScreen.replayShot = false;
                    FixedPoint.store(GameScreen.savedObjectPos, GameScreen.objectBall.x, GameScreen.objectBall.y);
                    return;
                }
                // A slot whose controller entry is -1 gets objectBall back at savedObjectPos,
                // enemySet unplaced, and aiming in 520.
                if(GameScreen.controllers[GameScreen.activeSlot] == -1) {
                    GameScreen.objectBall.moveTo(GameScreen.savedObjectPos[0], GameScreen.savedObjectPos[1]);
                    GameScreen.enemySet.placed = false;
                    GameScreen.goToScreen(520);
                    return;
                }
                GameScreen.objectBall.moveTo(GameScreen.savedCuePos[0], GameScreen.savedCuePos[1]);
                GameScreen.enemySet.placed = false;
                GameScreen.shotTimer = 90000;
                GameScreen.goToScreen(610);
                return;
            }
            // Unless placementMode is 1, the shot is locked (canShoot false) and a full 90000 shot
            // clock is armed with the default bar length. State 520 sets placementMode 1 when it
            // sends a player back here, which keeps the running clock.
            if(GameScreen.phase == 0) {
                if(GameScreen.placementMode != 1) {
                    GameScreen.canShoot = false;
                    GameScreen.shotTimerOn = true;
                    GameScreen.shotTimer = 90000;
                    GameScreen.shotTimerMax = GameScreen.shotTimerDefault;
                }
                GameScreen.cameraFollow = false;
                GameScreen.cueActive = false;
                if(GameScreen.matchType != 4)
                    GameScreen.clockVisible = true;
                GameScreen.cueStick.state = 0;
                GameScreen.cueStick.anim.setFrame(0);
                GameScreen.cueStick.visible = false;
                GameScreen.cueStick.ready = true;
                // enemySet is put back at its rest position only when it was both in hand and
                // placed. It then loses its link and motion and becomes the dragged object.
                if(GameScreen.enemySet.inHand && GameScreen.enemySet.placed) {
                    if(GameScreen.dragged == null)
                        GameScreen.dragged = GameScreen.enemySet;
                    GameScreen.dragged.moveTo(GameScreen.dragged.restPos[0], GameScreen.dragged.restPos[1]);
                }
                GameScreen.enemySet.inHand = false;
                GameScreen.enemySet.linked = null;
                GameScreen.enemySet.placed = false;
                GameScreen.enemySet.moving = false;
                GameScreen.enemySet.vx = 0;
                GameScreen.enemySet.vy = 0;
                GameScreen.enemySet.state = 5;
                GameScreen.dragged = GameScreen.enemySet;
                GameScreen.cursor = Config.cursorNormal;
                if(!GameScreen.breakShot)
                    GameScreen.showGuide = true;
                // Match types 5, 3 and 4 each skip showIntro once, setting their own flag. After
                // that, and for every other match type, showIntro runs on every entry.
                if(!GameScreen.introShownMode5 && GameScreen.matchType == 5) {
                    GameScreen.introShownMode5 = true;
                    break;
                }
                if(!GameScreen.introShownMode3 && GameScreen.matchType == 3) {
                    GameScreen.introShownMode3 = true;
                    break;
                }
                if(!GameScreen.introShownMode4 && GameScreen.matchType == 4) {
                    GameScreen.introShownMode4 = true;
                    break;
                }
                showIntro();
                break;
            }

            // A slot whose controller entry is -1 gets aim menu 8; any other controller gets pause
            // menu 9.
            if(GameScreen.phase == 10) {
                GameScreen.inGame = true;
                if(GameScreen.controllers[GameScreen.activeSlot] == -1) {
                    GameScreen.menuId = 8;
                    resetState();
                    adjustRow126(GameScreen.menuId);
                    GameScreen.setItems(-1, GameScreen.aimButtons, 10, true);
                    layoutMenu(-1, GameScreen.menuId, 0, -1, 0, 3);
                    break;
                }
                GameScreen.menuId = 9;
                resetState();
                adjustRow126(GameScreen.menuId);
                GameScreen.setItems(-1, GameScreen.pauseButtons, 10, true);
                layoutMenu(-1, GameScreen.menuId, 0, -1, 0, 3);
                break;
            }
            // The return on leaving 510 skips the shot clock code for this tick.
            if(GameScreen.phase == 30) {
                GameScreen.inGame = false;
                GameScreen.clockVisible = false;
                GameScreen.aiThinking = false;
                GameScreen.aiReady = false;
                GameScreen.playEffect(19);
                return;
            }

            // placementMode 2 with controller -1 requests state 520, but the rest of this block
            // still runs on this tick.
            if(GameScreen.phase == 40) {
                if(GameScreen.placementMode == 2 && GameScreen.controllers[GameScreen.activeSlot] == -1)
                    GameScreen.goToScreen(520);

                // Render slots 7 and 49 run on every tick of phase 40, before the time-out check.
                runRenderSlot(7, Engine.frameLength);
                runRenderSlot(49, Engine.frameLength);
                // This timeout block also appears in states 520, 521, 530 and 620. When time is up
                // in match type 6, the timer stops, bit 0x10 is set, finishMatch runs, and the
                // game goes to 580. State 530 goes to 560 instead.
                if(GameScreen.matchType == 6 && GameScreen.elapsedTime >= GameScreen.matchDuration) {
                    GameScreen.timerRunning = false;
                    GameScreen.resultFlags |= 0x10;
                    GameScreen.finishMatch();
                    GameScreen.goToScreen(580);
                    break;
                }
                // Button 1 carries the bit 31 flag while enemySet is still moving and loses it
                // once it stops.
                if(GameScreen.controllers[GameScreen.activeSlot] == -1) {
                    if(Sprite2.isMoving(GameScreen.enemySet))
                        GameScreen.actionImages[1] |= 0x80000000;
                    else
                        GameScreen.actionImages[1] &= 0x7fffffff;
                    GameScreen.updateHud();
                    runRenderSlot(8, Engine.frameLength);
                } else {
                    GameScreen.updateHud();
                }
                if(GameScreen.cueStick.state == 1 && GameScreen.cueStick.anim.getFrame() != 1)
                    GameScreen.cueStick.anim.setFrame(1);
                if(GameScreen.controllers[GameScreen.activeSlot] == -1) {
                    if(GameScreen.isAiming())
                        GameScreen.cursor = Config.cursorAim;
                    else
                        GameScreen.cursor = Config.cursorNormal;
                }
                // Action ids are compared after masking with 0xfffffff, so the flag bit set above
                // does not change which action is chosen. Action 2 starts aiming in 520 only when
                // canShoot is set and enemySet has stopped.
                if(GameScreen.controllers[GameScreen.activeSlot] == -1) {
                    if(GameScreen.selectedItem > -1) {
                        if((GameScreen.actionImages[GameScreen.selectedItem] & 0xfffffff) == 2 && GameScreen.canShoot && !Sprite2.isMoving(GameScreen.enemySet)) {
                            GameScreen.goToScreen(520);
                            break;
                        }
                        if((GameScreen.actionImages[GameScreen.selectedItem] & 0xfffffff) == 32768)
                            setSpriteVisibleRange(16);
                    }
                    break;
                }
                // For any other controller, a selection only handles action 32768. Otherwise, once
                // canShoot is set, the AI gets a fresh 90000 timer in state 610.
                if(GameScreen.selectedItem > -1) {
                    if((GameScreen.actionImages[GameScreen.selectedItem] & 0xfffffff) == 32768)
                        setSpriteVisibleRange(16);
                    break;
                }
                if(GameScreen.canShoot) {
                    GameScreen.shotTimer = 90000;
                    GameScreen.goToScreen(610);
                }
            }
            break;

        // State 512 shows a help panel. Phase 10 loads panel 65 with five empty buttons and shows
        // help. In game type 5 with slot 1 active, it also starts the tutorial overlay. Phase 40
        // waits for a tap and moves the tutorial forward. Phase 30 hides help.
        case 512:
            if(GameScreen.phase == 0) {
                GameScreen.tapped = false;
                break;
            }
            if(GameScreen.phase == 10) {
                GameScreen.infoTimer = 0;
                GameScreen.loadPanel(65);
                GameScreen.menuId = 65;
                resetState();
                adjustRow126(GameScreen.menuId);
                // Five -1 entries give the panel no action buttons, so only a tap can close it.
                int[] buttons = {-1, -1, -1, -1, -1};
                GameScreen.setItems(-1, buttons, buttons.length, true);
                loadLevelObjects(-1, buttons, GameScreen.menuId);
                showHelp();
                if(GameScreen.gameType == 5 && GameScreen.activeSlot == 1) {
                    if(GameScreen.gameMode != 1 && GameScreen.gameMode != 2 && GameScreen.gameMode != 3 && GameScreen.gameMode != 14 && GameScreen.gameMode != 15 && GameScreen.gameMode != 17 && GameScreen.gameMode != 18) {
                        GameScreen.startTutorialOverlay();
                        break;
                    }
                    GameScreen.startTutorialOverlay();
                }
                break;
            }
            if(GameScreen.phase == 40) {
                GameScreen.updateHud();
                if(GameScreen.gameMode != 1 && GameScreen.gameMode != 2 && GameScreen.gameMode != 3 && GameScreen.gameMode != 14 && GameScreen.gameMode != 15 && GameScreen.gameMode != 17 && GameScreen.gameMode != 18)
                    GameScreen.updateTutorialOverlay();
                else
                    GameScreen.updateTutorialOverlay();
                // On a tap, gameMode 19 in an event becomes 20, and gameModes 14 and 17 set
                // tutorialPhase to 1. State 520 reads tutorialPhase 1 to reveal its next hint row.
                if(GameScreen.tapped) {
                    GameScreen.playSound(28);
                    if(GameScreen.gameMode == 19 && GameScreen.eventActive)
                        GameScreen.gameMode = 20;
                    else if(GameScreen.gameMode == 14)
                        GameScreen.tutorialPhase = 1;
                    else if(GameScreen.gameMode == 17)
                        GameScreen.tutorialPhase = 1;
                    // With slot 1 active, the tap ends the turn and goes to 660, skipping the
                    // returnState exit and the gameMode steps below.
                    if(GameScreen.activeSlot == 1) {
                        endTurn();
                        GameScreen.goToScreen(660);
                        break;
                    }
                    GameScreen.tapped = false;
                    for(; GameScreen.pendingCount > 0; removePending(0));
                    // returnState chooses the exit the same way as in state 507: -1 goes back, -2
                    // resumes play, and any other value is a state id.
                    if(GameScreen.returnState == -1)
                        returnToPrevious();
                    else if(GameScreen.returnState == -2)
                        resumePlay();
                    else
                        GameScreen.goToScreen(GameScreen.returnState);
                    // The gameMode chain moves forward one step per tap: 21 to 22, 13 to 14 (text
                    // 3212), 16 to 17 (text 3209) and 0 to 1 (text 3220).
                    if(GameScreen.gameMode == 21) {
                        GameScreen.gameMode = 22;
                        refreshTimingState();
                    } else if(GameScreen.gameMode == 13) {
                        GameScreen.showTutorialText(3212, -2);
                        GameScreen.gameMode = 14;
                    } else if(GameScreen.gameMode == 16) {
                        GameScreen.showTutorialText(3209, -2);
                        GameScreen.gameMode = 17;
                    } else if(GameScreen.gameMode == 0) {
                        GameScreen.gameMode = 1;
                        GameScreen.showTutorialText(3220, -2);
                    }
                    GameScreen.playSound(28);
                }
                break;
            }
            // Leaving this help in gameMode 18 unlocks 1045, the same achievement that state 440
            // grants for clearing all six game type 5 stages.
            if(GameScreen.phase == 30) {
                if(GameScreen.gameMode == 18)
                    unlockAchievement(1045);
                hideHelp();
            }
            break;

        // State 513 shows a dialog. Phase 0 clears helpDone. Phase 10 builds menu 53 and plays
        // effect 40, or effect 39 with row 1 attribute 10 set to 2 when dialogTitleId is 589.
        // Phase 40 waits for helpDone. Phase 30 clears the dialog ids and menuId.
        case 513:
            if(GameScreen.phase == 0) {
                GameScreen.helpDone = false;
                refreshTimingState();
                break;
            }
            if(GameScreen.phase == 10) {
                GameScreen.menuId = 53;
                resetState();
                adjustRow126(GameScreen.menuId);
                GameScreen.setItems(-1, GameScreen.difficultyMenuIds, GameScreen.difficultyMenuIds.length, true);
                loadLevelObjects(-1, GameScreen.difficultyMenuIds, GameScreen.menuId);
                int effect = 40;
                // The top of run skips phase 10 while dialogBodyId is set, except in state 513 and
                // a few others; that is why this state can build its menu.
                if(GameScreen.dialogTitleId == 589) {
                    setSpriteAttr(GameScreen.menuId, 1, 10, 2);
                    adjustGroup(GameScreen.menuId);
                    effect = 39;
                }
                showHelp();
                GameScreen.playEffect(effect);
                break;
            }
            if(GameScreen.phase == 40) {
                GameScreen.updateHud();
                if(GameScreen.helpDone) {
                    GameScreen.playSound(28);
                    Engine.bindView(Engine.defaultView, GameScreen.helpImages[0], 0, 0);
                    // When the first step back lands on 507, a second returnToPrevious steps back
                    // once more.
                    if(GameScreen.returnState == -1) {
                        returnToPrevious();
                        if(GameScreen.currentState == 507)
                            returnToPrevious();
                        break;
                    }
                    if(GameScreen.returnState == -2) {
                        resumePlay();
                        break;
                    }
                    GameScreen.goToScreen(GameScreen.returnState);
                }
                break;
            }
            if(GameScreen.phase == 30) {
                GameScreen.dialogBodyId = -1;
                GameScreen.dialogTitleId = -1;
                GameScreen.menuId = -1;
                hideHelp();
            }
            break;

        // State 520 is aiming and power charging. Phase 0 resets power and labels and sets up the
        // shot clock, camera and view. Phase 10 builds shot menu 6 and marks the buttons each mode
        // does not offer. Phase 40 reads the aim keys, charges and releases power, handles menu
        // actions, and hands off to 540.
        case 520:
            if(GameScreen.phase == 0) {
                GameScreen.cameraMode = 0;
                GameScreen.power = 60;
                Sprite2.collided = false;
                GameScreen.shotPower = 0;
                if(GameScreen.gameType != 4 && !GameScreen.flagL) {
                    GameScreen.labelText5 = "";
                    GameScreen.labelText4 = "";
                } else {
                    GameScreen.labelText4 = "";
                }
                // Coming back from 530 keeps everything as it was. Coming from 510 or 521 keeps
                // the running shot clock.
                if(GameScreen.previousState != 530) {
                    if(GameScreen.previousState != 510 && GameScreen.previousState != 521) {
                        GameScreen.shotTimerOn = true;
                        GameScreen.shotTimer = 90000;
                        GameScreen.shotTimerMax = GameScreen.shotTimerDefault;
                    }
                    // powerBarRect holds attributes 2, 3, 5 and 6 of row 12 of layout 6. Phase 40
                    // tests touches against it, and attribute 6 also serves as the full-scale
                    // power level.
                    GameScreen.powerBarRect = new int[] {
                        getSpriteAttr(6, 12, 2), getSpriteAttr(6, 12, 3), getSpriteAttr(6, 12, 5), getSpriteAttr(6, 12, 6)
                    };
                    GameScreen.infoTimer = 0;
                    if(GameScreen.previousState != 521 && GameScreen.previousState != 522 && (GameScreen.gameMode < 0 || GameScreen.gameMode > 1)) {
                        computeAim();
                        updateGuide();
                    }
                    GameScreen.cueActive = true;
                    GameScreen.cameraFollow = true;
                    GameScreen.aimChanged = false;
                    // Without manualPower, shotPower is fixed at ShotPower.defaultPower and camera
                    // follow is turned off.
                    if(!GameScreen.manualPower) {
                        GameScreen.shotPower = ShotPower.defaultPower;
                        GameScreen.bossSet.state = 5;
                        GameScreen.cameraFollow = false;
                    }
                    // The view is chosen only on a fresh entry, not when coming back from 521 or
                    // 522. Break shots use view 5 in tutorial stage 5 and hint 1 otherwise. Other
                    // shots use view 1 unless powerAssist is on.
                    if(GameScreen.previousState != 521 && GameScreen.previousState != 522) {
                        if(GameScreen.breakShot) {
                            if(GameScreen.gameType == 5 && GameScreen.stageIndex == 5)
                                GameScreen.selectView(5, true);
                            else
                                setHint(1);
                        } else if(!GameScreen.powerAssist) {
                            GameScreen.selectView(1, true);
                        }
                    }
                    // A break shot with manual power, no ball in hand and no foul on the active
                    // slot places the cue ball. This happens in match type 0 with game type 3, or
                    // in match type 1 for a slot whose controller entry is -1.
                    if(GameScreen.breakShot && GameScreen.manualPower && !GameScreen.ballInHand && !GameScreen.fouled[GameScreen.activeSlot]) {
                        if(GameScreen.matchType == 0 && GameScreen.gameType == 3)
                            placeCueBall();
                        else if(GameScreen.matchType == 1 && GameScreen.controllers[GameScreen.activeSlot] == -1)
                            placeCueBall();
                    }
                }
                // gameMode 14 fixes baseY at 3280 on each entry.
                if(GameScreen.gameMode == 14)
                    GameScreen.baseY = 3280;
                break;
            }
            if(GameScreen.phase == 10) {
                GameScreen.inGame = true;
                GameScreen.needsRedraw = true;
                GameScreen.menuId = 6;
                resetState();
                adjustRow126(GameScreen.menuId);
                adjustRow126(53);
                GameScreen.setItems(-1, GameScreen.shotButtons, GameScreen.shotButtons.length, true);
                layoutMenu(-1, GameScreen.menuId, 0, -1, 0, 3);
                // Buttons not offered in a mode get bit 31 and attribute 11 set to -1. Button 9 is
                // withheld outside game type 4 or flagL.
                if(GameScreen.gameType != 4 && !GameScreen.flagL) {
                    GameScreen.actionImages[9] |= 0x80000000;
                    setSpriteAttr(GameScreen.menuId, 13, 11, -1);
                }
                // Match types 1 and 7 disable buttons 5 and 8 of the shot menu.
                if(GameScreen.matchType == 1 || GameScreen.matchType == 7) {
                    GameScreen.setButtonEnabled(GameScreen.menuId, 5, false);
                    GameScreen.setButtonEnabled(GameScreen.menuId, 8, false);
                }
                // Button 6, the action that opens item screen 521, is withheld on non-break shots
                // and in several game and match types.
                if(GameScreen.gameType == 4 || GameScreen.gameType == 3 || !GameScreen.breakShot || GameScreen.gameType == 5 || GameScreen.matchType == 9 || GameScreen.matchType == 6 || GameScreen.gameType == 0 && GameScreen.gameMode == 8) {
                    GameScreen.actionImages[6] |= 0x80000000;
                    setSpriteAttr(GameScreen.menuId, 6, 11, -1);
                }
                // Button 10 is withheld without powerups, in gameModes 1 to 3, and in match type
                // 7. Button 0 is withheld in gameModes 0 to 3.
                if(!GameScreen.hasPowerups || GameScreen.gameMode == 1 || GameScreen.gameMode == 2 || GameScreen.gameMode == 3 || GameScreen.matchType == 7) {
                    GameScreen.actionImages[10] |= 0x80000000;
                    setSpriteAttr(GameScreen.menuId, 14, 11, -1);
                }
                if(GameScreen.gameMode == 0 || GameScreen.gameMode == 1 || GameScreen.gameMode == 2 || GameScreen.gameMode == 3) {
                    GameScreen.actionImages[0] |= 0x80000000;
                    setSpriteAttr(6, 0, 11, -1);
                }
                // For event break shots, gameMode 19 shows text 3215. gameMode 20 shows only rows
                // 18 and 20 of layout 66 and calls setButtonRange(menuId, 0, 13, false), then
                // enables button 6 again, so only that button is left to press.
                if(GameScreen.breakShot && GameScreen.gameMode == 19 && GameScreen.eventActive) {
                    GameScreen.showTutorialText(3215, -2);
                } else if(GameScreen.breakShot && GameScreen.gameMode == 20 && GameScreen.eventActive) {
                    showTutorial(66);
                    GameScreen.setGroupVisible(66, 0, 31, false);
                    GameScreen.setItemVisible(66, 18, true);
                    GameScreen.setItemVisible(66, 20, true);
                    GameScreen.setItemVisible(66, 19, false);
                    GameScreen.setItemVisible(66, 21, false);
                    GameScreen.setButtonRange(GameScreen.menuId, 0, 13, false);
                    GameScreen.setButtonEnabled(GameScreen.menuId, 6, true);
                }
                // tutorialPhase 1 comes from the tap in state 512. gameMode 14 or 17 then reveals
                // row 24 or 29 and leaves only button 3 enabled. Button 3 pushes spin screen 620
                // and sets tutorialPhase 2, which 620 reads to reveal the next row.
                if(GameScreen.tutorialPhase == 1) {
                    if(GameScreen.gameMode == 14) {
                        showTutorial(66);
                        GameScreen.setGroupVisible(66, 0, 31, false);
                        GameScreen.setItemVisible(66, 22, false);
                        GameScreen.setItemVisible(66, 23, false);
                        GameScreen.setItemVisible(66, 24, true);
                        GameScreen.setItemVisible(66, 25, false);
                        GameScreen.setItemVisible(66, 26, false);
                        GameScreen.setButtonRange(GameScreen.menuId, 0, 13, false);
                        GameScreen.setButtonEnabled(GameScreen.menuId, 3, true);
                    } else if(GameScreen.gameMode == 17) {
                        showTutorial(66);
                        GameScreen.setGroupVisible(66, 0, 31, false);
                        GameScreen.setItemVisible(66, 27, false);
                        GameScreen.setItemVisible(66, 28, false);
                        GameScreen.setItemVisible(66, 29, true);
                        GameScreen.setItemVisible(66, 30, false);
                        GameScreen.setItemVisible(66, 31, false);
                        GameScreen.setButtonRange(GameScreen.menuId, 0, 13, false);
                        GameScreen.setButtonEnabled(GameScreen.menuId, 3, true);
                    }
                }
                if(GameScreen.gameType == 5)
                    updateTutorialMarkers();
                if(GameScreen.challengeShot)
                    setupChallenge();
                // restoreCamera brings back savedCameraMode, which the spin screen 620 stores when
                // a camera mode is picked. panCamera is then called with zero offsets.
                if(GameScreen.restoreCamera) {
                    GameScreen.cameraMode = GameScreen.savedCameraMode;
                    panCamera(0 * Config.unit, 0 * Config.unit);
                    GameScreen.restoreCamera = false;
                }
                break;
            }
            // Leaving 520 keeps placementMode 1 so that 510 keeps the shot clock; modes 0 and 2
            // are reset to 0.
            if(GameScreen.phase == 30) {
                GameScreen.clockVisible = false;
                if(GameScreen.placementMode != 1)
                    GameScreen.placementMode = 0;
                GameScreen.inGame = false;
                GameScreen.infoTimer = 0;
                break;
            }
            if(GameScreen.phase == 40) {
                // A slot with controller -1 in placementMode 2 that is neither charging nor
                // touching the power bar goes back to 510. It goes with placementMode 1 and
                // canShoot set, so 510's phase 0 leaves the shot clock running.
                if(GameScreen.controllers[GameScreen.activeSlot] == -1 && GameScreen.placementMode == 2 && !GameScreen.charging && !Engine.isTouched(GameScreen.powerBarRect)) {
                    if(GameScreen.matchType != 4)
                        GameScreen.clockVisible = true;
                    GameScreen.placementMode = 1;
                    GameScreen.canShoot = true;
                    GameScreen.goToScreen(510);
                }
                // infoTimer counts down only while positive. The tick it reaches zero sets
                // attribute 6 of row 5 to 0, once.
                if(GameScreen.infoTimer > 0 && (GameScreen.infoTimer -= Engine.frameLength) <= 0)
                    setSpriteAttr(GameScreen.menuId, 5, 6, 0);
                // Challenge shots in game type 4 are handled entirely by updateChallengeShot,
                // which skips the keys and power code below.
                if(GameScreen.gameType == 4 && GameScreen.challengeShot) {
                    updateChallengeShot();
                    break;
                }
                // While charging, HUD polling is replaced by dragPower on the focused item.
                if(!GameScreen.charging)
                    GameScreen.updateHud();
                else
                    dragPower(GameScreen.focusIndex);
                if(GameScreen.matchType == 6 && GameScreen.elapsedTime >= GameScreen.matchDuration) {
                    GameScreen.timerRunning = false;
                    GameScreen.resultFlags |= 0x10;
                    GameScreen.finishMatch();
                    GameScreen.goToScreen(580);
                    break;
                }
                runRenderSlot(6, Engine.frameLength);
                // The keys, charging and release below apply only with manualPower or powerAssist.
                if(!GameScreen.manualPower && !GameScreen.powerAssist)
                    break;
                // aimDelta is the rotation asked for on this tick; it is zero unless an
                // immediate-rotation key sets it here or aimDirection sets it further down.
                int aimDelta = 0;
                if(Engine.keyState() != -1) {
                    // Keys 12, 4, 9 and 15 are tested first, so when keys on both sides are held
                    // they win over 10, 3, 7 and 13. A first press of 10 or 12 sets holdTime 1 and
                    // aimDirection 3 or 1, and holding sets 4 or 2. Key 3 pressed, or 7 or 13
                    // held, rotates in the positive direction at aimSpeed 1588 at once; 4 pressed,
                    // or 9 or 15 held, rotates in the negative direction.
                    if(!Engine.isKeyDown(12) && !Engine.isKeyDown(4) && !Engine.isKeyDown(9) && !Engine.isKeyDown(15)) {
                        if(Engine.isKeyDown(10) || Engine.isKeyDown(3) || Engine.isKeyDown(7) || Engine.isKeyDown(13)) {
                            if(!Engine.isKeyPressed(3) && !Engine.isKeyDown(7) && !Engine.isKeyDown(13)) {
                                if(Engine.isKeyPressed(10)) {
                                    GameScreen.holdTime = 1;
                                    GameScreen.aimDirection = 3;
                                } else if(Engine.isKeyDown(10) || Engine.isKeyDown(3)) {
                                    GameScreen.aimDirection = 4;
                                }
                            } else {
                                GameScreen.holdTime = 0;
                                GameScreen.aimSpeed = 1588;
                                GameScreen.aimAccel = 48;
                                aimDelta = GameScreen.aimSpeed;
                            }
                            // In match type 8, blocksAim cancels the immediate rotation. An
                            // aimDirection set above still applies further down.
                            if(GameScreen.matchType == 8 && blocksAim())
                                aimDelta = 0;
                        }
                    } else {
                        if(!Engine.isKeyPressed(4) && !Engine.isKeyDown(9) && !Engine.isKeyDown(15)) {
                            if(Engine.isKeyPressed(12)) {
                                GameScreen.holdTime = 1;
                                GameScreen.aimDirection = 1;
                            } else if(Engine.isKeyDown(12) || Engine.isKeyDown(4)) {
                                GameScreen.aimDirection = 2;
                            }
                        } else {
                            GameScreen.holdTime = 0;
                            GameScreen.aimSpeed = 1588;
                            GameScreen.aimAccel = 48;
                            aimDelta = -GameScreen.aimSpeed;
                        }
                        if(GameScreen.matchType == 8 && blocksAim())
                            aimDelta = 0;
                    }
                }
                // The first tick here only starts charging: power goes to 60, and powerBarY
                // records the bar's starting attribute 3. Later ticks change the level.
                if(!GameScreen.charging) {
                    GameScreen.charging = true;
                    GameScreen.power = 60;
                    // powerBarY is the bar's base position. The bar is drawn at base plus level
                    // and put back at the base on release.
                    GameScreen.powerBarY = getSpriteAttr(6, 11, 3);
                    if(GameScreen.powerLevel > 0)
                        GameScreen.bossSet.state = 5;
                } else if(GameScreen.charging) {
                    if(GameScreen.ruleVariant != 3 && (GameScreen.cameraMode == 1 || GameScreen.cameraMode == 2 || !cueNear(0, 0, Config.unit << 3)))
                        GameScreen.needsRedraw = true;
                    // Each tick that key 14 or 2 is held adds 10 to power and copies the result to
                    // powerLevel, so the first tick from 60 gives 70.
                    if(!Engine.isKeyDown(14) && !Engine.isKeyDown(2)) {
                        if(Engine.isKeyDown(8) || Engine.isKeyDown(1)) {
                            int lowered = GameScreen.power - 10;
                            GameScreen.power = lowered;
                            GameScreen.power = lowered - 1;
                            GameScreen.powerLevel = lowered;
                        }
                    } else {
                        GameScreen.powerLevel = GameScreen.power += 10;
                    }
                    // powerLevel is clamped to [0, bar height], where bar height is attribute 6 of
                    // row 12 of layout 6. shotPower scales linearly from it. Example: height 150
                    // and level 75 give half of ShotPower.maxPower.
                    if(GameScreen.powerLevel >= getSpriteAttr(6, 12, 6))
                        GameScreen.powerLevel = getSpriteAttr(6, 12, 6);
                    else if(GameScreen.powerLevel < 0)
                        GameScreen.powerLevel = 0;
                    GameScreen.shotPower = GameScreen.powerLevel * ShotPower.maxPower / getSpriteAttr(6, 12, 6);
                    // The indicator sits at base plus powerLevel, so its offset always equals the
                    // current level.
                    setSpriteAttr(6, 11, 3, GameScreen.powerBarY + GameScreen.powerLevel);
                    // Above level 110, row 10 blinks. Each time more than 100 of frame time has
                    // built up, its attribute 10 toggles, and switching on also sets attribute 6
                    // to 27. At or below 110 the row stays on with attribute 6 at 3.
                    if(GameScreen.powerLevel > 110) {
                        GameScreen.blinkTimer += Engine.frameLength;
                        if(GameScreen.blinkOn && GameScreen.blinkTimer > 100) {
                            setSpriteAttr(6, 10, 10, 0);
                            GameScreen.blinkOn = false;
                            GameScreen.blinkTimer = 0;
                        } else if(!GameScreen.blinkOn && GameScreen.blinkTimer > 100) {
                            setSpriteAttr(6, 10, 10, 1);
                            setSpriteAttr(6, 10, 6, 27);
                            GameScreen.blinkOn = true;
                            GameScreen.blinkTimer = 0;
                        }
                    } else {
                        setSpriteAttr(6, 10, 10, 1);
                        setSpriteAttr(6, 10, 6, 3);
                        GameScreen.blinkOn = false;
                        GameScreen.blinkTimer = 0;
                    }
                    if(GameScreen.gameType == 4 && GameScreen.challengeShot)
                        drawChallengeHint();
                    // Releasing key 11 or 5 returns early in gameModes 20, 14 and 17, leaving the
                    // charge running. Otherwise a positive level sets shotStage 0, charging stops
                    // and the bar returns to its base.
                    if(Engine.isKeyReleased(11) || Engine.isKeyReleased(5)) {
                        if(GameScreen.gameMode == 20 || GameScreen.gameMode == 14 || GameScreen.gameMode == 17)
                            return;
                        if(GameScreen.powerLevel > 0)
                            GameScreen.shotStage = 0;
                        GameScreen.power = 60;
                        GameScreen.charging = false;
                        GameScreen.releaseCount = 1;
                        GameScreen.bossSet.state = 0;
                        setSpriteAttr(6, 11, 3, GameScreen.powerBarY);
                    }
                } else if(GameScreen.releaseCount == 1) {
                    GameScreen.releaseCount++;
                }
                // shotStage 0 is moved to 1 on the release tick. The next tick restarts charging,
                // and then shotStage 1 fires the shot using the stored powerLevel. The settings
                // made here match state 530's phase 0.
                if(GameScreen.shotStage == 0) {
                    GameScreen.shotStage = 1;
                    GameScreen.animStep = 1;
                    GameScreen.redraw = true;
                    GameScreen.phase = 40;
                    GameScreen.shotPower = ShotPower.defaultPower;
                    GameScreen.cameraFollow = GameScreen.ruleVariant != 3;
                    GameScreen.cueActive = true;
                    if(GameScreen.gameType == 5 && GameScreen.stageIndex == 0 && GameScreen.tutorialStep == 3)
                        GameScreen.tutorialStep = 4;
                    GameScreen.effectParams[2] = 0;
                } else if(GameScreen.shotStage == 1 && GameScreen.gameMode != 14) {
                    GameScreen.shotTaken = true;
                    GameScreen.shotsTaken++;
                    GameScreen.shotStage = -1;
                    GameScreen.animTime = 0;
                    if(GameScreen.powerLevel >= getSpriteAttr(6, 12, 6))
                        GameScreen.powerLevel = getSpriteAttr(6, 12, 6);
                    GameScreen.shotPower = GameScreen.powerLevel * ShotPower.maxPower / getSpriteAttr(6, 12, 6);
                    // In cameraMode 0, shotPower is scaled by (70 + 3 * upgrades[6]) percent.
                    // Example: upgrade level 5 gives 85 percent, so 10000 becomes 8500.
                    if(GameScreen.cameraMode == 0)
                        GameScreen.shotPower = GameScreen.shotPower * (70 + GameScreen.upgrades[6] * 3) / 100;
                    // powerAssist is spent by the first non-break manual shot in cameraMode 0.
                    // Match type 1 uses assistFactorB; others use assistFactorA.
                    if(!GameScreen.breakShot && GameScreen.manualPower && GameScreen.powerAssist && GameScreen.cameraMode == 0) {
                        GameScreen.powerAssist = false;
                        int factor;
                        if(GameScreen.matchType == 1)
                            factor = Config.assistFactorB;
                        else
                            factor = Config.assistFactorA;
                        // The factor is fixed point with 14 fraction bits. Adding 8192 before the
                        // shift rounds to nearest, and the long cast keeps the product from
                        // overflowing. Example: factor 16384 leaves shotPower unchanged, and 8192
                        // halves it.
                        GameScreen.shotPower = (int)((long)GameScreen.shotPower * factor + 8192 >> 14);
                    }
                    GameScreen.powerLevel = 60;
                    GameScreen.goToScreen(540);
                }
                // Actions 3, 32768, 6 and 7 are compared after masking off the flag bits; 5, 8 and
                // 9 are compared as stored. Action 3 pushes spin screen 620, 6 opens item screen
                // 521, 5 and 8 toggle showTrajectory, and 9 shows the pending messages.
                if(GameScreen.selectedItem > -1) {
                    if((GameScreen.actionImages[GameScreen.selectedItem] & 0xfffffff) == 3) {
                        if(GameScreen.gameMode == 14 || GameScreen.gameMode == 17)
                            GameScreen.tutorialPhase = 2;
                        pushState(620);
                    } else if(GameScreen.actionImages[GameScreen.selectedItem] == 5) {
                        GameScreen.showTrajectory = !GameScreen.showTrajectory;
                    } else if((GameScreen.actionImages[GameScreen.selectedItem] & 0xfffffff) == 32768) {
                        setSpriteVisibleRange(16);
                    } else if((GameScreen.actionImages[GameScreen.selectedItem] & 0xfffffff) == 6) {
                        if(GameScreen.gameMode == 20)
                            GameScreen.gameMode = 21;
                        GameScreen.goToScreen(521);
                    } else if((GameScreen.actionImages[GameScreen.selectedItem] & 0xfffffff) != 7) {
                        if(GameScreen.actionImages[GameScreen.selectedItem] == 8) {
                            GameScreen.showTrajectory = !GameScreen.showTrajectory;
                        } else if(GameScreen.actionImages[GameScreen.selectedItem] == 9) {
                            String s = "";
                            for(int k = 0; k < GameScreen.pendingCount; k++)
                                s = s + GameScreen.pendingMessages[k] + "\n";
                            GameScreen.showMessage(new String(s), -1);
                        }
                    }
                    GameScreen.selectedItem = -1;
                }
                // aimDirection 1 and 3 add 20000 to the speed in their direction; 2 and 4 use
                // aimSpeed. A non-zero aimDirection overrides any aimDelta set by the
                // immediate-rotation keys earlier in this tick.
                if(GameScreen.aimDirection == 1)
                    aimDelta = -(GameScreen.aimSpeed + 20000);
                else if(GameScreen.aimDirection == 2)
                    aimDelta = -GameScreen.aimSpeed;
                if(GameScreen.aimDirection == 3)
                    aimDelta = GameScreen.aimSpeed + 20000;
                else if(GameScreen.aimDirection == 4)
                    aimDelta = GameScreen.aimSpeed;
                // holdTime 0 (the immediate keys) rotates by one Config.aimStep in the sign of
                // aimDelta. After a hold of 250 or more the rotation is continuous. Between 1 and
                // 249 of hold nothing rotates. When there is no delta, the speed drops back to
                // 1588.
                if(aimDelta != 0) {
                    if(GameScreen.holdTime == 0) {
                        GameScreen.rotateAim((aimDelta < 0 ? -1 : 1) * Config.aimStep);
                    } else if(GameScreen.holdTime >= 250) {
                        int step;
                        // The continuous step is aimDelta * frameLength / 1000, at least 1 in
                        // size. Example: aimSpeed 1588 and frameLength 33 give a step of 52.
                        if((step = aimDelta * Engine.frameLength / 1000) == 0)
                            step = aimDelta < 0 ? -1 : 1;
                        GameScreen.rotateAim(step);
                        // Each continuous tick raises aimSpeed by max(1, 500 * frameLength /
                        // 1000), which is 16 for a frame of 33, up to a ceiling of 1800.
                        // aimDirection is then cleared, so the keys must still be held to set it
                        // again.
                        int gain = 500 * Engine.frameLength / 1000;
                        int increment = 1 > gain ? 1 : gain;
                        int speed = GameScreen.aimSpeed + increment;
                        GameScreen.aimSpeed = speed;
                        GameScreen.aimSpeed = speed < 1800 ? speed : 1800;
                        GameScreen.aimAccel = 48;
                        GameScreen.aimDirection = 0;
                    }
                    // holdTime grows on every tick that asks for a rotation, which is what moves
                    // it past the 250 threshold.
                    GameScreen.holdTime += Engine.frameLength;
                } else {
                    GameScreen.aimSpeed = 1588;
                    GameScreen.aimAccel = 48;
                }
                if(GameScreen.gameType == 5)
                    updateTutorialShot();
            }
            break;

        // State 521 is the item screen. Phase 0 resets item use. Phase 10 formats the five stock
        // counts, builds menu 81 and marks items each mode forbids. Phase 40 spends an item when
        // one is selected. An item with no stock is marked missing and brings up the shortage
        // prompt.
        case 521:
            if(GameScreen.phase == 0) {
                GameScreen.playEffect(43);
                GameScreen.usingItem = false;
                GameScreen.missingItem = -1;
                GameScreen.shopScroll = 0;
            } else if(GameScreen.phase == 10) {
                // The counts shown leave out items already committed this turn. boosted takes one
                // off inventory[64] in labelText1, and doubleBoost takes one off in labelText5.
                // Game type 5 shows one more of item 61 than is held.
                GameScreen.labelText0 = Engine.formatCount(GameScreen.inventory[60], GameScreen.countDigits);
                GameScreen.labelText1 = Engine.formatCount(GameScreen.inventory[64] - (GameScreen.enemySet.boosted ? 1 : 0), GameScreen.countDigits);
                GameScreen.labelText2 = Engine.formatCount(GameScreen.inventory[62], GameScreen.countDigits);
                GameScreen.labelText3 = Engine.formatCount(GameScreen.inventory[63], GameScreen.countDigits);
                GameScreen.labelText4 = Engine.formatCount(GameScreen.inventory[61] + (GameScreen.gameType == 5 ? 1 : 0), GameScreen.countDigits);
                // A negative inventory[64] is reset to 0. In that case labelText5 is not formatted
                // and keeps its previous value.
                if(GameScreen.inventory[64] <= 0)
                    GameScreen.inventory[64] = 0;
                else
                    GameScreen.labelText5 = Engine.formatCount(GameScreen.inventory[64] - (GameScreen.doubleBoost ? 1 : 0), GameScreen.countDigits);
                GameScreen.menuId = 81;
                resetState();
                adjustRow126(52);
                adjustRow126(GameScreen.menuId);
                GameScreen.setButtonEnabled(6, 0, false);
                GameScreen.setItems(-1, GameScreen.itemButtons, GameScreen.itemButtons.length, true);
                if(GameScreen.gameType == 5) {
                    GameScreen.actionImages[1] |= 0x80000000;
                    setSpriteAttr(GameScreen.menuId, 7, 10, 1);
                }
                if(GameScreen.enemySet.boosted || GameScreen.gameType == 5) {
                    GameScreen.actionImages[1] |= 0x80000000;
                    setSpriteAttr(GameScreen.menuId, 8, 10, 1);
                }
                if(GameScreen.aimAssistUsed || GameScreen.gameType == 5 || GameScreen.matchType == 6 || GameScreen.matchType == 9) {
                    GameScreen.actionImages[2] |= 0x80000000;
                    setSpriteAttr(GameScreen.menuId, 9, 10, 1);
                }
                if(GameScreen.gameType == 5) {
                    GameScreen.actionImages[4] |= 0x80000000;
                    setSpriteAttr(GameScreen.menuId, 10, 10, 1);
                }
                if(GameScreen.doubleBoost || GameScreen.gameType == 5) {
                    GameScreen.actionImages[5] |= 0x80000000;
                    setSpriteAttr(GameScreen.menuId, 11, 10, 1);
                }
                if(GameScreen.enemySet.guided || GameScreen.gameType == 5) {
                    GameScreen.actionImages[6] |= 0x80000000;
                    setSpriteAttr(GameScreen.menuId, 13, 10, 20);
                }
                // Each item row's attribute 8 becomes 503 when its stock is empty and 736
                // otherwise. Phase 40 repeats this on every tick so the rows follow spending.
                setSpriteAttr(GameScreen.menuId, 19, 8, GameScreen.inventory[60] == 0 ? 503 : 736);
                setSpriteAttr(GameScreen.menuId, 22, 8, GameScreen.inventory[61] == 0 ? 503 : 736);
                setSpriteAttr(GameScreen.menuId, 25, 8, GameScreen.inventory[62] == 0 ? 503 : 736);
                setSpriteAttr(GameScreen.menuId, 28, 8, GameScreen.inventory[63] == 0 ? 503 : 736);
                setSpriteAttr(GameScreen.menuId, 31, 8, GameScreen.inventory[64] == 0 ? 503 : 736);
                adjustGroup(GameScreen.menuId);
                loadLevelObjects(-1, GameScreen.itemButtons, GameScreen.menuId);
                GameScreen.focusIndex = 0;
                GameScreen.updateFocus(0);
                // gameMode 21 moves focus to item 1 and calls setButtonRange(menuId, 1, 15,
                // false), then enables button 3 again. It also shows only row 19 of layout 66.
                if(GameScreen.gameMode == 21) {
                    GameScreen.focusIndex = 1;
                    GameScreen.updateFocus(0);
                }
                if(GameScreen.gameMode == 21) {
                    showTutorial(66);
                    GameScreen.setGroupVisible(66, 0, 31, false);
                    GameScreen.setItemVisible(66, 19, true);
                    GameScreen.setButtonRange(GameScreen.menuId, 1, 15, false);
                    GameScreen.setButtonEnabled(GameScreen.menuId, 3, true);
                }
            } else if(GameScreen.phase == 40) {
                GameScreen.updateHud();
                setSpriteAttr(GameScreen.menuId, 19, 8, GameScreen.inventory[60] == 0 ? 503 : 736);
                setSpriteAttr(GameScreen.menuId, 22, 8, GameScreen.inventory[61] == 0 ? 503 : 736);
                setSpriteAttr(GameScreen.menuId, 25, 8, GameScreen.inventory[62] == 0 ? 503 : 736);
                setSpriteAttr(GameScreen.menuId, 28, 8, GameScreen.inventory[63] == 0 ? 503 : 736);
                setSpriteAttr(GameScreen.menuId, 31, 8, GameScreen.inventory[64] == 0 ? 503 : 736);
                adjustGroup(GameScreen.menuId);
                if(GameScreen.matchType == 6 && GameScreen.elapsedTime >= GameScreen.matchDuration) {
                    GameScreen.timerRunning = false;
                    GameScreen.resultFlags |= 0x10;
                    GameScreen.finishMatch();
                    GameScreen.goToScreen(580);
                    break;
                }
                // An item with no stock plays sound 43, records missingItem and sets drawPending,
                // which freezes the match clocks at the top of run. Most of these also call
                // setSpriteVisibleRange(154).
                if(GameScreen.selectedItem != -1) {
                    int action = GameScreen.actionImages[GameScreen.selectedItem];
                    if(action == 32768) {
                        setSpriteVisibleRange(16);
                    } else if(action == 543) {
                        if(GameScreen.inventory[61] <= 0 && GameScreen.gameType != 5) {
                            GameScreen.playSound(43);
                            GameScreen.missingItem = 61;
                            GameScreen.drawPending = true;
                            setSpriteVisibleRange(154);
                        } else {
                            if(GameScreen.gameMode == 21)
                                GameScreen.setGroupVisible(66, 0, 31, false);
                            if(GameScreen.gameType != 5) {
                                GameScreen.inventory[61]--;
                                refreshTimingState();
                            }
                            // savedTable is set right before the swap. State 560 checks it for
                            // null before restoring, so a skin is restored only when one was
                            // swapped.
                            GameScreen.savedAngle = GameScreen.baseY;
                            GameScreen.cueActive = false;
                            GameScreen.cameraFollow = false;
                            GameScreen.usingItem = true;
                            GameScreen.savedTable = GameScreen.tableSkin;
                            GameScreen.tableSkin = GameScreen.tableSkins[14][14];
                            GameScreen.cellText = getLabel(540);
                            GameScreen.hintTimer = 2000;
                            GameScreen.goToScreen(610);
                            GameScreen.playSound(37);
                        }
                    } else if(action == 541) {
                        if(GameScreen.inventory[62] > 0) {
                            GameScreen.inventory[62]--;
                            refreshTimingState();
                            applyAimAssist();
                            GameScreen.aimAssistShots = 3;
                            GameScreen.rightText = Integer.toString(GameScreen.inventory[62]);
                            GameScreen.cellText = getLabel(541);
                            GameScreen.hintTimer = 2000;
                            GameScreen.goToScreen(520);
                            GameScreen.playSound(37);
                        } else {
                            GameScreen.playSound(43);
                            GameScreen.missingItem = 62;
                            GameScreen.drawPending = true;
                            setSpriteVisibleRange(154);
                        }
                    } else if(action == 542) {
                        if(GameScreen.inventory[63] > 0) {
                            GameScreen.inventory[63]--;
                            refreshTimingState();
                            GameScreen.showGuide = false;
                            GameScreen.cellText = getLabel(542);
                            GameScreen.hintTimer = 2000;
                            GameScreen.goToScreen(510);
                            GameScreen.playSound(37);
                        } else {
                            GameScreen.playSound(43);
                            GameScreen.missingItem = 63;
                            GameScreen.drawPending = true;
                            setSpriteVisibleRange(154);
                        }
                    } else if(action == 540) {
                        if(GameScreen.inventory[64] > 0) {
                            GameScreen.enemySet.boosted = true;
                            GameScreen.cellText = getLabel(540);
                            GameScreen.hintTimer = 2000;
                            GameScreen.goToScreen(520);
                            GameScreen.playSound(37);
                        } else {
                            GameScreen.playSound(43);
                            GameScreen.missingItem = 64;
                            GameScreen.drawPending = true;
                        }
                    } else if(action == 539) {
                        if(GameScreen.inventory[60] > 0) {
                            GameScreen.inventory[60]--;
                            refreshTimingState();
                            GameScreen.cellText = getLabel(539);
                            GameScreen.hintTimer = 2000;
                            GameScreen.goToScreen(523);
                            GameScreen.playSound(37);
                        } else {
                            GameScreen.playSound(43);
                            GameScreen.missingItem = 60;
                            GameScreen.drawPending = true;
                            setSpriteVisibleRange(154);
                        }
                    } else if(action == 544) {
                        if(GameScreen.inventory[64] > 0) {
                            GameScreen.doubleBoost = true;
                            GameScreen.cellText = getLabel(543);
                            GameScreen.hintTimer = 2000;
                            GameScreen.goToScreen(520);
                            GameScreen.playSound(37);
                        } else {
                            GameScreen.playSound(43);
                            GameScreen.missingItem = 64;
                            GameScreen.drawPending = true;
                            setSpriteVisibleRange(154);
                        }
                    } else if(action == 2) {
                        GameScreen.missingItem = -1;
                        GameScreen.goToScreen(520);
                    } else if(action == 19999) {
                        GameScreen.inventory[60] = 99;
                        GameScreen.inventory[62] = 99;
                        GameScreen.inventory[63] = 99;
                        GameScreen.inventory[61] = 99;
                        GameScreen.inventory[64] = 99;
                        GameScreen.inventory[64] = 99;
                    }
                    GameScreen.selectedItem = -1;
                }
            }
            // This tutorial update runs in every phase of state 521 during stage 5 of game type 5.
            if(GameScreen.gameType == 5 && GameScreen.stageIndex == 5)
                updateTutorialItems();
            break;

        // State 522 is a confirm screen built from panel 88. Action 404 gives the match to slot 0
        // and 405 gives it to slot 1, both going to 580. Action 2 returns to 520 and unloads the
        // panel.
        case 522:
            if(GameScreen.phase != 0) {
                if(GameScreen.phase == 10) {
                    GameScreen.loadPanel(88);
                    GameScreen.menuId = 88;
                    resetState();
                    adjustRow126(GameScreen.menuId);
                    GameScreen.setItems(-1, GameScreen.confirmButtons, GameScreen.confirmButtons.length, true);
                    loadLevelObjects(-1, GameScreen.confirmButtons, GameScreen.menuId);
                    // Focus starts on the 404 button, found with indexOf.
                    GameScreen.focusIndex = GameScreen.indexOf(GameScreen.confirmButtons, 404);
                    break;
                }
                if(GameScreen.phase == 40) {
                    GameScreen.updateHud();
                    if(GameScreen.selectedItem != -1) {
                        if(GameScreen.actionImages[GameScreen.selectedItem] == 404) {
                            // Only a challenge with no record (-1) gets the free three stars, so
                            // this can never raise an existing record. The tier counter to bump is
                            // chosen from titleTextId 2282 to 2286.
                            if((GameScreen.gameType == 4 || GameScreen.flagL) && GameScreen.starRecords[GameScreen.worldIndex][GameScreen.challengeIndex] == -1) {
                                GameScreen.starRecords[GameScreen.worldIndex][GameScreen.challengeIndex] = 3;
                                GameScreen.stars = 3;
                                if(GameScreen.titleTextId == 2282)
                                    GameScreen.skipsTier1++;
                                else if(GameScreen.titleTextId == 2283)
                                    GameScreen.skipsTier2++;
                                else if(GameScreen.titleTextId == 2284)
                                    GameScreen.skipsTier3++;
                                else if(GameScreen.titleTextId == 2285)
                                    GameScreen.skipsTier4++;
                                else if(GameScreen.titleTextId == 2286)
                                    GameScreen.skipsTier5++;
                            }
                            // winner is set before the move to 580, which uses it as an index into
                            // controllers.
                            GameScreen.winner = 0;
                            GameScreen.goToScreen(580);
                            break;
                        }
                        // Action 405 hands the match to slot 1 with no record change.
                        if(GameScreen.actionImages[GameScreen.selectedItem] == 405) {
                            GameScreen.winner = 1;
                            GameScreen.goToScreen(580);
                            break;
                        }
                        if(GameScreen.actionImages[GameScreen.selectedItem] == 2) {
                            GameScreen.goToScreen(520);
                            GameScreen.unloadPanel(88);
                            break;
                        }
                        GameScreen.selectedItem = -1;
                    }
                }
            }
            break;

        // State 523 shakes the table. Phase 0 sets the first gap to 50 and stops camera follow and
        // the cue. Phase 40 calls shakeTable each time animTime runs out and returns to 520 when
        // the gaps grow long enough.
        case 523:
            if(GameScreen.phase == 0) {
                GameScreen.shakeStep = 50;
                GameScreen.animTime = 50;
                GameScreen.cameraFollow = false;
                GameScreen.cueActive = false;
                break;
            }
            if(GameScreen.phase == 10) {
                GameScreen.menuId = 9;
                GameScreen.setItems(-1, GameScreen.pauseButtons, GameScreen.pauseButtons.length, true);
                loadLevelObjects(-1, GameScreen.pauseButtons, GameScreen.menuId);
                break;
            }
            if(GameScreen.phase == 40) {
                GameScreen.cameraFollow = false;
                GameScreen.cueActive = false;
                GameScreen.updateHud();
                if(GameScreen.selectedItem > -1)
                    setSpriteVisibleRange(16);
                if((GameScreen.animTime -= Engine.frameLength) <= 0) {
                    // Each gap is 4/3 of the last, using integer math: 50, 66, 88, 117, 156 and so
                    // on. animTime is topped up by the new gap rather than reset, so lateness
                    // carries over.
                    GameScreen.shakeStep = (GameScreen.shakeStep << 2) / 3;
                    GameScreen.animTime += GameScreen.shakeStep;
                    shakeTable();
                    // shakeTable runs before this test, so the last call happens with a gap above
                    // 1000, about eleven shakes after the start. Exiting restores camera follow
                    // and the cue.
                    if(GameScreen.shakeStep > 1000) {
                        GameScreen.cameraFollow = true;
                        GameScreen.cueActive = true;
                        GameScreen.needsRedraw = true;
                        GameScreen.goToScreen(520);
                    }
                }
            }
            break;

        // State 530 is the pulsing-power shot. Phase 0 switches straight to phase 40 itself, with
        // the same settings as 520's shotStage 0. Phase 10 builds menu 13 and primes shotPower.
        // Phase 40 swings shotPower with a sine pulse until key 11 or an action fires or cancels.
        case 530:
            if(GameScreen.phase == 0) {
                GameScreen.animStep = 1;
                GameScreen.redraw = true;
                // Setting phase here makes the next tick run the phase 40 branch directly.
                GameScreen.phase = 40;
                GameScreen.shotPower = ShotPower.defaultPower;
                GameScreen.cameraFollow = GameScreen.ruleVariant != 3;
                GameScreen.cueActive = true;
                GameScreen.bossSet.state = 5;
                if(GameScreen.gameType == 5 && GameScreen.stageIndex == 0 && GameScreen.tutorialStep == 3) {
                    GameScreen.showTutorialText(GameScreen.lessonTexts0[GameScreen.tutorialStep], -1);
                    GameScreen.tutorialStep = 4;
                }
                GameScreen.effectParams[2] = 0;
                break;
            }
            if(GameScreen.phase == 10) {
                GameScreen.menuId = 13;
                resetState();
                adjustRow126(GameScreen.menuId);
                GameScreen.setItems(-1, GameScreen.aimingButtons, GameScreen.aimingButtons.length, true);
                loadLevelObjects(-1, GameScreen.aimingButtons, GameScreen.menuId);
                if(GameScreen.ruleVariant == 3)
                    GameScreen.actionImages[2] |= 0x80000000;
                boolean viewSelected = false;
                // In cameraMode 0 with the cue near the origin, the default view is selected here,
                // and viewSelected stops the second selection below.
                if(GameScreen.cameraMode == 0 && cueNear(0, 0, Config.unit << 3)) {
                    GameScreen.needsRedraw = true;
                    GameScreen.shotPower = 14336;
                    GameScreen.selectView(Engine.defaultView, true);
                    viewSelected = true;
                }
                GameScreen.animTime = 0;
                // cameraMode 1 with a camera offset of at least a third of tableLength uses the
                // spin power range; otherwise the normal range is used. Phase 40 applies the same
                // test.
                if(GameScreen.cameraMode == 1 && Engine.length(GameScreen.cameraOffset[0], GameScreen.cameraOffset[1]) >= Config.tableLength / 3)
                    GameScreen.shotPower = ShotPower.spinMax - ShotPower.spinRange;
                else
                    GameScreen.shotPower = ShotPower.normalMax - ShotPower.normalRange;
                if(!viewSelected) {
                    GameScreen.needsRedraw = true;
                    GameScreen.selectView(Engine.defaultView, true);
                }
                Sprite2.refreshAll();
                if(GameScreen.challengeShot)
                    setupChallenge();
                break;
            }
            if(GameScreen.phase != 30 && GameScreen.phase == 40) {
                GameScreen.redraw = true;
                if(GameScreen.ruleVariant != 3 && (GameScreen.cameraMode == 1 || GameScreen.cameraMode == 2 || !cueNear(0, 0, Config.unit << 3)))
                    GameScreen.needsRedraw = true;
                // pulsePeriod is pulseTimes[2] plus 450 per level of upgrades[8], and it is
                // doubled for the far spin case. Example: pulseTimes[2] 1200 with upgrade 2 gives
                // 2100, or 4200 when doubled.
                int upgrade = GameScreen.upgrades[8];
                GameScreen.pulsePeriod = Config.pulseTimes[2] + upgrade * 450;
                boolean spinShot = false;
                // The far spin test must match phase 10's, or the primed power and the pulse range
                // would disagree.
                if(GameScreen.cameraMode == 1 && Engine.length(GameScreen.cameraOffset[0], GameScreen.cameraOffset[1]) >= Config.tableLength / 3) {
                    GameScreen.pulsePeriod <<= 1;
                    spinShot = true;
                }
                if(GameScreen.gameType != 4 || !GameScreen.challengeShot) {
                    GameScreen.updateHud();
                    // Key 11 fires at the current pulse value. On non-break manual shots in
                    // cameraMode 0, the power is first scaled by the assist factor with the same
                    // 14-bit rounding as in 520.
                    if(Engine.isKeyPressed(11)) {
                        GameScreen.animTime = 0;
                        if(!GameScreen.breakShot && GameScreen.manualPower && GameScreen.cameraMode == 0) {
                            int factor;
                            if(GameScreen.matchType == 1)
                                factor = Config.assistFactorB;
                            else
                                factor = Config.assistFactorA;
                            GameScreen.shotPower = (int)((long)GameScreen.shotPower * factor + 8192 >> 14);
                        }
                        GameScreen.goToScreen(540);
                        break;
                    }
                    // Any selection resets animTime, so the pulse starts again from the start of
                    // its period.
                    if(GameScreen.selectedItem > -1) {
                        GameScreen.animTime = 0;
                        if(GameScreen.actionImages[GameScreen.selectedItem] == 32768) {
                            setSpriteVisibleRange(16);
                            break;
                        }
                        // Action 2 cancels back to 520 with shotPower 14336. In tutorial stage 0
                        // it sets tutorialStep back to 3, so 530's phase 0 shows that lesson text
                        // again on the next try.
                        if(GameScreen.actionImages[GameScreen.selectedItem] == 2) {
                            if(GameScreen.gameType == 5 && GameScreen.stageIndex == 0)
                                GameScreen.tutorialStep = 3;
                            GameScreen.goToScreen(520);
                            GameScreen.shotPower = 14336;
                            break;
                        }
                    }
                }
                // power oscillates with the pulse
                int wave;
                // pulse is 16384 minus twice the size of Engine.sin at (animTime << 14) /
                // pulsePeriod. Only the size of the sine matters, not its sign.
                int pulse = 16384 - ((wave = 2 * Engine.sin((GameScreen.animTime << 14) / GameScreen.pulsePeriod)) < 0 ? -wave : wave);
                // Power maps linearly from pulse: range * pulse / 16384, rounded, plus the max
                // constant. Example: pulse 8192 adds half of ShotPower.normalRange to
                // ShotPower.normalMax.
                if(spinShot)
                    GameScreen.shotPower = (int)((long)ShotPower.spinRange * pulse + 8192 >> 14) + ShotPower.spinMax;
                else
                    GameScreen.shotPower = (int)((long)ShotPower.normalRange * pulse + 8192 >> 14) + ShotPower.normalMax;
                if(GameScreen.gameType == 4 && GameScreen.challengeShot)
                    drawChallengeHint();
                // effectParams[2] runs from 139 at pulse 0 to 278 at pulse 16384; pulse 8192 gives
                // 209.
                GameScreen.effectParams[2] = 139 + (pulse * 139 + 8192 >> 14);
                // animTime wraps modulo pulsePeriod, so the sine argument stays within one period.
                GameScreen.animTime = (GameScreen.animTime += Engine.frameLength) % GameScreen.pulsePeriod;
                // Unlike the same timeout in the other states, this one goes to 560 rather than
                // 580.
                if(GameScreen.matchType == 6 && GameScreen.elapsedTime >= GameScreen.matchDuration) {
                    GameScreen.timerRunning = false;
                    GameScreen.resultFlags |= 0x10;
                    GameScreen.finishMatch();
                    GameScreen.goToScreen(560);
                }
            }
            break;

        // State 535 is the break. On the first entry without ruleVariant 3, phase 0 only sets
        // breakIntroShown. Later entries, and every entry with ruleVariant 3, switch to phase 40,
        // which goes straight to 540.
        case 535:
            if(GameScreen.phase == 0) {
                // The flag is set on this first pass, so the second entry goes straight into the
                // break.
                if(!GameScreen.breakIntroShown && GameScreen.ruleVariant != 3) {
                    GameScreen.breakIntroShown = true;
                    break;
                }
                resetState();
                adjustRow126(14);
                GameScreen.animStep = 1;
                GameScreen.animTime = 0;
                GameScreen.redraw = true;
                GameScreen.phase = 40;
                break;
            }
            if(GameScreen.phase == 10) {
                GameScreen.setItems(-1, GameScreen.emptyButtons, GameScreen.emptyButtons.length, true);
                break;
            }
            if(GameScreen.phase == 30) {
                GameScreen.cameraFollow = false;
                GameScreen.cueActive = true;
                if(GameScreen.ruleVariant != 3) {
                    // On leaving, a random spin between Config.minSpin and Config.maxSpin is
                    // applied, with its sign chosen by a second random draw. ruleVariant 3 gets no
                    // spin.
                    int spin = Engine.randomInt(Config.minSpin, Config.maxSpin);
                    if(Engine.randomInt(0, 2) == 0)
                        spin = -spin;
                    GameScreen.rotateAim(spin);
                }
                break;
            }
            // Phase 40 forwards to the shot state at once.
            if(GameScreen.phase == 40)
                GameScreen.goToScreen(540);
            break;

        // State 540 takes the shot. Phase 0 commits it. Phase 10 shows wait menu 21 for controller
        // 0. Phase 40 goes to 550 when bossSet reaches state 4, or on a skip. Phase 30 restores
        // shotPower and plays the shot sound that shotSound picks.
        case 540:
            if(GameScreen.phase == 0) {
                GameScreen.cueActive = true;
                GameScreen.shooter = GameScreen.activeSlot;
                // bossSet gets state 4 for a controller -1 slot and state 8 for others. Phase 40
                // moves on once bossSet.state reads 4.
                if(GameScreen.controllers[GameScreen.activeSlot] == -1)
                    GameScreen.bossSet.state = 4;
                else
                    GameScreen.bossSet.state = 8;
                GameScreen.bossSet.delay = 350;
                // This is where the boost items from state 521 are used up, one from inventory[64]
                // for each flag that is set.
                if(GameScreen.enemySet.boosted) {
                    GameScreen.inventory[64]--;
                    refreshTimingState();
                }
                if(GameScreen.doubleBoost) {
                    GameScreen.inventory[64]--;
                    refreshTimingState();
                }
                // shotPower is stored so that phase 30 can put it back when the state ends.
                GameScreen.savedPower = GameScreen.shotPower;
                break;
            }
            if(GameScreen.phase == 10) {
                if(GameScreen.controllers[GameScreen.activeSlot] == 0 && !GameScreen.autoSkip) {
                    if(GameScreen.menuId != 21) {
                        GameScreen.menuId = 21;
                        resetState();
                        adjustRow126(GameScreen.menuId);
                        GameScreen.setItems(-1, GameScreen.waitButtons, 10, true);
                        loadLevelObjects(-1, GameScreen.waitButtons, GameScreen.menuId);
                    }
                    break;
                }
                if(GameScreen.controllers[GameScreen.activeSlot] == -1)
                    GameScreen.actionImages[2] |= 0x80000000;
                break;
            }
            // The sound follows shotSound: 2 plays 60, 1 plays 61, and anything else plays 44.
            // shotSound is reset to -1 afterwards.
            if(GameScreen.phase == 30) {
                GameScreen.bossSet.state = 0;
                GameScreen.shotPower = GameScreen.savedPower;
                if(!GameScreen.breakShot && GameScreen.manualPower) {
                    if(GameScreen.shotSound == 2)
                        GameScreen.playSound(60);
                    else if(GameScreen.shotSound == 1)
                        GameScreen.playSound(61);
                    else
                        GameScreen.playSound(44);
                } else if(GameScreen.shotSound == 2) {
                    GameScreen.playSound(60);
                } else if(GameScreen.shotSound == 1) {
                    GameScreen.playSound(61);
                } else {
                    GameScreen.playSound(44);
                }
                GameScreen.shotSound = -1;
                break;
            }
            // Action 1 requests a skip except in match type 6.
            if(GameScreen.phase == 40) {
                if(GameScreen.selectedItem > -1) {
                    if(GameScreen.actionImages[GameScreen.selectedItem] == 32768) {
                        setSpriteVisibleRange(16);
                        break;
                    }
                    if(GameScreen.actionImages[GameScreen.selectedItem] == 1 && GameScreen.matchType != 6)
                        GameScreen.skipRequested = true;
                }
                // && binds tighter than ||: (!challengeShot && skipRequested) || (autoSkip &&
                // controller 0). Either case skips the shot animation and goes to 550.
                if(!GameScreen.challengeShot && GameScreen.skipRequested || GameScreen.autoSkip && GameScreen.controllers[GameScreen.activeSlot] == 0) {
                    skipShot();
                    GameScreen.goToScreen(550);
                    break;
                }
                // Without a skip, the shot moves on only once bossSet.state reads 4.
                if(GameScreen.bossSet.state == 4)
                    GameScreen.goToScreen(550);
            }
            break;

        // State 550 runs while the balls roll. Phase 0 clears the per-shot results and focuses the
        // camera on enemySet. Phase 10 shows pause menu 9 or wait menu 21. Phase 40 allows
        // skipping and evaluates the shot once the balls stop.
        case 550:
            if(GameScreen.phase == 0) {
                GameScreen.scratched = false;
                GameScreen.cameraFollow = false;
                GameScreen.cueActive = false;
                GameScreen.lastHit = null;
                // streak goes up on every shot. State 560 raises it again, capped at 5, for match
                // type 3 fouls, and state 735 resets it.
                GameScreen.streak++;
                GameScreen.railHits = 0;
                GameScreen.resultFlags = 0;
                GameScreen.resultMessageId = -1;
                GameScreen.resultMessageId2 = -1;
                GameScreen.pottedThisShot = 0;
                GameScreen.firstHit = false;
                GameScreen.frameOver = false;
                GameScreen.lastPocket = -1;
                GameScreen.enemySet.moving = false;
                GameScreen.enemySet.inHand = false;
                GameScreen.enemySet.linked = null;
                clearShotState();
                GameScreen.contacts = 0;
                GameScreen.resultFlags = 0;
                focusCamera(GameScreen.enemySet, false);
                GameScreen.cameraMoved = false;
                Sprite2.refreshAll();
                // The shot clock starts only for match types 0 to 2 in game types 2 and 6 with
                // manual power. The match type 6 clock starts on the first shot.
                if((GameScreen.matchType == 0 || GameScreen.matchType == 1 || GameScreen.matchType == 2) && (GameScreen.gameType == 2 || GameScreen.gameType == 6) && GameScreen.manualPower)
                    GameScreen.shotClockRunning = true;
                if(GameScreen.matchType == 6 && !GameScreen.timerRunning)
                    GameScreen.timerRunning = true;
                if(GameScreen.manualPower && GameScreen.activeSlot == 1) {
                }
                break;
            }
            // Challenge shots, auto-skipped controller 0 turns and match type 6 get pause menu 9;
            // others get wait menu 21, built only if it is not already showing.
            if(GameScreen.phase == 10) {
                if(GameScreen.challengeShot) {
                    GameScreen.menuId = 9;
                    resetState();
                    adjustRow126(GameScreen.menuId);
                    GameScreen.setItems(-1, GameScreen.pauseButtons, 10, true);
                    loadLevelObjects(-1, GameScreen.pauseButtons, GameScreen.menuId);
                    break;
                }
                // autoSkip && controller 0 is grouped before the || matchType == 6 test.
                if(GameScreen.autoSkip && GameScreen.controllers[GameScreen.activeSlot] == 0 || GameScreen.matchType == 6) {
                    GameScreen.menuId = 9;
                    resetState();
                    adjustRow126(GameScreen.menuId);
                    GameScreen.setItems(-1, GameScreen.pauseButtons, 10, true);
                    loadLevelObjects(-1, GameScreen.pauseButtons, GameScreen.menuId);
                    break;
                }
                if(GameScreen.menuId != 21) {
                    GameScreen.menuId = 21;
                    resetState();
                    adjustRow126(GameScreen.menuId);
                    GameScreen.setItems(-1, GameScreen.waitButtons, 10, true);
                    loadLevelObjects(-1, GameScreen.waitButtons, GameScreen.menuId);
                }
                break;
            }
            // Leaving 550 hides the HUD.
            if(GameScreen.phase == 30) {
                GameScreen.hudVisible = false;
                break;
            }
            if(GameScreen.phase == 40) {
                // The HUD shows only while balls are moving (movingCount > 0) and no prompt is
                // pending.
                GameScreen.hudVisible = GameScreen.movingCount > 0 && !GameScreen.drawPending;
                if(GameScreen.selectedItem > -1) {
                    if(GameScreen.actionImages[GameScreen.selectedItem] == 32768) {
                        setSpriteVisibleRange(16);
                        break;
                    }
                    if(GameScreen.actionImages[GameScreen.selectedItem] == 1)
                        GameScreen.skipRequested = true;
                }
                boolean skipped = false;
                // When skipAnimation returns true, evaluation waits for a later tick.
                if(!GameScreen.challengeShot && GameScreen.skipRequested || GameScreen.autoSkip && GameScreen.controllers[GameScreen.activeSlot] == 0)
                    skipped = skipAnimation();
                // The shot is evaluated only once no prompt is pending and ballsStopped reports
                // true.
                if(!skipped && !GameScreen.drawPending && ballsStopped()) {
                    evaluateShot();
                    GameScreen.goToScreen(560);
                }
            }
            break;

        // State 560 applies the shot result. Phase 0 restores the table skin, handles fouls and
        // frame end, and finishes the match unless a free ball is pending. Phase 10 shows pause
        // menu 9 when nothing is pending. Phase 40 picks the next state: overlay, turn swap, group
        // choice, push-out, the mode's own handler, more play, or the end screen.
        case 560:
            if(GameScreen.phase == 0) {
                GameScreen.enemySet.boosted = false;
                GameScreen.enemySet.guided = false;
                // savedTable is set only by item 61 in state 521; it is cleared after restoring so
                // this happens once.
                if(GameScreen.savedTable != null) {
                    GameScreen.tableSkin = GameScreen.savedTable;
                    GameScreen.savedTable = null;
                }
                // In match type 5, a first hit clears bit 2 when neither bit 0x4000 nor bit
                // 0x40000 is set. Those are the bits that lead to awardFoul below.
                if(GameScreen.matchType == 5 && GameScreen.firstHit && (GameScreen.resultFlags & 2) != 0 && (GameScreen.resultFlags & 0x4000) == 0 && (GameScreen.resultFlags & 0x40000) == 0)
                    GameScreen.resultFlags &= ~2;
                Engine.idleTime = 0;
                // Engine.idleTime is reset on every result. finishMatch is skipped while freeBall
                // is pending.
                if(!GameScreen.freeBall)
                    GameScreen.finishMatch();
                // Either foul bit or a scratch calls awardFoul.
                if((GameScreen.resultFlags & 0x4000) != 0 || (GameScreen.resultFlags & 0x40000) != 0 || GameScreen.scratched) {
                    awardFoul();
                    // The announcement is made only when bit 0x10 is clear: label 421 for a
                    // scratch, 422 otherwise.
                    if((GameScreen.resultFlags & 0x10) == 0) {
                        if(GameScreen.scratched)
                            announce(getLabel(421), false);
                        else
                            announce(getLabel(422), false);
                        GameScreen.announced = true;
                    }
                    // Match type 5 takes one off the shooter's counter, never going below 0.
                    // currentLap is used for slot 1 and defensePower for slot 0.
                    if(GameScreen.matchType == 5) {
                        int group;
                        if(GameScreen.shooter == 1) {
                            if(GameScreen.currentLap > 0)
                                GameScreen.currentLap--;
                            group = 1;
                        } else {
                            if(GameScreen.defensePower > 0)
                                GameScreen.defensePower--;
                            group = 0;
                        }
                        // When the shooter's group has no first entry (-1), the other group is
                        // used.
                        if(GameScreen.ballGroups[group][0] == -1)
                            group = 1 - group;
                        int lastBall = -1;
                        // Each of the 15 group slots is checked against every ball after enemySet
                        // up to the first ball numbered above 15. Later slots overwrite earlier
                        // matches, so lastBall is the ball matching the highest group slot found.
                        for(int slot = 0; slot < 15; slot++) {
                            for(Sprite2 ball = GameScreen.enemySet.next; ball != null && ball.number <= 15; ball = ball.next) {
                                if(ball.number == GameScreen.ballGroups[group][slot])
                                    lastBall = ball.number;
                            }
                        }
                        // The ball is recorded as a bit in pottedMask; ball 7 sets bit 1 << 7,
                        // which is 128.
                        if(lastBall != -1)
                            GameScreen.pottedMask |= 1 << lastBall;
                    } else if(GameScreen.matchType == 3 && GameScreen.shooter == GameScreen.activeSlot) {
                        int nextStreak = GameScreen.streak + 1;
                        GameScreen.streak = nextStreak;
                        GameScreen.streak = nextStreak < 5 ? nextStreak : 5;
                        updateStreak(true);
                    }
                }
                // After every shot, enemySet's spin and velocity are zeroed and its state set to
                // 5, as in 510.
                GameScreen.enemySet.spin = 0;
                GameScreen.enemySet.vx = 0;
                GameScreen.enemySet.vy = 0;
                GameScreen.enemySet.state = 5;
                // Match type 5 ends the frame on bit 2 or once pottedTotal reaches 15. frameOver
                // then calls awardFoul too.
                if(GameScreen.matchType == 5) {
                    if((GameScreen.resultFlags & 2) != 0)
                        GameScreen.frameOver = true;
                    if(GameScreen.pottedTotal >= 15)
                        GameScreen.frameOver = true;
                }
                if(GameScreen.frameOver)
                    awardFoul();
                // In match type 2, a foul bit drops every entry equal to 9 from the current group
                // by setting it to -1.
                if(GameScreen.matchType == 2 && ((GameScreen.resultFlags & 0x4000) != 0 || (GameScreen.resultFlags & 0x40000) != 0)) {
                    boolean removed = false;
                    for(int slot = 0; slot < GameScreen.groupSizes[GameScreen.groupIndex]; slot++) {
                        if(GameScreen.ballGroups[GameScreen.groupIndex][slot] == 9) {
                            GameScreen.ballGroups[GameScreen.groupIndex][slot] = -1;
                            removed = true;
                        }
                    }
                    if(removed) {
                        for(int slot = 0; slot < GameScreen.groupSizes[GameScreen.groupIndex]; slot++) {
                            if(GameScreen.ballGroups[GameScreen.groupIndex][slot] == -1) {
                                for(int next = slot + 1; next < GameScreen.groupSizes[GameScreen.groupIndex]; next++)
                                    GameScreen.ballGroups[GameScreen.groupIndex][next - 1] = GameScreen.ballGroups[GameScreen.groupIndex][next];
                                GameScreen.groupSizes[GameScreen.groupIndex]--;
                                slot--;
                            }
                        }
                    }
                }
                break;
            }
            // Pause menu 9 is built only when no pending messages are waiting; otherwise the
            // messages show first.
            if(GameScreen.phase == 10) {
                if(GameScreen.pendingCount <= 0) {
                    GameScreen.menuId = 9;
                    resetState();
                    adjustRow126(GameScreen.menuId);
                    GameScreen.setItems(-1, GameScreen.pauseButtons, 10, true);
                    layoutMenu(-1, GameScreen.menuId, 0, -1, 0, 3);
                }
                break;
            }
            if(GameScreen.phase == 40) {
                // A queued overlay panel pushes state 508 first. 508 comes back through
                // returnToPrevious, and this phase then runs again.
                if(GameScreen.overlayPanel != null) {
                    pushState(508);
                    break;
                }
                // ruleVariant 3 always passes through 660. Only the very first pass without
                // manualPower skips resetTable. With manualPower, play also resumes and effect 17
                // plays.
                if(GameScreen.ruleVariant == 3) {
                    if(!GameScreen.manualPower && !GameScreen.demoStarted) {
                        GameScreen.demoStarted = true;
                        // On the first demo pass, objectBall goes two ball spacings along x from
                        // enemySet, and enemySet takes objectBall's old spot. demoStarted stops
                        // this from happening again.
                        int savedX = GameScreen.objectBall.x;
                        int savedY = GameScreen.objectBall.y;
                        GameScreen.objectBall.x = GameScreen.enemySet.x + (Config.ballSpacing << 1);
                        GameScreen.objectBall.y = GameScreen.enemySet.y;
                        GameScreen.objectBall.inHand = false;
                        GameScreen.objectBall.placed = false;
                        GameScreen.objectBall.reset();
                        GameScreen.enemySet.x = savedX;
                        GameScreen.enemySet.y = savedY;
                        GameScreen.goToScreen(660);
                        break;
                    }
                    // Later passes without manualPower go to 660 and reset the table without
                    // resuming play.
                    if(!GameScreen.manualPower) {
                        GameScreen.goToScreen(660);
                        resetTable();
                        break;
                    }
                    GameScreen.goToScreen(660);
                    resetTable();
                    resumePlay();
                    GameScreen.playEffect(17);
                    break;
                }
                // Game types 5 and 4 hand all result handling to their own finishing methods.
                if(GameScreen.gameType == 5) {
                    finishTutorialShot();
                    break;
                }
                if(GameScreen.gameType == 4) {
                    finishChallengeShot();
                    break;
                }
                // Match type 6 at time-out records a new best timedScore and goes to 440. The
                // checks below still run on this tick.
                if(GameScreen.matchType == 6 && GameScreen.elapsedTime >= GameScreen.matchDuration) {
                    GameScreen.timerRunning = false;
                    if(GameScreen.timedScore > GameScreen.bestTimedScore)
                        GameScreen.bestTimedScore = GameScreen.timedScore;
                    GameScreen.goToScreen(440);
                    GameScreen.finishMatch();
                }
                // Match type 5 ends when either counter reaches 8. defensePower 8 sets bit 8 when
                // slot 0 is active and 0x10 otherwise, and currentLap 8 does the mirror for slot
                // 1. Only bit 8 calls finishMatch here.
                if(GameScreen.matchType == 5) {
                    if(GameScreen.defensePower >= 8) {
                        if(GameScreen.activeSlot == 0)
                            GameScreen.resultFlags |= 8;
                        else
                            GameScreen.resultFlags |= 0x10;
                    } else if(GameScreen.currentLap >= 8) {
                        if(GameScreen.activeSlot == 1)
                            GameScreen.resultFlags |= 8;
                        else
                            GameScreen.resultFlags |= 0x10;
                    }
                    if((GameScreen.resultFlags & 8) != 0)
                        GameScreen.finishMatch();
                }
                // With neither bit 8 nor bit 0x10 set, play goes on through the checks below in
                // order. Either end bit goes to 580 with the dialog body cleared.
                if((GameScreen.resultFlags & 8) == 0 && (GameScreen.resultFlags & 0x10) == 0) {
                    // A match type 1 break with ball in hand, taken by the breaking player, needs
                    // groups. A controller -1 slot chooses in 720; other slots get a coin flip.
                    if(GameScreen.breakShot && GameScreen.ballInHand && GameScreen.gameType != 4 && GameScreen.gameType != 5 && GameScreen.matchType == 1 && GameScreen.activeSlot == GameScreen.breakingPlayer) {
                        if(GameScreen.controllers[GameScreen.activeSlot] == -1) {
                            GameScreen.goToScreen(720);
                            return;
                        }
                        // The coin flip decides which slot gets the first argument of
                        // assignGroups.
                        if(FixedPoint.coinFlip() == 0)
                            assignGroups(0, 1, false);
                        else
                            assignGroups(1, 0, false);
                    }
                    // A push-out is offered through 730 only to a controller -1 slot; for other
                    // slots it is dropped.
                    if(GameScreen.pushOut && GameScreen.controllers[GameScreen.activeSlot] == -1) {
                        GameScreen.goToScreen(730);
                        GameScreen.focusIndex = 0;
                        return;
                    }
                    if(GameScreen.pushOut && GameScreen.controllers[GameScreen.activeSlot] != -1) {
                        GameScreen.pushOut = false;
                        GameScreen.pushOutTaken = false;
                    }
                    // A rerack offer goes to 730 likewise, unless a free ball is pending.
                    if(GameScreen.rerackOffer && GameScreen.controllers[GameScreen.activeSlot] == -1 && !GameScreen.freeBall) {
                        GameScreen.goToScreen(730);
                        return;
                    }
                    // A free ball on another controller's turn clears the offers, forces bit 2 and
                    // ends the turn. The next check then sends the game to the swap in 660.
                    if(GameScreen.freeBall && GameScreen.controllers[GameScreen.activeSlot] != -1) {
                        GameScreen.rerackOffer = false;
                        GameScreen.freeBall = false;
                        GameScreen.resultFlags |= 2;
                        endTurn();
                    }
                    // Bit 2 passes the turn, and state 660 handles the swap.
                    if((GameScreen.resultFlags & 2) != 0) {
                        GameScreen.goToScreen(660);
                        break;
                    }
                    // Without bit 0x2000, match types 6 and 3 set ballsLeft to 0.
                    if((GameScreen.resultFlags & 0x2000) == 0 && (GameScreen.matchType == 6 || GameScreen.matchType == 3))
                        GameScreen.ballsLeft = 0;
                    // gameMode 21 shows text 3218 instead of resuming play.
                    if(GameScreen.gameMode == 21)
                        GameScreen.showTutorialText(3218, -2);
                    else
                        resumePlay();
                    // Match types 6 and 3 keep their shot clock as it is; others refill it to
                    // 90000 with the default bar.
                    if(GameScreen.matchType != 6 && GameScreen.matchType != 3) {
                        GameScreen.shotTimer = 90000;
                        GameScreen.shotTimerMax = GameScreen.shotTimerDefault;
                    }
                    break;
                }
                GameScreen.dialogBodyId = -1;
                // An end bit clears the dialog body first, so the top-of-run dialog check does not
                // hold the end screen.
                GameScreen.goToScreen(580);
            }
            break;

        // State 580 is the result screen. Phase 0 makes sure 440 has run: any entry not from 440
        // goes there first, and 440 comes back here.
        case 580:
            if(GameScreen.phase == 0) {
                if(GameScreen.previousState != 440)
                    GameScreen.goToScreen(440);
                break;
            }
            // Phase 10 loads result panels 50 and 94. Music 9 plays when the winner's controller
            // entry is -1, and music 10 otherwise. Match types 6 and 9 only set a label.
            if(GameScreen.phase == 10) {
                if(GameScreen.matchType != 6 && GameScreen.matchType != 9) {
                    // winner is used as an index here, so it must already be 0 or 1. Match types 6
                    // and 9 never read it.
                    if(GameScreen.controllers[GameScreen.winner] == -1) {
                        if(GameScreen.gameType == 3) {
                            GameScreen.leftText = Engine.format(getLabel(406), new String[] {
                                getLabel(248 + GameScreen.playerCharacters[GameScreen.winner])
                            });
                        } else {
                            GameScreen.leftText = getLabel(404);
                        }
                        GameScreen.loadPanel(50);
                        GameScreen.loadPanel(94);
                        resetState();
                        adjustRow126(50);
                        if(GameScreen.gameType != 3)
                            setSpriteAttr(50, 0, 10, 3);
                        showResult();
                        playMusic(9, false);
                        GameScreen.setItems(-1, GameScreen.emptyButtons, GameScreen.emptyButtons.length, true);
                        GameScreen.resultDelayTimer = 2000;
                    } else {
                        if(GameScreen.matchType != 9)
                            GameScreen.leftText = getLabel(405);
                        GameScreen.loadPanel(50);
                        GameScreen.loadPanel(94);
                        resetState();
                        adjustRow126(50);
                        if(GameScreen.matchType != 9)
                            setSpriteAttr(50, 1, 10, 0);
                        showResult();
                        playMusic(10, false);
                        GameScreen.setItems(-1, GameScreen.emptyButtons, GameScreen.emptyButtons.length, true);
                        GameScreen.resultDelayTimer = 2000;
                    }
                } else {
                    GameScreen.leftText = getLabel(885);
                }
                GameScreen.menuId = -1;
                // Row 34 of touchRegions takes attributes 2, 3, 5 and 6 of row 0 of panel 94, with
                // its fifth entry set to 1. Phase 30 sets the fifth entry back to 0. touchRegions
                // must already exist, as state 500 allocates it.
                int[] region = GameScreen.touchRegions[34];
                region[0] = getSpriteAttr(94, 0, 2);
                region[1] = getSpriteAttr(94, 0, 3);
                region[2] = getSpriteAttr(94, 0, 5);
                region[3] = getSpriteAttr(94, 0, 6);
                region[4] = 1;
                break;
            }
            if(GameScreen.phase == 30) {
                GameScreen.touchRegions[34][4] = 0;
                break;
            }
            if(GameScreen.phase == 40) {
                GameScreen.hudVisible = false;
                // A tutorial encounter ends at stage 5. tutorialLevel becomes 5, and the game
                // fades to menu 40 with reward 1 on first launch, or to menu 26 otherwise. Earlier
                // stages move the tutorial forward, folding gameMode 8 into 9.
                if(GameScreen.encounterActive) {
                    if(GameScreen.stageIndex == 5) {
                        GameScreen.unloadPanel(50);
                        GameScreen.tutorialLevel = 5;
                        refreshTimingState();
                        GameScreen.transition = GameScreen.fadeTransition;
                        GameScreen.encounterActive = false;
                        if(GameScreen.firstLaunch) {
                            GameScreen.targetMenu = 40;
                            applyReward(1);
                            setSpriteVisibleRange(4);
                            break;
                        }
                        GameScreen.targetMenu = 26;
                        setSpriteVisibleRange(4);
                        break;
                    }
                    // gameMode 8 is moved to 9 before advanceTutorial runs.
                    if(GameScreen.gameMode == 8)
                        GameScreen.gameMode = 9;
                    advanceTutorial();
                    break;
                }
                // Game type 4 always goes back to 280. A loss clears the screen and sets winner to
                // 1 first.
                if(GameScreen.gameType == 4) {
                    GameScreen.unloadPanel(50);
                    if(GameScreen.winner == 0) {
                        refreshTimingState();
                        GameScreen.goToScreen(280);
                        break;
                    }
                    clearScreen();
                    GameScreen.winner = 1;
                    GameScreen.goToScreen(280);
                    break;
                }
                // Game type 3 goes straight back to 280 with no ranking update.
                if(GameScreen.gameType == 3) {
                    GameScreen.goToScreen(280);
                    break;
                }
                refreshTimingState();
                // A loss in game type 2 updates the ranking, loads panel 47 as menu 47 with
                // rankPage 0, and goes to 280.
                if(GameScreen.gameType == 2 && GameScreen.winner == 1) {
                    updateRanking();
                    GameScreen.loadPanel(47);
                    GameScreen.menuId = 47;
                    resetState();
                    adjustRow126(GameScreen.menuId);
                    GameScreen.rankPage = 0;
                    GameScreen.goToScreen(280);
                    break;
                }
                // Other game types except 5 update the ranking and adjust the bet before going to
                // 280.
                if(GameScreen.gameType != 5) {
                    updateRanking();
                    GameScreen.loadPanel(47);
                    GameScreen.menuId = 47;
                    resetState();
                    adjustRow126(GameScreen.menuId);
                    // && binds tighter than ||: the bet is zeroed unless slot 0 won in game type 6
                    // or in a tournament. In that case it doubles, matching the bet << 1 payout
                    // shown in state 509.
                    if(GameScreen.gameType != 6 && !GameScreen.tournamentMode || GameScreen.winner != 0)
                        GameScreen.bet = 0;
                    else
                        GameScreen.bet = 2 * GameScreen.bet;
                    GameScreen.goToScreen(280);
                    break;
                }
                // Game type 5 unloads both panels and fades to menu 6.
                GameScreen.unloadPanel(47);
                GameScreen.unloadPanel(50);
                GameScreen.transition = GameScreen.fadeTransition;
                GameScreen.targetMenu = 6;
                setSpriteVisibleRange(4);
            }
            break;

        // State 590 comes after a shot-clock timeout or a placement, as passed to showTimeout
        // below. Phase 0 sends a match type 1 break with ball in hand to group choice 720.
        // Otherwise it parks the cue ball's rest position.
        case 590:
            if(GameScreen.phase == 0) {
                // This return skips the shot clock on the move to 720.
                if(GameScreen.matchType == 1 && GameScreen.breakShot && GameScreen.ballInHand) {
                    GameScreen.goToScreen(720);
                    return;
                }
                // The break spot (270, -600) is turned into fixed point by shifting left by
                // FixedPoint.shift. State 600 uses the same spot for break shots.
                if(GameScreen.enemySet.linked != null) {
                    GameScreen.enemySet.x = 270 << FixedPoint.shift;
                    GameScreen.enemySet.y = -(600 << FixedPoint.shift);
                }
                GameScreen.enemySet.restPos[0] = 270 << FixedPoint.shift;
                GameScreen.enemySet.restPos[1] = -(600 << FixedPoint.shift);
                break;
            }
            if(GameScreen.phase != 10 && GameScreen.phase != 30 && GameScreen.phase == 40) {
                // Match type 9 ends when no shots are left, recording a new best shotScore and
                // going to 580.
                if(GameScreen.matchType == 9 && GameScreen.shotsLeft <= 0) {
                    GameScreen.resultFlags |= 0x10;
                    if(GameScreen.shotScore > GameScreen.bestShotScore)
                        GameScreen.bestShotScore = GameScreen.shotScore;
                    GameScreen.goToScreen(580);
                    break;
                }
                // Otherwise the next shot starts in 510.
                GameScreen.goToScreen(510);
            }
            break;

        // State 600 places the cue ball. Every path out moves enemySet back to startPos and
        // returns, so this state never reaches the shot clock code.
        case 600:
            if(GameScreen.phase == 0) {
                // Match type 4 skips placement and goes to 510 with placementMode 2, which 510 and
                // 520 read to hand the shot over.
                if(GameScreen.matchType == 4) {
                    GameScreen.placementMode = 2;
                    GameScreen.goToScreen(510);
                    break;
                }
                if(GameScreen.matchType == 1 && GameScreen.breakShot && GameScreen.ballInHand) {
                    if(FixedPoint.coinFlip() == 0)
                        assignGroups(0, 1, false);
                    else
                        assignGroups(1, 0, false);
                }
                // wasPlaced and startPos record enemySet before it is moved, so a failed break
                // placement can be undone in phase 40.
                GameScreen.wasPlaced = GameScreen.enemySet.placed;
                FixedPoint.store(GameScreen.startPos, GameScreen.enemySet.x, GameScreen.enemySet.y);
                // The aim is worked out from the break spot or from the linked ball's position.
                // enemySet is moved there only for computeAim and updateAim.
                if(GameScreen.breakShot) {
                    GameScreen.enemySet.x = 270 << FixedPoint.shift;
                    GameScreen.enemySet.y = -(600 << FixedPoint.shift);
                } else if(GameScreen.enemySet.linked != null) {
                    GameScreen.enemySet.x = GameScreen.enemySet.linked.x;
                    GameScreen.enemySet.y = GameScreen.enemySet.linked.y;
                }
                GameScreen.enemySet.linked = null;
                GameScreen.enemySet.vx = 0;
                GameScreen.enemySet.vy = 0;
                GameScreen.enemySet.moving = false;
                // snapAim follows updateAim only outside break shots.
                computeAim();
                if(!GameScreen.breakShot) {
                    updateAim();
                    snapAim();
                } else {
                    updateAim();
                }
                // The aim position is stored in savedCuePos before enemySet returns to startPos.
                // State 510's match type 4 code reads savedCuePos.
                FixedPoint.store(GameScreen.savedCuePos, GameScreen.enemySet.x, GameScreen.enemySet.y);
                GameScreen.enemySet.moveTo(GameScreen.startPos[0], GameScreen.startPos[1]);
                return;
            }
            if(GameScreen.phase != 10) {
                // Leaving 600 always puts enemySet back at startPos.
                if(GameScreen.phase == 30) {
                    GameScreen.enemySet.moveTo(GameScreen.startPos[0], GameScreen.startPos[1]);
                    return;
                }
                // In phase 40, enemySet first loses its placed and in-hand flags, then the
                // placement is finished.
                if(GameScreen.phase == 40) {
                    GameScreen.enemySet.placed = false;
                    GameScreen.enemySet.inHand = false;
                    // A non-break placement is always accepted: finalizePlacement runs, and the
                    // result becomes restPos.
                    if(!GameScreen.breakShot) {
                        finalizePlacement();
                        FixedPoint.store(GameScreen.enemySet.restPos, GameScreen.enemySet.x, GameScreen.enemySet.y);
                        GameScreen.enemySet.moveTo(GameScreen.startPos[0], GameScreen.startPos[1]);
                        GameScreen.goToScreen(510);
                        return;
                    }
                    // The break position is clamped first, so placementValid judges the clamped
                    // spot. A valid spot becomes restPos and sets placementMode 2.
                    clampPlacement();
                    if(placementValid()) {
                        FixedPoint.store(GameScreen.enemySet.restPos, GameScreen.enemySet.x, GameScreen.enemySet.y);
                        GameScreen.enemySet.moveTo(GameScreen.startPos[0], GameScreen.startPos[1]);
                        GameScreen.placementMode = 2;
                        GameScreen.goToScreen(510);
                        return;
                    }
                    // An invalid break placement restores the earlier placed and in-hand state
                    // from wasPlaced and stays in 600.
                    GameScreen.enemySet.moveTo(GameScreen.startPos[0], GameScreen.startPos[1]);
                    GameScreen.enemySet.placed = GameScreen.wasPlaced;
                    GameScreen.enemySet.inHand = GameScreen.wasPlaced;
                }
            }
            break;

        // State 610 is the AI's turn. Phase 0 computes aim, clears aimHistory[0] and rotateSteps,
        // and resets the aim. Phase 10 shows wait menu 21, or pause menu 9 with autoSkip or in
        // match type 6. Phase 30 counts down aim assist. Phase 40 drives the AI until it shoots.
        case 610:
            if(GameScreen.phase == 0) {
                computeAim();
                // rotateSteps must start at 0 so that phase 40 computes the break rotation on its
                // first step.
                GameScreen.aimHistory[0] = 0;
                setAim(0, 0);
                GameScreen.rotateSteps = 0;
                updateAim();
                break;
            }
            if(GameScreen.phase == 10) {
                if(!GameScreen.autoSkip && GameScreen.matchType != 6) {
                    GameScreen.menuId = 21;
                    resetState();
                    adjustRow126(GameScreen.menuId);
                    GameScreen.setItems(-1, GameScreen.waitButtons, 10, true);
                    loadLevelObjects(-1, GameScreen.waitButtons, GameScreen.menuId);
                    break;
                }
                GameScreen.menuId = 9;
                resetState();
                adjustRow126(GameScreen.menuId);
                GameScreen.setItems(-1, GameScreen.pauseButtons, 10, true);
                loadLevelObjects(-1, GameScreen.pauseButtons, GameScreen.menuId);
                break;
            }
            // Leaving 610 ends one aim-assist turn.
            if(GameScreen.phase == 30) {
                // The decrement sits last in the &&, so it happens only on controller 0 turns with
                // shots left. Example: 3 assisted shots are used up by three such exits, which
                // then clear the assist.
                if(GameScreen.aimAssistShots > 0 && GameScreen.controllers[GameScreen.activeSlot] == 0 && --GameScreen.aimAssistShots == 0) {
                    GameScreen.aimAssistUsed = false;
                    clearAimAssist();
                }
                break;
            }
            // The AI runs each tick through updateAi until aiDone reports true; after that,
            // aiAngle -1 means no shot was found.
            if(GameScreen.phase == 40) {
                // After updateAi, and after a normal AI shot, the HUD and skipShot below still run
                // on the same tick.
                if(!aiDone()) {
                    updateAi();
                } else if(GameScreen.aiAngle != -1) {
                    GameScreen.cueActive = true;
                    GameScreen.cameraFollow = true;
                    GameScreen.rerackOffer = false;
                    // On a break shot the AI's turn is animated over 32 ticks. Any other shot is
                    // applied and fired at once.
                    if(GameScreen.breakShot) {
                        if(GameScreen.rotateSteps == 0) {
                            GameScreen.applyAiShot(GameScreen.aiAngle);
                            int diff;
                            // angleStep is 1/32 of the gap between baseY and targetAngle, signed
                            // toward the target. Example: baseY 4096 and target 6144 give a step
                            // of 64.
                            GameScreen.angleStep = ((diff = GameScreen.targetAngle - GameScreen.baseY) < 0 ? -diff : diff) / 32;
                            if(GameScreen.baseY > GameScreen.targetAngle)
                                GameScreen.angleStep = -GameScreen.angleStep;
                        }
                        // After 32 steps, baseY is snapped to targetAngle to absorb the integer
                        // remainder. Example: a gap of 2050 moves 2048 in steps and the snap adds
                        // the last 2. The shot then goes to 540.
                        if(GameScreen.rotateSteps == 32) {
                            GameScreen.baseY = GameScreen.targetAngle;
                        } else {
                            if((GameScreen.baseY += GameScreen.angleStep) < 0)
                                GameScreen.baseY += 16384;
                            else if(GameScreen.baseY > 16384)
                                GameScreen.baseY -= 16384;
                            GameScreen.needsRedraw = true;
                        }
                        if(GameScreen.rotateSteps != 32)
                            GameScreen.rotateSteps++;
                        else
                            GameScreen.goToScreen(540);
                    } else {
                        // A non-break AI shot applies aiAngle and goes straight to 540.
                        GameScreen.applyAiShot(GameScreen.aiAngle);
                        GameScreen.goToScreen(540);
                    }
                } else if(GameScreen.freeBall) {
                    if(GameScreen.gameType == 6) {
                        GameScreen.showMessage(Engine.format(getLabel(593), new String[] {
                            getLabel(GameScreen.playerNameId)
                        }), 560);
                        break;
                    }
                    GameScreen.showMessage(Engine.format(getLabel(593), new String[] {
                        getLabel(234 + GameScreen.playerCharacters[GameScreen.activeSlot])
                    }), 560);
                    break;
                }
                // These lines run on every AI tick except the free-ball message tick.
                GameScreen.updateHud();
                if(GameScreen.selectedItem > -1) {
                    if(GameScreen.actionImages[GameScreen.selectedItem] == 32768) {
                        setSpriteVisibleRange(16);
                        break;
                    }
                    // Action 1 on a break shot skips the turning animation: the angle is set
                    // directly and the shot goes to 540. In every case skipRequested is set.
                    if(GameScreen.actionImages[GameScreen.selectedItem] == 1) {
                        if(GameScreen.breakShot) {
                            GameScreen.rotateSteps = 0;
                            GameScreen.applyAiShot(GameScreen.aiAngle);
                            GameScreen.baseY = GameScreen.targetAngle;
                            GameScreen.goToScreen(540);
                        }
                        GameScreen.skipRequested = true;
                    }
                }
                // skipShot is called on every tick that gets this far.
                skipShot();
            }
            break;

        // State 620 is the spin screen. On the first entry, except when coming from 513 or in game
        // type 5, phase 0 only sets spinIntroShown. Later, phase 0 hides rows 1, 4, 5 and 6 of
        // layout 49, resets the timers, shows the lesson text for stages 1 to 3 and sets
        // usingItem.
        case 620:
            if(GameScreen.phase == 0) {
                // The flag is set before the break, so the next entry does the full setup.
                if(!GameScreen.spinIntroShown && GameScreen.previousState != 513 && GameScreen.gameType != 5) {
                    GameScreen.spinIntroShown = true;
                    break;
                }
                setSpriteAttr(49, 6, 10, 0);
                setSpriteAttr(49, 5, 10, 0);
                setSpriteAttr(49, 4, 10, 0);
                setSpriteAttr(49, 1, 10, 0);
                GameScreen.animStep = 1;
                GameScreen.animTime = 0;
                GameScreen.redraw = true;
                GameScreen.spinTimer = 0;
                GameScreen.infoTimer = 0;
                GameScreen.closeTimer = 0;
                // Stage 1 shows its text only when the cue is not near (0, tableLength). Every
                // game type 5 entry then sets tutorialStep to 3.
                if(GameScreen.gameType == 5) {
                    if(GameScreen.stageIndex == 1 && !cueNear(0, Config.tableLength, Config.unit << 2))
                        GameScreen.showTutorialText(GameScreen.lessonTexts1[GameScreen.tutorialStep], -1);
                    else if(GameScreen.stageIndex == 2)
                        GameScreen.showTutorialText(GameScreen.lessonTexts2[GameScreen.tutorialStep], -1);
                    else if(GameScreen.stageIndex == 3)
                        GameScreen.showTutorialText(GameScreen.lessonTexts3[GameScreen.tutorialStep], -1);
                    GameScreen.tutorialStep = 3;
                }
                GameScreen.usingItem = true;
            }
            if(GameScreen.phase == 10) {
                GameScreen.menuId = 12;
                // The offset and mode are saved only when not coming back from help 513. Cancel
                // (action 3) then restores the values from before the spin screen, not from before
                // the help.
                if(GameScreen.previousState != 513) {
                    GameScreen.savedCameraOffset[0] = GameScreen.cameraOffset[0];
                    GameScreen.savedCameraOffset[1] = GameScreen.cameraOffset[1];
                    GameScreen.prevCameraMode = GameScreen.cameraMode;
                }
                GameScreen.loadPanel(12);
                GameScreen.loadPanel(52);
                GameScreen.loadPanel(53);
                adjustRow126(GameScreen.menuId);
                adjustRow126(52);
                adjustRow126(53);
                updateSpinMarker();
                // For slot 1, row 13 takes row 11's attribute 2.
                if(GameScreen.activeSlot == 1) {
                    int markerX = getSpriteAttr(GameScreen.menuId, 11, 2);
                    setSpriteAttr(GameScreen.menuId, 13, 2, markerX);
                }
                GameScreen.setItems(8, GameScreen.spinButtons, GameScreen.spinButtons.length, true);
                loadLevelObjects(8, GameScreen.spinButtons, GameScreen.menuId);
                updateSpinMarker();
                if(GameScreen.gameType == 5)
                    updateTutorialMarkers();
                if(GameScreen.challengeShot)
                    setupChallenge();
                // tutorialPhase 2, set by action 3 in state 520, reveals the next hint row: 25 for
                // gameMode 14 and 30 for gameMode 17. It also disables buttons 0, 9, and 8 or 10.
                if(GameScreen.tutorialPhase == 2) {
                    if(GameScreen.gameMode == 14) {
                        GameScreen.setButtonEnabled(12, 0, false);
                        GameScreen.setButtonEnabled(12, 8, false);
                        GameScreen.setButtonEnabled(12, 9, false);
                        GameScreen.setGroupVisible(66, 0, 31, false);
                        GameScreen.setItemVisible(66, 22, false);
                        GameScreen.setItemVisible(66, 23, false);
                        GameScreen.setItemVisible(66, 24, false);
                        GameScreen.setItemVisible(66, 25, true);
                        GameScreen.setItemVisible(66, 26, false);
                        break;
                    }
                    if(GameScreen.gameMode == 17) {
                        GameScreen.setButtonEnabled(12, 0, false);
                        GameScreen.setButtonEnabled(12, 10, false);
                        GameScreen.setButtonEnabled(12, 9, false);
                        GameScreen.setGroupVisible(66, 0, 31, false);
                        GameScreen.setItemVisible(66, 27, false);
                        GameScreen.setItemVisible(66, 28, false);
                        GameScreen.setItemVisible(66, 29, false);
                        GameScreen.setItemVisible(66, 30, true);
                        GameScreen.setItemVisible(66, 31, false);
                    }
                }
                break;
            }
            if(GameScreen.phase == 30) {
                GameScreen.spinTimer = 0;
                GameScreen.infoTimer = 0;
                GameScreen.closeTimer = 0;
                hideHelp();
                break;
            }
            // Phase 40 runs the tutorial spin update first, then the challenge handler or the
            // normal spin controls.
            if(GameScreen.phase == 40) {
                if(GameScreen.gameType == 5)
                    updateTutorialSpin();
                // For game type 4 challenge shots, rows 4 to 7 get attribute 11 set to -1 in
                // camera mode 2 and 0 otherwise. updateChallengeSpin replaces the rest.
                if(GameScreen.gameType == 4 && GameScreen.challengeShot) {
                    int visibility = GameScreen.cameraMode == 2 ? -1 : 0;
                    for(int row = 4; row < 8; row++)
                        setSpriteAttr(GameScreen.menuId, row, 11, visibility);
                    updateChallengeSpin();
                    break;
                }
                // HUD polling runs only while closeTimer is 0 or exactly 3500.
                if(GameScreen.closeTimer == 0 || GameScreen.closeTimer == 3500)
                    GameScreen.updateHud();
                if(GameScreen.matchType == 6 && GameScreen.elapsedTime >= GameScreen.matchDuration) {
                    GameScreen.timerRunning = false;
                    GameScreen.resultFlags |= 0x10;
                    GameScreen.finishMatch();
                    GameScreen.goToScreen(580);
                    break;
                }
                // spinTimer and infoTimer only count down while positive.
                if(GameScreen.spinTimer > 0)
                    GameScreen.spinTimer -= Engine.frameLength;
                if(GameScreen.infoTimer > 0)
                    GameScreen.infoTimer -= Engine.frameLength;
                // When closeTimer runs out, help is hidden and, unless it has been shown already,
                // the spin hint appears.
                if(GameScreen.closeTimer > 0 && (GameScreen.closeTimer -= Engine.frameLength) <= 0) {
                    hideHelp();
                    if(!GameScreen.spinHintShown)
                        showSpinHint();
                }
                // Outside camera mode 2, one key group moves the spin by one Config.unit per tick.
                // The order is 8/1 (y down), 14/2 (y up), 10/3 (x down) and 12/4 (x up).
                if(GameScreen.cameraMode != 2) {
                    if(!Engine.isKeyDown(8) && !Engine.isKeyDown(1)) {
                        if(!Engine.isKeyDown(14) && !Engine.isKeyDown(2)) {
                            if(!Engine.isKeyDown(10) && !Engine.isKeyDown(3)) {
                                if(!Engine.isKeyDown(12) && !Engine.isKeyDown(4)) {
                                    // With no key held, gameMode 14 turns an earlier move
                                    // (aimDirection 1) into text 3214 and gameMode 15. So the
                                    // lesson moves on after the keys are released.
                                    if(GameScreen.aimDirection == 1 && GameScreen.gameMode == 14) {
                                        GameScreen.aimDirection = 0;
                                        GameScreen.showTutorialText(3214, -1);
                                        GameScreen.gameMode = 15;
                                    }
                                } else {
                                    if(GameScreen.gameMode == 14)
                                        GameScreen.aimDirection = 1;
                                    moveSpin(Config.unit, 0);
                                    // The marker, row 2 of layout 12, is drawn at the camera
                                    // offset shifted down by FixedPoint.shift plus (280, 190).
                                    setSpriteAttr(12, 2, 2, (GameScreen.cameraOffset[0] >> FixedPoint.shift) + 280);
                                    setSpriteAttr(12, 2, 3, (GameScreen.cameraOffset[1] >> FixedPoint.shift) + 190);
                                    GameScreen.redraw = true;
                                }
                            } else {
                                if(GameScreen.gameMode == 14)
                                    GameScreen.aimDirection = 1;
                                moveSpin(-Config.unit, 0);
                                setSpriteAttr(12, 2, 2, (GameScreen.cameraOffset[0] >> FixedPoint.shift) + 280);
                                setSpriteAttr(12, 2, 3, (GameScreen.cameraOffset[1] >> FixedPoint.shift) + 190);
                                GameScreen.redraw = true;
                            }
                        } else {
                            if(GameScreen.gameMode == 14)
                                GameScreen.aimDirection = 1;
                            moveSpin(0, Config.unit);
                            setSpriteAttr(12, 2, 2, (GameScreen.cameraOffset[0] >> FixedPoint.shift) + 280);
                            setSpriteAttr(12, 2, 3, (GameScreen.cameraOffset[1] >> FixedPoint.shift) + 190);
                            GameScreen.redraw = true;
                        }
                    } else {
                        if(GameScreen.gameMode == 14)
                            GameScreen.aimDirection = 1;
                        moveSpin(0, -Config.unit);
                        setSpriteAttr(12, 2, 2, (GameScreen.cameraOffset[0] >> FixedPoint.shift) + 280);
                        setSpriteAttr(12, 2, 3, (GameScreen.cameraOffset[1] >> FixedPoint.shift) + 190);
                        GameScreen.redraw = true;
                    }
                }
                // Camera modes switch by item 179 (mode 1), 177 (mode 0) or 186 (mode 2). Key 16
                // cycles 0 to 2 to 1 to 0. Each switch centres the offset, refreshes the sprites,
                // clears the selection and sets spinTimer to 3500.
                if(GameScreen.cameraMode != 1 && (GameScreen.selectedItem >= 0 && GameScreen.actionImages[GameScreen.selectedItem] == 179 || GameScreen.cameraMode == 2 && Engine.isKeyPressed(16))) {
                    // A tutorial at phase 3 refuses the switch that would leave its taught mode:
                    // gameMode 17 refuses mode 1 here, and gameMode 14 refuses mode 0 below. These
                    // returns also skip the shot clock.
                    if(GameScreen.gameMode == 17 && GameScreen.tutorialPhase == 3)
                        return;
                    GameScreen.cameraMode = 1;
                    GameScreen.savedCameraMode = 1;
                    if(GameScreen.gameMode == 14) {
                        GameScreen.tutorialPhase = 3;
                        GameScreen.setGroupVisible(66, 0, 31, false);
                        GameScreen.setItemVisible(66, 22, false);
                        GameScreen.setItemVisible(66, 23, false);
                        GameScreen.setItemVisible(66, 24, false);
                        GameScreen.setItemVisible(66, 25, false);
                        GameScreen.setItemVisible(66, 26, true);
                    }
                    GameScreen.cameraOffset[0] = 0;
                    GameScreen.cameraOffset[1] = 0;
                    updateSpinMarker();
                    GameScreen.needsRedraw = true;
                    Sprite2.refreshAll();
                    GameScreen.redraw = true;
                    GameScreen.selectedItem = -1;
                    GameScreen.spinTimer = 3500;
                    if(GameScreen.gameType == 5)
                        updateTutorialMarkers();
                } else if(GameScreen.cameraMode != 0 && (GameScreen.selectedItem >= 0 && GameScreen.actionImages[GameScreen.selectedItem] == 177 || GameScreen.cameraMode == 1 && Engine.isKeyPressed(16))) {
                    // gameMode 14 at tutorialPhase 3 cannot go back to mode 0.
                    if(GameScreen.gameMode == 14 && GameScreen.tutorialPhase == 3)
                        return;
                    GameScreen.cameraMode = 0;
                    GameScreen.cameraOffset[0] = 0;
                    GameScreen.cameraOffset[1] = 0;
                    updateSpinMarker();
                    GameScreen.needsRedraw = true;
                    Sprite2.refreshAll();
                    GameScreen.redraw = true;
                    GameScreen.selectedItem = -1;
                    GameScreen.spinTimer = 3500;
                } else if(GameScreen.cameraMode != 2 && (GameScreen.selectedItem >= 0 && GameScreen.actionImages[GameScreen.selectedItem] == 186 || GameScreen.cameraMode == 0 && Engine.isKeyPressed(16))) {
                    GameScreen.cameraMode = 2;
                    if(GameScreen.gameMode == 17) {
                        GameScreen.savedCameraMode = GameScreen.cameraMode;
                        GameScreen.tutorialPhase = 3;
                        GameScreen.setGroupVisible(66, 0, 31, false);
                        GameScreen.setItemVisible(66, 27, false);
                        GameScreen.setItemVisible(66, 28, false);
                        GameScreen.setItemVisible(66, 29, false);
                        GameScreen.setItemVisible(66, 30, false);
                        GameScreen.setItemVisible(66, 31, true);
                    }
                    GameScreen.cameraOffset[0] = 0;
                    GameScreen.cameraOffset[1] = 0;
                    updateSpinMarker();
                    GameScreen.needsRedraw = true;
                    Sprite2.refreshAll();
                    GameScreen.redraw = true;
                    GameScreen.selectedItem = -1;
                    // Mode 2 in match type 1 sets spinTimer to 0 until the spin hint has been
                    // shown, and to 3500 after that.
                    if(GameScreen.matchType == 1 && !GameScreen.spinHintShown)
                        GameScreen.spinTimer = 0;
                    else
                        GameScreen.spinTimer = 3500;
                    if(GameScreen.gameType == 5)
                        updateTutorialMarkers();
                } else if(GameScreen.selectedItem >= 0 && GameScreen.actionImages[GameScreen.selectedItem] == 32768) {
                    setSpriteVisibleRange(16);
                } else if(GameScreen.selectedItem >= 0 && GameScreen.actionImages[GameScreen.selectedItem] == 2) {
                    returnToPrevious();
                    if(GameScreen.gameType == 5 && GameScreen.stageIndex == 2 && GameScreen.tutorialStep == 3) {
                        GameScreen.showTutorialText(GameScreen.lessonTexts2[GameScreen.tutorialStep], -1);
                        GameScreen.tutorialStep = 4;
                    }
                } else if(GameScreen.selectedItem >= 0 && GameScreen.actionImages[GameScreen.selectedItem] == 3) {
                    // Action 3 restores the offset and mode saved in phase 10 before returning,
                    // undoing the changes.
                    GameScreen.cameraOffset[0] = GameScreen.savedCameraOffset[0];
                    GameScreen.cameraOffset[1] = GameScreen.savedCameraOffset[1];
                    GameScreen.cameraMode = GameScreen.prevCameraMode;
                    GameScreen.needsRedraw = true;
                    returnToPrevious();
                } else if(GameScreen.selectedItem >= 0 && GameScreen.actionImages[GameScreen.selectedItem] == 68) {
                    GameScreen.infoTimer = 3500;
                    GameScreen.selectedItem = -1;
                    GameScreen.redraw = true;
                } else if(GameScreen.selectedItem >= 0) {
                    GameScreen.selectedItem = -1;
                    GameScreen.redraw = true;
                }
                boolean[] enabled = new boolean[GameScreen.spinButtons.length];
                for(int k = 0; k < GameScreen.spinButtons.length; k++)
                    enabled[k] = true;
            }
            break;

        // Phase 40 of state 640 forwards to 650 at once.
        case 640:
            if(GameScreen.phase != 0) {
                if(GameScreen.phase == 10) {
                    GameScreen.setItems(-1, GameScreen.emptyButtons, GameScreen.emptyButtons.length, true);
                    break;
                }
                if(GameScreen.phase == 40)
                    GameScreen.goToScreen(650);
            }
            break;

        // State 650 routes by game type: 5 goes to 800, 4 to 810, and types other than 3 and 6 to
        // 505. Game types 3 and 6 resume play directly.
        case 650:
            if(GameScreen.phase == 0) {
                if(GameScreen.gameType == 5) {
                    GameScreen.goToScreen(800);
                    break;
                }
                if(GameScreen.gameType == 4) {
                    GameScreen.goToScreen(810);
                    break;
                }
                if(GameScreen.gameType != 3 && GameScreen.gameType != 6) {
                    GameScreen.goToScreen(505);
                    break;
                }
                resumePlay();
            }
            break;

        // State 660 hands the turn to the other player. Phase 0 sets the swap direction and starts
        // its timer. Phase 10 shows pause menu 9. Phase 40 runs the swap animation and then
        // resumes play. Phase 30 decides who breaks next.
        case 660:
            if(GameScreen.phase == 0) {
                if(GameScreen.activeSlot == 0)
                    GameScreen.swapDirection = 1;
                else
                    GameScreen.swapDirection = -1;
                // swapStart uses the wall clock in milliseconds; phase 40 compares against it to
                // bound the animation at 1000.
                GameScreen.swapStart = System.currentTimeMillis();
                GameScreen.playSound(59);
                GameScreen.resultDelayTimer = 1000;
                break;
            }
            if(GameScreen.phase == 10) {
                GameScreen.menuId = 9;
                resetState();
                adjustRow126(GameScreen.menuId);
                GameScreen.setItems(-1, GameScreen.pauseButtons, 10, true);
                layoutMenu(-1, GameScreen.menuId, 0, -1, 0, 3);
                break;
            }
            if(GameScreen.phase == 40) {
                // With vibration on, phase 40 does nothing until resultDelayTimer runs out, and
                // the return also skips the shot clock.
                if(GameScreen.vibrationOn && GameScreen.resultDelayTimer > 0)
                    return;
                GameScreen.updateHud();
                if(GameScreen.selectedItem > -1) {
                    // A selection sets swapStart to -(swapNow - swapStart). swapNow minus that
                    // value is far above 1000, so the animation ends on the next check.
                    GameScreen.swapStart = -(GameScreen.swapNow - GameScreen.swapStart);
                    if(GameScreen.actionImages[GameScreen.selectedItem] == 32768) {
                        setSpriteVisibleRange(16);
                        break;
                    }
                }
                if(GameScreen.swapDirection != 0) {
                    int offset = 0;
                    // The animation runs while at most 1000 ms have passed and overlayOffset is
                    // not yet 4. After that, swapDirection is cleared and play resumes.
                    if((GameScreen.swapNow = System.currentTimeMillis()) - GameScreen.swapStart <= 1000L && (GameScreen.swapDirection != 1 || GameScreen.overlayOffset != 4) && (GameScreen.swapDirection != -1 || GameScreen.overlayOffset != 4)) {
                        int elapsed = (int)(GameScreen.swapNow - GameScreen.swapStart);
                        if(GameScreen.swapDirection == 1)
                            offset = 4 - (0 * Engine.sin(elapsed * FixedPoint.fullTurn / 1000) + 8192 >> 14);
                        else
                            offset = 4 + (0 * Engine.sin(elapsed * FixedPoint.fullTurn / 1000) + 8192 >> 14);
                    } else {
                        if(GameScreen.swapDirection == 1)
                            offset = 4;
                        else if(GameScreen.swapDirection == -1)
                            offset = 4;
                        GameScreen.swapDirection = 0;
                        resumePlay();
                    }
                    // overlayOffset is the same shift that state 508 applies to rows 0 and 1 of
                    // layout 55.
                    GameScreen.overlayOffset = offset;
                }
                break;
            }
            if(GameScreen.phase == 30) {
                GameScreen.swapDirection = 0;
                // ruleVariant 3 with bit 0x20 gives the break to the fixed slot, as in state 500:
                // slot 0 for game type 3, slot 1 otherwise. In all other cases the slot now active
                // breaks.
                if(GameScreen.ruleVariant == 3 && (GameScreen.resultFlags & 0x20) != 0) {
                    if(GameScreen.gameType == 3) {
                        GameScreen.breakingPlayer = 0;
                        GameScreen.activeSlot = 0;
                    } else {
                        GameScreen.breakingPlayer = 1;
                        GameScreen.activeSlot = 1;
                    }
                } else {
                    GameScreen.breakingPlayer = GameScreen.activeSlot;
                }
                // Bit 2 is cleared after it has triggered the swap, so state 560 does not send the
                // game here again.
                resetCounters();
                GameScreen.resultFlags &= ~2;
            }
            break;

        // State 670 is the post-match choice on menu 34. Action 6 retries and action 7 leaves. Any
        // other selection unloads panel 50 and calls setSpriteVisibleRange(16).
        case 670:
            if(GameScreen.phase == 10) {
                GameScreen.loadPanel(34);
                GameScreen.menuId = 34;
                resetState();
                adjustRow126(GameScreen.menuId);
                GameScreen.setItems(-1, GameScreen.choiceButtons, 10, true);
                loadLevelObjects(-1, GameScreen.choiceButtons, GameScreen.menuId);
                GameScreen.focusIndex = 0;
                break;
            }
            if(GameScreen.phase == 40) {
                GameScreen.updateHud();
                GameScreen.confirmShown = true;
                if(GameScreen.selectedItem > -1) {
                    // A retry restarts from 500 only for game types 4 and 5. rematch is set either
                    // way, so the next 500 jumps to 510.
                    if(GameScreen.actionImages[GameScreen.selectedItem] == 6) {
                        if(GameScreen.gameType != 4) {
                            if(GameScreen.gameType == 5) {
                                // For game type 5 the retry sets tutorialStep to 1 for stage 0 and
                                // 4 otherwise. State 500 then steps it back by one to pick the
                                // lesson text.
                                GameScreen.vibrate(600);
                                GameScreen.retrying = true;
                                if(GameScreen.stageIndex == 0)
                                    GameScreen.tutorialStep = 1;
                                else
                                    GameScreen.tutorialStep = 4;
                                GameScreen.unloadPanel(50);
                                GameScreen.goToScreen(500);
                            }
                        } else {
                            GameScreen.unloadPanel(50);
                            GameScreen.goToScreen(500);
                        }
                        GameScreen.rematch = true;
                        break;
                    }
                    // Leaving game type 5 sets the step back to 3 for stages 0 and 4 and to 4
                    // otherwise, and ends the encounter. Other game types fade to menu 27 with
                    // newlyCompleted cleared.
                    if(GameScreen.actionImages[GameScreen.selectedItem] == 7) {
                        if(GameScreen.gameType == 5) {
                            GameScreen.retrying = true;
                            GameScreen.encounterActive = false;
                            if(GameScreen.stageIndex != 0 && GameScreen.stageIndex != 4)
                                GameScreen.tutorialStep = 4;
                            else
                                GameScreen.tutorialStep = 3;
                            // On first launch the extra question in 671 is asked once, and
                            // firstLaunch is cleared before going there.
                            if(GameScreen.firstLaunch) {
                                GameScreen.firstLaunch = false;
                                GameScreen.goToScreen(671);
                                return;
                            }
                            GameScreen.targetMenu = 26;
                        } else {
                            GameScreen.targetMenu = 27;
                            GameScreen.newlyCompleted = false;
                        }
                        GameScreen.unloadPanel(50);
                        GameScreen.transition = GameScreen.fadeTransition;
                        setSpriteVisibleRange(4);
                        break;
                    }
                    // Any selection other than 6 or 7 also unloads panel 50.
                    GameScreen.unloadPanel(50);
                    setSpriteVisibleRange(16);
                }
            }
            break;

        // State 671 is a yes/no question on menu 44, titled with label 657. Both answers fade to
        // menu 6.
        case 671:
            if(GameScreen.phase == 10) {
                GameScreen.titleText = getLabel(657);
                GameScreen.menuId = 44;
                resetState();
                adjustRow126(GameScreen.menuId);
                GameScreen.setItems(-1, GameScreen.yesNoButtons, 10, true);
                loadLevelObjects(-1, GameScreen.yesNoButtons, GameScreen.menuId);
                break;
            }
            if(GameScreen.phase == 40) {
                GameScreen.updateHud();
                GameScreen.confirmShown = false;
                if(GameScreen.selectedItem > -1) {
                    if(GameScreen.actionImages[GameScreen.selectedItem] == 6) {
                        // Yes sets inventory[0] to 2, gold to 0 and gameMode 11; no sets gameMode
                        // 5. Each is followed by refreshTimingState.
                        GameScreen.inventory[0] = 2;
                        GameScreen.gold = 0;
                        GameScreen.targetMenu = 6;
                        GameScreen.gameMode = 11;
                        refreshTimingState();
                    } else if(GameScreen.actionImages[GameScreen.selectedItem] == 7) {
                        GameScreen.targetMenu = 6;
                        GameScreen.gameMode = 5;
                        refreshTimingState();
                    }
                    GameScreen.transition = GameScreen.fadeTransition;
                    setSpriteVisibleRange(4);
                }
                if(Engine.isKeyPressed(19) && GameScreen.currentState != 671) {
                    GameScreen.targetMenu = 6;
                    GameScreen.transition = GameScreen.fadeTransition;
                    setSpriteVisibleRange(4);
                }
            }
            break;

        // State 680 is a choice on menu 35: action 6 restarts the match, and 7 or key 19 go back
        // to 500.
        case 680:
            if(GameScreen.phase == 10) {
                GameScreen.menuId = 35;
                resetState();
                adjustRow126(GameScreen.menuId);
                GameScreen.setItems(-1, GameScreen.choiceButtons, 10, true);
                loadLevelObjects(-1, GameScreen.choiceButtons, GameScreen.menuId);
                break;
            }
            if(GameScreen.phase == 40) {
                GameScreen.updateHud();
                GameScreen.confirmShown = false;
                if(GameScreen.selectedItem > -1) {
                    // Any other selection calls setSpriteVisibleRange(16).
                    if(GameScreen.actionImages[GameScreen.selectedItem] == 6)
                        restartMatch();
                    else if(GameScreen.actionImages[GameScreen.selectedItem] == 7)
                        GameScreen.goToScreen(500);
                    else
                        setSpriteVisibleRange(16);
                }
                if(Engine.isKeyPressed(19))
                    GameScreen.goToScreen(500);
            }
            break;

        // State 720 lets a controller -1 player pick groups on menu 20. Game type 3 names the
        // active player with label 308; others use label 307.
        case 720:
            if(GameScreen.phase == 10) {
                if(GameScreen.gameType == 3) {
                    String name = getLabel(248 + GameScreen.playerCharacters[GameScreen.activeSlot]);
                    GameScreen.leftText = Engine.format(getLabel(308), new String[] {
                        name
                    });
                } else {
                    GameScreen.leftText = getLabel(307);
                }
                GameScreen.menuId = 20;
                adjustRow126(20);
                GameScreen.setItems(-1, GameScreen.groupButtons, GameScreen.groupButtons.length, true);
                loadLevelObjects(-1, GameScreen.groupButtons, GameScreen.menuId);
                GameScreen.helpOpen = false;
                GameScreen.animTime = 0;
                // Focus starts on the 309 button.
                GameScreen.focusIndex = GameScreen.indexOf(GameScreen.groupButtons, 309);
                break;
            }
            if(GameScreen.phase == 40) {
                // While help is open, HUD polling stops; helpOpen is cleared again each time phase
                // 10 rebuilds the menu.
                if(!GameScreen.helpOpen)
                    GameScreen.updateHud();
                if(GameScreen.selectedItem > -1) {
                    // 309 passes (1, 0) and 310 passes (0, 1) to assignGroups with true, then play
                    // resumes. 616 opens help.
                    if(GameScreen.actionImages[GameScreen.selectedItem] == 309) {
                        assignGroups(1, 0, true);
                        resumePlay();
                    } else if(GameScreen.actionImages[GameScreen.selectedItem] == 310) {
                        assignGroups(0, 1, true);
                        resumePlay();
                    } else if(GameScreen.actionImages[GameScreen.selectedItem] == 616) {
                        GameScreen.helpOpen = true;
                        showHelp();
                    } else if(GameScreen.actionImages[GameScreen.selectedItem] == 32768) {
                        setSpriteVisibleRange(16);
                    }
                    GameScreen.selectedItem = -1;
                }
            }
            break;

        // State 730 offers a push-out (menu 17) or a rerack (menu 18).
        case 730:
            if(GameScreen.phase == 10) {
                // When bit 2 is already set, the turn is passing anyway, so the game goes straight
                // to the swap in 660.
                if((GameScreen.resultFlags & 2) != 0) {
                    GameScreen.goToScreen(660);
                    break;
                }
                // pushOut picks which of the two menus is built; both use pushOutButtons.
                if(GameScreen.pushOut)
                    GameScreen.menuId = 17;
                else
                    GameScreen.menuId = 18;
                adjustRow126(GameScreen.menuId);
                GameScreen.setItems(-1, GameScreen.pushOutButtons, GameScreen.pushOutButtons.length, true);
                loadLevelObjects(-1, GameScreen.pushOutButtons, GameScreen.menuId);
                GameScreen.helpOpen = false;
                GameScreen.animTime = 0;
                GameScreen.focusIndex = 0;
                break;
            }
            if(GameScreen.phase == 40) {
                if(!GameScreen.helpOpen)
                    GameScreen.updateHud();
                GameScreen.confirmShown = false;
                if(GameScreen.selectedItem > -1) {
                    // Accepting a push-out turns pushOut into pushOutTaken. Accepting a rerack
                    // clears the offer. Either way play resumes.
                    if(GameScreen.actionImages[GameScreen.selectedItem] == 6) {
                        if(GameScreen.pushOut) {
                            GameScreen.pushOut = false;
                            GameScreen.pushOutTaken = true;
                        } else {
                            GameScreen.rerackOffer = false;
                            GameScreen.pushOutTaken = false;
                        }
                        resumePlay();
                    } else if(GameScreen.actionImages[GameScreen.selectedItem] == 7) {
                        if(!GameScreen.pushOut) {
                            GameScreen.rerackOffer = false;
                            GameScreen.pushOutTaken = false;
                            endTurn();
                            GameScreen.goToScreen(660);
                            break;
                        }
                        GameScreen.pushOut = false;
                        GameScreen.pushOutTaken = false;
                        resumePlay();
                    } else if(GameScreen.actionImages[GameScreen.selectedItem] == 616) {
                        GameScreen.helpOpen = true;
                        showHelp();
                    } else if(GameScreen.actionImages[GameScreen.selectedItem] == 32768) {
                        setSpriteVisibleRange(16);
                    }
                    GameScreen.selectedItem = -1;
                }
            }
            break;

        // State 735 tallies frames. Phase 0 compares currentLap with defensePower and pays rewards
        // as in 440. Phase 10 builds summary menu 64. Phase 40 decides on the next state.
        case 735:
            if(GameScreen.phase == 0) {
                // roundCounter 10001 stops state 440 from detouring here again.
                GameScreen.roundCounter = 10001;
                // (x &= ~0x10) & ~8 clears both end bits, so only the new result stands. Example:
                // 0x19 becomes 0x01.
                GameScreen.resultFlags = (GameScreen.resultFlags &= ~0x10) & ~8;
                boolean won = false;
                // A higher currentLap gives winner 0 and bit 0x10. A higher defensePower gives
                // winner 1 and bit 8. Equal values give winner -1.
                if(GameScreen.defensePower < GameScreen.currentLap) {
                    GameScreen.resultFlags |= 0x10;
                    GameScreen.winner = 0;
                    won = true;
                } else if(GameScreen.defensePower > GameScreen.currentLap) {
                    GameScreen.resultFlags |= 8;
                    GameScreen.winner = 1;
                } else {
                    GameScreen.winner = -1;
                }
                // This opponent, cup and challenge bookkeeping matches state 440's. Here it does
                // not require the winner to be the active slot or to have controller entry -1.
                if(won && (GameScreen.gameType == 6 || GameScreen.gameType == 2 && GameScreen.tournamentMode && GameScreen.tournamentRound == GameScreen.tournamentRounds - 1)) {
                    GameScreen.firstWin = GameScreen.opponentsBeaten[GameScreen.opponentIndex] == 0;
                    GameScreen.opponentsBeaten[GameScreen.opponentIndex] = 1;
                    if(GameScreen.cupsWon[GameScreen.cupIndex] == 0 && GameScreen.firstWin && countPrimarySlots() == 4)
                        GameScreen.cupsWon[GameScreen.cupIndex] = 1;
                    if(GameScreen.challengeActive || GameScreen.eventActive) {
                        if(GameScreen.challengeResults[GameScreen.worldIndex][GameScreen.challengeIndex] != -1)
                            GameScreen.scores[0] += GameScreen.replayRewards[GameScreen.challengeIndex];
                        else
                            GameScreen.scores[0] += GameScreen.firstRewards[GameScreen.challengeIndex];
                        if(GameScreen.challengeActive && GameScreen.challengeResults[GameScreen.worldIndex][GameScreen.challengeIndex] == 1) {
                            GameScreen.worldComplete[GameScreen.worldIndex] = 1;
                            if(GameScreen.isItemAvailable(101 + GameScreen.worldIndex))
                                GameScreen.markItemOwned(GameScreen.worldIndex);
                        }
                        if(GameScreen.challengeResults[GameScreen.worldIndex][GameScreen.challengeIndex] == -1) {
                            if(GameScreen.challengeActive)
                                GameScreen.challengesDone++;
                            GameScreen.challengeResults[GameScreen.worldIndex][GameScreen.challengeIndex] = 1;
                        }
                    }
                }
                // A win adds the flat reward winRewards[0].
                if(won)
                    GameScreen.scores[0] += Config.winRewards[0];
                // accumulateScore is skipped on a tie; resetFlags still runs with the win flag.
                if(GameScreen.defensePower != GameScreen.currentLap)
                    accumulateScore(won);
                resetFlags(won);
                refreshTimingState();
                break;
            }
            // Names are chosen per game type as in state 509, before the frame and break lines are
            // added.
            if(GameScreen.phase == 10) {
                if(GameScreen.gameType == 0) {
                    GameScreen.leftText = getLabel(248 + GameScreen.hotseatPlayer1);
                    GameScreen.rightText = getLabel(248 + GameScreen.hotseatPlayer2);
                } else if(GameScreen.gameType == 3) {
                    GameScreen.leftText = getLabel(248 + GameScreen.teamPlayer1);
                    GameScreen.rightText = getLabel(248 + GameScreen.teamPlayer2);
                } else if(GameScreen.gameType == 6) {
                    GameScreen.leftText = getLabel(248 + GameScreen.playerId);
                    GameScreen.rightText = GameScreen.opponentName;
                } else {
                    GameScreen.leftText = getLabel(248 + GameScreen.playerId);
                    GameScreen.rightText = getLabel(248 + GameScreen.opponentId);
                }
                // Each side gets two more lines: frames with label 605 and breaks with label 606.
                GameScreen.leftText = GameScreen.leftText + "\n" + Engine.format(getLabel(605), new String[] {
                    Integer.toString(GameScreen.playerFrames)
                });
                GameScreen.leftText = GameScreen.leftText + "\n" + Engine.format(getLabel(606), new String[] {
                    Integer.toString(GameScreen.playerBreaks)
                });
                GameScreen.rightText = GameScreen.rightText + "\n" + Engine.format(getLabel(605), new String[] {
                    Integer.toString(GameScreen.opponentFrames)
                });
                GameScreen.rightText = GameScreen.rightText + "\n" + Engine.format(getLabel(606), new String[] {
                    Integer.toString(GameScreen.opponentBreaks)
                });
                GameScreen.menuId = 64;
                resetState();
                adjustRow126(GameScreen.menuId);
                GameScreen.setItems(-1, GameScreen.resultButtons, GameScreen.resultButtons.length, true);
                loadLevelObjects(-1, GameScreen.resultButtons, GameScreen.menuId);
                // The portrait for row 4 is always playerId. Row 5 follows the game type, and
                // outside challenges game type 6 also sets opponentFrame.
                if(!GameScreen.challengeActive) {
                    setSpriteAttr(GameScreen.menuId, 4, 6, GameScreen.playerId);
                    if(GameScreen.gameType == 6) {
                        setSpriteAttr(GameScreen.menuId, 5, 5, GameScreen.opponentFrame);
                        setSpriteAttr(GameScreen.menuId, 5, 6, GameScreen.opponentSkin);
                        break;
                    }
                    if(GameScreen.gameType == 0) {
                        setSpriteAttr(GameScreen.menuId, 5, 6, GameScreen.hotseatPlayer2);
                        break;
                    }
                    if(GameScreen.gameType == 3) {
                        setSpriteAttr(GameScreen.menuId, 5, 6, GameScreen.teamPlayer2);
                        break;
                    }
                    setSpriteAttr(GameScreen.menuId, 5, 6, GameScreen.opponentId);
                    break;
                }
                setSpriteAttr(GameScreen.menuId, 4, 6, GameScreen.playerId);
                if(GameScreen.gameType == 0) {
                    setSpriteAttr(GameScreen.menuId, 5, 6, GameScreen.hotseatPlayer2);
                    break;
                }
                if(GameScreen.gameType == 3) {
                    setSpriteAttr(GameScreen.menuId, 5, 6, GameScreen.teamPlayer2);
                    break;
                }
                setSpriteAttr(GameScreen.menuId, 5, 6, GameScreen.opponentId);
                break;
            }
            // Phase 40 vibrates on any selection before handling it.
            if(GameScreen.phase == 40) {
                GameScreen.updateHud();
                if(GameScreen.selectedItem > -1) {
                    // Vibration is not tied to vibrationOn here, unlike the bet confirm in 509.
                    GameScreen.vibrate(700);
                    if(GameScreen.actionImages[GameScreen.selectedItem] == 32768) {
                        setSpriteVisibleRange(16);
                        break;
                    }
                    // A currentLap lead goes to 440, and so does a defensePower lead.
                    if(GameScreen.defensePower < GameScreen.currentLap) {
                        GameScreen.goToScreen(440);
                        break;
                    }
                    // A tie clears the frame counters, the streak and the rack, then offers a
                    // rematch in 740.
                    if(GameScreen.defensePower == GameScreen.currentLap) {
                        GameScreen.currentLap = 0;
                        GameScreen.defensePower = 0;
                        GameScreen.opponentFrames = 0;
                        GameScreen.playerFrames = 0;
                        GameScreen.pottedTotal = 0;
                        GameScreen.streak = 0;
                        resetRack();
                        GameScreen.goToScreen(740);
                        break;
                    }
                    GameScreen.goToScreen(440);
                }
            }
            break;

        // State 740 is the rematch offer on menu 19. Action 6 needs at least minBet gold; without
        // it the game fades to menu 27.
        case 740:
            if(GameScreen.phase == 10) {
                GameScreen.menuId = 19;
                adjustRow126(19);
                GameScreen.setItems(-1, GameScreen.rematchButtons, GameScreen.rematchButtons.length, true);
                loadLevelObjects(-1, GameScreen.rematchButtons, GameScreen.menuId);
                GameScreen.focusIndex = 0;
                break;
            }
            if(GameScreen.phase == 40) {
                GameScreen.updateHud();
                GameScreen.confirmShown = true;
                if(GameScreen.selectedItem > -1) {
                    if(GameScreen.actionImages[GameScreen.selectedItem] == 6) {
                        // minBet is the value last set by state 509, 20.
                        if(GameScreen.gold < GameScreen.minBet) {
                            GameScreen.transition = GameScreen.fadeTransition;
                            GameScreen.targetMenu = 27;
                            setSpriteVisibleRange(4);
                        } else {
                            // A rematch clears the frame counters and sets resultFlags to exactly
                            // 1, then runs finishMatch. It calls goToScreen(660) and then, with
                            // rematch set, goToScreen(500).
                            GameScreen.opponentBreaks = 0;
                            GameScreen.playerBreaks = 0;
                            GameScreen.opponentFrames = 0;
                            GameScreen.playerFrames = 0;
                            GameScreen.currentLap = 0;
                            GameScreen.defensePower = 0;
                            GameScreen.resultFlags = 1;
                            GameScreen.finishMatch();
                            GameScreen.goToScreen(660);
                            GameScreen.rematch = true;
                            GameScreen.goToScreen(500);
                        }
                    } else if(GameScreen.actionImages[GameScreen.selectedItem] == 7) {
                        // Action 7 in match type 3 fades to menu 27 for game type 6 and to menu 6
                        // otherwise. Those paths break before the pause menu below.
                        if(GameScreen.matchType == 3) {
                            if(GameScreen.gameType != 3 && GameScreen.gameType != 0) {
                                if(GameScreen.gameType == 6) {
                                    GameScreen.targetMenu = 27;
                                    GameScreen.transition = GameScreen.fadeTransition;
                                    setSpriteVisibleRange(4);
                                    break;
                                }
                                GameScreen.targetMenu = 6;
                                GameScreen.transition = GameScreen.fadeTransition;
                                setSpriteVisibleRange(4);
                                break;
                            }
                            GameScreen.targetMenu = 6;
                            GameScreen.transition = GameScreen.fadeTransition;
                            setSpriteVisibleRange(4);
                            break;
                        }
                    } else if(GameScreen.actionImages[GameScreen.selectedItem] == 32768) {
                        setSpriteVisibleRange(16);
                    }
                    // Any selection that reaches here rebuilds pause menu 9.
                    GameScreen.menuId = 9;
                    resetState();
                    adjustRow126(GameScreen.menuId);
                    GameScreen.setItems(-1, GameScreen.pauseButtons, 10, true);
                    layoutMenu(-1, GameScreen.menuId, 0, -1, 0, 3);
                }
            }
            break;

        // State 760 asks whether to auto-skip, on menu 22.
        case 760:
            if(GameScreen.phase == 10) {
                GameScreen.menuId = 22;
                adjustRow126(22);
                GameScreen.setItems(-1, GameScreen.autoButtons, GameScreen.autoButtons.length, true);
                loadLevelObjects(-1, GameScreen.autoButtons, GameScreen.menuId);
                // drawPending freezes the match clocks at the top of run until a choice is made,
                // and the HUD is hidden meanwhile.
                GameScreen.drawPending = true;
                GameScreen.hudVisible = false;
                GameScreen.focusIndex = GameScreen.indexOf(GameScreen.yesNoButtons, 6);
                break;
            }
            if(GameScreen.phase == 40) {
                GameScreen.updateHud();
                GameScreen.confirmShown = false;
                if(GameScreen.selectedItem > -1) {
                    // Action 6 turns autoSkip on and anything else turns it off. autoSkipSaved
                    // follows the same value. Both paths clear drawPending and the skip request
                    // and go to 560.
                    if(GameScreen.actionImages[GameScreen.selectedItem] == 6) {
                        GameScreen.autoSkip = true;
                        GameScreen.autoSkipSaved = true;
                    } else {
                        GameScreen.autoSkip = false;
                        GameScreen.autoSkipSaved = false;
                    }
                    refreshTimingState();
                    GameScreen.skipRequested = false;
                    GameScreen.drawPending = false;
                    GameScreen.goToScreen(560);
                }
                // Key 19 counts as declining.
                if(Engine.isKeyPressed(19)) {
                    GameScreen.autoSkip = false;
                    GameScreen.autoSkipSaved = false;
                    refreshTimingState();
                    GameScreen.skipRequested = false;
                    GameScreen.drawPending = false;
                    GameScreen.goToScreen(560);
                }
                break;
            }
            // Leaving reloads the buttons that state 550 would use: pause menu 9 for auto-skipped
            // turns of non-(-1) controllers, wait menu 21 otherwise.
            if(GameScreen.phase == 30) {
                if(GameScreen.autoSkip && GameScreen.controllers[GameScreen.activeSlot] != -1) {
                    GameScreen.menuId = 9;
                    loadLevelObjects(-1, GameScreen.pauseButtons, GameScreen.menuId);
                    break;
                }
                GameScreen.menuId = 21;
                loadLevelObjects(-1, GameScreen.waitButtons, GameScreen.menuId);
            }
            break;

        // States not listed act only in phase 40, where they resume play.
        default:
            if(GameScreen.phase == 40)
                resumePlay();
            break;
        }

        // shot clock while a player is lining up a shot
        if((GameScreen.matchType != 6 && GameScreen.matchType != 9 && GameScreen.matchType != 7 && GameScreen.matchType != 3) && !GameScreen.encounterActive && (GameScreen.currentState == 510 || GameScreen.currentState == 520 || GameScreen.currentState == 530 || GameScreen.activeSlot == 1 || GameScreen.currentState == 620) && (GameScreen.currentState != 280)) {
            // The shot clock ticks outside match types 3, 6, 7 and 9 and outside encounters. It
            // ticks in states 510, 520, 530 and 620, and in any state while slot 1 is active,
            // except 280. It keeps counting down even after shotTimerOn is off.
            GameScreen.shotTimer -= Engine.frameLength;
            // Tutorial modes 19 to 21 keep the clock full on break shots.
            if((GameScreen.gameMode == 19 || GameScreen.gameMode == 20 || GameScreen.gameMode == 21) && GameScreen.breakShot)
                GameScreen.shotTimer = 90000;
            // The bar length is scaled as shotTimerMax * shotTimer / 90000. Example: a maximum of
            // 120 with 45000 left gives 60.
            setSpriteAttr(49, 21, 5, GameScreen.shotTimerMax * GameScreen.shotTimer / 90000);
            // When an armed clock runs out, the clock is hidden and disarmed, refilled to 90000,
            // and charging is stopped. Rows 21 and 44 of layout 49 go back to the default length.
            // shotTimerOn stays off until 510 or 520 arm it again, so this fires once per shot.
            if(GameScreen.shotTimer < 1 && GameScreen.shotTimerOn) {
                GameScreen.clockVisible = false;
                GameScreen.shotTimerOn = false;
                GameScreen.shotTimer = 90000;
                GameScreen.powerLevel = 0;
                GameScreen.charging = false;
                setSpriteAttr(49, 20, 10, 1);
                setSpriteAttr(49, 21, 5, GameScreen.shotTimerDefault);
                setSpriteAttr(49, 44, 5, GameScreen.shotTimerDefault);
                // The label is fetched before endTurn, and showTimeout receives it along with 590
                // and 945.
                String s1 = getLabel(945);
                endTurn();
                GameScreen.showTimeout(s1, 590, 945);
            }
        }
    }
}
