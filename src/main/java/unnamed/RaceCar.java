/*
 * Simulates and draws a race car as five point masses joined by ten damped springs: four wheel
 * points and one raised body point. Each update turns the inputs (or, for computer cars, steering
 * toward nextWaypoint) into throttle and tilt, then applies gravity, terrain contact and wheel
 * forces to each point, then spring forces, and finally moves the car along the waypoint chain. A
 * body point touching the ground, or a wheel on deadly terrain, is a crash that respawns the car
 * at currentWaypoint. checkEvents, collideWith and useItem handle hazards, pickups, car contact
 * and items. render, renderAt and drawHud draw the car and HUD from the point positions. Item
 * state, the beacon angle, meshes, icons, scratch vectors and the working transform are static, so
 * all cars share them, and only the player's car counts itemTimer down.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public final class RaceCar {
   /**
    * Time step for the spring damping estimate: velocities are projected 1.0E-4 ahead and the
    * length change is multiplied back by 10000, so damping works on the rate at which a spring's
    * length changes.
    */
   private static float smallEpsilon = 1.0E-4F;
   /**
    * Shared by every car; each constructor replaces it, and every mesh transform in rendering is
    * built through it.
    */
   private static OrientationBuilder orientation = new OrientationBuilder();
   /**
    * Passed to alignTo as the third vector when the waypoint arrow is aimed.
    */
   private static final float[] unitZVector = new float[]{0.0F, 0.0F, 1.0F, 1.0F};
   /**
    * Stays in about -1.4..1.4, negative for reverse; it scales wheel drive, wheel spin, fuel use
    * and spark rate.
    */
   private float throttle = 0.0F;
   /**
    * Scales the sideways push on the front wheels, weakens the drive on one side, and angles the
    * front wheel meshes by tilt*45 degrees.
    */
   private float tilt = 0.0F;
   /**
    * One row per class that EffectSpawner.sparkTable returns: [0] scales the drive push, [1] the
    * sideways push on front wheels, [2] the share of velocity a touching wheel keeps each frame.
    * Row 0, for example, keeps 82% and adds 0.02 of the drive vector.
    */
   private static final float[][] wheelParams = new float[][]{{0.02F, 0.02F, 0.82F}, {0.046666667F, 0.046666667F, 0.61333334F}, {0.01F, 0.01F, 0.9F}, {0.005F, 0.01F, 0.95F}, {0.02F, 0.02F, 0.82F}, {0.01F, 0.02F, 0.8F}};
   /**
    * Six segments from the bottom up; [i][0] is a fuel segment with x from the left edge, [i][1] a
    * health segment with x from the right edge. Each holds x, y from the bottom edge, a size
    * handed to HudBar.drawBar and a colour.
    */
   private static final int[][][] hudBarLayout = new int[][][]{{{5, -30, 10, 16765440}, {-15, -30, 10, 16711680}}, {{6, -46, 11, 15454720}, {-17, -46, 11, 16721920}}, {{7, -62, 12, 14144000}, {-19, -62, 12, 16732160}}, {{9, -78, 14, 12833280}, {-23, -78, 14, 16742400}}, {{12, -94, 17, 11522560}, {-29, -94, 17, 16752640}}, {{16, -110, 21, 10211840}, {-37, -110, 21, 16762880}}};
   /**
    * Wheel rotation in degrees; it grows by 20*throttle each update and is not wrapped here.
    */
   public float spin;
   /**
    * Shared by all cars, so a pickup by any car that calls checkEvents replaces it. Items 0 and 2
    * wait for useItem, 1 and 3 refill at once, and 4 is the cleared value that every constructor
    * sets.
    */
   private static int heldItem;
   /**
    * This counts down once per frame, but only in the player's car. A value of -2
    * keeps pickups 0 and 2 held until useItem starts the 150-frame count.
    */
   private static int itemTimer;
   /**
    * Drawn blinking in the screen centre while flashTimer runs; loaded once by the first
    * constructor that finds it null.
    */
   private static Image centerMessage;
   /**
    * These four icons are loaded once by the static initializer; if a load throws, that icon and
    * the ones after it stay null.
    */
   private static Image healthIcon;
   private static Image fuelIcon;
   private static Image hornIcon;
   private static Image nitroIcon;
   /**
    * Set from outside; this class only returns it, negated, from getDistanceToWaypoint once no
    * waypoint is left.
    */
   public int place = 1;
   /**
    * Kept within 0..3000; only the player's car drains it, and pickup 1 refills it.
    */
   private float fuel;
   /**
    * Kept within 0..1000; crashes take 100, hazards 50 and car contact 15, and pickup 3 restores
    * it.
    */
   private float health;
   /**
    * Set to 220 by a hazard hit and lowered once per update, so it is negative most of the time.
    * While it is 0 or more, wheels use surface 15 and the HUD blinks centerMessage.
    */
   private int flashTimer = 0;
   /**
    * The skin id as passed in; the constructor lowers ids above 3 for the body mesh, but the
    * texture image keeps this value.
    */
   private int carIndex;
   /**
    * Set when the waypoint chain runs out; inputs are switched off at the same moment.
    */
   public boolean finished;
   /**
    * Gates setInput, computer steering, waypoint progress and frameCounter; turning it off clears
    * inputs.
    */
   private boolean inputEnabled;
   /**
    * Grows by 10 on each player update and drives the bob and turn of the waypoint beacon.
    */
   private static float beaconAngle;
   /**
    * [0] raises throttle, [1] lowers it, [3] raises tilt and [2] lowers it.
    */
   private boolean[] inputs = new boolean[5];
   private boolean computerControlled = false;
   /**
    * Runs from the rear axle midpoint to the front one and is rebuilt each update; its length is
    * the axle spacing (about 450), not 1.
    */
   private float[] headingVector = new float[]{1.0F, 0.0F, 0.0F, 1.0F};
   /**
    * Wheel 0 minus wheel 1, rebuilt each update.
    */
   private float[] sideVector = new float[]{0.0F, 1.0F, 0.0F, 1.0F};
   /**
    * Average of the four wheel points, leaving out the body point. Hazards, pickups and car
    * contact use the body point instead.
    */
   public float[] position = new float[]{0.0F, 0.0F, 0.0F, 1.0F};
   /**
    * The respawn waypoint: resetPosition places the car here, and update moves it only to
    * checkpoint waypoints.
    */
   private Waypoint currentWaypoint;
   /**
    * The waypoint the body point must enter next; computer cars advance with getNext, the player
    * with getBranch.
    */
   private Waypoint nextWaypoint;
   /**
    * Branch of the last waypoint entered; getWaypointIndex and getDistanceToWaypoint read it.
    */
   private Waypoint followingWaypoint;
   /**
    * Advances only on updates with inputs enabled; it times sparks and the every-other-frame
    * arrival check.
    */
   private int frameCounter;
   /**
    * The y axis that getHeadingDegrees measures the heading against.
    */
   private static float[] worldUp = new float[]{0.0F, 1.0F, 0.0F, 0.0F};
   /**
    * Scratch vectors shared by all cars and methods; a value lasts only until the next call that
    * writes them.
    */
   private static float[] tempVec1 = new float[4];
   private static float[] tempVec2 = new float[4];
   private static float[] tempVec3 = new float[4];
   private Terrain terrain;
   /**
    * Shared: [0] and [1] are wheel meshes, [4] the mesh drawn bobbing at the next waypoint and [5]
    * the mesh aimed from the car at it, each built once.
    */
   private static Mesh[] carMeshes;
   private Mesh bodyMesh;
   /**
    * Shared working transform; renderAt replaces it with each build, and render overwrites it in
    * place.
    */
   public static Transform carTransform;
   // per point: [0] = position + mass, [1] = velocity + ground clearance
   private float[][][] pointState;
   /**
    * Point indices of each spring's two ends.
    */
   private int[][] springEnds;
   /**
    * Per spring: [0] last pressure, [1] rest length, [2] stiffness, [3] damping.
    */
   private float[][] springParams;
   /**
    * Added to every point's z velocity once per update, so z is up in the physics.
    */
   public static float gravity = -1.96F;

   static {
      try {
         fuelIcon = GameUtils.loadImage(116);
         healthIcon = GameUtils.loadImage(117);
         hornIcon = GameUtils.loadImage(118);
         nitroIcon = GameUtils.loadImage(119);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Needs terrain when spawnPoint is null, since resetPosition reads currentWaypoint, which is
    * set only when terrain is given. Each construction also resets the shared heldItem and
    * replaces carTransform and orientation for all cars.
    */
   public RaceCar(Terrain terrain, boolean computerControlled, int skinId, Transform spawnPoint, int textureIndex) {
      this.pointState = new float[5][2][4];
      this.springEnds = new int[10][2];
      this.springParams = new float[10][4];
      heldItem = 4;
      carTransform = new Transform();
      orientation = new OrientationBuilder();
      this.carIndex = skinId;
      // Ids above 3 take the body mesh of id minus 3, while the texture still uses the original
      // id.
      if (skinId > 3) {
         skinId -= 3;
      }

      // Wheel and waypoint meshes are shared and built once; only the body mesh is loaded for each
      // car.
      if (carMeshes == null) {
         carMeshes = new Mesh[6];
      }

      if (carMeshes[0] == null || carMeshes[1] == null) {
         GameUtils.loadMeshCache("/podwozie_kola.m3g");
         carMeshes[0] = GameUtils.prepareMesh(1, 1);
         carMeshes[1] = GameUtils.prepareMesh(2, 1);
         GameUtils.gcAndSleep();
      }

      GameUtils.loadMeshCache("/karoserie_tex.m3g");
      this.bodyMesh = GameUtils.prepareMesh(skinId, 1);
      GameUtils.gcAndSleep();
      applyTexture(textureIndex, this.carIndex, this.bodyMesh);
      if (carMeshes[4] == null || carMeshes[5] == null) {
         GameUtils.loadMeshCache("/arrowfront.m3g");
         carMeshes[4] = GameUtils.prepareMesh(1, 1);
         carMeshes[5] = GameUtils.prepareMesh(2, 3);
         GameUtils.gcAndSleep();
      }

      this.terrain = terrain;
      // Without terrain, no waypoints are set, and update uses plain z as ground height and skips
      // waypoint progress.
      if (terrain != null) {
         this.currentWaypoint = Waypoint.get(0);
         this.nextWaypoint = this.currentWaypoint.getNext();
         this.followingWaypoint = this.currentWaypoint.getBranch();
         // A waypoint with no next becomes its own target.
         if (this.nextWaypoint == null) {
            this.nextWaypoint = this.currentWaypoint;
         }
      }

      try {
         if (centerMessage == null) {
            centerMessage = GameUtils.loadImage(115);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      if (spawnPoint == null) {
         this.resetPosition();
      } else {
         this.placeOnTransform(spawnPoint);
      }

      this.computerControlled = computerControlled;
      this.health = 1000.0F;
      this.fuel = 3000.0F;
   }

   /**
    * Recolours a 64x64 skin image through TexturePalette.remap and sets it as texture 0 of the
    * mesh's first appearance; format 99 is Image2D.RGB, so alpha is dropped. On any exception the
    * trace is printed and the mesh texture is left as it was.
    */
   private static void applyTexture(int paletteIndex, int skinId, Mesh mesh) {
      int[] pixels = new int[4096];

      try {
         Image img = GameUtils.loadImage(skinId);
         img.getRGB(pixels, 0, 64, 0, 0, 64, 64);
         TexturePalette.remap(paletteIndex, pixels);
         Image recolored = Image.createRGBImage(pixels, 64, 64, false);
         Texture2D tex = new Texture2D(new Image2D(99, recolored));
         mesh.getAppearance(0).setTexture(0, tex);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Builds the body at height 200 in local space and moves it by the given transform, with no
    * random offset.
    */
   private void placeOnTransform(Transform transform) {
      this.layoutBody(0.0F, 0.0F, 200.0F);
      this.transformPoints(transform, false);
   }

   /**
    * Drops references; render then draws nothing, since it checks bodyMesh.
    */
   public final void release() {
      this.bodyMesh = null;
      this.currentWaypoint = null;
      this.nextWaypoint = null;
      this.followingWaypoint = null;
      this.terrain = null;
   }

   /**
    * Moves positions only, leaving velocities alone. With randomize, one offset is drawn by
    * randomLerp from -600..600 for x and y and 0..600 for z, and added to every point, so the body
    * keeps its shape.
    */
   private void transformPoints(Transform transform, boolean randomize) {
      if (randomize) {
         GameUtils.setVec3(tempVec2, GameUtils.randomLerp(-600.0F, 600.0F), GameUtils.randomLerp(-600.0F, 600.0F), GameUtils.randomLerp(0.0F, 600.0F));
      }

      for(int i = 0; i < this.pointState.length; ++i) {
         GameUtils.copyVec3(tempVec1, this.pointState[i][0]);
         // w is forced to 1 so that Transform.transform applies the translation to this
         // 4-component vector.
         tempVec1[3] = 1.0F;
         transform.transform(tempVec1);
         GameUtils.copyVec3(this.pointState[i][0], tempVec1);
         if (randomize) {
            GameUtils.addInPlace(this.pointState[i][0], tempVec2);
         }
      }

   }

   /**
    * Respawns at currentWaypoint with a random offset and aims at its next waypoint (computer) or
    * branch (player). Inputs are cleared but velocities are not; crash zeroes them first.
    */
   private void resetPosition() {
      this.layoutBody(0.0F, 0.0F, 200.0F);
      this.transformPoints(this.currentWaypoint.getTransform(), true);
      if (this.currentWaypoint.getNext() != null) {
         this.nextWaypoint = this.computerControlled ? this.currentWaypoint.getNext() : this.currentWaypoint.getBranch();
      }

      this.clearInputs();
   }

   // four wheel points and one body point, joined by ten springs
   private void layoutBody(float offsetX, float offsetY, float offsetZ) {
      // Wheels sit on a 450 square centred on the origin at height offsetZ, with mass 2 and
      // clearance 100; the body point is 225 higher, with mass 0.5 and clearance 14. Axles 0-1 and
      // 2-3 damp at 4000, the sides at 2000, and the diagonals rest at 450*sqrt(2), about 636.4.
      this.setPointState(0, 0, 450.0F + offsetX - 225.0F, 0.0F + offsetY - 225.0F, 0.0F + offsetZ, 2.0F);
      this.setPointState(1, 0, 450.0F + offsetX - 225.0F, 450.0F + offsetY - 225.0F, 0.0F + offsetZ, 2.0F);
      this.setPointState(2, 0, 0.0F + offsetX - 225.0F, 450.0F + offsetY - 225.0F, 0.0F + offsetZ, 2.0F);
      this.setPointState(3, 0, 0.0F + offsetX - 225.0F, 0.0F + offsetY - 225.0F, 0.0F + offsetZ, 2.0F);
      this.setPointState(4, 0, 225.0F + offsetX - 112.5F, 225.0F + offsetY - 112.5F, 225.0F + offsetZ, 0.5F);
      this.setPointState(0, 1, 0.0F, 0.0F, 0.0F, 100.0F);
      this.setPointState(1, 1, 0.0F, 0.0F, 0.0F, 100.0F);
      this.setPointState(2, 1, 0.0F, 0.0F, 0.0F, 100.0F);
      this.setPointState(3, 1, 0.0F, 0.0F, 0.0F, 100.0F);
      this.setPointState(4, 1, 0.0F, 0.0F, 0.0F, 14.0F);
      this.setSpring(0, 450.0F, 70000.0F, 4000.0F, 0, 1);
      this.setSpring(1, 450.0F, 70000.0F, 2000.0F, 1, 2);
      this.setSpring(2, 450.0F, 70000.0F, 4000.0F, 2, 3);
      this.setSpring(3, 450.0F, 70000.0F, 2000.0F, 3, 0);
      this.setSpring(4, (float)Math.sqrt(2.0D) * 450.0F, 40000.0F, 3000.0F, 0, 2);
      this.setSpring(5, (float)Math.sqrt(2.0D) * 450.0F, 40000.0F, 3000.0F, 1, 3);
      this.setSpring(6, 405.0F, 2500.0F, 3000.0F, 1, 4);
      this.setSpring(7, 405.0F, 2500.0F, 3000.0F, 2, 4);
      this.setSpring(8, 405.0F, 2500.0F, 3000.0F, 3, 4);
      this.setSpring(9, 405.0F, 2500.0F, 3000.0F, 0, 4);
   }

   /**
    * Pressure starts at 0 and is refreshed by each update.
    */
   private void setSpring(int index, float restLength, float stiffness, float damping, int p1, int p2) {
      this.springParams[index][0] = 0.0F;
      this.springParams[index][1] = restLength;
      this.springParams[index][2] = stiffness;
      this.springParams[index][3] = damping;
      this.springEnds[index][0] = p1;
      this.springEnds[index][1] = p2;
   }

   private void setPointState(int pointIndex, int subIndex, float x, float y, float z, float massOrClearance) {
      this.pointState[pointIndex][subIndex][0] = x;
      this.pointState[pointIndex][subIndex][1] = y;
      this.pointState[pointIndex][subIndex][2] = z;
      this.pointState[pointIndex][subIndex][3] = massOrClearance;
   }

   private void updateCenter() {
      GameUtils.add(this.position, this.pointState[0][0], this.pointState[1][0]);
      GameUtils.addInPlace(this.position, this.pointState[2][0]);
      GameUtils.addInPlace(this.position, this.pointState[3][0]);
      GameUtils.scale(this.position, 0.25F);
   }

   /**
    * This turns toward nextWaypoint by writing inputs 0 and 1 directly. It also normalizes
    * sideVector in place, and update overwrites it on every frame anyway.
    */
   private void computeSteering() {
      GameUtils.subtract(tempVec1, this.nextWaypoint.position, this.pointState[4][0]);
      GameUtils.copyVec3(tempVec2, tempVec1);
      GameUtils.normalize(tempVec1);
      GameUtils.normalize(this.sideVector);
      // sideDot tells how far to the side the target lies; headingDot tells whether it is ahead
      // (positive) or behind.
      float sideDot = GameUtils.dot2(this.sideVector, tempVec1);
      float headingDot = GameUtils.dot2(this.headingVector, tempVec1);
      // A target behind steers ten times harder, and update's clamp then caps tilt at ±0.6. For
      // example, sideDot 0.2 becomes 2, clamps to 0.6, and since computer cars never set inputs 2
      // or 3, update then scales it by 0.8 to 0.48.
      if (headingDot < 0.0F) {
         sideDot *= 10.0F;
      }

      this.tilt = sideDot;
      // Reversing flips tilt so that tilt*throttle, which drives the front wheels sideways, keeps
      // the sign of sideDot.
      if (this.throttle < 0.0F) {
         this.tilt = -sideDot;
      }

      if (headingDot < 0.0F) {
         this.inputs[0] = false;
         this.inputs[1] = true;
      } else {
         this.inputs[0] = true;
         this.inputs[1] = false;
      }

      // In a hard turn, pressing further the same way is dropped, so throttle cannot run past
      // ±0.5 while the target lies well to the side.
      if (Math.abs(sideDot) > 0.5F) {
         if (this.throttle > 0.5F) {
            this.inputs[0] = false;
         } else if (this.throttle < -0.5F) {
            this.inputs[1] = false;
         }
      }

   }

   /**
    * A crash returns early, so that frame skips the springs, the arrival check and the flashTimer
    * countdown.
    */
   public final void update() {
      if (this.computerControlled && this.inputEnabled) {
         this.computeSteering();
      }

      // Throttle ramps by 0.04 per frame, so 0 to 1.4 takes 35 frames; with neither pedal it loses
      // 2% per frame.
      if (this.inputs[0]) {
         if (this.throttle < 1.4F) {
            this.throttle += 0.04F;
         }
      } else if (this.inputs[1]) {
         if (this.throttle > -1.4F) {
            this.throttle -= 0.04F;
         }
      } else {
         this.throttle *= 0.98F;
      }

      // The clamp comes before the steering input, so held steering settles at ±0.7 and, once
      // released, decays by 0.8 per frame.
      this.tilt = Math.max(-0.6F, Math.min(0.6F, this.tilt));
      if (this.inputs[3]) {
         this.tilt += 0.1F;
      } else if (this.inputs[2]) {
         this.tilt -= 0.1F;
      } else {
         this.tilt *= 0.8F;
      }

      this.spin += 20.0F * this.throttle;
      boolean boosting = false;
      // Only the player's car uses fuel and runs the shared item timer.
      if (!this.computerControlled) {
         beaconAngle += 10.0F;
         // Fuel drains with the amount of throttle, not with time. At 1.4 that is 1.12 per
         // frame, so a full 3000 lasts about 2680 frames.
         this.fuel = Math.max(0.0F, this.fuel - Math.abs(this.throttle) * 0.8F);
         --itemTimer;
         // Items 1 and 3 clear as soon as the timer falls below zero. Items 0 and 2 clear only
         // when it lands exactly on -1, which a held item at -2 or lower never does.
         if (itemTimer < 0) {
            if (heldItem == 1 || heldItem == 3) {
               heldItem = 4;
            } else if (itemTimer + 1 == 0) {
               heldItem = 4;
            }
         } else if (heldItem == 0) {
            boosting = true;
         }
      }

      // While boosting, a fixed 2.1 replaces throttle, which is above the normal ±1.4 limit.
      float effectiveThrottle = boosting ? 2.1F : this.throttle;
      // These hold the rear and front axle midpoints; their difference is the heading.
      GameUtils.addAndScale(tempVec1, this.pointState[2][0], this.pointState[3][0], 0.5F);
      GameUtils.addAndScale(tempVec2, this.pointState[0][0], this.pointState[1][0], 0.5F);
      GameUtils.subtractInPlace(tempVec2, tempVec1);
      GameUtils.copyVec3(this.headingVector, tempVec2);
      GameUtils.subtract(this.sideVector, this.pointState[0][0], this.pointState[1][0]);
      // After these steps tempVec2 is the full drive push (heading times effective throttle),
      // tempVec1 the sideways push for front wheels (side vector times tilt and throttle), and
      // tempVec3 the drive cut to 1 - 0.3|tilt| of tempVec2, which is 0.79 at tilt 0.7.
      GameUtils.scale(tempVec2, effectiveThrottle);
      GameUtils.subtractAndScale(tempVec1, this.pointState[0][0], this.pointState[1][0], this.tilt * effectiveThrottle);
      GameUtils.copyVec3(tempVec3, tempVec2);
      GameUtils.scale(tempVec3, 1.0F - Math.abs(this.tilt) * 0.3F);

      for(int point = 0; point < this.pointState.length; ++point) {
         this.pointState[point][1][2] += gravity;
         boolean collided = false;
         // Only the body point is checked for terrain collision, and it is last in the loop.
         if (point == 4 && this.terrain != null) {
            collided = this.terrain.resolveCollision(this.pointState[point][0], this.pointState[point][1]);
         }

         GameUtils.addInPlace(this.pointState[point][0], this.pointState[point][1]);
         if (collided) {
            // The wheels were already moved earlier in this loop, so they take the body point's
            // corrected velocity and move by it at once to follow it in the same frame.
            for(int wheel = 0; wheel < 4; ++wheel) {
               GameUtils.copyVec3(this.pointState[wheel][1], this.pointState[point][1]);
               GameUtils.addInPlace(this.pointState[wheel][0], this.pointState[wheel][1]);
            }

            this.throttle *= 0.5F;
         }

         // Used as height above ground: without terrain it is plain z, so the floor is z = 0.
         float groundHeight = 0.0F;
         if (this.terrain == null) {
            groundHeight = this.pointState[point][0][2];
         } else {
            groundHeight = this.terrain.heightAt(this.pointState[point][0]);
         }

         // Contact means lying lower than the point's clearance: 100 for a wheel, 14 for the body
         // point, whose contact always counts as a crash.
         if (groundHeight < this.pointState[point][1][3]) {
            if (point >= 4) {
               this.crash();
               return;
            }

            // Drive and friction act only while the wheel is above a tenth of its clearance (10
            // for a wheel); closer than that it is only pushed back up. Deadly terrain turns
            // contact in this band into a crash.
            if (groundHeight > this.pointState[point][1][3] * 0.1F) {
               if (this.terrain != null && this.terrain.deadly) {
                  this.crash();
                  return;
               }

               // effectSurface keeps the real surface for spark effects, while a flash forces 15
               // and a boost 8 before sparkTable maps the value to a wheelParams row.
               int groundSurface = this.terrain == null ? 0 : this.terrain.surfaceType;
               int effectSurface = groundSurface;
               if (this.flashTimer < 0) {
                  if (boosting) {
                     groundSurface = 8;
                  }
               } else {
                  groundSurface = 15;
               }

               groundSurface = EffectSpawner.sparkTable[groundSurface];
               // Friction keeps a share of velocity and drops vertical speed, so touching wheels
               // do not bounce.
               GameUtils.scale(this.pointState[point][1], wheelParams[groundSurface][2]);
               this.pointState[point][1][2] = 0.0F;
               // Wheels 1 and 2 get full drive when tilt > 0, wheels 0 and 3 when tilt <= 0; the
               // other side gets the reduced tempVec3.
               if (point != 0 && point != 3) {
                  GameUtils.addScaledTo(this.pointState[point][1], this.tilt > 0.0F ? tempVec2 : tempVec3, wheelParams[groundSurface][0]);
               } else {
                  GameUtils.addScaledTo(this.pointState[point][1], this.tilt <= 0.0F ? tempVec2 : tempVec3, wheelParams[groundSurface][0]);
               }

               // Front wheels 0 and 1 get the sideways push only when |throttle| exceeds 0.1, so a
               // nearly stopped car does not steer.
               if (point < 2) {
                  if (this.throttle > 0.1F || this.throttle < -0.1F) {
                     GameUtils.addScaledTo(this.pointState[point][1], tempVec1, wheelParams[groundSurface][1]);
                  }
               } else {
                  // Sparks come from the rear wheels. At full throttle 1.4, the rate is 10 and sparks
                  // appear every 8th frame. Boosting at 2.1 gives 15, which is every 3rd frame.
                  // Below |throttle| of about 0.42 there are none.
                  int sparkRate = (int)(Math.abs(effectiveThrottle / 1.4F) * 10.0F);
                  if (sparkRate > 2 && this.frameCounter % (10 - sparkRate + 8) == 0) {
                     EffectSpawner.spawn(effectSurface, this.pointState[point][0]);
                  }
               }
            }

            // Lifts the point back to its clearance; with no terrain, a wheel at z 60 moves to
            // 100.
            if (groundHeight < this.pointState[point][1][3]) {
               this.pointState[point][0][2] += this.pointState[point][1][3] - groundHeight;
            }
         }
      }

      // Each spring first damps along its direction, using the length predicted 1.0E-4 ahead, then
      // applies pressure from its length. Every push is divided by the end's mass (w of its
      // position), so the 0.5-mass body point moves four times as far as a wheel.
      for(int hit = 0; hit < this.springParams.length; ++hit) {
         GameUtils.subtract(tempVec1, this.pointState[this.springEnds[hit][1]][0], this.pointState[this.springEnds[hit][0]][0]);
         float currentLength = GameUtils.length(tempVec1);
         GameUtils.subtractAndScale(tempVec2, this.pointState[this.springEnds[hit][1]][1], this.pointState[this.springEnds[hit][0]][1], smallEpsilon);
         GameUtils.addInPlace(tempVec2, tempVec1);
         float predictedLength = GameUtils.length(tempVec2);
         // Positive while the spring lengthens; the two pushes below then draw its ends together,
         // opposing the change.
         float dampingForce = this.springParams[hit][3] * 10000.0F * (predictedLength - currentLength) * (1.0F / currentLength);
         GameUtils.addScaledTo(this.pointState[this.springEnds[hit][0]][1], tempVec1, 0.01F * dampingForce / (this.pointState[this.springEnds[hit][0]][0][3] * currentLength));
         GameUtils.addScaledTo(this.pointState[this.springEnds[hit][1]][1], tempVec1, -(0.01F * dampingForce) / (this.pointState[this.springEnds[hit][1]][0][3] * currentLength));
         float restLength = this.springParams[hit][1];
         // Only the pressure uses the length clamped to 0.5..1.5 of rest, so pressure stays within
         // ±half the stiffness. For example, rest 450 and stiffness 70000 at length 405 give 7000,
         // while length 100 counts as 225 and gives 35000.
         if (currentLength < restLength * 0.5F) {
            currentLength = restLength * 0.5F;
         } else if (currentLength > restLength * 1.5F) {
            currentLength = restLength * 1.5F;
         }

         float pressure = this.springParams[hit][2] * (restLength - currentLength) / restLength;
         this.springParams[hit][0] = pressure;
         // Positive pressure (compressed) pushes the ends apart; negative pulls them together.
         GameUtils.addScaledTo(this.pointState[this.springEnds[hit][0]][1], tempVec1, -(0.01F * pressure) / (this.pointState[this.springEnds[hit][0]][0][3] * currentLength));
         GameUtils.addScaledTo(this.pointState[this.springEnds[hit][1]][1], tempVec1, 0.01F * pressure / (this.pointState[this.springEnds[hit][1]][0][3] * currentLength));
      }

      this.updateCenter();
      // frameCounter++ runs only when inputs are enabled, because && stops at a false
      // inputEnabled; arrival is tested for the body point on even counts.
      if (this.inputEnabled && this.frameCounter++ % 2 == 0 && this.terrain != null && this.nextWaypoint != null && this.nextWaypoint.contains(this.pointState[4][0])) {
         // Only checkpoint waypoints become the respawn point.
         if (this.nextWaypoint.checkpoint) {
            this.currentWaypoint = this.nextWaypoint;
         }

         this.followingWaypoint = this.nextWaypoint.getBranch();
         // The player's car follows the branch and reports each arrival to HazardChecker and
         // CheckpointManager.
         if (this.computerControlled) {
            this.nextWaypoint = this.nextWaypoint.getNext();
         } else {
            this.nextWaypoint = this.followingWaypoint;
            HazardChecker.recordWaypoint(this.currentWaypoint);
            CheckpointManager.update(this.currentWaypoint, this.fuel, this.health);
            GameUtils.playTrack(2);
         }

         // At the end of the chain the car keeps currentWaypoint as its target, marks itself
         // finished and stops taking input.
         if (this.nextWaypoint == null) {
            this.nextWaypoint = this.currentWaypoint;
            this.finished = true;
            this.setInputEnabled(false);
         }
      }

      --this.flashTimer;
   }

   public final int getWaypointIndex() {
      return this.followingWaypoint != null ? this.followingWaypoint.index : 1000000;
   }

   /**
    * An approximate distance from the wheel centre to followingWaypoint, since it uses approxNorm.
    */
   public final float getDistanceToWaypoint() {
      if (this.followingWaypoint != null) {
         GameUtils.subtract(tempVec1, this.followingWaypoint.position, this.position);
         return GameUtils.approxNorm(tempVec1);
      } else {
         // With no waypoint, this returns -place instead of a distance.
         return -this.place;
      }
   }

   /**
    * Velocities are zeroed before the respawn so the car starts at rest. Only the player's crash
    * plays a sound, vibrates and starts a screen transition.
    */
   private void crash() {
      for(int i = 0; i < this.pointState.length; ++i) {
         GameUtils.setZero(this.pointState[i][1]);
      }

      this.resetPosition();
      if (!this.computerControlled) {
         GameUtils.playTrack(5);
         GameUtils.vibrate();
         Renderer.setTransition(0, 5);
      }

      this.takeDamage(100.0F);
   }

   /**
    * Adds the same vector to all five velocities, which leaves spring lengths unchanged.
    */
   private void addVelocity(float[] value) {
      for(int i = 0; i < this.pointState.length; ++i) {
         GameUtils.addInPlace(this.pointState[i][1], value);
      }

   }

   /**
    * 14 * 30 = 420 with the body point clearance from layoutBody.
    */
   private float getCollisionRadius() {
      return this.pointState[4][1][3] * 30.0F;
   }

   /**
    * The body point, not the wheel average kept in position.
    */
   private float[] getPosition() {
      return this.pointState[4][0];
   }

   /**
    * Shifts all five points together, keeping the body's shape.
    */
   private void moveBy(float[] delta) {
      for(int i = 0; i < this.pointState.length; ++i) {
         GameUtils.addInPlace(this.pointState[i][0], delta);
      }

   }

   private void startFlash() {
      this.flashTimer = 220;
   }

   private void takeDamage(float amount) {
      this.health = Math.max(0.0F, this.health - amount);
   }

   /**
    * Hazards are skipped while item 2 is held with a positive timer. Hazards use 1.3 times the
    * collision radius (546 at rest) and pickups 1.5 times (630).
    */
   public final void checkEvents() {
      if (heldItem != 2 || itemTimer <= 0) {
         boolean hitHazard = HazardChecker.checkHit(this.getPosition(), this.getCollisionRadius() * 1.3F);
         if (hitHazard) {
            this.startFlash();
            this.takeDamage(50.0F);
            GameUtils.playTrack(6);
         }
      }

      int pickup;
      pickup = CheckpointManager.checkHit(this.getPosition(), this.getCollisionRadius() * 1.5F);
      if (pickup > -1) {
         heldItem = pickup;
         GameUtils.playTrack(2);
         // Items 0 and 2 wait at -2 for useItem; 1 and 3 refill now and run 150 frames, which
         // blink their HUD icon.
         switch(pickup) {
         case 0:
            itemTimer = -2;
            break;
         case 1:
            this.fuel = 3000.0F;
            itemTimer = 150;
            break;
         case 2:
            itemTimer = -2;
            break;
         case 3:
            itemTimer = 150;
            this.health = 1000.0F;
         }
      }

   }

   /**
    * Body points closer than the two radii (840 at rest) push apart: each car gets 20 velocity
    * away from the other and moves 2 * overlap. At distance 700, overlap is (840 - 700) * 0.35 =
    * 49, so each moves 98. Both cars lose 15 health, so calling this for both orders of a pair
    * doubles everything.
    */
   public final void collideWith(RaceCar other) {
      GameUtils.subtract(tempVec1, this.getPosition(), other.getPosition());
      float dist = GameUtils.length(tempVec1);
      if (dist < this.getCollisionRadius() + other.getCollisionRadius()) {
         float overlap = (this.getCollisionRadius() + other.getCollisionRadius() - dist) * 0.35F;
         GameUtils.normalize(tempVec1);
         GameUtils.scale(tempVec1, -20.0F);
         other.addVelocity(tempVec1);
         GameUtils.scale(tempVec1, -1.0F);
         this.addVelocity(tempVec1);
         GameUtils.scale(tempVec1, 0.1F);
         GameUtils.scale(tempVec1, overlap);
         this.moveBy(tempVec1);
         this.takeDamage(15.0F);
         other.takeDamage(15.0F);
         GameUtils.negate(tempVec1);
         other.moveBy(tempVec1);
         if (!this.computerControlled) {
            GameUtils.playTrack(5);
         }
      }

   }

   /**
    * Draws with world transforms. It skips cars more than 6000 from the camera (approximate
    * distance to the body point) and shows tilt under 0.05 as straight. Wheel meshes at points 1
    * and 0 also turn by tilt*45 degrees about y, and all four spin about z.
    */
   public final void renderAt(Graphics3D g3d, float[] cameraPos) {
      GameUtils.subtract(tempVec1, cameraPos, this.pointState[4][0]);
      float dist = GameUtils.approxNorm(tempVec1);
      if (dist > 6000.0F) {
         return;
      }

      float tiltAngle = this.tilt;
      if (Math.abs(this.tilt) < 0.05D) {
         tiltAngle = 0.0F;
      }

      orientation.setAxes(this.pointState[1][0], this.pointState[2][0], this.pointState[0][0]);
      carTransform = orientation.build();
      carTransform.postRotate(-tiltAngle * 45.0F, 0.0F, 1.0F, 0.0F);
      carTransform.postRotate(-this.spin, 0.0F, 0.0F, 1.0F);
      g3d.render(carMeshes[0], carTransform);
      orientation.setAxes(this.pointState[0][0], this.pointState[3][0], this.pointState[1][0]);
      carTransform = orientation.build();
      carTransform.postRotate(tiltAngle * 45.0F, 0.0F, 1.0F, 0.0F);
      carTransform.postRotate(this.spin, 0.0F, 0.0F, 1.0F);
      g3d.render(carMeshes[1], carTransform);
      orientation.setAxes(this.pointState[2][0], this.pointState[1][0], this.pointState[3][0]);
      carTransform = orientation.build();
      carTransform.postRotate(-this.spin, 0.0F, 0.0F, 1.0F);
      g3d.render(carMeshes[0], carTransform);
      orientation.setAxes(this.pointState[3][0], this.pointState[0][0], this.pointState[2][0]);
      carTransform = orientation.build();
      carTransform.postRotate(this.spin, 0.0F, 0.0F, 1.0F);
      g3d.render(carMeshes[1], carTransform);
      GameUtils.add(tempVec2, this.pointState[0][0], this.pointState[1][0]);
      GameUtils.scale(tempVec2, 0.5F);
      orientation.setAxes(this.pointState[4][0], this.position, tempVec2);
      carTransform = orientation.build();
      g3d.render(this.bodyMesh, carTransform);
      // Only the player's car draws the item frame while item 0 is held, plus the beacon and arrow
      // for nextWaypoint.
      if (!this.computerControlled) {
         if (heldItem == 0) {
            FrameMesh.renderFrame(g3d, carTransform, itemTimer);
         }

         carTransform.setIdentity();
         float[] arrowPos;
         if (this.nextWaypoint != null) {
            arrowPos = this.nextWaypoint.position;
            // The beacon bobs between 0 and 400 above the waypoint, one bob about every 21 player
            // updates (0.3 radians each), and turns 10 degrees per update.
            carTransform.postTranslate(arrowPos[0], arrowPos[1], arrowPos[2] + (float)Math.sin(beaconAngle * 0.03D) * 200.0F + 200.0F);
            carTransform.postRotate(beaconAngle, 0.0F, 0.0F, 1.0F);
            g3d.render(carMeshes[4], carTransform);
            // Aims the arrow mesh from the body point toward the waypoint.
            orientation.alignTo(this.pointState[4][0], arrowPos, unitZVector);
            Transform arrowTransform = orientation.build();
            g3d.render(carMeshes[5], arrowTransform);
         }
      }

   }

   /**
    * Same drawing as renderAt, but each transform starts from cameraTransform. There is no
    * distance cull, tilt is used raw, and there is no item frame, beacon or arrow.
    */
   public final void render(Graphics3D g3d, Transform cameraTransform) {
      if (this.bodyMesh != null) {
         carTransform.set(cameraTransform);
         orientation.setAxes(this.pointState[1][0], this.pointState[2][0], this.pointState[0][0]);
         carTransform.postMultiply(orientation.build());
         carTransform.postRotate(-this.tilt * 45.0F, 0.0F, 1.0F, 0.0F);
         carTransform.postRotate(-this.spin, 0.0F, 0.0F, 1.0F);
         g3d.render(carMeshes[0], carTransform);
         carTransform.set(cameraTransform);
         orientation.setAxes(this.pointState[0][0], this.pointState[3][0], this.pointState[1][0]);
         carTransform.postMultiply(orientation.build());
         carTransform.postRotate(this.tilt * 45.0F, 0.0F, 1.0F, 0.0F);
         carTransform.postRotate(this.spin, 0.0F, 0.0F, 1.0F);
         g3d.render(carMeshes[1], carTransform);
         orientation.setAxes(this.pointState[2][0], this.pointState[1][0], this.pointState[3][0]);
         carTransform.set(cameraTransform);
         carTransform.postMultiply(orientation.build());
         carTransform.postRotate(-this.spin, 0.0F, 0.0F, 1.0F);
         g3d.render(carMeshes[0], carTransform);
         orientation.setAxes(this.pointState[3][0], this.pointState[0][0], this.pointState[2][0]);
         carTransform.set(cameraTransform);
         carTransform.postMultiply(orientation.build());
         carTransform.postRotate(this.spin, 0.0F, 0.0F, 1.0F);
         g3d.render(carMeshes[1], carTransform);
         GameUtils.add(tempVec2, this.pointState[0][0], this.pointState[1][0]);
         GameUtils.scale(tempVec2, 0.5F);
         orientation.setAxes(this.pointState[4][0], this.position, tempVec2);
         carTransform.set(cameraTransform);
         carTransform.postMultiply(orientation.build());
         g3d.render(this.bodyMesh, carTransform);
      }

   }

   /**
    * During a flash, centerMessage shows 20 frames out of every 40. While items 0 and 2 count
    * down, their icon blinks in 8-frame halves (bit 3 of itemTimer); refills 1 and 3 blink the
    * fuel or health icon the same way.
    */
   public final void drawHud(Graphics g, int screenWidth, int screenHeight) {
      if (this.flashTimer > 0 && this.flashTimer % 40 < 20) {
         g.drawImage(centerMessage, screenWidth / 2 - 16, screenHeight / 2, 0);
      }

      boolean hideFuelIcon = false;
      boolean hideHealthIcon = false;
      switch(heldItem) {
      case 0:
      case 2:
         if (itemTimer > 0) {
            if ((itemTimer >> 3 & 1) == 0) {
               g.drawImage(heldItem == 0 ? nitroIcon : hornIcon, screenWidth / 2 - 13, screenHeight - 34, 0);
            }
         } else {
            g.drawImage(heldItem == 0 ? nitroIcon : hornIcon, screenWidth / 2 - 13, screenHeight - 34, 0);
         }
         break;
      case 1:
         if (itemTimer > 0 && (itemTimer >> 3 & 1) == 0) {
            hideFuelIcon = true;
         }
         break;
      case 3:
         if (itemTimer > 0 && (itemTimer >> 3 & 1) == 0) {
            hideHealthIcon = true;
         }
      }

      // Segment i is lit when i <= the count, so segment 0 stays lit even when empty. Fuel 1400
      // gives 2.8, cut to 2, which lights segments 0, 1 and 2.
      int fuelSegments = (int)(this.fuel / 3000.0F * 6.0F);
      int healthSegments = (int)(this.health / 1000.0F * 6.0F);

      for(int i = 0; i < 6; ++i) {
         HudBar.drawBar(g, hudBarLayout[i][0][0], screenHeight + hudBarLayout[i][0][1], hudBarLayout[i][0][2], 12, hudBarLayout[i][0][3], i <= fuelSegments);
         HudBar.drawBar(g, screenWidth + hudBarLayout[i][1][0], screenHeight + hudBarLayout[i][1][1], hudBarLayout[i][1][2], 12, hudBarLayout[i][1][3], i <= healthSegments);
      }

      if (!hideFuelIcon) {
         g.drawImage(fuelIcon, 10, screenHeight - 34, 0);
      }

      if (!hideHealthIcon) {
         g.drawImage(healthIcon, screenWidth - 2 - 32, screenHeight - 34, 0);
      }

   }

   /**
    * The angle maps the dot with world y, in -1..1, onto 0..180, signed by x. It is then flipped
    * and wrapped into 0..360. For example, x>0 with dot 0 gives 90, then -270, then 90. The sign
    * of throttle decides which way the heading vector points first.
    */
   public final float getHeadingDegrees() {
      GameUtils.copyVec3(tempVec1, this.headingVector);
      if (this.throttle >= 0.0F) {
         GameUtils.negate(tempVec1);
      }

      GameUtils.normalize(tempVec1);
      float dotWorld = GameUtils.dot(tempVec1, worldUp);
      float angleDeg = 0.0F;
      if (tempVec1[0] > 0.0F) {
         angleDeg = (dotWorld + 1.0F) * 90.0F;
      } else {
         angleDeg = -(dotWorld + 1.0F) * 90.0F;
      }

      angleDeg = -(angleDeg + 180.0F);
      angleDeg %= 360.0F;
      if (angleDeg < 0.0F) {
         angleDeg = 360.0F + angleDeg;
      }

      return angleDeg;
   }

   /**
    * Disabling also stops computer steering, waypoint progress and frameCounter in update.
    */
   public final void setInputEnabled(boolean enabled) {
      this.inputEnabled = enabled;
      if (!enabled) {
         this.clearInputs();
      }

   }

   private void clearInputs() {
      for(int i = 0; i < this.inputs.length; ++i) {
         this.inputs[i] = false;
      }

   }

   /**
    * Ignored while inputs are disabled, so presses in that time are not kept.
    */
   public final void setInput(int inputIndex, boolean enabled) {
      if (this.inputEnabled) {
         this.inputs[inputIndex] = enabled;
      }

   }

   /**
    * Needs currentWaypoint set. A car switched to computer control off a checkpoint moves its
    * respawn waypoint to the branch.
    */
   public final void setComputerControlled(boolean value) {
      this.computerControlled = value;
      if (value && !this.currentWaypoint.checkpoint) {
         this.currentWaypoint = this.currentWaypoint.getBranch();
      }

   }

   /**
    * Only pickups 0 and 2 are used actively. While held, both start a 150-frame timer that ends
    * with the reset in update. Pickup 2 also calls HazardChecker.setActive with false at the
    * car's centre.
    */
   public final void useItem() {
      if (heldItem == 0 && itemTimer < 0) {
         GameUtils.playTrack(1);
         itemTimer = 150;
      } else if (heldItem == 2 && itemTimer < 0) {
         HazardChecker.setActive(this.position, false);
         GameUtils.playTrack(7);
         itemTimer = 150;
      }

   }

   /**
    * The 5-unit margin counts a nearly empty tank as empty; isDestroyed uses the same margin for
    * health.
    */
   public final boolean isFuelEmpty() {
      return this.fuel < 5.0F;
   }

   public final boolean isDestroyed() {
      return this.health < 5.0F;
   }
}
