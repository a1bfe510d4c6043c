import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen volume editor that changes game.volume as keys are pressed. savedVolume keeps
 * the level to restore on cancel.
 */
public final class VolumeControl
{
	GameCanvas game;

	private byte savedVolume;

	private int startX;

	private int barWidth;

	private int barGap;

	public VolumeControl(GameCanvas game)
	{
		super();

		this.game = game;

		// Bars sit 8 pixels apart (barWidth + 4). Ten bars span 78 pixels, so startX is (176 - 78)
		// >> 1 = 49.
		this.barWidth = 4;
		// barGap is the height step, not a horizontal gap. Bar i is (i + 2) * 8 tall, from 16 to
		// 88 pixels, and every bar ends at y 156.
		this.barGap = 8;
		// Center the ten bars horizontally on the 176-pixel screen
		this.startX = (176 - ((this.barWidth + 4) * 10 - 2) >> 1);
	}

	/**
	 * Call this on entry so cancel can undo the edits.
	 */
	public void saveVolume()
	{
		this.savedVolume = this.game.volume;
	}

	public int update()
	{
		return -1;
	}

	public void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);

		g.setColor(11570518);

		for (int i = 0; i < 10; i++)
		{
			if (i < this.game.volume)
			{
				g.fillRect(this.startX + i * (this.barWidth + 4), 156 - (i + 2) * this.barGap, this.barWidth, (i + 2) * this.barGap);
			}

			// Every bar gets a bottom and right outline one pixel out, filled or not.
			g.drawLine(this.startX + i * (this.barWidth + 4) + 1, 157, this.startX + i * (this.barWidth + 4) + this.barWidth + 1, 157);

			g.drawLine(this.startX + i * (this.barWidth + 4) + this.barWidth + 1, 156 - (i + 2) * this.barGap + 2, this.startX + i * (this.barWidth + 4) + this.barWidth + 1, 157);
		}

		g.setClip(0, 0, 176, 208);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		g.setColor(16777215);
		g.drawString(GameConstants.MENU_LABELS[1], 8, 200, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(GameConstants.MENU_LABELS[2], 168, 200, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public void handleKey()
	{
		switch (GameCanvas.key)
		{
			case GameConstants.KEY_SOFT_LEFT:
				// A level of zero turns the music off and resets musicPhase.
				if (this.game.volume > 0)
				{
					this.game.musicOn = true;
				}
				else
				{
					this.game.musicOn = false;
					this.game.musicPhase = 0;
				}
				if (this.game.music != null)
				{
					this.game.music.setLevel(this.game.volume);
				}

				// Persists the level as a single byte in record 1.
				GameCanvas.saveData.saveRecord(1, new byte[] { this.game.volume });

				this.game.nextState = 3;
				break;

			case GameConstants.KEY_BACK:
				// Restores the snapshot without writing it to storage.
				this.game.volume = this.savedVolume;

				this.game.nextState = 3;
				break;

			case GameConstants.KEY_LEFT:
				if (this.game.volume > 0)
					this.game.volume = (byte)(this.game.volume - 1);
				break;

			case GameConstants.KEY_RIGHT:
				// The level is kept within 0..10, one step a bar.
				if (this.game.volume < 10)
					this.game.volume = (byte)(this.game.volume + 1);
				break;
		}
	}
}
