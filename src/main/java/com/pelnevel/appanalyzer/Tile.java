/*
 * Converts between latitude/longitude and Web Mercator tile coordinates at a fixed zoom, and packs
 * tile x and y into one long id, with x in the upper 32 bits and y in the lower 32 bits.
 * Constructors that start from an id or from x and y derive the tile's center point. The lat/lng
 * constructor keeps the given point and derives x, y and the id from it.
 */
package com.pelnevel.appanalyzer;

public class Tile {
    /**
     * A fractional zoom gives n = 2^17.5 ≈ 185363.8 tiles per axis; the floor calls turn positions
     * into integer tile indexes.
     */
    private static final double ZOOM = 17.5;

    private double lat;
    private double lng;
    private int x;
    private int y;
    private long tileId;

    public Tile(String tileId) {
        this.tileId = Long.parseLong(tileId);
        this.calculateLatLon();
    }

    public Tile(long tileId) {
        this.tileId = tileId;
        this.calculateLatLon();
    }

    public Tile(int x, int y) {
        this.x = x;
        this.y = y;
        this.tileId = createTileId();
        this.calculateLatLon();
    }

    public Tile(double lat, double lon) {
        this.lat = lat;
        this.lng = lon;
        this.calculateTileId();
    }

    /**
     * The given coordinates are kept as they are; only x and y are unpacked from the id, and the
     * two are not checked against each other.
     */
    public Tile(long tileId, double lat, double lng) {
        this.tileId = tileId;
        this.lat = lat;
        this.lng = lng;
        this.extractXY();
    }

    public long getTileId() {
        return tileId;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getX() { return x; }
    public int getY() { return y; }

    /**
     * Averages the lat/lng of corners (x, y) and (x+1, y+1); the latitude is the arithmetic mean
     * of the two corner latitudes.
     */
    private void calculateLatLon() {
        this.extractXY();

        double n = Math.pow( 2, ZOOM );

        double[] lowerLeftLatLong = calculateLatLong(x, y, n);
        double[] upperRightLatLong = calculateLatLong(x+1, y+1, n);

        this.lat = upperRightLatLong[0] - (upperRightLatLong[0] - lowerLeftLatLong[0])/2.0;
        this.lng = upperRightLatLong[1] - (upperRightLatLong[1] - lowerLeftLatLong[1])/2.0;
    }

    private void calculateTileId() {
        double latRadians = Math.toRadians(this.lat);
        double n = Math.pow( 2, ZOOM );
        int xTile = (int)Math.floor( (this.lng + 180) / 360 * n );
        // Standard Mercator y: it grows toward the south, and near ±90° latitude the log term
        // becomes unbounded before the int cast.
        int yTile = (int)Math.floor( (1 - Math.log(Math.tan(latRadians) + 1 / Math.cos(latRadians)) / Math.PI) / 2 *n );

        this.x = xTile;
        this.y = yTile;
        this.tileId = createTileId();
    }

    /**
     * For non-negative y, for example x=3 and y=5, id = (3 << 32) | 5 = 12884901893.
     */
    private long createTileId() {
        long lx = x;
        long ly = y;

        long id = lx << 32;

        id|= ly ;

        return id;
    }

    /**
     * The (int) casts keep the low 32 bits of each part, so id 12884901893 gives back x=3 and y=5.
     */
    private void extractXY() {
        long lx = tileId >> 32;
        if ((lx & 0x80000000L) != 0) {  // if negative
            lx |= 0xffffffff00000000L;
        }
        long ly;
        if ((tileId & 0x80000000L) != 0) {  // if negative
            ly = tileId | 0xffffffff00000000L;
        } else {
            ly = tileId & 0x00000000ffffffffL;
        }

        x = (int) lx;
        y = (int) ly;
    }

    /**
     * Inverse Mercator: lng = x/n·360 − 180 and lat = atan(sinh(π(1 − 2y/n))), which gives the
     * tile's corner at (x, y).
     */
    private double[] calculateLatLong(int x, int y, double n) {
        double[] latLong = new double[2];
        latLong[1] = x / n * 360.0 - 180.0 ;
        double latRad = Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n)));
        latLong[0] = Math.toDegrees(latRad);

        return latLong;
    }

    public static long calculateTileId(double lat, double lng) {
        return calculateTileId(lat, lng, ZOOM);
    }

    /**
     * Same formula as the private calculateTileId without building a Tile; zoomLevel lets callers
     * pick a zoom other than ZOOM.
     */
    public static long calculateTileId(double lat, double lng, double zoomLevel) {
        double latRadians = Math.toRadians(lat);
        double n = Math.pow( 2, zoomLevel );
        int x = (int)Math.floor( (lng + 180) / 360 * n );
        int y = (int)Math.floor( (1 - Math.log(Math.tan(latRadians) + 1 / Math.cos(latRadians)) / Math.PI) / 2 *n );

        long lx = x;
        long ly = y;

        long id = lx << 32;

        id|= ly ;

        return id;
    }
}
