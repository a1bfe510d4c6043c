/*
 * Shows the title screen for GameCanvas: it draws the title image and the first menu label, stops
 * music left in phase 1, and sends the left soft key to the menu with item 1 selected.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TitleScene {
  GameCanvas owner;

  public TitleScene(GameCanvas owner) {
    this.owner = owner;
  }

  public void initTitle() {
  }

  public int updateTitle() {
    // Runs every tick on the title, so phase 1 playback is stopped once and the phase is reset to
    // 0.
    if (owner.musicOn && owner.musicPhase == 1) {
      owner.music.stop();
      owner.musicPhase = 0;
    }
    return -1;
  }

  public void paintTitle(Graphics g) {
    g.setClip(0, 0, 176, 208);
    if (owner.titleImage == null) {
      owner.titleImage = owner.imageCache.load(GameConstants.TITLE_IMAGE_KEY);
    }
    g.drawImage(owner.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    // Clearing the game over image makes initGameOver load it again the next time.
    if (owner.gameOverImage != null) {
      owner.gameOverImage = null;
    }
    g.setClip(0, 0, 176, 208);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setColor(16777215);
    g.drawString(GameConstants.MENU_LABELS[0], 8, 195, Graphics.BOTTOM | Graphics.LEFT);
  }

  public void keyTitle() {
    if (GameCanvas.key == GameConstants.KEY_SOFT_LEFT) {
      owner.menuScene.selectedItem = 1;
      owner.nextState = 3;
    }
  }
}
