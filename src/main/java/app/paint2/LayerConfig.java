package app.paint2;

public class LayerConfig {
    public int weight;
    public int toolId;
    public boolean visible;
    public ShadowEffect shadow;
    public String label;

    /**
     * The shadow is kept by reference; label is not set here and starts null.
     */
    public LayerConfig(int weight, int toolId, boolean visible, ShadowEffect shadow) {
        this.weight = weight;
        this.toolId = toolId;
        this.visible = visible;
        this.shadow = shadow;
    }
}
