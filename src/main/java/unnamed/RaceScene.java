/*
 * Runs one race: startLevel loads the map, assets and cars for the current mode and enters state
 * 0, then each update() moves and collides cars, ticks hazards, checkpoints and effects, eases the
 * camera, counts down the current state and recomputes places. prepare() builds the chase camera
 * from car 0, render() draws the world and renderHud() draws the timer, start lights, result text
 * and results overlay. The state changes only in advancePhase, called when the countdown runs out,
 * when car 0 finishes, or when it is destroyed or out of fuel. endLevel releases everything and
 * sets a fixed camera.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

/**
 * Race screen that drives the car list, the phase state machine, the chase camera and the HUD.
 * Level, mode, seed, result and the menu are static, so they carry over between instances.
 */
public final class RaceScene extends Layer
{
    /**
     * cars[0] is the player's car and the rest are opponents; length is 1 in mode 0 and 3 in modes
     * 1 to 3.
     */
    private RaceCar[] cars;
    private Terrain map;
    /**
     * Pause menu; while it is non-null, update() does nothing and key presses go to it instead of
     * the car.
     */
    private static HudBar menu;
    /**
     * Results layer shown after the race; renderHud casts it to MenuTheme, so it must be one.
     */
    public Layer overlay;

    /**
     * Indexes levelColors and forms part of the map file name; setLevel caps it at 6, the last row
     * of levelColors.
     */
    private static int level;
    private static int startIndex;
    private static int gameMode;
    private static int seed;
    /**
     * Seed table walked cyclically by nextRandom and previousRandom; randomIndex starts at the
     * last slot so the first nextRandom yields slot 0.
     */
    private static final int[] randomOffsets = new int[]{
        0, 25, 89, -142, -91, -69, 65, -36, 51, 9
    };
    private static int randomIndex = randomOffsets.length - 1;

    /**
     * Camera distance target per state, indexed by lastPhase; cameraZ eases toward it every
     * update.
     */
    private static final float[] phaseDistances = new float[]{
        800.0F, 900.0F, 900.0F, 900.0F, 1000.0F, 1100.0F, 900.0F, 800.0F, 900.0F
    };
    /**
     * Frames each state lasts before advancePhase runs; the large value for state 5 means the race
     * normally ends by finishing, destruction or empty fuel rather than by countdown.
     */
    private static final int[] phaseDurations = new int[]{
        100, 40, 40, 40, 40, 200000000, 40, 100, 100000
    };
    /**
     * Pair of values per level 0 to 6 passed to Renderer.setBackground in startLevel.
     */
    private static final int[][] levelColors = new int[][]
    {
        {65340, 16757760},
        {6276607, 14574864},
        {65340, 16757760},
        {6276607, 14574864},
        {65340, 16757760},
        {6276607, 14574864},
        {65340, 16757760}
    };

    /**
     * Code chosen when the race ends: 0 first place, 1 not first, 2 out of fuel, 3 destroyed, 4
     * new best time, 5 no new best; it also indexes resultTexts.
     */
    private static int result;
    private static int lastPhase;
    /**
     * Frames left in the current state; reset from phaseDurations on each advance and also used to
     * derive the race time.
     */
    private int countdown;
    /**
     * Frames spent in states 4 and 5 times 33; in mode 0 it is compared with and stored as the
     * level's high score.
     */
    private static int raceTime;
    /**
     * Advances only on updates where effects are enabled; it paces the effects and the
     * every-tenth-frame ranking.
     */
    private int frameCounter;
    /**
     * 0 opening orbit, 1 to 3 the countdown lights, 4 the start bar, 5 the race, 6 and 7 the
     * result text, 8 the last; -1 only briefly inside startLevel.
     */
    private int currentState;

    private boolean effectsEnabled;
    private boolean opponentsEnabled;
    private boolean hazardsEnabled;

    /**
     * Eased camera distance and height, static so they carry across races; targetZ follows
     * previousZ, the last accepted height of car 0.
     */
    private static float cameraZ;
    private static float targetZ;
    private static float previousZ;
    /**
     * Scratch copy of car 0's position that prepare() turns into the camera anchor.
     */
    private static float[] position = {0.0F, 0.0F, 0.0F, 1.0F};
    /**
     * Camera yaw in degrees, kept in [0, 360).
     */
    private float heading;
    /**
     * Horizontal forward direction and world position of the camera, recomputed by prepare() and
     * passed to map.render.
     */
    private float[] viewDirection;
    private float[] cameraPosition;
    /**
     * ranking[p] holds the index of the car in place p + 1; all entries are -1 until the first
     * ranking pass.
     */
    private int[] ranking;



    public RaceScene()
    {
        super();
        this.effectsEnabled = true;
        this.opponentsEnabled = true;
        this.hazardsEnabled = true;
        this.frameCounter = 0;
        this.heading = 0.0F;
        this.viewDirection = new float[] {0.0F, 0.0F, -1.0F, 1.0F};
        this.cameraPosition = new float[] {0.0F, 0.0F, 0.0F, 1.0F};
        this.countdown = phaseDurations[0];
        this.currentState = 0;
    }



    /**
     * Returns false if the map fails to load, leaving the cars unset. It ends by advancing from
     * state -1 to 0 so the state-0 entry actions run.
     */
    public final boolean startLevel()
    {
        Renderer.setBackground(levelColors[level][0], levelColors[level][1], -1);
        System.gc();
        FrameMesh.initMesh();
        this.map = new Terrain(3, 3);
        if (!this.map.load("/map0" + level + ".map"))
        {
            return false;
        }
        else
        {
            Assets.loadAll();
            // Indexed by result code, so this order must match the codes set in advancePhase.
            resultTexts = new ImageText[6];
            resultTexts[3] = new ImageText(2063);
            resultTexts[0] = new ImageText(1978);
            resultTexts[2] = new ImageText(2049);
            resultTexts[1] = new ImageText(1966);
            resultTexts[4] = new ImageText(2008);
            resultTexts[5] = new ImageText(1989);
            switch (getMode())
            {
                case 0:
                    // Mode 0 is a solo run: the result starts at 5, the label holds a 9-glyph time
                    // placeholder whose first digit is at textX, then a new line and the stored
                    // best time for this level.
                    result = 5;
                    textLabel = new ImageText(2142);
                    textLabel = ImageText.concat(textLabel, new ImageText("00''00'00"));
                    textX = textLabel.getLength() - 9;
                    textLabel = ImageText.concat(textLabel, new ImageText("\n"));
                    textLabel = ImageText.concat(textLabel, new ImageText(2150));
                    textLabel = ImageText.concat(textLabel, new ImageText(GameUtils.formatTime(GameUtils.getHighScore(level))));
                    this.cars = new RaceCar[1];
                    this.cars[0] = new RaceCar(this.map, true, startIndex, null, seed);
                    this.cars[0].setInputEnabled(false);
                    break;
                case 1:
                case 2:
                case 3:
                    if (getMode() == 3)
                    {
                        Renderer.showHint = false;
                    }
                    // Modes 1 to 3 race three cars; the label ends in a 3-glyph field whose first
                    // glyph, at textX, later shows car 0's place.
                    result = 1;
                    textLabel = new ImageText(2160);
                    textLabel = ImageText.concat(textLabel, new ImageText("3/3"));
                    textX = textLabel.getLength() - 3;
                    this.cars = new RaceCar[3];

                    if (getMode() == 1)
                    {
                        for (int i = 0; i < this.cars.length; i++)
                        {
                            this.cars[i] = new RaceCar(
                                this.map, 
                                true, 
                                i == 0 ? startIndex : GameUtils.randomInt(6) + 1,
                                null,
                                i == 0 ? seed : GameUtils.randomInt(randomOffsets.length));
                            this.cars[i].setInputEnabled(false);
                        }
                    }
                    else
                    {
                        // Modes 2 and 3 pick a random start index for the player and step the seed
                        // table first; mode 1 keeps the start index and seed already set.
                        setStartIndex(GameUtils.randomInt(6) + 1);
                        nextRandom();
                        for (int i = 0; i < this.cars.length; i++)
                        {
                            this.cars[i] = new RaceCar(
                                this.map, 
                                true, 
                                i == 0 ? startIndex : GameUtils.randomInt(6) + 1,
                                null,
                                i == 0 ? seed : GameUtils.randomInt(randomOffsets.length));
                            this.cars[i].setInputEnabled(false);
                        }
                    }
                    break;
                default:
                    break;
            }
            // The last argument is true on even levels.
            HazardChecker.setup(this.map, 3, Assets.getTrackData(0), level % 2 == 0);
            CheckpointManager.init(this.map, Assets.getTrackData(0));
            EffectSpawner.clear();

            // Starting at -1 makes advancePhase land on state 0 and run its entry case.
            this.currentState = -1;

            advancePhase();
            GameUtils.stopTrack();
            // One slot per car, matching the cars array built above.
            this.ranking = new int[getMode() == 0 ? 1 : 3];
            for (int i = 0; i < this.ranking.length; i++)
            {
                this.ranking[i] = -1;
            }
            return true;
        }
    }

    /**
     * Releases hazards, checkpoints, cars, assets and the map, restores the hint flag mode 3
     * clears, and places the camera 50 units down z, tilted 60 degrees about x, then 360 back
     * along the tilted z.
     */
    public final boolean endLevel(int e)
    {
        Renderer.showHint = true;
        HazardChecker.clear();
        CheckpointManager.release();
        for (int i = 0; i < this.cars.length; i++)
        {
            this.cars[i].release();
        }
        this.cars = null;
        Assets.releaseAll();
        if (this.map != null)
        {
            this.map.resetTiles();
        }
        this.map = null;
        Transform t = new Transform();
        t.postTranslate(0.0F, 0.0F, -50.0F);
        t.postRotate(60.0F, 1.0F, 0.0F, 0.0F);
        t.postTranslate(0.0F, 0.0F, 360.0F);
        Renderer.getCameraTransform().set(t);
        Renderer.setBackground(0, 0, 100);
        GameUtils.playTrack(0);
        return true;
    }

    /**
     * Draws the map from the camera set by prepare(), then hazards and checkpoints relative to car
     * 0, effects and the cars; an exception is reported and the rest of the frame is skipped.
     */
    public final void render(Graphics3D graphics3D, Transform transform, float aspect)
    {
        try
        {
            this.map.render(graphics3D, this.cameraPosition, this.viewDirection);
            if (this.hazardsEnabled)
            {
                HazardChecker.render(graphics3D, this.cars[0].position);
            }
            CheckpointManager.render(graphics3D, this.cars[0].position);
            if (this.effectsEnabled)
            {
                EffectSpawner.render(graphics3D);
            }
            // With opponentsEnabled off, only the player's car is drawn and updated.
            for (int i = 0; i < (this.opponentsEnabled ? this.cars.length : 1); i++)
            {
                this.cars[i].renderAt(graphics3D, this.cars[0].position);
            }
            return;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            ErrorLog.report(exception, "main canvas paint");
        }
    }

    public final void renderHud(Graphics graphics, int screenWidth, int screenHeight)
    {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        this.cars[0].drawHud(graphics, screenWidth, screenHeight);

        switch (this.currentState)
        {
            // In mode 0, v is raceTime / 10 at this frame, written right to left into the
            // 00''00'00 placeholder in mixed radix 10, 10, 10, 6, 10, 6, skipping separators.
            // Example: 300 frames give v = 990, shown as 00''09'90. Other modes write car 0's
            // place into the first glyph of the 3/3 field.
            case 5:
                if (getMode() == 0)
                {
                    int v = (phaseDurations[5] - this.countdown + phaseDurations[4]) * 33 / 10;
                    textLabel.setGlyph(textX + 8, ImageText.digitAt(v % 10));
                    v /= 10;
                    textLabel.setGlyph(textX + 7, ImageText.digitAt(v % 10));
                    v /= 10;
                    textLabel.setGlyph(textX + 5, ImageText.digitAt(v % 10));
                    v /= 10;
                    textLabel.setGlyph(textX + 4, ImageText.digitAt(v % 6));
                    v /= 6;
                    textLabel.setGlyph(textX + 1, ImageText.digitAt(v % 10));
                    v /= 10;
                    textLabel.setGlyph(textX, ImageText.digitAt(v % 6));
                }
                else
                {
                    textLabel.setGlyph(textX, ImageText.digitAt(this.cars[0].place));
                }
                textLabel.draw(graphics, 10, 10, ImageText.ALIGN_TOP);
                break;
            // Cases 3, 2 and 1 fall through, so state 1 draws one light, state 2 two and state 3
            // all three.
            case 3:
                HudBar.drawBar(graphics, screenWidth / 2 - 40 - 10, screenHeight / 2, 20, 20, 16711680, true);
            case 2:
                HudBar.drawBar(graphics, screenWidth / 2 - 10, screenHeight / 2, 20, 20, 16711680, true);
            case 1:
                HudBar.drawBar(graphics, screenWidth / 2 + 40 - 10, screenHeight / 2, 20, 20, 16711680, true);
                break;
            case 4:
                HudBar.drawBar(graphics, screenWidth / 2 - 40, screenHeight / 2, 80, 20, 65280, true);
                break;
            case 6:
            case 7:
                // Texts wider than 120 are wrapped to 115 first, and the backing box height grows
                // with the line count so it stays centred on the text.
                if (resultTexts[result].width > 120)
                {
                    ImageText.wrapText(resultTexts[result], 115);
                }
                HudBar.drawBar(
                    graphics, 
                    screenWidth / 2 - 62, 
                    screenHeight / 2 - 5 - ImageText.getLineHeight() / 2 * resultTexts[result].lineCount, 
                    124, 
                    10 + ImageText.getLineHeight() * resultTexts[result].lineCount, 
                    218, 
                    true);
                resultTexts[result].draw(graphics, screenWidth / 2, screenHeight / 2, ImageText.ALIGN_MIDDLE);
                break;
            default:
                break;
        }

        if (menu != null)
        {
            menu.drawMenu(graphics, screenWidth, screenHeight);
        }
        // Once the results flag is set, this picks the caption for the race result and
        // opens the overlay. Mode 1 wins below level 6 and at level 6 get different captions and
        // first entries.
        if (showResults)
        {
            int i = 0;
            switch (getResult())
            {
                case 0:
                    i = 1978;
                    break;
                case 1:
                    i = 1966;
                    break;
                case 2:
                    i = 2049;
                    break;
                case 3:
                    i = 2063;
                    break;
                case 4:
                    i = 2008;
                    break;
                case 5:
                    i = 1989;
                    break;
                default:
                    break;
            }
            if (getResult() == 0 && getMode() == 1 && level < 6)
            {
                ((MenuTheme)this.overlay).getEntry(0).label = new ImageText(2038);
            }
            else
            {
                ((MenuTheme)this.overlay).getEntry(0).label = new ImageText(2026);
            }

            if (getResult() == 0 && getMode() == 1 && level == 6)
            {
                i = 2167;
            }

            // Steps the shared seed index back one slot, wrapping from the first to the last.
            previousRandom();
            this.overlay.defaultEntry = new SpinningModel(new ImageText(i), startIndex, -1);
            Layer.show(this.overlay, -1);
        }
    }

    /**
     * Turns car 0's position into the camera anchor: x and y follow the car, z becomes the eased
     * targetZ, and previousZ records the car's height for update() to ease toward. During the race
     * a car beyond 16800 on x or y has the anchor clamped to that square and previousZ left
     * unchanged.
     */
    public final void prepare()
    {
        GameUtils.copyVec3(position, this.cars[0].position);
        if (this.currentState == 5)
        {
            float px = Math.abs(position[0]);
            float py = Math.abs(position[1]);

            if (px > 16800.0F || py > 16800.0F)
            {
                position[0] = Math.max(-16800.0F, Math.min(16800.0F, position[0]));
                position[1] = Math.max(-16800.0F, Math.min(16800.0F, position[1]));
                position[2] = targetZ;
            }
            else
            {
                previousZ = position[2];
                position[2] = targetZ;
            }
        }
        else
        {
            previousZ = position[2];
            position[2] = targetZ;
        }

        // Move to the anchor, yaw by heading + 180 about z, tilt 40 degrees about x, back off
        // cameraZ along the tilted z, then tilt a further 20 degrees.
        Transform cam = Renderer.getCameraTransform();
        cam.setIdentity();
        cam.postTranslate(position[0], position[1], position[2]);
        cam.postRotate(this.heading + 180.0F, 0.0F, 0.0F, 1.0F);
        cam.postRotate(40.0F, 1.0F, 0.0F, 0.0F);
        cam.postTranslate(0.0F, 0.0F, cameraZ);
        cam.postRotate(20.0F, 1.0F, 0.0F, 0.0F);

        // Both vectors get w = 1 so the transform treats them as points; the transformed forward
        // point minus the transformed origin, with z zeroed, gives the horizontal view direction.
        GameUtils.setVec3(this.viewDirection, 0.0F, 0.0F, -1.0F);
        this.viewDirection[3] = 1.0F;
        GameUtils.setVec3(this.cameraPosition, 0.0F, 0.0F, 0.0F);
        this.cameraPosition[3] = 1.0F;
        cam.transform(this.viewDirection);
        cam.transform(this.cameraPosition);
        GameUtils.subtractInPlace(this.viewDirection, this.cameraPosition);
        this.viewDirection[2] = 0.0F;
    }

    /**
     * One simulation step, skipped while paused or while the pause menu is open: move cars,
     * resolve collisions, check car 0's events and finish, tick hazards, checkpoints and effects,
     * ease the camera, run the countdown, then every tenth frame recompute places.
     */
    public final void update()
    {
        if (this.paused || menu != null)
        {
            return;
        }
        for (int i = 0; i < (this.opponentsEnabled ? this.cars.length : 1); i++)
        {
            this.cars[i].update();
        }

        if (this.opponentsEnabled)
        {
            // Each unordered pair i < j is tested once; with 3 cars that is (0,1), (0,2) and
            // (1,2).
            for (int i = 0; i < this.cars.length - 1; i++)
            {
                for (int j = i + 1; j < this.cars.length; j++)
                {
                    this.cars[i].collideWith(this.cars[j]);
                }
            }
        }

        this.cars[0].checkEvents();

        // Finishing ends the race at once instead of waiting for the countdown.
        if (this.currentState == 5 && this.cars[0].finished)
        {
            advancePhase();
        }

        if (this.hazardsEnabled)
        {
            HazardChecker.update();
        }
        CheckpointManager.tick();

        // The && short-circuits, so frameCounter only advances while effects are on; effects
        // update on even counts, every other frame.
        if (this.effectsEnabled && this.frameCounter++ % 2 == 0)
        {
            EffectSpawner.update();
        }
        float targetHeading = 0.0F;

        // In states 0 and 7 the target is 100 degrees ahead of the current heading, so the camera
        // keeps turning; otherwise it follows 360 minus the car's heading.
        if (this.currentState == 7 || this.currentState == 0)
        {
            targetHeading = this.heading + 100.0F;
        }
        else
        {
            targetHeading = 360.0F - this.cars[0].getHeadingDegrees();
        }

        // diff is wrapped into [-180, 180] so the turn takes the short way, then 20% of it is
        // applied, capped at 3 degrees per frame: heading 350 and target 10 give diff -340,
        // wrapped to 20, step 4, capped to 3, new heading 353.
        float diff = targetHeading - this.heading;

        if (diff > 180.0F)
        {
            diff = -(360.0F - diff);
        }
        else if (diff < -180.0F)
        {
            diff = 360.0F + diff;
        }
        float step = diff * 0.2F;
        if (Math.abs(step) > 3.0F)
        {
            step = step < 0.0F ? -3 : 3;
        }
        this.heading += step;
        // Java's % keeps the sign, so negative results are shifted back into [0, 360).
        this.heading %= 360.0F;
        if (this.heading < 0.0F)
        {
            this.heading = 360.0F + this.heading;
        }

        // Both ease by 1/16 per frame: cameraZ at 800 with a target of 900 becomes 806.25; targetZ
        // stops moving once within 0.1 of previousZ.
        cameraZ = (cameraZ * 15.0F + phaseDistances[lastPhase]) * 0.0625F;
        targetZ = Math.abs(targetZ - previousZ) > 0.1F ? (targetZ * 15.0F + previousZ) * 0.0625F : targetZ;

        if (this.countdown > 0)
        {
            this.countdown--;
        }
        else
        {
            advancePhase();
        }

        // A car's place is 1 plus the number of cars past more waypoints, or at the same waypoint
        // with a smaller distance to it. Example: waypoints 5, 7, 5 with distances 30, 10, 20 give
        // places 3, 1, 2. Cars equal in both share a place, and the higher car index takes that
        // ranking slot.
        if (this.frameCounter % 10 == 0 && this.currentState == 5)
        {
            for (int i = 0; i < this.cars.length; i++)
            {
                this.cars[i].place = 1;
                for (int j = 0; j < this.cars.length; j++)
                {
                    if (j != i)
                    {
                        if (this.cars[j].getWaypointIndex() > this.cars[i].getWaypointIndex())
                        {
                            this.cars[i].place++;
                        }
                        else
                        {
                            if (this.cars[j].getWaypointIndex() == this.cars[i].getWaypointIndex() 
                                && this.cars[j].getDistanceToWaypoint() < this.cars[i].getDistanceToWaypoint())
                            {
                                this.cars[i].place++;
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < this.cars.length; i++)
            {
                this.ranking[this.cars[i].place - 1] = i;
            }
            // Destruction or empty fuel ends the race and stops player input; this is checked only
            // on these tenth frames.
            if (this.cars[0].isDestroyed() || this.cars[0].isFuelEmpty())
            {
                advancePhase();
                this.cars[0].setInputEnabled(false);
            }
        }
    }

    /**
     * Closes the current state, moves to the next one, and resets the countdown from
     * phaseDurations. Leaving state 5 records the race result and may save a record or
     * unlock the next level.
     */
    private void advancePhase()
    {
        showResults = false;
        switch (this.currentState)
        {
            case 5:
                // Frames spent in state 5 plus the 40 of state 4, times 33; 260 race frames give
                // (260 + 40) × 33 = 9900.
                raceTime = (phaseDurations[5] - this.countdown + phaseDurations[4]) * 33;
                // Destruction is checked before empty fuel and both before placing, so a destroyed
                // car gets code 3 whatever its place.
                if (this.cars[0].isDestroyed())
                {
                    result = 3;
                    GameUtils.playTrack(9);
                }
                else
                {
                    if (this.cars[0].isFuelEmpty())
                    {
                        result = 2;
                        GameUtils.playTrack(9);
                    }
                    else
                    {
                        if (getMode() == 0)
                        {
                            // Only a strictly faster time replaces the stored best.
                            if (raceTime < GameUtils.getHighScore(level))
                            {
                                result = 4;
                                GameUtils.playTrack(8);
                                GameUtils.setHighScore(level, raceTime);
                            }
                            else
                            {
                                result = 5;
                                GameUtils.playTrack(9);
                            }
                        }
                        else
                        {
                            if (this.cars[0].place == 1)
                            {
                                result = 0;
                                GameUtils.playTrack(8);
                            }
                            else
                            {
                                result = 1;
                                GameUtils.playTrack(9);
                            }
                        }
                    }
                }
                // A first place in mode 1 also passes level + 1 to setBestScore and
                // setUnlockedLevel.
                if (getMode() == 1 && result == 0)
                {
                    GameUtils.setBestScore(level + 1);
                    GameUtils.setUnlockedLevel(level + 1);
                }
                break;
            case 7:
                // Leaving state 7 raises showResults, which makes renderHud open the results
                // overlay.
                showResults = true;
                break;
            default:
                break;
        }

        this.currentState++;
        this.countdown = phaseDurations[this.currentState];

        // Entry actions for the new state: state 0 resets raceTime and starts a transition, states
        // 1 to 3 play the same track for each light, state 4 lets the cars move.
        switch (this.currentState)
        {
            case 0:
                raceTime = 60 * 40000;
                GameUtils.playTrack(6);
                Renderer.setTransition(0, 5);
                break;
            case 1:
            case 2:
            case 3:
                GameUtils.playTrack(2);
                break;
            case 4:
                for (int i = 0; i < this.cars.length; i++)
                {
                    this.cars[i].setInputEnabled(true);
                }
                // All cars accept input from "go" onward; car 0 is then handed to the player.
                this.cars[0].setComputerControlled(false);
                GameUtils.playTrack(4);
                break;
            default:
                break;
        }
        // lastPhase picks the camera distance target used in update().
        lastPhase = this.currentState;
    }

    /**
     * Maps key codes to car 0's inputs; code 1 also clears input 0, and releasing code 0 does not
     * clear it, so in this class only a code 1 press turns input 0 off. Code 4 uses an item and
     * code 6 opens the pause menu; other codes do nothing. While the menu is open, presses go to
     * it.
     */
    public final void onKeyPressed(int keyCode)
    {
        if (menu != null)
        {
            menu.handleKey(keyCode);
            return;
        }

        switch (keyCode)
        {
            case 0:
                this.cars[0].setInput(0, true);
                break;
            case 1:
                this.cars[0].setInput(1, true);
                this.cars[0].setInput(0, false);
                break;
            case 2:
                this.cars[0].setInput(2, true);
                break;
            case 3:
                this.cars[0].setInput(3, true);
                break;
            case 4:
                this.cars[0].useItem();
                break;
            case 5:
            default:
                break;
            case 6:
                showMenu();
                break;
        }
    }

    /**
     * Clears the matching input only for codes 1 to 3; ignored while the menu is open.
     */
    public final void onKeyReleased(int keyCode)
    {
        if (menu != null)
        {
            return;
        }

        switch (keyCode)
        {
            case 0:
                break;
            case 1:
                this.cars[0].setInput(1, false);
                break;
            case 2:
                this.cars[0].setInput(2, false);
                break;
            case 3:
                this.cars[0].setInput(3, false);
                break;
            case 4:
                break;
            default:
                break;
        }
    }

    /**
     * Caps at 6 to stay within levelColors and the level map names; negative values are not
     * clamped.
     */
    public static void setLevel(int l)
    {
        level = Math.min(6, l);
    }

    public static void setStartIndex(int index)
    {
        startIndex = index;
    }

    private static int getResult()
    {
        return result;
    }

    public static void setMode(int mode)
    {
        gameMode = mode;
    }

    public static int getMode()
    {
        return gameMode;
    }

    public static void setSeed(int s)
    {
        seed = s;
    }

    /**
     * Advances the cyclic seed index and stores the new seed; previousRandom reverses one step.
     */
    public static int nextRandom()
    {
        randomIndex = (randomIndex + 1) % randomOffsets.length;
        seed = randomOffsets[randomIndex];
        return seed;
    }

    private static int previousRandom()
    {
        randomIndex--;
        if (randomIndex < 0)
        {
            randomIndex = randomOffsets.length - 1;
        }
        seed = randomOffsets[randomIndex];
        return seed;
    }

    /**
     * Builds the three-entry pause menu; the first entry's text and id depend on whether
     * getSfxOn() returns 0. Setting menu pauses update().
     */
    private static void showMenu()
    {
        menu = new HudBar(
            new MenuEntry[]
            {
                GameUtils.getSfxOn() == 0 ? 
                    new BaseSprite(new ImageText(2111), 25) : 
                    new BaseSprite(new ImageText(2126), 26), 
                new BaseSprite(new ImageText(2099), 24), 
                new BaseSprite(new ImageText(2089), 23)
            },
            MenuTheme.DEFAULT);

        menu.footer = new BaseSprite(new ImageText(2077));
        menu.layout();
    }

    /**
     * Must run only while a menu is open, since it dereferences menu; clearing it lets update()
     * run again.
     */
    public static void hideMenu()
    {
        menu.dismiss(-1);
        menu = null;
    }

    /**
     * Raises the same flag as leaving state 7, so the next renderHud opens the results overlay.
     */
    public static void markFinished()
    {
        showResults = true;
    }

    /**
     * The results screen's first entry: after a championship win below level 6 the next race is
     * on the next level.
     */
    public static void raceAgain()
    {
        if (getResult() == 0 && getMode() == 1 && level < 6)
        {
            setLevel(level + 1);
        }
    }

    /**
     * Labels per result code, built in startLevel.
     */
    private static ImageText[] resultTexts;
    /**
     * Read by renderHud and cleared on each advancePhase.
     */
    private static boolean showResults;
    /**
     * HUD label holding the timer or place; textX is the glyph index where its number field
     * starts.
     */
    private static ImageText textLabel;
    private static int textX;
}
