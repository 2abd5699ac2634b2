/*
 * Holds an RGB triple whose channels are checked to lie in 0 to 255 when constructed. It offers
 * named constants for common colors and value-based equals and hashCode. No setters exist, so an
 * instance keeps its values.
 */
package app.util2;

/**
 * RGB color
 */
public class RgbColor
{
    public static final RgbColor MAGENTA = new RgbColor( 255, 0, 255 );
    public static final RgbColor GREEN = new RgbColor( 0, 255, 0 );
    public static final RgbColor BLACK = new RgbColor( 0, 0, 0 );
    public static final RgbColor RED = new RgbColor( 255, 0, 0 );
    public static final RgbColor WHITE = new RgbColor( 255, 255, 255 );
    public static final RgbColor ORANGE = new RgbColor( 255, 200, 0 );
    public static final RgbColor CYAN = new RgbColor( 0, 255, 255 );
    public static final RgbColor BLUE = new RgbColor( 0, 0, 255 );
    public static final RgbColor SILVER = new RgbColor( 192, 192, 192 );
    public static final RgbColor GRAY = new RgbColor( 128, 128, 128 );
    public static final RgbColor DARK_GRAY = new RgbColor( 64, 64, 64 );
    public static final RgbColor YELLOW = new RgbColor( 255, 255, 0 );
    public static final RgbColor PINK = new RgbColor( 255, 175, 175 );

    private int red;
    private int green;
    private int blue;

    public RgbColor( int r, int g, int b )
    {
        // Validation runs before any field is assigned, so an out-of-range channel never yields an
        // instance.
        validateRgb( r, g, b );

        this.red = r;
        this.green = g;
        this.blue = b;
    }

    private static void validateRgb( int r, int g, int b ) {
        boolean isError = false;
        String range = "";
        // All three channels are checked before throwing, so the message names every bad one:
        // (300, -1, 10) ends in " Red Green".
        if( r < 0 || r > 255 ) {
            isError = true;
            range += " Red";
        }
        if( g < 0 || g > 255 ) {
            isError = true;
            range += " Green";
        }
        if( b < 0 || b > 255 ) {
            isError = true;
            range += " Blue";
        }

        if( isError ) {
            throw new IllegalArgumentException( "Color parameter outside of expected range:" + range );
        }
    }

    public int getBlue() {
        return blue;
    }

    public int getGreen() {
        return green;
    }

    public int getRed() {
        return red;
    }

    public boolean equals(Object obj) {
        // Compares channel values, so two separately built instances with the same channels are
        // equal.
        if(!(obj instanceof RgbColor)) {
            return false;
        } else {
            RgbColor other = (RgbColor)obj;
            return other.getRed() == this.getRed() && other.getGreen() == this.getGreen() && other.getBlue() == this.getBlue();
        }
    }

    public int hashCode() {
        // Packs the channels as 0xRRGGBB. ORANGE (255, 200, 0) gives 16711680 + 51200 = 16762880.
        // Because the channels are validated, distinct colors never share a hash.
        return (this.red & 255) << 16 | (this.green & 255) << 8 | this.blue & 255;
    }

    public String toString() {
        return "RGB {" + this.red + ", " + this.green + ", " + this.blue + "}";
    }
}
