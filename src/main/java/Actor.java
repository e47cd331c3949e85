/*
 * Builds a game unit from one fixed-layout record in GameState.unitRecords, then animates, moves
 * and draws it. The constructor walks the record through readByte, readShort and readString, which
 * share the cursor dataPos, loads the unit's frames and, once for all actors, the static overlays,
 * and ends with reset. startAction begins a timed state; update advances stateTimer and hpBarTimer
 * by GameState.tickLength and returns to idle when the duration ends; draw advances the per-draw
 * counters that pick frames and overlays. moveIfAllowed bounds-checks posX/posY, then move shifts
 * baseX/baseY, which draw and the hit tests use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A unit whose stats, hit box and sprite paths are read from a fixed-layout record in
 * GameState.unitRecords.
 */
public class Actor {

    public int levelIndex;
    public int exp;
    /**
     * Not read from the record: the constructor leaves money, mana, vigor and range at these
     * starting values.
     */
    public int money = 300;
    public int currentHp;
    public int maxHp;
    public int mana = 100;
    public int maxMana = 100;
    public int vigor = 100;
    public int maxVigor = 100;
    public int power;
    public int defense;
    public int range = 70;
    public int attackCount;
    public int skillPoints;
    public int ammo;
    public int luck;
    public int cooldown;
    public int stamina;
    public int row;
    public int type;
    public String name;
    public int skillIndex;
    public boolean enabled;
    public boolean active;
    public int team;
    /**
     * Set by showMessage and cleared by hideMessage; draw and drawMessage act on the message only
     * while it is true.
     */
    private boolean messageVisible;
    public int messageDuration;
    public int messageTimer;
    public String[] messageLines;
    public boolean visible = true;
    /**
     * Set to 1 by startAction and back to 0 by update when the state ends; draw applies the recoil
     * shift only while it is 1.
     */
    public int actionActive = 0;
    /**
     * 0 is idle. startAction accepts a new action only at 0; 1 triggers an attack, 3 a skill, and
     * other values only occupy the actor for stateDuration.
     */
    public byte state = 0;
    /**
     * Grows by GameState.tickLength in update and is compared with stateDuration, which
     * startAction sets.
     */
    public int stateTimer;
    public int stateDuration;
    public int width;
    public int height;
    public int attackRange;
    public int frameCount;
    public int moveStep;
    public boolean hasContactScript;
    public int motion;
    /**
     * Two cardinal directions (1 up, 2 right, 3 down, 4 left, as move uses them), written by
     * faceOpposite for the diagonal keys.
     */
    public byte[] diagonalDirs = new byte[2];
    public int moveDir;
    public String spritePath;
    public String scriptPath;
    /**
     * Position used by moveIfAllowed for its bound checks; draw and the hit tests use baseX/baseY
     * instead, which move changes.
     */
    public int posX;
    public int posY;
    public int baseX;
    public int baseY;
    public int frameIndex;
    public byte direction;
    public Image[] frames;
    public static Image[] healFrames;
    public static Image[] effectFrames;
    public int healTimer;
    public int hitTimer;
    public int hitOffsetX;
    public int hitOffsetY;
    public int hitWidth;
    public int hitHeight;
    public int animTick;
    public int lastX;
    public int lastY;
    public int spriteIndex;
    public int hpBarTimer = 2000;
    /**
     * Recoil shift set by setDirection; draw adds it to the sprite position for the first few
     * draws of an action.
     */
    public byte offsetX;
    public byte offsetY;
    /**
     * Read cursor into GameState.unitRecords; the constructor sets it to the record start and each
     * read helper advances it.
     */
    public int dataPos;
    /**
     * Table the sprite images load from, chosen in the constructor.
     */
    public ResourceTable resources;

    /**
     * Copies only team, position, hit box, moveStep and direction. No record is read, so frames
     * stays null and every other field keeps its declared starting value, such as money 300 and
     * visible true.
     */
    public Actor(Actor other) {
        this.team = other.team;
        this.baseX = other.baseX;
        this.baseY = other.baseY;
        this.hitOffsetX = other.hitOffsetX;
        this.hitOffsetY = other.hitOffsetY;
        this.hitWidth = other.hitWidth;
        this.hitHeight = other.hitHeight;
        this.moveStep = other.moveStep;
        this.direction = other.direction;
    }

    public Actor(int type, int row) {
        this.type = type;
        this.row = row;
        // Records follow a 2-byte header and are unitRecordSize bytes each. One record is read as 44
        // bytes: 2 single bytes, 4 shorts, 10 bytes and three 8-byte strings. A unitRecordSize below 44
        // would read into the next record.
        dataPos = 2 + type * GameState.unitRecordSize;
        // The first byte of the record is skipped; the second, motion, picks which layout draw
        // uses.
        readByte();
        motion = readByte();
        // Shorts are big-endian and unsigned, so each of these four values is 0 to 65535.
        currentHp = readShort();
        maxHp = readShort();
        power = readShort();
        defense = readShort();
        width = readByte();
        height = readByte();
        attackRange = readByte();
        frameCount = readByte();
        moveStep = readByte();
        // Only a byte of exactly 1 sets hasContactScript; any other value leaves it false.
        if (readByte() == 1) {
            hasContactScript = true;
        }
        hitOffsetX = readByte();
        hitOffsetY = readByte();
        hitWidth = readByte();
        hitHeight = readByte();
        // The stored hit box is moved up 4 and made 2 taller, e.g. offset 10 and height 20 become
        // 6 and 22.
        hitOffsetY -= 4;
        hitHeight += 2;
        // Each string takes 8 bytes; a blank one yields null.
        spritePath = readString();
        scriptPath = readString();
        name = readString();
        // Sprites found in GameState.resourceTable load from it; any other path falls back to
        // GameState.commonPak.
        if (GameState.resourceTable.indexOf(spritePath) >= 0) {
            resources = GameState.resourceTable;
        } else {
            resources = GameState.commonPak;
        }
        // Other types load their frames for spritePath at the record's width and height from the
        // chosen table.
        if (type != 0) {
            frames = X.startGameDisplay.loadImages(resources, spritePath, width, height, false, true);

        } else {
            // Type 0 instead crops ten 39-high frames from one strip; each x is the previous x
            // plus the previous width, e.g. 32 + 26 = 58. Ten frames give the ten-frame layout
            // that draw handles under motion 1.
            Image strip = Image.createImage(GameState.commonPak.loadImage("/rl.png"));
            frames = new Image[10];
            frames[0] = X.startGameDisplay.cropImage(strip, 0, 0, 16, 39);
            frames[1] = X.startGameDisplay.cropImage(strip, 16, 0, 16, 39);
            frames[2] = X.startGameDisplay.cropImage(strip, 32, 0, 26, 39);
            frames[3] = X.startGameDisplay.cropImage(strip, 58, 0, 28, 39);
            frames[4] = X.startGameDisplay.cropImage(strip, 86, 0, 13, 39);
            frames[5] = X.startGameDisplay.cropImage(strip, 99, 0, 16, 39);
            frames[6] = X.startGameDisplay.cropImage(strip, 115, 0, 16, 39);
            frames[7] = X.startGameDisplay.cropImage(strip, 131, 0, 16, 39);
            frames[8] = X.startGameDisplay.cropImage(strip, 147, 0, 12, 39);
            frames[9] = X.startGameDisplay.cropImage(strip, 159, 0, 14, 39);
        }
        // The first actor built loads these static overlays; later actors find them set and reuse
        // them.
        if (healFrames == null) {
            healFrames = X.startGameDisplay.splitFrames(GameState.commonPak.loadImage("/m0.png"), 45, 45);
        }
        if (effectFrames == null) {
            effectFrames = X.startGameDisplay.splitFrames(GameState.commonPak.loadImage("/m1.png"), 38, 12);
        }
        // reset clears the position, so a new actor starts at (0, 0) facing up.
        reset();
    }

    /**
     * Returns the signed byte, so stored values 128 to 255 come back negative, e.g. 0xFC reads as
     * -4.
     */
    private byte readByte() {
        byte b = GameState.unitRecords[dataPos];
        dataPos++;
        return b;
    }

    /**
     * Masks both bytes to 0..255 and joins them high first, e.g. 0x01 then 0x2C gives 300.
     */
    private int readShort() {
        byte high = GameState.unitRecords[dataPos];
        dataPos++;
        byte low = GameState.unitRecords[dataPos];
        dataPos++;
        return ((high & 0xff) << 8) | (low & 0xff);
    }

    /**
     * Decodes 8 bytes with the platform default charset, trims spaces and control characters at
     * both ends and prefixes a slash to form a resource path, e.g. hero padded to 8 bytes becomes
     * /hero; an all-blank field gives null.
     */
    private String readString() {
        String s = new String(GameState.unitRecords, dataPos, 8);
        dataPos += 8;
        s = s.trim();
        if (s.length() > 0) {
            return "/" + s;
        }
        return null;
    }

    /**
     * The timers start at 200 so the overlays in draw, which need healTimer < 20 or hitTimer <
     * 30*skillLevels[1], stay off until startAction zeroes one of them.
     */
    public void reset() {
        posY = 0;
        posX = 0;
        baseY = 0;
        baseX = 0;
        direction = 1;
        active = true;
        enabled = true;
        hitTimer = 200;
        healTimer = 200;
    }

    /**
     * The HP bar shows in draw while hpBarTimer is in 0..999. The initial value of 2000 keeps the
     * bar hidden until this call.
     */
    public void showHpBar() {
        hpBarTimer = 0;
    }

    /**
     * Lines wrap at two thirds of the screen, 117 px at the default width of 176. messageTimer is
     * not cleared here, so the new duration counts from wherever draw left it; draw clears it when
     * a message times out.
     */
    public void showMessage(String message, int duration) {
        messageLines = GameState.wrapText(message, (2 * GameCanvas.screenWidth) / 3);
        messageDuration = duration;
        messageVisible = true;
    }

    public boolean isMessageVisible() {
        return messageVisible;
    }

    /**
     * Also sets GameState.scriptState to 3, whether called directly or when draw times the message
     * out.
     */
    public void hideMessage() {
        messageVisible = false;
        GameState.scriptState = 3;
    }

    /**
     * Ignored while another action runs or its duration has not elapsed. state, duration and timer
     * are set before any check below, so a skill refused for lack of mana still occupies the actor
     * for the full duration; zeroing animTick restarts the recoil window in draw.
     */
    public void startAction(byte action, int duration) {
        if (state != 0 || stateTimer < stateDuration) {
            return;
        }
        state = action;
        stateDuration = duration;
        stateTimer = 0;
        actionActive = 1;
        animTick = 0;
        switch (state) {
            case 1:
                // An attack is resolved at once by applyAttack; any state other than 1 and 3 only
                // sets the timed state.
                X.startGameDisplay.applyAttack(this);
                break;
            case 3:
                // Actors not on team 1 always cast skill 2 at no cost.
                int cost = X.startGameDisplay.getSkillAttr(skillIndex, 5);
                // Read from GameState.savedSkill, not skillIndex; only a value of 2 lets the
                // effect below be created and mana be spent.
                int modeCost = X.startGameDisplay.getSkillAttr(GameState.savedSkill, 1);
                if (this.team != 1) {
                    cost = 0;
                    skillIndex = 2;
                }
                // mana is reduced only below, where the effect is actually created. Skill 0 with
                // the player at full HP neither spawns an effect nor costs anything.
                if (mana < cost) {
                    // The message lasts 500 units of messageTimer, which draw advances by
                    // GameState.tickLength.
                    showMessage("魔法不足", 500);
                    break;
                }
                // These resets drive the overlays in draw: skill 0 starts the healFrames overlay
                // and skill 1 the effectFrames overlay.
                if (skillIndex == 0) {
                    healTimer = 0;
                } else if (skillIndex == 1) {
                    hitTimer = 0;
                }
                // Sounds switch only for a team-1 actor and only while GameState.saveFlags[0] is
                // 1.
                if (this.team == 1 && GameState.saveFlags[0] == 1) {
                    GameCanvas.bgMusic.stop();
                    GameCanvas.killSound.stop();
                    // Skill 1, or skill 0 while the player is hurt, stops attackSpellSound and plays
                    // supportSpellSound. Skills 2 to 7 do the reverse.
                    if ((skillIndex == 0 && GameState.player.currentHp < GameState.player.maxHp) || skillIndex == 1) {
                        GameCanvas.attackSpellSound.stop();
                        GameCanvas.supportSpellSound.play(false);
                    } else if (skillIndex >= 2 && skillIndex <= 7) {
                        GameCanvas.supportSpellSound.stop();
                        GameCanvas.attackSpellSound.play(false);
                    }
                }
                if (modeCost == 2 && (skillIndex != 0 || GameState.player.currentHp < GameState.player.maxHp)) {
                    // The Effect receives this actor and its current baseX/baseY.
                    GameState.effects.addElement(new Effect((byte) 0, this, X.startGameDisplay, baseX, baseY));
                    mana -= cost;
                }
                break;
        }
    }

    /**
     * A duration of 0 ends the state on the first update after startAction; e.g. tickLength 50 and
     * duration 200 end it on the fourth update.
     */
    public void update() {
        stateTimer += GameState.tickLength;
        // hpBarTimer keeps growing, so the bar hides once it reaches 1000, e.g. after 20 updates
        // at tickLength 50.
        hpBarTimer += GameState.tickLength;
        if (state != 0) {
            if (stateTimer == GameState.tickLength * 5 || stateTimer == GameState.tickLength * 10) {
                startAction(state, 0);
            }
            if (stateTimer >= stateDuration) {
                state = 0;
                actionActive = 0;
            }
        }
    }

    /**
     * The block starts lineCount*15 above baseY but lines are 14 apart. Each line is centered on
     * screen, then moved by half the distance from the screen center to the actor's center, e.g.
     * an actor centered at x 120 on a 176-wide screen shifts lines (120 - 88) / 2 = 16 right.
     */
    public void drawMessage(Graphics g) {
        if (messageVisible) {
            int lineCount = messageLines.length;
            int startY = this.baseY + X.startGameDisplay.offsetY - lineCount * 15;
            g.setColor(0);
            for (int i = 0; i < lineCount; i++) {
                X.startGameDisplay.drawOutlinedString(g, messageLines[i], (GameCanvas.screenWidth - GameCanvas.font.stringWidth(messageLines[i])) / 2 + (X.startGameDisplay.offsetX + this.baseX + this.width / 2 - GameCanvas.screenWidth / 2) / 2, startY + i * 14, 0, 16776960);
            }
        }
    }

    /**
     * animTick, healTimer and hitTimer advance once per call, so overlay lengths count draws, not
     * ticks. Layers go in order: ellipse, under-overlays, HP bar, body, then heal and effect
     * overlays on top. originX/originY offset the whole actor; the hit tests ignore them.
     */
    public void draw(Graphics g, int originX, int originY) {
        // A message times out here rather than in update, so it counts down only while the actor
        // is being drawn.
        if (messageVisible) {
            messageTimer += GameState.tickLength;
            if (messageTimer > messageDuration) {
                hideMessage();
                messageLines = null;
                messageTimer = 0;
            }
        }
        animTick++;
        healTimer++;
        hitTimer++;
        int drawX = this.baseX + originX;
        int drawY = this.baseY + originY;
        int shiftX, shiftY;
        // Recoil offsets apply for the first 2 draws of an action on other teams and the first 5
        // on team 1, since startAction zeroes animTick.
        if (actionActive == 1 && animTick <= 2 && this.team != 1) {
            shiftX = this.offsetX;
            shiftY = this.offsetY;
        } else {
            shiftX = shiftY = 0;
        }
        if (actionActive == 1 && animTick <= 5 && team == 1) {
            shiftX = this.offsetX;
            shiftY = this.offsetY;
        }
        g.setColor(0);
        // Filled ellipse over the hit box, starting 6 below its top and 3 shorter.
        g.fillArc(this.baseX + originX + this.hitOffsetX, this.baseY + originY + this.hitOffsetY + 6, this.hitWidth, this.hitHeight - 3, 0, 360);
        // While the heal overlay runs and the player is hurt, an under-layer from
        // GameState.mapBuffer is drawn 16 left and 25 below the actor.
        if (healTimer < 20 && GameState.player.currentHp < GameState.player.maxHp) {
            if (GameCanvas.effectsEnabled) {
                GameState.drawSprite(g, GameState.mapBuffer, null, drawX - 16, drawY + 25, 0, 0);
            }
        }
        // The effect lasts 30 draws per level of skillLevels[1], e.g. level 2 gives 60; level 0
        // never shows it.
        if (GameState.showEffects && hitTimer < 30 * GameState.skillLevels[1]) {
            if (GameCanvas.effectsEnabled) {
                GameState.drawSprite(g, GameState.mapBuffer, null, drawX - 15, drawY + 25, 0, 0);
            }
            // Frames 0 to 2 cycle here below the body and 3 to 5 above it later, so effectFrames
            // needs at least 6 frames.
            g.drawImage(effectFrames[(this.animTick % 3)], drawX + shiftX - 13, drawY + shiftY + 10, Graphics.TOP | Graphics.LEFT);
        }
        if (hpBarTimer >= 0 && hpBarTimer < 1000) {
            // The fill scales HP to 20 px, e.g. 30 of 120 HP fills 5 px; maxHp must be nonzero or
            // the division throws. The bar is centered on the body, e.g. width 16 starts it 2 px
            // left of drawX, and the outline is 1 px larger on each side.
            int barWidth = currentHp * 20 / maxHp;
            g.setColor(16711680);
            g.fillRect(drawX - (20 - this.width) / 2, drawY - 3, barWidth, 3);
            g.setColor(0);
            g.drawRect(drawX - (20 - this.width) / 2 - 1, drawY - 4, 21, 4);
        }
        int walkPhase = 0;
        boolean moving = false;
        // Movement is judged against the position at the previous draw. walkPhase alternates only
        // while moving.
        if (lastX != this.baseX || lastY != this.baseY) {
            moving = true;
            walkPhase = (this.animTick % 2);
        }
        switch (motion) {
            case 0:
                // Frames are stored frameCount per direction, e.g. direction 3 with frameCount 4
                // and frameIndex 1 picks 9; an index past the end shows the last frame instead.
                spriteIndex = ((this.direction - 1) * this.frameCount + this.frameIndex);
                if (spriteIndex >= frames.length) {
                    spriteIndex = frames.length - 1;
                }
                X.startGameDisplay.drawImageAt(g, frames[spriteIndex], drawX + shiftX, drawY + shiftY);
                break;
            case 1:
                int imageIndex = 0;
                // The number of frames selects the layout; counts other than 6, 8 and 10 draw no
                // body.
                switch (frames.length) {
                    case 6:
                        // Six frames map up 0, right 1, down 2 and left 4; any other direction
                        // keeps 0.
                        switch (this.direction) {
                            case 1:
                                imageIndex = 0;
                                break;
                            case 2:
                                imageIndex = 1;
                                break;
                            case 3:
                                imageIndex = 2;
                                break;
                            case 4:
                                imageIndex = 4;
                                break;
                        }
                        X.startGameDisplay.drawImageAt(g, frames[imageIndex], drawX + shiftX, drawY + shiftY);
                        break;
                    case 8:
                        // Pairs swapped by walkPhase while moving: up 0/4, right 1/2, down 3/7,
                        // left 5/6.
                        switch (this.direction) {
                            case 1:
                                imageIndex = (walkPhase == 0 ? 0 : 4);
                                break;
                            case 2:
                                imageIndex = 1 + walkPhase;
                                break;
                            case 3:
                                imageIndex = (walkPhase == 0 ? 3 : 7);
                                break;
                            case 4:
                                imageIndex = 5 + walkPhase;
                                break;
                        }
                        X.startGameDisplay.drawImageAt(g, frames[imageIndex], drawX + shiftX, drawY + shiftY);
                        break;
                    case 10:
                        int flags = 0;
                        // While moving, up alternates 0/1 and down 5/6 by animTick parity, right
                        // cycles 2, 3, 4, and left reuses the right frames with flags 8192.
                        switch (this.direction) {
                            case 1:
                                imageIndex = (animTick % 2 == 0 ? 0 : 1);
                                break;
                            case 2:
                                imageIndex = (animTick % 3 == 0 ? 2 : (animTick % 3 == 1) ? 3 : 4);
                                break;
                            case 3:
                                imageIndex = (animTick % 2 == 0 ? 5 : 6);
                                break;
                            case 4:
                                imageIndex = (animTick % 3 == 0 ? 2 : (animTick % 3 == 1) ? 3 : 4);
                                flags = 8192;//quanfanzhuan
                                break;
                        }
                        // Idle team-1 actors use standing frames 7, 8 and 9, with left reusing 8
                        // under flags 8192 and both sideways frames nudged 2 right.
                        if (!moving && state == 0 && team == 1) {
                            if (this.direction == 1) {
                                imageIndex = 7;
                            } else if (this.direction == 2) {
                                imageIndex = 8;
                            } else if (this.direction == 3) {
                                imageIndex = 9;
                            } else if (this.direction == 4) {
                                imageIndex = 8;
                                flags = 8192;
                            }
                            if (this.direction == 2 || this.direction == 4) {
                                shiftX = shiftX + 2;
                            }
                            X.startGameDisplay.drawFrameFlags(g, frames[imageIndex], drawX + shiftX, drawY + shiftY, flags);
                            break;
                        } else if (!moving && state != 0 && team == 1) {
                            if (this.direction == 1) {
                                imageIndex = 1;
                            } else if (this.direction == 3) {
                                imageIndex = 6;
                            } else if (this.direction == 2) {
                                imageIndex = 4;
                            } else if (this.direction == 4) {
                                imageIndex = 4;
                                flags = 8192;
                            }
                            X.startGameDisplay.drawFrameFlags(g, frames[imageIndex], drawX + shiftX, drawY + shiftY, flags);
                            break;
                        }
                        // Moving left shifts the frame 10 left, and frame 4 then 7 back right, so
                        // it lands 3 left of drawX plus the shift.
                        if (moving) {
                            if (this.direction == 4) {
                                shiftX = shiftX - 10;
                            } //前进时
                            if (this.direction == 4 && imageIndex == 4) {
                                X.startGameDisplay.drawFrameFlags(g, frames[imageIndex], drawX + shiftX + 7, drawY + shiftY, flags);
                            } else {
                                X.startGameDisplay.drawFrameFlags(g, frames[imageIndex], drawX + shiftX, drawY + shiftY, flags);
                            }
                        }
                        break;
                }
                break;
        }
        // Needs at least 3 healFrames. When moving left it is drawn at -7 instead of -16.
        if (healTimer < 20 && GameState.player.currentHp < GameState.player.maxHp) {
            if (this.direction != 4) {
                g.drawImage(healFrames[(animTick % 3)], drawX + shiftX - 16, drawY + shiftY, Graphics.TOP | Graphics.LEFT);
            } else {
                if (!moving) {
                    g.drawImage(healFrames[(animTick % 3)], drawX + shiftX - 16, drawY + shiftY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(healFrames[(animTick % 3)], drawX + shiftX - 7, drawY + shiftY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (GameState.showEffects && hitTimer < 30 * GameState.skillLevels[1]) {
            if (this.direction == 4 && moving) {
                // Drawn below the body by the first frame's height plus 10; moving left moves it
                // from -13 to -2.
                g.drawImage(effectFrames[(this.animTick % 3) + 3], drawX + shiftX - 2, drawY + shiftY + effectFrames[0].getHeight() + 10, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(effectFrames[(this.animTick % 3) + 3], drawX + shiftX - 13, drawY + shiftY + effectFrames[0].getHeight() + 10, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Saved after drawing so the next draw can tell whether baseX/baseY changed between calls.
        lastX = this.baseX;
        lastY = this.baseY;
    }

    /**
     * The bound check comes before the step, so the position can pass a bound by up to one step,
     * e.g. posY 3 with minY 0 and step 5 ends at -2. baseX/baseY move through move only when the
     * check passes.
     */
    public void moveIfAllowed(int dir, int minX, int minY, int maxX, int maxY) {

        // Vertical steps halve once moveDir exceeds 4, so a step of 5 becomes 2. Horizontal
        // steps always use the full moveStep.
        int step = moveStep;
        if (moveDir > 4) {
            step /= 2;
        }
        switch (dir) {
            case 1:
                if (posY > minY) {
                    posY -= step;
                    move(dir);
                }
                break;
            case 2:
                if (posX < maxX) {
                    posX += moveStep;
                    move(dir);
                }
                break;
            case 3:
                if (posY < maxY) {
                    posY += step;
                    move(dir);
                }
                break;
            case 4:
                if (posX > minX) {
                    posX -= moveStep;
                    move(dir);
                }
                break;
        }
    }

    /**
     * Called directly, it moves baseX/baseY without touching posX/posY. frameIndex advances on
     * even animTick values and wraps to 0 at frameCount.
     */
    public void move(int dir) {
        if ((this.animTick % 2) == 0) {
            frameIndex++;
        }
        if (frameIndex >= frameCount) {
            frameIndex = 0;
        }
        // Same halving as moveIfAllowed, so posY and baseY change by the same amount.
        int step = moveStep;
        if (moveDir > 4) {
            step /= 2;
        }
        switch (dir) {
            case 1:
                //上
                baseY -= step;
                break;
            case 2:
                //右
                baseX += moveStep;
                break;
            case 3:
                //下
                baseY += step;
                break;
            case 4:
                //左
                baseX -= moveStep;
                break;
        }
    }

    /**
     * Edges are inclusive, so left 10 with hitWidth 12 accepts x 10 to 22, 13 pixels. An inactive
     * actor is never hit.
     */
    public boolean isInsideHitBox(int px, int py) {
        if (active) {
            int left = this.baseX + this.hitOffsetX;
            int top = this.baseY + this.hitOffsetY;
            if (px >= left && py >= top && px <= left + this.hitWidth && py <= top + this.hitHeight) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same inclusive test over the body rectangle from the record's width and height.
     */
    public boolean isInsideBody(int px, int py) {
        if (active) {
            if (px >= this.baseX && py >= this.baseY && px <= this.baseX + this.width && py <= this.baseY + this.height) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offsets point away from the facing: 4 px on other teams and 2 on team 1 for the four
     * cardinals, and 2 px on each axis for diagonals 5 to 8 on every team. Any other value keeps
     * the current direction and zeroes both offsets.
     */
    public void setDirection(int dir) {
        offsetY = 0;
        offsetX = 0;
        switch (dir) {
            case 1:
                direction = 1;
                offsetY = 4;
                if (this.team == 1) {
                    offsetY = 2;
                }
                break;
            case 2:
                direction = 2;
                offsetX = -4;
                if (this.team == 1) {
                    offsetX = -2;
                }
                break;
            case 3:
                direction = 3;
                offsetY = -4;
                if (this.team == 1) {
                    offsetY = -2;
                }
                break;
            case 4:
                direction = 4;
                offsetX = 4;
                if (this.team == 1) {
                    offsetX = 2;
                }
                break;
            case 5:
                direction = 5;
                offsetX = -2;
                offsetY = -2;
                break;
            case 6:
                direction = 6;
                offsetX = 2;
                offsetY = -2;
                break;
            case 7:
                direction = 7;
                offsetX = -2;
                offsetY = 2;
                break;
            case 8:
                direction = 8;
                offsetX = 2;
                offsetY = 2;
                break;
        }
    }

    /**
     * Keys 1 to 4 face the opposite cardinal direction and leave diagonalDirs unchanged. Keys 5 to 8
     * face a diagonal and store its two cardinals in diagonalDirs. E.g. key 5 faces 8, whose offset is
     * (2, 2), so diagonalDirs becomes up and left, {1, 4}.
     */
    public void faceOpposite(int key) {
        switch (key) {
            case 1:
                setDirection(3);
                break;
            case 2:
                setDirection(4);
                break;
            case 3:
                setDirection(1);
                break;
            case 4:
                setDirection(2);
                break;
            case 5:
                setDirection(8);
                diagonalDirs[0] = 1;
                diagonalDirs[1] = 4;
                break;
            case 6:
                setDirection(7);
                diagonalDirs[0] = 1;
                diagonalDirs[1] = 2;
                break;
            case 7:
                setDirection(6);
                diagonalDirs[0] = 3;
                diagonalDirs[1] = 4;
                break;
            case 8:
                setDirection(5);
                diagonalDirs[0] = 3;
                diagonalDirs[1] = 2;
                break;
        }
    }
}
