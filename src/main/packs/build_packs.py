#!/usr/bin/env python3
"""Builds the resource packs /0../3 and the music /0.mid../5.mid that the 128x160 program reads.

Usage: build_packs.py OUTDIR   (the build runs it with target/classes)

Pack /g holds the ids of group g in id order (group sizes 12, 43, 52, 9: ids 0-11, 12-54,
55-106, 107-115, GameAssets.initResources). Each entry is its length as a big-endian base-128
number (high bit = more bytes follow), counting the type byte, then a type byte and the payload:
3 = string table (base-128 count, then per string a base-128 length and its bytes), 4 = PNG,
anything else (0 here) = raw bytes (GameAssets.loadResources).

ALL ART, TEXT AND MUSIC HERE ARE PLACEHOLDERS: images are blank one-colour PNGs of the sizes the
code draws, every string is its own id "table:index" (keeping the %i / %s markers the code fills
in), and each MIDI file is one short note. The math tables hold the real values their readers
compute with; the game tables hold plain values worked out from how the code reads them.

What each id holds (ids not listed are empty raw entries: nothing in the program reads them):
  0-5,7,10  sprite sheets (SpriteSheet.parse), 6 = font sheet; byte 0 of a sheet is the id that
            SpriteSheet caches it under, which the code uses as the sprite kind (font = 35,
            GameAssets.2 drawStyledText; cursorEntry = 59, GameAssets.6 getAnimFrame(kind, ...)).
  11        slot table: one 9-byte record per kind 0..91: int sheet id, int image id, byte
            sequence (GameAssets.5 setupSlot, GameAssets.3 loadObject, GameAssets.8 loadTable).
  12-54     images (getImage / Sprite image ids); 19 is a raw-bytes PNG (see below).
  55-76     string tables; getString(id) reads table id >>> 16, entry id & 0xffff.
  79, 81-90, 93, 95-105, 107-112   game tables, layout described at each builder below.
  94        glyph index per byte value; 99/100 sine/square-root tables.
"""
import os
import struct
import sys
import zlib


# ---------------------------------------------------------------- encoders
def varint(n):
    """Big-endian base-128, high bit set on every byte but the last (GameAssets.readVarInt)."""
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.append(0x80 | (n & 0x7F))
        n >>= 7
    return bytes(reversed(out))


def ints(values):
    return b"".join(struct.pack(">i", v) for v in values)  # GameAssets.readInt: big-endian


def png(w, h, rgb=(128, 128, 128), opaque=True, rows=None):
    """8-bit palette PNG whose image data is ONE stored (uncompressed) deflate block right after
    the zlib header: GameAssets.2 decodePng mirrors id 19 in place and relies on that layout.
    rows: optional list of h byte strings of w palette indexes (0 = background, 1 = white)."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\0" + (rows[y] if rows else bytes(w)) for y in range(h))
    assert len(raw) < 65536
    idat = b"\x78\x01" + b"\x01" + struct.pack("<HH", len(raw), len(raw) ^ 0xFFFF) + raw \
        + struct.pack(">I", zlib.adler32(raw))
    plte = bytes(rgb) + (b"\xff\xff\xff" if rows else b"")
    trns = b"" if opaque else chunk(b"tRNS", b"\x00")  # index 0 fully transparent
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", plte) + trns + chunk(b"IDAT", idat) + chunk(b"IEND", b""))


def sheet(sheet_id, w, h, anims=1):
    """SpriteSheet.parse layout: id, 0, module count, frame count, anim count; per module 3 bytes
    (unused, width, height) + 4 bytes (x, y as little-endian shorts); per frame 2 bytes (delay,
    part count) + 4 bytes per part (x offset, y offset, module, flags); per anim a length byte and
    that many frame indexes. Here: one module = the whole image, one frame drawing it centred,
    and `anims` one-phase animations all showing frame 0 (sequences the code sets: balls 0..5,
    GameAssets.7 runScript; bottomBar/okSprite 0/1, GameAssets.5; the spin dial's cursor 0/1 by
    the spin mode, GameAssets.6 drawResultPanel)."""
    out = bytes([sheet_id, 0, 1, 1, anims]) + bytes([0, w, h]) + struct.pack("<HH", 0, 0)
    out += bytes([1, 1]) + struct.pack("bbBB", -(w // 2), -(h // 2), 0, 0)
    return out + bytes([1, 0]) * anims


def font_sheet():
    """Sheet 6, cached as id 35: 94 glyphs (chars 33..126), each 6 wide and 8 high (advance 6 +
    charSpacing -1 = 5 px, lineHeight 9), laid out 32 per row in the top 24-pixel band of image
    48; colour schemes 9/10/11 read the same glyph 24/48/72 pixels lower."""
    mods = b"".join(bytes([0, 6, 8]) + struct.pack("<HH", (g % 32) * 6, (g // 32) * 8) for g in range(94))
    return bytes([35, 0, 94, 1, 1]) + mods + bytes([1, 0]) + bytes([1, 0])  # 1 empty frame, 1 anim


def font_image():
    """Image 48, 192x96: four 24-pixel bands (plain, schemes 9/10/11), each glyph a 5x7 white box
    on a transparent 6x8 cell so text shows where it is drawn."""
    rows = []
    for y in range(96):
        line = bytearray(192)
        gy = (y % 24) // 8
        if y % 8 < 7:
            for g in range(gy * 32, min(gy * 32 + 32, 94)):
                for x in range((g % 32) * 6, (g % 32) * 6 + 5):
                    line[x] = 1
        rows.append(bytes(line))
    return png(192, 96, (0, 0, 0), opaque=False, rows=rows)


def strings(items):
    return varint(len(items)) + b"".join(varint(len(s)) + s.encode("ascii") for s in items)


# ---------------------------------------------------------------- string tables
# Table sizes: one past the highest entry the code asks for (literal ids, plus base + index where
# the index range is bounded by the code: menus laid out with n items, stages 0..4, cards 0..6,
# backgrounds 0..7). Entries the code fills in keep their marker: "%i" (TextUtil.formatInt /
# format), "%s" (TextUtil.replace of 55:0 with the MIDlet version).
STRING_TABLES = {55: 1, 56: 1, 57: 1, 58: 1, 59: 1, 60: 1, 61: 1, 62: 1,  # 56-62: 3670016 + card*65536
                 63: 20, 64: 2, 65: 0, 66: 65, 67: 4, 68: 13, 69: 4, 70: 13, 71: 36,
                 72: 33, 73: 5, 74: 8, 75: 9, 76: 3}
MARKERS = {(55, 0): " %s", (70, 2): " %i", (71, 15): " %i", (72, 32): " %i"}


def string_table(t):
    return strings(["%d:%d%s" % (t, i, MARKERS.get((t, i), "")) for i in range(STRING_TABLES[t])])


def sid(t, i):
    return t << 16 | i


# ---------------------------------------------------------------- game tables
# Table in pixels (GameAssets.3 flagOutOfBounds: ball centre +-2.5 px inside x 11..79, y 10..149;
# GameAssets.8 buildSplash: head string at y 114, centre line x 45). Ball radius 2.5 px (40960).
CUE = (45, 120)  # behind the head string, where GameAssets.9 places a cue ball (x 45, y >= 114)


def rack():
    """15 balls, apex on the foot spot (45, 45), rows going up 5 px, balls 6 px apart; 8 in the
    middle of the third row, one solid and one stripe in the back corners."""
    order = [[1], [9, 2], [10, 8, 3], [11, 4, 12, 5], [6, 13, 14, 7, 15]]
    return {b: (45 - 3 * r + 6 * i, 45 - 5 * r) for r, row in enumerate(order) for i, b in enumerate(row)}


def columns(entries, x_shift=0):
    """Object / layout file (GameAssets.3 loadObject and applyLayout): count byte, then seven
    columns of `count` bytes: extra length, sequence, kind, x low, x high, y low, y high, then
    the extra bytes in entry order. x_shift is taken off x for layouts 107/108, to which
    applyLayout adds 3."""
    n = len(entries)
    cols = [[0] * n for _ in range(7)]
    extra = b""
    for k, (kind, x, y, ex) in enumerate(entries):
        x -= x_shift
        for c, v in enumerate((len(ex), 0, kind, x & 255, x >> 8, y & 255, y >> 8)):
            cols[c][k] = v
        extra += bytes(b & 255 for b in ex)
    return bytes([n]) + b"".join(bytes(c) for c in cols) + extra


def balls(numbers, pos):
    return [(0, CUE[0], CUE[1], b"")] + [(b, pos[b][0], pos[b][1], b"") for b in numbers]


def table_objects():
    """Id 111, the table loaded by loadObject (kinds 0..15 balls, 25 pockets, 26 cushion points;
    any other kind has no Actor there). Balls first, in number order (drawActorLabels walks the
    list after the cue ball by sortKey).
    Pockets: kind 25, extra = x offset, y offset of the aim point, pocket index 0..5 (pickups[]).
    Cushions: kind 26 points joined in order; every 4th segment goes to obstacles[18+] (its own
    cell 6..11) and the rest fill obstacles[0..17] three per cell 0..5, and points with extra bit
    1 clear become walls[0..11] (Actor.updateOpenCells). Decoding its masks gives the order: going
    clockwise from the top-left, rail (top), pocket jaws (top-right, 3 segments), rail, right side
    pocket, rail, bottom-right, rail (bottom), bottom-left, rail, left side pocket, rail, top-left;
    walls are the 12 knuckles in the same order. Clockwise on screen makes each segment's
    perpendicular point out of the table, the side Actor.boxHitTime expects. Extra bit 0 ends the
    chain; 25 points give the 24 segments."""
    ents = balls(range(1, 16), rack())
    pockets = [((10, 9), (3, 3)), ((80, 9), (-3, 3)), ((81, 80), (-3, 0)),
               ((80, 150), (-3, -3)), ((10, 150), (3, -3)), ((9, 80), (3, 0))]
    for i, ((x, y), (ax, ay)) in enumerate(pockets):
        ents.append((25, x, y, bytes([ax & 255, ay & 255, i])))
    knuckle, jaw = b"\x00", b"\x02"
    chain = [(17, 10, knuckle), (73, 10, knuckle), (75, 5, jaw), (84, 14, jaw), (79, 16, knuckle),
             (79, 76, knuckle), (83, 77, jaw), (83, 83, jaw), (79, 84, knuckle),
             (79, 143, knuckle), (84, 145, jaw), (75, 154, jaw), (73, 149, knuckle),
             (17, 149, knuckle), (15, 154, jaw), (6, 145, jaw), (11, 143, knuckle),
             (11, 84, knuckle), (7, 83, jaw), (7, 77, jaw), (11, 76, knuckle),
             (11, 16, knuckle), (6, 14, jaw), (15, 5, jaw), (17, 10, b"\x03")]
    ents += [(26, x, y, ex) for x, y, ex in chain]
    return columns(ents)


def slot_table():
    """Id 11: 9-byte records for kinds 0..91 (the highest kind setupSlot handles): int sprite
    sheet id, int image id, byte sequence; -1 = none. Kinds whose sprite is built from the table:
    balls 0..15 (loadObject; images 1-7 = 29 and 9-15 = 31 as in resetRenderTables), font 35,
    cards 46..52, 58 (bottomBar/okSprite), 59 (cursorEntry), 66 (activeBoard), 67 (hint),
    73 (focusSprite = new Sprite(10, 52)), 91 (infoPanel = new Sprite(4, 47)). Kind 27 (the power
    gauges, Sprite.drawGauge) has no sheet; its record retains the gauge image 114."""
    rec = {0: (0, 23), 8: (0, 24), 35: (6, 48), 58: (2, 25), 59: (3, 26), 66: (5, 27), 67: (7, 28),
           73: (10, 52), 91: (4, 47), 27: (-1, 114)}
    rec.update({k: (0, 29 if k < 8 else 31) for k in range(1, 16) if k != 8})
    rec.update({46 + i: (1, 12 + i) for i in range(7)})
    return b"".join(ints(rec.get(k, (-1, -1))) + b"\0" for k in range(92))


def runs(rows):
    """Ids 95-98 (GameAssets.8 ensureInitialized): big-endian ints, each row ended by -1; row g
    is loading group g (0 = menus, 1 = match)."""
    return b"".join(ints(list(r) + [-1]) for r in rows)


GROUP_KINDS = [[35, 87, 86, 88, 41, 60, 58, 55, 59, 43, 91, 73, 77, 16, 24, 27, 61, 83]
               + list(range(46, 53)), list(range(16)) + [66, 67]]


def ai_params():
    """Id 79 (GameAssets.3 loadSpeedTable): 7 profiles x 14 columns; columns 0-11 are ints,
    12-13 bytes (50 bytes a row). Columns 0-6 and 11 are percents (-> 14-bit fixed), 7-10 whole
    numbers. Read by GameAssets.4 (aiSettings): 2 = shot power scale, 5 = random power added,
    6 = lowest shot chance tried, 11 = aim error (rotateVector angle, 1<<20 = quarter turn).
    Read by ScreenFlow.handleComputer: 1 = power of a break from a placed cue ball, 3 and 4 =
    lowest and highest power of the first break, 9 and 10 = that cue ball's spot (x, y in table
    units: prepareShot's start spot), 12 and 13 = look for bank shots / shots through a second
    ball. Others are not read: 0. Profile p grows less accurate with p."""
    out = b""
    for p in range(7):
        cols = [0, 90, 100, 80, 100, 5 * p, 10, 0, 0, 45, -119, 20 * p]
        out += ints(cols) + bytes([1 if p < 4 else 0, 1 if p < 2 else 0])
    return out


def break_recording(power):
    """Ids 81-88 (GameAssets.8 hasConfig, GameAssets.7 runScript): int aim power (14-bit; 81/82
    and 85/86 are picked at 15564 or more, 84/88 at 9830..15563, 83/87 below), int aim x, int aim
    y (unit vector, straight up the table), int flags, short frame count, int x, int y (flags, x, y
    are read by nothing in the program: 0), 32 bytes = x, y of balls 0..15 relative to the board
    (the rack), then the script, one 0xE0-ended list of moves per frame: one still frame."""
    pos = rack()
    pos[0] = CUE
    start = bytes(v for b in range(16) for v in pos[b])
    return ints([power, 0, 16384, 0]) + struct.pack(">h", 1) + ints([0, 0]) + start + b"\xe0"


def sine():
    """Id 99: sin(i * 2pi / 256) * 16384 for i = 0..64 (quarter wave, index 64 read)."""
    import math
    return ints([round(math.sin(i * math.pi / 128) * 16384) for i in range(65)])


def sqrt_table():
    """Id 100: floor(16 * sqrt(i)) for i = 0..255; fixedSqrt indexes it below 256 and scales
    by >> 4 (small inputs) or shifts matching the input range."""
    import math
    return ints([math.isqrt(256 * i) for i in range(256)])


def char_glyphs():
    """Id 94: glyph index per byte value: chars 33..126 -> glyphs 0..93, all else -1 (blank,
    advanced by spaceWidth)."""
    return bytes((c - 33) if 33 <= c <= 126 else 255 for c in range(256))


def build():
    e = {}  # id -> (type, payload)
    img = lambda w, h, **k: (4, png(w, h, **k))
    for i, (sid_, w, h, a) in {0: (0, 5, 5, 6), 1: (46, 32, 32, 2), 2: (58, 8, 8, 2), 3: (59, 8, 8, 2),
                               4: (91, 8, 8, 3), 5: (66, 8, 8, 1), 7: (67, 8, 8, 1), 10: (73, 8, 8, 1)}.items():
        e[i] = (0, sheet(sid_, w, h, a))
    e[6] = (0, font_sheet())
    e[11] = (0, slot_table())
    # Images. Sizes from where they are drawn; 8x8 where the drawing code is missing.
    for i in list(range(12, 19)) + list(range(32, 39)):
        e[i] = img(32, 32)  # card sprites (records 46..52) and the per-card image of id 90
    e[19] = (0, png(47, 80, (0, 90, 40)))  # raw: a quarter of the 91x160 table, mirrored 3 times
    e[20] = e[21] = img(37, 160, rgb=(0, 0, 0))  # side panels (Sprite.drawSideBorders, showIntro)
    # 92 (Sprite.loadShape): the colour schemes 0..8 (card + 1, GameAssets.selectIndex), six int
    # colours each: two fills, two second fills, two borders (shapeData / shapeDataAlt).
    e[92] = (0, ints([c for k in range(9) for c in (0x404040 + 0x101010 * k, 0x303030 + 0x101010 * k,
                                                   0x606060, 0x505050, 0xffffff, 0xc0c0c0)]))
    e[22] = img(128, 160, rgb=(0, 0, 0))     # full-screen background
    for i in (23, 24, 29, 31):
        e[i] = img(5, 5)                     # balls: cue, 8, solids, stripes (radius 2.5 px)
    for i in (25, 26, 27, 28, 47, 52):
        e[i] = img(8, 8, opaque=False)       # sprites of kinds 58, 59, 66, 67, 91, 73
    e[46] = img(8, 50, opaque=False)         # drawn 42 px above its clip top (GameCanvas)
    e[48] = (4, font_image())
    e[54] = img(49, 12, opaque=False)        # drawn at x 21 of the 91-wide table image
    e[114] = img(9, 205, opaque=False)       # power gauge, shown up to shotPower * 205 px high
    for t in STRING_TABLES:
        e[t] = (3, string_table(t))
    e[79] = (0, ai_params())
    for i, p in {81: 16384, 82: 16384, 83: 8192, 84: 12288, 85: 16384, 86: 16384, 87: 8192, 88: 12288}.items():
        e[i] = (0, break_recording(p))
    # 89 (GameAssets.9 loadTables): 6 rows of 4 ints, row = career level >> 1: points needed
    # (detail lines shown from it), second shown value, prize added to the card; 4th unread.
    e[89] = (0, ints([v for r in range(6) for v in (1000 * (r + 1), 500 * (r + 1), 100 * (r + 1), 0)]))
    # 90 (GameAssets.5/7): per card 0..6 the id of one more resource it retains/releases.
    e[90] = (0, ints(range(32, 39)))
    # 93 (GameAssets.5 loadStats): 5 default rows of int name string id (table 70, retained
    # first), int value, byte, byte.
    e[93] = (0, b"".join(ints([sid(70, 8 + d), 1000 * (5 - d)]) + b"\0\0" for d in range(5)))
    e[94] = (0, char_glyphs())
    e[95] = (0, runs(GROUP_KINDS))             # kinds set up per group; records give resources
    # The string tables and the card table 90 are retained with the menu group: only 55 and 70
    # are requested by code (showInfoScreen, loadStats, handleMenuChoice), and the menus read the
    # others at once (getString; getData(90) in setCardVisible and rebuildSprites).
    e[96] = (0, runs([[22, 94, 90, 92] + sorted(STRING_TABLES), [19, 54]]))  # retained per group
    e[97] = (0, runs([[], [111]]))             # object files loaded per group (loadObject)
    e[98] = (0, runs([[20, 21], []]))          # more resources retained per group
    e[99] = (0, sine())
    e[100] = (0, sqrt_table())
    # 101-105 (GameAssets.9 loadTables -> stageTable[stage], GameAssets.10 startStage): stage
    # 0..4: layout id, message string id. Stages 0/1 aim at 3 balls, 2/3 at 9, 4 at 2.
    for s, lay in enumerate((112, 112, 108, 108, 110)):
        e[101 + s] = (0, ints([lay, sid(73, s)]))
    r = rack()
    line = {1: (35, 45), 2: (45, 45), 3: (55, 45)}
    diamond = {1: (45, 45), 2: (42, 40), 3: (48, 40), 4: (39, 35), 9: (45, 35), 5: (51, 35),
               6: (42, 30), 7: (48, 30), 8: (45, 25)}
    # 107 / 108: the racks of games 0-1 and 2 (initStagePlayers, and updateGame's re-rack when
    # the 8 goes down on the break); 109 the full rack of startRack; 110 / 112 stage layouts.
    e[107] = (0, columns(balls(range(1, 16), r), x_shift=3))
    e[108] = (0, columns(balls(range(1, 10), diamond), x_shift=3))
    e[109] = (0, columns(balls(range(1, 16), r)))
    e[112] = (0, columns(balls([1, 2, 3], line)))
    e[110] = (0, columns(balls([1, 2], {1: (40, 45), 2: (50, 45)})))
    e[111] = (0, table_objects())
    return e


def main(outdir):
    os.makedirs(outdir, exist_ok=True)
    e = build()
    first = 0
    for group, size in enumerate((12, 43, 52, 9)):
        data = b""
        for i in range(first, first + size):
            kind, payload = e.get(i, (0, b""))
            data += varint(1 + len(payload)) + bytes([kind]) + payload
        with open(os.path.join(outdir, str(group)), "wb") as f:
            f.write(data)
        first += size
    # Format 0 MIDI, 96 ticks a beat: one quarter note (pitch 60 + n) and end of track.
    for n in range(6):
        track = bytes([0, 0x90, 60 + n, 64, 96, 0x80, 60 + n, 0, 0, 0xFF, 0x2F, 0])
        with open(os.path.join(outdir, "%d.mid" % n), "wb") as f:
            f.write(b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


if __name__ == "__main__":
    if len(sys.argv) != 2:
        sys.exit("usage: build_packs.py OUTDIR")
    main(sys.argv[1])
