import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class GameState extends GameCanvas implements Runnable, CommandListener {

    public void clearState() {
        this.effects.removeAllElements();
        this.currentLevel = " ";
        this.currentSpeaker = null;
        this.tileImages = null;
        this.mapNames = null;
        // Drops image references and calls gc before initMenu, so old and new images are not
        // held in memory at the same time.
        this.clearCaches();
        this.mapData = null;
        this.equipMenu = null;
        fontImageC = null;
        shadowImage = null;
        this.barImages = null;
        this.barImage = null;
        this.backgroundImage = null;
        System.gc();
        lastX = 0;
        lastKey = 0;
        this.initMenu();
    }

    public void queueSpawn(int spriteType, int count) {
        // Records at most maxSkillSlots - 1 requests (4 of 5 slots). Later ones still spawn, but are
        // not recorded.
        if (this.prevMenu + 1 < this.maxSkillSlots) {
            this.pendingX[this.prevMenu] = spriteType;
            this.pendingCount[this.prevMenu] = count;
            ++this.prevMenu;
        }

        int rx = 0;
        int ry = 0;
        boolean retry = false;
        for (int n = 0; n < count; ++n) {
            // Pick random free, walkable two-tile-high spots until one is found
            while (!retry) {
                // abs of a remainder keeps values in 0..n-1. ry is in 1..mapHeight-3, so ry+1
                // stays inside the map; for mapHeight 10, ry is 1..7. mapHeight must exceed 3 or
                // the modulo divides by zero.
                rx = Math.abs(GameCanvas.random.nextInt() % this.mapWidth);
                ry = Math.abs(GameCanvas.random.nextInt() % (this.mapHeight - 3)) + 1;
                // Both the chosen tile and the one below must be empty on layer 0, walkable, and
                // not taken by an actor.
                if (this.getTileByLayer(rx, ry, 0) != this.emptyTile || this.getTileByLayer(rx, ry + 1, 0) != this.emptyTile || !this.isWalkable(ry * this.mapWidth + rx) || !this.isWalkable((ry + 1) * this.mapWidth + rx) || this.isOccupied(rx, ry))
                    continue;
                retry = true;
            }
            this.spawnSprite(spriteType, Math.abs(GameCanvas.random.nextInt() % 4) + 1, rx, ry);
            retry = false;
        }
    }

    private boolean isOccupied(int col, int row) {
        Actor a = null;
        int size = actors.size();
        for (int i = 0; i < size; ++i) {
            a = (Actor)actors.elementAt(i);
            if (a.baseX / this.tileWidth == col && a.baseY / this.tileHeight == row) {
                return true;
            }
            // An actor also blocks the spot when it stands on the lower tile (row + 1).
            if (a.baseX / this.tileWidth != col || a.baseY / this.tileHeight != row + 1) continue;
            return true;
        }
        return false;
    }

    public Actor spawnSprite(int type, int direction, int col, int row) {
        // mapTileX serves as a running id for new actors, so ids are never reused within a
        // session.
        this.mapTileX++;
        pendingState = 4;
        Actor actor = new Actor(type, this.mapTileX);
        int levelDiff = player.spawnX - this.baseKillCount;
        // Scale the stats up once when the player outlevels the area
        if (actor.visible && levelDiff > 0) {
            if (levelDiff <= 3) {
                // Integer math truncates, so small values may not change. 100 HP becomes 102, but
                // 40 HP stays 40.
                actor.currentHp = 102 * actor.currentHp / 100;
                actor.power = 102 * actor.power / 100;
                actor.defense = 102 * actor.defense / 100;
            } else if (levelDiff <= 5) {
                actor.currentHp = 105 * actor.currentHp / 100;
                actor.power = 105 * actor.power / 100;
                actor.defense = 105 * actor.defense / 100;
            } else {
                actor.currentHp = 110 * actor.currentHp / 100;
                actor.power = 110 * actor.power / 100;
                actor.defense = 110 * actor.defense / 100;
            }
            actor.visible = false;
        }
        actor.setDirection(direction);
        actor.baseX = col * this.tileWidth;
        actor.baseY = row * this.tileHeight;
        // These actors are placed beside the actor whose id is held in hp, or beside their own
        // spot when there is none. The order tried is below, above, right, then left, and the last
        // position is kept even if canMove still fails.
        if (actor.currentHp == 30000 && actor.power == 0) {
            if (!this.canMove(actor)) {
                Actor anchor = this.findSpriteById(this.hp);
                if (anchor != null) {
                    actor.baseY = anchor.baseY + actor.hitHeight;
                    if (!this.canMove(actor)) {
                        actor.baseY = anchor.baseY - actor.hitHeight;
                    }
                    if (!this.canMove(actor)) {
                        actor.baseX = anchor.baseX + actor.hitWidth;
                        actor.baseY = anchor.baseY;
                    }
                    if (!this.canMove(actor)) {
                        actor.baseX = anchor.baseX - actor.hitWidth;
                        actor.baseY = anchor.baseY;
                    }
                } else {
                    int savedX = actor.baseX;
                    int savedY = actor.baseY;
                    actor.baseY = savedY + actor.hitHeight;
                    if (!this.canMove(actor)) {
                        actor.baseY = savedY - actor.hitHeight;
                    }
                    if (!this.canMove(actor)) {
                        actor.baseX = savedX + actor.hitWidth;
                        actor.baseY = savedY;
                    }
                    if (!this.canMove(actor)) {
                        actor.baseX = savedX - actor.hitWidth;
                        actor.baseY = savedY;
                    }
                }
            }
        } else if (actor.team != 1) {
            // Tests the four corners of the player's hitbox at the position held in
            // cursorX/accuracy, the same pair finishStep restores into player.baseX/baseY.
            int px = this.cursorX + player.hitOffsetX;
            int py = this.accuracy + player.hitOffsetY;
            if (actor.isInsideHitBox(px, py) || actor.isInsideHitBox(px, py + player.hitHeight) || actor.isInsideHitBox(px + player.hitWidth, py + player.hitHeight) || actor.isInsideHitBox(px + player.hitWidth, py)) {
                actor.baseY += this.tileHeight;
                if (!this.canMove(actor)) {
                    // The earlier +1 tile failed, so subtracting two tiles ends one tile above the
                    // original row.
                    actor.baseY -= this.tileHeight * 2;
                }
                if (!this.canMove(actor)) {
                    actor.baseX += this.tileWidth;
                    // Sideways tries use the player's row, not the actor's original row.
                    actor.baseY = player.baseY;
                }
                if (!this.canMove(actor)) {
                    actor.baseX -= this.tileWidth * 2;
                    actor.baseY = player.baseY;
                }
            }
        }
        actors.addElement(actor);
        // pendingState is 4 while the actor is built and returns to 3 afterwards, so stepScript
        // resumes once the spawn is done.
        pendingState = 3;
        return actor;
    }

    public void removeMonster(int id) {
        // Clears the anchor id that spawnSprite uses to place 30000-HP actors.
        this.hp = -1;
        actors.removeElementAt(this.indexOfSprite(id));
    }

    public void initMainMenu() {
        this.mainMenu = new GridView(null, null, 1, 1, 1, 1, 0);
        this.mainMenu.selected = 1;
        this.buyMode = true;
        this.onMenuAction(this.mainMenu, 0, 1);
        this.buyMenu = this.buildMenuPanel(1);
        this.canAct = false;
    }

    public int addItem(byte itemId, boolean notify) {
        int slot = -1;
        for (int i = 0; i < equipItemIds.length; ++i) {
            // A -1 entry marks a free slot. The first free slot is taken; -1 is returned when the
            // box is full.
            if (equipItemIds[i] != -1) continue;
            slot = i;
            break;
        }
        if (slot >= 0) {
            equipItemIds[slot] = itemId;
            if (notify) {
                this.showDialog("\u5f97\u5230:" + this.itemNames[itemId], 1000, false);
            }
        } else {
            this.showDialog("\u7269\u54c1\u7bb1\u5df2\u6ee1", 1000, false);
        }
        // Runs even when nothing was added, so the cached indices always match the slots.
        this.updateStats();
        return slot;
    }

    public void updateStats() {
        this.attackSlot = this.findKeyIndex(0, 1);
        this.bossPhase = this.findKeyIndex(2, 3);
    }

    public void startScene(String sceneName) {
        this.currentMap = sceneName;
        this.animFrame = 0;
        // startScene and finishStep form a pair: this blocks input and opens the dialog state, and
        // finishStep sets screenState 11 and re-enables input.
        screenState = 13;
        dialogOpen = true;
        showEffects = true;
        this.inputReady = false;
    }

    public void finishStep() {
        // Restores the map offset and player position, facing and coordinates saved while hasRole
        // was set.
        if (this.hasRole) {
            this.hasRole = false;
            this.offsetX = this.kills;
            this.offsetY = this.deaths;
            player.baseX = this.cursorX;
            player.baseY = this.accuracy;
            player.posX = this.dodge;
            player.posY = this.lastDefense;
            player.direction = this.lastLevel;
        }
        if (this.equipIndex == 0 && this.currentLabel.compareTo(this.blankStr) == 0) {
            this.returnToScene();
        }
        if (this.equipIndex == 1) {
            this.equipIndex = 2;
        }
        // Places a disabled type-4 sprite one tile left of the player, but only in the "/1.s"
        // script during the detour.
        if (this.equipIndex == 2 && this.currentLabel.compareTo("/1.s") == 0) {
            this.spawnSprite(4, 1, player.baseX / this.tileWidth - 1, player.baseY / this.tileHeight).enabled = false;
        }
        // Puts the hero back on the saved tile. The -1 values let returnToScene pick a new tile
        // next time.
        if (this.equipIndex == 3) {
            this.placeHero(this.cursorX2, this.cursorY);
            this.equipIndex = -1;
            this.cursorX2 = -1;
            this.cursorY = -1;
        }
        // Negative HP is clamped to 0 before it is written by saveGame.
        if (player.currentHp < 0) {
            player.currentHp = 0;
        }
        this.saveGame();
        screenState = 11;
        this.inputReady = true;
        dialogOpen = false;
    }

    public void runScript() {
        this.hintShown = true;
        actorList = new Vector();
        GameState.messageBuffer = new Vector();
        this.loadScript(resourceTable, "/var.s");
        pendingState = 3;
        // stepScript advances only in state 3. The loop ends when a ';' line, a finished buffer or
        // gotoScript sets state 5.
        while (pendingState != 5) {
            this.stepScript();
        }
        this.hintShown = false;
    }

    private void addScriptLine(String line) {
        GameState.messageBuffer.addElement(line);
    }

    private boolean loadScript(ResourceTable table, String scriptName) {
        this.labelIndex = 0;
        if (scriptName == null) {
            return false;
        }
        // Names absent from the given table are read from resourceLoader instead.
        if (table.indexOf(scriptName) < 0) {
            table = resourceLoader;
        }
        pendingState = 4;
        this.currentLabel = scriptName;
        // The appended '\r' ends the last line, so a script without a trailing line break still
        // yields its final command.
        String text = new StringBuffer().append(table.loadText(scriptName)).append('\r').toString();
        boolean bl = false;
        int start = 0;
        GameState.lastTick = 0;
        GameState.messageBuffer.removeAllElements();
        int length = text.length();
        String line = null;
        // Split the script into trimmed, non-empty lines
        for (int i = 0; i < length; ++i) {
            if (text.charAt(i) != '\r') continue;
            line = new String(text.substring(start, i).trim());
            // start lands on the '\r' itself. The trim above strips it from the next line, and
            // blank or '\r'-only lines are dropped.
            start = i;
            if (line.trim().length() <= 0) continue;
            char cc = line.charAt(0);
            // labelIndex records where the first '4' or 'I' command sits. With none, it equals the
            // line count.
            if ((cc == '4' || cc == 'I') && this.labelIndex == 0) {
                this.labelIndex = GameState.messageBuffer.size();
            }
            GameState.messageBuffer.addElement(line);
        }
        if (this.labelIndex == 0) {
            this.labelIndex = GameState.messageBuffer.size();
        }
        System.gc();
        pendingState = 3;
        return true;
    }

    private void gotoScript(String label) {
        this.heroName = this.currentMessage;
        // Marks the current script finished before loadScript runs. loadScript moves the state to
        // 4 and then 3, so stepping continues in the new script.
        pendingState = 5;
        this.loadScript(resourceTable, label);
        // loadScript resets lastTick to 0, but the caller's stepScript still adds 1 after this
        // returns. Starting from -1 makes the new script's first line run next.
        GameState.lastTick = -1;
    }

    // Runs one script line; its first character selects the command
    public final boolean executeCommand(String command) {
        SceneEntry entry;
        // Lines ending in ':' are labels and do nothing when executed.
        if (command.charAt(command.length() - 1) == ':') {
            return true;
        }
        entry = new SceneEntry();
        switch (command.charAt(0)) {
            case '0': {
                this.placeHero(this.getIntArg(command, 1), this.getIntArg(command, 2));
                break;
            }
            case '2': {
                this.saveGame();
                this.clearState();
                break;
            }
            case '3': {
                this.loadMap(this.getStringArg(command, 1), this.getStringArg(command, 2));
                break;
            }
            case '4': {
                int delay = this.getIntArg(command, 2);
                if (delay <= 0) {
                    delay = 1000;
                }
                this.showDialog(this.getStringArg(command, 1), delay, this.getBoolArg(command, 3));
                break;
            }
            case '6': {
                this.gotoScript(this.getStringArg(command, 1));
                break;
            }
            case '7': {
                String name = this.getStringArg(command, 1);
                int value = this.getIntArg(command, 2);
                entry.sceneName = name;
                entry.sceneValue = value;
                GameState.actorList.addElement(entry);
                break;
            }
            case '8': {
                SceneEntry entry2 = (SceneEntry)GameState.actorList.elementAt(this.findSceneIndex(this.getStringArg(command, 1)));
                entry2.sceneValue = this.getIntArg(command, 2);
                this.cursorIndex = entry2.sceneValue;
                if (this.cursorIndex > 0) {
                    try {
                        RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("SCENE").append(this.dialogText).toString(), true);
                        if (store.getNumRecords() <= 0) {
                            for (int index = 0; index < 15; ++index) {
                                // emptyBuffer is static and shared, so it is zeroed before each
                                // first-time write.
                                GameState.emptyBuffer[index] = 0;
                            }
                            // cursorIndex is 1-based into a 15-byte flag record. A value above 15
                            // throws, and the empty catch below absorbs it, leaving the store
                            // unchanged.
                            GameState.emptyBuffer[this.cursorIndex - 1] = 1;
                            store.addRecord(GameState.emptyBuffer, 0, GameState.emptyBuffer.length);
                        } else {
                            byte[] record = store.getRecord(1);
                            record[this.cursorIndex - 1] = 1;
                            int count = 0;
                            for (int k = 0; k < record.length; ++k) {
                                if (record[k] != 1) continue;
                                ++count;
                            }
                            // The updated flags are written only when cursorIndex is at least the
                            // number of set flags, new one included. With flags 1 and 2 set, index
                            // 3 gives count 3 and is saved; with flags 1, 2 and 5 set, index 3
                            // gives count 4 and is not.
                            if (this.cursorIndex >= count) {
                                store.setRecord(1, record, 0, record.length);
                            }
                        }
                        store.closeRecordStore();
                    }
                    catch (Exception e) {}
                }
                break;
            }
            case '9': {
                if (this.evaluateCondition(this.getStringArg(command, 1))) break;
                SceneEntry v = null;
                int size = GameState.messageBuffer.size();
                // Skips a failed condition's block: lastTick first passes the '9' line itself,
                // then stops on the first line that is exactly "a". The ++ in stepScript then
                // resumes after the "a", so blocks cannot nest; an inner "a" ends the outer block
                // too.
                for (int idx = GameState.lastTick; idx < size && ((String)GameState.messageBuffer.elementAt(idx)).compareTo("a") != 0; ++idx) {
                    ++GameState.lastTick;
                }
                break;
            }
            case ';': {
                GameState.pendingState = 5;
                // Sets lastTick to the end so stepScript stops without running further lines.
                // pendingState 5 also ends runScript's loop.
                GameState.lastTick = GameState.messageBuffer.size();
                break;
            }
            case '<': {
                this.spawnSprite(this.getIntArg(command, 1), this.directionCode(this.getStringArg(command, 2).toLowerCase()), this.getIntArg(command, 3), this.getIntArg(command, 4));
                break;
            }
            case '>': {
                player.setDirection(this.directionCode(this.getStringArg(command, 1).toLowerCase()));
                break;
            }
            case 'C': {
                this.findSpriteById(this.getIntArg(command, 1)).enabled = this.getBoolArg(command, 2);
                break;
            }
            case 'G': {
                this.initMainMenu();
                break;
            }
            case 'H': {
                this.startScene(this.getStringArg(command, 1));
                break;
            }
            case 'I': {
                this.finishStep();
                // saveFlags[2] set sends the finished step to the help screen, loading its image
                // only once.
                if (saveFlags[2] == 1) {
                    this.refresh();
                    if (this.helpImage == null) {
                        this.helpImage = resourceLoader.loadImage("/help.png");
                    }
                    GameState.screenState = 39;
                }
                if (this.attackFrames == null) break;
                this.attackFrames = null;
                System.gc();
                break;
            }
            case 'M': {
                this.loadLevel(this.getStringArg(command, 1));
                break;
            }
            case 'O': {
                byte itemId = (byte)this.getIntArg(command, 1);
                boolean notify = this.getBoolArg(command, 2);
                this.addItem(itemId, notify);
                break;
            }
            case 'V': {
                this.addEnergy(player.maxHp);
                this.addStamina(player.speedB);
                this.addHealth(player.speedD);
                break;
            }
            case ']': {
                this.levelUp();
                break;
            }
            case 'd': {
                this.queueSpawn(this.getIntArg(command, 1), this.getIntArg(command, 2));
                break;
            }
            case 'f': {
                GameState.showEffects = false;
                break;
            }
            case 'g': {
                // equipIndex steps 0→1→2 here and in finishStep for the "/start.s" detour, and 3
                // for the return. The return reloads the level saved in guildName and jumps back
                // to the script saved in blankStr.
                if (this.equipIndex == 0) {
                    this.gotoScript("/start.s");
                    this.equipIndex = 1;
                    break;
                }
                this.loadLevel(this.guildName);
                this.gotoScript(this.blankStr);
                this.equipIndex = 3;
                break;
            }
            case 'i': {
                this.showSceneSelect();
            }
        }
        return true;
    }

    public void showSceneSelect() {
        RecordStore store;
        int count;
        try {
            store = RecordStore.openRecordStore(new StringBuffer().append("SCENE").append(this.dialogText).toString(), true);
            if (store.getNumRecords() <= 0) {
                store.closeRecordStore();
                return;
            }
            byte[] record = store.getRecord(1);
            count = 0;
            for (int k = 0; k < record.length; ++k) {
                if (record[k] != 1) continue;
                ++count;
            }
            store.closeRecordStore();
            // Only the number of set flags matters here: with three flags set, the first three
            // scene names are listed, whichever flags they are.
            String[] menuItems = new String[count];
            for (int k = 0; k < count; ++k) {
                menuItems[k] = GameState.landNames[k];
            }
            this.commandPanel = new GridView("\u9009\u62e9\u573a\u666f", menuItems, 22, 12, 6, 1, 66);
            this.commandPanel.centerVertically();
            this.commandPanel.activate();
            this.commandPanel.setVisible(true);
            this.commandPanel.animate();
            GameState.screenState = 43;
        }
        catch (Exception e) {}
    }

    private void returnToScene() {
        // Saves the level name and script to come back to. heroName was set from currentMessage in
        // gotoScript.
        this.guildName = this.heroName;
        this.blankStr = this.currentLabel;
        // -1 means no return tile was chosen yet, so the player's current tile is used.
        if (this.cursorX2 == -1) {
            this.cursorX2 = player.baseX / this.tileWidth;
        }
        if (this.cursorY == -1) {
            this.cursorY = player.baseY / this.tileHeight;
        }
        this.equipIndex = 0;
        this.spawnSprite(4, 1, this.cursorX2, this.cursorY).enabled = false;
    }

    public int directionCode(String s) {
        char c = s.charAt(0);
        // Codes: l=2, r=4, u=3, anything else 1. Only the first character is read.
        if (c == 'l') {
            return 2;
        }
        if (c == 'r') {
            return 4;
        }
        if (c == 'u') {
            return 3;
        }
        return 1;
    }

    public final boolean evaluateCondition(String expr) {
        String emptyText = "";
        int pad = 0;
        String[] operators = new String[] { "<", "=", ">", "!" };
        int opIndex = 0;
        int opPos = 0;
        int count = operators.length;
        // Operators are tried in array order, not by position in the text. The first symbol found
        // splits the expression, and the right side starts one character after it. Example:
        // "gold>50" compares the variable "gold" with 50.
        for (int k = 0; k < count; ++k) {
            opPos = expr.indexOf(operators[k]);
            if (opPos < 0) continue;
            opIndex = k;
            break;
        }
        // An expression with none of the four operators evaluates false.
        if (opPos < 0) {
            return false;
        }
        int leftValue = this.getVariableValue(expr.substring(0, opPos));
        int rightValue = this.parseIntSafe(expr.substring(opPos + 1, expr.length()));
        switch (opIndex) {
            case 0: {
                return leftValue < rightValue;
            }
            case 1: {
                return leftValue == rightValue;
            }
            case 2: {
                return leftValue > rightValue;
            }
            case 3: {
                return leftValue != rightValue;
            }
        }
        return true;
    }

    public final int findSceneIndex(String name) {
        int size = actorList.size();
        for (int i = 0; i < size; ++i) {
            if (((SceneEntry)actorList.elementAt(i)).sceneName.toLowerCase().compareTo(name.toLowerCase()) != 0) continue;
            return i;
        }
        return -1;
    }

    public final int getVariableValue(String name) {
        int size = actorList.size();
        SceneEntry entry = null;
        SceneEntry entry2 = null;
        for (int i = 0; i < size; ++i) {
            entry2 = (SceneEntry)actorList.elementAt(i);
            if (entry2.sceneName.toLowerCase().compareTo(name.toLowerCase()) != 0) continue;
            return entry2.sceneValue;
        }
        // Unknown variables read as 0, so a comparison with an undeclared name still evaluates.
        return 0;
    }

    public final String getStringArg(String line, int index) {
        try {
            // Drops the command character. The appended "," terminates the last field so it splits
            // like the others. Any failure returns null.
            String trimmed = new String(line.substring(1, line.length()).trim());
            return this.splitField(new StringBuffer().append(trimmed).append(",").toString(), index, ",");
        }
        catch (Exception exception) {
            return null;
        }
    }

    public final boolean getBoolArg(String line, int index) {
        try {
            // True only for a case-insensitive "true"; a missing field gives false.
            if (this.getStringArg(line, index).toLowerCase().compareTo("true") == 0) {
                return true;
            }
        }
        catch (Exception exception) {
        }
        return false;
    }

    public final int getIntArg(String line, int index) {
        try {
            // A missing or unparsable field yields 0. Case '4' relies on this to fall back to a
            // 1000 ms delay.
            return this.parseIntSafe(this.getStringArg(line, index));
        }
        catch (Exception exception) {
            return 0;
        }
    }

    public final void stepScript() {
        if (pendingState == 3) {
            if (GameState.lastTick < GameState.messageBuffer.size()) {
                this.executeCommand((String)GameState.messageBuffer.elementAt(GameState.lastTick));
                ++GameState.lastTick;
            } else {
                pendingState = 5;
                GameState.messageBuffer.removeAllElements();
                this.labelIndex = 0;
            }
        }
    }

    public void drawFrame(Graphics graphics, int x, int y, int w, int h, boolean patterned) {
        if (!patterned) {
            graphics.setColor(7929856);
            graphics.fillRect(x, y, w, h);
        }
        if (!patterned) {
            graphics.setColor(7929856);
            graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
        }
        if (patterned) {
            // Patterned frames are enlarged to at least 8x16 so the inner area stays at least
            // 2x10.
            if (w < 8) {
                w = 8;
            }
            if (h < 16) {
                h = 16;
            }
            fillColor = -2063597568;
            // drawRGB is called with processAlpha true, so the top byte of the colour acts as
            // alpha over what is already drawn.
            this.fillColorRect(graphics, fillColor, x + 3, y + 3, w - 6, h - 6);
        }
        // The edge pieces repeat one extra time, and the clip cuts the overhang at the far side.
        graphics.setClip(x - 3, y, w - 4, h);
        for (int k = 0; k < w / this.playerFrames[1].getWidth() + 1; ++k) {
            this.drawImageAt(graphics, this.playerFrames[1], x + this.playerFrames[1].getWidth() * k + 4, y);
            this.drawImageAt(graphics, this.playerFrames[7], x + this.playerFrames[1].getWidth() * k + 4, y + h - this.playerFrames[7].getHeight());
        }
        graphics.setClip(x, y + 3, w, h - 6);
        for (int k = 0; k < h / this.playerFrames[3].getHeight() + 1; ++k) {
            this.drawImageAt(graphics, this.playerFrames[3], x, y + this.playerFrames[3].getHeight() * k);
            this.drawImageAt(graphics, this.playerFrames[5], x + w - this.playerFrames[5].getWidth(), y + this.playerFrames[5].getHeight() * k);
        }
        // The clip is reset before drawing the corners, which lie outside the edge clips.
        // playerFrames is a 3x3 grid: 0, 2, 6, 8 are corners, 1 and 7 the top and bottom edges, 3
        // and 5 the sides.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.drawImageAt(graphics, this.playerFrames[0], x, y);
        this.drawImageAt(graphics, this.playerFrames[2], x + w - this.playerFrames[2].getWidth(), y);
        this.drawImageAt(graphics, this.playerFrames[6], x, y + h - this.playerFrames[6].getHeight());
        this.drawImageAt(graphics, this.playerFrames[8], x + w - this.playerFrames[8].getWidth(), y + h - this.playerFrames[8].getHeight());
    }

    public void fillColorRect(Graphics graphics, int color, int x, int y, int width, int height) {
        int total = width * height;
        // Allocates width*height ints on every call; a 100x40 box takes 4000.
        int[] pixels = new int[total];
        for (int k = 0; k < total; ++k) {
            pixels[k] = color;
        }
        graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
    }

    public String splitField(String text, int index, String sep) {
        int pos = this.indexOfNth(text, index, sep);
        // Returns null when the field does not exist.
        if (pos == -1) {
            return null;
        }
        return new String(text.substring(pos, this.indexOfOccurrence(text, index, sep)));
    }
}
