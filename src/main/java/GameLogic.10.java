/*
 * Builds and draws a rotated, textured backdrop and runs the per-frame camera, entity-culling and
 * respawn steps over state shared through GameScreen statics. drawTexturedFloor cuts the rotated
 * view into up to 25 strips, samples each strip's texels from mapData[0] into layerA, and keeps
 * their placement in layerB. Those caches are rebuilt only when the angle changes, while every
 * call redraws them through Engine.drawLayer. updateCamera sets a sprite's heading, speed and turn
 * from the input vector in pointArrayFour and the camera mode. updateEntities retires sprites that
 * leave the margin-extended bounds, and respawnFlaggedEntities returns finished sprites to the
 * spawn point one bit of finishedMask at a time.
 */
import javax.microedition.lcdui.Graphics;

public final class GameLogic extends GameScreen {

    /**
     * Draws the floor at map offset (mapX, mapY), both with 14 fractional bits. Any rotation work
     * happens first; the drawing loop at the end runs on every call and reads tileCount, layerA
     * and layerB, which persist between calls.
     */
    private static void drawTexturedFloor(Graphics graphics, int mapX, int mapY, int rotationFixed, boolean loadTextures, int mipLevelOverride, boolean slowRotation) {

        // Allocated on first use: room for 25 strips, each with a texel row in layerA (grown to
        // fit its strip when rebuilt) and an {x offset, y offset, width, height} record in layerB.
        if (layerA == null) {
            layerA = new int[25][256];
            layerB = new int[25][4];
        }

        // The rotated strips are rebuilt only when the angle changes.
        if (rotationFixed != lastFrame) {
            // The cache key is the angle alone, so a call with the same angle reuses strips built
            // earlier even if other inputs differ.
            lastFrame = rotationFixed;

            final int SCREEN_W = viewWidth;
            final int SCREEN_H = viewHeight;
            // Fixed-point values carry 14 fractional bits. Addition binds tighter than shifting,
            // so (v + (1 << 14 >> 1)) >> 14 rounds to the nearest integer: 3.5 is 57344, plus 8192
            // gives 65536, and shifting gives 4.
            final int FP30 = 14;

            // A sine/cosine pair in 14-bit fixed point, taken from Engine.trig at the angle and at
            // its complement to a full turn.
            final int sin = Engine.trig(rotationFixed);
            final int cos = Engine.trig(Engine.fullTurn - rotationFixed);

            // Width and height of the box that bounds the view after rotation, still scaled by
            // 2^14; the rounded pixel sizes follow.
            int rotWRaw = Math.abs(sin * SCREEN_W) + Math.abs(cos * SCREEN_H);
            int rotHRaw = Math.abs(sin * SCREEN_H) + Math.abs(cos * SCREEN_W);
            int rotW = rotWRaw + (1 << FP30 >> 1) >> FP30;
            int rotH = rotHRaw + (1 << FP30 >> 1) >> FP30;

            int texStepX;
            int texStepY;
            int tileStepXDir;
            int tileStepYDir;

            // Strips are cut across the longer side of that box. texStepX and texStepY are one
            // strip's width and height in pixels.
            if (rotWRaw >= rotHRaw) {
                texStepX = Math.abs(cos * SCREEN_H) + (1 << FP30 >> 1) >> FP30;
                // Strips are never narrower than 8 pixels.
                texStepX = texStepX > 8 ? texStepX : 8;
                texStepY = (Math.abs(sin * SCREEN_H) + 2 * Math.abs(cos * texStepX) + (1 << FP30 >> 1) >> FP30) + 2;
                // Ceiling division: with rotW 200 and texStepX 48 there are 4 full strips plus a
                // remainder of 8, so tileCount is 5.
                tileCount = rotW / texStepX + (rotW % texStepX == 0 ? 0 : 1);

                // Offset from one strip's origin to the next, 14-bit fixed. Its sign follows -sin,
                // and the perpendicular component comes from the rounded slope below.
                tileStepXDir = (texStepX << FP30) * (-sin < 0 ? -1 : 1);

                // Rounded fixed-point division: doubling the dividend with an extra shift, adding
                // 1 and halving the quotient rounds cos/sin to nearest.
                int slope = (int) (((long) cos << FP30 << 1) / sin + 1L) >> 1;
                tileStepYDir = (int) ((long) -slope * tileStepXDir + (1 << FP30 >> 1) >> FP30);
            } else {
                texStepY = Math.abs(sin * SCREEN_H) + (1 << FP30 >> 1) >> FP30;
                texStepY = texStepY > 8 ? texStepY : 8;
                texStepX = (Math.abs(cos * SCREEN_H) + 2 * Math.abs(sin * texStepY) + (1 << FP30 >> 1) >> FP30) + 2;
                tileCount = rotH / texStepY + (rotH % texStepY == 0 ? 0 : 1);

                tileStepYDir = (texStepY << FP30) * (cos < 0 ? -1 : 1);

                int slope = (int) (((long) sin << FP30 << 1) / cos + 1L) >> 1;
                tileStepXDir = (int) ((long) -slope * tileStepYDir + (1 << FP30 >> 1) >> FP30);
            }

            // Source pixels, read as row-major with row width SCREEN_W. The values are copied into
            // layerA, so cached strips keep the pixels present when the angle last changed.
            tileIndex = mapData[0];

            final int widthFixed = SCREEN_W << FP30;
            final int heightFixed = SCREEN_H << FP30;

            // 14-bit reciprocals of the step components (2^28 / value, rounded). Integer.MAX_VALUE
            // marks a zero component, and the branches below test for it so they never use that
            // reciprocal.
            final int invNegSin = (-sin) == 0 ? Integer.MAX_VALUE : (int) (((long) (1 << FP30) << FP30 << 1) / (-sin) + 1L) >> 1;
            final int kI = cos == 0 ? Integer.MAX_VALUE : (int) (((long) (1 << FP30) << FP30 << 1) / cos + 1L) >> 1;
            final int kJ = cos == 0 ? Integer.MAX_VALUE : (int) (((long) (1 << FP30) << FP30 << 1) / cos + 1L) >> 1;
            final int dyInvSin = sin == 0 ? Integer.MAX_VALUE : (int) (((long) (1 << FP30) << FP30 << 1) / sin + 1L) >> 1;

            // Fixed-point origin of the first strip, shifted back by half a strip plus half a step
            // so the strips straddle the centre.
            int perpDirX = -(texStepX << FP30) / 2 + (-sin) / 2;
            int perpDirY = -(texStepY << FP30) / 2 + cos / 2;

            // Vertical centre of the view, added to every rotated y so sample rows are measured
            // from mid-screen.
            int cy = (SCREEN_H - 2 << FP30) / 2;

            // Indices of a strip's last column and last row.
            int xx = texStepX - 1;
            int yy = texStepY - 1;

            for (int i = 0; i < tileCount; i++) {
                // Placement record used by the draw loop: pixel offsets from the map position,
                // then width and height.
                layerB[i][0] = perpDirX + (1 << FP30 >> 1) >> FP30;
                layerB[i][1] = perpDirY + (1 << FP30 >> 1) >> FP30;
                layerB[i][2] = texStepX;
                layerB[i][3] = texStepY;

                // Far corner of the strip (origin plus size), converted back to fixed point.
                int dx = layerB[i][0] + layerB[i][2] << FP30;
                int dy = layerB[i][1] + layerB[i][3] << FP30;

                int tcIndex = (texStepY - 1) * texStepX;
                if (layerA[i].length < texStepX * texStepY) {
                    layerA[i] = new int[texStepX * texStepY];
                }
                int[] texCoords = layerA[i];

                // The corner rotated into source space. Column steps move by (-sin, cos) and row
                // steps by (cos, sin), so v1x/v1y become the source position of column texStepX of
                // the last row.
                int v1x = (int) ((long) dx * (-sin) + (1 << FP30 >> 1) >> FP30) + (int) ((long) dy * cos + (1 << FP30 >> 1) >> FP30);
                int v1y = (int) ((long) dx * cos + (1 << FP30 >> 1) >> FP30) + (int) ((long) dy * sin + (1 << FP30 >> 1) >> FP30) + cy;

                // A wider strip is filled row by row, from the last row upward. A taller one uses
                // the column-major loop further down.
                if (texStepX > texStepY) {
                    for (int yt = texStepY - 1; yt >= 0; yt--) {
                        int p1t = xx + 1;
                        int mc = -1;
                        // Works out which columns of this row sample inside a 2-pixel inner border
                        // of the source. p1t is the first in-range column and mc the last. If no
                        // crossing qualifies, p1t stays past the end and mc stays at -1.
                        if (invNegSin == Integer.MAX_VALUE) {
                            // l1 and l2 are the columns where the row's sample line crosses y = 2
                            // and y = SCREEN_H - 2. This branch runs when sin is 0, so x is the
                            // same along the whole row.
                            int l1 = (int) (((long) ((2 << FP30) - v1y) * kI + (1 << FP30 >> 1) >> FP30) + (1 << FP30 >> 1) >> FP30) + texStepX;
                            int l2 = (int) (((long) (heightFixed - (2 << FP30) - v1y) * kI + (1 << FP30 >> 1) >> FP30) + (1 << FP30 >> 1) >> FP30) + texStepX;
                            int mi;

                            // A crossing counts only if its other coordinate also lands inside the
                            // source. p1t keeps the lowest valid crossing clamped to 0, and mc the
                            // highest clamped to xx.
                            mi = v1x - (-sin) * (texStepX - l1) >> FP30;
                            if (mi >= 0 && mi < SCREEN_W) {
                                if (l1 < p1t) {
                                    p1t = l1 > 0 ? l1 : 0;
                                }
                                if (l1 > -1) {
                                    mc = l1 < xx ? l1 : xx;
                                }
                            }
                            mi = v1x - (-sin) * (texStepX - l2) >> FP30;
                            if (mi >= 0 && mi < SCREEN_W) {
                                if (l2 < p1t) {
                                    p1t = l2 > 0 ? l2 : 0;
                                }
                                if (l2 > mc) {
                                    mc = l2 < xx ? l2 : xx;
                                }
                            }

                        } else if (kI == Integer.MAX_VALUE) {
                            // cos is 0 here, so y is fixed along the row and only the x borders (x
                            // = 2 and x = SCREEN_W - 2) can bound the range.
                            int l1 = (int) (((long) ((2 << FP30) - v1x) * invNegSin + (1 << FP30 >> 1) >> FP30) + (1 << FP30 >> 1) >> FP30) + texStepX;
                            int l2 = (int) (((long) (widthFixed - (2 << FP30) - v1x) * invNegSin + (1 << FP30 >> 1) >> FP30) + (1 << FP30 >> 1) >> FP30) + texStepX;
                            int mb;

                            mb = v1y - cos * (texStepX - l1) >> FP30;
                            if (mb >= 0 && mb < SCREEN_H) {
                                if (l1 < p1t) {
                                    p1t = l1 > 0 ? l1 : 0;
                                }
                                if (l1 > -1) {
                                    mc = l1 < xx ? l1 : xx;
                                }
                            }
                            mb = v1y - cos * (texStepX - l2) >> FP30;
                            if (mb >= 0 && mb < SCREEN_H) {
                                if (l2 < p1t) {
                                    p1t = l2 > 0 ? l2 : 0;
                                }
                                if (l2 > mc) {
                                    mc = l2 < xx ? l2 : xx;
                                }
                            }

                        } else {
                            // General case: crossings with all four borders, each kept only if the
                            // other coordinate lands on screen.
                            int l1 = (int) (((long) ((2 << FP30) - v1x) * invNegSin + (1 << FP30 >> 1) >> FP30) + (1 << FP30 >> 1) >> FP30) + texStepX;
                            int l2 = (int) (((long) (widthFixed - (2 << FP30) - v1x) * invNegSin + (1 << FP30 >> 1) >> FP30) + (1 << FP30 >> 1) >> FP30) + texStepX;
                            int l3 = (int) (((long) ((2 << FP30) - v1y) * kI + (1 << FP30 >> 1) >> FP30) + (1 << FP30 >> 1) >> FP30) + texStepX;
                            int l4 = (int) (((long) (heightFixed - (2 << FP30) - v1y) * kI + (1 << FP30 >> 1) >> FP30) + (1 << FP30 >> 1) >> FP30) + texStepX;
                            int mi, mb;

                            mb = v1y - cos * (texStepX - l1) >> FP30;
                            if (mb >= 0 && mb < SCREEN_H) {
                                if (l1 < p1t) {
                                    p1t = l1 > 0 ? l1 : 0;
                                }
                                if (l1 > -1) {
                                    mc = l1 < xx ? l1 : xx;
                                }
                            }

                            mb = v1y - cos * (texStepX - l2) >> FP30;
                            if (mb >= 0 && mb < SCREEN_H) {
                                if (l2 < p1t) {
                                    p1t = l2 > 0 ? l2 : 0;
                                }
                                if (l2 > mc) {
                                    mc = l2 < xx ? l2 : xx;
                                }
                            }

                            mi = v1x - (-sin) * (texStepX - l3) >> FP30;
                            if (mi >= 0 && mi < SCREEN_W) {
                                if (l3 < p1t) {
                                    p1t = l3 > 0 ? l3 : 0;
                                }
                                if (l3 > mc) {
                                    mc = l3 < xx ? l3 : xx;
                                }
                            }

                            mi = v1x - (-sin) * (texStepX - l4) >> FP30;
                            if (mi >= 0 && mi < SCREEN_W) {
                                if (l4 < p1t) {
                                    p1t = l4 > 0 ? l4 : 0;
                                }
                                if (l4 > mc) {
                                    mc = l4 < xx ? l4 : xx;
                                }
                            }
                        }

                        // With no valid range, p1t = xx + 1 and mc = xx make the sampling loop run
                        // zero times, so the row ends up entirely 0.
                        if (mc == -1 || p1t == xx + 1) {
                            p1t = xx + 1;
                            mc = xx;
                        } else {
                            int p1x = v1x - (-sin) * (texStepX - p1t) >> FP30;
                            int p1y = v1y - cos * (texStepX - p1t) >> FP30;
                            // Both ends of the range must sample inside the source. If either
                            // falls outside, the whole row is zeroed instead, which keeps every
                            // index into tileIndex within bounds.
                            if (((p1x < 0 || p1y < 0 || p1x >= SCREEN_W || p1y >= SCREEN_H)) || ((v1x - (-sin) * (texStepX - mc) >> FP30) < 0 || (v1y - cos * (texStepX - mc) >> FP30) < 0 || (v1x - (-sin) * (texStepX - mc) >> FP30) >= SCREEN_W || (v1y - cos * (texStepX - mc) >> FP30) >= SCREEN_H)) {
                                mc = xx;
                                p1t = xx + 1;
                            }
                        }

                        int j;
                        // Columns after mc become 0 and draw nothing.
                        for (j = xx; j > mc; j--) {
                            texCoords[tcIndex + j] = 0;
                        }

                        dx = v1x - (-sin) * (xx - mc);
                        dy = v1y - cos * (xx - mc);

                        // Column j samples at v1 minus the step times (texStepX - j). The step is
                        // subtracted before each read, which is why dx starts one step short of
                        // column mc.
                        for (; j >= p1t; j--) {
                            dx -= (-sin);
                            dy -= cos;
                            texCoords[tcIndex + j] = tileIndex[(dx >> FP30) + (dy >> FP30) * SCREEN_W];
                        }

                        for (; j >= 0; j--) {
                            texCoords[tcIndex + j] = 0;
                        }

                        tcIndex -= texStepX;
                        // Whatever p1t was, this restores the row's start and moves it one row
                        // step (-cos, -sin). An empty row therefore advances exactly like a full
                        // one.
                        v1x = dx + ((-sin) * (texStepX - p1t) - cos);
                        v1y = dy + (cos * (texStepX - p1t) - sin);
                    }
                } else {
                    // Column-major version of the same clipping. yt is the column, j walks down it
                    // in steps of texStepX, and the roles of (sin, cos) are swapped to match the
                    // transposed layout.
                    for (int yt = texStepX - 1; yt >= 0; yt--) {
                        int p1t = yy + 1;
                        int mc = -1;
                        // sin is 0 here, so only the y borders bound the column, using dyInvSin.
                        if (kJ == Integer.MAX_VALUE) {
                            int l1 = (int) (((long) ((2 << FP30) - v1y) * dyInvSin + (1 << FP30 >> 1) >> FP30) + (1 << FP30 >> 1) >> FP30) + texStepY;
                            int l2 = (int) (((long) (heightFixed - (2 << FP30) - v1y) * dyInvSin + (1 << FP30 >> 1) >> FP30) + (1 << FP30 >> 1) >> FP30) + texStepY;
                            int mi;

                            mi = v1x - cos * (texStepY - l1) >> FP30;
                            if (mi >= 0 && mi < SCREEN_W) {
                                if (l1 < p1t) {
                                    p1t = l1 > 0 ? l1 : 0;
                                }
                                if (l1 > -1) {
                                    mc = l1 < yy ? l1 : yy;
                                }
                            }

                            mi = v1x - cos * (texStepY - l2) >> FP30;
                            if (mi >= 0 && mi < SCREEN_W) {
                                if (l2 < p1t) {
                                    p1t = l2 > 0 ? l2 : 0;
                                }
                                if (l2 > mc) {
                                    mc = l2 < yy ? l2 : yy;
                                }
                            }

                        } else if (dyInvSin == Integer.MAX_VALUE) {
                            int l1 = (int) (((long) ((2 << FP30) - v1x) * kJ + (1 << FP30 >> 1) >> FP30) + (1 << FP30 >> 1) >> FP30) + texStepY;
                            int l2 = (int) (((long) (widthFixed - (2 << FP30) - v1x) * kJ + (1 << FP30 >> 1) >> FP30) + (1 << FP30 >> 1) >> FP30) + texStepY;
                            int mb;

                            mb = v1y - sin * (texStepY - l1) >> FP30;
                            if (mb >= 0 && mb < SCREEN_H) {
                                if (l1 < p1t) {
                                    p1t = l1 > 0 ? l1 : 0;
                                }
                                if (l1 > -1) {
                                    mc = l1 < yy ? l1 : yy;
                                }
                            }

                            mb = v1y - sin * (texStepY - l2) >> FP30;
                            if (mb >= 0 && mb < SCREEN_H) {
                                if (l2 < p1t) {
                                    p1t = l2 > 0 ? l2 : 0;
                                }
                                if (l2 > mc) {
                                    mc = l2 < yy ? l2 : yy;
                                }
                            }

                        } else {
                            int l1 = (int) (((long) ((2 << FP30) - v1x) * kJ + (1 << FP30 >> 1) >> FP30) + (1 << FP30 >> 1) >> FP30) + texStepY;
                            int l2 = (int) (((long) (widthFixed - (2 << FP30) - v1x) * kJ + (1 << FP30 >> 1) >> FP30) + (1 << FP30 >> 1) >> FP30) + texStepY;
                            int l3 = (int) (((long) ((2 << FP30) - v1y) * dyInvSin + (1 << FP30 >> 1) >> FP30) + (1 << FP30 >> 1) >> FP30) + texStepY;
                            int l4 = (int) (((long) (heightFixed - (2 << FP30) - v1y) * dyInvSin + (1 << FP30 >> 1) >> FP30) + (1 << FP30 >> 1) >> FP30) + texStepY;
                            int mi, mb;

                            mb = v1y - sin * (texStepY - l1) >> FP30;
                            if (mb >= 0 && mb < SCREEN_H) {
                                if (l1 < p1t) {
                                    p1t = l1 > 0 ? l1 : 0;
                                }
                                if (l1 > -1) {
                                    mc = l1 < yy ? l1 : yy;
                                }
                            }

                            mb = v1y - sin * (texStepY - l2) >> FP30;
                            if (mb >= 0 && mb < SCREEN_H) {
                                if (l2 < p1t) {
                                    p1t = l2 > 0 ? l2 : 0;
                                }
                                if (l2 > mc) {
                                    mc = l2 < yy ? l2 : yy;
                                }
                            }

                            mi = v1x - cos * (texStepY - l3) >> FP30;
                            if (mi >= 0 && mi < SCREEN_W) {
                                if (l3 < p1t) {
                                    p1t = l3 > 0 ? l3 : 0;
                                }
                                if (l3 > mc) {
                                    mc = l3 < yy ? l3 : yy;
                                }
                            }

                            mi = v1x - cos * (texStepY - l4) >> FP30;
                            if (mi >= 0 && mi < SCREEN_W) {
                                if (l4 < p1t) {
                                    p1t = l4 > 0 ? l4 : 0;
                                }
                                if (l4 > mc) {
                                    mc = l4 < yy ? l4 : yy;
                                }
                            }
                        }

                        if (mc == -1 || p1t == yy + 1) {
                            p1t = yy + 1;
                            mc = yy;
                        } else {
                            int p1x = v1x - cos * (texStepY - p1t) >> FP30;
                            int p1y = v1y - sin * (texStepY - p1t) >> FP30;
                            if (((p1x < 0 || p1y < 0 || p1x >= SCREEN_W || p1y >= SCREEN_H)) || ((v1x - cos * (texStepY - mc) >> FP30) < 0 || (v1y - sin * (texStepY - mc) >> FP30) < 0 || (v1x - cos * (texStepY - mc) >> FP30) >= SCREEN_W || (v1y - sin * (texStepY - mc) >> FP30) >= SCREEN_H)) {
                                mc = yy;
                                p1t = yy + 1;
                            }
                        }

                        int j;
                        // Row bounds become element offsets within the column: row r of column yt
                        // is entry yt + r * texStepX.
                        int p2t = p1t * texStepX;
                        int mc2 = mc * texStepX;
                        for (j = yy * texStepX; j > mc2; j -= texStepX) {
                            texCoords[yt + j] = 0;
                        }

                        dx = v1x - cos * (yy - mc);
                        dy = v1y - sin * (yy - mc);
                        for (; j >= p2t; j -= texStepX) {
                            dx -= cos;
                            dy -= sin;
                            texCoords[yt + j] = tileIndex[(dx >> FP30) + (dy >> FP30) * SCREEN_W];
                        }

                        for (; j >= 0; j -= texStepX) {
                            texCoords[yt + j] = 0;
                        }

                        // Restores the column start and steps one column to the left, mirroring
                        // the row update above.
                        v1x = dx + (cos * (texStepY - p1t) - (-sin));
                        v1y = dy + (sin * (texStepY - p1t) - cos);
                    }
                }


                // Origin of the next strip, one strip step further.
                perpDirX += tileStepXDir;
                perpDirY += tileStepYDir;
            }
        }

        // Map position rounded to whole pixels. Each strip is drawn at this point plus its cached
        // offset.
        int transformedX = mapX + (1 << 14 >> 1) >> 14;
        int transformedY = mapY + (1 << 14 >> 1) >> 14;

        // Every call redraws all cached strips, whether or not they were rebuilt.
        for (int i = 0; i < tileCount; i++) {
            int[] tt = layerB[i];
            Engine.drawLayer(graphics, layerA[i], 0, tt[2], transformedX + tt[0], transformedY + tt[1], tt[2], tt[3], true, true, 0);
        }

    }

    /**
     * View scale as a percentage: 90 only when the active slot's car state is -1, a save exists,
     * updates are enabled and the menu is in neither state 4 nor 5; otherwise 100.
     */
    static int getViewScale() {
        return carStates[activeSlot] == -1 && hasSave && updatesEnabled && menuState != 4 && menuState != 5 ? 90 : 100;
    }

    /**
     * Sets a sprite's heading, speed and turning from the camera inputs, then resets the steering
     * flags and marks the sprite for update.
     */
    static void updateCamera(Sprite2 sprite, boolean cameraDirty) {
        GameScreen.cameraDirty = cameraDirty;
        final int cameraDeadZoneScale = Config.baseHeight * getViewScale() / 100;
        final int cameraDeltaBase = currentVolume * getViewScale() / 100;
        final int[] pDeltaPoint = pointArrayFour;
        // currentWave is used once: its point becomes the normalized heading and the field is
        // cleared. Otherwise the heading is the unit direction of angle baseY.
        if (currentWave != null) {
            sprite.pos[0] = currentWave[0];
            sprite.pos[1] = currentWave[1];
            ArrayUtil.normalize(sprite.pos);
            currentWave = null;
        } else {
            sprite.pos[0] = Engine.trig(baseY);
            sprite.pos[1] = Engine.trig(Engine.fullTurn - baseY);
        }
        // Speed is currentVolume scaled by the view percentage, then by Config.speedFactor.
        sprite.velocity = (int) ((long) cameraDeltaBase * Config.speedFactor >> ArrayUtil.shift);
        lineMode = false;
        // Mode 2 switches to line mode once the volume, as a percentage of the scaled base height
        // (fixed point), reaches Config.deadZone.
        if (cameraMode == 2 && ((cameraDeltaBase * 100 / cameraDeadZoneScale << ArrayUtil.shift) >= Config.deadZone)) {
            final int d = ((100 << ArrayUtil.shift) - Config.deadZone) >> ArrayUtil.shift;
            // Maps the excess over the dead zone linearly onto 0..2000. If deadZone stands for 50
            // percent, d is 50 and a 75 percent ratio gives t = 25 * 2000 / 50 = 1000, with
            // spawnStep 333.
            final int t = (((cameraDeltaBase * 100 / cameraDeadZoneScale << ArrayUtil.shift) - Config.deadZone) >> ArrayUtil.shift) * 2000 / d;
            sprite.spawnDelay = t;
            sprite.spawnStep = t / 3;
            lineMode = true;
        } else {
            final int cameraDeltaY = pDeltaPoint[1];
            // Input deltas divided by Config.deltaScale and kept in fixed point. The y delta is
            // negated, so a negative y delta gives a positive turn rate.
            final int rotationDelta = (int) (((long) pDeltaPoint[0] << (ArrayUtil.shift << 1)) / Config.deltaScale >> ArrayUtil.shift);
            final int lTurnRate = (int) (((long) -cameraDeltaY << (ArrayUtil.shift << 1)) / Config.deltaScale >> ArrayUtil.shift);
            sprite.target[0] = Engine.trig(baseY);
            sprite.target[1] = Engine.trig(Engine.fullTurn - baseY);
            // In mode 1, a strong negative turn rate (below -0.8 unit) with little rotation (at
            // most a quarter unit) is also scaled by the volume.
            final boolean doLimitScale = (cameraMode == 1 && lTurnRate < -((ArrayUtil.unit << 3) / 10) && (!((rotationDelta < 0 ? -rotationDelta : rotationDelta) > ArrayUtil.unit / 4)));
            ArrayUtil.scale(sprite.target, ((int) ((long) (doLimitScale ? lTurnRate * cameraDeltaBase / ArrayUtil.unit : lTurnRate) * Config.turnFactor >> ArrayUtil.shift)));
            // Mode 1 builds a second vector, opposite to the heading and scaled by the rotation
            // delta, and hands it together with target to ArrayUtil.copy.
            if (cameraMode == 1) {
                final int[] turnRatePointTemp = new int[2];
                turnRatePointTemp[0] = Engine.trig(baseY);
                turnRatePointTemp[1] = Engine.trig(Engine.fullTurn - baseY);
                ArrayUtil.negate(turnRatePointTemp);
                ArrayUtil.scale(turnRatePointTemp, ((int) ((long) rotationDelta * Config.turnFactor >> ArrayUtil.shift)));
                ArrayUtil.copy(sprite.target, turnRatePointTemp);
            } else {
                // In other modes the target grows with the volume, and turnRate is the volume
                // times the rotation delta.
                ArrayUtil.scale(sprite.target, cameraDeltaBase);
                sprite.turnRate = (int) ((long) cameraDeltaBase * rotationDelta >> ArrayUtil.shift);
            }
        }
        // colorTableThree is zeroed on every camera update.
        for (int i = 0; i < colorTableThree.length; i++) {
            colorTableThree[i] = 0;
        }
        autoSteer = false;
        steerDirty = false;
        sprite.needsUpdate = true;
    }

    /**
     * True in camera mode 1, in menu state 4 with a dialog open, or when currentTiles is the very
     * array at cellGrid[14][14] (a reference comparison).
     */
    private static boolean isSpecialView() {
        return cameraMode == 1 || menuState == 4 && dialogOpen || currentTiles == cellGrid[14][14];
    }

    /**
     * Returns false at once when nothing is pending outside the special view. Otherwise it sets
     * the sprite speed, retires sprites outside the margin-extended bounds, and returns whether
     * Sprite2.blocked is still 0 afterwards.
     */
    private static boolean updateEntities() {
        if (Engine.pendingCount == 0 && !isSpecialView()) {
            return false;
        }
        Sprite2.blocked = 0;
        int speed;
        if (isSpecialView()) {
            Engine.pendingMode = -1;
            speed = 80;
        } else {
            Engine.pendingMode = 0;
            // Twice the pending count, capped: 45 pending gives 90 and 70 pending gives 120.
            int doubled = Engine.pendingCount << 1;
            speed = doubled < 120 ? doubled : 120;
        }
        Sprite2.setSpeed(speed);
        Sprite2 arrow;
        // The list ends at its first null entry; later entries are not visited.
        for (int i = 0; i < actorList.length && (arrow = actorList[i]) != null; i++) {
            // World y is tested negated against the top/bottom bounds. A sprite counts as out only
            // when its margin-widened extent lies wholly beyond the extra-widened bounds.
            if (((arrow.x + Config.margin) < Config.left - Config.extra
                    || (arrow.x - Config.margin) > Config.right + Config.extra
                    || ((-arrow.y) + Config.margin) < Config.top - Config.extra
                    || ((-arrow.y) - Config.margin) > Config.bottom + Config.extra) && !arrow.dead) {
                arrow.hidden = true;
                // enemySet is hidden and deactivated but never marked dead here, so it stays
                // eligible for the state check below.
                if (arrow != enemySet) {
                    arrow.dead = true;
                }
                arrow.active = false;
            }
        }
        // A living enemySet that has stopped moving goes to state 5.
        if (enemySet.velocity <= 0 && !enemySet.dead) {
            enemySet.state = 5;
        }
        return Sprite2.blocked == 0;
    }

    /**
     * Respawns every sprite whose bit is set in finishedMask, then clears finishReached. An empty
     * mask only clears the flag.
     */
    private static void respawnFlaggedEntities() {
        if (finishedMask == 0) {
            finishReached = false;
            return;
        }

        int n;
        final int[] point = new int[2];
        n = Config.stepSize;

        // Bits 15 down to 1 are checked, and bit i maps to actorList[i]; bit 0 is never processed.
        for (int i = 15; i > 0; i--) {
            if (((finishedMask >> i) & 1) == 0) {
                continue;
            }
            int local = -1;
            // pointArrayEight holds the used length of each actorSlots row; every occurrence of i
            // becomes -1.
            for (int p = 0; p < pointArrayEight[0]; p++) {
                if (actorSlots[0][p] == i) {
                    actorSlots[0][p] = -1;
                    local = 0;
                }
            }
            // local records the last slot list that held i. A sprite in both lists runs
            // processState for both, but one found only in list 0 does not reach the list 1 call.
            if (local == 0) {
                processState(local);
            }

            for (int p = 0; p < pointArrayEight[1]; p++) {
                if (actorSlots[1][p] == i) {
                    actorSlots[1][p] = -1;
                    local = 1;
                }
            }
            if (local == 1) {
                processState(local);
            }

            final Sprite2 arrow = actorList[i];
            final int cY = Config.spawnY;
            ArrayUtil.copyPoint(point, arrow.x, arrow.y);
            arrow.x = Config.spawnX;
            arrow.y = cY;

            // Steps y by n from the spawn point until the sprite stops colliding. n keeps its
            // value, including any sign flip, for later sprites in the same call.
            while (Sprite2.collides(arrow)) {
                arrow.y += n;
                // At the top limit, the search restarts one step on the other side of the spawn
                // point and runs the other way.
                if (arrow.y >= -(Config.top + Config.margin)) {
                    arrow.y = Config.spawnY - Config.stepSize;
                    n = -n;
                }
            }
            arrow.dead = false;
            arrow.hidden = false;
            arrow.flagged = false;
            arrow.path = null;
            // Sprites run from the highest bit down, so the camera ends on the lowest respawned
            // index: a mask with bits 1 and 3 leaves actorList[1] as the target.
            cameraTarget = arrow;
            // boostLevel drops by one per respawned sprite; that same mask lowers it by 2.
            boostLevel--;
            finishedMask &= ~(1 << i);
        }
        finishReached = false;
    }

}
