/*
 * A SurfaceView base that redraws itself on its own thread while its surface exists.
 * surfaceCreated starts a loop that locks the holder's canvas, hands it to the subclass's doDraw,
 * posts it and sleeps przerwa milliseconds. surfaceDestroyed interrupts that thread and waits for
 * it to end.
 */
package pgn.live;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/*
 * Widok, ktory sam sie rysuje: od surfaceCreated do surfaceDestroyed jego watek blokuje plotno,
 * wola doDraw, wysyla plotno i chwile spi.
 */
public abstract class DrawingView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Pause between frames in milliseconds, so at most about twenty frames a second.
	 */
	private static final long przerwa = 50;
	private Thread watek;

	public DrawingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getHolder().addCallback(this);
	}

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public DrawingView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public abstract void doDraw(Canvas c);

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		watek = new Thread() {
			@Override
			public void run() {
				while (!isInterrupted()) {
					Canvas c = holder.lockCanvas();
					// lockCanvas gives null when no canvas can be had; that frame is skipped but
					// the loop still sleeps.
					if (c != null) {
						try {
							doDraw(c);
						} finally {
							// In finally so the canvas is unlocked even when doDraw throws; the
							// exception still ends the thread.
							holder.unlockCanvasAndPost(c);
						}
					}
					try {
						sleep(przerwa);
					} catch (InterruptedException e) {
						// An interrupt during sleep clears the flag, so the loop returns here
						// instead of relying on isInterrupted.
						return;
					}
				}
			}
		};
		watek.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Android wants no drawing on the surface after this returns, so wait for the thread.
		watek.interrupt();
		try {
			watek.join();
		} catch (InterruptedException e) {
		}
	}
}
