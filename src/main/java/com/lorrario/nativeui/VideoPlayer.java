/*
 * Plays a video from an APK asset or a file path in a SurfaceView placed at a given pixel
 * rectangle over the SDL layout, and reports each stop to native code. Two fields coordinate the
 * threads under _lock: _targetState holds what the caller asked for, and _state holds what the
 * MediaPlayer is doing. A start sets the target and posts layoutOperation, which adds the surface
 * on the UI thread; surfaceCreated then creates, prepares and starts the player. Completion,
 * errors, stop and terminate all end in onVideoStopped, which removes the surface, releases the
 * player, resets state and calls native_onVideoStopped.
 */
package com.lorrario.nativeui;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorrario.hero.MainActivity;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.libsdl.app.SDLActivity;

public class VideoPlayer {
	private static final String TAG = "VideoPlayer";
	private static final int MAX_VOLUME = 100;
	/**
	 * Volume on a 0–100 scale. It starts at 0, so playback is silent until setVolume is called.
	 */
	private int _volume = 0;

	private MediaPlayer _player = null;
	private final Object _lock = new Object();
	
	private enum PlayerState {
		NULL,
		UNPREPARED,
		PLAYING
	}
	
	/**
	 * TERMINATE is never cleared by onVideoStopped, and both start methods refuse while the target
	 * is not NULL, so no video can start after terminate().
	 */
	private enum TargetState {
		NULL,
		PLAYING,
		TERMINATE
	}
	
	private PlayerState _state = PlayerState.NULL;
	private TargetState _targetState = TargetState.NULL;
	
	private String _assetFile = null;
	private String _fsFile = null;
	
	private Rect _videoRect = null;
	private SurfaceView _videoSurface = null;
	/**
	 * Playback position in ms, saved when the surface is destroyed and applied once the player
	 * restarts.
	 */
	private int _seekTo = 0;
	
	// executed within UI thread via LayoutOperation
	private SDLActivity.LayoutOperation layoutOperation = new SDLActivity.LayoutOperation() {
		@Override
		public void handleLayout(ViewGroup layout) {
			synchronized (_lock) {
				assert _state == PlayerState.NULL;
				assert _videoRect != null;
				
				// If a stop arrived between posting and running, no surface is added and the stop
				// is reported at once.
				if (_targetState == TargetState.PLAYING) {
					_videoSurface = new SurfaceView(MainActivity.getContext());
					{
						RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(_videoRect.width(), _videoRect.height());
						param.leftMargin = _videoRect.left;
						param.topMargin = _videoRect.top;
						layout.addView(_videoSurface, param);
					}
					_videoSurface.requestFocus();
					// Keeps the video surface drawn above the SDL surface in the same layout.
					_videoSurface.setZOrderOnTop(true);
					_videoSurface.setZOrderMediaOverlay(true);
					_videoSurface.getHolder().addCallback(surfCallback);
				} else {
					onVideoStopped();
				}
			}
		}
	};
	
	// executed in UI thread
	private SurfaceHolder.Callback surfCallback = new SurfaceHolder.Callback() {	
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d(TAG, "Surface created");
			boolean readyToPrepare = false;
			synchronized (_lock) {
				// NULL covers the first creation. PLAYING covers a surface recreated after
				// surfaceDestroyed, which released the player but left _state PLAYING, so playback
				// resumes from _seekTo.
				if (_state == PlayerState.NULL || _state == PlayerState.PLAYING) {
					if (_targetState == TargetState.PLAYING) {
						unsyncCreatePlayer(holder);
						// unsyncCreatePlayer leaves _player null when setting the data source
						// failed.
						if (_player != null) {
							readyToPrepare = true;
						}
					} else {
						onVideoStopped();
					}
				}
			}
			
			// prepare() runs outside the lock, so setVolume, stop and terminate on other threads
			// are not blocked while it loads.
			if (readyToPrepare) {
				try {
					_player.prepare();
				} catch (IOException e) {
					onError(e);
					return;
				}
			}
			
			synchronized (_lock) {
				if (readyToPrepare) {
					Log.i(TAG, "height " + _player.getVideoHeight() + " width " + _player.getVideoWidth());
					// A zero video dimension after prepare is handled like any other error and
					// stops playback.
					if (_player.getVideoHeight() == 0 || _player.getVideoWidth() == 0) {
						onError(null);
					} else {
						startPlaying();
					}
				}
			}
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.d(TAG, "Surface changed");			
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d(TAG, "Surface destroyed");
			synchronized (_lock) {
				if (_state == PlayerState.PLAYING) {
					assert _player != null;
					// The position is saved before release so that the next surfaceCreated can
					// seek back to it.
					_seekTo = _player.getCurrentPosition();				
					unsyncReleasePlayer();
				}
			}
		}
	};

	public void setVolume(final int volume) {
		synchronized (_lock) {
			_volume = volume;			
			if (_state == PlayerState.PLAYING && _player != null) {
				// The float cast avoids integer division; for example, 40 becomes 0.4 on both
				// channels.
				float level = (float)_volume / MAX_VOLUME;
				_player.setVolume(level, level);
			}			
		}
	}
	
	public boolean isPlaying() {
		synchronized (_lock) {
			// Also true while waiting for the surface, before any player exists.
			return _targetState == TargetState.PLAYING || _state == PlayerState.PLAYING;
		}
	}
	
	public boolean startAssetVideo(final String aFile, final int x, final int y, final int w, final int h) {
		synchronized (_lock) {
			// Only one video at a time; this also refuses every start after terminate().
			if (_targetState != TargetState.NULL || _state != PlayerState.NULL) {
				return false;
			}
		
			unsyncClear();
			
			_targetState = TargetState.PLAYING;
			_assetFile = aFile;
			// Converts width and height to edges, for example (10, 20, 300, 200) gives right 310
			// and bottom 220.
			_videoRect = new Rect(x, y, x + w, y + h);	
		}

		// Posted outside the lock; handleLayout takes _lock itself on the UI thread.
		MainActivity.postLayoutOperation(layoutOperation);
		return true;
	}
	
	public boolean startFileVideo(final String aFile, final int x, final int y, final int w, final int h) {
		synchronized (_lock) {
			if (_targetState != TargetState.NULL || _state != PlayerState.NULL) {
				return false;
			}
		
			unsyncClear();
			
			_targetState = TargetState.PLAYING;
			_fsFile = aFile;
			_videoRect = new Rect(x, y, x + w, y + h);	
		}
		
		MainActivity.postLayoutOperation(layoutOperation);
		return true;
	}

	public boolean stopCurrentVideo() {
		synchronized (_lock) {
			if (_targetState != TargetState.PLAYING) {
				return false;
			} else {
				_targetState = TargetState.NULL;
				
				// With a running player, cleanup is pushed to the UI thread 5 ms later. Otherwise
				// layoutOperation or surfaceCreated finds the target not PLAYING and stops by
				// itself. The timer is cancelled after its one run so its thread ends.
				if (_state == PlayerState.PLAYING) {
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {				
						@Override
						public void run() {
							MainActivity.getInstance().runOnUiThread(new Runnable() {							
								@Override
								public void run() {
									onVideoStopped();
								}
							});
							timer.cancel();
						}
					}, 5);
				}

				return true;
			}
		}
	}
	
	public void terminate() {
		synchronized (_lock) {
			_targetState = TargetState.TERMINATE;
			
			// Without a running player, pending layout or surface callbacks see TERMINATE and call
			// onVideoStopped themselves.
			if (_state == PlayerState.PLAYING) {
				onVideoStopped();
			}
		}
	}
	
	private void unsyncClear() {
		_assetFile = null;
		_fsFile = null;
		_videoRect = null;
		_videoSurface = null;
		_seekTo = 0;
	}

	private MediaPlayer.OnCompletionListener onVideoEnd = new MediaPlayer.OnCompletionListener() {			
		@Override
		public void onCompletion(MediaPlayer mp) {
			assert mp == _player;
			onVideoStopped();
		}
	};
	
	private MediaPlayer.OnErrorListener onVideoError = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			assert mp == _player;
			onPlayerError(what, extra);
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};

	private void startPlaying() {
		_player.setDisplay(_videoSurface.getHolder());
		// The target is re-checked because a stop may have arrived while prepare() ran unlocked.
		if (_targetState == TargetState.PLAYING) {
			_player.start();
			if (_player.isPlaying()) {
				_state = PlayerState.PLAYING;
				if (_seekTo > 0) {
					_player.seekTo(_seekTo);
					_seekTo = 0;
				}
				float level = (float)_volume / MAX_VOLUME;
				_player.setVolume(level, level);
			} else {
				onError(null);
			}
		} else {
			onVideoStopped();
		}
	}

	private void unsyncCreatePlayer(SurfaceHolder holder) {
		_player = new MediaPlayer();
		// On a data-source failure, onError runs onVideoStopped, which sets _state back to NULL
		// and _player to null.
		_state = PlayerState.UNPREPARED; // preparation is synchronous
		_player.setScreenOnWhilePlaying(true);
		_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		_player.setOnCompletionListener(onVideoEnd);
		_player.setOnErrorListener(onVideoError);

		try {
			if (_assetFile != null) {
				AssetManager assetManager = MainActivity.getInstance().getApplicationContext().getAssets();
				AssetFileDescriptor fd = null;
				try {					
					// The descriptor is closed right after setDataSource, whether or not it
					// succeeded.
					fd = assetManager.openFd(_assetFile);
					_player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					if (fd != null) {
						fd.close();
					}
				}
			} else if (_fsFile != null) {
				_player.setDataSource(_fsFile);
			} else {
				throw new Exception("FILE is null");
			}
		} catch (Exception e) {
			onError(e);
		}
	}

	private void onError(Throwable error) {
		if (error != null) {
			Log.e(TAG, "VIDEO ERROR", error);
		} else {
			Log.e(TAG, "VIDEO ERROR");
		}
		onVideoStopped();
	}
	
	private void onPlayerError(int type, int extra) {
		Log.e(TAG, String.format("VIDEO ERROR %d %d", type, extra));
		onVideoStopped();		
	}

	private void onVideoStopped() {
		Log.d(TAG, "video stopped");
		// Monitors are reentrant, so callers already holding _lock can call this without
		// deadlocking.
		synchronized (_lock) {
			destroyVideoSurface();
			unsyncReleasePlayer();
			_state = PlayerState.NULL;
			if (_targetState != TargetState.TERMINATE) {
				_targetState = TargetState.NULL;
			}
		}
		
		// The native callback is made after the lock is released.
		safe_native_onVideoStopped();
	}
	
	private void destroyVideoSurface() {
		Log.d(TAG, "destroyVideoSurface " + _videoSurface);
		if (_videoSurface != null) {
			final SurfaceView surface = _videoSurface;
			
			MainActivity.postLayoutOperation(new SDLActivity.LayoutOperation() {
				@Override
				public void handleLayout(ViewGroup layout) {
					// The callback is removed before the view is detached, so the resulting
					// surfaceDestroyed does not reach the player logic.
					surface.getHolder().removeCallback(surfCallback);
					surface.setVisibility(SurfaceView.INVISIBLE);
					
					ViewGroup parent = (ViewGroup) surface.getParent();
					Log.d(TAG, "destroyVideoSurface remove view" + parent);
					if (parent != null) {
						parent.removeView(surface);
					}
				}
			});
		}
		
		_videoSurface = null;
	}
	
	private void safe_native_onVideoStopped() {
		try {
			native_onVideoStopped();
		} catch (Throwable t) {
			Log.e(TAG, "Can't call native onStop method", t);
		}
	}
	
	private void unsyncReleasePlayer() {
		if (_player != null) {
			_player.setOnCompletionListener(null);
			_player.setOnErrorListener(null);
			_player.release();
		}
		_player = null;
	}

	private native void native_onVideoStopped();

}
