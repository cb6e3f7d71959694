/*
 * Loads a GIF's frames from a bundle entry and cycles through them on the display's timer. load
 * sets the index to the last frame so that next shows frame 0. next replaces the current Image and
 * schedules itself again, and the paint listener draws that image. Only one Image exists at a
 * time; it is disposed on each step and when the widget is disposed.
 */
package com.prirovio.pack.ui;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.osgi.framework.Bundle;

/** Shows an animated GIF, playing its frames in a loop until the viewer is disposed. */
public class GifViewer extends Canvas {

	/**
	 * Empty until load, so computeSize and next work before anything is loaded.
	 */
	private ImageData[] frames = new ImageData[0];
	private Image image;
	private int frame;

	public GifViewer(Composite parent) {
		super(parent, SWT.DOUBLE_BUFFERED);
		addPaintListener(e -> {
			if (image != null) {
				ImageData data = frames[frame];
				// Centres horizontally plus the frame's own offset, e.g. canvas width 200, frame
				// width 100, x 10 draw at 60.
				e.gc.drawImage(image, (getSize().x - data.width) / 2 + data.x, data.y);
			}
		});
		addDisposeListener(e -> {
			if (image != null) {
				image.dispose();
			}
		});
	}

	/** Loads the GIF at the path of the bundle and starts playing it. */
	public void load(Bundle bundle, String path) throws IOException {
		URL url = bundle.getEntry(path);
		if (url == null) {
			throw new FileNotFoundException(path);
		}
		try (InputStream in = url.openStream()) {
			frames = new ImageLoader().load(in);
		} catch (SWTException e) {
			throw new IOException(e);
		}
		// The increment in next wraps this to 0, so playback starts at the first frame.
		frame = frames.length - 1;
		next();
	}

	private void next() {
		// A timer can still fire after disposal; returning here ends the loop.
		if (isDisposed() || frames.length == 0) {
			return;
		}
		frame = (frame + 1) % frames.length;
		if (image != null) {
			image.dispose();
		}
		image = new Image(getDisplay(), frames[frame]);
		redraw();
		if (frames.length > 1) {
			// GIF delays are in hundredths of a second, so times 10 gives milliseconds with a 50
			// ms floor, e.g. delay 3 waits 50, delay 8 waits 80. A single frame schedules nothing.
			getDisplay().timerExec(Math.max(frames[frame].delayTime * 10, 50), this::next);
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// 16 by 16 before loading, otherwise the first frame's size, unless a hint overrides it.
		int width = frames.length == 0 ? 16 : frames[0].width;
		int height = frames.length == 0 ? 16 : frames[0].height;
		return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height : hHint);
	}
}
