// Move-candidate testing and processing of the queued units.
public final class GameLogic extends GameScreen {

	/**
	 * Rejects a move whose volume range falls outside the screen's allowed minimum and maximum
	 * before any simulation is done. Otherwise it casts the moving body along the candidate
	 * vector, shortens c.vector to the first contact, resolves that contact and casts a second
	 * time. It returns true only if the second cast strikes the candidate's parent sprite or its
	 * body.
	 */
	private static final boolean isSafeShortRange(MoveCandidate c) {
		if (c.lowVolume < GameScreen.minVolume) return false;
		if (c.highVolume > GameScreen.maxVolume) return false;
		Sprite2.reset();
		Sprite2 s;
		// While another sprite is being tested, the enemy set's body is paused so it stays put
		// during the ray casts; it is unpaused again just before returning.
		if ((s = c.sprite) != GameScreen.enemySet) {
			GameScreen.enemySet.body.paused = true;
		}
		Vec.copy(s.body.velocity, c.vector);
		Vec.scale(s.body.velocity, 2 << 14);
		Vec.copy(s.body.direction, s.body.velocity);
		s.body.speed = Vec.length(s.body.direction);
		Vec.normalize(s.body.direction);
		int steps = 1;
		int dist = 0;
		int saveX = s.body.x;
		int saveY = s.body.y;
		// Halves the per-step velocity and doubles the step count until speed is at most 330 in
		// 14-bit fixed point, so the total distance stays about the same; for example, a speed of
		// 1000<<14 becomes 250<<14 over 4 steps.
		while (s.body.speed > 330 << 14) {
			steps <<= 1;
			s.body.speed >>= 1;
			s.body.velocity[0] >>= 1;
			s.body.velocity[1] >>= 1;
		}
		Sprite2.hitSprite = null;
		Sprite2.hitOther = null;
		int n = 0;
		// The 1024-unit cast budget is split evenly across the steps, so 4 steps cast 256 each;
		// castRay's return plus the distance already covered gives n.
		int stepSize = 1024 / steps;
		for (int i = 0; i < steps; i++) {
			n = dist + Sprite2.castRay(Sprite2.sprites, stepSize, false, true, false);
			if (Sprite2.hitSprite != null) break;
			s.body.x += s.body.velocity[0];
			s.body.y += s.body.velocity[1];
			dist += stepSize;
		}
		// The cast only advanced the real body for probing, so its position is put back before any
		// result is applied.
		s.body.x = saveX;
		s.body.y = saveY;
		// make hitSprite the struck sprite rather than the moving body
		if (Sprite2.hitOther != s.body) {
			Sprite2 tmp = Sprite2.hitSprite;
			Sprite2.hitSprite = Sprite2.hitOther;
			Sprite2.hitOther = tmp;
		}
		if (n <= Integer.MAX_VALUE) {
			// k is n times 16; the two lines below scale the unit direction by the restored full
			// speed (speed*steps) and by k, rounding each fixed-point product with +8192 >> 14, to
			// get the travel up to the contact.
			int k = n << 14 >> 10;
			long cx = ((long) (int) ((long) s.body.direction[0] * (s.body.speed * steps) + 8192 >> 14)) * k + 8192;
			c.vector[0] = (int) (cx >> 14);
			long cy = ((long) (int) ((long) s.body.direction[1] * (s.body.speed * steps) + 8192 >> 14)) * k + 8192;
			c.vector[1] = (int) (cy >> 14);
		}
		boolean hit = false;
		boolean result = false;
		// Only a solid struck sprite counts: the body is moved to the contact point and
		// resolveContact runs, then velocity is rebuilt from the possibly changed direction and
		// the halved speed for the second cast.
		if (Sprite2.hitSprite != null && Sprite2.hitSprite.solid) {
			hit = true;
			s.body.x += c.vector[0];
			s.body.y += c.vector[1];
			Sprite2.resolveContact(Sprite2.hitOther, Sprite2.hitSprite);
			Vec.copy(s.body.velocity, s.body.direction);
			Vec.scale(s.body.velocity, s.body.speed);
		}
		if (hit) {
			int dist2 = 0;
			int saveX2 = s.body.x;
			int saveY2 = s.body.y;
			Sprite2.hitSprite = null;
			Sprite2.hitOther = null;
			int n2 = 0;
			// The second cast starts from the contact point with the same step count and step size
			// as the first.
			for (int i = 0; i < steps; i++) {
				n2 = dist2 + Sprite2.castRay(Sprite2.sprites, stepSize, false, true, false);
				if (Sprite2.hitSprite != null) break;
				s.body.x += s.body.velocity[0];
				s.body.y += s.body.velocity[1];
				dist2 += stepSize;
			}
			s.body.x = saveX2;
			s.body.y = saveY2;
			if (Sprite2.hitOther != s.body) {
				Sprite2 tmp = Sprite2.hitSprite;
				Sprite2.hitSprite = Sprite2.hitOther;
				Sprite2.hitOther = tmp;
			}
			int[] v2 = new int[2];
			if (n2 <= Integer.MAX_VALUE) {
				int k = n2 << 14 >> 10;
				long cx = ((long) (int) ((long) s.body.direction[0] * (s.body.speed * steps) + 8192 >> 14)) * k + 8192;
				v2[0] = (int) (cx >> 14);
				long cy = ((long) (int) ((long) s.body.direction[1] * (s.body.speed * steps) + 8192 >> 14)) * k + 8192;
				v2[1] = (int) (cy >> 14);
			}
			if (Sprite2.hitSprite != null) {
				// Success needs the second contact to be the parent's sprite or its body; when
				// flag bits 0x401 are set, the landing point must also lie within 4<<14 of the
				// parent's origin on both axes.
				if (Sprite2.hitSprite == c.parent.sprite || Sprite2.hitSprite == c.parent.sprite.body) {
					result = true;
					if ((Sprite2.hitSprite.flags & 0x401) != 0) {
						int dhx = s.body.x + v2[0] - c.parent.origin[0];
						if (dhx < 0) dhx = -dhx;
						if (dhx < 4 << 14) {
							int dhy = s.body.y + v2[1] - c.parent.origin[1];
							if (dhy < 0) dhy = -dhy;
							if (dhy >= 4 << 14) result = false;
						} else result = false;
					}
				}
			}
			// Restores the position saved before the first cast, not the contact point, so the
			// body leaves exactly where it started.
			s.body.x = saveX;
			s.body.y = saveY;
		}
		s.body.speed = 0;
		GameScreen.enemySet.body.paused = false;
		return result;
	}

	/**
	 * Follows the same two-cast test as the short-range version, but with a 4096-unit budget (k is
	 * n times 4). Only a struck sprite of kind 27 counts as a contact, handled by applyContact,
	 * and the struck sprite is paused while the second ray is cast.
	 */
	private static final boolean isSafeLongRange(MoveCandidate c) {
		if (c.lowVolume < GameScreen.minVolume) return false;
		if (c.highVolume > GameScreen.maxVolume) return false;
		Sprite2.reset();
		Sprite2 s;
		if ((s = c.sprite) != GameScreen.enemySet) {
			GameScreen.enemySet.body.paused = true;
		}
		Vec.copy(s.body.velocity, c.vector);
		Vec.scale(s.body.velocity, 2 << 14);
		Vec.copy(s.body.direction, s.body.velocity);
		s.body.speed = Vec.length(s.body.direction);
		Vec.normalize(s.body.direction);
		int steps = 1;
		int dist = 0;
		int saveX = s.body.x;
		int saveY = s.body.y;
		while (s.body.speed > 330 << 14) {
			steps <<= 1;
			s.body.speed >>= 1;
			s.body.velocity[0] >>= 1;
			s.body.velocity[1] >>= 1;
		}
		Sprite2.hitSprite = null;
		Sprite2.hitOther = null;
		int n = 0;
		int stepSize = 4096 / steps;
		for (int i = 0; i < steps; i++) {
			n = dist + Sprite2.castRay(Sprite2.sprites, stepSize, false, true, false);
			if (Sprite2.hitSprite != null) break;
			s.body.x += s.body.velocity[0];
			s.body.y += s.body.velocity[1];
			dist += stepSize;
		}
		s.body.x = saveX;
		s.body.y = saveY;
		// make hitSprite the struck sprite rather than the moving body
		if (Sprite2.hitOther != s.body) {
			Sprite2 tmp = Sprite2.hitSprite;
			Sprite2.hitSprite = Sprite2.hitOther;
			Sprite2.hitOther = tmp;
		}
		if (n <= Integer.MAX_VALUE) {
			int k = n << 14 >> 12;
			long cx = ((long) (int) ((long) s.body.direction[0] * (s.body.speed * steps) + 8192 >> 14)) * k + 8192;
			c.vector[0] = (int) (cx >> 14);
			long cy = ((long) (int) ((long) s.body.direction[1] * (s.body.speed * steps) + 8192 >> 14)) * k + 8192;
			c.vector[1] = (int) (cy >> 14);
		}
		boolean hit = false;
		boolean result = false;
		if (Sprite2.hitSprite != null && Sprite2.hitSprite.kind == 27) {
			hit = true;
			s.body.x += c.vector[0];
			s.body.y += c.vector[1];
			Sprite2.applyContact(Sprite2.hitOther, Sprite2.hitSprite);
			Vec.copy(s.body.velocity, s.body.direction);
			Vec.scale(s.body.velocity, s.body.speed);
		}
		if (hit) {
			int dist2 = 0;
			int saveX2 = s.body.x;
			int saveY2 = s.body.y;
			// pause the struck sprite while casting the second ray
			Sprite2 target;
			(target = Sprite2.hitSprite).paused = true;
			Sprite2.hitSprite = null;
			Sprite2.hitOther = null;
			int n2 = 0;
			for (int i = 0; i < steps; i++) {
				n2 = dist2 + Sprite2.castRay(Sprite2.sprites, stepSize, false, true, false);
				if (Sprite2.hitSprite != null) break;
				s.body.x += s.body.velocity[0];
				s.body.y += s.body.velocity[1];
				dist2 += stepSize;
			}
			target.paused = false;
			s.body.x = saveX2;
			s.body.y = saveY2;
			if (Sprite2.hitOther != s.body) {
				Sprite2 tmp = Sprite2.hitSprite;
				Sprite2.hitSprite = Sprite2.hitOther;
				Sprite2.hitOther = tmp;
			}
			int[] v2 = new int[2];
			if (n2 <= Integer.MAX_VALUE) {
				int k = n2 << 14 >> 12;
				long cx = ((long) (int) ((long) s.body.direction[0] * (s.body.speed * steps) + 8192 >> 14)) * k + 8192;
				v2[0] = (int) (cx >> 14);
				long cy = ((long) (int) ((long) s.body.direction[1] * (s.body.speed * steps) + 8192 >> 14)) * k + 8192;
				v2[1] = (int) (cy >> 14);
			}
			if (Sprite2.hitSprite != null) {
				if (Sprite2.hitSprite == c.parent.sprite || Sprite2.hitSprite == c.parent.sprite.body) {
					result = true;
					if ((Sprite2.hitSprite.flags & 0x401) != 0) {
						int dhx = s.body.x + v2[0] - c.parent.origin[0];
						if (dhx < 0) dhx = -dhx;
						if (dhx < 4 << 14) {
							int dhy = s.body.y + v2[1] - c.parent.origin[1];
							if (dhy < 0) dhy = -dhy;
							if (dhy >= 4 << 14) result = false;
						} else result = false;
					}
				}
			}
			s.body.x = saveX;
			s.body.y = saveY;
		}
		s.body.speed = 0;
		GameScreen.enemySet.body.paused = false;
		return result;
	}

	/**
	 * Returns 1 when the sprite is blocked and 3 when it lies within the margin of any playfield
	 * edge. Returns 2 for the loaded-level checks that follow and 0 otherwise. The y coordinate is
	 * negated before comparing it with the playfield's top and bottom bounds.
	 */
	private static final int getThreatLevel(Sprite2 s) {
		// A sprite with a body is judged by the body's position.
		if (s.body != null) s = s.body;
		if (Sprite2.isBlocked(s)) return 1;
		if (s.x > Playfield.rightBound - Playfield.margin) return 3;
		if (s.x < Playfield.leftBound + Playfield.margin) return 3;
		if (s.y < -(Playfield.bottomBound - Playfield.margin)) return 3;
		if (s.y > -(Playfield.topBound + Playfield.margin)) return 3;
		if (GameScreen.loadedOk) {
			if (GameScreen.difficulty == 1) {
				// On difficulty 1, a point more than 72 units from the playfield offset ranks as
				// 2.
				int[] v = new int[2];
				v[0] = s.x - (Playfield.offsetX << Vec.shift);
				v[1] = s.y + (Playfield.offsetY << Vec.shift);
				if (Vec.length(v) > 72 << Vec.shift) return 2;
			}
			if (s.y > -Playfield.threshold) return 2;
		}
		return 0;
	}

	/**
	 * Starting from the candidate's origin, steps the enemy set backwards against the candidate's
	 * vector by Playfield.speed per step, for at most 30 steps. It returns the last targetable
	 * position found, or null when the slot mask excludes the sprite's kind or the vector has zero
	 * length.
	 */
	private static final MoveCandidate findBestCandidate(MoveCandidate c) {
		int mask = GameScreen.slotMasks[(GameScreen.activeSlot << 2) + 1];
		if ((mask & 1 << c.sprite.kind) != 0) {
			int dist;
			// The zero-length check also guards the division below.
			if ((dist = FixedMath.hypot(c.vector[0], c.vector[1])) == 0) return null;
			long q = 16384;
			q <<= 14;
			q <<= 1;
			// blend is the rounded reciprocal of dist in 14-bit fixed point (2^28 / dist); for a
			// vector (3<<14, 4<<14) of length 5<<14 it is 3277, so blend*vx>>14 gives 9831, about
			// 0.6, the unit x component.
			int blend = (int) (q / dist + 1L) >> 1;
			int ox = -(int) ((long) Playfield.speed * (int) ((long) blend * c.vector[0] + 8192 >> 14) + 8192 >> 14);
			int oy = -(int) ((long) Playfield.speed * (int) ((long) blend * c.vector[1] + 8192 >> 14) + 8192 >> 14);
			GameScreen.enemySet.x = GameScreen.enemySet.body.x = c.origin[0] + ox;
			GameScreen.enemySet.y = GameScreen.enemySet.body.y = c.origin[1] + oy;
			MoveCandidate candidate = null;
			for (int i = 1; i <= 30; i++) {
				int level;
				// A blocked or out-of-bounds position ends the walk, keeping whatever candidate
				// was already accepted.
				if ((level = getThreatLevel(GameScreen.enemySet)) == 1) return candidate;
				else {
					if (level == 3) return candidate;
					else {
						// Only a level-0 position makes a new candidate. A non-targetable one ends
						// the search with the previous candidate, and from the fourth step on the
						// first accepted candidate is returned at once. Level-2 positions are
						// simply stepped past.
						if (level == 0) {
							MoveCandidate c2;
							if (!isTargetable(c2 = new MoveCandidate(GameScreen.enemySet, c))) return candidate;
							else candidate = c2;
							if (i >= 4) return candidate;
						}
					}
				}
				GameScreen.enemySet.body.x += ox;
				GameScreen.enemySet.body.y += oy;
				GameScreen.enemySet.x = GameScreen.enemySet.body.x;
				GameScreen.enemySet.y = GameScreen.enemySet.body.y;
			}
			return candidate;
		} else return null;
	}

	/**
	 * Clearing noteCount and countNine makes the next processNextUnit call set flagFour and return
	 * immediately.
	 */
	private static final void resetSelection() {
		GameScreen.countEight = -1;
		GameScreen.flagFour = false;
		GameScreen.countNine = 0;
		GameScreen.prevIndex = -1;
		GameScreen.noteCount = 0;
	}

	/**
	 * Scores notes[countNine], plays it and runs the simulation until it settles. It then divides
	 * the stored score by a multiplier built from what happened and advances countNine; once all
	 * notes are done it sets flagFour.
	 */
	private static final void processNextUnit() {
		if (GameScreen.countNine >= GameScreen.noteCount) {
			GameScreen.flagFour = true;
			return;
		}
		MoveCandidate nc = GameScreen.notes[GameScreen.countNine];
		// The base cost is scaleA*distance plus scaleB*(1 - ratio) in 14-bit fixed point, where
		// 16384 stands for 1.0.
		int result = (int) ((long) GameScreen.scaleA * nc.distance + 8192 >> 14) + (int) ((long) GameScreen.scaleB * (16384 - nc.ratio) + 8192 >> 14);
		if ((nc.flags & 1) != 0) {
			// Turns a whole percentage into fixed point with rounding: a tile value of 50 gives
			// 8192, which halves result.
			int n2 = (int) (((long) GameScreen.currentTiles[13] << 14 << 1) / 100 + 1L);
			n2 >>= 1;
			result = (int) ((long) result * n2 + 8192 >> 14);
		}
		if ((nc.flags & 2) != 0) {
			int n2 = (int) (((long) GameScreen.currentTiles[14] << 14 << 1) / 100 + 1L);
			n2 >>= 1;
			result = (int) ((long) result * n2 + 8192 >> 14);
		}
		if ((nc.flags & 4) != 0) result <<= 1;
		// Stores 1024/(1 + result) in fixed point, rounded; a result of 0 gives 1024<<14.
		GameScreen.intArray[GameScreen.countNine] = (int) (((long) (1024 << 14) << 14 << 1) / (result + 16384) + 1L) >> 1;
		Sprite2.reset();
		GameScreen.playNote(GameScreen.countNine, true);
		updateCamera(GameScreen.enemySet.body, false);
		int n2 = 1;
		// Active slots are counted before the simulation so the count after it can show whether
		// slots increased.
		int n3 = countActiveSlots2();
		// menuFlags is cleared so only bits set during this simulation affect the multiplier
		// below; wasRunning is forced true for the run and restored afterwards.
		GameScreen.menuFlags = 0x0;
		boolean wasRunning = GameScreen.wasRunning;
		GameScreen.wasRunning = true;
		// step the simulation until nothing moves, at most 1000 rounds
		do {
			Sprite2.hitCount = 0;
			Sprite2.moveAll(Sprite2.sprites, 80);
			for (int i3 = 0; i3 < GameScreen.actorList.length; ++i3) {
				Sprite2 body;
				if ((body = GameScreen.actorList[i3].body) != null) {
					// A body that leaves the playfield by more than margin plus slack on any side
					// is paused and deactivated once; one that is already paused is skipped.
					if (body.x + Playfield.margin < Playfield.leftBound - Playfield.slack) {
						if (body.paused) continue;
						body.paused = true;
						body.active = false;
					} else {
						if (body.x - Playfield.margin > Playfield.rightBound + Playfield.slack) {
							if (body.paused) continue;
							body.paused = true;
							body.active = false;
						} else {
							if (-body.y + Playfield.margin < Playfield.topBound - Playfield.slack) {
								if (body.paused) continue;
								body.paused = true;
								body.active = false;
							} else {
								if (-body.y - Playfield.margin > Playfield.bottomBound + Playfield.slack) {
									if (body.paused) continue;
									body.paused = true;
									body.active = false;
								}
							}
						}
					}
				}
			}
		} while (Sprite2.hitCount != 0 && ++n2 <= 1000);
		GameScreen.wasRunning = wasRunning;
		int n4 = countActiveSlots2();
		expandQueue();
		// result is reused as a multiplier starting at 1.0; flag bit 0x8 replaces it with
		// currentTiles[19] percent using plain integer math, so 150 gives 24576.
		result = 16384;
		boolean flag2 = false;
		if ((GameScreen.menuFlags & 0x8) != 0) result = 16384 * GameScreen.currentTiles[19] / 100;
		else {
			// If the enemy body ended up paused outside difficulty 4, currentTiles[15] applies.
			// Otherwise, either of flag bits 0x40000 or 0x4000 brings in currentTiles[16]. flag2
			// records when one of these cases applied.
			if (GameScreen.enemySet.body.paused && GameScreen.difficulty != 4) {
				int n5 = (int) (((long) GameScreen.currentTiles[15] << 14 << 1) / 100 + 1L);
				n5 >>= 1;
				result = (int) ((long) result * n5 + 8192 >> 14);
				flag2 = true;
			} else {
				if ((GameScreen.menuFlags & 0x40000) != 0 || (GameScreen.menuFlags & 0x4000) != 0) {
					int n5 = (int) (((long) GameScreen.currentTiles[16] << 14 << 1) / 100 + 1L);
					n5 >>= 1;
					result = (int) ((long) result * n5 + 8192 >> 14);
					flag2 = true;
				}
			}
			// An increase in active slots applies currentTiles[18]; no increase sets flag2
			// instead.
			if (n4 > n3) {
				int n5 = (int) (((long) GameScreen.currentTiles[18] << 14 << 1) / 100 + 1L);
				n5 >>= 1;
				result = (int) ((long) result * n5 + 8192 >> 14);
			} else flag2 = true;
			if ((GameScreen.menuFlags & 0x10) != 0) {
				int n5 = (int) (((long) GameScreen.currentTiles[17] << 14 << 1) / 100 + 1L);
				n5 >>= 1;
				result = (int) ((long) result * n5 + 8192 >> 14);
				flag2 = true;
			}
		}
		// Divides the stored score by the multiplier with rounding, so a multiplier of 0.5 doubles
		// it.
		GameScreen.intArray[GameScreen.countNine] = (int) (((long) GameScreen.intArray[GameScreen.countNine] << 14 << 1) / result + 1L) >> 1;
		// On grid cell [14][14] with the active slot's car state at -1, any flag2 case zeroes this
		// note's score.
		if (GameScreen.currentTiles == GameScreen.cellGrid[14][14]) {
			if (GameScreen.carStates[GameScreen.activeSlot] == -1 &&
				flag2) GameScreen.intArray[GameScreen.countNine] = 0;
		}
		++GameScreen.countNine;
	}
}
