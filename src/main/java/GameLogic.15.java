/**
 * Holds the static turn logic that shares GameScreen's fields. It switches screen elements from
 * label flags and plays back a scripted demo shot: it turns the aim, sets the camera and moves the
 * target, all driven by a row of gridFive. It scores a player's shot into roundScores and
 * cellCounts, and builds the text label for an item. It also loads the stat table, and it runs the
 * computer player. loadLevelStats fills currentTiles and clears aimTargets, resetTurnState turns
 * those tiles into limits and rebuilds the targets, and the collect methods fill reachableMoves,
 * notes and secondaryMoves, testing each candidate with isReachable. pickTarget then makes a
 * weighted pick among the queued paths.
 */
public final class GameLogic extends GameScreen {

  /**
   * Each flag labelIdB to labelIdG maps to fixed elements of screen 122: B to element 5 alone, and
   * C to G to the pairs 12/23 up to 16/27. A zero flag passes false and any other value passes
   * true.
   */
  static void applyToggles() {
    if (labelIdB == 0) {
      switchScreen(122, 5, false);
    } else {
      switchScreen(122, 5, true);
    }
    if (labelIdC == 0) {
      switchScreen(122, 12, false);
      switchScreen(122, 23, false);
    } else {
      switchScreen(122, 12, true);
      switchScreen(122, 23, true);
    }
    if (labelIdD == 0) {
      switchScreen(122, 13, false);
      switchScreen(122, 24, false);
    } else {
      switchScreen(122, 13, true);
      switchScreen(122, 24, true);
    }
    if (labelIdE == 0) {
      switchScreen(122, 14, false);
      switchScreen(122, 25, false);
    } else {
      switchScreen(122, 14, true);
      switchScreen(122, 25, true);
    }
    if (labelIdF == 0) {
      switchScreen(122, 15, false);
      switchScreen(122, 26, false);
    } else {
      switchScreen(122, 15, true);
      switchScreen(122, 26, true);
    }
    if (labelIdG == 0) {
      switchScreen(122, 16, false);
      switchScreen(122, 27, false);
    } else {
      switchScreen(122, 16, true);
      switchScreen(122, 27, true);
    }
  }

  static void runGameScreen(int level) {
    // encounterActive is only ever set here, never cleared, so a later nonzero level leaves an
    // earlier true value in place.
    if (level == 0) {
      encounterActive = true;
    }
    menuState = 5;
    animOffset = level;
    coinCount = 7;
    nextState = 11;
    // Called last, so the buttons are rebuilt after menuState and nextState hold their new values.
    updateBottomButtons();
  }

  private static void startDemo() {
    if (demoLength > 0) {
      // dialogOpen marks demo playback, and processPlayerTurn uses it to go back to screen 500
      // instead of scoring the shot.
      dialogOpen = true;
      demoIndex = 0;
      goToScreen(500);
    } else {
      showMessage("No demo data for this shot.", 500);
    }
  }

  /**
   * Reads column i of the current demo row. Columns used: 0 the target aim angle, 1 the volume
   * limit, 2 the camera mode, 3 and 4 the target destination. demoIndex must stay below the row
   * count, because nothing here checks it.
   */
  private static int getDemoValue(int i) {
    return gridFive[demoIndex][i];
  }

  private static void checkDemoTimer() {
    int time = getDemoValue(1);
    // Once currentVolume reaches the row's limit it is clamped to exactly that value before moving
    // on to screen 540.
    if (currentVolume >= time) {
      currentVolume = time;
      goToScreen(540);
    }
  }

  private static void updateDemoWait() {
    // First phase: wait out stateTimer, then switch to the demo's camera mode and rebuild the
    // layout. The timer is reset to 800 so the second phase also starts with a full wait.
    if (cameraMode != getDemoValue(2)) {
      stateTimer -= lastDelta;
      if (stateTimer <= 0) {
        cameraMode = getDemoValue(2);
        stateTimer = 800;
        initLayout();
        needsRedraw2 = true;
      }
    } else {
      int[] pos = pointArrayFour;
      int destX = getDemoValue(3);
      int destY = getDemoValue(4);
      // Moves x fully into place before y, by at most 20 per frame through approach, passing the
      // change rather than the new position.
      if (destX != pos[0]) {
        moveTargetBy(ArrayUtil.approach(pos[0], destX, 20) - pos[0], 0);
      } else if (destY != pos[1]) {
        moveTargetBy(0, ArrayUtil.approach(pos[1], destY, 20) - pos[1]);
      } else {
        // Only after both coordinates match does the timer count down again, and when it runs out
        // the demo returns to the earlier state and refreshes with 530.
        stateTimer -= lastDelta;
        if (stateTimer <= 0) {
          popState();
          refreshSlots(530);
        }
      }
      // The sprite is placed at a fixed screen offset of 280 and 190 plus the integer part of the
      // fixed-point target position.
      setSpriteAttr(12, 2, 2, 280 + (pointArrayFour[0] >> ArrayUtil.fixedShift));
      setSpriteAttr(12, 2, 3, 190 + (pointArrayFour[1] >> ArrayUtil.fixedShift));
    }
    handleScreenInput(-1);
  }

  private static void updateDemoAim() {
    int diff;
    int v1;
    if (dialogOpen) {
      int targetBase = getDemoValue(0);
      int baseY = GameScreen.baseY;
      // While the aim is still turning, the method returns early and holds stateTimer at 800, so
      // the wait only starts once the aim has settled.
      if (baseY != targetBase) {
        GameScreen.baseY = ArrayUtil.approachAngle(baseY, targetBase, 20);
        diff = ArrayUtil.angleDelta(targetBase, baseY);
        v1 = diff < 0 ? -diff : diff;
        // Snaps to the target once it is within 120 angle units, so approachAngle does not have to
        // crawl the last small gap.
        if (v1 < 120) {
          GameScreen.baseY = targetBase;
        }
        headingStep = -1;
        headingDirty = true;
        stateTimer = 800;
        return;
      }
      if (stateTimer <= 0) {
        // A row with any camera mode or destination goes on to 620 to play those out; a row with
        // all three zero goes straight to 530.
        if (getDemoValue(2) != 0 || getDemoValue(3) != 0 || getDemoValue(4) != 0) {
          refreshSlots(620);
          stateTimer = 800;
        } else {
          refreshSlots(530);
        }
      }
      // The countdown is done after the check, so the first check after the aim settles always
      // sees 800.
      stateTimer -= lastDelta;
    }
  }

  private static void processPlayerTurn() {
    // Bit 8 of menuFlags confirms the shot and bit 0x10 is read as space; if neither is set, the
    // demo row advances instead.
    boolean right = (menuFlags & 8) != 0;
    boolean space = (menuFlags & 0x10) != 0;
    if (right || space) {
      if (dialogOpen) {
        dialogOpen = false;
        goToScreen(500);
      } else {
        if (right) {
          // pendingCount is added to, not reset here, so the bonus builds on any earlier value. In
          // mode 0, for example, a timestampTwo above timeC but not above timeB adds 2, and
          // anything above timeA adds nothing.
          if (timeMode == 0) {
            if (timestampTwo <= timeC) {
              pendingCount += 3;
            } else if (timestampTwo > timeC && timestampTwo <= timeB) {
              pendingCount += 2;
            } else if (timestampTwo > timeB && timestampTwo <= timeA) {
              pendingCount++;
            }
          } else if (timeMode == 1) {
            if (totalTargets <= sizeC) {
              pendingCount += 3;
            } else if (totalTargets > sizeC && totalTargets <= sizeB) {
              pendingCount += 2;
            } else if (totalTargets > sizeB && totalTargets <= sizeA) {
              pendingCount++;
            }
          } else if (timeMode == 3) {
            // Mode 3 maps hit types 0, 1 and 2 to bonuses of 1, 2 and 3, and any other type adds
            // nothing.
            int count = getHitType(enemySet);
            if (count == 0) {
              pendingCount++;
            } else if (count == 1) {
              pendingCount += 2;
            } else if (count == 2) {
              pendingCount += 3;
            }
          }
          // A value other than -1 means this cell already has a recorded result.
          if (cellCounts[activeMap][cursorIndex] != -1) {
            cellHit = true;
          }
          // With either flag set, the shot earns a single label value no matter what pendingCount
          // holds.
          if (flagFifteen || flagFourteen) {
            if (cellHit) {
              roundScores[0] += labelsB[cursorIndex];
            } else {
              roundScores[0] += labelsA[cursorIndex];
            }
          } else if (cellHit) {
            if (pendingCount != 0) {
              // For a cell stored as 1 with pendingCount 3, the first unit pays labelsB and the
              // other two pay labelsA: labelsB + 2*labelsA. A cell stored as 2 with pendingCount 3
              // pays labelsA + 2*labelsB instead.
              if (cellCounts[activeMap][cursorIndex] == 1) {
                roundScores[0] += labelsB[cursorIndex];
                if (pendingCount > 1) {
                  roundScores[0] += labelsA[cursorIndex] * (pendingCount - 1);
                }
              } else if (cellCounts[activeMap][cursorIndex] == 2) {
                if (pendingCount > 2) {
                  roundScores[0] += labelsA[cursorIndex];
                  roundScores[0] += labelsB[cursorIndex] * (pendingCount - 1);
                } else {
                  roundScores[0] += labelsB[cursorIndex] * pendingCount;
                }
              } else {
                roundScores[0] += labelsB[cursorIndex] * pendingCount;
              }
            }
          } else {
            roundScores[0] += labelsA[cursorIndex] * pendingCount;
          }
          // On the first result for a cell, pendingCount is stored (cast to byte) and a category
          // counter chosen by labelIdA goes up. Each counter then unlocks its achievement on
          // reaching its threshold, and the check runs on every new cell, not just when the count
          // crosses the threshold.
          if (cellCounts[activeMap][cursorIndex] == -1) {
            cellCounts[activeMap][cursorIndex] = (byte) (pendingCount);
            if (labelIdA == 2282) {
              levelTimer++;
            } else if (labelIdA == 2283) {
              bonusCount++;
            } else if (labelIdA == 2284) {
              levelSelect++;
            } else if (labelIdA == 2285) {
              energy++;
            } else if (labelIdA == 2286) {
              columnCount++;
            }
            if (bonusCount >= countTypeTwo) {
              unlockAchievement(1048);
            }
            if (columnCount >= countTypeFive) {
              unlockAchievement(1049);
            }
            if (levelTimer >= countTypeOne) {
              unlockAchievement(1050);
            }
            if (energy >= countTypeFour) {
              unlockAchievement(1051);
            }
            if (levelSelect >= countTypeThree) {
              unlockAchievement(1052);
            }
          } else if (cellCounts[activeMap][cursorIndex] < (byte) pendingCount) {
            cellCounts[activeMap][cursorIndex] = (byte) pendingCount;
          }
          goToScreen(440);
        } else {
          lastEventCode = 1;
          goToScreen(280);
        }
      }
    } else {
      // With no input, the demo row moves on until the last row and then stays there.
      if (demoIndex + 1 < demoLength) {
        demoIndex++;
      }
      processPendingInput();
    }
  }

  private static String getItemLabel(int i) {
    // Types 8 and 0 get fixed labels whatever the mode; 8 reuses the numbered format with a
    // literal "8".
    int kind = actorList[i].type;
    if (kind == 8) {
      return Engine.formatText(getLabel(2158), new String[]{"8"});
    }
    if (kind == 0) {
      return getLabel(2157);
    }
    if (fallbackMode == 0) {
      return Engine.formatText(getLabel(2158), new String[]{Integer.toString(kind)});
    }
    if (fallbackMode == 1) {
      // single stays true only if no other active actor, index 0 included, shares this type; it
      // picks between two label variants.
      boolean single = true;
      for (int j = 0; j < actorList.length; j++) {
        Sprite2 actor = actorList[j];
        if (j != i && actor.active) {
          if (actor.type == kind) {
            single = false;
          }
        }
      }
      if (kind == 6) {
        return getLabel(single ? 2341 : 2340);
      }
      if (kind == 16) {
        return getLabel(single ? 2164 : 2159);
      }
      if (kind == 17) {
        return getLabel(single ? 2165 : 2160);
      }
      if (kind == 18) {
        return getLabel(single ? 2166 : 2161);
      }
      return Engine.formatText(getLabel(2158), new String[]{Integer.toString(kind)});
    } else {
      boolean single = true;
      for (int j = 0; j < actorList.length; j++) {
        Sprite2 actor = actorList[j];
        if (j != i && actor.active) {
          if (actor.type == kind) {
            single = false;
          }
        }
      }
      if (kind >= 1 && kind <= 7) {
        return getLabel(single ? 2167 : 2162);
      }
      return getLabel(single ? 2168 : 2163);
    }
  }

  /**
   * Picks a random camera offset. The y magnitude is drawn from what is left of 72 after the x
   * magnitude d1, so the two share one budget, and x takes a random sign.
   */
  private static void setCameraOffset(int[] p) {
    int d1 = ArrayUtil.randomBelow(72);
    int yOffset = -(ArrayUtil.randomBelow(72 - d1));
    int xOffset = (ArrayUtil.randomBelow(2) < 1) ? -d1 : d1;
    // Addition binds tighter than <<, so each whole coordinate is shifted into fixed point. y is
    // negated to match the negated-y convention used in updateAim.
    ArrayUtil.set(p, Config.CAM_X + xOffset << ArrayUtil.fixedShift, yOffset - Config.CAM_Y << ArrayUtil.fixedShift);
  }

  static void loadStatTable() {
    // Reads 16 rows of 14 columns. Columns 0 to 6 and 11 are 4-byte ints divided by 100, so a
    // stored 150 becomes 1.5 in fixed point. Columns 7 to 10 are 4-byte ints with no scaling, and
    // 12 and 13 are raw single bytes. Each row therefore takes 50 bytes, 800 in all, and the byte
    // offset p has to advance in exactly this order.
    byte[] data = Engine.loadData(0);
    sheetIndexA = new int[16 * 14];
    int p = 0;
    for (int pos = 0; pos < 16; pos++) {
      for (int pos2 = 0; pos2 < 14; pos2++) {
        int ii = pos * 14 + pos2;
        if (pos2 <= 6) {
          sheetIndexA[ii] = (Engine.readInt(data, p) << ArrayUtil.fixedShift) / 100;
          p += 4;
        } else {
          if (pos2 == 11) {
            sheetIndexA[ii] = (Engine.readInt(data, p) << ArrayUtil.fixedShift) / 100;
            p += 4;
          } else {
            if (pos2 <= 10) {
              sheetIndexA[ii] = (Engine.readInt(data, p) << ArrayUtil.fixedShift);
              p += 4;
            } else {
              sheetIndexA[ii] = Engine.readByte(data, p);
              p++;
            }
          }
        }
      }
    }
    initNodeTable();
    // sheetIndexB points at the same array as sheetIndexA, not a copy.
    sheetIndexB = sheetIndexA;
    sheetIndexC = new int[11 * 14];
    // Fills all 11 rows of sheetIndexC with copies of row 10 of sheetIndexB.
    for (int pos = 0; pos < 11; pos++) {
      for (int pos2 = 0; pos2 < 14; pos2++) {
        int ii = pos * 14 + pos2;
        sheetIndexC[ii] = sheetIndexB[pos2 + 10 * 14];
      }
    }
  }

  private static void loadLevelStats() {
    // Copies the tile row rather than referencing it, so this level's stats can be read without
    // touching cellGrid.
    currentTiles = new short[cellGrid[14][cursorColumn].length];
    System.arraycopy(cellGrid[14][cursorColumn], 0, currentTiles, 0, currentTiles.length);
    // Clearing aimTargets makes resetTurnState rebuild its target list for the new level.
    for (int j = 0; j < aimTargets.length; j++) {
      aimTargets[j] = null;
    }
    countEight = 0;
  }

  private static int pickTarget() {
    int i;
    if (pathCount > 0) {
      try {
        // In menuState 5 the first queued path is always used.
        if (menuState == 5) {
          return 0;
        }
        int r = 0;
        // The weights in intArray are summed over the queued paths only, limited to the array's
        // length.
        for (i = 0; i < pathCount && i < intArray.length; i++) {
          r += intArray[i];
        }
        if (r > 0 || carStates[activeSlot] != -1) {
          // Weighted random pick among the queued paths
          r = Engine.randomRange(0, r);
          // Subtracts weights until r goes negative. With weights 3 and 5 and r = 4: 4-3 = 1, then
          // 1-5 = -4, which returns index 1.
          for (i = 0; i < pathCount && i < intArray.length; i++) {
            r -= intArray[i];
            if (r < 0) {
              return i;
            }
          }
          return pathCount - 1;
        } else {
          // With zero total weight and carStates at -1, the saved aim is restored and -1 signals
          // that no path was picked.
          baseY = savedDelay;
          return -1;
        }
      } catch (Exception exception) {
        return 0;
      }
    }
    // With no queued paths and countEight at 18, the method builds one direct path. The actor is
    // the first one from 1 to 15 in the second slot mask that is not disabled, defaulting to 1.
    if (countEight == 18) {
      int ii = 1;
      for (i = 1; i <= 15; i++) {
        if ((slotArray[(activeSlot << 2) + 1] & (1 << i)) != 0 && !actorList[i].disabled) {
          ii = i;
          break;
        }
      }
      Sprite2.prepare();
      Sprite2 a = actorList[ii];
      int dx = (enemySet.body.x - a.body.x);
      int dy = (enemySet.body.y - a.body.y);
      // 2^29 / distance, rounded and halved, gives 2^28 / distance. Multiplying dx and dy by it
      // and shifting right by 14 yields the unit direction in 14-bit fixed point.
      int l = (int) (((long) 16384 << 14 << 1) / Engine.distance(dx, dy) + 1L) >> 1;
      int d = Engine.angleOf((int) ((((long) dx * l) + 8192) >> 14), (int) ((((long) dy * l) + 8192) >> 14));
      MoveCandidate moveCandidate = new MoveCandidate(a, d);
      pathCount = 1;
      notes[0] = new MoveCandidate(enemySet, moveCandidate);
      return 0;
    }
    return -1;
  }

  private static void updateAim() {
    int[] positions;
    // enemySet is placed by difficulty: 1 picks a random camera offset, 4 uses a fixed point, and
    // the rest use tile columns 1 and 2 in 14-bit fixed point, with y negated.
    if (difficulty == 1) {
      setCameraOffset(positions = ArrayUtil.vector(0, 0));
      enemySet.setPosition(positions[0], positions[1]);
    } else if (difficulty == 4) {
      enemySet.setPosition(pointArrayTwo[0], pointArrayTwo[1]);
    } else {
      enemySet.x = (currentTiles[1] << 14);
      enemySet.y = -(currentTiles[2] << 14);
    }
    int[] dist = ArrayUtil.vector(Config.GOAL_X - enemySet.x, Config.GOAL_Y - enemySet.y);
    int length = Engine.distance(dist[0], dist[1]);
    // Skipped when the vector is zero to avoid dividing by zero; the (2x/len + 1) >> 1 form rounds
    // to nearest.
    if (length != 0) {
      dist[0] = (int) ((((long) dist[0] << 14) * 2L) / length + 1L) >> 1;
      dist[1] = (int) ((((long) dist[1] << 14) * 2L) / length + 1L) >> 1;
    }
    baseY = Engine.angleOf(dist[0], dist[1]);
  }

  private static void resetTurnState() {
    Sprite2.prepare();
    moveCount = 0;
    variantCount = 0;
    scanIndex = 0;
    targetMask = 0x0;
    pathCount = 0;
    usedMaskB = 0x0;
    unusedA = 0x0;
    hasAim = false;
    // Percent columns become 14-bit fixed point: a tile value of 50 gives (50<<14)*2/100 = 16384,
    // then +1 and >>1 gives 8192, which is 0.5.
    minVolume = (int) ((((long) currentTiles[5] << 14) * 2L) / 100 + 1L) >> 1;
    maxVolume = (int) ((((long) currentTiles[6] << 14) * 2L) / 100 + 1L) >> 1;
    short v = currentTiles[9];
    // Column 9 holds degrees scaled into the engine's angle range, and minRange is that angle
    // taken back from angleOffset and wrapped.
    int d = ((v * Engine.angleRange) / 360);
    minRange = Engine.wrapAngle((Engine.angleOffset - d));
    v = currentTiles[11];
    rangeStep = (int) ((((long) v << 14) * 2L) / 100 + 1L) >> 1;
    v = currentTiles[12];
    rangeMax = (int) ((((long) (v * 768) << 14) * 2L) / 100 + 1L) >> 1;
    // With updates disabled, the limits above are still refreshed, but the target list is left as
    // it is.
    if (!updatesEnabled) {
      return;
    }
    // The list is built once per level, except in difficulty 5, where it is rebuilt every turn
    // from the active team's goal and the nodes linked to that team.
    if (aimTargets[0] == null || difficulty == 5) {
      int ii = 0;
      if (difficulty == 5) {
        slotCount = 3;
        aimTargets[ii++] = new MoveCandidate(activeSlot == 0 ? teamOne : teamTwo, null);
        for (int i = 0; i < nodeArrayThree.length; i++) {
          if (nodeArrayTwo[Config.LINKED_NODE[i]] == (activeSlot == 0 ? teamOne : teamTwo)) {
            aimTargets[ii++] = new MoveCandidate(nodeArrayThree[i], null);
          }
        }
      } else {
        slotCount = 14;
        for (int i = 0; i < nodeArrayTwo.length; i++) {
          aimTargets[ii++] = new MoveCandidate(nodeArrayTwo[i], null);
        }
        for (int i = 0; i < nodeArrayThree.length; i++) {
          aimTargets[ii++] = new MoveCandidate(nodeArrayThree[i], null);
        }
      }
    }
  }

  private static void collectMoves() {
    for (int i = 1; i <= 15; i++) {
      Sprite2 a = actorList[i];
      // The first word of the active slot's 4-entry block in slotArray is the mask of actors that
      // may shoot.
      if ((slotArray[(activeSlot << 2) + 0] & (1 << i)) != 0 && !a.disabled) {
        Sprite2.prepare();
        boolean sorted = false;
        if (moveCount != 60) {
          // Every aim target is tried for the actor, and the reachable pairs are kept until the
          // shared cap of 60 moves is reached.
          for (int j = 0; j < slotCount; j++) {
            MoveCandidate c = new MoveCandidate(a, aimTargets[j]);
            if (isReachable(c)) {
              reachableMoves[moveCount++] = c;
              sorted = true;
              if (moveCount == 60) {
                break;
              }
            }
          }
        }
        // targetMask records which actors ended up with at least one usable move.
        if (sorted) {
          targetMask |= (1 << i);
        }
      }
    }
  }

  private static void collectMoveVariants() {
    for (int i = 1; i <= 15; i++) {
      Sprite2 a = actorList[i];
      // Actors already marked in usedMaskB by appendQueuedMoves are skipped.
      if ((usedMaskB & (1 << i)) != 0) {
        continue;
      }
      if ((slotArray[(activeSlot << 2) + 0] & (1 << i)) != 0 && !a.disabled) {
        Sprite2.prepare();
        boolean sorted = false;
        if (moveCount != 60) {
          outer:
          for (int j = 0; j < slotCount; j++) {
            for (int k = 0; k < 4; k++) {
              // Each of the 4 variants per target passes a percentage gate from tile column 20.
              // Each variant is then dropped for targets on one side of MID_X (k 0 and 1) or past
              // an edge margin (k 2 and 3).
              if (Engine.randomRange(1, 100 + 1) <= currentTiles[20]) {
                if (k == 0 && aimTargets[j].position[0] < Config.MID_X) {
                  continue;
                }
                if (k == 1 && aimTargets[j].position[0] > Config.MID_X) {
                  continue;
                }
                if (k == 2 && aimTargets[j].position[1] > -(Config.TOP_EDGE + Config.EDGE_MARGIN)) {
                  continue;
                }
                if (k == 3 && aimTargets[j].position[1] < -(Config.BOTTOM_EDGE - Config.EDGE_MARGIN)) {
                  continue;
                }
                MoveCandidate c = new MoveCandidate(a, aimTargets[j], k);
                if (isSafeShortRange(c)) {
                  reachableMoves[moveCount++] = c;
                  sorted = true;
                  if (moveCount == 60) {
                    break outer;
                  }
                }
              }
            }
            // Ends the target loop as soon as the inner loop has filled the cap.
            if (moveCount == 60) {
              break outer;
            }
          }
        }
        if (sorted) {
          targetMask |= (1 << i);
        }
      }
    }
  }

  private static boolean appendQueuedMoves() {
    // notes holds at most 20 paths, so a full queue adds nothing.
    if (pathCount == 20) {
      return false;
    }
    boolean sorted = false;
    for (int i = scanIndex; i < moveCount; i++) {
      MoveCandidate candidate = reachableMoves[i];
      // Only candidates whose actor is in the second mask word can have a path from enemySet to
      // them.
      if ((slotArray[(activeSlot << 2) + 1] & (1 << candidate.sprite.slot)) != 0) {
        MoveCandidate c = new MoveCandidate(enemySet, candidate);
        if (isReachable(c)) {
          notes[pathCount++] = c;
          sorted = true;
          // Marking the actor in usedMaskB keeps later variant and secondary passes away from it.
          usedMaskB |= (1 << candidate.sprite.slot);
          if (pathCount == 20) {
            break;
          }
        }
      }
      if (pathCount == 20) {
        break;
      }
    }
    // Moving scanIndex forward means the next call only looks at moves added after this one.
    scanIndex = moveCount;
    return sorted;
  }

  private static void collectSecondaryMoves() {
    for (int i = 1; i <= 15; i++) {
      Sprite2 a = actorList[i];
      if ((slotArray[(activeSlot << 2) + 1] & (1 << i)) != 0 && !a.disabled) {
        if (variantCount != 30) {
          for (int j = 0; j < moveCount; j++) {
            MoveCandidate mA = reachableMoves[j];
            if ((usedMaskB & (1 << mA.sprite.slot)) != 0) {
              continue;
            }
            // Tile column 21 is the percentage chance of trying each move. Moves with flags set
            // must also pass column 23.
            if (Engine.randomRange(1, 100 + 1) > currentTiles[21]) {
              continue;
            }
            if (mA.flags != 0 && Engine.randomRange(1, 100 + 1) > currentTiles[23]) {
              continue;
            }
            MoveCandidate c = new MoveCandidate(a, mA);
            MoveCandidate moveCandidate = c;
            // c and moveCandidate are the same object, so bit 2 marks the stored move as
            // secondary.
            moveCandidate.flags |= 2;
            if (isReachable(moveCandidate)) {
              secondaryMoves[variantCount++] = c;
              if (variantCount == 30) {
                break;
              }
            }
          }
        }
      }
    }
  }

  private static boolean isReachable(MoveCandidate candidate) {
    // A candidate outside the range limits is rejected without running the simulation.
    if (candidate.minDist >= minRange && candidate.maxDist <= maxVolume) {
      Sprite2.prepare();
      Sprite2 a;
      a = candidate.sprite;
      // enemySet's body is disabled during the trial unless it is the moving sprite, and it is
      // re-enabled after the loop.
      if (a != enemySet) {
        enemySet.body.disabled = true;
      }
      ArrayUtil.copy(a.body.velocity, candidate.delta);
      // 20480 is 1.25 in 14-bit fixed point, applied to the candidate's delta to get the trial
      // velocity.
      ArrayUtil.scale(a.body.velocity, 20480);
      ArrayUtil.copy(a.body.direction, a.body.velocity);
      a.body.speed = ArrayUtil.magnitude(a.body.direction);
      ArrayUtil.normalize(a.body.direction);
      int it = 1;
      int l = 0;
      int xx = a.body.x;
      int yy = a.body.y;
      // Split a fast shot into more, smaller sub-steps
      while (a.body.speed > (330 << 14)) {
        // For example, a speed of 700<<14 halves twice to 175<<14, which gives it = 4 sub-steps of
        // st = 256.
        it <<= 1;
        a.body.speed >>= 1;
        a.body.velocity[0] >>= 1;
        a.body.velocity[1] >>= 1;
      }
      Sprite2.hitSprite = null;
      Sprite2.hitBody = null;
      int delta = 0;
      int st = 1024 / it;
      // Steps through the 1024 units of one full move and stops at the first hit. delta holds the
      // step units counted so far plus what the last step call returned.
      for (int jj = 0; jj < it; jj++) {
        delta = (l + Sprite2.step(Sprite2.sheet, st, false, true, false));
        if (Sprite2.hitSprite != null) {
          break;
        }
        a.body.x += a.body.velocity[0];
        a.body.y += a.body.velocity[1];
        l += st;
      }
      // The shooter's position is put back, so the trial leaves it where it was.
      a.body.x = xx;
      a.body.y = yy;
      // After this swap, hitSprite names the party other than the shooter's body whenever one of
      // the pair is that body.
      if (Sprite2.hitBody != a.body) {
        Sprite2 hit = Sprite2.hitSprite;
        Sprite2.hitSprite = Sprite2.hitBody;
        Sprite2.hitBody = hit;
      }
      enemySet.body.disabled = false;
      if (delta <= Integer.MAX_VALUE) {
        // delta is step units out of 1024, so 512 becomes 8192, which is 0.5. The stored delta
        // then becomes the full-move displacement, scaled by the fraction travelled before
        // contact.
        int ff = (((delta << 14) >> 10));
        candidate.delta[0] = (int) (((long) ((int) (((long) a.body.direction[0] * (a.body.speed * it) + 8192) >> 14)) * ff + 8192) >> 14);
        candidate.delta[1] = (int) (((long) ((int) (((long) a.body.direction[1] * (a.body.speed * it) + 8192) >> 14)) * ff + 8192) >> 14);
      }
      a.body.speed = 0;
      int dx;
      int dy;
      // Accepted only if the hit object is the candidate's target sprite or its body. Either the
      // target's flags lack the 0x401 bits, or the end point lies within 4 units of the target
      // position on both axes.
      boolean sorted = (Sprite2.hitSprite != null)
          && ((Sprite2.hitSprite == candidate.hit.sprite) || (Sprite2.hitSprite == candidate.hit.sprite.body))
          && ((Sprite2.hitSprite.flags & 0x401) == 0
          || ((dx = a.body.x + candidate.delta[0] - candidate.hit.position[0]) < 0 ? -dx : dx) < (4 << 14)
          && ((dy = a.body.y + candidate.delta[1] - candidate.hit.position[1]) < 0 ? -dy : dy) < (4 << 14));
      return sorted;
    } else {
      return false;
    }
  }

}
