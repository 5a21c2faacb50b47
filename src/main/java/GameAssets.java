import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameAssets {
    public static AppManager appManager = new AppManager();
    // Loader state: 1 idle, 2 work pending, 3 unloading, 4 loading
    public static int loaderState;
    private static Object[] resources;
    // Per resource: bit 0 requested, bit 1 loaded
    private static byte[] resourceFlags;
    // [0..3] resources per group, [4..7] pending loads per group, [8..11] pending unloads per group
    private static int[] groupTable;
    private static int loadGroup = 0;
    private static int loadIndex = 0;
    private static int groupRemaining = 0;
    private static DataInputStream loadStream = null;
    private static int pendingLoads = 0;
    private static int pendingUnloads = 0;
    private static Sprite fontSprite;
    public static Image[] fontImages = {null, null};
    public static byte byteValue1 = 0;
    public static int fontColor = -1;
    public static byte byteValue2;
    public static byte byteValue3;
    public static byte byteValue4;
    public static byte lineHeight;
    public static int tokenEnd = 0;
    public static int tokenStart = 0;
    public static int[] table1;
    public static int[] table2;
    private static long[] longTable;
    public static byte[] data1;
    private static int[] table3 = new int[5];
    public static Actor actor1 = null;
    public static Sprite sprite1;
    public static Actor actor2;
    public static Actor actor3 = null;
    public static int value1 = 0;
    public static int value2;
    public static int value3;
    public static int[] table4 = null;
    public static int value4;
    public static int value5;
    public static int value6;
    public static int value7;
    public static int value8;
    public static int value9;
    public static int value10;
    public static boolean flag1;
    public static int[] table5 = new int[8];
    public static int[] table6 = new int[2];
    public static int value11;
    public static int value12;
    public static Actor[] actors1;
    public static int value13;
    public static int value14;
    public static int value15;
    public static int value16;
    public static int value17;
    public static int value18;
    public static int value19;
    public static int[] table7;
    public static int[][] grid1 = new int[5][2];
    public static boolean flag2;
    public static boolean flag3;
    public static Actor actor4;
    public static int value20;
    public static int value21;
    public static int value22;
    public static Object[][] objectGrid = new Object[60][5];
    public static int value23;
    public static int value24;
    public static int[] table8 = new int[18];
    public static int value25;
    public static byte byteValue5;
    public static boolean flag4;
    public static int value26;
    public static int value27 = 0;
    public static boolean flag5 = true;
    public static int value28 = 4;
    public static boolean flag6 = false;
    public static int value29 = -1;
    public static boolean flag7;
    public static int value30 = 1;
    public static boolean flag8;
    public static byte byteValue6;
    public static int[] table9 = null;
    public static boolean[] flags1 = new boolean[2];
    public static int value31 = -1;
    public static int value32;
    public static boolean flag9;
    public static boolean flag10;
    public static boolean flag11;
    public static boolean flag12;
    public static boolean flag13;
    public static boolean flag14;
    public static boolean flag15;
    public static boolean flag16;
    public static boolean flag17;
    public static boolean flag18;
    public static boolean flag19;
    public static boolean flag20;
    public static boolean flag21;
    public static boolean flag22;
    public static boolean flag23 = true;
    public static boolean flag24 = false;
    public static int value33;
    public static int value34;
    public static int value35;
    public static int value36;
    public static int value37;
    public static int value38;
    public static Actor actor5;
    public static byte byteValue7;
    public static boolean flag25;
    public static int value39;
    public static int value40;
    public static int[] table10 = newVector(0, 0);
    public static boolean flag26;
    public static boolean flag27;
    public static int value41;
    public static int value42;
    public static int value43;
    public static int value44;
    public static boolean flag28;
    public static int[][][] cube;
    public static boolean[] flags2;
    public static int value45;
    public static int value46;
    public static int value47;
    public static int value48;
    public static int value49;
    public static int value50;
    public static int value51;
    public static int value52;
    public static int value53;
    public static int value54;
    public static int value55;
    public static boolean flag29;
    public static boolean flag30;
    public static byte[] data2;
    public static byte[] data3;
    public static byte byteValue8;
    public static int value56;
    public static int value57;
    public static int value58;
    public static int value59;
    public static int value60;
    public static boolean flag31;
    public static int value61;
    public static String[] strings1;
    public static int[][] grid2;
    public static int[] levelThresholds = {0, 65536, 131072, 196608, 262144, 327680, 393216};
    public static byte byteValue9;
    public static boolean flag32;
    public static boolean flag33;
    public static boolean flag34;
    public static byte byteValue10;
    public static byte byteValue11;
    public static boolean flag35;
    public static boolean flag36;
    public static boolean flag37;
    public static boolean flag38;
    public static int[] table11 = newVector(0, 0);
    public static boolean flag39;
    public static boolean flag40;
    public static boolean flag41;
    public static int value62;
    public static int value63;
    public static boolean flag42 = true;
    public static int[] table12 = newVector(0, 0);
    public static int value64 = 131072;
    public static Actor actor6;
    public static Actor actor7;
    public static Actor actor8;
    public static Actor actor9;
    public static String[] strings2 = new String[50];
    public static Sprite[] sprites1 = new Sprite[50];
    public static Sprite sprite2;
    public static Sprite sprite3;
    public static Sprite sprite4;
    public static Sprite sprite5;
    public static Sprite sprite6;
    public static Sprite[] sprites2;
    public static Sprite[] sprites3;
    public static Sprite[] sprites4 = new Sprite[7];
    public static boolean[] flags3 = new boolean[7];
    public static Sprite sprite7;
    public static Sprite[] sprites5;
    public static Sprite[] sprites6 = new Sprite[2];
    public static Sprite[] sprites7 = new Sprite[3];
    public static Sprite sprite8;
    public static Sprite sprite9;
    public static Sprite sprite10;
    public static Sprite sprite11;
    public static boolean flag43;
    public static boolean flag44;
    public static Sprite[] sprites8 = new Sprite[12];
    public static int value65;
    public static int value66;
    public static int value67;
    public static boolean flag45;
    public static int value68;
    public static Sprite sprite12;
    public static Sprite sprite13;
    public static boolean flag46;
    public static boolean flag47;
    public static boolean flag48;
    public static int[] table13 = new int[4];
    public static int[] table14 = new int[4];
    public static int value69;
    public static int value70;
    public static Sprite sprite14;
    public static int value71;
    public static int value72;
    public static int value73;
    public static Sprite sprite15;
    public static Sprite sprite16;
    public static String[] placeholders = {"%a", "%p"};
    public static int value74;
    public static int value75;
    public static int value76;
    public static int value77;
    public static Actor[][] actorPairs = new Actor[200][2];
    public static int value78;
    public static int value79;
    public static int value80;
    public static int value81;
    public static int value82;
    public static int value83;
    public static boolean flag49;
    public static boolean flag50;
    public static boolean flag51;
    public static boolean flag52;
    public static boolean flag53;
    public static int[][] grid3;
    public static int value84 = 1;
    public static int value85 = 7;
    public static int value86;
    public static int[] table15 = new int[2];
    public static String[] strings3 = new String[2];
    public static int value87;
    public static int value88;
    public static int value89;
    public static int value90;
    public static boolean flag54;
    public static boolean flag55;
    public static boolean flag56;
    public static boolean flag57;
    public static boolean flag58;
    public static boolean flag59;
    public static boolean flag60;
    public static boolean flag61;
    public static boolean flag62;
    public static boolean flag63;
    public static boolean flag64;
    public static boolean flag65;
    public static int value91 = 4096;
    public static int value92 = 16384;
    public static int value93;
    public static int value94;
    public static int value95;
    public static boolean flag66;
    public static int[][] grid4 = new int[2][4];
    public static int[][] grid5;
    public static int value96;
    public static boolean flag67;
    public static boolean flag68;
    public static int value97;
    public static int value98;
    public static int value99;
    public static int value100;
    public static int[] table16 = new int[2];
    public static short[] shorts1 = new short[32];
    public static short[] shorts2 = new short[32];
    public static byte[] data4;
    public static int value101;
    public static int value102;
    public static int value103;
    public static short shortValue;
    public static Actor actor10;
    public static Actor[] actors2 = new Actor[6];
    public static Actor[] actors3 = new Actor[16];
    public static int[][] grid6 = new int[15][2];
    public static int value104;
    public static int value105;
    public static boolean flag69 = true;
    public static int value106;
    public static boolean flag70;
    public static Sprite sprite17;
    public static Sprite sprite18;
    public static Sprite sprite19;
    public static boolean flag71;
    public static boolean flag72;
    public static long longValue1;
    public static boolean flag73;
    public static boolean flag74;
    public static boolean flag75;
    public static int[] table17 = new int[2];
    public static int value107;
    public static int value108;
    public static int[] table18;
    public static int value109;
    public static boolean flag76;
    public static int value110 = 750;
    public static boolean flag77;
    public static boolean flag78;
    public static boolean flag79;
    public static boolean flag80;
    public static boolean flag81;
    public static int value111;
    public static int value112 = 37 - ((GameAssets) null).value87 * 37;
    public static int value113;
    public static Sprite[] sprites9 = new Sprite[1];
    public static Sprite sprite20;
    public static int value114;
    public static int value115;
    public static int value116;
    public static boolean flag82;
    public static boolean flag83;
    public static String[] strings4 = new String[5];
    public static boolean flag84 = true;
    public static int value117;
    public static boolean flag85 = true;
    public static int value118;
    public static boolean flag86;
    public static int value119;
    public static Image image;
    public static String[] strings5;
    public static String text1;
    public static String text2;
    public static int value120;
    public static boolean flag87;
    public static boolean flag88;
    public static boolean[] flags4 = new boolean[2];
    public static boolean flag89;
    public static int[] table19 = new int[8];
    public static boolean[] flags5 = new boolean[2];
    public static int[][] grid7 = new int[3][6];
    public static int value121;
    public static StringBuffer[][] cardNames = new StringBuffer[3][1];
    public static int value122;
    public static int value123;
    public static int value124;
    public static String[] strings6;
    public static int[] table20;
    public static int value125;
    public static Element[] elements;
    public static long longValue2;
    public static int value126;
    public static Sprite[] sprites10;
    public static int value127;
    public static int value128;
    public static boolean flag90;
    public static boolean flag91;
    public static Graphics graphics;
    public static int value129;
    public static boolean flag92;
    public static Random random;
    public static int value130;

    static {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 1; col++) {
                cardNames[row][col] = new StringBuffer(5);
            }
        }
        strings6 = new String[4];
        table20 = new int[4];
        elements = new Element[16];
        sprites10 = new Sprite[2];
        flag92 = true;
    }

    public static byte[] getData(int id) {
        return (byte[]) resources[id];
    }

    public static Image getImage(int id) {
        return (Image) resources[id];
    }

    // High 16 bits select the string table, low 16 bits the entry
    public static String getString(int id) {
        return ((String[]) resources[id >>> 16])[id & 0xffff];
    }

    /**
     * Counts requested resources not yet read from their group file; requestResource adds one, a
     * completed load subtracts one, but releaseResource does not subtract.
     */
    private static int getPendingLoads() {
        return pendingLoads;
    }

    /**
     * Maps a global resource id to its group by subtracting group sizes in order. With sizes 12,
     * 43, 52, 9, id 60 gives 60-12=48, 48-43=5, 5-52<0, so group 2. An id of 116 or more reads
     * past the four sizes into the pending counters.
     */
    private static int groupOf(int id) {
        int group = -1;
        do {
            group++;
            id -= groupTable[group];
        } while (id >= 0);
        return group;
    }

    // Reads a big-endian base-128 number; the high bit of each byte marks a continuation
    private static int readVarInt(DataInputStream stream) {
        int value = 0;
        try {
            byte readByte;
            do {
                readByte = stream.readByte();
                // Each byte adds seven bits, so 0x81 0x00 gives 1<<7 | 0 = 128. A read failure
                // ends the loop and returns the bits gathered so far, with no signal to the
                // caller.
                value = value << 7 | readByte & 0x7f;
            } while (readByte < 0);
        } catch (Exception e1) {}
        return value;
    }

    public static void initResources() {
        loaderState = 1;
        // 116 is the sum of the four group sizes below, 12+43+52+9. Changing a group size needs
        // this length changed too, or groupOf and the loader index out of range.
        resources = new Object[116];
        resourceFlags = new byte[116];
        groupTable = new int[12];
        groupTable[0] = 12;
        groupTable[1] = 43;
        groupTable[2] = 52;
        groupTable[3] = 9;
    }

    public static void requestResource(int id) {
        // Bit 0 guards against counting a second request for the same id twice.
        if ((resourceFlags[id] & 1) == 0) {
            resourceFlags[id] |= 1;
            pendingLoads++;
            int group = groupOf(id);
            // If the resource is still loaded, the request just cancels its pending unload instead
            // of queuing a new load.
            if ((resourceFlags[id] & 2) == 0) {
                groupTable[group + 4]++;
            } else {
                groupTable[group + 8]--;
            }
            if (loaderState == 1) {
                loaderState = 2;
            }
        }
    }

    public static void releaseResource(int id) {
        // Releasing an id that was never requested does nothing.
        if ((resourceFlags[id] & 1) != 0) {
            resourceFlags[id] &= ~1;
            pendingUnloads++;
            int group = groupOf(id);
            // A loaded resource is queued for unloading; one not yet loaded simply drops its
            // pending load.
            if ((resourceFlags[id] & 2) != 0) {
                groupTable[group + 8]++;
            } else {
                groupTable[group + 4]--;
            }
            if (loaderState == 1) {
                loaderState = 2;
            }
        }
    }

    // Frees released resources, then loads requested ones; a time limit of -1 means no limit
    public static int loadResources(int timeLimit) {
        int loaded = 0;
        done: {
            // Idle means nothing is queued, which returns -1 so a caller can tell it apart from a
            // pass that loaded zero entries.
            if (loaderState == 1) {
                loaded = -1;
            } else {
                loaderState = 3;
                int index = 0;
                if (pendingUnloads > 0) {
                    // Walks the groups in id order. index tracks the global id, and left the ids
                    // still ahead in the group, so index += left jumps to the first id of the next
                    // group once its unloads run out.
                    for (int group = 0; group < 4; group++) {
                        int left = groupTable[group];
                        while (groupTable[group + 8] > 0) {
                            // Only entries loaded (bit 1) and no longer requested (bit 0 clear)
                            // are dropped; requested ones stay resident.
                            if ((resourceFlags[index] & 3) == 2) {
                                pendingUnloads--;
                                resources[index] = null;
                                resourceFlags[index] &= ~2;
                                groupTable[group + 8]--;
                            }
                            index++;
                            left--;
                        }
                        index += left;
                    }
                    System.gc();
                }
                loaderState = 4;
                int current = loadIndex;
                long startTime = System.currentTimeMillis();
                // Resumes from the group and index saved when an earlier call ran out of time, as
                // long as the group's stream is still open.
                for (int group = loadGroup; group < 4; group++) {
                    int remaining;
                    if (loadGroup == group && loadStream != null) {
                        remaining = groupRemaining;
                    } else {
                        remaining = groupTable[group];
                        groupRemaining = remaining;
                    }
                    if (groupTable[group + 4] > 0) {
                        try {
                            if (loadGroup != group || loadStream == null) {
                                // Each group is read from a classpath resource named "/" plus its
                                // number, e.g. "/2", holding one entry per id in id order.
                                loadStream = new DataInputStream(new Object().getClass()
                                        .getResourceAsStream(new StringBuffer().append("/").append(String.valueOf(group))
                                        .toString()));
                                loadGroup = group;
                            }
                            while (groupTable[group + 4] > 0) {
                                // Every entry starts with its byte length, which lets unwanted
                                // entries be skipped without parsing them.
                                int length = readVarInt(loadStream);
                                // Loads only entries that are requested and not yet loaded;
                                // anything else is skipped by its length.
                                if ((resourceFlags[current] & 3) == 1) {
                                    loaded++;
                                    pendingLoads--;
                                    int size = length;
                                    int type = loadStream.readUnsignedByte();
                                    // The length includes the type byte just read, so the payload
                                    // is one byte shorter.
                                    size--;
                                    switch (type) {
                                        case 3:
                                            {
                                                // A string table holds its own count and per-string
                                                // lengths as variable-length numbers, and the outer
                                                // length is not used to read it.
                                                String[] strings = new String[readVarInt(loadStream)];
                                                for (int n = 0; n < strings.length; n++) {
                                                    byte[] bytes = new byte[readVarInt(loadStream)];
                                                    loadStream.read(bytes);
                                                    strings[n] = new String(bytes);
                                                }
                                                resources[current] = strings;
                                                break;
                                            }
                                        case 4:
                                            {
                                                byte[] bytes = new byte[size];
                                                loadStream.read(bytes);
                                                resources[current] = Image.createImage(bytes, 0, size);
                                                break;
                                            }
                                        default:
                                            {
                                                byte[] bytes = new byte[size];
                                                loadStream.read(bytes);
                                                resources[current] = bytes;
                                                break;
                                            }
                                    }
                                    // Sets bit 1 (loaded) and bit 2; bit 0 stays set from the
                                    // request.
                                    resourceFlags[current] |= 6;
                                    groupTable[group + 4]--;
                                    System.gc();
                                    Thread.yield();
                                    long now = System.currentTimeMillis();
                                    // The time limit is checked only after a whole entry has
                                    // loaded, so a single large entry can run past it.
                                    if (timeLimit != -1 && now - startTime >= timeLimit) {
                                        current++;
                                        // Saves the position of the next entry so that the
                                        // following call continues in the same open stream.
                                        loadIndex = current;
                                        remaining--;
                                        groupRemaining = remaining;
                                        // When the interruption lands exactly at the end of a
                                        // group, that group's stream is closed and the saved
                                        // position moves to the next group.
                                        if (groupRemaining == 0) {
                                            if (pendingLoads == 0) {
                                                loaderState = 1;
                                                break done;
                                            }
                                            loadGroup++;
                                            loadIndex++;
                                            groupRemaining = 0;
                                            try {
                                                if (loadStream != null) {
                                                    loadStream.close();
                                                    loadStream = null;
                                                    System.gc();
                                                }
                                            } catch (Exception e1) {}
                                            loaderState = 2;
                                            break done;
                                        }
                                        loaderState = 2;
                                        return loaded;
                                    }
                                } else {
                                    // Skips the entry's whole length, type byte and payload
                                    // included.
                                    loadStream.skip(length);
                                }
                                current++;
                                remaining--;
                                groupRemaining = remaining;
                            }
                            loadStream.close();
                            loadStream = null;
                            System.gc();
                        } catch (Exception e1) {}
                    }
                    // Steps the global index past the rest of the group, whether the group had no
                    // pending loads or its pending loads ended early.
                    current += remaining;
                    loadIndex = current;
                    groupRemaining = remaining;
                }
                loaderState = 1;
            }
        }
        // Once a pass finishes or the loader is idle, the resume state is cleared and any open
        // stream is closed, so the next pass starts from group 0.
        loadGroup = 0;
        loadIndex = 0;
        groupRemaining = 0;
        try {
            if (loadStream != null) {
                loadStream.close();
                loadStream = null;
                System.gc();
            }
        } catch (Exception e1) {}
        return loaded;
    }

    public static int readShortLE(byte[] bytes, int offset) {
        // Little-endian unsigned 16 bits: bytes 0x34 0x12 give 0x1234.
        return ((bytes[offset] & 0xff) << 0) + ((bytes[offset + 1] & 0xff) << 8);
    }

    public static int readInt(byte[] bytes, int offset) {
        // Big-endian 32 bits, so bytes 0x00 0x00 0x01 0x00 give 256.
        return ((bytes[offset] & 0xff) << 24) + ((bytes[offset + 1] & 0xff) << 16) + ((bytes[offset + 2] & 0xff) << 8)
                + ((bytes[offset + 3] & 0xff) << 0);
    }

    public static short readShort(byte[] bytes, int offset) {
        // Big-endian, sign-extended through the short cast: 0xff 0xfe gives -2.
        return (short) (((bytes[offset] & 0xff) << 8) + ((bytes[offset + 1] & 0xff) << 0));
    }

    public static int randomInt(int bound) {
        // A new generator is created on every call instead of using the shared random field.
        int nextInt = new Random().nextInt();
        if (bound > 0) {
            // With a positive bound the result falls in 0..bound-1 after the sign is dropped. With
            // bound 0 or less it is the absolute raw value, and Integer.MIN_VALUE stays negative.
            nextInt %= bound;
        }
        return nextInt < 0 ? -nextInt : nextInt;
    }

    // Scales an RGB color so that its strongest channel becomes the given level
    public static int scaleColor(int color, int level) {
        int red = (color & 0xff0000) >> 16;
        int green = (color & 0xff00) >> 8;
        int blue = (color & 0xff) >> 0;
        int max = red > green ? red : green;
        int strongest = max > blue ? max : blue;
        // Each channel is multiplied by level/strongest, so 0x804020 at level 255 gives 255, 127,
        // 63. Black makes strongest zero and throws ArithmeticException.
        return red * level / strongest << 16 | green * level / strongest << 8 | blue * level / strongest << 0;
    }

    public static int bitCount(int value) {
        int count = 0;
        // Uses an arithmetic shift, so a negative value never reaches zero and the loop does not
        // end.
        for (; value != 0; value >>= 1) {
            if ((value & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the index of the highest set bit, 0..31, or -1 for zero. Any negative value gives
     * 31.
     */
    public static int highestBit(int value) {
        int bit = 31;
        while (value != 0) {
            if ((value & 0x80000000) != 0) {
                return bit;
            }
            value <<= 1;
            bit--;
        }
        return -1;
    }

    // Lines are separated by '|' or 0x7f
    public static int countLines(String text) {
        int lines = 1;
        byte[] bytes = text.getBytes();
        for (int n = 0; n < bytes.length; n++) {
            if (bytes[n] == 124 || bytes[n] == 127) {
                lines++;
            }
        }
        // An empty string has zero lines, but a lone separator counts as two empty lines.
        return bytes.length == 0 ? 0 : lines;
    }

    // Returns the next line of the text, or null once all lines were returned
    public static String nextLine(String text) {
        // A tokenEnd of zero restarts the scan at the beginning of the text. Callers reset
        // tokenEnd to 0 before their first call, and the cursor is shared static state, so nested
        // scans interfere.
        if (tokenEnd == 0) {
            tokenStart = 0;
        }
        if (tokenStart == -1) {
            return null;
        }
        int found = 0;
        // Positions are byte offsets but are passed to String.substring, which expects char
        // offsets; the two agree only where each char encodes as one byte.
        byte[] bytes = text.getBytes();
        tokenEnd = tokenStart;
        while (tokenEnd < bytes.length) {
            if (bytes[tokenEnd] == 124 || bytes[tokenEnd] == 127) {
                found = 1;
                break;
            }
            tokenEnd++;
        }
        String line;
        if (found != 0) {
            // An empty line moves both cursors past the separator. tokenEnd then cannot stay at 0
            // and trigger a restart when the text begins with a separator.
            if (tokenEnd - tokenStart == 0) {
                line = "";
                tokenStart = tokenEnd + 1;
                tokenEnd++;
            } else {
                line = text.substring(tokenStart, tokenEnd);
                tokenStart = tokenEnd + 1;
            }
        } else {
            // The last line has no trailing separator. A text ending in one yields a final empty
            // line before null.
            line = text.substring(tokenStart, bytes.length);
            tokenStart = -1;
        }
        return line;
    }

    public static int maxLineWidth(String text) {
        if (text.length() == 0) {
            return 0;
        }
        int maxWidth = 0;
        tokenEnd = 0;
        while (true) {
            String line = nextLine(text);
            if (line == null) {
                return maxWidth;
            }
            int width = measureText(line);
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
    }

    public static int drawLines(Graphics graphics, String text, int x, int y, int color) {
        int lines = 0;
        tokenEnd = 0;
        while (true) {
            String line = nextLine(text);
            if (line == null) {
                return lines;
            }
            drawCentered(graphics, line, x, y, color);
            // Colors 9, 10 and 11 carry on to every line; any other color applies to the first
            // line only, and later lines use the current fontColor.
            if (color != 9 && color != 11 && color != 10) {
                color = fontColor;
            }
            y += lineHeight;
            lines++;
        }
    }

    public static int drawCentered(Graphics graphics, String text, int x, int y, int color) {
        int width = measureText(text);
        // x is the centre of the text; half the width is taken off to get the left edge.
        drawStyledText(graphics, text, x - (width >> 1), y, color);
        return width;
    }

    public static void setFontColor(int color) {
        // The font image is replaced only when the color changes.
        if (fontColor == color) {
            return;
        }
        fontColor = color;
        fontSprite.setImage(fontImages[0]);
    }
}
