/*
 * Holds one placed sprite whose animation data (frame delays, frame counts, frame lists, hit and
 * attack rectangles) live in a shared TileMap as tables indexed by set and state. attach must run
 * before any other method that reads the map, because it fills setIndex and the cached frame
 * timing. update advances a tick counter from which the frame is derived, and setAnimation
 * switches state and restarts from frame zero. The box queries read the current frame's rectangle
 * relative to the sprite position.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite
{
	TileMap map;

	public int posX, posY;

	/**
	 * Row indexes into the map tables: setIndex comes from typeId, stateIndex from setIndex plus
	 * animId.
	 */
	private int setIndex, stateIndex;

	public byte state;
	public int speed, eventIndex, pendingAnim;
	public byte animState;
	public int layer;
	public byte flags;

	public byte frameTick;
	public short frameDelay;
	public int frameCount;
	public byte frameIndex;

	public int animId;

	// Reused buffer for box queries: x, y, width, height
	private int[] boxCoords;
	private int scratch;

	public short typeId;
	public boolean visible;
	private int spare;
	private int ownerIndex;

	public AnimatedSprite(short type)
	{
		this.typeId = type;
		this.state = 0;
		this.speed = 0;
		this.eventIndex = 0;
		this.pendingAnim = 0;
		this.frameTick = 0;
		this.frameIndex = 0;
		this.animState = 0;
		this.layer = 0;
		this.flags = 0;
		this.boxCoords = new int[4];
	}

	/**
	 * Drops the map reference, so attach is needed again before drawing or updating.
	 */
	public void release()
	{
		this.map = null;
		this.boxCoords = null;
	}

	public void attach(TileMap tileMap)
	{
		this.map = tileMap;
		this.setIndex = this.map.getSetIndex(this.typeId);
		this.stateIndex = this.map.getStateIndex(this.setIndex, this.animId);
		this.frameDelay = this.map.frameDelays[this.setIndex][this.stateIndex];
		this.frameCount = this.map.frameCounts[this.setIndex][this.stateIndex];
	}

	/**
	 * Tick and frame are reset so the new state plays from its first frame.
	 */
	public void setAnimation(int idx)
	{
		this.animId = idx;
		this.frameTick = 0;
		this.frameIndex = 0;
		this.stateIndex = this.map.getStateIndex(this.setIndex, this.animId);
		this.frameDelay = this.map.frameDelays[this.setIndex][this.stateIndex];
		this.frameCount = this.map.frameCounts[this.setIndex][this.stateIndex];
	}

	/**
	 * Maps the state's current frame to a frame id through stateFrames, then offsets that frame's
	 * rectangle by the sprite position. The same buffer backs getAttackBox, so a later call of
	 * either overwrites the returned array.
	 */
	public int[] getHitBox()
	{
		this.boxCoords[0] = this.posX + this.map.hitX[this.setIndex][this.map.stateFrames[this.setIndex][this.stateIndex][this.frameIndex]];
		this.boxCoords[1] = this.posY + this.map.hitY[this.setIndex][this.map.stateFrames[this.setIndex][this.stateIndex][this.frameIndex]];
		this.boxCoords[2] = this.map.hitWidth[this.setIndex][this.map.stateFrames[this.setIndex][this.stateIndex][this.frameIndex]];
		this.boxCoords[3] = this.map.hitHeight[this.setIndex][this.map.stateFrames[this.setIndex][this.stateIndex][this.frameIndex]];
		// A zero width or height means the frame has no box.
		if (this.boxCoords[2] == 0 || this.boxCoords[3] == 0)
		{
			return null;
		}
		return this.boxCoords;
	}

	public int[] getAttackBox()
	{
		this.boxCoords[0] = this.posX + this.map.attackX[this.setIndex][this.map.stateFrames[this.setIndex][this.stateIndex][this.frameIndex]];
		this.boxCoords[1] = this.posY + this.map.attackY[this.setIndex][this.map.stateFrames[this.setIndex][this.stateIndex][this.frameIndex]];
		this.boxCoords[2] = this.map.attackWidth[this.setIndex][this.map.stateFrames[this.setIndex][this.stateIndex][this.frameIndex]];
		this.boxCoords[3] = this.map.attackHeight[this.setIndex][this.map.stateFrames[this.setIndex][this.stateIndex][this.frameIndex]];
		if (this.boxCoords[2] == 0 || this.boxCoords[3] == 0)
		{
			return null;
		}
		return this.boxCoords;
	}

	public void draw(Graphics g, int offsetX, int offsetY)
	{
		// A negative animState hides the sprite without stopping its animation.
		if (this.animState < 0)
			return;
		this.map.drawFrame(g, this.posX - offsetX, this.posY - offsetY, this.setIndex, this.stateIndex, this.frameIndex);
	}

	public void update()
	{
		// State 5 freezes the animation on its current frame.
		if (this.animState == 5)
			return;
		this.frameTick += 1;
		// Example: with frameDelay 3 and frameCount 4, ticks 1–2 give frame 0, tick 3 gives frame
		// 1, and tick 12 gives 4, which wraps back to 0.
		this.frameIndex = (byte)(this.frameTick / this.frameDelay);
		if (this.frameIndex >= this.frameCount)
		{
			this.frameTick = 0;
			this.frameIndex = 0;
			// A nonzero pendingAnim switches to animation 5 once, at the end of a loop, and is
			// then cleared.
			if (this.pendingAnim != 0)
			{
				this.pendingAnim = 0;
				this.setAnimation(5);
			}
		}
	}
}
