package org.test.flashtest.calc;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.MathContext;

import org.dalvero.zipperplus.R;
import org.test.flashtest.calc.custom.CalcEditText;
import org.test.flashtest.calc.custom.DeleteButton;
import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * Calculator: keys insert at the cursor of the expression display (CalcEditText groups the
 * digits and breaks long lines before operators), the line below previews the value, '=' puts
 * the value in the display, the delete key removes the character before the cursor (repeating
 * while held). Pasted text keeps only what an expression can hold.
 */
public class CalcMain extends MyAppCompatActivity implements View.OnClickListener, DeleteButton.OnDeleteListener {

    private static final String OPERATORS = "+-×÷";

    private CalcEditText display;
    private TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calc_main);
        setTitle(R.string.calc_app_name);

        display = (CalcEditText) findViewById(R.id.calcEdit);
        resultView = (TextView) findViewById(R.id.resultTv);
        display.setShowSoftInputOnFocus(false);
        display.requestFocus();

        int[] keys = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7,
                R.id.btn8, R.id.btn9, R.id.btnDot, R.id.btnPlus, R.id.btnMinus, R.id.btnMul, R.id.btnDiv,
                R.id.btnOpen, R.id.btnClose, R.id.btnPercent, R.id.btnEquals, R.id.btnClear};
        for (int id : keys) {
            findViewById(id).setOnClickListener(this);
        }
        ((DeleteButton) findViewById(R.id.deleteBtn)).setOnDeleteListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnClear) {
            display.setText("");
            resultView.setText("");
        } else if (id == R.id.btnEquals) {
            calculate();
        } else {
            insert((String) v.getTag());
        }
    }

    @Override
    public void onPress() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onDelete() {
        String shown = display.getTextWithoutLineBreaks();
        String expression = shown.replace(",", "");
        int position = expressionIndex(shown, cursor(shown));
        if (position <= 0) {
            return;
        }
        show(expression.substring(0, position - 1) + expression.substring(position), position - 1);
    }

    /** Called by the display after a paste: keeps digits, operators, point, brackets and percent. */
    public void onPastedText(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '*') {
                sb.append('×');
            } else if (c == '/') {
                sb.append('÷');
            } else if ((c >= '0' && c <= '9') || c == '.' || c == '(' || c == ')' || c == '%' || OPERATORS.indexOf(c) >= 0) {
                sb.append(c);
            }
        }
        show(sb.toString(), sb.length());
    }

    private int cursor(String shown) {
        int start = display.getSelectionStartWithoutLineBreaks();
        return start < 0 || start > shown.length() ? shown.length() : start;
    }

    /** The index in the expression (no grouping commas) of a position in the shown text. */
    private static int expressionIndex(String shown, int position) {
        int index = 0;
        for (int i = 0; i < position; i++) {
            if (shown.charAt(i) != ',') {
                index++;
            }
        }
        return index;
    }

    private void insert(String key) {
        String shown = display.getTextWithoutLineBreaks();
        String expression = shown.replace(",", "");
        int position = expressionIndex(shown, cursor(shown));
        show(expression.substring(0, position) + key + expression.substring(position), position + key.length());
    }

    /** Shows the expression grouped, with the cursor after its given character, and previews it. */
    private void show(String expression, int position) {
        String shown = CalcEditText.formatNumber(expression);
        int cursor = 0;
        for (int count = 0; cursor < shown.length() && count < position; cursor++) {
            if (shown.charAt(cursor) != ',') {
                count++;
            }
        }
        display.setText(shown);
        display.setSelection(Math.min(display.convertToRawIndex(cursor), display.length()));
        preview(expression);
    }

    private void preview(String expression) {
        String text = "";
        if (containsOperation(expression)) {
            try {
                text = "= " + CalcEditText.formatNumber(format(evaluate(expression)));
            } catch (RuntimeException e) {
                text = "";
            }
        }
        resultView.setText(text);
    }

    private static boolean containsOperation(String expression) {
        for (int i = 1; i < expression.length(); i++) {
            char c = expression.charAt(i);
            if (OPERATORS.indexOf(c) >= 0 || c == '%') {
                return true;
            }
        }
        return false;
    }

    private void calculate() {
        String expression = display.getTextWithoutLineBreaks().replace(",", "");
        if (expression.length() == 0) {
            return;
        }
        try {
            String value = format(evaluate(expression));
            show(value, value.length());
            resultView.setText("");
        } catch (ArithmeticException e) {
            resultView.setText(R.string.calc_divide_by_zero);
        } catch (IllegalArgumentException e) {
            resultView.setText(R.string.calc_invalid_expression);
        }
    }

    /** Plain digits, no exponent, no trailing zeros: 2.50 gives "2.5", 1E+3 gives "1000". */
    static String format(BigDecimal value) {
        BigDecimal v = value.round(MathContext.DECIMAL64).stripTrailingZeros();
        if (v.signum() == 0) {
            return "0";
        }
        return v.toPlainString();
    }

    /**
     * The value of an expression of decimal numbers with + - × ÷ (or * /), brackets, percent
     * (a following % divides by 100) and signs; multiplication and division bind first, brackets
     * left open at the end are closed. Throws ArithmeticException on division by zero and
     * IllegalArgumentException on anything else it can't read.
     */
    static BigDecimal evaluate(String expression) {
        Parser parser = new Parser(expression);
        BigDecimal value = parser.expression();
        if (parser.pos < parser.text.length()) {
            throw new IllegalArgumentException("unexpected '" + parser.text.charAt(parser.pos) + "'");
        }
        return value;
    }

    private static class Parser {
        final String text;
        int pos;

        Parser(String text) {
            this.text = text;
        }

        private char peek() {
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        BigDecimal expression() {
            BigDecimal value = term();
            while (true) {
                char c = peek();
                if (c == '+') {
                    pos++;
                    value = value.add(term());
                } else if (c == '-' || c == '−') {
                    pos++;
                    value = value.subtract(term());
                } else {
                    return value;
                }
            }
        }

        BigDecimal term() {
            BigDecimal value = factor();
            while (true) {
                char c = peek();
                if (c == '×' || c == '*') {
                    pos++;
                    value = value.multiply(factor());
                } else if (c == '÷' || c == '/') {
                    pos++;
                    BigDecimal divisor = factor();
                    if (divisor.signum() == 0) {
                        throw new ArithmeticException("division by zero");
                    }
                    value = value.divide(divisor, MathContext.DECIMAL64);
                } else {
                    return value;
                }
            }
        }

        BigDecimal factor() {
            char c = peek();
            if (c == '-' || c == '−') {
                pos++;
                return factor().negate();
            }
            if (c == '+') {
                pos++;
                return factor();
            }
            BigDecimal value = primary();
            while (peek() == '%') {
                pos++;
                value = value.movePointLeft(2);
            }
            return value;
        }

        BigDecimal primary() {
            if (peek() == '(') {
                pos++;
                BigDecimal value = expression();
                if (peek() == ')') {
                    pos++;
                } else if (pos < text.length()) {
                    throw new IllegalArgumentException("')' expected");
                }
                return value;
            }
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("number expected at " + start);
            }
            try {
                return new BigDecimal(text.substring(start, pos));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad number " + text.substring(start, pos));
            }
        }
    }
}
