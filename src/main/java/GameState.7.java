import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Canvas for the map, menus and score screens. paint chooses what to draw from the static
 * screenState.
 */
public class GameState extends GameCanvas implements Runnable, CommandListener
{
   public static int rankingPage;
   public String[] infoParts = new String[3];

   public void addEnergy(int amount)
   {
      player.currentHp += amount;
      // Only the upper bound is clamped. A negative amount can take the value below zero.
      if(player.currentHp > player.maxHp)
      {
         player.currentHp = player.maxHp;
      }

   }

   public void addHealth(int amount)
   {
      player.speedC += amount;
      // Health is capped by maxSpeedC, not by a field named after health.
      if(player.speedC > player.speedD)
      {
         player.speedC = player.speedD;
      }

   }

   public void addStamina(int amount)
   {
      player.speedA += amount;
      if(player.speedA > player.speedB)
      {
         player.speedA = player.speedB;
      }

   }

   public void refresh()
   {
      repaint();
      // serviceRepaints blocks until the pending paint has run, so the new screen is drawn before
      // this returns.
      serviceRepaints();
   }

   public void update()
   {
      // Input is applied only while pendingState is 5. Only one direction is handled per call, in
      // the order down, left, up, then keyLock.
      if(pendingState != 5)
      {
         return;
      }
      else
      {
         if(movingDown)
         {
            handleDirection(3);
         }
         else if(movingLeft)
         {
            this.handleDirection(1);
         }
         else if(movingUp)
         {
            this.handleDirection(2);
         }
         else if(keyLock)
         {
            this.handleDirection(4);
         }
         else if(actionPending)
         {
            ++this.attack;
            ++this.encounterCount;
         }

         // The player ticks once per call whether or not a key was handled.
         player.update();
         return;
      }
   }

   public boolean stepActor(Actor actor)
   {
      // The actor ticks first. An actor that is inactive after its tick does not move this call.
      actor.update();
      if(!actor.active)
      {
         return false;
      }
      // The distance is counted in whole tiles by integer division. With tileWidth 16, a gap of 70
      // px gives 4 tiles, which is still in range. A value of 0 means the same column, which is
      // excluded. tileWidth and tileHeight must be non-zero here, since only paint checks them.
      int tilesX = Math.abs(actor.baseX - player.baseX) / this.tileWidth;
      int tilesY = Math.abs(actor.baseY - player.baseY) / this.tileHeight;
      byte savedDirection = actor.direction;
      // turn towards the player when close enough on one axis
      if(tilesX <= 4 && tilesX > 0)
      {
         if(actor.baseX > player.baseX)
         {
            actor.setDirection(2);
         }
         else if(actor.baseX < player.baseX)
         {
            actor.setDirection(4);
         }

         // nextInt() can be negative, and then % 3 gives 0, -1 or -2. So this test passes about
         // one call in six, not one in three.
         if(GameCanvas.random.nextInt() % 3 == 1 && actor.power > 0 && actor.currentHp >= 1000)
         {
            // The action length falls as power rises. For example, power 300 gives 2000 - 600 =
            // 1400. It reaches 0 at power 1000.
            actor.startAction((byte)3, 2000 - actor.power * 2);
         }
      }
      else if(tilesY <= 4 && tilesY > 0)
      {
         if(actor.baseY > player.baseY)
         {
            actor.setDirection(3);
         }
         else if(actor.baseY < player.baseY)
         {
            actor.setDirection(1);
         }

         // Same sign rule: % 2 == 1 holds only for positive odd values, about one call in four.
         if(GameCanvas.random.nextInt() % 2 == 1 && actor.power > 0 && actor.currentHp >= 5000)
         {
            actor.startAction((byte)3, 2000 - actor.power * 2);
         }
      }

      if(!this.canMove(actor))
      {
         if(!this.inBattle && this.battleEnabled)
         {
            if(this.hp > 0)
            {
               if(GameCanvas.random.nextInt() % 3 == 1 && actor.power > 0)
               {
                  actor.startAction((byte)1, 200);
               }
               // This is the only path that returns true: the actor is blocked while out of
               // battle, with battle enabled and the player alive.
               return true;
            }
            // When the player has no hp left, the facing chosen above is undone before turning at
            // random. This way the blocked actor does not keep facing the player.
            actor.direction = savedDirection;
            this.randomTurn(actor, 1);
            return false;
         }
         this.randomTurn(actor, 1);
         if(this.canMove(actor))
         {
            this.advanceAnimation(actor);
         }
      }
      else
      {
         this.advanceAnimation(actor);
      }

      if(actor.active)
      {
         // randomTurn runs only if the actor is still active after this call's movement.
         this.randomTurn(actor, 30);
      }

      return false;
   }

   private void toggleScreen()
   {
      meterValue = 0;
      dialog = null;
      pendingState = 3;
      // If the current screen is already the saved one, this switches to 11. Otherwise it goes
      // back to the saved screen.
      if(screenState == previousScreenState)
      {
         screenState = 11;
      }
      else
      {
         screenState = previousScreenState;
      }

      this.refresh();
   }

   public void paint(Graphics graphics)
   {
      graphics.setFont(font);
      switch(screenState)
      {
      case 11:
      case 16:
      case 18:
      case 42:
      case 43:
      case 49:
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         if(this.tileWidth != 0 && this.tileHeight != 0 && screenState != 13)
         {
            this.scrollView();
            this.drawMap(graphics);
            int effectCount = effects.size();
            int effectIndex = 0;

            if(soundEnabled)
            {
               for(; effectIndex < effectCount; ++effectIndex)
               {
                  Effect effect = (Effect)effects.elementAt(effectIndex);
                  if(!effect.finished)
                  {
                     effect.renderEffects(graphics, this.offsetX, this.offsetY);
                  }
               }
            }

            int actorCount = actors.size();
            int[] sortKeys = new int[actorCount];
            int[] drawOrder = new int[actorCount];
            int firstPass = 1;
            // The actors Vector must hold at least one actor here, because element 0 is read
            // before any size check and Vector.elementAt throws on an empty Vector.
            Actor firstActor = (Actor)actors.elementAt(0);
            sortKeys[0] = firstActor.baseY + firstActor.height;
            drawOrder[0] = 0;

            // selection sort by base line, so actors further down are drawn on top
            for(int current = 0; current < actorCount; ++current)
            {
               if(current < actorCount - 1)
               {
                  int minKey = sortKeys[current];
                  int minIndex = drawOrder[current];
                  int minPosition = current;

                  for(int other = current + 1; other < actorCount; ++other)
                  {
                     // Keys for indices above 0 are filled only during the first outer pass
                     // (current 0), which visits every later index. After that pass the arrays are
                     // permuted in place, so refilling them would undo the sort.
                     if(firstPass != 0)
                     {
                        Actor otherActor = (Actor)actors.elementAt(other);
                        sortKeys[other] = otherActor.baseY + otherActor.height;
                        drawOrder[other] = other;
                     }

                     if(sortKeys[other] < minKey)
                     {
                        minKey = sortKeys[other];
                        minIndex = drawOrder[other];
                        minPosition = other;
                     }
                  }

                  firstPass = 0;
                  // sortKeys and drawOrder are swapped together so each key stays paired with its
                  // actor index.
                  sortKeys[minPosition] = sortKeys[current];
                  sortKeys[current] = minKey;
                  drawOrder[minPosition] = drawOrder[current];
                  drawOrder[current] = minIndex;
               }

               // Each position is final once its selection step ends, so drawing inside the sort
               // loop already gives back-to-front order. The last position needs no step because
               // it holds the largest key. With equal keys, the strict comparison keeps the first
               // one found.
               Actor actor = (Actor)actors.elementAt(drawOrder[current]);
               if(actor.visible && this.isOnScreen(actor))
               {
                  actor.draw(graphics, this.offsetX, this.offsetY);
                  if(actor.isMessageVisible())
                  {
                     actor.drawMessage(graphics);
                  }
               }
            }

            // This pass runs after the actors, so it draws over them. It is not gated by
            // effectsEnabled, unlike the renderEffects pass that draws under the actors.
            for(int index = 0; index < effectCount; ++index)
            {
               Effect effect = (Effect)effects.elementAt(index);
               if(!effect.finished)
               {
                  effect.render(graphics, this.offsetX, this.offsetY);
               }
            }
         }

         if(this.mainMenu != null && this.canAct)
         {
            this.mainMenu.paint(graphics);
         }

         if(this.equipMenu != null)
         {
            this.equipMenu.paint(graphics);
         }

         if(this.commandPanel != null)
         {
            this.commandPanel.paint(graphics);
         }

         if(this.helpList != null)
         {
            this.helpList.paint(graphics);
         }

         this.drawOutlinedString(graphics, this.currentMap, 2, 2, 0, 16711680);
         this.paintHud(graphics);
         // Below 20 the class title shows. From 20 to 39 emptyStr shows. From 40 up, emptyStr is
         // cleared.
         if(this.messageTimer < 20)
         {
            graphics.setColor(16777215);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4). The x value centres the text
            // across the screen.
            graphics.drawString(this.classTitles[player.frame], (screenWidth - font.stringWidth(this.classTitles[player.frame])) / 2, screenHeight - this.barHeight - 4, 20);
         }
         else if(this.messageTimer >= 20 && this.messageTimer < 40)
         {
            this.drawOutlinedString(graphics, this.emptyStr, screenWidth - font.stringWidth(this.emptyStr) - 10, screenHeight - this.barHeight - 10, 0, 16777215);
         }
         else
         {
            this.emptyStr = "";
         }

         if(this.gameOver)
         {
            // minimap: one dot per tile, the player as a red square
            int mapLeft = screenWidth / 2 - this.mapWidth + 45;
            int mapTop = screenHeight / 2 - this.mapHeight - 60;
            graphics.setColor(16777215);

            for(int row = 0; row < this.mapHeight; ++row)
            {
               for(int column = 0; column < this.mapWidth; ++column)
               {
                  if(this.getTileByLayer(column, row, 0) == this.emptyTile)
                  {
                     graphics.fillRect(column * 2 + mapLeft, row * 2 + mapTop, 1, 1);
                  }
               }
            }

            graphics.setColor(16711680);
            // Pixels are turned into tiles by dividing by 16. For example, player.x 80 gives tile
            // 5, which sits 10 px right of mapLeft.
            graphics.fillRect(player.baseX / 16 * 2 + mapLeft, player.baseY / 16 * 2 + mapTop, 3, 3);
         }

         return;
      case 13:
         // The loading frames are split once and kept for later paints.
         if(this.attackFrames == null)
         {
            this.attackFrames = this.splitFrames(resourceLoader.loadImage("/m5.png"), 21, 22);
         }
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.setColor(16777215);
         String loadingText = "\u52a0\u8f7d\u4e2d...";
         int textX = (screenWidth - font.stringWidth(loadingText)) / 2;
         graphics.drawString(loadingText, textX - 10, screenHeight / 2 - 20, 20);
         // A labelIndex of 0 or less returns here, before it is used as a divisor below.
         if(this.labelIndex <= 0)
         {
            return;
         }
         else
         {
            // For example, lastTick 5 and labelIndex 10 give 50%, and 5 * 138 / 10 = 69 px of bar
            // inside the 140 px outline.
            int percent = 100 * lastTick / this.labelIndex;
            if(percent >= 100)
            {
               percent = 100;
            }
            graphics.drawString((new StringBuffer()).append(percent).append("%").toString(), textX + 35, screenHeight / 2 - 20, 20);
            graphics.drawRect(18, 150, 140, 13);
            graphics.setColor(16711680);
            int barWidth = lastTick * 138 / this.labelIndex;
            if(barWidth > 138)
            {
               barWidth = 138;
            }

            if(this.labelIndex > 5)
            {
               graphics.fillRect(19, 151, barWidth, 12);
               // The frame index lastTick % 4 needs at least four frames from splitFrames.
               graphics.drawImage(this.attackFrames[lastTick % 4], barWidth - 4, 114, 0);
            }
            return;
         }
      case 14:
         if(this.dialog != null)
         {
            this.dialog.paint(graphics);
         }
         return;
      case 17:
         this.drawMap(graphics);
         if(this.mainMenu != null)
         {
            this.mainMenu.paint(graphics);
         }
         // blinkFrame is tested before its increment and runs 1, 2, 3, 0. This adds up to 3 px of
         // vertical bob to the image.
         if(this.blinkFrame++ >= 3)
         {
            this.blinkFrame = 0;
         }
         this.drawFrame(graphics, 25, 28, 128, 138, false);
         this.mainMenu2.paint(graphics);
         if(this.mainMenu2.scrollRow == 7)
         {
            this.gameMenu.paint(graphics);
         }
         if(this.adImage != null)
         {
            graphics.drawImage(this.adImage, 28, 149 + this.blinkFrame, 20);
         }
         this.paintHud(graphics);
         return;
      case 24:
         this.moneyIcon = resourceLoader.loadImage("/mn.png");
         this.iconImage = resourceLoader.loadImage("/tt.png");
         this.drawMap(graphics);
         if(this.mainMenu != null && this.canAct)
         {
            this.mainMenu.paint(graphics);
         }
         this.drawFrame(graphics, 25, 28, 64, 139, false);
         this.drawFrame(graphics, screenWidth / 2, 28, 64, 139, false);
         this.drawImageAt(graphics, this.avatarImage, 32, 38);
         graphics.setColor(16776960);
         graphics.drawImage(this.iconImage, screenWidth / 2 + 6, 130, 20);
         graphics.drawImage(this.moneyIcon, 32, 146, 20);
         graphics.drawString(String.valueOf(player.hp), 48, 150, 20);
         this.buttonSprite.paint(graphics);
         if(this.equipList != null)
         {
            this.equipList.paint(graphics);
         }
         if(this.buyMenu != null)
         {
            this.buyMenu.paint(graphics);
         }
         if(this.actionMenu2 != null)
         {
            this.actionMenu2.paint(graphics);
         }
         this.paintHud(graphics);
         return;
      case 28:
         this.drawMap(graphics);
         if(this.mainMenu != null)
         {
            this.mainMenu.paint(graphics);
         }
         this.drawFrame(graphics, 25, 28, 128, 138, false);
         this.drawImageAt(graphics, this.skillIcon, screenWidth / 2 - 39, 37);
         graphics.setColor(16777215);
         graphics.drawString((new StringBuffer()).append("\u6280\u80fd\u70b9:").append(player.skillPoints).toString(), 35, 135, 20);
         this.cursorSprite.paint(graphics);
         // effectTiming must not be longer than 8, the length of itemPrices and frameY. These
         // arrays give the icon's x and y here.
         for(int slot = 0; slot < effectTiming.length; ++slot)
         {
            if(effectTiming[slot] <= 0)
            {
               this.drawImageAt(graphics, this.magicIcon, itemPrices[slot], frameY[slot]);
            }
         }
         if(this.detailsForm != null)
         {
            this.detailsForm.paint(graphics);
         }
         this.paintHud(graphics);
         return;
      case 38:
      case 41:
      case 48:
      case 50:
      case 104:
         this.drawHeader(graphics);
         if(screenState == 104)
         {
            this.currentMapList.paint(graphics);
         }
         if(this.bagPanel != null)
         {
            this.bagPanel.paint(graphics);
         }
         if(this.helpList != null)
         {
            this.helpList.paint(graphics);
         }
         if(this.dialogMenu != null)
         {
            this.dialogMenu.paint(graphics);
         }
         if(this.nameMenu != null)
         {
            this.nameMenu.paint(graphics);
         }
         return;
      case 39:
         if(this.mainMenu == null && this.equipMenu == null)
         {
            if(this.bagPanel != null)
            {
               this.drawHeader(graphics);
               this.drawBottomBar(graphics, true);
            }
            else
            {
               this.drawMap(graphics);
               this.drawBottomBar(graphics, true);
            }
         }
         else
         {
            this.drawMap(graphics);
            if(this.mainMenu != null)
            {
               this.mainMenu.paint(graphics);
            }
            if(this.equipMenu != null)
            {
               this.equipMenu.paint(graphics);
            }
            this.drawBottomBar(graphics, true);
         }
         return;
      case 40:
         this.effectFrames = this.splitFrames(resourceLoader.loadImage("/uc.png"), 27, 18);
         this.drawMap(graphics);
         if(this.mainMenu != null)
         {
            this.mainMenu.paint(graphics);
         }
         this.drawFrame(graphics, 25, 18, 128, 148, false);
         graphics.setColor(16711680);
         String scoreTitle = "\u7684\u5f97\u5206\u60c5\u51b5";
         graphics.drawString(this.splitField(playerKey, 1, " "), (screenWidth - font.stringWidth(this.splitField(playerKey, 1, " "))) / 2, 25, 20);
         graphics.drawString(scoreTitle, (screenWidth - font.stringWidth(scoreTitle)) / 2, 43, 20);
         graphics.drawLine(27, 62, 150, 62);
         graphics.setColor(16777215);

         // This loop reads pageSizes 0 to 2, one per label in statLabels.
         for(int line = 0; line < 3; ++line)
         {
            graphics.drawString(statLabels[line], 33, 70 + line * 20, 20);
            graphics.drawString(Integer.toString(pageSizes[line]), 100, 70 + line * 20, 20);
         }

         graphics.drawImage(this.effectFrames[0], 33, 142, 20);
         graphics.drawImage(this.effectFrames[1], 120, 142, 20);
         this.paintHud(graphics);
         return;
      case 44:
         this.drawMap(graphics);
         if(this.mainMenu != null)
         {
            this.mainMenu.paint(graphics);
         }
         if(this.saveMenu != null)
         {
            this.saveMenu.paint(graphics);
         }
         this.paintHud(graphics);
         return;
      case 45:
         String connectingText = "\u7f51\u7edc\u8fde\u63a5\u4e2d...";
         this.drawFrame(graphics, 0, 0, screenWidth, screenHeight, false);
         graphics.setColor(16777215);
         graphics.drawString(connectingText, (screenWidth - font.stringWidth(connectingText)) / 2, screenHeight / 2, 20);
         // Calling repaint from paint keeps this screen redrawing every frame.
         this.repaint();
         return;
      case 46:
         this.drawFrame(graphics, 0, 0, screenWidth, screenHeight, false);
         String failedText = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff01";
         graphics.setColor(16777215);
         graphics.drawString(failedText, (screenWidth - font.stringWidth(failedText)) / 2, screenHeight / 2, 20);
         this.repaint();
         return;
      case 47:
         this.drawFrame(graphics, 0, 0, screenWidth, screenHeight, false);
         int length = statLabels.length;
         String[] items = new String[length];

         for(int index = 0; index < length; ++index)
         {
            items[index] = statLabels[index];
         }

         // The menu is built from a copy of statLabels, then the state changes to 44, which paints
         // it. This keeps it from being rebuilt on every paint.
         this.saveMenu = new GridView("\u8bf7\u9009\u62e9", items, 22, 25, length, 1, 42);
         this.saveMenu.centerHorizontally();
         this.saveMenu.activate();
         this.saveMenu.setVisible(true);
         screenState = 44;
         return;
      case 51:
         this.scoreHeaderLeft = resourceLoader.loadImage("/scte.png");
         this.borderImage = resourceLoader.loadImage("/scli.png");
         this.boxImage = resourceLoader.loadImage("/scre.png");
         this.arrowImage = resourceLoader.loadImage("/num.png");
         this.drawFrame(graphics, 0, 0, screenWidth, screenHeight, false);
         graphics.drawImage(this.boxImage, (screenWidth - this.boxImage.getWidth()) / 2, 10, 20);
         int borderWidth = this.borderImage.getWidth();
         int borderCount = screenWidth / borderWidth;

         // The border tiles start at x 2 and step by their width plus a 2 px gap. The count is
         // screenWidth / borderWidth.
         for(int tile = 0; tile < borderCount; ++tile)
         {
            this.drawImageAt(graphics, this.borderImage, 2 + tile * (borderWidth + 2), 24);
         }

         graphics.drawImage(this.scoreHeaderLeft, 18, 28, 20);

         for(int rank = 0; rank < 10; ++rank)
         {
            this.drawNumberString(graphics, this.arrowImage, (new StringBuffer()).append(rank + 1).append("").toString(), 23, 42 + rank * 14, 6, 0);
            // rankingPage must be 0 to 2, the first dimension of these tables. There are ten rows,
            // 14 px apart, from y 42.
            this.drawNumberString(graphics, this.arrowImage, this.slotTexts[rankingPage][rank], 50, 42 + rank * 14, 6, 0);
            this.drawNumberString(graphics, this.arrowImage, this.attributeTable[rankingPage][rank], 125, 42 + rank * 14, 6, 0);
         }

         for(int tile = 0; tile < borderCount; ++tile)
         {
            this.drawImageAt(graphics, this.borderImage, 2 + tile * (borderWidth + 2), 178);
         }

         graphics.setColor(16777215);
         graphics.drawString((new StringBuffer()).append(this.dialogText).append("   \u7b2c").append(this.infoParts[rankingPage]).append("\u540d").toString(), 23, 186, 20);
         return;
      case 52:
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         String[] lines = this.splitText("\u6e38\u620f\u6682\u505c\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\n\n\n\u5982\u679c\u60a8\u5728\u6253\u7535\u8bdd\uff0c\u8bf7\u5728\n\u6302\u65ad\u7535\u8bdd\u540e\u8fd4\u56de\u6e38\u620f\uff01\n", screenWidth);
         graphics.setFont(font);

         for(int line = 0; line < lines.length; ++line)
         {
            this.drawOutlinedString(graphics, lines[line], (screenWidth - font.stringWidth(lines[line])) / 2, 80 + line * 15, 16776960, 0);
         }

         return;
      case 100:
         // The screen is white while animFrame is below 36 and black after that.
         if(this.animFrame < 36)
         {
            graphics.setColor(16777215);
         }
         else
         {
            graphics.setColor(0);
         }

         graphics.fillRect(0, 0, screenWidth, screenHeight);
         if(this.battleBackground != null)
         {
            // Anchor 3 is HCENTER | VCENTER (1 | 2), so the image is centred on the screen
            // midpoint.
            graphics.drawImage(this.battleBackground, screenWidth / 2, screenHeight / 2, 3);
         }
         return;
      case 101:
         this.drawHeader(graphics);
         if(this.blinkFrame++ >= 3)
         {
            this.blinkFrame = 0;
         }
         if(this.adImage != null)
         {
            graphics.drawImage(this.adImage, screenWidth - 10, screenHeight + this.blinkFrame - 18, 20);
         }
         graphics.setColor(16777215);
         graphics.setFont(font);
         String startText = "\u6309\u4efb\u610f\u952e\u5f00\u59cb\uff01";
         // The text is hidden when blinkFrame is 0, so it shows in three of every four frames.
         if(this.blinkFrame >= 1)
         {
            graphics.drawString(startText, (screenWidth - font.stringWidth(startText)) / 2, 120, 20);
         }
         return;
      case 102:
         // The menu is drawn only when pendingLevelUps is 0 or 2. The repaint below runs in every
         // case.
         if(this.pendingLevelUps == 0 || this.pendingLevelUps == 2)
         {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.confirmDeleteMenu.paint(graphics);
         }
         this.repaint();
         return;
      default:
      }
   }
}
