/*
 * Holds a shadow or glow setting: a radius, a color, an optional blur style with a spread, and a
 * numeric state. The first constructor picks a preset from the state, and the setters change
 * single values. Any setter that changes the radius or the blur puts the state back to 5, while
 * color changes leave the state alone.
 */
package app.paint2;

import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;

public class ShadowEffect {
    public float radius = 2.0f;
    public int color = 0xFF000000;
    public Blur blurStyle = null;
    public int spread = 0;
    public int state = 5;

    public ShadowEffect(int state, int color) {
        switch (state) {
            case 1:
                setBlurParams(2, color, BlurMaskFilter.Blur.INNER, 10);
                break;
            case 2:
                setBlurParams(15, color, BlurMaskFilter.Blur.NORMAL, 18);
                break;
            case 3:
                setRadiusAndColor(20, color);
                break;
            case 4:
                setRadiusAndColor(2, color);
                break;
            case 5:
                setColor(color);
                break;
            default:
                break;
        }
        // The state is set last because the preset setters above reset it to 5 whenever they
        // change the radius or the blur. State 1, for example, changes the blur from null to INNER
        // and would otherwise end as 5.
        setState(state);
    }

    public void setRadiusAndColor(float radius, int color) {
        setRadius(radius);
        setColor(color);
    }

    public void setBlurParams(float radius, int color, Blur blurStyle, int spread) {
        setRadius(radius);
        setBlur(blurStyle, spread);
        setColor(color);
    }

    public void setBlurType(int blurType, int spread) {
        int ordinal;
        // Blur types 1 to 4 follow the enum order NORMAL, SOLID, OUTER, INNER, so ordinal plus one
        // gives the current type and 0 means none. A current INNER with the same spread gives 4,
        // so the state is kept; any type outside 1 to 4 clears the blur.
        if (this.blurStyle != null) {
            ordinal = this.blurStyle.ordinal() + 1;
        } else {
            ordinal = 0;
        }
        if (ordinal != blurType || this.spread != spread) {
            setState(5);
        }
        switch (blurType) {
            case 1:
                this.blurStyle = Blur.NORMAL;
                break;
            case 2:
                this.blurStyle = Blur.SOLID;
                break;
            case 3:
                this.blurStyle = Blur.OUTER;
                break;
            case 4:
                this.blurStyle = Blur.INNER;
                break;
            default:
                this.blurStyle = null;
                break;
        }
        this.spread = spread;
    }

    public void setBlur(Blur blurStyle, int spread) {
        if (this.blurStyle != blurStyle || this.spread != spread) {
            setState(5);
        }
        this.blurStyle = blurStyle;
        this.spread = spread;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setRadius(float radius) {
        if (this.radius != radius) {
            setState(5);
        }
        // NaN, zero and negative radii are stored as 1, but the change test above used the value
        // as passed, so setRadius(0) on a radius of 1 still resets the state.
        if (!(radius > 0)) radius = 1;
        this.radius = radius;
    }

    public void setState(int state) {
        this.state = state;
    }

    public ShadowEffect(ShadowEffect otherShadow) {
        this.radius = otherShadow.radius;
        this.color = otherShadow.color;
        this.blurStyle = otherShadow.blurStyle;
        this.spread = otherShadow.spread;
        this.state = otherShadow.state;
    }

}
