import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GridView {
	public int slideOffset;
	public String[] captions = null;
	public boolean wrapAround;
	public boolean  blinkSelection;
	public int captionColor = 0x727272;
	public static GridView current;
	public String[] hints;
	public int blinkTick;
	public byte[] colorCodes;
	public int itemCount;
	public int totalRows;
	public int scrollOffset;
	public int originX;
	public int originY;
	public int columns;
	public int visibleRows;
	public int cellWidth;
	public int cellHeight;
	public String[] labels;
	public Image[] icons;
	public int scrollRow;
	public int cellGap = 2;
	public int selected;
	public boolean enabled;
	public boolean drawFrame;
	public boolean autoCenter;
	public boolean visible;
	public boolean clipToBounds;
	public byte labelAlign;
	public int[] cellXs;
	public int[] cellYs;
	public int[] cellWidths;
	public int[] cellHeights;

	public GridView(final String caption, final String[] items, final int x, final int y,
			final int visibleRows, final int columns, final int cellWidth) {
		// This constructor neither resets nor activates, so paint draws nothing until
		// setVisible(true) or activate() is called.
		this.selected = -1;
		this.enabled = true;
		this.drawFrame = true;
		this.captions = null;
		this.autoCenter = true;
		this.labels = items;
		// configure() sets cellWidth to 35, so the caller's width is assigned after it, and
		// captions are wrapped only once that width is in place.
		this.configure((this.labels == null) ? 0 : this.labels.length, x, y, visibleRows, columns);
		this.cellWidth = cellWidth;
		if (caption != null) {
			this.captions = GameState.wrapText(caption, this.getGridWidth());
		}
		this.reset();
		this.activate();
	}

	public GridView(final Image[] icons, final int x, final int y, final int visibleRows, final int columns) {
		this.selected = -1;
		this.enabled = true;
		this.drawFrame = true;
		this.captions = null;
		this.autoCenter = true;
		this.icons = icons;
		this.configure(this.icons.length, x, y, visibleRows, columns);
	}

	public void centerHorizontally() {
		this.originX = (GameCanvas.screenWidth - this.getGridWidth()) / 2;
	}

	public void centerVertically() {
		this.originY = (GameCanvas.screenHeight - this.getGridHeight()) / 2;
	}

	public void setCellBounds(final int[] cellXs, final int[] cellYs, final int[] cellWidths, final int[] cellHeights) {
		this.cellXs = cellXs;
		this.cellYs = cellYs;
		this.cellWidths = cellWidths;
		this.cellHeights = cellHeights;
	}

	public int getGridWidth() {
		// Cells plus 8 px of border. For example, 3 columns of 35 px give 113.
		return this.cellWidth * this.columns + 8;
	}

	public int getGridHeight() {
		int n = 0;
		if (this.captions != null) {
			if (GameState.screenState == 101) {
				n = 26 * this.captions.length;
			} else {
				n = 16 * this.captions.length;
			}
		}
		// Each caption line takes 26 px in mode 101 and 16 px otherwise. 16 px of border is added.
		return this.cellHeight * this.visibleRows + n + 16;
	}

	private void configure(final int n, final int originX, final int originY, final int visibleRows,
			final int columns) {
		this.originX = originX;
		this.originY = originY;
		this.visibleRows = visibleRows;
		this.columns = columns;
		this.cellWidth = 35;
		if (GameState.screenState == 101) {
			this.cellHeight = 26;
		} else {
			this.cellHeight = 16;
		}
		this.itemCount = n;
		// Row count rounds up: 7 items in 3 columns give 7 / 3 = 2, and 2 * 3 < 7 adds a third
		// row. columns must be nonzero.
		this.totalRows = this.itemCount / this.columns;
		if (this.totalRows * this.columns < this.itemCount) {
			++this.totalRows;
		}
	}

	public void reset() {
		this.scrollRow = 0;
		this.selected = 0;
	}

	/**
	 * Codes sent to the owner here are 0 for the action key with the selected index, -1 for the
	 * left edge and -2 for the right edge.
	 */
	public final void fire(final int n, final int n2) {
		X.startGameDisplay.onMenuAction(this, n, n2);
	}

	/**
	 * Only the current grid draws its selection frame, so activating another grid drops the
	 * highlight here.
	 */
	public void activate() {
		GridView.current = this;
		this.setVisible(true);
	}

	public void setVisible(final boolean visible) {
		// Centering is redone on every visibility change, so later changes to cellWidth or columns
		// are picked up.
		if (this.autoCenter) {
			this.centerHorizontally();
		}
		this.visible = visible;
	}

	public boolean isActive() {
		return GridView.current == this;
	}

	// Maps a cell's color code to the RGB value of its marker dot
	public int getStateColor(final int n) {
		switch (n) {
		case 1: {
			return 3440418;
		}
		case 2: {
			return 255;
		}
		case 3: {
			return 16776960;
		}
		case 4: {
			return 12453639;
		}
		// Code 0 and unknown codes land here, and paint treats this value as "no marker".
		default: {
			return 16777215;
		}
		}
	}

	public void paint(final Graphics graphics) {
		if (!this.visible) {
			return;
		}
		// Advances 70 per frame and wraps past 10000. Taken mod 255, it drives the blinking red
		// and green of the selection frame.
		this.blinkTick += 70;
		if (this.blinkTick > 10000) {
			this.blinkTick = 0;
		}
		int n = 0;
		if (this.captions == null) {
			n = 0;
		} else {
			n = this.captions.length * 16 + 2;
		}
		if (this.drawFrame) {
			int n2 = 0;
			if (this.visibleRows == 0 || this.columns == 0 || this.labels == null) {
				n2 = 6;
			} else {
				n2 = 8;
			}
			if (GameState.screenState == 104 || GameState.screenState == 101) {
				final int width = GameState.cachedImage.getWidth();
				for (int i = 0; i < 4; ++i) {
					// Four logo strips 26 px apart fill a 104 px block centered on the screen,
					// ignoring originX and originY.
					graphics.drawImage(GameState.cachedImage, (GameCanvas.screenWidth - width) / 2,
							(GameCanvas.screenHeight - 104) / 2 + 26 * i + 47, 20);
				}
			} else {
				X.startGameDisplay.drawFrame(graphics, this.originX - 1, this.originY - 1,
						this.cellWidth * this.columns + 14, this.cellHeight * this.visibleRows + n2 + n + 8, false);
			}
		}
		if (this.captions != null) {
			for (int length = this.captions.length, j = 0; j < length; ++j) {
				// The caption is drawn in black 1 px lower, then in captionColor, which gives a
				// drop shadow.
				graphics.setColor(0);
				graphics.drawString(this.captions[j], this.originX + 8, this.originY + j * 16 + 5, 20);
				graphics.setColor(this.captionColor);
				graphics.drawString(this.captions[j], this.originX + 8, this.originY + j * 16 + 4, 20);
			}
		}
		if (this.clipToBounds) {
			graphics.setClip(this.originX + 3, this.originY + 3, this.getGridWidth() - 6, this.getGridHeight() - 6);
		}
		int n3 = 0;
		int n4 = 0;
		int n5 = 0;
		// Only the visible window of rows is drawn. The cell index is row * columns + column, so
		// row 2, column 1 with 3 columns is 7.
		for (int k = this.scrollRow; k < this.scrollRow + this.visibleRows; ++k) {
			for (int l = 0; l < this.columns; ++l) {
				final int n6 = this.originX + this.cellWidth * l + n3;
				final int n7 = this.originY + this.cellHeight * (k - this.scrollRow) + n3;
				final int n8 = k * this.columns + l;
				int stateColor = -1;
				// Cells past the icon array are skipped, so a short last row leaves blanks.
				if (this.icons != null && n8 < this.icons.length) {
					if (this.colorCodes != null) {
						stateColor = this.getStateColor(this.colorCodes[n8]);
					}
					if (this.cellXs == null) {
						graphics.setColor(3473408);
						// The background is cellGap smaller than the cell, which keeps
						// neighbouring cells apart.
						graphics.fillRect(n6 + n3 + 7, n7 + n - this.scrollOffset + 8, this.cellWidth - this.cellGap,
								this.cellHeight - this.cellGap);
						if (this.icons[n8] != null) {
							X.startGameDisplay.drawImageAt(graphics, this.icons[n8],
									n6 + n3 + (this.cellWidth - this.icons[n8].getWidth() - 1) / 2 + 7,
									n7 + n - this.scrollOffset + (this.cellHeight - this.icons[n8].getHeight() - 1) / 2
											+ 8);
							graphics.setColor(stateColor);
							// Excludes -1 (no color codes) and the default value, so only codes 1
							// to 4 get a dot.
							if (stateColor > 0 && stateColor != 16777215) {
								graphics.fillRect(
										n6 + n3 + 8 + (this.cellWidth - this.icons[n8].getWidth() - 1) / 2,
										n7 + n - this.scrollOffset + 10
												+ (this.cellHeight - this.icons[n8].getHeight() - 1) / 2,
										3, 3);
							}
						}
						if (this.selected == n8 && GridView.current == this) {
							if (this.blinkSelection) {
								graphics.setColor(this.blinkTick % 255, this.blinkTick % 255, 0);
							} else {
								graphics.setColor(16776960);
							}
							graphics.drawRoundRect(n6 + n3 + 6, n7 + n - this.scrollOffset + 7, this.cellWidth - 1,
									this.cellHeight - 1, 3, 3);
						}
					} else {
						// Explicit bounds are indexed by row k, so each array needs an entry for
						// every visible row.
						if (this.icons[n8] != null) {
							X.startGameDisplay.drawImageAt(graphics, this.icons[n8],
									this.cellXs[k] + (this.cellWidths[k] - this.icons[n8].getWidth() - 1) / 2 + 1,
									this.cellYs[k]
											+ (this.cellHeights[k] - this.icons[n8].getHeight()) / 2 + 1);
							graphics.setColor(stateColor);
							if (stateColor > 0 && stateColor != 16777215) {
								graphics.fillRect(
										this.cellXs[k] + (this.cellWidths[k] - this.icons[n8].getWidth() - 1) / 2 + 4,
										this.cellYs[k]
												+ (this.cellHeights[k] - this.icons[n8].getHeight()) / 2 + 6,
										3, 3);
							}
						}
						if (this.selected == n8 && GridView.current == this) {
							if (this.blinkSelection) {
								graphics.setColor(this.blinkTick % 255, this.blinkTick % 255, 0);
								graphics.drawRoundRect(this.cellXs[k] - 1, this.cellYs[k], this.cellWidths[k] + 2,
										this.cellHeights[k] + 2, 3, 3);
							} else {
								graphics.setColor(16776960);
							}
							graphics.drawRoundRect(this.cellXs[k], this.cellYs[k] + 1, this.cellWidths[k],
									this.cellHeights[k], 3, 3);
						}
					}
				}
				if (this.labels != null) {
					graphics.setColor(16777215);
					int n9 = 0;
					if (this.labelAlign == 1 && n8 < this.labels.length) {
						// Alignment 1 centers the label across the whole grid width, not within
						// its cell.
						n9 = (this.cellWidth * this.columns - GameCanvas.font.stringWidth(this.labels[n8])) / 2 - 5;
					}
					if (n8 < this.labels.length) {
						if (GameState.screenState == 104) {
							graphics.drawString(this.labels[n8], n6 + n3 + n9 + 8, n7 + n - this.scrollOffset + 6,
									20);
						} else {
							graphics.drawString(this.labels[n8], n6 + n3 + n9 + 8, n7 + n - this.scrollOffset + 10,
									20);
						}
					}
					if (this.selected == n8) {
						if (this.labelAlign == 1 && n8 < this.labels.length) {
							n9 = (this.cellWidth * this.columns - GameCanvas.font.stringWidth(this.labels[n8])) / 2
									- 5;
						}
						if (n8 < this.labels.length) {
							if (GameState.screenState == 104) {
								X.startGameDisplay.drawOutlinedString(graphics, this.labels[n8], n6 + n3 + n9 + 8,
										n7 + n - this.scrollOffset + 5, 0, 16776960);
							} else {
								X.startGameDisplay.drawOutlinedString(graphics, this.labels[n8], n6 + n3 + n9 + 8,
										n7 + n - this.scrollOffset + 9, 0, 16776960);
							}
						}
					}
				}
				// Hints share the cell index and are drawn 16 px above the cell.
				if (this.selected == k * this.columns + l && this.hints != null) {
					X.startGameDisplay.drawOutlinedString(graphics, this.hints[k * this.columns + l], n6, n7 + n - 16, 0,
							16777215);
				}
			}
		}
		// The full-screen clip is restored on every paint, even when clipToBounds is off.
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Returns -1 for an empty grid or when the selection lies past the last item, which can happen
	 * in a partial last row.
	 */
	public int getSelectedIndex() {
		if (this.itemCount <= 0) {
			return -1;
		}
		if (this.selected < this.itemCount) {
			return this.selected;
		}
		return -1;
	}

	// Moves the selection with arrow / numeric keys; at the edges it either wraps or notifies the owner
	public void handleKey(final int key) {
		if (!this.enabled) {
			return;
		}
		if (X.startGameDisplay.isExitKey(key) && (this.getSelectedIndex() >= 0 && this.getSelectedIndex() < this.itemCount)) {
			this.fire(0, this.getSelectedIndex());
		}
		switch (key) {
		case -1:
		case 50: {
			if (this.totalRows <= 1) {
				break;
			}
			// Scrolls up one row while the selection sits in the upper half of the window. For
			// example, with 4 visible rows this happens at offsets 0 to 2.
			if (this.scrollRow > 0 && this.selected / this.columns - this.scrollRow <= this.visibleRows / 2) {
				--this.scrollRow;
			}
			if (this.selected >= this.columns) {
				this.selected -= this.columns;
				break;
			}
			if (!this.wrapAround) {
				this.selected = this.itemCount - 1;
				if (this.visibleRows > this.totalRows) {
					this.scrollRow = 0;
					break;
				}
				this.scrollRow = this.totalRows - this.visibleRows;
				break;
			} else {
				break;
			}
		}
		case -3:
		case 52: {
			if (this.columns <= 1) {
				break;
			}
			if (this.selected == 0 && this.wrapAround) {
				this.fire(-1, 0);
			}
			if (this.selected >= 1) {
				--this.selected;
				// With wrapAround, leaving a row through its first column is undone and the owner
				// is told instead.
				if (this.wrapAround && this.selected % this.columns == this.columns - 1) {
					++this.selected;
					this.fire(-1, 0);
					break;
				}
				break;
			} else {
				if (!this.wrapAround) {
					// Without wrap, moving left from the first item jumps to the last item and
					// shows the last page.
					this.selected = this.itemCount - 1;
					this.scrollRow = Math.max(0, this.totalRows - this.visibleRows);
					break;
				}
				break;
			}
		}
		case -4:
		case 54: {
			if (this.columns <= 1) {
				break;
			}
			if (this.selected < this.totalRows * this.columns - 1) {
				++this.selected;
				if (this.wrapAround && this.selected % this.columns == 0) {
					--this.selected;
					this.fire(-2, 0);
					break;
				}
				break;
			} else {
				if (!this.wrapAround) {
					this.selected = 0;
					this.scrollRow = 0;
					break;
				}
				break;
			}
		}
		case -2:
		case 56: {
			if (this.totalRows <= 1) {
				break;
			}
			// Scrolls down only while rows remain below the window and the selection is at or past
			// its middle.
			if (this.totalRows - this.scrollRow > this.visibleRows
					&& this.selected / this.columns - this.scrollRow >= this.visibleRows / 2) {
				++this.scrollRow;
			}
			if (this.selected < (this.totalRows - 1) * this.columns) {
				this.selected += this.columns;
				break;
			}
			if (!this.wrapAround) {
				this.selected = 0;
				this.scrollRow = 0;
				break;
			}
			break;
		}
		}
	}

	public void animate() {
		// Slides 3 px per call. Once a full cell height has passed, the offset becomes one row of
		// scroll. With 16 px cells that takes 6 calls.
		if (this.clipToBounds && this.scrollRow < this.totalRows - this.visibleRows) {
			this.scrollOffset += 3;
			if (this.scrollOffset >= this.cellHeight) {
				this.scrollOffset = 0;
				++this.scrollRow;
				this.slideOffset = 0;
			}
		}
	}
}
