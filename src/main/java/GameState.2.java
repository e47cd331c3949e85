import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class GameState extends GameCanvas implements Runnable, CommandListener {
   public Image[] clockImages;

   public void initMenu() {
      // The first call uses the resourceTable already set, and later calls reopen /oe.pak. Images
      // load only while null, so a reopened table only fills in ones that were cleared.
      if (!this.firstRun) {
         resourceTable = new ResourceTable("/oe.pak", true);
      } else {
         this.firstRun = false;
      }

      if (this.backgroundImage2 == null) {
         this.backgroundImage2 = resourceTable.loadImage("/m.png");
      }

      if (this.clockImages == null) {
         this.clockImages = new Image[2];
         this.clockImages[0] = resourceTable.loadImage("/fire1.png");
         this.clockImages[1] = resourceTable.loadImage("/fire2.png");
      }

      if (cachedImage == null) {
         cachedImage = resourceTable.loadImage("/mbg.png");
      }

      if (this.cursorFrames == null) {
         this.cursorFrames = this.splitFrames(resourceTable.loadImage("/a.png"), 16, 16);
      }

      if (this.barImages == null) {
         this.barImages = this.splitFrames(resourceTable.loadImage("/q.png"), 28, 28);
      }

      if (this.barImage == null) {
         this.barImage = resourceTable.loadImage("/bar.png");
      }

      if (this.adImage == null) {
         this.adImage = resourceTable.loadImage("/ad.png");
      }

      if (this.playerFrames == null) {
         this.playerFrames = this.splitFrames(resourceTable.loadImage("/r.png"), 8, 8);
      }

      this.animPhase = 0;
      screenState = 101;
      // A saveFlags[0] of 1 makes sprites4 visible; any other value stops it.
      if (sprites4 != null) {
         if (saveFlags[0] == 1) {
            sprites4.setVisible(true);
         } else {
            sprites4.update();
         }
      }

   }

   public void run() {
      while(true) {
         long frameStart = System.currentTimeMillis();
         if (!this.hintShown) {
            stepScript();
         }

         ++this.animFrame;
         ++this.messageTimer;
         switch(screenState) {
         case 11:
            this.update();
            // Stamina is added every 8th frame and health every 3rd. At a tickLength of 50 ms that
            // is every 400 ms and 150 ms.
            if (this.animFrame % 8 == 0) {
               this.addStamina(player.spawnX + 1);
            }

            if (this.animFrame % 3 == 0) {
               this.addHealth(player.luck / 10 + 1);
            }

            for(int index = 0; index < effects.size(); ++index) {
               Effect effect = (Effect)effects.elementAt(index);
               if (effect.finished) {
                  effects.removeElementAt(index);
                  System.gc();
               } else {
                  effect.update();
               }
            }

            // The loop starts at 1, so the first actor is never stepped here, and only on-screen
            // actors are stepped.
            for(int index = 1; index < actors.size(); ++index) {
               Actor actor = (Actor)actors.elementAt(index);
               if (this.isOnScreen(actor)) {
                  this.stepActor(actor);
               }
            }
            break;
         case 14:
            // meterValue counts elapsed ms, and the dialog toggles once it reaches dialogDelay.
            this.meterValue += tickLength;
            this.dialog.animate();
            if (this.meterValue >= this.dialogDelay) {
               this.toggleScreen();
            }
            break;
         case 45:
            try {
               Thread.sleep(2000L);
            } catch (Exception e) {
            }
            break;
         case 100:
            // resources are loaded in stages over several frames
            if (this.animFrame == 1) {
               // Each stage fires on one exact frame count. animFrame must be 0 when state 100
               // starts, because it is incremented before this switch; if stage 1 is missed,
               // battlePak is still unset at stage 18.
               battlePak = new ResourceTable("/ma.pak", true);
               this.battleBackground = battlePak.loadImage("/mo.png");
            } else if (this.animFrame == 18) {
               this.battleBackground = battlePak.loadImage("/sp.png");
               this.frameImages = this.splitFrames(resourceLoader.loadImage("/mf.png"), 16, 16);

               // Each layer image's width and height size both tables. Its pixels are copied into
               // layoutGrid one int per pixel, with scanlength equal to the width.
               for(int layer = 0; layer < 3; ++layer) {
                  Image image = resourceLoader.loadImage("/ma" + layer + ".png");
                  spriteWidths[layer] = image.getWidth();
                  frameCounts[layer] = image.getHeight();
                  layoutGrid[layer] = new int[spriteWidths[layer] * frameCounts[layer]];
                  effectIndexTable[layer] = new int[spriteWidths[layer] * frameCounts[layer]];
                  image.getRGB(layoutGrid[layer], 0, spriteWidths[layer], 0, 0, spriteWidths[layer], frameCounts[layer]);
               }
            } else if (this.animFrame == 36) {
               this.battleBackground = battlePak.loadImage("/m8.png");
            } else if (this.animFrame == 50) {
               // Dropping the pak references lets them be collected; initMenu then switches to
               // state 101.
               this.battleBackground = null;
               battlePak = null;
               this.initMenu();
            }
            break;
         case 102:
            if (this.pendingLevelUps == 2 || this.pendingLevelUps == 0) {
               this.textView.animate();
            }
         }

         // State -1 skips drawing for the frame.
         if (screenState != -1) {
            refresh();
         }

         // This yields until tickLength ms have passed since the frame began. A slow frame moves
         // on at once, a fast one is padded, and case 45 adds its 2 s on top.
         do {
            if (System.currentTimeMillis() - frameStart >= (long)tickLength) {
               break;
            }

            Thread.yield();
         } while(true);
      }
   }

   public void drawImageAt(Graphics graphics, Image image, int x, int y) {
      if (image != null) {
         // Anchor 20 is TOP | LEFT.
         graphics.drawImage(image, x, y, 20);
      }

   }

   public void drawFrameFlags(Graphics graphics, Image image, int x, int y, int rotation) {
      // rotation in degrees, or 8192 for a mirrored image
      byte transform = 0;
      // These values are MIDP Sprite transforms. 90 maps to TRANS_ROT270 and 270 to TRANS_ROT90,
      // so angles here turn counterclockwise, and any other angle draws an unrotated copy.
      switch(rotation) {
      case 90:
         transform = 6;
         break;
      case 180:
         transform = 3;
         break;
      case 270:
         transform = 5;
         break;
      case 8192:
         transform = 2;
      }

      // A new image is built on every call.
      Image rotated = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
      graphics.drawImage(rotated, x, y, 20);
   }

   /**
    * This maps value to the frameWidths slot it falls in by running sums 7, 10, 13, 16, 22, 26,
    * 32, 35. A value of 10 gives 2, anything at or above 35 gives -1, and any negative value gives
    * 0.
    */
   public int findIndexByCumulative(int value) {
      int sum = 0;
      int length = frameWidths.length;

      for(int index = 0; index < length; ++index) {
         sum += frameWidths[index];
         if (sum > value) {
            return index;
         }
      }

      return -1;
   }

   private GridView buildMenuPanel(int side) {
      GridView panel;
      if (side == 0) {
         // The side-0 grid sits right of centre and the other at a fixed 62 px left. Both are 5 by
         // 3 cells of 17 px with a 1 px gap.
         panel = new GridView(this.mapImageArray(equipItemIds), screenWidth / 2 + 2, 30, 5, 3);
         panel.colorCodes = equipCounts;
      } else {
         panel = new GridView(this.mapImageArray(shopItems), screenWidth / 2 - 62, 30, 5, 3);
      }

      panel.cellWidth = 17;
      panel.cellHeight = 17;
      panel.cellGap = 1;
      panel.drawFrame = false;
      panel.autoCenter = false;
      panel.activate();
      panel.wrapAround = true;
      panel.reset();
      return panel;
   }

   private GridView buildBottomPanel() {
      GridView panel = new GridView(this.mapImageArray(bagItemIds), 0, 0, itemSlotCount, 1);
      panel.colorCodes = bagItemCounts;
      // Cell positions come from the button tables, one entry per bag slot, so those tables need
      // itemSlotCount entries.
      panel.setCellBounds(buttonXs, buttonYs, buttonWidths, buttonHeights);
      panel.drawFrame = false;
      panel.autoCenter = false;
      panel.setVisible(true);
      panel.wrapAround = true;
      panel.blinkSelection = true;
      panel.reset();
      return panel;
   }

   private Image[] mapImageArray(byte[] ids) {
      int length = ids.length;
      Image[] images = new Image[length];

      for(int index = 0; index < length; ++index) {
         // A negative id leaves the cell null. Other ids index cursorFrames, so they must be below
         // its length.
         if (ids[index] >= 0) {
            images[index] = this.cursorFrames[ids[index]];
         }
      }

      return images;
   }

   public void drawOutlinedString(Graphics graphics, String text, int x, int y, int outlineColor, int textColor) {
      // The four one-pixel offsets form the outline, and the text is drawn last on top, leaving
      // textColor set.
      graphics.setColor(outlineColor);
      graphics.drawString(text, x - 1, y, 20);
      graphics.drawString(text, x + 1, y, 20);
      graphics.drawString(text, x, y - 1, 20);
      graphics.drawString(text, x, y + 1, 20);
      graphics.setColor(textColor);
      graphics.drawString(text, x, y, 20);
   }

   public static String[] wrapText(String text, int maxWidth) {
      int lineStart = 0;
      int lineWidth = 0;
      int lineCount = 0;
      Vector lineList = new Vector();
      // The added newline flushes the final line, so empty text yields one empty line.
      String source = text + '\n';
      int length = source.length();

      for(int index = 0; index < length; ++index) {
         lineWidth += font.charWidth(source.charAt(index));
         if (lineWidth >= maxWidth || source.charAt(index) == '\n') {
            lineList.addElement(new String(source.substring(lineStart, index)));
            // A width break ends the line before this character, which then starts the next line.
            // Its width is not counted toward that next line.
            lineStart = index;
            if (source.charAt(index) == '\n') {
               lineStart = index + 1;
            }

            ++lineCount;
            lineWidth = 0;
         }
      }

      int size = lineList.size();
      String[] result = new String[size];

      for(int index = 0; index < size; ++index) {
         result[index] = (String)lineList.elementAt(index);
      }

      return result;
   }

   public void loadGame(boolean fromSave) {
      Effect.patternImages[4] = this.loadImages(resourceLoader, "/m6.png", Effect.spawnDelays[4], Effect.offsets[4], true, false);
      this.startScene("");
      dataBytes = resourceTable.loadBytes("/x.spr");
      player = new Actor(0, 0);
      player.team = 1;
      this.baseValue = this.getLevelExp();
      armTable = resourceTable.loadBytes("/arm.g");
      // This is a big-endian 16-bit count from the first two bytes. The mask keeps the low byte
      // unsigned, so bytes 0x01, 0x90 give 256 + 144 = 400.
      int armCount = armTable[0] << 8 | armTable[1] & 255;
      this.itemNames = new String[armCount];
      this.armDescs = new String[armCount];
      loadIniPairs("/arm.ini", armCount, this.itemNames, this.armDescs);
      bufferData = resourceTable.loadBytes("/sk.g");
      int skillCount = bufferData[0] << 8 | bufferData[1] & 255;
      this.classTitles = new String[skillCount];
      this.itemSuffixes = new String[skillCount];
      loadIniPairs("/sk.ini", skillCount, this.classTitles, this.itemSuffixes);
      this.offsetY = 0;
      this.offsetX = 0;
      this.equipIndex = -1;
      this.cursorY = -1;
      this.cursorX2 = -1;
      effectTiming = new byte[skillCount];
      // There are 30 equipment slots, and saveGame and loadGame also hard-code 30.
      equipItemIds = new byte[30];
      equipCounts = new byte[30];

      int index;
      for(index = 29; index >= 0; --index) {
         equipItemIds[index] = -1;
         equipCounts[index] = 0;
      }

      for(index = itemSlotCount - 1; index >= 0; --index) {
         bagItemIds[index] = -1;
         bagItemCounts[index] = 0;
      }

      for(index = skillCount - 1; index >= 0; --index) {
         effectTiming[index] = 0;
      }

      // This assumes at least three skills; with fewer, it throws.
      effectTiming[0] = 1;
      effectTiming[2] = 1;
      gameMode = 2;
      screenState = 13;
      refresh();
      this.runScript();
      // A new game runs /start.s, while a saved one reads record 1 of the ROLE store named after
      // dialogText.
      if (!fromSave) {
         loadScript(resourceLoader, "/start.s");
         pendingState = 3;
      } else {
         try {
            RecordStore store = RecordStore.openRecordStore("ROLE" + this.dialogText, true);
            // An empty store ends here with pendingState 3. That return skips the player.frame and
            // backgroundImage setup at the end of this method.
            if (store.getNumRecords() <= 0) {
               pendingState = 3;
               store.closeRecordStore();
               return;
            }

            pendingState = 5;
            messageBuffer.removeAllElements();
            this.currentLevel = " ";
            this.startScene("");
            refresh();
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteStream);
            int entryCount = in.readShort();

            int i;
            // actorList must hold at least entryCount elements, or elementAt throws and the load
            // stops in the catch below.
            for(i = 0; i < entryCount; ++i) {
               ((SceneEntry)actorList.elementAt(i)).sceneValue = in.readInt();
            }

            this.offsetX = in.readShort();
            this.offsetY = in.readShort();
            player.spawnX = in.readShort();
            player.spawnY = in.readInt();
            player.hp = in.readInt();
            this.baseValue = in.readInt();
            player.currentHp = in.readInt();
            player.maxHp = in.readInt();
            player.speedA = in.readInt();
            player.speedB = in.readInt();
            player.power = in.readInt();
            player.defense = in.readInt();
            player.baseX = in.readShort();
            player.baseY = in.readShort();
            player.posX = in.readShort();
            player.posY = in.readShort();
            player.direction = in.readByte();
            player.speedC = in.readInt();
            player.speedD = in.readInt();
            player.attackCount = in.readShort();
            player.level = in.readShort();
            player.ammo = in.readShort();
            player.luck = in.readShort();
            player.cooldown = in.readShort();
            player.stamina = in.readShort();
            player.range = in.readByte();
            this.equipIndex = in.readByte();
            gameMode = in.readByte();

            for(i = 0; i < skillCount; ++i) {
               effectTiming[i] = in.readByte();
            }

            for(i = 0; i < 30; ++i) {
               equipItemIds[i] = in.readByte();
               equipCounts[i] = in.readByte();
            }

            // This runs before the bag slots are read, so at that moment bagItemIds still hold the
            // -1 values set above.
            this.updateStats();

            for(i = 0; i < itemSlotCount; ++i) {
               bagItemIds[i] = in.readByte();
               bagItemCounts[i] = in.readByte();
            }

            // Strings come back in the order saveGame wrote them. A stored length above 127 reads
            // as negative, and the array allocation throws.
            byte[] heroNameBytes = new byte[in.readByte()];
            in.read(heroNameBytes);
            this.heroName = new String(heroNameBytes);
            byte[] labelBytes = new byte[in.readByte()];
            in.read(labelBytes);
            String label = new String(labelBytes);
            // These copies take the values just loaded; the record holds nothing separate for
            // them.
            this.kills = this.offsetX;
            this.deaths = this.offsetY;
            this.cursorX = player.baseX;
            this.accuracy = player.baseY;
            this.dodge = player.posX;
            this.lastDefense = player.posY;
            this.lastLevel = player.direction;
            this.cursorX2 = in.readShort();
            this.cursorY = in.readShort();
            // equipIndex appears twice in the record, and this later read is the value that stays.
            this.equipIndex = in.readByte();
            byte[] guildNameBytes = new byte[in.readByte()];
            in.read(guildNameBytes);
            this.guildName = new String(guildNameBytes);
            byte[] blankStrBytes = new byte[in.readByte()];
            in.read(blankStrBytes);
            this.blankStr = new String(blankStrBytes);
            lastTick = 0;
            addScriptLine("M" + this.heroName);
            addScriptLine("6" + label);
            in.close();
            byteStream.close();
            store.closeRecordStore();
         } catch (Exception e) {
         }

         // Any read failure also lands here. A short or corrupt record leaves the fields read so
         // far in place and still ends with pendingState 3.
         pendingState = 3;
      }

      // Every path except the empty-store return ends by setting the player frame from gameMode.
      player.frame = gameMode;
      this.backgroundImage = this.frameImages[0];
   }

   // Reads comma-separated values, alternating between the two arrays.
   private void loadIniPairs(String path, int count, String[] firstValues, String[] secondValues) {
      String text = resourceTable.loadText(path);
      int fieldIndex = 0;
      int fieldStart = 0;
      int length = text.length();

      // Only a comma closes a field, so text after the last comma is dropped and the file must end
      // with one. Field n goes to slot n / 2, so "a,b,c,d," gives first {a, c} and second {b, d}.
      for(int index = 0; index < length; ++index) {
         if (text.charAt(index) == ',') {
            // A file with more than count pairs overruns the arrays.
            if (fieldIndex % 2 == 0) {
               firstValues[fieldIndex / 2] = new String(text.substring(fieldStart, index));
            } else {
               secondValues[fieldIndex / 2] = new String(text.substring(fieldStart, index));
            }

            ++fieldIndex;
            fieldStart = index + 1;
         }
      }

   }

   /**
    * The record layout must match loadGame field for field and width for width. A short written
    * here must be read as a short there, or every later field shifts.
    */
   public void saveGame() {
      // The record label is dialogText followed by player.spawnX and 级.
      this.updateRecordName(this.dialogText + " " + player.spawnX + "级", this.dialogText);

      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         out.writeShort(actorList.size());
         int entryCount = actorList.size();

         for(int index = 0; index < entryCount; ++index) {
            out.writeInt(((SceneEntry)actorList.elementAt(index)).sceneValue);
         }

         out.writeShort(this.offsetX);
         out.writeShort(this.offsetY);
         out.writeShort(player.spawnX);
         out.writeInt(player.spawnY);
         out.writeInt(player.hp);
         out.writeInt(this.baseValue);
         out.writeInt(player.currentHp);
         out.writeInt(player.maxHp);
         out.writeInt(player.speedA);
         out.writeInt(player.speedB);
         out.writeInt(player.power);
         out.writeInt(player.defense);
         out.writeShort(player.baseX);
         out.writeShort(player.baseY);
         out.writeShort(player.posX);
         out.writeShort(player.posY);
         out.writeByte(player.direction);
         out.writeInt(player.speedC);
         out.writeInt(player.speedD);
         out.writeShort(player.attackCount);
         out.writeShort(player.level);
         out.writeShort(player.ammo);
         out.writeShort(player.luck);
         out.writeShort(player.cooldown);
         out.writeShort(player.stamina);
         out.writeByte(player.range);
         out.writeByte(this.equipIndex);
         out.writeByte(gameMode);
         int skillCount = effectTiming.length;

         int index;
         for(index = 0; index < skillCount; ++index) {
            out.writeByte(effectTiming[index]);
         }

         for(index = 0; index < 30; ++index) {
            out.writeByte(equipItemIds[index]);
            out.writeByte(equipCounts[index]);
         }

         for(index = 0; index < itemSlotCount; ++index) {
            out.writeByte(bagItemIds[index]);
            out.writeByte(bagItemCounts[index]);
         }

         // strings are stored as a byte count followed by their bytes
         byte[] heroNameBytes = this.heroName.getBytes();
         // writeByte keeps only the low 8 bits of the length. Each string must encode to fewer
         // than 128 bytes, since loadGame reads the length back as a signed byte.
         out.writeByte(heroNameBytes.length);
         out.write(heroNameBytes);
         byte[] labelBytes = this.currentLabel.getBytes();
         out.writeByte(labelBytes.length);
         out.write(labelBytes);
         out.writeShort(this.cursorX2);
         out.writeShort(this.cursorY);
         out.writeByte(this.equipIndex);
         byte[] guildNameBytes = this.guildName.getBytes();
         out.writeByte(guildNameBytes.length);
         out.write(guildNameBytes);
         byte[] blankStrBytes = this.blankStr.getBytes();
         out.writeByte(blankStrBytes.length);
         out.write(blankStrBytes);
         // This is the same store name loadGame opens. Record 1 is overwritten once it exists.
         RecordStore store = RecordStore.openRecordStore("ROLE" + this.dialogText, true);
         if (store.getNumRecords() > 0) {
            store.setRecord(1, byteStream.toByteArray(), 0, byteStream.toByteArray().length);
         } else {
            store.addRecord(byteStream.toByteArray(), 0, byteStream.toByteArray().length);
         }

         store.closeRecordStore();
         out.close();
         byteStream.close();
      } catch (Exception e) {
      }

   }

   public void clearCaches() {
      actors.removeAllElements();
      // Nulling both arrays before gc lets the old images be collected before fresh ones are
      // allocated.
      imageKeys = null;
      imageCache = null;
      System.gc();
      imageKeys = new String[maxLevel];
      imageCache = new Image[maxLevel][1];
      imageCount = 0;
   }
}
