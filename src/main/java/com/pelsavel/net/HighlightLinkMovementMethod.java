/*
 * Extends LinkMovementMethod to highlight a touched ClickableSpan and send taps and long presses
 * to optional listeners. onTouchEvent finds the span under the pointer with findClickableSpan and
 * stores it as pressedSpan on ACTION_DOWN. It paints a BackgroundColorSpan and selection through
 * highlightSpan, and schedules a delayed long-press task when a long-click listener is set.
 * ACTION_UP dispatches a click only if no long press was flagged and the finger lifted on the span
 * it pressed. dispatchClick and dispatchLongClick let the listener handle the URL first and
 * otherwise call the span's onClick; reset then clears per-gesture state, the highlight and any
 * pending long press.
 */
package com.pelsavel.net;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.lang.reflect.Field;

public class HighlightLinkMovementMethod extends LinkMovementMethod {
    public static boolean debugMode = false;
    /**
     * Both setters refuse to install listeners when they are called on this instance.
     */
    private static HighlightLinkMovementMethod sharedInstance;
    /**
     * Filled by the static block; entries 0 and 1 are the setters' exception messages and entry 2
     * is the field name read by reflection in highlightSpan.
     */
    private static final String[] messages;
    /**
     * Reused on every hit test so that no RectF is allocated per touch event; it holds the touched
     * line's bounds in layout coordinates.
     */
    private final RectF lineBounds = new RectF();
    /**
     * When true, ACTION_UP skips the normal click and ACTION_MOVE stops updating the highlight;
     * reset sets it back to false.
     */
    private boolean longPressed;
    /**
     * The span under the pointer at ACTION_DOWN, possibly null; later events compare against it to
     * tell whether the gesture stayed on one link.
     */
    private ClickableSpan pressedSpan;
    /**
     * Makes highlightSpan add at most one BackgroundColorSpan per gesture, and tells
     * removeHighlight that a tagged span exists to remove.
     */
    private boolean highlighted;
    private Predicate linkClickListener;
    private Condition longClickListener;
    /**
     * The callback posted on the TextView; it is null when no long press is scheduled.
     */
    private DeferredRunnable longPressRunnable;
    /**
     * Lets setAutoLinkMask(0) run once per change of TextView instead of on every event.
     */
    private int lastViewHash;

    // Decodes the obfuscated message strings.
    static {
        String[] decoded = new String[3];
        int total = ""
                .length();
        char chunkLength = '\u00b1';
        int start = -1;
        int index = 0;
        while (true) {
            start++;
            int end = chunkLength + start;
            char[] chars = ""
                    .substring(start, end).toCharArray();
            int charCount = chars.length;
            for (int j = 0; charCount > j; j++) {
                char ch = chars[j];
                int key;
                switch (j % 7) {
                    case 0:
                        key = 64;
                        break;
                    case 1:
                        key = 36;
                        break;
                    case 2:
                        key = 53;
                        break;
                    case 3:
                        key = 115;
                        break;
                    case 4:
                        key = 76;
                        break;
                    case 5:
                        key = 17;
                        break;
                    default:
                        key = 52;
                        break;
                }
                chars[j] = (char) (ch ^ key);
            }
            String value = new String(chars).intern();
            int next = index + 1;
            decoded[index] = value;
            if (end >= total) {
                break;
            }
            chunkLength = ""
                    .charAt(end);
            index = next;
            start = end;
        }
        messages = decoded;
    }

    protected HighlightLinkMovementMethod() {
    }

    /**
     * args is unused; each call returns a new instance.
     */
    public static HighlightLinkMovementMethod newInstance(Object[] args) {
        return new HighlightLinkMovementMethod();
    }

    /**
     * Sets longPressed on the instance at args[0] and returns the value stored, since an
     * assignment expression yields its new value.
     */
    static boolean setLongPressed(Object[] args) {
        return ((HighlightLinkMovementMethod) args[0]).longPressed = (Boolean) args[1];
    }

    /**
     * Ends a gesture by clearing the press state, then the highlight, then any long press that has
     * not fired yet.
     */
    private void reset(Object[] args) {
        TextView tv = (TextView) args[0];
        longPressed = false;
        pressedSpan = null;
        removeHighlight(new Object[]{tv});
        cancelLongPress(new Object[]{tv});
    }

    /**
     * Removes the posted runnable before it can run; with nothing pending it does nothing.
     */
    protected void cancelLongPress(Object[] args) {
        TextView tv = (TextView) args[0];
        if(longPressRunnable != null) {
            tv.removeCallbacks(longPressRunnable);
            longPressRunnable = null;
        }

    }

    /**
     * The text must be Spannable, and the tagged span is read only after highlightSpan has stored
     * it, which the highlighted flag guarantees.
     */
    protected void removeHighlight(Object[] args) {
        TextView tv = (TextView) args[0];
        if(highlighted) {
            highlighted = false;
            Spannable buffer = (Spannable)tv.getText();
            BackgroundColorSpan highlight = (BackgroundColorSpan)tv.getTag(ViewIds.bettermovementmethod_highlight_background_span);
            buffer.removeSpan(highlight);
            Selection.removeSelection(buffer);
        }

    }

    /**
     * Returns this so calls can be chained.
     */
    public HighlightLinkMovementMethod setOnLinkClickListener(Object[] args) {
        Predicate listener = (Predicate) args[0];
        if(this == sharedInstance) {
            throw new UnsupportedOperationException(messages[0]);
        } else {
            linkClickListener = listener;
            return this;
        }
    }

    public HighlightLinkMovementMethod setOnLongClickListener(Object[] args) {
        Condition listener = (Condition) args[0];
        if(this == sharedInstance) {
            throw new UnsupportedOperationException(messages[1]);
        } else {
            longClickListener = listener;
            return this;
        }
    }

    /**
     * Converts the touch to layout coordinates by subtracting padding and adding scroll, then maps
     * it to a line and a character offset. Example: x = 120 with left padding 20 and scrollX 30
     * gives x = 130.
     */
    protected ClickableSpan findClickableSpan(Object[] args) {
        TextView tv = (TextView) args[0];
        Spannable buffer = (Spannable) args[1];
        MotionEvent event = (MotionEvent) args[2];
        boolean debugMode = HighlightLinkMovementMethod.debugMode;
        int x = (int)event.getX();
        int y = (int)event.getY();
        x -= tv.getTotalPaddingLeft();
        y -= tv.getTotalPaddingTop();
        x += tv.getScrollX();
        y += tv.getScrollY();
        Layout layout = tv.getLayout();
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        lineBounds.left = layout.getLineLeft(line);
        lineBounds.top = layout.getLineTop(line);
        lineBounds.right = layout.getLineWidth(line) + lineBounds.left;
        lineBounds.bottom = layout.getLineBottom(line);
        // getOffsetForHorizontal snaps to the nearest character, so a touch past the end of a
        // short line would otherwise hit the last link on it; this test returns null instead.
        if(!lineBounds.contains(x, y)) {
            return null;
        } else {
            // A zero-length range returns the spans that cover that offset.
            ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);

            for(int i = 0; i < links.length; ++i) {
                ClickableSpan single = links[i];
                if(single instanceof ClickableSpan) {
                    return single;
                }

                if(debugMode) {
                    return null;
                }
            }

            return null;
        }
    }

    /**
     * Posts the wrapped task after the system long-press timeout and keeps a reference so that
     * cancelLongPress can remove it.
     */
    protected void startLongPress(Object[] args) {
        TextView tv = (TextView) args[0];
        LongPressTask task = (LongPressTask) args[1];
        longPressRunnable = new DeferredRunnable();
        longPressRunnable.setTask(new Object[]{task});
        tv.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
    }

    /**
     * Passes the view and the link's URL to longClickListener; with no listener, or a false
     * result, the span's own onClick runs.
     */
    protected void dispatchLongClick(Object[] args) {
        TextView tv = (TextView) args[0];
        ClickableSpan span = (ClickableSpan) args[1];
        boolean handled = false;
        ClickedLink click = ClickedLink.of(new Object[]{tv, span});
        if(longClickListener != null) {
            handled = longClickListener.isMet(new Object[]{tv, click.getUrl(new Object[0])});
        }

        if(!handled) {
            click.getSpan(new Object[0]).onClick(tv);
        }

    }

    @Override
    public boolean onTouchEvent(TextView tv, Spannable buffer, MotionEvent event) {
        boolean debugMode = HighlightLinkMovementMethod.debugMode;
        // A zero auto-link mask stops later setText calls from adding link spans automatically.
        if(lastViewHash != tv.hashCode()) {
            lastViewHash = tv.hashCode();
            tv.setAutoLinkMask(0);
        }

        ClickableSpan link = findClickableSpan(new Object[]{tv, buffer, event});
        // Only ACTION_DOWN sets pressedSpan, so later events are judged against the span that
        // started the gesture.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            pressedSpan = link;
        }

        // Each handled action returns touched, so a gesture that began off a link is not consumed
        // and reaches other handling.
        boolean touched = pressedSpan != null;
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(link != null) {
                    highlightSpan(new Object[]{tv, link, buffer});
                }

                // A long press is scheduled only when it began on a link and a listener exists to
                // receive it.
                if(touched && longClickListener != null) {
                    LinkLongPressTask longPressTask = new LinkLongPressTask(this, tv, link);
                    startLongPress(new Object[]{tv, longPressTask});
                }

                return touched;
            case MotionEvent.ACTION_UP:
                // Example: press link A, slide to link B and lift; link is B while pressedSpan is
                // A, so no click fires.
                if(!longPressed && touched && link == pressedSpan) {
                    dispatchClick(new Object[]{tv, link});
                }

                reset(new Object[]{tv});
                return touched;
            case MotionEvent.ACTION_MOVE:
                // Leaving the pressed span cancels the long press but keeps pressedSpan, so
                // sliding back and lifting on it still clicks.
                if(link != pressedSpan) {
                    cancelLongPress(new Object[]{tv});
                }

                // highlightSpan does nothing while a highlight is shown, so moving keeps the first
                // highlight; with no link under the pointer it is removed.
                if(!longPressed) {
                    if(link != null) {
                        highlightSpan(new Object[]{tv, link, buffer});
                        if(!debugMode) {
                            return touched;
                        }
                    }

                    removeHighlight(new Object[]{tv});
                }

                return touched;
            // A cancelled gesture clears all state and is never reported as consumed.
            case MotionEvent.ACTION_CANCEL:
                reset(new Object[]{tv});
                return false;
            default:
                return false;
        }
    }

    /**
     * Only the first call in a gesture adds a span; later calls return until removeHighlight
     * clears the flag.
     */
    protected void highlightSpan(Object[] args) {
        TextView tv = (TextView) args[0];
        ClickableSpan span = (ClickableSpan) args[1];
        Spannable buffer = (Spannable) args[2];
        boolean debugMode = HighlightLinkMovementMethod.debugMode;
        if(highlighted) {
            return;
        }

        highlighted = true;
        int start = buffer.getSpanStart(span);
        int end = buffer.getSpanEnd(span);
        int highlightColor;

        // On API 16 and above the TextView's own highlight color is used; older versions read a
        // Paint field by reflection, and if that fails the text and link colors are averaged.
        resolveColor: {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                highlightColor = tv.getHighlightColor();
                if(!debugMode) {
                    break resolveColor;
                }
            }

            try {
                // Reads the highlight paint through reflection.
                Field field = tv.getClass().getDeclaredField(messages[2]);
                field.setAccessible(true);
                Paint paint = (Paint)field.get(tv);
                highlightColor = paint.getColor();
            } catch (Exception e) {
                e.printStackTrace();
                int textColor = tv.getTextColors().getDefaultColor();
                int linkColor = tv.getLinkTextColors().getDefaultColor();
                int mixedColor = Color.rgb((Color.red(textColor) + Color.red(linkColor)) / 2, (Color.green(textColor) + Color.green(linkColor)) / 2, (Color.blue(textColor) + Color.blue(linkColor)) / 2);
                // If averaging leaves the text or the link color unchanged, as when both are
                // equal, the inverse is used so that the highlight stays visible. Example: both
                // black gives a black mix, so the highlight becomes white.
                if(mixedColor == textColor || mixedColor == linkColor) {
                    highlightColor = Color.rgb(255 - Color.red(mixedColor), 255 - Color.green(mixedColor), 255 - Color.blue(mixedColor));
                    if(debugMode) {
                        highlightColor = mixedColor;
                    }
                } else {
                    highlightColor = mixedColor;
                }
            }
        }

        BackgroundColorSpan highlight = new BackgroundColorSpan(highlightColor);
        // SPAN_INCLUSIVE_INCLUSIVE makes the highlight also cover text inserted at either edge of
        // the link.
        buffer.setSpan(highlight, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // The tag lets removeHighlight find and remove this exact span later.
        tv.setTag(ViewIds.bettermovementmethod_highlight_background_span, highlight);
        // Selection is set to the link range as well, and removeHighlight clears it with the span.
        Selection.setSelection(buffer, start, end);
    }

    /**
     * Like dispatchLongClick but uses linkClickListener.handle; an unhandled click reaches the
     * span's onClick.
     */
    protected void dispatchClick(Object[] args) {
        TextView tv = (TextView) args[0];
        ClickableSpan span = (ClickableSpan) args[1];
        boolean handled = false;
        ClickedLink click = ClickedLink.of(new Object[]{tv, span});
        if(linkClickListener != null) {
            handled = linkClickListener.handle(new Object[]{tv, click.getUrl(new Object[0])});
        }

        if(!handled) {
            click.getSpan(new Object[0]).onClick(tv);
        }

    }
}
