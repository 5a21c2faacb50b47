/*
 * Runs the game's round logic as a state machine and manages sprites, save slots and the
 * high-score table, all through static state shared by every method. In handleState,
 * stateStack[gameTimer] holds the current state; a transition sends event 2 to the state being
 * left, stores the new state there, then sends event 0 to the new one. initSprites builds or
 * reinitializes widgets by action id, reading sizes from 9-byte records in dataBlock. Slots 0 to 2
 * persist cardData and answerText in records 1 to 3; lineTable and labelNames persist in record 4,
 * with defaults from resource 31.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Main game canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static int loadCounter;
	private static byte[] dataBuffer;
	private static int[] dataInts;
	private static DataInputStream dataStream = null;
	private static Player[] players = new Player[16];
	private static byte activeSlot;
	public static byte[] resourceBytes;
	private static byte cursorIndex;
	public static int gameState;
	public static int levelIndex;
	public static int menuIndex;
	public static int[] levelOffsets;
	public static Sprite mainSprite;
	public static Actor firstActor;
	public static Actor lastActor = null;
	public static int tickCount = 0;
	public static int mapWidth;
	public static int mapHeight;
	public static int viewX;
	public static int viewY;
	public static int viewOffset;
	/**
	 * Four bit-mask words per player, addressed as (playerIndex << 2) + k; bit n of a word refers
	 * to the actor whose index is n.
	 */
	public static int[] buttonStates = new int[8];
	public static boolean bossActive;
	public static boolean altFlag;
	public static int keyCode;
	public int[] playerStats = new int[8];
	public static int shotPhase;
	public static int aimY;
	public static int enemyCount;
	/**
	 * Rows of 14 ints per target, read as config[lastTarget[playerIndex] * 14 + k]; values such as
	 * 16384 act as 1.0 in 14-bit fixed point.
	 */
	public static int[] config;
	/**
	 * Row 0 column 1 sets where cursorPos starts; rows 1 to 4 are cleared on entering state 1, and
	 * row 1 records a start and end range in state 3.
	 */
	public static int[][] aimVectors = new int[5][2];
	public static boolean hasPlayer;
	public static boolean allied;
	public static Actor current;
	public static int bestScore;
	public static int bestIndex;
	public static int cursorPos;
	public static int comboCount;
	public static int pendingAction;
	public static byte comboLevel;
	public static boolean forced;
	public static int frameCounter;
	/**
	 * Indexed by gameTimer; the entry there is the state handleState treats as current.
	 */
	public int[] stateStack = new int[8];
	public int gameTimer;
	public static boolean isBonusActive;
	public static byte difficulty;
	public static boolean menuOpen;
	public static boolean isBossDefeated;
	public static int startMode;
	public static int hudState;
	public static int buttonX = 40;
	public static int buttonY = -68;
	public static byte[] dataBlock;
	public static int category;
	public static int gameMode;
	public static int currentSlot;
	public static boolean fadeDone;
	public static String[] labelNames;
	/**
	 * Five score rows: column 0 fits in one byte, while columns 1 and 2 are full ints when saved.
	 */
	public static int[][] lineTable;
	public static byte alarmLevel;
	public static boolean followPlayer;
	public static int aimPower;
	public static long randomSeed;
	public static int[] aimVector = makeVector(0, 0);
	public static Actor ballActor;
	public static Actor cameraCursor;
	public static String[] messages = new String[25];
	public static Sprite activeItem;
	public static Sprite backWidget;
	public static Sprite[] buttonSprites;
	public static Sprite[] actionButtons;
	public static Sprite[] cardSprites = new Sprite[9];
	public static Sprite scoreLabel;
	public static Sprite backButton;
	public static Sprite[] playerSprites;
	public static Sprite okButton;
	public static Sprite pointerSprite;
	public static Sprite cursorSprite;
	public static Sprite cursorButton;
	public static Sprite helpSprite;
	public static Sprite bottomWidget;
	public static Sprite scrollBarBottom;
	public static int fadeLevel;
	public static int fadeTarget;
	public static int fontVersion = 1;
	public static int menuItemCount = 7;
	public static int activeMask = 63;
	public static int bonusHits;
	public static int playerIndex;
	public static boolean ballsSettled;
	public static boolean bonusActive;
	public static boolean isGameOver;
	public static boolean isDeathPending;
	public static int bonusPoints;
	public static int[][] contactCounts = new int[2][4];
	public static int[][] itemPrices;
	public static int[] lastTarget = new int[2];
	public static Actor bossNode;
	public static Sprite confirmButton;
	public static Sprite cancelSprite;
	public static Sprite dialogFrame;
	public static String[] labels2;
	/**
	 * Evaluated when the class loads, while playerIndex is still 0, so it starts at 60.
	 */
	public static int panelX = 60 - playerIndex * 60;
	public static int hudOffsetY;
	public static Sprite[] tabIcons = new Sprite[6];
	public static Sprite helpPanel;
	public static Sprite musicToggleSprite;
	/**
	 * Eight ints per slot: [0] is a status code (0 empty, 3 closed, 4 ready), [2] the game mode,
	 * [3] an accumulated total, [4] >> 1 an item row, [6] a bit set of owned item rows and [7] the
	 * fade flag.
	 */
	public static int[][] cardData = new int[3][8];
	/**
	 * One reusable name buffer per slot; clearSaveName empties it in place, so the same
	 * StringBuffer object is kept.
	 */
	public static StringBuffer[][] answerText = new StringBuffer[3][1];
	public static boolean isWaiting;

	/**
	 * Runs an event of a game state: event 0 enters the state, event 1 updates it.
	 */
	public final void handleState(int state, int event, boolean flag) {
		// Every case reacts only to event 0 or 1, so the event 2 sent to a state being left has no
		// effect in these cases, and states such as -1 fall to default.
		switch (state) {
			case 0:
				// With flag set, the round continues in state 1 only when a bonus is active and
				// the balls have settled; otherwise it moves to -1.
				if (event == 1) {
					if (flag) {
						if (bonusActive && ballsSettled) {
							handleState(stateStack[gameTimer], 2, false);
							stateStack[gameTimer] = 1;
							handleState(1, 0, false);
						} else {
							handleState(stateStack[gameTimer], 2, false);
							stateStack[gameTimer] = -1;
							handleState(-1, 0, false);
						}
					}
				} else if (event == 0) {
					if (!bonusActive) {
						setVectorXY(aimVector, 0, 16384);
						// The percentages come from config entries 3 and 4 via * 100 >> 14, e.g.
						// 8192 gives 50 and 16384 gives 100; if randomInt returns 20, the
						// percentage is 70 and aimPower = 16384 * 70 / 100 = 11468.
						aimPower = 16384 * (randomInt((config[lastTarget[playerIndex] * 14 + 4] * 100 >> 14) - (config[lastTarget[playerIndex] * 14 + 3] * 100 >> 14))
								+ (config[lastTarget[playerIndex] * 14 + 3] * 100 >> 14)) / 100;
					} else if (!ballsSettled) {
						if (gameMode == 1) {
							int[] tmp;
							buildRandomLayout(tmp = makeVector(0, 0));
							cameraCursor.setPosition(tmp[0], tmp[1]);
						} else {
							cameraCursor.posX = config[lastTarget[playerIndex] * 14 + 9];
							cameraCursor.posY = config[lastTarget[playerIndex] * 14 + 10];
						}

						// The aim runs from the camera cursor's new position toward the fixed
						// point (950272, -901120), so the cursor has to be placed first.
						int[] tmp = makeVector(950272 - cameraCursor.posX, -901120 - cameraCursor.posY);
						setVectorXY(aimVector, tmp[0], tmp[1]);
						aimPower = jitter(config[lastTarget[playerIndex] * 14 + 1]);
					} else if (ballsSettled && followPlayer && gameMode == 1 && isBossDefeated) {
						int[] tmp;
						buildRandomLayout(tmp = makeVector(0, 0));
						cameraCursor.setPosition(tmp[0], tmp[1]);
					}

					// Runs after every entry branch, so comboLevel, forced, frameCounter and
					// isDeathPending start each round cleared.
					rebuildAll();
					comboLevel = 0;
					forced = false;
					frameCounter = 0;
					isDeathPending = false;
				}
				break;

			case 1:
				if (event == 1) {
					step(2);
					if (flag) {
						if (gameMode != 1 && followPlayer) {
							if (aimY >= 2 || bestScore >= 8192 || cursorPos >= 60 || comboCount >= 8) {
								// && binds tighter than ||, so this reads (frameCounter != -1 &&
								// bestScore < 8192) || frameCounter == 0.
								if (frameCounter != -1 && bestScore < 8192 || frameCounter == 0) {
									followPath();
									// The early return keeps the state unchanged while
									// frameCounter keeps counting; if followPath leaves it at -1,
									// nothing happens this update.
									if (frameCounter != -1) {
										frameCounter++;
										flush(1, false);
										return;
									}
								} else {
									isWaiting = false;
									stateStack[gameTimer] = 5;
									handleState(5, 0, false);
								}
							}
						} else if (aimY >= 9 || bestScore >= 8192 || cursorPos >= 60 || comboCount >= 8) {
							isWaiting = false;
							stateStack[gameTimer] = 5;
							handleState(5, 0, false);
						}
					}
				} else if (event == 0) {
					isWaiting = true;
					shotPhase = 0;
					// comboLevel 1 forces allied and comboLevel 2 forces hasPlayer; any other
					// level takes both from config entries 12 and 13.
					if (comboLevel == 1) {
						hasPlayer = config[lastTarget[playerIndex] * 14 + 12] != 0;
						allied = true;
					} else if (comboLevel == 2) {
						hasPlayer = true;
						allied = config[lastTarget[playerIndex] * 14 + 13] != 0;
					} else {
						hasPlayer = config[lastTarget[playerIndex] * 14 + 12] != 0;
						allied = config[lastTarget[playerIndex] * 14 + 13] != 0;
					}

					comboCount = 0;
					// cursorPos starts one past the end stored in aimVectors[0][1], so row 0 is
					// kept while rows 1 to 4 are cleared below.
					cursorPos = aimVectors[0][1] + 1;
					aimY = 0;
					enemyCount = 0;
					bestIndex = -1;
					bestScore = 0;

					for (int i = 1; i < 5; i++) {
						aimVectors[i][0] = 0;
						aimVectors[i][1] = 0;
					}

					Actor.reset();
					// Actor traversal starts from Actor.head, which is read only after
					// Actor.reset().
					current = Actor.head;
				}
				break;

			case 3:
				if (event == 1) {
					flush(1, false);
					if (flag) {
						stateStack[gameTimer] = 5;
						handleState(5, 0, false);
					}
				} else if (event == 0) {
					shotPhase = 1;
					comboCount = 0;
					cursorPos = aimVectors[0][1] + 1;
					// The start position is saved so that, once the loop ends, an unchanged
					// cursorPos shows that nothing was added.
					aimVectors[1][0] = cursorPos;
					Actor.reset();
					current = Actor.head;
					if (followPlayer) {
						cameraCursor.posX = 950272;
						cameraCursor.posY = -2408448;
					}

					while (current != null) {
						if (!current.done) {
							int index = current.index;
							// Only actors that are not done and whose bit is set in the player's
							// first button word get a node.
							if ((buttonStates[(playerIndex << 2) + 0] & 1 << index) != 0) {
								int[] tmp;
								// The offset is the cursor-to-actor direction, normalized and
								// scaled by the negative factor -106496, then added to the actor's
								// own position.
								normalizeVector(tmp = makeVector(current.posX - cameraCursor.posX, current.posY - cameraCursor.posY));
								scaleVector(tmp, -106496);
								tmp[0] = current.posX + tmp[0];
								tmp[1] = current.posY + tmp[1];

								int[] tmp2 = new int[]{16384, 0, 3276, 16384};
								addNode(current, tmp, null, tmp2, null);
							}
						}

						current = current.nextActor;
					}

					// Row 1 is zeroed when cursorPos did not move; otherwise its end becomes
					// cursorPos - 1, so it covers the entries from the saved start up to the last
					// one.
					if (aimVectors[1][0] == cursorPos) {
						aimVectors[1][0] = 0;
						aimVectors[1][1] = 0;
					} else {
						aimVectors[1][1] = cursorPos - 1;
					}

					bestScore = 0;
				}
				break;

			case 5:
				if (event == 1) {
					// bestIndex is reset to -1 on entering state 1, so a negative pendingAction
					// means no choice was found during the update.
					pendingAction = bestIndex;
					if (flag) {
						// Branch order: a retry raises comboLevel, at most three times, in shot
						// phase 1; a phase other than 1 goes to state 3; the game-over branch is
						// reached only in phase 1 with comboLevel at 3 or more; any other case
						// goes to state 6.
						if (pendingAction < 0 && comboLevel < 3 && shotPhase == 1) {
							if (gameMode == 2) {
								expandAt(alarmLevel);
								forced = alarmLevel != 9;
							}
							comboLevel++;
							handleState(stateStack[gameTimer], 2, false);
							stateStack[gameTimer] = 1;
							handleState(1, 0, false);
						} else if (pendingAction < 0 && shotPhase != 1) {
							// Setting isBossDefeated first makes this re-layout and restart of
							// state 1 happen only once.
							if (gameMode == 1 && !isBossDefeated && ballsSettled && followPlayer && gameMode == 1) {
								isBossDefeated = true;
								int[] tmp;
								buildRandomLayout(tmp = makeVector(0, 0));
								cameraCursor.setPosition(tmp[0], tmp[1]);
								rebuildAll();
								handleState(stateStack[gameTimer], 2, false);
								stateStack[gameTimer] = 1;
								handleState(1, 0, false);
							} else {
								forced = false;
								stateStack[gameTimer] = 3;
								handleState(3, 0, false);
							}
						} else if (isGameOver && pendingAction < 0) {
							isDeathPending = true;
							handleState(stateStack[gameTimer], 2, false);
							stateStack[gameTimer] = -1;
							handleState(-1, 0, false);
						} else {
							stateStack[gameTimer] = 6;
							handleState(6, 0, false);
						}
					}
				}
				break;

			case 6:
				if (event == 1) {
					if (flag) {
						handleState(stateStack[gameTimer], 2, false);
						stateStack[gameTimer] = -1;
						handleState(-1, 0, false);
					}
				} else if (event == 0) {
					// With no pending action, the aim points at the first live actor whose bit is
					// set, in button word 1 for mode 2 and word 0 otherwise, with power 12288,
					// three quarters of 16384.
					if (pendingAction < 0) {
						current = Actor.head;
						while (current != null) {
							if (!current.done) {
								int index = current.index;
								if (gameMode == 2 ? (buttonStates[(playerIndex << 2) + 1] & 1 << index) != 0
										: (buttonStates[(playerIndex << 2) + 0] & 1 << index) != 0) {
									int[] tmp = makeVector(current.posX - cameraCursor.posX, current.posY - cameraCursor.posY);
									setVectorXY(aimVector, tmp[0], tmp[1]);
									break;
								}
							}

							current = current.nextActor;
						}

						aimPower = 12288;
						// The return skips prepare, which runs only for a non-negative
						// pendingAction.
						return;
					}

					prepare(pendingAction);
				}
				break;

			default:
				break;
		}
	}

	public static final void initSprites(int action) {
		// Actions 16, 27, 61, 77, 83 and 92 build new objects on each call; most others reuse an
		// existing sprite and only reset its state.
		switch (action) {
			case 16:
				cursorSprite = new Sprite();
				cursorSprite.action = 16;
				cursorSprite.updateListPosition(-1, 1);
				cursorSprite.sticky = true;
				break;

			case 24:
				if (ballActor == null) {
					ballActor = new Actor(512, new Sprite());
				}

				ballActor.index = 24;
				ballActor.action.setState(24, 0, 0, -99, 0, 0, 3, 1, false);
				break;

			case 27:
				buttonSprites = new Sprite[2];
				for (int i = 0; i < 2; i++) {
					buttonSprites[i] = new Sprite();
					buttonSprites[i].setState(27, 0, 0, 0, 0, 0, 1, 1, false);
				}
				break;

			case 35:
				initFonts();
				setMetrics(-1, 4, 12, 11);
				break;

			case 41:
				if (cursorButton == null) {
					cursorButton = new Sprite();
				}

				cursorButton.setState(41, 0, 0, -99, -99, -99, 5, 2, true);
				break;

			case 43:
				if (confirmButton == null) {
					confirmButton = new Sprite();
				}

				confirmButton.setState(43, 6, 66, 0, -99, -99, -99, 2, true);
				labels2 = new String[4];
				labels2[0] = wrapText(getString(131112), 53);
				labels2[1] = wrapText(getString(131113), 54);
				labels2[2] = wrapText(getString(131114), 54);
				labels2[3] = getString(131115);
				break;

			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
				// Actions 46 to 54 map to cardSprites indices 0 to 8, matching that array's nine
				// entries.
				initDigitSprite(action - 46);
				break;

			case 55:
				if (cancelSprite == null) {
					cancelSprite = new Sprite();
				}

				cancelSprite.highlighted = false;
				cancelSprite.setState(55, 10, 110, 0, -99, -99, 6, 2, false);
				break;

			case 58: {
				// For these actions the size record sits at 9 * action, e.g. 9 * 58 = 522, with
				// one value at +0 and the other at +4.
				int h = readIntBE(dataBlock, 526);
				int w = readIntBE(dataBlock, 522);
				if (scrollBarBottom == null) {
					scrollBarBottom = new Sprite(w, h, -1, false);
				}

				scrollBarBottom.setSequence(0);
				scrollBarBottom.updateListPosition(6, 2);
				if (bottomWidget == null) {
					bottomWidget = new Sprite(w, h, -1, false);
				}

				bottomWidget.setSequence(1);
				bottomWidget.updateListPosition(6, 2);
				break;
			}

			case 59: {
				int h = readIntBE(dataBlock, 535);
				int w = readIntBE(dataBlock, 531);
				if (activeItem == null) {
					activeItem = new Sprite(w, h, -1, false);
				}

				activeItem.setState(59, 81, 51, 0, -99, -99, -99, 2, activeItem.sticky);
				break;
			}

			case 60:
				if (dialogFrame == null) {
					dialogFrame = new Sprite();
				}

				dialogFrame.setState(60, 0, 0, 0, 0, 0, 4, 2, true);
				break;

			case 61:
				actionButtons = new Sprite[2];
				for (int i = 0; i < 2; i++) {
					actionButtons[i] = new Sprite();
					actionButtons[i].setState(61, 0, 0, 0, -99, -99, 1, 1, true);
				}

				// With the default panelX of 60 and hudOffsetY of 0, the buttons land at (6, 178)
				// and (217, 178).
				actionButtons[0].setPosition(panelX - 60 + 6, hudOffsetY + 178);
				actionButtons[1].setPosition(panelX + 157, hudOffsetY + 178);
				break;

			case 63: {
				int h = readIntBE(dataBlock, 571);
				int w = readIntBE(dataBlock, 567);
				if (helpPanel == null) {
					helpPanel = new Sprite(w, h, -1, false);
				}

				helpPanel.frame = 0;
				helpPanel.setSequence(0);
				helpPanel.setPosition(73, 127);
				helpPanel.updateListPosition(-1, 2);
				helpPanel.highlighted = false;
				break;
			}

			case 64: {
				int h = readIntBE(dataBlock, 580);
				int w = readIntBE(dataBlock, 576);
				if (musicToggleSprite == null) {
					musicToggleSprite = new Sprite(w, h, -1, false);
				}

				musicToggleSprite.frame = 0;
				musicToggleSprite.setSequence(0);
				musicToggleSprite.setPosition(88, 77);
				musicToggleSprite.updateListPosition(-1, 2);
				musicToggleSprite.highlighted = false;
				break;
			}

			case 66: {
				int h = readIntBE(dataBlock, 598);
				int w = readIntBE(dataBlock, 594);
				if (bossNode == null) {
					bossNode = new Actor(512, new Sprite(w, h, -1, false));
				}

				bossNode.index = 66;
				bossNode.action.updateListPosition(-1, 1);
				bossNode.action.action = 66;
				bossNode.action.setPosition(58, 147);
				break;
			}

			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72: {
				int offset = 9 * action;
				int h = readIntBE(dataBlock, offset + 4);
				int w = readIntBE(dataBlock, offset + 0);
				// Actions 67 to 72 give slots 0 to 5 in tabIcons, and the record offset is 9 *
				// action, e.g. 603 for action 67.
				int slot = action - 67;
				if (tabIcons[slot] == null) {
					tabIcons[slot] = new Sprite(w, h, -1, false);
				}

				tabIcons[slot].setState(action, 88, 102, 0, 0, -99, -99, 2, false);
				break;
			}

			case 73:
				if (scoreLabel == null) {
					scoreLabel = new Sprite(121, 99);
				}

				scoreLabel.setPosition(88, 132);
				scoreLabel.updateListPosition(-1, 1);
				scoreLabel.highlighted = false;
				break;

			case 76:
				if (backButton == null) {
					backButton = new Sprite(128, 143);
				}

				backButton.setPosition(88, 102);
				backButton.updateListPosition(-1, 1);
				backButton.highlighted = false;
				break;

			case 77:
				pointerSprite = new Sprite();
				pointerSprite.action = 77;
				pointerSprite.updateListPosition(2, 1);
				pointerSprite.sticky = false;
				break;

			case 83:
				backWidget = new Sprite();
				backWidget.setState(83, 0, 0, -99, -99, -99, 0, 0, false);
				backWidget.highlighted = true;
				break;

			case 85:
				resetMusic();
				preloadSounds();
				break;

			case 86:
				// Resource 17 is marked used and loaded before initTables runs, then marked unused
				// and loadPending is called again.
				markUsed(17);
				loadPending(-1);
				initTables();
				markUnused(17);
				loadPending(-1);
				break;

			case 87:
				initTrigTables();
				break;

			case 88:
				loadTables();
				break;

			case 91:
				if (okButton == null) {
					okButton = new Sprite(125, 142);
				}

				okButton.setPosition(88, 102);
				okButton.updateListPosition(-1, 1);
				okButton.highlighted = false;
				break;

			case 92:
				helpSprite = new Sprite();
				helpSprite.setState(92, 0, 0, -99, -99, -99, 7, 2, false);
				break;

			default:
				break;
		}
	}

	public static final void initDigitSprite(int index) {
		// Uses the same 9-byte record layout as initSprites, e.g. index 0 reads from offset 414,
		// yet every digit sprite gets state 46.
		int offset = 9 * (46 + index);
		int h = readIntBE(dataBlock, offset + 4);
		int w = readIntBE(dataBlock, offset + 0);
		if (cardSprites[index] == null) {
			cardSprites[index] = new Sprite(w, h, -1, false);
		}

		cardSprites[index].setState(46, 0, 0, -99, -99, -99, 1, 1, true);
		setLabel(index);
	}

	public final void drawButtons(Graphics graphics) {
		// Both icons are drawn under a 24 by 24 clip anchored at buttonX, 90.
		graphics.setClip(buttonX, 90, 24, 24);
		Sprite.drawIcon(graphics, 3, buttonX, 90, 24);
		Sprite.drawIcon(graphics, 0, buttonY - 24, 90, 24);
	}

	/**
	 * Writes an int in little-endian byte order.
	 */
	private static final void writeInt(ByteArrayOutputStream out, int v) {
		// Low byte first: 300 is written as 44, 1, 0, 0.
		out.write(v & 255);
		out.write(v >> 8 & 255);
		out.write(v >> 16 & 255);
		out.write(v >> 24 & 255);
	}

	private final void saveSlot(int slot) {
		// Record layout: eight little-endian ints (32 bytes), then a length byte and the low byte
		// of each name char; slot n goes to record n + 1.
		ByteArrayOutputStream tempOut = new ByteArrayOutputStream();

		for (int i = 0; i < 8; i++) {
			writeInt(tempOut, cardData[slot][i]);
		}

		for (int i = 0; i < 1; i++) {
			byte len;
			// The length is cast to a byte, and the same value is written as the prefix and used
			// to copy the chars.
			char[] buf = new char[len = (byte) answerText[slot][i].length()];
			answerText[slot][i].getChars(0, len, buf, 0);
			tempOut.write(len);

			for (int k = 0; k < len; k++) {
				tempOut.write(buf[k]);
			}
		}

		byte[] data = tempOut.toByteArray();
		saveRecord(1 + slot, data, data.length);
	}

	/**
	 * Clear save name.
	 */
	public static final void clearSaveName(int slot, int index) {
		answerText[slot][index].delete(0, answerText[slot][index].length());
	}

	/**
	 * Is slot empty?
	 */
	public static final boolean isSlotEmpty(int slot) {
		if (cardData[slot][0] == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Is slot closed?
	 */
	public static final boolean isSlotClosed(int slot) {
		if (cardData[slot][0] == 3) {
			return true;
		}
		return false;
	}

	/**
	 * Is slot ready?
	 */
	public static final boolean isSlotReady(int slot) {
		if (cardData[slot][0] == 4) {
			return true;
		}
		return false;
	}

	/**
	 * Loads slot.
	 */
	public final boolean loadSlot(int slot) {
		// A missing record returns false and leaves cardData and answerText untouched.
		if (!hasRecord(1 + slot)) {
			return false;
		}

		byte[] data = loadRecord(1 + slot);
		int pos = 0;
		for (int i = 0; i < 8; i++) {
			// Rebuilds each int from four little-endian bytes, the reverse of writeInt.
			cardData[slot][i] = (data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16)
					+ ((data[pos + 3] & 255) << 24);
			pos += 4;
		}

		for (int i = 0; i < 1; i++) {
			// The name buffer is cleared before appending, so text from an earlier load does not
			// remain.
			byte len = data[pos++];
			clearSaveName(slot, i);

			for (int k = 0; k < len; k++) {
				answerText[slot][i].append((char) data[pos++]);
			}
		}

		return true;
	}

	public static final void selectSlot(int slot) {
		currentSlot = slot;
		// Entry 2 feeds both gameMode and startMode, and entry 7 becomes the fadeDone flag.
		setSelected(cardData[slot][1]);
		gameMode = cardData[slot][2];
		startMode = cardData[slot][2];
		fadeDone = cardData[slot][7] != 0;
		setSpriteText(playerSprites[playerIndex], answerText[currentSlot][0].toString());
	}

	/**
	 * Resets slot.
	 */
	public final void resetSlot(int slot) {
		// Entries 1 and 2 are not reset, so a cleared slot keeps its last selection and mode.
		cardData[slot][0] = 0;
		cardData[slot][3] = 150;
		cardData[slot][4] = 0;
		cardData[slot][5] = 3;
		cardData[slot][6] = 0;
		cardData[slot][7] = 0;

		for (int i = 0; i < 1; i++) {
			clearSaveName(slot, i);
		}
	}

	/**
	 * Apply upgrade.
	 */
	public static final void applyUpgrade(int slot, int upgradeType) {
		switch (upgradeType) {
			case 1: {
				// Both cases use cardData[slot][4] >> 1 as the item row, e.g. 5 selects row 2.
				int itemSlot = cardData[slot][4] >> 1;
				cardData[slot][3] += bonusPoints;
				cardData[slot][3] += itemPrices[itemSlot][2];
				for (int i = 0; i < 4; i++) {
					// Type 1 adds bonusPoints, the item's column 2 value and all four entries of
					// contactCounts[1] to the total at index 3.
					cardData[slot][3] += contactCounts[1][i];
				}
				break;
			}
			case 4:
				if (category == 1) {
					int itemSlot = cardData[slot][4] >> 1;
					cardData[slot][3] += getWeaponPrice(bonusHits);
					// Marks the item row as owned, e.g. row 2 sets bit 4 in entry 6.
					cardData[slot][6] |= 1 << itemSlot;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the current slot's item price: full for type 2, half for type 1, a fifth otherwise.
	 */
	public static final int getWeaponPrice(int upgradeType) {
		int itemSlot = cardData[currentSlot][4] >> 1;
		// Uses currentSlot, not a parameter, so selectSlot must have run; with price 99 the
		// results are 99, 49 and 19, since integer division truncates.
		int price = itemPrices[itemSlot][3];
		if (upgradeType == 2) {
			return price;
		}
		if (upgradeType == 1) {
			return price / 2;
		}
		return price / 5;
	}

	/**
	 * Saves scores.
	 */
	private final void saveScores() {
		ByteArrayOutputStream tempOut = new ByteArrayOutputStream();

		for (int i = 0; i < 5; i++) {
			// Each row is written as two little-endian ints for columns 1 and 2, one byte for
			// column 0, then a length byte and the name bytes in the platform's default encoding.
			writeInt(tempOut, lineTable[i][1]);
			writeInt(tempOut, lineTable[i][2]);
			tempOut.write(lineTable[i][0]);
			byte[] nameBytes = labelNames[i].getBytes();
			tempOut.write((byte) nameBytes.length);

			for (int j = 0; j < nameBytes.length; j++) {
				tempOut.write(nameBytes[j]);
			}
		}

		byte[] data = tempOut.toByteArray();
		saveRecord(4, data, data.length);
	}

	/**
	 * Loads scores.
	 */
	private final void loadScores() {
		// Runs only while lineTable is null, so the table is loaded once; the arrays are allocated
		// before the record check so loadDefaultScores has somewhere to write.
		if (lineTable == null) {
			labelNames = new String[5];
			lineTable = new int[5][3];
			if (!hasRecord(4)) {
				loadDefaultScores();
				return;
			}

			int pos = 0;
			byte[] data = loadRecord(4);
			for (int i = 0; i < 5; i++) {
				lineTable[i][1] = (data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16)
						+ ((data[pos + 3] & 255) << 24);
				pos += 4;
				lineTable[i][2] = (data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16)
						+ ((data[pos + 3] & 255) << 24);
				pos += 4;
				// Column 0 and the length come back as signed bytes, mirroring the single bytes
				// written by saveScores.
				lineTable[i][0] = data[pos++];
				byte len = data[pos++];
				labelNames[i] = "";

				for (int j = 0; j < len; j++) {
					StringBuffer buffer = new StringBuffer();
					String[] names = labelNames;
					// Each char is appended by building a new string from the previous name.
					names[i] = buffer.append(names[i]).append((char) data[pos++]).toString();
				}
			}
		}
	}

	/**
	 * Loads default scores.
	 */
	public final void loadDefaultScores() {
		// Resource 17 and resource 31 follow the same sequence: marked used and loaded before
		// their bytes are read.
		markUsed(31);
		loadPending(-1);
		byte[] buf = getBytes2(31);

		int pos = 0;
		for (int i = 0; i < 5; i++) {
			// Each default row takes 10 bytes: a string id, an int for column 1, then one byte
			// each for columns 0 and 2, so labelNames and lineTable must already be allocated.
			int strId = readIntBE(buf, pos);
			pos += 4;
			labelNames[i] = getString(strId);
			lineTable[i][1] = readIntBE(buf, pos);
			pos += 4;
			lineTable[i][0] = buf[pos++];
			lineTable[i][2] = buf[pos++];
		}
	}
}
