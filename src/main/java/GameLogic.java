/*
 * Keeps the static game state inherited from GameScreen in step. It clears or reallocates shared
 * arrays, drives up to three effect slots whose tileData bit flags ask for an effect sprite to be
 * created or stopped, and builds display labels from engine text. It also packs the game state
 * into a fixed 2151-byte record saved through Engine. The slot methods share tileData, spriteData
 * and effectSprites at indices 0 to 2; countPositiveCounts60 asks mapKeyCode for slots that have
 * bit 1 or 2 set and hands each one to updateSlot.
 */
import java.io.ByteArrayInputStream;

public final class GameLogic extends GameScreen {

   public static void resetAll() {
      // dirty is read before reset2 and written back after it, so it keeps its earlier value
      // whatever reset2 does to it.
      boolean preservedDirty = GameScreen.dirty;
      GameScreen.reset2();
      GameScreen.dirty = preservedDirty;
   }

   public static void restoreSelection() {
      // Fresh arrays replace the old ones rather than clearing them, so all 62 entries start as
      // null or 0.
      GameScreen.soundData = new ByteArrayInputStream[62];
      GameScreen.soundData2 = new byte[62];
   }

   public static void highlightSlot(int index, boolean state) {
      // Events are queued only while animating2 is set; otherwise the call does nothing. The
      // priority comes from effectPriority for the same index.
      if (GameScreen.animating2) {
         GameScreen.enqueueEvent(index, state, GameScreen.effectPriority(index));
      }
   }

   public static void setPendingValue(int value) {
      GameScreen.lastKey = value;
      // lastKey is stored before the pending flag is raised, so anything that sees
      // sceneChangePending also finds the new value.
      GameScreen.sceneChangePending = true;
   }

   // Updates the pending slots in order until one of them reports no work done.
   static boolean countPositiveCounts60() {
      // A count of -1 means no slot has bit 1 or 2 set, and the loop is skipped. Example: tileData
      // {2, 1, 2}. Slot 0 is stopped and returns true. Slot 1 creates its sprite and returns
      // false, while count has already moved to slot 2. The method returns true, and slot 2 waits
      // for the next call.
      int count = mapKeyCode(0);
      boolean flag = count == -1;

      while (!flag) {
         boolean failed = !updateSlot(count);
         count = mapKeyCode(count + 1);
         flag = failed || count == -1;
      }

      // Because count is advanced before the loop exits, true means another pending slot remains
      // after the one that returned false.
      return count >= 0;
   }

   static boolean updateSlot(int slot) {
      boolean result;
      // Bit 0 asks for a sprite to be created. Bits 8, 16 and 32 pass flip and blit options, and
      // the slot returns false.
      if ((GameScreen.tileData[slot] & 1) != 0) {
         if (GameScreen.effectSprites[slot] == null) {
            boolean flipX = (GameScreen.tileData[slot] & 8) != 0;
            boolean flipY = (GameScreen.tileData[slot] & 16) != 0;
            boolean skipBlit = (GameScreen.tileData[slot] & 32) != 0;
            GameScreen.effectSprites[slot] = GameScreen.createEffectSprite(slot, GameScreen.spriteData[slot], flipX, flipY, skipBlit);
            // Masking with -8 clears bits 1, 2 and 4 but keeps the option bits 8, 16 and 32.
            GameScreen.tileData[slot] &= -8;
         }

         result = false;
      } else {
         int active;
         int bit;
         // Bit 1 asks for channels to be stopped, using spriteData as a 16-bit channel mask.
         if ((GameScreen.tileData[slot] & 2) != 0) {
            // A mask of all ones (0xFFFF) releases the whole sprite and clears every flag of the
            // slot instead of stopping single channels.
            if ((GameScreen.spriteData[slot] & 65535) == 65535) {
               if (GameScreen.effectSprites[slot] != null) {
                  GameScreen.effectSprites[slot].release();
               }
               GameScreen.effectSprites[slot] = null;
               GameScreen.tileData[slot] = 0;
            } else {
               if (GameScreen.effectSprites[slot] == null) {
                  // With no sprite, active stays 0, so the next loop never calls stopChannel on a
                  // null sprite.
                  active = 0;
               } else {
                  active = 0;

                  for(bit = 0; bit < 16; ++bit) {
                     // A channel counts as active if it is playing, or, when option bit 32 is set,
                     // if it is still pending.
                     if (GameScreen.effectSprites[slot].isActive(bit) || (GameScreen.tileData[slot] & 32) != 0 && GameScreen.effectSprites[slot].isPending(bit)) {
                        active |= 1 << bit;
                     }
                  }
               }

               for(bit = 0; bit < 16; ++bit) {
                  // Only channels that are both active and requested in spriteData are stopped.
                  // Example: active 0b0101 and mask 0b0110 stop channel 2 only.
                  if ((active & GameScreen.spriteData[slot] & 1 << bit) != 0) {
                     GameScreen.effectSprites[slot].stopChannel(bit);
                  }
               }

               GameScreen.tileData[slot] &= -3;
            }

            // The request mask is cleared on both stop paths, so a later request starts from zero.
            GameScreen.spriteData[slot] = 0;
            result = true;
         } else {
            // This branch is never reached from countPositiveCounts60, which passes only slots
            // with bit 0 or 1 set. It reports bit 2.
            result = (GameScreen.tileData[slot] & 4) != 0;
         }
      }

      return result;
   }

   static int mapKeyCode(int keyCode) {
      // Scans from keyCode up to the fixed limit of 3 slots. It returns the first index whose bit
      // 0 or bit 1 is set, or -1 when there is none, including when keyCode is 3 or more.
      for(int i = keyCode; i < 3; ++i) {
         if ((GameScreen.tileData[i] & 3) != 0) {
            return i;
         }
      }

      return -1;
   }

   static int countActive() {
      int count = 0;

      for(int i = 0; i < 3; ++i) {
         // Counts only slots still waiting for creation (bit 0), not slots waiting for a stop.
         if ((GameScreen.tileData[i] & 1) != 0) {
            ++count;
         }
      }

      return count;
   }

   public static final String getLabel(int id) {
      // Negative ids give an empty string without calling Engine.
      if (id < 0) {
         return "";
      }
      String s = Engine.getText(id);
      if (s == null) {
         // Missing text is shown as its id, for example id 5 becomes "ID:5".
         return new StringBuffer().append("ID:").append(id).toString();
      }

      // id 127: podstawienie wersji aplikacji.
      if (id == 127) {
         // The {0}-style placeholders are filled by Engine.formatText with the value of the
         // MIDlet-Version JAD/manifest attribute.
         s = Engine.formatText(s, new String[]{Engine.midlet.getAppProperty("MIDlet-Version")});
      }

      // The space fix runs first, so " -" becomes a non-breaking space, then "-|".
      s = replaceSpacesBeforePunctuation(s);
      for (int i = 0; i < s.length(); i++) {
         if (s.charAt(i) == '-') {
            // A '|' is inserted after each hyphen, for example "a-b" becomes "a-|b". The next
            // index then holds the '|', so the loop never meets the same hyphen twice.
            s = new StringBuffer().append(s.substring(0, i + 1)).append("|").append(s.substring(i + 1)).toString();
         }
      }
      return s;
   }

   /* Replaces a space before a punctuation mark with a non-breaking space. */
   private static String replaceSpacesBeforePunctuation(String s) {
      int len = s.length();
      for (int i = 1; i < len; i++) {
         switch (s.charAt(i)) {
            case '.':
            case ',':
            case ';':
            case ':':
            case '-':
            case '!':
            case '?':
               if (s.charAt(i - 1) == ' ') {
                  s = new StringBuffer().append(s.substring(0, i - 1)).append('\u00a0')
                                        .append(s.substring(i)).toString();
               }
               break;
         }
      }
      return s;
   }

   private static int bitCount(int n) {
      int count = 0;
      // The unsigned shift fills with zeros, so a negative n also ends after at most 32 steps.
      // Example: 11 (binary 1011) gives 3.
      for (; n != 0; n >>>= 1) {
         count += n & 1;
      }
      return count;
   }

   /* Serializes the game state and stores it in the "MidnightPool4" record. */
   public static void syncAudioFlags() {
      // The layout is fixed by offsets. Every int is written big-endian in 4 bytes; for example,
      // gold 0x01020304 puts 1, 2, 3 and 4 in bytes 10 to 13. Bytes that are never written stay 0.
      byte[] data = new byte[2151];

      // Byte 0 holds the record format value 2.
      data[0] = 2;

      data[1] = (byte)GameScreen.bitDepth;

      data[14] = (byte)(GameScreen.demoMode ? 1 : 0);
      data[10] = (byte)(GameScreen.gold >>> 24);
      data[11] = (byte)(GameScreen.gold >>> 16);
      data[12] = (byte)(GameScreen.gold >>> 8);
      data[13] = (byte)GameScreen.gold;
      data[15] = (byte)(GameScreen.cameraX >>> 24);
      data[16] = (byte)(GameScreen.cameraX >>> 16);
      data[17] = (byte)(GameScreen.cameraX >>> 8);
      data[18] = (byte)GameScreen.cameraX;
      data[19] = (byte)(GameScreen.cameraY >>> 24);
      data[20] = (byte)(GameScreen.cameraY >>> 16);
      data[21] = (byte)(GameScreen.cameraY >>> 8);
      data[22] = (byte)GameScreen.cameraY;
      data[24] = (byte)(GameScreen.levelIndex >>> 24);
      data[25] = (byte)(GameScreen.levelIndex >>> 16);
      data[26] = (byte)(GameScreen.levelIndex >>> 8);
      data[27] = (byte)GameScreen.levelIndex;
      data[28] = (byte)(GameScreen.costAmount >>> 24);
      data[29] = (byte)(GameScreen.costAmount >>> 16);
      data[30] = (byte)(GameScreen.costAmount >>> 8);
      data[31] = (byte)GameScreen.costAmount;
      data[32] = (byte)(GameScreen.menuCursorB >>> 24);
      data[33] = (byte)(GameScreen.menuCursorB >>> 16);
      data[34] = (byte)(GameScreen.menuCursorB >>> 8);
      data[35] = (byte)GameScreen.menuCursorB;
      data[36] = (byte)(GameScreen.cursorRow >>> 24);
      data[37] = (byte)(GameScreen.cursorRow >>> 16);
      data[38] = (byte)(GameScreen.cursorRow >>> 8);
      data[39] = (byte)GameScreen.cursorRow;
      data[40] = (byte)(GameScreen.hitCount >>> 24);
      data[41] = (byte)(GameScreen.hitCount >>> 16);
      data[42] = (byte)(GameScreen.hitCount >>> 8);
      data[43] = (byte)GameScreen.hitCount;
      data[44] = (byte)(GameScreen.counterA >>> 24);
      data[45] = (byte)(GameScreen.counterA >>> 16);
      data[46] = (byte)(GameScreen.counterA >>> 8);
      data[47] = (byte)GameScreen.counterA;
      data[48] = (byte)(GameScreen.bonusPoints >>> 24);
      data[49] = (byte)(GameScreen.bonusPoints >>> 16);
      data[50] = (byte)(GameScreen.bonusPoints >>> 8);
      data[51] = (byte)GameScreen.bonusPoints;
      data[67] = (byte)(GameScreen.bestTime >>> 24);
      data[68] = (byte)(GameScreen.bestTime >>> 16);
      data[69] = (byte)(GameScreen.bestTime >>> 8);
      data[70] = (byte)GameScreen.bestTime;
      data[71] = (byte)(GameScreen.bestStage >>> 24);
      data[72] = (byte)(GameScreen.bestStage >>> 16);
      data[73] = (byte)(GameScreen.bestStage >>> 8);
      data[74] = (byte)GameScreen.bestStage;
      data[75] = (byte)(GameScreen.gameMode >>> 24);
      data[76] = (byte)(GameScreen.gameMode >>> 16);
      data[77] = (byte)(GameScreen.gameMode >>> 8);
      data[78] = (byte)GameScreen.gameMode;
      data[83] = (byte)(GameScreen.bestCombo >>> 24);
      data[84] = (byte)(GameScreen.bestCombo >>> 16);
      data[85] = (byte)(GameScreen.bestCombo >>> 8);
      data[86] = (byte)GameScreen.bestCombo;
      data[87] = (byte)(GameScreen.bestScore3 >>> 24);
      data[88] = (byte)(GameScreen.bestScore3 >>> 16);
      data[89] = (byte)(GameScreen.bestScore3 >>> 8);
      data[90] = (byte)GameScreen.bestScore3;
      // These single-byte fields keep only the low 8 bits of their int values.
      data[53] = (byte)GameScreen.menuSelection;
      data[54] = (byte)GameScreen.cursorX;
      data[55] = (byte)(GameScreen.flagA ? 1 : 0);
      data[56] = (byte)(GameScreen.flagAn ? 1 : 0);
      data[57] = (byte)(GameScreen.flagAl ? 1 : 0);
      data[58] = (byte)(GameScreen.flagAm ? 1 : 0);
      data[59] = (byte)(GameScreen.flagAp ? 1 : 0);
      data[60] = (byte)(GameScreen.flagAq ? 1 : 0);
      data[61] = (byte)(GameScreen.flagAr ? 1 : 0);
      data[62] = (byte)(GameScreen.flagAs ? 1 : 0);
      data[63] = (byte)GameScreen.difficulty4;
      data[64] = (byte)(GameScreen.choiceToggled ? 1 : 0);
      data[65] = (byte)(GameScreen.hasTutorial ? 1 : 0);
      data[52] = (byte)(GameScreen.fullscreen ? 1 : 0);
      data[23] = (byte)(GameScreen.aborted ? 1 : 0);
      data[66] = (byte)GameScreen.difficultyLevel;
      data[2115] = (byte)GameScreen.arrivalFlag;
      data[79] = (byte)(GameScreen.elapsed >>> 24);
      data[80] = (byte)(GameScreen.elapsed >>> 16);
      data[81] = (byte)(GameScreen.elapsed >>> 8);
      data[82] = (byte)GameScreen.elapsed;
      // Each arraycopy reads a fixed length from its source, so the source array must be at least
      // that long.
      System.arraycopy(GameScreen.ballStates, 0, data, 99, 28);
      System.arraycopy(GameScreen.bufferFour, 0, data, 127, 115);
      System.arraycopy(GameScreen.bufferFive, 0, data, 242, 44);
      System.arraycopy(GameScreen.bufferThree, 0, data, 286, 28);
      System.arraycopy(GameScreen.bufferSix, 0, data, 342, 6);
      System.arraycopy(GameScreen.bufferBytes, 0, data, 91, 8);

      int i;
      for (i = 0; i < 65; ++i) {
         // 65 item counts take 260 bytes, from 348 to 607, ending just before bufferTwo at 608.
         data[348 + (i << 2)] = (byte)(GameScreen.itemCounts[i] >>> 24);
         data[348 + (i << 2) + 1] = (byte)(GameScreen.itemCounts[i] >>> 16);
         data[348 + (i << 2) + 2] = (byte)(GameScreen.itemCounts[i] >>> 8);
         data[348 + (i << 2) + 3] = (byte)GameScreen.itemCounts[i];
      }

      for (i = 0; i < 15; ++i) {
         data[1667 + (i << 2)] = (byte)(GameScreen.arrayFifteen[i] >>> 24);
         data[1667 + (i << 2) + 1] = (byte)(GameScreen.arrayFifteen[i] >>> 16);
         data[1667 + (i << 2) + 2] = (byte)(GameScreen.arrayFifteen[i] >>> 8);
         data[1667 + (i << 2) + 3] = (byte)GameScreen.arrayFifteen[i];
      }

      for (i = 0; i < GameScreen.cellCounts.length; ++i) {
         // Each row takes 16 bytes, so 28 rows fill 615 to 1062, ending just before cellFlags at
         // 1063.
         System.arraycopy(GameScreen.cellCounts[i], 0, data, 615 + (i << 4), 16);
      }

      for (i = 0; i < GameScreen.cellFlags.length; ++i) {
         System.arraycopy(GameScreen.cellFlags[i], 0, data, 1063 + (i << 4), 16);
      }

      for (i = 0; i < GameScreen.activeFlags.length; ++i) {
         // activeFlags start at 1511 with 4 bytes each, so 39 entries fit before arrayFifteen at
         // 1667.
         data[1511 + (i << 2)] = (byte)(GameScreen.activeFlags[i] >>> 24);
         data[1511 + (i << 2) + 1] = (byte)(GameScreen.activeFlags[i] >>> 16);
         data[1511 + (i << 2) + 2] = (byte)(GameScreen.activeFlags[i] >>> 8);
         data[1511 + (i << 2) + 3] = (byte)GameScreen.activeFlags[i];
      }

      System.arraycopy(GameScreen.bufferTwo, 0, data, 608, 7);
      data[2119] = (byte)(GameScreen.bestCurrentScore >>> 24);
      data[2120] = (byte)(GameScreen.bestCurrentScore >>> 16);
      data[2121] = (byte)(GameScreen.bestCurrentScore >>> 8);
      data[2122] = (byte)GameScreen.bestCurrentScore;
      data[2123] = (byte)(GameScreen.bestScore2 >>> 24);
      data[2124] = (byte)(GameScreen.bestScore2 >>> 16);
      data[2125] = (byte)(GameScreen.bestScore2 >>> 8);
      data[2126] = (byte)GameScreen.bestScore2;
      data[2127] = (byte)(GameScreen.scoreHigh >>> 24);
      data[2128] = (byte)(GameScreen.scoreHigh >>> 16);
      data[2129] = (byte)(GameScreen.scoreHigh >>> 8);
      data[2130] = (byte)GameScreen.scoreHigh;
      data[2135] = (byte)(GameScreen.levelTimer >>> 24);
      data[2136] = (byte)(GameScreen.levelTimer >>> 16);
      data[2137] = (byte)(GameScreen.levelTimer >>> 8);
      data[2138] = (byte)GameScreen.levelTimer;
      data[2139] = (byte)(GameScreen.levelSelect >>> 24);
      data[2140] = (byte)(GameScreen.levelSelect >>> 16);
      data[2141] = (byte)(GameScreen.levelSelect >>> 8);
      data[2142] = (byte)GameScreen.levelSelect;
      data[2131] = (byte)(GameScreen.bonusCount >>> 24);
      data[2132] = (byte)(GameScreen.bonusCount >>> 16);
      data[2133] = (byte)(GameScreen.bonusCount >>> 8);
      data[2134] = (byte)GameScreen.bonusCount;
      data[2143] = (byte)(GameScreen.energy >>> 24);
      data[2144] = (byte)(GameScreen.energy >>> 16);
      data[2145] = (byte)(GameScreen.energy >>> 8);
      data[2146] = (byte)GameScreen.energy;
      data[2147] = (byte)(GameScreen.columnCount >>> 24);
      data[2148] = (byte)(GameScreen.columnCount >>> 16);
      data[2149] = (byte)(GameScreen.columnCount >>> 8);
      data[2150] = (byte)GameScreen.columnCount;

      try {
         // A failed save returns quietly, and the caller gets no sign that the record was not
         // stored.
         Engine.saveRecord("MidnightPool4", data);
      } catch (Exception e) {
         return;
      }
   }

   static void drawMenu() {
      // The grid, sprite and dirty tables are rebuilt at fixed sizes (136 and 97), which drops
      // every earlier entry.
      GameScreen.shortGrid = new short[136][][];

      int i;
      for (i = 0; i < 136; ++i) {
         GameScreen.shortGrid[i] = null;
      }

      GameScreen.sprites = new Sprite[97];
      GameScreen.panelDirty = new boolean[97];

      for (i = 0; i < 97; ++i) {
         GameScreen.sprites[i] = null;
         GameScreen.panelDirty[i] = false;
      }

      GameScreen.cachedLevel = null;
      GameScreen.shortGridTwo = null;
      GameScreen.animators = null;

      // cachedAnimators is not reallocated, only its first 50 entries are cleared, so it must
      // already hold at least 50.
      for (i = 0; i < 50; ++i) {
         GameScreen.cachedAnimators[i] = null;
      }

      GameScreen.activeFlag = false;
      // The createSprite calls sit between openPack and closePack. Sprites 28 and 72 are always
      // rebuilt, and 59 only when its entry is null.
      Engine.openPack("/7");
      GameScreen.sprites[28] = GameScreen.createSprite(28, 3, false, false);
      if (GameScreen.sprites[59] == null) {
         GameScreen.sprites[59] = GameScreen.createSprite(59, 1, false, false);
      }

      GameScreen.sprites[72] = GameScreen.createSprite(72, 1, false, false);
      Engine.closePack();
   }
}
