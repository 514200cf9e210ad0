/*
 * Checks GameScreen.load against a level pack built byte by byte in the test, so each expected
 * value can be traced back to the record that wrote it. level builds one level, records writes the
 * typed records that follow its map, and pack joins two levels behind their offsets. One test
 * loads a level of seven known records and checks where each one lands; the other adds a record of
 * type 17 and expects no object arrays at all.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** GameScreen.load reads a level pack written here and sorts its records into their arrays. */
public class LevelLoadTest
{
    private static Game game;

    @BeforeClass
    public static void start() throws Exception
    {
        Game.clearSave();
        // Started with running false, so the host pauses the MIDlet and its game thread does not
        // tick while load runs.
        game = Game.start(false);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        game.stop();
    }

    /** A 13x14 map of open tile 27 with one treasure (20) at column 3, row 12, and the records. */
    private static byte[] level(byte[] records, int count) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(13);
        out.writeShort(14);
        for (int i = 0; i < 13 * 14; i++)
        {
            // Index 12 * 13 + 3 = 159 is column 3 of row 12 in a row-major map 13 tiles wide.
            out.writeByte(i == 12 * 13 + 3 ? 20 : 27);
        }
        out.writeShort(count);
        out.write(records);
        return bytes.toByteArray();
    }

    /** A pack: a first byte, one offset int per level, counted from just after it, the levels. */
    private static DataInputStream pack(byte[] first, byte[] second) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        // Each offset counts from the end of its own int: the first, 4, skips the second offset to
        // reach the first level, and the second, first.length, skips over that level.
        out.writeInt(4);
        out.writeInt(first.length);
        out.write(first);
        out.write(second);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    private static byte[] records(boolean unknown) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each record starts with a short counting its fields, the type byte included: here the
        // type byte and seven parameter shorts make 8, and the start record's type byte and two
        // shorts make 3.
        out.writeShort(8); out.writeByte(0);                              // level parameters
        int[] parameters = {80, 70, 90, 60, 2, 3, 4};
        for (int i = 0; i < parameters.length; i++)
        {
            out.writeShort(parameters[i]);
        }
        out.writeShort(3); out.writeByte(1); out.writeShort(2); out.writeShort(11);   // start
        out.writeShort(6); out.writeByte(2);                              // exit to level 5
        out.writeShort(10); out.writeShort(10); out.writeShort(2); out.writeShort(2); out.writeByte(5);
        out.writeShort(6); out.writeByte(11);                             // walking native
        out.writeByte(2); out.writeByte(4); out.writeByte(11); out.writeByte(9); out.writeByte(11);
        out.writeShort(6); out.writeByte(11);
        out.writeByte(2); out.writeByte(1); out.writeByte(11); out.writeByte(3); out.writeByte(11);
        out.writeShort(3); out.writeByte(14); out.writeShort(6); out.writeShort(8);   // monkey
        out.writeShort(7); out.writeByte(7);                              // door, closed, id 70000
        out.writeShort(5); out.writeShort(10); out.writeShort(1); out.writeShort(2); out.writeByte(0);
        out.writeInt(70000);
        if (unknown)
        {
            out.writeShort(3); out.writeByte(17); out.writeShort(1); out.writeShort(1);
        }
        return bytes.toByteArray();
    }

    @Test
    public void loadFillsTheArraysOfEachRecordType() throws Exception
    {
        GameScreen screen = game.screen;
        // Index 1 selects the second level; the first is an empty level with no records.
        screen.load(pack(level(new byte[0], 0), level(records(false), 7)), 1);

        assertEquals(13, screen.mapWidth);
        assertEquals(14, screen.mapHeight);
        assertEquals(20, screen.tileMap[12 * 13 + 3]);
        // Tiles are 20 pixels wide, so pixel (65, 245) lies inside the tile at column 3, row 12.
        assertEquals(20, screen.tileAt(3 * 20 + 5, 12 * 20 + 5));
        assertEquals(1, screen.startPointCount);
        // Start column 2 and row 11 give 40 and 220 pixels.
        assertEquals(40, screen.startPointX[0]);
        assertEquals(220, screen.startPointY[0]);
        assertEquals(1, screen.exitCount);
        // The exit's first and third shorts, 10 and 2, become 200 and 40 pixels; its byte 5 is the
        // target level.
        assertEquals(200, screen.exitX[0]);
        assertEquals(40, screen.exitWidth[0]);
        assertEquals(5, screen.exitTarget[0]);
        assertEquals(2, screen.nativeCount);
        assertEquals(180, screen.nativePathX[0][1]);
        assertEquals(20, screen.nativeX[1]);
        assertEquals(1, screen.monkeyCount);
        // The monkey's column 6 and row 8 give 119 and 164, that is 6 * 20 + 10 - 11 and 8 * 20 +
        // 4.
        assertEquals(6 * 20 + 10 - 11, screen.monkeyX[0]);
        assertEquals(8 * 20 + 4, screen.monkeyY[0]);
        assertEquals(2000, screen.monkeyThrowTimer[0]);
        assertEquals(1, screen.doorCount);
        assertEquals(70000, screen.doorSwitchId[0]);
        assertTrue("a door stored as 0 starts closed", screen.doorClosed[0]);
        assertEquals(80, screen.nativeSpeed);
        assertEquals(3000, screen.crocodilePeriod);
        assertEquals(0, screen.fishCount);
        assertEquals(0, screen.crocodileCount);
    }

    @Test
    public void anUnknownRecordTypeLeavesTheLevelUnloaded() throws Exception
    {
        GameScreen screen = game.screen;
        screen.load(pack(level(records(true), 8), level(new byte[0], 0)), 0);

        // A single unknown record type leaves every object array null, including those of the
        // records read before it.
        assertNull(screen.startPointX);
        assertNull(screen.exitX);
        assertNull(screen.nativeX);
        assertNull(screen.monkeyX);
    }
}
