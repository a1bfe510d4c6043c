/*
 * Slots start empty, writing one slot leaves the others empty, and a second write to a slot
 * replaces its bytes rather than adding to them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveDataTest extends GameTestSupport {

    @Test
    public void missingRecordReadsNullAndWritingAgainOverwrites() {
        SaveData data = new SaveData("Game");
        assertNull(data.readRecord(2));
        data.saveRecord(2, new byte[] {1, 2});
        assertNull(data.readRecord(1));
        data.saveRecord(2, new byte[] {3});
        assertArrayEquals(new byte[] {3}, data.readRecord(2));
    }
}
