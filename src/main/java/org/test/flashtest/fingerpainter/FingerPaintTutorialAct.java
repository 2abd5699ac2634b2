package org.test.flashtest.fingerpainter;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * How-to screen: the numbered steps of R.array.paint_tutorial_steps and a close button.
 */
public class FingerPaintTutorialAct extends MyAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tools_tutorial);
        setTitle(R.string.tools_how_to_use);

        LinearLayout stepsLayout = (LinearLayout) findViewById(R.id.stepsLayout);
        String[] steps = getResources().getStringArray(R.array.paint_tutorial_steps);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < steps.length; i++) {
            TextView step = new TextView(this);
            step.setText((i + 1) + ". " + steps[i]);
            step.setPadding(0, pad, 0, pad);
            stepsLayout.addView(step);
        }
        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
