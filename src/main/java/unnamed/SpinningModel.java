/*
 * Shows a car model turning steadily about its vertical axis inside a sprite. A RaceCar is created
 * by load or init and dropped by release, and isActive reports whether one exists; update advances
 * the car and the turn angle. render rebuilds one transform shared by all instances on every call,
 * placing the car either from the sprite's own rotation or, in top-down mode, from the caller's
 * transform.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class SpinningModel extends BaseSprite {
    private float offsetY;
    private float angle;
    private int carId;
    private RaceCar model;
    private static Transform transform;

    public SpinningModel(final ImageText text, final int carId, final int n) {
        super(text, n);
        this.offsetY = -180.0f;
        this.carId = carId;
    }

    public SpinningModel(final ImageText text, final Layer layer, final int carId, final int n) {
        super(text, layer, n);
        this.offsetY = -180.0f;
        this.carId = carId;
    }
    
    @Override
    public final void load(final String s) {
    	model = new RaceCar(null, false, carId, new Transform(), RaceScene.nextRandom());
        super.load(s);
    }
    
    @Override
    public final void init() {
    	model = new RaceCar(null, false, carId, new Transform(), RaceScene.nextRandom());
        super.init();
    }
    
    @Override
    public final void release() {
    	// release expects load or init to have created the model first.
    	model.release();
    	model = null;
        super.release();
    }
    
    @Override
    public final void update() {
        super.update();
        model.update();
        // Three degrees per update with no wrap; 120 updates make a full turn.
        angle += 3.0f;
    }

    public final boolean isActive() {
        return model != null;
    }

    public final void render(final Graphics3D graphics3D, final Transform transform) {
    	// Resetting the shared transform keeps an earlier call's rotations from carrying over.
    	SpinningModel.transform.setIdentity();
        if (!super.topDown) {
        	SpinningModel.transform.postRotate(super.rotation, 0.0f, 0.0f, 1.0f);
        	SpinningModel.transform.postTranslate(0.0f, offsetY, 60.0f);
        	SpinningModel.transform.postRotate(angle, 0.0f, 0.0f, 1.0f);
        	SpinningModel.transform.postScale(1.2f, 1.2f, 1.2f);
        }
        else {
        	// Only the top-down path uses the caller's transform, then lowers the car by 80 and
        	// tilts it 40 degrees about x.
        	SpinningModel.transform.postMultiply(transform);
        	SpinningModel.transform.postTranslate(0.0f, 0.0f, -80.0f);
        	SpinningModel.transform.postRotate(-40.0f, 1.0f, 0.0f, 0.0f);
        	SpinningModel.transform.postRotate(angle, 0.0f, 0.0f, 1.0f);
        }
        // This scale applies to both paths, so the upright car ends at 1.2 × 0.08 = 0.096.
        SpinningModel.transform.postScale(0.08f, 0.08f, 0.08f);
        model.render(graphics3D, SpinningModel.transform);
    }

    public final void paint(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        super.paint(graphics, n, n2, n3, n4);
    }

    @Override
    public final boolean isExpired() {
        // Expired while carId is more than one beyond the unlocked level.
        return carId > GameUtils.getUnlockedLevel() + 1;
    }

    static {
        SpinningModel.transform = new Transform();
    }
}
