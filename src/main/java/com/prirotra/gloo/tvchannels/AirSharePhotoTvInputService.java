/*
 * Serves Android TV channels listed in ChannelList: photo slideshows, HLS streams and music or
 * video playlists. Each onCreateSession builds a SimpleSessionImpl. Its onTune releases the
 * current player, looks up the channel by URI and dispatches on media type to a start method that
 * builds a PhotoPlayer or an XOPlayer. The surface, volume and display size that the framework
 * supplies are stored in session fields, so a player built on a later tune or track can be
 * attached to them. For playlists, an ExoPlayer state listener moves to the next track when one
 * ends. When no track remains, a placeholder image is drawn straight onto the surface.
 */
package com.prirotra.gloo.tvchannels;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.tv.TvInputManager;
import android.media.tv.TvInputService;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.Surface;

import com.prirotra.gloo.BundleWrapper;
import com.prirotra.gloo.GlooApplication;
import com.prirotra.gloo.MainActivity;
import com.prirotra.gloo.R;
import com.prirotra.gloo.debug.Log;
import com.google.android.exoplayer.demo.player.DemoPlayer;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AirSharePhotoTvInputService extends TvInputService {
    /**
     * Builds a fresh session for each request; channelId is not used to pick anything.
     */
    @Override
    public Session onCreateSession(String channelId) {

        long init = System.currentTimeMillis();

        return new SimpleSessionImpl( this );
    }



    /**
     * A session holds at most one player in mPlayer. The last surface and stream volume are
     * remembered so that a player created on a later tune can be attached to them.
     */
    private class SimpleSessionImpl extends TvInputService.Session {
        /**
         * May still be null when a tune happens; players are then given a null surface until
         * onSetSurface arrives.
         */
        private Surface mSurface;
        /**
         * Default 1 is full volume, applied to both channels of each new player.
         */
        private float mVolume = 1;
        private MediaPlayer mPlayer;
        private MediaPlayer priorTunePlayer = null;
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        SimpleSessionImpl(Context context) {
            super(context);
            this.parent = context;
            ChannelList.init( GlooApplication.getInstance() );
            SharedPreferences sp = this.parent.getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
            this.displayHeight  = sp.getInt("displayHeight",-1);
            this.displayWidth  = sp.getInt("displayWidth",-1);

        }
        private String TAG = "AirShareTVInputService";
        Context parent = null;
        /**
         * Floats because they are passed straight to eglDrawImage for the placeholder image.
         */
        float displayHeight=-1, displayWidth = -1;
        // we create a new mediaplayer object on every new request- Maybe a bad idea.
        @Override
        public void onRelease() {
            Log.d(TAG, "TV SESSION ON Release");
            if(mPlayer != null) {
                mPlayer.stop();
                mPlayer.setSurface(null);
                mPlayer.release();
                Log.d(TAG, "tv session released mediaplayer");
                mPlayer = null;
                Log.d(TAG,"mplayer nulled");
            }
        }

        @Override
        public boolean onSetSurface(Surface s) {
            Log.d(TAG, "tv session -on set surface s=" + s);
            long start = System.currentTimeMillis();
            if (mPlayer != null) {
                mPlayer.setSurface(s);
                Log.d(TAG, "player surface is set to " + s);
            }
            mSurface = s;
            return true;
        }

        @Override
        public void onSetStreamVolume(float volume) {
            Log.d(TAG, " on set stream volume value=" + volume);

            if (mPlayer != null) {
                mPlayer.setVolume(volume, volume);
            }
            mVolume = volume;

        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            Log.d(TAG, "keycode=" + keyCode + ", event" + event.toString() );
            switch (keyCode) {
                default:
                    return false;
            }
        }


        @Override
        public boolean onTune(Uri uri) {
            long time = System.currentTimeMillis();
            Channel ch = null;
            try {
                Log.d(TAG, "ontune=" + uri.toString());
                if (mPlayer != null) {
                    try {
                        if (mPlayer.isPlaying()) {
                            mPlayer.stop();
                            Log.d(TAG, "onTune - stop playback on prior mediaplayer ");
                        }
                        mPlayer.release();
                    } catch ( Exception ex) {
                        ex.printStackTrace();
                        mPlayer.release();
                    }
                    Log.d(TAG, "onTune - release prior mediaplayer ");
                    mPlayer = null;
                    Log.d(TAG,"mplayer nulled");
                }
                ch = ChannelList.findByChannelURI(uri);
                if (ch == null) {
                    Log.d(TAG, "onTune unkown channel system uri = " + uri.toString());
                    return false;
                }
                Log.d(TAG, "onTune channel uri = " + uri.toString() + ", name=" + ch.getName() + ", type=" + ch.getType() + ", content uri=" +
                    ch.contentUri );

                // The event report has its own catch, so a failure there does not stop the tune.
                try {
                    MainActivity.fireEvent(
                            parent,"onTune", (new BundleWrapper()).putString("action", ch.getType())
                            .putString("label", ch.getName() + ";" + ch.getContentUri())
                            .putLong("code",ch.getId())
                    );
                } catch ( Exception ex) {

                }
                if (Channel.MEDIATYPE_PHOTO.equalsIgnoreCase(ch.getType()) ) {
                    // notifyTimeShiftStatusChanged exists only from API 23. Photo, audio and video
                    // channels announce time shift there, while HLS channels do not.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                        notifyTimeShiftStatusChanged(TvInputManager.TIME_SHIFT_STATUS_AVAILABLE);
                    }

                    return startPhotoPlayback( ch );

                } else if (Channel.MEDIATYPE_M3U8.equalsIgnoreCase(ch.getType()) ) {
                    return  startHLSPlayback( ch );
                }
                else if ( Channel.MEDIATYPE_AUDIO.equalsIgnoreCase(ch.getType()) ) {
                    // start a music list audio playback channel
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                        notifyTimeShiftStatusChanged(TvInputManager.TIME_SHIFT_STATUS_AVAILABLE);
                    }
                    return  startXOPlayback( ch, false );
                }
                else if ( Channel.MEDIATYPE_VIDEO.equalsIgnoreCase(ch.getType()) ) {
                    // start a video list video playback channel
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                        notifyTimeShiftStatusChanged(TvInputManager.TIME_SHIFT_STATUS_AVAILABLE);
                    }

                    return startXOPlayback( ch, true );

                }
               return false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        /**
         * The listener is built with isStream true, so the end of an HLS stream never advances a
         * playlist. Video is announced right after start rather than on the READY state.
         */
        private boolean startHLSPlayback(Channel ch) {
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
                Log.d(TAG, "exo mplayer nulled");
            }
            try {
                mPlayer = new XOPlayer(parent, ch);
                mPlayer.setSurface(mSurface);
                mPlayer.setVolume(mVolume, mVolume);
                xoListener = new XOStateListener(ch, true, true);
                mPlayer.prepare();
                mPlayer.start();
                notifyVideoAvailable();
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        /**
         * The prior player is released and kept in priorTunePlayer. The new PhotoPlayer gets this
         * session for its callbacks. A failure in prepare or start returns false, and content is
         * allowed only on success.
         */
        private boolean startPhotoPlayback( Channel ch ) {
            PhotoList.init( getApplicationContext() );
            if (mPlayer != null) {
                priorTunePlayer = mPlayer;
                mPlayer.release();
                Log.d(TAG, " start photoplayback; releasing prior player");
            }
            mPlayer = new PhotoPlayer(parent, ch);
            mPlayer.setSurface(mSurface);
            try {
                ((PhotoPlayer)mPlayer).setTVSessionCallback(this);
                mPlayer.prepare();
                mPlayer.start();

            } catch ( Exception E ) {
                return false;
            }
            notifyContentAllowed();

            return true;
        }

        /**
         * The media list is initialised here because the session may be started from outside the
         * app before the list has been loaded. If the first track fails, including when there are
         * no tracks, the player is released and false is returned.
         */
        private boolean startXOPlayback( Channel ch, boolean isVideo ) {
            xoListener = new XOStateListener(ch, isVideo, false);

            if ( isVideo ) {
                VideoList.init( getApplicationContext() ); // in case we're woken up by exterior intent

            }
            else {
                MusicList.init( getApplicationContext() ); // in case we're woken up by exterior intent
            }
            try {
                playNextTrack(ch, isVideo, xoListener );
            }
            catch (Exception ex ) {
                Log.d(TAG,ex.toString() );
                if (mPlayer != null) {
                    mPlayer.release();
                    mPlayer = null;
                    Log.d(TAG,"video mplayer nulled");
                }
                return false;
            }
            notifyContentAllowed();
            return true;
        }

        /**
         * Both playlists use the same getNextValidAudioURI call. The current player is always
         * released before the next one is built, so one track ends before the next begins. With no
         * URI, a placeholder bitmap is drawn through EGL, video is announced so it is visible, EGL
         * is torn down, and an exception tells the caller that nothing will play. Listed checked
         * and runtime failures are rethrown as a plain Exception.
         */
        private void playNextTrack(Channel ch, boolean isVideo, XOStateListener listener) throws Exception{


            try {
                Uri next = isVideo ?  VideoList.getNextValidAudioURI( ch ) : MusicList.getNextValidAudioURI( ch );
                if (mPlayer != null) {
                    mPlayer.release();
                    mPlayer = null;
                    Log.d(TAG, "play next track - mplayer nulled");
                }
                if ( next != null ) {
                    mPlayer = new XOPlayer(parent, ch);
                    Log.d(TAG, "============= video/music  url = " + next.toString());
                    Log.d(TAG, " mplayer - calling setsurface ");
                    mPlayer.setSurface(mSurface);
                    mPlayer.setVolume(mVolume, mVolume);
                    if ( listener != null ) {
                        ((XOPlayer)mPlayer).setStateListener(listener);
                    }
                    ((XOPlayer)mPlayer).prepare(next);

                    Log.d(TAG, " mPlayer calling start");
                    mPlayer.start();
                    return;

                }
                else {
                    // put picture - get path from res
                    Bitmap b = isVideo ? BitmapFactory.decodeResource(parent.getResources(), R.drawable.video_channel_empty ) :
                    BitmapFactory.decodeResource(parent.getResources(), R.drawable.music_channel_empty );
                    PhotoPlayer.eglSetup(mSurface);
                    PhotoPlayer.eglDrawImage(b, displayWidth, displayHeight);
                    notifyVideoAvailable();
                    PhotoPlayer.eglTearDown();
                    Log.d(TAG, " Channel " + ch.getName() + " - no more tracks returned");
                    throw new Exception("No valid media files were found.");
                }
            } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                e.printStackTrace();
                throw new Exception(e.toString());
            }
        }
        /**
         * Holds the channel, the media kind and whether the source is a stream, as captured at
         * tune time, so a track end can fetch the next item from the right list.
         */
        class XOStateListener implements DemoPlayer.Listener {
            final Channel chanF;
            final boolean isVideo;
            final boolean isStream;

            public XOStateListener( Channel chan, boolean isVid, boolean isStream ) {
                chanF = chan;
                isVideo = isVid;
                this.isStream = isStream;
            }
            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState) {
                switch( playbackState ) {
                    case com.google.android.exoplayer.ExoPlayer.STATE_READY :
                        Log.d(TAG,"XOmediaplayer is now READY - notify video available");
                        notifyVideoAvailable();
                        break;
                    case com.google.android.exoplayer.ExoPlayer.STATE_ENDED:
                        Log.d(TAG,"XOmediaplayer end of track");
                        try {
                            if ( ! isStream ) {
                                playNextTrack(chanF, isVideo, this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    default:
                        break;
                }

            }

            @Override
            public void onError(Exception e) {
                Log.d(TAG,"XOmediaplayer exception:" + e.toString() + ", " + e.getMessage() );

            }

            @Override
            public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {

            }
        }
        /**
         * The most recent listener, replaced by each HLS or playlist tune.
         */
        XOStateListener xoListener = null;

        @Override
        public void onSurfaceChanged(int format, int width, int height) {
            super.onSurfaceChanged(format, width, height);
            Log.d(TAG,"Surface Changed  ... w=" + width + ", h=" + height);
            displayWidth = width;
            displayHeight = height;
            if ( mPlayer != null && mPlayer instanceof PhotoPlayer) {
                ((PhotoPlayer)mPlayer).onSurfaceChanged( width, height );
            }
        }

        @Override
        public void onTimeShiftPause() {
            super.onTimeShiftPause();
            if ( mPlayer != null ) {
                mPlayer.pause();
            }
        }

        @Override
        public void onTimeShiftResume() {
            super.onTimeShiftResume();
            if ( mPlayer != null ) {
                mPlayer.start();
            }
            Log.d(TAG,"time shift resume");
        }

        @Override
        public void onSetCaptionEnabled(boolean enabled) {

        }

        @Override
        public void onTimeShiftSeekTo(long timeMs) {
            Log.d(TAG,"time shift seek to " + timeMs);
            super.onTimeShiftSeekTo(timeMs);
        }

        @Override
        public long onTimeShiftGetStartPosition() {
            return super.onTimeShiftGetStartPosition();
        }

        @Override
        public long onTimeShiftGetCurrentPosition() {
            return super.onTimeShiftGetCurrentPosition();
        }

        @Override
        public void notifyTimeShiftStatusChanged(int status) {
            Log.d(TAG, "time shift status chg =" + status);
            super.notifyTimeShiftStatusChanged(status);
        }

        @Override
        public void layoutSurface(int left, int top, int right, int bottom) {
            super.layoutSurface(left, top, right, bottom);
        }

        @Override
        public void onTimeShiftSetPlaybackParams(PlaybackParams params) {
            Log.d(TAG, "time shift playback params set");
            super.onTimeShiftSetPlaybackParams(params);
        }
    }
}
