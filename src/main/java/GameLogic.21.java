/**
 * Static helpers that drive a shop-like selection screen entirely through state inherited from
 * GameScreen: per-map entries, per-slot itemCounts, the current tab in pageIndex2, the selected
 * slot in pendingIndex, and sprite attributes set and read by screen, sprite and attribute number.
 * runOptionsScreen unlocks a map's entries and positions sprites 25 to 30 from sprite 14 plus
 * layout offsets, and drawResourceCounters later draws counters at those same offsets.
 * runLevelSelect stores the tab, which lookupTableValue, getLabelText and getAdjustedState then
 * read to pick a table and rebase the slot index. markCurrentSelection and cycleCurrentState
 * change itemCounts at pendingIndex, and setPendingAction and clearPendingAction are meant to be
 * paired, since both toggle the high bit of itemFlags[11] and attribute 19 of sprites 40 and 41.
 */
public final class GameLogic extends GameScreen {
  /**
   * Handles slots 0 to paramInt-1 of the active map. Each pass records a pattern field, may set an
   * entry's active flag, repositions all six slot sprites and sets their attribute 10. This method
   * only ever sets activeFlags to 1 and never clears them.
   */
  static void runOptionsScreen(int paramInt) {
    for (int i1 = 0; i1 < paramInt; i1++) {
      int i3;
      if (i1 == 0) {
        // Only slots 0 to 4 have a counter field, so a sixth slot still runs the unlock and sprite
        // logic but stores nothing here.
        GameScreen.countD2 = getNthPatternField(GameScreen.activeMap, i1);
      }
      if (i1 == 1) {
        GameScreen.countE2 = getNthPatternField(GameScreen.activeMap, i1);
      }
      if (i1 == 2) {
        GameScreen.countF = getNthPatternField(GameScreen.activeMap, i1);
      }
      if (i1 == 3) {
        GameScreen.countG = getNthPatternField(GameScreen.activeMap, i1);
      }
      if (i1 == 4) {
        GameScreen.countH = getNthPatternField(GameScreen.activeMap, i1);
      }
      // i5 is the map, i6 the slot, i7 the current score and i4 the score that slot requires.
      int i5 = GameScreen.activeMap;
      int i6 = i1;
      int i7 = GameScreen.currentScore();
      int i4 = getNthPatternField(i5, i6);
      // value of the i6-th entry belonging to the active map, or -1 if there is none
      int i2 = -1;
      // i9 counts down across the rows whose column 0 equals the map, so the row that takes it
      // below zero is the i6-th match, counting from zero. For i6 = 2 the matches bring i9 to 1, 0
      // and then -1, so the third matching row is picked.
      int i9 = i6;
      for (i3 = 0; i3 < GameScreen.entries.length; i3++) {
        if (GameScreen.entries[i3][0] == i5 && --i9 < 0) {
          i2 = GameScreen.entries[i3][4];
          break;
        }
      }
      // The last slot follows different rules: slot 4 on maps 0 to 2 and slot 5 on maps 3 and up.
      // It unlocks only when the score reaches costTable[0][map], sumPointRow reaches
      // costTable[2][map], itemTable[activeIndex][12] reaches costTable[1][map], and targetMap
      // equals the active map.
      if (i5 < 3 && i6 == 4) {
        if (i7 >= GameScreen.costTable[0][0 + GameScreen.activeMap] && GameScreen.sumPointRow(GameScreen.activeMap) >= GameScreen.costTable[2][0 + GameScreen.activeMap] && GameScreen.itemTable[GameScreen.activeIndex][12] >= GameScreen.costTable[1][GameScreen.activeMap] && GameScreen.targetMap == GameScreen.activeMap)
          for (i3 = 0; i3 < GameScreen.entries.length; i3++) {
            // i6 is used up as the countdown here, the same way as i9 above. Nothing later in this
            // pass reads it, and the next pass sets it again from i1.
            if (GameScreen.entries[i3][0] == i5 && --i6 < 0) {
              GameScreen.activeFlags[i3] = 1;
              break;
            }
          }
      } else if (i5 >= 3 && i6 == 5) {
        if (i7 >= GameScreen.costTable[0][0 + GameScreen.activeMap] && GameScreen.sumPointRow(GameScreen.activeMap) >= GameScreen.costTable[2][0 + GameScreen.activeMap] && GameScreen.itemTable[GameScreen.activeIndex][12] >= GameScreen.costTable[1][0 + GameScreen.activeMap] && GameScreen.targetMap == GameScreen.activeMap)
          for (i3 = 0; i3 < GameScreen.entries.length; i3++) {
            if (GameScreen.entries[i3][0] == i5 && --i6 < 0) {
              GameScreen.activeFlags[i3] = 1;
              break;
            }
          }
      } else if (i7 >= i4 && GameScreen.sumPoints() >= i2 && GameScreen.targetMap == GameScreen.activeMap) {
        for (i3 = 0; i3 < GameScreen.entries.length; i3++) {
          if (GameScreen.entries[i3][0] == i5 && --i6 < 0) {
            GameScreen.activeFlags[i3] = 1;
            break;
          }
        }
      }
      // bool is true when the slot's value from getNthValue is zero, which selects the
      // attribute-10 value written below.
      boolean bool = (getNthValue(GameScreen.activeMap, i1) == 0);
      // Attributes 2 and 3 of sprite 14 hold the base x and y, and every slot sprite is placed
      // relative to them.
      int i7a = getSpriteAttr(GameScreen.screenId, 14, 2);
      int i8 = getSpriteAttr(GameScreen.screenId, 14, 3);
      // unitStats holds six x,y offset pairs for the active map, with pair k at indices 2k and
      // 2k+1 belonging to sprite 25+k. drawResourceCounters reads the same array. The layout
      // arguments don't depend on i1, yet all six sprites are rewritten on every pass.
      GameScreen.unitStats = GameScreen.sprites[17].layout(GameScreen.activeMap, null, 0, -1);
      setSpriteAttr(GameScreen.screenId, 25, 2, GameScreen.unitStats[0] + i7a);
      setSpriteAttr(GameScreen.screenId, 25, 3, GameScreen.unitStats[1] + i8);
      setSpriteAttr(GameScreen.screenId, 26, 2, GameScreen.unitStats[2] + i7a);
      setSpriteAttr(GameScreen.screenId, 26, 3, GameScreen.unitStats[3] + i8);
      setSpriteAttr(GameScreen.screenId, 27, 2, GameScreen.unitStats[4] + i7a);
      setSpriteAttr(GameScreen.screenId, 27, 3, GameScreen.unitStats[5] + i8);
      setSpriteAttr(GameScreen.screenId, 28, 2, GameScreen.unitStats[6] + i7a);
      setSpriteAttr(GameScreen.screenId, 28, 3, GameScreen.unitStats[7] + i8);
      setSpriteAttr(GameScreen.screenId, 29, 2, GameScreen.unitStats[8] + i7a);
      setSpriteAttr(GameScreen.screenId, 29, 3, GameScreen.unitStats[9] + i8);
      setSpriteAttr(GameScreen.screenId, 30, 2, GameScreen.unitStats[10] + i7a);
      setSpriteAttr(GameScreen.screenId, 30, 3, GameScreen.unitStats[11] + i8);
      // A slot with a nonzero value gets attribute 10 set to 0 and a zero-valued slot gets 1. On
      // maps 0 to 2, sprite 30 is forced to 0 in both branches.
      if (!bool) {
        setSpriteAttr(GameScreen.screenId, i1 + 25, 10, 0);
        if (GameScreen.activeMap < 3) {
          setSpriteAttr(GameScreen.screenId, 30, 10, 0);
          // Sprite 29 on maps 0 to 2, or sprite 30 on later maps, gets its attribute 10 turned
          // back to 1 when item state 101+map holds. For map 1 that is item 101+1 = 102.
          if (i1 == 4 && GameScreen.hasItemState(101 + GameScreen.activeMap, true)) {
            setSpriteAttr(GameScreen.screenId, 29, 10, 1);
          }
        } else if (i1 == 5 && GameScreen.hasItemState(101 + GameScreen.activeMap, true)) {
          setSpriteAttr(GameScreen.screenId, 30, 10, 1);
        }
      } else {
        setSpriteAttr(GameScreen.screenId, i1 + 25, 10, 1);
        if (GameScreen.activeMap < 3)
          setSpriteAttr(GameScreen.screenId, 30, 10, 0);
      }
    }
    // Runs once after all slots have been processed, not once per slot.
    syncAudioFlags();
  }

  /**
   * Maps paramInt 1 to 13 to a label id and stores the text in titleText2. Any other value leaves
   * titleText2 unchanged. The ids are not in order; for example, 12 reads label 164 and 13 reads
   * label 163.
   */
  static void runMainMenu(int paramInt) {
    if (paramInt == 1) {
      GameScreen.titleText2 = getLabel(2282);
    } else if (paramInt == 2) {
      GameScreen.titleText2 = getLabel(2283);
    } else if (paramInt == 3) {
      GameScreen.titleText2 = getLabel(2284);
    } else if (paramInt == 4) {
      GameScreen.titleText2 = getLabel(2285);
    } else if (paramInt == 5) {
      GameScreen.titleText2 = getLabel(2286);
    } else if (paramInt == 6) {
      GameScreen.titleText2 = getLabel(710);
    } else if (paramInt == 7) {
      GameScreen.titleText2 = getLabel(711);
    } else if (paramInt == 8) {
      GameScreen.titleText2 = getLabel(159);
    } else if (paramInt == 9) {
      GameScreen.titleText2 = getLabel(160);
    } else if (paramInt == 10) {
      GameScreen.titleText2 = getLabel(161);
    } else if (paramInt == 11) {
      GameScreen.titleText2 = getLabel(162);
    } else if (paramInt == 12) {
      GameScreen.titleText2 = getLabel(164);
    } else if (paramInt == 13) {
      GameScreen.titleText2 = getLabel(163);
    }
  }

  /**
   * Draws nothing unless overlayMode is 0. For each of the six slots with a nonzero getNthValue,
   * it draws a frame-18 panel at opacity 75 with "current/cap*3" text when the cap is positive. It
   * then draws a bonus icon at opacity 90, frame 72 when hasPositive holds for that slot and frame
   * 73 otherwise.
   */
  static void drawResourceCounters() {
    if (GameScreen.overlayMode == 0) {
      // The base point is sprite 14 shifted 20 right and 29 down, and each slot adds its unitStats
      // pair on top.
      int i1 = getSpriteAttr(GameScreen.screenId, 14, 2) + 20;
      int i2 = getSpriteAttr(GameScreen.screenId, 14, 3) + 29;
      GameScreen.unitStats = GameScreen.sprites[17].layout(GameScreen.activeMap, null, 0, -1);
      // Text drawing with effect sprite 1 is switched on here and switched off again at the end of
      // the method, so any draw added between these two calls has it available.
      GameScreen.effectSprites[1].setActive(1);
      if (getNthValue(GameScreen.activeMap, 0) != 0) {
        if (GameScreen.capA > 0) {
          Renderer.setFlag(18, false);
          Renderer.setOpacity(75);
          GameScreen.sprites[63].draw(Renderer.graphics, 18, GameScreen.unitStats[0] + i1 - 30, GameScreen.unitStats[1] + i2 - 7 + 10, 0);
          Renderer.clearFlag(18, false);
          // Shows the value against three times the cap. With currentA = 4 and capA = 2 the text
          // is "4/6", drawn 10 below the slot point with anchor 3.
          GameScreen.effectSprites[1].drawText(Renderer.graphics, (new StringBuffer()).append("").append(GameScreen.currentA).append("/").append(GameScreen.capA * 3).toString(), GameScreen.unitStats[0] + i1, GameScreen.unitStats[1] + i2 + 10, 3);
        }
        // The icon goes 50 left of the slot point. Both branches draw the same thing, so any
        // positive bonusA shows the icon whatever capA is.
        if (GameScreen.bonusA > 0 && GameScreen.capA > 0) {
          if (GameScreen.hasPositive(GameScreen.activeMap, 0)) {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 72, GameScreen.unitStats[0] + i1 - 50, GameScreen.unitStats[1] + i2 - 7 + 10, 0);
            Renderer.clearFlag(18, false);
          } else {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 73, GameScreen.unitStats[0] + i1 - 50, GameScreen.unitStats[1] + i2 - 7 + 10, 0);
            Renderer.clearFlag(18, false);
          }
        } else if (GameScreen.bonusA > 0 && GameScreen.capA == 0) {
          if (GameScreen.hasPositive(GameScreen.activeMap, 0)) {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 72, GameScreen.unitStats[0] + i1 - 50, GameScreen.unitStats[1] + i2 - 7 + 10, 0);
            Renderer.clearFlag(18, false);
          } else {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 73, GameScreen.unitStats[0] + i1 - 50, GameScreen.unitStats[1] + i2 - 7 + 10, 0);
            Renderer.clearFlag(18, false);
          }
        }
      }
      if (getNthValue(GameScreen.activeMap, 1) != 0) {
        if (GameScreen.capB > 0) {
          Renderer.setFlag(18, false);
          Renderer.setOpacity(75);
          GameScreen.sprites[63].draw(Renderer.graphics, 18, GameScreen.unitStats[2] + i1 - 30, GameScreen.unitStats[3] + i2 - 7 + 18, 0);
          Renderer.clearFlag(18, false);
          GameScreen.effectSprites[1].drawText(Renderer.graphics, (new StringBuffer()).append("").append(GameScreen.currentB).append("/").append(GameScreen.capB * 3).toString(), GameScreen.unitStats[2] + i1, GameScreen.unitStats[3] + i2 + 18, 3);
        }
        if (GameScreen.bonusB > 0 && GameScreen.capB > 0) {
          if (GameScreen.hasPositive(GameScreen.activeMap, 1)) {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 72, GameScreen.unitStats[2] + i1 - 50, GameScreen.unitStats[3] + i2 - 7 + 18, 0);
            Renderer.clearFlag(18, false);
          } else {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 73, GameScreen.unitStats[2] + i1 - 50, GameScreen.unitStats[3] + i2 - 7 + 18, 0);
            Renderer.clearFlag(18, false);
          }
        } else if (GameScreen.bonusB > 0 && GameScreen.capB == 0) {
          if (GameScreen.hasPositive(GameScreen.activeMap, 1)) {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 72, GameScreen.unitStats[2] + i1 - 50, GameScreen.unitStats[3] + i2 - 7 + 18, 0);
            Renderer.clearFlag(18, false);
          } else {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 73, GameScreen.unitStats[2] + i1 - 50, GameScreen.unitStats[3] + i2 - 7 + 18, 0);
            Renderer.clearFlag(18, false);
          }
        }
      }
      if (getNthValue(GameScreen.activeMap, 2) != 0) {
        if (GameScreen.capC > 0) {
          Renderer.setFlag(18, false);
          Renderer.setOpacity(75);
          GameScreen.sprites[63].draw(Renderer.graphics, 18, GameScreen.unitStats[4] + i1 - 30, GameScreen.unitStats[5] + i2 - 7 + 10, 0);
          Renderer.clearFlag(18, false);
          GameScreen.effectSprites[1].drawText(Renderer.graphics, (new StringBuffer()).append("").append(GameScreen.currentC).append("/").append(GameScreen.capC * 3).toString(), GameScreen.unitStats[4] + i1, GameScreen.unitStats[5] + i2 + 10, 3);
        }
        // Unlike the other slots, this test doesn't check capC, so the icon appears at the same
        // spot whether or not the counter is drawn.
        if (GameScreen.bonusC > 0) {
          if (GameScreen.hasPositive(GameScreen.activeMap, 2)) {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 72, GameScreen.unitStats[4] + i1 - 50, GameScreen.unitStats[5] + i2 - 7 + 10, 0);
            Renderer.clearFlag(18, false);
          } else {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 73, GameScreen.unitStats[4] + i1 - 50, GameScreen.unitStats[5] + i2 - 7 + 10, 0);
            Renderer.clearFlag(18, false);
          }
        } else if (GameScreen.bonusC > 0 && GameScreen.capC == 0) {
          if (GameScreen.hasPositive(GameScreen.activeMap, 2)) {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 72, GameScreen.unitStats[4] + i1 - 50, GameScreen.unitStats[5] + i2 - 7 + 10, 0);
            Renderer.clearFlag(18, false);
          } else {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 73, GameScreen.unitStats[4] + i1 - 50, GameScreen.unitStats[5] + i2 - 7 + 10, 0);
            Renderer.clearFlag(18, false);
          }
        }
      }
      if (getNthValue(GameScreen.activeMap, 3) != 0) {
        if (GameScreen.capD > 0) {
          Renderer.setFlag(18, false);
          Renderer.setOpacity(75);
          GameScreen.sprites[63].draw(Renderer.graphics, 18, GameScreen.unitStats[6] + i1 - 30, GameScreen.unitStats[7] + i2 - 7 + 5, 0);
          Renderer.clearFlag(18, false);
          GameScreen.effectSprites[1].drawText(Renderer.graphics, (new StringBuffer()).append("").append(GameScreen.currentD).append("/").append(GameScreen.capD * 3).toString(), GameScreen.unitStats[6] + i1, GameScreen.unitStats[7] + i2 + 5, 3);
        }
        if (GameScreen.bonusD > 0 && GameScreen.capD > 0) {
          if (GameScreen.hasPositive(GameScreen.activeMap, 3)) {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 72, GameScreen.unitStats[6] + i1 - 50, GameScreen.unitStats[7] + i2 - 7 + 5, 0);
            Renderer.clearFlag(18, false);
          } else {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 73, GameScreen.unitStats[6] + i1 - 50, GameScreen.unitStats[7] + i2 - 7 + 5, 0);
            Renderer.clearFlag(18, false);
          }
        } else if (GameScreen.bonusD > 0 && GameScreen.capD == 0) {
          if (GameScreen.hasPositive(GameScreen.activeMap, 3)) {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 72, GameScreen.unitStats[6] + i1 - 50, GameScreen.unitStats[7] + i2 - 7 + 5, 0);
            Renderer.clearFlag(18, false);
          } else {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 73, GameScreen.unitStats[6] + i1 - 50, GameScreen.unitStats[7] + i2 - 7 + 5, 0);
            Renderer.clearFlag(18, false);
          }
        }
      }
      if (getNthValue(GameScreen.activeMap, 4) != 0) {
        if (GameScreen.capE > 0) {
          Renderer.setFlag(18, false);
          Renderer.setOpacity(75);
          // Slot E's panel sits 12 above the slot point while its text sits 10 below it.
          GameScreen.sprites[63].draw(Renderer.graphics, 18, GameScreen.unitStats[8] + i1 - 30, GameScreen.unitStats[9] + i2 - 7 - 5, 0);
          Renderer.clearFlag(18, false);
          GameScreen.effectSprites[1].drawText(Renderer.graphics, (new StringBuffer()).append("").append(GameScreen.currentE).append("/").append(GameScreen.capE * 3).toString(), GameScreen.unitStats[8] + i1, GameScreen.unitStats[9] + i2 + 10, 3);
        }
        // Here a single clearFlag after the if/else closes the flag for both icon frames.
        if (GameScreen.bonusE > 0 && GameScreen.capE > 0) {
          if (GameScreen.hasPositive(GameScreen.activeMap, 4)) {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 72, GameScreen.unitStats[8] + i1 - 50, GameScreen.unitStats[9] + i2 - 7 - 5, 0);
          } else {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 73, GameScreen.unitStats[8] + i1 - 50, GameScreen.unitStats[9] + i2 - 7 - 5, 0);
          }
          Renderer.clearFlag(18, false);
        } else if (GameScreen.bonusE > 0 && GameScreen.capE == 0) {
          if (GameScreen.hasPositive(GameScreen.activeMap, 4)) {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            if (GameScreen.activeMap == 0) {
              GameScreen.sprites[63].draw(Renderer.graphics, 72, GameScreen.unitStats[8] + i1 - 13 - 12, GameScreen.unitStats[9] + i2 - -1 + 8, 0);
            } else {
              GameScreen.sprites[63].draw(Renderer.graphics, 72, GameScreen.unitStats[8] + i1 - 13 - 12, GameScreen.unitStats[9] + i2 - -1 + 13, 0);
            }
            Renderer.clearFlag(18, false);
          } else {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            if (GameScreen.activeMap == 0) {
              GameScreen.sprites[63].draw(Renderer.graphics, 73, GameScreen.unitStats[8] + i1 - 13 - 12, GameScreen.unitStats[9] + i2 - -1 + 8, 0);
            } else {
              GameScreen.sprites[63].draw(Renderer.graphics, 73, GameScreen.unitStats[8] + i1 - 13 - 12, GameScreen.unitStats[9] + i2 - -1 + 13, 0);
            }
            Renderer.clearFlag(18, false);
          }
        }
      }
      // Slot F draws only the panel and no count text.
      if (getNthValue(GameScreen.activeMap, 5) != 0) {
        if (GameScreen.capF > 0) {
          Renderer.setFlag(18, false);
          Renderer.setOpacity(75);
          GameScreen.sprites[63].draw(Renderer.graphics, 18, GameScreen.unitStats[10] + i1 - 30, GameScreen.unitStats[11] + i2, 0);
          Renderer.clearFlag(18, false);
        }
        // With a cap the icon sits 40 left of the slot point and 62 above it; with no cap it sits
        // 28 left and 11 below.
        if (GameScreen.bonusF > 0 && GameScreen.capF > 0) {
          if (GameScreen.hasPositive(GameScreen.activeMap, 5)) {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 72, GameScreen.unitStats[10] + i1 - 40, GameScreen.unitStats[11] + i2 - 7 - 55, 0);
            Renderer.clearFlag(18, false);
          } else {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 73, GameScreen.unitStats[10] + i1 - 40, GameScreen.unitStats[11] + i2 - 7 - 55, 0);
            Renderer.clearFlag(18, false);
          }
        } else if (GameScreen.bonusF > 0 && GameScreen.capF == 0) {
          if (GameScreen.hasPositive(GameScreen.activeMap, 5)) {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 72, GameScreen.unitStats[10] + i1 - 40 + 12, GameScreen.unitStats[11] + i2 - -3 + 8, 0);
            Renderer.clearFlag(18, false);
          } else {
            Renderer.setFlag(18, false);
            Renderer.setOpacity(90);
            GameScreen.sprites[63].draw(Renderer.graphics, 73, GameScreen.unitStats[10] + i1 - 40 + 12, GameScreen.unitStats[11] + i2 - -3 + 8, 0);
            Renderer.clearFlag(18, false);
          }
        }
      }
      GameScreen.effectSprites[1].setActive(0);
    }
  }

  /**
   * Selects tab paramInt. Unless flagTwentyOne is set, it first highlights the tab's sprite on
   * screen 67 and processes input. It then stores the tab and, for tab 4 in battle state 2, runs a
   * scripted step. The final reset and input pass are skipped when pressCenter returns paramInt.
   */
  public static void runLevelSelect(int paramInt) {
    if (!GameScreen.flagTwentyOne) {
      // Only the chosen tab gets the value 2. For paramInt 2, i4 is 2 and the others are 0. Sprite
      // 5 takes it in attribute 7, while sprites 6 to 9 use attribute 6.
      int i2 = (paramInt == 0) ? 2 : 0;
      int i3 = (paramInt == 1) ? 2 : 0;
      int i4 = (paramInt == 2) ? 2 : 0;
      int i5 = (paramInt == 3) ? 2 : 0;
      int i6 = (paramInt == 4) ? 2 : 0;
      setSpriteAttr(67, 5, 7, i2);
      setSpriteAttr(67, 6, 6, i3);
      setSpriteAttr(67, 7, 6, i4);
      setSpriteAttr(67, 8, 6, i5);
      setSpriteAttr(67, 9, 6, i6);
      setSpriteAttr(67, 10, 10, 0);
      setSpriteAttr(67, 11, 10, 0);
      setSpriteAttr(67, 12, 10, 0);
      setSpriteAttr(67, 13, 10, 0);
      setSpriteAttr(67, 14, 10, 0);
      handleScreenInput(GameScreen.screenId);
    }
    int i1;
    prepareModeState();
    // Must be set before lookupTableValue, getLabelText or markCurrentSelection run, because they
    // all read the tab from pageIndex2.
    GameScreen.pageIndex2 = paramInt;
    if (GameScreen.battleState == 2 && paramInt == 4) {
      GameScreen.refreshNeeded = true;
      markListedSlots(new int[] { 14 });
      runBonusTimer(4136);
      // Masking with 0x7FFFFFFF clears only the sign bit of itemFlags[9] and leaves the other bits
      // as they were.
      GameScreen.itemFlags[9] = GameScreen.itemFlags[9] & 0x7FFFFFFF;
      // Sets attribute 9 of sprites 21 to 26 on screen 67 to 100, except sprite 25 (i1 = 4), which
      // gets 0.
      for (i1 = 0; i1 < 6; i1++) {
        if (i1 != 4) {
          setSpriteAttr(67, i1 + 21, 9, 100);
        } else {
          setSpriteAttr(67, i1 + 21, 9, 0);
        }
      }
      GameScreen.itemFlags[9] = GameScreen.itemFlags[9] & Integer.MAX_VALUE;
    }
    if (paramInt == GameScreen.pressCenter(GameScreen.boardLinks, 4))
      return;
    GameScreen.lastPocket = -1;
    handleScreenInput(GameScreen.screenId);
  }

  public static void prepareModeState() {
    if (GameScreen.battleState != 0) {
      int[] arrayOfInt = { 0, 0, 0, 0, 0, 0 };
      return;
    }
  }

  /**
   * Returns the value for a global slot index on a tab. Tabs 1 and 2 subtract the earlier tabs'
   * counts so that tabs 0 to 2 share one numbering. With countTable {10, 8}, index 13 on tab 1
   * reads typeBV[3] and index 20 on tab 2 reads typeCV[2]. Tab 3 reads fallbackTable without
   * rebasing, and any other tab reads defaultValues. An index that rebases below zero or past the
   * table throws ArrayIndexOutOfBoundsException.
   */
  private static int lookupTableValue(int paramInt1, int paramInt2) {
    int[] arrayOfInt = DataTables.defaultValues;
    switch (paramInt1) {
      case 0:
        arrayOfInt = GameScreen.typeAV;
        break;
      case 1:
        paramInt2 -= GameScreen.countTable[0];
        arrayOfInt = GameScreen.typeBV;
        break;
      case 2:
        paramInt2 = paramInt2 - GameScreen.countTable[0] - GameScreen.countTable[1];
        arrayOfInt = GameScreen.typeCV;
        break;
      case 3:
        arrayOfInt = DataTables.fallbackTable;
        break;
    }
    return arrayOfInt[paramInt2];
  }

  /**
   * Plays effect 43 when the subtitle equals label 504, no effect for label 628, and effect 34
   * otherwise. It then makes pendingIndex the only slot with state 2.
   */
  public static void markCurrentSelection() {
    if (!GameScreen.subtitleText.equals(getLabel(628))) {
      if (GameScreen.subtitleText.equals(getLabel(504))) {
        GameScreen.playEffect(43);
      } else {
        GameScreen.playEffect(34);
      }
    }
    // pendingIndex is read before the loop and set to 2 after it, so the loop's reset to 1 can't
    // undo the new selection.
    int i1 = GameScreen.pendingIndex;
    // Only in battle state 0 are slots 0 to 59 that read as 2 through getAdjustedState reset to 1.
    // On tab 4 this adjustment means slot 4 with a raw count of 3 and a confirmed enemySet reads
    // as 2 and is reset.
    for (int i2 = 0; i2 < 60; i2++) {
      if (getAdjustedState(i2, GameScreen.pageIndex2) == 2)
        if (GameScreen.battleState == 0) {
          GameScreen.itemCounts[i2] = 1;
        }
    }
    GameScreen.itemCounts[i1] = 2;
    clearHighlight();
    // In battle state 1 the selection also advances a scripted step. It clears the sign bit of
    // itemFlags[11], sets the sign bit of itemFlags[5], marks slot 11, starts timer text 4134, and
    // moves sprite 11 on screen 66 to x 370.
    if (GameScreen.battleState == 1) {
      GameScreen.itemFlags[11] = GameScreen.itemFlags[11] & 0x7FFFFFFF;
      GameScreen.itemFlags[5] = GameScreen.itemFlags[5] | Integer.MIN_VALUE;
      markListedSlots(new int[] { 11 });
      runBonusTimer(4134);
      setSpriteAttr(66, 11, 2, 370);
    }
  }

  /**
   * Charges the tab's price only in battle state 0, then advances the pending slot's count in the
   * cycle 1 to 2 to 3 and back to 1. Any value other than 3 just grows by one, so 0 becomes 1.
   */
  public static void cycleCurrentState() {
    if (GameScreen.battleState == 0)
      GameScreen.gold -= lookupTableValue(GameScreen.pageIndex2, GameScreen.pendingIndex);
    if (GameScreen.itemCounts[GameScreen.pendingIndex] == 3) {
      GameScreen.itemCounts[GameScreen.pendingIndex] = 1;
    } else {
      GameScreen.itemCounts[GameScreen.pendingIndex] = GameScreen.itemCounts[GameScreen.pendingIndex] + 1;
    }
    GameScreen.busy2 = false;
    GameScreen.applyVariantSettings(false, true);
    if (GameScreen.battleState == 0) {
      syncAudioFlags();
    }
    // On tab 4 the footer shows label 699 with the slot's adjusted state filled in. On every other
    // tab it is cleared.
    if (GameScreen.pageIndex2 == 4) {
      String str1 = getLabel(699);
      String str2 = Integer.toString(getAdjustedState(GameScreen.pendingIndex, GameScreen.pageIndex2));
      GameScreen.footerLine1 = Renderer.formatMessage(str1, new String[] { str2 });
    } else {
      GameScreen.footerLine1 = "";
    }
    GameScreen.playEffect(34);
  }

  /**
   * Reads attribute 10 of sprite 0 on screen 82, which runBonusTimer sets to 1.
   */
  public static int readCounterValue() {
    return getSpriteAttr(82, 0, 10);
  }

  /**
   * Plays effect 40, sets attribute 10 of sprite 0 on screen 82 to 1, puts the label with names
   * expanded into footerText2, and writes attribute 19 as 1 on screen 82 sprite 2 and as 0 on
   * screen 67 sprite 42.
   */
  public static void runBonusTimer(int paramInt) {
    GameScreen.playEffect(40);
    setSpriteAttr(82, 0, 10, 1);
    GameScreen.footerText2 = expandNames(getLabel(paramInt));
    setSpriteAttr(82, 2, 19, 1);
    setSpriteAttr(67, 42, 19, 0);
  }

  /**
   * Returns the raw itemCounts value, lowered by one only for slot 4 on tab 4 while enemySet
   * exists and is confirmed or alerted. The decrement happens at most once even when both are
   * true, so a count of 3 reads as 2.
   */
  public static int getAdjustedState(int paramInt1, int paramInt2) {
    int i1 = GameScreen.itemCounts[paramInt1];
    if (paramInt2 == 4 && GameScreen.enemySet != null)
      if (paramInt1 == 4 && GameScreen.enemySet.confirmed) {
        i1--;
      } else if (paramInt1 == 4 && GameScreen.enemySet.alerted) {
        i1--;
      }
    return i1;
  }

  /**
   * Picks a label id for the slot on the current tab. Tabs 0 to 2 rebase the index the same way
   * lookupTableValue does, while tab 3 adds 557 and tab 4 adds 539; for example, slot 2 on tab 4
   * gives label 541. Any other tab leaves the id at 0.
   */
  public static String getLabelText(int paramInt) {
    int i1 = 0;
    switch (GameScreen.pageIndex2) {
      case 0:
        i1 = GameScreen.typeAX[paramInt];
        break;
      case 1:
        paramInt -= GameScreen.countTable[0];
        i1 = GameScreen.typeBX[paramInt];
        break;
      case 2:
        paramInt = paramInt - GameScreen.countTable[0] - GameScreen.countTable[1];
        i1 = GameScreen.typeCX[paramInt];
        break;
      case 3:
        i1 = paramInt + 557;
        break;
      case 4:
        i1 = paramInt + 539;
        break;
    }
    return getLabel(i1);
  }

  /**
   * Passes the index through unchanged on tabs 0 to 3 and returns 0 on any other tab.
   */
  private static int filterByTab(int paramInt) {
    int i1 = 0;
    switch (GameScreen.pageIndex2) {
      case 0:
      case 1:
      case 2:
      case 3:
        i1 = paramInt;
        break;
    }
    return i1;
  }

  /**
   * Opens a pending action. It sets the sign bit of itemFlags[11], writes 0 to attribute 19 of
   * sprites 40 and 41 on the current screen, and stores the action and its text.
   * clearPendingAction undoes these steps.
   */
  public static void setPendingAction(int paramInt, String paramString) {
    GameScreen.itemFlags[11] |= -2147483648;
    setSpriteAttr(GameScreen.screenId, 40, 19, 0);
    setSpriteAttr(GameScreen.screenId, 41, 19, 0);
    GameScreen.pendingAction = paramInt;
    GameScreen.inputText = paramString;
    if (GameScreen.battleState != 0) {
      // This branch runs only when paramInt is 77, so the call writes to screen 77, not the
      // current one.
      if (paramInt == 77) {
        setSpriteAttr(paramInt, 4, 8, 1);
        markListedSlots(new int[] { 16 });
      } else if (GameScreen.pendingAction == 78) {
        markListedSlots(new int[] { 17 });
      }
    }
    GameScreen.cycleIndex = GameScreen.lookupValue(paramInt);
  }

  /**
   * The sign bit of itemFlags[11] is cleared only in battle state 0, so in battle it stays set
   * after the clear. Sprites 40 and 41 on screen 67 get attribute 19 back as 1.
   */
  public static void clearPendingAction() {
    if (GameScreen.battleState == 0) {
      GameScreen.itemFlags[11] = GameScreen.itemFlags[11] & 0x7FFFFFFF;
      setSpriteAttr(GameScreen.screenId, 40, 19, 1);
    }
    setSpriteAttr(67, 40, 19, 1);
    setSpriteAttr(67, 41, 19, 1);
    // Tab 0 is passed so no enemySet adjustment applies. If the pending slot's raw count is 2,
    // sprite 40's attribute 19 goes back to 0.
    if (getAdjustedState(GameScreen.pendingIndex, 0) == 2)
      setSpriteAttr(67, 40, 19, 0);
    GameScreen.pendingAction = -1;
    GameScreen.inputText = "";
  }
}
