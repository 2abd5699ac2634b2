// Stand-in for MaterialShowcaseView's ShowcaseConfig under its shrunk name (deanwild's library is
// published on JitPack only): the delay before each tutorial step and the colour of its mask.
package uk.co.deanwild.materialshowcaseview;

public class j_2 {
    long delay = 0;
    int maskColor = 0xDD335075;

    public void k(long delay) {
        this.delay = delay;
    }

    public void j(int maskColor) {
        this.maskColor = maskColor;
    }
}
