// Stand-in for CustomButton (stream.custombutton.CustomButton): a text button with a normal and a selected
// look. setPressStatus switches the look (and the view's selected state, so state-list backgrounds follow);
// setColor gives the text, background and outline colours of both looks.
package stream.custombutton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomButton extends AppCompatTextView {

    private boolean pressStatus;
    private boolean colorsSet;
    private int textColor;
    private int textSelectColor;
    private int buttonColor;
    private int buttonSelectColor;
    private int strokeColor;
    private int strokeSelectColor;

    public CustomButton(Context context) {
        this(context, null);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** true shows the selected look, false the normal one. */
    public void setPressStatus(boolean isPress) {
        pressStatus = isPress;
        setSelected(isPress);
        applyColors();
    }

    public void setColor(int textNormal, int textSelected, int buttonNormal, int buttonSelected,
                         int strokeNormal, int strokeSelected) {
        textColor = textNormal;
        textSelectColor = textSelected;
        buttonColor = buttonNormal;
        buttonSelectColor = buttonSelected;
        strokeColor = strokeNormal;
        strokeSelectColor = strokeSelected;
        colorsSet = true;
        applyColors();
    }

    private void applyColors() {
        if (!colorsSet)
            return;
        setTextColor(pressStatus ? textSelectColor : textColor);
        float radius = 0;
        Drawable current = getBackground();
        if (current instanceof GradientDrawable)
            radius = ((GradientDrawable) current).getCornerRadius();
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(radius);
        background.setColor(pressStatus ? buttonSelectColor : buttonColor);
        background.setStroke(Math.max(1, Math.round(getResources().getDisplayMetrics().density)),
                pressStatus ? strokeSelectColor : strokeColor);
        setBackground(background);
    }
}
