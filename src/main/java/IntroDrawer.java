/*
 * Animates a scroll unrolling from the jing image and then shows a caption on it, stepping by
 * stage.state. On the first call without a cached image, both draw methods load it into
 * stage.canvas.introImage, record its size and reset the state to 0. States 0 to 5 widen the
 * scroll, 6 to 12 show one of two caption regions, and 13 to 15 switch the scroll off, set the
 * head sprite's action and release the image. The two methods differ only in caption regions, the
 * flag they clear and the action number.
 */
import javax.microedition.lcdui.Graphics;

public final class IntroDrawer {
	/**
	 * Starts at 8; here it is only read and written through getStep and setStep.
	 */
	private int step;
	/**
	 * Image size, cached on load; the right end piece is cut from the last 29 pixel columns.
	 */
	private int frameHeight;
	private int frameWidth;
	private int startX = 5;

	public IntroDrawer() {
		step = 8;
	}

	public final void drawSkillScroll(Graphics g, GameStage stage) {
		if (stage.canvas.introImage == null) {
			stage.canvas.introImage = GameUtil.loadImage("jing");
			frameHeight = stage.canvas.introImage.getHeight();
			frameWidth = stage.canvas.introImage.getWidth();
			stage.state = 0;
		}
		switch (stage.state) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			// Subtraction binds before the shift, so the scroll is centred in 204 pixels: a
			// 60-pixel image sits at y 72.
			DrawUtil.drawImageClipped(g, stage.canvas.introImage, startX, 204 - frameHeight >> 1, 0, 0, 29, frameHeight);
			// Each state adds two 11-pixel strips, so the right end moves 22 pixels per state; at
			// state 5 it sits at startX+139.
			for (int i = 0; i < stage.state << 1; i++) {
				DrawUtil.drawImageClipped(g, stage.canvas.introImage, startX + 29 + i * 11, 204 - frameHeight >> 1, 29, 0, 11, frameHeight);
			}
			DrawUtil.drawImageClippedTransformed(g, stage.canvas.introImage, startX + 29 + stage.state * 22, 204 - frameHeight >> 1, frameWidth - 29, 0, 29, frameHeight, (byte) 4);
			return;
		case 6:
		case 7:
			DrawUtil.drawImageClipped(g, stage.canvas.introImage, startX, 204 - frameHeight >> 1, 0, 0, 29, frameHeight);
			for (int i = 0; i < 10; i++) {
				DrawUtil.drawImageClipped(g, stage.canvas.introImage, startX + 29 + i * 11, 204 - frameHeight >> 1, 29, 0, 11, frameHeight);
			}
			DrawUtil.drawImageClippedTransformed(g, stage.canvas.introImage, startX + 29 + 110, 204 - frameHeight >> 1, frameWidth - 29, 0, 29, frameHeight, (byte) 4);
			// Fully open (10 strips, 110 pixels), the scroll shows its first caption region in
			// states 6 and 7 and a second in 8 to 12.
			DrawUtil.drawImageClipped(g, stage.canvas.introImage, 19, 77, 165, 49, 137, 50);
			return;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			DrawUtil.drawImageClipped(g, stage.canvas.introImage, startX, 204 - frameHeight >> 1, 0, 0, 29, frameHeight);
			for (int i = 0; i < 10; i++) {
				DrawUtil.drawImageClipped(g, stage.canvas.introImage, startX + 29 + i * 11, 204 - frameHeight >> 1, 29, 0, 11, frameHeight);
			}
			DrawUtil.drawImageClippedTransformed(g, stage.canvas.introImage, startX + 29 + 110, 204 - frameHeight >> 1, frameWidth - 29, 0, 29, frameHeight, (byte) 4);
			DrawUtil.drawImageClipped(g, stage.canvas.introImage, 33, 80, 185, 3, 110, 38);
			return;
		case 13:
		case 14:
		case 15:
			// Clearing introImage makes the next call reload it and restart at state 0; states
			// above 15 draw nothing.
			stage.skillScrollOn = false;
			stage.headSprite.setAction(5);
			stage.state = 0;
			stage.canvas.introImage = null;
			return;
		}
	}

	public final void drawTimeScroll(Graphics g, GameStage stage) {
		if (stage.canvas.introImage == null) {
			stage.canvas.introImage = GameUtil.loadImage("jing");
			frameHeight = stage.canvas.introImage.getHeight();
			frameWidth = stage.canvas.introImage.getWidth();
			stage.state = 0;
		}
		switch (stage.state) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			DrawUtil.drawImageClipped(g, stage.canvas.introImage, startX, 204 - frameHeight >> 1, 0, 0, 29, frameHeight);
			for (int i = 0; i < stage.state << 1; i++) {
				DrawUtil.drawImageClipped(g, stage.canvas.introImage, startX + 29 + i * 11, 204 - frameHeight >> 1, 29, 0, 11, frameHeight);
			}
			DrawUtil.drawImageClippedTransformed(g, stage.canvas.introImage, startX + 29 + stage.state * 22, 204 - frameHeight >> 1, frameWidth - 29, 0, 29, frameHeight, (byte) 4);
			return;
		case 6:
		case 7:
			DrawUtil.drawImageClipped(g, stage.canvas.introImage, startX, 204 - frameHeight >> 1, 0, 0, 29, frameHeight);
			for (int i = 0; i < 10; i++) {
				DrawUtil.drawImageClipped(g, stage.canvas.introImage, startX + 29 + i * 11, 204 - frameHeight >> 1, 29, 0, 11, frameHeight);
			}
			DrawUtil.drawImageClippedTransformed(g, stage.canvas.introImage, startX + 29 + 110, 204 - frameHeight >> 1, frameWidth - 29, 0, 29, frameHeight, (byte) 4);
			DrawUtil.drawImageClipped(g, stage.canvas.introImage, 16, 78, 40, 0, 144, 52);
			return;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			DrawUtil.drawImageClipped(g, stage.canvas.introImage, startX, 204 - frameHeight >> 1, 0, 0, 29, frameHeight);
			for (int i = 0; i < 10; i++) {
				DrawUtil.drawImageClipped(g, stage.canvas.introImage, startX + 29 + i * 11, 204 - frameHeight >> 1, 29, 0, 11, frameHeight);
			}
			DrawUtil.drawImageClippedTransformed(g, stage.canvas.introImage, startX + 29 + 110, 204 - frameHeight >> 1, frameWidth - 29, 0, 29, frameHeight, (byte) 4);
			DrawUtil.drawImageClipped(g, stage.canvas.introImage, 26, 79, 40, 52, 124, 47);
			return;
		case 13:
		case 14:
		case 15:
			stage.timeScrollOn = false;
			stage.headSprite.setAction(4);
			stage.state = 0;
			stage.canvas.introImage = null;
			// Only on stage index 0 does closing also clear musicOn and titleShown.
			if (stage.stageIndex == 0) {
				stage.musicOn = false;
				stage.titleShown = false;
			}
			return;
		}
	}

	public final int getStep() {
		return step;
	}

	public final void setStep(int st) {
		step = st;
	}
}
