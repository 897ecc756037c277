package unnamed;

import com.micazookmobile.MainMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Transform;

public final class Renderer extends GameCanvas {
    private static float frameStep = 33.0F; public float timeAccumulator = 0.0F;
    public int frameCount;
    private static Camera camera;
    private static Transform cameraTransform;
    private static Background background;
    private static MainMIDlet midlet;
    private static Image spriteSheet;
    private static boolean transitionDone;
    private static ImageText textBox;
    private static int canvasWidth;
    private static int canvasHeight;
    public static boolean showHint;
    private static int transitionTarget;
    static {
        new Transform();
        camera = new Camera();
        cameraTransform = new Transform();
        background = new Background();
        running = false;
        paused = false;
    }
    private static boolean paused;
    private static Image overlayImage;
    private static Image hintImage;
    private static int bandHeight;
    private static int bandLast;
    private static int fromColor;
    private static int toColor;

    public static void setTransition(int mode, int steps) {
        transitionFrame = steps * 3;
        transitionTarget = 0;
        transitionDone = false;
        transitionMode = mode;
    }

    private static int transitionFrame;
    private static int transitionMode;
    private long lastTime;
    public static boolean running;

    public Renderer(MainMIDlet midlet) {
        super(false);
        lastTime = System.currentTimeMillis();
        setFullScreenMode(true);
        Renderer.midlet = midlet;
        // the fire key code is queried but its value is not used
        if (Math.abs(getKeyCode(8)) == 53) {
            return;
        }
        Math.abs(getKeyCode(8));
    }

    public final void setVisible(boolean b) {
        if (b) {
            initGame();
        }
    }

    private void initGame() {
        Transform transform = new Transform();
        transform.postTranslate(0.0F, 0.0F, -50.0F);
        transform.postRotate(60.0F, 1.0F, 0.0F, 0.0F);
        transform.postTranslate(0.0F, 0.0F, 360.0F);
        cameraTransform.set(transform);
        setBackground(16777215, 16777215, -1);
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        updateProjection();
        buildScreens();
        GameUtils.loadAssets();
        transitionFrame = 0;
        transitionTarget = 0;
        transitionDone = true;
        try {
            spriteSheet = GameUtils.loadImage(112);
            overlayImage = GameUtils.loadImage(113);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        setFrameStep(true);
    }

    public final void sizeChanged(int width, int height) {
        camera.setPerspective(110.0F, (float) width / height, 20.0F, 6000.0F);
        canvasWidth = width;
        canvasHeight = height;
        updateProjection();
        Terrain.setCullBias(width, height);
    }

    private static void updateProjection() {
        camera.setPerspective(110.0F, (float) canvasWidth / canvasHeight, 20.0F, 6000.0F);
    }

    public static void setBackground(int colors_from, int colors_to, int d) {
        Renderer.fromColor = colors_from;
        Renderer.toColor = colors_to;
        if (d == -1) {
            background.setImage(null);
            background.setColorClearEnable(false);
            return;
        }
        try {
            background.setColorClearEnable(true);
            background.setImage(new Image2D(99, GameUtils.loadImage(d)));
            updateProjection();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void buildScreens() {
        new AssetPreloader();
        ImageText.setResourcePath("/mt3dtext_en.ftxt");
        textBox = new ImageText(4);
        RaceScene raceScene = new RaceScene();
        Layer gameModeSubmenu = new HudBar(new MenuEntry[]{
                new BaseSprite(new ImageText(26), raceScene),
                new BaseSprite(new ImageText(37), raceScene),
                new BaseSprite(new ImageText(51), raceScene),
                new BaseSprite(new ImageText(65), raceScene),
                new BaseSprite(new ImageText(82), raceScene),
                new BaseSprite(new ImageText(93), raceScene),
                new BaseSprite(new ImageText(104), raceScene)}, MenuTheme.DEFAULT);
        HudBar gameModeMenu;
        MenuEntry playMode;
        (gameModeMenu = new HudBar(new MenuEntry[]{
                playMode = new BaseSprite(new ImageText(142), (Layer) gameModeSubmenu, 21),
                new BaseSprite(new ImageText(155), (Layer) gameModeSubmenu, 22),
                new BaseSprite(new ImageText(170), gameModeSubmenu),
                new BaseSprite(new ImageText(180)),
        }, MenuTheme.DEFAULT)).wrapAround = true;
        Layer carSelectMenu = new HudBar(new MenuEntry[]{
                new SpinningModel(new ImageText(186), gameModeMenu, 1, 17),
                new SpinningModel(new ImageText(200), gameModeMenu, 2, 13),
                new SpinningModel(new ImageText(209), gameModeMenu, 3, 14),
                new SpinningModel(new ImageText(217), gameModeMenu, 4, 15),
                new SpinningModel(new ImageText(226), gameModeMenu, 5, 16),
                new SpinningModel(new ImageText(234), gameModeMenu, 6, 18),
                new BaseSprite(new ImageText(180))}, MenuTheme.DEFAULT);
        HudBar mainMenu = new HudBar( true,new MenuEntry[]{
                new BaseSprite(new ImageText(270), new HudBar(true,new MenuEntry[]{
                        new BaseSprite(new ImageText(290), carSelectMenu, 8),
                        new BaseSprite(new ImageText(303), carSelectMenu, 10),
                        new BaseSprite(new ImageText(317), raceScene, 9),
                        new BaseSprite(new ImageText(2202), raceScene, 30),
                        new BaseSprite(new ImageText(180))}, MenuTheme.DEFAULT)),
                new BaseSprite(new ImageText(325), new HudBar( true,new MenuEntry[]{
						new BaseSprite(new ImageText(1943), new HudBar( true,new MenuEntry[]{
								new BaseSprite(new ImageText(349), 12), 
								new BaseSprite(new ImageText(354), 1)}, MenuTheme.DEFAULT)),
						new BaseSprite(new ImageText(1950), new HudBar( true,new MenuEntry[]{
								new BaseSprite(new ImageText(349), 2), 
								new BaseSprite(new ImageText(354), 3)}, MenuTheme.DEFAULT)),
						new BaseSprite(new ImageText(1957), new HudBar( true,new MenuEntry[]{
								new BaseSprite(new ImageText(349), 19), 
								new BaseSprite(new ImageText(354), 20)}, MenuTheme.DEFAULT)),
						new BaseSprite(new ImageText(390), new HudBar( true,new MenuEntry[]{
								new BaseSprite(new ImageText(349), 4), 
								new BaseSprite(new ImageText(354))}, MenuTheme.DEFAULT)),
						new BaseSprite(new ImageText(180))}, MenuTheme.DEFAULT)),
				new BaseSprite(new ImageText(407), new HudBar( true,new MenuEntry[]{
						new BaseSprite(new ImageText(413), new HudBar( true,new MenuEntry[]{
								new ScrollPanel(new ImageText(413), 436, getWidth())}, MenuTheme.SCROLL)),
						new BaseSprite(new ImageText(423), new HudBar( new MenuEntry[]{
								new ScrollPanel(new ImageText(423), 555, getWidth())}, MenuTheme.SCROLL)),
						new BaseSprite(new ImageText(429), new HudBar(new MenuEntry[]{
								new ScrollPanel(new ImageText(429), 1441, getWidth())}, MenuTheme.SCROLL)),
						new BaseSprite(new ImageText(180))}, MenuTheme.DEFAULT)),
				new BaseSprite(new ImageText(1894), new HudBar( true,new MenuEntry[]{
						new BaseSprite(new ImageText(349), 11), 
						new BaseSprite(new ImageText(354))}, MenuTheme.DEFAULT))}, MenuTheme.DEFAULT);
        Layer soundPrompt;
        HudBar resultsMenu = new HudBar(
                new MenuEntry[]{new BaseSprite(new ImageText(2026), raceScene, 28), new BaseSprite(new ImageText(180), mainMenu)},
                MenuTheme.DEFAULT);
        resultsMenu.defaultEntry = new SpinningModel(new ImageText(1978), 1, 1);
        raceScene.overlay = resultsMenu;
        Layer startScreens = new PaddedLayer(21,
                new PaddedLayer(31,
                        new PaddedLayer(110,
                                new PaddedLayer(100,
                                        soundPrompt = new HudBar(new MenuEntry[]{
                                                new BaseSprite(new ImageText(349), mainMenu, 12),
                                                new BaseSprite(new ImageText(354), mainMenu, 1)}, MenuTheme.DEFAULT),
                                        0, true), 100, true), 100, false), 100, false);
        BaseSprite goBackEntry = new BaseSprite(new ImageText(1905));
        soundPrompt.defaultEntry = new SpinningModel(new ImageText(334), GameUtils.randomInt(6) + 1, -1);
        startScreens.defaultEntry = goBackEntry;
        gameModeSubmenu.defaultEntry = new BaseSprite(new ImageText(1928));
        carSelectMenu.defaultEntry = new BaseSprite(new ImageText(244));
        mainMenu.defaultEntry = goBackEntry;
        mainMenu.activate(null);
        playMode.parent = gameModeMenu;
        new Layer();
        Layer.show(startScreens, -1);
    }

    public final void advanceFrame() {
        try {
            long currentTimeMillis;
            long l = (currentTimeMillis = System.currentTimeMillis()) - lastTime;
            lastTime = currentTimeMillis;
            Graphics graphics = getGraphics();
            try {
                this.advance(l);
                if (Layer.isActive()) {
                    Layer.current().update();
                }
                if (running) {
                    this.paint(graphics);
                }
            } catch (Throwable throwable) {
            	throwable.printStackTrace();
            }
            if (running) {
                flushGraphics();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void pause() {
        Layer.current().pause();
        GameUtils.stopTrack();
        paused = true;
    }

    private static void resume() {
        paused = false;
        Layer.current().resume();
    }

    public final void hideNotify() {
        pause();
    }

    public final void showNotify() {
    }

    public static void exit() {
        midlet.close();
    }

    private void advance(float elapsed) {
        timeAccumulator += elapsed;
        timeAccumulator = Math.min(timeAccumulator, frameStep * 3.0F);
        while (timeAccumulator > 0.0F) {
            Layer.current().step();
            if (!transitionDone) {
                if (transitionFrame < transitionTarget) {
                    transitionFrame++;
                }
                if (transitionFrame > transitionTarget) {
                    transitionFrame--;
                }
                if (transitionFrame == transitionTarget) {
                    transitionDone = true;
                }
            }
            timeAccumulator -= frameStep;
        }
    }

    private float aspectRatio() {
        return (float) getWidth() / (float) getHeight();
    }

    public static Transform getCameraTransform() {
        return cameraTransform;
    }

    public final void paint(Graphics graphics) {
        this.frameCount++;
        int fW = getWidth();
        int fH = getHeight();
        bandHeight = fH / ('\u0005');
        bandLast = bandHeight - 1;
        int ctR = (toColor >> 16) & 255;
        int ctG = (toColor >> 8) & 255;
        int ctB = toColor & 255;
        float invH = 1.0F / (float) bandHeight;
        float dR = (float) (ctR - ((fromColor >> 16) & 255)) * invH;
        float dG = (float) (ctG - ((fromColor >> 8) & 255)) * invH;
        float dB = (float) (ctB - (fromColor & 255)) * invH;

        for (int i = (short) 0; i < bandHeight; i++) {
            graphics.setColor((int) ((float) ctR - dR * (float) i), (int) ((float) ctG - dG * (float) i), (int) ((float) ctB - dB * (float) i));
            graphics.drawLine(0, bandLast - i, fW, bandLast - i);
        }

        graphics.setColor(toColor);
        graphics.fillRect(0, bandLast, fW, fH - bandLast);
        Graphics3D graphics3D;
        (graphics3D = Graphics3D.getInstance()).bindTarget(graphics);

        try {
            Layer.current().prepare();
            graphics3D.setCamera(camera, cameraTransform);
            graphics3D.clear(background);
            Layer.current().render(graphics3D, cameraTransform, aspectRatio());
        } catch (Exception exception) {
            exception.printStackTrace();
            ErrorLog.log(exception, "main canvas paint");
        } finally {
            graphics3D.releaseTarget();
        }

        Layer.current().renderHud(graphics, fW, fH);
        drawTransition(graphics, fW, fH);
        if (paused) {
            int midY = fH / 2;
            graphics.setColor(218);
            graphics.fillRect(0, midY - 10, fW, 20);
            graphics.setColor(0);
            graphics.drawLine(0, midY - 10, fW, midY - 10);
            graphics.drawLine(0, midY + 10, fW, midY + 10);
            textBox.draw(graphics, fW / 2, fH / 2, ImageText.ALIGN_CENTER);
        }
    }

    //OnButtonDown
    public final void keyPressed(int key) {
        if (!running) return;
        key = mapKey(key);

        if (paused) {
            resume();
        } else {
            Layer.current().onKeyPressed(key);
        }
    }

    //OnKeyUp
    public final void keyReleased(int key) {
        if (!running) return;

        key = mapKey(key);
        Layer.current().onKeyReleased(key);
    }

    private int mapKey(int key) {
        switch (key < 0 ? -key : key) {
            case 6:
                return 5;
            case 7:
                return 6;
            default:
                switch (getGameAction(key)) {
                    case 1:
                        return 0;
                    case 2:
                        return 2;
                    case 5:
                        return 3;
                    case 6:
                        return 1;
                    case 8:
                        return 4;
                    case 9:
                        return 5;
                    case 10:
                        return 6;
                    case 11:
                        return 7;
                    case 12:
                        return 8;
                    default:
                        return 7;
                }
        }
    }

    public synchronized static void setRunning(boolean isRunning) {
        running = isRunning;
    }

    public final void drawAim(int angle) {
        if (showHint) {
            if (hintImage == null) {
                try {
                    hintImage = GameUtils.loadImage(111);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            Graphics graphics = this.getGraphics();
            graphics.drawImage(hintImage, getWidth() / 2 - 13, getHeight() / 2 - 19, 0);
            graphics.setColor(0);
            graphics.drawLine(getWidth() / 2, getHeight() / 2,
                    (int) ((float) (getWidth() / 2) + GameUtils.sinDeg(angle) * 8.0F),
                    (int) ((float) (getHeight() / 2) + GameUtils.cosDeg(angle) * 8.0F));
            this.flushGraphics();
        }
    }

    public static void fadeIn() {
        startFade(0);
    }

    private static void startFade(int mode) {
        if (transitionTarget == 15) return;
        transitionFrame = 0;
        transitionTarget = 15;
        transitionDone = false;
        transitionMode = mode;
    }

    private static void drawTransition(Graphics graphics, int width, int height) {
        int j = transitionFrame / 3;
        if (j > 0) {
            if (j > 4) {
                graphics.setColor(transitionMode == 0 ? 0 : 16777215);
                graphics.fillRect(0, 0, width, height);
                return;
            }

            for (int i = 0; i < width / 22 + 1; i++) {
                int x = i * 22;

                for (int row = 0; row < height / 22 + 1; row++) {
                    graphics.drawRegion(spriteSheet, (j - 1) * 22, transitionMode * 22, 22, 22, 0, x, row * 22, 0);
                }
            }
        }
    }

    public static Image getOverlayImage() {
        return overlayImage;
    }

    public static void setFrameStep(boolean fast) {
        frameStep = fast ? 38.0F : 33.0F;
    }
}
