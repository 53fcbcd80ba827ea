/*
 * Checks that a tile id packs x into the high 32 bits and y into the low ones, and that a Tile
 * rebuilt from that id, given as a string or as a long, has the same x and y.
 */
package com.pelnevel.appanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TileTest {

    @Test
    public void idPacksXAndYAndLeadsBackToTheTileAroundTheLocation() {
        Tile fromLocation = new Tile(60.1699, 24.9384);
        long id = fromLocation.getTileId();
        assertEquals(id, Tile.calculateTileId(60.1699, 24.9384));
        assertEquals(((long) fromLocation.getX() << 32) | fromLocation.getY(), id);

        Tile fromId = new Tile(Long.toString(id));
        assertEquals(fromLocation.getX(), fromId.getX());
        assertEquals(fromLocation.getY(), fromId.getY());
        // The id's tile centre lies within half a tile (about 110 m at zoom 17.5) of the location.
        assertTrue(Math.abs(fromId.getLat() - 60.1699) < 0.001);
        assertTrue(Math.abs(fromId.getLng() - 24.9384) < 0.001);
    }

    @Test
    public void negativeXSurvivesTheIdRoundTrip() {
        Tile t = new Tile(-3, 5);
        // x = -3 puts 0xFFFFFFFD in the high half of the id, so getting -3 back needs a shift that
        // keeps the sign.
        Tile back = new Tile(t.getTileId());
        assertEquals(-3, back.getX());
        assertEquals(5, back.getY());
    }
}
