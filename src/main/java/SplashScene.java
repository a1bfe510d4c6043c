import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Help screen. It shows GameConstants.INTRO_TEXT a page at a time; the direction keys turn the
 * pages and BACK returns to the menu.
 */
public final class SplashScene {
  GameCanvas owner;

  private TextLayout layout;

  int page;

  public SplashScene(GameCanvas owner) {
    this.owner = owner;
  }

  public void init() {
    // Small text, and the bottom 20 pixels are left to the soft-key label.
    layout = new TextLayout();
    layout.setFontSize(Font.SIZE_SMALL);
    layout.setSize(176, 188);
    layout.setText(GameConstants.INTRO_TEXT);
    page = 0;
  }

  public int update() {
    return -1;
  }

  public void paint(Graphics g) {
    g.setClip(0, 0, 176, 208);
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    layout.drawPage(g, 0, 0, 16777215, page);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setColor(16777215);
    g.drawString(GameConstants.MENU_LABELS[2], 168, 200, Graphics.BOTTOM | Graphics.RIGHT);
  }

  public void handleKeys() {
    switch (GameCanvas.key) {
      case GameConstants.KEY_UP:
      case GameConstants.KEY_LEFT:
        if (page > 0) {
          page--;
        }
        break;
      case GameConstants.KEY_RIGHT:
      case GameConstants.KEY_DOWN:
        if (page < layout.getPageCount() - 1) {
          page++;
        }
        break;
      case GameConstants.KEY_BACK:
        owner.nextState = 3;
        break;
    }
  }
}
