/*
 * A scrollable grid menu for a MIDP canvas that shows text labels or icons in cells, keeps a
 * selected item index and a first visible row, and reports selections and edge moves to
 * X.startGameDisplay through fire. Both constructors call configure, which sets the cell size from
 * GameState.screenState and the row count from the item count. The text constructor also wraps the
 * caption, resets the selection and activates the grid. The static current field marks the grid
 * whose icon cells get the selection outline. paint draws the frame, caption and visible rows,
 * handleKey moves the selection and scroll row, and animate slides the rows upward while clipping
 * is on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GridView {
	public int slideOffset;
	public String[] captions = null;
	public boolean wrapAround;
	public boolean  blinkSelection;
	public int captionColor = 0x727272;
	/**
	 * Shared by all grids: activate sets it, and isActive and paint compare against it.
	 */
	public static GridView current;
	public String[] hints;
	/**
	 * paint adds 70 per frame and wraps past 10000, and blinkTick % 255 gives the red and green of
	 * a blinking outline.
	 */
	public int blinkTick;
	/**
	 * Indexed by item index and turned into a marker colour by getStateColor.
	 */
	public byte[] colorCodes;
	public int itemCount;
	/**
	 * Item rows rounded up, so a partly filled last row counts as a full row.
	 */
	public int totalRows;
	/**
	 * Pixel shift subtracted from every cell's y in paint and advanced by animate.
	 */
	public int scrollOffset;
	public int originX;
	public int originY;
	public int columns;
	public int visibleRows;
	public int cellWidth;
	public int cellHeight;
	public String[] labels;
	public Image[] icons;
	/**
	 * First item row drawn at the top of the grid.
	 */
	public int scrollRow;
	public int cellGap = 2;
	/**
	 * Stays -1 until reset sets it to 0.
	 */
	public int selected;
	public boolean enabled;
	public boolean drawFrame;
	public boolean autoCenter;
	public boolean visible;
	public boolean clipToBounds;
	public byte labelAlign;
	/**
	 * When set, icon cells are placed from these arrays instead of from originX, originY and the
	 * cell size.
	 */
	public int[] cellXs;
	public int[] cellYs;
	public int[] cellWidths;
	public int[] cellHeights;

	public GridView(final String caption, final String[] items, final int x, final int y,
			final int visibleRows, final int columns, final int cellWidth) {
		this.selected = -1;
		this.enabled = true;
		this.drawFrame = true;
		this.captions = null;
		this.autoCenter = true;
		this.labels = items;
		// A null item array gives zero items and zero rows.
		this.configure((this.labels == null) ? 0 : this.labels.length, x, y, visibleRows, columns);
		// Set after configure because configure writes a default of 35, and before wrapText so the
		// caption wraps to the requested width.
		this.cellWidth = cellWidth;
		if (caption != null) {
			this.captions = GameState.wrapText(caption, this.getGridWidth());
		}
		this.reset();
		this.activate();
	}

	/**
	 * Neither reset nor activate is called here, so selected stays -1 and the grid stays hidden
	 * until the caller does this.
	 */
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
		// Eight pixels of border are added, so three columns of 35 give 113.
		return this.cellWidth * this.columns + 8;
	}

	public int getGridHeight() {
		int captionHeight = 0;
		if (this.captions != null) {
			if (GameState.screenState == 101) {
				captionHeight = 26 * this.captions.length;
			} else {
				captionHeight = 16 * this.captions.length;
			}
		}
		// Caption lines take 26 pixels on screen state 101 and 16 otherwise, plus 16 pixels of
		// padding.
		return this.cellHeight * this.visibleRows + captionHeight + 16;
	}

	private void configure(final int itemCount, final int originX, final int originY, final int visibleRows,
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
		this.itemCount = itemCount;
		// Ceiling division, so columns must be non-zero: 7 items in 3 columns give 2, then the
		// check below raises it to 3.
		this.totalRows = this.itemCount / this.columns;
		if (this.totalRows * this.columns < this.itemCount) {
			++this.totalRows;
		}
	}

	public void reset() {
		this.scrollRow = 0;
		this.selected = 0;
	}

	public final void fire(final int code, final int index) {
		X.startGameDisplay.onMenuAction(this, code, index);
	}

	public void activate() {
		GridView.current = this;
		this.setVisible(true);
	}

	public void setVisible(final boolean visible) {
		// Recentring happens on both show and hide whenever autoCenter is on.
		if (this.autoCenter) {
			this.centerHorizontally();
		}
		this.visible = visible;
	}

	public boolean isActive() {
		return GridView.current == this;
	}

	// Maps a cell's color code to the RGB value of its marker dot
	public int getStateColor(final int colorCode) {
		switch (colorCode) {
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
		default: {
			// paint treats this default value as "no marker" and skips the dot.
			return 16777215;
		}
		}
	}

	public void paint(final Graphics graphics) {
		if (!this.visible) {
			return;
		}
		this.blinkTick += 70;
		if (this.blinkTick > 10000) {
			this.blinkTick = 0;
		}
		int captionHeight = 0;
		if (this.captions == null) {
			captionHeight = 0;
		} else {
			captionHeight = this.captions.length * 16 + 2;
		}
		if (this.drawFrame) {
			int padding = 0;
			// An empty grid gets a 6-pixel bottom pad instead of 8.
			if (this.visibleRows == 0 || this.columns == 0 || this.labels == null) {
				padding = 6;
			} else {
				padding = 8;
			}
			// On these two screens the frame is four copies of menuButtonImage stacked 26 pixels
			// apart and centred on the screen, ignoring originX and originY.
			if (GameState.screenState == 104 || GameState.screenState == 101) {
				final int width = GameState.menuButtonImage.getWidth();
				for (int i = 0; i < 4; ++i) {
					graphics.drawImage(GameState.menuButtonImage, (GameCanvas.screenWidth - width) / 2,
							(GameCanvas.screenHeight - 104) / 2 + 26 * i + 47, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				X.startGameDisplay.drawFrame(graphics, this.originX - 1, this.originY - 1,
						this.cellWidth * this.columns + 14,
						this.cellHeight * this.visibleRows + padding + captionHeight + 8, false);
			}
		}
		if (this.captions != null) {
			for (int line = 0; line < this.captions.length; ++line) {
				// Each caption line is drawn in black one pixel lower first, which gives a drop
				// shadow under the captionColor text.
				graphics.setColor(0);
				graphics.drawString(this.captions[line], this.originX + 8, this.originY + line * 16 + 5,
						Graphics.TOP | Graphics.LEFT);
				graphics.setColor(this.captionColor);
				graphics.drawString(this.captions[line], this.originX + 8, this.originY + line * 16 + 4,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		if (this.clipToBounds) {
			graphics.setClip(this.originX + 3, this.originY + 3, this.getGridWidth() - 6, this.getGridHeight() - 6);
		}
		for (int row = this.scrollRow; row < this.scrollRow + this.visibleRows; ++row) {
			for (int column = 0; column < this.columns; ++column) {
				final int cellX = this.originX + this.cellWidth * column;
				final int cellY = this.originY + this.cellHeight * (row - this.scrollRow);
				// Row-major index: row 2, column 1 in a 3-column grid is item 7.
				final int index = row * this.columns + column;
				int stateColor = -1;
				// Cells past the end of the icon array draw nothing.
				if (this.icons != null && index < this.icons.length) {
					if (this.colorCodes != null) {
						stateColor = this.getStateColor(this.colorCodes[index]);
					}
					if (this.cellXs == null) {
						graphics.setColor(3473408);
						// The background is shrunk by cellGap so neighbouring cells stay apart.
						graphics.fillRect(cellX + 7, cellY + captionHeight - this.scrollOffset + 8,
								this.cellWidth - this.cellGap, this.cellHeight - this.cellGap);
						if (this.icons[index] != null) {
							// Centres the icon in the cell: a 16-pixel icon in a 35-pixel cell
							// gets (35-16-1)/2 = 9, plus the 7-pixel inset.
							X.startGameDisplay.drawImageAt(graphics, this.icons[index],
									cellX + (this.cellWidth - this.icons[index].getWidth() - 1) / 2 + 7,
									cellY + captionHeight - this.scrollOffset
											+ (this.cellHeight - this.icons[index].getHeight() - 1) / 2 + 8);
							graphics.setColor(stateColor);
							if (stateColor > 0 && stateColor != 16777215) {
								graphics.fillRect(
										cellX + 8 + (this.cellWidth - this.icons[index].getWidth() - 1) / 2,
										cellY + captionHeight - this.scrollOffset + 10
												+ (this.cellHeight - this.icons[index].getHeight() - 1) / 2,
										3, 3);
							}
						}
						// The outline is drawn only while this grid is the current one.
						if (this.selected == index && GridView.current == this) {
							if (this.blinkSelection) {
								graphics.setColor(this.blinkTick % 255, this.blinkTick % 255, 0);
							} else {
								graphics.setColor(16776960);
							}
							graphics.drawRoundRect(cellX + 6, cellY + captionHeight - this.scrollOffset + 7,
									this.cellWidth - 1, this.cellHeight - 1, 3, 3);
						}
					} else {
						// Explicit bounds are indexed by row, so each array needs an entry for
						// every visible row.
						if (this.icons[index] != null) {
							X.startGameDisplay.drawImageAt(graphics, this.icons[index],
									this.cellXs[row]
											+ (this.cellWidths[row] - this.icons[index].getWidth() - 1) / 2 + 1,
									this.cellYs[row]
											+ (this.cellHeights[row] - this.icons[index].getHeight()) / 2 + 1);
							graphics.setColor(stateColor);
							if (stateColor > 0 && stateColor != 16777215) {
								graphics.fillRect(
										this.cellXs[row]
												+ (this.cellWidths[row] - this.icons[index].getWidth() - 1) / 2 + 4,
										this.cellYs[row]
												+ (this.cellHeights[row] - this.icons[index].getHeight()) / 2 + 6,
										3, 3);
							}
						}
						if (this.selected == index && GridView.current == this) {
							if (this.blinkSelection) {
								graphics.setColor(this.blinkTick % 255, this.blinkTick % 255, 0);
								graphics.drawRoundRect(this.cellXs[row] - 1, this.cellYs[row],
										this.cellWidths[row] + 2, this.cellHeights[row] + 2, 3, 3);
							} else {
								graphics.setColor(16776960);
							}
							graphics.drawRoundRect(this.cellXs[row], this.cellYs[row] + 1, this.cellWidths[row],
									this.cellHeights[row], 3, 3);
						}
					}
				}
				if (this.labels != null) {
					graphics.setColor(16777215);
					int labelShift = 0;
					// Alignment 1 centres the label across the whole grid width, less 5 pixels.
					if (this.labelAlign == 1 && index < this.labels.length) {
						labelShift = (this.cellWidth * this.columns
								- GameCanvas.font.stringWidth(this.labels[index])) / 2 - 5;
					}
					if (index < this.labels.length) {
						if (GameState.screenState == 104) {
							graphics.drawString(this.labels[index], cellX + labelShift + 8,
									cellY + captionHeight - this.scrollOffset + 6, Graphics.TOP | Graphics.LEFT);
						} else {
							graphics.drawString(this.labels[index], cellX + labelShift + 8,
									cellY + captionHeight - this.scrollOffset + 10, Graphics.TOP | Graphics.LEFT);
						}
					}
					// The selected label is drawn again with an outline one pixel above the plain
					// copy.
					if (this.selected == index) {
						if (this.labelAlign == 1 && index < this.labels.length) {
							labelShift = (this.cellWidth * this.columns
									- GameCanvas.font.stringWidth(this.labels[index])) / 2 - 5;
						}
						if (index < this.labels.length) {
							if (GameState.screenState == 104) {
								X.startGameDisplay.drawOutlinedString(graphics, this.labels[index],
										cellX + labelShift + 8, cellY + captionHeight - this.scrollOffset + 5, 0,
										16776960);
							} else {
								X.startGameDisplay.drawOutlinedString(graphics, this.labels[index],
										cellX + labelShift + 8, cellY + captionHeight - this.scrollOffset + 9, 0,
										16776960);
							}
						}
					}
				}
				// Hints are indexed by item index, and the hint is drawn 16 pixels above the
				// caption-adjusted cell top.
				if (this.selected == index && this.hints != null) {
					X.startGameDisplay.drawOutlinedString(graphics, this.hints[index], cellX,
							cellY + captionHeight - 16, 0, 16777215);
				}
			}
		}
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public int getSelectedIndex() {
		// Returns -1 for an empty grid, or when the selection sits in an empty cell of the last
		// row.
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
		// Fires code 0 for the select key, then still runs the switch below for the same key.
		if (X.startGameDisplay.isSelectKey(key) && (this.getSelectedIndex() >= 0 && this.getSelectedIndex() < this.itemCount)) {
			this.fire(0, this.getSelectedIndex());
		}
		switch (key) {
		case -1:
		case Canvas.KEY_NUM2: {
			if (this.totalRows <= 1) {
				break;
			}
			// Scrolls up once the selected row is within half the visible rows of the top; with 4
			// visible rows, that is a distance of 2 or less.
			if (this.scrollRow > 0 && this.selected / this.columns - this.scrollRow <= this.visibleRows / 2) {
				--this.scrollRow;
			}
			if (this.selected >= this.columns) {
				this.selected -= this.columns;
				break;
			}
			// Without wrapAround, moving up from the first row jumps to the last item and scrolls
			// to the bottom. With wrapAround, the selection stays put.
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
		case Canvas.KEY_NUM4: {
			if (this.columns <= 1) {
				break;
			}
			// With wrapAround, pressing left on item 0 tells the owner with code -1.
			if (this.selected == 0 && this.wrapAround) {
				this.fire(-1, 0);
			}
			if (this.selected >= 1) {
				--this.selected;
				// With wrapAround, a move that leaves the row's left edge is undone and reported
				// as -1.
				if (this.wrapAround && this.selected % this.columns == this.columns - 1) {
					++this.selected;
					this.fire(-1, 0);
					break;
				}
				break;
			} else {
				if (!this.wrapAround) {
					this.selected = this.itemCount - 1;
					this.scrollRow = Math.max(0, this.totalRows - this.visibleRows);
					break;
				}
				break;
			}
		}
		case -4:
		case Canvas.KEY_NUM6: {
			if (this.columns <= 1) {
				break;
			}
			// The selection can reach empty cells of the last row: with 7 items in 3 columns it
			// can go up to 8.
			if (this.selected < this.totalRows * this.columns - 1) {
				++this.selected;
				// With wrapAround, a move that crosses into the next row is undone and reported as
				// -2.
				if (this.wrapAround && this.selected % this.columns == 0) {
					--this.selected;
					this.fire(-2, 0);
					break;
				}
				break;
			} else {
				// Without wrapAround, going past the last cell returns to item 0 and the top row.
				if (!this.wrapAround) {
					this.selected = 0;
					this.scrollRow = 0;
					break;
				}
				break;
			}
		}
		case -2:
		case Canvas.KEY_NUM8: {
			if (this.totalRows <= 1) {
				break;
			}
			// Scrolls down only when rows remain below the view and the selection is at or past
			// the middle of the visible rows.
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
		// Each call slides 3 pixels. After a full cell height, it advances scrollRow and clears
		// the offset. It stops once the last rows are in view.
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
