package evvadex.engine;

/**
 * A pair of values moving at their own speeds.
 */
public class DynValue {

	public float[] V = new float[2];
	private float[] mSpeed = new float[2];

	public void update(float dt) {
		for (int i = 0; i < V.length; i++) V[i] += mSpeed[i] * dt;
	}
}
