// Stand-in for ExoPlayer v1's text.Cue, which no registry serves. Written from its callers in the app (XOPlayer's
// CaptionListener.onCues(List<Cue>)): one caption to show.
package com.google.android.exoplayer.text;

/**
 * One caption. The stand-in DemoPlayer makes one from each timed text line MediaPlayer reports.
 */
public class Cue {

    /** The caption's text. */
    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
