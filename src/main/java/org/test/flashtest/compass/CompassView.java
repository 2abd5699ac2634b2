package org.test.flashtest.compass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that draws its drawable rotated about its center by the angle from setAngle, in
 * degrees clockwise.
 */
public class CompassView extends AppCompatImageView {
	private float rotation = 0f;
	private Drawable cachedDrawable = null;

	public CompassView(Context context) {
		super(context);
	}
	
	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    public void setAngle(float angle) {
    	this.rotation = angle;
    	invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	// The drawable and its bounds are captured on the first draw with an image only; later image or size
    	// changes are not picked up.
    	if(cachedDrawable == null){
    		// 缓存图片并设置绘制边界
    		cachedDrawable = getDrawable();
    		if(cachedDrawable == null){
    			return;
    		}
    		cachedDrawable.setBounds(0, 0, getWidth(), getHeight());
    	}
    	
		canvas.save();
        canvas.rotate(rotation, (getWidth()/2), (getHeight()/2));
        cachedDrawable.draw(canvas);
        canvas.restore();
    }
}
