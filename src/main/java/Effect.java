/*
 * Runs one short particle effect tied to an owning Actor. The constructor takes the pattern from
 * the owner's skillIndex, picks the image frames, and builds the particle array with the three
 * spawn helpers. Each frame, update moves the live particles. For patterns other than -1 it also
 * tests them against actors or the player and applies damage. It sets finished once every slot
 * holds a spent particle. render and renderLights draw the same particles, and render also resets
 * frame and rewrites direction and, for pattern 5, particle positions, so update works from the
 * state the previous render left behind.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance owns its particle array and image frames, and releases both once the effect is
 * spent. Callers keep calling update, render and renderLights until finished turns true, and all
 * three return early after that.
 */
public class Effect {
    /**
     * Set only by update, in the frame where the spent count reaches the array length. render and
     * renderLights both check it before drawing.
     */
    public boolean finished;
    public byte type;
    /**
     * Supplies skillIndex, team, power, direction, levelIndex and the base position that choose,
     * aim and score the effect. It is read again on every update and render, so the owner's
     * current values apply, not only its values at creation.
     */
    public Actor owner;
    public GameState game;
    /**
     * Incremented once per update, even when particles is null. render wraps it back to 0 at a
     * pattern-specific limit and derives the animation frame from it.
     */
    public int frame;
    /**
     * Null for patterns outside -1 and 2..7, and again after the effect is spent. Slots can also
     * be null, and every loop skips those.
     */
    public Particle[] particles;
    /**
     * Frame sheet split into four equal quarters, one per rotation. update reads the size of
     * images[0] to find each particle's centre for hit tests.
     */
    public Image[] images;
    /**
     * Taken from the owner in initParticles. render may overwrite it for each particle, so it does
     * not keep the original heading for patterns 4, 5 and 7.
     */
    public byte direction;
    public int pattern;
    /**
     * Shared frames for owners on team 1, indexed by pattern - 2, so row 0 serves pattern 2 and
     * row 5 serves pattern 7.
     */
    public static Image[][] patternImages;
    public byte[] directionIds;
    public int[] cosTable;
    public int[] sinTable;
    public static int[] patternFrameWidths;
    public static int[] patternFrameHeights;
    
    static {
        // Six rows, one for each pattern from 2 to 7. Each row starts with a single slot.
        Effect.patternImages = new Image[6][1];
        // Six entries, matching the six rows of patternImages.
        Effect.patternFrameWidths = new int[] { 15, 7, 20, 21, 26, 30 };
        Effect.patternFrameHeights = new int[] { 15, 18, 35, 22, 26, 30 };
    }
    
    /**
     * originX and originY only matter for pattern -1. The type argument is stored, but no shown
     * code reads it back.
     */
    public Effect(final byte type, final Actor owner, final GameState game, final int originX, final int originY) {
        // directionIds[k] holds k+1 and serves as the direction id 1..16 for slot k.
        this.directionIds = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
        // cosine and sine scaled by 1000, in 15 degree steps
        this.cosTable = new int[] { 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256, 0, 256, 500, 707, 866, 966 };
        // The sine table is the cosine table shifted by six entries (90 degrees), so index k means
        // k*15 degrees in both tables. For example, sinTable[6] = cosTable[0] = 1000.
        this.sinTable = new int[] { 0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256 };
        this.type = type;
        this.owner = owner;
        // The owner and game must be set before pattern and initParticles read them.
        this.game = game;
        this.finished = false;
        // The owner's skillIndex at creation picks the pattern, which stays fixed for this effect.
        this.pattern = this.owner.skillIndex;
        // Only patterns 2..7 get images. Pattern -1 draws plain rectangles, and any other pattern
        // never draws.
        if (this.pattern >= 2 && this.pattern <= 7 && this.images == null) {
            // Owners not on team 1 load a sheet from the common pak. Power 700 or more picks
            // /mf1.png, and lower power picks /m2.png, each with its own size arguments.
            if (this.owner.team != 1) {
                if (this.owner.power >= 700) {
                    this.images = this.game.loadImages(GameState.commonPak, "/mf1.png", 22, 33, true, false);
                }
                else {
                    this.images = this.game.loadImages(GameState.commonPak, "/m2.png", 15, 15, true, false);
                }
            }
            else {
                // Team 1 owners reuse the static preloaded frames instead of loading new ones.
                this.images = Effect.patternImages[this.pattern - 2];
            }
        }
        // Runs last, because it reads pattern and the owner's direction, and the direction is
        // stored here.
        this.initParticles(originX, originY);
    }
    
    /**
     * Makes a falling particle that lives 36 frames at 5 px per frame, so it drops 180 px in
     * total.
     */
    public Particle spawnRandom() {
        final Particle particle = new Particle();
        // nextInt() can be negative, so % 40 gives -39..39. x spreads up to 39 px either side of
        // baseX. y starts at baseY - posY + 10 with the same spread, which is -29..49 from baseY -
        // posY.
        particle.x = this.owner.baseX + GameCanvas.random.nextInt() % 40;
        particle.y = this.owner.baseY - this.owner.posY + GameCanvas.random.nextInt() % 40 + 10;
        // dx is -1, 0 or 1, which adds a slight random drift per frame.
        particle.dx = GameCanvas.random.nextInt() % 2;
        particle.dy = 5;
        particle.accel = 0;
        particle.life = 36;
        particle.size = 0;
        return particle;
    }
    
    /**
     * Makes a still particle at the owner's base that lives 72 frames. Pattern 5 uses it, and
     * render moves it around the owner.
     */
    public Particle spawnAtOwner() {
        final Particle particle = new Particle();
        particle.x = this.owner.baseX;
        particle.y = this.owner.baseY;
        particle.dx = 0;
        particle.dy = 0;
        particle.accel = 0;
        // 72 frames is three full laps of the 24-step orbit that render walks through for pattern
        // 5.
        particle.life = 72;
        particle.size = 0;
        return particle;
    }
    
    /**
     * Makes a particle that moves in one of 16 directions from the owner's base, offset by
     * (offsetX, offsetY), and lives 20 frames. Cardinals 1..4 move 8 px per frame along one axis and drop the
     * offset along that axis. 5..8 move (±5, ±5), since 4*7/5 truncates to 5. 9..16 move (±3, ±7)
     * or (±7, ±3). Some cases mirror the x offset. Any other direction gives a still particle.
     */
    public Particle spawnDirected(final int direction, int offsetX, int offsetY) {
        // The cardinal steps are speed * 2 = 8 px. The diagonals use integer division, for example
        // -4*9/5 = -36/5 = -7 and 4*4/5 = 16/5 = 3.
        final int speed = 4;
        int dx = 0;
        int dy = 0;
        final Particle particle = new Particle();
        switch (direction) {
            case 1: {
                dx = 0;
                dy = speed * 2;
                // Directions 1 and 3 move vertically, so they drop the y offset. Two shots in
                // pattern 6 then sit side by side along x and differ only in x.
                offsetY = 0;
                break;
            }
            case 2: {
                dx = -speed * 2;
                dy = 0;
                offsetX = 0;
                break;
            }
            case 3: {
                dx = 0;
                dy = -speed * 2;
                offsetY = 0;
                break;
            }
            case 4: {
                dx = speed * 2;
                dy = 0;
                offsetX = 0;
                break;
            }
            case 5: {
                dx = -speed * 7 / 5;
                dy = -speed * 7 / 5;
                // Directions 5 and 8 negate offsetX. Pattern 6's offsets (-12, 12) become (12, 12)
                // for direction 5, which mirrors the pair across that diagonal.
                offsetX = -offsetX;
                break;
            }
            case 6: {
                dx = speed * 7 / 5;
                dy = -speed * 7 / 5;
                break;
            }
            case 7: {
                dx = -speed * 7 / 5;
                dy = speed * 7 / 5;
                break;
            }
            case 8: {
                dx = speed * 7 / 5;
                dy = speed * 7 / 5;
                offsetX = -offsetX;
                break;
            }
            case 9: {
                dx = -speed * 4 / 5;
                dy = speed * 9 / 5;
                offsetX = -offsetX;
                break;
            }
            case 10: {
                dx = -speed * 9 / 5;
                dy = -speed * 4 / 5;
                break;
            }
            case 11: {
                dx = speed * 4 / 5;
                dy = -speed * 9 / 5;
                offsetX = -offsetX;
                break;
            }
            case 12: {
                dx = speed * 9 / 5;
                dy = speed * 4 / 5;
                break;
            }
            case 13: {
                dx = -speed * 9 / 5;
                dy = speed * 4 / 5;
                offsetX = -offsetX;
                break;
            }
            case 14: {
                dx = -speed * 4 / 5;
                dy = -speed * 9 / 5;
                break;
            }
            case 15: {
                dx = speed * 9 / 5;
                dy = -speed * 4 / 5;
                offsetX = -offsetX;
                break;
            }
            case 16: {
                dx = speed * 4 / 5;
                dy = speed * 9 / 5;
                break;
            }
        }
        // The spawn point is the owner's base plus whatever offset survived the switch. At 8 px
        // per frame over a 20-frame life, a cardinal shot reaches 160 px.
        particle.x = this.owner.baseX + offsetX;
        particle.y = this.owner.baseY + offsetY;
        particle.dx = dx;
        particle.dy = dy;
        particle.accel = 0;
        particle.life = 20;
        particle.size = 0;
        return particle;
    }
    
    /**
     * Builds the particle set for the pattern. originX and originY are used only by pattern -1.
     * Patterns other than -1 and 2..7 leave particles null, so update and render do nothing.
     */
    private void initParticles(final int originX, final int originY) {
        // Snapshot of the owner's heading. The spawn calls for patterns 2, 6 and the first branch
        // of 3 aim with it.
        this.direction = this.owner.direction;
        // Pattern -1 is a 10-particle burst around a given point that lives 6 frames and keeps its
        // velocity scaled by 200.
        if (this.pattern == -1) {
            this.particles = new Particle[10];
            for (int i = 0; i < 10; ++i) {
                this.particles[i] = new Particle();
                // nextInt() can be negative, so % 5 spreads start points by -4..4 around
                // (originX, originY). dx and dy range -1200..1200 in steps of 200, which is -6..6
                // pixels per frame.
                this.particles[i].x = GameCanvas.random.nextInt() % 5 + originX;
                this.particles[i].y = GameCanvas.random.nextInt() % 5 + originY;
                this.particles[i].dx = GameCanvas.random.nextInt() % 7 * 200;
                this.particles[i].dy = GameCanvas.random.nextInt() % 7 * 200;
                // update adds accel / divisor to dy every frame. With accel 100 and divisor 1..19,
                // dy grows by 5 to 100 in scaled units, which is up to half a pixel per frame.
                this.particles[i].accel = 100;
                this.particles[i].life = 6;
                // The size is 0..3 px. In MIDP, fillRect with width 0 draws nothing, so some
                // particles stay invisible.
                this.particles[i].size = Math.abs(GameCanvas.random.nextInt()) % 4;
            }
            return;
        }
        switch (this.pattern) {
            // One shot along the owner's heading, offset 10 px down. Directions 1 and 3 zero that
            // offset.
            case 2: {
                this.particles = new Particle[1];
                this.particles[0] = this.spawnDirected(this.direction, 0, 10);
                // Assigns the same value taken at the start of the method, so direction still
                // matches the owner.
                this.direction = this.owner.direction;
                break;
            }
            case 3: {
                // The particle count grows with owner.levelIndex: 2 at 5 or less, 3 at 15 or less, and 5
                // above that.
                if (this.owner.levelIndex <= 5) {
                    // Two shots on the owner's heading, offset (-5, 0) and (2, 5), so they run
                    // slightly apart. For directions 2 and 4 the x offsets are dropped.
                    this.particles = new Particle[2];
                    this.particles[0] = this.spawnDirected(this.direction, -5, 0);
                    this.particles[1] = this.spawnDirected(this.direction, 2, 5);
                    break;
                }
                if (this.owner.levelIndex <= 15) {
                    // directionIds[k] is k+1, so directionIds[direction - 1] is the owner's own
                    // direction. The other slots pick neighbouring directions among 9..16.
                    // Directions above 8 fill no slot and leave nulls.
                    this.particles = new Particle[3];
                    // Each branch fans three shots around the heading. For direction 1,
                    // directionIds[8], [0] and [15] give 9, 1 and 16, which move (-3, 7), (0, 8)
                    // and (3, 7), a downward fan.
                    if (this.owner.direction == 1) {
                        this.particles[0] = this.spawnDirected(this.directionIds[this.owner.direction + 7], 0, 0);
                        this.particles[1] = this.spawnDirected(this.directionIds[this.owner.direction - 1], 0, 0);
                        this.particles[2] = this.spawnDirected(this.directionIds[this.owner.direction + 14], 0, 0);
                        break;
                    }
                    if (this.owner.direction <= 4) {
                        // For direction 2, indices 9, 1 and 12 give directions 10, 2 and 13, which
                        // move (-7, -3), (-8, 0) and (-7, 3), a fan to the left. Direction 3 fans
                        // upward through 11, 3 and 14, and direction 4 fans to the right through
                        // 12, 4 and 15.
                        this.particles[0] = this.spawnDirected(this.directionIds[this.owner.direction + 7], 0, 0);
                        this.particles[1] = this.spawnDirected(this.directionIds[this.owner.direction - 1], 0, 0);
                        this.particles[2] = this.spawnDirected(this.directionIds[this.owner.direction + 10], 0, 0);
                        break;
                    }
                    if (this.owner.direction <= 6) {
                        // For direction 5, indices 9, 4 and 13 give 10, 5 and 14, which move (-7,
                        // -3), (-5, -5) and (-3, -7), a fan up and to the left. Direction 6 uses
                        // 11, 6 and 15 for up and to the right.
                        this.particles[0] = this.spawnDirected(this.directionIds[this.owner.direction + 4], 0, 0);
                        this.particles[1] = this.spawnDirected(this.directionIds[this.owner.direction - 1], 0, 0);
                        this.particles[2] = this.spawnDirected(this.directionIds[this.owner.direction + 8], 0, 0);
                        break;
                    }
                    if (this.owner.direction == 7) {
                        // For direction 7, directions 9, 7 and 13 give (-3, 7), (-5, 5) and (-7,
                        // 3), down and to the left.
                        this.particles[0] = this.spawnDirected(this.directionIds[this.owner.direction + 1], 0, 0);
                        this.particles[1] = this.spawnDirected(this.directionIds[this.owner.direction - 1], 0, 0);
                        this.particles[2] = this.spawnDirected(this.directionIds[this.owner.direction + 5], 0, 0);
                        break;
                    }
                    if (this.owner.direction == 8) {
                        // For direction 8, directions 12, 8 and 16 give (7, 3), (5, 5) and (3, 7),
                        // down and to the right.
                        this.particles[0] = this.spawnDirected(this.directionIds[this.owner.direction + 3], 0, 0);
                        this.particles[1] = this.spawnDirected(this.directionIds[this.owner.direction - 1], 0, 0);
                        this.particles[2] = this.spawnDirected(this.directionIds[this.owner.direction + 7], 0, 0);
                        break;
                    }
                    // Every path in case 3 ends with break, so it never falls into case 4.
                    break;
                }
                else {
                    // Builds the same three-shot fan as the middle tier, plus two wider shots. For
                    // direction 1, slots 3 and 4 add directions 7 and 8, which move (-5, 5) and
                    // (5, 5), so five shots spread downward.
                    this.particles = new Particle[5];
                    if (this.owner.direction == 1) {
                        this.particles[0] = this.spawnDirected(this.directionIds[this.owner.direction + 7], 0, 0);
                        this.particles[1] = this.spawnDirected(this.directionIds[this.owner.direction - 1], 0, 0);
                        this.particles[2] = this.spawnDirected(this.directionIds[this.owner.direction + 14], 0, 0);
                        this.particles[3] = this.spawnDirected(this.directionIds[this.owner.direction + 5], 0, 0);
                        this.particles[4] = this.spawnDirected(this.directionIds[this.owner.direction + 6], 0, 0);
                        break;
                    }
                    if (this.owner.direction <= 4) {
                        this.particles[0] = this.spawnDirected(this.directionIds[this.owner.direction + 7], 0, 0);
                        this.particles[1] = this.spawnDirected(this.directionIds[this.owner.direction - 1], 0, 0);
                        this.particles[2] = this.spawnDirected(this.directionIds[this.owner.direction + 10], 0, 0);
                        // Direction 2 adds directions 4 and 6. Direction 3 adds 4 and 5, and
                        // direction 4 adds 5 and 7. Each pair comes from directionIds at the
                        // offsets used below.
                        if (this.owner.direction == 2) {
                            this.particles[3] = this.spawnDirected(this.directionIds[this.owner.direction + 2], 0, 0);
                            this.particles[4] = this.spawnDirected(this.directionIds[this.owner.direction + 4], 0, 0);
                            break;
                        }
                        if (this.owner.direction == 3) {
                            this.particles[3] = this.spawnDirected(this.directionIds[this.owner.direction + 1], 0, 0);
                            this.particles[4] = this.spawnDirected(this.directionIds[this.owner.direction + 2], 0, 0);
                            break;
                        }
                        if (this.owner.direction == 4) {
                            this.particles[3] = this.spawnDirected(this.directionIds[this.owner.direction + 1], 0, 0);
                            this.particles[4] = this.spawnDirected(this.directionIds[this.owner.direction + 3], 0, 0);
                            break;
                        }
                        break;
                    }
                    else {
                        if (this.owner.direction <= 6) {
                            // For direction 5, slots 3 and 4 use directionIds[1] and [2], which
                            // are directions 2 and 3, (-8, 0) and (0, -8). These widen the up-left
                            // fan to both cardinals beside it. Direction 6 gets 3 and 4.
                            this.particles[0] = this.spawnDirected(this.directionIds[this.owner.direction + 4], 0, 0);
                            this.particles[1] = this.spawnDirected(this.directionIds[this.owner.direction - 1], 0, 0);
                            this.particles[2] = this.spawnDirected(this.directionIds[this.owner.direction + 8], 0, 0);
                            this.particles[3] = this.spawnDirected(this.directionIds[this.owner.direction - 4], 0, 0);
                            this.particles[4] = this.spawnDirected(this.directionIds[this.owner.direction - 3], 0, 0);
                            break;
                        }
                        if (this.owner.direction == 7) {
                            // For direction 7, slots 3 and 4 use directionIds[1] and [0], which
                            // are directions 2 and 1, (-8, 0) and (0, 8), around the down-left
                            // heading.
                            this.particles[0] = this.spawnDirected(this.directionIds[this.owner.direction + 1], 0, 0);
                            this.particles[1] = this.spawnDirected(this.directionIds[this.owner.direction - 1], 0, 0);
                            this.particles[2] = this.spawnDirected(this.directionIds[this.owner.direction + 5], 0, 0);
                            this.particles[3] = this.spawnDirected(this.directionIds[this.owner.direction - 6], 0, 0);
                            this.particles[4] = this.spawnDirected(this.directionIds[this.owner.direction - 7], 0, 0);
                            break;
                        }
                        if (this.owner.direction == 8) {
                            // For direction 8, slots 3 and 4 use directionIds[0] and [3], which
                            // are directions 1 and 4, (0, 8) and (8, 0), around the down-right
                            // heading.
                            this.particles[0] = this.spawnDirected(this.directionIds[this.owner.direction + 3], 0, 0);
                            this.particles[1] = this.spawnDirected(this.directionIds[this.owner.direction - 1], 0, 0);
                            this.particles[2] = this.spawnDirected(this.directionIds[this.owner.direction + 7], 0, 0);
                            this.particles[3] = this.spawnDirected(this.directionIds[this.owner.direction - 8], 0, 0);
                            this.particles[4] = this.spawnDirected(this.directionIds[this.owner.direction - 5], 0, 0);
                            break;
                        }
                        break;
                    }
                }
            }
            case 4: {
                // Spawns 3, 6 or 9 falling particles depending on owner.levelIndex (7 or less, 20 or less,
                // above). Render draws them in groups of three.
                if (this.owner.levelIndex <= 7) {
                    this.particles = new Particle[3];
                    for (int i = 0; i < 3; ++i) {
                        this.particles[i] = this.spawnRandom();
                    }
                    break;
                }
                if (this.owner.levelIndex <= 20) {
                    this.particles = new Particle[6];
                    for (int i = 0; i < 6; ++i) {
                        this.particles[i] = this.spawnRandom();
                    }
                    break;
                }
                this.particles = new Particle[9];
                for (int i = 0; i < 9; ++i) {
                    this.particles[i] = this.spawnRandom();
                }
                break;
            }
            case 5: {
                // A single particle that render moves around the owner.
                this.particles = new Particle[1];
                this.particles[0] = this.spawnAtOwner();
                break;
            }
            // Two shots on the same heading, offset (-12, 12) and (12, -12). For direction 2, the
            // x offsets are dropped, leaving one shot 12 px below the path and one 12 px above.
            case 6: {
                this.particles = new Particle[2];
                this.particles[0] = this.spawnDirected(this.direction, -12, 12);
                this.particles[1] = this.spawnDirected(this.direction, 12, -12);
                break;
            }
            case 7: {
                // One shot for each of the 16 directions, which makes a full radial burst.
                this.particles = new Particle[16];
                for (int i = 0; i < 16; ++i) {
                    this.particles[i] = this.spawnDirected(this.directionIds[i], 0, 0);
                }
                break;
            }
        }
    }
    
    public void update() {
        if (!this.finished) {
            ++this.frame;
            // Stays false unless every slot is counted as spent in this pass.
            boolean allSpent = false;
            if (this.particles != null) {
                // spentCount counts only non-null particles whose life is 0 or less. The effect
                // finishes only when that count reaches the array length.
                final int length = this.particles.length;
                if (length > 0) {
                    int spentCount = 0;
                    for (int i = 0; i < length; ++i) {
                        if (this.particles[i] != null) {
                            if (this.particles[i].life > 0) {
                                // Pattern -1 divides its velocity by 200, so dx = 1200 moves 6 px
                                // per frame. It does no hit tests.
                                if (this.pattern == -1) {
                                    this.particles[i].x += this.particles[i].dx / 200;
                                    this.particles[i].y += this.particles[i].dy / 200;
                                    // (|r| + 1) % 20 gives 0..19, and 0 becomes 1, so dy gains
                                    // accel divided by a random 1..19. For example, a divisor of 3
                                    // adds 100 / 3 = 33.
                                    int divisor = (Math.abs(GameCanvas.random.nextInt()) + 1) % 20;
                                    if (divisor == 0) {
                                        divisor = 1;
                                    }
                                    this.particles[i].dy += this.particles[i].accel / divisor;
                                    --this.particles[i].life;
                                }
                                else {
                                    // Other patterns move by their raw velocity, then spend one
                                    // frame of life before the hit test.
                                    this.particles[i].x += this.particles[i].dx;
                                    this.particles[i].y += this.particles[i].dy;
                                    --this.particles[i].life;
                                    // Particles from team 1 owners scan the actor list from index
                                    // 1. A hit needs the actor on screen, screenState 11, and the
                                    // particle's centre inside the actor's body. The centre is the
                                    // top-left corner plus half the size of images[0].
                                    if (this.owner.team == 1) {
                                        for (int size = GameState.actors.size(), j = 1; j < size; ++j) {
                                            final Actor actor = (Actor) GameState.actors.elementAt(j);
                                            if (this.game.isOnScreen(actor) && GameState.screenState == 11 && actor.isInsideBody(this.particles[i].x + this.images[0].getWidth() / 2, this.particles[i].y + this.images[0].getHeight() / 2)) {
                                                // |r % 100| is 0..99, so the roll is 1..100. Damage
                                                // lands when the roll is at most player.range, which
                                                // means range percent, and a range of 100 or more
                                                // always hits.
                                                if (Math.abs(GameCanvas.random.nextInt() % 100) + 1 <= GameState.player.range) {
                                                    // Damage is the level cost of this pattern plus a
                                                    // tenth of player.maxMana.
                                                    actor.currentHp -= this.game.getSkillValue(this.pattern) + GameState.player.maxMana / 10;
                                                }
                                                // Pattern 5 loses 5 life per contact and keeps
                                                // orbiting, so it can strike again on later frames.
                                                // Every other pattern is spent on its first contact,
                                                // even when the damage roll failed.
                                                if (this.pattern == 5) {
                                                    this.particles[i].life -= 5;
                                                }
                                                else {
                                                    this.particles[i].life = 0;
                                                }
                                                if (actor.power > 0) {
                                                    actor.showHpBar();
                                                }
                                                // A killing blow calls grantReward with the actor
                                                // and its row. Both breaks leave only the actor
                                                // loop, so one particle strikes at most one actor
                                                // per frame.
                                                if (actor.currentHp <= 0) {
                                                    this.game.grantReward(actor, actor.row);
                                                    break;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    else if (GameState.player.isInsideBody(this.particles[i].x + this.images[0].getWidth() / 2, this.particles[i].y + this.images[0].getHeight() / 2)) {
                                        // The roll |r % 100| falls in 0..99, and 0..80 hits, which
                                        // is 81 of the 100 values. A miss leaves the particle
                                        // alive so it can hit on a later frame.
                                        if (Math.abs(GameCanvas.random.nextInt() % 100) <= 80) {
                                            if (this.owner.skillIndex == 1) {
                                                // A skillIndex of 1 deals a fifth of the owner's
                                                // power, and any other value deals half. For power
                                                // 700 that is 140 or 350.
                                                GameState.player.currentHp -= this.owner.power / 5;
                                            }
                                            else {
                                                GameState.player.currentHp -= this.owner.power / 2;
                                            }
                                            this.particles[i].life = 0;
                                        }
                                        // Runs after every contact with the player, hit or miss.
                                        this.game.checkGameOver();
                                        // This break leaves the particle loop. Later particles
                                        // skip this frame's move, and the spent count stays short
                                        // of the length, so the effect cannot finish in this
                                        // frame.
                                        break;
                                    }
                                }
                            }
                            else {
                                ++spentCount;
                            }
                        }
                    }
                    if (spentCount >= length) {
                        allSpent = true;
                        // Drops the frames and particles. From here render and renderLights stop
                        // at their null checks.
                        this.images = null;
                        this.particles = null;
                    }
                }
            }
            if (allSpent) {
                this.finished = true;
            }
        }
    }
    
    public void render(final Graphics graphics, final int offsetX, final int offsetY) {
        // Nothing draws after finishing, or for patterns whose particle array was never built.
        if (this.particles == null || this.finished) {
            return;
        }
        // The empty catch swallows any exception, so a failure in the loop silently leaves the
        // remaining particles undrawn for this frame.
        try {
            for (int length = this.particles.length, i = 0; i < length; ++i) {
                if (this.particles[i] != null) {
                    if (this.particles[i].life > 0) {
                        if (this.pattern == -1) {
                            // 16711680 is 0xFF0000, which is solid red.
                            graphics.setColor(16711680);
                            graphics.fillRect(this.particles[i].x + offsetX, this.particles[i].y + offsetY, this.particles[i].size, this.particles[i].size);
                        }
                        else if (this.pattern > 1) {
                            // Patterns 7 and 5 rotate each particle by its slot (directionIds[i] is
                            // i+1), and pattern 4 always uses the unrotated run. Other patterns
                            // use the direction taken from the owner at start for every particle.
                            if (this.pattern == 7) {
                                this.direction = this.directionIds[i];
                            }
                            if (this.pattern == 5) {
                                this.direction = this.directionIds[i];
                            }
                            if (this.pattern == 4) {
                                this.direction = 3;
                            }
                            int rotation = 0;
                            int imageIndex = 0;
                            // The rotation cycles through the directions. Directions 1..4 map to
                            // 180, 90, 0 and 270, directions 5..8 to 90, 0, 180 and 270, and 9..12
                            // and 13..16 repeat the 1..4 mapping. The rotation only selects a
                            // quarter of images.
                            switch (this.direction) {
                                case 1: {
                                    rotation = 180;
                                    break;
                                }
                                case 2: {
                                    rotation = 90;
                                    break;
                                }
                                case 3: {
                                    rotation = 0;
                                    break;
                                }
                                case 4: {
                                    rotation = 270;
                                    break;
                                }
                                case 5: {
                                    rotation = 90;
                                    break;
                                }
                                case 6: {
                                    rotation = 0;
                                    break;
                                }
                                case 7: {
                                    rotation = 180;
                                    break;
                                }
                                case 8: {
                                    rotation = 270;
                                    break;
                                }
                                case 9: {
                                    rotation = 180;
                                    break;
                                }
                                case 10: {
                                    rotation = 90;
                                    break;
                                }
                                case 11: {
                                    rotation = 0;
                                    break;
                                }
                                case 12: {
                                    rotation = 270;
                                    break;
                                }
                                case 13: {
                                    rotation = 180;
                                    break;
                                }
                                case 14: {
                                    rotation = 90;
                                    break;
                                }
                                case 15: {
                                    rotation = 0;
                                    break;
                                }
                                case 16: {
                                    rotation = 270;
                                    break;
                                }
                            }
                            // On team 1, frame wraps at the image count and alternates between
                            // frames 0 and 1. Other owners always start from frame 1.
                            if (this.pattern == 2) {
                                if (this.owner.team == 1) {
                                    if (this.frame >= this.images.length) {
                                        this.frame = 0;
                                    }
                                    imageIndex = this.frame % 2;
                                }
                                else {
                                    imageIndex = 1;
                                }
                            }
                            else if (this.pattern == 3) {
                                // Wraps at the image count and cycles through frames 0..2 before
                                // the rotation quarter is added.
                                if (this.frame >= this.images.length) {
                                    this.frame = 0;
                                }
                                imageIndex = this.frame % 3;
                            }
                            else if (this.pattern == 4) {
                                // frame runs 0..23. Each group of three particles draws from its
                                // own pair of frames: slots 0..2 use 0 or 1, slots 3..5 use 2 or
                                // 3, and slots 6..8 use 4 or 5.
                                if (this.frame >= 24) {
                                    this.frame = 0;
                                }
                                imageIndex = this.frame;
                                if (i == 0 || i == 1 || i == 2) {
                                    X.startGameDisplay.drawImageAt(graphics, this.images[imageIndex % 2], this.particles[i].x + offsetX, this.particles[i].y + offsetY);
                                }
                                if (i == 3 || i == 4 || i == 5) {
                                    X.startGameDisplay.drawImageAt(graphics, this.images[imageIndex % 2 + 2], this.particles[i].x + offsetX, this.particles[i].y + offsetY);
                                }
                                if (i == 6 || i == 7 || i == 8) {
                                    X.startGameDisplay.drawImageAt(graphics, this.images[imageIndex % 2 + 4], this.particles[i].x + offsetX, this.particles[i].y + offsetY);
                                }
                            }
                            else if (this.pattern == 5) {
                                // frame runs 0..71. frame % 24 steps 15 degrees at a time through
                                // the tables, so three laps fit before the wrap.
                                if (this.frame >= 72) {
                                    this.frame = 0;
                                }
                                imageIndex = this.frame % 4;
                                // orbit the owner at a radius of 40
                                this.particles[i].x = this.owner.baseX + 40 * this.cosTable[this.frame % 24] / 1000;
                                this.particles[i].y = this.owner.baseY + 40 * this.sinTable[this.frame % 24] / 1000;
                            }
                            else if (this.pattern == 7) {
                                if (this.frame >= this.images.length) {
                                    this.frame = 0;
                                }
                                // The image depends on the particle's own direction group, not on
                                // frame: cardinals use 0, directions 5..8 use 1, and 9..16 use 2.
                                if (this.directionIds[i] <= 4) {
                                    imageIndex = 0;
                                }
                                else if (this.directionIds[i] <= 8) {
                                    imageIndex = 1;
                                }
                                else if (this.directionIds[i] <= 16) {
                                    imageIndex = 2;
                                }
                            }
                            else if (this.pattern == 6) {
                                if (this.frame >= this.images.length) {
                                    this.frame = 0;
                                }
                                imageIndex = this.frame % 2;
                            }
                            // Moves the index into the quarter for the rotation. For example, with
                            // 12 images and rotation 270, 12 / 4 * 3 = 9, so frames 0..2 become
                            // 9..11.
                            switch (rotation) {
                                case 90: {
                                    imageIndex += this.images.length / 4;
                                    break;
                                }
                                case 180: {
                                    imageIndex += this.images.length / 4 * 2;
                                    break;
                                }
                                case 270: {
                                    imageIndex += this.images.length / 4 * 3;
                                    break;
                                }
                            }
                            // Pattern 4 has already drawn itself above through X.startGameDisplay,
                            // and its forced direction 3 gives rotation 0 anyway.
                            if (this.pattern == 4) {
                                continue;
                            }
                            // Patterns 6 and 7 draw 4 px left of the particle. Pattern 3 draws 4
                            // px right when the owner currently faces direction 1 or 3. This uses
                            // the owner's live direction, not the snapshot.
                            if (this.pattern == 6 || this.pattern == 7) {
                                this.game.drawImageAt(graphics, this.images[imageIndex], this.particles[i].x + offsetX - 4, this.particles[i].y + offsetY);
                            }
                            else if (this.pattern == 3 && (this.owner.direction == 1 || this.owner.direction == 3)) {
                                this.game.drawImageAt(graphics, this.images[imageIndex], this.particles[i].x + offsetX + 4, this.particles[i].y + offsetY);
                            }
                            else {
                                this.game.drawImageAt(graphics, this.images[imageIndex], this.particles[i].x + offsetX, this.particles[i].y + offsetY);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Draws one extra sprite for each live particle, but only for patterns 2, 3, 5 and 6.
     */
    public void renderLights(final Graphics graphics, final int offsetX, final int offsetY) {
        if (this.particles != null && !this.finished) {
            if (this.pattern >= 2 && this.pattern <= 6 && this.pattern != 4) {
                int maskIndex = 1;
                for (int length = this.particles.length, i = 0; i < length; ++i) {
                    if (this.particles[i] != null && this.particles[i].life > 0) {
                        // Pattern 6 uses mask index 2, and the others use 1.
                        if (this.pattern == 6) {
                            maskIndex = 2;
                        }
                        else {
                            maskIndex = 1;
                        }
                        // The sprite sits 20 px below the particle. It is drawn against mapBuffer
                        // with the tint from patternTints for this pattern, and it passes the
                        // global effectsEnabled flag.
                        X.startGameDisplay.drawSpriteAtCamera(graphics, GameState.mapBuffer, null, this.particles[i].x + offsetX, this.particles[i].y + offsetY + 20, GameState.patternTints[this.pattern], maskIndex, GameCanvas.effectsEnabled);
                    }
                }
            }
        }
    }
}
