/*
 * Streams PCM samples into an AudioTrack and plays one looping background track from the app's
 * assets with MediaPlayer. The constructor calls the native bindAudioFunctions(). PbActivity
 * drives pauseAudio(), resumeAudio() and stopMusic() from its lifecycle and focus handlers. Music
 * starts or pauses only while a PCM track exists, and writeBuffer() reads PbActivity.paused to
 * stop feeding the track while paused.
 */
package com.belrilor.android;

import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;

import java.io.IOException;

class PbAudio extends Thread
{
    private AudioTrack audioTrack;
    private PbActivity activity;
    private int bufferSize;
    private MediaPlayer musicPlayer;
    /**
     * Hands the current buffer from writeBuffer() to its writer thread; volatile makes the new
     * reference visible to that thread.
     */
    private static volatile short[] pendingBuffer;
    private Handler handler;

    public native void bindAudioFunctions();

    /**
     * Runs at maximum priority as a daemon thread, so it never keeps the process alive;
     * pauseAudio() lowers the priority and resumeAudio() restores it.
     */
    public PbAudio(PbActivity activity, Handler handler)
    {
        super("PbAudio");        
        this.activity = activity;
        this.handler = handler;
        audioTrack = null;
        setPriority(Thread.MAX_PRIORITY);
        setDaemon(true);
        bindAudioFunctions();
    }

    /**
     * Creates a track only while none exists; otherwise it keeps the current track and returns the
     * earlier size. channels == 1 selects mono and anything else stereo; bits == 1 selects 16-bit
     * PCM and anything else 8-bit. Example: (44100, 2, 1, 4096) builds a stereo 16-bit track with
     * a buffer of max(minimum, 4096) and returns 4096.
     */
    public int initAudio(int sampleRate, int channels, int bits, int requestedBufferSize)
    {
        System.out.println("initAudio: rate(" + sampleRate  + ") channels(" + channels + ") encoding(" + bits + ") bufferSize(" + requestedBufferSize + ")");

        if (null == audioTrack) {
            int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            if (1 == channels) {
                channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            }
            
            int encoding = AudioFormat.ENCODING_PCM_8BIT;
            if (1 == bits) {
                encoding = AudioFormat.ENCODING_PCM_16BIT;
            }

            // The requested size is what writeBuffer() writes per call and what is returned, even
            // when the track buffer is larger or creation fails; a failed creation leaves
            // audioTrack null, and writeBuffer() then returns 0.
            bufferSize = requestedBufferSize;
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
            int trackBufferSize = requestedBufferSize;
            if (minBufferSize > requestedBufferSize) {
                trackBufferSize = minBufferSize;
            }

            try {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding, trackBufferSize,AudioTrack.MODE_STREAM);
                System.out.println("Created audioTrack_");
            }
            catch (IllegalArgumentException e) {
                System.out.println("Failed to create audioTrack_");
                audioTrack = null;
            }
        }
        return bufferSize;
    }

    public void deinitAudio()     
    {
        System.out.println("deinitAudio");

        if (null != audioTrack) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    public void pauseAudio()
    {
        System.out.println("pauseAudio");
        setPriority(Thread.MIN_PRIORITY);

        // If pausing fails, the track reference is dropped, and later music calls then do nothing
        // because they need a track.
        if (null != audioTrack) {
            try {
                audioTrack.pause();
            }
            catch (IllegalStateException e) {
                System.out.println("Failed to pause audioTrack_");
                audioTrack = null;
            }
        }
        pauseMusic();
    }

    public void resumeAudio()
    {
        System.out.println("resumeAudio");
        setPriority(Thread.MAX_PRIORITY);

        if (null != audioTrack) {
            try {
                audioTrack.play();
            }
            catch (IllegalStateException e) {
                System.out.println("Failed to resume audioTrack_");
                audioTrack = null;
            }
        }
        playMusic();
    }

    /**
     * Synchronized, so only one write is in flight at a time. It writes bufferSize samples from
     * buffer, so buffer must hold at least that many. Returns the track's write result, or 0 when
     * there is no track or the activity is paused.
     */
    public synchronized int writeBuffer(short[] buffer)
    {
        int returnValue = 0;

        // skip if we aren't initialized
        if (null != audioTrack) {
            // sleep instead of writing while the activity is paused
            if (activity.paused) {
                try {
                    // sleep is static, so the calling thread sleeps for 200 ms, not this thread;
                    // this slows a caller that keeps writing while the activity is paused.
                    this.sleep(200);
                } catch (InterruptedException e) {
                }
            } else {
                // write directly on sdk versions 9 and lower, otherwise from a separate thread
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD)
                {
                    returnValue = audioTrack.write(buffer, 0, bufferSize);
                }
                else {
                    // hand the buffer over to the writer thread
                    pendingBuffer = buffer;
                    final int[] written = { 0 };
                    // A new thread is started for each buffer and joined at once, so the caller
                    // still blocks until the write finishes; the one-element array carries the
                    // result out of the Runnable.
                    Thread writer = new Thread(new Runnable() {
                            public void run()
                            {
                                written[0] = audioTrack.write(pendingBuffer, 0, bufferSize);
                            }
                        });
                    writer.start();
                    try {
                        writer.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }       
                    returnValue = written[0];
                }
            }
        }
        return returnValue;
    }

    /**
     * Replaces any current player. The new one is prepared synchronously, loops, and uses the same
     * volume on both channels, but only playMusic() starts it. On IOException it is released and
     * left null.
     */
    public synchronized void loadMusic(String fileName, float volume)
    {
        if (null != musicPlayer) {
            stopMusic();
        } 
    
        musicPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd = activity.getAssets().openFd(fileName);
            musicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            musicPlayer.prepare();
            musicPlayer.setLooping(true);
            musicPlayer.setVolume(volume, volume);
        } catch (IOException e) {
            e.printStackTrace();
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    public synchronized void playMusic()
    {
        // Music is tied to the PCM track: without a live track, start and pause do nothing.
        if ((null != musicPlayer) && (null != audioTrack)) {
            musicPlayer.start();
        } 
    }

    private synchronized void pauseMusic()
    {
        if ((null != musicPlayer) && (null != audioTrack)) {
            musicPlayer.pause();
        } 
    }

    public synchronized void stopMusic()
    {
        // Stopped and released even without a live track, so loadMusic never drops a live player.
        if (null != musicPlayer) {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        } 
    }

}
