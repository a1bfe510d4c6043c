/*
 * Checks the level and sprite readers on the bundled resource files: the barracks map's grid,
 * tiles, cells and sprites, a level file that does not exist, the same level read through resource
 * streams that return at most 16 bytes a read, and an effect sprite that plays once and then draws
 * nothing where it was. The hero's animations are checked on a TileMap built straight from sprite
 * type 0.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class LevelDataTest extends GameTestSupport {

    @Test
    public void levelLoaderReadsTheBarracksFile() {
        LevelLoader level = new LevelLoader(GameConstants.MAP_FILES[3]);
        // An 11 by 15 grid of 16-pixel cells with one layer and two tile kinds.
        assertEquals(11, level.cols);
        assertEquals(15, level.rows);
        assertEquals(16, level.cellW);
        assertEquals(1, level.layerCount);
        assertEquals("tile", level.strings[0]);
        assertEquals(2, level.tileCount);
        assertEquals(1, level.getTile(2, 10));
        assertEquals(0, level.getTile(3, 10));
        assertEquals(1, level.getTile(11, 0));
        assertEquals(1, level.getCell(0, 8, 10));
        assertEquals(-1, level.getCell(0, 11, 0));
        assertEquals(6, level.spriteCount);
        AnimatedSprite hero = level.sprites[level.rootIndex];
        assertTrue(hero.visible);
        assertEquals(4, hero.speed);
        for (int k = 0; k < 4; k++) {
            // The four sprites from index 2 on share type 6 and carry event indexes 0 to 3 in
            // order.
            assertEquals(6, level.sprites[2 + k].typeId);
            assertEquals(k, level.sprites[2 + k].eventIndex);
        }
        assertEquals(1, level.maxZ);
    }

    @Test
    public void missingLevelKeepsTheDefaults() {
        // No file named LV9 exists; the constructor does not throw, and the fields keep their
        // defaults.
        LevelLoader level = new LevelLoader("LV9");
        assertEquals(0, level.stringCount);
        assertNull(level.sprites);
    }

    /**
     * LevelLoader, TileMap and AnimatedSprite loaded again by a loader whose resource streams hand
     * out at most 16 bytes a read, as a jar's may, read the same level as the test's own.
     */
    @Test
    public void levelAndSpritesReadWholeFromAStreamThatDeliversInPieces() throws Exception {
        ClassLoader pieces = new ClassLoader(getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every other class comes from the parent, so only these three read resources
                // through this loader.
                if (!name.equals("LevelLoader") && !name.equals("TileMap") && !name.equals("AnimatedSprite")) {
                    return super.loadClass(name, resolve);
                }
                // A class may be defined only once per loader, so one already defined is returned.
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    try {
                        // The bytes come from the parent's class file, which Paths.get can open
                        // only when the class file lies in a directory.
                        byte[] bytes = Files.readAllBytes(Paths.get(getParent().getResource(name + ".class").toURI()));
                        loaded = defineClass(name, bytes, 0, bytes.length);
                    } catch (Exception e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return loaded;
            }

            // Class.getResourceAsStream of the three classes defined here reaches this method.
            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(getParent().getResourceAsStream(name)) {
                    // Only bulk reads are capped; FilterInputStream.read(byte[]) also goes through
                    // this method, so every array read returns 16 bytes or fewer.
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 16));
                    }
                };
            }
        };
        // The level read by the test's own classes is the reference.
        LevelLoader level = new LevelLoader(GameConstants.MAP_FILES[3]);
        // The class from this loader is a different class from the test's LevelLoader, so it
        // cannot be cast and its fields are read by reflection.
        Object read = pieces.loadClass("LevelLoader").getConstructor(String.class).newInstance(GameConstants.MAP_FILES[3]);
        assertEquals(level.spriteCount, field(read, "spriteCount"));
        Object[] sprites = (Object[]) field(read, "sprites");
        for (int i = 0; i < level.spriteCount; i++) {
            assertEquals(level.sprites[i].posX, field(sprites[i], "posX"));
            assertEquals(level.sprites[i].eventIndex, field(sprites[i], "eventIndex"));
            assertEquals(level.sprites[i].frameDelay, field(sprites[i], "frameDelay"));
            assertEquals(level.sprites[i].frameCount, field(sprites[i], "frameCount"));
        }
    }

    @Test
    public void tileMapAnimatesHeroAndPlaysAnEffectOnce() {
        LevelLoader level = new LevelLoader(GameConstants.MAP_FILES[8]);
        // This level has no root sprite, and its first sprite is the type-28 effect.
        assertEquals(-1, level.rootIndex);
        AnimatedSprite effect = level.sprites[0];
        assertEquals(28, effect.typeId);
        assertEquals(0, effect.pendingAnim);
        assertNotNull(effect.getAttackBox());

        // With pendingAnim 1 the effect's pending flag must hold for frameCount times frameDelay
        // updates and clear after them, when animation 5 is in place.
        effect.pendingAnim = 1;
        effect.setAnimation(0);
        for (int i = 0; i < effect.frameCount * effect.frameDelay; i++) {
            assertEquals(1, effect.pendingAnim);
            effect.update();
        }
        assertEquals(0, effect.pendingAnim);
        assertEquals(5, effect.animId);
        // The 32 by 32 square at (40, 94) is read before and after the draw; equal pixels show the
        // finished effect paints nothing there.
        int[] pixels = new int[32 * 32];
        screen.getGraphics().fillRect(0, 0, 176, 208);
        screen.getRGB(pixels, 0, 32, 40, 94, 32, 32);
        effect.draw(screen.getGraphics(), 0, 0);
        int[] after = new int[32 * 32];
        screen.getRGB(after, 0, 32, 40, 94, 32, 32);
        assertArrayEquals(pixels, after);

        TileMap map = new TileMap(1, new short[] {0});
        AnimatedSprite hero = new AnimatedSprite((short) 0);
        hero.attach(map);
        for (int anim = 0; anim < 5; anim++) {
            hero.setAnimation(anim);
            assertNotNull(hero.getHitBox());
            assertNotNull(hero.getAttackBox());
        }
        // Animation id 3 is stored as the fourth animation of sprite type 0.
        assertEquals(3, map.getStateIndex(0, 3));
    }
}
