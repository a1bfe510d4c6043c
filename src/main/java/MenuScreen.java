/*
 * Runs the main menu in two layouts chosen by GameCanvas.gameStarted. Before a game starts it is a
 * title screen whose six items are stepped through with left and right; afterwards it is a list of
 * four rows stepped through with up and down. selectedItem, counted from 1, is the only field that
 * changes: handleInput moves it with wrap-around and, on the left soft key, turns it into a value
 * in game.nextState, and paint reads it to choose what to draw. Both layouts cut item labels from
 * one image strip split into nine equal-height bands, clipping to one band at a time.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

    /**
     * The canvas shared with the rest of the game: paint fills its image fields, and update and
     * handleInput write its music and state fields.
     */
    GameCanvas game;

    /**
     * Maps title item selectedItem - 1 to a band of the label strip. Entries 3 and 4 are swapped,
     * so item 4 shows band 4 and item 5 shows band 3. Its length, 6, is the title item count used
     * for wrap-around.
     */
    private int[] frameOrder = { 0, 1, 2, 4, 3, 5 };

    /**
     * Band of the label strip for each of the four in-game rows; row 0, for example, uses band 6.
     * Its length, 4, is the in-game row count used for up/down wrap-around.
     */
    private int[] itemOffsets = { 6, 2, 4, 8 };

    /**
     * Used only as a width that places the two title arrows on either side of the centre: ((176 -
     * 64) >> 1) - 15 = 41 and ((176 + 64) >> 1) + 5 = 125.
     */
    private int fontSize = 64;

    /**
     * Counts from 1: it runs from 1 to 6 on the title screen and from 1 to 4 in game, and starts
     * at 1.
     */
    public byte selectedItem;

    public MenuScreen(GameCanvas game) {
        this.game = game;
        selectedItem = 1;
    }

    public void onHide() {
    }

    public void onShow() {
    }

    public int update() {
        // Restarts the music and sets musicPhase to 0 only when the music is on, the phase
        // is 1 and nextState is 3. The method always returns -1.
        if (game.musicOn && game.musicPhase == 1 && game.nextState == 3) {
            if (game.music != null) {
                game.music.reset();
                game.music.start();
            }
            game.musicPhase = 0;
        }
        return -1;
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        // gameStarted is static on GameCanvas and is checked on every paint, so the same
        // selectedItem is read against six title items or four menu rows.
        if (!GameCanvas.gameStarted) {
            // Draw title screen
            if (game.titleImage == null) {
                game.titleImage = game.imageCache.load(GameConstants.TITLE_IMAGE_KEY);
            }
            if (game.textImage == null) {
                game.textImage = game.imageCache.load("wenzi_01");
            }

            g.drawImage(game.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            g.setClip((176 - game.textImage.getWidth()) >> 1, 167,
                    game.textImage.getWidth(),
                    game.textImage.getHeight() / 9);
            // With 142 + 25 = 167 at the clip top, the strip is shifted up by band * bandHeight.
            // For band 2 with 20-pixel bands, the strip is drawn at 127, which puts band 2's top
            // at 167 inside the clip.
            g.drawImage(game.textImage,
                    (176 - game.textImage.getWidth()) >> 1,
                    142 - frameOrder[selectedItem - 1]
                            * (game.textImage.getHeight() / 9) + 25,
                    0);

            game.paintArrow(g, ((176 - fontSize) >> 1) - 15, 169, 0);
            game.paintArrow(g, ((176 + fontSize) >> 1) + 5, 169, 1);

        } else {
            // Draw game menu
            if (game.backgroundImage == null) {
                game.backgroundImage = game.imageCache.load(GameConstants.BACKGROUND_IMAGE_KEY);
            }
            if (game.textImage == null) {
                game.textImage = game.imageCache.load("wenzi_01");
            }

            g.drawImage(game.backgroundImage,
                    (176 - game.backgroundImage.getWidth()) >> 1,
                    (208 - game.backgroundImage.getHeight()) >> 1,
                    Graphics.TOP | Graphics.LEFT);

            // The icon follows selectedItem down the 23-pixel rows, two pixels above each row's
            // top: item 1 at y 55, item 4 at 124.
            g.drawImage(game.iconImage, 38,
                    57 + 23 * (selectedItem - 1) - 2,
                    0);

            for (int i = 0; i < 4; i++) {
                // Each row gets its own one-band clip at 57 + 23 * i, and the strip is shifted up
                // by that row's band so only that band shows there.
                g.setClip((176 - game.textImage.getWidth()) >> 1,
                        57 + 23 * i,
                        game.textImage.getWidth(),
                        game.textImage.getHeight() / 9);
                g.drawImage(game.textImage,
                        (176 - game.textImage.getWidth()) >> 1,
                        57 + 23 * i
                                - itemOffsets[i] * (game.textImage.getHeight() / 9),
                        0);
            }
        }

        // Reset clip and draw soft key labels
        g.setClip(0, 0, 176, 208);
        // MENU_LABELS[1] and MENU_LABELS[2] label the left and right soft keys.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xFFFFFF);
        g.drawString(GameConstants.MENU_LABELS[1], 8, 195,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(GameConstants.MENU_LABELS[2], 168, 195,
                Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void handleInput() {
        // Keys not listed here change nothing. Direction keys act only in the layout they belong
        // to: left and right on the title screen, up and down in game.
        switch (GameCanvas.key) {
            case GameConstants.KEY_SOFT_LEFT: {
                if (!GameCanvas.gameStarted) {
                    // On the title screen, items 1 to 6 set nextState to 4, 4 (after a save
                    // check), 5, 6, 9 and 8.
                    switch (selectedItem) {
                        case 1:
                            game.nextState = 4;
                            break;
                        case 2:
                            // Item 2 goes ahead only when saveData record 2 is non-null; otherwise
                            // the key sets nothing.
                            if (GameCanvas.saveData.readRecord(2) != null) {
                                // The first item also sets nextState to 4, so loadSavedGame is what
                                // marks this path.
                                game.loadSavedGame = 1;
                                game.nextState = 4;
                            }
                            break;
                        case 3:
                            game.nextState = 5;
                            break;
                        case 4:
                            game.nextState = 6;
                            break;
                        case 5:
                            game.nextState = 9;
                            break;
                        case 6:
                            game.nextState = 8;
                            break;
                    }
                } else {
                    switch (selectedItem) {
                        case 1:
                            game.nextState = 4;
                            break;
                        case 2:
                            game.nextState = 5;
                            break;
                        case 3:
                            game.nextState = 6;
                            break;
                        case 4:
                            // Only in-game item 4 writes fallbackState, copying game.state into it
                            // before nextState becomes 7.
                            game.fallbackState = game.state;
                            game.nextState = 7;
                            break;
                    }
                }
                break;
            }
            case GameConstants.KEY_UP: {
                if (GameCanvas.gameStarted) {
                    // Up from row 1 wraps to the last row, 4; down from 4 wraps back to 1.
                    if (selectedItem > 1) {
                        selectedItem--;
                    } else {
                        selectedItem = (byte) itemOffsets.length;
                    }
                }
                break;
            }
            // Back ignores selectedItem and picks the next state from gameStarted alone.
            case GameConstants.KEY_BACK: {
                if (GameCanvas.gameStarted) {
                    this.game.nextState = 4;
                } else {
                    this.game.nextState = 2;
                }
                break;
            }
            case GameConstants.KEY_LEFT: {
                if (!GameCanvas.gameStarted) {
                    // Left from item 1 wraps to item 6, and right from 6 wraps back to 1.
                    if (selectedItem > 1) {
                        selectedItem--;
                    } else {
                        selectedItem = (byte) frameOrder.length;
                    }
                }
                break;
            }
            case GameConstants.KEY_RIGHT: {
                if (!GameCanvas.gameStarted) {
                    if (selectedItem < frameOrder.length) {
                        selectedItem++;
                    } else {
                        selectedItem = 1;
                    }
                }
                break;
            }
            case GameConstants.KEY_DOWN: {
                if (GameCanvas.gameStarted) {
                    if (selectedItem < itemOffsets.length) {
                        selectedItem++;
                    } else {
                        selectedItem = 1;
                    }
                }
                break;
            }
        }
    }
}
