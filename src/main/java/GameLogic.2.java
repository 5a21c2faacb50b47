/**
 * Loads a scene's packed event table into GameScreen.sceneEvents as one short array per event,
 * then acts on those rows: it positions sprite events, switches actor states and runs every event
 * of a scene. loadScene is the entry point: it opens the archive, parses, closes it, calls
 * prepareScene, numbers the type 204 events from GameScreen.nextSpriteId, and finally places their
 * sprites. Parsing makes two passes over the same bytes, first counting events and then decoding
 * them. Each row keeps the 8-byte header in fields 0–4 and the type-specific values after it. All
 * state is shared through GameScreen statics (sceneEvents, resourceUsed, sprites, actors), so the
 * later methods read what loadScene stored.
 */
public final class GameLogic extends GameScreen {

	/* Parses the event table of a scene into GameScreen.sceneEvents[sceneIndex]. */
	static void parseSceneEvents(int sceneIndex) {
		// The bytes are read from whatever archive is open; loadScene opens "/8" around this call,
		// so other callers must open an archive first.
		byte[] data = Engine.loadSceneData(sceneIndex);
		int count = 0;
		int bodyStart;
		int bodyLength;
		// first pass: count the events; each one has an 8-byte header followed by a type-specific body
		for (int offset = 0; offset < data.length; offset = bodyStart + bodyLength) {
			count++;
			// Masking to 0..255 keeps type codes above 127 from turning negative, so they can
			// match 201–213.
			int type = Engine.readByte(data, offset) & 0xff;
			offset += 8;
			bodyStart = offset;
			switch (type) {
				case 201:
					bodyLength = 9;
					break;
				case 202:
					bodyLength = 10;
					break;
				case 203:
					bodyLength = 14;
					break;
				case 204:
					bodyLength = 23;
					break;
				case 205:
					bodyLength = 22;
					break;
				case 206:
					bodyLength = 12;
					break;
				case 207:
					bodyLength = 17;
					break;
				case 208:
					bodyLength = 1;
					break;
				case 209:
					bodyLength = 17;
					break;
				case 210:
					bodyLength = 5;
					break;
				case 211:
					bodyLength = 1;
					break;
				case 212:
					bodyLength = 1;
					break;
				case 213:
					bodyLength = 18;
					break;
				// An unknown type adds no body, so it consumes only its 8 header bytes.
				default:
					bodyLength = 0;
					break;
			}
		}
		// The second pass walks the same bytes from the start; each case leaves offset just past
		// its body. For example, type 201 reads two shorts and five bytes, 9 bytes in all,
		// matching the first pass.
		int offset = 0;
		// Allocating a new outer array replaces any table already stored for this scene.
		GameScreen.sceneEvents[sceneIndex] = new short[count][];
		for (int index = 0; index < count; index++) {
			int type = Engine.readByte(data, offset) & 0xff;
			// The row holds 5 header fields plus the type's field count, e.g. 5 + 7 = 12 entries
			// for type 201, indices 0–11.
			int size = 5 + eventFieldCount(type);
			GameScreen.sceneEvents[sceneIndex][index] = new short[size];
			switch (type) {
				case 201:
					{
						short[] fields = GameScreen.sceneEvents[sceneIndex][index];
						int start = offset;
						byte[] buf = data;
						int pos = readEventHeader(data, start, fields);
						fields[5] = Engine.readShort(buf, pos);
						pos += 2;
						fields[6] = Engine.readShort(buf, pos);
						pos += 2;
						fields[7] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[8] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[9] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[10] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[11] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						offset = pos;
						break;
					}
				case 202:
					{
						short[] fields = GameScreen.sceneEvents[sceneIndex][index];
						int start = offset;
						byte[] buf = data;
						int pos = readEventHeader(data, start, fields);
						fields[5] = Engine.readShort(buf, pos);
						pos += 2;
						fields[6] = Engine.readShort(buf, pos);
						pos += 2;
						fields[7] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[8] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[9] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[10] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[11] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[12] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						offset = pos;
						break;
					}
				case 203:
					{
						short[] fields = GameScreen.sceneEvents[sceneIndex][index];
						int start = offset;
						byte[] buf = data;
						int pos = readEventHeader(data, start, fields);
						fields[5] = Engine.readShort(buf, pos);
						pos += 2;
						fields[6] = Engine.readShort(buf, pos);
						pos += 2;
						fields[7] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[8] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[9] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[10] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[11] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[12] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[13] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[14] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[15] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[16] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						offset = pos;
						break;
					}
				case 204:
					{
						short[] fields = GameScreen.sceneEvents[sceneIndex][index];
						int start = offset;
						byte[] buf = data;
						int pos = readEventHeader(data, start, fields);
						fields[5] = Engine.readShort(buf, pos);
						pos += 2;
						fields[6] = Engine.readShort(buf, pos);
						pos += 2;
						fields[7] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[8] = Engine.readShort(buf, pos);
						pos += 2;
						fields[9] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						// Field 10 and fields 20–23 are cast without the 0xff mask, unlike the
						// surrounding byte fields.
						fields[10] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[11] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[12] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[13] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[14] = Engine.readShort(buf, pos);
						pos += 2;
						fields[15] = Engine.readShort(buf, pos);
						pos += 2;
						fields[16] = Engine.readShort(buf, pos);
						pos += 2;
						fields[17] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						// Field 19 is not read from the data; it is set to 1 here, and field 18
						// stays 0 until loadScene assigns a sprite id.
						fields[19] = 1;
						fields[20] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[21] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[22] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[23] = (short) Engine.readByte(buf, pos);
						pos++;
						// Field 9 is read as a raw byte and then swapped for the entry of
						// IndexTable.indices at that position, e.g. raw 3 becomes indices[3]. This
						// runs after all reads, so pos is unaffected.
						fields[9] = (short) IndexTable.indices[fields[9]];
						offset = pos;
						break;
					}
				case 205:
					{
						short[] fields = GameScreen.sceneEvents[sceneIndex][index];
						int start = offset;
						byte[] buf = data;
						int pos = readEventHeader(data, start, fields);
						fields[5] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[6] = Engine.readShort(buf, pos);
						pos += 2;
						fields[7] = Engine.readShort(buf, pos);
						pos += 2;
						fields[8] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[9] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[10] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[11] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[12] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[13] = Engine.readShort(buf, pos);
						pos += 2;
						fields[14] = Engine.readShort(buf, pos);
						pos += 2;
						fields[15] = Engine.readShort(buf, pos);
						pos += 2;
						fields[16] = Engine.readShort(buf, pos);
						pos += 2;
						// The two bytes at this position are skipped and field 17 starts at -1;
						// setActorStates ignores a type 205 event until a non-negative value is
						// stored here.
						fields[17] = -1;
						pos += 2;
						fields[18] = Engine.readShort(buf, pos);
						pos += 2;
						// On levels 38 and 28 only, the resource ids 4 and 34 are swapped for a
						// slot chosen by GameScreen.variant: 0, 3, or any other value.
						if (GameScreen.currentLevel == 38 || GameScreen.currentLevel == 28) {
							if (fields[5] == 4) {
								if (GameScreen.variant == 0) {
									fields[5] = toResourceId(GameScreen.slotAByMode0);
								} else if (GameScreen.variant == 3) {
									fields[5] = toResourceId(GameScreen.slotAByMode3);
								} else {
									fields[5] = toResourceId(GameScreen.slotAByModeOther);
								}
							} else if (fields[5] == 34) {
								if (GameScreen.variant == 0) {
									fields[5] = toResourceId(GameScreen.slotBByMode0);
								} else if (GameScreen.variant == 3) {
									fields[5] = toResourceId(GameScreen.slotBByMode3);
								} else {
									fields[5] = toResourceId(GameScreen.slotBByModeOther);
								}
							}
						}
						// On the special stage, an event with resource 11 and field 6 equal to 3
						// becomes stageResources[0] with field 6 set to 7.
						if (GameScreen.currentStage == GameScreen.specialStage && fields[5] == 11 && fields[6] == 3) {
							fields[5] = toResourceId(GameScreen.stageResources[0]);
							fields[6] = 7;
						}
						if (fields[5] == 1) {
							// For resource 1, field 8 is replaced by the default entry for the
							// selected character.
							fields[8] = DefaultTable.defaults[GameScreen.selectedCharacter];
						}
						if (fields[5] == 2) {
							fields[5] = 2;
						}
						offset = pos;
						// Every type 205 event marks resource 75. The second mark reads field 5
						// after the substitutions above, so the final resource id is the one
						// flagged.
						GameScreen.resourceUsed[75] = true;
						GameScreen.resourceUsed[GameScreen.sceneEvents[sceneIndex][index][5]] = true;
						break;
					}
				case 206:
					{
						short[] fields = GameScreen.sceneEvents[sceneIndex][index];
						int start = offset;
						byte[] buf = data;
						int pos = readEventHeader(data, start, fields);
						fields[5] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[6] = Engine.readShort(buf, pos);
						pos += 2;
						fields[7] = Engine.readShort(buf, pos);
						pos += 2;
						fields[8] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[9] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[10] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[11] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[12] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[13] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[14] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						offset = pos;
						break;
					}
				case 207:
					{
						short[] fields = GameScreen.sceneEvents[sceneIndex][index];
						int start = offset;
						byte[] buf = data;
						int pos = readEventHeader(data, start, fields);
						// Every field of this type is cast without the 0xff mask. Field 5 is then
						// used directly as a resourceUsed index.
						fields[5] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[6] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[7] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[8] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[9] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[10] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[11] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[12] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[13] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[14] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[15] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[16] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[17] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[18] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[19] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[20] = (short) Engine.readByte(buf, pos);
						pos++;
						fields[21] = (short) Engine.readByte(buf, pos);
						pos++;
						offset = pos;
						GameScreen.resourceUsed[GameScreen.sceneEvents[sceneIndex][index][5]] = true;
						// Scene 23 also flags resources 65 through 70 once for each of its type
						// 207 events.
						if (sceneIndex == 23) {
							GameScreen.resourceUsed[65] = true;
							GameScreen.resourceUsed[66] = true;
							GameScreen.resourceUsed[67] = true;
							GameScreen.resourceUsed[68] = true;
							GameScreen.resourceUsed[69] = true;
							GameScreen.resourceUsed[70] = true;
						}
						break;
					}
				case 208:
					{
						short[] fields = GameScreen.sceneEvents[sceneIndex][index];
						int start = offset;
						byte[] buf = data;
						int pos = readEventHeader(data, start, fields);
						fields[5] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						offset = pos;
						break;
					}
				case 209:
					{
						short[] fields = GameScreen.sceneEvents[sceneIndex][index];
						int start = offset;
						byte[] buf = data;
						int pos = readEventHeader(data, start, fields);
						fields[5] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[6] = Engine.readShort(buf, pos);
						pos += 2;
						fields[7] = Engine.readShort(buf, pos);
						pos += 2;
						fields[8] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[9] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[10] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[11] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[12] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[13] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[14] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[15] = Engine.readShort(buf, pos);
						pos += 2;
						fields[16] = Engine.readShort(buf, pos);
						pos += 2;
						fields[17] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						offset = pos;
						break;
					}
				case 210:
					{
						short[] fields = GameScreen.sceneEvents[sceneIndex][index];
						int start = offset;
						byte[] buf = data;
						int pos = readEventHeader(data, start, fields);
						fields[5] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						fields[6] = Engine.readShort(buf, pos);
						pos += 2;
						fields[7] = Engine.readShort(buf, pos);
						pos += 2;
						offset = pos;
						break;
					}
				case 211:
					{
						short[] fields = GameScreen.sceneEvents[sceneIndex][index];
						int start = offset;
						byte[] buf = data;
						int pos = readEventHeader(data, start, fields);
						fields[5] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						offset = pos;
						break;
					}
				case 212:
					{
						short[] fields = GameScreen.sceneEvents[sceneIndex][index];
						int start = offset;
						byte[] buf = data;
						int pos = readEventHeader(data, start, fields);
						fields[5] = (short) (Engine.readByte(buf, pos) & 0xff);
						pos++;
						offset = pos;
						break;
					}
				case 213:
					{
						short[] fields = GameScreen.sceneEvents[sceneIndex][index];
						int start = offset;
						byte[] buf = data;
						int pos = readEventHeader(data, start, fields);
						fields[5] = Engine.readShort(buf, pos);
						pos += 2;
						fields[6] = Engine.readShort(buf, pos);
						pos += 2;
						fields[7] = Engine.readShort(buf, pos);
						pos += 2;
						fields[8] = Engine.readShort(buf, pos);
						pos += 2;
						fields[9] = Engine.readShort(buf, pos);
						pos += 2;
						fields[10] = Engine.readShort(buf, pos);
						pos += 2;
						fields[11] = Engine.readShort(buf, pos);
						pos += 2;
						fields[12] = Engine.readShort(buf, pos);
						pos += 2;
						fields[13] = Engine.readShort(buf, pos);
						pos += 2;
						offset = pos;
						break;
					}
				default:
					offset += 8;
					break;
			}
		}
	}

	/**
	 * Builds and shows a scene. The archive is closed before prepareScene runs. Sprite ids are
	 * handed out before placeSprites, so placement sees each event's final row.
	 */
	static void loadScene(int sceneIndex) {
		Engine.openArchive("/8");
		parseSceneEvents(sceneIndex);
		Engine.closeArchive();
		prepareScene(sceneIndex);
		for (int index = 0; index < GameScreen.sceneEvents[sceneIndex].length; index++) {
			if (GameScreen.sceneEvents[sceneIndex][index][0] == 204) {
				// Ids follow table order. For example, if nextSpriteId is 10 and the scene has two
				// type 204 events, they get 10 and 11, and the counter ends at 12.
				GameScreen.sceneEvents[sceneIndex][index][18] = (short) GameScreen.nextSpriteId;
				GameScreen.sceneEvents[sceneIndex][index][19] = 1;
				GameScreen.nextSpriteId++;
			}
		}
		placeSprites(sceneIndex);
	}

	/* Reads the 8-byte event header (type, three shorts, one byte) and returns the offset after it. */
	private static int readEventHeader(byte[] data, int offset, short[] fields) {
		// The type byte and the final header byte are masked to 0..255; the three shorts in
		// between are stored as read. The returned offset is always the start offset plus 8.
		fields[0] = (short) (Engine.readByte(data, offset) & 0xff);
		offset++;
		fields[1] = Engine.readShort(data, offset);
		offset += 2;
		fields[2] = Engine.readShort(data, offset);
		offset += 2;
		fields[3] = Engine.readShort(data, offset);
		offset += 2;
		fields[4] = (short) (Engine.readByte(data, offset) & 0xff);
		offset++;
		return offset;
	}

	/* Number of fields an event of the given type stores after its 5 header fields. */
	static int eventFieldCount(int type) {
		// The count is of stored values, not bytes. Type 204 has 23 body bytes but 19 fields
		// (indices 5–23), because several values are 2-byte shorts and fields 18 and 19 are filled
		// without reading data. An unknown type gets 0, so its row holds only the header.
		switch (type) {
			case 201:
				return 7;
			case 202:
				return 8;
			case 203:
				return 12;
			case 204:
				return 19;
			case 205:
				return 14;
			case 206:
				return 10;
			case 207:
				return 17;
			case 208:
				return 1;
			case 209:
				return 13;
			case 210:
				return 3;
			case 211:
				return 1;
			case 212:
				return 1;
			case 213:
				return 9;
			default:
				return 0;
		}
	}

	/**
	 * Applies one state to the actor linked to each type 205 event. Events whose field 17 is still
	 * negative have no actor and are skipped.
	 */
	static void setActorStates(int sceneIndex, int state) {
		for (int index = 0; index < GameScreen.sceneEvents[sceneIndex].length; index++) {
			short[] fields;
			if ((fields = GameScreen.sceneEvents[sceneIndex][index])[0] == 205 && fields[17] >= 0) {
				GameScreen.actors[fields[17]].setState(state);
			}
		}
	}

	/**
	 * Positions the sprite for every type 204 event in table order. Each later event reuses slot 1
	 * or 2, so it overwrites the earlier settings in that slot.
	 */
	static void placeSprites(int sceneIndex) {
		for (int index = 0; index < GameScreen.sceneEvents[sceneIndex].length; index++) {
			if (GameScreen.sceneEvents[sceneIndex][index][0] == 204) {
				placeSprite(sceneIndex, index);
			}
		}
	}

	/**
	 * Picks a sprite slot from field 7, positions it from the slot's base point plus the event's
	 * offsets, and sets its frame from field 10. Any exception stops placement midway, but
	 * spritesDirty is still set afterwards.
	 */
	static void placeSprite(int sceneIndex, int eventIndex) {
		try {
			short[] fields;
			int spriteSlot;
			// A field 7 value below 2 uses slot 1 and any other value uses slot 2, e.g. 1 gives
			// slot 1 and 5 gives slot 2.
			if ((fields = GameScreen.sceneEvents[sceneIndex][eventIndex])[7] + 1 - 1 < 2) {
				spriteSlot = 1;
			} else {
				spriteSlot = 2;
			}
			short spriteId = fields[8];
			short frame = fields[10];
			short offsetX = fields[11];
			short offsetY = fields[12];
			short loadMode;
			// Field 17 holds the load mode; spriteName is called only for modes 0 and 1.
			if ((loadMode = fields[17]) == 0 || loadMode == 1) {
				spriteName(spriteId);
			}
			GameScreen.sprites[spriteSlot].reset();
			GameScreen.sprites[spriteSlot].refresh();
			int baseX = GameScreen.sprites[spriteSlot].getBaseX();
			int baseY = GameScreen.sprites[spriteSlot].getBaseY();
			// The checks use equality, so only an alignFlags value of exactly 8 nudges x by 2 and
			// exactly 16 nudges y by 2. A value combining both bits moves neither.
			if (GameScreen.alignFlags == 8) {
				baseX += 2;
			}
			if (GameScreen.alignFlags == 16) {
				baseY += 2;
			}
			// For example, base (10, 20) with offsets (3, -4) and alignFlags 8 gives x = 15 and y
			// = 16.
			GameScreen.sprites[spriteSlot].x = baseX + offsetX;
			GameScreen.sprites[spriteSlot].y = baseY + offsetY;
			if (frame == -2) {
				GameScreen.sprites[spriteSlot].setFrame(frame);
			} else {
				GameScreen.sprites[spriteSlot].setFrame(frame);
			}
		} catch (Exception ignored) {}
		GameScreen.spritesDirty = true;
	}

	/**
	 * Runs every event of a scene in table order. Scene 49 is skipped entirely until
	 * GameScreen.sceneUnlocked is set.
	 */
	static void runSceneEvents(int sceneIndex) {
		if (sceneIndex == 49 && !GameScreen.sceneUnlocked) {
			return;
		}
		for (int index = 0; index < GameScreen.sceneEvents[sceneIndex].length; index++) {
			try {
				// Each event runs inside its own try, so an exception in one event does not stop
				// the events after it.
				GameScreen.runEvent(sceneIndex, index);
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Clears the pending scene; an index of -1 marks that none is waiting.
	 */
	static void clearPendingScene() {
		GameScreen.pendingScene = null;
		GameScreen.pendingSceneIndex = -1;
	}
}
