/*
 * Plain holder for a layer's mode, tool id, fill flag and shadow settings, plus a label that the
 * constructor leaves unset.
 */
package app.paint2;

public class LayerConfig {
    public int mode;
    public int toolId;
    public boolean fill;
    public ShadowEffect shadow;
    public String label;

    public LayerConfig(int mode, int toolId, boolean fill, ShadowEffect shadow) {
        this.mode = mode;
        this.toolId = toolId;
        this.fill = fill;
        this.shadow = shadow;
    }
}
