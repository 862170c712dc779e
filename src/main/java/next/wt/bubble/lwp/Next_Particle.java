package next.wt.bubble.lwp;

import java.util.Random;

/**
 * A touch particle: it starts at the touch point and flies off in a random direction until it
 * leaves the surface, where the engine recycles it with init().
 */
public class Next_Particle {
	private static final Random RANDOM = new Random();

	public float x, y;
	/** Index 0..2 of the particle bitmap of the current set. */
	public int color;
	private float mSpeedX, mSpeedY;

	public Next_Particle(int x, int y) {
		init(x, y);
	}

	public void init(int x, int y) {
		this.x = x;
		this.y = y;
		double angle = RANDOM.nextDouble() * 2 * Math.PI;
		float speed = 4 + RANDOM.nextFloat() * 8;
		mSpeedX = (float) Math.cos(angle) * speed;
		mSpeedY = (float) Math.sin(angle) * speed;
		color = RANDOM.nextInt(3);
	}

	public void move() {
		x += mSpeedX;
		y += mSpeedY;
	}
}
