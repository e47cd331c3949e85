import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game screen: map scrolling, tile and actor collision, tile scripts, the HUD and
 * light-tinted sprites.
 */
public class GameState extends GameCanvas implements Runnable, CommandListener {

	/**
	 * Tints the pixels of a region under the light mask of the given effect and
	 * either draws them or returns them as an image.
	 *
	 * @param graphics   paint context
	 * @param image      image the pixels are read from
	 * @param overlay    not read
	 * @param x          target x
	 * @param y          target y
	 * @param srcOffsetX x offset into the source image
	 * @param srcOffsetY y offset into the source image
	 * @param tint       tint scheme passed to blendColor
	 * @param effect     index into the mask and buffer tables
	 * @param asImage    return an image instead of drawing
	 * @return the tinted image when asImage is set, otherwise null
	 */
	public Image drawTintedSprite(Graphics graphics, Image image, Image overlay,
			int x, int y, int srcOffsetX, int srcOffsetY, int tint, int effect, boolean asImage) {
		// The region must lie fully on screen, one pixel short of the right and bottom edges. With
		// screenWidth 240 and a width of 40, x may be at most 199. Otherwise nothing is drawn and
		// null is returned, even when asImage is set.
		if (x >= 0 && y >= 0
				&& x <= GameCanvas.screenWidth - spriteWidths[effect] - 1
				&& y <= GameCanvas.screenHeight - frameCounts[effect] - 1) {
			// The pixel buffer is shared per effect and overwritten on each call. It must hold at
			// least width times height ints.
			int[] pixels = effectIndexTable[effect];
			image.getRGB(pixels, 0, spriteWidths[effect],
					x + srcOffsetX, y + srcOffsetY,
					spriteWidths[effect], frameCounts[effect]);
			int[] mask = layoutGrid[effect];
			// Rounds the pixel count down to a multiple of ten for the ten-way unrolled loop, so
			// leftover pixels keep their source color. A 23 by 7 region has 161 pixels, which
			// gives 160, and the last pixel is never tinted.
			int count = (spriteWidths[effect] * frameCounts[effect] / 10) * 10;

			for (int i = 0; i < count; i += 10) {
				// A mask value equal to frameCounter makes the pixel transparent; otherwise bits
				// 16 and up give the strength passed to blendColor.
				if (mask[i + 0] != GameCanvas.frameCounter) {
					pixels[i + 0] = this.blendColor(pixels[i + 0], tint, mask[i + 0] >> 16);
				} else {
					pixels[i + 0] = 0;
				}

				if (mask[i + 1] != GameCanvas.frameCounter) {
					pixels[i + 1] = this.blendColor(pixels[i + 1], tint, mask[i + 1] >> 16);
				} else {
					pixels[i + 1] = 0;
				}

				if (mask[i + 2] != GameCanvas.frameCounter) {
					pixels[i + 2] = this.blendColor(pixels[i + 2], tint, mask[i + 2] >> 16);
				} else {
					pixels[i + 2] = 0;
				}

				if (mask[i + 3] != GameCanvas.frameCounter) {
					pixels[i + 3] = this.blendColor(pixels[i + 3], tint, mask[i + 3] >> 16);
				} else {
					pixels[i + 3] = 0;
				}

				if (mask[i + 4] != GameCanvas.frameCounter) {
					pixels[i + 4] = this.blendColor(pixels[i + 4], tint, mask[i + 4] >> 16);
				} else {
					pixels[i + 4] = 0;
				}

				if (mask[i + 5] != GameCanvas.frameCounter) {
					pixels[i + 5] = this.blendColor(pixels[i + 5], tint, mask[i + 5] >> 16);
				} else {
					pixels[i + 5] = 0;
				}

				if (mask[i + 6] != GameCanvas.frameCounter) {
					pixels[i + 6] = this.blendColor(pixels[i + 6], tint, mask[i + 6] >> 16);
				} else {
					pixels[i + 6] = 0;
				}

				if (mask[i + 7] != GameCanvas.frameCounter) {
					pixels[i + 7] = this.blendColor(pixels[i + 7], tint, mask[i + 7] >> 16);
				} else {
					pixels[i + 7] = 0;
				}

				if (mask[i + 8] != GameCanvas.frameCounter) {
					pixels[i + 8] = this.blendColor(pixels[i + 8], tint, mask[i + 8] >> 16);
				} else {
					pixels[i + 8] = 0;
				}

				if (mask[i + 9] != GameCanvas.frameCounter) {
					pixels[i + 9] = this.blendColor(pixels[i + 9], tint, mask[i + 9] >> 16);
				} else {
					pixels[i + 9] = 0;
				}
			}

			if (asImage) {
				return Image.createRGBImage(pixels, spriteWidths[effect], frameCounts[effect], true);
			} else {
				graphics.drawRGB(pixels, 0, spriteWidths[effect], x, y,
						spriteWidths[effect], frameCounts[effect], true);
				return null;
			}
		} else {
			return null;
		}
	}

	public void drawSpriteAtCamera(Graphics graphics, Image image, Image overlay, int x, int y, int tint, int effect, boolean draw) {
		if (draw) {
			// The camera offset is the part of offsetX inside the current tile, because integer
			// division truncates toward zero. With offsetX -50 and tileWidth 16, -50 / 16 * 16 is
			// -48, so cameraX is -(-50 + 48) = 2. tileWidth and tileHeight must be nonzero.
			int cameraX = -1 * (X.startGameDisplay.offsetX + Math.abs(
					X.startGameDisplay.offsetX / X.startGameDisplay.tileWidth * X.startGameDisplay.tileWidth));
			int cameraY = -1 * (X.startGameDisplay.offsetY + Math.abs(
					X.startGameDisplay.offsetY / X.startGameDisplay.tileHeight * X.startGameDisplay.tileHeight));
			this.drawTintedSprite(graphics, image, overlay, x, y, cameraX, cameraY, tint, effect, false);
		}
	}

	public static void drawSprite(Graphics graphics, Image image, Image overlay, int x, int y, int tint, int effect) {
		int cameraX = -1 * (X.startGameDisplay.offsetX + Math.abs(
				X.startGameDisplay.offsetX / X.startGameDisplay.tileWidth * X.startGameDisplay.tileWidth));
		int cameraY = -1 * (X.startGameDisplay.offsetY + Math.abs(
				X.startGameDisplay.offsetY / X.startGameDisplay.tileHeight * X.startGameDisplay.tileHeight));
		drawTintedSpriteStatic(graphics, image, overlay, x, y, cameraX, cameraY, tint, effect, false, false);
	}

	/**
	 * Static form of drawTintedSprite; the tint is computed by the running game display.
	 * The last flag is not read.
	 */
	public static Image drawTintedSpriteStatic(Graphics graphics, Image image, Image overlay,
			int x, int y, int srcOffsetX, int srcOffsetY, int tint, int effect, boolean asImage, boolean unusedFlag) {
		if (x >= 0 && y >= 0
				&& x <= GameCanvas.screenWidth - spriteWidths[effect] - 1
				&& y <= GameCanvas.screenHeight - frameCounts[effect] - 1) {
			// This is the same per-effect buffer that drawTintedSprite fills.
			// X.startGameDisplay must be set before this is called.
			int[] pixels = effectIndexTable[effect];
			image.getRGB(pixels, 0, spriteWidths[effect],
					x + srcOffsetX, y + srcOffsetY,
					spriteWidths[effect], frameCounts[effect]);
			int[] mask = layoutGrid[effect];
			int count = (spriteWidths[effect] * frameCounts[effect] / 10) * 10;

			for (int i = 0; i < count; i += 10) {
				if (mask[i + 0] != GameCanvas.frameCounter) {
					pixels[i + 0] = X.startGameDisplay
							.blendColor(pixels[i + 0], tint, mask[i + 0] >> 16);
				} else {
					pixels[i + 0] = 0;
				}

				if (mask[i + 1] != GameCanvas.frameCounter) {
					pixels[i + 1] = X.startGameDisplay
							.blendColor(pixels[i + 1], tint, mask[i + 1] >> 16);
				} else {
					pixels[i + 1] = 0;
				}

				if (mask[i + 2] != GameCanvas.frameCounter) {
					pixels[i + 2] = X.startGameDisplay
							.blendColor(pixels[i + 2], tint, mask[i + 2] >> 16);
				} else {
					pixels[i + 2] = 0;
				}

				if (mask[i + 3] != GameCanvas.frameCounter) {
					pixels[i + 3] = X.startGameDisplay
							.blendColor(pixels[i + 3], tint, mask[i + 3] >> 16);
				} else {
					pixels[i + 3] = 0;
				}

				if (mask[i + 4] != GameCanvas.frameCounter) {
					pixels[i + 4] = X.startGameDisplay
							.blendColor(pixels[i + 4], tint, mask[i + 4] >> 16);
				} else {
					pixels[i + 4] = 0;
				}

				if (mask[i + 5] != GameCanvas.frameCounter) {
					pixels[i + 5] = X.startGameDisplay
							.blendColor(pixels[i + 5], tint, mask[i + 5] >> 16);
				} else {
					pixels[i + 5] = 0;
				}

				if (mask[i + 6] != GameCanvas.frameCounter) {
					pixels[i + 6] = X.startGameDisplay
							.blendColor(pixels[i + 6], tint, mask[i + 6] >> 16);
				} else {
					pixels[i + 6] = 0;
				}

				if (mask[i + 7] != GameCanvas.frameCounter) {
					pixels[i + 7] = X.startGameDisplay
							.blendColor(pixels[i + 7], tint, mask[i + 7] >> 16);
				} else {
					pixels[i + 7] = 0;
				}

				if (mask[i + 8] != GameCanvas.frameCounter) {
					pixels[i + 8] = X.startGameDisplay
							.blendColor(pixels[i + 8], tint, mask[i + 8] >> 16);
				} else {
					pixels[i + 8] = 0;
				}

				if (mask[i + 9] != GameCanvas.frameCounter) {
					pixels[i + 9] = X.startGameDisplay
							.blendColor(pixels[i + 9], tint, mask[i + 9] >> 16);
				} else {
					pixels[i + 9] = 0;
				}
			}

			if (asImage) {
				return Image.createRGBImage(pixels, spriteWidths[effect], frameCounts[effect], true);
			} else {
				graphics.drawRGB(pixels, 0, spriteWidths[effect], x, y, spriteWidths[effect], frameCounts[effect], true);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Color tinting
	 * <p>
	 * Brightens the pixel's channels by the given scheme and blends the result with the
	 * original by the mask strength; masks below 5 give a transparent pixel.
	 *
	 * @param rgb    current RGB pixel value
	 * @param scheme tint scheme (0-3)
	 * @param alpha  mask strength, low byte used
	 * @return the opaque tinted pixel, or 0
	 */
	public int blendColor(int rgb, int scheme, int alpha) {
		int red = (byte) (rgb >> 16) & 255;
		int green = (byte) (rgb >> 8) & 255;
		int blue = rgb & 255;
		int tintRed = 0;
		int tintGreen = 0;
		int tintBlue = 0;
		alpha &= 255;
		if (alpha < 5) {
			return 0;
		} else {
			// A scheme outside 0 to 3 leaves the tint at 0, so the pixel is mixed toward black.
			switch (scheme) {
			case 0:
				tintRed = red + 5;
				tintGreen = green + 100;
				tintBlue = blue + 10;
				break;
			case 1:
				tintRed = red + 5;
				tintGreen = green + 80;
				tintBlue = blue + 5;
				break;
			case 2:
				tintRed = red + 5;
				tintGreen = green + 5;
				tintBlue = blue + 80;
				break;
			case 3:
				tintRed = red + 30;
				tintGreen = green + 10;
				tintBlue = blue + 140;
			}

			if (tintRed > 255) {
				tintRed = 255;
			}

			if (tintGreen > 255) {
				tintGreen = 255;
			}

			if (tintBlue > 255) {
				tintBlue = 255;
			}

			// Linear mix by the mask strength. Under scheme 0, green 100 tints to 200; with alpha
			// 128 the result is (200 * 128 + 100 * 127) / 255 = 150.
			tintRed = (tintRed * alpha + red * (255 - alpha)) / 255;
			tintGreen = (tintGreen * alpha + green * (255 - alpha)) / 255;
			tintBlue = (tintBlue * alpha + blue * (255 - alpha)) / 255;
			// The output is always opaque; transparency only comes from the early return of 0.
			int result = 255 << 24 | tintRed << 16 | tintGreen << 8 | tintBlue;
			return result;
		}
	}

	public void paintHud(Graphics graphics) {
		this.drawImageAt(graphics, this.barImage, 0, GameCanvas.screenHeight - this.barHeight);

		// Equipped item icons
		if (this.attackSlot >= 0 && equipItemIds[this.attackSlot] >= 0) {
			graphics.drawImage(this.cursorFrames[equipItemIds[this.attackSlot]], 99,
					GameCanvas.screenHeight - this.barHeight / 2, 20);
		}

		if (this.bossPhase >= 0 && equipItemIds[this.bossPhase] >= 0) {
			graphics.drawImage(this.cursorFrames[equipItemIds[this.bossPhase]], 118,
					GameCanvas.screenHeight - this.barHeight / 2, 20);
		}

		// getLevelExp must not return 0. The bar is 36 pixels wide, so 50 percent fills 18; the
		// value is capped at 100 percent and negatives are clamped to 0.
		int percent = 100 * this.player.spawnY / this.getLevelExp();
		if (percent >= 100) {
			percent = 100;
		}

		int fill = 36 * percent / 100;
		if (fill < 0) {
			fill = 0;
		}

		// EXP bar
		graphics.setColor(16700015);
		graphics.fillRect(42, GameCanvas.screenHeight - 14, fill, 7);

		// HP gauge
		int height = this.barImages[0].getHeight();
		// maxHp and speedB must be nonzero.
		this.drawBar(graphics, this.barImages[0], height * this.player.currentHp / this.player.maxHp, 13);

		this.drawBar(graphics, this.barImages[1], height * this.player.speedA / this.player.speedB,
				GameCanvas.screenWidth - this.barImages[1].getWidth() - 13);

		graphics.drawImage(this.backgroundImage, 81, GameCanvas.screenHeight - this.backgroundImage.getHeight() - 4, 20);
	}

	// Vertical gauge: the frame, then the image clipped to the filled height from the bottom
	private void drawBar(Graphics graphics, Image image, int fill, int x) {
		int height = image.getHeight();
		this.drawImageAt(graphics, this.barImages[2], x, GameCanvas.screenHeight - height);
		// The clip starts fill pixels above the bottom, so the gauge fills upward. The reset
		// afterwards drops any clip the caller had set.
		graphics.setClip(x, GameCanvas.screenHeight - fill, image.getWidth(), height);
		this.drawImageAt(graphics, image, x, GameCanvas.screenHeight - height);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public void handleDirection(int direction) {
		this.player.handleKey(direction);
		int tile = this.tileIndex(this.player.baseX + this.player.hitOffsetX + this.player.hitWidth / 2,
				this.player.baseY + this.player.hitOffsetY + this.player.hitHeight / 2);

		// Stepping onto a tile with a script runs that script once
		int script = this.findTileIndex(tile);
		// The script runs only when the tile changes and pendingState is 5. Setting pendingState
		// to 3 stops further scripts from starting until it returns to 5.
		if (script != -1 && this.lastTile != tile) {
			if (pendingState == 5) {
				loadScript(resourceTable, "/" + this.mapNames[script]);
				pendingState = 3;
			}
		}

		this.lastTile = tile;

		// In screen state 11, every step at speed 6 uses up one speedC. Once speedC is at or below
		// speedD / 5, the step drops to 4; with speedD 100 the switch happens at 20.
		if (screenState == 11) {
			if (this.player.speedC > 0 && this.player.moveStep == 6) {
				--this.player.speedC;
			}
			if (this.player.speedC > this.player.speedD / 5) {
				this.player.moveStep = 6;
			} else {
				this.player.moveStep = 4;
			}
		}

		// Directions above 4 are diagonals. Each entry of player.hitBox is tried as its own
		// direction, so one blocked axis does not stop the other, and the diagonal facing is
		// restored afterwards.
		if (direction > 4) {
			this.player.moveCount = direction;
			int count = this.player.hitBox.length;

			for (int i = 0; i < count; ++i) {
				this.player.handleKey(this.player.hitBox[i]);
				if (this.canMove(this.player)) {
					moveInDirection(this.player.hitBox[i]);
				}
			}

			this.player.setDirection(this.player.moveCount);
		} else {
			this.player.moveCount = direction;
			if (this.canMove(this.player)) {
				moveInDirection(direction);
			}
		}
	}

	public boolean canMove(Actor actor) {
		// These flags are reset on every call, so they only describe the most recent check.
		this.hitTile = -1;
		this.inBattle = false;
		this.battleEnabled = false;
		boolean free = true;
		int hitX = actor.baseX + actor.hitOffsetX;
		int hitY = actor.baseY + actor.hitOffsetY;
		int x = actor.baseX;
		int y = actor.baseY;
		int step = actor.moveStep;

		int tile;
		// Diagonal moves halve only the vertical step; horizontal moves always use the full
		// moveStep, as in tryStep.
		if (actor.moveCount > 4) {
			step /= 2;
		}

		switch (actor.direction) {
		case 1:
			hitY += step;
			y += step;
			break;
		case 2:
			hitX -= actor.moveStep;
			x -= actor.moveStep;
			break;
		case 3:
			hitY -= step;
			y -= step;
			break;
		case 4:
			hitX += actor.moveStep;
			x += actor.moveStep;
		}

		// The far edges use a strict comparison, so an actor cannot end flush with the right or
		// bottom map edge.
		if (x >= 0 && y >= 0
				&& x + actor.width < this.mapWidth * this.tileWidth
				&& y + actor.height < this.mapHeight * this.tileHeight) {
			// Nine probes cover the edge midpoints, corners and center of the hit box. The first
			// blocked probe ends the check, leaves its tile in hitTile and sets inBattle.
			tile = this.tileIndex(hitX + actor.hitWidth / 2, hitY);
			this.hitTile = tile;
			if (!this.isWalkable(tile)) {
				this.inBattle = true;
				return false;
			}

			tile = this.tileIndex(hitX + actor.hitWidth / 2, hitY + actor.hitHeight);
			this.hitTile = tile;
			if (!this.isWalkable(tile)) {
				this.inBattle = true;
				return false;
			}

			tile = this.tileIndex(hitX, hitY + actor.hitHeight / 2);
			this.hitTile = tile;
			if (!this.isWalkable(tile)) {
				this.inBattle = true;
				return false;
			}

			tile = this.tileIndex(hitX + actor.hitWidth, hitY + actor.hitHeight / 2);
			this.hitTile = tile;
			if (!this.isWalkable(tile)) {
				this.inBattle = true;
				return false;
			}

			tile = this.tileIndex(hitX, hitY);
			this.hitTile = tile;
			if (!this.isWalkable(tile)) {
				this.inBattle = true;
				return false;
			}

			tile = this.tileIndex(hitX + actor.hitWidth, hitY);
			this.hitTile = tile;
			if (!this.isWalkable(tile)) {
				this.inBattle = true;
				return false;
			}

			tile = this.tileIndex(hitX + actor.hitWidth, hitY + actor.hitHeight);
			this.hitTile = tile;
			if (!this.isWalkable(tile)) {
				this.inBattle = true;
				return false;
			}

			tile = this.tileIndex(hitX, hitY + actor.hitHeight);
			this.hitTile = tile;
			if (!this.isWalkable(tile)) {
				this.inBattle = true;
				return false;
			}

			tile = this.tileIndex(hitX + actor.hitWidth / 2, hitY + actor.hitHeight / 2);
			this.hitTile = tile;
			if (!this.isWalkable(tile)) {
				this.inBattle = true;
				return false;
			}

			try {
				int count = actors.size();

				for (int i = 0; i < count; ++i) {
					Actor other = (Actor) actors.elementAt(i);
					// Only actors within two tiles on both axes and with a different row are
					// tested; row serves as the actor id, as in indexOfSprite.
					int dx = Math.abs(other.baseX - actor.baseX) / this.tileWidth;
					int dy = Math.abs(other.baseY - actor.baseY) / this.tileHeight;
					if (other.row != actor.row && dx < 2 && dy < 2) {
						if (other.isInsideHitBox(hitX, hitY)) {
							free = false;
						} else if (other.isInsideHitBox(hitX + actor.hitWidth, hitY)) {
							free = false;
						} else if (other.isInsideHitBox(hitX, hitY + actor.hitHeight)) {
							free = false;
						} else if (other.isInsideHitBox(hitX + actor.hitWidth, hitY + actor.hitHeight)) {
							free = false;
						} else if (other.isInsideHitBox(hitX + actor.hitWidth / 2, hitY + actor.hitHeight / 2)) {
							free = false;
						}

						if (!free) {
							// i == 0 means the first actor in the list.
							if (actor.team != 1 && i == 0 && actor.flying && actor.currentHp > 0) {
								if (pendingState == 5) {
									this.battleEnabled = true;
									this.hp = actor.row;
									if (this.player.currentHp > 0) {
										loadScript(resourceTable, actor.spritePath2);
									}

									pendingState = 3;
								}
							}

							if (actor.team == 1) {
								this.hp = ((Actor) actors.elementAt(i)).row;
								Actor target = findSpriteById(this.hp);
								if (target != null && pendingState == 5 && target.flying) {
									target.handleKey(this.player.direction);
									if (this.player.currentHp > 0) {
										loadScript(resourceTable, target.spritePath2);
									}

									pendingState = 3;
								}
							}

							return false;
						}
					}
				}
			} catch (Exception e) {
				return true;
			}
		} else {
			// Only the actor with row 0 sets hp to -1 when a move would leave the map.
			if (actor.row == 0) {
				this.hp = -1;
			}

			return false;
		}

		return free;
	}

	public void updateSettingsLabels() {
		String label = onOffLabels[0]; // "开"
		// Any nonzero flag shows the first label, and only 0 shows the second.
		if (saveFlags[0] == 0) {
			label = onOffLabels[1]; // "关"
		}

		this.helpList.labels[0] = optionMenuItems[0] + label;
		label = onOffLabels[0];
		if (saveFlags[1] == 0) {
			label = onOffLabels[1];
		}

		this.helpList.labels[1] = optionMenuItems[1] + label;
		label = onOffLabels[0];
		if (saveFlags[2] == 0) {
			label = onOffLabels[1];
		}

		this.helpList.labels[2] = optionMenuItems[2] + label;
	}

	// Turns the actor to a random direction when a random number is divisible by chance
	public void randomTurn(Actor actor, int chance) {
		int direction = 0;
		// nextInt may be negative, but the remainder is still 0 for multiples, so about one call
		// in chance turns the actor. chance must not be 0. The new direction is 1 to 4; direction
		// 0 leaves the facing unchanged.
		if (GameCanvas.random.nextInt() % chance == 0) {
			direction = Math.abs(GameCanvas.random.nextInt() % 4) + 1;
		}

		switch (direction) {
		case 1:
			actor.setDirection(1);
			break;
		case 2:
			actor.setDirection(2);
			break;
		case 3:
			actor.setDirection(3);
			break;
		case 4:
			actor.setDirection(4);
		}
	}

	public void advanceAnimation(Actor actor) {
		if (actor.enabled && actor.active) {
			switch (actor.direction) {
			case 1:
				actor.baseY += actor.moveStep;
				break;
			case 2:
				actor.baseX -= actor.moveStep;
				break;
			case 3:
				actor.baseY -= actor.moveStep;
				break;
			case 4:
				actor.baseX += actor.moveStep;
			}

			++actor.frameIndex;
			// Wraps so frameIndex stays below frameCount.
			if (actor.frameIndex >= actor.frameCount) {
				actor.frameIndex = 0;
			}
		}
	}

	public boolean isWalkable(int tile) {
		try {
			// Each tile has two bytes after a four-byte header, and the stride stays 2 even if
			// bytesPerTile changes. A zero first byte or any negative byte blocks the tile. An
			// index outside the array, including a negative tile, throws and counts as blocked.
			if (this.mapData[tile * 2 + 4] == 0) {
				return false;
			}

			for (int i = 0; i < this.bytesPerTile; ++i) {
				if (this.mapData[tile * 2 + i + 4] < 0) {
					return false;
				}
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public int tileIndex(int x, int y) {
		// Row-major index. With 16-pixel tiles and mapWidth 20, the point (40, 35) is tile 2 * 20
		// + 2 = 42. Negative coordinates truncate toward zero and land in row or column 0.
		return y / this.tileHeight * this.mapWidth + x / this.tileWidth;
	}

	public boolean isOnScreen(Actor actor) {
		int left = Math.abs(this.offsetX);
		int top = Math.abs(this.offsetY);
		return actor.baseX + actor.width > left && actor.baseY + actor.height > top
				&& actor.baseX < left + GameCanvas.screenWidth
				&& actor.baseY < top + GameCanvas.screenHeight;
	}

	public boolean isFacingCenter(int direction) {
		// The player's screen position is compared, not the map position, and equal centers count
		// as facing.
		int centerX = this.player.posX + this.player.width / 2;
		int centerY = this.player.posY + this.player.height / 2;
		int screenCenterX = GameCanvas.screenWidth / 2;
		int screenCenterY = GameCanvas.screenHeight / 2;
		if (direction == 2) {
			if (centerX < screenCenterX) {
				return false;
			}
		} else if (direction == 4) {
			if (centerX > screenCenterX) {
				return false;
			}
		} else if (direction == 3) {
			if (centerY < screenCenterY) {
				return false;
			}
		} else if (direction == 1 && centerY > screenCenterY) {
			return false;
		}

		return true;
	}

	public Actor findSpriteById(int id) {
		try {
			// An unknown id gives -1, which elementAt rejects, so null is returned. The first
			// actor with a matching row wins.
			int index = this.indexOfSprite(id);
			return (Actor) actors.elementAt(index);
		} catch (Exception e) {
			return null;
		}
	}

	public int indexOfSprite(int id) {
		int count = actors.size();

		for (int i = 0; i < count; ++i) {
			if (((Actor) actors.elementAt(i)).row == id) {
				return i;
			}
		}

		return -1;
	}

	/** Scrolls the map by one step in the given direction if it can still scroll that way
	 */
	public boolean tryStep(int direction, int step) {
		int scaled = step;
		if (this.player.moveCount > 4) {
			scaled = step / 2;
		}

		// offsetX and offsetY range from the screen size minus the map size up to 0. With
		// screenWidth 240 and a map 480 pixels wide, offsetX stops at -240. At a limit this
		// returns false, and the caller moves the sprite instead.
		switch (direction) {
		case 1:
			if (this.offsetY < 0) {
				this.offsetY += scaled;
				return true;
			}
			break;
		case 2:
			if (this.offsetX > GameCanvas.screenWidth - this.mapWidth * this.tileWidth) {
				this.offsetX -= step;
				return true;
			}
			break;
		case 3:
			if (this.offsetY > GameCanvas.screenHeight - this.mapHeight * this.tileHeight) {
				this.offsetY -= scaled;
				return true;
			}
			break;
		case 4:
			if (this.offsetX < 0) {
				this.offsetX += step;
				return true;
			}
			break;
		default:
			return true;
		}

		return false;
	}

	private void moveInDirection(int direction) {
		// Scrolling is tried only when isFacingCenter allows it. Otherwise, or at a map edge, the
		// player moves on screen within the screen bounds.
		if (this.isFacingCenter(direction)) {
			if (this.tryStep(direction, this.player.moveStep)) {
				this.player.move(direction);
			} else {
				this.player.moveIfAllowed(direction, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
		} else {
			this.player.moveIfAllowed(direction, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
	}

	public void placeHero(int tilesX, int tilesY) {
		// pendingState 4 during placement keeps tile scripts, which need 5, from firing. moveCount
		// 1 keeps tryStep from halving the step.
		pendingState = 4;
		this.offsetY = 0;
		this.offsetX = 0;
		this.player.reset();
		this.player.moveCount = 1;
		int savedStep = this.player.moveStep;
		// Steps are whole tiles, so tilesX 3 with tileWidth 16 takes three steps of 16 pixels.
		this.player.moveStep = this.tileWidth;
		int distanceX = tilesX * this.tileWidth;
		int distanceY = tilesY * this.tileHeight;

		for (int moved = 0; moved < distanceX; moved += this.player.moveStep) {
			this.moveInDirection(2);
		}

		this.player.moveStep = this.tileHeight;

		for (int moved = 0; moved < distanceY; moved += this.player.moveStep) {
			this.moveInDirection(3);
		}

		this.player.moveStep = savedStep;
		pendingState = 3;
	}

	public void showDialog(String text, int delay, boolean clip) {
		this.dialogDelay = delay;
		dialogLines = wrapText(text, GameCanvas.screenWidth - 40);
		int rows = dialogLines.length;
		// At most four rows are shown. The vertical position still uses the full line count before
		// centerVertically adjusts it.
		if (rows >= 5) {
			rows = 4;
		}

		this.dialog = new GridView(null, dialogLines, 8,
				(GameCanvas.screenHeight - dialogLines.length * 17) / 2, rows, 1, GameCanvas.screenWidth - 26);
		this.dialog.enabled = false;
		this.dialog.clipToBounds = clip;
		this.dialog.setVisible(true);
		this.dialog.centerVertically();
		// Stored before switching to state 14 so the earlier screen can be restored.
		this.previousScreenState = screenState;
		screenState = 14;
		pendingState = 4;
	}
}
