package colorname;

/**
 * Names a colour by the nearest RAL Classic colour: its index in this table (the names, in the
 * same order, are R.array.color_names) and its RAL number. Nearest means the smallest distance in
 * RGB; e.g. 0xFFFFFF is 9010, Pure white.
 */
public class ColorTracker {

    /** RAL number and its sRGB value, ordered by RAL number. */
    static final int[][] RAL_COLORS = {
            {1000, 0xBEBD7F}, // Green beige
            {1001, 0xC2B078}, // Beige
            {1002, 0xC6A664}, // Sand yellow
            {1003, 0xE5BE01}, // Signal yellow
            {1004, 0xCDA434}, // Golden yellow
            {1005, 0xA98307}, // Honey yellow
            {1006, 0xE4A010}, // Maize yellow
            {1007, 0xDC9D00}, // Daffodil yellow
            {1011, 0x8A6642}, // Brown beige
            {1012, 0xC7B446}, // Lemon yellow
            {1013, 0xEAE6CA}, // Oyster white
            {1014, 0xE1CC4F}, // Ivory
            {1015, 0xE6D690}, // Light ivory
            {1016, 0xEDFF21}, // Sulfur yellow
            {1017, 0xF5D033}, // Saffron yellow
            {1018, 0xF8F32B}, // Zinc yellow
            {1019, 0x9E9764}, // Grey beige
            {1020, 0x999950}, // Olive yellow
            {1021, 0xF3DA0B}, // Rape yellow
            {1023, 0xFAD201}, // Traffic yellow
            {1024, 0xAEA04B}, // Ochre yellow
            {1026, 0xFFFF00}, // Luminous yellow
            {1027, 0x9D9101}, // Curry
            {1028, 0xF4A900}, // Melon yellow
            {1032, 0xD6AE01}, // Broom yellow
            {1033, 0xF3A505}, // Dahlia yellow
            {1034, 0xEFA94A}, // Pastel yellow
            {1035, 0x6A5D4D}, // Pearl beige
            {1036, 0x705335}, // Pearl gold
            {1037, 0xF39F18}, // Sun yellow
            {2000, 0xED760E}, // Yellow orange
            {2001, 0xC93C20}, // Red orange
            {2002, 0xCB2821}, // Vermilion
            {2003, 0xFF7514}, // Pastel orange
            {2004, 0xF44611}, // Pure orange
            {2005, 0xFF2301}, // Luminous orange
            {2007, 0xFFA420}, // Luminous bright orange
            {2008, 0xF75E25}, // Bright red orange
            {2009, 0xF54021}, // Traffic orange
            {2010, 0xD84B20}, // Signal orange
            {2011, 0xEC7C26}, // Deep orange
            {2012, 0xE55137}, // Salmon orange
            {2013, 0xC35831}, // Pearl orange
            {3000, 0xAF2B1E}, // Flame red
            {3001, 0xA52019}, // Signal red
            {3002, 0xA2231D}, // Carmine red
            {3003, 0x9B111E}, // Ruby red
            {3004, 0x75151E}, // Purple red
            {3005, 0x5E2129}, // Wine red
            {3007, 0x412227}, // Black red
            {3009, 0x642424}, // Oxide red
            {3011, 0x781F19}, // Brown red
            {3012, 0xC1876B}, // Beige red
            {3013, 0xA12312}, // Tomato red
            {3014, 0xD36E70}, // Antique pink
            {3015, 0xEA899A}, // Light pink
            {3016, 0xB32821}, // Coral red
            {3017, 0xE63244}, // Rose
            {3018, 0xD53032}, // Strawberry red
            {3020, 0xCC0605}, // Traffic red
            {3022, 0xD95030}, // Salmon pink
            {3024, 0xF80000}, // Luminous red
            {3026, 0xFE0000}, // Luminous bright red
            {3027, 0xC51D34}, // Raspberry red
            {3028, 0xCB3234}, // Pure red
            {3031, 0xB32428}, // Orient red
            {3032, 0x721422}, // Pearl ruby red
            {3033, 0xB44C43}, // Pearl pink
            {4001, 0x6D3F5B}, // Red lilac
            {4002, 0x922B3E}, // Red violet
            {4003, 0xDE4C8A}, // Heather violet
            {4004, 0x641C34}, // Claret violet
            {4005, 0x6C4675}, // Blue lilac
            {4006, 0xA03472}, // Traffic purple
            {4007, 0x4A192C}, // Purple violet
            {4008, 0x924E7D}, // Signal violet
            {4009, 0xA18594}, // Pastel violet
            {4010, 0xCF3476}, // Telemagenta
            {4011, 0x8673A1}, // Pearl violet
            {4012, 0x6C6874}, // Pearl blackberry
            {5000, 0x354D73}, // Violet blue
            {5001, 0x1F3438}, // Green blue
            {5002, 0x20214F}, // Ultramarine blue
            {5003, 0x1D1E33}, // Sapphire blue
            {5004, 0x18171C}, // Black blue
            {5005, 0x1E2460}, // Signal blue
            {5007, 0x3E5F8A}, // Brilliant blue
            {5008, 0x26252D}, // Grey blue
            {5009, 0x025669}, // Azure blue
            {5010, 0x0E294B}, // Gentian blue
            {5011, 0x231A24}, // Steel blue
            {5012, 0x3B83BD}, // Light blue
            {5013, 0x1E213D}, // Cobalt blue
            {5014, 0x606E8C}, // Pigeon blue
            {5015, 0x2271B3}, // Sky blue
            {5017, 0x063971}, // Traffic blue
            {5018, 0x3F888F}, // Turquoise blue
            {5019, 0x1B5583}, // Capri blue
            {5020, 0x1D334A}, // Ocean blue
            {5021, 0x256D7B}, // Water blue
            {5022, 0x252850}, // Night blue
            {5023, 0x49678D}, // Distant blue
            {5024, 0x5D9B9B}, // Pastel blue
            {5025, 0x2A6478}, // Pearl gentian blue
            {5026, 0x102C54}, // Pearl night blue
            {6000, 0x316650}, // Patina green
            {6001, 0x287233}, // Emerald green
            {6002, 0x2D572C}, // Leaf green
            {6003, 0x424632}, // Olive green
            {6004, 0x1F3A3D}, // Blue green
            {6005, 0x2F4538}, // Moss green
            {6006, 0x3E3B32}, // Grey olive
            {6007, 0x343B29}, // Bottle green
            {6008, 0x39352A}, // Brown green
            {6009, 0x31372B}, // Fir green
            {6010, 0x35682D}, // Grass green
            {6011, 0x587246}, // Reseda green
            {6012, 0x343E40}, // Black green
            {6013, 0x6C7156}, // Reed green
            {6014, 0x47402E}, // Yellow olive
            {6015, 0x3B3C36}, // Black olive
            {6016, 0x1E5945}, // Turquoise green
            {6017, 0x4C9141}, // May green
            {6018, 0x57A639}, // Yellow green
            {6019, 0xBDECB6}, // Pastel green
            {6020, 0x2E3A23}, // Chrome green
            {6021, 0x89AC76}, // Pale green
            {6022, 0x25221B}, // Olive drab
            {6024, 0x308446}, // Traffic green
            {6025, 0x3D642D}, // Fern green
            {6026, 0x015D52}, // Opal green
            {6027, 0x84C3BE}, // Light green
            {6028, 0x2C5545}, // Pine green
            {6029, 0x20603D}, // Mint green
            {6032, 0x317F43}, // Signal green
            {6033, 0x497E76}, // Mint turquoise
            {6034, 0x7FB5B5}, // Pastel turquoise
            {6035, 0x1C542D}, // Pearl dark green
            {6036, 0x193737}, // Pearl opal green
            {6037, 0x008F39}, // Pure green
            {6038, 0x00BB2D}, // Luminous green
            {7000, 0x78858B}, // Squirrel grey
            {7001, 0x8A9597}, // Silver grey
            {7002, 0x7E7B52}, // Olive grey
            {7003, 0x6C7059}, // Moss grey
            {7004, 0x969992}, // Signal grey
            {7005, 0x646B63}, // Mouse grey
            {7006, 0x6D6552}, // Beige grey
            {7008, 0x6A5F31}, // Khaki grey
            {7009, 0x4D5645}, // Green grey
            {7010, 0x4C514A}, // Tarpaulin grey
            {7011, 0x434B4D}, // Iron grey
            {7012, 0x4E5754}, // Basalt grey
            {7013, 0x464531}, // Brown grey
            {7015, 0x434750}, // Slate grey
            {7016, 0x293133}, // Anthracite grey
            {7021, 0x23282B}, // Black grey
            {7022, 0x332F2C}, // Umbra grey
            {7023, 0x686C5E}, // Concrete grey
            {7024, 0x474A51}, // Graphite grey
            {7026, 0x2F353B}, // Granite grey
            {7030, 0x8B8C7A}, // Stone grey
            {7031, 0x474B4E}, // Blue grey
            {7032, 0xB8B799}, // Pebble grey
            {7033, 0x7D8471}, // Cement grey
            {7034, 0x8F8B66}, // Yellow grey
            {7035, 0xD7D7D7}, // Light grey
            {7036, 0x7F7679}, // Platinum grey
            {7037, 0x7D7F7D}, // Dusty grey
            {7038, 0xB5B8B1}, // Agate grey
            {7039, 0x6C6960}, // Quartz grey
            {7040, 0x9DA1AA}, // Window grey
            {7042, 0x8D948D}, // Traffic grey A
            {7043, 0x4E5452}, // Traffic grey B
            {7044, 0xCAC4B0}, // Silk grey
            {7045, 0x909090}, // Telegrey 1
            {7046, 0x82898F}, // Telegrey 2
            {7047, 0xD0D0D0}, // Telegrey 4
            {7048, 0x898176}, // Pearl mouse grey
            {8000, 0x826C34}, // Green brown
            {8001, 0x955F20}, // Ochre brown
            {8002, 0x6C3B2A}, // Signal brown
            {8003, 0x734222}, // Clay brown
            {8004, 0x8E402A}, // Copper brown
            {8007, 0x59351F}, // Fawn brown
            {8008, 0x6F4F28}, // Olive brown
            {8011, 0x5B3A29}, // Nut brown
            {8012, 0x592321}, // Red brown
            {8014, 0x382C1E}, // Sepia brown
            {8015, 0x633A34}, // Chestnut brown
            {8016, 0x4C2F27}, // Mahogany brown
            {8017, 0x45322E}, // Chocolate brown
            {8019, 0x403A3A}, // Grey brown
            {8022, 0x212121}, // Black brown
            {8023, 0xA65E2E}, // Orange brown
            {8024, 0x79553D}, // Beige brown
            {8025, 0x755C48}, // Pale brown
            {8028, 0x4E3B31}, // Terra brown
            {8029, 0x763C28}, // Pearl copper
            {9001, 0xFDF4E3}, // Cream
            {9002, 0xE7EBDA}, // Grey white
            {9003, 0xF4F4F4}, // Signal white
            {9004, 0x282828}, // Signal black
            {9005, 0x0A0A0A}, // Jet black
            {9006, 0xA5A5A5}, // White aluminium
            {9007, 0x8F8F8F}, // Grey aluminium
            {9010, 0xFFFFFF}, // Pure white
            {9011, 0x1C1C1C}, // Graphite black
            {9016, 0xF6F6F6}, // Traffic white
            {9017, 0x1E1E1E}, // Traffic black
            {9018, 0xD7D7D7}, // Papyrus white
            {9022, 0x9C9C9C}, // Pearl light grey
            {9023, 0x828282}, // Pearl dark grey
    };

    private int color;
    private int nearest;

    public ColorTracker(int color) {
        setColor(color);
    }

    public void setColor(int color) {
        this.color = color;
        this.nearest = findNearest(color);
    }

    public void updateColor(int color) {
        setColor(color);
    }

    public int getColor() {
        return color;
    }

    public int getColorIndex() {
        return nearest;
    }

    public int getNearestColorIndex() {
        return nearest;
    }

    public int getColorNameIndex() {
        return nearest;
    }

    public int getClosestIndex() {
        return nearest;
    }

    public int getRalNumber() {
        return RAL_COLORS[nearest][0];
    }

    /** Alpha is ignored. */
    static int findNearest(int color) {
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < RAL_COLORS.length; i++) {
            int c = RAL_COLORS[i][1];
            long dr = r - ((c >> 16) & 0xFF), dg = g - ((c >> 8) & 0xFF), db = b - (c & 0xFF);
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }
}
