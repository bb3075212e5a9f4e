/*
 * Draws one labelled cell onto a Graphics context, stacking optional marks in order: a today
 * outline, an underline, a black fill with white text when inverted, an ellipse when rounded, then
 * text centred and clipped to the cell.
 */
package seltatra;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Button {

    public String text;
    public String secondaryText = "";
    private int width;
    public boolean rounded;
    public boolean today;

    private int height;
    public int positionX;
    public int positionY;

    public Button(String text,
            int posX, int posY, int width, int height) {
        this.text = text;
        positionX = posX;
        positionY = posY;
        this.width = width;
        this.height = height;
        today = false;
    }

    public void clear() {
        text = "";
        secondaryText = "";
        today = false;
    }

    /**
     * Setting text also clears the today flag, so callers must set today afterwards.
     */
    public void setText(String text) {
        this.text = text;
        today = false;
    }

    private int centerTextX(String textStr, Font f) {
        // For example, width 30 and string width 10 give (30 - 10) / 2 + 1 = 11.
        return (width - f.stringWidth(textStr)) / 2 + 1;
    }

    public void draw(Graphics g, int x, int y,
           boolean inverted,
           boolean drawUnderline,
           int clipX, int clipY, int clipWidth, int clipHeight) {

        g.setColor(0x000000);

        if (today) {
            g.drawRect(x, y, width, height);
        }

        if (drawUnderline) {
            g.drawLine(x, y + height,
                    x + width, y + height);
        }


        if (inverted) {
            g.setColor(0x000000);
            // One pixel larger each way, matching the width + 1 pixels that drawRect covers.
            g.fillRect(x, y, width + 1, height + 1);
            g.setColor(0xFFFFFF);
            if (rounded) {
                g.drawArc(x, y, width, height, 0, 360);
            }
        } else {
            if (rounded) {
                g.drawArc(x, y, width, height, 0, 360);
            }
        }

        if (text.length() > 0) {
            g.setClip(x, y, width, height);
            int h = (height - g.getFont().getHeight()) / 2 + 1;
            g.drawString(text,
                    x + centerTextX(text, g.getFont()), y + h,
                    Graphics.TOP | Graphics.LEFT);
            // Restores the caller's clip rectangle so later drawing isn't confined to this cell.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
}
