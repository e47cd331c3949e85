import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas for menus and play that dispatches every key on gameMode; in most modes the back keys (-7
 * or -11) drop the current view and fall back to a parent mode.
 */
public class GameState extends GameCanvas
  implements Runnable, CommandListener {

  public void keyPressed(int key)
  {
    if(dialogOpen)
      return;
    switch(screenState)
    {
    case 11:
      switch(key)
      {
      case -7:
      {
        canAct = true;
        Image images[] = splitFrames(resourceLoader.loadImage("/i.png"), 16, 16);
        mainMenu = new GridView(images, (screenWidth - 90) / 2, screenHeight - 75, 1, 5);
        mainMenu.reset();
        mainMenu.cellWidth = 18;
        mainMenu.cellHeight = 18;
        mainMenu.labels = mainMenuItems2;
        mainMenu.activate();
        screenState = 16;
        break;
      }

      case -6:
        showMainMenu();
        break;

      case -5:
        checkActions();
        break;

      case -4:
        movingUp = true;
        break;

      case -3:
        keyLock = true;
        break;

      case -2:
        movingDown = true;
        break;

      case -1:
        movingLeft = true;
        break;

      case 35:
        if(findKeyIndex(2, 3) > -1)
        {
          clearSlot(bossPhase);
          updateStats();
        }
        break;

      case 42:
        if(findKeyIndex(0, 1) > -1)
        {
          clearSlot(attackSlot);
          updateStats();
        }
        break;

      case 48:
        gameOver = ! gameOver;
        break;

      // keys 1-8 select the skill slot of the same number
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      {
        // Keys '1' to '8' (49 to 56) map to slots 0 to 7, so effectTiming and frameImages need at
        // least 8 entries.
        int slot = key - 49;
        if(effectTiming[slot] > 0)
        {
          player.frame = slot;
          backgroundImage = frameImages[player.frame];
          messageTimer = 0;
          checkActions();
        } else
        {
          player.showMessage("魔法不足", 500);
        }
        break;
      }

      // Key '9' reloads the pack for the current map: maps 0-4 use /1.pak, 5-8 /2.pak, 9-12
      // /3.pak, and the rest /4.pak. The current script label is then run again.
      case 57:
        if(cursorIndex < 5)
          loadLevel("/1.pak");
        else
        if(cursorIndex < 9)
          loadLevel("/2.pak");
        else
        if(cursorIndex < 13)
          loadLevel("/3.pak");
        else
          loadLevel("/4.pak");
        loadScript(resourceTable, currentLabel);
        break;
      }
      break;

    // Select keys clear gameData and go to mode 45. Back keys drop the effect frames and return to
    // the menu.
    case 40:
      if(key == -5 || key == -6)
      {
        gameData.clear();
        screenState = 45;
      }
      if(key == -7 || key == -11)
      {
        effectFrames = null;
        screenState = 16;
        mainMenu.activate();
      }
      repaint();
      break;

    case 12:
      // Any key continues to play, with pendingState set to 3.
      pendingState = 3;
      screenState = 11;
      break;

    case 17:
      // visibleRows 3 is the collapsed view, where gameMenu takes the keys. Key -6 toggles between
      // 3 and 7 rows and moves focus to match.
      if(mainMenu2.visibleRows == 3)
      {
        if(key == -1 || key == -2)
          gameMenu.handleKey(key);
        if(key == -4 || key == -5 || key == 53)
          onMenuAction(gameMenu, 0, gameMenu.getSelectedIndex());
      }
      if(key == -6)
      {
        if(mainMenu2.visibleRows == 7)
        {
          mainMenu2.visibleRows = 3;
          mainMenu2.scrollRow = 7;
          gameMenu.activate();
        } else
        {
          mainMenu2.visibleRows = 7;
          mainMenu2.scrollRow = 0;
          mainMenu2.activate();
        }
      }
      if(key == -7 || key == -11)
      {
        mainMenu2 = null;
        gameMenu = null;
        screenState = 16;
        mainMenu.activate();
      }
      break;

    case 16:
      mainMenu.handleKey(key);
      if(key == -7 || key == -11)
      {
        mainMenu = null;
        screenState = 11;
      }
      break;

    case 18:
      equipMenu.handleKey(key);
      if(key == -7 || key == -11)
      {
        equipMenu = null;
        screenState = 11;
      }
      break;

    case 38:
      dialogMenu.handleKey(key);
      if(key == -7 || key == -11)
      {
        dialogMenu = null;
        screenState = 104;
      }
      break;

    case 101:
      String aitems[] = new String[mainMenuItems.length];
      for(int l = 0; l < mainMenuItems.length; l++)
        aitems[l] = mainMenuItems[l];

      currentMapList = new GridView(null, aitems, 23, 101, mainMenuItems.length, 1, 60);
      currentMapList.labelAlign = 1;
      screenState = 104;
      break;

    case 104:
      currentMapList.handleKey(key);
      animPhase = currentMapList.getSelectedIndex();
      switch(key)
      {
      case -11:
      case -7:
        screenState = 101;
        break;

      case -6:
      case -5:
      case 53:
        switch(animPhase)
        {
        case 0:
          loadSaveSlots();
          screenState = 38;
          break;

        case 1:
        {
          int length = helpMenuItems.length;
          String items[] = new String[length];
          for(int i = 0; i < length; i++)
            items[i] = helpMenuItems[i];
          bagPanel = new GridView(null, items, 22, 100, length, 1, 53);
          bagPanel.centerVertically();
          bagPanel.activate();
          bagPanel.setCyclic(true);
          screenState = 41;
          break;
        }

        case 2:
        {
          int length = optionMenuItems.length;
          String items[] = new String[length];
          for(int i = 0; i < length; i++)
            items[i] = optionMenuItems[i];
          helpList = new GridView(null, items, 22, 100, length, 1, 63);
          updateSettingsLabels();
          helpList.centerVertically();
          helpList.activate();
          helpList.setCyclic(true);
          screenState = 48;
          break;
        }

        case 3:
          screenState = -1;
          if(GameCanvas.musicPlayer != null)
            GameCanvas.musicPlayer.close();
          X.quit();
          return;
        }
        // Exiting returns above, so prepareScreen is never run while shutting down.
        if(screenState != -1)
          prepareScreen();
        break;
      }
      break;

    case 41:
      bagPanel.handleKey(key);
      if(key == -7 || key == -11)
      {
        bagPanel = null;
        System.gc();
        screenState = 104;
      }
      break;

    case 42:
      if(key == -7 || key == -11)
        screenState = 11;
      break;

    case 48:
      helpList.handleKey(key);
      if((key == -7 || key == -11) && helpList != null)
      {
        helpList = null;
        System.gc();
        screenState = 104;
        currentMapList.activate();
      }
      break;

    case 49:
      helpList.handleKey(key);
      if((key == -7 || key == -11) && helpList != null)
      {
        helpList = null;
        System.gc();
        screenState = 18;
        equipMenu.activate();
      }
      break;

    case 50:
      nameMenu.handleKey(key);
      if(key == -7 || key == -11)
      {
        nameMenu = null;
        screenState = 38;
        dialogMenu.activate();
      }
      break;

    case 47:
      if(key == -7 || key == -11)
        screenState = 40;
      break;

    case 43:
      commandPanel.handleKey(key);
      if(key == -7 || key == -11)
      {
        commandPanel = null;
        System.gc();
        screenState = 11;
      }
      break;

    case 46:
      if(key == -7 || key == -6 || key == -11)
        screenState = 40;
      break;

    case 102:
      // Keys are handled only when pendingLevelUps is 0 or 2. The screen is repainted on every key
      // so it updates at once.
      if(pendingLevelUps == 2 || pendingLevelUps == 0)
      {
        confirmDeleteMenu.handleKey(key);
        if(key == -7 || key == -11)
        {
          confirmDeleteMenu = null;
          screenState = 41;
        }
      }
      repaint();
      serviceRepaints();
      break;

    case 51:
      if(key == -7 || key == -11)
      {
        scoreHeaderLeft = null;
        borderImage = null;
        boxImage = null;
        arrowImage = null;
        screenState = 44;
        saveMenu.activate();
      }
      break;

    case 14:
      if(key == -5 || key == -6 || key == -7 || key == -11)
        toggleScreen();
      break;

    case 44:
      saveMenu.handleKey(key);
      if(key == -7 || key == -11)
      {
        saveMenu = null;
        screenState = 16;
        mainMenu.activate();
      }
      break;

    // The help screen returns to whichever menu still exists, checked in the order equip, main,
    // bag. Otherwise it was opened from play: flag 2 is cleared and settings are saved first.
    case 39:
      if(equipMenu != null)
      {
        if(key == -7 || key == -11)
        {
          helpImage = null;
          screenState = 18;
          equipMenu.activate();
        }
        break;
      }
      if(mainMenu != null)
      {
        if(key == -7 || key == -11)
        {
          helpImage = null;
          screenState = 16;
          mainMenu.activate();
        }
        break;
      }
      if(bagPanel != null)
      {
        if(key == -7 || key == -11)
        {
          helpImage = null;
          screenState = 41;
          bagPanel.activate();
        }
        break;
      }
      if(key == -7 || key == -11)
      {
        saveFlags[2] = 0;
        saveSettings();
        if(helpImage != null)
          helpImage = null;
        screenState = 11;
      }
      break;

    case 52:
      if(key == -7)
        resumeGame();
      break;

    case 28:
      if(detailsForm != null)
      {
        // An upgrade needs a skill point and the first detail line reading the "can upgrade"
        // label. A level of -1 is raised twice, so its first upgrade goes -1, 0, 1.
        if(isExitKey(key) && player.skillPoints > 0 && detailsForm.labels[0].compareTo(upgradeLabels[0]) == 0)
        {
          player.skillPoints--;
          if(effectTiming[cursorSprite.getSelectedIndex()] == -1)
            effectTiming[cursorSprite.getSelectedIndex()]++;
          effectTiming[cursorSprite.getSelectedIndex()]++;
          showSkillDetails();
        }
        if(key == -7 || key == -11)
        {
          detailsForm = null;
          int k = cursorSprite.getSelectedIndex();
          initCardSelectSprite();
          cursorSprite.selected = k;
          cursorSprite.activate();
        }
        break;
      }
      cursorSprite.handleKey(key);
      int currentKey = 0;
      // slotOrder is a permutation of 0..7 giving the on-screen order of skills. Find where the
      // current selection sits in it, step left or right within that order (clamped at both ends),
      // then select that slot. Example: selection 3 is at position 2, so moving right selects
      // slotOrder[3] = 5.
      for(int j = 0; j < slotOrder.length; j++)
        if(slotOrder[j] == cursorSprite.getSelectedIndex())
          currentKey = j;

      if((key == -3 || key == 4) && currentKey > 0)
        currentKey--;
      if((key == -4 || key == 6) && currentKey < slotOrder.length - 1)
        currentKey++;
      // This overrides whatever selection cursorSprite.handleKey made above.
      cursorSprite.selected = slotOrder[currentKey];
      if(key == -7 || key == -11)
      {
        cursorSprite = null;
        skillIcon = null;
        magicIcon = null;
        System.gc();
        screenState = 16;
        mainMenu.activate();
      }
      break;

    case 24:
      if(actionMenu2 != null)
      {
        actionMenu2.handleKey(key);
        if(key == -7 || key == -11)
        {
          // Array equals compares references, so this only matches when the panel was built from
          // the same static array.
          if(actionMenu2.labels.equals(itemActions))
          {
            buttonSprite.activate();
          } else
          if(actionMenu2.labels.equals(equipActions))
          {
            actionMenu.activate();
          } else
          if(actionMenu2.labels.equals(buyActions))
          {
            buyMenu.activate();
          } else
          if(actionMenu2.labels.equals(saleActions))
            buttonSprite.activate();
          actionMenu2 = null;
        }
        break;
      }
      if(!buyMode)
      {
        if(actionMenu.isActive())
        {
          if(key == -4)
            buttonSprite.activate();
          actionMenu.handleKey(key);
        }
      } else
      if(buyMenu.isActive())
        buyMenu.handleKey(key);
      if(buttonSprite.isActive())
      {
        if(key == 35)
        {
          // sort the bag by item id, empty slots (-1) last
          for(int i = 0; i < equipItemIds.length; i++)
            if(equipItemIds[i] == -1)
              equipItemIds[i] = 127;

          for(int i = 0; i < equipItemIds.length - 1; i++)
          {
            // Selection sort that swaps ids and counts together so each count stays with its item.
            // Example: ids {-1, 4, 2} become {127, 4, 2}, then {2, 4, 127}, then {2, 4, -1}.
            byte byte0 = equipItemIds[i];
            byte byte1 = equipCounts[i];
            int k = i;
            for(int l = i + 1; l < equipItemIds.length; l++)
              if(equipItemIds[l] < byte0)
              {
                byte0 = equipItemIds[l];
                k = l;
                byte1 = equipCounts[l];
              }

            equipCounts[k] = equipCounts[i];
            equipCounts[i] = (byte)byte1;
            equipItemIds[k] = equipItemIds[i];
            equipItemIds[i] = (byte)byte0;
          }

          for(int i = 0; i < equipItemIds.length; i++)
            if(equipItemIds[i] == 127)
              equipItemIds[i] = -1;

          // The panel is rebuilt so that it shows the new order.
          buttonSprite = buildMenuPanel(0);
          updateStats();
        }
        buttonSprite.handleKey(key);
      }
      if(key == -7 || key == -11)
      {
        avatarImage = null;
        iconImage = null;
        moneyIcon = null;
        buttonSprite = null;
        actionMenu = null;
        buyMenu = null;
        buyMode = false;
        System.gc();
        // Leaving the bag returns to play and drops the menu when canAct is false; otherwise it
        // returns to the menu in mode 16.
        if(mainMenu != null && !canAct)
        {
          screenState = 11;
          mainMenu = null;
        } else
        if(mainMenu != null && canAct)
        {
          screenState = 16;
          mainMenu.activate();
        }
        break;
      }
      break;

    default:
      break;
    }
  }

  /**
   * Builds the character list from record store "RLS". Record ids are read as 1..n, and each
   * record starts with a UTF name. If opening fails, only the "new character" entry remains.
   */
  private void loadSaveSlots()
  {
    String as[] = new String[1];
    as[0] = "新建角色";
    try
    {
      RecordStore recordstore = RecordStore.openRecordStore("RLS", true);
      if(recordstore.getNumRecords() > 0)
      {
        as = new String[recordstore.getNumRecords() + 1];
        as[0] = "新建角色";
        for(int i = 0; i < recordstore.getNumRecords(); i++)
        {
          byte abyte0[] = recordstore.getRecord(i + 1);
          ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
          DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
          as[i + 1] = datainputstream.readUTF();
          datainputstream.close();
          bytearrayinputstream.close();
        }

      }
      recordstore.closeRecordStore();
    }
    catch(Exception e) { }
    // deathCount holds the entry count, including the "new character" entry.
    deathCount = as.length;
    // reverse the saved names, keeping "new character" first
    int j = as.length - 1;
    for(int i = 1; i <= j / 2; i++)
    {
      String s = "";
      s = as[i];
      as[i] = as[(j - i) + 1];
      as[(j - i) + 1] = s;
    }

    int k = as.length;
    // At most 5 rows are visible at once.
    if(k > 5)
      k = 5;
    dialogMenu = new GridView("选择角色", as, 0, 0, k, 1, screenWidth - 40);
    dialogMenu.labelAlign = 1;
    dialogMenu.centerVertically();
    dialogMenu.activate();
  }

  public void keyReleased(int key)
  {
    // Releasing any key clears every movement and action flag, not just the one for that key.
    busy = false;
    movingUp = false;
    keyLock = false;
    movingDown = false;
    movingLeft = false;
    actionPending = false;
  }

  /**
   * In Java, nextInt() % range can be negative, so the offset runs from -(range-1) to range-1; abs
   * keeps the result non-negative. Example: power 20, angle 100, offset -3 gives 20*97/100 = 19. A
   * range of 0 throws.
   */
  private int randomDamage(int power, int angle, int range)
  {
    return Math.abs(power * (angle + random.nextInt() % range) / 100);
  }

  /**
   * Resolves contact only when a probe with a doubled step is blocked and hp is above 0; hp is
   * used as the id for findSpriteById.
   */
  public void applyAttack(Actor target)
  {
    Actor actor = null;
    Actor actor1 = new Actor(target);
    actor1.moveStep *= 2;
    if(!canMove(actor1) && hp > 0)
    {
      Actor actor2 = null;
      actor2 = findSpriteById(hp);
      if(actor1.team == 1 && hp > 0)
      {
        if(actor2.power > 0)
          actor2.resetTimer();
        // abs(nextInt() % 100) + 1 gives a roll from 1 to 100, so player.range acts as a hit
        // percentage.
        if(Math.abs(random.nextInt() % 100) + 1 <= player.range)
          actor2.currentHp -= player.power;
        if(actor2.currentHp <= 0)
          grantReward(actor2, hp);
      } else
      if(player.currentHp >= 0 && !inBattle)
      {
        actor = actor2;
        // Damage is power minus defense. When defense covers it, damage falls to power/3: for
        // example power 12 and defense 15 give 4.
        int i = actor.power - player.defense;
        if(i <= 0)
          i = actor.power / 3;
        // nextInt() % 2 can be -1, 0 or 1, so damage is skipped only on 1, about a quarter of the
        // time. In frame 1 the player takes a fifth, so 4 becomes 0.
        if(random.nextInt() % 2 == 1);
        else
        if(player.frame == 1)
          player.currentHp -= i / 5;
        else
          player.currentHp -= i;
        checkGameOver();
      }
    }
  }

  /**
   * Triggers only below zero, so exactly 0 hp survives. player.hp drops to two thirds with integer
   * division: 10 becomes 6.
   */
  public void checkGameOver()
  {
    if(player.currentHp < 0)
    {
      loadScript(resourceLoader, "/end.s");
      if(mainMenu != null)
        mainMenu = null;
      if(player.hp > 0)
        player.hp = (2 * player.hp) / 3;
    }
  }
}
