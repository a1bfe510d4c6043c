/*
 * Loads a level resource whole into memory and parses it as little-endian binary: map size in
 * pixels, cell size, a flag word, a table of 32-byte strings and a tile count. The flag bits
 * choose which sections follow: the low four bits each add one layer of 16-bit cells, bit 5 adds a
 * byte tile grid and bit 4 adds placed sprites. The sprite section also gathers the distinct
 * sprite types, builds a TileMap from them and attaches every sprite to it. The byte buffer is
 * dropped after parsing. The grids are then read through getCell, getTile and setTile.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class LevelLoader
{
	private byte[] data;

	private int pos;

	private int fileSize;

	private InputStream stream;

	private short flags;

	private short[][][] cellData;

	private int[] tempIntsA;
	private int[] tempIntsB;

	private byte[][] tiles;

	private String[] names;

	public int cols;
	public int rows;
	public int cellW;
	public int cellH;
	public short tileCount;
	public int layerCount;
	/**
	 * After parsing, one more than the highest sprite layer.
	 */
	public int maxZ;
	public int stringCount;
	public String[] strings;
	public int[] layerCols;
	public int[] layerRows;
	public int spriteCount;
	public AnimatedSprite[] sprites;
	/**
	 * Stays -1 unless a sprite of type 0 is read; the last such sprite wins.
	 */
	public int rootIndex = -1;
	public int spriteFlag;
	private TileMap map;

	public LevelLoader(String levelName)
	{
		super();

		try
		{
			// First pass only measures the resource size
			this.stream = getClass().getResourceAsStream(levelName + ".sce");
			this.fileSize = 0;
			while (this.stream.read() != -1)
			{
				this.fileSize++;
			}
			this.stream.close();

			this.stream = getClass().getResourceAsStream(levelName + ".sce");
			this.data = new byte[this.fileSize];
			// A stream may hand out fewer bytes than asked in one read, so the buffer is read whole.
			new DataInputStream(this.stream).readFully(this.data, 0, this.fileSize);
			this.stream.close();
		}
		catch (Exception e)
		{
			System.out.println(levelName + ".sce not exist!");
			// A missing resource gives a null stream and lands here too. On failure the loader keeps
			// its defaults: counts stay 0 and the arrays stay null.
			return;
		}

		this.pos = 0;

		readHeader();

		// Only the parsed fields are kept once the header is read.
		this.data = null;
	}

	private byte readByte()
	{
		return this.data[this.pos++];
	}

	// Little-endian 16-bit value
	private short readShort()
	{
		// Adding 256 and masking turns each signed byte into 0..255. Example: bytes 0x34, 0x12
		// give 0x1234, and byte -1 gives 255.
		return (short)((this.data[this.pos++] + 256 & 0xFF) + ((this.data[this.pos++] + 256 & 0xFF) << 8));
	}

	// Little-endian 32-bit value
	private int readInt()
	{
		return (this.data[this.pos++] + 256 & 0xFF) + ((this.data[this.pos++] + 256 & 0xFF) << 8) + ((this.data[this.pos++] + 256 & 0xFF) << 16) + ((this.data[this.pos++] + 256 & 0xFF) << 24);
	}

	// Fixed 32-byte, zero-terminated string field
	private String readString()
	{
		byte[] buf = new byte[32];
		int len;
		for (len = 0; len < 32; len++)
		{
			buf[len] = readByte();
			if (buf[len] == 0)
			{
				// Skips the rest of the field so each string takes 32 bytes. Example: a zero at
				// len 5 has consumed 6 bytes, and 26 more are skipped. With no zero, all 32 bytes
				// form the string.
				this.pos += 31 - len;
				break;
			}
		}

		return new String(buf, 0, len);
	}

	private void readHeader()
	{
		this.cols = readInt();
		this.rows = readInt();

		this.cellW = readByte();
		this.cellH = readByte();

		// Size is read in pixels and turned into cells, e.g. 320 / 16 = 20 columns.
		this.cols /= this.cellW;
		this.rows /= this.cellH;

		this.flags = readShort();
		this.layerCount = 0;

		// Each of the low four bits adds one layer, in bit order; flags 0x5 give two layers.
		if ((this.flags & 0x1) == 1)
		{
			this.layerCount += 1;
		}
		if ((this.flags & 0x2) == 2)
		{
			this.layerCount += 1;
		}
		if ((this.flags & 0x4) == 4)
		{
			this.layerCount += 1;
		}
		if ((this.flags & 0x8) == 8)
		{
			this.layerCount += 1;
		}

		this.stringCount = readInt();
		this.strings = new String[this.stringCount];
		for (int i = 0; i < this.stringCount; i++)
		{
			this.strings[i] = readString();
		}

		this.tileCount = readShort();

		if ((this.flags & 0xF) != 0)
		{
			this.cellData = new short[this.layerCount][][];
			this.tempIntsA = new int[this.layerCount];
			this.tempIntsB = new int[this.layerCount];

			this.layerCols = new int[this.layerCount];
			this.layerRows = new int[this.layerCount];

			for (int layer = 0; layer < this.layerCount; layer++)
			{
				this.layerCols[layer] = readInt();
				this.layerRows[layer] = readInt();

				// Cells are stored in the file row by row but kept as [column][row].
				this.cellData[layer] = new short[this.layerCols[layer]][this.layerRows[layer]];
				for (int i = 0; i < this.layerRows[layer]; i++)
				{
					for (int j = 0; j < this.layerCols[layer]; j++)
					{
						this.cellData[layer][j][i] = readShort();
					}
				}
			}
		}

		if ((this.flags & 0x20) == 32)
		{
			// The tile grid is also stored row by row and kept as [x][y].
			this.tiles = new byte[this.cols][this.rows];
			for (int i = 0; i < this.rows; i++)
			{
				for (int j = 0; j < this.cols; j++)
				{
					this.tiles[j][i] = readByte();
				}
			}
		}

		if ((this.flags & 0x10) == 16)
		{
			readSprites();
		}
	}

	public void release()
	{
		this.strings = null;
		this.cellData = null;
		this.layerCols = null;
		this.layerRows = null;
		this.tempIntsA = null;
		this.tempIntsB = null;
		this.tiles = null;

		this.names = null;
		this.sprites = null;

		if (this.map != null)
		{
			this.map.release();
			this.map = null;
		}
	}

	/**
	 * Returns -1 when no layers were loaded or x or y is past that layer's size.
	 */
	public short getCell(int layer, int x, int y)
	{
		if (this.cellData == null)
		{
			return -1;
		}
		if ((x >= this.layerCols[layer]) || (y >= this.layerRows[layer]))
		{
			return -1;
		}
		return this.cellData[layer][x][y];
	}

	/**
	 * Returns 0 when there is no tile grid and 1 for positions past its edge.
	 */
	public byte getTile(int x, int y)
	{
		if (this.tiles == null)
		{
			return 0;
		}
		if ((x >= this.cols) || (y >= this.rows))
		{
			return 1;
		}
		return this.tiles[x][y];
	}

	/**
	 * Each record holds a type, x and y position, a state byte, three skipped bytes, a name field,
	 * then a counted list of typed parameters.
	 */
	private void readSprites()
	{
		int count = readInt();

		this.sprites = new AnimatedSprite[count];
		this.names = new String[count];

		int uniqueTypes = 0;
		short[] typeList = new short[count];

		this.maxZ = 0;
		this.spriteCount = 0;

		for (int i = 0; i < count; i++)
		{
			short type = readShort();
			int idx = 0;

			// Collect each distinct sprite type once
			if (uniqueTypes == 0)
			{
				typeList[uniqueTypes] = type;
				uniqueTypes++;
			}
			else
			{
				// Linear search: idx stops at the matching entry or at uniqueTypes when the type
				// is new.
				while (true)
				{
					if (type != typeList[idx])
					{
						idx++;
						if (idx != uniqueTypes)
						{
							continue;
						}
					}
					break;
				}
				if (idx == uniqueTypes)
				{
					typeList[uniqueTypes] = type;
					uniqueTypes++;
				}
			}

			this.sprites[this.spriteCount] = new AnimatedSprite(type);

			this.sprites[this.spriteCount].posX = readInt();
			this.sprites[this.spriteCount].posY = readInt();
			this.sprites[this.spriteCount].state = readByte();

			this.pos += 3;

			this.names[this.spriteCount] = readString();

			int paramCount = readInt();

			for (int j = 0; j < paramCount; j++)
			{
				// The value type is used only to size the skip for unhandled parameter ids.
				int valueType = readShort();

				int paramId = readShort();

				switch (paramId)
				{
					case -17497:

						this.sprites[this.spriteCount].eventIndex = readInt();
						break;

					case -5749:

						this.sprites[this.spriteCount].pendingAnim = readInt();
						break;

					case 13195:

						this.sprites[this.spriteCount].speed = readInt();
						break;

					case 26659:

						this.sprites[this.spriteCount].layer = readInt();
						break;

					default:
						// Skip the value of an unhandled parameter by its type size
						switch (valueType)
						{
							case 3:
								this.pos += 32;
								break;

							case 2:
								this.pos += 4;
								break;

							case 1:
								this.pos += 2;
								break;

							case 0:
								this.pos += 1;
								break;
						}

						break;
				}
			}

			if (this.sprites[this.spriteCount].layer > this.maxZ)
			{
				this.maxZ = this.sprites[this.spriteCount].layer;
			}

			if (type == 0)
			{
				this.rootIndex = this.spriteCount;
				this.sprites[this.spriteCount].visible = true;
				this.sprites[this.spriteCount].state = -1;
			}

			this.sprites[this.spriteCount].animId = 0;

			this.spriteCount++;
		}

		// Turns the highest layer into a count, e.g. layers 0..2 give 3.
		this.maxZ += 1;

		// Only the first uniqueTypes entries of typeList are filled. Sprites are attached after
		// the map exists, because attach reads its tables.
		this.map = new TileMap(uniqueTypes, typeList);
		for (int i = 0; i < this.spriteCount; i++)
			this.sprites[i].attach(this.map);
	}

	/**
	 * Stores the low byte of val and ignores positions past the grid.
	 */
	public void setTile(int x, int y, int val)
	{
		if (this.tiles == null)
		{
			return;
		}
		if ((x >= this.cols) || (y >= this.rows))
		{
			return;
		}
		this.tiles[x][y] = (byte)val;
	}
}
