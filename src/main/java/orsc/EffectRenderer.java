/*
 * Draws short particle effects as small alpha-blended squares, choosing the pattern by a type code
 * from 681 to 688. draw derives a block size and anchor points from the bounding box. It turns
 * elapsed into a progress fraction over 1400 units, and the complement of that fraction fades most
 * alpha values. drawTrail builds a multi-square trail shape. fillSquare makes every actual fill
 * call and skips non-positive alpha.
 */
package orsc;

import graphics.Graphics;

public abstract class EffectRenderer {
    /**
     * sx supplies a source point as sx[0], sx[1], and types 682 and 688 draw nothing when it is
     * null; a box narrower than 4 or shorter than 12, or a negative elapsed, draws nothing.
     */
    public static void draw(Graphics rsc, int type, int variant, int elapsed, int x, int y, int width, int height, int xOffset, boolean flipped, int facing, boolean active, int tick, boolean lowDetail, int[] sx) {
        if (width >= 4 && height >= 12 && elapsed >= 0) {
            // Block size grows by one for every 102 units of height and is never below 1; height
            // 204 gives 2-unit squares.
            int pixels = Math.max(1, height / 102);
            int centerX = x + width / 2 + xOffset / 2;
            // Vertical anchors are fractions of the box height out of 102: arc near the bottom at
            // 96/102, center at 58/102.
            int arc = y + height * 96 / 102;
            int direction = flipped ? -1 : 1;
            // Low detail uses only every other particle index, roughly halving the squares drawn.
            int step = lowDetail ? 2 : 1;
            int drift = direction * width;
            int spread = centerX + drift / 4;
            int center = y + height * 58 / 102;
            // progress clamps at 1 after 1400 units, so life becomes 0 and every life-scaled alpha
            // draws nothing.
            double progress = Math.min(1.0, (double)elapsed / 1400.0);
            double life = 1.0 - progress;
            switch(type) {
                case 681: {
                    int ringX = centerX - drift * 24 / 100;
                    int ringY = center + height / 20;

                    // Fourteen points at pi/7 steps form a full ring whose radius swells from 0.12
                    // to 0.165 of the box at mid progress and back.
                    for(int k = 0; k < 14; k += step) {
                        double angle = (double)k * Math.PI / 7.0;
                        double radius = Math.sin(progress * Math.PI) * 0.045 + 0.12;
                        int sparkX = ringX + (int)(Math.cos(angle) * (double)width * radius);
                        int sparkY = (int)(Math.sin(angle) * (double)height * radius) + ringY;
                        fillSquare(rsc, sparkX, sparkY, pixels, k % 3 == 0 ? 16774343 : 16366150, (int)(life * 250.0));
                        fillSquare(rsc, sparkX + (int)(Math.cos(angle) * (double)pixels), sparkY + (int)(Math.sin(angle) * (double)pixels), pixels, 16366150, (int)(life * 220.0));
                        if (variant == 1) {
                            fillSquare(rsc, sparkX + (int)(Math.cos(angle) * (double)pixels * 3.0), sparkY + (int)(Math.sin(angle) * (double)pixels * 3.0), pixels, 16366150, (int)(life * 120.0));
                        }
                    }
                    break;
                }
                case 682:
                    if (sx == null) {
                        break;
                    }

                    // Three trails about a third of a turn (2.094 radians) apart rotate 2.4
                    // radians over the effect's life.
                    for(int k = 0; k < 3; k += step) {
                        double phi = (double)k * 2.094 + progress * 2.4;
                        int trailX = sx[0] + (int)(Math.cos(phi) * (double)width * 0.18);
                        int trailY = sx[1] - pixels * 4;
                        // Strength is a sine of progress clamped to 0.95: at progress 0 it is
                        // sin(0.12 pi) * 255, about 93, it peaks near progress 0.46, and it falls
                        // to about 39 at the clamp.
                        int power = (int)(Math.sin(Math.min(0.95, progress * 0.82 + 0.12) * Math.PI) * 255.0);
                        // k is passed as drawTrail's active argument and decides where its extra
                        // squares go.
                        drawTrail(rsc, trailX, trailY + (int)(Math.sin(phi) * (double)height * 0.09) - (int)((double)height * progress * 0.06), pixels, k, power);
                    }
                    break;
                case 683:
                    // Particle k stays hidden until progress passes 0.065k, so k 5 appears only
                    // after 0.325.
                    for(int k = 0; k < 6; k += step) {
                        double delay = 0.065 * (double)k;
                        double ttl = Math.max(0.0, progress - delay);
                        if (!(ttl <= 0.0)) {
                            int burst = spread + (int)((double)width * (0.3 * ttl + 0.1)) * direction + (int)(Math.sin(ttl * 8.0 + (double)k) * (double)pixels * 3.0);
                            int impact = center - height / 8 + (int)(ttl * (double)height * 0.37) + k * pixels * 2;
                            int base = k % 3 == 0 ? 15704636 : (k % 3 == 1 ? 13460268 : 15517032);
                            int spark = pixels * 2;
                            fillSquare(rsc, burst, impact, spark, base, (int)(life * 250.0));
                            fillSquare(rsc, burst - pixels, impact + pixels, spark, base, (int)(life * 230.0));
                            fillSquare(rsc, burst + pixels, impact - pixels, pixels, 16774343, (int)(life * 210.0));
                            fillSquare(rsc, burst - pixels, impact + pixels * 3, pixels, 11102255, (int)(life * 190.0));
                        }
                    }
                    break;
                case 684: {
                    int rectSize = spread + drift / 5;
                    int arcBase = arc - pixels * 2;

                    // Eighteen points at pi/9 steps trace a full ellipse near the bottom, ahead of
                    // center, widening as progress grows.
                    for(int k = 0; k < 18; k += step) {
                        double u = (double)k * Math.PI / 9.0;
                        int dx = (int)(Math.cos(u) * (double)width * (0.22 * progress + 0.08));
                        int dy = (int)(Math.sin(u) * (double)height * (progress * 0.04 + 0.025));
                        fillSquare(rsc, rectSize + dx, arcBase + dy, pixels, 5884415, (int)(life * 230.0));
                    }

                    for(int k = 0; k < 6; k += step) {
                        // Six squares rise and fall with sin(progress pi), peaking at mid life; k
                        // mod 3 sets three heights and k - 2.5 spreads them evenly to both sides.
                        int top = arcBase - (int)(Math.sin(progress * Math.PI) * (double)height * ((double)(k % 3) * 0.035 + 0.14));
                        int left = rectSize + (int)(((double)k - 2.5) * (double)width * 0.08 * progress);
                        fillSquare(rsc, left, top, pixels * 2, 13826559, (int)(life * 245.0));
                        fillSquare(rsc, left, top + pixels * 2, pixels, 5884415, (int)(life * 210.0));
                    }
                    break;
                }
                case 685:
                case 687: {
                    // Types 685 and 687 share this pattern and differ only in colours and in 687's
                    // extra squares on even k.
                    int projectileFill = type == 685 ? 16774343 : 13826559;
                    int projectileTrail = type == 685 ? 15897914 : 11117055;
                    int splashX = spread + drift / 6;
                    int splashY = center + height / 5;

                    for(int k = 0; k < 7; k += step) {
                        // Angles run from -2.8 to -0.28 radians in 0.42 steps, so chunks fan out
                        // upward and sideways from the splash point while the progress-squared
                        // term pulls them down.
                        double u = 0.42 * (double)k + -2.8;
                        int chunkX = splashX + (int)(Math.cos(u) * (double)width * 0.42 * progress);
                        int chunkY = splashY + (int)(Math.sin(u) * (double)height * 0.32 * progress + progress * progress * (double)height * 0.26);
                        int segment = pixels * 2;
                        fillSquare(rsc, chunkX, chunkY, segment, projectileFill, (int)(life * 250.0));
                        fillSquare(rsc, chunkX - (int)(Math.cos(u) * (double)pixels * 2.0), chunkY + pixels, pixels, projectileTrail, (int)(life * 180.0));
                        if (type == 687 && k % 2 == 0) {
                            int accent = (int)(life * 220.0);
                            fillSquare(rsc, chunkX - pixels, chunkY, pixels, projectileTrail, accent);
                            fillSquare(rsc, chunkX + segment, chunkY, pixels, projectileTrail, accent);
                            fillSquare(rsc, chunkX, chunkY - pixels, pixels, projectileFill, accent);
                        }
                    }
                    break;
                }
                case 686: {
                    if (!active) {
                        break;
                    }

                    // This pattern ignores elapsed and life; it loops on tick, and facing sets its
                    // sweep angle in 45-degree steps.
                    double swirl = (double)facing * Math.PI / 4.0;

                    for(int k = 0; k < 9; k += step) {
                        // Each particle's phase u runs through 0..1 every 780/35 (about 22.3)
                        // ticks, offset by 97 per k; alpha fades as u grows, so each particle
                        // restarts bright.
                        double u = (double)((tick * 35 + k * 97) % 780) / 780.0;
                        int snowX = centerX - (int)(Math.sin(swirl) * (double)width * 0.58 * u) + (k % 2 == 0 ? -1 : 1) * pixels * 3;
                        int snowY = arc + (int)(Math.cos(swirl) * (double)height * 0.11 * u);
                        int rise = snowY - (int)(Math.sin(u * Math.PI) * (double)pixels * 3.0);
                        fillSquare(rsc, snowX, rise, pixels * 2, 5884415, (int)(225.0 * (1.0 - u)));
                        fillSquare(rsc, snowX + (int)(Math.sin(swirl) * (double)pixels * 2.0), rise + pixels, pixels, 5884415, (int)(160.0 * (1.0 - u)));
                        fillSquare(rsc, snowX, rise - pixels, pixels, 13826559, (int)(210.0 * (1.0 - u)));
                    }
                    break;
                }
                case 688:
                    if (sx == null) {
                        break;
                    }

                    for(int k = 0; k < 5; k += step) {
                        double life_u;
                        // Variant 1 plays once: particle k starts at progress 0.11k and travels
                        // from the source point to the box center over 0.56 of progress, bowing
                        // sideways. Other variants loop every 1400 units of elapsed, offset 277
                        // per k, and rise from the source point.
                        if (variant == 1) {
                            life_u = Math.max(0.0, Math.min(1.0, (progress - (double)k * 0.11) / 0.56));
                        } else {
                            life_u = (double)((k * 277 + elapsed) % 1400) / 1400.0;
                        }

                        // Phases of exactly 0 or 1 are skipped, so variant 1 particles are
                        // invisible before starting and after arriving.
                        if (!(life_u <= 0.0) && !(life_u >= 1.0)) {
                            int arrowX;
                            int arrowY;
                            if (variant == 1) {
                                arrowX = (int)((double)sx[0] * (1.0 - life_u) + (double)centerX * life_u) + direction * (int)(Math.sin(life_u * Math.PI) * (double)width * ((double)k * 0.025 + 0.13));
                                arrowY = (int)((double)sx[1] * (1.0 - life_u) + (double)center * life_u) - pixels * k;
                            } else {
                                arrowX = sx[0] + direction * (int)(Math.sin(life_u * Math.PI) * (double)width * 0.16) + k % 2 * pixels * 3;
                                arrowY = sx[1] - (int)((double)height * life_u * 0.16) + k * pixels * 2;
                            }

                            int transparency = (int)(Math.sin(life_u * Math.PI) * 240.0);
                            fillSquare(rsc, arrowX - pixels, arrowY - pixels, pixels * 3, 13826559, transparency);
                            fillSquare(rsc, arrowX - pixels * 2, arrowY, pixels, 10283727, transparency);
                            fillSquare(rsc, arrowX + pixels * 2, arrowY, pixels, 10283727, transparency);
                            fillSquare(rsc, arrowX, arrowY, pixels, 4488579, transparency * 4 / 5);
                            fillSquare(rsc, arrowX + direction * pixels, arrowY + pixels * 2, pixels * 2, 10283727, transparency * 9 / 10);
                            fillSquare(rsc, arrowX + direction * 2 * pixels, arrowY + pixels * 4, pixels, 10283727, transparency * 3 / 4);
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }

    private static void drawTrail(Graphics rsc, int x, int y, int px, int active, int alpha) {
        // Seven stacked squares from -3 to +3 blocks form the shaft, each with a dimmer square to
        // its left.
        for(int i = -3; i <= 3; ++i) {
            int dy = y + i * px;
            fillSquare(rsc, x, dy, px, 13826559, alpha);
            fillSquare(rsc, x - px, dy, px, 10283727, alpha * 3 / 4);
        }

        fillSquare(rsc, x + px, y - px, px, 13826559, alpha);
        fillSquare(rsc, x + px * 2, y - px * 2, px, 10283727, alpha);
        // active 0, 1 or 2 puts this square one block above, level with or below the centre; for 0
        // and 2 a further square two blocks left goes two above or two below.
        fillSquare(rsc, x - px, y + (active - 1) * px, px, 13826559, alpha);
        if (active != 1) {
            fillSquare(rsc, x - px * 2, y + (active == 0 ? -2 : 2) * px, px, 10283727, alpha);
        }

    }

    // Draws nothing when fully transparent; alpha is capped at 255.
    private static void fillSquare(Graphics rsc, int x, int y, int animation, int phase, int active) {
        if (active > 0) {
            // The size argument is used for both width and height.
            rsc.fillRectAlpha(x, y, animation, animation, phase, Math.min(255, active));
        }

    }
}
