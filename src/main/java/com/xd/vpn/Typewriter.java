/*
 * Text view that reveals text one character per tick on its own Handler. animateText resets the
 * position, clears the view, cancels any running animation and posts the first tick after
 * charDelay.
 */
package com.xd.vpn;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class Typewriter extends AppCompatTextView {
    private CharSequence text;
    private int position;
    private long charDelay = 500; // Delay in milliseconds
    private Handler handler = new Handler();

    public Typewriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateText(CharSequence text) {
        this.text = text;
        this.position = 0;
        setText("");
        handler.removeCallbacks(typeRunnable);
        handler.postDelayed(typeRunnable, charDelay);
    }

    private Runnable typeRunnable = new Runnable() {
        @Override
        public void run() {
            // Sets the prefix before incrementing. For "ab" the ticks show "", "a" and "ab", then
            // stop because position 3 exceeds length 2, so a text takes its length plus one ticks.
            setText(text.subSequence(0, position++));
            if (position <= text.length()) {
                handler.postDelayed(typeRunnable, charDelay);
            }
        }
    };

    public void setCharacterDelay(long millis) {
        charDelay = millis;
    }
}
