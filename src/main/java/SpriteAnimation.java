/*
 * Plays an animation whose frames are made of image pieces placed at per-frame offsets. loadImages
 * and loadFrames must both run before draw. advanceFrame and resetFrame move the frame, and
 * release drops the loaded references.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.util.io.DataReader;
import engine.util.io.ResourceLoader;

public class SpriteAnimation {
	Image[] images;
	short frameCount;
	/**
	 * Holds the image index for each piece of each frame; a frame with no pieces has null rows
	 * here and in both offset arrays.
	 */
	byte[][] frameIndices;
	short[][] offsetX;
	short[][] offsetY;
	int currentFrame = 0;

	public void draw(Graphics g, int x, int y) {
		if (frameIndices[currentFrame] != null) {
			for (int i = 0; i < frameIndices[currentFrame].length; i++) {
				g.drawImage(images[frameIndices[currentFrame][i]], offsetX[currentFrame][i] + x, offsetY[currentFrame][i] + y, 0);
			}
		}
	}

	/**
	 * Stops at the last frame instead of wrapping and returns true there.
	 */
	public boolean advanceFrame() {
		if (currentFrame >= frameCount - 1) {
			return true;
		}
		currentFrame++;
		return false;
	}

	public int getCurrentFrame() {
		return currentFrame;
	}

	public void resetFrame() {
		currentFrame = 0;
	}

	/**
	 * Builds names as path plus index: path "/a/" with 2 images loads /a/0.dat and /a/1.dat.
	 */
	public void loadImages(String path, int numImages) throws IOException {
		images = new Image[numImages];
		for (int i = 0; i < numImages; i++) {
			images[i] = ResourceLoader.loadImage(path + i + ".dat");
		}
	}

	/**
	 * Reads a short frame count, then for each frame a byte piece count, and for each piece a byte
	 * image index and two short offsets. A piece count of zero or less leaves that frame empty.
	 */
	public void loadFrames(String path) throws IOException {
		DataReader reader = new DataReader(path);
		frameCount = reader.readShort();
		if (frameCount > 0) {
			frameIndices = new byte[frameCount][];
			offsetX = new short[frameCount][];
			offsetY = new short[frameCount][];
			for (int i = 0; i < frameCount; i++) {
				int numPieces = reader.readByte();
				if (numPieces > 0) {
					frameIndices[i] = new byte[numPieces];
					offsetX[i] = new short[numPieces];
					offsetY[i] = new short[numPieces];
					for (int j = 0; j < numPieces; j++) {
						frameIndices[i][j] = reader.readByte();
						offsetX[i][j] = reader.readShort();
						offsetY[i][j] = reader.readShort();
					}
				} else {
					frameIndices[i] = null;
					offsetX[i] = null;
					offsetY[i] = null;
				}
			}
		}
		reader.close();
		reader = null;
	}

	public void release() {
		if (frameIndices != null) {
			for (int i = 0; i < frameCount; i++) {
				if (frameIndices[i] != null) {
					frameIndices[i] = null;
					offsetX[i] = null;
					offsetY[i] = null;
				}
			}

			frameIndices = null;
			offsetX = null;
			offsetY = null;
		}

		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				if (images[i] != null) {
					images[i] = null;
				}
			}
			images = null;
		}
	}
}
