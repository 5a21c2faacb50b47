/**
 * Static helpers for the game screens. They count active actors, draw a sprite cut to a fraction
 * of its height and format fixed-point numbers. They also move between screens through a history
 * stack: bigArray holds the saved states and valueFourteen is its depth. refreshSlots pushes a
 * state and popState pops one, so calls should pair up. setArgs stores text lines in shared fields
 * before navigating, and processPendingInput picks the next screen from the shared game flags.
 */
public final class GameLogic extends GameScreen {

	/**
	 * Counts the actor slots 1 to 15 whose actor is active and whose bit is
	 * set in slotArray for the active slot.
	 */
	private static int countActiveSlots2() {
		int count = 0;
		// Slot 0 is never counted, so bits 1 to 15 of the mask word are the only ones tested.
		for (int slot = 1; slot <= 15; slot++) {
			// Only the first of the four words at activeSlot << 2 is read.
			if (actorList[slot].state.active && (slotArray[activeSlot << 2] & (1 << slot)) != 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Draw a sprite frame proportionally clipped.
	 * Scales the sprite frame's height by the ratio (num/denom), clamping to
	 * the sprite's actual frame height if the ratio exceeds 1.
	 */
	static boolean drawProportional(Sprite sprite, int frame, int x, int y, int palette, int num, int denom) {
		boolean clamped = false;
		int maxH = sprite.getFrameHeight(frame);
		int drawH;
		// Integer division rounds down: maxH 20, num 3, denom 4 gives 15. When
		// num equals denom the full height is drawn without clamping. A denom of zero throws
		// ArithmeticException.
		if ((drawH = (num * maxH) / denom) > maxH) {
			drawH = maxH;
			clamped = true;
		}
		sprite.drawClipped(Engine.graphics, frame, drawH, x, y, palette);
		return clamped;
	}

	/**
	 * Pushes the current state on the history stack, then navigates to
	 * `stateId`. Won't push beyond 49 entries.
	 */
	private static void refreshSlots(int stateId) {
		if (valueFourteen >= 49)
			return;
		// The check above keeps the index within 0 to 48.
		bigArray[valueFourteen] = currentState;
		valueFourteen++;
		switchScreen(stateId, true, false);
	}

	/**
	 * Pops one state off the history stack and returns to it, running one
	 * tick with actionCode set to 10 before restoring it to 40.
	 */
	private static void popState() {
		if (valueFourteen <= 0)
			return;
		--valueFourteen;
		// The screen switches before the tick, so the restored screen sees actionCode 10 during
		// that one tick.
		switchScreen(bigArray[valueFourteen], false, true);
		GameScreen.actionCode = 10;
		runTick();
		GameScreen.actionCode = 40;
	}

	/**
	 * Configures the string arguments for the text screen, then navigates.
	 * If nextState == -1, the screen is entered through refreshSlots(), which
	 * pushes the current state on the history stack.
	 *
	 * @param strings Array of text lines to show
	 * @param nextState The state stored as pending (-1 = push history instead)
	 * @param param The screen to go to (512 uses only the first string)
	 */
	static void setArgs(String[] strings, int nextState, int param) {
		// For 512 the array must hold at least one element, or indexing throws.
		if (param == 512) {
			footerText = strings[0];
		}
		else {
			// Elements past index 1 are ignored, and an empty array leaves timeText and headerText
			// unchanged.
			for (int i = 0; i < strings.length; i++) {
				if (i == 0) {
					timeText = strings[i];
				}
				else if (i == 1) {
					headerText = strings[i];
				}
			}
		}
		if (nextState == -1) {
			refreshSlots(param);
			// pendingIndex is set after navigation in both branches, so it overrides anything the
			// switch set.
			GameScreen.pendingIndex = -1;
			return;
		}
		goToScreen(param);
		GameScreen.pendingIndex = nextState;
	}

	/**
	 * Convenience overload that wraps two strings into an array and passes
	 * them to the main setArgs() for screen 513.
	 */
	static void setArgs(String status, String menu, int nextState) {
		setArgs(new String[] {
			status, menu
		}, nextState, 513);
	}

	/**
	 * Chooses the next screen from the current flags, the active slot's
	 * car state and the game mode.
	 */
	private static void processPendingInput() {
		// The checks run in order, so this case wins over the level-complete case when both hold.
		if ((wrongWayFlag || restartAllowed) && carStates[activeSlot] == -1) {
			goToScreen(730);
			return;
		}
		if (levelComplete || needsRedraw) {
			if (carStates[activeSlot] == -1)
				goToScreen(590);
			else
				goToScreen(600);
			return;
		}
		if (carStates[activeSlot] == -1) {
			if (updatesEnabled) {
				if (gameMode == 6) {
					showMessage(3211, -2);
					gameMode = 13;
				}
				else if (gameMode == 7) {
					showMessage(3208, -2);
					gameMode = 16;
				}
				else {
					goToScreen(520);
				}
			}
			// The first call only sets the flag; the next one resets and leaves
			else if (!failAcknowledged) {
				failAcknowledged = true;
			}
			else {
				baseY = 4096;
				pendingReset = true;
				goToScreen(520);
			}
		}
		else {
			goToScreen(610);
			// The timeout is set after goToScreen, so the switch cannot overwrite it.
			timeoutValue = 90000;
		}
	}

	/**
	 * Format a fixed-point value (14 fraction bits) as a decimal string
	 * with the integer part and two decimal digits.
	 */
	static String formatFixed(long value, int fieldWidth) {
		String result = (value < 0L ? "-" : "");
		long absVal = value < 0L ? -value : value;
		// Three passes: i = -1 adds the integer part and the point, then each later pass adds one
		// decimal digit.
		for (int i = -1; i < 2; i++) {
			long integerPart = absVal >> 14;
			result = result + integerPart;
			if (i == -1)
				result = result + ".";
			// The fraction is multiplied by ten, which moves the next decimal digit into the
			// integer bits.
			absVal = (absVal - integerPart * Engine.fixedOne) * 10L;
		}
		return result;
	}

	/**
	 * For every non-zero entry of actorSlots other than 8, clears each
	 * matching entry in both rows of gridThree to -1 and counts the cleared
	 * entries per row in pairArrayTwo.
	 */
	private static void clearMatchedPairs() {
		for (int k = 0; k < actorSlots.length; k++) {
			for (int i = 0; i < actorSlots[k].length; i++) {
				// Both branches clear matches in both rows and differ only in which row they test
				// first. Entries equal to 8 fall through both branches and are skipped.
				if (actorSlots[k][i] != 0 && actorSlots[k][i] < 8) {
					for (int m = 0; m < gridThree[0].length; m++) {
						if (gridThree[0][m] == actorSlots[k][i]) {
							gridThree[0][m] = -1;
							pairArrayTwo[0]++;
						}
						if (gridThree[1][m] == actorSlots[k][i]) {
							gridThree[1][m] = -1;
							pairArrayTwo[1]++;
						}
					}
				}
				else if (actorSlots[k][i] != 0 && actorSlots[k][i] > 8) {
					for (int m = 0; m < gridThree[1].length; m++) {
						if (gridThree[1][m] == actorSlots[k][i]) {
							gridThree[1][m] = -1;
							pairArrayTwo[1]++;
						}
						if (gridThree[0][m] == actorSlots[k][i]) {
							gridThree[0][m] = -1;
							pairArrayTwo[0]++;
						}
					}
				}
			}
		}
	}

}
