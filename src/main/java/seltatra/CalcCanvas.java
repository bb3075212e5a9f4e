package seltatra;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CalcCanvas extends Canvas {

    /**
     * The engine is built in a field initializer, so it is sized from getWidth() and getHeight()
     * as they read during construction, before the canvas is shown.
     */
    public Engine engine = new Engine(0, 0,
            getWidth(), getHeight());
    private Seltatra midlet;

    public CalcCanvas(Seltatra midlet) {
        this.midlet = midlet;
    }

    public void reset() {
        engine.clear();
    }

    protected void paint(Graphics g) {
        engine.draw(g);
    }

    protected void keyPressed(int keyCode) {
        switch (keyCode) {
            // Keys 1, 3, 7 and 9 change the month or year shown and then fall through to the single
            // repaint at the end, unlike the game actions, which repaint and return themselves.
            case KEY_NUM1:
                // The flag passed to previous and next is true for keys 1 and 3 and false for
                // keys 7 and 9.
                engine.previous(true);
                engine.recalculate();
                engine.updateView();
                break;
            case KEY_NUM3:
                engine.next(true);
                engine.recalculate();
                engine.updateView();
                break;
            case KEY_NUM7:
                engine.previous(false);
                engine.recalculate();
                engine.updateView();
                break;
            case KEY_NUM9:
                engine.next(false);
                engine.recalculate();
                engine.updateView();
                break;
            default:
                // Get the game action associated with the key code
                switch (getGameAction(keyCode)) {
                    case UP:
                        engine.moveUp();
                        repaint();
                        return;

                    case LEFT:
                        engine.moveLeft();
                        repaint();
                        return;

                    case RIGHT:
                        engine.moveRight();
                        repaint();
                        return;

                    case DOWN:
                        engine.moveDown();
                        repaint();
                        return;

                    // FIRE opens a new note for the selected day only when the cell holds a day; on a
                    // blank cell it does nothing and no repaint happens.
                    case FIRE:
                        if (engine.getSelectedText().length() != 0) {
                            Seltatra.display.setCurrent(midlet.createTextBox(engine.getSelectedPath(),
                                    "", Seltatra.MODE_NEW_TEXT));
                        }

                        return;

                    default:
                        return;
                }
        }
        repaint();
    }
}
