/*
 * Vertical number picker built in code from a label, an increment button, a numeric text field and
 * a decrement button. The value is held in current and shown as at least two zero-padded digits.
 * Clicks step the value by one and wrap around the range, long presses repeat the step every 100
 * ms through a Handler while the button stays pressed, and typed text is parsed back into current.
 * The range defaults to 0 to 23.
 */
package fennevio.apps.switchme.base;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fennevio.apps.switchme.R;
import tiny.lib.misc.layout.LayoutParamsBuilder;

public class NumberPicker extends LinearLayout
{

    private TextView label;
    private Button incrementButton;
    private EditText editText;
    private Button decrementButton;

    private long current;
    /**
     * These defaults give a 0 to 23 range; setRange replaces both bounds without re-checking
     * current.
     */
    private int minValue = 0;
    private int maxValue = 23;

    public NumberPicker(Context context) {
        super(context);
        initViews(context, null, 0);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    private void initViews(Context context, AttributeSet attrs,
                           int defStyle) {

        setOrientation(LinearLayout.VERTICAL);

        label = new TextView(getContext());
        label.setPadding(0, 0, 0, 0);
        label.setGravity(Gravity.CENTER);

        incrementButton = new Button(getContext());
        incrementButton.setText(getContext().getString(R.string.number_picker_increment));
        incrementButton.setPadding(0, 0, 0, 0);
        incrementButton.setGravity(Gravity.CENTER);
        incrementButton.setLongClickable(true);

        editText = new EditText(getContext());
        editText.setSingleLine();
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setGravity(Gravity.CENTER);

        decrementButton = new Button(getContext());
        decrementButton.setText(getContext().getString(R.string.number_picker_decrement));
        decrementButton.setPadding(0, 0, 0, 0);
        decrementButton.setGravity(Gravity.CENTER);
        decrementButton.setLongClickable(true);

        // The buttons and the field share the remaining height by equal weight, while the label
        // keeps its natural height.
        addView(label, LayoutParamsBuilder.create (LayoutParamsBuilder.MATCH_PARENT, LayoutParamsBuilder.WRAP_CONTENT).build());
        addView(incrementButton, LayoutParamsBuilder.create(LayoutParamsBuilder.MATCH_PARENT, LayoutParamsBuilder.WRAP_CONTENT).weight(1.0F).build());
        addView(editText, LayoutParamsBuilder.create(LayoutParamsBuilder.MATCH_PARENT, LayoutParamsBuilder.WRAP_CONTENT).weight(1.0F).build());
        addView(decrementButton, LayoutParamsBuilder.create (LayoutParamsBuilder.MATCH_PARENT, LayoutParamsBuilder.WRAP_CONTENT).weight(1.0F).build());

        // Created on the constructing thread, so repeater posts run on that thread's looper.
        handler = new Handler();

        incrementButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                increment();
            }
        });

        incrementButton.setOnLongClickListener(new OnLongClickListener()
        {
            public boolean onLongClick(View v)
            {
                // Returning true consumes the press, so no single click follows the repeated
                // steps. The two flags tell repeater which direction to step.
                incrementHeld = true;
                decrementHeld = false;
                handler.post(repeater);
                return true;
            }
        });

        decrementButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                decrement();
            }
        });

        decrementButton.setOnLongClickListener(new OnLongClickListener()
        {
            public boolean onLongClick(View v)
            {
                incrementHeld = false;
                decrementHeld = true;
                handler.post(repeater);
                return true;
            }
        });

        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // More than two characters are rejected by rewriting the field from current; for
                // example, typing 123 restores the previous text such as 07.
                if(editText.getText().length() > 2)
                {
                    updateText();
                } else
                {
                    // Up to two digits are parsed into current without rewriting the field, and an
                    // empty field throws NumberFormatException, leaving current unchanged. An
                    // out-of-range entry such as 30 with range 0 to 23 falls back to the minimum,
                    // and the field is rewritten as 00.
                    try {
                        int val = Integer.parseInt(editText.getText().toString());
                        setValueInternal(val);
                    } catch (NumberFormatException err) {
                    }
                }
            }
        });

    }

    // Repeats increment/decrement while the long-pressed button stays pressed
    private final Runnable repeater = new Runnable()
    {
        public void run()
        {
            // The runnable reposts itself every 100 ms only while its flag is set and the button
            // is still pressed. Once the button is released nothing is reposted, so the loop ends.
            if (incrementHeld && incrementButton.isPressed())
            {
                increment();
                handler.postDelayed(this, 100);
            } else if (decrementHeld && decrementButton.isPressed())
            {
                decrement();
                handler.postDelayed(this, 100);
            }
        }
    };

    public void decrement()
    {
        // Wraps below the minimum to the maximum: with 0 to 23, stepping down from 0 gives -1,
        // which becomes 23.
        --current;
        if(current < minValue)
            current = maxValue;
        updateText();
    }

    public void increment()
    {
        // Wraps above the maximum to the minimum: 23 becomes 24, then 0, which is shown as 00.
        ++current;
        if(current > maxValue)
            current = minValue;
        updateText();
    }

    private boolean incrementHeld;
    private Handler handler;
    private boolean decrementHeld;

    public void setRange(int min, int max)
    {
        // Only the bounds change; current keeps its value until the next step or input.
        this.minValue = min;
        this.maxValue = max;
    }

    public void setLabel(String str)
    {
        // A null label leaves the existing text in place.
        if(str != null)
            label.setText(str);
    }


    public long getCurrent() {
        return current;
    }

    /**
     * Out-of-range values fall back to the minimum, and the text is rewritten afterwards in every
     * case.
     */
    public void setCurrent(long value) {
        setValueInternal(value);
        updateText();
    }

    private void setValueInternal(long value)
    {
        // Any value outside the inclusive range is replaced by the minimum and shown at once; an
        // in-range value only updates current and leaves the text as it is.
        if(value < minValue || value > maxValue)
        {
            value = minValue;
            current = value;
            updateText();
        }

        current = value;
    }

    private void updateText()
    {
        // Pads to at least two digits, so 5 shows as 05.
        editText.setText(String.format("%02d", current));
    }
}
