import java.util.Random;

public class GameAssets {

	public static int status;
	private static int pendingTasks = 0;

	public static byte charSpacing;
	public static byte spaceWidth;
	public static int[] intTable;
	private static long longTable[];
	public static byte[] data;
	public static int shotFlags;
	public static boolean enabled;
	public static int[] playerRules = new int[8];
	public static int[] pairValues = new int[2];
	public static int searchStage;
	public static int stageStep;
	public static int[] aiSettings;
	public static int[][] shotRanges = new int[5][2];
	public static boolean bankShots;
	public static boolean comboShots;
	public static Actor currentBall;
	public static int bestRating;
	public static int bestCandidate;
	// shot nodes: actor, target point, direction, parent node, cached result
	public static Object[][] shots = new Object[60][5];
	public static int shotCount;
	public static int counter;

	public static int[] candidates = new int[18];
	public static int candidateCount;
	public static boolean anyBall;
	public static int aimIndex;
	public static int skippedBalls = 0;
	public static boolean active;
	public static boolean ready;
	public static int gameMode;
	public static int[] fixedUnits = new int[] { 0, 65536, 131072, 196608, 262144, 327680, 393216 };
	public static byte targetNumber;

	public static boolean aimAtBall;
	public static boolean aimSettled;
	public static int[] aimOffset = newVector(0, 0);
	public static int shotPower;
	public static int[] aimDirection = newVector(0, 0);
	public static Actor cueBall;
	public static Sprite sprite;
	public static int linkCount;
	public static int currentPlayer;
	public static int[] playerProfiles = new int[2];
	public static Random random;

	// Success chance of a shot chain; the result is cached in node[4]
	public static int shotChance(Object node[]) {
		if (node[4] != null)
			return ((int[]) node[4])[0];
		int result[] = new int[4];
		node[4] = result;
		Object parent[] = (Object[]) node[3];

		result[0] = shotChance(parent);
		if (result[0] == 0) {
			result[0] = 0;
			return 0;
		}

		int parentResult[] = (int[]) parent[4];
		Actor actor = (Actor) node[0];
		int direction[] = copyVector((int[]) node[2]);
		Actor parentActor = (Actor) parent[0];
		int parentDirection[] = copyVector((int[]) parent[2]);
		result[1] = vectorLength(direction);
		result[2] = parentResult[2];
		normalizeVector(direction);
		normalizeVector(parentDirection);
		int dot = 16384;
		if (parentActor.type == 8)
			result[2] = (int) ((((long) parentResult[2] << 28) / 8192) >> 14);
		else if (parentActor.type == 1) {
			if (parentDirection[0] == 0 && parentDirection[1] == 0)
				dot = 16384;
			else
				dot = dotProduct(direction, parentDirection);
			// A cosine of zero or less means this leg cannot push the parent ball along its
			// required direction.
			if (dot <= 0) {
				result[0] = 0;
				return 0;
			}

			// Dividing the error by the cosine makes thin cuts less accurate: at dot 8192 (60
			// degrees) the error doubles.
			result[2] = (int) ((((long) result[2] << 28) / dot) >> 14);
			result[0] = (int) ((((long) parentResult[0] * dot) >> 14));
		}
		result[2] = Actor.combine(result[2], result[1]);
		result[1] += parentResult[1];
		// An error above 32768 (2.0) means the shot is treated as impossible.
		if (result[2] > 32768)
			result[0] = 0;
		node[4] = result;
		return result[0];
	}

	/**
	 * Candidates are stored as triples: shot index, chance and weight, so i is a candidate number,
	 * not an offset.
	 */
	public static int rateCandidate(int i) {
		i *= 3;
		Object node[] = shots[candidates[i + 0]];
		Actor previous = (Actor) ((Object[]) node[3])[0];
		Actor actor = (Actor) node[0];
		candidates[i + 1] = shotChance(node);
		if (candidates[i + 1] == 0) {
			candidates[i + 2] = 0;
			return 0;
		}
		// Chains below this profile's minimum chance are dropped, so weaker AI profiles can be
		// given a lower bar.
		if (candidates[i + 1] < aiSettings[playerProfiles[currentPlayer] * 14 + 6]) {
			candidates[i + 2] = 0;
			return 0;
		}
		boolean flag = false;
		// Starts at -1 so that links counts the edges between nodes, not the nodes.
		int links = -1;
		int distance = 0;
		Object chain[] = shots[candidates[i + 0]];
		linkCount = 0;
		for (; chain != null; chain = (Object[]) chain[3]) {
			Actor current = (Actor) chain[0];
			distance += vectorLength((int[]) chain[2]);
			links++;
			if (current.type == 8)
				flag = true;
			if (previous != null && current != null)
				if (current.type != 1) {
					addCollision(previous, current);
					current = previous;
				} else {
					addCollision(current, previous);
				}
			previous = current;
		}

		resetSequence();
		candidates[i + 2] = 16384;
		// The weight starts at 1.0 (16384). Flag 8 raises it to 4.0, and the other flags halve or
		// quarter it. Flag 0x10 without 0x20 rejects the shot outright.
		if ((shotFlags & 8) != 0)
			candidates[i + 2] <<= 2;
		else {
			if ((shotFlags & 0x40) != 0)
				candidates[i + 2] >>= 1;
			if ((shotFlags & 0x2000) == 0 && gameMode != 2)
				candidates[i + 2] >>= 1;
			else if ((shotFlags & 0x2000) == 0 && (shotFlags & 0x20000) == 0 && gameMode == 2)
				candidates[i + 2] >>= 1;
			if ((shotFlags & 0x40000) != 0 || (shotFlags & 0x4000) != 0)
				candidates[i + 2] >>= 1;
			if ((shotFlags & 2) != 0)
				candidates[i + 2] >>= 1;
			if ((shotFlags & 0x20) != 0)
				candidates[i + 2] >>= 2;
			else if ((shotFlags & 0x10) != 0) {
				candidates[i + 2] = 0;
				return 0;
			}
		}
		if (flag)
			candidates[i + 1] = (int) ((candidates[i + 1] * 8192L) >> 14);
		if (distance > 0)
			candidates[i + 1] = (int) ((long) candidates[i + 1] * (16384 - (int) ((((long) distance << 28) / 0x1400000L) >> 14)) >> 14);
		if (links > 1)
			candidates[i + 1] = (int) ((long) candidates[i + 1] * (int) (4398046511104L / (int) ((links - 1) << 14) >> 14) >> 14);
		int k = candidates[i + 1];
		// Runs once: the returned score is chance times weight in fixed point.
		for (int l = 2; l < 3; l++)
			k = (int) ((((long) k * candidates[i + l])) >> 14);

		return k;
	}

	public static void prepareShot(int i) {
		Object node[] = shots[candidates[i * 3 + 0]];
		int result[] = (int[]) node[4];
		Object parent[];
		if (aimAtBall) {
			if ((parent = (Object[]) node[3]) != null) {
				Actor actor = (Actor) parent[0];
				assignVector(aimDirection, actor.x - cueBall.x, actor.y - cueBall.y);
			} else {
				setVector(aimDirection, (int[]) node[2]);
			}
		} else {
			setVector(aimDirection, (int[]) node[2]);
		}
		int j = aiSettings[playerProfiles[currentPlayer] * 14 + 11];
		if (j != 0) {
			// k lies in [2-j, j], so the aim is rotated by a random amount that is roughly
			// symmetric around zero.
			int k = j - (random.nextInt() & 0xffffff) % ((j << 1) - 1);
			rotateVector(aimDirection, k);
		}
		shotPower = adjustPower(result[2]);
		assignVector(aimOffset, 0, 0);
		aimSettled = false;
	}

	/**
	 * A run that reaches step 1016 or more of 1024 without being stopped counts as a clear path.
	 */
	public static boolean isPathClear(Actor actor) {
		actor.probe.probeMode = 1;
		int i;
		// Fast probes above 1769472 are simulated in two halves: the half velocity is run from the
		// start, then again from the midpoint. Position and velocity are restored afterwards.
		if (Math.abs(actor.probe.velocity[1]) > 1769472) {
			assignVector(actor.probe.velocity, (actor.probe.velocity[0] >> 1), (actor.probe.velocity[1] >> 1));
			i = Actor.simulate(Actor.probeGroup, 1024, false, true, true);
			if (i >= 1016) {
				actor.probe.setPosition(actor.probe.x + actor.probe.velocity[0], actor.probe.y + actor.probe.velocity[1]);
				i = Actor.simulate(Actor.probeGroup, 1024, false, true, true);
				actor.probe.setPosition(actor.x, actor.y);
			}
			assignVector(actor.probe.velocity, (actor.probe.velocity[0] << 1), (actor.probe.velocity[1] << 1));
		} else {
			i = Actor.simulate(Actor.probeGroup, 1024, false, true, true);
		}
		actor.probe.probeMode = 0;
		if (i >= 1016)
			return true;
		return false;
	}

	public static void tryBankShot(Actor actor, Object node[]) {
		actor.probe.x = actor.x;
		actor.probe.y = actor.y;
		actor.probe.velocity[0] = 0;
		actor.probe.velocity[1] = 0;
		int target[] = (int[]) node[1];
		// Only targets inside the cushion rectangle (x 221184..1253376, y -2400256..-204800) can
		// be reached by a bank.
		if (target[0] < 221184 || target[0] > 1253376 || target[1] < -2400256 || target[1] > -204800)
			return;
		int[] hit = new int[2];
		for (int i = 0; i < 4; i++) {
			// Each accepted bank adds two nodes, so 58 leaves room for both within the 60 slots.
			if (shotCount >= 58) {
				actor.probe.velocity[0] = 0;
				actor.probe.velocity[1] = 0;
				return;
			}
			actor.probe.setPosition(actor.x, actor.y);
			// Each case mirrors the target across one cushion (left, top, right, bottom) and finds
			// where the straight line to the mirror image meets that cushion.
			switch (i) {
			case 0:
				int j = target[1] - actor.probe.y;
				int k = 221184 - actor.probe.x;
				int i2 = k + 221184 - target[0];
				int i4 = (int) (((long) k << 28) / i2 >> 14);
				hit[0] = 221184;
				hit[1] = actor.probe.y + (int) (((long) j * i4) >> 14);
				break;

			case 1:
				i2 = target[0] - actor.probe.x;
				j = -204800 - actor.probe.y;
				k = j - 204800 - target[1];
				i4 = (int) (((long) j << 28) / k >> 14);
				hit[0] = actor.probe.x + (int) (((long) i2 * i4) >> 14);
				hit[1] = -204800;
				break;

			case 2:
				j = target[1] - actor.probe.y;
				i2 = 1253376 - actor.probe.x;
				k = i2 + 1253376 - target[0];
				i4 = (int) (((long) i2 << 28) / k >> 14);
				hit[0] = 1253376;
				hit[1] = actor.probe.y + (int) (((long) j * i4) >> 14);
				break;

			case 3:
				i2 = target[0] - actor.probe.x;
				j = -2400256 - actor.probe.y;
				k = j + (-2400256 - target[1]);
				i4 = (int) (((long) j << 28) / k >> 14);
				hit[0] = actor.probe.x + (int) (((long) i2 * i4) >> 14);
				hit[1] = -2400256;
				break;
			}
			if (i == 0 || i == 2) {
				// Hit points on the side cushions near the pocket bands are rejected.
				if (hit[1] > -278528 || (hit[1] < -1196032 && hit[1] > -1409024) || hit[1] < -2441216) {
					assignVector(actor.probe.velocity, 0, 0);
					continue;
				}
			}
			if ((i == 1 || i == 3) && (hit[0] < 180224 || hit[0] > 1294336)) {
				assignVector(actor.probe.velocity, 0, 0);
				continue;
			}
			if (hit[0] < 221184 || hit[0] > 1253376 || hit[1] < -2400256 || hit[1] > -204800) {
				assignVector(actor.probe.velocity, 0, 0);
				continue;
			}
			assignVector(actor.probe.velocity, (hit[0] - actor.probe.x), (hit[1] - actor.probe.y));
			// Both legs, ball to cushion and cushion to target, must be clear.
			if (hit[0] <= 180224 || hit[0] >= 1294336 || hit[1] <= -2441216 || hit[1] >= -163840 || !isPathClear(actor))
				continue;
			actor.probe.setPosition(hit[0], hit[1]);
			assignVector(actor.probe.velocity, (target[0] - hit[0]), (target[1] - hit[1]));
			if (!isPathClear(actor))
				continue;
			actor.probe.setPosition(hit[0], hit[1]);
			assignVector(actor.probe.velocity, (target[0] - hit[0]), (target[1] - hit[1]));
			// The cushion node goes first so that the ball node can use it as its parent.
			int cushionShot = storeAction(Actor.cushion, hit, actor.probe.velocity, null, node);
			actor.probe.setPosition(actor.x, actor.y);
			assignVector(actor.probe.velocity, hit[0] - actor.probe.x, hit[1] - actor.probe.y);
			int shot = storeAction(actor, null, actor.probe.velocity, null, (Object[]) shots[cushionShot]);
			if (actor == cueBall && candidateCount < 6) {
				int candidate = enqueue(shot);
				int rating = rateCandidate(candidate);
				if (rating == 0) {
					candidateCount--;
					// Both the cushion node and the ball node are discarded with the rejected
					// candidate.
					shotCount -= 2;
				} else if (bestRating < rating) {
					bestRating = rating;
					bestCandidate = candidate;
				}
				continue;
			}
			int aim[] = (int[]) shots[shot][1];
			assignVector(actor.probe.velocity, hit[0] - actor.probe.x, hit[1] - actor.probe.y);
			actor.probe.x = actor.x;
			actor.probe.y = actor.y;
			setVector(aim, actor.probe.velocity);
			normalizeVector(aim);
			// The point 81920 behind the ball, opposite its travel direction, is where the
			// striking ball must be. If that point is off the table, both new nodes are dropped.
			scaleVector(aim, -81920);
			assignVector(aim, actor.probe.x + aim[0], actor.probe.y + aim[1]);
			if (aim[0] < 221184 || aim[0] > 1253376 || aim[1] < -2400256 || aim[1] > -204800)
				shotCount -= 2;
		}

		actor.probe.x = actor.x;
		actor.probe.y = actor.y;
		assignVector(actor.probe.velocity, 0, 0);
	}

	public static void tryDirectShot(Actor actor, Object node[]) {
		actor.probe.x = actor.x;
		actor.probe.y = actor.y;
		actor.probe.velocity[0] = 0;
		actor.probe.velocity[1] = 0;
		int target[] = (int[]) node[1];
		assignVector(actor.probe.velocity, (target[0] - actor.probe.x), (target[1] - actor.probe.y));
		if (isPathClear(actor)) {
			int shot = storeAction(actor, null, actor.probe.velocity, null, node);
			if (actor == cueBall) {
				int candidate = enqueue(shot);
				int rating = rateCandidate(candidate);
				if (rating == 0) {
					candidateCount--;
					// Only one node was added here, so only one is removed.
					shotCount--;
				} else if (bestRating < rating) {
					bestRating = rating;
					bestCandidate = candidate;
				}
			} else {
				int aim[] = (int[]) shots[shot][1];
				aim[0] = actor.probe.velocity[0];
				aim[1] = actor.probe.velocity[1];
				normalizeVector(aim);
				scaleVector(aim, -81920);
				aim[0] = actor.probe.x + aim[0];
				aim[1] = actor.probe.y + aim[1];
				if (aim[0] < 221184 || aim[0] > 1253376 || aim[1] < -2400256 || aim[1] > -204800)
					shotCount--;
			}
		}
		actor.probe.velocity[0] = 0;
		actor.probe.velocity[1] = 0;
	}

	public static int adjustPower(int i) {
		int j = (int) (((long) i * aiSettings[playerProfiles[currentPlayer] * 14 + 2]) >> 14)
				+ (int) (((long) aiSettings[playerProfiles[currentPlayer] * 14 + 5] * (((random.nextInt() & 0x3ff) << 14) >> 10)) >> 14);
		if (j < 0) {
			// A negative power falls back to 819 (about 0.05), not to zero.
			j = 819;
		} else if (j > 16384) {
			j = 16384;
		}
		return j;
	}

	public static void findPocketShots() {
		int i = 0;
		// Root result: chance 1.0, length 0 and base error 1638 (about 0.1).
		int rootResult[] = { 16384, 0, 1638, 16384 };
		shotCount = 0;
		for (Actor pocket = Actor.pockets; pocket != null; pocket = pocket.next)
			i = storeAction(pocket, pocket.target, null, rootResult, null);

		shotRanges[0][0] = 0;
		shotRanges[0][1] = i;
	}

	public static void findBallShots(int i) {
		int j = 0;
		int rootResult[] = { 16384, 0, 1638, 16384 };
		shotCount = 0;
		for (currentBall = Actor.balls; currentBall != null;) {
			// Adds five roots: the ball centre and points 40960 away on each axis.
			if (currentBall.number == i) {
				int position[] = newVector(currentBall.x, currentBall.y);
				storeAction(currentBall, position, null, rootResult, null);
				position[0] = currentBall.x + 40960;
				position[1] = currentBall.y;
				storeAction(currentBall, position, null, rootResult, null);
				position[0] = currentBall.x - 40960;
				position[1] = currentBall.y;
				storeAction(currentBall, position, null, rootResult, null);
				position[0] = currentBall.x;
				position[1] = currentBall.y + 40960;
				storeAction(currentBall, position, null, rootResult, null);
				position[0] = currentBall.x;
				position[1] = currentBall.y - 40960;
				j = storeAction(currentBall, position, null, rootResult, null);
				break;
			}
			currentBall = currentBall.next;
		}

		shotRanges[0][0] = 0;
		shotRanges[0][1] = j;
	}

	public static void tryCueShots(int i, boolean flag) {
		// A range start of 0 marks an empty stage, because index 0 is only ever a root. Range ends
		// are inclusive.
		if (shotRanges[i][0] != 0) {
			for (int j = shotRanges[i][0]; j <= shotRanges[i][1] && shotCount < 60 && candidateCount < 6; j++) {
				Object node[] = shots[j];
				Actor actor = (Actor) node[0];
				if (actor.type == 1) {
					int number = actor.number;
					if ((playerRules[(currentPlayer << 2) + 1] & (1 << number)) == 0)
						continue;
				}
				if ((Actor) node[0] != Actor.cushion)
					if (flag)
						tryBankShot(cueBall, node);
					else
						tryDirectShot(cueBall, node);
			}
		}
		searchStage++;
		stageStep = 0;
	}

	/**
	 * Processes one source node per call (stageStep), so the search can be spread across frames.
	 * shotRanges[target] is opened on the first step and closed after the last.
	 */
	public static void extendShots(int target, int source, boolean flag) {
		if (stageStep == 0)
			shotRanges[target][0] = shotCount;
		int index = stageStep + shotRanges[source][0];
		if (shotRanges[source][0] != 0 || source == 0) {
			Object node[] = shots[index];
			int bit = 1;
			currentBall = Actor.balls;
			while (currentBall != null) {
				// The bit is shifted before first use, so the first ball in the list maps to bit
				// 2.
				bit <<= 1;
				int number = currentBall.number;
				check: {
					if (!currentBall.removed && (bit & skippedBalls) == 0 && currentBall != node[0] && (source != 0 || number != 0) || anyBall) {
						switch (gameMode) {
						case 0:
						case 1: {
							Actor actor = (Actor) node[0];
							if (actor.type == 1) {
								int actorNumber = actor.number;
								if (number == 0 && (playerRules[(currentPlayer << 2) + 1] & 1 << actorNumber) != 0) {
									// skippedBalls persists across the steps of a stage and is
									// cleared only when the stage ends.
									skippedBalls |= bit;
									break check;
								}
							}
							if (source == 0 && (playerRules[(currentPlayer << 2) + 0] & 1 << number) == 0) {
								skippedBalls |= bit;
								break check;
							}
							break;
						}
						case 2: {
							Actor actor = (Actor) node[0];
							if (actor.type == 1) {
								int actorNumber = actor.number;
								if (number == 0 && actorNumber != targetNumber)
									break check;
							}
							break;
						}
						default:
							break;
						}
						// leaves the ball loop once the shot table or candidate list is full
						if (shotCount >= 60 || candidateCount >= 6)
							break;
						if (flag)
							tryBankShot(currentBall, node);
						else
							tryDirectShot(currentBall, node);
					}
				}
				currentBall = currentBall.next;
			}
		}
		if (index >= shotRanges[source][1]) {
			// If nothing was added, the range is reset to 0/0 so that later stages see it as
			// empty.
			if (shotRanges[target][0] == shotCount) {
				shotRanges[target][0] = 0;
				shotRanges[target][1] = 0;
			} else {
				shotRanges[target][1] = shotCount - 1;
			}
			searchStage++;
			stageStep = 0;
			skippedBalls = 0;
		} else {
			stageStep++;
		}
	}

	public static void searchSteps(int steps) {
		int done = 0;
		while (done < steps) {
			// Stages turned off by bankShots or comboShots count no work and advance immediately,
			// so they do not use up the step budget.
			int work = 0;
			switch (searchStage) {
			case 0:
				extendShots(1, 0, false);
				work++;
				break;
			case 1:
				tryCueShots(1, false);
				work++;
				break;
			case 2:
				if (bankShots) {
					tryCueShots(1, true);
					work++;
				}
				break;
			case 3:
				if (bankShots) {
					extendShots(2, 0, true);
					work++;
				}
				break;
			case 4:
				if (bankShots) {
					tryCueShots(2, false);
					work++;
				}
				break;
			case 5:
				if (comboShots) {
					extendShots(3, 1, false);
					work++;
				}
				break;
			case 6:
				if (comboShots) {
					tryCueShots(3, false);
					work++;
				}
				break;
			case 7:
				if (comboShots && bankShots) {
					tryCueShots(3, true);
					work++;
				}
				break;
			case 8:
				if (comboShots && bankShots) {
					extendShots(4, 1, true);
					work++;
				}
				break;
			case 9:
				if (comboShots && bankShots) {
					tryCueShots(4, false);
					work++;
				}
				break;
			default:
				break;
			}
			done += work;
			// Stage 9 is last: reaching it ends this call and moves the search past every case.
			if (searchStage >= 9) {
				done = steps;
				searchStage++;
			}
			if (work == 0)
				searchStage++;
		}
	}

	/**
	 * Places the cue ball on the aim list entry at aimIndex. aimIndex -1 means there are no more
	 * entries.
	 */
	public static void advanceAim() {
		int i = shotRanges[1][0];

		if (i == 0) {
			aimIndex = -1;
			return;
		}

		Object node[];
		Actor actor;

		if (gameMode == 2) {
			i += aimIndex;
			node = shots[i];
			actor = (Actor) node[0];

			if (i > shotRanges[1][1])
				aimIndex = -1;

			if (actor == null || actor.number != targetNumber || aimIndex == -1)
				return;

		} else {

			i += aimIndex;
			if (i > shotRanges[1][1]) { // end of aim list reached

				aimIndex = -1;
				return;
			}

			node = shots[i];
			actor = (Actor) node[0];

		}

		int step[] = copyVector((int[]) node[2]);
		normalizeVector(step);
		// Steps of 163840 go backwards along the shot direction.
		scaleVector(step, -163840);

		cueBall.setPosition(actor.x, actor.y);

		// move the cue ball back along the shot line while it still overlaps
		for (; step != null && aimIndex != -1; ) {
			cueBall.x += step[0];
			cueBall.y += step[1];

			// If the cue ball leaves the cushion rectangle, this entry is abandoned and the next
			// one is tried recursively.
			if (-cueBall.y <= 204800 || -cueBall.y >= 2400256 || cueBall.x <= 221184 || cueBall.x >= 1253376) {
				step = null;
				aimIndex += 1;
				advanceAim();
			}

			if (!Actor.overlaps(cueBall))
				break;
		}

		return;
	}

	public static int interpolate(int from, int to, int numerator, int denominator) {
		return from + (to - from) * numerator / denominator;
	}

}
