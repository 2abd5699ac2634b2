package org.test.flashtest.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.widget.TextView;

import java.math.BigDecimal;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.test.flashtest.calc.custom.CalcEditText;

/** The calculator started as the start page's tool starts it: keys in, value out. */
@RunWith(RobolectricTestRunner.class)
public class CalcMainTest {

    private static void press(CalcMain calc, int... keys) {
        for (int key : keys) {
            calc.findViewById(key).performClick();
        }
    }

    private static String display(CalcMain calc) {
        return ((CalcEditText) calc.findViewById(R.id.calcEdit)).getTextWithoutLineBreaks();
    }

    @Test
    public void keysShowTheValueOfTheExpression() {
        CalcMain calc = Robolectric.buildActivity(CalcMain.class).setup().get();
        press(calc, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btnPlus, R.id.btn6, R.id.btnMul, R.id.btn2);
        assertEquals("1,234+6×2", display(calc));
        assertEquals("= 1,246", ((TextView) calc.findViewById(R.id.resultTv)).getText().toString());

        press(calc, R.id.btnEquals);
        assertEquals("1,246", display(calc));
    }

    @Test
    public void deleteAndPasteEditTheExpressionAndDivisionByZeroIsReported() {
        CalcMain calc = Robolectric.buildActivity(CalcMain.class).setup().get();
        calc.onPastedText("9 * 3/x0");
        assertEquals("9×3÷0", display(calc));
        press(calc, R.id.btnEquals);
        assertEquals(calc.getString(R.string.calc_divide_by_zero), ((TextView) calc.findViewById(R.id.resultTv)).getText().toString());

        calc.onDelete();
        calc.onDelete();
        press(calc, R.id.btnEquals);
        assertEquals("27", display(calc));
    }

    @Test
    public void evaluatesWithPrecedenceBracketsPercentAndSigns() {
        assertEquals("14", CalcMain.format(CalcMain.evaluate("2×(3+4")));
        assertEquals("4", CalcMain.format(CalcMain.evaluate("50%×8")));
        assertEquals("-1.5", CalcMain.format(CalcMain.evaluate("-3÷2")));
        assertEquals("0.3333333333333333", CalcMain.format(CalcMain.evaluate("1÷3")));
        assertEquals("1000000", CalcMain.format(new BigDecimal("1E+6")));
        try {
            CalcMain.evaluate("2×");
            fail("an operator without its operand is refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
