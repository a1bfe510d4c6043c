import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation data and images for a level's sprite types, one set per type. A type's sprite is
 * named by SPRITE_NAMES at the index where SPRITE_TYPES holds the type, and its data comes from
 * that name plus ".spr", its image from that name plus ".png".
 * <p>
 * A .spr file holds little-endian 16-bit values: the frame count, then per frame the image window
 * (x, y, width, height), the drawing offset from the sprite position (x, y), the hit box (x, y,
 * width, height) and the attack box (x, y, width, height); then the animation count, and per
 * animation its id, frame delay, frame count and that many frame ids. A frame of width 0 draws
 * nothing.
 */
public final class TileMap
{
	private short[] types;

	private Image[] images;

	// Six values per frame: image x, image y, width, height, offset x, offset y
	private short[][] frameRects;

	private short[][] animIds;

	public short[][] frameDelays;
	public short[][] frameCounts;
	public short[][][] stateFrames;

	public short[][] hitX;
	public short[][] hitY;
	public short[][] hitWidth;
	public short[][] hitHeight;

	public short[][] attackX;
	public short[][] attackY;
	public short[][] attackWidth;
	public short[][] attackHeight;

	private byte[] data;
	private int pos;

	/**
	 * The first count entries of typeList are the distinct types.
	 */
	public TileMap(int count, short[] typeList)
	{
		this.types = new short[count];
		this.images = new Image[count];
		this.frameRects = new short[count][];
		this.animIds = new short[count][];
		this.frameDelays = new short[count][];
		this.frameCounts = new short[count][];
		this.stateFrames = new short[count][][];
		this.hitX = new short[count][];
		this.hitY = new short[count][];
		this.hitWidth = new short[count][];
		this.hitHeight = new short[count][];
		this.attackX = new short[count][];
		this.attackY = new short[count][];
		this.attackWidth = new short[count][];
		this.attackHeight = new short[count][];

		for (int set = 0; set < count; set++)
		{
			this.types[set] = typeList[set];

			String name = null;
			for (int i = 0; i < GameConstants.SPRITE_TYPES.length; i++)
			{
				if (GameConstants.SPRITE_TYPES[i] == typeList[set])
				{
					name = GameConstants.SPRITE_NAMES[i];
				}
			}

			try
			{
				this.images[set] = Image.createImage("/" + name + ".png");
				readSet(set, name);
			}
			catch (IOException e)
			{
				System.out.println(name + ".spr not exist!");
			}
		}
		this.data = null;
	}

	private void readSet(int set, String name) throws IOException
	{
		// Read as LevelLoader reads: one pass measures the size, the second fills the buffer.
		InputStream stream = getClass().getResourceAsStream("/" + name + ".spr");
		int size = 0;
		while (stream.read() != -1)
		{
			size++;
		}
		stream.close();

		stream = getClass().getResourceAsStream("/" + name + ".spr");
		this.data = new byte[size];
		new DataInputStream(stream).readFully(this.data, 0, size);
		stream.close();
		this.pos = 0;

		int frames = readShort();
		this.frameRects[set] = new short[frames * 6];
		this.hitX[set] = new short[frames];
		this.hitY[set] = new short[frames];
		this.hitWidth[set] = new short[frames];
		this.hitHeight[set] = new short[frames];
		this.attackX[set] = new short[frames];
		this.attackY[set] = new short[frames];
		this.attackWidth[set] = new short[frames];
		this.attackHeight[set] = new short[frames];
		for (int f = 0; f < frames; f++)
		{
			for (int k = 0; k < 6; k++)
			{
				this.frameRects[set][f * 6 + k] = readShort();
			}
			this.hitX[set][f] = readShort();
			this.hitY[set][f] = readShort();
			this.hitWidth[set][f] = readShort();
			this.hitHeight[set][f] = readShort();
			this.attackX[set][f] = readShort();
			this.attackY[set][f] = readShort();
			this.attackWidth[set][f] = readShort();
			this.attackHeight[set][f] = readShort();
		}

		int anims = readShort();
		this.animIds[set] = new short[anims];
		this.frameDelays[set] = new short[anims];
		this.frameCounts[set] = new short[anims];
		this.stateFrames[set] = new short[anims][];
		for (int a = 0; a < anims; a++)
		{
			this.animIds[set][a] = readShort();
			this.frameDelays[set][a] = readShort();
			this.frameCounts[set][a] = readShort();
			this.stateFrames[set][a] = new short[this.frameCounts[set][a]];
			for (int i = 0; i < this.frameCounts[set][a]; i++)
			{
				this.stateFrames[set][a][i] = readShort();
			}
		}
	}

	// Little-endian 16-bit value, as LevelLoader reads them
	private short readShort()
	{
		return (short)((this.data[this.pos++] & 0xFF) + ((this.data[this.pos++] & 0xFF) << 8));
	}

	public int getSetIndex(short type)
	{
		for (int set = 0; set < this.types.length; set++)
		{
			if (this.types[set] == type)
			{
				return set;
			}
		}
		return 0;
	}

	/**
	 * An animation id the set does not hold gives its first animation.
	 */
	public int getStateIndex(int set, int animId)
	{
		for (int state = 0; state < this.animIds[set].length; state++)
		{
			if (this.animIds[set][state] == animId)
			{
				return state;
			}
		}
		return 0;
	}

	/**
	 * Draws frame frameIndex of the animation so that the sprite position lands at (x, y). The clip
	 * is left on the frame.
	 */
	public void drawFrame(Graphics g, int x, int y, int set, int state, int frameIndex)
	{
		int f = this.stateFrames[set][state][frameIndex] * 6;
		if (this.frameRects[set][f + 2] == 0)
		{
			return;
		}
		x += this.frameRects[set][f + 4];
		y += this.frameRects[set][f + 5];
		g.setClip(x, y, this.frameRects[set][f + 2], this.frameRects[set][f + 3]);
		g.drawImage(this.images[set], x - this.frameRects[set][f], y - this.frameRects[set][f + 1], Graphics.TOP | Graphics.LEFT);
	}

	public void release()
	{
		this.images = null;
		this.frameRects = null;
		this.stateFrames = null;
	}
}
